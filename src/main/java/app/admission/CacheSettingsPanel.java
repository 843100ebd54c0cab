/*
 * Builds a screen for setting up an offline cache download and starting it. The user picks whether
 * to load images and a cache type; for one type they also hand-pick patients, and they always
 * choose templates. The constructor creates the widgets, loads the template choices from the
 * service and lays out a scrollable form above a footer with start and back buttons. A change of
 * type reaches onChanged, which either enables the patient buttons and clears the selection, or
 * disables them and fills the patients from the service. The patients and templates record sets
 * hold the current choices: selection screens replace them and search merges into them. Start
 * checks a patients × templates limit, passes the chosen ids to OfflineCache and then queues a
 * back navigation.
 */
package app.admission;

import api.DataField;
import api.DataSetBuilder;
import api.Record;
import api.RecordSet;
import api.ServiceException;
import api.Session2;
import api.Session2;
import app.model.DialogFactory;
import app.model.DialogFactory.EditDialog;
import app.model.DialogFactory.InputDialog;
import app.model.DialogFactory.MapSelectDialog;
import app.model.DialogFactory.ToggleDialog;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.ItemSelector;
import app.pdf.ItemSelectorListener;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import com.iw.mobile.OfflineCache;
import events.ActionEvent;
import events.ActionListener;
import graphics.Colors;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import layouts.GridLayout;
import layouts.BorderLayout;
import layouts.BoxLayout;
import styles.Style;
import styles.Border;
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

// Configurar cache no celular
public class CacheSettingsPanel extends StatusPanel implements ItemSelectorListener {
	/**
	 * Current patient choice, null until first set; every record built or merged here carries a
	 * Long "ID" and a "Name", and getPatientIds reads only "ID".
	 */
	private RecordSet patients;
	/**
	 * Current template choice, a subset of templateRows; stays null until the template screen or
	 * startProcessing creates it.
	 */
	private RecordSet templates;
	public final int noneState = 0;
	public final int selectedState = 1;
	/**
	 * Set to 1 by the callback that executeCache queues once the cache has been started.
	 */
	private int dataLoaded = 0;
	private DialogFactory componentFactory = new DialogFactory();
	/**
	 * Session handed to the type selector and to both multi-select screens, built from -1L and an
	 * empty string.
	 */
	Session2 context;
	/**
	 * Start and back are disabled together when processing begins, so the user cannot leave or
	 * restart mid-run.
	 */
	private Button2 startButton;
	private Button2 backButton;
	private EditDialog wifiNotice;
	private ToggleDialog loadImagesCheckbox;
	private MapSelectDialog cacheTypeCombo;
	/**
	 * Maps record field keys to column headers for the patient list; LinkedHashMap keeps insertion
	 * order, so the ID column comes before the name column.
	 */
	private LinkedHashMap<String, String> patientColumns;
	private InputDialog patientsLabel;
	private Button2 searchPatientsButton;
	private Button2 selectPatientsButton;
	private LinkedHashMap<String, String> templateColumns;
	private InputDialog templatesLabel;
	/**
	 * Every template the service returned for the current user, offered as rows on the template
	 * screen, while templates holds the ones picked.
	 */
	private RecordSet templateRows;
	private Button2 selectTemplatesButton;
	private Panel mainPanel;

