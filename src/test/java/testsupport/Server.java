package testsupport;

import app.admission.LoginScreen;
import app.model.ServerAddress;
import com.iw.mobile.IwMobileApp;
import standin.StandInServer;


import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Paths;
import java.util.ArrayList;

/** Test support: a fresh stand-in hospital server on a free local port, loaded from stubs/server/data. */
public final class Server {
    private Server() {
    }

    /**
     * Keeps entry as the app's only server, sets the off-line mode, and starts the app up to its login screen (as the
     * "Servidores" list would leave it), without pressing anything.
     */
    public static void openLogin(ServerAddress entry, boolean offline) {
        Ui.edt(() -> {
            IwMobileApp app = IwMobileApp.getInstance();
            ArrayList<ServerAddress> servers = new ArrayList<>();
            servers.add(entry);
            app.saveServers(servers);
            app.setOfflineMode(offline);
            app.init(null);
        });
        Ui.later(() -> IwMobileApp.getInstance().start());
        Ui.awaitScreen(LoginScreen.class);
    }

    /**
     * The time of a schedule of the care check (CAPPRESCRIPSCHED) as its activity list shows it, "dd/MM/yyyy  HH:mm":
     * the data places the schedules from the minute the stand-in started, so the list is the same at any hour.
     */
    public static String slot(StandInServer server, long scheduleId) {
        synchronized (server.store()) {
            standin.Table t = server.store().table("CAPPRESCRIPSCHED");
            return new java.text.SimpleDateFormat("dd/MM/yyyy  HH:mm").format(t.find("IDPRESCRIPSCHED", scheduleId).get(t.column("SCHEDULEDATE")));
        }
    }

    public static StandInServer start() {
        try {
            return StandInServer.start(Paths.get("stubs/server/data"), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
