/*
 * Shows one or more prescription schedule records of an admission and lets the nurse record their
 * realization. The screen has a read-only description, realization and conclusion date pickers,
 * justification and observation fields, and a row of action buttons. The constructor builds every
 * button before the panel that places them, and prescriptionSet's first record supplies most
 * single values such as admission, schedule date, tolerances and labels. The consumption, loss,
 * checklist and notes buttons open child screens whose back actions return here and may update
 * icons and flags. Saving validates, writes all records through dataService.updateSchedules,
 * copies the written fields into the in-memory records and sets registrationStatus to 1, while the
 * back button sets it to 0.
 */
package app.prescription;

import java.util.ArrayList;
import java.util.Date;

import app.pdf.CalendarChangeListener;
import app.pdf.CalendarField;
import com.iw.mobile.IwMobileApp;
import com.iw.mobile.ColorPalette;
import config.CommonTransitions;
import api.DataField;
import api.Record;
import api.RecordSet;
import api.Session2;
import api.Session2;
import app.model.ComponentFactory;
import app.model.DialogFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.admission.StatusPanel;

/**
 * Implements CalendarChangeListener so that edits to conclusionDate, the only field it is
 * registered on, reach onCalendarChanged.
 */
public class NursingScheduleView extends StatusPanel implements CalendarChangeListener
{
	/**
	 * All six buttons are built once in initButtons and reused by buildMainPanel, which adds only
	 * those its flags call for.
	 */
	private ui.Button2 consumeButton;
	private ui.Button2 lossButton;
	private ui.Button2 backButton;
	private ui.Button2 checkListButton;
	private ui.Button2 notesButton;
	
	private ui.Panel mainPanel;
	
	/**
	 * conclusionDate may stay empty; when it holds a date, saveRecord requires it to be strictly
	 * later than realizationDate.
	 */
	private CalendarField conclusionDate;
	private CalendarField realizationDate;
	/**
	 * Created only when getScheduleStatus returns 1 during panel construction; otherwise it stays
	 * null, and saveRecord tests for null before reading it.
	 */
	private DialogFactory.MapSelectDialog delayJustification;
	
	/**
	 * Limited to 4000 characters, the same cap saveRecord applies to the combined COMMENTS text.
	 */
	private DialogFactory.EditDialog observationsField;
	/**
	 * Limited to 500 characters; always created, but added to the panel only when the schedule is
	 * early.
	 */
	private DialogFactory.EditDialog anticipationField;
	
	private ui.Button2 saveButton;
	
	/**
	 * Equals the initial value of registrationStatus.
	 */
	public final int emptyValue = -1;
	
	/**
	 * -1 until the user leaves the screen, 0 after the back button, 1 after a successful save;
	 * read by callers through getRegistrationStatus.
	 */
	private int registrationStatus = -1;
	/**
	 * Set only when buildMainPanel finds status 0; while true, saveRecord refuses to save without
	 * an anticipation justification.
	 */
	private boolean anticipated = false;
	/**
	 * Mirrors the pending result of getClinicVarPending: true when it returned 1.
	 */
	private boolean checkListDone = false;
	
	private DialogFactory fieldFactory;
	/**
	 * Prefilled by initButtons only when exactly one record is shown, so a multi-record selection
	 * starts with empty observation and justification fields.
	 */
	private String realizedInfo = null;
	private String comments = null;
	
	/**
	 * Becomes true when the user returns from the consumption screen; while true, saveRecord skips
	 * the per-item check for unregistered consumption.
	 */
	private boolean consumptionRegistered = false;
	
	Session2 session;
	private Callback dataService;
	/**
	 * Must contain at least one record: most getters read records.get(0), and the comma-joined id
	 * lists are trimmed by one character.
	 */
	private RecordSet prescriptionSet;
	/**
	 * Not used here directly; both actions are forwarded unchanged to each MedicationListScreen
	 * this view opens.
	 */
	private ui.Action primaryAction;
	private ui.Action secondaryAction;
	
	public NursingScheduleView(Session2 session, 
			final String caption, final RecordSet prescriptionSet, final Callback dataService,
			final ui.Action primaryAction, final ui.Action secondaryAction)
	{
		// Created first because initButtons and buildMainPanel both obtain their edit and
		// selection dialogs from this factory.
		this.fieldFactory = new DialogFactory();		
		asCaption(caption);
		
		this.session = session;
		this.dataService = dataService;		
		this.prescriptionSet = prescriptionSet;
		
		this.primaryAction = primaryAction;
		this.secondaryAction = secondaryAction;
	
		// Both input behaviours follow the same mobile-input flag.
		showVirtualKeyboard(CommonTransitions.isMobileInput());
		setEnterKeyMovement(CommonTransitions.isMobileInput());
		
		IwMobileApp.getInstance().showDebugMenu(this, 1);
		b9(false);
		
		// Must run before buildMainPanel: the panel places the button fields and reads
		// realizedInfo and comments, all of which initButtons fills.
		initButtons();
		buildMainPanel();
		
		// Guarantees each new view requires a fresh visit to the consumption screen before saving
		// skips the consumption check.
		clearConsumptionFlag();
	}
	
	/**
	 * Builds the button that leaves the screen without saving.
	 */
	private ui.Button2 buildBackButton()
	{
		styles.Style style = styles.StyleFactory.j().g("Button");
		style.C0(ColorPalette.colorForestGreen);
		style.Q0(ColorPalette.colorForestGreen);
		style.l0(4);
		
        ui.Icon icon = ui.IconFactory.m0('\ue5c4', style).c0(100);
		ui.Button2 button = new ui.Button2("Voltar", icon);
		button.K7(2);
		
		styles.Style btnStyle = button.A2();
		btnStyle.S0(ui.Font.B(64, 0, 8));
		btnStyle.Q0(ColorPalette.colorForestGreen);
		btnStyle.C0(graphics.Colors.a);
		
		styles.Style btnFocusStyle = button.f2();
		btnFocusStyle.S0(ui.Font.B(64, 0, 8));
		btnFocusStyle.Q0(graphics.Colors.a);
		btnFocusStyle.C0(graphics.Colors.a);
		
		//Layout
		button.l1().n1((byte) 2);
		button.l1().d1(0, 0, 1, 1);
		button.l1().l0(4);
		
		button.i0(new events.ActionListener()
		{
			public void actionPerformed(events.ActionEvent e)
			{
		    	// Marks the exit as cancelled before making the same call on the current screen
		    	// that saveRecord makes after a successful write.
		    	registrationStatus = 0;
				ui.Application.f0().Q().U9().g(null);			
			}
		});	
		
		return button;
	}
	
	/**
	 * Queries the database at construction time to seed the checklist flag before the button
	 * exists.
	 */
	private ui.Button2 buildCheckListButton()
	{
		// getClinicVarPending returns only 0 or 1, so the unboxing comparison cannot fail on null.
		Integer cvarPending = this.getClinicVarPending();
		boolean checkListDone = cvarPending == 1;
		setCheckListDone(checkListDone);
		
		styles.Style style = styles.StyleFactory.j().g("Button");
		style.C0(ColorPalette.colorForestGreen);
		style.Q0(ColorPalette.colorForestGreen);
		style.l0(4);
		
        ui.Icon icon = ui.IconFactory.m0('\ue745', style).c0(100);
		ui.Button2 button = new ui.Button2("Check List", icon);
		button.K7(2);
		
		styles.Style btnStyle = button.A2();
		btnStyle.S0(ui.Font.B(64, 0, 8));
		btnStyle.Q0(ColorPalette.colorForestGreen);
		btnStyle.C0(graphics.Colors.a);
		
		styles.Style btnFocusStyle = button.f2();
		btnFocusStyle.S0(ui.Font.B(64, 0, 8));
		btnFocusStyle.Q0(graphics.Colors.a);
		btnFocusStyle.C0(graphics.Colors.a);
		
		//Layout
		button.l1().n1((byte) 2);
		button.l1().d1(0, 0, 1, 1);
		button.l1().l0(4);
		
		button.i0(new events.ActionListener()
		{
			public void actionPerformed(events.ActionEvent e)
			{
				openCheckList();			
			}
		});	
		
		return button;
	}
	
	/**
	 * Builds the consumption button; enableConsumeButton later swaps its icon and colour once the
	 * consumption screen has been visited.
	 */
	private ui.Button2 buildConsumeButton()
	{
		styles.Style style = styles.StyleFactory.j().g("Button");
		style.C0(ColorPalette.colorForestGreen);
		style.Q0(ColorPalette.colorForestGreen);
		style.l0(4);
		
        ui.Icon icon = ui.IconFactory.m0('\ue550', style).c0(100);
		ui.Button2 button = new ui.Button2("Consumo", icon);
		button.K7(2);
		
		styles.Style btnStyle = button.A2();
		btnStyle.S0(ui.Font.B(64, 0, 8));
		btnStyle.Q0(ColorPalette.colorForestGreen);
		btnStyle.C0(graphics.Colors.a);
		
		styles.Style btnFocusStyle = button.f2();
		btnFocusStyle.S0(ui.Font.B(64, 0, 8));
		btnFocusStyle.Q0(graphics.Colors.a);
		btnFocusStyle.C0(graphics.Colors.a);
		
		//Layout
		button.l1().l0(4);
		
		button.i0(new events.ActionListener()
		{
			public void actionPerformed(events.ActionEvent e)
			{
				openConsumption();
			}
		});	
		
		return button;
	}
	
