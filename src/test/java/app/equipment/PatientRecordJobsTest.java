// Jobs of app/allergy and app/attachment, through the patient's screen (AdmissionScreen) as the
// program opens them: the allergies (AllergyPanel with MedicationPicker), the phones
// (TelephoneEditor with ContactEditDialog) and the test requests (AttachmentScreen with ExamPanel),
// checked on what the screens show and on the stand-in's tables.
package app.equipment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.allergy.AllergyPanel;
import app.allergy.ContactEditDialog;
import app.allergy.MedicamentsInUsePanel;
import app.allergy.MedicationPanel;
import app.allergy.MedicationPicker;
import app.allergy.TelephoneEditor;
import app.attachment.AttachmentScreen;
import app.attachment.ExamPanel;
import app.attachment.ExamRequestPanel;
import app.attachment.SampleAttachmentPanel;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import testsupport.Ui;

/**
 * Each test opens patient record 90010 through CareRun, works the screens with Ui, then checks
 * both the texts shown and the rows in the server's store. The tests that change shared rows copy
 * them first and put them back in a finally block, under the store's lock.
 */
public class PatientRecordJobsTest {

    /**
     * Penicilina is added through the picker, and the patient row 90020 must keep its earlier
     * Dipirona in ALLERGYMEDICLIST. The notes are then saved from AllergyPanel, and that save must
     * not drop the medicine list.
     */
    @Test
    public void editAllergies() {
        CareRun.openPatient(90010);
        CareRun.openCare("Alergias", AllergyPanel.class);
        CareRun.awaitShows("Alergia a frutos do mar");
        CareRun.press("Incluir Med");
        Ui.awaitScreen(MedicationPicker.class);
        CareRun.awaitShows("Penicilina");
        CareRun.tap("Penicilina");
        CareRun.press("Salvar");
        // The dialog's text is also passed as the assertion's message, so a failure shows what the
        // app said instead of the expected confirmation.
        String said = CareRun.answer("OK");
        assertTrue(said, said.contains("Medicamento adicionado !"));
        // String.valueOf turns a null cell into "null", so a missing list fails the contains check
        // instead of throwing.
        String medicines = String.valueOf(CareRun.cell(CareRun.rows("GLBPATIENT", "ID", 90020L).get(0), "ALLERGYMEDICLIST"));
        assertTrue(medicines, medicines.contains("Dipirona") && medicines.contains("Penicilina"));
        CareRun.press("Voltar");
        // Back on AllergyPanel, the new medicine must be listed before the notes are edited, so
        // the later save starts from the updated list.
        Ui.awaitScreen(AllergyPanel.class);
        CareRun.awaitShows("Penicilina");
        // Index 0 is the first editable field on AllergyPanel, the notes that are checked against
        // ALLERGYNOTES below.
        Ui.type(0, "Alergia a frutos do mar e a látex");
        CareRun.press("Salvar");
        said = CareRun.answer("OK");
        assertTrue(said, said.contains("Atributos salvos !"));
        // The row is read again after the second save to check that both columns hold their values
        // together.
        Map<String, Object> row = CareRun.rows("GLBPATIENT", "ID", 90020L).get(0);
        assertEquals("Alergia a frutos do mar e a látex", CareRun.cell(row, "ALLERGYNOTES"));
        assertTrue(String.valueOf(CareRun.cell(row, "ALLERGYMEDICLIST")), String.valueOf(CareRun.cell(row, "ALLERGYMEDICLIST")).contains("Penicilina"));
    }

    /** The n-th of the phones' navigation row of three icon buttons: save, add, delete. */
    private static com.codename1.ui.Component phoneButton(int n) {
        // Only the shape is matched: a container of exactly three children whose middle child is a
        // Button with no text. The first such container in Ui.all() order wins, and n then picks 0
        // save, 1 add or 2 delete from it.
        return Ui.read(() -> {
            for (com.codename1.ui.Component c : Ui.all()) {
                if (c instanceof com.codename1.ui.Container && ((com.codename1.ui.Container) c).getComponentCount() == 3
                        && ((com.codename1.ui.Container) c).getComponentAt(1) instanceof com.codename1.ui.Button
                        && Ui.textOf(((com.codename1.ui.Container) c).getComponentAt(1)).isEmpty()) {
                    return ((com.codename1.ui.Container) c).getComponentAt(n);
                }
            }
            // This is null when no container matches, for example before the phone editor has laid
            // out its row.
            return null;
        });
    }

