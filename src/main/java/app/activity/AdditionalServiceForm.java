/*
 * Shows a form for adding or editing one additional service entry, with a numeric service code, a
 * description and a quantity. The constructor stores the session, the caller's existing list and
 * the optional record being edited, then builds the buttons, the layout and fields, and finally
 * fills the fields from that record. On a new entry, the search action sends the typed text to the
 * remote GetCode service and opens a single-select screen whose back action copies the chosen ID
 * and name into the form. Saving checks the input, rejects duplicates and builds a one-record
 * RecordSet. Callers read that set through getSavedList or getResult, and the saved flag through
 * isSaved or isConfirmed.
 */
package app.activity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import app.admission.SingleSelectPanel;
import app.admission.StatusPanel;
import api.DataField;
import api.Record;
import api.RecordSet;
import api.Session2;
import app.model.ComponentFactory;
import app.model.DialogFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.CalendarField;
import graphics.Colors;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;

/**
 * Results exist only after a successful save: until then savedList stays null and saved stays
 * false.
 */
public class AdditionalServiceForm extends StatusPanel {

	/**
	 * Holds only the three field rows, so clearFields(formPanel) resets those fields and leaves
	 * the button row alone.
	 */
	private ui.Panel formPanel;

	private void buildLayout() {
		formPanel = new ui.Panel(layouts.BoxLayout.u());
		formPanel.b9(true);
		formPanel.a9(false);

		formPanel.l1().n1((byte) 2);
		formPanel.l1().d1(0, 0, 1, 1);

		// The fields must exist before they are added below; createFields also reads
		// currentRecord, so the constructor sets it before calling buildLayout.
		createFields();

		formPanel.i7(serviceField);
		formPanel.i7(descriptionField);
		formPanel.i7(quantityField);

		// Empty buttons on both sides keep save and back in the middle of the row
		ui.Panel buttonsPanel = new ui.Panel(new layouts.GridLayout(1, 4));
		// The grid has one row of four cells, filled in the order they are added: blank, save,
		// back, blank.
		ui.Button2 hidden = new ui.Button2("");
		buttonsPanel.i7(hidden);
		buttonsPanel.i7(saveButton);
		buttonsPanel.i7(backButton);
		hidden = new ui.Button2("");
		buttonsPanel.i7(hidden);
		
		buttonsPanel.l1().n1((byte) 2);
		buttonsPanel.l1().d1(1, 1, 0, 0);
		
		V8(new layouts.BorderLayout());
		j7("Center", formPanel);
		j7("South", buttonsPanel);
	}
	
	/**
	 * Only an edit has a record to show; for a new entry the fields stay empty.
	 */
	private void loadCurrent() {
		if (currentRecord != null) {
			fillFields(currentRecord);
		}
	}

	private void createButtons() {
		saveButton = createSaveButton();
		backButton = createBackButton();
	}
	
	/**
	 * Returns false at once when the code equals the edited record's own SCProcedure; otherwise it
	 * returns true when any record in existingList has that code. Text that is not a number throws
	 * NumberFormatException, which saveService turns into a prompt to pick a service from the
	 * search. Example: existingList holds 10 and 25 and the record with 25 is being edited; "25"
	 * gives false and "10" gives true.
	 */
	private boolean isAlreadyListed(String code) {
		// The record being edited may keep its own service
		if (currentRecord != null) {
			Long currentCode = (Long) currentRecord.get("SCProcedure").getValue();
			if (Long.parseLong(code) == currentCode.longValue()) {
				return false;
			}
		}
		boolean isListed = false;
		if (code != null) {
			Long value = Long.parseLong(code);

			if (existingList != null) {
				if (!existingList.records.isEmpty()) {
					// Stops at the first match; a null or empty list leaves the result false.
					for (Record r : existingList.records) {
						Long id = (Long) r.get("SCProcedure").getValue();
						if (id.longValue() == value.longValue()) {
							isListed = true;
							break;
						}
					}
				}
			}
		}

		return isListed;
	}

	/**
	 * Skips each field whose stored value is null, so that field keeps its current text; Quantity
	 * must be stored as an Integer.
	 */
	private void fillFields(Record rec) {
		if (rec.get("SCProcedure").getValue() != null) {
			serviceField.setText(rec.get("SCProcedure").getString());
		}
		if (rec.get("CodeName").getValue() != null) {
			descriptionField.setText(rec.get("CodeName").getString());
		}
		if (rec.get("Quantity").getValue() != null) {
			quantityField.setText(((Integer) rec.get("Quantity").getValue()).toString());
		}
	}
	
