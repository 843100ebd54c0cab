/*
 * Collects a quantity and a cost center in a form with Confirm and Cancel buttons, loading the
 * cost center list from dataSource while the constructor runs. Confirm sets resultCode to 1 only
 * when the quantity text is non-empty, Cancel sets it to 0, and both then call E9. A caller reads
 * getResultCode first and, on 1, takes getQuantity and the cost center getters.
 */
package app.prescription;

import java.util.LinkedHashMap;
import api.Record;
import api.RecordSet;
import app.admission.BaseScreen;
import app.model.DialogFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import com.iw.mobile.ColorPalette;
import graphics.Colors;

public class QuantityCostCenterDialog extends BaseScreen {
	/**
	 * 0 stands for cancelled or never confirmed. It becomes 1 only through a Confirm click with
	 * non-empty quantity text.
	 */
	private int resultCode = 0;
	private DialogFactory form = new DialogFactory();
	public Callback dataSource;
	private Double initialQuantity;
	private DialogFactory.InputDialog quantityField;
	private DialogFactory.ListDialog costCenterField;
	private final ui.Button2 confirmButton;
	private final ui.Button2 cancelButton;
	private ui.Panel formPanel;

	public QuantityCostCenterDialog(String title, Callback dataSource, Double initialQuantity) {
		this.Bb(title);
		// dataSource must be set before the createListDialogWithFlags call below, because
		// loadCostCenters queries it while that call's arguments are evaluated.
		this.dataSource = dataSource;
		this.initialQuantity = initialQuantity;

		this.quantityField = this.form.createInputDialogWithAction("Quantidade",
				true, true, true, null);
		this.quantityField.getInput().c8(2);

		this.costCenterField = this.form.createListDialogWithFlags(
				"Centro de Custo", loadCostCenters(), true, true);

		this.confirmButton = createConfirmButton();
		this.cancelButton = createCancelButton();

		this.formPanel = new ui.Panel(layouts.BoxLayout.v());
		this.formPanel.b9(false);
		this.formPanel.a9(false);

		styles.Style s = this.formPanel.l1();
		s.n1((byte) 2);
		s.d1(2, 5, 8, 8);
		s.G1((byte) 2);
		s.w1(0, 0, 0, 0);

		this.formPanel.i7(this.quantityField);
		this.formPanel.i7(this.costCenterField);

		ui.Panel btnPanel = new ui.Panel(new layouts.GridLayout(1, 2));
		btnPanel.i7(this.confirmButton);
		btnPanel.i7(this.cancelButton);

		styles.Style s2 = btnPanel.l1();
		s2.n1((byte) 2);
		s2.d1(1, 1, 1, 1);

		this.V8(new layouts.BorderLayout());
		this.j7("Center", this.formPanel);
		this.j7("South", btnPanel);
	}

	/**
	 * Maps ID to NAME in the query's NAME order, and LinkedHashMap keeps that order for the list.
	 * Example: rows (3, A) then (1, B) give keys 3 then 1. A repeated ID keeps its first position
	 * but takes the later name. A null or empty result returns the empty map.
	 */
	private LinkedHashMap<Long, String> loadCostCenters() {
		RecordSet rs;
		LinkedHashMap<Long, String> temp;
		temp = new LinkedHashMap<Long, String>();
		try {
			rs = this.dataSource.query("MGLBCOSTCENTER", null, "", "NAME");
			if ((rs == null) || (rs.rows.isEmpty()))
				return temp;
			for (Record itm : rs.rows) {
				temp.put((Long) itm.getField("ID").getValue(), itm.getField("NAME")
						.getString());
			}
		} catch (Exception ex) {
			// On a query or cast failure the error box is shown, and the entries put so far are
			// still returned.
			MessageBox.show(MessageType.ERROR,
					DialogOptions.OK, "Erro ao obter centros de custo: "
							+ ex.getMessage());
		} finally {
			// any other failure is swallowed too; whatever was loaded is returned
			return temp;
		}
	}

