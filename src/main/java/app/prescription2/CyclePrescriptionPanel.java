/*
 * Choice screen for how a cycle prescription applies. The constructor lays out an empty header, a
 * choice area and an OK/Cancel footer. showCycleOptions then fills the header with date pickers
 * for the current and next cycle end, and fills the choice area with one to three checkboxes
 * chosen by prescription type. Each checkbox maps to a fixed option code; picking one unchecks the
 * others and stores its code. OK or Cancel set confirmed and call finish, and the two getters
 * expose the outcome. showCycleOptions relies on the panels and OK button that buildLayout creates
 * in the constructor.
 */
package app.prescription2;

import api.Session2;
import app.admission.BaseScreen;
import app.model.MessageBox;
import com.iw.mobile.IwMobileApp;
import graphics.Colors;
import java.util.Calendar;
import java.util.HashMap;

public class CyclePrescriptionPanel extends BaseScreen {
   
	Session2 session;
	
	private ui.Button cancelButton;
	private ui.Button okButton;
	
	private ui.Panel choicePanel;
	private ui.Panel headerPanel;
	private ui.Panel footerPanel;
	
	private ui.Panel cyclePanel;
	
	/**
	 * Holds the option code of the checked box, not its position: codes run 1 to 8 across types 0
	 * to 3, and type 5 uses 0 and 5.
	 */
	private int selectedIndex=0;
	private boolean confirmed=false;
	
	/**
	 * Maps each checkbox to its option code; onOptionSelected uses it both to read the code and to
	 * find the other boxes to uncheck.
	 */
	private HashMap<ui.CheckBox,Integer> buttonIndexes=new HashMap<ui.CheckBox,Integer>();
	
	public CyclePrescriptionPanel(Session2 session,String title) {
		
		this.Bb(title);
		
		this.session=session;
	    
	    final IwMobileApp application=IwMobileApp.getInstance();
	    application.showDebugMenu(this,1);
	    b9(false); // unscrollable
		initStyles();
		buildLayout();
		initListeners();
		
	}
	
	/**
	 * Calls B5(false) on OK first and B5(true) again only when f8() holds for the clicked box. The
	 * clicked box's code then goes into selectedIndex, and every other box gets v8(false), so the
	 * boxes act as one exclusive group.
	 */
	private void onOptionSelected(events.ActionEvent ev) {
		
        okButton.B5(false);
        
        ui.CheckBox button = (ui.CheckBox) ev.d();
	    if (!button.f8()) return;
        okButton.B5(true);

        for (ui.CheckBox b: buttonIndexes.keySet()) {
	         if (button==b) {
		        selectedIndex=buttonIndexes.get(button);
	         } else {
	        	b.v8(false);
	         }
	     }
	}
	
	private ui.Button createCancelButton() {
	    ui.Button cancelButton = new ui.Button(translate("TT_Cancel"));
		  cancelButton.t(new events.ActionListener() {
		     @Override
		     public void actionPerformed(events.ActionEvent ev) {
		        confirmed=false;
		        finish();
		     }
		  });
		return cancelButton;
	}
	
	/**
	 * Both buttons call finish; they differ only in the value left in confirmed, which isConfirmed
	 * reports afterwards.
	 */
	private ui.Button createOkButton() {
		  ui.Button okButton = new ui.Button(translate("TT_OK"));
		  okButton.t(new events.ActionListener() {
		     @Override
		     public void actionPerformed(events.ActionEvent ev) {
		        confirmed=true;
		    	finish();
		     }
		  });
		return okButton;
	}
	
	/**
	 * Appends a colon to the text, so "Término Ciclo Atual" is shown as "Término Ciclo Atual:".
	 */
	private ui.Button2 createLabel(String ltext) {
		
		ui.Button2 label=new ui.Button2(ltext+":");
		styles.Style labelStyle=label.v2();
		labelStyle.I0(0);
		return label;
	}
	
