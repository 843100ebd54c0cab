/*
 * Wraps a DataSet as an action listener that can be built only through create; each action event
 * is forwarded, together with that DataSet, to DataSet.access$700.
 */
package app.evolution;

final class BackAction implements events.ActionListener {
    private final DataSet dataSet;

    private BackAction(final DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public static events.ActionListener create(final DataSet dataSet) {
        return new BackAction(dataSet);
    }

    @Override
    public void actionPerformed(final events.ActionEvent event) {
        DataSet.access$700(dataSet, event);
    }
}
