package widgets;

/**
 * Framework layer: a list row that acts as one button (Codename One's MultiButton as its peer). A tap
 * anywhere on the row goes to the row's lead button (the emblem), which fires the pointer and action
 * listeners and, in check box or radio button mode, toggles the row's selection. Callers usually put
 * their own panel in the row's "Center" (it replaces the text lines) and bind it with setOwner (X5), so
 * that it can be read back and restyled when the row's selection changes.
 */
public class SelectableRow extends ui.Panel {
    public SelectableRow() {
        this(new com.codename1.components.MultiButton());
    }

    /** A row showing {@code text} on its first line. */
    public SelectableRow(String text) {
        this(new com.codename1.components.MultiButton(text));
    }

    protected SelectableRow(com.codename1.components.MultiButton peer) {
        super(peer);
        bindLead();
        peer.addFocusListener(new com.codename1.ui.events.FocusListener() {
            @Override
            public void focusGained(com.codename1.ui.Component row) {
                stillLabels((com.codename1.ui.Container) row);
            }

            @Override
            public void focusLost(com.codename1.ui.Component row) {
            }
        });
    }

    /**
     * The row's labels, its own lines and the caller's content, take no ticker: Codename One focuses the first row as
     * its screen opens (and a row tapped), the row hands the focus to its labels, and a focused label whose text does
     * not fit scrolls it for good. The row's labels read as the other rows' do.
     */
    private static void stillLabels(com.codename1.ui.Container c) {
        for (int i = 0; i < c.getComponentCount(); i++) {
            com.codename1.ui.Component child = c.getComponentAt(i);
            if (child instanceof com.codename1.ui.Label) {
                ((com.codename1.ui.Label) child).setTickerEnabled(false);
            } else if (child instanceof com.codename1.ui.Container) {
                stillLabels((com.codename1.ui.Container) child);
            }
        }
    }

    public com.codename1.components.MultiButton getMultiButton() {
        return (com.codename1.components.MultiButton) peer;
    }

    /** Events of the lead button (the emblem) map back to this row. */
    private void bindLead() {
        com.codename1.ui.Component lead = getMultiButton().getLeadComponent();
        if (lead != null) {
            bindPeer(lead);
        }
    }

    // ---- selection: plain rows have none; check box rows toggle; radio rows join a ButtonGroup

    public boolean isSelected() {
        return getMultiButton().isSelected();
    }

    public boolean u9() {
        return isSelected();
    }

    public void setSelected(boolean selected) {
        getMultiButton().setSelected(selected);
    }

    public void P9(boolean selected) {
        setSelected(selected);
    }

    public void setRowSelected(boolean selected) {
        setSelected(selected);
    }

    /** Makes the row a radio button (one selected row per group). */
    public void setRadioButton(boolean radio) {
        getMultiButton().setRadioButton(radio);
        bindLead();
    }

    public void O9(boolean radio) {
        setRadioButton(radio);
    }

    public void setToggle(boolean radio) {
        setRadioButton(radio);
    }

    public void setToggleable(boolean radio) {
        setRadioButton(radio);
    }

    public void setSelectable(boolean radio) {
        setRadioButton(radio);
    }

    public void setSingleSelection(boolean radio) {
        setRadioButton(radio);
    }

    public void setClickable(boolean radio) {
        setRadioButton(radio);
    }

    public boolean isRadioButton() {
        return getMultiButton().isRadioButton();
    }

    /** Makes the row a check box (each tap toggles its selection). */
    public void setCheckBox(boolean checkBox) {
        getMultiButton().setCheckBox(checkBox);
        bindLead();
    }

    public void w9(boolean checkBox) {
        setCheckBox(checkBox);
    }

    public void setMultipleSelection(boolean checkBox) {
        setCheckBox(checkBox);
    }

    public boolean isCheckBox() {
        return getMultiButton().isCheckBox();
    }

    /** Joins the group of radio rows (call after setRadioButton). */
    public void setGroup(ui.ButtonGroup group) {
        getMultiButton().setGroup(group.getPeer());
    }

    public void C9(ui.ButtonGroup group) {
        setGroup(group);
    }

    public void setButtonGroup(ui.ButtonGroup group) {
        setGroup(group);
    }

    // ---- the command carried by the row's events

    public void setCommand(ui.Action command) {
        getMultiButton().setCommand(command == null ? null : command.getPeer());
    }

    public void x9(ui.Action command) {
        setCommand(command);
    }

    public void setAction(ui.Action command) {
        setCommand(command);
    }

    public void setLastAction(ui.Action command) {
        setCommand(command);
    }

    public void dispatch(ui.Action command) {
        setCommand(command);
    }

    public void dispatchCommand(ui.Action command) {
        setCommand(command);
    }

    public ui.Action getCommand() {
        return ui.Action.wrap(getMultiButton().getCommand());
    }

    public ui.Action i9() {
        return getCommand();
    }

    public ui.Action getLastAction() {
        return getCommand();
    }

    // ---- listeners: a tap on the row (MultiButton hands pointer listeners to its lead as well)

    @Override
    public void addActionListener(events.ActionListener l) {
        getMultiButton().addActionListener(events.ActionListener.toPeer(l));
    }

    public void addListener(events.ActionListener l) {
        addActionListener(l);
    }

