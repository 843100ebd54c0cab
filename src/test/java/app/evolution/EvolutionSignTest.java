package app.evolution;

import static app.evolution.PartSupport.get;
import static app.evolution.PartSupport.row;
import static app.evolution.PartSupport.tap;
import static app.evolution.PartSupport.answer;
import static app.evolution.PartSupport.assertContains;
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
        // admin signs digitally (DIGITALSIGN 1: the main menu shows "Assin. Digital"), with a certificate PIN
        PartSupport.login(server, "IWCARE", "admin", "admin123");
        Ui.edt(() -> new EvolutionSignPanel(new Session2(-1L, ""), "Evoluções / Assinatura Digital").Ib());
    }

    @After
    public void close() {
        server.stop();
    }

    @Test
    public void theChosenEvolutionIsSigned() {
        Ui.awaitText("ID Evolução: 8003");
        assertTrue(Ui.shows("Antônio Pereira"));
        assertTrue(Ui.shows("ID Evolução: 8004"));
        // the other professionals' patients' evolutions are not listed
        assertFalse(Ui.shows("Benedita Souza"));

        tap("ID Evolução: 8003");
        tap("Assinar");
        // the certificate PIN (the user's CERTIFICATEPIN is 1)
        Ui.await("the PIN screen", () -> Ui.find(k -> k instanceof com.codename1.ui.TextField) != null);
        Ui.type(0, "1234");
        Ui.click(IwMobileApp.getInstance().translate("TT_Confirm"));
        assertContains("Assinatura concluída com sucesso", answer("OK"));

        Map<String, Object> sign = row(server, "CAPDIGITALSIGN", "IDEVOLUTION", 8003L);
        assertNotNull(sign);
        assertEquals(100L, ((Number) get(sign, "IDPROFESSIONAL")).longValue());
        assertEquals("1234", get(sign, "PIN"));
        assertNotNull(get(sign, "SIGNDATE"));
        assertNull(row(server, "CAPDIGITALSIGN", "IDEVOLUTION", 8004L));
        // the list is read again: the signed evolution is gone, the other one stays
        Ui.awaitText("ID Evolução: 8004");
        Ui.await("8003's row to go", () -> Ui.find(k -> "ID Evolução: 8003".equals(Ui.textOf(k))) == null);
    }

    @Test
    public void aWrongPinIsRefused() {
        Ui.awaitText("ID Evolução: 8003");
        tap("ID Evolução: 8003");
        tap("Assinar");
        Ui.await("the PIN screen", () -> Ui.find(k -> k instanceof com.codename1.ui.TextField) != null);
        Ui.type(0, "0000");
        Ui.click(IwMobileApp.getInstance().translate("TT_Confirm"));
        assertContains("PIN inválido.", answer("OK"));
        assertNull(row(server, "CAPDIGITALSIGN", "IDEVOLUTION", 8003L));
    }

    @Test
    public void signingWithoutAChosenRowOnlyAsksForOne() {
        Ui.awaitText("ID Evolução: 8003");
        tap("Assinar");
        assertContains("Selecione uma linha", answer("OK"));
        assertTrue(server.store().table("CAPDIGITALSIGN").rows.isEmpty());
    }
}
