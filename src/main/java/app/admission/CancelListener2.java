/*
 * Cancel action for CacheGenerationScreen2: it resets the owner's selectedOption to ALL_OPTION and
 * then calls E9() on the owner. Instances are built only through create.
 */
package app.admission;

final class CancelListener2 implements events.ActionListener {

	private final CacheGenerationScreen2 owner;

	private CancelListener2(CacheGenerationScreen2 owner) {
		this.owner = owner;
	}

	public static events.ActionListener create(CacheGenerationScreen2 owner) {
		return new CancelListener2(owner);
	}

	public void actionPerformed(events.ActionEvent event) {
		owner.selectedOption = owner.ALL_OPTION;
		owner.E9();
	}
}
