/*
 * Builds a card for one prescribed material or medication schedule row and records or reverses its
 * consumption and loss in the local database. The constructor keeps the row and flags, then builds
 * the card. While building, it reads the prescription counters into npRow and may compute an
 * insulin dose from DEXTROSCHEMA and the latest monitoring value. When the item is still requested
 * and nothing is recorded yet, it picks the first suitable non-expired batch and writes the
 * consumption inside a transaction. The card's buttons open consumption, loss, reversal and
 * material-list actions, and each of them refreshes the current MedicationListScreen afterwards.
 * All column reads and writes go through getValue and setValue, which send the four NP counter
 * columns to npRow and every other column to dataRow.
 */
package app.prescription;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.Session2;
import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.StyledButton;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import graphics.Colors;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;

public class PrescriptionMaterialPanel extends ui.Panel
{
    /**
     * Column values of this schedule item. getValue reads from it and setValue replaces fields in
     * it, so recorded values show up here after a write without a reload.
     */
    private Record  dataRow;
    public  Session2   session;
    public  Callback  repository;
    private Object  source;
    /**
     * First row returned by findPrescriptionSchedule, holding NPMAT, NPMED, NPMATCHECKED and
     * NPMEDCHECKED. It stays null until buildCardContent sets it, so counter reads before that end
     * in getValue's catch.
     */
    private Record  npRow;
    /**
     * First row of the admission monitoring set. getInsulinDose reads its VarValue; it stays null
     * when the item is not on the insulin protocol or the set is blocked.
     */
    private Record  scheduleRow;
    /**
     * When true, buildCardContent skips the consumption it would otherwise record by itself on
     * construction.
     */
    private boolean automatic;
    /**
     * Read-only cards get no status icon, never record consumption by themselves, and show only
     * the loss, reverse-loss and material-list buttons.
     */
    private boolean readOnly;
    /**
     * Loss-list cards never record consumption by themselves and show only loss-related buttons,
     * and only when a material or medication count is positive.
     */
    private boolean lossMode;
    /**
     * Quantity or insulin summary shown on the card. setRealizedQuantity creates a provisional
     * label if this is still null; buildCardContent later replaces it with the label it adds to
     * the card.
     */
    private ui.Button2 summaryLabel;
    /**
     * Dose of the insulin band matched by buildInsulinText. buildCardContent uses it as the
     * planned quantity for an insulin item.
     */
    private int     administeredDose = 0;
    /**
     * Realized quantity shown on the card. It is set from REALIZEDQUANTITY while the card is
     * built, or 0.0 when that is null, and again after a consumption is recorded.
     */
    private Double  realizedQuantity;
    private boolean busy = false;
    private int     greenColor = 0x009900;
    private int     orangeColor = 0xFF8C00;

    /**
     * The constructor only stores its arguments and then builds the card. buildCardContent may
     * already write to the database from here, so creating a panel can record a consumption.
     */
    public PrescriptionMaterialPanel( Session2 session, Callback repository, Record dataRow,
                           Object source, boolean automatic, boolean readOnly, boolean lossMode )
    {
        this.dataRow = dataRow;
        this.session = session;
        this.repository = repository;
        this.source = source;
        this.automatic = automatic;
        this.readOnly = readOnly;
        this.lossMode = lossMode;

        V8(new layouts.DefaultLayout());

        // This must run after every field above is assigned. buildCardContent reads automatic,
        // readOnly, lossMode, repository and session, and calls setRealizedQuantity, which uses
        // summaryLabel.
        i7(buildCardContent());
    }

    public Record getRowView()
    {
        return ComponentFactory.d(dataRow);
    }

    //------------------------------------------------------------------------
    //   PRIVATE METHODS
    //------------------------------------------------------------------------

    private RecordSet selectMaterialBatches(Long scmaterialid, Long idadmission,
                                            Double recqty) throws Exception
    {
        // Returns the batches of a material, optionally limited to one admission and always
        // limited to non-expired ones. With a required quantity above zero it returns a set
        // holding only the first batch that can cover it, or null when none can. With zero or less
        // it returns every matching batch, which may be an empty set. A null recqty throws when it
        // is unboxed, and a null scmaterialid throws at longValue.
        RecordSet materialBatches;
        String whereClause = "SCMATERIAL = " + scmaterialid.longValue();
        if ( idadmission != null )
            whereClause += " AND A.IDADMISSION = " + idadmission.longValue();

        // Itens vencidos não podem aparecer no aprazamento da enfermagem
        whereClause += " AND (VALIDITYDATE IS NULL OR VALIDITYDATE >= strftime('%s','now')*1000)";

        // Batches come sorted by validity date and then by quantity. The scan below therefore
        // prefers the batch that expires first, and among batches with the same date, the smallest
        // one.
        materialBatches =
           repository.selectRecords("MCAPPRESCRIPMATMED A", "A.*", whereClause,
                                    "A.VALIDITYDATE, A.QUANTITY");

        // Se houver quantidade requerida, procura primeiramente os
        // lotes que satisfazem e retorna o primeiro encontrado
        //
        if ( recqty > 0 )
        {
            // Scans the sorted batches and stops at the first one whose QUANTITY times MUFACTOR
            // reaches recqty. Example: QUANTITY 2 and MUFACTOR 5 give 10, which covers a recqty of
            // 8. When MUFACTOR is null the factor is 1.0.
            Record selected = null;
            Double quantity, factor;

            Iterator<Record> batches = materialBatches.rows.iterator();

            while ( true )
            {
                // The list ran out without a match, so selected is reset and the method returns
                // null instead of the last batch it inspected.
                if ( !batches.hasNext() )
                {
                    selected = null;
                    break;
                }

                selected = batches.next();

                factor = (Double)selected.getField("MUFACTOR").getValue();
                if ( factor == null ) factor = 1.0;

                quantity = (Double)selected.getField("QUANTITY").getValue();

                // Lote sem quantidade registrada: recebe a quantidade
                // requerida e passa a ser o escolhido
                if ( quantity == null )
                {
                    // A batch with no recorded QUANTITY is chosen at once, and its QUANTITY is
                    // replaced with the required amount. Later LABELQUANTITY writes then store
                    // recqty for it.
                    selected.fields.remove(selected.getField("QUANTITY"));
                    selected.addField(new DataField("QUANTITY", "Double", recqty));
                    break;
                }

                // ---------------------------------------------------------
                // Verifica se a quantidade do lote eh maior ou igual a
                // quantidade requerida. Caso seja, sera o escolhido.
                // ---------------------------------------------------------
                if ( ((quantity + 0)*factor) >= recqty ) break;
            }

            // The chosen record is the same object that came from the query. Callers add fields
            // such as REALIZEDQUANTITY to it and then pass it on as the batch row.
            if ( selected != null )
            {
                // Retorna um RecordSet contendo apenas
                // o registro selecionado que servira de modelo
                RecordSet result = new RecordSet();
                result.addRecord(selected);
                return result;
            }
            else
                return null;
        }

        // Reached only when recqty is zero or negative: no batch is filtered out here, so callers
        // take rows.get(0), the earliest-expiring batch.
        return materialBatches;
    }

    /**
     * Button used in this card's action bar. It shows the given text with an optional icon, in the
     * given text color, on a rounded light-gray border.
     */
    class ActionButton extends StyledButton
    {
        private final int maxWidth = 100;

        /**
         * A zero icon char adds no icon. The constructor puts two spaces in front of the text.
         */
        public ActionButton(String text, char icon, int color)
        {
            super("  " + text);
            if ( icon != 0 ) setIcon(icon);

            l1().l0(1);

            l1().n1( (byte)2 );
            l1().d1(1,0,1,1);
            l1().G1( (byte)2 );
            l1().w1(1,1,1,1);

            l1().C0(ColorPalette.colorSteelBlue);
            l1().S0(ui.Font.B(64, 0,0));
            l1().Q0(color);

            l1().I0(50);

            ui.Stroke b = new ui.Stroke(2f, 2, 0, 1f);
            l1().K0( styles.RoundRectBorder.J0().W0(Colors.lightGray).X0(10).V0(b) );
        }

        // Prefixes a space to the text
        @Override
        public void J7(String text)
        {
            super.J7("" + " " + text);
        }

        /**
         * The icon is always drawn in forest green with the "Button" style, whatever text color
         * the button has. A zero char passes null to i.
         */
        public void setIcon(char iconChar)
        {
            if ( iconChar != 0 )
            {
                styles.Style style = styles.StyleFactory.j().g("Button");
                style.C0(ColorPalette.colorForestGreen);
                style.Q0(ColorPalette.colorForestGreen);

                ui.Icon icon = ui.IconFactory.m0(iconChar, style);
                i(icon);
            }
            else
                i(null);
        }
    }

    /**
     * Optional columns such as SUPPLIERMAT and SUPPLIERMED are tested here before they are read,
     * so a row without them does not go through getValue's error path.
     */
    public boolean hasColumn(String fieldName) throws Exception
    {
       if ( dataRow.getField(fieldName) != null )
          return true;
       else
          return false;
    }

    /**
     * Builds the "Administrar:" line for an insulin item. It uses the measured value from
     * getInsulinDose and the DEXTROSCHEMA text, and buildInsulinText matches the value to a band.
     */
    private String buildInsulinSummary()
    {
        String text, doseval, value;

        // -----------------------------------------------------
        // Constroi o texto "Administrar:" para o protocolo
        // de insulina.
        // -----------------------------------------------------
        doseval = getInsulinDose();

        text = (String)getValue("DEXTROSCHEMA");

        value = buildInsulinText(text, doseval);

        // An empty result means no band matched the value, the schema or a row lacked a marker, or
        // the schema was empty. All of these show the same "no recent valid value" text.
        if ( value == null || value.length() == 0 )
        {
           if ( getValue("MU") != null )
              getValue("MU").toString();

           value = "Administrar: Sem valor recente v\u00e1lido obtido";
        }

        return value;
    }