	/**
	 * The checks run in this order: all three fields non-empty, the code numeric, the code not
	 * already listed. Each failure shows a message and returns with saved still false.
	 */
	private void saveService() {
		if (!(serviceField.getText().length() != 0 && descriptionField.getText().length() != 0
				&& quantityField.getText().length() != 0)) {
			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK,
					"Preencha os campos 'Serviço Adicional', 'Descrição' e 'Quantidade' para continuar...");
			return;
		}
		boolean listed;
		try {
			listed = isAlreadyListed((String) getFieldValue(serviceField));
		} catch (NumberFormatException e) {
			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK,
					"Selecione um serviço da pesquisa para continuar.");
			return;
		}
		if (listed) {
			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK,
					"Este serviço já existe na lista.");
			return;
		} else {
			// ID is null for a new entry and the edited record's ID otherwise.
			Long ID = null;
			if (currentRecord != null) {
				ID = (Long) currentRecord.get("ID").getValue();
			}
			DataField code = new DataField("ID", "Long", ID);
			DataField seniorId = new DataField("IDSenior", "Long", this.seniorId);
			String seniorProc = (String) getFieldValue(serviceField);
			// Text that is only blanks gives null from getFieldValue, and that null is stored as
			// is.
			DataField procedurada = new DataField("SCProcedure", "Long",
					seniorProc != null ? Long.valueOf(Long.parseLong(seniorProc)) : null);
			DataField codeName = new DataField("CodeName", "String", (String) getFieldValue(descriptionField));
			// Blank quantity text gives null; otherwise the text is parsed to an Integer.
			DataField quantity = new DataField("Quantity", "Integer",
					getFieldValue(quantityField) != null ? Integer.parseInt(((String) getFieldValue(quantityField)).toString()) : null);

			Record rec = new Record();
			rec.add(code);
			rec.add(seniorId);
			rec.add(procedurada);
			rec.add(codeName);
			rec.add(quantity);
			
			// A new one-record set replaces any earlier result, so saving twice exposes only the
			// last record.
			savedList = new RecordSet();
			savedList.add(rec);
			
			saved = true;

			// Only when editing is the built record merged with the edited one; for a new entry,
			// savedList alone carries the data.
			if(currentRecord != null) {
				ComponentFactory.mergeRecords(rec, currentRecord);
			}
			
			// Makes the same call as the back button, after saved has already been set to true.
			ui.Application.f0().Q().U9().g(null);
		}
	}

	/**
	 * Holds the numeric service code; the search action is attached to it only for a new record.
	 */
	private DialogFactory.InputDialog serviceField;
	private DialogFactory.EditDialog descriptionField;
	private DialogFactory.InputDialog quantityField;
	/**
	 * The caller's records, used only for the duplicate check; may be null.
	 */
	private RecordSet existingList;
	private RecordSet savedList;
	
	private ui.Button2 saveButton;
	private ui.Button2 backButton;

	/**
	 * Written into IDSenior of each saved record.
	 */
	private Long seniorId;

	private boolean saved = false;

	private DialogFactory fieldFactory = new DialogFactory();

	/**
	 * Sent as TYPENAME in the search filter.
	 */
	private String typeName = "";

	private Session2 session;

	/**
	 * Requires at least three typed characters. It then sends TYPENAME and CODENAME in a
	 * one-record rsFilter set and reads rsResult from the reply. A null or empty result shows a
	 * not-found message and clears the form; otherwise the records go to a selection screen.
	 */
	ui.Action searchCommand = new ui.Action("searchCmd_SCProcedure") {
		@Override
		public void g(events.ActionEvent ev) {
			try {
				if ((serviceField.getText() == null) || (serviceField.getText().length() < 3)) {
					MessageBox.show(MessageType.ATTENTION, DialogOptions.OK,
							"Para pesquisa de serviços é necessário que o argumento de pesquisa tenha pelo menos 3 caracteres.");
					return;
				}

				Map<String, Object> params = new HashMap<String, Object>();
				RecordSet r = new RecordSet();
				Record rec = new Record();
				DataField typeDf = new DataField("TYPENAME", "String", typeName);
				DataField codeNameFilter = new DataField("CODENAME", "String", serviceField.getText());

				rec.add(typeDf);
				rec.add(codeNameFilter);
				r.add(rec);

				params.put("rsFilter", r);

				RecordSet result = null;

				// A failed call is reported to the user
				try {
					result = (RecordSet) session.callService("BOGetSccExec", "MtsGetExeStructureCode", "GetCode",
							params).get("rsResult");
				} catch (Exception e) {
					MessageBox.show(MessageType.ERROR, DialogOptions.OK,
							"Falha ao pesquisar serviço.\n[" + e.getMessage() + "]");
					return;
				}

				if (result != null && !result.records.isEmpty()) {
					// Every returned record is copied into the new set handed to the selection
					// screen.
					RecordSet resultFiltered = new RecordSet();
					for (Record filteredRecord : result.records) {
						resultFiltered.add(filteredRecord);
					}

					if (resultFiltered.records.isEmpty()) {
						MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Nenhum serviço encontrado.");
						clearFields(formPanel);
						return;
					}

					// Captured before the selection screen opens, so the back action below calls
					// Kb on this form's screen, not on the selection screen.
					ui.Screen current = ui.Application.f0().Q();

					// LinkedHashMap keeps insertion order, so the columns show ID first and then
					// CodeName under the header Nome.
					LinkedHashMap<String, String> columns = new LinkedHashMap<String, String>();
					columns.put("ID", "ID");
					columns.put("CodeName", "Nome");
					LinkedHashMap<String, String> order = new LinkedHashMap<String, String>();
					LinkedHashMap<String, String> dateFields = new LinkedHashMap<String, String>();
					SingleSelectPanel v = new SingleSelectPanel(session, "Seleção de Serviço", resultFiltered, columns,
							order, dateFields);
					v.Ib();
					// Leaving the selection screen takes over the chosen service
					v.kb(new ui.Action(IwMobileApp.getInstance().translate("TT_Back")) {
						@Override
						public void g(events.ActionEvent ev) {
							// A selection fills the code and name and then calls f5 on the
							// quantity input; no selection, or a failure while copying, clears the
							// form instead.
							Record r = v.getSelectedRecord();
							if (r != null) {
								try {
									serviceField.setText(((Long) r.get("ID").getValue()).toString());
									descriptionField.setText(r.get("CodeName").getString());
									quantityField.getInput().f5();
								} catch (Exception e) {
									MessageBox.show(MessageType.ERROR, DialogOptions.OK,
											"Falha ao pesquisar serviços.\n[" + e.getMessage() + "]");
									clearFields(formPanel);
								}
							} else {
								clearFields(formPanel);
							}
							current.Kb();
						}
					});
				} else {
					MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Nenhum serviço encontrado.");
					clearFields(formPanel);
					return;
				}
			} catch (Exception ex) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao pesquisar serviço.\n[" + ex.getMessage() + "]");
			}
		};
	};
	
	/**
	 * Resets each child of the panel according to its field type; components of other types are
	 * left unchanged.
	 */
	private void clearFields(ui.Panel panel) {
		for (ui.Component c : panel) {
			if (c instanceof DialogFactory.InputDialog) {
				((DialogFactory.InputDialog) c).setText("");
			}
			if (c instanceof DialogFactory.EditDialog) {
				((DialogFactory.EditDialog) c).setText("");
			} else if (c instanceof DialogFactory.TextDialog) {
				((DialogFactory.TextDialog) c).setText("");
			} else if (c instanceof CalendarField) {
				((CalendarField) c).setValue(null);
			} else if (c instanceof DialogFactory.ListDialog) {
				((DialogFactory.ListDialog) c).clearSelection();
			} else if (c instanceof DialogFactory.MapSelectDialog) {
				((DialogFactory.MapSelectDialog) c).clearSelection();
			}
		}
	}
	
	/**
	 * When editing, enableSearch is false and no search action is passed, so the loaded code can't
	 * be replaced through a search.
	 */
	private void createFields() {
		// The service can only be searched for when a new record is created
		boolean enableSearch;
		if(currentRecord == null) {
			enableSearch = true;
		} else {
			enableSearch = false;
		}
		serviceField = fieldFactory.createInputDialogWithAction("Serviço Adicional", enableSearch, true, true,
				enableSearch ? searchCommand : null);
		descriptionField = fieldFactory.createEditDialog("Descrição", false);
		quantityField = fieldFactory.createInputDialogWithOptions("Quantidade", true, true);

		// Whenever C() on the service input is true at an action, the code and the description are
		// cleared together.
		serviceField.getInput().i0(new events.ActionListener() {

			@Override
			public void actionPerformed(events.ActionEvent arg0) {
				if (serviceField.getInput().C()) {
					serviceField.clear();
					descriptionField.clear();
				}
			}
		});

	}
	
	/**
	 * The listener makes only the navigation call that also ends saveService, without saving
	 * anything.
	 */
	private ui.Button2 createBackButton() {
		styles.Style fgs = styles.StyleFactory.j().g("Button");
		fgs.C0(ColorPalette.colorForestGreen);
		fgs.Q0(ColorPalette.colorForestGreen);
		fgs.l0(4);

		ui.Icon icon = ui.IconFactory.m0('\ue5c4', fgs).c0(100);
		final ui.Button2 button = new ui.Button2("Voltar", icon);
		button.l1().l0(4);
		button.K7(2);

		styles.Style st = button.A2();
		st.S0(ui.Font.B(64, 0, 8));
		st.Q0(ColorPalette.colorForestGreen);
		st.C0(Colors.white);

		styles.Style hsn = button.f2();
		hsn.S0(ui.Font.B(64, 0, 8));
		hsn.Q0(Colors.lightGray);
		hsn.C0(Colors.lightGray);

		button.l1().n1((byte) 2);
		button.l1().d1(0, 0, 0, 1);
		button.l1().l0(4);

		events.ActionListener al = new events.ActionListener() {

			@Override
			public void actionPerformed(final events.ActionEvent ev) {
				ui.Application.f0().Q().U9().g(null);
			}

		};

		button.i0(al);
		return button;
	}

	/**
	 * Styled like the back button plus the v1 style; each press runs saveService with all of its
	 * checks.
	 */
	private ui.Button2 createSaveButton() {
		styles.Style fgs = styles.StyleFactory.j().g("Button");
		fgs.C0(ColorPalette.colorForestGreen);
		fgs.Q0(ColorPalette.colorForestGreen);
		fgs.l0(4);

		ui.Icon icon = ui.IconFactory.m0('\ue161', fgs).c0(100);
		final ui.Button2 button = new ui.Button2("Salvar", icon);
		button.K7(2);
		button.l1().l0(4);

		styles.Style st = button.A2();
		st.S0(ui.Font.B(64, 0, 8));
		st.Q0(ColorPalette.colorForestGreen);
		st.C0(Colors.white);

		styles.Style hsn = button.f2();
		hsn.S0(ui.Font.B(64, 0, 8));
		hsn.Q0(Colors.lightGray);
		hsn.C0(Colors.lightGray);

		styles.Style pst = button.v1();
		pst.S0(ui.Font.B(64, 0, 8));
		pst.Q0(Colors.lightGray);
		pst.C0(Colors.lightGray);

		button.l1().n1((byte) 2);
		button.l1().d1(0, 0, 0, 1);
		button.l1().l0(4);

		events.ActionListener al = new events.ActionListener() {

			@Override
			public void actionPerformed(final events.ActionEvent ev) {
				saveService();
			}

		};

		button.i0(al);
		return button;
	}
	
	// Text that is not blank, the selected value or the selected index; null when nothing is set
	private Object getFieldValue(ui.Component field) {

		// Any other component type gives null. Example: an InputDialog holding "  " gives null,
		// one holding "42" gives "42", and a MapSelectDialog at index -1 gives null.
		Object val = null;

		if (field instanceof DialogFactory.InputDialog) {

			DialogFactory.InputDialog inp = (DialogFactory.InputDialog) field;
			val = ((inp.getText() != null) && (inp.getText().trim().length() > 0)) ? inp.getText() : null;

		} else if (field instanceof DialogFactory.EditDialog) {

			DialogFactory.EditDialog inp = (DialogFactory.EditDialog) field;
			val = ((inp.getText() != null) && (inp.getText().trim().length() > 0)) ? inp.getText() : null;

		} else if (field instanceof DialogFactory.ListDialog) {

			DialogFactory.ListDialog inp = (DialogFactory.ListDialog) field;
			val = (inp.getValue() != null) ? inp.getValue() : null;

		} else if (field instanceof DialogFactory.MapSelectDialog) {

			DialogFactory.MapSelectDialog inp = (DialogFactory.MapSelectDialog) field;
			val = (inp.getIndex() > -1) ? inp.getIndex() : null;

		}

		return val;
	}
	
	/**
	 * Set only by saveService once a record is built, and never reset.
	 */
	public boolean isSaved() {
		return saved;
	}

	public RecordSet getSavedList() {
		return savedList;
	}

	/**
	 * Form for a new entry: passes a null current record, which enables the search.
	 */
	public AdditionalServiceForm(Session2 session, String title, RecordSet rs, Long seniorId,
			String typeName) {
		this(session, title, rs, null, seniorId, typeName);
	}

	private Record currentRecord;

	/**
	 * The order matters: the fields are assigned first, createButtons runs before buildLayout adds
	 * the buttons, and loadCurrent runs last, once createFields has made the fields it fills.
	 */
	public AdditionalServiceForm(Session2 session, String title, RecordSet rs, Record current, Long seniorId,
			String typeName) {
		this.Bb(title);
		this.session = session;
		this.seniorId = seniorId;
		this.existingList = rs;
		this.currentRecord = current;
		this.typeName = typeName;
		IwMobileApp.getInstance().showDebugMenu(this, 1);
		createButtons();
		buildLayout();
		loadCurrent();
	}

	/**
	 * Return the same values as isSaved and getSavedList.
	 */
	public boolean isConfirmed() { return isSaved(); }

	public RecordSet getResult() { return getSavedList(); }
}
