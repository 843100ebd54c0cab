// The schedule's own records from a patient's time ("Ações"): reschedule, finish times, the
// instructions acknowledgement, the item card and the prescription's print preview; and the check's
// menu: the shift's patients and their admission hub ("Apontamentos": variable groups, notes,
// occurrences, intercurrences, teleconsultation), the group entry of clinical variables (a value past
// its block limit refused on Salvar) and the patient search.
package app.prescription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import org.junit.Test;
import testsupport.Ui;

/**
 * Runs the care check through the schedule detail's actions and the check's menu, and checks the
 * results in the local cache, on screen or, after a sync, on the server. Each test logs in afresh
 * through PrescriptionRun.openCareCheck, so the cache starts empty. The first five tests open a
 * slot's schedule detail and run an entry of "Ações"; the other three press "Menu" and go on to
 * the patient list or the patient search. Values read back with PrescriptionRun.local come from
 * the list controller's cache, and only the note test synchronizes and reads a server table.
 */
public class ScheduleActionsTest {

    @Test
    public void rescheduleMovesTheTimeWithinItsLimit() {
        ScheduleListScreen2 list = PrescriptionRun.openCareCheck();
        PrescriptionRun.openDetail(PrescriptionRun.slot(30116), "Francisca Oliveira");
        // The time is read before rescheduling so the shift can be measured; SCHEDULEDATE is
        // compared in milliseconds.
        long before = ((Number) PrescriptionRun.local(list, "MCAPPRESCRIPSCHED", "IDPRESCRIPSCHED = 30116").get("SCHEDULEDATE")).longValue();
        PrescriptionRun.action("Aprazamento");
        Ui.awaitScreen(RescheduleScreen.class);
        PrescriptionRun.awaitShows("Postergar (m\u00e1x. 60 minutos)");
        PrescriptionRun.typeInto("Valor (em minutos)", "30");
        // tapIconButton presses the first visible icon-only button of the screen's content, which
        // saves the new time.
        PrescriptionRun.tapIconButton();
        PrescriptionRun.awaitShows("Registro gravado em cache com sucesso.");
        PrescriptionRun.ok();
        Ui.awaitScreen(ScheduleDetailScreen.class);
        Map<String, Object> moved = PrescriptionRun.local(list, "MCAPPRESCRIPSCHED", "IDPRESCRIPSCHED = 30116");
        // Moving 30 minutes adds 30 × 60000 = 1,800,000 ms to the stored time.
        assertEquals(before + 30 * 60000L, ((Number) moved.get("SCHEDULEDATE")).longValue());
        // Of the 60-minute postponement limit shown, 30 minutes remain after this move.
        assertEquals(30, ((Number) moved.get("POSTPONEREMAIN")).intValue());
        assertEquals(90, ((Number) moved.get("ANTICIPATEREMAIN")).intValue());
    }

    @Test
    public void finishTimeIsRecordedForTheSchedule() {
        ScheduleListScreen2 list = PrescriptionRun.openCareCheck();
        PrescriptionRun.openDetail(PrescriptionRun.slot(30116), "Francisca Oliveira");
        PrescriptionRun.action("Finaliza\u00e7\u00e3o");
        Ui.awaitScreen(PrescSchedulePanel.class);
        // "Data Corrente" fills in the current time as the finish.
        PrescriptionRun.tap("Data Corrente");
        PrescriptionRun.tapIconButton();
        PrescriptionRun.awaitShows("Informa\u00e7\u00e3o gravada em cache com sucesso.");
        PrescriptionRun.ok();
        Ui.awaitScreen(ScheduleDetailScreen.class);
        PrescriptionRun.awaitShows("Finaliza\u00e7\u00e3o Realizada:");
        // The finish is stored in a separate MCAPPRESCSCHEDEX row, and the schedule points to it
        // through IDPRESCSCHEDEX; that id is then used to read the row.
        Object ex = PrescriptionRun.local(list, "MCAPPRESCRIPSCHED", "IDPRESCRIPSCHED = 30116").get("IDPRESCSCHEDEX");
        assertNotNull(ex);
        assertNotNull(PrescriptionRun.local(list, "MCAPPRESCSCHEDEX", "ID = " + ex).get("FINISHENDDATE"));
    }

