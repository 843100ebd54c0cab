package app.prescription2;

import api.Session2;
import app.model.Form;
import com.iw.mobile.IwMobileApp;

/**
 * Editor of a general item (MEDICAMENTTYPE 14): the item's fields of form 1902 on its record; the
 * end date follows the prescription, and the start date is fixed under editions.
 */
public class GeneralItemEditor extends BaseForm {
	protected Form form = null;

	public GeneralItemEditor(Session2 session, String title, FormConfig prescription, FormConfig.MedicationGroup group) {
		super(session, title, prescription, group, 1902L);
		setTitle(title);
		IwMobileApp.getInstance().showDebugMenu(this, 1);
		pageMode = 1;
		form = Form.createWithKey(session, formKey, 1);
		if (form.getField("PAYER") != null) form.getField("PAYER").setEditable(false);
		if (form.getField("SUPPLIER") != null) form.getField("SUPPLIER").setEditable(false);
		form.getField("ENDDATE").setEditable(false);
		if (prescription.isStartDateLocked()) form.getField("STARTDATE").setEditable(false);
		setupToolbar(false);
	}

	@Override
	public Form getForm() {
		return form;
	}
}
