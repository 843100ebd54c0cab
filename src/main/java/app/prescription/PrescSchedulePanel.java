/*
 * Edits one start/end date-time pair for a set of prescription schedule rows, with the column pair
 * picked by phase: 0 gives the PREP columns, 1 the REALIZED columns, and any other value the
 * FINISH columns. The constructor builds the pickers and the layout, then preloads dates from the
 * MCAPPRESCSCHEDEX record that the first linked row points to. Saving turns each row into a record
 * with the picked dates, a NEWROW flag and a WHERE clause. It hands them all to the callback in
 * one saveRecords call, then links new rows to their IDPRESCSCHEDEX, copies the dates back into
 * the rows and goes back. Any picker change recomputes the duration label in minutes.
 */
package app.prescription;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.Session2;
import app.admission.StatusPanel;
import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.DateTimeInput;
import app.pdf.StyledButton;
import com.iw.mobile.IwMobileApp;
import events.ActionEvent;
import events.ActionListener;
import graphics.Colors;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.Border;
import styles.Style;
import ui.Application;
import ui.Font;
import ui.Button;
import ui.Button2;
import ui.Component;
import ui.Icon;
import ui.Panel;
import java.util.Date;

// ============================================================
// PRESCSCHEDULEPANEL.JAVA
// ============================================================

public class PrescSchedulePanel extends StatusPanel
{
  public final int noSelection;
  public final int defaultFlag;

  /**
   * Holds -1 until a save succeeds and is then set to 1; the close button resets it to -1.
   */
  private int saveState;
  /**
   * Selects the column pair used by both loading and saving: 0, 1 or any other value.
   */
  private int phase;
  private Button saveButton;
  private Button saveCacheButton;
  private Button nowStartButton;
  private Button nowEndButton;
  private Button clearStartButton;
  private Button clearEndButton;
  DateTimeInput startDatePicker;
  DateTimeInput endDatePicker;
  Button2 durationLabel;
  Session2 session;
  /**
   * Source of every query and save in this panel, and of the flag that decides whether instruction
   * awareness may be skipped.
   */
  private Callback dataAccess;
  /**
   * Rows being edited; they must be non-empty, because buildLayout reads row 0. After a successful
   * save they also receive the new link ids and the saved dates.
   */
  private RecordSet records;

  public PrescSchedulePanel ( final Session2 session , final String title ,
      final RecordSet data , final int phase ,
      final Callback callback )
  {
    super();
    this.noSelection = -1;
    this.defaultFlag = 1;
    this.saveState = -1;
    this.phase = 0;
    setLayout(new BorderLayout(1));
    this.session = session;
    this.dataAccess = callback;
    this.records = data;
    this.phase = phase;
    setTitle(title);
    // Runs after session, callback, records and phase are assigned, because buildLayout reads the
    // first record. loadExistingDates comes after it because it writes into the pickers created
    // here.
    this.initFields();
    this.loadExistingDates();
  }

  private void initFields ( )
  {
    // The start picker defaults to the current time and the end picker starts empty. If the stored
    // start is null, loading keeps this default.
    this.startDatePicker = this.createDatePicker(new Date());
    this.endDatePicker = this.createDatePicker(null);
    this.nowStartButton = this.createNowStartButton();
    this.nowEndButton = this.createNowEndButton();
    this.clearStartButton = this.createClearStartButton();
    this.clearEndButton = this.createClearEndButton();
    // Must run last, since it places the pickers and buttons built above. It also creates
    // durationLabel, which updateDuration needs, so no picker listener may fire before this point.
    this.buildLayout();
  }

