/*
 * Shows the pending consults of one agenda as a scrolling list of selectable cards and posts the
 * consults the user selects as a schedule request. The constructor stores the agenda id and due
 * date, creates the three action buttons, lays out the screen and then loads data; reloadItems
 * fetches the consults and buildRows turns them into cards via buildRowPanels, wraps each card in
 * a SelectableRow and records it in itemByRow. consults, rowPanels and detailPanels share one
 * index order, so card i and detail panel i belong to consult i. Saving walks the selected rows
 * through getSelectedItems, builds two record sets and sends them through the active service's
 * postRequest.
 */
package app.admission;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;

import app.model.Comment;
import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import api.ApiClient;
import api.DataField;
import api.Record;
import api.RecordSet;
import events.ActionEvent;
import events.ActionListener;
import app.pdf.SettingsHandler;
import ui.Styler;
import widgets.SelectableRow;

/**
 * A screen built on BaseScreen whose list, selection state and server calls are all held in the
 * fields below and rebuilt together by buildRows.
 */
public class ConsultSchedulePanel extends BaseScreen {

	/**
	 * Vertical list of SelectableRow wrappers; getSelectedItems scans its children to find what
	 * the user picked.
	 */
	ui.Panel listPanel;
	/**
	 * One card per consult, in the same order as consults; replaced on each buildRows that has
	 * data.
	 */
	ui.Panel rowPanels[];
	/**
	 * For each card, its child at index 1 (the panelRight built in buildRowPanels), which the
	 * expand button shows and hides; null when buildRowPanels returns no cards.
	 */
	ui.Panel detailPanels[];
	
	/**
	 * Maps each SelectableRow to the Comment it displays; a fresh map is made on every buildRows
	 * so rows from an earlier build no longer resolve.
	 */
	private HashMap itemByRow;
	ui.Button2 saveButton,refreshButton;
	private ui.Button2 settingsButton;
	private SettingsHandler controller;
    /**
     * Consults last fetched for agendaId; cleared and refilled by reloadItems, and reused as-is
     * when a failed save rebuilds the rows.
     */
    private final ArrayList<Comment> consults = new ArrayList<Comment>();
    /**
     * Filled by buildRows with one ConsultRow per consult, alternating the flag true/false from
     * one entry to the next.
     */
    private final ArrayList<ConsultRow> rowEntries = new ArrayList<ConsultRow>();
    /**
     * Created during field initialisation, before the constructor body runs; expandIcon marks a
     * collapsed detail panel and collapseIcon an open one.
     */
    ui.Icon expandIcon = createIconButton('\ue315'),collapseIcon = createIconButton('\ue313');
    /**
     * Used both to fetch the consults and as the ID field of the main record sent on save.
     */
    long agendaId;
    /**
     * Sent unchanged as the DueDate field of the main record in buildMainParam.
     */
    Date dueDate;
    
    /**
     * The order of the three calls matters: createControllers makes the buttons that buildLayout
     * adds to the action bar, and buildLayout creates listPanel, which reloadItems fills through
     * buildRows.
     */
    public ConsultSchedulePanel(long agendaId,Date date) {

        setTitle(localize("TT_AddAgenda"));
        this.agendaId=agendaId;
        this.dueDate=date;
        

        createControllers();
        buildLayout();
        reloadItems();      
    }

    /**
     * Walks listPanel's children in display order, keeps only selected SelectableRow instances and
     * maps each back through itemByRow; returns an empty list when nothing is selected. The save
     * handler and both parameter builders each call it, so each rescans the current selection.
     */
    private List<Comment> getSelectedItems() {
        ArrayList<Comment> selected = new ArrayList<Comment>();
        for (int i = 0; i < listPanel.getComponentCount(); i++) {
            ui.Component component = listPanel.getComponentAt(i);
            if (component instanceof SelectableRow) {
                SelectableRow row = (SelectableRow) component;
                if (row.isSelected()) {
                    selected.add((Comment) itemByRow.get(row));
                }
            }
        }
        return selected;
    }

	/**
	 * Places the consult list in the centre and, at the bottom, a header panel holding a one-row,
	 * three-column action bar.
	 */
	private void buildLayout() {
    ui.Panel actionBar;
    styles.Border divider;
    styles.Border spacing;

    listPanel = new ui.Panel(new layouts.BoxLayout(2));
    // The list scrolls vertically only.
    listPanel.setScrollableY(true);
    listPanel.setScrollableX(false);

    actionBar = new ui.Panel(new layouts.GridLayout(1, 3));
    actionBar.getAllStyles().setPaddingUnit((byte) 2);
    actionBar.getAllStyles().setPadding(1, 1, 1, 1);

    ui.Panel headerPanel = new ui.Panel(new layouts.BorderLayout());
    divider = styles.Border.createLineBorder(1, graphics.Colors.lightGray);
    spacing = styles.Border.createEmpty();
    // The header's border is a compound of a light-gray line of width 1 and empty borders, setting
    // the action bar off from the list above it.
    headerPanel.getAllStyles().setBorder(styles.Border.createCompoundBorder(divider, spacing, spacing, spacing));
    headerPanel.getAllStyles().setPaddingUnit((byte) 2);
    headerPanel.getAllStyles().setPadding(0, 0, 0, 0);

    // Grid cells fill in the order the buttons are added: refresh first, save second, settings
    // third.
    actionBar.add(refreshButton);
    actionBar.add(saveButton);
    actionBar.add(settingsButton);
    headerPanel.add("Center", actionBar);

    setLayout(new layouts.BorderLayout());
    add("Center", listPanel);
    add("South", headerPanel);


	}

