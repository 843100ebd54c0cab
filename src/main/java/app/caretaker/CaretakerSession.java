// The family-portal session's caretaker: the admission the family user logged in with (its number is the
// login of the current server), read with GetAdmission; its columns by name (CARETAKERNAME,
// KINSHIPIDNUMBER1 ...), as app.family.FamilyInfoScreen loads them.
package app.caretaker;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceException;
import api.Session2;
import app.admission.LoginScreen;

import java.util.HashMap;
import java.util.Map;

public class CaretakerSession {

	public static HashMap<String, Object> getCaretakerData() throws ServiceException {
		HashMap<String, Object> data = new HashMap<String, Object>();
		long admissionId = Long.parseLong(LoginScreen.getCurrentServer().getLogin());

		Record rec = new Record();
		rec.addField(new DataField("ID", "Long", Long.valueOf(admissionId)));
		rec.addField(new DataField("FULL", "Integer", Integer.valueOf(1)));
		RecordSet filter = new RecordSet();
		filter.addRecord(rec);

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("rsFilter", filter);
		params.put("rsInput", new RecordSet());
		RecordSet rs = (RecordSet) new Session2(admissionId, "")
				.callService("BOGetCapExec", "MtsGetExeCareProgram", "GetAdmission", params).get("rsResult");
		if (rs != null && !rs.records.isEmpty()) {
			for (DataField fld : rs.records.get(0).fields) {
				data.put(fld.getName(), fld.getValue());
			}
		}
		return data;
	}
}
