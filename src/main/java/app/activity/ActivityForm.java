/*
 * Builds a mobile form for creating or editing one activity: branch and activity-type pick lists,
 * a name, a scheduled day with start and end times, and free comments. The constructor loads both
 * pick lists, lays out the widgets and, for an existing record, copies its columns into both the
 * widgets and an ActivityData snapshot. Confirm validates the widgets, copies them into the
 * snapshot, sets RESULT_OK and fires the current form's back command, while Cancel and Back set
 * RESULT_CANCEL without copying anything. Callers read getResult and getActivityData once control
 * returns, and hasChanges compares the live widgets against the snapshot. Passing a title adds a
 * red header and replaces Confirm and Cancel with a single Back button.
 */
package app.activity;

import app.admission.StatusPanel;
import api.DataField;
import api.Record;
import api.RecordSet;
import api.Session2;
import app.model.ComponentFactory;
import app.model.DialogFactory;
import app.model.MessageBox;
import app.model.MessageType;
import app.model.DialogOptions;
import app.pdf.CalendarField;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import graphics.Colors;
import ui.Application;
import ui.Font;
import ui.Button2;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import widgets.SpanLabel;
import events.ActionEvent;
import events.ActionListener;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.Border;
import styles.Style;
import styles.StyleFactory;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;

public class ActivityForm extends StatusPanel
{
    /**
     * These are instance constants rather than static ones, so callers compare against them
     * through a form reference.
     */
    public final int RESULT_NONE = -1;
    public final int RESULT_CANCEL = 0;
    public final int RESULT_OK = 1;
    
    /**
     * RESULT_NONE (-1) stays here until one of the button listeners runs, since only those
     * listeners write this field.
     */
    private int result = RESULT_NONE;
    private DialogFactory fieldFactory = new DialogFactory();
    /**
     * Holds the values last loaded by fillFields or accepted by Confirm. For a new record every
     * field starts null, and isChanged compares the widgets against it.
     */
    private ActivityData activityData = new ActivityData();
    
    /**
     * True exactly when the constructor received a null record. It decides whether fillFields runs
     * and is passed as a flag to both list dialogs.
     */
    private boolean isNew = false;
    /**
     * A non-null title adds the header label and passes false as the last flag to the date, name
     * and comment widgets. It also leaves only the Back button in the button row and makes
     * hasChanges always report false.
     */
    private String title = null;
    
    /**
     * loadActivityTypes reads this during construction, so the constructor must assign it before
     * the activity-type list is built.
     */
    Session2 connection;
    
    private Panel fieldsPanel;
    private Panel commentsPanel;
    
    private DialogFactory.ListDialog branchField;
    private DialogFactory.ListDialog activityTypeField;
    /**
     * The scheduled day and the two times are separate widgets. Confirm merges the day with each
     * time into the snapshot's start and end, and fillFields hands a stored start to both the day
     * widget and the start-time widget.
     */
    private CalendarField scheduledDateField;
    private CalendarField startTimeField;
    private CalendarField endTimeField;
    private DialogFactory.InputDialog nameField;
    private DialogFactory.EditDialog commentsField;
    
    /**
     * All three buttons are always built, but the constructor adds either Back alone or Confirm
     * and Cancel together, depending on title.
     */
    private final Button2 cancelButton;
    private final Button2 confirmButton;
    private final Button2 backButton;
    
