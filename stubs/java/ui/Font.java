/*
 * Wraps a Codename One font, and every static factory here, whatever its name (the border- and
 * padding-named ones included), passes its face, style and size straight to Codename One's
 * createSystemFont and returns the font it builds.
 */
package ui;

/**
 * Framework layer: a font (Codename One's Font). The code makes system fonts
 * only: {@code Font.B(64, style, size)}, where 64 is the proportional face, style 0 plain, 1 bold, 2 italic,
 * 4 underlined, and size 0 medium, 8 small, 16 large. The factory's other names are the screens' names for it.
 */
public class Font {
    private final com.codename1.ui.Font peer;

    public Font(com.codename1.ui.Font peer) {
        this.peer = peer;
    }

    public com.codename1.ui.Font getPeer() {
        return peer;
    }

    public static Font createSystemFont(int face, int style, int size) {
        return new Font(com.codename1.ui.Font.createSystemFont(face, style, size));
    }

    public int getFace() {
        return peer.getFace();
    }

    public int getSize() {
        return peer.getSize();
    }

    // Other names of createSystemFont.
    public static Font B(int face, int style, int size) { return createSystemFont(face, style, size); }
    public static Font create(int face, int style, int size) { return createSystemFont(face, style, size); }
    public static Font createBorder(int face, int style, int size) { return createSystemFont(face, style, size); }
    public static Font createFont(int face, int style, int size) { return createSystemFont(face, style, size); }
    public static Font createSystem(int face, int style, int size) { return createSystemFont(face, style, size); }
    public static Font systemFont(int face, int style, int size) { return createSystemFont(face, style, size); }
    public static Font createRound(int face, int style, int size) { return createSystemFont(face, style, size); }
    public static Font createRounded(int face, int style, int size) { return createSystemFont(face, style, size); }
    public static Font createRoundedBorder(int face, int style, int size) { return createSystemFont(face, style, size); }
    public static Font createRoundBorder(int face, int style, int size) { return createSystemFont(face, style, size); }
    public static Font rounded(int face, int style, int size) { return createSystemFont(face, style, size); }
    public static Font createEmptyBorder(int face, int style, int size) { return createSystemFont(face, style, size); }
    public static Font createLineBorder(int face, int style, int size) { return createSystemFont(face, style, size); }
    public static Font createPadding(int face, int style, int size) { return createSystemFont(face, style, size); }
    public static Font outline(int face, int style, int size) { return createSystemFont(face, style, size); }
    public static Font border(int face, int style, int size) { return createSystemFont(face, style, size); }
    public static Font newBorder(int face, int style, int size) { return createSystemFont(face, style, size); }
}
