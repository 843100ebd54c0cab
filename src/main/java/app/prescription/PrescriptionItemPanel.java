/*
 * Builds one selectable card for a single prescription schedule entry, either a medication or a
 * nursing-care item, from a Record of named fields. The constructor stores the record and a query
 * callback, then initLayout builds everything. It first sets dueStatus, then calls each build
 * method, and each returns a component or null. Non-null components are stacked vertically under a
 * fixed header of tag buttons and status icons. Several builders look up related MCAPPRESCSCHEDEX
 * and MCAPPRESCRIPSCHED rows through queryService, and colour choices compare the current time
 * against 15-minute windows. Building the timed icon also sets actionKind, building the
 * next-application text sets nextDose, and the dirty flag is changed only from outside.
 */
package app.prescription;

import java.util.Calendar;
import java.util.Date;

import com.iw.mobile.IwMobileApp;

import api.Record;
import api.RecordSet;
import api.Session2;
import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;

public class PrescriptionItemPanel extends widgets.SelectableRow
{
	/**
	 * Query callback used by findPrescSchedEx and findLatestSchedule. It must be non-null whenever
	 * IDPRESCSCHEDEX or IDPRESCRIPITEM is set, because several builders and getters query through
	 * it.
	 */
	private Callback	queryService;
	private Object		host;
	private Session2	session;
	/**
	 * Vertical panel that holds every visible row. initLayout creates it and places it in the
	 * centre of this card.
	 */
	private ui.Panel		rows;

	private final String	medicationTitle	= "Medicamentos";
	private final String	careTitle		= "Cuidados";

	/**
	 * Either 0 or graphics.Colors.i, as set by updateDueStatus. buildNextApplicationRow passes it
	 * as the final colour of the next-dose text, so it must be set before that runs.
	 */
	private int					dueStatus			= 0;

	/**
	 * Stays -1 until buildTimedButton goes through applyDefaultColor or applyKindColor. Timed
	 * items, and items coloured by applyProgrammedColor, leave it at -1.
	 */
	private int					actionKind			= -1;
	/**
	 * Set only by buildNextApplicationRow, to the computed next-dose minute, and exposed through
	 * getNextDose. It stays null when that path is never reached.
	 */
	private Date				nextDose			= null;

	private int					fillColor			= graphics.Colors.d;

	private int					borderColor			= graphics.Colors.a;

	private boolean				dirty				= false;

	/**
	 * Source of every field this card shows. All getters read it, and the schedule-aware getters
	 * fall back to it when passed null.
	 */
	private Record				item;
	
	/**
	 * Only creates an empty record. initLayout is not run, so this card has no children and its
	 * other fields keep their defaults.
	 */
	public PrescriptionItemPanel(){
		item = new Record();
	}

	public PrescriptionItemPanel( Session2 session, Object host, Record item, Callback queryService )
	{
		super();

		this.session = session;
		this.queryService = queryService;
		this.host = host;
		this.item = item;

		// Must run last, because the build methods read item and query through queryService.
		initLayout();
	}

	private void setActionKind( int actionKind )
	{
		this.actionKind = actionKind;

	}

	/**
	 * Colour of the staggered-use indicator, or -1 when none applies.
	 */
	private int resolveStaggerIndicator() throws Exception
	{
		final Date now = new Date();
		final Calendar nowCal = Calendar.getInstance();
		nowCal.setTime( now );

		nowCal.set( Calendar.SECOND, 0 );
		nowCal.set( Calendar.MILLISECOND, 0 );

		// Janela de 15 min em torno da hora atual
		final long start = nowCal.getTime().getTime() - ( 15 * 60000 );
		final long end = nowCal.getTime().getTime() + ( 15 * 60000 );

		final Long progrUseType = (Long) item.getField( "PROGRUSETYPEDATE" ).getValue();
		final Long realizedDate = (Long) item.getField( "REALIZEDDATE" ).getValue();

		int latePrg = 0;
		int okPrg = 0;
		// Pending case, where a time is programmed but nothing is realized yet. Programmed 09:50
		// with now at 10:00 is inside the window and not past 10:05, so it gets dark green.
		// Programmed 09:40 is outside the window, and 10:00 is past 09:55, so it gets red.
		if( progrUseType != null && realizedDate == null )
		{

			final Date eventoDate = new Date();
			eventoDate.setTime( progrUseType );
			final Calendar eventoCal = Calendar.getInstance();
			eventoCal.setTime( eventoDate );

			eventoCal.set( Calendar.SECOND, 0 );
			eventoCal.set( Calendar.MILLISECOND, 0 );

			// The programmed time is truncated to its minute before the 15 minutes are added, so
			// lateness is measured from the start of that minute.
			final long evAux = eventoCal.getTime().getTime() + ( 15 * 60000 );

			if( progrUseType >= start && progrUseType <= end )
			{
				okPrg = 1;
			}

			if( nowCal.getTime().getTime() > evAux )
			{
				latePrg = 1;
			}
		}

		int yellow = 0;
		int green2 = 0;

		// Done case. yellow means the realization falls inside the window around now, and green2
		// means it came more than 15 minutes after the programmed minute.
		if( progrUseType != null && realizedDate != null )
		{

			final Date eventoDate = new Date();
			eventoDate.setTime( progrUseType );
			final Calendar eventoCal = Calendar.getInstance();
			eventoCal.setTime( eventoDate );

			eventoCal.set( Calendar.SECOND, 0 );
			eventoCal.set( Calendar.MILLISECOND, 0 );

			final long evAux = eventoCal.getTime().getTime() + ( 15 * 60000 );

			if( realizedDate >= start && realizedDate <= end )
			{
				yellow = 1;
			}
			if( realizedDate > evAux )  // realizada com mais de 15 min de atraso do prgUsetype
			{
				green2 = 1;
			}

		}

		// atraso program
		if( latePrg > 0 )
		{
			return com.iw.mobile.ColorPalette.colorRed;
		}
		else if( okPrg > 0 )
		{
			return com.iw.mobile.ColorPalette.colorDarkGreen;
		}
		else if( green2 > 0 )
		{
			return com.iw.mobile.ColorPalette.colorDarkViolet;
		}
		else if( yellow > 0 )
		{
			return com.iw.mobile.ColorPalette.colorDarkGreenAlt;
		}

		// -1 means no indicator applies, either because PROGRUSETYPEDATE is null or because no
		// flag was set.
		return -1;
	}

	/**
	 * Returns null when ALTERNATENAME is null, and initLayout then skips the row. An empty string
	 * still produces a label here.
	 */
	private widgets.SpanLabel buildAdministrationRow()
	{
		widgets.SpanLabel label = null;

		if( getAlternateName() != null )
		{
			label = new widgets.SpanLabel( getAlternateName() );
			label.l9().S0( ui.Font.B( 64, 1, 0 ) );
			label.l9().Q0( com.iw.mobile.ColorPalette.colorNavy );
			label.l1().n1( (byte) 2 );
			label.l1().d1( 1, 2, 1, 1 );
		}

		return label;
	}

