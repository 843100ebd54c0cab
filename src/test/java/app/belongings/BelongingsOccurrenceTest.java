// Belongings control against the stand-in, reached from the main menu's "Controle de Pertences": an
// occurrence of a belonging recorded, with an image attached when the app offers it, and the images of a
// belonging opened.
package app.belongings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import org.junit.Test;
import testsupport.Ui;

/**
 * The first test adds an occurrence to "Bolsa de couro" (belonging 80202) and attaches an image to
 * it; the second opens the images of a belonging sent to the family and goes back.
 */
public class BelongingsOccurrenceTest {

    @Test
    public void anOccurrenceOfABelongingIsRecordedWithAnImage() {
        BelongingsRun.login("enfermeira", "enf123");
        BelongingsRun.openPatient(" Controle de Pertences", BelongingsRegisterForm.class, "Envio de Pertences",
                PatientSearchPanel.class, "Benedita", "Prontuário: 202", PatientDetailForm.class);
        BelongingsRun.tapContaining("Exibir Ocorrências");
        BelongingsRun.settled(BelongingsScreen.class);
        BelongingsRun.tap("Bolsa de couro");
        // The first "Exibir Ocorrências" only opens BelongingsScreen; "Bolsa de couro" is then
        // chosen and the second tap opens the occurrences of that belonging.
        BelongingsRun.tap("Exibir Ocorrências");
        BelongingsRun.settled(BelongingsExceptionPanel.class);
        // A send record already exists for this belonging, so the occurrence added is the second
        // row, awaited as 2 rows and read as index 1.
        Ui.awaitText("Registro de envio à família em 10/01 por Maria Enfermeira");
        BelongingsRun.tap("Novo");
        BelongingsRun.settled(BelongingsExceptionPanel2.class);
        BelongingsRun.select("Dano");
        Ui.type(0, "Alça rompida");
        BelongingsRun.tap("Confirmar");
        List<Map<String, Object>> occurrences = BelongingsRun.awaitRows("CAPBELONGINGSEXCEP", "IDBELONGINGS", 80202L, 2);
        Map<String, Object> added = occurrences.get(1);
        assertEquals("Alça rompida", BelongingsRun.value(added, "DESCRIPTION"));
        // The classification "Dano" chosen above is stored as CLASSIFICATION 2.
        assertEquals(2, ((Number) BelongingsRun.value(added, "CLASSIFICATION")).intValue());
        assertTrue(BelongingsRun.value(added, "CREATIONDATE") != null);
        // the offer to attach images opens the occurrence's images
        BelongingsRun.answer("Deseja anexar imagens à ocorrência ?", "Sim");
        BelongingsRun.settled(ImagePanel.class);
        BelongingsRun.addPicture("Adic. Imagem");
        // The image is found through its IDREFERENCE, which is the occurrence's ID, and the file
        // for that image's ID must exist.
        Map<String, Object> image = BelongingsRun.awaitRows("GLBIMAGE", "IDREFERENCE", BelongingsRun.value(added, "ID"), 1).get(0);
        assertNotNull(BelongingsRun.file(BelongingsRun.value(image, "ID")));
    }

    @Test
    public void theImagesOfABelongingOpen() {
        BelongingsRun.pickSentToFamily("Óculos de grau");
        BelongingsRun.tap("Imagens");
        BelongingsRun.settled(BelongingImagePanel.class);
        // "Voltar" must lead from BelongingImagePanel back to BelongingsScreen.
        BelongingsRun.tap("Voltar");
        BelongingsRun.settled(BelongingsScreen.class);
    }
}
