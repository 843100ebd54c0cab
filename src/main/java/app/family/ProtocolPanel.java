/*
 * Shows the delivery protocols of the session's admission in a list where the user can mark one,
 * then opens either a generated protocol report or a stored PDF receipt for it. The constructor
 * builds a header, a scrollable list and a five-button bar, then runs an automatic search over a
 * fixed date window. A manual search asks for a date range first. Both paths build a one-record
 * filter for requestProtocols, which disables the search button, shows a loading animation and
 * posts the query; its callback refills the shared protocols list and redraws the rows. Row taps
 * change marks on those entries, and the report and receipt actions read the first marked one.
 */
package app.family;

import app.admission.StatusPanel;
import app.model.ComponentFactory;
import app.model.ComponentFactory2;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;

import graphics.Colors;

import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;

import widgets.GifPanel;
import widgets.SelectableRow;

import events.ActionEvent;
import events.ActionListener;

import util.IOUtils;

import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceCallback;
import api.ServiceError;
import api.ServiceException;
import api.Session2;

import storage.FileStore;

import styles.Style;
import styles.RoundRectBorder;
import styles.StyleFactory;

import toast.Toast;

import ui.Action;
import ui.Application;
import ui.Stroke;
import ui.Font;
import ui.Button2;
import ui.Dialogs;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import ui.Screen;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * searchButton and listPanel are only set inside buildLayout, so any code that touches them,
 * including the search error handlers, depends on buildLayout having run first.
 */
public class ProtocolPanel extends StatusPanel {

	public static String TITLE = "IwFamily (Lista Protocolos Entrega)" ;
	private Button2 searchButton;
	private Button2 helpButton;
	private Button2 protocolButton;
	private Button2 receiptButton;
	private Button2 menuButton;
	/**
	 * The constructor replaces this initial instance with its componentFactory argument.
	 */
	private ComponentFactory2 componentFactory = new ComponentFactory2() ;
	private Session2 server = null ;
	/**
	 * Passed unchanged to every DeliveryTracking that fillProtocols creates.
	 */
	private HashMap<String,Object> sessionData = null ;
	private Panel listPanel = null ;
	/**
	 * Replaced with a new list on every fillProtocols call; the marks that the receipt and report
	 * actions read live on these entries.
	 */
	private ArrayList<DeliveryTracking> protocols = new ArrayList<DeliveryTracking>() ;
	/**
	 * generateReport parses this as a long report id; when it is null, the protocol report button
	 * only shows a message.
	 */
	private String reportCode = null ;
	/**
	 * Minutes that a cached report PDF stays usable; zero or less keeps any existing file
	 * indefinitely.
	 */
	private int reportMaxAgeMinutes = 0 ;

	public ProtocolPanel(Session2 server, 
			             ComponentFactory2 componentFactory, 
			             HashMap<String,Object> sessionData, 
			             String reportCode,
			             int reportMaxAgeMinutes) {

		super() ;
		setTitle(TITLE);
		this.server = server ;
        this.componentFactory = componentFactory ;
        this.sessionData = sessionData ;
        this.reportCode = reportCode ;
        this.reportMaxAgeMinutes = reportMaxAgeMinutes ;

        IwMobileApp.getInstance().showDebugMenu(this, 1);
	    setScrollable(false) ;

	    initEvents() ;
	    // The layout must exist before the initial search, because requestProtocols disables
	    // searchButton and showLoading replaces listPanel.
	    buildLayout() ;
	    loadInitialProtocols() ;
	}

