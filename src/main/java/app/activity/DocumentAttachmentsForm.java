/*
 * A form for adding one document record and its file attachments. The user picks a document type
 * from a combo filled with cached constants, then adds PDF or image files through pickers; they
 * are kept in `attachedFiles` and shown as tappable rows. Saving sends one new `GlbDocument`
 * record through a service call and then uploads each attached file against the ID the service
 * returns. The constructor must run `createButtons` before `buildLayout`, because the layout
 * places the buttons and type selector that `createButtons` makes. `saveResult` records whether a
 * save got through, for callers to read afterwards.
 */
package app.activity;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceError;
import api.ServiceException;
import api.Session2;
import app.admission.FileNameDialog;
import app.admission.StatusPanel;
import app.model.CacheManager;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.ConstantCombo;
import app.pdf.SettingsHandler;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import widgets.SpanLabel;
import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;
import filechooser.FileChooser;
import graphics.Colors;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.Border;
import styles.Style;
import styles.RoundRectBorder;
import styles.StyleFactory;
import ui.Stroke;
import ui.Font;
import ui.Button2;
import ui.Application;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentAttachmentsForm extends StatusPanel {
    private Panel fileList;
    private Panel typeSection;

    private ConstantCombo documentTypeCombo;
    private Button2 saveButton;
    private Button2 addPdfButton;
    private Button2 addImageButton;
    private Button2 settingsButton;
    private SettingsHandler settingsAction;
    /**
     * Created on the first `addFile` call, so it is null until a file is added. The key is the
     * full local path and the value is the display name. Insertion order is kept, so rows and
     * uploads follow the order in which files were added.
     */
    private LinkedHashMap attachedFiles;
    private Panel centerPanel;
    public final int notSelected = -1;
    /**
     * Stays -1 until `saveDocument` finishes the record and all uploads, then becomes 1; nothing
     * resets it.
     */
    private int saveResult = -1;
    /**
     * Joined with the new document ID to build the upload description; for example, ID 42 gives
     * "Iw_Anexo_42".
     */
    public String filePrefix = "Iw_Anexo_";
    /**
     * Supplies the admission and person IDs for the saved record, and the session used to load the
     * document-type constants.
     */
    Session2 admission;

    /**
     * `admission` is assigned before `createButtons`, because `createTypeSelector` loads constants
     * through it. The form stays hidden until a caller shows it.
     */
    public DocumentAttachmentsForm(Session2 service, String titleText) {
        super();
        setTitle(titleText);
        this.admission = service;
        IwMobileApp.getInstance().showDebugMenu(this, 1);
        setVisible(false);
        createButtons();
        buildLayout();
        initExtras();
    }

    /**
     * Nothing is sent without a chosen type; a negative selected index means the placeholder is
     * still shown. Any failure, including a null service result, an ERROR row or an upload
     * failure, ends in the single catch below and is shown to the user.
     */
    private void saveDocument() {
        try {
            if (documentTypeCombo.getSelectedIndex() < 0) {
                MessageBox.show(MessageType.ATTENTION, DialogOptions.OK, "Selecione um tipo de impresso antes de salvar.");
                return;
            }

            Date now = new Date();
            RecordSet inputSet = new RecordSet();
            // `_NewRow` set to 1 with a null `ID` asks `UpdRecord` to insert a row rather than
            // update one; the service is expected to assign the ID.
            DataField newRowFlag = new DataField("_NewRow", "Integer", 1);
            DataField idField = new DataField("ID", "Long", null);
            DataField idAdmissionField = new DataField("IDAdmission", "Long", admission.getAdmissionId());
            DataField idTextField = new DataField("IDText", "Long", null);
            DataField textField = new DataField("Text", "String", " ");
            DataField creationDateField = new DataField("CreationDate", "Date", now);
            DataField idPersonField = new DataField("IDPerson", "Long", new Long(admission.getPersonId()));
            // The value stored is the combo's selected position, not a value taken from the
            // constants map.
            DataField documentTypeField = new DataField("DocumentType", "Integer", documentTypeCombo.getSelectedIndex());
            Record instance = new Record();
            instance.add(newRowFlag);
            instance.add(idField);
            instance.add(creationDateField);
            instance.add(idPersonField);
            instance.add(documentTypeField);
            instance.add(idAdmissionField);
            instance.add(idTextField);
            instance.add(textField);
            inputSet.add(instance);

            Map<String, Object> payload = new HashMap<String, Object>();
            payload.put("rsInput", inputSet);
            payload.put("TableName", "GlbDocument");

            // A null map is treated as a connection failure and becomes the exception message
            // shown by the catch.
            Map<String, RecordSet> result = IwMobileApp.getInstance().getActiveService().callService("BOSetGlbConfig", "MtsSetCfgGlobal", "UpdRecord", payload);
            if (result == null) {
                throw new Exception("Verifique sua conex\u00e3o com a internet e tente novamente.");
            }
            // If the response has no `rsResult` key, the method returns silently: no message is
            // shown and `saveResult` keeps its value.
            if (result.containsKey("rsResult")) {
                RecordSet responseSet = result.get("rsResult");

                if (responseSet != null && responseSet.records.size() > 0 && responseSet.records.get(0).getField("ERROR") != null) {
                    throw new Exception(responseSet.records.get(0).getField("ERROR").asString());
                }
                // An empty or missing result set makes this lookup throw, and the catch reports
                // it. By this point the record may already exist on the server.
                Long newDocumentId = (Long) responseSet.records.get(0).getField("ID").getValue();
                // Uploads run only after the record exists, because each file is tied to the new
                // ID. If one fails, the record stays and `saveResult` stays -1. This is why the
                // error text asks the user to check whether the document was inserted.
                if (attachedFiles != null) {
                    uploadFiles(attachedFiles, newDocumentId, Long.valueOf(12L), filePrefix + newDocumentId);
                }
                saveResult = 1;
                MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Impresso salvo com sucesso.");
                // Refreshes whatever screen the navigator has active so that it can show the new
                // document.
                Application.getInstance().getNavigator().getActiveScreen().refresh(null);
            }
        } catch (Exception ex) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Não foi possível salvar o impresso ou documentos anexos.\nRetorne à lista de impressos e verifique se o impresso foi inserido.\n\n" + ex.getMessage());
        }
    }

    /**
     * A path already in the map is refused with a message and leaves the list unchanged. Any
     * exception propagates to `chooseFile`, which shows it.
     */
    final void addFile(String fullPath, String displayName) throws Exception {

        if (attachedFiles == null) {
            attachedFiles = new LinkedHashMap();
        }

        if (this.attachedFiles.containsKey(fullPath)) {
            MessageBox.show(MessageType.ATTENTION, DialogOptions.OK, "Arquivo já adicionado anteriormente.");
            return;
        }

        // The extension is the text after the last dot of the path. With no dot, `lastIndexOf`
        // returns -1, so the whole path becomes the "extension".
        String extension = fullPath.substring(fullPath.lastIndexOf(".") + 1, fullPath.length());
        // The display name is cut at the first case-insensitive ".ext" and re-ended with the
        // path's own casing. For example, path "/docs/a.PDF" and name "Laudo.pdf copy" give
        // "Laudo.PDF". A name without the extension is kept as typed; no extension is added.
        if (displayName.toLowerCase().contains("." + extension.toLowerCase())) {
            displayName = displayName.substring(0, displayName.toLowerCase().indexOf("." + extension.toLowerCase())) + "." + extension;
        }

        this.attachedFiles.put(fullPath, displayName);
        rebuildFileList();
    }

    /**
     * Hands the local path to the platform to open; failures show a message instead of
     * propagating.
     */
    final void openFile(String path) {
        try {
            Application.getInstance().openFile(path);
        } catch (Exception ex) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao abrir arquivo\n\n(" + ex.getMessage() + ")");
        }
    }

    private void initExtras() {
    }

    /**
     * `settingsAction` is assigned after the settings button is built, which is fine because the
     * button reads it only when clicked.
     */
    private void createButtons() {
        addPdfButton = createAddPdfButton();
        addImageButton = createAddImageButton();
        saveButton = createSaveButton();
        settingsButton = createSettingsButton();
        settingsAction = new SettingsHandler();
        typeSection = createTypeSelector();
    }

    /**
     * Rebuilds every row from the map on each call instead of appending, so the list always
     * mirrors `attachedFiles`. `fileList` must already exist, which `buildLayout` ensures.
     */
    private void rebuildFileList() {
        fileList.clear();
        if (attachedFiles == null) {
            return;
        }
        Iterator iterator = attachedFiles.keySet().iterator();
        while (iterator.hasNext()) {
            String path = (String) iterator.next();
            String label = (String) attachedFiles.get(path);
            String extension;
            // Keeps only the part after the last backslash or, failing that, the last slash. For
            // example, "C:\scans\x.jpg" becomes "x.jpg". A null or empty label is skipped, but
            // only when it has no separator.
            if (label != null && label.contains("\\")) {
                label = label.substring(label.lastIndexOf("\\") + 1, label.length());
            } else if (label != null && label.contains("/")) {
                label = label.substring(label.lastIndexOf("/") + 1, label.length());
            } else if (label == null || label.length() == 0) {
                continue;
            }

            // The text after the last dot, lowercased; "x.jpg" gives "jpg". A label without a dot
            // yields the whole label, which `iconFor` treats as an image unless it contains "pdf".
            extension = label.substring(label.lastIndexOf(".") + 1, label.length()).toLowerCase();

            SpanLabel text = new SpanLabel(label);
            Style style = text.getStyle();

            Stroke bottomD1 = new Stroke(2.0f, 2, 0, 1.0f);
            style.setSpacing((RoundRectBorder.builder()).withTop(0).withBottom(10).withBorder(bottomD1));

            style.setBorderStyle((byte) 2);
            style.setPadding(1, 1, 1, 1);
            style.setFillMode((byte) 2);
            style.setMargins(1, 1, 1, 1);
            style.setHeight(30);

            style.setBorder(Font.create(64, 1, 8));
            style.setBackground(ColorPalette.colorSteelBlue);
            style.setForeground(ColorPalette.colorForestGreen);

            text.getTextStyle().setForeground(ColorPalette.colorForestGreen);

            text.setIcon(iconFor(extension));

            SelectableRow item = new SelectableRow();
            item.add("Center", text);
            item.setStyleName("Label");
            // The lambda captures this row's full path, so tapping opens the local file rather
            // than the display name.
            item.setAction(evt -> openFile(path));
            fileList.addComponent(item);
        }

        // The list starts hidden in `buildLayout`; it is first shown when a file has been added.
        fileList.setVisible(true);
        fileList.revalidate();
    }

    /**
     * Uploads run one at a time in map order, passing the display name and local path of each. The
     * first failure stops the loop, and files uploaded before it stay on the server.
     */
    private void uploadFiles(LinkedHashMap<String, String> files, Long id, Long category, String description) throws Exception {
        String userName = IwMobileApp.getInstance().getActiveService().getUser().getName();
        for (Map.Entry<String, String> entry : files.entrySet()) {
            String path = entry.getKey();
            try {
                Map<String, Long> result = IwMobileApp.getInstance().getActiveService().uploadFile(userName, id, category, entry.getValue(), path);
                Long fileId = null;
                // Only the last value of the returned map is kept; an empty map leaves `fileId`
                // null, which counts as a failed upload.
                for (Map.Entry<String, Long> idEntry : result.entrySet()) {
                    fileId = idEntry.getValue();
                }
                if (fileId == null) {
                    throw new Exception("Erro ao carregar o arquivo");
                }
            } catch (Exception e) {
                // A ServiceException is rethrown with its own error. Any other failure without a
                // message becomes a ServiceException with a new ServiceError; one with a message is
                // rethrown as is.
                if (e instanceof ServiceException) {
                    // A new `ServiceException` is built around the original's error object and
                    // thrown in its place.
                    throw new ServiceException(((ServiceException) e).getError());
                } else {
                    if (e.getMessage() == null) {
                        throw new ServiceException(new ServiceError());
                    }
                    throw e;
                }
            }
        }
    }

    /**
     * The `type` string only chooses the picker. Only text containing "pdf" can reach the filtered
     * chooser, so the image button always uses the generic platform chooser.
     */
    private void chooseFile(String type) {
        // Asks for a display name for the picked file and adds it to the list
        ActionListener actionListener = evt -> {
            // The picked path arrives as the event source. A null source, or a path of ".", is
            // taken as no selection and ignored.
            if (evt != null && evt.getSource() != null) {
                String pickedPath = (String) evt.getSource();
                if (pickedPath != null && !".".equals(pickedPath.trim())) {
                    int lastSlash = pickedPath.lastIndexOf("/");
                    // The proposed name is the text after the last '/'; with no slash, the whole
                    // path is used. For example, "/sdcard/scan.pdf" proposes "scan.pdf".
                    String fileName = pickedPath.substring(lastSlash == -1 ? 0 : lastSlash + 1, pickedPath.length());
                    FileNameDialog dialog = new FileNameDialog("", fileName);
                    dialog.showDialog();
                    // Only a dialog result of 1 adds the file; any other result drops the pick.
                    if (dialog.getResult() == 1) {
                        try {
                            addFile(pickedPath, dialog.getFileName());
                        } catch (Exception ex) {
                            MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
                        }
                    }
                }
            }
        };
        if (type.contains("pdf") && FileChooser.isAvailable()) {
            FileChooser.open(".pdf,application/pdf", actionListener);
        } else {
            Application.getInstance().showFileChooser(actionListener, 0);
        }
    }

    /**
     * The combo is built from the map returned by `loadDocumentTypes`, with a placeholder prompt.
     * Its selected index is what `saveDocument` later stores as the type.
     */
    private Panel createTypeSelector() {
        HashMap constants = loadDocumentTypes();
        Button2 button = createTypeButton();
        documentTypeCombo = new ConstantCombo(constants, "Selecione o tipo de impresso...", true, true, false);
        documentTypeCombo.setMargins(2, 2, 1, 1);
        return BorderLayout.createRow(documentTypeCombo, button, null);
    }

    private Button2 createTypeButton() {
        Style buttonStyle = StyleFactory.getDefault().getStyle("Button");
        buttonStyle.setBackground(ColorPalette.colorForestGreen);
        buttonStyle.setForeground(ColorPalette.colorForestGreen);
        IconFactory icon = IconFactory.create('\ue5c5', buttonStyle);
        return new Button2(icon);
    }

    /**
     * The four action buttons share one styling pattern: a white normal background (light gray for
     * settings), a light gray pressed state, and the same border and margins. They differ only in
     * label, icon and click action.
     */
    private Button2 createAddImageButton() {
        Style buttonStyle = StyleFactory.getDefault().getStyle("Button");
        buttonStyle.setBackground(ColorPalette.colorForestGreen);
        buttonStyle.setForeground(ColorPalette.colorForestGreen);
        buttonStyle.setFontSize(4);
        // Action-bar icons are built at size 100, while list-row icons from `iconFor` use 80.
        Icon icon = IconFactory.create('\ue3f4', buttonStyle).withSize(100);
        Button2 button = new Button2("+ Imagem", icon);
        button.getStyle().setFontSize(4);
        button.setAlignment(2);
        Style normalStyle = button.getNormalStyle();
        normalStyle.setBorder(Font.create(64, 0, 8));
        normalStyle.setForeground(ColorPalette.colorForestGreen);
        normalStyle.setBackground(Colors.white);
        Style pressedStyle = button.getPressedStyle();
        pressedStyle.setBorder(Font.create(64, 0, 8));
        pressedStyle.setForeground(Colors.lightGray);
        pressedStyle.setBackground(Colors.lightGray);
        button.getStyle().setFillMode((byte) 2);
        button.getStyle().setMargins(0, 0, 1, 1);
        button.setOnAction(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // This filter text never contains "pdf", so `chooseFile` always opens the generic
                // chooser for images.
                chooseFile(".gif,.jpg,.jpeg,.png");
            }
        });
        return button;
    }

    private Button2 createAddPdfButton() {
        Style buttonStyle = StyleFactory.getDefault().getStyle("Button");
        buttonStyle.setBackground(ColorPalette.colorForestGreen);
        buttonStyle.setForeground(ColorPalette.colorForestGreen);
        buttonStyle.setFontSize(4);
        Icon icon = IconFactory.create('\ue415', buttonStyle).withSize(100);
        Button2 button = new Button2("+ PDF", icon);
        button.getStyle().setFontSize(4);
        button.setAlignment(2);
        Style normalStyle = button.getNormalStyle();
        normalStyle.setBorder(Font.create(64, 0, 8));
        normalStyle.setForeground(ColorPalette.colorForestGreen);
        normalStyle.setBackground(Colors.white);
        Style pressedStyle = button.getPressedStyle();
        pressedStyle.setBorder(Font.create(64, 0, 8));
        pressedStyle.setForeground(Colors.lightGray);
        pressedStyle.setBackground(Colors.lightGray);
        button.getStyle().setFillMode((byte) 2);
        button.getStyle().setMargins(0, 0, 1, 1);
        button.setOnAction(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // This text contains "pdf", so the filtered picker is used whenever
                // `FileChooser.isAvailable()` is true.
                chooseFile(".pdf,application/pdf");
            }
        });
        return button;
    }

    private Button2 createSaveButton() {
        Style buttonStyle = StyleFactory.getDefault().getStyle("Button");
        buttonStyle.setBackground(ColorPalette.colorForestGreen);
        buttonStyle.setForeground(ColorPalette.colorForestGreen);
        buttonStyle.setFontSize(4);
        Icon icon = IconFactory.create('\ue161', buttonStyle).withSize(100);
        Button2 button = new Button2("Salvar", icon);
        button.getStyle().setFontSize(4);
        button.setAlignment(2);
        Style normalStyle = button.getNormalStyle();
        normalStyle.setBorder(Font.create(64, 0, 8));
        normalStyle.setForeground(ColorPalette.colorForestGreen);
        normalStyle.setBackground(Colors.white);
        Style pressedStyle = button.getPressedStyle();
        pressedStyle.setBorder(Font.create(64, 0, 8));
        pressedStyle.setForeground(Colors.lightGray);
        pressedStyle.setBackground(Colors.lightGray);
        button.getStyle().setFillMode((byte) 2);
        button.getStyle().setMargins(0, 0, 1, 1);
        button.setOnAction(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // Runs the whole save, including the uploads, inside the click handler.
                saveDocument();
            }
        });
        return button;
    }

    /**
     * Unlike the other action buttons, its font size is not set on the button's own style, and its
     * normal background is light gray rather than white.
     */
    private Button2 createSettingsButton() {
        Style buttonStyle = StyleFactory.getDefault().getStyle("Button");
        buttonStyle.setBackground(ColorPalette.colorForestGreen);
        buttonStyle.setForeground(ColorPalette.colorForestGreen);
        buttonStyle.setFontSize(4);
        Icon icon = IconFactory.create('\ue8b8', buttonStyle).withSize(100);
        Button2 button = new Button2("Ajustes", icon);
        button.setAlignment(2);
        Style normalStyle = button.getNormalStyle();
        normalStyle.setBorder(Font.create(64, 0, 8));
        normalStyle.setForeground(ColorPalette.colorForestGreen);
        normalStyle.setBackground(Colors.lightGray);
        Style pressedStyle = button.getPressedStyle();
        pressedStyle.setBorder(Font.create(64, 0, 8));
        pressedStyle.setForeground(Colors.lightGray);
        pressedStyle.setBackground(Colors.lightGray);
        button.getStyle().setFillMode((byte) 2);
        button.getStyle().setMargins(0, 0, 1, 1);
        button.setOnAction(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // The menu comes from the `SettingsHandler` created in `createButtons`, and the
                // click event is passed through unchanged.
                settingsAction.getMenu().actionPerformed(evt);
            }
        });
        return button;
    }

    private HashMap loadDocumentTypes() {
        // The result fills the type combo and depends on the admission session passed to the
        // constructor.
        return CacheManager.getConstants(admission, "K_GLB_DOCUMENT_TYPE", true);
    }

    /**
     * Any extension containing "pdf" gets the PDF glyph in red. Every other non-null extension
     * gets the image glyph in navy. Null falls back to a gray glyph, which `rebuildFileList` never
     * reaches because it always passes a string.
     */
    private Icon iconFor(String extension) {
        Icon icon;
        if (extension != null) {
            if (extension.contains("pdf")) {
                Style buttonStyle = StyleFactory.getDefault().getStyle("Button");
                buttonStyle.setBackground(ColorPalette.colorRed);
                buttonStyle.setForeground(ColorPalette.colorRed);
                buttonStyle.setFontSize(4);
                icon = IconFactory.create('\ue415', buttonStyle).withSize(80);
            } else {
                Style buttonStyle = StyleFactory.getDefault().getStyle("Button");
                buttonStyle.setBackground(ColorPalette.colorNavy);
                buttonStyle.setForeground(ColorPalette.colorNavy);
                buttonStyle.setFontSize(4);
                icon = IconFactory.create('\ue3f4', buttonStyle).withSize(80);
            }
        } else {
            Style buttonStyle = StyleFactory.getDefault().getStyle("Button");
            buttonStyle.setBackground(Colors.gray);
            buttonStyle.setForeground(Colors.gray);
            buttonStyle.setFontSize(4);
            icon = IconFactory.create('\ue3ad', buttonStyle).withSize(80);
        }
        return icon;
    }

    /**
     * Places the type selector at the top, the scrollable file list in the center and the action
     * bar at the bottom. `fileList` is created here, so `rebuildFileList` must not run before this
     * method.
     */
    private void buildLayout() {
        Panel header = new Panel(new BorderLayout());

        Style headerStyle = header.getStyle();
        Border footer = Border.withColor(1, Colors.lightGray);
        Border spacingA = Border.zero();
        headerStyle.setSpacing(Border.of(spacingA, footer, spacingA, spacingA));
        headerStyle.setFillMode((byte) 2);
        headerStyle.setMargins(1, 1, 3, 3);
        headerStyle.setBorderStyle((byte) 2);
        headerStyle.setPadding(3, 3, 3, 3);

        centerPanel = new Panel(BoxLayout.createBox());
        centerPanel.addComponent(typeSection);
        header.add("Center", centerPanel);

        fileList = new Panel(BoxLayout.createList());
        Style fileListStyle = fileList.getStyle();
        fileListStyle.setFillMode((byte) 2);
        fileListStyle.setMargins(1, 1, 1, 1);
        fileListStyle.setBorderStyle((byte) 2);
        fileListStyle.setPadding(1, 1, 1, 1);

        Panel actionButtons = new Panel(new BorderLayout());

        Border spacingB = Border.withColor(1, Colors.lightGray);
        Border spacingC = Border.zero();
        actionButtons.getStyle().setSpacing(Border.of(spacingB, spacingC, spacingC, spacingC));
        actionButtons.getStyle().setFillMode((byte) 2);
        actionButtons.getStyle().setMargins(0, 0, 1, 1);

        // One row of four equal cells, filled in order: PDF, image, save and settings.
        Panel buttonRow = new Panel(new GridLayout(1, 4));
        Style buttonRowStyle = buttonRow.getStyle();
        buttonRowStyle.setFillMode((byte) 2);
        buttonRowStyle.setMargins(1, 1, 1, 1);
        buttonRow.add(addPdfButton);
        buttonRow.add(addImageButton);
        buttonRow.add(saveButton);
        buttonRow.add(settingsButton);

        actionButtons.add("Center", buttonRow);

        setLayout(new BorderLayout());
        add("North", header);
        add("Center", fileList);
        add("South", actionButtons);
        fileList.setScrollable(true);
        // Hidden until `rebuildFileList` first runs, so an empty form shows no list area.
        fileList.setVisible(false);
    }

    /**
     * Returns 1 after a complete save and -1 otherwise, so the opener can tell whether to reload
     * once the form closes.
     */
    public int getSaveResult() {
        return saveResult;
    }
}
