// The editor's jobs of app/prescription2 (add an item by scheme, edit an item, the header's actions),
// reached from the prescription list's action menu "Editar" and run against the stand-in.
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

public class PrescriptionEditorTest {
    // Admission 5003 (Antônio Pereira, patient of the prescriber admin): prescription 40001 open,
    // 40002 released, signed and delivered by the pharmacy, with a version; 40003 in edition by enfermeira.

    @After
    public void leave() {
        PrescriptionRun.leave();
    }

    // The medicament picked brings its attributes (PrescriptionFrequencyDialog): an antimicrobial is saved as one,
    // with its unit, and the prescription's CCID lists it.
    @Test
    public void addAMedicationBySchemeWithThePickerAndSave() {
        PrescriptionRun.openList(5003L);
        PrescriptionRun.openEditor(40001L);
        PrescriptionRun.tap("Adicionar");
        PrescriptionRun.tap("Medicamento");
        PrescriptionRun.answer("Não");
        Ui.awaitScreen(PrescriptionFrequencyDialog.class);
        PrescriptionRun.searchCode("Código", "Ceftriaxona");
        Ui.awaitText("Nome:Ceftriaxona 1 g frasco-ampola");
        PrescriptionRun.tap("Nome:Ceftriaxona 1 g frasco-ampola");
        PrescriptionRun.press("Ok");
        PrescriptionRun.press("Selecionar");
        // the pick is taken once the search returns, the medicine's name in its field (the code field shows what was typed
        // until then, and leaving it before would search again), its unit in U.M.
        Ui.await("the medicine picked", () -> PrescriptionRun.textFieldOn("Medicamento") != null
                && "Ceftriaxona 1 g frasco-ampola".equals(PrescriptionRun.textFieldOn("Medicamento").getText()));
        Ui.awaitText("amp");
        PrescriptionRun.typeField("Quantidade", "2");
        PrescriptionRun.tapField("Frequência");
        PrescriptionRun.tap("12/12h");
        PrescriptionRun.press("Salvar");
        Ui.awaitScreen(PrescriptionPanel3.class);
        Ui.awaitText("Item 3 - Medicamento *");
        PrescriptionRun.tap("Salvar");
        Ui.awaitText("Item 3 - Medicamento");
        List<Map<String, Object>> items = PrescriptionRun.rows("CAPPRESCRIPITEM", "IDPRESCRIPTION", 40001L);
        assertEquals(3, items.size());
        Map<String, Object> added = items.get(2);
        assertEquals(3, ((Number) added.get("ITEM")).intValue());
        assertEquals(40203L, ((Number) added.get("SCMEDICAMENT")).longValue());
        assertEquals(2.0, ((Number) added.get("QUANTITY")).doubleValue(), 0);
        assertEquals(40302L, ((Number) added.get("IDFREQUENCY")).longValue());
        assertEquals("12/12h", added.get("FREQUENCYNAME"));
        assertEquals("amp", added.get("MU"));
        assertEquals(1, ((Number) added.get("ANTIMICROBIAL")).intValue());
        PrescriptionRun.leaveEditor();
        PrescriptionRun.action(40001L, "CCID");
        Ui.awaitScreen(AntimicrobialControl.class);
        PrescriptionRun.awaitShows("Prescrição: 40001");
    }

    @Test
    public void headerEditAndResponsibilityRecalculation() {
        PrescriptionRun.openList(5003L);
        PrescriptionRun.openEditor(40001L);
        PrescriptionRun.tap("Vigência de: ");
        PrescriptionRun.press("Editar Cabeçalho");
        Ui.awaitScreen(PrescriptionForm.class);
        Ui.awaitText("Horizonte");
        PrescriptionRun.press("Salvar");
        Ui.awaitScreen(PrescriptionPanel3.class);
        // contract 7003 of admission 5003: medicaments supplied by the "Convênio" (2), paid by the company (0)
        PrescriptionRun.tap("Vigência de: ");
        PrescriptionRun.press("Recalc. Responsabilidade (todos)");
        Ui.awaitText("Item 1 - Medicamento *");
        PrescriptionRun.tap("Salvar");
        Ui.awaitText("Item 1 - Medicamento");
        Map<String, Object> item = PrescriptionRun.row("CAPPRESCRIPITEM", 40101L);
        assertEquals(2, ((Number) item.get("SUPPLIER")).intValue());
        assertEquals(0, ((Number) item.get("PAYER")).intValue());
        assertEquals(0, ((Number) item.get("PHARMACYITEM")).intValue());
        assertNotNull(PrescriptionRun.row("CAPPRESCRIPTION", 40001L).get("HORIZONDATE"));
    }

    @Test
    public void editAnItemAndSave() {
        PrescriptionRun.openList(5003L);
        PrescriptionRun.openEditor(40001L);
        PrescriptionRun.tap("Item 1 - Medicamento");
        PrescriptionRun.press("Editar");
        Ui.awaitScreen(PrescriptionFrequencyDialog.class);
        Ui.awaitText("Dipirona 500 mg comprimido");
        PrescriptionRun.typeField("Quantidade", "3");
        PrescriptionRun.press("Salvar");
        Ui.awaitScreen(PrescriptionPanel3.class);
        Ui.awaitText("Item 1 - Medicamento *");
        PrescriptionRun.tap("Salvar");
        Ui.awaitText("Item 1 - Medicamento");
        Map<String, Object> item = PrescriptionRun.row("CAPPRESCRIPITEM", 40101L);
        assertEquals(3.0, ((Number) item.get("QUANTITY")).doubleValue(), 0);
        assertEquals(40201L, ((Number) item.get("SCMEDICAMENT")).longValue());
    }

