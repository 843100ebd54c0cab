package ui;

/** Framework layer: the multi-line text area (Codename One's TextArea as its peer). */
public class TextArea extends Component {
    public TextArea() {
        this(new com.codename1.ui.TextArea());
    }

    public TextArea(String text) {
        this(new com.codename1.ui.TextArea(text));
    }

    /** A text area limited to maxSize characters. */
    public TextArea(String text, int maxSize) {
        this(new com.codename1.ui.TextArea(text, maxSize));
    }

    public TextArea(String text, int rows, int columns) {
        this(new com.codename1.ui.TextArea(text, rows, columns));
    }

    protected TextArea(com.codename1.ui.TextArea peer) {
        super(peer);
    }

    public com.codename1.ui.TextArea getTextAreaPeer() {
        return (com.codename1.ui.TextArea) peer;
    }

    // ---- text

    public String getText() {
        return getTextAreaPeer().getText();
    }

    public String B7() {
        return getText();
    }

    public String getContent() {
        return getText();
    }

    public String getLabelText() {
        return getText();
    }

    public void setText(String text) {
        getTextAreaPeer().setText(text);
    }

    public void p8(String text) {
        setText(text);
    }

    public void setContent(String text) {
        setText(text);
    }

    public void setMessage(String text) {
        setText(text);
    }

    public void clear() {
        setText("");
    }

    /** Redraws the field after its text changed. */
    public void refresh() {
        repaint();
    }

    // ---- editing

    public void setEditable(boolean editable) {
        getTextAreaPeer().setEditable(editable);
    }

    public void f8(boolean editable) {
        setEditable(editable);
    }

    public void setReadOnly(boolean readOnly) {
        setEditable(!readOnly);
    }

    @Override
    public boolean isEditable() {
        return getTextAreaPeer().isEditable();
    }

    /** The kind of input (TextArea.ANY 0, NUMERIC 2, DECIMAL 5, PASSWORD 65536 ...). */
    public void setConstraint(int constraint) {
        getTextAreaPeer().setConstraint(constraint);
    }

    public void c8(int constraint) {
        setConstraint(constraint);
    }

    public void setInputType(int constraint) {
        setConstraint(constraint);
    }

    public void setMaxSize(int max) {
        getTextAreaPeer().setMaxSize(max);
    }

    public void l8(int max) {
        setMaxSize(max);
    }

    public void setMaxLength(int max) {
        setMaxSize(max);
    }

    public void setRows(int rows) {
        getTextAreaPeer().setRows(rows);
    }

    public void m8(int rows) {
        setRows(rows);
    }

    public void setColumns(int columns) {
        getTextAreaPeer().setColumns(columns);
    }

    public void setMaxColumns(int columns) {
        setColumns(columns);
    }

    /** Keeps a text area on one line. */
    public void setSingleLineTextArea(boolean singleLine) {
        getTextAreaPeer().setSingleLineTextArea(singleLine);
    }

    public void n8(boolean singleLine) {
        setSingleLineTextArea(singleLine);
    }

    public void setSingleLine(boolean singleLine) {
        setSingleLineTextArea(singleLine);
    }

    /** Lets the area grow to show all its text. */
    public void setGrowByContent(boolean grow) {
        getTextAreaPeer().setGrowByContent(grow);
    }

    public void h8(boolean grow) {
        setGrowByContent(grow);
    }

    public void setAutoGrow(boolean grow) {
        setGrowByContent(grow);
    }

    public void setVerticalAlignment(int align) {
        getTextAreaPeer().setVerticalAlignment(align);
    }

    public void q8(int align) {
        setVerticalAlignment(align);
    }

    /** The twins use these names for the scroll-bar flag of the area. */
    public void setWordWrap(boolean visible) {
        setScrollVisible(visible);
    }

    public void setMultiline(boolean visible) {
        setScrollVisible(visible);
    }

    public void setSelectable(boolean visible) {
        setScrollVisible(visible);
    }

    // ---- hint

    public void setHint(String hint) {
        getTextAreaPeer().setHint(hint);
    }

    public void j8(String hint) {
        setHint(hint);
    }

    public void setPlaceholder(String hint) {
        setHint(hint);
    }

    /** The label that shows the hint while the field is empty. */
    public Button2 getHintLabel() {
        return (Button2) wrap(getTextAreaPeer().getHintLabel());
    }

    public Button2 t7() {
        return getHintLabel();
    }

    // ---- native editing

    public void startEditing() {
        getTextAreaPeer().startEditing();
    }

    public void H() {
        startEditing();
    }

    public void stopEditing() {
        getTextAreaPeer().stopEditing();
    }

    public void s8() {
        stopEditing();
    }

    public boolean isEditing() {
        return getTextAreaPeer().isEditing();
    }

    public boolean J7() {
        return isEditing();
    }

    // ---- listeners

    /** The listener is called on each change of the text (type, index). */
    public void addDataChangedListener(events.ChangeListener l) {
        getTextAreaPeer().addDataChangedListener(events.ChangeListener.toPeer(l));
    }

    public void b7(events.ChangeListener l) {
        addDataChangedListener(l);
    }

    public void addChangeListener(events.ChangeListener l) {
        addDataChangedListener(l);
    }

    /**
     * The action of an editable field is a tap on it, as its callers take it (a tap opens the field's full-screen
     * editor); a field that is not editable keeps Codename One's TextArea action (its editing ended). A field made not
     * focusable first is a row to tap (the rows of ItemSelector's popup): it is not edited and fires on a tap.
     */
    @Override
    public void addActionListener(events.ActionListener l) {
        if (!getTextAreaPeer().isFocusable()) {
            getTextAreaPeer().setEditable(false);
            addPointerReleasedListener(l);
            return;
        }
        if (getTextAreaPeer().isEditable()) {
            addPointerReleasedListener(l);
            return;
        }
        getTextAreaPeer().addActionListener(events.ActionListener.toPeer(l));
    }

    /**
     * A tap whose listener opens another screen (the field's editor) leaves the typing to that screen: the field, no
     * longer on the screen shown or on its way out (a transition to the other screen runs), is not edited in place on
     * that tap.
     */
    @Override
    public void addPointerReleasedListener(events.ActionListener l) {
        super.addPointerReleasedListener(e -> {
            l.actionPerformed(e);
            com.codename1.ui.TextArea field = getTextAreaPeer();
            com.codename1.ui.Display display = com.codename1.ui.Display.getInstance();
            if (field.isEditable() && (field.getComponentForm() != display.getCurrent() || display.isInTransition())) {
                field.setEditable(false);
                display.callSerially(() -> field.setEditable(true));
            }
        });
    }

    public void addClickListener(events.ActionListener l) {
        addActionListener(l);
    }

    /** The container the field sits in. */
    public Panel getContainer() {
        return getParent();
    }
}
