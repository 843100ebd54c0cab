/*
 * Shows one or more prescription schedule rows for checking and saves their realization. The
 * constructor stores its inputs, creates the buttons and then builds the layout from the values in
 * `prescriptions`. That layout holds a text summary, an optional pending-materials marker, the
 * realization and conclusion date fields, and observation and justification fields.
 * `getTimingStatus` (0, 1 or 2) picks which justification field appears and the SIGN written on
 * save. `save` checks mandatory clinical variables, dates and justification, then records
 * consumption of pending materials and updates the schedules on one database connection, and
 * finally copies the saved values back into the in-memory rows. Most getters read row 0 of
 * `prescriptions`, so the screen needs at least one row.
 */
package app.prescription;

import api.Credentials;
import api.DataField;
import api.Record;
import api.RecordSet;
import api.Session2;
import app.admission.StatusPanel;
import app.model.DialogFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.model.ComponentFactory;
import app.pdf.CalendarChangeListener;
import app.pdf.CalendarField;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import graphics.Colors;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;
import toast.Toast;

public class PrescriptionCheckScreen2 extends StatusPanel implements CalendarChangeListener {

	private ui.Button2 consumptionButton;
	private ui.Button2 lossButton;
	private ui.Button2 backButton;
	private ui.Button2 checkListButton;
	private ui.Button2 notesButton;
	private ui.Panel contentPanel;
	private CalendarField endDateField;
	private CalendarField realizationDateField;
	private DialogFactory.MapSelectDialog delayReasonField;
	private DialogFactory.EditDialog observationsField;
	private DialogFactory.EditDialog anticipationField;
	private ui.Button2 saveButton;
	public final int defaultValue = -1;
	/**
	 * Starts at -1 while the screen is open. The back button sets it to 0 and a committed save
	 * sets it to 1; callers read it through `getSaveResult`.
	 */
	private int saveResult = -1;
	/**
	 * Written by `createCheckListButton` during construction and again by the check-list back
	 * action, using `getClinicVarPending`.
	 */
	private boolean hasPending = false;
	private final DialogFactory componentFactory = new DialogFactory();
	/**
	 * Seeded by `initButtons` only when exactly one row is shown, then placed in the observations
	 * field by `buildLayout`; null leaves the field empty.
	 */
	private String initialObservations = null;
	private String initialComments = null;
	/**
	 * Supplies the database id, the professional id written on every update, and the user name and
	 * password used for the check-list screen.
	 */
	Session2 session;
	/**
	 * Every select, insert, update, text lookup and feature flag on this screen goes through this
	 * callback.
	 */
	private final Callback dataService;
	/**
	 * Rows being checked. Row 0 alone supplies the header values read by the getters, while saves,
	 * pending checks and id lists iterate over every row.
	 */
	private final RecordSet prescriptions;
	/**
	 * Passed through unchanged to `MedicationListScreen` by `showConsumption` and `showLosses`.
	 */
	private final ui.Action auxButtonA;
	private final ui.Action auxButtonB;

	public PrescriptionCheckScreen2(Session2 session, String title, RecordSet prescriptions, Callback dataService, ui.Action auxButtonA, ui.Action auxButtonB) {
		Bb(title);

		// Fields are assigned before `initButtons` runs, because `createCheckListButton` already
		// queries through `dataService` and `prescriptions`.
		this.session = session;
		this.dataService = dataService;
		this.prescriptions = prescriptions;

		this.auxButtonA = auxButtonA;
		this.auxButtonB = auxButtonB;

		Eb(config.CommonTransitions.n());
		Fb(config.CommonTransitions.n());

		IwMobileApp.getInstance().showDebugMenu(this, 1);

		b9(false);

		// Must run before `buildLayout`, which places `saveButton`, `backButton` and the other
		// button fields into the grid and reads the initial texts set here.
		initButtons();
		buildLayout();

		afterInit();
	}

	/**
	 * True when any row has medicament or material pending counts above zero; an empty row set
	 * gives false.
	 */
	private boolean hasPendingNp() {

		Iterator<Record> iter = prescriptions.rows.iterator();

		while (iter.hasNext()) {
			Record record = iter.next();

			// Null counts count as 0; for example NPMED null and NPMAT 2 give 0 + 2 > 0, so the
			// method returns true.
			int aux1 = ((Integer) record.get("NPMED").getValue() == null) ? 0 : ((Integer) record.get("NPMED").getValue()).intValue();
			int aux2 = ((Integer) record.get("NPMAT").getValue() == null) ? 0 : (Integer) record.get("NPMAT").getValue();
			if ((aux1 + aux2) > 0)
				return true;
		}

		return false;
	}

	/**
	 * Returns null unless row 0 has a non-null NPMAT other than 0. Otherwise it returns a
	 * half-size icon coloured BOTH_PENDING when NPMED is also a non-null value other than 0, or
	 * MATERIAL_PENDING when it is not. For example, NPMAT 3 with NPMED 0 gives MATERIAL_PENDING.
	 * `buildLayout` calls this twice, once to decide whether to show the row and once for the icon
	 * it adds.
	 */
	private widgets.GifPanel createPendingIcon() {
		styles.Style style = styles.StyleFactory.j().g("Button");
		Integer materialPending = getMaterialPendingCount();
		boolean showIcon = true;
		// The check compares the text form with "0", so any non-null count other than zero counts
		// as pending.
		boolean hasMaterials = materialPending != null && !getMaterialPendingCount().toString().equals("0");
		boolean hasMedicaments = getMedicamentPendingCount() != null && !getMedicamentPendingCount().toString().equals("0");
		if (hasMaterials) {
			getMaterialCheckedCount();
			if (hasMedicaments) {
				getMedicamentCheckedCount();
			}
			if (hasMaterials && hasMedicaments) {
				style.C0(Colors.BOTH_PENDING);
				style.Q0(Colors.BOTH_PENDING);
			} else if (hasMaterials && !hasMedicaments) {
				style.C0(ColorPalette.MATERIAL_PENDING);
				style.Q0(ColorPalette.MATERIAL_PENDING);
			} else {
				showIcon = false;
			}
			widgets.GifPanel icon;
			if (showIcon) {
				ui.Icon image = ui.IconFactory.m0('\ue88e', style);
				// The scaled icon gets half of the original's H() and x() values.
				ui.Icon scaled = image.b0(image.H() / 2, image.x() / 2);
				icon = new widgets.GifPanel(scaled);
			} else {
				icon = new widgets.GifPanel((ui.Icon) null);
			}
			return icon;
		}
		return null;
	}

	/**
	 * Builds the text area that shows the `buildDescription` summary at the top of the content
	 * panel, with an 8000 length argument and the PRIMARY colour on its text component.
	 */
	private DialogFactory.EditDialog createDescriptionArea(String text) {
		DialogFactory.EditDialog area = componentFactory.createTextArea("", false, 8000, false);
		area.l1().n1((byte) 2);
		area.l1().d1(1, 1, 1, 1);
		area.getTextComponent().h8(true);
		area.getTextComponent().l1().S0(ui.Font.B(64, 1, 8));
		area.getTextComponent().l1().Q0(ColorPalette.PRIMARY);
		area.setText(text);
		return area;
	}

	/**
	 * Back button: it stores 0 in `saveResult` before invoking the action returned by `U9()` on
	 * the current screen with a null event. A caller can then tell a back exit (0) from a saved
	 * one (1).
	 */
	private ui.Button2 createBackButton() {
		styles.Style iconStyle = styles.StyleFactory.j().g("Button");
		iconStyle.C0(ColorPalette.PRIMARY);
		iconStyle.Q0(ColorPalette.PRIMARY);
		iconStyle.l0(4);
		ui.Icon icon = ui.IconFactory.m0('\ue5c4', iconStyle).c0(100);
		ui.Button2 button = new ui.Button2("Voltar", icon);
		button.K7(2);
		styles.Style unselectedStyle = button.A2();
		unselectedStyle.S0(ui.Font.B(64, 0, 8));
		unselectedStyle.Q0(ColorPalette.PRIMARY);
		unselectedStyle.C0(Colors.LIGHT);
		styles.Style pressedStyle = button.f2();
		pressedStyle.S0(ui.Font.B(64, 0, 8));
		pressedStyle.Q0(Colors.LIGHT);
		pressedStyle.C0(Colors.LIGHT);
		button.l1().n1((byte) 2);
		button.l1().d1(0, 0, 1, 1);
		button.l1().l0(4);
		button.i0(new events.ActionListener() {
			@Override
			public void actionPerformed(events.ActionEvent evt) {
				PrescriptionCheckScreen2.this.saveResult = 0;
				ui.Application.f0().Q().U9().g(null);
			}
		});
		return button;
	}

	private ui.Button2 createCheckListButton() {
		// Runs a database lookup while the screen is being built: `getClinicVarPending(null)`
		// passes a null database to `hasPendingClinicVars`, and the result (1 means pending) seeds
		// `hasPending`.
		setHasPending(getClinicVarPending(null).intValue() == 1);
		styles.Style iconStyle = styles.StyleFactory.j().g("Button");
		iconStyle.C0(ColorPalette.PRIMARY);
		iconStyle.Q0(ColorPalette.PRIMARY);
		iconStyle.l0(4);
		ui.Icon icon = ui.IconFactory.m0('\ue745', iconStyle).c0(100);
		ui.Button2 button = new ui.Button2("Check List", icon);
		button.K7(2);
		styles.Style unselectedStyle = button.A2();
		unselectedStyle.S0(ui.Font.B(64, 0, 8));
		unselectedStyle.Q0(ColorPalette.PRIMARY);
		unselectedStyle.C0(Colors.LIGHT);
		styles.Style pressedStyle = button.f2();
		pressedStyle.S0(ui.Font.B(64, 0, 8));
		pressedStyle.Q0(Colors.LIGHT);
		pressedStyle.C0(Colors.LIGHT);
		button.l1().n1((byte) 2);
		button.l1().d1(0, 0, 1, 1);
		button.l1().l0(4);
		button.i0(new events.ActionListener() {
			@Override
			public void actionPerformed(events.ActionEvent evt) {
				// Opens the check-list screen. Its back action later refreshes this button's icon
				// and the pending flag.
				PrescriptionCheckScreen2.this.showCheckList();
			}
		});
		return button;
	}

