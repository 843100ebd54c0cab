// The add-evolution screen of one patient (admission), the base of OfflineEvolutionScreen (keeps the
// evolution on the device) and EvolutionForm (sends a kept one): the template to evolve with (the
// templates of evolutions/getData4AddEvolution), its HTML form (a SelectionController on the
// EvolutionScreen that the edit button opens, filled from evolutions/getTemplateByIdText), the start and
// end of the care, and the consult data an evolution is posted with. The data come from the active
// service, so offline they are the ones the offline cache download kept.
package app.evolution;

import api.DataField;
import api.DataSetBuilder;
import api.Record;
import api.RecordSet;
import api.ServiceCallback;
import api.ServiceError;
import app.admission.StatusPanel;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.DateTimeInput;
import app.pdf.SelectionController;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EvolutionBaseScreen extends StatusPanel {

    /** A save action that tells whether it saved (EvolutionScreen's "Salvar Evolução" asks it). */
    public interface SaveListener extends events.ActionListener {
        boolean isSaved();
    }

    /** One choice of a selector: its id and its text. */
    public static class Option {
        public final int id;
        public final String label;

        public Option(int id, String label) {
            this.id = id;
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /** A drop-down of choices (Codename One's ComboBox); getSelected (B8) is the chosen one or null. */
    public static class Selector<T> extends fields.ComboField {
        private final List<T> items = new ArrayList<T>();
        private Runnable changeListener;

        public Selector() {
            getComboBox().addActionListener(new com.codename1.ui.events.ActionListener() {
                @Override
                public void actionPerformed(com.codename1.ui.events.ActionEvent evt) {
                    if (changeListener != null) {
                        changeListener.run();
                    }
                }
            });
        }

        /** Replaces the choices; the first one is chosen. */
        public void setItems(List<T> choices) {
            items.clear();
            items.addAll(choices);
            String[] texts = new String[choices.size()];
            for (int i = 0; i < texts.length; i++) {
                texts[i] = String.valueOf(choices.get(i));
            }
            setItems(texts);
        }

        public T getSelected() {
            int index = getSelectedIndex();
            return index >= 0 && index < items.size() ? items.get(index) : null;
        }

        public T B8() {
            return getSelected();
        }

        public void select(int index) {
            setSelectedIndex(index);
        }

        /** Run each time the user chooses another item (one listener: a new one replaces the old). */
        public void setChangeListener(Runnable listener) {
            changeListener = listener;
        }
    }

    /** The consults a mode lists (check boxes); getSelected is the checked ones. */
    public static class ListSelector extends lists.CheckList<Option> {
        public ListSelector(String title) {
            super(title, new Option[0], new Option[0]);
        }

        public List<Option> getSelected() {
            return getSelectedItems();
        }
    }

    /** A check box read with isChecked. */
    public static class CheckField extends ui.CheckBox {
        public CheckField(String text) {
            super(text);
        }

        public boolean isChecked() {
            return isSelected();
        }
    }

    /**
     * The start or end of the care (date and time). Shown only for templates without their own date
     * variables (iwvar_eventdate); isDateMode (L3) tells whether it is the one to read.
     */
    public static class DateField extends DateTimeInput {
        public DateField(Date date) {
            super(date, ui.Font.B(64, 0, 16), 0);
        }

        public Date getDate() {
            return getDateTime();
        }

        public Date w9() {
            return getDate();
        }

        public boolean isDateMode() {
            return isVisible() && isEnabled();
        }
    }

    // ---- the patient

    /** The admission the evolution is for (admissionId and patientId name the same one). */
    protected long admissionId;
    protected long patientId;
    /** The admission the evolution is kept under, and the record (as text) whose summary sheet it shows. */
    protected long attendanceId;
    protected String recordId;
    protected String patientName;
    /** True when the visit (attendance) was already sent. */
    protected boolean attendanceSent;
    /** When the screen was opened: the default start of the care. */
    protected Date openedAt = new Date();
    /** The check-in data: the patient's location, the professional's location ("lat,long", taken at the entry) and the tolerance. */
    protected String unitId;
    protected String bedId;
    protected double entryType = -1;
    /** The professional's check-in (CAPADMPROFCHECKIN) the evolution belongs to, -1 for none. */
    protected long secondaryId = -1;

    // ---- the screen

    protected ui.Panel topPanel;
    /** The same panel as topPanel: the bar with the save button and the title. */
    protected ui.Panel buttonBar;
    protected ui.Button2 titleLabel;
    /** The save button's place in the bar: each subclass puts its own there (OfflineEvolutionScreen's "Salvar", EvolutionForm's "Sincronizar"). */
    protected ui.Button2 onlineSaveButton;
    protected ui.Panel mainPanel;
    /** The edit button (East of mainPanel): opens the evolution form. */
    protected ui.Button headerLabel;
    protected Selector<EvolutionData> templateSelector;
    /** The same selector as templateSelector. */
    protected Selector<EvolutionData> templateCombo;
    protected ui.Panel onlineHeader;
    protected ui.Panel onlineOptions;
    protected ui.Panel onlineActions;
    protected ui.Panel checkInPanel;
    protected ui.Button2 scheduleDayField;
    protected ui.Button2 scheduleTimeField;
    protected DateField startDateField;
    protected DateField endDateField;
    /** The same fields as startDateField and endDateField. */
    protected DateField startDatePicker;
    protected DateField endDatePicker;
    protected Selector<Option> modeSelector;
    protected final Option avulsaOption = new Option(3, "Consulta Avulsa");
    protected final Option scheduledOption = new Option(1, "Consulta Programada");
    protected final Option plannedOption = new Option(2, "Consulta Planejada");
    protected ListSelector scheduledList;
    protected ListSelector plannedList;
    protected Selector<Option> reasonSelector;
    protected Selector<Option> professionalSelector;
    protected CheckField urgentCheckbox;
    protected CheckField repeatCheckbox;
    protected CheckField notifyCheckbox;
    protected ui.Button2 statusLabel;
    protected ui.Button2 loadingButton;
    /** The evolution form (createContent), and the screen it is shown on. */
    protected SelectionController evolutionSelector;
    protected SelectionController templateForm;
    protected EvolutionScreen ownerScreen;
    private ui.Panel scrollPanel;

    public EvolutionBaseScreen(long admissionId, String patientName) {
        this(admissionId, patientName, false);
    }

    public EvolutionBaseScreen(long admissionId, String patientName, boolean attendanceSent) {
        super();
        this.admissionId = admissionId;
        this.patientId = admissionId;
        this.attendanceId = admissionId;
        this.recordId = String.valueOf(admissionId);
        this.patientName = patientName;
        this.attendanceSent = attendanceSent;
        this.unitId = patientLocation();
        setTitle(localize("TT_Add_Evoulution") + " " + (patientName != null ? patientName : ""));
        createComponents();
        buildLayout();
        loadTemplates();
        loadSpeciality();
    }

    /** The evolution form of this screen, on the EvolutionScreen its edit button opens. */
    protected SelectionController createContent() {
        ownerScreen = new EvolutionScreen(admissionId, new FormSaveListener());
        ownerScreen.addAction(new ui.Action(translate("TT_Back")) {
            @Override
            public void actionPerformed(events.ActionEvent evt) {
                EvolutionBaseScreen.this.showBack();
            }
        });
        return ownerScreen.getContent();
    }

    /** "Salvar Evolução" of the form: the values stay in the form, and the form goes back to this screen. */
    class FormSaveListener implements SaveListener {
        private boolean saved;

        @Override
        public void actionPerformed(events.ActionEvent evt) {
            saved = evolutionSelector != null && evolutionSelector.isLoaded();
            if (!saved) {
                MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione um template.");
            }
        }

        @Override
        public boolean isSaved() {
            return saved;
        }
    }

    private void createComponents() {
        titleLabel = new ui.Button2(patientName != null ? patientName + " [" + admissionId + "]" : "[" + admissionId + "]");
        titleLabel.getStyle().setFgColor(ColorPalette.colorForestGreen);
        onlineSaveButton = new ui.Button2("");
        topPanel = new ui.Panel(new layouts.GridLayout(1, 4));
        topPanel.add(new ui.Button2(""));
        topPanel.add(onlineSaveButton);
        topPanel.add(titleLabel);
        topPanel.add(new ui.Button2(""));
        buttonBar = topPanel;

        templateSelector = new Selector<EvolutionData>();
        templateCombo = templateSelector;
        templateSelector.setChangeListener(new Runnable() {
            @Override
            public void run() {
                loadTemplateText();
            }
        });
        evolutionSelector = createContent();
        templateForm = evolutionSelector;
        headerLabel = new ui.Button(IwMobileApp.getInstance().getResourceFor("iw02-icone-editar-on.png"));
        headerLabel.setUIID("IwButtonStyle");
        headerLabel.addActionListener(new events.ActionListener() {
            @Override
            public void actionPerformed(events.ActionEvent evt) {
                if (!evolutionSelector.isLoaded()) {
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione um template.");
                    return;
                }
                ownerScreen.show();
            }
        });
        mainPanel = new ui.Panel(new layouts.BorderLayout());
        mainPanel.add("Center", templateSelector);
        mainPanel.add("East", headerLabel);

        scheduleDayField = new ui.Button2("Início:");
        scheduleTimeField = new ui.Button2("Fim:");
        startDateField = new DateField(openedAt);
        endDateField = new DateField(openedAt);
        startDatePicker = startDateField;
        endDatePicker = endDateField;

        modeSelector = new Selector<Option>();
        List<Option> modes = new ArrayList<Option>();
        modes.add(new Option(0, "Evolução"));
        modes.add(scheduledOption);
        modes.add(plannedOption);
        modes.add(avulsaOption);
        modeSelector.setItems(modes);
        scheduledList = new ListSelector("Consultas programadas");
        plannedList = new ListSelector("Consultas planejadas");
        reasonSelector = new Selector<Option>();
        professionalSelector = new Selector<Option>();
        urgentCheckbox = new CheckField("Urgente");
        repeatCheckbox = new CheckField("Repetir");
        notifyCheckbox = new CheckField("Avisar");

        onlineHeader = new ui.Panel(new layouts.BoxLayout(2));
        onlineHeader.add(professionalSelector);
        onlineOptions = new ui.Panel(new layouts.BoxLayout(2));
        onlineOptions.add(modeSelector);
        onlineOptions.add(scheduledList);
        onlineOptions.add(plannedList);
        onlineOptions.add(reasonSelector);
        onlineActions = new ui.Panel(new layouts.GridLayout(1, 3));
        onlineActions.add(urgentCheckbox);
        onlineActions.add(repeatCheckbox);
        onlineActions.add(notifyCheckbox);
        checkInPanel = new ui.Panel(new layouts.BoxLayout(2));

        statusLabel = new ui.Button2("");
        loadingButton = new ui.Button2("Carregando...");
        loadingButton.setVisible(false);
    }

    private void buildLayout() {
        ui.Panel dates = new ui.Panel(new layouts.GridLayout(2, 2));
        dates.add(scheduleDayField);
        dates.add(startDateField);
        dates.add(scheduleTimeField);
        dates.add(endDateField);

        scrollPanel = new ui.Panel(new layouts.BoxLayout(2));
        scrollPanel.setScrollableY(true);
        scrollPanel.add(mainPanel);
        scrollPanel.add(dates);
        scrollPanel.add(onlineHeader);
        scrollPanel.add(onlineOptions);
        scrollPanel.add(onlineActions);
        scrollPanel.add(checkInPanel);
        scrollPanel.add(statusLabel);
        scrollPanel.add(loadingButton);

        setLayout(new layouts.BorderLayout());
        add("North", topPanel);
        add("Center", scrollPanel);
    }

    /** The panel the screen's fields scroll in. */
    public ui.Panel getScrollPanel() {
        return scrollPanel;
    }

    /**
     * Shown: the off-line screen's entry button ("Reg. Entrada", made after this constructor) stands in the
     * check-in panel, which its press hides once the entry is kept.
     */
    @Override
    protected void Sa() {
        if (this instanceof OfflineEvolutionScreen && checkInPanel.getComponentCount() == 0) {
            checkInPanel.add(((OfflineEvolutionScreen) this).entryButton);
            revalidate();
        }
    }

    /** The patient's position: PATGEOLOCATION of the admission (offline, as the cache kept the admissions), or null. */
    private String patientLocation() {
        try {
            Record row = IwMobileApp.getInstance().cachedAdmission(admissionId);
            return row == null ? null : text(row, "PATGEOLOCATION");
        } catch (Exception e) {
            return null;
        }
    }

    /** The device's position, "lat,long" (Codename One's location manager; the simulator's is simulated), asked at the entry. */
    protected static String deviceLocation() {
        com.codename1.location.Location here = com.codename1.location.LocationManager.getLocationManager().getLastKnownLocation();
        return here == null ? null : here.getLatitude() + "," + here.getLongitude();
    }

    /** Runs the listener each time the screen is shown. */
    public void setOnShow(events.ActionListener listener) {
        addShowListener(listener);
    }

    /** The templates the user may evolve this admission with; the first item stands for none. */
    private void loadTemplates() {
        List<EvolutionData> none = new ArrayList<EvolutionData>();
        none.add(template(-1, -1, "Selecione o template..."));
        templateSelector.setItems(none);
        IwMobileApp.getInstance().getActiveService().loadAddEvolutionDataAsync(admissionId, new ServiceCallback<Map<String, RecordSet>>() {
            @Override
            public void onSuccess(Map<String, RecordSet> result) {
                List<EvolutionData> items = new ArrayList<EvolutionData>();
                items.add(template(-1, -1, "Selecione o template..."));
                RecordSet templates = result.get("rsTemplates");
                if (templates != null) {
                    for (Record row : templates.records) {
                        items.add(template(number(row, "IDTEMPLATE"), number(row, "IDTEXT"), text(row, "NAME")));
                    }
                }
                templateSelector.setItems(items);
                revalidate();
            }

            @Override
            public void onError(ServiceError error) {
                statusLabel.setText(error.getMessage());
            }
        });
    }

    private static EvolutionData template(long idTemplate, long idText, String name) {
        EvolutionData data = new EvolutionData();
        data.id = idTemplate;
        data.templateId = idTemplate;
        data.version = idText;
        data.professionalId = idText;
        data.key = name;
        data.checksum = name;
        data.localRevision = 0;
        data.modeType = 0;
        return data;
    }

    /** Shows the chosen template's form; templates with their own date variables hide the date fields. */
    private void loadTemplateText() {
        EvolutionData chosen = templateSelector.getSelected();
        if (chosen == null || chosen.id == -1) {
            evolutionSelector.resetTemplate("", null);
            return;
        }
        loadingButton.setVisible(true);
        IwMobileApp.getInstance().getActiveService().fetchWindowAsync(chosen.templateId, chosen.professionalId, admissionId,
                new ServiceCallback<Map<String, RecordSet>>() {
                    @Override
                    public void onSuccess(Map<String, RecordSet> result) {
                        loadingButton.setVisible(false);
                        RecordSet info = result.get("rsTemplateInfo");
                        if (info == null || info.records.isEmpty()) {
                            statusLabel.setText("Template não encontrado.");
                            return;
                        }
                        boolean ownDate = text(info.records.get(0), "VAR_NAMES_LIST").indexOf("iwvar_eventdate") != -1;
                        scheduleDayField.setVisible(!ownDate);
                        scheduleTimeField.setVisible(!ownDate);
                        startDateField.setVisible(!ownDate);
                        endDateField.setVisible(!ownDate);
                        startDateField.setEnabled(!ownDate);
                        endDateField.setEnabled(!ownDate);
                        getScrollPanel().revalidate();
                        evolutionSelector.fillFromTemplate(result, IwMobileApp.getInstance().getActiveService().getRefreshToken());
                    }

                    @Override
                    public void onError(ServiceError error) {
                        loadingButton.setVisible(false);
                        MessageBox.show(MessageType.ERROR, DialogOptions.OK, error.getMessage());
                    }
                });
    }

    /** The professional's speciality (the query SpecialityProvider reads), online only. */
    private void loadSpeciality() {
        List<Option> specialities = new ArrayList<Option>();
        if (IwMobileApp.getInstance().isOnline()) {
            try {
                long professional = IwMobileApp.getInstance().getActiveService().getUser().getIdProfessional();
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("ID", 0L);
                params.put("FormID", 172L);
                params.put("KeyIndex", -119);
                params.put("rsFilter", DataSetBuilder.build(new DataField[] { new DataField("IDPROFESSIONAL", "Long", professional) }));
                params.put("rsInput", new RecordSet());
                RecordSet rs = IwMobileApp.getInstance().getActiveService().postRequest("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecordSql", params).get("rsResult");
                if (rs != null) {
                    for (Record row : rs.records) {
                        specialities.add(new Option((int) number(row, "SCSPECIALITY"), text(row, "SCSPECIALITYNAME")));
                    }
                }
            } catch (Exception e) {
                statusLabel.setText(e.getMessage());
            }
        }
        if (specialities.isEmpty()) {
            specialities.add(new Option(-1, ""));
        }
        professionalSelector.setItems(specialities);
    }

    /** The consult the evolution is delivered on: the first one checked in the mode's list, -1 for none. */
    protected long resolveDeliveryId(int modeId) {
        List<Option> chosen = modeId == scheduledOption.id ? scheduledList.getSelected()
                : modeId == plannedOption.id ? plannedList.getSelected() : new ArrayList<Option>();
        return chosen.isEmpty() ? -1 : chosen.get(0).id;
    }

    /** When the evolution is posted. */
    protected Date getNow() {
        return new Date();
    }

    /** The ids of the checked scheduled consults. */
    protected ArrayList<Long> getAdditionalItems() {
        return ids(scheduledList.getSelected());
    }

    /** The ids of the checked planned consults. */
    protected ArrayList<Long> getOtherItems() {
        return ids(plannedList.getSelected());
    }

    private static ArrayList<Long> ids(List<Option> options) {
        ArrayList<Long> ids = new ArrayList<Long>();
        for (Option o : options) {
            ids.add(Long.valueOf(o.id));
        }
        return ids;
    }

    private static long number(Record row, String name) {
        DataField f = row.getField(name);
        if (f == null || f.getValue() == null) {
            return -1;
        }
        return f.getValue() instanceof Number ? ((Number) f.getValue()).longValue() : Long.parseLong(f.getValue().toString().trim());
    }

    private static String text(Record row, String name) {
        DataField f = row.getField(name);
        return f == null || f.getValue() == null ? "" : f.getValue().toString();
    }
}
