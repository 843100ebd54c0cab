/*
 * Builds the family-facing information screen for the admission tied to the current login.
 * Construction runs in a fixed order: init reads the login as the admission number, loads the
 * admission record from a remote service, stamps the last-login date, checks access and loads the
 * health provider. initLayout then opens a session named after the admission, fetches the logo and
 * lays out the info panel and enter button. refreshPhoto finally points the photo view at the
 * admission's image id. The admission map, session and photo view are shared fields that each
 * later step reads, and the logo is kept in a static field that other screens read through
 * getLogo.
 */
package app.family;

import api.DataField;
import api.ImageDownloader;
import api.RecordSet;
import api.Record;
import api.ServiceException;
import api.Session2;

import app.admission.LoginScreen;
import app.admission.StatusPanel;
import app.model.ComponentFactory;
import app.model.ComponentFactory2;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;

import com.iw.mobile.IwMobileApp;

import ui.Action;
import ui.Application;
import ui.Button;
import ui.Button2;
import ui.Icon;
import ui.Panel;
import ui.Screen;

import events.ActionEvent;
import events.ActionListener;

import layouts.BorderLayout;
import layouts.BoxLayout;

import storage.LocalCache;
import storage.ResourceStream;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class FamilyInfoScreen extends StatusPanel
{
    public static String TITLE = "NexoCare (Info)";
    private ComponentFactory2 uiFactory 	   = new ComponentFactory2();
	private Session2 session            = null;
	/**
	 * Fields of the admission record keyed by column name, plus the derived FULLADDRESS and, when
	 * present, ACTIVEOPTIONS; filled by loadAdmission and handed on to the family menu.
	 */
	private HashMap<String, Object> admissionData 	= null;
	private HashMap<String, Object> healthProviderData 	= null;
	private String                  admissionNumber	   = null;
	private String                  personId      	   = null;
	private PatientPhotoView patImgView;
	/**
	 * Static, so getLogo returns to other screens the logo loaded by the latest instance.
	 */
	private static Icon logoImage;

    public FamilyInfoScreen()
    {
        super();
        setTitle(TITLE);
        setScrollable(false);

        // Order matters: init must set admissionNumber, admissionData and patImgView before
        // initLayout, buildInfoPanel and refreshPhoto read them.
        initFields();
        init();
		initLayout();
 		refreshPhoto();
    }
    
	private void initFields()
	{
	}
	
	
	/**
	 * Writes the current time into FAMILYLASTLOGINDATE of the CAPADMISSION row whose ID is the
	 * admission number; any failure, including a non-numeric number, is only printed to stderr, so
	 * login goes on.
	 */
	private void updateLastLogin(String admission)
	{
		try
		{
			RecordSet input = new RecordSet();

			Record rec = new Record();
			Long idx = Long.parseLong(admission);
			rec.addField(new DataField("ID", "Long", idx)); // CODIGO DE ATENDIMENTO
			rec.addField(new DataField("FAMILYLASTLOGINDATE", "Date", new java.util.Date()));
			input.addRecord(rec);
 
			ComponentFactory.updateTable(session, "CAPADMISSION", input);
		}
		catch (Exception e)
		{
			System.err.println("updateFamilyLastLoginDate failed: "
					+ e.getMessage());
		}
	}

    /**
     * The button opens the family menu with the current session, factory and admission map; the
     * menu's back action returns here through showBack.
     */
    private Button buildEnterButton()
    {
        Button enterButton = uiFactory.createLabel("Entrar");

        enterButton.addClickListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
                Screen sc = new FamilyMenu(session, uiFactory, admissionData);
		        sc.setBackCommand(new Action("Voltar") 
		        	{
		    			public void actionPerformed(ActionEvent e) {showBack();};
		                }
		        	);
		        sc.show();
			}

        });

        return enterButton;
    }
    
	private Panel buildInfoPanel()
	{
		Panel p = new Panel(new BoxLayout(2));
		p.setScrollable(true);
		
		String name       = (String)admissionData.get("NAME");
	    String motherName = (String)admissionData.get("MOTHERNAME");
	    String idNumber   = (String)admissionData.get("IDNUMBER1");
	    String clientName = (String)admissionData.get("CARETAKERNAME");
	    String clientIdNumber = (String)admissionData.get("KINSHIPIDNUMBER1");
	    
	    Integer admType   = (Integer)admissionData.get("ADMISSIONTYPE");

		StringBuffer admCaption = new StringBuffer();
   		// Type 3 gets the resident-number caption; any other or missing type, e.g. 1, gets the
   		// attendance-number caption.
   		admCaption.append((admType != null && admType == 0x03)? "Nº Residente: " : "Nº Atendimento: ");
	    admCaption.append(admissionNumber);
		
	    p.add(uiFactory.createTextField(admCaption.toString()));

	    StringBuffer pacCaption = new StringBuffer();

	    pacCaption.append("Nome: ").append(name);
	    pacCaption.append("\nCPF: ").append((idNumber == null) ? "" : idNumber);
	    pacCaption.append("\nNome Mãe: ").append((motherName == null) ? "" : motherName);
	    
	    p.add(uiFactory.createTextField(pacCaption.toString()));
	    
	    StringBuffer clientCaption = new StringBuffer();
	    clientCaption.append("Responsável: ").append(clientName);
	    clientCaption.append("\nCPF: ").append((clientIdNumber == null) ? "" : clientIdNumber);
	    p.add(uiFactory.createTextField(clientCaption.toString()));

	    // Only types 1 and 2 show the address built by loadAdmission; type 3 or a null type shows
	    // none.
	    if ((admType != null) && (admType == 0x01 || admType == 0x02))
	    {
	    	StringBuffer addrCaption = new StringBuffer();
	    	addrCaption.append("Endereço: ").append((String)admissionData.get("FULLADDRESS"));
		    p.add(uiFactory.createTextField(addrCaption.toString()));
	    }

		// The photo view is added only when the admission carries an IDIMAGE value.
		if (admissionData.get("IDIMAGE") != null)
		{
			p.add(patImgView);
		}
		    
		return p;
	}

	private PatientPhotoView createPhotoView()
	{
		return new PatientPhotoView();
	}
	
    /**
     * Calls the GetAdmission service with a filter of the numeric admission id and FULL set to 1,
     * then copies the first returned record's fields into admissionData; with no records the map
     * stays empty, which init treats as not found. A ServiceException is rethrown as a
     * RuntimeException carrying the formatted details.
     */
    private void loadAdmission(String admissionId) 
    {
	    try
	    {
	        // Reset first, so an empty result or an exception leaves an empty map rather than
	        // older data.
	        admissionData = new HashMap<String, Object>();
	    	
			Map<String, Object> inputVars = new HashMap<String, Object>();
			
			RecordSet filter = new RecordSet();
			RecordSet input = new RecordSet();
			
			Record rec = new Record();
			rec.addField(new DataField("ID", "Long", Long.parseLong(admissionId))); // CODIGO DE ATENDIMENTO
			rec.addField(new DataField("FULL", "Integer", new Integer(1)));

			filter.addRecord(rec);

	    	inputVars.put("rsFilter",filter);
	    	inputVars.put("rsInput",input);

			// If no errors occurred, the following results are returned
			Map<String, Object> returnVars = session.callService(
				"BOGetCapExec", "MtsGetExeCareProgram", "GetAdmission", inputVars);
	
			RecordSet admList = (RecordSet)returnVars.get("rsResult");
			if (admList.records.size() > 0)
			{
				StringBuffer addrStr = new StringBuffer();
				Record rec2 = admList.records.get(0);
				
				String rua = rec2.getField("ADDRESS").getString();
				String comp = rec2.getField("COMPLEMENT").getString();
				String bairro = rec2.getField("DISTRICT").getString();
				String cep = rec2.getField("ZIPCODE").getString();
				String cidade = rec2.getField("CITY").getString();
				String uf = rec2.getField("STATE").getString();
				// Each null part becomes empty text and the state is wrapped in parentheses:
				// street X, district Y, city Z and state SP with null complement and zip give "X
				// Y  Z (SP)".
				addrStr.append((rua == null)? "" : rua).append(" ");
				addrStr.append((comp == null)? "" : comp).append(" ");
				addrStr.append((bairro == null)? "" : bairro).append(" ");
				addrStr.append((cep == null)? "" : cep).append(" ");
				addrStr.append((cidade == null)? "" : cidade).append(" ");
				addrStr.append((uf == null)? "" : "(" + uf + ")");
				
				admissionData.put("FULLADDRESS", addrStr.toString());
				
				// Copied after FULLADDRESS is stored, so a returned field with that same name
				// would overwrite it.
				for (DataField fld : rec2.fields)
				{
					admissionData.put(fld.getName(), fld.getValue());
				}

			}

	    }
	    catch (ServiceException se)
	   {
			se.printStackTrace();
			throw new RuntimeException("" + ComponentFactory.formatError(se.getDetails()), se);
	    }
	}

    /**
     * Queries GLBHEALTHPROVIDER by ID and copies the first row's fields into healthProviderData; a
     * null id or a ServiceException leaves the map empty, and the exception is only printed.
     */
    private void loadHealthProvider(Long healthProviderId) 
    {
	    try
	    {
	        healthProviderData = new HashMap<String, Object>();
	        if (healthProviderId == null)
	        	return;
	        
	    	Map<String, Object> inputVars = new HashMap<String, Object>();
	    	
			RecordSet filter = new RecordSet();
			RecordSet input = new RecordSet();
			
			Record rec = new Record();
			rec.addField(new DataField("ID", "Long", healthProviderId));
			
			filter.addRecord(rec);

	    	inputVars.put("rsFilter",filter);
	    	inputVars.put("rsInput",input);

			// The query result replaces input, so the loop below reads the returned rows, not the
			// empty set built above.
			input = ComponentFactory.queryTable(session, 
       			"GLBHEALTHPROVIDER" ,
       			input,
       			filter,
       			"ID");
	
			if (input.records.size() > 0)
			{
				Record rec2 = input.records.get(0);
				for (DataField fld : rec2.fields)
				{
					healthProviderData.put(fld.getName(), fld.getValue());
				}
			}
	    }
	    catch (ServiceException se)
	    {
			se.getDetails();
			se.printStackTrace();
	    }
	}    
	
    /**
     * Returns the logo from the latest successful load, or null before any load has succeeded.
     */
    public static Icon getLogo()
    {
    	return logoImage;
    }
    
	/**
	 * Replaces the session with one carrying the admission's SHORTNAME, picks the logo file from
	 * the provider's LOGOTYPE, and fills the content pane with the logo north, info panel centre
	 * and enter button south.
	 */
	private void initLayout() 
	{
			
		//Initialize session for base server
		session = new Session2(Long.parseLong(admissionNumber), (String)admissionData.get("SHORTNAME"));

		// LOGOTYPE 5 gives customerlogotype5.gif; a null map or a missing LOGOTYPE falls back to
		// customerlogotype.gif below.
		String logotypeName = (healthProviderData == null) ? null : (healthProviderData.get("LOGOTYPE") == null ? null :"customerlogotype" + healthProviderData.get("LOGOTYPE").toString() + ".gif"); 
		
		if (logotypeName == null)
			logotypeName = "customerlogotype.gif";
		
		String url = IwMobileApp.getInstance().buildResourceUrl(session, logotypeName);
		try 
		{
			// A failed download is only printed and leaves logoImage as it was, so the north
			// region shows whatever logo was loaded before, if any.
			ResourceStream rs = new ResourceStream(url);
			logoImage = Icon.fromBytes(rs.readAll());
		} catch (Exception e) 
		{
			e.printStackTrace();
		}

		Panel p = getContentPane();
		p.setLayout(new BorderLayout());
		p.addToRegion("North", uiFactory.createIcon(logoImage));
	    p.addToRegion("Center", buildInfoPanel());
	    p.addToRegion("South", buildEnterButton());
	}

	/**
	 * Polls notifications, then passes IDIMAGE as text; a missing IDIMAGE becomes the string
	 * "null", which the view cannot parse and so shows the default picture.
	 */
	private void refreshPhoto() {
		IwMobileApp.getInstance().pollNotifications();
		patImgView.setPatientId("" + admissionData.get("IDIMAGE"));
	}
	
	/**
	 * Reads the admission number from the current server login and validates access; any failure
	 * is shown in an error box and init returns early.
	 */
	private void init()
	{
		admissionNumber=LoginScreen.getCurrentServer().getLogin();
		//Sessão básica para o servidor principal
		session=new Session2(Long.parseLong(admissionNumber),"");
		try {
		// verifica se admissao existe 
            loadAdmission(admissionNumber);
            // An empty map means GetAdmission returned no record for this number.
            if (admissionData.size() == 0)
            {
               	throw new Exception("Nr. Admissão " + admissionNumber + " não foi encontrada");
            }

		// data do ultimo acesso 
            updateLastLogin(admissionNumber);
            
       // verifica se tem acesso 
            // right: a consulta de acesso falhou, valida pelo STATUS da admissão
            boolean right = false;
            boolean expired = false;
			try
				{
				// Looks up access state for the admission's ID through a server-side operation;
				// the ACTIVE value in its first row decides access.
				RecordSet filter = ComponentFactory.createFilter( 
				       new DataField("IDADMISSION","Long",(Long)admissionData.get("ID")) );
				   RecordSet oRes = ComponentFactory.executeOperation( 
				       session,
				       172L,
				       -483,
				       filter );
				   
				   if (oRes.records.size() != 0) {
					   Record r = oRes.records.get(0);
					   String active = r.getField("ACTIVE").getString();
					   
					   // ACTIVE 0 expires access, 2 keeps it and stores a non-empty OPTIONS as
					   // ACTIVEOPTIONS, 1 keeps it, and any other value, including null, expires
					   // it; an empty result expires nothing.
					   if ("0".equals(active))
						   expired = true;
					   else if ("2".equals(active))
						   {
						   String opt = r.getField("OPTIONS").getString();
						   if (opt!=null && opt.length() > 0)
							   admissionData.put("ACTIVEOPTIONS", opt);
						   }
					   else if (!"1".equals(active))
						   expired = true;
					}
		    } catch (Exception ex) {
		    	right = true;
		    }

			if (expired)
				throw new Exception("O seu acesso ao NexoCare expirou.");
			
			if (right == true) 
				{
                // The fallback accepts only STATUS 1; a null or any other status ends with the
                // same expiry message.
                Integer status = (Integer)admissionData.get("STATUS");
				if (status == null || status.intValue() != 1)
		        	throw new Exception("O seu acesso ao NexoCare expirou.");
				}
		
            // Stored as text, so a missing IDPERSON becomes "null"; loadPhoto uses it to build the
            // cached image name.
            personId = "" + admissionData.get("IDPERSON");
            
            // Created here so buildInfoPanel and refreshPhoto, both run after init, find it.
            patImgView = createPhotoView();


            Long idHealthProvider = (Long)admissionData.get("IDHEALTHPROVIDER");
            if (idHealthProvider != null)
            	loadHealthProvider(idHealthProvider);

		}
		catch (ServiceException se)
		{
			// Service errors show their formatted details; the constructor still goes on to
			// initLayout afterwards.
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Inicialização NexoCare: " + ComponentFactory.formatError(se.getDetails()));
			return;
        }
		catch (Exception e)
		{
            e.printStackTrace();
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Inicialização NexoCare: " + e.getMessage());
			return;
        }
	}
	
	/**
	 * Photo button that shows a bundled placeholder until given a numeric id, then shows that
	 * image from the local cache, downloading it first when absent.
	 */
	class PatientPhotoView extends Button2
	{
		/**
		 * -1 means no photo; setPatientId stores it for any id that does not parse.
		 */
		private long patientId = -1;
		
		public PatientPhotoView()
		{
			super();
		    getStyle().setAlignment(4);
		    setIcon(IwMobileApp.getInstance().getResourceFor("paciente_128x128.png"));
		}
	
		/**
		 * The cache key comes from the admission number, person id and image id; a cached file
		 * skips the download, and any read or decode failure is ignored, leaving the current icon.
		 */
		private void loadPhoto(String pat)
	    {
			String imageName = IwMobileApp.getInstance().imageName(admissionNumber, personId, pat);
			if (!LocalCache.getInstance().exists(imageName))
			{
				ImageDownloader imgDownloader = new ImageDownloader();
				imgDownloader.download(
						IwMobileApp.getInstance().getActiveService().getConfig().getServer().getAddress(),
						IwMobileApp.getInstance().buildEvaluationUrl(Long
										.parseLong(pat)),
						imageName, true);
			}
			try {
				final Icon foto = Icon.fromBytes(LocalCache.getInstance().read(imageName));
				
				// Icon changes are applied on the UI event thread, so calls from other threads
				// queue the update with invokeLater.
				if (Application.getInstance().isEventThread())
					{
					setIcon(foto);
					}
				else
					{
				    // Invoke from Event Dispatch Thread:
					Runnable runnable = new Runnable()
					    {
							public void run()
							{
								setIcon(foto);
							}
					    };
						    
					Application.getInstance().invokeLater(runnable);
					}
			} catch (Exception e) 
			{
			}
	    }
	
		private void showPhotoOrDefault()
		{
			if (patientId == -1)
			{
				setIcon(IwMobileApp.getInstance().getResourceFor("paciente_128x128.png"));
			} else 
			{
		    	loadPhoto("" + patientId);
			}
		}
	    
		/**
		 * E.g. "42" loads photo 42, while "null" or "" resets to -1 and shows the placeholder.
		 */
		public void setPatientId(String fileId)
		{
			try
			{
				patientId = Long.parseLong(fileId);
			} catch (Exception e) 
			{
				patientId = -1;
			}
			showPhotoOrDefault();			
		}
	}


}