	/**
	 * Consumption button. It opens `MedicationListScreen` through `showConsumption` and is placed
	 * in the grid only when `buildLayout` finds pending material or medicament counts and
	 * consumption is enabled.
	 */
	private ui.Button2 createConsumptionButton() {
		styles.Style iconStyle = styles.StyleFactory.j().g("Button");
		iconStyle.C0(ColorPalette.PRIMARY);
		iconStyle.Q0(ColorPalette.PRIMARY);
		iconStyle.l0(4);
		ui.Icon icon = ui.IconFactory.m0('\ue550', iconStyle).c0(100);
		ui.Button2 button = new ui.Button2("Consumo", icon);
		button.K7(2);
		styles.Style unselectedStyle = button.A2();
		unselectedStyle.S0(ui.Font.B(64, 0, 8));
		unselectedStyle.Q0(ColorPalette.PRIMARY);
		unselectedStyle.C0(Colors.LIGHT);
		styles.Style pressedStyle = button.f2();
		pressedStyle.S0(ui.Font.B(64, 0, 8));
		pressedStyle.Q0(Colors.LIGHT);
		pressedStyle.C0(Colors.LIGHT);
		button.l1().l0(4);
		button.i0(new events.ActionListener() {
			@Override
			public void actionPerformed(events.ActionEvent evt) {
				PrescriptionCheckScreen2.this.showConsumption();
			}
		});
		return button;
	}

	/**
	 * Loss button. It uses the same icon as the consumption button, drawn in the LOSS colour, and
	 * opens the loss list through `showLosses`.
	 */
	private ui.Button2 createLossButton() {
		styles.Style iconStyle = styles.StyleFactory.j().g("Button");
		iconStyle.C0(ColorPalette.LOSS);
		iconStyle.Q0(ColorPalette.LOSS);
		iconStyle.l0(4);
		ui.Icon icon = ui.IconFactory.m0('\ue550', iconStyle).c0(100);
		ui.Button2 button = new ui.Button2("Perda", icon);
		button.K7(2);
		styles.Style unselectedStyle = button.A2();
		unselectedStyle.S0(ui.Font.B(64, 0, 8));
		unselectedStyle.Q0(ColorPalette.PRIMARY);
		unselectedStyle.C0(Colors.LIGHT);
		styles.Style pressedStyle = button.f2();
		pressedStyle.S0(ui.Font.B(64, 0, 8));
		pressedStyle.Q0(Colors.LIGHT);
		pressedStyle.C0(Colors.LIGHT);
		button.l1().l0(4);
		button.i0(new events.ActionListener() {
			@Override
			public void actionPerformed(events.ActionEvent evt) {
				PrescriptionCheckScreen2.this.showLosses();
			}
		});
		return button;
	}

	/**
	 * Notes button. `buildLayout` shows it only when the row has an admission and a nurse
	 * prescription and the notes mode is 1.
	 */
	private ui.Button2 createNotesButton() {
		styles.Style iconStyle = styles.StyleFactory.j().g("Button");
		iconStyle.C0(ColorPalette.PRIMARY);
		iconStyle.Q0(ColorPalette.PRIMARY);
		iconStyle.l0(4);
		ui.Icon icon = ui.IconFactory.m0('\uea20', iconStyle).c0(100);
		ui.Button2 button = new ui.Button2("Anota\u00e7\u00f5es", icon);
		button.K7(2);
		styles.Style unselectedStyle = button.A2();
		unselectedStyle.S0(ui.Font.B(64, 0, 8));
		unselectedStyle.Q0(ColorPalette.PRIMARY);
		unselectedStyle.C0(Colors.LIGHT);
		styles.Style pressedStyle = button.f2();
		pressedStyle.S0(ui.Font.B(64, 0, 8));
		pressedStyle.Q0(Colors.LIGHT);
		pressedStyle.C0(Colors.LIGHT);
		button.l1().n1((byte) 2);
		button.l1().d1(0, 0, 1, 1);
		button.l1().l0(4);
		button.i0(new events.ActionListener() {
			@Override
			public void actionPerformed(events.ActionEvent evt) {
				PrescriptionCheckScreen2.this.showNotes();
			}
		});
		return button;
	}

	/**
	 * Save button. An `IOException` thrown by `save` is dropped here; every other failure inside
	 * `save` is caught there and shown in an error dialog.
	 */
	private ui.Button2 createSaveButton() {
		styles.Style iconStyle = styles.StyleFactory.j().g("Button");
		iconStyle.C0(ColorPalette.PRIMARY);
		iconStyle.Q0(ColorPalette.PRIMARY);
		iconStyle.l0(4);
		ui.Icon icon = ui.IconFactory.m0('\ue161', iconStyle).c0(100);
		ui.Button2 button = new ui.Button2("Salvar", icon);
		button.K7(2);
		styles.Style unselectedStyle = button.A2();
		unselectedStyle.S0(ui.Font.B(64, 0, 8));
		unselectedStyle.Q0(ColorPalette.PRIMARY);
		unselectedStyle.C0(Colors.LIGHT);
		styles.Style pressedStyle = button.f2();
		pressedStyle.S0(ui.Font.B(64, 0, 8));
		pressedStyle.Q0(Colors.LIGHT);
		pressedStyle.C0(Colors.LIGHT);
		button.l1().l0(4);
		button.i0(new events.ActionListener() {
			@Override
			public void actionPerformed(events.ActionEvent evt) {
				try {
					PrescriptionCheckScreen2.this.save();
				} catch (IOException e) {
				}
			}
		});
		return button;
	}

	/**
	 * Loads the clinical-variable registers of the admission in row 0. It unions two queries that
	 * join the register to its variable row by B.ID or by B.IDCACHE. Results are limited to the
	 * groups and schedules found in `schedules`, sorted by event date and then group sequence. Any
	 * failure is logged and yields an empty RecordSet, and the connection is handed to
	 * `core.ClassRegistry.b` on every path.
	 */
	private RecordSet loadClinicVarRegisters(RecordSet schedules) throws Exception {
		RecordSet result = new RecordSet();
		db.Database db = null;
		RecordSet found;
		try {
			try {
				db = ui.Application.f0().h1(dataService.getDatabaseName(session.getDatabaseId()));
				String scheduleFilter = "";
				String groupIds = "";
				for (Record schedule : schedules.rows) {
					Long groupId = (Long) schedule.get("IDClinicVarGrp").getValue();
					if (groupId != null) {
						// Each id is followed by a comma, and the last comma is cut below; groups
						// 7 and 9 give "7,9," and then " AND E.ID IN (7,9)". Rows without a group
						// are skipped, and no groups at all means no group filter.
						groupIds = groupIds + groupId.toString() + ",";
					}
				}
				String groupFilter;
				if (groupIds.length() > 0) {
					groupFilter = " AND E.ID IN (" + groupIds.substring(0, groupIds.length() - 1) + ")";
				} else {
					groupFilter = "";
				}
				String scheduleIds = "";
				for (Record schedule : schedules.rows) {
					// A null schedule id throws here, and the catch below turns that into an empty
					// result.
					scheduleIds = scheduleIds + ((Long) schedule.get("idPrescripSched").getValue()).toString() + ",";
				}
				if (scheduleIds.length() > 0) {
					scheduleFilter = " AND B.IDPRESCRIPSCHED IN (" + scheduleIds.substring(0, scheduleIds.length() - 1) + ")";
				}
				// The admission comes from the first schedule only. An empty set throws here, and
				// the catch returns the empty result.
				Long admissionId = (Long) schedules.rows.get(0).get("IDAdmission").getValue();
				db.Cursor cursor = db.g("SELECT A.ID AS IDCLINICVARREGIST, A.VARVALUE, B.*, C.ID AS IDCLINICVARGRPDET, C.SEQ, C.MANDATORY, D.ALIAS, D.MU, D.MINBLOCK, D.MAXBLOCK, D.PRECISION, D.ID AS IDGLBCLINICVAR, D.IDCONSTANT, E.NAME AS GROUPNAME, G.SCNURSINGPROCNAME, COALESCE(F.MINALERT, D.MINALERT) AS MINALERT, COALESCE(F.MAXALERT, D.MAXALERT) AS MAXALERT FROM MCAPCLINICVARREGIST A INNER JOIN MCAPCLINICVAR B ON (A.IDCLINICVAR = B.ID) INNER JOIN MGLBCLINICVARGRPDET C ON (A.IDCLINICVARGRPDET = C.ID) INNER JOIN MGLBCLINICVAR D ON (C.IDCLINICVAR = D.ID) INNER JOIN MGLBCLINICVARGRP E ON (B.IDCLINICVARGRP = E.ID) LEFT JOIN MGLBCLINICVARPAT F ON (F.IDCLINICVAR = D.ID AND F.IDADMISSION = B.IDADMISSION) INNER JOIN MCAPPRESCRIPSCHED G ON (B.IDPRESCRIPSCHED = G.IDPRESCRIPSCHED) WHERE B.IDADMISSION = "
						+ admissionId + groupFilter + scheduleFilter
						+ " UNION SELECT A.ID AS IDCLINICVARREGIST, A.VARVALUE, B.*, C.ID AS IDCLINICVARGRPDET, C.SEQ, C.MANDATORY, D.ALIAS, D.MU, D.MINBLOCK, D.MAXBLOCK, D.PRECISION, D.ID AS IDGLBCLINICVAR, D.IDCONSTANT, E.NAME AS GROUPNAME, G.SCNURSINGPROCNAME, COALESCE(F.MINALERT, D.MINALERT) AS MINALERT, COALESCE(F.MAXALERT, D.MAXALERT) AS MAXALERT FROM MCAPCLINICVARREGIST A INNER JOIN MCAPCLINICVAR B ON (A.IDCLINICVAR = B.IDCACHE) INNER JOIN MGLBCLINICVARGRPDET C ON (A.IDCLINICVARGRPDET = C.ID) INNER JOIN MGLBCLINICVAR D ON (C.IDCLINICVAR = D.ID) INNER JOIN MGLBCLINICVARGRP E ON (B.IDCLINICVARGRP = E.ID) LEFT JOIN MGLBCLINICVARPAT F ON (F.IDCLINICVAR = D.ID AND F.IDADMISSION = B.IDADMISSION) INNER JOIN MCAPPRESCRIPSCHED G ON (B.IDPRESCRIPSCHED = G.IDPRESCRIPSCHED) WHERE B.IDADMISSION = "
						+ admissionId + groupFilter + scheduleFilter + " ORDER BY B.EVENTDATE, C.SEQ");
				// `found` is set only on this path, and it is returned after the connection is
				// released below.
				found = dataService.toRecordSet(cursor);
			} catch (Exception e) {
				dataService.log("Falha ao obter dados do cache [" + e.getMessage() + "]");
				if (db != null) {
					try {
						core.ClassRegistry.b(db);
					} catch (Exception e2) {
					}
				}
				return result;
			}
		} catch (Throwable t) {
			if (db != null) {
				try {
					core.ClassRegistry.b(db);
				} catch (Exception e2) {
				}
			}
			return result;
		}
		try {
			// Success path: the connection is released before the loaded registers are returned,
			// and a failure while releasing is ignored.
			core.ClassRegistry.b(db);
		} catch (Exception e) {
		}
		return found;
	}

