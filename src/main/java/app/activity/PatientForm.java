package app.activity;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceException;
import api.Session2;
import api.Session2;
import app.admission.SingleSelectPanel;
import app.admission.StatusPanel;
import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.DialogFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.CalendarField;
import app.pdf.ListChangeListener;
import app.pdf.SelectionList;
import app.pdf.SettingsHandler;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import graphics.Colors;
import ui.Action;
import ui.Application;
import ui.Stroke;
import ui.Font;
import ui.Button2;
import ui.Component;
import ui.Tabs;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import ui.Screen;
import widgets.SpanLabel;
import events.ActionEvent;
import events.ActionListener;
import ui.events.FieldListener;
import layouts.BorderLayout;
import layouts.FlowLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.Border;
import styles.Style;
import styles.RoundRectBorder;
import styles.StyleFactory;
import config.CommonTransitions;

/**
 * Five-page form (three patient pages, two caregiver pages) that reads an admission and submits
 * patient, caregiver and admission rows through UpdAdmission. It implements ListChangeListener so
 * that a change of provider or contract reloads the lists that depend on it.
 */
public class PatientForm extends StatusPanel implements ListChangeListener {

	public final int modeNew = 0;
	public final int modeEdit = 1;

	private int pageIndex = 0;

	private DialogFactory formFactory = new DialogFactory();
	private boolean multiEnterprise = false;
	private boolean readOnly = false;

	/**
	 * Phone list edited through TelephoneEditor; it is replaced only when the editor returns
	 * result 1.
	 */
	RecordSet telephones = new RecordSet();
	/**
	 * diagnosisId is set only by picking from the CID list or by fillFields, so typing in the CID
	 * field does not change it. physicianId is also rebuilt from the typed name on save.
	 */
	private Long diagnosisId = null;
	private Long physicianId = null;
	private Long enterpriseId = null;
	RecordSet kinshipTelephones = new RecordSet();

	// Campos da pagina 1 do paciente
	private DialogFactory.ListDialog healthProviderField;
	private DialogFactory.InputDialog cpfField;
	private DialogFactory.InputDialog rgField;
	private DialogFactory.InputDialog nameField;
	private DialogFactory.InputDialog legalNameField;
	private DialogFactory.InputDialog shortNameField;
	private DialogFactory.InputDialog motherNameField;
	private CalendarField birthdayField;
	private DialogFactory.MapSelectDialog bloodTypeField;
	private DialogFactory.MapSelectDialog genderField;
	private DialogFactory.MapSelectDialog statusField;
	private DialogFactory.MapSelectDialog nationalityField;

	// Campos da pagina 2 do paciente
	private DialogFactory.InputDialog telephoneField;
	private DialogFactory.ListDialog contractField;
	private DialogFactory.ListDialog carePlanCategoryField;
	private DialogFactory.InputDialog carePlanRegisterField;
	private DialogFactory.InputDialog carePlanRegMainField;
	private CalendarField carePlanValidityField;
	private DialogFactory.InputDialog holderNameField;
	private DialogFactory.MapSelectDialog insuranceTypeField;
	private DialogFactory.MapSelectDialog patientFromField;
	private DialogFactory.InputDialog fromHospitalField;
	private DialogFactory.InputDialog physicianNameField;
	private DialogFactory.InputDialog cidField;
	private DialogFactory.ListDialog dispensationGroupField;
	private DialogFactory.MapSelectDialog attendanceProgramField;

	// Campos da pagina 3 do paciente
	private DialogFactory.InputDialog zipCodeField;
	private DialogFactory.InputDialog addressField;
	private DialogFactory.InputDialog complementField;
	private DialogFactory.InputDialog districtField;
	private DialogFactory.InputDialog cityField;
	private DialogFactory.InputDialog stateField;

	// Campos do cuidador
	private DialogFactory.InputDialog kinshipNameField;
	private DialogFactory.MapSelectDialog kinshipField;
	private DialogFactory.InputDialog emailField;
	private DialogFactory.InputDialog kinshipIdNumber1Field;
	private DialogFactory.InputDialog kinshipIdNumber2Field;
	private DialogFactory.InputDialog kinshipTelephoneField;
	private DialogFactory.EditDialog profileField;
	private CalendarField kinshipBirthdayField;
	private DialogFactory.InputDialog kinshipZipCodeField;
	private DialogFactory.InputDialog kinshipAddressField;
	private DialogFactory.InputDialog kinshipComplementField;
	private DialogFactory.InputDialog kinshipDistrictField;
	private DialogFactory.InputDialog kinshipCityField;
	private DialogFactory.InputDialog kinshipStateField;

	// Listas auxiliares
	private LinkedHashMap<Long, String> healthProviderNames;
	private LinkedHashMap<Long, Integer> healthProviderTypes;
	private HashMap<Integer, String> nationalityNames;
	private LinkedHashMap<Long, String> contractNames;
	private LinkedHashMap<Long, Long> contractEnterprises;
	private LinkedHashMap<Long, String> dispensationGroupNames;
	private LinkedHashMap<Long, String> carePlanCategoryNames;
	private LinkedHashMap<Long, Record> hospitalsById;
	private LinkedHashMap<Long, Record> physiciansById;

	// Paineis das paginas
	private Panel identityPanel;
	private Panel contactPanel;
	private Panel addressPanel;
	private Panel caregiverPanel;
	private Panel caregiverAddressPanel;

