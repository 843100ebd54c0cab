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
            screen = new EvolutionScreen(5001L, null);
            screen.Ib();
        });
        // the page's browser (its native view) is made once the screen shows, and placed on the window once laid out: a
        // screen shown before that cannot take it off (the simulator keeps a picture of the view it takes off, at its size: none)
        Ui.await("the form's browser", () -> {
            com.codename1.ui.BrowserComponent b = screen.getForm().getBrowserPeer();
            return b.getComponentCount() > 0 && b.getComponentAt(0).getWidth() > 0 && b.getComponentAt(0).getHeight() > 0;
        });
        Ui.await("the browser's view on the window", EvolutionFormTest::browserViewPlaced);
    }

    /** Whether a browser's native view (JavaFX's panel in the simulator's window) shows with its size. */
    private static boolean browserViewPlaced() {
        for (java.awt.Window w : java.awt.Window.getWindows()) {
            if (browserViewPlaced(w)) {
                return true;
            }
        }
        return false;
    }

    private static boolean browserViewPlaced(java.awt.Container c) {
        for (java.awt.Component k : c.getComponents()) {
            if (k instanceof javafx.embed.swing.JFXPanel ? k.isShowing() && k.getWidth() > 0 && k.getHeight() > 0
                    : k instanceof java.awt.Container && browserViewPlaced((java.awt.Container) k)) {
                return true;
            }
        }
        return false;
    }

    @After
    public void close() {
        server.stop();
    }

    @Test
    public void theTemplateFillsTheFormAndAPartialSaveComesBack() throws Exception {
        final SelectionController form = screen.getForm();
        assertFalse(form.isTemplateLoaded());
        final Map<String, RecordSet> template = IwMobileApp.getInstance().getOnlineService().getTemplateByIdTextSync(8501L, 8601L, 5001L);
        Ui.edt(() -> form.fillFromTemplate(template, IwMobileApp.getInstance().getActiveService().getRefreshToken()));
        assertTrue(form.isTemplateLoaded());
        assertEquals("8501", form.getFichaId());
        assertEquals("5001", form.getPatientId());
        // the image variable, whose file goes up with the evolution
        assertEquals(Arrays.asList("iwvar_foto"), form.getKeys());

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

    /** What the user types in the page (its $scope.variables) is what the form reads; an image opens its chooser. */
    @Test
    public void thePageReportsTypedValuesAndOpensTheImageChooser() throws Exception {
        final SelectionController form = screen.getForm();
        final Map<String, RecordSet> template = IwMobileApp.getInstance().getOnlineService().getTemplateByIdTextSync(8501L, 8601L, 5001L);
        HashMap<String, String> before = new HashMap<>();
        before.put("iwvar_temperatura", "36,5");
        final int[] loads = new int[1];
        Ui.edt(() -> {
            // the form's listeners hear each page it has shown
            form.addListener(e -> loads[0]++);
            form.fillFromTemplate(template, "");
            form.setValues(before);
        });
        Ui.await("the page", () -> loads[0] >= 1);
        // the page shows the value set, and a value typed in it comes back
        awaitPage("the page", form, "callback.onSuccess(document.querySelector('[ng-model=\"variables.iwvar_temperatura\"]').value)", "36,5");
        run(form, "var e=document.querySelector('[ng-model=\"variables.iwvar_pressao\"]');e.value='13x9';e.dispatchEvent(new Event('input'));callback.onSuccess('ok')");
        Ui.await("the typed value", () -> "13x9".equals(form.getValues().get("iwvar_pressao")));
        assertEquals("36,5", form.getValues().get("iwvar_temperatura"));
        // values set again (as the image and PDF choosers do) update the page in place: it still reports what is typed
        final int pages = loads[0];
        Ui.edt(() -> form.setValues(new HashMap<>(form.getValues())));
        run(form, "var e=document.querySelector('[ng-model=\"variables.iwvar_pressao\"]');e.value='14x9';e.dispatchEvent(new Event('input'));callback.onSuccess('ok')");
        Ui.await("the value typed again", () -> "14x9".equals(form.getValues().get("iwvar_pressao")));
        assertEquals("the page is not loaded again", pages, loads[0]);

        run(form, "document.querySelector('img').click();callback.onSuccess('ok')");
        Ui.awaitScreen(app.pdf.ImageChooserPanel.class);
    }

    /** Runs JavaScript in the form's page and returns what it hands to callback.onSuccess. */
    private static String run(SelectionController form, String js) {
        return form.getBrowserPeer().executeAndWait(js).getValue();
    }

    /** Waits up to 60 s for the page's answer to the JavaScript to be the expected one. */
    private static void awaitPage(String what, SelectionController form, String js, String expected) {
        long end = System.currentTimeMillis() + 60000;
        String got = null;
        while (System.currentTimeMillis() < end) {
            try {
                got = run(form, js);
                if (expected.equals(got)) {
                    return;
                }
            } catch (RuntimeException notYet) {
                got = notYet.getMessage();
            }
            Ui.sleep(200);
        }
        throw new AssertionError("timed out waiting for " + what + ": " + got);
    }

    /**
     * An evolution added online (evolutions/add, as EvolutionForm posts it with the form's values)
     * is stored and then waits in the signature list of the patient's professional (172/-83).
     */
    @Test
    public void anEvolutionAddedOnlineWaitsForItsSignature() throws Exception {
        final SelectionController form = screen.getForm();
        final Map<String, RecordSet> template = IwMobileApp.getInstance().getOnlineService().getTemplateByIdTextSync(8501L, 8601L, 5001L);
        HashMap<String, String> typed = new HashMap<>();
        typed.put("iwvar_pressao", "12x8");
        typed.put("iwvar_texto", "Curativo trocado.");
        Ui.edt(() -> {
            form.fillFromTemplate(template, "");
            form.setValues(typed);
        });
        java.util.Date start = new java.util.Date(System.currentTimeMillis() - 30 * 60000L);
        Map<String, RecordSet> result = IwMobileApp.getInstance().getActiveService().searchAdvanced(0, start, new java.util.Date(),
                5001L, 8501L, 8601L, null, 0, 0, 0L, "", -1, "", 0, 0, new java.util.ArrayList<Long>(), new java.util.Date(),
                new java.util.ArrayList<Long>(), 0L, 0L, form.getValues(), form.getKeys(), form.getAdditionalKeys(), null);
        long id = Long.parseLong(result.get("rsAddedEvolution").rows.get(0).fields.get(0).asString());
        Map<String, Object> added = PartSupport.row(server, "CAPEVOLUTION", "ID", id);
        assertEquals(5001L, ((Number) PartSupport.get(added, "IDADMISSION")).longValue());
        assertEquals(8501L, ((Number) PartSupport.get(added, "IDTEMPLATE")).longValue());

        // the signature list of the patient's professional (the logged-in enfermeira) now holds it
        Ui.edt(() -> new EvolutionSignPanel(new api.Session2(-1L, ""), "Evoluções / Assinatura Digital").Ib());
        Ui.awaitText("ID Evolução: " + id);
    }
}
