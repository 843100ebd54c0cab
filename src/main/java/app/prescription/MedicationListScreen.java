/*
 * Shows a list of prescription material panels built from schedule rows, with a bottom button bar
 * and an optional owner header. The main constructor stores its arguments and runs buildLayout,
 * which creates itemList and the bar and sets isMedication from the context. Only then does
 * loadData query dataSource for the given item ids and hand the rows to loadItems, which wraps
 * each one in a PrescriptionMaterialPanel. The Callback dataSource serves queries, the owner
 * button, progress and messages. Button clicks go to the actions passed in, to the settings
 * handler, or to a materials screen built from the loaded panels.
 */
package app.prescription;

import java.util.ArrayList;
import api.RecordSet;
import api.Record;
import api.Session2;
import app.admission.StatusPanel;
import app.pdf.SettingsHandler;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import graphics.Colors;

public class MedicationListScreen extends StatusPanel {
	private ui.Button2 menuButton;
	private ui.Button2 continueButton;
	private ui.Button2 activitiesButton;
	private ui.Button2 settingsButton;
	private ui.Button2 viewItemsButton;
	/**
	 * Package-visible. buildLayout registers it with dataSource, and loadItems fills it with one
	 * PrescriptionMaterialPanel per loaded row.
	 */
	ui.Panel itemList;
	/**
	 * Null until the first loadItems call, so showMaterialsList substitutes an empty list in that
	 * case.
	 */
	private ArrayList<PrescriptionMaterialPanel> items;
	private SettingsHandler actionHandler;
	private ui.Panel headerPanel;
	/**
	 * Set in buildLayout from the type of context, not from a constructor argument, and passed to
	 * each new PrescriptionMaterialPanel.
	 */
	private boolean isMedication = false;
	/**
	 * Copied from the constructor. It also decides whether buildLayout adds the loss hint label.
	 */
	private boolean allowLoss = false;
	private boolean readOnly = false;
	/**
	 * Field initializers run before the constructor body, so these two icons are built before the
	 * title, context or dataSource are set.
	 */
	ui.Icon primaryButton = createIconButton('\ue315');
	ui.Icon secondaryButton = createIconButton('\ue313');
	/**
	 * Tested with instanceof in buildLayout and handed unchanged to each item panel.
	 */
	private Object context;
	private ui.Action activitiesAction;
	Session2 connection;
	private Callback dataSource;
	private Long ownerId;
	private ArrayList<Long> itemIds;
	private ui.Action menuAction;

	/**
	 * Delegates to the main constructor with allowLoss and readOnly both false.
	 */
	public MedicationListScreen(Session2 _connection, String _title,
			Long ownerId, ArrayList<Long> itemIds, Callback dataSource,
			Object ctx, ui.Action Menu, ui.Action Activities) {
		this(_connection, _title, ownerId, itemIds, dataSource, ctx, Menu,
				Activities, false, false);

	}

	/**
	 * Opens a MaterialListScreen over the panels already loaded. The screen read through f0().Q()
	 * before the new screen is made is kept final so that the back action's g can call Kb on it.
	 */
	private void showMaterialsList() {
		// Before any load items is null, so an empty list is passed instead and MaterialListScreen
		// never receives null.
		ArrayList<PrescriptionMaterialPanel> tempMaterials = (this.items != null) ? this.items
				: new ArrayList<PrescriptionMaterialPanel>();
		final ui.Screen currentScreen = ui.Application.f0().Q();

		ui.Screen materialsScreen = new MaterialListScreen(connection,
				"Materiais Selecionados", tempMaterials, dataSource);
		materialsScreen.kb(new ui.Action("Voltar") {
			@Override
			public void g(events.ActionEvent arg0) {

				currentScreen.Kb();
			}
		});
		materialsScreen.Ib();
	}

