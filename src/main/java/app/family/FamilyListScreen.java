/*
 * Shows a list of family occurrence records for the session's admission, fetched from a remote
 * service for a date range, and lets the user search, register or edit them. The constructor
 * builds the layout and then runs a default search covering one month back to the end of today.
 * search builds a one-row filter, fetchOccurrences shows a loading view and hands it to
 * sendRequest, and the callback rebuilds the occurrences list and redraws it as cards through
 * refreshList. Each card and the register button open a FamilyPanel whose back action redraws this
 * screen. The occurrences list and the current listPanel are shared by the fetch callback, the
 * panel back actions and refreshList.
 */
package app.family;

import api.DataField;
import api.RecordSet;
import api.Record;
import api.ServiceCallback;
import api.ServiceError;
import api.Session2;

import app.admission.StatusPanel;
import app.model.ComponentFactory;
import app.model.ComponentFactory2;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;

import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;

import ui.Button2;
import ui.Stroke;

import toast.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The fields searchButton and listPanel must exist before any fetch runs, because
 * fetchOccurrences, showLoading and refreshList dereference them.
 */
public class FamilyListScreen extends StatusPanel {
	
	public static String TITLE = "IwFamily (Lista Registros)";

	private Button2 searchButton;
	private Button2 helpButton;
	private Button2 registerButton;
	private Button2 menuButton;

	/**
	 * The constructor replaces this default instance with the factory it is given.
	 */
	ComponentFactory2 componentFactory = new ComponentFactory2();
	Session2 serverConnection = null;

	/**
	 * Passed unchanged to every FamilyPanel and FamilyExceptionRecord this screen creates.
	 */
	HashMap<String, Object> session = null;
	
	/**
	 * showLoading swaps in a new panel and reassigns this field, so refreshList always fills
	 * whichever panel currently sits at "Center".
	 */
	private ui.Panel listPanel = null;
	
	/**
	 * Replaced by a new list on each successful fetch and appended to when a newly registered
	 * family is sent, so registered entries last only until the next search.
	 */
	private java.util.ArrayList<FamilyExceptionRecord> occurrences = new java.util.ArrayList<FamilyExceptionRecord>();
	
	public FamilyListScreen(Session2 serverConnection,ComponentFactory2 componentFactory, HashMap<String, Object> session) {
		Bb(TITLE);

		
		this.serverConnection = serverConnection;
		this.componentFactory = componentFactory;
		this.session = session;
		
		IwMobileApp.getInstance().showDebugMenu(this, IwMobileApp.getInstance().DEBUG);

		b9(false);
		
		// buildLayout must run before loadDefaultPeriod: the default search reaches
		// fetchOccurrences, which uses searchButton and listPanel, both created inside
		// buildLayout.
		setupListeners();
		buildLayout();
		loadDefaultPeriod();
				
	}
	

	private ui.Panel buildToolbar() {
		ui.Panel panel = new ui.Panel(new layouts.GridLayout(1, 4));
		panel.l1().d1(10, 10, 10, 10);
		menuButton = createMenuButton();
		searchButton = createSearchButton();
		registerButton = createRegisterButton();
		helpButton = createHelpButton();
		panel.i7(menuButton);
		panel.i7(searchButton);
		panel.i7(registerButton);
		panel.i7(helpButton);
		
		
		return panel;
	}
	
	/**
	 * Follows the same setup as the other three button creators; it differs in label, glyph, the
	 * unpressed C0 color (Colors.d rather than Colors.a) and the extra l1().l0(4) call.
	 */
	private Button2 createHelpButton() {
		styles.Style style = styles.StyleFactory.j().g("Button");
		style.C0(ColorPalette.colorForestGreen);
		style.Q0(ColorPalette.colorForestGreen);
		style.l0(4);
		ui.Icon icon = ui.IconFactory.m0('\ue8fd', style).c0(100);

		Button2 button = new Button2("Ajuda", icon);
		button.l1().l0(4);
		button.K7(2);

		styles.Style buttonRowStyle = button.A2();
		buttonRowStyle.S0(ui.Font.B(64, 0, 8));
		buttonRowStyle.Q0(ColorPalette.colorForestGreen);
		buttonRowStyle.C0(graphics.Colors.d);
		
		styles.Style buttonRowStylePRESSED = button.f2();
		buttonRowStylePRESSED.S0(ui.Font.B(64, 0, 8));
		buttonRowStylePRESSED.Q0(graphics.Colors.a);
		buttonRowStylePRESSED.C0(graphics.Colors.a);
		
		button.i0(new events.ActionListener(){
			@Override
			public void actionPerformed(events.ActionEvent event) {
				showHelp();
			}
		});
		return button;
	}
	
