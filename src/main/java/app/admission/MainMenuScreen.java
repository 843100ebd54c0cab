/*
 * Builds the home menu: a grid of module buttons picked from the user's profile and the app's
 * online feature flags, plus a footer of small actions for offline sync, QR lookup, digital
 * signature, help and logout. The constructor fixes the call order: server parameters are loaded
 * into the IwMobileApp singleton, every button is created into a field, the layout reads those
 * fields and the permissions, and notification polling starts. Most module buttons build another
 * screen whose back action calls Kb on this menu and then refreshButtons, which recomputes footer
 * state from the OfflineCache. The QR path scans a code, resolves it to an admission ID from
 * cached record sets when offline or from a server query when online, and then builds a
 * PatientScreen for it.
 */
package app.admission;

import app.activity.CareEventPanel;
import app.activity.GroupActivityScreen;
import app.belongings.BelongingsRegisterForm;
import app.evolution.EvolutionSignPanel;
import app.evolution.OfflineEvolutionPanel;
import app.laundry.ClothingRegistryScreen;
import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.SettingsHandler;
import app.pdf.StyledButton;
import api.DataField;
import api.RecordSet;
import api.Record;
import api.ServiceException;
import api.Session2;
import api.TextCallback;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import com.iw.mobile.OfflineCache;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Menu screen whose state is the button fields filled once by createButtons, plus three module
 * screens that are created lazily and then reused on every later click.
 */
public class MainMenuScreen extends BaseScreen {

	ui.Button scaleButton;
	ui.Button reportsButton;
	ui.Button laundryButton;
	ui.Button belongingsButton;
	ui.Button nursingButton;
	ui.Button careCheckButton;
	ui.Button cacheUpdateButton;
	ui.Button2 qrCodeButton;
	ui.Button2 syncButton;
	ui.Button2 editOfflineButton;
	ui.Button2 signatureButton;
	ui.Button2 helpButton;
	components.Badge exitButton;
	/**
	 * Handed to the patient, schedule, delivery and group activity screens and to openPrimaryForm;
	 * it stays null until setParentRef is called, so it must be set before those buttons are used.
	 */
	private ui.Action parentRef;
	ui.Panel contentPanel;

	ui.Button patientsButton;
	ui.Button scheduleButton;
	ui.Button deliveryButton;
	ui.Button groupButton;

	/**
	 * Created on the first laundry click and kept, so later clicks call Ib on the same instance
	 * with whatever state it holds.
	 */
	ClothingRegistryScreen laundryModule = null;
	BelongingsRegisterForm belongingsModule = null;

	private Long selectedId = null;
	/**
	 * Built lazily by the scale button and reused in the same way as the laundry and belongings
	 * modules.
	 */
	TeamSchedulePage scaleModule = null;

	/**
	 * Order matters: loadParameters fills app values that createHelpButton reads when deciding C6,
	 * and createButtons must run before buildLayout, which calls J7 on cacheUpdateButton and adds
	 * the button fields to panels.
	 */
	public MainMenuScreen() {
		Bb(translate("TT_IwCare_App"));
		loadParameters();
		createButtons();
		buildLayout();
		initSession();
	}

	/**
	 * A new PatientScreen is built on every click, given a back action and parentRef, and then Ib
	 * is called on it; nothing from an earlier click is reused.
	 */
	private ui.Button createPatientsButton() {
		ui.Icon icon = IwMobileApp.getInstance().getResourceFor("paciente_128x128.png");
		StyledButton button = new StyledButton();
		button.J7(translate("TT_My_Patients"));
		button.i(icon);
		button.l1().S0(ui.Font.B(64, 1, 16));
		button.l1().Q0(ColorPalette.colorForestGreen);
		button.t(new events.ActionListener() {

			public void actionPerformed(events.ActionEvent event) {
				openPatients();
			}

			private void openPatients() {
				ui.Application app = ui.Application.f0();
				ui.Screen screen = app.Q();
				PatientScreen patientScreen = new PatientScreen();
				String backText = "Voltar";
				patientScreen.kb(new ui.Action(backText) {

					public void g(events.ActionEvent event) {
						// After Kb on this menu, refreshButtons lets the footer sync and signature
						// buttons reflect offline data recorded inside the screen that was just
						// left.
						MainMenuScreen.this.Kb();
						refreshButtons(false);
					}
				});
				patientScreen.setParentRef(parentRef);
				patientScreen.Ib();
			}
		});
		return button;
	}

	/**
	 * Follows the patients pattern, but the screen is a Handlers built with no argument; the
	 * delivery button below differs only in passing "TT_DeliveryMulti" to Handlers and in its
	 * label.
	 */
	private ui.Button createScheduleButton() {
		ui.Icon icon = IwMobileApp.getInstance().getResourceFor("agenda_128x128.png");
		StyledButton button = new StyledButton(translate("TT_My_Schedule"), icon);
		button.J7(translate("TT_My_Schedule"));
		button.i(icon);
		button.l1().S0(ui.Font.B(64, 1, 16));
		button.l1().Q0(ColorPalette.colorForestGreen);
		button.t(new events.ActionListener() {

			public void actionPerformed(events.ActionEvent event) {
				openSchedule();
			}

			private void openSchedule() {
				ui.Application app = ui.Application.f0();
				ui.Screen screen = app.Q();
				Handlers schedulePanel = new Handlers();
				String backText = "Voltar";
				schedulePanel.kb(new ui.Action(backText) {

					public void g(events.ActionEvent event) {
						MainMenuScreen.this.Kb();
						refreshButtons(false);
					}
				});
				schedulePanel.setParentRef(parentRef);
				schedulePanel.Ib();
			}
		});
		return button;
	}

	/**
	 * Reuses the schedule icon file, so the delivery and schedule buttons differ only by label and
	 * by the Handlers constructor argument.
	 */
	private ui.Button createDeliveryButton() {
		ui.Icon icon = IwMobileApp.getInstance().getResourceFor("agenda_128x128.png");
		StyledButton button = new StyledButton(translate("TT_DeliveryMulti"), icon);
		button.J7(translate("TT_DeliveryMulti"));
		button.i(icon);
		button.l1().S0(ui.Font.B(64, 1, 16));
		button.l1().Q0(ColorPalette.colorForestGreen);
		button.t(new events.ActionListener() {

			public void actionPerformed(events.ActionEvent event) {
				openDelivery();
			}

			private void openDelivery() {
				ui.Application app = ui.Application.f0();
				ui.Screen screen = app.Q();
				Handlers deliveryScreen = new Handlers("TT_DeliveryMulti");
				String backText = "Voltar";
				deliveryScreen.kb(new ui.Action(backText) {

					public void g(events.ActionEvent event) {
						MainMenuScreen.this.Kb();
						refreshButtons(false);
					}
				});
				deliveryScreen.setParentRef(parentRef);
				deliveryScreen.Ib();
			}

		});
		return button;
	}

