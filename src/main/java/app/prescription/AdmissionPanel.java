/*
 * Builds a screen for one hospital admission, with a header label for the patient, a column of tab
 * buttons that each open a sub-screen, and a footer holding Menu and Ajustes buttons. The
 * constructor first fetches the notes label from the callback and flattens the admission's first
 * query row into the admissionData map, then creates every button and only then lays them out.
 * Which tabs appear depends on the online state, app-wide flags and whether admissionData loaded.
 * The exceptions, intercurrences and teleconsult screens receive that same map, and the back
 * action set through setMenuAction is shared by the menu button and the variables and notes
 * screens.
 */
package app.prescription;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import app.admission.StatusPanel;
import app.pdf.SettingsHandler;
import app.pdf.StyledButton;
import api.DataField;
import api.Record;
import api.RecordSet;
import api.Session2;
import api.Session2;
import app.complication.IntercurrenceListScreen;
import app.family.TeleconsultList;
import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;

/**
 * Holds the admission record, the callback and the loaded data map as shared state for the button
 * listeners, which read them only when a button is clicked.
 */
public class AdmissionPanel extends StatusPanel {

		/**
		 * Starts as the default label and is replaced in the constructor by the callback's
		 * admission notes; it becomes both the notes tab text and the title handed to the notes
		 * screen.
		 */
		private String notes = "Anotações";
		/**
		 * All five tabs are created in initTabs, but buildLayout adds only those whose conditions
		 * hold, so some buttons exist without ever being shown.
		 */
		ui.Button variablesTab,notesTab, exceptionsTab, intercurrencesTab, teleconsultTab;
		ui.Panel contentPanel;
		
		private SettingsHandler settingsMenu;
		private ui.Button2 settingsButton, menuButton;

		/**
		 * Stays null when the admission id is absent or loading fails; buildLayout then leaves out
		 * the three tabs whose screens need this map.
		 */
		private HashMap<String,Object> admissionData = null;

		/**
		 * Keys for the map returned by loadAdmissionData; screens that receive the map look values
		 * up by these strings, so changing one changes what those screens find.
		 */
		private final String admissionStatusKey = "AdmissionStatus";
		private final String checkinDateKey = "CheckinDate";
		private final String lawStatusKey = "LawStatus";
		private final String idAdmissionKey = "idAdmission";
		private final String patientShortNameKey = "patientShortName";
		private final String phoneNumberKey = "PhoneNumber";
		private final String hasPhoneKey = "HasPhone";
		private final String patientPhotoImageIdKey = "PatientPhotoImageId";
		private final String patientNameKey = "PatientName";
		private final String hasGeoLocationKey = "HasGeoLocation";
		private final String geoLocationPatientKey = "GeoLoationPatient";
		private final String idPersonPatientKey = "IdPersonPatient";
		private final String idPatientKey = "IdPatient";
		private final String address4WazeSearchKey = "Address4WazeSearch";
		private final String idContractKey = "idContract";
		private final String geoCheckinToleranceKey = "GeoCheckinTolerance";
		private final String hasCheckoutPendingKey = "HasCheckoutPending";
		private final String idCapAdmProfCheckInKey = "IdCapAdmProfCheckIn";
		private final String geoAccuracyLimitKey = "GeoAccuracyLimit";
		private final String canRegPatGeolocationKey = "CanRegPatGeolocation";
		private final String patientPhonesKey = "PatientPhones";
		private final String hasJuridicalProcessKey = "HasJuridicalProcess";
		private final String hasIntercurrenceKey = "HasIntercurrence";

		/**
		 * Assigned only through setMenuAction; the menu button invokes it and the variables and
		 * notes screens receive it as their menu listener, each reading it at click time.
		 */
		private ui.Action backAction;
		
		Session2 admissionContext;
		private Callback userSession;

		private Record admissionRecord;

