// The activity jobs of the family portal's menu (a locked server entry of admission 5401) against the
// stand-in: a document signed on the server and its PDFs downloaded, an attachment of a document signed,
// a PDF attached to a document under the name typed, a medication added to the recipe, the vaccination card.
package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import org.junit.Test;
import testsupport.Ui;

/**
 * Each test logs in through ActivityRun with the family login of admission 5401 and drives the
 * screens by their visible labels. It then reads server rows through ActivityRun.row and rows. The
 * tests expect document 5441, image 5496 and recipe 5431 to exist already, but no test relies on
 * another having run.
 */
public class FamilyJobsTest {

    @Test
    public void aDocumentIsSignedOnTheServer() {
        ActivityRun.familyLogin("5401", "fam123");
        ActivityRun.tap("Documentos");
        Ui.awaitScreen(DocumentListPanel.class);
        // Waiting for the row's text first means tapRow acts on a listed document, not on a panel
        // that is still empty.
        ActivityRun.awaitShows("ID: 5441");
        ActivityRun.tapRow("ID: 5441");
        ActivityRun.press("Assinatura");
        Ui.awaitScreen(SignDocumentWindow.class);
        ActivityRun.tap("Assinar PDF");
        ActivityRun.answer("PDF ASSINADO gravado", "OK");
        // IDPDFSIGNED holds the id of a GLBIMAGE row, so both asserts together show that signing
        // stored a new image and linked it to the document.
        Object signed = ActivityRun.row("GLBDOCUMENT", 5441L).get("IDPDFSIGNED");
        assertNotNull(signed);
        assertNotNull(ActivityRun.row("GLBIMAGE", signed));
        // both PDFs, stored as image rows, are downloaded (getPdfDocument/<image id>)
        app.family.FamilyRun.deleteStoredFiles("IwDocument_5441_");
        ActivityRun.tap("Visualizar PDF Assinado");
        // Ui.await keeps checking the condition until a file with the cleared prefix plus
        // "pdfsigned" exists; the next await does the same with "pdforig".
        Ui.await("the signed PDF", () -> app.family.FamilyRun.storedFile("IwDocument_5441_pdfsigned") != null);
        ActivityRun.tap("Baixar PDF para Assinar");
        Ui.await("the PDF to sign", () -> app.family.FamilyRun.storedFile("IwDocument_5441_pdforig") != null);
    }

    @Test
    public void anAttachmentOfADocumentIsSigned() {
        ActivityRun.familyLogin("5401", "fam123");
        ActivityRun.tap("Documentos");
        Ui.awaitScreen(DocumentListPanel.class);
        ActivityRun.tapRow("ID: 5441");
        // Anexos opens the admission package's AttachmentPanel for the document chosen just
        // before; without that row chosen the press has no document to act on.
        ActivityRun.press("Anexos");
        Ui.awaitScreen(app.admission.AttachmentPanel.class);
        ActivityRun.tapRow("Termo de consentimento.pdf");
        ActivityRun.press("Assinar IW");
        // Two dialogs come in this order: the question, answered Sim, then the success message.
        // Answering them in any other order leaves the test waiting on the wrong text.
        ActivityRun.answer("Deseja assinar o anexo selecionado", "Sim");
        ActivityRun.answer("Anexo assinado!", "OK");
        // The test expects image 5496 to be the row of the attachment tapped. SIGNED is read
        // through Number so that any numeric type stored passes, and 1 means signed.
        assertEquals(1, ((Number) ActivityRun.row("GLBIMAGE", 5496L).get("SIGNED")).intValue());
    }

