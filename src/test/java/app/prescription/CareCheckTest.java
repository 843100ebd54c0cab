// The nurse's care check as the main menu opens it: the day's activity list and its filter, the
// patients of its menu, the patients of a time, the realization of a medication with its material consumption, saved in the
// check's cache and sent back to the stand-in, and what else the nurse records from a patient's time
// ("Ações"): not performed (nursing care and medication, with the reason) and the check list of
// clinical variables.
package app.prescription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import org.junit.Test;
import testsupport.Ui;

/**
 * Times are found through PrescriptionRun.slot(id), the text a schedule's time shows on the list,
 * so assertions compare that text rather than fixed strings.
 */
public class CareCheckTest {

    @Test
    public void activityListShowsTheShiftsTimesAndFiltersCare() {
        PrescriptionRun.openCareCheck();
        // medication times (Joaquim's losartan, the antimicrobial) and nursing care (Joaquim's change of position)
        String losartan = PrescriptionRun.slot(30110);
        assertTrue(Ui.shows(losartan));
        assertTrue(Ui.shows("ATB"));
        assertFalse("a realized check is not pending", Ui.shows(PrescriptionRun.slot(30113)));
        PrescriptionRun.tap("Filtrar");
        Ui.awaitScreen(ActivityFilterPanel.class);
        PrescriptionRun.toggle("Somente Cuidados");
        PrescriptionRun.tap("Filtrar");
        Ui.awaitScreen(ScheduleListScreen2.class);
        // Polled rather than asserted once, as the list may not reflect the filter yet when its
        // screen is awaited; the wait ends when no component shows the losartan time.
        Ui.await("the filtered list", () -> Ui.find(c -> losartan.equals(Ui.textOf(c))) == null);
        assertTrue("nursing care stays", Ui.shows(PrescriptionRun.slot(30111)));
        // "Limpar e Sair" clears the filter and the list; the filter opens again with its options
        PrescriptionRun.tap("Filtrar");
        Ui.awaitScreen(ActivityFilterPanel.class);
        PrescriptionRun.tap("Limpar e Sair");
        Ui.awaitScreen(ScheduleListScreen2.class);
        Ui.await("the whole list", () -> Ui.find(c -> losartan.equals(Ui.textOf(c))) != null);
        PrescriptionRun.tap("Filtrar");
        Ui.awaitScreen(ActivityFilterPanel.class);
        // After clearing, the filter panel must still offer its option when it is opened again.
        PrescriptionRun.awaitShows("Somente Cuidados");
    }

    @Test
    public void theFilterStaysAfterATimeIsOpened() {
        PrescriptionRun.openCareCheck();
        String losartan = PrescriptionRun.slot(30110);
        PrescriptionRun.tap("Filtrar");
        Ui.awaitScreen(ActivityFilterPanel.class);
        PrescriptionRun.toggle("Somente Cuidados");
        PrescriptionRun.tap("Filtrar");
        Ui.awaitScreen(ScheduleListScreen2.class);
        Ui.await("the filtered list", () -> Ui.find(c -> losartan.equals(Ui.textOf(c))) == null);
        // a time's patients, and back to the list
        PrescriptionRun.tap(PrescriptionRun.slot(30111));
        Ui.awaitScreen(ScheduleListScreen.class);
        PrescriptionRun.tapComponent(Ui.awaitBackArrow());
        Ui.settle(ScheduleListScreen2.class);
        PrescriptionRun.awaitShows(PrescriptionRun.slot(30111));
        assertFalse("the filter still holds", Ui.shows(losartan));
    }

    @Test
    public void aProgrammedRealizationWithoutItsEndIsListed() {
        PrescriptionRun.login();
        // Joaquim's change of position, a programmed realization whose end is not set yet
        synchronized (PrescriptionRun.server().store()) {
            standin.Table t = PrescriptionRun.server().store().table("CAPPRESCRIPSCHED");
            // The row is keyed by t.column("PROGRAMMEDREALIZ"), the same key lookup
            // OfflineRun.rows uses, and is written while the store is locked.
            t.find("IDPRESCRIPSCHED", 30111L).put(t.column("PROGRAMMEDREALIZ"), 1);
        }
        PrescriptionRun.openCareCheckFromMenu();
        Ui.settle(ScheduleListScreen2.class);
        assertFalse("no error", Ui.current() instanceof com.codename1.ui.Dialog);
        // its time shows the insulin's card and its own
        String slot = PrescriptionRun.slot(30111);
        // The count is read on the UI thread through Ui.read. 2 means one card for the insulin and
        // one for the change of position, both at that time.
        assertEquals(2L, (long) Ui.read(() -> Ui.all().stream().filter(c -> slot.equals(Ui.textOf(c))).count()));
    }

    @Test
    public void thePatientsOfTheCheckGoBackToItsMenu() {
        PrescriptionRun.openCareCheck();
        PrescriptionRun.menu("Pacientes");
        Ui.awaitScreen(PatientListPanel.class);
        // the title bar's back arrow
        PrescriptionRun.tapComponent(Ui.awaitBackArrow());
        Ui.awaitScreen(MainMenuScreen.class);
    }

