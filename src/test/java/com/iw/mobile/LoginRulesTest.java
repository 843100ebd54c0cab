// The rules the login jobs rest on: which server keys are taken, what "Entrar" refuses before and
// after asking the server, the password policy of the expired-password screen, and the offline login's checks.
package com.iw.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.admission.LoginScreen;
import app.admission.MainMenuScreen;
import app.admission.PasswordChangeScreen;
import app.model.ServerAddress;
import java.util.List;
import org.junit.Test;
import testsupport.Ui;

public class LoginRulesTest {

    private static List<ServerAddress> servers() {
        return Ui.read(() -> IwMobileApp.getInstance().getServers());
    }

    /** A key given with "+" and "Confirmar"; the message it brings is answered with answer and returned. */
    private static String keyAnswering(String key, String answer) {
        AppRun.tapAt(AppRun.plus());
        Ui.awaitScreen(app.admission.AddServerByKeyDialog.class);
        Ui.type(0, key);
        Ui.click("Confirmar");
        return Ui.answerDialog(answer);
    }

    @Test
    public void keysWithTooFewOrTooManyFieldsAreRefusedAndARepeatedServerIsOverwrittenOnlyWhenConfirmed() {
        AppRun.start();
        int port = AppRun.server().port();
        assertTrue(keyAnswering("Local%127.0.0.1%" + port + "%IWCARE%enfermeira", "OK").contains("Informa\u00e7\u00e3o de login inv\u00e1lida."));
        assertTrue(keyAnswering("Local%127.0.0.1%" + port + "%IWCARE%enfermeira%0%a%b%c", "OK").contains("Informa\u00e7\u00e3o de login inv\u00e1lida."));
        assertEquals(0, servers().size());

        AppRun.addServer(AppRun.key("Local", "enfermeira"));
        // the same host, database and user: "Servidor já cadastrado", kept as it was on "Não", overwritten on "Sim"
        String key = "Outro%127.0.0.1%9999%IWCARE%enfermeira%1";
        assertTrue(keyAnswering(key, "N\u00e3o").contains("Servidor j\u00e1 cadastrado."));
        assertEquals(port, servers().get(0).getPort());
        keyAnswering(key, "Sim");
        Ui.answerDialog("OK");
        assertEquals(1, servers().size());
        assertEquals(9999, servers().get(0).getPort());
        assertTrue(servers().get(0).isHttps());
        // the same name for another user: the new server gets a numbered name
        AppRun.addServer(AppRun.key("Outro", "admin"));
        assertEquals("Outro (1)", servers().get(1).getName());
    }

    @Test
    public void entrarRefusesAMissingPasswordAndNamesAnUnknownUser() {
        AppRun.startWithServer("enfermeira");
        AppRun.enter("enfermeira", " ");
        assertTrue(Ui.answerDialog("OK").contains("Dados incompletos."));
        AppRun.enter("ninguem", "x");
        String shown = Ui.answerDialog("OK");
        assertTrue(shown, shown.contains("Nome de usu\u00e1rio incorreto [ninguem]"));
        Ui.awaitScreen(LoginScreen.class);
        assertEquals(null, Ui.read(() -> IwMobileApp.getInstance().getOnlineService()));
    }

    @Test
    public void newPasswordMustKnowTheOldOneRepeatDifferAndFollowThePolicy() {
        AppRun.startWithServer("expirado");
        AppRun.enter("expirado", "velha123");
        Ui.awaitScreen(PasswordChangeScreen.class);
        // the stand-in's policy for IWCARE: level 1 (upper and lower case), at least 6 characters
        String[][] cases = {
            {"errada", "Nova123", "Nova123", "Senha anterior incorreta."},
            {"velha123", "Nova123", "Nova124", "A repeti\u00e7\u00e3o da nova senha n\u00e3o confere."},
            {"velha123", "velha123", "velha123", "A nova senha deve ser diferente da anterior."},
            {"velha123", "nova123", "nova123", "Senha precisa ter letra(s) mai\u00fasculas e min\u00fasculas."},
            {"velha123", "Nov1", "Nov1", "N\u00famero minimo de caracteres na senha (6)"},
        };
        for (String[] c : cases) {
            Ui.type(0, c[0]);
            Ui.type(1, c[1]);
            Ui.type(2, c[2]);
            Ui.click("Trocar senha");
            Ui.awaitText(c[3]);
        }
        Ui.click("Cancelar");
        Ui.awaitScreen(LoginScreen.class);
        synchronized (AppRun.server().store()) {
            standin.Table users = AppRun.server().store().table("IFRUSER");
            assertEquals("velha123", users.find("USERID", "expirado").get(users.column("PASSWORD")));
        }
    }

    @Test
    public void offlineLoginNeedsACacheOfAnOnlineLoginAndItsPassword() {
        AppRun.startWithServer("enfermeira");
        Ui.edt(() -> IwMobileApp.getInstance().setOfflineMode(true));
        AppRun.enter("enfermeira", "enf123");
        String shown = Ui.answerDialog("OK");
        assertTrue(shown, shown.contains("Crie cache offline primeiro."));

        Ui.edt(() -> IwMobileApp.getInstance().setOfflineMode(false));
        AppRun.enter("enfermeira", "enf123");
        Ui.awaitScreen(MainMenuScreen.class);
        AppRun.exit();
        Ui.edt(() -> IwMobileApp.getInstance().setOfflineMode(true));
        AppRun.enter("enfermeira", "errada");
        shown = Ui.answerDialog("OK");
        assertTrue(shown, shown.contains("Usu\u00e1rio/Senha incorretos. Acesso negado."));
    }
}
