/*
 * Builds one selectable list row for an admission's prescription schedule: a title of admission id
 * and patient name, an optional attendance-place line, a strip of status badges above them, and an
 * action icon. The constructor stores the admission record and callback, then builds the whole
 * layout at once; building the badges already queries MCAPPRESCRIPSCHED through the callback. The
 * SN badge compares rows with USETYPE above zero against the current time. The punctuality icon is
 * drawn only when the callback reports this row's schedule id as selected, and it combines the
 * tolerance fields, each row's time status and its SIGN value.
 */
package app.prescription;

import api.RecordSet;
import api.Record;
import api.Session2;
import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import com.iw.mobile.ColorPalette;
import graphics.Colors;
import ui.Font;
import ui.Button2;
import ui.Component;
import ui.Dialogs;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import widgets.GifPanel;
import widgets.SelectableRow;
import layouts.BorderLayout;
import layouts.BoxLayout;
import styles.Border;
import styles.Style;
import styles.StyleFactory;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

public class AdmissionSchedulePanel extends SelectableRow{

	/**
	 * Source record for every getter below; each getter casts a named field, so the record must
	 * carry those fields with the expected Long, Integer or String types.
	 */
	private Record admissionRow;
	private String caption;
	/**
	 * Only its id is read, to restrict the punctuality query to this shift.
	 */
	private Session2 shift;
	/**
	 * Supplies both the table queries and the selection test that decides the label colour and
	 * whether a punctuality icon is built.
	 */
	private Callback dataAccess;
	/**
	 * In buildPunctualityIcon, 0 restricts rows to those with IDPRESCRIPITEM and any other value
	 * to those with IDPRESCRIPNURSE.
	 */
	private int kind;
	private Object ownerKey;
	
	/**
	 * Every field is assigned before buildLayout runs, because building the header already queries
	 * through the callback and reads the admission record.
	 */
	public AdmissionSchedulePanel(Record admissionRow, Session2 session, String caption, int kind, Object ownerKey, Callback callback){
		this.shift = session;
		this.dataAccess = callback;
		this.kind = kind;
		this.ownerKey = ownerKey;
		this.caption = caption;
		this.admissionRow = admissionRow;
		buildLayout();
	}
	
	private void buildLayout(){
		this.setLayout(new BorderLayout());
		
		String txForAtendimento = "";
		setStyleId("");
		getAllStyles().setBackgroundAlpha(0xff);
		
		Panel panel = new Panel(new BorderLayout());		
		
		// A null place name leaves the text empty and also keeps the place label out of the layout
		// further down.
		if (getAttendancePlaceName() != null){
			txForAtendimento = getAttendancePlaceName();
		}
		// Title reads like "[1234] patient name", so getAdmissionId must not be null here.
		String patient = "[" + getAdmissionId().longValue() + "] " + getPatientName();
		
		setTitle(patient);
		int fg = Colors.gray;		
		
		// Selected rows are drawn forest green instead of gray, in both the patient and the place
		// labels.
		if (dataAccess.isSelected(getPrescripSchedId())){
			fg = ColorPalette.colorForestGreen;
		}
		
		Component admLabel = ComponentFactory.createLabel(true, patient, fg, false);		
		admLabel.setStyleName("Label");
		admLabel.getStyle().setForegroundColor(fg);
		
		Component atendimento = ComponentFactory.createLabel(true, txForAtendimento, fg, false);
		atendimento.setStyleName("Label");
		atendimento.getStyle().setForegroundColor(fg);
		
		Panel signalsPanel = buildHeaderPanel();
		
		panel.addComponent("Center", admLabel);
		
		panel.addComponent("North", signalsPanel);		
		if (getAttendancePlaceName() != null){
			panel.addComponent("South", atendimento);	
		}
		
		placeComponent("Center", panel);
		
		setIcon(buildActionButton());		
		
		Border borderSize = Border.createLine(1, Colors.lightGray);
		
		getStyle().setBorder(Border.createCompound(Border.createEmpty(), borderSize, Border.createEmpty(), Border.createEmpty()));
		getStyle().setMargin(0, 15, 0, 0);
	}
	
