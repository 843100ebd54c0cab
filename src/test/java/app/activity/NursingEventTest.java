// The nursing-event monitor ("Central de Enfermaria" of the main menu) against the stand-in: the day's
// medication events of the sector, and the care events once the care toggle is on.
package app.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import testsupport.Ui;

public class NursingEventTest {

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
        assertFalse("a care event among the medication ones", Ui.shows("Curativo no calcanhar"));
    }
}
