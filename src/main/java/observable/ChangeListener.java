package observable;

/**
 * Callback that ObservableNode invokes, passing itself, whenever it notifies.
 */
public interface ChangeListener<T, K> {

    void onChange(ObservableNode<T, K> node);

}
