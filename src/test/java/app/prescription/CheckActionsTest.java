// What the nurse records for the schedules of a patient's time, from its "Ações": not performed
// (nursing care and medication, with the reason) and the check list of clinical variables.
package app.prescription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import org.junit.Test;
import testsupport.Ui;

public class CheckActionsTest {

    @Test
    public void nursingCareNotPerformedKeepsTheReasonAndIsSentBack() {
        ScheduleListScreen2 list = PrescriptionRun.openCareCheck();
        PrescriptionRun.openDetail("12:00", 1, "Joaquim Mendes");
        PrescriptionRun.action("N\u00e3o Realiza\u00e7\u00e3o");
        Ui.awaitScreen(PrescriptionCheckScreen.class);
        PrescriptionRun.pick("Selecione um item...", "Paciente recusou");
        PrescriptionRun.tap("Salvar");
        Ui.awaitScreen(ScheduleDetailScreen.class);
        Map<String, Object> local = PrescriptionRun.local(list, "MCAPPRESCRIPSCHED", "IDPRESCRIPSCHED = 30111");
        assertEquals(6, ((Number) local.get("SIGN")).intValue());
        assertEquals(1, ((Number) local.get("CLASSIFICATION")).intValue());
        assertTrue(list.controller.sync());
        Map<String, Object> sched = PrescriptionRun.rows("CAPPRESCRIPSCHED", "IDPRESCRIPSCHED", 30111L).get(0);
        assertEquals(6, ((Number) sched.get("SIGN")).intValue());
        assertEquals(1, ((Number) sched.get("CLASSIFICATION")).intValue());
        assertNull(sched.get("REALIZEDDATE"));
    }

    @Test
    public void medicationNotPerformedNeedsAReason() {
        ScheduleListScreen2 list = PrescriptionRun.openCareCheck();
        PrescriptionRun.openDetail("09:00", "Joaquim Mendes");
        PrescriptionRun.action("N\u00e3o Realiza\u00e7\u00e3o");
        Ui.awaitScreen(MedicationLossPanel.class);
        PrescriptionRun.tap("Salvar");
        PrescriptionRun.awaitShows("Selecione uma justificativa");
        PrescriptionRun.ok();
        PrescriptionRun.pick("Selecione um item...", "Medicamento indispon\u00edvel");
        PrescriptionRun.tap("Salvar");
        Ui.awaitScreen(ScheduleDetailScreen.class);
        Map<String, Object> local = PrescriptionRun.local(list, "MCAPPRESCRIPSCHED", "IDPRESCRIPSCHED = 30110");
        assertEquals(6, ((Number) local.get("SIGN")).intValue());
        assertEquals(3, ((Number) local.get("CLASSIFICATION")).intValue());
    }

    @Test
    public void checkListRecordsTheClinicalVariablesAndShowsThem() {
        ScheduleListScreen2 list = PrescriptionRun.openCareCheck();
        PrescriptionRun.openDetail("08:00", "Francisca Oliveira");
        PrescriptionRun.action("Check List", "Aferir sinais vitais");
        Ui.awaitScreen(ChecklistPanel.class);
        Ui.type(0, "36.5");
        PrescriptionRun.pick("Selecione um item...", "Alerta");
        PrescriptionRun.tap("Salvar");
        Ui.awaitScreen(ScheduleDetailScreen.class);
        List<Map<String, Object>> none = PrescriptionRun.rows("CAPCLINICVAR", "IDPRESCRIPSCHED", 30106L);
        assertTrue("not sent yet", none.isEmpty());
        // recorded values are shown the next time
        PrescriptionRun.action("Check List", "Aferir sinais vitais");
        Ui.awaitScreen(ScreenPresenter.class);
        PrescriptionRun.awaitShows("TAX: 36.5");
        assertTrue(Ui.shows("Consci\u00eancia: 1"));
        assertTrue(list.controller.sync());
        List<Map<String, Object>> sent = PrescriptionRun.rows("CAPCLINICVAR", "IDPRESCRIPSCHED", 30106L);
        assertEquals(2, sent.size());
        Object cache = sent.get(0).get("IDCACHE");
        List<Map<String, Object>> values = PrescriptionRun.rows("CAPCLINICVARREGIST", "IDCLINICVAR", cache);
        assertEquals(1, values.size());
        assertEquals(1, ((Number) PrescriptionRun.rows("CAPPRESCRIPSCHED", "IDPRESCRIPSCHED", 30106L).get(0).get("CLINICVARPEND")).intValue());
    }
}