	private Button2 buildReceiptButton() {

		// The style's forest green colours tint the material icon made from it below; the button's
		// selected and pressed styles are set separately afterwards.
		Style btnStyle   = StyleFactory.getInstance().getComponentStyle("Button"); 
        btnStyle.setFgColor(ColorPalette.colorForestGreen);
        btnStyle.setBgColor(ColorPalette.colorForestGreen);
        btnStyle.setAlignment(4) ;
	    
		// Uses the same glyph as the protocol button and the PDF entries in the help dialog.
		Icon saveIcn    = IconFactory.createMaterial('\ue415', btnStyle) ;
	    saveIcn = saveIcn.scaled(100);
	    
        Button2 okButton = new Button2("Comprovante", saveIcn);
        okButton.setTextPosition(2);
        
		Style btnStyleA  = okButton.getSelectedStyle();
		btnStyleA.setFont(Font.create(64, 0, 8)); 
		btnStyleA.setBgColor(ColorPalette.colorForestGreen);
        btnStyleA.setFgColor(Colors.lightGray);
        
		Style btnStyle2  = okButton.getPressedStyle();      
		btnStyle2.setFont(Font.create(64, 0, 8)); 
		btnStyle2.setBgColor(Colors.lightGray);
        btnStyle2.setFgColor(Colors.lightGray);
        
        okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// Opens the stored PDF receipt of the first marked protocol, if it qualifies.
				showReceipt() ;
			}
		});
		
		return okButton ;
	}

	/**
	 * Builds the button that generates or reuses the configured report for the marked protocol.
	 */
	private Button2 buildProtocolButton() {

		Style btnStyle   = StyleFactory.getInstance().getComponentStyle("Button"); 
        btnStyle.setFgColor(ColorPalette.colorForestGreen);
        btnStyle.setBgColor(ColorPalette.colorForestGreen);
        btnStyle.setAlignment(4) ;
	    
		Icon saveIcn    = IconFactory.createMaterial('\ue415', btnStyle) ;
	    saveIcn = saveIcn.scaled(100);
	    
        Button2 okButton = new Button2("Protocolo", saveIcn);
        okButton.setTextPosition(2);

		Style btnStyleA  = okButton.getSelectedStyle();
		btnStyleA.setFont(Font.create(64, 0, 8)); 
		btnStyleA.setBgColor(ColorPalette.colorForestGreen);
        btnStyleA.setFgColor(Colors.lightGray);
        
		Style btnStyle2  = okButton.getPressedStyle();      
		btnStyle2.setFont(Font.create(64, 0, 8)); 
		btnStyle2.setBgColor(Colors.lightGray);
        btnStyle2.setFgColor(Colors.lightGray);
        
        okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				printProtocolReport() ;
			}
		});
		
		return okButton ;
	}

	/**
	 * Unlike the other buttons, this one also sets alignment on all of its own styles, and its
	 * selected text is white instead of light gray.
	 */
	private Button2 buildHelpButton() {
		
		Style btnStyle  = StyleFactory.getInstance().getComponentStyle("Button"); 
        btnStyle.setFgColor(ColorPalette.colorForestGreen);
        btnStyle.setBgColor(ColorPalette.colorForestGreen);
        btnStyle.setAlignment(4) ;
	    
		Icon deleteIcn = IconFactory.createMaterial('\ue8fd', btnStyle) ;
		deleteIcn = deleteIcn.scaled(100);
        
        Button2 cancelButton = new Button2("Ajuda", deleteIcn);
        cancelButton.getAllStyles().setAlignment(4) ;
        cancelButton.setTextPosition(2);

		Style btnStyle2  = cancelButton.getSelectedStyle();
		btnStyle2.setFont(Font.create(64, 0, 8)); 
		btnStyle2.setBgColor(ColorPalette.colorForestGreen);
        btnStyle2.setFgColor(Colors.white);
        
		Style btnStyle3  = cancelButton.getPressedStyle();      
		btnStyle3.setFont(Font.create(64, 0, 8)); 
		btnStyle3.setBgColor(Colors.lightGray);
        btnStyle3.setFgColor(Colors.lightGray);
        
        cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				showHelp() ;
			}
		});
        
		return cancelButton ;
	}

	/**
	 * Builds the button that opens the menu handler inherited from StatusPanel.
	 */
	private Button2 buildMenuButton() {

		Style btnStyle   = StyleFactory.getInstance().getComponentStyle("Button"); 
        btnStyle.setFgColor(ColorPalette.colorForestGreen);
        btnStyle.setBgColor(ColorPalette.colorForestGreen);
        btnStyle.setAlignment(4) ;
	    
		Icon saveIcn    = IconFactory.createMaterial('\ue88a', btnStyle) ;
	    saveIcn = saveIcn.scaled(100);
	    
        Button2 okButton = new Button2("Menu", saveIcn);
        okButton.setTextPosition(2);

		Style btnStyleA  = okButton.getSelectedStyle();
		btnStyleA.setFont(Font.create(64, 0, 8)); 
		btnStyleA.setBgColor(ColorPalette.colorForestGreen);
        btnStyleA.setFgColor(Colors.lightGray);
        
		Style btnStyle2  = okButton.getPressedStyle();      
		btnStyle2.setFont(Font.create(64, 0, 8)); 
		btnStyle2.setBgColor(Colors.lightGray);
        btnStyle2.setFgColor(Colors.lightGray);
        
        okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				openMenu() ;
			}
		});
		
		return okButton ;
	}

	/**
	 * Builds the search button, which takes the interactive path that asks for a date range before
	 * querying.
	 */
	private Button2 buildSearchButton(){
		
		Style btnStyle   = StyleFactory.getInstance().getComponentStyle("Button"); 
        btnStyle.setFgColor(ColorPalette.colorForestGreen);
        btnStyle.setBgColor(ColorPalette.colorForestGreen);
        btnStyle.setAlignment(4) ;
	    
		Icon saveIcn    = IconFactory.createMaterial('\ue8b6', btnStyle) ;
	    saveIcn = saveIcn.scaled(100);
	    
        Button2 okButton = new Button2("Pesquisar", saveIcn);
        okButton.setTextPosition(2);
        
		Style btnStyleA  = okButton.getSelectedStyle();
		btnStyleA.setFont(Font.create(64, 0, 8)); 
		btnStyleA.setBgColor(ColorPalette.colorForestGreen);
        btnStyleA.setFgColor(Colors.lightGray);

		Style btnStyle2  = okButton.getPressedStyle();      
		btnStyle2.setFont(Font.create(64, 0, 8)); 
		btnStyle2.setBgColor(Colors.lightGray);
        btnStyle2.setFgColor(Colors.lightGray);
        
        okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				searchProtocols(false) ;
			}
		});
		
		return okButton ;
	}
	
	private void buildLayout() {
		
		Panel contentPane = getContentPane() ;
		contentPane.setLayout(new BorderLayout()) ;
		
		// listPanel is kept in a field because showLoading and refreshRows later empty it or
		// replace it.
		listPanel = buildListPanel();
		
		contentPane.addAt("North" , componentFactory.buildHeader(ComponentFactory.getLogo())) ;
		contentPane.addAt("Center", listPanel) ;
        contentPane.addAt("South" , buildButtonBar()) ;
	}

	private void openMenu(){
		getMenuHandler().open(null) ;
	}	
	
	/**
	 * With automatic set, queries the default window directly; otherwise it shows a DateRangePanel
	 * prefilled with that window and queries only if the dialog is accepted.
	 */
	private void searchProtocols(boolean automatic) {

		try {

			Long admissionId = server.getAdmissionId() ;
			
			Calendar startDate = Calendar.getInstance() ;
			// Moving back three months and then forcing day 1 at midnight gives the first instant
			// of the month three months before the current one. Any day clamping done by add is
			// undone by the day reset.
			startDate.add(Calendar.MONTH, -3) ;
			startDate.set(Calendar.DAY_OF_MONTH, 1) ;
			startDate.set(Calendar.HOUR_OF_DAY, 0) ;
			startDate.set(Calendar.MINUTE, 0) ;
			startDate.set(Calendar.SECOND, 0) ;
			startDate.set(Calendar.MILLISECOND, 0) ;
	 
			Calendar endDate = Calendar.getInstance() ;
			// Going forward one month, snapping to day 1 and stepping back one day always lands on
			// the current month's last day, whether it has 28, 30 or 31 days. The range therefore
			// covers the current month in full plus the three before it.
			endDate.add(Calendar.MONTH, 1) ;
			endDate.set(Calendar.DAY_OF_MONTH, 1) ;
			endDate.add(Calendar.DAY_OF_MONTH, -1) ;
			endDate.set(Calendar.HOUR_OF_DAY, 23) ;
			endDate.set(Calendar.MINUTE, 59) ;
			endDate.set(Calendar.SECOND, 59) ;
			endDate.set(Calendar.MILLISECOND, 0) ;

			if (automatic) {
				
		        // The filter is a single record of admission id, start and end, wrapped in a
		        // RecordSet as fetchProtocols expects.
		        Record record = new Record() ;
		        record.add(new DataField("IDADMISSION" , "Long", admissionId)) ;
		        record.add(new DataField("STARTDATE"   , "Date", startDate.getTime())) ;
		        record.add(new DataField("ENDDATE"     , "Date", endDate.getTime())) ;
		
		        RecordSet rsFilter = new RecordSet() ;
		        rsFilter.add(record) ;
		        
		        requestProtocols(rsFilter) ;
			}
			else{
				
				DateRangePanel panel = new DateRangePanel(this.server, "Pesquisar Entregas Mat/Med", componentFactory) ;
		        panel.setStartDate(startDate.getTime()) ;
		        panel.setEndDate  (endDate.getTime()) ;
		        panel.show() ;
		        // A result of -1 is treated as a cancel, so no request is sent and the list stays
		        // as it was.
		        if (panel.getResult() != -1) {
		            Date newStartDate = panel.getStartDate() ;
		            Date newEndDate = panel.getEndDate() ;
		
			        Record record = new Record() ;
			        record.add(new DataField("IDADMISSION" , "Long", admissionId)) ;
			        record.add(new DataField("STARTDATE"   , "Date", newStartDate)) ;
			        record.add(new DataField("ENDDATE"     , "Date", newEndDate)) ;
			
			        RecordSet rsFilter = new RecordSet() ;
			        rsFilter.add(record) ;
			        
			        requestProtocols(rsFilter) ;
		        }
			}

		} catch(Exception exception) {
			exception.printStackTrace() ;
			// Re-enables the button here in case the failure happened after requestProtocols had
			// already disabled it.
			this.searchButton.setEnabled(true) ;
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha na pesquisa de protocolos\n\n" + exception.getMessage()) ;
		}
	}

	/**
	 * Picks the first marked protocol. It needs both a delivery date and a receiver before any
	 * receipt lookup is tried.
	 */
	private void showReceipt() {

		DeliveryTracking protocol = null ;
		for (DeliveryTracking aux : this.protocols)
			if (aux.isMarked()) {
				protocol = aux ;
				break ;
			}

		if (protocol == null) {
			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione o protocolo para visualizar o comprovante.") ;
			return ;
		}

		if ((protocol.getDeliveryDate() == null) ||
		    (protocol.getReceiver() == null) ){
			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione um protocolo com data de entrega valorada.") ;
			return ;
		}

		// The protocol id is used as the reference id when searching the stored images for a PDF.
		downloadReceipt("MATMED_PROTOCOL_ATT", protocol.getProtocolId()) ;
	}

	/**
	 * Needs a marked protocol and a configured reportCode; otherwise it only shows an information
	 * message.
	 */
	private void printProtocolReport() {

		DeliveryTracking protocol = null ;
		for (DeliveryTracking aux : this.protocols)
			if (aux.isMarked()) {
				protocol = aux ;
				break ;
			}

		if (protocol == null) {
			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione o protocolo a ser apresentado") ;
			return ;
		}

		if (this.reportCode == null) {
			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Relatório de protocolo de entrega não configurado.") ;
			return ;
		}
		 
		generateReport(protocol.getProtocolId(), this.reportCode, this.reportMaxAgeMinutes) ;
	}

	private void loadInitialProtocols() {
		searchProtocols(true) ;
	}

	private void initEvents() {
	}
	
	/**
	 * Rebuilds every row from protocols. It re-applies the scrolling and style settings because
	 * showLoading may have swapped listPanel for a new, unstyled panel.
	 */
	final void refreshRows() {

		listPanel.removeAll();
		listPanel.getUnselectedStyle().setFgColor(Colors.lightGray) ;
		listPanel.getUnselectedStyle().setBgTransparency(150) ;
		listPanel.setScrollable(true) ;

		SelectableRow markedRow = null ;

		if (!this.protocols.isEmpty())
			for (DeliveryTracking protocol : this.protocols) {
				// New rows and click listeners are created on each refresh, so no row object
				// survives from one call to the next.
				SelectableRow row = buildProtocolRow(protocol) ;
				listPanel.add(row) ;
				if (protocol.isMarked()) 
					markedRow = row ;
				row.revalidate();
				row.repaint() ;
			}
		 
		getContentPane().revalidate();
		getContentPane().repaint() ;
		
		// Scrolls the marked row back into view so a selection near the bottom does not jump away
		// after the rebuild.
		if (markedRow != null)
			listPanel.scrollComponentToVisible(markedRow) ;
	}

	/**
	 * Runs asynchronously: this method only prepares the UI and sends the call, and all list
	 * updates happen in the callback.
	 */
	private void requestProtocols(RecordSet rsFilter) {
		
		// Create a service callback instance
		ServiceCallback<Map<String, RecordSet>> callback = new ServiceCallback<Map<String, RecordSet>>(){

			@Override
			public void onFailure(ServiceError error) {
				// On failure the old protocols list is left untouched, so refreshRows redraws the
				// previous rows in place of the loading animation.
				MessageBox.show(MessageType.ATTENTION, DialogOptions.OK, ComponentFactory.getErrorMessage(error));
				ProtocolPanel.this.searchButton.setEnabled(true) ;
				ProtocolPanel.this.refreshRows();
			}

			@Override
			public void onSuccess(Map<String, RecordSet> result) {
				
				// The rows are read from the "rsResult" entry of the response map; a missing entry
				// arrives as null, and fillProtocols treats that like an empty result.
				RecordSet dataSet = result.get("rsResult") ;
				
				try {
					// If this throws partway, protocols keeps the entries added before the
					// failure, and those are the rows drawn below.
					ProtocolPanel.this.fillProtocols(dataSet) ;
	            } catch (Exception exception) {
					MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha na consulta de protocolos") ;
	            	exception.printStackTrace() ;
	            }

				ProtocolPanel.this.searchButton.setEnabled(true) ;
				ProtocolPanel.this.afterLoad() ;

				// After an empty result the user sees both the dialog from fillProtocols and this
				// toast; any failure to show the toast is ignored.
				if (ProtocolPanel.this.protocols.size() == 0)
					try { Toast.makeText(IwMobileApp.getInstance().getContext(), IwMobileApp.getInstance().translate("TT_Msg_No_Records"), 0).show() ; } catch(Exception exception) {  }
				
				ProtocolPanel.this.refreshRows();
			}
			
		};
		
		// The button stays disabled until the callback or a failure in fetchProtocols enables it
		// again, which blocks overlapping searches from that button.
		this.searchButton.setEnabled(false) ;
		this.showLoading();
		try { Toast.makeText(IwMobileApp.getInstance().getContext(), "Buscando Dados Servidor ...", 1).show() ; } catch(Exception exception) {  }
		fetchProtocols(callback, rsFilter) ;
	}

	/**
	 * Lists the actions with icons that match the search, protocol and receipt buttons; the last
	 * two entries share the PDF icon.
	 */
	private void showHelp() {

		Panel dlgPanel = new Panel(BoxLayout.vertical()) ;

        Style searchStyle   = StyleFactory.getInstance().getComponentStyle("Button"); 
        searchStyle.setFgColor(Colors.white) ;
        searchStyle.setBgColor(ColorPalette.colorForestGreen);
        // A transparency of zero makes the green background invisible, so only the white glyph
        // colour shows in the icon.
        searchStyle.setBgTransparency(0) ;
		Icon searchIcn    = IconFactory.createMaterial('\ue8b6', searchStyle) ;
        searchIcn = searchIcn.scaled(100);

        Style pdfStyle   = StyleFactory.getInstance().getComponentStyle("Button"); 
        pdfStyle.setFgColor(Colors.white) ;
        pdfStyle.setBgColor(ColorPalette.colorForestGreen);
        pdfStyle.setBgTransparency(0) ;
		Icon pdfIcn    = IconFactory.createMaterial('\ue415', pdfStyle) ;
        pdfIcn = pdfIcn.scaled(100);

		dlgPanel.add(this.componentFactory.buildHelpItem(searchIcn, "Pesquisa protocolos")) ;
		dlgPanel.add(this.componentFactory.buildHelpItem(pdfIcn, "Ver protocolo de entrega")) ;
		dlgPanel.add(this.componentFactory.buildHelpItem(pdfIcn, "Ver comprovante entrega")) ;

		Dialogs.show("Ajuda", dlgPanel, new Action("Ok")) ;
	}

	/**
	 * Replaces the centre list with a new panel holding a blank button beside an animation read
	 * from the bundled Running.gif resource.
	 */
	private void showLoading() {

		try {
			listPanel.removeAll() ;
			// The field is reassigned, so later calls to refreshRows and showLoading work on this
			// new panel, not the one made by buildListPanel.
			listPanel = new Panel(new BoxLayout(2)) ;
			getContentPane().addAt("Center", listPanel) ;
			getContentPane().revalidate() ;
            InputStream gifStream = Application.getInstance().getResourceAsStream(Screen.class, "/Running.gif") ;
			listPanel.add(BoxLayout.enclose(new Button2(" "), new GifPanel(IOUtils.read(gifStream, 1177720)))) ;
		} catch (IOException exception) {
			// A read failure is only printed; the emptied list still gets laid out below.
			System.out.println(exception.getMessage()) ;
		}
		revalidate() ;
	}

	/**
	 * Does nothing when recordId is null. Otherwise it queries GLBIMAGE for non-removed entries
	 * that reference the record and opens the first one whose MIME type mentions PDF.
	 */
	private void downloadReceipt(String entryType, Long recordId) {

		if (recordId != null) {
			try {
				RecordSet rsFilter = new RecordSet() ;
				Record record = new Record() ;
				record.add(new DataField("A.IDREFERENCE", "Long", recordId)) ;
				record.add(new DataField("A.REFERENCETYPE", "Integer", Integer.valueOf(20))) ;
				// The WHERE field carries a literal SQL condition that excludes rows flagged as
				// removed.
				record.add(new DataField("WHERE", "String", "(A.REMOVED IS NULL OR A.REMOVED = 0)")) ;
				rsFilter.add(record) ;
			 
				RecordSet rsOrder = ComponentFactory.buildColumns(new String[] {
						"A.ID",
						"A.NAME",
						"A.FILENAME",
						"A.CREATIONDATE",
						"A.IDUSER",
						"A.MIMETYPE"}) ;
			    
				// Sorting by id in descending order means the PDF with the highest id is the one
				// opened.
				RecordSet result = ComponentFactory.query(this.server, "GLBIMAGE", rsOrder, rsFilter, "A.ID DESC") ;
	
				boolean notFound = true ;
	
				if (result.records.size() > 0) {
					
						for (Record entry : result.records) {

							// The casts assume the query returns ID as a Long and MIMETYPE as a
							// String; any other type throws, which the generic catch reports.
							Long id = (Long) entry.getField("ID").getValue() ;
							
							String mimeType = (String) entry.getField("MIMETYPE").getValue() ;
							
							// The lowercase conversion applies only to the stored value, so a type
							// such as "Application/PDF; x" still matches.
							if ((mimeType != null) && mimeType.toLowerCase().contains("application/pdf")) {
								ComponentFactory.openAttachment(this.server, entryType, id) ;
								notFound = false ;
								break ;
							}
						}
				}
				
			    if (notFound) 
					MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Comprovante não está disponível no momento") ;
			} 
			catch(ServiceException exception) {
				// Service failures show the service's own error text, while other failures show
				// the exception message.
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Comprovante : " + ComponentFactory.getErrorMessage(exception.getError())) ;
			}
			catch(Exception exception) {
				exception.printStackTrace();
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Comprovante : " + exception.getMessage()) ;
			}
		}		
	}

	/**
	 * Opens a PDF named after the report id and protocol id in the app home folder, generating it
	 * only when no usable cached copy exists. A non-numeric id ends up in the catch below.
	 */
	private void generateReport(Long protocolId, String id, int maxAge) {

		try {
			long reportId = Long.parseLong(id) ;
			
			FileStore fileStore = FileStore.getInstance() ;
	 
			String fileName = fileStore.getAppHomePath() + "IwReport_" + reportId + "_" + protocolId + ".pdf";
			
			boolean exists = fileStore.exists(fileName) ;
			boolean generate = true ;
			
			// A cached report is reused unless it is older than maxAge minutes
			if (exists) {
				// Example: with maxAge 30, maxTime is 1,800,000 ms. A file last modified 40
				// minutes ago fails the check and is deleted and regenerated, while one modified
				// 10 minutes ago is reused.
				if (maxAge > 0) {
					long checkTime = new Date().getTime() ;
				   	long createTime = fileStore.lastModified(fileName) ;
					// The 60L factor makes the multiplication long, so large minute values cannot
					// overflow an int.
					long maxTime = maxAge * 60L * 1000 ;
   				    if ((createTime + maxTime) < checkTime)
						fileStore.delete(fileName) ;
   				    else
   				    	generate = false ;
				}
				else
					generate = false ;
			}
			
			// When runReport returns false, the method stops before opening anything.
			if (generate && !IwMobileApp.getInstance().getActiveService().runReport(reportId, protocolId, fileName)) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha execução relatório (id=" + reportId + ")") ;
				return ;
			}

			// Reached both for a freshly generated file and for a reused cached one.
			Application.getInstance().openFile(fileName) ;
		} catch (Exception exception) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha execução relatório\n\n" + exception.getMessage()) ;
		}
	}

	private void afterLoad() {
	}

	/**
	 * The list is reset before the empty check, so a null or empty result clears the previous rows
	 * as well as showing the message.
	 */
	private void fillProtocols(RecordSet rs) throws Exception {

		this.protocols = new ArrayList<DeliveryTracking>() ;
         
        if ((rs == null) || (rs.records.size() == 0)) {
           	MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Não foram encontrados protocolos para o período especificado") ;
           	return ;
        }

		for (Record item : rs.records) {
			// Each record becomes a DeliveryTracking built from the same server, factory and
			// session data this panel holds.
			DeliveryTracking entry = new DeliveryTracking(this.server, this.componentFactory, item, this.sessionData) ;
			this.protocols.add(entry) ;
		}
	}

	/**
	 * Sets the same scrolling and style settings that refreshRows re-applies after showLoading.
	 */
	private Panel buildListPanel() {

		Panel panel = new Panel(new BoxLayout(2)) ;
		panel.setScrollable(true) ;
		panel.getUnselectedStyle().setFgColor(Colors.lightGray) ;
		panel.getUnselectedStyle().setBgTransparency(150) ;
		return panel ;
	}

	private SelectableRow buildProtocolRow(DeliveryTracking protocol) {
 		 
        SelectableRow row = new SelectableRow() ;
        
        Style rowStyle = row.getAllStyles() ;
        // The stroke gives each row a thin outline inside the rounded border; the shadow is turned
        // off.
        Stroke borderNormal = new Stroke(2.0f, 2, 0, 1.0f) ;
		rowStyle.setBorder(RoundRectBorder.create().shadowOpacity(0).cornerRadius(10).stroke(borderNormal)) ;
        
		rowStyle.setBackgroundType((byte) 2) ;
		rowStyle.setPadding(1, 1, 1, 1) ;
		rowStyle.setMargin(5, 5, 1, 1) ;
		rowStyle.setFont(Font.create(64, 1, 0)) ;
		rowStyle.setFgColor(ColorPalette.colorSteelBlue);
        rowStyle.setBgColor(Colors.white) ;
        rowStyle.setBgTransparency(150) ;

		// The row's visible content comes entirely from the protocol's own buildView.
		row.placeAt("Center", protocol.buildView()) ;
		
		// Tapping a row toggles its mark and clears the others
		row.addClickListener(evt -> {
			// The new state comes from isMarked and is applied through setHighlight; refreshRows
			// then discards this row and builds fresh ones from the updated entries.
			protocol.setHighlight(!protocol.isMarked()) ;
			selectOnly(protocol) ;
			refreshRows() ;
		}) ;
		
        return row ;
	}

	private Panel buildButtonBar() {

		// Five equal cells in one row. The visual order comes from the add calls below, not from
		// the order the buttons are built.
		Panel panel = new Panel(new GridLayout(1, 5)) ;
        panel.getAllStyles().setMargin(10, 10, 10, 10) ;

		this.menuButton = buildMenuButton() ;
		// Assigning the fields here is what makes searchButton available to the search and
		// callback code.
		this.searchButton = buildSearchButton() ;
		this.helpButton = buildHelpButton() ;
		this.protocolButton = buildProtocolButton() ;
		this.receiptButton = buildReceiptButton() ;
		
		panel.add(this.menuButton) ;
		panel.add(this.searchButton) ;
		panel.add(this.protocolButton) ;
		panel.add(this.receiptButton) ;
		panel.add(this.helpButton) ;
		return panel ;
	}

	/**
	 * Sends the filter to the server and delivers the response to the callback, whose onSuccess
	 * reads the "rsResult" entry. The post data carries fixed ID, FormID and KeyIndex values, an
	 * empty rsInput and the caller's filter.
	 */
	public void fetchProtocols(ServiceCallback callback, RecordSet rsFilter) {
		
		try {

			HashMap<String, Object> postData = new HashMap<String, Object>();
			postData.put("ID"        , new Long(0)) ;
			postData.put("FormID"	 , new Long(172)) ;
			postData.put("KeyIndex"  , -105) ;
			postData.put("rsInput"   , new RecordSet()) ;
			postData.put("rsFilter"	 , rsFilter) ;
			
			this.server.call("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecordSql", postData, callback);
		} catch(Exception exception) {
			exception.printStackTrace() ;
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha na consulta de protocolos\n\n" + exception.getMessage()) ;
			this.searchButton.setEnabled(true) ;
			refreshRows() ;
		}
	}

	/**
	 * Calls setHighlight(false) on every entry not equal to the given one; the given entry and any
	 * entry equal to it keep their current state.
	 */
	protected void selectOnly(DeliveryTracking protocol) {
		for (DeliveryTracking aux : this.protocols)
			if (!aux.equals(protocol))
				aux.setHighlight(false) ;
	}
}
