// Working offline after a download: log in offline, open a cached patient ("Meus pacientes" ->
// AdmissionForm), one of its cached evolutions and its summary sheet, without the server.
package app.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.admission.PatientScreen;
import app.admission.SummaryRecordScreen;
import app.evolution.AdmissionForm;
import com.iw.mobile.IwMobileApp;
import org.junit.Test;
import testsupport.Ui;

public class OfflinePatientTest {

    @Test
    public void aCachedPatientItsEvolutionsAndSummarySheetOpenOffline() {
        OfflineRun.login("enfermeira", "enf123", false);
        OfflineRun.downloadCache("Todos os pacientes");
        OfflineRun.login("enfermeira", "enf123", true);
        assertTrue(Ui.read(() -> IwMobileApp.getInstance().isOfflineMode()));

        Ui.click(Ui.read(() -> IwMobileApp.getInstance().translate("TT_My_Patients")));
        Ui.awaitScreen(PatientScreen.class);
        OfflineRun.tap("José da Silva");
        Ui.awaitScreen(AdmissionForm.class);
        Ui.awaitText("Nº Atendimento: 5001");
        // the evolutions of the last days that the download kept (60-evolution.json: 8001, yesterday)
        com.codename1.ui.Component evolution = Ui.await("the cached evolution", () -> Ui.find(c -> c instanceof com.codename1.ui.Button
                && ((com.codename1.ui.Button) c).getText() != null && ((com.codename1.ui.Button) c).getText().endsWith("Evolução de Enfermagem")));
        OfflineRun.tapAt(evolution);
        Ui.await("the evolution's text", () -> "Evolução 8001".equals(Ui.current().getTitle()));
        OfflineRun.back();
        Ui.awaitScreen(AdmissionForm.class);

        Ui.click(Ui.read(() -> IwMobileApp.getInstance().translate("TT_Summary_Record")));
        Ui.awaitScreen(SummaryRecordScreen.class);
        assertEquals("no error from a missing cache entry", false, Ui.read(() -> Ui.current() instanceof com.codename1.ui.Dialog));
        OfflineRun.backToMenu();
    }
}