	/**
	 * The picker starts at the instant of the given Calendar, taken through getTime.
	 */
	private picker.DatePicker createDatePicker(Calendar date) {
		picker.DatePicker dateField=new picker.DatePicker();
		
		dateField.f9(date.getTime());
		dateField.p9(3);
		dateField.l9(false);
		
		dateField.B5(false);
		
		styles.Style style=dateField.l1();
	    style.S0(ui.Font.B(64, 1, 0));
 	    style.Q0(Colors.blue);
 	    
 	    return dateField;
	}
	
	/**
	 * The 2x2 header grid stays empty here. showCycleOptions later adds label, picker, label,
	 * picker, so the current-cycle pair fills the first row and the next-cycle pair the second.
	 */
	private void buildLayout() {

	  choicePanel=new ui.Panel(layouts.BoxLayout.u());
	  choicePanel.b9(true);
	  choicePanel.a9(true);
	
	  headerPanel=new ui.Panel(new layouts.GridLayout(2,2));
	  cancelButton=createCancelButton();
	  okButton=createOkButton();
	  
	  footerPanel=new ui.Panel(new layouts.BorderLayout());
	  ui.Panel buttonPanel=new ui.Panel(new layouts.GridLayout(1,2));
	  buttonPanel.i7(okButton);
	  buttonPanel.i7(cancelButton);
	  footerPanel.j7("Center",buttonPanel);
	  
	  this.V8(new layouts.BorderLayout());
	  this.j7("North",headerPanel);
	  this.j7("Center",choicePanel);
	  this.j7("South",footerPanel);
	  
	}
	
	private void initListeners() {
	}

	private void initStyles() {
	}

	/* 
     * return: -1 when the emergency options (type 5) are shown
     * return: otherwise the index of the selected cycle option
     */
	public int getSelectedIndex() {
		return selectedIndex;
	}
   
	public boolean isConfirmed() {
		return confirmed;
	}
	
