// Rules of the belongings control against the stand-in: a belonging is stored only with an item (found
// by at least two letters) and a status; a location is corrected only for items of one location, and
// the correction is logged as an occurrence.
package app.belongings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import org.junit.Test;
import testsupport.Ui;

/**
 * Each test logs in again through BelongingsRun.login, which starts the UI and the server only on
 * its first call, so rows written by one test are still in the tables that a later test reads.
 */
public class CareRulesTest {

    @Test
    public void aBelongingNeedsAnItemFoundByTwoLettersAndAStatus() {
        BelongingsRun.login("enfermeira", "enf123");
        BelongingsRun.openPatient(" Controle de Pertences", BelongingsRegisterForm.class, "Cadastro de Pertences",
                PatientSearchPanel.class, "José", "Prontuário: 201", BelongingsForm.class);
        // Confirmar is tapped before any item is picked, so the first refusal is about the missing
        // item; answer waits for a dialog showing the text, taps OK and waits until the text is
        // gone.
        BelongingsRun.tap("Confirmar");
        BelongingsRun.answer("Selecione um pertence para continuar", "OK");
        // A single letter goes into the second editable field (index 1), one letter short of what
        // the search accepts.
        Ui.type(1, "r");
        // The search button is taken as the second child of the text field's parent, the same
        // lookup pickItem uses.
        BelongingsRun.tapAt(Ui.read(() -> Ui.find(c -> c instanceof com.codename1.ui.TextField && "r".equals(Ui.textOf(c))).getParent().getComponentAt(1)));
        BelongingsRun.answer("pelo menos 2 caracteres", "OK");
        // "rel" has three letters, so this search passes; pickItem then waits for the picked name
        // to show with no dialog open.
        BelongingsRun.pickItem("rel", "Relógio de pulso");
        BelongingsRun.tap("Confirmar");
        // With an item but no status, Confirmar is refused a second time.
        BelongingsRun.answer("Selecione o Status para continuar", "OK");
        assertTrue(Ui.current() != null && Ui.awaitScreen(BelongingsForm.class) != null);
        // After the three refusals, no CAPBELONGINGS row exists for admission 5001, so none of
        // them stored anything.
        assertEquals(0, BelongingsRun.rows("CAPBELONGINGS", "IDADMISSION", 5001L).size());
    }

    @Test
    public void aLocationIsCorrectedOnlyForItemsOfOneLocation() {
        BelongingsRun.login("enfermeira", "enf123");
        BelongingsRun.openPatient(" Controle de Pertences", BelongingsRegisterForm.class, "Envio de Pertences",
                PatientSearchPanel.class, "Benedita", "Prontuário: 202", PatientDetailForm.class);
        BelongingsRun.tapContaining("Alterar Localização");
        BelongingsRun.settled(BelongingsScreen.class);
        // Both rows are tapped into the selection before the change is tried, and the change is
        // refused for them.
        BelongingsRun.tap("Óculos de grau");
        BelongingsRun.tap("Bolsa de couro");
        BelongingsRun.tap("Alterar Localização");
        BelongingsRun.answer("Selecione apenas itens de mesma localização.", "OK");
        // The refused change wrote no occurrence for the glasses' row.
        assertEquals(0, BelongingsRun.rows("CAPBELONGINGSEXCEP", "IDBELONGINGS", 80201L).size());
        // The glasses are tapped again before the change is retried, and this time it is accepted.
        BelongingsRun.tap("Óculos de grau");
        BelongingsRun.tap("Alterar Localização");
        BelongingsRun.answer("localização = 'Família' e serão alterados para localização = 'Residente'", "Sim");
        BelongingsRun.answer("Operação concluida!", "OK");
        // After the change, both rows are expected to read LOCATION 0.
        assertEquals(0, ((Number) BelongingsRun.value(BelongingsRun.rows("CAPBELONGINGS", "ID", 80202L).get(0), "LOCATION")).intValue());
        assertEquals(0, ((Number) BelongingsRun.value(BelongingsRun.rows("CAPBELONGINGS", "ID", 80201L).get(0), "LOCATION")).intValue());
        // awaitRows waits for two occurrence rows of 80202 and returns them in table order, so
        // index 1 is the second of them.
        List<Map<String, Object>> logged = BelongingsRun.awaitRows("CAPBELONGINGSEXCEP", "IDBELONGINGS", 80202L, 2);
        assertEquals(7, ((Number) BelongingsRun.value(logged.get(1), "EXCEPTIONTYPE")).intValue());
    }
}
