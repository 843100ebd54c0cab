/*
 * Builds a search form with a branch list, a department-type selector and a reference date and
 * time, followed by a footer row of three buttons. Branches come from the active service profile's
 * health providers. Department types come from cached constants, narrowed by a system parameter.
 * The search button runs runSearch, which reads the fields through the public getters, checks that
 * each is filled and that the time is not in the past, and then opens a StaffDesignationPanel fed
 * with a one-record RecordSet. The date field is set to five minutes ahead both at construction
 * and in Sa.
 */
package app.activity;

import app.admission.StatusPanel;
import api.DataField;
import api.Record;
import api.RecordSet;
import api.Session2;
import app.model.CacheManager;
import app.model.DialogFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.CalendarField;
import app.pdf.SettingsHandler;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import graphics.Colors;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.StringTokenizer;

public class GoalSearchPanel extends StatusPanel
{
	//
	// //////////////////////////////// CONSTRUCTORS
	//
	public final int gridRow = 0;
	public final int gridColumn = 1;
	private int unusedCounter = 0;
	/**
	 * Field initializers run after super() and before the constructor body, so this factory is
	 * ready when the constructor builds the branch and department selectors.
	 */
	private DialogFactory fieldSet = new DialogFactory();
	Session2 context;
	private ui.Button2 searchButton, settingsButton;
	private SettingsHandler settingsHandler;
	private final ui.Button2 backButton;
	private DialogFactory.ListDialog branchField;
	private DialogFactory.MapSelectDialog departmentTypeField;
	private CalendarField dateField;
	private ui.Panel searchPanel;

	public GoalSearchPanel(Session2 context, String title)
	{
		super();
		Bb(title);
		// context must be assigned before loadDepartmentTypes runs below, because that method
		// reads the constants and the filter parameter through it.
		this.context = context;
		searchButton = createSearchButton();
		// settingsButton receives the "Voltar" button from createBackButton, and backButton
		// receives the "Ajustes" button from createSettingsButton. The footer adds them in the
		// order search, Voltar, Ajustes.
		settingsButton = createBackButton();
		settingsHandler = new SettingsHandler();
		backButton = createSettingsButton();


		// Building the first section: Search Fields
		branchField = fieldSet.createListDialogWithFlags("Filial", loadBranches(), true, true);
		departmentTypeField = fieldSet.createIndexedDialog("Tipo de Setor", loadDepartmentTypes(),
				true);

		// CALENDAR FIELD CODE STARTS HERE

		// default reference time is five minutes from now
		Date d = new Date();
		// 1000 * 60 * 5 = 300000 ms, so a form opened at 10:00:00 shows 10:05:00. That default
		// passes runSearch's check against the current minute.
		d.setTime(d.getTime() + 1000 * 60 * 5);
		dateField = new CalendarField("Horário de Referência", d, 0, true);

		// CALENDAR FIELD CODE ENDS HERE

		searchPanel = new ui.Panel(layouts.BoxLayout.u());
		searchPanel.b9(true);
		searchPanel.l1().n1((byte) 2);
		searchPanel.l1().d1(0, 0, 1, 1);
		searchPanel.i7(branchField);
		searchPanel.i7(departmentTypeField);
		searchPanel.i7(dateField);

		// Row holding the three buttons
		ui.Panel mergedPanel = new ui.Panel(new layouts.GridLayout(1, 3));
		styles.Style mergedStyle = mergedPanel.l1();
		mergedStyle.n1((byte) 2);
		mergedStyle.d1(1, 1, 1, 1);
		mergedPanel.i7(searchButton);
		mergedPanel.i7(settingsButton);
		mergedPanel.i7(backButton);

		// Footer panel with a top border and padding
		ui.Panel footerPanel = new ui.Panel(new layouts.BorderLayout());
		styles.Border spacing = styles.Border.E(1, Colors.lightGray);
		styles.Border zeroSpacing = styles.Border.p();

		footerPanel.l1().K0(styles.Border.i(spacing, zeroSpacing, zeroSpacing, zeroSpacing));
		footerPanel.l1().n1((byte) 2);
		footerPanel.l1().d1(0, 0, 3, 3);
		footerPanel.j7("Center", mergedPanel);

		V8(new layouts.BorderLayout());
		j7("Center", searchPanel);
		j7("South", footerPanel);


	}