		/**
		 * Order matters: notes and admissionData are set first because initTabs reads notes and
		 * buildLayout reads admissionData, and initTabs must precede buildLayout because the
		 * layout adds the buttons it creates.
		 */
		public AdmissionPanel(Session2 admissionContext, String title, Record admissionRecord, Callback userSession) {
			super();
			this.admissionContext = admissionContext;
			this.userSession = userSession;
			this.admissionRecord = admissionRecord;
			
			// Both the field and its value are checked so the Long casts below never see a null
			// field.
			if (admissionRecord.getField("IDAdmission") != null &&
				admissionRecord.getField("IDAdmission").getValue() != null) {
				
				// The current default label is passed along with the admission id, and the
				// returned string becomes the label used by the notes tab.
				this.notes = this.userSession.getAdmissionNotes(
						(Long) admissionRecord.getField("IDAdmission").getValue(), this.notes);

			// A failed load is reported in an error dialog and leaves admissionData null;
			// construction then continues, so the screen still opens with fewer tabs.
			try {
				admissionData = loadAdmissionData(
						(Long) admissionRecord.getField("IDAdmission").getValue());
			}
			catch (Exception e) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao obter dados da internação em foco.\n"
						+ e.getMessage());
			}
		}	 

			
			Bb(translate("TT_IwCare_App"));
			
			// Must run before buildLayout, which adds these buttons to the panels.
			initTabs();
			
			this.buildLayout();			
			this.setupHooks();
		}

		/**
		 * Puts the patient label at North, the tab column at Center and the button footer at South
		 * of a border layout.
		 */
		private void buildLayout() {
			this.V8(new layouts.BorderLayout());
			
			contentPanel = new ui.Panel(layouts.BoxLayout.u());
			contentPanel.l1().C0(ColorPalette.colorSteelBlue);
			contentPanel.l1().Q0(ColorPalette.colorTeal);
			
			contentPanel.l1().I0(30);
						
			contentPanel.l1().n1((byte) 2);
			
			contentPanel.l1().d1(0, 0, 0, 0);
			contentPanel.l1().G1((byte) 2);
			contentPanel.l1().w1(1, 1, 3, 3);
			
			// The variables tab is shown only when isAuthorizRuleBlocked returns true; the notes
			// tab below is always shown.
			if (userSession.isAuthorizRuleBlocked())
				contentPanel.i7(variablesTab);
			
			contentPanel.i7(notesTab);
			
			// Each of these three tabs needs the app to be online, its own app flag to be true and
			// admissionData to be loaded, because the screen it opens is built from that map.
			if ( IwMobileApp.getInstance().isOnline() && IwMobileApp.getInstance().isPrCheckExcepBlocked() && this.admissionData != null)
				contentPanel.i7(exceptionsTab);
			
			if ( IwMobileApp.getInstance().isOnline() && IwMobileApp.getInstance().isPrCheckIntercBlocked() && this.admissionData != null)
				contentPanel.i7(intercurrencesTab);
			
			if (IwMobileApp.getInstance().isOnline() && IwMobileApp.getInstance().isTeleconsultPrescCheckBlocked() && this.admissionData != null)
				contentPanel.i7(teleconsultTab);
		

			
			// The footer border is assembled from one line border of width 1 and three empty
			// borders.
			ui.Panel footer = new ui.Panel(new layouts.BorderLayout());
			styles.Border topSpacing = styles.Border.E(1, graphics.Colors.a);
			styles.Border emptySpacing = styles.Border.p();
			styles.Border allSidesSpacing = styles.Border.i(topSpacing, emptySpacing, emptySpacing, emptySpacing);
			footer.l1().K0(allSidesSpacing);
			footer.l1().n1((byte) 2);
			footer.l1().d1(0, 0, 1, 1);
			
			// One row of four cells; the blank buttons in the first and last cells keep menu and
			// settings in the two middle cells.
			ui.Panel grid = new ui.Panel(new layouts.GridLayout(1, 4));
			styles.Style s = grid.l1();
			s.n1((byte) 2);
			s.d1(1, 1, 1, 1);
			
			grid.i7(new ui.Button2(""));
			grid.i7(menuButton);
			grid.i7(settingsButton);
			grid.i7(new ui.Button2(""));
			
			footer.j7("Center", grid);
			
			// A missing IDADMISSION leaves the brackets empty. The label reads like "Ana [1234]".
			DataField idAdmissionField = admissionRecord.getField("IDADMISSION");
			String adminissionIDFormated = (idAdmissionField == null || idAdmissionField.getValue() == null) ?
					"" : ((Long) idAdmissionField.getValue()).toString();
			// The label text joins the PATIENTNAME field with the bracketed id built above.
			ui.Button2 topLabel = ComponentFactory.createLabel
						(
							true, 
							admissionRecord.getField("PATIENTNAME").getString() + " [" + adminissionIDFormated  + "]" , 
							ColorPalette.colorForestGreen
						);
			
			 // Set background color and foreground color for the label
		    topLabel.l1().C0(ColorPalette.colorSteelBlue);
		    topLabel.l1().Q0(ColorPalette.colorTeal);

		    topLabel.l1().I0(30);

		 	// Get default style for the button
		    styles.Style defaultButtonStyle = styles.StyleFactory.j().g("Button");
		    defaultButtonStyle.C0(ColorPalette.colorForestGreen);
		    defaultButtonStyle.Q0(ColorPalette.colorForestGreen);
		    		    		    
		    topLabel.i(ui.IconFactory.m0('\ue7fd', defaultButtonStyle));
			topLabel.l1().n1((byte) 2);
			topLabel.l1().d1(0, 0, 0, 0);

			
			this.j7("North", topLabel);
			this.j7("Center", contentPanel);
			this.j7("South", footer);
			
	
		}

		private void setupHooks() {
		}

		/**
		 * Queries the admission by id within the active user's unit, reads the first admission row
		 * and the phone rows, and returns a map of display lines (Line1 to Line4, Line6) plus
		 * keyed values for other screens. An empty admissions result makes get(0) throw, and any
		 * query failure propagates to the constructor, which shows it in a dialog.
		 */
		private HashMap<String,Object> loadAdmissionData(Long idAdmission) throws Exception {

			// The unit id is turned into text because every query argument is passed as a string.
			String sunitId = 
				new Long(IwMobileApp.getInstance().getActiveService().getUser().getUnit().getId()).toString();

			
			// Arguments are positional: the admission id goes second and the unit id seventh,
			// while the rest are fixed to "1" or empty.
			Map<String, RecordSet> rsList = 
					IwMobileApp.getInstance().
					getActiveService().
					queryAdmissions
					(
						"1",
						idAdmission.toString(),
						"",
						"",
						"",
						"1",
						sunitId,
						"",
						"",
						""
				  	 );
			
		    // Either set may be missing from the returned map; rsPhones being null is handled
		    // below when building the phone list.
		    RecordSet rsAdmissions = rsList.get("rsAdmissions");
		    
		    RecordSet rsPhones = rsList.get("rsPhones");

			Record r = rsAdmissions.records.get(0);
			
			// These optional columns yield null when absent; the casts assume the stored values
			// are a Date and an Integer.
			Date checkinDate = 
					(r.getField("CHECKINDATE") == null) ? 
							null : (Date) r.getField("CHECKINDATE").getValue();
			Integer lawStatus = 
					(r.getField("LAWSTATUS") == null) ? 
							null : (Integer) r.getField("LAWSTATUS").getValue();
			
			
			String status = 
					(r.getField("STATUS") == null) ? 
							null : 
							r.getField("STATUS").getString();
			
			// SHORTNAME, NAME and the other text columns read without a field check must be
			// present in the result; their values are normalised so null becomes an empty string
			// and the rest is trimmed.
			String shortName = r.getField("SHORTNAME").getString();
			
			shortName = 
				 (shortName == null) ? "" : shortName.trim();
			
			String fullName = r.getField("NAME").getString();
			
			fullName = 
					(fullName == null) ? "" : fullName.trim();
			
			String geoLocationPatient = 
					r.getField("GEOLOCATION_PATIENT").getString();			
			
			geoLocationPatient = 
					(geoLocationPatient == null) ? "" : geoLocationPatient.trim();

			// Falls back to the GEOLOCATION column only when the patient-specific one is empty,
			// for example an empty GEOLOCATION_PATIENT with a non-empty GEOLOCATION uses the
			// latter.
			if ( geoLocationPatient.length() == 0 && r.getField("GEOLOCATION") != null )
			{
				geoLocationPatient = 
					r.getField("GEOLOCATION").getString();
			
				geoLocationPatient = 
						(geoLocationPatient == null) ? "" : geoLocationPatient.trim();								
			}
			
			// True only for a non-blank location after trimming.
			boolean hasGeoLocationPatient = !( "".equals(geoLocationPatient.trim()) );
					
			// Takes IDPERSONPATIENT when that column exists, otherwise IDPERSON_PATIENT, otherwise
			// null, which becomes an empty string just below.
			String patientPersonId = 
					(r.getField("IDPERSONPATIENT") != null ) ? 	
							r.getField("IDPERSONPATIENT").getString() : 
							( 
								(r.getField("IDPERSON_PATIENT") != null) ? 	
									r.getField("IDPERSON_PATIENT").getString() :
										null
							);
					
			
			patientPersonId = 
					(patientPersonId == null) ? "" : patientPersonId.trim();									

						
			String firstName = "";
			
			// The first whitespace-separated word of the full name serves as a fallback, so "Ana
			// Maria Souza" gives "Ana" when SHORTNAME is empty; an empty full name leaves it
			// empty.
			StringTokenizer tokenizer = new StringTokenizer(fullName);
			
			if ( tokenizer.countTokens() > 0 )
				firstName = tokenizer.nextToken();
			
			shortName = 
				( shortName.length() > 0 ) ? shortName : firstName;							
		
			
			String age = 
				    r.getField("PATIENTAGE").getString();
			          
			age = 
					( age == null ) ? "" : age.trim();
			
			String gender = 
					r.getField("GENDER").getString();
			
			gender = 
					( gender == null ) ? "" : gender.trim();			

			String admissionId = 
				    r.getField("ID").getString();
			          
			admissionId = 
					( admissionId == null ) ? "" : admissionId.trim();
						
			
			String contractId = 
					r.getField("IDCONTRACT").getString();
			
			contractId = 
					(contractId == null) ? "" : contractId.trim();
			
			String contractName = 
					r.getField("CONTRACTNAME").getString();
			
			contractName = 
					(contractName == null) ? "" : contractName.trim();			
			
			String phone = 
					r.getField("TELEPHONE").getString();
	
			phone = (phone == null) ? "" : phone.trim();
			
					
			// Without a phone set, a non-empty TELEPHONE produces one built record with an empty
			// TYPE; with a phone set, only rows whose IDADMISSION equals this row's ID are kept.
			// No phone set and no TELEPHONE give an empty list.
			RecordSet phoneRecords = new RecordSet();
			
			if ( rsPhones == null && !"".equals(phone)	)
			{
				Record phoneRec = new Record();
	
				phoneRec.addField( new DataField("IDADMISSION","String",admissionId) );
				phoneRec.addField( new DataField("TYPE","String","") );
				phoneRec.addField( new DataField("PHONE_NUMBER","String",phone) );
				
				
				phoneRecords.records.add(phoneRec);							
			}
			else
			{	
				if ( rsPhones != null )
				{
					for ( Record phoneRec : rsPhones.records )
	
					{
						
						if ( phoneRec.getField("IDADMISSION").getString().equals(
							r.getField("ID").getString()) 
						)
						{			
							phoneRecords.records.add(phoneRec);				
						}
					}						
				}
				
				
			}
			

	        /*
	         * Preparar os dados para apresentação
	         */
			String fullName1 = shortName+"["+admissionId+"]"+"  " + age + "  " + gender;
			
			// Line3 shows the department and room when ROOMNAME has a value; otherwise it shows
			// the formatted home address, to which a zone name may be appended later.
			String nurseCaresString = null;
			
			if (r.getField("ROOMNAME") != null && r.getField("ROOMNAME").getValue() != null) {
				nurseCaresString = "Setor: " + r.getField("DEPARTMENTNAME").getString() + "  " +
				 					r.getField("ROOMNAME").getString();
			}
			else {
				nurseCaresString = IwMobileApp.getInstance().
						formatAddress(
							r.getField("ADDRESS").getString(), 
							r.getField("COMPLEMENT").getString(), 
							r.getField("DISTRICT").getString(), 
							(r.getField("CITY") == null) ? null : 
								r.getField("CITY").getString(), 
							(r.getField("STATE") == null) ? null : 
								r.getField("STATE").getString() 
						);
				
				
			}
			
			// Joins address, district and city with single spaces into the address search string
			// stored under address4WazeSearchKey.
			String addressForWazeSearch = 
					r.getField("ADDRESS").getString() + " " + r.getField("DISTRICT").getString() +
					" "+ r.getField("CITY").getString(); 
			
			String strLine4;
			
			// A row of dashes stands in when there is no telephone.
			strLine4 = ("".equals(phone.trim()) ) ? "--------" : phone; 
																	
			// Counts the filtered phone list, so when a phone set exists but none of its rows
			// match this admission, hasPhone is false even if TELEPHONE has a value.
			boolean hasPhone = (phoneRecords.records.size() > 0);
		
			// Both geolocation limits are cast straight to Double, so these columns must hold
			// non-null Double values or the load throws.
			double geoLocationCheckIn = ((Double) r.getField("CAP_GEOLOC_REGISTER_ACCURACY").getValue()).doubleValue();

			double geoLocationTolerance =  ((Double) r.getField("CAP_GEOLOC_CHECKIN_TOLERANCE").getValue()).doubleValue();
						
			// Uses -1 when the ID_CAPADMPROFCHECKIN column is absent.
			long idProfSuabAssistenceCheckIn  = (( r.getField("ID_CAPADMPROFCHECKIN") != null ) ?
				( (Long) r.getField("ID_CAPADMPROFCHECKIN").getValue()).longValue() : -1L );					
			
			/*
			 * QR Code
			 */
			Long qrCode = (r.getField("QRCODE") != null ) ? 
					(Long) r.getField("QRCODE").getValue() : null;			
							
		/*
		 * Se a role obtida se refere a um paciente com processo juridico aberto
		 */
		DataField hasJuridicalProcessFld = r.getField("JURIDICALPROCESS");
		// Only the trimmed string "1" counts as true; a missing field or null value gives false.
		boolean hasJuridicalProcess = ( hasJuridicalProcessFld != null && hasJuridicalProcessFld.getString() != null ) ?
				"1".equals(hasJuridicalProcessFld.getString().trim()) : false; 
			
		/*
		 * Se a role obtida se refere a um paciente com intercorrencia em aberto
		 */
		DataField hasIntercurrence = r.getField("HasIntercurrentOpen");
		// Same rule as above: only a trimmed "1" marks an open intercurrence.
		boolean hasOpenIntercurrence = ( hasIntercurrence != null && hasIntercurrence.getString() != null ) ?
				"1".equals(hasIntercurrence.getString().trim()) : false; 
							

		/*
		 * AdmissionType
		 */
		DataField idAdmissionTypeFld = r.getField("ADMISSIONTYPE");
		DataField healthCareTypeFld = r.getField("HEALTHCARETYPE");
		
		// Prefers ADMISSIONTYPE, falls back to HEALTHCARETYPE, and uses -1 when neither column
		// exists.
		int admissionType = (idAdmissionTypeFld != null) ?
			((Integer) idAdmissionTypeFld.getValue()).intValue() : 
				(healthCareTypeFld != null) ?
				((Integer) healthCareTypeFld.getValue()).intValue() : -1;		
		
			
			HashMap<String,Object> data = new HashMap<String,Object>();
			
			data.put("icon_URLImage", null);
			// Line1 reads short name, bracketed id, age and gender, for example "Ana[1234]  45
			// F".
			data.put("Line1", fullName1);
			data.put("Line2", contractName);
			data.put("Line3", nurseCaresString);
			data.put("Line4", strLine4);
			

			data.put(lawStatusKey, lawStatus);
			data.put(checkinDateKey, checkinDate);		
			data.put(admissionStatusKey, status);
			// The id, SHORTNAME and TELEPHONE entries store the raw column strings, whereas
			// patientNameKey gets the resolved short name with its first-name fallback.
			data.put(idAdmissionKey, r.getField("ID").getString() );
			data.put(patientShortNameKey, r.getField("SHORTNAME").getString() );
			data.put(phoneNumberKey, r.getField("TELEPHONE").getString() );
			data.put(hasPhoneKey, hasPhone );
			data.put(patientPhotoImageIdKey, r.getField("IDIMAGE").getString() );
			data.put(patientNameKey, shortName );
			data.put(geoLocationPatientKey, geoLocationPatient );
			data.put(hasGeoLocationKey, hasGeoLocationPatient );
			data.put(idPersonPatientKey, patientPersonId );
			data.put(address4WazeSearchKey,  addressForWazeSearch);
			data.put(idCapAdmProfCheckInKey,  idProfSuabAssistenceCheckIn );
			data.put(geoAccuracyLimitKey, geoLocationCheckIn);
			data.put(geoCheckinToleranceKey, geoLocationTolerance);
			data.put(hasJuridicalProcessKey, hasJuridicalProcess);
			data.put(hasIntercurrenceKey, hasOpenIntercurrence);
			data.put(patientPhonesKey, phoneRecords);
			data.put(idContractKey, contractId);
			data.put("AdmissionType", admissionType);
			data.put("QRCode", qrCode);
			data.put("City", (r.getField("CITY") == null) ? null : 
				r.getField("CITY").getString());
			data.put("District", (r.getField("DISTRICT") == null) ? null : 
				r.getField("DISTRICT").getString());
			data.put("Line1FullName",fullName);
			
			
			// Each date is stored raw in the map and formatted text only for Line6; a missing or
			// null date stores null.
			String strLastVisitDate = null;
			String strNextVisitDate = null;
			
			if (r.getField("LastVisitDate") != null && r.getField("LastVisitDate").getValue() != null) {
				strLastVisitDate = IwMobileApp.getInstance().formatDateTime((Date) r.getField("LastVisitDate").getValue());
				data.put("LastVisitDate",(Date) r.getField("LastVisitDate").getValue() );
			}
			else data.put("LastVisitDate",null);
			
			if (r.getField("NextVisitDate") != null && r.getField("NextVisitDate").getValue() != null) {
				strNextVisitDate = IwMobileApp.getInstance().formatDateTime((Date) r.getField("NextVisitDate").getValue());
				data.put("NextVisitDate",(Date) r.getField("NextVisitDate").getValue() );
			}
			else data.put("NextVisitDate",null);
			
			// Both dates give "Última Visita: X  Próxima Visita: Y", the two-space separator
			// appears only when the first part exists, and no dates leave Line6 null.
			String strVisitDates = (strLastVisitDate != null) ? "Última Visita: " + strLastVisitDate : "";
			strVisitDates += (strNextVisitDate != null) ? ((strVisitDates.isEmpty()) ? "" : "  ") + 
				"Próxima Visita: " + strNextVisitDate : "";
				
			data.put("Line6", strVisitDates.isEmpty() ? null : strVisitDates);
															
	        /*
	         * Adicionar qualquer outros itens aqui e atualizar a carga, se necessário
	         */

			String zcStringVal = null;

			// Prefers the ZoneCodeName text and otherwise looks the numeric ZoneCode up among the
			// K_GLB_ZONECODE constants; a failed lookup leaves the name null.
			if (r.getField("ZoneCodeName") != null && r.getField("ZoneCodeName").getValue() != null) {
				zcStringVal = r.getField("ZoneCodeName").getString();				
			}
			else if (r.getField("ZoneCode") != null && r.getField("ZoneCode").getValue() != null) {
				try {
					zcStringVal = 
							CacheManager.getConstantValue( 
								new Session2(-1L, ""),
								"K_GLB_ZONECODE", 
								(Integer) r.getField("ZoneCode").getValue()
							);
				} catch (Exception e) {
					// do nothing
				}
			}
						
			data.put("ZoneCodeName", zcStringVal);
			// The zone is appended only in the address case, giving for example an address
			// followed by " - " and the zone name, and never after a department and room.
			if (zcStringVal != null && 
			   (r.getField("ROOMNAME") == null || r.getField("ROOMNAME").getValue() == null)) {
				String line3 = (String) data.get("Line3");
				line3 += " - " + zcStringVal;
				data.put("Line3", line3);
			}
				
			/*
			 * Nome da sucursal/casa de saúde
			 */
			
			if ( r.getField("SubsidiaryName") != null && 
				r.getField("SubsidiaryName").getValue() != null) {
				
				// Line2 becomes "contract / subsidiary" only when the contract name is non-empty;
				// otherwise it keeps the plain contract name.
				String subsdName = r.getField("SubsidiaryName").getString();				
				data.put("SubsidiaryName", subsdName);																	
				if (contractName != null &&	!contractName.isEmpty()    )									
					data.put("Line2", contractName + " / " + subsdName);												
			}				
			else
				data.put("SubsidiaryName", null);
			
		    // Defaults to 0 when the SNI column or its value is missing.
		    if ( r.getField("SNI") != null && 
		        r.getField("SNI").getValue() != null ) {
		    	    	
		    	data.put("SNI", (Integer) r.getField("SNI").getValue() );
		    }
		    else {
		    	data.put("SNI", new Integer(0) );
		    }			
	        
			return data;
		}

		/**
		 * Initializes the main tabs components
		 */
		private void initTabs() {
			
			// All tabs are built here even if buildLayout later leaves some out, so each creator
			// runs and reads IDADMISSION regardless of visibility.
			variablesTab = createVariablesTab();
			notesTab = createNotesTab();
			exceptionsTab = createExceptionsTab();
			intercurrencesTab = createIntercurrencesTab();
			teleconsultTab = createTeleconsultTab();
			
			menuButton = createMenuButton();			
			settingsButton = createSettingsButton();
			// Created after the settings button, which is safe because that button reads
			// settingsMenu only when clicked.
			settingsMenu = new SettingsHandler(userSession);
			
			}

		/**
		 * The button label comes from the callback's clinical data for this admission, requested
		 * with the CLINICVAR kind.
		 */
		private ui.Button createVariablesTab() {
			
			Long admissionId = (Long) this.admissionRecord.getField("IDADMISSION").getValue();
		 	
		    StyledButton button = new StyledButton(
		    		userSession.getClinicData(admissionId, Callback.Kind.CLINICVAR));
		    
		    // The same style settings are repeated in every tab creator, so a visual change must
		    // be made in all four to keep the tabs matching.
		    styles.Style s = button.l1();
		    s.K0(styles.RoundRectBorder.J0().W0(0).X0(0).V0(null));
		    s.C0(ColorPalette.colorTeal);
		    s.Q0(graphics.Colors.d);
		    s.I0(200);
		    s.G1((byte) 2);
		    s.w1(2, 2, 2, 2);
		    s.n1((byte) 2);
		    s.d1(1, 1, 1, 1);		    
		    s.l0(4);
		    s.S0(ui.Font.B(64, 1, 0));
			
		    button.addListener(new events.ActionListener() {			
			/*
			 *  Função local para "Navegar" para o painel de controle de grupos de variaveis do paciente
			 */
			private void openVariableGroups() {
				// Captures the screen showing at click time so the Voltar action can return to it
				// after the new screen opens.
				ui.Screen currentScreen = 
						ui.Application.f0().Q();

				AdmissionPanel2 variableGroups = new AdmissionPanel2(admissionContext, "Grupos de Variáveis", admissionRecord, userSession);
				
				/*
				 * Menu de navegacao de volta
				 */
				variableGroups.kb(new ui.Action("Voltar") {
						@Override
						public void g(events.ActionEvent evt) {
							currentScreen.Kb();
						}
				});
				
				// Passes this panel's back action along, read when the click happens rather than
				// when the button was built.
				variableGroups.setMenuListener(backAction);				
				
				variableGroups.Ib();
	
			}
		
				@Override
				public void actionPerformed(events.ActionEvent evt) {
					openVariableGroups();						
					}
					});		
			
			return button;
		}

	private ui.Button createNotesTab() {
		
	    StyledButton button = new StyledButton(notes);
	    styles.Style s = button.l1();
	    s.K0(styles.RoundRectBorder.J0().W0(0).X0(0).V0(null));
	    s.C0(ColorPalette.colorTeal);
	    s.Q0(graphics.Colors.d);
	    s.I0(200);
	    s.G1((byte) 2);
	    s.w1(2, 2, 2, 2);
	    s.n1((byte) 2);
	    s.d1(1, 1, 1, 1);		    
	    s.l0(4);
	    s.S0(ui.Font.B(64, 1, 0));
		
	    button.addListener(new events.ActionListener() {			
		/*
		 *  Função local para "Navegar" para as anotações da internação
		 */
		private void openNotes() {
			ui.Screen currentScreen = 
					ui.Application.f0().Q();

			// The notes screen receives the current notes label and the admission id read from the
			// IDAdmission field.
			NurseAppointmentsScreen notes = 
					new NurseAppointmentsScreen(
							admissionContext, 
							userSession, 
							AdmissionPanel.this.notes,
							(Long) admissionRecord.getField("IDAdmission").getValue());

			
			/*
			 * Menu de navegacao de volta
			 */
			notes.kb(new ui.Action("Voltar") {
					@Override
					public void g(events.ActionEvent evt) {
						currentScreen.Kb();
					}
			});
			
			// As with the variables screen, the shared back action becomes the notes screen's menu
			// listener.
			notes.setMenuListener(backAction);				
			
			notes.Ib();

		}
	
			@Override
			public void actionPerformed(events.ActionEvent evt) {
				openNotes();						
				}
				});		
		
		return button;
	}

	/**
	 * Processa os dados da internação para excerções
	 */
	private ui.Button createExceptionsTab() {
		
		// Read once when the button is built and captured by the listener for the session it
		// creates.
		Long admissionId = (Long) this.admissionRecord.getField("IDADMISSION").getValue();
							 	
		StyledButton button = new StyledButton(translate("TT_Exceptions"));
		styles.Style s = button.l1();
		s.K0(styles.RoundRectBorder.J0().W0(0).X0(0).V0(null));
		s.C0(ColorPalette.colorTeal);
		s.Q0(graphics.Colors.d);
		s.I0(200);
		s.G1((byte) 2);
		s.w1(2, 2, 2, 2);
		s.n1((byte) 2);
		s.d1(1, 1, 1, 1);		    
		s.l0(4);
		s.S0(ui.Font.B(64, 1, 0));
		
		button.addListener(new events.ActionListener() {			
			/*
			 *  Função local para "Navegar" para o processamento das excessões
			 */
			private void openExceptions() {
			
				try {					
					ui.Screen currentScreen = 
							ui.Application.f0().Q();
	
					// A new Session2 is built from the admission id and an empty string rather
					// than reusing admissionContext.
					Session2 session = new Session2(admissionId,"");								
					// Receives the map from loadAdmissionData; any exception while building or
					// showing the screen ends in an error dialog and the current screen stays.
					ui.Screen excontrol = 
							new app.exception.OccurrenceListPanel(session, null, admissionData);	
					
					/*
					 * Menu de navegacao de volta
					 */
					excontrol.kb(new ui.Action("Voltar") {
							@Override
							public void g(events.ActionEvent evt) {
								currentScreen.Kb();
							}
					});
				
					excontrol.Ib();
				}
				catch (Exception e)
				{
					MessageBox.show(
							MessageType.ERROR, 
							DialogOptions.OK, 
							"Erro ao obter dados.\n\n" + e.getMessage()
					);
					
				}
				}
		
			@Override
			public void actionPerformed(events.ActionEvent evt) {
				openExceptions();						
				}
				});
		
		return button;
	}

	/**
	 * Opção para processamento das intercorrências da internação em foco
	 */
	private ui.Button createIntercurrencesTab() {
	
		Long admissionId = (Long) this.admissionRecord.getField("IDADMISSION").getValue();
		 	
	    StyledButton button = new StyledButton(translate("TT_Intercurrences"));
	    styles.Style s = button.l1();
	    s.K0(styles.RoundRectBorder.J0().W0(0).X0(0).V0(null));
	    s.C0(ColorPalette.colorTeal);
	    s.Q0(graphics.Colors.d);
	    s.I0(200);
	    s.G1((byte) 2);
	    s.w1(2, 2, 2, 2);
	    s.n1((byte) 2);
	    s.d1(1, 1, 1, 1);		    
	    s.l0(4);
	    s.S0(ui.Font.B(64, 1, 0));
		
	    button.addListener(new events.ActionListener() {			
		/*
		 *  Função local para "Navegar" para as intercorrências da internação
		 */
		private void openIntercurrences() {

			try {					
				ui.Screen currentScreen = 
						ui.Application.f0().Q();

				Session2 session = new Session2(admissionId,"");								
				// Built like the exceptions screen, with a session from the admission id and the
				// same shared admissionData map.
				ui.Screen othercontrol = new IntercurrenceListScreen(session, null, admissionData);	
				
				/*
				 * Menu de navegacao de volta
				 */
				othercontrol.kb(new ui.Action("Voltar") {
						@Override
						public void g(events.ActionEvent evt) {
							currentScreen.Kb();
						}
				});
			
				othercontrol.Ib();
			}
			catch (Exception e)
			{
				MessageBox.show(
						MessageType.ERROR, 
						DialogOptions.OK, 
						"Erro ao obter dados.\n\n" + e.getMessage()
				);
				
			}
			
			}
	
		@Override
		public void actionPerformed(events.ActionEvent evt) {
			openIntercurrences();						
			}
			});	
	
	return button;
}

	
	/*
	 * Botão de navegação para processamento de teleconsulta
	 */
	
	private ui.Button createTeleconsultTab() {
		
		Long admissionId = (Long) this.admissionRecord.getField("IDADMISSION").getValue();
	    StyledButton button = new StyledButton(translate("TT_Teleconsult"));
	    
	    styles.Style s = button.l1();
	    s.K0(styles.RoundRectBorder.J0().W0(0).X0(0).V0(null));
	    s.C0(ColorPalette.colorTeal);
	    s.Q0(graphics.Colors.d);
	    s.I0(200);
	    s.G1((byte) 2);
	    s.w1(2, 2, 2, 2);
	    s.n1((byte) 2);
	    s.d1(1, 1, 1, 1);		    
	    s.l0(4);
	    s.S0(ui.Font.B(64, 1, 0));
		
	    button.addListener(new events.ActionListener() {			
		/*
		 *  Função local para "Navegar" para teleconsulta
		 */
		private void openTeleconsult() {

			try {					
				ui.Screen currentScreen = 
						ui.Application.f0().Q();
	
				Session2 session = new Session2(admissionId,"");								
				// Same pattern again for teleconsult, with its own error message if building or
				// showing the screen fails.
				ui.Screen othercontrol = new TeleconsultList(session, null, admissionData);	
				
				/*
				 * Menu de navegacao de volta
				 */
				othercontrol.kb(new ui.Action("Voltar") {
						@Override
						public void g(events.ActionEvent evt) {
							currentScreen.Kb();
						}
				});
			
				othercontrol.Ib();
			}
			catch (Exception e)
			{
				MessageBox.show(
						MessageType.ERROR, 
						DialogOptions.OK, 
						"Erro ao executar a teleconsulta."  + 
						"\n\n" + e.getMessage()
				);
				
			}
			
			}			
	
	@Override
	public void actionPerformed(events.ActionEvent evt) {
		openTeleconsult();						
		}
		});		
			
	return button;
	}

	
		
	/**
	 * Must be called before the menu button is clicked or the variables and notes screens are
	 * opened, since those read backAction at that moment.
	 */
	public void setMenuAction(ui.Action action) {
		backAction = action;
	}


	/**
	 * Retorna o botão de Menu do aplicativo
	 */
	private ui.Button2 createMenuButton() {
		
		
		/*
		 * Menu de Navegação
		 */
	    styles.Style defaultButtonStyle =
	    	styles.StyleFactory.j().g("Button");		    
	    defaultButtonStyle.C0(ColorPalette.colorForestGreen);
	    defaultButtonStyle.Q0(ColorPalette.colorForestGreen);
		defaultButtonStyle.l0(4);		    
		// The icon is drawn with the recoloured "Button" style and then given the value 100
		// through c0.
		ui.Icon icon = ui.IconFactory.m0('\ue88a', defaultButtonStyle).c0(100);
		
		ui.Button2 btn = new ui.Button2("Menu",icon);
		
		btn.K7(2);

		/*
		 * Popular os estilos do botao de navegacao
		 */
		styles.Style style = btn.A2();
		style.S0(ui.Font.B(64, 0, 8));
		style.Q0(ColorPalette.colorForestGreen);
		style.C0(graphics.Colors.a);
	    
		style = btn.f2();
		style.S0(ui.Font.B(64, 0, 8));
		style.Q0(graphics.Colors.a);
		style.C0(graphics.Colors.a);
	
		/*
		 * Posicionar e emoldurar os botoes na barra de navegação		 
		 */
		btn.l1().n1((byte) 2);
		btn.l1().d1(0, 0, 1, 1);
		btn.l1().l0(4);

		/*
		 * Anexar o Listener ao botão de Menu
		 */
		btn.i0(new events.ActionListener() {			
			@Override
			public void actionPerformed(events.ActionEvent evt) {
				// Runs the shared back action with a null event rather than forwarding the click
				// event.
				backAction.g(null);
			}
			});
		
		return btn;
	}

	
	/**
	 * Built like the menu button, with its own icon and text; a click forwards the event to the
	 * settings handler's action.
	 */
	private ui.Button2 createSettingsButton() {		
		
		/*
		 * Ajustes de Navegação
		 */
	    styles.Style defaultButtonStyle =
	    	styles.StyleFactory.j().g("Button");		    
	    defaultButtonStyle.C0(ColorPalette.colorForestGreen);
	    defaultButtonStyle.Q0(ColorPalette.colorForestGreen);
		defaultButtonStyle.l0(4);		    
		ui.Icon icon = ui.IconFactory.m0('\ue8b8', defaultButtonStyle).c0(100);

		ui.Button2 btn = new ui.Button2("Ajustes",icon);
		
		btn.K7(2);

		/*
		 * Popular os estilos do botao de navegacao
		 */
		styles.Style style = btn.A2();
		style.S0(ui.Font.B(64, 0, 8));
		style.Q0(ColorPalette.colorForestGreen);
		style.C0(graphics.Colors.a);
	    
		style = btn.f2();
		style.S0(ui.Font.B(64, 0, 8));
		style.Q0(graphics.Colors.a);
		style.C0(graphics.Colors.a);
	
		/*
		 * Posicionar e emoldurar os botoes na barra de navegação		 
		 */
		btn.l1().n1((byte) 2);
		btn.l1().d1(0, 0, 1, 1);
		btn.l1().l0(4);

		/*
		 * Anexar o Listener ao botão de Ajustes
		 */
		btn.i0(new events.ActionListener() {			
			@Override
			public void actionPerformed(events.ActionEvent evt) {
				// The handler's action is fetched on each click, so the settings menu only has to
				// exist by the time a user presses the button.
				settingsMenu.getAction().g(evt);	
			}
			});
		
		return btn;
	}
	


}