	/**
	 * Replaces items with a fresh list even when rs is null or empty, then builds one panel per
	 * row, in row order, with the current connection, dataSource, context and flags.
	 */
	private void loadItems(RecordSet rs) {
		this.items = new ArrayList<PrescriptionMaterialPanel>();
		if ((rs != null) && (!rs.rows.isEmpty())) {
			// An exception on any row ends the loop. Panels built before it stay in items, and the
			// remaining rows get no panel.
			try {
				for (Record irec : rs.rows) {
					PrescriptionMaterialPanel pmp = new PrescriptionMaterialPanel(
							this.connection, this.dataSource, irec,
							this.context, this.readOnly, this.isMedication,
							this.allowLoss);

					this.items.add(pmp);

					this.itemList.d7(pmp);
				}

				this.itemList.h();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Styles an icon for the given glyph with the forest green colours and l0(4). Only the two
	 * field initializers call it.
	 */
	private ui.Icon createIconButton(char icon) {
		styles.Style s = styles.StyleFactory.j().g("Button");
		s.C0(ColorPalette.colorForestGreen);
		s.Q0(ColorPalette.colorForestGreen);
		s.l0(4);

		ui.Icon _icon = ui.IconFactory.m0(icon, s);

		return _icon;
	}

	/**
	 * Uses the same styling recipe as the other bar buttons. A click opens the materials list
	 * through showMaterialsList.
	 */
	private ui.Button2 createViewItemsButton() {
		ui.Button2 tmpC;

		styles.Style s = styles.StyleFactory.j().g("Button");
		s.C0(ColorPalette.colorForestGreen);
		s.Q0(ColorPalette.colorForestGreen);
		s.l0(4);

		ui.Icon primaryButton = ui.IconFactory.m0('\ue896', s).c0(100);

		ui.Button2 tmpCloseButton = new ui.Button2("Ver Itens", primaryButton);

		tmpCloseButton.K7(2);

		styles.Style btns = tmpCloseButton.A2();
		btns.S0(ui.Font.B(64, 0, 8));
		btns.Q0(ColorPalette.colorForestGreen);
		btns.C0(Colors.lightGray);

		styles.Style btns2 = tmpCloseButton.f2();
		btns2.S0(ui.Font.B(64, 0, 8));
		btns2.Q0(Colors.lightGray);
		btns2.C0(Colors.lightGray);
		tmpCloseButton.l1().l0(4);

		tmpCloseButton.i0(new events.ActionListener() {

			@Override
			public void actionPerformed(events.ActionEvent arg0) {
				MedicationListScreen.this.showMaterialsList();
			}

		});
		tmpC = tmpCloseButton;
		return tmpC;
	}

	/**
	 * Unlike the menu, activities and settings buttons, it also sets n1 and d1 on l1. A click runs
	 * U9().g with a null event.
	 */
	private ui.Button2 createContinueButton() {
		ui.Button2 tmpC;

		styles.Style s = styles.StyleFactory.j().g("Button");
		s.C0(ColorPalette.colorForestGreen);
		s.Q0(ColorPalette.colorForestGreen);
		s.l0(4);

		ui.Icon primaryButton = ui.IconFactory.m0('\ue5c8', s).c0(100);

		ui.Button2 tmpCloseButton = new ui.Button2("Continuar...", primaryButton);

		tmpCloseButton.K7(2);

		styles.Style btns = tmpCloseButton.A2();
		btns.S0(ui.Font.B(64, 0, 8));
		btns.Q0(ColorPalette.colorForestGreen);
		btns.C0(Colors.lightGray);

		styles.Style btns2 = tmpCloseButton.f2();
		btns2.S0(ui.Font.B(64, 0, 8));
		btns2.Q0(Colors.lightGray);
		btns2.C0(Colors.lightGray);
		tmpCloseButton.l1().n1((byte) 2);
		tmpCloseButton.l1().d1(0, 0, 1, 1);
		tmpCloseButton.l1().l0(4);

		tmpCloseButton.i0(new events.ActionListener() {

			@Override
			public void actionPerformed(events.ActionEvent arg0) {
					MedicationListScreen.this.U9().g(null);
			}

		});
		tmpC = tmpCloseButton;
		return tmpC;
	}

	/**
	 * A click runs the menuAction given to the constructor with a null event. The button is placed
	 * only in the three-column bar.
	 */
	private ui.Button2 createMenuButton() {
		ui.Button2 tmpC;

		styles.Style s = styles.StyleFactory.j().g("Button");
		s.C0(ColorPalette.colorForestGreen);
		s.Q0(ColorPalette.colorForestGreen);
		s.l0(4);

		ui.Icon primaryButton = ui.IconFactory.m0('\ue88a', s).c0(100);

		ui.Button2 tmpCloseButton = new ui.Button2("Menu", primaryButton);

		tmpCloseButton.K7(2);

		styles.Style btns = tmpCloseButton.A2();
		btns.S0(ui.Font.B(64, 0, 8));
		btns.Q0(ColorPalette.colorForestGreen);
		btns.C0(Colors.lightGray);

		styles.Style btns2 = tmpCloseButton.f2();
		btns2.S0(ui.Font.B(64, 0, 8));
		btns2.Q0(Colors.lightGray);
		btns2.C0(Colors.lightGray);
		tmpCloseButton.l1().l0(4);

		tmpCloseButton.i0(new events.ActionListener() {

			@Override
			public void actionPerformed(events.ActionEvent arg0) {
				MedicationListScreen.this.menuAction.g(null);
			}

		});
		tmpC = tmpCloseButton;
		return tmpC;
	}

	// start activity screen
	private ui.Button2 createActivitiesButton() {
		ui.Button2 tmpC;

		styles.Style s = styles.StyleFactory.j().g("Button");
		s.C0(ColorPalette.colorForestGreen);
		s.Q0(ColorPalette.colorForestGreen);
		s.l0(4);

		ui.Icon primaryButton = ui.IconFactory.m0('\ue896', s).c0(100);

		ui.Button2 tmpCloseButton = new ui.Button2("Atividades", primaryButton);

		tmpCloseButton.K7(2);

		styles.Style btns = tmpCloseButton.A2();
		btns.S0(ui.Font.B(64, 0, 8));
		btns.Q0(ColorPalette.colorForestGreen);
		btns.C0(Colors.lightGray);

		styles.Style btns2 = tmpCloseButton.f2();
		btns2.S0(ui.Font.B(64, 0, 8));
		btns2.Q0(Colors.lightGray);
		btns2.C0(Colors.lightGray);
		tmpCloseButton.l1().l0(4);

		tmpCloseButton.i0(new events.ActionListener() {

			@Override
			public void actionPerformed(events.ActionEvent arg0) {
				// Runs the Activities action passed to the constructor. This button appears only
				// when isEnabledActivities is false.
				MedicationListScreen.this.activitiesAction.g(null);
			}

		});
		tmpC = tmpCloseButton;
		return tmpC;
	}

	/**
	 * The click passes its own event to the handler's settings action. actionHandler is read at
	 * click time, so it must be assigned before any click.
	 */
	private ui.Button2 createSettingsButton() {
		ui.Button2 tmpC;

		styles.Style s = styles.StyleFactory.j().g("Button");
		s.C0(ColorPalette.colorForestGreen);
		s.Q0(ColorPalette.colorForestGreen);
		s.l0(4);

		ui.Icon primaryButton = ui.IconFactory.m0('\ue8b8', s).c0(100);

		ui.Button2 tmpCloseButton = new ui.Button2("Ajustes", primaryButton);

		tmpCloseButton.K7(2);

		styles.Style btns = tmpCloseButton.A2();
		btns.S0(ui.Font.B(64, 0, 8));
		btns.Q0(ColorPalette.colorForestGreen);
		btns.C0(Colors.lightGray);

		styles.Style btns2 = tmpCloseButton.f2();
		btns2.S0(ui.Font.B(64, 0, 8));
		btns2.Q0(Colors.lightGray);
		btns2.C0(Colors.lightGray);
		tmpCloseButton.l1().l0(4);

		tmpCloseButton.i0(new events.ActionListener() {

			@Override
			public void actionPerformed(events.ActionEvent arg0) {
				MedicationListScreen.this.actionHandler.getSettingsAction().g(arg0);
			}

		});
		tmpC = tmpCloseButton;
		return tmpC;
	}

	/**
	 * Must run before loadData. It creates itemList, which loadData and loadItems use, and sets
	 * isMedication, which loadItems passes to each panel.
	 */
	private void buildLayout() {
		itemList = new ui.Panel(layouts.BoxLayout.u());
		itemList.b9(true);
		// dataSource receives itemList right after it is created, before any item panel is added.
		dataSource.registerItemList(this.itemList);
		styles.Style s = this.itemList.l1();
		s.n1((byte) 2);
		s.d1(0, 0, 0, 0);

		this.menuButton = createMenuButton();

		this.continueButton = createContinueButton();

		this.activitiesButton = createActivitiesButton();

		this.viewItemsButton = createViewItemsButton();

		this.actionHandler = new SettingsHandler();
		this.settingsButton = createSettingsButton();

		// bara de baixo

		ui.Panel southPane = new ui.Panel(new layouts.BorderLayout());

		styles.Style t07 = southPane.l1();
		styles.Border sp1b = styles.Border.E(1, Colors.lightGray);
		styles.Border sp0 = styles.Border.p();
		t07.K0(styles.Border.i(sp1b, sp0, sp0, sp0));
		t07.n1((byte) 2);
		t07.d1(0, 0, 1, 1);

		// Medication mode comes only from the context being a MedicationLossPanel or a
		// PrescriptionCheckScreen.
		this.isMedication = ((this.context instanceof MedicationLossPanel) || (this.context instanceof PrescriptionCheckScreen));

		// these contexts get a four-column bar with continue and settings only
		boolean isEnabledActivities = (isMedication)
				|| (this.context instanceof NursingScheduleView);

		// Four columns when isEnabledActivities and three otherwise, matching the number of
		// buttons added below.
		ui.Panel gp = new ui.Panel(new layouts.GridLayout(1, (isEnabledActivities) ? 4 : 3));

		styles.Style gps = gp.l1();

		gps.n1((byte) 2);
		gps.d1(0, 1, 1, 1);

		if (isEnabledActivities) {

			// Empty buttons fill the two outer cells, so continue and settings sit in the middle
			// two.
			gp.d7(new ui.Button2(""));

			gp.d7(this.continueButton);

			gp.d7(this.settingsButton);

			gp.d7(new ui.Button2(""));

		} else {
			gp.d7(this.menuButton);
			gp.d7(this.activitiesButton);
			gp.d7(this.settingsButton);
		}
		southPane.e7("Center", gp);

		// The layout of Y9()'s panel is reset so that the header, item list and bar can take
		// North, Center and South.
		ui.Panel laySouthNorth = Y9();
		laySouthNorth.V8(new layouts.BorderLayout());

		// The owner header is built only when dataSource enables it and an ownerId was given.
		// Otherwise headerPanel stays null, which the loss hint check below relies on.
		if ((this.dataSource.isOwnerHeaderEnabled()) && (this.ownerId != null)) {
			this.headerPanel = new ui.Panel(layouts.BoxLayout.u());
			this.headerPanel.b9(false);
			this.headerPanel.a9(false);
			ui.Button2 btTemp = this.dataSource.createOwnerButton(ownerId);
			this.headerPanel.d7(btTemp);
			laySouthNorth.e7("North", this.headerPanel);
		}

		if (this.allowLoss) {
			styles.Style styleIcon = styles.StyleFactory.j().g("Button");
			styleIcon.C0(ColorPalette.colorForestGreen);
			styleIcon.Q0(ColorPalette.colorForestGreen);
			styleIcon.l0(4);
			ui.Icon ico = ui.IconFactory.m0('\ue88f', styleIcon).c0(100);

			widgets.SpanLabel labelInfo = new widgets.SpanLabel("Pressione o item para registrar perda.");
			labelInfo.i(ico);
			styles.Style stmp = labelInfo.l1();
			stmp.n1((byte) 2);
			stmp.d1(1, 0, 1, 1);

			styles.Style lblStyle = labelInfo.l9();
			lblStyle.S0(ui.Font.B(64, 1, 8));
			lblStyle.Q0(ColorPalette.colorForestGreen);
			lblStyle.C0(Colors.white);

			int lblHeight = 70;
			ui.Panel tmplabel = new ui.Panel(layouts.BoxLayout.u());

			styles.Style txts = tmplabel.l1();
			txts.C0(ColorPalette.colorSteelBlue);
			txts.Q0(ColorPalette.colorTeal);
			txts.I0(lblHeight);
			txts.n1((byte) 2);
			txts.d1(0, 0, 0, 0);

			tmplabel.d7(labelInfo);
			// When headerPanel already holds North, the hint goes inside it rather than being
			// added as a second North entry.
			if (this.headerPanel != null) {
				this.headerPanel.d7(tmplabel);
			} else {
				laySouthNorth.e7("North", tmplabel);
			}

		}
		laySouthNorth.e7("Center", itemList);
		laySouthNorth.e7("South", southPane);
	}

	private void initHooks() {

	}

	/**
	 * Public so callers can reload. It builds an IN list from itemIds, queries schedule rows
	 * left-joined to their extra data, and hands the rows to loadItems.
	 */
	public void loadData() {
		try {
			this.itemList.B8();
			this.itemList.o();
			String sids = "";
			// Example: itemIds [5, 9] gives sids "5,9,", and the substring below drops the
			// trailing comma to give IN (5,9). An empty itemIds leaves sids empty, so substring(0,
			// -1) throws and the catch runs.
			for (long iid : this.itemIds) {
				sids = sids + iid + ",";
			}

			// Only rows with a null IDPRESCHEDORIG are selected. The sort is MEDICAMENTTYPE
			// descending, then material name, then nursing procedure name, and the panels follow
			// that order.
			String where = " A.IDPRESCHEDOWNERMAT IN ("+ sids.substring(0, sids.length() - 1) +") AND IDPRESCHEDORIG IS NULL ";

			RecordSet rs = this.dataSource.query("MCAPPRESCRIPSCHED A LEFT JOIN MCAPPRESCSCHEDEX B ON (B.ID = A.IDPRESCSCHEDEX)",
					"A.*, B.PRODUCERID, B.PRODUCERIDLOSS", where, "MEDICAMENTTYPE DESC, SCMATERIALNAME, SCNURSINGPROCNAME");
			// With no rows, loadItems is skipped, so items keeps any list an earlier load built. A
			// null rs throws here and goes to the catch.
			if (rs.rows.size() > 0) {
				loadItems(rs);
			}
			Y9().Q7();
		} catch (Exception ex) {
			// Any failure, including a null result or an empty id list, hides progress and shows
			// the exception message through dataSource.
			this.dataSource.hideProgress();
			this.dataSource
					.showMessage("Falha ao obter dados do cache para Lista Mat/Med: "
							+ ex.getMessage());
			this.itemList.B8();
			this.itemList.o();
		}

	}

	/**
	 * Makes this screen the context for panels built by later loads. isMedication is not
	 * recomputed, because only buildLayout sets it.
	 */
	public void bindContext() {
		this.context = this;
	}

	// main constructor
	public MedicationListScreen(Session2 _connection, String _title,
			Long ownerId, ArrayList<Long> itemIds, Callback dataSource,
			Object ctx, ui.Action Menu, ui.Action Activities, boolean _allowLoss,
			boolean _readOnly) {
		this.Bb(_title);
		// Every field is assigned before buildLayout and loadData run, because both read
		// dataSource, context, ownerId, itemIds and the flags.
		this.context = ctx;
		this.menuAction = Menu;
		this.activitiesAction = Activities;
		this.connection = _connection;
		this.dataSource = dataSource;
		this.ownerId = ownerId;
		this.itemIds = itemIds;
		this.allowLoss = _allowLoss;
		this.readOnly = _readOnly;

		IwMobileApp.getInstance().showDebugMenu(this, 1);
		b9(false);
		initHooks();
		this.buildLayout();
		this.loadData();
	}

}
