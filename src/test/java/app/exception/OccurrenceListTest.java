// The staff's occurrences of an admission (OccurrenceListPanel, the dashboard's "Exceções" tab): listed,
// registered (an adverse event with its questionnaire), evolved and written off against the stand-in; the
// rules of the occurrence form.
package app.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.family.FamilyRun;
import com.codename1.ui.Component;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import testsupport.Ui;

/**
 * Each test opens the occurrences tab through StaffRun on a fresh server and drives the screens
 * with FamilyRun's taps and picks. It then reads the server's tables directly through
 * FamilyRun.rows. Every check on saved data therefore sees what the form's save wrote, not only
 * what the list shows.
 */
public class OccurrenceListTest {

    /**
     * Returns only once a known occurrence of admission 30501 is on screen. Later taps and
     * Ui.shows checks therefore never run against a list that is still loading.
     */
    private static void openList() {
        StaffRun.openDashboard();
        FamilyRun.tap("Exce\u00e7\u00f5es");
        FamilyRun.awaitShowing(OccurrenceListPanel.class, "Paciente recusou a medica\u00e7\u00e3o da manh\u00e3.");
    }

    @Test
    public void theListShowsTheAdmissionsOccurrencesAndANewOneIsRegistered() {
        openList();
        assertTrue(Ui.shows("Queda no banheiro, sem les\u00f5es."));
        // The list holds only admission 30501's occurrences; "Falta de gaze" is the request of
        // another admission (the one the family portal tests use), so it must stay off this list.
        assertFalse("another admission's occurrence", Ui.shows("Falta de gaze"));
        FamilyRun.tap("Registrar");
        Ui.awaitScreen(CapExceptionPanel.class);
        FamilyRun.pick("Tipo de Ocorr\u00eancia", "Assistencial");
        FamilyRun.pick("Prioridade", "Alta");
        // the description is typed in its full-screen editor, which a tap on it opens
        FamilyRun.openField("Descri\u00e7\u00e3o");
        Ui.awaitScreen(app.admission.TextEditPanel.class);
        Ui.typeKeys("Paciente com tontura ao levantar.");
        FamilyRun.tap("Confirmar");
        // Confirming the editor leads back to the occurrence form, and that form is awaited before
        // "Salvar" so the tap lands on it and not on the closing editor.
        Ui.awaitScreen(CapExceptionPanel.class);
        FamilyRun.tap("Salvar");
        FamilyRun.answerMessage();
        FamilyRun.awaitShowing(OccurrenceListPanel.class, "Paciente com tontura ao levantar.");
        // Two occurrences of admission 30501 exist before the save, so three after it; the new one
        // is expected at index 2, which relies on rows keeping the table's insertion order.
        List<Map<String, Object>> rows = FamilyRun.rows("CAPEXCEPTION", "IDADMISSION", 30501L);
        assertEquals(3, rows.size());
        Map<String, Object> saved = rows.get(2);
        // The picked options are stored as codes: "Assistencial" as type 1, "Alta" as priority 1,
        // and FAMILY 0 marks a staff registration (the portal's requests store 1).
        assertEquals(1, ((Number) saved.get("EXCEPTIONTYPE")).intValue());
        assertEquals(1, ((Number) saved.get("PRIORITY")).intValue());
        assertEquals(0, ((Number) saved.get("FAMILY")).intValue());
        // The history row is found by the occurrence's own ID.
        assertFalse("the history records it", FamilyRun.rows("GLBHISTORY", "ID", saved.get("ID")).isEmpty());
    }

