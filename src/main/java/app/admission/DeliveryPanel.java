/*
 * Lists stored delivery items as bordered cards in a scrolling area, with one button that sends
 * them to the server as write-offs and one that wipes them from the device. setItems must run
 * first, since it creates the item-to-card map that refreshList fills and supplies the list every
 * other method reads. Syncing runs in two phases: loadWrittenOffIds asks the server which
 * protocols are already written off, every other item has its old images deleted and its photos
 * uploaded, and only then are the write-off records sent in one call. A successful sync and a
 * confirmed clear both call clearServerCache, empty items and rebuild the view through
 * resetAfterClear, which leaves both buttons grey and disabled.
 */
package app.admission;

import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.DeliveryItem;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import api.DataField;
import api.Record;
import api.RecordSet;
import api.Session2;
import app.pdf.StyledButton;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import graphics.Colors;
import ui.Stroke;
import ui.Font;
import ui.Button2;
import ui.Component;
import ui.Dialogs;
import ui.Panel;
import events.ActionEvent;
import events.ActionListener;
import layouts.BorderLayout;
import layouts.BoxLayout;
import styles.Border;
import styles.Style;
import styles.RoundRectBorder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class DeliveryPanel extends StatusPanel {
    /**
     * The deliveries on screen; replaced by setItems and set to an empty list after a confirmed
     * clear or a successful sync.
     */
    private ArrayList<DeliveryItem> items;
    /**
     * Vertical container holding the cards from the latest refreshList that had items;
     * resetAfterClear adds this same instance back to listPanel.
     */
    private Panel receiptPanel;
    /**
     * Card panel for each item, keyed by the item; created fresh by setItems and filled by
     * refreshList.
     */
    private LinkedHashMap receiptsByItem;
    public final int noIndex = -1;
    private int selectedIndex = -1;
    /**
     * Session given to the constructor and used for image deletion and claim constants; the
     * write-off query, the uploads and the update go through IwMobileApp's active service instead.
     */
    private Session2 dataService;
    private final StyledButton syncButton;
    private final StyledButton removeButton;
    /**
     * Scrollable host that refreshList and resetAfterClear empty and refill.
     */
    private Panel listPanel;

    public DeliveryPanel(Session2 session, String title) {
        dataService = session;
        setTitle(title);
        syncButton = createSyncButton();
        removeButton = createRemoveButton();

        listPanel = new Panel(BoxLayout.vertical());
        listPanel.setScrollableY(true);
        listPanel.setScrollableX(true);

        // The buttons sit centred in the south region, below the list in the center.
        Panel south = new Panel(new BorderLayout());
        Panel buttons = new Panel(BoxLayout.horizontalCenter());
        buttons.addComponent(syncButton);
        buttons.addComponent(removeButton);
        south.addWithConstraint("Center", buttons);

        setLayout(new BorderLayout());
        addWithConstraint("Center", listPanel);
        addWithConstraint("South", south);
    }

    /**
     * Builds the teal "Remover" button, which asks for confirmation before anything is cleared;
     * its style is the same as createSyncButton's, and only the label and the action differ.
     */
    private StyledButton createRemoveButton() {
        StyledButton button = new StyledButton("Remover");
        Style style = button.getStyle();
        style.setBorder(RoundRectBorder.create().withStroke(0).withRadius(0).withBorder(null));
        style.setBgColor(ColorPalette.colorTeal);
        style.setFgColor(Colors.white);
        style.setBgTransparency(200);
        style.setMarginUnit((byte)2);
        style.setMargin(0, 0, 1, 1);
        style.setPaddingUnit((byte)2);
        style.setPadding(1, 1, 1, 1);
        style.setAlignment(4);
        style.setFont(Font.create(64, 1, 0));
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                DeliveryPanel.this.confirmClearRecords();
            }
        });
        return button;
    }

    /**
     * Builds the "Sincronizar" button that starts syncDelivery; both buttons start enabled and are
     * greyed and disabled by refreshList or resetAfterClear once the list is empty.
     */
    private StyledButton createSyncButton() {
        StyledButton button = new StyledButton("Sincronizar");
        Style style = button.getStyle();
        style.setBorder(RoundRectBorder.create().withStroke(0).withRadius(0).withBorder(null));
        style.setBgColor(ColorPalette.colorTeal);
        style.setFgColor(Colors.white);
        style.setBgTransparency(200);
        style.setMarginUnit((byte)2);
        style.setMargin(0, 0, 1, 1);
        style.setPaddingUnit((byte)2);
        style.setPadding(1, 1, 1, 1);
        style.setAlignment(4);
        style.setFont(Font.create(64, 1, 0));
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                DeliveryPanel.this.syncDelivery();
            }
        });
        return button;
    }

    /**
     * Creates an empty card: a vertically centred panel holding a blank header button, with a
     * rounded stroked border and a faint steel-blue background; refreshList inserts the data rows
     * above that button.
     */
    private Panel createItemHeader() {
        Component headerButton = new Button2("");
        Style headerStyle = headerButton.getStyle();
        headerStyle.setBorder(Border.none());
        headerStyle.setMarginUnit((byte)2);
        headerStyle.setMargin(0, 0, 1, 1);
        headerStyle.setAlignment(4);
        headerStyle.setPaddingUnit((byte)2);
        headerStyle.setPadding(1, 0, 1, 1);
        headerStyle.setFont(Font.create(64, 1, 0));
        headerStyle.setFgColor(ColorPalette.colorForestGreen);

        Panel itemPanel = new Panel(BoxLayout.verticalCenter());
        itemPanel.add(headerButton);
        itemPanel.setUIID("Label");
        Style labelStyle = itemPanel.getStyle();
        Stroke border = new Stroke(2.0F, 2, 0, 1.0F);
        labelStyle.setBorder(RoundRectBorder.create().withStroke(0).withRadius(10).withBorder(border));
        labelStyle.setMarginUnit((byte)2);
        labelStyle.setMargin(0, 0, 0, 2);
        labelStyle.setPaddingUnit((byte)2);
        labelStyle.setPadding(1, 1, 1, 1);
        labelStyle.setBgColor(ColorPalette.colorSteelBlue);
        labelStyle.setFgColor(ColorPalette.colorTeal);
        labelStyle.setBgTransparency(30);
        return itemPanel;
    }

    /**
     * Asks for confirmation and, on OK, clears the server cache, drops all items and rebuilds the
     * view; any exception is shown in a dialog with its message instead of propagating.
     */
    private void confirmClearRecords() {
        try {
            if (MessageBox.show(MessageType.CONFIRMATION, DialogOptions.OK_CANCEL, "Deseja limpar os registros de entrega da memória do dispositivo?")) {
                IwMobileApp.getInstance().clearServerCache();
                this.items = new ArrayList();
                resetAfterClear();
            }
        } catch (Exception ex) {
            Dialogs.showMessage("Info", ex.getMessage(), "OK", null);
        }
    }

    /**
     * Deletes the GlbImage records whose IDREFERENCE is recordId and whose REFERENCETYPE is 20,
     * the same reference type syncDelivery passes to uploadImage, so a protocol's earlier images
     * are removed before new ones are uploaded. Returns true when the call completes and false on
     * any Throwable, which syncDelivery treats as a failure.
     */
    private boolean deleteImageRecord(long recordId) {
        RecordSet rsFilter = new RecordSet();
        DataField idField = new DataField("IDREFERENCE", "Long", Long.valueOf(recordId));
        DataField typeField = new DataField("REFERENCETYPE", "Integer", Integer.valueOf(20));
        DataField newRowField = new DataField("_NEWROW", "Integer", Integer.valueOf(0));
        DataField keyField = new DataField("_KEYNAME", "String", "IDREFERENCE");
        Record record = new Record();
        record.addField(idField);
        record.addField(typeField);
        record.addField(newRowField);
        record.addField(keyField);
        rsFilter.addRow(record);

        try {
            Map<String, Object> map = new HashMap();
            map.put("rsFilter", rsFilter);
            map.put("TableName", "GlbImage");
            this.dataService.execute("BOSetDpcExec", "MtsSetExeDpcTable", "DelRecord", map);
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }

    // Returns the ids of the listed protocols that the server already has as written off.
    private HashMap loadWrittenOffIds() throws Exception {
        // Needs at least one item: with none, ids stays empty and substring(0, -1) throws, which
        // syncDelivery's catch reports as a connection error.
        Iterator iterator = this.items.iterator();
        String ids = "";

        while(iterator.hasNext()) {
            DeliveryItem item = (DeliveryItem)iterator.next();
            ids = ids + item.getId() + ",";
        }

        // With items 5 and 7, ids is "5,7," and cutting the trailing comma gives "ID in ( 5,7 )
        // and WriteOff  = 1".
        String where = "ID in ( " + ids.substring(0, ids.length() - 1) + " ) and WriteOff  = 1";
        RecordSet rsFilter = new RecordSet();
        Record filterRecord = new Record();
        filterRecord.addField(new DataField("WHERE", "String", where));
        rsFilter.addRow(filterRecord);
        Map<String, Object> map = new HashMap();
        map.put("rsInput", new RecordSet());
        map.put("rsFilter", rsFilter);
        map.put("TableName", "MatPrintProtocol");
        map.put("OrderBy", "ID");
        map.put("Security", "0");
        Map<String, RecordSet> result = IwMobileApp.getInstance().getActiveService().execute("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecord", map);
        RecordSet rsResult = (RecordSet)result.get("rsResult");
        HashMap map1 = new HashMap();
        // A null rsResult yields an empty map, so syncDelivery treats every item as not yet
        // written off.
        if (rsResult != null) {
            for (Record row : rsResult.rows) {
                Long id = (Long)row.getField("ID").getValue();
                // Keys are boxed Long values, so syncDelivery's containsKey with a primitive long
                // boxes it to Long and finds a match.
                map1.put(id.longValue(), id.longValue());
            }
        }

        return map1;
    }

    /**
     * Returns the entry at position index in the cached claim-classification constants; on any
     * exception it shows the error and returns an empty string, so the card still gets a value.
     */
    private String getClaimClassification(int index) {
        try {
            return (String)CacheManager.getConstants(this.dataService, "K_MAT_PRINTPROT_CLAIM_CLASSIF", true).get(index);
        } catch (Exception ex) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
            return "";
        }
    }

    /**
     * Rebuilds listPanel from items: each item becomes a card with protocol, volume, date/time and
     * receiver rows, plus a divergence row when it has a claim index. An empty list instead greys
     * and disables both buttons. The panel must already belong to a form, since getParentForm is
     * used at the end.
     */
    private void refreshList() {
        listPanel.removeAll();
        listPanel.revalidate();
        if (items.size() > 0) {
            receiptPanel = new Panel(new BoxLayout(2));
            Iterator iterator = items.iterator();

            while(iterator.hasNext()) {
                DeliveryItem item = (DeliveryItem)iterator.next();
                Date date = new Date();
                long id = item.getId();
                int volumes = item.getVolumes();
                int claimIndex = item.getClaimIndex();
                // getTimestamp is read as milliseconds since the epoch, the unit Date.setTime
                // takes.
                date.setTime(item.getTimestamp());
                // A null receiver name is shown as an empty label.
                String receiver = item.getReceiverName() != null ? item.getReceiverName() : "";
                Panel itemPanel = createItemHeader();

                Panel idRow = new Panel(BoxLayout.horizontal());
                Button2 idLabel = ComponentFactory.createLabel(true, "Nº Protocolo: ", ColorPalette.colorForestGreen);
                Button2 idValue = ComponentFactory.createLabel(true, (new Long(id)).toString(), ColorPalette.colorTeal);
                idRow.add(idLabel);
                idRow.add(idValue);

                Panel volumesRow = new Panel(BoxLayout.horizontal());
                Button2 volumesLabel = ComponentFactory.createLabel(true, "Nº Volumes: ", ColorPalette.colorForestGreen);
                Button2 volumesValue = ComponentFactory.createLabel(true, (new Integer(volumes)).toString(), ColorPalette.colorTeal);
                volumesRow.add(volumesLabel);
                volumesRow.add(volumesValue);

                Panel dateRow = new Panel(BoxLayout.horizontal());
                Button2 dateLabel = ComponentFactory.createLabel(true, "Data / Hora: ", ColorPalette.colorForestGreen);
                Button2 dateValue = ComponentFactory.createLabel(true, IwMobileApp.getInstance().formatDateTime(date), ColorPalette.colorTeal);
                dateRow.add(dateLabel);
                dateRow.add(dateValue);

                Panel receiverRow = new Panel(BoxLayout.horizontal());
                Button2 receiverLabel = ComponentFactory.createLabel(true, "Recebedor: ", ColorPalette.colorForestGreen);
                Button2 receiverValue = ComponentFactory.createLabel(true, receiver, ColorPalette.colorTeal);
                receiverRow.add(receiverLabel);
                receiverRow.add(receiverValue);

                Panel divergenceRow = null;
                // A claim index of -1 or less means no divergence, so the row is left out.
                if (claimIndex > -1) {
                    divergenceRow = new Panel(BoxLayout.horizontal());
                    Button2 divergenceLabel = ComponentFactory.createLabel(true, "Divergência: ", ColorPalette.colorForestGreen);
                    Button2 divergenceValue = ComponentFactory.createLabel(true, this.getClaimClassification(claimIndex), ColorPalette.colorTeal);
                    divergenceRow.add(divergenceLabel);
                    divergenceRow.add(divergenceValue);
                }

                // Inserting at positions 0 to 3, and 4 when present, keeps the data rows in this
                // order above the blank header button from createItemHeader, which ends up last.
                itemPanel.insertAt(0, idRow);
                itemPanel.insertAt(1, volumesRow);
                itemPanel.insertAt(2, dateRow);
                itemPanel.insertAt(3, receiverRow);
                if (divergenceRow != null) {
                    itemPanel.insertAt(4, divergenceRow);
                }

                receiptPanel.add(itemPanel);
                // receiptsByItem is null until setItems has run.
                receiptsByItem.put(item, itemPanel);
            }

            receiptPanel.setScrollableX(false);
            listPanel.add(receiptPanel);
        } else {
            syncButton.getStyle().setBgColor(Colors.gray);
            syncButton.setEnabled(false);
            removeButton.getStyle().setBgColor(Colors.gray);
            removeButton.setEnabled(false);
        }

        getParentForm().refreshLayout();
    }

    /**
     * Empties listPanel, puts the old receiptPanel back, greys and disables both buttons, then
     * calls refreshList. Every caller has already set items to an empty list, so refreshList
     * clears the view again. It reads receiptPanel, which holds a value only after a refreshList
     * that had at least one item.
     */
    private void resetAfterClear() {
        listPanel.removeAll();
        listPanel.revalidate();
        receiptPanel.setScrollableX(false);
        listPanel.add(receiptPanel);
        getParentForm().refreshLayout();
        syncButton.getStyle().setBgColor(Colors.gray);
        syncButton.setEnabled(false);
        removeButton.getStyle().setBgColor(Colors.gray);
        removeButton.setEnabled(false);
        refreshList();
    }

    /**
     * Sends the listed deliveries to the server. Phase one fetches the ids already written off
     * and, for each other item, deletes its old images and uploads its photos; any failure shows
     * the connection message and returns before any write-off is sent. Phase two builds one record
     * per remaining item and submits them all in a single UpdPrintProtocol call.
     */
    private void syncDelivery() {
        // Stays empty throughout and becomes the new items after a successful update, which
        // empties the view.
        ArrayList<DeliveryItem> list = new ArrayList();

        HashMap map;
        try {
            map = this.loadWrittenOffIds();
            Iterator iterator = items.iterator();

            while(iterator.hasNext()) {
                DeliveryItem item = (DeliveryItem)iterator.next();
                long id = item.getId();
                if (!map.containsKey(id)) {
                    // Images already deleted or uploaded for earlier items stay that way when a
                    // later item fails.
                    if (!this.deleteImageRecord(id)) {
                        throw new Exception("Erro ao atualizar imagens.");
                    }

                    // The session token is fetched once per item and passed to each of its
                    // uploads.
                    String sessionId = IwMobileApp.getInstance().getActiveService().getCredentials().getToken();
                    Iterator<Map.Entry<String, String>> photoIterator = item.getPhotos().entrySet().iterator();

                    int photoIndex = 0;
                    // Only the map keys, the photo file paths, are read; photoIndex restarts at 1
                    // for each item, so item 42's second photo is named
                    // "MatDeliveryCtr_IDProtocol_42_Image_2".
                    while(photoIterator.hasNext()) {
                        Map.Entry<String, String> entry = photoIterator.next();
                        String filePath = entry.getKey();
                        ++photoIndex;
                        String photoName = "MatDeliveryCtr_IDProtocol_" + id + "_Image_" + photoIndex;
                        Map<String, Long> imageMap = IwMobileApp.getInstance().getActiveService().uploadImage(sessionId, id, 20L, photoName, filePath);
                        Iterator<Map.Entry<String, Long>> resultIterator = imageMap.entrySet().iterator();

                        // keeps the value of the last returned entry
                        Long photoId;
                        for(photoId = null; resultIterator.hasNext(); photoId = resultIterator.next().getValue()) {
                        }

                        // An upload that returns an empty map, or whose last entry has a null
                        // value, leaves photoId null and fails the whole sync.
                        if (photoId == null) {
                            throw new Exception("Erro ao carregar a foto");
                        }
                    }
                }
            }
        } catch (Exception ex) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao realizar sincronismo. Verifique sua conexão com a internet e tente novamente.");
            return;
        }

        // map is always assigned here, because the first phase returns on any exception.
        try {
            RecordSet rsInput = new RecordSet();
            Iterator iterator = this.items.iterator();

            int index = 0;
            Integer iwMobileValue;
            while(iterator.hasNext()) {
                DeliveryItem item = (DeliveryItem)iterator.next();
                long id = item.getId();
                // Items the server already lists as written off are skipped, so repeated syncs
                // send only new deliveries.
                if (!map.containsKey(id)) {
                    DataField idField = new DataField("ID", "Long", Long.valueOf(id));
                    DataField writeOffField = new DataField("WriteOff", "Integer", new Integer(1));
                    DataField writeOffDateField = new DataField("WriteOffDate", "Date", new Date(item.getTimestamp()));
                    // professionalId must be a numeric string; otherwise parseLong throws and the
                    // generic sync error is shown.
                    DataField profWriteoffField = new DataField("IDProfWriteoff", "Long", Long.valueOf(Long.parseLong(item.getProfessionalId())));
                    DataField receivedNameField = new DataField("ReceivedName", "String", item.getReceiverName());
                    iwMobileValue = null;
                    // only the first record sent is flagged as coming from the mobile app
                    if (index == 0) {
                        iwMobileValue = new Integer(1);
                        ++index;
                    }

                    // For every record after the first, iwMobileValue stays null, so the IWMobile
                    // field is still added but with a null value.
                    DataField iwMobileField = new DataField("IWMobile", "Integer", iwMobileValue);
                    Record record = new Record();
                    record.addField(idField);
                    record.addField(writeOffField);
                    record.addField(writeOffDateField);
                    record.addField(profWriteoffField);
                    record.addField(receivedNameField);
                    record.addField(iwMobileField);
                    // ClaimRegister is added only when the claim index is above -1, and
                    // ClaimDescription only when it is non-null.
                    if (item.getClaimIndex() > -1) {
                        record.addField(new DataField("ClaimRegister", "Integer", new Integer(item.getClaimIndex())));
                    }

                    if (item.getClaimDescription() != null) {
                        record.addField(new DataField("ClaimDescription", "String", item.getClaimDescription()));
                    }

                    rsInput.addRow(record);
                }
            }

            // No rows means every listed item was already written off: the user may clear the
            // device copies, and in either case nothing is sent.
            if (rsInput.rows.size() == 0) {
                if (MessageBox.show(MessageType.CONFIRMATION, DialogOptions.OK_CANCEL, "Os itens que constam na lista já foram previamente registrados. Deseja limpar os registros de entrega da memória do dispositivo?")) {
                    IwMobileApp.getInstance().clearServerCache();
                    this.items = new ArrayList();
                    resetAfterClear();
                }

                return;
            }

            Map<String, Object> map1 = new HashMap();
            map1.put("rsInput", rsInput);
            Map<String, RecordSet> result = IwMobileApp.getInstance().getActiveService().execute("BOSetMatExec", "MtsSetExeMaterial", "UpdPrintProtocol", map1);
            // A null result, or an ERROR field in the first result row, counts as failure and
            // leaves items and the cache untouched.
            if (result == null) {
                MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao executar a operação. Tente novamente.");
                return;
            }

            RecordSet rsResult;
            if (result.containsKey("rsResult")) {
                rsResult = (RecordSet)result.get("rsResult");
                if (rsResult != null && rsResult.rows.size() > 0) {
                    Record record = (Record)rsResult.rows.get(0);
                    if (record.getField("ERROR") != null) {
                        MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao executar a operação. Tente novamente.");
                        return;
                    }
                }
            }

            // On success, clears the server cache, swaps in the empty list and rebuilds the view.
            IwMobileApp.getInstance().clearServerCache();
            this.items = list;
            resetAfterClear();
        } catch (Exception ex) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao realizar sincronismo. Verifique sua conexão com a internet e tente novamente.");
        }
    }

    /**
     * Shows a new set of deliveries: stores the list, starts a new item-to-card map and builds the
     * cards. It must run before either button is used, since both read items.
     */
    public void setItems(ArrayList<DeliveryItem> list) {
        this.items = list;
        receiptsByItem = new LinkedHashMap();
        this.refreshList();
    }
}
