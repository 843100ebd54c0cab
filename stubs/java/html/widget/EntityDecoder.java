package html.widget;

/** Framework layer: turns a character entity name into its character (Codename One's html.HTMLUtils). */
public final class EntityDecoder {
    private EntityDecoder() {
    }

    /**
     * The text of the entity {@code entity} (a name such as "amp", or "#38" / "#x26"); with {@code htmlEntities}
     * the HTML names are known besides the XML ones, and {@code extra} maps further names to codes (may be
     * null). Unknown names throw IllegalArgumentException.
     */
    public static String decode(String entity, boolean htmlEntities, java.util.Hashtable extra) {
        return com.codename1.ui.html.HTMLUtils.convertCharEntity(entity, htmlEntities, extra);
    }
}