	/**
	 * Returns a coloured SN badge, or null when no rule applies; any failure is shown in a dialog
	 * and also yields null.
	 */
	private Button2 buildSnSignal(RecordSet scheduleRowSet){
		Button2 result = null;
		
		try{
			int fg = -1	;					
			
			RecordSet usedRowSet = this.filterUsedRows(scheduleRowSet);
			
			// If used rows exist but none has TIMEDUSETYPE 1, a plain blue badge is returned and
			// the time checks are skipped; with no used rows, the loop below counts nothing.
			if (usedRowSet.rows.size() > 0){
				Iterator<Record> it = usedRowSet.rows.iterator(); 
				boolean isSN = false;
				while (it.hasNext()){
					Integer timedUseType = (Integer)it.next().getField("TIMEDUSETYPE").getValue();
					if (timedUseType != null && timedUseType == 1){
						isSN = true;
						break;
					}
				}
				if (!isSN){
					return ComponentFactory.createBadge(true, "SN", Colors.blue);	
				}
			}
			
			// Now is truncated to the minute, e.g. 10:07:42 becomes 10:07:00, so the 15-minute
			// window runs from 09:52 to 10:22.
			Date currentDate = new Date();
			Calendar currentDateTimeCalendar = Calendar.getInstance();
			currentDateTimeCalendar.setTime(currentDate);
			currentDateTimeCalendar.set(Calendar.SECOND, 0);
			currentDateTimeCalendar.set(Calendar.MILLISECOND, 0);
			
			// janela de 15 minutos antes e depois do horário atual
			long lowerTimeLimitMillis = currentDateTimeCalendar.getTime().getTime() - 900000L;
			long upperTimeLimitMillis = currentDateTimeCalendar.getTime().getTime() + 900000L;
			Iterator<Record> it = usedRowSet.rows.iterator();
			
			int programmedExceedCurrentTime = 0;
			
			int programmedDateWithinTolerance = 0;
			
			int realizedExceedCurrentTime = 0;
			
			int realizedDateWithinTolerance = 0;
			
			while (it.hasNext()){
				Record row = it.next();
				Long rowProgrammedDateMillis = (Long)row.getField("PROGRUSETYPEDATE").getValue(); 
				Long rowRealizedDateMillis = (Long)row.getField("REALIZEDDATE").getValue();
				
				// Pending row: counted as due when its raw programmed time lies in the window, and
				// as overdue once now passes the minute-truncated programmed time plus 15 minutes,
				// e.g. programmed 09:50, limit 10:05, now 10:07 counts as overdue.
				if (rowProgrammedDateMillis != null && rowRealizedDateMillis == null){
					Date programmedDate = new Date();
					programmedDate.setTime(rowProgrammedDateMillis);					
					
					Calendar submitDateTimeCalendar = Calendar.getInstance();
					submitDateTimeCalendar.setTime(programmedDate);
					submitDateTimeCalendar.set(Calendar.SECOND, 0);
					submitDateTimeCalendar.set(Calendar.MILLISECOND, 0);

					long submitDateMillis = submitDateTimeCalendar.getTime().getTime();
					
					long submitDateLimitMillis = submitDateMillis + 900000L;
										
					if (rowProgrammedDateMillis >= lowerTimeLimitMillis && rowProgrammedDateMillis <= upperTimeLimitMillis){
						programmedDateWithinTolerance++;
					}
					
					if (currentDateTimeCalendar.getTime().getTime() > submitDateLimitMillis){
						programmedExceedCurrentTime++;
					}
				}
				
				// Realized row: counted when the realization lies in the window around now, and as
				// late when it falls more than 15 minutes after the programmed minute.
				if (rowProgrammedDateMillis != null && rowRealizedDateMillis != null){
					Date programmedDate = new Date();
					programmedDate.setTime(rowProgrammedDateMillis);					
					
					Calendar submitDateTimeCalendar = Calendar.getInstance();
					submitDateTimeCalendar.setTime(programmedDate);
					submitDateTimeCalendar.set(Calendar.SECOND, 0);
					submitDateTimeCalendar.set(Calendar.MILLISECOND, 0);
										
					long submitDateMillis = submitDateTimeCalendar.getTime().getTime();
					
					long submitDateLimitMillis = submitDateMillis + 900000L;
										
					if (rowRealizedDateMillis >= lowerTimeLimitMillis && rowRealizedDateMillis <= upperTimeLimitMillis){
						realizedDateWithinTolerance++;
					}
					
					if (rowRealizedDateMillis > submitDateLimitMillis){
						realizedExceedCurrentTime++;
					}					
				}
			}
			
			// Precedence is overdue red, then due dark green, then late dark violet, then recent
			// dark green alt; a row set matching none leaves fg at -1 and no badge.
			if (programmedExceedCurrentTime > 0){
				fg = ColorPalette.colorRed;
			}else if (programmedDateWithinTolerance > 0){
				fg = ColorPalette.colorDarkGreen;
			}else if (realizedExceedCurrentTime > 0){
				fg = ColorPalette.colorDarkViolet;
			}else if (realizedDateWithinTolerance > 0){
				fg = ColorPalette.colorDarkGreenAlt;
			}
			
			if (fg != -1){
				result = ComponentFactory.createBadge(true, "SN", fg);
			}
		}catch (Exception e){
			Dialogs.showDialog("Erro", e.getMessage() + " Erro ao obter sinalização de SN.", "OK", null);
		}
		
		return result;
	}
	