	// the back button for current searchpanel
	private ui.Button2 createBackButton()
	{

		// Each button gets an icon drawn in a style derived from "Button" and tinted forest green,
		// then the same font for its normal and hover states; the hover state uses light gray for
		// both colours.
		styles.Style backBtnFontStyle = styles.StyleFactory.j().g("Button");
		backBtnFontStyle.C0(ColorPalette.colorForestGreen);
		backBtnFontStyle.Q0(ColorPalette.colorForestGreen);
		backBtnFontStyle.l0(4);

		ui.Icon backIcon = ui.IconFactory.m0('\ue5c4', backBtnFontStyle)
				.c0(100);
		ui.Button2 backButton = new ui.Button2("Voltar", backIcon);
		styles.Style backBtnStyle = backButton.l1();
		backBtnStyle.l0(4);
		backButton.K7(2);

		styles.Style backNormalStyle = backButton.A2();
		backNormalStyle.S0(ui.Font.B(64, 0, 8));
		backNormalStyle.Q0(ColorPalette.colorForestGreen);
		backNormalStyle.C0(Colors.white);


		styles.Style backHoverStyle = backButton.f2();
		backHoverStyle.S0(ui.Font.B(64, 0, 8));
		backHoverStyle.Q0(Colors.lightGray);
		backHoverStyle.C0(Colors.lightGray);

		backButton.l1().l0(4);
		backButton.i0(new events.ActionListener()
		{
			@Override
			public void actionPerformed(events.ActionEvent e)
			{
				// Runs an action obtained from the application's current screen with a null event;
				// nothing in this panel is read or changed.
				ui.Application.f0().Q().U9().g(null);
			}
		});

		return backButton;
	}

	// Search button style goes here[PrimaryButton]
	private ui.Button2 createSearchButton()
	{

		styles.Style searchBtnFontStyle = styles.StyleFactory.j().g("Button");
		searchBtnFontStyle.C0(ColorPalette.colorForestGreen);
		searchBtnFontStyle.Q0(ColorPalette.colorForestGreen);
		searchBtnFontStyle.l0(4);

		ui.Icon searchIcon = ui.IconFactory.m0('\ue8b6', searchBtnFontStyle)
				.c0(100);

		ui.Button2 searchBtn = new ui.Button2("Pesquisar", searchIcon);
		searchBtn.K7(2);
		searchBtn.l1().l0(4);

		styles.Style searchNormalStyle = searchBtn.A2();
		searchNormalStyle.S0(ui.Font.B(64, 0, 8));
		searchNormalStyle.Q0(ColorPalette.colorForestGreen);
		searchNormalStyle.C0(Colors.white);


		styles.Style searchHoverStyle = searchBtn.f2();
		searchHoverStyle.S0(ui.Font.B(64, 0, 8));
		searchHoverStyle.Q0(Colors.lightGray);
		searchHoverStyle.C0(Colors.lightGray);

		// Only the search button also gets a focus style, with the same colours as its hover
		// state.
		styles.Style searchFocusStyle = searchBtn.v1();
		searchFocusStyle.S0(ui.Font.B(64, 0, 8));
		searchFocusStyle.Q0(Colors.lightGray);
		searchFocusStyle.C0(Colors.lightGray);

		searchBtn.l1().n1((byte) 2);
		searchBtn.l1().d1(0, 0, 0, 1);
		searchBtn.l1().l0(4);
		searchBtn.i0(new events.ActionListener()
		{
			@Override
			public void actionPerformed(events.ActionEvent e)
			{
				// All validation and navigation happen in runSearch; the listener adds no logic of
				// its own.
				runSearch();
			}
		});
		return searchBtn;
	}

