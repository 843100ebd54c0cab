/*
 * Adapts an Evolution to FormDataSource and adds the speciality of the active professional,
 * fetched from the online service when the object is built. Construction fails with an exception
 * if the response is empty or lacks either speciality field. Most getters forward to the Evolution
 * or return fixed zeros and fresh empty lists; getDescription returns the speciality name and
 * getDuration its id. getNames parses the Evolution's HTML and returns variable names taken from
 * img ng-src attributes.
 */
package app.model;

import api.DataField;
import api.DataSetBuilder;
import api.Record;
import api.RecordSet;
import html.HtmlElement;
import html.HtmlParser;
import app.text.PatternMatcher;
import io.Log;
import util.StringUtils;
import com.iw.mobile.IwMobileApp;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class SpecialityProvider implements FormDataSource {

	Evolution source;
	/**
	 * These sentinels let load tell whether each field was found; the name check uses ==, so it
	 * tests whether specialityName was reassigned, not its content.
	 */
	long unsetId = -1;
	String unsetName = "";
	long specialityId = unsetId ;
	String  specialityName = unsetName;

	public SpecialityProvider(Evolution source) throws Exception {
		this.source = source;
		// Loading runs inside the constructor, so a failed request or missing field means no
		// instance is created.
		load();
	}

	private String extractImageVar(final String value) {
		// The value must start with {{variables.iwvar_ and end with a closing brace; for
		// {{variables.iwvar_photo}} the dot split gives iwvar_photo}}, and dropping its last two
		// characters returns iwvar_photo.
		PatternMatcher m = new PatternMatcher("^\\{\\{variables\\.iwvar_.*[\\}\\}]$");
		if (m.matches(value)) {
			List<String> splitted = StringUtils.split(value, ".");
			String varName = splitted.get(1).substring(0,splitted.get(1).length()-2);
			return (varName.startsWith("iwvar_") ? varName : null);
		}
		return null;
	}

	private ArrayList<String> extractImageNames( final String html){
		HtmlParser parser = new HtmlParser();
		Vector imgVector = parser.m(new StringReader(html)).i("img", Integer.MAX_VALUE);
		ArrayList<String> result = new ArrayList<String>();
		for (Object imgObj : imgVector) {
			HtmlElement img = (HtmlElement) imgObj;
			String dbg = img.toString() ;
			System.out.println(dbg);
			String imgName = img.c("ng-src");
			// Images without ng-src, or whose ng-src is not a variable reference of that form, are
			// skipped.
			if (imgName == null) continue;
			imgName = extractImageVar(imgName);
			if (imgName == null) continue;
			result.add(imgName);
		}
		return result;
	}

	private void load() throws Exception{
		// load specialityId and name
		Log.setLevel(2);
		long professionalId = IwMobileApp.getInstance().getActiveService().u().N().m();
		DataField idProfessional = new DataField("IDPROFESSIONAL", "Long", professionalId);
		// The professional id is sent as the only filter field of the request.
		RecordSet rsFilter = DataSetBuilder.a(new DataField[]{ idProfessional });
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("ID", 0L);
		props.put("FormID", 172L);
		props.put("KeyIndex", -119);
		props.put("rsFilter", rsFilter);
		props.put("rsInput", new RecordSet());

		Map<String, RecordSet> myResponse = IwMobileApp.getInstance().getOnlineService().b("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecordSql",props);
		RecordSet patientsRequested = myResponse.get("rsResult");
		// The empty-map check throws before the null from get is ever used.
		if (myResponse.isEmpty())
			throw new Exception("IwEvolutionDataProvider4AddEvolution - Error getting speciality(ID and NAME) from iw-server - empty response");
		if (patientsRequested.a.isEmpty())
			throw new Exception("IwEvolutionDataProvider4AddEvolution Error getting speciality(ID and NAME) from iw-server - empty response");
		// Only the first returned record is read, and field names are matched ignoring case.
		Record rs =  patientsRequested.a.get(0);
		for (Object iObjfld : rs.a) {
			DataField fld = (DataField) iObjfld;
			String strFieldType = fld.g();
			if (strFieldType.equalsIgnoreCase("SCSPECIALITYNAME"))
				this.specialityName = fld.k();
			if (strFieldType.equalsIgnoreCase("SCSPECIALITY"))
				specialityId = Long.parseLong((String) StringUtils.split(fld.k(),".").get(0));
		}
		// Either field left at its sentinel means the response did not carry the expected names.
		if ( (specialityId == unsetId) || (specialityName == unsetName) )
			throw new Exception("IwEvolutionDataProvider4AddEvolution - Error getting speciality(ID and NAME) from iw-server - response with wrong field names");
	}
	/**
	 * The HTML is parsed again on every call.
	 */
	public ArrayList<String> getNames(){
		return extractImageNames(source.j());
	}
	public int getTypeCode() {
		return source.r();
	}

	public String getLabel() {
		return "";
	}

	public long getStartTime() {
		return source.e();
	}

	public long getEndTime() {
		return source.m();
	}

	public long getCreatedTime() {
		return 0;
	}

	public long getUpdatedTime() {
		return source.k();
	}

	public String getDescription() {
		return specialityName;
	}
	@Override
	public ArrayList<Long> getIdList() {
		ArrayList<Long> result = new ArrayList<Long>();
		// Each of these list getters returns a new empty list per call.
		return result;
	}
	@Override
	public int getRetryCount() {
		return 0;
	}
	@Override
	public int getPriority() {
		return 0;
	}
	@Override
	public ArrayList<String> getLabels() {
		ArrayList<String> result = new ArrayList<String>();
		return result;
	}
	@Override
	public ArrayList<Long> getNumbers() {
		ArrayList<Long> result = new ArrayList<Long>();
		return result;
	}
	@Override
	public int getStatusCode() {
		return 0;
	}
	@Override
	public int getSize() {
		return 0;
	}
	@Override
	public long getOffset() {
		return source.o();
	}
	@Override
	public long getLimit() {
		return source.p();
	}
	@Override
	public int getIndex() {
		return 0;
	}

	public String getText(){
		return source.v();
	}

	@Override
	public long getDuration() {
		// The duration slot carries the speciality id loaded in the constructor.
		return specialityId;
	}

	@Override
	public Date getDate() {
		return null;
	}

	@Override
	public HashMap<String, String> getProperties() {
		return source.h();
	}
	@Override
	public long getTimestampValue() {
		return source.t();
	}

}
