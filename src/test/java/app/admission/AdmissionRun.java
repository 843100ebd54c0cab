// Test support of app/admission: the program on a fresh stand-in, logged in through its login screen,
// and the main menu opened the way LoginHandler opens it.
package app.admission;

import app.model.ServerAddress;
import com.codename1.ui.Component;
import com.codename1.ui.Label;
import com.iw.mobile.IwMobileApp;
import java.util.ArrayList;
import standin.StandInServer;
import testsupport.Server;
import testsupport.Ui;

final class AdmissionRun {
    private static StandInServer server;

    private AdmissionRun() {
    }

    /** The stand-in of this test run (started once). */
    static synchronized StandInServer server() {
        Ui.start();
        if (server == null) {
            server = Server.start();
        }
        return server;
    }

    /**
     * Logs in as user through the login screen (a server entry for the stand-in is stored first, as
     * "Servidores" would), up to the main menu LoginHandler shows.
     */
    static MainMenuScreen login(String user, String password) {
        final int port = server().port();
        Ui.edt(() -> {
            IwMobileApp app = IwMobileApp.getInstance();
            ArrayList<ServerAddress> servers = new ArrayList<>();
            servers.add(new ServerAddress(1L, "Stand-in", "127.0.0.1", "IWCARE", user, port, false));
            app.saveServers(servers);
            app.init(null);
        });
        Ui.later(() -> IwMobileApp.getInstance().start());
        Ui.awaitScreen(LoginScreen.class);
        Ui.type(1, user);
        Ui.type(2, password);
        Ui.click("Entrar");
        return Ui.awaitScreen(MainMenuScreen.class);
    }

    /** Taps (pointer press and release on the current form) the label or button showing text, without waiting. */
    static void tap(String text) {
        Component c = Ui.await("'" + text + "'", () -> Ui.find(k -> k instanceof Label && text.equals(((Label) k).getText()) && k.isVisible()));
        tapAt(c);
    }

    /** The app's label of a TT_ key; for null, today's date as the app writes it. */
    static String label(String key) {
        return Ui.read(() -> key == null ? IwMobileApp.getInstance().formatDate(new java.util.Date())
                : IwMobileApp.getInstance().translate(key));
    }

    /** Taps the first visible label whose text ends with suffix. */
    static void tapEndingWith(String suffix) {
        Component c = Ui.await("'..." + suffix + "'", () -> Ui.find(k -> k instanceof Label && ((Label) k).getText() != null
                && ((Label) k).getText().endsWith(suffix) && k.isVisible()));
        tapAt(c);
    }

    static void tapAt(Component c) {
        Ui.later(() -> {
            int x = c.getAbsoluteX() + c.getWidth() / 2;
            int y = c.getAbsoluteY() + c.getHeight() / 2;
            Ui.current().pointerPressed(x, y);
            Ui.current().pointerReleased(x, y);
        });
    }

    /** The rows of a stand-in table whose column equals value. */
    static java.util.List<java.util.Map<String, Object>> rows(String table, String column, Object value) {
        java.util.List<java.util.Map<String, Object>> out = new ArrayList<>();
        synchronized (server().store()) {
            standin.Table t = server().store().table(table);
            for (java.util.Map<String, Object> row : t.rows) {
                Object v = row.get(t.column(column));
                if (v != null && standin.Table.Values.compare(v, value) == 0) {
                    out.add(row);
                }
            }
        }
        return out;
    }
}
