/*
 * Shows a scrollable list of medication schedule cards built from a record set, with a back button
 * in a bordered footer. The constructor lays out the page and calls loadResults, which passes the
 * record set to showResults. showResults gets one card panel per record from buildRows, wraps each
 * card in a SelectableRow, hides its instructions behind a toggle button and attaches the row
 * listeners. The arrays rowPanels and detailPanels follow the record order, so index i in each
 * refers to the same record, and recordByRow maps each SelectableRow to its record. The static
 * handlers onRowAction and onRowClicked toggle a card's instructions and highlight the chosen card
 * through transparency.
 */
package app.activity;

import java.util.Date;
import java.util.LinkedHashMap;

import api.Record;
import api.RecordSet;
import api.Session2;
import app.admission.StatusPanel;
import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import graphics.Colors;
import ui.Application;
import ui.Font;
import ui.Stroke;
import ui.Button2;
import ui.Component;
import ui.Icon;
import ui.IconFactory;
import ui.Action;
import ui.Panel;
import config.CommonTransitions;
import components.Badge;
import widgets.SpanLabel;
import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;
import layouts.BorderLayout;
import layouts.FlowLayout;
import layouts.BoxLayout;
import styles.Border;
import styles.Style;
import styles.RoundRectBorder;
import styles.StyleFactory;

public class MedicationSchedulePage extends StatusPanel {

    private Button2 backButton;
    Panel rowsContainer;
    /**
     * The record set given to the constructor, rendered by loadResults.
     */
    private RecordSet result = null;
    Session2 session;
    /**
     * One card per record, in record order; filled by showResults.
     */
    Panel[] rowPanels;
    /**
     * Each entry is child 1 of the matching card, which is its instructions panel. Stays null when
     * there are no rows.
     */
    Panel[] detailPanels;
    /**
     * Keeps insertion order, which matches the on-screen order of the rows.
     */
    private LinkedHashMap recordByRow = new LinkedHashMap();
    /**
     * Field initializers run before the constructor body, so both icons exist before any footer
     * uses them. expandIcon is shown while a card's instructions are hidden, collapseIcon while
     * they are shown.
     */
    Icon expandIcon = createIconButton('\ue315');
    Icon collapseIcon = createIconButton('\ue313');

    public MedicationSchedulePage(final Session2 session, String title, RecordSet result) {
        super();

        setTitle(title);
        setTransitionIn(CommonTransitions.defaultTransition());
        setTransitionOut(CommonTransitions.defaultTransition());

        this.session = session;

		this.result = result;

        IwMobileApp.getInstance().showDebugMenu(this, 1);

        // Panel defaults.
        setScrollableY(false);

        backButton = createBackButton();

        // Only this column scrolls. The page itself has vertical scrolling turned off, so the
        // back-button footer stays outside the scrolling area.
        rowsContainer = new Panel(BoxLayout.createColumn());
        rowsContainer.setScrollableY(true);
        rowsContainer.setScrollableX(false);
        rowsContainer.getStyle().setMarginUnit((byte) 2);
        rowsContainer.getStyle().setMargin(0,0,0,0);

        Border lines = Border.line(2, Colors.lightGray);
        Border noSpacing = Border.none();

        Panel footer = new Panel(new BorderLayout());
        footer.getStyle().setMarginUnit((byte) 2);
        footer.getStyle().setMargin(1, 0, 0, 0);


        Panel header = new Panel(new BorderLayout());
        header.getStyle().setMarginUnit((byte) 2);
        header.getStyle().setMargin(0, 0, 0, 0);
        header.appendAt("North", ComponentFactory.createHeader());

        Panel bottomMenu = new Panel(new FlowLayout(4));
        bottomMenu.getStyle().setMarginUnit((byte) 2);
        bottomMenu.getStyle().setMargin(1, 1, 0, 0);


        // Draws the 2-unit light gray line on one side of the bottom menu only.
        bottomMenu.getStyle().setBorder(Border.combine(lines, noSpacing, noSpacing, noSpacing));
        bottomMenu.append(backButton);

        footer.addAt("Center", bottomMenu);


        setLayout(new BorderLayout());

        addAt("Center", rowsContainer);
        addAt("South", footer);
        // Must run after rowsContainer has been created and added, since showResults fills it.
        loadResults();
    }