	/**
	 * Header icons appear in this order: NP, checked, sign, then timed. The timed icon is left out
	 * for items with TIMEDUSETYPE 1. The ATB and FP buttons are always added, with empty text when
	 * they do not apply.
	 */
	private ui.Panel buildButtonRow()
	{
		final ui.Panel buttons = new ui.Panel( new layouts.FlowLayout() );

		final widgets.GifPanel buttonChecked = buildCheckedButton();
		final widgets.GifPanel buttonSign = buildSignButton();
		final widgets.GifPanel buttonTime = buildTimedButton();
		final widgets.GifPanel buttonNp = buildNpButton();

		final ui.Button2 buttonAtb = buildAtbRow();
		final ui.Button2 buttonFp = buildFpRow();
		final ui.Button2 buttonSnApz = buildSnApzRow();

		// Calling buildTimedButton above also sets actionKind as a side effect.
		final ui.Button2 buttonApz = buildApzSignal();

		buttons.d7( buttonNp ).d7( buttonChecked ).d7( buttonSign );
		if( buttonTime != null )
			buttons.d7( buttonTime );
		buttons.d7( buttonAtb ).d7( buttonFp );

		// When there is no APZ signal the SN tag takes its place. That happens for non-timed
		// items, for timed items without an indicator, and when the indicator lookup failed.
		if( buttonApz != null )
			buttons.d7( buttonApz );
		else
			buttons.d7( buttonSnApz );

		return buttons;
	}

	/**
	 * With date D and hour H the text is "Horário Prescrito: D H". When only the hour is present,
	 * a leading space remains before it.
	 */
	private widgets.SpanLabel buildPrescribedTimeRow()
	{

		widgets.SpanLabel label = null;
		if( getLabelDate() != null || getLabelDateHour() != null )
		{
			String labelDate = "";

			if( getLabelDate() != null )
			{
				labelDate = getLabelDate();
			}
			if( getLabelDateHour() != null )
			{
				labelDate += " " + getLabelDateHour();
			}

			label = new widgets.SpanLabel( "Horário Prescrito: " + labelDate );
			label.l9().S0( ui.Font.B( 64, 1, 0 ) );
			label.l9().Q0( com.iw.mobile.ColorPalette.colorTeal );
			label.l1().n1( (byte) 2 );
			label.l1().d1( 0, 0, 1, 1 );
		}
		return label;
	}

	/**
	 * Each call to getFinishedDate runs a MCAPPRESCSCHEDEX query, and this method calls it twice.
	 */
	private widgets.SpanLabel buildFinishedRow()
	{
		widgets.SpanLabel label = null;
		if( getFinishedDate() != null )
		{
			String labelDate = "Finalização Realizada: ";

			final IwMobileApp app = IwMobileApp.getInstance();
			final String dateStr = app.formatDateTimeShort( getFinishedDate() );

			labelDate += dateStr;

			label = new widgets.SpanLabel( labelDate );
			label.l9().S0( ui.Font.B( 64, 1, 0 ) );
			label.l9().Q0( com.iw.mobile.ColorPalette.colorTeal );
			label.l1().n1( (byte) 2 );
			label.l1().d1( 0, 0, 1, 1 );
		}
		return label;
	}

	private widgets.SpanLabel buildFrequencyRow()
	{
		widgets.SpanLabel label = null;
		if( getFrequencyName() != null )
		{
			String labelFrequency = "Freq.: " + getFrequencyName();
			label = new widgets.SpanLabel( labelFrequency );
			label.l9().S0( ui.Font.B( 64, 1, 0 ) );
			label.l9().Q0( com.iw.mobile.ColorPalette.colorTeal );
			label.l1().n1( (byte) 2 );
			label.l1().d1( 0, 0, 1, 1 );
		}

		return label;
	}

	/**
	 * The match is case-insensitive only because the instruction text is lowercased and the phrase
	 * is already lowercase. Any text containing the phrase gives no label.
	 */
	private widgets.SpanLabel buildInstructionsRow()
	{
		widgets.SpanLabel label = null;
		if( getInstructions() != null )
		{
			if( !getInstructions().toLowerCase().contains( "não foram registradas instruções" ) )
			{
				label = new widgets.SpanLabel( getInstructions() );

				label.l9().S0( ui.Font.B( 64, 1, 8 ) );
				final Long idPrescripNurse = getIdPrescripNurse();
				// Care items, those with IDPRESCRIPNURSE set, get dark violet. Medication items
				// get medium purple.
				int cor = com.iw.mobile.ColorPalette.colorMediumPurple;
				if( getIdPrescripNurse() == null )
				{
					cor = com.iw.mobile.ColorPalette.colorMediumPurple;
				}
				else
				{
					cor = com.iw.mobile.ColorPalette.colorDarkViolet;
				}
				label.l9().Q0( cor );
				label.l1().n1( (byte) 2 );
				label.l1().d1( 0, 0, 1, 1 );
			}
		}
		return label;
	}

	/**
	 * Queries by ID and returns the first row. It returns null when the query result is null or
	 * has no rows.
	 */
	private Record findPrescSchedEx( long schedexid )
	{
		Record rowEx = null;

		final RecordSet rsEx = queryService.select( "MCAPPRESCSCHEDEX", null, "ID = " + schedexid, "ID" );
		if( rsEx != null )
		{
			if( rsEx.rows.size() > 0 )
			{
				rowEx = rsEx.rows.get( 0 );
			}
		}

		return rowEx;
	}

	private ui.Button2 buildCareOrMedRow()
	{
		// A null IDPRESCRIPNURSE marks a medication item, shown in teal. Otherwise it is a care
		// item, shown in coral.
		final String itemType = getIdPrescripNurse() == null ? medicationTitle : careTitle;

		final ui.Button2 naview = ComponentFactory.createButton( true, itemType, getIdPrescripNurse() == null ? com.iw.mobile.ColorPalette.colorTeal
				: com.iw.mobile.ColorPalette.colorCoral );

		naview.l1().l0( 1 );
		naview.l1().n1( (byte) 2 );

		naview.l1().d1( 1, 0, 1, 1 );

		return naview;

	}

	/**
	 * Finds the schedule row with the latest PROGRUSETYPEDATE for the same IDPRESCRIPITEM.
	 * Ordering is descending, so row 0 is the newest. Returns null for care items or when no row
	 * exists.
	 */
	private Record findLatestSchedule()
	{
		Record schedule = null;

		if( getIdPrescripItem() != null )
		{
			final String schedWhere = "PROGRUSETYPEDATE IS NOT NULL AND IDPRESCRIPITEM = " + getIdPrescripItem();

			final String schedOrder = "PROGRUSETYPEDATE DESC";

			final RecordSet rs = queryService.select( "MCAPPRESCRIPSCHED", null, schedWhere, schedOrder );

			if( rs != null )
			{
				if( rs.rows.size() > 0 )
				{
					schedule = rs.rows.get( 0 );
				}
			}
		}

		return schedule;
	}

	private widgets.SpanLabel buildLocationRow()
	{
		widgets.SpanLabel label = null;

		// Shown only for care items that have a LOCALNAME.
		if( getIdPrescripNurse() != null && getLocalName() != null )
		{
			String labelLocation = "Localização: " + getLocalName();

			label = new widgets.SpanLabel( labelLocation );

			label.l9().S0( ui.Font.B( 64, 1, 0 ) );
			label.l9().Q0( com.iw.mobile.ColorPalette.colorTeal );
			label.l1().n1( (byte) 2 );
			label.l1().d1( 0, 0, 1, 1 );
		}

		return label;

	}

