/*
 * Shows caregiver and central phone numbers as tappable rows; tapping a row reduces its number to
 * digits and passes it to ui.Application.f0().z, and an optional footer button opens an editor for
 * the caregiver numbers. The constructor loads the phone-type descriptions, builds the layout and
 * footer, then builds the rows from two [n][2] arrays holding type text and number. Each row build
 * refills phoneRecords and numberByButton, which the row listeners and openEditor read later. When
 * the editor's back action reports a change, the caregiver array is rebuilt from the editor's
 * records, the rows are rebuilt and getLastResult switches to resultOk.
 */
package app.activity;

import app.admission.StatusPanel;
import api.DataField;
import api.Record;
import api.RecordSet;
import api.Session2;
import app.model.CacheManager;
import app.model.ComponentFactory;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import graphics.Colors;
import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Iterator;

public class PhoneContactsScreen extends StatusPanel
{
    private ui.Panel rootPanel;
    /**
     * Maps each row made in buildPhoneRows to the number text read from that row's number widget;
     * the row listeners look their number up here at click time.
     */
    private HashMap numberByButton;
    /**
     * Integer phone-type code to String description, from the cached constants K_GLB_COMM_TYPE;
     * findPhoneType and rebuildPhoneList read it, so it must be loaded before any row is built.
     */
    private HashMap phoneTypes;
    /**
     * One record per displayed row (PHONETYPE, PHONENUMBER, PHONEMODE), refilled on every
     * buildPhoneRows; openEditor picks the caregiver records from it.
     */
    private RecordSet phoneRecords;

    public final int resultCancel = -1;
    public final int resultOk     =  1;
    /**
     * Starts at resultCancel and is set to resultOk only when an editor session reports a change;
     * nothing sets it back.
     */
    private int lastResult = resultCancel;

    private Session2 context;
    /**
     * Each entry is a [type text, number] pair; caregiverPhones is replaced by rebuildPhoneList
     * after an edit, while centralPhones only ever holds the constructor's array.
     */
    private String[][] caregiverPhones;
    private String[][] centralPhones;
    private ui.Button2 editButton;
    private Long patientId, personId;

    public PhoneContactsScreen(
        Session2 contextSession,
        String title,
        Long patientId,
        Long personId,
        String[][] caregiverPhones,
        String[][] centralPhones)
    {
        Bb( title );
        this.context = contextSession;
        this.caregiverPhones = caregiverPhones;
        this.centralPhones = centralPhones;
        this.personId = personId;
        this.patientId = patientId;

        IwMobileApp.getInstance().showDebugMenu( this, 1 );

        //
        // load global data.
        //
        loadPhoneTypes();

        //
        // build screen.
        //
        buildLayout();
        // Must come after loadPhoneTypes, since building rows looks up phone types, and after
        // buildLayout, which creates rootPanel.
        initState();
    }

    private void initState()
    {
        //
        // phone lines.
        //
        this.numberByButton = new HashMap();
        // Both collections are created here because buildPhoneRows clears them first and would
        // fail on null.
        this.phoneRecords = new RecordSet();

        //
        // content.
        //
        rootPanel.B8();
        rootPanel.o();
        buildPhoneRows();
    }

    private void loadPhoneTypes()
    {
        phoneTypes = CacheManager.getConstants(
            context, "K_GLB_COMM_TYPE", true );
    }

    /**
     * The parameter shadows the phoneRecords field, so the loop reads the editor's record set, not
     * this screen's.
     */
    private void rebuildPhoneList( RecordSet phoneRecords )
    {
        String phoneNumber, phoneTypeText;
        Integer phoneType;

        // One [type, number] pair per record, e.g. three records give String[3][2]; the previous
        // caregiverPhones array is dropped and centralPhones is untouched.
        int[] size = new int[]{phoneRecords.rows.size(),2};
        this.caregiverPhones = (String[][])Array.newInstance(String.class,size);
        int index = 0;

        //
        // rebuild caregivers phones.
        //
        for (Iterator<?> i = phoneRecords.rows.iterator(); i.hasNext();)
        {
            Record ph = (Record)i.next();
            phoneNumber = ph.getField("PHONENUMBER").getString();
            phoneType = (Integer)ph.getField("PHONETYPE").getValue();
            phoneTypeText = (String)phoneTypes.get(phoneType);
            // When "tel " appears anywhere in the description, ignoring case, the first four
            // characters are cut, so a description like "Tel Fixo" shows as "Fixo"; the cut is at
            // index 4 wherever the match is.
            if( phoneTypeText.toLowerCase().contains("tel ") )
                phoneTypeText =
                    phoneTypeText.substring( 4, phoneTypeText.length() );
            caregiverPhones[index][0] = phoneTypeText;
            caregiverPhones[index][1] = phoneNumber;
            // Pairs keep the record set's iteration order because the index advances once per
            // record.
            index++;
        }
    }