    @Test
    public void anAdverseEventIsRegisteredWithItsQuestionnaire() {
        openList();
        FamilyRun.tap("Registrar");
        Ui.awaitScreen(CapExceptionPanel.class);
        FamilyRun.pick("Tipo de Ocorr\u00eancia", "Evento adverso");
        FamilyRun.pick("Prioridade", "Alta");
        // Ui.type(0, ...) types into the form's first text field, the description, so no editor is
        // opened here.
        Ui.type(0, "Queda ao sair da cama.");
        FamilyRun.tap("Question\u00e1rio");
        // The questionnaire's field can exist while its tab is still hidden. The wait therefore
        // climbs from the field through every parent and succeeds only when all of them are
        // visible. Otherwise the pick below could target a field the user cannot see.
        Ui.await("the questionnaire on show", () -> {
            Component field = Ui.find(c -> "Queda com les\u00e3o".equals(Ui.textOf(c)));
            for (Component k = field; k != null; k = k.getParent()) {
                if (!k.isVisible()) {
                    return false;
                }
            }
            return field != null;
        });
        FamilyRun.pick("Queda com les\u00e3o", "Sim");
        // Going back to the occurrence tab is what makes its "Salvar" button visible to tap, since
        // FamilyRun.tap only takes visible components.
        FamilyRun.tap("Ocorr\u00eancia");
        FamilyRun.tap("Salvar");
        FamilyRun.answerMessage();
        FamilyRun.awaitShowing(OccurrenceListPanel.class, "Queda ao sair da cama.");
        List<Map<String, Object>> rows = FamilyRun.rows("CAPEXCEPTION", "IDADMISSION", 30501L);
        // The newest row is the last one, whatever the count before.
        Map<String, Object> saved = rows.get(rows.size() - 1);
        assertEquals(2, ((Number) saved.get("EXCEPTIONTYPE")).intValue());
        // The answers are kept apart in CAPEXCEPQUESTION, tied to the occurrence by IDREFERENCE =
        // its ID; "Sim" for "Queda com lesão" is stored as FALLINJURY 1.
        Map<String, Object> answers = FamilyRun.rows("CAPEXCEPQUESTION", "IDREFERENCE", saved.get("ID")).get(0);
        assertEquals(1, ((Number) answers.get("FALLINJURY")).intValue());
    }

    @Test
    public void anOpenOccurrenceIsEvolvedAndWrittenOff() {
        openList();
        FamilyRun.tapContaining("Paciente recusou a medica\u00e7\u00e3o da manh\u00e3.");
        Ui.awaitScreen(CapExceptionPanel.class);
        FamilyRun.tap("Evoluir");
        // "Sair" shows the evolution dialog is up; its first text field takes the evolution, and
        // "Ok" writes it to the TREATMENT column of row 5302, the occurrence tapped above.
        Ui.awaitText("Sair");
        Ui.type(0, "Orientada; aceitou a medica\u00e7\u00e3o \u00e0s 10h.");
        Ui.click("Ok");
        FamilyRun.answerMessage();
        Map<String, Object> row = FamilyRun.rows("CAPEXCEPTION", "ID", 5302L).get(0);
        assertEquals("Orientada; aceitou a medica\u00e7\u00e3o \u00e0s 10h.", row.get("TREATMENT"));
        // After the evolution the list is shown again, so the same occurrence is opened once more
        // before it is written off.
        Ui.awaitScreen(OccurrenceListPanel.class);
        FamilyRun.tapContaining("Paciente recusou a medica\u00e7\u00e3o da manh\u00e3.");
        Ui.awaitScreen(CapExceptionPanel.class);
        FamilyRun.tap("Baixar");
        FamilyRun.answerMessage();
        row = FamilyRun.rows("CAPEXCEPTION", "ID", 5302L).get(0);
        // Writing off sets WRITEOFF to 1 and stamps WRITEOFFDATE.
        assertEquals(1, ((Number) row.get("WRITEOFF")).intValue());
        assertNotNull(row.get("WRITEOFFDATE"));
    }

    @Test
    public void anOccurrenceWithoutItsRequiredFieldsIsNotSaved() {
        openList();
        // The count is taken first so that the equal count after the refused save proves no row
        // was inserted.
        int before = FamilyRun.rows("CAPEXCEPTION", "IDADMISSION", 30501L).size();
        FamilyRun.tap("Registrar");
        Ui.awaitScreen(CapExceptionPanel.class);
        FamilyRun.tap("Salvar");
        String message = FamilyRun.answerMessage();
        // An empty form is refused with one message naming both missing required fields, type and
        // priority.
        assertTrue(message, message.contains("Tipo de Ocorr\u00eancia") && message.contains("Prioridade"));
        assertEquals(before, FamilyRun.rows("CAPEXCEPTION", "IDADMISSION", 30501L).size());
    }

    @Test
    public void anAdverseEventShowsItsQuestionnairesAnswers() {
        openList();
        // This occurrence is an adverse event with stored answers, so its form has a
        // "Questionário" tab that shows "Banheiro" as the answer under "Local da queda".
        FamilyRun.tapContaining("Queda no banheiro, sem les\u00f5es.");
        Ui.awaitScreen(CapExceptionPanel.class);
        FamilyRun.tapContaining("Question\u00e1rio");
        FamilyRun.awaitContaining("Local da queda");
        assertTrue("the stored answer", Ui.shows("Banheiro"));
    }
}
