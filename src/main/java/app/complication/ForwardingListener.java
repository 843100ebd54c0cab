/*
 * Adapts an IntercurrenceForm to IntIntListener: each onValuesChanged call hands both ints,
 * unchanged, to a static method of that form.
 */
package app.complication;

import events.IntIntListener;

final class ForwardingListener implements IntIntListener {
    private final IntercurrenceForm target;

    private ForwardingListener(IntercurrenceForm target) {
        this.target = target;
    }

    public static IntIntListener of(IntercurrenceForm target) {
        return new ForwardingListener(target);
    }

    @Override
    public void onValuesChanged(int value1, int value2) {
        IntercurrenceForm.access$300(target, value1, value2);
    }
}
