package observable;

/**
 * Exposes an ObserverList of observable nodes for callers to iterate over.
 */
public interface ItemProvider {

    ObserverList getItems();

}
