// Shift management ("Gestão de Escala" of the main menu, its four pages) against the stand-in: team
// designation (and its refusal of a reference time in the past), a shift gap with the professional put
// in, a professional scheduled on the team schedule, the reversal of a registered exit; and linking the
// device to an equipment TAG ("Registrar ID Equipamento" of the "Ajustes" menu of those pages).
package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.iw.mobile.IwMobileApp;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import testsupport.Ui;

/**
 * Each test opens one page of shift management and works its panels in order (search, list,
 * action, dialog), then reads the changed CAPSHIFTITEM or CAPSHIFTITEMADM rows straight from the
 * server's tables.
 */
public class ShiftManagementTest {

    /** Two morning items of the residence in two days (caregiver team), the first designated to Dona Maria. */
    private static void shiftItems(long first) {
        // Both items share sector 20013, sector type 1 and the same day(2, 7, 0) to day(2, 13, 0)
        // window, so one search finds both; they differ in name and professional, 20401 on the
        // first and 20402 on the second. The argument suffixes the names, so shiftItems(20661)
        // yields "Plantão A20661" and "Plantão B20661", and a test's tap finds its own item even
        // when rows from other calls are present.
        ActivityRun.addRow("CAPSHIFTITEM", "ID", first, "IDHEALTHPROVIDER", 1L, "IDDEPARTMENT", 20013L, "DEPARTMENTTYPE", 1,
                "SHIFTNAME", "Plantão A" + first, "PROGRAMMEDSTART", ActivityRun.day(2, 7, 0), "PROGRAMMEDEND", ActivityRun.day(2, 13, 0),
                "IDPROFESSIONAL", 20401L, "PROFACTIVITYTYPE", 20001, "SCSPECIALITY", 20001L);
        ActivityRun.addRow("CAPSHIFTITEM", "ID", first + 1, "IDHEALTHPROVIDER", 1L, "IDDEPARTMENT", 20013L, "DEPARTMENTTYPE", 1,
                "SHIFTNAME", "Plantão B" + first, "PROGRAMMEDSTART", ActivityRun.day(2, 7, 0), "PROGRAMMEDEND", ActivityRun.day(2, 13, 0),
                "IDPROFESSIONAL", 20402L, "PROFACTIVITYTYPE", 20001, "SCSPECIALITY", 20001L);
        // Only the first item gets an admission link, to admission 20101, with NONPROPAGATE set to
        // 1.
        ActivityRun.addRow("CAPSHIFTITEMADM", "ID", first + 10, "IDSHIFTITEM", first, "IDADMISSION", 20101L, "NONPROPAGATE", 1);
    }

    /**
     * Every page starts from an admin login, and toggle names the page's entry in the shift
     * management menu.
     */
    private static void openPage(String toggle) {
        ActivityRun.login("admin", "admin123");
        Ui.click(" Gestão de Escala");
        ActivityRun.click(toggle);
    }

    /**
     * Fills the search form used by the gap and team-schedule pages: branch 1, sector type 1 and a
     * reference of day(days, hour, 0). For example, search(2, 9) sets the reference to nine
     * o'clock, inside the items' seven-to-thirteen window.
     */
    private static void search(int days, int hour) {
        ActivityRun.chooseEntry("Filial", 1L);
        ActivityRun.choose("Tipo de Setor", 1);
        ActivityRun.setDate(0, ActivityRun.day(days, hour, 0));
        ActivityRun.press("Pesquisar");
    }

