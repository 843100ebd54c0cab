// Test support of app/prescription: the program on a fresh stand-in, logged in through its login
// screen, the care check opened the way the main menu's "Checagem de Cuidados" opens it, taps, and the
// stand-in's rows.
package app.prescription;

import app.admission.LoginScreen;
import app.admission.MainMenuScreen;
import app.model.ServerAddress;
import com.codename1.ui.Component;
import com.iw.mobile.IwMobileApp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import standin.StandInServer;
import standin.Table;
import testsupport.Server;
import testsupport.Ui;

final class PrescriptionRun {
    private static StandInServer server;

    private PrescriptionRun() {
    }

    static synchronized StandInServer server() {
        Ui.start();
        if (server == null) {
            server = Server.start();
        }
        return server;
    }

    /** Logs in as the nurse through the login screen, up to the main menu. */
    static MainMenuScreen login() {
        final int port = server().port();
        Ui.edt(() -> {
            IwMobileApp app = IwMobileApp.getInstance();
            ArrayList<ServerAddress> servers = new ArrayList<>();
            servers.add(new ServerAddress(1L, "Stand-in", "127.0.0.1", "IWCARE", "enfermeira", port, false));
            app.saveServers(servers);
            app.init(null);
        });
        Ui.later(() -> IwMobileApp.getInstance().start());
        Ui.awaitScreen(LoginScreen.class);
        Ui.type(0, "enfermeira");
        Ui.type(1, "enf123");
        Ui.click("Entrar");
        return Ui.awaitScreen(MainMenuScreen.class);
    }

    /**
     * Logs in with an empty local cache and opens the care check from the main menu; waits for the
     * activity list after its first synchronization.
     */
    static ScheduleListScreen2 openCareCheck() {
        login();
        Ui.edt(() -> {
            try {
                com.codename1.db.Database.delete(new Callback(null).getDatabaseName(new api.Session2(-1L, "").getKey()));
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
            new Callback(null).reset();
        });
        tap("Checagem de Cuidados");
        ScheduleListScreen2 list = Ui.awaitScreen(ScheduleListScreen2.class);
        Ui.await("the first synchronization", () -> !list.controller.isSyncing() && Ui.find(c -> Ui.textOf(c) != null && Ui.textOf(c).contains(":00")) != null);
        return list;
    }

    /** From the activity list: the slot's patients, then the patient's schedules at that time. */
    static ScheduleDetailScreen openDetail(String slot, String patient) {
        tap(slot);
        Ui.awaitScreen(ScheduleListScreen.class);
        tap(patient);
        return Ui.awaitScreen(ScheduleDetailScreen.class);
    }

    /** In the schedule detail: selects the cards showing these texts, then runs an action of "Ações". */
    static void action(String name, String... cards) {
        for (String card : cards) {
            tap(card);
        }
        tap("A\u00e7\u00f5es");
        Ui.click(name);
    }

    /** Taps (pointer press and release) the visible label or button whose text contains part. */
    static void tap(String part) {
        Component c = Ui.await("'" + part + "'", () -> Ui.find(k -> Ui.textOf(k) != null && Ui.textOf(k).contains(part)
                && k.isVisible() && k.getWidth() > 0));
        Ui.later(() -> {
            int x = c.getAbsoluteX() + c.getWidth() / 2;
            int y = c.getAbsoluteY() + c.getHeight() / 2;
            Ui.current().pointerPressed(x, y);
            Ui.current().pointerReleased(x, y);
        });
    }

    /** The rows of a stand-in table whose column equals value (copies). */
    static List<Map<String, Object>> rows(String table, String column, Object value) {
        List<Map<String, Object>> out = new ArrayList<>();
        synchronized (server().store()) {
            Table t = server().store().table(table);
            for (Map<String, Object> row : t.rows) {
                Object v = row.get(t.column(column));
                if (v != null && Table.Values.compare(v, value) == 0) {
                    out.add(new LinkedHashMap<>(row));
                }
            }
        }
        return out;
    }
}
