package cards;

/**
 * Framework layer: a card with a header that expands and collapses its body (Codename One's
 * components.Accordion as its peer). Tapping a header toggles its body.
 */
public class CardContainer extends ui.Panel {
    public CardContainer() {
        this(new com.codename1.components.Accordion());
    }

    protected CardContainer(com.codename1.components.Accordion peer) {
        super(peer);
    }

    public com.codename1.components.Accordion getAccordion() {
        return (com.codename1.components.Accordion) peer;
    }

    /** Adds a section: {@code header} is always shown, {@code body} when the section is expanded. */
    public void addContent(ui.Component header, ui.Component body) {
        getAccordion().addContent(header.getPeer(), body.getPeer());
    }

    public void o9(ui.Component header, ui.Component body) {
        addContent(header, body);
    }

    public void setContent(ui.Component header, ui.Component body) {
        addContent(header, body);
    }

    public void setSections(ui.Component header, ui.Component body) {
        addContent(header, body);
    }

    /** Opens the section whose body is {@code body}. */
    public void expand(ui.Component body) {
        getAccordion().expand(body.getPeer());
    }

    public void setFooter(ui.Component body) {
        expand(body);
    }

    /** Closes the section whose body is {@code body}. */
    public void collapse(ui.Component body) {
        getAccordion().collapse(body == null ? null : body.getPeer());
    }

    public void q9(ui.Component body) {
        collapse(body);
    }

    /** The body of the open section, or null when all are closed. */
    public ui.Component getCurrentlyExpanded() {
        return ui.Component.wrap(getAccordion().getCurrentlyExpanded());
    }

    public ui.Component t9() {
        return getCurrentlyExpanded();
    }

    /** Called when a section header is tapped. */
    public void addOnClickItemListener(events.ActionListener l) {
        getAccordion().addOnClickItemListener(events.ActionListener.toPeer(l));
    }

    public void p9(events.ActionListener l) {
        addOnClickItemListener(l);
    }
}