    // --------------------------------------------------------
    // Abre a tela de consumo ou perda de materiais/medicamentos
    // --------------------------------------------------------
    final void showUsageDialog(boolean lossMode)
    {
        // Opens the consumption or loss screen for this item unless one of two guards applies. If
        // the schedule or its owner already has a realization entry, editing is refused. If an 'as
        // needed' item (USETYPE > 0) is not yet scheduled (TIMEDUSETYPE other than 1), the user is
        // told to schedule it first.
        try
        {
            final Long   sched = (Long)getValue("IDPRESCRIPSCHED");
            final Long   schedowner = (Long)getValue("IDPRESCHEDOWNERMAT");
            Integer useType = (Integer)getValue("USETYPE");
            Integer timedUseType = (Integer)getValue("TIMEDUSETYPE");
            Integer medicamentType = (Integer)getValue("MEDICAMENTTYPE");

            if ( hasRealizedEntry(null, sched, schedowner) )
             MessageBox.j(MessageType.ATTENTION, DialogOptions.OK,
               "Essa atividade j\u00e1 recebeu apontamento de 'Realiza\u00e7\u00e3o/N\u00e3o Realiza\u00e7\u00e3o'. Edi\u00e7\u00f5es de consumo de materiais n\u00e3o s\u00e3o mais permitidas.");
            else
            {
                // Example: USETYPE 1 with TIMEDUSETYPE null or 0 stops here. USETYPE 1 with
                // TIMEDUSETYPE 1 goes on to the screen.
                if ( useType != null && useType > 0 && (timedUseType == null || timedUseType != 1) )
                   MessageBox.j(MessageType.INFORMATION, DialogOptions.OK,
                                "Efetive o aprazamento do item 'se necess\u00e1rio' antes de efetivar o consumo de materiais.");
                else
                {
                   // The screen current before the dialog opens is captured here. The back actions
                   // later cast it to MedicationListScreen to reload the list, so this panel must
                   // be shown on that screen.
                   final ui.Screen screen = ui.Application.f0().Q();

                   String title = lossMode ? "Perda de Mat/Med" : "Consumo de Mat/Med";

                   // MEDICAMENTTYPE 6, the same value that marks the insulin protocol in
                   // buildCardContent, opens MaterialConsumptionScreen. Every other type,
                   // including null, opens MedicationEntryScreen.
                   if ( medicamentType != null && medicamentType == 6 )
                   {
                      final MaterialConsumptionScreen materialconscreen =
                        new MaterialConsumptionScreen( session, repository, title, this, lossMode);
                      // On back, the list is bound and reloaded only when the screen's save status
                      // is not -1. Kb is then called on the captured screen in either case.
                      materialconscreen.kb( new ui.Action("Voltar")
                      {
                          @Override
                          public void g(events.ActionEvent event)
                          {
                            if ( materialconscreen.getSaveStatus() != -1 )
                            {
                               ((MedicationListScreen)screen).bindContext();
                               ((MedicationListScreen)screen).loadData();
                            }
                            screen.Kb();
                         }
                      });
                      materialconscreen.Ib();
                   }
                   else
                   {
                     final MedicationEntryScreen medContScreen =
                        new MedicationEntryScreen( session, repository, title, this, lossMode);

                     medContScreen.kb( new ui.Action( "Voltar" )
                     {
                         @Override
                         public void g(events.ActionEvent event)
                         {
                            if ( medContScreen.getSavedState() != -1 )
                            {
                               ((MedicationListScreen)screen).bindContext();
                               ((MedicationListScreen)screen).loadData();
                            }
                            screen.Kb();
                         }
                     });

                     medContScreen.Ib();
                   }
                }
             }
         }
         catch (Exception ee)
         {
            // Exceptions from reading values, the realization check or building the screens end
            // here and are shown to the user. The card itself is not rebuilt.
            MessageBox.j(MessageType.ERROR, DialogOptions.OK, ee.getMessage());
         }
    }

    /**
     * Used for the loss list. It applies the same guards as showUsageDialog, then asks for a
     * quantity and a cost center, starting from QUANTITY or 0.0 when that is null. A non-zero
     * result code records the loss with recordLoss and reloads the list. A zero result code writes
     * nothing.
     */
    final void showEditQuantityDialog()
    {
        try
        {
            final Long    sched = (Long    )getValue("IDPRESCRIPSCHED");
            final Long    schedowner = (Long)getValue("IDPRESCHEDOWNERMAT");
            Integer useType = (Integer)getValue("USETYPE");
            Integer timedUseType = (Integer)getValue("TIMEDUSETYPE");
            Integer medicamentType = (Integer)getValue("MEDICAMENTTYPE");
            Double quantity = (Double)getValue("QUANTITY");

            if ( hasRealizedEntry(null, sched, schedowner) )
               MessageBox.j(MessageType.ATTENTION, DialogOptions.OK,
                            "Essa atividade j\u00e1 recebeu apontamento de 'Realiza\u00e7\u00e3o/N\u00e3o Realiza\u00e7\u00e3o'. Edi\u00e7\u00f5es de consumo de materiais n\u00e3o s\u00e3o mais permitidas.");
            else
            {
               if ( useType != null && useType > 0 && (timedUseType == null || timedUseType != 1) )
                  MessageBox.j(MessageType.INFORMATION, DialogOptions.OK,
                               "Efetive o aprazamento do item 'se necess\u00e1rio' antes de efetivar a perda de materiais.");
               else
               {
                  final ui.Screen screen = ui.Application.f0().Q();

                  final QuantityCostCenterDialog qtyCenterDialog =
                        new QuantityCostCenterDialog(
                                 "Editar Quantidade", repository, quantity == null ? 0.0 : quantity);
                  qtyCenterDialog.Ib();

                  // recordLoss catches its own database errors and reports them, so the list is
                  // reloaded here even when the loss could not be written.
                  if ( qtyCenterDialog.getResultCode() != 0 )
                  {
                     recordLoss( qtyCenterDialog.getQuantity(),
                                 qtyCenterDialog.getCostCenterId(),
                                 qtyCenterDialog.getCostCenterName() );
                     ((MedicationListScreen)screen).bindContext();
                     ((MedicationListScreen)screen).loadData();
                  }
               }
            }
         }
         catch (Exception ee)
         {
            MessageBox.j(MessageType.ERROR, DialogOptions.OK, ee.getMessage());
         }
    }

    private void setAdministeredDose(int administeredDose)
    {
        this.administeredDose = administeredDose;
    }

    private void setScheduleRow(Record schRow)
    {
        scheduleRow = schRow;
    }

    private void setNpRow(Record npRow)
    {
        this.npRow = npRow;
    }

    // Interpreta o esquema de insulina: sem valor medido lista as faixas,
    // com valor medido retorna a dose da faixa correspondente
    private String buildInsulinText(String dexstroschema, String dextrosetrue)
    {
        // Parses DEXTROSCHEMA. Its first line must contain the INSULININSTRUCTIONS parameter text,
        // compared without case, or one of the literal markers checked below; each following line
        // is a band. With dextrosetrue null, it lists every band. With a value, it returns the
        // dose of the first band that holds it, or "" when none does. A band lacking the
        // APPLYMEDICAMENT marker makes the whole result "".
        String text = "";
        String insulininstructions;
        int    mindose, maxdose;
        String medicament;
        String applydose;
        String applytext, matchtext;

        if ( dexstroschema == null || dexstroschema.length() == 0 )
           return "";

        insulininstructions = repository.getParameter("INSULININSTRUCTIONS");

        // Without the instructions marker the schema is not treated as an insulin scheme. An empty
        // result then makes buildInsulinSummary show its fallback text.
        if ( dexstroschema.toUpperCase().indexOf(insulininstructions.toUpperCase()) < 0 &&
             (dexstroschema.indexOf("{INSULININSTRUCTIONS}") < 0) &&
             (dexstroschema.indexOf("(INSULININSTRUCTIONS)") < 0) )
        {
           return "";
        }

        // Drops the first line, which holds the instructions. A schema with no newline gives
        // indexOf -1, so parsing starts at index 0 and the whole text is read as bands.
        String schema = dexstroschema.substring(dexstroschema.indexOf("\n") + 1);

        StringTokenizer rows = new StringTokenizer(schema, "\n");
        boolean greaterthan = false;

        while ( rows.hasMoreTokens() )
        {
            // Band format example: "150 - 200 mg/dL {APPLYMEDICAMENT} 4 UI". The first token gives
            // mindose 150, the text after "-" gives maxdose 200, the token after the marker gives
            // dose "4", and the rest gives unit text "UI".
            String row = rows.nextToken().trim();
            greaterthan = false;
            int index = row.indexOf(" ");
            // An open band such as "> = 400 {APPLYMEDICAMENT} 10 UI" begins with ">". The text
            // after "=" gives mindose 400, and maxdose is set to -1, shown as "--" and treated as
            // having no upper limit.
            if ( row.substring(0,index).equals(">") )
            {
               greaterthan = true;
               row = row.substring(row.indexOf("=") +1 ).trim();
               index = row.indexOf(" ");
            }
            mindose = Integer.parseInt( row.substring(0, index) );
            if ( greaterthan )
               maxdose = -1;
            else
            {
               row = row.substring( row.indexOf("-") + 1).trim();
               index = row.indexOf(" ");
               maxdose = Integer.parseInt( row.substring(0, index) );
            }
            medicament = repository.getParameter("APPLYMEDICAMENT");

            // The marker is the APPLYMEDICAMENT parameter text, compared without case, or the
            // literal "{APPLYMEDICAMENT}" or "(APPLYMEDICAMENT)". The dose is the word that
            // follows the marker.
            index = row.toUpperCase().indexOf(medicament.toUpperCase());
            matchtext = maxdose == -1 ? "--" : new Integer(maxdose).toString();

            if ( index < 0 )
            {
               index = row.indexOf("{APPLYMEDICAMENT}");
               if ( index < 0 )
               {
                  index = row.indexOf("(APPLYMEDICAMENT)");
                  if ( index < 0 )
                     return "";
               }
            }

            applytext = row.substring(index);
            applytext = applytext.substring(applytext.indexOf(" ") + 1);
            index = applytext.indexOf(" ");

            // The dose is parsed as a double and truncated, so "4.5" becomes "4". This integer is
            // also what setAdministeredDose receives on a match.
            applydose = new Double( Double.parseDouble(applytext.substring(0, index)) ).intValue() + "";
            applytext = applytext.substring(index + 1).trim();
            applytext = applytext.substring(0).trim();

            if  ( dextrosetrue == null )
            {
               // Listing mode. The example band gives "de 150 até 200 aplicar: 4 UI" plus a
               // newline, and each band adds one such line.
               text += "de " + mindose + " at\u00e9 " + matchtext + " aplicar: " + applydose +" " + applytext + "\n";
            }
            else
            {
               // An empty measured value, which getInsulinDose returns when no monitoring value
               // exists, gives the "no recent valid value" text as soon as the first band is
               // parsed.
               if ( dextrosetrue.equals("") )
                 return "Administrar: Sem valor recente v\u00e1lido obtido";

               int dextrotrue = Integer.parseInt(dextrosetrue);
               // Example: a value of 180 with band 150-200 returns "Administrar: 4 UI" and stores
               // 4 as the administered dose. A value of 450 matches only an open band that starts
               // at 400 or lower.
               if ( (dextrotrue >= mindose) && ((dextrotrue <= maxdose) || (maxdose == -1)) )
               {
                  setAdministeredDose( Integer.parseInt(applydose) );
                  return "Administrar: " + applydose +" " + applytext;
               }
            }
        }

        return text;
    }

