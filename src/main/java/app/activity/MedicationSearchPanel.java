/*
 * Builds a form for entering one medication line of a prescription for a given patient and
 * encounter, and reports the outcome through getResultState() and getItem(). The search action on
 * the medication field sends the typed text to the remote GetMaterialAlternate operation, filters
 * the reply by the price-type system parameter, sorts it by SCCodeName and shows it in a
 * SingleSelectPanel. The chosen record fills the medication ID, active principle and trade name
 * fields and alternateId. Change listeners clear the catalogue selection when a free name is
 * typed, and clear the free name when a principle is filled. Confirm copies the fields into the
 * shared PrescriptionItem and sets the result code to 1, cancel sets -1, and a medication list
 * screen that reports state 2 sets 2; loadFromRecord can prefill the item and the fields after
 * construction.
 */
package app.activity;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.Session2;
import app.admission.SingleSelectPanel;
import app.admission.StatusPanel;
import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.DialogFactory;
import app.model.DialogFactory.EditDialog;
import app.model.DialogFactory.InputDialog;
import app.model.DialogFactory.ListDialog;
import app.model.DialogFactory.MapSelectDialog;
import app.model.DialogFactory.TextDialog;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.CalendarField;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import config.CommonTransitions;
import events.ActionEvent;
import events.ActionListener;
import events.ChangeListener;
import graphics.Colors;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import layouts.BorderLayout;
import layouts.FlowLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.Border;
import styles.Style;
import styles.RoundRectBorder;
import styles.StyleFactory;
import ui.Action;
import ui.Application;
import ui.Stroke;
import ui.Font;
import ui.Button2;
import ui.Component;
import ui.TextArea;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import ui.Screen;

/**
 * State here outlives one interaction: item and alternateId are written by the search, confirm and
 * load paths, and resultCode is read by the caller once the form is left.
 */
public class MedicationSearchPanel extends StatusPanel {

	/**
	 * Starting value copied into resultCode; it equals the value cancel sets, so leaving the form
	 * without confirming also reads as -1.
	 */
	public final int resultState = -1;
	/**
	 * Outcome read through getResultState(): -1 at start or after cancel, 1 after a confirm that
	 * passed its checks, 2 when a medication list screen reports result state 2.
	 */
	private int resultCode;	
	private DialogFactory dialogFactory;	
	private final String title;	
	/**
	 * Created once and changed in place by confirm and loadFromRecord; getItem returns this same
	 * instance.
	 */
	private PrescriptionItem item;	
	/**
	 * IDAlternate of the chosen catalogue record, set by the search selection or loadFromRecord
	 * and cleared by the medication-field listeners and when a free name is typed; confirm copies
	 * it into the item.
	 */
	private Long alternateId;

	Action searchCmd;	
	Session2 session;	
	private final long patientId;	
	private final long encounterId;	

	/**
	 * Filter for search results: "0" keeps records whose CodeName is neither "1" nor "2", "1"
	 * keeps only CodeName "1", and any other value keeps nothing, which ends in the not-found
	 * message.
	 */
	private String priceType;

	private Panel fieldsPanel;
	private InputDialog itemField;
	private InputDialog medicamentField;
	private EditDialog principleField;
	private EditDialog tradeNameField;
	private EditDialog typedNameField;
	private InputDialog dosageField;
	private InputDialog quantityField;
	private MapSelectDialog recipeTypeField;
	private EditDialog commentsField;

	private final Button2 cancelButton;
	private final Button2 confirmButton;
	private final Button2 currentMedsButton;
	private final Button2 lastPrescButton;

