package testsupport;

import standin.StandInServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Paths;

/** Test support: a fresh stand-in hospital server on a free local port, loaded from stubs/server/data. */
public final class Server {
    private Server() {
    }

    public static StandInServer start() {
        try {
            return StandInServer.start(Paths.get("stubs/server/data"), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
