// One patient (admission) worked on from the offline cache: its cached evolutions (evolutions/
// byIdAdmission, each opened from evolutions/consult), its summary sheet and a new evolution kept on
// the device (OfflineEvolutionScreen). Opened by OfflineSyncPanel's patient rows.
package app.evolution;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceCallback;
import api.ServiceError;
import app.admission.StatusPanel;
import app.admission.SummaryRecordScreen;
import app.model.ComponentFactory;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * The constructor builds the header and the buttons, then calls loadEvolutions, which fills
 * evolutionsPanel later from a service callback. Every screen opened from here goes through open,
 * so its back action returns to this form.
 */
public class AdmissionForm extends StatusPanel {
    private final long admissionId;
    private final String patientName;
    /** Evolutions started before this date are not listed (null: all). */
    private final Date firstDate;
    /**
     * Both the success and the error callback replace this panel's whole content.
     */
    private final ui.Panel evolutionsPanel = new ui.Panel(new layouts.BoxLayout(2));

    /**
     * The patient of admission admissionId; firstDate limits the evolutions listed. The flags
     * (drafts, mode, new evolutions allowed), the geolocation update, the admission type and the QR
     * code are the row's, kept for the screens opened from here.
     */
    public AdmissionForm(String admissionId, String patientName, Date firstDate, boolean drafts, int mode,
            boolean allowNew, boolean updatePatGeolocation, int admissionType, Long qrCode) {
        super(patientName);
        // The id is trimmed before parsing; a non-numeric id throws NumberFormatException, so the
        // form is never built.
        this.admissionId = Long.parseLong(admissionId.trim());
        this.patientName = patientName;
        this.firstDate = firstDate;
        evolutionsPanel.setScrollableY(true);

        ui.Panel header = new ui.Panel(new layouts.BoxLayout(2));
        header.add(ComponentFactory.createLabel(true, patientName, ColorPalette.colorForestGreen));
        // The header shows the id string exactly as passed in, untrimmed.
        header.add(ComponentFactory.createSmallLabel(false, "Nº Atendimento: " + admissionId, ColorPalette.colorTeal));

        ui.Button summary = new ui.Button(translate("TT_Summary_Record"));
        summary.addActionListener(new events.ActionListener() {
            @Override
            public void actionPerformed(events.ActionEvent evt) {
                // The offline flag is read when the button is tapped, not when the form is built.
                open(new SummaryRecordScreen(AdmissionForm.this.admissionId, IwMobileApp.getInstance().isOfflineMode()));
            }
        });
        // The grid has two columns only when new evolutions are allowed; otherwise the summary
        // button fills the row alone.
        ui.Panel buttons = new ui.Panel(new layouts.GridLayout(1, allowNew ? 2 : 1));
        buttons.add(summary);
        if (allowNew) {
            ui.Button evolution = new ui.Button("Nova Evolução");
            evolution.addActionListener(new events.ActionListener() {
                @Override
                public void actionPerformed(events.ActionEvent evt) {
                    open(new OfflineEvolutionScreen(AdmissionForm.this.admissionId, AdmissionForm.this.patientName));
                }
            });
            buttons.add(evolution);
        }
        setLayout(new layouts.BorderLayout());
        add("North", header);
        add("Center", evolutionsPanel);
        add("South", buttons);
        // This call is made last, after the panel is in the layout; the rows arrive
        // asynchronously.
        loadEvolutions();
    }

    /** Shows screen with a back command to this form. */
    private void open(ui.Screen screen) {
        // The back action shows this form again without reloading its evolutions.
        screen.kb(new ui.Action(translate("TT_Back")) {
            @Override
            public void actionPerformed(events.ActionEvent evt) {
                AdmissionForm.this.showBack();
            }
        });
        screen.show();
    }

    /** The admission's evolutions (those the cache holds when offline), newest first as the server lists them. */
    private void loadEvolutions() {
        // The panel keeps its previous content until the callback runs.
        IwMobileApp.getInstance().getActiveService().getEvolutions(admissionId, new ServiceCallback<Map<String, RecordSet>>() {
            @Override
            public void onSuccess(Map<String, RecordSet> result) {
                evolutionsPanel.removeAll();
                RecordSet evolutions = result.get("rsEvolutions");
                if (evolutions != null) {
                    for (Record row : evolutions.records) {
                        // STARTDATE may be missing; rows without a Date start are never dropped by
                        // firstDate and are shown without a date prefix.
                        Object start = row.getField("STARTDATE") == null ? null : row.getField("STARTDATE").getValue();
                        // before() is strict, so an evolution that starts exactly at firstDate is
                        // still listed.
                        if (firstDate != null && start instanceof Date && ((Date) start).before(firstDate)) {
                            continue;
                        }
                        evolutionsPanel.add(createRow(row, start instanceof Date ? (Date) start : null));
                    }
                }
                // A count of zero covers a missing rsEvolutions, an empty set, and a set where
                // every row was filtered out.
                if (evolutionsPanel.getComponentCount() == 0) {
                    evolutionsPanel.add(ComponentFactory.createLabel(false, translate("TT_Msg_No_Records"), ColorPalette.colorTeal));
                }
                evolutionsPanel.revalidate();
            }

            @Override
            public void onError(ServiceError error) {
                evolutionsPanel.removeAll();
                // The error text, in red, replaces the list.
                evolutionsPanel.add(ComponentFactory.createLabel(false, error.getMessage(), ColorPalette.colorRed));
                evolutionsPanel.revalidate();
            }
        });
    }

    private ui.Component createRow(Record row, Date start) {
        // The row's ID must be present and numeric; otherwise building the row fails.
        final long id = ((Number) row.getField("ID").getValue()).longValue();
        DataField template = row.getField("TEMPLATENAME");
        // For example, a row with a start date and template "Admissão" reads "<date time>
        // Admissão", and a row with no template and id 42 reads "Evolução 42".
        String text = (start != null ? IwMobileApp.getInstance().formatDateTime(start) + "  " : "")
                + (template != null && template.getValue() != null ? template.getValue() : "Evolução " + id);
        ui.Button button = new ui.Button(text);
        button.addActionListener(new events.ActionListener() {
            @Override
            public void actionPerformed(events.ActionEvent evt) {
                openEvolution(id);
            }
        });
        return button;
    }

    /** One evolution's text (evolutions/consult), in a browser screen. */
    private void openEvolution(final long id) {
        // The single id is wrapped in a list for the form of getEvolutions that takes ids.
        ArrayList<Long> ids = new ArrayList<Long>();
        ids.add(Long.valueOf(id));
        IwMobileApp.getInstance().getActiveService().getEvolutions(ids, new ServiceCallback<Map<String, RecordSet>>() {
            @Override
            public void onSuccess(Map<String, RecordSet> result) {
                RecordSet html = result.get("rsHtml");
                ui.Browser browser = new ui.Browser();
                // The first field of the first rsHtml record is used as the page; a missing or
                // empty set gives an empty page.
                browser.setContent(html == null || html.records.isEmpty() ? "" : html.records.get(0).fields.get(0).getStringValue(), null);
                // The page opens in a plain screen titled with the evolution id, and open gives it
                // a back action to this form.
                StatusPanel screen = new StatusPanel("Evolução " + id);
                screen.setLayout(new layouts.BorderLayout());
                screen.add("Center", browser);
                open(screen);
            }

            @Override
            public void onError(ServiceError error) {
                // On error only a dialog appears; no screen is opened.
                app.model.MessageBox.show(app.model.MessageType.ERROR, app.model.DialogOptions.OK, error.getMessage());
            }
        });
    }
}