  private void loadExistingDates ( )
  {
    try
    {
      // -1 marks that no row is linked yet; in that case the method returns and the pickers keep
      // their defaults.
      long idExistente = -1L;
      for ( java.util.Iterator<Record> it = this.records.rows.iterator() ; it.hasNext() ; )
      {
        Record rec = (Record) it.next();
        if ( (rec.getField("IDPRESCSCHEDEX").getValue() != null) )
        {
          idExistente = (Long) rec.getField("IDPRESCSCHEDEX").getValue();
          break;
        }
      }
      if ( idExistente == -1L ) return;
      RecordSet agendamento = this.dataAccess
          .query("MCAPPRESCSCHEDEX", null,
              "ID = " + idExistente, "ID");
      // Assumes the linked record exists; an empty result throws here, and the catch shows the
      // error dialog.
      Record reg = (Record) agendamento.rows.get(0);
      String primField;
      String segField;
      if ( this.phase == 0 )
      {
        primField = "PREPSTARTDATE";
        segField = "PREPENDDATE";
      }
      else if ( this.phase == 1 )
      {
        primField = "REALIZEDSTARTDATE";
        segField = "REALIZEDENDDATE";
      }
      else
      {
        primField = "FINISHSTARTDATE";
        segField = "FINISHENDDATE";
      }
      Long inicio = null;
      Long fim = null;
      if ( (reg.getField(primField).getValue() != null) )
        inicio = (Long) reg.getField(primField).getValue();
      if ( (reg.getField(segField).getValue() != null) )
        fim = (Long) reg.getField(segField).getValue();
      // Compares the stored dates of every other linked row with the first one. Two values match
      // when both are null or both hold the same milliseconds. For example, 1000 and 1000 match,
      // but null and 1000 do not. The first mismatch ends the loop.
      boolean houveDiferenca = false;
      for ( java.util.Iterator<Record> it = this.records.rows.iterator() ; it.hasNext() ; )
      {
        Record rec = (Record) it.next();
        if ( (rec.getField("IDPRESCSCHEDEX").getValue() == null) ) continue;
        long idAg = (Long) rec.getField("IDPRESCSCHEDEX").getValue();
        RecordSet agen = this.dataAccess
            .query("MCAPPRESCSCHEDEX", null,
                "ID = " + idAg, "ID");
        // A linked row whose schedule record cannot be found is skipped and does not count as a
        // difference.
        if ( (agen == null) || (agen.rows.size() <= 0) ) continue;
        Record r2 = (Record) agen.rows.get(0);
        boolean ok = false;
        if ( (r2.getField(primField).getValue() != null) )
        {
          Long tempInicio = (Long) r2.getField(primField).getValue();
          Date dataInicio = new Date();
          dataInicio.setTime(tempInicio);
          if ( ((inicio != null) && (inicio.longValue() == tempInicio
              .longValue())) )
            ok = true;
        }
        else if ( (inicio == null) )
          ok = true;
        boolean ok2 = false;
        if ( (r2.getField(segField).getValue() != null) )
        {
          Long tempFim = (Long) r2.getField(segField).getValue();
          Date dataFim = new Date();
          dataFim.setTime(tempFim);
          if ( ((fim != null) && (fim.longValue() == tempFim.longValue())) )
            ok2 = true;
        }
        else if ( (fim == null) )
          ok2 = true;
        if ( !ok || !ok2 )
        {
          houveDiferenca = true;
          break;
        }
      }
      // Each picker is overwritten only when the stored value is present.
      if ( inicio != null )
      {
        this.startDatePicker.setDate(new Date(
            inicio.longValue()));
        this.startDatePicker.repaint();
      }
      if ( fim != null )
      {
        this.endDatePicker.setDate(new Date(fim
            .longValue()));
        this.endDatePicker.repaint();
      }
      // The duration is refreshed only when both stored dates exist. If only one exists, the label
      // keeps the text it already shows.
      if ( inicio != null &&
           fim != null )
        this.updateDuration();
      // When the rows disagree, this message tells the user that the fields were filled from the
      // first record.
      if ( houveDiferenca ) MessageBox.show(MessageType.INFORMATION,
          DialogOptions.OK,
          "As datas dos itens selecionados s\u00e3o diferentes entre si.Os campos ser\u00e3o inicializados com o valor do primeiro registro.");
    }
    catch ( Exception e )
    {
      // Any failure while loading, such as a missing schedule record or a field value of an
      // unexpected type, ends up as an error dialog here.
      MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
    }
  }