	/**
	 * With null `scheduleIds` only row 0's schedule is queried. Only schedules that have a
	 * clinical-variable group are read.
	 */
	private boolean hasPendingClinicVars(db.Database db, String scheduleIds) {
		String ids = scheduleIds == null ? "(" + getPrescriptionScheduleId().longValue() + ")" : "(" + scheduleIds + ")";
		RecordSet schedules = dataService.select(db, "MCAPPRESCRIPSCHED", "CLINICVARPEND, IDCLINICVARGRP ",
				"IDPRESCRIPSCHED IN " + ids + " AND IDCLINICVARGRP IS NOT NULL", null);
		if (schedules != null) {
			for (Record schedule : schedules.rows) {
				Integer pending = (Integer) schedule.get("CLINICVARPEND").getValue();
				// A schedule counts as pending when CLINICVARPEND is null or 1. For example, rows
				// with 0 and null return true at the null row, and rows with only 0 return false.
				if (pending != null && pending.intValue() != 1) {
					continue;
				}
				return true;
			}
		}
		return false;
	}

	// Reads the dose for the current glucose value from the insulin schema text, one range per line.
	private int getInsulinDose(Record prescription, Record lastReading) {
		String schema = prescription.get("DEXTROSCHEMA").getString();
		int dose = 0;
		// An empty or missing schema gives dose 0 without reading the glucose value.
		if (schema != null && schema.length() != 0) {
			int glucose;
			if (lastReading != null && lastReading.get("VarValue").getValue() != null) {
				// Without a reading, or with a null value, glucose is 0; the value is truncated to
				// an int, so 142.7 becomes 142.
				glucose = ((Double) lastReading.get("VarValue").getValue()).intValue();
			} else {
				glucose = 0;
			}
			String instructions = dataService.getText("INSULININSTRUCTIONS");
			// The schema must contain the translated INSULININSTRUCTIONS text (case-insensitive)
			// or one of the literal placeholders "{INSULININSTRUCTIONS}" or
			// "(INSULININSTRUCTIONS)"; otherwise the dose is 0.
			if (schema.toUpperCase().indexOf(instructions.toUpperCase()) < 0 && schema.indexOf("{INSULININSTRUCTIONS}") < 0
					&& schema.indexOf("(INSULININSTRUCTIONS)") < 0) {
				return 0;
			}
			// The first line is skipped, and each remaining line is one range: either "min - max
			// ... dose ..." or "> = min ... dose ...". A line that does not follow this pattern
			// throws from substring or parseInt, and nothing here catches it.
			String ranges = schema.substring(schema.indexOf("\n") + 1);
			StringTokenizer tokenizer = new StringTokenizer(ranges, "\n");
			boolean openEnded = false;
			int min;
			int max;
			int rangeDose;
			do {
				if (!tokenizer.hasMoreTokens()) {
					return dose;
				}
				String line = tokenizer.nextToken().trim();
				openEnded = false;
				int space = line.indexOf(" ");
				// Open-ended form: "> = 300 {APPLYMEDICAMENT} 8 UI" becomes "300 {APPLYMEDICAMENT}
				// 8 UI", with min 300 and max -1 meaning no upper bound.
				if (line.substring(0, space).equals(">")) {
					line = line.substring(line.indexOf("=") + 1).trim();
					space = line.indexOf(" ");
					openEnded = true;
				}
				min = Integer.parseInt(line.substring(0, space));
				if (openEnded) {
					max = -1;
				} else {
					// Closed form: "70 - 150 {APPLYMEDICAMENT} 2 UI" gives min 70; the text after
					// "-" is "150 {APPLYMEDICAMENT} 2 UI", giving max 150.
					line = line.substring(line.indexOf("-") + 1).trim();
					max = Integer.parseInt(line.substring(0, line.indexOf(" ")));
				}
				String apply = dataService.getText("APPLYMEDICAMENT");
				// The dose marker is looked for first as translated APPLYMEDICAMENT text
				// (case-insensitive), then as either literal placeholder. A range line with none
				// of them makes the whole method return 0.
				int applyIndex = line.toUpperCase().indexOf(apply.toUpperCase());
				if (max != -1) {
					new Integer(max);
				}
				if (applyIndex < 0) {
					applyIndex = line.indexOf("{APPLYMEDICAMENT}");
					if (applyIndex < 0) {
						applyIndex = line.indexOf("(APPLYMEDICAMENT)");
						if (applyIndex < 0) {
							return 0;
						}
					}
				}
				String applyText = line.substring(applyIndex);
				String doseText = applyText.substring(applyText.indexOf(" ") + 1);
				int doseEnd = doseText.indexOf(" ");
				// The dose is the first word after the marker, parsed as a double and truncated,
				// so "2.5" gives 2. In the closed example it is "2 UI", which gives 2.
				rangeDose = new Double(Double.parseDouble(doseText.substring(0, doseEnd))).intValue();
				doseText.substring(doseEnd + 1).trim().substring(0).trim();
			} while (glucose < min || glucose > max && max != -1);
			dose = rangeDose;
		}
		return dose;
	}

	/**
	 * Builds the summary text. The heading comes from row 0's prescription item id. With several
	 * rows, each value is wrapped as "[...] " and rows are separated by a blank line, with no line
	 * breaks inside a row. With one row, each value is on its own line.
	 */
	private String buildDescription() {
		String header = getPrescriptionItemId() != null ? "Medicamento" : "Material / Proced. Enfermagem";
		String open;
		String close;
		String lineBreak;
		String separator;
		if (prescriptions.rows.size() > 1) {
			open = "[";
			separator = "\n\n";
			close = "] ";
			lineBreak = "";
		} else {
			lineBreak = "\n";
			open = "";
			close = "";
			separator = "";
		}
		int size = prescriptions.rows.size();
		int index = 0;
		String text = "";
		for (Record prescription : prescriptions.rows) {
			String date;
			if (prescription.get("LABELDATE").getString() != null) {
				date = prescription.get("LABELDATE").getString();
			} else {
				date = "";
			}
			String hour;
			if (prescription.get("LABELDATEHOUR").getString() != null) {
				hour = prescription.get("LABELDATEHOUR").getString();
			} else {
				hour = "";
			}
			// `date` and `hour` are never null at this point, so the Horário entry is always
			// added, with empty parts when the fields are missing.
			if (date != null || hour != null) {
				hour = open + "Hor\u00e1rio: " + date + "  " + hour + close;
			}
			String frequency = prescription.get("FREQUENCYNAME").getString() != null
					? open + "Freq.: " + prescription.get("FREQUENCYNAME").getString() + close : "";
			String unit = prescription.get("MU").getString() != null ? prescription.get("MU").getString() : "";
			Integer medicamentType;
			if (prescription.get("MEDICAMENTTYPE").getValue() != null) {
				medicamentType = (Integer) prescription.get("MEDICAMENTTYPE").getValue();
			} else {
				medicamentType = null;
			}
			String quantity;
			// Medicament type 6 gets fixed text without the brackets, because its dose comes from
			// the insulin schema at save time.
			if (medicamentType != null && medicamentType.intValue() == 6) {
				quantity = "Qtde.: Conforme esquema de insulina";
			} else if (prescription.get("QUANTITY").getValue() != null) {
				quantity = open + "Qtde.: " + ((Double) prescription.get("QUANTITY").getValue()).toString() + " " + unit + close;
			} else {
				quantity = "";
			}
			String access;
			String name;
			// Row 0's item id picks this branch for every row. Medicament rows get the access
			// route and "code name"; otherwise the nursing procedure name is used, with no access
			// route.
			if (getPrescriptionItemId() != null) {
				access = prescription.get("APPLICTYPEGROUPNAME").getString() != null
						? open + "Via de Acesso: " + prescription.get("APPLICTYPEGROUPNAME").getString() + close : "";
				String code = prescription.get("SCMEDICAMENT").getValue() != null
						? ((Long) prescription.get("SCMEDICAMENT").getValue()).toString() : "";
				name = prescription.get("SCMATERIALNAME").getString() != null
						? open + code + " " + prescription.get("SCMATERIALNAME").getString() + close : "";
			} else if (prescription.get("SCNURSINGPROCNAME").getString() != null) {
				name = open + prescription.get("SCNURSINGPROCNAME").getString() + close;
				access = "";
			} else {
				name = "";
				access = "";
			}
			// The separator is dropped after the last row, so two rows give "rowA\n\nrowB" with
			// nothing trailing.
			if (++index == size) {
				separator = "";
			}
			text = text + name + lineBreak + access + lineBreak + frequency + lineBreak + quantity + lineBreak + hour + separator;
		}
		return header + "\n\n" + text;
	}

	/**
	 * Warning text shown above the anticipation field, in bold WARNING colour, when the check is
	 * early and the row has no timed use type.
	 */
	private widgets.SpanLabel createAnticipationWarning() {
		widgets.SpanLabel warning = new widgets.SpanLabel("Aten\u00e7\u00e3o: voc\u00ea dever\u00e1 justificar o motivo da antecipa\u00e7\u00e3o do procedimento no campo abaixo. Antecipe o procedimento somente quando receber orienta\u00e7\u00e3o expressa da base.");
		warning.l1().n1((byte) 2);
		warning.l1().d1(1, 1, 1, 1);
		warning.l9().S0(ui.Font.B(64, 1, 0));
		warning.l9().Q0(ColorPalette.WARNING);
		return warning;
	}

	// Picks the first valid batch whose quantity covers the requested amount.
	private RecordSet findMaterialBatch(db.Database db, Long materialCode, Long admissionId, Double requested) throws Exception {
		String filter = "SCMATERIAL = " + materialCode;
		String where = (admissionId != null ? filter + " AND A.IDADMISSION = " + admissionId : filter)
				+ " AND (VALIDITYDATE IS NULL OR VALIDITYDATE >= strftime('%s','now')*1000)";
		RecordSet batches = dataService.select(db, "MCAPPRESCRIPMATMED A", "A.*", where, "A.VALIDITYDATE, A.QUANTITY");
		// A requested amount of zero or less returns every valid batch unfiltered; otherwise a
		// single-row set or null is returned.
		if (requested > 0.0) {
			Record found = null;
			for (Record batch : batches.rows) {
				Double factorValue = (Double) batch.get("MUFACTOR").getValue();
				Double factor = factorValue == null ? 1.0 : factorValue.doubleValue();
				Double available = (Double) batch.get("QUANTITY").getValue();
				if (available == null) {
					// A batch with no quantity is taken at once, and its QUANTITY field is
					// replaced by the requested amount on that row.
					batch.fields.remove(batch.get("QUANTITY"));
					batch.add(new DataField("QUANTITY", "Double", requested));
					found = batch;
					break;
				}
				// Capacity is quantity times MUFACTOR (null means 1). For example, quantity 2 with
				// factor 5 gives 10, which covers a request of 8.
				if (Double.valueOf(available.doubleValue() * factor.doubleValue()) >= requested) {
					found = batch;
					break;
				}
			}
			if (found != null) {
				RecordSet result = new RecordSet();
				result.add(found);
				return result;
			}
			return null;
		}
		return batches;
	}

