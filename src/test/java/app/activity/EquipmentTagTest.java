// Linking this device to an equipment TAG ("Registrar ID Equipamento" of the "Ajustes" menu) against the
// stand-in: a TAG found by number is registered as the device's equipment, then erased again.
package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.iw.mobile.IwMobileApp;
import org.junit.Test;
import testsupport.Ui;

public class EquipmentTagTest {

    @Test
    public void aTagIsRegisteredForTheDeviceAndErased() {
        ActivityRun.login("admin", "admin123");
        Ui.click(" Gestão de Escala");
        ActivityRun.click("Designação de Equipes");
        Ui.awaitScreen(GoalSearchPanel.class);
        ActivityRun.press("Ajustes");
        Ui.click("Registrar ID Equipamento");
        Ui.awaitScreen(EquipmentTagPanel.class);
        Ui.type(0, "2013");
        ActivityRun.press("Pesquisar");
        ActivityRun.awaitShows("Tablet Quarto 101");
        ActivityRun.tapRow("Tablet Quarto 101");
        ActivityRun.press("Registrar");
        ActivityRun.answer("TAG definida com sucesso", "OK");
        assertEquals(Long.valueOf(20131L), Ui.read(() -> IwMobileApp.getInstance().getEquipmentId()));
        ActivityRun.press("Apagar TAG");
        ActivityRun.answer("Esta ação irá apagar a TAG", "Sim");
        ActivityRun.answer("TAG apagada com sucesso", "OK");
        assertNull(Ui.read(() -> IwMobileApp.getInstance().getEquipmentId()));
    }
}
