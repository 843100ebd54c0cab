// "Sincr. Offline" -> entries and exits (CacheSyncPanel): the check-in and check-out kept on the
// device are sent to the stand-in's geoLocation/professional/checkIn and checkOut paths.
package app.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.admission.CacheSyncPanel;
import com.iw.mobile.IwMobileApp;
import com.iw.mobile.OfflineCache;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import testsupport.Ui;

public class CheckinSyncTest {

    /** Keeps an entry at admission 5001 (offline, as "Reg. Entrada" does) and, when exitToo, the exit after it. */
    private static void recordOffline(double tolerance, boolean exitToo) {
        OfflineRun.login("enfermeira", "enf123", false);
        OfflineRun.login("enfermeira", "enf123", true);
        Ui.edt(() -> {
            assertEquals("5001", IwMobileApp.getInstance().checkInWithoutDate("-23.5505,-46.6333", "-23.5506,-46.6334",
                    "José da Silva", "enfermeira", tolerance, IwMobileApp.getInstance().getLastSyncTime(), "5001"));
            if (exitToo) {
                OfflineCache.getInstance().addCheckoutEntry(-1, System.currentTimeMillis() + 60000, "5001", "IWCARE",
                        "-23.5506,-46.6335", -1, "José da Silva");
            }
        });
    }

    private static void openEntriesChooser() {
        OfflineRun.login("enfermeira", "enf123", false);
        OfflineRun.tap("Sincr. Offline");
        OfflineRun.tapText(" " + Ui.read(() -> IwMobileApp.getInstance().translate("TT_Sync_Checkin_Checkout_Offline")));
        Ui.click(Ui.read(() -> IwMobileApp.getInstance().translate("TT_OK")));
        Ui.awaitScreen(CacheSyncPanel.class);
    }

    @Test
    public void theEntryAndExitKeptOfflineAreSentWhenBackOnline() {
        int before = OfflineRun.rows("CAPADMPROFCHECKIN", "IDADMISSION", 5001L).size();
        recordOffline(-1, true);
        openEntriesChooser();
        assertTrue(Ui.shows("Registro de Entrada"));
        assertTrue(Ui.shows("Registro de Saída"));
        OfflineRun.tapAt(OfflineRun.button(0));
        Ui.await("the list emptied", () -> Ui.find(c -> "Registro de Entrada".equals(Ui.textOf(c))) == null);
        Ui.await("the entries left the device", () -> !OfflineCache.getInstance().hasCheckinCheckoutEntries());

        List<Map<String, Object>> rows = OfflineRun.rows("CAPADMPROFCHECKIN", "IDADMISSION", 5001L);
        assertEquals(before + 1, rows.size());
        Map<String, Object> row = rows.get(rows.size() - 1);
        assertEquals("enfermeira", row.get("IDUSER"));
        assertEquals("-23.5505,-46.6333", row.get("PATGEOLOCATION"));
        assertNotNull(row.get("CHECKINDATE"));
        assertNotNull("the exit went to the same entry", row.get("CHECKOUTDATE"));
        assertEquals("-23.5506,-46.6335", row.get("PROFGEOLOCATIONOUT"));
        OfflineRun.backToMenu();
    }

    @Test
    public void anEntryOutOfTheToleranceStaysOnTheDeviceWithItsError() {
        int before = OfflineRun.rows("CAPADMPROFCHECKIN", "IDADMISSION", 5001L).size();
        recordOffline(5, false);
        openEntriesChooser();
        OfflineRun.tapAt(OfflineRun.button(0));
        Ui.await("the error", () -> Ui.find(c -> Ui.textOf(c) != null && Ui.textOf(c).startsWith("Erro: Check-In fora tolerância")));
        assertEquals(before, OfflineRun.rows("CAPADMPROFCHECKIN", "IDADMISSION", 5001L).size());
        assertTrue("kept for another try", Ui.read(() -> OfflineCache.getInstance().getCheckinCheckoutEntries().size() == 1));
        Ui.edt(() -> IwMobileApp.getInstance().clearLocalData());
        OfflineRun.backToMenu();
    }
}
