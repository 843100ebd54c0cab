/*
 * Holds process-wide caches of reference data that are filled on first use through service calls:
 * system parameters, constant translation tables, word translations, form translation rows,
 * frequencies, application types, family classifications, measurement units and medicament types.
 * Each getter checks its static field or map first and calls the service only on a miss, then
 * stores the result, so all callers share one copy until reset() runs. reset() also clears caches
 * held by other classes, then reloads the zip-input flag and the dynamic-rule form ids straight
 * away. Most lookups catch failures and log them, returning null or a default instead of throwing.
 */
package app.model;

import api.Record;
import api.RecordSet;
import api.DataField;
import api.ServiceException;
import api.Session2;
import api.Session2;
import com.iw.mobile.IwMobileApp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import app.admission.PinEntryScreen;
import app.prescription2.AntimicrobialEventWindow;
import app.prescription2.CycleCache;
import app.prescription2.FormConfig;

public class CacheManager {
	/**
	 * Keyed by upper-cased parameter name and filled by getSystemParameter; an entry is stored
	 * only when the resolved value is non-null, so a null answer is queried again on the next
	 * call.
	 */
	private static HashMap<String, String> configValues = new HashMap<>();
	/**
	 * For each upper-cased constant name, a map from KEYINDEX to translation; constantsAll keeps
	 * every row and constantsActive drops rows whose CANCELED is 1. getConstants fills both
	 * together.
	 */
	private static HashMap<String, HashMap> constantsAll = new HashMap<>();
	private static HashMap<String, HashMap> constantsActive = new HashMap<>();
	private static HashMap<String, String> translations = new HashMap<>();
	private static HashMap<Long, String[]> rawRecords = new HashMap<>();
	/**
	 * Loaded from the admission type given on the first call; later calls with another admission
	 * type reuse this same map until reset().
	 */
	private static LinkedHashMap<Long, String> familyClassifNames = null;
	/**
	 * Keyed by the form id alone, or by the form id, a dash and the key index: form 12 with id 3
	 * gives "12-3", and form 12 with id null gives "12".
	 */
	private static HashMap<String, RecordSet> formRecords = new HashMap<>();
	private static boolean zipInputEnabled = false;
	/**
	 * Ids of IFRFORMID rows with DYNAMICRULES = 1, rebuilt by loadDynamicRuleForms during reset().
	 */
	private static ArrayList<Long> dynamicRuleFormIds = new ArrayList<>();
	private static LinkedHashMap<Long, String> applicationTypeNames = null;

	/**
	 * Maps an APPLICTYPEGROUP id to a list of {id, name} Object arrays for non-canceled types; key
	 * -1 holds the non-canceled types of every group.
	 */
	private static HashMap applicationTypesByGroup = null;
	private static RecordSet capApplicationTypes = null;
	private static ArrayList<String> measurementUnits = null;
	private static RecordSet frequencyRecords = null;
	/**
	 * Frequencies per HEALTHCARETYPE, used only when CAP_PRESC_FREQ_BY_ADM_TYPE is "1"; otherwise
	 * frequencyRecords holds the single unfiltered set.
	 */
	private static HashMap<Integer, RecordSet> frequencyByAdmType = new HashMap<>();
	/**
	 * Maps a MEDICAMENTTYPE id to its CAPMEDICAMENTTYPE record; the first miss fills it for all
	 * types at once.
	 */
	private static HashMap<Integer, Record> medicamentTypes = new HashMap<>();