	private Button2 createMenuButton() {

		styles.Style style = styles.StyleFactory.j().g("Button");
		style.C0(ColorPalette.colorForestGreen);
		style.Q0(ColorPalette.colorForestGreen);
		style.l0(4);
		ui.Icon icon = ui.IconFactory.m0('\ue88a', style).c0(100);


		Button2 button = new Button2("Menu", icon);

		button.K7(2);

		styles.Style buttonRowStyle = button.A2();
		buttonRowStyle.S0(ui.Font.B(64, 0, 8));
		buttonRowStyle.Q0(ColorPalette.colorForestGreen);
		buttonRowStyle.C0(graphics.Colors.a);
		
		styles.Style buttonRowStylePRESSED = button.f2();
		buttonRowStylePRESSED.S0(ui.Font.B(64, 0, 8));
		buttonRowStylePRESSED.Q0(graphics.Colors.a);
		buttonRowStylePRESSED.C0(graphics.Colors.a);

		button.i0(new events.ActionListener() {
			@Override
			public void actionPerformed(events.ActionEvent event) {
				goBack();
			}
		});
		return button;
	}

	private Button2 createRegisterButton() {

		styles.Style style = styles.StyleFactory.j().g("Button");
		style.C0(ColorPalette.colorForestGreen);
		style.Q0(ColorPalette.colorForestGreen);
		style.l0(4);
		ui.Icon icon = ui.IconFactory.m0('\ue89c', style).c0(100);

		Button2 button = new Button2("Registrar", icon);

		button.K7(2);

		styles.Style buttonRowStyle = button.A2();
		buttonRowStyle.S0(ui.Font.B(64, 0, 8));
		buttonRowStyle.Q0(ColorPalette.colorForestGreen);
		buttonRowStyle.C0(graphics.Colors.a);
		
		styles.Style buttonRowStylePRESSED = button.f2();
		buttonRowStylePRESSED.S0(ui.Font.B(64, 0, 8));
		buttonRowStylePRESSED.Q0(graphics.Colors.a);
		buttonRowStylePRESSED.C0(graphics.Colors.a);
		

		button.i0(new events.ActionListener() {
			@Override
			public void actionPerformed(events.ActionEvent event) {
				// A null occurrence opens the panel for a new record rather than an existing one.
				final FamilyPanel familyPanel = new FamilyPanel(serverConnection, componentFactory, session, null);
				familyPanel.kb(new ui.Action(translate("TT_Back")) {
					@Override
					public void g(events.ActionEvent event) {
						FamilyListScreen.this.Kb();

						// Only a sent panel adds its family; leaving without sending redraws
						// nothing and keeps the list as it was.
						if (familyPanel.isSent()) {
							occurrences.add(familyPanel.getFamily());
							refreshList();
						}
					}
				});
				familyPanel.setCloseListener(U9());
				familyPanel.Ib();
			}
		});
		return button;
	}

	private Button2 createSearchButton() {

		styles.Style style = styles.StyleFactory.j().g("Button");
		style.C0(ColorPalette.colorForestGreen);
		style.Q0(ColorPalette.colorForestGreen);
		style.l0(4);
		ui.Icon icon = ui.IconFactory.m0('\ue8b6', style).c0(100);

		Button2 button = new Button2("Pesquisar", icon);

		button.K7(2);



		styles.Style buttonRowStyle = button.A2();
		buttonRowStyle.S0(ui.Font.B(64, 0, 8));
		buttonRowStyle.Q0(ColorPalette.colorForestGreen);
		buttonRowStyle.C0(graphics.Colors.a);
		
		styles.Style buttonRowStylePRESSED = button.f2();
		buttonRowStylePRESSED.S0(ui.Font.B(64, 0, 8));
		buttonRowStylePRESSED.Q0(graphics.Colors.a);
		buttonRowStylePRESSED.C0(graphics.Colors.a);
		

		button.i0(new events.ActionListener() {
			@Override
			public void actionPerformed(events.ActionEvent event) {
				search(false);
			}
		});
		return button;
	}


