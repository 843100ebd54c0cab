// The notification's actions taken ("Registrar Ações", MessageDialog), its reminder ("Lembre-me",
// DateSelectDialog) and its signature ("Assinar", SignatureDialog), from the notification opened
// through the header's status icon.
package app.admission;

import static org.junit.Assert.assertEquals;

import app.notification.QueryPanel;
import app.notification.UserSearchDialog;
import com.codename1.ui.CheckBox;
import com.codename1.ui.spinner.Picker;
import org.junit.Test;
import testsupport.Ui;

public class NotificationActionsTest {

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
