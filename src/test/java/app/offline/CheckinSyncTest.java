// "Sincr. Offline" -> entries and exits (CacheSyncPanel): the check-in and check-out kept on the
// device are sent to the stand-in's geoLocation/professional/checkIn and checkOut paths.
package app.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.admission.CacheSyncPanel;
import app.admission.CacheSyncScreen;
import app.admission.DeliveryPanel;
import app.admission.MainMenuScreen;
import app.equipment.CareRun;
import com.codename1.ui.TextArea;
import com.iw.mobile.IwMobileApp;
import com.iw.mobile.OfflineCache;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import testsupport.Ui;

/**
 * Each test checks a record kept in OfflineCache while offline (entry, exit, delivery, QR-code
 * read), then checks what the server tables hold before and after "Sincr. Offline". It counts rows
 * first, so rows left by other runs do not change the outcome.
 */
public class CheckinSyncTest {

    /** Keeps an entry at admission 5001 (offline, as "Reg. Entrada" does) and, when exitToo, the exit after it. */
    private static void recordOffline(double tolerance, boolean exitToo) {
        // The online login comes before the offline one, which passes true. Every test here that
        // works offline starts its offline part with an online login.
        OfflineRun.login("enfermeira", "enf123", false);
        OfflineRun.login("enfermeira", "enf123", true);
        Ui.edt(() -> {
            // The call answers with the admission id, "5001". The first position is the patient's
            // and later shows up as PATGEOLOCATION. The tolerance is -1 for a send the server
            // accepts and 5 for one it refuses.
            assertEquals("5001", IwMobileApp.getInstance().checkInWithoutDate("-23.5505,-46.6333", "-23.5506,-46.6334",
                    "José da Silva", "enfermeira", tolerance, IwMobileApp.getInstance().getLastSyncTime(), "5001"));
            if (exitToo) {
                // The exit is stamped one minute (60000 ms) after now, so it follows the entry it
                // closes.
                OfflineCache.getInstance().addCheckoutEntry(-1, System.currentTimeMillis() + 60000, "5001", "IWCARE",
                        "-23.5506,-46.6335", -1, "José da Silva");
            }
        });
    }

    /**
     * Logs back in online and opens the check-in/check-out option of "Sincr. Offline". It returns
     * once CacheSyncPanel is on screen, so callers can tap its buttons straight away.
     */
    private static void openEntriesChooser() {
        OfflineRun.login("enfermeira", "enf123", false);
        OfflineRun.tap("Sincr. Offline");
        // The option's label is matched with a leading space, the same way as the other sync
        // options below.
        OfflineRun.tapText(" " + Ui.read(() -> IwMobileApp.getInstance().translate("TT_Sync_Checkin_Checkout_Offline")));
        Ui.click(Ui.read(() -> IwMobileApp.getInstance().translate("TT_OK")));
        Ui.awaitScreen(CacheSyncPanel.class);
    }

    @Test
    public void theEntryAndExitKeptOfflineAreSentWhenBackOnline() {
        // Only the change from this count is checked, since admission 5001 may already have rows.
        int before = OfflineRun.rows("CAPADMPROFCHECKIN", "IDADMISSION", 5001L).size();
        recordOffline(-1, true);
        openEntriesChooser();
        assertTrue(Ui.shows("Registro de Entrada"));
        assertTrue(Ui.shows("Registro de Saída"));
        // The first button of the panel sends the kept records. The test then waits on their
        // effects instead of on a dialog.
        OfflineRun.tapAt(OfflineRun.button(0));
        Ui.await("the list emptied", () -> Ui.find(c -> "Registro de Entrada".equals(Ui.textOf(c))) == null);
        // Waiting on the cache as well as the list makes sure the send has finished before the
        // table is read.
        Ui.await("the entries left the device", () -> !OfflineCache.getInstance().hasCheckinCheckoutEntries());

        List<Map<String, Object>> rows = OfflineRun.rows("CAPADMPROFCHECKIN", "IDADMISSION", 5001L);
        // An entry plus its exit adds one row, not two: the exit fills CHECKOUTDATE on the entry's
        // row.
        assertEquals(before + 1, rows.size());
        // The newest row is taken as the last one returned.
        Map<String, Object> row = rows.get(rows.size() - 1);
        assertEquals("enfermeira", row.get("IDUSER"));
        assertEquals("-23.5505,-46.6333", row.get("PATGEOLOCATION"));
        assertNotNull(row.get("CHECKINDATE"));
        assertNotNull("the exit went to the same entry", row.get("CHECKOUTDATE"));
        // The exit's position is the one given to addCheckoutEntry in recordOffline.
        assertEquals("-23.5506,-46.6335", row.get("PROFGEOLOCATIONOUT"));
        OfflineRun.backToMenu();
    }

