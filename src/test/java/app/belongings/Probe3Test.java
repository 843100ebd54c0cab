package app.belongings;

import org.junit.Test;
import testsupport.Ui;

public class Probe3Test {
    @Test
    public void probe() {
        System.setProperty("sun.awt.disableGtkFileDialogs", "true");
        BelongingsRun.login("enfermeira", "enf123");
        BelongingsRun.tap(" Controle de Pertences");
        BelongingsRun.settled(BelongingsRegisterForm.class);
        BelongingsRun.tapContaining("Envio de Pertences");
        BelongingsRun.settled(PatientSearchPanel.class);
        Ui.type(0, "Benedita");
        BelongingsRun.tap("Pesquisar");
        BelongingsRun.tapContaining("Prontuário: 202");
        Ui.sleep(500);
        BelongingsRun.tap("Selecionar");
        Ui.sleep(2000);
        BelongingsRun.tapContaining("Exibir Ocorrências");
        Ui.sleep(3000);
        System.out.println("OCC: " + Ui.describe());
        BelongingsRun.tap("Bolsa de couro");
        Ui.sleep(800);
        System.out.println("SEL: " + Ui.describe());
        BelongingsRun.tap("Exibir Ocorrências");
        Ui.sleep(3000);
        System.out.println("LIST: " + Ui.describe());
        BelongingsRun.tap("Novo");
        Ui.sleep(2000);
        System.out.println("NEW: " + Ui.describe());
        BelongingsRun.tap("Selecione um item...");
        Ui.sleep(1000);
        BelongingsRun.tap("Dano");
        Ui.sleep(1000);
        Ui.type(0, "Alça rompida ao voltar da família");
        BelongingsRun.tap("Confirmar");
        Ui.sleep(3000);
        System.out.println("SAVED: " + Ui.describe());
        System.out.println("EXC: " + BelongingsRun.rows("CAPBELONGINGSEXCEP", "IDBELONGINGS", 80202L));
    }
}
