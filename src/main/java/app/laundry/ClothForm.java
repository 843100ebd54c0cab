package app.laundry;

import api.DataField;
import api.ImageDownloader;
import api.Record;
import api.RecordSet;
import api.ServiceError;
import api.ServiceException;
import api.Session2;

import app.admission.OriginSelectDialog;
import app.admission.SingleSelectPanel;
import app.admission.StatusPanel;

import app.model.ComponentFactory;
import app.model.DialogFactory;
import app.model.DialogFactory.EditDialog;
import app.model.DialogFactory.InputDialog;
import app.model.DialogFactory.ListDialog;
import app.model.DialogFactory.MapSelectDialog;
import app.model.DialogFactory.TextDialog;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;

import app.pdf.CalendarField;

import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;

import config.CommonTransitions;

import events.ActionEvent;
import events.ActionListener;
import events.ChangeListener;

import graphics.Colors;

import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;

import media.Camera;

import storage.LocalCache;

import styles.Border;
import styles.Style;
import styles.RoundRectBorder;
import styles.StyleFactory;

import ui.Action;
import ui.Application;
import ui.Stroke;
import ui.Font;
import ui.Button2;
import ui.Component;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import ui.Screen;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * View de roupa
 */
public class ClothForm extends StatusPanel {

    private Panel imagePanel;

    private Icon imageIcon;

    private Button2 noImageButton;

    public final int unset = -1;

    /**
     * -1 means untouched, 0 cancelled, 1 confirmed and 2 main image removed. Cancel and confirm
     * overwrite any earlier 2.
     */
    private int resultCode = unset;

    private DialogFactory formBuilder = new DialogFactory();

    private final int idSynonym = 61;

    private String imagePath = null;

    /**
     * When this is true, editing either the code or the name clears the other field, so a code and
     * a name from different clothes are never left side by side. It starts false, so edits made
     * before the first search result or loaded record clear nothing.
     */
    private boolean suppressClear = false;

    Action searchByNameCmd;

    Action searchByCodeCmd;

    Icon image;

    Session2 session;

    private final Record admission;

    private Panel formPanel;

    private InputDialog codeField;

    private InputDialog nameField;

    private MapSelectDialog statusField;

    private EditDialog descriptionField;

    private Panel imageArea;

    private final Button2 cancelButton;

    private final Button2 confirmButton;

    private final Button2 mainImageButton;