    @Test
    public void aTeamIsDesignatedToAResident() {
        openPage("Designação de Equipes");
        Ui.awaitScreen(GoalSearchPanel.class);
        // the reference time offered (now): the data's shifts run at whatever hour the stand-in starts
        ActivityRun.chooseEntry("Filial", 1L);
        ActivityRun.choose("Tipo de Setor", 1);
        ActivityRun.press("Pesquisar");
        Ui.awaitScreen(StaffDesignationPanel.class);
        ActivityRun.awaitShows("Maria das Dores Lima");
        ActivityRun.tap("Maria das Dores Lima");
        ActivityRun.press("Design. Equipe");
        ActivityRun.tap("Plantão reforço");
        ActivityRun.press("Confirmar");
        Ui.answerDialog("OK");
        // Admission 20101's links must include item 20602 and have none to item 20601, so
        // designating "Plantão reforço" adds the new link and leaves no link to the other item.
        List<Map<String, Object>> rows = ActivityRun.rows("CAPSHIFTITEMADM", "IDADMISSION", 20101L);
        assertTrue(rows.stream().anyMatch(r -> ((Number) r.get("IDSHIFTITEM")).longValue() == 20602L));
        assertTrue(rows.stream().noneMatch(r -> ((Number) r.get("IDSHIFTITEM")).longValue() == 20601L));
    }

    @Test
    public void aShiftGapPutsTheChosenProfessionalOnTheItem() {
        ActivityRun.server();
        shiftItems(20661L);
        openPage("Registrar Furo de Escala");
        Ui.awaitScreen(ScheduleGapPanel.class);
        search(2, 9);
        Ui.awaitScreen(ShiftChangePanel.class);
        ActivityRun.tap("Plantão A20661");
        ActivityRun.press("Reg. Furo Escala");
        Ui.awaitScreen(AbsentWorkDialog.class);
        ActivityRun.choose("Tipo de furo de escala", 0);
        ActivityRun.choose("Motivo do furo de escala", 0);
        // The professional field is filled through its search, which opens
        // ProfessionalPickerDialog and, after "Selecionar", returns to AbsentWorkDialog.
        ActivityRun.searchIn("Profissional a ser escalado");
        Ui.awaitScreen(ProfessionalPickerDialog.class);
        ActivityRun.tap("Marcos Teixeira");
        ActivityRun.press("Selecionar");
        Ui.awaitScreen(AbsentWorkDialog.class);
        ActivityRun.press("Salvar");
        Ui.answerDialog("OK");
        // After the gap, the first item carries the picked professional (20402, the one shiftItems
        // put on the second item), the former professional 20401 moves to IDPROFABSENTWORK, and
        // ABSENTWORK becomes 1.
        Map<String, Object> item = ActivityRun.row("CAPSHIFTITEM", 20661L);
        assertEquals(20402L, ((Number) item.get("IDPROFESSIONAL")).longValue());
        assertEquals(20401L, ((Number) item.get("IDPROFABSENTWORK")).longValue());
        assertEquals(1, ((Number) item.get("ABSENTWORK")).intValue());
    }

    @Test
    public void theTeamScheduleGetsAProfessionalScheduled() {
        ActivityRun.server();
        shiftItems(20681L);
        openPage("Escala das Equipes");
        Ui.awaitScreen(TeamSearchPanel.class);
        search(2, 9);
        Ui.awaitScreen(ShiftPanel.class);
        ActivityRun.awaitShows("Plantão A20681");
        ActivityRun.tap("Plantão A20681");
        ActivityRun.press("Escalar prof.");
        Ui.awaitScreen(ProfessionalSchedulePanel.class);
        ActivityRun.searchIn("Profissional a ser escalado");
        Ui.awaitScreen(ProfessionalPickerDialog.class);
        ActivityRun.tap("Paula Rezende");
        ActivityRun.press("Selecionar");
        Ui.awaitScreen(ProfessionalSchedulePanel.class);
        ActivityRun.press("Salvar");
        ActivityRun.answer("Operação bem sucedida", "OK");
        // Scheduling Paula Rezende replaces the item's professional with 20403 and its speciality
        // 20001 with 20002, so the save rewrites both columns.
        Map<String, Object> item = ActivityRun.row("CAPSHIFTITEM", 20681L);
        assertEquals(20403L, ((Number) item.get("IDPROFESSIONAL")).longValue());
        assertEquals(20002L, ((Number) item.get("SCSPECIALITY")).longValue());
    }

