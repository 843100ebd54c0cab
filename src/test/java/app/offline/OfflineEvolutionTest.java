// Offline evolutions: an evolution written offline on a cached patient (AdmissionForm "Nova Evolução",
// OfflineEvolutionScreen on EvolutionBaseScreen) is kept on the device, listed by "Editar Offline"
// (OfflineEvolutionPanel) and, back online, sent by its "Sincronizar" (EvolutionForm) to the
// stand-in's evolutions/add (CAPEVOLUTION).
package app.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import api.RecordSet;
import app.admission.CacheSettingsPanel;
import app.admission.MainMenuScreen;
import app.admission.PatientScreen;
import app.admission.SummaryRecordScreen;
import app.evolution.AdmissionForm;
import app.evolution.EvolutionScreen;
import app.evolution.OfflineEvolutionPanel;
import app.evolution.OfflineEvolutionScreen;
import app.model.Evolution;
import com.iw.mobile.IwMobileApp;
import com.iw.mobile.OfflineCache;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import storage.LocalCache;
import testsupport.Ui;

public class OfflineEvolutionTest {

    /** Signs in the signature dialog with the user's password, as a user who cannot sign digitally does. */
    private static void sign(String password) {
        Ui.awaitScreen(app.admission.SignatureDialog.class);
        Ui.type(0, password);
        Ui.click(Ui.read(() -> IwMobileApp.getInstance().translate("TT_Confirm")));
    }

    @Test
    public void anEvolutionWrittenOfflineIsSentWhenBackOnline() {
        OfflineRun.login("enfermeira", "enf123", false);
        OfflineRun.downloadCache("Todos os pacientes");
        int before = OfflineRun.rows("CAPEVOLUTION", "IDADMISSION", 5001L).size();

        // offline: José da Silva, "Nova Evolução" with the cached template
        OfflineRun.login("enfermeira", "enf123", true);
        Ui.click(Ui.read(() -> IwMobileApp.getInstance().translate("TT_My_Patients")));
        OfflineRun.tap("José da Silva");
        Ui.awaitScreen(AdmissionForm.class);
        Ui.click("Nova Evolução");
        Ui.awaitScreen(OfflineEvolutionScreen.class);
        com.codename1.ui.ComboBox<?> templates = (com.codename1.ui.ComboBox<?>) Ui.await("the templates",
                () -> Ui.find(c -> c instanceof com.codename1.ui.ComboBox && ((com.codename1.ui.ComboBox<?>) c).size() > 1));
        OfflineRun.tapAt(templates);
        OfflineRun.tapListItem("Evolução de Enfermagem");
        // the form: its edit button opens it, the user types the evolution and comes back
        EvolutionScreen page = OfflineRun.openForm();
        OfflineRun.typeInPage(page, "iwvar_pressao", "13x9");
        OfflineRun.typeInPage(page, "iwvar_texto", "Curativo trocado, sem sinais de infecção.");
        OfflineRun.back();
        Ui.awaitScreen(OfflineEvolutionScreen.class);
        OfflineRun.tap("Salvar");
        sign("enf123");
        Ui.await("the save", () -> Ui.find(c -> Ui.textOf(c) != null && Ui.textOf(c).endsWith(" salva Offline.")));
        Ui.awaitScreen(AdmissionForm.class);
        Evolution kept = Ui.await("the evolution kept", () -> OfflineCache.getInstance().getEvolutions().isEmpty() ? null
                : OfflineCache.getInstance().getEvolutions().get(0));
        assertEquals(5001L, kept.getAdmissionId());
        assertEquals("13x9", kept.getValues().get("iwvar_pressao"));
        assertEquals("nothing reaches the server offline", before, OfflineRun.rows("CAPEVOLUTION", "IDADMISSION", 5001L).size());

        // online: "Sincr. Offline" -> evolutions, the card, "Sincronizar", sign
        OfflineRun.login("enfermeira", "enf123", false);
        OfflineRun.tap("Sincr. Offline");
        OfflineRun.tapText(" " + Ui.read(() -> IwMobileApp.getInstance().translate("TT_Sync_Evol_Offline")));
        Ui.click(Ui.read(() -> IwMobileApp.getInstance().translate("TT_OK")));
        Ui.awaitScreen(OfflineEvolutionPanel.class);
        // "Sincronizar" with no card picked asks for one, and the card still shows its title (green)
        OfflineRun.tap("Sincronizar");
        assertTrue(OfflineRun.ok().contains("Selecione uma linha."));
        Ui.awaitIdle();
        com.codename1.ui.Component card = Ui.awaitText("Evolução de Enfermagem [5001]").getParent();
        assertTrue("the card's title painted", Ui.read(() -> java.util.Arrays.stream(card.toImage().getRGB())
                .anyMatch(p -> (p & 0xffffff) == com.iw.mobile.ColorPalette.colorForestGreen)));
        OfflineRun.tapText("Evolução de Enfermagem [5001]");
        OfflineRun.tap("Sincronizar");
        Ui.await("the form", () -> Ui.find(c -> "Sincronizar".equals(Ui.textOf(c))) != null
                && !(ui.Component.wrap(Ui.current()) instanceof OfflineEvolutionPanel));
        Ui.await("the evolution's template", () -> app.evolution.PartSupport.templateLoaded(ui.Component.wrap(Ui.current())));
        OfflineRun.tap("Sincronizar");
        sign("enf123");
        List<Map<String, Object>> rows = Ui.await("the evolution on the server", () -> {
            List<Map<String, Object>> r = OfflineRun.rows("CAPEVOLUTION", "IDADMISSION", 5001L);
            return r.size() > before ? r : null;
        });
        Map<String, Object> row = rows.get(rows.size() - 1);
        assertEquals(8501L, ((Number) row.get("IDTEMPLATE")).longValue());
        Ui.await("taken off the device", () -> OfflineCache.getInstance().getEvolutions().isEmpty());
        OfflineRun.backToMenu();
    }

