/*
 * Builds a screen for sending a notification about one admission to a set of recipients, and sends
 * it. The constructor first loads the admission's entity-type lookup into relatedInfo and creates
 * the buttons and fixed fields. It then builds the rows, and the row builders create the priority,
 * sign, subject and schedule inputs that sendNotification later reads. Choosing the
 * patient-notification subject makes onChanged fetch a message template from the server and fill
 * its %sN placeholders from a query run for this admission. Pressing Enviar confirms, validates
 * and posts one AddNotification record per recipient key through the session.
 */
package app.activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import api.DataField;
import api.DataSetBuilder;
import api.Record;
import api.RecordSet;
import api.Session2;
import app.admission.StatusPanel;
import app.admission.TextEditPanel;
import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.ConstantChangeListener;
import app.pdf.ConstantCombo;
import app.pdf.DateTimePanel;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import graphics.Colors;
import ui.Action;
import ui.Application;
import ui.Stroke;
import ui.Font;
import ui.Button2;
import ui.Component;
import ui.TextArea;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import ui.Screen;
import ui.TextField;
import events.ActionEvent;
import events.ActionListener;
import layouts.BorderLayout;
import layouts.BoxLayout;
import styles.Border;
import styles.Style;
import styles.RoundRectBorder;
import styles.StyleFactory;
import util.StringUtils;

/**
 * Formulário de envio de notificação sobre uma internação.
 **/
public class NotificationForm extends StatusPanel implements ConstantChangeListener {
    
    private Button2 clearMessageButton;
    private Button2 scheduleButton;
    private Button2 signButton;
    private Button2 recipientsAction;
    private Button2 subjectAction;
    private Button2 signedAction;
    private Button2 priorityAction;
    private Button2 relatedAction;
    private Button2 messageAction;
    private Panel contentPanel;
    private DateTimePanel scheduleDate;
    private ConstantCombo priorityField;
    private ConstantCombo subjectField;
    
    private TextField  messageField;
    private TextField  classificationField;
    private TextField relatedField;
    private ConstantCombo signedField;

    /**
     * Maps a subject id (an Integer made from the table's Long ID) to its display name.
     * loadSubjects fills it, buildSubjectRow builds the combo from it, and sendNotification
     * searches its values by name to turn the chosen text back into an id.
     */
    private HashMap subjectItems;
    
    private Button2 sendButton;
    
    
    public final int noSelection = -1;

    private int lastSelection = noSelection;

    private boolean closing = false;

    private boolean dirty = false;

    /**
     * Result of loadRelatedInfo. Its id goes out as IDMsgEntityType and filters the template
     * lookup, and its sqlParam is the query used to fill message placeholders. It is null when the
     * lookup failed, and sendNotification tries the lookup once more before giving up.
     */
    private RelatedInfo relatedInfo = null;
    
    /**
     * Used for the subject table, the placeholder query, the cached constants and AddNotification.
     * loadRelatedInfo and loadMessageText instead go through
     * IwMobileApp.getInstance().getSession().
     */
    Session2 session;
    private Long admissionId;
    
    /**
     * Keys are the target user ids sent as IDTargetUser, and values are the display names joined
     * for the recipients row. Both are cast to String when read, so any other type fails with a
     * ClassCastException.
     */
    private HashMap recipients;
    
    /**
     * Holds the first row of the entity-type lookup: the id, the name, and the SQL text in
     * sqlParam, which contains a placeholder for the admission id.
     */
    class RelatedInfo{
        
        private Long id;
        private String name;
        private String sqlParam;
        
        public RelatedInfo(Long id, String name, String sqlParam){
            setId(id);
            setName(name);
            setSqlParam(sqlParam);
        }
        
        public Long getId(){
            return id;
        }
        
        public String getSqlParam(){
            return sqlParam;
        }
        
        public void setId(Long id){
            this.id = id;
        }
        
        public void setName(String name){
            this.name = name;
        }
        
        public void setSqlParam(String sqlParam){
            this.sqlParam = sqlParam;
        }
    }

