package scanner;

/** Framework layer: the native-interface type of the QR scanner (registered with services.ImplLoader). */
public interface Scanner extends services.Supportable {
}
