// Group activities ("Atividades de Grupo" of the main menu) against the stand-in: the list and its
// finishing, a resident included as participant, and a participant's entries and clinical checklist.
package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import testsupport.Ui;

/**
 * Tests that need data call ActivityRun.server() and add rows before logging in as admin. Each
 * uses its own activity id from 20851 to 20856, so no test sees another's activity.
 */
public class GroupActivityTest {

    /** An open activity of branch 1 programmed for tomorrow, with Dona Maria as participant. */
    private static void activity(long id, String name) {
        // Besides the activity row, with WRITEOFF 0 and tomorrow from 9:00 to 10:00, a
        // CAPGRPACTIVADM row is added whose id is the activity id plus 10, for admission 20101.
        // For example, activity 20853 gets participant row 20863.
        ActivityRun.addRow("CAPGRPACTIV", "ID", id, "IDHEALTHPROVIDER", 1L, "IDGRPACTIVTYPE", 20001L, "NAME", name,
                "PROGRAMMEDSTART", ActivityRun.day(1, 9, 0), "PROGRAMMEDEND", ActivityRun.day(1, 10, 0),
                "IDPROFESSIONAL", 100L, "WRITEOFF", 0, "CREATIONDATE", new Date());
        ActivityRun.addRow("CAPGRPACTIVADM", "ID", id + 10, "IDGRPACTIV", id, "IDADMISSION", 20101L);
    }

    private static void openList() {
        ActivityRun.login("admin", "admin123");
        // The leading space belongs to the label being clicked.
        Ui.click(" Atividades de Grupo");
        Ui.awaitScreen(GroupActivityScreen.class);
    }

    @Test
    public void anActivityOfTheListIsFinished() {
        ActivityRun.server();
        activity(20851L, "Bingo da tarde");
        openList();
        ActivityRun.awaitShows("Bingo da tarde");
        // "Filial Centro" is the branch name expected for health provider 1.
        assertTrue(Ui.shows("Filial Centro"));
        ActivityRun.tap("Bingo da tarde");
        Ui.click("Finalizar");
        // answerDialog returns the text of the dialog it answered. The question mentions residents
        // without entries because participant 20101 has none.
        String asked = Ui.answerDialog("Sim");
        assertTrue(asked, asked.contains("residentes sem apontamentos"));
        Ui.answerDialog("OK");
        Map<String, Object> row = ActivityRun.row("CAPGRPACTIV", 20851L);
        // Finishing is expected to set WRITEOFF to 1, record a write-off date and store
        // professional 100 as the one who finished.
        assertEquals(1, ((Number) row.get("WRITEOFF")).intValue());
        assertNotNull(row.get("WRITEOFFDATE"));
        assertEquals(100L, ((Number) row.get("IDPROFWRITEOFF")).longValue());
    }

    /** True when a text containing part stands on screen: it and every panel around it shown. */
    private static boolean shown(String part) {
        // Only the first component whose text contains part is checked.
        com.codename1.ui.Component c = Ui.find(k -> Ui.textOf(k) != null && Ui.textOf(k).contains(part));
        for (com.codename1.ui.Component k = c; k != null; k = k.getParent()) {
            // The walk up stops at the first component that is not visible or is hidden.
            if (!k.isVisible() || k.isHidden()) {
                return false;
            }
        }
        // A null c skips the loop and gives false. A found component with zero height, laid out
        // collapsed, also counts as not shown.
        return c != null && c.getHeight() > 0;
    }

    /**
     * The method climbs from c to the nearest enclosing MultiButton and returns null when there is
     * none.
     */
    private static com.codename1.ui.Component card(com.codename1.ui.Component c) {
        while (c != null && !(c instanceof com.codename1.components.MultiButton)) {
            c = c.getParent();
        }
        return c;
    }

