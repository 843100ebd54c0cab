/*
 * Lets a professional record that one or more scheduled prescription items were not carried out,
 * with a chosen reason and optional comments, or open a list screen to register a loss. The
 * constructor stores the item set and controller, creates the three buttons, then lays out an
 * optional admission panel, a read-only description, the comments and reason fields and a button
 * row. Saving sends one update per item through the controller to "MCAPPRESCRIPSCHED", copies the
 * new values onto the in-memory records, sets the result to 1 and fires the current screen's back
 * action. Several getters read the first record, so the item set must not be empty.
 */
package app.prescription;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.Session2;
import app.admission.StatusPanel;
import app.model.DialogFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import graphics.Colors;
import ui.Action;
import ui.Application;
import ui.Stroke;
import ui.Font;
import ui.Button2;
import ui.TextArea;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import ui.Screen;
import config.CommonTransitions;
import events.ActionEvent;
import events.ActionListener;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.Border;
import styles.Style;
import styles.RoundRectBorder;
import styles.StyleFactory;
import toast.Toast;
import java.util.ArrayList;
import java.util.Iterator;

public class MedicationLossPanel extends StatusPanel {
	private Button2 lossButton;
	private Button2 backButton;
	private Panel contentPanel;
	private DialogFactory.MapSelectDialog reasonField;
	private DialogFactory.EditDialog commentsField;
	private Button2 saveButton;
	/**
	 * Sentinel for "no outcome yet"; result starts here and getResult returns it until save or
	 * back changes it.
	 */
	public final int noValue = -1;
	private int result = noValue;
	
	private DialogFactory uiFactory = new DialogFactory();
	private boolean initialized = false;
	private boolean saving=false;
	/**
	 * Prefilled comment text, set in initState only when exactly one item is shown and it already
	 * has comments; otherwise the field starts with null.
	 */
	String comments = null;
	Session2 professional;
	
	/**
	 * Supplies admission info and its panel, the reason list, the sync state and the save call
	 * used by saveReason.
	 */
	private Callback controller;
	/**
	 * Shared with the caller: saveReason rewrites fields of these records in place, and
	 * getComments, getAdmissionId and getPrescripItemId read only the record at index 0.
	 */
	private RecordSet prescriptionItems;
	
	/**
	 * initState must run before buildLayout, because buildLayout places saveButton, lossButton and
	 * backButton, which initState creates; swapping them would add null components.
	 */
	public MedicationLossPanel(Session2 professional, String title, RecordSet prescriptionItems, Callback controller) {
		super();
		setTitle(title);
		this.professional = professional;
		this.controller = controller;
		this.prescriptionItems = prescriptionItems;
		// Min and max width are both pinned to the display width so the panel fills the screen
		// exactly.
		setMinWidth(CommonTransitions.getDisplayWidth());
		setMaxWidth(CommonTransitions.getDisplayWidth());
		IwMobileApp.getInstance().showDebugMenu(this, 1);
		enableDebug(false);	
		initState();
		buildLayout();
		finishInit();
	}
	
