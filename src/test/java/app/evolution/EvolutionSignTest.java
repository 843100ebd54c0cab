package app.evolution;

import static app.evolution.PartSupport.get;
import static app.evolution.PartSupport.row;
import static app.evolution.PartSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import api.Session2;
import com.iw.mobile.IwMobileApp;
import standin.StandInServer;
import testsupport.Server;
import testsupport.Ui;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * "Assin. Digital": the evolutions waiting for the user's signature (172/-83) and their signing
 * (BOSetDigitalSign.SignEvolutionMobile after the PIN), opened as the main menu opens it.
 */
public class EvolutionSignTest {
    private StandInServer server;

    @Before
    public void open() throws Exception {
        Ui.start();
        server = Server.start();
        PartSupport.login(server, "IWCARE", "enfermeira", "enf123");
        Ui.edt(() -> new EvolutionSignPanel(new Session2(-1L, ""), "Evoluções / Assinatura Digital").Ib());
    }

    @After
    public void close() {
        server.stop();
    }

    @Test
    public void theChosenEvolutionIsSigned() {
        Ui.awaitText("Benedita Souza");
        assertTrue(Ui.shows("José da Silva"));
        // Antônio Pereira's evolution belongs to another professional's patient
        assertFalse(Ui.shows("Antônio Pereira"));

        tap("Benedita Souza");
        tap("Assinar");
        // the certificate PIN (the user's CERTIFICATEPIN is 1)
        Ui.await("the PIN screen", () -> Ui.find(k -> k instanceof com.codename1.ui.TextField) != null);
        Ui.type(0, "1234");
        Ui.click(IwMobileApp.getInstance().translate("TT_Confirm"));
        assertTrue(Ui.answerDialog("OK").contains("Assinatura concluída com sucesso"));

        Map<String, Object> sign = row(server, "CAPDIGITALSIGN", "IDEVOLUTION", 8002L);
        assertNotNull(sign);
        assertEquals(101L, ((Number) get(sign, "IDPROFESSIONAL")).longValue());
        assertEquals("1234", get(sign, "PIN"));
        assertNull(row(server, "CAPDIGITALSIGN", "IDEVOLUTION", 8001L));
        // the list is read again: the signed evolution is gone, the other one stays
        Ui.awaitText("José da Silva");
        Ui.await("Benedita's row to go", () -> !Ui.shows("Benedita Souza"));
    }

    @Test
    public void signingWithoutAChosenRowOnlyAsksForOne() {
        Ui.awaitText("Benedita Souza");
        tap("Assinar");
        assertTrue(Ui.answerDialog("OK").contains("Selecione uma linha"));
        assertTrue(server.store().table("CAPDIGITALSIGN").rows.isEmpty());
    }
}
