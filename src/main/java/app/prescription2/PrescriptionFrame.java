/*
 * Shows the versions of one prescription as a scrollable list of selectable rows under a patient
 * header, with a search button at the bottom. The constructor builds the search button before
 * buildLayout, which places it and ends by calling onSearch. onSearch queries the version records
 * for the prescription id and hands the result to showVersions. showVersions adds a version 0
 * built from the prescription's own record, keeps one record per version number, and adds a
 * PrescriptionVersionPanel row for each version. Clicking a row opens a PrescriptionItemPanel for
 * that version, using the same connection and prescription fields set in the constructor.
 */
package app.prescription2;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceException;
import api.Session2;
import app.admission.StatusPanel;
import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import ui.Button2;
import ui.Font;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import events.ActionEvent;
import events.ActionListener;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import widgets.SelectableRow;
import styles.Style;
import styles.StyleFactory;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import graphics.Colors;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

public class PrescriptionFrame extends StatusPanel {
	
	private Panel itemsPanel;
	private Button2 searchButton;
	
	private HashMap<String, Object> filters = null;
	
	private Session2 connection;
	private FormConfig prescription;

	public PrescriptionFrame(
			Session2 connection, 
			String prescriptionName, 
			FormConfig prescription ) {
		this.setTitle( prescriptionName );
		this.connection = connection;
		this.prescription = prescription;
		filters = prescription.getFilters();
		IwMobileApp.getInstance().showDebugMenu( this , 1 );
		setScrollable( false );
		// searchButton must exist before buildLayout runs, because buildLayout adds it to the
		// south panel and then runs the first search.
		initSearchButton();
		buildLayout();
		initExtras();
	}