    /**
     * Replaces the cached consults with a fresh fetch and rebuilds every row, so any current
     * selection and any open detail panel are lost. When the fetch fails, fetchConsults returns an
     * empty list and the screen shows no rows.
     */
    private void reloadItems() {
        consults.clear();
        consults.addAll(fetchConsults(agendaId));
        buildRows();
    }

    /**
     * Must run before buildLayout; the SettingsHandler has to exist before the settings button's
     * listener can use its open command.
     */
    private void createControllers() {
        controller = new SettingsHandler();
        settingsButton = createSettingsButton();
        saveButton = createSaveButton();
        refreshButton = createRefreshButton();
    }
    
    /**
     * Rebuilds the whole list from consults: clears the list, builds the card panels, takes each
     * card's detail child, wraps every card in a SelectableRow with click and selection listeners,
     * and registers each wrapper in itemByRow.
     */
    private void buildRows()  {
        boolean alternate;
        listPanel.removeAll();
        
        itemByRow = new HashMap();
        // With no consults the list and itemByRow are left empty, so getSelectedItems returns an
        // empty list and save reports that nothing is selected.
        if (consults.isEmpty()) {
            return;
        }

        int index;
        rowEntries.clear();
        alternate = false;
        Iterator iterator = consults.iterator();
        // The alternate flag flips after each consult: the first gets false, the second true, the
        // third false, and so on.
        do {
            if (!iterator.hasNext()) {
                break;
            }
            Comment item = (Comment) iterator.next();
            rowEntries.add(new ConsultRow(item, alternate));
            alternate = !alternate;
        } while (true);
        // buildRowPanels clears listPanel again and returns exactly one card per consult, in list
        // order.
        ui.Panel rowPanels[] = buildRowPanels(consults);
        this.rowPanels = rowPanels;

        if (rowPanels!=null && rowPanels.length > 0) {
        	detailPanels = new ui.Panel[rowPanels.length];
            int i = 0;
            do {
                if (i >= this.rowPanels.length) {
                    break;
                }
                // Index 1 is the second child added to the card in buildRowPanels (panelRight,
                // after headerLeft); changing that add order would change which part collapses.
                ui.Panel rowPanel = (ui.Panel) this.rowPanels[i].getComponentAt(1);
                detailPanels[i] = rowPanel;
                i++;
            } while (true);
        } else {
        	detailPanels = null;
        }

        // index walks consults in the same order buildRowPanels used, so rowPanels[index] and
        // detailPanels[index] are this item's card and details.
        index = 0;
        for (Comment item : consults) {
            ui.Panel rowPanel = rowPanels[index];

            SelectableRow selectableRow = new SelectableRow();
            selectableRow.setOwner(rowPanel);
            selectableRow.setSelectable(true);
            selectableRow.addComponent("Center", rowPanel);
            selectableRow.setUIID("Label");
            selectableRow.getAllStyles().setBgTransparency(0);
            // Unselected cards use background transparency 30; onRowSelectionChanged raises it to
            // 90 while the row is selected.
            rowPanel.getAllStyles().setBgTransparency(30);

            ui.Component detailPanel;
            // When no detail panels exist, detailPanel stays null and the block below adds no
            // expand button to the card.
            if (detailPanels == null || detailPanels.length == 0) {
                detailPanel = null;
            } else {
                detailPanel = detailPanels[index];
            }

            // Each row gets its own button; the click listener compares the hit component against
            // this exact instance.
            ui.Button2 expandButton = app.model.ComponentFactory.createLabel(true,"Ver detalhes",ColorPalette.colorTeal);
            if (detailPanel!=null) {
                // Details start collapsed; the visible and hidden flags are set together here and
                // toggled together in onRowClicked so they stay in step.
                detailPanel.setVisible(false);
                detailPanel.setHidden(true, false);
                ui.Panel detailPanelWrapped = buildDetailPanel(expandButton);
                // The wrapped expand button becomes the card's third child, so index 1 still
                // refers to the detail panel.
                rowPanel.addComponent(detailPanelWrapped);
            }

            // The lambdas capture this row's button and detail panel, so a click toggles only its
            // own card's details.
            selectableRow.addActionListener(e -> onRowClicked(selectableRow, expandButton, detailPanel, e));
            selectableRow.addSelectionListener(e -> onRowSelectionChanged(selectableRow, rowPanel));
            listPanel.addComponent(selectableRow);
            // Registered after the row is added to the list; getSelectedItems resolves selected
            // rows through this entry.
            itemByRow.put(selectableRow, item);
            index++;
        }

        // Lays out the newly added rows.
        listPanel.revalidate();
    }

