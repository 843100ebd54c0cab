package com.codename1.webserver;

/**
 * Stand-in: the native embedded web server (cn1lib com.codename1.webserver) that the Android activity registers
 * for webserver.WebServer. The app never starts it; on the desktop there is no native server, so it reports
 * itself unsupported.
 */
public class NativeWebServerStub implements webserver.WebServer {
    @Override
    public boolean isSupported() {
        return false;
    }
}