    public void setAction(events.ActionListener l) {
        addActionListener(l);
    }

    public void setOnClick(events.ActionListener l) {
        addActionListener(l);
    }

    public void setListener(events.ActionListener l) {
        addActionListener(l);
    }

    public void addClickListener(events.ActionListener l) {
        addActionListener(l);
    }

    public void setClickListener(events.ActionListener l) {
        addActionListener(l);
    }

    public void addSelectListener(events.ActionListener l) {
        addActionListener(l);
    }

    public void addSelectionListener(events.ActionListener l) {
        addActionListener(l);
    }

    public void addRowListener(events.ActionListener l) {
        addActionListener(l);
    }

    public void addChangeListener(events.ActionListener l) {
        addActionListener(l);
    }

    public void addRefreshListener(events.ActionListener l) {
        addActionListener(l);
    }

    public void addOuterListener(events.ActionListener l) {
        addActionListener(l);
    }

    public void setCancelListener(events.ActionListener l) {
        addActionListener(l);
    }

    public void addPointerListener(events.ActionListener l) {
        addPointerReleasedListener(l);
    }

    public void addMouseListener(events.ActionListener l) {
        addPointerReleasedListener(l);
    }

    public void addFlagListener(events.ActionListener l) {
        addPointerReleasedListener(l);
    }

    public void setLongClickListener(events.ActionListener l) {
        addLongPressListener(l);
    }

    // ---- the owned content panel (setOwner / X5), read back to restyle it

    @Override
    public void setLeadComponent(ui.Component content) {
        setOwner(content);
    }

    public ui.Component getLeadComponent() {
        return getOwner();
    }

    public void setContent(ui.Component content) {
        setOwner(content);
    }

    public void setView(ui.Component content) {
        setOwner(content);
    }

    public ui.Component getContent() {
        return getOwner();
    }

    public ui.Component getMainComponent() {
        return getOwner();
    }

    /** An identifying name for the row (not shown). */
    public void K9(String key) {
        setName(key);
    }

    public void setId(String key) {
        setName(key);
    }

    public void setKey(String key) {
        setName(key);
    }

    // ---- the row's own text lines and icons (shown unless the caller replaces "Center")

    public void setText(String text) {
        getMultiButton().setText(text);
    }

    public String getText() {
        return getMultiButton().getText();
    }

    public void setTextLine1(String text) {
        getMultiButton().setTextLine1(text);
    }

    public void Q9(String text) {
        setTextLine1(text);
    }

    public void setLine1(String text) {
        setTextLine1(text);
    }

    public void setTitle(String text) {
        setTextLine1(text);
    }

    public String getTextLine1() {
        return getMultiButton().getTextLine1();
    }

    public String getTitle() {
        return getTextLine1();
    }

    public void setTextLine2(String text) {
        getMultiButton().setTextLine2(text);
    }

    public void setLine2(String text) {
        setTextLine2(text);
    }

    public void setTextLine3(String text) {
        getMultiButton().setTextLine3(text);
    }

    public void setLine3(String text) {
        setTextLine3(text);
    }

    public void setTextLine4(String text) {
        getMultiButton().setTextLine4(text);
    }

    public void setLine4(String text) {
        setTextLine4(text);
    }

    public void setIcon(ui.Icon icon) {
        getMultiButton().setIcon(icon == null ? null : icon.getPeer());
    }

    public void i(ui.Icon icon) {
        setIcon(icon);
    }

    /** The image at the row's end (MultiButton's emblem). */
    public void setEmblem(ui.Icon icon) {
        getMultiButton().setEmblem(icon == null ? null : icon.getPeer());
    }

    public void setEndIcon(ui.Icon icon) {
        setEmblem(icon);
    }

    // ---- other names callers use on rows for getComponentAt(x, y) (absolute coordinates of a tap)

    public ui.Component getComponentAtPoint(int x, int y) {
        return getComponentAt(x, y);
    }

    public ui.Component findComponentAt(int x, int y) {
        return getComponentAt(x, y);
    }

    // ---- other names callers use on rows for add(constraint, component)

    public ui.Panel addComponentConstrained(Object constraint, ui.Component c) {
        return add(constraint, c);
    }

    public ui.Panel addComponentWithConstraint(Object constraint, ui.Component c) {
        return add(constraint, c);
    }

    public ui.Panel putComponent(Object constraint, ui.Component c) {
        return add(constraint, c);
    }

    public ui.Panel addContent(Object constraint, ui.Component c) {
        return add(constraint, c);
    }

    public ui.Panel appendAt(Object constraint, ui.Component c) {
        return add(constraint, c);
    }

    public ui.Panel appendToRegion(Object constraint, ui.Component c) {
        return add(constraint, c);
    }

    public ui.Panel placeAt(Object constraint, ui.Component c) {
        return add(constraint, c);
    }

    // ---- theme style name aliases used on rows

    public void setRole(String uiid) {
        setUIID(uiid);
    }

    public void setType(String uiid) {
        setUIID(uiid);
    }

    public void setLabel(String uiid) {
        setUIID(uiid);
    }

    @Override
    public ui.Panel addLabel(String uiid) {
        setUIID(uiid);
        return this;
    }

    public void setLabelText(String uiid) {
        setUIID(uiid);
    }
}
