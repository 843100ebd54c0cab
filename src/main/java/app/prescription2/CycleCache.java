/*
 * Keeps one shared cache of prescription models. Each load queries only the records whose
 * CACHEVERSION is above the version the PrescriptionCache already holds, so repeated loads fetch
 * just the changes. getInstance builds and loads the singleton on first use. A failed load reports
 * an error, sets status to 2 and drops the singleton, so the next getInstance starts over. listIds
 * waits for the store to exist, then returns the ids whose model records are all active and not
 * canceled.
 */
package app.prescription2;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.Session2;
import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import java.util.ArrayList;
import java.util.HashMap;

public class CycleCache {
   
	private Session2 session;
	private PrescriptionCache store=null;
	private boolean loading=false;
	// 1 = loaded, 2 = load failed
	private int status=1;
	
	private static CycleCache instance=null;
	
	private CycleCache(Session2 session,boolean load) {
		this.session=session;
		if (load)
		 load();
	}

	public static void clearInstance() {
		instance=null;
	}
	
	public static CycleCache getInstance(Session2 session) {
		if (instance==null) {
			instance=new CycleCache(session,true);
		}
		return instance;
	}
	
	public static CycleCache getInstanceAndLoad(Session2 session,boolean load) {
		if (instance==null) {
			instance=new CycleCache(session,load);
		}
		return instance;
	}
	
   public RecordSet getPage(Integer id ) {
      return store.getModel(id); 
   }
	
   
   public void load() { 
	 reload(false);
   }
	
   public void reload(boolean force) {
	   
	   this.loading=true;
	   
	   try {
	      
		  // A forced reload builds a new store, clears it and resets its version to 0. The filter
		  // below then becomes "CACHEVERSION > 0", so everything is fetched again.
		  if (force || store==null) {
	      
	         store=new PrescriptionCache(session);
		     
			  if (force) {
				  store.clearCache();
			     store.setCacheVersion(0L);
			  }
		  }
      
         RecordSet records = new RecordSet();
         Record filter=new Record();
         filter.addField(new DataField("WHERE","String","CACHEVERSION > "+store.getCacheVersion()) );
         records.addRecord(filter);
      
       	final RecordSet xlist=ComponentFactory.query(session,1569L,1,records);
          
		 store.saveModels(xlist);
    	  
		 status=1;
      
	   } catch (Exception e) {
		   MessageBox.showText(MessageType.ERROR,DialogOptions.OK,"Falha na carga do banco: "+e.getMessage());
	       status=2; 
		   instance=null;
	   }
	   
	   loading=false;
   }
   

   /**
    * Blocks, polling every 500 ms, until some reload has created the store. With
    * getInstanceAndLoad(session,false) that means until load or reload is called.
    */
   public ArrayList<Integer> listIds(Integer idpage, String recordId) throws Exception {
        
        ArrayList<Integer> phrases=new ArrayList<Integer>();
        
        RecordSet xlist=new RecordSet();
        
        // wait until the store has been created by a load
        while (store==null) {
     	   synchronized(this) {
               try {
                  this.wait(500);
               } catch (Exception e) {}
     	   }
        }

        HashMap<Integer,RecordSet> mmap=store.loadModels(idpage, recordId);
        
		// A single record with ACTIVE "0" or SCCCANCELED "1" skips the whole id, while an id with
		// no records is kept.
		ids:
		for (Integer id: mmap.keySet()) {
			
			xlist=mmap.get(id);
			for (Record list: xlist.records) {
				if ("0".equals(list.getField("ACTIVE").getText())) continue ids;
				if ("1".equals(list.getField("SCCCANCELED").getText())) continue ids;
			}
			phrases.add(id);
    	    
		}
      
        return phrases;
   }
   
}
