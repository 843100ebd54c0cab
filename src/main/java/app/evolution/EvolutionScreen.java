/*
 * Builds an evolution-entry screen that shows a SelectionController form inside a badge menu
 * chosen by the app's online state at each rebuild. The constructor sets evolutionId and
 * saveHandler before initMenus creates the form, and the form exists before loadInitialContent
 * calls rebuildContent, which reads both. Menu actions open the summary record for evolutionId,
 * run the settings action, save through the supplied handler, or save and reload partial form
 * values in OfflineCache keyed by the form's ficha and patient ids. Settings, partial save and a
 * confirmed partial reload all end in rebuildContent, so the menu is rebuilt with a fresh online
 * check.
 */
package app.evolution;

import api.ApiClient;
import app.admission.StatusPanel;
import app.admission.SummaryRecordScreen;
import app.pdf.SelectionController;
import app.pdf.SettingsHandler;
import app.record.RecordSaveListener;
import toast.Toast;
import com.iw.mobile.IwMobileApp;
import com.iw.mobile.OfflineCache;
import java.util.HashMap;

public class EvolutionScreen extends StatusPanel{
	/**
	 * Each createOnlineMenu or createOfflineMenu call reassigns these, so they refer to the
	 * buttons of the most recently built badge; only createOnlineMenu sets fichaOnlineButton.
	 */
	private components.Badge settingsButton, fichaOfflineButton, fichaOnlineButton,saveButton, savePartialButton, reloadPartialButton, onlineMenu, offlineMenu;
	private ui.Button backButton;
	private ui.Panel contentPanel;
	private SelectionController form;

	private int buttonWidth = 80;
	private int buttonHeight = 80;
	private int paddingHorizontal = 5;
	private int paddingVertical = 5;
	private int iconSize = 80;
	private int onlineColor = 0xFF;
	private int offlineColor = 0xC90909;

	private int partialColor = 0x13AF5F;


	/**
	 * Id that the summary-record actions load and open; getAdmissionId returns it as well.
	 */
	long evolutionId;
	/**
	 * Kept so rebuildContent can pass it to the menu builders; the save buttons need it to be an
	 * EvolutionBaseScreen.SaveListener or a RecordSaveListener.
	 */
	events.ActionListener saveHandler;
	
	public EvolutionScreen(long evolutionId, events.ActionListener saveHandler) {
		super();
		Bb(localize("TT_Add_Evoulution"));
		this.evolutionId = evolutionId;
		this.saveHandler = saveHandler;
		IwMobileApp.getInstance().showDebugMenu(this, 1);
		initMenus(saveHandler);
		loadInitialContent();
		initExtras();
	}

	private void initExtras(){
	}
	
	private void initMenus(final events.ActionListener saveHandler) {
		form = createForm();

		
		backButton = createBackButton();
		onlineMenu = createOnlineMenu(saveHandler);
		offlineMenu = createOfflineMenu(saveHandler);
	}
	
	
	/**
	 * Each call builds a new panel around the form and a new badge for the current online state,
	 * then places the badge's s8 result under "Center"; any previous content panel gets B8 before
	 * it is replaced.
	 */
	final void rebuildContent(){
		if(contentPanel != null)
			contentPanel.B8();
		
		contentPanel = new ui.Panel(new layouts.GridLayout(1,1));
		contentPanel.i7(form);
		B8();
		V8(new layouts.BorderLayout());
		// Online state is read here rather than cached, so each rebuild can switch between the two
		// menus.
		if(IwMobileApp.getInstance().isOnline())
			j7("Center", createOnlineMenu(saveHandler).s8(contentPanel));
		else
			j7("Center", createOfflineMenu(saveHandler).s8(contentPanel));

	}
	
	/**
	 * When the cache returns null for this ficha and patient pair, the form keeps its current
	 * values.
	 */
	final void loadPartialData(){
		//load data from OfflineCache
		String fichaId = form.getFichaId();
		String patientId = form.getPatientId();
		HashMap<String,String> data = OfflineCache.getInstance().getPartialEvolutions(fichaId, patientId);
		if(data != null){
			form.setValues(data);
		}
	}
	
	
	/**
	 * Uses as its key the same ficha id and patient id pair that loadPartialData looks up.
	 */
	final void savePartialData(){
		//packs selection controller data and stores into offline cache
		String fichaId = form.getFichaId();
		String patientId = form.getPatientId();
		
		HashMap<String, String> data = form.getValues();
		OfflineCache.getInstance().addPartialEvolution(fichaId, patientId, data);
	}
	
