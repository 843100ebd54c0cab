/*
 * Adapts a DataSetBuilder to ChangeListener: each a(old, current) callback goes, with the wrapped
 * builder, to DataSetBuilder.onChange.
 */
package app.allergy;

import events.ChangeListener;

final class IntPairForwarder implements ChangeListener {
	private final DataSetBuilder dataSet;

	private IntPairForwarder(DataSetBuilder note) {
		dataSet = note;
	}

	public static ChangeListener wrap(DataSetBuilder note) {
		return new IntPairForwarder(note);
	}

	@Override
	public void a(int old, int current) {
		DataSetBuilder.onChange(dataSet, old, current);
	}
}
