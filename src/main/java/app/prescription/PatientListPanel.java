/*
 * Screen that lists admissions as selectable rows and opens an AdmissionPanel for the one tapped.
 * The constructor builds only the empty list and a footer; rows appear when setAdmissions stores a
 * RecordSet and calls loadAdmissions, which can be repeated to rebuild the list. The backListener
 * action serves both as this screen's menu button handler and as the menu action of each opened
 * AdmissionPanel, so setBackListener should be called before the user can press anything.
 */
package app.prescription;

import api.Record;
import api.RecordSet;
import api.Session2;
import app.admission.StatusPanel;
import app.model.ComponentFactory;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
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

public class PatientListPanel extends StatusPanel {

	/**
	 * Run by the menu button and passed to each opened AdmissionPanel; null until setBackListener
	 * is called.
	 */
	private Action backListener;

	private RecordSet admissionList;
	final public int defaultIndex = -1;
	private int selectedIndex = -1;

	/**
	 * Maps each row to its admission record; rebuilt on every loadAdmissions call.
	 */
	private HashMap panelRecords = null;

	Session2 session;

	private Callback dataService;
	private Button2 menuButton;
	private Panel listPanel;

	public PatientListPanel(Session2 session, String ime, Callback dataService) {
		super();
		this.session = session;
		this.dataService = dataService;

		setTitle(ime);

		menuButton = createMenuButton();

		listPanel = new Panel(BoxLayout.create());
		listPanel.setScrollableY(true);
		listPanel.setScrollableX(false);

		// The list gets a steel blue background at transparency 30, while loaded rows and their
		// label panels set 255 in their unselected style.
		listPanel.getAllStyles().setBgColor(ColorPalette.colorSteelBlue);
		listPanel.getAllStyles().setFgColor(ColorPalette.colorTeal);
		listPanel.getAllStyles().setBgTransparency( 30 );

		Panel southPanel = new Panel(new BorderLayout());
		Border northSpacing = Border.line(1, Colors.lightGray);
		Border outerSpacing = Border.empty();
		Style menuStyle = (Style) southPanel.getAllStyles();
		menuStyle.setBorder(Border.compound(northSpacing,outerSpacing,outerSpacing,outerSpacing) );
		menuStyle.setPaddingUnit((byte)0x02);
		menuStyle.setPadding(0, 0, 1, 1);

		// One row of four cells: the menu button, then three buttons with empty text and no
		// listener.
		Panel bottomPanel = new Panel(new GridLayout(1, 4));
		
		Style bottomStyle = (Style) bottomPanel.getAllStyles();
		bottomStyle.setPaddingUnit((byte)0x02);
		bottomStyle.setPadding(0, 1, 1, 1);

		bottomPanel.add(menuButton);
		bottomPanel.add(new Button2(""));
		bottomPanel.add(new Button2(""));
		bottomPanel.add(new Button2(""));

		southPanel.add("Center", bottomPanel);

		setLayout(new BorderLayout());

		add("Center", listPanel);
		add("South", southPanel);
	}
	
	/**
	 * Builds the Menu button; its listener calls backListener with a null event, read at click
	 * time. Unlike the menu button in AdmissionPanel2, it sets no padding of its own.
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
		menuStyle.setAlignment(4);
		menuButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				backListener.actionPerformed(null);
			}
		});

		return menuButton;
	}

	/**
	 * Row icon, scaled to its own width and height.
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
	 * Clears the list and map and adds one row per record in admissionList; admissionList must
	 * already be set, which is why it is reached only through setAdmissions.
	 */
	private void loadAdmissions() {
		listPanel.removeAll();
		panelRecords = new HashMap();
		if (!admissionList.records.isEmpty()) {
			Iterator iter = admissionList.records.iterator();
			while (iter.hasNext()) {
				final Record voucher = (Record) iter.next();
				// Row text is the admission id in brackets, a space, then the patient name; for id
				// 42 it starts with "[42] ".
				String text = "[" + voucher.getField("IDADMISSION").asString() + "] " + voucher.getField("PATIENTNAME").asString();

				Panel labelPanel = new Panel(BoxLayout.create());
				((Style) labelPanel.getAllStyles()).setPaddingUnit((byte)0x02);
				((Style) labelPanel.getAllStyles()).setPadding(1, 1, 1, 1);

				Component menuText = ComponentFactory.createLabel(true, text, ColorPalette.colorForestGreen,
						false);
				menuText.setUIID("Label");
				
				((Style) menuText.getAllStyles()).setFgColor(ColorPalette.colorForestGreen);
				labelPanel.addComponent(menuText);

				((Style) labelPanel.getUnselectedStyle()).setBgTransparency(255);
				final SelectableRow row = new SelectableRow();
				row.addComponent("Center", labelPanel);
				row.setIcon( createScaledButton());

				Border northSpacing = Border.line(1, Colors.lightGray);

				Style menuStyle = (Style) row.getAllStyles();
				menuStyle.setBorder(Border.compound(Border.empty(), northSpacing, Border.empty(), Border.empty()));
				menuStyle.setPadding( 0, 15, 0, 0);
				((Style) row.getUnselectedStyle()).setBgTransparency(255);

				row.addListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent event) {
						// The record is looked up by row in panelRecords, wrapped in a one-element
						// RecordSet, and the element at index 0 is what AdmissionPanel receives.
						Record voucher = (Record)panelRecords.get(row);
					
						RecordSet results = new RecordSet();
						results.add(voucher);
					
						// The current screen is captured before the new panel shows, so its Voltar
						// back command returns here with showBack.
						Screen returnScreen = Application.getInstance().getCurrentScreen();

						String title = IwMobileApp.getInstance().getText( session, "Apontamentos" );
						AdmissionPanel admissionPanel = new AdmissionPanel( session, title, results.records.get(0), dataService );
						admissionPanel.setBackCommand( new Action( "Voltar" ) {
							@Override
							public void actionPerformed(ActionEvent e) {

								returnScreen.showBack();
							}
						} );
						admissionPanel.setMenuAction(backListener);
						admissionPanel.show();
					}
				});
				listPanel.addComponent(row);

				panelRecords.put(row, voucher);
			}
		}
	}
	
	public void setBackListener(Action backListener) {
		this.backListener = backListener;
	}
	
	/**
	 * Replaces the admission list and rebuilds the rows at once; a set with no records leaves the
	 * list empty.
	 */
	public void setAdmissions( RecordSet admissionList ) {
		this.admissionList = admissionList;
		loadAdmissions();
	}
}
