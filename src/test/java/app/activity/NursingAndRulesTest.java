// The nursing-event monitor ("Central de Enfermaria" of the main menu) against the stand-in: the day's
// medication events of the sector, a branch's sectors and patients; and the rule of the group
// activities that an activity whose participants have entries is not edited.
package app.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import org.junit.Test;
import testsupport.Ui;

public class NursingAndRulesTest {

    @Test
    public void theDaysMedicationEventsOfTheSectorAreListed() {
        ActivityRun.server();
        ActivityRun.addRow("CAPNURSINGEVENT", "ID", 20551L, "IDADMISSION", 20102L, "SCHEDULEDATE", ActivityRun.day(2, 8, 0),
                "EVENTTYPE", 1, "USETYPE", 0, "MEDICAMENTTYPE", 0, "CODENAME", "Sinvastatina 20 mg", "QUANTITY", 1.0,
                "MUPRESCRIPTION", "comprimido", "INSTRUCTIONS", "Após o jantar", "SIGN", 0, "LATE", 0);
        ActivityRun.addRow("CAPNURSINGEVENT", "ID", 20552L, "IDADMISSION", 20102L, "SCHEDULEDATE", ActivityRun.day(2, 9, 0),
                "EVENTTYPE", 2, "PROCEDUREACTION", 1, "INSTRUCTIONS", "Curativo no calcanhar", "SIGN", 0, "LATE", 0);
        ActivityRun.login("admin", "admin123");
        Ui.click(" Central de Enfermaria");
        Ui.awaitScreen(CareEventPanel.class);
        ActivityRun.setDate(0, ActivityRun.day(2, 0, 0));
        ActivityRun.press("Pesquisar");
        Ui.awaitScreen(MedicationSchedulePage.class);
        ActivityRun.awaitShows("Sinvastatina 20 mg");
        assertTrue(Ui.shows("Sebastião Ramos"));
        // its dose, also without a trade name
        assertTrue(Ui.shows("Dosagem: 1.0 comprimido"));
        assertFalse("a care event among the medication ones", Ui.shows("Curativo no calcanhar"));
    }

    @Test
    public void aBranchFillsItsSectorsAndTheirPatients() {
        ActivityRun.login("admin", "admin123");
        Ui.click(" Central de Enfermaria");
        Ui.awaitScreen(CareEventPanel.class);
        // the user's branches (multi-enterprise), then the branch's sectors, then the sector's patients
        ActivityRun.chooseEntry("Filial", 1L);
        ActivityRun.chooseEntry("Setor", 20013L);
        ActivityRun.awaitShows("Residencial Bem Viver");
        ActivityRun.chooseEntry("Paciente", 20102L);
        ActivityRun.awaitShows("Sebastião Ramos");
    }

    @Test
    public void anActivityWithParticipantEntriesIsNotEditable() {
        ActivityRun.server();
        ActivityRun.addRow("CAPGRPACTIV", "ID", 20891L, "IDHEALTHPROVIDER", 1L, "IDGRPACTIVTYPE", 20002L, "NAME", "Alongamento",
                "PROGRAMMEDSTART", ActivityRun.day(1, 15, 0), "PROGRAMMEDEND", ActivityRun.day(1, 16, 0),
                "IDPROFESSIONAL", 100L, "WRITEOFF", 0, "CREATIONDATE", new Date());
        ActivityRun.addRow("CAPGRPACTIVADM", "ID", 20892L, "IDGRPACTIV", 20891L, "IDADMISSION", 20103L);
        // a checklist entry of the participant (no comment, no photo)
        ActivityRun.addRow("CAPCLINICVAR", "ID", 20893L, "IDADMISSION", 20103L, "IDGRPACTIVADM", 20892L, "IDCLINICVARGRP", 20002L,
                "EVENTDATE", new Date(), "IDPROFESSIONAL", 100L);
        ActivityRun.login("admin", "admin123");
        Ui.click(" Atividades de Grupo");
        Ui.awaitScreen(GroupActivityScreen.class);
        ActivityRun.tap("Alongamento");
        Ui.click("Editar");
        Ui.awaitScreen(ActivityForm.class);
        ActivityRun.awaitShows("Edição bloqueada - participante(s) com apontamentos.");
        assertTrue("no confirm on a blocked form", !Ui.shows("Confirmar"));
    }
}