	private void buildLayout() {
		
		contentPanel = new Panel(BoxLayout.vertical());

		
		Style contentStyle = contentPanel.getStyle();
		contentStyle.setMarginUnit((byte) 2);
		contentStyle.setMargin(0, 1, 0, 0);
		
		// The admission block appears only when the controller reports admission info, and it is
		// built from the first record's IDADMISSION.
		if (controller.hasAdmissionInfo()){
			Panel caregiverPanel = new Panel(BoxLayout.vertical());
			caregiverPanel.setScrollableY(false);
			caregiverPanel.setScrollableX(false);
			caregiverPanel.add(controller.createAdmissionPanel(this.getAdmissionId()));
			Style careStyle = caregiverPanel.getStyle();
			careStyle.setMarginUnit((byte) 2);
			careStyle.setMargin(0, 1, 1, 1);
			contentPanel.add(caregiverPanel);
		}
		
		String description = buildDescription();
		Panel labelFieldPanel = createLabelField(description);		
		contentPanel.add(labelFieldPanel);
		
		commentsField = uiFactory.createEditDialogWithOptions("Observações da Checagem", true, 100, 2, 1, false);
		Style editStyle = commentsField.getStyle();
		editStyle.setMarginUnit((byte) 2);
		editStyle.setMargin(1, 1, 1, 1);
		// Shows the text copied in initState, so a single item reopens with its saved comments.
		commentsField.setText(comments);
		contentPanel.add(commentsField);
		
		// The reason index from this dialog is the value saved as CLASSIFICATION; an index below 0
		// means nothing was chosen and saveReason refuses to save.
		reasonField = uiFactory.createIndexedDialog("Motivo da não realização", controller.getReasons(), true);
		editStyle = reasonField.getStyle();
		editStyle.setMarginUnit((byte) 2);
		editStyle.setMargin(1, 1, 1, 1);
        contentPanel.add(reasonField);
        
        // Computed once; it decides both the grid width and whether the loss button is placed at
        // all.
        boolean hasMedicationOrMaterial = hasMedicationOrMaterial();
		
		Panel buttonPanel = new Panel(new BorderLayout());
		Border line = Border.createLine(1, Colors.lightGray);
		Border blank = Border.createEmpty();
		Border margin = Border.createCompound(line, blank, blank, blank);
		buttonPanel.getStyle().setBorder(margin);
		
		Panel panelButton;
		// With medication or material the row is save, loss, back in three cells; otherwise it is
		// blank, save, back, blank in four cells.
		if (hasMedicationOrMaterial) { 
			panelButton = new Panel(new GridLayout(1,3));
		} else {
			panelButton = new Panel(new GridLayout(1,4));
		}
		Style panelStyle2=panelButton.getStyle();
		panelStyle2.setMarginUnit((byte) 2);
		panelStyle2.setMargin(1, 1, 1, 1);
		
		// without the loss button, empty cells keep the remaining buttons centered
		if(!hasMedicationOrMaterial){
			panelButton.addComponent(new Button2(""));
		}
		
		panelButton.addComponent(saveButton);
		
		if (hasMedicationOrMaterial) {
			panelButton.addComponent(lossButton);
			panelButton.addComponent(backButton);
		} else {
			panelButton.addComponent(backButton);
			panelButton.addComponent(new Button2(""));
		}
	
		buttonPanel.addConstrained("Center", panelButton);
		
		setLayout(new BorderLayout());
		addConstrained("Center", contentPanel);
		addConstrained("South", buttonPanel);
		
		
		contentPanel.setScrollableY(true);
		contentPanel.setScrollableX(false);
	}
	
	private void finishInit(){
		
	}
	