	private widgets.SpanLabel buildMaterialRow()
	{
		widgets.SpanLabel label = null;

		String materialDescription = "";

		// Medication items show SCMATERIALNAME, even when it is null. Care items show
		// SCNURSINGPROCNAME.
		if( getIdPrescripItem() != null || getScNursingProcName() != null )
		{
			if( getIdPrescripItem() != null )
			{
				materialDescription = getScMaterialName();
			}
			else
			{
				materialDescription = getScNursingProcName();
			}

			label = new widgets.SpanLabel( materialDescription );

			label.l9().S0( ui.Font.B( 64, 1, 16 ) );

			label.l9().Q0( com.iw.mobile.ColorPalette.colorForestGreen );
			// The layout arguments differ depending on whether an alternate-name row follows this
			// one.
			if( getAlternateName() == null || getAlternateName().length() == 0 )
			{
				label.l1().n1( (byte) 2 );
				label.l1().d1( 1, 2, 1, 1 );
			}
			else
			{
				label.l1().n1( (byte) 2 );
				label.l1().d1( 1, 1, 1, 1 );
			}
		}

		return label;

	}

	private widgets.SpanLabel buildItemNameRow()
	{
		widgets.SpanLabel label = null;

		String useTypeName = "";
		String itemDescription = "";

		if( getUseTypeName( null ) != null )
		{
			// A use-type name of "." counts as absent.
			if( !getUseTypeName( null ).equals( "." ) )
			{
				useTypeName = " - " + getUseTypeName( null );
			}
		}
		// With MEDITEM 3, type name X and use type Y, the text is "Item 3. - X - Y". Without
		// MEDITEM it is " - X - Y", which is still non-empty, so a medication item always gets
		// this row.
		if( getIdPrescripItem() != null )
		{
			itemDescription += getMedItem() != null ? "Item " + getMedItem() + "." : "";
			itemDescription += " - " + getMedicamentTypeName() + useTypeName;
		}
		else
		{
			// Care items show only "Item n.". A null NURSEPITEM leaves the text empty and gives no
			// row.
			itemDescription += getNurseItem() != null ? "Item " + getNurseItem() + "." : "";
		}

		if( itemDescription.length() > 0 )
		{
			label = new widgets.SpanLabel( itemDescription );
			label.l9().S0( ui.Font.B( 64, 1, 8 ) );
			label.l9().Q0( graphics.Colors.i );
			label.l1().n1( (byte) 2 );
			label.l1().d1( 0, 0, 1, 1 );
		}

		return label;
	}

	/**
	 * Builds up to three lines from the MCAPPRESCSCHEDEX row: preparation, realization and
	 * finalization. Each shows its start date-time and, when present, "   *" followed by its end
	 * time.
	 */
	private widgets.SpanLabel buildScheduleDatesRow()
	{
		widgets.SpanLabel label = null;

		String description = "";

		if( getIdPrescSchedEx() != null )
		{

			final Record rowEx = findPrescSchedEx( getIdPrescSchedEx() );

			// Once the row exists a label is always made, even if all six dates are null and the
			// text is empty.
			if( rowEx != null )
			{
				final Long prepSt = (Long) rowEx.getField( "PREPSTARTDATE" ).getValue();
				final Long prepEd = (Long) rowEx.getField( "PREPENDDATE" ).getValue();

				final Long realizedSt = (Long) rowEx.getField( "REALIZEDSTARTDATE" ).getValue();
				final Long realizedEd = (Long) rowEx.getField( "REALIZEDENDDATE" ).getValue();

				final Long finishSt = (Long) rowEx.getField( "FINISHSTARTDATE" ).getValue();
				final Long finishEd = (Long) rowEx.getField( "FINISHENDDATE" ).getValue();

				String prepDt = "";
				if( prepSt != null )
				{
					final Date prepData = new Date( prepSt );
					prepDt = "Preparação " + IwMobileApp.getInstance().formatDateTimeShort( prepData );

					if( prepEd != null )
					{
						final Date prepDataEnd = new Date( prepEd );
						prepDt += "   *" + IwMobileApp.getInstance().formatTime( prepDataEnd );
					}

					// The preparation and realization lines end with a newline, but the
					// finalization line does not, so the text never ends with an empty line.
					prepDt += "\n";
				}

				String realizedDt = "";
				if( realizedSt != null )
				{
					final Date realizedData = new Date( realizedSt );
					realizedDt = "Realização " + IwMobileApp.getInstance().formatDateTimeShort( realizedData );

					if( realizedEd != null )
					{
						final Date realizedDataEnd = new Date( realizedEd );
						realizedDt += "   *" + IwMobileApp.getInstance().formatTime( realizedDataEnd );
					}

					realizedDt += "\n";
				}

				String finishedDt = "";
				if( finishSt != null )
				{
					final Date finishedData = new Date( finishSt );

					finishedDt = "Finalização " + IwMobileApp.getInstance().formatDateTimeShort( finishedData );

					if( finishEd != null )
					{
						final Date finishedDataEnd = new Date( finishEd );
						finishedDt = finishedDt + "   *" + IwMobileApp.getInstance().formatTime( finishedDataEnd );
					}
				}

				description = prepDt + realizedDt + finishedDt;
				label = new widgets.SpanLabel( description );
				label.l9().S0( ui.Font.B( 64, 1, 8 ) );
				label.l9().Q0( com.iw.mobile.ColorPalette.colorNavy );
				label.l1().n1( (byte) 2 );
				label.l1().d1( 0, 0, 1, 1 );
			}
		}
		return label;
	}

	private widgets.SpanLabel buildProgrammedEndRow()
	{
		widgets.SpanLabel label = null;
		if( getProgrammedEndDate() != null )
		{
			String labelDate = "Finalização Programada: ";

			final IwMobileApp app = IwMobileApp.getInstance();
			final String dateStr = app.formatDateTimeShort( getProgrammedEndDate() );

			labelDate += dateStr;

			label = new widgets.SpanLabel( labelDate );
			label.l9().S0( ui.Font.B( 64, 1, 0 ) );
			label.l9().Q0( com.iw.mobile.ColorPalette.colorTeal );
			label.l1().n1( (byte) 2 );
			label.l1().d1( 0, 0, 1, 1 );
		}

		return label;
	}

	private widgets.SpanLabel buildPosologyRow()
	{
		widgets.SpanLabel label = null;

		String posology = "";
		String careType = "";

		// Only medication items append the group. Its getter returns "" instead of null, so this
		// test passes whenever IDPRESCRIPITEM is set, and an empty group still appends "  / ".
		if( getIdPrescripItem() != null )
		{
			if( getApplicationTypeGroupName() != null )
			{
				careType = "  / " + getApplicationTypeGroupName();
			}
		}

		if( getQuantity() != null )
		{
			final Integer medicamentType = getMedicamentType();
			// MEDICAMENTTYPE 6 replaces the dose with a fixed insulin-scheme text. Otherwise
			// quantity 2.0, MU "cp" and group "VO" give "Posol./Acesso: 2.0 cp  / VO".
			if( medicamentType != null && medicamentType.intValue() == 6 )
			{
				posology = "Posol.: Conforme esquema de insulina";
			}
			else
			{
				posology = "Posol./Acesso: " + getQuantity() + " " + getMu() + careType;
			}

			label = new widgets.SpanLabel( posology );
			label.l9().S0( ui.Font.B( 64, 1, 0 ) );
			label.l9().Q0( com.iw.mobile.ColorPalette.colorTeal );
			label.l1().n1( (byte) 2 );
			label.l1().d1( 0, 0, 1, 1 );
		}

		return label;
	}

