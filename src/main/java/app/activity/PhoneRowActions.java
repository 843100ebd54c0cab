// The family menu's medication prescription ("Receita de Medicamentos", code MED_RECIPE): the items of the
// patient's newest recipe (CapMedRecipe / CAPMEDRECIPEITEM). Novo opens MedicationSearchPanel (catalog
// search, dosage, quantity, recipe type; its Última Presc. and Med. em Uso add items through MedicationListPanel);
// each row's Editar reopens it on the item (CallButtonListener) and Remover deletes it (RemoveClickListener).
package app.activity;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.Session2;
import app.admission.StatusPanel;
import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import events.ActionEvent;
import events.ActionListener;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import ui.Action;
import ui.Application;
import ui.Button2;
import ui.Component;
import ui.Panel;
import ui.Screen;
import widgets.SelectableRow;

import java.util.Date;
import java.util.LinkedHashMap;

public class PhoneRowActions extends StatusPanel {

	private final Session2 session;
	private final Long patientId;
	/** The recipe whose items are listed; null until the patient has one (the first Novo creates it). */
	private Long recipeId;
	private RecordSet items;
	private final Panel itemsPanel;
	private final LinkedHashMap<SelectableRow, Record> rowRecords = new LinkedHashMap<SelectableRow, Record>();

