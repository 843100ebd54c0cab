/*
 * Static lookups of materials and synonyms through session.execute service calls, with category
 * enrichment. findAlternates and findByCode each build a one-record filter from the type, the
 * code, an active flag and, with multi-enterprise on and a context given, the health provider id.
 * They run a material service, then add a CATEGORY column, either through fillCategories, which
 * runs a configured SQL over the returned IDs, or in findByCode by copying an existing CATEGORIA
 * column. Service errors are printed and the methods return what they have, which is null when the
 * service call itself failed. getSynonym maps the first row of a synonym query into a Synonym.
 */
package app.prescription2;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceException;
import api.Session2;
import app.model.CacheManager;
import app.model.ComponentFactory;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import util.StringUtils;

public class MaterialQueries {

 private static HashMap<Long, Synonym> synonymCache = new HashMap<Long, Synonym>();

 public static void fillCategories(Session2 session, long formId, int keyIndex, RecordSet material) throws ServiceException {
  // Null or empty input is left unchanged, and no query is made.
  if (material == null || material.records.size() == 0) {
   return;
  }

  try {
   RecordSet rsFilter = new RecordSet();
   Record r = new Record();
   // The extender row is looked up by form id and key index; only the first match's SQLCOMMAND is
   // used.
   r.add(new DataField("IDFORMID", "Long", formId));
   r.add(new DataField("KEYINDEX", "Integer", keyIndex));
   rsFilter.add(r);

   RecordSet formExtender = ComponentFactory.queryTable(session, "IFRFORMIDEXTEND", new RecordSet(), rsFilter, null);

   if (formExtender.records.size() > 0) {
    String formExSql = formExtender.records.get(0).getField("SQLCOMMAND").getString();

    // Build filter with the material IDs
    String filter = "";
    // IDs are joined with commas; for example, records with IDs 12, 15 and 20 give 12,15,20.
    for (Iterator it = material.records.iterator(); it.hasNext(); ) {
     Record m = (Record) it.next();
     filter = filter + m.getField("ID").getString();
     if (it.hasNext()) {
      filter += ",";
     }
    }

    // The SQL runs only if it contains the GetListValue(ID) placeholder, which is replaced by that
    // list; otherwise no CATEGORY column is added.
    if (filter.length() > 0 && formExSql.contains("GetListValue(ID)")) {
     formExSql = StringUtils.replace(formExSql, "GetListValue(ID)", filter);

     // execute form extender SQL and put the result in a Hash Map
     RecordSet categoriesRS = ComponentFactory.executeSql(session, formExSql);
     HashMap<Long, String> categories = new HashMap<Long, String>();
     for (Iterator it = categoriesRS.records.iterator(); it.hasNext(); ) {
      Record cat = (Record) it.next();
      // Rows are keyed by their Long ID so that the material records can be matched back below.
      categories.put((Long) cat.getField("ID").getValue(), cat.getField("CATEGORY").getString());
     }

     // Add categories to material result set.
     for (Iterator it = material.records.iterator(); it.hasNext(); ) {
      Record m = (Record) it.next();
      Long id = (Long) m.getField("ID").getValue();
      // Every material record gets a CATEGORY field, which is null when the category query
      // returned no row for its ID.
      m.add(new DataField("CATEGORY", "String", categories.get(id)));
     }
    }
   }
  } catch (Exception e) {
   // Do nothing if there is an error filling categories
  }
 }

