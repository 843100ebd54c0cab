// Test support of the start and login tests: the app started the way the desktop host starts it, on a
// fresh stand-in, and the login screen's own controls (the "+" server key, "Entrar", the toolbar menu,
// the main menu's exit) used as a user does.
package com.iw.mobile;

import app.admission.LoginScreen;
import com.codename1.ui.Component;
import com.codename1.ui.Label;
import com.codename1.ui.TextArea;
import com.codename1.ui.TextField;
import java.util.ArrayList;
import standin.StandInServer;
import testsupport.Server;
import testsupport.Ui;

final class AppRun {
    private static StandInServer server;

    private AppRun() {
    }

    /** The stand-in of this test class (started once per JVM). */
    static synchronized StandInServer server() {
        Ui.start();
        if (server == null) {
            server = Server.start();
        }
        return server;
    }

    /** The key of the stand-in server as a user pastes it: name, host, port, database, user, https. */
    static String key(String name, String user) {
        return name + "%127.0.0.1%" + server().port() + "%IWCARE%" + user + "%0";
    }

    /**
     * A device with no server kept, online: the app is created and started as the Simulator host does
     * (init(context), then start(), on the UI thread), up to the login screen.
     */
    static LoginScreen start() {
        server();
        Ui.closeDialogs();
        Ui.edt(() -> {
            IwMobileApp app = new AppMain();
            app.saveServers(new ArrayList<>());
            app.setOfflineMode(false);
            com.codename1.io.Storage.getInstance().deleteStorageFile("LastIwserverAddressLogin");
            app.init(null);
        });
        Ui.later(() -> IwMobileApp.getInstance().start());
        return Ui.awaitScreen(LoginScreen.class);
    }

    /** The app started and the stand-in added with "+" (its key for user), back on the login screen. */
    static LoginScreen startWithServer(String user) {
        LoginScreen login = start();
        addServer(key("Local", user));
        Ui.awaitScreen(LoginScreen.class);
        return login;
    }

    /** "+" next to the server field, the key pasted, "Confirmar", the settings confirmed; returns the last message. */
    static String addServer(String key) {
        tapAt(plus());
        Ui.awaitScreen(app.admission.AddServerByKeyDialog.class);
        Ui.type(0, key);
        Ui.click("Confirmar");
        Ui.answerDialog("OK");
        return Ui.answerDialog("OK");
    }

    /** The "+" of the login screen: the icon label East of the server field. */
    static Component plus() {
        return Ui.await("the '+' button", () -> {
            for (Component c : Ui.all()) {
                if (c instanceof com.codename1.ui.AutoCompleteTextField) {
                    com.codename1.ui.Container row = c.getParent();
                    for (int i = 0; i < row.getComponentCount(); i++) {
                        Component k = row.getComponentAt(i);
                        if (k instanceof Label && k.getClass() == Label.class && ((Label) k).getIcon() != null) {
                            return k;
                        }
                    }
                }
            }
            return null;
        });
    }

    /** The user and the password typed in the login screen, then "Entrar" (without waiting). */
    static void enter(String user, String password) {
        Ui.awaitScreen(LoginScreen.class);
        // the last two editable fields of the login screen are the user and the password
        int fields = Ui.read(() -> (int) Ui.all().stream().filter(c -> c instanceof TextArea && c.isVisible()
                && ((TextArea) c).isEditable()).count());
        Ui.type(fields - 2, user);
        Ui.type(fields - 1, password);
        Ui.click("Entrar");
    }

    /** Runs the toolbar menu item name of the current screen, as choosing it in the menu does. */
    static void menu(String name) {
        com.codename1.ui.Command command = Ui.await("the menu item " + name, () -> {
            com.codename1.ui.Toolbar bar = Ui.current().getToolbar();
            if (bar != null) {
                for (com.codename1.ui.Command c : bar.getOverflowCommands()) {
                    if (name.equals(c.getCommandName())) {
                        return c;
                    }
                }
            }
            return null;
        });
        Ui.later(() -> Ui.current().dispatchCommand(command, new com.codename1.ui.events.ActionEvent(command)));
    }

    /** Taps (pointer press and release on the form) the middle of c, without waiting. */
    static void tapAt(Component c) {
        Ui.await("the end of the transition", () -> !com.codename1.ui.Display.getInstance().isInTransition());
        Ui.later(() -> {
            int x = c.getAbsoluteX() + c.getWidth() / 2;
            int y = c.getAbsoluteY() + c.getHeight() / 2;
            Ui.current().pointerPressed(x, y);
            Ui.current().pointerReleased(x, y);
        });
    }

    /** The text of the login screen's password field. */
    static String passwordNow() {
        TextField f = (TextField) Ui.find(c -> c instanceof TextField && "Senha".equals(((TextField) c).getHint()));
        return f == null ? null : f.getText();
    }

    /**
     * The main menu's exit button (the round button at its foot), up to the login screen it returns to with the password
     * cleared (the login screen shows for a moment before, while a reply's wait closes).
     */
    static LoginScreen exit() {
        tapAt(Ui.await("the exit button", () -> Ui.find(c -> c instanceof com.codename1.components.FloatingActionButton && c.isVisible())));
        LoginScreen login = Ui.awaitScreen(LoginScreen.class);
        Ui.await("the password cleared", () -> "".equals(passwordNow()));
        return login;
    }
}