	/**
	 * Clears every cache here and those in the PIN screen, form config, cycle cache and
	 * antimicrobial window, then reloads two values at once. configValues must be empty before
	 * SYS_ZIP_INPUT is read, so the flag comes from a fresh query and not from an old cached
	 * value.
	 */
	public static void reset() {
		PinEntryScreen.clearPin();
		FormConfig.clearCache();
		// Limpa o cache de parâmetros do sistema
		configValues.clear();
		constantsAll.clear();
		constantsActive.clear();
		// Limpa o cache de traduções de Itens de mensagens
		translations.clear();

		rawRecords.clear();
		frequencyByAdmType.clear();
		formRecords.clear();
		if (medicamentTypes != null) {
			medicamentTypes.clear();
		}
		// Lazy fields go back to null so that their loaders see a miss on next use.
		familyClassifNames = null;
		applicationTypeNames = null;
		applicationTypesByGroup = null;
		measurementUnits = null;
		capApplicationTypes = null;
		frequencyRecords = null;

		CycleCache.clearInstance();
		zipInputEnabled = false;

		// getSystemParameter does not read the session it is given and queries through the app's
		// active service. The flag is true only for exactly "2"; the default "0" and any exception
		// leave it false.
		try {
			zipInputEnabled = "2".equals(getSystemParameter(new Session2(-1l, ""),
					"SYS_ZIP_INPUT", "0"));
		} catch (Exception e1) {
			zipInputEnabled = false;
		}

		// Rebuilds dynamicRuleFormIds after the other caches are empty.
		loadDynamicRuleForms();
		AntimicrobialEventWindow.clear();
	}

