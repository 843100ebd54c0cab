/*
 * Screen that lists the clinic variant groups available to one admission and opens the chosen
 * group in an ErrorInfo screen. The constructor reads the admission id, builds three footer
 * buttons, an optional info header from dataService and a scrollable list, then calls
 * loadClinicVariants to fill the list. Each list row is keyed in panelRecords to its group record,
 * and the row's listener looks the record up there and hands it to openClinicVariant. The menu
 * action and the settings handler are read from fields only when a button is pressed, so
 * setMenuListener must be called before the menu button is used.
 */
package app.prescription;

import api.Record;
import api.RecordSet;
import api.Session2;
import app.admission.StatusPanel;
import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.SettingsHandler;
import com.iw.mobile.ColorPalette;
import graphics.Colors;
import ui.Action;
import ui.Application;
import ui.Font;
import ui.Button2;
import ui.Component;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import ui.Screen;
import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.Border;
import styles.Style;
import styles.StyleFactory;
import java.util.HashMap;
import java.util.Iterator;

public class AdmissionPanel2 extends StatusPanel {

	/**
	 * Run by the menu button and passed on to each opened ErrorInfo; stays null until
	 * setMenuListener is called.
	 */
	private Action menuAction;
	final public int defaultIndex = -1;
	private int selectedIndex = -1;

	/**
	 * Maps each list row to the group record it shows; replaced with a new map on every
	 * loadClinicVariants call.
	 */
	private HashMap panelRecords = null;

	Session2 session;

	private Callback dataService;
	private Record admission;
	private Long admissionId;
	private Button2 menuButton;
	private Button2 backButton;

	private SettingsHandler settings;
	private Button2 settingsButton;
	private Panel listPanel;
	private Panel infoPanel;