	/**
	 * The button is always returned; an empty text keeps the FP slot in the header even when
	 * PROGRAMMEDREALIZ is not 1.
	 */
	private Button2 buildFpMark() {

		Button2 result = new Button2();
		
		if (getProgrammedRealiz() != null && getProgrammedRealiz() == 1) {
			result.setText("FP");
		} else{
			result.setText("");
		}
		
		result.getStyle()
				.setFont(Font.create(0x40, 1 , 8));
		
		return result;

	}
	
	
	/**
	 * Returns a coloured icon panel, a gray one when every fetched row has USETYPE above zero, or
	 * null when the colour resolves to -1 or an error is shown.
	 */
	private GifPanel buildPunctualityIcon(){
		int result = 0;
		RecordSet shiftPlanRowSet = new RecordSet();
		boolean checkItem = false;
		boolean nurseSign = true;
		boolean pharmaMedsToBeSubmitted = true;
		boolean pharmaMaterialsChecked = true;
		boolean pharmaMedsToBeChecked = true;
		boolean pharmaMedsChecked = true;
		int punctuality = -1;
		int realizedStatus = 0;
		
		try{			
			String extraFilter = "";
			
			if (kind == 0){
				extraFilter = "IDPRESCRIPITEM IS NOT NULL";
			}else{
				extraFilter = "IDPRESCRIPNURSE IS NOT NULL";
			}			
			
			// Same owner-material filter as queryScheduleRows, but narrowed to this shift and to
			// the kind-selected id column instead of to the prescription.
			shiftPlanRowSet = dataAccess.query("MCAPPRESCRIPSCHED", null ,
										" SCHEDULEDATE = " + getScheduleDate().getTime() +
										" AND IDADMISSION = " + getAdmissionId().longValue() +
										" AND " + extraFilter + 
										" AND IDPRESCRIPMAT IS NULL" + 
										" AND ( " +
										"(IDPRESCHEDOWNERMAT IS NULL OR IDPRESCHEDOWNERMAT = IDPRESCRIPSCHED) OR (PROGRAMMEDREALIZ = 1)" + 
										" ) AND IDPROFSHIFT = " + shift.getId(), 
										"SCHEDULEDATE, USETYPE, TIMEDUSETYPE DESC, MEDITEM");
			// se todas as linhas tiverem USETYPE > 0, a sinalização de pontualidade fica cinza
					
			int usedRowCount = shiftPlanRowSet.rows.size();
			
			RecordSet usedRowSet = filterUsedRows(shiftPlanRowSet);
			
			int filteredRowCount = usedRowSet.rows.size();
			
			// Equal counts mean no row has USETYPE 0 or null; this includes an empty result, where
			// both counts are 0 and the icon is gray.
			if (filteredRowCount == usedRowCount){
				Style st = StyleFactory.getInstance().findStyle("Button");
				
				st.setBackgroundColor(Colors.gray);
				
				st.setForegroundColor(Colors.gray);
				
				Icon i = IconFactory.createIcon((char) 0xe7f4, st);
				
				i = i.scale(i.getWidth(), i.getHeight());
				
				return new GifPanel(i);
			}else{
				// Punctuality is computed once from the admission record, not per row: 2 in range,
				// 1 late, 0 early.
				punctuality = computePunctuality();				
			}
			
			Iterator<Record> it = shiftPlanRowSet.rows.iterator();
			
			while(it.hasNext()){
				Record shiftPlanRow = (Record)it.next();
				
				// Rows already counted as used do not affect the colour.
				if (shiftPlanRow.getField("USETYPE").getValue() != null && (Integer)shiftPlanRow.getField("USETYPE").getValue() > 0) {
					continue;
				}
				
				Integer rowSign = (Integer)shiftPlanRow.getField("SIGN").getValue();
				Integer npMat = (Integer)shiftPlanRow.getField("NPMAT").getValue();
				Integer npMed = (Integer)shiftPlanRow.getField("NPMED").getValue();
				Integer npMatChecked = (Integer)shiftPlanRow.getField("NPMATCHECKED").getValue();
				Integer npMedChecked = (Integer)shiftPlanRow.getField("NPMEDCHECKED").getValue();
				
				Integer programmedRealiz = (Integer)shiftPlanRow.getField("PROGRAMMEDREALIZ").getValue();
				
				Long idPrescripNurse = (Long)shiftPlanRow.getField("IDPRESCRIPNURSE").getValue();
				Long idPrescripItem = (Long)shiftPlanRow.getField("IDPRESCRIPITEM").getValue();				
				
				// Only programmed-realization rows set realizedStatus, and the value then carries
				// over to later rows in the loop, as does checkItem.
				if (programmedRealiz != null && programmedRealiz == 1){
					realizedStatus = computeTimeStatus(shiftPlanRow);
				}
				
				if (idPrescripNurse != null || idPrescripItem != null){
					// a linha pertence a um item de prescrição ou a uma prescrição de enfermagem
					checkItem = true;
				}
				
				if (npMat != null && npMat == 1){
				}
				
				if (npMed != null && npMed == 1){
				}
				
				// A time status from a programmed realization wins; otherwise an unsigned row
				// takes a punctuality colour and a signed row clears flags.
				if (!checkItem && (realizedStatus == 0)){
					result = -1;
				}else if (realizedStatus != 0) {
					result = realizedStatus;
				}
								
				// linha sem SIGN: a cor vem da pontualidade do horário agendado
				else if (rowSign == null || rowSign == 0){
					// Red is never replaced by cyan or green, and green is never replaced by cyan,
					// so the worst punctuality seen across rows is kept.
					if (punctuality == 0 && (result != ColorPalette.colorRed && result != Colors.green)){
						result = Colors.cyan;
					}else if (punctuality == 1){
						result = ColorPalette.colorRed;
					}else if (punctuality == 2 && result != ColorPalette.colorRed){
						result = Colors.green;
					}					
				}else{
					// cada valor de SIGN descarta as cores que não se aplicam
					if (rowSign < 3 || realizedStatus == Colors.cyan || realizedStatus == ColorPalette.colorRed || realizedStatus == Colors.green){
						nurseSign = false;
						pharmaMaterialsChecked = false;
						pharmaMedsToBeSubmitted = false;
					}
					
					if (rowSign != 6){
						pharmaMedsToBeSubmitted = false;
					}
					
					if (rowSign == 3 || realizedStatus == ColorPalette.colorDarkBlue){
						pharmaMaterialsChecked = false;
						pharmaMedsChecked = false;
						pharmaMedsToBeSubmitted = false;
					}
					
					if (rowSign == 4 || realizedStatus == ColorPalette.colorDarkViolet){
						pharmaMedsToBeChecked = false;						
						pharmaMaterialsChecked = false;
						pharmaMedsToBeSubmitted = false;
					}
					
					if (rowSign == 5 || realizedStatus == ColorPalette.colorDarkGreenAlt){
						pharmaMedsToBeChecked = false;
						pharmaMedsChecked = false;
						pharmaMedsToBeSubmitted = false;
					}
					
					if (rowSign == 6){						
						pharmaMedsToBeChecked = false;
						pharmaMaterialsChecked = false;
						pharmaMedsChecked = false;
					}
				}			
			}
			
			// Result stays 0 only if no row chose a colour; then the surviving flags decide, in
			// order dark blue, dark green alt, dark violet, gold, e.g. a single SIGN 4 row leaves
			// only meds-checked, giving dark violet.
			if (result == 0){
				if (nurseSign){
					if (pharmaMedsToBeChecked){
						result = ColorPalette.colorDarkBlue;
					}else if (pharmaMaterialsChecked){
						result = ColorPalette.colorDarkGreenAlt;
					}else if (pharmaMedsChecked){
						result = ColorPalette.colorDarkViolet;
					}else if (pharmaMedsToBeSubmitted){
						result = ColorPalette.colorGold;
					}
				}else if (checkItem && punctuality == 1){
					result = ColorPalette.colorRed;
				}else if (checkItem && punctuality == 2){
					result = Colors.green;
				}else{
					result = -1;
				}
			}
			
			if (result != -1){
				Style st = StyleFactory.getInstance().findStyle("Button");
				
				st.setBackgroundColor(result);
				
				st.setForegroundColor(result);
				
				Icon i = IconFactory.createIcon((char) 0xe7f4, st);
				
				i = i.scale(i.getWidth(), i.getHeight());
				
				return new GifPanel(i);
			}
		}catch (Exception e){
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage() + "\nErro ao obter sinalização de pontualidade.");
		}		
						