    @Test
    public void anEntryOutOfTheToleranceStaysOnTheDeviceWithItsError() {
        int before = OfflineRun.rows("CAPADMPROFCHECKIN", "IDADMISSION", 5001L).size();
        // With tolerance 5 the server refuses the entry with "Check-In fora tolerância", and no
        // exit is kept.
        recordOffline(5, false);
        openEntriesChooser();
        OfflineRun.tapAt(OfflineRun.button(0));
        Ui.await("the error", () -> Ui.find(c -> Ui.textOf(c) != null && Ui.textOf(c).startsWith("Erro: Check-In fora tolerância")));
        // A refused entry writes nothing on the server.
        assertEquals(before, OfflineRun.rows("CAPADMPROFCHECKIN", "IDADMISSION", 5001L).size());
        assertTrue("kept for another try", Ui.read(() -> OfflineCache.getInstance().getCheckinCheckoutEntries().size() == 1));
        // The refused entry is cleared here. Otherwise the next addCheckin for admission 5001
        // would be refused with "Já existe registro de entrada offline".
        Ui.edt(() -> IwMobileApp.getInstance().clearLocalData());
        OfflineRun.backToMenu();
    }

    @Test
    public void theExitOfAnEntryOutOfTheToleranceStaysOnTheDeviceToo() {
        recordOffline(5, true);
        openEntriesChooser();
        OfflineRun.tapAt(OfflineRun.button(0));
        Ui.await("the error", () -> Ui.find(c -> Ui.textOf(c) != null && Ui.textOf(c).startsWith("Erro: Check-In fora tolerância")));
        // A refused entry keeps its exit on the device too, so the count is 2, not 1.
        assertEquals("the entry and its exit kept for another try", 2,
                (int) Ui.read(() -> OfflineCache.getInstance().getCheckinCheckoutEntries().size()));
        Ui.edt(() -> IwMobileApp.getInstance().clearLocalData());
        OfflineRun.backToMenu();
    }

