// Listener of the "Paciente" cache mode of CacheGenerationScreen: lays its selection panel out again
// for the chosen mode (CacheSelectionPanel.layoutPanel reads which option is selected).
package app.admission;

final class DataSet implements events.ActionListener {
    private final CacheGenerationScreen.CacheSelectionPanel owner;

    private DataSet(CacheGenerationScreen.CacheSelectionPanel owner) {
        this.owner = owner;
    }

    public static events.ActionListener create(CacheGenerationScreen.CacheSelectionPanel owner) {
        return new DataSet(owner);
    }

    @Override
    public void actionPerformed(events.ActionEvent event) {
        owner.layoutPanel();
    }
}
