package app.evolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import api.RecordSet;
import app.pdf.SelectionController;
import com.iw.mobile.IwMobileApp;
import standin.StandInServer;
import testsupport.Server;
import testsupport.Ui;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The evolution form: EvolutionScreen's HTML form controller filled from the template the server
 * gives (evolutions/getTemplateByIdText), its variables, and the partial save of the screen.
 */
public class EvolutionFormTest {
    private StandInServer server;
    private EvolutionScreen screen;

    @Before
    public void open() throws Exception {
        Ui.start();
        server = Server.start();
        PartSupport.login(server, "IWCARE", "enfermeira", "enf123");
        Ui.edt(() -> {
            screen = new EvolutionScreen(8001L, null);
            screen.Ib();
        });
    }

    @After
    public void close() {
        server.stop();
    }

    @Test
    public void theTemplateFillsTheFormAndAPartialSaveComesBack() throws Exception {
        final SelectionController form = screen.getForm();
        assertFalse(form.isTemplateLoaded());
        final Map<String, RecordSet> template = IwMobileApp.getInstance().getRestClient().getTemplateByIdTextSync(8501L, 8601L, 5001L);
        Ui.edt(() -> form.fillFromTemplate(template, IwMobileApp.getInstance().getActiveService().getRefreshToken()));
        assertTrue(form.isTemplateLoaded());
        assertEquals("8501", form.getFichaId());
        assertEquals(Arrays.asList("iwvar_pressao", "iwvar_temperatura", "iwvar_texto"), form.getKeys());

        HashMap<String, String> typed = new HashMap<>();
        typed.put("iwvar_pressao", "12x8");
        typed.put("iwvar_texto", "Paciente estável, sem queixas.");
        Ui.edt(() -> {
            form.setValues(typed);
            screen.savePartialData();
            form.setValues(new HashMap<>());
        });
        assertTrue(form.getValues().isEmpty());
        Ui.edt(() -> screen.loadPartialData());
        assertEquals(typed, form.getValues());
    }
}
