// The login jobs, each through the login screen against the stand-in: the server added with "+"
// and listed in "Servidores", online login to the main menu, a wrong password, the terms of a new user, an
// expired password, offline login with the "Offline" switch, "Sobre", the main menu's exit, and the HTTPS
// switch of the server editor.
package com.iw.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.admission.HomeScreen;
import app.admission.LoginScreen;
import app.admission.MainMenuScreen;
import app.admission.OfflineModeScreen;
import app.admission.PasswordChangeScreen;
import app.admission.ReportScreen;
import app.admission.ServerConfigPanel;
import app.admission.TemplateAgreementPanel;
import com.codename1.components.Switch;
import java.util.Map;
import org.junit.Test;
import standin.Table;
import testsupport.Ui;

public class LoginJobsTest {

    /**
     * Reads one cell: the row of table whose key column equals value, then its column, or null
     * when no row matches; the lock on the store keeps the lookup from interleaving with other
     * code that locks the same store.
     */
    private static Object column(String table, String key, Object value, String column) {
        synchronized (AppRun.server().store()) {
            Table t = AppRun.server().store().table(table);
            Map<String, Object> row = t.find(key, value);
            return row == null ? null : row.get(t.column(column));
        }
    }

    /** Where the switch draws its thumb, from 0 (left) to 1 (right): the mean x of its pixels of colour (on the UI thread). */
    private static double thumbAt(Switch sw, int colour) {
        // toImage paints the switch into an image whose pixels run row by row, so pixel i lies at
        // column i % width; on a 100-wide switch, pixel 250 is at x 50.
        int[] rgb = sw.toImage().getRGB();
        long sum = 0;
        int n = 0;
        for (int i = 0; i < rgb.length; i++) {
            // The alpha byte is masked off on both sides, so a pixel matches on its red, green and
            // blue alone.
            if ((rgb[i] & 0xffffff) == (colour & 0xffffff)) {
                sum += i % sw.getWidth();
                n++;
            }
        }
        // The mean column over the width gives 0 to 1; matching pixels at x 10 and 30 on width 100
        // give 0.2, the left half. With no pixel of the colour the result is -1, which the callers
        // refuse, so they keep waiting.
        return n == 0 ? -1 : sum / (double) n / sw.getWidth();
    }

    @Test
    public void plusAddsTheServerByItsKeyAndServidoresListsIt() {
        LoginScreen login = AppRun.start();
        String done = AppRun.addServer(AppRun.key("Local", "enfermeira"));
        // The message of the last dialog of addServer, the one after the settings were confirmed.
        assertTrue(done, done.contains("Servidor cadastrado com sucesso."));
        Ui.awaitScreen(LoginScreen.class);
        // The new server is left selected, with the user of its key filled in.
        assertEquals("Local", Ui.read(login::getSelectedServerName));
        assertEquals("enfermeira", Ui.read(login::getSelectedUser));

        AppRun.menu("Servidores");
        Ui.awaitScreen(ReportScreen.class);
        Ui.awaitText("Local");
        // Each server of the list shows its host, port and database as the key gave them.
        assertTrue(Ui.describe(), Ui.shows("127.0.0.1:" + AppRun.server().port() + " / IWCARE"));
    }

    @Test
    public void entrarLogsInOnlineAndOpensTheMainMenu() {
        AppRun.startWithServer("enfermeira");
        AppRun.enter("enfermeira", "enf123");
        Ui.awaitScreen(MainMenuScreen.class);
        Ui.awaitText(" Checagem de Cuidados");
        // The logged-in user must be the one the REST client's configuration now holds.
        assertEquals("enfermeira", Ui.read(() -> IwMobileApp.getInstance().getRestClient().getConfig().getUserId()));
    }

    @Test
    public void wrongPasswordShowsTheServersErrorAndStaysOnTheLoginScreen() {
        AppRun.startWithServer("enfermeira");
        AppRun.enter("enfermeira", "errada");
        // The dialog's texts also serve as the assertion's message, so a failure shows what was
        // said instead.
        String shown = Ui.answerDialog("OK");
        assertTrue(shown, shown.contains("Senha inv\u00e1lida."));
        Ui.awaitScreen(LoginScreen.class);
        assertEquals("", Ui.read(AppRun::passwordNow));
        // A refused login must leave no online service installed.
        assertEquals(null, Ui.read(() -> IwMobileApp.getInstance().getOnlineService()));
    }

    @Test
    public void newUserAcceptsTheTermsAndGetsTheMainMenu() {
        AppRun.startWithServer("novato");
        AppRun.enter("novato", "nov123");
        Ui.awaitScreen(TemplateAgreementPanel.class);
        Ui.click("Aceitar");
        Ui.awaitScreen(MainMenuScreen.class);
        // Accepting the terms is written to the server, in the GLBPROFESSIONAL row whose IDPERSON
        // is 103.
        assertEquals(1, ((Number) column("GLBPROFESSIONAL", "IDPERSON", 103L, "MOBILEAGREEMENT")).intValue());
    }