    /**
     * The search actions are created before the fields they read, which is fine because they read
     * them only when performed, after construction.
     */
    public ClothForm(Session2 session, String title, Record admission, boolean isNew) {
        super();

        searchByNameCmd = new Action("searchCmd_SCClothName") {
            @Override
            public void perform(ActionEvent evt) {

                try {
                    // Spaces count toward the length. A null or one-character argument stops
                    // before any service call.
                    if (nameField.getText() == null || nameField.getText().length() < 2) {
                        MessageBox.show(MessageType.ATTENTION, DialogOptions.OK, "Para pesquisa de roupas é necessário que o argumento de pesquisa tenha pelo menos 2 caracteres.");
                        return;
                    }

                    RecordSet filter = new RecordSet();
                    Record keys = new Record();
                    keys.add(new DataField("IDSYNONYM", "Integer", idSynonym));
                    keys.add(new DataField("CODENAME", "String", nameField.getText()));
                    filter.add(keys);

                    HashMap context = new HashMap();
                    context.put("ID", (long) 0);
                    context.put("FormID", (long) 172);
                    context.put("KeyIndex", (int) -1205);
                    context.put("rsFilter", filter);                  /*rsParam*/
                    context.put("rsInput", new RecordSet());          /*rsUpdate*/

                    Map<String, Object> retval = null;
                    RecordSet rsResult = null;
                    // A failing service call is reported and ends the search, leaving the form
                    // fields as they were.
                    try {
                        retval = session.execute("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecordSql", context);
                        rsResult = (RecordSet) retval.get("rsResult");
                    } catch (Exception ex) {
                        MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao pesquisar a roupa.\n[" + ex.getMessage() + "]");
                        return;
                    }

                    if (rsResult == null || rsResult.records.isEmpty()) {

                        MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Nenhuma roupa encontrada.");
                        clearFields(formPanel);
                        return;
                    }

                    // organiza em ordem alfabetica os campos do rsresult
                    rsResult = sortRecordsBy(rsResult, "CodeName");

                    if (rsResult == null || rsResult.records.isEmpty()) {
                        MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Nenhuma roupa encontrada.");
                        clearFields(formPanel);
                        return;
                    }

                    // podem ter encontrado mais de um registro, exibe parc para usuario selecionar 1
                    Screen source = Application.current().getScreen();
                    // The panels are built after sorting, so panel i describes record i of the
                    // same rsResult handed to SingleSelectPanel.
                    Panel[] panels = buildClothPanels(rsResult);
                    final SingleSelectPanel selectSomething = new SingleSelectPanel(session, "Seleção de Roupa", rsResult, panels, null);
                    selectSomething.open();

                    String txt2 = IwMobileApp.getInstance().translate("TT_Back");
                    Action backCommand = new Action(txt2) {
                        @Override
                        public void perform(ActionEvent evt) {

                            // Only action 1 applies the chosen record. Any other action just
                            // closes the screen and leaves the fields as they were.
                            int btnSel = selectSomething.getSelectedAction();
                            if (btnSel == 1) {
                                Record selected = selectSomething.getSelectedRecord();
                                // A confirmed selection with no record clears the whole form.
                                if (selected != null) {
                                    try {
                                        // Clearing is switched off while both fields are written,
                                        // so neither write fires the other field's listener and
                                        // wipes the value just set. It is switched back on
                                        // afterwards so later user edits unlink the pair. If
                                        // setText throws in between, the flag stays false and the
                                        // catch clears the form.
                                        suppressClear = false;
                                        codeField.setText(((Long) selected.get("ID").getValue()).toString());
                                        nameField.setText(selected.get("CodeName").asString());
                                        suppressClear = true;
                                    } catch (Exception ex) {
                                        MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao pesquisar a roupa.\n[" + ex.getMessage() + "]");
                                        clearFields(formPanel);
                                    }
                                } else {
                                    clearFields(formPanel);
                                }
                            }
                            source.close();

                        }
                    };
                    selectSomething.setBackAction(backCommand);

                } catch (Exception ex) {
                    MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao pesquisar a roupa.\n[" + ex.getMessage() + "]");
                }
            }
        };

        searchByCodeCmd = new Action("searchCmd_SCCloth") {
            @Override
            public void perform(ActionEvent evt) {

                try {
                    if (codeField.getText() == null || codeField.getText().isEmpty()) {
                        MessageBox.show(MessageType.ATTENTION, DialogOptions.OK, "Informe um código de roupa para pesquisar.");
                        return;
                    }

                    RecordSet filter = new RecordSet();
                    Record keys = new Record();
                    keys.add(new DataField("IDSYNONYM", "Integer", idSynonym));
                    // A non-numeric code makes parseLong throw, and the outer catch reports it as
                    // a search failure.
                    keys.add(new DataField("ID", "Long", Long.parseLong(codeField.getText())));
                    filter.add(keys);

                    HashMap context = new HashMap();
                    context.put("ID", (long) 0);
                    context.put("FormID", (long) 172);
                    context.put("KeyIndex", (int) -1206);
                    context.put("rsFilter", filter);                  /*rsParam*/
                    context.put("rsInput", new RecordSet());          /*rsUpdate*/

                    Map<String, Object> retval = null;
                    RecordSet rsResult = null;
                    // Service failures are reported and end the search without clearing the form.
                    try {
                        retval = session.execute("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecordSql", context);
                        rsResult = (RecordSet) retval.get("rsResult");
                    } catch (Exception ex) {
                        MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao pesquisar a roupa.\n[" + ex.getMessage() + "]");
                        return;
                    }

                    if (rsResult == null || rsResult.records.isEmpty()) {

                        MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Nenhuma roupa encontrada.");
                        clearFields(formPanel);
                        return;
                    }

                    // organiza em ordem alfabetica os campos do rsresult
                    rsResult = sortRecordsBy(rsResult, "CodeName");

                    if (rsResult == null || rsResult.records.isEmpty()) {
                        MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Nenhuma roupa encontrada.");
                        clearFields(formPanel);
                        return;
                    }

                    // podem ter encontrado mais de um registro, exibe parc para usuario selecionar 1
                    Screen source = Application.current().getScreen();
                    // Built after sorting so panel positions line up with the sorted records.
                    Panel[] panels = buildClothPanels(rsResult);
                    final SingleSelectPanel selectSomething = new SingleSelectPanel(session, "Seleção de Roupa", rsResult, panels, null);
                    selectSomething.open();

                    String txt2 = IwMobileApp.getInstance().translate("TT_Back");
                    Action backCommand = new Action(txt2) {
                        @Override
                        public void perform(ActionEvent evt) {

                            int btnSel = selectSomething.getSelectedAction();
                            if (btnSel == 1) {
                                Record selected = selectSomething.getSelectedRecord();
                                if (selected != null) {
                                    try {
                                        // Same pairing rule as the name search: the listeners are
                                        // off while code and name are written together.
                                        suppressClear = false;
                                        codeField.setText(((Long) selected.get("ID").getValue()).toString());
                                        nameField.setText(selected.get("CodeName").asString());
                                        suppressClear = true;
                                    } catch (Exception ex) {
                                        MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao pesquisar a roupa.\n[" + ex.getMessage() + "]");
                                        clearFields(formPanel);
                                    }
                                } else {
                                    clearFields(formPanel);
                                }
                            }
                            source.close();

                        }
                    };
                    selectSomething.setBackAction(backCommand);

                } catch (Exception ex) {
                    MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao pesquisar a roupa.\n[" + ex.getMessage() + "]");
                }
            }
        };
        setTitle(title);
        applyTheme(CommonTransitions.getDefaults());
        applyLayout(CommonTransitions.getDefaults());

        this.session = session;
        this.admission = admission;

        formPanel = new Panel(BoxLayout.flow());
        formPanel.setOpaque(true);
        formPanel.setFocusable(false);

        // Pressing this field's action runs the code search.
        codeField = formBuilder.createInputDialogWithAction("Cód. Roupa", true, true, false, searchByCodeCmd);
        codeField.getInput().setColumns(2);

        // Pressing this field's action runs the name search.
        nameField = formBuilder.createInputDialogWithAction("Nome Roupa", true, true, false, searchByNameCmd);
        statusField = formBuilder.createDialog(session, "Status", "K_CAP_CLOTH_STATUS", true);

        descriptionField = formBuilder.createEditDialogWithOptions("Descrição", true, 1000, 2, 1, false);
        imageArea = buildImageArea();

        codeField.getInput().addChangeListener(new ChangeListener() {
            @Override
            public void a(int arg0, int arg1) {
                if (suppressClear) {
                    nameField.clear();
                }
            }
        });

        nameField.getInput().addChangeListener(new ChangeListener() {
            @Override
            public void a(int arg0, int arg1) {
                if (suppressClear) {
                    codeField.clear();
                }
            }
        });

        codeField.getStyle().setAlignment((byte) 2);
        codeField.getStyle().setMargin(1, 1, 1, 1);

        nameField.getStyle().setAlignment((byte) 2);
        nameField.getStyle().setMargin(1, 1, 1, 1);

        statusField.getStyle().setAlignment((byte) 2);
        statusField.getStyle().setMargin(1, 1, 1, 1);

        descriptionField.getStyle().setAlignment((byte) 2);
        descriptionField.getStyle().setMargin(1, 1, 1, 1);

        cancelButton = createCancelButton();
        confirmButton = createConfirmButton();
        mainImageButton = createMainImageButton();

        formPanel.add(codeField);
        formPanel.add(nameField);
        formPanel.add(statusField);
        formPanel.add(descriptionField);
        formPanel.add(imageArea);

        Border sp1 = Border.of(2, Colors.lightGray);
        Border sp2 = Border.none();

        Panel bottomButtonsPanel = new Panel(new BorderLayout());
        bottomButtonsPanel.getStyle().setDecoration(Border.combine(sp1, sp2, sp2, sp2));
        bottomButtonsPanel.getStyle().setAlignment((byte) 2);
        bottomButtonsPanel.getStyle().setMargin(1, 0, 0, 0);

        Panel confirmPanel = new Panel(new GridLayout(1, 3));
        confirmPanel.getStyle().setAlignment((byte) 2);
        confirmPanel.getStyle().setMargin(1, 1, 0, 0);
        confirmPanel.append(confirmButton);
        confirmPanel.append(mainImageButton);
        confirmPanel.append(cancelButton);
        bottomButtonsPanel.add("Center", confirmPanel);

        this.setLayout(new BorderLayout());
        this.add("Center", formPanel);
        this.add("South", bottomButtonsPanel);
    }

