// Belongings control against the stand-in, reached from the main menu's "Controle de Pertences": a
// belonging registered with its main image, and one sent to the family.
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
 * Two tests register or send a belonging and check the rows written; one changes a system
 * parameter in the server's store, and one opens the help text of the send menu.
 */
public class BelongingsJobsTest {

    @Test
    public void aBelongingIsRegisteredWithItsMainImage() {
        BelongingsRun.login("enfermeira", "enf123");
        BelongingsRun.openPatient(" Controle de Pertences", BelongingsRegisterForm.class, "Cadastro de Pertences",
                PatientSearchPanel.class, "José", "Prontuário: 201", BelongingsForm.class);
        BelongingsRun.pickItem("rel", "Relógio de pulso");
        BelongingsRun.select("Ativo");
        // Field index 2 is the description field, the value that is checked later as DESCRIPTION.
        Ui.type(2, "Relógio dourado");
        BelongingsRun.addPicture("Imagem Principal");
        BelongingsRun.tap("Confirmar");
        // The belonging row is awaited by admission 5001, and its SCBELONGINGS must be 80101, the
        // item picked with "rel".
        Map<String, Object> belonging = BelongingsRun.awaitRows("CAPBELONGINGS", "IDADMISSION", 5001L, 1).get(0);
        assertEquals(80101L, ((Number) BelongingsRun.value(belonging, "SCBELONGINGS")).longValue());
        assertEquals("Relógio dourado", BelongingsRun.value(belonging, "DESCRIPTION"));
        // The main image id is awaited on its own, re-reading the row until IDIMAGEMAIN has a
        // value; the file of that id must then exist.
        Object image = Ui.await("the main image", () -> BelongingsRun.value(BelongingsRun.rows("CAPBELONGINGS", "IDADMISSION", 5001L).get(0), "IDIMAGEMAIN"));
        assertNotNull(BelongingsRun.file(image));
        // the registration ends back on the patient search
        BelongingsRun.settled(PatientSearchPanel.class);
    }

    @Test
    public void aSingleEnterpriseUserOfTwoBranchesPicksOneToSearch() {
        // SYS_MULTI_ENTERPRISE at its default ("0"), and admin linked to two health providers
        standin.Table parameters = BelongingsRun.server().store().table("IFRPARAMETER");
        // The parameter row is changed in place in the server's store; put returns the old value,
        // which the finally block writes back so other tests see the original setting.
        Map<String, Object> parameter = parameters.rows.stream()
                .filter(r -> "SYS_MULTI_ENTERPRISE".equals(r.get(parameters.column("NAME")))).findFirst().get();
        Object value = parameter.put(parameters.column("PARAMVALUE"), "0");
        try {
            BelongingsRun.login("admin", "admin123");
            // With SYS_MULTI_ENTERPRISE at "0" and two health providers linked to admin, the route
            // picks "Filial Centro" before the search for "José".
            BelongingsRun.openPatient(" Controle de Pertences", BelongingsRegisterForm.class, "Envio de Pertences",
                    PatientSearchPanel.class, "Filial Centro", "José", "Prontuário: 201", PatientDetailForm.class);
        } finally {
            parameter.put(parameters.column("PARAMVALUE"), value);
        }
    }

    @Test
    public void theSendMenusHelpShowsItsText() {
        BelongingsRun.login("enfermeira", "enf123");
        BelongingsRun.openPatient(" Controle de Pertences", BelongingsRegisterForm.class, "Envio de Pertences",
                PatientSearchPanel.class, "Benedita", "Prontuário: 202", PatientDetailForm.class);
        BelongingsRun.tap("Ajuda");
        // The help opens the TextEditPanel of the admission package, and its text must name both
        // send actions.
        BelongingsRun.settled(app.admission.TextEditPanel.class);
        assertTrue(Ui.shows("Enviar à Família e Enviar ao Residente registram"));
    }

    @Test
    public void aBelongingIsSentToTheFamily() {
        BelongingsRun.pickSentToFamily("Óculos de grau");
        // only what is with the resident can go to the family
        assertFalse(Ui.shows("Bolsa de couro"));
        BelongingsRun.tap("Enviar à Família");
        BelongingsRun.answer("Confirmar envio à família ?", "Sim");
        BelongingsRun.answer("Operação concluida!", "OK");
        // After the send, belonging 80201 has LOCATION 1, and a CAPBELONGINGSEXCEP row with
        // EXCEPTIONTYPE 0 records it.
        assertEquals(1, ((Number) BelongingsRun.value(BelongingsRun.rows("CAPBELONGINGS", "ID", 80201L).get(0), "LOCATION")).intValue());
        List<Map<String, Object>> logged = BelongingsRun.awaitRows("CAPBELONGINGSEXCEP", "IDBELONGINGS", 80201L, 1);
        assertEquals(0, ((Number) BelongingsRun.value(logged.get(0), "EXCEPTIONTYPE")).intValue());
    }
}
