package app.pdf;

import events.ActionEvent;
import events.ActionListener;

/**
 * Listener que repassa o evento de ação para a lista de seleção.
 */
final class ClearSelectionListener implements ActionListener {

    // Referência externa utilizada na ação
    private final SelectionList selection;

    private ClearSelectionListener(SelectionList selection) {
        this.selection = selection;
    }

    // Cria o listener com a referência informada
    public static ActionListener create(SelectionList selection) {
        return new ClearSelectionListener(selection);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Keeps only the list reference. The event is passed through so clearSelection can use it.
        SelectionList.access$400(selection, event);
    }
}
