package app.belongings;

import org.junit.Test;
import testsupport.Ui;

public class ProbeTest {
    static void dump(String tag) {
        System.out.println(tag + ": " + Ui.describe());
        System.out.println(Ui.read(() -> {
            StringBuilder sb = new StringBuilder();
            for (com.codename1.ui.Component c : Ui.all()) {
                sb.append("  ").append(c.getClass().getSimpleName()).append(" uiid=").append(c.getUIID()).append(" '").append(Ui.textOf(c)).append("' vis=").append(c.isVisible()).append(" ").append(c.getWidth()).append("x").append(c.getHeight()).append("\n");
            }
            return sb.toString();
        }));
    }
    @Test
    public void probe() {
        System.setProperty("sun.awt.disableGtkFileDialogs", "true");
        BelongingsRun.login("enfermeira", "enf123");
        BelongingsRun.tap(" Controle de Pertences");
        BelongingsRun.settled(BelongingsRegisterForm.class);
        BelongingsRun.tapContaining("Cadastro de Pertences");
        BelongingsRun.settled(PatientSearchPanel.class);
        Ui.type(0, "José");
        BelongingsRun.tap("Pesquisar");
        BelongingsRun.tapContaining("Prontuário: 201");
        Ui.sleep(500);
        BelongingsRun.tap("Selecionar");
        Ui.sleep(3000);
        Ui.type(1, "rel");
        com.codename1.ui.Component search = Ui.read(() -> {
            com.codename1.ui.TextField f = (com.codename1.ui.TextField) Ui.find(c -> c instanceof com.codename1.ui.TextField && "rel".equals(((com.codename1.ui.TextField) c).getText()));
            com.codename1.ui.Container p = f.getParent();
            for (int i = 0; i < p.getComponentCount(); i++) System.out.println("child " + i + " " + p.getComponentAt(i) + " " + p.getLayout().getComponentConstraint(p.getComponentAt(i)));
            return p.getComponentAt(1);
        });
        BelongingsRun.tapAt(search);
        Ui.sleep(3000);
        BelongingsRun.tap("Relógio de pulso");
        Ui.sleep(800);
        dump("PICKED");
        BelongingsRun.tap("Confirmar");
        Ui.sleep(1500);
        System.out.println("BACK: " + Ui.describe());
        BelongingsRun.tap("Selecione um item...");
        Ui.sleep(1500);
        System.out.println("STATUS: " + Ui.describe());
        BelongingsRun.tap("Ativo");
        Ui.sleep(1500);
        System.out.println("AFTER STATUS: " + Ui.describe());
        Ui.type(2, "Relógio dourado com pulseira de couro");
        BelongingsRun.tap("Imagem Principal");
        Ui.sleep(1500);
        BelongingsRun.tapContaining("GALERIA");
        java.io.File pic = BelongingsRun.picture();
        BelongingsRun.choose(pic);
        Ui.sleep(4000);
        dump("IMAGE");
        BelongingsRun.tap("Confirmar");
        Ui.sleep(4000);
        System.out.println("AFTER CONFIRM: " + Ui.describe());
        System.out.println("CAPBELONGINGS: " + BelongingsRun.rows("CAPBELONGINGS", "IDADMISSION", 5001L));
        System.out.println("GLBIMAGE 30: " + BelongingsRun.rows("GLBIMAGE", "REFERENCETYPE", 30));
    }
}
