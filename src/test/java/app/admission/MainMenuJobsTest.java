// The main-menu jobs of app/admission, each opened the way the program opens it and run against the
// stand-in: patient bound to the device, QR code, my patients, my schedule, help, reports, scale.
package app.admission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.codename1.ui.TextArea;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import com.iw.mobile.IwMobileApp;
import org.junit.Test;
import testsupport.Ui;

/**
 * Each test logs in, opens one main-menu job and checks the screen it lands on, mostly by the
 * admission ID that AdmissionScreen holds.
 */
public class MainMenuJobsTest {

    @Test
    public void enterOfTheDeviceBoundPatientOpensItsAdmission() {
        // this device is the equipment 7101, which the stand-in links to admission 5101
        Ui.edt(() -> IwMobileApp.getInstance().saveEquipmentId(7101L));
        // The equipment ID lives in the app singleton, so it is cleared in finally even when an
        // assertion fails; if it stayed set, later logins would go to the bound patient's
        // PatientInfoScreen instead of the main menu.
        try {
            // enter is used rather than login: with a bound equipment, "Entrar" leads to
            // PatientInfoScreen and not to the MainMenuScreen that login waits for.
            AdmissionRun.enter("enfermeira", "enf123");
            AdmissionRun.awaitSettled(PatientInfoScreen.class);
            assertTrue(Ui.shows("Nome: Helena Martins"));
            assertTrue(Ui.shows("Rua dos Ipês, 48 apto 12 Vila Mariana"));
            Ui.click("Entrar");
            AdmissionScreen screen = Ui.awaitScreen(AdmissionScreen.class);
            Ui.awaitText("Helena Martins");
            assertEquals(Long.valueOf(5101L), screen.getAdmissionId());
            assertTrue(Ui.shows("Nº Atendimento: 5101"));
        } finally {
            Ui.edt(() -> IwMobileApp.getInstance().clearEquipmentCache());
        }
    }

    @Test
    public void qrCodeOpensThePatientAndRecordsTheRead() {
        AdmissionRun.login("enfermeira", "enf123");
        // Reads are counted before and after, since the server is started once per run and earlier
        // tests may have added rows for admission 5101.
        int before = AdmissionRun.rows("CAPADMQRCODEREAD", "IDADMISSION", 5101L).size();
        AdmissionRun.tap("QR-Code");
        Ui.await("the QR code prompt", () -> Ui.find(c -> c instanceof TextArea && "QR Code".equals(((TextArea) c).getHint())));
        Ui.type(0, "900601");
        Ui.click("OK");
        AdmissionScreen screen = Ui.awaitScreen(AdmissionScreen.class);
        assertEquals(Long.valueOf(5101L), screen.getAdmissionId());
        List<Map<String, Object>> reads = AdmissionRun.rows("CAPADMQRCODEREAD", "IDADMISSION", 5101L);
        assertEquals(before + 1, reads.size());
        // The newest row holds the code typed, 900601, and professional 101, the ID that the
        // schedule test below also sets on the enfermeira's visit.
        Map<String, Object> read = reads.get(reads.size() - 1);
        assertEquals(900601L, ((Number) read.get("QRCODE")).longValue());
        assertEquals(101L, ((Number) read.get("IDPROFESSIONAL")).longValue());
    }

    @Test
    public void myPatientsListsThePatientsAndOpensOne() {
        AdmissionRun.login("enfermeira", "enf123");
        Ui.click(AdmissionRun.label("TT_My_Patients"));
        Ui.awaitScreen(PatientScreen.class);
        Ui.awaitText("Helena Martins");
        assertTrue(Ui.shows("José da Silva"));
        assertFalse("another professional's patient", Ui.shows("Rui Barbosa Neto"));
        AdmissionRun.tap("Helena Martins");
        AdmissionScreen screen = Ui.awaitScreen(AdmissionScreen.class);
        assertEquals(Long.valueOf(5101L), screen.getAdmissionId());
    }

    @Test
    public void myScheduleShowsTheDaysVisitAndOpensItsPatient() {
        AdmissionRun.login("enfermeira", "enf123");
        // a visit for today, as the agenda would hold it
        Map<String, Object> visit = new LinkedHashMap<>();
        visit.put("ID", 8199L);
        visit.put("IDADMISSION", 5101L);
        visit.put("IDPROFESSIONAL", 101L);
        visit.put("SCHEDULEDATE", new Date());
        visit.put("VISITDAY", today());
        visit.put("DESCRIPTION", "Curativo");
        synchronized (AdmissionRun.server().store()) {
            AdmissionRun.server().store().table("CAPAGENDA").rows.add(visit);
        }
        Ui.click(AdmissionRun.label("TT_My_Schedule"));
        Ui.awaitScreen(Handlers.class);
        // label(null) is today's date in the app's format, so waiting for it waits for the day's
        // list before the visit is looked for.
        Ui.awaitText(AdmissionRun.label(null));
        Ui.await("the visit", () -> Ui.find(c -> Ui.textOf(c) != null && Ui.textOf(c).endsWith("Helena Martins")));
        AdmissionRun.tapEndingWith("Helena Martins");
        AdmissionScreen screen = Ui.awaitScreen(AdmissionScreen.class);
        assertEquals(Long.valueOf(5101L), screen.getAdmissionId());
        assertTrue(Ui.shows("Visita: "));
    }

    @Test
    public void helpOffersTheChannelAndTheManual() {
        AdmissionRun.login("enfermeira", "enf123");
        AdmissionRun.tap("Ajuda");
        Ui.awaitText("Manual de Procedimentos");
        // the channel's address (IW_CHANNEL_URL_CUSTOMER) opens in the browser
        assertEquals("http://127.0.0.1:" + AdmissionRun.server().port() + "/IwRestAPI/resources/canal.html",
                app.family.FamilyRun.opened(() -> Ui.click("Canal Educacional")));
        Ui.click("Fechar");
        Ui.awaitScreen(MainMenuScreen.class);
    }

    @Test
    public void scaleManagementOpensTheTeamSchedulePage() {
        AdmissionRun.login("admin", "admin123");
        Ui.click(" Gestão de Escala");
        // Without a page toggle, "Gestão de Escala" opens TeamSchedulePage, which shows the
        // entries for the gap page and the exit-reversal page.
        Ui.awaitScreen(TeamSchedulePage.class);
        assertTrue(Ui.shows("Registrar Furo de Escala"));
        assertTrue(Ui.shows("Estornar Registro Saída"));
    }

    /**
     * Gives today's midnight in the default time zone: at 14:35:10.250 the four set calls zero the
     * hour, minute, second and millisecond, giving today 00:00:00.000.
     */
    private static Date today() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.set(java.util.Calendar.HOUR_OF_DAY, 0);
        c.set(java.util.Calendar.MINUTE, 0);
        c.set(java.util.Calendar.SECOND, 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
