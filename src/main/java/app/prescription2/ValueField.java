/*
 * Form control that shows one DataField's value as text inside a row and lets the user pick a new
 * value from a SelectionDialog. initialize decides where the choices come from: descriptor
 * options, a constant key resolved through CacheManager, or, for counted fields, lists chosen by
 * x(). setValue writes through to the DataField, tracks dirty and notifies ResultListeners only
 * when the value actually changes. After a dialog, the owning SelectionView is told to update and
 * refresh.
 */
package app.prescription2;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.Session2;
import app.model.CacheManager;
import app.model.Form;
import app.model.SelectionDialog;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import graphics.Colors;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ValueField extends ui.Panel implements FormControl {
  
   private Session2 session=null;
   private DataField entry=null;
   private Object value=null;
   private boolean dirty=false;
   private String displayText=null;
   private String key=null;
   private boolean editable=false;
   
   private ui.Button2 textField=new ui.Button2();
   private LinkedHashMap options=new LinkedHashMap();
   private ArrayList<ResultListener> listeners=new ArrayList<ResultListener>();
   private SelectionView owner=null;
   
   ArrayList<String> labels=null;
   private Form.FormField descriptor=null;
   private FormConfig config=null;

   public ValueField(Session2 session,SelectionView owner,DataField entry,Form.FormField descriptor) {
          
      this.session=session;
      this.owner=owner;
      this.descriptor=descriptor;
      this.config=owner.getConfig();
      this.entry=entry;
      initialize();
      setDirty(false);
   }
   
   private void initialize() {
      
      this.R5(descriptor.getName());
      labels=new ArrayList<String>();
  
      if (descriptor.hasOptions()) {
         
         // With a key format, the options map stays empty and the dialog gets the key instead. The
         // display text comes from CacheManager.getConstantValue on the stored number.
         key=descriptor.getKeyFormat();
         editable=!descriptor.isRequired();
         
         if (key==null) {
            loadOptions(descriptor.getOptions());
            this.value=entry.getValue();
            if (value!=null && options.containsKey(value))
              displayText=options.get(value).toString();
         } else {
        	// Because value starts null here, the first non-null setValue always counts as a
        	// change, even if it equals the value already in the entry.
        	this.value=null;
            if (entry.getValue()!=null)
              displayText=CacheManager.getConstantValue(session,key,((Number)entry.getValue()).intValue());
         }
      
      } else if (descriptor.isCounted()){
     	 
    	 this.value=entry.getValue();
    	 
    	 // Measurement units are keyed by their own text, so value and label are the same string.
    	 if ("MU".equals(this.x())) {
    		 
    		 ArrayList<String> mu=CacheManager.getMeasurementUnitValues(session);
    		 
    		 for (String o: mu) {
    			 options.put(o,o);
    		 }
    		 
    	 } else if ("IDFREQUENCY".equals(this.x())) {
    		 
    		 RecordSet rs=CacheManager.getFrequency(session,config.getScopeId());
    		 
    		 for (Record result : rs.records) {
    			 Integer canceled = (Integer)result.getField("CANCELED").getValue();
   	          // Canceled frequencies are left out of the choices, but a value pointing at one
   	          // still gets a name through the fallback lookup below.
   	          if ( canceled != null && canceled==1 ) continue;
    			 options.put(result.getField("ID").getValue(), result.getField("NAME").getValue());
    		 }

    	 } else if ("IDAPPLICATIONTYPE".equals(this.x())) {
    		 
             RecordSet rs = CacheManager.getCapApplicationType(session);
             for (Record result : rs.records){
                 options.put(result.getField("ID").getValue(), result.getField("NAME").getValue()); 
             }

     	  }	
    	  
    	  // When the value is missing from options, IDFREQUENCY and IDAPPLICATIONTYPE get their
    	  // names from direct CacheManager lookups; for other counted fields displayText stays
    	  // null.
    	  if (value!=null) {
    		  
    		  if (options.containsKey(value)) {
	             displayText=options.get(value).toString();
    		  } else if ("IDFREQUENCY".equals(this.x())) {
    			  displayText=CacheManager.getFrequencyName(session, config.getScopeId(), (Long)value);
	           } else if ("IDAPPLICATIONTYPE".equals(this.x())) {
	        	   displayText=CacheManager.getApplicationTypeName(session, (Long)value);
	           } 
    	  }
      }
      
      textField.J7(displayText);
      
      styles.Style style =textField.l1();
      style.l0(1);
      style.Q0(Colors.black);
      style.S0(ui.Font.B(64, 0, 0));   
      
      if ("IDFREQUENCY".equals(this.x())  && config.isFrequencyCheckEnabled()) {
    	  
    	  Long value=(Long) entry.getValue();
    	  
    	  // highlight a frequency that is no longer active
    	  if (value!=null) {
    		  String frequencyName = CacheManager.getActiveFrequencyName(session, config.getScopeId(), value);
    		  if  (frequencyName == null){
    			  style.Q0(Colors.white);
    			  style.C0(ColorPalette.colorRed);
    			  style.I0(255);
    		  }
    	  }
    	  
      }
      
      IwMobileApp.getInstance().getResourceFor("iw02-icone-pesquisar-on.png");
      
      ui.IconFactory iconeFactory=ui.IconFactory.m0('\ue5c5',styles.StyleFactory.j().g("Button"));
      
      widgets.SelectableRow row=new widgets.SelectableRow();
      
      // Only enabled descriptors attach the row listener, so a disabled field shows its value but
      // never opens the dialog.
      if (descriptor.isEnabled()) {
        this.l1().C0(ColorPalette.colorOrchid);
        this.l1().I0(255);
        row.t(new events.ActionListener() {
         @Override
  	     public void actionPerformed(events.ActionEvent ev) {
  	        openSelectionDialog(ev);
  	      }
        });
      }
      
  	  ui.Button2 button2=new ui.Button2(iconeFactory);
      
      ui.Panel  panel=new ui.Panel(new layouts.BorderLayout()); 
      panel.e7("Center",textField);
      panel.e7("East",button2);
   
      row.j7("Center", panel);
      this.V8(new layouts.BorderLayout());
      this.e7("Center",row);
	   
   }
   

   /**
    * IDFREQUENCY passes a null label column where other fields use NAME. A cleared dialog stores
    * null and blanks the text, a closed dialog changes nothing, and otherwise the selection and
    * its text are applied. In all three cases the owner is then updated and refreshed.
    */
   private void openSelectionDialog(events.ActionEvent ev) {
		String txLabel=descriptor.getTranslation();
		String labelName="NAME"; // default
		if ("IDFREQUENCY".equals(this.x()) ) {
			labelName=null; 
		}
	    SelectionDialog dialog=new SelectionDialog(session,txLabel,options,key,entry.getValue(),editable,labelName,false);
   	    dialog.Ib();
        if (dialog.isCleared()) {
           this.setValue(null);
           textField.J7("");
        } else if (!dialog.isClosed()) {
          this.setValue(dialog.getSelected());
          textField.J7(dialog.getSelectedText());
       }
      owner.updateFields();
      owner.refresh();
      
   }
   
   @Override
   public void resetListeners() {
       listeners=new ArrayList<ResultListener>();
   }
   
   @Override
   public void setDataField(DataField f) {
      this.entry=f;
   }
   
   @Override
   public DataField getDataField() {
      return this.entry;
   }
   
   /**
    * Adding the same listener twice has no effect.
    */
   public void addResultListener(ResultListener listener) {
      if (!listeners.contains(listener))
         listeners.add(listener);
   }

   public void onValueCleared() {
   }
   
   public void setDirty(boolean b) {
      this.dirty=b;
   }
   
   /**
    * Each element must be an Object[] whose first entry is the stored value and whose second is
    * the label. Clearing key switches the field over to this map.
    */
   public void loadOptions(ArrayList lst) {
	  key=null;
      options.clear();
      for (Object[] s: (ArrayList<Object[]>)lst) {
	      options.put(s[0],s[1]);
      }
   }

   @Override
   public void notifyListeners() {
      for (ResultListener listener: listeners) {
         listener.accept(this);
      }
   }

   @Override
   public void setValue(Object v) {
      this.entry.updateValue(v);
      if (v==null) {
          onValueCleared(); // se houver qualquer efeito colateral
          if ( value==null ) return;
          value=null;
          if (!descriptor.isNonNull())
           dirty=true;
          notifyListeners();
          return;
      }
      if (!v.equals(value)) {
         if (!descriptor.isNonNull())
             dirty=true;
         value=v;
         notifyListeners();
      }
   }
   

   /** The item forms' name for addResultListener. */
   public void addListener(ResultListener listener) { addResultListener(listener); }
}