	// settings button
	private ui.Button2 createSettingsButton()
	{
		
		styles.Style settingsBtnFontStyle = styles.StyleFactory.j().g("Button");
		settingsBtnFontStyle.C0(ColorPalette.colorForestGreen);
		settingsBtnFontStyle.Q0(ColorPalette.colorForestGreen);
		settingsBtnFontStyle.l0(4);

		ui.Icon settingsIcon = ui.IconFactory.m0('\ue8b8', settingsBtnFontStyle)
				.c0(100);

		ui.Button2 settingsBtn = new ui.Button2("Ajustes", settingsIcon);
		settingsBtn.K7(2);

		// Unlike the other two buttons, this normal style sets light gray instead of white through
		// C0.
		styles.Style searchNormalStyle = settingsBtn.A2();
		searchNormalStyle.S0(ui.Font.B(64, 0, 8));
		searchNormalStyle.Q0(ColorPalette.colorForestGreen);
		searchNormalStyle.C0(Colors.lightGray);


		styles.Style searchHoverStyle = settingsBtn.f2();
		searchHoverStyle.S0(ui.Font.B(64, 0, 8));
		searchHoverStyle.Q0(Colors.lightGray);
		searchHoverStyle.C0(Colors.lightGray);


		settingsBtn.l1().l0(4);
		settingsBtn.i0(new events.ActionListener()
		{
			@Override
			public void actionPerformed(events.ActionEvent e)
			{
				// The handler is read at click time. It was created in the constructor before this
				// button was built.
				settingsHandler.getAction().g(e);
			}
		});

		return settingsBtn;
	}




	private HashMap loadDepartmentTypes()
	{
		HashMap tempMap = null;

		try
		{
			String filter;
			// A null or empty constant map takes the else branch and yields an empty map, so the
			// selector shows no entries.
			tempMap = CacheManager.getConstants(context, "K_GLB_DEPARTMENT_TYPE", true);

			if ((tempMap != null) && (!tempMap.isEmpty()))
			{
				// Applying a filter to show some departmenttypes
				HashMap hashMap = new HashMap();
				StringTokenizer stringTokenizer;

				// The default "." stands for an unset parameter; in that case the full constant
				// map is kept unfiltered.
				filter = CacheManager.getSystemParameter(context, "IWMOBILE_DEPARTMENTTYPE_FILTER", ".");

				if (!filter.equals("."))
				{
					// Tokens are separated by "|" and trimmed, so a filter of "3|7" keeps only
					// keys 3 and 7, in HashMap order. A token with no matching key is dropped.
					// Because the map is non-empty here, every token is parsed, and a non-numeric
					// token throws NumberFormatException into the catch below.
					stringTokenizer = new StringTokenizer(filter, "|");

					while (stringTokenizer.hasMoreTokens())
					{
						String token = stringTokenizer.nextToken().trim();

						for (Integer key : ((Set<Integer>) tempMap.keySet()))
						{
							if (key.intValue() == Integer.parseInt(token))
							{
								hashMap.put(key, (String) tempMap.get(key));
								break;
							}
						}
					}

					tempMap = hashMap;
				}
			}
			else
			{
				tempMap = new HashMap();
			}
		}
		catch (Exception e)
		{
			// Any failure, including a bad filter token, is shown to the user and replaced by an
			// empty map instead of being propagated.
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());

			tempMap = new HashMap();
		}

