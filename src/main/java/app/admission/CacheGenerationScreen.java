/*
 * Builds the screen where the user picks which patients and templates to cache for offline use,
 * and then starts the cache build. The constructor creates every widget in initFields, arranges
 * them in buildLayout, and the inner CacheSelectionPanel loads its patient and template lists from
 * the server as it is built. Pressing start checks the selection against the limits from a system
 * parameter, swaps the centre and button areas for a waiting message, and runs generateCache on a
 * new thread. When OfflineCache.runSync returns, the screen closes itself on the UI thread.
 */
package app.admission;

import com.iw.mobile.IwMobileApp;
import com.iw.mobile.OfflineCache;
import api.DataField;
import api.DataSetBuilder;
import api.Record;
import api.RecordSet;
import api.ServiceException;
import events.ActionEvent;
import events.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import layouts.BorderLayout;
import layouts.FlowLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import lists.CheckList;
import styles.Border;
import app.model.CacheManager;
import ui.Application;
import ui.Font;
import ui.Button;
import ui.Button2;
import ui.ButtonGroup;
import ui.Dialogs;
import ui.ErrorInfo;
import ui.CheckBox;
import ui.Panel;
import ui.RadioButton;
import widgets.SpanLabel;

public class CacheGenerationScreen extends BaseScreen {

    private CheckBox imagesCheckBox;
    /**
     * The same object is also stored in centerPanel, so clearing centerPanel during generation
     * clears this panel's own children.
     */
    private CacheSelectionPanel selectionPanel;
    private SpanLabel infoText;
    private SpanLabel wifiWarning;
    /**
     * Placed in buttonPanel in place of the start and cancel buttons while the cache is being
     * built.
     */
    private Button2 generatingLabel;

    /**
     * These four are read by the start listener's Runnable, which hides the buttons and refills
     * both panels once generation begins.
     */
    Button startButton;
    Button cancelButton;
    Panel centerPanel;
    Panel buttonPanel;

    /**
     * initFields must run before buildLayout, because buildLayout adds the panels and widgets that
     * initFields creates.
     */
    public CacheGenerationScreen() {
        setTitle(translate("TT_GenerateCache"));
        initFields();
        buildLayout();
        initExtras();
    }

    //BUTTONS
    private Button createCancelButton() {
        final Button button = new Button(translate("TT_Cancel"));
        button.addActionListener(DelegatingActionListener.create(this));
        return button;
    }

