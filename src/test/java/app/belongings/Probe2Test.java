package app.belongings;

import org.junit.Test;
import testsupport.Ui;

public class Probe2Test {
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
        Ui.sleep(3000);
        ProbeTest.dump("MENU");
        BelongingsRun.tapContaining("Enviar");
        Ui.sleep(3000);
        System.out.println("SEND: " + Ui.describe());
        BelongingsRun.tap("Óculos de grau");
        Ui.sleep(800);
        BelongingsRun.tap("Enviar à Família");
        Ui.sleep(1500);
        System.out.println("CONFIRM: " + Ui.describe());
        BelongingsRun.tap("Sim");
        Ui.sleep(3000);
        System.out.println("RESULT: " + Ui.describe());
        BelongingsRun.tap("OK");
        Ui.sleep(2000);
        System.out.println("AFTER: " + Ui.describe());
        System.out.println("CAPBELONGINGS: " + BelongingsRun.rows("CAPBELONGINGS", "IDADMISSION", 5002L));
        System.out.println("EXC: " + BelongingsRun.rows("CAPBELONGINGSEXCEP", "IDBELONGINGS", 80201L));
    }
}