	private widgets.SpanLabel buildRealizedRow()
	{
		widgets.SpanLabel label = null;
		if( getRealizedDate() != null )
		{
			String labelDate = "Data Realização: ";

			final IwMobileApp app = IwMobileApp.getInstance();
			final String dateStr = app.formatDateTimeShort( getRealizedDate() );

			labelDate += dateStr;

			label = new widgets.SpanLabel( labelDate );
			label.l9().S0( ui.Font.B( 64, 1, 0 ) );
			label.l9().Q0( com.iw.mobile.ColorPalette.colorTeal );
			label.l1().n1( (byte) 2 );
			label.l1().d1( 0, 0, 1, 1 );
		}

		return label;
	}

	/**
	 * There are three outcomes. A plain SN tag goes to USETYPE > 0 items that are not timed, and a
	 * stagger-coloured tag goes to timed items. Everything else gets an empty-text button, which
	 * initLayout still adds.
	 */
	private ui.Button2 buildSnRow()
	{
		ui.Button2 naview = new ui.Button2( "" );

		if( getUseType() != null && getUseType().intValue() > 0 && ( getTimedUseType() == null || getTimedUseType().intValue() != 1 ) )
		{
			naview.R5( "SN" );

			naview = ComponentFactory.createButton( true, "ITEM 'SE NECESSÁRIO'", graphics.Colors.d );

			naview.l1().C0( graphics.Colors.b );
			naview.l1().I0( 150 );

			naview.l1().l0( 4 );

			naview.l1().n1( (byte) 2 );

			naview.l1().d1( 0, 1, 1, 1 );
		}
		else if( getTimedUseType() != null && getTimedUseType().intValue() == 1 )
		{
			naview.R5( "SNAPZ" );

			naview = ComponentFactory.createButton( true, "ITEM 'SE NECESSÁRIO' APRAZADO", graphics.Colors.d );

			int color = graphics.Colors.f;
			try
			{
				// If this throws, color keeps graphics.Colors.f, which is not -1, so the C0 branch below is
				// used.
				color = resolveStaggerIndicator();

			}
			catch( final Exception e )
			{
				// keeps the initial colour
			}

			// A -1 from resolveStaggerIndicator means no stagger state, so a neutral background
			// with forest-green text is used instead.
			if( color != -1 )
			{
				naview.l1().C0( color );
			}
			else
			{
				naview.l1().C0( graphics.Colors.e );
				naview.l1().Q0( com.iw.mobile.ColorPalette.colorForestGreen );
			}

			naview.l1().I0( 150 );

			naview.l1().l0( 4 );

			naview.l1().n1( (byte) 2 );

			naview.l1().d1( 0, 1, 1, 1 );

		}

		return naview;

	}

	/**
	 * Only medication items get this row. The latest-schedule query runs even on the timed branch,
	 * where its result is not used.
	 */
	private widgets.SpanLabel buildUseTypeRow()
	{
		widgets.SpanLabel label = null;

		String labelNextDose = "";

		final Long idPrescripItem = getIdPrescripItem();
		if( idPrescripItem != null )
		{

			final Record schedule = findLatestSchedule();

			if( getTimedUseType() != null && getTimedUseType().intValue() == 1 )
			{
				final IwMobileApp app = IwMobileApp.getInstance();

				// Timed items show the item's own PROGRUSETYPEDATE, not the latest schedule's.
				labelNextDose += "Aprazado para: " + app.formatDateTimeShort( getProgrUseTypeDate( null ) );
			}
			else
			{
				// Falls back to the item when no schedule row exists. The returned button itself
				// is never added to the layout.
				final ui.Button2 nextAp = buildNextApplicationRow( schedule != null ? schedule : item );
				labelNextDose = nextAp.g7();
				if( labelNextDose.length() <= 0 )
					labelNextDose = "";
			}

			if( labelNextDose.length() > 0 )
			{
				label = new widgets.SpanLabel( labelNextDose );
				label.l9().S0( ui.Font.B( 64, 1, 0 ) );
				label.l9().Q0( com.iw.mobile.ColorPalette.colorTeal );
				label.l1().n1( (byte) 2 );
				label.l1().d1( 0, 0, 1, 1 );
			}
		}
		return label;
	}

	/**
	 * An empty button is returned when USETYPENAME is null or USETYPE is 0. USETYPE must be
	 * non-null whenever USETYPENAME is set, because it is unboxed in this test.
	 */
	private ui.Button2 buildNextApplicationRow( Record schedule )
	{
		final ui.Button2 naview = new ui.Button2();

		String labelNextDose = "";
		String labelNextDoseBegin = "";

		if( schedule.getField( "USETYPENAME" ).getString() == null || ( (Integer) schedule.getField( "USETYPE" ).getValue() ).intValue() == 0 )
		{
			naview.J7( "" );
		}
		else
		{
			Calendar lastDose = null;

			final Date now = new Date();

			// Calcula o next dose levando em conta a hora da realizacao 
			final Calendar nowCal = Calendar.getInstance();
			final Date realizedEnd = getRealizedEndDate( schedule );

			final Date progrUseType = getProgrUseTypeDate( schedule );
			// The base is the realized end if present, otherwise the programmed time, plus DTMIN
			// minutes. When util.DateUtils.a returns -1 for that sum against now, now is used instead.
			if( realizedEnd != null || progrUseType != null )
			{
				// Example: a realized end of 08:00 with DTMIN 360 gives a base of 14:00, and
				// "Última aplic." shows 08:00. Without a realized end, the programmed time takes
				// the same role.
				if( realizedEnd != null )
				{
					nowCal.setTime( new Date( realizedEnd.getTime() ) );
					nowCal.add( Calendar.MINUTE, getIntervalMinutes( schedule ) );

					if( util.DateUtils.a( nowCal.getTime(), now ) == -1 )
					{
						nowCal.setTime( now );
					}

					lastDose = Calendar.getInstance();
					lastDose.setTime( new Date( realizedEnd.getTime() ) );

				}
				else if( progrUseType != null )
				{
					nowCal.setTime( new Date( progrUseType.getTime() ) );
					nowCal.add( Calendar.MINUTE, getIntervalMinutes( schedule ) );

					if( util.DateUtils.a( nowCal.getTime(), now ) == -1 )
					{
						nowCal.setTime( now );
					}

					lastDose = Calendar.getInstance();
					lastDose.setTime( new Date( progrUseType.getTime() ) );

				}

			}
			else
			{
				// This branch reads the field named ScheduleDate from item, not from schedule. A
				// future value is used as is, otherwise now, and in both cases lastDose stays null
				// so " -" is shown.
				final Long sched = (Long) item.getField( "ScheduleDate" ).getValue();
				if( sched > now.getTime() )
				{
					nowCal.setTime( new Date( sched ) );
				}
				else
				{
					nowCal.setTime( new Date( now.getTime() ) );
				}
			}

			// Seconds and milliseconds are cleared, so nextDose and the displayed time fall on a
			// whole minute.
			nowCal.set( Calendar.SECOND, 0 );
			nowCal.set( Calendar.MILLISECOND, 0 );

			// Empacota o calendario no formato Data
			nextDose = new Date();
			nextDose.setTime( nowCal.getTime().getTime() );

			final IwMobileApp app = IwMobileApp.getInstance();

			if( lastDose != null )
			{
				labelNextDoseBegin = app.formatDateTimeShort( lastDose.getTime() );
			}
			else
			{
				labelNextDoseBegin = " -";
			}

			labelNextDoseBegin = "Última aplic.(*): " + labelNextDoseBegin + "\n";

			labelNextDoseBegin += "Próx. a partir de: " + app.formatDateTimeShort( nextDose );

			String timeInterval = "";

			if( getIntervalMinutes( schedule ) > 0 )
			{
				// Integer division: 360 minutes shows 6 h, but 90 minutes shows 1 h. The line is
				// left out when DTMIN is missing or 0.
				timeInterval += "\nIntervalo entre doses: " + ( getIntervalMinutes( schedule ) / 60 ) + " h";
			}

			// labelNextDose is still empty at this point, so the text is the begin lines followed
			// by the interval line.
			labelNextDose = labelNextDoseBegin + ( labelNextDose + timeInterval );

			labelNextDose += "\n(*) Realizado ou aprazado";

			naview.J7( labelNextDose );

			naview.l1().Q0( graphics.Colors.c );

			naview.l1().S0( ui.Font.B( 64, 1, 8 ) );
			// dueStatus comes from updateDueStatus, which initLayout runs before any builder.
			naview.l1().Q0( dueStatus );
		}

		return naview;

	}

