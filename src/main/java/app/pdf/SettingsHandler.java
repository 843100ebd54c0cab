// The "Ajustes" button and menu of the list screens (off-line mode, debug, contracts cache, reports,
// initial instructions, the device's equipment TAG, logout).
package app.pdf;

import app.admission.DebugDialog;
import app.admission.OfflineModeScreen;
import com.iw.mobile.IwMobileApp;

/**
 * The "Ajustes" menu of the list screens: a dialog offering the off-line mode switch, the debug
 * dialog, the contracts cache (CacheGenerationScreen2), the user's reports (ReportsDialog), the
 * initial instructions (InstructionsScreen), the device's equipment TAG (EquipmentTagPanel, for a user with
 * unrestricted access) and the logout. It is itself the "Ajustes" button (a screen may place it in its toolbar);
 * screens with a button of their own run the menu through the listener that getAction (and its
 * other names) gives, or through the button's command (getCommand). The dialog is modal, so a
 * caller that rebuilds its screen after the listener ran sees the new state.
 */
public class SettingsHandler extends ui.Button {
	// The menu's items only name the choices; showMenu runs the one chosen once the dialog is closed.
	private final ui.Action offlineItem = new ui.Action("Modo Off-line");
	private final ui.Action debugItem = new ui.Action("Depuração");
	private final ui.Action contractsItem = new ui.Action("Cache de Contratos");
	private final ui.Action reportsItem = new ui.Action("Meus relatórios");
	private final ui.Action instructionsItem = new ui.Action("Instruções iniciais");
	private final ui.Action equipmentItem = new ui.Action("Registrar ID Equipamento");
	private final ui.Action logoutItem = new ui.Action("Sair");
	private final ui.Action closeItem = new ui.Action("Fechar");
	private final events.ActionListener openListener = new events.ActionListener() {
		@Override
		public void actionPerformed(events.ActionEvent evt) {
			showMenu();
		}
	};

	public SettingsHandler() {
		this(new OpenCommand());
	}

	private SettingsHandler(OpenCommand command) {
		super(command);
		command.handler = this;
		setIcon(ui.IconFactory.createMaterial('\ue8b8', getAllStyles()));
	}

	/**
	 * For screens built with a data service of their own; the menu's items act on the app as a
	 * whole and need none of it.
	 */
	public SettingsHandler(Object context) {
		this();
	}

	/** The button's command: "Ajustes", which opens the menu. */
	private static final class OpenCommand extends ui.Action {
		SettingsHandler handler;

		OpenCommand() {
			super("Ajustes");
		}

		@Override
		public void actionPerformed(events.ActionEvent evt) {
			handler.showMenu();
		}
	}

	/** Opens the menu (when enabled) and runs the item chosen. */
	public void showMenu() {
		if (!isEnabled()) {
			return;
		}
		updateItems();
		String state = IwMobileApp.getInstance().isOfflineMode() ? "Modo off-line ativo" : "Modo on-line ativo";
		// The device's equipment TAG (which LoginHandler requires of the other users) is registered by a user
		// with unrestricted access, online.
		boolean unrestricted = IwMobileApp.getInstance().getRestClient() != null && IwMobileApp.getInstance().isOnline()
				&& IwMobileApp.getInstance().getRestClient().getUserProfile().getPermissions().isUnrestrictedAccess();
		ui.Action chosen = unrestricted
				? ui.Dialogs.show("Ajustes", new widgets.SpanLabel(state),
						offlineItem, debugItem, contractsItem, reportsItem, instructionsItem, equipmentItem, logoutItem, closeItem)
				: ui.Dialogs.show("Ajustes", new widgets.SpanLabel(state),
						offlineItem, debugItem, contractsItem, reportsItem, instructionsItem, logoutItem, closeItem);
		if (chosen == offlineItem) {
			new OfflineModeScreen().show();
		} else if (chosen == debugItem) {
			new DebugDialog().show();
		} else if (chosen == contractsItem) {
			new app.admission.CacheGenerationScreen2().show();
		} else if (chosen == reportsItem) {
			open(new app.admission.ReportsDialog());
		} else if (chosen == instructionsItem) {
			open(new app.admission.InstructionsScreen());
		} else if (chosen == equipmentItem) {
			open(new app.activity.EquipmentTagPanel());
		} else if (chosen == logoutItem) {
			createLogoutAction().actionPerformed(null);
		}
	}

	/** Shows a screen whose back command shows the current screen again. */
	private static void open(ui.Screen screen) {
		final ui.Screen current = ui.Application.getInstance().getCurrent();
		screen.kb(new ui.Action("Voltar") {
			@Override
			public void actionPerformed(events.ActionEvent evt) {
				current.show();
			}
		});
		screen.show();
	}

	/** The listener of a screen's own "Ajustes" button: it opens the menu. */
	public events.ActionListener getAction() {
		return openListener;
	}

	public events.ActionListener getActionListener() { return getAction(); }
	public events.ActionListener getListener() { return getAction(); }
	public events.ActionListener getSettingsAction() { return getAction(); }
	public events.ActionListener getSettings() { return getAction(); }
	public events.ActionListener getOpenAction() { return getAction(); }
	public events.ActionListener getMenu() { return getAction(); }
	public events.ActionListener getSettingsCommand() { return getAction(); }
	public events.ActionListener getMenuListener() { return getAction(); }
	public events.ActionListener getHandler() { return getAction(); }
	public events.ActionListener getOpenListener() { return getAction(); }
	public events.ActionListener getOpenCommand() { return getAction(); }
	public events.ActionListener getClickListener() { return getAction(); }
	public events.ActionListener t8() { return getAction(); }

	/** The "Sair" item: ends the session and goes back to the login screen. */
	public ui.Action createLogoutAction() {
		return new ui.Action("Sair") {
			@Override
			public void actionPerformed(events.ActionEvent evt) {
				IwMobileApp.getInstance().logout();
			}
		};
	}

	/**
	 * Takes the app's current state into the menu: the button is on again and the off-line item
	 * says which mode it switches to.
	 */
	@Override
	public void refresh() {
		setEnabled(true);
		updateItems();
		super.refresh();
	}

	private void updateItems() {
		offlineItem.setCommandName(IwMobileApp.getInstance().isOfflineMode() ? "Modo On-line" : "Modo Off-line");
		contractsItem.setCommandName(IwMobileApp.getInstance().getLabel("TT_GenerateCacheContracts"));
		reportsItem.setCommandName(IwMobileApp.getInstance().getLabel("TT_My_Reports"));
		instructionsItem.setCommandName(IwMobileApp.getInstance().getLabel("TT_INIT_INSTRUCTIONS"));
	}

	public void load() { refresh(); }
	public void update() { refresh(); }
}
