// The user's own reports ("Meus relatórios", ReportsDialog) and the initial instructions
// (InstructionsScreen), each from the "Ajustes" menu of a list screen (here the visit's consults).
package app.admission;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import testsupport.Ui;

public class SettingsJobsTest {

    @Test
    public void myReportsListTheUsersReports() {
        openSettings();
        Ui.click(AdmissionRun.label("TT_My_Reports"));
        AdmissionRun.awaitSettled(ReportsDialog.class);
        Ui.await("the user's reports", () -> AdmissionRun.showsNow("Produção mensal") && AdmissionRun.showsNow("Visitas realizadas"));
        assertTrue(!Ui.shows("403"));
    }

    @Test
    public void initialInstructionsShowAndClose() {
        openSettings();
        Ui.click(AdmissionRun.label("TT_INIT_INSTRUCTIONS"));
        AdmissionRun.awaitSettled(InstructionsScreen.class);
        Ui.click(AdmissionRun.label("TT_Close"));
        AdmissionRun.awaitSettled(ConsultSchedulePanel.class);
    }

    /** Minha agenda, Helena's visit, "Adicionar agenda", then its "Ajustes". */
    private static void openSettings() {
        AdmissionRun.login("enfermeira", "enf123");
        Ui.click(AdmissionRun.label("TT_My_Schedule"));
        Ui.awaitScreen(Handlers.class);
        AdmissionRun.tapEndingWith("Helena Martins");
        AdmissionRun.awaitSettled(AdmissionScreen.class);
        Ui.click(AdmissionRun.label("TT_AddAgenda"));
        AdmissionRun.awaitSettled(ConsultSchedulePanel.class);
        AdmissionRun.tap("Ajustes");
        Ui.await("the menu", () -> AdmissionRun.showsNow("Modo on-line ativo"));
        Ui.sleep(500);
    }
}
