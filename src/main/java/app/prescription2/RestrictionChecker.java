/*
 * Checks a prescription form record against restrictions read from system parameters.
 * SCC_RESTRICT_CONFIG is split on "|": a first token starting with "1" turns the checks on, and
 * each later "TYPE=limit" token with a nonzero number caps the looked-up cost for that TYPENAME.
 * The parsed settings live in static fields, so each constructor call reloads them for every
 * instance.
 */
package app.prescription2;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.Session2;
import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

public class RestrictionChecker {

   private static boolean enabled;
   private static boolean active;
	   
   private Session2 session=null;
   private static HashMap<String,Double> maxDifferences=new HashMap<String,Double>();
   private static ArrayList<String> formIds=new ArrayList<String>();
   private String pendingKey=null;
	   
   /**
    * Returns the first field of the first row from query 126, filtered by SCCCODE. No row, a null
    * value or any exception yields 0.0, which never exceeds a limit.
    */
   private double lookupCost(Long id) {
		   
       Double cost=null;
	   try {
	      DataField dfSCCCode=new DataField("SCCCODE","Long",id);
          Record lookup=new Record();
          lookup.addField(dfSCCCode);
          
          RecordSet sfilter=new RecordSet();
          sfilter.addRecord(lookup);

          final RecordSet result=ComponentFactory.query(session,126L,100,sfilter);
          if (result!=null && result.records.size()>0) {
	   		 	  cost=(Double)result.records.get(0).fields.get(0).getValue();	 
          }
	   } catch (Exception e) {
	   }
	   if (cost==null) {
		   return new Double(0.0);
	   }
	   return cost;
   }
   
   private void loadConfig() {
       String scc_restrict_config=CacheManager.getSystemParameter(session,"SCC_RESTRICT_CONFIG","0");	   
       maxDifferences.clear();
       StringTokenizer stoken=new StringTokenizer(scc_restrict_config,"|");
       if (stoken.hasMoreTokens()) {
          enabled=false;
          String token=stoken.nextToken();
          // Example: "1|IV=50|VO=-20|X=0|Y=abc" gives enabled true with limits IV 50 and VO -20;
          // X=0 and the unparsable Y are dropped.
          if (token.startsWith("1")) enabled=true;
          while (stoken.hasMoreTokens()) {
            token=stoken.nextToken();
        	if (token.indexOf("=")>0) {
        		String typeName=token.substring(0,token.indexOf("="));
        		String value=token.substring(token.indexOf("=")+1);
        		try {
				   double x=(Double.parseDouble(value));
				   if (x!=0) {
					   maxDifferences.put(typeName,x);
				   }
        		} catch (Exception e) {}
        	}
         }
       }
	   active=false;
	   if (enabled || maxDifferences.size()>0) active=true;
       formIds=new ArrayList<String>();
       // Form ids are stored upper-cased, and a "." token ends the list, so the default "." leaves
       // it empty.
       String scc_restrict_formid_list=CacheManager.getSystemParameter(session,"SCC_RESTRICT_FORMID_LIST","."); // | separator
       StringTokenizer formIdTokens=new StringTokenizer(scc_restrict_formid_list,"|"); 
       while (formIdTokens.hasMoreTokens()) {
    	   String formId=formIdTokens.nextToken();
    	   if (formId.equals(".")) break;
           formIds.add(formId.toUpperCase());
       }
   }
   
   /**
    * Returns true to accept. Both checks run only when enabled, so limits alone make the checker
    * active but check nothing. A STANDARD value other than 1 (null counts as 0) rejects with
    * message 6624. A cost above the limit's absolute value fails: with limit 50, cost 60 fails and
    * cost 50 passes. Any exception is printed and the record is accepted.
    */
   public boolean validateRecord(Record form) {
      if (active) {
    	 try {
			if (enabled) {
				if (ComponentFactory.hasField(form, "STANDARD")) {
				  
					Integer standard = (Integer)form.getField("STANDARD").getValue();
					if ( standard==null ) standard=new Integer(0);
					
					if (standard.intValue()!=1) {
						MessageBox.showMessage(MessageType.ATTENTION, DialogOptions.OK, 6624);
						return false;
				    }
				}
	
				if (ComponentFactory.hasField(form,"TYPENAME")) {
				  Long id=(Long)form.getField("ID").getValue();
				  String typeName=form.getField("TYPENAME").getText();
	              if (maxDifferences.containsKey(typeName)) {
	            	  double maxDiff=maxDifferences.get(typeName).doubleValue();
					  double cost=lookupCost(id);
	            	  if (cost>Math.abs(maxDiff)) {
	   		            String[] ss=new String[] {Double.toString(cost),typeName,Double.toString(Math.abs(maxDiff))};
	            	    // a negative limit lets the user confirm instead of blocking
	            	    if (maxDiff>=0) { 
					      MessageBox.showMessageWithArgs(MessageType.ATTENTION,DialogOptions.OK,6625,ss);
						  return false; 
	            	    } else {
				   			// Only the CONTINUAR answer accepts; any other answer rejects.
				   			ui.Action actions[]={new ui.Action("CONTINUAR"), new ui.Action("CANCELAR")};		  
			   			   String msg=MessageBox.getFormattedText(6625,ss);
			   			   String answer=MessageBox.ask(MessageType.ATTENTION,msg,actions).c();
	      				   if (answer.equals("CONTINUAR")) return true;
				  	       return false; 
	            	    }
	            	  } 
	              }
	           }
			}
    	 }catch (Exception e) {
    	    e.printStackTrace();
         }	
         
      }
      return true;
   }
   
   public RestrictionChecker(Session2 session) {
	   this.session=session;
	   loadConfig();
	   active=false;
       if (enabled || maxDifferences.size()>0) active=true;
   }

   public boolean isActive() {
	    return active;
   }
   
   /**
    * Overrides the active flag shared by all instances until the next constructor call reloads the
    * config.
    */
   public void setActive(boolean a) {
	    active=a;
   }
   

}
