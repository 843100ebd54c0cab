// The jobs of the prescription list's action menu (app/prescription2, the online prescription editor),
// reached the way the program reaches them (AdmissionScreen "Prescrição", the list, its action menu) and
// run against the stand-in, whose tables are checked afterwards.
package app.prescription2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import testsupport.Ui;

public class PrescriptionJobsTest {
    // Admission 5003 (Antônio Pereira, patient of the prescriber admin): prescription 40001 open,
    // 40002 released, signed and delivered by the pharmacy, with a version; 40003 in edition by enfermeira.

    @After
    public void leave() {
        PrescriptionRun.leave();
    }

    @Test
    public void releaseAndSignFromTheActionMenu() {
        PrescriptionRun.openList(5003L);
        PrescriptionRun.action(40001L, "Liberar");
        Ui.awaitScreen(PrescriptionPanel.class);
        Ui.awaitText(" liberada");
        assertNotNull(PrescriptionRun.row("CAPPRESCRIPTION", 40001L).get("MEDICALLIBERATION"));
        PrescriptionRun.action(40001L, "Assinar");
        Ui.awaitScreen(PrescriptionPanel.class);
        Ui.awaitText("assinada");
        Map<String, Object> p = PrescriptionRun.row("CAPPRESCRIPTION", 40001L);
        assertEquals(1, ((Number) p.get("MEDICALSIGNED")).intValue());
        assertEquals(100L, ((Number) p.get("IDPROFSIGN")).longValue());
        PrescriptionRun.action(40001L, "Estornar Liberação");
        Ui.awaitScreen(PrescriptionPanel.class);
        Ui.awaitText("não liberada");
        assertNull(PrescriptionRun.row("CAPPRESCRIPTION", 40001L).get("MEDICALLIBERATION"));
    }

    @Test
    public void versionsListTheEditionsAndSignTheLatest() {
        PrescriptionRun.openList(5003L);
        PrescriptionRun.action(40002L, "Versões");
        Ui.awaitScreen(PrescriptionFrame.class);
        Ui.awaitText("Versão 0 (ID=40002)");
        Ui.awaitText("Versão 1 (ID=40501)");
        Object signed = PrescriptionRun.row("CAPPRESCRIPEDITION", 40501L).get("MEDICALSIGNEDDATE");
        PrescriptionRun.tap("Versão 1 (ID=40501)");
        PrescriptionRun.press("Assinatura");
        // version 1 was signed by its editor (admin); "Assinatura" gives it the signature's date, now
        Ui.await("the version's signature date", () -> !signed.equals(PrescriptionRun.row("CAPPRESCRIPEDITION", 40501L).get("MEDICALSIGNEDDATE")));
        assertEquals(1, ((Number) PrescriptionRun.row("CAPPRESCRIPEDITION", 40501L).get("MEDICALSIGNED")).intValue());
    }

    @Test
    public void ccidShowsTheAntimicrobialOfThePrescription() {
        PrescriptionRun.openList(5003L);
        PrescriptionRun.action(40002L, "CCID");
        Ui.awaitScreen(AntimicrobialControl.class);
        PrescriptionRun.awaitShows("Ceftriaxona 1 g frasco-ampola");
        // its link to event 40801 shows the event's site; the prescription's own card is pending
        PrescriptionRun.awaitShows("Sitio: Trato urin\u00e1rio");
        // "Associar" with that event settles the pending card, so the screen can be left
        PrescriptionRun.tap("Sitio: ");
        PrescriptionRun.press("Associar");
        com.codename1.ui.Component event = Ui.await("the event", () -> Ui.find(c -> Ui.textOf(c) != null
                && Ui.textOf(c).startsWith("Trato urin\u00e1rio (") && c.isVisible()));
        PrescriptionRun.tapAt(event);
        Ui.awaitScreen(AntimicrobialControl.class);
        Ui.await("the pending card to go", () -> Ui.find(c -> "Sitio: ".equals(Ui.textOf(c))) == null);
        PrescriptionRun.awaitShows("Sitio: Trato urin\u00e1rio");
        PrescriptionRun.press("Sair");
        Ui.awaitScreen(PrescriptionWindow.class);
    }