	/**
	 * The icon style uses plum, while the button's own styles use the same forest green as the
	 * other buttons.
	 */
	private ui.Button2 buildLossButton()
	{
		styles.Style style = styles.StyleFactory.j().g("Button");
		style.C0(ColorPalette.colorPlum);
		style.Q0(ColorPalette.colorPlum);
		style.l0(4);
		
        ui.Icon icon = ui.IconFactory.m0('\ue550', style).c0(100);
		ui.Button2 button = new ui.Button2("Perda", icon);
		button.K7(2);
		
		styles.Style btnStyle = button.A2();
		btnStyle.S0(ui.Font.B(64, 0, 8));
		btnStyle.Q0(ColorPalette.colorForestGreen);
		btnStyle.C0(graphics.Colors.a);
		
		styles.Style btnFocusStyle = button.f2();
		btnFocusStyle.S0(ui.Font.B(64, 0, 8));
		btnFocusStyle.Q0(graphics.Colors.a);
		btnFocusStyle.C0(graphics.Colors.a);
		
		//Layout
		button.l1().l0(4);
		
		button.i0(new events.ActionListener()
		{
			public void actionPerformed(events.ActionEvent e)
			{				
				openLoss();				
			}
		});	
		
		return button;
	}
	
	/**
	 * Builds the button that opens the nurse appointment notes; buildMainPanel adds it only when
	 * notes mode is 1.
	 */
	private ui.Button2 buildNotesButton()
	{
		styles.Style style = styles.StyleFactory.j().g("Button");
		style.C0(ColorPalette.colorForestGreen);
		style.Q0(ColorPalette.colorForestGreen);
		style.l0(4);
		
        ui.Icon icon = ui.IconFactory.m0('\uea20', style).c0(100);
		ui.Button2 button = new ui.Button2("Anotações", icon);
		button.K7(2);
		
		styles.Style btnStyle = button.A2();
		btnStyle.S0(ui.Font.B(64, 0, 8));
		btnStyle.Q0(ColorPalette.colorForestGreen);
		btnStyle.C0(graphics.Colors.a);
		
		styles.Style btnFocusStyle = button.f2();
		btnFocusStyle.S0(ui.Font.B(64, 0, 8));
		btnFocusStyle.Q0(graphics.Colors.a);
		btnFocusStyle.C0(graphics.Colors.a);
		
		//Layout
		button.l1().n1((byte) 2);
		button.l1().d1(0, 0, 1, 1);
		button.l1().l0(4);
		
		button.i0(new events.ActionListener()
		{
			public void actionPerformed(events.ActionEvent e)
			{
				openNotes();
			}
		});	
		
		return button;
	}
	
	/**
	 * Builds the button whose action runs saveRecord, the only path that sets registrationStatus
	 * to 1.
	 */
	private ui.Button2 buildSaveButton()
	{
		styles.Style style = styles.StyleFactory.j().g("Button");
		style.C0(ColorPalette.colorForestGreen);
		style.Q0(ColorPalette.colorForestGreen);
		style.l0(4);
		
        ui.Icon icon = ui.IconFactory.m0('\ue161', style).c0(100);
		ui.Button2 button = new ui.Button2("Salvar", icon);
		button.K7(2);
		
		styles.Style btnStyle = button.A2();
		btnStyle.S0(ui.Font.B(64, 0, 8));
		btnStyle.Q0(ColorPalette.colorForestGreen);
		btnStyle.C0(graphics.Colors.a);
		
		styles.Style btnFocusStyle = button.f2();
		btnFocusStyle.S0(ui.Font.B(64, 0, 8));
		btnFocusStyle.Q0(graphics.Colors.a);
		btnFocusStyle.C0(graphics.Colors.a);
		
		//Layout
		button.l1().l0(4);
		
		button.i0(new events.ActionListener()
		{
			public void actionPerformed(events.ActionEvent e)
			{
		    	saveRecord();
			}
		});	
		
		return button;
	}

	/**
	 * Returns the clinic-variable registrations of the shown schedules, joined with group details,
	 * global variable limits and any admission-specific alert limits. On any failure the error is
	 * logged and an empty RecordSet is returned, so callers see "no registrations" instead of an
	 * exception.
	 */
	private RecordSet loadClinicVariables(final RecordSet prescriptionSet) throws Exception
	{
		RecordSet recordSet = new RecordSet();
		db.Database mc_cc = null;
		
		String clinicVarIds = "";
		String sdScheduleIds = "";
		
		try
		{
			mc_cc = ui.Application.f0().h1(dataService.getDatabaseName(this.session.getDatabaseKey()));
			
			// Builds a comma-separated list of group ids, skipping records without a group; ids 3
			// and 5 become " AND E.ID IN (3,5)".
			for (Record prescripSchedRecord: prescriptionSet.records)
			{
				Long clinicVarGrpID = (Long) prescripSchedRecord.getField("IDClinicVarGrp").getValue();
				if (clinicVarGrpID != null)
					clinicVarIds += clinicVarGrpID.toString() + ",";
			}

			// With no group ids, no group filter is added, and the query is limited by admission
			// and schedules alone.
			if (clinicVarIds.length() > 0)
				clinicVarIds = " AND E.ID IN (" + clinicVarIds.substring(0, clinicVarIds.length() - 1) + ")"; 

			for (Record prescripSchedRecord: prescriptionSet.records)
			{
				sdScheduleIds +=  ((Long)prescripSchedRecord.getField("idPrescripSched").getValue()).toString() + ",";
			}

			if (sdScheduleIds.length() > 0)
				sdScheduleIds = " AND B.IDPRESCRIPSCHED IN (" + sdScheduleIds.substring(0, sdScheduleIds.length() - 1) + ")";
			
			// Every shown record is assumed to belong to the same admission, so only the first
			// record's admission id is used.
			Long admissionId = (Long) prescriptionSet.records.get(0).getField("IDAdmission").getValue();

			db.Cursor dataCursor = null;
			// The two halves of the UNION differ only in how a registration links to its clinic
			// variable, through B.ID or through B.IDCACHE, so rows linked either way are returned;
			// UNION also drops duplicate rows, and the result is ordered by event date and then by
			// sequence within the group.
			dataCursor = mc_cc.g("SELECT A.ID AS IDCLINICVARREGIST, A.VARVALUE, B.*, C.ID AS IDCLINICVARGRPDET, C.SEQ, C.MANDATORY, D.ALIAS, D.MU, D.MINBLOCK, D.MAXBLOCK, D.PRECISION, D.ID AS IDGLBCLINICVAR, D.IDCONSTANT, E.NAME AS GROUPNAME, " +
									  "G.SCNURSINGPROCNAME, COALESCE(F.MINALERT, D.MINALERT) AS MINALERT, COALESCE(F.MAXALERT, D.MAXALERT) AS MAXALERT " +
				                      "FROM MCAPCLINICVARREGIST A INNER JOIN MCAPCLINICVAR B ON (A.IDCLINICVAR = B.ID) " + 
				                      "INNER JOIN MGLBCLINICVARGRPDET C ON (A.IDCLINICVARGRPDET = C.ID) " +  
				                      "INNER JOIN MGLBCLINICVAR D ON (C.IDCLINICVAR = D.ID) " +
				                      "INNER JOIN MGLBCLINICVARGRP E ON (B.IDCLINICVARGRP = E.ID) " +
				                      "LEFT JOIN MGLBCLINICVARPAT F ON (F.IDCLINICVAR = D.ID AND F.IDADMISSION = B.IDADMISSION) " +
				                      "INNER JOIN MCAPPRESCRIPSCHED G ON (B.IDPRESCRIPSCHED = G.IDPRESCRIPSCHED) " +
				                      "WHERE B.IDADMISSION = " + admissionId + clinicVarIds + sdScheduleIds +
				                      " UNION " +
									  "SELECT A.ID AS IDCLINICVARREGIST, A.VARVALUE, B.*, C.ID AS IDCLINICVARGRPDET, C.SEQ, C.MANDATORY, D.ALIAS, D.MU, D.MINBLOCK, D.MAXBLOCK, D.PRECISION, D.ID AS IDGLBCLINICVAR, D.IDCONSTANT, E.NAME AS GROUPNAME, " +
									  "G.SCNURSINGPROCNAME, COALESCE(F.MINALERT, D.MINALERT) AS MINALERT, COALESCE(F.MAXALERT, D.MAXALERT) AS MAXALERT " +
					                  "FROM MCAPCLINICVARREGIST A INNER JOIN MCAPCLINICVAR B ON (A.IDCLINICVAR = B.IDCACHE) " + 
					                  "INNER JOIN MGLBCLINICVARGRPDET C ON (A.IDCLINICVARGRPDET = C.ID) " +  
					                  "INNER JOIN MGLBCLINICVAR D ON (C.IDCLINICVAR = D.ID) " +
					                  "INNER JOIN MGLBCLINICVARGRP E ON (B.IDCLINICVARGRP = E.ID) " +
					                  "LEFT JOIN MGLBCLINICVARPAT F ON (F.IDCLINICVAR = D.ID AND F.IDADMISSION = B.IDADMISSION) " +
					                  "INNER JOIN MCAPPRESCRIPSCHED G ON (B.IDPRESCRIPSCHED = G.IDPRESCRIPSCHED) " +
				                      "WHERE B.IDADMISSION = " + admissionId + clinicVarIds + sdScheduleIds +
					                  " ORDER BY B.EVENTDATE, C.SEQ");
			
			recordSet = dataService.toRecordSet(dataCursor);
		} 
		catch (Exception ex)
		{
			this.dataService.log("Falha ao obter dados do cache [" + ex.getMessage() + "]");
		}
		finally
		{
			// The database handle is passed to core.ClassRegistry.b on both success and failure,
			// and any exception from that call is ignored.
			if (mc_cc != null)
			{
				try
				{
					core.ClassRegistry.b(mc_cc);
				} 
				catch (Exception ez)
				{
				}
			}
		}
		
		return recordSet;
	}

