/*
 * Builds a form for answering a received notification and sends the answer through the session's
 * AddNotification service. The constructor runs initComponents before buildUi, because the layout
 * places sendButton and patientField, which must already exist by then. loadData stores the
 * original message map and the id-to-name maps for groups and subjects, then fillFields prefills
 * sender, group, subject and the quoted original text from them. The send button runs
 * sendNotification, which checks the text and priority, builds one record from the form, the
 * stored message map and optional reply data, and calls the service synchronously.
 */
package app.notification;

import app.admission.StatusPanel;
import app.model.DialogFactory;
import app.pdf.CalendarField;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceException;
import api.Session2;

import com.iw.mobile.IwMobileApp;

import ui.TextField;
import ui.Button;
import ui.Button2;
import ui.CheckBox;
import ui.Action;
import ui.Panel;
import ui.Dialogs;
import ui.Application;
import ui.Font;
import ui.Screen;

import picker.DatePicker;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class NotificationComposer extends StatusPanel {

//--- PROPRIEDADES PACKAGE ---//
    
    Session2 session;
    
//--- PROPRIEDADES PRIVADAS ---//
    
        private TextField senderField;
        private TextField spareField;
        private TextField referenceField;
        private TextField hiddenField;
        private TextField patientField;
        private TextField dateField;
        private TextField originalTextField;
        private Button2 editButton;
        private DatePicker trafficLightCombo;
        private CheckBox signedLabel;
        /**
         * Maps a user group id, as read from the message's IDUSERGROUP value, to the group name
         * shown in groupField.
         */
        private HashMap groupNames;
        /**
         * Maps the message's IDSUBJECT value to a subject name used for referenceField and as the
         * subject text.
         */
        private HashMap subjectNames;

        private DialogFactory.EditDialog messageTextArea;

        private DialogFactory.InputDialog userField;
        private DialogFactory.ToggleDialog signCheckBox;
        private DialogFactory.InputDialog groupField;
        private DialogFactory.InputDialog ccField;
        private DialogFactory.InputDialog subjectField;
        private DialogFactory.MapSelectDialog priorityCombo;
        private CalendarField scheduledDateField;
        
        protected Panel mainPanel;

        private DialogFactory componentFactory = new DialogFactory();

        /**
         * When it holds at least one record and the message has a reference id, sendNotification
         * appends the first record's fields to the outgoing record.
         */
        private RecordSet replyData;
        /**
         * Original message values keyed by upper-case column names such as IDSENDERUSER, DATEMSG
         * and MSGTEXT; it must be set through loadData before fillFields or sendNotification read
         * it.
         */
        private HashMap messageData;
        private Button sendButton;
        
        private int backgroundColor = 0xD3D3D3;

    
//--- CONSTRUTORES ---//
    
        public NotificationComposer(Session2 session, String title) {
            Bb(title);

            this.session = session;

            IwMobileApp.getInstance().showDebugMenu(this, 1);
            b9(false);
            // Order matters: initComponents creates the fields and buttons that buildUi places, so
            // swapping these two calls would put null components into the layout.
            initComponents();
            buildUi();
            afterInit();

        }

        /**
         * Any exception during layout is caught and shown as an error dialog, so a failure here
         * leaves a partly built form instead of ending the constructor.
         */
        private void buildUi(){

            try {

                Panel headPanel = new Panel(new layouts.BorderLayout());
                // The send button is the only child of the bottom panel, which is placed at the
                // south edge of the outer panel at the end of this method.
                headPanel.j7("Center", sendButton);
                
                mainPanel = new Panel(layouts.BoxLayout.u());
                mainPanel.b9(true);

                userField = componentFactory.createInputDialogWithAction("Usuário", true, true, false, null);
                userField.l1().n1((byte) 2);
                userField.l1().d1(2, 0, 2, 2);
                userField.B5(false);
                mainPanel.i7(userField);

                groupField = componentFactory.createInputDialogWithAction("Grupo", true, true, false, null);
                groupField.l1().n1((byte) 2);
                groupField.l1().d1(2, 0, 2, 2);
                groupField.B5(false);
                mainPanel.i7(groupField);

                ccField = componentFactory.createInputDialogWithAction("CC", true, true, false, null);
                ccField.l1().n1((byte) 2);
                ccField.l1().d1(2, 0, 2, 2);
                ccField.B5(false);
                mainPanel.i7(ccField);

                // The priority choices come from the K_GLB_PRIORITY key, and sendNotification
                // turns the selected position into the Priority value.
                priorityCombo = componentFactory.createDialog(session, "Prioridade", "K_GLB_PRIORITY", true);
                priorityCombo.l1().n1((byte) 2);
                priorityCombo.l1().d1(2, 0, 2, 2);
                mainPanel.i7(priorityCombo);


                // The patient row is built here but is not added to mainPanel or to the outer
                // panel in the code below.
                Panel patientPanel = new Panel(new layouts.BorderLayout());
                patientPanel.v2().K0(styles.Border.D(1));
                patientPanel.v2().d1(5, 5, 5, 5);
                
                Button2 patientLabel = new Button2("Paciente");
                patientPanel.j7("West", patientLabel);
                patientPanel.j7("Center", patientField);


                subjectField = componentFactory.createInputDialogWithAction("Assunto", true, true, false, null);
                subjectField.l1().n1((byte) 2);
                subjectField.l1().d1(2, 0, 2, 2);
                subjectField.B5(false);
                mainPanel.i7(subjectField);

                signCheckBox = componentFactory.createToggleDialog("Assinar", true, false);
                signCheckBox.l1().n1((byte) 2);
                signCheckBox.l1().d1(2, 0, 2, 2);
                signCheckBox.B5(false);
                mainPanel.i7(signCheckBox);

                scheduledDateField = new CalendarField("Data Programada", null, 1, false);
                scheduledDateField.l1().n1((byte) 2);
                scheduledDateField.l1().d1(2, 0, 2, 2);
                mainPanel.i7(scheduledDateField);

                // The text editor is prefilled by fillFields with the quoted original message, and
                // sendNotification requires it to be non-empty.
                messageTextArea = componentFactory.createEditDialog("Texto", true);
                messageTextArea.l1().n1((byte) 2);
                messageTextArea.l1().d1(2, 0, 2, 2);
                mainPanel.i7(messageTextArea);

                Panel mainPanel2 = Y9();
                mainPanel2.V8(new layouts.BorderLayout());

                // The field list fills the center and the send button sits below it.
                mainPanel2.j7("Center", mainPanel);
                mainPanel2.j7("South", headPanel);
            }
            catch (Exception e) {
                Dialogs.Kc("Erro", e.getMessage(), "OK", null);
            }
        }

        /**
         * Shows a text-editing dialog preloaded with originalTextField's content; the screen
         * current before the dialog opens is captured so the back action works on it afterwards.
         */
        private void openEditor() {
            final Screen screen = Application.f0().Q();
            final MessageDialog dialog = new MessageDialog(session, "Edição de Texto");
            dialog.setText(originalTextField.B7());
            dialog.Ib();
            
            final String back = translate("TT_Back");
            
            dialog.kb(new Action(back) {
                @Override
                public void g(events.ActionEvent evt) {
                    // A result of -1 leaves originalTextField unchanged; any other result copies
                    // the edited text back into it.
                    if (dialog.getResult() != -1) {
                        originalTextField.p8(dialog.getText());
                        originalTextField.a9(0);
                        originalTextField.o();
                    }
                    
                    screen.Kb();
                }
            });
        }

        private void afterInit() {
            /* IMPLEMENT: Executado após a inicialização dos componentes */
        }

        /**
         * Creates the components that buildUi and fillFields expect to exist, so it must run
         * before both.
         */
        private void initComponents() {  
            /* IMPLEMENT: Inicialização de componentes */        
            initSenderField(); 

            initSpareField();

            initReferenceField();

            initHiddenField();

            initPatientField();

            initDateField();

            initOriginalText();
           
            trafficLightCombo = createStatusCombo();
            signedLabel = createSignedLabel();
            editButton   = createEditButton();
            sendButton = createSendButton();
        }  

        /**
         * Checks run in order, and the first failure shows an error and returns without calling
         * the service: empty text first, then a missing priority. Only ServiceException is caught,
         * so messageData must already have been set through loadData.
         */
        private void sendNotification() {

            try {

                // VALIDATE
                if(messageTextArea.getText().length() <= 0) {
                    Dialogs.Kc("Erro", "A notificação não contem texto", "OK", null);
                    return;
                }

                Integer priority = null;

                // The selected position maps directly to the priority: 0 gives 0, 1 gives 1 and
                // any higher position gives 2; with nothing selected (-1) priority stays null and
                // the form is rejected.
                if(priorityCombo.getSelectedIndex() != -1) {

                    if(priorityCombo.getSelectedIndex() == 0){
                        priority = new Integer(0);
                    }
                    else if(priorityCombo.getSelectedIndex() == 1){
                        priority = new Integer(1);
                    }
                    else {
                        priority = new Integer(2);
                    }
                }

                if(priority == null) {
                    Dialogs.Kc("Erro", "Selecione a prioridade", "OK", null);
                    return;
                }

                // FIELDS
                // 1 - IDSenderUser
                String sender = session.getUserId();
                // The answer is addressed back to the original sender: IDTargetUser is filled from
                // the message's IDSENDERUSER value, while the current session user becomes
                // IDSenderUser.
                DataField IDSenderUser = new DataField("IDSenderUser", "String", sender);
                // 2 - IDTargetUser
                DataField IDTargetUser = new DataField("IDTargetUser", "String", (String)messageData.get("IDSENDERUSER"));
                // 3 - IDUserGroup
                DataField idUserGroup = new DataField("IDUserGroup", "Long", (Long)messageData.get("IDUSERGROUP"));
                // 4 - CC
                DataField cc = new DataField("CC", "String", ccField.getText().length() > 0 ? ccField.getText() : null);
                // 5 - Priority
                DataField priorityRef = new DataField("Priority", "Integer", priority);
                // Classification, IDSubject and Programmed are always sent as null, and CC is sent
                // as null when ccField is empty.
                DataField classification = new DataField("Classification", "Integer", null);
                // 6 - IDMsgEntityType
                DataField entityType = new DataField("IDMsgEntityType", "Long", (Long)messageData.get("IDMSGENTITYTYPE"));
                // 7 - IDReference
                DataField IDReference = new DataField("IDReference", "Long", (Long)messageData.get("IDREFERENCE"));
                
                // 8 - IDSubject
                DataField IDSubject = new DataField("IDSubject", "Long", null);
                // The subject is built here but not added to the record; it reaches the service
                // only as the first line of TEXT, with a blank line between it and the message
                // body.
                DataField subjectText = new DataField("Subject", "String", subjectField.getText());
                // 9 - SignedMessage
                DataField isSigned = new DataField("SignedMessage", "Integer", signCheckBox.isSelected() ? Integer.valueOf(1) : Integer.valueOf(0));
                // 10 - Programmed
                DataField programmed = new DataField("Programmed", "Integer", null);
                // 11 - DateMsg
                DataField DateMsg = new DataField("DateMsg", "Date", (Date)messageData.get("DATEMSG"));
                // 12 - Text
                DataField text = new DataField("TEXT", "String", subjectField.getText() + "\n\n" + messageTextArea.getText());

                // RECORD
                Record dataRecord = new Record();
                // Fields are added in this order, so Classification comes before Priority even
                // though the numbered comments above list them the other way round.
                dataRecord.add(IDSenderUser);
                dataRecord.add(IDTargetUser);
                dataRecord.add(idUserGroup);
                dataRecord.add(cc);
                dataRecord.add(classification);
                dataRecord.add(priorityRef);
                dataRecord.add(entityType);
                dataRecord.add(IDReference);
                dataRecord.add(IDSubject);
                dataRecord.add(isSigned);
                dataRecord.add(programmed);
                dataRecord.add(DateMsg);
                dataRecord.add(text);

                // REPLY - campos adicionais da resposta
                if(replyData != null && !replyData.records.isEmpty() && IDReference.getValue() != null) {
                    // Reply fields are added only when the message has a non-null IDREFERENCE, and
                    // only from the first reply record; they follow the thirteen fields already
                    // added.
                    Record replyRecord = replyData.records.get(0);
                    for(int a = 0; a < replyRecord.fields.size(); a++) {
                        dataRecord.add(replyRecord.fields.get(a));
                    }
                }
                
                // RECORDSET - INPUT
                RecordSet inputSet = new RecordSet();
                // The service receives a record set holding this single record under rsInput.
                inputSet.add(dataRecord);

                // INPUT
                Map<String, Object> data = new HashMap<>();
                data.put("rsInput", inputSet);
                data.put("Security", 0);

                // CALL
                session.call("BOSetIfrExec", "MtsSetExeMessage", "AddNotification", data);
                
                // The confirmation shows only after the call returns without a ServiceException.
                Dialogs.Kc("Mensagem", "Notificação enviada", "OK", null);
                Application.f0().Q().U9().g(null);

            } catch (ServiceException e) {
                Dialogs.Kc("Erro", e.getError().getMessage(), "OK", null);
            }
        }

        /**
         * Prefills the form from messageData, groupNames and subjectNames, which loadData sets
         * just before calling it. Missing values are read as null and either skipped or shown as
         * empty text.
         */
        private void fillFields() {


            // Message Data
            String user;
            String date;
            String str  = "\n\n------ Mensagem Original  ------\n";
            String sugestao;

            ArrayList<Record> records = new ArrayList<>();

            // A missing DATEMSG shows an empty date; otherwise it is formatted with the app's
            // date-time formatter.
            date = (messageData.get("DATEMSG") != null ? IwMobileApp.getInstance().formatDateTime((Date)messageData.get("DATEMSG")) : "");

            user = (String)messageData.get("IDSENDERUSER");
            user = (user == null ? "" : user.trim());

            String idTargetUser = (String)messageData.get("IDTARGETUSER");
            Long idUserGroup = (Long)messageData.get("IDUSERGROUP");
            Integer signedMessage = (Integer)messageData.get("SIGNEDMESSAGE");
            Integer programmed = (Integer)messageData.get("PROGRAMMED");
            // The reference and subject lookups below use the message's IDSUBJECT value, not
            // IDREFERENCE.
            Long idReference = (Long)messageData.get("IDSUBJECT");

            String text;

            // The body is a separator header followed by MSGTEXT, or by USERTEXT when MSGTEXT is
            // null, or by the header alone when both are missing.
            if(messageData.get("MSGTEXT") != null) {
                text = str + (String)messageData.get("MSGTEXT");        
            }
            else {
                if(messageData.containsKey("USERTEXT") && messageData.get("USERTEXT") != null)
                    text = str + (String)messageData.get("USERTEXT");  
                else
                    text = str;
            }

            // Any TEXTACTION is appended under its own heading after the quoted text.
            if(messageData.get("TEXTACTION") != null) {
                text = text + "\n\nAções Tomadas (IwMobile)\n\n" + (String)messageData.get("TEXTACTION");
            }

            senderField.p8(user);
            userField.setText(user);

            // With no group id, groupField keeps whatever text it already had.
            if(idUserGroup != null) 
                groupField.setText((String)groupNames.get(idUserGroup));

            if(idReference != null) {
                referenceField.p8((String)subjectNames.get(idReference));
                referenceField.a9(0);

                subjectField.setText((String)subjectNames.get(idReference));
            }
            else {

                // Without a subject id, the subject is taken from the first line of USERTEXT. For
                // example, "Assunto: Exame\nDetalhes" gives "Assunto: Exame", whose first 9
                // characters are dropped to give "RE: Exame"; "Pedido\n..." gives "RE: Pedido",
                // and a missing USERTEXT gives "RE: ".
                sugestao = "";

                if(messageData.containsKey("USERTEXT") && (String)messageData.get("USERTEXT") != null) 
                    sugestao = (String)messageData.get("USERTEXT");  

                if(sugestao != null) {
                    int inicio = sugestao.indexOf("\n");
                    if(inicio != -1)
                        sugestao = sugestao.substring(0,inicio);
                }

                if(sugestao != null && !sugestao.startsWith("Assunto"))
                    sugestao = "RE: " + sugestao;
                else if(sugestao != null)
                    sugestao = "RE: " + sugestao.substring(Math.min(9, sugestao.length()), sugestao.length());

                subjectField.setText(sugestao);
            }

            referenceField.o();

            // Only a SIGNEDMESSAGE value of exactly 1 turns signing on; null or any other value
            // leaves the toggle as it is.
            if(signedMessage != null && signedMessage == 1) 
                signCheckBox.turnOn();

            dateField.p8(date);

            // The editor opens with the quoted original text, so the user's reply is typed above
            // or around it, and all of it goes out as TEXT.
            messageTextArea.setText(text);
            messageTextArea.o();

            mainPanel.o();
        }

        private Button createSendButton() {
            final Button button = new Button(translate("Enviar"));
            button.t(new events.ActionListener() {
                @Override
                public void actionPerformed(events.ActionEvent evt) {
                    sendNotification();
                }
            });

            return button;
        }

        private CheckBox createSignedLabel() {
            CheckBox label = new CheckBox();
            label.v2().I0(0);
            label.J7("Assinado");
            label.B5(false);
            
            return label;
        }

        private Button2 createEditButton() {
            Button2 button = new Button2();
            button.i(IwMobileApp.getInstance().getImage("iw02-icone-editar-on.png"));
            button.l1().S0(Font.B(64, 1, 16));
            button.v2().K0(styles.Border.D(1));
            button.j0(new events.ActionListener() {
                @Override
                public void actionPerformed(events.ActionEvent evt) {
                    openEditor();
                }
            });
            
            return button;
        }    

        /**
         * Builds a picker offering three colour names; it is stored in trafficLightCombo by
         * initComponents.
         */
        private DatePicker createStatusCombo() {
            DatePicker combo = new DatePicker();
            combo.v2().S0(Font.B(64, 0, 0));
            combo.m9("Vermelho", "Amarelo", "Verde");
            
            return combo;
        }

        private void initHiddenField() {
            hiddenField = new TextField();
            hiddenField.l1().K0(styles.Border.E(1, 0));
            hiddenField.l1().S0(Font.B(64, 0, 0));
            hiddenField.f8(false);            
        }

        private void initOriginalText() {
            originalTextField = new TextField();
            originalTextField.l1().K0(styles.Border.E(1, 0));
            originalTextField.l1().S0(Font.B(64, 0, 0));
            originalTextField.f8(false);   
        }

        private void initPatientField() {
            patientField = new TextField();
            patientField.l1().K0(styles.Border.E(1, 0));
            patientField.l1().S0(Font.B(64, 0, 0));
            patientField.f8(false);            
        }

        private void initDateField() {
            dateField = new TextField();
            dateField.l1().K0(styles.Border.E(1, 0));
            dateField.l1().S0(Font.B(64, 0, 0));
            dateField.f8(false);            
        }
        
        private void initReferenceField() {
            referenceField = new TextField();
            referenceField.l1().K0(styles.Border.E(1, 0));
            referenceField.l1().S0(Font.B(64, 0, 0));
            referenceField.f8(false);       
        }
        
        private void initSenderField() {
            senderField = new TextField();
            senderField.l1().K0(styles.Border.E(1, 0));
            senderField.l1().S0(Font.B(64, 0, 0));
            senderField.f8(false);            
        }
        
        private void initSpareField() {
            spareField = new TextField();
            spareField.l1().K0(styles.Border.E(1, 0));
            spareField.l1().S0(Font.B(64, 0, 0));
            spareField.f8(false);            
        }

        /**
         * Stores the three maps without copying and fills the form right away, so it must be
         * called after construction and before sending; calling it again refills the fields from
         * the new maps.
         */
        public void loadData(HashMap<String, Object> messageData, HashMap<String, Object> groupNames, HashMap<String, Object> subjectNames) {  

            this.messageData = messageData;
            this.groupNames = groupNames;
            this.subjectNames = subjectNames;

            fillFields();
        }

}
