/*
 * Builds a search form for scheduled nursing events and runs the search. The constructor loads
 * providers, then departments for the selected provider, then patients for both, and fills the
 * lists in that order. onListChanged repeats the dependent reloads when a registered list changes.
 * search turns the form into a one-record RecordSet through buildQueryParams, sends it to the
 * active service, and either opens a MedicationSchedulePage with the results or shows a message.
 * Load and search failures are shown in a message box rather than thrown to the caller.
 */
package app.activity;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.Session2;
import api.Session2;
import app.admission.StatusPanel;
import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.DialogFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.CalendarField;
import app.pdf.ListChangeListener;
import app.pdf.SelectionList;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import graphics.Colors;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import ui.Action;
import ui.Application;
import ui.Font;
import ui.Button2;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import ui.Screen;
import events.ActionEvent;
import events.ActionListener;
import layouts.BorderLayout;
import layouts.FlowLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.Border;
import styles.Style;
import styles.StyleFactory;

public class CareEventPanel extends StatusPanel implements ListChangeListener {

	public final int modeNone = 0;
	public final int modeSelected = 1;
	
	private int pendingCount = 0;
	
	private final DialogFactory formBuilder = new DialogFactory();
	/**
	 * Set once in the constructor, true only when SYS_MULTI_ENTERPRISE equals "1"; it decides
	 * where providers come from and whether the provider list is shown.
	 */
	private boolean multiEnterprise = false;
	/**
	 * Session passed to the list queries, the use-type dialog and the results page; search itself
	 * goes through IwMobileApp's active service instead.
	 */
	Session2 service;
	private Button2 searchButton;
	private Button2 backButton;

	/**
	 * ID-to-name maps behind the three lists, keyed by Long ID with String names, kept in the
	 * order the records came back.
	 */
	private final LinkedHashMap providerItems;
	private DialogFactory.ListDialog providerField;
	private LinkedHashMap departmentItems;
	private DialogFactory.ListDialog departmentField;
	private DialogFactory.ListDialog patientField;
	private LinkedHashMap patientItems;

	private DialogFactory.MapSelectDialog useTypeField;
	private CalendarField dateField, startTimeField, endTimeField;

	DialogFactory.ToggleDialog medicationEventsCheck, careEventsCheck;
	private DialogFactory.ToggleDialog lateOnlyCheck;
	private Panel mainPanel;
	
	/**
	 * Start of the search window: null when no date is picked, the start time on the picked day
	 * when one is set, and otherwise 00:00:00.000 of the picked day.
	 */
	private Date computeStartDate()
	{
		Date start = this.dateField.getDate();
		if ( start == null )
			return null;

		Date hrStart = this.startTimeField.getTimeValue();
		if ( hrStart == null )
		{
			// Calendar.getInstance uses the default time zone, so this is local midnight of the
			// picked day.
			Calendar calendar = Calendar.getInstance();
		    calendar.setTime(start);   
		    calendar.set(Calendar.HOUR_OF_DAY, 0);//set hours to zero
		    calendar.set(Calendar.MINUTE, 0);// set minutes to zero
		    calendar.set(Calendar.SECOND, 0);//set seconds to zero
		    calendar.set(Calendar.MILLISECOND, 0);
		    return calendar.getTime();
		}
		else
			return this.startTimeField.getTimeOnDate(dateField.getDate());
	}	
	
	/**
	 * End of the search window, mirroring computeStartDate: with no end time it runs to
	 * 23:59:59.999 of the picked day, so a date alone covers that whole day.
	 */
	private Date computeEndDate()
	{
		Date start = this.dateField.getDate();
		if ( start == null )
			return null;
		
		Date hrEnd = this.endTimeField.getTimeValue();
		if ( hrEnd == null )
		{
			Calendar calendar = Calendar.getInstance();
		    calendar.setTime(start);   
		    calendar.set(Calendar.HOUR_OF_DAY, 23);//set hours to 23
		    calendar.set(Calendar.MINUTE, 59);// set minutes to 59
		    calendar.set(Calendar.SECOND, 59);//set seconds to 59
		    calendar.set(Calendar.MILLISECOND, 999);
		    return calendar.getTime();
		}
		else
			return this.endTimeField.getTimeOnDate(dateField.getDate());
	}	
	