	/**
	 * id must parse as a long or parseLong throws NumberFormatException; the menu actions pass ""
	 * + evolutionId, so 123 becomes "123". The summary screen gets a localized back action that
	 * calls Kb on this screen, and only then is Ib called on it.
	 */
	final void openEvolution(String id, boolean isOnline){
		SummaryRecordScreen scr = new SummaryRecordScreen(Long.parseLong(id),isOnline );
		String backText = localize("TT_Back");
		scr.kb(new ui.Action(backText){

			@Override
			public void g(events.ActionEvent e){
				EvolutionScreen.this.Kb();	
			}
		});
		
		scr.Ib();

	}
	
	private ui.Button createBackButton(){
		ui.Button btn = new ui.Button("Voltar");
		// the button's action comes from the back command set in kb
		btn.t(evt -> {
		});
		return btn;
	}
	
	private components.Badge createOfflineMenu(final events.ActionListener handler){
		components.Badge badge = components.Badge.v8('\uE5CE');
		badge.v2().C0(offlineColor);
		badge.v2().g1(8);
		
		fichaOfflineButton = badge.x8('\uE2C7', "Ficha Sintética Offline");	
		fichaOfflineButton.v2().C0(offlineColor);
		fichaOfflineButton.t(evt -> {
			// Any exception from loadRecord shows its message in an error dialog and returns
			// before openEvolution, so the summary screen opens only after a successful load.
			ApiClient recordService = IwMobileApp.getInstance().getRecordService();
			try {
				recordService.loadRecord(evolutionId);
			} catch (Exception ex) {
				ui.Dialogs.Kc("Erro", ex.getMessage(), "OK", null);
				return;
			}
			openEvolution("" + evolutionId, true);
		});
		
		settingsButton = badge.x8('\uE8B8', "Ajustes");
		settingsButton.v2().C0(offlineColor);
		settingsButton.t(evt -> {
			// Rebuilds afterwards so the menu reflects the online state once the settings action
			// has run.
			new SettingsHandler().getOpenAction().g(null);
			rebuildContent();
		});

		saveButton = badge.x8('\uE161', "Salvar Evolução");
		saveButton.v2().C0(offlineColor);
		saveButton.t(evt -> {
			// The progress dialog is created before the handler runs and gets E9 after it returns;
			// U9's action then fires only when the handler reports isSaved. A handler of neither
			// listener type fails the RecordSaveListener cast with ClassCastException.
			ui.Dialogs progress = new app.widgets.ProgressFactory().f7();
			handler.g(null);
			progress.E9();
			if (handler instanceof EvolutionBaseScreen.SaveListener) {
				if (((EvolutionBaseScreen.SaveListener) handler).isSaved()) {
					U9().g(null);
				}
			} else if (((RecordSaveListener) handler).isSaved()) {
				U9().g(null);
			}
		});

		savePartialButton = badge.x8('\uE161', "Salvar PARCIAL");
		savePartialButton.v2().C0(partialColor);
		savePartialButton.t(evt -> {
			// The snapshot goes to OfflineCache only; saveHandler plays no part in a partial save.
			ui.Dialogs progress = new app.widgets.ProgressFactory().f7();
			savePartialData();
			progress.E9();
			try {
				Toast.make(IwMobileApp.getInstance().getPayload(), "Dados parciais salvos.", 1).show();
			} catch (Exception ex) {
				// the toast is best effort
			}
			rebuildContent();
		});

		reloadPartialButton = badge.x8('\uE8B3', localize("TT_ReloadLastPartial"));
		reloadPartialButton.v2().C0(partialColor);
		reloadPartialButton.t(evt -> {
			// Kc's boolean result gates the reload; declining leaves both the form and the layout
			// untouched.
			if (ui.Dialogs.Kc("Confirmar",
					"O recarregamento da ultima salva\n" + "poderá sobrepor dados que acabaram\n"
					+ "de ser digitados.\n" + "RECARREGAR mesmo assim?\n", localize("TT_Yes"), localize("TT_No"))) {
				ui.Dialogs progress = new app.widgets.ProgressFactory().f7();
				loadPartialData();
				progress.E9();
				try {
					Toast.make(IwMobileApp.getInstance().getPayload(), "Dados parciais recarregados.", 1).show();
				} catch (Exception ex) {
					// the toast is best effort
				}
				rebuildContent();
			}
		});
		
		
		
		return badge;
	}
	
