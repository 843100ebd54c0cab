// The item actions of app/prescription2's editor (delete, suspend with justification under editions, the
// new version then signed), reached from an item row of the editor and run against the stand-in.
package app.prescription2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import testsupport.Ui;

public class PrescriptionItemTest {
    // Admission 5003 (Antônio Pereira, patient of the prescriber admin): prescription 40001 open,
    // 40002 released, signed and delivered by the pharmacy, with a version; 40003 in edition by enfermeira.

    @After
    public void leave() {
        PrescriptionRun.leave();
    }

    @Test
    public void deleteAnItemAndSave() {
        PrescriptionRun.openList(5003L);
        PrescriptionRun.openEditor(40001L);
        PrescriptionRun.tap("Item 2 - Cuidados");
        PrescriptionRun.press("Excluir");
        Ui.awaitScreen(PrescriptionPanel3.class);
        PrescriptionRun.awaitGone("Item 2 - Cuidados");
        PrescriptionRun.tap("Salvar");
        Ui.await("the deletion", () -> PrescriptionRun.row("CAPPRESCRIPITEM", 40102L) == null);
        assertNotNull(PrescriptionRun.row("CAPPRESCRIPITEM", 40101L));
    }

    @Test
    public void editionSuspendsAnItemWithJustification() {
        PrescriptionRun.openList(5003L);
        PrescriptionRun.action(40002L, "Editar");
        // delivered by the pharmacy: only editions are allowed
        PrescriptionRun.answer("Sim");
        Ui.awaitScreen(PrescriptionPanel3.class);
        PrescriptionRun.tap("Item 1 - Medicamento");
        PrescriptionRun.press("Suspender");
        Ui.awaitText("info: Suspensão do Item");
        PrescriptionRun.combo(0);
        PrescriptionRun.tap("Ajuste de dose");
        // back on the justification dialog (the pick list closed)
        PrescriptionRun.awaitShows("Justificativa (ATB)");
        // the comments are typed in their editor, which comes back to the same dialog, still answering
        PrescriptionRun.tapField("Coment\u00e1rios");
        Ui.awaitScreen(app.admission.TextEditPanel.class);
        Ui.typeKeys("Cultura negativa");
        PrescriptionRun.tap("Confirmar");
        Ui.awaitScreen(PrescriptionJustificationDialog.class);
        Ui.awaitText("Cultura negativa");
        PrescriptionRun.combo(1);
        PrescriptionRun.tap("Descalonamento");
        // back on the justification dialog (the pick list closed)
        PrescriptionRun.awaitShows("Justificativa (ATB)");
        PrescriptionRun.press("OK");
        Ui.awaitText("Item 1 - Medicamento (suspenso) *");
        PrescriptionRun.tap("Salvar");
        Ui.awaitText("Item 1 - Medicamento (suspenso)");
        Map<String, Object> item = PrescriptionRun.row("CAPPRESCRIPITEM", 40103L);
        assertEquals(1, ((Number) item.get("EDITIONTYPE")).intValue());
        assertEquals(1, ((Number) item.get("EDITIONSEQ")).intValue());
        assertEquals(item.get("EDITIONDATE"), item.get("ENDDATE"));
        // the classification chosen ("Ajuste de dose") and the justification ("Descalonamento")
        assertEquals(0, ((Number) item.get("EDITIONCLASSIF")).intValue());
        assertEquals(2, ((Number) item.get("EDITIONJUST")).intValue());
        assertEquals("Cultura negativa", item.get("EDITIONREMARKS"));
        List<Map<String, Object>> versions = PrescriptionRun.rows("CAPPRESCRIPEDITION", "IDPRESCRIPTION", 40002L);
        assertEquals(2, versions.size());
        assertEquals(2, ((Number) versions.get(1).get("VERSIONNUMBER")).intValue());
        // its new version is not signed yet, and the list says so
        PrescriptionRun.leaveEditor();
        PrescriptionRun.awaitGone("Prescrição: 40002");
        Ui.await("no signed prescription listed", () -> Ui.find(c -> "assinada".equals(Ui.textOf(c))) == null);
        // "Assinar" signs the new version; the versions keep their own signatures, version 0's too
        PrescriptionRun.action(40002L, "Assinar");
        Ui.awaitScreen(PrescriptionPanel.class);
        Ui.awaitText("assinada");
        PrescriptionRun.action(40002L, "Vers\u00f5es");
        Ui.awaitScreen(PrescriptionFrame.class);
        Ui.await("versions 0, 1 and 2 signed", () -> Ui.all().stream().filter(c -> "Assinada em".equals(Ui.textOf(c))).count() == 3);
        assertEquals(1, ((Number) PrescriptionRun.rows("CAPPRESCRIPEDITION", "IDPRESCRIPTION", 40002L).get(1).get("MEDICALSIGNED")).intValue());
    }
}