    /**
     * Reverses the consumption or the loss recorded for this item, within one transaction taken
     * for the session's resolved database. Consumption: it asks for confirmation, clears
     * PRODUCERID on the MCAPPRESCSCHEDEX row, deletes this schedule's MCAPPRESCRIPMATMEDEX rows
     * with no cost center, and zeroes the quantities on schedule rows linked to it. It then lowers
     * the checked counter by one. Loss: without confirmation, it clears PRODUCERIDLOSS and deletes
     * the rows that have a cost center.
     */
    final void reverseUsageRecord(boolean lossMode)
    {
        Long   sched      = (Long  )getValue("IDPRESCRIPSCHED");
        Long   schedowner = (Long  )getValue("IDPRESCHEDOWNERMAT");
        Long   schedex    = (Long  )getValue("IDPRESCSCHEDEX");
        Long   idmat      = (Long  )getValue("IDPRESCRIPMAT");
        String producerid = (String)getValue("PRODUCERID");
        String producerid_loss = (String)getValue("PRODUCERIDLOSS");

        db.Database tx = null;

        try
        {
           final ui.Application app = ui.Application.f0();
           final String dbkey = repository.resolveDatabase(session.getDatabaseKey());

           tx = app.h1(dbkey);

           // The realization check runs on the same tx handle used by the writes below, unlike the
           // dialogs, which pass null.
           if ( hasRealizedEntry(tx, sched, schedowner) )
              MessageBox.j(MessageType.ATTENTION, DialogOptions.OK,
                           "Essa atividade j\u00e1 recebeu apontamento de 'Realiza\u00e7\u00e3o/N\u00e3o Realiza\u00e7\u00e3o'. Edi\u00e7\u00f5es de consumo de materiais n\u00e3o s\u00e3o mais permitidas.");
           else
           {
              if ( !lossMode )
              {
                 Record consumption = new Record();

                 if ( schedex != null )
                 {
                    // No PRODUCERID means no consumption was recorded, since recordConsumption
                    // always sets it. Nothing is written in that case.
                    if ( producerid == null || producerid.length() == 0 )
                    {
                       MessageBox.j(MessageType.INFORMATION, DialogOptions.OK,
                                   "N\u00e3o h\u00e1 registros de consumo para este item.");
                    }
                    else
                    {
                       String sqlwhere = "ID = " + schedex.longValue();

                       consumption.addField( new DataField("WHERE", "String", sqlwhere) );

                       if ( MessageBox.j(MessageType.CONFIRMATION, DialogOptions.OK_CANCEL,
                                         "Aten\u00e7\u00e3o: Essa opera\u00e7\u00e3o ir\u00e1 estornar este apontamento.\nDeseja continuar ?") )
                       {
                           consumption.addField( new DataField("PRODUCERID", "String", null) ); // producer id
                           consumption.addField( new DataField("NONCOMPLIANCE", "Integer", new Integer(0)) );

                           RecordSet mcappresschedExSet = new RecordSet();

                           mcappresschedExSet.addRecord(consumption);

                           // tx.a() is called only after the user confirms. Cancelling therefore
                           // leaves no open work on tx before finally passes it to
                           // core.ClassRegistry.b.
                           tx.a();

                           repository.updateRecords("MCAPPRESCSCHEDEX", mcappresschedExSet, tx);

                           // --------------------------------------------
                           // Deleta os registros de consumo
                           // --------------------------------------------
                           sqlwhere = "IDCOSTCENTER IS NULL AND IDPRESCRIPSCHED = " + sched;

                           // Only rows of this schedule with a null IDCOSTCENTER are deleted here.
                           // The loss branch below deletes the rows of the same schedule that have
                           // one.
                           repository.deleteRecords("MCAPPRESCRIPMATMEDEX", sqlwhere, tx);

                           sqlwhere = "IDPRESCSCHEDEX = " + schedex.longValue();

                           consumption = new Record();

                           consumption.addField( new DataField("WHERE", "String", sqlwhere) );
                           consumption.addField( new DataField("APPLICQUANTITY", "Double", new Integer(0)) );
                           consumption.addField( new DataField("REALIZEDQUANTITY", "Double", new Integer(0)));
                           consumption.addField( new DataField("IDPROFMATCHECK", "Long", null) ); // professional

                           RecordSet mcappresschedsetEx = new RecordSet();

                           mcappresschedsetEx.addRecord(consumption);

                           // Every schedule row that points to this MCAPPRESCSCHEDEX row has its
                           // applied and realized quantities set to 0 and its IDPROFMATCHECK
                           // cleared.
                           repository.updateRecords("MCAPPRESCRIPSCHED", mcappresschedsetEx, tx);
                           //------------------------------------------------------
                           // Decrementa o contador de itens apontados
                           //------------------------------------------------------
                           consumption = null;

                           // A non-null IDPRESCRIPMAT selects the material counter NPMATCHECKED;
                           // otherwise NPMEDCHECKED is lowered.
                           boolean material = idmat != null;

                           // The counter lives on the owner schedule when IDPRESCHEDOWNERMAT is
                           // set, and on this schedule otherwise.
                           sqlwhere = schedowner != null ? "IDPRESCRIPSCHED = " + schedowner.longValue() : "IDPRESCRIPSCHED = " + sched.longValue();

                           // The "> 0" condition keeps the counter from going below zero. Example:
                           // a counter at 0 matches no row, so nothing changes.
                           sqlwhere += material ? " AND NPMATCHECKED > 0" : " AND NPMEDCHECKED > 0";

                           consumption = new Record();

                           consumption.addField(new DataField("WHERE", "String", sqlwhere));

                           sqlwhere = material ? "NPMATCHECKED = (NPMATCHECKED - 1)" : "NPMEDCHECKED = (NPMEDCHECKED - 1)";

                           // The WHERE text is built in a Record only to be read back here.
                           // updateWhere receives the SET expression and the condition as separate
                           // strings.
                           repository.updateWhere("MCAPPRESCRIPSCHED", sqlwhere, (String)consumption.getField("WHERE").getValue(), tx);

                           // Everything before this point, the update, the delete, the quantity
                           // reset and the counter decrement, happens between tx.a() and tx.c().
                           tx.c();

                           MessageBox.j(MessageType.INFORMATION, DialogOptions.OK,
                                        "Estorno efetuado com sucesso.");

                           // Assumes the current screen is a MedicationListScreen. A
                           // ClassCastException here is caught below, so the user then sees the
                           // error text even though tx.c() has already run.
                           final ui.Screen screen = ui.Application.f0().Q();

                           ((MedicationListScreen)screen).bindContext();
                           ((MedicationListScreen)screen).loadData();
                         }
                    }
                }
                else
                {
                   MessageBox.j(MessageType.INFORMATION, DialogOptions.OK,
                                "N\u00e3o h\u00e1 registros de consumo para este item.");
                }
             }
             else // lossMode
             {
                // The loss branch does not ask for confirmation before it writes.
                Record loss = new Record();

                if ( schedex != null )
                {
                   if ( producerid_loss == null || producerid_loss.length() == 0 )
                   {
                      MessageBox.j(MessageType.INFORMATION, DialogOptions.OK,
                                  "N\u00e3o h\u00e1 registros de perda para este item.");
                   }
                   else // producerid_loss != null
                   {
                      String sqlwhere = "ID = " + schedex.longValue();

                      loss.addField(new DataField("WHERE", "String", sqlwhere));

                      tx.a();
                      loss.addField( new DataField("PRODUCERIDLOSS", "String", null) ); // producer id

                      RecordSet mcappresschedExSet = new RecordSet();

                      mcappresschedExSet.addRecord(loss);

                      repository.updateRecords("MCAPPRESCSCHEDEX", mcappresschedExSet, tx);

                      //--------------------------------------------
                      // Deleta os registros de perda
                      //--------------------------------------------
                      sqlwhere = "IDCOSTCENTER IS NOT NULL AND IDPRESCRIPSCHED = " + sched;
                      repository.deleteRecords("MCAPPRESCRIPMATMEDEX", sqlwhere, tx);

                      tx.c();

                      MessageBox.j(MessageType.INFORMATION, DialogOptions.OK,
                                   "Estorno efetuado com sucesso.");

                      final ui.Screen screen = ui.Application.f0().Q();

                      ((MedicationListScreen)screen).bindContext();
                      ((MedicationListScreen)screen).loadData();
                   }
                }
                else
                {
                   MessageBox.j(MessageType.INFORMATION, DialogOptions.OK,
                                "N\u00e3o h\u00e1 registros de perda para este item.");
                }
             }
          }
        }
        catch (Exception e)
        {
           // On failure tx.h() is tried and an IOException from it is ignored. The error is logged
           // and shown to the user. core.ClassRegistry.b(tx) runs in every case, even while tx is
           // still null.
           if ( tx != null )
              try
              {
                 // An IOException from tx.h() is swallowed so that the original error is still
                 // logged and shown.
                 tx.h();
              }
              catch (IOException ee)
              {
              }

           repository.logError("Erro ao estornar consumo/perda de material em cache: IDPrescripSched [" + sched + "]\n" + e.getMessage());

           MessageBox.j(MessageType.ERROR, DialogOptions.OK,
                        "Erro ao estornar consumo/perda de material.\n" + e.getMessage());
        }
        finally
        {
           // Runs on success, on failure, after the early informational returns, and when tx was
           // never obtained, in which case it receives null.
           core.ClassRegistry.b(tx);
        }
    }