	/**
	 * Builds the checkboxes for cyclePrescriptionType and preselects the first one unless the type
	 * is 5. Codes per type: type 0 gives 1 and 2, type 1 gives 3, 4 and 5, type 2 gives 6 and 7,
	 * type 3 gives 8, and type 5 gives 0 and 5. Each option sits in its own two-row panel, with
	 * the checkbox above an image or explanatory text.
	 */
	public void showCycleOptions(int cyclePrescriptionType, Calendar current, Calendar next) throws Exception {
		
		ui.CheckBox button1=null,button2=null,button3=null;
		ui.Panel cyclePanel1=null, cyclePanel2=null, cyclePanel3=null;
		
		picker.DatePicker currentEndMonth,nextEndMonth;
		
		// OK starts with B5(false) and only gets B5(true) below once a code is preselected, or
		// later through onOptionSelected.
		okButton.B5(false);
		  
	    ui.Button2 currentEndMonthLabel=createLabel("T\u00e9rmino Ciclo Atual");
		currentEndMonth=createDatePicker(current);
		 
		ui.Button2 nextEndMonthLabel=createLabel("T\u00e9rmino Pr\u00f3ximo Ciclo");
		nextEndMonth=createDatePicker(next);
		 
		headerPanel.d7(currentEndMonthLabel);
		headerPanel.d7(currentEndMonth);
		headerPanel.d7(nextEndMonthLabel);
		headerPanel.d7(nextEndMonth);
		
		cyclePanel=new ui.Panel(new layouts.BoxLayout(2));
		
      	final IwMobileApp application = IwMobileApp.getInstance();
      	application.getResourceFor("prescription01.png");

      	switch(cyclePrescriptionType) {
   
        case 0:
         	button1=new ui.CheckBox("Apenas ciclo corrente");
         	buttonIndexes.put(button1,new Integer(1));
         	button1.v2().S0(ui.Font.B(64,1,0)); 
   		    button1.t(new events.ActionListener() {
   		        @Override
   		        public void actionPerformed(events.ActionEvent ev) {
   		        	onOptionSelected(ev);
   		        }
   		    });	
        	cyclePanel1=new ui.Panel(new layouts.GridLayout(2,1));
        	cyclePanel1.d7(button1);
        	cyclePanel1.d7(new ui.Button2(application.getResourceFor("prescription01.png")));
            button2=new ui.CheckBox("Ciclo corrente + pr\u00f3ximo ciclo");
        	buttonIndexes.put(button2,new Integer(2));
        	button2.v2().S0(ui.Font.B(64,1,0)); 
  		    button2.t(new events.ActionListener() {
  		        @Override
  		        public void actionPerformed(events.ActionEvent ev) {
  		        	onOptionSelected(ev);
  		        }
  		    });	
        	cyclePanel2=new ui.Panel(new layouts.GridLayout(2,1));
        	cyclePanel2.d7(button2);
        	cyclePanel2.d7(new ui.Button2(application.getResourceFor("prescription02.png")));
           	break;
        	
        case 1:
           	button1=new ui.CheckBox("Ciclo Corrente");
        	buttonIndexes.put(button1,new Integer(3));
        	button1.v2().S0(ui.Font.B(64,1,0)); 
  		    button1.t(new events.ActionListener() {
  		        @Override
  		        public void actionPerformed(events.ActionEvent ev) {
  		        	onOptionSelected(ev);
  		        }
  		    });	
        	cyclePanel1=new ui.Panel(new layouts.GridLayout(2,1));
        	cyclePanel1.d7(button1);
        	cyclePanel1.d7(new ui.Button2(application.getResourceFor("prescription03.png")));
         	button2=new ui.CheckBox("Final do Corrente + Pr\u00f3ximo Ciclo");
        	buttonIndexes.put(button2,new Integer(4));
        	button2.v2().S0(ui.Font.B(64,1,0)); 
  		    button2.t(new events.ActionListener() {
  		        @Override
  		        public void actionPerformed(events.ActionEvent ev) {
  		        	onOptionSelected(ev);
  		        }
  		    });	
        	cyclePanel2=new ui.Panel(new layouts.GridLayout(2,1));
        	cyclePanel2.d7(button2);
        	cyclePanel2.d7(new ui.Button2(application.getResourceFor("prescription04.png")));
         	// Uses the same label and code 5 as the second option of type 5, so this choice
         	// reports one code whichever type offered it.
         	button3=new ui.CheckBox("Implanta\u00e7\u00e3o / Pr\u00f3ximo Ciclo");
        	buttonIndexes.put(button3,new Integer(5));
        	button3.v2().S0(ui.Font.B(64,1,0)); 
  		    button3.t(new events.ActionListener() {
  		        @Override
  		        public void actionPerformed(events.ActionEvent ev) {
  		        	onOptionSelected(ev);
  		        }
  		    });	
         	cyclePanel3=new ui.Panel(new layouts.GridLayout(2,1));
        	cyclePanel3.d7(button3);
        	cyclePanel3.d7(new ui.Button2(application.getResourceFor("prescription05.png")));
           	break;
        	
         	
        case 2:
           	button1=new ui.CheckBox("Ciclo Corrente");
        	buttonIndexes.put(button1,new Integer(6));
        	button1.v2().S0(ui.Font.B(64,1,0)); 
  		    button1.t(new events.ActionListener() {
  		        @Override
  		        public void actionPerformed(events.ActionEvent ev) {
  		        	onOptionSelected(ev);
  		        }
  		    });	
	        cyclePanel1=new ui.Panel(new layouts.GridLayout(2,1));
        	cyclePanel1.d7(button1);
        	cyclePanel1.d7(new ui.Button2(application.getResourceFor("prescription06.png")));
         	button2=new ui.CheckBox("Ciclo Atual + Pr\u00f3ximo Ciclo");
        	buttonIndexes.put(button2,new Integer(7));
        	button2.v2().S0(ui.Font.B(64,1,0)); 
  		    button2.t(new events.ActionListener() {
  		        @Override
  		        public void actionPerformed(events.ActionEvent ev) {
  		        	onOptionSelected(ev);
  		        }
  		    });	
        	cyclePanel2=new ui.Panel(new layouts.GridLayout(2,1));
        	cyclePanel2.d7(button2);
        	cyclePanel2.d7(new ui.Button2(application.getResourceFor("prescription07.png")));
           	break;

        case 3:
           	button1=new ui.CheckBox("Substituir pr\u00f3xima prescri\u00e7\u00e3o");
        	buttonIndexes.put(button1,new Integer(8));
        	button1.v2().S0(ui.Font.B(64,1,0)); 
  		    button1.t(new events.ActionListener() {
  		        @Override
  		        public void actionPerformed(events.ActionEvent ev) {
  		        	onOptionSelected(ev);
  		        }
  		    });	
        	cyclePanel1=new ui.Panel(new layouts.GridLayout(2,1));
        	cyclePanel1.d7(button1);
        	cyclePanel1.d7(new ui.Button2(application.getResourceFor("prescription08.png")));
           	break;
      
        // Type 5 shows message texts 6510 and 6511 under its two boxes instead of images, and
        // leaves both unchecked.
        case 5:
             button1=new ui.CheckBox("Prescri\u00e7\u00e3o de Emerg\u00eancia"); 
   	        buttonIndexes.put(button1,new Integer(0));
   	        button1.v2().S0(ui.Font.B(64,1,0)); 
   		    button1.t(new events.ActionListener() {
   		        @Override
   		        public void actionPerformed(events.ActionEvent ev) {
   		        	onOptionSelected(ev);
   		        }
   		    });	
   	     	cyclePanel1=new ui.Panel(new layouts.GridLayout(2,1));
          	cyclePanel1.d7(button1);
	        	 	    
        	// A text component carrying message 6510 under the emergency box, styled and given
        	// B5(false); the one built for the second box below is the same apart from its
        	// message.
        	ui.TextComponent check=new ui.TextComponent().errorMessage(null).multiline(true);
        	styles.Style style=check.getField().l1();
        	style.S0(ui.Font.B(64,1,0)); 
 	        style.I0(255);
  	          style.Q0(Colors.blue);
        	style.C0(Colors.gray);
        	check.getField().p8(MessageBox.getText(6510));
        	check.B5(false);
      	    cyclePanel1.d7(check);
      	 
      	    button2=new ui.CheckBox("Implanta\u00e7\u00e3o / Pr\u00f3ximo Ciclo"); 
        	buttonIndexes.put(button2,new Integer(5));
    	    button2.v2().S0(ui.Font.B(64,1,0)); 
   		    button2.t(new events.ActionListener() {
   		        @Override
   		        public void actionPerformed(events.ActionEvent ev) {
   		        	onOptionSelected(ev);
   		        }
   		    });	
      	    cyclePanel2=new ui.Panel(new layouts.GridLayout(2,1));
          	cyclePanel2.d7(button2);
      	    
        	check=new ui.TextComponent().errorMessage(null).multiline(true);
        	style=check.getField().l1();
        	style.S0(ui.Font.B(64,1,0)); 
 	        style.I0(255);
  	        style.Q0(Colors.blue);
        	style.C0(Colors.gray);
        	check.getField().p8(MessageBox.getText(6511));
        	check.B5(false);
      	    cyclePanel2.d7(check);
           	break;         	
   	  }
  
      	
      	// Null panels are skipped, so types with fewer options add fewer rows; cyclePanel3 is set
      	// only by type 1.
      	if (cyclePanel1!=null) cyclePanel.d7(cyclePanel1);
      	if (cyclePanel2!=null) cyclePanel.d7(cyclePanel2);
      	if (cyclePanel3!=null) cyclePanel.d7(cyclePanel3);
      	
        cyclePanel.a9(false);
      	choicePanel.d7(cyclePanel);
		
      	 // Example: type 2 checks its first box, sets selectedIndex to 6 and calls B5(true) on OK.
      	 // For type 5 the user must tick a box, which then sets 0 or 5 through onOptionSelected.
      	 if (cyclePrescriptionType!=5) {
  	       button1.v8(true);
           selectedIndex=buttonIndexes.get(button1);
           okButton.B5(true);
      	 } else {
      	   // This -1 holds only until a box is ticked, which replaces it with that box's code.
      	   selectedIndex=-1;	 
      	 }    	
	}
	
	
}
