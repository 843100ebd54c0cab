// Rules and error paths the care check rests on: the cache keeps what could not be sent, reversals
// are deleted on the server too, the early realization needs its justification, the preparation
// needs the instructions acknowledged, and an old glucose reading gives no insulin dose.
package app.prescription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.Map;
import org.junit.Test;
import testsupport.Ui;

/**
 * Each test opens the care check itself and then checks two places: the check's local cache, read
 * by PrescriptionRun.local with a condition on the MCAP table, and the server's tables, read by
 * PrescriptionRun.rows.
 */
public class CareCheckRulesTest {

    @Test
    public void whatCannotBeSentStaysInTheCacheUntilTheNextSync() {
        // Records a non-realization of 30111 and then makes the sync fail, so the test can show
        // that a failed sync leaves the cached change marked unsent and keeps the other schedules.
        ScheduleListScreen2 list = PrescriptionRun.openCareCheck();
        PrescriptionRun.openDetail(PrescriptionRun.slot(30111), 1, "Joaquim Mendes");
        PrescriptionRun.action("N\u00e3o Realiza\u00e7\u00e3o");
        Ui.awaitScreen(PrescriptionCheckScreen.class);
        PrescriptionRun.pick("Selecione um item...", "Paciente ausente");
        PrescriptionRun.tap("Salvar");
        Ui.awaitScreen(ScheduleDetailScreen.class);
        // The server is stopped only after the save has returned to ScheduleDetailScreen, so the
        // change is already in the cache when sync() is tried.
        PrescriptionRun.server().stop();
        assertFalse("the server is out of reach", list.controller.sync());
        // nothing was lost or read over: the change waits, the schedules are still there
        Map<String, Object> kept = PrescriptionRun.local(list, "MCAPPRESCRIPSCHED", "IDPRESCRIPSCHED = 30111");
        // SYNCED 0 means the row still waits to be sent; SIGN 6 is the same value CareCheckTest
        // expects after any non-realization is saved.
        assertEquals(0, ((Number) kept.get("SYNCED")).intValue());
        assertEquals(6, ((Number) kept.get("SIGN")).intValue());
        assertNotNull(PrescriptionRun.local(list, "MCAPPRESCRIPSCHED", "IDPRESCRIPSCHED = 30110"));
    }

    @Test
    public void aReversedConsumptionIsUndoneOnTheServer() {
        ScheduleListScreen2 list = PrescriptionRun.openCareCheck();
        PrescriptionRun.openDetail(PrescriptionRun.slot(30103), "Francisca Oliveira");
        PrescriptionRun.action("Consumo de Mat/Med");
        Ui.awaitScreen(MedicationListScreen.class);
        PrescriptionRun.tap("Dipirona S\u00f3dica 500mg comprimido");
        PrescriptionRun.tap("Estornar Consumo");
        // The reversal first asks for confirmation and then reports success; each dialog is closed
        // with ok() before the list screen comes back.
        PrescriptionRun.awaitShows("Essa opera\u00e7\u00e3o ir\u00e1 estornar este apontamento.");
        PrescriptionRun.ok();
        PrescriptionRun.awaitShows("Estorno efetuado com sucesso.");
        PrescriptionRun.ok();
        Ui.awaitScreen(MedicationListScreen.class);
        // The server-side checks only hold once sync() returns true; before that the reversal
        // exists only in the cache.
        assertTrue(list.controller.sync());
        assertTrue(PrescriptionRun.rows("CAPPRESCRIPMATMEDEX", "ID", 30411L).isEmpty());
        assertNull(PrescriptionRun.rows("CAPPRESCSCHEDEX", "ID", 30401L).get(0).get("PRODUCERID"));
        Map<String, Object> sched = PrescriptionRun.rows("CAPPRESCRIPSCHED", "IDPRESCRIPSCHED", 30103L).get(0);
        // The schedule's checked flag, realized quantity and checking professional go back to 0,
        // 0.0 and null.
        assertEquals(0, ((Number) sched.get("NPMEDCHECKED")).intValue());
        assertEquals(0.0, ((Number) sched.get("REALIZEDQUANTITY")).doubleValue(), 0.0);
        assertNull(sched.get("IDPROFMATCHECK"));
    }

