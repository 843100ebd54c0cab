/*
 * Builds a screen that edits a list of times, each paired with a quantity that is shown only in
 * the full form, laid out as header, list and button panels. The constructor picks the simplified
 * or full form from the type code, then creates and places the three panels. setData must then be
 * called: it parses a "time|quantity|" string, pads or trims the rows to a requested count, and
 * shows the screen. Saving runs validation, which rewrites times as HH:MM, rejects duplicates and
 * bad quantities, and only then sets the valid flag and closes. After the screen closes, callers
 * read isValid and serialize to get the sorted string back.
 */
package app.prescription2;

import app.admission.BaseScreen;
import api.Session2;
import com.iw.mobile.ColorPalette;
import events.ActionEvent;
import events.ActionListener;
import graphics.Colors;
import layouts.BorderLayout;
import layouts.FlowLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import styles.Border;
import styles.Style;
import styles.StyleFactory;
import ui.Button;
import ui.Button2;
import ui.Component;
import ui.IconFactory;
import ui.Panel;
import ui.TextField;

import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class ValueListPanel extends BaseScreen

{
    private Panel headerPanel = new Panel();

    private Panel listPanel = new Panel();

    private Panel buttonPanel = new Panel();

    /**
     * Read in createButtonPanel, which calls isEditMode and isInsertMode on it, so it must be
     * non-null when the constructor runs.
     */
    private FormConfig settings = null;

    /**
     * The three value cells of the header, filled by setData with the frequency, the minimum
     * quantity and the unit.
     */
    private Button2 frequencyValue = new Button2();

    private Button2 quantityValue = new Button2();

    private Button2 unitValue = new Button2();

    // Armazena o valor padrão para todas as caixas deste formulario
    private Double defaultValue = null;

    /**
     * Parallel lists: row i is timeKeys.get(i) with valueFields.get(i). setData leaves both at the
     * same length, and serialize depends on that.
     */
    private ArrayList<TextField> timeKeys = new ArrayList<TextField>();

    private ArrayList<TextField> valueFields = new ArrayList<TextField>();

    // Formulario em suas versões mais enxutas
    private boolean simplified = false;

    /**
     * Kept as a field, unlike the other buttons, because setData enables or hides it once the rows
     * are loaded.
     */
    private Button fillButton = null;

    /**
     * Set true only when validateValues passes every check, and reset to false at the start of
     * each validation.
     */
    private boolean valid = false;

    private Session2 parent;

    /**
     * Types 0, 9 and 14 give the full form with a quantity column; every other type gives the
     * simplified form.
     */
    public ValueListPanel(Session2 parent, String title, FormConfig settings,
            int type)

    {
        // Inicializar títulos e dimensões dos paineis com botões e elementos
        // das colunas
        super.setTitle(title);

        this.parent = parent;

        this.settings = settings;

        // Define se o formulário será simplificado (Ex: não haverá valores
        // associados ao horário)
        if (type == 0 || type == 9 || type == 14)

            simplified = false;

        else

            simplified = true;

        // The create methods replace the panel fields, and buildLayout places whatever those
        // fields hold, so this order matters; reversed, the screen would hold the initial empty
        // panels instead of the built ones.
        createPanels();

        buildLayout();

        onCreated();
    }

    /**
     * Copies the default value, the minValue given to setData, into every value field; time fields
     * are left as they are.
     */
    private void fillValues(ActionEvent event)

    {
        // Estabelecer o valor padrão para todos os campos de valor

        for (TextField tf : valueFields)

            tf.setText("" + defaultValue);
    }

    /**
     * Closes without running validation, so the valid flag is not changed here.
     */
    private void confirm(ActionEvent event)

    {
        // Fechar o formulário

        dispose();
    }

    /**
     * Checks all value fields first, then all time fields. The first failure shows an error and
     * returns, leaving valid false and the screen open.
     */
    private void validateValues(ActionEvent event)
    {
        // Validar o preenchimento do formulário

        valid = false;

        // Holds the normalized HH:MM strings seen so far, so entries that differ only in form,
        // such as "9:30" and "0930", are still caught as duplicates.
        ArrayList<String> registeredValues = new ArrayList<String>();

        // Validar a digitação para os valores
        for (TextField tf : valueFields)

        {
            String s = tf.getText();

            try

            {
                // Parse failures and the two explicit throws below all land in the same catch,
                // which reports the raw text.
                double value = Double.parseDouble(s);

                if (value < 0)

                    throw new Exception("Valor negativo");

                // Zero is accepted in simplified mode, where setData gives parsed rows a hidden
                // value of "0.0".
                if (!simplified && value == 0)

                    throw new Exception("Valor zerado");
            }

            catch (Exception ex)

            {
                MessageBox.showText(MessageType.ERROR, DialogOptions.OK,
                        "Valor inválido: " + s);

                return;
            }
        }

        // Validar se os horários estão corretos

        for (TextField tf : timeKeys)

        {
            String s = tf.getText();

            try

            {
                String h = "00";

                String m = "00";

                // Tratar caso para HH:MM (pode aceitar também HHMM)

                if (s.indexOf(":") > 0)

                {
                    // Splits at the first colon, so "12:5" gives "12" and "5" and is rewritten as
                    // "12:05". A leading colon fails the index test and goes to the four-digit
                    // branch.
                    h = s.substring(0, s.indexOf(":"));

                    // Everything after the first colon is the minute, so "12:" leaves an empty
                    // string that fails parseInt below.
                    m = s.substring(s.indexOf(":") + 1);
                }

                else

                // hhmm
                {
                    // Left-pads with zeros and keeps the last four characters: "930" becomes
                    // "0000930", then "0930", giving hour "09" and minute "30". Longer input keeps
                    // only its last four characters.
                    s = "0000" + s;

                    s = s.substring(s.length() - 4);

                    h = s.substring(0, 2);

                    m = s.substring(2);
                }

                // Validar se hora e minuto são numéricos
                int hour = Integer.parseInt(h);

                int minute = Integer.parseInt(m);

                // Negative parts such as "-1:30" parse without error but are rejected by this
                // range check.
                if (hour < 0 || hour > 23 || minute < 0 || minute > 59)

                    throw new Exception("Horário inválido");

                // Rebuilds the text with two-digit parts, so "9:5" is written back as "09:05"; in
                // this form text order matches time order, which the sort in serialize depends on.
                s = (hour < 10 ? "0" : "") + hour + ":" + (minute < 10 ? "0" : "") + minute;

                // Reatribuir o campo texto com o formato HH:MM

                tf.setText(s);

                // A repeated time aborts with the numbered message; fields already rewritten to
                // HH:MM keep their new text.
                if (registeredValues.contains(s))

                {
                    MessageBox.showMessage(MessageType.ERROR, DialogOptions.OK, 6935);

                    valid = false;

                    return;
                }

                else

                    registeredValues.add(s);
            }

            catch (Exception ex)

            {
                // s may already be the zero-padded form here, so input "ab" is reported as "00ab".
                MessageBox.showText(MessageType.ERROR, DialogOptions.OK,
                        "Valor inválido: " + s);

                return;
            }
        }

        // Reached only when every value and every time has passed.
        valid = true;

        dispose();
    }

    /**
     * The list stays empty until setData puts the rows in its center.
     */
    private Panel createListPanel()

    {
        listPanel = new Panel();

        listPanel.setLayout(new BorderLayout());

        return listPanel;
    }

    /**
     * Save runs validation, fill copies the default value into the value fields, and close
     * disposes without any checks.
     */
    private Panel createButtonPanel()

    {
        buttonPanel = new Panel();

        Style s = StyleFactory.getInstance().getComponentStyle("Button");

        Character c = '\ue876';

        IconFactory.createIcon(c, s);

        c = '\ue876';

        Button saveButton = new Button(IconFactory.createIcon(c, s));

        saveButton.getAllStyles().setFgColor(Colors.yellow);

        saveButton.getAllStyles().setBgColor(ColorPalette.colorRed);

        saveButton.getAllStyles().setBgTransparency(255);

        saveButton.addActionListener(new ActionListener()

        {
            @Override
            public void actionPerformed(ActionEvent event)

            {
                validateValues(event);
            }
        });

        // Plotar o botão para autofill
        fillButton = new Button(IconFactory.createIcon('\ue040', s));

        fillButton.getAllStyles().setBgTransparency(255);

        fillButton.addActionListener(new ActionListener()

        {
            @Override
            public void actionPerformed(ActionEvent event)

            {
                fillValues(event);
            }
        });

        c = '\ue879';

        Button closeButton = new Button(IconFactory.createIcon(c, s));

        closeButton.addActionListener(new ActionListener()

        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                confirm(event);
            }
        });

        // Replaces the panel made at the top of this method; only this one is returned and placed.
        buttonPanel = new Panel(new FlowLayout(4));

        // Save and fill appear only in edit or insert mode, and fill only in the full form as
        // well; close is added in every mode.
        if (settings.isEditMode() || settings.isInsertMode())

        {
            buttonPanel.add(saveButton);

            if (!simplified)

                buttonPanel.add(fillButton);
        }

        buttonPanel.append(closeButton);

        return buttonPanel;
    }

    /**
     * Label and value pairs for frequency, quantity and unit, a blank pair, then the column
     * headings for the list below.
     */
    private Panel createHeaderPanel() {
        headerPanel = new Panel();

        headerPanel.setLayout(new GridLayout(4, 2));

        Component mFrequency = new Button2("Frequência");
        mFrequency.getAllStyles().setBgTransparency(255);
        mFrequency.getAllStyles().setBgColor(Colors.blue);
        mFrequency.getAllStyles().setFgColor(Colors.white);

        Component mQuantity = new Button2("Quantidade");
        mQuantity.getAllStyles().setBgTransparency(255);
        mQuantity.getAllStyles().setBgColor(Colors.blue);
        mQuantity.getAllStyles().setFgColor(Colors.white);

        Component mUnit = new Button2("U.M.");
        mUnit.getAllStyles().setBgTransparency(255);
        mUnit.getAllStyles().setBgColor(Colors.blue);
        mUnit.getAllStyles().setFgColor(Colors.white);

        Component mTime = new Button2("Horário");
        mTime.getAllStyles().setBgTransparency(255);
        mTime.getAllStyles().setBgColor(Colors.blue);
        mTime.getAllStyles().setFgColor(Colors.white);

        Component mValueH = new Button2("Quantidade");
        mValueH.getAllStyles().setBgTransparency(255);
        mValueH.getAllStyles().setBgColor(Colors.blue);
        mValueH.getAllStyles().setFgColor(Colors.white);

        headerPanel.add(mFrequency).add(frequencyValue);
        headerPanel.add(mQuantity).add(quantityValue);
        headerPanel.add(mUnit).add(unitValue);
        headerPanel.addLabel(" ").addLabel(" ");
        headerPanel.add(mTime);
        // In simplified mode an empty Button2 fills the cell of the quantity heading.
        if (!simplified) {
            headerPanel.add(mValueH);
        } else {
            headerPanel.add(new Button2(""));
        }

        return headerPanel;
    }

    /**
     * Header at north, rows in the center, buttons at south.
     */
    private void buildLayout() {
        Panel content = getContentPane();
        content.setLayout(new BorderLayout());

        content.addComponent("North", headerPanel);
        content.addComponent("Center", listPanel);
        content.addComponent("South", buttonPanel);
    }

    private void onCreated() {

    }

    private void createPanels() {
        createHeaderPanel();

        createListPanel();

        createButtonPanel();
    }

    // Ordenar a saida pelos horários digitados

    public String serialize()

    {
        // The TreeSet sorts the "time|value|" strings as text and merges rows whose time and value
        // are both identical.
        TreeSet<String> keys = new TreeSet<String>();

        // Reads both lists by the same index, relying on them having the same length.
        for (int i = 0; i < timeKeys.size(); i++)

        {
            String s = timeKeys.get(i).getText() + "|" + valueFields.get(i).getText()
                    + "|";

            keys.add(s);
        }

        // h stays null when there are no rows, so an empty form serializes to null rather than "".
        // Example: rows 12:00/2 and 08:00/1 give "08:00|1|12:00|2|".
        String h = null;

        for (String s : keys)

        {
            if (h == null)

                h = "";

            h += s;
        }

        return h;
    }

    public boolean isValid()

    {
        return valid;
    }

    /**
     * count gives the number of rows, with its sign ignored. value is a "time|quantity|" string.
     * minValue is both the quantity shown in the header and the default for added and filled rows.
     */
    public void setData(int count, String value, String frequency,
            Double minValue, String unit) {
        int val = Math.abs(count);

        defaultValue = minValue;

        frequencyValue.setCaption(frequency);

        quantityValue.setCaption("" + minValue);

        unitValue.setCaption(unit);

        // Carregar a lista com os horarios
        listPanel.removeAll();

        // Only the panel's components were cleared above; timeKeys and valueFields keep rows from
        // any earlier call, and parsed rows are appended after them.
        if (value != null)

        {
            StringTokenizer st = new StringTokenizer(value, "|");

            while (st.hasMoreTokens())

            {
                String time = st.nextToken();

                // A time with no quantity after it ends parsing, so an odd trailing token is
                // dropped.
                if (!st.hasMoreTokens())

                    break;

                String quantity = st.nextToken();

                // Simplified forms ignore the stored quantity and use "0.0", which passes
                // validation there.
                if (simplified)

                    quantity = "0.0";

                try {
                    TextField c = new TextField(time);

                    c.setMaxSize(5);

                    TextField e = new TextField(quantity);

                    timeKeys.add(c);

                    valueFields.add(e);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        // Trims or pads both lists to exactly val rows. Example: count -3 with "08:00|1|12:00|2|"
        // parses two rows, then adds a third with "00:00" and minValue; count 1 would drop the
        // 12:00 row.
        while (val < timeKeys.size())

            timeKeys.remove(timeKeys.size() - 1);

        while (val < valueFields.size())

            valueFields.remove(valueFields.size() - 1);

        while (timeKeys.size() < val)

        {
            TextField c = new TextField("00:00");

            c.setMaxSize(5);

            timeKeys.add(c);
        }

        while (valueFields.size() < val)

        {
            TextField c = new TextField("" + minValue);

            valueFields.add(c);
        }

        Panel itemPanel = new Panel();

        itemPanel.setLayout(new BoxLayout(2));

        itemPanel.setScrollableY(true);

        // Each row is a one-cell grid with only the time field in simplified mode, or a two-cell
        // grid with time and value. In simplified mode the value fields still exist and are
        // validated and serialized, though they are not shown.
        for (int i = 0; i < timeKeys.size(); i++)

        {
            Panel lp = new Panel();

            Panel cp = new Panel();

            cp.setLayout(new BorderLayout());

            cp.addComponent("Center", this.timeKeys.get(i));

            cp.getAllStyles().setBorder(Border.createLine(1, ColorPalette.colorMediumAquamarine));

            Panel ep = new Panel();

            ep.setLayout(new BorderLayout());

            ep.addComponent("Center", this.valueFields.get(i));

            ep.getAllStyles().setBorder(Border.createLine(1, ColorPalette.colorMediumAquamarine));

            if (simplified)

                lp.setLayout(new GridLayout(1, 1));

            else

                lp.setLayout(new GridLayout(1, 2));

            lp.add(cp);

            if (!simplified)

                lp.add(ep);

            itemPanel.add(lp);
        }

        listPanel.addComponent("Center", itemPanel);

        // Habilita ou desabilita o botão para autofill
        fillButton.setEnabled(!simplified);

        // Define a visibilidade do botão para autofill
        fillButton.setVisible(!simplified);

        // Lays out the new rows before the screen is shown.
        revalidate();

        show();
    }

}
