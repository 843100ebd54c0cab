/*
 * Pulls admissions, summary sheets, recent evolutions and template texts through an
 * OfflineServiceCaller, one admission at a time, and can also download the images they reference
 * into LocalCache. It then merges the admission and template ids it saw into id maps kept in
 * LocalCache. load hands everything to cacheAdmissionData, which picks the admission source by
 * mode (mode 1 first asks the user for a schedule date), filters by the given id arrays and calls
 * the per-admission service methods in a fixed order. A failing service call shows an error
 * dialog, and the load goes on with the next step or admission.
 */
package app.schedule;

import api.ImageDownloader;
import api.OfflineServiceCaller;
import api.Record;
import api.RecordSet;

import storage.LocalCache;

import com.iw.mobile.IwMobileApp;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import ui.Dialogs;

import util.StringUtils;

public class DefaultScheduleLoader implements ScheduleLoader {

	/**
	 * Keeps the rows whose id, read from ID or else IDADMISSION, appears in admissionIds. An empty
	 * array means no filter and returns the same set, not a copy.
	 */
	private RecordSet filterByAdmissionIds(RecordSet recSet, Long[] admissionIds) {
		if (admissionIds.length == 0) {
			return recSet;
		}
		RecordSet filtered = new RecordSet();
		for (Record rec : recSet.rows) {
			long idAdmission = (rec.getField("ID") != null) ? (long) rec.getField("ID").getValue() : (long) rec.getField("IDADMISSION").getValue();
			for (Long idAdmission2 : admissionIds) {
				if (idAdmission2 == idAdmission) {
					filtered.rows.add(rec);
					break;
				}
			}
		}
		return filtered;
	}

	/**
	 * Works like filterByAdmissionIds but for templates. Rows without IDTEMPLATE are matched on
	 * their IDADMISSION value instead.
	 */
	private RecordSet filterByTemplateIds(RecordSet rsTemplates, Long[] templateIds) {
		if (templateIds.length == 0) {
			return rsTemplates;
		}
		RecordSet filtered = new RecordSet();
		for (Record rec : rsTemplates.rows) {
			long idTemplate = (rec.getField("IDTEMPLATE") != null) ? (long) rec.getField("IDTEMPLATE").getValue() : (long) rec.getField("IDADMISSION").getValue();
			for (Long idTemplate2 : templateIds) {
				if (idTemplate2 == idTemplate) {
					filtered.rows.add(rec);
					break;
				}
			}
		}
		return filtered;
	}

