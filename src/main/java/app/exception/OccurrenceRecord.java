/*
 * Wraps a single occurrence row, held as record 0 of a RecordSet, and sends it to the
 * "UpdException" service. The constructor either builds a blank new row or adds control fields to
 * a loaded one. getValue and setValue then read and write that row by upper-cased column name.
 * sendRecord checks required fields, plus questionnaire fields for chosen occurrence types, stamps
 * the description, sends the row and stores the returned ID. writeOff, undoWriteOff and
 * addEvolution send partial rows through the same service and copy the sent values back into the
 * local row. Questionnaire data is loaded lazily and kept until clearCachedQuestions, and the
 * initial and current value maps feed the change log added to the description.
 */
package app.exception;

import api.DataField;
import api.RecordSet;
import api.Record;
import api.ServiceException;
import api.Session2;

import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.ComponentFactory2;
import app.model.DialogOptions;
import app.model.Form;
import app.model.MessageBox;
import app.model.MessageType;

import ui.Font;
import ui.Button2;
import ui.IconFactory;
import ui.Panel;

import components.Badge;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import layouts.BorderLayout;
import layouts.BoxLayout;

import styles.Style;
import styles.StyleFactory;

import app.admission.TextInputDialog;

import app.format.DateFormatter2;

import graphics.Colors;

import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;

public class OccurrenceRecord
{
	private Session2 context;
	private HashMap<String, Object> parameters;
	/**
	 * initialValues is filled only while null, so it keeps the first snapshot. currentValues is
	 * replaced on each setCurrentValues. sendRecord clears both after a successful send, and
	 * buildChangeLog compares them.
	 */
	private LinkedHashMap<String, String> initialValues = null, currentValues = null;
	private ComponentFactory2 panelFactory;
	/**
	 * recordSet holds the occurrence row at index 0. dynamicQuestions holds the questionnaire row
	 * built or fetched by loadDynamicQuestions and stays null until then.
	 */
	private RecordSet recordSet, cachedQuestions = null, dynamicQuestions = null;
	/**
	 * Names here are upper-case, and isRequiredField compares them exactly without changing case.
	 */
	private static final List<String> requiredFields = new ArrayList<String>();
	/**
	 * Upper-case column names mapped to the labels listed in missing-field messages. Each name in
	 * requiredFields has a label here.
	 */
	private static final HashMap<String, String> fieldLabels;
	static {
		requiredFields.add("EXCEPTIONTYPE");
		requiredFields.add("EVENTDATE");
		requiredFields.add("CONTROLLED");
		requiredFields.add("PRIORITY");
		requiredFields.add("EMERGENCY");
		requiredFields.add("DESCRIPTION");
		fieldLabels = new HashMap<String, String>();
		fieldLabels.put("PATIENTNAME", "Nome");
		fieldLabels.put("EXCEPTIONTYPE", "Tipo de Ocorrência");
		fieldLabels.put("EVENTDATE", "Data do Evento");
		fieldLabels.put("CONTROLLED", "Controle Pendência");
		fieldLabels.put("PRIORITY", "Prioridade");
		fieldLabels.put("EMERGENCY", "Emergência");
		fieldLabels.put("DESCRIPTION", "Descrição");
		fieldLabels.put("TREATMENT", "Ações Tomadas");
		fieldLabels.put("SUBJECT", "Assunto");
		fieldLabels.put("IDMONITSTAFF", "Equipe");
	}
	/**
	 * A null recordSet produces a blank new row. A non-null set must contain at least one record,
	 * because record 0 is read directly.
	 */
	public OccurrenceRecord(Session2 context, ComponentFactory2 panelFactory, RecordSet recordSet, HashMap<String, Object> parameters)
	{
		this.context = context;
		this.parameters = parameters;
		this.panelFactory = panelFactory;
		this.recordSet = recordSet;
		if (recordSet == null)
		{			
			createNewRecord();
			return;
		}
		
		// A loaded row without NEWLINETIME gets the current time, so sendRecord can compute DELAY.
		// _SETNULL is inserted at position 0 only if it is absent.
		if (!ComponentFactory.hasColumn(recordSet, "NEWLINETIME"))
		{
			if (recordSet.records.get(0).getField("_SETNULL") == null)
				recordSet.records.get(0).fields.add(0, new DataField("_SETNULL", "String", "|"));
			recordSet.records.get(0).addField(new DataField("NEWLINETIME", "Date", new Date()));
		}
		// _NEWROW 0 here, against 1 in createNewRecord, separates loaded rows from new ones when
		// they are sent.
		recordSet.records.get(0).addField(new DataField("_KEYNAME", "String", "ID"));
		recordSet.records.get(0).addField(new DataField("_NEWROW", "String", 0));
	}
	/**
	 * Builds the teal "F" badge that createView puts on the east side of the header when FAMILY is
	 * 1.
	 */
	private Panel createEastPanel() {
		Badge badge = Badge.create("F");
		badge.getStyle().setPadding(Font.createPadding(64, 1, 0));
		badge.getStyle().setBackground(ColorPalette.colorTeal);
		badge.getStyle().setForeground(Colors.white);
		return badge.wrap(new Panel(new BorderLayout()));
	}
	
