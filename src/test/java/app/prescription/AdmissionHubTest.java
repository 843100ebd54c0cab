// The check's menu: the shift's patients and their admission hub ("Apontamentos": variable groups,
// notes, occurrences, intercurrences, teleconsultation), the group entry of clinical variables and
// the patient search.
package app.prescription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import org.junit.Test;
import testsupport.Ui;

public class AdmissionHubTest {

    @Test
    public void hubShowsTheTabsAndANoteGoesBackToTheServer() {
        ScheduleListScreen2 list = PrescriptionRun.openCareCheck();
        PrescriptionRun.menu("Pacientes");
        Ui.awaitScreen(PatientListPanel.class);
        PrescriptionRun.tap("Francisca Oliveira");
        Ui.awaitScreen(AdmissionPanel.class);
        PrescriptionRun.awaitShows("Anota\u00e7\u00f5es (1)");
        assertTrue(Ui.shows("Grupos de Vari\u00e1veis"));
        assertTrue(Ui.shows("Exce\u00e7\u00f5es"));
        assertTrue(Ui.shows("Intercorr\u00eancias"));
        assertTrue(Ui.shows("Teleconsulta"));
        PrescriptionRun.tap("Anota\u00e7\u00f5es (1)");
        Ui.awaitScreen(NurseAppointmentsScreen.class);
        PrescriptionRun.awaitShows("curativo limpo e seco");
        PrescriptionRun.typeInto("Nova anota\u00e7\u00e3o", "Curativo trocado sem sinais de infec\u00e7\u00e3o.");
        PrescriptionRun.tap("Salvar");
        PrescriptionRun.awaitShows("Maria Enfermeira\nCurativo trocado sem sinais de infec\u00e7\u00e3o.");
        assertTrue(list.controller.sync());
        List<Map<String, Object>> notes = PrescriptionRun.rows("CAPNURSENOTE", "IDADMISSION", 30501L);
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
        Ui.awaitScreen(ErrorInfo.class);
        PrescriptionRun.typeInto("TAX", "37.2");
        PrescriptionRun.tap("Salvar");
        PrescriptionRun.awaitShows("Registro gravado em cache com sucesso.");
        PrescriptionRun.ok();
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
        PrescriptionRun.typeInto("Nome", "Fran");
        PrescriptionRun.tap("Pesquisar");
        PrescriptionRun.awaitShows("Francisca Oliveira");
        assertTrue(Ui.shows("Nr\u00ba Atend.: 30501"));
        assertTrue(Ui.shows("Nasc: 12/04/1940"));
        assertTrue(!Ui.shows("Joaquim Mendes"));
    }
}