    /**
     * True when the schedule, or else its owner schedule, has SIGN = 6 or a REALIZEDDATE. A null
     * sched returns false without querying. tx may be null, which is how the dialogs call it.
     */
    private boolean hasRealizedEntry(db.Database tx, Long sched, Long schedowner)
    {
        if ( sched == null )
            return false;

        String sqlwhere = "((SIGN = 6) OR (REALIZEDDATE IS NOT NULL)) AND IDPRESCRIPSCHED = " + sched;

        RecordSet presschedset =
           repository.selectRecordsTx(tx, "MCAPPRESCRIPSCHED", "IDPRESCRIPSCHED", sqlwhere, "IDPRESCRIPSCHED");

        if ( presschedset != null && presschedset.rows.size() > 0 )
           return true;
        else if ( schedowner != null )
        {
           sqlwhere = "((SIGN = 6) OR (REALIZEDDATE IS NOT NULL)) AND IDPRESCRIPSCHED = " + schedowner;
           presschedset =
              repository.selectRecordsTx(tx, "MCAPPRESCRIPSCHED", "IDPRESCRIPSCHED", sqlwhere, "IDPRESCRIPSCHED");
           if ( presschedset != null && presschedset.rows.size() > 0 )
              return true;
        }

        return false;
    }

    /**
     * Records a loss of the given quantity. It picks the first batch able to cover it and writes
     * through recordLossRow in its own transaction. When no batch qualifies, it returns without
     * writing and without a message. Database errors are caught, logged and shown; only errors
     * from batch selection reach the caller.
     */
    private void recordLoss(Double quantity, Long costcenterid, String costcentername)
      throws Exception
    {
        // Seleciona o lote por materiais e possivel admissao
        // desde que a quantidade requerida no aprazamento seja
        // menor ou igual a do lote cadastrado.
        //
        Record row = null;

        RecordSet batchset = selectMaterialBatches((Long)getValue("SCMaterial"),
                                                   (Long)getValue("IDAdmission"), quantity);

        db.Database tx = null;

        // When the quantity is 0 or less, selectMaterialBatches returns every batch, so the
        // earliest-expiring batch is taken even though nothing was checked against its stock.
        if ( batchset != null && !batchset.rows.isEmpty() )
        {
           row = batchset.rows.get(0);

           // The batch row carries the loss data into recordLossRow: REALIZEDQUANTITY always, and
           // IDCOSTCENTER with COSTCENTERNAME only when a cost center was chosen.
           row.addField( new DataField("REALIZEDQUANTITY", "Double", quantity) );

           if ( costcenterid != null )
           {
              row.addField( new DataField("IDCOSTCENTER", "Long", costcenterid) );
              row.addField( new DataField("COSTCENTERNAME", "String", costcentername) );
           }
        }

        if ( row != null )
        {
           try
           {
              final ui.Application app = ui.Application.f0();
              final String dbkey = repository.resolveDatabase(session.getDatabaseKey());

              tx = app.h1(dbkey);

              // recordLossRow's writes run between tx.a() and tx.c(). An exception from any of
              // them goes to the catch below, which calls tx.h().
              tx.a();

              recordLossRow(tx, row);

              tx.c();

              MessageBox.j(MessageType.INFORMATION, DialogOptions.OK, "Registro de perda registrado!");
           }
           catch (Exception e)
           {
              // A failure is logged and shown to the user.
              if ( tx != null )
                 tx.h();

              repository.logError("Erro ao gravar registro de perda de material em cache: IDPrescripSched [" +
                                  getValue("IDPrescripSched") + "] / Material [" +
                                  getValue("SCMaterial") + "]\n" + e.getMessage());

              MessageBox.j(MessageType.ERROR, DialogOptions.OK,
                           "Erro ao gravar registro de perda de material.\n" + e.getMessage());
           }
           finally
           {
              core.ClassRegistry.b(tx);
           }
        }
    }