	/**
	 * Turns the timing status into the SIGN value written on every schedule update: late (1) gives
	 * 4, early (0) gives 3, and anything else gives 5.
	 */
	private int toSign(int timing) {
		return timing == 1 ? 4 : timing == 0 ? 3 : 5;
	}

	/**
	 * Returns 1 as soon as a mandatory variable in any row's clinical-variable group has no
	 * register for that schedule, and 0 when all are registered.
	 */
	private int checkMandatoryVars(db.Database db) throws Exception {
		String ids = "";
		for (Record prescription : prescriptions.rows) {
			ids = ids + ((Long) prescription.get("IDPRESCRIPSCHED").getValue()).toString() + ",";
		}
		// Cutting the trailing comma requires at least one row; "900,901," becomes "900,901".
		String idList = ids.substring(0, ids.length() - 1);
		db.Cursor cursor = db.g("Select A.*, B.IDPRESCRIPSCHED FROM MGLBCLINICVARGRPDET A INNER JOIN MCAPPRESCRIPSCHED B ON (A.IDCLINICVARGRP = B.IDCLINICVARGRP) WHERE A.MANDATORY = 1 AND B.IDPRESCRIPSCHED IN "
				+ (idList == null ? "(" + getPrescriptionScheduleId() + ")" : "(" + idList + ")"));
		for (Record variable : dataService.toRecordSet(cursor).rows) {
			Long scheduleId = (Long) variable.get("IDPRESCRIPSCHED").getValue();
			Long groupId = (Long) variable.get("IDCLINICVARGRP").getValue();
			Long clinicVarId = (Long) variable.get("IDCLINICVAR").getValue();
			// A register counts when its variable row matches by ID or by IDCACHE, the same two
			// links that `loadClinicVarRegisters` unions.
			db.Cursor registerCursor = db.g("Select A.* FROM MCAPCLINICVARREGIST A INNER JOIN MCAPCLINICVAR B ON (A.IDCLINICVAR = B.ID OR A.IDCLINICVAR = B.IDCACHE) WHERE B.IDPRESCRIPSCHED = "
					+ scheduleId + " AND B.IDCLINICVARGRP = " + groupId + " AND B.IDCLINICVAR = " + clinicVarId);
			RecordSet registers = dataService.toRecordSet(registerCursor);
			if (registers == null || registers.rows.isEmpty()) {
				return 1;
			}
		}
		return 0;
	}

	/**
	 * Collects the material rows to consume on save. It reads child schedules owned by any checked
	 * schedule that do not originate from another schedule. Each child gets a dose (the insulin
	 * dose when applicable) and a check against its pending counts, and a child is kept only when
	 * a covering batch is found. Each kept row is the batch row, enriched with REALIZEDQUANTITY
	 * and the child's schedule keys.
	 */
	private RecordSet loadPendingMaterials(db.Database db) throws Exception {
		RecordSet pending = new RecordSet();
		String ids = "";
		for (Record prescription : prescriptions.rows) {
			ids = ids + (Long) prescription.get("IDPRESCRIPSCHED").getValue() + ",";
		}
		String where = " A.IDPRESCHEDOWNERMAT IN (" + ids.substring(0, ids.length() - 1) + ") AND IDPRESCHEDORIG IS NULL ";
		RecordSet materials = dataService.select(db, "MCAPPRESCRIPSCHED A LEFT JOIN MCAPPRESCSCHEDEX B ON (B.ID = A.IDPRESCSCHEDEX)",
				"A.*, B.PRODUCERID, B.PRODUCERIDLOSS", where, "MEDICAMENTTYPE DESC, SCMATERIALNAME, SCNURSINGPROCNAME");
		if (!materials.rows.isEmpty()) {
			for (Record material : materials.rows) {
				Long scheduleId = (Long) material.get("IDPRESCRIPSCHED").getValue();
				Long materialCode = (Long) material.get("SCMATERIAL").getValue();
				Long ownerScheduleId = (Long) material.get("IDPRESCHEDOWNERMAT").getValue();
				Long itemId = (Long) material.get("IDPRESCRIPITEM").getValue();
				Long nurseId = (Long) material.get("IDPRESCRIPNURSE").getValue();
				Long scheduleExId = (Long) material.get("IDPRESCSCHEDEX").getValue();
				Long admissionId = (Long) material.get("IDADMISSION").getValue();
				Integer medItem = (Integer) material.get("MEDITEM").getValue();
				Integer medSubItem = (Integer) material.get("MEDSUBITEM").getValue();
				Integer admissionType = (Integer) material.get("ADMISSIONTYPE").getValue();
				Integer medicamentType = (Integer) material.get("MEDICAMENTTYPE").getValue();
				Double quantityValue = (Double) material.get("QUANTITY").getValue();
				Double quantity = quantityValue == null ? 0.0 : quantityValue.doubleValue();
				Double realizedQuantity = (Double) material.get("REALIZEDQUANTITY").getValue();
				if (realizedQuantity != null) {
					realizedQuantity.doubleValue();
				}
				String producerId = material.get("PRODUCERID").getString();
				material.get("SCMATERIALNAME").getString();
				material.get("ALTERNATENAME").getString();
				String dextroSchema = material.get("DEXTROSCHEMA").getString();
				material.get("MU").getString();
				boolean insulin = dextroSchema != null && dextroSchema.length() > 0 && medicamentType != null && medicamentType.intValue() == 6;
				Integer supplier = null;
				if (material.get("SUPPLIERMAT") != null && material.get("SUPPLIERMAT").getValue() != null) {
					supplier = (Integer) material.get("SUPPLIERMAT").getValue();
				} else if (material.get("SUPPLIERMED") != null && material.get("SUPPLIERMED").getValue() != null) {
					supplier = (Integer) material.get("SUPPLIERMED").getValue();
				}
				RecordSet counts;
				// The item and nurse ids are passed only when at least one is present; otherwise
				// the counts are looked up by schedule and owner alone.
				if (itemId == null && nurseId == null) {
					counts = dataService.getPendingCounts(db, scheduleId, ownerScheduleId, null, null);
				} else {
					counts = dataService.getPendingCounts(db, scheduleId, ownerScheduleId, itemId, nurseId);
				}
				Integer materialChecked;
				Integer materialPending;
				Integer medicamentChecked;
				Integer medicamentPending;
				if (counts != null && !counts.rows.isEmpty()) {
					Record count = counts.rows.get(0);
					// Medicament and nurse rows read the NPMED counts, and plain material rows
					// read the NPMAT counts; the other pair stays null.
					if (itemId != null || nurseId != null) {
						medicamentPending = (Integer) count.get("NPMED").getValue();
						medicamentChecked = (Integer) count.get("NPMEDCHECKED").getValue();
						materialPending = null;
						materialChecked = null;
					} else {
						materialPending = (Integer) count.get("NPMAT").getValue();
						materialChecked = (Integer) count.get("NPMATCHECKED").getValue();
						medicamentChecked = null;
						medicamentPending = null;
					}
				} else {
					materialChecked = null;
					medicamentChecked = null;
					materialPending = null;
					medicamentPending = null;
				}
				// An insulin row with an admission takes its quantity from the latest glucose
				// reading. A missing or outdated reading gives 0, and that row is skipped below.
				if (insulin && admissionId != null) {
					RecordSet readings = dataService.getLastGlucoseReading(db, admissionId);
					if (readings != null && !readings.rows.isEmpty() && !dataService.isOutdated(readings)) {
						Record reading = readings.rows.get(0);
						quantity = new Double(getInsulinDose(material, reading));
					} else {
						quantity = new Double(0.0);
					}
				}
				// Also skipped are rows that already have both a schedule extension and a producer
				// id.
				if (!(insulin && quantity.doubleValue() == 0.0) && (scheduleExId == null || producerId == null)) {
					// Unchecked means pending above zero and the checked count missing or
					// different. Pending 2 with checked 1 counts as unchecked; pending 2 with
					// checked 2 skips the row.
					boolean materialUnchecked = materialPending != null && materialPending.intValue() > 0
							&& (materialChecked == null || materialChecked.intValue() != materialPending.intValue());
					boolean medicamentUnchecked = medicamentPending != null && medicamentPending.intValue() > 0
							&& (medicamentChecked == null || medicamentChecked.intValue() != medicamentPending.intValue());
					RecordSet batches;
					Record batch;
					if ((materialUnchecked || medicamentUnchecked) && (batches = findMaterialBatch(db, materialCode, admissionId, quantity)) != null && !batches.rows.isEmpty()) {
						batch = batches.rows.get(0);
						// The computed quantity travels on the batch row to
						// `registerMaterialConsumption`, which writes it as the applied and
						// realized quantity.
						batch.add(new DataField("REALIZEDQUANTITY", "Double", quantity));
					} else {
						batch = null;
					}
					if (batch != null) {
						// These keys let `registerMaterialConsumption` address the child schedule,
						// its owner and its extension row.
						batch.add(new DataField(material.get("IDPRESCRIPSCHED").getName(), material.get("IDPRESCRIPSCHED").getType(),
								material.get("IDPRESCRIPSCHED").getValue()));
						batch.add(new DataField(material.get("IDPRESCHEDOWNERMAT").getName(), material.get("IDPRESCHEDOWNERMAT").getType(),
								material.get("IDPRESCHEDOWNERMAT").getValue()));
						batch.add(new DataField(material.get("IDPRESCRIPITEM").getName(), material.get("IDPRESCRIPITEM").getType(),
								material.get("IDPRESCRIPITEM").getValue()));
						batch.add(new DataField(material.get("IDPRESCRIPNURSE").getName(), material.get("IDPRESCRIPNURSE").getType(),
								material.get("IDPRESCRIPNURSE").getValue()));
						batch.add(new DataField(material.get("IDPRESCSCHEDEX").getName(), material.get("IDPRESCSCHEDEX").getType(),
								material.get("IDPRESCSCHEDEX").getValue()));
						batch.add(new DataField(material.get("IDADMISSION").getName(), material.get("IDADMISSION").getType(), material.get("IDADMISSION").getValue()));
						pending.add(batch);
					}
				}
			}
		}
		return pending;
	}

