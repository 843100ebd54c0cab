/*
 * Collects an infection site and a start date for the current prescription, saves them as a
 * CAPINFECTEVENT record and sends a notification mail. OK runs saveEvent and closes with state 0
 * only when it succeeds; Cancel closes with state 1 and clears the associate checkbox. After the
 * dialog closes, callers read getState, getEventId and isAssociated. The admission, prescription
 * and user values come from the context taken from the provider's cursor in the constructor.
 */
package app.prescription2;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceException;
import api.Session2;
import app.admission.BaseScreen;
import app.format.DateFormatter2;
import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.ComponentFactory2;
import app.model.MessageBox;
import app.model.SelectionDialog;
import app.pdf.DateTimeInput;
import app.pdf.StyledButton;
import events.ActionEvent;
import events.ActionListener;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.Style;
import styles.StyleFactory;
import ui.Button;
import ui.Button2;
import ui.Component;
import ui.IconFactory;
import ui.CheckBox;
import ui.Panel;
import ui.TextField;

import java.util.Date;

/**
 * NewEventDialog creates a new infection event at selected site
 */
public class NewEventDialog extends BaseScreen  
{
	/** Panel which contains the action buttons */
	private Panel southPanel;

	/** OK button */
	private Button okButton;

	/** Button used to cancel the dialog */
	private Button cancelButton;

	/** Panel with the site, date and associate inputs */
	private Panel centerPanel;

	/** Checkbox for the item associate option */
	private CheckBox associateCheckBox;
	
	/** Date picker/ start date */
	private DateTimeInput startDatePicker;

	/** Button factory */
	private ComponentFactory2 buttonFactory = new ComponentFactory2(); 
	
	/** Dialog result: 0 when saved, 1 when cancelled */
	protected int state = 1;

	/** Current context */
	private AntimicrobialEntry context = null;
	
	/** Event ID */
	private Long eventId = null;
	
	/** Site ID */
	private Integer siteId = null;
	
	/** Session */
	private Session2 session;
	
	/** Infection event record */
	private InfectionEventRecord provider;
	
	/** 
	 * Builds the new event dialog
	 * @param session - service connection
	 * @param provider - source of the current prescription data
	 */
	public NewEventDialog(Session2 session, InfectionEventRecord provider) 
	{
		super("Novo Evento/Sítio");
		this.session = session;
		this.provider = provider;
		// saveEvent reads the admission and prescription IDs from this context, and the mail body
		// also reads the user ID from it.
		this.context = provider.getCursor();
		
		buildLayout();
	}

