/*
 * Lists shift-schedule records from a RecordSet as selectable, expandable rows, with one button
 * that registers a scheduling gap for the selected shift. The constructor builds the button, then
 * the layout, then the data. populateRows wraps each content panel from buildRows in a
 * SelectableRow, and rowEntries maps each wrapper back to its record. onRowClicked sets the other
 * rows back to 30 and the given one to 90 or 30. The change button resolves the selected record,
 * opens AbsentWorkDialog and rebuilds the list if that dialog reports a save.
 */
package app.activity;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;

import api.Record;
import api.RecordSet;
import api.Session2;
import app.admission.StatusPanel;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import events.ActionEvent;
import events.ActionListener;
import graphics.Colors;
import layouts.BorderLayout;
import layouts.FlowLayout;
import layouts.BoxLayout;
import config.CommonTransitions;
import styles.Border;
import styles.Style;
import styles.RoundRectBorder;
import styles.StyleFactory;
import ui.Action;
import ui.Application;
import ui.Stroke;
import ui.Font;
import ui.Button2;
import ui.ButtonGroup;
import ui.Component;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import ui.Screen;
import widgets.SpanLabel;
import widgets.SelectableRow;

public class ShiftChangePanel extends StatusPanel
{
    public ShiftChangePanel( Session2 parentWindow, String titleText, RecordSet rs )
    {
    	Bb( titleText );
        this.parentWindow = parentWindow;
        this.searchResult = rs;
        IwMobileApp.getInstance().showDebugMenu( this, 1 );
    	b9(false);
        // initButton must run before buildLayout, which adds changeButton to the south panel.
        // initData runs last because it fills listPanel, which buildLayout creates.
        initButton();
        buildLayout();
        initData();
    }

    private void buildLayout()
    {
    	listPanel = new Panel( BoxLayout.u() );
    	listPanel.b9( true );
        listPanel.a9( false );
        listPanel.z5( true );

        Border separatorSpacing = Border.E( 2, Colors.lightGray );
        Border noSpacing = Border.p();

        Panel southPanel = new Panel( new BorderLayout() );
        southPanel.l1().K0(
            Border.i( separatorSpacing, noSpacing, noSpacing, noSpacing ) );
        southPanel.l1().n1( (byte) 2 );
        southPanel.l1().d1( 1, 0, 0, 0 );

        Panel panelSouth = new Panel( new FlowLayout( 4 ) );
        panelSouth.l1().n1( (byte) 2 );
        panelSouth.l1().d1( 1, 1, 0, 0 );
        panelSouth.i7( this.changeButton );

        southPanel.j7( "Center", panelSouth );
        this.V8( new BorderLayout() );
        this.j7( "Center", listPanel );
        this.j7( "South", southPanel );
    }

