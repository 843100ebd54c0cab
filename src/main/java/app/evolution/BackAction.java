package app.evolution;

/**
 * Forwards each event, unchanged, to DataSet.access$700 with the stored data set.
 */
final class BackAction implements j1.b_2 {
    private final DataSet dataSet;

    private BackAction(final DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public static j1.b_2 create(final DataSet dataSet) {
        return new BackAction(dataSet);
    }

    @Override
    public void g(final j1.a_2 event) {
        DataSet.access$700(dataSet, event);
    }
}
