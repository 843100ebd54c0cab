/*
 * Passes each action event, together with the DataSet captured by create, to DataSet.access$300;
 * the listener has no other state or logic.
 */
package app.belongings;

import events.ActionEvent;
import events.ActionListener;

final class PatientSelectAction implements ActionListener {
    private final DataSet dataSet;

    private PatientSelectAction(final DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public static ActionListener create(final DataSet dataSet) {
        return new PatientSelectAction(dataSet);
    }

    @Override
    public void actionPerformed(final ActionEvent actionEvent) {
        DataSet.access$300(dataSet, actionEvent);
    }
}