    public ActivityForm(Session2 connection, String formName, Record record, String title)
    {
        super();
        
        setName(formName);
        this.connection = connection;
        this.isNew = (record == null);
        this.title = title;
        
        fieldsPanel = new Panel(BoxLayout.createVertical());
        fieldsPanel.setScrollableY(false);
        fieldsPanel.setScrollableX(false);
        
        commentsPanel = new Panel(new BorderLayout());
        commentsPanel.setScrollableY(false);
        commentsPanel.setScrollableX(false);
        
        // create fields
        branchField = fieldFactory.createListDialogWithFlags
        (
            "Filial", loadBranches(), 
            isNew, true
        );
        
        // loadActivityTypes runs here and queries through connection, which was assigned just
        // above.
        activityTypeField = fieldFactory.createListDialogWithFlags
        (
            "Tipo de Atividade", loadActivityTypes(), 
            isNew, true
        );
        
        scheduledDateField = new CalendarField
        (
            "Data Programada", null, 1, (title == null)
        );
        
        startTimeField = new CalendarField
        (
            "Horário Início", null, 2, (title == null)
        );
        
        endTimeField = new CalendarField
        (
            "Horário Término", null, 2, (title == null)
        );
        
        nameField = fieldFactory.createInputDialogWithAction
        (
            "Nome da atividade",
            (title == null), true, false, null
        );
        
        commentsField = fieldFactory.createEditDialog
        (
            "Comentários", (title == null)
        );
        
        // layout fields
        branchField.getAllStyles().setMarginUnit((byte) 2);
        branchField.getAllStyles().setMargin(1, 1, 1, 1);
        
        activityTypeField.getAllStyles().setMarginUnit((byte) 2);
        activityTypeField.getAllStyles().setMargin(1, 1, 1, 1);
        
        nameField.getAllStyles().setMarginUnit((byte) 2);
        nameField.getAllStyles().setMargin(1, 1, 1, 1);
        
        scheduledDateField.getAllStyles().setMarginUnit((byte) 2);
        scheduledDateField.getAllStyles().setMargin(1, 1, 1, 1);
        
        commentsField.getAllStyles().setMarginUnit((byte) 2);
        commentsField.getAllStyles().setMargin(1, 1, 1, 1);
        
        startTimeField.getAllStyles().setMarginUnit((byte) 2);
        startTimeField.getAllStyles().setMargin(1, 1, 1, 1);
        
        endTimeField.getAllStyles().setMarginUnit((byte) 2);
        endTimeField.getAllStyles().setMargin(1, 1, 1, 1);
        
        cancelButton =  createCancelButton();
        confirmButton = createConfirmButton();
        backButton = createBackButton();
        
        // The header appears only in titled mode. It is added before the input widgets so that it
        // sits at the top of the vertical box.
        if (title != null)
        {
            int  size = 100;
            Style iconStyle = StyleFactory.getInstance().getComponentStyle("Button");
            iconStyle.setFgColor(ColorPalette.colorRed);
            iconStyle.setBgColor(ColorPalette.colorRed);
            iconStyle.setAlignment(4);
            Icon icon = IconFactory.createFontIcon('\ue14b', iconStyle).resize(size);

            SpanLabel headerLabel = new SpanLabel(title);
            headerLabel.setIcon(icon);
            headerLabel.getAllStyles().setMarginUnit((byte) 2);
            headerLabel.getAllStyles().setMargin(1,0,1,1);
            headerLabel.getTextAllStyles().setBorder(Font.createRoundBorder(64, 1, 8));
            headerLabel.getTextAllStyles().setBgColor(ColorPalette.colorRed);
            headerLabel.getTextAllStyles().setFgColor(Colors.white);
            fieldsPanel.add(headerLabel);
        }
        
        // add fields to panels
        fieldsPanel.add(branchField);
        fieldsPanel.add(activityTypeField);
        fieldsPanel.add(nameField);
        fieldsPanel.add(scheduledDateField);
        
        // time panel
        Panel horaryPanel = new Panel(new GridLayout(1,2));
        horaryPanel.add(startTimeField);
        horaryPanel.add(endTimeField);
        fieldsPanel.add(horaryPanel);
        
        commentsPanel.addConstrained("Center", commentsField);
        
        // cria painel de controle
        Border borderWidth = Border.createLine(2, Colors.lightGray);
        Border padding = Border.createEmpty();

        Panel bottomPanel = new Panel(new BorderLayout());
        bottomPanel.getAllStyles().applyBorder(Border.createCompound(borderWidth, padding, padding, padding));
        bottomPanel.getAllStyles().setMarginUnit((byte) 2);
        bottomPanel.getAllStyles().setMargin(1, 0,0,0);

        // Empty buttons at both ends act as spacers. With a title the row is spacer, Back, spacer
        // in three cells; without one it is spacer, Confirm, Cancel, spacer in four.
        Panel buttonPanel = new Panel(new GridLayout(1,(title != null)?3:4));
        buttonPanel.getAllStyles().setMarginUnit((byte) 2);
        buttonPanel.getAllStyles().setMargin(1, 1,0,0);
        buttonPanel.addComponent(new Button2(""));
        if (title != null) buttonPanel.addComponent(backButton);
        else
        {
            buttonPanel.addComponent(confirmButton);
            buttonPanel.addComponent(cancelButton);
        }
        
        buttonPanel.addComponent(new Button2(""));
        bottomPanel.addComponentConstrained("Center", buttonPanel);
        
        // add panels to form
        setLayout(new BorderLayout());
        // North keeps the fields at their preferred height and South pins the buttons to the
        // bottom. Center gives all remaining height to the comments editor.
        addComponentConstrained("North", fieldsPanel);
        addComponentConstrained("Center", commentsPanel);
        addComponentConstrained("South", bottomPanel);
        
        // fill fields
        if (!isNew) fillFields(record);
        // This runs after fillFields so the flag starts cleared. isChanged reassigns the flag from
        // scratch on every call, so this line only resets the stored value.
        activityData.setChanged(false);
    }
    