	/**
	 * The icon is a font glyph drawn in the green button style at size 200; the activity screen
	 * receives button.g7() from this same button when it is built.
	 */
	private ui.Button createGroupActivitiesButton() {
		styles.Style style = styles.StyleFactory.j().g("Button");
		style.C0(ColorPalette.colorForestGreen);
		style.Q0(ColorPalette.colorForestGreen);

		ui.Icon icon = ui.IconFactory.m0('\uf233', style).c0(200);
		ui.Button button = new StyledButton();
		button.J7(" Atividades de Grupo");
		button.i(icon);
		button.l1().S0(ui.Font.B(64, 1, 16));
		button.l1().Q0(ColorPalette.colorForestGreen);
		button.t(new events.ActionListener() {

			public void actionPerformed(events.ActionEvent event) {
				openActivities();
			}

			private void openActivities() {
				ui.Application app = ui.Application.f0();
				ui.Screen screen = app.Q();
				GroupActivityScreen activityScreen = new GroupActivityScreen(button.g7());
				String backText = "Voltar";
				activityScreen.kb(new ui.Action(backText) {

					public void g(events.ActionEvent event) {
						MainMenuScreen.this.Kb();
						refreshButtons(false);
					}
				});
				activityScreen.setParentRef(parentRef);
				activityScreen.Ib();
			}
		});
		return button;
	}

	/**
	 * No back action is attached here; the TeamSchedulePage is set modal once and Ib is called on
	 * the same instance for every click.
	 */
	private ui.Button createScaleButton() {
		styles.Style style = styles.StyleFactory.j().g("Button");
		style.C0(ColorPalette.colorForestGreen);
		style.Q0(ColorPalette.colorForestGreen);
		style.l0(4);
		ui.Icon icon = ui.IconFactory.m0('\ue7f0', style).c0(200);
		StyledButton button = new StyledButton();
		button.J7(" Gestão de Escala");
		button.i(icon);
		button.l1().S0(ui.Font.B(64, 1, 16));
		button.l1().Q0(ColorPalette.colorForestGreen);
		button.t(new events.ActionListener() {

			public void actionPerformed(events.ActionEvent event) {
				openScale(event);
			}

			private void openScale(events.ActionEvent event) {
				// Lazy creation means at most one TeamSchedulePage exists for the life of this
				// menu.
				if (scaleModule == null) {
					scaleModule = new TeamSchedulePage("Gestão de Escala");
					scaleModule.setModal(true);
				}
				scaleModule.Ib();
			}
		});
		return button;
	}

	/**
	 * Scanning is delegated to ComponentFactory.scanQrCode; the callback forwards only non-blank
	 * text to handleQrCode and shows scanner errors in an error box.
	 */
	private ui.Button2 createQrCodeButton() {
		styles.Style style = styles.StyleFactory.j().g("Button");
		style.C0(ColorPalette.colorForestGreen);
		style.Q0(ColorPalette.colorForestGreen);
		style.l0(4);
		ui.Icon icon = ui.IconFactory.m0('\uef6b', style).c0(100);

		ui.Button2 button = new ui.Button2("QR-Code", icon);
		button.K7(2);
		styles.Style s = button.A2();
		s.S0(ui.Font.B(64, 0, 8));
		s.Q0(ColorPalette.colorForestGreen);
		s.C0(graphics.Colors.a);
		s = button.f2();
		s.S0(ui.Font.B(64, 0, 8));
		s.Q0(graphics.Colors.a);
		s.C0(graphics.Colors.a);

		button.l1().n1((byte) 2);
		button.l1().d1(0, 0, 2, 2);
		button.i0(new events.ActionListener() {

			public void actionPerformed(events.ActionEvent event) {
				ComponentFactory.scanQrCode(true, new TextCallback() {
					@Override
					public void onSuccess(String result) {
						// A null, empty or whitespace-only result is dropped without a message, so
						// no lookup runs.
						if (result != null && result.trim().length() > 0) {
							handleQrCode(result);
						}
					}

					@Override
					public void onError(String error) {
						MessageBox.show(MessageType.ERROR, DialogOptions.OK, error);
					}
				});

			}
		});
		return button;
	}

	/**
	 * The reports screen needs a branch, so the click first offers the user a choice among the
	 * branches in their permissions.
	 */
	private ui.Button createReportsButton() {
		styles.Style style = styles.StyleFactory.j().g("Button");
		style.C0(ColorPalette.colorForestGreen);
		style.Q0(ColorPalette.colorForestGreen);
		ui.Icon icon = ui.IconFactory.m0('\ue26a', style).c0(200);

		ui.Button button = new StyledButton();
		button.J7(" Relatórios Gerenciais");
		button.i(icon);
		button.l1().S0(ui.Font.B(64, 1, 16));
		button.l1().Q0(ColorPalette.colorForestGreen);
		button.t(new events.ActionListener() {
			public void actionPerformed(events.ActionEvent event) {
				openReports(event);
			}

			private void openReports(events.ActionEvent event) {
				RecordSet focusableComponents = IwMobileApp.getInstance().getActiveService().getUserData().getPermissions().getBranches();
				// With a null set or no rows the user gets an information message and no picker is
				// built.
				if (focusableComponents == null || focusableComponents.rows.isEmpty()) {
					MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Nenhuma filial encontrada.");
					return;
				}
				// LinkedHashMap keeps branches in record order for the picker; a repeated ID
				// overwrites the earlier name but keeps its original position.
				LinkedHashMap<Long, String> containers = new LinkedHashMap<Long, String>();
				for (Record row : focusableComponents.rows) {
					Long id = (Long) row.getField("ID").getValue();
					String name = row.getField("Name").getString();
					containers.put(id, name);
				}
				ConfirmationScreen c = new ConfirmationScreen(button.g7(), "Filial", containers, null);
				c.setModal(true);
				c.Ib();
				// Only result 1 continues. For example, choosing branch ID 7 named "Centro" calls
				// openReports(7, "Centro"); any other result leaves the menu unchanged.
				if (c.getResult() == 1) {
					Long currentId = c.getSelectedId();
					String selectedName = containers.get(currentId);
					MainMenuScreen.this.openReports(currentId, selectedName);
				}
			}
		});
		return button;
	}