	/**
	 * Offers the same actions as createOfflineMenu in the online color, plus an online summary
	 * button that passes false to openEvolution; the offline summary button keeps the offline
	 * color and still loads the record first.
	 */
	private components.Badge createOnlineMenu(final events.ActionListener handler){
		components.Badge badge = components.Badge.v8('\uE5CE');
		badge.v2().C0(onlineColor);
		badge.v2().g1(8);
		fichaOfflineButton = badge.x8('\uE2C7', "Ficha Sintética Offline");	
		fichaOfflineButton.v2().C0(offlineColor);
		fichaOfflineButton.t(evt -> {
			ApiClient recordService = IwMobileApp.getInstance().getRecordService();
			try {
				recordService.loadRecord(evolutionId);
			} catch (Exception ex) {
				ui.Dialogs.Kc("Erro", ex.getMessage(), "OK", null);
				return;
			}
			openEvolution("" + evolutionId, true);
		});
		fichaOnlineButton = badge.x8('\uE2C7', "Ficha Sintética Online");	
		fichaOnlineButton.v2().C0(onlineColor);
		fichaOnlineButton.t(evt -> openEvolution("" + evolutionId, false));
		
		settingsButton = badge.x8('\uE8B8', "Ajustes");
		settingsButton.v2().C0(onlineColor);
		settingsButton.t(evt -> {
			new SettingsHandler().getOpenAction().g(null);
			rebuildContent();
		});
		saveButton = badge.x8('\uE161', "Salvar Evolução");
		saveButton.v2().C0(onlineColor);
		saveButton.t(evt -> {
			ui.Dialogs progress = new app.widgets.ProgressFactory().f7();
			handler.g(null);
			progress.E9();
			if (handler instanceof EvolutionBaseScreen.SaveListener) {
				if (((EvolutionBaseScreen.SaveListener) handler).isSaved()) {
					U9().g(null);
				}
			} else if (((RecordSaveListener) handler).isSaved()) {
				U9().g(null);
			}
		});
		
		savePartialButton = badge.x8('\uE161', "Salvar PARCIAL");
		savePartialButton.v2().C0(partialColor);
		savePartialButton.t(evt -> {
			ui.Dialogs progress = new app.widgets.ProgressFactory().f7();
			savePartialData();
			progress.E9();
			try {
				Toast.make(IwMobileApp.getInstance().getPayload(), "Dados parciais salvos.", 1).show();
			} catch (Exception ex) {
				// the toast is best effort
			}
			rebuildContent();
		});
		
		
		reloadPartialButton = badge.x8('\uE8B3', localize("TT_ReloadLastPartial"));
		reloadPartialButton.v2().C0(partialColor);
		reloadPartialButton.t(evt -> {
			if (ui.Dialogs.Kc("Confirmar",
					"O recarregamento da ultima salva\n" + "poderá sobrepor dados que acabaram\n"
					+ "de ser digitados.\n" + "RECARREGAR mesmo assim?\n", localize("TT_Yes"), localize("TT_No"))) {
				ui.Dialogs progress = new app.widgets.ProgressFactory().f7();
				loadPartialData();
				progress.E9();
				try {
					Toast.make(IwMobileApp.getInstance().getPayload(), "Dados parciais recuperados.", 1).show();
				} catch (Exception ex) {
					// the toast is best effort
				}
				rebuildContent();
			}
		});
		
		
		
		return badge;
	}

	
	
	private SelectionController createForm() {
		return new SelectionController(this);
	}
	
	private void loadInitialContent() {
		rebuildContent();
	}
	
	public SelectionController getForm(){
		return form;
	}

	/** The admission (patient) the evolution is for, the id this screen was opened with. */
	public long getAdmissionId(){
		return evolutionId;
	}

	/** The form, as the screens that open this one (as their OwnerScreen) read it. */
	public SelectionController getContent(){
		return form;
	}
	
	/**
	 * The template check is repeated on every Sa call, so the toast can appear each time until the
	 * form reports its template as loaded.
	 */
	@Override
	protected void Sa(){
		super.Sa();
		if(form.isTemplateLoaded() == false){
			try {
				String msg = "buscando template ...";
				Toast.make(IwMobileApp.getInstance().getPayload(), msg, 0).show();
			} catch (Exception e) {
				// the toast is best effort
			}					
		}
	}
	
	/**
	 * Relies on backButton already existing, that is, on initMenus having run before kb is called.
	 */
	@Override
	public void kb(ui.Action backAction) {
		super.kb(backAction);
		backButton.o8(backAction);
	}

}