    /**
     * One panel per record in iteration order, so the array index equals the record's position.
     */
    private Panel[] buildClothPanels(RecordSet rsResult) {
        Panel panels[] = new Panel[rsResult.records.size()];

        int cc = 0;
        for (Record clothRecord : rsResult.records) {

            Long id = (Long) clothRecord.get("ID").getValue();
            String codeName = clothRecord.get("CodeName").asString();

            Border sp = Border.none();

            Component nameLabel = ComponentFactory.createLabel(true, codeName, ColorPalette.colorForestGreen, false);
            nameLabel.getStyle().setDecoration(Border.combine(sp, sp, sp, sp));
            nameLabel.getStyle().setAlignment((byte) 2);
            nameLabel.getStyle().setMargin(1, 0, 1, 1);

            Component buttonLabel = ComponentFactory.createTextLabel(true, id.toString(), ColorPalette.colorForestGreen);
            buttonLabel.getStyle().setAlignment((byte) 2);
            buttonLabel.getStyle().setMargin(0, 0, 1, 1);
            buttonLabel.getStyle().setGap(0);

            Panel textBox = new Panel(BoxLayout.flow());
            textBox.add(nameLabel).add(buttonLabel);

            Panel buttonContainer = new Panel(BoxLayout.flow());
            panels[cc] = buttonContainer;

            buttonContainer.append(textBox);
            buttonContainer.getStyle().setRoundness(0);

            // altera estilo do panel
            Style st = buttonContainer.getStyle();
            Stroke rectBorder = new Stroke(2.0f, 2, 0, 1.0f);
            RoundRectBorder sb = RoundRectBorder.builder().withMargin(0).withRadius(10).withBorder(rectBorder);
            st.setDecoration(sb);
            st.setAlignment((byte) 2);
            st.setMargin(0, 1, 0, 0);
            st.setForeground(ColorPalette.colorSteelBlue);
            st.setBackground(ColorPalette.colorTeal);
            cc++;
        }

        return panels;
    }

    /**
     * Only direct children of the panel are cleared. The InputDialog check stands apart from the
     * else-if chain, so an InputDialog is still tested against the types below.
     */
    private void clearFields(Panel panel) {
        for (Component fc : panel) {
            if (fc instanceof InputDialog) {
                InputDialog o = (InputDialog) fc;
                o.setText("");
            }
            if (fc instanceof EditDialog) {
                EditDialog o = (EditDialog) fc;
                o.setText("");
            } else if (fc instanceof TextDialog) {
                TextDialog o = (TextDialog) fc;
                o.setText("");
            } else if (fc instanceof CalendarField) {
                CalendarField o = (CalendarField) fc;
                o.setValue(null);
            } else if (fc instanceof ListDialog) {
                ListDialog o = (ListDialog) fc;
                o.clear4();
            } else if (fc instanceof MapSelectDialog) {
                MapSelectDialog o = (MapSelectDialog) fc;
                o.clear2();
            }
        }
    }

