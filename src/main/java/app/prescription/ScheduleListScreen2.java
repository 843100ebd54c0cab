/*
 * Shows a scrollable list of prescription schedule cells for yesterday, today and tomorrow, with a
 * pending-only toggle above and a five-button bar below. The constructor builds the buttons, lays
 * them out, hands the list panel to the Callback controller and starts it. Each show, toggle
 * change, filter change or search then calls loadActivities, which asks the controller for SQL,
 * runs it, skips rows that repeat a shown time slot and rebuilds the list. The filter screen's
 * choices become an SQL fragment kept in filterSql, which is also handed to each cell and detail
 * screen; filterActive decides whether reloads apply it.
 */
package app.prescription;

import api.Record;
import api.RecordSet;
import api.Session2;
import app.admission.StatusPanel;
import app.admission.TextEditPanel;
import app.model.DialogFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.SettingsHandler;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import config.CommonTransitions;
import events.ActionEvent;
import events.ActionListener;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.Border;
import styles.Style;
import styles.StyleFactory;
import ui.Action;
import ui.Application;
import ui.Font;
import ui.Button2;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import ui.Screen;
import util.DateUtils;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

public class ScheduleListScreen2 extends StatusPanel {
	private Button2         	helpButton;
	private Button2         	settingsButton;
	/**
	 * Created in createButtons so the settings button's listener has it when clicked; every click
	 * is forwarded to its command.
	 */
	private SettingsHandler 	settingsMenu;
	private Panel           	activityList;
	private Button2         	menuButton;
	private Button2         	searchButton;
	private Button2         	filterButton;
	/**
	 * Built lazily on the first filter click and reused afterwards, so its selections survive
	 * between visits.
	 */
	private ActivityFilterPanel filterScreen;
	
	/**
	 * True while filterSql holds at least one clause; onShow, the toggle and the return from a
	 * detail screen pass it to loadActivities so the filter stays in force.
	 */
	boolean 					filterActive = false;
	/**
	 * A series of " AND ..." clauses built from the filter screen; empty means no filter.
	 */
	private String 				filterSql = "";
	
	/**
	 * Header toggle whose selected state handleAction copies to the controller.
	 */
	DialogFactory.ToggleDialog  pendingOnlyCheck;
	
	private DialogFactory checkBoxFactory = new DialogFactory();
	
	/**
	 * Builds and runs the list query, holds the pending-only and filter settings and receives the
	 * list panel; every load goes through it.
	 */
	Callback controller;
	/**
	 * Run with a null event by the menu button, and passed on to the filter screen, each cell and
	 * each detail screen.
	 */
	private Action menuCommand;
	
	Session2 context;
	
	public ScheduleListScreen2(final Session2 context
		                        , final String schedIDs
		                        , final Callback prescripController
		                        , final Action mnuCommand) {
		super();
		
		// schedIDs is used only as the screen title.
		this.setTitle(schedIDs);
		this.context = context;
		
		this.controller = prescripController;
		this.menuCommand = mnuCommand;
		
		IwMobileApp.getInstance().showDebugMenu(this, 1);
		
		this.setTransitionIn(CommonTransitions.defaults());
		this.setTransitionOut(CommonTransitions.defaults());
		this.setScrollableY(false);
		// Order matters: buildLayout adds the buttons made here to the bar and gives the list
		// panel to the controller before startController calls start.
		this.createButtons();
		this.buildLayout();
		this.startController();
	}
		
