package app.belongings;

import org.junit.Test;
import testsupport.Ui;

public class Probe5Test {
    @Test
    public void probe() {
        System.setProperty("sun.awt.disableGtkFileDialogs", "true");
        BelongingsRun.login("enfermeira", "enf123");
        BelongingsRun.tap(" Controle de Lavanderia");
        Ui.sleep(1500);
        BelongingsRun.tapContaining("Lavanderia");
        Ui.sleep(1500);
        System.out.println("SEARCH: " + Ui.describe());
        Ui.type(0, "Benedita");
        BelongingsRun.tap("Pesquisar");
        BelongingsRun.tapContaining("Prontuário: 202");
        Ui.sleep(500);
        BelongingsRun.tap("Selecionar");
        Ui.sleep(3000);
        System.out.println("MENU: " + Ui.describe());
        BelongingsRun.tapContaining("Enviar à Lavanderia");
        Ui.sleep(3000);
        System.out.println("SEND: " + Ui.describe());
        BelongingsRun.tap("Cobertor");
        Ui.sleep(800);
        BelongingsRun.tap("Enviar à Lavanderia");
        Ui.sleep(1500);
        System.out.println("CONFIRM: " + Ui.describe());
        BelongingsRun.tap("Sim");
        Ui.sleep(3000);
        System.out.println("RESULT: " + Ui.describe());
        BelongingsRun.tap("OK");
        Ui.sleep(2000);
        System.out.println("CAPCLOTH: " + BelongingsRun.rows("CAPCLOTH", "IDADMISSION", 5002L));
        System.out.println("EXC: " + BelongingsRun.rows("CAPCLOTHEXCEPTION", "IDCLOTH", 80301L));
    }
}
