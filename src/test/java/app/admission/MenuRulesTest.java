// Rules and error paths the main-menu jobs rest on: a QR code of no patient (or not a number), the
// buttons a profile gets, a report run without a report chosen, a bound patient not in care.
package app.admission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.codename1.ui.TextArea;
import com.iw.mobile.IwMobileApp;
import org.junit.Test;
import testsupport.Ui;

/**
 * Each test logs in and drives the main menu through AdmissionRun; the last one also binds an
 * equipment id to the device, which its finally block clears again so later tests start unbound.
 */
public class MenuRulesTest {

    @Test
    public void qrCodeOfNoPatientOrNotANumberOpensNothingAndRecordsNothing() {
        AdmissionRun.login("enfermeira", "enf123");
        // The row count of CAPADMQRCODEREAD for professional 101 is read before any scan, so the
        // final assert proves that neither failed scan added a read.
        int before = AdmissionRun.rows("CAPADMQRCODEREAD", "IDPROFESSIONAL", 101L).size();
        // "123456" is a number that matches no patient, and "casa-5101" is not a number at all, so
        // the two scans expect two different messages.
        scan("123456");
        NotificationJobsTest.answer("Nenhum paciente associado a este QR-Code foi encontrado.");
        scan("casa-5101");
        NotificationJobsTest.answer("Erro ao executar pesquisa de paciente.");
        // Waiting for MainMenuScreen checks that both failures leave the user on the menu and open
        // no patient.
        Ui.awaitScreen(MainMenuScreen.class);
        assertEquals(before, AdmissionRun.rows("CAPADMQRCODEREAD", "IDPROFESSIONAL", 101L).size());
    }

    @Test
    public void deliveryProfileGetsTheDeliveriesInPlaceOfTheScheduleAndNoQrCode() {
        AdmissionRun.login("entregador", "ent123");
        Ui.awaitText(AdmissionRun.label("TT_DeliveryMulti"));
        // The absence checks are made only after the deliveries caption has shown, so the menu is
        // already built when they run.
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
        // "Confirmar" disappears while the branch list is open, so the second tap on "Filial
        // Centro" picks the entry and brings back ConfirmationScreen.
        Ui.await("the list of branches", () -> !AdmissionRun.showsNow("Confirmar"));
        AdmissionRun.tap("Filial Centro");
        AdmissionRun.awaitSettled(ConfirmationScreen.class);
        AdmissionRun.tap("Confirmar");
        AdmissionRun.awaitSettled(HealthReportScreen.class);
        // "Visitas programadas" is awaited only to know the report list has loaded; no report is
        // tapped before "Executar", which must answer "Selecione um relatório.".
        Ui.await("the reports", () -> AdmissionRun.showsNow("Visitas programadas"));
        AdmissionRun.tap("Executar");
        NotificationJobsTest.answer("Selecione um relatório.");
    }

    @Test
    public void boundPatientNotInCareIsRefused() {
        // the device is the equipment 7102, linked to admission 5103 (discharged)
        Ui.edt(() -> IwMobileApp.getInstance().saveEquipmentId(7102L));
        try {
            // The equipment id is saved before entering, so the admission bound to equipment 7102
            // is checked at entry and refused with its number in the message.
            AdmissionRun.enter("enfermeira", "enf123");
            NotificationJobsTest.answer("Nr. Admissão 5103 não está em atendimento");
            // Ui.read inspects the current screen, which must not be PatientInfoScreen after the
            // refusal.
            assertFalse(Ui.read(() -> ui.Component.wrap(Ui.current()) instanceof PatientInfoScreen));
        } finally {
            Ui.edt(() -> IwMobileApp.getInstance().clearEquipmentCache());
        }
    }

    /** QR-Code, the code typed as the desktop scanner asks for it. */
    private static void scan(String code) {
        // The menu must be settled before the tap, and the prompt is found by its TextArea hint
        // "QR Code", so the typing goes into field 0 of that prompt.
        AdmissionRun.awaitSettled(MainMenuScreen.class);
        AdmissionRun.tap("QR-Code");
        Ui.await("the QR code prompt", () -> Ui.find(c -> c instanceof TextArea && "QR Code".equals(((TextArea) c).getHint())));
        Ui.type(0, code);
        Ui.click("OK");
    }
}
