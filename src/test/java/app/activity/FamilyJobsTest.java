// The activity jobs of the family portal's menu (a locked server entry of admission 5401) against the
// stand-in: a document signed on the server, a medication added to the recipe, the vaccination card.
package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import org.junit.Test;
import testsupport.Ui;

public class FamilyJobsTest {

    @Test
    public void aDocumentIsSignedOnTheServer() {
        ActivityRun.familyLogin("5401", "fam123");
        ActivityRun.tap("Documentos");
        Ui.awaitScreen(DocumentListPanel.class);
        ActivityRun.awaitShows("Maria Aparecida");
        ActivityRun.tap("Maria Aparecida");
        ActivityRun.press("Assinatura");
        Ui.awaitScreen(SignDocumentWindow.class);
        ActivityRun.tap("Assinar PDF");
        String said = Ui.answerDialog("OK");
        assertTrue(said, said.contains("PDF ASSINADO gravado"));
        Object signed = ActivityRun.row("GLBDOCUMENT", 5441L).get("IDPDFSIGNED");
        assertNotNull(signed);
        assertNotNull(ActivityRun.row("GLBIMAGE", signed));
    }

    @Test
    public void aMedicationIsAddedToTheRecipe() {
        ActivityRun.familyLogin("5401", "fam123");
        ActivityRun.tap("Receita de Medicamentos");
        Ui.awaitScreen(PhoneRowActions.class);
        ActivityRun.awaitShows("Metformina 850 mg");
        ActivityRun.press("Novo");
        Ui.awaitScreen(MedicationSearchPanel.class);
        Ui.type(1, "losar");
        Ui.edt(() -> ((MedicationSearchPanel) ui.Component.wrap(Ui.current())).searchCmd.actionPerformed(null));
        Ui.awaitScreen(app.admission.SingleSelectPanel.class);
        ActivityRun.tap("Losartana Potássica 50 mg");
        ActivityRun.press("Selecionar");
        Ui.awaitScreen(MedicationSearchPanel.class);
        Ui.type(4, "1 comprimido pela manhã");
        Ui.type(5, "30 comprimidos");
        ActivityRun.choose("Tipo de Receituário", 0);
        ActivityRun.press("Confirmar");
        Ui.awaitScreen(PhoneRowActions.class);
        ActivityRun.awaitShows("Losartana Potássica 50 mg");
        List<Map<String, Object>> items = ActivityRun.rows("CAPMEDRECIPEITEM", "IDMEDRECIPE", 5431L);
        assertEquals(2, items.size());
        assertEquals("30 comprimidos", items.get(1).get("BUYQUANTITY"));
        assertEquals(2, ((Number) items.get(1).get("SEQ")).intValue());
    }

    @Test
    public void theVaccinationCardShowsTheDoses() {
        ActivityRun.familyLogin("5401", "fam123");
        ActivityRun.tap("Carteira de Vacinação");
        Ui.awaitScreen(VaccineListPanel.class);
        ActivityRun.awaitShows("Influenza");
        ActivityRun.tap("Influenza");
        ActivityRun.press("Detalhar");
        Ui.awaitScreen(VaccineCardPanel.class);
        ActivityRun.awaitShows("Influenza");
    }
}
