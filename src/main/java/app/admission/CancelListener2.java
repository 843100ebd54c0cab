package app.admission;

final class CancelListener2 implements j1.b_2 {

	private final CacheGenerationScreen2 owner;

	private CancelListener2(CacheGenerationScreen2 owner) {
		this.owner = owner;
	}

	public static j1.b_2 create(CacheGenerationScreen2 owner) {
		return new CancelListener2(owner);
	}

	/**
	 * Resets the owner's choice to ALL_OPTION before E9, so getChosenOption then returns 0.
	 */
	public void g(j1.a_2 event) {
		owner.selectedOption = owner.ALL_OPTION;
		owner.E9();
	}
}
