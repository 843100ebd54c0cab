package contacts;

/**
 * Refreshes the contact in the UI once the data has been loaded
 *
 */
class ContactRefresh implements Runnable {
    final ContactLoader loader;

    ContactRefresh(ContactLoader loader) {
        this.loader = loader;
    }
    @Override
    public void run() {
        // Re-setting the same id at that index makes the list fetch the loaded properties.
        loader.listModel.setItem(loader.index, loader.id); // refresh
    }
}
