package codescan;

/** Framework layer: the native-interface type of the camera code scanner (registered with services.ImplLoader). */
public interface CodeScanner extends services.Supportable {
}
