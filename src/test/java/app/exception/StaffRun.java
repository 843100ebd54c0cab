// Test support of the staff's occurrences and intercurrences: the nurse logged in on a fresh stand-in,
// the patient's dashboard (app.prescription.AdmissionPanel, "Apontamentos") opened the way the program
// opens it -- "Checagem de Cuidados", the 08:00 slot, Francisca Oliveira (admission 30501), "Ações" --
// and its tabs.
package app.exception;

import app.admission.LoginScreen;
import app.admission.MainMenuScreen;
import app.family.FamilyRun;
import app.model.ServerAddress;
import com.iw.mobile.IwMobileApp;
import java.util.ArrayList;
import testsupport.Ui;

public final class StaffRun {
    private StaffRun() {
    }

    /** The nurse's dashboard of Francisca Oliveira, from the care check. */
    public static app.prescription.AdmissionPanel openDashboard() {
        final int port = FamilyRun.freshServer().port();
        Ui.edt(() -> {
            IwMobileApp app = IwMobileApp.getInstance();
            ArrayList<ServerAddress> servers = new ArrayList<>();
            servers.add(new ServerAddress(1L, "Stand-in", "127.0.0.1", "IWCARE", "enfermeira", port, false));
            app.saveServers(servers);
            app.setOfflineMode(false);
            app.init(null);
        });
        Ui.later(() -> IwMobileApp.getInstance().start());
        Ui.awaitScreen(LoginScreen.class);
        Ui.type(0, "enfermeira");
        Ui.type(1, "enf123");
        Ui.click("Entrar");
        Ui.awaitScreen(MainMenuScreen.class);
        // the care check starts from an empty local cache, as after a new installation
        Ui.edt(() -> {
            try {
                com.codename1.db.Database.delete(new app.prescription.Callback(null).getDatabaseName(new api.Session2(-1L, "").getKey()));
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
            new app.prescription.Callback(null).reset();
        });
        FamilyRun.tapContaining("Checagem de Cuidados");
        Ui.awaitScreen(app.prescription.ScheduleListScreen2.class);
        FamilyRun.awaitContaining("08:00");
        FamilyRun.tapContaining("08:00");
        Ui.awaitScreen(app.prescription.ScheduleListScreen.class);
        FamilyRun.tapContaining("Francisca Oliveira");
        FamilyRun.awaitShowing(app.prescription.ScheduleDetailScreen.class, "Hor\u00e1rio Prescrito");
        Ui.sleep(500);
        FamilyRun.tapContaining("A\u00e7\u00f5es");
        Ui.click("Apontamentos");
        return FamilyRun.awaitShowing(app.prescription.AdmissionPanel.class, "Exce\u00e7\u00f5es");
    }
}