	private void buildLayout() {
		ui.Panel panel = Y9();
		panel.V8(new layouts.BorderLayout());
		listPanel = createCenterPanel();
		panel.j7("North", componentFactory.createIcon(FamilyInfoScreen.getLogo()));
		panel.j7("Center", listPanel);
		panel.j7("South", buildToolbar());
	}

	private void goBack() {
		U9().g(null);
	}

	/**
	 * bDefault true skips the dialog and searches the default range; false opens DateRangePanel
	 * pre-filled with that same range. Both paths send an identical filter shape: IDADMISSION,
	 * FAMILY fixed at 1, DATECOLUMN "EventDate", STARTDATE and ENDDATE.
	 */
	private void search(boolean bDefault) {

		try{
			final Long ID_ADMISSION = serverConnection.getAdmissionId();


			// Run on 15 March at 10:30, this gives a start of 15 February 00:00:00.000 and an end
			// of 15 March 23:59:59. Calendar.add clamps the day, so 31 March yields the last day
			// of February.
			Calendar calendarLastMonth = Calendar.getInstance();
			calendarLastMonth.add(Calendar.MONTH, -1);
			calendarLastMonth.set(Calendar.HOUR_OF_DAY, 0);
			calendarLastMonth.set(Calendar.MINUTE, 0);
			calendarLastMonth.set(Calendar.SECOND, 0);
			calendarLastMonth.set(Calendar.MILLISECOND, 0);

			Calendar calendarNow = Calendar.getInstance();
			// Milliseconds are left at the current value here, unlike the start date, so the end
			// falls within the final second of today.
			calendarNow.set(Calendar.HOUR_OF_DAY, 23);
			calendarNow.set(Calendar.MINUTE, 59);
			calendarNow.set(Calendar.SECOND, 59);


			if (bDefault) {

				RecordSet filter = new RecordSet();

				Record row = new Record();

				// If any field cannot be built, the method returns without fetching, so no loading
				// view or request happens.
				try {
					DataField admission = new DataField("IDADMISSION", "Long", ID_ADMISSION);
					row.add(admission);
					DataField family = new DataField("FAMILY", "Integer", Integer.valueOf(1));
					row.add(family);
					DataField datepreference = new DataField("DATECOLUMN", "String", "EventDate");
					row.add(datepreference);
					DataField startdate = new DataField("STARTDATE", "Date", calendarLastMonth.getTime());
					row.add(startdate);
					DataField enddate = new DataField("ENDDATE", "Date", calendarNow.getTime());
					row.add(enddate);
					filter.add(row);
				} catch (Exception ex) {

					return;
				}

				fetchOccurrences(filter);



			} else  {
				DateRangePanel dateRangePanel = new DateRangePanel(serverConnection, "Pesquisar", componentFactory);
				dateRangePanel.setStartDate(calendarLastMonth.getTime());
				dateRangePanel.setEndDate(calendarNow.getTime());

				// The dialog is expected to block until closed, since its result and dates are
				// read right after.
				dateRangePanel.Ib();
				// -1 means the dialog was cancelled
				if (dateRangePanel.getResult() != -1) {
					Date startDate = dateRangePanel.getStartDate();

					Date endDate = dateRangePanel.getEndDate();

					Record row = new Record();

					DataField admission = new DataField("IDADMISSION", "Long", ID_ADMISSION);
					row.add(admission);
					DataField family = new DataField("FAMILY", "Integer", Integer.valueOf(1));
					row.add(family);
					DataField datepreference = new DataField("DATECOLUMN", "String", "EventDate");
					row.add(datepreference);
					DataField startColumn = new DataField("STARTDATE", "Date", startDate);
					row.add(startColumn);
					DataField endColumn = new DataField("ENDDATE", "Date", endDate);
					row.add(endColumn);

					RecordSet filter = new RecordSet();
					filter.add(row);
					fetchOccurrences(filter);

				}
			}

		} catch (Exception ex ){

		}

	}

