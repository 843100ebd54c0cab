// Laundry control against the stand-in, reached from the main menu's "Controle de Lavanderia": a piece
// of clothing registered with its main image (ClothForm, opened by the search of mode 0), and one sent
// to the laundry.
package app.belongings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.laundry.ClothExceptionPanel;
import app.laundry.ClothExceptionPanel2;
import app.laundry.ClothForm;
import app.laundry.ClothImagePanel;
import app.laundry.ClothingRegistryScreen;
import app.laundry.LaundryScreen2;
import app.laundry.PatientPanel;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import testsupport.Ui;

public class LaundryJobsTest {

    private static <T> T open(String button, String name, String row, Class<T> next) {
        BelongingsRun.login("enfermeira", "enf123");
        return BelongingsRun.openPatient(" Controle de Lavanderia", ClothingRegistryScreen.class, button,
                app.laundry.PatientSearchPanel.class, name, row, next);
    }

    /**
     * The module is left as a user leaves it, to the login screen: back (the back key) to a screen with a way out,
     * the patient panel's "Sair" or the "Sair" of "Ajustes"; its screens, still shown, would otherwise
     * come back over the next test's login.
     */
    @After
    public void leave() {
        for (int i = 0; i < 5 && !Ui.read(() -> BelongingsRun.showing("Sair") || BelongingsRun.showing("Ajustes")); i++) {
            com.codename1.ui.Form shown = Ui.read(Ui::current);
            Ui.later(() -> shown.getBackCommand().actionPerformed(new com.codename1.ui.events.ActionEvent(shown)));
            Ui.await("the screen left", () -> Ui.current() != shown);
        }
        if (Ui.read(() -> BelongingsRun.showing("Sair"))) {
            BelongingsRun.tap("Sair");
            BelongingsRun.answer("sair para tela de in\u00edcio", "Sim");
        } else {
            BelongingsRun.tap("Ajustes");
            BelongingsRun.tap("Sair");
        }
        Ui.awaitScreen(app.admission.LoginScreen.class);
    }

    @Test
    public void aPieceOfClothingIsRegisteredWithItsMainImage() {
        open("Cadastro de Roupas", "José", "Prontuário: 201", ClothForm.class);
        BelongingsRun.pickItem("cob", "Cobertor");
        BelongingsRun.select("Ativa");
        Ui.type(2, "Cobertor xadrez");
        BelongingsRun.addPicture("Imagem Principal");
        BelongingsRun.tap("Confirmar");
        Map<String, Object> cloth = BelongingsRun.awaitRows("CAPCLOTH", "IDADMISSION", 5001L, 1).get(0);
        assertEquals(80154L, ((Number) BelongingsRun.value(cloth, "SCCLOTH")).longValue());
        assertEquals("Cobertor xadrez", BelongingsRun.value(cloth, "DESCRIPTION"));
        Object image = Ui.await("the main image", () -> BelongingsRun.value(BelongingsRun.rows("CAPCLOTH", "IDADMISSION", 5001L).get(0), "IDIMAGEMAIN"));
        assertNotNull(BelongingsRun.file(image));
        // the registration ends back on the patient search
        BelongingsRun.settled(app.laundry.PatientSearchPanel.class);
    }

    @Test
    public void aCodeTypedWithASpaceAfterItIsRegistered() {
        open("Cadastro de Roupas", "José", "Prontuário: 201", ClothForm.class);
        // code and name typed without a search, the keyboard leaving a space after the code
        Ui.type(0, "80155 ");
        Ui.type(1, "Meias de lã");
        BelongingsRun.select("Ativa");
        Ui.type(2, "Meias de lã cinza");
        BelongingsRun.tap("Confirmar");
        Map<String, Object> cloth = BelongingsRun.awaitRows("CAPCLOTH", "DESCRIPTION", "Meias de lã cinza", 1).get(0);
        assertEquals(80155L, ((Number) BelongingsRun.value(cloth, "SCCLOTH")).longValue());
        BelongingsRun.settled(app.laundry.PatientSearchPanel.class);
    }

    @Test
    public void theLaundryMenusHelpShowsItsText() {
        open("Lavanderia", "Benedita", "Prontuário: 202", PatientPanel.class);
        BelongingsRun.tap("Ajuda");
        BelongingsRun.settled(app.admission.TextEditPanel.class);
        assertTrue(Ui.shows("Enviar à Lavanderia e Enviar ao Residente registram"));
    }

    @Test
    public void aPieceOfClothingIsSentToTheLaundry() {
        open("Lavanderia", "Benedita", "Prontuário: 202", PatientPanel.class);
        BelongingsRun.tapContaining("Enviar à Lavanderia");
        BelongingsRun.settled(LaundryScreen2.class);
        BelongingsRun.tap("Cobertor");
        // only what is with the resident can go to the laundry
        assertFalse(Ui.shows("Pijama"));
        BelongingsRun.tap("Enviar à Lavanderia");
        BelongingsRun.answer("lavanderia ?", "Sim");
        BelongingsRun.answer("Operação concluida!", "OK");
        assertEquals(1, ((Number) BelongingsRun.value(BelongingsRun.rows("CAPCLOTH", "ID", 80301L).get(0), "LOCATION")).intValue());
        List<Map<String, Object>> logged = BelongingsRun.awaitRows("CAPCLOTHEXCEPTION", "IDCLOTH", 80301L, 1);
        assertEquals(0, ((Number) BelongingsRun.value(logged.get(0), "EXCEPTIONTYPE")).intValue());
    }
}
