/*
 * Builds a filter form for activities with branch, activity type, finished status and a date range
 * for the programmed start, and records whether the user asked to search. The constructor fills
 * the branch and activity-type lists from the logged user's company and a session query. It
 * defaults the range to 60 days either side of today and lays the fields above a row of search and
 * back buttons. Both buttons leave the page through the current form's back command. Only the
 * search button, and only when both dates are set, moves searchRequested to stateDone, so a caller
 * can read the getters after the page closes to decide whether to search.
 */
package app.activity;

import app.admission.StatusPanel;
import api.Session2;
import api.RecordSet;
import api.DataField;
import api.Record;
import app.model.DialogFactory;
import app.model.ComponentFactory;
import app.model.MessageBox;
import app.model.DialogOptions;
import app.model.MessageType;
import app.pdf.CalendarField;
import ui.Button2;
import ui.Panel;
import ui.Icon;
import ui.Application;
import ui.Font;
import ui.IconFactory;
import events.ActionEvent;
import events.ActionListener;
import layouts.BorderLayout;
import layouts.BoxLayout;
import layouts.GridLayout;
import styles.Border;
import styles.Style;
import styles.StyleFactory;
import graphics.Colors;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class ActivityFilterPage extends StatusPanel {
	
	// STATES
	public final int stateIdle = 0;
	public final int stateDone = 1;
	/**
	 * Starts at stateIdle and is set to stateDone only by the search listener; nothing resets it,
	 * so a page that was searched once keeps reporting stateDone.
	 */
	private int searchRequested = stateIdle;
	
	private DialogFactory filterBuilder = new DialogFactory();
	
	Session2 session;
	
	// UI elements 
	private Button2 searchButton;
	private Button2 backButton;
	
	private DialogFactory.ListDialog branchField;
	private DialogFactory.ListDialog activityTypeField;
	private DialogFactory.MapSelectDialog finishedField;

	private CalendarField startDateField;
	private CalendarField endDateField;
	
	private Panel filterPanel;
	
	/**
	 * The search button is built before the date fields exist. This works because its listener
	 * reads startDateField and endDateField when clicked, not when built; code in
	 * buildSearchButton that touched those fields directly would see null.
	 */
	public ActivityFilterPage(Session2 session, String schemaId) {
		// set schema id
		setSchemaId(schemaId);
		
		// set session
		this.session = session;
		
		// build buttons
		searchButton = buildSearchButton();
		backButton = buildBackButton();	
		
		// create fields 
		branchField = filterBuilder.createListDialogWithFlags("Filial", loadBranches(), true, true);
		activityTypeField = filterBuilder.createListDialogWithFlags("Tipo de Atividade", loadActivityTypes(), true, true);
		// The finished selector is backed by the K_GLB_YESNO mapping through the session;
		// getFinishedFlag later returns its selected index, not a mapped value.
		finishedField =  filterBuilder.buildMappedDialog(session, null, "Finalizadas", "K_GLB_YESNO", true, true, false);
		
		// default range: 60 days before and after today, at midnight
		Date defaultStartDate = new Date();
		// Zeroing hour, minute, second and millisecond before shifting puts the bound at local
		// midnight. Calendar.add rolls across month and year ends, so 60 days back from early in a
		// month lands in an earlier month.
		Calendar cal = Calendar.getInstance();
        cal.setTime(defaultStartDate);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.DATE, -60);
		// The Date created above is overwritten in place with the shifted time rather than
		// replaced.
		defaultStartDate.setTime(cal.getTime().getTime());
		
		Date defaultEnDate = new Date();
		Calendar calEnd = Calendar.getInstance();
        calEnd.setTime(defaultEnDate);
        calEnd.set(Calendar.HOUR_OF_DAY, 0);
        calEnd.set(Calendar.MINUTE, 0);
        calEnd.set(Calendar.SECOND, 0);
        calEnd.set(Calendar.MILLISECOND, 0);
		// These are the same steps as the start bound but shifted 60 days forward, so the default
		// window spans 120 days from midnight to midnight with today in the middle.
		calEnd.add(Calendar.DATE, 60);
		defaultEnDate.setTime(calEnd.getTime().getTime());
		
		// create fields 
		startDateField = new CalendarField("Início Programação de:", defaultStartDate ,1, true);
		endDateField = new CalendarField("Início Programação até:", defaultEnDate , 1, true);
		
		/*******************************
		 * fields panel
		 *******************************/
		filterPanel = new Panel(BoxLayout.createVertical());
		// Vertical scrolling keeps all five fields reachable when the stack is taller than the
		// screen.
		filterPanel.setScrollableY(true);
		filterPanel.getStyle().setMarginUnit((byte) 2);
		filterPanel.getStyle().setMargin(0, 0, 1, 1);
		
		filterPanel.addComponent(branchField);
		filterPanel.addComponent(activityTypeField);
		filterPanel.addComponent(finishedField);
		filterPanel.addComponent(startDateField);
		filterPanel.addComponent(endDateField);
		
		/*******************************
		 * search button panel
		 *******************************/
		Panel searchPanel = new Panel(new GridLayout(1,4));
		Style searchStyle = searchPanel.getStyle();
		searchStyle.setMarginUnit((byte) 2);
		searchStyle.setMargin(1, 1, 1, 1);
		
		// empty buttons pad the grid on both sides
		Button2 dp1 = new Button2("");
		searchPanel.addComponent(dp1);
		searchPanel.addComponent(searchButton);
		searchPanel.addComponent(backButton);
		Button2 dp2 = new Button2("");
		searchPanel.addComponent(dp2);
		
		Panel buttonsPanel = new Panel(new BorderLayout());
		Border p = Border.createLine(1, Colors.lightGray);
		Border m = Border.createEmpty();
		Border s = Border.createCompound(p, m, m, m);
		buttonsPanel.getStyle().setBorder(s);
		buttonsPanel.getStyle().setMarginUnit((byte) 2);
		buttonsPanel.getStyle().setMargin(0, 0, 3, 3);
		buttonsPanel.placeComponent("Center", searchPanel);
		
		setLayout (new BorderLayout());
		placeComponent("Center", filterPanel);
		// The field list takes the center of the page and the bordered button bar takes the south
		// edge.
		placeComponent("South", buttonsPanel);
	}
	
	/**
	 * This button only navigates back and leaves searchRequested untouched, so the caller sees
	 * stateIdle unless search was pressed.
	 */
	private Button2 buildBackButton() {
		String buttonStyle = "Button";
		// This adjusted component style only colors the icon built from it; the button's selected
		// and pressed looks are set separately below.
		Style s = StyleFactory.getInstance().getComponentStyle(buttonStyle);
		// set button style
		s.setFgColor(ColorPalette.colorForestGreen);
		s.setBgColor(ColorPalette.colorForestGreen);
		s.setAlignment(4);
		
		// create button icon
		Icon ic = IconFactory.createMaterial((char) 0xe5c4, s).withSize(100);
		
		// create button and add icon
		Button2 btn = new Button2("Voltar", ic);
		btn.getStyle().setAlignment(4);
		btn.setTextPosition(2);
		Style bs = btn.getSelectedStyle();
		bs.setRoundBorder(Font.create(64, 0, 8));
		bs.setBgColor(ColorPalette.colorForestGreen);
		bs.setFgColor(Colors.white);
		bs = btn.getPressedStyle();
		bs.setRoundBorder(Font.create(64, 0, 8));
		bs.setBgColor(Colors.lightGray);
		bs.setFgColor(Colors.lightGray);
		
		btn.getStyle().setAlignment(4);
		
		btn.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {	
				Application.getInstance().getCurrentForm().getBackCommand().actionPerformed(null);
			}
		});
		return btn;
	}

	/**
	 * Unlike the back button, this one also styles the disabled state and gets a small margin.
	 */
	private Button2 buildSearchButton() {
		String buttonStyle = "Button";
		Style s = StyleFactory.getInstance().getComponentStyle(buttonStyle);
		// set button style
		s.setFgColor(ColorPalette.colorForestGreen);
		s.setBgColor(ColorPalette.colorForestGreen);
		s.setAlignment(4);
		
		// create button icon
		Icon ic = IconFactory.createMaterial((char) 0xe8b6, s).withSize(100);
		
		// create button and add icon
		Button2 btn = new Button2("Pesquisar", ic);
		btn.setTextPosition(2);

		btn.getStyle().setAlignment(4);
		Style bs = btn.getSelectedStyle();
		bs.setRoundBorder(Font.create(64, 0, 8));
		bs.setBgColor(ColorPalette.colorForestGreen);
		bs.setFgColor(Colors.white);
		bs = btn.getPressedStyle();
		bs.setRoundBorder(Font.create(64, 0, 8));
		bs.setBgColor(Colors.lightGray);
		bs.setFgColor(Colors.lightGray);
		bs = btn.getDisabledStyle();
		bs.setRoundBorder(Font.create(64, 0, 8));
		bs.setBgColor(Colors.lightGray);
		bs.setFgColor(Colors.lightGray);
		
		btn.getStyle().setMarginUnit((byte) 2);
		btn.getStyle().setMargin(0, 0, 0, 1);
		btn.getStyle().setAlignment(4);
		
		btn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// check data filter dates 
				if (startDateField.getDate() != null && endDateField.getDate() != null) {
					searchRequested = stateDone;
					Application.getInstance().getCurrentForm().getBackCommand().actionPerformed(null);
				} else {
					MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione os filtros de datas.");
				}
			}
		});
		return btn;
	}

	/**
	 * Returns a map from activity-type ID to name, built from GlbGrpActivType records matched by
	 * one criteria record with Active set to 1. LinkedHashMap keeps the order in which the query
	 * returns records, and the list dialog receives entries in that order.
	 */
	private LinkedHashMap loadActivityTypes() {
		LinkedHashMap activityTypes = new LinkedHashMap();
		try {
			RecordSet getFieldsCriteria = new RecordSet();
			
			// set object fields to filter
			DataField activeField = new DataField("Active", "Integer", 1);
			Record activeRecord = new Record();
			activeRecord.addField(activeField);
			getFieldsCriteria.addRecord(activeRecord);

			// query the activity types
			RecordSet groupRS = ComponentFactory.queryTable(this.session, "GlbGrpActivType", new RecordSet(), getFieldsCriteria, "Name");

			// A null or empty result leaves the map empty, so the list dialog is built with no
			// entries.
			if (groupRS != null && groupRS.records.size() > 0) {
				for (Iterator rIter = groupRS.records.iterator(); rIter.hasNext();) {
					// add to combo map
					Record rec = (Record) rIter.next();
					// A record whose ID value is not a Long throws ClassCastException, which the
					// catch below reports; entries put before the failure stay in the returned
					// map.
					activityTypes.put((Long) rec.getField("ID").getValue(), (String) rec.getField("Name").getStringValue());
				}
			}

		} catch (Exception e) {
			// Errors are shown to the user and not rethrown, so construction continues with
			// whatever was loaded.
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao obter tipos de atividade de grupo." + "\n" + e.getMessage());
		} finally {
		}
		
		return activityTypes;
	}
	
	/**
	 * Builds an ID-to-name map from the branches of the logged user's company, in record order.
	 */
	private LinkedHashMap loadBranches() {
		LinkedHashMap branches = null;

		// This lookup chain sits outside the try, so a failure here propagates out of the
		// constructor instead of appearing in a message box.
		RecordSet branchesRS = IwMobileApp.getInstance().getActiveService().getLoggedUser().getCompany().getBranches();
		branches = new LinkedHashMap();
		// A null record set yields an empty map, not null.
		if (branchesRS != null) {
			try {
				if (branchesRS.records.size() > 0) {
					for (Iterator rIter = branchesRS.records.iterator(); rIter.hasNext();) {
						// add to combo map
						Record rec = (Record) rIter.next();
						branches.put((Long) rec.getField("ID").getValue(), (String) rec.getField("Name").getStringValue());
					}
				}
			} catch (Exception e) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
			} finally {
			}
		}
		return branches;
	}

	/**
	 * Returns null when no end date is chosen; the search path cannot close without one, but the
	 * back path can.
	 */
	public Date getEndDate() {
		if(endDateField.getDate() != null) {
			return endDateField.getDate();
		} else {
			return null;
		}
	}

	/**
	 * Returns the selected position in the finished selector, not an ID; its meaning follows the
	 * order of the K_GLB_YESNO mapping.
	 */
	public int getFinishedFlag() {
		return finishedField.getIndex();
	}

	/**
	 * The cast assumes the list dialog holds the Long keys from loadActivityTypes; null means no
	 * type was chosen.
	 */
	public Long getActivityType() {
		if(activityTypeField.getValue() != null) {
			return (Long) activityTypeField.getValue();
		} else {
			return null;
		}
	}

	/**
	 * The cast assumes the Long keys from loadBranches; null means no branch was chosen.
	 */
	public Long getBranch() {
		if(branchField.getValue() != null) {
			return (Long) branchField.getValue();
		} else {
			return null;
		}
	}
	
	public Date getStartDate() {
		if(startDateField.getDate() != null) {
			return startDateField.getDate();
		} else {
			return null;
		}
	}

	public int getSearchRequested() {
		return searchRequested;
	}


	private void setSchemaId(String schemaId) { setTitle(schemaId); }

	/**
	 * These give second names to the same values: close mode is searchRequested, health provider
	 * is the branch, activity type ID is the activity type, and status option is the finished
	 * index.
	 */
	public int getCloseMode() { return getSearchRequested(); }

	public Long getHealthProviderId() { return getBranch(); }

	public Long getActivityTypeId() { return getActivityType(); }

	public int getStatusOption() { return getFinishedFlag(); }
}
