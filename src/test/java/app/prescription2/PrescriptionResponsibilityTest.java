// The supplier/payer responsibility of an item of app/prescription2's editor (item row, "Editar Resp."),
// saved through the BOSetPrescriptionMobile service of the stand-in. A class of its own: after two
// other tests in one JVM the pick lists of nested dialogs stop answering (see PrescriptionRun).
package app.prescription2;

import static org.junit.Assert.assertEquals;

import java.util.Map;
import org.junit.After;
import org.junit.Test;
import testsupport.Ui;

public class PrescriptionResponsibilityTest {
    @After
    public void leave() {
        PrescriptionRun.leave();
    }

    @Test
    public void itemResponsibilityIsSavedThroughTheService() {
        PrescriptionRun.openList(5003L);
        PrescriptionRun.openEditor(40001L);
        PrescriptionRun.tap("Item 1 - Medicamento");
        PrescriptionRun.press("Editar Resp.");
        Ui.awaitText("Edição Responsabilidade (Item:1)");
        PrescriptionRun.tap("SubItem: 1");
        PrescriptionRun.press("Resp. Pagamento");
        PrescriptionRun.tap("Família");
        PrescriptionRun.press("Fechar");
        Ui.awaitText("Edição Responsabilidade (Item:1)");
        PrescriptionRun.press("Salvar");
        PrescriptionRun.answer("OK");
        Map<String, Object> item = PrescriptionRun.row("CAPPRESCRIPITEM", 40101L);
        assertEquals(1, ((Number) item.get("PAYER")).intValue());
        assertEquals(1, ((Number) item.get("OVERRESPONSIBILITY")).intValue());
    }

    @Test
    public void aCareItemShowsItsQuantity() {
        PrescriptionRun.openList(5003L);
        PrescriptionRun.openEditor(40001L);
        PrescriptionRun.tap("Item 2 - Cuidados");
        PrescriptionRun.press("Editar Resp.");
        Ui.awaitText("Edição Responsabilidade (Item:2)");
        Ui.awaitText("1.0");
    }
}