    /**
     * Clears the container, then builds one card per record. The returned array has exactly
     * records.size() entries, filled in iteration order. The cards are not added to rowsContainer
     * here; showResults wraps and adds them.
     */
    private Panel[] buildRows(RecordSet results) {
    	rowsContainer.removeAll();
    	rowsContainer.refresh();

    	Panel[] prows = new Panel[results.records.size()];

        int i = 0;
        for (Record dsResults: results.records) {
        	// These fields are read without a null check, so each record must carry them. A
        	// missing one throws, and the exception reaches loadResults, which shows it in an
        	// error box.
        	Long vIdAdmission = (Long) dsResults.getField("IDADMISSION").getValue();
            String vPatientName = dsResults.getField("PATIENTNAME").getString();
            String vDepartmentName = dsResults.getField("DEPARTMENTNAME").getString();
            String vAttendancePlaceName = dsResults.getField("ATTENDANCEPLACENAME").getString();
            String vInstructions = dsResults.getField("INSTRUCTIONS").getString();
            // Optional fields: a missing CODENAME or ALTERNATENAME gives null and its label is
            // skipped. A missing MUPRESCRIPTION gives an empty string for the dosage line.
            String vCodeName = (dsResults.getField("CODENAME") != null) ? dsResults.getField("CODENAME").getString() : null;
            String vAlternateName = (dsResults.getField("ALTERNATENAME") != null) ? dsResults.getField("ALTERNATENAME").getString() : null;
            String vMuPrescription = (dsResults.getField("MUPRESCRIPTION") != null) ? dsResults.getField("MUPRESCRIPTION").getString() : "";
            Date vScheduleDate =  (Date) dsResults.getField("SCHEDULEDATE").getValue();
            Integer vSign = 0;
            if (dsResults.getField("SIGN") != null) {
                // The sign may arrive either as a Long or as an Integer.
                try {
                    // A Long value is narrowed with intValue. Any other type makes the cast throw,
                    // and the value is then read as an Integer. A missing SIGN field keeps the
                    // default 0.
                    vSign = ((Long) dsResults.getField("SIGN").getValue()).intValue();
                } catch (Exception e) {
                    vSign = (Integer) dsResults.getField("SIGN").getValue();
                }
            }
            Integer vMedicamentType = (dsResults.getField("MEDICAMENTTYPE") != null) ? (Integer) dsResults.getField("MEDICAMENTTYPE").getValue() : null;
            Integer vProcedureAction = (dsResults.getField("PROCEDUREACTION") != null) ? (Integer) dsResults.getField("PROCEDUREACTION").getValue() : null;
            Double vQuantity = (dsResults.getField("QUANTITY") != null) ? (Double) dsResults.getField("QUANTITY").getValue() : null;
            // Type codes are turned into display text through the cached constants. The procedure
            // action text is prefixed with "Tipo Cuidado: ".
            String vMedicamentTypeName = (vMedicamentType != null) ? CacheManager.getConstantValue(session, "K_CAP_MEDICAMENT_TYPE", vMedicamentType) : "";
            String vProcedureActionName = (vProcedureAction != null) ? "Tipo Cuidado: " + CacheManager.getConstantValue(session, "K_GLB_PROCEDURE_ACTION", vProcedureAction) : "";

            // A missing schedule date gives an empty header text instead of a formatted one.
            String vScheduleDateS = (vScheduleDate != null) ? IwMobileApp.getInstance().formatDateTimeShort(vScheduleDate) : "";

            if (vInstructions == null)
            	vInstructions = "";

            Panel detailPanel = new Panel(BoxLayout.createColumn());
            detailPanel.getStyle().setMarginUnit((byte) 2);
            detailPanel.getStyle().setMargin(1, 0, 1, 1);

            Panel instructionsPanel = new Panel(BoxLayout.createColumn());

            SpanLabel label30 = new SpanLabel(vScheduleDateS);
            label30.getStyle().setMarginUnit((byte) 2);
            label30.getStyle().setMargin(1, 0, 1, 1);
            label30.getTextStyle().setFontStyle(Font.create(64, 1, 16));
            label30.getTextStyle().setForeground(ColorPalette.colorNavy);
            label30.getTextStyle().setBackground(Colors.lightGray);

            SpanLabel label10 = new SpanLabel(vDepartmentName + " / " + vAttendancePlaceName);
            label10.getStyle().setMarginUnit((byte) 2);
            label10.getStyle().setMargin(0, 0, 1, 1);
            label10.getTextStyle().setFontStyle(Font.create(64, 1, 8));
            label10.getTextStyle().setForeground(ColorPalette.colorForestGreen);
            label10.getTextStyle().setBackground(Colors.lightGray);

            // The patient name is followed by the admission id in brackets; for example, id 42
            // gives the name followed by [42].
            SpanLabel label9 = new SpanLabel(vPatientName + "[" + vIdAdmission + "]");
            label9.getStyle().setMarginUnit((byte) 2);
            label9.getStyle().setMargin(0, 2, 1, 1);
            label9.getTextStyle().setFontStyle(Font.create(64, 1, 0));
            label9.getTextStyle().setForeground(ColorPalette.colorForestGreen);
            label9.getTextStyle().setBackground(Colors.lightGray);

            SpanLabel label11 = null;

            if (vMedicamentType != null) {
                label11 = new SpanLabel(vMedicamentTypeName);
                label11.getStyle().setMarginUnit((byte) 2);
                label11.getStyle().setMargin(0, 0, 1, 1);
                label11.getTextStyle().setFontStyle(Font.create(64, 1, 8));
                label11.getTextStyle().setForeground(ColorPalette.colorForestGreen);
                label11.getTextStyle().setBackground(Colors.lightGray);
            }

            SpanLabel label12 = null;

            if (vAlternateName != null) {
                label12 = new SpanLabel(vAlternateName);
                label12.getStyle().setMarginUnit((byte) 2);
                label12.getStyle().setMargin(0, 0, 1, 1);
                label12.getTextStyle().setFontStyle(Font.create(64, 1, 0));
                label12.getTextStyle().setForeground(ColorPalette.colorNavy);
                label12.getTextStyle().setBackground(Colors.lightGray);
            }

            SpanLabel label13 = null;

            // Dosage appears only for a positive quantity. For example, 2.5 gives "Dosagem: 2.5",
            // a space and the prescription text, while 0 or null hides the line.
            if (vQuantity != null && vQuantity > 0) {
                label13 = new SpanLabel("Dosagem: " + vQuantity + " " + vMuPrescription);
                label13.getStyle().setMarginUnit((byte) 2);
                label13.getStyle().setMargin(0, 1, 1, 1);
                label13.getTextStyle().setFontStyle(Font.create(64, 1, 0));
                label13.getTextStyle().setForeground(ColorPalette.colorForestGreen);
                label13.getTextStyle().setBackground(Colors.lightGray);
            }

            SpanLabel label14 = null;

            if (vProcedureAction != null) {
                label14 = new SpanLabel(vProcedureActionName);
                label14.getStyle().setMarginUnit((byte) 2);
                label14.getStyle().setMargin(0, 0, 1, 1);
                label14.getTextStyle().setFontStyle(Font.create(64, 1, 0));
                label14.getTextStyle().setForeground(ColorPalette.colorNavy);
                label14.getTextStyle().setBackground(Colors.lightGray);
            }

            SpanLabel label15 = null;

            if (vCodeName != null) {
                label15 = new SpanLabel(vCodeName);
                label15.getStyle().setMarginUnit((byte) 2);
                label15.getStyle().setMargin(0, 1, 1, 1);
                label15.getTextStyle().setFontStyle(Font.create(64, 1, 0));
                label15.getTextStyle().setForeground(ColorPalette.colorForestGreen);
                label15.getTextStyle().setBackground(Colors.lightGray);
            }

            SpanLabel label3 = new SpanLabel(vInstructions);
            label3.getStyle().setMarginUnit((byte) 2);
            label3.getStyle().setMargin(0, 0, 1, 1);
            label3.getTextStyle().setFontStyle(Font.create(64, 1, 8));
            label3.getTextStyle().setForeground(ColorPalette.colorForestGreen);
            label3.getTextStyle().setBackground(Colors.white);

            Badge badge = Badge.create("S");
            badge.getStyle().setFontStyle(Font.create(64, 1, 8));

            int badgeColor;
            // Badge color by sign: 0 (also the default when SIGN is absent) gives cyan, 1 red, 2
            // green, and any other value white. Example: SIGN stored as the Long 2 becomes the int
            // 2 and gives green.
            switch (vSign) {
                case 0:
                    badgeColor = Colors.cyan;
                    break;
                case 1:
                    badgeColor = ColorPalette.colorRed;
                    break;
                case 2:
                    badgeColor = Colors.green;
                    break;
                default:
                    badgeColor = Colors.white;
                    break;
            }

            badge.getBadgeStyle().setBackground(badgeColor);
            badge.getBadgeStyle().setForeground(Colors.white);

            // The badge wraps a border-layout panel, and that panel then receives the schedule
            // date label, so the dated header carries the badge.
            final Panel signBadge = badge.wrap(new Panel(new BorderLayout()), 3, 0);

            signBadge.add(label30);

            // The card lines follow a fixed order: dated header, department / place, patient, then
            // each optional line that exists.
            detailPanel.add(signBadge);

            detailPanel.add(label10);
            detailPanel.add(label9);

            if (label11 != null)
                detailPanel.add(label11);

            // The dosage line follows the alternate name, and shows also when there is none.
            if (label12 != null)
                detailPanel.add(label12);

            if (label13 != null)
                detailPanel.add(label13);

            if (label14 != null)
                detailPanel.add(label14);

            if (label15 != null)
                detailPanel.add(label15);

            instructionsPanel.add(label3);
            instructionsPanel.getStyle().setMarginUnit((byte) 2);
            instructionsPanel.getStyle().setMargin(0, 1, 1, 1);

            // Child order matters. detailPanel is child 0 and instructionsPanel is child 1, which
            // showResults reads back with getComponentAt(1). The footer added later in showResults
            // becomes child 2.
            Panel rowPanel = new Panel(BoxLayout.createColumn());
            prows[i] = rowPanel;
            rowPanel.append(detailPanel);
            rowPanel.append(instructionsPanel);

            rowPanel.getStyle().setTransparency(0);
            rowPanel.getStyle().setBorder(RoundRectBorder.start().withOffset(0).withSize(10).withBorder(new Stroke(2, 2, 0, 1)));
            rowPanel.getStyle().setMarginUnit((byte) 2);
            rowPanel.getStyle().setMargin(0, 1, 0, 0);
            rowPanel.getStyle().setBackground(ColorPalette.colorSteelBlue);
	    	rowPanel.getStyle().setForeground(ColorPalette.colorTeal);
            i++;
        }

        return prows;
    }

