// The family portal's tests (family menu code TESTS): the test samples of the patient's contract
// (CapTestSample with the test's name from SccCode), newest first; a row opens the files of its result
// (SampleAttachmentPanel: the sample's own image and its complements, CapTestSampleCompl), read only in
// the family portal.
package app.attachment;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceException;
import api.Session2;

import app.admission.StatusPanel;
import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;

import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;

import events.ActionEvent;
import events.ActionListener;

import graphics.Colors;

import layouts.BorderLayout;
import layouts.BoxLayout;

import styles.Style;
import styles.RoundRectBorder;

import ui.Action;
import ui.Stroke;
import ui.Font;
import ui.Button2;
import ui.Panel;

import widgets.SelectableRow;

import java.util.HashMap;

/**
 * Nothing is listed until setContractId runs, because the constructor only builds the layout. Each
 * call after that clears the list and rebuilds it from one query. Each row keeps its own sample
 * record, so a tap opens that sample's files without querying the list again.
 */
public class AttachmentListScreen extends StatusPanel {

    private final Session2 session;
    private final boolean familyMode;
    private final Panel listPanel;
    private long contractId = -1;

    public AttachmentListScreen(Session2 session, String title, boolean familyMode, Button2 header,
            HashMap<String, Object> patientData) {
        super();
        setTitle(title);
        this.session = session;
        this.familyMode = familyMode;
        IwMobileApp.getInstance().showDebugMenu(this, 1);
        // Only listPanel scrolls, so a header placed North stays in view while the rows scroll
        // under it.
        setScrollable(false);
        listPanel = new Panel(BoxLayout.createVertical());
        listPanel.setScrollableY(true);
        setLayout(new BorderLayout());
        // A null header leaves the screen with the list alone in Center.
        if (header != null) {
            add("North", header);
        }
        add("Center", listPanel);
    }

    /** The contract whose samples are listed; -1 lists none. */
    public void setContractId(long contractId) {
        this.contractId = contractId;
        loadSamples();
    }

    private void loadSamples() {
        // The list is cleared first, so calling setContractId again replaces the rows instead of
        // appending to them.
        listPanel.removeAll();
        try {
            RecordSet filter = ComponentFactory.createFilter(new DataField("A.IDCONTRACT", "Long", Long.valueOf(contractId)));
            RecordSet columns = ComponentFactory.fieldList("A.ID", "A.SAMPLEDATE", "A.IDIMAGE", "A.PUBLICATIONSTATUS",
                    "B.CODENAME TESTNAME");
            // CAPTESTSAMPLE (A) is joined to SCCCODE (B) on A.SCTEST = B.ID; the B.CODENAME alias
            // TESTNAME is the field that createRow and openSample read as the title.
            RecordSet samples = ComponentFactory.queryJoined(session, "CAPTESTSAMPLE", "SCCCODE", "A.SAMPLEDATE DESC",
                    "A.SCTEST = B.ID", columns, filter);
            for (Record sample : samples.records) {
                listPanel.add(createRow(sample));
            }
            // Checked after the loop, so the notice appears only when the query returned no rows
            // at all.
            if (samples.records.isEmpty()) {
                listPanel.add(new Button2("Não há exames disponíveis."));
            }
        } catch (ServiceException e) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Exames: " + ComponentFactory.formatError(e.getError()));
        }
        // Runs on success and on failure, so the layout always matches the cleared or rebuilt
        // list.
        revalidate();
    }

    private SelectableRow createRow(final Record sample) {
        SelectableRow row = new SelectableRow();
        Style style = row.getStyle();
        style.setBorder(RoundRectBorder.create().strokeColor(0).cornerRadius(10).stroke(new Stroke(2.0F, 2, 0, 1.0F)));
        style.setMargin(1, 1, 1, 1);
        style.setPadding(3, 3, 1, 1);
        style.setFont(Font.create(64, 1, 0));
        style.setBgColor(ColorPalette.colorSteelBlue);
        style.setFgColor(Colors.white);
        style.setBgTransparency(150);
        // The cast needs SAMPLEDATE to hold a java.util.Date (or null); any other type throws
        // ClassCastException here.
        String date = ComponentFactory.formatDate((java.util.Date) sample.getField("SAMPLEDATE").getValue());
        Panel text = new Panel(BoxLayout.createVertical());
        text.add(new Button2(sample.getField("TESTNAME").getString()));
        text.add(new Button2("Coleta: " + date));
        row.add("Center", text);
        // The listener captures this row's final sample, so each row opens its own record.
        row.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                openSample(sample);
            }
        });
        return row;
    }

    /** The sample's files: its own image, then the complements' images. */
    private void openSample(Record sample) {
        try {
            Long sampleId = (Long) sample.getField("ID").getValue();
            RecordSet files = new RecordSet();
            // A null IDIMAGE means the sample has no image of its own; only the complements' files
            // are then fetched.
            Long ownImage = (Long) sample.getField("IDIMAGE").getValue();
            RecordSet columns = ComponentFactory.fieldList("B.ID IDIMAGE", "B.NAME", "B.FILENAME", "B.MIMETYPE");
            // The own image is added before the complements, so it comes first in the panel's
            // list.
            if (ownImage != null) {
                files.records.addAll(ComponentFactory.queryJoined(session, "CAPTESTSAMPLE", "GLBIMAGE", "B.ID",
                        "A.IDIMAGE = B.ID", columns, ComponentFactory.createFilter(new DataField("A.ID", "Long", sampleId))).records);
            }
            // The complements query always runs, keyed by the sample id through A.IDTESTSAMPLE.
            files.records.addAll(ComponentFactory.queryJoined(session, "CAPTESTSAMPLECOMPL", "GLBIMAGE", "B.ID",
                    "A.IDIMAGE = B.ID", columns, ComponentFactory.createFilter(new DataField("A.IDTESTSAMPLE", "Long", sampleId))).records);
            Integer publication = (Integer) sample.getField("PUBLICATIONSTATUS").getValue();
            // The reference type and the prompt are null here, while AttachmentScreen passes 30
            // and an attach question; the sixth argument is the inverse of familyMode.
            SampleAttachmentPanel panel = new SampleAttachmentPanel(session, sample.getField("TESTNAME").getString(), files,
                    sampleId, null, !familyMode, publication, null);
            // Going back only shows this screen again; the samples are not reloaded.
            panel.setBackCommand(new Action(localize("TT_Back")) {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    showBack();
                }
            });
            panel.show();
        } catch (ServiceException e) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Exames: " + ComponentFactory.formatError(e.getError()));
        }
    }
}
