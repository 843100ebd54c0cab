// Test support of the staff's occurrences and intercurrences: the nurse logged in on a fresh stand-in,
// the patient's dashboard (app.prescription.AdmissionPanel, "Apontamentos") opened the way the program
// opens it -- "Checagem de Cuidados", the time of her dipyrone (schedule 30101), Francisca Oliveira (admission 30501), "Ações" --
// and its tabs.
package app.exception;

import app.admission.MainMenuScreen;
import app.family.FamilyRun;
import app.model.ServerAddress;
import java.util.ArrayList;
import testsupport.Server;
import testsupport.Ui;

public final class StaffRun {
    private static final ArrayList<MainMenuScreen> menus = new ArrayList<>();

    private StaffRun() {
    }

    /** The nurse's dashboard of Francisca Oliveira, from the care check. */
    public static app.prescription.AdmissionPanel openDashboard() {
        final standin.StandInServer server = FamilyRun.freshServer();
        final int port = server.port();
        // the earlier tests' menus are closed, newest first, so that their modal loops unwind
        for (int i = menus.size() - 1; i >= 0; i--) {
            MainMenuScreen old = menus.remove(i);
            Ui.edt(() -> old.dispose());
        }
        // a profile of its own per login: the care check's cache (a database per profile) starts empty, as
        // after a new installation, while an earlier login's sync may still hold its own database open
        Server.openLogin(new ServerAddress(1L, "Stand-in", "127.0.0.1", "IWCARE" + System.nanoTime(), "enfermeira", port, false), false);
        Ui.type(0, "enfermeira");
        Ui.type(1, "enf123");
        Ui.click("Entrar");
        menus.add(Ui.awaitScreen(MainMenuScreen.class));
        Ui.edt(() -> new app.prescription.Callback(null).reset());
        FamilyRun.tapContaining("Checagem de Cuidados");
        Ui.awaitScreen(app.prescription.ScheduleListScreen2.class);
        String slot = Server.slot(server, 30101);
        FamilyRun.awaitContaining(slot);
        FamilyRun.tapContaining(slot);
        Ui.awaitScreen(app.prescription.ScheduleListScreen.class);
        FamilyRun.tapContaining("Francisca Oliveira");
        FamilyRun.awaitShowing(app.prescription.ScheduleDetailScreen.class, "Hor\u00e1rio Prescrito");
        Ui.awaitIdle();
        FamilyRun.tapContaining("A\u00e7\u00f5es");
        // the actions' dialog takes a press only once its opening transition is over
        Ui.await("the actions", () -> Ui.current() instanceof com.codename1.ui.Dialog
                && !com.codename1.ui.Display.getInstance().isInTransition() ? Boolean.TRUE : null);
        Ui.click("Apontamentos");
        return FamilyRun.awaitShowing(app.prescription.AdmissionPanel.class, "Exce\u00e7\u00f5es");
    }
}
