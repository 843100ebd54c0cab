package app.family;

import api.RecordSet;
import api.Record;
import api.DataField;
import api.ServiceException;
import api.Session2;

import app.admission.BaseScreen;
import app.admission.LoginScreen;
import app.model.ComponentFactory;
import app.model.ComponentFactory2;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;

import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;

import graphics.Colors;

import ui.Button2;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Tela de registro de teleconsulta
 *
 */
public class TeleconsultForm extends BaseScreen {
	private Button2 saveButton;
	private ui.Panel periodPanel;
	private Button2 menuButton;
	private ComponentFactory2 theme=new ComponentFactory2();
	private Session2 admission=null;
	private HashMap<String,Object> params=null;
	private boolean registered=false;
	private RecordSet consultRecord=new RecordSet();
	private ui.Action closeListener=null;

	/**
	 * Construtor
	 * @param admission Sessao de atendimento
	 * @param theme Fabrica de componentes
	 * @param params Preferencias
	 */
	public TeleconsultForm(Session2 admission, ComponentFactory2 theme,
			HashMap<String, Object> params) {
		super();
		
		// On a locked server the title is prefixed with the app name. The layout built later shows
		// the logo instead of the patient header.
		if (LoginScreen.isCurrentServerLocked()) {
			Bb("IwFamily (Registro Teleconsulta)");
		}
		else {
			Bb("Registro Teleconsulta");
		}
		
		// These must be assigned before buildConsultRecord and buildLayout run, because both read
		// admission and theme.
		this.admission=admission;
		this.theme=theme;
		this.params=params;
				
		// Menu
		IwMobileApp.getInstance().showDebugMenu(this,1);

		// Desabilita recorte
		b9(false);

		// Constroi registro de teleconsulta
		this.buildConsultRecord();
		
		// Inicializa componentes visuais
		this.buildLayout();
		// Runs after buildLayout, so the buttons and the period panel already exist here.
		this.initExtras();
		
	}
	
	
	/**
	 * Fecha tela
	 */
	private void closeWindow() {
		U9().g(null);
	}

	
	/**
	 * Cria painel com campos de período da consulta
	 * @return Painel
	 */
	private ui.Panel buildPeriodPanel() {
        // Painel
        ui.Panel flowPan=new ui.Panel(new layouts.BoxLayout(2));
        flowPan.b9(true);
		flowPan.v2().C0(Colors.lightGray);
		flowPan.v2().I0(150);

		// This needs the row added by buildConsultRecord, which throws if it cannot build it.
		ui.Panel startPanel=this.theme.createDatePickerWithType("Início",this.consultRecord.rows.get(0).get("STARTDATE"),0);
		flowPan.i7(startPanel);

		ui.Panel endPanel=this.theme.createDatePickerWithType("Término",this.consultRecord.rows.get(0).get("ENDDATE"),0);
		flowPan.i7(endPanel);
        
		return(flowPan);
	}

	/**
	 * Cria area com botoes do dialogo
	 * @return Painel
	 */
	private ui.Panel buildButtons() {
		menuButton=buildMenuButton();
		saveButton=this.buildSaveButton();
		
		ui.Panel buttons=new ui.Panel(new layouts.FlowLayout(4));
		buttons.i7(menuButton);
		buttons.i7(saveButton);

	    return(buttons);
	}

	/**
	 * Cria o botao de menu (dispara o evento de fechamento)
	 * @return Botao
	 */
	private Button2 buildMenuButton() {
	    // Estilo do botao
	    styles.Style buttonStyle=styles.StyleFactory.j().g("Button");
	    buttonStyle.C0(ColorPalette.colorForestGreen);
	    buttonStyle.Q0(ColorPalette.colorForestGreen);
	    buttonStyle.l0(4);

	    // Icone do botao
		ui.Icon buttonIcon=ui.IconFactory.m0((char)0xe88a,buttonStyle).c0(100);

		// Botao menu
		Button2 button=new Button2("Menu",buttonIcon);
		button.K7(2);

		// Define cores
		styles.Style bttnHeaderStyle=button.A2();
		bttnHeaderStyle.S0(ui.Font.B(64,0,8));
		bttnHeaderStyle.Q0(ColorPalette.colorForestGreen);
		bttnHeaderStyle.C0(Colors.lightGray);

		styles.Style bttnFooterStyle=button.f2();
		bttnFooterStyle.S0(ui.Font.B(64,0,8));
		bttnFooterStyle.Q0(Colors.lightGray);
		bttnFooterStyle.C0(Colors.lightGray);
		
        // Define layout
        button.l1().n1((byte)2);
		button.l1().d1(0,0,1,2);

		// Trata clique
		button.i0(new events.ActionListener() {
			@Override
			public void actionPerformed(events.ActionEvent evt) {
				TeleconsultForm.this.fireClose();
			}
		});

		return(button);
	}