    // The driver's day offline: the "Pacientes da agenda" download, an offline login on a server entry
    // kept for another user, "Entrega múltipla" -> "Registrar Entrega" kept on the device
    // (DeliveryRegistrationScreen.saveOffline); back online, "Sincr. Offline" -> deliveries (DeliveryPanel)
    // uploads its PDF and writes the protocol off on the stand-in (MATPRINTPROTOCOL, UpdPrintProtocol).
    @Test
    public void aDeliveryRegisteredOfflineIsWrittenOffWhenBackOnline() throws Exception {
        OfflineRun.login("entregador", "ent123", false);
        // The driver's cache is downloaded online before working offline. The photo count for
        // protocol 9301 is the base for the PDF checked after the sync.
        OfflineRun.downloadCache(null);
        int photos = OfflineRun.rows("GLBIMAGE", "IDREFERENCE", 9301L).size();
        OfflineRun.login("enfermeira", "entregador", "ent123", true);
        // Opens "Entrega múltipla". The dialog that follows is answered with OK.
        Ui.click(Ui.read(() -> IwMobileApp.getInstance().translate("TT_DeliveryMulti")));
        // the driver's agenda spans days and is not kept offline
        Ui.answerDialog("OK");
        // the same protocol registered twice: the device refuses the second, and nothing more is tried
        for (int i = 0; i < 2; i++) {
            Ui.click("Registrar Entrega");
            Ui.awaitScreen(app.delivery.DeliveryRegistrationScreen.class);
            CareRun.typeProtocol("9301");
            CareRun.awaitShows("9301");
            Ui.type(0, "2");
            Ui.type(1, "Ana Souza");
            CareRun.press("Validar");
            // Offline, "Validar" cannot check with the server and offers to save the protocol
            // offline instead.
            assertTrue(Ui.answerDialog("OK").contains("salvar o registro de protocolo off-line"));
            CareRun.press("Anexar PDF");
            CareRun.choose(CareRun.pdf("Recibo 9301"));
            CareRun.press("Salvar");
            String said = Ui.answerDialog("OK");
            // The expected message depends on the pass: i == 0 saved in memory, i == 1 already in
            // the offline list.
            assertTrue(said, said.contains(i == 0 ? "Protocolo salvo em mem" : "já existe na lista de protocolos off-line"));
            if (i == 1) {
                CareRun.settle();
                // After the refusal the registration screen stays open, so the test has to go back
                // by hand.
                assertTrue(Ui.describe(), Ui.read(() -> ui.Component.wrap(Ui.current())) instanceof app.delivery.DeliveryRegistrationScreen);
                OfflineRun.back();
            }
            // back on the agenda, read again
            Ui.answerDialog("OK");
        }
        // Only the first registration is kept.
        assertEquals(1, (int) Ui.read(() -> OfflineCache.getInstance().getDeliveryProtocols().size()));
        OfflineRun.backToMenu();
        // WRITEOFF is still 0 while offline.
        assertEquals("nothing reaches the server offline", 0,
                ((Number) OfflineRun.rows("MATPRINTPROTOCOL", "ID", 9301L).get(0).get("WRITEOFF")).intValue());

        OfflineRun.login("entregador", "ent123", false);
        OfflineRun.tap("Sincr. Offline");
        OfflineRun.tapText(" Sincronizar Registro de Entrega");
        Ui.click(Ui.read(() -> com.iw.mobile.IwMobileApp.getInstance().translate("TT_OK")));
        Ui.awaitScreen(DeliveryPanel.class);
        Ui.awaitText("9301");
        Ui.click("Sincronizar");
        // Polls until WRITEOFF reads 1. The null check covers a row the sync has not reached yet.
        Ui.await("the protocol written off", () -> {
            Map<String, Object> row = OfflineRun.rows("MATPRINTPROTOCOL", "ID", 9301L).get(0);
            return row.get("WRITEOFF") != null && ((Number) row.get("WRITEOFF")).intValue() == 1;
        });
        Map<String, Object> row = OfflineRun.rows("MATPRINTPROTOCOL", "ID", 9301L).get(0);
        assertEquals("Ana Souza", row.get("RECEIVEDNAME"));
        assertEquals(102L, ((Number) row.get("IDPROFWRITEOFF")).longValue());
        assertTrue(row.get("WRITEOFFDATE") instanceof java.util.Date);
        // The attached PDF adds exactly one GLBIMAGE row referencing protocol 9301.
        assertEquals("the receipt's PDF", photos + 1, OfflineRun.rows("GLBIMAGE", "IDREFERENCE", 9301L).size());
        Ui.await("the list emptied", () -> Ui.find(c -> "9301".equals(Ui.textOf(c))) == null);
        // A written-off protocol is removed from the device.
        assertTrue(!Ui.read(() -> OfflineCache.getInstance().hasDeliveryProtocols()));
        OfflineRun.backToMenu();
    }

    // The whole offline round: download the cache, log in offline, read a patient's QR code, come back
    // online and send the read from "Sincr. Offline" (AdmissionActionDialog, CacheSyncScreen) to the
    // stand-in's CAPADMQRCODEREAD.
    @Test
    public void aQrCodeReadOfflineIsSentWhenBackOnline() {
        OfflineRun.login("enfermeira", "enf123", false);
        // This download takes every patient, while the driver's tests pass null.
        OfflineRun.downloadCache("Todos os pacientes");
        int before = OfflineRun.rows("CAPADMQRCODEREAD", "IDADMISSION", 5002L).size();

        // offline: the QR code of Benedita Souza (admission 5002)
        OfflineRun.login("enfermeira", "enf123", true);
        OfflineRun.tap("QR-Code");
        // The QR-code prompt is found by its hint rather than by its position.
        Ui.await("the QR code prompt", () -> Ui.find(c -> c instanceof TextArea && "QR Code".equals(((TextArea) c).getHint())));
        Ui.type(0, "900502");
        Ui.click("OK");
        // Offline, the typed code 900502 resolves to Benedita Souza from the cached data.
        Ui.await("the patient", () -> Ui.find(c -> Ui.textOf(c) != null && Ui.textOf(c).contains("Benedita Souza")));
        assertEquals("nothing reaches the server offline", before, OfflineRun.rows("CAPADMQRCODEREAD", "IDADMISSION", 5002L).size());

        // online again: "Sincr. Offline", "Sincronizar Leitura de QRCode"
        MainMenuScreen menu = OfflineRun.login("enfermeira", "enf123", false);
        OfflineRun.tap("Sincr. Offline");
        OfflineRun.tapText(" Sincronizar Leitura de QRCode");
        Ui.click(Ui.read(() -> IwMobileApp.getInstance().translate("TT_OK")));
        Ui.awaitScreen(CacheSyncScreen.class);
        // The kept read is listed by its code before it is sent.
        assertTrue(Ui.shows("QRCode: 900502"));
        OfflineRun.tapAt(OfflineRun.button(0));
        // ok() returns the dialog's text, which confirms the sync succeeded.
        assertTrue(OfflineRun.ok().contains("Cache sincronizado com sucesso."));

        List<Map<String, Object>> reads = OfflineRun.rows("CAPADMQRCODEREAD", "IDADMISSION", 5002L);
        assertEquals(before + 1, reads.size());
        Map<String, Object> read = reads.get(reads.size() - 1);
        // The code is stored as a number, so the comparison goes through Number.
        assertEquals(900502L, ((Number) read.get("QRCODE")).longValue());
        assertEquals(101L, ((Number) read.get("IDPROFESSIONAL")).longValue());
        assertTrue(read.get("EVENTDATE") instanceof java.util.Date);
        assertTrue("the read left the device", !Ui.read(() -> com.iw.mobile.OfflineCache.getInstance().hasQrCodeReads()));
        // A single back from the sync screen returns straight to the main menu.
        OfflineRun.back();
        Ui.awaitScreen(MainMenuScreen.class);
    }