    @Test
    public void aNewCcidEventTakesTheSiteTappedAndLinksTheAntimicrobial() {
        PrescriptionRun.openList(5003L);
        PrescriptionRun.action(40002L, "CCID");
        Ui.awaitScreen(AntimicrobialControl.class);
        PrescriptionRun.linkToANewEvent("Pulmonar");
        // the new link, as the old one, names the antimicrobial
        Ui.await("both links named", () -> Ui.all().stream().filter(c -> c.isVisible()
                && "40203 - Ceftriaxona 1 g frasco-ampola".equals(Ui.textOf(c))).count() == 2);
        List<Map<String, Object>> events = PrescriptionRun.rows("CAPINFECTEVENT", "LOCALINFECTION", 2);
        assertEquals(1, events.size());
        assertEquals(1, PrescriptionRun.rows("CAPINFECTEVENTMED", "IDINFECTEVENT", events.get(0).get("ID")).size());
        PrescriptionRun.press("Sair");
        Ui.awaitScreen(PrescriptionWindow.class);
    }

    @Test
    public void specialSchedulesOfAnItemAreTypedAndSaved() {
        PrescriptionRun.openList(5003L);
        PrescriptionRun.openEditor(40001L);
        PrescriptionRun.tap("Item 1 - Medicamento");
        PrescriptionRun.press("Editar");
        Ui.awaitScreen(PrescriptionFrequencyDialog.class);
        PrescriptionRun.tapField("Frequ\u00eancia");
        PrescriptionRun.tap("Hor\u00e1rios especiais");
        PrescriptionRun.press("Salvar");
        // a custom frequency (negative level): its hours and doses are asked for before the item is kept
        Ui.awaitScreen(ValueListPanel.class);
        Ui.type(0, "08:00");
        com.codename1.ui.Component check = Ui.await("the check button", () -> Ui.find(c -> c instanceof com.codename1.ui.Button
                && ((com.codename1.ui.Button) c).getIcon() != null && "".equals(((com.codename1.ui.Button) c).getText())));
        Ui.press(check);
        Ui.awaitScreen(PrescriptionPanel3.class);
        Ui.awaitText("Item 1 - Medicamento *");
        PrescriptionRun.tap("Salvar");
        Ui.awaitText("Item 1 - Medicamento");
        Map<String, Object> item = PrescriptionRun.row("CAPPRESCRIPITEM", 40101L);
        assertEquals(40304L, ((Number) item.get("IDFREQUENCY")).longValue());
        assertEquals("08:00|1.0|", item.get("CUSTOMFREQUENCY"));
    }

    @Test
    public void hoursRefusedOnSaveAreNotKeptWhenTheDialogIsClosed() {
        PrescriptionRun.openList(5003L);
        PrescriptionRun.openEditor(40001L);
        PrescriptionRun.tap("Item 1 - Medicamento");
        PrescriptionRun.press("Editar");
        Ui.awaitScreen(PrescriptionFrequencyDialog.class);
        PrescriptionRun.tapField("Frequ\u00eancia");
        PrescriptionRun.tap("Hor\u00e1rios especiais");
        PrescriptionRun.press("Salvar");
        Ui.awaitScreen(ValueListPanel.class);
        Ui.type(0, "8h");
        // the check button, then (last) the close button
        List<com.codename1.ui.Component> icons = Ui.read(() -> Ui.all().stream().filter(c -> c instanceof com.codename1.ui.Button
                && ((com.codename1.ui.Button) c).getIcon() != null && "".equals(((com.codename1.ui.Button) c).getText())
                && c.isVisible()).collect(java.util.stream.Collectors.toList()));
        Ui.press(icons.get(0));
        PrescriptionRun.answer("OK");
        Ui.awaitScreen(ValueListPanel.class);
        PrescriptionRun.settle();
        Ui.press(icons.get(icons.size() - 1));
        Ui.awaitScreen(PrescriptionPanel3.class);
        Ui.awaitText("Item 1 - Medicamento *");
        PrescriptionRun.tap("Salvar");
        Ui.awaitText("Item 1 - Medicamento");
        assertNull(PrescriptionRun.row("CAPPRESCRIPITEM", 40101L).get("CUSTOMFREQUENCY"));
    }
}
