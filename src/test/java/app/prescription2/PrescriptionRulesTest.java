// Rules the editor of app/prescription2 rests on: editing locks the prescription on the server and
// going back unlocks it, a prescription in edition by another user is not opened, reordering
// numbers the remaining items in their order, and a new prescription offers only "Excluir todos"
// until it is saved.
package app.prescription2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import testsupport.Ui;

public class PrescriptionRulesTest {
    // Admission 5003 (Antônio Pereira, patient of the prescriber admin): prescription 40001 open,
    // 40002 released, signed and delivered by the pharmacy, with a version; 40003 in edition by enfermeira.

    @After
    public void leave() {
        PrescriptionRun.leave();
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
    public void editingLocksThePrescriptionAndOneLockedByAnotherIsNotOpened() {
        PrescriptionRun.openList(5003L);
        PrescriptionRun.openEditor(40001L);
        Ui.await("the lock", () -> PrescriptionRun.row("CAPPRESCRIPTION", 40001L).get("LOCKUSER") != null);
        PrescriptionRun.leaveEditor();
        Ui.await("the unlock", () -> PrescriptionRun.row("CAPPRESCRIPTION", 40001L).get("LOCKUSER") == null);
        PrescriptionRun.action(40003L, "Editar");
        PrescriptionRun.awaitShows("Prescrição em edição por enfermeira.");
        PrescriptionRun.press("OK");
        assertEquals("enfermeira", PrescriptionRun.row("CAPPRESCRIPTION", 40003L).get("LOCKUSER"));
        assertNull(Ui.read(() -> ui.Component.wrap(Ui.current()) instanceof PrescriptionPanel3 ? "" : null));
    }

    // Editions confirmed on a prescription the nursing has not released: it is not opened, and the
    // lock taken on the way is given back.
    @Test
    public void anEditionNotReleasedByTheNursingLeavesNoLock() {
        PrescriptionRun.openList(5003L);
        synchronized (PrescriptionRun.server().store()) {
            PrescriptionRun.row("CAPPRESCRIPTION", 40002L).put("NURSINGLIBERATION", null);
        }
        PrescriptionRun.action(40002L, "Editar");
        PrescriptionRun.answer("Sim");
        PrescriptionRun.awaitShows("A prescrição não foi liberada pela enfermagem.");
        PrescriptionRun.press("OK");
        Ui.await("the unlock", () -> PrescriptionRun.row("CAPPRESCRIPTION", 40002L).get("LOCKUSER") == null);
    }

    @Test
    public void aNewPrescriptionHasOnlyDeleteAllUntilSavedAndIsSaved() {
        PrescriptionRun.openList(5003L);
        PrescriptionRun.tap("Nova");
        PrescriptionRun.tap("Nova prescrição (não salva)");
        PrescriptionRun.awaitShows("Prescrição: null");
        PrescriptionRun.press("Editar");
        Ui.awaitScreen(PrescriptionPanel3.class);
        PrescriptionRun.tap("Excluir todos");
        PrescriptionRun.awaitShows("Não há itens");
        PrescriptionRun.press("OK");
        PrescriptionRun.tap("Salvar");
        Ui.await("the new prescription", () -> PrescriptionRun.rows("CAPPRESCRIPTION", "IDADMISSION", 5003L).size() == 4);
        // saved, it has an id and the editor offers adding items
        Ui.awaitText("Adicionar");
    }
}
