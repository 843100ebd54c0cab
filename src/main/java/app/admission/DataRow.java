// Listener of the "Seletivo" cache mode of CacheGenerationScreen: lays its selection panel out again
// for the chosen mode (CacheSelectionPanel.layoutPanel reads which option is selected).
package app.admission;

final class DataRow implements events.ActionListener {
    private final CacheGenerationScreen.CacheSelectionPanel owner;

    private DataRow(CacheGenerationScreen.CacheSelectionPanel owner) {
        this.owner = owner;
    }

    public static events.ActionListener create(CacheGenerationScreen.CacheSelectionPanel owner) {
        return new DataRow(owner);
    }

    @Override
    public void actionPerformed(events.ActionEvent event) {
        owner.layoutPanel();
    }
}
