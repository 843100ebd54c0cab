// User search that forwards a notification ("Encaminhar").
package app.notification;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceCallback;
import api.ServiceError;
import api.ServiceException;
import api.Session2;
import app.admission.StatusPanel;
import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import events.ActionEvent;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import ui.Button;
import ui.Panel;
import ui.TextField;
import widgets.SelectableRow;

/**
 * Finds a user by name among the persons of the server (GetPerson, users only) and, in forward
 * mode, forwards the notification given by setMessageData to the user chosen in the list
 * ("Encaminhar"), or to the users chosen by group in a UserSearchDialog ("Por Grupo"): a new
 * notification with the original subject and text.
 */
public class QueryPanel extends StatusPanel {
    private final Session2 session;
    final Map<SelectableRow, Record> rowRecords = new HashMap<>();
    private final QueryTask task = new QueryTask();
    private final TextField nameField = new TextField();
    private boolean forwardMode = false;
    private HashMap<String, Object> messageData = null;
    private final Button forwardButton = new Button("Encaminhar");
    private final Button groupButton = new Button("Por Grupo");

    public QueryPanel(Session2 session, String title) {
        super(title);
        this.session = session;
        nameField.setHint("Nome do usuário");
        Button searchButton = new Button("Pesquisar");
        searchButton.addActionListener(QueryActionListener.create(this));
        forwardButton.addActionListener(new events.ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                forward();
            }
        });
        forwardButton.setVisible(false);
        groupButton.addActionListener(new events.ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                chooseUsers();
            }
        });
        groupButton.setVisible(false);
        task.resultPanel.setScrollableY(true);
        setLayout(new BorderLayout());
        add("North", BorderLayout.centerEastWest(nameField, searchButton, null));
        add("Center", task.resultPanel);
        Panel buttons = new Panel(new GridLayout(1, 2));
        buttons.add(forwardButton);
        buttons.add(groupButton);
        add("South", buttons);
    }

    /** In forward mode the chosen user receives the notification of setMessageData. */
    public void setForwardMode(boolean forwardMode) {
        this.forwardMode = forwardMode;
        forwardButton.setVisible(forwardMode);
        groupButton.setVisible(forwardMode);
    }

    public void setMessageData(HashMap<String, Object> messageData) {
        this.messageData = messageData;
    }

    /** The "Pesquisar" button: looks the typed name up. */
    static void handleAction(QueryPanel panel, ActionEvent e) {
        panel.search();
    }

    /**
     * Asks the server for the users (persons of type 4) and lists those whose name contains the
     * typed text (case and accents ignored); ResultCallback builds the list.
     */
    void search() {
        final String name = nameField.getText() != null ? nameField.getText().trim() : "";
        if (name.length() == 0) {
            MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Informe o nome do usuário.");
            return;
        }
        Record filter = new Record();
        filter.add(new DataField("PERSONTYPE", "Integer", 4));
        RecordSet rsFilter = new RecordSet();
        rsFilter.add(filter);
        Map<String, Object> params = new HashMap<>();
        params.put("rsFilter", rsFilter);
        params.put("rsInput", new RecordSet());
        params.put("OrderBy", "NAME");
        task.selectedRecord = null;
        rowRecords.clear();
        final ResultCallback listing = new ResultCallback(task);
        session.callAsync("BOGetGlbConfig", "MtsGetCfgGlobal", "GetPerson", params,
                new ServiceCallback<Map<String, RecordSet>>() {
                    @Override
                    public void onSuccess(Map<String, RecordSet> response) {
                        Map<String, RecordSet> found = null;
                        if (response != null && response.get("rsResult") != null) {
                            found = new HashMap<>(response);
                            found.put("rsResult", ComponentFactory.filterText(false, response.get("rsResult"),
                                    new DataField("NAME", "String", name)));
                        }
                        listing.onSuccess(found);
                    }

                    @Override
                    public void onError(ServiceError error) {
                        listing.onError(error);
                    }
                });
    }

    /** Sends the notification being forwarded to the user chosen in the list. */
    void forward() {
        if (!forwardMode || messageData == null) {
            return;
        }
        Record target = task.selectedRecord;
        if (target == null) {
            MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione o usuário.");
            return;
        }
        DataField targetUser = target.getField("IDUSER") != null ? target.getField("IDUSER") : target.getField("ID");
        if (send(targetUser.getString())) {
            MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Notificação encaminhada.");
            getBackCommand().actionPerformed(null);
        }
    }

    /**
     * "Por Grupo": the users chosen in a UserSearchDialog (by group and name) each receive the
     * notification; back here afterwards.
     */
    void chooseUsers() {
        final UserSearchDialog dialog = new UserSearchDialog(session, "Encaminhar para");
        dialog.setBackCommand(new ui.Action(translate("TT_Back")) {
            @Override
            public void actionPerformed(ActionEvent evt) {
                if (dialog.getSelectionState() == 1 && forwardMode && messageData != null) {
                    int sent = 0;
                    for (String user : dialog.getSelectedUserIds().split(",")) {
                        if (user.trim().length() > 0 && send(user.trim())) {
                            sent++;
                        }
                    }
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Notificação encaminhada a " + sent + " usuário(s).");
                }
                showBack();
            }
        });
        dialog.show();
    }

    /** Sends the notification being forwarded to one user (AddNotification); false after an error message. */
    boolean send(String targetUser) {
        String subject = messageData.get("SUBJECT") != null ? messageData.get("SUBJECT").toString() : "";
        String text = messageData.get("MSGTEXT") != null ? messageData.get("MSGTEXT").toString() : "";
        Record record = new Record();
        record.add(new DataField("IDSenderUser", "String", session.getUserId()));
        record.add(new DataField("IDTargetUser", "String", targetUser));
        record.add(new DataField("IDMsgEntityType", "Long", messageData.get("IDMSGENTITYTYPE")));
        record.add(new DataField("IDReference", "Long", messageData.get("IDREFERENCE")));
        record.add(new DataField("Subject", "String", "Enc: " + subject));
        record.add(new DataField("SignedMessage", "Integer", 0));
        record.add(new DataField("DateMsg", "Date", new Date()));
        record.add(new DataField("TEXT", "String", subject + "\n\n" + text));
        RecordSet rsInput = new RecordSet();
        rsInput.add(record);
        Map<String, Object> params = new HashMap<>();
        params.put("rsInput", rsInput);
        params.put("Security", 0);
        try {
            session.call("BOSetIfrExec", "MtsSetExeMessage", "AddNotification", params);
            return true;
        } catch (ServiceException e) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Encaminhar: " + ComponentFactory.formatError(e.getError()));
            return false;
        }
    }

    /** The state of one search: its result list, the server's answer and the row chosen. */
    class QueryTask {
        final ResultList resultPanel = new ResultList();
        Map<String, RecordSet> results;
        Record selectedRecord;
        final QueryPanel panel = QueryPanel.this;

        ui.Screen getScreen() {
            return QueryPanel.this;
        }
    }

    /** The list of users found. */
    static class ResultList extends Panel {
        ResultList() {
            super(new BoxLayout(2));
        }

        void clear() {
            removeAll();
            revalidate();
        }
    }
}
