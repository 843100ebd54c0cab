/*
 * Signs evolutions through the online REST service, sends them through the active service, and
 * reads or removes them in the shared OfflineCache singleton. The gateway keeps no state of its
 * own, so each method fetches its service or cache when it is called.
 */
package com.iw.mobile;

import api.ApiClient;
import api.IwRestClient;
import api.DataField;
import api.DataSetBuilder;
import api.RecordSet;
import api.ServiceException;
import app.model.Evolution;
import app.model.FormDataSource;
import app.model.SpecialityProvider;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Bridges evolution signing, sending and local storage to OfflineCache and the services.
 */
public class OfflineEvolutionGateway
{
	/**
	 * Each call wraps the given evolution in a new SpecialityProvider.
	 */
	public FormDataSource newEvolutionSigner(Evolution evolution) throws Exception
	{
		return new SpecialityProvider(evolution);
	}
	
	public RecordSet signEvolution(long id, long idUser, String pin) throws ServiceException
	{

		// Packs the evolution id, professional id and PIN into the RecordSet that goes out under
		// the key rsInput.
		RecordSet input = DataSetBuilder.build(new DataField[]
		{	
			new DataField("IDEVOLUTION",   "Long", id),
			new DataField("IDPROFESSIONAL","Long", idUser),
			new DataField("PIN",           "String", pin),
		});

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("rsInput",   input);

		IwRestClient caller = IwMobileApp.getInstance().getOnlineService();
		// Signing goes through the online service, not the active service that sendEvolution uses.
		Map<String, RecordSet> resultMap = caller.postRequest("BOSetJavaExec", "BOSetDigitalSign", "SignEvolutionMobile", params);

		// A response without an rsResult entry makes this return null.
		return (RecordSet)resultMap.get("rsResult");
	}

	public void deleteEvolution(Evolution evolutionSaved)
	{
		OfflineCache lc = OfflineCache.getInstance();
		// Removes the entry by its cache key and discards the value taken out.
		lc.takeCached(evolutionSaved.getCacheKey());
	}
	
	public List<Evolution> getCachedEvolutions()
	{
		OfflineCache lc = OfflineCache.getInstance();
		return lc.getEvolutions();
	}
	
	public Map<String, RecordSet> sendEvolution(FormDataSource evolution) throws Exception
	{
		ApiClient actCaller = IwMobileApp.getInstance().getActiveService();
		
		// Passes the evolution's values by position, wraps the timestamp and start time in Date,
		// and sends null as the final argument.
		return actCaller.searchAdvanced(
			evolution.getRetryCount(), new Date(evolution.getTimestampValue()),
			new Date(evolution.getStartTime()), evolution.getUpdatedTime(),
			evolution.getOffset(), evolution.getLimit(), evolution.getText(),
			evolution.getTypeCode(), evolution.getIndex(), evolution.getDuration(),
			evolution.getDescription(), evolution.getPriority(), evolution.getLabel(),
			evolution.getStatusCode(), evolution.getSize(), evolution.getNumbers(),
			evolution.getDate(), evolution.getIdList(), evolution.getCreatedTime(),
			evolution.getEndTime(), evolution.getProperties(), evolution.getNames(),
			evolution.getLabels(), null);

	}

}