	private Button2 buildSearchButton(){
		Style style = StyleFactory.getInstance().getStyle( "Button" );
		style.setBackgroundColor( ColorPalette.colorForestGreen );
		style.setForegroundColor( ColorPalette.colorForestGreen );
		style.setAlignment( 4 );
		Icon icon = IconFactory.createIcon( '\ue8b6', style ).scaled( 100 );
		Button2 temp = new Button2( "Pesquisar" , icon );
		temp.setTextPosition( 2 );
		Style normal = temp.getNormalStyle();
		normal.setBorder(Font.createBorder( 64 , 0 , 8 ) );
		normal.setForegroundColor( ColorPalette.colorForestGreen );
		normal.setBackgroundColor( Colors.lightGray);
		Style pressed = temp.getPressedStyle();
		pressed.setBorder(Font.createBorder( 64 , 0 , 8 ) );
		pressed.setForegroundColor(  Colors.lightGray);
		pressed.setBackgroundColor( Colors.lightGray);
		// A click re-runs the version query and rebuilds the whole list; the event is passed on
		// but onSearch does not read it.
		temp.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				onSearch(arg0);
			}});
		return temp;
	}

	/**
	 * Looks up in GLBPERSON the name of the professional whose ID is the prescription's
	 * IDPROFMEDICALORIG value. Returns null when that value is null, when no row matches, or when
	 * any exception occurs, including a ClassCastException if the value is not a Long. When rows
	 * match, the first row's NAME is used.
	 */
	@SuppressWarnings("unchecked")
	private String findProfessionalName(){
		String rv = null;
		try {
			Long profId = (Long) this.prescription.getValue("IDPROFMEDICALORIG");
			if ( profId!=null){
				RecordSet from = new RecordSet();
		    	Record filter = new Record();
		    	DataField field = new DataField( "ID" , "Long" , profId );
		    	filter.add( field );
		    	from.add( filter );
		    	
		    	RecordSet columns = new RecordSet();
		    	RecordSet response = ComponentFactory.query( connection, 
	    				"GLBPERSON", columns, from, "ID" );
		    	if ( response.records.size()>0 ){
		    		rv = response.records.get( 0 ).getField( "NAME" ).getString();
		    	}
			}
    	}
		catch ( Exception e2 ){
			// prefer null
		}
    	return rv;
	}
	
	private void buildLayout(){
		Panel north = new Panel( new BorderLayout() );
		String patientName = connection.getName();
		// The header reads "[code] name", for example "[42] " followed by the session name.
		north.addComponent( "Center" , 
				ComponentFactory.createHeader(true, "[" + connection.getCode() + "] "
				+ patientName, Colors.white,  ColorPalette.colorDarkGreenAlt ) );
		
    	Panel south = new Panel( new GridLayout( 1,5 ) );
    	south.add( searchButton );
    	
    	Panel mainPanel = getContentPane();
    	mainPanel.setLayout( new BorderLayout() );
    	itemsPanel = new Panel( new BoxLayout( 2 ) );
    	itemsPanel.setScrollable( true );
    	
    	mainPanel.addComponent( "North" , north );
    	mainPanel.addComponent( "Center" , itemsPanel );
    	mainPanel.addComponent( "South" , south );
    	// This initial search must come after itemsPanel is created, because showVersions clears
    	// and fills it.
    	onSearch( null );
	}
	
	private void initExtras(){
		
	}

	private void initSearchButton(){
		this.searchButton = buildSearchButton();
	}
			
	/**
	 * Rebuilds itemsPanel from the queried versions plus a version 0 made from the prescription
	 * itself. Precondition: prescription.getRecords() holds at least one record, otherwise get(0)
	 * throws.
	 */
	@SuppressWarnings("unchecked")
	private void showVersions( RecordSet versions ){
		itemsPanel.removeAll();
		RecordSet df = prescription.getRecords();
		Record temp = df.records.get(0);
		// The fields below are added to the record returned by ComponentFactory.copy, not to the
		// one from getRecords.
		temp = ComponentFactory.copy(temp);
		temp.add( new DataField( "IDPRESCRIPTION", "Long", prescription.getId()) );
		temp.add( new DataField( "VERSIONNUMBER", "Integer", new Integer(0)) );
		temp.add( new DataField( "PRESCRIPSTARTDATE", "Date", (Date) prescription.getValue("STARTDATE") ) );
		temp.add( new DataField( "PRESCRIPENDDATE", "Date",  (Date) prescription.getValue("ENDDATE") ) );
		temp.add( new DataField( "PROFEDITIONNAME", "String", (String) prescription.getValue("MEDICALNAME") ) );
		temp.add( new DataField( "PROFMEDICALORIGNAME", "String", findProfessionalName() ) );
		// The record's MEDICALNAME value is repeated under PROFMEDICALNAME.
		temp.add(new DataField("PROFMEDICALNAME", "String", temp.getField("MEDICALNAME").getString()));
		// versions is null when the query in onSearch failed; the list then shows only version 0.
		if ( versions==null ){
			versions = new RecordSet();
		}
		TreeMap<Integer,Record> buf = new TreeMap<Integer,Record>();
		// Inserting version 0 first means that a queried record also numbered 0 comes later and
		// replaces it in buf.
		versions.records.add( 0 , temp );
		
		// Each record gets every listed field, null-valued when missing, so all rows carry the
		// same set of fields.
		for ( Record item : versions.records ){
			if ( !ComponentFactory.hasField( item, "IDDIGITALSIGN" ) ){
				item.add( new DataField( "IDDIGITALSIGN", "Long", null));
			}
			if ( !ComponentFactory.hasField( item, "IDDIGITALSIGNORIG" ) ){
				item.add( new DataField( "IDDIGITALSIGNORIG", "Long", null));
			}
			if ( !ComponentFactory.hasField( item, "IDPROFMEDICAL" ) ){
				item.add( new DataField( "IDPROFMEDICAL", "Long", null));
			}
			if ( !ComponentFactory.hasField( item, "IDPROFMEDICALORIG" ) ){
				item.add( new DataField( "IDPROFMEDICALORIG", "Long", null));
			}
			if ( !ComponentFactory.hasField( item, "PROFMEDICALORIGNAME" ) ){
				item.add( new DataField( "PROFMEDICALORIGNAME", "String", null));
			}
			if ( !ComponentFactory.hasField( item, "ENTERPRISEPAYERNAME" ) ){
				item.add( new DataField( "ENTERPRISEPAYERNAME", "String", null));
			}
			if ( !ComponentFactory.hasField( item, "PERSONPAYERNAME" ) ){
				item.add( new DataField( "PERSONPAYERNAME", "String", null));
			}
			if ( !ComponentFactory.hasField( item, "MEDICALNAME" ) ){
				item.add( new DataField( "MEDICALNAME", "String", null));
				
			}
			// The TreeMap keeps one record per VERSIONNUMBER, the last one seen winning, and
			// iterates in ascending order. For example, numbers 0, 2, 1, 2 leave 0, 1 and the
			// second 2. VERSIONNUMBER must be a non-null Integer, otherwise the cast or
			// TreeMap.put throws.
			buf.put((Integer) item.getField("VERSIONNUMBER").getValue(),item);
		}
		// The records are refilled from buf in ascending number order and then passed to
		// ComponentFactory.sort with false.
		versions.records.clear();
		Iterator keyIt = buf.keySet().iterator();
		while (keyIt.hasNext()){
			Integer ni = (Integer) keyIt.next();
			Record recport = buf.get(ni);
			versions.add( recport );
		}
		ComponentFactory.sort(versions, false);
		for ( Record item : versions.records ){
			SelectableRow row = new SelectableRow();
			// Each panel also receives the total number of versions, for example 3 when versions
			// 0, 1 and 2 are shown.
			final PrescriptionVersionPanel versionPanel = new 
					PrescriptionVersionPanel( connection, prescription , item, versions.records.size() );
			row.addComponent( "Center" , versionPanel );
			row.getStyle().setMarginTop( 5 );
			row.getStyle().setMarginBottom( 5 );
			row.addClickListener( new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent arg0) {
					if ( prescription!=null ){
						new PrescriptionItemPanel( connection, prescription , versionPanel ).show();
					}
				}
				
			});
			itemsPanel.append( row );
		}
		// The rows were replaced, so the content pane is laid out again.
		getContentPane().revalidate();
	}

    /**
     * Queries the versions of the prescription through ComponentFactory.execute, filtered on
     * IDPRESCRIPTION. On a ServiceException an error box is shown and response stays null, yet
     * showVersions still runs so the list is refreshed with version 0 alone. The event argument is
     * not read.
     */
    public void onSearch( ActionEvent arg0 ){
    	RecordSet from = new RecordSet();
    	DataField prescriptionNumber = new DataField(  
    			"IDPRESCRIPTION" , "Long" , prescription.getId() );
    	Record filter = new Record();
    	filter.add( prescriptionNumber );
    	from.add( filter );
    	RecordSet response = null;
    	try {
    		response = ComponentFactory.execute( connection, 1896L, 101,from ); 
		} 
    	catch (ServiceException e2) {
			MessageBox.show( MessageType.ERROR, DialogOptions.OK , 
					"Falha na pesquisa de versões: " +ComponentFactory.formatError( e2.getError()) );
			
		}
		
		showVersions(response);
    }
    
}