	/**
	 * Builds the content panel in this order: optional patient header, description, optional
	 * pending-materials row, realization date, optional conclusion date, observations, then the
	 * delay or anticipation field. The button grid sits in the south.
	 */
	private void buildLayout() {
		contentPanel = new ui.Panel(layouts.BoxLayout.u());
		styles.Style contentStyle = contentPanel.l1();
		contentStyle.n1((byte) 2);
		contentStyle.d1(0, 1, 0, 0);
		if (dataService.isPatientHeaderEnabled()) {
			ui.Panel header = new ui.Panel(layouts.BoxLayout.u());
			header.b9(false);
			header.a9(false);
			header.d7(dataService.createPatientHeader(getAdmissionId()));
			styles.Style headerStyle = header.l1();
			headerStyle.n1((byte) 2);
			headerStyle.d1(0, 1, 1, 1);
			contentPanel.d7(header);
		}
		DialogFactory.EditDialog description = createDescriptionArea(buildDescription());
		contentPanel.d7(description);
		// The first `createPendingIcon` call only tests for null; a second instance is the one
		// added to the row.
		if (createPendingIcon() != null) {
			ui.Panel materialsRow = new ui.Panel(layouts.BoxLayout.r());
			materialsRow.d7(ComponentFactory.createLabel(true, "Registro de materiais: ", Colors.LABEL));
			materialsRow.d7(createPendingIcon());
			materialsRow.l1().n1((byte) 2);
			materialsRow.l1().d1(0, 0, 1, 1);
			contentPanel.i7(materialsRow);
		}
		// Realization defaults to row 0's REALIZEDENDDATE, or to now when that is missing.
		Date realizationDate = getRealizedEndDate() != null ? getRealizedEndDate() : new Date();
		realizationDateField = new CalendarField("Realiza\u00e7\u00e3o em", realizationDate, 0, false);
		realizationDateField.l1().n1((byte) 2);
		realizationDateField.l1().d1(1, 1, 1, 1);
		contentPanel.d7(realizationDateField);
		Date endDate = getProgrammedEndDate() != null ? new Date(getProgrammedEndDate().getTime()) : null;
		endDateField = new CalendarField("Conclus\u00e3o em", endDate, 0, true);
		endDateField.l1().n1((byte) 2);
		endDateField.l1().d1(1, 1, 1, 1);
		// `onCalendarChanged` keeps the two dates exclusive: picking a conclusion date clears
		// realization, and clearing it restores now.
		endDateField.setChangeListener(this);
		// `endDateField` is created even when hidden, because `validateDates` and
		// `buildScheduleUpdateRows` read it.
		if (!dataService.isConclusionDateHidden()) {
			contentPanel.d7(endDateField);
		}
		observationsField = componentFactory.createTextField("Observa\u00e7\u00f5es da Checagem", true, 4000, 2, 1, false);
		observationsField.l1().n1((byte) 2);
		observationsField.l1().d1(1, 1, 1, 1);
		observationsField.setText(initialObservations);
		contentPanel.d7(observationsField);
		anticipationField = componentFactory.createTextField("Justificar Antecipa\u00e7\u00e3o", true, 500, 2, 1, false);
		anticipationField.l1().n1((byte) 2);
		anticipationField.l1().d1(1, 1, 1, 1);
		anticipationField.setText(initialComments);
		// Late (1) shows only the delay-reason combo, and early (0) shows the anticipation field.
		// Within the window (2) neither is shown, so `delayReasonField` stays null unless `save`
		// adds it later.
		int timing = getTimingStatus();
		if (timing == 1) {
			delayReasonField = componentFactory.createComboBox("Justificar Atraso", dataService.getDelayReasons(), true);
			delayReasonField.l1().n1((byte) 2);
			delayReasonField.l1().d1(1, 1, 1, 1);
			contentPanel.d7(delayReasonField);
		} else if (timing == 0) {
			// The warning appears only when row 0 has no timed use type or type 0.
			if (prescriptions.rows.get(0).get("TIMEDUSETYPE").getValue() == null
					|| ((Integer) prescriptions.rows.get(0).get("TIMEDUSETYPE").getValue()).intValue() == 0) {
				contentPanel.d7(createAnticipationWarning());
			}
			contentPanel.d7(anticipationField);
		}
		ui.Panel buttonBar = new ui.Panel(new layouts.BorderLayout());
		styles.Border topLine = styles.Border.E(1, Colors.LIGHT);
		styles.Border empty = styles.Border.p();
		buttonBar.l1().K0(styles.Border.i(topLine, empty, empty, empty));
		buttonBar.l1().n1((byte) 2);
		buttonBar.l1().d1(0, 0, 1, 1);
		// The material buttons need pending NPMED or NPMAT counts in some row, plus the
		// consumption feature flag.
		boolean showMaterialButtons = hasPendingNp() && dataService.isConsumptionEnabled();
		boolean showCheckList = hasClinicVarGroup() && getPrescriptionNurseId() != null && dataService.isCheckListEnabled();
		boolean showNotes = getAdmissionId() != null && getPrescriptionNurseId() != null && dataService.getNotesMode() == 1;
		int buttonCount;
		// Save and back make 2. The material buttons add consumption and loss, and the check-list
		// and notes buttons add one each. With only the material buttons the grid is 4 wide: save,
		// consumption, loss, back. With everything shown it is 4 + 1 + 1 - 1 = 5, with no back
		// button.
		if (showMaterialButtons) {
			buttonCount = 4;
		} else {
			buttonCount = 2;
		}
		if (showCheckList) {
			buttonCount++;
		}
		if (showNotes) {
			buttonCount++;
		}
		// With every optional button shown, the back button is left out.
		if (showMaterialButtons && showCheckList && showNotes) {
			buttonCount--;
		}
		// Two buttons still use a grid of 4 columns. Blank buttons on either side keep save and
		// back in the middle two cells.
		int columns = buttonCount != 2 ? buttonCount : 4;
		ui.Panel buttons = new ui.Panel(new layouts.GridLayout(1, columns));
		styles.Style buttonsStyle = buttons.l1();
		buttonsStyle.n1((byte) 2);
		buttonsStyle.d1(0, 1, 1, 1);
		if (buttonCount == 2) {
			buttons.d7(new ui.Button2(""));
			buttons.i7(saveButton);
			buttons.i7(backButton);
			buttons.d7(new ui.Button2(""));
		} else {
			buttons.i7(saveButton);
			if (showMaterialButtons) {
				buttons.i7(consumptionButton);
				buttons.i7(lossButton);
			}
			if (showCheckList) {
				buttons.i7(checkListButton);
			}
			if (showNotes) {
				buttons.i7(notesButton);
			}
			// Back is added in every case except when all three optional groups are shown,
			// matching the decrement above.
			if (!showMaterialButtons || !showCheckList || !showNotes) {
				buttons.i7(backButton);
			}
		}
		buttonBar.j7("Center", buttons);
		V8(new layouts.BorderLayout());
		j7("Center", contentPanel);
		j7("South", buttonBar);
		contentPanel.b9(true);
		contentPanel.a9(false);
	}

	/**
	 * Rows sent to `updateSchedules`; they lack IDPRESCRIPSCHED, which only the copy used by
	 * `applySavedValues` needs.
	 */
	private RecordSet buildScheduleUpdates(int timing, int sign) throws Exception {
		return buildScheduleUpdateRows(timing, sign, false);
	}

	/**
	 * Opens the nurse appointments for row 0's admission. Its back action returns to the screen
	 * that was current when this ran.
	 */
	private void showNotes() {
		ui.Screen current = ui.Application.f0().Q();
		String title = dataService.getScreenTitle(getAdmissionId(), "Anota\u00e7\u00f5es");
		NurseAppointmentsScreen notes = new NurseAppointmentsScreen(session, dataService, title, getAdmissionId());
		notes.kb(new ui.Action("Voltar") {
			@Override
			public void g(events.ActionEvent evt) {
				current.Kb();
			}
		});
		notes.loadData(null);
		notes.Ib();
	}

	/**
	 * Builds one update row per prescription, matched by its WHERE text. The row carries the sign,
	 * the dates, the checking professional, observations and combined comments;
	 * `includeScheduleId` adds the schedule id for `applySavedValues`.
	 */
	private RecordSet buildScheduleUpdateRows(int timing, int sign, boolean includeScheduleId) throws Exception {
		RecordSet updates = new RecordSet();
		for (Record prescription : prescriptions.rows) {
			long scheduleId = (Long) prescription.get("IDPRESCRIPSCHED").getValue();
			String where = (prescription.get("IDPRESCRIPITEM").getValue() != null ? "IDPRESCRIPITEM = " + (Long) prescription.get("IDPRESCRIPITEM").getValue()
					: prescription.get("IDPRESCRIPNURSE").getValue() != null ? "IDPRESCRIPNURSE = " + (Long) prescription.get("IDPRESCRIPNURSE").getValue()
					: "") + " AND IDPRESCRIPSCHED = " + scheduleId;
			// Each update also reaches child material rows. For item 55 and schedule 900 this
			// gives "( IDPRESCRIPITEM = 55 AND IDPRESCRIPSCHED = 900 ) OR ( IDPRESCHEDOWNERMAT =
			// 900 )".
			String fullWhere = "( " + where + " ) OR ( IDPRESCHEDOWNERMAT = " + scheduleId + " )";
			DataField whereField = new DataField("WHERE", "String", fullWhere);
			DataField signField = new DataField("SIGN", "Integer", Integer.valueOf(sign));
			Date endDate;
			if (endDateField.getDate() != null) {
				endDate = endDateField.getDate();
			} else {
				endDate = null;
			}
			DataField realizedEndField;
			DataField realizedField;
			if (realizationDateField.getDate() != null) {
				// Without a conclusion date the check is complete: REALIZEDDATE and
				// REALIZEDENDDATE both get the realization time.
				if (endDate == null) {
					realizedEndField = new DataField("REALIZEDENDDATE", "Long", Long.valueOf(realizationDateField.getDate().getTime()));
				} else {
					realizedEndField = null;
				}
				realizedField = new DataField("REALIZEDDATE", "Long", Long.valueOf(realizationDateField.getDate().getTime()));
			} else {
				realizedField = null;
				realizedEndField = null;
			}
			DataField programmedEndField;
			// With a conclusion date the activity stays open. PROGRAMMEDENDDATE is set and
			// REALIZEDENDDATE is written as null. REALIZEDDATE falls back to the conclusion time
			// when realization is empty, which `onCalendarChanged` causes.
			if (endDate != null) {
				programmedEndField = new DataField("PROGRAMMEDENDDATE", "Long", Long.valueOf(endDate.getTime()));
				realizedEndField = new DataField("REALIZEDENDDATE", "Long", null);
				if (realizationDateField.getDate() == null) {
					realizedField = new DataField("REALIZEDDATE", "Long", Long.valueOf(endDate.getTime()));
				}
			} else {
				programmedEndField = null;
			}
			DataField professionalField = new DataField("IDPROFCHECK", "Long", Long.valueOf(session.getProfessionalId()));
			Record row = new Record();
			row.add(whereField);
			row.add(signField);
			if (realizedField != null) {
				row.add(realizedField);
			}
			if (realizedEndField != null) {
				row.add(realizedEndField);
			}
			if (programmedEndField != null) {
				row.add(programmedEndField);
			}
			row.add(professionalField);
			String observations;
			// REALIZEDINFO is written only for non-blank observations; blank text leaves the
			// stored value untouched.
			if (observationsField.getText() != null && observationsField.getText().trim().length() > 0) {
				observations = observationsField.getText();
				row.add(new DataField("REALIZEDINFO", "String", observations));
			} else {
				observations = "";
			}
			// delayReasonField is read only when timing is 1, the only case in which it is
			// created. Without a selection nothing is added to the comments.
			String delayReason = timing == 1 && delayReasonField.getSelectedIndex() >= 0 ? "Motivo do atraso: " + delayReasonField.getSelectedText() : "";
			DialogFactory.EditDialog anticipation = anticipationField;
			// Comments are anticipation text, then the delay reason, then a blank line and the
			// observations. For example, "early call", no delay and observation "ok" give "early
			// call\n\nok".
			String comments = (anticipation != null && anticipation.getText() != null && anticipationField.getText().trim().length() > 0 ? anticipationField.getText() : "") + delayReason + "\n\n" + observations;
			// Capped at 4000 characters by keeping the first 4000.
			if (comments.length() > 4000) {
				comments = comments.substring(0, 4000);
			}
			row.add(new DataField("COMMENTS", "String", comments));
			if (includeScheduleId) {
				row.add(new DataField("IDPRESCRIPSCHED", "Long", Long.valueOf(scheduleId)));
			}
			updates.add(row);
		}
		return updates;
	}