 public static RecordSet findAlternates(Session2 session, String type, String code, FormConfig context)  {
  // A MAT_MAP_PRICE_TYPE of 2 is resolved by context: without a context it acts as 0, with one as
  // 1; values 0 and 1 are used as they are.
  String mapPriceType = CacheManager.getSystemParameter(session, "MAT_MAP_PRICE_TYPE", null);
  if (mapPriceType != null && (mapPriceType.equals("0") || mapPriceType.equals("1") || mapPriceType.equals("2")) && mapPriceType.equals("2")) {
      if (context==null){
          mapPriceType="0";
      }  else {
          mapPriceType="1";
      }
  }
  // The parameter is read before this check, but a null type or code still returns null without a
  // service call.
  if (type == null || code == null) {
   return null;
  }

  RecordSet material = null;
  RecordSet res = null;
  try {
   Map<String, Object> inParams = new HashMap<String, Object>();
   RecordSet filter = new RecordSet();
   Record filterRecord = new Record();
   DataField typeName = new DataField("TYPENAME","String",type);
   DataField codeName = new DataField("CODENAME","String",code);
   // Unlike findByCode, this filter also sets F5 to 1.
   DataField finaldist = new DataField("F5","Integer",new Integer(1));
   DataField active = new DataField("ACTIVE","Integer", new Integer(1));

   filterRecord.add(typeName);
   filterRecord.add(codeName);
   filterRecord.add(finaldist);
   filterRecord.add(active);
   filter.add(filterRecord);

   inParams.put("rsFilter",filter);

   // With SYS_MULTI_ENTERPRISE set to 1, the context's IDHEALTHPROVIDER property narrows the
   // search; it is skipped when there is no context or the property is missing.
   String multiEnterprise = CacheManager.getSystemParameter(session,"SYS_MULTI_ENTERPRISE","0");
   if (multiEnterprise.equals("1") && (context != null)) {
     Long idHealthProvider = (Long)context.getProperties().get("IDHEALTHPROVIDER");
      if(idHealthProvider != null){
       inParams.put("IDHealthProvider", idHealthProvider);
      }
   }

   Map outParams = session.execute("BOGetMatExec","MtsGetExeMaterial","GetMaterialAlternate",inParams);
   material = (RecordSet)outParams.get("rsResult");
   res = new RecordSet();
   String codename = "";
   Integer item = null;
   // Rows are kept by price type. Type 0 keeps rows whose CODENAME is not 1, and type 1 keeps rows
   // whose CODENAME is 1. In every case, including a null parameter, CODENAME 1 rows with
   // PRESCRIPITEM 1 are also kept. For example, type 0 with CODENAME 1 and PRESCRIPITEM 1 fails
   // the first two tests and is kept by the third.
   for (Iterator it=material.records.iterator(); it.hasNext();) {
    Record matRrecord = (Record) it.next();
    codename = matRrecord.getField("CODENAME").getString();
    item = (Integer)matRrecord.getField("PRESCRIPITEM").getValue();

    if("0".equals(mapPriceType) && !"1".equals(codename)){
     res.add(matRrecord);
    } else if("1".equals(mapPriceType) && "1".equals(codename)) {
     res.add(matRrecord);
    } else if("1".equals(codename) && item != null && item.intValue() == 1) {
     res.add(matRrecord);
    }
   }
  } catch (ServiceException exx) {
   // If the service call fails, res stays null, and the category step below returns at once for a
   // null set.
   System.err.println(exx.getError().getMessage());
   exx.printStackTrace();
  }
  // Fill categories
  try {
   // Alternates use key index 1 of the category extender form, while findByCode uses key index 2.
   fillCategories(session, 126L, 1, res);
  } catch (ServiceException e) {
   System.err.println(e.getError().getMessage());
   e.printStackTrace();
  }
  return res;
 }