	public PhoneRowActions(Session2 session, String title, Long patientId) {
		super();
		setTitle(title);
		this.session = session;
		this.patientId = patientId;

		itemsPanel = new Panel(BoxLayout.createDefault());
		itemsPanel.setScrollableY(true);
		Button2 newButton = new Button2("Novo");
		newButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				openItem(null);
			}
		});
		Panel buttonsPanel = new Panel(new GridLayout(1, 1));
		buttonsPanel.add(newButton);
		setLayout(new BorderLayout());
		add("Center", itemsPanel);
		add("South", buttonsPanel);
		try {
			recipeId = findRecipeId();
		} catch (Exception ex) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Não foi possível obter a receita.\n[" + ex.getMessage() + "]");
		}
		reload();
	}

	/** The newest recipe of the patient (highest ID), or null. */
	private Long findRecipeId() throws Exception {
		RecordSet rs = ComponentFactory.queryTable(session, "CapMedRecipe", ComponentFactory.queryByKey("ID"),
				ComponentFactory.createFilter(new DataField("IDPATIENT", "Long", patientId)), "ID desc");
		return rs != null && !rs.records.isEmpty() ? (Long) rs.records.get(0).getField("ID").getValue() : null;
	}

	private Long createRecipe() throws Exception {
		Record recipe = new Record();
		recipe.add(new DataField("ID", "Long", null));
		recipe.add(new DataField("IDPATIENT", "Long", patientId));
		recipe.add(new DataField("IDADMISSION", "Long", session.getAdmissionId()));
		recipe.add(new DataField("RECIPEDATE", "Date", new Date()));
		recipe.add(new DataField("_KEYNAME", "String", "ID"));
		RecordSet saved = ComponentFactory.saveRecords(session, "CapMedRecipe", ComponentFactory.toRecordList(recipe));
		return (Long) saved.records.get(0).getField("ID").getValue();
	}

	private void reload() {
		itemsPanel.removeAll();
		rowRecords.clear();
		items = new RecordSet();
		if (recipeId != null) {
			try {
				items = ComponentFactory.queryTable(session, "CAPMEDRECIPEITEM", new RecordSet(),
						ComponentFactory.createFilter(new DataField("IDMEDRECIPE", "Long", recipeId)), "SEQ");
			} catch (Exception ex) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao carregar a receita.\n[" + ex.getMessage() + "]");
			}
		}
		if (items.records.isEmpty()) {
			itemsPanel.add(new Button2("Nenhum medicamento na receita."));
		}
		for (Record item : items.records) {
			itemsPanel.add(buildRow(item));
		}
		itemsPanel.revalidate();
	}

	private Panel buildRow(Record item) {
		String name = text(item, "SCMEDICAMENTNAME");
		if (name.isEmpty()) {
			name = text(item, "MEDICAMENT");
		}
		if (name.isEmpty() && !text(item, "SCMEDICAMENT").isEmpty()) {
			// an item added from the last prescription or the medicines in use (MedicationListPanel) holds the catalog's code alone;
			// its Editar (loadFromRecord) shows the name as Princípio Ativo
			name = catalogName((Long) item.getField("SCMEDICAMENT").getValue());
			item.getField("SCMEDICAMENTNAME").setValue(name);
		}
		String alternate = text(item, "ALTERNATENAME");
		Integer recipeType = (Integer) item.getField("RECIPETYPE").getValue();
		String typeText = recipeType != null ? CacheManager.getConstantValue(session, "K_CAP_MEDRECIPE_TYPE", recipeType.intValue()) : "";

		Panel content = new Panel(BoxLayout.createDefault());
		content.add(new Button2(text(item, "SEQ") + " - " + name + (alternate.isEmpty() ? "" : " (" + alternate + ")")));
		content.add(new Button2("Dosagem: " + text(item, "DOSAGE")));
		content.add(new Button2("Qtde. p/ Compra: " + text(item, "BUYQUANTITY") + "   " + typeText));
		SelectableRow row = new SelectableRow();
		row.addAt("Center", content);
		rowRecords.put(row, item);

		Button2 editButton = new Button2("Editar");
		editButton.addActionListener(CallButtonListener.create(this, row, editButton, content));
		Button2 removeButton = new Button2("Remover");
		removeButton.addActionListener(RemoveClickListener.create(this, row, itemsPanel));
		Panel actions = new Panel(BoxLayout.createDefault());
		actions.add(editButton);
		actions.add(removeButton);

		Panel line = new Panel(new BorderLayout());
		line.add("Center", row);
		line.add("East", actions);
		return line;
	}

	/** The catalog's (MATMATERIAL, which MedicationSearchPanel searches) name of a medicine, or "" when not found. */
	private String catalogName(Long id) {
		try {
			RecordSet rows = ComponentFactory.queryTable(session, "MATMATERIAL", new RecordSet(),
					ComponentFactory.createFilter(new DataField("ID", "Long", id)), null);
			return rows.records.isEmpty() ? "" : text(rows.records.get(0), "SCCODENAME");
		} catch (Exception ex) {
			return "";
		}
	}

	private static String text(Record record, String name) {
		DataField field = record.getField(name);
		return field == null || field.getValue() == null ? "" : field.getString();
	}

	/** Editar of a row: reopens the item in MedicationSearchPanel. */
	static void onEditClicked(PhoneRowActions owner, SelectableRow row, Button2 button, Component panel, ActionEvent event) {
		owner.openItem(owner.rowRecords.get(row));
	}

	/** Remover of a row: deletes the item and drops its line from the list. */
	static void onRemoveClicked(PhoneRowActions owner, SelectableRow row, Panel container, ActionEvent event) {
		Record item = owner.rowRecords.get(row);
		if (item == null || !MessageBox.show(MessageType.CONFIRMATION, DialogOptions.YES_NO, "Remover o medicamento da receita?")) {
			return;
		}
		try {
			ComponentFactory.deleteRecords(owner.session, "CAPMEDRECIPEITEM",
					ComponentFactory.createFilter(new DataField("ID", "Long", item.getField("ID").getValue())));
			owner.reload();
		} catch (Exception ex) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao remover o medicamento.\n[" + ex.getMessage() + "]");
		}
	}

	/** Opens the item form (a new item when `item` is null) and saves what it confirms. */
	private void openItem(final Record item) {
		try {
			if (recipeId == null) {
				recipeId = createRecipe();
			}
			final Screen current = Application.getInstance().getCurrentScreen();
			final MedicationSearchPanel form = new MedicationSearchPanel(session, "Item da Receita", recipeId.longValue(), patientId.longValue(), true);
			if (item != null) {
				form.loadFromRecord(item);
			} else {
				form.setSequence(nextSequence());
			}
			form.setBackCommand(new Action(translate("TT_Back")) {
				public void actionPerformed(ActionEvent evt) {
					// 1: the form's item is saved; 2: items were added from the prescription or the
					// medicines in use, so the list is read again.
					if (form.getResultState() == 1) {
						saveItem(form.getItem());
					}
					current.showBack();
					reload();
				}
			});
			form.show();
		} catch (Exception ex) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
		}
	}

	private int nextSequence() {
		int last = 0;
		for (Record r : items.records) {
			Integer seq = (Integer) r.getField("SEQ").getValue();
			last = seq != null && seq.intValue() > last ? seq.intValue() : last;
		}
		return last + 1;
	}

	private void saveItem(MedicationSearchPanel.PrescriptionItem data) {
		try {
			Record rec = new Record();
			rec.add(new DataField("ID", "Long", data.getId()));
			rec.add(new DataField("IDMEDRECIPE", "Long", recipeId));
			rec.add(new DataField("SEQ", "Integer", data.getSequence() != null ? data.getSequence() : Integer.valueOf(nextSequence())));
			rec.add(new DataField("SCMEDICAMENT", "Long", data.getMedicamentId()));
			rec.add(new DataField("SCMEDICAMENTNAME", "String", data.getScMedicamentName()));
			rec.add(new DataField("IDALTERNATE", "Long", data.getAlternateIdValue()));
			rec.add(new DataField("ALTERNATENAME", "String", data.getAlternateName()));
			rec.add(new DataField("MEDICAMENT", "String", data.getMedicamentName()));
			rec.add(new DataField("DOSAGE", "String", data.getDosage()));
			rec.add(new DataField("BUYQUANTITY", "String", data.getBuyQuantity()));
			rec.add(new DataField("RECIPETYPE", "Integer", data.getRecipeType()));
			rec.add(new DataField("COMMENTS", "String", data.getComments()));
			rec.add(new DataField("_KEYNAME", "String", "ID"));
			ComponentFactory.saveRecords(session, "CAPMEDRECIPEITEM", ComponentFactory.toRecordList(rec));
		} catch (Exception ex) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao gravar o medicamento.\n[" + ex.getMessage() + "]");
		}
	}
}