	private void afterInit() {
	}

	/**
	 * Records consumption for one material row from `loadPendingMaterials`. It creates or updates
	 * the schedule-extension row and stores a producer key, then writes the applied and realized
	 * quantity on the schedule. It then increments the checked count, inserts a material detail
	 * row unless one with the same key exists, and returns the extension id. Every call uses the
	 * caller's connection.
	 */
	private RecordSet registerMaterialConsumption(db.Database db, Record material) throws Exception {
		Integer policy = (Integer) material.get("MATERIALPOLICY").getValue();
		if (policy != null) {
			policy.intValue();
		}
		String producerName = (String) material.get("PRODUCERNAME").getValue();
		String producerId = (String) material.get("PRODUCERID").getValue();
		// Blank parts become "_". Producer name blank and id "L7" give "_|L7".
		String producer = (producerName == null || producerName.trim().length() == 0 ? "_" : producerName) + "|"
				+ (producerId == null || producerId.trim().length() == 0 ? "_" : producerId);
		String materialKey = material.get("IDMATERIAL").getValue() != null ? ((Long) material.get("IDMATERIAL").getValue()).toString() + "|" + producer : " |" + producer;
		String validity = material.get("VALIDITYDATE").getValue() != null
				? IwMobileApp.getInstance().formatDate(new Date(((Long) material.get("VALIDITYDATE").getValue()).longValue())) : "";
		String quantityText;
		Double quantity;
		if (material.get("REALIZEDQUANTITY").getValue() != null) {
			quantityText = ((Double) material.get("REALIZEDQUANTITY").getValue()).toString();
			quantity = (Double) material.get("REALIZEDQUANTITY").getValue();
		} else {
			quantityText = "0";
			quantity = null;
		}
		// Material 42, producer "_|L7", no validity and quantity 2.0 give the key "42|_|L7||2.0|".
		String key = materialKey + "|" + validity + "|" + quantityText + "|";
		// A key starting with "*" gets a " | |" prefix; other keys are used unchanged.
		String producerKey = key.startsWith("*") ? " | |" + key : key;
		Long scheduleExId = (Long) material.get("IDPRESCSCHEDEX").getValue();
		DataField producerField = new DataField("PRODUCERID", "String", producerKey);
		DataField nonComplianceField = new DataField("NonCompliance", "Integer", Integer.valueOf(0));
		DataField newRowField = new DataField("NEWROW", "Integer", Integer.valueOf(1));
		Record exRow = new Record();
		exRow.add(producerField);
		exRow.add(nonComplianceField);
		if (scheduleExId != null) {
			String exWhere = "ID = " + scheduleExId;
			exRow.add(new DataField("WHERE", "String", exWhere));
		} else {
			exRow.add(newRowField);
		}
		RecordSet exRows = new RecordSet();
		exRows.add(exRow);
		long exId;
		// An existing extension is updated in place. Otherwise a new one is inserted and its
		// generated ID is required, and the exception thrown below rolls back the whole save.
		if (scheduleExId != null) {
			dataService.update("MCAPPRESCSCHEDEX", exRows, db);
			exId = scheduleExId;
		} else {
			Record insertRow = new Record();
			insertRow.add(producerField);
			insertRow.add(nonComplianceField);
			insertRow.add(newRowField);
			RecordSet insertRows = new RecordSet();
			insertRows.add(insertRow);
			RecordSet inserted = dataService.insert("MCAPPRESCSCHEDEX", insertRows, db);
			if (inserted == null || inserted.rows.isEmpty()) {
				throw new Exception("Erro ao atualizar MCAPPRESCSCHEDEX em consumo de material.");
			}
			exId = (Long) inserted.rows.get(0).get("ID").getValue();
		}
		String scheduleWhere = "IDPRESCRIPSCHED = " + (Long) material.get("IDPRESCRIPSCHED").getValue();
		RecordSet scheduleRows = new RecordSet();
		Record scheduleRow = new Record();
		DataField scheduleWhereField = new DataField("WHERE", "String", scheduleWhere);
		DataField exIdField = new DataField("IDPRESCSCHEDEX", "Long", new Long(exId));
		// `quantity.doubleValue()` requires a non-null REALIZEDQUANTITY on the row.
		DataField applicQuantityField = new DataField("APPLICQUANTITY", "Double", new Double(quantity.doubleValue()));
		DataField realizedQuantityField = new DataField("REALIZEDQUANTITY", "Double", new Double(quantity.doubleValue()));
		DataField professionalField = new DataField("IDPROFMATCHECK", "String", Long.valueOf(session.getProfessionalId()));
		scheduleRow.add(scheduleWhereField);
		scheduleRow.add(exIdField);
		scheduleRow.add(applicQuantityField);
		scheduleRow.add(realizedQuantityField);
		scheduleRow.add(professionalField);
		scheduleRows.add(scheduleRow);
		dataService.update("MCAPPRESCRIPSCHED", scheduleRows, db);
		long ownerScheduleId = (Long) material.get("IDPRESCHEDOWNERMAT").getValue();
		long scheduleId = (Long) material.get("IDPRESCRIPSCHED").getValue();
		Long itemId = (Long) material.get("IDPRESCRIPITEM").getValue();
		Long nurseId = (Long) material.get("IDPRESCRIPNURSE").getValue();
		RecordSet counts;
		String checkedColumn;
		if (itemId == null && nurseId == null) {
			counts = dataService.getPendingCounts(db, scheduleId, ownerScheduleId, null, null);
			checkedColumn = "NPMATCHECKED";
		} else {
			counts = dataService.getPendingCounts(db, scheduleId, ownerScheduleId, itemId, nurseId);
			checkedColumn = "NPMEDCHECKED";
		}
		// The count set must have a row. A null checked count becomes 0, so the next count is the
		// old one plus 1; checked 1 becomes 2.
		Integer checkedCount = (Integer) counts.rows.get(0).get(checkedColumn).getValue();
		Integer nextCount = (checkedCount == null ? Integer.valueOf(0) : checkedCount).intValue() + 1;
		// The incremented count is written only when the lookup returned exactly one row.
		if (counts.rows.size() == 1) {
			Long countScheduleId = (Long) counts.rows.get(0).get("IDPRESCRIPSCHED").getValue();
			RecordSet countRows = new RecordSet();
			Record countRow = new Record();
			String countWhere = "IDPRESCRIPSCHED = " + countScheduleId;
			DataField countWhereField = new DataField("WHERE", "String", countWhere);
			DataField countField = new DataField(checkedColumn, "Integer", nextCount);
			countRow.add(countWhereField);
			countRow.add(countField);
			countRows.add(countRow);
			dataService.update("MCAPPRESCRIPSCHED", countRows, db);
		}
		// Single quotes in the key are doubled for the SQL literal. A detail row with the same
		// schedule and key suppresses the insert, so repeating a save with the same batch adds no
		// duplicate.
		RecordSet existing = dataService.select(db, "MCAPPRESCRIPMATMEDEX", "ID",
				"IDPRESCRIPSCHED = " + (Long) material.get("IDPRESCRIPSCHED").getValue() + " AND PRODUCERID = '" + producerKey.replace("'", "''") + "'", "");
		if (existing == null || existing.rows.isEmpty()) {
			RecordSet matMedRows = new RecordSet();
			Record matMedRow = new Record();
			DataField idField = new DataField("ID", "Long", null);
			DataField matScheduleField = new DataField("IDPRESCRIPSCHED", "Long", (Long) material.get("IDPRESCRIPSCHED").getValue());
			DataField materialCodeField = new DataField("SCMATERIAL", "Long", (Long) material.get("SCMATERIAL").getValue());
			DataField materialIdField = new DataField("IDMATERIAL", "Long", (Long) material.get("IDMATERIAL").getValue());
			DataField validityField = new DataField("VALIDITYDATE", "Long", (Long) material.get("VALIDITYDATE").getValue());
			DataField labelQuantityField = new DataField("LABELQUANTITY", "Double", (Double) material.get("QUANTITY").getValue());
			DataField matRealizedQuantityField = new DataField("REALIZEDQUANTITY", "Double", (Double) material.get("REALIZEDQUANTITY").getValue());
			DataField factorField = new DataField("MUFACTOR", "Double", (Double) material.get("MUFACTOR").getValue());
			DataField policyField = new DataField("MATERIALPOLICY", "Integer", (Integer) material.get("MATERIALPOLICY").getValue());
			DataField matNonComplianceField = new DataField("NONCOMPLIANCE", "Integer", Integer.valueOf(0));
			DataField materialNameField = new DataField("MATERIALNAME", "String", material.get("MATERIALNAME").getString());
			DataField producerCodeField = new DataField("PRODUCER", "String", material.get("PRODUCERID").getString());
			DataField producerNameField = new DataField("PRODUCERNAME", "String", material.get("PRODUCERNAME").getString());
			DataField producerKeyField = new DataField("PRODUCERID", "String", producerKey);
			DataField unitField = new DataField("MU", "String", material.get("MU").getString());
			DataField labelField = new DataField("LABEL", "String", material.get("LABEL").getString());
			DataField commentField = new DataField("COMENTARIO", "String", material.get("COMENTARIO").getString());
			matMedRow.add(idField);
			matMedRow.add(matScheduleField);
			matMedRow.add(materialCodeField);
			matMedRow.add(materialIdField);
			matMedRow.add(validityField);
			matMedRow.add(labelQuantityField);
			matMedRow.add(matRealizedQuantityField);
			matMedRow.add(factorField);
			matMedRow.add(policyField);
			matMedRow.add(matNonComplianceField);
			matMedRow.add(materialNameField);
			matMedRow.add(producerCodeField);
			matMedRow.add(producerNameField);
			matMedRow.add(producerKeyField);
			matMedRow.add(unitField);
			matMedRow.add(labelField);
			matMedRow.add(commentField);
			matMedRows.add(matMedRow);
			dataService.insert("MCAPPRESCRIPMATMEDEX", matMedRows, db);
		}
		DataField resultIdField = new DataField("ID", "Long", Long.valueOf(exId));
		Record resultRow = new Record();
		resultRow.add(resultIdField);
		RecordSet result = new RecordSet();
		result.add(resultRow);
		return result;
	}

