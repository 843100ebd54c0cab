// "Sincr. Offline" of a delivery profile -> deliveries (DeliveryPanel): a delivery registered offline
// uploads its photo and writes its protocol off on the stand-in (MATPRINTPROTOCOL, UpdPrintProtocol).
package app.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.admission.DeliveryPanel;
import com.codename1.io.FileSystemStorage;
import com.iw.mobile.OfflineCache;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import testsupport.Ui;

public class DeliverySyncTest {

    @Test
    public void aDeliveryRegisteredOfflineIsWrittenOffWhenBackOnline() throws Exception {
        OfflineRun.login("entregador", "ent123", false);
        int photos = OfflineRun.rows("GLBIMAGE", "IDREFERENCE", 9301L).size();
        OfflineRun.login("entregador", "ent123", true);
        // what the delivery screen keeps offline (DeliveryRegistrationScreen.saveOffline): protocol
        // 9301, 2 volumes, no divergence, received by Ana Souza, one photo of the receipt
        String photo = Ui.read(() -> FileSystemStorage.getInstance().getAppHomePath() + "recibo-9301.png");
        Ui.edt(() -> {
            try (OutputStream out = FileSystemStorage.getInstance().openOutputStream(photo)) {
                out.write(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/server/data/offline/wound-5001.png")));
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
            HashMap<String, String> files = new HashMap<>();
            files.put(photo, photo);
            OfflineCache.getInstance().addDelivery(-1, 9301L, System.currentTimeMillis(), 2, -1, "5001", "102",
                    "Ana Souza", null, files);
        });

        OfflineRun.login("entregador", "ent123", false);
        OfflineRun.tap("Sincr. Offline");
        OfflineRun.tapText(" Sincronizar Registro de Entrega");
        Ui.click(Ui.read(() -> com.iw.mobile.IwMobileApp.getInstance().translate("TT_OK")));
        Ui.awaitScreen(DeliveryPanel.class);
        Ui.awaitText("9301");
        Ui.click("Sincronizar");
        Ui.await("the protocol written off", () -> {
            Map<String, Object> row = OfflineRun.rows("MATPRINTPROTOCOL", "ID", 9301L).get(0);
            return row.get("WRITEOFF") != null && ((Number) row.get("WRITEOFF")).intValue() == 1;
        });
        Map<String, Object> row = OfflineRun.rows("MATPRINTPROTOCOL", "ID", 9301L).get(0);
        assertEquals("Ana Souza", row.get("RECEIVEDNAME"));
        assertEquals(102L, ((Number) row.get("IDPROFWRITEOFF")).longValue());
        assertTrue(row.get("WRITEOFFDATE") instanceof java.util.Date);
        assertEquals("the receipt photo", photos + 1, OfflineRun.rows("GLBIMAGE", "IDREFERENCE", 9301L).size());
        Ui.await("the list emptied", () -> Ui.find(c -> "9301".equals(Ui.textOf(c))) == null);
        assertTrue(!Ui.read(() -> OfflineCache.getInstance().hasDeliveryProtocols()));
        OfflineRun.backToMenu();
    }
}
