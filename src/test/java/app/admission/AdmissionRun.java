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
        enter(user, password);
        return Ui.awaitScreen(MainMenuScreen.class);
    }

    /** Logs in as user through the login screen, up to pressing "Entrar". */
    static void enter(String user, String password) {
        final int port = server().port();
        // whatever an earlier test left open (modal dialogs first) is closed
        Ui.closeDialogs();
        Server.openLogin(new ServerAddress(1L, "Stand-in", "127.0.0.1", "IWCARE", user, port, false), false);
        Ui.type(0, user);
        Ui.type(1, password);
        Ui.click("Entrar");
    }

    /** Taps (pointer press and release on the current form) the label, button or text showing text, without waiting. */
    static void tap(String text) {
        Component c = Ui.await("'" + text + "'", () -> Ui.find(k -> text.equals(Ui.textOf(k)) && k.isVisible()));
        tapAt(c);
    }

    /** Waits for the screen of type to show and its entry transition to end (taps during one are dropped). */
    static <T> T awaitSettled(Class<T> type) {
        return Ui.settle(type);
    }

    /** The app's label of a TT_ key; for null, today's date as the app writes it. */
    static String label(String key) {
        return Ui.read(() -> key == null ? IwMobileApp.getInstance().formatDate(new java.util.Date())
                : IwMobileApp.getInstance().translate(key));
    }

    /** Taps the first visible label, button or text whose text contains part. */
    static void tapContaining(String part) {
        Component c = Ui.await("'" + part + "'", () -> Ui.find(k -> Ui.textOf(k) != null && Ui.textOf(k).contains(part) && k.isVisible()));
        tapAt(c);
    }

    /** Taps the first visible label whose text ends with suffix. */
    static void tapEndingWith(String suffix) {
        Component c = Ui.await("'..." + suffix + "'", () -> Ui.find(k -> k instanceof Label && ((Label) k).getText() != null
                && ((Label) k).getText().endsWith(suffix) && k.isVisible()));
        tapAt(c);
    }

    /** On "Minha agenda" (Handlers): waits for the day's list, then taps the first visit of the patient. */
    static void openVisitOf(String patient) {
        Ui.awaitText(label(null));
        Ui.await("the visit", () -> Ui.find(c -> Ui.textOf(c) != null && Ui.textOf(c).endsWith(patient)));
        tapEndingWith(patient);
    }

    static void tapAt(Component c) {
        // taps while a screen slides in are dropped: wait for the component's screen to stand
        Ui.await("the component's screen settled", () -> c.getComponentForm() == Ui.current()
                && !com.codename1.ui.Display.getInstance().isInTransition());
        // a component below the visible part of a scrolling screen is scrolled into view first
        Ui.edt(() -> {
            for (com.codename1.ui.Container p = c.getParent(); p != null; p = p.getParent()) {
                if (p.isScrollableY()) {
                    p.scrollComponentToVisible(c);
                }
            }
        });
        Ui.awaitIdle();
        Ui.later(() -> {
            int x = c.getAbsoluteX() + c.getWidth() / 2;
            int y = c.getAbsoluteY() + c.getHeight() / 2;
            Ui.current().pointerPressed(x, y);
            Ui.current().pointerReleased(x, y);
        });
    }

    /** On the UI thread (inside an await): some component shows text containing part. */
    static boolean showsNow(String part) {
        return Ui.find(c -> Ui.textOf(c) != null && Ui.textOf(c).contains(part)) != null;
    }

    /** A row's value of a column, named in any case. */
    static Object value(java.util.Map<String, Object> row, String column) {
        for (java.util.Map.Entry<String, Object> e : row.entrySet()) {
            if (e.getKey().equalsIgnoreCase(column)) {
                return e.getValue();
            }
        }
        return null;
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