    /* shows or hides the row details when the expand button was hit */
    void onRowClicked(SelectableRow row, ui.Button2 expandButton, ui.Component detailPanel, ActionEvent event) {
        // Hit-tests the click at the event's coordinates within the row. The row's command is
        // reset to "select" on every click and switched to "details" only when the hit component
        // is the expand button; onRowSelectionChanged reads that name to decide whether to undo
        // the selection change.
        ui.Panel details[] = detailPanels;
        if (details != null && details.length > 0) {
            ui.Component clicked = row.getComponentAt(event.getX(), event.getY());
            row.setCommand(new ui.Action("select"));
            if (clicked == expandButton) {
                row.setCommand(new ui.Action("details"));
                // Flips visibility, then sets hidden to match the new state. Example: a collapsed
                // panel becomes visible and not hidden, and the button switches to collapseIcon; a
                // second click restores expandIcon.
                detailPanel.setVisible(!detailPanel.isVisible());
                detailPanel.setHidden(!detailPanel.isVisible(), false);
                if (detailPanel.isVisible()) {
                    expandButton.setIcon(collapseIcon);
                } else {
                    expandButton.setIcon(expandIcon);
                }
                expandButton.repaint();
            }
        }
        // Relays out the list after every click so an opened or closed detail panel resizes its
        // card.
        listPanel.revalidate();
    }

    /* a click on the details button does not change the selection */
    void onRowSelectionChanged(SelectableRow row, ui.Panel rowPanel) {
        // A click on the expand button also toggled the row's selection, so flipping it back
        // undoes that toggle. Example: an unselected row whose details button is tapped becomes
        // selected, then returns to unselected here. The background is left unchanged.
        if (row.getCommand().getCommandName().equals("details")) {
            row.setSelected(!row.isSelected());
            return;
        }
        if (row.isSelected()) {
            // Selected cards get a denser background (90) than unselected ones (30).
            rowPanel.getAllStyles().setBgTransparency(90);
        } else {
            rowPanel.getAllStyles().setBgTransparency(30);
        }
        listPanel.revalidate();
    }

    /**
     * Needs at least one selected consult, because buildMainParam reads the first one; the save
     * handler checks this before calling. The professional record goes under "rsProfessional" and
     * one record per selected consult under "rsConsult". Any exception from building or posting
     * propagates to the save handler, which shows its message.
     */
    private void submitSchedule() throws Exception {
        Map<String,Object> apiParam = new HashMap<String,Object>();
        RecordSet partRecord = buildMainParam();
        apiParam.put("rsProfessional",partRecord);
        RecordSet partRecord2 = buildAdmissionsParam();
        apiParam.put("rsConsult", partRecord2);
        
        IwMobileApp.getInstance().getActiveService().postRequest("BOSetCapExec", "MtsSetExeCareProgram", "AppointmentConsult", apiParam);
    }

