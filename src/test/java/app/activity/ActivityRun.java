// Test support of app/activity: the program on a fresh stand-in, logged in through its login screen up to
// the main menu, taps on what a screen shows, and the stand-in's table rows (read, and added for "today").
package app.activity;

import app.admission.LoginScreen;
import app.admission.MainMenuScreen;
import app.model.ServerAddress;
import com.codename1.ui.Component;
import com.codename1.ui.Label;
import com.iw.mobile.IwMobileApp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import standin.StandInServer;
import standin.Table;
import testsupport.Server;
import testsupport.Ui;

final class ActivityRun {
    private static StandInServer server;

    private ActivityRun() {
    }

    static synchronized StandInServer server() {
        Ui.start();
        if (server == null) {
            server = Server.start();
        }
        return server;
    }

    /** Logs in through the login screen (with a server entry for the stand-in stored first) up to the main menu. */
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

    /** Logs in to the family portal (a locked server entry: its user is the admission number) up to its menu. */
    static void familyLogin(String admission, String password) {
        final int port = server().port();
        Ui.edt(() -> {
            IwMobileApp app = IwMobileApp.getInstance();
            ArrayList<ServerAddress> servers = new ArrayList<>();
            ServerAddress s = new ServerAddress(1L, "Família", "127.0.0.1", "IWCARE", admission, port, false);
            s.setPasswordEnabled(true);
            s.setPassword(password);
            servers.add(s);
            app.saveServers(servers);
            app.init(null);
        });
        Ui.later(() -> IwMobileApp.getInstance().start());
        Ui.awaitScreen(LoginScreen.class);
        Ui.click("Entrar");
        Ui.awaitScreen(app.family.FamilyInfoScreen.class);
        Ui.click("Entrar");
        Ui.awaitScreen(app.family.FamilyMenu.class);
    }

    /** Taps (pointer press and release) the visible label or button whose text contains part. */
    static void tap(String part) {
        Component c = Ui.await("'" + part + "'", () -> Ui.find(k -> k instanceof Label && ((Label) k).getText() != null
                && ((Label) k).getText().contains(part) && k.isVisible()));
        Ui.later(() -> {
            int x = c.getAbsoluteX() + c.getWidth() / 2;
            int y = c.getAbsoluteY() + c.getHeight() / 2;
            Ui.current().pointerPressed(x, y);
            Ui.current().pointerReleased(x, y);
        });
    }

    /** Taps the visible label or button (a Button2 is a label) showing exactly text. */
    static void press(String text) {
        Component c = Ui.await("'" + text + "'", () -> Ui.find(k -> k instanceof Label && text.equals(((Label) k).getText()) && k.isVisible()));
        Ui.later(() -> {
            int x = c.getAbsoluteX() + c.getWidth() / 2;
            int y = c.getAbsoluteY() + c.getHeight() / 2;
            Ui.current().pointerPressed(x, y);
            Ui.current().pointerReleased(x, y);
        });
    }

    /** Fills the n-th date field (app.pdf.CalendarField) of the current screen, as its picker would. */
    static void setDate(int index, Date date) {
        Ui.edt(() -> {
            int i = 0;
            for (Component c : Ui.all()) {
                Object w = ui.Component.wrap(c);
                if (w instanceof app.pdf.CalendarField && i++ == index) {
                    ((app.pdf.CalendarField) w).setDate(date);
                    return;
                }
            }
            throw new AssertionError("no date field " + index);
        });
    }

    /** Chooses key in the option field (DialogFactory's MapSelectDialog) labelled label, as its picker would. */
    static void choose(String label, int key) {
        Ui.edt(() -> {
            for (Component c : Ui.all()) {
                Object w = ui.Component.wrap(c);
                if (w instanceof app.model.DialogFactory.MapSelectDialog && label.equals(((app.model.DialogFactory.MapSelectDialog) w).getKey())) {
                    ((app.model.DialogFactory.MapSelectDialog) w).setIndex(key);
                    return;
                }
            }
            throw new AssertionError("no option field " + label);
        });
    }

    /** Waits until some component shows text containing part. */
    static void awaitShows(String part) {
        Ui.await("'" + part + "'", () -> Ui.shows(part));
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

    static Map<String, Object> row(String table, Object id) {
        List<Map<String, Object>> r = rows(table, "ID", id);
        return r.isEmpty() ? null : r.get(0);
    }

    /** Adds a row (column, value pairs) to a stand-in table, as the hospital would hold it. */
    static void addRow(String table, Object... columnValue) {
        synchronized (server().store()) {
            Table t = server().store().table(table);
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 0; i < columnValue.length; i += 2) {
                String col = t.column((String) columnValue[i]);
                row.put(col, Table.Values.convert(t.typeOf(col), columnValue[i + 1]));
            }
            t.rows.add(row);
        }
    }

    /** Today plus days, at hour:minute. */
    static Date day(int days, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