	private void initButtons() {
		initialObservations = null;
		initialComments = null;
		// With several rows the observation and comment fields start empty, because row 0's text
		// would not apply to the others.
		if (prescriptions.rows.size() == 1) {
			if (getRealizedInfo() != null) {
				initialObservations = getRealizedInfo();
			}
			if (getComments() != null) {
				initialComments = getComments();
			}
		}
		saveButton = createSaveButton();
		consumptionButton = createConsumptionButton();
		lossButton = createLossButton();
		backButton = createBackButton();
		checkListButton = createCheckListButton();
		notesButton = createNotesButton();
	}

	/**
	 * Brings the in-memory rows in line with what was written. For each prescription with a saved
	 * row, the first pass removes the fields the saved row carries. The second pass adds them back
	 * with the saved values. Fields absent from a saved row, such as PROGRAMMEDENDDATE when no
	 * conclusion date was set, keep their old values.
	 */
	private void applySavedValues(RecordSet saved) {
		for (Record prescription : prescriptions.rows) {
			Record savedRow = ComponentFactory.findRecord(saved, "IDPrescripSched", (Long) prescription.get("IDPrescripSched").getValue());
			if (savedRow == null) {
				continue;
			}
			if (savedRow.get("REALIZEDDATE") != null) {
				prescription.fields.remove("REALIZEDDATE");
			}
			if (savedRow.get("REALIZEDENDDATE") != null) {
				prescription.fields.remove("REALIZEDENDDATE");
			}
			if (savedRow.get("PROGRAMMEDENDDATE") != null) {
				prescription.fields.remove("PROGRAMMEDENDDATE");
			}
			if (savedRow.get("REALIZEDINFO") != null) {
				prescription.fields.remove("REALIZEDINFO");
			}
			if (savedRow.get("COMMENTS") != null) {
				prescription.fields.remove("COMMENTS");
			}
		}
		for (Record savedRow : saved.rows) {
			Long scheduleId = (Long) savedRow.get("IDPrescripSched").getValue();
			Record prescription = ComponentFactory.findRecord(prescriptions, "IDPrescripSched", scheduleId.longValue());
			if (prescription == null) {
				continue;
			}
			if (savedRow.get("REALIZEDDATE") != null) {
				prescription.add(new DataField("REALIZEDDATE", "Long", (Long) savedRow.get("REALIZEDDATE").getValue()));
			}
			if (savedRow.get("REALIZEDENDDATE") != null) {
				prescription.add(new DataField("REALIZEDENDDATE", "Long", (Long) savedRow.get("REALIZEDENDDATE").getValue()));
			}
			if (savedRow.get("PROGRAMMEDENDDATE") != null) {
				prescription.add(new DataField("PROGRAMMEDENDDATE", "Long", (Long) savedRow.get("PROGRAMMEDENDDATE").getValue()));
			}
			if (savedRow.get("REALIZEDINFO") != null) {
				prescription.add(new DataField("REALIZEDINFO", "String", (String) savedRow.get("REALIZEDINFO").getValue()));
			}
			if (savedRow.get("COMMENTS") != null) {
				prescription.add(new DataField("COMMENTS", "String", (String) savedRow.get("COMMENTS").getValue()));
			}
		}
	}

	private void setHasPending(boolean pending) {
		hasPending = pending;
	}

	/**
	 * Late checks need a delay reason selected, and early checks need non-blank anticipation text.
	 * `save` adds the delay combo first when it is missing, so it is non-null for timing 1 here.
	 */
	private void validateJustification(int timing) throws Exception {
		if (timing == 1 && delayReasonField.getSelectedIndex() < 0) {
			throw new Exception("Selecione uma justificativa para o atraso na realiza\u00e7\u00e3o.");
		}
		if (timing == 0) {
			DialogFactory.EditDialog anticipation = anticipationField;
			if (anticipation == null || anticipation.getText() == null || anticipationField.getText().trim().length() == 0) {
				throw new Exception("Informe a justificativa para a antecipa\u00e7\u00e3o da atividade antes de efetivar o registro");
			}
		}
	}

	/**
	 * Opens the check list: the register-based screen when registers exist, otherwise the empty
	 * check-list panel. Its back action returns to the previous screen and recomputes the pending
	 * state. That state is stored in row 0's CLINICVARPEND, and the button icon is redrawn in
	 * PRIMARY when pending or INACTIVE when not.
	 */
	private void showCheckList() {
		ui.Screen current = ui.Application.f0().Q();
		String backLabel = translate("TT_Back");
		ui.Action backCommand = new ui.Action(backLabel) {
			@Override
			public void g(events.ActionEvent evt) {
				current.Kb();
				if (PrescriptionCheckScreen2.this.getClinicVarPending(null).intValue() == 1) {
					PrescriptionCheckScreen2.this.prescriptions.rows.get(0).get("CLINICVARPEND").setValue(1);
					styles.Style iconStyle = styles.StyleFactory.j().g("Button");
					iconStyle.C0(ColorPalette.PRIMARY);
					iconStyle.Q0(ColorPalette.PRIMARY);
					iconStyle.l0(4);
					ui.Icon icon = ui.IconFactory.m0('\ue745', iconStyle).c0(100);
					PrescriptionCheckScreen2.this.checkListButton.i(icon);
					PrescriptionCheckScreen2.this.setHasPending(true);
				} else {
					PrescriptionCheckScreen2.this.prescriptions.rows.get(0).get("CLINICVARPEND").setValue(0);
					styles.Style iconStyle = styles.StyleFactory.j().g("Button");
					iconStyle.C0(ColorPalette.INACTIVE);
					iconStyle.Q0(ColorPalette.INACTIVE);
					iconStyle.l0(4);
					ui.Icon icon = ui.IconFactory.m0('\ue745', iconStyle).c0(100);
					PrescriptionCheckScreen2.this.checkListButton.i(icon);
					PrescriptionCheckScreen2.this.setHasPending(false);
				}
				PrescriptionCheckScreen2.this.checkListButton.o();
			}
		};
		try {
			RecordSet registers = loadClinicVarRegisters(prescriptions);
			Credentials credentials = new Credentials(session.getUserName(), session.getPassword());
			if (registers != null && !registers.rows.isEmpty()) {
				ui.Screen screen = new ScreenPresenter(credentials, dataService, prescriptions, true);
				screen.kb(backCommand);
				screen.Ib();
			} else {
				ui.Screen screen = new ChecklistPanel(session, prescriptions, dataService, true);
				screen.kb(backCommand);
				screen.Ib();
			}
		} catch (Exception e) {
			// Failures while loading registers or opening either screen are shown in an error
			// dialog, and this screen stays open.
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao verificar Check-List.\n\n" + e.getMessage());
		}
	}

	private void validateDates() throws Exception {
		Date endDate;
		if (endDateField.getDate() != null) {
			endDate = endDateField.getDate();
		} else {
			endDate = null;
		}
		// The conclusion date must be strictly after realization. Equal times fail, so 10:00 and
		// 10:00 raise the error. When either date is missing, nothing is checked.
		if (realizationDateField.getDate() != null && endDate != null && endDate.getTime() <= realizationDateField.getDate().getTime()) {
			throw new Exception("A data de conclus\u00e3o prevista deve ser posterior \u00e0 data da realiza\u00e7\u00e3o.");
		}
	}