    /**
     * Builds one bordered container per record in iteration order, so rows[i] lines up with the
     * i-th record that populateRows walks in the same order. It also empties listPanel first.
     */
    private Panel[] buildRows( RecordSet rs )
    {
      this.listPanel.B8();
      this.listPanel.o();
      Panel[] rows = new Panel[ rs.a.size() ];
      int index = 0;

      for (Iterator i = rs.a.iterator(); i.hasNext(); )
      {
        Record r = (Record) i.next();

        String unit = r.c( "DEPARTMENTNAME" ).k();
        String entry = r.c( "SHIFTNAME" ).k();

        // The unit prefixes the shift only when both are present, e.g. unit "Ward A" and shift
        // "Night" give "Ward A / Night"; otherwise the shift name stands alone and may be null.
        if (( entry != null ) && ( unit != null ))
          entry = unit + " / " + entry;

        String professional = r.c( "PERSONNAME" ).k();

        if (professional == null)
          professional = "";

        Long shiftItemId = (Long) r.c( "IDSHIFTITEM" ).q();
        String healthProviderName = "";

        // Only this column is checked for absence before reading, so a record without it shows an
        // empty provider line.
        if (r.c( "HEALTHPROVIDERNAME" ) != null)
          healthProviderName = r.c( "HEALTHPROVIDERNAME" ).k();

        Date dateStart = (Date) r.c( "PROGRAMMEDSTART" ).q();
        Date dateEnd = (Date) r.c( "PROGRAMMEDEND" ).q();

        String date = "";

        // Without a start date the label stays empty and any end date is ignored. With both dates
        // it reads the start date, three spaces, the start time, then " | " and the end time.
        if (dateStart != null) {
          date = IwMobileApp.getInstance().formatDateBr(dateStart) + "   " + IwMobileApp.getInstance().formatTimeShort(dateStart);
          if (dateEnd != null)
            date = date + " | " + IwMobileApp.getInstance().formatTimeShort(dateEnd);
        }

        Panel row = new Panel( BoxLayout.u() );

        row.l1().n1( (byte) 2 );
        row.l1().d1( 1, 0, 1, 1 );

        SpanLabel l1 = new SpanLabel( date );
        l1.l1().n1( (byte) 2 );
        l1.l1().d1( 1, 1, 1, 1 );
        l1.l9().S0( Font.B( 64, 1, 16 ) );
        l1.l9().Q0( ColorPalette.colorForestGreen );
        l1.l9().C0( Colors.white );

        row.d7( l1 );
        l1 = new SpanLabel( healthProviderName );
        l1.l1().n1( (byte) 2 );
        l1.l1().d1( 0, 0, 1, 1 );
        l1.l9().S0( Font.B( 64, 1, 8 ) );
        l1.l9().Q0( ColorPalette.colorNavy );
        l1.l9().C0( Colors.white );
        row.d7( l1 );
        l1 = new SpanLabel( entry );
        l1.l1().n1( (byte) 2 );
        l1.l1().d1( 1, 1, 1, 1 );
        l1.l9().S0( Font.B( 64, 1, 0 ) );
        l1.l9().Q0( ColorPalette.colorForestGreen );
        l1.l9().C0( Colors.lightGray );
        row.d7( l1 );
        l1 = new SpanLabel( "Prof. Escalado: " + professional );
        l1.l1().n1( (byte) 2 );
        l1.l1().d1( 0, 1, 1, 1 );
        l1.l9().S0( Font.B( 64, 1, 0 ) );
        l1.l9().Q0( ColorPalette.colorForestGreen );
        l1.l9().C0( Colors.white );
        row.d7( l1 );

        Panel controlPanel = new Panel( BoxLayout.u() );

        // The array holds this outer container, not the inner row, so the values that
        // populateRows, onRowClicked and resetOtherRows set later apply to this container.
        rows[ index ] = controlPanel;
        controlPanel.i7( row );

        controlPanel.l1().I0( 0 );

        Stroke border = new Stroke( 2.0f, 2, 0, 1.0F );
        Style rowStyle = controlPanel.l1();

        rowStyle.K0( 
        		RoundRectBorder.J0().W0(0).X0(10).V0(border) );
        rowStyle.n1( (byte) 2 );
        rowStyle.d1( 0, 1, 0, 0 );
        rowStyle.C0( com.iw.mobile.ColorPalette.colorSteelBlue );
        rowStyle.Q0( com.iw.mobile.ColorPalette.colorTeal);

        index++;
      }

      return rows;
    }