    @Test
    public void anActivitysDetailsOpenAndClose() {
        ActivityRun.server();
        activity(20854L, "Jogo de memória");
        openList();
        // the "Ver detalhes" of the activity's card (a list row: Codename One's MultiButton)
        com.codename1.ui.Component toggle = Ui.await("the card's 'Ver detalhes'", () -> Ui.find(x -> "Ver detalhes".equals(Ui.textOf(x))
                && card(x) != null && card(x) == card(Ui.find(y -> "Jogo de memória".equals(Ui.textOf(y))))));
        assertTrue("details start closed", !Ui.read(() -> shown("ID: 20854")));
        // the card is chosen first (a user's first touch): the chosen card is laid out in its chosen
        // style, which moves the toggle from under the finger
        ActivityRun.tap("Jogo de memória");
        // tapAt uses the toggle's position, so the test waits for the card to be selected, and for
        // the layout that moves the toggle, before tapping.
        Ui.await("the card chosen", () -> ((com.codename1.components.MultiButton) card(toggle)).isSelected());
        ActivityRun.tapAt(toggle);
        // The details line starts with the ID, three spaces and "Criada em".
        Ui.await("the details shown", () -> shown("ID: 20854   Criada em"));
        ActivityRun.tapAt(toggle);
        Ui.await("the details closed", () -> !shown("ID: 20854"));
    }

    @Test
    public void anUnchangedActivityGoesBackWithoutAsking() {
        ActivityRun.server();
        // saved without a comment (COMMENTS null)
        activity(20855L, "Sarau de música");
        openList();
        ActivityRun.tap("Sarau de música");
        Ui.click("Editar");
        Ui.settle(ActivityForm.class);
        ActivityRun.tapAt(Ui.awaitBackArrow());
        Ui.awaitScreen(GroupActivityScreen.class);
        ActivityRun.tap("Sarau de música");
        Ui.click("Editar");
        Ui.settle(ActivityForm.class);
        // Index 0 is the form's first text field, where the activity name is typed.
        Ui.type(0, "Sarau de música e poesia");
        ActivityRun.tapAt(Ui.awaitBackArrow());
        String asked = Ui.answerDialog("Sim");
        assertTrue(asked, asked.contains("Houve alteração de dados"));
        Ui.awaitScreen(GroupActivityScreen.class);
    }

    @Test
    public void aResidentIsIncludedAsParticipant() {
        ActivityRun.server();
        activity(20852L, "Oficina de pintura");
        openList();
        ActivityRun.tap("Oficina de pintura");
        Ui.click("Participantes");
        Ui.awaitScreen(AdmissionsScreen.class);
        ActivityRun.awaitShows("Maria das Dores Lima");
        ActivityRun.press("Novo");
        Ui.awaitScreen(AdmissionActivityPanel.class);
        // Lúcia Fernandes is offered as a resident to include; after saving she is expected as
        // admission 20103.
        ActivityRun.awaitShows("Lúcia Fernandes");
        ActivityRun.tap("Lúcia Fernandes");
        ActivityRun.press("Salvar");
        String said = Ui.answerDialog("OK");
        List<Map<String, Object>> joined = ActivityRun.rows("CAPGRPACTIVADM", "IDGRPACTIV", 20852L);
        // The dialog text serves as the failure message. The new row is second, after the one
        // added by activity().
        assertEquals(said, 2, joined.size());
        assertEquals(20103L, ((Number) joined.get(1).get("IDADMISSION")).longValue());
        ActivityRun.press("Voltar");
        Ui.awaitScreen(AdmissionsScreen.class);
        ActivityRun.awaitShows("Lúcia Fernandes");
    }