	/**
	 * Builds the footer button labelled Menu; its listener forwards to menuAction with a null
	 * event, reading the field at click time.
	 */
	private Button2 createMenuButton() {
		StyleFactory factory = StyleFactory.getInstance();
		Style buttonStyle = factory.getComponentStyle("Button");
		buttonStyle.setBgColor(ColorPalette.colorForestGreen);
		buttonStyle.setFgColor(ColorPalette.colorForestGreen);
		buttonStyle.setAlignment(4);

		char c = (char) 0xe88a;
		Icon icon = IconFactory.createIcon(c, buttonStyle);
		icon = icon.resize(100);
		Button2 menuButton = new Button2("Menu", icon);
		
		menuButton.setTextPosition(2);
		
		Style buttonNormalStyle = menuButton.getUnselectedStyle();
		buttonNormalStyle.setFont(Font.create(64, 0, 8));
		buttonNormalStyle.setFgColor(ColorPalette.colorForestGreen);
		buttonNormalStyle.setBgColor(Colors.lightGray);

		Style menuFocusStyle = menuButton.getSelectedStyle();
		menuFocusStyle.setFont(Font.create(64, 0, 8));
		menuFocusStyle.setFgColor(Colors.lightGray);
		menuFocusStyle.setBgColor(Colors.lightGray);

		Style menuStyle = menuButton.getAllStyles();
		menuStyle.setPaddingUnit((byte)0x02);
		menuStyle.setPadding(0, 0, 1, 1);
		menuStyle.setAlignment(4);
		menuButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				menuAction.actionPerformed(null);
			}
		});

		return menuButton;
	}

	/**
	 * Builds the button labelled Voltar; pressing it clears selectedIndex and then runs the back
	 * command of whatever screen is current, with a null event.
	 */
	private Button2 createBackButton() {
		StyleFactory factory = StyleFactory.getInstance();
		Style buttonStyle = factory.getComponentStyle("Button");
		buttonStyle.setBgColor(ColorPalette.colorForestGreen);
		buttonStyle.setFgColor(ColorPalette.colorForestGreen);
		buttonStyle.setAlignment(4);

		char c = (char) 0xe5c4;
		Icon icon = IconFactory.createIcon(c, buttonStyle);
		icon = icon.resize(100);
		Button2 menuButton = new Button2("Voltar", icon);
		menuButton.setTextPosition(2);
		
		Style buttonNormalStyle = menuButton.getUnselectedStyle();
		buttonNormalStyle.setFont(Font.create(64, 0, 8));
		buttonNormalStyle.setFgColor(ColorPalette.colorForestGreen);
		buttonNormalStyle.setBgColor(Colors.lightGray);

		Style menuFocusStyle = menuButton.getSelectedStyle();
		menuFocusStyle.setFont(Font.create(64, 0, 8));
		menuFocusStyle.setFgColor(Colors.lightGray);
		menuFocusStyle.setBgColor(Colors.lightGray);

		Style menuStyle = menuButton.getAllStyles();
		menuStyle.setPaddingUnit((byte)0x02);
		menuStyle.setPadding(0, 0, 1, 1);
		menuStyle.setAlignment(4);
		
		menuButton.addActionListener(new ActionListener() {
	          @Override
	          public void actionPerformed(ActionEvent e) {
			selectedIndex = -1;
			Application.getInstance().getCurrentScreen().getBackCommand().actionPerformed(null);
		 }
	      });

		return menuButton;
	}

	/**
	 * Builds the button labelled Ajustes, which passes its own event on to the action supplied by
	 * the settings handler.
	 */
	private Button2 createSettingsButton() {
		StyleFactory factory = StyleFactory.getInstance();
		Style buttonStyle = factory.getComponentStyle("Button");
		buttonStyle.setBgColor(ColorPalette.colorForestGreen);
		buttonStyle.setFgColor(ColorPalette.colorForestGreen);
		buttonStyle.setAlignment(4);

		char c = (char) 0xe8b8;
		Icon icon = IconFactory.createIcon(c, buttonStyle);
		icon = icon.resize(100);
		Button2 menuButton = new Button2("Ajustes", icon);
		menuButton.setTextPosition(2);
		
		Style buttonNormalStyle = menuButton.getUnselectedStyle();
		buttonNormalStyle.setFont(Font.create(64, 0, 8));
		buttonNormalStyle.setFgColor(ColorPalette.colorForestGreen);
		buttonNormalStyle.setBgColor(Colors.lightGray);

		Style menuFocusStyle = menuButton.getSelectedStyle();
		menuFocusStyle.setFont(Font.create(64, 0, 8));
		menuFocusStyle.setFgColor(Colors.lightGray);
		menuFocusStyle.setBgColor(Colors.lightGray);

		Style menuStyle = menuButton.getAllStyles();
		menuStyle.setPaddingUnit((byte)0x02);
		menuStyle.setPadding(0, 0, 1, 1);
		menuStyle.setAlignment(4);
		
		menuButton.addActionListener(new ActionListener() {
	          @Override
	          public void actionPerformed(ActionEvent e) {
			settings.getAction().actionPerformed(e);
		 }
	      });

		return menuButton;
	}
	
	/**
	 * Returns the icon shown on each list row, scaled to its own width and height.
	 */
	private Icon createScaledButton() {
		StyleFactory factory = StyleFactory.getInstance();
		Style buttonStyle = factory.getComponentStyle("Button");
		buttonStyle.setBgColor(ColorPalette.colorForestGreen);
		buttonStyle.setFgColor(ColorPalette.colorForestGreen);
		buttonStyle.setAlignment(4);

		char c = (char) 0xe5df;
		Icon icon = IconFactory.createIcon(c, buttonStyle);
		icon = icon.scaled(icon.getWidth(), icon.getHeight());
		return icon;
	}

	/**
	 * ime becomes the screen title; admissionRecord must hold an IDADMISSION field whose value is
	 * a Long or null, otherwise the cast throws ClassCastException.
	 */
	public AdmissionPanel2(Session2 session, String ime, Record admissionRecord, Callback dataService) {
		super();
		this.session = session;
		this.dataService = dataService;
		this.admission = admissionRecord;

		this.admissionId = (Long) admissionRecord.getField("IDADMISSION").getValue();
		
		menuButton = createMenuButton();
		backButton = createBackButton();
		// The settings handler is created here, but the settings button reads it only when
		// pressed.
		settings = new SettingsHandler();
		settingsButton = createSettingsButton();

		setTitle(ime);
		
		listPanel = new Panel(BoxLayout.create());
		listPanel.setScrollableY(true);
		listPanel.setScrollableX(false);

		setLayout(new BorderLayout());

		// The info header is built only when dataService reports it enabled, from the component
		// dataService creates for this admission id; otherwise infoPanel stays null and the North
		// slot stays empty.
		if (this.dataService.isInfoEnabled()) {
			infoPanel = new Panel(BoxLayout.create());
			infoPanel.setScrollableY(false);
			infoPanel.setScrollableX(false);

			infoPanel.addComponent( this.dataService.createInfo( (Long) admissionRecord.getField("IDADMISSION").getValue() ) );

			((Style) infoPanel.getAllStyles()).setPaddingUnit((byte)0x02);
			((Style) infoPanel.getAllStyles()).setPadding(2, 4, 1, 1);
			add("North", infoPanel);
		}

		Panel southPanel = new Panel(new BorderLayout());
		Border northSpacing = Border.line(1, Colors.lightGray);
		Border outerSpacing = Border.empty();
		Style menuStyle = (Style) southPanel.getAllStyles();
		menuStyle.setBorder(Border.compound(northSpacing,outerSpacing,outerSpacing,outerSpacing) );

		// Grid of one row and three cells holding, left to right, the menu, back and settings
		// buttons.
		Panel bottomPanel = new Panel(new GridLayout(1, 3));
		
		Style bottomStyle = (Style) bottomPanel.getAllStyles();
		bottomStyle.setPaddingUnit((byte)0x02);
		bottomStyle.setPadding(1, 1, 1, 1);

		bottomPanel.add(menuButton);
		bottomPanel.add(backButton);
		bottomPanel.add(settingsButton);
		southPanel.add("Center", bottomPanel);

		add("Center", listPanel);
		add("South", southPanel);
		
		// Runs last, after listPanel exists, because loading clears listPanel and adds rows to it.
		loadClinicVariants();
	}

	/**
	 * Rebuilds the list: clears listPanel and panelRecords, works out a filter on the health
	 * provider group, selects the group records through dataService and adds one selectable row
	 * per record.
	 */
	private void loadClinicVariants() {
		listPanel.removeAll();
		panelRecords = new HashMap();
		
		// The filter stays an empty string when the admission id is null or no group id is found.
		// Example: group id 7 gives " IDHEALTHPROVGROUP IS NULL OR IDHEALTHPROVGROUP = 7".
		String filterExpr = "";
		if( this.admissionId != null ) {
			Long groupId;
			try {
				groupId = this.dataService.findHealthProviderGroup( this.admissionId );
				if( groupId != null) {
					filterExpr = " IDHEALTHPROVGROUP IS NULL OR IDHEALTHPROVGROUP = " + groupId	;
				}
			} catch (Exception e) {
	              	// If the group lookup throws, its message is shown and the filter becomes a
	              	// test for group id -1.
	              	MessageBox.show( 
	                	MessageType.ERROR, 
	                	DialogOptions.OK, 
	                	e.getMessage() );
	              	filterExpr = "IDHEALTHPROVGROUP = -1";
			}
		}	
		RecordSet rs = this.dataService.select( "MGLBCLINICVARGRP", null,  filterExpr, "SEQ" );
		
		// ii counts the rows built so far and is used only to tell the first row apart when
		// choosing its border.
		int ii=0;
		// With no records the list is left empty.
		if (!rs.records.isEmpty()) {
			Iterator iter = rs.records.iterator();
			while (iter.hasNext()) {
				final Record clinicGroup = (Record) iter.next();
				String text = clinicGroup.getField("NAME").asString(); 

				Panel labelPanel = new Panel(BoxLayout.create());
				((Style) labelPanel.getAllStyles()).setPaddingUnit((byte)0x02);
				((Style) labelPanel.getAllStyles()).setPadding(1, 1, 1, 1);

				Component menuText = ComponentFactory.createLabel(true, text, ColorPalette.colorForestGreen,
						false);
				menuText.setUIID("Label");
				
				((Style) menuText.getAllStyles()).setFgColor(ColorPalette.colorForestGreen);
				labelPanel.addComponent(menuText);

				final SelectableRow row = new SelectableRow();
				row.addComponent("Center", labelPanel);
				row.setIcon( createScaledButton());

				ii++;
				Border northSpacing = Border.line(1, Colors.lightGray);
				Style menuStyle = (Style) row.getAllStyles();
				// only the first row gets a top border line
				if( ii==1)
					menuStyle.setBorder(Border.compound(northSpacing, northSpacing, Border.empty(), Border.empty()));
				else menuStyle.setBorder(Border.compound(Border.empty(), northSpacing, Border.empty(), Border.empty()));
				
				row.addListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent event) {
										
						// The record is fetched from panelRecords by the row itself; the row is
						// put in the map right after it is added to listPanel, before any tap can
						// reach it.
						Record clinicGroup = (Record)panelRecords.get(row);
						openClinicVariant( clinicGroup );
					}
				});
				
				listPanel.addComponent(row);

				panelRecords.put(row, clinicGroup);
			}
		}
	}

	/**
	 * The screen current at call time is captured first, so the back action on the opened screen
	 * returns to it with showBack.
	 */
	private void openClinicVariant(Record clinicVariant) {
		Screen returnScreen = Application.getInstance().getCurrentScreen();

	    String buttonString = translate("TT_Back");
		Action backAction = new Action(buttonString) {
			@Override
			public void actionPerformed(ActionEvent e) {
				returnScreen.showBack();
			}
		};
		
		// The ID cast and the ErrorInfo construction sit inside the try. A missing or non-Long ID,
		// or any other failure, prints the trace, shows the error and goes back.
		try {
			ErrorInfo components = new ErrorInfo( session, dataService, this.admissionId,
					((Long) clinicVariant.getField("ID").getValue()).longValue());
			// The opened screen gets its back action and the same menuAction this panel holds
			// before it is shown.
			components.setBackCommand(backAction);
			components.setMenuAction(menuAction);
			components.show();
		} catch (Exception e) {
			e.printStackTrace();
			MessageBox.show(
				MessageType.ERROR,
				DialogOptions.OK,
				e.toString() );
			returnScreen.showBack();
		}
	}

	/**
	 * Sets the action for the menu button; call it before the user can press the button so
	 * menuAction is not null.
	 */
	public void setMenuListener(Action l) {
		menuAction = l;
	}

}