    @Test
    public void instructionsAcknowledgementIsKept() {
        ScheduleListScreen2 list = PrescriptionRun.openCareCheck();
        PrescriptionRun.openDetail(PrescriptionRun.slot(30117), "Joaquim Mendes");
        PrescriptionRun.action("Instru\u00e7\u00f5es");
        Ui.awaitScreen(PrescriptionPanel.class);
        // CRITICALDOSE 1: the critical-dose warning
        assertTrue(Ui.shows("Medica\u00e7\u00e3o de dosagem cr\u00edtica"));
        assertTrue(Ui.shows("Administrar \u00e0 noite. Observar dor muscular."));
        // toggle taps the Switch found among the components of the label's parent.
        PrescriptionRun.toggle("Declarar ci\u00eancia das instru\u00e7\u00f5es");
        PrescriptionRun.tap("Salvar");
        Ui.awaitScreen(ScheduleDetailScreen.class);
        // After Salvar the acknowledgement must be stored on the schedule row as 1.
        assertEquals(1, ((Number) PrescriptionRun.local(list, "MCAPPRESCRIPSCHED", "IDPRESCRIPSCHED = 30117").get("INSTRUCAWARE")).intValue());
    }

    @Test
    public void itemCardShowsTheSchedulesTimesAndSignals() {
        PrescriptionRun.openCareCheck();
        PrescriptionRun.openDetail(PrescriptionRun.slot(30104), "Francisca Oliveira");
        PrescriptionRun.action("Detalhe do Item", "Ceftriaxona 1g frasco-ampola");
        Ui.awaitScreen(PrescriptionScreen.class);
        PrescriptionRun.awaitShows("Hor\u00e1rio Prescrito:");
        assertTrue(Ui.shows("Freq.: 12/12 horas"));
        assertTrue(Ui.shows("ATB"));
    }

    @Test
    public void printPreviewShowsThePrescriptionFromTheServer() {
        PrescriptionRun.openCareCheck();
        PrescriptionRun.openDetail(PrescriptionRun.slot(30117), "Joaquim Mendes");
        PrescriptionRun.action("Imprimir Prescri\u00e7\u00e3o");
        Ui.awaitScreen(PrescriptionPreviewPanel.class);
        PrescriptionRun.awaitShows("ID Prescri\u00e7\u00e3o: 30300");
        assertTrue(Ui.shows("M\u00e9dico(a): Dr. Carlos Administrador  CRM: CRM-SP 654321"));
        // Tapping the prescription id opens its full preview, whose title starts with "ID: 30300".
        PrescriptionRun.tap("ID Prescri\u00e7\u00e3o: 30300");
        Ui.await("the preview", () -> Ui.current().getTitle() != null && Ui.current().getTitle().startsWith("ID: 30300"));
        // The current screen's back command is run directly, and the preview list must come back.
        Ui.later(() -> ui.Application.getInstance().getCurrentScreen().getBackCommand().actionPerformed(null));
        Ui.awaitScreen(PrescriptionPreviewPanel.class);
    }

    @Test
    public void hubShowsTheTabsAndANoteGoesBackToTheServer() {
        ScheduleListScreen2 list = PrescriptionRun.openCareCheck();
        // menu taps the list's "Menu", then presses "Pacientes" in its dialog.
        PrescriptionRun.menu("Pacientes");
        Ui.awaitScreen(PatientListPanel.class);
        PrescriptionRun.tap("Francisca Oliveira");
        Ui.awaitScreen(AdmissionPanel.class);
        // "(1)": the admission starts with one note, so the server must hold two notes after the
        // save.
        PrescriptionRun.awaitShows("Anota\u00e7\u00f5es (1)");
        assertTrue(Ui.shows("Grupos de Vari\u00e1veis"));
        assertTrue(Ui.shows("Exce\u00e7\u00f5es"));
        assertTrue(Ui.shows("Intercorr\u00eancias"));
        assertTrue(Ui.shows("Teleconsulta"));
        PrescriptionRun.tap("Anota\u00e7\u00f5es (1)");
        Ui.awaitScreen(NurseAppointmentsScreen.class);
        PrescriptionRun.awaitShows("curativo limpo e seco");
        // a tap opens the full-screen editor; its text comes back to the field and is saved once
        Ui.awaitIdle();
        PrescriptionRun.tapComponent(PrescriptionRun.fieldOf("Nova anota\u00e7\u00e3o"));
        Ui.awaitScreen(app.admission.TextEditPanel.class);
        Ui.typeKeys("Curativo trocado sem sinais de infec\u00e7\u00e3o.");
        PrescriptionRun.tap("Confirmar");
        Ui.awaitScreen(NurseAppointmentsScreen.class);
        Ui.awaitIdle();
        PrescriptionRun.tap("Salvar");
        // The saved note shows the author's name, a line break, then the text.
        PrescriptionRun.awaitShows("Maria Enfermeira\nCurativo trocado sem sinais de infec\u00e7\u00e3o.");
        assertTrue(list.controller.sync());
        List<Map<String, Object>> notes = PrescriptionRun.rows("CAPNURSENOTE", "IDADMISSION", 30501L);
        // Two rows, the earlier note and the new one, show the note was sent once.
        assertEquals(2, notes.size());
        assertTrue(notes.stream().anyMatch(n -> "Curativo trocado sem sinais de infec\u00e7\u00e3o.".equals(n.get("NOTE"))));
    }

