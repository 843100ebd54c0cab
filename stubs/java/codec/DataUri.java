package codec;

/** Framework layer: data: URIs, which carry their content inline as Base64 (Codename One's util.Base64). */
public final class DataUri {
    private DataUri() {
    }

    /** "data:{@code mimeType};base64," followed by the Base64 text of {@code data}. */
    public static String toDataUri(byte[] data, String mimeType) {
        return "data:" + mimeType + ";base64," + com.codename1.util.Base64.encodeNoNewline(data);
    }
}