	/**
	 * Builds the filter button; its first click creates the filter screen and the back action that
	 * turns that screen's choices into filterSql, and every click refreshes and shows it.
	 */
	private Button2 createFilterButton() {
		Style style = StyleFactory.getInstance().getComponentStyle("Button");

		style.setFgColor( ColorPalette.colorForestGreen);
		style.setBgColor( ColorPalette.colorForestGreen);
		style.setAlignment( 4);
		
		Icon ico = IconFactory.createIcon((char)0xef4f, style).scaled(100);

		Button2 btn = new Button2("Filtrar", ico);
		btn.setTextPosition( 2);

		Style stl = btn.getSelectedStyle();
		stl.setBorder( Font.create( 64, 0, 8));
		stl.setBgColor( ColorPalette.colorForestGreen);
		stl.setFgColor( graphics.Colors.lightGray);

		stl = btn.getPressedStyle();	
		stl.setBorder( Font.create( 64, 0, 8));
		stl.setBgColor( graphics.Colors.lightGray);
		stl.setFgColor( graphics.Colors.lightGray);

		btn.getAllStyles().setAlignment( 4);

		btn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Read on each click, but the back action below is built only on the first click,
				// so it always returns to the screen that was current then.
				Screen screen = Application.getInstance().getCurrentScreen();
				if( filterScreen == null ){
					filterScreen = new ActivityFilterPanel( context, controller);
					
					String sback = translate("TT_Back");
					Action backAction = new Action( sback) {
						@Override
						public void actionPerformed( ActionEvent ae) {

							// -1 means nothing to apply: the action only goes back, leaving the
							// current filter, list and icon as they were.
							int i = filterScreen.getRefreshState();
							if( i != -1 ){
								// The fragment is rebuilt from scratch each time, so clauses from
								// an earlier filter never pile up. Each id or name list is placed
								// inside IN (...) exactly as returned, so it must already be a
								// comma-separated list of SQL values.
								filterSql = "";
								if( filterScreen.getAdmissionIds().length() > 0)
									filterSql += " AND IDADMISSION IN (" + filterScreen.getAdmissionIds() + ") ";								
								if ( filterScreen.getMedicationIds().length() > 0 )
									filterSql += " AND SCMATERIAL IN (" + filterScreen.getMedicationIds() + ") ";								
								if( filterScreen.getProcedureNames().length() > 0)
									filterSql += " AND SCNURSINGPROCNAME IN (" + filterScreen.getProcedureNames() + ") ";
								// Patient choices narrow medication rows (SCMATERIAL set) and
								// procedure rows (IDPRESCRIPNURSE set) by separate admission
								// lists; with both lists present the two subqueries are ORed
								// inside one bracketed clause, otherwise only the non-empty one is
								// added.
								if( filterScreen.getPatientMedIds().length() > 0 && filterScreen.getPatientProcIds().length() > 0){
									String sample = " IDPRESCRIPSCHED IN ( SELECT X.IDPRESCRIPSCHED FROM MCAPPRESCRIPSCHED X WHERE " +
											        "(X.SCMATERIAL IS NOT NULL AND X.IDADMISSION IN (" + filterScreen.getPatientMedIds() + ")) OR (X.IDPRESCRIPNURSE IS NOT NULL AND X.IDADMISSION IN (" + filterScreen.getPatientProcIds() + ")))";
									filterSql += " AND ( " + sample + ")";
								}else if( filterScreen.getPatientMedIds().length() > 0){
									String sample2 = "IDPRESCRIPSCHED IN ( SELECT X.IDPRESCRIPSCHED FROM MCAPPRESCRIPSCHED X WHERE X.SCMATERIAL IS NOT NULL AND X.IDADMISSION IN (" + filterScreen.getPatientMedIds() + ") ) ";
									filterSql += " AND " + sample2;
								}else if( filterScreen.getPatientProcIds().length() > 0){
									String sample3 = "IDPRESCRIPSCHED IN ( SELECT X.IDPRESCRIPSCHED FROM MCAPPRESCRIPSCHED X WHERE X.IDPRESCRIPNURSE IS NOT NULL AND X.IDADMISSION IN ("+ filterScreen.getPatientProcIds() +") ) ";
									filterSql += " AND " + sample3;
								}
								// 0 or less adds nothing; 1 keeps rows without a procedure name,
								// any other positive value keeps rows with one. Example:
								// admissions "12,15" and type 1 give " AND IDADMISSION IN (12,15)
								// AND SCNURSINGPROCNAME IS NULL ".
								int type = filterScreen.getSelectedFilter();
								if( type > 0 ){
									if( filterScreen.getSelectedFilter() == 1){ //Medicaments
										filterSql += " AND SCNURSINGPROCNAME IS NULL ";
									}else{
										filterSql += " AND SCNURSINGPROCNAME IS NOT NULL ";
									}
								}
								
								// Goes back, stores the filter in the controller, marks it active
								// when any clause was added, then reloads with checkFilter set to
								// that same state.
								screen.showBack();
								controller.setFilter(filterSql);
								updateFilterState(filterSql.length() > 0);
								loadActivities(isFilterActive());
							}
							else {
								screen.showBack();
							}
						}
					};

					filterScreen.setBackCommand(backAction);
					filterScreen.setListener(menuCommand);
				}
				// Runs on every click, the first included, before the screen is shown.
				filterScreen.refreshContent();
				filterScreen.show();
			}
		});
		
		return btn;
	}
	
	private Button2 createSettingsButton() {
		Style style = StyleFactory.getInstance().getComponentStyle("Button");

		style.setFgColor( ColorPalette.colorForestGreen);
		style.setBgColor( ColorPalette.colorForestGreen);
		style.setAlignment( 4);

		Icon ico = IconFactory.createIcon((char)0xe8b8, style).scaled(100);

		Button2 btn = new Button2("Ajustes", ico);
		btn.setTextPosition( 2);

		Style stl = btn.getSelectedStyle();
		stl.setBorder( Font.create( 64, 0, 8));
		stl.setBgColor( ColorPalette.colorForestGreen);
		stl.setFgColor( graphics.Colors.lightGray);

		stl = btn.getPressedStyle();	
		stl.setBorder( Font.create( 64, 0, 8));
		stl.setBgColor( graphics.Colors.lightGray);
		stl.setFgColor( graphics.Colors.lightGray);

		btn.getAllStyles().setAlignment( 4);

		btn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				settingsMenu.getCommand().actionPerformed(event);
			}
		});
		
		return btn;
	}
	
	private void buildLayout() {
    	//////////// center - activities list //////////////////
    	activityList = new Panel(BoxLayout.vertical());
    	activityList.setScrollableY(true);
    	activityList.setScrollableX(false);
    	// The controller gets the very panel that loadActivities clears and fills.
    	controller.setActivityList(activityList);
    	
    	Border border = Border.createLine(1, graphics.Colors.lightGray);
    	Border full = Border.createEmpty();
    	
    	activityList.getAllStyles().setMarginUnit( (byte) 2);
    	activityList.getAllStyles().setMargin( 1, 0, 0, 0);
    	activityList.getAllStyles().setSpacing(Border.createCompound(border, full, full, full));
    	pendingOnlyCheck = checkBoxFactory.buildToggleDialog("Somente checagens pendentes", true, true, true);
    	
    	//////////// activity filter toggle dialog ////////////
    	controller.setPendingOnly(true);
    	
    	// Toggle changes go to a ButtonHandler bound to this screen; the controller was put in
    	// pending-only mode just before, ahead of the first load.
    	pendingOnlyCheck.getToggle().addToggleListener(ButtonHandler.create(this));
    	pendingOnlyCheck.getAllStyles().setMarginUnit( (byte) 2);
    	pendingOnlyCheck.getAllStyles().setMargin( 1, 0, 1, 1);
    	    	
    	/////////// bottom - navigation panel /////////////////
    	Panel navPanel = new Panel( new BorderLayout());
    	navPanel.getAllStyles().setSpacing(Border.createCompound(border, full, full, full) );
       	// One row of five equal cells, filled in the order menu, search, filter, help, settings.
       	Panel navLeftPanel = new Panel( new GridLayout(1, 5));
    	Style stl = navLeftPanel.getAllStyles();
    	stl.setMarginUnit( (byte) 2);
    	stl.setMargin( 1, 1, 1, 1);
				        
        navLeftPanel.add(this.menuButton);
        navLeftPanel.add(this.searchButton);
        navLeftPanel.add(this.filterButton);
        navLeftPanel.add(this.helpButton);
        navLeftPanel.add(this.settingsButton);
        navPanel.addConstrained("Center", navLeftPanel);

    	///////////// putting it all together /////////////////
    	this.setLayout(new BorderLayout());
    	addConstrained( "North", pendingOnlyCheck);
    	addConstrained( "Center", activityList);
    	addConstrained( "South", navPanel);
	}
	
	private void startController() {
    	controller.start();
	}
	
	private void createButtons() {
		this.menuButton = createMenuButton();
		this.searchButton = createSearchButton();
		this.filterButton = createFilterButton();
		this.helpButton = createHelpButton();		
		// Must be set before any settings click, since that listener reads it at click time.
		this.settingsMenu = new SettingsHandler();
		this.settingsButton = createSettingsButton();
	}
	
	/**
	 * Opens a text screen titled "Ajuda" with the controller's help text, whose back action
	 * returns to the screen current when help was opened; any exception on the way, such as from
	 * getHelpText, is shown in an error box instead.
	 */
	private void showHelp() {
		try {
			final Screen screen = Application.getInstance().getCurrentScreen();
			Screen txtPanel = new TextEditPanel(null,
					"Ajuda",
					controller.getHelpText());
			txtPanel.show();
			String sback = translate("TT_Back");
			Action backAction = new Action( sback) {
				@Override
				public void actionPerformed( ActionEvent ae) {
					screen.showBack();
				}
			};
			txtPanel.setBackCommand(backAction);
		} catch (Exception e) {
			MessageBox.show( MessageType.ERROR
					, DialogOptions.OK 
					, e.getMessage());
		}		
	}
	
	    /**
	     * Reloads every time the screen is shown, applying the filter only while one is active.
	     */
	    @Override
	    protected void onShow () {
	        super.onShow();
	        
	        loadActivities( isFilterActive());
	    }
	
	 	
	 	/**
	 	 * Both values are cut to local midnight with the default Calendar, so only the calendar
	 	 * day counts: 23:59 and 00:01 of one day give true, 23:59 and 00:01 of the next day give
	 	 * false.
	 	 */
	 	private boolean isSameDay (  long millis1, long millis2 ) {
	 		Date b = new Date(millis1);
	 		
		        Calendar date1 = Calendar.getInstance();
		        date1.setTime(new Date(millis2));
		        date1.set(Calendar.HOUR_OF_DAY, 0);
	            date1.set(Calendar.MINUTE, 0);
	            date1.set(Calendar.SECOND, 0);
	            date1.set(Calendar.MILLISECOND, 0);
		        Calendar date2 = Calendar.getInstance();
		        date2.setTime(new Date(b.getTime()));
		        date2.set(Calendar.HOUR_OF_DAY, 0);
	            date2.set(Calendar.MINUTE, 0);
	            date2.set(Calendar.SECOND, 0);
	            date2.set(Calendar.MILLISECOND, 0);
	            
	            if( DateUtils.compare(date2.getTime(), date1.getTime()) == 0 )
	            	return true;
	            
	            return false;
	    }
	    
	    /**
	     * True when millis2 falls on the day after millis1: millis1's midnight is moved one day
	     * forward and compared with millis2's midnight. With millis1 as now, a schedule at 08:00
	     * tomorrow gives true, one at 08:00 today false.
	     */
	    private boolean isNextDay (  long millis1, long millis2 ) {
	 		Date b = new Date(millis1);
	 		
		        Calendar date1 = Calendar.getInstance();
		        date1.setTime(new Date(millis2));
		        date1.set(Calendar.HOUR_OF_DAY, 0);
	            date1.set(Calendar.MINUTE, 0);
	            date1.set(Calendar.SECOND, 0);
	            date1.set(Calendar.MILLISECOND, 0);
		        Calendar date2 = Calendar.getInstance();
		        date2.setTime(new Date(b.getTime()));
		        date2.set(Calendar.HOUR_OF_DAY, 0);
	            date2.set(Calendar.MINUTE, 0);
	            date2.set(Calendar.SECOND, 0);
	            date2.set(Calendar.MILLISECOND, 0);
	            
	            // Calendar.add rolls month and year over, so the last day of a month reaches the
	            // first of the next.
	            date2.add(Calendar.DATE, 1); 
	            
	            if( DateUtils.compare(date2.getTime(), date1.getTime()) == 0 )
	            	return true;
	            
	            return false;
	    }
	    
	    /**
	     * Mirror of isNextDay: true when millis2 falls on the day before millis1, by local
	     * calendar day.
	     */
	    private boolean isPreviousDay (  long millis1, long millis2 ) {
	 		Date b = new Date(millis1);
	 		
		        Calendar date1 = Calendar.getInstance();
		        date1.setTime(new Date(millis2));
		        date1.set(Calendar.HOUR_OF_DAY, 0);
	            date1.set(Calendar.MINUTE, 0);
	            date1.set(Calendar.SECOND, 0);
	            date1.set(Calendar.MILLISECOND, 0);
		        Calendar date2 = Calendar.getInstance();
		        date2.setTime(new Date(b.getTime()));
		        date2.set(Calendar.HOUR_OF_DAY, 0);
	            date2.set(Calendar.MINUTE, 0);
	            date2.set(Calendar.SECOND, 0);
	            date2.set(Calendar.MILLISECOND, 0);
	            
	            date2.add(Calendar.DATE, -1); 
	            
	            if( DateUtils.compare(date2.getTime(), date1.getTime()) == 0 )
	            	return true;
	            
	            return false;
	    }

	    
	private Button2 createHelpButton() {
		Style style = StyleFactory.getInstance().getComponentStyle("Button");
	
		style.setFgColor( ColorPalette.colorForestGreen);
		style.setBgColor( ColorPalette.colorForestGreen);
		style.setAlignment( 4);
		
		Icon ico = IconFactory.createIcon((char)0xe8fd, style).scaled(100);
			
		Button2 btn = new Button2("Ajuda", ico);
		btn.getAllStyles().setAlignment( 4);

		btn.setTextPosition( 2);
		
		Style stl = btn.getSelectedStyle();
		stl.setBorder( Font.create( 64, 0, 8));
		stl.setBgColor( ColorPalette.colorForestGreen);
		stl.setFgColor( graphics.Colors.white);

		stl = btn.getPressedStyle();	
		stl.setBorder( Font.create( 64, 0, 8));
		stl.setBgColor( graphics.Colors.lightGray);
		stl.setFgColor( graphics.Colors.lightGray);

		btn.getAllStyles().setAlignment( 4);

		btn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				showHelp();
			}
		});
		
		return btn;
	}
		
	private Button2 createMenuButton() {
		Style style = StyleFactory.getInstance().getComponentStyle("Button");

		style.setFgColor( ColorPalette.colorForestGreen);
		style.setBgColor( ColorPalette.colorForestGreen);
		style.setAlignment( 4);
				
		Icon ico = IconFactory.createIcon((char)0xe88a, style).scaled(100);
			
		Button2 btn = new Button2("Menu", ico);
		btn.setTextPosition( 2);

		Style stl = btn.getSelectedStyle();
		stl.setBorder( Font.create( 64, 0, 8));
		stl.setBgColor( ColorPalette.colorForestGreen);
		stl.setFgColor( graphics.Colors.lightGray);

		stl = btn.getPressedStyle();	
		stl.setBorder( Font.create( 64, 0, 8));
		stl.setBgColor( graphics.Colors.lightGray);
		stl.setFgColor( graphics.Colors.lightGray);

		btn.getAllStyles().setAlignment( 4);

		btn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// The command receives a null event, so it must not depend on one.
				menuCommand.actionPerformed(null);	
			}
		});
		
		return btn;
	}
	
	private Button2 createSearchButton() {
		Style style = StyleFactory.getInstance().getComponentStyle("Button");

		style.setFgColor( ColorPalette.colorForestGreen);
		style.setBgColor( ColorPalette.colorForestGreen);
		style.setAlignment( 4);
				
		Icon ico = IconFactory.createIcon((char)0xe8b6, style).scaled(100);
			
		Button2 btn = new Button2("Pesquisa", ico);
		btn.setTextPosition( 2);

		Style stl = btn.getSelectedStyle();
		stl.setBorder( Font.create( 64, 0, 8));
		stl.setBgColor( ColorPalette.colorForestGreen);
		stl.setFgColor( graphics.Colors.lightGray);

		stl = btn.getPressedStyle();	
		stl.setBorder( Font.create( 64, 0, 8));
		stl.setBgColor( graphics.Colors.lightGray);
		stl.setFgColor( graphics.Colors.lightGray);

		// The disabled look matters here because loadActivities disables this button while a load
		// runs.
		stl = btn.getDisabledStyle();	
		stl.setBorder( Font.create( 64, 0, 8));
		stl.setBgColor( graphics.Colors.lightGray);
		stl.setFgColor( graphics.Colors.lightGray);

		btn.getAllStyles().setAlignment( 4);

		// Reloads without the filter but leaves filterActive and the filter icon unchanged, so the
		// next show, toggle change or return from a detail screen applies the filter again.
		btn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				//set state as unfiltered, for a new search //
				loadActivities(false);	
			}
		});
		
		return btn;
	}
	
	/** The "Somente checagens pendentes" toggle: the list shows pending checks only, or all. */
	void handleAction(ActionEvent event) {
    		// Passes the current filter state unchanged, so toggling alters only the pending-only
    		// setting.
    		controller.setPendingOnly(pendingOnlyCheck.getToggle().isSelected());
    		loadActivities(filterActive);
	}

	public boolean isFilterActive() {
		return filterActive;
	}
	
	
	/**
	 * Rebuilds the list from scratch: checkFilter goes to controller.buildQuery, each returned row
	 * becomes a cell unless it repeats a shown slot or lies outside yesterday to tomorrow, and
	 * cells are added to the panel only after all rows are read. The search button is disabled
	 * meanwhile and re-enabled on every exit: empty query, normal end or exception.
	 */
	public void loadActivities(boolean checkFilter) {
			//	create rows from the activities
			//recordset
	    	try {
				
				Date today_date = new Date();
				
				//disable button until load is completed
				searchButton.setEnabled( false);
				
				// Clearing first means an empty query, an empty result or a failure leaves an
				// empty list rather than stale rows.
				activityList.removeAll();
				activityList.revalidate();
				boolean firstAdded = true;
				
				// keys.get(i) holds admission id, schedule time and node type of cells.get(i),
				// used to detect repeats.
				java.util.List<Object[]> keys = new ArrayList<Object[]>();				
				java.util.List<PrescriptionScheduleCell> cells = new ArrayList<PrescriptionScheduleCell>();
				
				//get data from database and fill recordset
				String strSql = controller.buildQuery(checkFilter, true);
				
				// A null or empty query is logged and the method returns with the list left empty.
				if( strSql == null || strSql.length() == 0) {
					controller.log("AdmissionsProfCheckinAdm -1");
					controller.log("N\u00e3o apresentar\u00e1 dados na lista de atividades");
					
		    		//re-enable buttons
					this.searchButton.setEnabled( true);					
					return;
				}
				
				final RecordSet recordSet = controller.executeQuery(strSql);
							
				//process data and generate rows/cells
				Record r;							
				
				if (!recordSet.rows.isEmpty()) {
					//iterator for each row on the fetched result set
					for (Iterator<Record> iterator = recordSet.rows.iterator(); iterator.hasNext();) {
						r = iterator.next();
						
						if( r.getField("LabelDate").getValue() != null && r.getField("LabelDatehour").getValue() != null ) {
							if( r.getField("LabelDate").getText().equals("25/08/2023")) {
								if( r.getField("LabelDateHour").getText().equals("06:00")) {
									if( r.getField("IDPRESCRIPNURSE").getValue() != null ) {
										Long idprescripsched_nurse = (Long)r.getField("IDPRESCRIPNURSE").getValue();
									}
								}
							}
						}
		                // The casts require these columns to come back as Long and
		                // PROGRAMMEDREALIZ as Integer; another type throws ClassCastException,
		                // which the catch below handles.
		                Long myIdprescripsched = (Long) r.getField("IDPRESCRIPSCHED").getValue();		
		                Long schedule_date = (Long) r.getField("SCHEDULEDATE").getValue();
		                Long id_admission = (Long) r.getField("IDADMISSION").getValue(); 
		                Long id_nurse_proc = (Long) r.getField("IDPRESCRIPNURSE").getValue(); 
						Integer programmed_realiz = (Integer) r.getField("PROGRAMMEDREALIZ").getValue();
						
						// 0 for rows without a nursing prescription id, 1 for rows with one;
						// stored in keys and passed to the cell and the detail screen.
						int node_type = 0;
						if( id_nurse_proc == null )
							node_type = 0;
						else
							node_type = 1;
								
						boolean is_equal = false;
								
						//check if node has been added to list
						for (int j = 0; j < keys.size(); j++) {
							Object[] vals = keys.get(j);							
							long myId_admission = (long) vals[0];
							long mySchedDate = (long) vals[1];
							int myNode_type = (int) vals[2];
								
							Date sch_date_1 = new Date(mySchedDate);
							Date sch_date_2 = new Date(schedule_date);
								
							String str1 = IwMobileApp.getInstance().formatDateTime(sch_date_1);
							String str2 = IwMobileApp.getInstance().formatDateTime(sch_date_2);
								
							boolean stat = false;
							if( node_type == myNode_type )
								stat = true;
								
							if( str1.equals(str2) && programmed_realiz == null && stat == true ) {
								is_equal = true;
							}
							else
								is_equal = false;
								
							if( is_equal == true ) {
								break;							
							}
						} //end for			

						// Rows whose local calendar day is not yesterday, today or tomorrow are
						// skipped through the same flag as repeats.
						if( isPreviousDay(today_date.getTime(), schedule_date) || 
								isSameDay(today_date.getTime(), schedule_date) || 
								isNextDay(today_date.getTime(), schedule_date)) {
							//dont remove the collection from the schedules list
						}
						else {
							//is not today or next (tomorrow) or previous (yesterday)
							is_equal = true;
						}
						
						if( is_equal == false ) {
																	
							// Passed to the cell and to the detail screen; running it goes back
							// from this list screen.
							Action scheduleCommand = new Action("scheduleCommand") {
								@Override
								public void actionPerformed(ActionEvent ae) {
									ScheduleListScreen2.this.showBack();
								}
							};
							
							final int node_type_arg = node_type;
							// filterSql is read here, when the cell is built, so a later filter
							// change reaches cells only on the next load.
							final PrescriptionScheduleCell cell = new PrescriptionScheduleCell( r
													 , context
													 , filterSql
													 , this
				    		     					 , node_type
				    		     					 , controller //callback
				    		     					 , menuCommand //command
				    		     					 , scheduleCommand);
							
		    		// Only the first cell shown gets a different margin from the rest.
		    		if( firstAdded == true) {
		    			firstAdded = false;
		    			cell.getAllStyles().setMargin(15, 15, 0, 0);
		    		}
		    				    		
		    		cell.addClickListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent event) {
							openDetail();
						}
						
						// Opens a detail screen for this cell's single time slot, giving the same
						// time as both bounds, its node type and filterSql as it stands at click
						// time; going back from it reloads this list so changes made there show
						// up.
						private void openDetail() {
							String title =  cell.getLabelDate() + "  " + cell.getLabelHour();
														
							Screen scheduleScreen = new ScheduleListScreen(  context
								   , title			
								   , node_type_arg
								   , cell.getScheduleDate().getTime()
								   , cell.getScheduleDate().getTime()
								   , filterSql
								   , controller //callback
								   , menuCommand //command
								   , scheduleCommand);
																		
							String sBack = "Voltar";
							Action backAction = new Action( sBack) {
								@Override
								public void actionPerformed( ActionEvent ae) {
									ScheduleListScreen2.this.showBack();									
					    			loadActivities(isFilterActive());
								}
							};
							scheduleScreen.setBackCommand( backAction);
							scheduleScreen.show();
						}							
					});

		    		cells.add(cell);
					// Only shown cells are recorded, so skipped rows never count as a match for
					// later ones.
					keys.add( new Object[]{ id_admission, schedule_date, node_type });

						}							
					}
				
    				for (int i=0; i<cells.size(); i++) {
    					activityList.addComponent(cells.get(i));
    				}
				}
				else {
					controller.log("MCAPPRESCRIPSCHED nenhum dado retornado na pesquisa");							
				}
				
				//re-enable button
				this.searchButton.setEnabled( true);
				
				activityList.repaint();
				activityList.revalidate();
				
			} catch (Exception e) {
				// On any failure the controller is told, the message logged and the list cleared,
				// so no half-filled list stays on screen.
				controller.handleError();
				controller.log("Exception ao preencher a lista de atividades\n" + 
						e.getMessage());
		    	
		    	activityList.removeAll();
				activityList.repaint();
				
				this.searchButton.setEnabled( true);
			}		
	}
	
	/**
	 * Stores the flag and recolours the filter icon, gold while a filter is active and forest
	 * green otherwise; the relayout makes the new icon appear.
	 */
	public void updateFilterState(boolean filterActive_) {
		filterActive = filterActive_;
		if( this.isFilterActive()){
	    	Icon ico;
			Style style = StyleFactory.getInstance().getComponentStyle("Button");
			style.setFgColor( ColorPalette.colorGold);
			style.setBgColor( ColorPalette.colorGold);
			style.setAlignment( 4);
					
			ico = IconFactory.createIcon((char)0xef4f, style).scaled(100);
				
			filterButton.setIcon(ico);
		}else{
	    	Icon ico;
			Style style = StyleFactory.getInstance().getComponentStyle("Button");
			style.setFgColor( ColorPalette.colorForestGreen);
			style.setBgColor( ColorPalette.colorForestGreen);
			style.setAlignment( 4);
					
			ico = IconFactory.createIcon((char)0xef4f, style).scaled(100);
				
			filterButton.setIcon(ico);
		}
		filterButton.repaint();
		getContentPane().relayout();
	}
}