    /**
     * Writes one consumption for the batch row selectedview on the caller's open tx. First it
     * updates or inserts the MCAPPRESCSCHEDEX row with the producer key. It then links that row
     * and the quantities to the schedule, raises the checked counter, and adds an
     * MCAPPRESCRIPMATMEDEX row unless one with the same key exists. Last, it copies the new values
     * into this panel's rows. selectedview must carry REALIZEDQUANTITY, because a null value
     * throws when the schedule row is built. The method always returns null.
     */
    private RecordSet recordConsumption(db.Database tx, Record selectedview)
      throws Exception
    {
        Record mcappresschedEx = null;

        String producerid = selectedview.getField("PRODUCERID").getValue() == null ? ""
                       : selectedview.getField("PRODUCERID").getString();

        String desc_producer = selectedview.getField("PRODUCERNAME").getValue() == null ? "|" + producerid :
                               selectedview.getField("PRODUCERNAME").getString() +
                               (producerid.length() > 0 ? "|" + producerid : "");
        String idmaterial_produceriddesc =
                (selectedview.getField("IDMATERIAL").getValue() != null) ?
                ((Long)selectedview.getField("IDMATERIAL").getValue()).toString() + "|" + desc_producer : " |" + desc_producer;
        String validity = selectedview.getField("VALIDITYDATE").getValue() == null ? ""
                          : IwMobileApp.getInstance().formatDateBr(new Date(((Long)selectedview.getField("VALIDITYDATE").getValue()).longValue()));
        String qtde     = (selectedview.getField("REALIZEDQUANTITY").getValue() != null) ? ((Double)selectedview.getField("REALIZEDQUANTITY").getValue()).toString() : "0";
        Double realizedQty = selectedview.getField("REALIZEDQUANTITY").getValue() != null ? (Double)selectedview.getField("REALIZEDQUANTITY").getValue() : null;

        // Producer key example: IDMATERIAL 42, PRODUCERNAME "P1", PRODUCERID "77", no validity
        // date and quantity 2.0 give "42|P1|77||2.0|". A null PRODUCERNAME gives "42||77||2.0|".
        // The same string is stored as PRODUCERID and used to detect duplicates.
        String s_producerid = idmaterial_produceriddesc  + "|" + validity + "|" + qtde + "|";

        if ( s_producerid.startsWith("*") )
           s_producerid = " | |" + s_producerid;

        // An existing IDPRESCSCHEDEX means the MCAPPRESCSCHEDEX row is updated in place. Without
        // one, a row flagged NEWROW is inserted and its generated ID is used instead.
        Long mcappresschedEx_id = (Long)getValue("IDPRESCSCHEDEX");

        DataField field_producerid  = new DataField("PRODUCERID", "String", s_producerid);
        DataField field_nonCompliance = new DataField("NonCompliance", "Integer", new Integer(0));
        DataField field_newrow      = new DataField("NEWROW", "Integer", new Integer(1));

        mcappresschedEx = new Record();
        mcappresschedEx.addField(field_producerid); // insert producerid on this table

        mcappresschedEx.addField(field_nonCompliance);

        if ( mcappresschedEx_id != null )
        {
           String sqlwhere = "ID = " + mcappresschedEx_id.longValue();

           mcappresschedEx.addField(new DataField("WHERE", "String", sqlwhere));
        }
        else
           mcappresschedEx.addField(field_newrow);

        RecordSet mcappresschedExSet      = new RecordSet();
        mcappresschedExSet.addRecord(mcappresschedEx);

        long mcappresschedEx_id_primary = 0L;

        if ( mcappresschedEx_id != null )
        {
           repository.updateRecords("MCAPPRESCSCHEDEX", mcappresschedExSet, tx);

           mcappresschedEx_id_primary = mcappresschedEx_id.longValue();
        }
        else
        {
           Record record = new Record();
           record.addField(field_producerid);
           record.addField(field_nonCompliance);
           record.addField(field_newrow);

           RecordSet recordSet = new RecordSet();
           recordSet.addRecord(record);

           // The insert uses a separate record without the WHERE field. If the insert returns no
           // row, an exception is thrown so that the caller's catch calls tx.h().
           recordSet =
              repository.insertRecords("MCAPPRESCSCHEDEX", recordSet, tx);

           if ( recordSet != null && recordSet.rows.size() > 0 )
              mcappresschedEx_id_primary = ((Long)recordSet.rows.get(0).getField("ID").getValue()).longValue();
           else
              throw new Exception("Erro ao atualizar MCAPPRESCSCHEDEX em consumo de material.");
        }

        //---------------------------------------------------
        // Atualiza o prescrip sched
        //---------------------------------------------------
        String sqlwhere = "IDPRESCRIPSCHED = " + ((Long)getValue("IDPRESCRIPSCHED")).longValue();

        // The schedule row receives the MCAPPRESCSCHEDEX ID, the realized quantity as both applied
        // and realized amount, and the session's professional as the one who checked it.
        RecordSet mcappresschedset = new RecordSet();

        Record mcappresschedrow = new Record();

        mcappresschedrow.addField(new DataField("WHERE", "String", sqlwhere));
        mcappresschedrow.addField(new DataField("IDPRESCSCHEDEX", "Long", new Long(mcappresschedEx_id_primary)));
        mcappresschedrow.addField(new DataField("APPLICQUANTITY", "Double", new Double(realizedQty.doubleValue())));
        mcappresschedrow.addField(new DataField("REALIZEDQUANTITY", "Double", new Double(realizedQty.doubleValue())));
        mcappresschedrow.addField(new DataField("IDPROFMATCHECK", "String", Long.valueOf(session.getProfessionalId())));

        mcappresschedset.addRecord(mcappresschedrow);

        repository.updateRecords("MCAPPRESCRIPSCHED", mcappresschedset, tx);
        //-------------------------------------------------------------------

        Long idpresschedowner = (Long)getValue("IDPRESCHEDOWNERMAT");

        long idprescripsched  = ((Long)getValue("IDPRESCRIPSCHED")).longValue();
        Long idprescripitem   = (Long)getValue("IDPRESCRIPITEM");
        Long idprescripnurse  = (Long)getValue("IDPRESCRIPNURSE");

        RecordSet mcappresschedex   =  null;
        String counterfield = null; // NPMATCHECKED or NPMEDCHECKED
        int counter = 0;

        // Items with neither IDPRESCRIPITEM nor IDPRESCRIPNURSE count in NPMATCHECKED; all others
        // count in NPMEDCHECKED. buildCardContent uses the same test to choose which counters it
        // reads.
        if ( idprescripitem == null && idprescripnurse == null )
        {
           mcappresschedex =
              repository.findPrescriptionSchedule(tx, idprescripsched, idpresschedowner, null, null);
           counterfield = "NPMATCHECKED";
        }
        else
        {
           mcappresschedex =
              repository.findPrescriptionSchedule(tx, idprescripsched, idpresschedowner, idprescripitem, idprescripnurse);
           counterfield = "NPMEDCHECKED";
        }

        // Reads the counter from the first returned row. An empty set throws here, which sends the
        // whole write to the caller's tx.h().
        Integer npmed = (Integer)mcappresschedex.rows.get(0).getField(counterfield).getValue();

        counter = npmed == null ? 0 : npmed.intValue();
        // A null counter counts as 0. Example: NPMATCHECKED 2 becomes 3, or null becomes 1.
        counter++;

        // The raised counter is written only when exactly one schedule row came back. With more
        // rows, only the in-memory value set below changes.
        if ( mcappresschedex.rows.size() == 1 )
        {
           Long idprescripsched1 = (Long)mcappresschedex.rows.get(0).getField("IDPRESCRIPSCHED").getValue();

           mcappresschedset = new RecordSet();

           mcappresschedrow = new Record();

           sqlwhere = "IDPRESCRIPSCHED = " + idprescripsched1.longValue();

           mcappresschedrow.addField(new DataField("WHERE", "String", sqlwhere));
           mcappresschedrow.addField(new DataField(counterfield, "Integer", new Integer(counter)));

           mcappresschedset.addRecord(mcappresschedrow);

           repository.updateRecords("MCAPPRESCRIPSCHED", mcappresschedset, tx);
        }

        // Insere o material apontado caso ainda nao exista
        mcappresschedset =
            repository.selectRecordsTx(tx, "MCAPPRESCRIPMATMEDEX", "ID",
                               "IDPRESCRIPSCHED = " + ((Long)getValue("IDPRESCRIPSCHED")).longValue() +
                               " AND PRODUCERID = '" + s_producerid.replace("'", "''") + "'", "");

        // Duplicate check: a row with the same schedule and the same producer key, quotes doubled
        // for SQL, means this batch was already recorded, so no second MCAPPRESCRIPMATMEDEX row is
        // added.
        if ( mcappresschedset == null || mcappresschedset.rows.size() == 0 )
        {
           mcappresschedset = new RecordSet();

           mcappresschedrow = new Record();

           // ID is passed as null so that insertRecords assigns it.
           DataField field = new DataField("ID", "Long", null);
           mcappresschedrow.addField(field);

           field = new DataField("IDPRESCRIPSCHED", "Long", (Long)getValue("IDPRESCRIPSCHED"));
           mcappresschedrow.addField(field);

           field = new DataField("SCMATERIAL", "Long", (Long)selectedview.getField("SCMATERIAL").getValue());
           mcappresschedrow.addField(field);

           field = new DataField("IDMATERIAL", "Long", (Long)selectedview.getField("IDMATERIAL").getValue());
           mcappresschedrow.addField(field);

           field = new DataField("VALIDITYDATE", "Long", (Long)selectedview.getField("VALIDITYDATE").getValue());
           mcappresschedrow.addField(field);

           field = new DataField("LABELQUANTITY", "Double", (Double)selectedview.getField("QUANTITY").getValue());
           mcappresschedrow.addField(field);

           field = new DataField("REALIZEDQUANTITY", "Double",
                                 (Double)selectedview.getField("REALIZEDQUANTITY").getValue());
           mcappresschedrow.addField(field);

           field = new DataField("MUFACTOR", "Double", (Double)selectedview.getField("MUFACTOR").getValue());
           mcappresschedrow.addField(field);

           field = new DataField("MATERIALPOLICY", "Integer", (Integer)selectedview.getField("MATERIALPOLICY").getValue());
           mcappresschedrow.addField(field);

           field = new DataField("NONCOMPLIANCE", "Integer", new Integer(0));
           mcappresschedrow.addField(field);

           field = new DataField("MATERIALNAME", "String", selectedview.getField("MATERIALNAME").getString());
           mcappresschedrow.addField(field);

           field = new DataField("PRODUCER", "String", selectedview.getField("PRODUCERID").getString());
           mcappresschedrow.addField(field);

           field = new DataField("PRODUCERNAME", "String", selectedview.getField("PRODUCERNAME").getString());
           mcappresschedrow.addField(field);

           field = new DataField("PRODUCERID", "String", s_producerid);
           mcappresschedrow.addField(field);

           field = new DataField("MU", "String", selectedview.getField("MU").getString());
           mcappresschedrow.addField(field);

           field = new DataField("LABEL", "String", selectedview.getField("LABEL").getString());
           mcappresschedrow.addField(field);

           field = new DataField("COMENTARIO", "String", selectedview.getField("COMENTARIO").getString());
           mcappresschedrow.addField(field);

           mcappresschedset.addRecord(mcappresschedrow);

           repository.insertRecords("MCAPPRESCRIPMATMEDEX", mcappresschedset, tx);
        }

        // Mirrors the written values into dataRow and, through setValue, the counter into npRow.
        // Later reversals then see IDPRESCSCHEDEX and PRODUCERID without a reload.
        setValue("IDPRESCSCHEDEX", mcappresschedEx_id_primary);
        setValue("APPLICQUANTITY", realizedQty);
        setValue("REALIZEDQUANTITY", realizedQty);
        setValue("IDPROFMATCHECK", session.getProfessionalId());
        setValue("PRODUCERID", s_producerid);

        setValue(counterfield, counter);

        setRealizedQuantity(realizedQty);

        return null;
    }

