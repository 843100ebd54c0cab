// The login screen's server button: shows the chosen server and offers the server choices.
package app.pdf;

import app.admission.LoginScreen;
import app.model.ServerAddress;

/**
 * The server button of the login screen, next to "Entrar": it names the server chosen in the
 * login screen (with the first icon, or the second for a locked family server) and a tap offers
 * the server choices of the login screen (add a server by key, reload the list).
 */
public class ServerButton extends StyledButton {
	private final ui.Icon serverIcon;
	private final ui.Icon lockedServerIcon;
	private LoginScreen loginScreen;

	public ServerButton(ui.Icon serverIcon, ui.Icon lockedServerIcon) {
		super("Servidores", serverIcon);
		this.serverIcon = serverIcon;
		this.lockedServerIcon = lockedServerIcon;
		addActionListener(new events.ActionListener() {
			@Override
			public void actionPerformed(events.ActionEvent evt) {
				showMenu();
			}
		});
	}

	/**
	 * The login screen whose server this button shows and manages. The button is made before the
	 * screen's server field, so it shows the server only from the first refresh on.
	 */
	public void setLoginScreen(LoginScreen loginScreen) {
		this.loginScreen = loginScreen;
	}

	/** Shows the server now chosen in the login screen. */
	public void refresh() {
		String name = loginScreen != null ? loginScreen.getSelectedServerName() : null;
		ServerAddress server = name != null && name.length() > 0 ? loginScreen.getServer(name) : null;
		setText(server != null ? name : "Servidores");
		setIcon(server != null && loginScreen.isSelectedServerLocked() ? lockedServerIcon : serverIcon);
		repaint();
	}

	/** The server choices: add a server by its key, or read the list of servers again. */
	public void showMenu() {
		if (loginScreen == null) {
			return;
		}
		ui.Action add = new ui.Action("Adicionar servidor");
		ui.Action reload = new ui.Action("Atualizar lista");
		ui.Action close = new ui.Action("Fechar");
		ui.Action chosen = ui.Dialogs.show("Servidores", new widgets.SpanLabel(getText()), add, reload, close);
		if (chosen == add) {
			loginScreen.openAddServerDialog();
		} else if (chosen == reload) {
			loginScreen.reloadServers();
		}
		refresh();
	}
}