    @Test
    public void aTimeShowsItsPatients() {
        PrescriptionRun.openCareCheck();
        PrescriptionRun.tap(PrescriptionRun.slot(30111), 1);
        Ui.awaitScreen(ScheduleListScreen.class);
        // contains is used because the row text holds more than the id and name; Francisca
        // Oliveira must not be listed for this time.
        Ui.await("the patient", () -> Ui.find(c -> Ui.textOf(c) != null && Ui.textOf(c).contains("[30502] Joaquim Mendes")));
        assertFalse(Ui.shows("Francisca Oliveira"));
        PrescriptionRun.tap("Joaquim Mendes");
        Ui.awaitScreen(ScheduleDetailScreen.class);
        PrescriptionRun.awaitShows("Mudança de decúbito");
    }

    @Test
    public void realizationWithMaterialConsumptionIsSavedAndSentBack() {
        ScheduleListScreen2 list = PrescriptionRun.openCareCheck();
        PrescriptionRun.openDetail(PrescriptionRun.slot(30101), "Francisca Oliveira");
        PrescriptionRun.action("Checar / Realizar", "Dipirona Sódica 500mg comprimido");
        Ui.awaitScreen(PrescriptionCheckScreen2.class);
        PrescriptionRun.awaitShows("Realização em");
        // within the schedule's tolerance: neither an anticipation nor a delay to justify
        assertFalse(Ui.shows("Justificar Antecipa\u00e7\u00e3o"));
        assertFalse(Ui.shows("Justificar Atraso"));
        PrescriptionRun.tap("Salvar");
        Ui.awaitScreen(ScheduleDetailScreen.class);
        // saved in the cache, waiting to be sent back
        Map<String, Object> local = PrescriptionRun.local(list, "MCAPPRESCRIPSCHED", "IDPRESCRIPSCHED = 30101");
        assertEquals(0, ((Number) local.get("SYNCED")).intValue());
        assertNotNull(local.get("REALIZEDDATE"));
        // sent back by the check's menu
        PrescriptionRun.menu("Sincronizar");
        PrescriptionRun.awaitShows("Sincronismo conclu\u00eddo.");
        PrescriptionRun.ok();
        Map<String, Object> sched = PrescriptionRun.rows("CAPPRESCRIPSCHED", "IDPRESCRIPSCHED", 30101L).get(0);
        assertEquals("realized on time (3 early, 4 late, 5 on time)", 5, ((Number) sched.get("SIGN")).intValue());
        assertNotNull(sched.get("REALIZEDDATE"));
        // 101 is the professional expected as the checker of the realized schedule.
        assertEquals(101L, ((Number) sched.get("IDPROFCHECK")).longValue());
        List<Map<String, Object>> consumed = PrescriptionRun.rows("CAPPRESCRIPMATMEDEX", "IDPRESCRIPSCHED", 30101L);
        assertEquals("the medicine's lot", 1, consumed.size());
        assertEquals("L2301A", consumed.get(0).get("PRODUCER"));
        // Material schedule 30102 gets one consumption row, a realized quantity of 1.0 and a
        // producer on its execution row, found by its IDPRESCSCHEDEX.
        assertEquals(1, PrescriptionRun.rows("CAPPRESCRIPMATMEDEX", "IDPRESCRIPSCHED", 30102L).size());
        Map<String, Object> material = PrescriptionRun.rows("CAPPRESCRIPSCHED", "IDPRESCRIPSCHED", 30102L).get(0);
        assertEquals(1.0, ((Number) material.get("REALIZEDQUANTITY")).doubleValue(), 0.0);
        assertNotNull(PrescriptionRun.rows("CAPPRESCSCHEDEX", "ID", material.get("IDPRESCSCHEDEX")).get(0).get("PRODUCERID"));
    }

    @Test
    public void nursingCareNotPerformedKeepsTheReasonAndIsSentBack() {
        ScheduleListScreen2 list = PrescriptionRun.openCareCheck();
        PrescriptionRun.openDetail(PrescriptionRun.slot(30111), 1, "Joaquim Mendes");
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
        PrescriptionRun.openDetail(PrescriptionRun.slot(30110), "Joaquim Mendes");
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
        PrescriptionRun.openDetail(PrescriptionRun.slot(30106), "Francisca Oliveira");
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
        assertTrue(Ui.shows("Consci\u00eancia: Alerta"));
        assertTrue(list.controller.sync());
        List<Map<String, Object>> sent = PrescriptionRun.rows("CAPCLINICVAR", "IDPRESCRIPSCHED", 30106L);
        // After sync the schedule has two CAPCLINICVAR rows. Only the first is followed, through
        // its IDCACHE, to CAPCLINICVARREGIST, where it holds one value.
        assertEquals(2, sent.size());
        Object cache = sent.get(0).get("IDCACHE");
        List<Map<String, Object>> values = PrescriptionRun.rows("CAPCLINICVARREGIST", "IDCLINICVAR", cache);
        assertEquals(1, values.size());
        // The server's schedule then carries CLINICVARPEND 1.
        assertEquals(1, ((Number) PrescriptionRun.rows("CAPPRESCRIPSCHED", "IDPRESCRIPSCHED", 30106L).get(0).get("CLINICVARPEND")).intValue());
    }
}