    /**
     * The start listener checks limits by selection mode, needs at least one template, and only
     * then hands the chosen ids to a background thread.
     */
    private Button createStartButton() {
        final Button button = new Button("Iniciar");
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // OPCAO PADRAO: 10 PACIENTES E 5 TEMPLATES
                int criteriaPatients = 0;
                int criteriaTemplates = 0;

                // The parameter is expected as "patients|templates". The default "." sends the
                // code to the fallback limits of 10 and 5.
                String param = CacheManager.getSystemParameterOrDefault("CAP_IWMOBILE_CACHEOFFLINE_MAX", ".");

                // For example, "20|8" gives 20 patients and 8 templates. Any value with a dot or
                // with no bar uses 10 and 5 instead. A part that is not a number makes
                // Integer.parseInt throw NumberFormatException.
                if (!param.contains(".") && param.contains("|")) {
                    criteriaPatients = Integer.parseInt(param.substring(0, param.indexOf("|")));
                    criteriaTemplates = Integer.parseInt(param.substring(param.indexOf("|") + 1, param.length()));
                } else {
                    criteriaPatients = 10;
                    criteriaTemplates = 5;
                }

                // Mode 0 is the patient option. It compares the total number of loaded patients
                // with the limit, not the number checked.
                if (selectionPanel.getSelectionMode() == 0) {
                    if (selectionPanel.getPatientCount() > criteriaPatients) {
                        Dialogs.showMessage("Informação", "Número máximo (" + criteriaPatients + ") de pacientes para essa operação foi ultrapassado. Utilize uma das opções : 'Carregar cache de sua agenda' ou 'Carregar cache seletivo'.", "OK", null);
                        return;
                    } else if (selectionPanel.getSelectedTemplateIds() != null && selectionPanel.getSelectedTemplateIds().length > criteriaTemplates) {
                        Dialogs.showMessage("Informação", "Número máximo de templates permitido é " + criteriaTemplates + ".", "OK", null);
                        return;
                    }

                } else if (selectionPanel.getSelectionMode() == 2) {
                    if (selectionPanel.getSelectedPatientIds() != null && selectionPanel.getSelectedPatientIds().length > criteriaPatients) {
                        Dialogs.showMessage("Informação", "Número máximo de pacientes para essa opção é " + criteriaPatients + ".", "OK", null);
                        return;
                    } else if (selectionPanel.getSelectedTemplateIds() != null && selectionPanel.getSelectedTemplateIds().length > criteriaTemplates) {
                        Dialogs.showMessage("Informação", "Número máximo de templates permitido é " + criteriaTemplates + ".", "OK", null);
                        return;
                    }

                } else if (selectionPanel.getSelectionMode() == 1) {
                    if (selectionPanel.getSelectedTemplateIds() != null && selectionPanel.getSelectedTemplateIds().length > criteriaTemplates) {
                        Dialogs.showMessage("Informação", "Número máximo de templates permitido é " + criteriaTemplates + ".", "OK", null);
                        return;
                    }
                }

                //SE NAO FOI SELECIONADO NENHUM TEMPLATE
                if (selectionPanel.getSelectedTemplateIds() != null && selectionPanel.getSelectedTemplateIds().length != 0) {
                    // Hides and disables both buttons so generation cannot be started twice. It
                    // then replaces the selection widgets with the info text and the button row
                    // with the "generating" label.
                    Runnable changeButtonsLayout = new Runnable() {
                        public void run() {
                            cancelButton.setVisible(false);
                            startButton.setVisible(false);
                            cancelButton.setEnabled(false);
                            startButton.setEnabled(false);

                            // centerPanel is the selection panel itself, so this removes its
                            // option buttons and lists and reuses it as the container for
                            // infoText.
                            centerPanel.removeAll();
                            centerPanel.setLayout(new BorderLayout(1));
                            centerPanel.add("Center", infoText);

                            buttonPanel.removeAll();
                            buttonPanel.add(generatingLabel);

                            centerPanel.validate();
                            buttonPanel.validate();
                        }
                    };

                    // The layout change goes through invokeLater so that the widgets are changed
                    // on the UI thread.
                    Application.current().invokeLater(changeButtonsLayout);

                    // The selection is read here, then generateCache runs on a background thread so
                    // the waiting layout is shown while the cache is built.
                    final int selectionMode = selectionPanel.getSelectionMode();
                    final Long[] patientIds = selectionPanel.getSelectedPatientIds();
                    final Long[] templateIds = selectionPanel.getSelectedTemplateIds();
                    final boolean addFiles = imagesCheckBox.isSelected();
                    // The thread only receives values copied into final locals, so it does not
                    // read the selection widgets itself.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            generateCache(selectionMode, patientIds, templateIds, addFiles);
                        }
                    }).start();

                } else {
                    Dialogs.showMessage("Informação", "Nenhum template foi selecionado. Operação não realizada.", "OK", null);
                }
            }
        });
        button.setVisible(true);
        return button;
    }

    //CAMPOS
    private CheckBox createImagesCheckBox() {
        CheckBox imagesCheckBox = new CheckBox("Trazer imagens?");
        imagesCheckBox.setText("Trazer imagens?");
        // Images start unchecked, so the build passes addFiles=false unless the user ticks the
        // box.
        imagesCheckBox.setSelected(false);
        return imagesCheckBox;
    }
    // Gerando cache . Aguarde.

    private Button2 createGeneratingLabel() {
        return new Button2("Gerando Cache. AGUARDE...");
    }

    /**
     * This text replaces the selection widgets while the cache is built, and it stays until
     * generateCache closes the screen.
     */
    private SpanLabel createInfoText() {
        StringBuilder builder = new StringBuilder();
        builder.append("Assim que a geração do cache terminar ")
                .append("esta janela será fechada automaticamente.")
                .append("\n\nQualquer interrupção:")
                .append("\n  1) Maximize tempo bloqueio tela")
                .append("\n      nas Configurações Dispositivo.")
                .append("\n  2) Feche o IwMobile.")
                .append("\n  3) Acione o IwMobile novamente.")
                .append("\n  4) Faça novo login.")
                .append("\n  5) Rode novamente Geração do")
                .append("\n      Cache sem interrupções.");
        SpanLabel label = new SpanLabel(builder.toString());
        label.getStyle().setForeground(255);
        label.getStyle().setPadding(Border.all(1));
        return label;
    }

    /**
     * Shown at the top of the screen above the images checkbox for as long as the screen is open.
     */
    private SpanLabel createWifiWarning() {
        StringBuilder builder = new StringBuilder();
        builder.append("Execute essa operação somente\n")
                .append("quando estiver conectado\n")
                .append("em uma internet rápida\n")
                .append("via WiFi.");
        SpanLabel label = new SpanLabel(builder.toString());
        label.getStyle().setForeground(255);
        label.getStyle().setPadding(Border.all(1));
        return label;
    }

    /**
     * The warning and checkbox sit in the top area. The selection sits in the centre and the
     * buttons in the bottom area, and the start listener later refills the centre and bottom areas
     * in place.
     */
    private void buildLayout() {
        imagesCheckBox.getStyle().setPadding(10, 5, 5, 10);

        Panel topPanel = new Panel(BoxLayout.defaultLayout());
        topPanel.add(wifiWarning);
        topPanel.add(imagesCheckBox);

        Panel content = getContentPanel();
        content.setLayout(new BorderLayout());
        content.add("North", topPanel);
        content.add("Center", centerPanel);
        content.add("South", buttonPanel);
    }

    private void initExtras() {
    }

    /**
     * selectionPanel must exist before the start listener can run, and both buttons must exist
     * before they are added to buttonPanel. centerPanel is only an alias of selectionPanel.
     */
    private void initFields() {
        imagesCheckBox = createImagesCheckBox();
        selectionPanel = new CacheSelectionPanel();
        infoText = createInfoText();
        wifiWarning = createWifiWarning();
        generatingLabel = createGeneratingLabel();
        startButton = createStartButton();
        cancelButton = createCancelButton();

        buttonPanel = new Panel(new FlowLayout(4));
        buttonPanel.add(startButton);
        buttonPanel.add(cancelButton);
        centerPanel = selectionPanel;
    }

    /**
     * Called on the worker thread. close is queued for the UI thread only after runSync returns,
     * so the screen stays on its waiting layout for the whole build.
     */
    public void generateCache(int selectionOption, Long[] selectedPatientIds, Long[] selectedTemplateIds, boolean addFiles) {
        OfflineCache.getInstance().runSync(selectionOption, addFiles, selectedPatientIds, selectedTemplateIds);

        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                close();
            }
        };
        Application.current().invokeLater(runnable);
    }

    //INNER CLASSES
    class PatientEntry {

        private long id;
        private String name;

        public PatientEntry(long id, String name) {
            this.id = id;
            this.name = name;
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder(getName());
            builder.append(" [");
            builder.append(getId());
            builder.append("]");
            return builder.toString();
        }
    }

    /**
     * One row of the template list. It uses the same "name [id]" display as PatientEntry.
     */
    class TemplateEntry {

        private long id;
        private String name;

        public TemplateEntry(long id, String name) {
            this.id = id;
            this.name = name;
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder(getName());
            builder.append(" [");
            builder.append(getId());
            builder.append("]");
            return builder.toString();
        }
    }

    /**
     * Holds the three mode radio buttons and the patient and template check lists. The outer
     * screen reads the mode and the checked ids from it when start is pressed.
     */
    class CacheSelectionPanel extends Panel {

        public RadioButton patientOption;
        public RadioButton agendaOption;
        public RadioButton selectiveOption;

        /**
         * These field initializers run before the constructor body, so the lists already exist
         * when loadPatients and loadTemplates fill them.
         */
        private Button2 typeLabel = createTypeLabel();
        private CheckList<PatientEntry> patientList = createPatientList();
        private CheckList<TemplateEntry> templateList = createTemplateList();
        private Panel optionsPanel;

        /**
         * The lists are loaded first and the options created next. layoutPanel runs last because
         * it reads the options' selected state.
         */
        public CacheSelectionPanel() {
            loadPatients();
            loadTemplates();
            patientOption = createPatientOption();
            agendaOption = createAgendaOption();

            // Agenda starts selected, so getSelectionMode returns 1 until the user picks another
            // option.
            agendaOption.setSelected(true);

            selectiveOption = createSelectiveOption();

            // Grouping the three options means only one of them is selected at a time.
            ButtonGroup buttonsGroup = new ButtonGroup();
            buttonsGroup.add(patientOption);
            buttonsGroup.add(agendaOption);
            buttonsGroup.add(selectiveOption);

            optionsPanel = new Panel(new GridLayout(1, 3));
            optionsPanel.add(patientOption);
            optionsPanel.add(agendaOption);
            optionsPanel.add(selectiveOption);

            layoutPanel();

        }

        private CheckList<PatientEntry> createPatientList() {
            // Starts with no items. loadPatients replaces them with the server result.
            CheckList<PatientEntry> list = new CheckList("Atendimentos", new PatientEntry[0], new PatientEntry[0]);
            list.getStyle().setAlignment((byte) 2);
            list.getStyle().setGap(1);
            return list;
        }

        private CheckList<TemplateEntry> createTemplateList() {
            CheckList<TemplateEntry> list = new CheckList("Templates", new TemplateEntry[0], new TemplateEntry[0]);
            list.getStyle().setAlignment((byte) 2);
            list.getStyle().setGap(1);

            return list;
        }

        private Button2 createTypeLabel() {
            Button2 label = new Button2("Selecione Tipo Cache:");
            label.getStyle().setBorder(Font.border(64, 1, 0));
            return label;
        }

        private RadioButton createPatientOption() {
            RadioButton option = new RadioButton();
            option.setText("Paciente");
            option.addActionListener(DataSet.create(this));
            option.getStyle().setAlignment((byte) 0);
            option.getStyle().setFlex(2);
            ErrorInfo.forLayout(option).setWeight(0.8d);
            return option;
        }

        private RadioButton createAgendaOption() {
            RadioButton option = new RadioButton();
            option.setText("Agenda");
            option.addActionListener(AgendaOptionListener.create(this));
            option.getStyle().setAlignment((byte) 0);
            option.getStyle().setFlex(2);
            ErrorInfo.forLayout(option).setWeight(0.8d);
            return option;
        }

        private RadioButton createSelectiveOption() {
            RadioButton option = new RadioButton();
            option.setText("Seletivo");
            option.addActionListener(DataRow.create(this));
            option.getStyle().setAlignment((byte) 0);
            option.getStyle().setFlex(2);
            ErrorInfo.forLayout(option).setWeight(0.8d);
            return option;
        }

        /**
         * Rebuilds the panel's children from the current option. Selective enables both lists.
         * Agenda and patient enable only the template list and mark the patient list selectable.
         */
        final void layoutPanel() {
            // Clearing first lets a repeated call rebuild the panel instead of appending a second
            // copy of every child.
            removeAll();
            setLayout(BoxLayout.defaultLayout());
            setFocusable(false);
            getStyle().setGap(5);

            add(typeLabel);
            add(optionsPanel);
            if (selectiveOption.isSelected()) {
                add(patientList);
                add(templateList);
                patientList.setEnabled(true);
                templateList.setEnabled(true);
                patientList.setSelectable(false);
                templateList.setSelectable(false);
            } else if (agendaOption.isSelected()) {
                add(patientList);
                add(templateList);
                patientList.setEnabled(false);
                templateList.setEnabled(true);
                patientList.setSelectable(true);
                templateList.setSelectable(false);
            } else {
                add(patientList);
                add(templateList);
                patientList.setEnabled(false);
                templateList.setEnabled(true);
                patientList.setSelectable(true);
                templateList.setSelectable(false);
            }

            // Nine blank Button2 labels are appended after the lists as filler rows.
            add(new Button2("   "));
            add(new Button2("   "));
            add(new Button2("   "));
            add(new Button2("   "));
            add(new Button2("   "));
            add(new Button2("   "));
            add(new Button2("   "));
            add(new Button2("   "));
            add(new Button2("   "));

            validate();
            repaint();
            revalidate();
        }

        /**
         * Fills the patient list from the query result for the logged-in user. An empty result
         * sets an empty item array.
         */
        private void loadPatients() {
            try {
                RecordSet recorset = null;

                // The key index and the user name are passed to queryRecords, which sends them to
                // the server.
                recorset = queryRecords(-80, IwMobileApp.getInstance().getActiveService().getSession().getUser().getUsername());

                if (recorset.records.isEmpty()) {
                    patientList.setItems(new PatientEntry[]{});
                } else {

                    ArrayList<PatientEntry> list = new ArrayList<>();
                    for (Record record : recorset.records) {
                        // IDADMISSION must hold a Long, or the cast throws and the catch below
                        // leaves the list as it was.
                        Long id = (Long) record.field("IDADMISSION").value();
                        String name = record.field("PATIENTNAME").string();
                        list.add(new PatientEntry(id.longValue(), name));
                    }
                    patientList.setItems(list);
                }
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }

        /**
         * Works like loadPatients with the ID and NAME fields, but without a catch. An exception
         * here propagates out of the CacheSelectionPanel constructor.
         */
        private void loadTemplates() {
            RecordSet recorset = null;

            recorset = queryRecords(-81, IwMobileApp.getInstance().getActiveService().getSession().getUser().getUsername());

            if (recorset.records.isEmpty()) {
                templateList.setItems(new TemplateEntry[]{});
            } else {

                ArrayList<TemplateEntry> list = new ArrayList<>();
                for (Record record : recorset.records) {
                    Long id = (Long) record.field("ID").value();
                    String name = record.field("NAME").string();
                    list.add(new TemplateEntry(id.longValue(), name));
                }
                templateList.setItems(list);
            }
        }

        /**
         * Sends a GetRecordSql call with a one-field USERNAME filter and returns the rsResult
         * record set from the reply.
         */
        public RecordSet queryRecords(int keyIndex, String username) {
            RecordSet resultSet;

            RecordSet rsFilter = DataSetBuilder.build(new DataField[]{new DataField("USERNAME", "String", username)});

            try {
                Map<String, Object> commandParams = new HashMap<>();
                commandParams.put("ID", Long.valueOf(0));
                commandParams.put("FormID", Long.valueOf(172));
                commandParams.put("KeyIndex", keyIndex);
                commandParams.put("rsFilter", rsFilter);
                commandParams.put("rsInput", new RecordSet());

                Map<String, Object> result = IwMobileApp.getInstance().getOnlineService().call("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecordSql", commandParams);
                resultSet = (RecordSet) result.get("rsResult");
            } catch (ServiceException ex) {
                resultSet = new RecordSet();
                System.out.println(ex.getMessage());
                Dialogs.showMessage("Informação", "Erro ao consultar o servidor: " + ex.getMessage(), "OK", null);
            }
            return resultSet;
        }

        /**
         * Counts every loaded patient, checked or not, and gives 0 if the list is null.
         */
        public int getPatientCount() {
            return (this.patientList != null) ? this.patientList.getItems().size() : 0;
        }

        /**
         * Patient maps to 0 and agenda to 1. Selective, or no selected option, maps to 2.
         */
        public int getSelectionMode() {
            int mode = 0;
            if (patientOption.isSelected()) {
                mode = 0;
            } else if (agendaOption.isSelected()) {
                mode = 1;
            } else {
                mode = 2;
            }
            return mode;
        }

        /**
         * Builds a Long array from the checked entries in list order. With nothing checked it
         * returns an empty array, not null.
         */
        public Long[] getSelectedPatientIds() {
            List<PatientEntry> patients = patientList.getSelectedItems();
            ArrayList<Long> selectedIds = new ArrayList<>();

            for (PatientEntry patiente : patients) {
                selectedIds.add(patiente.getId());
            }
            return selectedIds.toArray(new Long[selectedIds.size()]);
        }

        /**
         * Same as getSelectedPatientIds but for the template list. An empty array means no
         * template is checked, which blocks the start action.
         */
        public Long[] getSelectedTemplateIds() {
            List<TemplateEntry> templates = templateList.getSelectedItems();
            ArrayList<Long> selectedIds = new ArrayList<>();

            for (TemplateEntry template : templates) {
                selectedIds.add(template.getId());
            }
            return selectedIds.toArray(new Long[selectedIds.size()]);
        }
    }
}
