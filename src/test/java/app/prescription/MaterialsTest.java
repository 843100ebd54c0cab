// Materials and medicines of the checks: consumption with a lot read by the scanner stand-in, loss
// with its cost centre, the insulin dose from the last glucose reading with the lot typed in, and
// the materials already recorded.
package app.prescription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import org.junit.Test;
import testsupport.Ui;

/**
 * Drives the care check's material and medicine entries through the UI as the logged-in nurse,
 * then checks what was recorded in the check's local cache or, after a sync, in the test server's
 * tables. Each test starts with PrescriptionRun.openCareCheck, which logs in on a freshly started
 * server under a new profile, so the cache starts empty. It then opens a slot's schedule detail
 * for a patient and runs an entry of "Ações". The tests cover consumption from a scanned label, a
 * loss with quantity and cost centre, an insulin dose taken from the last glucose reading, the
 * list of recorded materials and the loss list's header. Only the loss test synchronizes and reads
 * the server.
 */
public class MaterialsTest {

    @Test
    public void consumptionTakesTheLotOfTheScannedLabel() {
        // The list is kept because PrescriptionRun.local reads the cache through its controller.
        ScheduleListScreen2 list = PrescriptionRun.openCareCheck();
        PrescriptionRun.openDetail(PrescriptionRun.slot(30104), "Francisca Oliveira");
        // action first taps each named card to select it, then opens "Ações" and presses the entry
        // until the dialog closes.
        PrescriptionRun.action("Consumo de Mat/Med", "Ceftriaxona 1g frasco-ampola");
        Ui.awaitScreen(MedicationListScreen.class);
        PrescriptionRun.tap("Seringa descart\u00e1vel 10ml");
        // nth 1 picks the second visible match: the second exact match if there is one, otherwise
        // the second text containing the words, since the count restarts for the looser pass.
        PrescriptionRun.tap("Registrar Consumo", 1);
        Ui.awaitScreen(MedicationEntryScreen.class);
        // GS1 label: material 40102, item 50102, valid until 12/2028, sequence 1, quantity 1.00
        PrescriptionRun.scan("]d20100000000940102" + "1050102~17202812211~30000100");
        // The entry screen shows item 50102 with the lot S1010 decoded from the label, and that
        // lot is what PRODUCER must hold below.
        PrescriptionRun.awaitShows("50102|BD|S1010");
        PrescriptionRun.tap("Adicionar \u00e0 Lista");
        PrescriptionRun.tap("Salvar");
        // The save goes to the local cache only, as the message says; a server row appears only
        // after list.controller.sync(), as in the loss test.
        PrescriptionRun.awaitShows("Registro gravado em cache com sucesso.");
        // ok presses OK again and again while the same dialog stays on show, so a press lost
        // during the dialog's arrival is retried.
        PrescriptionRun.ok();
        Ui.awaitScreen(MedicationListScreen.class);
        // local returns the first matching cache row with its column names upper-cased, which is
        // why the keys read PRODUCER and REALIZEDQUANTITY.
        Map<String, Object> used = PrescriptionRun.local(list, "MCAPPRESCRIPMATMEDEX", "IDPRESCRIPSCHED = 30105");
        assertEquals("S1010", used.get("PRODUCER"));
        // A delta of 0.0 demands exactly 1.0; reading through Number accepts whatever numeric type
        // the cache returns.
        assertEquals(1.0, ((Number) used.get("REALIZEDQUANTITY")).doubleValue(), 0.0);
        assertEquals(1, ((Number) PrescriptionRun.local(list, "MCAPPRESCRIPSCHED", "IDPRESCRIPSCHED = 30104").get("NPMATCHECKED")).intValue());
    }

    @Test
    public void lossRecordsItsQuantityAndCostCentre() {
        ScheduleListScreen2 list = PrescriptionRun.openCareCheck();
        PrescriptionRun.openDetail(PrescriptionRun.slot(30104), "Francisca Oliveira");
        // A loss is reached through "Checar / Realizar" on the card and then "Perda" on the check
        // screen, not as an action of its own like consumption.
        PrescriptionRun.action("Checar / Realizar", "Ceftriaxona 1g frasco-ampola");
        Ui.awaitScreen(PrescriptionCheckScreen2.class);
        PrescriptionRun.tap("Perda");
        Ui.awaitScreen(MedicationListScreen.class);
        PrescriptionRun.tap("Seringa descart\u00e1vel 10ml");
        PrescriptionRun.tap("Registrar Perda", 1);
        Ui.awaitScreen(QuantityCostCenterDialog.class);
        // typeInto sets the text directly on the nearest editable field, without key presses or
        // focus changes.
        PrescriptionRun.typeInto("Quantidade", "1");
        // pick taps the text-less icon label beside "Centro de Custo" to open its options, then
        // taps the option by its text.
        PrescriptionRun.pick("Centro de Custo", "Farm\u00e1cia Central");
        PrescriptionRun.tap("Confirmar");
        PrescriptionRun.awaitShows("Registro de perda registrado!");
        PrescriptionRun.ok();
        Ui.awaitScreen(MedicationListScreen.class);
        Map<String, Object> lost = PrescriptionRun.local(list, "MCAPPRESCRIPMATMEDEX", "IDPRESCRIPSCHED = 30105");
        // Both the id and the name of the chosen cost centre must be copied into the loss row.
        assertEquals(30002L, ((Number) lost.get("IDCOSTCENTER")).longValue());
        assertEquals("Farm\u00e1cia Central", lost.get("COSTCENTERNAME"));
        // The sync has to report success before the server table is read.
        assertTrue(list.controller.sync());
        // rows copies the server's matching rows while holding the store's lock; exactly one row
        // means the loss was sent once.
        assertEquals(1, PrescriptionRun.rows("CAPPRESCRIPMATMEDEX", "IDCOSTCENTER", 30002L).size());
    }

