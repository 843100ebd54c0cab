/*
 * Shows the clinical variable values already recorded for a set of prescription schedules, newest
 * event first and then by group sequence, with a button that opens ChecklistPanel on the same
 * schedules. The constructor joins the schedules' IDPRESCRIPSCHED values into an IN list, queries
 * through the callback and renders each row as "alias: value unit (date)". The button is enabled
 * only when allowEdit is set, and handleAction passes the stored callback, schedules and flag on.
 */
package app.prescription;

import api.Record;
import api.RecordSet;
import api.Session2;
import app.admission.StatusPanel;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import java.util.Date;

/**
 * The clinical variables already recorded for the check's schedules (check list done), one line
 * per value, with "Novo Check List" to record them again in the check list.
 */
public class ScreenPresenter extends StatusPanel {
	private final Callback callback;
	private final RecordSet schedules;
	private final boolean allowEdit;

	public ScreenPresenter(Session2 session, Callback callback, RecordSet schedules, boolean allowEdit) {
		// The session is not stored; handleAction later gets it from callback.getSession().
		this(callback, schedules, allowEdit);
	}

	public ScreenPresenter(api.Credentials credentials, Callback callback, RecordSet schedules, boolean allowEdit) {
		this(callback, schedules, allowEdit);
	}

	private ScreenPresenter(Callback callback, RecordSet schedules, boolean allowEdit) {
		setTitle("Check List");
		this.callback = callback;
		this.schedules = schedules;
		this.allowEdit = allowEdit;
		ui.Panel list = new ui.Panel(layouts.BoxLayout.vertical());
		list.setScrollableY(true);
		StringBuilder ids = new StringBuilder();
		for (Record r : schedules.records) {
			// Builds a comma-separated id list, e.g. schedules 5 and 7 give "5,7", with no leading
			// comma.
			ids.append(ids.length() > 0 ? "," : "").append(r.getField("IDPRESCRIPSCHED").getValue());
		}
		RecordSet values = callback.query("MCAPCLINICVARREGIST A INNER JOIN MCAPCLINICVAR B ON (A.IDCLINICVAR = B.IDCACHE OR A.IDCLINICVAR = B.ID)"
				+ " INNER JOIN MGLBCLINICVARGRPDET C ON (A.IDCLINICVARGRPDET = C.ID) INNER JOIN MGLBCLINICVAR D ON (C.IDCLINICVAR = D.ID)",
				"D.ALIAS AS ALIAS, D.MU AS MU, D.IDCONSTANT AS IDCONSTANT, A.VARVALUE AS VARVALUE, B.EVENTDATE AS EVENTDATE",
				"B.IDPRESCRIPSCHED IN (" + ids + ")", "B.EVENTDATE DESC, C.SEQ");
		for (Record v : values.records) {
			// EVENTDATE is read as epoch milliseconds; when it is null the date suffix is left off
			// the line.
			Long when = (Long) v.getField("EVENTDATE").getValue();
			// a variable of a constant keeps the key of the item chosen: its text is shown
			Long idConstant = (Long) v.getField("IDCONSTANT").getValue();
			String value = idConstant == null ? v.getField("VARVALUE").getString()
					: callback.findConstant(idConstant).items.get(((Number) v.getField("VARVALUE").getValue()).intValue());
			list.add(new widgets.SpanLabel(v.getField("ALIAS").getString() + ": " + value
					+ (v.getField("MU").getValue() == null ? "" : " " + v.getField("MU").getString())
					+ (when == null ? "" : "  (" + IwMobileApp.getInstance().formatDateTime(new Date(when.longValue())) + ")")));
		}
		ui.Button2 again = new ui.Button2("Novo Check List");
		again.getAllStyles().setFgColor(ColorPalette.colorForestGreen);
		again.setEnabled(allowEdit);
		again.addActionListener(TargetActionListener.create(this));
		setLayout(new layouts.BorderLayout());
		add("Center", list);
		add("South", again);
	}

	/** "Novo Check List": the check list of the same schedules, coming back here. */
	static void handleAction(final ScreenPresenter target, events.ActionEvent event) {
		ChecklistPanel checklist = new ChecklistPanel(target.callback.getSession(), target.schedules, target.callback, target.allowEdit);
		// Reusing this screen's back command makes back from the check list go where back from
		// this screen would go.
		checklist.setBackCommand(target.getBackCommand());
		checklist.show();
	}
}