	Action cpfSearchCmd = new Action("searchCmd_PatientIDNumber1") {
		@Override
		public void actionPerformed(ActionEvent event) {
			try {
				// Runs only when both the name and the CPF are filled, and a match requires both
				// to equal an existing person.
				if (readOnly || nameField.getText() == null || nameField.getText().isEmpty()
						|| cpfField.getText() == null || cpfField.getText().isEmpty()) {
					return;
				}

				// Procura pessoa com mesmo nome e CPF
				RecordSet filter = new RecordSet();
				DataField nameFilter = new DataField("Name", "String", nameField.getText());
				DataField cpfFilter = new DataField("IDNumber1", "String", cpfField.getText());
				Record record = new Record();
				record.add(nameFilter);
				record.add(cpfFilter);
				filter.add(record);

				RecordSet result = ComponentFactory.query(dataConnection, "GLBPERSON", new RecordSet(), filter, null);

				// Unlike the RG and name checks, a duplicate name and CPF offers no option to
				// continue; the CPF is always cleared.
				if (result != null && !result.records.isEmpty()) {
					MessageBox.show(MessageType.INFORMATION, DialogOptions.OK,
							"Atenção!/nJá existe cadastrado com o Nome " + nameField.getText()
							+ " e CPF " + cpfField.getText());
					cpfField.clear();
				}
			} catch (Exception e) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao consultar CPF no cadastro.\n[" + e.getMessage() + "]");
			}
		}
	};

	Action rgSearchCmd = new Action("searchCmd_PatientIDNumber2") {
		@Override
		public void actionPerformed(ActionEvent event) {
			try {
				if (readOnly || rgField.getText() == null || rgField.getText().length() == 0) {
					return;
				}

				// Procura pessoa com mesmo RG
				RecordSet filter = new RecordSet();
				DataField rgFilter = new DataField("IDNumber2", "String", rgField.getText());
				Record record = new Record();
				record.add(rgFilter);
				filter.add(record);

				RecordSet result = ComponentFactory.query(dataConnection, "GLBPERSON", new RecordSet(), filter, null);

				// The RG is cleared only when a duplicate exists and the user answers no.
				if (result != null && !result.records.isEmpty() && !MessageBox.show(MessageType.CONFIRMATION, DialogOptions.YES_NO,
						"Atenção!/nJá existe cadastrado com o RG " + rgField.getText()
						+ "./nDeseja continuar mesmo assim ?")) {
					rgField.clear();
				}
			} catch (Exception e) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao consultar RG no cadastro.\n[" + e.getMessage() + "]");
			}
		}
	};

	Action nameSearchCmd = new Action("searchCmd_PatientName") {
		@Override
		public void actionPerformed(ActionEvent event) {
			try {
				// In read-only mode the duplicate lookup is skipped, but the legal and short names
				// are still regenerated below.
				if (!readOnly) {

					// Procura pessoa com mesmo nome
					RecordSet filter = new RecordSet();
					DataField nameFilter = new DataField("Name", "String", nameField.getText());
					Record record = new Record();
					record.add(nameFilter);
					filter.add(record);

					RecordSet result = ComponentFactory.query(dataConnection, "GLBPERSON", new RecordSet(), filter, null);

					if (result != null && !result.records.isEmpty() && !MessageBox.show(MessageType.CONFIRMATION, DialogOptions.YES_NO,
							"Nome '" + nameField.getText()
							+ "' já encontrado no cadastro./nDeseja continuar mesmo assim ?")) {
						nameField.clear();
						// Returning here leaves the legal and short names as they were.
						return;
					}
				}

				// Copia nome social para o nome civil e gera o apelido
				legalNameField.setText(nameField.getText());
				shortNameSearchCmd.actionPerformed(null);
			} catch (Exception e) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao consultar nome no cadastro.\n[" + e.getMessage() + "]");
			}
		}
	};

	Action shortNameSearchCmd = new Action("searchCmd_PatientShortName") {
		@Override
		public void actionPerformed(ActionEvent event) {
			// Names of three characters or fewer clear the short name instead of abbreviating it.
			if (nameField.getText() != null && nameField.getText().length() > 3) {
				shortNameField.setText(truncateName(nameField.getText()));
			} else {
				shortNameField.clear();
			}
		}
	};

	Action telephoneSearchCmd = new Action("searchCmd_PersonPayerTelephone") {
		@Override
		public void actionPerformed(ActionEvent event) {
			try {
				// Captured before the editor is shown, so the back command returns to this form
				// rather than to the editor.
				Screen current = Application.getInstance().getCurrent();
				RecordSet phones = telephones;
				// The typed number is handed to the editor only when no phone list exists yet and
				// the field has text; otherwise the editor opens on the stored list.
				String initialPhone = phones != null && !phones.records.isEmpty() || telephoneField.getText().length() <= 0 ? null
						: telephoneField.getText();

				// Abre a edicao de telefones
				PhoneEditor editor = new PhoneEditor(dataConnection, "Editar Telefones", null, null, telephones, initialPhone);
				editor.show();
				String backLabel = IwMobileApp.getInstance().translate("TT_Back");
				editor.setBackCommand(new Action(backLabel) {
					@Override
					public void actionPerformed(ActionEvent backEvent) {
						// Result 1 accepts the edit. Any other result leaves the field and the
						// list unchanged, and the form is shown again either way.
						if (editor.getResult() == 1) {
							telephoneField.setText(editor.getTelephoneText());
							telephones = editor.getTelephones();
						}
						current.showBack();
					}
				});
			} catch (Exception e) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao editar telefone.\n[" + e.getMessage() + "]");
			}
		}
	};

	Action hospitalSearchCmd = new Action("searchCmd_FromHospital") {
		@Override
		public void actionPerformed(ActionEvent event) {
			try {
				DataField idField = new DataField("ID", "Long", null);
				DataField nameColumn = new DataField("Name", "String", null);
				DataField telephoneColumn = new DataField("Telephone", "String", null);
				DataField addressColumn = new DataField("Address", "String", null);
				RecordSet hospitals = filterRecords(hospitalsById, fromHospitalField.getText(), idField, nameColumn, telephoneColumn, addressColumn);
				showSelectionList("Lista de Hospitais", fromHospitalField, "Name", hospitals, "ID", "Name", "Telephone", "Address");
			} catch (Exception e) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao obter lista de hospitais.\n[" + e.getMessage() + "]");
			}
		}
	};

	Action physicianSearchCmd = new Action("searchCmd_PhysicianName") {
		@Override
		public void actionPerformed(ActionEvent event) {
			try {
				DataField idField = new DataField("ID", "Long", null);
				DataField nameColumn = new DataField("Name", "String", null);
				DataField specialityColumn = new DataField("Speciality", "Long", null);
				DataField telephoneColumn = new DataField("Telephone", "String", null);
				DataField addressColumn = new DataField("Address", "String", null);
				RecordSet physicians = filterRecords(physiciansById, physicianNameField.getText(), idField, nameColumn, specialityColumn,
						telephoneColumn, addressColumn);
				showSelectionList("Lista de Médicos", physicianNameField, "Name", physicians, "ID", "Name", "Speciality", "Telephone",
						"Address");
			} catch (Exception e) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao obter lista de médicos.\n[" + e.getMessage() + "]");
			}
		}
	};

	Action cidSearchCmd = new Action("searchCmd_SCDiagnostic1") {
		@Override
		public void actionPerformed(ActionEvent event) {
			try {
				// Fewer than three characters, or no text, stops here without querying.
				if (cidField.getText() == null || cidField.getText().length() < 3) {
					MessageBox.show(MessageType.ATTENTION, DialogOptions.OK,
							"Para pesquisa de CID Principal é necessário que o argumento de pesquisa tenha pelo menos 3 caracteres.");
					return;
				}

				// Monta filtro pelo tipo de codigo e pelo texto informado
				String typeName = getSynonymName(7);
				Map<String, Object> map = new HashMap<String, Object>();
				RecordSet filter = new RecordSet();
				Record record = new Record();
				// Codes are filtered by the type name of synonym 7; if that synonym is not found,
				// the filter carries null.
				DataField typeFilter = new DataField("TYPENAME", "String", typeName);
				DataField codeFilter = new DataField("CODENAME", "String", cidField.getText());
				record.add(typeFilter);
				record.add(codeFilter);
				filter.add(record);
				map.put("rsFilter", filter);

				// Falha na consulta e informada sem limpar o CID
				RecordSet result = null;
				try {
					result = (RecordSet) dataConnection.execute("BOGetSccExec", "MtsGetExeStructureCode", "GetCode", map)
							.get("rsResult");
				} catch (Exception e) {
					MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao pesquisar CID.\n[" + e.getMessage() + "]");
					return;
				}

				if (result == null || result.records.isEmpty()) {
					MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Nenhum CID encontrado.");
					cidField.clear();
					return;
				}

				RecordSet codes = new RecordSet();
				for (Record row : result.records) {
					codes.add(row);
				}

				// Codes that share a CodeName are all kept after sorting.
				RecordSet sortedCodes = sortRecords(codes, "CodeName");
				showSelectionList("Lista de CIDs", cidField, "CodeName", sortedCodes, "ID", "CodeName", "AlternateName");
			} catch (Exception e) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao pesquisar CID.\n[" + e.getMessage() + "]");
			}
		}
	};

	Action zipSearchCmd = new Action("searchCmd_ZipCode") {
		@Override
		public void actionPerformed(ActionEvent event) {
			try {
				DataField zipFilter = new DataField("ZipCode", "String", zipCodeField.getText());
				Record record = new Record();
				record.add(zipFilter);
				RecordSet filter = new RecordSet();
				filter.add(record);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("rsInput", new RecordSet());
				map.put("rsFilter", filter);
				map.put("Security", "0");

				// Falha na consulta e informada sem limpar o endereco
				RecordSet result = null;
				try {
					result = (RecordSet) dataConnection.execute("BOGetGlbConfig", "MtsGetCfgGlobal", "GetZipCode", map)
							.get("rsResult");
				} catch (Exception e) {
					MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao consultar CEP.\n[" + e.getMessage() + "]");
					return;
				}

				// Only the first result is used, and the complement field keeps what was typed.
				if (result != null && !result.records.isEmpty()) {
					addressField.setText(result.records.get(0).getField("Address").getString());
					districtField.setText(result.records.get(0).getField("District").getString());
					cityField.setText(result.records.get(0).getField("City").getString());
					stateField.setText(result.records.get(0).getField("State").getString());
				} else {
					// When there is no result, the whole address, including the CEP and the
					// complement, is cleared.
					MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Endereço não encontrado.");
					zipCodeField.clear();
					addressField.clear();
					complementField.clear();
					districtField.clear();
					cityField.clear();
					stateField.clear();
				}
			} catch (Exception e) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao consultar CEP.\n[" + e.getMessage() + "]");
			}
		}
	};

	Action kinshipNameSearchCmd = new Action("searchCmd_PersonKinshipName") {
		@Override
		public void actionPerformed(ActionEvent event) {
			try {
				if (!readOnly) {

					// Procura pessoa com mesmo nome
					RecordSet filter = new RecordSet();
					DataField nameFilter = new DataField("Name", "String", kinshipNameField.getText());
					Record record = new Record();
					record.add(nameFilter);
					filter.add(record);

					RecordSet result = ComponentFactory.query(dataConnection, "GLBPERSON", new RecordSet(), filter, null);

					if (result != null && !result.records.isEmpty() && !MessageBox.show(MessageType.CONFIRMATION, DialogOptions.YES_NO,
							"Nome '" + kinshipNameField.getText()
							+ "' já encontrado no cadastro./nDeseja continuar mesmo assim ?")) {
						kinshipNameField.clear();
					}
				}
			} catch (Exception e) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao consultar nome no cadastro.\n[" + e.getMessage() + "]");
			}
		}
	};

	Action kinshipCpfSearchCmd = new Action("searchCmd_PersonKinshipIDNumber1") {
		@Override
		public void actionPerformed(ActionEvent event) {
			try {
				if (readOnly || kinshipIdNumber1Field.getText() == null || kinshipIdNumber1Field.getText().length() == 0) {
					return;
				}

				// Procura pessoa com mesmo CPF
				RecordSet filter = new RecordSet();
				DataField cpfFilter = new DataField("IDNumber1", "String", kinshipIdNumber1Field.getText());
				Record record = new Record();
				record.add(cpfFilter);
				filter.add(record);

				RecordSet result = ComponentFactory.query(dataConnection, "GLBPERSON", new RecordSet(), filter, null);

				if (result != null && !result.records.isEmpty() && !MessageBox.show(MessageType.CONFIRMATION, DialogOptions.YES_NO,
						"Atenção!/nJá existe cadastrado com o CPF " + kinshipIdNumber1Field.getText()
						+ ".Deseja continuar mesmo assim ?")) {
					kinshipIdNumber1Field.clear();
				}
			} catch (Exception e) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao consultar CPF no cadastro.\n[" + e.getMessage() + "]");
			}
		}
	};

	Action kinshipRgSearchCmd = new Action("searchCmd_PersonKinshipIDNumber2") {
		@Override
		public void actionPerformed(ActionEvent event) {
			try {
				if (readOnly || kinshipIdNumber2Field.getText() == null || kinshipIdNumber2Field.getText().length() == 0) {
					return;
				}

				// Procura pessoa com mesmo RG
				RecordSet filter = new RecordSet();
				DataField rgFilter = new DataField("IDNumber2", "String", kinshipIdNumber2Field.getText());
				Record record = new Record();
				record.add(rgFilter);
				filter.add(record);

				RecordSet result = ComponentFactory.query(dataConnection, "GLBPERSON", new RecordSet(), filter, null);

				if (result != null && !result.records.isEmpty() && !MessageBox.show(MessageType.CONFIRMATION, DialogOptions.YES_NO,
						"Atenção!/nJá existe cadastrado com o RG " + kinshipIdNumber2Field.getText()
						+ "./nDeseja continuar mesmo assim ?")) {
					kinshipIdNumber2Field.clear();
				}
			} catch (Exception e) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao consultar RG no cadastro.\n[" + e.getMessage() + "]");
			}
		}
	};

	Action kinshipTelephoneSearchCmd = new Action("searchCmd_PersonKinshipTelephone") {
		@Override
		public void actionPerformed(ActionEvent event) {
			try {
				Screen current = Application.getInstance().getCurrent();
				RecordSet phones = kinshipTelephones;
				String initialPhone = phones != null && !phones.records.isEmpty() || kinshipTelephoneField.getText().length() <= 0 ? null
						: kinshipTelephoneField.getText();

				// Abre a edicao de telefones
				PhoneEditor editor = new PhoneEditor(dataConnection, "Editar Telefones", null, null, kinshipTelephones, initialPhone);
				editor.show();
				String backLabel = IwMobileApp.getInstance().translate("TT_Back");
				editor.setBackCommand(new Action(backLabel) {
					@Override
					public void actionPerformed(ActionEvent backEvent) {
						if (editor.getResult() == 1) {
							kinshipTelephoneField.setText(editor.getTelephoneText());
							kinshipTelephones = editor.getTelephones();
						}
						current.showBack();
					}
				});
			} catch (Exception e) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao editar telefone.\n[" + e.getMessage() + "]");
			}
		}
	};

	Action kinshipZipSearchCmd = new Action("searchCmd_KinshipZipCode") {
		@Override
		public void actionPerformed(ActionEvent event) {
			try {
				DataField zipFilter = new DataField("ZipCode", "String", kinshipZipCodeField.getText());
				Record record = new Record();
				record.add(zipFilter);
				RecordSet filter = new RecordSet();
				filter.add(record);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("rsInput", new RecordSet());
				map.put("rsFilter", filter);
				map.put("Security", "0");

				// Falha na consulta e informada sem limpar o endereco
				RecordSet result = null;
				try {
					result = (RecordSet) dataConnection.execute("BOGetGlbConfig", "MtsGetCfgGlobal", "GetZipCode", map)
							.get("rsResult");
				} catch (Exception e) {
					MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao consultar CEP.\n[" + e.getMessage() + "]");
					return;
				}

				// Same rules as zipSearchCmd, applied to the caregiver address fields.
				if (result != null && !result.records.isEmpty()) {
					kinshipAddressField.setText(result.records.get(0).getField("Address").getString());
					kinshipDistrictField.setText(result.records.get(0).getField("District").getString());
					kinshipCityField.setText(result.records.get(0).getField("City").getString());
					kinshipStateField.setText(result.records.get(0).getField("State").getString());
				} else {
					MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Endereço não encontrado.");
					kinshipZipCodeField.clear();
					kinshipAddressField.clear();
					kinshipComplementField.clear();
					kinshipDistrictField.clear();
					kinshipCityField.clear();
					kinshipStateField.clear();
				}
			} catch (Exception e) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao consultar CEP.\n[" + e.getMessage() + "]");
			}
		}
	};

	Session2 dataConnection;

	private Record admissionRecord;
	private Tabs pageTabs;
	Button2 pageTitle;

	private Button2 saveButton;
	private Button2 backButton;
	private Button2 settingsButton;
	private Panel pageTab0;
	private Panel pageTab1;
	private Panel pageTab2;
	private Panel pageTab3;
	private Panel pageTab4;
	private Panel northPanel;
	private Panel centerPanel;

	private SettingsHandler settingsAction;

	/**
	 * Builds the five-page form. A null admRecord opens an empty form. Otherwise editable chooses
	 * between a read-only view filled by fillFields and an editable form that only pre-fills the
	 * names.
	 */
	public PatientForm(String title, Record admRecord, boolean editable) {

		setTransitionIn(CommonTransitions.emptyTransition());
		setTransitionOut(CommonTransitions.emptyTransition());
		setTitle(title);

		dataConnection = new Session2(-1L, "");

		// Acionar carga dos dados da admissao
		admissionRecord = admRecord;
		if (admRecord != null) {
			readOnly = !editable;
			// Loaded before the pages are built, since fillFields and fillNameFromAdmission read
			// the full admission record.
			loadAdmission();
		}

		// Read before the tabbed pane is created, because the identity page chooses the provider
		// label from it.
		multiEnterprise = CacheManager.getParameter("SYS_MULTI_ENTERPRISE", "0").equals("1");

		saveButton = createSaveButton();
		backButton = createBackButton();
		settingsButton = createSettingsButton();
		settingsAction = new SettingsHandler();

		// The tab panels must exist before createTabbedPane, which calls setTabIcon on pageTab0.
		// They must also exist before any tab button is pressed, since the shared listener
		// compares against all five.
		pageTab0 = createPageTab(0);
		pageTab1 = createPageTab(1);
		pageTab2 = createPageTab(2);
		pageTab3 = createPageTab(3);
		pageTab4 = createPageTab(4);

		// Barra de titulo
		Panel titleBar = new Panel(new BorderLayout());
		Style titleStyle = titleBar.getStyle();
		titleStyle.setMarginUnit((byte) 2);
		titleStyle.setMargin(0, 0, 0, 0);
		titleStyle.setBgColor(ColorPalette.colorSteelBlue);
		titleStyle.setFgColor(ColorPalette.colorTeal);
		titleStyle.setBgTransparency(90);
		Border lineBorder = Border.createLine(1, Colors.lightGray);
		Border emptyBorder = Border.createEmpty();
		titleStyle.setBorder(Border.createCompound(lineBorder, lineBorder, emptyBorder, emptyBorder));
		// pageTitle is assigned before createTabbedPane registers processActiveTab, which writes
		// to it.
		titleBar.add("Center", pageTitle = createPageTitle("Dados do Paciente  Pág 1"));

		// Botoes das paginas
		Panel tabBar = new Panel(new GridLayout(1, 5));
		Style tabBarStyle = tabBar.getStyle();
		tabBarStyle.setMarginUnit((byte) 2);
		tabBarStyle.setMargin(1, 1, 0, 0);
		tabBar.add(pageTab0);
		tabBar.add(pageTab1);
		tabBar.add(pageTab2);
		tabBar.add(pageTab3);
		tabBar.add(pageTab4);

		northPanel = new Panel(BoxLayout.stacked());
		northPanel.addComponent(titleBar);
		northPanel.addComponent(tabBar);

		pageTabs = createTabbedPane();
		centerPanel = new Panel(new BorderLayout());
		centerPanel.addComponent("Center", pageTabs);

		// Barra de botoes inferior
		Panel buttonBar = new Panel(new GridLayout(1, 3));
		Style buttonBarStyle = buttonBar.getStyle();
		buttonBarStyle.setMarginUnit((byte) 2);
		buttonBarStyle.setMargin(0, 1, 1, 1);
		Panel southPanel = new Panel(new BorderLayout());
		southPanel.getStyle().setBorder(Border.createCompound(lineBorder, emptyBorder, emptyBorder, emptyBorder));
		southPanel.getStyle().setMarginUnit((byte) 2);
		southPanel.getStyle().setMargin(0, 0, 0, 0);
		buttonBar.add(saveButton);
		buttonBar.add(backButton);
		buttonBar.add(settingsButton);
		southPanel.add("Center", buttonBar);

		// Cria layout do painel
		setLayout(new BorderLayout());
		add("North", northPanel);
		add("Center", centerPanel);
		add("South", southPanel);

		// Preenche os campos conforme o modo de abertura
		if (readOnly) {
			fillFields();
		} else if (editable && admRecord != null) {
			fillNameFromAdmission();
		}
	}

	/**
	 * Builds the save record sets, using the most recent patient and admission only as a template
	 * of field names and types: every value is cleared before the rows are filled from the form.
	 * Returns null when no patient exists, when the person query comes back empty, or when no
	 * admission can be found; the caller then falls back to newPatientRecords.
	 */
	private HashMap findLatestPatientData() throws Exception {

		//-------------------------------
		// Obter dados do último paciente
		//-------------------------------
		Long personId = null;

		// Montar parametros da execução
		Record record = new Record();
		RecordSet rsFilter = new RecordSet();
		DataField dtField;

		// The Name entry carries a column expression aliased as ID, and that is the column read
		// from the result below.
		dtField = new DataField("Name", "String", "max(IDPerson) ID");
		record.add(dtField);

		rsFilter.add(record);

		// Executar consulta de maior ID utilizando driver direto
		RecordSet resultSet = ComponentFactory.query(dataConnection, "GlbPatient", rsFilter, new RecordSet(), null);

		if (resultSet != null && !resultSet.records.isEmpty()) {

			// Obter ID mais recente
			Object obj = resultSet.records.get(0).getField("ID").getValue();
			// The aggregate may come back as a Double, so it is narrowed to Long. Any other type
			// must already be a Long, or the cast throws.
			personId = resultSet.records.get(0).getField("ID").getType().equals("Double") ? Long.valueOf(((Double) obj).longValue()) : (Long) obj;

			// Montar parametros da execução
			RecordSet rq = new RecordSet();
			RecordSet ri = new RecordSet();
			String orderBy = "";
			Map<String, Object> map = new HashMap<String, Object>();

			Record rc = new Record();

			dtField = new DataField("A.ID", "Long", personId);
			rc.add(dtField);

			dtField = new DataField("DETAILS", "Integer", 1);
			rc.add(dtField);

			rq.add(rc);
			map.put("rsFilter", rq);
			map.put("rsInput", ri);
			map.put("OrderBy", orderBy);

			// Consulta direta ao BO
			rq = (RecordSet) dataConnection.execute("BOGetGlbConfig", "MtsGetCfgGlobal", "GetPerson", map).get("rsResult");

			// Validar resultado
			if (rq != null && !rq.records.isEmpty()) {

				// Obter admissão se especificada
				RecordSet rsAdmission = new RecordSet();

				// When an admission was passed in, its copy becomes the admission template and the
				// latest-admission lookup is skipped.
				if (admissionRecord != null) {
					// Utiliza admissao passada como referencia
					rsAdmission.add(ComponentFactory.copyRecord(admissionRecord, true, false));

				} else {

					//------------------------------
					// Obter última admissão existente
					//------------------------------
					Long admissionId = null;

					// Montar parametros da execução
					record = new Record();
					rsFilter = new RecordSet();
					dtField = new DataField("Name", "String", "max(ID) ID");
					record.add(dtField);

					rsFilter.add(record);

					// Executar consulta de maior ID utilizando driver direto
					resultSet = ComponentFactory.query(dataConnection, "CapAdmission", rsFilter, new RecordSet(), null);

					if (resultSet != null && !resultSet.records.isEmpty()) {

						// Obter ID mais recente
						obj = resultSet.records.get(0).getField("ID").getValue();
						admissionId = resultSet.records.get(0).getField("ID").getType().equals("Double") ? Long.valueOf(((Double) obj).longValue()) : (Long) obj;

						//
						// Obter admissao desejada
						//

						// Montar parametros da execução
						rq = new RecordSet();
						ri = new RecordSet();
						orderBy = "";
						map = new HashMap<String, Object>();

						rc = new Record();

						dtField = new DataField("ID", "Long", admissionId);
						rc.add(dtField);

						dtField = new DataField("FULL", "Integer", 1);
						rc.add(dtField);

						rq.add(rc);
						map.put("rsFilter", rq);
						map.put("rsInput", ri);
						map.put("OrderBy", orderBy);

						// Consulta direta ao BO
						rsAdmission = (RecordSet) dataConnection.execute("BOGetCapExec", "MtsGetExeCareProgram", "GetAdmission", map).get("rsResult");

					// Não existe admissões
					} else {
						return null;
					}

					// Validar resultado
					if (rsAdmission == null || rsAdmission.records.isEmpty())
						return null;
				}

				//
				// Obtem dados do paciente e da última admissão
				//
				Record latestAdmissionRow = new Record();
				// _SETNULL is added first, so it sits at position 0, and the indices the fill
				// methods write into it count from after it.
				latestAdmissionRow.add(new DataField("_SETNULL", "String", null));

				for (DataField field : rq.records.get(0).fields) {
					field.setValue(null);
					latestAdmissionRow.add(field);
				}

				for (DataField field : rsAdmission.records.get(0).fields) {
					field.setValue(null);

					// Admission fields whose name already came from the person row are skipped, so
					// the person's version of a shared column wins.
					if (latestAdmissionRow.getField(field.getName()) == null)
						latestAdmissionRow.add(field);
				}

				// Inicializar campos de controle da tela
				latestAdmissionRow.add(new DataField("FLAG", "Integer", null));
				latestAdmissionRow.add(new DataField("_KEYNAME", "String", null));
				latestAdmissionRow.add(new DataField("_NEWROW", "Integer", null));

				rsAdmission = new RecordSet();
				rsAdmission.add(latestAdmissionRow);

				// Montar pessoa do paciente
				Record rowPerson = ComponentFactory.copyRecord(latestAdmissionRow, true, false);
				// TIMESTAMPCTR is kept only in the admission row; both person rows drop it.
				rowPerson.fields.remove(rowPerson.getField("TIMESTAMPCTR"));

				// Montar pessoa do cuidador
				Record rowKinship = ComponentFactory.copyRecord(latestAdmissionRow, true, false);
				rowKinship.fields.remove(rowKinship.getField("TIMESTAMPCTR"));

				// Montar admissao
				Record rowAdmission = ComponentFactory.copyRecord(latestAdmissionRow, true, false);

				//---------------------------------
				// Preenche campos fixos de controle por tabela
				//---------------------------------

				// Preencher dados do paciente
				rowPerson = fillPatientRecord(rowPerson, !readOnly);

				// Preencher dados do cuidador
				rowKinship = fillKinshipRecord(rowKinship, !readOnly);

				// Preencher dados da admissão
				rowAdmission = fillAdmissionRecord(rowAdmission, !readOnly);

				//------------------
				// Atualiza pessoa
				//------------------
				RecordSet rsPerson = new RecordSet();
				// The patient row goes first and the caregiver row second.
				rsPerson.add(rowPerson);
				rsPerson.add(rowKinship);

				//----------------------
				// Atualizar admissão
				//----------------------

				// Cria RecordSet padrão da admissao
				rsAdmission = new RecordSet();
				rsAdmission.add(rowAdmission);

				HashMap returnMap = new HashMap();
				returnMap.put("rsPerson", rsPerson);
				returnMap.put("rsAdmission", rsAdmission);

				return returnMap;

			// Não existe paciente cadastrado
			} else {
				return null;
			}

		// Nunca foi cadastrado nenhum paciente
		} else {
			return null;
		}
	}

	/**
	 * Returns NAME of the first synonym with the given ID, or null when there is none. Query
	 * errors propagate to the caller.
	 */
	private String getSynonymName(int synonymId) throws Exception {

		// Consulta nome do sinonimo
		Record rc;
		RecordSet rq = new RecordSet();
		RecordSet ri = new RecordSet();
		Map<String, Object> map;

		rc = new Record();
		DataField dtField = new DataField("IDSYNONYM", "Integer", synonymId);
		rc.add(dtField);

		// Montar parâmetros do BO
		rq.add(rc);
		map = new HashMap<String, Object>();
		map.put("rsFilter", rq);
		map.put("rsInput", ri);

		// Execução via BO direto
		rq = (RecordSet) dataConnection.execute("BOGetSccExec", "MtsGetExeStructureCode", "GetSynonym", map).get("rsResult");

		String synonymName = null;

		if (rq != null && !rq.records.isEmpty()) {
			synonymName = rq.records.get(0).getField("NAME").getString();
			return synonymName;
		}

		return null;
	}

	/**
	 * Maps a form widget to the value stored in a record. Blank or whitespace-only text becomes
	 * null; other text is returned untrimmed. List fields give their selected ID. Map selectors
	 * give the selected position as an Integer, or null below 0. Calendars give their Date. Any
	 * other component gives null.
	 */
	private Object fieldValue(Component component) {

		if (component instanceof DialogFactory.InputDialog) {
			if (((DialogFactory.InputDialog)component).getText() == null ||
					((DialogFactory.InputDialog)component).getText().trim().length() < 1)
				return null;

			return ((DialogFactory.InputDialog)component).getText();

		} else if (component instanceof DialogFactory.EditDialog) {
			if (((DialogFactory.EditDialog)component).getText() == null ||
					((DialogFactory.EditDialog)component).getText().trim().length() < 1)
				return null;

			return ((DialogFactory.EditDialog)component).getText();

		} else if (component instanceof DialogFactory.ListDialog) {
			if (((DialogFactory.ListDialog)component).getValue() == null)
				return null;

			return ((DialogFactory.ListDialog)component).getValue();

		} else if (component instanceof DialogFactory.MapSelectDialog) {
			if (((DialogFactory.MapSelectDialog)component).getIndex() <= -1)
				return null;

			return ((DialogFactory.MapSelectDialog)component).getIndex();

		} else if (component instanceof CalendarField) {
			return ((CalendarField)component).getDate();
		}

		return null;
	}

	/**
	 * Restyles the old and new tab buttons and sets the page title. newTab must match the addTab
	 * order in createTabbedPane.
	 */
	void processActiveTab(Tabs sender, int oldTab, int newTab) {

        switch (oldTab) {
            case 0:
            	setTabIcon(0, false);
                break;

            case 1:
            	setTabIcon(1, false);
                break;

            case 2:
            	setTabIcon(2, false);
                break;

            case 3:
            	setTabIcon(3, false);
                break;

            case 4:
            	setTabIcon(4, false);
                break;

            default:
        }

        switch (newTab) {
            case 0:
            	setTabIcon(0, true);
            	pageTitle.setText("Dados do Paciente  Pág 1");
                break;

            case 1:
            	setTabIcon(1, true);
            	pageTitle.setText("Dados do Paciente  Pág 2");
                break;

            case 2:
            	setTabIcon(2, true);
            	pageTitle.setText("Dados do Paciente  Pág 3");
                break;

            case 3:
            	setTabIcon(3, true);
            	pageTitle.setText("Cuidador Principal  Pág 1");
                break;

            case 4:
            	setTabIcon(4, true);
            	pageTitle.setText("Cuidador Principal  Pág 2");
                break;

            default:
        }

		sender.setTabSelectedIcon(oldTab, null);
		sender.setTabSelectedIcon(newTab, null);
		pageTitle.repaint();
	}

	/**
	 * Keeps the rows whose Name contains key, ignoring case, and copies only the listed columns,
	 * each with the source row's type. A null or empty key keeps every row. The order follows the
	 * map, which is the NAME order of the load query. Every listed column must exist in the source
	 * row.
	 */
	private RecordSet filterRecords(LinkedHashMap<Long, Record> recordMap, String key, DataField... fields) throws Exception {

		RecordSet recordSet = new RecordSet();

		for (Long id : recordMap.keySet()) {
			Record row = recordMap.get(id);
			String name = row.getField("Name").getString();

			if (key != null && !key.isEmpty()) {
				if (!name.toLowerCase().contains(key.toLowerCase()))
					continue;
			}

			Record record = new Record();
			for (DataField field : fields) {
				record.add(new DataField(field.getName(), row.getField(field.getName()).getType(), row.getField(field.getName()).getValue()));
			}

			recordSet.add(record);
		}

		return recordSet;
	}

	/**
	 * Returns rsAdmission and rsPerson for UpdAdmission. The rows come from findLatestPatientData,
	 * or from newPatientRecords when there is no patient or admission to use as a template.
	 */
	private Map<String, Object> buildSaveParams() throws Exception {

		Map<String, Object> map = new HashMap<String, Object>();

		HashMap patientMap =  findLatestPatientData();

		// Inicia com novos registros se preenchimento inexistente
		if (patientMap == null) {

			patientMap = newPatientRecords();
		}

		//----------------------
		// Atualiza admissão
		//----------------------
		map.put("rsAdmission", (RecordSet)patientMap.get("rsAdmission"));

		//------------------
		// Atualiza pessoa
		//------------------
		map.put("rsPerson", (RecordSet)patientMap.get("rsPerson"));

		return map;
	}

	/**
	 * Replaces admissionRecord with the full admission (FULL = 1) read by its ID. When nothing
	 * comes back or the call fails, the record passed in is kept and the error is only shown.
	 */
	private void loadAdmission() {
		try {
			RecordSet rsFilter = new RecordSet();

			Record rc = new Record();

			DataField dtField = new DataField("ID", "Long", (Long) admissionRecord.getField("ID").getValue());
			rc.add(dtField);

			dtField = new DataField("FULL", "Integer", 1);
			rc.add(dtField);

			rsFilter.add(rc);
			Map<String, Object> map = new HashMap<String, Object>();
			RecordSet rsInput = new RecordSet();
			String orderBy = "";

			map.put("rsFilter", rsFilter);
			map.put("rsInput", rsInput);
			map.put("OrderBy", orderBy);

			// Consulta direta ao BO de admissao
			RecordSet rsResult = (RecordSet) dataConnection.execute("BOGetCapExec", "MtsGetExeCareProgram", "GetAdmission", map).get("rsResult");

			// Valida retorno
			if (rsResult != null && !rsResult.records.isEmpty()) {
				admissionRecord = rsResult.records.get(0);
			}

		} catch (Exception e) {

			if (e instanceof ServiceException) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao obter dados.\n" + ComponentFactory.formatErrors(((ServiceException)e).getErrors()));
			} else {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao obter dados.\n" + e.getMessage());
			}
		}
	}

	/**
	 * Selected tabs use navy with background transparency 70; unselected tabs use forest green
	 * with 30. An index outside 0–4 only revalidates.
	 */
	final void setTabIcon(int tabIndex, boolean selected) {

		int color = selected ? ColorPalette.colorNavy : ColorPalette.colorForestGreen;
		int fontSize = selected ? 70 : 30;

		// Estilo padrao para os icones
		Style style = StyleFactory.getInstance().getComponentStyle("Button");
		style.setBgColor(color);
		style.setFgColor(color);
		style.setAlignment(4);

		Icon icon = null;

		// Each tab button must stay the first child of its panel, because both this method and the
		// page tab listener fetch it at index 0.
		switch (tabIndex) {
			case 0:
				icon = IconFactory.createMaterial('\ue7fe', style).scaled(100);

				// Altera icone e cor do botao
				((Button2)pageTab0.getComponentAt(0)).setIcon(icon);
				((Button2)pageTab0.getComponentAt(0)).getStyle().setFgColor(color);
				// Altera transparencia do fundo
				pageTab0.getStyle().setBgTransparency(fontSize);
		    	break;

			case 1:
				icon = IconFactory.createMaterial('\ue7fe', style).scaled(100);

				// Altera icone e cor do botao
				((Button2)pageTab1.getComponentAt(0)).setIcon(icon);
				((Button2)pageTab1.getComponentAt(0)).getStyle().setFgColor(color);
				// Altera transparencia do fundo
				pageTab1.getStyle().setBgTransparency(fontSize);
		    	break;

			case 2:
				icon = IconFactory.createMaterial('\ue7fe', style).scaled(100);

				// Altera icone e cor do botao
				((Button2)pageTab2.getComponentAt(0)).setIcon(icon);
				((Button2)pageTab2.getComponentAt(0)).getStyle().setFgColor(color);
				// Altera transparencia do fundo
				pageTab2.getStyle().setBgTransparency(fontSize);
		    	break;

			case 3:
				icon = IconFactory.createMaterial('\ue7fb', style).scaled(100);

				// Altera icone e cor do botao
				((Button2)pageTab3.getComponentAt(0)).setIcon(icon);
				((Button2)pageTab3.getComponentAt(0)).getStyle().setFgColor(color);
				// Altera transparencia do fundo
				pageTab3.getStyle().setBgTransparency(fontSize);
		    	break;

			case 4:
				icon = IconFactory.createMaterial('\ue7fb', style).scaled(100);

				// Altera icone e cor do botao
				((Button2)pageTab4.getComponentAt(0)).setIcon(icon);
				((Button2)pageTab4.getComponentAt(0)).getStyle().setFgColor(color);
				// Altera transparencia do fundo
				pageTab4.getStyle().setBgTransparency(fontSize);
		    	break;

			default:
				break;
		}

		revalidate();
	}

	/**
	 * Fills every page from admissionRecord, then fills the caregiver pages from GetPersonKinship
	 * keyed by the admission ID. The Integer, Long and Date casts expect those field types. Any
	 * failure stops filling at that point and shows a generic error, and fields already set stay
	 * filled.
	 */
	private void fillFields() {

		try {
			// Carrega dados do paciente
			healthProviderField.setValue((Long)admissionRecord.getField("IDHEALTHPROVIDER").getValue());
			nameField.setText(admissionRecord.getField("NAME").getString());
			shortNameField.setText(admissionRecord.getField("SHORTNAME").getString());
			legalNameField.setText(admissionRecord.getField("LEGALNAME").getString());

			statusField.setIndex((Integer)admissionRecord.getField("STATUS").getValue());

			cpfField.setText(admissionRecord.getField("IDNUMBER1").getString());
			rgField.setText(admissionRecord.getField("IDNUMBER2").getString());
			motherNameField.setText(admissionRecord.getField("MOTHERNAME").getString());

			birthdayField.setDate((Date)admissionRecord.getField("BIRTHDAY").getValue());
			genderField.setIndex((Integer)admissionRecord.getField("GENDER").getValue());
			bloodTypeField.setIndex((Integer)admissionRecord.getField("BLOODTYPE").getValue());

			telephoneField.setText(admissionRecord.getField("TELEPHONE").getString());
			contractField.setValue((Long)admissionRecord.getField("IDCONTRACT").getValue());
			carePlanRegisterField.setText(admissionRecord.getField("CAREPLANREGISTER").getString());
			carePlanRegMainField.setText(admissionRecord.getField("CAREPLANREGMAIN").getString());

			// Selected by name, since CAREPLANCATEGORY stores the category name.
			if (admissionRecord.getField("CAREPLANCATEGORY").getString() != null)
				carePlanCategoryField.setSelectedName(admissionRecord.getField("CAREPLANCATEGORY").getString());

			carePlanValidityField.setDate((Date)admissionRecord.getField("CAREPLANVALIDITY").getValue());
			holderNameField.setText(admissionRecord.getField("HOLDERNAME").getString());
			insuranceTypeField.setIndex((Integer)admissionRecord.getField("INSURANCETYPE").getValue());
			enterpriseId = (Long) admissionRecord.getField("IDENTERPRISE").getValue();
			patientFromField.setIndex((Integer)admissionRecord.getField("PATIENTFROM").getValue());
			fromHospitalField.setText(admissionRecord.getField("FROMHOSPITAL").getString());
			physicianNameField.setText(admissionRecord.getField("PHYSICIANNAME").getString());
			physicianId = (Long) admissionRecord.getField("IDPHYSICIAN").getValue();

			cidField.setText(admissionRecord.getField("SCDIAGNOSTIC1NAME").getString());
			diagnosisId = (Long) admissionRecord.getField("SCDIAGNOSTIC1").getValue();
			dispensationGroupField.setValue((Long)admissionRecord.getField("IDHEALTHPROVDEP").getValue());
			attendanceProgramField.setIndex((Integer)admissionRecord.getField("ATTENDANCEPROGRAM").getValue());

			zipCodeField.setText(admissionRecord.getField("ZIPCODE").getString());
			addressField.setText(admissionRecord.getField("ADDRESS").getString());
			complementField.setText(admissionRecord.getField("COMPLEMENT").getString());
			districtField.setText(admissionRecord.getField("DISTRICT").getString());
			cityField.setText(admissionRecord.getField("CITY").getString());
			stateField.setText(admissionRecord.getField("STATE").getString());

			// Montar parametros da execução
			Record record;
			RecordSet rq = new RecordSet();
			RecordSet ri = new RecordSet();
			String orderBy = "";
			HashMap<String, Object> map = new HashMap<String, Object>();

			record = new Record();
			DataField dtField = new DataField("ID", "Long", (Long) admissionRecord.getField("ID").getValue());
			record.add(dtField);

			rq.add(record);
			map.put("rsFilter", rq);
			map.put("rsInput", ri);
			map.put("OrderBy", orderBy);

			// Execução via BO direto
			rq = (RecordSet) dataConnection.execute("BOGetGlbConfig", "MtsGetCfgGlobal", "GetPersonKinship", map).get("rsResult");

			// Carrega dados do cuidador do paciente
			if (rq != null && !rq.records.isEmpty()) {

				Record row = rq.records.get(0);

				kinshipNameField.setText(row.getField("NAME").getString());
				kinshipField.setIndex((Integer)row.getField("KINSHIP").getValue());
				kinshipIdNumber1Field.setText(row.getField("IDNUMBER1").getString());
				kinshipIdNumber2Field.setText(row.getField("IDNUMBER2").getString());
				kinshipBirthdayField.setDate((Date)row.getField("BIRTHDAY").getValue());

				kinshipZipCodeField.setText(row.getField("ZIPCODE").getString());
				kinshipAddressField.setText(row.getField("ADDRESS").getString());
				kinshipComplementField.setText(row.getField("COMPLEMENT").getString());
				kinshipDistrictField.setText(row.getField("DISTRICT").getString());
				kinshipCityField.setText(row.getField("CITY").getString());
				kinshipStateField.setText(row.getField("STATE").getString());

				kinshipTelephoneField.setText(row.getField("TELEPHONE").getString());
				emailField.setText(row.getField("EMAILADDRESS").getString());
				profileField.setText(row.getField("PROFILE").getString());
			}

		} catch (Exception e) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao preencher dados do paciente selecionado.");
		}
	}

	/**
	 * Fills the admission row from the second page and the provider. Callers pass !readOnly as
	 * newMode, so the insert branch runs whenever the form is editable.
	 */
	@SuppressWarnings({ "rawtypes" })
	private Record fillAdmissionRecord(Record record, boolean newMode) throws Exception {

		// Limpa campos para preenchimento
		Iterator i = record.fields.iterator();
		while (i.hasNext()) {
			DataField field = (DataField) i.next();
			field.setModified(false);
		}

		// Validar campos selecionados
		validateHospital();
		validatePhysician();

		// Preenche dados da admissão
		record.getField("IDHEALTHPROVDEP").setValue(fieldValue(dispensationGroupField));
		record.getField("IDHEALTHPROVDEP").setModified(true);
		record.getField("IDCONTRACT").setValue(fieldValue(contractField));
		record.getField("IDCONTRACT").setModified(true);
		// The enterprise comes from the chosen contract; with no contract selected the lookup key
		// is null and IDENTERPRISE becomes null.
		record.getField("IDENTERPRISE").setValue(contractEnterprises.get(((Long)fieldValue(contractField))));
		record.getField("IDENTERPRISE").setModified(true);
		record.getField("CAREPLANREGISTER").setValue(fieldValue(carePlanRegisterField));
		record.getField("CAREPLANREGISTER").setModified(true);
		record.getField("CAREPLANREGMAIN").setValue(fieldValue(carePlanRegMainField));
		record.getField("CAREPLANREGMAIN").setModified(true);
		// Stores the category name, not its ID, taken from the list loaded for the current
		// contract's enterprise. fillFields selects it back by name.
		record.getField("CAREPLANCATEGORY").setValue(carePlanCategoryNames.get(((Long)fieldValue(carePlanCategoryField))));
		record.getField("CAREPLANCATEGORY").setModified(true);
		record.getField("CAREPLANVALIDITY").setValue(fieldValue(carePlanValidityField));
		record.getField("CAREPLANVALIDITY").setModified(true);
		record.getField("HOLDERNAME").setValue(fieldValue(holderNameField));
		record.getField("HOLDERNAME").setModified(true);
		record.getField("INSURANCETYPE").setValue(fieldValue(insuranceTypeField));
		record.getField("INSURANCETYPE").setModified(true);
		record.getField("IDPHYSICIAN").setValue(physicianId);
		record.getField("IDPHYSICIAN").setModified(true);
		record.getField("SCDIAGNOSTIC1").setValue(diagnosisId);
		record.getField("SCDIAGNOSTIC1").setModified(true);
		record.getField("ATTENDANCEPROGRAM").setValue(fieldValue(attendanceProgramField));
		record.getField("ATTENDANCEPROGRAM").setModified(true);
		record.getField("PATIENTFROM").setValue(fieldValue(patientFromField));
		record.getField("PATIENTFROM").setModified(true);
		record.getField("FROMHOSPITAL").setValue(fieldValue(fromHospitalField));
		record.getField("FROMHOSPITAL").setModified(true);
		// ADMISSIONTYPE and HEALTHCARETYPE both take the HealthCareType of the selected provider,
		// as loaded in loadLookups.
		record.getField("ADMISSIONTYPE").setValue(healthProviderTypes.get(((Long)fieldValue(healthProviderField))));
		record.getField("ADMISSIONTYPE").setModified(true);
		record.getField("HEALTHCARETYPE").setValue(healthProviderTypes.get(((Long)fieldValue(healthProviderField))));
		record.getField("HEALTHCARETYPE").setModified(true);

		// Estado da admissão
		record.getField("STATE").setModified(true);

		// Campos de controle da tabela
		record.getField("_KEYNAME").setValue("ID");

		// Controle da gravação
		if (newMode == true) {

			// Campos de controle da tabela
			record.getField("CREATIONDATE").setValue(new Date());
			record.getField("STATUS").setValue(0);
			// PAYERTYPE is 0 when a contract is selected and 2 when none is.
			record.getField("PAYERTYPE").setValue(fieldValue(contractField) != null ? 0 : 2);
			record.getField("PRESCRIPTIONACTIVE").setValue(1);
			record.getField("CHECKOUTCOND").setValue(0);
			record.getField("SIGNED").setValue(0);
			record.getField("CHECKOUTPROGRAMMED").setValue(0);
			record.getField("DELIVERYROUTE").setValue(0);
			record.getField("FLAG").setValue(null);
			record.getField("ADMISSIONLEVEL").setValue(0);
			record.getField("_NEWROW").setValue(1);

		} else {

			// Campos de controle da tabela
			record.getField("ID").setValue((Long) admissionRecord.getField("ID").getValue());
			record.getField("IDPATIENT").setValue((Long) admissionRecord.getField("IDPATIENT").getValue());
			record.getField("IDPERSONPATIENT").setValue((Long) admissionRecord.getField("IDPERSONPATIENT").getValue());
			record.getField("IDPERSONKINSHIP").setValue((Long) admissionRecord.getField("IDPERSONKINSHIP").getValue());
			record.getField("TIMESTAMPCTR").setValue((admissionRecord.getField("TIMESTAMPCTR").getString()));
			record.getField("_NEWROW").setValue(0);

			// Lista os indices dos campos alterados que ficaram vazios
			String nullFields = "|";
			int colIndex = 0;
			Iterator j = record.fields.iterator();
			while (j.hasNext()) {
				DataField field = (DataField) j.next();
				if (!field.getName().equalsIgnoreCase("ID") && !field.getName().equalsIgnoreCase("_KEYNAME") && !field.getName().equalsIgnoreCase("_NEWROW")) {
					if (field.getValue() == null || (field.getType().equals("String") && field.getString().isEmpty())) {
						if (field.isModified() == true) {
							nullFields = nullFields + (colIndex) + "|";
						}
					}
				}
				colIndex++;
			}

			// Seta campos para anulados
			if (nullFields.length() > 1) {
				record.getField("_SETNULL").setValue(nullFields);
			}
		}

		return record;
	}

	/**
	 * Fills the caregiver row from the two caregiver pages, and both NAME and LEGALNAME take the
	 * caregiver name field. FLAG is 3 here. In edit mode the row ID is the admission's
	 * IDPERSONKINSHIP.
	 */
	@SuppressWarnings({ "rawtypes" })
	private Record fillKinshipRecord(Record record, boolean newMode) throws Exception {

		int colIndex;

		// Limpa campos para preenchimento
		Iterator i = record.fields.iterator();
		while (i.hasNext()) {
			DataField field = (DataField) i.next();
			field.setModified(false);
		}

		// Preenche dados do cuidador
		record.getField("NAME").setValue(fieldValue(kinshipNameField));
		record.getField("NAME").setModified(true);
		record.getField("LEGALNAME").setValue(fieldValue(kinshipNameField));
		record.getField("LEGALNAME").setModified(true);
		record.getField("KINSHIP").setValue(fieldValue(kinshipField));
		record.getField("KINSHIP").setModified(true);
		record.getField("IDNUMBER1").setValue(fieldValue(kinshipIdNumber1Field));
		record.getField("IDNUMBER1").setModified(true);
		record.getField("IDNUMBER2").setValue(fieldValue(kinshipIdNumber2Field));
		record.getField("IDNUMBER2").setModified(true);
		record.getField("BIRTHDAY").setValue(fieldValue(kinshipBirthdayField));
		record.getField("BIRTHDAY").setModified(true);
		record.getField("ADDRESS").setValue(fieldValue(kinshipAddressField));
		record.getField("ADDRESS").setModified(true);
		record.getField("COMPLEMENT").setValue(fieldValue(kinshipComplementField));
		record.getField("COMPLEMENT").setModified(true);
		record.getField("DISTRICT").setValue(fieldValue(kinshipDistrictField));
		record.getField("DISTRICT").setModified(true);
		record.getField("CITY").setValue(fieldValue(kinshipCityField));
		record.getField("CITY").setModified(true);
		record.getField("STATE").setValue(fieldValue(kinshipStateField));
		record.getField("STATE").setModified(true);
		record.getField("ZIPCODE").setValue(fieldValue(kinshipZipCodeField));
		record.getField("ZIPCODE").setModified(true);
		record.getField("PROFILE").setValue(fieldValue(profileField));
		record.getField("PROFILE").setModified(true);
		record.getField("EMAILADDRESS").setValue(fieldValue(emailField));
		record.getField("EMAILADDRESS").setModified(true);
		record.getField("TELEPHONE").setValue(fieldValue(kinshipTelephoneField));
		record.getField("TELEPHONE").setModified(true);

		// Campos de controle da tabela
		record.getField("_KEYNAME").setValue("ID");
		record.getField("FLAG").setValue(3);

		// Controle da gravação
		if (newMode == true) {

			// Campos de controle da tabela
			record.getField("_NEWROW").setValue(1);

		} else {

			// Campos de controle da tabela
			record.getField("ID").setValue((Long) admissionRecord.getField("IDPERSONKINSHIP").getValue());
			record.getField("_NEWROW").setValue(0);

			// Lista os indices dos campos alterados que ficaram vazios
			String nullFields = "|";
			colIndex = 0;
			Iterator j = record.fields.iterator();
			while (j.hasNext()) {
				DataField field = (DataField) j.next();
				if (!field.getName().equalsIgnoreCase("ID") && !field.getName().equalsIgnoreCase("_KEYNAME") && !field.getName().equalsIgnoreCase("_NEWROW")) {
					if (field.getValue() == null || (field.getType().equals("String") && field.getString().isEmpty())) {
						if (field.isModified() == true) {
							nullFields = nullFields + (colIndex) + "|";
						}
					}
				}
				colIndex++;
			}

			// Seta campos para anulados
			if (nullFields.length() > 1) {
				record.getField("_SETNULL").setValue(nullFields);
			}
		}

		return record;
	}

	/**
	 * Fills the patient row from the first and third pages plus the telephone field. FLAG is 0
	 * here. In edit mode the row ID is the admission's IDPERSONPATIENT.
	 */
	@SuppressWarnings({ "rawtypes" })
	private Record fillPatientRecord(Record record, boolean newMode) throws Exception {

		// Limpa campos para preenchimento
		Iterator i = record.fields.iterator();
		while (i.hasNext()) {
			DataField field = (DataField) i.next();
			field.setModified(false);
		}

		// Preenche dados do paciente
		record.getField("IDHEALTHPROVIDER").setValue(fieldValue(healthProviderField));
		record.getField("IDHEALTHPROVIDER").setModified(true);
		record.getField("NAME").setValue(fieldValue(nameField));
		record.getField("NAME").setModified(true);
		record.getField("SHORTNAME").setValue(fieldValue(shortNameField));
		record.getField("SHORTNAME").setModified(true);
		record.getField("LEGALNAME").setValue(fieldValue(legalNameField));
		record.getField("LEGALNAME").setModified(true);
		record.getField("IDNUMBER1").setValue(fieldValue(cpfField));
		record.getField("IDNUMBER1").setModified(true);
		record.getField("IDNUMBER2").setValue(fieldValue(rgField));
		record.getField("IDNUMBER2").setModified(true);
		record.getField("MOTHERNAME").setValue(fieldValue(motherNameField));
		record.getField("MOTHERNAME").setModified(true);
		record.getField("BIRTHDAY").setValue(fieldValue(birthdayField));
		record.getField("BIRTHDAY").setModified(true);
		record.getField("GENDER").setValue(fieldValue(genderField));
		record.getField("GENDER").setModified(true);
		record.getField("BLOODTYPE").setValue(fieldValue(bloodTypeField));
		record.getField("BLOODTYPE").setModified(true);
		record.getField("ZIPCODE").setValue(fieldValue(zipCodeField));
		record.getField("ZIPCODE").setModified(true);
		record.getField("ADDRESS").setValue(fieldValue(addressField));
		record.getField("ADDRESS").setModified(true);
		record.getField("COMPLEMENT").setValue(fieldValue(complementField));
		record.getField("COMPLEMENT").setModified(true);
		record.getField("DISTRICT").setValue(fieldValue(districtField));
		record.getField("DISTRICT").setModified(true);
		record.getField("CITY").setValue(fieldValue(cityField));
		record.getField("CITY").setModified(true);
		record.getField("STATE").setValue(fieldValue(stateField));
		record.getField("STATE").setModified(true);

		record.getField("TELEPHONE").setValue(fieldValue(telephoneField));
		record.getField("TELEPHONE").setModified(true);

		// Campos de controle da tabela
		record.getField("_KEYNAME").setValue("ID");
		record.getField("FLAG").setValue(0);

		// Controle da gravação
		if (newMode == true) {

			// Campos de controle da tabela
			record.getField("_NEWROW").setValue(1);

		} else {

			// Campos de controle da tabela
			record.getField("ID").setValue((Long) admissionRecord.getField("IDPERSONPATIENT").getValue());
			record.getField("_NEWROW").setValue(0);

			// Lista os indices dos campos alterados que ficaram vazios
			String nullFields = "|";
			int colIndex = 0;
			Iterator j = record.fields.iterator();
			while (j.hasNext()) {
				DataField field = (DataField) j.next();
				if (!field.getName().equalsIgnoreCase("ID") && !field.getName().equalsIgnoreCase("_KEYNAME") && !field.getName().equalsIgnoreCase("_NEWROW")) {
					if (field.getValue() == null || (field.getType().equals("String") && field.getString().isEmpty())) {
						if (field.isModified() == true) {
							nullFields = nullFields + (colIndex) + "|";
						}
					}
				}
				colIndex++;
			}

			// Seta campos para anulados
			if (nullFields.length() > 1) {
				record.getField("_SETNULL").setValue(nullFields);
			}
		}

		return record;
	}

	private void fillNameFromAdmission() {
		try {
			nameField.setText(admissionRecord.getField("NAME").getString());
			shortNameField.setText(admissionRecord.getField("SHORTNAME").getString());
			legalNameField.setText(admissionRecord.getField("LEGALNAME").getString());
		} catch (Exception e) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao preencher nome do paciente selecionado.");
		}
	}

	/**
	 * Shows recordSet in a single-select screen and, on confirm, writes the chosen display value
	 * into target. Every row needs a Long ID and the displayField. options and rows are filled in
	 * the same order, so an option's index matches its panel.
	 */
	private void showSelectionList(String title, Component target, String displayField, RecordSet recordSet, String... fields) throws Exception {

		// Captured before the selection screen is shown, because afterwards the current screen is
		// the selection screen itself, and showBack must return to this form.
		Screen current = Application.getInstance().getCurrent();
		RecordSet options = new RecordSet();
		Panel[] rows = new Panel[recordSet.records.size()];
		int index = 0;

		for (Record row : recordSet.records) {

			// Opcao de selecao com ID e nome
			Long id = (Long) row.getField("ID").getValue();
			String name = row.getField(displayField).getString();
			DataField idOption = new DataField("ID", "Long", id);
			// The option stores the display value under Name whatever displayField is, because
			// that is the field the back command reads.
			DataField nameOption = new DataField("Name", "String", name);
			Record option = new Record();
			option.add(idOption);
			option.add(nameOption);
			options.add(option);

			// Conteudo exibido na linha
			Panel content = new Panel(BoxLayout.vertical());
			content.getStyle().setMarginUnit((byte) 2);
			content.getStyle().setMargin(1, 0, 1, 1);
			SpanLabel nameLabel = new SpanLabel(name);
			nameLabel.getStyle().setMarginUnit((byte) 2);
			nameLabel.getStyle().setMargin(1, 0, 1, 1);
			nameLabel.getTextStyle().setFont(Font.createSystemFont(64, 1, 0));
			nameLabel.getTextStyle().setFgColor(ColorPalette.colorForestGreen);
			content.addComponent(nameLabel);

			String address = "";
			for (String field : fields) {
				if (!field.equals("ID") && !field.equals(displayField) && row.getField(field).getValue() != null) {
					String type = row.getField(field).getType();
					String text;
					switch (type) {
						case "String":
							text = row.getField(field).getString();
							break;
						case "Integer":
							text = ((Integer) row.getField(field).getValue()).toString();
							break;
						case "Long":
							text = ((Long) row.getField(field).getValue()).toString();
							break;
						case "Double":
							text = ((Double) row.getField(field).getValue()).toString();
							break;
						default:
							text = null;
							break;
					}

					SpanLabel detailLabel = new SpanLabel("");
					if (field.equalsIgnoreCase("Speciality")) {
						detailLabel = new SpanLabel("Especialidade: " + text);
					}
					if (field.equalsIgnoreCase("RegistryNumber")) {
						detailLabel = new SpanLabel("Nº Registro: " + text);
					}
					if (field.equalsIgnoreCase("Telephone")) {
						detailLabel = new SpanLabel("Telefone: " + text);
					}
					if (address.isEmpty() && field.equalsIgnoreCase("ZipCode") || field.equalsIgnoreCase("Country")
							|| field.equalsIgnoreCase("State") || field.equalsIgnoreCase("City")
							|| field.equalsIgnoreCase("District") || field.equalsIgnoreCase("Address")
							|| field.equalsIgnoreCase("Complement")) {
						String street = row.getField("Address") != null && row.getField("Address").getString() != null ? row.getField("Address").getString() : "";
						String complement = row.getField("Complement") != null && row.getField("Complement").getString() != null
								? row.getField("Complement").getString() : "";
						String district = row.getField("District") != null && row.getField("District").getString() != null ? row.getField("District").getString()
								: "";
						String city = row.getField("City") != null && row.getField("City").getString() != null ? row.getField("City").getString() : "";
						String state = row.getField("State") != null && row.getField("State").getString() != null ? row.getField("State").getString() : "";
						address = IwMobileApp.getInstance().formatAddress(street, complement, district, city, state);
						detailLabel = new SpanLabel(address);
					}
					detailLabel.getStyle().setMarginUnit((byte) 2);
					detailLabel.getStyle().setMargin(1, 0, 1, 1);
					detailLabel.getTextStyle().setFont(Font.createSystemFont(64, 1, 8));
					detailLabel.getTextStyle().setFgColor(ColorPalette.colorForestGreen);
					content.addComponent(detailLabel);
				}
			}

			// Moldura da linha
			Panel rowPanel = new Panel(BoxLayout.vertical());
			rows[index] = rowPanel;
			rowPanel.add(content);
			rowPanel.getStyle().setBgTransparency(0);
			Style rowStyle = rowPanel.getStyle();
			Stroke rowBorder = new Stroke(2.0F, 2, 0, 1.0F);
			rowStyle.setBorder(RoundRectBorder.create().shadowOpacity(0).cornerRadius(30).stroke(rowBorder));
			rowStyle.setMarginUnit((byte) 2);
			rowStyle.setMargin(0, 1, 0, 0);
			rowStyle.setBgColor(ColorPalette.colorSteelBlue);
			rowStyle.setFgColor(ColorPalette.colorTeal);
			index++;
		}

		SingleSelectPanel selectPanel = new SingleSelectPanel(dataConnection, title, options, rows, null);
		selectPanel.setTransitionIn(CommonTransitions.emptyTransition());
		selectPanel.setTransitionOut(CommonTransitions.emptyTransition());
		selectPanel.show();
		String backLabel = IwMobileApp.getInstance().translate("TT_Back");
		selectPanel.setBackCommand(new Action(backLabel) {
			@Override
			public void actionPerformed(ActionEvent event) {
				if (selectPanel.getResult() == 1) {

					// Copia a opcao escolhida para o campo de origem
					Record selected = selectPanel.getSelectedRecord();
					if (selected != null) {
						// Only InputDialog targets are updated. Besides the text, the CID and
						// physician fields also keep the chosen ID, while the hospital field keeps
						// only its name.
						if (target instanceof DialogFactory.InputDialog) {
							((DialogFactory.InputDialog) target).setText(selected.getField("Name").getString());
							if (target == cidField) {
								diagnosisId = (Long) selected.getField("ID").getValue();
							} else if (target == physicianNameField) {
								physicianId = (Long) selected.getField("ID").getValue();
							}
						}
					}
					current.setTransitionOut(CommonTransitions.emptyTransition());
					current.showBack();
				} else {
					current.setTransitionOut(CommonTransitions.emptyTransition());
					current.showBack();
				}
			}
		});
	}

	/**
	 * Returns rows ordered by the String value of keyField, in natural, case-sensitive order. Rows
	 * that share a key are all kept. Null or empty input is returned unchanged.
	 */
	private RecordSet sortRecords(RecordSet recordSet, String keyField) throws Exception {

		// Ordena os registros pelo campo informado
		if (recordSet != null && !recordSet.records.isEmpty()) {
			RecordSet sorted = new RecordSet();
			LinkedHashMap<String, Record> map = new LinkedHashMap<String, Record>();
			for (Record row : recordSet.records) {
				map.put(row.getField(keyField).getString() + "\u0000" + map.size(), row);
			}
			Iterator<String> iterator = new TreeSet<String>(map.keySet()).iterator();
			while (iterator.hasNext()) {
				sorted.add(map.get(iterator.next()));
			}
			return sorted;
		}

		return recordSet;
	}

	/**
	 * Computes the two CPF check digits from the first nine digits. Each digit is multiplied by a
	 * descending weight, and the sum is taken mod 11. A remainder of 0 or 1 gives 0; any other
	 * remainder r gives 11 - r. The second digit repeats this over the nine digits plus the first
	 * check digit, with weights 11 down to 2. Example: 123456789 sums to 210, and 210 % 11 = 1, so
	 * the first digit is 0. The second pass sums to 255, and 255 % 11 = 2, so the second digit is
	 * 9, giving 12345678909.
	 */
	@SuppressWarnings("deprecation")
	public static int[] computeCpfCheckDigits(String cpf) {

		// Inicializar variáveis
		int sum = 0;
		int multiplier = 0;
		int[] weights_1 = new int[] { 10, 9, 8, 7, 6, 5, 4, 3, 2 };
		int[] weights_2 = new int[] { 11, 10, 9, 8, 7, 6, 5, 4, 3, 2 };
		int[] digits = new int[9];
		int[] cd = new int[2];

		// Converter caracters para digitos
		for (int i = 0; i < cpf.length(); i++) {
		    digits[i] = Integer.parseInt(new Character(cpf.charAt(i)).toString());
		}

		// Somar numeros x pesos
		for (int i = 0; i < cpf.length(); i++) {
		    sum += digits[i] * weights_1[i];
		}

		// Determinar digito verificador 1
		multiplier = sum % 11;
		if (multiplier == 0 || multiplier == 1) {
		    cd[0] = 0;
		} else {
		    cd[0] = 11 - multiplier;
		}

		// Copia os digitos para o segundo calculo
		int[] digits2 = new int[10];
		for (int i = 0; i < 9; i++) {
		    digits2[i] = digits[i];
		}

		// Adicionar digito verificador 1
		digits2[9] = cd[0];
		sum = 0;

		// Somar numeros x pesos com adicional de 1 casa
		for (int i = 0; i < 10; i++) {
		    sum += digits2[i] * weights_2[i];
		}

		// Determinar digito verificador 2
		multiplier = sum % 11;
		if (multiplier == 0 || multiplier == 1) {
		    cd[1] = 0;
		} else {
		    cd[1] = 11 - multiplier;
		}

		// Retornar digitos verificadores
		return cd;
	}

	/**
	 * Abbreviates a name to the first word followed by the initials of later words, keeping the
	 * total within 20 characters. Example: "Alpha Beta Gamma" becomes "Alpha B G". A name with no
	 * space becomes its first 20 characters. It is called only with names longer than three
	 * characters.
	 */
	private String truncateName(String fullName) {

		// Encurtar nomes: primeiro nome seguido das iniciais dos demais
		try {
			String truncatedName = null;
			String nextName = "";

			int lastName = fullName.length();

			if (fullName.length() > 20) {
				truncatedName = fullName.substring(0, 20);
			} else {
				truncatedName = fullName;
			}

			// Localiza o fim do primeiro nome
			int i = 0;
			while (true) {
				if (i >= lastName) {
					// No space was found, so i goes back to 0. The initials scan then starts at
					// the beginning and, finding no space, adds nothing.
					i = 0;
					break;
				}

				if (fullName.substring(i, i + 1).equals(" ")) {
					truncatedName = fullName.substring(0, i);
					break;
				}

				i = i + 1;
			}

			// Acrescenta as iniciais dos nomes seguintes
			int j = i;

			// One pass of the inner loop visits the whole name and leaves j at lastName, so this
			// loop body runs once.
			while (truncatedName.length() < 21 && j < lastName) {
				for (j = i; j < lastName; j++) {
					// The bounds check keeps a trailing space from reading past the end, and the
					// inner test skips runs of spaces so that each word adds only one initial.
					if (fullName.substring(j, j + 1).equals(" ") && j < lastName - 1) {
						if (!fullName.substring(j + 1, j + 2).equals(" ")) {
							nextName = fullName.substring(j + 1, j + 2);
							if ((truncatedName + " " + nextName).length() > 20) {
								// The first initial that would go past 20 characters ends the
								// scan; later words are not tried.
								j = lastName;
							} else {
								truncatedName = truncatedName + " " + nextName;
							}
						}
					}
				}
			}

			return truncatedName;

		} catch (Exception e) {
			return fullName.substring(0, 20);
		}
	}

	/**
	 * Accepts only an 11-character string of digits whose last two characters match the check
	 * digits computed from the first nine. Masks such as dots and dashes make it return false, and
	 * a null argument throws on length().
	 */
	@SuppressWarnings("deprecation")
	public static boolean isValidCpf(String cpf) {

		// Determinar o CPF eh valido

		if (cpf.length() != 11) {
			return false;
		}

		// Verificar se 11 digitos são numericos
		char[] digits = cpf.toCharArray();
		for (int i = 0; i < digits.length; i++) {
			if (!Character.isDigit(digits[i]))
				return false;
		}

		// Determinar se os digitos verificadores sao validos

		int[] cd = new int[2];
		cd[0] = Integer.parseInt(new Character(cpf.charAt(9)).toString());
		cd[1] = Integer.parseInt(new Character(cpf.charAt(10)).toString());

		// Passes exactly the first nine characters, which is the length computeCpfCheckDigits
		// expects.
		int[] eb = computeCpfCheckDigits(cpf.substring(0, cpf.length() - 2));

		if (cd[0] == eb[0] && cd[1] == eb[1]) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Loads the active providers (Inactive = 0) ordered by Name, each with its HealthCareType, and
	 * the nationality names. An error is shown and leaves the maps partly filled.
	 */
	private void loadLookups() {

		try {

			//
			// Obtem nomes que serao exibidos na combobox
			//
			healthProviderNames = new LinkedHashMap<Long, String>();
			healthProviderTypes = new LinkedHashMap<Long, Integer>();
			nationalityNames = new LinkedHashMap<Integer, String>();

			// Executar a consulta
			RecordSet filter = new RecordSet();
			int index = 0;
			DataField dtField = new DataField("Inactive", "Integer", 0);
			Record rc = new Record();
			rc.add(dtField);
			filter.add(rc);

			// Consulta dados dos prestadores ativos
			RecordSet rs = ComponentFactory.query(dataConnection, "GlbHealthProvider", new RecordSet(), filter, "Name");

			if (rs != null && !rs.records.isEmpty()) {

				for (Record row : rs.records) {
					Long id = (Long)row.getField("ID").getValue();
					String name = row.getField("Name").getString();
					Integer healthCareType = (Integer) row.getField("HealthCareType").getValue();
					healthProviderNames.put(id, name);
					healthProviderTypes.put(id, healthCareType);
				}
			}

			// Preencher lista de nacionalidades
			rs = ComponentFactory.query(dataConnection, "GlbNationality", new RecordSet(), new RecordSet(), "Name");

			if (rs != null && !rs.records.isEmpty()) {

				for (Record row : rs.records) {

					String name = row.getField("Name").getString();
					// Nationalities are keyed by their position in the Name-ordered result,
					// starting at 0, not by a database ID.
					nationalityNames.put(index, name);
					index++;
				}
			}

		} catch (Exception e) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao obter dados de 'Paciente - pág. 1'.\n" + e.getMessage());
		}
	}

	/**
	 * Loads the hospitals, the physicians and the contracts of the logged-in professional, each
	 * contract with its enterprise. Dispensation groups start empty and are filled by
	 * onListChanged.
	 */
	private void loadContracts() {

		try {
			//
			// Obtem nomes que serao exibidos na combobox
			//
			contractNames = new LinkedHashMap<Long, String>();
			contractEnterprises = new LinkedHashMap<Long, Long>();
			carePlanCategoryNames = new LinkedHashMap<Long, String>();

			// Preencher hospitais e médicos utilizados
			hospitalsById = loadHospitals();
			physiciansById = loadPhysicians();

			// Obter código profissional atual
			long idProfessional = IwMobileApp
					.getInstance()
					.getSession()
					.getUser()
					.getProfessional()
					.getId();

			RecordSet rq = new RecordSet();
			RecordSet ri = new RecordSet();
			Record rc = new Record();
			DataField dtField;
			Map<String, Object> map;

			// Preencher parametros de consulta
			dtField = new DataField("IDPROFESSIONAL", "Long", Long.valueOf(idProfessional));
			rc.add(dtField);

			// Finalizar montagem dos parametros de consulta
			rq.add(rc);
			map = new HashMap<String, Object>();
			map.put("ID", 0L);
			map.put("FormID", 172L);
			map.put("KeyIndex", -481);
			map.put("rsFilter", rq);
			map.put("rsInput", ri);

			// Execução via BO
			rq = (RecordSet) dataConnection.execute("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecordSql", map).get("rsResult");

			// Validar resultado
			if (rq != null && !rq.records.isEmpty()) {
				for (Record row : rq.records) {
					Long id = (Long)row.getField("ID").getValue();
					String name = row.getField("ContractName").getString();
					Long idEnterprise = (Long)row.getField("IDEnterprise").getValue();
					contractNames.put(id, name);
					// contractEnterprises supplies IDENTERPRISE on save and the enterprise used to
					// load care plan categories.
					contractEnterprises.put(id, idEnterprise);
				}
			}

			// Lista de grupos de dispensação inicia vazia
			dispensationGroupNames = new LinkedHashMap<Long, String>();

		} catch (Exception e) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao obter dados de 'Paciente - pág. 2'.\n" + e.getMessage());
		}
	}

	/**
	 * Never returns null: a null enterprise or a failed query gives an empty map.
	 */
	private LinkedHashMap<Long, String> loadCarePlanCategories(Long idEnterprise) {

		try {

			//
			// Obtem nomes que serao exibidos na combobox
			//
			LinkedHashMap<Long, String> list = new LinkedHashMap<Long, String>();

			// Checar por null
			if (idEnterprise == null)
				return list;

			// Montar recordset para consulta
			RecordSet rq = new RecordSet();
			Record record = new Record();
			DataField dtField;

			dtField = new DataField("IDENTERPRISE", "Long", idEnterprise);
			record.add(dtField);
			rq.add(record);

			// Consulta planos da empresa do contrato
			RecordSet rs = ComponentFactory.query(dataConnection, "GLBCAREPLANCATEG", new RecordSet(), rq, "NAME");

			// Validar resultado
			if (rs != null && !rs.records.isEmpty()) {
				for (Record row : rs.records) {
					Long id = (Long) row.getField("ID").getValue();
					String name = row.getField("NAME").getString();
					list.put(id, name);
				}
			}

			return list;

		} catch (Exception e) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao obter dados de 'Paciente - pág. 2'.\n" + e.getMessage());
			return new LinkedHashMap<Long, String>();
		}
	}

	/**
	 * Builds the same three rows from a fixed field list when no existing template is available.
	 * All three rows share this field order, so the _SETNULL indices follow it. The caregiver and
	 * admission rows are copies of the filled patient row. fillKinshipRecord clears every modified
	 * flag before filling, so patient columns it does not set are carried along without being
	 * flagged.
	 */
	private HashMap newPatientRecords() throws Exception {

		HashMap map = new HashMap();
		RecordSet rsPerson = new RecordSet();

		//------------------
		// Atualizar pessoa
		//------------------

		// Cria campos padrão
		Record row = new Record();

		row.add(new DataField("ID", "Long", null));
		row.add(new DataField("IDHEALTHPROVIDER", "Long", null));

		row.add(new DataField("SCDIAGNOSTIC1", "Long", null));
		row.add(new DataField("NAME", "String", null));
		row.add(new DataField("SHORTNAME", "String", null));
		row.add(new DataField("LEGALNAME", "String", null));
		row.add(new DataField("IDNUMBER1", "String", null));
		row.add(new DataField("IDNUMBER2", "String", null));
		row.add(new DataField("MOTHERNAME", "String", null));
		row.add(new DataField("BIRTHDAY", "Date", null));
		row.add(new DataField("GENDER", "Integer", null));
		row.add(new DataField("BLOODTYPE", "Integer", null));

		row.add(new DataField("ZIPCODE", "String", null));
		row.add(new DataField("ADDRESS", "String", null));
		row.add(new DataField("COMPLEMENT", "String", null));
		row.add(new DataField("DISTRICT", "String", null));
		row.add(new DataField("CITY", "String", null));
		row.add(new DataField("STATE", "String", null));
		row.add(new DataField("TELEPHONE", "String", null));
		row.add(new DataField("FLAG", "Integer", null));

		row.add(new DataField("PROFILE", "String", null));
		row.add(new DataField("EMAILADDRESS", "String", null));

		row.add(new DataField("PATIENTAGE", "String", null));
		row.add(new DataField("PATIENTAGEYEAR", "String", null));
		row.add(new DataField("PATIENTAGEMONTH", "String", null));
		row.add(new DataField("PATIENTAGEDAY", "String", null));
		row.add(new DataField("PATIENTAGERANGE", "String", null));

		row.add(new DataField("KINSHIP", "Integer", null));

		// Dados da admissão
		row.add(new DataField("IDADMISSION", "Long", null));
		row.add(new DataField("IDHEALTHPROVDEP", "Long", null));
		row.add(new DataField("IDCONTRACT", "Long", null));
		row.add(new DataField("IDPHYSICIAN", "Long", null));
		row.add(new DataField("ATTENDANCEPROGRAM", "Integer", null));
		row.add(new DataField("PATIENTFROM", "Integer", null));
		row.add(new DataField("FROMHOSPITAL", "String", null));
		row.add(new DataField("CREATIONDATE", "Date", null));
		row.add(new DataField("ADMISSIONTYPE", "Integer", null));
		row.add(new DataField("HEALTHCARETYPE", "Integer", null));
		row.add(new DataField("STATUS", "Integer", null));
		row.add(new DataField("PAYERTYPE", "Integer", null));
		row.add(new DataField("PRESCRIPTIONACTIVE", "Integer", null));
		row.add(new DataField("CHECKOUTCOND", "Integer", null));
		row.add(new DataField("SIGNED", "Integer", null));
		row.add(new DataField("CHECKOUTPROGRAMMED", "Integer", null));
		row.add(new DataField("DELIVERYROUTE", "Integer", null));

		// Campos de controle de insercao da tabela
		row.add(new DataField("_KEYNAME", "String", null));
		row.add(new DataField("_NEWROW", "Integer", null));
		row.add(new DataField("_SETNULL", "String", null));

		// Inicialmente cria registro de pessoa
		Record patientRow = fillPatientRecord(row, !readOnly);
		rsPerson.add(patientRow);

		//------------------------
		// Atualizar cuidador
		//------------------------

		// Duplica dados do paciente para o cuidador
		rsPerson.add(fillKinshipRecord(ComponentFactory.copyRecord(patientRow, true, false), !readOnly));

		//----------------------
		// Atualizar admissão
		//----------------------

		// Duplica dados do paciente para a admissão
		RecordSet rsAdmission = new RecordSet();
		Record admissionRow = ComponentFactory.copyRecord(patientRow, true, false);
		// The admission row is the only one carrying TIMESTAMPCTR, matching the template path.
		admissionRow.add(new DataField("TIMESTAMPCTR", "Date", null));
		admissionRow.add(new DataField("IDENTERPRISE", "Long", null));
		admissionRow.add(new DataField("CAREPLANREGISTER", "String", null));
		admissionRow.add(new DataField("CAREPLANREGMAIN", "String", null));
		admissionRow.add(new DataField("CAREPLANCATEGORY", "String", null));
		admissionRow.add(new DataField("CAREPLANVALIDITY", "Date", null));
		admissionRow.add(new DataField("HOLDERNAME", "String", null));
		admissionRow.add(new DataField("INSURANCETYPE", "Integer", null));
		admissionRow.add(new DataField("ADMISSIONLEVEL", "Integer", null));
		admissionRow.add(new DataField("IDPATIENT", "Long", null));
		admissionRow.add(new DataField("IDPERSONPATIENT", "Long", null));
		admissionRow.add(new DataField("IDPERSONKINSHIP", "Long", null));
		rsAdmission.add(fillAdmissionRecord(admissionRow, !readOnly));

		map.put("rsPerson", rsPerson);
		map.put("rsAdmission", rsAdmission);

		return map;
	}

	/**
	 * loadLookups runs first because the provider and nationality fields are built from the maps
	 * it fills.
	 */
	private Panel createIdentityPanel(boolean newMode) {

		// Painel da pagina
		identityPanel = new Panel(BoxLayout.vertical());

		// Definir para rolagem
		identityPanel.setScrollableY(true);

		// Carregar dados adicionais para a aba
		loadLookups();

		// Opcoes para listagem
		String label = multiEnterprise ? "Filial" : "Tipo de Serviço";

		healthProviderField = formFactory.createListField(label, healthProviderNames, healthProviderNames.size() > 1, true);
		healthProviderField.addListChangeListener(this);

		cpfField = formFactory.createTextField("CPF", newMode, true, false, null);
		// Validacao de CPF
		cpfField.getTextField().setConstraint(2);
		cpfField.getTextField().addFocusListener(new FieldListener() {
			@Override
			public void focusLost(Component component) {
				// A CPF that fails the check-digit test is cleared; a valid one triggers the
				// duplicate lookup.
				if (cpfField.getText().length() > 0) {

					// Checar se cpf informado é válido
					if (isValidCpf(cpfField.getText())) {
						cpfSearchCmd.actionPerformed(null);
					} else {
						MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "CPF ' " + cpfField.getText() + " ' inválido.");
						cpfField.clear();
					}
				}
			}
			@Override
			public void focusGained(Component component) {
			}
		});

		rgField = formFactory.createTextField("RG", newMode, true, false, null);
		// Validacao de RG
		rgField.getTextField().setConstraint(2);
		rgField.getTextField().addFocusListener(new FieldListener() {
			@Override
			public void focusLost(Component component) {
				if (rgField.getTextField().getText().length() > 0)
					rgSearchCmd.actionPerformed(null);
			}
			@Override
			public void focusGained(Component component) {
			}
		});

		nameField = formFactory.createTextField("Nome Social", newMode, true, false, null);
		nameField.getTextField().addFocusListener(new FieldListener() {
			@Override
			public void focusLost(Component component) {
				if (nameField.getTextField().getText().length() > 0)
					nameSearchCmd.actionPerformed(null);
			}
			@Override
			public void focusGained(Component component) {
			}
		});

		// Campo fixo para Civil
		legalNameField = formFactory.createSimpleTextField("Nome Civil", newMode, false);

		// Apelido
		shortNameField = formFactory.createTextField("Apelido", false, false, false, null);

		motherNameField = formFactory.createTextField("Nome da Mãe", newMode, true, false, null);
		birthdayField = new CalendarField("Data de Nascimento", null, 1, newMode);
		bloodTypeField = formFactory.createLookupField(dataConnection, "Tipo Sanguíneo", "K_GLB_BLOODTYPE", newMode);
		genderField = formFactory.createLookupField(dataConnection, "Gênero", "K_GLB_GENDER", newMode);

		// Campo Status nao editavel
		statusField = formFactory.createLookupField(dataConnection, "Status Atend", "K_CAP_ADMISSION_STATUS", false);
		statusField.setDisplayMode(0);

		nationalityField = formFactory.createMapField("Nacionalidade", nationalityNames, newMode);

		identityPanel.add(healthProviderField);
		identityPanel.add(nameField);
		identityPanel.add(shortNameField);
		identityPanel.add(legalNameField);
		identityPanel.add(statusField);
		identityPanel.add(cpfField);
		identityPanel.add(rgField);
		identityPanel.add(birthdayField);
		identityPanel.add(genderField);
		identityPanel.add(bloodTypeField);
		identityPanel.add(motherNameField);

		return identityPanel;
	}

	private Panel createContactPanel(boolean newMode) {

		// Painel da pagina
		contactPanel = new Panel(BoxLayout.vertical());

		// Definir para rolagem
		contactPanel.setScrollableY(true);

		// Contracts, hospitals and physicians must be loaded before the fields that read them are
		// created.
		loadContracts();

		telephoneField = formFactory.createTextField("Telefone", newMode, true, false, telephoneSearchCmd);

		// Contrato
		contractField = formFactory.createListField("Contrato", contractNames, newMode, true);
		contractField.addListChangeListener(this);

		carePlanRegisterField = formFactory.createTextField("Nº Carteira", newMode, true, false, null);
		carePlanRegMainField = formFactory.createTextField("Nº Carteira Titular", newMode, true, false, null);
		carePlanCategoryField = formFactory.createListField("Plano Operadora", carePlanCategoryNames, newMode, true);
		carePlanValidityField = new CalendarField("Data de Validade", null, 1, newMode);
		holderNameField = formFactory.createTextField("Nome do Titular", newMode, true, false, null);
		insuranceTypeField = formFactory.createLookupField(dataConnection, "Tipo de Segurado", "K_GLB_INSURANCETYPE", newMode);

		patientFromField = formFactory.createLookupField(dataConnection, "Origem do Paciente", "K_CAP_AVAL_SOURCE", true);
		fromHospitalField = formFactory.createTextField("Hospital Origem", true, true, false, hospitalSearchCmd);
		physicianNameField = formFactory.createTextField("Médico Assistente", true, true, false, physicianSearchCmd);

		cidField = formFactory.createTextField("CID Principal", newMode, true, false, cidSearchCmd);

		// Created before the preload below, since onListChanged writes the entries of this field.
		dispensationGroupField = formFactory.createListField("Grupo Dispensação", dispensationGroupNames, newMode, true);

		// Carregar inicialmente se possivel
		if (healthProviderField.getValue() != null && healthProviderField.getValue() > 0L)
			onListChanged(healthProviderField.getList());

		// Programa lookup 'K_CAP_ATTENDANCE_PROGRAM'
		attendanceProgramField = formFactory.createLookupField(dataConnection, "Programa de Atenção", "K_CAP_ATTENDANCE_PROGRAM", newMode);

		contactPanel.add(telephoneField);
		contactPanel.add(contractField);
		contactPanel.add(carePlanRegisterField);
		contactPanel.add(carePlanRegMainField);
		contactPanel.add(carePlanCategoryField);
		contactPanel.add(carePlanValidityField);
		contactPanel.add(holderNameField);
		contactPanel.add(insuranceTypeField);
		contactPanel.add(patientFromField);
		contactPanel.add(fromHospitalField);
		contactPanel.add(physicianNameField);
		contactPanel.add(cidField);
		contactPanel.add(dispensationGroupField);
		contactPanel.add(attendanceProgramField);

		return contactPanel;
	}

	private Panel createAddressPanel(boolean newMode) {
		// Painel da pagina
		addressPanel = new Panel(BoxLayout.vertical());

		// Definir para rolagem
		addressPanel.setScrollableY(true);

		zipCodeField = formFactory.createTextField("CEP", newMode, true, false, zipSearchCmd);
		addressField = formFactory.createTextField("Endereço", newMode, true, false, null);
		complementField = formFactory.createTextField("Complemento", newMode, true, false, null);
		districtField = formFactory.createTextField("Bairro", newMode, true, false, null);
		cityField = formFactory.createTextField("Cidade", newMode, true, false, null);
		stateField = formFactory.createTextField("Estado", newMode, true, false, null);

		addressPanel.add(zipCodeField);
		addressPanel.add(addressField);
		addressPanel.add(complementField);
		addressPanel.add(districtField);
		addressPanel.add(cityField);
		addressPanel.add(stateField);

		return addressPanel;
	}

	private Panel createKinshipPanel(boolean newMode) {

		// Painel da pagina
		caregiverPanel = new Panel(BoxLayout.vertical());

		// Definir para rolagem
		caregiverPanel.setScrollableY(true);

		kinshipNameField = formFactory.createTextField("Nome do Cuidador", newMode, true, false, null);
		kinshipNameField.getTextField().addFocusListener(new FieldListener() {
			@Override
			public void focusLost(Component component) {
				if (kinshipNameField.getTextField().getText().length() > 0)
					kinshipNameSearchCmd.actionPerformed(null);
			}
			@Override
			public void focusGained(Component component) {
			}
		});
		kinshipField = formFactory.createLookupField(dataConnection, "Grau de Parentesco", "K_GLB_PERSON_KINSHIP", true);

		emailField = formFactory.createTextField("E-Mail", newMode, true, false, null);
		kinshipBirthdayField = new CalendarField("Data de Nascimento", null, 1, newMode);

		kinshipTelephoneField = formFactory.createTextField("Telefone", newMode, true, false, kinshipTelephoneSearchCmd);
		profileField = formFactory.createTextArea("Info. Complementar", newMode, 4000, 3, 1, false);

		kinshipIdNumber1Field = formFactory.createTextField("CPF", newMode, true, false, null);
		// Validacao de CPF
		kinshipIdNumber1Field.getTextField().setConstraint(2);
		kinshipIdNumber1Field.getTextField().addFocusListener(new FieldListener() {
			@Override
			public void focusLost(Component component) {
				if (kinshipIdNumber1Field.getTextField().getText().length() > 0) {
					// Checar se cpf informado é válido
					if (isValidCpf(kinshipIdNumber1Field.getTextField().getText())) {
						kinshipCpfSearchCmd.actionPerformed(null);
					} else {
						MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "CPF ' " + kinshipIdNumber1Field.getText() + " ' inválido.");
						kinshipIdNumber1Field.clear();
					}
				}
			}
			@Override
			public void focusGained(Component component) {
			}
		});

		kinshipIdNumber2Field = formFactory.createTextField("RG", newMode, true, false, null);
		// Validacao de RG
		kinshipIdNumber2Field.getTextField().setConstraint(2);
		kinshipIdNumber2Field.getTextField().addFocusListener(new FieldListener() {
			@Override
			public void focusLost(Component component) {
				if (kinshipIdNumber2Field.getTextField().getText().length() > 0)
					kinshipRgSearchCmd.actionPerformed(null);
			}
			@Override
			public void focusGained(Component component) {
			}
		});

		caregiverPanel.add(kinshipNameField);
		caregiverPanel.add(kinshipField);
		caregiverPanel.add(kinshipBirthdayField);
		caregiverPanel.add(kinshipIdNumber1Field);
		caregiverPanel.add(kinshipIdNumber2Field);
		caregiverPanel.add(kinshipTelephoneField);
		caregiverPanel.add(emailField);
		caregiverPanel.add(profileField);

		return caregiverPanel;
	}

	private Panel createKinshipAddressPanel(boolean newMode) {

		// Painel da pagina
		caregiverAddressPanel = new Panel(BoxLayout.vertical());

		// Definir para rolagem
		caregiverAddressPanel.setScrollableY(true);

		kinshipZipCodeField = formFactory.createTextField("CEP Cuidador", newMode, true, false, kinshipZipSearchCmd);
		kinshipAddressField = formFactory.createTextField("Endereço", newMode, true, false, null);
		kinshipComplementField = formFactory.createTextField("Complemento", newMode, true, false, null);
		kinshipDistrictField = formFactory.createTextField("Bairro", newMode, true, false, null);
		kinshipCityField = formFactory.createTextField("Cidade", newMode, true, false, null);
		kinshipStateField = formFactory.createTextField("Estado", newMode, true, false, null);

		caregiverAddressPanel.add(kinshipZipCodeField);
		caregiverAddressPanel.add(kinshipAddressField);
		caregiverAddressPanel.add(kinshipComplementField);
		caregiverAddressPanel.add(kinshipDistrictField);
		caregiverAddressPanel.add(kinshipCityField);
		caregiverAddressPanel.add(kinshipStateField);

		return caregiverAddressPanel;
	}

	private Button2 createPageTitle(String name) {
		Button2 button = new Button2(name);

		Style style = button.getStyle();
		style.setAlignment(4);

		style.setBorder(Border.createEmpty());
		style.setPaddingUnit((byte) 2);
		style.setPadding(1, 1, 0, 0);
		style.setFont(Font.createSystemFont(64, 1, 0));
		style.setFgColor(ColorPalette.colorForestGreen);

		return button;
	}

	/**
	 * The native tab strip is hidden and swiping is off, so pages change only through the page
	 * buttons. The addTab order fixes the indices 0–4 used there and in processActiveTab. The
	 * identity page is built before the contact page, which reads healthProviderField to preload
	 * dispensation groups.
	 */
	private Tabs createTabbedPane() {

        Tabs tabbedPane = new Tabs();

		tabbedPane.getTabsContainer().getStyle().setPaddingUnit((byte) 2);
		tabbedPane.getTabsContainer().getStyle().setPadding(1, 1, 0, 0);
		tabbedPane.getTabsContainer().setScrollableX(false);
        tabbedPane.setTabPlacement(0);
        tabbedPane.setSwipeActivated(false);

		// Estilo padrao para os icones
		Style style;

		style = StyleFactory.getInstance().getComponentStyle("Button");
		style.setBgColor(ColorPalette.colorForestGreen);
		style.setFgColor(ColorPalette.colorForestGreen);
		style.setAlignment(4);

		// Estilo padrao para os icones selecionados
		Style selectedStyle = StyleFactory.getInstance().getComponentStyle("Button");
		selectedStyle.setBgColor(ColorPalette.colorNavy);
		selectedStyle.setFgColor(ColorPalette.colorNavy);
		selectedStyle.setAlignment(4);

		Stroke selectedBorder = new Stroke(2f, 2, 0, 1f);
		selectedStyle.setBorder(RoundRectBorder.create().shadowOpacity(0).cornerRadius(10).stroke(selectedBorder));
		selectedStyle.setBgTransparency(70);

		// Estilo do corpo das paginas
		Style bodyStyle = tabbedPane.getPressedStyle();
		bodyStyle.setBgTransparency(0);
		bodyStyle.setMarginUnit((byte) 2);
		bodyStyle.setMargin(1, 1, 1, 1);
		bodyStyle.setFont(Font.createSystemFont(64, 1, 0));
		bodyStyle.setBgColor(ColorPalette.colorSteelBlue);
		bodyStyle.setFgColor(ColorPalette.colorTeal);

		// Paginas do paciente
		Component identityPage = createIdentityPanel(true);
		identityPage.setUnselectedStyle(bodyStyle);
		IconFactory.createMaterial('\uE3D0', style);
		IconFactory firstSelectedIcon = IconFactory.createMaterial('\uE3D0', selectedStyle);

		Component contactPage = createContactPanel(true);
		contactPage.setUnselectedStyle(bodyStyle);
		IconFactory.createMaterial('\uE3D1', style);
		IconFactory.createMaterial('\uE3D1', selectedStyle);

		Component addressPage = createAddressPanel(true);
		addressPage.setUnselectedStyle(bodyStyle);
		IconFactory.createMaterial('\uE3D2', style);
		IconFactory.createMaterial('\uE3D2', selectedStyle);

		// Paginas do cuidador
		Component kinshipPage = createKinshipPanel(true);
		kinshipPage.setUnselectedStyle(bodyStyle);
		IconFactory.createMaterial('\uE3D4', style);
		IconFactory.createMaterial('\uE3D4', selectedStyle);

		Component kinshipAddressPage = createKinshipAddressPanel(true);
		kinshipAddressPage.setUnselectedStyle(bodyStyle);
		IconFactory.createMaterial('\uE3D5', style);
		IconFactory.createMaterial('\uE3D5', selectedStyle);

		// Atualiza titulo e botoes ao trocar de pagina
        tabbedPane.addSelectionListener((oldTab, newTab) -> processActiveTab(tabbedPane, oldTab, newTab));

        tabbedPane.addTab("", identityPage);
        tabbedPane.addTab("", contactPage);
        tabbedPane.addTab("", addressPage);
        tabbedPane.addTab("", kinshipPage);
        tabbedPane.addTab("", kinshipAddressPage);

		tabbedPane.getTabsContainer().setHidden(true);
		tabbedPane.getTabsContainer().setScrollableX(false);

		tabbedPane.setTabSelectedIcon(0, firstSelectedIcon);
		setTabIcon(0, true);

		return tabbedPane;
	}

	/**
	 * Runs the current screen's back command, the same path save uses to leave the form.
	 */
	private Button2 createBackButton() {

		Style style;
		Icon icon;
		ActionListener action;

		// Estilo padrao para os icones
		style = StyleFactory.getInstance().getComponentStyle("Button");
		style.setBgColor(ColorPalette.colorForestGreen);
		style.setFgColor(ColorPalette.colorForestGreen);
		style.setAlignment(4);

		// Icone
		icon = IconFactory.createMaterial('\uE5C4', style).scaled(100);
		Button2 button = new Button2("Voltar", icon);
		button.getStyle().setAlignment(4);

		// Alinhar icone e texto
		button.setTextPosition(2);

		// Estilo quando ativo
		Style pressStyle = button.getPressedStyle();
		pressStyle.setFont(Font.createSystemFont(64, 0, 8));
		pressStyle.setFgColor(ColorPalette.colorForestGreen);
		pressStyle.setBgColor(Colors.white);

		// Estilo quando desativo
		Style disabledStyle = button.getDisabledStyle();
		disabledStyle.setFont(Font.createSystemFont(64, 0, 8));
		disabledStyle.setFgColor(Colors.lightGray);
		disabledStyle.setBgColor(Colors.lightGray);

		button.getStyle().setMarginUnit((byte) 2);
		button.getStyle().setMargin(0, 0, 0, 1);
		button.getStyle().setAlignment(4);

		// Acao a ser executada
		action = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {

				// Executa o comando de retorno da tela atual
				Application.getInstance().getCurrent().getBackCommand().actionPerformed(null);
			}
		};

		// Registrar acao efetiva do botao
		button.addActionListener(action);

		return button;
	}

	private Button2 createSaveButton() {

		Style style;
		Icon icon;
		ActionListener action;

		// Estilo padrao para os icones
		style = StyleFactory.getInstance().getComponentStyle("Button");
		style.setBgColor(ColorPalette.colorForestGreen);
		style.setFgColor(ColorPalette.colorForestGreen);
		style.setAlignment(4);

		// Icone
		icon = IconFactory.createMaterial('\uE161', style).scaled(100);
		Button2 button = new Button2("Salvar", icon);

		// Alinhar icone e texto
		button.setTextPosition(2);
		button.getStyle().setAlignment(4);

		// Estilo quando ativo
		Style pressStyle = button.getPressedStyle();
		pressStyle.setFont(Font.createSystemFont(64, 0, 8));
		pressStyle.setFgColor(ColorPalette.colorForestGreen);
		pressStyle.setBgColor(Colors.white);

		// Estilo quando desativo
		Style disabledStyle = button.getDisabledStyle();
		disabledStyle.setFont(Font.createSystemFont(64, 0, 8));
		disabledStyle.setFgColor(Colors.lightGray);
		disabledStyle.setBgColor(Colors.lightGray);

		Style inactiveStyle = button.getSelectedStyle();
		inactiveStyle.setFont(Font.createSystemFont(64, 0, 8));
		inactiveStyle.setFgColor(Colors.lightGray);
		inactiveStyle.setBgColor(Colors.lightGray);

		button.getStyle().setMarginUnit((byte) 2);
		button.getStyle().setMargin(0, 0, 0, 1);
		button.getStyle().setAlignment(4);

		// Acao a ser executada
		action = new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent event) {
				save();
			}
		};

		// Registrar acao efetiva do botao
		button.addActionListener(action);

		return button;
	}

	private Button2 createSettingsButton() {

		Style style;
		Icon icon;
		ActionListener action;

		// Estilo padrao para os icones
		style = StyleFactory.getInstance().getComponentStyle("Button");
		style.setBgColor(ColorPalette.colorForestGreen);
		style.setFgColor(ColorPalette.colorForestGreen);
		style.setAlignment(4);

		// Icone
		icon = IconFactory.createMaterial('\uE8B8', style).scaled(100);
		Button2 button = new Button2("Ajustes", icon);

		// Alinhar icone e texto
		button.setTextPosition(2);

		// Estilo quando ativo
		Style pressStyle = button.getPressedStyle();
		pressStyle.setFont(Font.createSystemFont(64, 0, 8));
		pressStyle.setFgColor(ColorPalette.colorForestGreen);
		pressStyle.setBgColor(Colors.lightGray);

		// Estilo quando desativo
		Style disabledStyle = button.getDisabledStyle();
		disabledStyle.setFont(Font.createSystemFont(64, 0, 8));
		disabledStyle.setFgColor(Colors.lightGray);
		disabledStyle.setBgColor(Colors.lightGray);

		button.getStyle().setMarginUnit((byte) 2);
		button.getStyle().setMargin(0, 0, 0, 0);
		button.getStyle().setAlignment(4);

		// Acao a ser executada
		action = new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent event) {
				settingsAction.getAction().actionPerformed(event);
			}
		};

		// Registrar acao efetiva do botao
		button.addActionListener(action);

		return button;
	}

	/**
	 * tabIndex must be 0–4; any other value leaves button null, and the next call throws.
	 */
	private Panel createPageTab(int tabIndex) {

		Style style;
		Icon icon;
		ActionListener action;
		Button2 button = null;

		// Estilo padrao para os icones
		style = StyleFactory.getInstance().getComponentStyle("Button");
		style.setBgColor(ColorPalette.colorForestGreen);
		style.setFgColor(ColorPalette.colorForestGreen);
		style.setAlignment(4);

		switch (tabIndex) {
			case 0:
				icon = IconFactory.createMaterial('\uE7FE', style).scaled(100);
				button = new Button2("Pcte. pg 1", icon);
		    	break;

			case 1:
				icon = IconFactory.createMaterial('\uE7FE', style).scaled(100);
				button = new Button2("Pcte. pg 2", icon);
		    	break;

			case 2:
				icon = IconFactory.createMaterial('\uE7FE', style).scaled(100);
				button = new Button2("Pcte. pg 3", icon);
		    	break;

			case 3:
				icon = IconFactory.createMaterial('\uE7FB', style).scaled(100);
				button = new Button2("Cuid. pg 1", icon);
		    	break;

			case 4:
				icon = IconFactory.createMaterial('\uE7FB', style).scaled(100);
				button = new Button2("Cuid. pg 2", icon);
		    	break;

			default:
				break;
		}

		// Alinhar icone e texto
		button.setTextPosition(2);

		// Estilo quando ativo
		Style pressStyle = button.getPressedStyle();
		pressStyle.setFont(Font.createSystemFont(64, 0, 8));
		pressStyle.setFgColor(ColorPalette.colorForestGreen);
		pressStyle.setBgColor(Colors.lightGray);

		// Estilo quando desativo
		Style disabledStyle = button.getDisabledStyle();
		disabledStyle.setFont(Font.createSystemFont(64, 0, 8));
		disabledStyle.setFgColor(Colors.lightGray);
		disabledStyle.setBgColor(Colors.lightGray);

		button.getStyle().setMarginUnit((byte) 2);
		button.getStyle().setMargin(0, 0, 0, 0);
		button.getStyle().setAlignment(4);

		// Acao a ser executada, troca de aba no formulario
		action = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// The shared listener finds its tab by comparing the event source with the first
				// child of each tab panel, so all five panels must be assigned by then.
				if (event.getSource() == ((Button2)pageTab0.getComponentAt(0))) {
					pageTabs.setSelectedIndex(0);
				} else if (event.getSource() == ((Button2)pageTab1.getComponentAt(0))) {
					pageTabs.setSelectedIndex(1);
				} else if (event.getSource() == ((Button2)pageTab2.getComponentAt(0))) {
					pageTabs.setSelectedIndex(2);
				} else if (event.getSource() == ((Button2)pageTab3.getComponentAt(0))) {
					pageTabs.setSelectedIndex(3);
				} else if (event.getSource() == ((Button2)pageTab4.getComponentAt(0))) {
					pageTabs.setSelectedIndex(4);
				}
			}
		};

		// Registrar acao efetiva do botao
		button.addActionListener(action);

	    Panel borderPanel = new Panel(new FlowLayout(4));
	    borderPanel.add(button);

	    final Style tabStyle = borderPanel.getStyle();

		Stroke tabBorder = new Stroke(2f, 2, 0, 1f);
		tabStyle.setBorder(RoundRectBorder.create().shadowOpacity(0).cornerRadius(10).stroke(tabBorder));

	    tabStyle.setPaddingUnit((byte) 2);
	    tabStyle.setPadding(0, 0, 0, 0);

	    tabStyle.setMarginUnit((byte) 2);
	    tabStyle.setMargin(0, 0, 0, 0);

    	if (tabIndex == 0) {
    		tabStyle.setMarginLeft(1);

    	} else if (tabIndex == 4) {
    		tabStyle.setMarginRight(1);
    	}

    	tabStyle.setBgColor(ColorPalette.colorSteelBlue);
	    tabStyle.setFgColor(ColorPalette.colorTeal);

        tabStyle.setBgTransparency(30);

        return borderPanel;
	}

	/**
	 * Order: check the required fields, build the record sets (which can throw validation
	 * messages), call UpdAdmission, then leave the screen. Any failure keeps the form open;
	 * ServiceException errors are formatted, and other exceptions show their message.
	 */
	private void save() {
		try {
			if (validateRequiredFields()) {

				// Montar parametros de atualizacao
				Map<String, Object> map = buildSaveParams();

				// Executar atualização usando a BO
				RecordSet rq = (RecordSet) dataConnection.execute("BOSetCapExec", "MtsSetExeCareProgram", "UpdAdmission", map).get("rsResult");
				if (rq != null && !rq.records.isEmpty() && rq.records.get(0).getField("Error") != null) {
					MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao executar a operação.\n" + rq.records.get(0).getField("Error").getString());
					return;
				}
				String success = "Alterações efetuadas com sucesso.";

				// Obter valor da nova chave, se for o caso
				if (!readOnly &&
						rq != null && !rq.records.isEmpty()) {

					// Decides between the message showing the returned ID and the default text.
					if (rq.records.get(0).getField("ID") != null) {
						success = "Paciente inserido com sucesso. " + "ID = " + ((Long)rq.records.get(0).getField("ID").getValue()).toString();
					}
				}

				// Exibir mensagem de sucesso na tela
				MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, success);

				// Sai da tela
				Application.getInstance().getCurrent().getBackCommand().actionPerformed(null);
			}

		} catch (Exception e) {

			if (e instanceof ServiceException) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao executar a operação.\n" + ComponentFactory.formatErrors(((ServiceException)e).getErrors()));
			} else {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
			}
		}
	}

	/**
	 * Returns idField of the first row, in map order, whose nameField equals name exactly, case
	 * included; null when none matches.
	 */
	private Object findIdByName(LinkedHashMap<Long, Record> recordMap, String name, String nameField, String idField) throws Exception {

		for (Long id : recordMap.keySet()) {
			Record row = recordMap.get(id);
			String currentName = row.getField(nameField).getString();

			if (currentName != null) {
				if (currentName.equals(name)) {
					return row.getField(idField).getValue();
				}
			}
		}

		return null;
	}

	/**
	 * Passing Name as the idField returns the name itself, so this only checks that the typed
	 * hospital exists; nothing is stored.
	 */
	private void validateHospital() throws Exception {

		if (!fromHospitalField.getText().isEmpty()) {

			String hospitalName = (String)findIdByName(hospitalsById, fromHospitalField.getText(), "Name", "Name");

			if (hospitalName == null) {
				throw new Exception("Atenção. O nome do hospital de origem não foi encontrado no cadastro. Informe um nome de hospital válido ou use a pesquisa do campo se necessitar.");
			}
		}
	}

	/**
	 * Rebuilds physicianId from the typed name, replacing any ID chosen from the list; with
	 * duplicate names the first in NAME order wins. An empty field clears the ID.
	 */
	private void validatePhysician() throws Exception {

		if (!physicianNameField.getText().isEmpty()) {

			physicianId = (Long)findIdByName(physiciansById, physicianNameField.getText(), "Name", "ID");

			if (physicianId == null) {
				throw new Exception("Atenção. O nome do médico assistente não foi encontrado no cadastro. Informe um nome de nome de médico válido ou use a pesquisa do campo se necessitar.");
			}
		} else {
			physicianId = null;
		}
	}

	/**
	 * Collects the labels of every missing required field and shows them in one message; a
	 * selector index of -1 counts as missing. Returns true only when nothing is missing.
	 */
	private boolean validateRequiredFields() {

		int notFound = 0;
		String fields = "";
		String delim = "";

		if (healthProviderField.getValue() == null) {
			notFound++;
			// Inclui na lista
			fields += delim + healthProviderField.getLabel();
			delim = ", ";
		}

		// Indicar usuario sobre campos obrigatorios nao preenchidos
		if (nameField.getText() == null || nameField.getText().isEmpty()) {
			notFound++;
			// Inclui na lista
			fields += delim + nameField.getLabel();
			delim = ", ";
		}

		if (shortNameField.getText() == null || shortNameField.getText().isEmpty()) {
			notFound++;
			// Inclui na lista
			fields += delim + shortNameField.getLabel();
			delim = ", ";
		}

		if (genderField.getIndex() == -1) {
			notFound++;
			// Inclui na lista
			fields += delim + genderField.getLabel();
			delim = ", ";
		}

		if (bloodTypeField.getIndex() == -1) {
			notFound++;
			// Inclui na lista
			fields += delim + bloodTypeField.getLabel();
			delim = ", ";
		}

		if (dispensationGroupField.getValue() == null) {
			notFound++;
			// Inclui na lista
			fields += delim + dispensationGroupField.getLabel();
			delim = ", ";
		}

		if (attendanceProgramField.getIndex() == -1) {
			notFound++;
			// Inclui na lista
			fields += delim + attendanceProgramField.getLabel();
			delim = ", ";
		}

		// Campos das paginas do cuidador

		if (kinshipNameField.getText() == null || kinshipNameField.getText().isEmpty()) {
			notFound++;
			// Inclui na lista
			fields += delim + kinshipNameField.getLabel();
			delim = ", ";
		}

		if (kinshipField.getIndex() == -1) {
			notFound++;
			// Inclui na lista
			fields += delim + kinshipField.getLabel();
			delim = ", ";
		}

		// Apenas um campo não preenchido
		if (notFound == 1) {
			fields = "Operação não permitida. O seguinte campo não foi preenchido: '" + fields + "'";
			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, fields);
			return false;

			// Mais de um campo não preechido
		} else if (notFound > 1) {
			fields = "Transação não permitida. Os seguintes campos não foram preenchidos: " + fields;
			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, fields);
			return false;
		}

		return true;
	}

	/**
	 * Returning from finally always yields the map, possibly partial, and discards any exception
	 * from the try once its message has been shown.
	 */
	private LinkedHashMap<Long, Record> loadHospitals() {

		LinkedHashMap<Long, Record> map = new LinkedHashMap<Long, Record>();

		try {
			// Consulta dados dos hospitais
			RecordSet rs = ComponentFactory.query(dataConnection, "GlbHospital", new RecordSet(), new RecordSet(), "NAME");

			if (rs != null && !rs.records.isEmpty()) {

				for (Record row : rs.records) {
					Long id = (Long)row.getField("ID").getValue();
					map.put(id, row);
				}
			}

		} catch (Exception e) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao obter lista de hospitais.\n[" + e.getMessage() + "]");

		} finally {
			return map;
		}
	}

	/**
	 * Returns null on failure, which onListChanged treats as no groups.
	 */
	private RecordSet loadDispensationGroups(Long healthProviderId) {

		try {
			// Consulta grupos de dispensação do prestador
			RecordSet rq = new RecordSet();
			Record record = new Record();
			DataField dtField;

			dtField = new DataField("IDHealthProvider", "Long", healthProviderId);
			record.add(dtField);
			rq.add(record);

			RecordSet rs = ComponentFactory.query(dataConnection, "GlbHealthProvDep", new RecordSet(), rq, "Name");

			return rs;

		} catch (Exception e) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao obter grupos de dispensação.\n"  + e.getMessage());
			return null;
		}
	}

	/**
	 * Same finally rule as loadHospitals: the map is always returned and the exception is
	 * discarded after the message.
	 */
	private LinkedHashMap<Long, Record> loadPhysicians() {

		LinkedHashMap<Long, Record> map = new LinkedHashMap<Long, Record>();

		try {
			// Consulta dados dos médicos
			RecordSet rs = ComponentFactory.query(dataConnection, "GlbPhysician", new RecordSet(), new RecordSet(), "NAME");

			if (rs != null && !rs.records.isEmpty()) {

				for (Record row : rs.records) {
					Long id = (Long)row.getField("ID").getValue();
					map.put(id, row);
				}
			}

		} catch (Exception e) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao obter lista de médicos.\n[" + e.getMessage() + "]");

		} finally {
			return map;
		}
	}

	/**
	 * Reloads dependent lists. A provider change rebuilds the dispensation groups, leaving them
	 * empty when no provider is selected. A contract change reloads the care plan categories from
	 * the contract's enterprise.
	 */
	@Override
	public void onListChanged(SelectionList list) {

		if (list == healthProviderField.getList()) {

			dispensationGroupNames = new LinkedHashMap<Long, String>();

			// Executar a consulta
			if (healthProviderField.getValue() != null) {

				RecordSet recordSet = loadDispensationGroups(healthProviderField.getValue());

				// Validar dados
				if (recordSet != null && !recordSet.records.isEmpty()) {

					for (Record row : recordSet.records) {
						Long id = (Long)row.getField("ID").getValue();
						String name = row.getField("Name").getString();
						dispensationGroupNames.put(id, name);
					}
				}
			}

			dispensationGroupField.getList().setEntries(dispensationGroupNames);

		} else if (list == contractField.getList()) {
			// Replacing carePlanCategoryNames keeps the name lookup in fillAdmissionRecord on the
			// same list the user chose from.
			carePlanCategoryNames = loadCarePlanCategories(contractEnterprises.get(((Long)fieldValue(contractField))));
			carePlanCategoryField.getList().setEntries(carePlanCategoryNames);
		}
	}
}
