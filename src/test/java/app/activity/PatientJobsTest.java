// Patients and visitors against the stand-in: the patient registration's search with its patient form
// (opened as the admission panel's "Cad. Paciente" opens it; new patient form), and the visitor control of a resident (the
// care check's patient search, "Selecionar").
package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import org.junit.Test;
import testsupport.Ui;

/**
 * Drives two patient jobs end to end through ActivityRun and Ui, then reads the written rows back
 * from the server's tables to check what each save stored.
 */
public class PatientJobsTest {

    @Test
    public void aPatientIsFoundInTheRegistrationAndANewPatientFormOpens() {
        ActivityRun.login("admin", "admin123");
        // as AdmissionPanel.openRegistration ("Cad. Paciente") opens it
        Ui.later(() -> {
            PatientSearchPanel panel = new PatientSearchPanel("Cadastro de Pacientes");
            panel.setBackAction(new ui.Action("Voltar") {
                @Override
                public void actionPerformed(events.ActionEvent evt) {
                }
            });
            panel.show();
        });
        Ui.awaitScreen(PatientSearchPanel.class);
        // A branch is picked before the name search, and the partial name "Sebast" has to bring up
        // admission 20102, whose card also carries the contract line checked below.
        ActivityRun.chooseEntry("Filial / Serviço", 1L);
        ActivityRun.fill("Nome", "Sebast");
        ActivityRun.searchIn("Nome");
        ActivityRun.awaitShows("Nrº Atend.: 20102");
        assertTrue(Ui.shows("Contrato: Residencial integral"));
        ActivityRun.press("Novo Pcte.");
        Ui.awaitScreen(PatientForm.class);
        ActivityRun.awaitShows("Dados do Paciente");
        // the five pages of the patient and the caregiver
        assertTrue(Ui.shows("Pcte. pg 3") && Ui.shows("Cuid. pg 2") && Ui.shows("Nome do Cuidador"));
        // the required fields of the five pages, then "Salvar": UpdAdmission writes the patient, caregiver and admission
        ActivityRun.chooseEntry("Filial", 1L);
        ActivityRun.fill("Nome Social", "Rosa Teste Nova");
        ActivityRun.fill("Apelido", "Dona Rosa");
        ActivityRun.fill("Telefone", "Celular:11 91234-5678");
        ActivityRun.choose("Gênero", 2);
        ActivityRun.choose("Tipo Sanguíneo", 0);
        ActivityRun.chooseEntry("Grupo Dispensação", 20771L);
        ActivityRun.choose("Programa de Atenção", 0);
        ActivityRun.fill("Nome do Cuidador", "Pedro Teste Novo");
        ActivityRun.choose("Grau de Parentesco", 1);
        ActivityRun.press("Salvar");
        ActivityRun.answer("Paciente inserido com sucesso", "OK");
        // People are looked up by the names typed above, and exactly one row for each shows that a
        // single "Salvar" wrote the patient and the caregiver once.
        List<Map<String, Object>> patient = ActivityRun.rows("GLBPERSON", "NAME", "Rosa Teste Nova");
        List<Map<String, Object>> caregiver = ActivityRun.rows("GLBPERSON", "NAME", "Pedro Teste Novo");
        assertEquals(1, patient.size());
        assertEquals(1, caregiver.size());
        assertEquals("Celular:11 91234-5678", patient.get(0).get("TELEPHONE"));
        // The patient's person ID keys both the GLBPATIENT row (IDPERSON) and the admission
        // (IDPATIENT); the caregiver's person ID lands in IDPERSONKINSHIP, the chosen dispensing
        // group 20771 in IDHEALTHPROVDEP, and the new admission starts with STATUS 0.
        Object idPerson = patient.get(0).get("ID");
        assertEquals(1, ActivityRun.rows("GLBPATIENT", "IDPERSON", idPerson).size());
        List<Map<String, Object>> admission = ActivityRun.rows("CAPADMISSION", "IDPATIENT", idPerson);
        assertEquals(1, admission.size());
        assertEquals(caregiver.get(0).get("ID"), admission.get(0).get("IDPERSONKINSHIP"));
        assertEquals(20771L, admission.get(0).get("IDHEALTHPROVDEP"));
        assertEquals(0, admission.get(0).get("STATUS"));
    }

    @Test
    public void aVisitorsEntryIsRegistered() {
        ActivityRun.login("enfermeira", "enf123");
        ActivityRun.tap("Checagem de Cuidados");
        Ui.awaitScreen(app.prescription.ScheduleListScreen2.class);
        // The visitor control is reached from the care check: its menu opens the patient search,
        // and "Selecionar" hands the chosen patient to PatientSearchScreen.
        ActivityRun.tap("Menu");
        ActivityRun.click("Pesquisa de Pacientes");
        Ui.awaitScreen(app.prescription.PatientSearchPanel.class);
        ActivityRun.fill("Nome", "Maria das Dores");
        ActivityRun.searchIn("Nome");
        ActivityRun.tapRow("Maria das Dores Lima");
        ActivityRun.press("Selecionar");
        Ui.awaitScreen(PatientSearchScreen.class);
        // "Reg. Entrada" is pressed twice: on the patient screen it opens VisitorPanel, and on the
        // panel, with a visitor row tapped, it opens the entry form.
        ActivityRun.press("Reg. Entrada");
        Ui.awaitScreen(VisitorPanel.class);
        ActivityRun.tapRow("Roberto Lima");
        ActivityRun.press("Reg. Entrada");
        Ui.awaitText("Data/Hora de Entrada");
        ActivityRun.press("Confirmar");
        // The log row is awaited before it is read, since the write may land after "Confirmar"
        // returns; the check then needs exactly one visit, with a check-in time, for visitor
        // 20962.
        ActivityRun.awaitRows("CAPPATIENTVISITLOG", "IDPATIENTVISITOR", 20962L, 1);
        List<Map<String, Object>> visits = ActivityRun.rows("CAPPATIENTVISITLOG", "IDPATIENTVISITOR", 20962L);
        assertEquals(1, visits.size());
        assertNotNull(visits.get(0).get("CHECKINDATE"));
    }
}