	/**
	 * Fetches ID, NAME, CANCELED and APPLICTYPEGROUP of every CAPAPPLICATIONTYPE row, ordered by
	 * group and then VIEWINPRESCRIPTION, once per cache lifetime. On a failure the error is
	 * printed and the field stays null, so null is returned and the next call tries again.
	 */
	public static RecordSet getCapApplicationType(Session2 session) {
		try {
			if (capApplicationTypes == null) {
				RecordSet rsInput = ComponentFactory.createInputFields("ID", "NAME", "CANCELED",
						"APPLICTYPEGROUP");
				RecordSet rsFilter = new RecordSet();

				Map<String, Object> params = new HashMap<>();
				params.put("rsInput", rsInput);
				params.put("rsFilter", rsFilter);
				params.put("TableName", "CAPAPPLICATIONTYPE");
				params.put("OrderBy", "APPLICTYPEGROUP, VIEWINPRESCRIPTION");
				params.put("Security", new Integer(0));

				HashMap responseData = session.execute("BOGetDpcExec",
						"MtsGetExeDpcTable", "GetRecord", params);

				capApplicationTypes = (RecordSet) responseData.get("rsResult");
			}
		} catch (ServiceException se) {
			System.err.println("CacheManager.getCapApplicationType:\n"
					+ ComponentFactory.formatErrors(se.getErrors()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return capApplicationTypes;
	}

	/**
	 * Triggers the lazy load of application types, then looks the name up by id; canceled types
	 * are included in this map.
	 */
	public static String getApplicationTypeName(Session2 session, Long id) {
		loadApplicationTypes(session);
		return (String) applicationTypeNames.get(id);
	}

	/**
	 * A null group becomes -1, the key under which loadApplicationTypes collects the non-canceled
	 * types of every group. The cached list itself is returned, or null if the group has no entry.
	 */
	public static ArrayList getApplicationTypesByGroup(Session2 session, Integer groupId) {
		if (groupId == null) {
			groupId = -1;
		}
		loadApplicationTypes(session);
		return (ArrayList) applicationTypesByGroup.get(groupId);
	}

	/**
	 * Returns a map from KEYINDEX to translation for a named constant, using two service calls:
	 * first the IfrConstant row whose NAME matches, to get its ID, then the constant items for
	 * that ID in the language Português. The first fetch caches both the full map and the
	 * active-only map, whichever flag was asked for. If no IfrConstant row matches, nothing is
	 * cached and null is returned. A ServiceException is printed, any other exception shows an
	 * error box, and the method then returns the map built so far, or null.
	 */
	public static HashMap getConstants(Session2 session, String constantName, boolean onlyActive) {
		RecordSet rsConstantTranslation = null;
		RecordSet rsIfrConstant = null;
		HashMap constantMap = null;

		try {
			// Upper-casing makes the name case-insensitive, so "status" and "STATUS" share one
			// cache entry.
			constantName = constantName.toUpperCase();
			if (onlyActive)
				constantMap = (HashMap) constantsActive.get(constantName);
			else
				constantMap = (HashMap) constantsAll.get(constantName);

			if (constantMap != null)
				return constantMap;

			Record recFilter = new Record();
			recFilter.add(new DataField("NAME", "String", constantName));

			RecordSet rsFilter = new RecordSet();
			rsFilter.add(recFilter);

			RecordSet rsInput = new RecordSet();

			Map<String, Object> params = new HashMap<>();
			params.put("rsInput", rsInput);
			params.put("rsFilter", rsFilter);
			params.put("TableName", "IfrConstant");
			params.put("OrderBy", "ID");
			params.put("Security", 0);
			HashMap responseData = session.execute(
					"BOGetDpcExec", "MtsGetExeDpcTable", "GetRecord", params);

			rsIfrConstant = (RecordSet) responseData.get("rsResult");

			// When several constant rows share the name, only the first is used.
			if (rsIfrConstant != null
					&& rsIfrConstant.records.size() > 0) {
				Record constantRecord = (Record) rsIfrConstant.records.get(0);
				Long idConstant = (Long) constantRecord.getField("ID").getValue();

				recFilter = new Record();
				DataField field = new DataField("IDCONSTANT", "Long",
						idConstant);
				recFilter.add(field);
				field = new DataField("IDLANGUAGE", "String", "Português");
				recFilter.add(field);

				rsFilter = new RecordSet();
				rsFilter.add(recFilter);

				rsInput = new RecordSet();

				params = new HashMap<>();
				params.put("rsInput", rsInput);
				params.put("rsFilter", rsFilter);
				params.put("Security", 0);
				HashMap<String, Object> responseFilter = session.execute(
						"BOGetIfrConfig", "MtsGetCfgMessage",
						"GetConstantItem", params);

				rsConstantTranslation = (RecordSet) responseFilter.get("rsResult");

				constantMap = new HashMap();
				HashMap constantMapActive = new HashMap();
				if (rsConstantTranslation != null
						&& rsConstantTranslation.records.size() > 0) {
					Integer keyIndex = null;
					String translation = null;
					Integer canceled = null;
					ArrayList canceledItens = new ArrayList();
					// Every row goes into the full map; a row with CANCELED = 1 is left out of the
					// active map only. Rows (1,A,0) and (2,B,1) give all {1:A, 2:B} and active
					// {1:A}. A repeated KEYINDEX keeps the later translation.
					for (Record tranRecord : rsConstantTranslation.records) {
						keyIndex = (Integer) tranRecord.getField("KEYINDEX").getValue();
						translation = (String) tranRecord.getField("TRANSLATION")
								.getString();
						canceled = (Integer) tranRecord.getField("CANCELED").getValue();

						constantMap.put(keyIndex, translation);
						if ((canceled != null) && (canceled.intValue() == 1)) {
							continue;
						}
						constantMapActive.put(keyIndex, translation);
					}
				}
				// Stored even when empty, so a constant that has no items is not fetched again.
				constantsActive.put(constantName, constantMapActive);
				constantsAll.put(constantName, constantMap);
				if (onlyActive)
					constantMap = constantMapActive;

			}

		} catch (ServiceException se) {
			System.err.println("CacheManager.getConstant:\n"
					+ ComponentFactory.formatErrors(se.getErrors()));
		} catch (Exception e) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
		}
		return constantMap;
	}


	/**
	 * Searches the full map, canceled items included, for a translation equal to value ignoring
	 * case, and returns its key. If translations repeat, HashMap iteration order decides which key
	 * wins. Returns -1 when nothing matches or the constant cannot be loaded.
	 */
	public static int getConstantKey(Session2 session, String constantName, String value) {
		HashMap constantValues = getConstants(session, constantName, false);
		if (constantValues != null) {
			for (Map.Entry entry : (Iterable<Map.Entry>) constantValues
					.entrySet()) {
				if (((String) entry.getValue()).equalsIgnoreCase(value)) {
					return ((Integer) entry.getKey()).intValue();
				}
			}
		}
		// no matching key: -1
		Integer notFound = -1;
		return notFound;
	}

	/**
	 * Reads the full map, so canceled items still resolve; returns null when the key or the
	 * constant is unknown.
	 */
	public static String getConstantValue(Session2 session, String constantName, int key) {
		HashMap constantValues = getConstants(session, constantName, false);
		if (constantValues != null) {
			return (String) constantValues.get(Integer.valueOf(key));
		}
		return null;
	}

	/**
	 * These five aliases all pass their arguments unchanged to getConstantValue.
	 */
	public static String describe(Session2 s, String name, int key) { return getConstantValue(s, name, key); }
	public static String getDescription(Session2 s, String name, int key) { return getConstantValue(s, name, key); }
	public static String getConstantDescription(Session2 s, String name, int key) { return getConstantValue(s, name, key); }
	public static String lookup(Session2 s, String name, int key) { return getConstantValue(s, name, key); }
	public static String getCodeDescription(Session2 s, String name, int key) { return getConstantValue(s, name, key); }

	/**
	 * Returns the translation rows for a form, cached per form and optional key index. With id
	 * null the query takes every row with KEYINDEX > 0; with an id it takes only that KEYINDEX.
	 * Rows are ordered by ACTIVE descending, then SEQ, and carry the form's own translation plus
	 * the word's translation as GLOBAL. Unlike most getters here, service errors reach the caller,
	 * and nothing is cached in that case.
	 */
	public static RecordSet getFormTranslations(Session2 session, Long idForm, Integer id)
			throws ServiceException {
		RecordSet recordSet = null;
		String key = idForm.toString()
				+ (id == null ? "" : new StringBuilder().append("-")
				.append(id.toString()).toString());
		recordSet = (RecordSet) formRecords.get(key);
		if (recordSet == null) {
			String find = " WHERE A.IDFORMID=" + idForm;
			find = find
					+ (id == null ? " AND A.KEYINDEX>0" : new StringBuilder()
					.append(" AND A.KEYINDEX=").append(id).toString());
			String orderby = " ORDER BY A.ACTIVE DESC, A.SEQ";

			// The left joins keep form rows that have no word or no translated item; those columns
			// then come back null.
			String join = "FROM IFRTRANSLATIONFORM A LEFT JOIN  IFRTRANSLATIONWORD B  ON  A.IDTRANSLATIONWORD = B.ID LEFT JOIN  IFRTRANSLATEDITEM C ON A.IDTRANSLATED = C.IDTRANSLATED LEFT JOIN  IFRTRANSLATEDITEM D ON B.IDTRANSLATED = D.IDTRANSLATED";
			String sql = "SELECT A.KEYINDEX, A.FLAGS, A.SEQ, A.ACTIVE, B.NAME, B.ITEMSIZE, C.TRANSLATION, D.TRANSLATION AS GLOBAL "
					+ join + find + orderby;
			recordSet = ComponentFactory.executeQuery(session, sql);

			formRecords.put(key, recordSet);
		}

		return recordSet;
	}

	/**
	 * Decides on each call whether frequencies are split by health-care type. When
	 * CAP_PRESC_FREQ_BY_ADM_TYPE is "1" and conditions carry a HEALTHCARETYPE, the set for that
	 * type is filtered and cached in frequencyByAdmType; otherwise the single unfiltered set in
	 * frequencyRecords is used. On failure the error is printed and whatever was cached, possibly
	 * null, is returned.
	 */
	public static RecordSet getFrequency(Session2 session, HashMap<String, Object> conditions) {
		RecordSet result = frequencyRecords;
		try {
			boolean byType = "1".equals(getSystemParameter(session, "CAP_PRESC_FREQ_BY_ADM_TYPE", "0"));

			Integer healthCareType = null;

			if (conditions != null) {
				healthCareType = (Integer) conditions.get("HEALTHCARETYPE");
			}

			if (byType && healthCareType != null) {
				result = (RecordSet) frequencyByAdmType.get(healthCareType);
			}

			if (result == null) {

				RecordSet rsInput = new RecordSet();
				RecordSet rsFilter = new RecordSet();

				if (byType && healthCareType != null) {
					Record conditionRecord = new Record();
					DataField conditionField = new DataField("HEALTHCARETYPE", "Integer", ((Integer) conditions.get("HEALTHCARETYPE")));
					conditionRecord.add(conditionField);
					rsFilter.add(conditionRecord);
				}

				Map<String, Object> params = new HashMap<>();
				params.put("rsInput", rsInput);
				params.put("rsFilter", rsFilter);
				params.put("Security", new Integer(0));

				HashMap responseData = session.execute("BOGetGlbConfig",
						"MtsGetCfgGlobal", "GetFrequency", params);

				result = (RecordSet) responseData.get("rsResult");

				// Stores the result under the same rule that chose the lookup, so the next call
				// with the same conditions finds it in the cache.
				if (byType && healthCareType != null) {
					frequencyByAdmType.put(healthCareType, result);
				} else {
					frequencyRecords = result;
				}

			}
		} catch (ServiceException se) {
			System.err.println("CacheManager.getFrequency:\n"
					+ ComponentFactory.formatErrors(se.getErrors()));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Linear search on an exact, case-sensitive NAME; returns the ID of the first match, or null.
	 * Canceled frequencies are included.
	 */
	public static Long getFrequencyId(Session2 session, HashMap<String, Object> conditions, String frequencyName) {
		RecordSet records = getFrequency(session, conditions);
		if (frequencyName != null && records != null) {
			for (Record record : records.records) {
				if (((String) record.getField("NAME").getString())
						.equals(frequencyName)) {
					return (Long) record.getField("ID").getValue();
				}
			}
		}
		return null;
	}

	/**
	 * IDs are compared as strings, so frequency 5 matches a record whose ID field reads "5".
	 */
	public static String getFrequencyName(Session2 session, HashMap<String, Object> conditions, Long frequencyId) {
		RecordSet records = getFrequency(session, conditions);
		if (frequencyId != null && records != null) {
			for (Record record : records.records) {
				if (((String) record.getField("ID").getString()).equals(frequencyId
						.toString())) {
					return (String) record.getField("NAME").getString();
				}
			}
		}
		return null;
	}

	/**
	 * Returns null when either argument is null, the frequency set is missing, the set lacks the
	 * upper-cased field, or no ID matches.
	 */
	public static Object getFrequencyField(Session2 session, HashMap<String, Object> conditions, Long frequencyId, String fieldName)
			throws Exception {
		if ((frequencyId != null) && (fieldName != null)) {
			fieldName = fieldName.toUpperCase();
			RecordSet records = getFrequency(session, conditions);

			if (records == null || !ComponentFactory.hasField(records, fieldName))
				return null;

			for (Record record : records.records) {
				if (((String) record.getField("ID").getString()).equals(frequencyId
						.toString())) {
					return record.getField(fieldName).getValue();
				}
			}
		}
		return null;
	}

	/**
	 * Matches IDs the same way as getFrequencyName but skips records with CANCELED = 1, so a
	 * canceled frequency yields null.
	 */
	public static String getActiveFrequencyName(Session2 session, HashMap<String, Object> conditions, Long frequencyId) {
		RecordSet records = getFrequency(session, conditions);
		if (frequencyId != null && records != null) {
			for (Record record : records.records) {
				String recordId = (String) record.getField("ID").getString();
				Integer canceled = (Integer) record.getField("CANCELED").getValue();
				if (((canceled != null) && (canceled.intValue() == 1))
						|| (!(recordId).equals(frequencyId
						.toString()))) {
					continue;
				}
				return (String) record.getField("NAME").getString();
			}
		}
		return null;
	}

	/**
	 * Loads the map on first use, then reads the name by id; errors are printed and give null.
	 */
	public static String getGlbFamilyClassifName(Session2 session, Integer admissionType, Long id) {
		String name = null;
		try {
			if (familyClassifNames == null) {
				familyClassifNames = loadGlbFamilyClassif( session, admissionType);
			}

			name = (String) familyClassifNames.get(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return name;
	}

	/**
	 * Asks for ID and NAME of the GLBFAMILYCLASSIF rows with the given ADMISSIONTYPE, ordered by
	 * NAME; the LinkedHashMap keeps that order for callers that iterate it. The query is skipped
	 * when the map is already loaded, whatever admissionType is passed.
	 */
	public static LinkedHashMap<Long, String> loadGlbFamilyClassif( Session2 session, Integer admissionType) {
		try {
			if (familyClassifNames == null) {
				// Each input record names one column to select: ID first, then NAME.
				Record rec1ID = new Record();
				DataField field = new DataField("NAME", "String", "ID");
				rec1ID.add(field);

				field = new DataField("NAME", "String", "NAME");
				Record rec2Name = new Record();
				rec2Name.add(field);

				RecordSet rsInput = new RecordSet();
				rsInput.add(rec1ID);
				rsInput.add(rec2Name);

				RecordSet rsFilter = new RecordSet();
				field = new DataField("ADMISSIONTYPE", "Integer", admissionType);
				Record recFilter = new Record();
				recFilter.add(field);
				rsFilter.add(recFilter);

				Map<String, Object> params = new HashMap<>();
				params.put("rsInput", rsInput);
				params.put("rsFilter", rsFilter);
				params.put("TableName", "GLBFAMILYCLASSIF");
				params.put("OrderBy", "NAME");
				params.put("Security", new Integer(0));

				HashMap responseData = session.execute("BOGetDpcExec",
						"MtsGetExeDpcTable", "GetRecord", params);

				RecordSet recordSet = (RecordSet) responseData.get("rsResult");

				if (recordSet.records.size() > 0) {
					familyClassifNames = new LinkedHashMap();
				}
				String name;
				for (Record record : recordSet.records) {
					Long id = (Long) record.getField("ID").getValue();

					name = (String) record.getField("NAME").getValue();

					familyClassifNames.put(id, name);
				}
			}
		} catch (ServiceException se) {
			System.err.println("CacheManager.getGlbFamilyClassif:\n"
					+ ComponentFactory.formatErrors(se.getErrors()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return familyClassifNames;
	}

	/**
	 * Loads the NAME column of all GLBMEASUREMENTUNIT rows in name order once and caches the list.
	 * A general exception sets the field back to null so the next call retries.
	 */
	public static ArrayList<String> getMeasurementUnitValues( Session2 session) {
		try {
			if (measurementUnits == null) {
				DataField field = new DataField("NAME", "String", "NAME");
				Record rec2Name = new Record();
				rec2Name.add(field);

				RecordSet rsInput = new RecordSet();
				rsInput.add(rec2Name);

				Map<String, Object> params = new HashMap<>();
				params.put("rsInput", rsInput);
				params.put("rsFilter", new RecordSet());
				params.put("TableName", "GLBMEASUREMENTUNIT");
				params.put("OrderBy", "NAME");
				params.put("Security", new Integer(0));

				HashMap responseData = session.execute("BOGetDpcExec",
						"MtsGetExeDpcTable", "GetRecord", params);

				RecordSet recordSet = (RecordSet) responseData.get("rsResult");

				if (recordSet.records.size() > 0) {
					measurementUnits = new ArrayList();
				}
				for (Record record : recordSet.records) {
					String name = (String) record.getField("NAME").getString();

					measurementUnits.add(name);
				}
			}
		} catch (ServiceException se) {
			System.err.println("CacheManager.getMeasurementUnitValues:\n"
					+ ComponentFactory.formatErrors(se.getErrors()));
		} catch (Exception e) {
			e.printStackTrace();
			measurementUnits = null;
		}
		return measurementUnits;
	}

	/**
	 * On a miss, reads every CAPMEDICAMENTTYPE row, caches them all by MEDICAMENTTYPE and returns
	 * the one equal to type. A later call for a type that has no row queries again. A null type
	 * raises an exception inside the loop, which is printed, and the method returns null.
	 */
	public static Record getMedicamentType( Session2 session, Integer type) {
		Record medicamentType = null;
		try {
			medicamentType = (Record) medicamentTypes.get(type);
			if (medicamentType == null) {
				RecordSet recordSet = ComponentFactory.getRecords(session,
						"CAPMEDICAMENTTYPE", new RecordSet(), new RecordSet(),
						null);
				for (Record record : recordSet.records) {
					Integer medicamentTypeId = (Integer) record
							.getField("MEDICAMENTTYPE").getValue();
					// Every row is cached, not only the match, so one query fills the map for all
					// types.
					if (medicamentTypeId.intValue() == type.intValue()) {
						medicamentType = record;
					}

					medicamentTypes.put(medicamentTypeId, record);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return medicamentType;
	}

	/**
	 * Queries IFRPARAMETER by upper-cased NAME through the app's active service, not through a
	 * session argument, and returns PARAMVALUE of the first row. Any failure, including an empty
	 * result, returns defaultValue unchanged.
	 */
	private static String queryParameterValue(String parameterName,
											  String defaultValue) {
		try {
			Map<String, Object> params = new HashMap<>();

			DataField fld = new DataField("NAME", "String",
					parameterName.toUpperCase());

			Record filter = new Record();
			filter.add(fld);

			RecordSet rsFilter = new RecordSet();
			rsFilter.add(filter);

			params.put("rsInput", new RecordSet());
			params.put("rsFilter", rsFilter);
			params.put("TableName", "IFRPARAMETER");
			params.put("OrderBy", "ID");
			params.put("Security", new Integer(0));

			HashMap responseData = IwMobileApp.getInstance().getActiveService().execute("BOGetDpcExec",
					"MtsGetExeDpcTable", "GetRecord", params);

			RecordSet rsResult = (RecordSet) responseData.get("rsResult");

			defaultValue = ((Record) rsResult.records.get(0)).getField("PARAMVALUE")
					.getString();
		} catch (Exception e) {
		}

		return defaultValue;
	}


	/**
	 * Resolves each upper-cased name once and caches the answer; the session argument is not read.
	 * With no IFRPARAMETER row, getSystemParameter(s, "x", "0") stores "0" under "X", and later
	 * calls return "0" whatever default they pass.
	 */
	public static String getSystemParameter(Session2 session,
											String parameterName, String defaultValue) {
		parameterName = parameterName.toUpperCase();

		if (!configValues.containsKey(parameterName)) {
			String value = queryParameterValue(parameterName, defaultValue);
			// value is null only when PARAMVALUE or the default is null; a null result is not
			// cached, so it is queried again next time.
			if (value != null)
				defaultValue = value;
			if (defaultValue != null)
				configValues.put(parameterName, defaultValue);
		} else {
			defaultValue = (String) configValues.get(parameterName);
		}
		return defaultValue;
	}

	/**
	 * Passes a null session, which getSystemParameter never reads.
	 */
	public static String getSystemParameterOrDefault(String parameterName, String defaultValue) {
		String paramValue = getSystemParameter(null, parameterName, defaultValue);
		return paramValue;
	}

	/**
	 * Aliases that delegate to the parameter lookups above.
	 */
	public static String getSystemParameter(String name, String defaultValue) { return getSystemParameterOrDefault(name, defaultValue); }
	public static String getParameter(String name, String defaultValue) { return getSystemParameterOrDefault(name, defaultValue); }
	public static String getParameter(Session2 s, String name, String defaultValue) { return getSystemParameter(s, name, defaultValue); }

	// return the correct translation for the 'name' text
	public static String translate(Session2 session, String name) {
		// Keyed by upper-cased name. The query reads the Português translation of the
		// IFRTRANSLATIONWORD with that name. When none exists, the upper-cased name itself is
		// cached and returned, so a missing word costs only one query. On an exception the
		// upper-cased name is returned without being cached.
		try {
			name = name.toUpperCase();
			String word = translations.get(name);

			if (word == null) {
				// Single quotes are doubled, so a name like IT'S stays one SQL string literal.
				String sql = "SELECT A.TRANSLATION FROM IFRTRANSLATEDITEM A, "
						+ " IFRTRANSLATIONWORD B WHERE B.NAME = '" + name.replace("'", "''")
						+ "' AND A.IDLANGUAGE='Português' AND A.IDTRANSLATED=B.IDTRANSLATED";

				RecordSet rsTranslation = ComponentFactory.executeQuery(session, sql);

				if ((rsTranslation != null) && (rsTranslation.records.size() > 0)) {
					word = rsTranslation.records.get(0).getField("TRANSLATION")
							.getString();
				}
				if (word == null) {
					word = name;
				}

				translations.put(name, word);
			}

			return word;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return name;
	}

	/**
	 * A null id is never dynamic; any other id is checked against the list loaded during reset().
	 */
	public static boolean isDynamicRuleForm(Long formId) {
		return formId != null ? dynamicRuleFormIds.contains(formId) : false;
	}

	/**
	 * Set only by reset(), and false until reset() has run.
	 */
	public static boolean isZipInputEnabled() {
		return zipInputEnabled;
	}

	/**
	 * On the first call, builds two caches from getCapApplicationType. applicationTypeNames holds
	 * every id and name in query order, canceled ones included. applicationTypesByGroup holds only
	 * non-canceled types as {id, name} arrays, under their own group and again under -1. Returns a
	 * new list of all names, canceled included, in the same order; on failure the name map goes
	 * back to null and the list is empty.
	 */
	public static ArrayList<String> loadApplicationTypes(Session2 session) {
		ArrayList list = new ArrayList();

		try {
			if (applicationTypeNames == null) {
				capApplicationTypes = getCapApplicationType(session);

				if (capApplicationTypes.records.size() > 0) {
					applicationTypeNames = new LinkedHashMap();
					applicationTypesByGroup = new HashMap();
				}

				for (Record record : capApplicationTypes.records) {
					Integer groupId = (Integer) record.getField(
							"APPLICTYPEGROUP").getValue();
					Long id = (Long) record.getField("ID").getValue();
					String name = (String) record.getField("Name").getValue();
					// CANCELED is compared as a string, so only the value "1" marks a type as
					// canceled.
					boolean canceled = "1".equals(record.getField("CANCELED").getString());

					applicationTypeNames.put(id, name);
					if (canceled)
						continue;
					ArrayList groupItens = new ArrayList();
					if (applicationTypesByGroup.containsKey(groupId)) {
						groupItens = (ArrayList) applicationTypesByGroup.get(groupId);
					}
					groupItens.add(new Object[] {id, name});
					applicationTypesByGroup.put(groupId, groupItens);

					// A second list under -1 collects the types of all groups: types 7 in group 2
					// and 8 in group 3 give 2:[7], 3:[8], -1:[7, 8].
					groupItens = new ArrayList();
					if (applicationTypesByGroup.containsKey(-1)) {
						groupItens = (ArrayList) applicationTypesByGroup.get(-1);
					}
					groupItens.add(new Object[] {id, name});
					applicationTypesByGroup.put(-1, groupItens);
				}
			}
		} catch (Exception e) {
			System.err.println("CacheManager.loadApplicationType:\n"
					+ e.getMessage());
			e.printStackTrace();
			applicationTypeNames = null;
		}
		if (applicationTypeNames != null) {
			for (Long key : applicationTypeNames.keySet()) {
				list.add(applicationTypeNames.get(key));
			}
		}
		return list;
	}

	/**
	 * The list is replaced before the query runs, so after a failure it is empty and no form
	 * counts as dynamic.
	 */
	private static void loadDynamicRuleForms() {
		try {
			Session2 session = new Session2(-1l, "");
			dynamicRuleFormIds = new ArrayList();

			RecordSet rsFilter = new RecordSet();

			Record rec = new Record();
			rsFilter.add(rec);
			// The filter keeps only IFRFORMID rows with DYNAMICRULES = 1, and the rows are ordered
			// by ID.
			DataField field = new DataField("DYNAMICRULES", "Integer", new Integer(1));
			rec.add(field);
			RecordSet rsForms = ComponentFactory.getRecords(session, "IFRFORMID", new RecordSet(), rsFilter, "ID");

			for (Record recordForm : rsForms.records) {
				dynamicRuleFormIds.add((Long) recordForm.getField("ID").getValue());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