    @Test
    public void removeAndSaveTelephones() {
        // the person's phones as addTelephone expects them, put back at the end
        Map<String, Object> person = CareRun.rows("GLBPERSON", "ID", 90020L).get(0);
        // The copy is taken before any change, because person is the store's own map: the cell
        // reads below see each save without reading the row again.
        Map<String, Object> before = new java.util.HashMap<>(person);
        try {
            CareRun.openPatient(90010);
            CareRun.openCare("Telefones", TelephoneEditor.class);
            CareRun.awaitShows("11 3456-7890");
            // The field of the phone that stays is remembered so that the later wait can tell the
            // rebuilt list's field (c != kept) from this one.
            com.codename1.ui.Component kept = Ui.read(() -> Ui.find(c -> "11 98765-4321".equals(Ui.textOf(c))));
            // a row's check box (the first of its row), then the delete button
            CareRun.tapAt(Ui.read(() -> Ui.find(c -> "11 3456-7890".equals(Ui.textOf(c))).getParent().getParent().getComponentAt(0)));
            // Delete acts on the checked rows, so the tap must have selected a box before the
            // delete button is pressed.
            Ui.await("the row chosen", () -> Ui.find(c -> c instanceof com.codename1.ui.CheckBox && ((com.codename1.ui.CheckBox) c).isSelected()));
            CareRun.tapAt(phoneButton(2));
            // The confirm button is found by the app's own translation of TT_Yes, so the label
            // matches the language the app runs in.
            CareRun.press(Ui.read(() -> com.iw.mobile.IwMobileApp.getInstance().translate("TT_Yes")));
            String said = CareRun.answer("OK");
            assertTrue(said, said.contains("Operação concluída"));
            String phones = String.valueOf(CareRun.cell(person, "TELEPHONE"));
            // TELEPHONE holds each phone as type(number), joined by "|". After the first phone is
            // removed, only "(11 98765-4321)" with its type is left.
            assertTrue(phones, !phones.contains("11 3456-7890") && phones.contains("(11 98765-4321)"));

            // the list read again: a value changed in place, then the save button
            com.codename1.ui.Component field = Ui.await("the phones read again", () -> Ui.find(c -> "11 98765-4321".equals(Ui.textOf(c))
                    && c != kept && c.isVisible()));
            // The text is set directly on the UI thread, and the save button (index 0) then sends
            // the changed value.
            Ui.edt(() -> ((com.codename1.ui.TextArea) field).setText("11 97777-0000"));
            CareRun.tapAt(phoneButton(0));
            CareRun.press(Ui.read(() -> com.iw.mobile.IwMobileApp.getInstance().translate("TT_Yes")));
            said = CareRun.answer("OK");
            assertTrue(said, said.contains("Operação concluída"));
            phones = String.valueOf(CareRun.cell(person, "TELEPHONE"));
            // Saving replaces the number in place, so the old one must be gone from the stored
            // text.
            assertTrue(phones, phones.contains("(11 97777-0000)") && !phones.contains("98765-4321"));

            // the last phone removed (stored as NULL), the screen opened again and a phone added
            CareRun.tapAt(Ui.await("the phone read again", () -> Ui.find(c -> "11 97777-0000".equals(Ui.textOf(c))
                    && c != field && c.isVisible())).getParent().getParent().getComponentAt(0));
            Ui.await("the row chosen", () -> Ui.find(c -> c instanceof com.codename1.ui.CheckBox && ((com.codename1.ui.CheckBox) c).isSelected()));
            CareRun.tapAt(phoneButton(2));
            CareRun.press(Ui.read(() -> com.iw.mobile.IwMobileApp.getInstance().translate("TT_Yes")));
            said = CareRun.answer("OK");
            assertTrue(said, said.contains("Operação concluída"));
            // Removing the only phone stores null, not an empty text.
            assertEquals(null, CareRun.cell(person, "TELEPHONE"));
            // The editor is left and opened again, so it starts from the stored null before the
            // add button is used.
            CareRun.tapAt(Ui.awaitBackArrow());
            Ui.awaitScreen(app.admission.AdmissionScreen.class);
            CareRun.openCare("Telefones", TelephoneEditor.class);
            CareRun.tapAt(phoneButton(1));
            Ui.awaitScreen(ContactEditDialog.class);
            CareRun.settle();
            Ui.type(0, "11 2222-4444");
            CareRun.press(Ui.read(() -> com.iw.mobile.IwMobileApp.getInstance().translate("TT_OK")));
            said = CareRun.answer("OK");
            assertTrue(said, said.contains("Operação concluída"));
            CareRun.awaitShows("11 2222-4444");
            // Starting from null, the added phone is stored alone, with no "|" separator, and with
            // type Residencial.
            assertEquals("Residencial(11 2222-4444)", CareRun.cell(person, "TELEPHONE"));
        } finally {
            // The copied values are written back under the store's lock, the same lock the other
            // tests take when they change tables.
            synchronized (CareRun.server().store()) {
                person.putAll(before);
            }
        }
    }

