// "Atualiz. Cache Off-line" of the main menu: the download of the offline cache (CacheSettingsPanel,
// OfflineCache.runSync, DefaultScheduleLoader) against the stand-in.
package app.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import api.RecordSet;
import app.admission.CacheSettingsPanel;
import app.admission.MainMenuScreen;
import com.iw.mobile.IwMobileApp;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import storage.LocalCache;
import testsupport.Ui;

public class CacheDownloadTest {

    @Test
    public void theDownloadKeepsTheScheduledPatientsForOfflineUse() throws Exception {
        OfflineRun.login("enfermeira", "enf123", false);
        int logged = OfflineRun.rows("IFRMOBILESERVICELOG", "MOBILE_USER_NAME", "enfermeira").size();
        Ui.click(" " + Ui.read(() -> IwMobileApp.getInstance().getTagPrefix()));
        Ui.awaitScreen(CacheSettingsPanel.class);
        // "Carregar Imagens"
        OfflineRun.tapAt(Ui.await("the images switch", () -> Ui.find(c -> c instanceof com.codename1.components.Switch)));
        Ui.await("images on", () -> ((com.codename1.components.Switch) Ui.find(c -> c instanceof com.codename1.components.Switch)).isOn());
        OfflineRun.tap("Iniciar");
        String asked = Ui.answerDialog(Ui.read(() -> IwMobileApp.getInstance().translate("TT_Yes")));
        assertTrue(asked, asked.contains("Serão carregadas as informações dos pacientes agendados"));
        Ui.awaitScreen(MainMenuScreen.class);

        // what the offline caller answers from now on, without the server
        Map<String, RecordSet> sheet = Ui.read(() -> {
            try {
                return IwMobileApp.getInstance().getOfflineService().getSummarySheet(5001L);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(sheet.get("rsHtml").records.get(0).fields.get(0).getStringValue().contains("José da Silva"));
        assertTrue("the wound photo", Ui.read(() -> LocalCache.getInstance().contains("IwImage_9701_png")));
        assertTrue("evolution 8001", Ui.read(() -> LocalCache.getInstance().contains(IwMobileApp.getInstance().getOfflineService()
                .evolutionsConsultCacheKey(new java.util.ArrayList<Long>(java.util.Arrays.asList(8001L))))));
        List<Map<String, Object>> log = OfflineRun.rows("IFRMOBILESERVICELOG", "MOBILE_USER_NAME", "enfermeira");
        assertEquals(logged + 1, log.size());
        assertEquals("BOGetCapExec.NetGetExeCareProgram.GetMobileCacheOffline", log.get(log.size() - 1).get("SERVICELOG"));
        assertNotNull(log.get(log.size() - 1).get("LASTUPDATE"));
        assertFalse(Ui.read(() -> IwMobileApp.getInstance().isSyncRunning()));
    }
}