	private void initLayout()
	{
		// Must come first, because buildUseTypeRow reaches buildNextApplicationRow, which reads
		// dueStatus.
		updateDueStatus();

		Q9( "" );

		// Every component is built before the rows panel exists. Builders that need related rows
		// each run their own query.
		final ui.Button2 buttonSn = buildSnRow();
		final ui.Button2 buttonItemType = buildCareOrMedRow();
		final ui.Panel buttons = buildButtonRow();
		final widgets.SpanLabel materialLabel = buildMaterialRow();
		final widgets.SpanLabel itemNameLabel = buildItemNameRow();
		final widgets.SpanLabel administrationLabel = buildAdministrationRow();
		final widgets.SpanLabel posology = buildPosologyRow();
		final widgets.SpanLabel freq = buildFrequencyRow();
		final widgets.SpanLabel prescribedTime = buildPrescribedTimeRow();
		final widgets.SpanLabel nextAp = buildUseTypeRow();
		final widgets.SpanLabel timeInfo = buildScheduleDatesRow();
		final widgets.SpanLabel locationRow = buildLocationRow();
		final widgets.SpanLabel processedDate = buildRealizedRow();
		final widgets.SpanLabel programmedEnd = buildProgrammedEndRow();
		final widgets.SpanLabel finished = buildFinishedRow();
		final widgets.SpanLabel instructions = buildInstructionsRow();

		rows = new ui.Panel( layouts.BoxLayout.u() );

		// The SN button, the header panel and the type tag are always added, so the panel has at
		// least three children. The remaining rows are added only when non-null.
		rows.d7( buttonSn );
		rows.d7( buttons );
		rows.d7( buttonItemType );
		if( materialLabel != null )
		{
			rows.d7( materialLabel );
		}
		if( administrationLabel != null )
		{
			rows.d7( administrationLabel );
		}

		// Display order differs from build order: instructions appear right after the alternate
		// name and before the item name.
		if( instructions != null )
		{
			rows.d7( instructions );
		}

		if( itemNameLabel != null )
		{
			rows.d7( itemNameLabel );
		}
		if( posology != null )
		{
			rows.d7( posology );
		}
		if( freq != null )
		{
			rows.d7( freq );
		}

		if( prescribedTime != null )
		{
			rows.d7( prescribedTime );
		}

		if( nextAp != null )
		{
			rows.d7( nextAp );
		}
		if( timeInfo != null )
		{
			rows.d7( timeInfo );
		}

		if( locationRow != null )
		{
			rows.d7( locationRow );
		}

		if( processedDate != null )
		{
			rows.d7( processedDate );
		}

		if( programmedEnd != null )
		{
			rows.d7( programmedEnd );
		}

		if( finished != null )
		{
			rows.d7( finished );
		}

		// Because three children are always present, a last child always exists here to receive
		// the closing layout arguments.
		final ui.Component last = rows.V7( rows.X7() - 1 );
		last.l1().n1( (byte) 2 );
		last.l1().d1( 0, 2, 1, 1 );

		l1().K0( styles.Border.E( 1, graphics.Colors.a ) );

		w9( true );
		rows.l1().I0( 0 );
		rows.b9( false );
		rows.a9( false );

		// These base values must match the ones the listener restores when the card is deselected.
		l1().I0( 255 );
		l1().C0( graphics.Colors.d );

		V8( new layouts.BorderLayout() );

		// Insere o componente no layout
		e7( "Center", rows );

		l1().n1( (byte) 2 );

		l1().d1( 1, 1, 1, 1 );

		// The selected state switches to medium sea green. Deselecting restores the base values
		// set above.
		t( new events.ActionListener() {
			@Override
			public void actionPerformed( events.ActionEvent e )
			{
				final boolean selected = u9();
				if( selected )
				{
					l1().I0( 60 );
					l1().C0( com.iw.mobile.ColorPalette.colorMediumSeaGreen );
				}
				else
				{
					l1().I0( 255 );
					l1().C0( graphics.Colors.d );
				}

			}
		} );
	}

	private ui.Button2 buildAtbRow()
	{
		// The button is always created. It reads "  ATB" only when ATB is greater than 0, and is
		// otherwise empty.
		final ui.Button2 atb = ComponentFactory.createButton( true, getAtb() != null && getAtb().intValue() > 0 ? "  ATB" : "", com.iw.mobile.ColorPalette.colorPlum );

		return atb;

	}

	/**
	 * Only timed items get a signal. Red and dark violet map to "APZ-atraso", dark green and its
	 * alternate to "APZ-horário". A -1 colour gives null.
	 */
	private ui.Button2 buildApzSignal()
	{
		ui.Button2 buttonSn = null;
		try
		{
			if( getTimedUseType() != null && getTimedUseType().intValue() == 1 )
			{

				final int color = resolveStaggerIndicator();
				String atrasoHorario = "";

				if( color != -1 )
				{
					if( color == com.iw.mobile.ColorPalette.colorRed || color == com.iw.mobile.ColorPalette.colorDarkViolet )
					{
						atrasoHorario = "atraso";
					}
					else if( color == com.iw.mobile.ColorPalette.colorDarkGreen || color == com.iw.mobile.ColorPalette.colorDarkGreenAlt )
					{
						atrasoHorario = "horário";
					}

					buttonSn = ComponentFactory.createButton( true, "APZ-" + atrasoHorario, color );

				}
			}
		}
		catch( final Exception e )
		{
			MessageBox.show( MessageType.ERROR, DialogOptions.OK, e.getMessage() +
					"\nErro ao obter sinalização do aprazamento do item S/N." );
		}
		return buttonSn;

	}

	private widgets.GifPanel buildNpButton()
	{
		final styles.Style style = styles.StyleFactory.j().g( "Button" );
		widgets.GifPanel naScheduleButton = null;

		// Counts are compared as text against "0", so a null or zero NPMAT and NPMED leave the
		// icon empty.
		final boolean npMatChecked = getNpMat() != null && !getNpMat().toString().equals( "0" );
		final boolean npMedChecked = getNpMed() != null && !getNpMed().toString().equals( "0" );

		if( npMatChecked || npMedChecked )
		{
			style.C0( com.iw.mobile.ColorPalette.colorOrange );
			style.Q0( com.iw.mobile.ColorPalette.colorOrange );
			ui.Icon p = ui.IconFactory.m0( '\ue88e', style );

			p = p.b0( p.H(), p.x() );

			naScheduleButton = new widgets.GifPanel( p );
		}
		else
		{
			// An empty panel is still returned, so the header keeps the same number of slots.
			naScheduleButton = new widgets.GifPanel( (ui.Icon) null );
		}

		return naScheduleButton;
	}

