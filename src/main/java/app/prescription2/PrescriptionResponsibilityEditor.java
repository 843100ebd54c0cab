/*
 * Screen for editing supplier and payer responsibility on each record of a medication group. The
 * constructor builds rows from the group's records with ComponentFactory.copyRecordSet, then a
 * header showing the first record's medication type, a list with one selectable row per record,
 * and Save and Exit buttons. Clicking a row opens ResponsibilityDialog for that record and
 * rebuilds the list. Save gathers the changed records, derives PHARMACYITEM from SUPPLIER, and
 * either writes them back at once when offline or first calls the UpdPrescripItemResponsibility
 * service. updateItems copies the values into the group's own records by index and sets saved,
 * which isSaved and isConfirmed report.
 */
package app.prescription2;

import api.DataField;
import api.RecordSet;
import api.Record;
import api.ServiceException;
import api.Session2;
import app.admission.BaseScreen;
import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.ComponentFactory2;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import graphics.Colors;
import widgets.SelectableRow;
import java.util.HashMap;
import java.util.Map;

public class PrescriptionResponsibilityEditor extends BaseScreen {

	private ui.Button saveButton;
	private ui.Button exitButton;

	private ComponentFactory2 componentFactory = new ComponentFactory2();

	protected int mode = 1;

	//Conexão
	private Session2 connection = null;

	private FormConfig context = null;
	private FormConfig.MedicationGroup item = null;

	/**
	 * Set true only by updateItems and reset to false by the Exit button.
	 */
	private boolean saved = false;

	//Paineis
	private ui.Panel northPanel = null;
	private ui.Panel centerPanel = null;
	private ui.Panel southPanel = null;
	
	//Record Set
	private RecordSet rows = null;

	/**
	 *
	 * Construtor.
	 *
	 * @param connection Session2
	 * @param context FormConfig
	 * @param item FormConfig.MedicationGroup
	 */
	public PrescriptionResponsibilityEditor(Session2 connection, FormConfig context, FormConfig.MedicationGroup item) {
		super();

		Bb("Edição Responsabilidade (Item:" + item.getItemNumber() + ")");

		this.connection = connection;
		this.context = context;
		this.item = item;
		
		// The list shows rows and save reads rows, while updateItems writes into item.getRecords()
		// by position, so both record sets must keep the same order; rows must also be ready
		// before initPanels, because the header reads its first record.
		rows = ComponentFactory.copyRecordSet(item.getRecords());

		//Ativa o menu de debug da plataforma mobile
		IwMobileApp.getInstance().showDebugMenu(this, 1);

		b9(false);

		//Constroi e inicializa a tela
		initPanels();
		// Must follow initPanels: buildLayout calls refreshList, which clears and refills
		// centerPanel, so that panel has to exist first.
		buildLayout();
		onCreated();
	}

