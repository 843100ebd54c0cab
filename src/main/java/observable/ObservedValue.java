package observable;

/**
 * Holds one value under a key; getValue fires the shared set listener on every read, and setValue
 * notifies this node's observers, then the shared unset listener, only on a real change.
 */
public class ObservedValue<T, K> extends ObservableNode<T, K> {

    private T value;

    public ObservedValue(String key, T value) {
        super(key);
        this.value = value;
    }

    @Override
    public T getValue() {
        fireSet();
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        if (super.equals(obj)) {
            T testObject = ((ObservedValue<T, K>) obj).getValue();
            if (testObject == value) {
                return true;
            } else if (testObject != null) {
                return testObject.equals(value);
            }
        }
        return false;
    }

    public K setValue(T value) {
        // Example: replacing "x" with an equal but distinct "x" fails both tests, so nothing
        // fires; going from null to "y" passes.
        if (this.value != value && (this.value == null || !this.value.equals(value))) {
            this.value = value;
            notifyObservers();
            fireUnset();
        }
        return null;
    }

    @Override
    public int hashCode() {
        if (value == null) return 0;
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value + "";
    }
}
