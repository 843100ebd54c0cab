package ui;

/**
 * Stand-in: a component's layout weight. No Codename One counterpart was found for the calls
 * {@code ErrorInfo.forLayout(component).setWeight(w)}; the weight is kept as the component's client property
 * {@link #WEIGHT} for layouts that read it.
 */
public class ErrorInfo {
    public static final String WEIGHT = "ui.ErrorInfo.weight";

    private final Component component;

    private ErrorInfo(Component component) {
        this.component = component;
    }

    public static ErrorInfo forLayout(Component component) {
        return new ErrorInfo(component);
    }

    public ErrorInfo setWeight(double weight) {
        component.putClientProperty(WEIGHT, weight);
        return this;
    }
}
