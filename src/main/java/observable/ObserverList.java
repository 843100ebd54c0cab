package observable;

import java.util.Collections;
import java.util.Iterator;

/**
 * Iterable of observable nodes whose iterator always yields no elements.
 */
public class ObserverList implements Iterable<ObservableNode> {

    @Override
    public Iterator<ObservableNode> iterator() {
        return Collections.emptyIterator();
    }
}
