// The intercurrences of an admission (IntercurrenceListScreen, the dashboard's "Intercorrências" tab):
// listed, registered, given more text, closed with a mobile unit's event and reopened against the
// stand-in; the closing's required text.
package app.complication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.exception.StaffRun;
import app.family.FamilyRun;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import testsupport.Ui;

public class IntercurrenceTest {

    /**
     * Every test starts from the list once it shows the "Febre" intercurrence, which the close,
     * add-text and closing tests then open.
     */
    private static void openList() {
        StaffRun.openDashboard();
        FamilyRun.tap("Intercorr\u00eancias");
        FamilyRun.awaitShowing(IntercurrenceListScreen.class, "Classifica\u00e7\u00e3o: Febre");
    }

    /**
     * get(0) throws IndexOutOfBoundsException when no CAPINTERCURRENT row has the ID.
     */
    private static Map<String, Object> row(long id) {
        return FamilyRun.rows("CAPINTERCURRENT", "ID", id).get(0);
    }

    @Test
    public void theListShowsTheAdmissionsIntercurrencesAndANewOneIsRegistered() {
        openList();
        assertTrue(Ui.shows("Classifica\u00e7\u00e3o: Les\u00e3o por press\u00e3o"));
        FamilyRun.tap("Incluir");
        Ui.awaitScreen(IntercurrenceForm.class);
        FamilyRun.pick("Tipo", "Cuidados de pele");
        FamilyRun.pick("Grau de urg\u00eancia", "Moderado");
        FamilyRun.pick("Classifica\u00e7\u00e3o", "Queda");
        Ui.type(0, "Escoria\u00e7\u00e3o no joelho ap\u00f3s queda.");
        FamilyRun.tap("Salvar");
        // The message shown after saving is answered before the list is awaited.
        FamilyRun.answerMessage();
        FamilyRun.awaitShowing(IntercurrenceListScreen.class, "Classifica\u00e7\u00e3o: Queda");
        // The saved row is found by the classification picked as "Queda", and the test expects
        // exactly one such row, so it fails if another row already carries that classification.
        List<Map<String, Object>> rows = FamilyRun.rows("CAPINTERCURRENT", "IDINTERCLASSIF", 5224L);
        assertEquals(1, rows.size());
        assertEquals(30501L, ((Number) rows.get(0).get("IDADMISSION")).longValue());
        assertEquals(5214L, ((Number) rows.get(0).get("IDINTERCURRENTCFG")).longValue());
        // The stored text is passed as the assertion's message, so a failure prints what was
        // saved.
        assertTrue((String) rows.get(0).get("TEXT"), ((String) rows.get(0).get("TEXT")).contains("Escoria\u00e7\u00e3o no joelho"));
    }

    @Test
    public void textIsAddedToAnOpenIntercurrenceAndTheTeamNotified() {
        openList();
        FamilyRun.tapContaining("Classifica\u00e7\u00e3o: Febre");
        Ui.awaitScreen(IntercurrenceForm.class);
        // "Adic. Texto" opens an input whose "Sair" must show before the text is typed into its
        // first field.
        FamilyRun.tap("Adic. Texto");
        Ui.awaitText("Sair");
        Ui.type(0, "Dipirona administrada \u00e0s 10h.");
        Ui.click("Ok");
        FamilyRun.answerMessage();
        assertTrue(((String) row(5201L).get("TEXT")).contains("Dipirona administrada \u00e0s 10h."));
        // The added text must leave at least one IFRMSGNOTIFICATION row with IDMessage 6967.
        assertFalse(FamilyRun.rows("IFRMSGNOTIFICATION", "IDMessage", 6967L).isEmpty());
    }

