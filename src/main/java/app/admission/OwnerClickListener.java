package app.admission;

/**
 * Passes every event straight to the owner's start handler (access$500); it holds nothing else.
 */
final class OwnerClickListener implements events.ActionListener {
    private final CacheGenerationScreen2 owner;

    private OwnerClickListener(CacheGenerationScreen2 owner) {
        this.owner = owner;
    }

    public static events.ActionListener create(CacheGenerationScreen2 owner) {
        return new OwnerClickListener(owner);
    }

    @Override
    public void actionPerformed(events.ActionEvent e) {
        CacheGenerationScreen2.access$500(owner, e);
    }
}
