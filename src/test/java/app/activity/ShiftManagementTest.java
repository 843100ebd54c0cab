// Shift management ("Gestão de Escala" of the main menu, its four pages) against the stand-in: team
// designation, a shift gap with the professional put in, the team schedule's designation list, and
// the reversal of a registered exit.
package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import org.junit.Test;
import testsupport.Ui;

public class ShiftManagementTest {

    /** Two morning items of the residence for tomorrow (caregiver team), the first designated to Dona Maria. */
    private static void shiftItems(long first) {
        ActivityRun.addRow("CAPSHIFTITEM", "ID", first, "IDHEALTHPROVIDER", 1L, "IDDEPARTMENT", 20013L, "DEPARTMENTTYPE", 1,
                "SHIFTNAME", "Plantão A", "PROGRAMMEDSTART", ActivityRun.day(1, 7, 0), "PROGRAMMEDEND", ActivityRun.day(1, 13, 0),
                "IDPROFESSIONAL", 20401L, "PROFACTIVITYTYPE", 20001L, "SCSPECIALITY", 20001L);
        ActivityRun.addRow("CAPSHIFTITEM", "ID", first + 1, "IDHEALTHPROVIDER", 1L, "IDDEPARTMENT", 20013L, "DEPARTMENTTYPE", 1,
                "SHIFTNAME", "Plantão B", "PROGRAMMEDSTART", ActivityRun.day(1, 7, 0), "PROGRAMMEDEND", ActivityRun.day(1, 13, 0),
                "IDPROFESSIONAL", 20402L, "PROFACTIVITYTYPE", 20001L, "SCSPECIALITY", 20001L);
        ActivityRun.addRow("CAPSHIFTITEMADM", "ID", first + 10, "IDSHIFTITEM", first, "IDADMISSION", 20101L, "NONPROPAGATE", 1);
    }

    private static void openPage(String toggle) {
        ActivityRun.login("admin", "admin123");
        Ui.click(" Gestão de Escala");
        ActivityRun.tap(toggle);
    }

    private static void search(int days, int hour) {
        ActivityRun.choose("Tipo de Setor", 1);
        ActivityRun.setDate(0, ActivityRun.day(days, hour, 0));
        ActivityRun.press("Pesquisar");
    }

    @Test
    public void aTeamIsDesignatedToAResident() {
        ActivityRun.server();
        shiftItems(20651L);
        openPage("Designação de Equipes");
        Ui.awaitScreen(GoalSearchPanel.class);
        search(1, 9);
        Ui.awaitScreen(StaffDesignationPanel.class);
        ActivityRun.awaitShows("Plantão A");
        assertTrue(Ui.shows("Maria das Dores Lima"));
        ActivityRun.tap("Maria das Dores Lima");
        ActivityRun.press("Design. Equipe");
        ActivityRun.tap("Plantão B");
        Ui.answerDialog("OK");
        List<Map<String, Object>> rows = ActivityRun.rows("CAPSHIFTITEMADM", "IDADMISSION", 20101L);
        assertTrue(rows.stream().anyMatch(r -> ((Number) r.get("IDSHIFTITEM")).longValue() == 20652L));
        assertTrue(rows.stream().noneMatch(r -> ((Number) r.get("IDSHIFTITEM")).longValue() == 20651L));
    }

    @Test
    public void aShiftGapPutsTheChosenProfessionalOnTheItem() {
        ActivityRun.server();
        shiftItems(20661L);
        openPage("Registrar Furo de Escala");
        Ui.awaitScreen(ScheduleGapPanel.class);
        search(1, 9);
        Ui.awaitScreen(ShiftChangePanel.class);
        ActivityRun.tap("Plantão A");
        ActivityRun.press("Reg. Furo Escala");
        Ui.awaitScreen(AbsentWorkDialog.class);
        ActivityRun.choose("Tipo de furo de escala", 0);
        ActivityRun.choose("Motivo do furo de escala", 0);
        ActivityRun.tap("Profissional a ser escalado");
        Ui.awaitScreen(ProfessionalPickerDialog.class);
        ActivityRun.tap("Marcos Teixeira");
        ActivityRun.press("Selecionar");
        Ui.awaitScreen(AbsentWorkDialog.class);
        ActivityRun.press("Salvar");
        Ui.answerDialog("OK");
        Map<String, Object> item = ActivityRun.row("CAPSHIFTITEM", 20661L);
        assertEquals(20402L, ((Number) item.get("IDPROFESSIONAL")).longValue());
        assertEquals(20401L, ((Number) item.get("IDPROFABSENTWORK")).longValue());
        assertEquals(1, ((Number) item.get("ABSENTWORK")).intValue());
    }

    @Test
    public void aRegisteredExitIsReversed() {
        ActivityRun.server();
        ActivityRun.addRow("CAPSHIFTITEM", "ID", 20671L, "IDHEALTHPROVIDER", 1L, "IDDEPARTMENT", 20013L, "DEPARTMENTTYPE", 1,
                "SHIFTNAME", "Plantão noturno", "PROGRAMMEDSTART", ActivityRun.day(-1, 19, 0), "PROGRAMMEDEND", ActivityRun.day(0, 7, 0),
                "IDPROFESSIONAL", 20403L, "PROFACTIVITYTYPE", 20002L, "REALIZEDSTART", ActivityRun.day(-1, 19, 0),
                "REALIZEDEND", ActivityRun.day(0, 7, 0), "PROFREALIZEDEND", ActivityRun.day(0, 7, 0));
        openPage("Estornar Registro Saída");
        Ui.awaitScreen(NursingSearchPanel.class);
        ActivityRun.choose("Tipo de Setor", 1);
        ActivityRun.press("Pesquisar");
        Ui.awaitScreen(ShiftReversalPanel.class);
        ActivityRun.tap("ID Plantão: 20671");
        ActivityRun.press("Estornar Reg. Saída");
        Ui.answerDialog("Sim");
        Map<String, Object> item = ActivityRun.row("CAPSHIFTITEM", 20671L);
        assertNull(item.get("REALIZEDEND"));
        assertNull(item.get("PROFREALIZEDEND"));
    }
}