		return tempMap;
	}

	private LinkedHashMap loadBranches()
	{
		LinkedHashMap linkedHashMap = null;
		RecordSet recordSet = null;

		recordSet = IwMobileApp.getInstance().getActiveService().getContext().getProfile()
				.getHealthProviders();

		// LinkedHashMap keeps the providers in record order for the list.
		linkedHashMap = new LinkedHashMap();

		if (recordSet != null)
		{
			try
			{
				if (recordSet.records.size() > 0)
				{
					Iterator iterator = recordSet.records.iterator();

					while (iterator.hasNext())
					{
						Record record = (Record) iterator.next();

						// Each record needs a Long ID and a Name field. If a failure happens part
						// way, the entries added so far stay in the returned map.
						linkedHashMap.put((Long) record.getField("ID").getValue(), record.getField("Name").getText());
					}
				}
			}
			catch (Exception e)
			{
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
			}
			finally
			{
				recordSet = null;
			}
		}

		return linkedHashMap;
	}

	private void runSearch()
	{
		// The date is read once and reused for the record, so the stored GOALDATE keeps its
		// seconds even though the comparison below truncates them.
		Date dtGoalDateTime = getGoalDate();

		// data reference validation
		if (getBranchId() != null)
		{
			// A value of -1 from getIndex counts as no department type selected.
			if (getDepartmentType() != -1)
			{
				if (getGoalDate() != null)
				{
					Date dtToday = new Date();
					Calendar calToday = Calendar.getInstance();
					calToday.setTime(dtToday);
					// Seconds and milliseconds are cleared on both sides, so the check works per
					// minute. With the clock at 10:05:59, a goal of 10:05:30 compares equal and is
					// accepted, while 10:04:59 is rejected.
					calToday.set(Calendar.MILLISECOND, 0);
					calToday.set(Calendar.SECOND, 0);
					Calendar calGoal = Calendar.getInstance();
					calGoal.setTime(dtGoalDateTime);
					calGoal.set(Calendar.MILLISECOND, 0);
					calGoal.set(Calendar.SECOND, 0);

					if (calGoal.getTime().getTime() < calToday.getTime()
							.getTime())
					{
						MessageBox.show(MessageType.INFORMATION,
								DialogOptions.OK,
								"A data e hora de referência não pode ser menor do que a data e hora corrente.");
					}
					else
					{

						// The criteria travel as one record with IDHEALTHPROVIDER, DEPARTMENTTYPE
						// and GOALDATE fields, which the StaffDesignationPanel constructor
						// receives.
						Record record = new Record();

						record.addField(new DataField("IDHEALTHPROVIDER", "Long",
								getBranchId()));

						record.addField(new DataField("DEPARTMENTTYPE", "Integer", Integer
								.valueOf(getDepartmentType())));

						record.addField(new DataField("GOALDATE", "Date",
								dtGoalDateTime));

						RecordSet recordSet = new RecordSet();

						recordSet.addRecord(record);


						try
						{
							// The current screen is captured before the new panel is shown, so its
							// "Voltar" action can return to this screen.
							final ui.Screen currentScreen = ui.Application.f0()
									.Q();

							final StaffDesignationPanel staffDesignationPanel = new StaffDesignationPanel(
									context, "Designação de Equipes",
									recordSet);

							staffDesignationPanel
									.Eb(config.CommonTransitions.n());
							staffDesignationPanel
									.Fb(config.CommonTransitions.n());

							staffDesignationPanel.kb(new ui.Action(
									"Voltar")
							{
								@Override
								public void g(events.ActionEvent event)
								{
									currentScreen.Kb();
								}
							});

							staffDesignationPanel.Ib();
						}
						catch (Exception e)
						{
							// Failures while building or showing the result panel are reported
							// with the exception message in brackets.
							MessageBox.show(MessageType.ERROR,
									DialogOptions.OK,
									"Erro na execução da pesquisa.\n[" + e.getMessage()
											+ "]");
						}
					}
				}
				else
				{
					MessageBox.show(MessageType.INFORMATION,
							DialogOptions.OK,
							"Preencha todos os campos de filtro para pesquisar ...");
				}
			}
			else
			{
				MessageBox.show(MessageType.INFORMATION,
						DialogOptions.OK,
						"Preencha todos os campos de filtro para pesquisar ...");
			}
		}
		else
		{
			MessageBox.show(MessageType.INFORMATION,
					DialogOptions.OK,
					"Preencha todos os campos de filtro para pesquisar ...");
		}
	}

	//
	// //////////////////////////////// PUBLIC METHODS
	//
	@Override
	protected void Sa()
	{
		// Resets the reference time to five minutes after this call, as the constructor does, so
		// an old value does not fail runSearch's past-time check.
		Date d = new Date();
		d.setTime(d.getTime() + 1000 * 60 * 5);
		dateField.setValue(d);
	}

	public int getDepartmentType()
	{
		// runSearch treats -1 from this index as an empty selection.
		return departmentTypeField.getIndex();
	}

	public Date getGoalDate()
	{
		// if the date has been set
		if (dateField.getDate() != null)
		{
			return dateField.getDate();
		}

		return null;
	}

	public Long getBranchId()
	{
		// Returns null when no branch is chosen, which makes runSearch ask for all filter fields.
		if (branchField.getValue() != null)
		{
			return branchField.getValue();
		}

		return null;
	}
}