    // An insulin item (DosageEditDialog) whose scale row has no dose yet: "Salvar" warns and keeps the editor, so the
    // dose can be given; the item is then saved with its scale.
    @Test
    public void anInsulinScaleRowWithoutItsDoseIsGivenOneBeforeTheSave() {
        PrescriptionRun.openList(5003L);
        PrescriptionRun.openEditor(40001L);
        PrescriptionRun.tap("Adicionar");
        PrescriptionRun.tap("Insulina");
        PrescriptionRun.answer("N\u00e3o");
        Ui.awaitScreen(DosageEditDialog.class);
        PrescriptionRun.searchCode("C\u00f3digo", "Insulina");
        Ui.awaitText("Nome:Insulina NPH 100 UI/mL");
        PrescriptionRun.tap("Nome:Insulina NPH 100 UI/mL");
        PrescriptionRun.press("Ok");
        PrescriptionRun.press("Selecionar");
        Ui.await("the medicine picked", () -> PrescriptionRun.textFieldOn("Medicamento") != null
                && "Insulina NPH 100 UI/mL".equals(PrescriptionRun.textFieldOn("Medicamento").getText()));
        PrescriptionRun.typeField("Quantidade", "1");
        PrescriptionRun.tapField("Frequ\u00eancia");
        PrescriptionRun.tap("12/12h");
        Ui.awaitScreen(DosageEditDialog.class);
        PrescriptionRun.press("Salvar");
        assertTrue(PrescriptionRun.answer("OK").contains("A quantidade deve ser maior que 0."));
        // the editor is still open with its row
        PrescriptionRun.tap("Min.: 0 - Max.:0");
        Ui.awaitText("Glicemia m\u00edn.");
        PrescriptionRun.typeField("Glicemia m\u00edn.", "70");
        PrescriptionRun.typeField("Glicemia m\u00e1x.", "150");
        PrescriptionRun.typeField("Quantidade", "2");
        PrescriptionRun.press("Salvar");
        Ui.awaitScreen(DosageEditDialog.class);
        Ui.awaitText("Min.: 70 - Max.:150");
        PrescriptionRun.press("Salvar");
        Ui.awaitScreen(PrescriptionPanel3.class);
        Ui.awaitText("Item 3 - Insulina *");
        PrescriptionRun.tap("Salvar");
        Ui.awaitText("Item 3 - Insulina");
        List<Map<String, Object>> items = PrescriptionRun.rows("CAPPRESCRIPITEM", "IDPRESCRIPTION", 40001L);
        assertEquals(3, items.size());
        Map<String, Object> added = items.get(2);
        assertEquals(2, ((Number) added.get("MEDICAMENTTYPE")).intValue());
        // the header line, then the scale's one range with its dose
        String[] scale = ((String) added.get("SYSTEMINSTRUCTIONS")).split("\n");
        assertEquals(2, scale.length);
        assertTrue(scale[1].startsWith("70 - 150 "));
        assertTrue(scale[1].endsWith(" 2 UI"));
    }

    // A sub-item added in a group's editor (Material, SimpleItemEditor) keeps what its row editor
    // (PrescriptionItemForm) was given: the group's first row is not copied over it.
    @Test
    public void aSubItemAddedKeepsItsOwnValues() {
        PrescriptionRun.openList(5003L);
        PrescriptionRun.openEditor(40001L);
        PrescriptionRun.tap("Adicionar");
        PrescriptionRun.tap("Material");
        PrescriptionRun.answer("N\u00e3o");
        Ui.awaitScreen(SimpleItemEditor.class);
        Ui.awaitText("Sub-item 1: ");
        PrescriptionRun.press("Adicionar");
        Ui.awaitText("Item: 3 - Material (item)");
        com.codename1.ui.TextField code = Ui.await("C\u00f3digo", () -> PrescriptionRun.textFieldOn("C\u00f3digo"));
        PrescriptionRun.tapAt(code);
        Ui.typeKeys("Soro");
        Ui.await("the code typed", () -> "Soro".equals(code.getText()));
        PrescriptionRun.tapAt(Ui.read(() -> code.getParent().getComponentAt(code.getParent().getComponentCount() - 1)));
        PrescriptionRun.tap("Nome:Soro fisiol\u00f3gico 0,9% 500 mL");
        PrescriptionRun.press("Ok");
        PrescriptionRun.press("Selecionar");
        Ui.awaitText("Soro fisiol\u00f3gico 0,9% 500 mL");
        com.codename1.ui.TextField quantity = Ui.await("Quantidade", () -> PrescriptionRun.textFieldOn("Quantidade"));
        PrescriptionRun.tapAt(quantity);
        Ui.typeKeys("5");
        Ui.await("the quantity typed", () -> "5".equals(quantity.getText()));
        PrescriptionRun.tapAt(Ui.awaitText("U.M."));
        PrescriptionRun.press("Salvar");
        Ui.awaitScreen(SimpleItemEditor.class);
        Ui.awaitText("Sub-item 2: Soro fisiol\u00f3gico 0,9% 500 mL");
        Ui.awaitText("Qtd: 5.0  U.M.: mL");
    }
}
