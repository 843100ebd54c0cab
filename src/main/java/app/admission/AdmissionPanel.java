/*
 * Builds a screen of admission search fields (admission number, patient name, card number,
 * contract, service type or branch, zone and status) with search, optional register and back
 * buttons, and reports back through result, state and the chosen admissions. The constructor
 * creates the buttons, fills the contract and provider lists, then lays out the fields and
 * buttons. When searchOnConfirm is true, search queries the active service with the getters'
 * values and opens a multi-select patient list. A confirmed choice is checked against a patient
 * limit before the screen is dismissed with STATE_EXISTING. When searchOnConfirm is false, search
 * only sets result to 1 and dismisses, and the caller reads the getters.
 */
package app.admission;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceException;
import api.Session2;
import api.Session2;
import app.activity.PatientSearchPanel;
import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.DialogFactory;
import app.model.DialogFactory.InputDialog;
import app.model.DialogFactory.ListDialog;
import app.model.DialogFactory.MapSelectDialog;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import config.CommonTransitions;
import events.ActionEvent;
import events.ActionListener;
import geom.Point;
import graphics.Colors;
import layouts.BorderLayout;
import layouts.FlowLayout;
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
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import ui.Screen;
import widget.Switch;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class AdmissionPanel extends BaseScreen {

	/**
	 * Switch placed in the filter panel; its checked state is sent with the search only when
	 * hasHealthProvider is true.
	 */
	private Switch mainDialog;
	private Panel filterPanel;
	/**
	 * Records picked in the patient list; cleared each time a list opens and set only when the
	 * list is confirmed, so it stays null if the list is left without confirming.
	 */
	private RecordSet admissions;
	public final int STATE_NEW = 0;
	public final int STATE_EXISTING = 1;
	/**
	 * Becomes 1 only through the search button when searchOnConfirm is false; otherwise it stays
	 * 0.
	 */
	private int result = 0;
	private final DialogFactory cardSearchModel = new DialogFactory();
	/**
	 * When true, the search button runs the query itself and the register button is left out of
	 * the button row.
	 */
	private boolean searchOnConfirm = false;
	/**
	 * Set from canSync; decides whether the filter panel is shown and whether getHealthOptionFlag
	 * returns "1"/"0" or null.
	 */
	private boolean hasHealthProvider = false;
	/**
	 * Set from isAdmissionInsertBlocked; the register button is added only when this is true and
	 * searchOnConfirm is false.
	 */
	private boolean hasRegisterOption = false;
	/**
	 * Chooses the provider source and the label of serviceTypeField.
	 */
	private boolean multiEnterprise = false;
	public final int FLAG_OFF = 0;
	public final int FLAG_ON = 1;
	/**
	 * Set to STATE_NEW or STATE_EXISTING when the patient list is left.
	 */
	private int state = 0;
	/**
	 * Session handed to record loading and to the status and zone dialogs; it must be set before
	 * the constructor builds those fields.
	 */
	Session2 enterprise;
	/**
	 * Admissions the caller already holds; checkPatientLimit counts their IDs once together with
	 * the new selection.
	 */
	private RecordSet previousAdmissions;

	/**
	 * May come from the caller; loadContracts loads its own set only when this is null or empty.
	 */
	private RecordSet contracts;

	private Button2 searchButton;

	private Button2 backButton;

	private Button2 registerButton;

	private InputDialog admissionField;
	private InputDialog patientNameField;
	private InputDialog cardNumberField;
	private MapSelectDialog statusField;
	private MapSelectDialog zoneField;
	private ListDialog contractField;
	private ListDialog serviceTypeField;

	private Panel contentPanel;

	/**
	 * Delegates with searchOnConfirm false and no previous admissions, so search just flags result
	 * 1 and dismisses.
	 */
	public AdmissionPanel(String title, RecordSet contracts) {
		this(title, contracts, false, null);
	}

	/**
	 * Builds the search button; its listener reads searchOnConfirm at click time to choose between
	 * running the query and dismissing with result 1.
	 */
	private Button2 createSearchButton() {
		Style buttonStyle = StyleFactory.getInstance().getStyle("Button");
		buttonStyle.setBackground(ColorPalette.colorForestGreen);
		buttonStyle.setForeground(ColorPalette.colorForestGreen);
		buttonStyle.setPadding(4);
		Icon icon = IconFactory.createIcon('\uE8B6', buttonStyle).setSize(100);
		Button2 searchButton = new Button2("Pesquisar", icon);
		searchButton.setIconAlignment(2);
		searchButton.getStyle().setPadding(4);

		Style style = searchButton.getDefaultStyle();
		Font border = Font.createBorder(64, 0, 8);
		style.setBorder(border);
		style.setForeground(ColorPalette.colorForestGreen);
		style.setBackground(Colors.white);

		style = searchButton.getHoverStyle();
		border = Font.createBorder(64, 0, 8);
		style.setBorder(border);
		style.setForeground(Colors.lightGray);
		style.setBackground(Colors.lightGray);

		style = searchButton.getPressedStyle();
		border = Font.createBorder(64, 0, 8);
		style.setBorder(border);
		style.setForeground(Colors.lightGray);
		style.setBackground(Colors.lightGray);

		searchButton.getStyle().setAlignment((byte) 2);
		searchButton.getStyle().setMargins(0, 0, 0, 1);
		searchButton.getStyle().setPadding(4);

		searchButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				if (searchOnConfirm) {
					submitAdmission();
				} else {
					result = 1;
					Application.getInstance().getScreen().getDismissAction().actionPerformed(null);
				}
			}

		});
		return searchButton;
	}

	/**
	 * Sends the current field values to the active service's admission search and opens the
	 * "rsAdmissions" result set in the patient list. The user id is passed as decimal text. On
	 * ServiceException the extracted messages are joined one per line into a single error box, and
	 * the screen stays open.
	 */
	private void submitAdmission() {
		try {
			String userId = new Long(IwMobileApp.getInstance().getActiveService().getSession().getUser().getId()).toString();
			RecordSet rs = (RecordSet) IwMobileApp.getInstance().getActiveService().searchAdmissions(this.getStatusCode(), this.getAdmissionNumber(),
					this.getContractId(), this.getPatientName(), this.getQuotedCardNumber(), this.getHealthOptionFlag(), userId, null, this.getZoneCode(),
					this.getServiceTypeId()).get("rsAdmissions");

			showPatientList(rs);

		}

		catch (ServiceException ex) {
			ArrayList<String> errorList = IwMobileApp.getInstance().extractErrorMessages(ex);
			StringBuilder sb = new StringBuilder();
			Iterator<String> errorIter = errorList.iterator();
			while (errorIter.hasNext()) {
				sb.append(errorIter.next());
				sb.append("\n");
			}
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, sb.toString());
		}

	}

	/**
	 * Places a toggle in the West region and mainDialog in the East, so mainDialog must already
	 * exist when this runs. The toggle is kept in no field, so none of the getters read it.
	 */
	private Panel createFilterPanel() {
		Button2 myAdmissions = ComponentFactory.createToggle(true, "Somente minha carteira", ColorPalette.colorForestGreen);
		Panel filterPanel = new Panel(new BorderLayout());
		Style style = filterPanel.getStyle();
		Stroke border = new Stroke(2f, 2, 0, 1f);
		style.setStyleProperties(RoundRectBorder.newBuilder().setTop(0).setLeft(10).setBorder(border));
		style.setPaddingMode((byte) 2);

		style.setPaddingEdges(1, 1, 1, 1);
		style.setAlignment((byte) 2);
		style.setMargins(1, 1, 0, 0);

		Font font = Font.createBorder(64, 1, 8);
		style.setBorder(font);
		style.setBackground(ColorPalette.colorSteelBlue);
		style.setForeground(ColorPalette.colorTeal);
		style.setWidth(30);
		style.setHeight(40);

		filterPanel.placeInRegion("West", myAdmissions);
		filterPanel.placeInRegion("East", mainDialog);
		return filterPanel;
	}

	/**
	 * Returns a map of contract ID to name, in record order. Contracts passed by the caller are
	 * used as they are. Only when there are none and the app is online are contracts with Active =
	 * 1 loaded, sorted by Name. Offline with no contracts gives an empty map. Any exception shows
	 * an error box, and the finally block returns whatever was added before it.
	 */
	private LinkedHashMap loadContracts() {
		LinkedHashMap options = new LinkedHashMap();

		try {
			if (this.contracts == null || this.contracts.records.isEmpty()) {
				if (IwMobileApp.getInstance().isOnline()) {
					// only active contracts
					RecordSet criteria = new RecordSet();
					Record filterRecord = new Record();

					DataField flagField = new DataField("Active", "Integer", Integer.valueOf(1));
					filterRecord.add(flagField);
					criteria.add(filterRecord);

					contracts = ComponentFactory.loadRecords(enterprise, "CtrContract", new RecordSet(), criteria, "Name");
				}
			}
			if (contracts != null && contracts.records.size() > 0) {
				Iterator rsIter = contracts.records.iterator();
				Record rec = null;
				while (rsIter.hasNext()) {
					rec = (Record) rsIter.next();
					// The ID value is cast to Long; a value of another type throws
					// ClassCastException, which the catch below reports.
					options.put((Long) rec.getField("ID").getValue(), rec.getField("Name").getString());
				}
			}

		}

		catch (Exception ex) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao obter contratos." + "\n" + ex.getMessage());
		}

		finally {
			return options;
		}
	}

	/**
	 * In multi-enterprise mode the providers come from the session user. Otherwise all
	 * GlbHealthProvider records are loaded, sorted by Name, but only when online. The result is
	 * the same ID-to-name map as loadContracts, and an error box shows the exception's own
	 * message.
	 */
	private LinkedHashMap loadServiceProviders() {
		LinkedHashMap options = new LinkedHashMap();
		RecordSet providers = null;

		try {
			// get service providers:
			if (multiEnterprise) {
				providers = IwMobileApp.getInstance().getActiveService().getSession().getUser().getHealthProviders();
			} else {
				if (IwMobileApp.getInstance().isOnline()) {

					providers = ComponentFactory.loadRecords(enterprise, "GlbHealthProvider", new RecordSet(), new RecordSet(), "Name");
				}
			}
			if (providers != null && !providers.records.isEmpty()) {
				Iterator rsIter = providers.records.iterator();
				Record rec = null;
				while (rsIter.hasNext()) {
					rec = (Record) rsIter.next();
					options.put((Long) rec.getField("ID").getValue(), rec.getField("Name").getString());
				}
			}

		}

		catch (Exception e) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
		}

		finally {

			return options;
		}

	}

	/**
	 * The limit is 10 unless the app's alternate label is not null, in which case it is parsed as
	 * an integer. Without previousAdmissions the count is the size of the selection. With them,
	 * the count starts at the previous size and adds each selected record whose ID is not already
	 * among them. Example: limit 10, 8 previous, 4 selected of which 2 are already held gives 8 +
	 * 2 = 10, which passes. One more new record gives 11, which is over the limit. When over, an
	 * information box is shown and true is returned.
	 */
	private boolean checkPatientLimit() {
		int limit = 10;
		if (IwMobileApp.getInstance().getAlternateLabel() != null) {
			limit = Integer.parseInt(IwMobileApp.getInstance().getAlternateLabel());
		}

		boolean tooMany = false;
		if (previousAdmissions == null) {
			if (admissions != null) {
				tooMany = (admissions.records.size() > limit);
			}
		} else {
			int count = previousAdmissions.records.size();
			if (admissions != null) {
				Iterator<Record> newAdmissions = admissions.records.iterator();
				Iterator<Record> admissionRecs;
				Long id1, id2;
				boolean found;
				Record inRec, presRec;
				while (newAdmissions.hasNext()) {
					inRec = newAdmissions.next();
					// The previous list is scanned again for each selected record, so the work
					// grows with selected times previous.
					admissionRecs = previousAdmissions.records.iterator();
					found = false;
					// The scan stops at the first matching ID, so one selected record adds at most
					// 1 to the count.
					while (admissionRecs.hasNext() && found == false) {
						presRec = admissionRecs.next();
						id1 = (Long) inRec.getField("ID").getValue();
						id2 = (Long) presRec.getField("ID").getValue();
						if (id1.longValue() == id2.longValue()){
							found = true;
						}

					}
					if (!found){
						count += 1;
					}
				}
			}
			// The comparison is strictly greater, so a count equal to the limit is allowed.
			tooMany = (count > limit);
		}

		if (tooMany) {
			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Número máximo de pacientes para essa opção é " + limit + " .");
		}
		return tooMany;
	}

	/**
	 * Clears admissions, then shows the given records in a multi-select list with ID and Name
	 * columns. The back action runs when the list is left. A result other than 1 sets STATE_NEW
	 * and keeps this screen open. A result of 1 stores the selection and, unless checkPatientLimit
	 * rejects it, sets STATE_EXISTING and dismisses the current screen as well.
	 */
	private void showPatientList(RecordSet admissions) {
		this.admissions = null;

		// Taken before the list is shown, so the title and repaint calls in the back action go to
		// the screen that was current at that moment.
		final Screen vlrScreen = Application.getInstance().getScreen();

		final MultiSelectPanel patientListPanel;
		LinkedHashMap columns = new LinkedHashMap();
		columns.put("ID", "Nº Internação");
		columns.put("Name", "Nome");

		patientListPanel = new MultiSelectPanel(enterprise, "Lista de Pacientes", admissions, columns, new LinkedHashMap(), new LinkedHashMap());
		patientListPanel.show();

		String backTitle = IwMobileApp.getInstance().translate("TT_Back");
		patientListPanel.setBackAction(new Action(backTitle) {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				int selectionResult = patientListPanel.getResult();
				if (selectionResult != 1) {
					state = STATE_NEW;
					vlrScreen.setScreenTitle(CommonTransitions.getTitle());
					vlrScreen.repaint();
					return;

				} else {
					AdmissionPanel.this.admissions = patientListPanel.getSelection();

					// When over the limit, the method returns without changing state or
					// dismissing, but admissions keeps the rejected selection.
					if (checkPatientLimit()) {
						return;
					}
					state = STATE_EXISTING;
					vlrScreen.setScreenTitle(CommonTransitions.getTitle());
					vlrScreen.repaint();
					Application.getInstance().getScreen().getDismissAction().actionPerformed(null);
				}
			}
		});
	}

	/**
	 * Opens patient registration. When it is left with action flag 1, the chosen patient's ID goes
	 * into the admission number field and its NAME into the patient name field. Any other flag
	 * leaves both fields unchanged and only repaints.
	 */
	private void openRegistration() {
		final Screen vlrScreen = Application.getInstance().getScreen();
		final PatientSearchPanel vpsPanel = new PatientSearchPanel("Cadastro de Pacientes");
		String showPrevious = translate("TT_Back");
		vpsPanel.setBackAction(new Action(showPrevious) {

			@Override
			public void actionPerformed(ActionEvent evt) {
				int selectionResult = vpsPanel.getActionFlag();
				if (selectionResult == 1) {
					Record newPat = vpsPanel.getSelectedRow();
					admissionField.setText(((Long) newPat.getField("ID").getValue()).toString());
					patientNameField.setText(newPat.getField("NAME").getString());

				}
				vlrScreen.repaint();
			}

		});
		vpsPanel.show();
	}

	/**
	 * When isPatientOnlyMyEnrollBlocked is true, the switch is built non-editable, shown and
	 * coloured teal on steel blue. Otherwise it is editable, packed and coloured gray on light
	 * gray. The filter panel is created afterwards because it places mainDialog.
	 */
	private void buildMainDialog() {

		if (IwMobileApp.getInstance().isPatientOnlyMyEnrollBlocked()) {
			mainDialog = createDialog(false);
			mainDialog.show();
			mainDialog.getStyle().setBackground(ColorPalette.colorSteelBlue);
			mainDialog.getStyle().setForeground(ColorPalette.colorTeal);
		} else {
			mainDialog = createDialog(true);
			mainDialog.pack();
			mainDialog.getStyle().setBackground(Colors.lightGray);
			mainDialog.getStyle().setForeground(Colors.gray);
		}

		filterPanel = createFilterPanel();
	}

	/**
	 * Styled the same way as the search button; a click opens patient registration.
	 */
	private Button2 createRegisterButton() {
		Style buttonStyle = StyleFactory.getInstance().getStyle("Button");
		buttonStyle.setBackground(ColorPalette.colorForestGreen);
		buttonStyle.setForeground(ColorPalette.colorForestGreen);
		buttonStyle.setPadding(4);
		Icon icon = IconFactory.createIcon('\uE7FE', buttonStyle).setSize(100);
		Button2 registerButton = new Button2("Cad. Paciente", icon);
		registerButton.setIconAlignment(2);
		registerButton.getStyle().setPadding(4);

		Style style = registerButton.getDefaultStyle();
		Font border = Font.createBorder(64, 0, 8);
		style.setBorder(border);
		style.setForeground(ColorPalette.colorForestGreen);
		style.setBackground(Colors.white);

		style = registerButton.getHoverStyle();
		border = Font.createBorder(64, 0, 8);
		style.setBorder(border);
		style.setForeground(Colors.lightGray);
		style.setBackground(Colors.lightGray);

		style = registerButton.getPressedStyle();
		border = Font.createBorder(64, 0, 8);
		style.setBorder(border);
		style.setForeground(Colors.lightGray);
		style.setBackground(Colors.lightGray);

		registerButton.getStyle().setAlignment((byte) 2);
		registerButton.getStyle().setMargins(0, 0, 0, 1);
		registerButton.getStyle().setPadding(4);

		registerButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				openRegistration();
			}

		});
		return registerButton;
	}

	/**
	 * A click dismisses the current screen without touching result or state, so the caller still
	 * sees result 0 unless a search set it.
	 */
	private Button2 createBackButton() {

		Style buttonStyle = StyleFactory.getInstance().getStyle("Button");
		buttonStyle.setBackground(ColorPalette.colorForestGreen);
		buttonStyle.setForeground(ColorPalette.colorForestGreen);
		buttonStyle.setPadding(4);
		Icon icon = IconFactory.createIcon('\uE5C4', buttonStyle).setSize(100);
		Button2 backButton = new Button2("Voltar", icon);
		backButton.getStyle().setPadding(4);
		backButton.setIconAlignment(2);
		Style style = backButton.getDefaultStyle();
		Font border = Font.createBorder(64, 0, 8);
		style.setBorder(border);
		style.setForeground(ColorPalette.colorForestGreen);
		style.setBackground(Colors.white);

		style = backButton.getHoverStyle();
		border = Font.createBorder(64, 0, 8);
		style.setBorder(border);
		style.setForeground(Colors.lightGray);
		style.setBackground(Colors.lightGray);

		backButton.getStyle().setPadding(4);

		backButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				Application.getInstance().getScreen().getDismissAction().actionPerformed(null);
			}

		});

		return backButton;
	}

	/**
	 * The location is computed from the switch's own size before pack is called. The switch is
	 * editable only when normal is true. The listener swaps colours on each toggle: gray on light
	 * gray when selected, teal on steel blue when not.
	 */
	private Switch createDialog(final boolean normal) {
		final Switch dialog = new Switch();
		dialog.setLocation(new Point(dialog.getWidth() / 2, dialog.getHeight() / 2));
		dialog.getStyle().setBackground(ColorPalette.colorSteelBlue);
		dialog.getStyle().setForeground(ColorPalette.colorTeal);
		dialog.pack();
		dialog.setEditable(normal);

		dialog.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {

				if (dialog.isSelected()) {
					dialog.getStyle().setBackground(Colors.lightGray);
					dialog.getStyle().setForeground(Colors.gray);
				} else {
					dialog.getStyle().setBackground(ColorPalette.colorSteelBlue);
					dialog.getStyle().setForeground(ColorPalette.colorTeal);
				}
			}

		});
		return dialog;
	}

	/**
	 * Returns the text untrimmed when it has any non-blank character; returns "" for null or
	 * whitespace-only text.
	 */
	public String getCardNumber() {
		if (cardNumberField.getText() != null && cardNumberField.getText().trim().length() > 0) {
			return cardNumberField.getText();
		} else {
			return "";
		}
	}

	/**
	 * Same test as getCardNumber, but the text is wrapped in single quotes for the search call, so
	 * "123" becomes "'123'". Blank input gives "" with no quotes.
	 */
	public String getQuotedCardNumber() {
		if (cardNumberField.getText() != null && cardNumberField.getText().trim().length() > 0) {
			return "'" + cardNumberField.getText() + "'";
		} else {
			return "";
		}
	}

	public String getPatientName() {
		if (patientNameField.getText() != null && patientNameField.getText().trim().length() > 0) {
			return patientNameField.getText();
		} else {
			return "";
		}
	}

	public RecordSet getAdmissions() {
		return admissions;
	}

	public String getAdmissionNumber() {
		if (admissionField.getText() != null && admissionField.getText().trim().length() > 0) {
			return admissionField.getText();
		} else {
			return "";
		}
	}

	/**
	 * Order matters here. enterprise and multiEnterprise must be set before the fields load their
	 * lists. loadContracts and loadServiceProviders run during construction and may reach the
	 * network or show error boxes. buildMainDialog must run before filterPanel is added to the
	 * content.
	 */
	public AdmissionPanel(String title, RecordSet contracts, boolean searchOnConfirm, RecordSet previousAdmissions) {

		setTitle(title);
		enterprise = new Session2(-1L, "");
		this.searchOnConfirm = searchOnConfirm;
		this.previousAdmissions = previousAdmissions;


		hasHealthProvider = IwMobileApp.getInstance().canSync(new Session2(-1L, ""));
		hasRegisterOption = IwMobileApp.getInstance().isAdmissionInsertBlocked();

		String tmp = CacheManager.getSystemParameterOrDefault("SYS_MULTI_ENTERPRISE", "0");
		// Any value other than "1", including the default "0", gives false.
		multiEnterprise = tmp.equals("1") ? true : false;

		this.contracts = contracts;

		this.searchButton = createSearchButton();
		this.backButton = createBackButton();
		this.registerButton = createRegisterButton();

		admissionField = cardSearchModel.createInputDialogWithOptions("Nº Atendimento", true, false);
		admissionField.getInputField().setColumns(2);

		patientNameField = cardSearchModel.createInputDialogWithOptions("Nome do Paciente", true, false);
		cardNumberField = cardSearchModel.createInputDialogWithOptions("Nº Carteira", true, false);

		statusField = cardSearchModel.createDialog(enterprise, "Status", "K_CAP_ADMISSION_STATUS", true);
		zoneField = cardSearchModel.createDialog(enterprise,"Cod. Zoneamento","K_GLB_ZONECODE",true);

		contractField = cardSearchModel.createListDialogWithFlags("Contrato", this.loadContracts(), true, false);

		// The label follows the provider source: "Filial" in multi-enterprise mode, "Tipo de
		// Serviço" otherwise.
		serviceTypeField = cardSearchModel.createListDialogWithFlags((multiEnterprise ? "Filial" : "Tipo de Serviço"), this.loadServiceProviders(), true, true);

		buildMainDialog();

		contentPanel = new Panel(BoxLayout.createDefault());
		contentPanel.setOpaque(true);

		contentPanel.getStyle().setAlignment((byte) 2);
		contentPanel.getStyle().setMargins(0, 0, 1, 1);

		contentPanel.add(admissionField);
		contentPanel.add(patientNameField);
		contentPanel.add(cardNumberField);
		contentPanel.add(contractField);
		contentPanel.add(serviceTypeField);
		contentPanel.add(zoneField);
		contentPanel.add(statusField);

		// Without a health provider the switch is never shown, and getHealthOptionFlag returns
		// null.
		if (hasHealthProvider) {
			contentPanel.add(filterPanel);
		}

		Panel buttonsPanel = new Panel(new FlowLayout(4));
		buttonsPanel.getStyle().setAlignment((byte) 2);
		buttonsPanel.getStyle().setMargins(2, 2, 0, 0);

		searchButton.getStyle().setAlignment((byte) 2);
		backButton.getStyle().setAlignment((byte) 2);
		registerButton.getStyle().setAlignment((byte) 2);
		registerButton.getStyle().setMargins(0, 0, 2, 2);

		searchButton.getStyle().setMargins(0, 0, 2, 2);
		backButton.getStyle().setMargins(0, 0, 2, 2);

		buttonsPanel.add(searchButton);

		if (hasRegisterOption && !searchOnConfirm) {
			buttonsPanel.add(registerButton);
		}
		buttonsPanel.add(backButton);

		Panel buttonsContainer = new Panel(new BorderLayout());
		Border topBorder = Border.create(1, Colors.lightGray);
		Border emptyBorder = Border.empty();
		// Only the top edge gets a visible line, which separates the buttons from the fields.
		buttonsContainer.getStyle().setStyleProperties(Border.combine(topBorder, emptyBorder, emptyBorder, emptyBorder));
		buttonsContainer.getStyle().setAlignment((byte) 2);
		buttonsContainer.getStyle().setMargins(0, 0, 3, 3);

		buttonsContainer.addToRegion("Center", buttonsPanel);

		BorderLayout baseLayout = new BorderLayout();

		setLayout(baseLayout);

		this.addToRegion("Center", contentPanel);
		this.addToRegion("South", buttonsContainer);
	}

	/**
	 * Returns "-1" when no contract is chosen; otherwise returns the chosen ID as text.
	 */
	public String getContractId() {
		return contractField.getValue() != null ? contractField.getValue().toString() : "-1";
	}

	/**
	 * Returns "-1" when nothing is chosen; otherwise returns the chosen provider ID as text.
	 */
	public String getServiceTypeId() {
		return serviceTypeField.getValue() != null ? serviceTypeField.getValue().toString() : "-1";
	}

	/**
	 * This value is passed to the search as is, including null.
	 */
	public String getHealthOptionFlag() {
		if (hasHealthProvider) {
			return mainDialog.isChecked() ? "1" : "0";
		} else {
			return null;
		}
	}

	/**
	 * Returns the selected position in the status list as decimal text, not a value taken from the
	 * list entry.
	 */
	public String getStatusCode() {
		return new Integer(statusField.getIndex()).toString();
	}

	/**
	 * Returns the selected position in the zone list as decimal text.
	 */
	public String getZoneCode() {
		return new Integer(zoneField.getIndex()).toString();
	}

	public int getResult() {
		return result;
	}

	public int getState() {
		return state;
	}

}
