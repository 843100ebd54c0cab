/*
 * Shows a vertical column of six icon buttons, and each button first closes this menu before it
 * acts. Activities, patients and search open their own screens, and the first two get a "Menu"
 * action that shows this same menu instance again. Sync runs through the shared navigator
 * callback, which also supplies the patient query. Back and logout forward to commands set from
 * outside, and either may be null. The activity list is built on first use and kept, while the
 * patient list and search are rebuilt on every open.
 */
package app.prescription;

import api.RecordSet;
import api.Session2;
import app.admission.BaseScreen;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import com.iw.mobile.ColorPalette;
import java.util.HashMap;

/**
 * Menu of the nurse's care check: the activity list, the patients of the shift (their
 * admission hub), the patient search, a synchronization now, and the back and logout commands
 * of the screen that opened it.
 */
public class MainMenuScreen extends BaseScreen {
	private final Session2 connection;
	private final HashMap userInfo;
	private final Callback navigator;
	/**
	 * Stays null until setLogoutCommand is called; until then the Logout button only closes the
	 * menu.
	 */
	private ui.Action logoutCommand;
	/**
	 * Created on the first openActivities and reused afterwards, so the list keeps its state
	 * between visits.
	 */
	private ScheduleListScreen2 activities;

	public MainMenuScreen(Session2 connection, HashMap userInfo, Callback navigator) {
		super("Checagem de Cuidados");
		this.connection = connection;
		this.userInfo = userInfo;
		this.navigator = navigator;
		setLayout(new layouts.BoxLayout(2));
		add(createButton("Atividades", '\ue896', new events.ActionListener() {
			public void actionPerformed(events.ActionEvent event) {
				openActivities();
			}
		}));
		add(createButton("Pacientes", '\ue7ef', new events.ActionListener() {
			public void actionPerformed(events.ActionEvent event) {
				openPatients();
			}
		}));
		add(createButton("Pesquisa de Pacientes", '\ue8b6', new events.ActionListener() {
			public void actionPerformed(events.ActionEvent event) {
				openSearch();
			}
		}));
		add(createButton("Sincronizar", '\ue627', new events.ActionListener() {
			public void actionPerformed(events.ActionEvent event) {
				synchronize();
			}
		}));
		add(createButton("Voltar", '\ue5c4', new events.ActionListener() {
			public void actionPerformed(events.ActionEvent event) {
				close();
				// The back command comes from the base screen and may be unset, in which case
				// "Voltar" only closes the menu.
				if (getBackCommand() != null) {
					getBackCommand().actionPerformed(null);
				}
			}
		}));
		add(createButton("Logout", '\ue879', new events.ActionListener() {
			public void actionPerformed(events.ActionEvent event) {
				close();
				if (logoutCommand != null) {
					logoutCommand.actionPerformed(null);
				}
			}
		}));
	}

	/**
	 * The icon is drawn from the glyph in the "Button" component style, tinted forest green and
	 * scaled to 80, and the label gets the same colour.
	 */
	private ui.Button2 createButton(String text, char glyph, events.ActionListener listener) {
		styles.Style style = styles.StyleFactory.getInstance().getComponentStyle("Button");
		style.setFgColor(ColorPalette.colorForestGreen);
		ui.Button button = new ui.Button(text);
		button.setIcon(ui.IconFactory.createIcon(glyph, style).scaled(80));
		button.getAllStyles().setFgColor(ColorPalette.colorForestGreen);
		button.addActionListener(listener);
		return button;
	}

	public void setLogoutCommand(ui.Action logoutCommand) {
		this.logoutCommand = logoutCommand;
	}

	/** The command the check's screens call "Menu": this menu again. */
	private ui.Action menuCommand() {
		// Each call builds a new Action, but all of them re-show this same menu object.
		return new ui.Action("Menu") {
			@Override
			public void actionPerformed(events.ActionEvent event) {
				MainMenuScreen.this.show();
			}
		};
	}

	/** The activity list of the shift (built once; its controller synchronizes in the background). */
	public void openActivities() {
		close();
		// This null check is what limits construction to once per menu.
		if (activities == null) {
			activities = new ScheduleListScreen2(connection, "Atividades", navigator, menuCommand());
			activities.kb(menuCommand());
		}
		activities.show();
	}

	private void openPatients() {
		close();
		PatientListPanel patients = new PatientListPanel(connection, "Pacientes", navigator);
		patients.setBackListener(menuCommand());
		patients.kb(menuCommand());
		// The query keeps rows whose IDPROFSHIFT equals the session id. DISTINCT lists an
		// admission once even when it has several shift items, and the rows are ordered by patient
		// name.
		patients.setAdmissions(navigator.query("MCAPSHIFTITEMADM", "DISTINCT IDADMISSION, PATIENTNAME",
				"IDPROFSHIFT = " + connection.getId().longValue(), "PATIENTNAME"));
		patients.show();
	}

	private void openSearch() {
		close();
		// Captured before the search opens, so its "Voltar" returns to this screen through
		// showBack instead of going to the menu.
		final ui.Screen current = ui.Application.getInstance().getCurrentScreen();
		PatientSearchPanel search = new PatientSearchPanel(connection, "Pesquisa de Pacientes", null);
		search.setBackCommand(new ui.Action("Voltar") {
			@Override
			public void actionPerformed(events.ActionEvent event) {
				current.showBack();
			}
		});
		search.show();
	}

	private void synchronize() {
		close();
		// Refuses to start a second sync while one is running, and only shows a wait message.
		if (navigator.isSyncing()) {
			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Aguarde o t\u00e9rmino do sincronismo...");
			return;
		}
		// The sync runs inline here. Its result goes to onComplete before the dialog reports
		// success or failure.
		boolean ok = navigator.sync();
		navigator.onComplete(ok);
		MessageBox.show(ok ? MessageType.INFORMATION : MessageType.ERROR, DialogOptions.OK,
				ok ? "Sincronismo conclu\u00eddo." : "Sincronismo n\u00e3o conclu\u00eddo. Tente novamente quando houver conex\u00e3o.");
	}
}
