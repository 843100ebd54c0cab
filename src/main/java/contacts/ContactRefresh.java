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
        // Re-setting the same id at its current index makes the list fetch the loaded properties;
        // rows removed meanwhile may have moved it, and a removed row is left alone.
        int index = loader.listModel.getList().indexOf(loader.id);
        if (index > -1) loader.listModel.setItem(index, loader.id); // refresh
    }
}
