/*
 * Shows one notification record held in a map, with a header of date, sender, target and subject
 * above an editable text area. The constructor builds the widgets, and setMessageData then stores
 * the map and fills in the labels and text. setMessageData must run before the header badge is
 * pressed, because the ActionPanel constructor reads the map. The badge exists only when the
 * online service is not ready. It opens ActionPanel, an inner screen whose buttons send updates
 * through session.execute or open other screens. After a successful call, those buttons write the
 * new state back into the shared map.
 */
package app.notification;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceException;
import app.admission.BaseScreen;
import app.admission.SignatureDialog;
import app.admission.StatusPanel;
import app.model.DialogFactory;
import app.pdf.StyledButton;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import ui.Icon;
import ui.Button2;
import ui.Font;
import ui.TextArea;
import ui.IconFactory;
import ui.Screen;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MessageDialog2 extends StatusPanel {
    // Declaration of the fields
    private components.Badge headerBar;
	/**
	 * Cache filled lazily by ActionPanel.openRespondDialog. It stays null if the lookup query
	 * fails, so the next Respond press tries the query again.
	 */
	private HashMap userGroups;
	private HashMap subjects;
    private DialogFactory.EditDialog messageText;
    ui.Panel messagePanel;
    ui.Panel contentPanel;
	/**
	 * Read by fillMessage and by every ActionPanel. After successful service calls, ActionPanel
	 * writes PENDING, TEXTACTION and SIGNEDMESSAGE back into it.
	 */
	private HashMap<String, Object> messageData;
    private TextArea actionText;
    private Button2 backButton;
    
    /**
     * Background given to ActionPanel buttons that are switched off with B5(false).
     */
    private int selectedColor= 0x00D3D3D3;
    private int actionColor= 0x000000FF;
    private int pendingColor= 0x00C90909;
    private int reminderColor= 0x0013AF5F;
    private DialogFactory textFactory;
	int headerColor =  0x0013AF5F;
	//General constants
	private final int buttonWidth= 80;
	private final int buttonHeight= 80;
	private final int gapX= 5;
	private final int gapY= 5;
	private final int iconSize= 110;


    /**
     * Runs every service call and supplies the current user id for reminders, signatures and the
     * sign-permission check.
     */
    api.Session2 session;



    /**
     * Constructor of the class.
     */
    public MessageDialog2(api.Session2 session, String titulo) {
        super();
        textFactory = new DialogFactory();
        this.Bb(titulo);
        this.session=session;
        IwMobileApp.getInstance().showDebugMenu(this, 1);
        

        b9(false);
        // initComponents must come before buildUi, because buildUi adds headerBar and backButton
        // to the header panel.
        initComponents();
        buildUi();
        afterInit();
    }

	
    /**
     * Builds the GetRecord parameter map: table name, filter, an empty input set, sort column and
     * Security 0. It returns rsResult, or null after showing an alert when the service fails, so
     * every caller must check for null.
     */
    private RecordSet queryTable(String sName, RecordSet rs,String order){
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("TableName", sName);
        parameters.put("rsFilter", rs);
        parameters.put("rsInput", new RecordSet());
        parameters.put("OrderBy", order);
        parameters.put("Security", 0);
        RecordSet rsVarios=null;
        try {
        	Map<String, Object> result = session.execute("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecord", parameters);
            rsVarios = (RecordSet) result.get("rsResult");
        } catch (ServiceException e) {
        	ui.Dialogs.Kc("Alert",e.getError().getMessage(), "OK", null);
        }
    	return rsVarios;
    }
    
    // Builds the UI.
    private void buildUi() {
        try{
            ui.Panel headerPanel= new ui.Panel(new layouts.FlowLayout(4));
            styles.Style headerestyle = headerPanel.l1();
            headerestyle.n1((byte) 2);
            headerestyle.d1(0,1,1,1);

            // When the online service is not ready, the styled panel gets the badge and the back
            // button. Otherwise headerBar is null, and a fresh panel without that styling holds
            // only the back button.
            if (!IwMobileApp.getInstance().isOnlineServiceReady()) {
                headerPanel.d7(headerBar);
                headerPanel.d7(backButton);
    		} else{
                headerPanel= new ui.Panel(new layouts.FlowLayout(4));
                headerPanel.i7(backButton);
            }

            // Starts empty; fillMessage adds the header labels to it.
            messagePanel = new ui.Panel(new layouts.GridLayout(1,1));
            messagePanel.b9(false);

            messageText = textFactory.createEditDialog("Texto",true);
            messageText.l1().n1((byte) 2);
            messageText.l1().d1(2,0,2,2);
            contentPanel = new ui.Panel(new layouts.BorderLayout());
            contentPanel.b9(true);
            contentPanel.j7("Center",messageText);
        	// Uses the screen's content pane: sender details go north, the text area fills the
        	// center and the button row sits south.
        	ui.Panel contentPane = Y9();
        	contentPane.V8(new layouts.BorderLayout());
        	contentPane.j7("North", messagePanel);
        	contentPane.j7("Center", contentPanel);
        	contentPane.j7("South", headerPanel);
    	} catch (Exception e){
    		ui.Dialogs.Kc("Erro",e.getMessage(),"OK",null);
    	}
    }

    // After UI initialization block.
    private void afterInit() {
    }

    // Components initialization block.
    private void initComponents() {
    	// headerBar stays null in the online-ready case; buildUi checks the same condition so it
    	// never adds a null badge.
    	if (!IwMobileApp.getInstance().isOnlineServiceReady()) {        	
    		headerBar = createHeaderBar();
    	}
        backButton = createBackButton();
        actionText = createActionText();
    }

	private void fillMessage() {
		Date date;
		String dateCreated;
		String from;
		String to;
		String msgSubject;
		String msgText;
		ArrayList errors= new ArrayList();
		// A missing DATEMSG gives an empty date after the label prefix.
		if (this.messageData.get("DATEMSG") != null) {
			date = (Date) this.messageData.get("DATEMSG");
			dateCreated= IwMobileApp.getInstance().formatDateTime(date);
		} else {
			dateCreated= "";
		}
		if ((from = (String)this.messageData.get("IDSENDERUSER")) == null)
			from= "";
		else
			from= from.trim();
		if ((to = (String)this.messageData.get("IDTARGETUSER")) == null)
			to= "";
		else
			to= to.trim();
        
		// The subject comes from USERTEXT only when SUBJECT is null and the USERTEXT key exists.
		// Otherwise the SUBJECT value is used with the prefix, so a null SUBJECT with no USERTEXT
		// key gives the text "Assunto: null".
		if (this.messageData.get("SUBJECT") == null && this.messageData.containsKey("USERTEXT"))
			if ((String)this.messageData.get("USERTEXT") != null)
				msgSubject= (String)this.messageData.get("USERTEXT");
			else
				msgSubject= "";
		else 
			msgSubject= "Assunto: " + (String)this.messageData.get("SUBJECT");
		
        // only the first line is shown as subject
        if (msgSubject != null) {
        	int posNewLine = msgSubject.indexOf("\n");
        	if (posNewLine != -1)
        		msgSubject = msgSubject.substring(0,posNewLine);
        }
        // Adds the prefix to subjects taken from USERTEXT. For example, USERTEXT "Ligar\nPaciente"
        // is cut to "Ligar" and then shown as "Assunto: Ligar".
        if (msgSubject != null)
        	if (!msgSubject.startsWith("Assunto"))
        		msgSubject= "Assunto: " + msgSubject;
        
		// The body prefers MSGTEXT, then USERTEXT, then an empty string. The same USERTEXT can
		// therefore appear both as the subject and as the body.
		if (this.messageData.get("MSGTEXT") != null) {
			msgText= (String)this.messageData.get("MSGTEXT");
		} else if (this.messageData.containsKey("USERTEXT"))
			if (this.messageData.get("USERTEXT") != null)
				msgText= (String)this.messageData.get("USERTEXT");
			else
				msgText= "";
		else
			msgText= "";
		
		// Adds a separator line and the recorded actions under the body. openActionsDialog
		// rebuilds the text in this same format after an update, so the two places must stay in
		// step.
		if (this.messageData.get("TEXTACTION") != null)
			msgText= "" + msgText + "\n____________________________\nAções Tomadas\n" + (String)this.messageData.get("TEXTACTION");

		String labelRecebidaEm= "Data/Hora Notificação: "+dateCreated;
        Button2 label= new Button2(labelRecebidaEm);
		String labelRemetente= "Remetente: "+from;
        Button2 labelDe= new Button2(labelRemetente);
		
        String labelDestinatario= "Destinatário: "+to;
        Button2 labelPara= new Button2(labelDestinatario);

        String labelSubject=msgSubject;
        widgets.SpanLabel labelOfSubject= new widgets.SpanLabel(labelSubject);

        // Stacks the four header labels vertically in a single box, which then goes into
        // messagePanel.
        ui.Panel headerPanel = new ui.Panel(layouts.BoxLayout.u());
        headerPanel.i7(label);
        headerPanel.i7(labelDe);
        headerPanel.i7(labelPara);
        headerPanel.i7(labelOfSubject);
        
        messagePanel.i7(headerPanel);
        messagePanel.o();

        messageText.setText(msgText);
        messageText.o();
    }

    // Creates the back button.
    private Button2 createBackButton() {
        // Starts from the shared "Button" style tinted forest green, builds a 100-size icon from
        // it and then styles the button's two state styles separately.
        styles.Style style= styles.StyleFactory.j().g("Button");       
        style.C0(ColorPalette.colorForestGreen);
        style.Q0(ColorPalette.colorForestGreen);	        
        style.l0(4);
        Icon icon= IconFactory.m0('\ue5c4', style).c0(100);
        Button2 b0b = new Button2("Voltar", icon);
        b0b.K7(2);
        styles.Style style2 = b0b.A2();

        style2.S0(Font.B(64,0,8));
        style2.Q0(ColorPalette.colorForestGreen);
        style2.C0(graphics.Colors.a);

        styles.Style style3 = b0b.f2();

        style3.S0(Font.B(64,0,8));
        style3.Q0(graphics.Colors.a);
        style3.C0(graphics.Colors.a);

        b0b.l1().n1((byte) 2);
        b0b.l1().d1(0,0,3,3);
        b0b.l1().l0(4);

        // Pressing back runs the action returned by U9() on the current screen from Q(), with a
        // null event.
        b0b.i0(new events.ActionListener() {
            @Override
            public void actionPerformed(events.ActionEvent arg0) {
            	ui.Application.f0().Q().U9().g(null);
            }
        });
        return b0b;
    }
	
    /**
     * Built by initComponents; buildUi does not place it in the layout.
     */
    private TextArea createActionText() {
        TextArea actionsTextEmpty = new TextArea();
        actionsTextEmpty.f8(false);
        actionsTextEmpty.C6(true);
        actionsTextEmpty.l6(true);
        actionsTextEmpty.l1().K0(styles.Border.E(1, 0));
        actionsTextEmpty.l1().S0(Font.B(64,0,0));
        return actionsTextEmpty;
    }
 
    
	/**
	 * Must be called before the badge can open ActionPanel; it also fills the header and text from
	 * the map.
	 */
	public void setMessageData (HashMap<String, Object> messageData) {
		this.messageData = messageData;
		this.fillMessage();
	}

    /**
     * Each press builds a new ActionPanel, so the button states always reflect the map's current
     * PENDING and SIGNEDMESSAGE values.
     */
    components.Badge createHeaderBar() {
        components.Badge headerBar =  components.Badge.v8('\ue5d2');
        headerBar.v2().C0(headerColor);

        // opens the panel with the actions for the message
        headerBar.t(evt -> {
            ActionPanel panel = new ActionPanel();
            panel.Ib();
            panel.o();
        });
        headerBar.l1().n1((byte) 2);
        headerBar.l1().d1(0,0,3,3);
        return headerBar;
    }

    /**
     * An inner screen that reads and writes the outer messageData, session, caches and colors
     * directly. Each button either calls a service for the current message or opens another
     * screen.
     */
    class ActionPanel extends BaseScreen {
		private final ActionButton registerPendingButton;
		private final ActionButton clearPendingButton;
		private final ActionButton reminderButton;
		private final ActionButton respondButton;
		private final ActionButton forwardButton;
		private final ActionButton actionsButton;
		private final ui.Button closeButton;
		private final ActionButton signButton;

		public ActionPanel () {
            super();
            this.Bb(translate("TT_Select"));
            registerPendingButton = createRegisterPendingButton();
            clearPendingButton = createClearPendingButton();
            reminderButton = createReminderButton();
            respondButton = createRespondButton();
            forwardButton = createForwardButton();
            actionsButton = createActionsButton();
            signButton = createSignButton();
            closeButton = createCloseButton();

            this.V8(new layouts.GridLayout(1,1));
			// Buttons are stacked vertically in this order, with a blank Button2 as a spacer
			// before Close.
			this.i7(layouts.BoxLayout.n(
            		registerPendingButton, 
            		clearPendingButton,
            		reminderButton,
            		respondButton,
            		forwardButton,
            		actionsButton,
            		signButton,
                    new Button2(" "),
                    closeButton
                    ));
           this.b9(true);

			// A missing PENDING or SIGNEDMESSAGE counts as 0. A value of another type than Integer
			// throws ClassCastException here.
			Integer intPending = (Integer) messageData.get("PENDING");
			int pending = intPending != null ? intPending.intValue() : 0;
			Integer intSignedMessage = (Integer) messageData.get("SIGNEDMESSAGE");
			int signedMessage = intSignedMessage != null ? intSignedMessage.intValue() : 0;
			Long targetUid = (Long)messageData.get("IDMSGSENDER");
			
			// Exactly one of the two pending buttons is enabled. For example, PENDING 1 leaves
			// only "Baixar Pendência" active, and the disabled one gets selectedColor.
			if (pending == 0) {
				registerPendingButton.B5(true);
				clearPendingButton.B5(false);
				clearPendingButton.v2().R0(selectedColor,true);
			} else {
				registerPendingButton.B5(false);
				clearPendingButton.B5(true);
				registerPendingButton.v2().R0(selectedColor,true);
			}
			
			// The checks below can only disable the sign button. It ends enabled only when
			// SIGNEDMESSAGE is nonzero, IDMSGSENDER is present and IDTARGETUSER matches the
			// session user.
			if (signedMessage == 0) {
				signButton.B5(false);
				signButton.v2().R0(selectedColor,true);
			} else {
				signButton.B5(true);
			}
			
			if (targetUid == null) {
				signButton.B5(false);
				signButton.v2().R0(selectedColor,true);
			}
			
			// only the target user may sign the message
			String messageDestinatario = (String)messageData.get("IDTARGETUSER");
			if (messageDestinatario != null) {
				// The comparison ignores case.
				if (!messageDestinatario.equalsIgnoreCase(session.getUserId())) {
					signButton.B5(false);
					signButton.v2().R0(selectedColor,true);
				}
			} else {
				signButton.B5(false);
				signButton.v2().R0(selectedColor,true);
			}
			
		}
		
		/**
		 * Queries IFRMSGSUBJECT sorted by NAME and maps each row's Long ID to its NAME text; for
		 * duplicate IDs the later row wins. It returns null when the query fails, and it also
		 * stores the map in the outer subjects field. rsFilter is built but not passed to
		 * queryTable.
		 */
		private HashMap loadSubjects () {
	        RecordSet rsFilter= new RecordSet();
	        DataField modId = new DataField("IDMSGENTITYTYPE", "Long", new Long(1));
	        Record recFilter = new Record();
	        recFilter.add(modId);
	        rsFilter.add(recFilter);
	        RecordSet rsSubject = queryTable("IFRMSGSUBJECT", new RecordSet(),"NAME");
	        if (rsSubject == null)
	        	return null;
	        subjects = new HashMap();
	        Long idK;
	        String nameK;
	        for (@SuppressWarnings("rawtypes")
			java.util.Iterator iter= rsSubject.records.iterator(); iter.hasNext();) {
	        	Record current= (Record)iter.next();
	        	idK= (Long)current.getField("ID").getValue();
	        	nameK= current.getField("NAME").getContent().toString();
	        	subjects.put(idK, nameK);
	        }			
			return subjects;
		}

		/**
		 * Works like loadSubjects on IFRMSGUSERGROUP and stores its map in the outer userGroups
		 * field.
		 */
		private HashMap loadUserGroups () {
	        RecordSet rsUserGroup = queryTable("IFRMSGUSERGROUP", new RecordSet(),"NAME");
	        if (rsUserGroup == null)
	        	return null;
	        userGroups = new HashMap();
	        Long idK;
	        String nameK;
	        for (@SuppressWarnings("rawtypes")
			java.util.Iterator iter= rsUserGroup.records.iterator(); iter.hasNext();) {
	        	Record current= (Record)iter.next();
	        	idK= (Long)current.getField("ID").getValue();
	        	nameK= current.getField("NAME").getContent().toString();
	        	userGroups.put(idK, nameK);
	        }			
			return userGroups;
		}

		private ui.Button createCloseButton() {
            ui.Button b0b= new ui.Button(translate("TT_Close"));

            b0b.t(evt -> E9());

            return b0b;
        }

        private ActionButton createForwardButton () {
            styles.Style style2= styles.StyleFactory.j().g("Button");
            style2.C0(actionColor);
            style2.Q0(actionColor);

            ActionButton button = new ActionButton("Encaminhar",IconFactory.m0('\ue154', style2));
            button.t(evt -> openForwardDialog());
            return button;
        }

		private ActionButton createActionsButton () {
            styles.Style style2= styles.StyleFactory.j().g("Button");
             style2.C0(reminderColor);
        	 style2.Q0(reminderColor);

            ActionButton button = new ActionButton("Registrar Ações",IconFactory.m0('\ue877', style2));
            button.t(evt -> openActionsDialog());
            return button;
        }

		/**
		 * Both pending buttons call togglePending. The PENDING value chooses add or delete, and
		 * the constructor enables only the button that matches it.
		 */
		private ActionButton createRegisterPendingButton () {
            ActionButton button;

            styles.Style style= styles.StyleFactory.j().g("Button");
            style.C0(pendingColor);
            style.Q0(pendingColor);

            button= new ActionButton("Registrar Pendência ",IconFactory.m0('\ue149', style));
            button.t(evt -> togglePending());
            return button;
        }
		
		private ActionButton createReminderButton () {
            ActionButton button;

            styles.Style style2= styles.StyleFactory.j().g("Button");

            style2.C0(reminderColor);
        	 style2.Q0(reminderColor);



            button= new ActionButton("Lembre-me",IconFactory.m0('\ue8b3', style2));
            button.t(evt -> setReminderDate());

            return button;
        }
		
        private ActionButton createRespondButton () {
            styles.Style style2= styles.StyleFactory.j().g("Button");
            style2.C0(actionColor);
            style2.Q0(actionColor);

            ActionButton button = new ActionButton("Responder",IconFactory.m0('\ue15e', style2));
            button.t(evt -> openRespondDialog());
            return button;
        }
		
        private ActionButton createSignButton () {
            styles.Style style2= styles.StyleFactory.j().g("Button");
            style2.C0(actionColor);
            style2.Q0(actionColor);

            ActionButton button = new ActionButton("Assinar",IconFactory.m0('\ue22b', style2));
            button.t(evt -> signMessage());
            return button;
        }

		
		private ActionButton createClearPendingButton () {
            ActionButton button;

            styles.Style style= styles.StyleFactory.j().g("Button");
            style.C0(reminderColor);
            style.Q0(reminderColor);
        	

            button= new ActionButton("Baixar Pendência",IconFactory.m0('\ue169', style));
            button.t(evt -> togglePending());
            return button;
        }

		/**
		 * screen is taken before the forward panel is shown, and the panel's back action calls Kb
		 * on it. Any exception becomes an alert.
		 */
		final void openForwardDialog () {
			try {
				final Screen screen= ui.Application.f0().Q();
				QueryPanel nCom= new QueryPanel(session,"Encaminhar");
				nCom.setForwardMode(true);
				nCom.setMessageData(messageData);
				nCom.Ib();

				String title = translate("TT_Back");
				nCom.kb(new ui.Action(title) {
					public void g(events.ActionEvent arg0) {
						screen.Kb();
					}
				});
			} catch (Exception e) {
				ui.Dialogs.Kc("Alert",e.getMessage(), "OK", null);
			}
		}

		/**
		 * Saves the edited action text only when the result is not -1. The local map and
		 * the shown message text change only after the service call succeeds. screen.Kb runs in every case.
		 */
		final void openActionsDialog () {
			final Screen screen= ui.Application.f0().Q();
			MessageDialog dialog= new MessageDialog(session,"Ações Tomadas");
			dialog.setText((String)messageData.get("TEXTACTION"));
			dialog.Ib();
				String title = translate("TT_Back");
				final MessageDialog dialog1= dialog;
				dialog.kb(new ui.Action(title) {
					public void g(events.ActionEvent arg0) {
						int res = dialog1.getResult();
						// a result of -1 leaves the actions unchanged
						if (res != -1) {
				            // The update record carries only the message ID and the edited action
				            // text.
				            DataField idKeyMessage= new DataField("ID", "Long", (Long)messageData.get("ID"));
					        DataField textAction = new DataField("TEXTACTION", "String", dialog1.getText());
					        Record rec= new Record();
					        rec.add(idKeyMessage);
					        rec.add(textAction);
					        RecordSet rsInput = new RecordSet();
					        rsInput.add(rec);																
							try {
								HashMap<String, Object> parameters= new HashMap<String, Object>();
						        parameters.put("rsInput", rsInput);
						        session.execute("BOSetIfrExec", "MtsSetExeMessage", "UpdNotification", parameters);
								ui.Dialogs.Kc("Info","Operação concluída","OK",null);
								// The map is updated only after UpdNotification succeeds; the text
								// is then rebuilt with the same precedence and separator as
								// fillMessage.
								messageData.put("TEXTACTION", dialog1.getText());	        																
								String msg= "";
								if (messageData.get("MSGTEXT") != null)
									msg= (String)messageData.get("MSGTEXT");
								else if (messageData.containsKey("USERTEXT"))
									if (messageData.get("USERTEXT") != null)
										msg= (String)messageData.get("USERTEXT");
								if (messageData.get("TEXTACTION") != null)
									msg= "" + msg + "\n____________________________\nAções Tomadas\n" + (String)messageData.get("TEXTACTION");
						        
								messageText.setText(msg);	        
						        messageText.o();
							} catch (ServiceException e) {
								ui.Dialogs.Kc("Alert",e.getError().getMessage(), "OK", null);
							}
						}
						screen.Kb();
					}
				});
		}

		
		/**
		 * PENDING 0 (or missing) sends AddMsgPending, with the record as rsInput and an empty
		 * rsFilter. Any other value sends DelMsgPending, with the record as rsFilter. Both records
		 * carry the notification ID and IDMSGTARGET.
		 */
		final void togglePending () {
			try {
				
				
				Integer pend = (Integer)messageData.get("PENDING");
				int pendiente = (pend !=null) ? pend.intValue() : 0;
				if (pendiente == 0) {
			        DataField idKey= new DataField("IDMSGNOTIFICATION", "Long", (Long)messageData.get("ID"));
			        DataField pendingTo= new DataField("IDMSGTARGET", "Long", (Long)messageData.get("IDMSGTARGET"));
			        Record rec= new Record();
			        rec.add(idKey);
			        rec.add(pendingTo);
			        RecordSet rsInput = new RecordSet();
			        rsInput.add(rec);
			        HashMap<String, Object> parameters= new HashMap<String, Object>();
			        parameters.put("rsInput", rsInput);
			        parameters.put("rsFilter", new RecordSet());
	
		        session.execute("BOSetIfrConfig", "MtsSetCfgMessage", "AddMsgPending", parameters);
				} else {
			        DataField idKey= new DataField("IDMSGNOTIFICATION", "Long", (Long)messageData.get("ID"));
			        DataField pendingTo= new DataField("IDMSGTARGET", "Long", (Long)messageData.get("IDMSGTARGET"));
			        Record rec= new Record();
			        rec.add(idKey);
			        rec.add(pendingTo);
			        RecordSet rsInput = new RecordSet();
			        rsInput.add(rec);
			        HashMap<String, Object> parameters= new HashMap<String, Object>();
			        parameters.put("rsFilter", rsInput);

	
		        session.execute("BOSetIfrConfig", "MtsSetCfgMessage", "DelMsgPending", parameters);
	
				}
			
				// Runs only after the service call succeeds. It flips PENDING between 0 and 1 and
				// closes the panel, so the next badge press shows the other button enabled. On
				// failure the map and the panel are left as they were.
				ui.Dialogs.Kc("Info","Operação concluída","OK",null);
				if (pendiente == 0) {
					messageData.put("PENDING", new Integer(1));
				} else {
					messageData.put("PENDING", new Integer(0));
				}
		
				
				E9();
		
			} catch (ServiceException e) {
				ui.Dialogs.Kc("Alert",e.getError().getMessage(), "OK", null);
			}
		}

		final void setReminderDate () {
			try {
				// getResult is read right after Ib() returns, and only the OK listener sets it to
				// 1.
				DateSelectDialog nCom= new DateSelectDialog(this);
				nCom.Ib();
				// 1 means a date was confirmed
				if (nCom.getResult() == 1 ) {
			        // Sends the message ID, the session user as target, the chosen date as DATEMSG
			        // and REMIND 1. The local map is not changed.
			        DataField idKeyMessage= new DataField("ID", "Long", (Long)messageData.get("ID"));
			        DataField reminderTo= new DataField("IDTARGETUSER", "String", session.getUserId());
			        DataField dateReminder= new DataField("DATEMSG", "Date", nCom.getSelectedDate());
			        DataField remind= new DataField("REMIND", "Integer", new Integer(1));
			        Record rec= new Record();
			        rec.add(idKeyMessage);
			        rec.add(reminderTo);
			        rec.add(dateReminder);
			        rec.add(remind);
			        RecordSet rsInput = new RecordSet();
			        rsInput.add(rec);
			        HashMap<String, Object> parameters= new HashMap<String, Object>();
			        parameters.put("rsInput", rsInput);
			        session.execute("BOSetIfrExec", "MtsSetExeMessage", "UpdNotification", parameters);
					ui.Dialogs.Kc("Info","Operação concluída","OK",null);
				}
			} catch (ServiceException e) {
				ui.Dialogs.Kc("Alert",e.getError().getMessage(), "OK", null);
			}
		}

		final void openRespondDialog () {
			try {

				final Screen screen= ui.Application.f0().Q();
					NotificationComposer nCom= new NotificationComposer(session,"Responder");
				// Lookup tables are loaded once and then reused. If either query fails, the method
				// returns silently, because queryTable has already shown the alert. The composer
				// created above is then never shown.
				if (userGroups == null)
					userGroups= this.loadUserGroups();
				if (subjects == null)
					subjects= this.loadSubjects();
				if (userGroups == null || subjects == null)
					return;
				nCom.loadData(messageData,userGroups,subjects);		
				nCom.Ib();
				String title = translate("TT_Back");
				nCom.kb(new ui.Action(title) {
					public void g(events.ActionEvent arg0) {
						screen.Kb();
					}
				});
			} catch (Exception e) {
				ui.Dialogs.Kc("Alert",e.getMessage(), "OK", null);
			}
		}
		
		final void signMessage () {
			try {			
					SignatureDialog nCom= new SignatureDialog();
					nCom.Ib();
					// A result of 0 closes the signature dialog, and so does a result of 1 with an
					// empty signature. An invalid signature shows its message and leaves the
					// dialog open. Any other result does nothing.
					int res= nCom.getResult();
					if (res == 0) {
						nCom.E9();	
					} else if (res == 1) {
						if(nCom.isSignatureEmpty()) {
							nCom.E9();		
						} else if (!nCom.isValid()) {
							ui.Dialogs.Kc("Erro",nCom.getMessage(),"OK",null);
						} else {
							// The request carries only IDMESSAGE and IDUSER, passed as rsFilter
							// with an empty rsInput. SIGNEDMESSAGE is set to 1 locally only after
							// the call succeeds.
							String idSigner = session.getUserId();
					        DataField idMsg= new DataField("IDMESSAGE", "Long", (Long)messageData.get("ID"));
					        DataField idUser= new DataField("IDUSER", "String", idSigner);
					        Record rec= new Record();
					        rec.add(idMsg);
					        rec.add(idUser);
					        RecordSet rsInput = new RecordSet();
					        rsInput.add(rec);
					        HashMap<String, Object> parameters= new HashMap<String, Object>();
					        parameters.put("rsInput", new RecordSet());
					        parameters.put("rsFilter", rsInput);
					        session.execute("BOSetIfrExec", "MtsSetExeMessage", "SignMessage", parameters);
							ui.Dialogs.Kc("Info","Operação concluída","OK",null);
						messageData.put("SIGNEDMESSAGE",new Integer(1));
						}
					}
			} catch (ServiceException e) {
				ui.Dialogs.Kc("Alert",e.getError().getMessage(), "OK", null);
			}
		}
        
        /**
         * Pads its label with two spaces at construction and with one space on every later J7
         * change. It takes its icon size, gaps, size and border from the outer class's constants.
         */
        class ActionButton extends StyledButton {

            public ActionButton(String text,Icon icon) {
			super("  "+text, icon.c0(iconSize));
			this.l1().l0(1);
            this.l1().d1(gapX,gapY,buttonWidth,buttonHeight);
            this.l1().K0(styles.Border.E(1,0));
			}
            @Override
            public void J7(String text) {
            	super.J7(" "+text);
            }

	}

	}

}