    @Test
    public void theResidentsToIncludeAreSearchedAfterAFailedFetchAndMayBeNone() {
        ActivityRun.server();
        // a branch without residents, and an open activity of it without participants
        ActivityRun.addRow("GLBHEALTHPROVIDER", "ID", 20899L, "NAME", "Filial Norte", "HEALTHCARETYPE", 1, "INACTIVE", 0);
        ActivityRun.addRow("CAPGRPACTIV", "ID", 20856L, "IDHEALTHPROVIDER", 20899L, "IDGRPACTIVTYPE", 20001L, "NAME", "Coral da tarde",
                "PROGRAMMEDSTART", ActivityRun.day(1, 15, 0), "PROGRAMMEDEND", ActivityRun.day(1, 16, 0),
                "IDPROFESSIONAL", 100L, "WRITEOFF", 0, "CREATIONDATE", new Date());
        openList();
        ActivityRun.tap("Coral da tarde");
        Ui.click("Participantes");
        Ui.awaitScreen(AdmissionsScreen.class);
        // the server fails the first fetch of the residents: a search then finds none, with no error
        Map<String, Map<String, Object>> queries = ActivityRun.server().store().queries;
        Map<String, Object> residents;
        synchronized (ActivityRun.server().store()) {
            residents = queries.remove("172/-475");
        }
        // The finally block restores the entry even when an assertion fails, so the steps after it
        // find the residents' query again.
        try {
            ActivityRun.press("Novo");
            // OK answers the error shown for the failed fetch.
            Ui.answerDialog("OK");
            Ui.settle(AdmissionActivityPanel.class);
            ActivityRun.fill("Filtrar por", "Lúcia");
            ActivityRun.searchIn("Filtrar por");
            Ui.awaitIdle();
            // Ui.describe() is the failure message. The search must leave the app on
            // AdmissionActivityPanel, with no error screen taking its place.
            assertTrue(Ui.describe(), Ui.read(() -> ui.Component.wrap(Ui.current()) instanceof AdmissionActivityPanel));
        } finally {
            synchronized (ActivityRun.server().store()) {
                queries.put("172/-475", residents);
            }
        }
        ActivityRun.press("Voltar");
        Ui.awaitScreen(AdmissionsScreen.class);
        // the branch has no resident to include: the loading indicator gives way to an empty list
        ActivityRun.press("Novo");
        Ui.awaitScreen(AdmissionActivityPanel.class);
        // The test takes a ScaleImageLabel as the loading indicator and waits until none is found.
        Ui.await("the loading indicator gone", () -> Ui.find(c -> c instanceof com.codename1.components.ScaleImageLabel) == null);
    }

    @Test
    public void aParticipantsNotesAndChecklistAreRecorded() {
        ActivityRun.server();
        activity(20853L, "Caminhada matinal");
        openList();
        ActivityRun.tap("Caminhada matinal");
        Ui.click("Participantes");
        Ui.awaitScreen(AdmissionsScreen.class);
        ActivityRun.tap("Maria das Dores Lima");
        ActivityRun.press("Apontamentos");
        Ui.awaitScreen(ActivityNotesPanel.class);
        Ui.type(0, "Disposta e participativa");
        ActivityRun.press("Salvar Desc.");
        Ui.answerDialog("OK");
        // Row 20863 is the participant that activity(20853, ...) added: the activity id plus 10.
        assertEquals("Disposta e participativa", ActivityRun.row("CAPGRPACTIVADM", 20863L).get("ACTIVCOMMENTS"));
        ActivityRun.press("Check-List");
        Ui.awaitScreen(ChecklistScreen.class);
        ActivityRun.press("Novo");
        Ui.awaitScreen(ChecklistEditor.class);
        ActivityRun.awaitShows("PA sistólica");
        Ui.type(0, "128");
        // The first field, PA sistólica, gets 128 and the second gets 72.
        Ui.type(1, "72");
        ActivityRun.press("Salvar");
        Ui.awaitScreen(ChecklistScreen.class);
        // The list shows the value as a decimal, 128.0.
        ActivityRun.awaitShows("128.0");
        List<Map<String, Object>> events = ActivityRun.rows("CAPCLINICVAR", "IDGRPACTIVADM", 20863L);
        assertEquals(1, events.size());
        // One CAPCLINICVAR event is recorded for the participant, holding two register rows, one
        // for each value typed.
        assertEquals(2, ActivityRun.rows("CAPCLINICVARREGIST", "IDCLINICVAR", events.get(0).get("ID")).size());
    }
}