  /**
   * Builds one outgoing record per row, all carrying the same picked dates. The records are sent
   * only after the loop ends, so an early return sends nothing at all.
   */
  private void saveSchedule ( )
  {
    try
    {
      String startTag = null;
      String endTag = null;
      if ( this.phase == 0 )
      {
        startTag = "PREPSTARTDATE";
        endTag = "PREPENDDATE";
      }
      else if ( this.phase == 1 )
      {
        startTag = "REALIZEDSTARTDATE";
        endTag = "REALIZEDENDDATE";
      }
      else
      {
        startTag = "FINISHSTARTDATE";
        endTag = "FINISHENDDATE";
      }
      DataField startVal = new DataField(startTag, "Long", null);
      DataField endVal = new DataField(endTag, "Long", null);
      RecordSet sessions = new RecordSet();
      for ( java.util.Iterator<Record> it = this.records.rows.iterator() ; it.hasNext() ; )
      {
        Record reg = (Record) it.next();
        Record reg2 = new Record();
        // The pickers are read again on each pass, but they do not change during the loop, so
        // every row gets the same values.
        if ( (this.startDatePicker.getDateTime() != null) ) startVal = new DataField(
            startTag, "Long", this.startDatePicker
                .getDateTime().getTime());
        else startVal = new DataField(startTag, "Long", null);
        if ( (this.endDatePicker.getDateTime() != null) )
        {
          endVal = new DataField(endTag, "Long", this.endDatePicker
              .getDateTime().getTime());
          if ( this.phase == 0 )
          {
            // Fase de preparo exige ciencia das instrucoes
            RecordSet test = new RecordSet();
            test.add(reg);
            // In phase 0, and only when an end date is set, each row's instructions must be
            // acknowledged. Unless the callback allows skipping this, the first row without
            // awareness shows a message and abandons the whole save.
            int bok = this.allInstructionsAware(test);
            if ( bok == 0 )
            {
              if ( !this.dataAccess.isAwarenessOptional() )
              {
                MessageBox.show(MessageType.INFORMATION,
                    DialogOptions.OK,
                    "Voc\u00ea deve efetivar o registro de ci\u00eancia das instru\u00e7\u00f5es do item selecionado antes de executar esta opera\u00e7\u00e3o.");
                return;
              }
            }
          }
        }
        else endVal = new DataField(endTag, "Long", null);
        reg2.add(startVal);
        reg2.add(endVal);
        long controlId = 0L;
        String whereClause = null;
        int newRow;
        // An unlinked row is sent with NEWROW 1 and a WHERE clause that finds its schedule by id
        // plus its item, or its nurse when the item is null. For example, schedule 5 and item 7
        // give " (IDPRESCRIPSCHED = 5 OR IDPRESCHEDORIG = 5)  AND IDPRESCRIPITEM = 7". The
        // schedule id, and the nurse id when it is used, must be non-null, or unboxing throws.
        if ( (reg.getField("IDPRESCSCHEDEX").getValue() == null) )
        {
          newRow = 1;
          Long idPrescSched = (Long) reg.getField("IDPRESCRIPSCHED").getValue();
          if ( idPrescSched == null ) idPrescSched = (Long) reg.getField(
              "IDPRESCHEDORIG").getValue();
          Long idPrescItem = (Long) reg.getField("IDPRESCRIPITEM").getValue();
          Long idNurse = (Long) reg.getField("IDPRESCRIPNURSE").getValue();
          whereClause = " (IDPRESCRIPSCHED = " + idPrescSched
              .longValue() + " OR " + "IDPRESCHEDORIG = " + idPrescSched
              .longValue() + ") ";
          if ( idPrescItem != null ) whereClause += " AND " +
                                                    "IDPRESCRIPITEM = " + idPrescItem
              .longValue();
          else whereClause += " AND " + "IDPRESCRIPNURSE = " + idNurse
              .longValue();
        }
        else
        {
          // A linked row is sent with NEWROW 0 and a WHERE clause on its own link id, for example
          // "ID = 42".
          newRow = 0;
          controlId = (Long) reg.getField("IDPRESCSCHEDEX").getValue();
          whereClause = "ID = " + controlId;
        }
        // NEWROW and WHERE are sent to saveRecords as ordinary fields, next to the two date
        // fields.
        reg2.add(new DataField("NEWROW", "Integer",
            new Integer(newRow)));
        reg2.add(new DataField("WHERE", "String", whereClause));
        sessions.add(reg2);
      }
      this.dataAccess.saveRecords(sessions);
      // After saving, each row that was unlinked reads back its new IDPRESCSCHEDEX. A later save
      // on the same rows then updates by ID instead of inserting again. This lookup matches the
      // schedule id in IDPRESCRIPSCHED or IDPRESCHEDORIG, as the save does.
      for ( java.util.Iterator<Record> it = this.records.rows.iterator() ; it.hasNext() ; )
      {
        Record reg = (Record) it.next();
        if ( (reg.getField("IDPRESCSCHEDEX").getValue() == null) )
        {
          Long idPrescSched = (Long) reg.getField("IDPRESCRIPSCHED").getValue();
          if ( idPrescSched == null ) idPrescSched = (Long) reg.getField(
              "IDPRESCHEDORIG").getValue();
          Long idPrescItem = (Long) reg.getField("IDPRESCRIPITEM").getValue();
          Long idNurse = (Long) reg.getField("IDPRESCRIPNURSE").getValue();
          String where2 = " (IDPRESCRIPSCHED = " + idPrescSched
              .longValue() + " OR " + "IDPRESCHEDORIG = " + idPrescSched
              .longValue() + ") ";
          if ( idPrescItem != null ) where2 += " AND " +
                                               "IDPRESCRIPITEM = " + idPrescItem
              .longValue();
          else where2 += " AND " + "IDPRESCRIPNURSE = " + idNurse
              .longValue();
          RecordSet prescExtras = this.dataAccess
              .query("MCAPPRESCRIPSCHED", "IDPRESCSCHEDEX",
                  where2, "IDPRESCSCHEDEX");
          if ( (prescExtras != null) && (prescExtras.rows.size() > 0) )
          {
            Record regx = (Record) prescExtras.rows.get(0);
            long id = (Long) regx.getField("IDPRESCSCHEDEX").getValue();
            // Replaces the field rather than setting it, so the row holds exactly one
            // IDPRESCSCHEDEX entry with the new id.
            reg.fields.remove(
                reg.getField("IDPRESCSCHEDEX"));
            reg.add(new DataField("IDPRESCSCHEDEX", "Long",
                new Long(id)));
          }
        }
        // Writes the saved dates back into the in-memory row, so the caller sees what was stored
        // without having to query again.
        reg.fields.remove(reg.getField(startTag));
        reg.add(new DataField(startTag, "Long", (Long) startVal.getValue()));
        reg.fields.remove(reg.getField(endTag));
        reg.add(new DataField(endTag, "Long", (Long) endVal.getValue()));
      }
      this.saveState = 1;
      MessageBox.show(MessageType.INFORMATION, DialogOptions.OK,
          "Informa\u00e7\u00e3o gravada em cache com sucesso.");
      // After a successful save, the back command runs and the panel closes.
      Application.getInstance().getCurrentForm().getBackCommand().actionPerformed(null);
    }
    catch ( Exception e )
    {
      MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
    }
  }

