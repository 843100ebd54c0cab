/*
 * Records one dose of a vaccine for the given record, using a scrollable form with the dose
 * number, the scheduled, realization and validity dates, manufacturer, lot and place. The
 * constructor reads the vaccine id and dose counts from the record, builds and styles the fields
 * and the button bar, then loadDates fills them in. Confirm validates the inputs, may ask about an
 * early realization date, sets result to 1 and closes the current form; cancel sets -1. On 1, a
 * caller reads buildRecordSet, whose field suffixes come from the same dose count.
 */
package app.activity;

import api.Record;
import api.Session2;
import app.admission.StatusPanel;
import app.model.ComponentFactory;
import app.model.DialogFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.CalendarField;
import api.DataField;
import api.RecordSet;
import com.iw.mobile.ColorPalette;
import graphics.Colors;
import ui.Application;
import ui.Font;
import ui.Button2;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import config.CommonTransitions;
import widgets.SpanLabel;
import events.ActionEvent;
import events.ActionListener;
import layouts.BorderLayout;
import layouts.FlowLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.Border;
import styles.Style;
import styles.StyleFactory;
import java.util.Calendar;
import java.util.Date;

public class VaccineDoseForm extends StatusPanel{
    /**
     * -1 is both the starting value and the cancel value (RESULT_CANCEL); only a confirm that
     * passes every check sets 1.
     */
    public final int defaultResult = -1;
    private int result = defaultResult;

    Session2 context;
    private Panel mainPanel;

    private DialogFactory builder = new DialogFactory();

    private DialogFactory.InputDialog doseNumberField; //Dose No
    private CalendarField realizationDateField; //Data Realizacao
    private CalendarField scheduledDateField; //Programada
    private DialogFactory.InputDialog manufacturerField; //Fabricante
    private DialogFactory.InputDialog lotField; //Lote
    private CalendarField validityDateField; //Validade
    private DialogFactory.InputDialog placeField; //Local de Vacinacao

    private final Button2 cancelButton;
    private final Button2 confirmButton;
    
    private final long vaccineId;
    private final Record record;

    /**
     * Holds the slot number the new dose will fill, as computed by countRealizedDoses, which is
     * one more than the filled slots among the first five. The same number is shown as the dose
     * number and used as the suffix of the saved field names.
     */
    private int realizedDoseCount = 0;
    /**
     * Set once in the constructor as the total dose count minus realizedDoseCount; a value of 0
     * makes buildRecordSet close the scheme.
     */
    private int remainingDoses = 0;

    /**
     * Only code 7113 has text here; any other code yields a placeholder message that contains the
     * code.
     */
    private String buildMessage(long code){
        String defaultMessage = "msg não encontrada[" + code + "]";
        if(code == 7113){
            return "Atenção: A data de realização informada é anterior ao período de antecipação permitido "
                + "no esquema vacinal. Certifique-se de ter informado a data de realização corretamente. Deseja continuar o registro com a data de realização informada ?  (s/n)";
        }

        return defaultMessage;
    }