	/**
	 * searchCmd is built first so it can be passed to the medication field; it reads session and
	 * priceType only when it runs, after the constructor has assigned them. editable is passed to
	 * the medication and typed-name field factories, decides whether searchCmd is attached, and
	 * decides whether the two list buttons are added.
	 */
	public MedicationSearchPanel(Session2 appSession, String caption, long patientIdValue, long encounterIdValue, boolean editable) {
		super();
		resultCode = resultState;
		dialogFactory = new DialogFactory();
		title = "Medicamentos";
		item = new PrescriptionItem();

		// Runs the catalogue search for the medication field's text; at least 3 characters are
		// needed, so "dip" searches while "di" only shows a warning.
		searchCmd = new Action("searchCmd_" + "SCMedicament") {
			public void g(ActionEvent evt) {
				try {
					if (medicamentField.getText() == null || medicamentField.getText().length() < 3) {
						MessageBox.show(MessageType.ATTENTION, DialogOptions.OK, "Para pesquisa de medicamentos é necessário que o argumento de pesquisa tenha pelo menos 3 caracteres.");
						return;
					}

					// The filter travels as a one-record RecordSet under the key rsFilter, and the
					// reply is read from the key rsResult of the returned map.
					Map<String, Object> $args = new HashMap<String, Object>();
					RecordSet rsFilter = new RecordSet();
					Record filterRecord = new Record();
					DataField dataField1 = new DataField("TYPENAME", "String", "Medicamentos");
					DataField dataField2 = new DataField("CODENAME", "String", medicamentField.getText());
					DataField dataField3 = new DataField("F5", "Integer", Integer.valueOf(1));
					DataField dataField4 = new DataField("ACTIVE", "Integer", Integer.valueOf(1));
					filterRecord.addField(dataField1);
					filterRecord.addField(dataField2);
					filterRecord.addField(dataField3);
					filterRecord.addField(dataField4);
					rsFilter.addRecord(filterRecord);
					$args.put("rsFilter", rsFilter);
					
					RecordSet rsResult = null;

					// A failed call shows an error message and stops. A null or empty result falls
					// into the "not found" branch.
					try {
						rsResult = (RecordSet) session.invoke("BOGetMatExec", "MtsGetExeMaterial", "GetMaterialAlternate", $args).get("rsResult");
					} catch (Exception callEx) {
						MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao pesquisar medicamento.\n[" + callEx.getMessage() + "]");
						return;
					}

					if (rsResult != null && !rsResult.records.isEmpty()) {
						RecordSet rsFiltered = new RecordSet();

						// Keep only the records that match the configured price type
						for (Record record : rsResult.records) {
							String codeName = record.getField("CodeName").getString();
							// A null CodeName string is kept under "0" and dropped under "1",
							// since the literal-first equals calls return false for null.
							if (priceType.equals("0") && !"1".equals(codeName) && !"2".equals(codeName)) {
								rsFiltered.addRecord(record);
							} else if (priceType.equals("1") && "1".equals(codeName)) {
								rsFiltered.addRecord(record);
							}
						}

						// Sorting keeps every record; records that share an SCCodeName (other
						// trade names or IDs) stay in their given order.
						rsFiltered = sortByField(rsFiltered, "SCCodeName");	
						// The filter can leave nothing even when the server returned records; that
						// case shows the same not-found message and clears the fields, like an
						// empty reply.
						if (rsFiltered.records.isEmpty()) {
							MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Nenhum medicamento encontrado.");
							clearFields(fieldsPanel);
							return;
						} else {
							// Captured before the selection panel opens, so the back action
							// returns to this screen and not to whichever is current when it runs.
							final Screen screen = Application.f0().Q();
							Panel[] rows = buildMedicationRows(rsFiltered);
							Panel[] rowsCopy = null;
							// rowsCopy[i] is what rows[i].V7(1) returns, cast to Panel; both
							// arrays keep the record order of rsFiltered, which is passed
							// alongside them.
							if (rows != null && rows.length > 0) {
								rowsCopy = new Panel[rows.length];

								for (int i = 0; i < rows.length; ++i) {
									Panel pnl = (Panel) rows[i].V7(1);
									rowsCopy[i] = pnl;
								}
							}

							final SingleSelectPanel selectPanel = new SingleSelectPanel(session, "Seleção de Medicamento", rsFiltered, rows, rowsCopy);
							selectPanel.Ib();
							final String backLabel = IwMobileApp.getInstance().translate("TT_Back");							
							// When this back-labelled action runs, only selected action 1 copies
							// the chosen record into the fields; any other value just returns to
							// the captured screen.
							selectPanel.kb(new Action(backLabel) {
								public void g(ActionEvent evt) {
									int selectedAction = selectPanel.getSelectedAction();
									if (selectedAction == 1) {
										Record selectedRecord = selectPanel.getSelectedRecord();
										if (selectedRecord != null) {
											try {
												// A ClassCastException from these casts lands in the
												// catch below, which reports it and clears every
												// field.
												medicamentField.setText(((Long) selectedRecord.getField("ID").getValue()).toString());
												principleField.setText(selectedRecord.getField("SCCodeName").getString());
												tradeNameField.setText(selectedRecord.getField("AlternateName").getString());
												alternateId = (Long) selectedRecord.getField("IDAlternate").getValue();
												dosageField.getInput().f5();
											} catch (Exception tex) {
												MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao pesquisar medicamento.\n[" + tex.getMessage() + "]");
												clearFields(fieldsPanel);
											}
										} else {
											clearFields(fieldsPanel);
										}
									} 

									// Reached for every selected action, including a null
									// selection that cleared the fields.
									screen.Kb();
								}
							});
						}
					} else {
						MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Nenhum medicamento encontrado.");
						clearFields(fieldsPanel);
						return;
					}
				} catch (Exception ex) {
					MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao pesquisar medicamento.\n[" + ex.getMessage() + "]");
				}

			}
		};		

		Bb(caption);
		Eb(CommonTransitions.n());
		Fb(CommonTransitions.n());
		session = appSession;
		patientId = patientIdValue;
		encounterId = encounterIdValue;
		// The parameter defaults to "1"; the value "2" is folded into "0", so both select the same
		// filter in searchCmd.
		priceType = CacheManager.getSystemParameter(appSession, "MAT_MAP_PRICE_TYPE", "1");
		if (priceType.equals("2")) {
			priceType = "0";
		}

		// The search paths pass fieldsPanel to clearFields when nothing is found or a selection
		// fails.
		fieldsPanel = new Panel(BoxLayout.u());
		fieldsPanel.b9(true);
		fieldsPanel.a9(false);

		itemField = dialogFactory.createInputDialog("Item", false);
		medicamentField = dialogFactory.createInputDialogWithAction("Medicamento", editable, true, false, editable ? searchCmd : null);
		principleField = dialogFactory.createEditDialog("Principio Ativo", false);
		tradeNameField = dialogFactory.createEditDialog("Nome Comercial", false);
		typedNameField = dialogFactory.createEditDialogWithSize("Digitação do Medicamento", editable, 150, true);
		dosageField = dialogFactory.createInputDialogWithOptions("Dosagem", true, true);
		quantityField = dialogFactory.createInputDialogWithOptions("Qtde. p/ Compra", true, true);
		recipeTypeField = dialogFactory.createDialog(appSession, "Tipo de Receituário", "K_CAP_MEDRECIPE_TYPE", true);
		commentsField = dialogFactory.createEditDialogWithOptions("Comentários", true, 300, 2, 1, false);

		// Drops the principle, trade name and alternateId so that catalogue data from an earlier
		// selection does not stay next to a changed medication.
		medicamentField.getInput().i0(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				if (medicamentField.getInput().C()) {
					principleField.clear();
					tradeNameField.clear();
					alternateId = null;
				}

			}
		});
		// Same clearing once the medication text becomes null or empty.
		medicamentField.getInput().b7(new ChangeListener() {
			public void a(int type, int index) {
				if (medicamentField.getText() == null || medicamentField.getText().length() == 0) {
					principleField.clear();
					tradeNameField.clear();
					alternateId = null;
				}

			}
		});
		// Filling the principle clears the typed name, so a catalogue choice replaces a free-typed
		// medication.
		principleField.getInput().b7(new ChangeListener() {
			public void a(int type, int index) {
				if (principleField.getText() != null && medicamentField.getInput().B7().length() > 0) {
					typedNameField.clear();
				}

			}
		});
		// Typing a free medication name clears the catalogue ID, principle, trade name and
		// alternateId, the counterpart of the listener above.
		typedNameField.getInput().b7(new ChangeListener() {
			public void a(int type, int index) {
				if (typedNameField.getText() != null && typedNameField.getText().length() > 0) {
					medicamentField.clear();
					principleField.clear();
					tradeNameField.clear();
					alternateId = null;
				}

			}
		});
		itemField.l1().n1((byte) 2);
		itemField.l1().d1(1, 1, 1, 1);
		medicamentField.l1().n1((byte) 2);
		medicamentField.l1().d1(1, 1, 1, 1);
		principleField.l1().n1((byte) 2);
		principleField.l1().d1(1, 1, 1, 1);
		tradeNameField.l1().n1((byte) 2);
		tradeNameField.l1().d1(1, 1, 1, 1);
		typedNameField.l1().n1((byte) 2);
		typedNameField.l1().d1(1, 1, 1, 1);
		dosageField.l1().n1((byte) 2);
		dosageField.l1().d1(1, 1, 1, 1);
		quantityField.l1().n1((byte) 2);
		quantityField.l1().d1(1, 1, 1, 1);
		recipeTypeField.l1().n1((byte) 2);
		recipeTypeField.l1().d1(1, 1, 1, 1);
		commentsField.l1().n1((byte) 2);
		commentsField.l1().d1(1, 1, 1, 1);
		
		cancelButton = createCancelButton();
		confirmButton = createConfirmButton();
		currentMedsButton = createCurrentMedsButton();
		lastPrescButton = createLastPrescButton();

		fieldsPanel.d7(itemField);
		fieldsPanel.d7(medicamentField);
		fieldsPanel.d7(principleField);
		fieldsPanel.d7(tradeNameField);
		fieldsPanel.d7(typedNameField);
		Panel pnl = new Panel(new GridLayout(1, 2));
		pnl.d7(dosageField);
		pnl.d7(quantityField);
		fieldsPanel.d7(pnl);
		fieldsPanel.d7(recipeTypeField);
		fieldsPanel.d7(commentsField);
		Border topSpacing = Border.E(2, Colors.lightGray);
		Border noSpacing = Border.p();
		Panel bottomPanel = new Panel(new BorderLayout());
		bottomPanel.l1().K0(Border.i(topSpacing, noSpacing, noSpacing, noSpacing));
		bottomPanel.l1().n1((byte) 2);
		bottomPanel.l1().d1(1, 0, 0, 0);
		Panel buttonsPanel = new Panel(new FlowLayout(4));
		buttonsPanel.l1().n1((byte) 2);
		buttonsPanel.l1().d1(2, 2, 0, 0);
		confirmButton.l1().n1((byte) 2);
		cancelButton.l1().n1((byte) 2);
		currentMedsButton.l1().n1((byte) 2);
		lastPrescButton.l1().n1((byte) 2);
		confirmButton.l1().d1(0, 0, 2, 2);
		cancelButton.l1().d1(0, 0, 2, 2);
		currentMedsButton.l1().d1(0, 0, 2, 2);
		lastPrescButton.l1().d1(0, 0, 2, 2);
		buttonsPanel.i7(confirmButton);
		buttonsPanel.i7(cancelButton);
		// Without editable only confirm and cancel are shown; the two list buttons are still
		// created but never added.
		if (editable) {
			buttonsPanel.i7(currentMedsButton);
			buttonsPanel.i7(lastPrescButton);
		}

		bottomPanel.j7("Center", buttonsPanel);
		V8(new BorderLayout());
		j7("Center", fieldsPanel);
		j7("South", bottomPanel);
	}

	/**
	 * Builds one card panel per record in record order, so resultValues[i] shows
	 * rsData.records.get(i); the array length always equals the record count.
	 */
	private Panel[] buildMedicationRows(RecordSet rsData) {
		Panel[] resultValues = new Panel[rsData.records.size()];
		int idx = 0;

		Long value;
		for (Record record : rsData.records) {
			// value.toString() below throws if ID is null, and the search action's outer catch
			// then reports it.
			value = (Long) record.getField("ID").getValue();
			String code = record.getField("SCCodeName").getString();
			String name = record.getField("AlternateName").getString();
			String medUnit = record.getField("MUPrescription").getString();
			Integer type = (Integer) record.getField("ApplicTypeGroup").getValue();
			// A null application type gives an empty route text instead of a constant lookup.
			String text = type != null ? CacheManager.getConstantValue(session, "K_CAP_APPLICATION_TYPE", type.intValue()) : "";
			Border insets = Border.p();
			Component lblCode = ComponentFactory.createMultilineLabel(true, code, ColorPalette.colorForestGreen, false);
			lblCode.l1().K0(Border.i(insets, insets, insets, insets));
			lblCode.l1().n1((byte) 2);
			lblCode.l1().d1(1, 0, 1, 1);
			Component mat = ComponentFactory.createLabel(true, value.toString(), ColorPalette.colorForestGreen);
			mat.l1().n1((byte) 2);
			mat.l1().d1(0, 0, 1, 1);
			mat.l1().l0(0);
			Panel pnlMatIDCodename = new Panel(BoxLayout.u());
			pnlMatIDCodename.d7(lblCode).d7(mat);
			// With no AlternateName the first slot of p1 holds an empty TextArea, so p1 always has
			// three children.
			Component lblAlternate = new TextArea("");
			if (name != null && name.length() > 0) {
				lblAlternate = ComponentFactory.createMultilineLabel(true, name, ColorPalette.colorNavy, false);
				lblAlternate.l1().K0(Border.i(insets, insets, insets, insets));
				lblAlternate.l1().n1((byte) 2);
				lblAlternate.l1().d1(0, 1, 0, 0);
				lblAlternate.l1().K0(insets);
			}

			// medUnit is concatenated as is, so a null unit shows as "Unid. Med.:  null".
			Button2 lblMedUnit = ComponentFactory.createButton(true, "Unid. Med.:  " + medUnit, ColorPalette.colorForestGreen);
			Button2 lblApplicTypeGroup = ComponentFactory.createButton(true, "Via Admin.:  " + text, ColorPalette.colorForestGreen);
			Panel p1 = new Panel(BoxLayout.u());
			p1.d7(lblAlternate).d7(lblMedUnit).d7(lblApplicTypeGroup);
			p1.l1().n1((byte) 2);
			p1.l1().d1(1, 1, 1, 1);
			Panel pnl = new Panel(BoxLayout.u());
			resultValues[idx] = pnl;
			pnl.i7(pnlMatIDCodename);
			pnl.i7(p1);
			pnl.l1().I0(0);
			Style style = pnl.l1();
			Stroke border = new Stroke(2.0F, 2, 0, 1.0F);
			RoundRectBorder builder = RoundRectBorder.J0().W0(0).X0(10).V0(border);
			style.K0(builder);
			style.n1((byte) 2);
			style.d1(0, 1, 0, 0);
			style.C0(ColorPalette.colorSteelBlue);
			style.Q0(ColorPalette.colorTeal);
			++idx;
		}

		return resultValues;
	}

	/**
	 * Clears each component of pnl by its dialog type: text dialogs get an empty string, calendar
	 * fields a null value, list and map-select dialogs their own clear call; other components are
	 * left alone.
	 */
	private void clearFields(Panel pnl) {
		for (Component c : pnl) {
			if (c instanceof InputDialog) {
				((InputDialog) c).setText("");
			}

			if (c instanceof EditDialog) {
				((EditDialog) c).setText("");
			} else if (c instanceof TextDialog) {
				((TextDialog) c).setText("");
			} else if (c instanceof CalendarField) {
				((CalendarField) c).setValue(null);
			} else if (c instanceof ListDialog) {
				((ListDialog) c).clear4();
			} else if (c instanceof MapSelectDialog) {
				((MapSelectDialog) c).clear2();
			}
		}

	}

	/**
	 * The four button builders share one styling sequence and differ only in label, icon and
	 * listener.
	 */
	private Button2 createCancelButton() {
		Style BlackButtonStyle = StyleFactory.j().g("Button");
		BlackButtonStyle.C0(ColorPalette.colorForestGreen);
		BlackButtonStyle.Q0(ColorPalette.colorForestGreen);
		BlackButtonStyle.l0(4);
		Icon BlackCancelIcon = IconFactory.m0('\ue5c9', BlackButtonStyle).c0(100);
		Button2 result = new Button2("Cancelar", BlackCancelIcon);
		result.K7(2);
		result.l1().l0(4);
		Style style = result.A2();
		style.S0(Font.B(64, 0, 8));
		style.Q0(ColorPalette.colorForestGreen);
		style.C0(Colors.white);
		Style disabledStyle = result.f2();
		disabledStyle.S0(Font.B(64, 0, 8));
		disabledStyle.Q0(Colors.lightGray);
		disabledStyle.C0(Colors.lightGray);
		Style hoverStyle = result.v1();
		hoverStyle.S0(Font.B(64, 0, 8));
		hoverStyle.Q0(Colors.lightGray);
		hoverStyle.C0(Colors.lightGray);
		result.l1().n1((byte) 2);
		result.l1().d1(0, 0, 0, 0);
		result.l1().l0(4);
		result.i0(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Sets -1 before the same Application.f0().Q().U9().g(null) call that confirm and
				// the list paths make after setting their codes.
				resultCode = -1;
				Application.f0().Q().U9().g(null);
			}
		});
		return result;
	}

	/**
	 * Its listener opens the list panel built with the prescription caption and true as the last
	 * argument.
	 */
	private Button2 createLastPrescButton() {
		Style style = StyleFactory.j().g("Button");
		style.C0(ColorPalette.colorForestGreen);
		style.Q0(ColorPalette.colorForestGreen);
		style.l0(4);
		Icon icon = IconFactory.m0('\uf033', style).c0(100);
		Button2 result = new Button2("Última Presc.", icon);
		result.K7(2);
		result.l1().l0(4);
		Style s1 = result.A2();
		s1.S0(Font.B(64, 0, 8));
		s1.Q0(ColorPalette.colorForestGreen);
		s1.C0(Colors.white);
		Style s2 = result.f2();
		s2.S0(Font.B(64, 0, 8));
		s2.Q0(Colors.lightGray);
		s2.C0(Colors.lightGray);
		Style s3 = result.v1();
		s3.S0(Font.B(64, 0, 8));
		s3.Q0(Colors.lightGray);
		s3.C0(Colors.lightGray);
		result.l1().n1((byte) 2);
		result.l1().d1(0, 0, 0, 0);
		result.l1().l0(4);
		result.i0(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				showPrescriptionMeds();
			}
		});
		return result;
	}

	/**
	 * Its listener opens the list panel built with the in-use caption and false as the last
	 * argument.
	 */
	private Button2 createCurrentMedsButton() {
		Style BlackButtonStyle = StyleFactory.j().g("Button");
		BlackButtonStyle.C0(ColorPalette.colorForestGreen);
		BlackButtonStyle.Q0(ColorPalette.colorForestGreen);
		BlackButtonStyle.l0(4);
		Icon BlackLockIcon = IconFactory.m0('\ue85d', BlackButtonStyle).c0(100);
		Button2 result = new Button2("Med. em Uso", BlackLockIcon);
		result.K7(2);
		result.l1().l0(4);
		Style style = result.A2();
		style.S0(Font.B(64, 0, 8));
		style.Q0(ColorPalette.colorForestGreen);
		style.C0(Colors.white);
		Style disabledStyle = result.f2();
		disabledStyle.S0(Font.B(64, 0, 8));
		disabledStyle.Q0(Colors.lightGray);
		disabledStyle.C0(Colors.lightGray);
		Style hoverStyle = result.v1();
		hoverStyle.S0(Font.B(64, 0, 8));
		hoverStyle.Q0(Colors.lightGray);
		hoverStyle.C0(Colors.lightGray);
		result.l1().n1((byte) 2);
		result.l1().d1(0, 0, 0, 0);
		result.l1().l0(4);
		result.i0(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				showCurrentMeds();
			}
		});
		return result;
	}

	private Button2 createConfirmButton() {
		Style style = StyleFactory.j().g("Button");
		style.C0(ColorPalette.colorForestGreen);
		style.Q0(ColorPalette.colorForestGreen);
		style.l0(4);
		Icon icon = IconFactory.m0('\ue2e6', style).c0(100);
		Button2 result = new Button2("Confirmar", icon);
		result.K7(2);
		result.l1().l0(4);
		Style s1 = result.A2();
		s1.S0(Font.B(64, 0, 8));
		s1.Q0(ColorPalette.colorForestGreen);
		s1.C0(Colors.white);
		Style s2 = result.f2();
		s2.S0(Font.B(64, 0, 8));
		s2.Q0(Colors.lightGray);
		s2.C0(Colors.lightGray);
		Style s3 = result.v1();
		s3.S0(Font.B(64, 0, 8));
		s3.Q0(Colors.lightGray);
		s3.C0(Colors.lightGray);
		result.l1().n1((byte) 2);
		result.l1().d1(0, 0, 0, 0);
		result.l1().l0(4);
		result.i0(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// The first two checks return before item is touched; a non-numeric medication
				// text returns later, after the patient ID and sequence are already written.
				if (medicamentField.getText().trim().isEmpty() && typedNameField.getText().trim().isEmpty()) {
					MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione um medicamento ou digite um medicamento não cadastrado para continuar ...");
					return;
				}

				if (recipeTypeField.getIndex() == -1) {
					MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione o tipo de receituário para continuar ...");
					return;
				}

				item.setPatientId(patientId);
				// An empty item field stores a null sequence rather than 0.
				if (!itemField.getText().isEmpty()) {
					item.setSequence(Integer.valueOf(itemField.getText()));
				} else {
					item.setSequence(null);
				}

				// The medication field normally holds the numeric ID written by the search
				// selection or loadFromRecord; text such as "abc" fails Long.parseLong and stops
				// with a warning.
				if (!medicamentField.getText().isEmpty()) {
					try {
						item.setMedicamentId(Long.parseLong(medicamentField.getText()));
					} catch (NumberFormatException nfe) {
						MessageBox.show(MessageType.ATTENTION, DialogOptions.OK, "Selecione um medicamento ou digite um medicamento não cadastrado para continuar ...");
						return;
					}
				} else {
					item.setMedicamentId(null);
				}

				if (!quantityField.getText().isEmpty()) {
					item.setBuyQuantity(quantityField.getText());
				} else {
					item.setBuyQuantity(null);
				}

				// Stores the selection index, the same value loadFromRecord later passes to
				// setIndexOrClear.
				item.setRecipeType(recipeTypeField.getIndex());
				item.setScMedicamentName(principleField.getText());
				item.setAlternateIdValue(alternateId);
				item.setAlternateName(tradeNameField.getText());
				item.setMedicamentName(typedNameField.getText());
				item.setDosage(dosageField.getText());
				item.setComments(commentsField.getText());
				// Set only after every field has been copied, so a caller seeing 1 reads a fully
				// filled item.
				resultCode = 1;
				Application.f0().Q().U9().g(null);
			}
		});
		return result;
	}

	/**
	 * When the list's back action runs, this form returns to the captured screen and, if the list
	 * reports state 2, records 2 here too and makes the same U9().g(null) call as confirm and
	 * cancel.
	 */
	private void showPrescriptionMeds() {
		try {
			final Screen screen = Application.f0().Q();
			final MedicationListPanel controller = new MedicationListPanel(session, "Medicamentos da Presc.", patientId, encounterId, true);
			controller.Ib();
			final String backLabel = translate("TT_Back");
			controller.kb(new Action(backLabel) {
				public void g(ActionEvent e) {
					screen.Kb();
					if (controller.getResultState() == 2) {
						resultCode = 2;
						Application.f0().Q().U9().g(null);
					}

				}
			});
		} catch (Exception e) {
			// Failures while building the list panel are shown with the exception message alone.
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
		}

	}

	/**
	 * Same flow as showPrescriptionMeds; only the caption and the last constructor argument
	 * differ.
	 */
	private void showCurrentMeds() {
		try {
			final Screen screen = Application.f0().Q();
			final MedicationListPanel controller = new MedicationListPanel(session, "Medicamentos em uso", patientId, encounterId, false);
			controller.Ib();
			final String backLabel = translate("TT_Back");
			controller.kb(new Action(backLabel) {
				public void g(ActionEvent e) {
					screen.Kb();
					if (controller.getResultState() == 2) {
						resultCode = 2;
						Application.f0().Q().U9().g(null);
					}

				}
			});
		} catch (Exception e) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
		}

	}

	// Keeps every record, ordered by the key value; records with equal values keep their order
	private RecordSet sortByField(RecordSet rsData, String field) throws Exception {
		// A null or empty set is returned as given, not rebuilt.
		if (rsData != null && !rsData.records.isEmpty()) {
			RecordSet res = new RecordSet();
			Map<String, RecordSet> map = new LinkedHashMap<String, RecordSet>();

			for (Record record : rsData.records) {
				// A repeated key adds the record to that key's set, after the earlier ones.
				// Example: keys "B", "A", "B" give A, then the first B, then the second B.
				String key = record.getField(field).getString();
				if (!map.containsKey(key)) {
					map.put(key, new RecordSet());
				}
				map.get(key).addRecord(record);
			}

			// TreeSet orders keys by String natural order, so "B10" comes before "B2"; a null key
			// throws NullPointerException here.
			Set<String> keys = new TreeSet<String>(map.keySet());
			Iterator iterator = keys.iterator();

			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				// Groups go into res in sorted key order, each with its records in their original
				// order.
				res.load(map.get(key));
			}

			return res;
		} else {
			return rsData;
		}
	}

	/**
	 * Holder for one prescription line; the form fills it in confirm and loadFromRecord, and only
	 * loadFromRecord sets id.
	 */
	public class PrescriptionItem {

		private Long id;
		private Long patientId;
		private Integer sequence;
		private Long medicamentId;
		private String scMedicamentName;
		private Long alternateIdValue;
		private String alternateName;
		private Integer recipeType;
		private String medicamentName;
		private String dosage;
		private String buyQuantity;
		private String comments;

		public String getAlternateName() {
			return alternateName;
		}

		public String getBuyQuantity() {
			return buyQuantity;
		}

		public String getComments() {
			return comments;
		}

		public String getDosage() {
			return dosage;
		}

		public Long getId() {
			return id;
		}

		public Long getAlternateIdValue() {
			return alternateIdValue;
		}

		public Long getPatientId() {
			return patientId;
		}

		public String getMedicamentName() {
			return medicamentName;
		}

		public Integer getRecipeType() {
			return recipeType;
		}

		public Long getMedicamentId() {
			return medicamentId;
		}

		public String getScMedicamentName() {
			return scMedicamentName;
		}

		public Integer getSequence() {
			return sequence;
		}

		public final void setAlternateName(String value) {
			alternateName = value;
		}

		public final void setBuyQuantity(String value) {
			buyQuantity = value;
		}

		public final void setComments(String value) {
			comments = value;
		}

		public final void setDosage(String value) {
			dosage = value;
		}

		public final void setId(Long value) {
			id = value;
		}

		public final void setAlternateIdValue(Long value) {
			alternateIdValue = value;
		}

		public final void setPatientId(Long value) {
			patientId = value;
		}

		public final void setMedicamentName(String value) {
			medicamentName = value;
		}

		public final void setRecipeType(Integer value) {
			recipeType = value;
		}

		public final void setMedicamentId(Long value) {
			medicamentId = value;
		}

		public final void setScMedicamentName(String value) {
			scMedicamentName = value;
		}

		public final void setSequence(Integer value) {
			sequence = value;
		}
	}

		
	/**
	 * Returns the live item, whose fields reflect the last confirm or loadFromRecord call.
	 */
	public PrescriptionItem getItem() {
		return item;
	}

	public int getResultState() {
		return resultCode;
	}

	/**
	 * Each column fills both the item and its field only when its value is non-null, so a null
	 * column leaves the earlier item value and field text in place.
	 */
	public void loadFromRecord(Record data) {
		item.setPatientId(patientId);
		if (data.getField("ID").getValue() != null) {
			item.setId((Long) data.getField("ID").getValue());
		}

		if (data.getField("SEQ").getValue() != null) {
			item.setSequence((Integer) data.getField("SEQ").getValue());
			itemField.setText(item.getSequence().toString());
		}

		if (data.getField("SCMEDICAMENT").getValue() != null) {
			item.setMedicamentId((Long) data.getField("SCMEDICAMENT").getValue());
			medicamentField.setText(item.getMedicamentId().toString());
		}

		if (data.getField("BUYQUANTITY").getValue() != null) {
			item.setBuyQuantity(data.getField("BUYQUANTITY").getString());
			quantityField.setText(item.getBuyQuantity());
		}

		// RECIPETYPE holds the index that confirm stores from getIndex().
		if (data.getField("RECIPETYPE").getValue() != null) {
			item.setRecipeType((Integer) data.getField("RECIPETYPE").getValue());
			recipeTypeField.setIndexOrClear(item.getRecipeType());
		}

		if (data.getField("SCMEDICAMENTNAME").getValue() != null) {
			item.setScMedicamentName(data.getField("SCMEDICAMENTNAME").getString());
			principleField.setText(item.getScMedicamentName());
		}

		// IDALTERNATE has no visible field; it only restores alternateId, which confirm writes
		// back to the item.
		if (data.getField("IDALTERNATE").getValue() != null) {
			item.setAlternateIdValue((Long) data.getField("IDALTERNATE").getValue());
			alternateId = item.getAlternateIdValue();
		}

		if (data.getField("ALTERNATENAME").getValue() != null) {
			item.setAlternateName(data.getField("ALTERNATENAME").getString());
			tradeNameField.setText(item.getAlternateName());
		}

		if (data.getField("MEDICAMENT").getValue() != null) {
			item.setMedicamentName(data.getField("MEDICAMENT").getString());
			typedNameField.setText(item.getMedicamentName());
		}

		if (data.getField("DOSAGE").getValue() != null) {
			item.setDosage(data.getField("DOSAGE").getString());
			dosageField.setText(item.getDosage());
		}

		if (data.getField("COMMENTS").getValue() != null) {
			item.setComments(data.getField("COMMENTS").getString());
			commentsField.setText(item.getComments());
		}

	}

	/**
	 * Sets only the item field text; item.sequence follows at the next confirm, which parses this
	 * text.
	 */
	public void setSequence(int seq) {
		itemField.setText(Integer.valueOf(seq).toString());
	}
}
