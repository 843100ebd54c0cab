/*
 * Dialog of action buttons for a prescription form: edit the header and, when allowed, recalculate
 * responsibility for all items or only the unchanged ones. The constructor picks the button set
 * from a flag read through IwMobileApp or a SecurityCache setting equal to 1. Each recalc button
 * calls recalcResponsibility with mode 0 or 1, refreshes parentForm and closes.
 */
package app.prescription2;

import api.Session2;
import app.admission.BaseScreen;
import app.model.ComponentFactory2;
import app.pdf.StyledButton;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import com.iw.mobile.SecurityCache;

public class PrescriptionDialog2 extends BaseScreen {
	private ComponentFactory2 buttonFactory = new ComponentFactory2();
	/**
	 * Read by the inner ActionButton constructor for every button's margins, padding and icon
	 * width.
	 */
	private final int paddingX = 10, paddingY = 10, marginX = 5, marginY = 5, buttonWidth = 110;
	Session2 session;
	FormConfig prescription;
	PrescriptionPanel3 parentForm;
	
	public PrescriptionDialog2(Session2 session, PrescriptionPanel3 parentForm, FormConfig baseForm){
		super("Prescrição");
		
		this.session = session;
		this.prescription = baseForm;
		this.parentForm = parentForm;
		
		this.V8(new layouts.GridLayout(1, 1));
		
		// Any exception along this call chain is swallowed, leaving blockEdit false, so only the
		// SecurityCache setting can then bring in the recalc buttons.
		boolean blockEdit = false;
		try {
			blockEdit = IwMobileApp.getInstance().C0().u().N().A();
		} catch (Exception e) {
		}
		
		//the recalculation buttons are only offered when the flag or the setting allows it
		if (blockEdit || SecurityCache.d("IWMobile_Block_Presc_Edit_Resp") == 1) {
			i7(layouts.BoxLayout.n(createEditHeaderButton(),
					createRecalcAllButton(),
					createRecalcUnchangedButton(),
					new ui.Button2(" "),
					createCloseButton()));			
		} else {
			i7(layouts.BoxLayout.n(createEditHeaderButton(),
					new ui.Button2(" "),
					createCloseButton()));
		}
	}

	private ActionButton createEditHeaderButton() {
		styles.Style style = styles.StyleFactory.j().g("Button");
		style.C0(ColorPalette.colorDarkGreenAlt);
		style.Q0(ColorPalette.colorDarkGreenAlt);
		EditHeaderButton button = new EditHeaderButton(this, "Editar", ui.IconFactory.m0('\ue3c9', style));
		button.J7("Editar Cabeçalho");
		
		button.t(e -> editHeader());
		button.performAction();
		return button;
	}
	private ActionButton createRecalcAllButton() {
		styles.Style style = styles.StyleFactory.j().g("Button");
		style.C0(ColorPalette.colorDarkGreenAlt);
		style.Q0(ColorPalette.colorDarkGreenAlt);
		RecalcAllButton button = new RecalcAllButton(this, "Editar", ui.IconFactory.m0('\ue85d', style));
		button.J7("Recalc. Responsabilidade (todos)");
		
		button.t(e -> {
			prescription.recalcResponsibility(0);
			parentForm.refresh();
			closeDialog();
		});
		button.performAction();
		
		// Called after performAction, which is empty here, so B5 gets true only when
		// prescription.K() is non-null.
		button.B5((prescription.K() != null));
		
		return button;
	}
	private ActionButton createRecalcUnchangedButton() {
		styles.Style style = styles.StyleFactory.j().g("Button");
		style.C0(ColorPalette.colorDarkGreenAlt);
		style.Q0(ColorPalette.colorDarkGreenAlt);
		RecalcUnchangedButton button = new RecalcUnchangedButton(this, "Editar", ui.IconFactory.m0('\ue85d', style));
		button.J7("Recalc. Responsabilidade (não alterados)");
		
		button.t(e -> {
			prescription.recalcResponsibility(1);
			parentForm.refresh();
			closeDialog();
		});
		button.performAction();
		
		// Same rule as the other recalc button: B5 gets whether prescription.K() is non-null.
		button.B5((prescription.K() != null));
		
		return button;
	}
	private ui.Button createCloseButton() {
		ui.Button button = buttonFactory.createLabel(translate("TT_Close"));
		button.t(e -> closeDialog());
		return button;
	}
	/**
	 * Opens a PrescriptionForm on the same prescription, wired to parentForm, with a back Action
	 * labelled from TT_Back whose handler calls closeDialog.
	 */
	private void editHeader() {
		PrescriptionForm dialog = new PrescriptionForm(session, "Editar Cabeçalho", prescription, null);
		dialog.setPrescriptionPanel(parentForm);
		String backText = translate("TT_Back");
		dialog.kb(new ui.Action(backText) {
			@Override
			public void g(events.ActionEvent event) {
				closeDialog();
			}
		});
		dialog.Ib();
	}
	/**
	 * Inner so it reads the dialog's margins and buttonWidth; text passed to the constructor or to
	 * J7 gets two spaces on each side.
	 */
	class ActionButton extends StyledButton {
		public ActionButton(String title, ui.Icon icon){
			super("  " + title + "  ", icon.c0(buttonWidth));
			l1().l0(1);
			l1().d1(marginX, marginY, paddingX, paddingY);
			l1().K0(styles.Border.E(1, 0));
		}
		
		public void J7(String t){
			super.J7("  " + t + "  ");
		}
		
		public void performAction(){}
	}
}