    /**
     * Builds the branch pick list as ID to display name. It keeps the order in which the active
     * service returns the rows, and an empty or null result gives an empty map.
     */
    private LinkedHashMap loadBranches()
    {
        RecordSet branchesList = IwMobileApp.getInstance().getActiveService().getManager().getDataInterface().getBranches();
        LinkedHashMap result = new LinkedHashMap();
        
        try
        {
            if ((branchesList != null) && (branchesList.rows.size() > 0))
            {
                for (Record branchRow : branchesList.rows)
                {
                    // The cast requires ID to hold a Long. Any exception in the loop jumps to the
                    // catch, which shows the message and returns the map holding only the rows
                    // added before the failure.
                    result.put((Long) branchRow.getField("ID").getValue(), branchRow.getField("Name").asString());
                }
            }
        }
        catch (Exception ex)
        {
            MessageBox.show
            (
                MessageType.ERROR, DialogOptions.OK, 
                ex.getMessage()
              );
        }
        return result;
    }
    
    /**
     * Copies each non-null column into both the snapshot and its widget. Null columns leave both
     * untouched, so isChanged treats them as not filled; a null COMMENTS is kept as the empty text
     * that the editor shows. The casts require ID, IDHEALTHPROVIDER
     * and IDGRPACTIVTYPE to hold Long values, and PROGRAMMEDSTART and PROGRAMMEDEND to hold Date
     * values. These casts are not guarded.
     */
    private void fillFields(Record rec)
    {
        if (rec.getField("ID").getValue() != null)
        {
            activityData.setId((Long) rec.getField("ID").getValue());
        }
        
        if (rec.getField("IDHEALTHPROVIDER").getValue() != null)
        {
            activityData.setBranchId((Long) rec.getField("IDHEALTHPROVIDER").getValue());
            branchField.setValue(activityData.getBranchId());
        }
        
        if (rec.getField("IDGRPACTIVTYPE").getValue() != null)
        {
            activityData.setActivityTypeId((Long) rec.getField("IDGRPACTIVTYPE").getValue());
            activityTypeField.setValue(activityData.getActivityTypeId());
        }
        
        if (rec.getField("NAME").getValue() != null)
        {
            activityData.setName(rec.getField("NAME").asString());
            nameField.setText(activityData.getName());
        }
        
        // The same Date goes to both the scheduled-date widget and the start-time widget, while
        // the stored end goes only to the end-time widget. Confirm later takes the day for both
        // ends from the scheduled-date widget.
        if (rec.getField("PROGRAMMEDSTART").getValue() != null)
        {
            activityData.setStartDate((Date) rec.getField("PROGRAMMEDSTART").getValue());
            scheduledDateField.setValue(activityData.getStartDate());
            startTimeField.setValue(activityData.getStartDate());
        }
        
        if (rec.getField("PROGRAMMEDEND").getValue() != null)
        {
            activityData.setEndDate((Date) rec.getField("PROGRAMMEDEND").getValue());
            endTimeField.setValue(activityData.getEndDate());
        }
        
        if (rec.getField("COMMENTS").getValue() != null)
        {
            activityData.setComments(rec.getField("COMMENTS").asString());
            commentsField.setText(activityData.getComments());
        }
        else activityData.setComments("");
    }
    
