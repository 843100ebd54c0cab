/*
 * Shows a scrollable list of attachment records and a bottom bar of buttons for adding a PDF or an
 * image, viewing, signing and, outside reduced mode, settings. The constructor builds the buttons,
 * then the layout that places them, then the list, and each record becomes a SelectableRow kept in
 * recordsByItem so button handlers can map the selected row back to its record. Adding a file runs
 * through the chooser, saveChosenFile, the storeFile upload and addItem. Viewing downloads the
 * file to local storage when it is absent and then opens it, while signing saves SIGNED=1 to the
 * server and redraws the row. The selection highlight is kept by background transparency: 90 on
 * the chosen row's inner panel and 30 on every other row.
 */
package app.admission;

import api.DataField;
import api.ImageDownloader;
import api.Record;
import api.RecordSet;
import api.ServiceError;
import api.ServiceException;
import api.Session2;
import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.SettingsHandler;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import widgets.SpanLabel;
import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;
import filechooser.FileChooser;
import graphics.Colors;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import storage.FileStore;
import styles.Border;
import styles.Style;
import styles.RoundRectBorder;
import styles.StyleFactory;
import ui.Application;
import ui.Stroke;
import ui.Font;
import ui.Button2;
import ui.ButtonGroup;
import ui.Component;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;

public class AttachmentPanel extends BaseScreen {

    /** Shown without blocking: the caller (DocumentListPanel's "Anexos") sets the back command after showing it. */
    {
        setModal(false);
    }

    public final int unsetIndex = -1;

    private int pendingIndex = -1;
    private Button2 newPdfButton;
    private Button2 newImageButton;

    /**
     * Maps each list row to the Record it was built from; addItem fills it and reloadItems clears
     * it, and getSelectedRecord reads it to turn the selected row back into a record.
     */
    private HashMap recordsByItem;
    private Button2 viewButton;
    private Button2 signButton;
    private Button2 settingsButton;
    /**
     * Its open listener is looked up on each click of the settings button rather than when the
     * button is made.
     */
    private SettingsHandler settingsHandler;
    /**
     * Rebuilt by reloadItems only when attachmentList is non-null; every row added afterwards,
     * including rows for newly saved files, joins this group.
     */
    private ButtonGroup itemGroup;
    Panel itemPanel;
    /**
     * Prefix of the local cache file name, so attachment id 42 with MIMETYPE "pdf" is cached as
     * home path + "Iw_Anexo_42.pdf".
     */
    private String fileNamePrefix = "Iw_Anexo_";
    Session2 session;
    /**
     * Source for reloadItems; records created by saveChosenFile are added to the panel only, not
     * to this set.
     */
    private RecordSet attachmentList;
    /**
     * This and recordIdHigh are passed unchanged to storeFile as the two ids of every upload.
     */
    Long recordIdLow;
    Long recordIdHigh;

    public AttachmentPanel(Session2 session, String title, RecordSet attachmentList, Long recordIdLow, Long recordIdHigh) {
        this.setTitle(title);
        this.session = session;
        this.attachmentList = attachmentList;
        this.recordIdLow = recordIdLow;
        this.recordIdHigh = recordIdHigh;
        // The order of the three calls below matters: buildLayout adds the button fields, so
        // createButtons must run first, and initContent needs itemPanel from buildLayout and the
        // buttons for updateButtonState.
        IwMobileApp.getInstance().showDebugMenu(this, 1);
        this.createButtons();
        this.buildLayout();
        this.initContent();
    }

    /**
     * Returns the first row in itemPanel whose selected flag is set, or null when no row is
     * selected; non-row children are skipped.
     */
    private SelectableRow findSelectedItem() {
        for(int i = 0; i < this.itemPanel.getComponentCount(); ++i) {
            Component item = this.itemPanel.getComponentAt(i);
            if (item instanceof SelectableRow) {
                SelectableRow itemRow = (SelectableRow)item;
                if (itemRow.isSelected()) {
                    return itemRow;
                }
            }
        }

        return null;
    }

