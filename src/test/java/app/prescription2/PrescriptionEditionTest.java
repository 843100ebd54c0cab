// Editions of a released prescription of app/prescription2 (40002: released, signed and delivered by
// the pharmacy, with a version): an item altered from its item window, an item added, and the digital
// signature of a version. A class of its own: after two other tests in one JVM the pick lists of nested
// dialogs stop answering (see PrescriptionRun).
package app.prescription2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import testsupport.Ui;

public class PrescriptionEditionTest {
    @After
    public void leave() {
        PrescriptionRun.leave();
    }

    // An item as first prescribed is altered, not edited, under editions: "Alterar" ends it and opens
    // its copy, saved as the altered item of the new version; CCID then has the copy's antimicrobial, not the
    // ended original's, to link.
    @Test
    public void editionAltersAnItemAsACopy() {
        PrescriptionRun.openList(5003L);
        PrescriptionRun.action(40002L, "Editar");
        PrescriptionRun.answer("Sim");
        Ui.awaitScreen(PrescriptionPanel3.class);
        PrescriptionRun.tap("Item 1 - Medicamento");
        PrescriptionRun.press("Alterar");
        Ui.awaitText("info: Alteração do Item");
        PrescriptionRun.combo(0);
        PrescriptionRun.tap("Ajuste de dose");
        PrescriptionRun.awaitShows("Justificativa (ATB)");
        PrescriptionRun.combo(1);
        PrescriptionRun.tap("Falha terapêutica");
        PrescriptionRun.awaitShows("Justificativa (ATB)");
        PrescriptionRun.press("OK");
        Ui.awaitScreen(PrescriptionFrequencyDialog.class);
        PrescriptionRun.typeField("Quantidade", "2");
        PrescriptionRun.press("Salvar");
        Ui.awaitScreen(PrescriptionPanel3.class);
        PrescriptionRun.tap("Salvar");
        Ui.awaitText("Item 2 - Medicamento (alterado)");
        List<Map<String, Object>> items = PrescriptionRun.rows("CAPPRESCRIPITEM", "IDPRESCRIPTION", 40002L);
        assertEquals(2, items.size());
        Map<String, Object> copy = items.get(1);
        assertEquals(3, ((Number) copy.get("EDITIONTYPE")).intValue());
        assertEquals(2.0, ((Number) copy.get("QUANTITY")).doubleValue(), 0);
        Map<String, Object> original = PrescriptionRun.row("CAPPRESCRIPITEM", 40103L);
        assertEquals(copy.get("STARTDATE"), original.get("ENDDATE"));
        assertEquals(2, ((Number) original.get("EDITIONTYPE")).intValue());
        // the ended original opens no item window (no Alterar, no Suspender): the next tap reaches the copy
        PrescriptionRun.tap("Item 1 - Medicamento");
        // the altered copy, saved, is edited in place
        PrescriptionRun.tap("Item 2 - Medicamento (alterado)");
        Ui.await("'Editar'", () -> Ui.find(c -> "Editar".equals(Ui.textOf(c) == null ? null : Ui.textOf(c).trim())) != null);
        PrescriptionRun.press("Fechar");
        PrescriptionRun.leaveEditor();
        PrescriptionRun.action(40002L, "CCID");
        Ui.awaitScreen(AntimicrobialControl.class);
        PrescriptionRun.awaitShows("Sitio: Trato urin\u00e1rio");
        // the pending card linked to a new event: none is left pending, and the screen is left
        PrescriptionRun.linkToANewEvent("Pulmonar");
        PrescriptionRun.press("Sair");
        Ui.awaitScreen(PrescriptionWindow.class);
    }

    // An item added under editions takes the addition's date and the classification chosen for it ("Alta do item", 2).
    @Test
    public void editionAddsAnItemWithItsClassification() {
        PrescriptionRun.openList(5003L);
        PrescriptionRun.action(40002L, "Editar");
        PrescriptionRun.answer("Sim");
        Ui.awaitScreen(PrescriptionPanel3.class);
        PrescriptionRun.tap("Adicionar");
        PrescriptionRun.tap("Cuidados");
        PrescriptionRun.answer("N\u00e3o");
        Ui.awaitText("info: Adi\u00e7\u00e3o do Item");
        PrescriptionRun.combo(0);
        PrescriptionRun.tap("Alta do item");
        PrescriptionRun.awaitShows("Coment\u00e1rios");
        PrescriptionRun.press("OK");
        Ui.awaitScreen(InstructionEditDialog.class);
        PrescriptionRun.press("Salvar");
        Ui.awaitText("Item 2 - Cuidados (adicionado) *");
        PrescriptionRun.tap("Salvar");
        Ui.awaitText("Item 2 - Cuidados (adicionado)");
        Map<String, Object> added = PrescriptionRun.rows("CAPPRESCRIPITEM", "IDPRESCRIPTION", 40002L).get(1);
        assertEquals(4, ((Number) added.get("EDITIONTYPE")).intValue());
        assertEquals(2, ((Number) added.get("EDITIONCLASSIF")).intValue());
        assertEquals(added.get("EDITIONDATE"), added.get("STARTDATE"));
    }