    @Test
    public void insulinTakesTheDoseOfTheLastGlucoseReading() {
        ScheduleListScreen2 list = PrescriptionRun.openCareCheck();
        PrescriptionRun.openDetail(PrescriptionRun.slot(30109), "Francisca Oliveira");
        // With no card names given, no card is selected before "Consumo de Mat/Med" is pressed.
        PrescriptionRun.action("Consumo de Mat/Med");
        Ui.awaitScreen(MedicationListScreen.class);
        // glucose 182 mg/dL an hour and a half ago falls in "151 - 200 mg/dL Aplicar 2 UI"
        PrescriptionRun.awaitShows("Administrar: 2 UI");
        PrescriptionRun.tap("Insulina Regular 100 UI/ml");
        PrescriptionRun.tap("Registrar Consumo");
        Ui.awaitScreen(MaterialConsumptionScreen.class);
        // The consumption screen repeats the reading the dose was derived from, naming where it
        // was measured.
        PrescriptionRun.awaitShows("\u00daltima Medi\u00e7\u00e3o (Filial Centro): 182");
        // the lot typed in "Editar Fabricante"
        PrescriptionRun.tapIconNear("Lote Fabricante", 1);
        // Ui.type(0, ...) fills the first text field of the lot form.
        Ui.awaitScreen(LotEntryForm.class);
        Ui.type(0, "IN442");
        // The first icon button beside the same label then takes the typed lot, and the test waits
        // until the lot's producer name appears.
        PrescriptionRun.tapIconNear("Lote Fabricante");
        PrescriptionRun.awaitShows("Lilly");
        Ui.sleep(1000);
        // The quantity in units matches the dose shown on the list, 2 UI.
        PrescriptionRun.typeInto("Qtde. Apontada (UI)", "2");
        PrescriptionRun.tap("Continuar");
        Ui.awaitScreen(MaterialConsumptionScreen.class);
        PrescriptionRun.tap("Adicionar \u00e0 Lista");
        PrescriptionRun.tap("Salvar");
        PrescriptionRun.awaitShows("Registro gravado em cache com sucesso.");
        PrescriptionRun.ok();
        Ui.awaitScreen(MedicationListScreen.class);
        Map<String, Object> used = PrescriptionRun.local(list, "MCAPPRESCRIPMATMEDEX", "IDPRESCRIPSCHED = 30109");
        // A typed lot ends up in PRODUCER just as the scanned lot S1010 does in the consumption
        // test.
        assertEquals("IN442", used.get("PRODUCER"));
        assertEquals(2.0, ((Number) used.get("REALIZEDQUANTITY")).doubleValue(), 0.0);
    }

    @Test
    public void recordedMaterialsShowTheirLots() {
        PrescriptionRun.openCareCheck();
        PrescriptionRun.openDetail(PrescriptionRun.slot(30103), "Francisca Oliveira");
        PrescriptionRun.action("Consumo de Mat/Med");
        Ui.awaitScreen(MedicationListScreen.class);
        PrescriptionRun.tap("Dipirona S\u00f3dica 500mg comprimido");
        PrescriptionRun.tap("Mostrar Materiais Apontados");
        Ui.awaitScreen(MaterialListScreen.class);
        PrescriptionRun.awaitShows("Lote: L2301A");
        assertTrue(Ui.shows("Fabricante: EMS"));
        assertTrue(Ui.shows("Qtde. Apontada(cp): 1.0"));
        // The lot label is kept so the test can tell afterwards whether it is still on show.
        com.codename1.ui.Component lot = Ui.awaitText("Lote: L2301A");
        PrescriptionRun.tap("Ver detalhes");
        // The details count as closed once the label or any of its ancestors, walked up through
        // getParent until null, is no longer visible.
        Ui.await("the details closed", () -> {
            for (com.codename1.ui.Component k = lot; k != null; k = k.getParent()) {
                if (!k.isVisible()) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void lossListKeepsThePatientHeaderAboveItsHint() {
        PrescriptionRun.openCareCheck();
        PrescriptionRun.openDetail(PrescriptionRun.slot(30104), "Francisca Oliveira");
        PrescriptionRun.action("Checar / Realizar", "Ceftriaxona 1g frasco-ampola");
        Ui.awaitScreen(PrescriptionCheckScreen2.class);
        PrescriptionRun.tap("Perda");
        Ui.awaitScreen(MedicationListScreen.class);
        PrescriptionRun.awaitShows("Pressione o item para registrar perda.");
        // The header's text holds "] " just before the patient's name, and shows matches a
        // substring, so the name must come right after the bracket.
        assertTrue(Ui.shows("] Francisca Oliveira"));
    }
}
