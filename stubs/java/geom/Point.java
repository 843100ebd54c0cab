package geom;

/** Framework layer: a point in pixels (Codename One's geom.Point), e.g. where a popup opens. */
public class Point {
    private final com.codename1.ui.geom.Point peer;

    public Point(int x, int y) {
        this.peer = new com.codename1.ui.geom.Point(x, y);
    }

    public com.codename1.ui.geom.Point getPeer() {
        return peer;
    }
}