	private void loadDefaultPeriod() {
		search(true);
	}

  private void setupListeners() {
  }
	
	private void refreshList() {

		// Reapplies the same B8, style and b9 calls that createCenterPanel uses, then adds one
		// card per occurrence in list order. An empty list leaves only the styled empty panel.
		listPanel.B8();
		listPanel.v2().C0(graphics.Colors.a);
		listPanel.v2().I0(150);
		listPanel.b9(true);

		if (!occurrences.isEmpty()) {
			for (FamilyExceptionRecord occurrence : occurrences) {
				widgets.SelectableRow row = createOccurrenceCard(occurrence);
				listPanel.i7(row);
				row.Q7();
				row.o();
			}
		}

		Y9().Q7();
		Y9().o();
	}
	

	private void fetchOccurrences(RecordSet filter) {

		// Every path through both methods calls searchButton.B5(true) and refreshList, balancing
		// the B5(false) made before the request.
		final ServiceCallback<Map<String, RecordSet>> callback = new ServiceCallback<Map<String, RecordSet>>() {
			@Override
			public void onFailure(ServiceError error) {
				MessageBox.show(MessageType.ATTENTION, DialogOptions.OK, ComponentFactory.errorMessage(error));
				searchButton.B5(true);
				refreshList();
			}
			@Override
			public void onSuccess(Map<String, RecordSet> result) {
				// A missing "rsResult" entry arrives as null, which fillOccurrences treats like an
				// empty result.
				RecordSet rsResult = result.get("rsResult");
				try {
					fillOccurrences(rsResult);
				} catch (Exception ex) {
					MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha na consulta de ocorr\u00eancias");
				}
				searchButton.B5(true);
				onFetchDone();

				// An empty result shows both the information box from fillOccurrences and this
				// toast. Toast failures are ignored so the list is still redrawn.
				if(occurrences.size() == 0) {
					try {
						Toast.make(IwMobileApp.getInstance().getPayload(), IwMobileApp.getInstance().translate("TT_Msg_No_Records"), 0).show();
					} catch (Exception ex) {
						//nothing
					}
				}
				refreshList();

			}
		};
		
		// Called before the request is sent, so that B5(true) in the callback or in the
		// sendRequest catch restores the button.
		searchButton.B5(false);
		
		showLoading();

		try {
			Toast.make(IwMobileApp.getInstance().getPayload(), "Buscando Dados Servidor ...", 1).show();
		} catch (Exception ex) {
			//nothing
		}
		sendRequest(callback, filter);
	}
	
	private void showHelp() {
		ui.Panel panel = new ui.Panel(layouts.BoxLayout.u());

		styles.Style style = styles.StyleFactory.j().g("Button");
		style.C0(graphics.Colors.d);
		style.Q0(ColorPalette.colorForestGreen);
		style.I0(0);
		ui.Icon icon = ui.IconFactory.m0('\ue8b6', style).c0(100);
		
		styles.Style style1 = styles.StyleFactory.j().g("Button");
		style1.C0(graphics.Colors.d);
		style1.Q0(ColorPalette.colorForestGreen);
		style1.I0(0);
		ui.Icon icon1 = ui.IconFactory.m0('\ue89c', style1).c0(100);

		styles.Style style3 = styles.StyleFactory.j().g("Button");
		style3.Q0(ColorPalette.colorSteelBlue);
		style3.C0(graphics.Colors.d);
		style3.I0(255);
		ui.IconFactory iconSentOpen = ui.IconFactory.m0('\ue86c', style3);
		panel.i7(componentFactory.createIconLabel(icon, "Pesquisa"));
		panel.i7(componentFactory.createIconLabel(icon1, "Novo registro"));
		panel.i7(componentFactory.createIconLabel( iconSentOpen, "Resposta enviada"));

		ui.Dialogs.Cc("Ajuda", panel, new ui.Action("Ok"));
	}

