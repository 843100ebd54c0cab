/*
 * Shows the locally cached check-in and check-out entries as a list of rows, and lets the user
 * send them to the server or wipe the cache. setEntries must run before either button is used,
 * because it supplies the entry list and the entry-to-row map that rebuildEntryList fills and
 * syncPendingEntries reads. A sync removes the row of each entry that was sent and adds an error
 * line to each one that failed. It then clears local data and writes only the failed entries back,
 * so the list and the cache both keep what is still pending.
 */
package app.admission;

import api.ApiClient;
import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceException;
import app.model.CheckinEntry;
import app.model.CheckoutEntry;
import com.iw.mobile.IwMobileApp;
import com.iw.mobile.OfflineCache;
import events.ActionEvent;
import events.ActionListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class CacheSyncPanel extends BaseScreen {
	private ui.Panel listPanel;
	private ui.Panel entryListPanel;
	private final app.pdf.StyledButton syncButton;
	private final app.pdf.StyledButton deleteButton;
	/**
	 * Holds CheckinEntry and CheckoutEntry objects; anything that is not a CheckinEntry is cast to
	 * CheckoutEntry, so other types would fail at the cast.
	 */
	private ArrayList<Object> entries;
	/**
	 * Maps each entry object to its row panel so sync can remove or annotate that row; a new map
	 * is created on every setEntries call.
	 */
	private LinkedHashMap rowByEntry;
	private api.Session2 session;
    public final int unsetIndex = -1;
    private int selectedIndex = unsetIndex;
 
	/**
	 * Only the layout is built here; the list area stays empty until setEntries supplies entries.
	 * The 1x4 bar holds two buttons, so two cells stay blank.
	 */
	public CacheSyncPanel(api.Session2 session, String string) {
		this.session = session;
		setTitle(string);
		syncButton = createSyncButton();
		deleteButton = createDeleteButton();
		
		listPanel = new ui.Panel(layouts.BoxLayout.createDefault());
		listPanel.setOpaque(true);
		listPanel.setVisible(true);
		
		ui.Panel buttonsPanel = new ui.Panel(new layouts.BorderLayout());
		ui.Panel buttonBarPanel = new ui.Panel(new layouts.GridLayout(1, 4));
		
		buttonBarPanel.append(syncButton);
		buttonBarPanel.append(deleteButton);
		
		buttonsPanel.addAt("Center", buttonBarPanel);
		
		// set layout
		setLayout(new layouts.BorderLayout());		
		addAt("Center", listPanel);
		addAt("South", buttonsPanel);
	}
	
	/**
	 * Pressing this button only opens the confirmation in confirmClearCache; nothing is removed
	 * until the user answers yes.
	 */
	private app.pdf.StyledButton createDeleteButton() {
		ui.Icon buttonImage = IwMobileApp.getInstance().getResourceFor("iw02-icone-delete-on.png");
		app.pdf.StyledButton button = new app.pdf.StyledButton();
		button.setIcon(buttonImage);
		button.addActionListener(
            new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                	confirmClearCache();
                }
            }
        );
		return button;
	}

	/**
	 * The sync icon is scaled to 50 before use; the click runs the whole upload in
	 * syncPendingEntries.
	 */
	private app.pdf.StyledButton createSyncButton() {
		ui.Icon buttonImage = IwMobileApp.getInstance().getResourceFor("iw02_icones_syncdata_128x128.png").scale(50);
		app.pdf.StyledButton button = new app.pdf.StyledButton();

		button.setIcon(buttonImage);
		button.addActionListener(
            new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                	syncPendingEntries();
                }
            }
        );
		return button;
	}
	
	/**
	 * On a yes answer, clears the local data and empties the on-screen list; any exception is
	 * shown to the user as a message dialog instead of being rethrown.
	 */
	private void confirmClearCache() {
		try {
			if (ui.Dialogs
					.showDialog(
							"Confirmar",
							"Deseja limpar o cache de registros de entrada/saída ?",
							translate("TT_Yes"), translate("TT_No"))) {
				IwMobileApp.getInstance().clearLocalData();
				ui.Dialogs.showDialog("Info", "Operação concluída", "OK", null);
				// Going through setEntries also resets rowByEntry, so no stale rows remain for
				// entries that were just cleared.
				setEntries(new ArrayList<Object>());
			}
		} catch (Exception e) {
			ui.Dialogs.showDialog("Info", e.getMessage(), "OK", null);
		}
	}
	
	/**
	 * Rebuilds every row from entries. Each row is a 6-cell grid with only cells 0 to 3 filled;
	 * cells 4 and 5 are left for the error line that sync adds. With an empty list, entryListPanel
	 * is not recreated and the list area stays blank.
	 */
	private void rebuildEntryList() {
		listPanel.removeAll();
		listPanel.revalidate();
		if (entries.size() > 0) {
			entryListPanel = new ui.Panel(new layouts.BoxLayout(2));
			Iterator it = entries.iterator();
			while (it.hasNext()) {
				String admissionNumber = "";
				String patientName = "";
				Object next = it.next();
				String entryType = "";
				// The current time is only a starting value; both branches overwrite it with the
				// entry's own timestamp.
				Date date = new Date();
				if (next instanceof CheckinEntry) {
					admissionNumber = ((CheckinEntry)next).getAdmissionNumber();
					patientName = 	((CheckinEntry)next).getPatientName();
					date.setTime(((CheckinEntry)next).getTimestamp());
					/* Entry Type */
					entryType = "Registro de Entrada";
				}
				else {
					admissionNumber = ((CheckoutEntry)next).getAdmissionNumber();
					patientName = 	((CheckoutEntry)next).getPatientName();
					date.setTime(((CheckoutEntry)next).getTimestamp());					
					/* Entry Type */
					entryType = "Registro de Saída";
				}
				// build the on-screen item
				ui.Panel itemPanel = new ui.Panel(new layouts.GridLayout(6, 1));
				ui.Component buttonEntryType = new ui.Button2(entryType);
				buttonEntryType.getStyle().setBorder(
						 ui.Font.createBorder(64, 1, 0));
				ui.Component buttonAdmissionNumber = new ui.Button2("Nro Atendimento: " + admissionNumber);
				buttonAdmissionNumber.getStyle().setBorder(
						 ui.Font.createBorder(64, 0, 0));
				ui.Component buttonPatientName = new ui.Button2("Paciente: " + patientName);
				buttonPatientName.getStyle().setBorder(
						 ui.Font.createBorder(64, 0, 0));
				ui.Component buttonDate = new ui.Button2("Data / Hora: " + IwMobileApp.getInstance().formatDateTime(date));
				buttonDate.getStyle().setBorder(
						 ui.Font.createBorder(64, 0, 0));
				// These fixed indexes 0 to 3 matter: syncPendingEntries treats a component count
				// of exactly 4 as a row with no error line yet.
				itemPanel.insert(0, buttonEntryType);
				itemPanel.insert(1, buttonAdmissionNumber);
				itemPanel.insert(2, buttonPatientName);
				itemPanel.insert(3, buttonDate);
				// add it to the output list
				entryListPanel.attach(itemPanel);
				// The entry object itself is the key, so sync must look rows up with the same
				// instances that are in entries.
				rowByEntry.put(next, itemPanel);
			}
			entryListPanel.setScrollableX(false);
			listPanel.attach(entryListPanel);
		}
		getScreen().refresh();
	}
	
	/**
	 * Unlike rebuildEntryList, this reattaches the existing entryListPanel without rebuilding
	 * rows, so the error lines added during sync stay visible. It relies on entryListPanel having
	 * been built earlier whenever entries is not empty.
	 */
	private void refreshView() {
		listPanel.removeAll();
		listPanel.revalidate();
		if (entries.size() > 0) {
			entryListPanel.setScrollableX(false);
			listPanel.attach(entryListPanel);
		}
		getScreen().refresh();
	}
	
	/**
	 * Sends entries in list order. Check-ins sent in this run record their server ID by admission
	 * number, so a later check-out with ID -1 can use it. For example, check-in A1 returns ID 57,
	 * and a later check-out A1 is sent with 57. A check-out that comes before its check-in, or
	 * that has no ID, is kept as pending.
	 */
	private void syncPendingEntries() {
		ApiClient service = IwMobileApp.getInstance().getActiveService();
		Iterator it = entries.iterator();
		ArrayList<Object> failedEntries = new ArrayList<Object>();
		HashMap checkinMap = new HashMap();
		while (it.hasNext()) {
			Object next = it.next();
			try {
				if (next instanceof app.model.CheckinEntry) {
					Date date = new Date();
					date.setTime(((CheckinEntry)next).getTimestamp());
					long entryId = -1;
	
					Map<String, api.RecordSet> responseTab = null;
					// A non-empty contingency code selects publishRecord, which also passes the
					// code; otherwise createRecord is used.
					if (((CheckinEntry)next).getContingencyCode() != null &&
							((CheckinEntry)next).getContingencyCode().length() > 0) {
						responseTab = service.publishRecord(((CheckinEntry)next).getAdmissionNumber(), 
							 ((CheckinEntry)next).getUserId(), 
							 ((CheckinEntry)next).getServiceCode(),
							 ((CheckinEntry)next).getSectorCode(),
							 ((CheckinEntry)next).getLatitude(), -1, date, ((CheckinEntry)next).getContingencyCode());						
					}
					else {
						responseTab = service.createRecord(((CheckinEntry)next).getAdmissionNumber(), 
							 ((CheckinEntry)next).getUserId(), 
							 ((CheckinEntry)next).getServiceCode(),
							 ((CheckinEntry)next).getSectorCode(),
							 ((CheckinEntry)next).getLatitude(), -1, date);						
					}
					// A null response map is treated as a failure by throwing, so the entry goes
					// through the error path below and stays pending.
					if (responseTab != null) {
						RecordSet responseSet = (RecordSet)responseTab.get("rsProfCheckinResponse");
						// The ID is read from the first record of rsProfCheckinResponse. If that
						// set is missing or empty, entryId stays -1, yet the check-in still counts
						// as sent and -1 is stored for its admission number.
						if (responseSet != null && responseSet.records.size() > 0) {
							entryId = 
						 		((Long)((Record)responseSet.records.get(0)).getField(
						 				"ID").getValue()).longValue();
						 	String contDesc = "";
							contDesc = ((CheckinEntry)next).getContingencyDescription();
							// The description update needs both a non-empty code and a non-empty
							// description. updateContingency only prints its errors, so a failed
							// update never marks the check-in as failed.
							if (((CheckinEntry)next).getContingencyCode() != null &&
									((CheckinEntry)next).getContingencyCode().length() > 0 &&
									contDesc != null && contDesc.length() > 0) {
								updateContingency(entryId, contDesc);
							}
						 	
						}
						// A second check-in with the same admission number overwrites the earlier
						// one, so later check-outs use the newest ID.
						checkinMap.put(((app.model.CheckinEntry)next).getAdmissionNumber(), new Long(entryId));
					}
					else {
						throw(new Exception("Erro ao executar a operação. Tente novamente"));
					}
				}
				else {
					long entryId = ((CheckoutEntry)next).getEntryId();
					String admissionNumber = ((CheckoutEntry)next).getAdmissionNumber();
					// The map is consulted only when the check-out has no ID of its own. If the
					// stored value is -1 (see above), the ID stays -1 and the entry is skipped.
					if (entryId == -1 && 
							checkinMap.size() > 0 &&
							checkinMap.containsKey(admissionNumber)) {
						entryId = ((Long)checkinMap.get(admissionNumber)).longValue();
						((CheckoutEntry)next).setEntryId(entryId);
					}
					// The ID written by setEntryId above is what getEntryId passes to createOrder.
					if (entryId != -1) {
						Date date = new Date();
						date.setTime(((CheckoutEntry)next).getTimestamp());
						Map<String, RecordSet> responseSet = 
								service.createOrder(
										 ((CheckoutEntry)next).getEntryId(), 
										 ((CheckoutEntry)next).getUnitCode(), 
										 ((CheckoutEntry)next).getProfessionalName(),
										((CheckoutEntry)next).getLatitude(), 
										-1,
										date);
						if (responseSet == null) {
							throw(new Exception("Erro ao executar a operação. Tente novamente"));
						}
					}
					else {
						// Skipped with no id: the row stays, and the entry is kept so it is
						// re-cached below.
						failedEntries.add(next);
						continue;
					}
				}
				// Only entries that were sent reach this point; their rows leave both the panel
				// and the map, so the failed rows are the only ones left.
				entryListPanel.remove((ui.Panel)rowByEntry.get(next));
				rowByEntry.remove(next);
			}catch (Exception e) {
				// The exception message is the default text. A ServiceException whose first
				// response record has an IwCareErrorMsg field shows that server text instead.
				String excLabel = e.getMessage();
				if (e instanceof ServiceException) {
					RecordSet response = ((ServiceException)e).getResponse();
					if (response != null 
							&& ((RecordSet)response).records.size() > 0
							&& ((Record)((RecordSet)response).records.get(0)).getField("IwCareErrorMsg") != null) {
						excLabel = ((Record)((RecordSet)response).records.get(0)).getField("IwCareErrorMsg").getStringValue();
					}
				}
				ui.Button2 buttonInfo = new ui.Button2("Erro: " + excLabel);
				buttonInfo.getStyle().setBorder(
						 ui.Font.createBorder(64, 0, 0));
				
				// On the first failure, an error line and an empty filler are added at cells 4 and
				// 5. If the row already has them from an earlier sync, only the error text is
				// replaced.
				if (((ui.Panel)rowByEntry.get(next)).getComponentCount() == 4) {
					((ui.Panel)rowByEntry.get(next)).insert(4, buttonInfo);
					((ui.Panel)rowByEntry.get(next)).insert(5, new ui.Button2(""));
				}
				else {
					((ui.Button2)((ui.Panel)rowByEntry.get(next)).getComponent(4)).setText(buttonInfo.getText());
				}
				// Failed entries keep their rows and are cached again below.
				failedEntries.add(next);
			}
		}
		
		// Clears all local data and writes back only the failed entries. Check-ins are stored with
		// ID -1, and check-outs keep any ID filled in above. Exceptions here are ignored, and
		// entries is still replaced afterwards.
		try {
			IwMobileApp.getInstance().clearLocalData();
			OfflineCache cache = OfflineCache.getInstance();
			it = failedEntries.iterator();
			while (it.hasNext()) {
				Object next = it.next();
				String contDesc = "";
				if (next instanceof CheckinEntry) {
					Date date = new Date();
					date.setTime(((CheckinEntry)next).getTimestamp());
					if (((CheckinEntry)next).getContingencyCode() != null &&
							((CheckinEntry)next).getContingencyCode().length() > 0) {
						contDesc = ((CheckinEntry)next).getContingencyDescription();
					 	cache.addCheckinWithNotes(-1, date.getTime(),  ((CheckinEntry)next).getAdmissionNumber(), 
					 				((CheckinEntry)next).getUserId(), 
					 				((CheckinEntry)next).getServiceCode(), 
					 				((CheckinEntry)next).getSectorCode(), 
					 				((CheckinEntry)next).getLatitude(), 
					 				((CheckinEntry)next).getPatientName(), 
					 				((CheckinEntry)next).getContingencyCode(), 
					 				contDesc);
					}
					else {
					 	cache.addCheckinWithoutNotes(-1, date.getTime(),  ((CheckinEntry)next).getAdmissionNumber(), 
				 				((CheckinEntry)next).getUserId(), 
				 				((CheckinEntry)next).getServiceCode(), 
				 				((CheckinEntry)next).getSectorCode(), 
				 				((CheckinEntry)next).getLatitude(), 
				 				((CheckinEntry)next).getPatientName());
					}
					
				}
				else {
					 Date date = new Date();
					 date.setTime(((CheckoutEntry)next).getTimestamp());
					 cache.addCheckoutEntry(((CheckoutEntry)next).getEntryId(), date.getTime(), 
							 ((CheckoutEntry)next).getAdmissionNumber(), 
							 ((CheckoutEntry)next).getUnitCode(), 
							 ((CheckoutEntry)next).getProfessionalName(),
							 ((CheckoutEntry)next).getLatitude(),
							 ((CheckoutEntry)next).getPatientName());
				}
			}
		} catch (Exception e) {
		}
		
		// From here on, entries and rowByEntry both cover only the entries that are still pending.
		entries = failedEntries;
		refreshView();
	}

	/**
	 * Posts an UpdRecord on table CAPADMPROFCHECKIN with a single record holding the flag _NewRow
	 * set to 0, the check-in ID and its contingency description. Any failure is only printed to
	 * standard output.
	 */
	private void updateContingency(Long entryId, String contingencyDesc) {
		try {
			RecordSet rsis = new RecordSet();
			DataField field = new DataField("_NewRow", 
	 				"Integer", Integer.valueOf(0));
			DataField fieldID = new DataField("ID",
	 				"Long", entryId);
			DataField fieldProfCod = new DataField("CHECKINCONTINGDESC",
	 				"String", contingencyDesc);
			
			Record record = new Record();
			record.addField(field);
			record.addField(fieldID);
			record.addField(fieldProfCod);
			 	
			rsis.add(record);
			
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("TableName", "CAPADMPROFCHECKIN");
			params.put("rsInput", rsis);
			IwMobileApp.getInstance().getActiveService().postRequest("BOSetDpcExec",
					"MtsSetExeDpcTable",
					"UpdRecord",
					params);
		}catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}
	
	/**
	 * Replaces the list, starts a fresh row map and rebuilds every row; this call must come before
	 * any sync, which depends on both the list and the map.
	 */
	public void setEntries(ArrayList<Object> tempArray) {
		entries = tempArray;
		rowByEntry = new LinkedHashMap();
		rebuildEntryList();
	}
}