	/**
	 *
	 * Salva o estado atual da tela
	 *
	 * @param evt events.ActionEvent
	 */
	private void save(events.ActionEvent evt) {
		// Nothing changed: show message resource 6001 and skip both the service call and the
		// write-back.
		if (!rows.hasChanges()) {
			MessageBox.showResource(MessageType.ATTENTION, DialogOptions.OK, 6001);
			return;
		}

		//Constrói o parâmetro para o serviço
		RecordSet rs = new RecordSet();
		// Each record that reports isChanged becomes a new Record with a fixed set of typed
		// fields; unchanged records are left out of rs entirely.
		for (int i = 0; i < rows.records.size(); ++i) {
			Record row = (Record) rows.records.get(i);
			if (row.isChanged()) {
				Record newRow = new Record();
				rs.add(newRow);
				newRow.add(new DataField("ID","Long",row.getField("ID").getValue()));
				newRow.add(new DataField("IDPRESCRIPTIONOVER","Long",row.getField("IDPRESCRIPTIONOVER").getValue()));
				newRow.add(new DataField("IDPRESCRIPTION","Long",row.getField("IDPRESCRIPTION").getValue()));
				
				newRow.add(new DataField("PHARMACYITEM","Integer",row.getField("PHARMACYITEM").getValue()));
				newRow.add(new DataField("OVERRESPONSIBILITY","Integer",row.getField("OVERRESPONSIBILITY").getValue()));
				
				newRow.add(new DataField("SUPPLIER","Integer",row.getField("SUPPLIER").getValue()));
				newRow.add(new DataField("PAYER","Integer",row.getField("PAYER").getValue()));
				
				// _INDEX keeps the record's position in rows so updateItems can find the matching
				// original record; for example the third record in rows gets 2.
				newRow.add(new DataField("_INDEX", "Integer", Integer.valueOf(i)));
				newRow.add(new DataField("SCMEDICAMENT","Long",row.getField("SCMEDICAMENT").getValue()));
				newRow.add(new DataField("SCMEDICAMENTNAME","String",row.getField("SCMEDICAMENTNAME").getValue()));
				newRow.add(new DataField("_NEWROW","Integer", Integer.valueOf(0)));
				
				//O item de farmácia é definido a partir do fornecimento
				Integer supply = (Integer)row.getField("SUPPLIER").getValue();
				if (supply != null) {
					if (supply.intValue() != 0) {
						newRow.getField("PHARMACYITEM").setValue(new Integer(0));						
					} 
					else {
						newRow.getField("PHARMACYITEM").setValue(new Integer(1));
					}
				}				

				// Flags every outgoing field as changed, whether or not its value differs from the
				// original record.
				for (DataField col : newRow.fields) {
					col.setChanged(true);
				}
			}
		}

		// If no single record reported isChanged, rs is empty and save does nothing further, with
		// no message shown.
		if (rs.records.size() > 0) {
			// Offline forms skip the service and write back immediately; online, updateItems runs
			// only after executeService returns without throwing.
			if (this.context.isOffline()) {
				updateItems(rs);
			}
			else {
				//Executa o servico.
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("rsInput", rs);
				params.put("IDPERSON", this.connection.getPersonId());

				try {
					this.connection.executeService("BOSetJavaExec", "BOSetPrescriptionMobile", "UpdPrescripItemResponsibility", params);
					
					MessageBox.showText(MessageType.INFORMATION, DialogOptions.OK, "Operação Bem Sucedida");
					updateItems(rs);
				}
				catch (ServiceException sEx) {
					MessageBox.showText(MessageType.ERROR, DialogOptions.OK, "Edição de responsabilidade: " + ComponentFactory.formatError(sEx.getDetail()));	
				} 
				catch (Exception ex) {
					ex.printStackTrace();
					MessageBox.showText(MessageType.ERROR, DialogOptions.OK, "Edição de responsabilidade: " + ex.getMessage());
				}
			}
		}
	}

	/**
	 * Builds a styled Button2 used as a text label; emphasis picks between the two Font.B
	 * variants, and the same style takes the foreground and background colours and the padding
	 * values 3, 3, 5, 5.
	 */
	private ui.Button2 createLabel(String text, int foregroundColor, int backgroundColor, boolean emphasis) {
		ui.Button2 label = new ui.Button2(text);
		styles.Style labelStyle = label.l1();

		if (emphasis) {
			labelStyle.S0(ui.Font.B(64, 1, 8));
		}
		else {
			labelStyle.S0(ui.Font.B(64, 0, 8));
		}
		label.l1().Q0(foregroundColor);
		label.l1().C0(backgroundColor);
		labelStyle.d1(3, 3, 5, 5);
		return label;
	}

	/**
	 * Writes SUPPLIER, PAYER and PHARMACYITEM from each sent record into the original record found
	 * at its _INDEX in item.getRecords(); every index must exist there.
	 */
	private void updateItems(RecordSet rs) {
		RecordSet recordSet = item.getRecords();		

		//Itera todos os registros enviados
		for (Record row : rs.records) {
			Long id = (Long)row.getField("ID").getValue();
			Integer i = (Integer)row.getField("_INDEX").getValue();

			Record rmr = recordSet.records.get(i.intValue());

			rmr.getField("SUPPLIER").setValue(row.getField("SUPPLIER").getValue());
			rmr.getField("PAYER").setValue(row.getField("PAYER").getValue());
			
			rmr.getField("PHARMACYITEM").setValue(row.getField("PHARMACYITEM").getValue());
			
			// Online, the service has already stored these values, so their changed flags are
			// cleared; offline the flags are not cleared here.
			if (!this.context.isOffline()) {
				rmr.getField("PHARMACYITEM").setChanged(false);
				rmr.getField("PAYER").setChanged(false);
				rmr.getField("SUPPLIER").setChanged(false);
			}
		}

		// Reached only after the write-back loop finishes, so isSaved turns true only once values
		// have been applied to the group.
		saved = true;

		//Fecha a tela
		E9();
	}

