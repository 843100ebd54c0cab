// Jobs of app/equipment, through the patient's screen (AdmissionScreen) as the program opens them:
// the rented equipment (RentalScreen: add through EquipmentPickerScreen, release) and the disposable
// materials (RentalMaterialsPanel), checked on what the screens show and on the stand-in's tables.
package app.equipment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import org.junit.Test;
import testsupport.Ui;

/**
 * Every test opens admission 90010 and one care entry, acts on a rental through the "Opções" menu
 * or a panel, and checks the answered message and the CAPEQUIPMENTRENTAL or CAPEQUIPMRENTALMAT
 * rows.
 */
public class EquipmentJobsTest {

    @Test
    public void rentalListAndRelease() {
        // The wheelchair and its supplier line must be listed before the release. Releasing it
        // must set LIBERATED 1 and LIBERATIONTYPE 3 on rental 90372, the row the wheelchair is
        // shown from.
        CareRun.openPatient(90010);
        CareRun.openCare("Equipamentos", RentalScreen.class);
        CareRun.awaitShows("Cadeira de rodas");
        assertTrue(Ui.shows("Fornecedor: Oxi Home Locações"));
        CareRun.tap("Cadeira de rodas");
        CareRun.press("Opções");
        CareRun.press("Liberar");
        String said = CareRun.answer("OK");
        assertTrue(said, said.contains("Operação concluída"));
        Map<String, Object> row = CareRun.rows("CAPEQUIPMENTRENTAL", "ID", 90372L).get(0);
        assertEquals(1, ((Number) CareRun.cell(row, "LIBERATED")).intValue());
        assertEquals(3, ((Number) CareRun.cell(row, "LIBERATIONTYPE")).intValue());
    }

    @Test
    public void addEquipment() {
        CareRun.openPatient(90010);
        CareRun.openCare("Equipamentos", RentalScreen.class);
        CareRun.awaitShows("Cadeira de rodas");
        CareRun.press("Opções");
        CareRun.press("Adicionar Equipamento");
        // The picker must list the hospital bed. Tapping it and then setting date field 0 to
        // day(3, 9) gives the new rental's PROGSENDDATE.
        Ui.awaitScreen(EquipmentPickerScreen.class);
        CareRun.awaitShows("Cama hospitalar");
        CareRun.tap("Cama hospitalar");
        CareRun.setDate(0, CareRun.day(3, 9));
        CareRun.press("Salvar");
        String said = CareRun.answer("OK");
        assertTrue(said, said.contains("Operação concluída"));
        // Exactly one rental for equipment 90301 is expected. It must be bound to admission 90010
        // and not yet released, and it must then be listed back on RentalScreen.
        List<Map<String, Object>> rows = CareRun.rows("CAPEQUIPMENTRENTAL", "SCEQUIPMENT", 90301L);
        assertEquals(1, rows.size());
        assertEquals(90010L, ((Number) CareRun.cell(rows.get(0), "IDADMISSION")).longValue());
        assertEquals(CareRun.day(3, 9), CareRun.cell(rows.get(0), "PROGSENDDATE"));
        assertEquals(0, ((Number) CareRun.cell(rows.get(0), "LIBERATED")).intValue());
        Ui.awaitScreen(RentalScreen.class);
        CareRun.awaitShows("Cama hospitalar");
    }

    @Test
    public void requestDisposableMaterial() {
        CareRun.openPatient(90010);
        CareRun.openCare("Materiais Descartáveis", RentalMaterialsPanel.class);
        CareRun.awaitShows("Umidificador");
        CareRun.press("Opções");
        CareRun.press("Adicionar Material Descartável");
        Ui.awaitScreen(EquipmentRequestPanel.class);
        CareRun.settle();
        // A null label makes chooseList pick entry 90302 in the panel's only list. That choice
        // must make "Cateter nasal" appear as a material to tap.
        CareRun.chooseList(null, 90302L);
        CareRun.awaitShows("Cateter nasal");
        CareRun.tap("Cateter nasal");
        Ui.awaitScreen(InputDialog.class);
        CareRun.settle();
        Ui.type(0, "3");
        CareRun.press("Confirmar");
        Ui.awaitScreen(EquipmentRequestPanel.class);
        // the quantity is taken once the dialog's show has returned: its row shows it
        Ui.awaitText("3");
        CareRun.setDate(0, CareRun.day(2, 10));
        CareRun.press("Salvar");
        String said = CareRun.answer("OK");
        assertTrue(said, said.contains("Operação concluída"));
        // Two rows for material 90311 are expected: one already present and the one just added.
        // The last row in the returned order is taken as the new one, which must carry quantity
        // 3.0, rental 90371 and the date set in field 0.
        List<Map<String, Object>> rows = CareRun.rows("CAPEQUIPMRENTALMAT", "SCMATERIAL", 90311L);
        Map<String, Object> added = rows.get(rows.size() - 1);
        assertEquals(2, rows.size());
        assertEquals(3.0, ((Number) CareRun.cell(added, "QUANTITY")).doubleValue(), 0.001);
        assertEquals(90371L, ((Number) CareRun.cell(added, "IDEQUIPMENTRENTAL")).longValue());
        assertEquals(CareRun.day(2, 10), CareRun.cell(added, "PROGSENDDATE"));
    }

