/*
 * Lets the user find people by user group and by name prefix, pick one or more from a checkbox
 * list, and confirm with OK. The constructor first loads the groups, from a local cache or a table
 * query, because the group picker is filled from that list. The search button builds a SQL WHERE
 * clause, which may need a synchronous lookup of a group's members through buildGroupFilter, and
 * then runs the GetPerson service asynchronously; its callback builds one row per person with a
 * checkbox labelled by the user id. The OK button checks the selection against singleSelect and
 * sets selectionState to 1, which callers read through getSelectionState alongside
 * getSelectedUserIds.
 */
package app.notification;

import app.admission.StatusPanel;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceCallback;
import api.ServiceError;
import api.ServiceException;
import api.Session2;

import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import toast.Toast;

import com.iw.mobile.IwMobileApp;

import ui.TextField;
import ui.Button;
import ui.Button2;
import ui.CheckBox;
import ui.Panel;
import ui.Application;
import ui.Font;
import ui.Screen;

import layouts.GridLayout;

import picker.DatePicker;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UserSearchDialog extends StatusPanel
{
    
//--------------------------------------------------------------------------------------------------------------//
//-- INICIO PROPRIEDADES --------------------------------------------------------------------------- DECLARAÇÃO--//
//--------------------------------------------------------------------------------------------------------------//
    
    //-- PRIVATE --//
        private final Button okButton;
        private final Button searchButton;
        private TextField nameField;
        private DatePicker groupCombo;
        private Panel resultPanel;
        
        /**
         * Groups loaded by loadUserGroups; createGroupCombo and buildGroupFilter both read it, so
         * it must be filled before the picker is built.
         */
        private ArrayList<NotificationUserGroup> userGroups;

        // Retorno service call
        private Map<String, RecordSet> searchResult;

        Session2 session;
    
    //-- PROPRIEDADES TRANSIENTES --//
        public final int unselectedValue = -1;
        private int selectionState = unselectedValue;
        /**
         * When true, the OK button rejects more than one checked user.
         */
        private boolean singleSelect;

//--------------------------------------------------------------------------------------------------------------//
//-- FIM PROPRIEDADES ----------------------------------------------------------------------------- DECLARAÇÃO--//
//--------------------------------------------------------------------------------------------------------------//
    
    
//--------------------------------------------------------------------------------------------------------------//
//-- INICIO  CONSTRUTORES E INICIALIZADORES -------------------------------------------------------- DECLARAÇÃO--//
//--------------------------------------------------------------------------------------------------------------//
    
    public UserSearchDialog(Session2 session, String title)
    {
        singleSelect = false;
        this.session = session;

        Bb(title);

        // Must run before createGroupCombo, which builds the picker's entries from userGroups.
        loadUserGroups();

        okButton = createOkButton();
        searchButton = createSearchButton();
        groupCombo = createGroupCombo();  
        initNameField();  
        
        // The filter area holds the group row, the name row and a caption for the result list.
        Panel filterPanel = new Panel(new GridLayout(2, 1));

        Panel filterPanel2 = new Panel(new layouts.BorderLayout());
        filterPanel2.v2().K0(styles.Border.D(1));
        filterPanel2.v2().d1(5, 5, 5, 5);

        
        Button2 lblGroupCombo = new Button2("Grupo");
        filterPanel2.j7("West", lblGroupCombo);
        filterPanel2.j7("Center", groupCombo);

        filterPanel.i7(filterPanel2);

        Panel filterPanel3 = new Panel(new layouts.BorderLayout());
        filterPanel3.v2().K0(styles.Border.D(1));
        filterPanel3.v2().d1(5, 10, 5, 5);
        
        Button2 lblNameCombo = new Button2("Nome");
        filterPanel3.j7("West", lblNameCombo);
        filterPanel3.j7("Center", nameField);

        filterPanel.i7(filterPanel3);

        filterPanel.i7(new Button2("Lista de usuários:"));

        // Result rows are added here by the search callback; the OK button and getSelectedUserIds
        // expect each row's first child to be its checkbox.
        resultPanel = new Panel(layouts.BoxLayout.u());
        resultPanel.b9(true);

        okButton.B5(true);

        Panel buttonPanel = new Panel(new GridLayout(1, 2));

        buttonPanel.i7(searchButton);
        buttonPanel.i7(okButton);

        V8(new layouts.BorderLayout());
        j7("North", filterPanel);
        j7("Center", resultPanel);
        j7("South", buttonPanel);
    }
    
    
//--------------------------------------------------------------------------------------------------------------//
//-- FIM CONSTRUTORES ----------------------------------------------------------------------------- DECLARAÇÃO--//
//--------------------------------------------------------------------------------------------------------------//


//--------------------------------------------------------------------------------------------------------------//
//-- INICIO  MÉTODOS PROTECTED E PRIVATE ---------------------------------------------------------- DECLARAÇÃO--//
//--------------------------------------------------------------------------------------------------------------//
        
    private void search() {

        // Clears earlier results first, so an early return below leaves an empty list and never
        // calls the service.
        resultPanel.B8();
        resultPanel.o();

        Record dataRecord = new Record();
        // The PERSONTYPE value 4 is sent unchanged with every search.
        dataRecord.add(new DataField("PERSONTYPE", "Integer", new Integer(4)));

        String filter = "";

        String and = "";

        // A group filter is built only when the picker's value is non-null and non-blank after
        // trimming; if the chosen group has no members or the lookup fails, the search stops here.
        if(groupCombo.T8() != null && groupCombo.T8().trim().length() > 0) {
            filter = buildGroupFilter();

            if(filter.length() == 0)
                return;

            and = " and ";
        }

        // Aspas simples escapadas para a clausula SQL
        if(nameField.B7().length() > 0)
            filter += and + " Name like '" + nameField.B7().replace("'", "''") + "%'";

        // Validar filtros
        if(filter.length() == 0) {
            // With neither a group nor a name, no search is run.
            return;
        }

        dataRecord.add(new DataField("WHERE", "String", filter));

        RecordSet servicePageRecordSet = new RecordSet();
        servicePageRecordSet.add(dataRecord);

        // INPUT
        Map<String, Object> data = new HashMap<>();
        data.put("rsFilter", servicePageRecordSet);
        data.put("rsInput", new RecordSet());
        data.put("OrderBy", "NAME");

        // CALLBACK
        ServiceCallback callback = new ServiceCallback<Map<String, RecordSet>>(){

            @Override
            public void onSuccess(Map<String, RecordSet> data) {

                // Removes the loading rows added by showLoading before the results are listed.
                resultPanel.B8();
                RecordSet list = null;
                searchResult = data;

                // RESULT
                if(searchResult != null) {
                    list = searchResult.get("rsResult");

                    // LIST
                    for(Record record : list.records) {

                        // The user id becomes the checkbox label, which getSelectedUserIds later
                        // collects; the name is shown beside it as "Nome: <name>".
                        String cod = record.getField("IDUSER").getString().toString();
                        String name = record.getField("NAME").getString().toString();

                        String desc = "Nome: " + name;

                        Panel row = new Panel(new layouts.BoxLayout(2));
                        row.i7(new CheckBox(cod));
                        
                        Button2 btText = new Button2(desc);
                        row.i7(btText);
                        row.v2().K0(styles.Border.D(1));
                        resultPanel.d7(row);
                    }
                }

                // An empty or missing result shows a short message; failures while showing it are
                // ignored so they cannot stop the refresh below.
                if(searchResult == null || list == null || list.records.size() == 0) {
                    try {
                        Toast.make(IwMobileApp.getInstance().getPayload(), "Nenhum registro retornado", 0).show(); 
                    } catch (Exception e) {
                    }
                }

                Y9().Q7();

            }

            @Override
            public void onError(ServiceError error) {
                // On error the message is shown, earlier results are dropped and the list is left
                // empty.
                MessageBox.show(MessageType.ERROR, DialogOptions.OK, error.getMessage());    
                searchResult = null;
                resultPanel.B8();
                Y9().Q7();
            }

        };

        // The loading rows appear at once; the asynchronous call below replaces them from its
        // callback.
        showLoading();

        // CALL
        try {
            Toast.make(IwMobileApp.getInstance().getPayload(), "Buscando Dados Servidor ...", 1).show(); 
        } catch (Exception e) {
        }

        // Runs asynchronously, so search returns before results arrive and the panel is updated
        // only from onSuccess or onError.
        session.callAsync("BOGetGlbConfig", "MtsGetCfgGlobal", "GetPerson", data, callback);
    }

    /**
     * Replaces the result list with a blank label and the animated Running.gif resource; if
     * reading it fails, the message is printed and the list stays empty.
     */
    private void showLoading() {
    try {
        resultPanel.B8();

        InputStream gif = Application.f0().m0(Screen.class, "/Running.gif");   

        Panel loadingPanel = layouts.BoxLayout.n(new Button2(" "), new widgets.GifPanel(util.IOUtils.i0(gif, 1177720)));

        resultPanel.i7(loadingPanel);
    }
    catch (IOException ioex) {
     
        System.out.println(ioex.getMessage());
    }

    o();  

    }
        
//--------------------------------------------------------------------------------------------------------------//
//-- FIM MÉTODOS PROTECTED E PRIVATE -------------------------------------------------------------- DECLARAÇÃO--//
//--------------------------------------------------------------------------------------------------------------//  


//--------------------------------------------------------------------------------------------------------------//
//-- INICIO  SETERS E GETERS ----------------------------------------------------------------------- DECLARAÇÃO--//
//--------------------------------------------------------------------------------------------------------------//

    private Button createOkButton() {
        // Validates the checked rows when OK is pressed: with singleSelect a second checked row
        // shows a warning and stops the scan, and no checked row shows another warning; only a
        // valid selection sets selectionState to 1.
        final Button button = new Button(translate("OK"));
        button.t(new events.ActionListener() {
            @Override
            public void actionPerformed(events.ActionEvent evt) {
                
                boolean valid = true;
                boolean selected = false;

                for(int a = 0; a < resultPanel.X7(); a++) {

                    Object first = ((Panel)resultPanel.V7(a)).V7(0);
                    // Rows whose first child is not a checkbox, such as the loading row, are
                    // skipped.
                    if(!(first instanceof CheckBox))
                        continue;

                    CheckBox chk = (CheckBox)first;

                    if(chk.f8() && selected && singleSelect) {
                            valid = false;
                            MessageBox.show(MessageType.ATTENTION, DialogOptions.OK, "Selecione um único usuário.");
                            break;
                    }

                    if(chk.f8()) {
                        selected = true;
                    }

                }

                if(!selected) {
                    valid = false;
                    MessageBox.show(MessageType.ATTENTION, DialogOptions.OK, "Selecione pelo menos um usuário.");
                }

                if(!valid)
                    return;

                // Callers read this through getSelectionState to tell a confirmed choice from the
                // initial -1.
                selectionState = 1;

                Application.f0().Q().U9().g(null);
            }
        });
        
        return button;
    }

    private Button createSearchButton() {
        final Button button = new Button(translate("PESQUISAR"));
        button.t(new events.ActionListener() {
            @Override
            public void actionPerformed(events.ActionEvent evt) {
                search();
            }
        });
        
        return button;
    }

    /**
     * Uses the group names in userGroups order; with no groups a single blank entry is used, which
     * search treats as no group filter.
     */
    private DatePicker createGroupCombo() {
        final DatePicker combo = new DatePicker();
        combo.v2().S0(Font.B(64, 0, 0));

        ArrayList<String> names = new ArrayList<>();

        for(NotificationUserGroup group : userGroups) {
            names.add(group.getName());
        }

        if(userGroups != null && !userGroups.isEmpty()) 
            combo.m9((String[])names.toArray(new String[names.size()]));
        else  {
            combo.m9(" ");
            combo.k9(0);
        }

        return combo;
    }

    private void initNameField() {
        nameField = new TextField();
        nameField.l1().K0(styles.Border.E(1, 0));
        nameField.l1().S0(Font.B(64, 0, 0));
        nameField.f8(true);

    }

    /**
     * Reads the groups from the local cache under notification_usergroup; on a miss it queries
     * IFRMSGUSERGROUP ordered by NAME and caches the list. Any exception is shown as an error and
     * leaves userGroups as it was when the exception was thrown.
     */
    private void loadUserGroups() {

        try {
            userGroups = (ArrayList<NotificationUserGroup>)storage.LocalCache.h().k("notification_usergroup");
            if(userGroups == null) {
                userGroups = new ArrayList<NotificationUserGroup>();

                RecordSet record = queryTable("IFRMSGUSERGROUP", new RecordSet(), "NAME");
        
                if(record != null) {   
                    for(Record row : record.records) {
                        userGroups.add(new NotificationUserGroup((Long)row.getField("id").getValue(), row.getField("name").getString()));
                    }
                }

                // A failed query returns null and is not cached, so the next dialog tries again;
                // an empty result is cached as an empty list.
                if(record != null)
                    storage.LocalCache.h().l("notification_usergroup", userGroups);
            }

        } catch (Exception e) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage()); 
        }
    }
        
    //--- GETERS ---//
        public String getSelectedUserIds() {
            // Joins the checked rows' user ids with commas and removes the trailing comma, so
            // "u1,u2," becomes "u1,u2"; with nothing checked it returns an empty string.
            String userIds = "";

            for(int a = 0; a < resultPanel.X7(); a++) {

                Panel row = (Panel)resultPanel.V7(a);

                CheckBox chk = (CheckBox)row.V7(0);

                if(chk.f8())
                    userIds += chk.g7() + ",";
            }
 
            if(userIds.length() > 0)
                return userIds.substring(0,userIds.length() - 1);
            else
                return userIds;
        }

        public void setSingleSelect(boolean singleSelect) {
          this.singleSelect = singleSelect;
        }

        /**
         * Reads a table synchronously through the GetRecord service and returns its rsResult set;
         * on ServiceException it shows the error and returns null.
         */
        public RecordSet queryTable(String tableName, RecordSet rsFilter, String orderBy) {

            // INPUT
            Map<String, Object> inputFields = new HashMap<>();
            inputFields.put("TableName", tableName);
            inputFields.put("rsFilter", rsFilter);
            inputFields.put("rsInput", new RecordSet());
            inputFields.put("OrderBy", orderBy);
            inputFields.put("Security", 0);

            // CALL
            try {
                Map<String, RecordSet> response = session.call("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecord", inputFields);
                // RECORDSET
                return response.get("rsResult");
            } catch (ServiceException e) {
                MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getError().getMessage());
                return null;
            }

        }

        public int getSelectionState() {
          return selectionState;
        }

        /**
         * Returns "IDUser in (...)" listing the members of the chosen group, or "" when no group
         * is chosen, the group has no members or the call fails; search treats "" as a reason to
         * stop.
         */
        public String buildGroupFilter() {

            try {

                String filter = "";
                Long idusergroup = null;

                if(groupCombo.T8() != null && groupCombo.T8().trim().length() > 0) {

                    String group = groupCombo.T8();
                    // The first group whose name matches ignoring case is used; if none matches, a
                    // null group id is sent as the filter.
                    for(NotificationUserGroup ug : userGroups) {
                        if(ug.getName().equalsIgnoreCase(group)) {
                            idusergroup = ug.getId();
                            break;
                        }
                    }

                }

                DataField idUserGroup = new DataField("IDUSERGROUP", "Long", idusergroup);
                Record recordFilter = new Record();
                recordFilter.add(idUserGroup);

                RecordSet servicePageRecordSet = new RecordSet();
                servicePageRecordSet.add(recordFilter);

                // INPUT
                Map<String, Object> data = new HashMap<>();
                data.put("TableName", "IFRMSGUSERGRPITEM");
                data.put("rsFilter", servicePageRecordSet);
                data.put("rsInput", new RecordSet());
                data.put("OrderBy", "IDUSER");
                data.put("Security", 0);

                // CALL
                searchResult = session.call("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecord", data);

                // RESULT
                if(searchResult != null) {
                    RecordSet rsResult = searchResult.get("rsResult");

                    String idUsers = "";

                    for(Record rc : rsResult.records) {
                        
                        // Each id is quoted with single quotes doubled, so ids u1 and u2 give
                        // 'u1','u2', and the trailing comma is dropped below.
                        idUsers += "'" + rc.getField("IDUSER").getString().toString().replace("'", "''") + "',";
                    }

                    if(idUsers.length() > 0)
                        filter = "IDUser in (" + idUsers.substring(0,idUsers.length() - 1) + ")";
                }

                return filter;
            } catch (ServiceException e) {
                MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getError().getMessage());
                return "";
            }
        }
                   
//--------------------------------------------------------------------------------------------------------------//
//-- FIM SETERS E GETERS -------------------------------------------------------------------------- DECLARAÇÃO--//
//--------------------------------------------------------------------------------------------------------------//      
}
