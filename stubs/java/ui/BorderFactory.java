package ui;

/**
 * Framework layer: a font (Codename One's Font; the code calls it BorderFactory). The code makes system fonts
 * only: {@code BorderFactory.B(64, style, size)}, where 64 is the proportional face, style 0 plain, 1 bold, 2 italic,
 * 4 underlined, and size 0 medium, 8 small, 16 large. The factory's other names are the screens' names for it.
 */
public class BorderFactory {
    private final com.codename1.ui.Font peer;

    public BorderFactory(com.codename1.ui.Font peer) {
        this.peer = peer;
    }

    public com.codename1.ui.Font getPeer() {
        return peer;
    }

    public static BorderFactory createSystemFont(int face, int style, int size) {
        return new BorderFactory(com.codename1.ui.Font.createSystemFont(face, style, size));
    }

    public int getFace() {
        return peer.getFace();
    }

    public int getSize() {
        return peer.getSize();
    }

    // Other names of createSystemFont.
    public static BorderFactory B(int face, int style, int size) { return createSystemFont(face, style, size); }
    public static BorderFactory create(int face, int style, int size) { return createSystemFont(face, style, size); }
    public static BorderFactory createBorder(int face, int style, int size) { return createSystemFont(face, style, size); }
    public static BorderFactory createFont(int face, int style, int size) { return createSystemFont(face, style, size); }
    public static BorderFactory createSystem(int face, int style, int size) { return createSystemFont(face, style, size); }
    public static BorderFactory systemFont(int face, int style, int size) { return createSystemFont(face, style, size); }
    public static BorderFactory createRound(int face, int style, int size) { return createSystemFont(face, style, size); }
    public static BorderFactory createRounded(int face, int style, int size) { return createSystemFont(face, style, size); }
    public static BorderFactory createRoundedBorder(int face, int style, int size) { return createSystemFont(face, style, size); }
    public static BorderFactory createRoundBorder(int face, int style, int size) { return createSystemFont(face, style, size); }
    public static BorderFactory rounded(int face, int style, int size) { return createSystemFont(face, style, size); }
    public static BorderFactory createEmptyBorder(int face, int style, int size) { return createSystemFont(face, style, size); }
    public static BorderFactory createLineBorder(int face, int style, int size) { return createSystemFont(face, style, size); }
    public static BorderFactory createPadding(int face, int style, int size) { return createSystemFont(face, style, size); }
    public static BorderFactory outline(int face, int style, int size) { return createSystemFont(face, style, size); }
    public static BorderFactory border(int face, int style, int size) { return createSystemFont(face, style, size); }
    public static BorderFactory newBorder(int face, int style, int size) { return createSystemFont(face, style, size); }
}