	/**
	 * Walks initialValues in insertion order and appends "KEY = value" lines. A line is written
	 * only for changed keys, unless system parameter CAP_EXCEPT_DYNQUEST_LOG_FULL is "1", which
	 * writes every key. For example, initial {A=1, B=2} and current {A=1, B=3} give "B = 3\n". A
	 * current value missing from the map is written as empty. Both maps must be set and initial
	 * values non-null.
	 */
	private String buildChangeLog()
	{
		StringBuffer sb = new StringBuffer();
		boolean fullLog = "1".equals(CacheManager.getSystemParameter(context, "CAP_EXCEPT_DYNQUEST_LOG_FULL", "."));
		for (String key : initialValues.keySet())
		{
			String iValue = initialValues.get(key);
			String cValue = currentValues.get(key);
			if (fullLog || !iValue.equals(cValue))
			{
				sb.append(key);
				sb.append(' ');
				sb.append('=');
				sb.append(' ');
				if (cValue == null)
					cValue = "";
				sb.append(cValue);
				sb.append('\n');
			}
		}
		return sb.toString();
	}
	/**
	 * The local result flag stays true, so success returns true and either failure returns false
	 * after an error message.
	 */
	public boolean writeOff()
	{
		boolean result = true;
		RecordSet dataSet = new RecordSet();
		Record record = new Record();
		// Only the write-off columns plus ID and the control fields are sent, so other columns of
		// the row are left out of this update.
		record.addField(new DataField("ID", "Long", getId()));
		record.addField(new DataField("WRITEOFF", "Integer", 1));		
		record.addField(new DataField("WRITEOFFDATE", "Date", new Date()));
		record.addField(new DataField("IDPERSONWRITEOFF", "Long", context.getUserId()));
		record.addField(new DataField("_KEYNAME", "String", "ID"));
		record.addField(new DataField("_NEWROW", "String", 0));
		dataSet.addRecord(record);
		try {
			Map<String, Object> in;
			in = new HashMap<String, Object>();
			in.put("rsInput", dataSet);
			context.execute("BOSetCapExec", "MtsSetExeCareProgram", "UpdException", in);
			// The log entry is saved only after the service call returns without an exception.
			ComponentFactory.saveLog(context, 8, 1, getId(), "Baixa");
			// Copying the sent values into the local row lets createView show the closing date
			// without a reload. Names missing from the local row are ignored, because setValue
			// swallows exceptions.
			for (DataField field : record.fields)
				setValue(field.getName(), field.getValue());
			MessageBox.showCode(MessageType.INFORMATION, DialogOptions.OK, 6005);
			return result;
		} catch (ServiceException e) {
			MessageBox.showText(MessageType.ERROR, DialogOptions.OK, "Falha baixa registro: " + ComponentFactory.errorMessage(e.getError()));
		} catch (Exception e) {
			e.printStackTrace();
			MessageBox.showText(MessageType.ERROR, DialogOptions.OK, "Falha baixa registro: " + e.getMessage());
		}
		return false;
	}
	/**
	 * After this call, the next sendRecord or loadDynamicQuestions fetches or rebuilds the
	 * questionnaire row.
	 */
	public void clearCachedQuestions() {
		dynamicQuestions = null;
		cachedQuestions = null;
	}
	/**
	 * Replaces recordSet with a one-row set of defaults: CONTROLLED 1, EMERGENCY 0, WRITEOFF 0,
	 * EXCEPTIONSOURCE 3 and _NEWROW 1. ID is null, so isNew is true until a send succeeds.
	 * parameters must be non-null, because PatientName is read outside the try.
	 */
	public void createNewRecord()
	{
		Long idAdmission = null;
		// A missing or non-numeric idAdmission ends up as a null IDADMISSION, because the parse
		// exception is ignored.
		try {
			idAdmission = Long.parseLong((String)parameters.get("idAdmission"));
		} catch (Exception e) {
		}
		recordSet = new RecordSet();
		Record record = new Record();
		record.addField(new DataField("_SETNULL", "String", "|"));
		record.addField(new DataField("ID", "Long", null));
		record.addField(new DataField("CREATIONDATE", "Date", new Date()));
		record.addField(new DataField("EVENTDATE", "Date", new Date()));
		record.addField(new DataField("WRITEOFFDATE", "Date", null));
		record.addField(new DataField("IDADMISSION", "Long", idAdmission));
		record.addField(new DataField("PATIENTNAME", "String", (String)parameters.get("PatientName")));
		record.addField(new DataField("CONTROLLED", "Integer", 1));
		record.addField(new DataField("EMERGENCY", "Integer", 0));
		record.addField(new DataField("WRITEOFF", "Integer", 0));
		record.addField(new DataField("EXCEPTIONTYPE", "Integer", null));
		record.addField(new DataField("EXCEPTIONSOURCE", "Integer", 3));
		record.addField(new DataField("FAMILYSOURCE", "Integer", null));
		record.addField(new DataField("FAMILY", "Integer", 0));
		record.addField(new DataField("IDFAMILYCLASSIF", "Long", null));
		record.addField(new DataField("SUBJECT", "Integer", null));
		record.addField(new DataField("PRIORITY", "Integer", null));
		record.addField(new DataField("DESCRIPTION", "String", null));
		record.addField(new DataField("TREATMENT", "String", null));
		record.addField(new DataField("IDMONITSTAFF", "Long", null));
		record.addField(new DataField("IDPERSON", "Long", context.getUserId()));
		record.addField(new DataField("IDPERSONREG", "Long", context.getUserId()));
		record.addField(new DataField("NEWLINETIME", "Date", new Date()));
		record.addField(new DataField("DELAY", "Double", null));
		record.addField(new DataField("_KEYNAME", "String", "ID"));
		record.addField(new DataField("_NEWROW", "Integer", 1));
		recordSet.addRecord(record);		
		// Every field except ID is marked dirty. ID stays null until sendRecord copies it from the
		// service result.
		for (DataField field : record.fields)
			if (!"ID".equals(field.getName()))
				field.setDirty(true);
	}
	/**
	 * Shows a text dialog and sends the entered text as an evolution, returning false if the
	 * dialog is not confirmed. In analytic mode the dialog starts with TREATMENT and its text
	 * replaces TREATMENT. Otherwise the text is appended to DESCRIPTION under a "dd/MM/yyyy HH:mm
	 * - user" header, and the same block is sent separately as APPENDDESCRIPTION.
	 */
	public boolean addEvolution()
	{
		String treatment = isAnalyticMode() ? (String)getValue("TREATMENT") : null;
		TextInputDialog tid = new TextInputDialog(context, "Evolução", treatment, 1000, true);
		if (IwMobileApp.getInstance().isIosDevice())
			tid.setMultiline(true);
		tid.setMargins(10, 10, 10, 10);
		if (!tid.isConfirmed())
			return false;
		// getValueOrDefault upper-cases the name, so "Description" reads DESCRIPTION, and a null
		// value becomes "".
		String description = (String)getValueOrDefault("Description", "");
		String txt = tid.getText(), txtAppend = null;
		if (isAnalyticMode())
		{
			description = txt;		
		}
		else
		{
			// The description grows as old text, a blank line, the time-and-user line and then the
			// new text, for example "old\n\nTIMESTAMP - user\nnew".
			description += "\n\n" + new DateFormatter2("dd/MM/yyyy HH:mm").format(new Date()) + " - " + context.getUserName() + "\n" + txt;
			txtAppend = "\n\n" + new DateFormatter2("dd/MM/yyyy HH:mm").format(new Date()) + " - " + context.getUserName() + "\n" + txt;
		}
		RecordSet dataSet = new RecordSet();
		Record record = new Record();
		dataSet.addRecord(record);
		record.addField(new DataField("ID", "Long", getId()));
		if (isAnalyticMode())
			record.addField(new DataField("TREATMENT", "String", description));
		else
		{
			record.addField(new DataField("DESCRIPTION", "String", description));
			record.addField(new DataField("APPENDDESCRIPTION", "String", txtAppend));
		}
		// EVOLCOUNT is sent only when the loaded row has that column. For example, a stored 2
		// becomes 3, and null becomes 1.
		if (hasField("EvolCount"))
		{
			Integer evolCount = (Integer)getValue("EvolCount");
			int newCount = evolCount != null ? evolCount.intValue() + 1 : 1;
			record.addField(new DataField("EVOLCOUNT", "Integer", newCount));
		}
		record.addField(new DataField("_KEYNAME", "String", "ID"));
		record.addField(new DataField("_NEWROW", "Integer", 0));
		try {
			Map<String, Object> in;
			in = new HashMap<String, Object>();
			in.put("rsInput", dataSet);
			Map<String, RecordSet> result = context.execute("BOSetCapExec", "MtsSetExeCareProgram", "UpdException", in);
			RecordSet rs = result.get("rsResult");
			// The local row takes the sent values, and the log entry records the raw dialog text
			// rather than the stamped description.
			for (DataField field : record.fields)
				setValue(field.getName(), field.getValue());
			ComponentFactory.saveLog(context, 8, 1, getId(), txt);
			MessageBox.showCode(MessageType.INFORMATION, DialogOptions.OK, 6005);
			return true;
		} catch (ServiceException e) {
			MessageBox.showText(MessageType.ERROR, DialogOptions.OK, "Atualização registro evolução: " + ComponentFactory.errorMessage(e.getError()));
			System.out.println(e.getError().getMessage());
		} catch (Exception e) {
			MessageBox.showText(MessageType.ERROR, DialogOptions.OK, "Atualização registro evolução: " + e.getMessage());
		}
		return false;
	}
	/**
	 * Reads from row 0 after upper-casing the name. Callers should pass a column that exists, and
	 * hasField checks this.
	 */
	public Object getValue(String name)
	{
		name = name.toUpperCase();
		DataField field = recordSet.records.get(0).getField(name);
		return field.getValue();
	}
	public Object getValueOrDefault(String name, Object defaultValue)
	{
		Object value = getValue(name);
		return value != null ? value : defaultValue;
	}
	public Date getCreationDate()
	{
		return (Date)getValue("CREATIONDATE");
	}
	/**
	 * Returns an empty string instead of failing when CREATIONDATE is null.
	 */
	public String getFormattedCreationDate()
	{
		Date creationDate = getCreationDate();
		if (creationDate != null)
			return ComponentFactory.formatDate(creationDate);
		return "";
	}
	public DataField getFieldObject(String name)
	{
		name = name.toUpperCase();
		return recordSet.records.get(0).getField(name);
	}
	public Long getId()
	{
		return (Long)getValue("ID");
	}
	/**
	 * Returns null until loadDynamicQuestions has run, and again after clearCachedQuestions.
	 */
	public RecordSet getDynamicQuestions() throws Exception
	{
		return dynamicQuestions;
	}
	/**
	 * Builds the summary card: a header text with ID, opening and closing dates, a toggle button
	 * and the description preview below it. ID must be non-null, because toString is called on it,
	 * so this is for rows that have been saved.
	 */
	public Panel createView()
	{
		Panel panelRecord = new Panel(BoxLayout.createLayout());
		Integer _controlled = (Integer)getValue("CONTROLLED");
		Integer _writeOff = (Integer)getValue("WRITEOFF");
		Integer _family = (Integer)getValue("FAMILY");
		String _id = "ID: " + getValue("ID").toString();
		String _creationDate = "\nAbertura: " + getFormattedCreationDate();
		String _writeOffDate = "\nEncerramento: " + getFormattedWriteOffDate();
		Panel textLeftPanel = panelFactory.createTextField(_id + _creationDate + _writeOffDate);
		int colorFontBackPanel = Colors.white;
		int colorFontLeftPanel = ColorPalette.colorTeal;
		IconFactory iconFactory = null;
		Style styleIcon = StyleFactory.getInstance().getStyle("Button");
		// The icon is set only when both CONTROLLED and WRITEOFF are 1. Null values skip it
		// because of the null checks.
		if (_controlled != null && _controlled == 1 && _writeOff != null && _writeOff == 1)
		{
			styleIcon.setForeground(ColorPalette.colorDarkGreenAlt);
			styleIcon.setBackground(Colors.white);
			styleIcon.setOpacity(0xFF);
			iconFactory = IconFactory.create('\ue86c', styleIcon);
		}
		textLeftPanel.getComponent(0).getStyle().setForeground(colorFontLeftPanel);
		textLeftPanel.getComponent(0).getStyle().setBackground(colorFontBackPanel);
		textLeftPanel.getComponent(0).getStyle().setOpacity(255);
		Button2 togglePanel = new Button2("Toque para expandir");
		togglePanel.getStyle().setForeground(Colors.white);
		togglePanel.getStyle().setOpacity(0);
		Panel panelButton = new Panel(new BorderLayout());
		panelButton.add("Center", textLeftPanel);
		if (iconFactory != null)
		{
			togglePanel.setIcon(iconFactory);
			togglePanel.setIconTextGap(10);
		}
		// FAMILY 1 puts the badge beside the toggle. Any other value, or null, puts the toggle
		// alone on the north side.
		if (_family != null && _family == 1)
		{
			Panel badgePanel = createEastPanel();
			Panel panelHeader = new Panel(new BorderLayout());
			panelHeader.add("Center", togglePanel);
			panelHeader.add("East", badgePanel);
			panelButton.add("North", panelHeader);
		}
		else
			panelButton.add("North", togglePanel);
		panelRecord.add(panelButton);
		String description = (String)getValue("DESCRIPTION");
		// The preview is capped at 100 characters. A 150-character description becomes its first
		// 100 characters plus "...", 103 in all.
		if (description == null)
			description = "";
		else if (description.length() > 100)
			description = description.substring(0, 100) + "...";
		Panel textFieldDesc = panelFactory.createTextField(description);
		textFieldDesc.getComponent(0).getStyle().setForeground(ColorPalette.colorTeal);
		textFieldDesc.getComponent(0).getStyle().setBackground(ColorPalette.colorLightSalmon);
		textFieldDesc.getComponent(0).getStyle().setOpacity(255);
		Panel descPanel = new Panel(new BorderLayout());
		descPanel.add("Center", textFieldDesc);
		panelRecord.add(descPanel);
		return panelRecord;
	}
	public String getFieldLabel(String name)
	{
		name = name.toUpperCase();
		return fieldLabels.get(name);
	}
	public Date getWriteOffDate()
	{
		return (Date)getValue("WRITEOFFDATE");
	}
	public String getFormattedWriteOffDate()
	{
		Date writeOffDate = getWriteOffDate();
		if (writeOffDate != null)
			return ComponentFactory.formatDate(writeOffDate);
		return "";
	}
	public boolean hasField(String name)
	{
		name = name.toUpperCase();
		return ComponentFactory.hasColumn(recordSet, name);
	}
	/**
	 * True until sendRecord stores the ID returned by the service.
	 */
	public boolean isNew()
	{
		return getValue("ID") == null;
	}
	/**
	 * True when the parameter value read is "0". The call passes "0" as its third argument.
	 */
	public boolean isAnalyticMode()
	{
		return "0".equals(CacheManager.getSystemParameter(context, "CAP_EXCEPTION_ANALITIC", "0"));
	}
	public boolean isRequiredField(String name)
	{
		return requiredFields.contains(name);
	}
	/**
	 * Validates, stamps and sends the row, returning true only after the service call and log
	 * succeed. Questionnaire checks run only when tableName is given, EXCEPTIONTYPE is set and
	 * typesCocNursing contains it. typesCocNursing is used only after the first two conditions
	 * pass.
	 */
	public boolean sendRecord(String tableName, ArrayList<Integer> typesCocNursing)
	{
		Integer ocType = (Integer)getValue("EXCEPTIONTYPE");
		if (tableName != null && ocType != null && typesCocNursing.contains(ocType))
		{
			Form form = QuestionnaireForm.getQuestionnaire(context, ocType);
			// The questionnaire is loaded once. On failure the message is shown, dynamicQuestions
			// is reset to null and the send is aborted.
			if (this.dynamicQuestions == null)
			{
				try {
					loadDynamicQuestions(tableName);
				} catch (ServiceException e) {
					MessageBox.showText(MessageType.ERROR, DialogOptions.OK, "Falha Salva ocorrência: " + ComponentFactory.errorMessage(e.getError()));
					System.out.println(e.getError().getMessage());
					dynamicQuestions = null;
					return false;
				} catch (Exception e) {
					MessageBox.showText(MessageType.ERROR, DialogOptions.OK, "Falha Salva ocorrência: " + e.getMessage());
					dynamicQuestions = null;
					return false;
				}
			}
			Record recordDyn = this.dynamicQuestions.records.get(0);
			String fieldListDyn = "";
			// Each questionnaire column is looked up in the form definition for this occurrence
			// type. Every required column with a null value adds its label to the message.
			for (DataField field : recordDyn.fields)
			{
				String name = field.getName();
				if (form.getField(name).isRequired() && field.getValue() == null)
					fieldListDyn += "\n" + form.getField(name).getLabel();
			}
			if (fieldListDyn.length() > 0)
			{
				MessageBox.showCodeText(MessageType.ATTENTION, DialogOptions.OK, 6971, fieldListDyn);
				return false;
			}
			// A changed questionnaire row gets its EVENTDATE restamped to now before it is sent.
			if (dynamicQuestions.hasChanges())
				recordDyn.getField("EVENTDATE").setValue(new Date());
		}
		String fieldList = "";
		// Missing required fields are collected into one message. A field with no label would be
		// skipped, but all required fields have labels.
		for (DataField field : recordSet.records.get(0).fields)
		{
			if (isRequiredField(field.getName()) && field.getValue() == null)
			{
				String label = getFieldLabel(field.getName());
				if (label != null)
					fieldList += "\n" + label;
			}
		}
		if (fieldList.length() > 0)
		{
			MessageBox.showCodeText(MessageType.ATTENTION, DialogOptions.OK, 6054, fieldList);
			return false;
		}
		Date creationDate = (Date)getValue("CREATIONDATE");
		Date eventDate = (Date)getValue("EVENTDATE");
		if (eventDate == null)
		{
			eventDate = new Date();
			getFieldObject("EVENTDATE").setValue(eventDate);
		}
		Date currDate = new Date();
		Date newLineTime = (Date)getValue("NewLineTime");
		// minutes elapsed since the record was opened
		Double delay = new Double((double)(currDate.getTime() - newLineTime.getTime()) / (60 * 1000));
		// The delay is stored in fractional minutes. For example, NEWLINETIME 10:00:00 and now
		// 10:02:30 give 150000 / 60000 = 2.5.
		getFieldObject("Delay").setValue(delay);
		// Kept so a failed send can put back the unstamped description of a new record.
		Object originalDescription = getValue("DESCRIPTION");
		String description = (String)getValueOrDefault("Description", "");
		// The time-and-user header is prepended only while the record is new. After a successful
		// send the record has an ID, so the header is not added again.
		if (isNew())
		{
			description = new DateFormatter2("dd/MM/yyyy HH:mm").format(new Date()) + " - " + context.getUserName() + "\n" + description;
			setValue("Description", description);
		}
		try 
		{
			Map<String, Object> in;
			in = new HashMap<String, Object>();
			in.put("rsInput", recordSet);
			// The questionnaire row goes with the main row only when a table name is given and the
			// row has been loaded, either in the branch above or by an earlier
			// loadDynamicQuestions call.
			if (tableName != null && dynamicQuestions != null)
			{
				in.put("rsQuestionDynamic", dynamicQuestions);
				in.put("TableName", tableName);
				if (dynamicQuestions.hasChanges())
				{
					// New records reuse the already stamped description. Existing ones get a
					// time-and-user footer, then the translated heading and buildChangeLog output.
					// On failure, only new records get their original description back.
					String dynDescription = isNew() ? description : description + "\n\n\n" + new DateFormatter2("dd/MM/yyyy HH:mm").format(new Date()) + " - " + context.getUserName();
					dynDescription += "\n\n" + CacheManager.translate(context, "DYNAMIC QUESTIONS") + "\n" + buildChangeLog();
					setValue("Description", dynDescription);
				}
			}
			Map<String, RecordSet> result = context.execute("BOSetCapExec", "MtsSetExeCareProgram", "UpdException", in);
			// Clearing both maps lets the next setInitialValues take a fresh baseline, since it
			// only fills initialValues while null.
			initialValues = null;
			currentValues = null;
			RecordSet rs = result.get("rsResult");
			// A new row adopts the ID from the first result row, and _NEWROW drops to 0 so later
			// sends are updates.
			if (getId() == null)
			{
				getFieldObject("ID").setValue(rs.records.get(0).getField("ID").getValue());
				getFieldObject("_NEWROW").setValue(0);
			}
			String eventDateStr = ComponentFactory.formatDate((Date)getValue("EventDate"));
			// Emergency, Controlled and WriteOff must be non-null here, and createNewRecord gives
			// each a default. A null value lands in the generic catch and makes the method return
			// false.
			String emergency = ((Integer)getValue("Emergency")).intValue() == 1 ? "Sim" : "Não";
			String log = "Data do Evento : " + eventDateStr;
			log += "\nControlada : " + (((Integer)getValue("Controlled")).intValue() == 1 ? "Sim" : "Não");
			log += "\nEmergencia : " + emergency;
			log += "\nBaixada : " + (((Integer)getValue("WriteOff")).intValue() == 1 ? "Sim" : "Não");
			log += "\nTipo de ocorrência : " + CacheManager.getConstantValue(context, "K_CAP_EXCEPTION_TYPE", (Integer)getValue("EXCEPTIONTYPE"));
			log += "\nClassificação : " + ocType;
			ComponentFactory.saveLog(context, 8, 0, getId(), log);
			MessageBox.showCode(MessageType.INFORMATION, DialogOptions.OK, 6005);
			return true;
		} catch (ServiceException e) {
			MessageBox.showText(MessageType.ERROR, DialogOptions.OK, "Falha envio registro: " + ComponentFactory.errorMessage(e.getError()));
			System.out.println(e.getError().getMessage());
		} catch (Exception e) {
			MessageBox.showText(MessageType.ERROR, DialogOptions.OK, "Falha envio registro: " + e.getMessage());
		}
		if (isNew())
			setValue("Description", originalDescription);
		return false;
	}
	/**
	 * Any exception, such as an unknown column or an empty set, is swallowed. The copy-back loops
	 * rely on this for control fields the local row may lack.
	 */
	public void setValue(String name, Object value)
	{
		try {
			name = name.toUpperCase();
			DataField field = recordSet.records.get(0).getField(name);
			field.setValue(value);
		} catch (Exception e) {		
		}
	}
	/**
	 * Stores the given map itself, so later changes by the caller show up in buildChangeLog.
	 */
	public void setCurrentValues(LinkedHashMap<String, String> values) {
		currentValues = values;		
	}
	/**
	 * Only the first call after construction, or after a successful send, copies the values. Later
	 * calls are ignored, so the baseline stays the first snapshot.
	 */
	public void setInitialValues(LinkedHashMap<String, String> values)
	{
		if (initialValues == null)
		{
			initialValues = new LinkedHashMap<String, String>();
			initialValues.putAll(values);
		}
	}
	/**
	 * Does nothing once a questionnaire row exists. For a saved record, its questionnaire row is
	 * fetched by IDREFERENCE equal to the record ID, and a ServiceException there is ignored. If
	 * nothing comes back, or the record is new, an empty row is built from the table's column
	 * metadata. That metadata must include IDREFERENCE, EVENTDATE and ID, because those fields are
	 * read or set below.
	 */
	public void loadDynamicQuestions(String tableName) throws Exception {
		if (dynamicQuestions == null)
		{
			if (getId() != null) {
				RecordSet params = new RecordSet();
				Record p = new Record();
				p.addField(new DataField("IDREFERENCE", "Long", getId()));
				params.addRecord(p);
				try {
					dynamicQuestions = ComponentFactory.loadReference(context, tableName, new RecordSet(), params, "ID");
				} catch (ServiceException e) {
				}
			}
			if (dynamicQuestions == null || dynamicQuestions.records.size() == 0)
			{
				dynamicQuestions = new RecordSet();
				Record record = new Record();
				dynamicQuestions.addRecord(record);
				RecordSet ds = ComponentFactory.loadColumns(context, tableName);
				for (Record re : ds.records)
				{
					String columnName = re.getField("COLUMNNAME").asString();
					// ATTRIBTYPE code to field type; anything else is a string
					String type = "String";
					// For example, ATTRIBTYPE 2 gives a Double field, and 5 stays String.
					switch (((Integer)re.getField("ATTRIBTYPE").getValue()).intValue())
					{
						case 0: 
							type = "Long";
							break;
						case 1:
							type = "Integer";
							break;
						case 2:
							type = "Double";
							break;
						case 3:
							type = "Date";
							break;
					}
					record.addField(new DataField(columnName, type, null));
				}
				// For a new occurrence, getId is still null here, so IDREFERENCE starts null.
				record.getField("IDREFERENCE").setValue(getId());
				record.getField("EVENTDATE").setValue(new Date());
			}
			Record recordDyn = dynamicQuestions.records.get(0);
			recordDyn.fields.add(0, new DataField("_SETNULL", "String", "|"));			
			recordDyn.addField(new DataField("_KEYNAME", "String", "ID"));
			// _NEWROW is 0 when the questionnaire row already has an ID, and 1 when it must be
			// inserted.
			recordDyn.addField(new DataField("_NEWROW", "Integer", recordDyn.getField("ID").getValue() != null ? 0 : 1));
		}
	}
	/**
	 * Sends ID with WRITEOFF 0 and null write-off date and person, using its own _SETNULL value.
	 * Unlike writeOff, every field is marked dirty. On success it logs "Estorno Baixa", copies the
	 * values into the local row and returns true.
	 */
	public boolean undoWriteOff()
	{
		boolean result = false;
		RecordSet dataSet = new RecordSet();
		Record record = new Record();
		record.addField(new DataField("_SETNULL", "String", "|3|4|"));
		record.addField(new DataField("ID", "Long", getId()));
		record.addField(new DataField("WRITEOFF", "Integer", 0));		
		record.addField(new DataField("WRITEOFFDATE", "Date", null));
		record.addField(new DataField("IDPERSONWRITEOFF", "Long", null));
		record.addField(new DataField("_KEYNAME", "String", "ID"));
		record.addField(new DataField("_NEWROW", "String", 0));
		dataSet.addRecord(record);
		for (DataField field : record.fields)
			field.setDirty(true);
		try {
			Map<String, Object> in;
			in = new HashMap<String, Object>();
			in.put("rsInput", dataSet);
			context.execute("BOSetCapExec", "MtsSetExeCareProgram", "UpdException", in);
			ComponentFactory.saveLog(context, 8, 1, getId(), "Estorno Baixa");
			for (DataField field : record.fields)
				setValue(field.getName(), field.getValue());
			MessageBox.showCode(MessageType.INFORMATION, DialogOptions.OK, 6005);
			result = true;
		} catch (ServiceException e) {
			MessageBox.showText(MessageType.ERROR, DialogOptions.OK, "Falha estorno baixa registro: " + ComponentFactory.errorMessage(e.getError()));
		} catch (Exception e) {
			e.printStackTrace();
			MessageBox.showText(MessageType.ERROR, DialogOptions.OK, "Falha estorno baixa regisitro: " + e.getMessage());
		}
		return result;
	}
}