    @Test
    public void anEarlyRealizationNeedsItsJustification() {
        ScheduleListScreen2 list = PrescriptionRun.openCareCheck();
        // ten hours ahead, long before its tolerance
        PrescriptionRun.openDetail(PrescriptionRun.slot(30117), "Joaquim Mendes");
        PrescriptionRun.action("Checar / Realizar");
        Ui.awaitScreen(PrescriptionCheckScreen2.class);
        // The anticipation field is offered but left empty, so saving shows a message containing
        // "justificativa"; after OK the cached row still has no REALIZEDDATE.
        PrescriptionRun.awaitShows("Justificar Antecipa\u00e7\u00e3o");
        PrescriptionRun.tap("Salvar");
        PrescriptionRun.awaitShows("justificativa");
        PrescriptionRun.ok();
        assertNull(PrescriptionRun.local(list, "MCAPPRESCRIPSCHED", "IDPRESCRIPSCHED = 30117").get("REALIZEDDATE"));
    }

    @Test
    public void preparationNeedsTheInstructionsAcknowledged() {
        // Preparation of 30117 is tried twice: first without the instructions acknowledged, then
        // again after "Declarar ciência das instruções" is saved from "Instruções".
        ScheduleListScreen2 list = PrescriptionRun.openCareCheck();
        PrescriptionRun.openDetail(PrescriptionRun.slot(30117), "Joaquim Mendes");
        PrescriptionRun.action("Preparo");
        Ui.awaitScreen(PrescSchedulePanel.class);
        PrescriptionRun.tap("Data Corrente");
        PrescriptionRun.tapIconButton();
        PrescriptionRun.awaitShows("ci\u00eancia das instru\u00e7\u00f5es");
        PrescriptionRun.ok();
        // The refused preparation writes nothing: the cached schedule still has no execution row
        // linked.
        assertNull(PrescriptionRun.local(list, "MCAPPRESCRIPSCHED", "IDPRESCRIPSCHED = 30117").get("IDPRESCSCHEDEX"));
        // The current screen's back command is run on the UI thread to return to the detail
        // without tapping.
        Ui.later(() -> ui.Application.getInstance().getCurrentScreen().getBackCommand().actionPerformed(null));
        Ui.awaitScreen(ScheduleDetailScreen.class);
        PrescriptionRun.action("Instru\u00e7\u00f5es");
        Ui.awaitScreen(PrescriptionPanel.class);
        PrescriptionRun.toggle("Declarar ci\u00eancia das instru\u00e7\u00f5es");
        PrescriptionRun.tap("Salvar");
        Ui.awaitScreen(ScheduleDetailScreen.class);
        PrescriptionRun.action("Preparo");
        Ui.awaitScreen(PrescSchedulePanel.class);
        PrescriptionRun.tap("Data Corrente");
        PrescriptionRun.tapIconButton();
        PrescriptionRun.awaitShows("Informa\u00e7\u00e3o gravada em cache com sucesso.");
        PrescriptionRun.ok();
        // The cached schedule points to its execution row by IDPRESCSCHEDEX, which is used to read
        // MCAPPRESCSCHEDEX in the same cache.
        Object ex = PrescriptionRun.local(list, "MCAPPRESCRIPSCHED", "IDPRESCRIPSCHED = 30117").get("IDPRESCSCHEDEX");
        assertNotNull(PrescriptionRun.local(list, "MCAPPRESCSCHEDEX", "ID = " + ex).get("PREPENDDATE"));
    }

    @Test
    public void anOldGlucoseReadingGivesNoInsulinDose() {
        // Logging in first lets the server data be changed before the care check loads it.
        PrescriptionRun.login();
        // the last reading is 13 hours old, past CAP_DEXTRO_VALIDITY_HOURS (12)
        synchronized (PrescriptionRun.server().store()) {
            // 13 * 3600000 ms is 46,800,000 ms before now. The store is locked while writing, as
            // OfflineRun.rows does while reading.
            PrescriptionRun.server().store().table("CAPCLINICVAR").find("ID", 30901L)
                    .put("EVENTDATE", new Date(System.currentTimeMillis() - 13 * 3600000L));
        }
        PrescriptionRun.openCareCheckFromMenu();
        PrescriptionRun.openDetail(PrescriptionRun.slot(30109), "Francisca Oliveira");
        PrescriptionRun.action("Consumo de Mat/Med");
        Ui.awaitScreen(MedicationListScreen.class);
        // With the reading out of validity the dose reads 0.0 of 0.0, and the consumption screen
        // marks the reading as out of validity.
        PrescriptionRun.awaitShows("Qtde Realizada: 0.0 de 0.0 (UI)");
        PrescriptionRun.tap("Insulina Regular 100 UI/ml");
        PrescriptionRun.tap("Registrar Consumo");
        Ui.awaitScreen(MaterialConsumptionScreen.class);
        PrescriptionRun.awaitShows("(fora da validade para a dose)");
    }
}
