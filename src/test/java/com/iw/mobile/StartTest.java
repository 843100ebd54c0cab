// The start: the lifecycle class AppMain, created and run as the desktop host runs it, opens the
// login screen through the state machine.
package com.iw.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.admission.LoginScreen;
import com.codename1.ui.AutoCompleteTextField;
import com.codename1.ui.Button;
import com.codename1.ui.Component;
import com.codename1.ui.TextArea;
import com.codename1.ui.TextField;
import org.junit.Test;
import testsupport.Ui;

public class StartTest {

    private static TextField field(String hint) {
        return (TextField) Ui.read(() -> Ui.find(c -> c instanceof TextField && hint.equals(((TextField) c).getHint())));
    }

    @Test
    public void appMainStartsOnTheLoginScreenWithServerUserPasswordEntrarAndPlus() {
        Ui.start();
        AppMain[] app = new AppMain[1];
        Ui.edt(() -> {
            app[0] = new AppMain();
            // a device with no server kept yet
            app[0].saveServers(new java.util.ArrayList<>());
            app[0].init(null);
        });
        Ui.later(() -> app[0].start());

        LoginScreen login = Ui.awaitScreen(LoginScreen.class);
        assertSame(app[0], IwMobileApp.getInstance());
        TextField server = field("Servidor");
        TextField user = field("Usu\u00e1rio");
        TextField password = field("Senha");
        assertTrue(server instanceof AutoCompleteTextField);
        assertNotNull(user);
        assertEquals(TextArea.PASSWORD, password.getConstraint() & TextArea.PASSWORD);
        Component entrar = Ui.read(() -> Ui.find(c -> c instanceof Button && "Entrar".equals(((Button) c).getText()) && c.isVisible()));
        assertNotNull(entrar);
        assertNotNull(AppRun.plus());
        // with no server kept yet, none is chosen and the server button below "Entrar" offers the servers
        assertEquals("", Ui.read(login::getSelectedServerName));
        assertTrue(Ui.shows("Servidores"));
    }
}