	private widgets.GifPanel buildCheckedButton()
	{
		final styles.Style style = styles.StyleFactory.j().g( "Button" );

		final Integer npMatChecked = getNpMatChecked();
		final Integer npMedChecked = getNpMedChecked();

		final Integer npMat = getNpMat();
		final Integer npMed = getNpMed();

		final Integer synced = getSynced();

		// The colour reflects only SYNCED: synced items get dark green alt, and all others get
		// orange.
		if( synced != null && synced.intValue() == 1 )
		{
			style.C0( com.iw.mobile.ColorPalette.colorDarkGreenAlt );
			style.Q0( com.iw.mobile.ColorPalette.colorDarkGreenAlt );
		}
		else
		{
			style.C0( com.iw.mobile.ColorPalette.colorOrange );
			style.Q0( com.iw.mobile.ColorPalette.colorOrange );
		}
		ui.Icon p = null;

		if( npMatChecked != null && npMat != null && npMedChecked == null && npMed == null )
		{
			final boolean ck1 = npMatChecked.intValue() == npMat.intValue();
			final boolean ck2 = npMatChecked.intValue() > 0 && npMatChecked.intValue() < npMat.intValue();

			if( ck1 )
			{
				p = ui.IconFactory.m0( '\ue877', style );
			}
			else if( ck2 )
			{
				p = ui.IconFactory.m0( '\ue876', style );
			}

		}
		else if( npMedChecked != null && npMed != null && npMatChecked == null && npMat == null )
		{
			final boolean ck1 = npMedChecked.intValue() == npMed.intValue();
			final boolean ck2 = npMedChecked.intValue() > 0 && npMedChecked.intValue() < npMed.intValue();

			if( ck1 )
			{
				p = ui.IconFactory.m0( '\ue877', style );
			}
			else if( ck2 )
			{
				p = ui.IconFactory.m0( '\ue876', style );
			}

		}
		else if( npMatChecked != null && npMedChecked != null && npMat != null && npMed != null )
		{
			if( npMatChecked.intValue() == npMat.intValue() && npMatChecked.intValue() == 0 && npMat.intValue() == 0 &&
					npMedChecked.intValue() == npMed.intValue() && npMedChecked.intValue() == 0 && npMed.intValue() == 0 )
			{
				style.C0( com.iw.mobile.ColorPalette.colorNothingToCheck );
				style.Q0( com.iw.mobile.ColorPalette.colorNothingToCheck );

				p = ui.IconFactory.m0( '\ue877', style );
			}

			if( npMatChecked.intValue() == npMat.intValue() && npMedChecked.intValue() == npMed.intValue() )
			{
				p = ui.IconFactory.m0( '\ue877', style );
			}
			else if( npMatChecked.intValue() > 0 && npMatChecked.intValue() < npMat.intValue() )
			{
				p = ui.IconFactory.m0( '\ue876', style );
			}
			else if( npMedChecked.intValue() > 0 && npMedChecked.intValue() < npMed.intValue() )
			{
				p = ui.IconFactory.m0( '\ue876', style );
			}
		}
		else if( ( npMatChecked != null || npMedChecked != null || npMat != null || npMed != null ) &&
				( npMatChecked == null || npMatChecked.intValue() != 0 || npMedChecked == null || npMedChecked.intValue() != 0 || npMat == null ||
						npMat.intValue() != 0 || npMed == null || npMed.intValue() != 0 ) )
		{
			// Mixed combinations, where some values are null and others present, show no icon.
			p = null;
		}
		else
		{
			// todos nulos ou todos zerados
			// This is reachable only when all four values are null, because the all-present case
			// is handled above.
			style.C0( com.iw.mobile.ColorPalette.colorNothingToCheck );
			style.Q0( com.iw.mobile.ColorPalette.colorNothingToCheck );
			p = ui.IconFactory.m0( '\ue876', style );
		}

		if( p != null )
		{
			p = p.b0( p.H(), p.x() );
		}

		final widgets.GifPanel naScheduleButton = new widgets.GifPanel( p );

		return naScheduleButton;
	}

	/**
	 * Sets dueStatus to 0 when the schedule date falls on today's calendar day in the default time
	 * zone, otherwise to graphics.Colors.i.
	 */
	private void updateDueStatus()
	{
		final Date date = new Date();

		final Calendar calSchedule = Calendar.getInstance();
		// SCHEDULEDATE must be non-null, because getScheduleDate unboxes it.
		calSchedule.setTime( new Date( getScheduleDate().getTime() ) );

		calSchedule.set( Calendar.HOUR_OF_DAY, 0 );
		calSchedule.set( Calendar.MINUTE, 0 );
		calSchedule.set( Calendar.SECOND, 0 );

		calSchedule.set( Calendar.MILLISECOND, 0 );

		final Calendar calCompare = Calendar.getInstance();

		calCompare.setTime( new Date( date.getTime() ) );

		calCompare.set( Calendar.HOUR_OF_DAY, 0 );
		calCompare.set( Calendar.MINUTE, 0 );
		calCompare.set( Calendar.SECOND, 0 );

		calCompare.set( Calendar.MILLISECOND, 0 );

		// agendado para hoje ou para outro dia
		final int hc1 = util.DateUtils.a( calCompare.getTime(), calSchedule.getTime() );
		if( hc1 == 0 )
		{
			dueStatus = 0;
		}
		else
		{
			dueStatus = graphics.Colors.i;
		}

	}

	private ui.Button2 buildFpRow()
	{
		// The button is always created. It reads "  FP" only when PROGRAMMEDREALIZ is 1.
		final ui.Button2 fp = ComponentFactory.createButton( true, getProgrammedRealiz() != null && getProgrammedRealiz().intValue() == 1 ? "  FP" : "", graphics.Colors.c );

		return fp;
	}

	/**
	 * Returns null for timed items, and buildButtonRow then skips the slot. Colour precedence runs
	 * USETYPE > 0, then programmed realization, then tolerance state with SIGN.
	 */
	private widgets.GifPanel buildTimedButton()
	{
		final styles.Style style = styles.StyleFactory.j().g( "Button" );
		widgets.GifPanel aprazado = null;

		final Integer tut = (Integer) item.getField( "TIMEDUSETYPE" ).getValue();
		if( tut != null && tut.intValue() == 1 )
		{
			return null;
		}

		final Integer useType = (Integer) item.getField( "USETYPE" ).getValue();

		if( useType != null && useType.intValue() > 0 )
		{
			applyDefaultColor( style );
		}
		else if( getProgrammedRealiz() != null && getProgrammedRealiz().intValue() == 1 )
		{
			// This path leaves actionKind unchanged, at -1.
			applyProgrammedColor( style );
		}
		else
		{
			// computeToleranceState returns an int, so the boxed value passed on is never null.
			final Integer spActionKind = computeToleranceState();

			applyKindColor( getSign(), spActionKind, style );
		}

		ui.Icon p = ui.IconFactory.m0( '\ue7f4', style );

		p = p.b0( p.H(), p.x() );

		aprazado = new widgets.GifPanel( p );

		return aprazado;
	}