	private void showLoading() {
		InputStream is;
		try {
			listPanel.B8();
			// The old panel gets B8 and is then replaced, so the loading animation occupies
			// "Center" until refreshList fills this new panel. If the GIF cannot be read, the
			// empty new panel stays in place.
			listPanel = new ui.Panel(new layouts.BoxLayout(2));
			Y9().j7("Center", listPanel);
			Y9().Q7();
			is = ui.Application.f0().m0(ui.Screen.class, "/Running.gif");
			listPanel.i7(layouts.BoxLayout.n(new Button2(" "),new widgets.GifPanel(util.IOUtils.i0(is, (int)(1177720F * 1)))));
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}
		Q7();
	}
	private void onFetchDone() {}
	
	private void fillOccurrences(RecordSet records) throws Exception {

		// The list is replaced before filling. If constructing a record throws, the rows added so
		// far remain and the caller shows an error.
		occurrences = new java.util.ArrayList<FamilyExceptionRecord>();
		if(records == null || records.records.size() == 0) {
			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "N\u00e3o foram encontradas ocorr\u00eancias para o per\u00edodo especificado");
		} else {
			for (Record record : records.records) {
				// Each FamilyExceptionRecord receives its own one-row RecordSet rather than the
				// whole result.
				RecordSet singleRecord = new RecordSet();
				singleRecord.add(record);
				FamilyExceptionRecord occurrence = new FamilyExceptionRecord(serverConnection, componentFactory, singleRecord, session);
				occurrences.add(occurrence);
			}
		}
	}
	
	private ui.Panel createCenterPanel() {
		ui.Panel listPanel = new ui.Panel(new layouts.BoxLayout(2));
		listPanel.b9(true);
		listPanel.v2().C0(graphics.Colors.a);
		listPanel.v2().I0(150);
		return listPanel;
	}

	private widgets.SelectableRow createOccurrenceCard(FamilyExceptionRecord occurrence) {
		widgets.SelectableRow row = new widgets.SelectableRow();

		styles.Style rowStyle = row.l1();
		Stroke border = new Stroke(2.0F, 2, 0, 1.0F);
		rowStyle.K0(styles.RoundRectBorder.J0().W0(0).X0(10).V0(border));
		rowStyle.G1((byte) 2);
		rowStyle.w1(1, 1, 1, 1);
		rowStyle.d1(5, 5, 1, 1);
		rowStyle.S0(ui.Font.B(64, 1, 0));
		rowStyle.C0(ColorPalette.colorCardText);
		rowStyle.Q0(graphics.Colors.d);
		rowStyle.I0(150);

		// The card body is the occurrence's own collapsed view; this method only adds the border,
		// padding, font and colors around it.
		row.e7("Center", occurrence.buildCollapsedPanel());

		// The lambda captures this occurrence, so each card opens the editor for its own record.
		row.t(event -> editOccurrence(occurrence));//EDITAR CARD CLICADO

		return row;
	}

	private void editOccurrence(FamilyExceptionRecord occurrence) {
		final FamilyPanel familyPanel = new FamilyPanel(serverConnection, componentFactory, session, occurrence);
		// Unlike the register flow, nothing is appended on return; the same occurrence object is
		// redrawn as it now stands.
		familyPanel.kb(new ui.Action(translate("TT_Back")) {
			@Override
			public void g(events.ActionEvent event) {
				refreshList();
				FamilyListScreen.this.Kb();
			}
		});
		familyPanel.setCloseListener(U9());
		familyPanel.Ib();
	}

	/**
	 * rsInput is sent empty and the filter goes under rsFilter. The callback reads the answer
	 * under "rsResult". Exceptions thrown by the call show an error and redraw the list.
	 */
	public void sendRequest(ServiceCallback request, RecordSet filter) {
		try{
			HashMap<String, Object> hashMap = new HashMap<String, Object>();
			RecordSet recordSet = new RecordSet();
			hashMap.put("rsInput", recordSet);
			hashMap.put("rsFilter", filter);
			// The callback handed over here is the one built in fetchOccurrences. Exceptions
			// thrown synchronously by call are handled in the catch below instead of reaching that
			// callback.
			serverConnection.call("BOGetCapExec", "NetGetExeCareProgram", "GetException", hashMap, request);
		} catch (Exception ex ){
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha na consulta de ocorr\u00eancias");
			searchButton.B5(true);
			refreshList();
		}
	}
}