		return null;
	}
	
	private Integer getAdmissionStatus(){
		return (Integer)admissionRow.getField("ADMISSIONSTATUS").getValue();
	}
	
	private String getAdmStatusName() {
		return admissionRow.getField("ADMSTATUSNAME").getString();
	}

	private String getAttendancePlaceName(){
		return admissionRow.getField("ATTENDANCEPLACENAME").getString();
	}
	
	/**
	 * Badges are appended in a fixed order: optional punctuality icon, spacer, ATB, FP, SN, then
	 * an admission status badge.
	 */
	private Panel buildHeaderPanel(){
		Panel result = new Panel(BoxLayout.createLayout());
		
		RecordSet rs = queryScheduleRows();
		
		boolean hasAtb = false;
		
		GifPanel icoGif = null;
		
		if (rs != null && !rs.rows.isEmpty()){
			Iterator<Record> it = rs.rows.iterator();
			while (it.hasNext()){
				Record schedRow = it.next();
				
				// Only rows tied to a prescription item or a nurse prescription can set the ATB
				// badge or trigger the punctuality icon.
				if ((schedRow.getField("IDPrescripItem").getValue() != null )
						|| (schedRow.getField("IDPrescripNurse").getValue() != null )){
					
					if ((Integer)schedRow.getField("ATB").getValue() != null && (Integer)schedRow.getField("ATB").getValue() > 0){
						hasAtb = true;
					}
					
					// This test uses the admission record, not schedRow, so the icon is rebuilt
					// for each qualifying row and the last result is kept.
					if (dataAccess.isSelected(getPrescripSchedId())){
						icoGif = buildPunctualityIcon();
					}
				}
			}
		}
		
		Button2 fpMark = buildFpMark();
		
		// A blank plum badge holds the ATB slot so the strip keeps its layout when no row has ATB
		// above 0.
		Button2 atbSign = ComponentFactory.createBadge(true, " ", ColorPalette.colorPlum);

		if (hasAtb){
			atbSign = ComponentFactory.createBadge(true, "ATB", ColorPalette.colorPlum);
		}
		
		Button2 snSign = buildSnSignal(rs);
		
		// A missing SN badge is replaced by a blank one for the same reason.
		if (snSign == null){
			snSign = ComponentFactory.createBadge(true, " ", Colors.black);
		}
		
		if (icoGif != null){
			result.append(icoGif)
				.append(new Button2(" ")) 
				.append(atbSign)
				.appendText(" ")
				.append(fpMark)
				.appendText(" ")
				.append(snSign);
		}else{
			result.append(new Button2(" ")) 
				.append(atbSign)
				.appendText(" ")
				.append(fpMark)
				.appendText(" ")
				.append(snSign);
		}
		
		Integer admStatus = getAdmissionStatus();
		
		// Any non-null status other than 1 adds a badge with the status name.
		if (admStatus != null && admStatus != 1){
			result.append(ComponentFactory.createBadge(true, getAdmStatusName(), ColorPalette.colorPlum));
		}
		
		return result;
	}
	
	private Long getAdmissionId() {
		return (Long)admissionRow.getField("IDADMISSION").getValue();
	}

	private Long getPrescripItemId(){
		return (Long)admissionRow.getField("IDPRESCRIPITEM").getValue();
	}
	

	private Long getPrescripNurseId(){
		return (Long)admissionRow.getField("IDPRESCRIPNURSE").getValue();
	}
	

	private Long getPrescripSchedId(){
		return (Long)admissionRow.getField("IDPRESCRIPSCHED").getValue();
	}
	
	private Long getPrescriptionId(){
		return (Long)admissionRow.getField("IDPRESCRIPTION").getValue();
	}
	
	/**
	 * Forest-green icon placed at the row's icon position by buildLayout.
	 */
	private Icon buildActionButton(){
		Style st = StyleFactory.getInstance().findStyle("Button");
		st.setBackgroundColor(ColorPalette.colorForestGreen);
		st.setForegroundColor(ColorPalette.colorForestGreen);
		st.setSpacing(4);
		Icon i = IconFactory.createIcon((char) 0xe5df, st);
		
		return i.fitTo(i.getWidth(), i.getHeight());
	}
	
	/**
	 * Fetches the schedule rows for this prescription, admission and schedule date, excluding rows
	 * with IDPRESCRIPMAT set, unless their owner is themselves or they are programmed
	 * realizations.
	 */
	private RecordSet queryScheduleRows(){
		RecordSet prescripSchedSet = new RecordSet();
		try{
			try{
				
				String extraWhereCondition = "";
				
				// The admission's own id column narrows the set further; when both ids are null,
				// no extra condition is added.
				if (getPrescripItemId() != null){
					extraWhereCondition = " AND IDPRESCRIPITEM IS NOT NULL ";
				}else if (getPrescripNurseId() != null){
					extraWhereCondition = " AND IDPRESCRIPNURSE IS NOT NULL ";
				}			
				
				prescripSchedSet = dataAccess.query("MCAPPRESCRIPSCHED", null,
						"IDPRESCRIPTION = " + getPrescriptionId().longValue()
								+ " AND IDADMISSION = " + getAdmissionId().longValue()
								+ " AND SCHEDULEDATE = " + getScheduleDate().getTime() +
								" AND (IDPRESCRIPITEM IS NOT NULL OR IDPRESCRIPNURSE IS NOT NULL)" + 
								" AND IDPRESCRIPMAT IS NULL AND ( " +
								"(IDPRESCHEDOWNERMAT IS NULL OR IDPRESCHEDOWNERMAT = IDPRESCRIPSCHED)"  + 
								" OR " +
								"(PROGRAMMEDREALIZ = 1)" + 
								" ) " + 
								extraWhereCondition				
								, "SCHEDULEDATE, USETYPE, TIMEDUSETYPE DESC, MEDITEM");
			}catch (Exception e){
				// On a query failure the message is shown and the empty set created above is
				// returned, so callers get an empty set rather than an exception.
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
			}
		}catch (Throwable t){
			// qualquer outra falha devolve o conjunto atual
		}
		
		
		return prescripSchedSet;
	}
	
	/**
	 * Keeps only rows whose USETYPE is above zero; a null input returns null, while an empty input
	 * returns an empty set.
	 */
	private RecordSet filterUsedRows(RecordSet rs) throws Exception{
		if (rs != null){
			Iterator<Record> it = rs.rows.iterator();
			
			RecordSet filteredRecords = new RecordSet();			
			
			while (it.hasNext()){
				Record row = it.next();
				Integer useType = (Integer)row.getField("USETYPE").getValue();
				if (useType != null && useType > 0){
					filteredRecords.add(row);
				}
			}
			
			return filteredRecords;
		}else{
			return null;
		}
	}
		
	private String getPatientName(){
		return admissionRow.getField("PATIENTNAME").getString();
	}
	
	private Integer getProgrammedRealiz(){
		return (Integer)admissionRow.getField("PROGRAMMEDREALIZ").getValue();
	}
	
	/**
	 * Returns the first MCAPPRESCSCHEDEX row whose ID matches, or null when the query yields none.
	 */
	private Record findScheduleExtension(long id){
		RecordSet prescripSchedExSet = dataAccess.query("MCAPPRESCSCHEDEX", null,
					"ID = " + id
					,"ID");
		
		if (prescripSchedExSet != null && prescripSchedExSet.rows.size() > 0){
			Record schedExRow = (Record)prescripSchedExSet.rows.get(0);
			
			return schedExRow;
		}
		
		return null;
	}
	
	/**
	 * Compares the finish time of the schedule extension, or now when it has none, with the
	 * programmed end: more than 15 minutes early, within the last 15 minutes, or after it.
	 */
	private int computeTimeStatus(Record dataRow){
		int timeStatus = -1;
		
		Date postedDate = findRealizationDate(dataRow);
		
		Date now = new Date();
		
		Date scheduleDateTime = now;
		
		if (postedDate != null){
			scheduleDateTime = postedDate;
		}										
		
		// Example with programmed end 10:30: a finish at 10:10 gives dark blue, at 10:20 dark
		// green alt, at 10:35 dark violet; with no finish, now gives cyan, green or red the same
		// way.
		if (scheduleDateTime.getTime() < (getProgrammedEnd(dataRow).getTime() - 900000)) {	// mais de 15 minutos antes do fim programado
			timeStatus = Colors.cyan;
			
			if (postedDate != null){
				timeStatus = ColorPalette.colorDarkBlue;
			}
		}
		
		else if (scheduleDateTime.getTime() <= getProgrammedEnd(dataRow).getTime()) {
			timeStatus = Colors.green;
			
			if (postedDate != null){
				timeStatus = ColorPalette.colorDarkGreenAlt;
			}
		}
		
		else if (scheduleDateTime.getTime() > getProgrammedEnd(dataRow).getTime()) {	// depois do fim programado
			timeStatus = ColorPalette.colorRed;
			
			if (postedDate != null){
				timeStatus = ColorPalette.colorDarkViolet;
			}
		}
		
		return timeStatus;
	}
	
	/**
	 * The millisecond value is also placed directly in both schedule queries as SCHEDULEDATE.
	 */
	private Date getScheduleDate(){
		Long scheduleDateMillis = (Long)admissionRow.getField("SCHEDULEDATE").getValue();
		
		Date scheduleDate = new Date();
		
		scheduleDate.setTime(scheduleDateMillis);
		
		return scheduleDate;
	}
	
	/**
	 * Null when the row has no IDPRESCSCHEDEX, no extension row matches, or that row has no
	 * FINISHENDDATE.
	 */
	public Date findRealizationDate(Record shiftPlanRow){
		
					if (shiftPlanRow.getField("IDPRESCSCHEDEX").getValue() == null) {
						return null;
					}
		
		
					Record prescripSchedExRow = findScheduleExtension((Long) shiftPlanRow.getField("IDPRESCSCHEDEX").getValue());

					if (prescripSchedExRow == null) {
						return null;
					}
		
					Long postedDateMillis = (Long) prescripSchedExRow.getField("FINISHENDDATE").getValue();
					
		
					Date postedDate = null;
		
					if (postedDateMillis != null) {
						postedDate = new Date();
						postedDate.setTime(postedDateMillis);
					}
					
					return postedDate;
					}
	
	/**
	 * Returns null when PROGRAMMEDENDDATE is absent.
	 */
	public Date getProgrammedEnd(Record shiftPlanRow){
		
		Long programmedEndDateMillis = (Long)shiftPlanRow.getField("PROGRAMMEDENDDATE").getValue();
		
		Date programmedEndDate = null;
		
		if (programmedEndDateMillis != null){
			programmedEndDate = new Date();
			programmedEndDate.setTime(programmedEndDateMillis);
		}
		
		return programmedEndDate;
	}
	
	public Long getToleranceAfter(){
		return (Long)admissionRow.getField("TOLERANCEAFTER").getValue();
	}
	
	public Long getToleranceBefore(){
		return (Long)admissionRow.getField("TOLERANCEBEFORE").getValue();
	}
	
	
	/**
	 * With either tolerance missing, the row counts as on time (2).
	 */
	public int computePunctuality(){
		if (getToleranceBefore() == null || getToleranceAfter() == null){
			return new Integer(2);
		}
		// 2 dentro da faixa TOLERANCEBEFORE..TOLERANCEAFTER, 1 depois dela e 0 antes dela
		Date now = new Date();
		
		Date scheduleDate = getScheduleDate();
		
		// The schedule time cancels out of both bounds, so TOLERANCEBEFORE and TOLERANCEAFTER act
		// as absolute timestamps: with schedule 10:00, TOLERANCEBEFORE 09:45 and TOLERANCEAFTER
		// 10:30, now 10:20 gives 2, 10:40 gives 1 and 09:30 gives 0.
		long toleranceBefore = scheduleDate.getTime() - getToleranceBefore();
		
		long toleranceAfter = getToleranceAfter() - scheduleDate.getTime();
		
		if (now.getTime() >= scheduleDate.getTime()){
			if (scheduleDate.getTime() + toleranceAfter >= now.getTime()){
				return new Integer(2);
			}else{
				return new Integer(1);
			}
		}else{
			if (now.getTime() >= scheduleDate.getTime() - toleranceBefore){
				return new Integer(2);
			}else{
				return new Integer(0);
			}
		}	
	}
}