    private void buildPhoneRows()
    {
        //
        // local variables.
        //
        widgets.SpanLabel labelType, labelNumber;
        styles.RoundRectBorder rowBorder;
        ui.Button2 btnCall, btnLabel, btnNumber;
        ui.Panel rowPanel;
        final ui.IconFactory callIcon;
        styles.Style style;

        rootPanel.B8();
        rootPanel.o();
        // Clearing the map and records first lets this method run again after an edit without
        // stale map entries or duplicate records.
        numberByButton.clear();
        phoneRecords.rows.clear();

        //
        // action buttons.
        //
        final ui.Component btnLabelCaregiver = createRow(
            ComponentFactory.createLabeledButton(
            true, "Telefonar para Cuidador", ColorPalette.colorForestGreen ));
        btnLabelCaregiver.l1().n1((byte)2);
        btnLabelCaregiver.l1().d1(1,3,1,1);
        final ui.Component btnLabelCentral = createRow(
            ComponentFactory.createLabeledButton(
            true, "Telefonar para Central", ColorPalette.colorForestGreen ));
        btnLabelCentral.l1().n1((byte)2);
        btnLabelCentral.l1().d1(3,3,1,1);

        style = styles.StyleFactory.j().g("Button");
        style.C0(ColorPalette.colorSteelBlue);
        style.Q0(ColorPalette.colorSteelBlue);
        // One icon factory is built here and reused for the call button of every row, caregiver
        // and central.
        ui.IconFactory callIconFactory = ui.IconFactory.m0('\uE0b0',style);
        callIcon = callIconFactory;

        //
        // caregiver phones.
        //
        if( (caregiverPhones != null) && (caregiverPhones.length > 0) )
        {
        	rootPanel.d7(btnLabelCaregiver);
	        for (int i = 0; i < caregiverPhones.length; i++)
	        {
	        	btnCall = ComponentFactory.createButton( true, "", Colors.gray );
	            btnCall.l1().n1((byte)2);
	            btnCall.l1().d1(0,0,0,2);
	            btnCall.i( callIcon );
	
	            String label = caregiverPhones[i][0];
	            // An empty type text is shown as "Tel", but the record below still looks up its
	            // type with the original text.
	            if (label.isEmpty()) label = "Tel";
	            labelType = new widgets.SpanLabel(label);
	            labelType.l1().n1((byte)2);
	            labelType.l1().d1(0,0,0,1);
	            labelType.l9().S0( ui.Font.B(64, 1, 0));
	            labelType.l9().Q0( Colors.gray);
	            labelType.l9().C0( Colors.gray);
	
	            labelNumber = new widgets.SpanLabel(caregiverPhones[i][1]);
	            labelNumber.l1().n1((byte)2);
	            labelNumber.l1().d1(0,0,0,1);
	            labelNumber.l9().S0(ui.Font.B( 64, 1, 0 ));
	            labelNumber.l9().Q0( ColorPalette.colorTeal);
	            labelNumber.l9().C0( ColorPalette.colorTeal);
	
	            //
	            // store values in a record set for later editing.
	            //
	            DataField phoneType =
	                findPhoneType( caregiverPhones[i][0] );
	            DataField phoneNumberField = new DataField(
	                "PHONENUMBER",
	                "String",
	                caregiverPhones[i][1] );
	            DataField phoneMode = new DataField(
	                "PHONEMODE",
	                "String",
	                "Cuidador" );
	            // The "Cuidador" mode is what openEditor filters on, compared in upper case, so
	            // only these records reach the editor.
	            Record phone = new Record();
	            phone.add( phoneType );
	            phone.add( phoneNumberField );
	            phone.add( phoneMode );
	            phoneRecords.add( phone );
	
	            //
	            // create row with phone values. button;
	            //
	            rowPanel = new ui.Panel( layouts.BoxLayout.r() );
	            rowPanel.d7( btnCall ).d7(labelType).d7(labelNumber);
	
	            // Final so the listener below can find this exact row in numberByButton.
	            final widgets.SelectableRow row = new widgets.SelectableRow();
	            row.z6( "IwButtonStyle" );
	            row.X5( rowPanel );
	            row.e7( "Center", rowPanel );
	            row.l1().I0( 0 );
	            row.l1().n1((byte)2);
	            row.l1().d1(1,1,3,3);
	            row.l1().G1((byte)2);
	            row.l1().w1(2,2,2,2);
	            row.l1().L0(styles.Border.E(1, Colors.lightGray ), true );
	            row.l1().C0( ColorPalette.colorSteelBlue );
	            row.l1().Q0( ColorPalette.colorTeal );
	            row.l1().I0( 30 );
	
	            ui.Stroke borderDown = new ui.Stroke(2.0f, 2, 0, 1.0f);
	            rowBorder = styles.RoundRectBorder.J0().W0(Colors.lightGray).X0(100).V0(borderDown);
	            row.l1().K0(rowBorder);
	
	            // The stored number is the value read back from the label, and it is what the
	            // listener dials from when the row is tapped.
	            numberByButton.put( row, labelNumber.k9() );
	            row.t(new events.ActionListener()
	            {
	            	private void dialNumber(String numberToDial)
	            	{
	            		// Null or blank numbers do nothing; otherwise only digits are kept, so
	            		// "(11) 9876-5432" becomes "1198765432" before it is passed to
	            		// ui.Application.f0().z.
	            		if (numberToDial == null || "".equalsIgnoreCase(numberToDial.trim())) return;
	            	    numberToDial = digitsOnly( numberToDial );
	                    ui.Application.f0().z( numberToDial );
	            	}
	
	                @Override
	                public void actionPerformed(events.ActionEvent ev)
	                {
	                	// The lookup happens at click time, so a row left over from an earlier
	                	// build, no longer in the map, gets null and the click is ignored.
	                	dialNumber( (String)numberByButton.get( row ) );
	                }
	            });
	
	            //
	            // add to main panel.
	            //
	            rootPanel.d7( row );
	        }//for.
        }//if caregivers

        // Central rows are built the same way, except that type and number are labeled buttons,
        // the row gets no light-gray line border, and records are marked "Central", which keeps
        // them out of the editor.
        if( (centralPhones != null) && (centralPhones.length > 0) )
        {
        	rootPanel.d7(btnLabelCentral);
	        for (int i = 0; i < centralPhones.length; i++)
	        {
	            btnCall = ComponentFactory.createButton( true, "", Colors.gray );
	            btnCall.l1().n1((byte)2);
	            btnCall.l1().d1(0,0,0,2);
	            btnCall.i( callIcon );
	
	            btnLabel =  ComponentFactory.createLabeledButton(
	                true, centralPhones[i][0], Colors.gray );
	            btnNumber = ComponentFactory.createLabeledButton(
	                true, centralPhones[i][1], ColorPalette.colorTeal );
	
	            //
	            // store values in a record set for later editing.
	            //
	            DataField phoneType =
	                findPhoneType( centralPhones[i][0] );
	            DataField phoneNumberField = new DataField(
	                "PHONENUMBER",
	                "String",
	                centralPhones[i][1] );
	            DataField phoneMode = new DataField(
	                "PHONEMODE",
	                "String",
	                "Central" );
	            Record phone = new Record();
	            phone.add( phoneType );
	            phone.add( phoneNumberField );
	            phone.add( phoneMode );
	            phoneRecords.add( phone );
	
	            //
	            // create row with phone values. button;
	            //
	            rowPanel = new ui.Panel( layouts.BoxLayout.r() );
	            rowPanel.d7( btnCall ).d7(btnLabel).d7(btnNumber);
	
	            final widgets.SelectableRow row = new widgets.SelectableRow();
	            row.z6( "IwButtonStyle" );
	            row.X5( rowPanel );
	            row.e7( "Center", rowPanel );
	            row.l1().I0( 0 );
	            row.l1().n1((byte)2);
	            row.l1().d1(1,1,3,3);
	            row.l1().G1((byte)2);
	            row.l1().w1(2,2,2,2);
	            row.l1().C0( ColorPalette.colorSteelBlue );
	            row.l1().Q0( ColorPalette.colorTeal );
	            row.l1().I0( 30 );
	
	            ui.Stroke borderDown = new ui.Stroke(2.0f, 2, 0, 1.0f);
	            rowBorder = styles.RoundRectBorder.J0().W0(Colors.lightGray).X0(100).V0(borderDown);
	            row.l1().K0( rowBorder );
	
	            // Here the stored number is the number button's g7 value.
	            numberByButton.put( row, btnNumber.g7() );
	            row.t(new events.ActionListener()
	            {
	            	private void dialNumber(String numberToDial)
	            	{
	            		if (numberToDial == null || "".equalsIgnoreCase(numberToDial.trim())) return;
	            	    numberToDial = digitsOnly( numberToDial );
	                    ui.Application.f0().z( numberToDial );
	            	}
	
	                @Override
	                public void actionPerformed(events.ActionEvent ev)
	                {
	                	dialNumber( (String)numberByButton.get( row ) );
	                }
	            });
	
	            //
	            // add to main panel.
	            //
	            rootPanel.d7( row );
	        }
        }

        rootPanel.h();
    }