	private void cacheAdmissionData(int mode, Long[] admissionIds, Long[] templateIds, boolean cacheImages, OfflineServiceCaller offlineService) {
		Map<String, RecordSet> obj = null;
		// In mode 1 the admissions read below come from the schedule map. The result of
		// getAdmissions is not kept here.
		if (mode == 1) {
			try {
				Date date = promptScheduleDate();
				// The user declined the date prompt, so nothing is loaded or cached.
				if (date == null) {
					return;
				}
				obj = offlineService.getSchedule(date);
				// the admission list too, which offline "Meus pacientes" and the QR code read
				offlineService.getAdmissions();
			} catch (Exception e1) {
				Dialogs.showDialog("Erro - MySchedule", "getMySchedule(date):" + e1.getMessage(), "OK", null);
			}
		} else {
			try {
				obj = offlineService.getAdmissions();
			} catch (Exception e1) {
				Dialogs.showDialog("Erro - GetAdmissions", "getAdmissions():" + e1.getMessage(), "OK", null);
			}
		}
		// A failed fetch leaves obj null and ends the load without touching the id caches.
		if (obj == null) {
			return;
		}
		RecordSet rsResult = obj.get("rsAdmissions");
		// Only mode 2 narrows admissions by id; other modes keep every row.
		if (mode == 2) {
			if (admissionIds.length > 0) {
				rsResult = filterByAdmissionIds(rsResult, admissionIds);
			}
		}
		// Ends up holding the templates of the last admission that returned template data, and
		// only those reach cacheTemplateIds. It stays null if no admission returned any.
		RecordSet rsTemplates = null;
		for (Record rec : rsResult.rows) {
			long idAdmission = (rec.getField("ID") != null) ? (long) rec.getField("ID").getValue() : (long) rec.getField("IDADMISSION").getValue();
			Map<String, RecordSet> mapSummary = null;
			try {
				mapSummary = offlineService.getSummarySheetData(idAdmission);
			} catch (Exception e) {
				Dialogs.showDialog("Erro", "getSummarySheet():" + e.getMessage(), "OK", null);
			}
			if (cacheImages && mapSummary != null) {
				RecordSet imageIdsTable = mapSummary.get("rsImageIds");
				for (Record rsIm : imageIdsTable.rows) {
					long idImage = (long) rsIm.fields.get(0).getValue();
					// Builds the image cache key, e.g. id 42 gives IwImage_42_png. Images already
					// in the cache are not downloaded again.
					String key = "IwImage_" + idImage + "_png";
					if (!LocalCache.getInstance().contains(key)) {
						ImageDownloader imgDownloader = new ImageDownloader();
						imgDownloader.download(IwMobileApp.getInstance().getActiveService().getSession().getServer().getUrl(),
								IwMobileApp.getInstance().buildEvaluationUrl(idImage), key, true);
					}
				}
			}

			Map<String, RecordSet> map = null;
			try {
				map = offlineService.getEvolutionsByAdmission(idAdmission);
			} catch (Exception e) {
				Dialogs.showDialog("Erro", "getEvolutions(idAdmission):" + e.getMessage(), "OK", null);
			}
			if (map != null) {
				RecordSet rsEvolutions = map.get("rsEvolutions");
				RecordSet rsTransactionInfos = map.get("rsTransactionInfos");
				// Works out the cut-off date. An exception thrown by getTransactionDate is not
				// caught here and leaves load.
				Date transactionDate = getTransactionDate(rsTransactionInfos);
				Calendar c2 = Calendar.getInstance();
				c2.setTime(transactionDate);
				// Each evolution on or after the cut-off is fetched by its own single-id call, so
				// one failure skips only that evolution, with a dialog.
				for (Record rec2 : rsEvolutions.rows) {
					long idEvolution = (long) rec2.getField("ID").getValue();
					Date startDate = (Date) rec2.getField("STARTDATE").getValue();
					Calendar c1 = Calendar.getInstance();
					c1.setTime(startDate);
					// skip evolutions older than the cut-off date
					if (c1.before(c2)) {
						continue;
					}
					ArrayList<Long> idList = new ArrayList<Long>();
					idList.add(Long.valueOf(idEvolution));
					try {
						Map<String, RecordSet> res2 = offlineService.getEvolutionsByIds(idList);
						if (cacheImages) {
							RecordSet imageIds2Table = res2.get("rsImageIds");
							for (Record rsIm : imageIds2Table.rows) {
								long idImage = (long) rsIm.fields.get(0).getValue();
								String key2 = "IwImage_" + idImage + "_png";
								if (!LocalCache.getInstance().contains(key2)) {
									ImageDownloader imgDownloader = new ImageDownloader();
									imgDownloader.download(IwMobileApp.getInstance().getActiveService().getSession().getServer().getUrl(),
											IwMobileApp.getInstance().buildEvaluationUrl(idImage), key2, true);
								}
							}
						}
					} catch (Exception e) {
						Dialogs.showDialog("Erro", "getEvolutions(idsList):" + e.getMessage(), "OK", null);
					}
				}
			}
			Map<String, RecordSet> res3 = null;
			try {
				res3 = offlineService.getAddEvolutionData(idAdmission);
			} catch (Exception e) {
				Dialogs.showDialog("Erro", "getData4FormAddEvolution(idAdmission):" + e.getMessage(), "OK", null);
			}
			if (res3 != null) {
				rsTemplates = res3.get("rsTemplates");
				// This condition holds for modes 0, 1 and 2, so any other mode keeps all
				// templates.
				if ((mode == 0) || (mode == 2) || (mode == 1)) {
					if (templateIds.length > 0) {
						rsTemplates = filterByTemplateIds(rsTemplates, templateIds);
					}
				}
				for (Record rec3 : rsTemplates.rows) {
					long idTemplate = (Long) rec3.getField("IDTEMPLATE").getValue();
					long idText = (Long) rec3.getField("IDTEXT").getValue();
					// Template id 3 is never fetched, yet it is still recorded by
					// cacheTemplateIds.
					if (idTemplate == 3) {
						continue;
					}
					try {
						offlineService.getTemplateTextData(idTemplate, idText, idAdmission);
					} catch (Exception e) {
						Dialogs.showDialog("Erro", StringUtils.replace(StringUtils.replace(StringUtils.replace("getIwTemplateByIdText(idTemplate=%1,idText=%2,idAdmission=%3):", "%1", "" + idTemplate), "%2", "" + idText), "%3", "" + idAdmission)
								+ e.getMessage(), "OK", null);
					}
				}
			}
		}
		// Runs even when per-admission calls failed, so the ids of every admission that was
		// attempted are recorded.
		try {
			cacheAdmissionIds(offlineService, rsResult);
			cacheTemplateIds(offlineService, rsTemplates);
		} catch (Exception e) {
			Dialogs.showDialog("Erro", "Admission/Template List Cache\n" + e.getMessage(), "OK", null);
		}
	}