    public VaccineDoseForm(Session2 context, String screenTitle, String title, Record record) {
        setTitle(screenTitle);
        setLeftInset(CommonTransitions.getInset());
        setTopInset(CommonTransitions.getInset());

        this.context = context;
        this.record = record;

        // The cast assumes the IDVaccine value is a Long; a value of another type throws here, and
        // the form is not built.
        vaccineId = (Long) record.getField("IDVaccine").getValue();

        mainPanel = new Panel(BoxLayout.vertical());
        mainPanel.setScrollableY(true);
        mainPanel.setScrollableX(false);

        // Runs before the fields exist, so both counts are ready by the time loadDates shows the
        // dose number at the end of the constructor.
        initDoseCounts();

        doseNumberField = builder.createInputDialog("Dose Nº", false);
        realizationDateField = new CalendarField("Data de realização", null, 0, true);
        scheduledDateField = new CalendarField("Programada para", null, 1, false);

        manufacturerField = builder.createInputDialog("Fabricante", true);
        // Each input limit matches the length checked again on confirm: 50 for manufacturer, 20
        // for lot and 50 for place.
        manufacturerField.getInput().setMaxLength(50);
        
        lotField = builder.createInputDialog("Lote fabr.", true);
        lotField.getInput().setMaxLength(20);
        
        validityDateField = new CalendarField("Data de validade", null, 1, true);
        placeField = builder.createInputDialog("Local de vacinação", true);
        placeField.getInput().setMaxLength(50);

        doseNumberField
            .getAllStyles()
            .setFillMode((byte) 2);
        doseNumberField
            .getAllStyles()
            .setMargin(1,1,1,1);

        realizationDateField
            .getAllStyles()
            .setFillMode((byte) 2);
        realizationDateField
            .getAllStyles()
            .setMargin(1,1,1,1);

        scheduledDateField
            .getAllStyles()
            .setFillMode((byte) 2);
        scheduledDateField
            .getAllStyles()
            .setMargin(1,1,1,1);

        manufacturerField
            .getAllStyles()
            .setFillMode((byte) 2);
        manufacturerField
            .getAllStyles()
            .setMargin(1,1,1,1);

        lotField
            .getAllStyles()
            .setFillMode((byte) 2);
        lotField
            .getAllStyles()
            .setMargin(1,1,1,1);

        validityDateField
            .getAllStyles()
            .setFillMode((byte) 2);
        validityDateField
            .getAllStyles()
            .setMargin(1,1,1,1);
        
        placeField
            .getAllStyles()
            .setFillMode((byte) 2);
        placeField
            .getAllStyles()
            .setMargin(1, 1, 1, 1);

        cancelButton = createCancelButton();
        confirmButton = createConfirmButton();

        //-----------------------------------------------------------------------------------------
        // Background stuff

        SpanLabel label = new SpanLabel(title);

        label
            .getAllStyles()
            .setFillMode((byte) 2);
        label
            .getAllStyles()
            .setMargin(1, 1, 1, 1);
    
        label.getTextStyle().setBorder(Font.create(64, 1, 8));
        label.getTextStyle().setBgColor(ColorPalette.colorForestGreen);
        label.getTextStyle().setFgColor(Colors.white);
        label.getTextStyle().setBackgroundMode(1);

        mainPanel.addComponent(label);

        label = new SpanLabel("Realização da vacina");


        label
            .getAllStyles()
            .setFillMode((byte) 2);
        label
            .getAllStyles()
            .setMargin(2, 1, 1, 1);
            
        label.getTextStyle().setBorder(Font.create(64, 1, 0));
        label.getTextStyle().setBgColor(Colors.gray);
        label.getTextStyle().setFgColor(Colors.white);
        label.getTextStyle().setBackgroundMode(1);

        mainPanel.addComponent(label);

        Panel panel = new Panel(new GridLayout(2, 2));

        panel.addComponent(doseNumberField);
        panel.addComponent(scheduledDateField);
        panel.addComponent(realizationDateField);
        // The empty panel fills the fourth cell of the 2 by 2 grid. Cells fill in order, so the
        // first row holds the dose number and the scheduled date, and the realization date sits
        // under the dose number.
        panel.addComponent(new Panel());

        mainPanel.addComponent(panel);

        label = new SpanLabel("Dados da vacina");


        label
            .getAllStyles()
            .setFillMode((byte) 2);
        label
            .getAllStyles()
            .setMargin(3, 1, 1, 1);
            
        label.getTextStyle().setBorder(Font.create(64, 1, 0));
        label.getTextStyle().setBgColor(Colors.gray);
        label.getTextStyle().setFgColor(Colors.white);
        label.getTextStyle().setBackgroundMode(1);

        mainPanel.addComponent(label);
        mainPanel.addComponent(manufacturerField);
        
        panel = new Panel(new GridLayout(1, 2));
        
        panel.addComponent(lotField);
        panel.addComponent(validityDateField);
        
        mainPanel.addComponent(panel);
        
        mainPanel.addComponent(placeField);
        
        Border topLeftRightBottom = Border.createLine(2, Colors.lightGray);
        Border bottomSpacing = Border.createEmpty();

        panel = new Panel(new BorderLayout());

        panel.getAllStyles().setSpacing(Border.createCompound(topLeftRightBottom, bottomSpacing, bottomSpacing, bottomSpacing));

        panel
            .getAllStyles()
            .setFillMode((byte) 2);
        panel
            .getAllStyles()
            .setMargin(1, 0, 0, 0);

        Panel buttonPanel = new Panel(new FlowLayout(4));

        buttonPanel
            .getAllStyles()
            .setFillMode((byte) 2);
        buttonPanel
            .getAllStyles()
            .setMargin(2, 2, 0, 0);

        confirmButton
            .getAllStyles()
            .setFillMode((byte) 2);

        cancelButton
            .getAllStyles()
            .setFillMode((byte) 2);

        confirmButton
            .getAllStyles()
            .setMargin(0, 0, 2, 2);

        cancelButton
            .getAllStyles()
            .setMargin(0, 0, 2, 2);

        buttonPanel.add(confirmButton);
        buttonPanel.add(cancelButton);

        panel.add("Center", buttonPanel);

        setLayout(new BorderLayout());

        // The field panel, scrollable vertically only, fills the center, while the button bar
        // stays at the bottom.
        add("Center", mainPanel);
        add("South", panel);

        // Called last because it writes into fields created above.
        loadDates();
    }

