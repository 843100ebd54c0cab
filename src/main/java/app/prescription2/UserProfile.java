/*
 * Lets the user pick a prescription model of one medicament type from CycleCache. The constructor
 * only builds the search field, the search button and a close button, so the list stays empty
 * until search runs. search rebuilds the list from the ids the cache returns for the type and the
 * typed text. A tap on a row or on close sets selectedItems and disposes the screen, so
 * getSelectedItems is read once the screen is gone.
 */
package app.prescription2;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.Session2;
import app.admission.BaseScreen;
import app.model.ComponentFactory;
import app.model.ComponentFactory2;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import com.iw.mobile.ColorPalette;
import events.ActionEvent;
import events.ActionListener;
import java.util.ArrayList;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import ui.Button;
import ui.Button2;
import ui.Panel;
import ui.TextField;
import widgets.SelectableRow;

/**
 * The standard forms (prescription models of the local cache, CycleCache / PrescriptionCache) of
 * one medicament type, searched by a part of their description; a tap picks the model, whose
 * records getSelectedItems then gives (null when the dialog was left).
 */
public class UserProfile extends BaseScreen {
	private final Session2 session;
	private final Integer medicamentType;
	private final TextField searchField = new TextField();
	private final Panel listPanel = new Panel(BoxLayout.vertical());
	/**
	 * Stays null until a model row is tapped; close sets it back to null.
	 */
	private RecordSet selectedItems = null;

	public UserProfile(Session2 session, String medicamentTypeName, Integer medicamentType, FormConfig prescription) {
		super("Formas padronizadas: " + medicamentTypeName);
		this.session = session;
		this.medicamentType = medicamentType;
		setLayout(new BorderLayout());
		Button search = new Button("Pesquisar");
		search.addActionListener(ForwardListener.create(this));
		Panel north = new Panel(new BorderLayout());
		north.add("Center", searchField);
		north.add("East", search);
		listPanel.setScrollableY(true);
		Button exit = new ComponentFactory2().createLabel(translate("TT_Close"));
		exit.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				selectedItems = null;
				dispose();
			}
		});
		Panel south = new Panel(new GridLayout(1, 1));
		south.add(exit);
		add("North", north);
		add("Center", listPanel);
		add("South", south);
	}

	/** "Pesquisar": lists the models whose description holds the typed text. */
	static void handleEvent(UserProfile profile, ActionEvent event) {
		profile.search();
	}

	private void search() {
		listPanel.removeAll();
		try {
			CycleCache cache = CycleCache.getInstance(session);
			// A null text becomes an empty key, and spaces at both ends are trimmed before the
			// cache lookup.
			String key = searchField.getText() == null ? "" : searchField.getText().trim();
			ArrayList<Integer> ids = cache.listIds(medicamentType, key);
			for (Integer id : ids) {
				final RecordSet model = cache.getPage(id);
				// An id whose page is null or holds no records gets no row.
				if (model == null || model.records.isEmpty()) {
					continue;
				}
				SelectableRow row = new SelectableRow();
				Panel text = new Panel(BoxLayout.vertical());
				Button2 title = new Button2("Modelo " + id);
				title.getAllStyles().setFgColor(ColorPalette.colorRed);
				text.add(title);
				for (Record r : model.records) {
					text.add(new Button2(describe(r)));
				}
				row.add("Center", text);
				row.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent evt) {
						// Keeps what copyRecordSet returns for the model, not the model itself.
						selectedItems = ComponentFactory.copyRecordSet(model);
						dispose();
					}
				});
				listPanel.add(row);
			}
			// The placeholder depends only on the id list: if ids came back but every page was
			// skipped, the list is left blank.
			if (ids.isEmpty()) {
				listPanel.add(new Button2("Nenhuma forma padronizada encontrada."));
			}
		} catch (Exception ex) {
			// Any exception ends the loop; rows already added stay, and revalidate still runs.
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Formas padronizadas: " + ex.getMessage());
		}
		revalidate();
	}

	private static String describe(Record r) {
		StringBuilder s = new StringBuilder();
		for (String name : new String[] {"SCMEDICAMENTNAME", "INSTRUCTIONS", "QUANTITY", "MU", "FREQUENCYNAME"}) {
			DataField f = r.getField(name);
			if (f != null && f.getValue() != null) {
				// Joins the present values with single spaces in the fixed order SCMEDICAMENTNAME,
				// INSTRUCTIONS, QUANTITY, MU, FREQUENCYNAME; a name "X", quantity 1 and MU "ml"
				// give "X 1 ml".
				s.append(s.length() > 0 ? " " : "").append(f.getValue());
			}
		}
		return s.toString();
	}

	/** The records of the chosen model, or null. */
	public RecordSet getSelectedItems() {
		return selectedItems;
	}
}