	/**
	 * Holds the list rows; refreshList removes all of its components and adds one SelectableRow
	 * per record.
	 */
	private ui.Panel createListPanel() {
		ui.Panel panel = new ui.Panel();
		panel = new ui.Panel(new layouts.BoxLayout(2));
		panel.b9(true);
		return panel;
	}

	private ui.Panel createHeaderPanel() {
		ui.Panel panel = new ui.Panel();

		// Reads rows.records.get(0), so the group must hold at least one record or this throws.
		Record medication = (Record)rows.records.get(0);

		String title = CacheManager.getConstantValue(connection, "K_CAP_MEDICAMENT_TYPE", (Integer)medication.getField("MEDICAMENTTYPE").getValue());

		ui.Button2 label = new ui.Button2(title);
		label.l1().Q0(ColorPalette.colorRed);
		label.l1().S0(ui.Font.B(64, 1, 0));
		panel.d7(label);
		return panel;
	}

	private ui.Panel createButtonPanel() {
		ui.Panel panel = new ui.Panel();
		panel.V8(new layouts.FlowLayout(4));
		panel.l1().K0(styles.Border.c());

		saveButton = componentFactory.createLabel("Salvar");
		// Save reads rows, so edits made through the row dialogs are what it sends.
		saveButton.t(new events.ActionListener() {
			@Override
			public void actionPerformed(events.ActionEvent evt) {
				save(evt);
			}
		});

		exitButton = componentFactory.createLabel("Sair");
		// Exit always leaves saved false, so callers see the screen as not saved.
		exitButton.t(new events.ActionListener() {
			@Override
			public void actionPerformed(events.ActionEvent evt) {
				saved = false;
				E9();
			}
		});

		panel.d7(saveButton);
		panel.d7(exitButton);

		return panel;
	}

