// The rules the offline records rest on (com.iw.mobile.OfflineCache): one entry and one exit kept per
// admission, a delivery protocol kept once, who counts as inside, and a delivery the server already
// wrote off is not sent again (DeliveryPanel).
package app.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.admission.DeliveryPanel;
import com.iw.mobile.IwMobileApp;
import com.iw.mobile.OfflineCache;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import testsupport.Ui;

public class OfflineRulesTest {

    @Test
    public void entriesExitsAndDeliveriesAreKeptOncePerAdmissionOrProtocol() {
        OfflineRun.login("enfermeira", "enf123", false);
        OfflineRun.login("enfermeira", "enf123", true);
        Ui.edt(() -> {
            OfflineCache cache = OfflineCache.getInstance();
            IwMobileApp.getInstance().clearLocalData();
            IwMobileApp.getInstance().clearServerCache();
            long now = System.currentTimeMillis();
            assertNull(cache.addCheckin(-1, now, "5001", "enfermeira", "-23.55,-46.63", "-23.55,-46.63", -1, "José da Silva", "", ""));
            assertEquals("Já existe registro de entrada offline para este paciente.",
                    cache.addCheckinWithoutNotes(-1, now + 1, "5001", "enfermeira", "-23.55,-46.63", "-23.55,-46.63", -1, "José da Silva"));
            assertTrue("inside after the entry", cache.isPatientInside(5001L));
            assertFalse(cache.isPatientInside(5002L));
            assertNull(cache.addCheckoutEntry(-1, now + 2, "5001", "IWCARE", "-23.55,-46.63", -1, "José da Silva"));
            assertEquals("Já existe registro de saída offline para este paciente.",
                    cache.addCheckoutEntry(-1, now + 3, "5001", "IWCARE", "-23.55,-46.63", -1, "José da Silva"));
            assertFalse("out after the exit", cache.isPatientInside(5001L));
            assertEquals(2, cache.getCheckinCheckoutEntries().size());

            assertNotNull(cache.addDelivery(-1, 9302L, now, 1, -1, "5002", "101", "Rui", null, new HashMap<String, String>()));
            assertNull("the same protocol again", cache.addDelivery(-1, 9302L, now + 5, 1, -1, "5002", "101", "Rui", null, new HashMap<String, String>()));
            assertEquals(1, cache.getDeliveryProtocols().size());
            IwMobileApp.getInstance().clearLocalData();
            IwMobileApp.getInstance().clearServerCache();
            assertFalse(cache.hasCheckinCheckoutEntries());
            assertFalse(cache.hasDeliveryProtocols());
        });
    }

    @Test
    public void aProtocolTheServerAlreadyWroteOffIsNotSentAgain() {
        OfflineRun.login("entregador", "ent123", false);
        Map<String, Object> before = new HashMap<>(OfflineRun.rows("MATPRINTPROTOCOL", "ID", 9303L).get(0));
        Ui.edt(() -> OfflineCache.getInstance().addDelivery(-1, 9303L, System.currentTimeMillis(), 3, -1, "5001", "102",
                "Outra Pessoa", null, new HashMap<String, String>()));
        OfflineRun.tap("Sincr. Offline");
        OfflineRun.tapText(" Sincronizar Registro de Entrega");
        Ui.click(Ui.read(() -> IwMobileApp.getInstance().translate("TT_OK")));
        Ui.awaitScreen(DeliveryPanel.class);
        Ui.click("Sincronizar");
        String asked = Ui.answerDialog("OK");
        assertTrue(asked, asked.contains("já foram previamente registrados"));
        assertEquals("unchanged on the server", before, OfflineRun.rows("MATPRINTPROTOCOL", "ID", 9303L).get(0));
        Ui.await("cleared from the device", () -> !OfflineCache.getInstance().hasDeliveryProtocols());
        OfflineRun.backToMenu();
    }
}
