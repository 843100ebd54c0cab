// Rules the activity jobs rest on, against the stand-in: an activity whose participants have entries
// cannot be edited, and the team designation refuses a reference time in the past.
package app.activity;

import static org.junit.Assert.assertTrue;

import java.util.Date;
import org.junit.Test;
import testsupport.Ui;

public class ActivityRulesTest {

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

    @Test
    public void theDesignationRefusesAReferenceTimeInThePast() {
        ActivityRun.login("admin", "admin123");
        Ui.click(" Gestão de Escala");
        ActivityRun.click("Designação de Equipes");
        Ui.awaitScreen(GoalSearchPanel.class);
        ActivityRun.chooseEntry("Filial", 1L);
        ActivityRun.choose("Tipo de Setor", 1);
        ActivityRun.setDate(0, ActivityRun.day(-1, 9, 0));
        ActivityRun.press("Pesquisar");
        ActivityRun.answer("não pode ser menor do que a data e hora corrente", "OK");
        Ui.awaitScreen(GoalSearchPanel.class);
    }
}
