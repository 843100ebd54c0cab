// Jobs of app/delivery and app/gas, through the patient's screen (AdmissionScreen) as the program
// opens them: the Mat/Med delivery write-off (DeliveryRegistrationScreen), the kit material
// consumption (MaterialKitPanel), the pending gas recharges and a new recharge (RechargeScreen,
// GasRefillPanel), checked on what the screens show and on the stand-in's tables.
package app.equipment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.delivery.ClassificationDialog;
import app.delivery.DeliveryRegistrationScreen;
import app.delivery.MaterialKitPanel;
import app.delivery.TrafficStartPanel;
import app.delivery.QuantityDialog;
import app.gas.GasRefillPanel;
import app.gas.RechargeScreen;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import testsupport.Ui;

/**
 * Every test opens admission 90010 and then one care entry by its menu label, drives the screen
 * through CareRun and Ui, and checks both the message the user answers and the rows written to the
 * tables.
 */
public class DeliveryGasJobsTest {

    @Test
    public void registerDelivery() {
        // The flow runs in this order: protocol lookup, field entry, "Validar", PDF attachment,
        // then "Salvar". The checks on MATPRINTPROTOCOL row 90951 expect WRITEOFF 1, the typed
        // receiver name and the package count taken from field 0.
        CareRun.openPatient(90010);
        CareRun.openCare("Entrega Mat/Med", DeliveryRegistrationScreen.class);
        CareRun.typeProtocol("90951");
        CareRun.awaitShows("90951");
        // Field 0 takes the number of packages and field 1 the receiver's name, because the later
        // asserts expect PACKAGESDELIVERED 2 and RECEIVEDNAME equal to these two inputs.
        Ui.type(0, "2");
        Ui.type(1, "Carlos Gomes");
        CareRun.press("Validar");
        // No dialog is answered after validating protocol 90951, unlike the divergent and
        // foreign-protocol cases below. The flow goes straight on to attaching the PDF.
        CareRun.settle();
        CareRun.press("Anexar PDF");
        CareRun.choose(CareRun.pdf("Protocolo 90951"));
        CareRun.press("Salvar");
        String said = CareRun.answer("OK");
        assertTrue(said, said.contains("Protocolo salvo com sucesso."));
        Map<String, Object> row = CareRun.rows("MATPRINTPROTOCOL", "ID", 90951L).get(0);
        assertEquals(1, ((Number) CareRun.cell(row, "WRITEOFF")).intValue());
        assertEquals("Carlos Gomes", CareRun.cell(row, "RECEIVEDNAME"));
        assertEquals(2, ((Number) CareRun.cell(row, "PACKAGESDELIVERED")).intValue());
        // IDPROFWRITEOFF is expected to hold 101, a value that is not typed anywhere on this
        // screen.
        assertEquals(101L, ((Number) CareRun.cell(row, "IDPROFWRITEOFF")).longValue());
        // the attached PDF page, uploaded for the protocol
        assertEquals(1, CareRun.rows("GLBIMAGE", "IDREFERENCE", 90951L).size());
    }

    @Test
    public void helpIsLeftByItsOk() {
        CareRun.openPatient(90010);
        CareRun.openCare("Entrega Mat/Med", DeliveryRegistrationScreen.class);
        // The loop runs twice to prove that the help can be reopened once its OK has brought the
        // registration screen back. In each pass the MessageDialog with "Scan PDF" must appear,
        // and then the registration screen again.
        for (int i = 0; i < 2; i++) {
            CareRun.press("Ajuda");
            Ui.awaitScreen(app.admission.MessageDialog.class);
            CareRun.awaitShows("Scan PDF");
            // OK runs the back command that "Ajuda" sets after showing the text
            CareRun.press("OK");
            Ui.awaitScreen(DeliveryRegistrationScreen.class);
        }
    }