    private Button2 createChangeButton()
    {
      Style cellStyle = StyleFactory.j().g( "Button" );
      cellStyle.C0( ColorPalette.colorForestGreen );
      cellStyle.Q0( ColorPalette.colorForestGreen );
      cellStyle.l0( 4 );
      IconFactory formIconFactory = IconFactory.m0( '\ue615', cellStyle );
      Icon icon = formIconFactory.c0( 100 );
      Button2 button = new Button2( "Reg. Furo Escala", icon );
      button.K7( 2 );
      button.l1().l0( 4 );
      Style style = button.A2();
      style.S0( Font.B( 64, 0, 8 ) );
      style.Q0( ColorPalette.colorForestGreen );
      style.C0( Colors.white );
      style = button.f2();
      style.S0( Font.B( 64, 0, 8 ) );
      style.Q0( Colors.lightGray );
      style.C0( Colors.lightGray );
      style = button.v1();
      style.S0( Font.B( 64, 0, 8 ) );
      style.Q0( Colors.lightGray );
      style.C0( Colors.lightGray );
      button.l1().n1( (byte) 2 );
      button.l1().d1( 0, 0, 0, 0 );
      button.l1().l0( 4 );
	button.i0(new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent event) {
			onChangeClicked();
		}
	});
      return button;
    }

    /**
     * Returns the record of the first SelectableRow in listPanel whose u9() is true. It returns
     * null when none matches, which onChangeClicked treats as no selection.
     */
    private api.Record selectedEntry()
    {
      for (int i = 0; i < this.listPanel.X7(); i++) {
        Component c = this.listPanel.V7( i );
        if ((c instanceof SelectableRow)) {
          SelectableRow row = (SelectableRow) c;
          if (!row.u9())
            continue;
          return (api.Record) this.rowEntries.get( row );
        }
      }
      return null;
    }

    // Expands the clicked row when it is selected, collapses it otherwise
    static void onRowClicked( ShiftChangePanel panel, SelectableRow row, Panel content, ActionEvent event )
    {
      // Other rows are reset first, so only the given row can end at 90. listPanel.h() is called
      // only after every value is set.
      panel.resetOtherRows( row );
      if (row.u9())
        content.l1().I0( 90 );
      else
        content.l1().I0( 30 );
      panel.listPanel.h();
    }

    /**
     * Skips non-row children and the given row itself, then sets 30 on every Panel child of each
     * other SelectableRow; populateRows starts rows at the same value.
     */
    final void resetOtherRows( SelectableRow row ) {
      for (int i = 0; i < this.listPanel.X7(); i++) {
        Component c = this.listPanel.V7( i );

        if ((!(c instanceof SelectableRow)) || (c == row))
          continue;
        for (int j = 0; j < ((Panel) c).X7(); j++) {
          Component cRow = ((Panel) c).V7( j );
          if ((cRow instanceof Panel))
          {
            ((Panel) cRow).l1().I0( 30 );
          }
        }
      }
    }

	
	private void initData()
	  {
	    try
	    {
	      // The map is replaced before reloading. Any exception from building the rows is shown as
	      // an error message instead of escaping the constructor.
	      this.rowEntries = new LinkedHashMap();
	      reloadEntries();
	    } catch (Exception e) {
	      MessageBox.j( MessageType.ERROR, DialogOptions.OK, e.getMessage() );
	    }
	  }

	  private void initButton() {	    
	    changeButton = createChangeButton();	    
	  }
	  
	  private void onChangeClicked() {
	      String editMessage = null;
	      final Record entry = selectedEntry();
	      if (entry == null) {
	    	 MessageBox.j( MessageType.INFORMATION, DialogOptions.OK, "Selecione um horário para alterar a escala de profissional." ); 
	      } else {
	    	  // A non-null RealizedStart means an entry was already recorded for the shift.
	    	  // Declining the confirmation aborts, and accepting passes a note to the dialog;
	    	  // otherwise editMessage stays null.
	    	  if(entry.c("RealizedStart").q() != null) {
	    	      if(MessageBox.j( MessageType.CONFIRMATION, DialogOptions.YES_NO, "Atenção!\nJá existe entrada de profissional realizada neste turno. Deseja prosseguir com a troca de profissional? (s/n)" )) {
	    		      editMessage = "Foi realizada a troca de profissional após o registro de entrada!";  
	    	      } else {
	    	    	  return;
	    	      }
	    	  }
	    	  // The screen obtained here, before the dialog is shown, is the one the back action
	    	  // later calls Fb and Kb on.
	    	  final Screen screen = Application.f0().Q();
		      final AbsentWorkDialog dialog = new AbsentWorkDialog(this.parentWindow, "Reg. Furo de Escala", entry, false, editMessage );
	    	  dialog.Ib();
		      final String text = IwMobileApp.getInstance().translate("TT_Back");
		      dialog.kb(new Action(text) {
	              @Override
	              public void g(final ActionEvent actionEvent) {
	                  screen.Fb(CommonTransitions.n());
	                  screen.Kb();
	                  // 1 means the dialog saved its changes
	                  if(dialog.getSaveStatus() == 1) {
	                	  // The reload rebuilds rows from the stored searchResult, not from a new
	                	  // query, and replaces every row with new ones.
	                	  ShiftChangePanel.this.reloadEntries();
	                  }
	              }
		      });
	      }
	    }
	  
    /**
     * Emptying listPanel and rowEntries before populating keeps the map's keys limited to the
     * wrappers actually on screen.
     */
    private void reloadEntries() {
      this.listPanel.B8();
      this.listPanel.o();
      this.rowEntries.clear();
      populateRows(this.searchResult);
    }

    private void populateRows( RecordSet rs )
    {
      // A null or empty result leaves the list empty. If the first record carries an Error column,
      // the search counts as failed: its message is shown and no rows are built.
      if ((rs == null) || (rs.a.isEmpty())) {
        return;
      }
      if (rs.a.get( 0 ).c( "Error" ) != null)
      {
        MessageBox.j( MessageType.ERROR, DialogOptions.OK, "Erro na execução da pesquisa.\n[" + ((Record) rs.a.get( 0 )).c( "Error" ).k() + "]" );

        return;
      }

      // All wrappers share one ButtonGroup created per call, so rows from an earlier population
      // are never grouped with the new ones.
      ButtonGroup group = new ButtonGroup();
      this.rows = buildRows( rs );
      int index = 0;

      for (Iterator i = rs.a.iterator(); i.hasNext(); index++)
      {
        Record record = (Record) i.next();

        Panel r = this.rows[ index ];
        SelectableRow b = new SelectableRow();

        b.X5( r );
        b.O9( true );
        b.C9( group );
        b.e7( "Center", r );
        b.z6( "Label" );

        // The wrapper gets 0 and its content starts at 30, the collapsed value that onRowClicked
        // and resetOtherRows use.
        b.l1().I0( 0 );
        r.l1().I0( 30 );

        // The forwarder receives this panel, the wrapper and its content, the same three values
        // onRowClicked takes.
        b.t(ButtonActionForwarder.create( this, b, r) );

        this.listPanel.d7( b );
        this.rowEntries.put( b, record );
      }

      this.listPanel.h();
    }

    api.Session2 parentWindow;
    Panel listPanel;
    /**
     * Keyed by SelectableRow in insertion order; initData replaces this instance and reloadEntries
     * clears it.
     */
    private LinkedHashMap rowEntries = new LinkedHashMap();

    Panel[] rows;
    private Button2 changeButton;
    private api.RecordSet searchResult = null;
}
