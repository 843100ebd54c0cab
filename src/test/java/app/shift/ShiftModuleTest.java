package app.shift;

import static app.evolution.PartSupport.get;
import static app.evolution.PartSupport.row;
import static app.evolution.PartSupport.tap;
import static app.evolution.PartSupport.answer;
import static app.evolution.PartSupport.assertContains;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.evolution.PartSupport;
import com.codename1.ui.Component;
import standin.StandInServer;
import testsupport.Server;
import testsupport.Ui;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The shift and cleaning module as auto-login opens it (LoginHandler.showCheckScreen shows
 * app.shift.MainMenuScreen) for the cleaning professional 105 on a LIMPEZA server.
 */
public class ShiftModuleTest {
    /**
     * Set anew by each setup and stopped by each teardown; tests read and change its store
     * directly.
     */
    private StandInServer server;

    @Before
    public void open() throws Exception {
        Ui.start();
        server = Server.start();
        PartSupport.login(server, "LIMPEZA", "105", "limp123");
        // A MainMenuScreen is made and its Ib run on the UI thread; the awaited button text below
        // confirms the menu is up before any test clicks.
        Ui.edt(() -> new MainMenuScreen().Ib());
        Ui.awaitText("Plantões do Profissional");
    }

    @After
    public void close() {
        server.stop();
    }

    /**
     * Gives the shift item a realized start, the state the cleaning and checklist buttons require,
     * under the store's lock so the server never reads a half-changed row.
     */
    private void openShift(long shiftItemId) {
        synchronized (server.store()) {
            row(server, "CAPSHIFTITEM", "ID", shiftItemId).put("PROFREALIZEDSTART", new Date());
        }
    }

    @Test
    public void entryIntoOwnShiftIsRecorded() {
        Ui.click("Plantões do Profissional");
        Ui.click("Registrar Entrada");
        // The first answer confirms the irreversible operation; the second returns the success
        // message's texts before dismissing it.
        assertContains("Essa operação não poderá ser estornada", answer("Sim"));
        assertContains("Entrada registrada com sucesso.", answer("OK"));
        assertNotNull(get(row(server, "CAPSHIFTITEM", "ID", 9001L), "PROFREALIZEDSTART"));
        // the card now offers the exit
        Ui.awaitText("Registrar Saída");
    }

    @Test
    public void startAndEndOfACleaningAreRecorded() {
        openShift(9001L);
        Ui.click("Registrar Início da Limpeza");
        Ui.click("Quarto 202");
        answer("Sim");
        assertContains("Início da limpeza registrado.", answer("OK"));
        // The event is looked up by the place of "Quarto 202" (9102); if it is missing, the
        // assertion message dumps the whole table.
        Map<String, Object> event = row(server, "GLBCLEANEVENT", "IDATTENDANCEPLACE", 9102L);
        assertNotNull(server.store().table("GLBCLEANEVENT").rows.toString(), event);
        assertEquals(9001L, ((Number) get(event, "IDSHIFTITEM")).longValue());
        assertEquals(105L, ((Number) get(event, "IDPROFESSIONAL")).longValue());
        assertNotNull(get(event, "STARTDATE"));
        assertNull(get(event, "ENDDATE"));

        // The menu is rebuilt to reach the end button. The event map read above is checked again
        // afterwards, so the end date is expected in that same stored row.
        Ui.edt(() -> new MainMenuScreen().Ib());
        Ui.click("Registrar Término da Limpeza");
        Ui.click("Quarto 202");
        answer("Sim");
        assertContains("Término da limpeza registrado.", answer("OK"));
        assertNotNull(get(event, "ENDDATE"));
    }