    private ui.Button2 createEditButton()
    {
        ui.Button2 editBtn;
        styles.Style style = styles.StyleFactory.j().g("Button");
        style.C0(ColorPalette.colorForestGreen);
        style.Q0(ColorPalette.colorForestGreen);
        style.l0(4);
        ui.Icon forwardBtnIcon = ui.IconFactory.m0('\uE3c9',style).c0( 100 );
        editBtn = new ui.Button2("Editar", forwardBtnIcon );
        editBtn.K7(2);
        editBtn.l1().l0( 4 );

        styles.Style stylePressed = editBtn.A2();
        stylePressed.S0( ui.Font.B(64, 0 , 8 ));
        stylePressed.Q0( ColorPalette.colorForestGreen );
        stylePressed.C0(Colors.white);
        styles.Style styleFocus = editBtn.f2();
        styleFocus.S0( ui.Font.B(64, 0 , 8));
        styleFocus.Q0( Colors.lightGray );
        styleFocus.C0(Colors.lightGray);
        styles.Style styleRollover = editBtn.v1();
        styleRollover.S0( ui.Font.B(64, 0 , 8));
        styleRollover.Q0( Colors.lightGray );
        styleRollover.C0(Colors.lightGray);
        editBtn.l1().n1((byte)2);
        editBtn.l1().d1(0,0,0,0);
        editBtn.l1().l0( 4 );

        // A click opens the caregiver editor; this button exists only when buildLayout created it.
        editBtn.i0( new events.ActionListener()
        {
            @Override
            public void actionPerformed(events.ActionEvent event)
            {
                openEditor();
            }

        });

        return editBtn;
    }