    /**
     * Builds the row's leading status icon: type 1 (a signed attachment) gives a forest-green
     * icon, and any other value gives a light-gray one.
     */
    private Icon createItemButton(int type) {
        Icon btnOption = null;
        Style btnStyle;
        if (type == 1) {
            btnStyle = StyleFactory.getInstance().getComponentStyle("Button");
            btnStyle.setBgColor(ColorPalette.colorForestGreen);
            btnStyle.setFgColor(ColorPalette.colorForestGreen);
            btnStyle.setAlignment(4);
            btnOption = IconFactory.createMaterial('\ue8e8', btnStyle).scaled(70);
        } else {
            btnStyle = StyleFactory.getInstance().getComponentStyle("Button");
            btnStyle.setBgColor(Colors.lightGray);
            btnStyle.setFgColor(Colors.lightGray);
            btnStyle.setAlignment(4);
            btnOption = IconFactory.createMaterial('\uf012', btnStyle).scaled(70);
        }

        return (Icon)btnOption;
    }

    private void buildLayout() {
        this.itemPanel = new Panel(BoxLayout.createVertical());
        this.itemPanel.setScrollableY(true);
        this.itemPanel.setScrollableX(false);
        Style listStyle = this.itemPanel.getAllStyles();
        listStyle.setPaddingUnit((byte)2);
        listStyle.setPadding(1, 1, 1, 1);
        listStyle.setMarginUnit((byte)2);
        listStyle.setMargin(1, 1, 1, 1);
        Panel optionPanel = new Panel(new BorderLayout());
        Border btBorder0 = Border.createLine(1, Colors.lightGray);
        Border btBorder1 = Border.createEmpty();
        Border optBorder = Border.createCompound(btBorder0, btBorder1, btBorder1, btBorder1);
        optionPanel.getAllStyles().setBorder(optBorder);
        optionPanel.getAllStyles().setPaddingUnit((byte)2);
        optionPanel.getAllStyles().setPadding(0, 0, 2, 2);
        // Four fixed buttons plus settings outside reduced mode, so the grid has 4 columns in
        // reduced mode and 5 otherwise, matching the number of buttons added below.
        int nbuttons = 4;
        if (!LoginScreen.isReducedMode()) {
            ++nbuttons;
        }

        // One grid row with one column per button, so each button gets an equal share of the bar's
        // width.
        Panel optBuildPanel = new Panel(new GridLayout(1, nbuttons));
        Style optBuildStyle = optBuildPanel.getAllStyles();
        optBuildStyle.setPaddingUnit((byte)2);
        optBuildStyle.setPadding(1, 1, 0, 0);
        optBuildPanel.add(this.newPdfButton);
        optBuildPanel.add(this.newImageButton);
        optBuildPanel.add(this.viewButton);
        optBuildPanel.add(this.signButton);
        if (!LoginScreen.isReducedMode()) {
            optBuildPanel.add(this.settingsButton);
        }

        // The item list takes the center and grows, while the button bar stays pinned to the
        // bottom.
        optionPanel.addConstrained("Center", optBuildPanel);
        this.setLayout(new BorderLayout());
        this.addConstrained("Center", this.itemPanel);
        this.addConstrained("South", optionPanel);
    }

    /**
     * Dims every other row before the caller's row is highlighted, then enables or disables view
     * and sign for this attachment.
     */
    final void selectItem(SelectableRow item, Panel inner, Record attachment, ActionEvent event) {
        this.deselectOthers(item);
        inner.getAllStyles().setBgTransparency(90);
        this.itemPanel.revalidate();
        this.updateButtonState(attachment);
    }

    /**
     * Same highlight steps as selectItem, but it also forces the row selected and opens the file
     * before the buttons are updated.
     */
    final void openItem(SelectableRow item, Panel inner, Record attachment, ActionEvent event) {
        item.setSelected(true);
        this.deselectOthers(item);
        inner.getAllStyles().setBgTransparency(90);
        this.itemPanel.revalidate();
        this.openAttachment(attachment);
        this.updateButtonState(attachment);
    }

