// New entry of a participant's clinical checklist (opened by ChecklistScreen's Novo): one value field per
// variable of the clinical-variable group (GlbClinicVarGrpDet, GlbClinicVar). Salvar registers the event
// (CapClinicVar: admission, participant row, group, date, professional) and its values
// (CapClinicVarRegist), which ChecklistScreen lists by day; getSelectedIndex is 1 after a save, else -1.
package app.activity;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.Session2;
import app.admission.StatusPanel;
import app.model.ComponentFactory;
import app.model.DialogFactory;
import app.model.DialogFactory.InputDialog;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import events.ActionEvent;
import events.ActionListener;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import ui.Application;
import ui.Button2;
import ui.Panel;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shows one number field per variable of a clinical-variable group and saves the typed values as
 * one event row plus one value row per filled field, all in a single save action.
 */
public class ChecklistEditor extends StatusPanel {

	public final int noSelection = -1;
	public final int savedIndex = 1;
	/**
	 * Stays at noSelection (-1) until both saves in save() succeed, and is then set to savedIndex
	 * (1).
	 */
	private int selectedIndex = noSelection;

	private final Session2 dataService;
	/**
	 * The participant row, saved as IDGRPACTIVADM on the event.
	 */
	private final Long recordId;
	private final Long admissionId;
	private final Long groupId;
	private final DialogFactory fieldFactory = new DialogFactory();
	/** Each value field with its group item (GlbClinicVarGrpDet row), in the group's order. */
	private final LinkedHashMap<InputDialog, Record> fields = new LinkedHashMap<InputDialog, Record>();

	public ChecklistEditor(Session2 dataService, Long recordId, Long admissionId, Long groupId) {
		super();
		setTitle("Novo Check-List");
		this.dataService = dataService;
		this.recordId = recordId;
		this.admissionId = admissionId;
		this.groupId = groupId;

		Panel fieldsPanel = new Panel(BoxLayout.createDefault());
		fieldsPanel.setScrollableY(true);
		try {
			// Group items come ordered by SEQ, and the LinkedHashMap keeps that order for both the
			// panel and the saved value rows.
			RecordSet items = ComponentFactory.queryTable(dataService, "GlbClinicVarGrpDet", new RecordSet(),
					ComponentFactory.createFilter(new DataField("IDCLINICVARGRP", "Long", groupId)), "SEQ");
			for (Record item : items.records) {
				// Each item costs one extra query to fetch its variable by IDCLINICVAR; an item
				// whose variable is not found gets no field and is never saved.
				RecordSet vars = ComponentFactory.queryTable(dataService, "GlbClinicVar", new RecordSet(),
						ComponentFactory.createFilter(new DataField("ID", "Long", item.getField("IDCLINICVAR").getValue())), "");
				if (vars.records.isEmpty()) {
					continue;
				}
				Record var = vars.records.get(0);
				// The unit is appended in parentheses only when MU has text, so ALIAS "Peso" with
				// MU "kg" gives the label "Peso (kg)", while a missing MU leaves just "Peso".
				String mu = var.getField("MU") != null && var.getField("MU").getString() != null ? " (" + var.getField("MU").getString() + ")" : "";
				InputDialog field = fieldFactory.createInputDialogWithOptions(var.getField("ALIAS").getString() + mu, true, true);
				fieldsPanel.add(field);
				fields.put(field, item);
			}
		} catch (Exception ex) {
			// A failed load keeps the fields added before the failure, and the screen is still
			// built with its buttons.
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao carregar as variáveis.\n[" + ex.getMessage() + "]");
		}

		Button2 saveButton = new Button2("Salvar");
		saveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				save();
			}
		});
		Button2 cancelButton = new Button2("Cancelar");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Leaves through the current screen's back action without saving, so selectedIndex
				// stays -1.
				Application.getInstance().getCurrentScreen().getBackAction().actionPerformed(null);
			}
		});
		Panel buttonsPanel = new Panel(new GridLayout(1, 2));
		buttonsPanel.add(saveButton);
		buttonsPanel.add(cancelButton);

		setLayout(new BorderLayout());
		add("Center", fieldsPanel);
		add("South", buttonsPanel);
	}

	/** Registers the typed values (at least one, each a number) and goes back. */
	private void save() {
		LinkedHashMap<Record, Double> values = new LinkedHashMap<Record, Double>();
		for (Map.Entry<InputDialog, Record> e : fields.entrySet()) {
			// Commas become dots, so "36,5" parses as 36.5; a null or blank field is skipped
			// rather than rejected.
			String text = e.getKey().getText() == null ? "" : e.getKey().getText().trim().replace(',', '.');
			if (text.isEmpty()) {
				continue;
			}
			try {
				values.put(e.getValue(), Double.valueOf(text));
			} catch (NumberFormatException ex) {
				MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Valor inválido: " + text);
				// One unparsable value aborts the whole save before anything is sent.
				return;
			}
		}
		if (values.isEmpty()) {
			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Informe ao menos um valor.");
			return;
		}
		try {
			Record event = new Record();
			// ID is null and _KEYNAME names ID, and the ID of the first returned row is then read
			// back as the event id.
			event.add(new DataField("ID", "Long", null));
			event.add(new DataField("IDADMISSION", "Long", admissionId));
			event.add(new DataField("IDGRPACTIVADM", "Long", recordId));
			event.add(new DataField("IDCLINICVARGRP", "Long", groupId));
			event.add(new DataField("EVENTDATE", "Date", new Date()));
			event.add(new DataField("IDPROFESSIONAL", "Long", dataService.getProfessionalId()));
			event.add(new DataField("_KEYNAME", "String", "ID"));
			RecordSet rsEvent = new RecordSet();
			rsEvent.add(event);
			RecordSet saved = ComponentFactory.saveRecords(dataService, "CapClinicVar", rsEvent);
			// The cast assumes the returned first row carries its ID as a Long.
			Long eventId = (Long) saved.records.get(0).getField("ID").getValue();

			RecordSet rsValues = new RecordSet();
			for (Map.Entry<Record, Double> e : values.entrySet()) {
				Record value = new Record();
				value.add(new DataField("ID", "Long", null));
				// IDCLINICVAR holds the new event's id, not a variable id; the group item's ID
				// goes in IDCLINICVARGRPDET.
				value.add(new DataField("IDCLINICVAR", "Long", eventId));
				value.add(new DataField("IDCLINICVARGRPDET", "Long", e.getKey().getField("ID").getValue()));
				value.add(new DataField("VARVALUE", "Double", e.getValue()));
				value.add(new DataField("_KEYNAME", "String", "ID"));
				rsValues.add(value);
			}
			// If this second save throws, the event row is already saved, selectedIndex stays -1
			// and the screen stays open with an error message.
			ComponentFactory.saveRecords(dataService, "CapClinicVarRegist", rsValues);
			// Set before going back, so a caller reading getSelectedIndex after this screen closes
			// sees 1.
			selectedIndex = savedIndex;
			Application.getInstance().getCurrentScreen().getBackAction().actionPerformed(null);
		} catch (Exception ex) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao gravar o check-list.\n[" + ex.getMessage() + "]");
		}
	}

	/**
	 * Returns 1 only after a completed save, otherwise -1.
	 */
	public int getSelectedIndex() {
		return selectedIndex;
	}
}
