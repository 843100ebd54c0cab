package app.prescription;

import org.junit.Test;
import testsupport.Ui;

public class ProbeTest {
    static void show(String what) throws Exception { Thread.sleep(1500); System.out.println(what + ": " + Ui.describe()); }
    @Test
    public void probe() throws Exception {
        ScheduleListScreen2 list = PrescriptionRun.openCareCheck();
        PrescriptionRun.openDetail("12:00", "Benedita Souza");
        show("DETAIL");
        PrescriptionRun.action("N\u00e3o Realiza\u00e7\u00e3o");
        show("NOTPERF");
    }
}
