package app.evolution;

import api.IwRestClient;
import api.OfflineServiceCaller2;
import com.iw.mobile.IwMobileApp;
import standin.StandInServer;

import java.util.Map;

/** Test support of the evolution and shift tests: log in to the stand-in as LoginHandler does, tap, read tables. */
public final class PartSupport {
    private PartSupport() {
    }

    /** Logs the user in (profile = the server's database name) and makes the session the app's. */
    public static void login(StandInServer server, String profile, String user, String password) throws Exception {
        IwRestClient client = new IwRestClient("127.0.0.1", server.port(), profile, user, password, false);
        OfflineServiceCaller2 offline = new OfflineServiceCaller2(client.getConfig(), client.getUserProfile());
        IwMobileApp app = IwMobileApp.getInstance();
        app.setRestClient(client);
        app.setOfflineServices(offline);
        app.initOfflineServices(offline);
    }

    /**
     * Taps what shows the text as a finger would: press and release on the form at its centre, so
     * the form hands the tap to the component there (labels, rows and buttons alike).
     */
    public static void tap(String text) {
        final com.codename1.ui.Component c = testsupport.Ui.await("'" + text + "'", () -> testsupport.Ui.find(
                k -> text.equals(testsupport.Ui.textOf(k)) && k.isVisible()));
        testsupport.Ui.later(() -> {
            com.codename1.ui.Form f = c.getComponentForm();
            int x = c.getAbsoluteX() + c.getWidth() / 2;
            int y = c.getAbsoluteY() + c.getHeight() / 2;
            f.pointerPressed(x, y);
            f.pointerReleased(x, y);
        });
    }

    /** Waits for a modal dialog, returns its texts, presses its button and waits for it to close. */
    public static String answer(String button) {
        final com.codename1.ui.Form dialog = testsupport.Ui.await("a dialog with '" + button + "'",
                () -> testsupport.Ui.current() instanceof com.codename1.ui.Dialog && testsupport.Ui.find(k -> k instanceof com.codename1.ui.Button
                        && button.equals(((com.codename1.ui.Button) k).getText())) != null ? testsupport.Ui.current() : null);
        String texts = testsupport.Ui.describe();
        testsupport.Ui.click(button);
        testsupport.Ui.await("the dialog to close", () -> testsupport.Ui.current() != dialog);
        return texts;
    }

    public static void assertContains(String part, String texts) {
        org.junit.Assert.assertTrue("expected '" + part + "' in: " + texts, texts.contains(part));
    }

    /** The row of a stand-in table whose column equals the value, or null. */
    public static Map<String, Object> row(StandInServer server, String table, String column, Object value) {
        synchronized (server.store()) {
            return server.store().table(table).find(column, value);
        }
    }

    /** True when screen is an evolution screen whose form has its template (what its save and sync buttons check). */
    public static boolean templateLoaded(Object screen) {
        return screen instanceof EvolutionBaseScreen && ((EvolutionBaseScreen) screen).evolutionSelector.isLoaded();
    }

    /** A column's value in a row, ignoring case. */
    public static Object get(Map<String, Object> row, String column) {
        for (Map.Entry<String, Object> e : row.entrySet()) {
            if (e.getKey().equalsIgnoreCase(column)) {
                return e.getValue();
            }
        }
        return null;
    }
}