	private Date promptScheduleDate() {
		// c1 is today with the hour forced to 16 and the minutes kept from now. At 17:30 the
		// prompt offers tomorrow; at 09:00 it offers today.
		Calendar c1 = Calendar.getInstance();
		c1.set(Calendar.HOUR_OF_DAY, 16);
		Calendar c2 = Calendar.getInstance();
		if (c2.after(c1)) {
			String message = "Serão carregadas as informações dos pacientes agendados para amanhã.\nDeseja continuar ? ";
			if (!Dialogs.showDialog("Confirmar", message, IwMobileApp.getInstance().translate("TT_Yes"), IwMobileApp.getInstance().translate("TT_No"))) {
				return null;
			}
			Calendar c3 = Calendar.getInstance();
			c3.add(Calendar.DAY_OF_MONTH, 1);
			return c3.getTime();
		} else {
			String message = "Serão carregadas as informações dos pacientes agendados para hoje.\nDeseja continuar ? ";
			if (!Dialogs.showDialog("Confirmar", message, IwMobileApp.getInstance().translate("TT_Yes"), IwMobileApp.getInstance().translate("TT_No"))) {
				return null;
			}
			return c2.getTime();
		}
	}

	private Date getTransactionDate(RecordSet tableTransactionInfos) {
		// Reads the first field of the first row as pipe-separated text and uses the second token
		// as a day count. For example, "A|7" gives 8 days before now, with the time of day
		// unchanged. Fewer than two tokens or a non-numeric count throws.
		String transactionInfo = tableTransactionInfos.rows.get(0).fields.get(0).asString();
		StringTokenizer tokenizer = new StringTokenizer(transactionInfo, "|");
		tokenizer.nextToken();
		int numberOfDays = Integer.parseInt(tokenizer.nextToken());
		// go back one extra day
		numberOfDays += 1;
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -numberOfDays);// subtracting days from
													// current date
		return c.getTime();
	}

	/**
	 * Merges the admission ids (from ID or IDADMISSION) into the map cached under
	 * admissionsCacheKey() plus _IDADMISSIONLIST, with keys equal to values, and writes the map
	 * back. A null or empty table leaves the cache untouched.
	 */
	private void cacheAdmissionIds(OfflineServiceCaller caller, RecordSet admissionsTable) throws Exception {
		if (admissionsTable == null) {
			return;
		}
		if (admissionsTable.rows.isEmpty()) {
			return;
		}
		String key = caller.admissionsCacheKey() + "_IDADMISSIONLIST";
		HashMap<Long, Long> idAdmissionsList = (HashMap<Long, Long>) LocalCache.getInstance().get(key);
		for (Record rec : admissionsTable.rows) {
			long idAdm = -1;
			if (rec.getField("ID") != null) {
				idAdm = (Long) rec.getField("ID").getValue();
			} else {
				idAdm = (Long) rec.getField("IDADMISSION").getValue();
			}
			if (idAdmissionsList == null) {
				idAdmissionsList = new HashMap<Long, Long>();
				idAdmissionsList.put(idAdm, idAdm);
			} else {
				// if not already in the list, add it
				if (!idAdmissionsList.containsKey(idAdm)) {
					idAdmissionsList.put(idAdm, idAdm);
				}
			}
		}
		if (idAdmissionsList == null) {
			return;
		}
		if (idAdmissionsList.isEmpty()) {
			return;
		}
		LocalCache.getInstance().put(key, idAdmissionsList);
	}

	/**
	 * Does the same merge for IDTEMPLATE values under the _IDTEMPLATELIST suffix. The map variable
	 * holds template ids despite its name.
	 */
	private void cacheTemplateIds(OfflineServiceCaller caller, RecordSet templatesTable) throws Exception {
		if (templatesTable == null) {
			return;
		}
		if (templatesTable.rows.isEmpty()) {
			return;
		}
		String key = caller.admissionsCacheKey() + "_IDTEMPLATELIST";
		HashMap<Long, Long> idAdmissionsList = (HashMap<Long, Long>) LocalCache.getInstance().get(key);
		for (Record rec : templatesTable.rows) {
			long idTemplate = (Long) rec.getField("IDTEMPLATE").getValue();
			if (idAdmissionsList == null) {
				idAdmissionsList = new HashMap<Long, Long>();
				idAdmissionsList.put(idTemplate, idTemplate);
			} else {
				// if not already in the list, add it
				if (!idAdmissionsList.containsKey(idTemplate)) {
					idAdmissionsList.put(idTemplate, idTemplate);
				}
			}
		}
		if (idAdmissionsList == null) {
			return;
		}
		if (idAdmissionsList.isEmpty()) {
			return;
		}
		LocalCache.getInstance().put(key, idAdmissionsList);
	}

	/**
	 * Forwards every argument unchanged to cacheAdmissionData.
	 */
	@Override
	public void load(int mode, Long[] admissionIds, Long[] templateIds, boolean withImages, OfflineServiceCaller caller) {
		cacheAdmissionData(mode, admissionIds, templateIds, withImages, caller);
	}
}