    // The rules the offline records rest on (com.iw.mobile.OfflineCache): one entry and one exit kept per
    // admission, a delivery protocol kept once, who counts as inside, and a delivery the server already
    // wrote off is not sent again (DeliveryPanel).
    @Test
    public void entriesExitsAndDeliveriesAreKeptOncePerAdmissionOrProtocol() {
        OfflineRun.login("enfermeira", "enf123", false);
        OfflineRun.login("enfermeira", "enf123", true);
        Ui.edt(() -> {
            OfflineCache cache = OfflineCache.getInstance();
            // Both stores are cleared first, so records left by other tests cannot set off the
            // duplicate rules checked below.
            IwMobileApp.getInstance().clearLocalData();
            IwMobileApp.getInstance().clearServerCache();
            long now = System.currentTimeMillis();
            // addCheckin returns null on success. On refusal it returns the message text, as the
            // next call shows.
            assertNull(cache.addCheckin(-1, now, "5001", "enfermeira", "-23.55,-46.63", "-23.55,-46.63", -1, "José da Silva", "", ""));
            assertEquals("Já existe registro de entrada offline para este paciente.",
                    cache.addCheckinWithoutNotes(-1, now + 1, "5001", "enfermeira", "-23.55,-46.63", "-23.55,-46.63", -1, "José da Silva"));
            // A patient counts as inside after an entry with no exit, and only for that admission.
            assertTrue("inside after the entry", cache.isPatientInside(5001L));
            assertFalse(cache.isPatientInside(5002L));
            assertNull(cache.addCheckoutEntry(-1, now + 2, "5001", "IWCARE", "-23.55,-46.63", -1, "José da Silva"));
            assertEquals("Já existe registro de saída offline para este paciente.",
                    cache.addCheckoutEntry(-1, now + 3, "5001", "IWCARE", "-23.55,-46.63", -1, "José da Silva"));
            assertFalse("out after the exit", cache.isPatientInside(5001L));
            // Two records, one entry and one exit; the refused duplicates are not added.
            assertEquals(2, cache.getCheckinCheckoutEntries().size());

            // addDelivery follows the opposite convention to addCheckin: it returns non-null when
            // it keeps the protocol and null for a duplicate.
            assertNotNull(cache.addDelivery(-1, 9302L, now, 1, -1, "5002", "101", "Rui", null, new HashMap<String, String>()));
            assertNull("the same protocol again", cache.addDelivery(-1, 9302L, now + 5, 1, -1, "5002", "101", "Rui", null, new HashMap<String, String>()));
            assertEquals(1, cache.getDeliveryProtocols().size());
            IwMobileApp.getInstance().clearLocalData();
            IwMobileApp.getInstance().clearServerCache();
            // Clearing local data and the server cache empties both kinds of records.
            assertFalse(cache.hasCheckinCheckoutEntries());
            assertFalse(cache.hasDeliveryProtocols());
        });
    }