    /**
     * The placeholder button sits above imagePanel in one column. imagePanel starts visible but
     * empty, and showImage swaps the two.
     */
    private Panel buildImageArea() {
        Panel panel = new Panel(BoxLayout.column());
        Border sp = Border.of(5, Colors.lightGray);
        panel.getStyle().setDecoration(Border.combine(sp, sp, sp, sp));
        panel.getStyle().setAlignment((byte) 2);
        panel.getStyle().setMargin(2, 2, 2, 2);

        Style st = StyleFactory.getInstance().getStyle("Button");
        st.setForeground(Colors.lightGray);
        st.setBackground(Colors.lightGray);
        st.setGap(4);

        char code;
        code = '\ue3ad'; // icone imagem
        imageIcon = IconFactory.createIcon(code, st);
        imageIcon = imageIcon.setSize(4 * 64);
        noImageButton = new Button2("Sem Imagem", imageIcon);

        noImageButton.setStyleLevel(2);
        noImageButton.getStyle().setForeground(Colors.lightGray);
        noImageButton.getStyle().setBackground(Colors.lightGray);
        noImageButton.getStyle().setAlignment((byte) 2);
        noImageButton.getStyle().setMargin(2, 2, 0, 0);

        // painel de imagem
        panel.add(noImageButton);
        imagePanel = new Panel(new BorderLayout());
        imagePanel.setVisible(true);
        imagePanel.setEnabled(false);
        panel.add(imagePanel);
        return panel;
    }