    @Test
    public void returnOrder() {
        CareRun.openPatient(90010);
        CareRun.openCare("Equipamentos", RentalScreen.class);
        CareRun.awaitShows("Concentrador de oxigênio");
        CareRun.tap("Concentrador de oxigênio");
        CareRun.press("Opções");
        CareRun.press("Ordem de Retirada");
        // The pickup panel takes the programmed return date in date field 0 and the instructions
        // in text field 0. Confirming must set RETURNORDER 1, PROGRETURNDATE, INSTRUCTIONS and a
        // RETURNORDERDATE on rental 90371, and the list must then show the awaiting-pickup status.
        Ui.awaitScreen(PickupSchedulePanel.class);
        CareRun.settle();
        CareRun.setDate(0, CareRun.day(5, 14));
        Ui.type(0, "Retirar com o cuidador");
        CareRun.press("Confirmar");
        String said = CareRun.answer("OK");
        assertTrue(said, said.contains("Operação concluída"));
        Map<String, Object> row = CareRun.rows("CAPEQUIPMENTRENTAL", "ID", 90371L).get(0);
        assertEquals(1, ((Number) CareRun.cell(row, "RETURNORDER")).intValue());
        assertEquals(CareRun.day(5, 14), CareRun.cell(row, "PROGRETURNDATE"));
        assertEquals("Retirar com o cuidador", CareRun.cell(row, "INSTRUCTIONS"));
        assertTrue(CareRun.cell(row, "RETURNORDERDATE") != null);
        Ui.awaitScreen(RentalScreen.class);
        CareRun.awaitShows("Aguardando confirmação de retirada");
    }

    @Test
    public void assignSupplier() {
        CareRun.openPatient(90010);
        CareRun.openCare("Equipamentos", RentalScreen.class);
        // while no enterprise rents equipment the picker is empty, and OK assigns nothing
        standin.Table enterprises = CareRun.server().store().table("GLBENTERPRISE");
        List<Map<String, Object>> suppliers = CareRun.rows("GLBENTERPRISE", "ISSUPPLIEREQUIPM", 1);
        // The table rows are changed in place through the column object from table(...), turning
        // every equipment supplier's ISSUPPLIEREQUIPM from 1 to 0. The finally block puts 1 back
        // even when an assertion fails, so the second half of the test sees the suppliers again.
        suppliers.forEach(r -> r.put(enterprises.column("ISSUPPLIEREQUIPM"), 0));
        try {
            CareRun.awaitShows("Cadeira de rodas");
            CareRun.tap("Cadeira de rodas");
            CareRun.press("Opções");
            CareRun.press("Designar Fornecedor");
            Ui.awaitScreen(SelectionDialog.class);
            CareRun.settle();
            // OK is found by its translated "TT_OK" label. With no supplier to pick,
            // IDSUPPLIEREQUIPM on rental 90372 must stay null.
            CareRun.press(Ui.read(() -> com.iw.mobile.IwMobileApp.getInstance().translate("TT_OK")));
            Ui.awaitScreen(RentalScreen.class);
            assertEquals(null, CareRun.cell(CareRun.rows("CAPEQUIPMENTRENTAL", "ID", 90372L).get(0), "IDSUPPLIEREQUIPM"));
        } finally {
            suppliers.forEach(r -> r.put(enterprises.column("ISSUPPLIEREQUIPM"), 1));
        }
        CareRun.awaitShows("Cadeira de rodas");
        CareRun.tap("Cadeira de rodas");
        CareRun.press("Opções");
        CareRun.press("Designar Fornecedor");
        Ui.awaitScreen(SelectionDialog.class);
        // the enterprises that rent equipment
        CareRun.awaitShows("MedRent Equipamentos");
        // Picking this supplier must store enterprise 90392 on rental 90372. The list must then
        // show it as the rental's supplier.
        CareRun.tap("MedRent Equipamentos");
        CareRun.press(Ui.read(() -> com.iw.mobile.IwMobileApp.getInstance().translate("TT_OK")));
        String said = CareRun.answer("OK");
        assertTrue(said, said.contains("Operação concluída"));
        Map<String, Object> row = CareRun.rows("CAPEQUIPMENTRENTAL", "ID", 90372L).get(0);
        assertEquals(90392L, ((Number) CareRun.cell(row, "IDSUPPLIEREQUIPM")).longValue());
        Ui.awaitScreen(RentalScreen.class);
        CareRun.awaitShows("Fornecedor: MedRent Equipamentos");
    }