	/**
	 * Painel de configuração do cache offline
	 * 
	 * @param title Título da tela
	 */
	public CacheSettingsPanel(String title) {
		super();
		setTitle(title);
		context = new Session2(-1L, "");
		startButton = createStartButton();
		backButton = createBackButton();

		// Constroi os componentes de tela
		wifiNotice = componentFactory.createEdit("", false);
		wifiNotice.setText("Execute essa operação somente quando estiver conectado em uma internet rápida via WiFi.");
		loadImagesCheckbox = componentFactory.createToggle("Carregar Imagens", true, false);
		cacheTypeCombo = componentFactory.createMapSelect(context, "Tipo de Cache", "K_CAP_MOBILE_CACHEOFFLINE_TYPE", true, true);
		// Passes this panel, which implements ItemSelectorListener, to the selector; onChanged
		// then checks the source against the selector's map before acting.
		cacheTypeCombo.addItem(this);
		try {
			// Desenha o painel para pegar o paciente
			patientColumns = new LinkedHashMap<String, String>();
			patientColumns.put("ID", "Nº Internação");
			patientColumns.put("Name", "Nome");
			patientsLabel = componentFactory.createInput("Pacientes", false);
			patientsLabel.setText("Nenhum selecionado.");
			searchPatientsButton = createSearchButton();
			selectPatientsButton = createSelectPatientsButton();
			// Fora do tipo 3 a pesquisa e a seleção de pacientes ficam desabilitadas
			if (cacheTypeCombo.getIndex() != 3) {
				searchPatientsButton.setEnabled(false);
				searchPatientsButton.getStyle().setFgColor(Colors.gray);
				searchPatientsButton.getStyle().setBgColor(Colors.gray);
				selectPatientsButton.setEnabled(false);
				selectPatientsButton.getStyle().setFgColor(Colors.gray);
				selectPatientsButton.getStyle().setBgColor(Colors.gray);
				patientsLabel.setText("");
			}
		} catch (Exception exception) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao obter os serviços adicionais.\n[" + exception.getMessage() + "]");
		}
		try {
			// Desenha o painel para pegar os templates
			templateColumns = new LinkedHashMap<String, String>();
			templateColumns.put("ID", "ID");
			templateColumns.put("Name", "Nome");
			templatesLabel = componentFactory.createInput("Templates", false);
			templatesLabel.setText("Nenhum selecionado.");
			// loadTemplates reports its own errors in a dialog and falls back to an empty set.
			templateRows = loadTemplates();
			selectTemplatesButton = createSelectTemplatesButton();
		} catch (Exception exception) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao obter os serviços adicionais.\n[" + exception.getMessage() + "]");
		}
		// When the selector holds exactly three entries, index 2 is chosen before the form is laid
		// out.
		if (cacheTypeCombo.getMap().getItemCount() == 3)
			cacheTypeCombo.setIndex(2);

		mainPanel = new Panel(BoxLayout.create());
		mainPanel.setScrollable(true);
		mainPanel.getStyle().setPaddingUnit((byte) 2);
		mainPanel.getStyle().setPadding(0, 0, 1, 1);
		mainPanel.add(wifiNotice);
		mainPanel.add(loadImagesCheckbox);
		mainPanel.add(cacheTypeCombo);
		// Search and select sit side by side in a one-row, two-column grid next to the patient
		// label that later shows the selection count.
		Panel patientButtons = new Panel(new GridLayout(1, 2));
		patientButtons.addComponent(searchPatientsButton);
		patientButtons.addComponent(selectPatientsButton);
		mainPanel.add(BorderLayout.wrap(patientsLabel, patientButtons, null));
		// A one-cell grid keeps the single template button sized like the patient buttons above
		// it.
		Panel templateButtons = new Panel(new GridLayout(1, 1));
		templateButtons.addComponent(selectTemplatesButton);
		mainPanel.add(BorderLayout.wrap(templatesLabel, templateButtons, null));

		// Barra inferior com os botões de ação
		Panel actionButtons = new Panel(new GridLayout(1, 4));
		Style actionStyle = actionButtons.getStyle();
		actionStyle.setPaddingUnit((byte) 2);
		actionStyle.setPadding(1, 1, 1, 1);
		// Empty buttons fill the outer two of the four cells, so start and back take the middle
		// two.
		actionButtons.add(new Button2(""));
		actionButtons.add(startButton);
		actionButtons.add(backButton);
		actionButtons.add(new Button2(""));
		Panel footer = new Panel(new BorderLayout());
		Border line = Border.line(1, Colors.lightGray);
		Border empty = Border.empty();
		// Only the first side of the compound border draws the light grey line; the other three
		// sides are empty.
		footer.getStyle().setBorder(Border.compound(line, empty, empty, empty));
		footer.getStyle().setPaddingUnit((byte) 2);
		footer.getStyle().setPadding(0, 0, 3, 3);
		footer.place("Center", actionButtons);
		setLayout(new BorderLayout());
		place("Center", mainPanel);
		place("South", footer);
	}

	/**
	 * Appends each record of rs whose "ID" is not yet in patients; a null rs does nothing and a
	 * null patients becomes an empty set first. Example: patients {5, 7} merged with rs {7, 9}
	 * gives {5, 7, 9}. Because added records join the list being scanned, a second 9 in rs is also
	 * skipped.
	 */
	private void mergePatients(RecordSet rs) {
		if (rs == null)
			return;
		if (patients == null)
			patients = new RecordSet();
		boolean exists;
		for (Record r2 : rs.records) {
			exists = false;
			for (Record r : patients.records) {
				// Unboxes both values before comparing, since == on two Long objects compares
				// references, not numbers.
				if (((Long) r2.getField("ID").getValue()).longValue() == ((Long) r.getField("ID").getValue()).longValue()) {
					exists = true;
					break;
				}
			}
			if (!exists)
				patients.add(r2);
		}

	}

	/**
	 * Builds the patient search button: an accent-coloured glyph icon over the "Pesq." text,
	 * pressed and disabled looks, a rounded translucent border, and a click handler that runs
	 * searchPatients.
	 */
	private Button2 createSearchButton() {
		// This style colours only the icon; the button's own normal style is set at the end.
		Style searchButtonStyle = StyleFactory.getInstance().getStyle("Button");
		searchButtonStyle.setFgColor(ColorPalette.ACCENT);
		searchButtonStyle.setBgColor(ColorPalette.ACCENT);
		searchButtonStyle.setAlignment(4);
		Icon searchIcon = IconFactory.fromGlyph('\ue8b6', searchButtonStyle).withSize(100);
		Button2 button = new Button2("Pesq.", searchIcon);
		button.setTextPosition(2);
		Style s = button.getPressedStyle();
		s.setFont(Font.create(64, 0, 8));
		s.setBgColor(ColorPalette.ACCENT);
		s.setFgColor(Colors.lightGray);
		// The disabled look is grey on grey; the constructor and onChanged also grey the normal
		// style whenever they disable the button.
		s = button.getDisabledStyle();
		s.setFont(Font.create(64, 0, 8));
		s.setBgColor(Colors.lightGray);
		s.setFgColor(Colors.lightGray);
		button.getStyle().setAlignment(4);
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				searchPatients();
			}
		});
		// The normal style is set after the listener, giving foreground and background palette
		// colours at transparency 70 inside a rounded border.
		s = button.getStyle();
		Stroke b = new Stroke(2.0F, 2, 0, 1.0F);
		s.setBorder(RoundRectBorder.create().withColor(0).withOpacity(10).withBorder(b));
		s.setMarginUnit((byte) 2);
		s.setMargin(0, 0, 1, 1);
		s.setPaddingUnit((byte) 2);
		s.setPadding(1, 1, 1, 0);
		s.setFgColor(ColorPalette.FOREGROUND);
		s.setBgColor(ColorPalette.BACKGROUND);
		s.setTransparency(70);
		return button;
	}

	/**
	 * Same styling as the search button, with the "Sel" label and another glyph; a click opens the
	 * multi-select list of patients.
	 */
	private Button2 createSelectPatientsButton() {
		Style searchButtonStyle = StyleFactory.getInstance().getStyle("Button");
		searchButtonStyle.setFgColor(ColorPalette.ACCENT);
		searchButtonStyle.setBgColor(ColorPalette.ACCENT);
		searchButtonStyle.setAlignment(4);
		Icon searchIcon = IconFactory.fromGlyph('\ue6b3', searchButtonStyle).withSize(100);
		Button2 button = new Button2("Sel", searchIcon);
		button.setTextPosition(2);
		Style s = button.getPressedStyle();
		s.setFont(Font.create(64, 0, 8));
		s.setBgColor(ColorPalette.ACCENT);
		s.setFgColor(Colors.lightGray);
		s = button.getDisabledStyle();
		s.setFont(Font.create(64, 0, 8));
		s.setBgColor(Colors.lightGray);
		s.setFgColor(Colors.lightGray);
		button.getStyle().setAlignment(4);
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				openPatientSelection();
			}
		});
		s = button.getStyle();
		Stroke b = new Stroke(2.0F, 2, 0, 1.0F);
		s.setBorder(RoundRectBorder.create().withColor(0).withOpacity(10).withBorder(b));
		s.setMarginUnit((byte) 2);
		s.setMargin(0, 0, 1, 1);
		s.setPaddingUnit((byte) 2);
		s.setPadding(1, 1, 1, 0);
		s.setFgColor(ColorPalette.FOREGROUND);
		s.setBgColor(ColorPalette.BACKGROUND);
		s.setTransparency(70);
		return button;
	}

	/**
	 * Same styling as the patient select button; a click opens the template multi-select list.
	 */
	private Button2 createSelectTemplatesButton() {
		Style searchButtonStyle = StyleFactory.getInstance().getStyle("Button");
		searchButtonStyle.setFgColor(ColorPalette.ACCENT);
		searchButtonStyle.setBgColor(ColorPalette.ACCENT);
		searchButtonStyle.setAlignment(4);
		Icon searchIcon = IconFactory.fromGlyph('\ue6b3', searchButtonStyle).withSize(100);
		Button2 button = new Button2("Sel", searchIcon);
		button.setTextPosition(2);
		Style s = button.getPressedStyle();
		s.setFont(Font.create(64, 0, 8));
		s.setBgColor(ColorPalette.ACCENT);
		s.setFgColor(Colors.lightGray);
		s = button.getDisabledStyle();
		s.setFont(Font.create(64, 0, 8));
		s.setBgColor(Colors.lightGray);
		s.setFgColor(Colors.lightGray);
		button.getStyle().setAlignment(4);
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				openTemplateSelection();
			}
		});
		s = button.getStyle();
		Stroke b = new Stroke(2.0F, 2, 0, 1.0F);
		s.setBorder(RoundRectBorder.create().withColor(0).withOpacity(10).withBorder(b));
		s.setMarginUnit((byte) 2);
		s.setMargin(0, 0, 1, 1);
		s.setPaddingUnit((byte) 2);
		s.setPadding(1, 1, 1, 0);
		s.setFgColor(ColorPalette.FOREGROUND);
		s.setBgColor(ColorPalette.BACKGROUND);
		s.setTransparency(70);
		return button;
	}

	/**
	 * Builds "Voltar"; unlike the three form buttons it also sets a selected style and has no
	 * rounded border.
	 */
	private Button2 createBackButton() {
		Style style = StyleFactory.getInstance().getStyle("Button");
		style.setFgColor(ColorPalette.ACCENT);
		style.setBgColor(ColorPalette.ACCENT);
		style.setAlignment(4);

		Icon leftArrowIcon = IconFactory.fromGlyph('\ue5c4', style).withSize(100);
		Button2 button1 = new Button2("Voltar", leftArrowIcon);
		button1.getStyle().setAlignment(4);
		button1.setTextPosition(2);

		Style s = button1.getPressedStyle();
		s.setFont(Font.create(64, 0, 8));
		s.setBgColor(ColorPalette.ACCENT);
		s.setFgColor(Colors.white);
		s = button1.getDisabledStyle();
		s.setFont(Font.create(64, 0, 8));
		s.setBgColor(Colors.lightGray);
		s.setFgColor(Colors.lightGray);
		s = button1.getSelectedStyle();
		s.setFont(Font.create(64, 0, 8));
		s.setBgColor(Colors.lightGray);
		s.setFgColor(Colors.lightGray);
		button1.getStyle().setAlignment(4);
		button1.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Looks up the screen on display at click time and fires its back action, so the
				// button acts on whichever screen holds it.
				Screen s = Application.getInstance().getCurrentScreen();
				s.getBackAction().actionPerformed(null);
			}
		});

		return button1;
	}

	/**
	 * Builds "Iniciar", with extra padding on one side; a click runs startProcessing.
	 */
	private Button2 createStartButton() {
		Style style = StyleFactory.getInstance().getStyle("Button");
		style.setFgColor(ColorPalette.ACCENT);
		style.setBgColor(ColorPalette.ACCENT);
		style.setAlignment(4);
		Icon iconPlay = IconFactory.fromGlyph('\uea50', style).withSize(100);
		Button2 button = new Button2("Iniciar", iconPlay);
		button.setTextPosition(2);
		button.getStyle().setAlignment(4);
		Style s = button.getPressedStyle();
		s.setFont(Font.create(64, 0, 8));
		s.setBgColor(ColorPalette.ACCENT);
		s.setFgColor(Colors.white);
		s = button.getDisabledStyle();
		s.setFont(Font.create(64, 0, 8));
		s.setBgColor(Colors.lightGray);
		s.setFgColor(Colors.lightGray);
		s = button.getSelectedStyle();
		s.setFont(Font.create(64, 0, 8));
		s.setBgColor(Colors.lightGray);
		s.setFgColor(Colors.lightGray);
		button.getStyle().setPaddingUnit((byte) 2);
		button.getStyle().setPadding(0, 0, 0, 1);
		button.getStyle().setAlignment(4);
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				startProcessing();
			}
		});
		return button;
	}

	private void startProcessing() {

		// Valida a quantidade máxima configurada

		if (patients == null)
			patients = new RecordSet();
		// Null selections become empty sets, so the count check and the id getters below can read
		// records without a null check.
		if (templates == null)
			templates = new RecordSet();

		// A negative value skips the limit. Example: a limit of 20 with 4 patients and 6 templates
		// gives 24, so the message is shown and nothing starts; 4 × 5 = 20 passes. Empty
		// selections give 0 and always pass.
		int config = IwMobileApp.getInstance().parseTagId();
		if (config > -1) {
			int patientsCount = patients.records.size();
			int templatesCount = templates.records.size();
			int maxCount = patientsCount * templatesCount;
			if (config < maxCount) {
				MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "nº pacientes x nº templates ( " + maxCount + " ) não pode ser maior do que " + config);
				return;
			}

		}

		// The buttons are disabled through runLater, so the change waits for a later UI pass
		// instead of happening inline.
		final Runnable callEnableButtons = new Runnable() {
			@Override
			public void run() {
				backButton.setEnabled(false);
				startButton.setEnabled(false);
			}
		};
		Application.getInstance().runLater(callEnableButtons);

		Runnable executeDPC = new Runnable() {
			@Override
			public void run() {
				// The selector index is lowered by one before it reaches OfflineCache, so index 3,
				// the hand-picked patients mode, is sent as type 2.
				executeCache(cacheTypeCombo.getIndex() - 1,
						getPatientIds(), getTemplateIds(), loadImagesCheckbox.isChecked());

			}

		};

		// Called directly, so executeCache runs on the current thread rather than being queued.
		executeDPC.run();
	}

	/**
	 * Fetches the template rows for the logged-in user through queryRecords with method -472. Any
	 * exception, whether from the call or from resolving the username, is shown and leaves the
	 * empty set as the result.
	 */
	private RecordSet loadTemplates() {
		RecordSet templates = new RecordSet();
		try {
			templates = this.queryRecords(-472, IwMobileApp.getInstance().getContext().getUser().getAccount().getUsername());
		} catch (Exception cause) {

			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao obter templates.\n" + cause.getMessage());

		}
		return templates;
	}

	private void openPatientSelection() {
		// The screen is captured before the list opens, so the back action can return to this form
		// afterwards.
		final Screen screen = Application.getInstance().getCurrentScreen();

		if (patients == null)
			patients = new RecordSet();

		// The rows offered are the current patients themselves, and selectMatching marks them by
		// their "ID" field.
		final MultiSelectPanel panel = new MultiSelectPanel(this.context, "Lista de Pacientes", this.patients, patientColumns, new LinkedHashMap<String, String>(), new LinkedHashMap<String, String>());
		panel.selectMatching(this.patients, "ID");
		panel.open();

		String message = IwMobileApp.getInstance().getText("TT_Back");
		Action back = new Action(message) {
			@Override
			public void actionPerformed(ActionEvent evt) {
				int res = panel.getResult();
				// A result of 1 replaces the selection and refreshes the label; any other result
				// keeps the earlier selection. The form is shown again in both cases.
				if (res == 1) {
					patients = panel.getSelection();
					updatePatientCount();
				}
				screen.show();
			}
		};
		panel.setBackAction(back);
	}

	private void openTemplateSelection() {
		final Screen screen = Application.getInstance().getCurrentScreen();

		if (templates == null)
			templates = new RecordSet();

		// Rows come from templateRows, the full list loaded at construction, and the current
		// templates are marked by "ID".
		final MultiSelectPanel panel = new MultiSelectPanel(this.context, "Lista de Templates", this.templateRows, templateColumns, new LinkedHashMap<String, String>(), new LinkedHashMap<String, String>());
		panel.selectMatching(this.templates, "ID");
		panel.open();

		String message = IwMobileApp.getInstance().getText("TT_Back");
		Action back = new Action(message) {
			@Override
			public void actionPerformed(ActionEvent evt) {
				int res = panel.getResult();
				if (res == 1) {
					templates = panel.getSelection();
					updateTemplateCount();
				}
				screen.show();
			}
		};
		panel.setBackAction(back);
	}

	/**
	 * Sets the patient label from the count: null or empty gives "Nenhum selecionado.", one gives
	 * "1 selecionado.", and three gives "3 selecionados.".
	 */
	private void updatePatientCount() {
		if (patients == null || patients.records.isEmpty()) {
			patientsLabel.setText("Nenhum selecionado.");

		} else {
			int l = patients.records.size();
			if (l == 1)
				patientsLabel.setText("1 selecionado.");
			else
				patientsLabel.setText(l + " selecionados.");
		}
	}

	/**
	 * Same wording rules as updatePatientCount, applied to the template choice.
	 */
	private void updateTemplateCount() {
		if (templates == null || templates.records.isEmpty()) {
			templatesLabel.setText("Nenhum selecionado.");

		} else {
			int l = templates.records.size();
			if (l == 1)
				templatesLabel.setText("1 selecionado.");
			else
				templatesLabel.setText(l + " selecionados.");
		}
	}

	/**
	 * Resets patients, then rebuilds it from the method -80 query for the current user. A null or
	 * empty response leaves it empty; an exception is shown and keeps whatever records were added
	 * before it.
	 */
	private void loadPatients(int cacheTypeIndex) {
		patients = new RecordSet();
		try {
			RecordSet response = this.queryRecords(-80, IwMobileApp.getInstance().getContext().getUser().getAccount().getUsername());
			if (response != null && !response.records.isEmpty()) {
				patients = new RecordSet();
				for (Record r : response.records) {
					// Service column names are mapped to "ID" and "Name", the shape that the
					// selection list, mergePatients and getPatientIds expect.
					Long ID = (Long) r.getField("IDADMISSION").getValue();
					String name = r.getField("PATIENTNAME").asString();

					DataField field = new DataField("ID", "Long", ID);
					DataField field2 = new DataField("Name", "String", name);
					Record record = new Record();
					record.add(field);
					record.add(field2);
					patients.add(record);
				}
			}
		} catch (Exception cause) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao obter pacientes.\n" + cause.getMessage());
		}

	}

	/**
	 * Patient search needs a connection; without one it shows a notice and returns before any
	 * screen opens.
	 */
	private void searchPatients() {
		if (!IwMobileApp.getInstance().isConnected()) {
			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Parece que você está sem uma conexão confiável com a internet. A pesquisa do paciente não poderá ser realizada.");
			return;
		}

		final Screen screen = Application.getInstance().getCurrentScreen();
		RecordSet match = new RecordSet();
		// Starts with an empty match set and passes the current patients, which may be null if the
		// type has never changed.
		final AdmissionPanel p = new AdmissionPanel("Busca de Pacientes", match, true, this.patients);

		String title = localize("TT_Back");
		Action back = new Action(title) {
			@Override
			public void actionPerformed(ActionEvent screenAction) {
				int res = p.getState();
				if (res == 1) {

					RecordSet psl = p.getAdmissions();
					// Merges rather than replaces, so repeated searches add up and patients
					// already present by ID are not added twice.
					mergePatients(psl);
					updatePatientCount();
				}
				screen.show();
			}

		};
		p.setBackAction(back);
		p.open();

	}

	/**
	 * Hands type, image flag and id arrays to the shared OfflineCache, then queues a callback that
	 * marks data as loaded and fires the back action of the screen on display, leaving this form.
	 */
	public void executeCache(int type, Long[] patients, Long[] templates, boolean loadImages) {
		OfflineCache cache = OfflineCache.getInstance();
		cache.start(type, loadImages, patients, templates);

		final Runnable callBackDPCExec = new Runnable() {
			@Override
			public void run() {
				dataLoaded = 1;

				Screen screen = Application.getInstance().getCurrentScreen();
				screen.getBackAction().actionPerformed(null);
			}
		};
		Application.getInstance().runLater(callBackDPCExec);
	}

	@Override
	public void onChanged(ItemSelector is) {
		// Reacts only when the source is the cache type selector's map; other selectors are
		// ignored.
		if (is == cacheTypeCombo.getMap()) {
			if (cacheTypeCombo.getIndex() == 3) {
				searchPatientsButton.setEnabled(true);
				selectPatientsButton.setEnabled(true);
				searchPatientsButton.getStyle().setFgColor(ColorPalette.FOREGROUND);
				searchPatientsButton.getStyle().setBgColor(ColorPalette.BACKGROUND);
				selectPatientsButton.getStyle().setFgColor(ColorPalette.FOREGROUND);
				selectPatientsButton.getStyle().setBgColor(ColorPalette.BACKGROUND);
				// Entering the hand-pick mode discards any earlier patients and shows "Nenhum
				// selecionado.".
				patients = new RecordSet();
				updatePatientCount();
			} else {
				searchPatientsButton.setEnabled(false);
				selectPatientsButton.setEnabled(false);
				searchPatientsButton.getStyle().setFgColor(Colors.gray);
				searchPatientsButton.getStyle().setBgColor(Colors.gray);
				selectPatientsButton.getStyle().setFgColor(Colors.gray);
				selectPatientsButton.getStyle().setBgColor(Colors.gray);
				patientsLabel.setText("");
				// In every other mode the patients come from the service, while the label stays
				// blank.
				loadPatients(cacheTypeCombo.getIndex());
			}
			// Repaints both buttons so the colour change shows at once.
			searchPatientsButton.repaint();
			selectPatientsButton.repaint();
		}
	}

	/**
	 * The method number is sent as KeyIndex, and the username is the only filter. A
	 * ServiceException is printed, shown in an error dialog and turned into an empty set.
	 */
	public RecordSet queryRecords(int method, String username) {

		// The filter holds a single USERNAME field; the service call receives it as rsFilter.
		RecordSet rs = DataSetBuilder.build(new DataField[] { new DataField("USERNAME", "String", username) });
		try {
			// Parametros de entrada
			Map<String, Object> parameters = new HashMap<String, Object>();
			// ID, FormID and the empty rsInput are the same for every call; only KeyIndex and the
			// username differ between callers.
			parameters.put("ID", 0L);
			parameters.put("FormID", 172L);
			parameters.put("KeyIndex", method);
			parameters.put("rsFilter", rs);
			parameters.put("rsInput", new RecordSet());
			// Executa ação contra o bo em questão e retorna o resultado
			return (RecordSet) IwMobileApp.getInstance().getService().call("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecordSql", parameters)
					.get("rsResult");
		} catch (ServiceException e) {
			System.out.println(e.getMessage());
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao consultar o serviço.\n" + e.getMessage());
			return new RecordSet();
		}
	}

	/**
	 * Collects the Long "ID" of each patient in list order; for IDs 12 and 40 it returns {12, 40},
	 * and for an empty set a zero-length array. patients must not be null, which startProcessing
	 * ensures.
	 */
	public Long[] getPatientIds() {
		List<Object> matches = new ArrayList<Object>();
		int index = 0;
		for (Iterator<Record> it = this.patients.records.iterator(); it.hasNext();) {
			Record r = it.next();
			// index always equals the list size, so each insert lands at the end, just as a plain
			// add would.
			matches.add(index++, (Long) r.getField("ID").getValue());
		}
		return (Long[]) matches.toArray(new Long[matches.size()]);

	}

	/**
	 * Same collection as getPatientIds over the templates choice, which startProcessing also makes
	 * non-null first.
	 */
	public Long[] getTemplateIds() {
		List<Object> matches = new ArrayList<Object>();
		int index = 0;
		for (Iterator<Record> it = this.templates.records.iterator(); it.hasNext();) {
			Record r = it.next();
			matches.add(index++, (Long) r.getField("ID").getValue());
		}
		return (Long[]) matches.toArray(new Long[matches.size()]);

	}

}
