/*
 * Dialog that lets the user pick one item of a named constant. While the components are built,
 * loadTranslations queries the server twice: first for the constant's ID, then for its translated
 * items. It fills the picker's item list and a map from translation text to KeyIndex. The confirm
 * and cancel buttons record 1 or 0 in result before calling E9. Callers then read getResult and
 * getSelectedIndex.
 */
package app.pdf;

import java.util.ArrayList;
import java.util.Iterator;

public class ConstantDialog extends app.admission.BaseScreen {

	picker.DatePicker constantField;
	ui.Button confirmButton;
	ui.Button cancelButton;

	/**
	 * 0 after cancel and 1 after confirm; stays 0 if neither button was pressed.
	 */
	private int result = 0;
	String constantName;
	int selectedId = -1;
	api.Session2 server;
	/**
	 * Maps each translation text to its KeyIndex. When two items share the same text, the later
	 * KeyIndex wins.
	 */
	private java.util.HashMap indices = new java.util.HashMap();
	/**
	 * Kept in the same order as the picker's items, so a picker position can be turned back into
	 * its text.
	 */
	private String[] translations = new String[0];

	private ui.Button createCancelButton() {
		final ui.Button button = new ui.Button(translate("TT_Cancel"));
		button.t(new events.ActionListener() {
			@Override
			public void actionPerformed(events.ActionEvent e) {

				result = 0;
				E9();

			}
		});
		return button;
	}

	private ui.Button createConfirmButton() {
		final ui.Button button = new ui.Button(translate("TT_Confirm"));
		button.t(new events.ActionListener() {
			@Override
			public void actionPerformed(events.ActionEvent e) {

				result = 1;
				E9();

			}
		});
		return button;
	}

	private picker.DatePicker createConstantField() {

		String[] itens = loadTranslations();
		translations = itens;
		final picker.DatePicker input = new picker.DatePicker();
		input.v2().S0(ui.Font.B(64, 0, 0));
		input.m9(itens);

		input.l1().w1(1, 1, 1, 1);

		// Any exception thrown by k9 for selectedId is swallowed, and the field is returned
		// anyway.
		try {
			input.k9(selectedId);
		} catch (Exception e) {
		}
		return input;
	}

	/**
	 * Replaces indices on every call. Returns an empty array when either lookup finds no rows or
	 * any call throws; a thrown error also shows an Alert dialog with its message.
	 */
	private String[] loadTranslations() {
		try {

			api.RecordSet rs;

			indices = new java.util.HashMap();

			api.Record rec = new api.Record();
			rec.addField(new api.DataField("NAME", "String",
					constantName));
			api.RecordSet filterRS = new api.RecordSet();
			filterRS.addRecord(rec);

			// look up the constant's id
			api.RecordSet inputRS = new api.RecordSet();
			java.util.Map params = new java.util.HashMap();

			params.put("rsInput", inputRS);
			params.put("rsFilter", filterRS);
			params.put("TableName", "IfrConstant");
			params.put("OrderBy", "ID");
			params.put("Security", new Integer(0));
			// Only the first row, ordered by ID, supplies the constant's ID.
			if ((rs = (api.RecordSet) (server.execute("BOGetDpcExec",
					"MtsGetExeDpcTable", "GetRecord", params).get(
					"rsResult"))) != null
					&& rs.records.size() > 0) {
				api.Record row = (api.Record) rs.records.get(0);
				Long id = (Long) ((api.DataField) row.getField("ID"))
						.getValue();

				rec = new api.Record();
				rec.addField(new api.DataField("IDCONSTANT", "Long", id));
				// Items are requested for the Português language only.
				rec
						.addField(new api.DataField("IDLANGUAGE", "String",
								"Português"));

				inputRS = new api.RecordSet();
				filterRS = new api.RecordSet();
				filterRS.addRecord(rec);

				params = new java.util.HashMap();
				params.put("rsInput", inputRS);
				params.put("rsFilter", filterRS);
				params.put("Security", new Integer(0));

				rs = (api.RecordSet) (server.execute("BOGetIfrConfig",
						"MtsGetCfgMessage", "GetConstantItem", params)
						.get("rsResult"));
				if (rs != null && rs.records.size() > 0) {
					ArrayList labels = new ArrayList();
					Iterator iterator = rs.records.iterator();
					while (iterator.hasNext()) {
						row = (api.Record) iterator.next();
						labels.add(((api.DataField) row
								.getField("Translation")).asString());
						indices.put(((api.DataField) row
								.getField("Translation")).asString(),
								(Integer) ((api.DataField) row
										.getField("KeyIndex")).getValue());
					}
					return (String[]) labels
							.toArray(new String[labels.size()]);

				} else {
					return new String[0];
				}
			} else
				return new String[0];

		} catch (Exception e) {
			ui.Dialogs.Kc("Alert", e.getMessage(), "OK", null);
			return new String[0];
		}
	}

	private void buildLayout() {

		ui.Panel rowPanel = new ui.Panel(
				new layouts.FlowLayout());
		rowPanel.i7(confirmButton);
		rowPanel.i7(cancelButton);

		Y9().V8(new layouts.BoxLayout(2));
		Y9().i7(constantField);
		Y9().i7(rowPanel);
	}

	private void initHandlers() {

	}

	private void initComponents() {
		constantField = createConstantField();
		confirmButton = createConfirmButton();
		cancelButton = createCancelButton();
	}

	/**
	 * server, constantName and selectedId must be set before initComponents, because
	 * createConstantField reads them through loadTranslations.
	 */
	public ConstantDialog(api.Session2 server, String title,
			String constantName, int selectedId) {

		this.server = server;
		Bb(title);
		this.constantName = constantName;
		this.selectedId = selectedId;
		initComponents();
		buildLayout();
		initHandlers();

	}

	/**
	 * Turns the picker's U8 position into the item's KeyIndex. If the position is out of range or
	 * has no mapping, the raw position is returned. With translations ["A","B"] and indices {A=10,
	 * B=20}, position 1 gives 20 and -1 gives -1.
	 */
	public int getSelectedIndex() {

		int pos = constantField.U8();
		if (pos >= 0 && pos < translations.length
				&& indices.get(translations[pos]) != null) {
			return ((Integer) indices.get(translations[pos])).intValue();
		}
		return pos;

	}

	public int getResult() {

		return result;
	}

}