    /**
     * The new phone must be appended after the two loaded ones, and the editor must list it on
     * return.
     */
    @Test
    public void addTelephone() {
        CareRun.openPatient(90010);
        CareRun.openCare("Telefones", TelephoneEditor.class);
        CareRun.awaitShows("11 98765-4321");
        // each phone's type in its combo (K_GLB_COMM_TYPE's KEYINDEX is the position)
        assertEquals(java.util.Arrays.asList("Residencial", "Celular"), Ui.read(() -> Ui.all().stream()
                .filter(c -> c instanceof com.codename1.ui.ComboBox).map(c -> ((com.codename1.ui.ComboBox<?>) c).getSelectedItem())
                .collect(java.util.stream.Collectors.toList())));
        CareRun.tapAt(phoneButton(1));
        Ui.awaitScreen(ContactEditDialog.class);
        CareRun.settle();
        Ui.type(0, "11 2222-3333");
        CareRun.press(Ui.read(() -> com.iw.mobile.IwMobileApp.getInstance().translate("TT_OK")));
        String said = CareRun.answer("OK");
        assertTrue(said, said.contains("Operação concluída"));
        Ui.awaitScreen(TelephoneEditor.class);
        CareRun.awaitShows("11 2222-3333");
        // Exactly one person row is expected, so the phone was not written to a second person.
        List<Map<String, Object>> people = CareRun.rows("GLBPERSON", "ID", 90020L);
        assertEquals(1, people.size());
        String phones = String.valueOf(CareRun.cell(people.get(0), "TELEPHONE"));
        // The loaded text is kept whole, and the new phone follows a "|". The endsWith check does
        // not pin the new phone's type.
        assertTrue(phones, phones.startsWith("Residencial(11 3456-7890)|Celular(11 98765-4321)|") && phones.endsWith("(11 2222-3333)"));
    }

    /**
     * A new request for Potássio sérico must be stored under the opened record and then listed on
     * AttachmentScreen.
     */
    @Test
    public void requestTest() {
        CareRun.openPatient(90010);
        CareRun.openCare("Exames", AttachmentScreen.class);
        CareRun.awaitShows("Ureia e creatinina");
        CareRun.press("Novo");
        Ui.awaitScreen(ExamPanel.class);
        CareRun.awaitShows("Potássio sérico");
        CareRun.tap("Potássio sérico");
        CareRun.press("Salvar");
        String said = CareRun.answer("OK");
        assertTrue(said, said.contains("Operação concluída"));
        // The request is checked by its SCTEST value. There must be exactly one such row, and its
        // IDADMISSION must be 90010.
        List<Map<String, Object>> rows = CareRun.rows("CAPTEST", "SCTEST", 90503L);
        assertEquals(1, rows.size());
        assertEquals(90010L, ((Number) CareRun.cell(rows.get(0), "IDADMISSION")).longValue());
        Ui.awaitScreen(AttachmentScreen.class);
        CareRun.awaitShows("Potássio sérico");
    }

