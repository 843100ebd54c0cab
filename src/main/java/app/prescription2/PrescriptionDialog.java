/*
 * Shows a text area, editable or read-only, in a bordered panel with Ok and Sair buttons, and lets
 * the caller read the result after the screen closes. The constructor builds the whole layout at
 * once from the given text, column count and editable flag. Ok sets confirmed and then disposes,
 * while Sair only disposes. A caller checks isConfirmed before using getText.
 */
package app.prescription2;

import api.Record;
import api.RecordSet;
import api.Session2;
import app.admission.BaseScreen;
import app.model.ComponentFactory2;
import styles.Border;
import events.ActionEvent;
import events.ActionListener;
import graphics.Colors;
import java.util.HashMap;
import layouts.BorderLayout;
import layouts.FlowLayout;
import layouts.BoxLayout;
import ui.Button;
import ui.TextArea;
import ui.ModelKey;
import ui.Panel;

public class PrescriptionDialog extends BaseScreen {

    private ComponentFactory2 buttons = new ComponentFactory2();
    private Session2 context = null;
    private TextArea editor = null;
    private HashMap<ModelKey, Record> modelsByKey = new HashMap<>();
    private String initialText = null;
    private boolean confirmed = false;
    private Panel mainPanel = new Panel();
    private boolean editable = true;
    /**
     * A value of 0 or less keeps the text area's own column count.
     */
    private int columns = 0;

    public PrescriptionDialog(Session2 c, String title, String t,
            int columns, boolean editable) {
        super(title);
        this.setScrollable(false);
        context = c;
        initialText = t;
        this.editable = editable;
        this.columns = columns;
        buildLayout(null, null);
    }

    /**
     * Calls removeAll first, so a repeated call replaces the content instead of adding a second
     * copy. editor is re-created each time, and getText reads whichever editor was built last.
     */
    private void buildLayout(String title, RecordSet model) {
        this.removeAll();

        Panel editPanel = new Panel();
        editPanel.setLayout(new BoxLayout(2));
        editPanel.getStyle().setBorder(Border.createLine(1, Colors.black));
        editPanel.setScrollableY(true);

        editor = new TextArea(initialText);
        if(this.columns > 0) {
            editor.setColumns(this.columns);
        }
        editor.setEditable(editable);

        // Set after the BoxLayout above, so this BorderLayout is the one in effect when editor is
        // added at Center.
        editPanel.setLayout(new BorderLayout());
        editPanel.addComponent("Center", editor);

        setContentLayout(new BorderLayout());
        addContent("Center", editPanel);

        Button cancel = buttons.createLabel("Sair");
        cancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                dispose();
            }
        });
        Button ok = buttons.createLabel("Ok");
        ok.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Sair leaves this false, which is how a caller tells the two buttons apart after
                // dispose.
                confirmed = true;
                dispose();
            }
        });

        Panel bp = new Panel(new FlowLayout(4));
        bp.add(ok);
        bp.add(cancel);
        addContent("South", bp);
    }

    public String getText() {
        // Returns the editor's current text whether or not Ok was pressed.
        return this.editor.getText();
    }

    public boolean isConfirmed() {
        return confirmed;
    }
}