    /** Presses the option of the oxygen concentrator's rental and answers its "Operação concluída". */
    private static void concentratorOption(String option) {
        Ui.awaitScreen(RentalScreen.class);
        CareRun.awaitShows("Concentrador de oxigênio");
        CareRun.tap("Concentrador de oxigênio");
        CareRun.press("Opções");
        CareRun.press(option);
        // Only "Ordem de Troca" opens a TextEditPanel, where field 0 takes the reason later
        // checked as EQUIPCHGREASON. Every other option leads straight to the confirmation
        // message.
        if (option.equals("Ordem de Troca")) {
            Ui.awaitScreen(app.admission.TextEditPanel.class);
            CareRun.settle();
            Ui.type(0, "Ruído no compressor");
            CareRun.press("Confirmar");
        }
        String said = CareRun.answer("OK");
        assertTrue(said, said.contains("Operação concluída"));
    }

    @Test
    public void issueCancelConfirmAndUndoChangeOrder() {
        CareRun.openPatient(90010);
        CareRun.openCare("Equipamentos", RentalScreen.class);
        // an order cancelled leaves the rental without one, so another can be issued
        concentratorOption("Ordem de Troca");
        concentratorOption("Cancelar Ordem de Troca");
        // After the cancel, IDEQUIPMRENTALCHG must be null. The reissued order must point at
        // rental 90371 itself and have no WRITEOFFCHGORDER until it is confirmed.
        assertEquals(null, CareRun.cell(CareRun.rows("CAPEQUIPMENTRENTAL", "ID", 90371L).get(0), "IDEQUIPMRENTALCHG"));
        concentratorOption("Ordem de Troca");
        Map<String, Object> row = CareRun.rows("CAPEQUIPMENTRENTAL", "ID", 90371L).get(0);
        assertEquals(90371L, ((Number) CareRun.cell(row, "IDEQUIPMRENTALCHG")).longValue());
        assertEquals("Ruído no compressor", CareRun.cell(row, "EQUIPCHGREASON"));
        assertEquals(null, CareRun.cell(row, "WRITEOFFCHGORDER"));
        Ui.awaitScreen(RentalScreen.class);
        CareRun.awaitShows("Concentrador de oxigênio");
        CareRun.tap("Concentrador de oxigênio");
        CareRun.press("Opções");
        CareRun.press("Confirmar Ordem de Troca");
        // The exchange form takes the serial number in field 0 and the supplier contact in field
        // 1. After OK, SERIALNUMBER and SERIALNUMBERNEW must both equal "SN-7788", with
        // WRITEOFFCHGORDER 1 and a WRITEOFFDATE set.
        Ui.awaitScreen(ExchangeFormScreen.class);
        CareRun.settle();
        Ui.type(0, "SN-7788");
        Ui.type(1, "Carlos (11) 4002-8922");
        CareRun.press("OK");
        String said = CareRun.answer("OK");
        assertTrue(said, said.contains("Operação concluída"));
        row = CareRun.rows("CAPEQUIPMENTRENTAL", "ID", 90371L).get(0);
        assertEquals(1, ((Number) CareRun.cell(row, "WRITEOFFCHGORDER")).intValue());
        assertEquals("SN-7788", CareRun.cell(row, "SERIALNUMBER"));
        assertEquals("SN-7788", CareRun.cell(row, "SERIALNUMBERNEW"));
        assertEquals("Carlos (11) 4002-8922", CareRun.cell(row, "SUPPLIERCONTACT"));
        assertTrue(CareRun.cell(row, "WRITEOFFDATE") != null);
        // undoing the confirmation reopens the order with the old serial number
        concentratorOption("Desfazer Confirmação Ordem de Troca");
        row = CareRun.rows("CAPEQUIPMENTRENTAL", "ID", 90371L).get(0);
        assertEquals(null, CareRun.cell(row, "WRITEOFFCHGORDER"));
        // After the undo, SERIALNUMBER must be back at "SN-1020" in place of the confirmed
        // "SN-7788", and WRITEOFFCHGORDER must be null. The order id 90371 must still be set.
        assertEquals("SN-1020", CareRun.cell(row, "SERIALNUMBER"));
        assertEquals(90371L, ((Number) CareRun.cell(row, "IDEQUIPMRENTALCHG")).longValue());
    }
}