    /**
     * Loss counterpart of recordConsumption. The producer key also carries the cost center and is
     * stored as PRODUCERIDLOSS. The schedule row only gets the MCAPPRESCSCHEDEX link, with no
     * quantities or professional, and no checked counter is raised.
     */
    private void recordLossRow(db.Database tx, Record selectedview) throws Exception
    {
        Record mcappresschedEx = null;

        String producerid = selectedview.getField("PRODUCERID").getValue() == null ? ""
                       : selectedview.getField("PRODUCERID").getString();

        String desc_producer = selectedview.getField("PRODUCERNAME").getValue() == null ? "|" + producerid :
                               selectedview.getField("PRODUCERNAME").getString() +
                               (producerid.length() > 0 ? "|" + producerid : "");

        String idmaterial_produceriddesc =
                (selectedview.getField("IDMATERIAL").getValue() != null) ?
                ((Long)selectedview.getField("IDMATERIAL").getValue()).toString() + "|" + desc_producer : " |" + desc_producer;

        String validity = selectedview.getField("VALIDITYDATE").getValue() == null ? ""
                          : IwMobileApp.getInstance().formatDateBr(new Date(((Long)selectedview.getField("VALIDITYDATE").getValue()).longValue()));

        String qtde     = (selectedview.getField("REALIZEDQUANTITY").getValue() != null) ? ((Double)selectedview.getField("REALIZEDQUANTITY").getValue()).toString() : "0";

        Double realizedQty = selectedview.getField("REALIZEDQUANTITY").getValue() != null ? (Double)selectedview.getField("REALIZEDQUANTITY").getValue() : null;

        String s_producerid = idmaterial_produceriddesc  + "|" + validity + "|" + qtde + "|";

        // Centro de custo
        Long   costcenterid = null;
        String costcentername = null;

        // The test is whether the IDCOSTCENTER field exists, not whether its value is set;
        // recordLoss adds the field only for a non-null cost center.
        if ( selectedview.getField("IDCOSTCENTER") != null )
        {
           costcenterid = (Long)selectedview.getField("IDCOSTCENTER").getValue();
           costcentername = (String)selectedview.getField("COSTCENTERNAME").getValue();
           // Example: key "42|P1|77||3.0|" with cost center 10 named "CC1" becomes
           // "42|P1|77||3.0|10|CC1|". Without a cost center it becomes "42|P1|77||3.0| | |".
           s_producerid += costcenterid + "|" + costcentername + "|";
        }
        else
           s_producerid += " | |";

        if ( s_producerid.startsWith("*") )
           s_producerid = " | |" + s_producerid;

        Long mcappresschedEx_id = (Long)getValue("IDPRESCSCHEDEX");

        DataField field_producerid  = new DataField("PRODUCERIDLOSS", "String", s_producerid);
        DataField field_nonCompliance = new DataField("NONCOMPLIANCE", "Integer", new Integer(0));
        DataField field_newrow        = new DataField("NEWROW", "Integer", new Integer(1));

        mcappresschedEx = new Record();
        mcappresschedEx.addField(field_producerid); // insert producerid on this table

        mcappresschedEx.addField(field_nonCompliance);

        if ( mcappresschedEx_id != null )
        {
           String sqlwhere = "ID = " + mcappresschedEx_id;

           mcappresschedEx.addField( new DataField("WHERE", "String", sqlwhere) );
        }
        else
           mcappresschedEx.addField( field_newrow );

        RecordSet mcappresschedExSet      = new RecordSet();
        mcappresschedExSet.addRecord(mcappresschedEx);

        long mcappresschedEx_id_primary = 0L;

        if ( mcappresschedEx_id != null )
        {
           repository.updateRecords("MCAPPRESCSCHEDEX", mcappresschedExSet, tx);

           mcappresschedEx_id_primary = mcappresschedEx_id.longValue();
        }
        else
        {
           Record record = new Record();
           record.addField(field_producerid);
           record.addField(field_nonCompliance);
           record.addField(field_newrow);

           RecordSet recordSet = new RecordSet();
           recordSet.addRecord(record);

           recordSet = repository.insertRecords("MCAPPRESCSCHEDEX", recordSet, tx);

           // As in recordConsumption, an insert that returns no row throws, so the caller's catch
           // calls tx.h() and nothing is kept.
           if ( recordSet != null && !recordSet.rows.isEmpty() )
              mcappresschedEx_id_primary =
                 ((Long)recordSet.rows.get(0).getField("ID").getValue()).longValue();
           else
              throw new Exception("Erro ao atualizar MCAPPRESCSCHEDEX em perda de material.");
        }

        //------------------------------------------------
        // Atualiza o prescrip sched
        //------------------------------------------------
        String sqlwhere = "IDPRESCRIPSCHED = " + (Long)getValue("IDPRESCRIPSCHED");

        // Only the MCAPPRESCSCHEDEX link is written to the schedule row here. Quantities and the
        // checked counter are left as they were.
        RecordSet mcappresschedset = new RecordSet();
        Record    mcappresschedrow = new Record();

        mcappresschedrow.addField( new DataField("WHERE", "String", sqlwhere) );
        mcappresschedrow.addField( new DataField("IDPRESCSCHEDEX", "Long", Long.valueOf(mcappresschedEx_id_primary)) );

        mcappresschedset.addRecord(mcappresschedrow);

        repository.updateRecords("MCAPPRESCRIPSCHED", mcappresschedset, tx);

        // Insere o material perdido caso ainda nao exista
        mcappresschedset =
               repository.selectRecordsTx(tx, "MCAPPRESCRIPMATMEDEX", "ID",
                                          "IDPRESCRIPSCHED = " + ((Long)getValue("IDPRESCRIPSCHED")).longValue() +
                                          " AND PRODUCERIDLOSS = '" + s_producerid.replace("'", "''") + "'", "");

        // Duplicates are matched on PRODUCERIDLOSS. The same batch with another cost center or
        // quantity therefore yields a new MCAPPRESCRIPMATMEDEX row.
        if ( mcappresschedset == null || mcappresschedset.rows.isEmpty() )
        {
           mcappresschedset = new RecordSet();
           mcappresschedrow = new Record();

           DataField field = new DataField("ID", "Long", null);
           mcappresschedrow.addField(field);

           field = new DataField("IDPRESCRIPSCHED", "Long", (Long)getValue("IDPRESCRIPSCHED"));
           mcappresschedrow.addField(field);

           field = new DataField("SCMATERIAL", "Long", (Long)selectedview.getField("SCMATERIAL").getValue());
           mcappresschedrow.addField(field);

           field = new DataField("IDMATERIAL", "Long", (Long)selectedview.getField("IDMATERIAL").getValue());
           mcappresschedrow.addField(field);

           field = new DataField("VALIDITYDATE", "Long", (Long)selectedview.getField("VALIDITYDATE").getValue());
           mcappresschedrow.addField(field);

           field = new DataField("LABELQUANTITY", "Double", (Double)selectedview.getField("QUANTITY").getValue());
           mcappresschedrow.addField(field);

           field = new DataField("REALIZEDQUANTITY", "Double", realizedQty);
           mcappresschedrow.addField(field);

           field = new DataField("MUFACTOR", "Double", (Double)selectedview.getField("MUFACTOR").getValue());
           mcappresschedrow.addField(field);

           field = new DataField("MATERIALPOLICY", "Integer", (Integer)selectedview.getField("MATERIALPOLICY").getValue());
           mcappresschedrow.addField(field);

           field = new DataField("NONCOMPLIANCE", "Integer", new Integer(0));
           mcappresschedrow.addField(field);

           field = new DataField("MATERIALNAME", "String", selectedview.getField("MATERIALNAME").getString());
           mcappresschedrow.addField(field);

           field = new DataField("PRODUCER", "String", selectedview.getField("PRODUCERID").getString());
           mcappresschedrow.addField(field);

           field = new DataField("PRODUCERNAME", "String", selectedview.getField("PRODUCERNAME").getString());
           mcappresschedrow.addField(field);

           field = new DataField("PRODUCERIDLOSS", "String", s_producerid);
           mcappresschedrow.addField(field);

           field = new DataField("MU", "String", selectedview.getField("MU").getString());
           mcappresschedrow.addField(field);

           field = new DataField("LABEL", "String", selectedview.getField("LABEL").getString());
           mcappresschedrow.addField(field);

           field = new DataField("COMENTARIO", "String", selectedview.getField("COMENTARIO").getString());
           mcappresschedrow.addField(field);

           // Centro de custo
           if ( costcenterid != null )
           {
              // The cost-center columns are written only when one was given, so the reverse-loss
              // delete, which filters on IDCOSTCENTER IS NOT NULL, finds only rows that carry
              // them.
              field = new DataField("IDCOSTCENTER", "Long", costcenterid);
              mcappresschedrow.addField(field);

              field = new DataField("COSTCENTERNAME", "String", costcentername);
              mcappresschedrow.addField(field);
           }

           mcappresschedset.addRecord(mcappresschedrow);

           repository.insertRecords("MCAPPRESCRIPMATMEDEX", mcappresschedset, tx);
        }

        // Only the link and the loss key are mirrored into dataRow; REALIZEDQUANTITY and the
        // counters are unchanged.
        setValue("IDPRESCSCHEDEX", mcappresschedEx_id_primary);
        setValue("PRODUCERIDLOSS", s_producerid);
    }

    //------------------------------------------------------------------------
    //   GUI METHODS
    //------------------------------------------------------------------------

