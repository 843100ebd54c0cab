/*
 * Turns a tap on an item into a call to ItemListPage.handleItemAction with the page and item
 * captured at creation; the private constructor leaves the static create factory as the only way
 * to build one.
 */
package app.family;

final class InvoiceActionListener implements events.ActionListener {
    private final ItemListPage page;
    private final ListItem invoice;

    private InvoiceActionListener(ItemListPage page, ListItem invoice) {
        this.page = page;
        this.invoice = invoice;
    }

    public static events.ActionListener create(ItemListPage page, ListItem invoice) {
        return new InvoiceActionListener(page, invoice);
    }

    @Override
    public void actionPerformed(events.ActionEvent event) {
        ItemListPage.handleItemAction(this.page, this.invoice, event);
    }
}