    @Test
    public void consumeKitMaterial() {
        CareRun.openPatient(90010);
        CareRun.openCare("Consumo de Kit", MaterialKitPanel.class);
        // The balance must read 20.0 PCT before any input. After 4 units are consumed the same
        // line must read 16.0 PCT, since 20.0 - 4.0 = 16.0.
        CareRun.awaitShows("Saldo: 20.0 PCT");
        // a material with no balance is not offered
        assertTrue(!Ui.shows("Atadura de crepe"));
        CareRun.tap("Gaze estéril");
        // Tapping a material opens QuantityDialog, and settle lets it finish opening before field
        // 0 is typed into.
        Ui.awaitScreen(QuantityDialog.class);
        CareRun.settle();
        Ui.type(0, "4");
        CareRun.press("Confirmar");
        Ui.awaitScreen(MaterialKitPanel.class);
        // the quantity is taken once the dialog's show has returned: its row shows it
        Ui.awaitText("4.0");
        CareRun.press("Salvar");
        String said = CareRun.answer("OK");
        assertTrue(said, said.contains("Operação concluída"));
        // Exactly one movement is expected for destination admission 90010. It must have quantity
        // 4.0, material 90741, source area 90701 and MOVTYPE 33.
        List<Map<String, Object>> moves = CareRun.rows("MATMATERIALMOV", "IDADMISSIONDEST", 90010L);
        assertEquals(1, moves.size());
        assertEquals(4.0, ((Number) CareRun.cell(moves.get(0), "QUANTITY")).doubleValue(), 0.001);
        assertEquals(90741L, ((Number) CareRun.cell(moves.get(0), "SCMATERIAL")).longValue());
        assertEquals(90701L, ((Number) CareRun.cell(moves.get(0), "IDSTOAREASOURCE")).longValue());
        assertEquals(33, ((Number) CareRun.cell(moves.get(0), "MOVTYPE")).intValue());
        // the balances read again: the consumption is out of the storage area
        CareRun.awaitShows("Saldo: 16.0 PCT");
    }

    @Test
    public void requestGasRecharge() {
        CareRun.openPatient(90010);
        CareRun.openCare("Recarga de Gases", RechargeScreen.class);
        // The pending list must already show the 10 L oxygen recharge before "Novo" is pressed.
        // After saving, a 3 L entry is expected to be listed.
        CareRun.awaitShows("Recarga cilindro O2 10 L");
        CareRun.press("Novo");
        Ui.awaitScreen(GasRefillPanel.class);
        CareRun.settle();
        // Service 90601 is chosen before the refill list, whose entries belong to the chosen
        // service. Refill 90612 is then the code the saved rows are looked up by.
        CareRun.chooseList("Serviço", 90601L);
        // the refill codes of the service supplied to the patient (the flow meter left out)
        CareRun.chooseList("Recarga", 90612L);
        // Date field 0 gets day(1, 15) and text field 0 gets the multiplicity 2. The first saved
        // row's DUEDATE and MULTIPLICITY must equal these two inputs.
        CareRun.setDate(0, CareRun.day(1, 15));
        Ui.type(0, "2");
        CareRun.press("Salvar");
        String said = CareRun.answer("OK");
        assertTrue(said, said.contains("Operação concluída"));
        // one recharge per unit of the multiplicity
        List<Map<String, Object>> rows = CareRun.rows("CAPGASRECHARGE", "SCGASREFILL", 90612L);
        // With multiplicity 2, two CAPGASRECHARGE rows for refill 90612 are expected. The first
        // one must be linked to gas supply 90662.
        assertEquals(2, rows.size());
        assertEquals(90662L, ((Number) CareRun.cell(rows.get(0), "IDGASSUPPLY")).longValue());
        assertEquals(2, ((Number) CareRun.cell(rows.get(0), "MULTIPLICITY")).intValue());
        assertEquals(CareRun.day(1, 15), CareRun.cell(rows.get(0), "DUEDATE"));
        Ui.awaitScreen(RechargeScreen.class);
        CareRun.awaitShows("Recarga cilindro O2 3 L");
    }