	/**
	 * SIGN null or 0 to 2 is coloured by tolerance state (0 graphics.Colors.e, 1 red, 2 graphics.Colors.f), and that
	 * state is stored. SIGN 3 to 6 picks fixed colours and stores SIGN itself as actionKind. Any
	 * other SIGN leaves the style unchanged but is still stored.
	 */
	private void applyKindColor( Integer sign, Integer spActionKind, styles.Style style )
	{
		if( sign == null || sign.intValue() == 0 || sign.intValue() == 1 || sign.intValue() == 2 )
		{
			if( spActionKind.intValue() == 0 )
			{
				style.C0( graphics.Colors.e );
				style.Q0( graphics.Colors.e );
			}
			else if( spActionKind.intValue() == 1 )
			{
				style.C0( com.iw.mobile.ColorPalette.colorRed );
				style.Q0( com.iw.mobile.ColorPalette.colorRed );
			}
			else if( spActionKind.intValue() == 2 )
			{
				style.C0( graphics.Colors.f );
				style.Q0( graphics.Colors.f );
			}
			setActionKind( spActionKind );
		}
		else
		{
			if( sign.intValue() == 3 )
			{
				style.C0( com.iw.mobile.ColorPalette.colorDarkBlue );
				style.Q0( com.iw.mobile.ColorPalette.colorDarkBlue );
			}
			else if( sign.intValue() == 4 )
			{
				style.C0( com.iw.mobile.ColorPalette.colorDarkViolet );
				style.Q0( com.iw.mobile.ColorPalette.colorDarkViolet );
			}
			else if( sign.intValue() == 5 )
			{
				style.C0( com.iw.mobile.ColorPalette.colorDarkGreenAlt );
				style.Q0( com.iw.mobile.ColorPalette.colorDarkGreenAlt );
			}
			else if( sign.intValue() == 6 )
			{
				style.C0( com.iw.mobile.ColorPalette.colorGold );
				style.Q0( com.iw.mobile.ColorPalette.colorGold );
			}
			setActionKind( sign );
		}
	}

	/**
	 * The glyph is always the same. The colour tells synced items apart from the rest.
	 */
	private widgets.GifPanel buildSignButton()
	{
		final styles.Style style = styles.StyleFactory.j().g( "Button" );
		widgets.GifPanel aprazado = null;

		final Integer synced = getSynced();

		style.C0( graphics.Colors.i );
		style.Q0( graphics.Colors.i );

		// Synced items override the default graphics.Colors.i colour.
		if( synced != null && synced.intValue() == 1 )
		{
			style.C0( com.iw.mobile.ColorPalette.colorDarkGreenAlt );
			style.Q0( com.iw.mobile.ColorPalette.colorDarkGreenAlt );
		}

		ui.Icon p = ui.IconFactory.m0( '\ue627', style );

		p = p.b0( p.H(), p.x() );

		aprazado = new widgets.GifPanel( p );

		return aprazado;
	}

	/**
	 * Used for SN items. It sets actionKind to 2, the same value computeToleranceState returns
	 * when no tolerance is set.
	 */
	private void applyDefaultColor( styles.Style style )
	{
		style.C0( graphics.Colors.i );
		style.Q0( graphics.Colors.i );

		setActionKind( 2 );
	}

	private ui.Button2 buildSnApzRow()
	{
		// The text stays empty unless USETYPE is greater than 0. Timed SN items read "  SN-APZ".
		String uses = "";

		if( getUseType() != null && getUseType().intValue() > 0 )
		{
			if( getTimedUseType() != null && getTimedUseType().intValue() == 1 )
			{
				uses = "  SN-APZ";
			}
			else
			{
				uses = "  SN";
			}
		}

		return ComponentFactory.createButton( true, uses, graphics.Colors.b );

	}

	/**
	 * Requires PROGRAMMEDENDDATE and is only reached when PROGRAMMEDREALIZ is 1. An unfinished
	 * item is judged by the current time. With the end at 14:00, finishing at 13:40 gives dark
	 * blue, 13:50 dark green alt and 14:05 dark violet. An unfinished item at those times gets
	 * graphics.Colors.e, graphics.Colors.f and red.
	 */
	private void applyProgrammedColor( styles.Style style )
	{
		// Defaults to now, so an unfinished item is judged by the current time. Each
		// getFinishedDate call in this method runs its own query.
		Date finishedDate = new Date();

		if( getFinishedDate() != null )
		{
			finishedDate = getFinishedDate();
		}

		// Tolerancia de 15 min
		final long progMin = 15 * 60000;

		if( finishedDate.getTime() < ( getProgrammedEndDate().getTime() - progMin ) )
		{
			if( getFinishedDate() != null )
			{
				style.C0( com.iw.mobile.ColorPalette.colorDarkBlue );
				style.Q0( com.iw.mobile.ColorPalette.colorDarkBlue );
			}
			else
			{
				style.C0( graphics.Colors.e );
				style.Q0( graphics.Colors.e );
			}
		}
		else if( finishedDate.getTime() > getProgrammedEndDate().getTime() )
		{
			if( getFinishedDate() != null )
			{
				style.C0( com.iw.mobile.ColorPalette.colorDarkViolet );
				style.Q0( com.iw.mobile.ColorPalette.colorDarkViolet );
			}
			else
			{
				style.C0( com.iw.mobile.ColorPalette.colorRed );
				style.Q0( com.iw.mobile.ColorPalette.colorRed );
			}

		}
		else
		{
			if( getFinishedDate() != null )
			{
				style.C0( com.iw.mobile.ColorPalette.colorDarkGreenAlt );
				style.Q0( com.iw.mobile.ColorPalette.colorDarkGreenAlt );
			}
			else
			{
				style.C0( graphics.Colors.f );
				style.Q0( graphics.Colors.f );
			}
		}

	}

	/**
	 * Sets the flag before the a1 call.
	 */
	public void markDirty()
	{
		this.dirty = true;
		a1();
	}

	public String getAlternateName()
	{
		return item.getField( "ALTERNATENAME" ).getString();
	}

	/**
	 * Returns "" instead of null, which buildPosologyRow relies on when it builds the text.
	 */
	public String getApplicationTypeGroupName()
	{
		if( ( item.getField( "APPLICTYPEGROUPNAME" ).getString() ) != null )
		{
			return item.getField( "APPLICTYPEGROUPNAME" ).getString();
		}

		return "";
	}

	public Integer getAtb()
	{
		return (Integer) item.getField( "ATB" ).getValue();
	}

	public Date getNextDose()
	{
		return nextDose;

	}

	public Record getItem()
	{
		return item;

	}

	// Tempo em minutos entre uma aplicacao e outra
	public int getIntervalMinutes( Record item )
	{
		// A null argument means this card's own item.
		if( item == null )
			item = this.item;

		if( item.getField( "DTMIN" ).getString() == null )
		{
			return 0;
		}

		int interm = 0;
		// DTMIN must hold an integer string. A value such as "6.5" makes Integer.parseInt throw
		// NumberFormatException.
		interm = Integer.parseInt( item.getField( "DTMIN" ).getString() );

		return interm;

	}

