package app.pdf;

import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;

/**
 * Listener que marca a linha selecionável como selecionada.
 */
final class SelectToggleListener implements ActionListener {

    // Referência à linha selecionável que receberá o evento
    private final SelectableRow source;

    private SelectToggleListener(SelectableRow source) {
        this.source = source;
    }

    // Cria o listener para a linha informada
    public static ActionListener create(SelectableRow source) {
        return new SelectToggleListener(source);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Only ever sets selection to true, so a press on an already selected row never clears it.
        source.setSelected(true);
    }
}
