/*
 * Lists reports fetched from the app's active ApiClient and opens an action chooser when a row is
 * selected. The constructor creates the table and search button, lays them out, and starts a load.
 * That order matters because loadReports deactivates searchButton, which must already exist.
 * loadReports calls refreshAsync, and its callback reactivates the search button on either
 * outcome; on success it also rebuilds the table model from the rsReports record set. Selecting a
 * row prints its id and shows a fresh ReportActionDialog, which holds the chosen action in
 * selectedAction.
 */
package app.admission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import api.ApiClient;
import api.Record;
import api.RecordSet;
import api.ServiceCallback;
import api.ServiceError;
import toast.Toast;
import app.pdf.StyledButton;
import ui.Button;
import ui.Dialogs;
import ui.Icon;
import ui.Button;
import ui.ButtonGroup;
import ui.Button2;
import app.ui.ImageFactory;
import ui.Panel;
import app.ui.RemoteImage;
import events.ActionEvent;
import events.ActionListener;
import layouts.BorderLayout;
import layouts.FlowLayout;
import layouts.GridLayout;
import app.ui.table.ListTableModel;
import app.table.DataTable;
import app.table.TableModel;
import com.iw.mobile.IwMobileApp;

public class ReportsDialog extends StatusPanel {

	private DataTable reportsTable;
	private StyledButton searchButton;

	private final String idKey = "idAdmission";
	private final String patientNameKey = "patientShortName";

	class ReportActionDialog extends BaseScreen {

		/**
		 * These are the action codes returned by getSelectedAction; selectedAction starts at -1,
		 * the cancel code.
		 */
		public final int actionCancel = -1;
		public final int actionExecute = 0;
		public final int actionViewLog = 1;
		private int selectedAction = -1;

		private final Button okButton;
		private final Button cancelButton;

		public ReportActionDialog() {
			super();
			setTitle(translate("TT_Choose_Admission_Selec_Action"));
			// -- UI Setup
			Panel actionPanel = createActionPanel();
			okButton = createOkButton();
			// OK stays disabled until one of the action buttons records a choice.
			okButton.setEnabled(false);
			cancelButton = createCancelButton();
			// ---
			Panel buttonsPanel = new Panel(new GridLayout(1, 2));
			buttonsPanel.add(cancelButton);
			buttonsPanel.add(okButton);

			// ---
			setLayout(new BorderLayout());
			addToRegion("Center", actionPanel);
			addToRegion("South", buttonsPanel);
		}