    @Test
    public void checklistItemsAreMarkedDoneAndNotDone() {
        openShift(9001L);
        // A cleaning already started at place 9101 in shift 9001, added straight to the store so
        // the checklist has an event to list.
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("ID", 1L);
        event.put("IDATTENDANCEPLACE", 9101L);
        event.put("IDSHIFTITEM", 9001L);
        event.put("IDPROFESSIONAL", 105L);
        event.put("STARTDATE", new Date());
        synchronized (server.store()) {
            server.store().table("GLBCLEANEVENT").rows.add(event);
        }
        Ui.click("Registrar CheckList");
        Component card = Ui.awaitText("Atividade : Limpeza do piso");

        // done: the first card's "Registrar Realização", its comment screen, then the message
        Ui.click("Registrar Realização");
        answer("Sim");
        // The comment screen is told apart only by its title.
        Ui.await("the comment screen", () -> "Comentários".equals(Ui.current().getTitle()));
        Ui.edt(() -> ((com.codename1.ui.TextArea) Ui.find(k -> k instanceof com.codename1.ui.TextArea && k.isEnabled())).setText("Piso limpo"));
        tap("Confirmar");
        assertContains("Realização da atividade registrada.", answer("OK"));
        Map<String, Object> floor = row(server, "GLBCLEANEVENTDET", "ID", 9301L);
        assertEquals(1, ((Number) get(floor, "CHECKED")).intValue());
        assertNotNull(get(floor, "REALIZEDDATE"));
        assertEquals("Piso limpo", get(floor, "COMMENTS"));
        // The old card reference is replaced by the rebuilt one so the next reload can be
        // detected.
        card = awaitReload(card);
        // the checklist is shown back after its reload: its screen stands still before the next tap
        Ui.awaitIdle();

        // not done: a reason from K_GLB_CLEAN_NOTREALIZCLASSIF and a text
        Ui.click("Registrar Não Realização");
        answer("Sim");
        // the reason is picked in the dialog's constant combo (the comment screen before it has the same title), the text
        // typed in its text area
        Component combo = Ui.await("the justification", () -> Ui.find(k -> ui.Component.wrap(k) instanceof app.pdf.ConstantCombo));
        // Index 1 picks the second constant of the reason combo; the text area found is the first
        // one that is not a text field.
        Ui.edt(() -> {
            ((app.pdf.ConstantCombo) ui.Component.wrap(combo)).selectIndex(1);
            Component area = Ui.find(k -> k instanceof com.codename1.ui.TextArea && !(k instanceof com.codename1.ui.TextField));
            ((com.codename1.ui.TextArea) area).setText("Faltou desinfetante");
        });
        Ui.click("OK");
        assertContains("não realização", answer("OK"));
        // The reason may land on either detail row, so both ids are read and the one carrying the
        // typed comment is kept.
        Map<String, Object> notDone = null;
        for (long id : new long[] {9301L, 9302L}) {
            Map<String, Object> r = row(server, "GLBCLEANEVENTDET", "ID", id);
            if ("Faltou desinfetante".equals(get(r, "COMMENTS"))) {
                notDone = r;
            }
        }
        assertNotNull(notDone);
        assertEquals(0, ((Number) get(notDone, "CHECKED")).intValue());
        assertNull(get(notDone, "REALIZEDDATE"));
        assertNotNull(get(notDone, "NOTREALIZCLASSIF"));
        // the list reloads after each record: the test ends after it (a reload left running hits the next test's server)
        awaitReload(card);
    }

    /** Waits for the checklist's reload (new cards) after its message; returns the new first card's title. */
    private static Component awaitReload(Component before) {
        // The match is by identity: while the same card object is still shown the lambda yields
        // null, so this returns only once a new card with that title exists.
        return Ui.await("the reloaded checklist", () -> {
            Component c = Ui.find(k -> "Atividade : Limpeza do piso".equals(Ui.textOf(k)) && k.isVisible());
            return c != before ? c : null;
        });
    }

    /** The cleaning buttons need an open shift; entry is refused for a future shift and after the end. */
    @Test
    public void cleaningNeedsAnOpenShiftAndEntryKeepsItsTimeRules() {
        Ui.click("Registrar Início da Limpeza");
        assertContains("Realize a entrada em um plantão antes de executar esta operação.", answer("OK"));
        Ui.click("Registrar CheckList");
        assertContains("Realize a entrada em um plantão", answer("OK"));

        synchronized (server.store()) {
            Map<String, Object> tomorrow = new LinkedHashMap<>();
            tomorrow.put("ID", 9010L);
            tomorrow.put("IDPROFESSIONAL", 105L);
            // The table is emptied and this is its only shift. It starts 36 hours ahead
            // (129,600,000 ms), so it lies in the future at any time of day.
            tomorrow.put("PROGRAMMEDSTART", new Date(System.currentTimeMillis() + 36L * 3600 * 1000));
            server.store().table("CAPSHIFTITEM").rows.clear();
            server.store().table("CAPSHIFTITEM").rows.add(tomorrow);
        }
        Ui.click("Plantões do Profissional");
        Ui.click("Registrar Entrada");
        answer("Sim");
        assertContains("Não é permitida a realização do registro de entrada em plantões futuros.", answer("OK"));
        assertNull(get(row(server, "CAPSHIFTITEM", "ID", 9010L), "PROFREALIZEDSTART"));

        synchronized (server.store()) {
            Map<String, Object> over = row(server, "CAPSHIFTITEM", "ID", 9010L);
            // Programmed from 10 hours ago to 1 hour ago (3,600,000 ms), the shift has already
            // ended; "Pesquisar" reloads the list before entry is tried.
            over.put("PROGRAMMEDSTART", new Date(System.currentTimeMillis() - 10L * 3600 * 1000));
            over.put("PROGRAMMEDEND", new Date(System.currentTimeMillis() - 3600 * 1000));
        }
        Ui.click("Pesquisar");
        Ui.click("Registrar Entrada");
        answer("Sim");
        assertContains("para registrar a entrada neste plantão foi atingido", answer("OK"));
        assertNull(get(row(server, "CAPSHIFTITEM", "ID", 9010L), "PROFREALIZEDSTART"));
    }
}
