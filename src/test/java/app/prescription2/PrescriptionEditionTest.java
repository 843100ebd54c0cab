// Editions of a released prescription of app/prescription2 (40002: released, signed and delivered by
// the pharmacy, with a version): an item altered from its item window, and the digital signature of a
// version. A class of its own: after two other tests in one JVM the pick lists of nested dialogs stop
// answering (see PrescriptionRun).
package app.prescription2;

import static org.junit.Assert.assertEquals;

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
    // its copy, saved as the altered item of the new version.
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
        PrescriptionRun.awaitShows("ANTIMICROBIAL JUST OPTIONS");
        PrescriptionRun.combo(1);
        PrescriptionRun.tap("Falha terapêutica");
        PrescriptionRun.awaitShows("ANTIMICROBIAL JUST OPTIONS");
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
        assertEquals(copy.get("STARTDATE"), PrescriptionRun.row("CAPPRESCRIPITEM", 40103L).get("ENDDATE"));
        // the altered copy, saved, is edited in place
        PrescriptionRun.tap("Item 2 - Medicamento (alterado)");
        Ui.await("'Editar'", () -> Ui.find(c -> "Editar".equals(Ui.textOf(c) == null ? null : Ui.textOf(c).trim())) != null);
    }
}