    @Test
    public void groupEntryRecordsTheAdmissionsVariables() {
        ScheduleListScreen2 list = PrescriptionRun.openCareCheck();
        PrescriptionRun.menu("Pacientes");
        Ui.awaitScreen(PatientListPanel.class);
        PrescriptionRun.tap("Francisca Oliveira");
        Ui.awaitScreen(AdmissionPanel.class);
        PrescriptionRun.tap("Grupos de Vari\u00e1veis");
        Ui.awaitScreen(AdmissionPanel2.class);
        PrescriptionRun.tap("Sinais Vitais (Checagem)");
        // The variable group opens on this screen, which holds the group's fields such as TAX.
        Ui.awaitScreen(ErrorInfo.class);
        // TAX: MAXBLOCK 45, checked as Salvar takes the focus from the field
        PrescriptionRun.typeIn("TAX", "50");
        PrescriptionRun.tap("Salvar");
        PrescriptionRun.awaitShows("MAIOR do que limite m\u00e1ximo de bloqueio");
        PrescriptionRun.ok();
        com.codename1.ui.Component tax = PrescriptionRun.fieldOf("TAX");
        // The refused value is cleared from the field after the message is answered.
        Ui.await("the value cleared", () -> "".equals(Ui.textOf(tax)));
        // typeIn is used rather than typeInto, so the keys go through the focused field and the
        // same check runs when Salvar takes the focus; 37.2 is within the block limit of 45.
        PrescriptionRun.typeIn("TAX", "37.2");
        PrescriptionRun.tap("Salvar");
        PrescriptionRun.awaitShows("Registro gravado em cache com sucesso.");
        PrescriptionRun.ok();
        // One head row per admission and group; its IDCACHE links the recorded value in
        // MCAPCLINICVARREGIST.
        Map<String, Object> head = PrescriptionRun.local(list, "MCAPCLINICVAR", "IDADMISSION = 30501 AND IDCLINICVARGRP = 30001");
        assertEquals(30001L, ((Number) head.get("IDCLINICVAR")).longValue());
        Map<String, Object> value = PrescriptionRun.local(list, "MCAPCLINICVARREGIST", "IDCLINICVAR = " + head.get("IDCACHE"));
        assertEquals(37.2, ((Number) value.get("VARVALUE")).doubleValue(), 0.0);
    }

    @Test
    public void patientSearchFindsThePatientOnTheServer() {
        PrescriptionRun.openCareCheck();
        PrescriptionRun.menu("Pesquisa de Pacientes");
        Ui.awaitScreen(PatientSearchPanel.class);
        // A name prefix is enough to find the patient.
        PrescriptionRun.typeInto("Nome", "Fran");
        PrescriptionRun.tap("Pesquisar");
        PrescriptionRun.awaitShows("Francisca Oliveira");
        assertTrue(Ui.shows("Nr\u00ba Atend.: 30501"));
        assertTrue(Ui.shows("Nasc: 12/04/1940"));
        // Only admissions whose patient matches the prefix may be listed, so the other patient
        // must be absent.
        assertTrue(!Ui.shows("Joaquim Mendes"));
    }
}
