/*
 * Lets the user view, add, change and remove the contact entries of the person linked to the
 * current admission. On construction it resolves the patient id from the admission, loads the
 * translated communication types from a constant table, then fetches the person's TELEPHONE column
 * asynchronously by joining GlbPerson with GlbPatient. That column holds entries as type(value)
 * separated by '|'. loadTelephones splits the column, drops duplicates and builds one row per
 * entry, each with a check box, a type combo and a value field. Add, save and delete each rebuild
 * the whole string, send it as one UpdRecord on GlbPerson keyed by ID, then reload the list.
 */
package app.allergy;

import ui.Action;
import ui.Application;
import ui.Font;
import ui.Button;
import ui.Button2;
import ui.Dialogs;
import ui.Icon;
import ui.CheckBox;
import ui.Panel;
import ui.Screen;
import ui.TextField;
import widgets.GifPanel;
import events.ActionEvent;
import events.ActionListener;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.Border;
import util.IOUtils;
import fields.ComboField;
import toast.Toast;
import api.DataField;
import api.RecordSet;
import api.Record;
import api.ServiceCallback;
import api.ServiceError;
import api.ServiceException;
import api.Session2;
import app.admission.StatusPanel;
import app.pdf.StyledButton;
import com.iw.mobile.IwMobileApp;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public class TelephoneEditor extends StatusPanel {
	private Panel grid;
	/**
	 * Last result map from the asynchronous load, or null after a failed one.
	 */
	private Map<String, RecordSet> queryResult;
	/**
	 * patientId is resolved once from the admission and filters the join query; personId comes
	 * from the ID column of the loaded rows and keys every update.
	 */
	private Long patientId, personId;
	/**
	 * Raw stored string from the last loaded row, such as "A(1)|B(2)", with a NULL column read as
	 * ""; addTelephone appends to it.
	 */
	private String telephones;
	/**
	 * Rebuilt on each load that returns rows; saveChanges and deleteSelected read edits back from
	 * it by child index, so the row layout built in loadTelephones must stay as it is.
	 */
	private Panel itemList;
	private HashMap currentItem;
	/**
	 * Maps the 1-based row number shown on each check box to the type and value as loaded, before
	 * any edit.
	 */
	private HashMap itemsByIndex;
	/**
	 * Translated type names in server order, used as the items of every type combo; an empty array
	 * when the lookup fails.
	 */
	private String[] commTypes;
	/**
	 * Maps each translated type name to its KeyIndex, which loadTelephones uses as the combo
	 * position to preselect.
	 */
	private HashMap commTypeIndex;
	private Button addButton;
	private Button saveButton;
	private Button deleteButton;
	public final int noSelection = -1;
	private int selectedIndex = -1;
	Session2 service;

	/**
	 * The order is required: buildLayout adds the button fields, so createButtons runs first, and
	 * loading uses grid, so buildLayout runs before loadInitialData. The telephones parameter only
	 * sets the title; the field of that name stays null until a load succeeds.
	 */
	public TelephoneEditor(Session2 service, String telephones) {
		setTitle(telephones);
		this.service = service;

		IwMobileApp.getInstance().showDebugMenu(this, 1);
		setScrollableY(false);
		createButtons();
		buildLayout();
		loadInitialData();
	}

	/**
	 * The update runs in the dialog's back command, so it is sent when the user leaves the dialog.
	 * The new entry is appended, with '|' only when the list is not empty: "B(2)" added to ""
	 * gives "B(2)", and added to "A(1)" gives "A(1)|B(2)".
	 */
	private void addTelephone() {
		try {
			// The current screen is captured before the dialog opens, so the back command can
			// return to it.
			final Screen s = Application.getInstance().getCurrentScreen();
			final ContactEditDialog dialog = new ContactEditDialog(service,"Novo");
			dialog.setTypes(commTypes);
			dialog.open();
			dialog.setBackCommand(new Action(translate("TT_Back")) {
				@Override
				public void actionPerformed(ActionEvent e) {
					// A result of -1, or a list that has not been loaded, sends no update; the
					// previous screen is shown again either way.
					if (dialog.getResult() != -1 && telephones != null && personId != null) {
						RecordSet recordSet = new RecordSet();
						Record row = new Record();
						row.addField(new DataField("ID", "Long", personId));
						String separator = "";
						if (telephones.length() > 0)
							separator = "|";

						// telephones changes only after the update is sent, so after a
						// ServiceException it keeps the stored entries.
						String updated = telephones + separator
								+ dialog.getType() + "(" + dialog.getValue()
								+ ")";
						row.addField(new DataField("TELEPHONE", "String", updated));
						// This row sets only ID and TELEPHONE, keyed by ID through _KEYNAME;
						// _NEWROW is 1 here, while saveChanges and deleteSelected send 0.
						row.addField(new DataField("_NEWROW", "Integer", 1));
						row.addField(new DataField("_KEYNAME", "String", "ID"));

						recordSet.addRow(row);

						try {

							Map request = new HashMap();

							request.put("rsInput", recordSet);
							request.put("TableName", "GlbPerson");

							service.execute("BOSetDpcExec", "MtsSetExeDpcTable",
									"UpdRecord", request);

							telephones = updated;

							Dialogs.show("Mensagem", "Operação concluída",
									"OK", null);

							// Reloading rebuilds every row from the server, so the new entry gets
							// its own row and number.
							loadTelephones();

						} catch (ServiceException ex) {
							Dialogs.show("Error", ex.getMessage(), "OK", null);
						}

					}

					s.show();

				}
			});
		} catch (Exception ex) {
			Dialogs.show("Alert", ex.getMessage(), "OK", null);
		}
	}

	/**
	 * Each of the three create methods builds the same borderless icon button and differs only in
	 * its icon and in the method its listener calls.
	 */
	private Button createAddButton() {
		Icon im = IwMobileApp.getInstance().getResourceFor(
				"iw02-icone-adicionar-on.png");
		StyledButton btn = new StyledButton();
		btn.setIcon(im);
		btn.setBorderless(true);

		btn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				addTelephone();
			}
		});

		return btn;
	}

	private Button createDeleteButton() {
		Icon im = IwMobileApp.getInstance().getResourceFor(
				"iw02-icone-delete-on.png");
		StyledButton btn = new StyledButton();
		btn.setIcon(im);
		btn.setBorderless(true);

		btn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				deleteSelected();
			}
		});

		return btn;
	}

	private Button createSaveButton() {
		Icon im = IwMobileApp.getInstance().getResourceFor(
				"iw02-icone-salvar-on.png");
		StyledButton btn = new StyledButton();
		btn.setIcon(im);
		btn.setBorderless(true);

		btn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				saveChanges();
			}
		});

		return btn;
	}

	/**
	 * The first pass only checks that at least one box is ticked, so the user is not asked to
	 * confirm when nothing is selected. The second pass rebuilds the string from the unticked rows
	 * only, so every ticked row is removed in one update. Unsaved edits in the kept rows are
	 * stored too. When every row is ticked, TELEPHONE is sent as "".
	 */
	private void deleteSelected() {
		try {

			boolean selected = false;

			for (int i = 0; i < itemList.getComponentCount(); i++) {

				Panel row = (Panel) itemList.getComponentAt(i);

				CheckBox item = (CheckBox) row.getComponentAt(0);

				if (item.isSelected()) {
					selected = true;
					break;
				}
			}

			if (!selected) {
				Dialogs.show("Alerta", "Selecione um item", "OK", null);
				return;
			}

			if (Dialogs.show("Confirmar", "Deseja remover o item selecionado ?",
					translate("TT_Yes"), translate("TT_No"))) {

				RecordSet recordSet = new RecordSet();
				String contacts = "";
				String separator = "";

				for (int i = 0; i < itemList.getComponentCount(); i++) {

					Panel row = (Panel) itemList.getComponentAt(i);

					CheckBox item = (CheckBox) row.getComponentAt(0);

					if (!item.isSelected()) {

						// The indexes follow the row built in loadTelephones: 0 is the CheckBox, 1
						// the type panel and 2 the value panel, where index 1 of each panel is the
						// field after its label.
						Panel typePanel = (Panel) row.getComponentAt(1);
						Panel dataPanel = (Panel) row.getComponentAt(2);

						ComboField ctype = (ComboField) typePanel.getComponentAt(1);
						TextField cvalue = (TextField) dataPanel.getComponentAt(1);

						// A combo with no selection gives type "", so the entry is stored as
						// "(value)" and keeps the combo's default selection on reload.
						String type = ctype.getSelectedText();
						if (type == null)
							type = "";

						String value = cvalue.getText();
						if (value == null)
							value = "";

						contacts = contacts + separator + type + "(" + value
								+ ")";
						separator = "|";

					}

				}

				if (contacts.endsWith("|"))
					contacts = contacts.substring(0, contacts.length() - 1);

				DataField idField = new DataField("ID", "Long", personId);

				DataField contactsField = new DataField("TELEPHONE", "String",
						contacts);

				DataField newrowField = new DataField("_NEWROW", "Integer", 0);

				DataField keyField = new DataField("_KEYNAME", "String", "ID");

				Record row = new Record();

				row.addField(idField);
				row.addField(contactsField);
				row.addField(newrowField);
				row.addField(keyField);

				recordSet.addRow(row);

				try {

					Map request = new HashMap();

					request.put("rsInput", recordSet);
					request.put("TableName", "GlbPerson");

					service.execute("BOSetDpcExec", "MtsSetExeDpcTable", "UpdRecord",
							request);

					Dialogs.show("Mensagem", "Operação concluída", "OK", null);

					loadTelephones();

				} catch (ServiceException ex) {
					Dialogs.show("Error", ex.getMessage(), "OK", null);
				}

			}

		} catch (Exception ex) {
			Dialogs.show("Alert", ex.getMessage(), "OK", null);
		}
	}

	/**
	 * A missing name makes get return null, and unboxing that null throws; the catch turns this
	 * into -1, as it does when commTypeIndex is null.
	 */
	private int findCommTypeIndex(String commTypeName) {

		try {
			return (Integer) commTypeIndex.get(commTypeName);
		} catch (Exception ex) {
			return -1;
		}

	}

	/**
	 * Makes two calls. The first finds the IfrConstant row named K_GLB_COMM_TYPE. The second
	 * fetches that constant's items in Portuguese. It returns the translations in server order and
	 * fills commTypeIndex. It returns an empty array when either call finds no rows, and also
	 * after showing an alert for any exception.
	 */
	private String[] loadCommTypes() {
		try {

			// The map is replaced before the calls, so no entry from an earlier load survives a
			// failed one.
			commTypeIndex = new HashMap();

			Record filterRow = new Record();

			filterRow.addField(new DataField("NAME", "String", "K_GLB_COMM_TYPE"));

			RecordSet rsFilter = new RecordSet();

			rsFilter.addRow(filterRow);

			RecordSet rsInput = new RecordSet();

			Map request = new HashMap();

			request.put("rsInput", rsInput);
			request.put("rsFilter", rsFilter);
			request.put("TableName", "IfrConstant");
			request.put("OrderBy", "ID");
			request.put("Security", 0);

			Map response = service.execute("BOGetDpcExec", "MtsGetExeDpcTable",
					"GetRecord", request);

			RecordSet rs = (RecordSet) response.get("rsResult");

			if (rs != null && rs.rows.size() > 0) {

				// Only the first matching constant row is used.
				Long idConstant = (Long) rs.rows.get(0).getField("ID").getValue();

				Record filterRow1 = new Record();

				filterRow1.addField(new DataField("IDCONSTANT", "Long", idConstant));
				filterRow1.addField(new DataField("IDLANGUAGE", "String",
						"Português"));

				RecordSet rsFilter1 = new RecordSet();

				rsFilter1.addRow(filterRow1);

				Map request1 = new HashMap();

				request1.put("rsInput", new RecordSet());
				request1.put("rsFilter", rsFilter1);
				request1.put("Security", 0);

				Map response1 = service.execute("BOGetIfrConfig",
						"MtsGetCfgMessage", "GetConstantItem", request1);

				RecordSet rs1 = (RecordSet) response1.get("rsResult");

				if (rs1 != null && rs1.rows.size() > 0) {

					ArrayList types = new ArrayList();

					for (Record row : rs1.rows) {

						// When two items share a translation, the list holds both and the map
						// keeps the KeyIndex of the later one.
						types.add(row.getField("Translation").getString());

						commTypeIndex.put(row.getField("Translation").getString(), (Integer) row
								.getField("KeyIndex").getValue());
					}

					return (String[]) types.toArray(new String[types.size()]);

				} else
					return new String[0];

			} else
				return new String[0];

		} catch (Exception ex) {
			Dialogs.show("Alert", ex.getMessage(), "OK", null);
			return new String[0];
		}
	}

	/**
	 * Reads IDPATIENT from the CapAdmission row whose ID is the given admission id. With no rows,
	 * get(0) throws; loadInitialData catches this and then skips loading the types and telephones.
	 */
	private Long loadPatientId(long personId) throws Exception {
		Record filterRow = new Record();
		filterRow.addField(new DataField("ID", "Long", personId));
		RecordSet rsFilter = new RecordSet();
		rsFilter.addRow(filterRow);

		Record inputRow = new Record();
		inputRow.addField(new DataField("NAME", "String", "IDPATIENT"));
		RecordSet rsInput = new RecordSet();
		rsInput.addRow(inputRow);

		Map request = new HashMap();

		request.put("TableName", "CapAdmission");
		request.put("rsFilter", rsFilter);
		request.put("rsInput", rsInput);
		request.put("OrderBy", "ID");
		request.put("Security", 0);

		Map response = service.execute("BOGetDpcExec", "MtsGetExeDpcTable",
				"GetRecord", request);

		RecordSet rs = (RecordSet) response.get("rsResult");

		return (Long) rs.rows.get(0).getField("IDPATIENT").getValue();

	}

	/**
	 * The grid fills the center and scrolls vertically; the button bar is placed in the south
	 * region.
	 */
	private void buildLayout() {
		grid = new Panel(BoxLayout.vertical());
		grid.setScrollableY(true);
		grid.setScrollableX(false);

		Panel buttonPanel = new Panel(new BorderLayout());
		Panel navigationPanel = new Panel(new GridLayout(1, 4));

		navigationPanel.add(saveButton);
		navigationPanel.add(addButton);
		navigationPanel.add(deleteButton);

		buttonPanel.addToRegion("Center", navigationPanel);

		this.setLayout(new BorderLayout());

		this.addToRegion("Center", grid);
		this.addToRegion("South", buttonPanel);

	}

	/**
	 * patientId must be set before loadTelephones filters on it, and commTypes before the rows are
	 * built, because each combo takes its items from it. If an earlier step throws, the later
	 * steps are skipped and an alert is shown.
	 */
	private void loadInitialData() {
		try {
			patientId = loadPatientId(service.getAdmissionId());
			commTypes = loadCommTypes();
			loadTelephones();
		} catch (Exception ex) {
			Dialogs.show("Alert", ex.getMessage(), "OK", null);
		}
	}

	private void createButtons() {
		addButton = createAddButton();
		saveButton = createSaveButton();
		deleteButton = createDeleteButton();
	}

	/**
	 * Rebuilds the string from every row, ticked or not, in screen order; rows ("A", "1") and (no
	 * type, "2") give "A(1)|(2)". Before any row list exists, itemList is null and the loop
	 * throws, which the outer catch reports in an alert.
	 */
	private void saveChanges() {
		try {

			if (Dialogs.show("Confirmar", "Deseja salvar as alterações ?",
					translate("TT_Yes"), translate("TT_No"))) {

				RecordSet recordSet = new RecordSet();
				String contacts = "";
				String separator = "";

				for (int i = 0; i < itemList.getComponentCount(); i++) {

					Panel row = (Panel) itemList.getComponentAt(i);
					Panel typePanel = (Panel) row.getComponentAt(1);
					Panel dataPanel = (Panel) row.getComponentAt(2);

					ComboField ctype = (ComboField) typePanel.getComponentAt(1);
					TextField cvalue = (TextField) dataPanel.getComponentAt(1);

					String type = ctype.getSelectedText();
					if (type == null)
						type = "";

					String value = cvalue.getText();
					if (value == null)
						value = "";

					contacts = contacts + separator + type + "(" + value + ")";
					separator = "|";

				}

				if (contacts.endsWith("|"))
					contacts = contacts.substring(0, contacts.length() - 1);

				DataField idField = new DataField("ID", "Long", personId);

				DataField contactsField = new DataField("TELEPHONE", "String",
						contacts);

				DataField newrowField = new DataField("_NEWROW", "Integer", 0);

				DataField keyField = new DataField("_KEYNAME", "String", "ID");

				Record row = new Record();

				row.addField(idField);
				row.addField(contactsField);
				row.addField(newrowField);
				row.addField(keyField);

				recordSet.addRow(row);

				try {

					Map request = new HashMap();

					request.put("rsInput", recordSet);
					request.put("TableName", "GlbPerson");

					service.execute("BOSetDpcExec", "MtsSetExeDpcTable", "UpdRecord",
							request);

					Dialogs.show("Mensagem", "Operação concluída", "OK", null);

					loadTelephones();

				} catch (ServiceException ex) {

					Dialogs.show("Error", ex.getMessage(), "OK", null);

				}
			}

		} catch (Exception ex) {
			Dialogs.show("Alert", ex.getMessage(), "OK", null);
		}
	}

	/**
	 * Selects A.TELEPHONE and A.ID from GlbPerson A joined with GlbPatient B, where B.ID is
	 * patientId. The reply is handled in the callback, which replaces the loading indicator.
	 */
	private void loadTelephones() {

		grid.removeAll();
		grid.revalidate();

		Record filterRow = new Record();
		filterRow.addField(new DataField("B.ID", "Long", patientId));
		RecordSet rsFilter = new RecordSet();
		rsFilter.addRow(filterRow);

		RecordSet rsInput = new RecordSet();
		DataField attr1 = new DataField("NAME", "String", "A.TELEPHONE");
		Record row1 = new Record();
		row1.addField(attr1);
		rsInput.addRow(row1);

		DataField attrId = new DataField("NAME", "String", "A.ID");
		Record rowId = new Record();
		rowId.addField(attrId);
		rsInput.addRow(rowId);

		Map request = new HashMap();

		request.put("rsInput", rsInput);
		request.put("rsFilter", rsFilter);
		request.put("TableName", "GlbPerson");
		request.put("JoinTableName", "GlbPatient");
		request.put("Join", "B.IDPerson = A.ID");
		request.put("OrderBy", "A.ID");
		request.put("Security", 0);

		ServiceCallback callback = new ServiceCallback<Map<String, RecordSet>>() {
			@Override
			public void onError(ServiceError error) {
				Dialogs.show("Alert", error.getMessage(), "OK", null);
				// On failure the previous result and rows are cleared, so the grid is left empty.
				queryResult = null;
				grid.removeAll();
				TelephoneEditor.this.getScreen().refresh();
			}

			@Override
			public void onSuccess(Map<String, RecordSet> result) {

				grid.removeAll();

				queryResult = result;

				if (queryResult != null) {

					RecordSet rs = queryResult.get("rsResult");

					ArrayList unique = new ArrayList();

					if (rs.rows.size() > 0) {

						itemList = new Panel(new BoxLayout(2));
						itemsByIndex = new HashMap();

						// When several rows come back, their entries are merged and de-duplicated,
						// but personId and telephones keep the last row's values.
						for (Record data : rs.rows) {

							personId = (Long) data.getField("ID").getValue();
							telephones = data.getField("TELEPHONE").getString();
							// a person without phones holds none (NULL): read as an empty list
							if (telephones == null)
								telephones = "";

							// entries are stored as type(value), separated by '|'
							StringTokenizer st1 = new StringTokenizer(
									telephones, "|");
							while (st1.hasMoreTokens()) {
								// Tokens are trimmed, so " A(1)" and "A(1)" count as the same
								// entry.
								String item = st1.nextToken().trim();
								if (!unique.contains(item))
									unique.add(item);
							}

						}

						rs.rows.clear();

						Iterator it = unique.iterator();

						int index = 0;

						while (it.hasNext()) {

							Panel row = new Panel(new GridLayout(3, 1));

							index++;

							String item = (String) it.next();

							// The type is the text before the first '(', and the value is the text
							// between it and the first ')'; "A(123)" gives "A" and "123". A token
							// without '(' or ')' makes substring throw
							// StringIndexOutOfBoundsException.
							String ctype = item
									.substring(0, item.indexOf("("));
							String cvalue = item.substring(item.indexOf("(") + 1,
									item.indexOf(")"));

							// The label is the 1-based row number, the same key used in
							// itemsByIndex.
							CheckBox code = new CheckBox(" "
									+ new Integer(index).toString());
							code.setSelected(false);
							code.getStyle().setBorder(
									Font.createBorder(64, 1, 16));

							Button2 label1 = new Button2("Tipo ");

							ComboField type = new ComboField();
							type.getStyle().setBorder(
									Font.createBorder(64, 0, 0));

							type.setItems(commTypes);
							type.getSelectedStyle().setPadding(1, 1, 1, 1);

							// An empty type, or a name that findCommTypeIndex cannot find, leaves
							// the combo on its default selection.
							if (ctype.length() > 0) {
								int idx = findCommTypeIndex(ctype);
								if (idx > -1) // achou
									type.setSelectedIndex(idx);
							}

							Button2 label2 = new Button2("Valor ");

							TextField value = new TextField();

							value.getSelectedStyle().setSpacing(Border.of(1, 0));
							value.getSelectedStyle().setBorder(
									Font.createBorder(64, 0, 0));

							value.getSelectedStyle().setPadding(1, 1, 1, 1);

							value.setText(cvalue);

							Panel item1 = new Panel(new BorderLayout());
							item1.addToRegion("West", label1);
							item1.addToRegion("Center", type);

							Panel item2 = new Panel(new BorderLayout());
							item2.addToRegion("West", label2);
							item2.addToRegion("Center", value);

							// This insertion order fixes the child indexes 0, 1 and 2 that
							// saveChanges and deleteSelected read back.
							row.insertComponent(0, code);
							row.insertComponent(1, item1);
							row.insertComponent(2, item2);

							row.getStyle().setSpacing(Border.all(1));

							itemList.addComponent(row);

							currentItem = new HashMap();
							currentItem.put("INDEX", index);
							currentItem.put("COMMTYPE", ctype);
							currentItem.put("COMMVALUE", cvalue);

							itemsByIndex.put(index, currentItem);

						}

						grid.addComponent(itemList);

					} else {
						// A failure to show the toast is ignored, so the screen is still refreshed
						// after it.
						try {
							Toast.makeText(IwMobileApp.getInstance().getContext(), "Nenhum registro retornado", 0).show();
						} catch (Exception ex) {
						}
					}

				}

				TelephoneEditor.this.getScreen().refresh();

			}
		};

		// The loading indicator is shown before the request and stays until the callback clears
		// the grid.
		showLoading();

		try {
			Toast.makeText(IwMobileApp.getInstance().getContext(), "Buscando Dados Servidor ...", 1).show();
		} catch (Exception ex) {
		}

		service.executeAsync("BOGetDpcExec", "MtsGetExeDpcTable",
				"GetRecordJoin", request, callback);

	}

	/**
	 * An IOException only prints its message; the grid is then left empty but is still
	 * revalidated.
	 */
	private void showLoading() {
		try {
			grid.removeAll();
			InputStream is = Application.getInstance().getResourceAsStream(Screen.class,
					"/Running.gif");
			Panel innerPanel = BoxLayout.enclose(
					new Button2(" "), new GifPanel(IOUtils
							.readBytes(is, 1177720)));
			grid.add(innerPanel);
		} catch (IOException ioe) {
			System.out.println(ioe.getMessage());
		}

		this.revalidate();
	}

	/**
	 * Returns selectedIndex, which starts at -1, the value of noSelection.
	 */
	public int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * Returns null before the first successful load, "" for a person without entries, and
	 * otherwise the stored string, including any entry added since the load.
	 */
	public String getTelephones() {
		return telephones;
	}

}