    private Button2 createCancelButton() {

        Style buttonStyle = StyleFactory.getInstance().getStyle("Button");
        buttonStyle.setForeground(ColorPalette.colorForestGreen);
        buttonStyle.setBackground(ColorPalette.colorForestGreen);
        buttonStyle.setGap(4);

        Icon cameraIcon = IconFactory.createIcon('\ue5c9', buttonStyle);
        cameraIcon = cameraIcon.setSize(100);

        Button2 button = new Button2("Cancelar", cameraIcon);
        button.setStyleLevel(2);
        button.getStyle().setGap(4);
        Style bStyle = button.getNormalStyle();
        bStyle.setBorder(Font.createBorder(64, 0, 8));
        bStyle.setBackground(ColorPalette.colorForestGreen);
        bStyle.setForeground(Colors.white);

        bStyle = button.getHoverStyle();
        bStyle.setBorder(Font.createBorder(64, 0, 8));
        bStyle.setBackground(Colors.lightGray);
        bStyle.setForeground(Colors.lightGray);

        bStyle = button.getPressedStyle();
        bStyle.setBorder(Font.createBorder(64, 0, 8));
        bStyle.setBackground(Colors.lightGray);
        bStyle.setForeground(Colors.lightGray);

        button.getStyle().setAlignment((byte) 2);
        button.getStyle().setMargin(0, 0, 0, 0);
        button.getStyle().setGap(4);

        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // Set before the back action so the caller reads 0 even if an image was removed
                // earlier.
                resultCode = 0; // clicou no botao cancelar
                Screen screen = Application.current().getScreen();
                screen.getBackAction().perform(null);
            }
        });

        return button;
    }

    private Button2 createMainImageButton() {

        Style buttonStyle = StyleFactory.getInstance().getStyle("Button");
        buttonStyle.setForeground(ColorPalette.colorForestGreen);
        buttonStyle.setBackground(ColorPalette.colorForestGreen);
        buttonStyle.setGap(4);

        char imageiconCode;
        if (IwMobileApp.getInstance().isIosDevice()) {
            imageiconCode = 0xe3af;
        } else {
            imageiconCode = 0xe412;
        }
        Icon imageIcon = IconFactory.createIcon(imageiconCode, buttonStyle);
        imageIcon = imageIcon.setSize(100);

        Button2 button = new Button2("Imagem Principal", imageIcon);
        button.setStyleLevel(2);
        button.getStyle().setGap(4);
        Style bStyle = button.getNormalStyle();
        bStyle.setBorder(Font.createBorder(64, 0, 8));
        bStyle.setBackground(ColorPalette.colorForestGreen);
        bStyle.setForeground(Colors.white);

        bStyle = button.getHoverStyle();
        bStyle.setBorder(Font.createBorder(64, 0, 8));
        bStyle.setBackground(Colors.lightGray);
        bStyle.setForeground(Colors.lightGray);

        bStyle = button.getPressedStyle();
        bStyle.setBorder(Font.createBorder(64, 0, 8));
        bStyle.setBackground(Colors.lightGray);
        bStyle.setForeground(Colors.lightGray);

        button.getStyle().setAlignment((byte) 2);
        button.getStyle().setMargin(0, 0, 0, 0);
        button.getStyle().setGap(4);

        button.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {

                // Whether a main image is already linked is passed to the origin dialog.
                Long imageMainId = (state != null) ? (state.getIdImageMain()) : (null);

                OriginSelectDialog originSelect = new OriginSelectDialog(imageMainId != null);
                originSelect.open();

                if (originSelect.getSelection() == 0) { // abre o image chooser
                    imagePath = Camera.pick(480, -1);
                    try {
                        // A null or "." path counts as nothing picked: no message is shown and the
                        // display does not change.
                        if (imagePath == null || ".".equals(imagePath.trim())) {
                            // nem vamos informar ao usuario, de modo geral eh xaveco
                        } else {
                            // The scaled copy's path replaces the picked one, so confirm stores
                            // the scaled file's path.
                            imagePath = IwMobileApp.getInstance().scaleDownImage(imagePath);
                            showImage(imagePath, null);
                        }
                    } catch (Exception ex) {
                        MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao formatar imagem.\n[" + ex.getMessage() + "]");
                    }
                } else if (originSelect.getSelection() == 1) {
                    ActionListener onImageTaken = new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent evt) {
                            // A null event carries no path and is ignored.
                            if (evt != null) {

                                imagePath = (String) evt.getData();
                                try {
                                    if (imagePath == null || ".".equals(imagePath.trim())) {
                                        // nem vamos informar ao usuario, de modo geral eh xaveco
                                    } else {
                                        imagePath = IwMobileApp.getInstance().scaleDownImage(imagePath);
                                        showImage(imagePath, null);
                                    }
                                } catch (Exception ex) {
                                    MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao formatar imagem.\n[" + ex.getMessage() + "]");
                                }
                            }
                        }
                    };
                    Application app = Application.current();
                    // The gallery's chooser (type 0: images) hands the picked path to the handler.
                    app.openGallery(onImageTaken, 0);
                } else if (originSelect.getSelection() == 2) { // para excluir imagem ( REMOVED = 1)
                    try {
                        // After removal, showImage(null, null) puts the placeholder back. Errors
                        // are shown with their raw message.
                        removeMainImage();
                        imagePath = null;
                        showImage(null, null);

                    } catch (Exception ex) {
                        MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
                    }
                }
            }
        }
        );

        // The icon set here replaces the one passed to the constructor.
        button.setToggle(true);
        button.setIcon(ComponentFactory.withIcon(button.getFont(), imageiconCode));
        return button;
    }

    private Button2 createConfirmButton() {

        Style buttonStyle = StyleFactory.getInstance().getStyle("Button");
        buttonStyle.setForeground(ColorPalette.colorForestGreen);
        buttonStyle.setBackground(ColorPalette.colorForestGreen);
        buttonStyle.setGap(4);

        Icon cameraIcon = IconFactory.createIcon('\ue2e6', buttonStyle);
        cameraIcon = cameraIcon.setSize(100);

        Button2 button = new Button2("Confirmar", cameraIcon);
        button.setStyleLevel(2);
        button.getStyle().setGap(4);
        Style bStyle = button.getNormalStyle();
        bStyle.setBorder(Font.createBorder(64, 0, 8));
        bStyle.setBackground(ColorPalette.colorForestGreen);
        bStyle.setForeground(Colors.white);

        bStyle = button.getHoverStyle();
        bStyle.setBorder(Font.createBorder(64, 0, 8));
        bStyle.setBackground(Colors.lightGray);
        bStyle.setForeground(Colors.lightGray);

        bStyle = button.getPressedStyle();
        bStyle.setBorder(Font.createBorder(64, 0, 8));
        bStyle.setBackground(Colors.lightGray);
        bStyle.setForeground(Colors.lightGray);

        button.getStyle().setAlignment((byte) 2);
        button.getStyle().setMargin(0, 0, 0, 0);
        button.getStyle().setGap(4);

        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // Both fields must be non-blank after trimming. Since each edit clears its pair
                // once a cloth is linked, this blocks confirming a half-typed entry.
                if ((codeField.getText().trim().isEmpty()) || (nameField.getText().trim().isEmpty())) {
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione uma roupa para continuar ...");
                    return;
                }
                // An index of -1 means no status is chosen.
                if (statusField.getIndex() == -1) {
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione o Status para continuar ...");
                    return;
                }

                Record bClassRecord = null;
                // A justification is required only when the stored status is exactly 1 and the new
                // index is above 1. Examples: 1 -> 3 prompts for a reason, 3 -> 1 takes the
                // automatic branch below, and 2 -> 3 adds no record. Cancelling the dialog (status
                // 0) returns before state or resultCode change, so the form stays open.
                if ((statusField.getIndex() > 1) && (state != null) && (state.getStatus() != null) && (state.getStatus() == 1) && (state.getStatus() != statusField.getIndex())) {
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Houve alteração de status da roupa. Informe a seguir o motivo da alteração ...");
                    StatusChangeDialog bClass = new StatusChangeDialog(session, "Justificar Baixa");
                    bClass.open();
                    if (bClass.getStatus() == 0) {
                        return;
                    }
                    DataField bField1 = new DataField("Classification", "Integer", bClass.getReasonId());
                    DataField bField2 = new DataField("ExceptionType", "Integer", 6); // Motivo Baixa
                    DataField bField3 = new DataField("Description", "String", bClass.getJustification());
                    bClassRecord = new Record();
                    bClassRecord.add(bField1);
                    bClassRecord.add(bField2);
                    bClassRecord.add(bField3);
                } else if ((statusField.getIndex() == 1) && (state != null) && (state.getStatus() != null) && (state.getStatus() > 1)) {
                    // estornou o item
                    DataField bField2 = new DataField("ExceptionType", "Integer", 7); // Estornar Baixa
                    DataField bField3 = new DataField("Description", "String", "Estorno de baixa automático.");
                    DataField bField1 = new DataField("Classification", "Integer", null);
                    bClassRecord = new Record();
                    bClassRecord.add(bField2);
                    bClassRecord.add(bField3);
                    bClassRecord.add(bField1);
                }

                // The code field is expected to hold the plain number written by a search result
                // or by loadFromRecord. It is parsed after trimming, and a non-numeric code stops
                // the confirm.
                Long clothId;
                try {
                    clothId = Long.parseLong(codeField.getText().trim());
                } catch (NumberFormatException ex) {
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Código de roupa inválido.");
                    return;
                }
                // * enfim, atualiza o estado com as informacoes da view
                state.setIdAdmission((Long) admission.get("ID").getValue());
                state.setClothId(clothId);
                // The list index is stored as the status code, and loadFromRecord selects the list
                // entry by that same number. The order of the status list must therefore match the
                // stored codes.
                state.setStatus(statusField.getIndex());
                state.setClothName(nameField.getText());
                state.setDescription(descriptionField.getText());
                // A null imagePath keeps whatever path the state already holds.
                if (imagePath != null) {
                    state.setImagePath(imagePath);
                }
                // This is null when neither branch applied, so a reason record left by an earlier
                // confirm is cleared.
                state.setRecord(bClassRecord);
                // State is filled before the back action runs, so a caller that sees resultCode 1
                // also sees the edited values.
                resultCode = 1; // ok
                Screen screen = Application.current().getScreen();
                screen.getBackAction().perform(null);
            }
        }
        );

        return button;
    }

    /**
     * Returns the current MAX(ID) of GlbImage rows with ReferenceType 21, or 1 when there is no
     * row or MAX comes back null. The value is not incremented here.
     */
    private Long nextImageId() throws Exception {
        RecordSet rsInput = ComponentFactory.selectFields("Max(ID) AS MAXID");
        DataField keys = new DataField("WHERE", "String", "ReferenceType = " + 21);
        Record keySequence = new Record();
        keySequence.add(keys);
        RecordSet rsFilter = new RecordSet();
        rsFilter.add(keySequence);

        Map retval = new HashMap();
        retval.put("TableName", "CapAdmission");
        retval.put("rsFilter", rsFilter);
        retval.put("rsInput", rsInput);
        retval.put("OrderBy", "ID");
        retval.put("Security", 0);

        String tableMaxSql = "GlbImage";
        RecordSet result = ComponentFactory.queryTable(session, tableMaxSql, rsInput, rsFilter, "");
        Long NEXT_ID = (long) (1); // institui
        if ((result != null) && (result.records.size() > 0)) {
            // MAX may arrive typed as Double or as Long, and each type needs its own cast. A
            // Double is truncated, so 42.0 becomes 42.
            if (result.records.get(0).get("MAXID").getType().equals("Double")) {
                if (result.records.get(0).get("MAXID").getValue() != null) { // campo de MAX volta salvo vazio
                    NEXT_ID = (long) ((Double) result.records.get(0).get("MAXID").getValue()).intValue();
                }
                return NEXT_ID;
            } else {
                if (result.records.get(0).get("MAXID").getValue() != null) { // campo de MAX volta salvo vazio
                    NEXT_ID = (Long) result.records.get(0).get("MAXID").getValue();
                }
                return NEXT_ID;
            }
        }
        return NEXT_ID;
    }

    /**
     * Estado da roupa editada no formulario.
     */
    public class ClothState {

        // so preenchido quando o registro da roupa ja existe
        private Long recordId;

        // fk do header
        private Long idAdmission;

        private Long clothId;

        /**
         * Null when no main image is linked. The image button's origin dialog and removeMainImage
         * both check it.
         */
        private Long idImageMain;

        private String clothName;

        private Integer status;

        private Integer extraCount;

        private String description;

        private String imagePath;

        private Record record;

        public String getDescription() {
            return description;
        }

        public Record getRecord() {
            return record;
        }

        public Long getRecordId() {
            return recordId;
        }

        public Long getIdAdmission() {
            return idAdmission;
        }

        public Long getIdImageMain() {
            return idImageMain;
        }

        public String getImagePath() {
            return imagePath;
        }

        public Integer getExtraCount() {
            return extraCount;
        }

        public Long getClothId() {
            return clothId;
        }

        public String getClothName() {
            return clothName;
        }

        public Integer getStatus() {
            return status;
        }

        public final void setDescription(String value) {
            description = value;
        }

        public final void setRecord(Record value) {
            record = value;
        }

        public final void setRecordId(Long value) {
            recordId = value;
        }

        public final void setIdAdmission(Long value) {
            idAdmission = value;
        }

        public final void setIdImageMain(Long value) {
            idImageMain = value;
        }

        public final void setImagePath(String value) {
            imagePath = value;
        }

        public final void setClothId(Long value) {
            clothId = value;
        }

        public final void setClothName(String value) {
            clothName = value;
        }

        public final void setStatus(Integer value) {
            status = value;
        }

    }

    // view state
    private ClothState state = new ClothState();

    /**
     * Always the same instance. It is filled by confirm and loadFromRecord, and its image fields
     * are cleared by removeMainImage.
     */
    public ClothForm.ClothState getState() {
        return state;
    }

    public int getResultCode() {
        return resultCode;
    }

    // <editor-fold defaultstate="collapsed" desc="trata eventos sobre imagem">
    /**
     * remove a imagem principal da roupa
     */
    private void removeMainImage() throws Exception
    {

        // altera a roupa e marca a imagem como removida na tabela GLBImage
        ClothState currentState = state;
        // A cloth with no record id has nothing stored, so nothing is written and no message is
        // shown. The caller still resets the display.
        if ((currentState == null) || (currentState.getRecordId() == null)) {
            return;
        }

        // capCloth:ReferenceID
        Record rField1 = new Record();
        DataField dField1 = new DataField("ID", "Long", currentState.getRecordId());
        DataField dField2 = new DataField("IDIMAGEMAIN", "Long", null);
        DataField dField3 = new DataField("_NEWROW", "Integer", 0);
        DataField dField4 = new DataField("_KEYNAME", "String", "ID");
        DataField dField5 = new DataField("_SETNULL", "String", "|1|");
        rField1.add(dField1);
        rField1.add(dField2);
        rField1.add(dField3);
        rField1.add(dField4);
        rField1.add(dField5);

        RecordSet rsUpdate = new RecordSet();
        rsUpdate.add(rField1);
        Map retval = new HashMap();
        retval.put("rsInput", rsUpdate);
        String tableName = "CapCloth";
        // The cloth row is updated first. If this save throws, the image row is not marked and the
        // state keeps its ids, and the exception reaches the caller's message box.
        ComponentFactory.saveTable(session, tableName, rsUpdate);

        // global:ID
        if (currentState.getIdImageMain() != null) {
            Record rField2 = new Record();
            dField1 = new DataField("ID", "Long", currentState.getIdImageMain());
            dField2 = new DataField("REMOVED", "Integer", 1);
            dField3 = new DataField("_NEWROW", "Integer", 0);
            dField4 = new DataField("_KEYNAME", "String", "ID");
            rField2.add(dField1);
            rField2.add(dField2);
            rField2.add(dField3);
            rField2.add(dField4);

            rsUpdate = new RecordSet();
            rsUpdate.add(rField2);
            retval = new HashMap();
            retval.put("rsInput", rsUpdate);
            tableName = "GlbImage";
            ComponentFactory.saveTable(session, tableName, rsUpdate);
        }
        MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Imagem principal removida !");

        // The state is cleared only after both saves succeed.
        currentState.setIdImageMain(null);
        currentState.setImagePath(null);

        // This only upgrades from unset. A later cancel or confirm still replaces the 2 with 0 or
        // 1.
        if (resultCode == unset) {
            resultCode = 2; // alterou dados da roupa
        }
    }

    // @param, ao carregar os dados do states este vem preenchido com o id da imagem caso tenha ja sido anexada uma
    // arquivoPath, caso selecionado outra imagem, path populado com path para imagem do device
    private void showImage(String arquivoPath, ClothState form) throws Exception {

        if ((arquivoPath == null) && (form != null)) // from null to some
        {
            // atualiza imagem guardada no state
            String uniqueKey;
            // Both recordId and idImageMain must be non-null here, or toString throws. The image
            // is downloaded only when the cache lacks the key.
            uniqueKey = IwMobileApp.getInstance().mainClothImageName(form.getRecordId().toString(), form.getIdImageMain().toString());
            if (!(LocalCache.getInstance().contains(uniqueKey))) {
                new ImageDownloader().download(IwMobileApp.getInstance().getActiveService().getConnection().getSettings().getCacheDir(), IwMobileApp.getInstance().buildEvaluationUrl(form.getIdImageMain()), uniqueKey, true);
            }
            image = Icon.Image(LocalCache.getInstance().open(uniqueKey));

        } else if (arquivoPath != null) // exibe a imagem local
        {
            // The local file is uploaded first, and its returned id names the cache entry. "-1"
            // stands in the record part of the key. Any cached entry under that key is dropped so
            // the fresh download replaces it.
            Long idImageAnexada = loadImageId(arquivoPath, "", nextImageId(), (long) 21);
            String uniqueKey;
            uniqueKey = IwMobileApp.getInstance().mainClothImageName("-1", idImageAnexada.toString());
            if (LocalCache.getInstance().contains(uniqueKey)) {
                LocalCache.getInstance().remove(uniqueKey);
            }

            new ImageDownloader().download(IwMobileApp.getInstance().getActiveService().getConnection().getSettings().getCacheDir(), IwMobileApp.getInstance().buildEvaluationUrl(idImageAnexada), uniqueKey, true);
            image = Icon.Image(LocalCache.getInstance().open(uniqueKey));
        } else // form=null, path=null
        {
            image = null;
        }
        // Without an image, the disabled placeholder button shows and imagePanel is hidden.
        if (image == null) {
            noImageButton.setIcon(imageIcon);
            noImageButton.setVisible(true);
            noImageButton.setEnabled(false);
            imagePanel.setVisible(false);
            imagePanel.setEnabled(true);
            imagePanel.revalidate();
        } else {
            try {
                // When connected, the components are updated directly. Otherwise the same updates
                // are posted through runOnUi.
                boolean isConnected = Application.current().isConnected();
                if (isConnected) {
                    noImageButton.setVisible(false);
                    noImageButton.setEnabled(true);
                    imagePanel.add("Center", image);
                    imagePanel.setVisible(true);
                    imagePanel.setEnabled(false);
                    imagePanel.revalidate();
                } else
                {
                    Runnable run = new Runnable() {
                        @Override
                        public void run() {
                            noImageButton.setVisible(false);
                            noImageButton.setEnabled(true);
                            imagePanel.add("Center", image);
                            imagePanel.setVisible(true);
                            imagePanel.setEnabled(false);
                            imagePanel.revalidate();
                        }
                    };
                    Application.current().runOnUi(run);
                }
            } catch (Exception ex) {
                noImageButton.setIcon(imageIcon);
                noImageButton.setVisible(true);
                noImageButton.setEnabled(false);
                imagePanel.setVisible(false);
                imagePanel.setEnabled(true);
                imagePanel.revalidate();
            }
        }
    }
    // </editor-fold>

    public void loadFromRecord(Record clothRecord) {
        // ID is null for a row not yet stored. recordId then stays null, and removeMainImage
        // writes nothing.
        if (clothRecord.get("ID").getValue() != null) {
            state.setRecordId((Long) clothRecord.get("ID").getValue());
        }
        state.setIdAdmission((Long) clothRecord.get("IDAdmission").getValue());
        // SCCloth must be present, or the toString call below throws.
        state.setClothId((Long) clothRecord.get("SCCloth").getValue());
        // Both fields are written with clearing switched off, so setting the code does not erase
        // the name being loaded.
        suppressClear = false;
        codeField.setText(state.getClothId().toString());
        // When the name is null, the name field keeps whatever text it already had.
        if (clothRecord.get("SCClothName").getValue() != null) {
            state.setClothName(clothRecord.get("SCClothName").asString());
            nameField.setText(state.getClothName());
        }
        suppressClear = true;
        // The stored status selects the list entry by index, or clears it when the value doesn't
        // fit.
        if (clothRecord.get("Status").getValue() != null) {
            state.setStatus((Integer) clothRecord.get("Status").getValue());
            statusField.setIndexOrClear(state.getStatus());
        }
        if (clothRecord.get("Description").getValue() != null) {
            state.setDescription(clothRecord.get("Description").asString());
            descriptionField.setText(state.getDescription());
        }

        // The image is shown only when an id is present. Display errors are reported here instead
        // of being thrown to the caller.
        if (clothRecord.get("IDImageMain").getValue() != null) {
            state.setIdImageMain((Long) clothRecord.get("IDImageMain").getValue());

            try {
                showImage(null, state);
            } catch (Exception ex) {
                MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao exibir imagem da roupa.\n[" + ex.getMessage() + "]");
            }
        }
    }

