package ui;

/**
 * Framework layer: a stroke, the line a rounded border is drawn with (Codename One's Stroke). The code always
 * makes it as {@code new Stroke(2.0F, 2, 0, 1.0F)}: 2 pixels wide, square caps, mitre joins, mitre limit 1.
 */
public class Stroke {
    private final com.codename1.ui.Stroke peer;

    /** cap: 0 butt, 1 round, 2 square; join: 0 mitre, 1 round, 2 bevel. */
    public Stroke(float width, int cap, int join, float miterLimit) {
        this.peer = new com.codename1.ui.Stroke(width, cap, join, miterLimit);
    }

    public com.codename1.ui.Stroke getPeer() {
        return peer;
    }
}
