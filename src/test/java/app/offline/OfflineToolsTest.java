// The offline tools of the menus: the remote debug (DebugDialog, the "Debug" item of a patient list),
// the contract PDF cache ("Cache de Contratos" of "Ajustes", CacheGenerationScreen2), the patients searched for
// the cache ("Pacientes selecionados", AdmissionPanel) and the cache cleaning ("Editar Offline", CacheCleanScreen).
package app.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.admission.AdmissionPanel;
import app.admission.CacheCleanScreen;
import app.admission.CacheGenerationScreen2;
import app.admission.CacheSettingsPanel;
import app.admission.DebugDialog;
import app.admission.MainMenuScreen;
import app.admission.MultiSelectPanel;
import app.admission.PatientScreen;
import com.codename1.io.Storage;
import com.iw.mobile.IwMobileApp;
import com.iw.mobile.OfflineCache;
import java.util.Date;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import testsupport.Ui;

public class OfflineToolsTest {

    @Test
    public void theRemoteDebugIsSwitchedOnAndOffOnTheServer() {
        OfflineRun.login("enfermeira", "enf123", false);
        int before = OfflineRun.rows("IFRMOBILEDEBUG", "USERID", "enfermeira").size();
        Ui.click(Ui.read(() -> IwMobileApp.getInstance().translate("TT_My_Patients")));
        Ui.awaitScreen(PatientScreen.class);
        OfflineRun.menu("Debug");
        Ui.awaitScreen(DebugDialog.class);
        OfflineRun.tapAt(Ui.await("the debug switch", () -> Ui.find(c -> c instanceof com.codename1.components.Switch)));
        Ui.awaitText("Em Andamento");
        assertTrue(Ui.shows("IwRestAPI_debug.log"));
        List<Map<String, Object>> sessions = OfflineRun.rows("IFRMOBILEDEBUG", "USERID", "enfermeira");
        assertEquals(before + 1, sessions.size());
        assertNotNull(sessions.get(sessions.size() - 1).get("STARTDATE"));
        assertNull(sessions.get(sessions.size() - 1).get("ENDDATE"));

        OfflineRun.tapAt(Ui.find(c -> c instanceof com.codename1.components.Switch));
        Ui.awaitText("Último debug gerado");
        assertNotNull(OfflineRun.rows("IFRMOBILEDEBUG", "USERID", "enfermeira").get(sessions.size() - 1).get("ENDDATE"));
        Ui.click(Ui.read(() -> IwMobileApp.getInstance().translate("TT_Close")));
        Ui.awaitScreen(PatientScreen.class);
        OfflineRun.backToMenu();
    }


