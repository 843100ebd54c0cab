/*
 * Caches a map from upper-cased resource name to security level, filled by one GetUserResource
 * service call through a Session2. Public lookups load lazily while loaded is false. A failed load
 * prints the exception and leaves loaded false, so the next lookup tries again. reset clears the
 * session, map and flag, so the next lookup or setSession loads afresh.
 */
package com.iw.mobile;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.Session2;
import api.Session2;

import java.util.HashMap;
import java.util.Map;

public class SecurityCache {
private static Session2 session = null;
private static boolean loaded = false;
private static HashMap secLevels = new HashMap();

public static void setSession(Session2 session){
	SecurityCache.session=session;
	// Loads only when nothing is loaded yet; to apply a new session to an already loaded cache,
	// call reset first.
	if(!loaded)load();
}
public static boolean isRestricted(String resourceName){
	if(!loaded)load();
	Integer secLevel = (Integer)secLevels.get(resourceName.toUpperCase());
	// Unknown names and level 0 both count as restricted; any other stored level, negative ones
	// included, does not.
	return secLevel==null || secLevel.intValue()==0;
	
}

public static void reset(){

	session = null;
	loaded = false;
	secLevels = new HashMap();
}

public static int getSecLevel(String resourceName) {
	return SecurityCache.getSecLevelOrReload(resourceName, false);
}

public static int d(String resourceName) {
	return getSecLevel(resourceName);
}

public static int getValue(String resourceName) {
	return getSecLevel(resourceName);
}

public static int getSecLevelOrReload(String resourceName, boolean reload) {
	// reload matters only when loading happens here; once loaded is true, the flag is ignored and
	// cached levels are returned.
	if(!loaded) SecurityCache.loadSecLevels(reload);
	Integer secLevel = (Integer)secLevels.get(resourceName.toUpperCase());
	// -1 marks a name with no stored level.
	return secLevel!=null?secLevel.intValue():-1;
}

private static void load(){
	SecurityCache.loadSecLevels(false);
}

private static void loadSecLevels(boolean forceReload){
	try{
		if(session==null){
			// With no session set, a new Session2 built from -1L is created and kept for later
			// loads.
			session = new Session2(-1L,"");
		}
		boolean isSecCached=false;
		
		if(!forceReload){
			try{
				isSecCached = IwMobileApp.getInstance().getActiveService().getSession().getSecurity().isCached();
			} catch (Exception ex) {

			}
		}

		// When security is reported as already cached and this map already holds rows, no query runs
		// and loaded stays false, so every later lookup tries to load again.
		if(!isSecCached || secLevels.isEmpty()){
			secLevels = new HashMap();
			RecordSet secRecs= new RecordSet();

			Record rec = new Record();
			rec.add(new DataField("IDRESOURCETYPE", "String", "Global" ));
			rec.add(new DataField("ID", "Long", new Long(0)));
			rec.add(new DataField("IDUser", "String", session.getUserId()));

			secRecs.add(rec);

			Map params = new HashMap();
			RecordSet rsInputParam = new RecordSet();
			params.put("rsInput",rsInputParam);
			params.put("rsFilter",secRecs);

			Map result = session.invokeService("BOGetSecExec","MtsGetExeSecurity","GetUserResource" ,params);

			RecordSet resultRs = (RecordSet) result.get("rsResult");
			Record[] recs = resultRs.records.toArray(new Record[0]);
                        

			for(int i=0;i<recs.length;i++){
				Record row = recs[i];
				String resourceName = row.get("Name").getString();
				Integer secLevel = (Integer)row.get("SecLevel").getValue();
				
				// Keys are upper-cased here and in every lookup, so "Orders" and "ORDERS" find the
				// same entry.
				secLevels.put(resourceName.toUpperCase(),secLevel);
			}
			
			loaded=true;

		}

	}catch(Exception e){
		e.printStackTrace();
	}

}

}
