// The jobs of app/admission around one patient and the management reports, each reached from the
// main menu as the program reaches it and run against the stand-in: deliveries, reports, summary
// sheet, patient photo (consult scheduling: SettingsJobsTest).
package app.admission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.equipment.CareRun;
import com.codename1.io.FileSystemStorage;
import com.codename1.io.Util;
import java.io.InputStream;
import org.junit.Test;
import testsupport.Ui;

public class PatientJobsTest {

    @Test
    public void deliveriesListTheDeliverersDayAndRegisterTheChosenOne() {
        AdmissionRun.login("entregador", "ent123");
        Ui.click(AdmissionRun.label("TT_DeliveryMulti"));
        Ui.awaitScreen(Handlers.class);
        Ui.await("the deliveries", () -> AdmissionRun.showsNow("Rui Barbosa Neto") && AdmissionRun.showsNow("Helena Martins"));
        Ui.click("Registrar Entrega");
        // the driver chooses the delivery: its patient's protocol (90953 of admission 5102) is read
        AdmissionRun.tapContaining("Rui Barbosa Neto");
        AdmissionRun.awaitSettled(app.delivery.DeliveryRegistrationScreen.class);
        Ui.awaitText("[ 5102 ] Rui Barbosa Neto");
        CareRun.typeProtocol("90953");
        CareRun.awaitShows("90953");
        Ui.type(0, "2");
        CareRun.press("Validar");
        // a valid protocol shows its temperature row (an unknown one is refused in a message)
        Ui.await("the protocol validated", () -> Ui.find(c -> "Temp \u00baC: ".equals(Ui.textOf(c)) && c.getParent().isVisible()));
    }

    @Test
    public void managementReportOfABranchIsWrittenAsPdf() {
        AdmissionRun.login("enfermeira", "enf123");
        Ui.click(" Relatórios Gerenciais");
        AdmissionRun.awaitSettled(ConfirmationScreen.class);
        AdmissionRun.tap("Filial Centro");
        Ui.await("the list of branches", () -> !AdmissionRun.showsNow("Confirmar"));
        AdmissionRun.tap("Filial Centro");
        AdmissionRun.awaitSettled(ConfirmationScreen.class);
        AdmissionRun.tap("Confirmar");
        AdmissionRun.awaitSettled(HealthReportScreen.class);
        Ui.await("the reports", () -> AdmissionRun.showsNow("Pacientes em atendimento"));
        AdmissionRun.tap("Pacientes em atendimento");
        String file = Ui.read(() -> FileSystemStorage.getInstance().getAppHomePath()
                + "AcmeReport_7_IDMobCtrReport_301_IDHealthProvider_1.pdf");
        Ui.edt(() -> FileSystemStorage.getInstance().delete(file));
        AdmissionRun.tap("Executar");
        Ui.await("the report file", () -> readText(file).contains("%%EOF"));
        String text = readText(file);
        assertTrue(text.startsWith("%PDF"));
        assertTrue("the branch's patients", text.contains("Helena Martins") && text.contains("Jos"));
    }

    /** The bytes of a file of the app's storage as Latin-1 text ("" while it is missing). */
    private static String readText(String file) {
        if (!FileSystemStorage.getInstance().exists(file)) {
            return "";
        }
        try (InputStream in = FileSystemStorage.getInstance().openInputStream(file)) {
            return new String(Util.readInputStream(in), "ISO-8859-1");
        } catch (java.io.IOException e) {
            return "";
        }
    }

    @Test
    public void summarySheetOfThePatientShowsItsHtml() {
        openHelena();
        Ui.click(AdmissionRun.label("TT_Summary_Record"));
        SummaryRecordScreen screen = Ui.awaitScreen(SummaryRecordScreen.class);
        assertEquals(5101L, screen.recordId);
    }

    @Test
    public void photoOfThePatientIsShownAndRemoved() {
        openHelena();
        Ui.click("Foto");
        PatientPhotoScreen screen = AdmissionRun.awaitSettled(PatientPhotoScreen.class);
        assertEquals("211", screen.photoId);
        AdmissionRun.tap("Apagar Foto");
        // the screen is a dialog itself: answer the question once it shows
        Ui.await("the question", () -> Ui.find(c -> c instanceof com.codename1.ui.Button && "Sim".equals(((com.codename1.ui.Button) c).getText())));
        Ui.answerDialog("Sim");
        Ui.await("the photo removed", () -> AdmissionRun.rows("GLBPERSON", "ID", 211L).get(0).get("IDIMAGE") == null);
        assertNull(AdmissionRun.rows("GLBPERSON", "ID", 211L).get(0).get("IDIMAGE"));
    }

    /** Meus pacientes, then Helena's admission. */
    private static void openHelena() {
        AdmissionRun.login("enfermeira", "enf123");
        Ui.click(AdmissionRun.label("TT_My_Patients"));
        Ui.awaitScreen(PatientScreen.class);
        AdmissionRun.tap("Helena Martins");
        AdmissionRun.awaitSettled(AdmissionScreen.class);
    }
}
