// Laundry control against the stand-in, reached from the main menu's "Controle de Lavanderia": an
// occurrence of a piece of clothing recorded, with an image attached when the app offers it, and the
// images of a piece of clothing opened.
package app.belongings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import app.laundry.ClothExceptionPanel;
import app.laundry.ClothExceptionPanel2;
import app.laundry.ClothImagePanel;
import app.laundry.ClothForm;
import app.laundry.OccurrenceImagePanel;
import app.laundry.ClothingRegistryScreen;
import app.laundry.LaundryScreen2;
import app.laundry.PatientPanel;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import testsupport.Ui;

public class LaundryOccurrenceTest {

    /**
     * Each call logs in as the nurse and walks from the laundry menu entry through the patient
     * search to the screen of type next, which it returns.
     */
    private static <T> T open(String button, String name, String row, Class<T> next) {
        BelongingsRun.login("enfermeira", "enf123");
        return BelongingsRun.openPatient(" Controle de Lavanderia", ClothingRegistryScreen.class, button,
                app.laundry.PatientSearchPanel.class, name, row, next);
    }

    @Test
    public void anOccurrenceOfAPieceOfClothingIsRecordedWithAnImage() {
        open("Lavanderia", "Benedita", "Prontuário: 202", PatientPanel.class);
        // The first "Exibir Ocorrências" is the patient panel's button, matched by part of its
        // text; the second, tapped after "Pijama" is picked, is the list screen's button with that
        // exact text.
        BelongingsRun.tapContaining("Exibir Ocorrências");
        BelongingsRun.settled(LaundryScreen2.class);
        BelongingsRun.tap("Pijama");
        BelongingsRun.tap("Exibir Ocorrências");
        BelongingsRun.settled(ClothExceptionPanel.class);
        // The existing send record must show before "Novo" is tapped.
        Ui.awaitText("Registro de envio à lavanderia por Maria Enfermeira");
        BelongingsRun.tap("Novo");
        BelongingsRun.settled(ClothExceptionPanel2.class);
        BelongingsRun.select("Dano");
        Ui.type(0, "Rasgo na manga");
        BelongingsRun.tap("Confirmar");
        // Two rows are awaited for 80302: the record already listed and the new one, which is
        // second in table order.
        List<Map<String, Object>> occurrences = BelongingsRun.awaitRows("CAPCLOTHEXCEPTION", "IDCLOTH", 80302L, 2);
        Map<String, Object> added = occurrences.get(1);
        assertEquals("Rasgo na manga", BelongingsRun.value(added, "DESCRIPTION"));
        assertEquals(2, ((Number) BelongingsRun.value(added, "CLASSIFICATION")).intValue());
        // the offer to attach images opens the occurrence's images
        BelongingsRun.answer("Deseja anexar imagens à ocorrência ?", "Sim");
        BelongingsRun.settled(OccurrenceImagePanel.class);
        // addPicture counts the nurse's GLBIMAGE rows first and returns once there is one more.
        BelongingsRun.addPicture("Adic. Imagem");
        // The new image is tied to the occurrence by IDREFERENCE, which equals the occurrence
        // row's ID.
        Map<String, Object> image = BelongingsRun.awaitRows("GLBIMAGE", "IDREFERENCE", BelongingsRun.value(added, "ID"), 1).get(0);
        // The image's bytes are looked up under "GLBIMAGE/" followed by the image row's ID.
        assertNotNull(BelongingsRun.file(BelongingsRun.value(image, "ID")));
    }

    @Test
    public void theImagesOfAPieceOfClothingOpen() {
        open("Lavanderia", "Benedita", "Prontuário: 202", PatientPanel.class);
        BelongingsRun.tapContaining("Enviar à Lavanderia");
        BelongingsRun.settled(LaundryScreen2.class);
        BelongingsRun.tap("Cobertor");
        BelongingsRun.tap("Imagens");
        BelongingsRun.settled(ClothImagePanel.class);
        // "Voltar" must lead back to the list screen that the images were opened from.
        BelongingsRun.tap("Voltar");
        BelongingsRun.settled(LaundryScreen2.class);
    }
}
