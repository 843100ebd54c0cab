// The notification jobs (app/notification), reached as the program reaches them: the status icon in
// the header of a list screen, the list, one notification and its actions (pending, forward),
// against the stand-in's IFRMSGNOTIFICATION.
package app.admission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.notification.MessageDialog2;
import app.notification.NotificationPanel;
import app.notification.QueryPanel;
import app.notification.UserSearchDialog;
import com.codename1.components.FloatingActionButton;
import com.codename1.ui.Button;
import com.codename1.ui.CheckBox;
import com.codename1.ui.Component;
import com.codename1.ui.spinner.Picker;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import testsupport.Ui;

public class NotificationJobsTest {

    @Test
    public void statusIconListsTheNotificationsAndOpensOneAsRead() {
        openNotification();
        assertTrue(Ui.shows("Remetente: admin"));
        Ui.await("the notification read", () -> Integer.valueOf(1).equals(notification().get("READED")));
    }

    @Test
    public void pendingIsRegisteredThroughTheActionPanel() {
        openNotification();
        openActions();
        AdmissionRun.tapContaining("Registrar Pendência");
        answer("Operação concluída");
        Ui.await("the pending flag", () -> Integer.valueOf(1).equals(notification().get("PENDING")));
    }

    @Test
    public void notificationIsForwardedToAUserFound() {
        openNotification();
        openActions();
        AdmissionRun.tapContaining("Encaminhar");
        Ui.awaitScreen(QueryPanel.class);
        int before = AdmissionRun.rows("IFRMSGNOTIFICATION", "IDTargetUser", "novato").size();
        Ui.type(0, "Paulo");
        Ui.click("Pesquisar");
        AdmissionRun.tap("[103]Paulo Novato");
        Ui.await("the user chosen", () -> Ui.find(c -> c instanceof com.codename1.ui.RadioButton
                && ((com.codename1.ui.RadioButton) c).isSelected()));
        Ui.sleep(500);
        Ui.click("Encaminhar");
        answer("Notificação encaminhada.");
        List<Map<String, Object>> rows = AdmissionRun.rows("IFRMSGNOTIFICATION", "IDTargetUser", "novato");
        assertEquals(before + 1, rows.size());
        assertEquals("Enc: Escala", AdmissionRun.value(rows.get(rows.size() - 1), "SUBJECT"));
    }

    /** Meus pacientes (a list screen with the status icon), the icon, then the notification "Escala". */
    static void openNotification() {
        openNotification("Escala");
    }

    /** Meus pacientes, the status icon, then the notification of that subject. */
    static void openNotification(String subject) {
        AdmissionRun.login("enfermeira", "enf123");
        Ui.click(AdmissionRun.label("TT_My_Patients"));
        PatientScreen patients = AdmissionRun.awaitSettled(PatientScreen.class);
        Component icon = Ui.await("the status icon", () -> Ui.find(c -> c instanceof Button
                && ((Button) c).getCommand() != null && ((Button) c).getCommand() == patients.statusIcon.getPeer()));
        Ui.press(icon);
        AdmissionRun.awaitSettled(NotificationPanel.class);
        AdmissionRun.tap(subject);
        AdmissionRun.awaitSettled(MessageDialog2.class);
        Ui.awaitText("Assunto: " + subject);
    }

    /** The notification's action button (the panel of actions). */
    static void openActions() {
        AdmissionRun.awaitSettled(MessageDialog2.class);
        Component fab = Ui.await("the actions button", () -> Ui.find(c -> c instanceof FloatingActionButton));
        AdmissionRun.tapAt(fab);
        Ui.await("the actions", () -> AdmissionRun.showsNow("Registrar Pendência"));
        Ui.sleep(500);
    }

    /** Waits for the message text, then presses its OK. */
    static void answer(String text) {
        Ui.await("'" + text + "'", () -> AdmissionRun.showsNow(text));
        Ui.click("OK");
        Ui.await("the message to close", () -> !AdmissionRun.showsNow(text));
    }