    @Test
    public void registerDivergentDelivery() {
        CareRun.openPatient(90010);
        CareRun.openCare("Entrega Mat/Med", DeliveryRegistrationScreen.class);
        CareRun.typeProtocol("90952");
        CareRun.awaitShows("90952");
        // one volume printed on the protocol, two arrived: the user goes on with a divergence
        Ui.type(0, "2");
        Ui.type(1, "Carlos Gomes");
        CareRun.press("Validar");
        // The mismatch question is answered with the translated "TT_Yes" label, fetched through
        // Ui.read. Answering it is what lets the registration go on to the divergence fields.
        String said = CareRun.answer(Ui.read(() -> com.iw.mobile.IwMobileApp.getInstance().translate("TT_Yes")));
        assertTrue(said, said.contains("não corresponde ao nº de volumes do protocolo"));
        // the divergence's classification and text (the second "Digitar", beside "Divergência:")
        com.codename1.ui.Component divergence = Ui.read(() -> {
            // The loop keeps overwriting last, so it ends on the final "Digitar" in the order
            // Ui.all() returns. If no component has that text, null is passed to tapAt.
            com.codename1.ui.Component last = null;
            for (com.codename1.ui.Component c : Ui.all()) {
                if ("Digitar".equals(Ui.textOf(c))) {
                    last = c;
                }
            }
            return last;
        });
        CareRun.tapAt(divergence);
        Ui.awaitScreen(ClassificationDialog.class);
        CareRun.settle();
        // The option at index 1 is picked with no label filter, and the divergence text goes into
        // field 0. After OK the registration screen must show "Item faltante" for the chosen
        // classification.
        CareRun.chooseOption(null, 1);
        Ui.type(0, "Chegou um volume a mais, do protocolo seguinte");
        CareRun.press("OK");
        Ui.awaitScreen(DeliveryRegistrationScreen.class);
        CareRun.awaitShows("Item faltante");
        // the protocol asks for the temperature on arrival (FREEZECONTROL 1)
        Ui.type(2, "4.5");
        CareRun.press("Anexar PDF");
        CareRun.choose(CareRun.pdf("Protocolo 90952"));
        CareRun.press("Salvar");
        said = CareRun.answer("OK");
        assertTrue(said, said.contains("Protocolo salvo com sucesso."));
        Map<String, Object> row = CareRun.rows("MATPRINTPROTOCOL", "ID", 90952L).get(0);
        // CLAIMREGISTER 1 and CLAIMDESCRIPTION record the divergence, and TEMPAFTER holds the 4.5
        // typed into field 2. WRITEOFF 1 shows that a divergent protocol is still written off.
        assertEquals(1, ((Number) CareRun.cell(row, "CLAIMREGISTER")).intValue());
        assertEquals("Chegou um volume a mais, do protocolo seguinte", CareRun.cell(row, "CLAIMDESCRIPTION"));
        assertEquals(4.5, ((Number) CareRun.cell(row, "TEMPAFTER")).doubleValue(), 0.001);
        assertEquals(1, ((Number) CareRun.cell(row, "WRITEOFF")).intValue());
    }

    @Test
    public void startTraffic() {
        // Typing list 90960 on TrafficStartPanel must list protocol 90952. After the start is
        // registered, both 90951 and 90952 must have WRITEOFFDELIVERY 1 and a non-null
        // DELIVERYDATE.
        CareRun.openPatient(90010);
        CareRun.openCare("Entrega Mat/Med", DeliveryRegistrationScreen.class);
        CareRun.press("Protocolos");
        Ui.awaitScreen(TrafficStartPanel.class);
        CareRun.typeProtocol("90960");
        CareRun.awaitShows("90952");
        CareRun.press("Registrar Início de Trafego");
        String said = CareRun.answer("OK");
        assertTrue(said, said.contains("Registrado o início de tráfego com sucesso."));
        for (long id : new long[] {90951L, 90952L}) {
            Map<String, Object> row = CareRun.rows("MATPRINTPROTOCOL", "ID", id).get(0);
            assertEquals(1, ((Number) CareRun.cell(row, "WRITEOFFDELIVERY")).intValue());
            assertTrue(CareRun.cell(row, "DELIVERYDATE") != null);
        }
    }

    @Test
    public void aTrafficListTypedWithATrailingSpaceLoads() {
        CareRun.openPatient(90010);
        CareRun.openCare("Entrega Mat/Med", DeliveryRegistrationScreen.class);
        CareRun.press("Protocolos");
        Ui.awaitScreen(TrafficStartPanel.class);
        // The trailing space must not stop the list from loading. The same protocol 90952 must
        // appear as it does for "90960".
        CareRun.typeProtocol("90960 ");
        CareRun.awaitShows("90952");
    }

    @Test
    public void protocolOfAnotherPatientRefused() {
        CareRun.openPatient(90010);
        CareRun.openCare("Entrega Mat/Med", DeliveryRegistrationScreen.class);
        // protocol 9301 is José da Silva's (admission 5001)
        CareRun.typeProtocol("9301");
        CareRun.awaitShows("9301");
        // Validating a protocol that belongs to another admission must report "Nº de Protocolo
        // inválido". "Salvar" must then refuse with the validate-first message, and row 9301 must
        // keep WRITEOFF 0.
        Ui.type(0, "2");
        Ui.type(1, "Carlos Gomes");
        CareRun.press("Validar");
        String said = CareRun.answer("OK");
        assertTrue(said, said.contains("Nº de Protocolo inválido"));
        CareRun.press("Salvar");
        said = CareRun.answer("OK");
        assertTrue(said, said.contains("Faça a validação do protocolo antes de continuar."));
        Map<String, Object> row = CareRun.rows("MATPRINTPROTOCOL", "ID", 9301L).get(0);
        assertEquals(0, ((Number) CareRun.cell(row, "WRITEOFF")).intValue());
    }
}
