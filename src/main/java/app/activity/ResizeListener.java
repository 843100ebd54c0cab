package app.activity;

import h1.x0_2;
import j1.i_2;

/**
 * Adapter that forwards each resize to PatientForm.onResize, along with the form and component
 * captured at creation.
 */
final class ResizeListener implements i_2 {
    private final PatientForm owner;
    private final x0_2 component;

    private ResizeListener(PatientForm owner, x0_2 component) {
        this.owner = owner;
        this.component = component;
    }

    public static i_2 create(PatientForm owner, x0_2 component) {
        return new ResizeListener(owner, component);
    }

    /**
     * Width and height pass through unchanged.
     */
    @Override
    public void b(int width, int height) {
        PatientForm.onResize(this.owner, this.component, width, height);
    }
}