 public static RecordSet findByCode(Session2 session, String type, String code, FormConfig context)  {
  String mapPriceType = CacheManager.getSystemParameter(session, "MAT_MAP_PRICE_TYPE", null);
  if (mapPriceType != null && (mapPriceType.equals("0") || mapPriceType.equals("1") || mapPriceType.equals("2"))) {
      mapPriceType.equals("2");
  }
   if (type == null || code == null) {
   return null;
  }

  RecordSet material = null;
  try {
   Map<String, Object> inParams = new HashMap<String, Object>();
   RecordSet filter = new RecordSet();
   Record filterRecord = new Record();
   DataField typeName = new DataField("TYPENAME","String",type);
   DataField codeName = new DataField("CODENAME","String",code);
   DataField active = new DataField("ACTIVE","Integer", new Integer(1));

   filterRecord.add(typeName);
   filterRecord.add(codeName);
   filterRecord.add(active);
   filter.add(filterRecord);

   inParams.put("rsFilter",filter);

   String multiEnterprise = CacheManager.getSystemParameter(session,"SYS_MULTI_ENTERPRISE","0");
   if (multiEnterprise.equals("1") && (context != null)) {
     Long idHealthProvider = (Long)context.getProperties().get("IDHEALTHPROVIDER");
      if(idHealthProvider != null){
       inParams.put("IDHealthProvider", idHealthProvider);
      }
   }

   Map outParams = session.execute("BOGetMatExec","MtsGetExeMaterial","GetMaterialCode",inParams);
   material = (RecordSet)outParams.get("rsResult");

   // When the service already returned a CATEGORIA column, no extra category query is made.
   if (ComponentFactory.hasColumn(material, "CATEGORIA")) {
    // copy CATEGORIA into CATEGORY where CATEGORY is missing
    for(Record rec : material.records){
     if(rec.getField("CATEGORY")==null){
      rec.add(new DataField("CATEGORY", "String", rec.getField("CATEGORIA").getString()));
     }
    }
   } else {
    // fill Categories
    fillCategories(session, 126L, 2, material);
   }
  } catch (ServiceException exx) {
   System.err.println(exx.getError().getMessage());
   exx.printStackTrace();
  }
  // Null if the service call failed; otherwise it is the service's set, enriched in place.
  return material;
 }

 public static Synonym getSynonym(Session2 session, Integer synonymId) {

  // A null id returns null without a service call.
  if (synonymId == null) {
    return null;
  }

  if (synonymCache.containsKey(synonymId)) {
   return synonymCache.get(synonymId);
  }

  try {
   Map<String, Object> inParams = new HashMap<String, Object>();
   RecordSet filter = new RecordSet();
   Record filterRecord = new Record();
   DataField synId = new DataField("IDSYNONYM", "Integer", synonymId);

   filterRecord.add(synId);
   filter.add(filterRecord);

   inParams.put("rsFilter",filter);
   // GetSynonym is given an empty rsInput along with the filter.
   inParams.put("rsInput", new RecordSet());

   Map outParams = session.execute("BOGetSccExec","MtsGetExeStructureCode","GetSynonym",inParams);
   RecordSet res = (RecordSet) outParams.get("rsResult");

   // Only the first row is read; an empty result falls through to return null.
   if (!res.records.isEmpty()) {
    Synonym synonym = new Synonym();
    synonym.setAncestralId((Long)res.records.get(0).getField("IDANCESTRAL").getValue());
    synonym.setSynonymId((Integer)res.records.get(0).getField("IDSYNONYM").getValue());
    synonym.setLeftLike((Integer)res.records.get(0).getField("LEFTLIKE").getValue());
    synonym.setName(res.records.get(0).getField("NAME").getString());
    synonym.setRuleName((Integer)res.records.get(0).getField("RULENAME").getValue());
    synonym.setTableName(res.records.get(0).getField("TABLENAME").getString());
    return synonym;
   }

  } catch (ServiceException exx) {
   System.err.println(exx.getError().getMessage());
   exx.printStackTrace();
  }


  // Reached on an empty result or a service error.
  return null;
 }

 /**
  * Holds the columns of one synonym row; only the name can be read back through this class.
  */
 static class Synonym {
  private Long ancestralId = null;
  private Integer synonymId = null;
  private Integer leftLike = null;
  private Integer ruleName = null;
  private String name = null;
  private String tableName = null;

  public String getName() {
   return name;
  }

  public void setAncestralId(Long ancestralId) {
   this.ancestralId = ancestralId;
  }

  public void setSynonymId(Integer synonymId) {
   this.synonymId = synonymId;
  }

  public void setLeftLike(Integer leftLike) {
   this.leftLike = leftLike;
  }

  public void setRuleName(Integer ruleName) {
   this.ruleName = ruleName;
  }

  public void setName(String name) {
   this.name = name;
  }

  public void setTableName(String tableName) {
   this.tableName = tableName;
  }
 }

}