	/**
	 * Two-step lookup: IDPRESCSCHEDEX on the item, then FINISHENDDATE on the MCAPPRESCSCHEDEX row.
	 * It returns null if either is missing and queries on every call.
	 */
	public Date getFinishedDate()
	{

		if( item.getField( "IDPRESCSCHEDEX" ).getValue() == null )
		{
			return null;
		}

		final Long id = (Long) item.getField( "IDPRESCSCHEDEX" ).getValue();
		final Record prescSched = findPrescSchedEx( id );

		if( prescSched == null )
			return null;

		final Long fDate = (Long) prescSched.getField( "FINISHENDDATE" ).getValue();

		if( fDate != null )
		{
			final Date date = new Date();
			date.setTime( fDate );

			return date;
		}

		return null;
	}

	public String getFrequencyName()
	{
		return item.getField( "FREQUENCYNAME" ).getString();
	}

	public Long getIdPrescripItem()
	{
		return (Long) item.getField( "IDPRESCRIPITEM" ).getValue();
	}

	public Long getIdPrescripNurse()
	{
		return (Long) item.getField( "IDPRESCRIPNURSE" ).getValue();
	}

	public Long getIdPrescripSched()
	{
		return (Long) item.getField( "IDPRESCRIPSCHED" ).getValue();
	}

	public Long getIdPrescSchedEx()
	{
		return (Long) item.getField( "IDPRESCSCHEDEX" ).getValue();
	}

	public String getInstructions()
	{
		return item.getField( "INSTRUCTIONS" ).getString();
	}

	public String getLabelDate()
	{
		return item.getField( "LABELDATE" ).getString();
	}

	public String getLabelDateHour()
	{
		return item.getField( "LABELDATEHOUR" ).getString();
	}

	public String getLocalName()
	{
		return item.getField( "LOCALNAME" ).getString();
	}

	public Integer getMedicamentType()
	{
		return (Integer) item.getField( "MEDICAMENTTYPE" ).getValue();
	}

	public String getMedicamentTypeName()
	{
		return item.getField( "MEDICAMENTTYPENAME" ).getString();
	}

	public Integer getMedItem()
	{
		return (Integer) item.getField( "MEDITEM" ).getValue();
	}

	public String getMu()
	{
		return item.getField( "MU" ).getString();
	}

	public Integer getNpMat()
	{
		return (Integer) item.getField( "NPMAT" ).getValue();
	}

	public Integer getNpMatChecked()
	{
		return (Integer) item.getField( "NPMATCHECKED" ).getValue();
	}

	public Integer getNpMed()
	{
		return (Integer) item.getField( "NPMED" ).getValue();
	}

	public Integer getNpMedChecked()
	{
		return (Integer) item.getField( "NPMEDCHECKED" ).getValue();
	}

	public Integer getNurseItem()
	{
		return (Integer) item.getField( "NURSEPITEM" ).getValue();
	}

	public Date getProgrammedEndDate()
	{

		final Long pDate = (Long) item.getField( "PROGRAMMEDENDDATE" ).getValue();

		if( pDate != null )
		{
			final Date date = new Date();
			date.setTime( pDate );

			return date;
		}
		return null;
	}

	public Integer getProgrammedRealiz()
	{

		return (Integer) item.getField( "PROGRAMMEDREALIZ" ).getValue();
	}

	/**
	 * A null schedule means this card's own item. Returns null when PROGRUSETYPEDATE is unset.
	 */
	public Date getProgrUseTypeDate( Record schedule )
	{
		if( schedule == null )
			schedule = item;

		final Long progruse = (Long) schedule.getField( "PROGRUSETYPEDATE" ).getValue();

		if( progruse != null )
		{
			final Date date = new Date();
			date.setTime( progruse );

			return date;
		}
		return null;
	}

	/**
	 * Returns 2 when either tolerance is missing. The arithmetic cancels out, so now is
	 * effectively compared with TOLERANCEBEFORE and TOLERANCEAFTER as instants. With schedule
	 * 10:00, before 09:30 and after 10:30, a time of 09:00 gives 0, 09:45 and 10:20 give 2, and
	 * 10:40 gives 1.
	 */
	public int computeToleranceState()
	{
		// vai computar a tolerancia
		if( getToleranceBefore() == null || getToleranceAfter() == null )
		{
			return new Integer( 2 );
		}
		final Date date = new Date();

		final Date sched = getScheduleDate();

		final long tolbef = getToleranceBefore().longValue();
		final long tolaft = getToleranceAfter().longValue();

		final long timeBef = sched.getTime() - tolbef;

		final long timeAfter = tolaft - sched.getTime();

		if( date.getTime() >= sched.getTime() )
		{
			if( sched.getTime() + timeAfter >= date.getTime() )
			{
				return new Integer( 2 );
			}
			else
			{
				return new Integer( 1 );
			}
		}

		if( date.getTime() >= sched.getTime() - timeBef )
		{
			return new Integer( 2 );
		}
		else
		{
			return new Integer( 0 );
		}

	}

	public int getActionKind()
	{
		return actionKind;
	}

	public Double getQuantity()
	{
		return (Double) item.getField( "QUANTITY" ).getValue();
	}

	public Date getRealizedDate()
	{
		final Long rDate = (Long) item.getField( "REALIZEDDATE" ).getValue();

		if( rDate != null )
		{
			final Date date = new Date();
			date.setTime( rDate );

			return date;
		}
		return null;
	}

	/**
	 * A null schedule means this card's own item. Returns null when REALIZEDENDDATE is unset.
	 */
	public Date getRealizedEndDate( Record schedule )
	{
		if( schedule == null )
			schedule = item;

		final Long rDate = (Long) schedule.getField( "REALIZEDENDDATE" ).getValue();

		if( rDate != null )
		{
			final Date date = new Date();
			date.setTime( rDate );

			return date;
		}
		return null;
	}

	public Date getScheduleDate()
	{

		// SCHEDULEDATE must be non-null, because Date.setTime unboxes it and a null throws
		// NullPointerException.
		final Long sDate = (Long) item.getField( "SCHEDULEDATE" ).getValue();

		final Date date = new Date();

		date.setTime( sDate );

		return date;

	}

	public String getScMaterialName()
	{
		return item.getField( "SCMATERIALNAME" ).getString();
	}

	public String getScNursingProcName()
	{
		return item.getField( "SCNURSINGPROCNAME" ).getString();
	}

	public Integer getSign()
	{
		return (Integer) item.getField( "SIGN" ).getValue();
	}

	public Integer getSynced()
	{
		return (Integer) item.getField( "SYNCED" ).getValue();
	}

	public Integer getTimedUseType()
	{
		return (Integer) item.getField( "TIMEDUSETYPE" ).getValue();
	}

	public Long getToleranceAfter()
	{
		return (Long) item.getField( "TOLERANCEAFTER" ).getValue();
	}

	public Long getToleranceBefore()
	{
		return (Long) item.getField( "TOLERANCEBEFORE" ).getValue();
	}

	public Integer getUseType()
	{
		return (Integer) item.getField( "USETYPE" ).getValue();
	}

	/**
	 * A null schedule means this card's own item.
	 */
	public String getUseTypeName( Record schedule )
	{
		if( schedule == null )
			schedule = item;

		return schedule.getField( "USETYPENAME" ).getString();
	}

	/**
	 * Changed only by markDirty and setDirty. Nothing in this class reads it.
	 */
	public boolean isDirty()
	{
		return this.dirty;
	}

	public void setDirty( boolean dirty )
	{
		this.dirty = dirty;
	}
}
