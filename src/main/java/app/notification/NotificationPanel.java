// The list of the user's notifications (the StatusPanel header's "Notificações").
package app.notification;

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
import graphics.Colors;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import layouts.BorderLayout;
import layouts.BoxLayout;
import ui.Panel;
import widgets.SelectableRow;

/**
 * The user's notifications (IFRMSGNOTIFICATION rows addressed to the active user), newest first:
 * one row per notification with its date, sender and subject, pending and unread ones marked. A
 * tap opens the notification (MessageDialog2), marks it read, and the list is read again when
 * the user comes back.
 */
public class NotificationPanel extends StatusPanel {
    private final Session2 session;
    private final Panel listPanel = new Panel(new BoxLayout(2));
    final Map<SelectableRow, Record> rowRecords = new LinkedHashMap<>();

    public NotificationPanel(Session2 session, String title) {
        super(title);
        this.session = session;
        setLayout(new BorderLayout());
        listPanel.setScrollableY(true);
        add("Center", listPanel);
        loadNotifications();
    }

    /** Reads the notifications of the active user again and rebuilds the list. */
    public void loadNotifications() {
        listPanel.removeAll();
        rowRecords.clear();
        try {
            Record filter = new Record();
            filter.add(new DataField("IDTargetUser", "String", IwMobileApp.getInstance().getActiveUser()));
            RecordSet rsFilter = new RecordSet();
            rsFilter.add(filter);
            RecordSet notifications = ComponentFactory.queryTable(session, "IFRMSGNOTIFICATION",
                    new RecordSet(), rsFilter, "DATEMSG DESC");
            for (Record record : notifications.records) {
                SelectableRow row = createRow(record);
                rowRecords.put(row, record);
                listPanel.add(row);
            }
            if (notifications.records.isEmpty()) {
                listPanel.add(ComponentFactory.createLabel(true, "Nenhuma notificação.", Colors.gray));
            }
        } catch (ServiceException e) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Notificações: " + ComponentFactory.formatError(e.getError()));
        }
        listPanel.revalidate();
    }

    private SelectableRow createRow(Record record) {
        boolean unread = !Integer.valueOf(1).equals(value(record, "READED"));
        boolean pending = Integer.valueOf(1).equals(value(record, "PENDING"));
        Object date = value(record, "DATEMSG");
        String header = (date instanceof Date ? IwMobileApp.getInstance().formatDateTime((Date) date) : "")
                + "  " + text(record, "IDSENDERUSER") + (pending ? "  (pendente)" : "");
        Panel content = new Panel(new BoxLayout(2));
        content.add(ComponentFactory.createLabel(unread, header, pending ? ColorPalette.colorRed : ColorPalette.colorTeal));
        // without a SUBJECT (a reply), the subject is the first line of the text, as MessageDialog2 reads it
        String subject = value(record, "SUBJECT") != null ? text(record, "SUBJECT") : text(record, "USERTEXT").split("\n")[0];
        content.add(ComponentFactory.createLabel(unread, subject, ColorPalette.colorForestGreen));
        SelectableRow row = new SelectableRow();
        row.add("Center", content);
        row.addActionListener(ListClickListener.create(this, row));
        return row;
    }

    /**
     * Opens the tapped notification with its fields (names in upper case), marks it read, and
     * reads the list again when its screen is left.
     */
    static void handleRowClick(final NotificationPanel owner, SelectableRow row, ActionEvent e) {
        Record record = owner.rowRecords.get(row);
        if (record == null) {
            return;
        }
        HashMap<String, Object> messageData = new HashMap<>();
        for (DataField field : record.fields) {
            messageData.put(field.getName().toUpperCase(), field.getValue());
        }
        owner.markRead(record);
        MessageDialog2 dialog = new MessageDialog2(owner.session, "Notificação");
        dialog.setMessageData(messageData);
        dialog.setBackCommand(new ui.Action(owner.translate("TT_Back")) {
            @Override
            public void actionPerformed(ActionEvent evt) {
                owner.loadNotifications();
                owner.showBack();
            }
        });
        dialog.show();
    }

    private void markRead(Record record) {
        if (Integer.valueOf(1).equals(value(record, "READED"))) {
            return;
        }
        try {
            Record input = new Record();
            input.add(new DataField("ID", "Long", value(record, "ID")));
            input.add(new DataField("READED", "Integer", 1));
            RecordSet rsInput = new RecordSet();
            rsInput.add(input);
            Map<String, Object> params = new HashMap<>();
            params.put("rsInput", rsInput);
            params.put("Security", 0);
            session.execute("BOSetIfrExec", "MtsSetExeMessage", "UpdNotification", params);
            IwMobileApp.getInstance().pollNotifications();
        } catch (ServiceException e) {
            System.err.println("NotificationPanel.markRead: " + ComponentFactory.formatError(e.getError()));
        }
    }

    private static Object value(Record record, String name) {
        DataField field = record.getField(name);
        return field != null ? field.getValue() : null;
    }

    private static String text(Record record, String name) {
        Object value = value(record, name);
        return value != null ? value.toString() : "";
    }
}
