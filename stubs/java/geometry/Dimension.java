package geometry;

/** Framework layer: a width and height in pixels (Codename One's geom.Dimension), e.g. a preferred size. */
public class Dimension {
    private final com.codename1.ui.geom.Dimension peer;

    public Dimension(int width, int height) {
        this.peer = new com.codename1.ui.geom.Dimension(width, height);
    }

    public com.codename1.ui.geom.Dimension getPeer() {
        return peer;
    }
}
