package observable;

import java.util.ArrayList;

/**
 * Keyed node that notifies change listeners: per-instance observers are called by notifyObservers,
 * while the two static listeners are shared by every node and called through fireSet and
 * fireUnset. Equality depends on class and key only.
 */
public class ObservableNode<T, K> {

    private final String key;

    /**
     * Static, so one assignment applies to all nodes in the package.
     */
    static ChangeListener onSetListener;
    static ChangeListener onUnsetListener;
    // listener currently being notified
    private static ChangeListener activeListener;

    private ArrayList<ChangeListener<T, K>> observers;

    protected ObservableNode(String key) {
        this.key = key;
    }

    protected void notifyObservers() {
        if (observers != null) {
            for (ChangeListener<T, K> l : observers) {
                activeListener = l;
                l.onChange(this);
                activeListener = null;
            }
        }
    }

    T getValue() {
        return null;
    }

    public String getKey() {
        return key;
    }

    void fireSet() {
        if (onSetListener != null) {
            onSetListener.onChange(this);
        }
    }

    void fireUnset() {
        if (onUnsetListener != null) {
            onUnsetListener.onChange(this);
        }
    }

    @Override
    public boolean equals(Object obj) {
        boolean equals = obj != null && obj.getClass() == getClass() && ((ObservableNode<T, K>)obj).getKey().equals(key);
        return equals;
    }

    @Override
    public String toString() {
        // Example: key "a" holding 5 gives a = '5' : java.lang.Integer; the base getValue returns
        // null, so it prints a = null.
        T value = getValue();
        if (value == null) {
            return getKey() + " = null";
        }
        return getKey() + " = '" + value + "' : " + value.getClass().getName();
    }

}