    /**
     * A medicine typed in the not-registered field is appended with the next sequence number.
     */
    @Test
    public void addMedicineInUse() {
        CareRun.openPatient(90010);
        CareRun.openCare("Medicamentos em Uso", MedicamentsInUsePanel.class);
        CareRun.awaitShows("Losartana 50 mg");
        // The count before adding fixes where the new row must land and which SEQ it must get.
        int before = CareRun.rows("CAPMEDICAMENTINUSE", "IDPATIENT", 90020L).size();
        CareRun.press("Novo");
        Ui.awaitScreen(MedicationPanel.class);
        CareRun.settle();
        // the editable fields: code/name search, medicine not registered, dosage
        Ui.type(1, "Dipirona 500 mg");
        Ui.type(2, "1 comprimido se dor");
        CareRun.press("Confirmar");
        String said = CareRun.answer("OK");
        assertTrue(said, said.contains("Operação concluída"));
        List<Map<String, Object>> rows = CareRun.rows("CAPMEDICAMENTINUSE", "IDPATIENT", 90020L);
        assertEquals(before + 1, rows.size());
        // The new row is the last one, at index before. For example, with one medicine already
        // there it is at index 1 with SEQ 2.
        Map<String, Object> added = rows.get(before);
        assertEquals("Dipirona 500 mg", CareRun.cell(added, "MEDICAMENT"));
        assertEquals("1 comprimido se dor", CareRun.cell(added, "DOSAGE"));
        assertEquals(before + 1, ((Number) CareRun.cell(added, "SEQ")).intValue());
        Ui.awaitScreen(MedicamentsInUsePanel.class);
        CareRun.awaitShows("Dipirona 500 mg");
    }

    @Test
    public void aMedicineAddedAfterTheLastWasDeletedComesFirst() {
        // the patient's medicines as loaded (only Losartana), put back at the end
        List<Map<String, Object>> table = CareRun.server().store().table("CAPMEDICAMENTINUSE").rows;
        List<Map<String, Object>> before;
        synchronized (CareRun.server().store()) {
            // The whole table is copied, not only this patient's rows, so the finally block can
            // restore it exactly.
            before = new java.util.ArrayList<>(table);
            // Every row of patient 90020 except Losartana is removed, so the patient starts with
            // exactly one medicine.
            for (Map<String, Object> r : CareRun.rows("CAPMEDICAMENTINUSE", "IDPATIENT", 90020L)) {
                if (!"Losartana 50 mg".equals(CareRun.cell(r, "MEDICAMENT"))) {
                    table.remove(r);
                }
            }
        }
        try {
            CareRun.openPatient(90010);
            CareRun.openCare("Medicamentos em Uso", MedicamentsInUsePanel.class);
            CareRun.tap("Losartana 50 mg");
            CareRun.press("Excluir");
            CareRun.answer("Sim");
            assertTrue(CareRun.answer("OK").contains("Operação concluída"));
            // The wait confirms that the list was read again with no rows before "Novo" is
            // pressed.
            Ui.await("the list read again empty", () -> !CareRun.showing("Losartana 50 mg"));
            CareRun.press("Novo");
            Ui.awaitScreen(MedicationPanel.class);
            CareRun.settle();
            Ui.type(1, "Dipirona 500 mg");
            Ui.type(2, "1 comprimido se dor");
            CareRun.press("Confirmar");
            assertTrue(CareRun.answer("OK").contains("Operação concluída"));
            List<Map<String, Object>> rows = CareRun.rows("CAPMEDICAMENTINUSE", "IDPATIENT", 90020L);
            assertEquals(1, rows.size());
            // With the list emptied by the delete, the new medicine gets SEQ 1 rather than
            // continuing from the deleted row.
            assertEquals(1, ((Number) CareRun.cell(rows.get(0), "SEQ")).intValue());
        } finally {
            synchronized (CareRun.server().store()) {
                // clear followed by addAll puts the original rows back in their original order and
                // drops any row that was added here.
                table.clear();
                table.addAll(before);
            }
        }
    }