    /**
     * Builds one card per consult: a left column with patient, doctor, consult and speciality
     * lines and a right column with service, version, elapsed values and notes. Null values become
     * empty strings, and a line whose key value is empty is left out.
     */
    private ui.Panel[] buildRowPanels(ArrayList<Comment> items) {
        listPanel.removeAll();
        listPanel.repaint();
        ui.Panel rowPanels[] = new ui.Panel[items.size()];
        int index = 0;
        for (Comment item : items) {
        	String patientname = item.getPatientName();
            // Not null-guarded: a consult without an admission id throws NullPointerException here
            // and aborts the rebuild.
            String admissionNumber = item.getAdmissionId().toString();
            String doctorName = item.getDoctorName() == null ? "" : item.getDoctorName();
            String doctorCode = item.getDoctorCode() == null ? "" : item.getDoctorCode();
            String admissionDate = item.getConsultId() == null ? "" : item.getConsultId().toString();
            String specialityLabel = item.getSpeciality() == null ? "" : IwMobileApp.getInstance().translate(item.getSpeciality());
            String specialityCode = item.getSpecialityCode() == null ? "" : IwMobileApp.getInstance().translate(item.getSpecialityCode());
            String service = item.getService() == null ? "" : item.getService();
            String patientVersion = item.getPatientVersion() == null ? "" : IwMobileApp.getInstance().translate(item.getPatientVersion());
            String elapsedText = item.getElapsedDays() == null ? "" : item.getElapsedDays();
            String elapsedTextC = item.getElapsedC() == null ? "" : IwMobileApp.getInstance().translate(item.getElapsedC());
            String elapsedTextC2 = item.getElapsedC2() == null ? "" : item.getElapsedC2();
            String elapsedTextD = item.getElapsedD() == null ? "" : IwMobileApp.getInstance().translate(item.getElapsedD());
            String elapsedTextD2 = item.getElapsedD2() == null ? "" : item.getElapsedD2();
            String noteL1 = item.getNoteLine1() == null ? "" : item.getNoteLine1();
            String noteL2 = item.getNoteLine2() == null ? "" : item.getNoteLine2();
            // Example: patient name "P" with admission id 42 gives "P [42]".
            String line1 = patientname + " [" + admissionNumber + "]";
            String line2 = doctorName + " - " + item.getDoctorCodeCaption() + " " + doctorCode;
            // line3 and line4 become empty strings when their key value is missing, while line5 to
            // line7 become null; the checks further down test length for the first pair and null
            // for the rest.
            String line3 = admissionDate.length() == 0 ? "" : item.getConsultIdCaption() + " " + admissionDate;
            String line4 = specialityLabel.length() == 0 ? "" : item.getSpecialityCaption() + " " + specialityLabel + " - " + item.getSpecialityCodeCaption() + " " + specialityCode;
            // Example: a version value "V" with elapsed days "3" gives the version caption
            // followed by " V - Dias: 3".
            String line5 = patientVersion.length() == 0 ? null : item.getPatientVersionCaption() + " " + patientVersion + " - Dias: " + elapsedText;
            String line6 = elapsedTextC.length() == 0 ? null : item.getElapsedCCaption() + " " + elapsedTextC + " - " + item.getElapsedC2Caption() + " " + elapsedTextC2;
            String line7 = elapsedTextD.length() == 0 ? null : item.getElapsedDCaption() + " " + elapsedTextD + " - " + item.getElapsedD2Caption() + " " + elapsedTextD2;
            styles.Border padding = styles.Border.createEmpty();
            ui.Panel headerLeft = new ui.Panel(layouts.BoxLayout.vertical());
            ui.Panel panelRight = new ui.Panel(layouts.BoxLayout.vertical());
            // Caption colours arrive as decimal integer strings. An empty string selects the
            // default (forest green, or lime green for ageColor); a null value throws on length(),
            // and a non-numeric value throws NumberFormatException out of this method.
            int docColor = item.getConsultIdCaptionColor().length() > 0 ? Integer.parseInt(item.getConsultIdCaptionColor()) : ColorPalette.colorForestGreen;
            int specColor = item.getSpecialityCaptionColor().length() > 0 ? Integer.parseInt(item.getSpecialityCaptionColor()) : ColorPalette.colorForestGreen;
            int admColor = item.getSpecialityCodeCaptionColor().length() > 0 ? Integer.parseInt(item.getSpecialityCodeCaptionColor()) : ColorPalette.colorForestGreen;
            int ageColor = item.getDoctorNameCaptionColor().length() > 0 ? Integer.parseInt(item.getDoctorNameCaptionColor()) : ColorPalette.colorLimeGreen;
            int startColor = item.getDoctorCodeCaptionColor().length() > 0 ? Integer.parseInt(item.getDoctorCodeCaptionColor()) : ColorPalette.colorForestGreen;
            int elapsedColor = item.getPatientVersionCaptionColor().length() > 0 ? Integer.parseInt(item.getPatientVersionCaptionColor()) : ColorPalette.colorForestGreen;
            int priorityColor = item.getElapsedCCaptionColor().length() > 0 ? Integer.parseInt(item.getElapsedCCaptionColor()) : ColorPalette.colorForestGreen;
            int statusColor = item.getElapsedC2CaptionColor().length() > 0 ? Integer.parseInt(item.getElapsedC2CaptionColor()) : ColorPalette.colorForestGreen;
            int tokenColor = item.getElapsedDCaptionColor().length() > 0 ? Integer.parseInt(item.getElapsedDCaptionColor()) : ColorPalette.colorForestGreen;
            int detailColor = item.getElapsedD2CaptionColor().length() > 0 ? Integer.parseInt(item.getElapsedD2CaptionColor()) : ColorPalette.colorForestGreen;
            ui.Component lblPatient = ComponentFactory.createTitleLabel(true, line1, ColorPalette.colorNavy, false);
            lblPatient.getAllStyles().setBorder(styles.Border.createCompoundBorder(padding, padding, padding, padding));
            lblPatient.getAllStyles().setPaddingUnit((byte) 2);
            lblPatient.getAllStyles().setPadding(0, 0, 1, 1);
            headerLeft.addComponent(lblPatient);
            // The doctor line appears when either the name or the code is present and is coloured
            // with the doctor-code caption colour.
            if (doctorName.length() > 0 || doctorCode.length() > 0) {
                ui.Component lblDoctor = ComponentFactory.createBoldLabel(true, line2, startColor);
                lblDoctor.getAllStyles().setPaddingUnit((byte) 2);
                lblDoctor.getAllStyles().setPadding(0, 0, 1, 1);
                lblDoctor.getAllStyles().setAlignment(0);
                headerLeft.addComponent(lblDoctor);
            }
            // Colour precedence for the consult line: the consult-id caption colour if set,
            // otherwise the speciality-code caption colour, otherwise the speciality caption
            // colour, otherwise forest green. Example: the speciality colour is "255" and the code
            // colour is empty, so 255 is used.
            if (line3.length() > 0) {
                int color = ColorPalette.colorForestGreen;
                if (item.getSpecialityCaptionColor().length() > 0) {
                    color = specColor;
                }
                if (item.getSpecialityCodeCaptionColor().length() > 0) {
                    color = admColor;
                }
                ui.Component lblAdmission = ComponentFactory.createLabel(true, line3, item.getConsultIdCaptionColor().length() > 0 ? docColor : color);
                lblAdmission.getAllStyles().setPaddingUnit((byte) 2);
                lblAdmission.getAllStyles().setPadding(0, 0, 1, 1);
                lblAdmission.getAllStyles().setAlignment(0);
                headerLeft.addComponent(lblAdmission);
            }
            // For the speciality line, the else-if gives the speciality caption colour priority
            // over the speciality-code caption colour, the reverse of the consult line.
            if (line4.length() > 0) {
                int color = ColorPalette.colorForestGreen;
                if (item.getSpecialityCaptionColor().length() > 0) {
                    color = specColor;
                } else if (item.getSpecialityCodeCaptionColor().length() > 0) {
                    color = admColor;
                }
                ui.Component lblSpecialty = ComponentFactory.createLabel(true, line4, color);
                lblSpecialty.getAllStyles().setPaddingUnit((byte) 2);
                lblSpecialty.getAllStyles().setPadding(0, 0, 1, 1);
                lblSpecialty.getAllStyles().setAlignment(0);
                headerLeft.addComponent(lblSpecialty);
            }
            if (service != null) {
            panelRight.addComponent(ComponentFactory.createLabel(true,service, ColorPalette.colorForestGreen));
            }
            if (line5 != null) {
                panelRight.addComponent(ComponentFactory.createLabel(true, line5, elapsedColor));
            }
            // Net colour for line6: the ElapsedC2 caption colour if set, otherwise the ElapsedC
            // caption colour, otherwise forest green.
            if (line6 != null) {
                int color = ColorPalette.colorForestGreen;
                if (item.getElapsedCCaptionColor().length() <= 0) {
                    priorityColor = color;
                }

                panelRight.addComponent(ComponentFactory.createLabel(true, line6, item.getElapsedC2CaptionColor().length() > 0 ? statusColor : priorityColor));
            }
            // Same rule for line7: the ElapsedD2 caption colour if set, otherwise the ElapsedD
            // caption colour, otherwise forest green.
            if (line7!=null) {
                int color6 = ColorPalette.colorForestGreen;
                if (item.getElapsedDCaptionColor().length() <= 0) {
                    tokenColor = color6;
                }
                panelRight.addComponent(ComponentFactory.createLabel(true, line7, item.getElapsedD2CaptionColor().length() > 0 ? detailColor : tokenColor));
            }
            if (noteL1 != null) {
            	panelRight.addComponent(ComponentFactory.createLabel(true, noteL1, ColorPalette.colorForestGreen));
            }
            if (noteL2 != null) {
            	panelRight.addComponent(ComponentFactory.createLabel(true, noteL2, ColorPalette.colorForestGreen));
            }
            panelRight.getAllStyles().setPaddingUnit((byte) 2);
            panelRight.getAllStyles().setPadding(1, 1, 1, 1);
            // Child order is headerLeft at index 0 and panelRight at index 1; buildRows relies on
            // index 1 to find the collapsible details.
            ui.Panel rowPanel = new ui.Panel(layouts.BoxLayout.vertical());
            rowPanels[index] = rowPanel;
            rowPanel.add(headerLeft);
            rowPanel.add(panelRight);
            rowPanel.getAllStyles().setBgTransparency(0);
            styles.Style rowStyle = rowPanel.getAllStyles();
            ui.Stroke border = new ui.Stroke(2.0f, 2, 0, 1.0f);
            // Each card gets a rounded border with stroke colour 0 and corner radius 10; buildRows
            // later changes only its background transparency.
            rowStyle.setBorder(styles.RoundRectBorder.create().strokeColor(0).cornerRadius(10).stroke(border));
            rowStyle.setPaddingUnit((byte) 2);
            rowStyle.setPadding(0, 1, 0, 0);
            rowStyle.setBgColor(ColorPalette.colorSteelBlue);
            rowStyle.setFgColor(ColorPalette.colorTeal);
            index++;
        }
        return rowPanels;
    }

