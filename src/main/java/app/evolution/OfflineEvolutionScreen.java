/*
 * Builds the offline variant of the evolution screen. It hides the inherited online header,
 * options and actions, and replaces the online save button with one whose SaveAction writes the
 * evolution to OfflineCache; it also creates an entry (check-in) button. SaveAction checks that a
 * template is chosen and, for users who cannot sign, that a signature was given. It then fills
 * missing date and time values through defaultDate, defaultStartTime and defaultEndTime and checks
 * them by parsing before storing. Every early exit re-enables the save button through B5(true).
 */
package app.evolution;

import api.ApiClient;
import app.admission.SignatureDialog;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import toast.Toast;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import com.iw.mobile.OfflineCache;
import graphics.Colors;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class OfflineEvolutionScreen extends EvolutionBaseScreen{
	ui.Button2 entryButton;
	ui.Button2 saveButton;

	public OfflineEvolutionScreen(long patientId, String patientName) {
		this(patientId,patientName,false);
	}
	
	/**
	 * Returns date unchanged unless it is null or empty; in that case today's date is used,
	 * formatted as dd/MM/yyyy.
	 */
	private String defaultDate(String date){
		String ret;
		if(date != null && !"".equals(date)){
			ret = date;
		}else{
			app.format.DateFormatter2 frmt = new app.format.DateFormatter2("dd/MM/yyyy");
			Date d = new Date();
			ret = frmt.c(d);
		}
		return ret;
	}	
	/**
	 * Uses the same fallback rule with the current clock time as HH:mm; a result of 00:00 becomes
	 * 01:00, so an empty end time filled in at midnight is saved as 01:00.
	 */
	private String defaultEndTime(String date){
		String ret;
		if(date != null && !"".equals(date)){
			ret = date;
		}else{
			app.format.DateFormatter2 frmt = new app.format.DateFormatter2("HH:mm");
			Date d = new Date();
			ret = frmt.c(d);
			if("00:00".equals(ret)) ret = "01:00";
		}
		return ret;
	}	
	/**
	 * Unlike defaultEndTime, the fallback here is the screen's openedAt time rather than now: a
	 * screen opened at 09:15 turns an empty start into 09:15, and one opened at 00:00 turns it
	 * into 01:00.
	 */
	private String defaultStartTime(String date){
		String ret;
		if(date != null && !"".equals(date)){
			ret = date;
		}else{
			app.format.DateFormatter2 frmt = new app.format.DateFormatter2("HH:mm");
			ret = frmt.c(openedAt);
			if("00:00".equals(ret)) ret = "01:00";
		}
		return ret;
	}	
	
	
	private ui.Button2 createEntryButton(){
		styles.Style st = styles.StyleFactory.j().g("Button");
		st.C0(ColorPalette.colorForestGreen);
		st.Q0(ColorPalette.colorForestGreen);
		st.l0(4);
		ui.Icon icon = ui.IconFactory.m0('\uEA77',st).c0(100);
		
		ui.Button2 bn = new ui.Button2("Reg. Entrada",icon);
		bn.K7(2);
		bn.l1().l0(4);
		styles.Style normal = bn.A2();
		normal.S0(ui.Font.B(64, 0, 8));
		normal.Q0(ColorPalette.colorForestGreen);
		normal.C0(Colors.white);

		styles.Style ft = bn.f2();
		ft.S0(ui.Font.B(64, 0, 8));
		ft.Q0(Colors.lightGray);
		ft.C0(Colors.lightGray);

		styles.Style pr = bn.v1();
		pr.S0(ui.Font.B(64, 0, 8));
		pr.Q0(Colors.lightGray);
		pr.C0(Colors.lightGray);
		
		bn.l1().n1((byte) 2);
		bn.l1().d1(0,0,0,0);
		bn.l1().l0(4);
		
		// The check-in uses the screen's unitId, entryType and recordId, the current
		// deviceLocation as the bed, and the patient and signed-in user ids as strings.
		bn.i0(new events.ActionListener(){ 

			@Override
			public void actionPerformed(events.ActionEvent evt) {
				IwMobileApp app = IwMobileApp.getInstance();
				ApiClient tharession = app.getActiveService();
				bedId = deviceLocation();
				String admission = app.checkInWithoutDate(unitId, bedId, ""+patientId, ""+tharession.getSession().getUser().getId(), entryType, app.getLastSyncTime(), recordId);
				
				// the check-in panel stays visible until the entry is registered
				if(admission != null){
					
					checkInPanel.C6(false);
				}else{
					checkInPanel.C6(true);
				}
			}}); 	

		bn.C6(true);
		return bn;
	}
	

	private ui.Button2 createSaveButton(){
		styles.Style st = styles.StyleFactory.j().g("Button");
		st.C0(ColorPalette.colorForestGreen);
		st.Q0(ColorPalette.colorForestGreen);
		st.l0(4);
		ui.Icon icon = ui.IconFactory.m0('\uE161',st).c0(100);
		
		ui.Button2 bn = new ui.Button2("Salvar",icon);
		bn.K7(2);
		bn.l1().l0(4);
		styles.Style normal = bn.A2();
		normal.S0(ui.Font.B(64, 0, 8));
		normal.Q0(ColorPalette.colorForestGreen);
		normal.C0(Colors.white);

		styles.Style ft = bn.f2();
		ft.S0(ui.Font.B(64, 0, 8));
		ft.Q0(Colors.lightGray);
		ft.C0(Colors.lightGray);

		styles.Style pr = bn.v1();
		pr.S0(ui.Font.B(64, 0, 8));
		pr.Q0(Colors.lightGray);
		pr.C0(Colors.lightGray);
		
		bn.l1().n1((byte) 2);
		bn.l1().d1(0,0,0,0);
		bn.l1().l0(4);
		bn.B5(false);
		bn.i0(new SaveAction()); 	
		bn.B5(true);
		return bn;
	}	
	
	/**
	 * The title is the localized prefix followed by name and id, so patient 42 named P gives a
	 * title ending in P[42]. onlineSaveButton goes to buttonBar.C8 and the offline save button to
	 * buttonBar.i7.
	 */
	public OfflineEvolutionScreen(long patientId, String patientName, boolean attendanceSent) {
		super(patientId, patientName, attendanceSent);
		Bb(localize("TT_Add_Evoulution_Offline")+ patientName + "["+patientId+"]");

		entryButton = createEntryButton();
		buttonBar.C8(onlineSaveButton);
		saveButton = createSaveButton();
		buttonBar.i7(saveButton);
		onlineHeader.C6(false);
		onlineHeader.I5(true);
		
		onlineOptions.C6(false);
		onlineOptions.I5(true);

		onlineActions.C6(false);
		onlineActions.I5(true);
		
	}
	
	
	
	
	
	/**
	 * Reads the outer saveButton field, so it can only work once the constructor has assigned that
	 * field, which happens after createSaveButton returns.
	 */
	class SaveAction implements events.ActionListener {


	
		public SaveAction(){		
		}
		@Override
		public void actionPerformed(final events.ActionEvent e) {
	 
			statusLabel.J7("");
			saveButton.B5(false);
			String errorMessage = null;
			
			// An id of -1 on the selected EvolutionData means no template was picked, so the save
			// stops before any signature or date handling.
			if(((EvolutionData) templateCombo.B8()).id == -1){
				MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Nenhum Template selecionado");
				saveButton.B5(true);
				return;
				
			}			
			// Only users without canSign see the dialog. Result 0 cancels. Result 1 continues only
			// with a non-empty, valid signature; an invalid one shows getMessage. Any other result
			// continues without checks.
			if(!IwMobileApp.getInstance().getActiveService().getSession().getUser().canSign()){
				SignatureDialog sg = new SignatureDialog();
				sg.Ib();
				int option =sg.getResult();
				if(option == 0){
					saveButton.B5(true);
					return;
				}else if(option == 1){
					if(sg.isSignatureEmpty()){
						saveButton.B5(true);
						return;
					}else if(!sg.isValid()){
						MessageBox.show(MessageType.ERROR, DialogOptions.OK, sg.getMessage());
						saveButton.B5(true);
						return;
					}
				}
			}
			HashMap<String, String > hash = templateForm.getValues();
			try{
				// When L3 is false, the form's own fields supply the date and times. The date is
				// written back whenever it differs from defaultDate's result, which includes a
				// missing date. Start and end times are written back only if their key was
				// present: "" becomes the fallback, while an absent key stays absent, although its
				// fallback is still used in the parse below.
				if(!startDatePicker.L3()){
					String fixDate;
					String sDate  = hash.get("iwvar_eventdate");	
					fixDate = defaultDate(sDate);
					if(!fixDate.equals(sDate)) hash.put("iwvar_eventdate",fixDate);
					
					
					String sStartTime = hash.get("iwvar_eventtime_ini");	
					String fixStartTime =  defaultStartTime(sStartTime);
					if((sStartTime != null) && !fixStartTime.equals(sStartTime)) hash.put("iwvar_eventtime_ini",fixStartTime);
					
					String sEndTime = hash.get("iwvar_eventtime_end");	
					String fixEndTime =  defaultEndTime(sEndTime);
					if( (sEndTime != null) && !fixEndTime.equals(sEndTime)) hash.put("iwvar_eventtime_end",fixEndTime);
					
					
					
					templateForm.setValues(hash);
					app.format.DateFormatter2 df = new app.format.DateFormatter2("dd/MM/yyyy HH:mm");
					sStartTime = fixDate + " " + fixStartTime;
					sEndTime = fixDate + " " + fixEndTime;
					// Parsed only to validate: a string that does not fit dd/MM/yyyy HH:mm throws
					// DateParseException, which the handler below turns into a message and an
					// aborted save.
					Date fInit = df.e(sStartTime);
					Date fEnd = df.e(sEndTime);
				}else{
					
					Date d = startDatePicker.w9(); // obriga a atualização da data pelo Textfield
					Date d2 = endDatePicker.w9(); // obriga a atualização da data pelo Textfield
					 
				}
								
			}catch(app.format.DateParseException d){				
				errorMessage = d.getMessage();
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, errorMessage);
				saveButton.B5(true);
				return;		
					
			}catch(Exception ex){
				errorMessage = ex.getMessage();
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, errorMessage);
				saveButton.B5(true);
				return;		
			}			
						
			Date startDate = startDatePicker.w9();
			Date endDate  = endDatePicker.w9();
			long templateId = ((EvolutionData) templateCombo.B8()).id;
			String sTemplateId = ((EvolutionData) templateCombo.B8()).key;
			long templateVersion = ((EvolutionData) templateCombo.B8()).version;
			String templateChecksum = ((EvolutionData) templateCombo.B8()).checksum;
			int templateLocalRevision = ((EvolutionData) templateCombo.B8()).localRevision;
			// Read again after setValues rather than reusing hash, so the stored values come from
			// the form.
			HashMap<String,String > data = templateForm.getValues();
			String evolutionText = templateForm.getText();
			
			OfflineCache offline = OfflineCache.getInstance();
			
			ArrayList itensCache = templateForm.getComboItems();		 
			ArrayList imageCache = templateForm.getImages();		
			
			
			HashMap selection = templateForm.getSelection();
			
			// The message embeds the id of the object that addEvolution returns, so an id of 17
			// gives "Evol:17 salva Offline.".
			final String msg = "Evol:" + offline.addEvolution(recordId,IwMobileApp.getInstance().getActiveService().getServiceConfig().getCode(),	sTemplateId, 
					startDate,endDate,patientId, templateId,templateVersion,templateChecksum,templateLocalRevision, 
					attendanceId,evolutionText ,itensCache,imageCache,data, selection).getId() + " salva Offline.";
			try {
				Toast.make(IwMobileApp.getInstance().getPayload(), msg, 1).show();
			} catch (Exception ex) {
				// the toast is best effort
			}
		
			// The label text and the button hiding are queued through ui.Application.f0().m rather than
			// done inline.
			ui.Application.f0().m(new java.lang.Runnable() {
				@Override
				public void run() {
					statusLabel.J7(msg);
					
					saveButton.B5(false);
					saveButton.C6(false);
				}
			});
			
			U9().g(null);
			
			saveButton.B5(true);
	}
}
	
}