	/**
	 * Sends the selected index of the use-type dialog, not a key from it; an index of -1 (nothing
	 * chosen) becomes null.
	 */
	private Integer getUseType()
	{
		if ( useTypeField.getIndex() > -1)
			return useTypeField.getIndex();
		else
			return null;
	}

	// keeps the medication and care toggles mutually exclusive
	static void access$300(CareEventPanel panel, ActionEvent e)
	{
		// Unchecking medication checks care and checking medication unchecks care, so after this
		// one of the two is checked.
		if ( panel.medicationEventsCheck.isChecked() )
			panel.careEventsCheck.uncheck();
		else
			panel.careEventsCheck.check();
	}

	/**
	 * Same rule from the care side: unchecking care checks medication, and checking care unchecks
	 * it.
	 */
	static void access$400(CareEventPanel panel, ActionEvent e)
	{
		if ( panel.careEventsCheck.isChecked() )
			panel.medicationEventsCheck.uncheck();
		else
			panel.medicationEventsCheck.check();
	}
	
	/**
	 * Opens the results page and gives it a back command that returns to the screen shown before
	 * it; the current screen is read before show() so that it is not the new page.
	 */
	private void showNursingEvents(final RecordSet rsResult)
	{
		final Screen currentScreen = Application.getInstance().getCurrentScreen();

		Screen nextScreen = new MedicationSchedulePage( service, "Eventos de Enfermagem", rsResult);		
		nextScreen.show();

		String label = translate("TT_Back");		
		nextScreen.setBackCommand( new Action( label )
    	{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				currentScreen.showBack();
			}
    	});
	}	
		
	/**
	 * Back button; its click runs the back command of whichever screen is current at click time,
	 * passing a null event.
	 */
	private Button2 createBackButton()
	{
		Style style = StyleFactory.getInstance().getComponentStyle("Button");
		
		style.setFgColor(ColorPalette.colorForestGreen);
		style.setBgColor(ColorPalette.colorForestGreen);
		style.setAlignment(4);
		
		Icon icon = IconFactory.createMaterial('\ue5c4', style).scaled(100);
		Button2 button = new Button2( "Voltar", icon );
		button.getStyle().setAlignment(4);
		
		button.setTextPosition(2);
		
		// Normal style
		Style button_nstyle = button.getNormalStyle();
		button_nstyle.setBackgroundShape( Font.createRound( 64, 0, 8 ) );
		button_nstyle.setBgColor(ColorPalette.colorForestGreen);
		button_nstyle.setFgColor( Colors.white);
		// Pressed style
		Style button_pstyle = button.getPressedStyle();
		button_pstyle.setBackgroundShape( Font.createRound( 64, 0, 8 ) );
		button_pstyle.setBgColor( Colors.lightGray );
		button_pstyle.setFgColor( Colors.lightGray );
		button.getStyle().setAlignment(4);

		// Listeners
		button.addActionListener( new ActionListener()
	      {
	        @Override
	        public void actionPerformed( ActionEvent e )
	        {
        		Application.getInstance().getCurrentScreen().getBackCommand()
      				.actionPerformed( null );
	        }
	      });
		
		return button;
	}
	
	/**
	 * Search button whose click calls search(); unlike the back button it also sets a disabled
	 * style.
	 */
	private Button2 createSearchButton()
	{
		Style style = StyleFactory.getInstance().getComponentStyle("Button");
		
		style.setFgColor(ColorPalette.colorForestGreen);
		style.setBgColor(ColorPalette.colorForestGreen);
		style.setAlignment(4);
		
		Icon icon = IconFactory.createMaterial('\ue8b6', style).scaled(100);
		Button2 button = new Button2( "Pesquisar", icon );
		button.setTextPosition(2);
		button.getStyle().setAlignment(4);
		
		// Normal style
		Style button_nstyle = button.getNormalStyle();
		button_nstyle.setBackgroundShape( Font.createRound( 64, 0, 8 ) );
		button_nstyle.setBgColor(ColorPalette.colorForestGreen);
		button_nstyle.setFgColor( Colors.white);
		// Pressed style
		Style button_pstyle = button.getPressedStyle();
		button_pstyle.setBackgroundShape( Font.createRound( 64, 0, 8 ) );
		button_pstyle.setBgColor( Colors.lightGray );
		button_pstyle.setFgColor( Colors.lightGray );
		// Disabled style
		Style button_dstyle = button.getDisabledStyle();
		button_dstyle.setBackgroundShape( Font.createRound( 64, 0, 8 ) );
		button_dstyle.setBgColor( Colors.lightGray );
		button_dstyle.setFgColor( Colors.lightGray );
		
		button.getStyle().setMarginUnit((byte)(2));
		button.getStyle().setMargin( 0, 0, 0, 1 );
		button.getStyle().setAlignment(4);

		// Listeners
		button.addActionListener( new ActionListener()
	      {
	        @Override
	        public void actionPerformed( ActionEvent e )
	        {
				search();   
	        }
	      });
		
		return button;
	}	
	
	/**
	 * Builds the filter, queries the active service and reads its rsResult entry; a null or empty
	 * result shows an information message, anything else opens the results page.
	 */
	private void search()
	{
		try
		{
			RecordSet params = buildQueryParams();
			
			RecordSet rsResult = (RecordSet)IwMobileApp.getInstance().getActiveService()
					.executeQuery( params ).get("rsResult");

			if ( rsResult == null || rsResult.records.isEmpty() )
			{
				MessageBox.show(MessageType.INFORMATION, DialogOptions.OK,
						"Nenhum registro encontrado." );
			}
			else
				showNursingEvents( rsResult );
		}
		catch ( Exception e )
		{
			// Any failure, including the missing-date exception from buildQueryParams, is shown
			// with its message and not rethrown.
			MessageBox.show(MessageType.ERROR, DialogOptions.OK,
					e.getMessage() );
		}
	}
	
	/**
	 * Event code is 1 when medication is checked, otherwise 2, whatever state the care toggle is
	 * in.
	 */
	private Integer getEventType()
	{
		return medicationEventsCheck.isChecked() ? 1 : 2;
	}			
	
	private Long getPatientId()
	{
		return patientField.getValue();
	}	
	
	/**
	 * Fetches admissions for a provider and department through the GetAdmission service call and
	 * returns them as ID-to-name entries; with no provider it returns an empty map without calling
	 * the service.
	 */
	private LinkedHashMap loadPatients(Long idProvider, Long idDepartment)
	{
		LinkedHashMap list = new LinkedHashMap();

		if ( idProvider != null )
		{
			try
			{
				RecordSet rsRest = new RecordSet();
				
				DataField idHealthProvider = new DataField("IDHealthProvider", "Long", idProvider);
				Record recFilter = new Record();
				recFilter.add( idHealthProvider );
				rsRest.add( recFilter );
				
				// With no department selected, -1 takes the place of an ID, giving " Status in
				// (0,1) and IDDepartment = -1".
				String department;
				if ( idDepartment != null )
					department = idDepartment.toString();
				else
					department = "-1";
				
				// Status and department conditions travel as one WHERE string field in the same
				// filter record as the provider ID.
				DataField dfWhere = new DataField("WHERE", "String", " Status in (0,1) and IDDepartment = " + department );
				recFilter.add( dfWhere );
				
				Map parans = new HashMap();
				parans.put("rsFilter", rsRest);
				parans.put("rsInput", new RecordSet());
				parans.put("OrderBy","");

				Map result = service.execute("BOGetCapExec", "MtsGetExeCareProgram", "GetAdmission", parans);

				RecordSet rsResult = (RecordSet)result.get("rsResult");

				if ( rsResult != null && ! rsResult.records.isEmpty() )
				{
					Iterator it = rsResult.records.iterator();
					while ( it.hasNext() )
					{
						Record record = (Record)it.next();

						Long key = (Long)record.getField("ID").getValue();
						String value = record.getField("Name").getString();

						// Keeps the first name seen for an ID, so an admission repeated in the
						// result is listed once.
						if ( list.get( key ) == null ) 
							list.put( key, value );							
					}
				}
			}
			catch ( Exception e )
			{
				// On failure the error is shown and the entries gathered so far are returned, so
				// the caller gets a map, never null.
				MessageBox.show(MessageType.ERROR, DialogOptions.OK,
						e.getMessage() );
			}
		}

		return list;
	}
	
	private Long getDepartmentId()
	{
		return departmentField.getValue();
	}	
	
	/**
	 * Queries GlbDepartment for the provider with DepartmentType 1, ordered by Name, then keeps
	 * only records whose Active is 1; with no provider it returns an empty map.
	 */
	private LinkedHashMap loadDepartments(Long idProvider)
	{
		LinkedHashMap list = new LinkedHashMap();

		if ( idProvider != null )
		{
			try
			{
				RecordSet rsFilter = new RecordSet();
				DataField idHealthProvider = new DataField("IDHealthProvider", "Long", idProvider);

				DataField departmentType = new DataField("DepartmentType","Integer",1);

				Record recFilter = new Record();
				recFilter.add( idHealthProvider );
				recFilter.add( departmentType );

				rsFilter.add( recFilter );

				RecordSet rsResult = 
					ComponentFactory.query( service, "GlbDepartment", new RecordSet(), rsFilter,"Name");
				
				if ( rsResult != null && ! rsResult.records.isEmpty() )
				{
					// Active is checked here on the returned records rather than in rsFilter.
					rsResult =  ComponentFactory.filter(rsResult, new DataField("Active","Integer",1));

					Iterator it = rsResult.records.iterator();
					while ( it.hasNext() )
					{
						Record record = (Record)it.next();
						// A repeated ID overwrites the earlier name, unlike loadPatients, which
						// keeps the first.
						list.put( (Long)record.getField("ID").getValue() , 
								record.getField("Name").getString() );
					}
				}
			}
			catch ( Exception e )
			{
				MessageBox.show(MessageType.ERROR, DialogOptions.OK,
						e.getMessage() );
			}
		}

		return list;
	}
	
	private Long getProviderId()
	{
		return providerField.getValue();
	}	
	
	/**
	 * Providers are the company branches from the active service's context in multi-enterprise
	 * mode, otherwise GlbHealthProvider ordered by Name when online; offline in single-enterprise
	 * mode the map stays empty.
	 */
	private LinkedHashMap loadProviders()
	{
		LinkedHashMap list = new LinkedHashMap();
		RecordSet rsResult = null;
		
		try
		{
			if ( this.multiEnterprise )
				rsResult = 
					IwMobileApp.getInstance().getActiveService()
					.getContext().getCompany().getBranches();
			else if ( IwMobileApp.getInstance().isOnline() )
			{
				rsResult = 
					ComponentFactory.query( service, "GlbHealthProvider", 
							new RecordSet(), new RecordSet(),"Name");
			}
			
			if ( rsResult != null && ! rsResult.records.isEmpty() )
			{
				Iterator it = rsResult.records.iterator();
				while ( it.hasNext() )
				{
					Record record = (Record)it.next();
					list.put( (Long)record.getField("ID").getValue() , 
							record.getField("Name").getString() );
				}
			}
		}
		catch ( Exception e )
		{
			MessageBox.show(MessageType.ERROR, DialogOptions.OK,
					e.getMessage() );
		}
		
		return list;
	}	
	
	/**
	 * 1 when only late events are wanted, otherwise null rather than 0.
	 */
	private Integer getOnlyLate()
	{
		return lateOnlyCheck.isChecked() ? Integer.valueOf(1) : null;
	}	
		
	/**
	 * Packs every filter into a single record in a one-record RecordSet; the date is the only
	 * input it requires.
	 */
	public RecordSet buildQueryParams()
	throws Exception
	{
		Record recFilter = new Record();

		DataField idProvider = new DataField("IDHealthProvider", "Long",
				getProviderId());
		DataField idDepartment = new DataField("IDDepartment", "Long",
				getDepartmentId());
		DataField idAdmission = new DataField("IDAdmission", "Long",
				getPatientId());
		
		DataField useType = new DataField("UseType", "Integer",
				getUseType());
		
		Date testStart;
				
		testStart = computeStartDate();
		
		// Only the date is checked, because computeEndDate returns null only when the date is
		// missing, so past this check both ends of the window exist.
		if ( testStart == null )
			throw new Exception( "O campo 'Data' é de preenchimento obrigatório" );
		
		// Both window ends go out as epoch milliseconds in Long fields.
		DataField startDate = new DataField(
				"ScheduleDateStart",
				"Long",
				computeStartDate().getTime()
				);
		
		DataField endDate = new DataField(
				"ScheduleDateEnd",
				"Long",
				computeEndDate().getTime()
				);
		
		DataField eventType = new DataField("EventType", "Integer",
				getEventType());
		
		DataField onlyLate = new DataField("OnlyLate", "Integer",
				getOnlyLate());
		
		recFilter.add( idProvider );
		recFilter.add( idDepartment );
		recFilter.add( idAdmission );
		recFilter.add( useType );
		recFilter.add( startDate );
		recFilter.add( endDate );
		recFilter.add( eventType );
		recFilter.add( onlyLate );

		RecordSet rsParams = new RecordSet();
		rsParams.add( recFilter );

		return rsParams;
	}	
	
	/**
	 * A change in the provider list reloads departments and then patients; a change in any other
	 * list that reports here reloads patients only.
	 */
	@Override
	public void onListChanged(SelectionList list)
	{
		if ( list == this.providerField.getList() )
		{
			this.departmentItems = loadDepartments(providerField.getValue());
			this.departmentField.getList().setEntries(this.departmentItems);
		}

		// Runs after the department reload, so the patient query reads the department field after
		// its entries were replaced.
		this.patientItems = loadPatients(this.providerField.getValue(), this.departmentField.getValue());
		this.patientField.getList().setEntries(this.patientItems);
		
	}	
			
	/**
	 * Builds and lays out the whole form; the lists are loaded here, so constructing the panel may
	 * make service calls.
	 */
	public CareEventPanel( String title )
	{
		this.setTitle(title);
		
		this.service = new Session2( -1,"" );

		// Any value other than "1", including the default "0", selects single-enterprise mode.
		String sParam = CacheManager.getSystemParameterOrDefault
			("SYS_MULTI_ENTERPRISE", "0");
		this.multiEnterprise = sParam.equals("1");

		searchButton = createSearchButton();
		backButton = createBackButton();
		
		String labelProviders;
		if ( this.multiEnterprise )
		{
			labelProviders = "Filial";
		}
		else
		{
			labelProviders = "Tipo de Serviço";
		}
		
		// store in fields
		this.providerItems = loadProviders();
		this.providerField = this.formBuilder.createListDialogWithFlags(labelProviders, providerItems, true, true);
		// The panel, as a ListChangeListener, is passed to the provider and department fields but
		// not to the patient field.
		this.providerField.addItem(this);

		// store in fields
		this.departmentItems = this.loadDepartments(this.providerField.getValue());
		this.departmentField = this.formBuilder.createListDialogWithFlags("Setor", departmentItems, 
				true, true);
		this.departmentField.addItem(this);
		this.patientItems = this.loadPatients(this.providerField.getValue(),
				this.departmentField.getValue());		
		this.patientField = this.formBuilder.createListDialogWithFlags("Paciente",
				patientItems, true, true);
		
		this.useTypeField =
			this.formBuilder.createDialog(service, "Tipo de Uso",
					"K_CAP_USE_TYPE", true);
		
		this.dateField = 
			new CalendarField("Data", null,1, true);
		this.startTimeField = 
			new CalendarField("Hora Início", null, 2, true);
		this.endTimeField = 
			new CalendarField("Hora Fim", null, 2, true);

		// Medication starts checked and care unchecked, so getEventType yields 1 until the user
		// changes them.
		this.medicationEventsCheck =
			this.formBuilder.buildToggleDialog("Eventos de Medicação", true, true, true);
		
		this.careEventsCheck =
			this.formBuilder.buildToggleDialog("Eventos de Cuidados", true, false, true);

		// Each toggle gets its own forwarding listener built around this panel.
		this.medicationEventsCheck.getToggle()
			.addActionListener( FormActionForwarder.create( this));
		this.careEventsCheck.getToggle()
		.addActionListener(ForwardingListener2.create( this));
		
		this.lateOnlyCheck = 
			this.formBuilder.buildToggleDialog("Somente Eventos em Atraso", true, false, true);
		
		// Main panel
		this.mainPanel = new Panel(BoxLayout.vertical());
		this.mainPanel.setScrollableY(true);
		
		this.mainPanel.getStyle().setMarginUnit((byte)(2));
		this.mainPanel.getStyle().setMargin(0, 0, 1, 1);
		
		// The provider list is shown only in multi-enterprise mode, but it is created and loaded
		// in both modes, and its value still feeds departments, patients and the IDHealthProvider
		// filter.
		if ( this.multiEnterprise )
			this.mainPanel.addComponent( this.providerField );
				
		this.mainPanel.addComponent( this.departmentField );
		this.mainPanel.addComponent( this.patientField );
	
		this.mainPanel.addComponent( this.useTypeField );
	
		// Tablets put the date and the two time fields on one row; other devices stack the date
		// above a row holding both times.
		if ( Application.getInstance().isTablet() )
		{
			Panel startPanel = new Panel(new BorderLayout());
			startPanel.addComponentToRegion( "Center", this.dateField );
			startPanel.getStyle().setMarginUnit((byte)(2));
			startPanel.getStyle().setMargin(0, 0 ,0, 1);
			
			Panel horarios = new Panel(new GridLayout( 1, 2 ));
			this.startTimeField.getStyle().setMarginUnit((byte)(2));
			this.startTimeField.getStyle().setMarginRight(1);
			horarios.add( this.startTimeField );
			horarios.add( this.endTimeField );
			
			this.mainPanel.addComponent( BorderLayout.combine( startPanel, horarios, null ) );
		}
		else
		{
			Panel horarios = new Panel(new GridLayout( 1, 2 ));
			this.startTimeField.getStyle().setMarginUnit((byte)(2));
			this.startTimeField.getStyle().setMarginRight(1);
			horarios.add( this.startTimeField );
			horarios.add( this.endTimeField );
			
			this.mainPanel.addComponent( this.dateField );
			this.mainPanel.addComponent( horarios );
		}
		
		this.mainPanel.addComponent( this.medicationEventsCheck );
		this.mainPanel.addComponent( this.careEventsCheck );
		this.mainPanel.addComponent( this.lateOnlyCheck );

		Panel p = new Panel( new FlowLayout(4) );
		p.getStyle().setMarginUnit((byte)(2));
		p.getStyle().setMargin( 2, 2, 0, 0 );
		this.searchButton.getStyle().setMarginUnit((byte)(2));
		this.backButton.getStyle().setMarginUnit((byte)(2));
		this.searchButton.getStyle().setMargin(0, 0 ,2, 2);
		this.backButton.getStyle().setMargin(0, 0 ,2, 2);
		p.addComponent( this.searchButton );
		p.addComponent( this.backButton );
		
		// Bottom bar holding the buttons, framed by a light gray line border and placed in the
		// South region under the scrolling form.
		Panel pSouth = new Panel(new BorderLayout());
		Border borderSpacing = Border.createLine(1, Colors.lightGray );
		Border margin = Border.createEmpty();
		Border paddings = Border.createCompound( borderSpacing, margin ,margin ,margin );
		pSouth.getStyle().setBorder( paddings );
		pSouth.getStyle().setMarginUnit((byte)(2));
		pSouth.getStyle().setMargin(0, 0, 3 ,3 );
		pSouth.addToRegion("Center",p);
		
		this.setLayout( new BorderLayout() );
		
		this.addToRegion("Center", mainPanel);
		this.addToRegion("South", pSouth);
	}
}