    private void openEditor()
    {
        //
        // prepare visitor phones set.
        //
        RecordSet setVisitorsPhones = new RecordSet();
        Record ph;
        // Only records whose PHONEMODE upper-cases to "CUIDADOR" are handed to the editor; central
        // records are never edited here.
        for (Iterator<?> i = phoneRecords.rows.iterator(); i.hasNext();)
        {
            ph = (Record)i.next();
            if( ph.getField("PHONEMODE").getString().toUpperCase().
                    equals("CUIDADOR") )
            {
                setVisitorsPhones.add( ph );
            }
        }

        // The current screen is captured before Ib is called on the editor, and the back action
        // calls Kb on that captured screen.
        final ui.Screen screen = ui.Application.f0().Q();
        final PhoneEditor editor = new PhoneEditor(
            context, "Editar Telefones", patientId, personId, setVisitorsPhones );
        editor.Ib();

        String down = IwMobileApp.getInstance().translate( "TT_Back" );
        editor.kb( new ui.Action( down )
        {
            @Override
            public void g( events.ActionEvent ae )
            {
                // Only a change flag of exactly 1 triggers a rebuild; any other value leaves
                // lastResult and the rows as they were.
                if( editor.getChanged() == 1 )
                {
                    //
                    // rebuild phone list used by this screen and the edit screen.
                    //
                    lastResult = resultOk;
                    // The array is rebuilt first because buildPhoneRows reads caregiverPhones; the
                    // other order would redraw the old numbers.
                    rebuildPhoneList( editor.getPhones() );
                    buildPhoneRows();
                }
                // Runs whether or not anything changed.
                screen.Kb();
            }
        });
    }