    // Working offline after a download: log in offline, open a cached patient ("Meus pacientes" ->
    // AdmissionForm), one of its cached evolutions and its summary sheet, without the server.
    @Test
    public void aCachedPatientItsEvolutionsAndSummarySheetOpenOffline() {
        OfflineRun.login("enfermeira", "enf123", false);
        OfflineRun.downloadCache("Todos os pacientes");
        OfflineRun.login("enfermeira", "enf123", true);
        assertTrue(Ui.read(() -> IwMobileApp.getInstance().isOfflineMode()));

        Ui.click(Ui.read(() -> IwMobileApp.getInstance().translate("TT_My_Patients")));
        Ui.awaitScreen(PatientScreen.class);
        OfflineRun.tap("José da Silva");
        Ui.awaitScreen(AdmissionForm.class);
        Ui.awaitText("Nº Atendimento: 5001");
        // the evolutions of the last days that the download kept (60-evolution.json: 8001, yesterday)
        com.codename1.ui.Component evolution = Ui.await("the cached evolution", () -> Ui.find(c -> c instanceof com.codename1.ui.Button
                && ((com.codename1.ui.Button) c).getText() != null && ((com.codename1.ui.Button) c).getText().endsWith("Evolução de Enfermagem")));
        OfflineRun.tapAt(evolution);
        Ui.await("the evolution's text", () -> "Evolução 8001".equals(Ui.current().getTitle()));
        OfflineRun.back();
        Ui.awaitScreen(AdmissionForm.class);

        Ui.click(Ui.read(() -> IwMobileApp.getInstance().translate("TT_Summary_Record")));
        Ui.awaitScreen(SummaryRecordScreen.class);
        assertEquals("no error from a missing cache entry", false, Ui.read(() -> Ui.current() instanceof com.codename1.ui.Dialog));
        OfflineRun.backToMenu();
    }

    // Off-line, the evolution screen of a cached patient registers the entry ("Reg. Entrada"): it is kept on the
    // device, and the entry button goes; back online, "Sincr. Offline" sends it with the patient's and the
    // device's positions.
    @Test
    public void theOfflineEvolutionScreenRegistersTheEntry() {
        OfflineRun.login("enfermeira", "enf123", false);
        OfflineRun.downloadCache("Todos os pacientes");
        int before = OfflineRun.rows("CAPADMPROFCHECKIN", "IDADMISSION", 5101L).size();
        OfflineRun.login("enfermeira", "enf123", true);
        Ui.click(Ui.read(() -> IwMobileApp.getInstance().translate("TT_My_Patients")));
        OfflineRun.tap("Helena Martins");
        Ui.awaitScreen(AdmissionForm.class);
        Ui.click("Nova Evolu\u00e7\u00e3o");
        Ui.awaitScreen(OfflineEvolutionScreen.class);
        OfflineRun.tap("Reg. Entrada");
        Ui.await("the entry kept", () -> OfflineCache.getInstance().getCheckinCheckoutEntries().stream().anyMatch(
                e -> e instanceof app.model.CheckinEntry && "5101".equals(((app.model.CheckinEntry) e).getIdAdmissionStr())));
        Ui.await("the entry button gone", () -> !Ui.find(c -> "Reg. Entrada".equals(Ui.textOf(c))).getParent().isVisible());
        OfflineRun.backToMenu();

        OfflineRun.login("enfermeira", "enf123", false);
        OfflineRun.tap("Sincr. Offline");
        OfflineRun.tapText(" " + Ui.read(() -> IwMobileApp.getInstance().translate("TT_Sync_Checkin_Checkout_Offline")));
        Ui.click(Ui.read(() -> IwMobileApp.getInstance().translate("TT_OK")));
        Ui.awaitScreen(app.admission.CacheSyncPanel.class);
        Ui.awaitText("Paciente: Helena Martins");
        OfflineRun.tapAt(OfflineRun.button(0));
        Ui.await("the entry left the device", () -> !OfflineCache.getInstance().hasCheckinCheckoutEntries());
        List<Map<String, Object>> rows = OfflineRun.rows("CAPADMPROFCHECKIN", "IDADMISSION", 5101L);
        assertEquals(before + 1, rows.size());
        assertEquals("-23.5891,-46.6353", rows.get(rows.size() - 1).get("PATGEOLOCATION"));
        assertNotNull(rows.get(rows.size() - 1).get("PROFGEOLOCATION"));
        OfflineRun.backToMenu();
    }

    // "Atualiz. Cache Off-line" of the main menu: the download of the offline cache (CacheSettingsPanel,
    // OfflineCache.runSync, DefaultScheduleLoader) against the stand-in.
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

        // offline, "Meus pacientes" finds the patients (the admission list is kept too), also after a new
        // start, whose memory holds nothing of the stored offline login
        Ui.edt(() -> com.codename1.io.Storage.getInstance().clearCache());
        OfflineRun.login("enfermeira", "enf123", true);
        Ui.click(Ui.read(() -> IwMobileApp.getInstance().translate("TT_My_Patients")));
        Ui.awaitScreen(PatientScreen.class);
        Ui.awaitText("José da Silva");
        OfflineRun.backToMenu();
    }
}