    // "Assinatura Digital" of a version (Versões, PrescriptionItemPanel): its PDF document is found
    // (GLBPDFDOCUMENT) and the signature dialog (PrescriptionSignDialog) refuses a wrong PIN, then signs
    // with the signer's: the document's PDF, built from the prescription's items, gets the signature.
    @Test
    public void digitalSignatureOfAVersionRefusesAWrongPin() {
        PrescriptionRun.openList(5003L);
        PrescriptionRun.action(40002L, "Versões");
        Ui.awaitScreen(PrescriptionFrame.class);
        PrescriptionRun.tap("Versão 1 (ID=40501)");
        PrescriptionRun.press("Assinatura Digital");
        Ui.awaitScreen(PrescriptionSignDialog.class);
        PrescriptionRun.awaitShows("Status: Não assinado");
        Ui.type(pinField(), "errada");
        PrescriptionRun.press("Assinar");
        PrescriptionRun.awaitShows("PIN incorreto");
        PrescriptionRun.press("OK");
        // the dialog reloads its state, the PIN field emptied
        Ui.await("the PIN field emptied", () -> {
            java.util.List<com.codename1.ui.Component> all = Ui.all();
            for (int i = all.size() - 1; i >= 0; i--) {
                if (all.get(i) instanceof com.codename1.ui.TextArea && ((com.codename1.ui.TextArea) all.get(i)).isEditable()) {
                    return "".equals(((com.codename1.ui.TextArea) all.get(i)).getText());
                }
            }
            return false;
        });
        PrescriptionRun.awaitShows("Status: Não assinado");
        assertNull(PrescriptionRun.rows("GLBDIGITALSIGN", "IDPDFDOC", 40902L).get(0).get("DIGITALSIGNDATE"));
        Ui.type(pinField(), "1234");
        PrescriptionRun.press("Assinar");
        PrescriptionRun.awaitShows("Documento assinado digitalmente.");
        PrescriptionRun.press("OK");
        PrescriptionRun.awaitShows("Status: Assinado");
        Map<String, Object> sign = PrescriptionRun.rows("GLBDIGITALSIGN", "IDPDFDOC", 40902L).get(0);
        assertEquals(2, ((Number) sign.get("SIGNPENDENCY")).intValue());
        assertNotNull(sign.get("HASH"));
        assertEquals(sign.get("ID"), PrescriptionRun.row("CAPPRESCRIPEDITION", 40501L).get("IDDIGITALSIGN"));
        String pdf = new String(PrescriptionRun.server().store().files.get("GLBPDFDOCUMENT/40902"),
                java.nio.charset.StandardCharsets.ISO_8859_1);
        assertTrue("the items and the signer", pdf.contains("Ceftriaxona")
                && pdf.contains("Administrador \\(111.222.333-44\\)"));
        PrescriptionRun.press("Sair");
        // the latest version, its signature applied, is signed now, and the open list shows it so
        Ui.awaitScreen(PrescriptionFrame.class);
        String today = new java.text.SimpleDateFormat("dd/MM/yyyy").format(new java.util.Date());
        Ui.await("version 1 signed today", () -> Ui.find(c -> Ui.textOf(c) != null && Ui.textOf(c).startsWith(today)) != null);
        assertEquals(today, new java.text.SimpleDateFormat("dd/MM/yyyy").format(PrescriptionRun.row("CAPPRESCRIPEDITION", 40501L).get("MEDICALSIGNEDDATE")));
    }

    /** The index (for Ui.type) of the PIN field, the dialog's last editable field. */
    private static int pinField() {
        return Ui.read(() -> (int) Ui.all().stream().filter(c -> c instanceof com.codename1.ui.TextArea && c.isVisible()
                && ((com.codename1.ui.TextArea) c).isEditable()).count()) - 1;
    }
}
