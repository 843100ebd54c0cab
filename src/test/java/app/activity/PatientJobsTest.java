// The visitor control of a resident (the care check's patient search, "Selecionar") against the stand-in.
package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.List;
import java.util.Map;
import org.junit.Test;
import testsupport.Ui;

public class PatientJobsTest {

    @Test
    public void aVisitorsEntryIsRegistered() {
        ActivityRun.login("enfermeira", "enf123");
        ActivityRun.tap("Checagem de Cuidados");
        Ui.awaitScreen(app.prescription.ScheduleListScreen2.class);
        ActivityRun.tap("Menu");
        ActivityRun.click("Pesquisa de Pacientes");
        Ui.awaitScreen(app.prescription.PatientSearchPanel.class);
        ActivityRun.fill("Nome", "Maria das Dores");
        ActivityRun.searchIn("Nome");
        ActivityRun.tapRow("Maria das Dores Lima");
        ActivityRun.press("Selecionar");
        Ui.awaitScreen(PatientSearchScreen.class);
        ActivityRun.press("Reg. Entrada");
        Ui.awaitScreen(VisitorPanel.class);
        ActivityRun.tapRow("Roberto Lima");
        ActivityRun.press("Reg. Entrada");
        Ui.awaitText("Data/Hora de Entrada");
        ActivityRun.press("Confirmar");
        ActivityRun.awaitRows("CAPPATIENTVISITLOG", "IDPATIENTVISITOR", 20962L, 1);
        List<Map<String, Object>> visits = ActivityRun.rows("CAPPATIENTVISITLOG", "IDPATIENTVISITOR", 20962L);
        assertEquals(1, visits.size());
        assertNotNull(visits.get(0).get("CHECKINDATE"));
    }
}