  /**
   * Shows the difference in whole minutes, using integer division that truncates. For example,
   * 10:00 to 11:30 gives 5,400,000 ms / 60000 = 90. An end before the start gives a negative
   * value. If either picker is empty, the label shows the same "___" placeholder it starts with.
   */
  final void updateDuration ( )
  {
    if ( (this.startDatePicker.getDateTime() != null) &&
         (this.endDatePicker.getDateTime() != null) )
    {
      long diferenca = (this.endDatePicker.getDateTime().getTime() -
                        this.startDatePicker.getDateTime().getTime()) / 60000L;
      Long diferencaL = new Long(diferenca);
      this.durationLabel.setText(diferencaL.toString());
      this.durationLabel.repaint();
    }
    else
    {
      this.durationLabel.setText("___");
      this.durationLabel.repaint();
    }
  }

  /**
   * Goes back without saving and marks the save state as -1.
   */
  private Button createCloseButton ( )
  {
    Button res = new Button(translate("TT_Close"));
    res.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed ( final ActionEvent arg0 )
      {
        PrescSchedulePanel.this.saveState = -1;
        Application.getInstance().getCurrentForm().getBackCommand().actionPerformed(null);
      }
    });
    return res;
  }

  /**
   * An icon-only button that runs saveSchedule.
   */
  private Button createSaveButton ( )
  {
    Icon icon = IwMobileApp.getInstance().getImage(
        "iw02-icone-salvar-on.png");
    StyledButton res = new StyledButton();
    res.setIcon(icon);
    res.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed ( final ActionEvent arg0 )
      {
        PrescSchedulePanel.this.saveSchedule();
      }
    });
    return res;
  }

  private Button createClearEndButton ( )
  {
    Button res = new Button();
    String label = "Limpar Data";
    res.setText(label);
    res.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed ( final ActionEvent arg0 )
      {
        // Clearing the end date makes the duration show "___".
        PrescSchedulePanel.this.endDatePicker.setDate(null);
        PrescSchedulePanel.this.updateDuration();
      }
    });
    Style arrastePropsBase = res.getStyle();
    arrastePropsBase.setSpacing(Border.of(1, 0));
    return res;
  }

  private Button createClearStartButton ( )
  {
    Button res = new Button();
    String label = "Limpar Data";
    res.setText(label);
    res.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed ( final ActionEvent arg0 )
      {
        // Clearing the start date makes the duration show "___".
        PrescSchedulePanel.this.startDatePicker.setDate(null);
        PrescSchedulePanel.this.updateDuration();
      }
    });
    Style arrastePropsBase = res.getStyle();
    arrastePropsBase.setSpacing(Border.of(1, 0));
    return res;
  }

  private Button createNowEndButton ( )
  {
    Button res = new Button();
    String label = "Data Corrente";
    res.setText(label);
    res.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed ( final ActionEvent arg0 )
      {
        // Sets the end date to the current moment and recomputes the duration at once.
        Date date = new Date();
        PrescSchedulePanel.this.endDatePicker.setDate(date);
        PrescSchedulePanel.this.updateDuration();
      }
    });
    Style arrastePropsBase = res.getStyle();
    arrastePropsBase.setSpacing(Border.of(1, 0));
    return res;
  }

  private Button createNowStartButton ( )
  {
    Button res = new Button();
    String label = "Data Corrente";
    res.setText(label);
    res.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed ( final ActionEvent arg0 )
      {
        // Sets the start date to the current moment and recomputes the duration at once.
        Date date = new Date();
        PrescSchedulePanel.this.startDatePicker.setDate(date);
        PrescSchedulePanel.this.updateDuration();
      }
    });
    Style arrastePropsBase = res.getStyle();
    arrastePropsBase.setSpacing(Border.of(1, 0));
    return res;
  }

  private DateTimeInput createDatePicker ( final Date date )
  {
    DateTimeInput res = new DateTimeInput(date,
        Font.create(64, 1, 16),
        0);
    // Actions on the date part are handed to an EventForwarder built with this panel, while edits
    // to the time part recompute the duration directly.
    res.getDateField().addActionListener(EventForwarder.create(this));
    res.getTimeField().addActionListener(evt -> this.updateDuration());
    return res;
  }

  private Button2 createDurationField ( )
  {
    // Not focusable, and it starts with the same placeholder that updateDuration shows when a date
    // is missing.
    Button2 res = ComponentFactory.createLabel(true, "___",
        Colors.black);
    res.setFocusable(false);
    return res;
  }

  private void buildLayout ( )
  {
    Panel principal = this.getContentPane();
    Record primRec = (Record) this.records.rows.get(0);
    // ADMISSIONTYPE must be a non-null Integer on the first row, or unboxing throws while the
    // panel is being built.
    int tipo = (Integer) primRec.getField("ADMISSIONTYPE").getValue();
    Component labelIni = ComponentFactory.createHeader(true, "DATA IN\u00cdCIO",
        Colors.black, Colors.lightGray);
    Style stl = labelIni.getStyle();
    stl.setAlignment(4);
    Panel pnlStartHdr = new Panel(
        BoxLayout.horizontal());
    pnlStartHdr.add(labelIni);
    pnlStartHdr.setScrollableX(false);
    pnlStartHdr.setScrollableY(false);
    Panel pnlStartFld = new Panel(
        BoxLayout.horizontal());
    pnlStartFld.add(this.startDatePicker);
    pnlStartFld.add(this.nowStartButton);
    pnlStartFld.add(this.clearStartButton);
    pnlStartFld.add(new Button2(" "));
    pnlStartFld.setScrollableX(false);
    pnlStartFld.setScrollableY(false);
    Component labelFim = ComponentFactory.createHeader(true, "DATA T\u00c9RMINO",
        Colors.black, Colors.lightGray);
    Style stl2 = labelFim.getStyle();
    stl2.setAlignment(4);
    Panel pnlEndHdr = new Panel(BoxLayout.horizontal());
    pnlEndHdr.add(labelFim);
    pnlEndHdr.setScrollableX(false);
    pnlEndHdr.setScrollableY(false);
    Panel pnlEndFld = new Panel(
        BoxLayout.horizontal());
    pnlEndFld.add(this.endDatePicker);
    pnlEndFld.add(this.nowEndButton);
    pnlEndFld.add(this.clearEndButton);
    pnlEndFld.add(new Button2(" "));
    pnlEndFld.setScrollableX(false);
    pnlEndFld.setScrollableY(false);
    this.durationLabel = this.createDurationField();
    Component labelDur = ComponentFactory.createHeader(true,
        "DURA\u00c7\u00c3O (Minutos)", Colors.black, Colors.lightGray);
    Style stl3 = labelDur.getStyle();
    stl3.setAlignment(4);
    Panel pnlDurHdr = new Panel(BoxLayout.horizontal());
    pnlDurHdr.add(labelDur);
    pnlDurHdr.setScrollableX(false);
    pnlDurHdr.setScrollableY(false);
    Panel pnlDurFld = new Panel(
        BoxLayout.horizontal());
    pnlDurFld.add(this.durationLabel);
    Style stl4 = this.durationLabel.getStyle();
    stl4.setAlignment(4);
    pnlDurFld.setScrollableX(false);
    pnlDurFld.setScrollableY(false);
    // The close button goes into saveButton and the save action into saveCacheButton. Only
    // saveCacheButton is placed in the footer.
    this.saveButton = this.createCloseButton();
    this.saveCacheButton = this.createSaveButton();
    Panel pnlInterno = null;
    // Admission types 0 and 4 show the start, end and duration sections. Every other type shows
    // only the end section, although the start picker still exists and is saved.
    if ( (tipo == 0) || (tipo == 4) )
      pnlInterno = BoxLayout.encloseVertical(
          pnlStartHdr, pnlStartFld, pnlEndHdr, pnlEndFld, pnlDurHdr, pnlDurFld);
    else pnlInterno = BoxLayout.encloseVertical(pnlEndHdr,
        pnlEndFld);
    Style arrastePropsBase = pnlInterno.getAllStyles();
    arrastePropsBase.setTransparency((byte) 2);
    arrastePropsBase.setBackgroundType((byte) 2);
    arrastePropsBase.setPadding(0, 0, 4, 4);
    arrastePropsBase.setMargin(1, 1, 1, 1);
    pnlInterno.setScrollableX(false);
    // Only the inner column scrolls vertically; the footer stays fixed below it.
    pnlInterno.setScrollableY(true);
    principal.addWithConstraint("Center", pnlInterno);
    Panel pnlRodape = new Panel(new BorderLayout());
    Panel pnlRow = new Panel(new GridLayout(1, 4));
    pnlRow.addComponent(this.saveCacheButton);
    pnlRodape.addWithConstraint("Center", pnlRow);
    principal.addWithConstraint("South", pnlRodape);
  }

  /**
   * Returns 1 only when the query finds rows and each one has a non-null, non-zero INSTRUCAWARE.
   * An empty result returns 0. Every row must carry IDPRESCRIPSCHED or IDPRESCHEDORIG. The ids are joined with
   * commas, so 5 and 9 give "5,9". An empty list makes substring throw.
   */
  private int allInstructionsAware ( final RecordSet listaIds ) throws Exception
      {
    java.util.Iterator<Record> it = listaIds.rows.iterator();
    String StrIds = "";
    while ( it.hasNext() )
    {
      Record reg = (Record) it.next();
      Long idSched = (Long) reg.getField("IDPRESCRIPSCHED").getValue();
      if ( idSched == null ) idSched = (Long) reg.getField("IDPRESCHEDORIG").getValue();
      long id = idSched;
      StrIds += id + ",";
    }
    // Drops the trailing comma, so "5,9," becomes "5,9".
    StrIds = StrIds.substring(0, StrIds.length() - 1);
    // The query matches only IDPRESCRIPSCHED. A row whose id came from IDPRESCHEDORIG is found
    // only if that value is also some record's IDPRESCRIPSCHED.
    RecordSet result = this.dataAccess
        .query("MCAPPRESCRIPSCHED", null,
            "IDPRESCRIPSCHED IN ( " + StrIds + " )", "IDPRESCRIPSCHED");
    // Starts at 1 and drops to 0 at the first row whose awareness flag is null or zero.
    int res = 1;
    if ( (result != null) && (result.rows.size() > 0) )
    {
      java.util.Iterator<Record> it2 = result.rows.iterator();
      while ( it2.hasNext() )
      {
        Record reg = (Record) it2.next();
        if ( (reg.getField("INSTRUCAWARE").getValue() == null) ||
             (((Integer) reg.getField(
                 "INSTRUCAWARE").getValue()).intValue() == 0) )
        {
          res = 0;
          break;
        }
      }
    }
    else res = 0;
    return res;
  }
}