	/**
	 * Cria botao para salvar a teleconsulta
	 * @return Botao
	 */
	private Button2 buildSaveButton() {
	    // Estilo do botao
	    styles.Style buttonStyle=styles.StyleFactory.j().g("Button");
	    buttonStyle.C0(ColorPalette.colorForestGreen);
	    buttonStyle.Q0(ColorPalette.colorForestGreen);
	    buttonStyle.l0(4);

	    // Icone do botao
		ui.Icon buttonIcon=ui.IconFactory.m0((char)0xe250,buttonStyle).c0(100);

	    // Botao salvar
		Button2 button=new Button2("Salvar",buttonIcon);
		button.K7(2);

		// Define cores
		styles.Style bttnHeaderStyle=button.A2();
		bttnHeaderStyle.S0(ui.Font.B(64,0,8));
		bttnHeaderStyle.Q0(ColorPalette.colorForestGreen);
		bttnHeaderStyle.C0(Colors.lightGray);

		styles.Style bttnFooterStyle=button.f2();
		bttnFooterStyle.S0(ui.Font.B(64,0,8));
		bttnFooterStyle.Q0(Colors.lightGray);
		bttnFooterStyle.C0(Colors.lightGray);

    // Define layout
    button.l1().n1((byte)2);
    button.l1().d1(0,0,2,2);

		// Trata clique
	    button.i0(new events.ActionListener() {
	    	@Override
	    	public void actionPerformed(events.ActionEvent evt) {
	    		try {
	    			// The record set holds the single row built in buildConsultRecord, with the
	    			// dates shown in the period panel.
	    			IwMobileApp.getInstance().getActiveService().saveRecords(TeleconsultForm.this.consultRecord);

	    			MessageBox.show(MessageType.INFORMATION,DialogOptions.OK,"Teleconsulta registrada");
	    			// registered turns true only after saveRecords returns without an exception,
	    			// and before the window closes. A caller reading isRegistered after close can
	    			// rely on it.
	    			TeleconsultForm.this.registered=true;
    				TeleconsultForm.this.closeWindow();
	    		}
	    		catch(ServiceException ex) {
		    		// On failure the form stays open with its record, so Salvar can be pressed
		    		// again.
		    		MessageBox.show(MessageType.ERROR,DialogOptions.OK,"Falha registro teleconsulta: "+ComponentFactory.formatMessage(ex.getError()));
		    		System.out.println(ex.getError().getMessage()); 
	    		}
	    		catch(Exception ex) {
	    			MessageBox.show(MessageType.ERROR,DialogOptions.OK,"Falha registro teleconsulta: "+ex.getMessage());
	    		}
	    	}
	    });

	    return(button);
	}
	
	/**
	 * Monta layout
	 */
	private void buildLayout() {
		// Reconfigura
	    ui.Panel panel=Y9();
	    // Replaces the content pane layout so the North/Center/South regions used below are
	    // available.
	    panel.V8(new layouts.BorderLayout());

	    // Constroi componentes
	    this.periodPanel=this.buildPeriodPanel();

	    // Inclui componentes
	    if (LoginScreen.isCurrentServerLocked()) {
	    	// Topo sem barra superior
	    	ui.Component flap=this.theme.createIcon(FamilyInfoScreen.getLogo());
	    	panel.j7("North",flap);
	    }
	    else {
	    	// Topo com barra superior
	    	ui.Panel flowPan=new ui.Panel(new layouts.BorderLayout());
	    	String paciente=this.admission.getPatientName();
	    	// The header reads "[" + admission id + "] " + patient name. For admission id 42 it
	    	// begins "[42] ".
	    	ui.Panel flap=ComponentFactory.createHeader(true,"["+this.admission.getAdmissionId()+"] "+paciente,Colors.white,ColorPalette.colorDarkGreenAlt);
	    	flowPan.j7("Center",flap);
	    	
	    	panel.j7("North",flowPan);
	    }
	    
		panel.j7("Center",this.periodPanel);      
		panel.j7("South",this.buildButtons());      
	}
	
	/**
	 * Dispara o evento de fechamento
	 */
	private void fireClose() {
		// The listener starts null and is called without a check. setCloseListener must be called
		// before Menu is clicked.
		this.closeListener.g(null);
	}

	private void initExtras() {
	}
	
	/**
	 * Constroi registro de teleconsulta
	 */
	private void buildConsultRecord() {
		// Any exception here is rethrown with its cause, since the layout needs the row.
		try {
	        Calendar stdate=Calendar.getInstance();
	        stdate.add(Calendar.MINUTE,10);
	        Calendar endate=Calendar.getInstance();
	        // Start is now plus 10 minutes and end is start plus one hour. From 14:00 this gives
	        // 14:10 to 15:10.
	        endate.add(Calendar.MINUTE,10);
	        endate.add(Calendar.HOUR,1);

	        String patientName=this.admission.getPatientName();
	        Long idAdmission=this.admission.getAdmissionId();

	        Record consultRecord=new Record();
	        consultRecord.add(new DataField("PATIENTNAME","String",patientName));
	        consultRecord.add(new DataField("IDADMISSION","Long",idAdmission));
	        consultRecord.add(new DataField("IDPROFESSIONAL","Long",this.admission.getProfessionalId()));
	        consultRecord.add(new DataField("STARTDATE","Date",stdate.getTime()));
	        consultRecord.add(new DataField("ENDDATE","Date",endate.getTime()));

	        this.consultRecord.add(consultRecord);
		}
    	catch(Exception ex) {
    		throw new RuntimeException("Falha ao montar registro de teleconsulta: "+ex.getMessage(),ex);
    	}
	}
	
	/**
	 * Trata evento de fechamento
	 * @param listener Listener
	 */
	public void setCloseListener(ui.Action listener) {
		this.closeListener=listener;
	}


	/**
	 * @return the registered
	 */
	public boolean isRegistered() {
		return registered;
	}

}