    @Test
    public void aProtocolTheServerAlreadyWroteOffIsNotSentAgain() {
        OfflineRun.login("entregador", "ent123", false);
        // The whole row is copied, so the comparison after the sync covers every column, not just
        // WRITEOFF.
        Map<String, Object> before = new HashMap<>(OfflineRun.rows("MATPRINTPROTOCOL", "ID", 9303L).get(0));
        Ui.edt(() -> OfflineCache.getInstance().addDelivery(-1, 9303L, System.currentTimeMillis(), 3, -1, "5001", "102",
                "Outra Pessoa", null, new HashMap<String, String>()));
        OfflineRun.tap("Sincr. Offline");
        OfflineRun.tapText(" Sincronizar Registro de Entrega");
        Ui.click(Ui.read(() -> IwMobileApp.getInstance().translate("TT_OK")));
        Ui.awaitScreen(DeliveryPanel.class);
        Ui.click("Sincronizar");
        String asked = Ui.answerDialog("OK");
        // The server reports the protocol as already registered and writes nothing.
        assertTrue(asked, asked.contains("já foram previamente registrados"));
        assertEquals("unchanged on the server", before, OfflineRun.rows("MATPRINTPROTOCOL", "ID", 9303L).get(0));
        // The device drops the protocol even though nothing was sent for it.
        Ui.await("cleared from the device", () -> !OfflineCache.getInstance().hasDeliveryProtocols());
        OfflineRun.backToMenu();
    }

    // Two deliveries registered offline, one of them a protocol number mistyped (none such on the server), synced
    // in one call: the one the server holds is written off, the mistyped one refused (nothing written for it), and
    // both stay on the device; the next "Sincronizar" sends only the refused one, and "Remover" clears them.
    @Test
    public void aMistypedProtocolIsRefusedAndTheOtherWrittenOff() throws Exception {
        OfflineRun.login("entregador", "ent123", false);
        OfflineRun.downloadCache(null);
        OfflineRun.login("enfermeira", "entregador", "ent123", true);
        Ui.click(Ui.read(() -> IwMobileApp.getInstance().translate("TT_DeliveryMulti")));
        Ui.answerDialog("OK");
        // 9302 exists on the server, while 9391 is the mistyped number with no server row.
        for (String protocol : new String[] {"9302", "9391"}) {
            Ui.click("Registrar Entrega");
            Ui.awaitScreen(app.delivery.DeliveryRegistrationScreen.class);
            CareRun.typeProtocol(protocol);
            CareRun.awaitShows(protocol);
            Ui.type(0, "1");
            Ui.type(1, "Ana Souza");
            CareRun.press("Validar");
            assertTrue(Ui.answerDialog("OK").contains("salvar o registro de protocolo off-line"));
            CareRun.press("Anexar PDF");
            CareRun.choose(CareRun.pdf("Recibo " + protocol));
            CareRun.press("Salvar");
            assertTrue(Ui.answerDialog("OK").contains("Protocolo salvo em mem"));
            Ui.answerDialog("OK");
        }
        OfflineRun.backToMenu();

        OfflineRun.login("entregador", "ent123", false);
        OfflineRun.tap("Sincr. Offline");
        OfflineRun.tapText(" Sincronizar Registro de Entrega");
        Ui.click(Ui.read(() -> IwMobileApp.getInstance().translate("TT_OK")));
        Ui.awaitScreen(DeliveryPanel.class);
        Ui.awaitText("9391");
        Ui.click("Sincronizar");
        // One refused protocol makes the whole call report an error, even though 9302 was written
        // off.
        assertTrue(Ui.answerDialog("OK").contains("Erro ao executar a operação"));
        assertEquals(1, ((Number) OfflineRun.rows("MATPRINTPROTOCOL", "ID", 9302L).get(0).get("WRITEOFF")).intValue());
        assertEquals("Ana Souza", OfflineRun.rows("MATPRINTPROTOCOL", "ID", 9302L).get(0).get("RECEIVEDNAME"));
        // Nothing is written for the mistyped number.
        assertTrue(OfflineRun.rows("MATPRINTPROTOCOL", "ID", 9391L).isEmpty());
        // Both protocols stay on the device after the partial failure.
        assertEquals("both kept on the device", 2, (int) Ui.read(() -> OfflineCache.getInstance().getDeliveryProtocols().size()));
        // The second send fails again because 9391 is still refused.
        Ui.click("Sincronizar");
        assertTrue(Ui.answerDialog("OK").contains("Erro ao executar a operação"));
        // "Remover" asks for confirmation and then drops every kept protocol.
        Ui.click("Remover");
        Ui.answerDialog("OK");
        Ui.await("cleared from the device", () -> !OfflineCache.getInstance().hasDeliveryProtocols());
        OfflineRun.backToMenu();
    }
}