    @Test
    public void aPdfAttachedKeepsItsNameAndTheAttachmentsAreLeftByBack() {
        ActivityRun.familyLogin("5401", "fam123");
        ActivityRun.tap("Documentos");
        Ui.awaitScreen(DocumentListPanel.class);
        for (int i = 0; i < 2; i++) {
            ActivityRun.tapRow("ID: 5441");
            ActivityRun.press("Anexos");
            Ui.awaitScreen(app.admission.AttachmentPanel.class);
            if (i == 0) {
                ActivityRun.press("Novo Pdf");
                // CareRun.pdf builds a PDF named after "Laudo" and choose hands it to the file
                // picker; the name dialog that follows is awaited before typing.
                app.equipment.CareRun.choose(app.equipment.CareRun.pdf("Laudo"));
                Ui.settle(app.admission.FileNameDialog.class);
                // Index 0 is the dialog's first text field, and the typed name must replace what
                // it holds, since the list is expected to show exactly this text.
                Ui.type(0, "Laudo cardiológico.pdf");
                // The confirm label is taken from the app's translation of TT_Confirm inside
                // Ui.read, so the press matches whatever text the current language gives that key.
                ActivityRun.press(Ui.read(() -> com.iw.mobile.IwMobileApp.getInstance().translate("TT_Confirm")));
                ActivityRun.answer("Documento salvo!", "OK");
            }
            // the name typed, also once the list is read again from the server
            ActivityRun.awaitShows("Laudo cardiológico.pdf");
            // the back key runs the back command that "Anexos" sets after showing the panel
            com.codename1.ui.Command back = Ui.await("the back command", () -> Ui.current().getBackCommand());
            // The dispatch is given to Ui.later rather than run on the test's thread; the event's
            // source is the command itself.
            Ui.later(() -> Ui.current().dispatchCommand(back, new com.codename1.ui.events.ActionEvent(back)));
            // Being back on the document list is what lets the second pass tap ID 5441 again.
            Ui.awaitScreen(DocumentListPanel.class);
        }
    }

    @Test
    public void aPdfAddedToANewDocumentIsListed() {
        ActivityRun.familyLogin("5401", "fam123");
        ActivityRun.tap("Documentos");
        Ui.awaitScreen(DocumentListPanel.class);
        ActivityRun.press("Novo");
        Ui.awaitScreen(DocumentAttachmentsForm.class);
        ActivityRun.press("+ PDF");
        app.equipment.CareRun.choose(app.equipment.CareRun.pdf("Receita"));
        Ui.settle(app.admission.FileNameDialog.class);
        Ui.type(0, "Receita antiga.pdf");
        ActivityRun.press(Ui.read(() -> com.iw.mobile.IwMobileApp.getInstance().translate("TT_Confirm")));
        // the file's row is on screen: it and every panel holding it are visible
        Ui.await("'Receita antiga.pdf' on screen", () -> Ui.find(c -> "Receita antiga.pdf".equals(Ui.textOf(c)) && onScreen(c)));
    }

