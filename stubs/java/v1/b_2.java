package v1;

/** Framework layer: Base64 (Codename One's util.Base64, static). */
public final class b_2 {
    private b_2() {
    }

    /** The Base64 text of {@code data} (Base64.encode). */
    public static String c(byte[] data) {
        return com.codename1.util.Base64.encode(data);
    }
}
