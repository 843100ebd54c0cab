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
import app.ui.Toast;

import com.iw.mobile.IwMobileApp;

import h1.a1_2;
import h1.g_2;
import h1.h0_2;
import h1.l_2;
import h1.r_2;
import h1.u_2;
import h1.x_2;
import h1.z_2;

import m1.d_2;

import q1.k_2;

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
        private final g_2 okButton;
        private final g_2 searchButton;
        private a1_2 nameField;
        private k_2 groupCombo;
        private r_2 resultPanel;
        
        private ArrayList<NotificationUserGroup> userGroups;

        // Retorno service call
        private Map<String, RecordSet> searchResult;

        Session2 session;
    
    //-- PROPRIEDADES TRANSIENTES --//
        public final int unselectedValue = -1;
        private int selectionState = unselectedValue;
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

        loadUserGroups();

        okButton = createOkButton();
        searchButton = createSearchButton();
        groupCombo = createGroupCombo();  
        initNameField();  
        
        r_2 filterPanel = new r_2(new d_2(2, 1));

        r_2 filterPanel2 = new r_2(new m1.a_2());
        filterPanel2.v2().K0(o1.a_2.D(1));
        filterPanel2.v2().d1(5, 5, 5, 5);

        
        h0_2 lblGroupCombo = new h0_2("Grupo");
        filterPanel2.j7("West", lblGroupCombo);
        filterPanel2.j7("Center", groupCombo);

        filterPanel.i7(filterPanel2);

        r_2 filterPanel3 = new r_2(new m1.a_2());
        filterPanel3.v2().K0(o1.a_2.D(1));
        filterPanel3.v2().d1(5, 10, 5, 5);
        
        h0_2 lblNameCombo = new h0_2("Nome");
        filterPanel3.j7("West", lblNameCombo);
        filterPanel3.j7("Center", nameField);

        filterPanel.i7(filterPanel3);

        filterPanel.i7(new h0_2("Lista de usuários:"));

        resultPanel = new r_2(m1.b_2.u());
        resultPanel.b9(true);

        okButton.B5(true);

        r_2 buttonPanel = new r_2(new d_2(1, 2));

        buttonPanel.i7(searchButton);
        buttonPanel.i7(okButton);

        V8(new m1.a_2());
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

        resultPanel.B8();
        resultPanel.o();

        Record dataRecord = new Record();
        dataRecord.add(new DataField("PERSONTYPE", "Integer", new Integer(4)));

        String filter = "";

        String and = "";

        if(groupCombo.T8() != null && groupCombo.T8().trim().length() > 0) {
            filter = buildGroupFilter();

            if(filter.length() > 0)
                and = " and ";
        }

        // Aspas simples escapadas para a clausula SQL
        if(nameField.B7().length() > 0)
            filter += and + " Name like '" + nameField.B7().replace("'", "''") + "%'";

        // Validar filtros
        if(filter.length() == 0) {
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

                resultPanel.B8();
                RecordSet list = null;
                searchResult = data;

                // RESULT
                if(searchResult != null) {
                    list = searchResult.get("rsResult");

                    // LIST
                    for(Record record : list.records) {

                        String cod = record.getField("IDUSER").getString().toString();
                        String name = record.getField("NAME").getString().toString();

                        String desc = "Nome: " + name;

                        r_2 row = new r_2(new m1.b_2(2));
                        row.i7(new l_2(cod));
                        
                        h0_2 btText = new h0_2(desc);
                        row.i7(btText);
                        row.v2().K0(o1.a_2.D(1));
                        resultPanel.d7(row);
                    }
                }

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
                MessageBox.show(MessageType.ERROR, DialogOptions.OK, error.getMessage());    
                searchResult = null;
            }

        };

        showLoading();

        // CALL
        try {
            Toast.make(IwMobileApp.getInstance().getPayload(), "Buscando Dados Servidor ...", 1).show(); 
        } catch (Exception e) {
        }

        session.callAsync("BOGetGlbConfig", "MtsGetCfgGlobal", "GetPerson", data, callback);
    }

    private void showLoading() {
    try {
        resultPanel.B8();

        InputStream gif = u_2.f0().m0(z_2.class, "/Running.gif");   

        r_2 loadingPanel = m1.b_2.n(new h0_2(" "), new j0.i_2(p0.a_2.i0(gif, 1177720)));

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

    private g_2 createOkButton() {
        final g_2 button = new g_2(translate("OK"));
        button.t(new j1.b_2() {
            @Override
            public void g(j1.a_2 evt) {
                
                boolean valid = true;
                boolean selected = false;

                for(int a = 0; a < resultPanel.X7(); a++) {

                    l_2 chk = (l_2)((r_2)resultPanel.V7(a)).V7(0);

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

                selectionState = 1;

                u_2.f0().Q().U9().g(null);
            }
        });
        
        return button;
    }

    private g_2 createSearchButton() {
        final g_2 button = new g_2(translate("PESQUISAR"));
        button.t(new j1.b_2() {
            @Override
            public void g(j1.a_2 evt) {
                search();
            }
        });
        
        return button;
    }

    private k_2 createGroupCombo() {
        final k_2 combo = new k_2();
        combo.v2().S0(x_2.B(64, 0, 0));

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
        nameField = new a1_2();
        nameField.l1().K0(o1.a_2.E(1, 0));
        nameField.l1().S0(x_2.B(64, 0, 0));
        nameField.f8(true);

    }

    private void loadUserGroups() {

        try {
            userGroups = (ArrayList<NotificationUserGroup>)t0.w_2.h().k("notification_usergroup");
            if(userGroups == null) {
                userGroups = new ArrayList<NotificationUserGroup>();

                RecordSet record = queryTable("IFRMSGUSERGROUP", new RecordSet(), "NAME");
        
                if(record != null) {   
                    for(Record row : record.records) {
                        userGroups.add(new NotificationUserGroup((Long)row.getField("id").getValue(), row.getField("name").getString()));
                    }
                }

                t0.w_2.h().l("notification_usergroup", userGroups);
            }

        } catch (Exception e) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage()); 
        }
    }
        
    //--- GETERS ---//
        public String getSelectedUserIds() {
            String userIds = "";

            for(int a = 0; a < resultPanel.X7(); a++) {

                r_2 row = (r_2)resultPanel.V7(a);

                l_2 chk = (l_2)row.V7(0);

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

        public String buildGroupFilter() {

            try {

                String filter = "";
                Long idusergroup = null;

                if(groupCombo.T8() != null && groupCombo.T8().trim().length() > 0) {

                    String group = groupCombo.T8();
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
                        
                        idUsers += "'" + rc.getField("IDUSER").getString().toString().replace("'", "''") + "',";
                    }

                    if(idUsers.length() > 0)
                        filter = "IDUser in (" + idUsers.substring(0,idUsers.length() - 1) + ")";
                }

                return filter;
            } catch (ServiceException e) {
                return "";
            }
        }
                   
//--------------------------------------------------------------------------------------------------------------//
//-- FIM SETERS E GETERS -------------------------------------------------------------------------- DECLARAÇÃO--//
//--------------------------------------------------------------------------------------------------------------//      
}
