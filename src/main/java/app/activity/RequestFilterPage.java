/*
 * Builds a request filter form with only a request-date range and records whether the user asked
 * to search. The constructor places two empty date fields above a row of search and back buttons.
 * Both buttons leave the page through the current form's back command, and only the search button
 * sets searchRequested to stateDone. No date is required, so a caller must expect null from
 * getStartDate and getEndDate even after a search was requested.
 */
package app.activity;

import app.admission.StatusPanel;
import api.Session2;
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
import java.util.Date;

public class RequestFilterPage extends StatusPanel {
	
	// STATES
	public final int stateIdle = 0;
	public final int stateDone = 1;
	/**
	 * Starts at stateIdle; only the search listener changes it, and nothing resets it.
	 */
	private int searchRequested = stateIdle;
	
	// UI elements 
	private final Button2 searchButton;
	private final Button2 backButton;
	
	private final CalendarField startDateField;
	private final CalendarField endDateField;
	
	private final Panel filterPanel;
	
	public RequestFilterPage(Session2 session, String schemaId) {
		// set schema id
		setSchemaId(schemaId);
		
		// build buttons
		searchButton = buildSearchButton();
		backButton = buildBackButton();	
		
		// create fields 
		startDateField = new CalendarField("Dt. Solicitação de:", null ,1, true);
		// Both date fields start with no date, so nothing is preselected and the getters return
		// null until the user picks one.
		endDateField = new CalendarField("Dt. Solicitação até:", null , 1, true);
		
		/*******************************
		 * fields panel
		 *******************************/
		filterPanel = new Panel(BoxLayout.createVertical());
		filterPanel.setScrollableY(true);
		filterPanel.getStyle().setMarginUnit((byte) 2);
		filterPanel.getStyle().setMargin(0, 0, 1, 1);
		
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
		// The fields fill the center and the bordered button bar sits on the south edge.
		placeComponent("South", buttonsPanel);
	}
	
	/**
	 * This button leaves the page without touching searchRequested, so a caller reading it
	 * afterwards sees stateIdle unless search was pressed.
	 */
	private Button2 buildBackButton() {

		String buttonStyle = "Button";
		// This adjusted component style only colors the icon built from it.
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
	 * Besides the selected and pressed looks shared with the back button, this one also styles the
	 * disabled state and gets a small margin.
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
				// There is no date check here: the state is set before navigating, so a search can
				// be requested with either date or both empty.
				searchRequested = stateDone;
				Application.getInstance().getCurrentForm().getBackCommand().actionPerformed(null);
			}
		});
		return btn;
	}

	/**
	 * Returns null when no end date is set, which the search path allows.
	 */
	public Date getEndDate() {
		if(endDateField.getDate() != null) {
			return endDateField.getDate();
		} else {
			return null;
		}
	}

	/**
	 * Returns null when no start date is set.
	 */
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


	/**
	 * The schema ID is used only as the page title.
	 */
	private void setSchemaId(String schemaId) { setTitle(schemaId); }
}
