// The notification jobs (app/notification), reached as the program reaches them: the status icon in
// the header of a list screen, the list, one notification and its actions (pending, forward),
// against the stand-in's IFRMSGNOTIFICATION.
package app.admission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.notification.MessageDialog2;
import app.notification.NotificationPanel;
import app.notification.QueryPanel;
import com.codename1.components.FloatingActionButton;
import com.codename1.ui.Button;
import com.codename1.ui.Component;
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
        Ui.awaitIdle();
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
        openList("enfermeira", "enf123");
        AdmissionRun.tap(subject);
        AdmissionRun.awaitSettled(MessageDialog2.class);
        Ui.awaitText("Assunto: " + subject);
    }

    /** The user's notifications: Meus pacientes, then the status icon. */
    static void openList(String user, String password) {
        AdmissionRun.login(user, password);
        Ui.click(AdmissionRun.label("TT_My_Patients"));
        PatientScreen patients = AdmissionRun.awaitSettled(PatientScreen.class);
        Component icon = Ui.await("the status icon", () -> Ui.find(c -> c instanceof Button
                && ((Button) c).getCommand() != null && ((Button) c).getCommand() == patients.statusIcon.getPeer()));
        Ui.press(icon);
        AdmissionRun.awaitSettled(NotificationPanel.class);
    }

    /** The notification's action button (the panel of actions). */
    static void openActions() {
        AdmissionRun.awaitSettled(MessageDialog2.class);
        Component fab = Ui.await("the actions button", () -> Ui.find(c -> c instanceof FloatingActionButton));
        AdmissionRun.tapAt(fab);
        Ui.await("the actions", () -> AdmissionRun.showsNow("Registrar Pendência"));
        Ui.awaitIdle();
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
}
