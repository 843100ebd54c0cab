// The whole offline round: download the cache, log in offline, read a patient's QR code, come back
// online and send the read from "Sincr. Offline" (AdmissionActionDialog, CacheSyncScreen) to the
// stand-in's CAPADMQRCODEREAD.
package app.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.admission.CacheSyncScreen;
import app.admission.MainMenuScreen;
import com.codename1.ui.TextArea;
import com.iw.mobile.IwMobileApp;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import testsupport.Ui;

public class OfflineQrCodeTest {

    @Test
    public void aQrCodeReadOfflineIsSentWhenBackOnline() {
        OfflineRun.login("enfermeira", "enf123", false);
        OfflineRun.downloadCache("Todos os pacientes");
        int before = OfflineRun.rows("CAPADMQRCODEREAD", "IDADMISSION", 5002L).size();

        // offline: the QR code of Benedita Souza (admission 5002)
        OfflineRun.login("enfermeira", "enf123", true);
        OfflineRun.tap("QR-Code");
        Ui.await("the QR code prompt", () -> Ui.find(c -> c instanceof TextArea && "QR Code".equals(((TextArea) c).getHint())));
        Ui.type(0, "900502");
        Ui.click("OK");
        Ui.await("the patient", () -> Ui.find(c -> Ui.textOf(c) != null && Ui.textOf(c).contains("Benedita Souza")));
        assertEquals("nothing reaches the server offline", before, OfflineRun.rows("CAPADMQRCODEREAD", "IDADMISSION", 5002L).size());

        // online again: "Sincr. Offline", "Sincronizar Leitura de QRCode"
        MainMenuScreen menu = OfflineRun.login("enfermeira", "enf123", false);
        OfflineRun.tap("Sincr. Offline");
        OfflineRun.tapText(" Sincronizar Leitura de QRCode");
        Ui.click(Ui.read(() -> IwMobileApp.getInstance().translate("TT_OK")));
        Ui.awaitScreen(CacheSyncScreen.class);
        assertTrue(Ui.shows("QRCode: 900502"));
        OfflineRun.tapAt(OfflineRun.button(0));
        assertTrue(OfflineRun.ok().contains("Cache sincronizado com sucesso."));

        List<Map<String, Object>> reads = OfflineRun.rows("CAPADMQRCODEREAD", "IDADMISSION", 5002L);
        assertEquals(before + 1, reads.size());
        Map<String, Object> read = reads.get(reads.size() - 1);
        assertEquals(900502L, ((Number) read.get("QRCODE")).longValue());
        assertEquals(101L, ((Number) read.get("IDPROFESSIONAL")).longValue());
        assertTrue(read.get("EVENTDATE") instanceof java.util.Date);
        assertTrue("the read left the device", !Ui.read(() -> com.iw.mobile.OfflineCache.getInstance().hasQrCodeReads()));
        OfflineRun.back();
        Ui.awaitScreen(MainMenuScreen.class);
    }
}
