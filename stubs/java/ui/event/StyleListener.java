package ui.event;

/**
 * Framework layer: a style listener (Codename One's ui.events.StyleListener under the code's name), told the name
 * of the changed property and the code's style (styles.Style.addStyleListener hands it on).
 */
public interface StyleListener {
    void apply(String propertyName, styles.Style style);
}
