package webserver;

/** Framework layer: the native-interface type of the embedded web server (registered with services.ImplLoader). */
public interface WebServer extends services.Supportable {
}