    @Test
    public void aRegisteredExitIsReversed() {
        ActivityRun.server();
        // The night item runs from day(-1, 19, 0) to day(0, 7, 0) and already has its start and
        // both exits recorded; the assertions below check that the reversal empties REALIZEDEND
        // and PROFREALIZEDEND.
        ActivityRun.addRow("CAPSHIFTITEM", "ID", 20671L, "IDHEALTHPROVIDER", 1L, "IDDEPARTMENT", 20013L, "DEPARTMENTTYPE", 1,
                "SHIFTNAME", "Plantão noturno", "PROGRAMMEDSTART", ActivityRun.day(-1, 19, 0), "PROGRAMMEDEND", ActivityRun.day(0, 7, 0),
                "IDPROFESSIONAL", 20403L, "PROFACTIVITYTYPE", 20002, "REALIZEDSTART", ActivityRun.day(-1, 19, 0),
                "REALIZEDEND", ActivityRun.day(0, 7, 0), "PROFREALIZEDEND", ActivityRun.day(0, 7, 0));
        openPage("Estornar Registro Saída");
        Ui.awaitScreen(NursingSearchPanel.class);
        ActivityRun.chooseEntry("Filial", 1L);
        ActivityRun.choose("Tipo de Setor", 1);
        ActivityRun.press("Pesquisar");
        Ui.awaitScreen(ShiftReversalPanel.class);
        ActivityRun.tap("ID Plantão: 20671");
        ActivityRun.press("Estornar Reg. Saída");
        // The reversal asks for confirmation ("Sim") and then reports success ("OK"); both dialogs
        // must be answered before the row is read.
        Ui.answerDialog("Sim");
        Ui.answerDialog("OK");
        Map<String, Object> item = ActivityRun.row("CAPSHIFTITEM", 20671L);
        assertNull(item.get("REALIZEDEND"));
        assertNull(item.get("PROFREALIZEDEND"));
    }

    @Test
    public void theDesignationRefusesAReferenceTimeInThePast() {
        ActivityRun.login("admin", "admin123");
        Ui.click(" Gestão de Escala");
        ActivityRun.click("Designação de Equipes");
        Ui.awaitScreen(GoalSearchPanel.class);
        ActivityRun.chooseEntry("Filial", 1L);
        ActivityRun.choose("Tipo de Setor", 1);
        // A reference of day(-1, 9, 0) lies in the past, so the search is refused with a message
        // and the test stays on GoalSearchPanel instead of reaching StaffDesignationPanel.
        ActivityRun.setDate(0, ActivityRun.day(-1, 9, 0));
        ActivityRun.press("Pesquisar");
        ActivityRun.answer("não pode ser menor do que a data e hora corrente", "OK");
        Ui.awaitScreen(GoalSearchPanel.class);
    }

    @Test
    public void aTagIsRegisteredForTheDeviceAndErased() {
        ActivityRun.login("admin", "admin123");
        Ui.click(" Gestão de Escala");
        ActivityRun.click("Designação de Equipes");
        Ui.awaitScreen(GoalSearchPanel.class);
        ActivityRun.press("Ajustes");
        Ui.click("Registrar ID Equipamento");
        Ui.awaitScreen(EquipmentTagPanel.class);
        // The first text field takes the search term "2013", and the equipment found is registered
        // as the device's TAG, which the app then reports as equipment ID 20131.
        Ui.type(0, "2013");
        ActivityRun.press("Pesquisar");
        ActivityRun.awaitShows("Tablet Quarto 101");
        ActivityRun.tapRow("Tablet Quarto 101");
        ActivityRun.press("Registrar");
        ActivityRun.answer("TAG definida com sucesso", "OK");
        // getEquipmentId is read through Ui.read, on the UI thread, from the app singleton that
        // the registration wrote to.
        assertEquals(Long.valueOf(20131L), Ui.read(() -> IwMobileApp.getInstance().getEquipmentId()));
        // Erasing asks for confirmation and then reports success; afterwards the device has no
        // equipment ID, so getEquipmentId returns null.
        ActivityRun.press("Apagar TAG");
        ActivityRun.answer("Esta ação irá apagar a TAG", "Sim");
        ActivityRun.answer("TAG apagada com sucesso", "OK");
        assertNull(Ui.read(() -> IwMobileApp.getInstance().getEquipmentId()));
    }
}