    /**
     * Expects the chosen file's path as the event source; a null event, null source or a path of
     * "." does nothing.
     */
    final void saveChosenFile(ActionEvent event) {
        if (event != null && event.getSource() != null) {
            String path = (String)event.getSource();
            if (path != null && !".".equals(path.trim())) {
                // Offers the chosen file's own name as the default, e.g.
                // "/storage/emulated/0/scan.pdf" proposes "scan.pdf".
                int lastSlash = path.lastIndexOf("/");
                String shortName = path.substring(lastSlash + 1, path.length());
                FileNameDialog dialog = new FileNameDialog("", shortName);
                dialog.showModal();
                // Only a dialog result of 1 goes on to upload; any other result drops the chosen
                // file.
                if (dialog.getResult() == 1) {
                    try {
                        String typedName = dialog.getFileName();
                        // Text after the path's last dot, lowercased, e.g. "scan.PDF" gives "pdf";
                        // a path without a dot yields the whole path.
                        String extension = path.substring(path.lastIndexOf(".") + 1, path.length()).toLowerCase();
                        // Cut anything typed after the chosen file's extension
                        String storedName = typedName.toLowerCase().contains("." + extension.toLowerCase())
                                ? typedName.substring(0, typedName.toLowerCase().indexOf("." + extension)) + "." + extension : typedName;
                        this.countItems();
                        // The upload runs before the record is built, so a failed upload throws to
                        // the catch below and no row is added.
                        Long imageId = this.storeFile(path, dialog.getFileName(), this.recordIdLow, this.recordIdHigh);
                        DataField nameField = new DataField("NAME", "String", path);
                        DataField fileNameField = new DataField("FILENAME", "String", storedName);
                        DataField mimeTypeField = new DataField("MIMETYPE", "String", extension);
                        DataField imageIdField = new DataField("IDIMAGE", "String", imageId);
                        // New files start unsigned, so the row gets the gray icon and the sign
                        // button stays enabled when it is selected.
                        DataField signedField = new DataField("SIGNED", "Integer", 0);
                        Record attachment = new Record();
                        attachment.add(nameField);
                        attachment.add(fileNameField);
                        attachment.add(mimeTypeField);
                        attachment.add(imageIdField);
                        attachment.add(signedField);
                        // The row is appended to the panel and recordsByItem only; a later
                        // reloadItems rebuilds from attachmentList and would not show it.
                        this.addItem(attachment);
                        this.itemPanel.revalidate();
                        MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Documento salvo!");
                    } catch (Exception e) {
                        MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Picks the source of the file: the platform file chooser filtered to PDF when ext mentions
     * "pdf" and a chooser exists, otherwise the photo gallery, so the image button always uses the
     * gallery and PDFs fall back to it.
     */
    private void openFileChooser(String ext) {
        try {
            // Both the chooser and the gallery report the picked file through this one listener.
            ActionListener listener = ForwardingListener3.create(this);
            if (ext.contains("pdf") && FileChooser.isAvailable()) {
                FileChooser.showOpenDialog(".pdf,application/pdf", listener);
            } else {
                Application.getInstance().openGallery(listener, 0);
            }

        } catch (Exception e) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao salvar o anexo.\n\n" + e.getMessage());
        }
    }

    /**
     * Builds the local cache path from fileNamePrefix, the IDIMAGE id and an extension picked from
     * MIMETYPE, downloads the file from the session's server when that path does not yet exist,
     * then asks the platform to open it.
     */
    final void openAttachment(Record attachment) {
        try {
            FileStore fStore = FileStore.getInstance();
            String path = "";
            Long attachmentId = (Long)attachment.getField("IDIMAGE").getValue();
            String type = attachment.getField("MIMETYPE").getString();
            // Matching uses contains, so "application/pdf" picks ".pdf"; "jpeg" is tested before
            // "jpg", and a MIMETYPE of "jpeg" gets ".jpeg".
            if (type != null && type.contains("pdf")) {
                path = fStore.getHomePath() + this.fileNamePrefix + attachmentId.longValue() + ".pdf";
            } else if (type != null && type.contains("gif")) {
                path = fStore.getHomePath() + this.fileNamePrefix + attachmentId.longValue() + ".gif";
            } else if (type != null && type.contains("jpeg")) {
                path = fStore.getHomePath() + this.fileNamePrefix + attachmentId.longValue() + ".jpeg";
            } else if (type != null && type.contains("jpg")) {
                path = fStore.getHomePath() + this.fileNamePrefix + attachmentId.longValue() + ".jpg";
            } else if (type != null && type.contains("png")) {
                path = fStore.getHomePath() + this.fileNamePrefix + attachmentId.longValue() + ".png";
            }
            // Files already cached are reused, so repeated views do not download again.
            if (!fStore.exists(path)) {
                ImageDownloader downloader = new ImageDownloader();
                downloader.download(this.session.getServerUrl(), IwMobileApp.getInstance().getImageUrl(attachmentId), path, true);
            }
            Application.getInstance().execute(path);
        } catch (Exception e) {
            // Any failure, including a missing field or a download error, is shown in an error box
            // with its message.
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao abrir arquivo\n\n(" + e.getMessage() + ")");
        }
    }

    /**
     * Sets transparency 30 on every Panel child of every row except the given one; the given row
     * is left for the caller to highlight.
     */
    final void deselectOthers(SelectableRow itemToSelect) {
        for(int i = 0; i < this.itemPanel.getComponentCount(); ++i) {
            Component item = this.itemPanel.getComponentAt(i);
            if (item instanceof SelectableRow && item != itemToSelect) {
                for(int j = 0; j < ((SelectableRow)item).getComponentCount(); ++j) {
                    Component subitem = ((SelectableRow)item).getComponentAt(j);
                    if (subitem instanceof Panel) {
                        Panel itemLabel = (Panel)subitem;
                        itemLabel.getAllStyles().setBgTransparency(30);
                    }
                }
            }
        }

    }

    /**
     * Resets the screen to its first state: empty list, a fresh row-to-record map, view and sign
     * disabled, then rows rebuilt from attachmentList.
     */
    private void initContent() {
        this.itemPanel.removeAll();
        this.itemPanel.repaint();
        this.recordsByItem = new HashMap();
        this.updateButtonState((Record)null);
        this.reloadItems();
    }

    private void createButtons() {
        this.newPdfButton = this.createNewPdfButton();
        this.newImageButton = this.createNewImageButton();
        this.viewButton = this.createViewButton();
        this.signButton = this.createSignButton();
        this.settingsButton = this.createSettingsButton();
        // Created after the settings button, which works because that button reads the handler
        // only when clicked.
        this.settingsHandler = new SettingsHandler();
    }

    /**
     * With no record both view and sign are disabled; with a record view is enabled and sign only
     * while the signed value is null or 0, so a value of 1 disables sign.
     */
    final void updateButtonState(Record attachment) {
        if (attachment == null) {
            this.viewButton.setEnabled(false);
            this.signButton.setEnabled(false);
        } else {
            this.viewButton.setEnabled(true);
            Integer signed = (Integer)attachment.getField("Signed").getValue();
            this.signButton.setEnabled(signed == null || signed == 0);
        }

        this.viewButton.repaint();
        this.signButton.repaint();
    }

    /**
     * Clears the rows and the map together so they stay in step, then adds one row per record in
     * attachmentList order.
     */
    private void reloadItems() {
        this.itemPanel.removeAll();
        this.recordsByItem.clear();
        // A null list leaves the panel empty and keeps the previous itemGroup.
        if (this.attachmentList == null) {
        } else {
            this.itemGroup = new ButtonGroup();
            Iterator iterator = this.attachmentList.records.iterator();

            while(iterator.hasNext()) {
                Record attachment = (Record)iterator.next();
                this.addItem(attachment);
            }

            this.itemPanel.revalidate();
        }
    }

    /**
     * After the user confirms, sends a one-record update with the image id and SIGNED=1 to the
     * GLBIMAGE table, then mirrors that change locally.
     */
    private void signAttachment(Record attachment) {
        try {
            if (MessageBox.show(MessageType.CONFIRMATION, DialogOptions.YES_NO, "Deseja assinar o anexo selecionado ?")) {
                RecordSet rs = new RecordSet();
                Record r = new Record();
                rs.add(r);
                r.add(new DataField("ID", "Long", (Long)attachment.getField("IDIMAGE").getValue()));
                r.add(new DataField("SIGNED", "Integer", 1));
                // The local record and row change only after this save returns, so a failed save
                // leaves them untouched and shows the error below.
                ComponentFactory.saveRecords(this.session, "GLBIMAGE", rs);
                // Updating the local field first lets updateButtonState disable the sign button
                // for this attachment.
                attachment.getField("SIGNED").setValue(1);
                this.updateButtonState(attachment);
                // Swaps the selected row's icon for the green signed icon without rebuilding the
                // list.
                Icon btnOption = this.createItemButton(1);
                SelectableRow itemFile = this.findSelectedItem();
                itemFile.setIcon(btnOption);
                this.itemPanel.revalidate();
                MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Anexo assinado!");
            }
        } catch (Exception e) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
        }

    }

    /**
     * Uploads the file through the active service under the current user's login and returns the
     * server id read from the result map.
     */
    final Long storeFile(String tipoImagem, String filePath, Long HCPronturioCod, Long IdDoctor) throws Exception {
        String username = IwMobileApp.getInstance().getActiveService().getUser().getLogin();
        Long uploadedFileId = null;

        try {
            Date inicioImportacao = new Date();
            Map filesInfo = IwMobileApp.getInstance().getActiveService().uploadFile(username, HCPronturioCod, IdDoctor, filePath, tipoImagem);
            Iterator fileQuery = filesInfo.entrySet().iterator();

            // Every entry overwrites uploadedFileId, so with several entries the last one iterated
            // wins; an empty map leaves it null.
            while(fileQuery.hasNext()) {
                Map.Entry<String, Long> imageEntry = (Map.Entry)fileQuery.next();
                uploadedFileId = (Long)imageEntry.getValue();
            }

            // An empty result map means no id. This exception is caught below and rethrown with
            // its message.
            if (uploadedFileId == null) {
                throw new Exception("Erro ao carregar o arquivo");
            }
        } catch (Exception e) {
            // A ServiceException is rethrown as a new ServiceException with the same error; an
            // exception with no message becomes one with a fresh ServiceError; any other exception
            // is rethrown as is.
            if (e instanceof ServiceException) {
                throw new ServiceException(((ServiceException)e).getError());
            }

            if (e.getMessage() == null) {
                throw new ServiceException(new ServiceError());
            }

            throw e;
        }

        return uploadedFileId;
    }

    /**
     * Builds one list row for a record and registers it in recordsByItem; a record whose label
     * would be null or empty adds nothing.
     */
    final void addItem(Record attachment) {
        String mimetype = attachment.getField("MIMETYPE").getString();
        String name = attachment.getField("NAME").getString();
        String fileName = attachment.getField("FILENAME").getString();
        Integer signed = (Integer)attachment.getField("SIGNED").getValue();
        // The null check comes first so that a missing SIGNED value does not fail on unboxing and
        // gets the gray icon.
        Icon btnOption = this.createItemButton(signed != null && signed == 1 ? 1 : 0);
        // When FILENAME holds a path separator, the label is the part of NAME after its last such
        // separator; when it has none, FILENAME itself is the label, e.g. NAME "/sdcard/x.pdf"
        // with FILENAME "x.pdf" shows "x.pdf".
        if (fileName != null && fileName.contains("\\")) {
            name = name.substring(name.lastIndexOf("\\") + 1, name.length());
        } else if (fileName != null && fileName.contains("/")) {
            name = name.substring(name.lastIndexOf("/") + 1, name.length());

        } else if (fileName != null) {
            name = fileName;
        }
        // Without a stored file name the label comes from NAME; nameless records are skipped
        else {
            if (name == null) {
                return;
            } else if (name.contains("\\")) {
                // Example: NAME "/a/b/c.png" with no FILENAME shows "c.png".
                name = name.substring(name.lastIndexOf("\\") + 1, name.length());
            } else if (name.contains("/")) {
                name = name.substring(name.lastIndexOf("/") + 1, name.length());
            } else if (name.length() == 0) {
                return;
            }
        }

        SpanLabel itemLabel = new SpanLabel(name);
        itemLabel.getTextAllStyles().setFgColor(ColorPalette.colorForestGreen);
        Style labelStyle = itemLabel.getAllStyles();
        Border pads1 = Border.createEmpty();
        labelStyle.setBorder(Border.createCompound(pads1, pads1, pads1, pads1));
        labelStyle.setMarginUnit((byte)2);
        labelStyle.setMargin(1, 1, 1, 1);
        labelStyle.setPaddingUnit((byte)2);
        labelStyle.setPadding(1, 1, 1, 1);
        labelStyle.setBgTransparency(0);
        labelStyle.setFont(Font.createFont(64, 1, 8));
        labelStyle.setBgColor(ColorPalette.colorSteelBlue);
        labelStyle.setFgColor(ColorPalette.colorForestGreen);
        // The label's icon shows the file kind from MIMETYPE, separate from the signed-state icon
        // set on the row.
        itemLabel.setIcon(this.createIconButton(mimetype));
        Panel inner = new Panel(BoxLayout.createHorizontal());
        inner.addComponent(itemLabel);
        Style innerStyle = inner.getAllStyles();
        Stroke underline = new Stroke(2.0F, 2, 0, 1.0F);
        innerStyle.setBorder(RoundRectBorder.create().cornerRadius(0).shadowOpacity(10).stroke(underline));
        innerStyle.setPaddingUnit((byte)2);
        innerStyle.setPadding(0, 1, 0, 0);
        innerStyle.setBgColor(ColorPalette.colorSteelBlue);
        innerStyle.setFgColor(ColorPalette.colorTeal);
        // Starts at the unselected transparency of 30 used by deselectOthers, and selection raises
        // it to 90.
        inner.getAllStyles().setBgTransparency(30);
        SelectableRow item = new SelectableRow();
        item.getAllStyles().setPaddingUnit((byte)2);
        item.getAllStyles().setPadding(0, 0, 1, 1);
        // Toggle rows in the shared group keep a selected flag that findSelectedItem and
        // getSelectedRecord read.
        item.setToggle(true);
        if (btnOption != null) {
            item.setIcon(btnOption);
        }

        item.setGroup(this.itemGroup);
        item.addComponentConstrained("Center", inner);
        item.setUIID("Label");
        item.getAllStyles().setBgTransparency(0);
        // Press and long press each get a listener bound to this row, its inner panel and its
        // record.
        item.addPointerPressedListener(ForwardingListener.create(this, item, inner, attachment));
        item.addLongPressListener(ForwardingListener2.create(this, item, inner, attachment));
        this.itemPanel.addComponent(item);
        // Without this entry getSelectedRecord would return null for the row, and view and sign
        // would do nothing.
        this.recordsByItem.put(item, attachment);
    }

    private Button2 createNewImageButton() {
        Style btnStyle = StyleFactory.getInstance().getComponentStyle("Button");
        btnStyle.setBgColor(ColorPalette.colorForestGreen);
        btnStyle.setFgColor(ColorPalette.colorForestGreen);
        btnStyle.setAlignment(4);
        Icon btnIcon = IconFactory.createMaterial('\ue3f4', btnStyle).scaled(100);
        Button2 newPdfButton = new Button2("Nova Img", btnIcon);
        newPdfButton.getAllStyles().setAlignment(4);
        newPdfButton.setTextPosition(2);
        Style okBtnStyle = newPdfButton.getUnselectedStyle();
        okBtnStyle.setFont(Font.createFont(64, 0, 8));
        okBtnStyle.setFgColor(ColorPalette.colorForestGreen);
        okBtnStyle.setBgColor(Colors.white);
        Style okBtnFocusStyle = newPdfButton.getPressedStyle();
        okBtnFocusStyle.setFont(Font.createFont(64, 0, 8));
        okBtnFocusStyle.setFgColor(Colors.lightGray);
        okBtnFocusStyle.setBgColor(Colors.lightGray);
        newPdfButton.getAllStyles().setPaddingUnit((byte)2);
        newPdfButton.getAllStyles().setPadding(0, 0, 1, 1);
        newPdfButton.getAllStyles().setAlignment(4);
        newPdfButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // This extension list has no "pdf", so openFileChooser always opens the gallery
                // for it.
                AttachmentPanel.this.openFileChooser(".gif,.jpg,.jpeg,.png");
            }
        });
        return newPdfButton;
    }

