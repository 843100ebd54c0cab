package app.activity;

import h1.r_2;
import j0.g_2;
import j1.a_2;
import j1.b_2;

/**
 * Adapter that forwards every action event to DateField.onAction, together with the field, context
 * and panel captured at creation.
 */
final class ActionForwarder3 implements b_2 {
    private final DateField owner;
    private final g_2 context;
    private final r_2 panel;

    private ActionForwarder3(DateField owner, g_2 context, r_2 panel) {
        this.owner = owner;
        this.context = context;
        this.panel = panel;
    }

    public static b_2 create(DateField owner, g_2 context, r_2 panel) {
        return new ActionForwarder3(owner, context, panel);
    }

    @Override
    public void g(a_2 event) {
        DateField.onAction(this.owner, this.context, this.panel, event);
    }
}