    static Map<String, Object> notification() {
        return AdmissionRun.rows("IFRMSGNOTIFICATION", "ID", 1L).get(0);
    }

    // The notification's actions taken ("Registrar Ações", MessageDialog), its reminder ("Lembre-me",
    // DateSelectDialog) and its signature ("Assinar", SignatureDialog), from the notification opened
    // through the header's status icon.
    @Test
    public void actionsTakenAndReminderAreSaved() {
        NotificationJobsTest.openNotification();
        NotificationJobsTest.openActions();
        AdmissionRun.tapContaining("Registrar Ações");
        AdmissionRun.awaitSettled(app.notification.MessageDialog.class);
        Ui.type(0, "Escala conferida com a equipe.");
        Ui.click("OK");
        NotificationJobsTest.answer("Operação concluída");
        Ui.await("the actions taken", () -> "Escala conferida com a equipe.".equals(NotificationJobsTest.notification().get("TEXTACTION")));

        // back on the panel of actions
        Ui.await("the actions", () -> AdmissionRun.showsNow("Lembre-me"));
        Ui.sleep(800);
        AdmissionRun.tapContaining("Lembre-me");
        Ui.await("the date and time pickers", () -> Ui.find(c -> c instanceof com.codename1.ui.spinner.Picker));
        Ui.sleep(800);
        Ui.click("OK");
        NotificationJobsTest.answer("Operação concluída");
        Ui.await("the reminder", () -> Integer.valueOf(1).equals(AdmissionRun.value(NotificationJobsTest.notification(), "REMIND")));
    }

    @Test
    public void notificationAskingForASignatureIsSignedWithThePassword() {
        NotificationJobsTest.openNotification("Protocolo de curativos");
        NotificationJobsTest.openActions();
        AdmissionRun.tapContaining("Assinar");
        AdmissionRun.awaitSettled(SignatureDialog.class);
        Ui.type(0, "enf123");
        Ui.click(AdmissionRun.label("TT_Confirm"));
        NotificationJobsTest.answer("Operação concluída");
        Ui.await("the signature", () -> !AdmissionRun.rows("IFRMSGSIGNATURE", "IDMESSAGE", 10101L).isEmpty());
        org.junit.Assert.assertEquals("enfermeira", AdmissionRun.value(AdmissionRun.rows("IFRMSGSIGNATURE", "IDMESSAGE", 10101L).get(0), "IDUSER"));
    }

    // Forwarding a notification to users chosen by group and name (QueryPanel "Por Grupo" ->
    // UserSearchDialog), against the stand-in's user groups (IFRMSGUSERGROUP, IFRMSGUSERGRPITEM).
    @Test
    public void notificationIsForwardedToTheUsersOfAGroupChosen() {
        NotificationJobsTest.openNotification();
        NotificationJobsTest.openActions();
        AdmissionRun.tapContaining("Encaminhar");
        AdmissionRun.awaitSettled(QueryPanel.class);
        int before = AdmissionRun.rows("IFRMSGNOTIFICATION", "IDTargetUser", "novato").size();
        Ui.click("Por Grupo");
        AdmissionRun.awaitSettled(UserSearchDialog.class);
        // the group "Enfermagem" in the Grupo picker, as the user picks it
        Ui.edt(() -> ((Picker) Ui.find(c -> c instanceof Picker)).setSelectedString("Enfermagem"));
        Ui.type(0, "Paulo");
        Ui.click(AdmissionRun.label("PESQUISAR"));
        CheckBox user = (CheckBox) Ui.await("the users found", () -> Ui.find(c -> c instanceof CheckBox && "novato".equals(((CheckBox) c).getText())));
        Ui.edt(() -> user.setSelected(true));
        Ui.click(AdmissionRun.label("OK"));
        NotificationJobsTest.answer("Notificação encaminhada a 1 usuário(s).");
        assertEquals(before + 1, AdmissionRun.rows("IFRMSGNOTIFICATION", "IDTargetUser", "novato").size());
    }
}
