package app.pdf;

import ui.Button2;
import ui.Dialogs;
import ui.TextArea;
import events.ActionEvent;
import events.ActionListener;

/**
 * Listener que repassa o evento de ação para a lista de seleção.
 */
final class ButtonPressListener implements ActionListener {

    // Referências externas utilizadas na ação
    private final SelectionList selection;
    private final TextArea emptyComponent;
    private final Button2 button;
    private final Dialogs dialogs;

    private ButtonPressListener(SelectionList selection,
                                TextArea emptyComponent,
                                Button2 button,
                                Dialogs dialogs) {
        this.selection = selection;
        this.emptyComponent = emptyComponent;
        this.button = button;
        this.dialogs = dialogs;
    }

    // Cria o listener com as referências informadas
    public static ActionListener create(SelectionList selection,
                                        TextArea emptyComponent,
                                        Button2 button,
                                        Dialogs dialogs) {
        // The references are fixed when the listener is built, so later changes to the caller's
        // variables do not reach it.
        return new ButtonPressListener(selection, emptyComponent, button, dialogs);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Holds no logic of its own. SelectionList.access$600 receives all captured references
        // and the event and decides what the press does.
        SelectionList.access$600(selection, emptyComponent, button, dialogs, event);
    }
}
