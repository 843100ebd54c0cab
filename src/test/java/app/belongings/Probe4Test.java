package app.belongings;

import org.junit.Test;
import testsupport.Ui;

public class Probe4Test {
    @Test
    public void probe() {
        System.setProperty("sun.awt.disableGtkFileDialogs", "true");
        BelongingsRun.login("enfermeira", "enf123");
        BelongingsRun.tap(" Controle de Lavanderia");
        Ui.sleep(1500);
        System.out.println("REG: " + Ui.describe());
        BelongingsRun.tapContaining("Cadastro de Roupas");
        Ui.sleep(1500);
        System.out.println("SEARCH: " + Ui.describe());
        Ui.type(0, "José");
        BelongingsRun.tap("Pesquisar");
        BelongingsRun.tapContaining("Prontuário: 201");
        Ui.sleep(500);
        BelongingsRun.tap("Selecionar");
        Ui.sleep(3000);
        ProbeTest.dump("FORM");
    }
}