    private cards.CardContainer buildCardContent()
    {
        String  message;

        // Any exception while building, such as an empty findPrescriptionSchedule result, is shown
        // to the user, and the panel then gets an empty card.
        try
        {
          //----------------------
          // Recupera parametros
          //----------------------
          Long    idprescripsched  = (Long    )getValue("IDPRESCRIPSCHED");
          Long    idprescripschedmat = (Long  )getValue("IDPRESCHEDOWNERMAT");
          Long    idprescripitem   = (Long    )getValue("IDPRESCRIPITEM");
          Long    idprescripnurse  = (Long    )getValue("IDPRESCRIPNURSE");
          Long    idprescripschedmatmed = (Long )getValue("IDPRESCSCHEDEX");
          Long    idadmission    = (Long    )getValue("IDADMISSION");
          Long    scmaterialid   = (Long    )getValue("SCMATERIAL");
          Double  quantity       = (Double  )getValue("QUANTITY");

          // Null quantities count as 0.0, so the summary text and the status checks never see
          // null.
          quantity = (quantity == null) ? 0.0 : quantity;

          Double  realizedQuantity = (Double )getValue("REALIZEDQUANTITY");

          realizedQuantity = (realizedQuantity == null) ? 0.0 : realizedQuantity;

          String scmaterialname = (String)getValue("SCMATERIALNAME");
          String alternateName = (String)getValue("ALTERNATENAME");
          Integer meditem = (Integer)getValue("MEDITEM");
          Integer medsubitem = (Integer)getValue("MEDSUBITEM");

          String dextroschema = (String)getValue("DEXTROSCHEMA");

          boolean isinsulinprotocol = false;
          boolean showzeroaplic = false;

          // summaryLabel is still null the first time this runs, so setRealizedQuantity creates a
          // provisional label. It is replaced further down before being added to the card.
          setRealizedQuantity(realizedQuantity);

          String mu = (String) getValue("MU");
          String sMu = (mu != null) ? " (" + mu + ")" : "";


          //---------------------------------------------------------
          // Contratos
          //---------------------------------------------------------
          Integer supplier;

          Integer admissiontype = (Integer)getValue("ADMISSIONTYPE");
          Integer medicamenttype = (Integer)getValue("MEDICAMENTTYPE");

          // The insulin protocol needs both a non-empty DEXTROSCHEMA and MEDICAMENTTYPE 6.
          if ( dextroschema != null && dextroschema.length() > 0 &&
               medicamenttype != null && medicamenttype == 6 )
             isinsulinprotocol = true;

          // SUPPLIERMAT takes precedence over SUPPLIERMED, and 0 is used when neither column
          // exists or holds a value.
          if ( hasColumn("SUPPLIERMAT") && (Integer)getValue("SUPPLIERMAT") != null )
             supplier = (Integer)getValue("SUPPLIERMAT");
          else if ( hasColumn("SUPPLIERMED") && (Integer)getValue("SUPPLIERMED") != null )
             supplier = (Integer)getValue("SUPPLIERMED");
          else
             supplier = 0;

          //---------------------------------------------------------
          // Prescription solicitation
          //---------------------------------------------------------
          Integer npMat = null, npMed = null, npMatChecked = null, npMedChecked = null;

          // npRow must be set before the NP counters are read, because getValue sends those four
          // columns to npRow. Only the pair that matches the item kind, material or medication, is
          // read.
          if ( idprescripitem == null && idprescripnurse == null )
          {
             RecordSet prescriptionsolicitation =
                repository.findPrescriptionSchedule(null, idprescripsched, idprescripschedmat, null, null);

             setNpRow(prescriptionsolicitation.rows.get(0));

             npMat = (Integer)getValue("NPMAT");
             npMatChecked = (Integer)getValue("NPMATCHECKED");
          }
          else
          {
             RecordSet prescriptionsolicitation =
                repository.findPrescriptionSchedule(null, idprescripsched, idprescripschedmat,
                                                    idprescripitem, idprescripnurse);

             setNpRow(prescriptionsolicitation.rows.get(0));

             npMed = (Integer)getValue("NPMED");
             npMedChecked = (Integer)getValue("NPMEDCHECKED");
          }

          String insulinvalue = null;

          // For an insulin item with an admission, the planned quantity becomes the dose matched
          // to the latest monitoring value. It becomes 0 when there is no monitoring row or the
          // set is blocked. Without an admission, QUANTITY is kept.
          if ( isinsulinprotocol && idadmission != null )
          {
             RecordSet monitoringSet
                = repository.findAdmission(null, (Long)getValue("IDADMISSION"));

             if ( monitoringSet != null && monitoringSet.rows.size() > 0 &&
                  !repository.isBlocked(monitoringSet) )
             {
                setScheduleRow(monitoringSet.rows.get(0));
                insulinvalue = buildInsulinSummary();
                quantity = new Double(getAdministeredDose());
             }
             else
             {
               insulinvalue = null;
               quantity = new Double(0);
             }
          }

          // An insulin item whose dose came out 0 is never consumed automatically and shows its
          // summary in red.
          showzeroaplic = (isinsulinprotocol && quantity == 0);

          // Requested means the prescription count is positive and the checked count differs from
          // it. Example: NPMAT 2 with NPMATCHECKED null is requested.
          boolean isMaterialSolicitated =
            (npMat != null && npMat > 0) && (npMatChecked == null || npMatChecked != npMat);
          boolean isMedicamentSolicitated =
            (npMed != null && npMed > 0) && (npMedChecked == null || npMedChecked != npMed);

          //----------------------------------------------------------------
          // Registra o consumo do material automaticamente quando o painel
          // nao esta em modo automatico, o repositorio esta ativo, nao ha
          // dose zerada de insulina, nao eh somente consulta nem perda e o
          // item ainda nao possui consumo registrado.
          // ---------------------------------------------------------------
          Record selectedview = null;

          if ( !automatic && repository.isActive() && !showzeroaplic &&
                  !readOnly && !lossMode &&
              (getValue("IDPRESCSCHEDEX") == null || getValue("PRODUCERID") == null) )
          {
             if ( isMaterialSolicitated || isMedicamentSolicitated )
             {
                // The planned quantity doubles as the realized quantity. A batch that cannot cover
                // it yields null here, and nothing is recorded.
                RecordSet batchset =
                   selectMaterialBatches(scmaterialid, idadmission, quantity);

                if ( batchset != null && batchset.rows.size() > 0 )
                {
                   selectedview = batchset.rows.get(0);
                   selectedview.addField( new DataField("REALIZEDQUANTITY", "Double", quantity) );
                }
             }

             if ( selectedview != null )
             {
                db.Database tx = null;
                try
                {
                   final ui.Application app =
                     ui.Application.f0();
                   final String dbkey =
                     repository.resolveDatabase(session.getDatabaseKey());

                   tx = app.h1(dbkey);

                   tx.a();

                   recordConsumption(tx, selectedview);

                   tx.c();
                }
                catch (Exception e)
                {
                   // A failed automatic consumption is only logged, not shown to the user, and the
                   // card is still built from the values read before the attempt.
                   if ( tx != null )
                      tx.h();

                   repository.logError("Erro ao gravar registro de consumo aut\u00f4nomo de material em cache: IDPrescripSched [" + idprescripsched.longValue() + "] / Material [" + scmaterialid.longValue() + "]\n" + e.getMessage());
                }
                finally
                {
                   core.ClassRegistry.b(tx);
                }
             }
          }

          final cards.CardContainer item = new cards.CardContainer();
          item.l1().n1( (byte)2 );
          item.l1().d1(1, 1, 1, 1);
          item.l1().I0(0xFF);
          item.l1().L0( styles.Border.E(1, Colors.lightGray), true );
          item.b9(false);

          // -----------------------------
          // Card contents start
          // -----------------------------

          ui.Panel contents =
             new ui.Panel( layouts.BoxLayout.u() );

          contents.A2().G1( (byte)2 );
          contents.A2().w1(1, 1, 1, 1);

          // Status icon
          ui.Icon icon = buildStatusIcon();
          // buildStatusIcon returns null for read-only cards and on any error, so the status cell
          // is then created with no icon.
          ui.Component statuscell = new ui.Button2("", icon);
          statuscell.l1().l0(4);
          contents.d7(statuscell);

          widgets.SpanLabel mainlabel = new widgets.SpanLabel(scmaterialname);

          mainlabel.l1().n1( (byte)2 );
          mainlabel.l1().d1(1, 1, 1, 1);

          mainlabel.l9().S0( ui.Font.B(64, 1, 16) );
          mainlabel.l9().Q0( ColorPalette.colorForestGreen );

          contents.d7(mainlabel);

          if ( alternateName != null && alternateName.length() > 0 )
          {
             widgets.SpanLabel label = new widgets.SpanLabel(alternateName);
             label.l1().n1( (byte)2 );
             label.l1().d1(1, 1, 1, 1);

             label.l9().S0( ui.Font.B(64, 1, 8) );
             label.l9().Q0( ColorPalette.colorNavy );

             contents.d7(label);
          }

          if ( scmaterialid != null )
          {
             ui.Component idlabel = ComponentFactory.B
                (true, "C\u00f3digo Acme " + scmaterialid.toString(), ColorPalette.colorForestGreen);

             idlabel.l1().n1( (byte)2 );
             idlabel.l1().d1(0, 1, 1, 1);
             idlabel.l1().l0(0);
             contents.d7(idlabel);
          }

          // When the insulin summary exists, it replaces the quantity text and is red when the
          // dose is 0. Otherwise the text reads, for example, "Qtde Realizada: 1.0 de 2.0 (ml)".
          if ( isinsulinprotocol && insulinvalue != null )
          {
             summaryLabel = ComponentFactory.z(true, insulinvalue,
                            quantity > 0 ? ColorPalette.colorForestGreen : ColorPalette.colorRed);
          }
          else
          {
             String desc = "Qtde Realizada: " +
                        getRealizedQuantity().toString() + " de "  + quantity.toString() + sMu;

             summaryLabel = ComponentFactory.z(true, desc, ColorPalette.colorForestGreen);
          }

          contents.d7(summaryLabel);

          // Homecare supplier
          message = "";
          // The warning appears only for ADMISSIONTYPE 1 or 2 with a non-zero supplier. The label
          // is built in every case but added to the card only when there is text.
          if ( (supplier != null && supplier != 0) && admissiontype != null &&
               (admissiontype == 1 || admissiontype == 2) )
             message = "** Aten\u00e7\u00e3o: Item n\u00e3o fornecido pelo Home Care.";

          widgets.SpanLabel qtylabel = new widgets.SpanLabel( message );

          qtylabel.l9().S0( ui.Font.B(64, 1, 8) );
          qtylabel.l9().Q0( ColorPalette.colorRed );

          if ( message.length() > 0 )
             contents.d7(qtylabel);

          // -----------------------------
          // Card contents end
          // -----------------------------

          // Button bar below the contents

          ui.Component buttonBar;
          ArrayList<ui.Component> actions = new ArrayList<ui.Component>();

          // The button sets are exclusive, and lossMode takes precedence over readOnly. A
          // loss-mode card whose material and medication counts are both null or 0 gets an empty
          // button bar.
          if ( lossMode )
          {
             if ( (npMat != null && npMat > 0) || (npMed != null && npMed > 0) )
             {
                actions.add(createLossOnlyButton());
                actions.add(createReverseLossButton()); // Estornar Perda
                actions.add(createShowMaterialsButton()); // Mostrar Materiais Apontados
             }
          }
          else if ( readOnly )
          {
             // Consulta Somente
             actions.add(createLossButton()); // Registrar Perda
             actions.add(createReverseLossButton());  // Estornar Perda
             actions.add(createShowMaterialsButton()); // Mostrar Materiais Apontados
          }
          else
          {
             actions.add(createConsumeButton()); // Registrar Consumo
             actions.add(createLossButton()); // Registrar Perda
             actions.add(createShowMaterialsButton()); // Mostrar Materiais Apontados
             actions.add(createReverseConsumeButton()); // Estornar Consumo
             actions.add(createReverseLossButton()); // Estornar Perda
          }

          buttonBar = app.table.TableLayout.s(1, actions.toArray( new ui.Component[ actions.size() ] ));
          buttonBar.l1().K0( styles.Border.A(1, Colors.lightGray) );

          // Assemble content panel and button bar

          item.o9(contents, buttonBar);
          item.b9(false);

          // On action, the item and the last component of its parent are passed to Q8
          item.p9(ItemActionListener.create(this, item));

          // Before returning, the card has already been filled and, when the conditions above
          // held, the consumption written.
          return item;
        }
        catch (Exception e)
        {
          MessageBox.j(MessageType.ERROR, DialogOptions.OK, e.getMessage());

          return new cards.CardContainer();
        }
    }

    private int getAdministeredDose()
    {
        return administeredDose;
    }

    /**
     * The icon shape comes from resolveStatusIcon and its color from resolveStatusColor. Both read
     * only dataRow values.
     */
    private ui.Icon buildStatusIcon()
    {
        if ( readOnly ) return null;

        try
        {
           char iconChar  = resolveStatusIcon();
           int  iconColor = resolveStatusColor();

           styles.Style style = styles.StyleFactory.j().g("Button");

           style.C0(iconColor);
           style.Q0(iconColor);

           return ui.IconFactory.m0(iconChar, style);
        }
        catch (Exception e)
        {
           return null;
        }
    }

    private ActionButton createConsumeButton()
    {
        ActionButton button = new ActionButton
        (
           "Registrar Consumo",
           (char)0xE550,
           ColorPalette.colorForestGreen
        );

        // The five factory methods differ only in label, icon, color and listener. Reverse-loss
        // and show-materials also get extra spacing values.
        button.t(ItemActionListenerA.create(this));

        return button;
    }

