/*
 * Shows a list of cached QR code reads and offers two buttons: one uploads them to the server and
 * one clears the cache. setRecords supplies the list and triggers buildRows. syncCache turns each
 * read into a Record, and uploadRecords sends them as one RecordSet to the CAPADMQRCODEREAD table.
 * A successful upload or a confirmed clear calls the app's l(), replaces the list with an empty
 * one, redraws, and applies the same C6/I5 calls to both buttons.
 */
package app.admission;

import api.DataField;
import api.RecordSet;
import api.Record;
import api.Session2;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.model.QrCodeRead;
import app.pdf.StyledButton;
import ui.Font;
import ui.Button2;
import ui.Dialogs;
import ui.Icon;
import ui.Panel;
import events.ActionEvent;
import events.ActionListener;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import com.iw.mobile.IwMobileApp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class CacheSyncScreen extends StatusPanel {
	 
	 
	/**
	 * Stored by reference from setRecords, not copied; replaced by an empty list after a confirmed
	 * clear or a successful upload.
	 */
	private ArrayList<QrCodeRead> cachedRecords;
	 
	/**
	 * Maps each QrCodeRead to its row panel; created anew by setRecords and filled by buildRows.
	 */
	private LinkedHashMap rowsByRecord;
	private Panel recordsPanel;
	public final int noIndex = -1;
	private int selectedIndex = -1;
	private Session2 parentForm;
	private final StyledButton syncButton;
	private final StyledButton deleteButton;
	private Panel rowsPanel;
	
	public CacheSyncScreen(Session2 parentForm, String screenTitle) {
		this.parentForm = parentForm;
		setTitle(screenTitle);
		syncButton = createSyncButton();
		deleteButton = createDeleteButton();
		rowsPanel = new Panel(BoxLayout.u());
		rowsPanel.b9(true);
		rowsPanel.a9(true);
		Panel headerPanel = new Panel(new BorderLayout());
		// The grid has four columns but holds only the two buttons.
		Panel footerPanel = new Panel(new GridLayout(1, 4));
		footerPanel.i7(syncButton);
		footerPanel.i7(deleteButton);
		headerPanel.j7("Center", footerPanel);
		 

		V8(new BorderLayout());
		j7("Center", this.rowsPanel);
		// Despite its name, the header panel holding the buttons is placed at the bottom
		// ("South").
		j7("South", headerPanel);
	}
	 
	private StyledButton createDeleteButton() {
		Icon deleteIcon = IwMobileApp.m0().getResourceFor(
				"iw02-icone-delete-on.png");
		StyledButton button = new StyledButton();
		button.i(deleteIcon);
		button.t(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				clearCache();
			}
		});
		return button;
	}

	private StyledButton createSyncButton() {
		Icon syncIcon = IwMobileApp.m0().getResourceFor(
				"iw02_icones_syncdata_128x128.png").c0(50);
		StyledButton button = new StyledButton();
		button.i(syncIcon);
		button.t(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				syncCache();
			}
		});
		return button;
	}
	 
	
	private void clearCache() {
		try {
			// Nothing changes unless the Kc call returns true; an exception from it or from l() is
			// shown with its message instead.
			boolean clean = Dialogs.Kc("Confirmar", "Deseja limpar o cache de registros de leitura de QRCode ?", translate("TT_Yes"), translate("TT_No"));
			if (clean) {
				IwMobileApp app = IwMobileApp.m0();
				app.l();
				Dialogs.Kc ("Info", "Operação concluída", "OK", null);
				syncButton.C6(false);
				syncButton.I5(true);
				deleteButton.C6(false);
				deleteButton.I5(true);
				// The list is emptied before buildRows, so the redraw finds no rows and adds no
				// records panel.
				cachedRecords = new ArrayList();
				buildRows();
			}
		} catch (Exception ex) {
			
			Dialogs.Kc ("Info", ex.getMessage(), "OK", null);
			
		}
		 
	 
	}
	 
	/**
	 * Rebuilds the list from scratch: clears rowsPanel, then adds one six-line row per cached
	 * read. It puts each row into rowsByRecord, so setRecords must have created that map before
	 * any non-empty list is drawn.
	 */
	private void buildRows() {
		rowsPanel.B8();
		rowsPanel.o();
		if (cachedRecords.size() > 0) {
			recordsPanel = new Panel(new BoxLayout(2));
			for (Iterator iterator = cachedRecords.iterator(); iterator
					.hasNext();) {
					java.util.Date dt = new Date();
					QrCodeRead qrCodeRead = (QrCodeRead) iterator.next();
					dt.setTime(qrCodeRead.a());
					long IDADMISSION = qrCodeRead.c();
					long IDPROFESSIONAL = qrCodeRead.d();
					String QRCODE = qrCodeRead.e() ;
					String QRCODECONTING = qrCodeRead.f() ;
					String QRCODECONTINGDESC = qrCodeRead.g() ;
					
					Panel row = new Panel(new GridLayout(6,1));
					 Button2 lblevDate = new Button2("Data / Hora: " + IwMobileApp.m0().I(dt));
					 lblevDate.v2().S0(Font.B(64, 1, 0));
					 Button2 lblRegNumber = new Button2("Nro Atendimento: " + IDADMISSION);
					 lblRegNumber.v2().S0(Font.B(64, 0, 0));
					 if (QRCODE == null)
						 QRCODE = "";
					 Button2 lblQRCODE = new Button2("QRCode: " + QRCODE);
					 lblQRCODE.v2().S0(Font.B(64, 0, 0));
					 // The flag shows "Sim" for any non-null value, including an empty string, and
					 // "Não" only for null.
					 if (QRCODECONTING == null)
						 QRCODECONTING = "Não";
					 else
						 QRCODECONTING = "Sim";
					 Button2 lblQRCODECONTING = new Button2("QRCode de Contingência: " + QRCODECONTING);
					 lblQRCODECONTING.v2().S0(Font.B(64, 0, 0));
					 
					 if (QRCODECONTINGDESC == null)
						 QRCODECONTINGDESC = "";
					 // Descriptions over 30 characters are cut to fit: a 35-character text keeps
					 // its first 27 characters plus "...", giving 30.
					 if (QRCODECONTINGDESC.length() > 30) 
						 QRCODECONTINGDESC = QRCODECONTINGDESC.substring(0,27) + "...";
					 Button2 lblQRCODECONTINGDESC = new Button2("Contingência: " + QRCODECONTINGDESC);
					 lblQRCODECONTINGDESC.v2().S0(Font.B(64, 0, 0));
					 
					 row.h7(0, lblevDate);
					 row.h7(1, lblRegNumber);
					 row.h7(2, lblQRCODE);
					 row.h7(3, lblQRCODECONTING);
					 row.h7(4, lblQRCODECONTINGDESC);
					 // The sixth grid slot is filled with an empty label.
					 row.h7(5, new Button2(""));
					 
					recordsPanel.d7(row);
				 
				rowsByRecord.put(qrCodeRead, row);
			}
			recordsPanel.a9(false);
			rowsPanel.d7(recordsPanel);
		}
		 Y9().Q7();
	}

	
	/**
	 * Builds one RecordSet from every cached read and uploads it in a single call; an empty cache
	 * builds an empty set, so nothing is sent and no message appears.
	 */
	private void syncCache() {
		
		RecordSet myRecSet = new RecordSet();
		for (Iterator iterator = cachedRecords.iterator(); iterator
				.hasNext();) {
				java.util.Date dt = new Date();
				QrCodeRead qrCodeRead = (QrCodeRead) iterator.next();
				dt.setTime(qrCodeRead.a());
				long IDADMISSION = qrCodeRead.c();
				long IDPROFESSIONAL = qrCodeRead.d();
				String QRCODE = qrCodeRead.e() ;
				String QRCODECONTING = qrCodeRead.f() ;
				String QRCODECONTINGDESC = qrCodeRead.g() ;
				
				// A null or empty value is sent as null. A non-numeric value shows an error box
				// and nothing is uploaded.
				Long myQrCode;
				try {
					myQrCode = QRCODE != null && QRCODE.length()>0 ? Long.parseLong(QRCODE) : null;
				} catch (NumberFormatException e) {
					MessageBox.j(MessageType.ERROR, DialogOptions.OK, "QRCode inválido no cache: " + QRCODE + "\n\nErro ao realizar sincronismo.");
					return;
				}
				Integer myQrCodeContig = QRCODECONTING != null && QRCODECONTING.length()>0 ? Integer.parseInt(QRCODECONTING) : null ;		
				// Each record is marked as a new row keyed by ID, with ID left null.
				DataField _NewRow = new DataField("_NewRow", "Integer", 1);
				DataField _KeyName = new DataField("_KeyName", "String", "ID");
				DataField _ID = new DataField("ID", "Long",null);
				DataField _EVENTDATE = new DataField("EVENTDATE", "Date", dt);
				DataField _IDADMISSION = new DataField("IDADMISSION","Long", IDADMISSION);
				DataField _IDPROFESSIONAL = new DataField("IDPROFESSIONAL","Long", IDPROFESSIONAL);
				DataField _QRCODE = new DataField("QRCODE","Long", myQrCode);				
				DataField _QRCODECONTING = new DataField("QRCODECONTING","Integer", myQrCodeContig);
				DataField _QRCODECONTINGDESC = new DataField("QRCODECONTINGDESC","String", QRCODECONTINGDESC);
				
				
				Record rec = new Record();
				rec.add(_NewRow);
				rec.add(_KeyName);
				rec.add(_ID);
				rec.add(_EVENTDATE);
				rec.add(_IDADMISSION);
				rec.add(_IDPROFESSIONAL);
				rec.add(_QRCODE);
				rec.add(_QRCODECONTING);
				rec.add(_QRCODECONTINGDESC);
				
				
				myRecSet.add(rec);
		
		}
		// The upload runs only after every read has been converted, so a bad QR code in any read
		// stops the whole batch.
		if (myRecSet.records.size()>0)
		{
			
			 // On failure uploadRecords has already shown the error and kept cachedRecords, so the
			 // rows stay and a retry resends the full list.
			 if (uploadRecords(myRecSet)) {
				 MessageBox.j(MessageType.INFORMATION, DialogOptions.OK, "Cache sincronizado com sucesso.");
				 try {
					 IwMobileApp app = IwMobileApp.m0();
					 app.l();
				 } catch (Exception E) {
						
				 }
				 // uploadRecords has already set cachedRecords to an empty list, so this redraw
				 // clears the rows.
				 buildRows();
				 syncButton.C6(false);
				 syncButton.I5(true);
				 deleteButton.C6(false);
				 deleteButton.I5(true);
			 }
			
		}
		
	}
	 
	/**
	 * Returns true only when the call returns a map and its rsResult, if present, has no ERROR
	 * field in its first record. A missing rsResult key also counts as success. Every failure ends
	 * in one error box and false.
	 */
	private boolean uploadRecords (RecordSet myRecSet) {
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("TableName", "CAPADMQRCODEREAD");
			params.put("rsInput", myRecSet);
			Map<String, RecordSet> uploadResult = IwMobileApp.m0()
					.C0().invoke("BOSetDpcExec", "MtsSetExeDpcTable", "UpdRecord", params);
			// A null reply is treated as a lost connection.
			if (uploadResult != null) {
				if (uploadResult.containsKey("rsResult")) {
					RecordSet result = uploadResult.get("rsResult");
					if (result != null) {
						if (result.records.size() > 0) {
							// Only the first result record is inspected; its ERROR text becomes
							// the message shown to the user.
							if (result.records.get(0).getField("ERROR") != null)
								throw new Exception(result.records.get(0).getField("ERROR").asString());
						}
					}
				}
			} else {
				throw new Exception("Possível erro de conexão com a internet.");
			}
			
			IwMobileApp app = IwMobileApp.m0();
			app.l();
			// Emptying the list here is what leaves nothing to resend after syncCache shows its
			// success message.
			cachedRecords = new ArrayList();
			return true;
		} catch (Exception e) {
			MessageBox.j (MessageType.ERROR, DialogOptions.OK, e.getMessage() + "\n\nErro ao realizar sincronismo. Tente novamente.");
			return false;
		}
	}
	/**
	 * Entry point for showing data: it must run before the sync or clear buttons are used, since
	 * both read cachedRecords.
	 */
	public void setRecords(ArrayList<QrCodeRead> records) {
		  this.cachedRecords = records;
		  rowsByRecord = new LinkedHashMap();
			buildRows();
	}
	
	
}