	/**
	 * Builds the summary of one record: subitem, code and name, trade name, quantity with unit and
	 * pharmacy flag, then supplier and payer text looked up in constant tables; the supplier and
	 * payer values use the emphasized font once their field is flagged changed, which marks edits
	 * made through the dialog.
	 */
	private ui.Panel createItemPanel(final Record item) {
		ui.Panel row = new ui.Panel();

		Integer subItem = (Integer)item.getField("SUBITEM").getValue();
		String medicamentType = CacheManager.getConstantValue(connection, "K_CAP_MEDICAMENT_TYPE", (Integer)item.getField("MEDICAMENTTYPE").getValue());

		String medicamentCode = item.getField("SCMEDICAMENT").getText();
		String medicamentDesc = item.getField("SCMEDICAMENTNAME").getText();
		String instructions = item.getField("INSTRUCTIONS").getText();

		// Falls back to the instructions text when both code and name are null; with a code the
		// label reads code, " - ", name, and with an empty code only the name appears, without a
		// separator.
		if (medicamentCode == null && medicamentDesc == null) {
			medicamentDesc = instructions;
		}

		if (medicamentCode == null) {
			medicamentCode = "";
		}

		String medicament = item.getField("MEDICAMENT").getText();
		// QUANTITY must not be null, because qtd.toString() is called below without a check.
		Double qtd = (Double)item.getField("QUANTITY").getValue();
		String mu = (String)item.getField("MU").getValue();

		String supply = "";
		String payment = "";
		String pharmacy = "";

		// Each constant lookup runs only for a non-null value; otherwise its label shows an empty
		// string.
		if (item.getField("SUPPLIER").getValue() != null) {
			supply = CacheManager.getConstantValue(connection, "K_CTR_RESPONSIBILITY", ((Integer)item.getField("SUPPLIER").getValue()).intValue());
		}

		if (item.getField("PAYER").getValue() != null) {
			payment = CacheManager.getConstantValue(connection, "K_CTR_RESPONSIBILITY_PAYER", ((Integer)item.getField("PAYER").getValue()).intValue());
		}
		
		if (item.getField("PHARMACYITEM").getValue() != null) {
			pharmacy = CacheManager.getConstantValue(connection, "K_GLB_YESNO", ((Integer)item.getField("PHARMACYITEM").getValue()).intValue());
		}

		row.V8(new layouts.GridLayout(4, 1));
		ui.Component labelSubItem = new ui.Button2("SubItem: " + subItem);
		labelSubItem.l1().Q0(Colors.titleColor);
		labelSubItem.l1().S0(ui.Font.B(64, 1, 0));

		ui.Component labelCode = new ui.Button2(medicamentCode + (medicamentCode.length() > 0?" - ":"") + medicamentDesc);
		labelCode.l1().Q0(Colors.labelColor);
		labelCode.l1().S0(ui.Font.B(64, 1, 8));

		ui.Panel panelC = new ui.Panel(new layouts.FlowLayout());
		panelC.d7(createLabel("Nome comercial:", Colors.labelColor, Colors.backgroundColor, true));
		panelC.d7(createLabel(medicament, ColorPalette.colorRed, Colors.backgroundColor, false));

		ui.Panel panelQ = new ui.Panel(new layouts.FlowLayout());
		panelQ.d7(createLabel("Quantidade:", Colors.labelColor, Colors.backgroundColor, true));
		panelQ.d7(createLabel(qtd.toString(), ColorPalette.colorRed, Colors.backgroundColor, false));
		panelQ.d7(createLabel(" / U.M.:", Colors.labelColor, Colors.backgroundColor, true));
		panelQ.d7(createLabel(mu, ColorPalette.colorRed, Colors.backgroundColor, false));
		panelQ.d7(createLabel(" / Farmácia:", Colors.labelColor, Colors.backgroundColor, true));
		panelQ.d7(createLabel(pharmacy, ColorPalette.colorRed, Colors.backgroundColor, false));

		ui.Panel panelSup = new ui.Panel(new layouts.FlowLayout());
		panelSup.d7(createLabel("Fornecimento:", Colors.labelColor, Colors.backgroundColor, true));
		panelSup.d7(createLabel(supply, ColorPalette.colorRed, Colors.backgroundColor, item.getField("SUPPLIER").isChanged()));

		ui.Panel panelPay = new ui.Panel(new layouts.FlowLayout());
		panelPay.d7(createLabel("Pagamento:", Colors.labelColor, Colors.backgroundColor, true));
		panelPay.d7(createLabel(payment, ColorPalette.colorRed, Colors.backgroundColor, item.getField("PAYER").isChanged()));

		row.d7(labelSubItem);
		row.d7(labelCode);
		row.d7(panelC);
		row.d7(panelQ);
		row.d7(panelSup);
		row.d7(panelPay);

		return row;
	}

	private void buildLayout() {
		V8(new layouts.BorderLayout());

		refreshList();
		e7("North", northPanel);
		e7("Center", centerPanel);
		e7("South", southPanel);
	}

	private void onCreated() {
	}

	private void initPanels() {
		northPanel = createHeaderPanel();
		centerPanel = createListPanel();
		southPanel = createButtonPanel();
	}

	/**
	 *
	 * Atualiza a lista de itens.
	 *
	 */
	private void refreshList() {
		// Rebuilds the whole list from rows on each call; it runs once from buildLayout and again
		// after every row dialog, and each row's listener captures its own record.
		SelectableRow panel = null;

		//Remove todos os componentes da lista.
		this.centerPanel.B8();

		for (final Record row : rows.records) {
			events.ActionListener l = null;
			panel = new SelectableRow();
			panel.e7("Center", createItemPanel(row));
			panel.l1().K0(styles.Border.q());

			l = new events.ActionListener() {
				@Override
				public void actionPerformed(events.ActionEvent evt) {
					new ResponsibilityDialog(PrescriptionResponsibilityEditor.this.connection, row).Ib();
					// Rebuilding after the dialog call lets each row show the record's current
					// SUPPLIER, PAYER and changed flags.
					refreshList();
				}
			};

			panel.t(l);
			this.centerPanel.d7(panel);
		}

		//Atualiza o componente na tela
		this.Q7();
	}

	/**
	 * True only if updateItems finished on this screen and Exit was not pressed afterwards;
	 * isConfirmed returns the same value.
	 */
	public boolean isSaved() {
		return saved;
	}

	/** The item window's name for isSaved. */
	public boolean isConfirmed() { return isSaved(); }
}