	/**
	 * Builds HealthReportScreen with a fresh Session2 for the chosen branch ID and name; unlike
	 * most module screens, its back action calls Kb without refreshButtons, and the same
	 * transition is set through both Eb and Fb.
	 */
	private void openReports(Long id, String name) {
		Session2 session = new Session2(-1L, "");
		ui.Screen screen = new HealthReportScreen(session, "Relatórios Gerenciais", id, name);
		screen.kb(new ui.Action("Voltar") {

			@Override
			public void g(events.ActionEvent event) {
				MainMenuScreen.this.Kb();
			}
		});
		screen.Eb(config.CommonTransitions.n());
		screen.Fb(config.CommonTransitions.n());
		screen.Ib();
	}

	/**
	 * The icon colour set here is later rebuilt by refreshSyncButton, and the C6/I5 state is set
	 * by refreshButtons.
	 */
	private ui.Button2 createSyncButton() {
		styles.Style style = styles.StyleFactory.j().g("Button");
		style.C0(graphics.Colors.c);
		style.Q0(graphics.Colors.c);
		style.l0(4);
		ui.Icon icon = ui.IconFactory.m0('\ue627', style).c0(100);

		ui.Button2 button = new ui.Button2("Sincr. Offline", icon);
		button.K7(2);
		styles.Style s = button.A2();
		s.S0(ui.Font.B(64, 0, 8));
		s.Q0(ColorPalette.colorForestGreen);
		s.C0(graphics.Colors.a);
		s = button.f2();
		s.S0(ui.Font.B(64, 0, 8));
		s.Q0(graphics.Colors.a);
		s.C0(graphics.Colors.a);

		button.l1().n1((byte) 2);
		button.l1().d1(0, 0, 2, 2);
		button.i0(new events.ActionListener() {

			public void actionPerformed(events.ActionEvent event) {
				AdmissionActionDialog dialog = new AdmissionActionDialog();
				dialog.Ib();
				int result = dialog.getSelectedOption();
				// Option mapping: 0 offline evolutions, 1 in/out records, 2 debug dialog, 3
				// delivery records, 5 QR readings; any other value, 4 included, does nothing and
				// skips the refresh.
				if (result == 0) {
					openOfflineHome();
					refreshButtons(false);
				} else if (result == 1) {
					openInOutRecords();
					refreshButtons(false);
				} else if (result == 2) {
					new DebugDialog().Ib();
					refreshButtons(false);
				} else if (result == 3) {
					openDeliveryRecords();
					refreshButtons(false);
				} else if (result == 5) {
					openQrReadings();
					refreshButtons(false);
				}
			}
		});
		return button;
	}

	/**
	 * The logout action comes from SettingsHandler.createLogoutAction and is invoked with a null
	 * event, after which the footer is refreshed.
	 */
	private components.Badge createExitButton() {
		components.Badge exit = components.Badge.v8('\ue8b8');
		exit.v2().g1(8);
		// This reflects the online state at creation time only; refreshButtons calls
		// applyLogoutStyle again.
		applyLogoutStyle(exit);
		exit.t(new events.ActionListener() {

			public void actionPerformed(events.ActionEvent event) {
				new SettingsHandler().createLogoutAction().g(null);
				refreshButtons(false);
			}
		});
		return exit;
	}

	/**
	 * The label set here is overwritten in buildLayout with the tag prefix whenever the button is
	 * added to the grid.
	 */
	private ui.Button createCacheUpdateButton() {
		ui.Icon icon = IwMobileApp.getInstance().getResourceFor("iw02_icones_syncdata_styled_128x128.png");
		ui.Button button = new StyledButton();
		button.J7(" Atualiz. Cache Off-line");
		button.i(icon);
		button.l1().S0(ui.Font.B(64, 1, 16));
		button.l1().Q0(ColorPalette.colorForestGreen);
		button.t(new events.ActionListener() {

			@Override
			public void actionPerformed(events.ActionEvent event) {
				openCacheUpdate();
			}

			private void openCacheUpdate() {
				// The cache screen receives this button's g7 value, and its back action refreshes
				// the footer like the other module screens.
				ui.Screen screen = new CacheSettingsPanel(button.g7());
				screen.kb(new ui.Action("Voltar") {

					public void g(events.ActionEvent event) {
						MainMenuScreen.this.Kb();
						refreshButtons(false);
					}
				});
				screen.Ib();
			}
		});
		return button;
	}

	/**
	 * Opens the manual popup, which offers a channel link read from getSecondLabel and a document
	 * link read from getFlagValue.
	 */
	private ui.Button2 createHelpButton() {
		styles.Style style = styles.StyleFactory.j().g("Button");
		style.C0(ColorPalette.colorForestGreen);
		style.Q0(ColorPalette.colorForestGreen);
		style.l0(4);
		ui.Icon icon = ui.IconFactory.m0('\ue8fd', style).c0(100);

		ui.Button2 button = new ui.Button2("Ajuda", icon);
		button.K7(2);
		styles.Style s = button.A2();
		s.S0(ui.Font.B(64, 0, 8));
		s.Q0(ColorPalette.colorForestGreen);
		s.C0(graphics.Colors.a);
		s = button.f2();
		s.S0(ui.Font.B(64, 0, 8));
		s.Q0(graphics.Colors.a);
		s.C0(graphics.Colors.a);

		button.l1().n1((byte) 2);
		button.l1().d1(0, 0, 2, 2);
		button.i0(new events.ActionListener() {

			public void actionPerformed(events.ActionEvent event) {
				openManual();
			}
		});

		// C6 receives true only when at least one of those two app values is non-null;
		// loadParameters sets them from server parameters before this runs.
		button.C6(IwMobileApp.getInstance().getSecondLabel() != null || IwMobileApp.getInstance().getFlagValue() != null);
		return button;
	}