	/**
	 * @return - button
	 */
	private Button createCancelButton()
	{
		Button b = buttonFactory.createLabel(translate("TT_Cancel"));		
		b.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{				
				// Unchecking the box makes isAssociated report false after a cancel, whatever the
				// user had ticked.
				state = 1;
				NewEventDialog.this.associateCheckBox.setSelected(false);
				NewEventDialog.this.setVisible(false);
				NewEventDialog.this.dispose();
		    }
		});
		
		return b;
	}
	
	/**
	 * @return - button
	 */
	private Button createOkButton()
	{
		Button b = buttonFactory.createLabel(translate("TT_OK"));		
		b.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// A failed save keeps the dialog open with state still 1, so the user can correct
				// the input or retry.
				if (saveEvent())
				{
					state = 0;
					setVisible(false);
					dispose();
				}					
		    }
		});		
		
		return b;
	}
	
	/**
	 * @return site selection panel
	 */
	private Panel createSitePanel()
	{
		Panel panel = new Panel();
		panel.setLayout(new BorderLayout());

		StyleFactory styleManager = StyleFactory.getInstance();
        
		Style siteStyle = styleManager.getStyle("Button");
			    
		// buttons
		IconFactory siteIcon = IconFactory.create('\ue8b6', siteStyle);

		// Read-only; it only shows the name of the site chosen through the button's selection
		// dialog.
		final TextField txtSite = new TextField();
		txtSite.setReadOnly(true);
		txtSite.setHint("Sítio");
		
		StyledButton siteButton = new StyledButton();     
		siteButton.setIcon(siteIcon);	
		
		siteButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				SelectionDialog dlg = new SelectionDialog(session, "Sítio", null, "K_CAP_ANTIMICR_SITIO", siteId, true, "NAME", false); 
				dlg.showDialog();
				
				if (dlg.getSelected() != null)
				{
					Object sel = dlg.getSelected();
					// The selection is stored as an Integer parsed from its string form. No
					// selection clears both siteId and the text, and saveEvent then rejects the
					// dialog.
					siteId = Integer.parseInt(sel.toString());
					txtSite.setContent(dlg.getSelectedText());
				}
				else
				{
					siteId = null;
					txtSite.clear();
				}
			}			
		});	

		panel.addComponent("Center", txtSite);
		panel.addComponent("East", siteButton);
		
		return panel;
	}
	
	private Panel createButtonPanel()
	{
		// OK is added before Cancel, so it takes the first cell of the one-row grid.
		Panel buttonPanel = new Panel(new GridLayout(1, 2));
		
		this.cancelButton = createCancelButton();
		this.okButton = createOkButton();
		
		buttonPanel.add(this.okButton);	
		buttonPanel.add(this.cancelButton);
		
		this.cancelButton.setTactile(true);
		this.okButton.setTactile(true);
		
		return buttonPanel;
	}
	
	/**
	 * @return - input panel
	 */
	private Panel createCenterPanel()
	{
		Panel panel = new Panel(new BoxLayout(2));
		panel.setScrollableY(true);
		
		this.associateCheckBox = new CheckBox("Associar o evento a este medicamento ?");
		
		// Starts unchecked, so isAssociated is false unless the user ticks it.
		this.associateCheckBox.setChecked(false);
				
		panel.add(createSitePanel());
		panel.add(createDatePanel());
		
		panel.add(this.associateCheckBox);
		
		panel.add(new Button2(" "));
		
		return panel;
	}
	
	private Panel createDatePanel()
	{
		Panel panelDatetime = new Panel(new BoxLayout(1));
		panelDatetime.setScrollableX(true);
		
		// Data Início
		Component tc = new Button2("Data Início: ");
		tc.getStyle().setOpacity(0);
		// The start date defaults to the moment the dialog is built.
		this.startDatePicker = new DateTimeInput(0);
		this.startDatePicker.setDate(new Date());
		panelDatetime.append(tc).append(this.startDatePicker);
		
		return panelDatetime;
	}
	
	/**
	 * Builds the dialog layout
	 */
	private void buildLayout() 
	{
		Panel mainPanel = contentPanel();
		
		this.centerPanel = createCenterPanel();
		this.southPanel = createButtonPanel();
		
		mainPanel.setLayout(new BorderLayout());
		mainPanel.addAt("Center", this.centerPanel);
		mainPanel.addAt("South", this.southPanel);
	}
	
	/**
	 * Save the event
	 * @return - true when the event was saved
	 */
	private boolean saveEvent()
	{
		// result stays false on every error path, which keeps the dialog open; failed validation
		// returns early with a message and never reaches the save.
		boolean result = false;
		try
		{
			//Validate
			if (this.siteId == null)
			{
				// The site is checked before the date, so when both are missing only the site
				// message shows.
				MessageBox.show(app.model.MessageType.ERROR, app.model.DialogOptions.OK, "Selecione um sítio");
				return false;
			}
			
			if (this.startDatePicker.getDateTime() == null)
			{
				MessageBox.show(app.model.MessageType.ERROR, app.model.DialogOptions.OK, "Selecione uma data início");
				return false;
			}
			
			RecordSet rs = new RecordSet();
			Record dr = new Record();  
			
			// ID starts as null; the saved ID is read back from the first returned row. A retry
			// after a failed later step updates that event instead of inserting another.
			dr.add(new DataField("ID", "Long", this.eventId));
			dr.add(new DataField("IDADMISSION", "Long", context.getAdmissionId()));
			dr.add(new DataField("IDPRESCRIPTION", "Long", context.getPrescriptionId()));
			dr.add(new DataField("IDUSER", "String", session.getUser()));
			dr.add(new DataField("LOCALINFECTION", "Integer", this.siteId));
			dr.add(new DataField("STARTDATE", "Date", this.startDatePicker.getDateTime()));
			dr.add(new DataField("_KEYNAME", "String", "ID"));
			// _NEWROW is 1 while eventId is null and 0 once a save has returned an ID.
			dr.add(new DataField("_NEWROW", "Integer", new Integer(this.eventId == null ? 1 : 0)));
			rs.add(dr);
			
			RecordSet result2 = ComponentFactory.save(session, "CAPINFECTEVENT", rs);

			if (this.eventId == null)
				this.eventId = (Long) result2.rows.get(0).get("ID").getValue();
			
			// A save that returns no ID is turned into an exception, so the catch below reports it
			// like any other failure.
			if (this.eventId == null)
			{
				throw new Exception("Falha criação evento sítio infeccioso");
			}
			
			// The site's display name comes from the same constant list the selection dialog used.
			String siteName = CacheManager.getConstantValue(session, "K_CAP_ANTIMICR_SITIO", this.siteId);
			
			String mailbody = "ID=" + this.eventId + "\n";
			mailbody += "Usuário=" + context.getUserId() + "\n";
			mailbody += "ID Admissão=" + context.getAdmissionId() + "\n";
			mailbody += "ID Prescrição=" + context.getPrescriptionId() + "\n";
			mailbody += "Data início=" + new DateFormatter2("dd/MM/yyyy HH:mm").format(this.startDatePicker.getDateTime()) + "\n";
			mailbody += "Sítio infeccioso=" + siteName;
			
			 // The mail goes to the session user's address and holds the IDs, the formatted start
			 // date and the site name. If it throws, eventId is already set but the save is
			 // reported as failed.
			 ComponentFactory.sendMail(
					this.session ,
					48, 
					0, 
					this.session.getUserEmail(), 
					mailbody);
			
			result = true;
		}
		catch (ServiceException sx)
		{
			// Service errors are formatted from their error list; any other exception shows its
			// own message.
			MessageBox.show(app.model.MessageType.ERROR, app.model.DialogOptions.OK, "Edição de evento: " + ComponentFactory.formatError(sx.getErrors()));
		}
		catch (Exception e)
		{
			MessageBox.show(app.model.MessageType.ERROR, app.model.DialogOptions.OK, "Edição de evento: " + e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * @return - true/false
	 */
	public boolean isAssociated()
	{
		return this.associateCheckBox.isSelected();
	}
	
	/**
	 * @return - event id
	 */
	public Long getEventId()
	{
		// Null until a save has returned an ID; it can be set even when a later step of saveEvent
		// failed.
		return this.eventId;
	}
	
	/**
	 * @return - state
	 */
	public int getState()
	{
		return this.state;
	}
}