    private String digitsOnly(String original)
    {
        StringBuilder result = new StringBuilder();

        // Character.isDigit also accepts non-ASCII digits; an empty input returns an empty string,
        // and callers never pass null.
        for (int i = 0; i < original.length(); i++)
        {
            char c = original.charAt(i);
            if(Character.isDigit(c))
            {
                result.append(original.charAt(i));
            }
        }

        return result.toString();
    }

    public String[][] getCaregiverPhones()
    {
        // Returns the array itself, so after an edit callers see the rebuilt caregiver pairs.
        return caregiverPhones;
    }

    //
    // phone type field whose cached description contains the given text,
    // or a null value when none matches.
    //
    private DataField findPhoneType( String type )
    {
        Integer key = null;
        if( type != null )
        {
            // The first description containing the text wins; phoneTypes is a HashMap, so when
            // several match, which comes first is not defined. Text cut by rebuildPhoneList, such
            // as "Fixo", still matches its full description.
            for (Iterator<?> i = phoneTypes.keySet().iterator(); i.hasNext();)
            {
                Integer candidate = (Integer)i.next();
                if( ((String)phoneTypes.get(candidate)).contains( type ) )
                {
                    key = new Integer( candidate.intValue() );
                    break;
                }
            }
        }
        return new DataField(
            "PHONETYPE", "Integer", key );
    }

    private ui.Panel createRow( ui.Button2 button )
    {
        // Wraps a header button in a styled vertical panel; both section headers are built through
        // here.
        ui.Panel panel = new ui.Panel(layouts.BoxLayout.v());

        styles.Style style = panel.l1();
        ui.Stroke borderUp = new ui.Stroke(2.0f, 2, 0, 1.0f);
        style.K0(styles.RoundRectBorder.J0().W0(0).X0(10).V0(borderUp));
        style.n1((byte)2);
        style.d1(0,1,0,0);
        style.C0( ColorPalette.colorSteelBlue );
        style.Q0( ColorPalette.colorTeal );
        panel.l1().I0( 70 );
        button.l1().l0( 4 );

        panel.d7( button );
        return panel;
    }

    private void buildLayout()
    {
        this.rootPanel = new ui.Panel(layouts.BoxLayout.u());
        rootPanel.b9(true);
        rootPanel.a9(false);
        this.V8(new layouts.BorderLayout());
		this.j7( "Center", rootPanel );

		// The edit button is created only when isTelephoneEditionBlocked and isOnline are both
		// true; otherwise no footer is added and the editor cannot be opened from this screen.
		if (IwMobileApp.getInstance().isTelephoneEditionBlocked() &&
				IwMobileApp.getInstance().isOnline())
		{
			this.editButton = createEditButton();
		}

		//
		// footer with the edit button, line on top only.
		//
		if (editButton != null)
        {
			styles.Border spcNone = styles.Border.p();
			styles.Border spcBorderLine = styles.Border.E(2, Colors.lightGray );
			// The single edit button sits in a FlowLayout panel placed in the footer's center, and
			// the footer goes to this screen's South area.
			ui.Panel tPanel = new ui.Panel(new layouts.FlowLayout(4));
			styles.Style threeSectionStyle = tPanel.l1();
			threeSectionStyle.n1((byte)2);
			threeSectionStyle.d1(0,1,0,0);

			ui.Panel footer = new ui.Panel(new layouts.BorderLayout());
			styles.Style fs = footer.l1();
			fs.K0( styles.Border.i(spcBorderLine, spcNone, spcNone, spcNone));
			fs.n1((byte)2);
			fs.d1(0,0,0,0);

			tPanel.i7(editButton);
			footer.j7("Center", tPanel);
			this.j7("South", footer);
		}
    }

	public int getLastResult()
	{
		// Returns resultOk (1) once any edit session reported a change, else resultCancel (-1).
		return lastResult;
	}
}
