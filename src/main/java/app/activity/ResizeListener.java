package app.activity;

import ui.Tabs;
import events.IntIntListener;

/**
 * Adapter that forwards each resize to PatientForm.processActiveTab, along with the form and component
 * captured at creation.
 */
final class ResizeListener implements IntIntListener {
    private final PatientForm owner;
    private final Tabs component;

    private ResizeListener(PatientForm owner, Tabs component) {
        this.owner = owner;
        this.component = component;
    }

    public static IntIntListener create(PatientForm owner, Tabs component) {
        return new ResizeListener(owner, component);
    }

    /**
     * The two values (the old and the new tab) pass through unchanged.
     */
    @Override
    public void onValuesChanged(int width, int height) {
        this.owner.processActiveTab(this.component, width, height);
    }
}