	private ui.Button2 createCancelButton() {
		ui.Button2 tmpC;

		styles.Style s = styles.StyleFactory.j().g("Button");
		s.C0(ColorPalette.colorForestGreen);
		s.Q0(ColorPalette.colorForestGreen);
		s.l0(4);
		ui.Icon primaryButton = ui.IconFactory.m0('\ue5c9', s).c0(100);

		ui.Button2 tmpCloseButton = new ui.Button2("Cancelar", primaryButton);
		tmpCloseButton.l1().l0(4);
		tmpCloseButton.K7(2);

		styles.Style btns = tmpCloseButton.A2();
		btns.S0(ui.Font.B(64, 0, 8));
		btns.Q0(ColorPalette.colorForestGreen);
		btns.C0(Colors.white);

		styles.Style btns2 = tmpCloseButton.f2();
		btns2.S0(ui.Font.B(64, 0, 8));
		btns2.Q0(Colors.lightGray);
		btns2.C0(Colors.lightGray);
		styles.Style s2 = tmpCloseButton.l1();
		s2.n1((byte) 2);
		s2.d1(0, 0, 1, 1);
		tmpCloseButton.l1().l0(4);

		tmpCloseButton.i0(new events.ActionListener() {

			@Override
			public void actionPerformed(events.ActionEvent arg0) {
				// Cancel always sets 0 before closing, replacing any earlier value.
				QuantityCostCenterDialog.this.resultCode = 0;
				QuantityCostCenterDialog.this.E9();
			}

		});
		tmpC = tmpCloseButton;
		return tmpC;
	}

	private ui.Button2 createConfirmButton() {
		ui.Button2 tmpC;

		styles.Style s = styles.StyleFactory.j().g("Button");
		s.C0(ColorPalette.colorForestGreen);
		s.Q0(ColorPalette.colorForestGreen);
		s.l0(4);
		ui.Icon primaryButton = ui.IconFactory.m0('\ue2e6', s);

		ui.Button2 tmpCloseButton = new ui.Button2("Confirmar", primaryButton);
		tmpCloseButton.i(primaryButton.c0(100));
		tmpCloseButton.l1().l0(4);
		tmpCloseButton.K7(2);

		styles.Style btns = tmpCloseButton.A2();
		btns.S0(ui.Font.B(64, 0, 8));
		btns.Q0(ColorPalette.colorForestGreen);
		btns.C0(Colors.white);

		styles.Style btns2 = tmpCloseButton.f2();
		btns2.S0(ui.Font.B(64, 0, 8));
		btns2.Q0(Colors.lightGray);
		btns2.C0(Colors.lightGray);
		styles.Style s2 = tmpCloseButton.l1();
		s2.n1((byte) 2);
		s2.d1(0, 0, 1, 1);
		tmpCloseButton.l1().l0(4);

		tmpCloseButton.i0(new events.ActionListener() {

			@Override
			public void actionPerformed(events.ActionEvent arg0) {
				// With empty quantity text the click does nothing: resultCode is unchanged and E9
				// is not called.
				if (QuantityCostCenterDialog.this.quantityField.getText()
						.length() > 0) {
					QuantityCostCenterDialog.this.resultCode = 1;
					QuantityCostCenterDialog.this.E9();
				}
			}

		});
		tmpC = tmpCloseButton;
		return tmpC;
	}

	public String getCostCenterName() {
		return this.costCenterField.getText();
	}

	public Long getCostCenterId() {
		return this.costCenterField.getValue();
	}

	/**
	 * Empty text reads as 0.0. Other text goes to Double.valueOf, so "2.5" gives 2.5 and
	 * non-numeric text throws NumberFormatException.
	 */
	public Double getQuantity() {
		if (this.quantityField.getText().length() == 0) {
			return 0.;
		}
		return Double.valueOf(this.quantityField.getText());
	}

	public int getResultCode() {
		return this.resultCode;
	}
}