    /**
     * The method walks from c up through getParent and returns false at the first component that
     * is not visible. For example, a visible row inside an invisible container gives false. If c
     * is null the loop never runs and the method returns true.
     */
    private static boolean onScreen(com.codename1.ui.Component c) {
        for (com.codename1.ui.Component k = c; k != null; k = k.getParent()) {
            if (!k.isVisible()) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void aSignedDocumentIsNotSignedAgain() {
        // The server is obtained first and the row added before login, so document 20791 is
        // already among the documents the family's list fetches.
        ActivityRun.server();
        ActivityRun.addRow("GLBDOCUMENT", "ID", 20791L, "IDADMISSION", 5401L, "TEXT", "Termo assinado", "CREATIONDATE", new java.util.Date(),
                "IDPERSON", 100L, "DOCUMENTTYPE", 1, "IDPDFORIG", 5496L, "IDPDFSIGNED", 5496L);
        ActivityRun.familyLogin("5401", "fam123");
        ActivityRun.tap("Documentos");
        Ui.awaitScreen(DocumentListPanel.class);
        ActivityRun.tapRow("ID: 20791");
        ActivityRun.press("Assinatura");
        Ui.awaitScreen(SignDocumentWindow.class);
        ActivityRun.tap("Assinar PDF");
        // The dialog refuses to sign again, where the first test got "PDF ASSINADO gravado".
        ActivityRun.answer("O PDF do documento assinado já foi carregado", "OK");
        // IDPDFSIGNED still reads 5496, which shows the refused signing left the row as it was.
        assertEquals(5496L, ((Number) ActivityRun.row("GLBDOCUMENT", 20791L).get("IDPDFSIGNED")).longValue());
    }

    @Test
    public void aMedicationIsAddedToTheRecipe() {
        ActivityRun.familyLogin("5401", "fam123");
        ActivityRun.tap("Receita de Medicamentos");
        Ui.awaitScreen(PhoneRowActions.class);
        ActivityRun.awaitShows("Metformina 850 mg");
        // Counting first makes the asserts below independent of the recipe's starting size. The
        // new item is expected at index before, so rows come back in insertion order. For example,
        // with 2 items the list grows to 3, the new one sits at index 2, and its SEQ is 3.
        int before = ActivityRun.rows("CAPMEDRECIPEITEM", "IDMEDRECIPE", 5431L).size();
        ActivityRun.press("Novo");
        Ui.awaitScreen(MedicationSearchPanel.class);
        // picked by its trade name: the catalog holds two of this medicine
        confirmFromCatalog(MedicationSearchPanel.class, "losar", "Aradois", "1 comprimido pela manhã", "30 comprimidos");
        Ui.awaitScreen(PhoneRowActions.class);
        ActivityRun.awaitShows("Losartana Potássica 50 mg");
        List<Map<String, Object>> items = ActivityRun.rows("CAPMEDRECIPEITEM", "IDMEDRECIPE", 5431L);
        assertEquals(before + 1, items.size());
        assertEquals("30 comprimidos", items.get(before).get("BUYQUANTITY"));
        // IDALTERNATE must be 20911 after Aradois was picked; choosing the other catalog entry for
        // the same medicine would store a different id here.
        assertEquals(20911L, ((Number) items.get(before).get("IDALTERNATE")).longValue());
        // SEQ numbers the items from 1, so the new item's SEQ equals the count after adding.
        assertEquals(before + 1, ((Number) items.get(before).get("SEQ")).intValue());
    }

    @Test
    public void aMedicineTypedButNotPickedFromTheCatalogIsRefusedWithAMessage() {
        ActivityRun.familyLogin("5401", "fam123");
        ActivityRun.tap("Receita de Medicamentos");
        Ui.awaitScreen(PhoneRowActions.class);
        int before = ActivityRun.rows("CAPMEDRECIPEITEM", "IDMEDRECIPE", 5431L).size();
        ActivityRun.press("Novo");
        Ui.awaitScreen(MedicationSearchPanel.class);
        // the search text typed, no search made, then Confirmar
        ActivityRun.fill("Medicamento", "losar");
        // A recipe type is chosen so that the only missing input is the catalog pick. The refusal
        // can then come from nothing else.
        ActivityRun.choose("Tipo de Receituário", 0);
        ActivityRun.press("Confirmar");
        ActivityRun.answer("Selecione um medicamento", "OK");
        // The item count is unchanged, so the refusal wrote no row.
        assertEquals(before, ActivityRun.rows("CAPMEDRECIPEITEM", "IDMEDRECIPE", 5431L).size());
    }

    /** On the medicine form: the catalog searched and the medicine picked, its dosage, quantity and first recipe type, Confirmar. */
    private static void confirmFromCatalog(Class<?> form, String search, String medicine, String dosage, String quantity) {
        ActivityRun.fill("Medicamento", search);
        // searchIn runs the field's search, which is expected to open SingleSelectPanel with the
        // matches.
        ActivityRun.searchIn("Medicamento");
        Ui.awaitScreen(app.admission.SingleSelectPanel.class);
        ActivityRun.tapRow(medicine);
        // This first Confirmar closes the picker. Since the caller passes in the form class, the
        // same steps serve both MedicationSearchPanel and MedicationPanel.
        ActivityRun.press("Confirmar");
        Ui.awaitScreen(form);
        ActivityRun.fill("Dosagem", dosage);
        ActivityRun.fill("Qtde. p/ Compra", quantity);
        ActivityRun.choose("Tipo de Receituário", 0);
        // This second Confirmar submits the form; each caller then awaits its own dialog or
        // screen.
        ActivityRun.press("Confirmar");
    }

    /** The family's recipe, its Novo, then the list of the item form's button (Med. em Uso, Última Presc.). */
    private static void openRecipeList(String button) {
        ActivityRun.familyLogin("5401", "fam123");
        ActivityRun.tap("Receita de Medicamentos");
        Ui.awaitScreen(PhoneRowActions.class);
        ActivityRun.press("Novo");
        Ui.awaitScreen(MedicationSearchPanel.class);
        // Both "Med. em Uso" and "Última Presc." are expected to lead to MedicationListPanel.
        ActivityRun.press(button);
        Ui.awaitScreen(MedicationListPanel.class);
    }

    @Test
    public void aMedicineInUseIsSavedAfterARefusedSearch() {
        openRecipeList("Med. em Uso");
        // The count covers patient 241's medicines in use, taken before adding so the asserts hold
        // whatever the list held at start.
        int before = ActivityRun.rows("CAPMEDICAMENTINUSE", "IDPATIENT", 241L).size();
        ActivityRun.press("Novo");
        Ui.awaitScreen(MedicationPanel.class);
        // the refused search clears the form but keeps its Item number
        ActivityRun.fill("Medicamento", "xyzw");
        ActivityRun.searchIn("Medicamento");
        ActivityRun.answer("Nenhum medicamento encontrado.", "OK");
        // Waiting for idle after the dialog lets the clearing that follows the refusal finish
        // before new text is typed; otherwise it could wipe the search typed next.
        Ui.awaitIdle();
        confirmFromCatalog(MedicationPanel.class, "omep", "Omeprazol 20 mg", "1 cápsula em jejum", "28 cápsulas");
        ActivityRun.answer("Operação concluída", "OK");
        Ui.awaitScreen(MedicationListPanel.class);
        List<Map<String, Object>> rows = ActivityRun.rows("CAPMEDICAMENTINUSE", "IDPATIENT", 241L);
        assertEquals(before + 1, rows.size());
        assertEquals(before + 1, ((Number) rows.get(before).get("SEQ")).intValue());
        // listed, also when the recipe holds another catalog medicine
        ActivityRun.awaitShows((before + 1) + " - Omeprazol 20 mg");
    }

    @Test
    public void aMedicineInUseKeepsItsTradeNameIdAfterASearchLeftAndAnEdit() {
        openRecipeList("Med. em Uso");
        int before = ActivityRun.rows("CAPMEDICAMENTINUSE", "IDPATIENT", 241L).size();
        ActivityRun.press("Novo");
        Ui.awaitScreen(MedicationPanel.class);
        ActivityRun.fill("Medicamento", "omep");
        ActivityRun.searchIn("Medicamento");
        Ui.awaitScreen(app.admission.SingleSelectPanel.class);
        // This first pick sets the medicine whose IDALTERNATE, 20913, must still be there after
        // the cancelled search and after the edit.
        ActivityRun.tapRow("Omeprazol 20 mg");
        ActivityRun.press("Confirmar");
        Ui.awaitScreen(MedicationPanel.class);
        // another search (Dipirona, Losartana in two trade names, all listed) left by Cancelar, then the code picked typed back
        ActivityRun.fill("Medicamento", "ica");
        ActivityRun.searchIn("Medicamento");
        Ui.awaitScreen(app.admission.SingleSelectPanel.class);
        ActivityRun.awaitShows("Aradois");
        ActivityRun.awaitShows("Cozaar");
        ActivityRun.press("Cancelar");
        Ui.awaitScreen(MedicationPanel.class);
        ActivityRun.fill("Medicamento", "20903");
        // Qtde. p/ Compra is left empty here, unlike in confirmFromCatalog; the save is expected
        // to succeed without it.
        ActivityRun.fill("Dosagem", "1 cápsula em jejum");
        ActivityRun.choose("Tipo de Receituário", 0);
        ActivityRun.press("Confirmar");
        ActivityRun.answer("Operação concluída", "OK");
        Ui.awaitScreen(MedicationListPanel.class);
        Map<String, Object> added = ActivityRun.rows("CAPMEDICAMENTINUSE", "IDPATIENT", 241L).get(before);
        // The id is still the first pick's, not one of the trade names, Aradois or Cozaar, shown
        // in the cancelled search.
        assertEquals(20913L, ((Number) added.get("IDALTERNATE")).longValue());
        // edited and confirmed unchanged, it keeps its trade name's id
        ActivityRun.tapRow((before + 1) + " - Omeprazol 20 mg");
        ActivityRun.press("Editar");
        Ui.awaitScreen(MedicationPanel.class);
        // The edit form is expected to show Losec, the trade name behind the stored IDALTERNATE.
        ActivityRun.awaitShows("Losec");
        ActivityRun.press("Confirmar");
        ActivityRun.answer("Operação concluída", "OK");
        Ui.awaitScreen(MedicationListPanel.class);
        // The row is read again by its own ID, so this check covers the edit's save and not the
        // earlier insert.
        Object alternate = ActivityRun.row("CAPMEDICAMENTINUSE", added.get("ID")).get("IDALTERNATE");
        assertEquals(20913L, ((Number) alternate).longValue());
    }

    @Test
    public void theLastPrescriptionsMedicinesAreListedAndAddedToTheRecipe() {
        ActivityRun.server();
        // These are a prescription for admission 5401 and one item under it, catalog code 20902
        // with quantity 1.0 cp at 6/6h; "Última Presc." is expected to list this item.
        ActivityRun.addRow("CAPPRESCRIPTION", "ID", 20801L, "IDADMISSION", 5401L, "STARTDATE", new java.util.Date());
        ActivityRun.addRow("CAPPRESCRIPITEM", "ID", 20811L, "IDPRESCRIPTION", 20801L, "ITEM", 1, "SUBITEM", 1, "MEDICAMENTTYPE", 0,
                "SCMEDICAMENT", 20902L, "SCMEDICAMENTNAME", "Dipirona Sódica 500 mg", "QUANTITY", 1.0, "MU", "cp", "FREQUENCYNAME", "6/6h");
        openRecipeList("Última Presc.");
        ActivityRun.awaitShows("1 - Dipirona Sódica 500 mg");
        ActivityRun.awaitShows("Cód. Acme: 20902");
        // The expected text puts QUANTITY as "1.0" and MU "cp" one space apart, then two spaces
        // before FREQUENCYNAME.
        ActivityRun.awaitShows("Posologia: 1.0 cp  6/6h");
        // added to the recipe, it holds the catalog's code alone, whose name the recipe shows
        ActivityRun.tapRow("1 - Dipirona Sódica 500 mg");
        // Tapping the row opens PrescriptionPurchaseDialog, which asks for the purchase quantity
        // and the recipe type.
        Ui.awaitScreen(PrescriptionPurchaseDialog.class);
        ActivityRun.fill("Qtde. p/ Compra", "20 comprimidos");
        ActivityRun.choose("Tipo de Receituário", 0);
        ActivityRun.press("Confirmar");
        Ui.awaitScreen(MedicationListPanel.class);
        // The typed quantity shows on the list before "Adic. na Receita" sends it on.
        ActivityRun.awaitShows("20 comprimidos");
        ActivityRun.press("Adic. na Receita");
        ActivityRun.answer("Operação concluída", "OK");
        Ui.awaitScreen(PhoneRowActions.class);
        // Only the part from " - " on is awaited, because the item number in front depends on how
        // many items the recipe holds.
        ActivityRun.awaitShows("- Dipirona Sódica 500 mg");
        // its Editar (the last row's) shows that name too
        ActivityRun.tapAt(Ui.read(() -> Ui.all().stream().filter(k -> "Editar".equals(Ui.textOf(k))).reduce((a, b) -> b).get()));
        Ui.awaitScreen(MedicationSearchPanel.class);
        ActivityRun.awaitShows("Dipirona Sódica 500 mg");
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
