package app.prescription;

import api.Session2;

/**
 * The clinical-variable group entry of an admission (not tied to a schedule), opened from the
 * admission's variable groups.
 */
public class ErrorInfo extends ClinicVarPanel {

	public ErrorInfo(Session2 session, Callback callback, Long admissionId, long groupId) {
		super(session, admissionId, null, Long.valueOf(groupId), callback, true);
	}

	public void setMenuAction(ui.Action menuAction) {
		setListener(menuAction);
	}
}
