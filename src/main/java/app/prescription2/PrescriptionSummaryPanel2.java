/*
 * Renders one medication group once, in the constructor, as a vertical stack of text rows. The
 * title holds the item number, the medicament type name and the state. Each record then adds a
 * name line and an optional dose line, and a last line shows validity taken from the first record.
 * isReadOnly scans the same records for the ANTIMICROBIAL flag.
 */
package app.prescription2;

import api.DataField;
import api.Record;
import api.Session2;
import app.model.CacheManager;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import graphics.Colors;
import java.util.Date;
import layouts.BoxLayout;
import ui.Button2;
import ui.Panel;

/**
 * One medication group of the prescription editor (the missing ItemEditorPanel /
 * PrescriptionSummaryPanel2): item number and medicament type, then one line per record with the
 * medicament or instructions, dose, frequency and validity; suspended or altered items say so.
 */
public class PrescriptionSummaryPanel2 extends Panel {
	private final Session2 session;
	private final FormConfig prescription;
	private final FormConfig.MedicationGroup group;

	public PrescriptionSummaryPanel2(Session2 session, FormConfig prescription, FormConfig.MedicationGroup group) {
		super(BoxLayout.vertical());
		this.session = session;
		this.prescription = prescription;
		this.group = group;
		build();
	}

	private void build() {
		String type = CacheManager.getConstantValue(session, "K_CAP_MEDICAMENT_TYPE", group.getType());
		// State 1 reads as suspended, 3 as altered and 4 as added; any other state adds nothing.
		String state = group.getState() == 1 ? " (suspenso)" : group.getState() == 3 ? " (alterado)"
				: group.getState() == 4 ? " (adicionado)" : "";
		Button2 title = new Button2("Item " + group.getItemNumber() + " - " + (type == null ? "" : type) + state
				+ (group.isChanged() ? " *" : ""));
		// A suspended group gets a gray title; every other state gets red.
		title.getAllStyles().setFgColor(group.getState() == 1 ? Colors.gray : ColorPalette.colorRed);
		add(title);
		for (Record r : group.getItems().records) {
			String name = text(r, "SCMEDICAMENTNAME");
			// A record without a medicament name shows its INSTRUCTIONS instead, or an empty line
			// when both are missing.
			if (name.length() == 0) {
				name = text(r, "INSTRUCTIONS");
			}
			add(new Button2(name));
			StringBuilder dose = new StringBuilder();
			if (text(r, "QUANTITY").length() > 0) {
				// With QUANTITY 2, MU "cp" and FREQUENCYNAME "8/8h" this builds "Qtd: 2 cp  8/8h";
				// with neither quantity nor frequency, no dose line is added.
				dose.append("Qtd: ").append(text(r, "QUANTITY")).append(" ").append(text(r, "MU"));
			}
			if (text(r, "FREQUENCYNAME").length() > 0) {
				dose.append("  ").append(text(r, "FREQUENCYNAME"));
			}
			if (dose.length() > 0) {
				add(new Button2(dose.toString()));
			}
		}
		// Validity comes only from the first record, and a group with no records gets no validity
		// line.
		Record first = group.getItems().records.isEmpty() ? null : group.getItems().records.get(0);
		if (first != null) {
			add(new Button2("De " + text(first, "STARTDATE") + " até " + text(first, "ENDDATE")));
		}
	}

	private static String text(Record r, String name) {
		DataField f = r.getField(name);
		// Missing fields and null values read as an empty string, which the callers test with
		// length() == 0.
		if (f == null || f.getValue() == null) {
			return "";
		}
		return f.getValue() instanceof Date ? IwMobileApp.getInstance().formatDateTime((Date) f.getValue()) : f.getValue().toString();
	}

	/** The group shown. */
	public FormConfig.MedicationGroup getItem() {
		return group;
	}

	public int getItemNumber() {
		return group.getItemNumber();
	}

	/** The group's records, for reordering. */
	public FormConfig.MedicationGroup getTable() {
		return group;
	}

	/** An antimicrobial item: its change or suspension may need a justification. */
	public boolean isReadOnly() {
		for (Record r : group.getItems().records) {
			DataField f = r.getField("ANTIMICROBIAL");
			// Expects ANTIMICROBIAL to hold a Number; the first record whose value is 1 ends the
			// scan with true.
			if (f != null && f.getValue() != null && ((Number) f.getValue()).intValue() == 1) {
				return true;
			}
		}
		return false;
	}
}
