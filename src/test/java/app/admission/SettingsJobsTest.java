// The user's own reports ("Meus relatórios", ReportsDialog) and the initial instructions
// (InstructionsScreen), each from the "Ajustes" menu of a list screen (here the visit's consults), and the
// scheduling of a visit's consults (ConsultSchedulePanel) itself.
package app.admission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import org.junit.Test;
import testsupport.Ui;

/**
 * The first two tests reach the "Ajustes" menu through openSettings; the third follows the same
 * route as far as ConsultSchedulePanel and then saves a consult there.
 */
public class SettingsJobsTest {

    @Test
    public void myReportsListTheUsersReports() {
        openSettings();
        Ui.click(AdmissionRun.label("TT_My_Reports"));
        AdmissionRun.awaitSettled(ReportsDialog.class);
        Ui.await("the user's reports", () -> AdmissionRun.showsNow("Produção mensal") && AdmissionRun.showsNow("Visitas realizadas"));
        // The reports screen must not show the text "403" once both report names are listed.
        assertTrue(!Ui.shows("403"));
    }

    @Test
    public void initialInstructionsShowAndClose() {
        openSettings();
        Ui.click(AdmissionRun.label("TT_INIT_INSTRUCTIONS"));
        AdmissionRun.awaitSettled(InstructionsScreen.class);
        // Closing the instructions must land back on ConsultSchedulePanel, the screen that
        // "Ajustes" was opened from.
        Ui.click(AdmissionRun.label("TT_Close"));
        AdmissionRun.awaitSettled(ConsultSchedulePanel.class);
    }

    /** Minha agenda, Helena's visit, "Adicionar agenda", then its "Ajustes". */
    @Test
    public void consultsOfAVisitAreScheduled() {
        AdmissionRun.login("enfermeira", "enf123");
        Ui.click(AdmissionRun.label("TT_My_Schedule"));
        AdmissionRun.awaitSettled(Handlers.class);
        AdmissionRun.openVisitOf("Helena Martins");
        AdmissionRun.awaitSettled(AdmissionScreen.class);
        Ui.click(AdmissionRun.label("TT_AddAgenda"));
        AdmissionRun.awaitSettled(ConsultSchedulePanel.class);
        Ui.await("the consults", () -> AdmissionRun.showsNow("Helena Martins [5101]"));
        AdmissionRun.tap("Helena Martins [5101]");
        // The count is taken just before "Salvar", so the await waits for exactly one more
        // CAPAGENDACONSULT row of consult 6101; for example, 3 rows before means the wait ends at
        // 4.
        int before = AdmissionRun.rows("CAPAGENDACONSULT", "IDConsult", 6101L).size();
        AdmissionRun.tap("Salvar");
        Ui.await("the consult scheduled", () -> AdmissionRun.rows("CAPAGENDACONSULT", "IDConsult", 6101L).size() == before + 1);
        List<Map<String, Object>> rows = AdmissionRun.rows("CAPAGENDACONSULT", "IDConsult", 6101L);
        // The newest row must carry admission 5101, the number shown in the tapped entry "Helena
        // Martins [5101]".
        assertEquals(5101L, ((Number) AdmissionRun.value(rows.get(rows.size() - 1), "IDADMISSION")).longValue());
    }

    private static void openSettings() {
        AdmissionRun.login("enfermeira", "enf123");
        Ui.click(AdmissionRun.label("TT_My_Schedule"));
        AdmissionRun.awaitSettled(Handlers.class);
        AdmissionRun.openVisitOf("Helena Martins");
        AdmissionRun.awaitSettled(AdmissionScreen.class);
        Ui.click(AdmissionRun.label("TT_AddAgenda"));
        AdmissionRun.awaitSettled(ConsultSchedulePanel.class);
        AdmissionRun.tap("Ajustes");
        // "Modo on-line ativo" is one of the entries of the open menu; awaitIdle then lets the
        // menu finish showing, so the next click lands on it.
        Ui.await("the menu", () -> AdmissionRun.showsNow("Modo on-line ativo"));
        Ui.awaitIdle();
    }
}