    private ActionButton createLossButton()
    {
        ActionButton button = new ActionButton
        (
           "Registrar Perda",
           (char)0xE92B,
           ColorPalette.colorRed
        );

        button.t(ItemActionListenerB.create(this));

        return button;
    }

    private ActionButton createLossOnlyButton()
    {
        ActionButton button = new ActionButton
        (
           "Registrar Perda",
           (char)0xE92B,
           ColorPalette.colorRed
        );

        button.t(SaveItemListener.create(this));

        return button;
    }

    private ActionButton createReverseConsumeButton()
    {
        ActionButton button = new ActionButton
        (
           "Estornar Consumo",
           (char)0xE166,
           ColorPalette.colorForestGreen
        );

        button.t(ItemRemoveListenerB.create(this));

        return button;
    }

    private ActionButton createReverseLossButton()
    {
        ActionButton button = new ActionButton
        (
           "Estornar Perda",
           (char)0xE166,
           ColorPalette.colorRed
        );
        button.l1().n1( (byte)2 );
        button.l1().d1(1, 1, 1, 1);

        button.t(ItemRefreshListener.create(this));

        return button;
     }

     private ActionButton createShowMaterialsButton()
     {
        ActionButton button = new ActionButton
        (
           "Mostrar Materiais Apontados",
           (char)0xE896,
           ColorPalette.colorForestGreen
        );

        button.l1().n1( (byte)2 );
        button.l1().d1(3, 2, 1, 1);

        button.t(ItemConfirmListener.create(this));

        return button;
    }

    /** "Registrar Consumo": the consumption entry of this item. */
    void onConsume(events.ActionEvent evt)
    {
       try
       {
          // showUsageDialog catches its own exceptions, so this handler catches only errors that
          // escape it.
          showUsageDialog(false);
       }
       catch (Exception ee)
       {
          MessageBox.j(MessageType.ERROR, DialogOptions.OK, ee.getMessage());
       }
    }

    /** "Registrar Perda": the loss entry of this item. */
    void onLoss(events.ActionEvent evt)
    {
       try
       {
          showUsageDialog(true);
       }
       catch (Exception ee)
       {
          MessageBox.j(MessageType.ERROR, DialogOptions.OK, ee.getMessage());
       }
    }

    /** "Registrar Perda" of the loss list: the quantity and cost centre of the loss. */
    void onLossOnly(events.ActionEvent evt)
    {
       try
       {
          showEditQuantityDialog();
       }
       catch (Exception ee)
       {
          MessageBox.j(MessageType.ERROR, DialogOptions.OK, ee.getMessage());
       }
    }

    /** "Estornar Consumo": reverses the consumption recorded for this item. */
    void onReverseConsume(events.ActionEvent evt)
    {
       try
       {
          reverseUsageRecord(false);
       }
       catch (Exception ee)
       {
          MessageBox.j(MessageType.ERROR, DialogOptions.OK, ee.getMessage());
       }
    }

    /** "Estornar Perda": reverses the loss recorded for this item. */
    void onReverseLoss(events.ActionEvent evt)
    {
       try
       {
          reverseUsageRecord(true);
       }
       catch (Exception ee)
       {
          MessageBox.j(MessageType.ERROR, DialogOptions.OK, ee.getMessage());
       }
    }

    /** "Mostrar Materiais Apontados": the materials recorded for this item. */
    void onShowMaterials(events.ActionEvent evt)
    {
       // The material list receives a list holding only this panel.
       ArrayList<PrescriptionMaterialPanel> panels = new ArrayList<PrescriptionMaterialPanel>();
       panels.add(this);

       final ui.Screen current = ui.Application.f0().Q();

       ui.Screen screen =
          new MaterialListScreen(session, "Materiais Apontados", panels, repository);

       // Back calls Kb on the screen that was current before the list opened. The list is not
       // reloaded.
       screen.kb( new ui.Action("Voltar")
       {
           @Override
           public void g(events.ActionEvent event)
           {
              current.Kb();
           }
       });

       screen.Ib();
    }

    /** A tap on the item card scrolls it, and the last card of its list, into view. */
    void handleItemAction(final cards.CardContainer item, events.ActionEvent evt)
    {
     // Only acts when the card has a parent, which is then taken to be a ui.Panel.
     ui.Component parent = item.t9();
     if ( parent != null )
     {
        Z1().Q8(item);
        ui.Panel container = (ui.Panel)parent;
        int count = container.X7();
        // Both the tapped card and the container's last child, at index count - 1, are passed to
        // Q8.
        Z1().Q8(container.V7(count - 1));
     }
    }

    /**
     * Three states. A QUANTITY of 0 or null gives 0xE14B. A realized amount below the planned one,
     * for example 1.0 of 2.0, gives 0xE645. Anything else, including a realized amount above the
     * planned one, gives 0xE877.
     */
    private char resolveStatusIcon() throws Exception
    {
       Double quantity = (Double) getValue("QUANTITY");

       quantity = (quantity == null) ? 0.0 : quantity;

       Double realizedQuantity = (Double) getValue("REALIZEDQUANTITY");

       realizedQuantity = (realizedQuantity == null) ? 0.0 : realizedQuantity;

       boolean notApplied =
          (quantity == 0.0);

       boolean notFullyApplied =
          (realizedQuantity < quantity);

       if ( notApplied      ) return (char)0xE14B;
       if ( notFullyApplied ) return (char)0xE645;

       return (char)0xE877;
    }

    /**
     * Color follows the same three states. Nothing planned is gray. A partly realized item is dark
     * violet only when REALIZEDDATE is set and SYNCED is 1, and red otherwise. A fully realized
     * item is navy when it has a date and SYNCED is 1, and steel blue in every other case.
     */
    private int resolveStatusColor() throws Exception
    {
       int color = ColorPalette.colorSteelBlue;

       Double quantity = (Double) getValue("QUANTITY");

       quantity = (quantity == null) ? 0.0 : quantity;

       Double realizedQuantity = (Double) getValue("REALIZEDQUANTITY");

       realizedQuantity = (realizedQuantity == null) ? 0.0 : realizedQuantity;

       boolean notApplied =
          (quantity == 0.0);

       boolean notFullyApplied =
          (realizedQuantity < quantity);

       if ( notApplied )
       {
          color = Colors.gray;
       }
       else if ( notFullyApplied )
       {
          Long realizeddate = (Long)getValue("REALIZEDDATE");
          Integer synced = (Integer)getValue("SYNCED");
          color = (realizeddate != null) ? ((synced != null && synced == 1) ? ColorPalette.colorDarkViolet
                                            : ColorPalette.colorRed) : ColorPalette.colorRed;
       }
       else
       {
          Long realizeddate = (Long)getValue("REALIZEDDATE");
          Integer synced = (Integer)getValue("SYNCED");
          // Com realizacao
          if ( realizeddate != null )
          {
             //	Navy       (Sincronizado)
             //	Steel blue (Não Sincronizado)
             color = (synced != null && synced == 1) ? ColorPalette.colorNavy : ColorPalette.colorSteelBlue;
          }
       }

       return color;
    }

    //-----------------------------------------------------------------------------
    //   DATA FIELDS / COLUMNS
    //-----------------------------------------------------------------------------

    private String getInsulinDose()
    {
        // The measured value is truncated to an integer, so 182.7 becomes "182". With no
        // monitoring row or a null VarValue the result is "", which buildInsulinText treats as no
        // recent valid value.
        String doseval = "";
        // ---------------------------------------------
        // Valor medido (VarValue) do monitoramento,
        // como inteiro
        // ---------------------------------------------
        if ( getScheduleRow() != null &&
             getScheduleRow().getField("VarValue").getValue() != null )
        {
           final Double varvalue = (Double)getScheduleRow().getField("VarValue").getValue();

           doseval = new Integer( varvalue.intValue() ).toString();
        }

        return doseval;
    }

    private Record getScheduleRow()
    {
        return scheduleRow;
    }

    public Double getRealizedQuantity()
    {
        return realizedQuantity;
    }

    /**
     * NPMAT, NPMED, NPMATCHECKED and NPMEDCHECKED, matched without case, come from npRow; every
     * other column comes from dataRow. Any exception, including a column missing from the row, is
     * shown to the user and yields null, so callers see null rather than an error.
     */
    public Object getValue(String column)
    {
        try
        {
            if ( column.equalsIgnoreCase("NPMAT") ||
                 column.equalsIgnoreCase("NPMED") ||
                 column.equalsIgnoreCase("NPMATCHECKED") ||
                 column.equalsIgnoreCase("NPMEDCHECKED") )
            {
               return npRow.getField(column).getValue();
            }
            else
               return dataRow.getField(column).getValue();
        }
        catch (Exception e)
        {
           MessageBox.j(MessageType.ERROR, DialogOptions.OK, e.getMessage());
        }

        return null;
    }

    /**
     * Replaces the field by removing the old one and adding a new one, which always gets the type
     * label "Long" whatever the value is. The NP counter columns go to npRow, which must already
     * be set.
     */
    public void setValue(String column, Object value) throws Exception
    {
        if ( column.equalsIgnoreCase("NPMAT") ||
             column.equalsIgnoreCase("NPMED") ||
             column.equalsIgnoreCase("NPMATCHECKED") ||
             column.equalsIgnoreCase("NPMEDCHECKED") )
        {
           npRow.fields.remove(npRow.getField(column));

           final DataField field = new DataField(column, "Long", value);

           npRow.addField(field);
        }
        else
        {
           dataRow.fields.remove(dataRow.getField(column));

           final DataField field = new DataField(column, "Long", value);

           dataRow.addField(field);
        }
    }

    /**
     * Updates the stored value and the summary label text. A null argument throws at toString. The
     * label is created here when buildCardContent has not yet made one.
     */
    public void setRealizedQuantity(Double realizedQuantity)
    {
        this.realizedQuantity = realizedQuantity;

        if ( summaryLabel == null )
           summaryLabel = ComponentFactory.z(true, "Qtde Realizada: " +
                                          realizedQuantity.toString(),
                                          ColorPalette.colorForestGreen);

        summaryLabel.J7(realizedQuantity.toString());
        summaryLabel.o();
    }
}