// <editor-fold defaultstate="collapsed" desc="utils code - loadimageid, sortrecordsby">
    private RecordSet sortRecordsBy(RecordSet rsResult, String fieldName) throws Exception {
        if ((rsResult == null) || rsResult.records.isEmpty()) {
            return rsResult;
        }
        RecordSet rsSorted = new RecordSet();
        LinkedHashMap recordsMap = new LinkedHashMap<String, Object>();
        for (Record rec : rsResult.records) {
            String objKey = rec.get(fieldName).asString() + "\u0000" + recordsMap.size();
            recordsMap.put(objKey, rec);
        }
        SortedSet orderedSet = new TreeSet(recordsMap.keySet());
        Iterator iterator = orderedSet.iterator();
        while (iterator.hasNext()) {
            String idx = (String) iterator.next();
            Record record = (Record) recordsMap.get(idx);
            rsSorted.add(record);
        }
        return rsSorted;
    }

    /**
     * Keeps the last id in the map's iteration order. An empty map or a null id raises an error.
     * A ServiceException is rethrown with its error and another failure with a message as it is;
     * one without a message becomes a ServiceException with an empty ServiceError.
     */
    private Long loadImageId(String imagePath, String table, Long rowid, Long imageType) throws Exception {
        String chave = IwMobileApp.getInstance().getActiveService().getSession().getKey();
        Long idReg = null;
        Date DataHora = new Date();
        try {
            Map<String, Long> imageIDs = IwMobileApp.getInstance().getActiveService().queryIds(chave, rowid, imageType, table, imagePath);
            for (String get : imageIDs.keySet()) {
                idReg = imageIDs.get(get);
            }
            if (idReg == null) {
                throw new Exception("Erro ao carregar o arquivo");
            }
        } catch (Exception ex) {
            if (ex instanceof ServiceException) {
                throw new ServiceException(((ServiceException) ex).getError());
            } else if (ex.getMessage() == null) {
                throw new ServiceException(new ServiceError());
            } else {
                throw ex;
            }
        }
        return idReg;
    }
// </editor-fold>

}
