// Attachments of a record (AttachmentPanel, opened as app/activity/DocumentListPanel opens it): a file
// chosen is named in FileNameDialog and uploaded (medicalRecord/evolutions/uploadFiles) to the stand-in.
package app.admission;

import static org.junit.Assert.assertEquals;

import api.RecordSet;
import api.Session2;
import com.codename1.io.FileSystemStorage;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import testsupport.Ui;

public class AttachmentJobsTest {

    @Test
    public void chosenFileIsNamedAndUploadedAsAttachmentOfTheRecord() throws Exception {
        AdmissionRun.login("enfermeira", "enf123");
        String path = Ui.read(() -> FileSystemStorage.getInstance().getAppHomePath() + "curativo-perna.png");
        try (OutputStream out = FileSystemStorage.getInstance().openOutputStream(path)) {
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 0});
        }
        // DocumentListPanel's "Anexos" of document 5101 (reference type 12), no attachment yet
        Ui.later(() -> new AttachmentPanel(new Session2(-1L, ""), "Anexos", new RecordSet(), 5101L, 12L).show());
        AttachmentPanel panel = AdmissionRun.awaitSettled(AttachmentPanel.class);
        int before = AdmissionRun.rows("GLBIMAGE", "IDREFERENCE", 5101L).size();
        // the file chooser answers with the path chosen
        Ui.later(() -> ForwardingListener3.create(panel).actionPerformed(new events.ActionEvent(path)));
        AdmissionRun.awaitSettled(FileNameDialog.class);
        Ui.click(AdmissionRun.label("TT_Confirm"));
        NotificationJobsTest.answer("Documento salvo!");
        List<Map<String, Object>> images = AdmissionRun.rows("GLBIMAGE", "IDREFERENCE", 5101L);
        assertEquals(before + 1, images.size());
        assertEquals(12L, ((Number) AdmissionRun.value(images.get(images.size() - 1), "REFERENCETYPE")).longValue());
        Ui.awaitText("curativo-perna.png");
    }
}