    /** "Novo" of the medicines in use: the code or name searched until found shows, the dosage typed, confirmed. */
    private static void addMedicineInUse(String codeOrName, String found, String dosage) {
        CareRun.press("Novo");
        Ui.awaitScreen(MedicationPanel.class);
        CareRun.settle();
        // Field 0 is the code/name field, and the search then fills the medicine's details until
        // the expected text shows.
        Ui.type(0, codeOrName);
        app.activity.ActivityRun.searchIn("Código / Nome");
        CareRun.awaitShows(found);
        Ui.type(2, dosage);
        CareRun.press("Confirmar");
        String said = CareRun.answer("OK");
        assertTrue(said, said.contains("Operação concluída"));
        Ui.awaitScreen(MedicamentsInUsePanel.class);
    }

    /**
     * The code typed is 90851. The list shows the name Dipirona Sódica 500 mg, and the stored row
     * carries SCMATERIAL 90851 and IDALTERNATE 90861.
     */
    @Test
    public void aMedicineTypedByItsCodeIsSaved() {
        CareRun.openPatient(90010);
        CareRun.openCare("Medicamentos em Uso", MedicamentsInUsePanel.class);
        CareRun.awaitShows("Losartana 50 mg");
        // a number in the code/name field is the medicine's code: its name and trade name fill in
        addMedicineInUse("90851", "Novalgina", "1 comprimido se febre");
        CareRun.awaitShows("Dipirona Sódica 500 mg");
        List<Map<String, Object>> rows = CareRun.rows("CAPMEDICAMENTINUSE", "SCMATERIAL", 90851L);
        assertEquals(1, rows.size());
        assertEquals(90861L, ((Number) CareRun.cell(rows.get(0), "IDALTERNATE")).longValue());
    }

    /**
     * A medicine found by name is added, then deleted, and the patient's count must return to
     * where it started.
     */
    @Test
    public void aMedicineFoundByNameIsAddedAndDeleted() {
        CareRun.openPatient(90010);
        CareRun.openCare("Medicamentos em Uso", MedicamentsInUsePanel.class);
        CareRun.awaitShows("Losartana 50 mg");
        int before = CareRun.rows("CAPMEDICAMENTINUSE", "IDPATIENT", 90020L).size();
        // a text in the code/name field searches by name (synonym 12)
        addMedicineInUse("sinva", "Sinvastatina 20 mg", "1 comprimido à noite");
        CareRun.awaitShows("Sinvastatina 20 mg");
        // Exactly one row was added for the patient.
        assertEquals(before + 1, CareRun.rows("CAPMEDICAMENTINUSE", "IDPATIENT", 90020L).size());
        // deleted again: the list is read again with the patient's other medicines
        CareRun.tap("Sinvastatina 20 mg");
        CareRun.press("Excluir");
        CareRun.answer("Sim");
        String said = CareRun.answer("OK");
        assertTrue(said, said.contains("Operação concluída"));
        Ui.await("the medicine gone", () -> !CareRun.showing("Sinvastatina 20 mg"));
        CareRun.awaitShows("Losartana 50 mg");
        // After the delete, the count is back to the value read before the add, and Losartana is
        // still listed.
        assertEquals(before, CareRun.rows("CAPMEDICAMENTINUSE", "IDPATIENT", 90020L).size());
    }