	private void initState() {
		// getComments reads the first record, so prefilling is limited to the single-item case
		// where that record is the only one shown.
		if(prescriptionItems.records.size() == 1 && getComments() != null) {
			comments = getComments();
		}
		
		saveButton = createSaveButton();	
		
		lossButton = createLossButton();
		
		backButton = createBackButton();
		
	}
	/**
	 * Recolours the loss button navy with the same icon glyph; it runs from the list screen's back
	 * action, so the button looks different after the loss flow has been visited.
	 */
	private void styleLossButton(){
		
		Style iconStyle = StyleFactory.getInstance().getStyle("Button");
        iconStyle.setFgColor(ColorPalette.colorNavy);
        iconStyle.setBgColor(ColorPalette.colorNavy);
        iconStyle.setAlignment(4);
        Icon icon = IconFactory.createIcon('\ue92b', iconStyle).withSize(100);
				
		lossButton.setIcon(icon);
		
		Style styleButton_A_2 =lossButton.getUnselectedStyle();
		styleButton_A_2.setFont(Font.create(64, 0, 8));
		styleButton_A_2.setBgColor(ColorPalette.colorNavy);
		styleButton_A_2.setFgColor(Colors.lightGray);
		lossButton.repaint();

	}
	/**
	 * Gathers every item's IDPRESCRIPSCHED in record order and opens a MedicationListScreen titled
	 * "Perda" for the same admission, whose back action restyles the loss button and returns here.
	 */
	private void registerLoss() {
			try {
				// Captured before the list screen is shown, so showBack in the back action returns
				// to the screen that held this panel rather than to the list.
				Screen currentScreen = Application.getInstance().getCurrentScreen();
				ArrayList<Long> prescripSchedIds = new ArrayList<Long>();
				
				Iterator<Record> it2 = prescriptionItems.records.iterator();	
				while(it2.hasNext()) {
					Record r = (Record) it2.next();
					// A null IDPRESCRIPSCHED is added to the list as null; a value of another type
					// throws and lands in the error box below.
					Long idPrescripSched = (Long) r.getField("IDPRESCRIPSCHED").getValue();
					prescripSchedIds.add(idPrescripSched);
				}
							
				MedicationListScreen listScreen = new MedicationListScreen(professional,"Perda", getAdmissionId(), prescripSchedIds, controller, this, new Action(""), new Action(""));
				String backAction = translate("TT_Back");
				listScreen.setBackAction((new Action(backAction) {
	    			   @Override
	    			   public void actionPerformed(ActionEvent event) {
	    				   styleLossButton();
	    				   currentScreen.showBack();
	    			   }
	    		   }));
				listScreen.show();			    	
	    	    
			} catch (Exception e) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
			}
	}
		
	/**
	 * Failures to show the toast are swallowed so that a completed save is never reported as an
	 * error.
	 */
	private void showMessage(String msg){
		try {
			Toast.make(IwMobileApp.getInstance().getPayload(), msg, 0).show();
			
		} catch (Exception e) {
		}
	}
	
	private void saveReason() {
		// While the controller is syncing nothing is saved: a toast is shown, the thread pauses
		// 1000 ms and the method returns, so the user must press save again.
		if(controller.isSyncing()) {
				try {
					Toast.make(IwMobileApp.getInstance().getPayload(), "Aguarde o término do sincronismo...", 0).show();
					Application.getInstance().pause(1000);
				} catch (Exception e) {
				}
				return;
			}
		try {
				// Without a selected reason the method stops before touching any record.
				if(reasonField.getIndex()<0){
					MessageBox.show(MessageType.ATTENTION, DialogOptions.OK, "Selecione uma justificativa para a não realização.");
					return;
				}
				
				Iterator<Record> it = prescriptionItems.records.iterator();
				
				while(it.hasNext()) {
					Record r = (Record) it.next();
					
					// Targets the schedule row by IDPRESCRIPITEM when present, else by
					// IDPRESCRIPMAT; e.g. item 42 and schedule 7 give "IDPRESCRIPITEM = 42 AND
					// IDPRESCRIPSCHED = 7". If both ids are null the unboxing throws and the error
					// box is shown.
					String where = (r.getField("IDPRESCRIPITEM").getValue() != null ?
							"IDPRESCRIPITEM = " + ((Long) r.getField("IDPRESCRIPITEM").getValue()).longValue() : "IDPRESCRIPMAT = " + ((Long) r.getField("IDPRESCRIPMAT").getValue()).longValue())
							+ " AND IDPRESCRIPSCHED = " + ((Long) r.getField("IDPRESCRIPSCHED").getValue()).longValue();
					
					DataField fldPrescriptionWhere = new DataField("WHERE", "String", where);
					// Every saved item gets status 6 in SIGN, and the same value is written back
					// onto the in-memory record below.
					DataField fldRealizationStatus = new DataField("SIGN", "Integer", 6);
					DataField fldRealizedSolicitantId = new DataField("IDPROFCHECK", "Long", professional.getProfessionalId());
					
					// Both realization dates are sent as null values along with the other fields.
					DataField fldRealizedDate = new DataField("REALIZEDDATE", "Long", null);
					DataField fldRealizedEndDate = new DataField("REALIZEDENDDATE", "Long",  null);
					
					Record record = new Record();
					
					record.add(fldPrescriptionWhere); //Where
					record.add(fldRealizationStatus); //Set Sign
					record.add(fldRealizedSolicitantId); //Set Realized By
					
					record.add(fldRealizedDate);
					record.add(fldRealizedEndDate);
					
					// COMMENTS is sent only when the field has text; a null text leaves the stored
					// comment out of the update.
					if (commentsField.getText() != null) {
						DataField fldComments = new DataField("COMMENTS", "String",commentsField.getText());
						record.add(fldComments);
					}
					
					if (reasonField.getIndex() > -1) {
						DataField fldClassification = new DataField("CLASSIFICATION", "Integer",reasonField.getIndex());
						record.add(fldClassification);
					}
					
					RecordSet p = new RecordSet();
					p.add(record);
					// One save call per item: if a later item throws, earlier items are already
					// saved and updated in memory while the rest are not.
					controller.saveRecords("MCAPPRESCRIPSCHED", p);
					
					// keep the in-memory item in step with the saved values
					r.fields.remove(r.getField(fldRealizationStatus.getName()));
					// Removing the old field before adding keeps a single SIGN entry per record.
					r.add(new DataField(fldRealizationStatus.getName(), "Integer", (Integer) fldRealizationStatus.getValue()));
					
					if (commentsField.getText() != null) {
						r.fields.remove(r.getField("COMMENTS"));
						r.add(new DataField("COMMENTS", "String",commentsField.getText()));
					}
					
					if (reasonField.getIndex() > -1) {
						r.fields.remove(r.getField("CLASSIFICATION"));
						r.add(new DataField("CLASSIFICATION", "Integer", reasonField.getIndex()));
					}
				
				}
				
				showMessage("A Não Realização foi efetuada com sucesso.");
			
				// The result is set before the back action runs, so a caller reading getResult on
				// return sees success.
				this.result = 1;
				Application.getInstance().getCurrentScreen().getBackAction().actionPerformed(null);
			
			
		} catch (Exception e) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
		}
	}
	
	/**
	 * Returns true at the first record whose NPMED plus NPMAT is positive, treating null as 0;
	 * e.g. NPMED null and NPMAT 2 give 0 + 2 > 0, so true. An empty set gives false.
	 */
	private boolean hasMedicationOrMaterial() {
		Iterator<Record> it = prescriptionItems.records.iterator();
		while(it.hasNext()){
			Record r = (Record) it.next();
			if (((Integer) r.getField("NPMED").getValue() == null ? 0 :  (Integer) r.getField("NPMED").getValue())+((Integer) r.getField("NPMAT").getValue() == null ? 0 :  (Integer) r.getField("NPMAT").getValue()) > 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Wraps the description in a non-editable text area inside a panel styled like a text field
	 * with a rounded border and a tinted background.
	 */
	private Panel createLabelField(String description){
		TextArea component = new TextArea(description);
		component.setEditable(false);
		
		Style style=component.getStyle();
		style.setBorder(Border.createEmpty());
		style.setPaddingUnit((byte) 2);
		style.setPadding(0, 0, 1, 1);
		style.setFont(Font.create(64, 1, 8));
		style.setBgColor(ColorPalette.colorTeal);
		
		
		Panel panel = BorderLayout.center(component);
		panel.setUIID("TextField");
		Style panelStyle=panel.getStyle();
		final Stroke round=new Stroke(2f, 2, 0, 1f);
		panelStyle.setBorder(RoundRectBorder.create().opacity(0).radius(10).border(round));		
		panelStyle.setPaddingUnit((byte) 2);
		panelStyle.setPadding(0, 0, 2, 2);
		panelStyle.setMarginUnit((byte) 2);
		panelStyle.setMargin(1, 1, 1, 1);
		panelStyle.setFgColor(ColorPalette.colorSteelBlue);
		panelStyle.setBgColor(ColorPalette.colorTeal);
		panelStyle.setBgTransparency(30);
		
		return panel;
	}
	
	/**
	 * Back sets the result to 0 and fires the current screen's back action with a null event, so
	 * the caller sees the panel was left without saving.
	 */
	private Button2 createBackButton() {
		Style iconStyle = StyleFactory.getInstance().getStyle("Button");
        iconStyle.setFgColor(ColorPalette.colorForestGreen);
        iconStyle.setBgColor(ColorPalette.colorForestGreen);
        iconStyle.setAlignment(4);
        Icon icon = IconFactory.createIcon('\ue5c4', iconStyle).withSize(100);
		
		Button2 button = new Button2("Voltar", icon);
		button.setTextPosition(2);

		Style styleButton_A = button.getUnselectedStyle();
		styleButton_A.setFont(Font.create(64, 0, 8));
		styleButton_A.setBgColor(ColorPalette.colorForestGreen);
		styleButton_A.setFgColor(Colors.lightGray);

		Style styleButton_F2 = button.getPressedStyle();
		styleButton_F2.setFont(Font.create(64, 0, 8));
		styleButton_F2.setBgColor(Colors.lightGray);
		styleButton_F2.setFgColor(Colors.lightGray);

		button.getStyle().setMarginUnit((byte) 2);
		button.getStyle().setMargin(0, 0, 1, 1);
		button.getStyle().setAlignment(4);

		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
					result = 0;	
					Application.getInstance().getCurrentScreen().getBackAction().actionPerformed(null);
			}
		});

		return button;
	}
	
	/**
	 * Shown only when hasMedicationOrMaterial is true; pressing it opens the loss list screen via
	 * registerLoss.
	 */
	private Button2 createLossButton() {
		Style iconStyle = StyleFactory.getInstance().getStyle("Button");
        iconStyle.setFgColor(ColorPalette.colorForestGreen);
        iconStyle.setBgColor(ColorPalette.colorForestGreen);
        iconStyle.setAlignment(4);
        Icon icon = IconFactory.createIcon('\ue92b', iconStyle).withSize(100);
		
		Button2 button = new Button2("Reg. Perda", icon);
		button.setTextPosition(2);

		Style styleButton_A = button.getUnselectedStyle();
		styleButton_A.setFont(Font.create(64, 0, 8));
		styleButton_A.setBgColor(ColorPalette.colorForestGreen);
		styleButton_A.setFgColor(Colors.lightGray);

		Style styleButton_F2 = button.getPressedStyle();
		styleButton_F2.setFont(Font.create(64, 0, 8));
		styleButton_F2.setBgColor(Colors.lightGray);
		styleButton_F2.setFgColor(Colors.lightGray);

		button.getStyle().setAlignment(4);

		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				registerLoss();
			}
		});

		return button;
	}
	
	/**
	 * Pressing save runs saveReason, which may return early while syncing or when no reason is
	 * selected.
	 */
	private Button2 createSaveButton() {
		Style iconStyle = StyleFactory.getInstance().getStyle("Button");
        iconStyle.setFgColor(ColorPalette.colorForestGreen);
        iconStyle.setBgColor(ColorPalette.colorForestGreen);
        iconStyle.setAlignment(4);
        Icon icon = IconFactory.createIcon('\ue161', iconStyle).withSize(100);
		
		Button2 button = new Button2("Salvar", icon);
		button.setTextPosition(2);

		Style styleButton_A = button.getUnselectedStyle();
		styleButton_A.setFont(Font.create(64, 0, 8));
		styleButton_A.setBgColor(ColorPalette.colorForestGreen);
		styleButton_A.setFgColor(Colors.lightGray);

		Style styleButton_F2 = button.getPressedStyle();
		styleButton_F2.setFont(Font.create(64, 0, 8));
		styleButton_F2.setBgColor(Colors.lightGray);
		styleButton_F2.setFgColor(Colors.lightGray);

		button.getStyle().setAlignment(4);

		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				saveReason();
			}
		});

		return button;
	}
	
	/**
	 * The header is chosen from the first record only. With more than one item every part is
	 * wrapped as "[...] " on one line and items are split by a blank line; with a single item each
	 * part is followed by a newline.
	 */
	private String buildDescription(){
		String title = getPrescripItemId() != null ? "Medicamento" : "Material / Proced. Enfermagem";
		String description = "";
		String prefix = "";
		String suffix = "";
		String sufix1 = "\n";
		String separator = "";
		boolean isToDisplayList = this.prescriptionItems.records.size() > 1;
		
		if (isToDisplayList){
			prefix = "[";
			suffix = "] ";
			separator = "\n\n";
			sufix1 = "";
		}
        
        int counter = 0;
        int total = this.prescriptionItems.records.size();
		Iterator<Record> itPI = this.prescriptionItems.records.iterator();
		while (itPI.hasNext()) {
			Record r = (Record) itPI.next();
	        
			String date = r.getField("LABELDATE").getString() != null ? (r.getField("LABELDATE").getString()) : ""; 
			String hour = r.getField("LABELDATEHOUR").getString() != null ? (r.getField("LABELDATEHOUR").getString()) : "";
			
			String scheduledDateHour = hour;
			if (date != null || hour != null) {
				scheduledDateHour = prefix + "Horário: " + date + "  " + hour + suffix;
			}
			
			String frequency = r.getField("FREQUENCYNAME").getString() != null ? prefix + "Freq.: " + r.getField("FREQUENCYNAME").getString() + suffix : "";
			
	        String um = r.getField("MU").getString() != null ? (r.getField("MU").getString()) : ""; 
	        String quantity = "";
	        if (r.getField("QUANTITY").getValue() != null) {
	        	// QUANTITY must be a Double; e.g. 2.0 with MU "mg" in list mode gives "[Qtde.: 2.0
	        	// mg] ".
	        	quantity = prefix + "Qtde.: " + ((Double) r.getField("QUANTITY").getValue()).toString() + " " + um + suffix;
	        }
	        
	        String route;
	        String medOrMatOrProc;
			// Uses the first record's IDPRESCRIPITEM for every record, so each item is described
			// as a medication (route plus SCMEDICAMENT and SCMATERIALNAME) whenever the first one
			// is.
			if (getPrescripItemId() != null) {
				route = r.getField("APPLICTYPEGROUPNAME").getString() != null? prefix + "Via de Acesso: " + r.getField("APPLICTYPEGROUPNAME").getString() + suffix : "";
				String tmpId = "";
				tmpId= r.getField("SCMEDICAMENT").getValue() != null? ((Long) r.getField("SCMEDICAMENT").getValue()).toString() : "" ;

				medOrMatOrProc = r.getField("SCMATERIALNAME").getString() != null ? prefix + tmpId + " " + r.getField("SCMATERIALNAME").getString() + suffix : "";
			} else if (r.getField("SCNURSINGPROCNAME").getString() != null) {
				medOrMatOrProc = prefix + r.getField("SCNURSINGPROCNAME").getString() + suffix;
				route = "";
			} else {
				medOrMatOrProc = "";
				route = "";
			}
			
			// no separator after the last item
			if (++counter == total) {
				separator = "";
			}
			
			// Example for one item: name, route, frequency, quantity and time each end with "\n";
			// empty parts still add their newline, leaving blank lines.
			description += medOrMatOrProc + sufix1 + route + sufix1 + frequency + sufix1 + quantity + sufix1 + scheduledDateHour + separator;
		
		}
    	
		return title + "\n\n" + description; 
	}
	
	/**
	 * Reads COMMENTS from the first record only; an empty item set makes this throw.
	 */
	public String getComments() {
		return ((Record) this.prescriptionItems.records.get(0)).getField("COMMENTS").getString();
	}
	
	public Long getAdmissionId() {
		return (Long) ((Record) this.prescriptionItems.records.get(0)).getField("IDADMISSION").getValue();
	}
	public Long getPrescripItemId() {
		return (Long) ((Record) this.prescriptionItems.records.get(0)).getField("IDPRESCRIPITEM").getValue();
	}
	
	/**
	 * Returns -1 before any outcome, 0 after back, and 1 after a successful save.
	 */
	public int getResult() {
		return result;
	}
}
