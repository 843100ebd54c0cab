package app.family;

/**
 * Binds one page and one item so the static handleItemAction knows which item fired.
 */
final class InvoiceActionListener implements j1.b_2 {
    private final ItemListPage page;
    private final ListItem invoice;

    private InvoiceActionListener(ItemListPage page, ListItem invoice) {
        this.page = page;
        this.invoice = invoice;
    }

    public static j1.b_2 create(ItemListPage page, ListItem invoice) {
        return new InvoiceActionListener(page, invoice);
    }

    @Override
    public void g(j1.a_2 event) {
        ItemListPage.handleItemAction(this.page, this.invoice, event);
    }
}