    /**
     * admissionId must be non-null, because createAdmissionTitle and buildMessageText unbox it.
     * recipients must hold at least one entry, because joinRecipientNames runs while the layout is
     * built.
     */
    public NotificationForm(Session2 session, String title, Long admissionId, HashMap recipients) {
        super();
        setTitle(title);
        this.session = session;
        this.admissionId = admissionId;
        this.recipients = recipients;
        
        IwMobileApp.getInstance().showDebugMenu(this, 1);

        // The form itself does not scroll; contentPanel scrolls vertically instead, as set at the
        // end of buildLayout. This keeps the send bar in the South region always visible.
        setScrollableY(false);
        
        // createControls must run before buildLayout, because the rows place sendButton, the
        // action buttons and the title fields that createControls creates.
        createControls();
        buildLayout();
        afterLayout();
    }
    
  
    
    
    /**
     * Builds the icon button shown beside the message field. A click empties messageField and
     * gives it focus again, so the user can start a new text at once.
     */
    private Button2 createClearMessageButton(){
        
        Button2 clearMessageButton;

        clearMessageButton = new Button2("");
        Style style = StyleFactory.getInstance().getStyle("Button");
        style.setBgColor(ColorPalette.colorForestGreen);
        style.setFgColor(ColorPalette.colorForestGreen);
        IconFactory iconFactory =IconFactory.create('\uE745', style);
       
        clearMessageButton.setIcon(iconFactory);

        Style normalStyle = clearMessageButton.getAllStyles();
        normalStyle.setMarginUnit((byte) 2);
        normalStyle.setMargin(0, 0, 0, 1);
        normalStyle.setFgColor(ColorPalette.colorTeal);
        normalStyle.setFont(Font.create(64, 1, 0));
        clearMessageButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                messageField.setText("");
                messageField.requestFocus();
            }
        });
        
        return clearMessageButton;
    }
    
    
    
 
    

    
    
    /**
     * Builds an icon-only button with the same margin, foreground colour and font as the other row
     * buttons; only the glyph differs.
     */
    private Button2 createSignButton(){
        Button2 signButton;
        
        signButton = new Button2("");
        Style style = StyleFactory.getInstance().getStyle("Button");
        style.setBgColor(ColorPalette.colorForestGreen);
        style.setFgColor(ColorPalette.colorForestGreen);
        IconFactory iconFactory =IconFactory.create('\uE7F4', style);
       
        signButton.setIcon(iconFactory);

        Style normalStyle = signButton.getAllStyles();
        normalStyle.setMarginUnit((byte) 2);
        normalStyle.setMargin(0, 0, 0, 1);
        normalStyle.setFgColor(ColorPalette.colorTeal);
        normalStyle.setFont(Font.create(64, 1, 0));
        signButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
            }
        });
        
        return signButton;
        
    }
    
    /**
     * Builds the icon button kept in priorityAction, styled like the other row buttons.
     */
    private Button2 createPriorityButton() {
        Button2 closeBackButton;

        closeBackButton = new Button2("");
        Style style = StyleFactory.getInstance().getStyle("Button");
        style.setBgColor(ColorPalette.colorForestGreen);
        style.setFgColor(ColorPalette.colorForestGreen);
        IconFactory iconFactory =IconFactory.create('\uE834', style);
       
        closeBackButton.setIcon(iconFactory);

        Style normalStyle = closeBackButton.getAllStyles();
        normalStyle.setMarginUnit((byte) 2);
        normalStyle.setMargin(0, 0, 0, 1);
        normalStyle.setFgColor(ColorPalette.colorTeal);
        normalStyle.setFont(Font.create(64, 1, 0));
        closeBackButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
            }
        });
        
        return closeBackButton;
    }
    
    
    /**
     * Builds signedAction, the icon button placed beside the yes/no combo in the sign row.
     */
    private Button2 createSignedButton() {
        Button2 closeBackButton;

        closeBackButton = new Button2("");
        Style style = StyleFactory.getInstance().getStyle("Button");
        style.setBgColor(ColorPalette.colorForestGreen);
        style.setFgColor(ColorPalette.colorForestGreen);
        IconFactory iconFactory =IconFactory.create('\uE862', style);
       
        closeBackButton.setIcon(iconFactory);

        Style normalStyle = closeBackButton.getAllStyles();
        normalStyle.setMarginUnit((byte) 2);
        normalStyle.setMargin(0, 0, 0, 1);
        normalStyle.setFgColor(ColorPalette.colorTeal);
        normalStyle.setFont(Font.create(64, 1, 0));
        closeBackButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
            }
        });
        
        return closeBackButton;
    }
    
    /**
     * Builds subjectAction, the icon button placed beside the subject combo; it uses the same
     * glyph as the clear-message button.
     */
    private Button2 createSubjectButton() {
        Button2 closeBackButton;

        closeBackButton = new Button2("");
        Style style = StyleFactory.getInstance().getStyle("Button");
        style.setBgColor(ColorPalette.colorForestGreen);
        style.setFgColor(ColorPalette.colorForestGreen);
        IconFactory iconFactory =IconFactory.create('\uE745', style);
       
        closeBackButton.setIcon(iconFactory);

        Style normalStyle = closeBackButton.getAllStyles();
        normalStyle.setMarginUnit((byte) 2);
        normalStyle.setMargin(0, 0, 0, 1);
        normalStyle.setFgColor(ColorPalette.colorTeal);
        normalStyle.setFont(Font.create(64, 1, 0));
        closeBackButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
            }
        });
        
        return closeBackButton;
    }
    
    
    /**
     * Runs the server action GetRecordSql with a filter on two spellings of the admission entity
     * name, one with the accent and one without, so either stored form matches. It reads ID, Name
     * and SqlParam from the first returned row. It returns null when rsResult is absent, and also
     * when any exception is thrown, after printing the exception's message. Callers treat null as
     * a failed lookup.
     */
    private RelatedInfo loadRelatedInfo() {
        try {
            
            RelatedInfo relatedInfo = null;
            
            
            
            RecordSet filter = DataSetBuilder.build(new DataField[] {
                    new DataField("NAME1", "String", "Internação"),
                    new DataField("NAME2","String","Internacao"),
            });
            
            Map<String, Object> input = new HashMap<String, Object>();
            input.put("ID", 0L);
            input.put("FormID", 172L);
            input.put("KeyIndex", -107);
            input.put("rsFilter", (Object)filter);
            input.put("rsInput", new RecordSet());
         
            Map objResult = (Map) IwMobileApp.getInstance().getSession().execute("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecordSql", input);
            
            RecordSet rsDpc = (RecordSet) objResult.get("rsResult");
             
            if(rsDpc!=null){
                Long id = (Long) rsDpc.records.get(0).getField("ID").getValue();
                String name = rsDpc.records.get(0).getField("Name").getString();
                String param = rsDpc.records.get(0).getField("SqlParam").getString();
                
                relatedInfo = new RelatedInfo(id, name,param);
            }
            
            return relatedInfo;
        
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            return null;
        }
    }
    
    
    

    /**
     * Builds the read-only field in the classification row that shows the fixed text
     * "Notificação". sendNotification always sends Classification 0, whatever this field shows.
     */
    private TextField createNotificationTitle(){
        TextField action = new TextField();
         
         action.setText("Notificação");
         
         Style style = action.getAllStyles();
         style.setSpacing(Border.empty());
         style.setBgTransparency(0);
         style.setPaddingUnit((byte) 2);
         style.setPadding(0, 0, 1, 1);
         style.setMarginUnit((byte) 2);
         style.setMargin(0, 0, 0, 0);
         style.setFont(Font.create(64, 1, 0));
         style.setBgColor(ColorPalette.colorSteelBlue);
         style.setFgColor(ColorPalette.colorTeal);

         
         action.setEditable(false);
         
         return action;
    }
 
    

    /**
     * Builds the read-only field in the related row that shows the admission number. For example,
     * an admissionId of 1234 gives "Internação Nr 1234". The longValue call means admissionId must
     * not be null.
     */
    private TextField createAdmissionTitle(){
        TextField action = new TextField();
         
         action.setText("Internação Nr "+admissionId.longValue());
         
         Style style = action.getAllStyles();
         style.setSpacing(Border.empty());
         style.setBgTransparency(0);
         style.setPaddingUnit((byte) 2);
         style.setPadding(0, 0, 1, 1);
         style.setMarginUnit((byte) 2);
         style.setMargin(0, 0, 0, 0);
         style.setFont(Font.create(64, 1, 0));
         style.setBgColor(ColorPalette.colorSteelBlue);
         style.setFgColor(ColorPalette.colorTeal);

         
         action.setEditable(false);
         
         return action;
    }
    
    /**
     * The message is edited in a popup rather than inline: a click opens a TextEditPanel seeded
     * with the current text. The title argument only sets the starting text, and null leaves the
     * field empty.
     */
    private TextField createMessageField(String title){
        TextField field = new TextField();
        
        
        
        if(title!=null)
            field.setText(title);
         
         Style style = field.getAllStyles();
         style.setSpacing(Border.empty());
         style.setBgTransparency(0);
         style.setPaddingUnit((byte) 2);
         style.setPadding(1, 1, 1, 1);
         style.setMarginUnit((byte) 2);
         style.setMargin(0, 0, 0, 0);
         style.setFont(Font.create(64, 1, 0));
         style.setBgColor(ColorPalette.colorSteelBlue);
         style.setFgColor(ColorPalette.colorTeal);

         
         field.addClickListener(new ActionListener() {
             
             @Override
             public void actionPerformed(ActionEvent e) {
               
                // The current screen is captured before the popup is shown, so the back action
                // below returns to this form and not to the popup.
                Screen sScreen = Application.getInstance().getCurrentScreen();
                
                final TextEditPanel popup;
                popup= new TextEditPanel(null, "Texto da Mensagem", true, false, 4000);
                popup.setText(field.getText());
                popup.show();
                Action editAction = new Action(IwMobileApp.getInstance().getString("TT_Back")){@Override
                    public void actionPerformed(ActionEvent e) {

                        // A result of -1 means the edit was abandoned, and the field keeps its old
                        // text. Any other result copies the popup's text back. In both cases the
                        // captured form is shown again.
                        int action = popup.getResult();
                        //save new text and dispose form
                        if(action != -1){
                            field.setText(popup.getText());
                        }
                        sScreen.showBack();
                    }
                };
                popup.setBackAction(editAction);
             }
         });
         
         return field;
    }
    
    /**
     * Builds the bottom "Enviar" button with its icon and separate unselected and pressed styles.
     * A click goes straight to sendNotification, which asks for confirmation itself.
     */
    private Button2 createSendButton(){
        
        Style style = StyleFactory.getInstance().getStyle("Button");
        style.setBgColor(ColorPalette.colorForestGreen);
        style.setFgColor(ColorPalette.colorForestGreen);
        style.setIconGap(4);
        Icon icon = IconFactory.create('\uE163', style).scale(100);

        Button2 submitButton = new Button2("Enviar", icon);
        submitButton.setTextPosition(2);
        
        Style normalStyle = submitButton.getUnselectedStyle();
        normalStyle.setFont(Font.create(64, 0, 8));
        normalStyle.setFgColor(ColorPalette.colorForestGreen);
        normalStyle.setBgColor(Colors.primary);

        Style pressedStyle = submitButton.getPressedStyle();
        pressedStyle.setFont(Font.create(64, 0, 8));
        pressedStyle.setFgColor(Colors.primary);
        pressedStyle.setBgColor(Colors.primary);

        submitButton.getAllStyles().setIconGap(4);
        
        submitButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
               sendNotification();
            }
        });
        return submitButton;
    }
    
    /**
     * Substitui %s1, %s2, ... no texto pelos valores da consulta da internação.
     */
    private String buildMessageText(String text){
        
        // result stays empty unless the query returns a row. A failed or empty query therefore
        // yields "", never the unfilled template. A null relatedInfo or sqlParam also ends in the
        // catch and returns "".
        String result = "", query = "";

        try {
            
            // The admission id replaces the first "?" or, when there is none, the first
            // "$P{IDADMISSION}". For example, "select nome, leito from pac where id = ?" with
            // admissionId 42 becomes "select nome, leito from pac where id = 42". With neither
            // marker, the query is empty.
            if(relatedInfo.getSqlParam().contains("?"))
            query = StringUtils.replaceFirst(relatedInfo.getSqlParam(), "?", Long.toString(admissionId));
            else if(relatedInfo.getSqlParam().contains("$P{IDADMISSION}"))
            query = StringUtils.replaceFirst(relatedInfo.getSqlParam(), "$P{IDADMISSION}", Long.toString(admissionId));
            else
            query = "";
            
            
            RecordSet rsData = ComponentFactory.executeQuery(session, query);

            if (rsData != null && rsData.records.size() > 0) {

                int i=0;
                List<String> values = new ArrayList<String>();
                // Only the first row is read. Column i becomes %s(i+1), and a null column becomes
                // "". For example, the values ["Ana", "3"] turn "Paciente %s1 leito %s2" into
                // "Paciente Ana leito 3".
                for (DataField field: rsData.records.get(0).fields) {
                    
                    values.add(field.getValue()!=null? field.getString().toString():"");
                }
                // Higher numbers go first, so "%s1" is not replaced inside "%s10".
                for (i = values.size() - 1; i >= 0; i--)
                    text = StringUtils.replaceAll(text, "%s"+(i+1), values.get(i));
                result = text;

            }

        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            
        } 
        
        return result;

    }
    
    /**
     * Joins the recipient display names with ", ". For example, {"u1"="Ana", "u2"="Bruno"} first
     * builds "Ana, Bruno, ". The order follows HashMap iteration, not insertion.
     */
    private String joinRecipientNames(){
        String names = "", key;
        
        for(Iterator iKey = recipients.keySet().iterator();iKey.hasNext();){
            key = (String) iKey.next();
            names+=(String) recipients.get(key)+", ";
        }
       
        // Dropping the last two characters removes the trailing ", ". This needs at least one
        // recipient, because an empty map leaves "" and gives a negative end index.
        return names.substring(0, names.length()-2);
    }
    
    
    /**
     * Reads the K_GLB_PRIORITY constant group through CacheManager. The key of the chosen entry is
     * sent as Priority.
     */
    private HashMap loadPriorities(){
        
        return CacheManager.getConstants(session, "K_GLB_PRIORITY", true);
        
    }
    
    /**
     * Reads the K_GLB_YESNO constant group through CacheManager. The chosen key is sent as
     * SignedMessage.
     */
    private HashMap loadYesNoOptions(){
        
        return CacheManager.getConstants(session, "K_GLB_YESNO", true);
        
    }
    
    /**
     * Loads the subjects from the IfrMsgSubject table with a filter of ID = 1. On an error it
     * shows a dialog and returns whatever was collected so far, which may be an empty map.
     */
    private HashMap loadSubjects(){
        
        HashMap subjects = new HashMap();
        
        RecordSet rsFilter = DataSetBuilder.build(new DataField[] {
               new DataField("ID", "Long", (Long) 1L),
                  
        });
        
        try {
            
            RecordSet rsData = ComponentFactory.loadTable(session, "IfrMsgSubject", new RecordSet(), rsFilter, "Name");
            
            if(rsData != null && rsData.records.size() > 0){

                for (Iterator<Record> i = rsData.records.iterator(); i.hasNext();) {
                     Record row = i.next();
                     
                     Long id = (Long)row.getField("ID").getValue();
                     String name = row.getField("Name").getString();
                     
                     // The key is stored as an int, which boxes to Integer. buildSubjectRow and
                     // sendNotification both cast the keys to Integer, so a Long key would break
                     // them.
                     subjects.put(id.intValue(), name);
                 }
                
            }

        } catch (Exception ex) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
        
        }
        
        return subjects;
    }
    
    
    /**
     * Stacks the eight rows in a fixed order above a bottom bar that holds the send button. The
     * priority, sign, subject and schedule builders create the inputs that sendNotification reads,
     * so sending only works after this method has run.
     */
    private void buildLayout(){
        
        
        
        // PAINEL DE CONTEÚDO
        contentPanel = new Panel(BoxLayout.verticalScroll());

        Style style = contentPanel.getAllStyles();
        style.setMarginUnit((byte) 2);
        style.setMargin(0, 0, 0, 0);
       

        // joinRecipientNames runs here, so an empty recipients map makes construction fail.
        Panel rowRecipients = buildRecipientsRow(joinRecipientNames());
        
        Panel rowClassification = buildClassificationRow();
        
        Panel rowPriority = buildPriorityRow();
        
        Panel rowSubject = buildSubjectRow();
        
        Panel rowSign = buildSignRow();
        
        Panel rowSchedule = buildScheduleRow();
        
        Panel rowRelated = buildRelatedRow();
        
        Panel rowMessage = buildMessageRow();
        contentPanel.addComponent(rowRecipients);
        contentPanel.addComponent(rowClassification);
        contentPanel.addComponent(rowPriority);
        contentPanel.addComponent(rowSubject);
        contentPanel.addComponent(rowSign);
        contentPanel.addComponent(rowSchedule);
        contentPanel.addComponent(rowRelated);
        contentPanel.addComponent(rowMessage);
       

        //CENTRO (ACTION BUTTONS)
        Panel actionPanel = new Panel(BoxLayout.centeredFlow());
        // The action panel centres its content and gets margins in the same unit (2) used by the
        // other styles on this form.
        Style bs = actionPanel.getAllStyles();
        bs.setMarginUnit((byte) 2);
        bs.setMargin(0, 1, 3, 3);
        
        
        
        // Wraps the action panel in a BorderLayout panel framed with a 1-pixel line in the primary
        // colour, which separates the send bar from the rows above.
        Panel panelBorder = new Panel(new BorderLayout());
        Border s = Border.line(1, Colors.primary);
        Border p = Border.empty();
        panelBorder.getAllStyles().setSpacing(Border.compound(s, p, p, p));
        panelBorder.getAllStyles().setMarginUnit((byte) 2);
        panelBorder.getAllStyles().setMargin(0, 0, 3, 3);
        

        
        // sendButton was created in createControls and must already be non-null here.
        actionPanel.add(sendButton);

        panelBorder.add("Center", actionPanel);
        

        //PAINEIS FILHOS

        setLayout(new BorderLayout());
        add("Center", contentPanel);
        add("South", panelBorder);
        
    
        
        // Only contentPanel scrolls, and only vertically. This pairs with the form's own
        // setScrollableY(false) in the constructor.
        contentPanel.setScrollableY(true);
        contentPanel.setScrollableX(false);
       
    }

    
    
    private void afterLayout() {
        
        
    }

    /**
     * Cria os controles.
     */
    private void createControls() {

        // A null result is tolerated here; sendNotification retries the lookup before it sends.
        relatedInfo = loadRelatedInfo();
        sendButton = createSendButton();
       
        recipientsAction = createDeleteButton();
        scheduleButton = createRemoveButton();        
        signButton = createSignButton();
        subjectAction = createSubjectButton();
        relatedAction = createEditButton();
        messageAction = createAddButton();

        clearMessageButton = createClearMessageButton();
        
        // The message starts empty. It is filled only when the patient-notification subject is
        // chosen, or when the user edits it through the popup.
        messageField = createMessageField("");
        
        
        signedAction = createSignedButton();
        priorityAction = createPriorityButton();
        
        classificationField = createNotificationTitle();
        relatedField = createAdmissionTitle();
        
    }
    
    
    /**
     * Sends one AddNotification call per recipient, and only after the user confirms. If a call
     * throws, the loop stops and the error is shown. Recipients handled before the failure have
     * already been sent their notification, and the success message and back navigation are
     * skipped. A null relatedInfo is looked up again first. If it is still null, an error dialog
     * is shown and nothing is sent.
     */
    private void sendNotification() {
        
        // Confirmation comes first, so the validation errors below appear only after the user has
        // said yes.
        if(!MessageBox.show(MessageType.CONFIRMATION, DialogOptions.YES_NO, "Confirmar envio da notificação ? (s/n)"))
            return;
       
        try {
           
           // -1 is the combo's no-selection key. Priority is the only choice that must be made; an
           // unanswered sign is sent as 0.
           if(priorityField.getSelectedKey()==-1){
               MessageBox.show(MessageType.ERROR, DialogOptions.OK, "O campo 'Prioridade' é obrigatório.");
               return;
           }
           
           if(relatedInfo == null)
               relatedInfo = loadRelatedInfo();
           if(relatedInfo == null){
               MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Não foi possível obter o tipo de entidade da internação.");
               return;
           }
           
           for (Iterator i = recipients.keySet().iterator(); i.hasNext();) {
               
               String userId = (String) i.next();

               // The sender id comes from the login context's current user, not from the session
               // field.
               DataField iDSenderUser = new DataField("IDSenderUser", "String", IwMobileApp.getInstance().getLoginContext().getUser().getUserId());
               DataField iDTargetUser = new DataField("IDTargetUser", "String", (String) userId);
               DataField iDUserGroup = new DataField("IDUserGroup", "Long", (Long)null);
               DataField cC = new DataField("CC", "String", (String)null);
               DataField classification = new DataField("Classification", "Integer", (Integer)0);
               DataField priority = new DataField("Priority", "Integer", (Integer)priorityField.getSelectedKey());
               DataField iDMessageEntityType = new DataField("IDMsgEntityType", "Long", relatedInfo.getId());
               DataField iDReference = new DataField("IDReference", "Long", this.admissionId);
               
               // An unanswered combo (key -1) is sent as 0, and a chosen key is sent as it is.
               int signed = signedField.getSelectedKey()!=-1? signedField.getSelectedKey() : 0;
               
               DataField signedMessage = new DataField("SignedMessage", "Integer", (Integer)signed);
               // Programmed is 1 exactly when a date is chosen. DateMsg carries that date, or
               // null.
               DataField programmed = new DataField("Programmed", "Integer", (Integer)(scheduleDate.getDate()!=null?1:0));
               DataField dateMsg = new DataField("DateMsg", "Date", scheduleDate.getDate());
               
               // The text cannot change inside the loop, so an empty message returns on the first
               // recipient, before any server call. Nothing is sent in that case.
               if(messageField.getText() == null || messageField.getText().length()==0){
                   MessageBox.show(MessageType.ERROR, DialogOptions.OK, "A mensagem deve possuir um texto para ser enviada.");
                   return;
               }
               
               DataField tEXT = new DataField("TEXT", "String", this.messageField.getText());
              
               // The subject id is recovered by matching the selected text against the
               // subjectItems values. If two subjects share a name, whichever key the HashMap
               // yields first wins. With no selection (null), IDSubject is sent as null.
               String sSubject = this.subjectField.getSelectedText();
               

               Set subjectkeys = subjectItems.keySet();
               Long iSubjectId = null;
               
               for (Iterator j = subjectkeys.iterator(); j.hasNext();) {
                   Integer key = (Integer) j.next();
                   
                   if(sSubject!=null){
                        if(sSubject.equals(subjectItems.get(key))){
                            iSubjectId = key.longValue();
                            break;
                        }
                   }

                }
            
               DataField iDSubject = new DataField("IDSubject", "Long", iSubjectId);
               
              
               
               Record rNotification = new Record();
               rNotification.addField(iDSenderUser);
               rNotification.addField(iDTargetUser);
               rNotification.addField(iDUserGroup);
               rNotification.addField(cC);
               rNotification.addField(classification);
               rNotification.addField(priority);
               rNotification.addField(iDMessageEntityType);
               rNotification.addField(iDReference);
               rNotification.addField(iDSubject);
               
               
               rNotification.addField(signedMessage);
               rNotification.addField(programmed);
               rNotification.addField(dateMsg);

               rNotification.addField(tEXT);
              
               
               // Each call carries a RecordSet holding this one record under the "rsInput" key.
               RecordSet rsInput = new RecordSet();
               
               rsInput.addRecord(rNotification);
                       

               Map<String, Object> input = new HashMap<String, Object>();
               input.put("rsInput", (Object)rsInput);
               session.execute("BOSetIfrExec", "MtsSetExeMessage", "AddNotification", input);
               
           }
           

           MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Notificação enviada.");
           // After success, the current screen's back action is run with a null event to leave the
           // form.
           Application.getInstance().getCurrentScreen().getBackAction().actionPerformed(null);
           

           
        } catch (Exception ex) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
        } 
    }
    
    /**
     * Fetches the subject's template with GetRecordSql, filtered on relatedInfo's id and both
     * spellings of the subject name, and reads TEXT from the first row. It overwrites whatever the
     * user has typed. Any exception, including one from a null relatedInfo, is printed and leaves
     * the field empty.
     */
    private void loadMessageText() {

        try {
            
           RecordSet filter = DataSetBuilder.build(new DataField[] {
                   new DataField("IDMSGENTITYTYPE", "Long", relatedInfo.getId()),
                   new DataField("NAME1", "String", "Notificação sobre paciente"),
                   new DataField("NAME2","String","Notificacao sobre paciente")
           });

           Map<String, Object> input = new HashMap<String, Object>();
           input.put("ID", 0L);
           input.put("FormID", 172L);
           input.put("KeyIndex", -108);
           input.put("rsFilter", (Object)filter);
           input.put("rsInput", new RecordSet());


           Map objResult = (Map) IwMobileApp.getInstance().getSession().execute("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecordSql", input);

           RecordSet rsDpc = (RecordSet) objResult.get("rsResult");
            
           if(rsDpc!=null){
               String text = rsDpc.records.get(0).getField("TEXT").getString();
               
               // With both TEXT and sqlParam present, the placeholders are filled. Without
               // sqlParam the raw TEXT is shown, and without TEXT the field is cleared. A failed
               // fill returns "", which also clears the field.
               if(text != null && relatedInfo.getSqlParam()!=null){
                    text = buildMessageText(text);
                    this.messageField.setText(text);
               } else if(text != null){
                   this.messageField.setText(text);
               } else{
                   this.messageField.setText("");
               }
               
               
           } else{
               messageField.setText("");
           }
           
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            messageField.setText("");
        } 
        
    }
    
    
    
    /**
     * The label becomes plural when there is more than one recipient. One recipient gives
     * "Destinatário", and two or more give "Destinatários". The names sit in a read-only TextArea,
     * with recipientsAction beside them.
     */
    private Panel buildRecipientsRow(String names){
        Panel row;
        
        String label = "Destinatário";
        
        if(recipients.size()>1){
            label+="s";
        }
        
        Component lblField = new Button2(label);
        
        Style style = lblField.getAllStyles();
        style.setSpacing(Border.empty());
        style.setPaddingUnit((byte) 2);
        style.setPadding(0, 0, 3, 0);
        
        style.setFont(Font.create(64, 1, 0));
        style.setFgColor(ColorPalette.colorForestGreen);
        
        Component field = new TextArea(names);
        ((TextArea)field).setEditable(false);
        
        style = field.getAllStyles();
        style.setSpacing(Border.empty());
        style.setPaddingUnit((byte) 2);
        style.setPadding(0, 0, 1, 1);
        style.setFont(Font.create(64, 1, 8));
        style.setFgColor(ColorPalette.colorTeal);
        
        Component fileField = BorderLayout.centerEastWest(field, null, recipientsAction);
        fileField.setUIID("TextField");
        fileField.getAllStyles().setSpacing(Border.empty());
        
        row = new Panel(BoxLayout.verticalBox());
        row.addComponent(lblField);
        row.addComponent(fileField);
    
        style = row.getAllStyles();
        
        // Every row repeats this frame: a rounded-rect border with corner radius 0 and shadow
        // opacity 10, drawn with this stroke, over a steel-blue background at transparency 30. A
        // change to the frame must be made in each row builder.
        Stroke border = new Stroke(2.0F, 2, 0, 1.0F);
        Border spacing = RoundRectBorder.create().cornerRadius(0).shadowOpacity(10).withBorder(border);
        
        style.setSpacing(spacing);
        style.setPaddingUnit((byte) 2);
        style.setPadding(0, 0, 0, 2);
        style.setMarginUnit((byte) 2);
        style.setMargin(1, 1, 1, 1);
        style.setBgColor(ColorPalette.colorSteelBlue);
        style.setFgColor(ColorPalette.colorTeal);
        style.setBgTransparency(30);
   
        
        return row;
    }

    
    /**
     * Pairs the fixed classification title with scheduleButton beside it.
     */
    private Panel buildClassificationRow(){
        Panel row;
        
        Component lblField = new Button2("Classificação");
        
        Style style = lblField.getAllStyles();
        style.setSpacing(Border.empty());
        style.setPaddingUnit((byte) 2);
        style.setPadding(0, 0, 3, 0);
        
        style.setFont(Font.create(64, 1, 0));
        style.setFgColor(ColorPalette.colorForestGreen);
        
        Component fileField = BorderLayout.centerEastWest(classificationField, null, scheduleButton);
        fileField.setUIID("TextField");
        fileField.getAllStyles().setSpacing(Border.empty());
        
        row = new Panel(BoxLayout.verticalBox());
        row.addComponent(lblField);
        row.addComponent(fileField);
    
        style = row.getAllStyles();
        
        Stroke border = new Stroke(2.0F, 2, 0, 1.0F);
        Border spacing = RoundRectBorder.create().cornerRadius(0).shadowOpacity(10).withBorder(border);
        
        style.setSpacing(spacing);
        style.setPaddingUnit((byte) 2);
        style.setPadding(0, 0, 0, 2);
        style.setMarginUnit((byte) 2);
        style.setMargin(1, 1, 1, 1);
        style.setBgColor(ColorPalette.colorSteelBlue);
        style.setFgColor(ColorPalette.colorTeal);
        style.setBgTransparency(30);
   
        
        return row;
    }

    
    
    /**
     * Pairs the admission-number title with relatedAction beside it.
     */
    private Panel buildRelatedRow(){
        Panel row;
        
        Component lblField = new Button2("Msg Relacionada a");
        
        Style style = lblField.getAllStyles();
        style.setSpacing(Border.empty());
        style.setPaddingUnit((byte) 2);
        style.setPadding(0, 0, 3, 0);
        
        
        style.setFont(Font.create(64, 1, 0));
        style.setFgColor(ColorPalette.colorForestGreen);
        
        Component fileField = BorderLayout.centerEastWest(relatedField, null, relatedAction);
        fileField.setUIID("TextField");
        fileField.getAllStyles().setSpacing(Border.empty());
        
        row = new Panel(BoxLayout.verticalBox());
        row.addComponent(lblField);
        row.addComponent(fileField);
    
        style = row.getAllStyles();
        
        Stroke border = new Stroke(2.0F, 2, 0, 1.0F);
        Border spacing = RoundRectBorder.create().cornerRadius(0).shadowOpacity(10).withBorder(border);
        
        style.setSpacing(spacing);
        style.setPaddingUnit((byte) 2);
        style.setPadding(0, 0, 0, 2);
        style.setMarginUnit((byte) 2);
        style.setMargin(1, 1, 1, 1);
        style.setBgColor(ColorPalette.colorSteelBlue);
        style.setFgColor(ColorPalette.colorTeal);
        style.setBgTransparency(30);
   
        
        return row;
    }
    

    
    
    /**
     * Pairs messageField with clearMessageButton beside it, so the clear action and the popup
     * editor share this row.
     */
    private Panel buildMessageRow(){
        Panel row;
        
        Component lblField = new Button2("Mensagem");
        
        Style style = lblField.getAllStyles();
        style.setSpacing(Border.empty());
        style.setPaddingUnit((byte) 2);
        style.setPadding(0, 0, 3, 0);
        
        style.setFont(Font.create(64, 1, 0));
        style.setFgColor(ColorPalette.colorForestGreen);
        
        Component fileField = BorderLayout.centerEastWest(messageField, null, clearMessageButton);
        fileField.setUIID("TextField");
        fileField.getAllStyles().setSpacing(Border.empty());
        
        row = new Panel(BoxLayout.verticalBox());
        row.addComponent(lblField);
        row.addComponent(fileField);
    
        style = row.getAllStyles();
        
        Stroke border = new Stroke(2.0F, 2, 0, 1.0F);
        Border spacing = RoundRectBorder.create().cornerRadius(0).shadowOpacity(10).withBorder(border);
        
        style.setSpacing(spacing);
        style.setPaddingUnit((byte) 2);
        style.setPadding(0, 0, 0, 2);
        style.setMarginUnit((byte) 2);
        style.setMargin(1, 1, 1, 1);
        style.setBgColor(ColorPalette.colorSteelBlue);
        style.setFgColor(ColorPalette.colorTeal);
        style.setBgTransparency(30);
   
        
        return row;
    }
    
    
    
    /**
     * Creates priorityField from loadPriorities, with a local icon button beside it.
     * sendNotification reads the combo, so it must exist before the send button is pressed.
     */
    private Panel buildPriorityRow(){
        Panel row;
        
        
        Style style = StyleFactory.getInstance().getStyle("Button");
        style.setBgColor(ColorPalette.colorForestGreen);
        style.setFgColor(ColorPalette.colorForestGreen);
        IconFactory iconFactory =IconFactory.create('\uE7F4', style);
        
        Button2 buttonIcon = new Button2(iconFactory);
        
        
        Component lblField = new Button2("Prioridade");
        
        style = lblField.getAllStyles();
        style.setSpacing(Border.empty());
        style.setPaddingUnit((byte) 2);
        style.setPadding(0, 0, 3, 0);
        
        style.setFont(Font.create(64, 1, 0));
        style.setFgColor(ColorPalette.colorForestGreen);
        
        // The field is assigned here, not in createControls, so it is null until buildLayout has
        // run.
        priorityField = new ConstantCombo(loadPriorities());
        
        Component fileField = BorderLayout.centerEastWest(priorityField, null, buttonIcon);
        fileField.setUIID("TextField");
        fileField.getAllStyles().setSpacing(Border.empty());
        
        row = new Panel(BoxLayout.verticalBox());
        row.addComponent(lblField);
        row.addComponent(fileField);
    
        style = row.getAllStyles();
        
        Stroke border = new Stroke(2.0F, 2, 0, 1.0F);
        Border spacing = RoundRectBorder.create().cornerRadius(0).shadowOpacity(10).withBorder(border);
        
        style.setSpacing(spacing);
        style.setPaddingUnit((byte) 2);
        style.setPadding(0, 0, 0, 2);
        style.setMarginUnit((byte) 2);
        style.setMargin(1, 1, 1, 1);
        style.setBgColor(ColorPalette.colorSteelBlue);
        style.setFgColor(ColorPalette.colorTeal);
        style.setBgTransparency(30);
   
        
        return row;
    }
    
    
    /**
     * Creates scheduleDate inside a fill layout. Unlike the other rows, this frame sets no
     * padding. A null date from the panel means the notification is sent as not scheduled.
     */
    private Panel buildScheduleRow(){
        Panel row;
        
        
        scheduleDate = new DateTimePanel(null, 0, true, false, true);
        
        Component lblField = new Button2("Data Programada");
        
        Style style = lblField.getAllStyles();
        style.setSpacing(Border.empty());
        style.setPaddingUnit((byte) 2);
        style.setPadding(0, 0, 3, 0);
        
        style.setFont(Font.create(64, 1, 0));
        style.setFgColor(ColorPalette.colorForestGreen);
        
        Panel pFileField = new Panel(BoxLayout.fill());
        pFileField.addComponent(scheduleDate);
        pFileField.setUIID("TextField");
        pFileField.getAllStyles().setSpacing(Border.empty());
        
        row = new Panel(BoxLayout.verticalBox());
        row.addComponent(lblField);
        row.addComponent(pFileField);
    
        style = row.getAllStyles();
        
        Stroke border = new Stroke(2.0F, 2, 0, 1.0F);
        Border spacing = RoundRectBorder.create().cornerRadius(0).shadowOpacity(10).withBorder(border);
        
        style.setSpacing(spacing);
        style.setMarginUnit((byte) 2);
        style.setMargin(1, 1, 1, 1);
        style.setBgColor(ColorPalette.colorSteelBlue);
        style.setFgColor(ColorPalette.colorTeal);
        style.setBgTransparency(30);
   
        
        return row;
    }

    
    /**
     * Creates signedField from the yes/no constants, with signedAction beside it.
     */
    private Panel buildSignRow(){
        Panel row;
        
        Component lblField = new Button2("Assinar");
        
        Style style = lblField.getAllStyles();
        style.setSpacing(Border.empty());
        style.setPaddingUnit((byte) 2);
        style.setPadding(0, 0, 3, 0);
        
        style.setFont(Font.create(64, 1, 0));
        style.setFgColor(ColorPalette.colorForestGreen);
    
        
        signedField = new ConstantCombo(loadYesNoOptions());
        
        Component fileField = BorderLayout.centerEastWest(signedField, null, signedAction);
        fileField.setUIID("TextField");
        fileField.getAllStyles().setSpacing(Border.empty());
        
        row = new Panel(BoxLayout.verticalBox());
        row.addComponent(lblField);
        row.addComponent(fileField);
    
        style = row.getAllStyles();
        
        Stroke border = new Stroke(2.0F, 2, 0, 1.0F);
        Border spacing = RoundRectBorder.create().cornerRadius(0).shadowOpacity(10).withBorder(border);
        
        style.setSpacing(spacing);
        style.setPaddingUnit((byte) 2);
        style.setPadding(0, 0, 0, 2);
        style.setMarginUnit((byte) 2);
        style.setMargin(1, 1, 1, 1);
        style.setBgColor(ColorPalette.colorSteelBlue);
        style.setFgColor(ColorPalette.colorTeal);
        style.setBgTransparency(30);
   
        
        return row;
    }

    
    
    /**
     * Loads subjectItems and builds the subject combo with the prompt "Selecione um item...". The
     * combo can only be changed when there are two or more subjects; with none, it offers only the
     * prompt.
     */
    private Panel buildSubjectRow(){
        Panel row;
        
        Component lblField = new Button2("Assunto");
        
        Style style = lblField.getAllStyles();
        style.setSpacing(Border.empty());
        style.setPaddingUnit((byte) 2);
        style.setPadding(0, 0, 3, 0);
        
        style.setFont(Font.create(64, 1, 0));
        style.setFgColor(ColorPalette.colorForestGreen);
        
        boolean canChange = false;
        subjectItems = loadSubjects();
        
        if(subjectItems.size() > 1)
        canChange = true;
        
        subjectField = new ConstantCombo(subjectItems,"Selecione um item...", canChange, false, false);
        // Registering this form as the listener makes onChanged run when the subject changes,
        // which is how the message template gets loaded.
        subjectField.setChangeListener(this);
        
        Component fileField = BorderLayout.centerEastWest(subjectField, null, subjectAction);
        fileField.setUIID("TextField");
        fileField.getAllStyles().setSpacing(Border.empty());
        
        
        // With exactly one subject, the loop runs once and selects that key. The combo is then
        // disabled, so the subject is fixed.
        if(this.subjectItems.size()==1){
            for (Iterator i = this.subjectItems.entrySet().iterator(); i.hasNext();) {       
                int key = (Integer) ((Map.Entry) i.next()).getKey();

                subjectField.setSelectedKey(key);
            }
            subjectField.setEnabled(false);
        }
        
        row = new Panel(BoxLayout.verticalBox());
        row.addComponent(lblField);
        row.addComponent(fileField);
    
        style = row.getAllStyles();
        
        Stroke border = new Stroke(2.0F, 2, 0, 1.0F);
        Border spacing = RoundRectBorder.create().cornerRadius(0).shadowOpacity(10).withBorder(border);
        
        style.setSpacing(spacing);
        style.setPaddingUnit((byte) 2);
        style.setPadding(0, 0, 0, 2);
        style.setMarginUnit((byte) 2);
        style.setMargin(1, 1, 1, 1);
        style.setBgColor(ColorPalette.colorSteelBlue);
        style.setFgColor(ColorPalette.colorTeal);
        style.setBgTransparency(30);
   
        
        return row;
    }
    
    
    
    /**
     * Builds recipientsAction, the icon button placed beside the recipient names.
     */
    private Button2 createDeleteButton() {
        Button2 closeBackButton;

        closeBackButton = new Button2("");
        Style style = StyleFactory.getInstance().getStyle("Button");
        style.setBgColor(ColorPalette.colorForestGreen);
        style.setFgColor(ColorPalette.colorForestGreen);
        IconFactory iconFactory =IconFactory.create('\uE7FD', style);
       
        closeBackButton.setIcon(iconFactory);

        Style normalStyle = closeBackButton.getAllStyles();
        normalStyle.setMarginUnit((byte) 2);
        normalStyle.setMargin(0, 0, 0, 1);
        normalStyle.setFgColor(ColorPalette.colorTeal);
        normalStyle.setFont(Font.create(64, 1, 0));
        closeBackButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
            }
        });
        
        return closeBackButton;
    }
    
    
    
    /**
     * Builds scheduleButton, the icon button placed beside the classification title.
     */
    private Button2 createRemoveButton() {
        Button2 closeBackButton;

        closeBackButton = new Button2("");
        Style style = StyleFactory.getInstance().getStyle("Button");
        style.setBgColor(ColorPalette.colorForestGreen);
        style.setFgColor(ColorPalette.colorForestGreen);
        IconFactory iconFactory =IconFactory.create('\uE85D', style);
       
        closeBackButton.setIcon(iconFactory);

        Style normalStyle = closeBackButton.getAllStyles();
        normalStyle.setMarginUnit((byte) 2);
        normalStyle.setMargin(0, 0, 0, 1);
        normalStyle.setFgColor(ColorPalette.colorTeal);
        normalStyle.setFont(Font.create(64, 1, 0));
        closeBackButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
            }
        });
        
        return closeBackButton;
    }

    
    
    /**
     * Builds the icon button kept in messageAction, styled like the other row buttons.
     */
    private Button2 createAddButton() {
        Button2 closeBackButton;

        closeBackButton = new Button2("");
        Style style = StyleFactory.getInstance().getStyle("Button");
        style.setBgColor(ColorPalette.colorForestGreen);
        style.setFgColor(ColorPalette.colorForestGreen);
        IconFactory iconFactory =IconFactory.create('\uE7FD', style);
       
        closeBackButton.setIcon(iconFactory);

        Style normalStyle = closeBackButton.getAllStyles();
        normalStyle.setMarginUnit((byte) 2);
        normalStyle.setMargin(0, 0, 0, 1);
        normalStyle.setFgColor(ColorPalette.colorTeal);
        normalStyle.setFont(Font.create(64, 1, 0));
        closeBackButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
            }
        });
        
        return closeBackButton;
    }
    
    
    /**
     * Builds relatedAction, the icon button placed beside the admission number; it uses the same
     * glyph as scheduleButton.
     */
    private Button2 createEditButton() {
        Button2 closeBackButton;

        closeBackButton = new Button2("");
        Style style = StyleFactory.getInstance().getStyle("Button");
        style.setBgColor(ColorPalette.colorForestGreen);
        style.setFgColor(ColorPalette.colorForestGreen);
        IconFactory iconFactory =IconFactory.create('\uE85D', style);
       
        closeBackButton.setIcon(iconFactory);

        Style normalStyle = closeBackButton.getAllStyles();
        normalStyle.setMarginUnit((byte) 2);
        normalStyle.setMargin(0, 0, 0, 1);
        normalStyle.setFgColor(ColorPalette.colorTeal);
        normalStyle.setFont(Font.create(64, 1, 0));
        closeBackButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
            }
        });
        
        return closeBackButton;
    }

    
    

    // -- eventos --------------------------------------------------------

   

    public int getLastSelection() {
        return lastSelection;
    }
    
    /**
     * Reacts only when the selected subject text equals "Notificação sobre Paciente" or its
     * unaccented spelling, in any letter case. The fetched template then replaces the message.
     * Other subjects leave the message unchanged, and a null text (no selection) does nothing.
     */
    @Override
    public void onChanged(ConstantCombo constant) {
        
        String selText = constant.getSelectedText();
        
        if(selText == null)
            return;

        if(selText.equalsIgnoreCase("Notificação sobre Paciente") || selText.equalsIgnoreCase("Notificacao sobre Paciente")){
            loadMessageText();
        }
       
    }
    
    
    
  }