    private void loadDates(){
        try{

            // The cast assumes a Date or null. Any exception in this method is shown in an error
            // box, and the fields after the failing step stay unfilled.
            Date scheduledDate = (Date)record.getField("NextProgrammedDate").getValue();

            if(scheduledDate != null){
                Calendar calCurrentDate = ComponentFactory.toCalendar(new Date());
                Calendar calScheduledDate = ComponentFactory.toCalendar(scheduledDate);

                // An overdue schedule, where the current instant is later than the scheduled one,
                // is styled red; otherwise it is teal.
                if(calCurrentDate.getTime().getTime() > calScheduledDate.getTime().getTime()){
                    scheduledDateField.setTimeStyle(ColorPalette.colorRed);
                }
                else{
                    scheduledDateField.setTimeStyle(ColorPalette.colorTeal);
                }

                scheduledDateField.setValue(scheduledDate);
                scheduledDateField.refresh();
            }

            // The realization date defaults to the moment the form opens, which the
            // not-later-than-now check on confirm accepts.
            realizationDateField.setValue(new Date());
            realizationDateField.refresh();

            // Shows the slot number, for example 3 when REALIZEDDATE1 and REALIZEDDATE2 are
            // filled.
            doseNumberField.setText(new Integer(realizedDoseCount).toString());
            doseNumberField.refresh();

        }
        catch(Exception ex){
            MessageBox.show(
                MessageType.ERROR,
                DialogOptions.OK,
               ex.getMessage()
            );
        }
    }
    
