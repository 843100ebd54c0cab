/*
 * Dialog that collects a date and comments for adding, suspending or changing a prescription item.
 * System parameters decide whether it also asks for a classification, and the operation code and
 * sensitivity decide whether it asks for an edition justification. The constructor picks the title
 * and the justification rule, then seeds a default date into the shared FieldFormat state. It
 * builds the layout last. The field listeners and confirm write the user's choices into that
 * state. confirm checks the required fields and the date range and sets confirmed only when all
 * checks pass. Callers then read confirmed and the state through isConfirmed, getState or their
 * aliases.
 */
package app.prescription2;

import api.DataField;
import api.Session2;
import app.admission.BaseScreen;
import app.format.DateFormatter2;
import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.ComponentFactory2;
import app.model.DialogOptions;
import app.model.FormContainer;
import app.model.FormListener;
import app.model.FormPanel;
import app.model.MessageBox;
import app.model.MessageType;
import app.model.SettingsPanel;
import app.pdf.DateTimeInput;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class PrescriptionJustificationDialog extends BaseScreen {

	private ComponentFactory2 fieldFactory = new ComponentFactory2();
	
	private FieldFormat state = new FieldFormat();
	private HashMap classifications = null; 
	
	private SettingsPanel commentsField = null;
	private FormPanel classificationField = null;
	private FormPanel editionJustificationField = null;
	private DateTimeInput dateField = null;
	private Session2 context;
	private FormConfig item;
	private boolean justificationRequired = false;
	private boolean confirmed = false;
	
	
	public  PrescriptionJustificationDialog(Session2 context, FormConfig item, int SCITEMOPERATION, boolean sensitive) {
		
		this.context = context;
		this.item = item;
		String title = "info: "; 
		String paramenter  =  CacheManager.getSystemParameter(context, "CAP_PRESC_EDT_JUST", ".");
		
		// Code 4 only sets the title. Codes 1 and 3 also require a justification when the item is
		// sensitive and CAP_PRESC_EDT_JUST is "1". Any other code keeps the bare "info: " title
		// and needs no justification.
		switch (SCITEMOPERATION)
		{
			case 4:
				title = title + "Adição do Item" ;
				break;
			case 1:
				justificationRequired = sensitive && "1".equals(paramenter);
				title = title + "Suspensão do Item";
				break;
			case 3:
				justificationRequired = sensitive && "1".equals(paramenter);
				title = title + "Alteração do Item";
				break;
		}
		
		state.setMaxLength(SCITEMOPERATION);
		Bb(title);

		Date oStartDate = (Date) item.getValue("STARTDATE");
		Date oEndDate = (Date) item.getValue("ENDDATE");
		// The default date is now plus five minutes. If that falls outside the item's start to end
		// range, the date returned by getDefaultDate is moved in place to the start. Example:
		// start 08:00, end 20:00, now 19:58 gives 20:03, which is after the end, so 08:00 is used.
		Calendar cal = ComponentFactory.getCalendar();
		cal.add(Calendar.MINUTE,5);
		state.setDefaultDate(cal.getTime());
		
		Date pDate = state.getDefaultDate();
		if (pDate.getTime()  < oStartDate.getTime() || pDate.getTime() > oEndDate.getTime()) {
			pDate.setTime(oStartDate.getTime());
		}
		
		// buildLayout must come after the lines above, because it reads justificationRequired and
		// the default date.
		buildLayout();
	}
	
	private ui.Button buildCloseButton() {
		
		ui.Button button;
		button =fieldFactory.createLabel(translate("TT_Close"));		
		button.t(UnchangedSelectionListener.create(this));
		return button;
	}
	
	private ui.Button buildOkButton() {
		
		ui.Button button;
		// This reads commentsField, so it only works after buildCommentsField has run. buildLayout
		// keeps that order.
		state.setMask(commentsField.getText());
		button =fieldFactory.createLabel(translate("TT_OK"));			
		button.t(DeleteListener.create(this));
		return button;
	}
		
	private void buildLayout() {

		// Fields are added in this order: the date, then the classification when
		// CAP_PRESC_COMPL_CLASSIF is "1", then the comments, then the justification when required.
		// The OK and Close buttons go in the south area.
		V8(new layouts.BorderLayout());
		
		ui.Panel mainPanel = new ui.Panel();
		mainPanel.V8(new layouts.BoxLayout(2));
		mainPanel.b9(true);
		mainPanel.d7(buildDateField(state.getDefaultDate()));

		if (CacheManager.getSystemParameter(context, "CAP_PRESC_COMPL_CLASSIF", "0").equals("1")) {
			mainPanel.d7(buildClassificationField());
		}
		
		mainPanel.d7(buildCommentsField());
		
		if (justificationRequired) {
			mainPanel.d7(buildJustificationField());
		}
		
		ui.Panel panelButtons = new ui.Panel(new layouts.FlowLayout(4));
		panelButtons.d7(buildOkButton());
		panelButtons.d7(buildCloseButton());

		e7("Center", mainPanel);
		e7("South", panelButtons);
	}
	
	// Called by the close button handler
	static void access$500(PrescriptionJustificationDialog dialog, events.ActionEvent event) {
		dialog.E9();
	}
	
	/**
	 * Each failed check shows a message and returns, so confirmed stays false and the dialog stays
	 * open.
	 */
	final void confirm(events.ActionEvent event) {

		Date currentTime = new Date();
		Date oStartDate = (Date) item.getValue("STARTDATE");
		Date oEndDate = (Date) item.getValue("ENDDATE");

		boolean classificationRequired = CacheManager.getSystemParameter(context, "CAP_PRESC_COMPL_CLASSIF", "0").equals("1");
		Date pTime = dateField.getDateTime();

		DateFormatter2 formatter = new DateFormatter2("dd/MM/yyyy HH:mm");
		String time1 = pTime == null ? null : formatter.format(pTime);
		String time2 = formatter.format(oStartDate);

		// When the chosen time and the item start format to the same minute, pTime is set to the
		// exact start. Example: start 10:30:45 and chosen 10:30:00 both format as 10:30, so pTime
		// becomes 10:30:45 and no longer fails the lower bound by 45 seconds.
		if (time1 != null && time1.equals(time2))
			pTime.setTime(oStartDate.getTime());
		
		state.setDefaultDate(pTime);
		String justification = commentsField.getText();
		// A null comment counts as empty. The comment is trimmed before it is stored as the mask,
		// which is read back for the emptiness check.
		justification = justification == null ? "" : justification.trim();
		state.setMask(justification);
		
		String commentary = state.getMask();
		Integer classif = state.getSelectedIndex();
		Integer justif = state.getCategory();
		
		// A negative index, such as the -1 the classification listener stores for a value that is
		// not in the list, counts as missing only when classification is required.
		boolean classifMissing = classificationRequired && classif.intValue() < 0; 
		
		if (pTime == null || commentary.length() == 0 || classifMissing
				|| (justificationRequired && justif == null)) {
			
			// The message names the fields that the current parameters require. When only the
			// justification is required, the date-and-comments message is shown.
			if (classificationRequired && justificationRequired) {
				MessageBox.showText(MessageType.ATTENTION, 
						DialogOptions.OK, "Campos data, classificação, comentários e justificativa são obrigatórios");
			} else if (classificationRequired) {
				MessageBox.showText(MessageType.ATTENTION, 
						DialogOptions.OK, "Campos data, classificação e comentários são obrigatórios");
			} else {
				MessageBox.showText(MessageType.ATTENTION, 
						DialogOptions.OK, "Campos data e comentários são obrigatórios");
			}			
			return;
		}
		
		// Milliseconds are dropped from the start before the range checks.
		Calendar s = Calendar.getInstance();
		s.setTime(oStartDate);
		s.set(Calendar.MILLISECOND, 0);
		oStartDate = s.getTime();
		
		// A new item accepts any time from start to end. An existing item's lower bound is the
		// later of now and the start. Example: an existing item that started yesterday, checked at
		// 14:00, rejects 13:00.
		if (item.isNew()) {
			if (pTime.getTime() < oStartDate.getTime() || pTime.getTime() > oEndDate.getTime()) {
				String v[] = 
				{ComponentFactory.formatDate(oStartDate), ComponentFactory.formatDate(oEndDate)};
				
				MessageBox.showMessage(MessageType.ATTENTION, DialogOptions.OK, 6859, v);
				
				return;
			}			
		} else {
			
			if (currentTime.getTime() < oStartDate.getTime())
				currentTime.setTime(oStartDate.getTime());			
			
			if (pTime.getTime() < currentTime.getTime() || pTime.getTime() > oEndDate.getTime()) {
				
				String v[] = 
				{ComponentFactory.formatDate(currentTime), ComponentFactory.formatDate(oEndDate)};
				
				MessageBox.showMessage(MessageType.ATTENTION, DialogOptions.OK, 6859, v);
				return;
			}			
		}

		confirmed = true;				
		E9(); // close window
	}
	
	protected ui.Panel buildClassificationField() {
		
		// Classification
		ArrayList<String> classifs = new ArrayList<>();
		classifications = CacheManager.getConstants(this.context, "K_CAP_PRESC_COMPL_CLASSIF", true);
		Set set = classifications.entrySet();
		Iterator it = set.iterator();
		while (it.hasNext()) {
			Map.Entry obj = (Map.Entry)it.next();
			classifs.add((String) obj.getValue());
		}
		DataField fc1 = new DataField("CLASSIF", "Integer", null);
		ui.Panel comb = classificationField = fieldFactory.createEntryFormWithText(this.context, "Classificação Motivo", fc1, "K_CAP_PRESC_COMPL_CLASSIF", false);
		// A value not in the list clears the comments and sets the index to -1. A clean selection
		// copies its text into the comments and the mask and stores its value, parsed as an
		// integer, as the index. A non-numeric value makes parseInt throw NumberFormatException.
		classificationField.addListener(new FormListener() {

			@Override
			public void valueChanged(FormContainer comp) {
				FormPanel container = (FormPanel) comp;
				FormPanel panel = container;
				if (panel.isSelected()) { // value not in list
					commentsField.setText("");
					state.setSelectedIndex(-1);
				} else if (!panel.isDirty()) {
					commentsField.setText(panel.getText());
					String current = (String) panel.getValue();
					int idx = Integer.parseInt(current);
					state.setSelectedIndex(idx);
					state.setMask(panel.getText());
				}
			}
		});
		return comb;
		
	}

	protected ui.Panel buildJustificationField() {
		DataField fc2 = new DataField("EDITIONJUST", "Integer", null);
		String translation = CacheManager.translate(context, "ANTIMICROBIAL JUST OPTIONS");
		ui.Panel comb = editionJustificationField =
				fieldFactory.createEntryFormWithText(this.context, translation, fc2, "K_CAP_PRESC_EDT_JUST", true);
		// A value not in the list sets the category to null, which confirm treats as missing when
		// a justification is required. Otherwise the value is parsed into the category, and
		// parseInt throws on non-numeric text.
		editionJustificationField.addListener(new FormListener() {
			@Override
			public void valueChanged(FormContainer comp) {
				FormPanel container = (FormPanel) comp;
				FormPanel panel = container;
				if (panel.isSelected()) { // value not in list
					state.setCategory(null);
				} else if (!panel.isDirty()) {
					String current = (String) panel.getValue();
					int idx = Integer.parseInt(current);
					state.setCategory(Integer.valueOf(idx));
				}
			}
		});
		return comb;
	}
	
	protected ui.Panel buildDateField(Date p1) {
		// The date field starts at the default date computed in the constructor.
		dateField = fieldFactory.createDateLabelWithType("Data:", p1, 0);
		return dateField;
	}

	protected ui.Panel buildCommentsField() {
		commentsField = fieldFactory.createEditFieldNoAttr("Comentários", null, true);
		return commentsField;
	}
	/**
	 * Once confirmed is true, the state holds the chosen date, the comment text, the
	 * classification index and the justification category.
	 */
	public FieldFormat getState() {
		return state;
	}
	public boolean isConfirmed() {
		return confirmed;
	}

	// The names the callers use (item window, editor's element time).
	public boolean isAccepted() { return isConfirmed(); }

	/**
	 * getSelection and getFieldFormat both return the same state object as getState.
	 */
	public FieldFormat getSelection() { return getState(); }

	public FieldFormat getFieldFormat() { return getState(); }
}
