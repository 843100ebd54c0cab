// Stand-in: one command for the program with its server. Starts the stand-in server in this JVM
// (port and data as StandInServer reads them; a port already in use means a server is running, which
// is then used), then runs the given main class with the remaining arguments -- by default Codename
// One's desktop Simulator, whose first argument is the app's lifecycle class.
//   java -cp <classpath> standin.RunWithApp [--main <class>] <app lifecycle class> [args...]
package standin;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.BindException;
import java.util.Arrays;

public final class RunWithApp {

    private RunWithApp() {
    }

    public static void main(String[] args) throws Exception {
        String mainClass = "com.codename1.impl.javase.Simulator";
        int first = 0;
        if (args.length >= 2 && args[0].equals("--main")) {
            mainClass = args[1];
            first = 2;
        }
        // AWT's file dialog loads GTK 2 unless told otherwise; JavaFX 21, whose web views the app shows, has GTK 3
        // glass alone and can't start in a process holding GTK 2
        System.getProperties().putIfAbsent("jdk.gtk.version", "3");
        try {
            StandInServer s = StandInServer.start();
            System.out.println("Stand-in server on http://127.0.0.1:" + s.port() + "/IwRestAPI/ws");
        } catch (BindException e) {
            System.out.println("Port " + StandInServer.configuredPort() + " in use: using the server already running there");
        } catch (IOException e) {
            if (e.getCause() instanceof BindException) {
                System.out.println("Port " + StandInServer.configuredPort() + " in use: using the server already running there");
            } else {
                throw e;
            }
        }
        Method main = Class.forName(mainClass).getMethod("main", String[].class);
        main.invoke(null, (Object) Arrays.copyOfRange(args, first, args.length));
    }
}
