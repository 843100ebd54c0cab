package lists;

/**
 * Framework layer: a list model, the items behind a list, combo or completion field (Codename One's
 * list.DefaultListModel as its peer). Subclasses may override {@link #getItem}: the peer reads every item
 * through it.
 */
public class ItemList<T> {
    private final Peer<T> peer;

    public ItemList() {
        peer = new Peer<T>(this);
    }

    @SafeVarargs
    public ItemList(T... items) {
        peer = new Peer<T>(this, items);
    }

    /** The Codename One model, for components that show the items. */
    public com.codename1.ui.list.DefaultListModel<T> getPeer() {
        return peer;
    }

    // ---- reading

    public T getItem(int index) {
        return peer.storedAt(index);
    }

    public T getItemAt(int index) {
        return getItem(index);
    }

    public T f(int index) {
        return getItem(index);
    }

    public int getSize() {
        return peer.getSize();
    }

    public int h() {
        return getSize();
    }

    /** The items as a live list. */
    public java.util.List<T> getList() {
        return peer.getList();
    }

    public java.util.List<T> l() {
        return getList();
    }

    // ---- changing

    public void addItem(T item) {
        peer.addItem(item);
    }

    public void c(T item) {
        addItem(item);
    }

    public void setItem(int index, T item) {
        peer.setItem(index, item);
    }

    public void removeItem(int index) {
        peer.removeItem(index);
    }

    public void removeAll() {
        peer.removeAll();
    }

    public void o() {
        removeAll();
    }

    // ---- selection

    public void setSelectedIndex(int index) {
        peer.setSelectedIndex(index);
    }

    public void j(int index) {
        setSelectedIndex(index);
    }

    /** The peer model; it reads items through the owner so that overrides of getItem take effect. */
    static final class Peer<T> extends com.codename1.ui.list.DefaultListModel<T> {
        private final ItemList<T> owner;

        Peer(ItemList<T> owner) {
            this.owner = owner;
        }

        @SafeVarargs
        Peer(ItemList<T> owner, T... items) {
            super(items);
            this.owner = owner;
        }

        @Override
        public T getItemAt(int index) {
            return owner.getItem(index);
        }

        T storedAt(int index) {
            return super.getItemAt(index);
        }
    }
}
