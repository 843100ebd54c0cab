package app.allergy;

import j1.f_2;

/**
 * Adapts f_2 callbacks to DataSetBuilder.onChange, passing the wrapped builder and both ints.
 */
final class IntPairForwarder implements f_2 {
	private final DataSetBuilder dataSet;

	private IntPairForwarder(DataSetBuilder note) {
		dataSet = note;
	}

	public static f_2 wrap(DataSetBuilder note) {
		return new IntPairForwarder(note);
	}

	@Override
	public void a(int old, int current) {
		DataSetBuilder.onChange(dataSet, old, current);
	}
}