		private Button createCancelButton() {
			Button button = new Button(translate("TT_Cancel"));
			button.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent evt) {
					// Resets to -1 so a choice made earlier in this dialog is discarded on cancel.
					selectedAction = -1;
					setEnabled(false);
					dismiss();
				}
			});
			return button;
		}

		private Button createOkButton() {
			Button button = new Button(translate("TT_OK"));
			button.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent evt) {
					// Keeps whatever action was last chosen; OK can only be clicked after a choice
					// enables it.
					setEnabled(false);
					dismiss();
				}
			});
			return button;
		}

		private Panel createActionPanel() {

			Icon iconExec = IwMobileApp.getInstance().getResourceFor("iw02-icone-ficha_tecnica-on.png");
			Button buttonExecute = new Button(translate("TT_Execute_Report"), iconExec);
			buttonExecute.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent evt) {
					selectedAction = actionExecute;
					okButton.setEnabled(true);
				}
			});

			Icon iconViewLog = IwMobileApp.getInstance().getResourceFor("iw02-icone-ficha_tecnica-on.png");
			Button buttonViewLog = new Button(translate("TT_View_Report_log"), iconViewLog);
			buttonViewLog.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent evt) {
					selectedAction = actionViewLog;
					okButton.setEnabled(true);
				}
			});
			final Button buttonCancel = new Button(translate("TT_Cancel"), null);
			buttonCancel.getStyle().setPadding(4);
			buttonCancel.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent evt) {
					selectedAction = actionCancel;
					okButton.setEnabled(true);
				}
			});
			// --- Group Button
			ButtonGroup actionGroup = new ButtonGroup();
			actionGroup.add(buttonExecute);
			actionGroup.add(buttonViewLog);

			// --- Panel ---
			Panel actionPanel = new Panel(new GridLayout(3, 1));
			actionPanel.add(buttonExecute);
			actionPanel.add(buttonViewLog);
			// An empty Button2 fills the third of the three grid slots.
			actionPanel.add(new Button2());
			return actionPanel;
		}

		public int getSelectedAction() {
			return selectedAction;
		}
	}

	public ReportsDialog() {
		super();
		setOpaque(false);
		// ---
		setTitle(translate("TT_My_Reports"));
		// UI Setup
		initComponents();
		layoutComponents();
		loadReports();
	}

	private TableModel buildReportItems(Map<String, RecordSet> results) {

		// One RemoteImage is built here and shared by every row map.
		Icon resImg = IwMobileApp.getInstance().getResourceFor("lupa4.png");
		final RemoteImage imgCache = RemoteImage.create(
				ImageFactory.createImage(resImg, true),
				"imgCache",
				"http://localhost:8080/MobileRestAPI/ws/medicalRecord/getImage/1",
				RemoteImage.DEFAULT_MODE);

		// The map must hold an rsReports entry, since its records list is read without a null
		// check.
		RecordSet activeRS = results.get("rsReports");

		if (activeRS.records.isEmpty()) {
			try {
				// Any exception from the toast is swallowed, so an empty record set still yields
				// an empty model.
				Toast.makeText(IwMobileApp.getInstance().getPayload(), "TT_Msg_No_Reports", 0);
			} catch (Exception e) {
				// Do nothing
			}
		}
		ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		for (final Record record : activeRS.records) {

			// A null id becomes an empty string and any other id is trimmed, e.g. " 42 " becomes
			// "42"; the name gets the same treatment.
			String idReport = record.getField("ID").getString();
			if (idReport == null) {
				idReport = "";
			} else {
				idReport = idReport.trim();
			}

			String patientName = record.getField("NAME").getString();
			if (patientName == null) {
				patientName = "";
			} else {
				patientName = patientName.trim();
			}

			HashMap<String, Object> item = new HashMap<String, Object>();
			// Line1 shows the name and Line2 the id; the same values are repeated under idKey and
			// patientNameKey, and the selection listener reads idKey back.
			item.put("icon_URLImage", imgCache);
			item.put("Line1", patientName);
			item.put("Line2", idReport);
			item.put(idKey, idReport);
			item.put(patientNameKey, patientName);
			items.add(item);

		}
		// One row per record, in record-set order.
		return new ListTableModel<HashMap<String, Object>>(items);
	}

	private StyledButton createSearchButton() {

		Icon searchIcon = IwMobileApp.getInstance().getResourceFor("iw02-icone-pesquisar-on.png");
		StyledButton button = new StyledButton();
		button.setIcon(searchIcon);
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// Reloads the whole list; loadReports deactivates this button until the callback
				// runs.
				loadReports();
			}
		});
		return button;
	}

	private DataTable createReportsTable() {
		DataTable table = new DataTable();
		// Starts with an empty model so the table is valid before the first load finishes.
		table.setModel(new ListTableModel<HashMap<String, Object>>());
		table.addActionListener(new ActionListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void actionPerformed(ActionEvent evt) {
				DataTable widget = (DataTable) evt.getSource();
				TableModel model = widget.getModel();
				// Relies on every row being a HashMap as built by buildReportItems.
				HashMap<String, Object> data = (HashMap<String, Object>) model.getRow(model.getSelectedIndex());
				System.out.println("idReport Selected: " + data.get(idKey));
				// A new chooser dialog is built for each selection.
				ReportActionDialog actionDlg = new ReportActionDialog();
				actionDlg.show();
				actionDlg.getSelectedAction();
			}
		});
		return table;
	}

	private void layoutComponents() {
		Panel contentPane = getContentPanel();
		contentPane.setLayout(new BorderLayout());

		contentPane.addToRegion("Center", reportsTable);

		// Row 1: Buttons
		Panel buttonPanel = new Panel(new FlowLayout());
		buttonPanel.add(searchButton);
		contentPane.addToRegion("South", buttonPanel);
	}

	private void loadReports() {
		ApiClient api = IwMobileApp.getInstance().getActiveService();

		// Both paths reactivate searchButton, pairing with the setActive(false) call made before
		// the request.
		ServiceCallback serviceCallback = new ServiceCallback<Map<String, RecordSet>>() {

			@Override
			public void onError(ServiceError e) {
				Dialogs.showMessage("Alert", e.getMessage(), "OK", null);
				searchButton.setActive(true);
			}

			@Override
			public void onSuccess(Map<String, RecordSet> results) {
				TableModel model = buildReportItems(results);
				reportsTable.setModel(model);
				searchButton.setActive(true);
				// An empty result shows this dialog as well as the toast attempted in
				// buildReportItems.
				if(model.getRowCount()==0){
					Dialogs.showMessage("INFO",translate("TT_Msg_No_Reports"), "OK", null);
				}
			}

		};
		// ---
		this.searchButton.setActive(false);
		// The request is started before the progress toast; a failure to show the toast is ignored
		// and does not affect the request.
		api.refreshAsync(serviceCallback);
		try {
			Toast.makeText(IwMobileApp.getInstance().getPayload(), "Buscando Dados Servidor ...", 1).show();
		} catch (Exception e) {
			// Do nothing
		}
	}

	private void initComponents() {
		reportsTable = createReportsTable();
		searchButton = createSearchButton();
	}
}
