package app.complication;

import ui.event.IntIntListener;

/**
 * Forwards every value pair unchanged to the target form; instances come only from of().
 */
final class ForwardingListener implements IntIntListener {
    private final IntercurrenceForm target;

    private ForwardingListener(IntercurrenceForm target) {
        this.target = target;
    }

    public static IntIntListener of(IntercurrenceForm target) {
        return new ForwardingListener(target);
    }

    @Override
    public void valuesChanged(int value1, int value2) {
        IntercurrenceForm.access$300(target, value1, value2);
    }
}