    @Test
    public void aMedicineFoundByNameAmongTheCodesIsSavedWithItsCode() {
        // the code/name search goes to the codes (GetCode) also for a name
        CareRun.server();
        // The keys come from params.column, so the new row uses the table's own spelling of each
        // column.
        Map<String, Object> byCode = new java.util.LinkedHashMap<>();
        standin.Table params = CareRun.server().store().table("IFRPARAMETER");
        synchronized (CareRun.server().store()) {
            byCode.put(params.column("ID"), 90899L);
            byCode.put(params.column("NAME"), "IWMOBILE_TAG_MEDIC_USE_BYCODE");
            byCode.put(params.column("PARAMVALUE"), "1");
            // The IWMOBILE_TAG_MEDIC_USE_BYCODE parameter row with value "1" is added before the
            // record opens, so the app reads it when the screen loads.
            params.rows.add(byCode);
        }
        try {
            CareRun.openPatient(90010);
            CareRun.openCare("Medicamentos em Uso", MedicamentsInUsePanel.class);
            CareRun.awaitShows("Losartana 50 mg");
            addMedicineInUse("sinva", "Sinvastatina 20 mg", "1 comprimido à noite");
            // With the parameter set, the same name search stores SCMATERIAL 90853 and IDALTERNATE
            // 90863.
            List<Map<String, Object>> rows = CareRun.rows("CAPMEDICAMENTINUSE", "SCMATERIAL", 90853L);
            assertEquals(1, rows.size());
            assertEquals(90863L, ((Number) CareRun.cell(rows.get(0), "IDALTERNATE")).longValue());
        } finally {
            synchronized (CareRun.server().store()) {
                // The parameter row is removed by identity, together with the medicine rows this
                // test added, so later tests see neither.
                params.rows.remove(byCode);
                CareRun.server().store().table("CAPMEDICAMENTINUSE").rows.removeAll(CareRun.rows("CAPMEDICAMENTINUSE", "SCMATERIAL", 90853L));
            }
        }
    }

    /**
     * A PDF chosen for the Ureia e creatinina sample is stored as an image row and a file, under
     * the name typed.
     */
    @Test
    public void attachResultFile() {
        CareRun.openPatient(90010);
        CareRun.openCare("Exames", AttachmentScreen.class);
        CareRun.awaitShows("Ureia e creatinina");
        CareRun.tap("Ureia e creatinina");
        CareRun.press("Anexos");
        Ui.awaitScreen(SampleAttachmentPanel.class);
        CareRun.press("Novo");
        // The "Sim" dialog is the question about attaching a file to the result, and its text is
        // checked below.
        String said = CareRun.answer("Sim");
        assertTrue(said, said.contains("Deseja anexar um arquivo ao resultado do exame?"));
        CareRun.choose(CareRun.pdf("Resultado ureia"));
        Ui.awaitScreen(app.admission.FileNameDialog.class);
        CareRun.settle();
        Ui.type(0, "Resultado ureia.pdf");
        CareRun.press(Ui.read(() -> com.iw.mobile.IwMobileApp.getInstance().translate("TT_Confirm")));
        said = CareRun.answer("OK");
        assertTrue(said, said.contains("Documento salvo!"));
        // There must be exactly one attachment row for sample 90921, and its IDIMAGE keys the
        // uploaded file.
        List<Map<String, Object>> files = CareRun.rows("CAPTESTSAMPLECOMPL", "IDTESTSAMPLE", 90921L);
        assertEquals(1, files.size());
        Object imageId = CareRun.cell(files.get(0), "IDIMAGE");
        // Stored files are keyed "GLBIMAGE/" plus the image id.
        assertTrue(CareRun.server().store().files.containsKey("GLBIMAGE/" + imageId));
        // the name typed is the one the list reads
        assertEquals("Resultado ureia.pdf", CareRun.cell(CareRun.rows("GLBIMAGE", "ID", imageId).get(0), "FILENAME"));
    }

    /**
     * Confirming a test chosen in ExamRequestPanel narrows AttachmentScreen to that test.
     */
    @Test
    public void searchTestRequests() {
        CareRun.openPatient(90010);
        CareRun.openCare("Exames", AttachmentScreen.class);
        CareRun.awaitShows("Urina tipo I");
        // Both requests show before the search, so the later absence of Ureia e creatinina can
        // only come from the narrowing.
        assertTrue(Ui.shows("Ureia e creatinina"));
        CareRun.press("Pesquisar");
        Ui.awaitScreen(ExamRequestPanel.class);
        // the tests the patient's requests hold, once each
        CareRun.awaitShows("Urina tipo I");
        CareRun.tap("Urina tipo I");
        CareRun.press("Confirmar");
        Ui.awaitScreen(AttachmentScreen.class);
        CareRun.awaitShows("Urina tipo I");
        // The wait runs until the other request is gone, since the list is rebuilt after the
        // screen returns.
        Ui.await("the narrowed list", () -> !CareRun.showing("Ureia e creatinina"));
    }
}
