// The jobs of app/prescription2, the online prescription editor, each reached the way the program
// reaches it (the patient's prescription list, its action menu, the editor and its dialogs) and run
// against the stand-in, whose tables are checked afterwards.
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

public class PrescriptionJobsTest {
    // Admission 5003 (Antônio Pereira, patient of the prescriber admin): prescription 40001 open,
    // 40002 released, signed and delivered by the pharmacy, with a version.

    @After
    public void leave() {
        PrescriptionRun.leave();
    }

    @Test
    public void releaseAndSignFromTheActionMenu() {
        PrescriptionRun.openList(5003L);
        PrescriptionRun.action(40001L, "Liberar");
        Ui.awaitScreen(PrescriptionPanel.class);
        Ui.awaitText(" liberada");
        assertNotNull(PrescriptionRun.row("CAPPRESCRIPTION", 40001L).get("MEDICALLIBERATION"));
        PrescriptionRun.action(40001L, "Assinar");
        Ui.awaitScreen(PrescriptionPanel.class);
        Ui.awaitText("assinada");
        Map<String, Object> p = PrescriptionRun.row("CAPPRESCRIPTION", 40001L);
        assertEquals(1, ((Number) p.get("MEDICALSIGNED")).intValue());
        assertEquals(100L, ((Number) p.get("IDPROFSIGN")).longValue());
        PrescriptionRun.action(40001L, "Estornar Liberação");
        Ui.awaitScreen(PrescriptionPanel.class);
        Ui.awaitText("não liberada");
        assertNull(PrescriptionRun.row("CAPPRESCRIPTION", 40001L).get("MEDICALLIBERATION"));
    }