    private Button2 createCancelButton() {
        Style buttonIconStyle = StyleFactory
            .getInstance()
            .getStyle("Button");
        buttonIconStyle.setFgColor(ColorPalette.colorForestGreen);
        buttonIconStyle.setBgColor(ColorPalette.colorForestGreen);
        buttonIconStyle.setBackgroundMode(4);

        Icon icon = IconFactory
            .createIcon('\ue5c9', buttonIconStyle)
            .scale(100);

        Button2 button = new Button2("Cancelar", icon);

        button.setTextPosition(2);

        button
            .getAllStyles()
            .setBackgroundMode(4);

        Style style = button.getUnselectedStyle();
        style.setBorder(Font.create(64, 0, 8));
        style.setBgColor(ColorPalette.colorForestGreen);
        style.setFgColor(Colors.white);
    
        style = button.getPressedStyle();
        style.setBorder(Font.create(64, 0, 8));
        style.setBgColor(Colors.lightGray);
        style.setFgColor(Colors.lightGray);
    
        style = button.getSelectedStyle();
        style.setBorder(Font.create(64, 0, 8));
        style.setBgColor(Colors.lightGray);
        style.setFgColor(Colors.lightGray);

        button
            .getAllStyles()
            .setFillMode((byte) 2);
        button
            .getAllStyles()
            .setMargin(0, 0, 0, 0);
        button
            .getAllStyles()
            .setBackgroundMode(4);

        button.addActionListener(
            new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent event) {
                    // Cancel closes by calling the current form's close listener directly with a
                    // null event, the same path confirm uses.
                    result = -1;
                    Application.getInstance().getCurrent().getCloseListener().actionPerformed(null);
                }
    
            }
        );
    
        return button;
    }

    private Button2 createConfirmButton() {
        Style buttonIconStyle = StyleFactory
            .getInstance()
            .getStyle("Button");
        buttonIconStyle.setFgColor(ColorPalette.colorForestGreen);
        buttonIconStyle.setBgColor(ColorPalette.colorForestGreen);
        buttonIconStyle.setBackgroundMode(4);

        Icon icon = IconFactory
            .createIcon('\ue2e6', buttonIconStyle)
            .scale(100);

        Button2 button = new Button2("Confirmar", icon);

        button.setTextPosition(2);

        button
            .getAllStyles()
            .setBackgroundMode(4);

        Style style = button.getUnselectedStyle();
        style.setBorder(Font.create(64, 0, 8));
        style.setBgColor(ColorPalette.colorForestGreen);
        style.setFgColor(Colors.white);
    
        style = button.getPressedStyle();
        style.setBorder(Font.create(64, 0, 8));
        style.setBgColor(Colors.lightGray);
        style.setFgColor(Colors.lightGray);
    
        style = button.getSelectedStyle();
        style.setBorder(Font.create(64, 0, 8));
        style.setBgColor(Colors.lightGray);
        style.setFgColor(Colors.lightGray);

        button
            .getAllStyles()
            .setFillMode((byte) 2);
        button
            .getAllStyles()
            .setMargin(0, 0, 0, 0);
        button
            .getAllStyles()
            .setBackgroundMode(4);

        button.addActionListener(
            new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent event) {
                    // The checks run in screen order and stop at the first failure. Each failure
                    // shows its own notice and returns, leaving result unchanged and the form
                    // open.
                    if(realizationDateField.getDate() == null){
                        MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Informe a data de realização para continuar ...");
                        return;
                    }
                    
                    if(manufacturerField.getText().trim().isEmpty()){
                        MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Informe o fabricante para continuar ...");
                        return;                       
                    }
                    
                    // The length checks repeat the input limits; the notice includes the actual
                    // length, for example 53 for a 53-character manufacturer.
                    if(manufacturerField.getText().length() > 50){
                        MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, 
                                        "No campo fabricante digite no máximo 50 caracteres (possui " +
                                        manufacturerField.getText().length()+").");
                        return;
                    }
                    
                    if(lotField.getText().trim().isEmpty()){
                        MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Informe o lote para continuar ...");
                        return;                       
                    }

                    if(lotField.getText().length() > 20){
                        MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, 
                                        "No campo lote digite no máximo 20 caracteres (possui " +
                                        lotField.getText().length()+").");
                        return;
                    }

                    if(validityDateField.getDate() == null){
                        MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Informe a data de validade para continuar ...");
                        return;
                    }
                                        
                    if(placeField.getText().trim().isEmpty()){
                        MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Informe o local de vacinação para continuar ...");
                        return;                       
                    }

                    if(placeField.getText().length() > 50){
                        MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, 
                                        "No campo local de vacinação digite no máximo 50 caracteres (possui " +
                                        placeField.getText().length()+").");
                        return;
                    }

                    Date currentDate = new Date();
                    Date realizationDate = realizationDateField.getDate();

                    // This compares exact instants, so a realization time even one minute later
                    // than now is refused.
                    if(realizationDate.getTime() > currentDate.getTime()){
                        MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Data/hora de realização não pode ser maior que data/hora atual.");
                        return;
                    }


                    // Earliest accepted realization date: scheduled date minus the tolerance in days
                    Date scheduledDate = scheduledDateField.getDate();

                    // The tolerance is a number of days taken from the record, and a null value
                    // counts as 0.
                    Integer toleranceBeforeInt = (Integer)record.getField("TOLERANCEBEFORE").getValue();
                    int tolerance = 0;

                    if(toleranceBeforeInt == null){
                        tolerance = 0;
                    }
                    else{
                        tolerance = toleranceBeforeInt.intValue();
                    }

                    // Without a scheduled date there is no lower bound, and the early-date
                    // question is skipped.
                    if(scheduledDate != null){
                        Calendar calendar = Calendar.getInstance();
                        Date newDate = new Date();
                        newDate.setTime(scheduledDate.getTime());
                        
                        calendar.setTime(newDate);
                        // Moves the bound back by the tolerance, keeping the time of day. For
                        // example, scheduled at 09:00 on the 10th with tolerance 3 gives 09:00 on
                        // the 7th, so a realization on the 5th prompts.
                        calendar.add(Calendar.DATE, -tolerance);

                        Date tmp = new Date();
                        tmp.setTime(calendar.getTime().getTime());

                        if(realizationDate.getTime() < tmp.getTime()){

                            // Answering no keeps the form open with result unchanged; answering
                            // yes continues to save.
                            if(!MessageBox.show(MessageType.CONFIRMATION, DialogOptions.YES_NO, 
                                buildMessage(7113l))){
                                    return;
                            }
                        }
                    }

                    // Reached only when every check passes, or when the early date was accepted.
                    result = 1;
                    Application.getInstance().getCurrent().getCloseListener().actionPerformed(null);

                }
    
            }
        );
    
        return button;
    }

    /**
     * For example, DOSENUMBER 3 with REALIZEDDATE1 and REALIZEDDATE2 filled gives
     * realizedDoseCount 3 and remainingDoses 0, so this dose completes the scheme. A null
     * DOSENUMBER counts as a single dose.
     */
    private void initDoseCounts(){
        realizedDoseCount = countRealizedDoses();
        Integer totalDosesInt = (Integer)record.getField("DOSENUMBER").getValue();        
        int totalDoses = totalDosesInt == null ? 1 : totalDosesInt.intValue();
        remainingDoses = totalDoses - realizedDoseCount;
    }

    /**
     * Returns null when there is no realization date, when the slot count equals the total, or
     * when the PERIOD field for the next slot is null. For example, count 2, total 3 and PERIOD3
     * of 30 give the realization date plus 30 days.
     */
    private Date computeNextDate(Date realizationDate){
        if(realizationDate != null){

            // This local shadows the field, but countRealizedDoses still rewrites the field as it
            // runs.
            int realizedDoseCount = countRealizedDoses();
            Integer totalDosesInt = (Integer)record.getField("DOSENUMBER").getValue();        
            int totalDoses = totalDosesInt == null ? 1 : totalDosesInt.intValue();

            if(realizedDoseCount == totalDoses){
                return null;
            }
        
            String fieldName = "PERIOD" + (realizedDoseCount + 1);

            Integer periodInt = (Integer)record.getField(fieldName).getValue();

            if(periodInt != null){
                Calendar calendar = ComponentFactory.createCalendar(realizationDate);
                calendar.add(Calendar.DATE, periodInt);
                return ComponentFactory.toDate(calendar);
            }
        }

        return null;
    }

    /**
     * Starts at 1 and adds one for each filled REALIZEDDATE1 to REALIZEDDATE5, so it returns the
     * next free slot: 1 when none are filled, 3 when slots 1 and 2 are filled. A filled
     * REALIZEDDATE6 is read on the last pass and sets the result to 0. The method also stores its
     * result in the realizedDoseCount field.
     */
    private int countRealizedDoses(){
        realizedDoseCount = 1;

        for(int i=1;i < 7;i++){
            Date realizedDate = (Date)record.getField("REALIZEDDATE" + i).getValue();
            
            if(realizedDate != null){
                if(i < 6){
                    realizedDoseCount++;
                }
                else{
                    realizedDoseCount = 0;
                }
            }
        }

        return realizedDoseCount;
    }

    /**
     * Builds a one-record set marked with _NEWROW 0 and a _KEYNAME naming the ID field, carrying
     * the source record's ID. Each dose field name ends with the slot number from
     * countRealizedDoses, for example REALIZEDDATE3 and VALIDITYDATE3.
     */
    public RecordSet buildRecordSet() throws Exception{
        int realizedDoseCount = countRealizedDoses();
        Record record = new Record();

        record.addField(new DataField("_NEWROW", "Integer", 0));
        DataField dataField = new DataField("_KEYNAME", "String", "ID");
        record.addField(dataField);
        
        DataField idField = new DataField("ID", "Long", this.record.getField("ID").getValue());
        record.addField(idField);
        
        DataField dt = new DataField("REALIZEDDATE" + realizedDoseCount, "Date", realizationDateField.getDate());
        record.addField(dt);

        // The manufacturer text goes to IDPRODUCER and the lot text to PRODUCERID, each with the
        // slot number as suffix.
        dt = new DataField("IDPRODUCER" + realizedDoseCount, "String", manufacturerField.getText());
        record.addField(dt);
        dt = new DataField("PRODUCERID" + realizedDoseCount, "String", lotField.getText());
        record.addField(dt);

        dt = new DataField("VALIDITYDATE" + realizedDoseCount, "Date", validityDateField.getDate());
        record.addField(dt);
        
        dt = new DataField("VACCINATIONPLACE" + realizedDoseCount, "String", placeField.getText());
        record.addField(dt);

        // remainingDoses was fixed in the constructor, while the suffix above is counted again on
        // every call.
        if(remainingDoses == 0){
            dt = new DataField("NEXTPROGRAMMEDDATE", "Date", null);
            record.addField(dt);

            // For the last dose, the next programmed date is sent as null, WRITEOFFDATE is set to
            // now, and the _SETNULL field is added.
            dt = new DataField("WRITEOFFDATE", "Date", new Date());
            record.addField(dt);

            dt = new DataField("_SETNULL", "String", "|8|");
            record.addField(dt);
        }
        else{
            // Otherwise the next date comes from computeNextDate, which can still be null, for
            // example when the next PERIOD field is empty.
            dt = new DataField("NEXTPROGRAMMEDDATE", "Date", computeNextDate(realizationDateField.getDate()));
            record.addField(dt);
        }

        RecordSet recordSet = new RecordSet();
        recordSet.addRecord(record);

        return recordSet;
    }

    public int getResult() {
        return result;
    }

    /**
     * Holds the same -1 as defaultResult, the value that cancel sets.
     */
    public final int RESULT_CANCEL = defaultResult;
}
