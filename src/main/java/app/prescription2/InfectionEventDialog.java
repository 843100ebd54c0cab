/*
 * Dialog of action buttons for one medicament row, selectedEvent, of a prescription, letting the
 * user create, pick, edit, link, unlink or delete an infection event for it. Each button is built
 * by a create method, styled once by its performAction and bound to one handler method here, and
 * handlers close the dialog when their change succeeds. Server changes go as record sets to
 * ComponentFactory methods naming CAPINFECTEVENTMED or CAPINFECTEVENT, each followed by a
 * ComponentFactory.q0 call with descriptive text. The caller shares medicineEvents and eventsById,
 * may find selectedEvent changed or removed from medicineEvents, and reads isDataChanged and
 * isAssociated afterwards.
 */
package app.prescription2;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceException;
import api.Session2;
import app.admission.BaseScreen;
import app.format.DateFormatter2;
import app.model.ComponentFactory;
import app.model.ComponentFactory2;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.model.SelectionDialog;
import app.pdf.StyledButton;
import com.iw.mobile.ColorPalette;
import graphics.Colors;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class InfectionEventDialog extends BaseScreen {
	
	private ComponentFactory2 buttonFactory = new ComponentFactory2();
	/**
	 * Read by the inner EventButton constructor, so every event button here gets padding 80,
	 * margin 5 and an icon sized by 110.
	 */
	private final int paddingX = 80, paddingY = 80, marginX = 5, marginY = 5, buttonWidth = 110;
	/**
	 * Outcome flags for the caller; associateEvent sets associated on both of its paths, while the
	 * handlers raise or clear dataChanged.
	 */
	private boolean dataChanged = false, associated = false;
	private Session2 session;
	private Long prescriptionId;
	/**
	 * Package-private because the button subclasses read it in performAction; removeEvent(true)
	 * changes it in place.
	 */
	InfectionEventRecord selectedEvent;
	/**
	 * Shared with the caller; associateEvent removes selectedEvent from it when another row
	 * already holds the same medicament and event pair.
	 */
	private ArrayList<InfectionEventRecord> medicineEvents;
	/**
	 * Entries keyed by event id; associateEvent keeps only those of prescriptionId to build its
	 * selection list.
	 */
	private HashMap<Long, AntimicrobialEntry> eventsById;
	
	public InfectionEventDialog(Session2 session, Long prescriptionId, InfectionEventRecord selectedEvent, ArrayList<InfectionEventRecord> medicineEvents, HashMap<Long, AntimicrobialEntry> eventsById){
		super("Edição Evento CCID");
		
		this.session = session;
		// Assigned before the buttons are built because their performAction reads selectedEvent; a
		// null here would throw during construction.
		this.selectedEvent = selectedEvent;
		this.prescriptionId = prescriptionId;
		this.eventsById = eventsById;
		this.medicineEvents = medicineEvents;
		
		this.V8(new layouts.GridLayout(1, 1));
		// Buttons are stacked in this order, with a blank Button2 as a spacer before Close.
		i7(
			layouts.BoxLayout.n(
					createNewEventButton(), createEditEventButton(), createAssociateButton(), createDissociateButton(), createDeleteEventButton(), createDeleteMedicineButton(),
					new ui.Button2(" "), createCloseButton()
			)
		);
	}
	/**
	 * Links the selected medicament to the given event id, or to one the user picks when id is
	 * null. Any exception is shown in a message box and leaves the dialog open.
	 */
	final void associateEvent(Long id) {
		try {
			Long eventId = id;
			
			if(eventId == null){
				//list the events of this prescription
				HashMap<Object, String> currentEvents = new HashMap<Object, String>();
				
				for(Long lId : eventsById.keySet()) {
					AntimicrobialEntry am = eventsById.get(lId);
					
					// Only entries of this dialog's prescription are offered; a null
					// prescriptionId throws here and ends in the generic catch.
					if(!prescriptionId.equals(am.getPrescriptionId()))
						continue;
					
					Date adminDate = am.getStartDate();
					String sAdminDate = new DateFormatter2("dd/MM/yyyy HH:mm").c(adminDate);
					
					// Keys stay the Long ids; each label is the site name followed by the start
					// date, formatted dd/MM/yyyy HH:mm, in parentheses.
					currentEvents.put(lId, am.getSiteName() + " (" + sAdminDate + ")");
				}
				
				// With nothing to offer, the user is told to create a new event; no flag changes
				// and the dialog stays open.
				if(currentEvents.size() == 0){
					MessageBox.j(MessageType.ATTENTION, DialogOptions.OK, "Não há evento/sítios criados para essa prescrição, escolha a opção: Novo Evento CCID");
					return;
				}
				
				SelectionDialog dlg = new SelectionDialog(session, "Selecione Evento/Sítio", currentEvents, null, null, false, null, true);
				dlg.Ib();
				
				// A cancelled selection returns with the flags untouched and the dialog still
				// open.
				if(dlg.isClosed())
					return;
				
				// The chosen key comes back as an Object; parsing its string form round-trips the
				// Long keys put in above.
				eventId = Long.parseLong(dlg.getSelected().toString());
			}
			
			//if another entry already links this medicament to #eventId, the selected entry is dropped locally
			//else the association is inserted
			
			boolean isDissociate = false;
			
			Long medicamentId = selectedEvent.getMedicamentId();
			
		    Iterator<InfectionEventRecord> it = medicineEvents.iterator();
		    while(it.hasNext()) {
		    	InfectionEventRecord ieRec = it.next();
		    	// Identity check: only the selected row itself is skipped, so another row with
		    	// equal content is still compared.
		    	if (selectedEvent == ieRec)
		    		continue;
		    	
	    		Long medicamentId2 = ieRec.getMedicamentId();
	    		Long eventId2 = ieRec.getInfectEventId();
				
	    		// Example: the selected row has medicament 7, and another row has medicament 7
	    		// with event 12; picking event 12 matches here. A null medicamentId throws and
	    		// ends in the catch.
	    		if (medicamentId.equals(medicamentId2) && eventId.equals(eventId2)) {
	    			
	    			isDissociate = true;
	        		//local change only - update association medicament/event
		    		break;
		    	}
		    }
		    
		    if (isDissociate) {
		    	// Duplicate link: the selected row leaves the shared list and nothing goes to the
		    	// server, so dataChanged is cleared.
		    	medicineEvents.remove(selectedEvent);
		    	
		    	dataChanged = false;
		    	associated = true;
			    this.closeDialog();
		    } else {
		    	associated = true;
		    	
		    	// save server change
				RecordSet dataSet = new RecordSet();
				Record r = new Record();
				dataSet.a(r);
				
				// ID is null and _NEWROW is 1 while _KEYNAME names ID; the record carries the
				// chosen event id and the medicament id.
				r.a(new DataField("ID", "Long", null));
				
				r.a(new DataField("IDINFECTEVENT", "Long", eventId));
				r.a(new DataField("SCMEDICAMENT", "Long", selectedEvent.getMedicamentId()));
				r.a(new DataField("_KEYNAME", "String", "ID"));
				r.a(new DataField("_NEWROW", "Integer", 1));
				
				// If this throws, associated is already true but dataChanged keeps its old value
				// and the dialog stays open.
				ComponentFactory.o0(session, "CAPINFECTEVENTMED", dataSet);

				dataChanged = true;
				String text = "Evento (CCID) = " + eventId + "\n";
				text += "\nMedicamentos x Evento (CCID) " + selectedEvent.getMedicamentId() + " - " + selectedEvent.getMedicamentName();
				// Reached only after the o0 call returns; the text lists the event id and the
				// medicament id and name.
				ComponentFactory.q0(session, 48, 3, session.getAdmissionId(), text);
				this.closeDialog();
		    }
		} catch (ServiceException e) {
			// Service errors are shown through ComponentFactory.u; any other failure, such as a
			// parse error at the selection step, shows getMessage.
			MessageBox.j(MessageType.ERROR, DialogOptions.OK,"CCID Associação: " + ComponentFactory.u(e.a()));
		} catch (Exception e) {
			MessageBox.j(MessageType.ERROR, DialogOptions.OK,"CCID Associação: " + e.getMessage());
		}
	}
	/**
	 * Inner rather than static, so it reads the dialog's margins and buttonWidth; subclasses in
	 * their own files build it through d.super. The title gets two spaces on each side, and the J7
	 * override adds the same padding to text passed later.
	 */
	class EventButton extends StyledButton {
		public EventButton(String title, ui.Icon icon){
			super("  " + title + "  ", icon.c0(buttonWidth));
			l1().l0(1);
			l1().d1(marginX, marginY, paddingX, paddingY);
			l1().K0(styles.Border.E(1, 0));
		}
		
		public void J7(String t){
			super.J7("  " + t + "  ");
		}
		
		/**
		 * Empty default; each subclass overrides it with its own styling.
		 */
		public void performAction(){}
	}
	/**
	 * Every create method follows the same steps: style, placeholder label Editar, J7 text,
	 * handler via t, then one performAction call. Nothing in this class calls performAction again,
	 * so a button's state reflects selectedEvent as it was when the dialog opened.
	 */
	private EventButton createNewEventButton() {
		styles.Style style = styles.StyleFactory.j().g("Button");
		style.C0(ColorPalette.colorDarkGreenAlt);
		style.Q0(ColorPalette.colorDarkGreenAlt);
		NewEventButton button = new NewEventButton(this, "Editar", ui.IconFactory.m0('\ue878', style));
		button.J7("Novo Evento CCID");

		button.t(e -> chooseEvent());
		
		button.performAction();
		return button;
	}
	private EventButton createAssociateButton() {
		styles.Style style = styles.StyleFactory.j().g("Button");
		style.C0(ColorPalette.colorDarkGreenAlt);
		style.Q0(ColorPalette.colorDarkGreenAlt);
		AssociateButton button = new AssociateButton(this, "Editar", ui.IconFactory.m0('\ue157', style));
		button.J7("Associar");
		// Passing null makes associateEvent show the selection list.
		button.t(e -> associateEvent(null));
		button.performAction();
		return button;
	}
	private EventButton createDeleteEventButton() {
		styles.Style style = styles.StyleFactory.j().g("Button");
		style.C0(ColorPalette.colorDarkGreenAlt);
		style.Q0(ColorPalette.colorDarkGreenAlt);
		DeleteEventButton button = new DeleteEventButton(this, "Editar", ui.IconFactory.m0('\ue872', style));
		button.J7("Excluir Evento CCID");
		// Deletes the event record and its medicament links, not only this row's link.
		button.t(e -> deleteMedicineEvent());
		button.performAction();
		return button;
	}
	private EventButton createDeleteMedicineButton() {
		styles.Style style = styles.StyleFactory.j().g("Button");
		style.C0(ColorPalette.colorDarkGreenAlt);
		style.Q0(ColorPalette.colorDarkGreenAlt);
		DeleteMedicineEventButton button = new DeleteMedicineEventButton(this, "Editar", ui.IconFactory.m0('\ue872', style));
		button.J7("Excluir Medic/Evento");
		// false: unlinks only, and marks the data as changed.
		button.t(e -> removeEvent(false));
		button.performAction();
		return button;
	}
	private EventButton createEditEventButton() {
		styles.Style style = styles.StyleFactory.j().g("Button");
		style.C0(ColorPalette.colorDarkGreenAlt);
		style.Q0(ColorPalette.colorDarkGreenAlt);
		EditEventButton button = new EditEventButton(this, "Editar", ui.IconFactory.m0('\ue878', style));
		button.J7("Editar Evento CCID");
		button.t(e -> selectSite());
		button.performAction();
		return button;
	}
	private EventButton createDissociateButton() {
		styles.Style style = styles.StyleFactory.j().g("Button");
		style.C0(ColorPalette.colorDarkGreenAlt);
		style.Q0(ColorPalette.colorDarkGreenAlt);
		DissociateButton button = new DissociateButton(this, "Editar", ui.IconFactory.m0('\ue16f', style));
		button.J7("Desassociar");
		// true: unlinks, then resets selectedEvent to a fresh entry with no link.
		button.t(e -> removeEvent(true));
		button.performAction();
		return button;
	}
	/**
	 * Acts only when the new-event dialog ends with state 0. An existing link is deleted first,
	 * and a failure there is shown and stops the new link. If getEventId returns null, associateEvent falls back to the
	 * selection list.
	 */
	final void chooseEvent(){
		NewEventDialog dlg = new NewEventDialog(session, selectedEvent);
		dlg.Ib();
		
		// Only state 0 acts; any other state leaves the dialog open with the flags unchanged.
		if(dlg.getState() == 0) {
			
			// Set before any server call, so it stays true even when unlinkMedicine fails below;
			// associateEvent may clear it again on a duplicate.
			dataChanged = true;
			
			if (dlg.isAssociated()) { //associate => exist previous association > delete old association
				// A null record id means no link row exists yet, so there is nothing to delete.
				if (selectedEvent.getRecordId() != null) {
					//delete old association
					try {
						unlinkMedicine();
					} catch (ServiceException e) {
						MessageBox.j(MessageType.ERROR, DialogOptions.OK,"CCID Associação: " + ComponentFactory.u(e.a()));
						return;
					}
				}
				
				associateEvent(dlg.getEventId());
			} else {
				this.closeDialog();
			}
		}
	}
	private ui.Button createCloseButton() {
		ui.Button button = buttonFactory.createLabel(translate("TT_Close"));
		button.t(e -> closeDialog());
		return button;
	}
	/**
	 * Called from each button's performAction; the colour is black when n3 returns true, otherwise
	 * light grey.
	 */
	final void applyButtonStyle(EventButton button){
		button.l1().Q0(button.n3() ? Colors.black : Colors.lightGray);
	}

	final void deleteMedicineEvent() {
		// Nothing happens unless the user confirms the 6003 prompt.
		if(MessageBox.h(MessageType.CONFIRMATION, DialogOptions.YES_NO, 6003)){
			try {
				
				RecordSet dataSet = new RecordSet();
				Record r = new Record();
				r.a(new DataField("IDINFECTEVENT", "Long", selectedEvent.getInfectEventId()));
				r.a(new DataField("_KEYNAME", "String", "ID"));
				r.a(new DataField("_NEWROW", "Integer", 0));
				dataSet.a(r);
				// The link record goes before the event record; if this call throws, the second is
				// never sent and the dialog stays open.
				ComponentFactory.j(session, "CAPINFECTEVENTMED", dataSet);
				
				RecordSet dataSet2 = new RecordSet();
				Record r2 = new Record();
				r2.a(new DataField("ID", "Long", selectedEvent.getInfectEventId()));
				r2.a(new DataField("_KEYNAME", "String", "ID"));
				r2.a(new DataField("_NEWROW", "Integer", 0));
				dataSet2.a(r2);
				ComponentFactory.j(session, "CAPINFECTEVENT", dataSet2);
				
				//log
				String msg = "ID=" + selectedEvent.getRecordId() + " - Sítio=" + selectedEvent.getCursor().getSiteName();
				// The q0 text carries the row's record id and the site name of its cursor.
				ComponentFactory.q0(session, 48, 2, session.getAdmissionId(), msg);
				
				
				dataChanged = true;
			    this.closeDialog();
				
			} catch (ServiceException e) {
				MessageBox.j(MessageType.ERROR, DialogOptions.OK,"Exclusão de Medic/Evento: " + ComponentFactory.u(e.a()));
			}
		}
	}
	final void removeEvent(boolean allMedicines) {
		if(MessageBox.h(MessageType.CONFIRMATION, DialogOptions.YES_NO, 6003)){

			try {
				// Runs first; a ServiceException skips every local change below and keeps the
				// dialog open.
				unlinkMedicine();
				
				if (allMedicines) {
					// reset the selected entry to a new, unlinked event
					selectedEvent.getMedicamentId();
					selectedEvent.getMedicamentName();
					
					// The fresh entry carries only the admission and prescription ids, and the two
					// ids below are cleared, so the row points at no event or link record.
					AntimicrobialEntry sc = new AntimicrobialEntry(session);
					sc.setAdmissionId(session.getAdmissionId());
					sc.setPrescriptionId(prescriptionId);
					
					selectedEvent.setCursor(sc);
					selectedEvent.setInfectEventId(null);
					selectedEvent.setRecordId(null);
					
					// Cleared in this branch and set in the other; the caller reads it once the
					// dialog closes.
					dataChanged = false;
				} else {
					dataChanged = true;
				}
			    this.closeDialog();			
			} catch (ServiceException e) {
				MessageBox.j(MessageType.ERROR, DialogOptions.OK,"Exclusão de Medic/Evento: " + ComponentFactory.u(e.a()));
			}
		}
	}
	final void selectSite(){
		// Edits the selected row's event through its cursor.
		AntimicrobialEventWindow dlg = new AntimicrobialEventWindow(session, selectedEvent.getCursor());
		dlg.Ib();
		
		// Only result code 0 marks a change; the dialog closes either way.
		if(dlg.getResultCode() == 0)
			dataChanged = true;
		this.closeDialog();
	}
	/**
	 * Sends one record keyed by selectedEvent's record id with _NEWROW 0, then a q0 call. A
	 * ServiceException is not caught here, so chooseEvent and removeEvent decide how to react.
	 */
	private void unlinkMedicine() throws ServiceException {
		RecordSet dataSet = new RecordSet();
		Record r = new Record();
		
		r.a(new DataField("ID", "Long", selectedEvent.getRecordId()));
		r.a(new DataField("_KEYNAME", "String", "ID"));
		r.a(new DataField("_NEWROW", "Integer", 0));
		dataSet.a(r);
		ComponentFactory.j(session, "CAPINFECTEVENTMED", dataSet);
		
		//log
		String msg = "ID=" + selectedEvent.getRecordId() + " - Sítio=" + selectedEvent.getCursor().getSiteName();
		ComponentFactory.q0(session, 48, 5, session.getAdmissionId(), msg);
	}
    
	public boolean isAssociated(){
		return associated;
	}
	public boolean isDataChanged(){
		return dataChanged;
	}
    
}
