package app.admission;

/**
 * Passes every event straight to owner.handleClick; it holds nothing else.
 */
final class OwnerClickListener implements j1.b_2 {
    private final CacheGenerationScreen2 owner;

    private OwnerClickListener(CacheGenerationScreen2 owner) {
        this.owner = owner;
    }

    public static j1.b_2 create(CacheGenerationScreen2 owner) {
        return new OwnerClickListener(owner);
    }

    @Override
    public void g(j1.a_2 e) {
        owner.handleClick(e);
    }
}