	/**
	 * Prepares the expand button in its collapsed state (expandIcon) and wraps it alone in a
	 * border-layout panel, which buildRows appends below the card's details.
	 */
	private ui.Panel buildDetailPanel(ui.Button2 expandButton) {
	    expandButton.setIcon(expandIcon);
	    expandButton.setTextPosition(1);
	    expandButton.getAllStyles().setFont(ui.Font.createSystemFont(64, 4, 8));
	    expandButton.getAllStyles().setPaddingUnit((byte) 2);
	    expandButton.getAllStyles().setPadding(0, 0, 0, 3);
	    expandButton.getAllStyles().setAlignment(0);
	    ui.Panel detailPanelWrapped = layouts.BorderLayout.centerEastWest(null, expandButton, null);
	    detailPanelWrapped.getAllStyles().setPaddingUnit((byte) 2);
	    detailPanelWrapped.getAllStyles().setPadding(0, 0, 5, 5);
	    expandButton.setOwner(detailPanelWrapped);
	    return detailPanelWrapped;
	}

    /**
     * Turns a glyph into a material icon drawn with a copy of the "Button" style tinted forest
     * green; it is called during field initialisation for the expand and collapse icons.
     */
    private ui.Icon createIconButton(char glyph) {
        styles.Style style = styles.StyleFactory.getInstance().getComponentStyle("Button");
        style.setBgColor(ColorPalette.colorForestGreen);
        style.setFgColor(ColorPalette.colorForestGreen);
        style.setAlignment(4);
        return ui.IconFactory.createMaterial(glyph, style);
    }

	
    /**
     * Builds one record per selected consult, in list order, carrying the admission id, speciality
     * id and consult id, each typed "Long". Example: two selected rows produce a RecordSet with
     * two records; no selection gives an empty set.
     */
    private RecordSet buildAdmissionsParam()  {
		RecordSet rs=new RecordSet();
		for (Comment ordin: getSelectedItems() ) {
			Record rec=new Record();
			
			rec.add(new DataField("IDAdmission","Long",ordin.getAdmissionId()));
			rec.add(new DataField("SCSpeciality","Long",ordin.getSpecialityId()));
			rec.add(new DataField("IDConsult","Long",ordin.getConsultId()));	
			
			rs.add(rec);
		}
		return rs;
	}

	/**
	 * Builds a single record: the agenda id and due date come from this screen, while the start
	 * hour, elapsed time and token come from the first selected consult only. An empty selection
	 * throws IndexOutOfBoundsException at get(0).
	 */
	private RecordSet buildMainParam()  {
		RecordSet rs=new RecordSet();
		Comment ordin=getSelectedItems().get(0);
		Record rec=new Record();
		rec.add(new DataField("ID","Long",agendaId));
		rec.add(new DataField("DueDate","Date",dueDate));
		rec.add(new DataField("startHour","String",ordin.getStartHour()));
		rec.add(new DataField("ElapsedTime","Long",ordin.getElapsedTime()));	
		rec.add(new DataField("TokenValue","String",ordin.getTokenValue()));	
		rs.add(rec);
		
		return rs;
	}

