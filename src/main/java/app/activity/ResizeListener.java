package app.activity;

import ui.DateChangeHandler;
import events.IntIntListener;

/**
 * Adapter that forwards each resize to PatientForm.processActiveTab, along with the form and component
 * captured at creation.
 */
final class ResizeListener implements IntIntListener {
    private final PatientForm owner;
    private final DateChangeHandler component;

    private ResizeListener(PatientForm owner, DateChangeHandler component) {
        this.owner = owner;
        this.component = component;
    }

    public static IntIntListener create(PatientForm owner, DateChangeHandler component) {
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