    /**
     * Only titled forms show this button. It marks the result as cancelled and leaves, and it
     * never copies widget values into the snapshot.
     */
    private Button2 createBackButton()
    {
        int iconSize = 100;
        Style iconStyle = StyleFactory.getInstance().getComponentStyle("Button");
        iconStyle.setFgColor(ColorPalette.colorForestGreen);
        iconStyle.setBgColor(ColorPalette.colorForestGreen);
        iconStyle.setAlignment(4);

        Icon icon = IconFactory.createFontIcon('\ue5c4', iconStyle).resize(iconSize);

        Button2 btnBack = new Button2("Voltar", icon);
        btnBack.setTextPosition(2);
        btnBack.getAllStyles().setAlignment(4);

        Style style = btnBack.getUnselectedStyle();
        style.setBorder(Font.createRoundBorder(64, 0, 8));
        style.setBgColor(ColorPalette.colorForestGreen);
        style.setFgColor(Colors.white);

        Style focusedStyle = btnBack.getSelectedStyle();
        focusedStyle.setBorder(Font.createRoundBorder(64, 0, 8));
        focusedStyle.setBgColor(Colors.lightGray);
        focusedStyle.setFgColor(Colors.lightGray);

        Style pressedStyle = btnBack.getPressedStyle();
        pressedStyle.setBorder(Font.createRoundBorder(64, 0, 8));
        pressedStyle.setBgColor(Colors.lightGray);
        pressedStyle.setFgColor(Colors.lightGray);

        btnBack.getAllStyles().setMarginUnit((byte) 2);
        btnBack.getAllStyles().setMargin(0, 0,0,0);
        btnBack.getAllStyles().setAlignment(4);

        btnBack.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Volta sem alterações
                result = RESULT_CANCEL;
                // The handler does not close anything itself. It invokes whichever back command
                // the currently shown form has, so where control goes next depends on that
                // command.
                Application.getInstance().getCurrentForm().getBackCommand().onAction(null);
            }
        });

        return btnBack;
    }
    
    /**
     * The styling matches the Back button apart from the label and icon. Leaving through Cancel
     * keeps the snapshot exactly as fillFields loaded it, so any edits stay only in the widgets.
     */
    private Button2 createCancelButton()
    {
        int iconSize = 100;
        
        Style iconStyle = StyleFactory.getInstance().getComponentStyle("Button");
        iconStyle.setFgColor(ColorPalette.colorForestGreen);
        iconStyle.setBgColor(ColorPalette.colorForestGreen);
        iconStyle.setAlignment(4);
        Icon icon = IconFactory.createFontIcon('\ue5c9', iconStyle).resize(iconSize);

        Button2 btnCancel = new Button2("Cancelar", icon);
        btnCancel.setTextPosition(2);
        btnCancel.getAllStyles().setAlignment(4);

        Style style = btnCancel.getUnselectedStyle();
        style.setBorder(Font.createRoundBorder(64, 0, 8));
        style.setBgColor(ColorPalette.colorForestGreen);
        style.setFgColor(Colors.white);

        Style focusedStyle = btnCancel.getSelectedStyle();
        focusedStyle.setBorder(Font.createRoundBorder(64, 0, 8));
        focusedStyle.setBgColor(Colors.lightGray);
        focusedStyle.setFgColor(Colors.lightGray);

        Style pressedStyle = btnCancel.getPressedStyle();
        pressedStyle.setBorder(Font.createRoundBorder(64, 0, 8));
        pressedStyle.setBgColor(Colors.lightGray);
        pressedStyle.setFgColor(Colors.lightGray);

        btnCancel.getAllStyles().setMarginUnit((byte) 2);
        btnCancel.getAllStyles().setMargin(0, 0,0,0);
        btnCancel.getAllStyles().setAlignment(4);

        btnCancel.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Volta sem alterações
                result = RESULT_CANCEL;
                Application.getInstance().getCurrentForm().getBackCommand().onAction(null);
            }
        });

        return btnCancel;
    }
    
    /**
     * This is the only path that copies widget values into the snapshot and the only one that sets
     * RESULT_OK.
     */
    private Button2 createConfirmButton()
    {
        int iconSize = 100;
        
        Style iconStyle = StyleFactory.getInstance().getComponentStyle("Button");
        iconStyle.setFgColor(ColorPalette.colorForestGreen);
        iconStyle.setBgColor(ColorPalette.colorForestGreen);
        iconStyle.setAlignment(4);
        
        Icon icon = IconFactory.createFontIcon('\ue2e6', iconStyle).resize(iconSize);
        Button2 btnConfirm = new Button2("Confirmar", icon);
        
        btnConfirm.setTextPosition(2);
        btnConfirm.getAllStyles().setAlignment(4);
        Style style = btnConfirm.getUnselectedStyle();
        style.setBorder(Font.createRoundBorder(64, 0, 8));
        style.setBgColor(ColorPalette.colorForestGreen);
        style.setFgColor(Colors.white);

        Style focusedStyle = btnConfirm.getSelectedStyle();
        focusedStyle.setBorder(Font.createRoundBorder(64, 0, 8));
        focusedStyle.setBgColor(Colors.lightGray);
        focusedStyle.setFgColor(Colors.lightGray);

        Style pressedStyle = btnConfirm.getPressedStyle();
        pressedStyle.setBorder(Font.createRoundBorder(64, 0, 8));
        pressedStyle.setBgColor(Colors.lightGray);
        pressedStyle.setFgColor(Colors.lightGray);

        btnConfirm.getAllStyles().setMarginUnit((byte) 2);
        btnConfirm.getAllStyles().setMargin(0, 0,0,0);
        btnConfirm.getAllStyles().setAlignment(4);

        btnConfirm.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Valida filial
                if (branchField.getValue() == null)
                {
                    MessageBox.show
                    (
                      MessageType.INFORMATION, DialogOptions.OK,
                      "Selecione uma filial para continuar ..."
                    );
                    return;
                }
                
                // Valida tipo de atividade
                if (activityTypeField.getValue() == null)
                {
                    MessageBox.show
                    (
                      MessageType.INFORMATION, DialogOptions.OK,
                      "Selecione um tipo de atividade para continuar ..."
                    );
                    return;
                }
                
                // Valida nome da atividade
                if ((nameField.getText() == null)||(nameField.getText().isEmpty()))
                {
                    MessageBox.show
                    (
                      MessageType.INFORMATION, DialogOptions.OK,
                      "Defina um nome de atividade para continuar ..."
                    );
                    return;
                }
                
                // Valida data e horários da atividade
                if ((scheduledDateField.getDate() == null)||
                    (startTimeField.getTimeValue() == null)||
                    (endTimeField.getTimeValue() == null))
                {
                    MessageBox.show
                    (
                      MessageType.INFORMATION, DialogOptions.OK, 
                      "Defina a data programada e horários de " +
                      "início e término da atividade para continuar ..."
                    );
                    return;
                }
                
                // This is reached only after every check has passed, so the branch, type and name
                // copied here are all non-null.
                activityData.setBranchId(branchField.getValue());
                activityData.setActivityTypeId(activityTypeField.getValue());
                activityData.setName(nameField.getText());
                
                if (scheduledDateField.getDate() != null)
                {
                    // Combina a data programada com os horários de início e término
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(scheduledDateField.getDate());

                    // Both ends are built from the same scheduled date, so start and end share its
                    // day. A null result from getTimeOnDate leaves the previous snapshot date in
                    // place instead of clearing it.
                    Date startDate = startTimeField.getTimeOnDate(scheduledDateField.getDate());
                    Date endDate = endTimeField.getTimeOnDate(scheduledDateField.getDate());

                    if (startDate != null)
                        activityData.setStartDate(startDate);

                    if (endDate != null)
                        activityData.setEndDate(endDate);
                }

                // Comments are optional and are copied as the editor holds them, including empty
                // text.
                activityData.setComments(commentsField.getText());
                
                // Confirma e volta
                result = RESULT_OK;
                Application.getInstance().getCurrentForm().getBackCommand().onAction(null);
            }
        });

        return btnConfirm;
    }
    
    /**
     * Builds the activity-type pick list as ID to name, in the order the rows are returned. On an
     * empty result or any failure it returns whatever was collected, possibly an empty map.
     */
    private LinkedHashMap loadActivityTypes()
    {
        LinkedHashMap result = new LinkedHashMap();
        try
        {
            // consulta tipos de atividade ativos
            RecordSet restrictionSet = new RecordSet();
            DataField activeField = new DataField
            (
                "Active", "Integer", Integer.valueOf(1)
            );
            Record restrictionRow = new Record();
            restrictionRow.addField(activeField);
            restrictionSet.addRecord(restrictionRow);

            RecordSet activityTypesList = ComponentFactory.loadRecords
            (
                connection, "GlbGrpActivType",
                new RecordSet(), restrictionSet, 
                "Name"
            );

            if ((activityTypesList != null) && (activityTypesList.rows.size() > 0))
            {
                for (Record row : activityTypesList.rows)
                {
                    // As with branches, ID must hold a Long. A failed cast ends the loop through
                    // the catch below.
                    result.put
                    (
                        (Long) row.getField("ID").getValue(), 
                        row.getField("Name").asString()
                    );
                }
            }
        }
        catch (Exception e)
        {
            MessageBox.show
            (
                MessageType.ERROR, DialogOptions.OK,
                "Erro ao obter tipos de atividade de grupo.\n" + e.getMessage()
            );
        }
        return result;
    }
    
    /**
     * This returns -1 if the form was left without using any of its buttons.
     */
    public int getResult()
    {
        return result;
    }
    
    /**
     * In titled mode this always returns false, whatever the widgets hold. Otherwise it defers to
     * the snapshot comparison.
     */
    public boolean hasChanges()
    {
        if (title != null) return false;
        else return activityData.isChanged();
    }
    
    public ActivityData getActivityData()
    {
        return activityData;
    }
    
    /**
     * This is a non-static inner class because isChanged reads the enclosing form's widgets
     * directly. Instances are therefore tied to one form.
     */
    class ActivityData
    {
        private Long id = null;
        private Long branchId = null;
        private Long activityTypeId = null;
        private Date startDate = null;
        private Date endDate = null;
        private String name = null;
        private String comments = null;
        
        /**
         * isChanged overwrites this at the start of each call, so its value before the call never
         * affects the result.
         */
        private boolean changed = false;
        
        public ActivityData()
        {}
        
        public String getComments()
        {
            return comments;
        }
        
        public Long getId()
        {
            return id;
        }

        public Long getActivityTypeId()
        {
            return activityTypeId;
        }

        public Long getBranchId()
        {
            return branchId;
        }

        public String getName()
        {
            return name;
        }

        public Date getEndDate()
        {
            return endDate;
        }

        public Date getStartDate()
        {
            return startDate;
        }
        
        /**
         * Returns true at the first difference it finds, checking in order: branch, activity type,
         * name, comments, presence of start and end times, then the combined start and end values.
         * Each field is first tested for one side being null and the other not, and only then for
         * different values.
         */
        public boolean isChanged()
        {
            // verifica se algum parâmetro foi preenchido ou removido
            changed = false;
            changed = (
                        ((getBranchId() == null) && (branchField.getValue() != null)) ||
                        ((getBranchId() != null) && (branchField.getValue() == null))
                      );
            if (changed) return true;
            
            // verifica valores de filial
            changed = (
                        (getBranchId() != null) && 
                        (getBranchId().longValue() != branchField.getValue().longValue())
                      );
            if (changed) return true;
            
            // verifica se algum parâmetro foi preenchido ou removido
            changed = (
                        ((getActivityTypeId() == null) && (activityTypeField.getValue() != null)) ||
                        ((getActivityTypeId() != null) && (activityTypeField.getValue() == null))
                      );
            if (changed) return true;
            
            // verifica valores de tipo de atividade
            changed = (
                        (getActivityTypeId() != null) && 
                        (getActivityTypeId().longValue() != activityTypeField.getValue().longValue())
                      );
            if (changed) return true;
            
            // verifica se algum parâmetro foi preenchido ou removido
            changed = (
                        ((getName() == null) && (nameField.getText() != null)) ||
                        ((getName() != null) && (nameField.getText() == null))
                      );
            if (changed) return true;
            
            // verifica valores de nome
            changed = (
                        (getName() != null) && 
                        (!getName().equals(nameField.getText()))
                      );
            if (changed) return true;
            
            // verifica se algum parâmetro foi preenchido ou removido
            changed = (
                        ((getComments() == null) && (commentsField.getText() != null)) ||
                        ((getComments() != null) && (commentsField.getText() == null))
                      );
            if (changed) return true;
            
            // verifica valores de comentários
            changed = (
                        (getComments() != null) && 
                        (!getComments().equals(commentsField.getText()))
                      );
            if (changed) return true;
            
            // verifica se algum campo de data foi preenchido ou removido
            changed = (
                        ((getStartDate() == null) && (startTimeField.getDate() != null)) ||
                        ((getStartDate() != null) && (startTimeField.getDate() == null))
                      );
            if (changed) return true;
            
            // verifica se algum campo de data foi preenchido ou removido
            changed = (
                        ((getEndDate() == null) && (endTimeField.getDate() != null)) ||
                        ((getEndDate() != null) && (endTimeField.getDate() == null))
                      );
            if (changed) return true;
            
            // verifica datas informadas
            if ((scheduledDateField.getDate() != null) &&
                (startTimeField.getDate() != null) &&
                (endTimeField.getDate() != null) &&
                (getStartDate() != null) &&
                (getEndDate() != null))
            {
                // Extrai data e hora do CalendarField
                Calendar scheduledCal = Calendar.getInstance();
                scheduledCal.setTime(scheduledDateField.getDate());

                Calendar startTimeCal = Calendar.getInstance();
                startTimeCal.setTime(startTimeField.getDate());

                Calendar endTimeCal = Calendar.getInstance();
                endTimeCal.setTime(endTimeField.getDate());

                // Combina a data programada com os horários informados
                Calendar newStartDate = ComponentFactory.toDateCalendar(scheduledCal.getTime());
                newStartDate.set(Calendar.HOUR_OF_DAY, startTimeCal.get(Calendar.HOUR_OF_DAY));
                newStartDate.set(Calendar.MINUTE, startTimeCal.get(Calendar.MINUTE));
                
                Calendar newEndDate = ComponentFactory.toDateCalendar(scheduledCal.getTime());
                newEndDate.set(Calendar.HOUR_OF_DAY, endTimeCal.get(Calendar.HOUR_OF_DAY));
                newEndDate.set(Calendar.MINUTE, endTimeCal.get(Calendar.MINUTE));

                // Seconds and milliseconds are cleared on the stored values because the widgets
                // supply only hour and minute. For example, a stored 09:15:42.300 becomes
                // 09:15:00.000 and matches the composed 09:15, provided the composed value also
                // carries zero seconds.
                Calendar startDate = ComponentFactory.toCalendar(getStartDate());
                startDate.set(Calendar.SECOND, 0);
                startDate.set(Calendar.MILLISECOND, 0);
                
                Calendar endDate = ComponentFactory.toCalendar(getEndDate());
                endDate.set(Calendar.SECOND, 0);
                endDate.set(Calendar.MILLISECOND, 0);
                
                // The comparison uses epoch milliseconds. Start is checked first, and end is
                // checked only when the starts are equal.
                changed = (startDate.getTime().getTime() != newStartDate.getTime().getTime());
                if (changed) return true;
                else
                {
                    changed = (endDate.getTime().getTime() != newEndDate.getTime().getTime());
                    if (changed) return true;
                }
            }
            
            // Any path that reaches this line has found no difference, so it returns false.
            return changed;
        }

        public void setComments(String comments)
        {
            this.comments = comments;
        }

        public void setId(Long id)
        {
            this.id = id;
        }

        public void setActivityTypeId(Long activityTypeId)
        {
            this.activityTypeId = activityTypeId;
        }

        public void setBranchId(Long branchId)
        {
            this.branchId = branchId;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        public void setEndDate(Date endDate)
        {
            this.endDate = endDate;
        }

        public void setStartDate(Date startDate)
        {
            this.startDate = startDate;
        }

        /**
         * This only writes the flag, and the next isChanged call replaces it anyway.
         */
        public void setChanged(boolean changed)
        {
            this.changed = changed;
        }

        /**
         * These are aliases named after the record columns read by fillFields: IDHEALTHPROVIDER
         * holds the branch, and PROGRAMMEDSTART and PROGRAMMEDEND hold the start and end.
         */
        public Long getHealthProviderId() { return getBranchId(); }

        public Date getProgrammedStart() { return getStartDate(); }

        public Date getProgrammedEnd() { return getEndDate(); }
    }

    /**
     * This alias returns the same value as getResult, including -1 when no button was used.
     */
    public int getResultMode() { return getResult(); }

    /**
     * This alias returns the same live snapshot object as getActivityData, so later edits made
     * through Confirm show up in it.
     */
    public ActivityData getData() { return getActivityData(); }
}