	/**
	 * Builds the "Atualizar" button; a click refetches and rebuilds the list, discarding the
	 * current selection.
	 */
	private ui.Button2 createRefreshButton() {
		styles.Style style = styles.StyleFactory.getInstance().getComponentStyle("Button");
	    style.setBgColor(ColorPalette.colorForestGreen);
	    style.setFgColor(ColorPalette.colorForestGreen);
	    
	    style.setAlignment(4);
	    ui.Icon icon = ui.IconFactory.createMaterial('\ue5d5',style).scaled(100);
	    
		ui.Button2 but=new ui.Button2("Atualizar",icon);
		but.setTextPosition(2);
		styles.Style sty=but.getUnselectedStyle();
		sty.setFont(ui.Font.createSystemFont(64,0,8));
		sty.setFgColor(ColorPalette.colorForestGreen);
		sty.setBgColor(graphics.Colors.lightGray);
		
		styles.Style styPressed=but.getPressedStyle(); 
		styPressed.setFont(ui.Font.createSystemFont(64,0,8));
		styPressed.setFgColor(graphics.Colors.lightGray);
		styPressed.setBgColor(graphics.Colors.lightGray);
		but.getAllStyles().setPaddingUnit((byte) 2);
		but.getAllStyles().setPadding(0, 0, 3, 3);
		but.getAllStyles().setAlignment(4);
		
		but.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				reloadItems();
				
			}
		});
		return but;
	}

	
    /**
     * Builds the "Salvar" button, whose listener validates the selection, posts the schedule and
     * reports the result.
     */
    private ui.Button2 createSaveButton() {
	    styles.Style buttonstyle = styles.StyleFactory.getInstance().getComponentStyle("Button");
	    buttonstyle.setBgColor(ColorPalette.colorForestGreen);
	    buttonstyle.setFgColor(ColorPalette.colorForestGreen);
	    
	    buttonstyle.setAlignment(4);
	    ui.Icon icon = ui.IconFactory.createMaterial('\ue161',buttonstyle).scaled(100);
	    
		ui.Button2 but=new ui.Button2("Salvar",icon);
		but.setTextPosition(2);
		styles.Style sty=but.getUnselectedStyle();
		sty.setFont(ui.Font.createSystemFont(64,0,8));
		sty.setFgColor(ColorPalette.colorForestGreen);
		sty.setBgColor(graphics.Colors.lightGray);
		
		styles.Style styPressed=but.getPressedStyle(); 
		styPressed.setFont(ui.Font.createSystemFont(64,0,8));
		styPressed.setFgColor(graphics.Colors.lightGray);
		styPressed.setBgColor(graphics.Colors.lightGray);
		but.getAllStyles().setPaddingUnit((byte) 2);
		but.getAllStyles().setPadding(0, 0, 3, 3);
		but.getAllStyles().setAlignment(4);
		
		but.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				
				// This check runs before any request is made, so buildMainParam never sees an
				// empty selection.
				if (getSelectedItems().isEmpty()) {
					MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Nenhum item selecionado.");
					return;
				}
				try {
					// The button stays disabled while the request runs; the finally block
					// re-enables it on both success and failure.
					saveButton.setEnabled(false);
					submitSchedule();
					MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Programação realizada com sucesso.");
					// After a successful post, the back command is triggered with a null event to
					// leave the screen.
					getBackCommand().actionPerformed(null);//apenas volta
				} catch (Exception e2) {
					MessageBox.show(MessageType.ERROR, DialogOptions.OK, e2.getMessage());
					// After a failure, the rows are rebuilt from the cached consults without
					// refetching, which clears the selection and collapses every detail panel.
					buildRows();
				}finally {
					saveButton.setEnabled(true);
				}
			}
		});
		return but;
	}

	/**
	 * Builds the "Ajustes" button, which forwards its click event to the SettingsHandler's open
	 * command.
	 */
	private ui.Button2 createSettingsButton() {
		styles.Style buttonstyle = styles.StyleFactory.getInstance().getComponentStyle("Button");
	    buttonstyle.setBgColor(ColorPalette.colorForestGreen);
	    buttonstyle.setFgColor(ColorPalette.colorForestGreen);
	    buttonstyle.setAlignment(4);
	    ui.Icon icon = ui.IconFactory.createMaterial('\ue8b8',buttonstyle).scaled(100);
	    
		ui.Button2 but=new ui.Button2("Ajustes",icon);
		but.setTextPosition(2);
		styles.Style sty=but.getUnselectedStyle();
		sty.setFont(ui.Font.createSystemFont(64,0,8));
		sty.setFgColor(ColorPalette.colorForestGreen);
		sty.setBgColor(graphics.Colors.lightGray);
		
		styles.Style styPressed=but.getPressedStyle(); 
		styPressed.setFont(ui.Font.createSystemFont(64,0,8));
		styPressed.setFgColor(graphics.Colors.lightGray);
		styPressed.setBgColor(graphics.Colors.lightGray);
		but.getAllStyles().setPaddingUnit((byte) 2);
		but.getAllStyles().setPadding(0, 0, 1, 1);
		but.getAllStyles().setAlignment(4);
		
		but.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				controller.getOpenCommand().actionPerformed(e);
			}
		});
		return but;
	}

	
	/**
	 * Reads the list of pending consults of an agenda
	 * @param agendaId
	 * @return the consults, empty when the request fails
	 */
    private ArrayList<Comment> fetchConsults(long agendaId) {
    	// The parameter shadows the field of the same name; reloadItems passes the field, so both
    	// hold the same value.
    	ApiClient as=IwMobileApp.getInstance().getActiveService();
    	ArrayList<Comment> admissions = new ArrayList<Comment>();
    	try {
        	admissions = as.listComments(agendaId);
    	} catch (Exception ex) {
    		MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
    	}
        return admissions;
    }


    /**
     * A bordered panel with a checkbox on the west and a five-cell grid of flow rows made of
     * caption/value label pairs separated by spacer buttons. buildRows creates one for each
     * consult and passes the alternating flag.
     */
    class ConsultRow extends ui.Panel {
		private ColoredLabel admissionLabel;
		private SpacerButton spacerA;
		private ColoredLabel patientLabel;
		private ColoredLabel specialityLabel;
		private SpacerButton spacerB;
		private ColoredLabel doctorLabel;
		private ColoredLabel dateTextLabel;
		private ColoredLabel codeLabel;
		private ColoredLabel hourLabel;
		private SpacerButton spacerC;
		private ColoredLabel elapsedLabel;
		private ColoredLabel statusLabel;
		private SpacerButton spacerD;
		private ColoredLabel tokenLabel;
		private ColoredLabel typeLabel;
		private ColoredLabel dueLabel;
		private ColoredLabel patientNameLabel;
		private SpacerButton spacerE;
		private ColoredLabel detailLabel;
		private SpacerButton spacerF;
		private ColoredLabel roomLabel;
		private ColoredLabel admissionNumberLabel;
		private ColoredLabel nursingLabel;
		private ColoredLabel shiftLabel;
		private SpacerButton spacerG;
		private ColoredLabel durationLabel;
		private ColoredLabel priorityLabel;
		private SpacerButton spacerH;
		private ColoredLabel unitLabel;
		private ColoredLabel codeNumLabel;
		private SpacerButton spacerI;
		private ColoredLabel noteLabel;
		private ColoredLabel extraLabel;
		private ColoredLabel statusDetailLabel;
		private ColoredLabel extraLabel2;
		private SpacerButton spacerJ;
		private ColoredLabel footerLabel;
		private ColoredLabel extraValueLabel;
		private ColoredLabel extraValueLabel2;
		private boolean alternate;
		private Comment consult;
		private ui.CheckBox listItem;

		public ConsultRow(Comment consult, boolean alternate) {

			this.alternate = alternate;
			this.consult = consult;
			// Must run before the layout calls below, which place the label fields it creates.
			createFields();
			this.listItem = new ui.CheckBox();
			

			ui.Panel admissionInfo,bedInfo,patientInfo,flags,statusInfo;
			
			// The consult-id and speciality row is composed only when the consult has an id;
			// otherwise the first grid cell is an empty panel.
			if (consult.getConsultId()!=null) {
				admissionInfo= layouts.FlowLayout.encloseIn(admissionLabel,patientLabel, spacerA,codeLabel,specialityLabel,spacerB, codeNumLabel,doctorLabel);
			}else {
				admissionInfo=new ui.Panel();//Vazio
			}
			bedInfo= layouts.FlowLayout.encloseIn(dateTextLabel,admissionNumberLabel, spacerC,hourLabel,elapsedLabel,spacerD,shiftLabel,tokenLabel);
			patientInfo= layouts.FlowLayout.encloseIn(typeLabel,spacerE, dueLabel,patientNameLabel,spacerF,statusLabel,footerLabel);
			flags=layouts.FlowLayout.encloseIn(detailLabel,nursingLabel,spacerG,statusDetailLabel,durationLabel,spacerH,priorityLabel,roomLabel,spacerI,unitLabel,noteLabel);
			statusInfo=layouts.FlowLayout.encloseIn(extraLabel, extraValueLabel, spacerJ,extraLabel2,extraValueLabel2);
			if (alternate) {
				Styler.select(admissionInfo, bedInfo, patientInfo, flags,statusInfo).setBgColor(0xff0000).setBgTransparency(0).setOpacity(0x0000ff);
			} else {
				Styler.select(admissionInfo, bedInfo, patientInfo, flags,statusInfo).setBgColor(0xff0000).setBgTransparency(0).setOpacity(0x0000ff);
			}
			
			ui.Panel mainPanel = null;
			if (consult.getConsultId()==null) {
				mainPanel = layouts.GridLayout.encloseIn(new ui.Panel(), bedInfo, patientInfo, flags,statusInfo);
				
			}else{
				mainPanel = layouts.GridLayout.encloseIn(admissionInfo, bedInfo, patientInfo, flags,statusInfo);
			}
			Styler.select(this).setBorder(styles.Border.createLineBorder(1));
			setLayout(new layouts.BorderLayout());
			add("West", this.listItem);
			add("Center", mainPanel);
			
		}
		
		/**
		 * Creates the caption labels, each coloured by its caption colour string, then the spacers
		 * and the value labels; speciality, speciality code, version, ElapsedC and ElapsedD values
		 * go through translate first.
		 */
		private void createFields() {
			
			/* mapeia um comentario */
			admissionLabel=new ColoredLabel(consult.getConsultIdCaption(), consult.getConsultIdCaptionColor());
			codeLabel=new ColoredLabel(consult.getSpecialityCaption(), consult.getSpecialityCaptionColor());
			codeNumLabel=new ColoredLabel(consult.getSpecialityCodeCaption(), consult.getSpecialityCodeCaptionColor());
			hourLabel=new ColoredLabel(consult.getDoctorNameCaption(), consult.getDoctorNameCaptionColor());
			shiftLabel=new ColoredLabel(consult.getDoctorCodeCaption(), consult.getDoctorCodeCaptionColor());
			dueLabel=new ColoredLabel(consult.getPatientVersionCaption(), consult.getPatientVersionCaptionColor());
			detailLabel=new ColoredLabel(consult.getElapsedCCaption(), consult.getElapsedCCaptionColor());           
			statusDetailLabel=new ColoredLabel(consult.getElapsedC2Caption(), consult.getElapsedC2CaptionColor());
			priorityLabel=new ColoredLabel(consult.getElapsedDCaption(), consult.getElapsedDCaptionColor());
			unitLabel=new ColoredLabel(consult.getElapsedD2Caption(), consult.getElapsedD2CaptionColor());
			extraLabel=new ColoredLabel(consult.getNoteLine1Caption(), consult.getNoteLine1CaptionColor());
			extraLabel2=new ColoredLabel(consult.getNoteLine2Caption(), consult.getNoteLine2CaptionColor());
			statusLabel=new ColoredLabel(consult.getElapsedDaysCaption(), consult.getElapsedDaysCaptionColor());
			
			
			spacerA = new SpacerButton();
			spacerB = new SpacerButton();
			spacerC = new SpacerButton();
			spacerD = new SpacerButton();
			spacerE = new SpacerButton();
			spacerG = new SpacerButton();
			spacerH = new SpacerButton();
			spacerI = new SpacerButton();
			spacerJ = new SpacerButton();
			spacerF = new SpacerButton();
			// String concatenation turns a null id into the text "null", but the constructor
			// places this label only when the consult id is not null.
			patientLabel = new ColoredLabel(consult.getConsultId()+"", consult.getConsultIdColor());
	        specialityLabel = new ColoredLabel(IwMobileApp.getInstance().translate(consult.getSpeciality())+" ", consult.getSpecialityColor());
	        doctorLabel = new ColoredLabel(IwMobileApp.getInstance().translate(consult.getSpecialityCode())+" ", consult.getSpecialityCodeColor());
	        dateTextLabel=new ColoredLabel(consult.getPatientName(), consult.getPatientNameColor());
	        // Example: admission id 42 is shown as "[42]".
	        admissionNumberLabel = new ColoredLabel("["+consult.getAdmissionId()+"]", consult.getAdmissionIdColor());
	        elapsedLabel=new ColoredLabel(consult.getDoctorName(), consult.getDoctorNameColor());
			tokenLabel=new ColoredLabel(consult.getDoctorCode(), consult.getDoctorCodeColor());
			typeLabel=new ColoredLabel(consult.getService(), consult.getServiceColor());
			patientNameLabel=new ColoredLabel(IwMobileApp.getInstance().translate(consult.getPatientVersion()), consult.getPatientVersionColor());
			footerLabel=new ColoredLabel(consult.getElapsedDays(), consult.getElapsedDaysColor());
			nursingLabel=new ColoredLabel(IwMobileApp.getInstance().translate(consult.getElapsedC())+" ", consult.getElapsedCColor());
			durationLabel=new ColoredLabel(consult.getElapsedC2(), consult.getElapsedC2Color());
			roomLabel=new ColoredLabel(IwMobileApp.getInstance().translate(consult.getElapsedD())+" ", consult.getElapsedDColor());
			noteLabel=new ColoredLabel(consult.getElapsedD2(), consult.getElapsedD2Color());
			extraValueLabel=new ColoredLabel(consult.getNoteLine1(), consult.getNoteLine1Color());
			extraValueLabel2=new ColoredLabel(consult.getNoteLine2(), consult.getNoteLine2Color());
		}

	}

    /**
     * A plain button showing "-", used as a separator between label pairs in ConsultRow.
     */
    class SpacerButton extends ui.Button2 {
    	public SpacerButton() {
			super("-");
		}
    	
    }

    /**
     * A button used as a label: light gray background, a font with the same face and size but
     * style 1, and a foreground colour parsed from a decimal string.
     */
    class ColoredLabel extends ui.Button2 {
    	
		public ColoredLabel(String string,String colorString) {
			super(string);
			
			/* configura um botao */
			ui.Styler.select(this).setBgColor(0xeeeeee).setBgTransparency(0xff);
			// Despite its name, border holds the label's current font, whose face and size the new
			// font reuses.
			ui.Font border=ui.Styler.select(this).getStyle().getFont();
			ui.Font newBorder=ui.Font.createSystemFont(border.getFace(), 1, border.getSize());
			// setFont is chained after setFgColor, so when the colour string fails to parse,
			// neither the colour nor the new font is applied; the error is printed and the label
			// keeps its default style.
			try {
				int colorInt=Integer.parseInt(colorString);
				ui.Styler.select(this).setFgColor(colorInt).setFont(newBorder);
			} catch (Exception e) {
				System.out.println("Error when applying color on Label "+string+" "+e.getMessage());
			}
			
		}
		
	}

	
};
