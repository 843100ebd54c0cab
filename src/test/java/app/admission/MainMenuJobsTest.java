// The main-menu jobs of app/admission, each opened the way the program opens it and run against the
// stand-in: patient bound to the device, QR code, my patients, my schedule, help, reports, scale.
package app.admission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.codename1.ui.TextArea;
import com.iw.mobile.IwMobileApp;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import testsupport.Ui;

public class MainMenuJobsTest {

    @Test
    public void enterOfTheDeviceBoundPatientOpensItsAdmission() {
        // this device is the equipment 7101, which the stand-in links to admission 5101
        Ui.edt(() -> IwMobileApp.getInstance().saveEquipmentId(7101L));
        try {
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
        int before = AdmissionRun.rows("CAPADMQRCODEREAD", "IDADMISSION", 5101L).size();
        AdmissionRun.tap("QR-Code");
        Ui.await("the QR code prompt", () -> Ui.find(c -> c instanceof TextArea && "QR Code".equals(((TextArea) c).getHint())));
        Ui.type(0, "900601");
        Ui.click("OK");
        AdmissionScreen screen = Ui.awaitScreen(AdmissionScreen.class);
        assertEquals(Long.valueOf(5101L), screen.getAdmissionId());
        List<Map<String, Object>> reads = AdmissionRun.rows("CAPADMQRCODEREAD", "IDADMISSION", 5101L);
        assertEquals(before + 1, reads.size());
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
        assertTrue(Ui.shows("Canal Educacional"));
        Ui.click("Fechar");
        Ui.awaitScreen(MainMenuScreen.class);
    }

    @Test
    public void scaleManagementOpensTheTeamSchedulePage() {
        AdmissionRun.login("admin", "admin123");
        Ui.click(" Gestão de Escala");
        Ui.awaitScreen(TeamSchedulePage.class);
        assertTrue(Ui.shows("Registrar Furo de Escala"));
        assertTrue(Ui.shows("Estornar Registro Saída"));
    }

    private static Date today() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.set(java.util.Calendar.HOUR_OF_DAY, 0);
        c.set(java.util.Calendar.MINUTE, 0);
        c.set(java.util.Calendar.SECOND, 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    // Rules and error paths the main-menu jobs rest on: a QR code of no patient (or not a number), the
    // buttons a profile gets, a report run without a report chosen, a bound patient not in care.
    @Test
    public void qrCodeOfNoPatientOrNotANumberOpensNothingAndRecordsNothing() {
        AdmissionRun.login("enfermeira", "enf123");
        int before = AdmissionRun.rows("CAPADMQRCODEREAD", "IDPROFESSIONAL", 101L).size();
        scan("123456");
        NotificationJobsTest.answer("Nenhum paciente associado a este QR-Code foi encontrado.");
        scan("casa-5101");
        NotificationJobsTest.answer("Erro ao executar pesquisa de paciente.");
        Ui.awaitScreen(MainMenuScreen.class);
        assertEquals(before, AdmissionRun.rows("CAPADMQRCODEREAD", "IDPROFESSIONAL", 101L).size());
    }

    @Test
    public void deliveryProfileGetsTheDeliveriesInPlaceOfTheScheduleAndNoQrCode() {
        AdmissionRun.login("entregador", "ent123");
        Ui.awaitText(AdmissionRun.label("TT_DeliveryMulti"));
        assertFalse(Ui.shows(AdmissionRun.label("TT_My_Schedule")));
        assertFalse(Ui.shows("QR-Code"));
        assertTrue(Ui.shows("Sincr. Offline"));
    }

    @Test
    public void reportIsRunOnlyForAChosenReport() {
        AdmissionRun.login("enfermeira", "enf123");
        Ui.click(" Relatórios Gerenciais");
        AdmissionRun.awaitSettled(ConfirmationScreen.class);
        AdmissionRun.tap("Filial Centro");
        Ui.await("the list of branches", () -> !AdmissionRun.showsNow("Confirmar"));
        AdmissionRun.tap("Filial Centro");
        AdmissionRun.awaitSettled(ConfirmationScreen.class);
        AdmissionRun.tap("Confirmar");
        AdmissionRun.awaitSettled(HealthReportScreen.class);
        Ui.await("the reports", () -> AdmissionRun.showsNow("Visitas programadas"));
        AdmissionRun.tap("Executar");
        NotificationJobsTest.answer("Selecione um relatório.");
    }

    @Test
    public void boundPatientNotInCareIsRefused() {
        // the device is the equipment 7102, linked to admission 5103 (discharged)
        Ui.edt(() -> IwMobileApp.getInstance().saveEquipmentId(7102L));
        try {
            AdmissionRun.enter("enfermeira", "enf123");
            NotificationJobsTest.answer("Nr. Admissão 5103 não está em atendimento");
            assertFalse(Ui.read(() -> ui.Component.wrap(Ui.current()) instanceof PatientInfoScreen));
        } finally {
            Ui.edt(() -> IwMobileApp.getInstance().clearEquipmentCache());
        }
    }

    /** QR-Code, the code typed as the desktop scanner asks for it. */
    private static void scan(String code) {
        AdmissionRun.awaitSettled(MainMenuScreen.class);
        AdmissionRun.tap("QR-Code");
        Ui.await("the QR code prompt", () -> Ui.find(c -> c instanceof TextArea && "QR Code".equals(((TextArea) c).getHint())));
        Ui.type(0, code);
        Ui.click("OK");
    }

    // "Meus pacientes" by sector: the branch and sector chosen in ServiceSectorPanel list the patients of
    // that sector (medicalRecord/admissions/parameterized2).
    @Test
    public void patientsOfTheSectorChosenAreListed() {
        AdmissionRun.login("enfermeira", "enf123");
        Ui.click(AdmissionRun.label("TT_My_Patients"));
        AdmissionRun.awaitSettled(PatientScreen.class);
        Ui.await("the patients", () -> AdmissionRun.showsNow("José da Silva"));
        Ui.click("Setor");
        AdmissionRun.awaitSettled(ServiceSectorPanel.class);
        choose("Filial / Serviço", "Filial Centro");
        choose("Setor", "Atendimento Domiciliar");
        AdmissionRun.tap("Pesquisar");
        AdmissionRun.awaitSettled(PatientScreen.class);
        Ui.await("the sector's patients", () -> AdmissionRun.showsNow("Helena Martins") && !AdmissionRun.showsNow("José da Silva"));
        assertFalse(Ui.shows("Benedita Souza"));
    }

    /**
     * Opens the list of a field -- tapping the entry it shows, or the empty field ("Selecione um
     * item...") -- and picks the entry in it.
     */
    private static void choose(String caption, String entry) {
        Ui.await("the field " + caption, () -> AdmissionRun.showsNow(caption));
        if (Ui.shows(entry)) {
            AdmissionRun.tap(entry);
        } else {
            // the field under the caption: the last empty one
            AdmissionRun.tapAt(Ui.await("the empty field", () -> {
                com.codename1.ui.Component last = null;
                for (com.codename1.ui.Component c : Ui.all()) {
                    if (c instanceof com.codename1.ui.TextArea && c.isVisible()
                            && "Selecione um item...".equals(((com.codename1.ui.TextArea) c).getHint())) {
                        last = c;
                    }
                }
                return last;
            }));
        }
        Ui.await("the entries", () -> AdmissionRun.showsNow(entry) && !AdmissionRun.showsNow("Pesquisar"));
        AdmissionRun.tap(entry);
        AdmissionRun.awaitSettled(ServiceSectorPanel.class);
    }

    // The user's own reports ("Meus relatórios", ReportsDialog) and the initial instructions
    // (InstructionsScreen), each from the "Ajustes" menu of a list screen (here the visit's consults).
    @Test
    public void myReportsListTheUsersReports() {
        openSettings();
        Ui.click(AdmissionRun.label("TT_My_Reports"));
        AdmissionRun.awaitSettled(ReportsDialog.class);
        Ui.await("the user's reports", () -> AdmissionRun.showsNow("Produção mensal") && AdmissionRun.showsNow("Visitas realizadas"));
        assertTrue(!Ui.shows("403"));
    }

    @Test
    public void initialInstructionsShowAndClose() {
        openSettings();
        Ui.click(AdmissionRun.label("TT_INIT_INSTRUCTIONS"));
        AdmissionRun.awaitSettled(InstructionsScreen.class);
        Ui.click(AdmissionRun.label("TT_Close"));
        AdmissionRun.awaitSettled(ConsultSchedulePanel.class);
    }

    /** Minha agenda, Helena's visit, "Adicionar agenda", then its "Ajustes". */
    private static void openSettings() {
        AdmissionRun.login("enfermeira", "enf123");
        Ui.click(AdmissionRun.label("TT_My_Schedule"));
        AdmissionRun.awaitSettled(Handlers.class);
        AdmissionRun.openVisitOf("Helena Martins");
        AdmissionRun.awaitSettled(AdmissionScreen.class);
        Ui.click(AdmissionRun.label("TT_AddAgenda"));
        AdmissionRun.awaitSettled(ConsultSchedulePanel.class);
        AdmissionRun.tap("Ajustes");
        Ui.await("the menu", () -> AdmissionRun.showsNow("Modo on-line ativo"));
        Ui.sleep(500);
    }
}
