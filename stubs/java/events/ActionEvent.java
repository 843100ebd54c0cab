package events;

/**
 * Framework layer: an action event (Codename One's ui.events.ActionEvent as its peer). The peer's source is mapped
 * back to the code's types: a Codename One component to its ui.Component, a command to its ui.Action. The code
 * also builds events of its own (a source, a type, a position); their peer carries the source's peer.
 */
public class ActionEvent {
    private final com.codename1.ui.events.ActionEvent peer;

    public ActionEvent(com.codename1.ui.events.ActionEvent peer) {
        this.peer = peer == null ? new com.codename1.ui.events.ActionEvent(null) : peer;
    }

    public ActionEvent(Object source) {
        this(new com.codename1.ui.events.ActionEvent(toPeerSource(source)));
    }

    public ActionEvent(Object source, Type type) {
        this(new com.codename1.ui.events.ActionEvent(toPeerSource(source), Type.toPeer(type)));
    }

    public ActionEvent(Object source, Type type, int x, int y) {
        this(new com.codename1.ui.events.ActionEvent(toPeerSource(source), Type.toPeer(type), x, y));
    }

    public com.codename1.ui.events.ActionEvent getPeer() {
        return peer;
    }

    /** The peer of the code's component or command; other sources (a path, a value) as they are. */
    private static Object toPeerSource(Object source) {
        if (source instanceof ui.Component) {
            return ((ui.Component) source).getPeer();
        }
        if (source instanceof ui.Action) {
            return ((ui.Action) source).getPeer();
        }
        return source;
    }

    private static Object fromPeer(Object o) {
        if (o instanceof com.codename1.ui.Component) {
            return ui.Component.wrap((com.codename1.ui.Component) o);
        }
        if (o instanceof com.codename1.ui.Command) {
            return ui.Action.wrap((com.codename1.ui.Command) o);
        }
        return o;
    }

    /**
     * The code's component (or command, or value) that fired the event. A command fired by a component (a button
     * or row showing it) gives that component; the command itself is {@link #getAction}.
     */
    public Object getSource() {
        Object s = peer.getSource();
        if (s instanceof com.codename1.ui.Command && peer.getComponent() != null) {
            return ui.Component.wrap(peer.getComponent());
        }
        return fromPeer(s);
    }

    public Object g() {
        return getSource();
    }

    /** The source where it is data, e.g. the path a chooser or the gallery picked. */
    public Object getData() {
        return getSource();
    }

    /** The component the event came from, or null (ActionEvent.getComponent). */
    public ui.Component d() {
        return (ui.Component) fromPeer(peer.getComponent());
    }

    /** The component itself that the event came from, also where it leads another (getActualComponent). */
    public ui.Component b() {
        return (ui.Component) fromPeer(peer.getActualComponent());
    }

    /** The command of the event, or null (ActionEvent.getCommand). */
    public ui.Action getAction() {
        return ui.Action.wrap(peer.getCommand());
    }

    /** The kind of the event (ActionEvent.getEventType). */
    public Type e() {
        return Type.of(peer.getEventType());
    }

    public int getX() {
        return peer.getX();
    }

    public int h() {
        return getX();
    }

    public int getY() {
        return peer.getY();
    }

    public int i() {
        return getY();
    }

    /** The kind of an event: Codename One's ActionEvent.Type under the code's name. */
    public static enum Type {
        Other, Command, Pointer, PointerPressed, PointerReleased, PointerDrag, Swipe, KeyPress, KeyRelease,
        Exception, Response, Progress, Data, Calendar, Edit, Done, JavaScript, Log, Theme, Show, SizeChange,
        OrientationChange, DragFinished, Change, LongPointerPress, OpenGallery, IsGalleryTypeSupported;

        static com.codename1.ui.events.ActionEvent.Type toPeer(Type t) {
            return t == null ? null : com.codename1.ui.events.ActionEvent.Type.valueOf(t.name());
        }

        static Type of(com.codename1.ui.events.ActionEvent.Type t) {
            return t == null ? null : valueOf(t.name());
        }
    }
}