    @Test
    public void theContractPdfsOfThePatientsAreKeptOnTheDevice() throws Exception {
        OfflineRun.login("enfermeira", "enf123", false);
        String key = "IwContractPdfFile_" + Ui.read(() -> IwMobileApp.getInstance().getActiveService().getServiceConfig().getUserKey()) + "_7001_9702.pdf";
        Ui.edt(() -> Storage.getInstance().deleteStorageFile(key));
        // the "Ajustes" button of a screen opens this menu
        Ui.later(() -> new app.pdf.SettingsHandler().showMenu());
        Ui.click(Ui.read(() -> IwMobileApp.getInstance().translate("TT_GenerateCacheContracts")));
        Ui.awaitScreen(CacheGenerationScreen2.class);
        Ui.click("Baixar Todos Contratos");
        Ui.click("Iniciar");
        Ui.await("the screen closed", () -> !(ui.Component.wrap(Ui.current()) instanceof CacheGenerationScreen2));
        assertTrue(Ui.read(() -> OfflineCache.getInstance().hasImagesFor("7001")));
        byte[] pdf = Ui.read(() -> {
            try (java.io.InputStream in = Storage.getInstance().createInputStream(key)) {
                return com.codename1.io.Util.readInputStream(in);
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(new String(pdf, 0, 5).startsWith("%PDF"));
    }

    /** "Pacientes selecionados": the search and its list leave by "Cancelar" to the search, by "Confirmar" to the cache. */
    @Test
    public void thePatientsSearchedForTheCacheAreChosenFromItsList() {
        OfflineRun.login("enfermeira", "enf123", false);
        Ui.click(" " + Ui.read(() -> IwMobileApp.getInstance().getTagPrefix()));
        Ui.awaitScreen(CacheSettingsPanel.class);
        OfflineRun.tapText("Pacientes da agenda");
        OfflineRun.tapText("Pacientes selecionados");
        OfflineRun.tap("Pesq.");
        Ui.awaitScreen(AdmissionPanel.class);
        OfflineRun.tap("Pesquisar");
        Ui.awaitScreen(MultiSelectPanel.class);
        OfflineRun.tap("Cancelar");
        Ui.awaitScreen(AdmissionPanel.class);
        OfflineRun.tap("Pesquisar");
        Ui.awaitScreen(MultiSelectPanel.class);
        for (String name : new String[] {"Helena Martins", "Olga Ramos"}) {
            OfflineRun.tapAt(Ui.await(name, () -> Ui.find(c -> Ui.textOf(c) != null && Ui.textOf(c).endsWith(name) && c.isVisible())));
        }
        OfflineRun.tap("Confirmar");
        Ui.awaitScreen(CacheSettingsPanel.class);
        Ui.awaitText("2 selecionados.");
    }

    // "Limpar cache" removes what the device keeps for offline use (here the patients and the summary sheet's photo
    // that the download kept) and notes when; a later login leaves that date alone.
    @Test
    public void theCacheCleaningShowsWhenItLastRan() {
        OfflineRun.login("enfermeira", "enf123", false);
        OfflineRun.downloadCache("Todos os pacientes");
        String patients = Ui.read(() -> IwMobileApp.getInstance().getOfflineService().admissionsCacheKey());
        assertTrue(Ui.read(() -> Storage.getInstance().exists(patients)));
        assertTrue(Ui.read(() -> Storage.getInstance().exists("IwImage_9701_png")));
        // the chooser lists a kind only while the device keeps something of it: a QR-code read
        Ui.edt(() -> OfflineCache.getInstance().addQrCodeRead(new Date().getTime(), 5001L, 101L, "900501", null, null));
        Date start = new Date();
        OfflineRun.tap("Editar Offline");
        OfflineRun.tapText(" Sincronizar Leitura de QRCode");
        Ui.click(Ui.read(() -> IwMobileApp.getInstance().translate("TT_OK")));
        Ui.awaitScreen(CacheCleanScreen.class);
        Ui.click(Ui.read(() -> IwMobileApp.getInstance().translate("TT_Clear_Cache")));
        Date cleaned = Ui.await("the cleaning", () -> {
            Date last = IwMobileApp.getInstance().getLastServerDate();
            return last != null && !last.before(new Date(start.getTime() - 1000)) ? last : null;
        });
        Ui.awaitText("Última Limpeza em:");
        assertTrue(Ui.shows(Ui.read(() -> IwMobileApp.getInstance().formatDateTime(cleaned))));
        assertTrue("the kept patients are gone", !Ui.read(() -> Storage.getInstance().exists(patients)));
        assertTrue("the photo is gone", !Ui.read(() -> Storage.getInstance().exists("IwImage_9701_png")));
        Ui.click(Ui.read(() -> IwMobileApp.getInstance().translate("TT_Close")));
        Ui.awaitScreen(MainMenuScreen.class);
        Ui.edt(() -> IwMobileApp.getInstance().l());
        OfflineRun.login("enfermeira", "enf123", false);
        assertEquals(cleaned, Ui.read(() -> IwMobileApp.getInstance().getLastServerDate()));
    }

    // A profile that works in the nurse medication check (BRuleCanViewNurseMedCheck) logs in to the care check;
    // an online login keeps that for the off-line logins, the first one after the app starts again too.
    @Test
    public void theFirstOfflineLoginAfterAStartKeepsTheMedicationCheck() {
        standin.Table params = OfflineRun.server().store().table("IWMOBILEPARAMETER");
        Map<String, Object> rule = new java.util.LinkedHashMap<>();
        rule.put(params.column("PROFILE"), "IWCARE");
        rule.put(params.column("NAME"), "BRuleCanViewNurseMedCheck");
        rule.put(params.column("TYPE"), "Integer");
        rule.put(params.column("VALUE"), "1");
        synchronized (OfflineRun.server().store()) {
            params.rows.add(rule);
        }
        try {
            OfflineRun.enter("enfermeira", "enf123", false);
            Ui.awaitScreen(app.prescription.ScheduleListScreen2.class);
            // the app is stopped and started again, off-line
            Ui.edt(() -> IwMobileApp.getInstance().destroy());
            OfflineRun.enter("enfermeira", "enf123", true);
            Ui.awaitScreen(app.prescription.ScheduleListScreen2.class);
        } finally {
            synchronized (OfflineRun.server().store()) {
                params.rows.remove(rule);
            }
        }
    }
}