    @Test
    public void expiredPasswordIsChangedAndTheUserLogsInWithTheNewOne() {
        AppRun.startWithServer("expirado");
        AppRun.enter("expirado", "velha123");
        Ui.awaitScreen(PasswordChangeScreen.class);
        Ui.type(0, "velha123");
        Ui.type(1, "Nova123");
        Ui.type(2, "Nova123");
        // the app's first login: no client is installed yet when the change is confirmed
        assertEquals(null, Ui.read(() -> IwMobileApp.getInstance().getActiveService()));
        Ui.click("Trocar senha");
        String shown = Ui.answerDialog("OK");
        assertTrue(shown, shown.contains("Opera\u00e7\u00e3o realizada com sucesso."));
        Ui.awaitScreen(MainMenuScreen.class);
        // The new password must reach the server's IFRUSER row, not just the screen.
        assertEquals("Nova123", column("IFRUSER", "USERID", "expirado", "PASSWORD"));
    }

    @Test
    public void offlineSwitchLetsTheUserLogInFromTheOfflineCache() {
        AppRun.startWithServer("enfermeira");
        AppRun.enter("enfermeira", "enf123");
        Ui.awaitScreen(MainMenuScreen.class);
        // An online login comes first, since the offline login needs the cache that it leaves;
        // exit returns to the login screen.
        AppRun.exit();

        AppRun.menu("Offline");
        Ui.awaitScreen(OfflineModeScreen.class);
        AppRun.tapAt(Ui.await("the switch", () -> Ui.find(c -> c instanceof Switch)));
        // The app's flag is awaited before the screen's "Ligado" label, so both the mode and what
        // the screen shows are checked.
        Ui.await("offline mode", () -> IwMobileApp.getInstance().isOfflineMode());
        Ui.awaitText("Ligado");
        Ui.click("Fechar");
        AppRun.enter("enfermeira", "enf123");
        Ui.awaitScreen(MainMenuScreen.class);
        // A login from the cache reaches the main menu with the app still offline.
        assertFalse(Ui.read(() -> IwMobileApp.getInstance().isOnline()));
    }

    @Test
    public void sobreShowsTheAboutScreenAndSairReturns() {
        AppRun.start();
        AppRun.menu("Sobre");
        Ui.awaitScreen(HomeScreen.class);
        Ui.click("SAIR");
        Ui.awaitScreen(LoginScreen.class);
    }

    @Test
    public void exitOfTheMainMenuReturnsToTheLoginScreenWithoutThePassword() {
        AppRun.startWithServer("enfermeira");
        AppRun.enter("enfermeira", "enf123");
        Ui.awaitScreen(MainMenuScreen.class);
        LoginScreen login = AppRun.exit();
        // Exit clears the password, which AppRun.exit waits for, yet keeps the chosen user.
        assertEquals("enfermeira", Ui.read(login::getSelectedUser));
    }

    /** Screens left by going back (the server saved five times in "Servidores") and two logouts leave the app answering. */
    @Test
    public void screensLeftByGoingBackKeepTheAppAnswering() {
        AppRun.startWithServer("enfermeira");
        // Each round opens the list, saves the server and goes back, leaving its screens behind;
        // every round must land on the login screen again.
        for (int i = 0; i < 5; i++) {
            AppRun.menu("Servidores");
            Ui.awaitScreen(ReportScreen.class);
            AppRun.tapAt(Ui.awaitText("Local"));
            Ui.awaitScreen(ServerConfigPanel.class);
            AppRun.tapAt(Ui.awaitText("Salvar"));
            Ui.awaitScreen(ReportScreen.class);
            // The screen's back command runs on the UI thread without waiting, as a tap on the
            // back arrow would.
            Ui.later(() -> ((ui.Screen) ui.Component.wrap(Ui.current())).getBackCommand().actionPerformed(null));
            Ui.awaitScreen(LoginScreen.class);
        }
        for (int i = 0; i < 2; i++) {
            AppRun.enter("enfermeira", "enf123");
            Ui.awaitScreen(MainMenuScreen.class);
            AppRun.exit();
        }
        // After five rounds of leftover screens and two logouts, a third login must still show the
        // main menu's text.
        AppRun.enter("enfermeira", "enf123");
        Ui.awaitText(" Checagem de Cuidados");
    }

    @Test
    public void theHttpsSwitchOfTheServerEditorShowsItsState() {
        AppRun.startWithServer("enfermeira");
        AppRun.menu("Servidores");
        Ui.awaitScreen(ReportScreen.class);
        AppRun.tapAt(Ui.awaitText("Local"));
        Ui.awaitScreen(ServerConfigPanel.class);
        Switch sw = (Switch) Ui.await("the HTTPS switch", () -> Ui.find(c -> c instanceof Switch));
        // Before any tap, the thumb is drawn in the unselected foreground colour in the left half;
        // the wait covers the switch being painted late.
        Ui.await("the thumb on the left", () -> {
            double x = thumbAt(sw, sw.getUnselectedStyle().getFgColor());
            return x >= 0 && x < 0.5;
        });
        AppRun.tapAt(sw);
        // After the tap, the switch must be on and its thumb, now in the selected colour, right of
        // the middle.
        Ui.await("the thumb on the right", () -> sw.isOn() && thumbAt(sw, sw.getSelectedStyle().getFgColor()) > 0.5);
    }
}