    @Test
    public void addAMedicationBySchemeWithThePickerAndSave() {
        PrescriptionRun.openList(5003L);
        PrescriptionRun.openEditor(40001L);
        PrescriptionRun.tap("Adicionar");
        PrescriptionRun.tap("Medicamento");
        PrescriptionRun.answer("Não");
        Ui.awaitScreen(PrescriptionFrequencyDialog.class);
        PrescriptionRun.searchCode("Código", "Dipirona 500 mg comprimido", "Quantidade");
        Ui.awaitText("Nome:Dipirona 500 mg comprimido");
        PrescriptionRun.tap("Nome:Dipirona 500 mg comprimido");
        PrescriptionRun.press("Ok");
        PrescriptionRun.press("Selecionar");
        Ui.awaitText("Dipirona 500 mg comprimido");
        PrescriptionRun.typeField("Quantidade", "2");
        PrescriptionRun.tapField("Frequência");
        PrescriptionRun.tap("12/12h");
        PrescriptionRun.tapField("U.M.");
        PrescriptionRun.tap("cp");
        PrescriptionRun.press("Salvar");
        Ui.awaitScreen(PrescriptionPanel3.class);
        Ui.awaitText("Item 3 - Medicamento *");
        PrescriptionRun.tap("Salvar");
        Ui.awaitText("Item 3 - Medicamento");
        List<Map<String, Object>> items = PrescriptionRun.rows("CAPPRESCRIPITEM", "IDPRESCRIPTION", 40001L);
        assertEquals(3, items.size());
        Map<String, Object> added = items.get(2);
        assertEquals(3, ((Number) added.get("ITEM")).intValue());
        assertEquals(40201L, ((Number) added.get("SCMEDICAMENT")).longValue());
        assertEquals(2.0, ((Number) added.get("QUANTITY")).doubleValue(), 0);
        assertEquals(40302L, ((Number) added.get("IDFREQUENCY")).longValue());
        assertEquals("12/12h", added.get("FREQUENCYNAME"));
        assertEquals("cp", added.get("MU"));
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
    public void suspendAnItemWithJustificationUnderEditions() {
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
        PrescriptionRun.combo(1);
        PrescriptionRun.tap("Descalonamento");
        PrescriptionRun.press("OK");
        Ui.awaitText("Item 1 - Medicamento (suspenso) *");
        PrescriptionRun.tap("Salvar");
        Ui.awaitText("Item 1 - Medicamento (suspenso)");
        Map<String, Object> item = PrescriptionRun.row("CAPPRESCRIPITEM", 40103L);
        assertEquals(1, ((Number) item.get("EDITIONTYPE")).intValue());
        assertEquals(1, ((Number) item.get("EDITIONSEQ")).intValue());
        assertEquals(item.get("EDITIONDATE"), item.get("ENDDATE"));
        assertEquals(2, ((Number) item.get("EDITIONCLASSIF")).intValue());
        List<Map<String, Object>> versions = PrescriptionRun.rows("CAPPRESCRIPEDITION", "IDPRESCRIPTION", 40002L);
        assertEquals(2, versions.size());
        assertEquals(2, ((Number) versions.get(1).get("VERSIONNUMBER")).intValue());
    }

    @Test
    public void deleteAnItemThenAllItems() {
        PrescriptionRun.openList(5003L);
        PrescriptionRun.openEditor(40001L);
        PrescriptionRun.tap("Item 2 - Cuidados");
        PrescriptionRun.press("Excluir");
        Ui.awaitScreen(PrescriptionPanel3.class);
        PrescriptionRun.awaitGone("Item 2 - Cuidados");
        PrescriptionRun.tap("Salvar");
        Ui.await("the deletion", () -> PrescriptionRun.row("CAPPRESCRIPITEM", 40102L) == null);
        assertNotNull(PrescriptionRun.row("CAPPRESCRIPITEM", 40101L));
        PrescriptionRun.tap("Excluir todos");
        PrescriptionRun.awaitGone("Item 1 - Medicamento");
        PrescriptionRun.tap("Salvar");
        Ui.await("the deletion of all", () -> PrescriptionRun.rows("CAPPRESCRIPITEM", "IDPRESCRIPTION", 40001L).isEmpty());
    }

    @Test
    public void reorderNumbersTheItemsInTheirOrder() {
        PrescriptionRun.openList(5003L);
        PrescriptionRun.openEditor(40001L);
        PrescriptionRun.tap("Item 1 - Medicamento");
        PrescriptionRun.press("Excluir");
        PrescriptionRun.awaitGone("Item 1 - Medicamento");
        PrescriptionRun.tap("Salvar");
        Ui.await("the deletion", () -> PrescriptionRun.row("CAPPRESCRIPITEM", 40101L) == null);
        PrescriptionRun.tap("Reordenar");
        Ui.awaitScreen(PrescriptionDialog3.class);
        PrescriptionRun.press("SALVAR");
        PrescriptionRun.answer("OK");
        Ui.awaitScreen(PrescriptionPanel3.class);
        Ui.awaitText("Item 1 - Cuidados");
        assertEquals(1, ((Number) PrescriptionRun.row("CAPPRESCRIPITEM", 40102L).get("ITEM")).intValue());
    }

    @Test
    public void versionsListTheEditionsAndSignTheLatest() {
        PrescriptionRun.openList(5003L);
        PrescriptionRun.action(40002L, "Versões");
        Ui.awaitScreen(PrescriptionFrame.class);
        Ui.awaitText("Versão 0 (ID=40002)");
        Ui.awaitText("Versão 1 (ID=40501)");
        PrescriptionRun.tap("Versão 1 (ID=40501)");
        PrescriptionRun.press("Assinatura");
        Ui.await("the version's signature", () -> ((Number) PrescriptionRun.row("CAPPRESCRIPEDITION", 40501L).get("MEDICALSIGNED")).intValue() == 1);
        assertNotNull(PrescriptionRun.row("CAPPRESCRIPEDITION", 40501L).get("MEDICALSIGNEDDATE"));
    }

    @Test
    public void ccidShowsTheAntimicrobialOfThePrescription() {
        PrescriptionRun.openList(5003L);
        PrescriptionRun.action(40002L, "CCID");
        Ui.awaitScreen(AntimicrobialControl.class);
        PrescriptionRun.awaitShows("Ceftriaxona 1 g frasco-ampola");
    }
}
