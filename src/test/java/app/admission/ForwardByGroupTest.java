// Forwarding a notification to users chosen by group and name (QueryPanel "Por Grupo" ->
// UserSearchDialog), against the stand-in's user groups (IFRMSGUSERGROUP, IFRMSGUSERGRPITEM).
package app.admission;

import static org.junit.Assert.assertEquals;

import app.notification.QueryPanel;
import app.notification.UserSearchDialog;
import com.codename1.ui.CheckBox;
import com.codename1.ui.spinner.Picker;
import org.junit.Test;
import testsupport.Ui;

public class ForwardByGroupTest {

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