	/**
	 * Returns true as soon as any matching schedule row with a clinic-variable group has
	 * CLINICVARPEND null or 1. Rows without a group are excluded by the query, so a selection with
	 * no groups yields false. A null argument falls back to the first record's schedule id.
	 */
	private boolean isClinicVarPending(String prescripSchedId)
	{
		String sdScheduleIds = prescripSchedId == null ? 
				"(" + this.getPrescripSchedId().longValue() + ")" : "(" + prescripSchedId + ")"; 
		
		RecordSet recordSet = dataService.select("MCAPPRESCRIPSCHED", "CLINICVARPEND, IDCLINICVARGRP ", 
								"IDPRESCRIPSCHED IN " + sdScheduleIds + " AND IDCLINICVARGRP IS NOT NULL", null); 
		
		if (recordSet != null)
		{ 
			for (Record record: recordSet.records)
			{
				Integer clinicVarPending = (Integer) record.getField("CLINICVARPEND").getValue();
				if (clinicVarPending == null || clinicVarPending == 1)
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Same test as isClinicVarPending, but the select runs through the given database handle.
	 */
	private boolean isClinicVarPendingIn(final db.Database mc_cc, String prescripSchedId)
	{
		String sdScheduleIds = prescripSchedId == null ? "(" + this.getPrescripSchedId().longValue() + ")" : "(" + prescripSchedId + ")"; 
		RecordSet recordSet = dataService.selectWith(mc_cc, "MCAPPRESCRIPSCHED", "CLINICVARPEND, IDCLINICVARGRP ", 
								"IDPRESCRIPSCHED IN " + sdScheduleIds + " AND IDCLINICVARGRP IS NOT NULL", null); 
		
		if (recordSet != null)
		{ 
			for (Record record: recordSet.records)
			{
				Integer clinicVarPending = (Integer) record.getField("CLINICVARPEND").getValue();
				if (clinicVarPending == null || clinicVarPending == 1)
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns 1 when any mandatory variable (MANDATORY = 1) in the groups of the shown schedules
	 * has no registration, and 0 otherwise. The first missing variable ends the search.
	 */
	private int checkMandatoryVars() throws Exception
	{
		String sdScheduleIds = "";
		for (Record prescripSchedRecord: prescriptionSet.records)
		{
			sdScheduleIds +=  ((Long)prescripSchedRecord.getField("IDPRESCRIPSCHED").getValue()).toString() + ",";
		}
		// Drops the trailing comma; for ids 10 and 11 the list "10,11," becomes "(10,11)" on the
		// next line.
		sdScheduleIds = sdScheduleIds.substring(0, sdScheduleIds.length() - 1);

		sdScheduleIds = sdScheduleIds == null ? "(" + this.getPrescripSchedId() + ")" : "(" + sdScheduleIds + ")";
		
		db.Database mc_cc = ui.Application.f0().h1(dataService.getDatabaseName(this.session.getDatabaseKey()));
		try
		{
		
		db.Cursor dataCursor = mc_cc.g("Select A.*, B.IDPRESCRIPSCHED " +
						 "FROM MGLBCLINICVARGRPDET A INNER JOIN MCAPPRESCRIPSCHED B ON (A.IDCLINICVARGRP = B.IDCLINICVARGRP) " +
		                 "WHERE A.MANDATORY = 1 " +
		                 "AND B.IDPRESCRIPSCHED IN " + sdScheduleIds); 
		
		RecordSet recordSet = dataService.toRecordSet(dataCursor);
		
		for (Record record: recordSet.records)
		{
			Long idPrescripSched = (Long) record.getField("IDPRESCRIPSCHED").getValue();
			Long idClinicVarGrp =(Long) record.getField("IDCLINICVARGRP").getValue();
			Long idClinicVar = (Long)record.getField("IDCLINICVAR").getValue();
			
			// A registration counts whether it links to the clinic variable through B.ID or
			// through B.IDCACHE, matching the two link forms used by loadClinicVariables.
			dataCursor = mc_cc.g("Select A.* " +
					 			 "FROM MCAPCLINICVARREGIST A INNER JOIN MCAPCLINICVAR B ON (A.IDCLINICVAR = B.ID OR A.IDCLINICVAR = B.IDCACHE) " +
					 			 "WHERE B.IDPRESCRIPSCHED = " + idPrescripSched + " " +
					 			 "AND B.IDCLINICVARGRP = " + idClinicVarGrp + " " +
					 			 "AND B.IDCLINICVAR = " + idClinicVar); 
			
			RecordSet recordSet1 = dataService.toRecordSet(dataCursor);
			if (recordSet1 == null || recordSet1.records.isEmpty())
			{
				return 1;
			}
		}

		return 0;
		}
		finally
		{
			try
			{
				// Runs even when a query throws, so the handle is always passed to
				// core.ClassRegistry.b before the exception propagates.
				core.ClassRegistry.b(mc_cc);
			}
			catch (Exception ez)
			{
			}
		}
	}
	
	/**
	 * Produces the text for the read-only description field: a heading chosen from the first
	 * record, followed by the item, access route, frequency, quantity and time of each record.
	 */
	private String buildPrescriptionText()
	{
		String operatorOrItem = this.getPrescripItemId() != null ? "Medicamento" : "Material / Proced. Enfermagem";
		
		String nameListLabel = "";
		String nl1;
		String nl2;
		String multiple;
		String listEnd;
		int recCount = 0;
		
		// With several records, each part is wrapped as "[Freq.: X] " and records are separated by
		// a blank line. With one record, the parts are separated by newlines instead, for example
		// "Dipirona\n\nFreq.: 6/6h\nQtde.: 1.0 ml\nHorário: ...".
		if (prescriptionSet.records.size() > 1)
		{
			nl1 = "";
			multiple = "[";
			nl2 = "] ";
			listEnd = "\n\n";
		}
		else
		{
			nl1 = "\n";
			multiple = "";
			nl2 = "";
			listEnd = "";
		}
		
		for (Record prescripSchedRecord: prescriptionSet.records)
		{
			recCount += 1;
			String oper = "";
			String itemName = "";
			String labelHour = "";
			String frequencyName = "";
			String quantity = "";
			String qtyUM = "";
			
			String dateLabel = "";
			String hourLabel = "";
			
			if (prescripSchedRecord.getField("LABELDATE").getString() != null) 
				dateLabel = prescripSchedRecord.getField("LABELDATE").getString();
			
			if (prescripSchedRecord.getField("LABELDATEHOUR").getString() != null) 
				hourLabel = prescripSchedRecord.getField("LABELDATEHOUR").getString();
			
			// Both labels default to empty strings, so the schedule time entry is always emitted.
			if (dateLabel != null || hourLabel != null)
				labelHour = multiple + "Horário: " + dateLabel  + "  " + hourLabel + nl2;
			
			if (prescripSchedRecord.getField("FREQUENCYNAME").getString() != null) 
				frequencyName = multiple + "Freq.: " + prescripSchedRecord.getField("FREQUENCYNAME").getString() + nl2;
			
			if (prescripSchedRecord.getField("MU").getString() != null) 
				qtyUM = prescripSchedRecord.getField("MU").getString();
				
			// When MEDICAMENTTYPE is 6, a fixed text replaces the numeric quantity, and that text
			// carries no bracket markers even in multi-record mode.
			Integer pMedicamentType = (Integer) prescripSchedRecord.getField("MEDICAMENTTYPE").getValue() != null ? (Integer) prescripSchedRecord.getField("MEDICAMENTTYPE").getValue() : null;
			if (pMedicamentType != null && pMedicamentType == 6)
				quantity = "Qtde.: Conforme esquema de insulina";
			else 
			{
				if (prescripSchedRecord.getField("QUANTITY").getValue() != null) 
					quantity = multiple + "Qtde.: " + ((Double)prescripSchedRecord.getField("QUANTITY").getValue()).toString() + " " + qtyUM + nl2;
			}
			
			// The choice between the medication layout and the nursing procedure layout is made
			// once from the first record and then applied to every record.
			if (this.getPrescripItemId() != null) 
			{
				if (prescripSchedRecord.getField("APPLICTYPEGROUPNAME").getString() != null) 
					oper = multiple + "Via de Acesso: " + prescripSchedRecord.getField("APPLICTYPEGROUPNAME").getString() + nl2;
				
				// The numeric SCMEDICAMENT code is prefixed to the material name when present.
				String itemStr = prescripSchedRecord.getField("SCMEDICAMENT").getValue() != null ? ((Long)prescripSchedRecord.getField("SCMEDICAMENT").getValue()).toString() : "";
				
				if (prescripSchedRecord.getField("SCMATERIALNAME").getString() != null) 
					itemName = multiple + itemStr + " " + prescripSchedRecord.getField("SCMATERIALNAME").getString() + nl2; 
			}
			else
			{
				if (prescripSchedRecord.getField("SCNURSINGPROCNAME").getString() != null) 
					itemName = multiple + prescripSchedRecord.getField("SCNURSINGPROCNAME").getString() + nl2; 
			}

			// Suppresses the blank-line separator after the last record so the text does not end
			// with empty lines.
			if (recCount == prescriptionSet.records.size())
				listEnd = "";
			
			nameListLabel += itemName + nl1 + oper + nl1 + frequencyName + nl1 + quantity + nl1 + labelHour + listEnd;
		}
		
		return operatorOrItem + "\n\n" + nameListLabel;
	}
	
	/**
	 * Builds the red warning shown above the anticipation field, but only for schedules whose
	 * TIMEDUSETYPE is null or 0.
	 */
	private widgets.SpanLabel buildAnticipationWarning()
	{
		widgets.SpanLabel warn = new widgets.SpanLabel("Atenção: você deverá justificar o motivo da antecipação do procedimento no campo abaixo. Antecipe o procedimento somente quando receber orientação expressa da base.");
		
		warn.l1().n1((byte) 2);
		warn.l1().d1(1, 1, 1, 1);
		warn.l9().S0(ui.Font.B(64, 1, 0));
		warn.l9().Q0(ColorPalette.colorRed);
		
		return warn;		
	}
	
	/**
	 * Returns the schedule rows for this item or nurse prescription that still have no applied
	 * quantity although they carry a positive NPMED or NPMAT, ordered by IDMATERIAL. A non-empty
	 * result means consumption is still unregistered.
	 */
	private RecordSet loadConsumptionRecords(final Record record)
	{
		long idPrescripSched = (long) record.getField("IDPRESCRIPSCHED").getValue();
		
		String whereClause = "";
		if (record.getField("IDPRESCRIPITEM").getValue() != null) 
		{
			whereClause = " IDPRESCRIPSCHED = " + idPrescripSched + 
						" AND IDPRESCRIPITEM = " + ((Long)record.getField("IDPRESCRIPITEM").getValue()).longValue() +   
						" AND (APPLICQUANTITY is null OR APPLICQUANTITY = 0)" +
						" AND ( (NPMED is not null AND NPMED > 0) OR (NPMAT is not null AND NPMAT > 0) )";
		}
		else if (record.getField("IDPRESCRIPNURSE").getValue() != null)
		{
			whereClause = " IDPRESCRIPSCHED = " + idPrescripSched + " AND IDPRESCRIPNURSE = " + 
						((Long)record.getField("IDPRESCRIPNURSE").getValue()).longValue() + 
						" AND (APPLICQUANTITY is null OR APPLICQUANTITY = 0)" + " AND QUANTITY is not null" +
						" AND ( (NPMED is not null AND NPMED > 0) OR (NPMAT is not null AND NPMAT > 0) )";						
		}			
		
		//Itens com consumo ainda não registrado
		return dataService.select("MCAPPRESCRIPSCHED", null, whereClause, "IDMATERIAL");
	}
	
	/**
	 * Lays out the whole screen: an optional admission header, the description, a materials
	 * indicator, the date pickers, the observation and justification fields chosen by schedule
	 * status, and a bottom button grid sized by the flags computed below.
	 */
	private void buildMainPanel()
	{
		//Caixa principal
		mainPanel = new ui.Panel(layouts.BoxLayout.u());
		
		styles.Style mainStyle = mainPanel.l1();
		mainStyle.n1((byte) 2);
		mainStyle.d1(0, 1, 0, 0);
		
		//Cabeçalho opcional da internação
		if (dataService.hasAdmissionHeader())
		{
			ui.Panel orderPanel = new ui.Panel(layouts.BoxLayout.u());
			orderPanel.b9(false);
			orderPanel.a9(false);
			orderPanel.d7(dataService.buildAdmissionHeader(this.getAdmissionId()));
			
			styles.Style panelStyle = orderPanel.l1();
			panelStyle.n1((byte) 2);
			panelStyle.d1(0, 1, 1, 1);
			
			mainPanel.d7(orderPanel);
		}
		
		String prescripText = buildPrescriptionText();
		DialogFactory.EditDialog description = buildDescriptionField(prescripText);
		
		mainPanel.d7(description);
		
		// buildStockIcon returns null when the first record has no NPMAT, and in that case the
		// indicator row is left out.
		widgets.GifPanel iconPanel = buildStockIcon();
		if (iconPanel != null)
		{
			//Indicador de registro de materiais
			ui.Panel notePanel = new ui.Panel(layouts.BoxLayout.r());
			notePanel.d7(ComponentFactory.createLabel(true, "Registro de materiais: ", graphics.Colors.i));
			notePanel.d7(buildStockIcon());

			styles.Style noteStyle = notePanel.l1();
			noteStyle.n1((byte) 2);
			noteStyle.d1(0, 0, 1, 1);
			
			mainPanel.i7(notePanel);
		}
		
		// Opens with the stored realized end date when there is one, otherwise with the current
		// time.
		Date realizedDate = (getRealizedEndDate() != null ? getRealizedEndDate() : new Date()); 

		realizationDate = new CalendarField("Realização em", realizedDate, 0, false);
		realizationDate.l1().n1((byte) 2);
		realizationDate.l1().d1(1, 1, 1, 1);
		
		mainPanel.d7(realizationDate);

		// A copy of the stored programmed end date, or empty when none is stored.
		Date prgEndDate = null; 
		if (getProgrammedEndDate() != null)
			prgEndDate = new Date(getProgrammedEndDate().getTime());
		
		conclusionDate = new CalendarField("Conclusão em", prgEndDate, 0, true);
		conclusionDate.l1().n1((byte) 2);
		conclusionDate.l1().d1(1, 1, 1, 1);
		
		// Registered even when the field is hidden, so the realization date still reacts if the
		// conclusion value changes.
		conclusionDate.addListener(this);
		
		//Campo de conclusão somente quando não estiver oculto
		if (! dataService.hidesConclusionDate())
			mainPanel.d7(conclusionDate);
		
		observationsField = fieldFactory.createEditDialogWithOptions("Observações da Checagem", true, 4000, 2, 1, false);
		observationsField.l1().n1((byte) 2);
		observationsField.l1().d1(1, 1, 1, 1);		
		
		// For multi-record selections both texts are null, so both fields start empty.
		String comments = realizedInfo;
		observationsField.setText(comments);
		
		mainPanel.d7(observationsField);

		anticipationField = fieldFactory.createEditDialogWithOptions("Justificar Antecipação", true, 500, 2, 1, false);
		anticipationField.l1().n1((byte) 2);
		anticipationField.l1().d1(1, 1, 1, 1);
		
		comments = this.comments;
		anticipationField.setText(comments);
		
		// Status is computed once here; saveRecord recomputes it, so the set of fields shown and
		// the rules checked can differ if the time crosses a tolerance boundary in between.
		int status = getScheduleStatus();
		
		if (status == 1)
		{
			delayJustification = fieldFactory.createIndexedDialog("Justificar Atraso", dataService.getDelayReasons(), true);
			delayJustification.l1().n1((byte) 2);
			delayJustification.l1().d1(1, 1, 1, 1);
			
			mainPanel.d7(delayJustification);
		}
		else if (status == 0)
		{
			// Makes the anticipation justification mandatory in saveRecord.
			anticipated = true;
				
			//Alerta ao usuário
			if (prescriptionSet.records.get(0).getField("TIMEDUSETYPE").getValue() == null || (Integer)prescriptionSet.records.get(0).getField("TIMEDUSETYPE").getValue() == 0)
				mainPanel.d7(buildAnticipationWarning());

			mainPanel.d7(anticipationField);
		}

		// Container for the button grid, with only its top edge bordered.
		ui.Panel centerPanel = new ui.Panel(new layouts.BorderLayout());
		styles.Border border1 = styles.Border.E(1, graphics.Colors.a);
		styles.Border border2 = styles.Border.p();
		styles.Border border = styles.Border.i(border1, border2, border2, border2);
		
		styles.Style panelRegistersStyle = centerPanel.l1();
		panelRegistersStyle.K0(border);
		panelRegistersStyle.n1((byte) 2);
		panelRegistersStyle.d1(0, 0, 1, 1);
		
		// Each flag decides both whether a button is added and how many grid columns are reserved
		// for it.
		boolean hasNursingMedOrMat = this.hasNursingMedOrMat();
		
		boolean hasClinicVar = false;
		
		if (this.hasClinicVarGroup())
			if (this.getPrescripNurseId() != null)
				if (dataService.usesClinicVars())
					hasClinicVar = true;
		
		boolean hasAppointments = false;
		if (this.getAdmissionId() != null && this.getPrescripNurseId() != null)
			if (dataService.getNotesMode() == 1)
				hasAppointments = true;
		
		// Worked counts: med or mat gives save, consume, loss and back (4); adding clinic vars
		// gives 5; adding notes gives 6, and with all three the back button is dropped, giving 5
		// again. Without med or mat: save and back make 2; adding clinic vars makes 3.
		int nButtons = 4;
		
		if (hasNursingMedOrMat)
			nButtons = 4;
		else
			nButtons = 2;
		
		if (hasClinicVar)
			nButtons += 1;
		
		if (hasAppointments)
			nButtons += 1;
		
		if (hasNursingMedOrMat && hasClinicVar && hasAppointments)
			nButtons -= 1;
		
		//Com apenas dois botões, a grade mantém quatro colunas
		int nColumns = nButtons != 2 ? nButtons : 4;
		
		layouts.GridLayout buttons = new layouts.GridLayout(1, nColumns);
		ui.Panel buttonsPanel = new ui.Panel(buttons);
		
		styles.Style buttonsPanelStyle = buttonsPanel.l1();
		buttonsPanelStyle.n1((byte) 2);
		buttonsPanelStyle.d1(0, 1, 0, 0);
		
		// Two blank buttons pad the grid so that save and back sit in the two middle columns.
		if (nButtons == 2)
		{
			ui.Button2 dummy = new ui.Button2("");
			buttonsPanel.d7(dummy);
			
			buttonsPanel.i7(saveButton);
			buttonsPanel.i7(backButton);
			
			dummy = new ui.Button2("");
			buttonsPanel.d7(dummy);
		}
		else
		{
			buttonsPanel.i7(saveButton);
			
			if (hasNursingMedOrMat)
			{
				buttonsPanel.i7(consumeButton);
				buttonsPanel.i7(lossButton);
			}
			
			if (hasClinicVar)
				buttonsPanel.i7(checkListButton);
			
			if (hasAppointments)
				buttonsPanel.i7(notesButton);
			
			// The back button is left out only when all three optional button groups are present,
			// which matches the minus one in the column count.
			if (!hasNursingMedOrMat || !hasClinicVar || !hasAppointments)
				buttonsPanel.i7(backButton);
		}
		
		centerPanel.j7("Center", buttonsPanel);
		
		// The main panel fills the centre and the button grid is pinned to the bottom.
		V8(new layouts.BorderLayout());
		j7("Center", mainPanel);
		j7("South", centerPanel);
		
		mainPanel.b9(true);
		mainPanel.a9(false);
	}
	
	/**
	 * Opens the appointment notes for the admission; its back action returns to the screen that
	 * was current when the notes were opened.
	 */
	private void openNotes()
	{
		final ui.Screen parentScreen = ui.Application.f0().Q();
		String title = dataService.buildTitle(getAdmissionId(), "Anotações");
		NurseAppointmentsScreen appointments = new NurseAppointmentsScreen(session, dataService, title, this.getAdmissionId());
		
		appointments.kb(new ui.Action("Voltar")
		{
			public void g(events.ActionEvent ev)
			{
				parentScreen.Kb();
			}
		});
		
		appointments.setMenuListener(null);
		appointments.Ib();
	}
	
	private void clearConsumptionFlag()
	{
		consumptionRegistered = false;
	}
	
	/**
	 * Loads the texts that buildMainPanel places in its fields, then builds all six buttons
	 * regardless of which ones will be shown.
	 */
	private void initButtons()
	{
		realizedInfo = null;
		comments = null;
		
		if (this.prescriptionSet.records.size() == 1)
		{
			if (this.getRealizedInfo() != null) 
				realizedInfo = this.getRealizedInfo();

			if (this.getComments() != null) 
				comments = this.getComments();
		}
		
		saveButton = buildSaveButton();
		consumeButton = buildConsumeButton();
		lossButton = buildLossButton();
		backButton = buildBackButton();
		
		checkListButton = buildCheckListButton();
		notesButton = buildNotesButton();
	}
	
	/**
	 * Runs from the consumption screen's back action. It recolours the consume button to navy and
	 * records that consumption was visited, so saveRecord stops requiring it.
	 */
	private void enableConsumeButton()
	{
		styles.Style style = styles.StyleFactory.j().g("Button");
		style.C0(ColorPalette.colorNavy);
		style.Q0(ColorPalette.colorNavy);
		style.l0(4);
		
        ui.Icon icon = ui.IconFactory.m0('\ue550', style).c0(100);
        consumeButton.i(icon);
		
		styles.Style btnStyle = consumeButton.A2();
		btnStyle.S0(ui.Font.B(64, 0, 8));
		btnStyle.Q0(ColorPalette.colorNavy);
		btnStyle.C0(graphics.Colors.a);		
		
		consumptionRegistered = true;
		consumeButton.o();
	}
	
	private void setCheckListDone(boolean checkListDone)
	{
		this.checkListDone = checkListDone;
	}
	
	/**
	 * Opens one of two checklist screens and, on return, re-reads the pending state to refresh the
	 * button and the first record.
	 */
	private void openCheckList()
	{
		final ui.Screen parentScreen = ui.Application.f0().Q();
		String backCaption = translate("TT_Back");
		
		ui.Action backAction = new ui.Action(backCaption)
		{
			public void g(events.ActionEvent ev)
			{
				parentScreen.Kb();
				
				// After the child screen closes, the pending state is recomputed from the
				// database, because the checklist may have changed CLINICVARPEND.
				boolean checkListDone = getClinicVarPendingIn(null).intValue() == 1;

				if (checkListDone)
				{
					// Writes the fresh result into the first record and uses the forest green icon
					// when the result is 1, and the navy icon otherwise.
					prescriptionSet.records.get(0).getField("CLINICVARPEND").setValue(1);
					
					styles.Style style = styles.StyleFactory.j().g("Button");
					style.C0(ColorPalette.colorForestGreen);
					style.Q0(ColorPalette.colorForestGreen);
					style.l0(4);
					
				    ui.Icon icon = ui.IconFactory.m0('\ue745', style).c0(100);
				    checkListButton.i(icon);
					
					setCheckListDone(true);
				}
				else
				{
					prescriptionSet.records.get(0).getField("CLINICVARPEND").setValue(0);
					
					styles.Style style = styles.StyleFactory.j().g("Button");
					style.C0(ColorPalette.colorNavy);
					style.Q0(ColorPalette.colorNavy);
					style.l0(4);
					
				    ui.Icon icon = ui.IconFactory.m0('\ue745', style).c0(100);
				    checkListButton.i(icon);
					
					setCheckListDone(false);
				}
				checkListButton.o();
			}
		};
		
		try
		{
			// When registrations already exist, ScreenPresenter is used, with a new Session2 built
			// from the user's login and context; otherwise ChecklistPanel is opened with this
			// view's session.
			RecordSet recordSet = loadClinicVariables(prescriptionSet);
			
			Session2 sessionInfo = new Session2(this.session.getUserLogin(), this.session.getUserContext());
			
			if (recordSet != null && !recordSet.records.isEmpty())
			{
				ui.Screen checkListPresenter = new ScreenPresenter(sessionInfo, dataService, prescriptionSet, true);

				checkListPresenter.kb(backAction);
				checkListPresenter.Ib();
			}
			else
			{
				ui.Screen checkListPresenter = new ChecklistPanel(session, prescriptionSet, dataService, true);
				
				checkListPresenter.kb(backAction);
				checkListPresenter.Ib();
			}
		} 
		catch (Exception ex)
		{
			// Any failure, including one from the constructors of the child screens, is shown as
			// an error box and the screen stays open.
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao verificar Check-List.\n\n" + ex.getMessage());
		}
	}
	
	/**
	 * Opens the consumption registration list for all shown schedules, unless the selection mixes
	 * items in a way the check below rejects.
	 */
	private void openConsumption()
	{
		try
		{
			final ui.Screen parentScreen = ui.Application.f0().Q();
			boolean hasNeededItem = false;
			boolean allItemsScheduled = true;
			boolean needMedChanged = false;
			
			// The result depends on order: hasNeededItem is set only when a record with UseType 0
			// comes after one with UseType above 0. For example, [UseType 1 with TimedUseType
			// null, UseType 0] is blocked, while the reversed order is not.
			for (Record prescriptionSched : prescriptionSet.records)
			{
				Integer useType = (Integer)prescriptionSched.getField("UseType").getValue();
				Integer oldUseType = (Integer)prescriptionSched.getField("TimedUseType").getValue();
				
				if (useType != null && useType > 0)
				{
					// Any UseType above 0 whose TimedUseType is not 1 makes allItemsScheduled
					// false.
					if (oldUseType == null || oldUseType != 1)
						allItemsScheduled = false;
					
					needMedChanged = true;
				}
				else if (useType != null && useType == 0)
				{
					if (needMedChanged)
						hasNeededItem = true;
				}
			}
			
			if (hasNeededItem && !allItemsScheduled)
			{
				MessageBox.showWithTitle(MessageType.INFORMATION, DialogOptions.OK, "Informação", "Itens 'se necessário' devem ser 'aprazados' antes de serem apontados. Para realizar o 'aprazamento', selecione um único item 'se necessário' por vez. Para continuar os apontamentos em lista desmarque o item 'se necessário' da seleção atual.");
				return;
			}
			
			// Every shown schedule id is passed, so the child screen covers the whole selection.
			ArrayList<Long> schedIds = new ArrayList<>();
			for (Record record : prescriptionSet.records)
				schedIds.add((Long)record.getField("IDPRESCRIPSCHED").getValue());
			
			MedicationListScreen registrationScreen = new MedicationListScreen(session, "Consumo", this.getAdmissionId(), schedIds, 
					dataService, this, this.primaryAction, this.secondaryAction, false, false);
			
			String backText = translate("TT_Back");
			ui.Action backAction = new ui.Action(backText)
			{
				public void g(events.ActionEvent e)
				{
					// Only the consumption path sets consumptionRegistered; returning from the
					// loss screen does not.
					enableConsumeButton();
					
					parentScreen.Kb();
		        }
			};
			
			registrationScreen.kb(backAction);
			registrationScreen.Ib();
			
		} catch (Exception ex)
		{
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
		}
	}
	
	/**
	 * Same selection check and screen as openConsumption, but opened with the loss caption and
	 * true instead of false in the first trailing boolean; its back action changes no state here.
	 */
	private void openLoss()
	{
		try
		{
			final ui.Screen parentScreen = ui.Application.f0().Q();
			boolean hasNeededItem = false;
			boolean allItemsScheduled = true;
			boolean needMedChanged = false;
			
			for (Record prescriptionSched : prescriptionSet.records)
			{
				Integer useType = (Integer)prescriptionSched.getField("UseType").getValue();
				Integer oldUseType = (Integer)prescriptionSched.getField("TimedUseType").getValue();
				
				if (useType != null && useType > 0)
				{
					if (oldUseType == null || oldUseType != 1)
						allItemsScheduled = false;
					
					needMedChanged = true;
				}
				else if (useType != null && useType == 0)
				{
					if (needMedChanged)
						hasNeededItem = true;
				}
			}
			
			if (hasNeededItem && !allItemsScheduled)
			{
				MessageBox.showWithTitle(MessageType.INFORMATION, DialogOptions.OK, "Informação", "Itens 'se necessário' devem ser 'aprazados' antes de serem apontados. Para realizar o 'aprazamento', selecione um único item 'se necessário' por vez. Para continuar os apontamentos em lista desmarque o item 'se necessário' da seleção atual.");
				return;
			}
			
			ArrayList<Long> schedIds = new ArrayList<>();
			for (Record record : prescriptionSet.records)
				schedIds.add((Long)record.getField("IDPRESCRIPSCHED").getValue());
			
			MedicationListScreen registrationScreen = new MedicationListScreen(session, "Reg. Perdas", this.getAdmissionId(), schedIds, 
					dataService, this, this.primaryAction, this.secondaryAction, true, false);
			
			String backText = translate("TT_Back");
			ui.Action backAction = new ui.Action(backText)
			{
				public void g(events.ActionEvent e)
				{
					parentScreen.Kb();
		        }
			};
			
			registrationScreen.kb(backAction);
			registrationScreen.Ib();
			
		} catch (Exception ex)
		{
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
		}
	}
	
	/**
	 * Shows a short toast; any exception while showing it is ignored, so a failed toast never
	 * aborts the caller.
	 */
	private void showMessage(final String message)
	{
		try
		{
			toast.Toast.b(IwMobileApp.getInstance().getPayload(), message, 0).c();
		}
		catch (Exception ex)
		{
		}
	}
	
	/**
	 * Validates and then writes the realization of every shown schedule in a single
	 * updateSchedules call. Every check returns before that call, so a rejected save writes
	 * nothing.
	 */
	private void saveRecord()
	{
		// While dataService is synchronizing, the save is refused with a toast, and the user must
		// press save again afterwards.
		if (dataService.isSynchronizing())
		{
			try
			{
				toast.Toast.b(IwMobileApp.getInstance().getPayload(), "Aguarde o término do sincronismo...", 0).c();
				ui.Application.f0().W1(1000);
			}
			catch (Exception ex)
			{
			}
			
			return;
		}
		
		try
		{
			// Only records with an IDPRESCRIPITEM are checked here, although
			// loadConsumptionRecords can also handle nurse prescriptions.
			for (Record record : prescriptionSet.records)
			{
				if ((Long)record.getField("IDPRESCRIPITEM").getValue() != null)
				{
					if (!consumptionRegistered)
					{
						RecordSet consumptionRecords = loadConsumptionRecords(record);
						
						if (consumptionRecords != null && !consumptionRecords.records.isEmpty())
						{
							//Exige o registro de consumo, salvo quando dispensado
							if (!dataService.skipsConsumptionCheck())
							{
								MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Realize primeiramente o registro de consumo de todos dos materiais.");
								return;
							}
						}
					}
				}
			}
			
			String prescripSchedIds = "";
			for (Record prescripSchedRecord: prescriptionSet.records)
			{
				prescripSchedIds +=  ((Long)prescripSchedRecord.getField("IDPRESCRIPSCHED").getValue()).toString() + ",";
			}
			prescripSchedIds = prescripSchedIds.substring(0, prescripSchedIds.length() - 1);
			
			// When clinic variables are in use, one missing mandatory variable blocks the save for
			// every shown schedule.
			if (dataService.usesClinicVars())
			{
				//VARIÁVEIS CLÍNICAS => Checa variáveis obrigatórias
				int nobg = checkMandatoryVars();
				if (nobg > 0)
				{
					MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Existem variáveis de apontamento obrigatório para este procedimento. Aponte essas variáveis antes de continuar.");
					return;
				}
				
				this.getClinicVarPending();
			}
			
			// Sign codes: late (status 1) is written as 4, early (0) as 3, and on time (2) as 5.
			int status = getScheduleStatus();
			int signType = (status == 1 ? new Integer(4) : (status == 0 ? new Integer(3) : new Integer(5)));
			
			Date progrEndDate = (conclusionDate.getDate() != null ? conclusionDate.getDate() : null); 
			
			// Equal times are rejected too; the conclusion must be strictly later than the
			// realization.
			if (realizationDate.getDate() != null && progrEndDate != null && 
					progrEndDate.getTime() <= realizationDate.getDate().getTime())
			{
				MessageBox.show(MessageType.ATTENTION, DialogOptions.OK, "A data de conclusão prevista deve ser posterior à data da realização");
				return;
			}
			
			RecordSet recordSetToSave = new RecordSet();
			RecordSet updatedRecords = new RecordSet();
			
			boolean firstRecord = true;
			for (Record prescripSchedRecord: prescriptionSet.records)
			{
				long sdScheduleId = (long) prescripSchedRecord.getField("IDPRESCRIPSCHED").getValue();
				String where = "";
				String clause = "";
				
				if ((Long)prescripSchedRecord.getField("IDPRESCRIPITEM").getValue() != null)
					clause += "IDPRESCRIPITEM = " + ((Long)prescripSchedRecord.getField("IDPRESCRIPITEM").getValue()).longValue();
				else if ((Long)prescripSchedRecord.getField("IDPRESCRIPNURSE").getValue() != null)
					clause += "IDPRESCRIPNURSE = " + ((Long)prescripSchedRecord.getField("IDPRESCRIPNURSE").getValue()).longValue();
				
				clause += " AND IDPRESCRIPSCHED = " + sdScheduleId;
				
				where = "( " + clause + " ) OR ( IDPRESCHEDOWNERMAT = " + sdScheduleId + " )";
				// For item 7 and schedule 42 the filter reads "( IDPRESCRIPITEM = 7 AND
				// IDPRESCRIPSCHED = 42 ) OR ( IDPRESCHEDOWNERMAT = 42 )", so rows owned by the
				// schedule are updated as well.
				DataField whereField = new DataField("WHERE", "String", where);
				DataField realizedStatusField = new DataField("SIGN", "Integer", Integer.valueOf(signType));
				
				DataField realizedDateField = null;
				DataField realizedEndDateField = null;
				DataField progrEndDateField = null;
				
				// Without a conclusion date, REALIZEDDATE and REALIZEDENDDATE both receive the
				// realization time.
				if (realizationDate.getDate() != null)
				{
					//Se não for declarado data final
					if (progrEndDate == null)
						realizedEndDateField = new DataField("REALIZEDENDDATE", "Long", new Long(realizationDate.getDate().getTime()));
					
					realizedDateField = new DataField("REALIZEDDATE", "Long", new Long(realizationDate.getDate().getTime()));
				}
				
				// With a conclusion date, PROGRAMMEDENDDATE takes it, REALIZEDENDDATE is written
				// as null, and REALIZEDDATE falls back to the conclusion time when no realization
				// date was chosen.
				if (progrEndDate != null)
				{
					//Atualiza data prevista para término
					progrEndDateField = new DataField("PROGRAMMEDENDDATE", "Long", new Long(progrEndDate.getTime()));
					
					realizedEndDateField = new DataField("REALIZEDENDDATE", "Long", null);
					
					if (realizationDate.getDate() == null)
						realizedDateField = new DataField("REALIZEDDATE", "Long", new Long(progrEndDate.getTime()));
				}
					
				DataField idProfCheckField = new DataField("IDPROFCHECK", "Long", new Long(session.getProfessionalId()));
				String realizedInfo = "";
				
				Record recToSave = new Record();
				recToSave.add(whereField);
				recToSave.add(realizedStatusField);
	
				if (realizedDateField != null)
					recToSave.add(realizedDateField);
				
				if (realizedEndDateField != null)
					recToSave.add(realizedEndDateField);
				
				if (progrEndDateField != null)
					recToSave.add(progrEndDateField);
				
				recToSave.add(idProfCheckField);

				// Checked inside the loop but before anything is written, so a missing delay
				// reason aborts the whole save. Index 0 passes this check, although the next step
				// adds reason text only for indexes above 0.
				if (status == 1 && delayJustification != null && delayJustification.getSelectedIndex() < 0)
				{
					MessageBox.show(MessageType.ATTENTION, DialogOptions.OK, "Selecione uma justificativa para o atraso na realização.");
					return;
				}
				
				if (observationsField.getText() != null && observationsField.getText().trim().length() > 0)
				{
					realizedInfo = observationsField.getText();
					
					DataField realizedInfoField = new DataField("REALIZEDINFO", "String", realizedInfo);
					recToSave.add(realizedInfoField);
				}
				
				String delayJustInfo = "";
				if (status == 1 && delayJustification != null && delayJustification.getSelectedIndex() > 0) 
					delayJustInfo = "Motivo do atraso: " + delayJustification.getSelectedText();
				
				String comments = "";
				// A non-empty anticipation text is always included in the comments; when the text
				// is empty, only an early schedule blocks the save.
				if (anticipationField != null && anticipationField.getText() != null && anticipationField.getText().trim().length() > 0)
				{
					comments = anticipationField.getText();
				}
				else if (anticipated)
				{
					MessageBox.show(MessageType.ATTENTION, DialogOptions.OK, "Informe a justificativa para a antecipação da atividade antes de efetivar o registro");
					return;
				}
				
				// For example, the justification "A", no delay reason and the observation "B" give
				// "A\n\nB". The result is cut to 4000 characters.
				comments = comments + delayJustInfo + "\n\n" + realizedInfo;
				if (comments.length() > 4000) comments = comments.substring(0, 4000); 
				
				DataField commentsField = new DataField("COMMENTS", "String", comments);
				recToSave.add(commentsField);
				
				if (firstRecord)
				{
					String consistenceTag = dataService.getParameter(6953L);
					if (consistenceTag != null) 
						consistenceTag.length();
				}
				
				recordSetToSave.add(recToSave);

				// The copy carries the schedule id so that the in-memory records can be matched
				// after the write.
				Record updatedRecord = ComponentFactory.copyRecord(recToSave);
				updatedRecord.add(new DataField("IDPrescripSched", "Long", (Long)prescripSchedRecord.getField("IDPRESCRIPSCHED").getValue()));
				
				updatedRecords.add(updatedRecord);

				firstRecord = false;
			}
	
			if (recordSetToSave.records.size() > 0)
			{
				dataService.updateSchedules(recordSetToSave);
			}
			
			// Two passes keep the in-memory records in line with what was written: the first
			// removes each written field from its record, and the second adds the new values back.
			for (Record prescripSchedRecord: prescriptionSet.records)
			{
				Record updatedRecord = ComponentFactory.findRecord(updatedRecords, "IDPrescripSched", ((Long)prescripSchedRecord.getField("IDPrescripSched").getValue()).longValue());
				if (updatedRecord == null) continue;
				
				if (updatedRecord.getField("REALIZEDDATE") != null)
					prescripSchedRecord.fields.remove("REALIZEDDATE");
					
				if (updatedRecord.getField("REALIZEDENDDATE") != null)
					prescripSchedRecord.fields.remove("REALIZEDENDDATE");
				
				if (updatedRecord.getField("PROGRAMMEDENDDATE") != null)
					prescripSchedRecord.fields.remove("PROGRAMMEDENDDATE");
				
				if (updatedRecord.getField("REALIZEDINFO") != null)
					prescripSchedRecord.fields.remove("REALIZEDINFO");
				
				if (updatedRecord.getField("COMMENTS") != null)
					prescripSchedRecord.fields.remove("COMMENTS");
			}
			
			// A REALIZEDENDDATE written as null is added back with a null value.
			for (Record updatedRecord: updatedRecords.records)
			{
				Long sdScheduleId = (Long) updatedRecord.getField("IDPrescripSched").getValue();
				Record prescripSchedRecord = ComponentFactory.findRecord(this.prescriptionSet, "IDPrescripSched", sdScheduleId.longValue());
				if (prescripSchedRecord == null) continue;
			
				if (updatedRecord.getField("REALIZEDDATE") != null)
					prescripSchedRecord.add(new DataField("REALIZEDDATE", "Long", 
							(Long)updatedRecord.getField("REALIZEDDATE").getValue()));
				
				if (updatedRecord.getField("REALIZEDENDDATE") != null)
					prescripSchedRecord.add(new DataField("REALIZEDENDDATE", "Long", 
							(Long)updatedRecord.getField("REALIZEDENDDATE").getValue()));
				
				if (updatedRecord.getField("PROGRAMMEDENDDATE") != null)
					prescripSchedRecord.add(new DataField("PROGRAMMEDENDDATE", "Long", 
							(Long)updatedRecord.getField("PROGRAMMEDENDDATE").getValue()));
				
				if (updatedRecord.getField("REALIZEDINFO") != null)
					prescripSchedRecord.add(new DataField("REALIZEDINFO", "String", 
							(String)updatedRecord.getField("REALIZEDINFO").getValue()));
				
				if (updatedRecord.getField("COMMENTS") != null)
					prescripSchedRecord.add(new DataField("COMMENTS", "String", 
							(String)updatedRecord.getField("COMMENTS").getValue()));
			}
			
			showMessage("Realização efetuada com sucesso.");
			
			// Set only after updateSchedules and the local refresh have completed without an
			// exception.
			registrationStatus = 1;
			ui.Application.f0().Q().U9().g(null);
		}
		catch (Exception ex)
		{
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
		}
	}

	/**
	 * True when any record has NPMED plus NPMAT above 0, with null counts taken as 0; this decides
	 * whether the consume and loss buttons are shown.
	 */
	private boolean hasNursingMedOrMat()
	{
		boolean ret = false;
		
		for (Record prescripSchedRecord: prescriptionSet.records)
		{
			Integer nursingMed = (Integer) prescripSchedRecord.getField("NPMED").getValue() == null ? 0 : (Integer) prescripSchedRecord.getField("NPMED").getValue();
			Integer nursingMat = (Integer) prescripSchedRecord.getField("NPMAT").getValue() != null ? (Integer) prescripSchedRecord.getField("NPMAT").getValue() : 0;
			
			if (nursingMed + nursingMat > 0)
			{
				ret = true;
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns null when the first record has no NPMAT or an NPMAT of 0. Otherwise it returns an
	 * indicator coloured orange when NPMED is absent or 0, and graphics.Colors.f when both are
	 * present. The indicator is built from the icon's two dimensions, each divided by two.
	 */
	private widgets.GifPanel buildStockIcon()
	{
		styles.Style style = styles.StyleFactory.j().g("Button");

		boolean hasNpmat = getNpmat() != null && !getNpmat().toString().equals("0");
		boolean hasNpmed = getNpmed() != null && !getNpmed().toString().equals("0");
		
		if (hasNpmat)
		{
			getNpmatChecked();
			if (hasNpmed) getNpmedChecked();
			
			boolean needCheck = false;
			
			if (hasNpmat && hasNpmed)
			{
				needCheck = true;
				style.C0(graphics.Colors.f);
	    		style.Q0(graphics.Colors.f);
			}
			else if (hasNpmat && !hasNpmed)
			{
				needCheck = true;
				style.C0(ColorPalette.colorOrange);
	    		style.Q0(ColorPalette.colorOrange);
			}
			
			if (needCheck)
			{
	    		ui.Icon fullIcon = ui.IconFactory.m0('\ue88e', style);
	    		ui.Icon halfIcon = fullIcon.b0(fullIcon.H() / 2, fullIcon.x() / 2);
	    		widgets.GifPanel gif = new widgets.GifPanel(halfIcon);
	    		return gif;
			}
			else
			{
				widgets.GifPanel gif = new widgets.GifPanel((ui.Icon) null);
				return gif;
			}
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Builds the read-only description box, with an 8000-character limit, for the text from
	 * buildPrescriptionText.
	 */
	private DialogFactory.EditDialog buildDescriptionField(String text)
	{
		DialogFactory.EditDialog field = this.fieldFactory.
			createEditDialogWithSize("", false, 8000, false);
		field.l1().n1((byte) 2);
		field.l1().d1(1, 1, 1, 1);
		
		field.getInputField().h8(true);
		field.getInputField().l1().S0(ui.Font.B(64, 1, 8));
		field.getInputField().l1().Q0(ColorPalette.colorForestGreen);
		
		field.setText(text);
		return field;
	}
	
	/**
	 * This and the following getters read only the first record of prescriptionSet.
	 */
	public String getComments()
	{
		return prescriptionSet.records.get(0).getField("COMMENTS").getString();
	}
	
	/**
	 * Returns 1 when any shown schedule has clinic variables pending, and 0 otherwise; saveRecord
	 * and buildCheckListButton call it.
	 */
	public Integer getClinicVarPending()
	{
		String sdScheduleIds = "";
		for (Record prescripSchedRecord : prescriptionSet.records)
			sdScheduleIds += ((Long)prescripSchedRecord.getField("IDPRESCRIPSCHED").getValue()).toString() + ",";
		sdScheduleIds = sdScheduleIds.substring(0, sdScheduleIds.length() - 1);
		
		if (isClinicVarPending(sdScheduleIds))
			return 1;
		else
			return 0;
	}
	
	/**
	 * Same as getClinicVarPending, but the query runs through the given database handle;
	 * openCheckList passes null.
	 */
	public Integer getClinicVarPendingIn(final db.Database mc_cc)
	{
		String sdScheduleIds = "";
		for (Record prescripSchedRecord : prescriptionSet.records)
			sdScheduleIds += ((Long)prescripSchedRecord.getField("IDPRESCRIPSCHED").getValue()).toString() + ",";
		sdScheduleIds = sdScheduleIds.substring(0, sdScheduleIds.length() - 1);
		
		if (isClinicVarPendingIn(mc_cc, sdScheduleIds))
			return 1;
		else
			return 0;
	}
	
	public Long getAdmissionId()
	{
		return (Long) prescriptionSet.records.get(0).getField("IDADMISSION").getValue();
	}

	public Long getPrescripItemId()
	{
		return (Long) prescriptionSet.records.get(0).getField("IDPRESCRIPITEM").getValue();
	}
	
	public Long getPrescripNurseId()
	{
		return (Long) prescriptionSet.records.get(0).getField("IDPRESCRIPNURSE").getValue();
	}

	public Long getPrescripSchedId()
	{
		return (Long) prescriptionSet.records.get(0).getField("IDPRESCRIPSCHED").getValue();
	}

	public Integer getNpmat()
	{
		return (Integer) prescriptionSet.records.get(0).getField("NPMAT").getValue();
	}
	
	public Integer getNpmatChecked()
	{
		return (Integer) prescriptionSet.records.get(0).getField("NPMATCHECKED").getValue();
	}
	
	public Integer getNpmed()
	{
		return (Integer) prescriptionSet.records.get(0).getField("NPMED").getValue();
	}

	public Integer getNpmedChecked()
	{
		return (Integer) prescriptionSet.records.get(0).getField("NPMEDCHECKED").getValue();
	}
	
	/**
	 * Returns null when no programmed end date is stored.
	 */
	public Date getProgrammedEndDate()
	{
		Date programmedEndDate = null;
		Long programmedEndDateNum = (Long) prescriptionSet.records.get(0).getField("PROGRAMMEDENDDATE").getValue();
		
		if (programmedEndDateNum != null)
		{
			programmedEndDate = new Date();
			programmedEndDate.setTime(programmedEndDateNum);
		}
		
		return programmedEndDate;
	}
	
	/**
	 * PROGRUSETYPEDATE must be non-null; otherwise unboxing throws a NullPointerException.
	 * getScheduleStatus calls this only after checking that value.
	 */
	public Date getProgrUseTypeDate()
	{
		Long programmedDate = (Long) prescriptionSet.records.get(0).getField("PROGRUSETYPEDATE").getValue();
		Date prgDate = new Date();
		prgDate.setTime(programmedDate);
		return prgDate;
	}
	
	//0 = antecipado, 1 = atrasado, 2 = dentro do horário
	public int getScheduleStatus()
	{		
		// Classifies the current time against the schedule window. When either tolerance is null,
		// the schedule counts as on time.
		Date currentDate = new Date();
		Date scheduledDate = this.getScheduleDate();
		
		Long beforeMilis = this.getToleranceBefore();
		Long afterMilis = this.getToleranceAfter();
		
		if (beforeMilis == null || afterMilis == null)
			return new Integer(2);
		
		long beforeTol = 0;
		long afterTol = 0;

		// For a timed-use schedule with a PROGRUSETYPEDATE, that date replaces the schedule date,
		// and the window is fixed at 15 minutes on each side.
		if (prescriptionSet.records.get(0).getField("PROGRUSETYPEDATE").getValue() != null && prescriptionSet.records.get(0).getField("TIMEDUSETYPE").getValue() != null &&
			(Integer)prescriptionSet.records.get(0).getField("TIMEDUSETYPE").getValue() == 1) 
		{
			//Se for uso por apraz, ajusta os parâmetros
			//fixa tolerância +15 minutos para as horas do apraz
			//adota a data de realização para o apraz
			scheduledDate = getProgrUseTypeDate();
			
			beforeTol = 1000 * 60 * 15;
			afterTol = 1000 * 60 * 15;
		}
		else
		{
			// The tolerances are treated as absolute timestamps and turned into offsets. With a
			// schedule at 10:00, TOLERANCEBEFORE at 09:30 and TOLERANCEAFTER at 10:45, the time
			// 09:20 gives 0, 09:40 and 10:30 give 2, and 11:00 gives 1.
			beforeTol = scheduledDate.getTime() - beforeMilis;
			afterTol = afterMilis - scheduledDate.getTime();
		}
		
		if (currentDate.getTime() >= scheduledDate.getTime())
		{
			//Atrasado
			if (scheduledDate.getTime() + afterTol >= currentDate.getTime())
				return new Integer(2);
			else
				return new Integer(1);
		}
		else if (currentDate.getTime() >= scheduledDate.getTime() - beforeTol)
		{
			//Normal
			return new Integer(2);
		}
			
		//Antecipado
		return new Integer(0);
	}
	
	/**
	 * Returns null when no realized end date is stored; buildMainPanel then opens the realization
	 * picker at the current time.
	 */
	public Date getRealizedEndDate()
	{
		Date realizedEndDate = null;
		Long realizedEndDateNum = (Long) prescriptionSet.records.get(0).getField("REALIZEDENDDATE").getValue();
		
		if (realizedEndDateNum != null)
		{
			realizedEndDate = new Date();
			realizedEndDate.setTime(realizedEndDateNum);
		}
		
		return realizedEndDate;
	}
	
	public String getRealizedInfo()
	{
		return prescriptionSet.records.get(0).getField("REALIZEDINFO").getString();
	}
	
	/**
	 * SCHEDULEDATE must be non-null; otherwise unboxing throws, and every call to
	 * getScheduleStatus would fail.
	 */
	public Date getScheduleDate()
	{
		Long scheduledDateNum = (Long) prescriptionSet.records.get(0).getField("SCHEDULEDATE").getValue();
		Date scheduledDate = new Date();
		scheduledDate.setTime(scheduledDateNum);
		return scheduledDate;
	}
	
	public Long getToleranceAfter()
	{
		return (Long) prescriptionSet.records.get(0).getField("TOLERANCEAFTER").getValue();
	}
	
	public Long getToleranceBefore()
	{
		return (Long) prescriptionSet.records.get(0).getField("TOLERANCEBEFORE").getValue();
	}
	
	public int getRegistrationStatus()
	{
		return registrationStatus;
	}
	
	/**
	 * True when any shown record has a clinic-variable group. This is one of three conditions for
	 * showing the checklist button.
	 */
	public boolean hasClinicVarGroup()
	{
		boolean retHasClinicVarGroup = false;
		
		for (Record schedRecord : prescriptionSet.records)
		{
			if (schedRecord.getField("IDCLINICVARGRP").getValue() != null)
			{
				retHasClinicVarGroup = true;
				break;
			}
		}
		
		return retHasClinicVarGroup;
	}

	/**
	 * Keeps the two dates exclusive: choosing a conclusion clears the realization date, and
	 * clearing the conclusion sets the realization date to the current time. The calendarField
	 * argument is not read, because only conclusionDate is registered.
	 */
	@Override
	public void onCalendarChanged(CalendarField calendarField)
	{
		if (conclusionDate.getDate() != null)
			realizationDate.setValue(null);
		else
		{
			Date now = new Date();
			realizationDate.setValue(now);
		}
	}
}
