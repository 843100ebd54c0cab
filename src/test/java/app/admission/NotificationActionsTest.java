// The notification's actions taken ("Registrar Ações", MessageDialog), its reminder ("Lembre-me",
// DateSelectDialog), its signature ("Assinar", SignatureDialog) and a reply's subject and signature ("Responder",
// NotificationComposer, and the sender's list), from the notification opened through the header's status icon.
package app.admission;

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
        Ui.awaitIdle();
        AdmissionRun.tapContaining("Lembre-me");
        Ui.await("the date and time pickers", () -> Ui.find(c -> c instanceof com.codename1.ui.spinner.Picker));
        Ui.awaitIdle();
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

    @Test
    public void aReplyIsSubjectedAfterTheNotification() {
        NotificationJobsTest.openNotification();
        NotificationJobsTest.openActions();
        AdmissionRun.tapContaining("Responder");
        AdmissionRun.awaitSettled(app.notification.NotificationComposer.class);
        Ui.awaitText("RE: Escala");
        // back (the title's back arrow) to the actions, closed by their "Fechar"
        Ui.later(() -> Ui.current().getBackCommand().actionPerformed(new com.codename1.ui.events.ActionEvent(Ui.current())));
        Ui.await("the actions", () -> AdmissionRun.showsNow("Registrar Pendência"));
        Ui.awaitIdle();
        Ui.click("Fechar");
        AdmissionRun.awaitSettled(app.notification.MessageDialog2.class);
    }

    // the reply sent reaches the sender's list under its subject, which it carries as its text's first line
    @Test
    public void aReplySentIsListedUnderItsSubject() {
        NotificationJobsTest.openNotification();
        NotificationJobsTest.openActions();
        AdmissionRun.tapContaining("Responder");
        AdmissionRun.awaitSettled(app.notification.NotificationComposer.class);
        Ui.awaitText("RE: Escala");
        Ui.edt(() -> Ui.all().stream().map(ui.Component::wrap).filter(w -> w instanceof app.model.DialogFactory.MapSelectDialog
                && "Prioridade".equals(((app.model.DialogFactory.MapSelectDialog) w).getKey()))
                .forEach(w -> ((app.model.DialogFactory.MapSelectDialog) w).setIndex(1)));
        Ui.click("Enviar");
        NotificationJobsTest.answer("Notificação enviada");
        org.junit.Assert.assertEquals("the reply to an unsigned notification is unsigned", 0, signedOfReply("RE: Escala"));
        // back on the actions, closed by their "Fechar"
        Ui.await("the actions", () -> AdmissionRun.showsNow("Registrar Pendência"));
        Ui.awaitIdle();
        Ui.click("Fechar");
        AdmissionRun.awaitSettled(app.notification.MessageDialog2.class);
        NotificationJobsTest.openList("admin", "admin123");
        Ui.awaitText("RE: Escala");
    }

    // the reply to a notification that asks for a signature comes with "Assinar" on, and is sent signed
    @Test
    public void aReplyToASignedNotificationIsSigned() {
        NotificationJobsTest.openNotification("Protocolo de curativos");
        NotificationJobsTest.openActions();
        AdmissionRun.tapContaining("Responder");
        AdmissionRun.awaitSettled(app.notification.NotificationComposer.class);
        Ui.awaitText("RE: Protocolo de curativos");
        Ui.await("Assinar on", () -> Ui.find(c -> c instanceof com.codename1.components.Switch && ((com.codename1.components.Switch) c).isOn()));
        Ui.edt(() -> Ui.all().stream().map(ui.Component::wrap).filter(w -> w instanceof app.model.DialogFactory.MapSelectDialog
                && "Prioridade".equals(((app.model.DialogFactory.MapSelectDialog) w).getKey()))
                .forEach(w -> ((app.model.DialogFactory.MapSelectDialog) w).setIndex(1)));
        Ui.click("Enviar");
        NotificationJobsTest.answer("Notificação enviada");
        org.junit.Assert.assertEquals(1, signedOfReply("RE: Protocolo de curativos"));
    }

    /** The SIGNEDMESSAGE of the last reply that enfermeira sent under that subject. */
    private static int signedOfReply(String subject) {
        java.util.List<java.util.Map<String, Object>> sent = AdmissionRun.rows("IFRMSGNOTIFICATION", "IDSenderUser", "enfermeira");
        sent.removeIf(r -> !String.valueOf(AdmissionRun.value(r, "TEXT")).startsWith(subject));
        return ((Number) AdmissionRun.value(sent.get(sent.size() - 1), "SIGNEDMESSAGE")).intValue();
    }
}
