// Test support of the offline part: the program on a fresh stand-in, logged in (online or offline)
// through its login screen up to the main menu, the offline mode switched as OfflineModeScreen does,
// and reads of the stand-in's tables.
package app.offline;

import app.admission.MainMenuScreen;
import app.model.ServerAddress;
import com.codename1.ui.Component;
import com.codename1.ui.Label;
import com.iw.mobile.IwMobileApp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import standin.StandInServer;
import testsupport.Server;
import testsupport.Ui;

final class OfflineRun {
    private static StandInServer server;

    private OfflineRun() {
    }

    static synchronized StandInServer server() {
        Ui.start();
        if (server == null) {
            server = Server.start();
        }
        return server;
    }

    /** Logs in as user through the login screen, online or (offline true) from the offline cache. */
    static MainMenuScreen login(String user, String password, boolean offline) {
        final int port = server().port();
        Ui.edt(() -> {
            IwMobileApp app = IwMobileApp.getInstance();
            ArrayList<ServerAddress> servers = new ArrayList<>();
            servers.add(new ServerAddress(1L, "Stand-in", "127.0.0.1", "IWCARE", user, port, false));
            app.saveServers(servers);
            app.setOfflineMode(offline);
            app.init(null);
        });
        Ui.later(() -> IwMobileApp.getInstance().start());
        Ui.awaitScreen(app.admission.LoginScreen.class);
        // the last two editable fields of the login screen are the user and the password
        int fields = Ui.read(() -> (int) Ui.all().stream().filter(c -> c instanceof com.codename1.ui.TextArea && c.isVisible()
                && ((com.codename1.ui.TextArea) c).isEditable()).count());
        Ui.type(fields - 2, user);
        Ui.type(fields - 1, password);
        Ui.click("Entrar");
        return Ui.awaitScreen(MainMenuScreen.class);
    }

    /** Taps (pointer press and release) the label or button showing text, without waiting. */
    static void tap(String text) {
        Component c = Ui.await("'" + text + "'", () -> Ui.find(k -> k instanceof Label && text.equals(((Label) k).getText()) && k.isVisible()));
        Ui.later(() -> {
            int x = c.getAbsoluteX() + c.getWidth() / 2;
            int y = c.getAbsoluteY() + c.getHeight() / 2;
            Ui.current().pointerPressed(x, y);
            Ui.current().pointerReleased(x, y);
        });
    }

    /** The rows of a stand-in table whose column equals value. */
    static List<Map<String, Object>> rows(String table, String column, Object value) {
        List<Map<String, Object>> out = new ArrayList<>();
        synchronized (server().store()) {
            standin.Table t = server().store().table(table);
            for (Map<String, Object> row : t.rows) {
                Object v = row.get(t.column(column));
                if (v != null && standin.Table.Values.compare(v, value) == 0) {
                    out.add(row);
                }
            }
        }
        return out;
    }
}