    @Test
    public void anIntercurrenceIsClosedWithAMobileUnitsEventAndReopened() {
        openList();
        FamilyRun.tapContaining("Classifica\u00e7\u00e3o: Febre");
        Ui.awaitScreen(IntercurrenceForm.class);
        FamilyRun.tap("Fechar");
        Ui.awaitScreen(MobileUnitEventDialog.class);
        // The event field opens a selection screen; picking an entry there returns to the closing
        // dialog, where the text is then typed.
        FamilyRun.openField("Evento da unidade m\u00f3vel");
        FamilyRun.awaitShowing(IntercurrenceSelectionScreen.class, "Reavalia\u00e7\u00e3o: afebril, sem remo\u00e7\u00e3o");
        FamilyRun.tapContaining("Reavalia\u00e7\u00e3o: afebril");
        Ui.awaitScreen(MobileUnitEventDialog.class);
        Ui.type(0, "Febre controlada, sem remo\u00e7\u00e3o.");
        FamilyRun.tap("Ok");
        FamilyRun.answerMessage();
        // The row is read only after the form shows "Fechada", so the close has been stored.
        FamilyRun.awaitShowing(IntercurrenceForm.class, "Fechada");
        assertEquals(1, ((Number) row(5201L).get("STATUS")).intValue());
        assertEquals(5242L, ((Number) row(5201L).get("IDMOBILEUNITEVENT")).longValue());
        // Reopening must put STATUS back to 0 and leave ENDDATE empty.
        FamilyRun.tap("Reabrir");
        FamilyRun.answerMessage();
        assertEquals(0, ((Number) row(5201L).get("STATUS")).intValue());
        assertNull(row(5201L).get("ENDDATE"));
    }

    @Test
    public void aDyspnoeaIntercurrenceSavesItsQuestionnairesAnswers() {
        openList();
        FamilyRun.tap("Incluir");
        Ui.awaitScreen(IntercurrenceForm.class);
        FamilyRun.pick("Tipo", "Cl\u00ednica");
        FamilyRun.pick("Grau de urg\u00eancia", "Grave");
        FamilyRun.pick("Classifica\u00e7\u00e3o", "Dispneia");
        Ui.type(0, "Falta de ar aos esfor\u00e7os.");
        // The questionnaire is opened by part of its tab's text, and its saturation field must
        // show before it is filled.
        FamilyRun.tapContaining("Question\u00e1rio");
        FamilyRun.awaitContaining("Satura\u00e7\u00e3o de O2 (%)");
        FamilyRun.pick("Dispneia em repouso", "Sim");
        // "91" goes into the third editable field of the questionnaire.
        Ui.type(2, "91");
        // Salvar is tapped only after the intercurrence's own tab is shown again.
        FamilyRun.tapContaining("Intercorr\u00eancia");
        FamilyRun.tap("Salvar");
        FamilyRun.answerMessage();
        FamilyRun.awaitShowing(IntercurrenceListScreen.class, "Classifica\u00e7\u00e3o: Dispneia");
        // The answers are found through the saved intercurrence's ID, stored as IDREFERENCE in
        // CAPINTERQUESTION.
        Object id = FamilyRun.rows("CAPINTERCURRENT", "IDINTERCLASSIF", 5222L).get(0).get("ID");
        List<Map<String, Object>> answers = FamilyRun.rows("CAPINTERQUESTION", "IDREFERENCE", id);
        assertEquals(1, answers.size());
        // Picking "Sim" is expected to store DYSPNEAREST as 1.
        assertEquals(1, ((Number) answers.get(0).get("DYSPNEAREST")).intValue());
        assertEquals(91, ((Number) answers.get(0).get("SATURATION")).intValue());
    }

    @Test
    public void closingAsksForItsText() {
        openList();
        FamilyRun.tapContaining("Classifica\u00e7\u00e3o: Febre");
        Ui.awaitScreen(IntercurrenceForm.class);
        FamilyRun.tap("Fechar");
        Ui.awaitScreen(MobileUnitEventDialog.class);
        // Ok is tapped with no event picked and no text typed; the message must name "Texto", and
        // the intercurrence stays at STATUS 0.
        FamilyRun.tap("Ok");
        assertTrue(FamilyRun.answerMessage().contains("Texto"));
        assertEquals(0, ((Number) row(5201L).get("STATUS")).intValue());
    }
}