	/**
	 * Any exception thrown while building the popup or calling Ib on it becomes an error box
	 * instead of escaping the click handler.
	 */
	private void openManual() {
		try {
			ui.Application app = ui.Application.f0();
			ui.Screen current = app.Q();
			final ui.Dialogs popup = createManualMenu();
			popup.Ib();
			String backText = translate("TT_Back");
			// The back action calls Kb on the screen that was current before the popup, captured
			// above, and not on this menu.
			popup.kb(new ui.Action(backText) {
				public void g(events.ActionEvent event) {
					current.Kb();
				}
			});
		} catch (Exception ex) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
		}
	}

	/**
	 * Builds a box-layout popup with three buttons; all three apply the same style calls, and only
	 * their d1 arguments differ.
	 */
	private ui.Dialogs createManualMenu() {
		final ui.Dialogs manualPopup = new ui.Dialogs(layouts.BoxLayout.v());
		manualPopup.Bb("Manual Acme");

		StyledButton canal = new StyledButton("Canal Educacional");
		styles.Style s = canal.l1();
		s.K0(styles.RoundRectBorder.J0().W0(0).X0(0).V0(null));
		s.C0(ColorPalette.colorTeal);
		s.Q0(graphics.Colors.d);
		s.I0(200);
		s.G1((byte) 2);
		s.w1(0, 0, 1, 1);
		s.n1((byte) 2);
		s.d1(2, 1, 3, 3);
		s.l0(4);
		s.S0(ui.Font.B(64, 1, 0));
		canal.t(new events.ActionListener() {

			public void actionPerformed(events.ActionEvent event) {
				String address = IwMobileApp.getInstance().getSecondLabel();
				// A missing or whitespace-only channel address shows an information message
				// instead of calling D.
				if (address != null && address.trim().length() > 0) {
					ui.Application.f0().D(address);
				} else {
					MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "O endereço do canal não foi definido.");
				}
			}
		});

		StyledButton documento = new StyledButton("Manual de Procedimentos");
		s = documento.l1();
		s.K0(styles.RoundRectBorder.J0().W0(0).X0(0).V0(null));
		s.C0(ColorPalette.colorTeal);
		s.Q0(graphics.Colors.d);
		s.I0(200);
		s.G1((byte) 2);
		s.w1(0, 0, 1, 1);
		s.n1((byte) 2);
		s.d1(1, 4, 3, 3);
		s.l0(4);
		s.S0(ui.Font.B(64, 1, 0));
		documento.t(new events.ActionListener() {

			public void actionPerformed(events.ActionEvent event) {
				String address = IwMobileApp.getInstance().getFlagValue();
				if (address != null && address.trim().length() > 0) {
					// The Boolean from p is checked for null and true before D is called; null or
					// false ends the click with no message, and an exception from D becomes an
					// information message carrying its text.
					Boolean open = ui.Application.f0().p(address);
					if (open != null && open) {
						try {
							ui.Application.f0().D(address);
						} catch (Exception ex) {
							MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Erro ao lançar a página: " + ex.getMessage());
						}
					}
				} else {
					// This message appears only when the document address is missing or
					// whitespace-only.
					MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "O endereço da página não foi definido.");
				}
			}
		});

		StyledButton fechar = new StyledButton("Fechar");
		s = fechar.l1();
		s.K0(styles.RoundRectBorder.J0().W0(0).X0(0).V0(null));
		s.C0(ColorPalette.colorTeal);
		s.Q0(graphics.Colors.d);
		s.I0(200);
		s.G1((byte) 2);
		s.w1(0, 0, 1, 1);
		s.n1((byte) 2);
		s.d1(1, 2, 3, 3);
		s.l0(4);
		s.S0(ui.Font.B(64, 1, 0));
		fechar.C6(true);
		fechar.t(new events.ActionListener() {

			public void actionPerformed(events.ActionEvent event) {
				// Uses the final manualPopup reference so the close button acts on the same popup
				// it was added to.
				manualPopup.E9();
			}
		});
		manualPopup.d7(canal);
		manualPopup.d7(documento);
		manualPopup.d7(fechar);
		return manualPopup;
	}

	/**
	 * Uses the same AdmissionActionDialog as the sync button but a different mapping: 0 offline
	 * evolutions, 1 and 5 both CacheCleanScreen, 2 debug dialog; 3, 4 or any other value does
	 * nothing.
	 */
	private ui.Button2 createEditOfflineButton() {
		styles.Style style = styles.StyleFactory.j().g("Button");
		style.C0(ColorPalette.colorRed);
		style.Q0(ColorPalette.colorRed);
		style.l0(4);
		ui.Icon icon = ui.IconFactory.m0('\ue627', style).c0(100);

		ui.Button2 button = new ui.Button2("Editar Offline", icon);
		button.K7(2);
		styles.Style s = button.A2();
		s.S0(ui.Font.B(64, 0, 8));
		s.Q0(ColorPalette.colorForestGreen);
		s.C0(graphics.Colors.a);
		s = button.f2();
		s.S0(ui.Font.B(64, 0, 8));
		s.Q0(graphics.Colors.a);
		s.C0(graphics.Colors.a);

		button.l1().n1((byte) 2);
		button.l1().d1(0, 0, 3, 3);
		button.i0(new events.ActionListener() {
			public void actionPerformed(events.ActionEvent event) {
				AdmissionActionDialog dialog = new AdmissionActionDialog();
				dialog.Ib();
				int result = dialog.getSelectedOption();
				if (result == 0) {
					openOfflineHome();
					refreshButtons(false);
				} else if (result == 1) {
					new CacheCleanScreen().Ib();
					refreshButtons(false);
				} else if (result == 2) {
					new DebugDialog().Ib();
					refreshButtons(false);
				} else if (result == 5) {
					new CacheCleanScreen().Ib();
					refreshButtons(false);
				}
			}
		});
		return button;
	}

	/**
	 * Starts with C6(false); refreshButtons later passes it the user's signature-enabled flag, but
	 * only for users whose profile is neither schedule nor delivery.
	 */
	private ui.Button2 createSignatureButton() {
		styles.Style style = styles.StyleFactory.j().g("Button");
		style.C0(ColorPalette.colorForestGreen);
		style.Q0(ColorPalette.colorForestGreen);
		style.l0(4);
		ui.Icon icon = ui.IconFactory.m0('\uef3d', style).c0(100);

		ui.Button2 button = new ui.Button2("Assin. Digital", icon);
		button.K7(2);
		styles.Style s = button.A2();
		s.S0(ui.Font.B(64, 0, 8));
		s.Q0(ColorPalette.colorForestGreen);
		s.C0(graphics.Colors.a);
		s = button.f2();
		s.S0(ui.Font.B(64, 0, 8));
		s.Q0(graphics.Colors.a);
		s.C0(graphics.Colors.a);

		button.l1().n1((byte) 2);
		button.l1().d1(0, 0, 2, 2);
		button.i0(new events.ActionListener() {

			public void actionPerformed(events.ActionEvent event) {
				showSignatureScreen();
			}
		});
		button.C6(false);
		return button;
	}

	/**
	 * Builds EvolutionSignPanel with a fresh Session2, and its back action refreshes the footer,
	 * so a change made while signing shows up on return.
	 */
	private void showSignatureScreen() {
		Session2 session = new Session2(-1L, "");
		ui.Screen screen = new EvolutionSignPanel(session, "Evoluções / Assinatura Digital");
		screen.kb(new ui.Action("Voltar") {

			@Override
			public void g(events.ActionEvent event) {
				MainMenuScreen.this.Kb();
				refreshButtons(false);
			}
		});
		screen.Ib();
	}

	/**
	 * Belongings form is created once, set modal and given U9() of this menu as its back action;
	 * later clicks call Ib on the same instance.
	 */
	private ui.Button createBelongingsButton() {
		styles.Style style = styles.StyleFactory.j().g("Button");
		style.C0(ColorPalette.colorForestGreen);
		style.Q0(ColorPalette.colorForestGreen);
		style.l0(4);
		ui.Icon icon = ui.IconFactory.m0('\uf235', style).c0(200);
		StyledButton button = new StyledButton();
		button.J7(" Controle de Pertences");
		button.i(icon);
		button.l1().S0(ui.Font.B(64, 1, 16));
		button.l1().Q0(ColorPalette.colorForestGreen);
		button.t(new events.ActionListener() {

			public void actionPerformed(events.ActionEvent event) {
				openBelongings(event);
			}

			private void openBelongings(events.ActionEvent event) {
				if (belongingsModule == null) {
					belongingsModule = new BelongingsRegisterForm("Controle de Pertences");
					belongingsModule.setBackAction(MainMenuScreen.this.U9());
					belongingsModule.setModal(true);
				}
				belongingsModule.Ib();
			}
		});
		return button;
	}

	/**
	 * Same lazy, reused and modal pattern as the belongings button, with U9() of this menu as the
	 * back action.
	 */
	private ui.Button createLaundryButton() {
		styles.Style style = styles.StyleFactory.j().g("Button");
		style.C0(ColorPalette.colorForestGreen);
		style.Q0(ColorPalette.colorForestGreen);
		style.l0(4);
		ui.Icon icon = ui.IconFactory.m0('\ue54a', style).c0(200);
		StyledButton button = new StyledButton();
		button.J7(" Controle de Lavanderia");
		button.i(icon);
		button.l1().S0(ui.Font.B(64, 1, 16));
		button.l1().Q0(ColorPalette.colorForestGreen);
		button.t(new events.ActionListener() {

			public void actionPerformed(events.ActionEvent event) {
				openLaundry(event);
			}

			private void openLaundry(events.ActionEvent event) {
				if (laundryModule == null) {
					laundryModule = new ClothingRegistryScreen("Controle de Lavanderia");
					laundryModule.setBackAction(MainMenuScreen.this.U9());
					laundryModule.setModal(true);
				}
				laundryModule.Ib();
			}
		});
		return button;
	}

	private ui.Button createNursingButton() {
		styles.Style style = styles.StyleFactory.j().g("Button");
		style.C0(ColorPalette.colorForestGreen);
		style.Q0(ColorPalette.colorForestGreen);
		style.l0(4);
		ui.Icon icon = ui.IconFactory.m0('\uf1bb', style).c0(200);
		Session2 session = new Session2(-1L, "");
		ui.Button button = new StyledButton();
		// The label is computed once, at creation, from getOperatorName with a fresh Session2 and
		// this text, so it does not change while the menu lives.
		button.J7(" " + IwMobileApp.getInstance().getOperatorName(session, "Central de Enfermaria"));
		button.i(icon);
		button.l1().S0(ui.Font.B(64, 1, 16));
		button.l1().Q0(ColorPalette.colorForestGreen);
		button.t(new events.ActionListener() {

			public void actionPerformed(events.ActionEvent event) {
				openNursing(event);
			}

			private void openNursing(events.ActionEvent event) {
				// A new CareEventPanel is built on every click and receives this button's g7
				// value.
				ui.Screen screen = new CareEventPanel(button.g7());
				screen.kb(new ui.Action("Voltar") {

					@Override
					public void g(events.ActionEvent event) {
						MainMenuScreen.this.Kb();
						refreshButtons(false);
					}
				});
				screen.Ib();
			}
		});
		return button;
	}

	private ui.Button createCareCheckButton() {
		styles.Style style = styles.StyleFactory.j().g("Button");
		style.C0(ColorPalette.colorForestGreen);
		style.Q0(ColorPalette.colorForestGreen);
		style.l0(4);
		ui.Icon icon = ui.IconFactory.m0('\uf109', style).c0(200);
		Session2 session = new Session2(-1L, "");
		StyledButton button = new StyledButton();
		button.J7(" Checagem de Cuidados");
		button.i(icon);
		button.l1().S0(ui.Font.B(64, 1, 16));
		button.l1().Q0(ColorPalette.colorForestGreen);
		button.t(new events.ActionListener() {

			public void actionPerformed(events.ActionEvent event) {
				// Exceptions from openPrimaryForm are caught and shown with their message, so a
				// failure leaves the menu in place.
				try {
					openCareCheck(event);
				} catch (Exception ex) {
					MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
				}
			}

			private void openCareCheck(events.ActionEvent event) throws Exception {
				Session2 session = new Session2(-1L, "");
				// The primary form receives this menu and parentRef, so parentRef must already be
				// set.
				IwMobileApp.getInstance().openPrimaryForm(session, MainMenuScreen.this, parentRef);
			}
		});
		return button;
	}

	/**
	 * Grid rows come from the tag prefix: "." gives 2 rows and anything else gives 3, with one
	 * column either way.
	 */
	private void buildLayout() {
		boolean test = IwMobileApp.getInstance().getTagPrefix().equals(".");
		int rows = test ? 2 : 3;
		contentPanel = new ui.Panel(new layouts.GridLayout(rows, 1));
		// A schedule profile sees only the schedule button; every later grid check is skipped, and
		// the footer below also leaves out QR and signature.
		if (IwMobileApp.getInstance().getActiveService().getUserData().getPermissions().isScheduleProfile()) {
			contentPanel.i7(scheduleButton);
		} else {
			if (IwMobileApp.getInstance().getActiveService().getUserData().canViewPatients()) {
				contentPanel.i7(patientsButton);
			}
			// A delivery profile gets the delivery button in place of the schedule one;
			// canViewSchedule is consulted only when the profile is not delivery.
			if (IwMobileApp.getInstance().getActiveService().getUserData().getPermissions().isDeliveryProfile()) {
				contentPanel.i7(deliveryButton);
			} else if (IwMobileApp.getInstance().getActiveService().getUserData().canViewSchedule()) {
				contentPanel.i7(scheduleButton);
			}
			// From here on, each module button is added only while the app is online and its flag
			// method returns true; offline, the grid holds at most the patients and schedule or
			// delivery buttons.
			if (IwMobileApp.getInstance().isOnline() && IwMobileApp.getInstance().isEntryWithoutQrBlocked()) {
				contentPanel.i7(groupButton);
			}
			if (IwMobileApp.getInstance().isOnline() && IwMobileApp.getInstance().isScheduleEditBlocked()) {
				contentPanel.i7(scaleButton);
			}
			if (IwMobileApp.getInstance().isOnline() && IwMobileApp.getInstance().isReportsBlocked()) {
				contentPanel.i7(reportsButton);
			}
			if (IwMobileApp.getInstance().isOnline() && IwMobileApp.getInstance().isSeniorClothBlocked()) {
				contentPanel.i7(laundryButton);
			}
			if (IwMobileApp.getInstance().isOnline() && IwMobileApp.getInstance().isSeniorBelongingsBlocked()) {
				contentPanel.i7(belongingsButton);
			}
			if (IwMobileApp.getInstance().isOnline() && IwMobileApp.getInstance().isEventCheckMonitBlocked()) {
				contentPanel.i7(nursingButton);
			}
			if (IwMobileApp.getInstance().isOnline() && IwMobileApp.getInstance().isNurseMedCheckProfStaffBlocked()) {
				contentPanel.i7(careCheckButton);
			}
			// The cache button is shown online when the prefix is not "."; its text becomes the
			// prefix with a leading space, so a prefix "Lote" gives " Lote".
			if (IwMobileApp.getInstance().isOnline() && !IwMobileApp.getInstance().getTagPrefix().equals(".")) {
				cacheUpdateButton.J7(" " + IwMobileApp.getInstance().getTagPrefix());
				contentPanel.i7(cacheUpdateButton);
			}
		}
		// Footer buttons are added in this order: sync, QR, signature, edit offline, help, exit.
		ui.Panel buttons = new ui.Panel(new layouts.FlowLayout(4));
		styles.Style s = buttons.l1();
		s.n1((byte) 2);
		s.d1(1, 1, 2, 2);

		ui.Panel footer = new ui.Panel(new layouts.BorderLayout());
		// line on top only
		styles.Border l = styles.Border.E(1, graphics.Colors.a);
		styles.Border ns = styles.Border.p();
		footer.l1().K0(styles.Border.i(l, ns, ns, ns));
		footer.l1().n1((byte) 2);
		footer.l1().d1(0, 0, 3, 3);

		buttons.i7(syncButton);
		// QR and signature are added only for users with neither a schedule nor a delivery
		// profile, and QR additionally requires isFlagSet.
		if (!IwMobileApp.getInstance().getActiveService().getUserData().getPermissions().isScheduleProfile()
				&& !IwMobileApp.getInstance().getActiveService().getUserData().getPermissions().isDeliveryProfile()) {
			if (IwMobileApp.getInstance().isFlagSet()) {
				buttons.i7(qrCodeButton);
			}
			buttons.i7(signatureButton);
		}
		buttons.i7(editOfflineButton);
		buttons.i7(helpButton);
		buttons.i7(exitButton);
		footer.j7("Center", buttons);

		// The grid goes in the centre and the footer in the south of this screen's border layout.
		V8(new layouts.BorderLayout());
		j7("Center", contentPanel);
		j7("South", footer);
	}

	/**
	 * Notification polling is started once, as the last step of construction.
	 */
	private void initSession() {
		IwMobileApp.getInstance().pollNotifications();
	}

	/**
	 * Fills every button field; none is placed in a panel here, since placement depends on
	 * buildLayout's permission checks.
	 */
	private void createButtons() {
		patientsButton = createPatientsButton();
		scheduleButton = createScheduleButton();
		deliveryButton = createDeliveryButton();
		groupButton = createGroupActivitiesButton();
		scaleButton = createScaleButton();
		reportsButton = createReportsButton();
		laundryButton = createLaundryButton();
		belongingsButton = createBelongingsButton();
		nursingButton = createNursingButton();
		careCheckButton = createCareCheckButton();
		cacheUpdateButton = createCacheUpdateButton();
		qrCodeButton = createQrCodeButton();
		syncButton = createSyncButton();
		editOfflineButton = createEditOfflineButton();
		signatureButton = createSignatureButton();
		exitButton = createExitButton();
		helpButton = createHelpButton();
	}

	/**
	 * Resolves a scanned code to an admission ID, from cached records when offline or from a
	 * server query otherwise, and builds a PatientScreen only when an ID is found.
	 */
	private void handleQrCode(String uuid) {
		Long id = null;
		if (IwMobileApp.getInstance().isOfflineMode()) {
			try {
				Map<String, RecordSet> tables = IwMobileApp.getInstance().getActiveService().getRecordSets();
				// The labeled block lets the first match leave the loop and both enclosing ifs at
				// once.
				found: {
					if (tables != null && !tables.isEmpty()) {
						RecordSet rs = tables.get("rsAdmissions");
						if (rs != null && !rs.rows.isEmpty()) {
							for (Record row : rs.rows) {
								String admissionId = row.getField("ID").getString();
								Long qrCode = (Long) row.getField("QRCODE").getValue();
								// The scanned text is parsed for every row, so non-numeric text
								// throws NumberFormatException, which the catch below shows as an
								// error. For example, uuid "123" matches a row with QRCODE 123 and
								// ID "45", giving id 45.
								if (qrCode != null && qrCode.longValue() == Long.parseLong(uuid)) {
									id = Long.parseLong(admissionId);
									break found;
								}
							}
						}
					}
				}
				// A missing rsAdmissions table, an empty table or no matching row all end in this
				// message.
				if (id == null) {
					MessageBox.show(MessageType.INFORMATION, DialogOptions.OK,
							"A pesquisa off-line não retornou nenhum paciente associado a este QR-Code.");
				}
			} catch (ServiceException | NumberFormatException ex) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao executar pesquisa de pacientes off-line.\n" + ex.getMessage());
			}
		} else {
			try {
				Session2 session = new Session2(-1L, "");
				RecordSet outputFields = new RecordSet();
				Record field = new Record();
				field.add(new DataField("NAME", "String", "ID"));
				outputFields.add(field);
				RecordSet whereFields = new RecordSet();
				Record req = new Record();
				// The filter asks CAPADMISSION for rows whose QRCODE equals the parsed code,
				// returning ID and ordering by ID; the first row returned supplies the id.
				req.add(new DataField("QRCODE", "Long", Long.valueOf(Long.parseLong(uuid))));
				whereFields.add(req);
				RecordSet rs = ComponentFactory.findRecords(session, "CAPADMISSION", outputFields, whereFields, "ID");
				if (rs != null && !rs.rows.isEmpty()) {
					id = (Long) rs.rows.get(0).getField("ID").getValue();
				} else {
					MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Nenhum paciente associado a este QR-Code foi encontrado.");
				}
			} catch (Exception ex) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao executar pesquisa de paciente.\n" + ex.getMessage());
			}
		}

		// With a null id nothing further happens; the menu stays as it is.
		if (id != null) {
			boolean prevent = true;
			PatientScreen patientScreen = new PatientScreen(id, uuid);
			// This back action calls Kb without refreshButtons, unlike the patients button path.
			patientScreen.kb(new ui.Action("Voltar") {

				public void g(events.ActionEvent event) {
					MainMenuScreen.this.Kb();
				}
			});
			patientScreen.setParentRef(parentRef);
			// openPatient and Ib run only when isSingleMatch returns false; prevent is always
			// true, and the second parse cannot fail because id was only set after a successful
			// parse.
			if (!patientScreen.isSingleMatch()) {
				patientScreen.openPatient(id.toString(), Long.parseLong(uuid), null, prevent);
				patientScreen.Ib();
			}
		}
	}

	/**
	 * The icon turns red only when the app is online and a sync is running; in every other case it
	 * is forest green. It uses the same glyph and size as createSyncButton, followed by a call to
	 * o().
	 */
	private void refreshSyncButton() {
		int bg = ColorPalette.colorForestGreen;
		if (IwMobileApp.getInstance().isOnline()) {
			if (IwMobileApp.getInstance().isSyncRunning()) {
				bg = ColorPalette.colorRed;
			}
		}
		styles.Style style = styles.StyleFactory.j().g("Button");
		style.C0(bg);
		style.Q0(bg);
		style.l0(4);
		ui.Icon icon = ui.IconFactory.m0('\ue627', style).c0(100);
		syncButton.i(icon);
		syncButton.o();
	}

	/**
	 * Reads six named rows from the IFRPARAMETER table and copies their values into the app
	 * singleton.
	 */
	private void loadParameters() {
		IwMobileApp app = IwMobileApp.getInstance();
		// Offline mode returns before any server call, so the app keeps whatever values were set
		// earlier.
		if (IwMobileApp.getInstance().isOfflineMode()) {
			return;
		}
		RecordSet f = new RecordSet();
		Record field;

		// Each parameter name goes in its own Record as a NAME filter, giving six records in one
		// filter set.
		DataField docAddress = new DataField("NAME", "String", "IW_DOC_URL_CUSTOMER");
		DataField channelAddress = new DataField("NAME", "String", "IW_CHANNEL_URL_CUSTOMER");
		DataField qrcodeField = new DataField("NAME", "String", "CAP_ADMISSION_QRCODE_ACTIVE");
		DataField validityDays = new DataField("NAME", "String", "CAP_ADMISSION_QRCODE_VALIDITY");
		DataField cacheStyle = new DataField("NAME", "String", "IWMOBILE_CACHE_OFFLINE_STYLE");
		DataField cacheMaxPac = new DataField("NAME", "String", "IWMOBILE_CACHEOFFLINE_MAX_PAC");

		field = new Record();
		field.add(docAddress);
		Record field2 = new Record();
		field2.add(channelAddress);
		Record field3 = new Record();
		field3.add(qrcodeField);
		Record field4 = new Record();
		field4.add(validityDays);
		Record field5 = new Record();
		field5.add(cacheStyle);
		Record field6 = new Record();
		field6.add(cacheMaxPac);

		f.add(field);
		f.add(field2);
		f.add(field3);
		f.add(field4);
		f.add(field5);
		f.add(field6);

		Map<String, Object> input = new HashMap<String, Object>();
		input.put("TableName", "IFRPARAMETER");
		input.put("rsFilter", f);
		input.put("rsInput", new RecordSet());
		input.put("OrderBy", "NAME");
		input.put("Security", 0);
		try {
			Session2 session = new Session2(-1L, "");
			// The GetRecord call receives the table name, filter, empty input, NAME ordering and a
			// Security value of 0, and its result rows come back under "rsResult".
			Map<String, Object> output = session.execute("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecord", input);
			RecordSet rs = (RecordSet) output.get("rsResult");
			if (rs != null) {
				// Names are compared case-insensitively and unknown names are ignored; for the
				// first four parameters a null value leaves the app value untouched.
				for (Record row : rs.rows) {
					String value = row.getField("PARAMVALUE").getString();
					if (row.getField("NAME").getString().equalsIgnoreCase("IW_DOC_URL_CUSTOMER")) {
						if (value != null) {
							app.setFlagText(value);
						}
					} else if (row.getField("NAME").getString().equalsIgnoreCase("IW_CHANNEL_URL_CUSTOMER")) {
						if (value != null) {
							app.setSecondLabel(value);
						}
					} else if (row.getField("NAME").getString().equalsIgnoreCase("CAP_ADMISSION_QRCODE_ACTIVE")) {
						if (value != null) {
							app.setFlagValue(value);
						}
					} else if (row.getField("NAME").getString().equalsIgnoreCase("CAP_ADMISSION_QRCODE_VALIDITY")) {
						if (value != null) {
							app.setTeleconsultDays(value);
						}
					} else if (row.getField("NAME").getString().equalsIgnoreCase("IWMOBILE_CACHE_OFFLINE_STYLE")) {
						// Null or "0" stores "." instead; for example, "2" is stored as is, while
						// "0" becomes ".".
						if (value != null && !value.equals("0")) {
							app.setLastFlag(value);
						} else {
							app.setLastFlag(".");
						}
					} else if (row.getField("NAME").getString().equalsIgnoreCase("IWMOBILE_CACHEOFFLINE_MAX_PAC")) {
						// Null, "0" or "." falls back to "10"; a value such as "25" is kept.
						if (value != null && !value.equals("0") && !value.equals(".")) {
							app.setAlternateLabel(value);
						} else {
							app.setAlternateLabel("10");
						}
					}
				}
			}
		} catch (ServiceException ex) {
			ui.Dialogs.Kc("Alerta", ex.getError().getDescription(), "OK", null);
		}
	}

	/**
	 * Builds a CacheSyncPanel listing the check-in/check-out entries held in OfflineCache; its
	 * back action refreshes the footer, so the sync button updates once entries have been handled.
	 */
	private void openInOutRecords() {
		Session2 session = new Session2(-1L, "");
		CacheSyncPanel syncPanel = new CacheSyncPanel(session, "Registros de entrada/saída offline");
		syncPanel.setEntries(OfflineCache.getInstance().getCheckinCheckoutEntries());
		String backText = translate("TT_Back");
		syncPanel.kb(new ui.Action(backText) {

			public void g(events.ActionEvent event) {
				MainMenuScreen.this.Kb();
				refreshButtons(false);
			}
		});
		syncPanel.Ib();
	}

	/**
	 * Builds OfflineEvolutionPanel; returning from it refreshes the footer, since saved evolutions
	 * count toward syncable data.
	 */
	private void openOfflineHome() {
		ui.Screen screen = new OfflineEvolutionPanel();
		String backText = translate("TT_Back");
		screen.kb(new ui.Action(backText) {

			public void g(events.ActionEvent event) {
				MainMenuScreen.this.Kb();
				refreshButtons(false);
			}
		});
		screen.Ib();
	}

	/**
	 * Builds a DeliveryPanel with the delivery protocols held in OfflineCache; the footer is
	 * refreshed on return.
	 */
	private void openDeliveryRecords() {
		Session2 session = new Session2(-1L, "");
		DeliveryPanel syncPanel = new DeliveryPanel(session, "Registros de Entrega Off-line");
		syncPanel.setItems(OfflineCache.getInstance().getDeliveryProtocols());
		String backText = translate("TT_Back");
		syncPanel.kb(new ui.Action(backText) {

			public void g(events.ActionEvent event) {
				MainMenuScreen.this.Kb();
				refreshButtons(false);
			}
		});
		syncPanel.Ib();
	}

	/**
	 * Builds a CacheSyncScreen with the QR code reads held in OfflineCache; the footer is
	 * refreshed on return.
	 */
	private void openQrReadings() {
		Session2 session = new Session2(-1L, "");
		CacheSyncScreen syncScreen = new CacheSyncScreen(session, "Leituras de QrCode Off-line");
		syncScreen.setRecords(OfflineCache.getInstance().getQrCodeReads());
		String backText = translate("TT_Back");
		syncScreen.kb(new ui.Action(backText) {

			public void g(events.ActionEvent event) {
				MainMenuScreen.this.Kb();
				refreshButtons(false);
			}
		});
		syncScreen.Ib();
	}

	/**
	 * Recomputes the footer from OfflineCache and the app state; the menu's back actions call it
	 * after module screens close.
	 */
	public void refreshButtons(boolean offline) {
		boolean isEdit = OfflineCache.getInstance().hasSavedEvolutions();
		// Data counts as syncable if any of the four offline queues has entries: saved evolutions,
		// check-in/check-out entries, delivery protocols or QR reads.
		boolean syncable = isEdit || OfflineCache.getInstance().hasCheckinCheckoutEntries() || OfflineCache.getInstance().hasDeliveryProtocols()
				|| OfflineCache.getInstance().hasQrCodeReads();
		// C6(true) with I5(false) happens only when there is syncable data and the app is online;
		// for example, a saved evolution while offline gives C6(false) and I5(true).
		if (syncable) {
			if (IwMobileApp.getInstance().isOnline()) {
				syncButton.C6(true);
				syncButton.I5(false);
			} else {
				syncButton.C6(false);
				syncButton.I5(true);
			}
		} else {
			syncButton.C6(false);
			syncButton.I5(true);
		}
		refreshSyncButton();
		applyLogoutStyle(exitButton);
		boolean permission = IwMobileApp.getInstance().getActiveService().getUserData().getPermissions().isScheduleProfile()
				|| IwMobileApp.getInstance().getActiveService().getUserData().getPermissions().isDeliveryProfile();
		// Users with a schedule or delivery profile have no signature button in the footer, so it
		// is left unchanged for them.
		if (!permission) {
			signatureButton.C6(IwMobileApp.getInstance().getActiveService().getUserData().getSignatureEnabled());
			// I5 receives the negation of L3, which is read after the C6 call above.
			signatureButton.I5(!signatureButton.L3());
		}
		// O8 is called last, after every footer change in this method.
		O8();
	}

	/**
	 * The badge's v2 style receives colour 0 while online and 13175049 while offline.
	 */
	private void applyLogoutStyle(components.Badge notification) {
		if (IwMobileApp.getInstance().isOnline()) {
			notification.v2().C0(0);
		} else {
			notification.v2().C0(13175049);
		}
	}

	public void setSelectedId(Long selectedId) {
		this.selectedId = selectedId;
	}

	/**
	 * Must be called before the patient, schedule, delivery, group or care-check buttons are
	 * clicked, because each of them passes this value on.
	 */
	public void setParentRef(ui.Action parentRef) {
		this.parentRef = parentRef;
	}

}