    /**
     * Styles the instructions button and starts it with expandIcon, to match the instructions that
     * begin hidden. It then centers the button in a border-layout panel and records that panel as
     * the button's owner.
     */
    private Panel createFooter(final Button2 button) {
        button.setIcon(expandIcon);
        button.setTextPosition(1);
        button.getStyle().setFontStyle(Font.create(64, 4, 8));
        button.getStyle().setMarginUnit((byte) 2);
        button.getStyle().setMargin(0, 0, 0, 3);
        button.getStyle().setAlignment(0);

        Panel footer = BorderLayout.compose(null, button, null);
        footer.getStyle().setMarginUnit((byte) 2);
        footer.getStyle().setMargin(0, 0, 5, 5);
        button.setOwner(footer);
        return footer;
    }

    /**
     * Each call takes the Button style from StyleFactory, recolors it and builds an icon for the
     * given glyph with it.
     */
    private Icon createIconButton(char icon) {
        Style style3 = StyleFactory.getInstance().getComponentStyle("Button");
        style3.setBackground(ColorPalette.colorForestGreen);
        style3.setForeground(ColorPalette.colorForestGreen);
        style3.setAlignment(4);
        return IconFactory.create(icon, style3);
    }

    private Button2 createBackButton() {
        // Style
        Style bStyle = StyleFactory.getInstance().getComponentStyle("Button");
        bStyle.setBackground(ColorPalette.colorForestGreen);
        bStyle.setForeground(ColorPalette.colorForestGreen);
        bStyle.setAlignment(4);
        Icon backIcon = IconFactory.create('\ue5c4', bStyle).derive(100);
        Button2 backBtn = new Button2("Voltar", backIcon);
        backBtn.getStyle().setAlignment(4);
        backBtn.setTextPosition(2);
        Style st = backBtn.getSelectedStyle();
        st.setFontStyle(Font.create(64, 0, 8));
        st.setForeground(ColorPalette.colorForestGreen);
        st.setBackground(Colors.white);
        st = backBtn.getPressedStyle();
        st.setFontStyle(Font.create(64, 0, 8));
        st.setForeground(Colors.lightGray);
        st.setBackground(Colors.lightGray);
        backBtn.getStyle().setAlignment(4);
        backBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Leaves the page through the current screen's back action, which is given a null
                // event.
                Application.getInstance().getCurrent().getBackAction().actionPerformed(null);
            }
        });

        return backBtn;
    }

    /**
     * Returns the first selected SelectableRow among the container's children. Returns null when
     * none is selected or the container is empty; children that are not rows are ignored.
     */
    private SelectableRow findSelectedRow() {

        for (int i=0; i<rowsContainer.getComponentCount(); i++) {
            // row is a container for each column on the row.
            Component row = rowsContainer.getComponentAt(i);

            if (row instanceof SelectableRow) {
                SelectableRow selectableRow = (SelectableRow)row;
                if (selectableRow.isSelected())
                    return selectableRow;
            }
        }

        return null;
    }

    // Toggles the instructions of a row when its button was hit.
    static void onRowAction(MedicationSchedulePage page, SelectableRow row, Button2 button, Component details, ActionEvent event) {
        // Nothing happens to the row unless detailPanels holds entries. The click point is mapped
        // to a child to tell a button hit from a plain row hit. The row is selected either way,
        // and only a button hit also dispatches details and flips the instructions. setHidden gets
        // the inverse of the new visibility so the two flags agree, and the icon follows: visible
        // shows collapseIcon, hidden shows expandIcon. The container is revalidated in every case.
        Panel[] panels = page.detailPanels;
        if (panels != null && panels.length > 0) {
            Component clicked = row.findComponentAt(event.getX(), event.getY());
            row.dispatch(new Action("select"));
            if (clicked == button) {
                row.dispatch(new Action("details"));
                details.setVisible(!details.isVisible());
                details.setHidden(!details.isVisible(), false);
                if (details.isVisible()) {
                    button.setIcon(page.collapseIcon);
                } else {
                    button.setIcon(page.expandIcon);
                }
                button.refresh();
            }
        }
        page.rowsContainer.revalidate();
    }

    // Highlights the clicked row and removes the highlight from the others.
    static void onRowClicked(MedicationSchedulePage page, SelectableRow row, Panel panel, ActionEvent event) {
        // Every other row's panels first drop back to transparency 30. This row's card then gets
        // 90 if selected, otherwise 30, the same value each card starts with in showResults.
        page.deselectOthers(row);
        if (row.isSelected()) {
            panel.getStyle().setTransparency(90);
        } else {
            panel.getStyle().setTransparency(30);
        }
        page.rowsContainer.revalidate();
        page.refreshSelection();
    }

    // Remove the highlight from the columns of every other row.
    final void deselectOthers(SelectableRow sel) {
        for (int i=0; i<rowsContainer.getComponentCount(); i++) {
            Component row = rowsContainer.getComponentAt(i);

            // if not the selected row, remove highlight.
            if (row instanceof SelectableRow && row != sel) {
                // Only Panel children are reset; other component types in the row keep their
                // style.
                for(int x=0; x<((SelectableRow)row).getComponentCount(); x++) {
                    Component column = ((SelectableRow)row).getComponentAt(x);
                    if (column instanceof Panel)
                        ((Panel)column).getStyle().setTransparency(30);
                }
            }
        }
    }

    private void loadResults() {
        try {
        	// Any exception thrown while building or wiring the rows ends in a single error box.
        	// Rows added to the container before the failure stay there.
        	showResults(result);
        } catch (Exception e) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
        }
    }


    private void showResults(RecordSet rs) {
        // no results.
        if (rs == null || rs.records.isEmpty())
            return;

        // A field named Error in the first record marks a failed query. Its text is shown and no
        // rows are built.
        if (rs.records.get(0).getField("Error") != null) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK,
                "Erro na execução da pesquisa.\n[" + rs.records.get(0).getField("Error").getString() + "]");
            return;
        }

        rowPanels = buildRows(rs);
        // Reset before rebuilding; it is recreated whenever buildRows returns at least one card.
        detailPanels = null;

        if (rowPanels != null && rowPanels.length > 0) {
            detailPanels = new Panel[rowPanels.length];
            for (int i = 0; i < rowPanels.length; ++i) {
                // Child 1 is the instructions panel, added second in buildRows.
                Panel t = (Panel) rowPanels[i].getComponentAt(1);
                detailPanels[i] = t;
            }
        }

        int index = 0;
        // Walks the same records in the same order as buildRows, so index stays aligned with
        // rowPanels and detailPanels.
        for (Record record : rs.records) {
            Panel panel = rowPanels[index];

            SelectableRow selectableRow = new SelectableRow();

            selectableRow.setOwner(panel);
            selectableRow.appendAt("Center", panel);

            selectableRow.setStyleName("Label");
            selectableRow.getStyle().setTransparency(0);

            // Every card starts at transparency 30, the unselected value also used by onRowClicked
            // and deselectOthers.
            panel.getStyle().setTransparency(30);

            Panel detailPanel = (detailPanels != null && detailPanels.length != 0)? detailPanels[index] : null;

            // A button is created for every row, but it is placed in a footer only when the row
            // has an instructions panel.
            Button2 instructionsBtn = ComponentFactory.createButton(true, "Ver instruções", ColorPalette.colorTeal);
            if (detailPanel != null) {
                // Instructions start hidden, matching the expandIcon set in createFooter.
                detailPanel.setVisible(false);
                detailPanel.setHidden(true, false);
                final Panel footer = createFooter(instructionsBtn);
                panel.add(footer);
            }

            // TagClickAction gets the row, its button and its instructions panel, and is
            // registered as an action listener. ActionForwarder3 gets the row and its card, and is
            // registered as a click listener.
            ActionListener clickAction = TagClickAction.create(
                this,
                selectableRow,
                instructionsBtn,
                detailPanel
            );

            // Actions for row.
            selectableRow.addActionListener(clickAction);

            clickAction = ActionForwarder3.create(
                this,
                selectableRow,
                panel
            );

            selectableRow.addClickListener(clickAction);

            // Add result row to the grid of results.
            rowsContainer.add(selectableRow);

            recordByRow.put(selectableRow, record);
            index += 1;
        }

        // Revalidates once, after all rows have been added, and then runs the selection lookup.
        rowsContainer.revalidate();
        refreshSelection();
    }


    /**
     * Runs findSelectedRow; it is called after a rebuild and after each row click.
     */
    final void refreshSelection() {
        findSelectedRow();
	}
}