    private Button2 createNewPdfButton() {
        Style btnStyle = StyleFactory.getInstance().getComponentStyle("Button");
        btnStyle.setBgColor(ColorPalette.colorForestGreen);
        btnStyle.setFgColor(ColorPalette.colorForestGreen);
        btnStyle.setAlignment(4);
        Icon btnIcon = IconFactory.createMaterial('\ue415', btnStyle).scaled(100);
        Button2 newPdfButton = new Button2("Novo Pdf", btnIcon);
        newPdfButton.getAllStyles().setAlignment(4);
        newPdfButton.setTextPosition(2);
        Style okBtnStyle = newPdfButton.getUnselectedStyle();
        okBtnStyle.setFont(Font.createFont(64, 0, 8));
        okBtnStyle.setFgColor(ColorPalette.colorForestGreen);
        okBtnStyle.setBgColor(Colors.white);
        Style okBtnFocusStyle = newPdfButton.getPressedStyle();
        okBtnFocusStyle.setFont(Font.createFont(64, 0, 8));
        okBtnFocusStyle.setFgColor(Colors.lightGray);
        okBtnFocusStyle.setBgColor(Colors.lightGray);
        newPdfButton.getAllStyles().setPaddingUnit((byte)2);
        newPdfButton.getAllStyles().setPadding(0, 0, 1, 1);
        newPdfButton.getAllStyles().setAlignment(4);
        newPdfButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Contains "pdf", so the file chooser is used when the platform offers one.
                AttachmentPanel.this.openFileChooser(".pdf,application/pdf");
            }
        });
        return newPdfButton;
    }

    private Button2 createSettingsButton() {
        Style btnStyle = StyleFactory.getInstance().getComponentStyle("Button");
        btnStyle.setBgColor(ColorPalette.colorForestGreen);
        btnStyle.setFgColor(ColorPalette.colorForestGreen);
        btnStyle.setAlignment(4);
        Icon btnIcon = IconFactory.createMaterial('\ue8b8', btnStyle).scaled(100);
        Button2 settingsButton = new Button2("Ajustes", btnIcon);
        settingsButton.setTextPosition(2);
        Style okBtnStyle = settingsButton.getUnselectedStyle();
        okBtnStyle.setFont(Font.createFont(64, 0, 8));
        okBtnStyle.setFgColor(ColorPalette.colorForestGreen);
        okBtnStyle.setBgColor(Colors.lightGray);
        Style okBtnFocusStyle = settingsButton.getPressedStyle();
        okBtnFocusStyle.setFont(Font.createFont(64, 0, 8));
        okBtnFocusStyle.setFgColor(Colors.lightGray);
        okBtnFocusStyle.setBgColor(Colors.lightGray);
        settingsButton.getAllStyles().setPaddingUnit((byte)2);
        settingsButton.getAllStyles().setPadding(0, 0, 1, 1);
        settingsButton.getAllStyles().setAlignment(4);
        settingsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Looked up on each click, so the handler created in createButtons after this
                // button is the one used.
                AttachmentPanel.this.settingsHandler.getOpenListener().actionPerformed(e);
            }
        });
        return settingsButton;
    }

    private Button2 createSignButton() {
        Style btnStyle = StyleFactory.getInstance().getComponentStyle("Button");
        btnStyle.setBgColor(ColorPalette.colorForestGreen);
        btnStyle.setFgColor(ColorPalette.colorForestGreen);
        btnStyle.setAlignment(4);
        Icon btnIcon = IconFactory.createMaterial('\ue8e8', btnStyle).scaled(100);
        Button2 showButton = new Button2("Assinar IW", btnIcon);
        showButton.getAllStyles().setAlignment(4);
        showButton.setTextPosition(2);
        Style okBtnStyle = showButton.getUnselectedStyle();
        okBtnStyle.setFont(Font.createFont(64, 0, 8));
        okBtnStyle.setFgColor(ColorPalette.colorForestGreen);
        okBtnStyle.setBgColor(Colors.white);
        Style okBtnFocusStyle = showButton.getPressedStyle();
        okBtnFocusStyle.setFont(Font.createFont(64, 0, 8));
        okBtnFocusStyle.setFgColor(Colors.lightGray);
        okBtnFocusStyle.setBgColor(Colors.lightGray);
        // A gray disabled style makes the state set by updateButtonState visible.
        Style cancelBtnFocusStyle = showButton.getDisabledStyle();
        cancelBtnFocusStyle.setFont(Font.createFont(64, 0, 8));
        cancelBtnFocusStyle.setFgColor(Colors.gray);
        cancelBtnFocusStyle.setBgColor(Colors.gray);
        showButton.getAllStyles().setPaddingUnit((byte)2);
        showButton.getAllStyles().setPadding(0, 0, 1, 1);
        showButton.getAllStyles().setAlignment(4);
        showButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // With no selected row, or a row missing from recordsByItem, the click does
                // nothing.
                Record attachment = AttachmentPanel.this.getSelectedRecord();
                if (attachment != null) {
                    AttachmentPanel.this.signAttachment(attachment);
                }

            }
        });
        return showButton;
    }

    private Button2 createViewButton() {
        Style btnStyle = StyleFactory.getInstance().getComponentStyle("Button");
        btnStyle.setBgColor(ColorPalette.colorForestGreen);
        btnStyle.setFgColor(ColorPalette.colorForestGreen);
        btnStyle.setAlignment(4);
        Icon btnIcon = IconFactory.createMaterial('\uf1c5', btnStyle).scaled(100);
        Button2 showButton = new Button2("Visualizar", btnIcon);
        showButton.getAllStyles().setAlignment(4);
        showButton.setTextPosition(2);
        Style okBtnStyle = showButton.getUnselectedStyle();
        okBtnStyle.setFont(Font.createFont(64, 0, 8));
        okBtnStyle.setFgColor(ColorPalette.colorForestGreen);
        okBtnStyle.setBgColor(Colors.white);
        Style okBtnFocusStyle = showButton.getPressedStyle();
        okBtnFocusStyle.setFont(Font.createFont(64, 0, 8));
        okBtnFocusStyle.setFgColor(Colors.lightGray);
        okBtnFocusStyle.setBgColor(Colors.lightGray);
        Style cancelBtnFocusStyle = showButton.getDisabledStyle();
        cancelBtnFocusStyle.setFont(Font.createFont(64, 0, 8));
        cancelBtnFocusStyle.setFgColor(Colors.gray);
        cancelBtnFocusStyle.setBgColor(Colors.gray);
        showButton.getAllStyles().setPaddingUnit((byte)2);
        showButton.getAllStyles().setPadding(0, 0, 1, 1);
        showButton.getAllStyles().setAlignment(4);
        showButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Same lookup as the sign button; with nothing selected the click is ignored.
                Record attachment = AttachmentPanel.this.getSelectedRecord();
                if (attachment != null) {
                    AttachmentPanel.this.openAttachment(attachment);
                }

            }
        });
        return showButton;
    }

    /**
     * Counts only SelectableRow children of itemPanel, so other components there are not counted.
     */
    final int countItems() {
        int counter = 0;

        for(int i = 0; i < this.itemPanel.getComponentCount(); ++i) {
            Component item = this.itemPanel.getComponentAt(i);
            if (item instanceof SelectableRow) {
                ++counter;
            }
        }

        return counter;
    }

    /**
     * Chooses the file-kind icon: a MIMETYPE containing "pdf" gives red, any other non-null type
     * navy, and a null type a gray icon.
     */
    private Icon createIconButton(String mimetype) {
        Icon btnOption = null;
        Style btnStyle;
        if (mimetype != null) {
            if (mimetype.contains("pdf")) {
                btnStyle = StyleFactory.getInstance().getComponentStyle("Button");
                btnStyle.setBgColor(ColorPalette.colorRed);
                btnStyle.setFgColor(ColorPalette.colorRed);
                btnStyle.setAlignment(4);
                btnOption = IconFactory.createMaterial('\ue415', btnStyle).scaled(90);
            } else {
                btnStyle = StyleFactory.getInstance().getComponentStyle("Button");
                btnStyle.setBgColor(ColorPalette.colorNavy);
                btnStyle.setFgColor(ColorPalette.colorNavy);
                btnStyle.setAlignment(4);
                btnOption = IconFactory.createMaterial('\ue3f4', btnStyle).scaled(90);
            }
        } else {
            btnStyle = StyleFactory.getInstance().getComponentStyle("Button");
            btnStyle.setBgColor(Colors.gray);
            btnStyle.setFgColor(Colors.gray);
            btnStyle.setAlignment(4);
            btnOption = IconFactory.createMaterial('\ue3ad', btnStyle).scaled(90);
        }

        return (Icon)btnOption;
    }

    /**
     * Returns the record of the first selected row, or null when no row is selected.
     */
    private Record getSelectedRecord() {
        for(int i = 0; i < this.itemPanel.getComponentCount(); ++i) {
            Component item = this.itemPanel.getComponentAt(i);
            if (item instanceof SelectableRow) {
                SelectableRow itemRow = (SelectableRow)item;
                if (itemRow.isSelected()) {
                    return (Record)this.recordsByItem.get(itemRow);
                }
            }
        }

        return null;
    }
}