	private void showConsumption() {
		try {
			ui.Screen current = ui.Application.f0().Q();
			// Collects every row's schedule id so the consumption list covers the whole selection.
			ArrayList<Long> scheduleIds = new ArrayList<>();
			for (Record prescription : prescriptions.rows) {
				scheduleIds.add((Long) prescription.get("IDPRESCRIPSCHED").getValue());
			}
			ui.Screen screen = new MedicationListScreen(session, "Consumo", getAdmissionId(), scheduleIds, dataService, this, auxButtonA, auxButtonB, false, true);
			String backLabel = translate("TT_Back");
			screen.kb(new ui.Action(backLabel) {
				@Override
				public void g(events.ActionEvent evt) {
					current.Kb();
				}
			});
			screen.Ib();
		} catch (Exception e) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
		}
	}

	private boolean validateClinicVars(db.Database db) throws Exception {
		if (dataService.isCheckListEnabled()) {
			if (checkMandatoryVars(db) > 0) {
				throw new Exception("Existem vari\u00e1veis de apontamento obrigat\u00f3rio para este procedimento. Aponte essas vari\u00e1veis antes de continuar.");
			}
			getClinicVarPending(db).intValue();
		}
		return true;
	}

	private void showLosses() {
		try {
			ui.Screen current = ui.Application.f0().Q();
			boolean mixedSelection = false;
			boolean allScheduled = true;
			boolean hasIfNeededItem = false;
			// A row with a use type above zero is an as-needed item; it keeps `allScheduled` only
			// when its timed use type is 1. A routine row (use type 0) sets `mixedSelection` only
			// when it comes after an as-needed row.
			for (Record prescription : prescriptions.rows) {
				Integer useType = (Integer) prescription.get("UseType").getValue();
				Integer timedUseType = (Integer) prescription.get("TimedUseType").getValue();
				if (useType != null && useType.intValue() > 0) {
					if (timedUseType == null || timedUseType.intValue() != 1) {
						allScheduled = false;
					}
					hasIfNeededItem = true;
					continue;
				}
				if (useType != null && useType.intValue() == 0 && hasIfNeededItem) {
					mixedSelection = true;
				}
			}
			// For example, [use type 1 with timed 0, then use type 0] is blocked with the message.
			// The same rows in the reverse order, or all as-needed rows with timed use 1, continue
			// to the loss list.
			if (mixedSelection && !allScheduled) {
				MessageBox.showWithTitle(MessageType.INFORMATION, DialogOptions.OK, "Informa\u00e7\u00e3o",
						"Itens 'se necess\u00e1rio' devem ser 'aprazados' antes de serem apontados. Para realizar o 'aprazamento', selecione um \u00fanico item 'se necess\u00e1rio' por vez. Para continuar os apontamentos em lista desmarque o item 'se necess\u00e1rio' da sele\u00e7\u00e3o atual.");
				return;
			}
			ArrayList<Long> scheduleIds = new ArrayList<>();
			for (Record prescription : prescriptions.rows) {
				scheduleIds.add((Long) prescription.get("IDPRESCRIPSCHED").getValue());
			}
			ui.Screen screen = new MedicationListScreen(session, "Reg. Perdas", getAdmissionId(), scheduleIds, dataService, this, auxButtonA, auxButtonB, true, false);
			String backLabel = translate("TT_Back");
			screen.kb(new ui.Action(backLabel) {
				@Override
				public void g(events.ActionEvent evt) {
					current.Kb();
				}
			});
			screen.Ib();
		} catch (Exception e) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
		}
	}

	/**
	 * Shows a short toast and ignores any failure, so a missing context cannot stop the save that
	 * calls this.
	 */
	private void showToast(String message) {
		try {
			Toast.makeText(IwMobileApp.getInstance().getContext(), message, 0).show();
		} catch (Exception e) {
		}
	}

	private void save() throws IOException {
		// During synchronisation nothing is saved: a toast asks the user to wait, W1(1000) is
		// called on the application, and the method returns.
		if (dataService.isSynchronizing()) {
			try {
				Toast.makeText(IwMobileApp.getInstance().getContext(), "Aguarde o t\u00e9rmino do sincronismo...", 0).show();
				ui.Application.f0().W1(1000);
			} catch (Exception e) {
			}
			return;
		}
		db.Database db = null;
		// Every read and write below goes through this one connection. Material consumption and
		// schedule updates both come before db.c(). Any exception leads to db.h() and an error
		// dialog, and the connection is passed to core.ClassRegistry.b in every case.
		try {
			db = ui.Application.f0().h1(dataService.getDatabaseName(session.getDatabaseId()));
			db.a();
			if (validateClinicVars(db)) {
				validateDates();
				// Timing is read again at save time, so it can differ from the value `buildLayout`
				// used.
				int timing = getTiming();
				// The screen was built within the window, but the check is now late: the delay
				// combo is added to the panel and the save stops so a reason can be picked.
				if (timing == 1 && delayReasonField == null) {
					delayReasonField = componentFactory.createComboBox("Justificar Atraso", dataService.getDelayReasons(), true);
					delayReasonField.l1().n1((byte) 2);
					delayReasonField.l1().d1(1, 1, 1, 1);
					contentPanel.d7(delayReasonField);
					throw new Exception("Selecione uma justificativa para o atraso na realiza\u00e7\u00e3o.");
				}
				int sign = toSign(timing);
				validateJustification(timing);
				String parameter = dataService.getParameter(6953L);
				if (parameter != null) {
					parameter.length();
				}
				// Material consumption is recorded before the schedule updates.
				for (Record material : loadPendingMaterials(db).rows) {
					registerMaterialConsumption(db, material);
				}
				RecordSet updates = buildScheduleUpdates(timing, sign);
				// The second set carries IDPRESCRIPSCHED and is applied to the in-memory rows only
				// after commit, so a rolled-back save leaves them unchanged.
				RecordSet savedValues = buildScheduleUpdateRows(timing, sign, true);
				if (!updates.rows.isEmpty()) {
					dataService.updateSchedules(db, updates);
				}
				db.c();
				// Set before leaving the screen, so a caller reading `getSaveResult` sees 1.
				saveResult = 1;
				showToast("Realiza\u00e7\u00e3o efetuada com sucesso.");
				applySavedValues(savedValues);
				ui.Application.f0().Q().U9().g(null);
			}
		} catch (Exception e) {
			if (db != null) {
				db.h();
			}
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
		} finally {
			if (db != null) {
				core.ClassRegistry.b(db);
			}
		}
	}

	/**
	 * True when any row, not just row 0, has a clinical-variable group.
	 */
	public boolean hasClinicVarGroup() {
		for (Record prescription : prescriptions.rows) {
			if (prescription.get("IDCLINICVARGRP").getValue() != null) {
				return true;
			}
		}
		return false;
	}

	public String getComments() {
		return prescriptions.rows.get(0).get("COMMENTS").getString();
	}

	/**
	 * Joins every row's schedule id into "900,901", so any pending schedule in the selection gives
	 * 1. The database argument is passed through to the select, and null is accepted here.
	 */
	public Integer getClinicVarPending(db.Database db) {
		String ids = "";
		for (Record prescription : prescriptions.rows) {
			ids = ids + ((Long) prescription.get("IDPRESCRIPSCHED").getValue()).toString() + ",";
		}
		if (hasPendingClinicVars(db, ids.substring(0, ids.length() - 1))) {
			return 1;
		}
		return 0;
	}

	public Long getAdmissionId() {
		return (Long) prescriptions.rows.get(0).get("IDADMISSION").getValue();
	}

	public Long getPrescriptionItemId() {
		return (Long) prescriptions.rows.get(0).get("IDPRESCRIPITEM").getValue();
	}

	public Long getPrescriptionNurseId() {
		return (Long) prescriptions.rows.get(0).get("IDPRESCRIPNURSE").getValue();
	}

	public Long getPrescriptionScheduleId() {
		return (Long) prescriptions.rows.get(0).get("IDPRESCRIPSCHED").getValue();
	}

	public Integer getMaterialPendingCount() {
		return (Integer) prescriptions.rows.get(0).get("NPMAT").getValue();
	}

	public Integer getMaterialCheckedCount() {
		return (Integer) prescriptions.rows.get(0).get("NPMATCHECKED").getValue();
	}

	public Integer getMedicamentPendingCount() {
		return (Integer) prescriptions.rows.get(0).get("NPMED").getValue();
	}

	public Integer getMedicamentCheckedCount() {
		return (Integer) prescriptions.rows.get(0).get("NPMEDCHECKED").getValue();
	}

	public Date getProgrammedEndDate() {
		Long time = (Long) prescriptions.rows.get(0).get("PROGRAMMEDENDDATE").getValue();
		if (time != null) {
			Date date = new Date();
			date.setTime(time);
			return date;
		}
		return null;
	}

	/**
	 * PROGRUSETYPEDATE must be non-null, because unboxing a null value throws.
	 */
	public Date getProgrammedUseDate() {
		Long time = (Long) prescriptions.rows.get(0).get("PROGRUSETYPEDATE").getValue();
		Date date = new Date();
		date.setTime(time);
		return date;
	}

	// 0 = before the tolerance window, 1 = after it, 2 = within it.
	public int getTimingStatus() {
		Date now = new Date();
		Date scheduled = getScheduleDate();
		// Both tolerances must be set; otherwise the check counts as within the window (2).
		if (getToleranceBefore() != null && getToleranceAfter() != null) {
			long before;
			long after;
			if (prescriptions.rows.get(0).get("PROGRUSETYPEDATE").getValue() != null && prescriptions.rows.get(0).get("TIMEDUSETYPE").getValue() != null
					&& ((Integer) prescriptions.rows.get(0).get("TIMEDUSETYPE").getValue()).intValue() == 1) {
				// Timed-use rows use a fixed window of 900000 ms (15 minutes) on each side of the
				// programmed use date.
				scheduled = getProgrammedUseDate();
				before = 900000L;
				after = 900000L;
			} else {
				// The tolerances are absolute timestamps. With schedule 12:00, TOLERANCEBEFORE
				// 11:30 and TOLERANCEAFTER 12:30, both margins are 30 minutes. Now 12:20 gives 2,
				// 12:40 gives 1, 11:40 gives 2 and 11:20 gives 0.
				before = scheduled.getTime() - getToleranceBefore();
				after = getToleranceAfter() - scheduled.getTime();
			}
			if (now.getTime() >= scheduled.getTime()) {
				if (scheduled.getTime() + after >= now.getTime()) {
					return 2;
				}
				return 1;
			}
			if (now.getTime() >= scheduled.getTime() - before) {
				return 2;
			}
			return 0;
		}
		return 2;
	}

	public Date getRealizedEndDate() {
		Long time = (Long) prescriptions.rows.get(0).get("REALIZEDENDDATE").getValue();
		if (time != null) {
			Date date = new Date();
			date.setTime(time);
			return date;
		}
		return null;
	}

	public String getRealizedInfo() {
		return prescriptions.rows.get(0).get("REALIZEDINFO").getString();
	}

	/**
	 * SCHEDULEDATE must be non-null, since unboxing a null value throws before the timing check.
	 */
	public Date getScheduleDate() {
		Long time = (Long) prescriptions.rows.get(0).get("SCHEDULEDATE").getValue();
		Date date = new Date();
		date.setTime(time);
		return date;
	}

	public Long getToleranceAfter() {
		return (Long) prescriptions.rows.get(0).get("TOLERANCEAFTER").getValue();
	}

	public Long getToleranceBefore() {
		return (Long) prescriptions.rows.get(0).get("TOLERANCEBEFORE").getValue();
	}

	/**
	 * Same value as `getTimingStatus`; `save` uses it to recompute the status at the moment of
	 * saving.
	 */
	public int getTiming() {
		return getTimingStatus();
	}

	/**
	 * -1 while the screen is open, 0 after back, 1 after a committed save.
	 */
	public int getSaveResult() {
		return saveResult;
	}

	@Override
	public void onCalendarChanged(CalendarField field) {
		// Any date change runs this. A conclusion date clears realization, so
		// `buildScheduleUpdateRows` then uses the conclusion time as REALIZEDDATE. With no
		// conclusion date, realization resets to now.
		if (endDateField.getDate() != null) {
			realizationDateField.setDate(null);
		} else {
			Date date = new Date();
			realizationDateField.setDate(date);
		}
	}

}
