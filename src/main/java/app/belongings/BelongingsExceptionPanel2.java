/*
 * Shows one belongings exception as a form with three list selectors and a description box, and
 * either records a new exception or updates a saved one. The constructor builds the form and,
 * depending on editMode, a footer with confirm and back buttons or with add-evolution, write-off
 * and back buttons. In edit mode, confirm copies the selected indices and the description into the
 * shared ExceptionData and sets status to 1 without saving anything. The caller then reads the
 * result through getException and getStatus once navigation returns. In view mode, add-evolution
 * and write-off each save a one-row change to CapBelongingsExcep keyed by the exception id that
 * fillFromRow loads, so fillFromRow has to run before either button is used.
 */
package app.belongings;

import app.model.ComponentFactory;
import app.model.DialogFactory;
import app.model.DialogFactory.EditDialog;
import app.model.DialogFactory.MapSelectDialog;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;

import app.admission.StatusPanel;
import app.admission.TextEditPanel;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.Session2;

import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;

import graphics.Colors;

import ui.Action;
import ui.Application;
import ui.Font;
import ui.Button2;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import ui.Screen;

import config.CommonTransitions;

import events.ActionEvent;
import events.ActionListener;

import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;

import styles.Border;
import styles.Style;
import styles.StyleFactory;

import java.util.Date;

public class BelongingsExceptionPanel2 extends StatusPanel {

    /**
     * Public so callers can compare getStatus against it; status starts here and is changed only
     * by the button handlers.
     */
    public final int defaultState = -1;
    private int status = defaultState;
    
    private DialogFactory fieldFactory = new DialogFactory();
    /**
     * Single holder that the confirm handler fills and fillFromRow loads; it is not reassigned
     * anywhere in this class, so the null test in refreshWriteOffButton passes for it.
     */
    private ExceptionData exception = new ExceptionData();

    Session2 session;
    /**
     * Row the panel was opened with; only its ID field is read, by the confirm handler, as the
     * belongings id.
     */
    private final Record row;

    private Panel mainPanel;
    private MapSelectDialog classificationField;
    private MapSelectDialog typeField;
    private MapSelectDialog pendencyField;
    private EditDialog descriptionField;
    
    private final Button2 backButton;
    private final Button2 confirmButton;
    private final Button2 addEvolutionButton;
    private final Button2 writeOffButton;
    
    
    /**
     * Builds the whole component tree at once; editMode is not stored, so it fixes both the
     * editability of every field and the choice of footer buttons for the life of the panel.
     */
    public BelongingsExceptionPanel2(Session2 session, 
            String title,
            Record row, 
            boolean editMode) {
        super();
        this.setTitle(title);
        
        this.setBackgroundColor(CommonTransitions.getDefaultColor());
        this.setForegroundColor(CommonTransitions.getDefaultColor());
        
        this.session = session;
        this.row = row;

        mainPanel = new Panel(BoxLayout.createDefault());
        mainPanel.setOpaque(true);
        mainPanel.setBordered(false);
 
        classificationField = fieldFactory.createDialog(
                session, 
                "Classificação", 
                "K_CAP_BELONGINGS_EXCEP_CLASSIF", 
                editMode);
        
        typeField = fieldFactory.createDialog(
                session, 
                "Tipo de Ocorrência", 
                "K_CAP_BELONGINGS_EXCEP_TYPE", 
                editMode);
        
        pendencyField = fieldFactory.createDialog(
                session, 
                "Com Pendência", 
                "K_GLB_YESNO", 
                editMode);
        
        descriptionField = fieldFactory.createEditDialog("Descrição", editMode);
        // Every field gets anchor 2 and one unit of padding on each side, so the four fields line
        // up the same way in the box layout.
        descriptionField.getConstraints().setAnchor((byte) 2);
        descriptionField.getConstraints().setPadding(1, 1, 1, 1);  
    
        classificationField.getConstraints().setAnchor((byte) 2);
        classificationField.getConstraints().setPadding(1, 1, 1, 1);   
        
        typeField.getConstraints().setAnchor((byte) 2);
        typeField.getConstraints().setPadding(1, 1, 1, 1);  
        
        pendencyField.getConstraints().setAnchor((byte) 2);
        pendencyField.getConstraints().setPadding(1, 1, 1, 1);  
        
        // All four buttons are built in both modes because the fields are final and are referenced
        // by refreshWriteOffButton and the handlers, even though each mode adds only some of them
        // to the footer.
        backButton = createBackButton();
        confirmButton = createConfirmButton();
        addEvolutionButton = createAddEvolutionButton();
        writeOffButton = createWriteOffButton();
        
        mainPanel.addField(classificationField);
        mainPanel.addField(typeField);
        mainPanel.addField(pendencyField);
        mainPanel.addField(descriptionField);
        
        Border borderSpacing = Border.border(2, Colors.lightGray);
        Border emptySpacing = Border.empty();
        
        Panel footer = new Panel(new BorderLayout());
        // Only the first of the four merged borders is a visible 2-wide light gray line; the other
        // three sides are empty.
        footer.getConstraints().setSpacing(Border.merge(borderSpacing, emptySpacing, emptySpacing, emptySpacing));
        footer.getConstraints().setAnchor((byte) 2);
        footer.getConstraints().setPadding(1, 0, 0, 0); 
        
        Panel buttons;
        
        // In edit mode the empty-labelled buttons take the outer two of four grid cells, so
        // confirm and back sit in the middle two.
        if (editMode){
            buttons = new Panel(new GridLayout(1,4));
            buttons.addButton(new Button2(""));
            buttons.addButton(confirmButton);
            buttons.addButton(backButton);
            buttons.addButton(new Button2(""));
            
            // Preselects index 3 of the type list and index 0 of the pendency list for a new
            // entry; classification gets no preselection here, so confirm shows its warning until
            // the user picks one.
            typeField.setIndex(3);
            pendencyField.setIndex(0);
        }
        else {
            // View mode has no confirm button, so here status can only change through the
            // add-evolution or write-off handlers.
            buttons = new Panel(new GridLayout(1,3));
            buttons.addButton(addEvolutionButton);
            buttons.addButton(writeOffButton);
            buttons.addButton(backButton);
        }
        
        buttons.getConstraints().setAnchor((byte) 2);
        buttons.getConstraints().setPadding(1, 1, 0, 0); 
        footer.addToRegion("Center", buttons);
         
        this.setLayout(new BorderLayout());
        this.addToRegion("Center", mainPanel);
        this.addToRegion("South", footer);
    }
    
    /**
     * Enables write-off only when a pendency of exactly 1 is loaded; a null or any other value
     * disables it. The icon is rendered again from the button's current style and refresh
     * repaints, so the new enabled look shows at once.
     */
    private void refreshWriteOffButton(){
        writeOffButton.setEnabled(exception!= null && exception.getPendency() != null && exception.getPendency() == 1);
        writeOffButton.setIcon(ComponentFactory.renderIcon(writeOffButton.getStyle(), '\ue877'));
        writeOffButton.refresh();
    }
    
    /**
     * Opens a text editor and appends what the user types to the saved description, stamped with
     * the current short date-time, then saves it.
     */
    private Button2 createAddEvolutionButton() {
        
        Style iconStyle = StyleFactory.getInstance().getStyle("Button");
        iconStyle.setForeground(ColorPalette.colorForestGreen);
        iconStyle.setBackground(ColorPalette.colorForestGreen);
        iconStyle.setAlignment(4);
        
        Icon icon = IconFactory.createIcon(
                '\ue745',
                iconStyle).withSize(100);
        
        Button2 button = new Button2("Adic. Evol.", icon);
        button.setType(2);
        
        button.getConstraints().setAlignment(4);
        
        Style rolloverStyle = button.getHoverStyle();
        rolloverStyle.setBorder(Font.createBorder(64, 0, 8));
        rolloverStyle.setBackground(ColorPalette.colorForestGreen);
        rolloverStyle.setForeground(Colors.white);

        Style pressedStyle = button.getPressStyle();
        pressedStyle.setBorder(Font.createBorder(64, 0, 8));
        pressedStyle.setBackground(Colors.lightGray);
        pressedStyle.setForeground(Colors.lightGray);
        
        Style disabledStyle = button.getDisabledStyle();
        disabledStyle.setBorder(Font.createBorder(64, 0, 8));
        disabledStyle.setBackground(Colors.lightGray);
        disabledStyle.setForeground(Colors.lightGray);
        
        button.getConstraints().setAnchor((byte) 2);
        button.getConstraints().setPadding(0, 0, 0, 0); 
        button.getConstraints().setAlignment(4);
        
        button.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                // Read before the editor is shown, so it refers to the screen that was current at
                // click time rather than to anything show() puts up; the editor action closes this
                // screen.
                Screen currentScreen = Application.getInstance().getCurrentScreen();
                final TextEditPanel editor = new TextEditPanel(
                        session,
                        "Adicionar Texto",
                        true,
                        false,
                        1000);
                editor.show();
                
                //Get the translated caption for the editor action
                String tt_Back = IwMobileApp.getInstance().translate("TT_Back");
        
                Action confirmEditorActionListener = new Action(tt_Back) {

                    @Override
                    public void actionPerformed(ActionEvent event) {
                        // -1 means the editor was cancelled
                        if (editor.getResult() != -1) {
                            Date now;
                            try {
                                now = new Date();
                                String editTimeStr = IwMobileApp.getInstance().formatDateTimeShort(now);
                                // Example: a stored description "Lost ring" and typed text "Found"
                                // give "Lost ring", a blank line, the dashed edit line with the
                                // time, a blank line, then "Found". A null description is treated
                                // as "", so the result then starts with the two newlines.
                                String newstr = "";
                                String descstr = exception.getDescription();

                                if (descstr == null) 
                                    descstr = "";

                                newstr = descstr + "\n\n ---- Editado em " + editTimeStr + " ---- \n\n" + editor.getText();
                                // The holder is updated before the save, so it keeps the new text
                                // even if saveRecords throws; the form field is set only after the
                                // save and message box return.
                                exception.setDescription(newstr);

                                // The change record carries only four fields: the key value, the
                                // new description, _NEWROW 0 and _KEYNAME naming ID as the key
                                // column.
                                Record changeRec = new Record();
                                changeRec.add(new DataField("ID", "Long", exception.getId()));
                                changeRec.add(new DataField("DESCRIPTION", "String", newstr));
                                changeRec.add(new DataField("_NEWROW", "Integer", 0));
                                changeRec.add(new DataField("_KEYNAME", "String", "ID"));

                                RecordSet changeRS = new RecordSet();
                                changeRS.add(changeRec);

                                ComponentFactory.saveRecords(
                                        session,
                                        "CapBelongingsExcep",
                                        changeRS);

                                MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Ocorrência atualizada ...");

                                descriptionField.setText(newstr);
                            } catch (Exception e) {
                                MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
                            }

                            // Set after the try, so status becomes 2 whenever the editor result is
                            // not -1, including when the save failed and the error box was shown.
                            status = 2;
                        }

                        // Runs on every path through this action, after any message box has been
                        // dismissed.
                        currentScreen.closeScreen();
                    }
                };

                editor.setConfirmAction(confirmEditorActionListener);
            }
        });
        
        return button;
    }

    private Button2 createBackButton() {
        
        Style iconStyle = StyleFactory.getInstance().getStyle("Button");
        iconStyle.setForeground(ColorPalette.colorForestGreen);
        iconStyle.setBackground(ColorPalette.colorForestGreen);
        iconStyle.setAlignment(4);
        
        Icon icon = IconFactory.createIcon(
                '\ue5c4', 
                iconStyle).withSize(100);
        
        Button2 button = new Button2("Voltar", icon);
        button.setType(2);
        
        button.getConstraints().setAlignment(4);
        
        Style rolloverStyle = button.getHoverStyle();
        rolloverStyle.setBorder(Font.createBorder(64, 0, 8));
        rolloverStyle.setBackground(ColorPalette.colorForestGreen);
        rolloverStyle.setForeground(Colors.white);

        Style pressedStyle = button.getPressStyle();
        pressedStyle.setBorder(Font.createBorder(64, 0, 8));
        pressedStyle.setBackground(Colors.lightGray);
        pressedStyle.setForeground(Colors.lightGray);
        
        Style disabledStyle = button.getDisabledStyle();
        disabledStyle.setBorder(Font.createBorder(64, 0, 8));
        disabledStyle.setBackground(Colors.lightGray);
        disabledStyle.setForeground(Colors.lightGray);
        
        button.getConstraints().setAnchor((byte) 2);
        button.getConstraints().setPadding(0, 0, 0, 0);
        button.getConstraints().setAlignment(4);
        
        button.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                // Leaves without touching status or the exception holder, so the caller sees
                // whatever status was set before, -1 if nothing was.
                Application.getInstance().getCurrentScreen().getNavigator().navigate(null);
            }
        });
        
        return button;
    }
    
    /**
     * Validates the selections and copies the form into the exception holder; nothing is saved to
     * the server here.
     */
    private Button2 createConfirmButton() {
        
        Style iconStyle = StyleFactory.getInstance().getStyle("Button");
        iconStyle.setForeground(ColorPalette.colorForestGreen);
        iconStyle.setBackground(ColorPalette.colorForestGreen);
        iconStyle.setAlignment(4);
        
        Icon icon = IconFactory.createIcon(
                '\ue2e6', 
                iconStyle).withSize(100);
        
        Button2 button = new Button2("Confirmar", icon);
        button.setType(2);
        
        button.getConstraints().setAlignment(4);
        
        Style rolloverStyle = button.getHoverStyle();
        rolloverStyle.setBorder(Font.createBorder(64, 0, 8));
        rolloverStyle.setBackground(ColorPalette.colorForestGreen);
        rolloverStyle.setForeground(Colors.white);

        Style pressedStyle = button.getPressStyle();
        pressedStyle.setBorder(Font.createBorder(64, 0, 8));
        pressedStyle.setBackground(Colors.lightGray);
        pressedStyle.setForeground(Colors.lightGray);
        
        Style disabledStyle = button.getDisabledStyle();
        disabledStyle.setBorder(Font.createBorder(64, 0, 8));
        disabledStyle.setBackground(Colors.lightGray);
        disabledStyle.setForeground(Colors.lightGray);
        
        button.getConstraints().setAnchor((byte) 2);
        button.getConstraints().setPadding(0, 0, 0, 0); 
        button.getConstraints().setAlignment(4);
        
        button.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                
                // An index of -1 means nothing is selected; classification and type are required,
                // while pendency and description are not checked.
                if (classificationField.getIndex() == -1){
                    MessageBox.show(MessageType.INFORMATION,
                        DialogOptions.OK,
                        "Selecione a classificação para continuar ...");
                    
                    return;
                }
                
                if (typeField.getIndex() == -1){
                    MessageBox.show(MessageType.INFORMATION,
                        DialogOptions.OK,
                        "Selecione o tipo de ocorrência para continuar ...");
                    
                    return;
                }
                
                // The belongings id comes from the constructor's row, whose ID value must be a
                // Long or null or the cast throws. The indices are stored as they are, so a
                // pendency with no selection is stored as -1.
                exception.setIdBelongings((Long) row.getField("ID").getValue());
                exception.setClassification(classificationField.getIndex());
                exception.setExceptionType(typeField.getIndex());
                exception.setPendency(pendencyField.getIndex());
                exception.setDescription(descriptionField.getText());
                
                // Set before navigating back, so getStatus returns 1 once control comes back to
                // the caller.
                status = 1;
                
                Application.getInstance().getCurrentScreen().getNavigator().navigate(null);
            }
        });
        
        return button;
    }
    
    /**
     * Clears the pendency of the saved exception after a yes/no confirmation; answering no leaves
     * everything as it was.
     */
    private Button2 createWriteOffButton() {
        
        Style iconStyle = StyleFactory.getInstance().getStyle("Button");
        iconStyle.setForeground(ColorPalette.colorForestGreen);
        iconStyle.setBackground(ColorPalette.colorForestGreen);
        iconStyle.setAlignment(4);
        
        Icon icon = IconFactory.createIcon(
                '\ue877', 
                iconStyle).withSize(100);
        
        Button2 button = new Button2("Baixar Pend.", icon);
        button.setType(2);
        
        button.getConstraints().setAlignment(4);
        
        Style rolloverStyle = button.getHoverStyle();
        rolloverStyle.setBorder(Font.createBorder(64, 0, 8));
        rolloverStyle.setBackground(ColorPalette.colorForestGreen);
        rolloverStyle.setForeground(Colors.white);

        Style pressedStyle = button.getPressStyle();
        pressedStyle.setBorder(Font.createBorder(64, 0, 8));
        pressedStyle.setBackground(Colors.lightGray);
        pressedStyle.setForeground(Colors.lightGray);
        
        Style disabledStyle = button.getDisabledStyle();
        disabledStyle.setBorder(Font.createBorder(64, 0, 8));
        disabledStyle.setBackground(Colors.lightGray);
        disabledStyle.setForeground(Colors.lightGray);
        
        button.getConstraints().setAnchor((byte) 2);
        button.getConstraints().setPadding(0, 0, 0, 0); 
        button.getConstraints().setAlignment(4);
        
        button.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                
                if (MessageBox.show(
                        MessageType.CONFIRMATION,
                        DialogOptions.YES_NO, 
                        "Confirma a baixa da pendência desta ocorrência ?")){
                
                    try {
                        Date now = new Date();
                        String editTimeStr = IwMobileApp.getInstance().formatDateTimeShort(now);
                        String newstr = "";
                        // Builds on the text in the form field, not on the holder; add-evolution
                        // also updates that field after a successful save, so its appended text is
                        // carried along.
                        String descstr = descriptionField.getText();

                        if (descstr == null) 
                            descstr = "";

                        // Example: a field holding "Lost ring" gives "Lost ring", a blank line,
                        // the dashed edit line with the time, a blank line, then the write-off
                        // note ending in the session user name.
                        newstr = descstr + "\n\n ---- Editado em " + editTimeStr + " ---- \n\nBaixa de pendência registrada por " + session.getUserName();

                        Record changeRec = new Record();
                        changeRec.add(new DataField("ID", "Long", exception.getId()));
                        // Sends the current time as the write-off date, PENDENCY 0 and the new
                        // description under the exception's ID; neither the holder nor the form is
                        // updated, because the panel navigates away once the save succeeds.
                        changeRec.add(new DataField("WRITEOFFPENDDATE", "Date", now));
                        changeRec.add(new DataField("PENDENCY", "Integer", 0));
                        changeRec.add(new DataField("DESCRIPTION", "String", newstr));
                        changeRec.add(new DataField("_NEWROW", "Integer", 0));
                        changeRec.add(new DataField("_KEYNAME", "String", "ID"));

                        RecordSet changeRS = new RecordSet();
                        changeRS.add(changeRec);

                        ComponentFactory.saveRecords(
                                session,
                                "CapBelongingsExcep",
                                changeRS);

                        MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Ocorrência atualizada ...");

                        // Status 2 and navigation happen only when the save and the message box
                        // return normally; if anything throws, the error text is shown and the
                        // panel stays open with status unchanged.
                        status = 2;

                        Application.getInstance().getCurrentScreen().getNavigator().navigate(null);

                    } catch (Exception e) {
                        MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
                    }
                }
            }
        });
        
        return button;
    }
    
    /**
     * Holds one exception with boxed fields that stay null until set; refreshWriteOffButton treats
     * a null pendency the same as a pendency other than 1.
     */
    public class ExceptionData{
        private Long id;
        private Long idBelongings;
        private Integer classification;
        private Integer exceptionType;
        private Integer pendency;
        private String description;
        
        public Integer getClassification() {
            return classification;
        }

        public String getDescription() {
            return description;
        }

        public Integer getExceptionType() {
            return exceptionType;
        }

        public Long getId() {
            return id;
        }
        
        public Long getIdBelongings() {
            return idBelongings;
        }
        
        public Integer getPendency() {
            return pendency;
        }

        public final void setClassification(Integer classification) {
            this.classification = classification;
        }

        public final void setDescription(String description) {
            this.description = description;
        }

        public final void setExceptionType(Integer exceptionType) {
            this.exceptionType = exceptionType;
        }
        
        public final void setId(Long id) {
            this.id = id;
        }

        public final void setIdBelongings(Long idBelongings) {
            this.idBelongings = idBelongings;
        }

        public final void setPendency(Integer pendency) {
            this.pendency = pendency;
        }
        
    }
    
    /**
     * Returns the holder itself, so later button actions on this panel change the object the
     * caller already has.
     */
    public ExceptionData getException(){
        return exception;
    }
    
    public int getStatus(){
        //-1 while open, 1 after confirm, 2 after a saved change
        return status;
    }
    
    /**
     * Loads a saved exception into the holder and the form, then updates the write-off button. The
     * row needs fields named ID, IDBelongings, Classification, ExceptionType, Pendency and
     * Description; ID and IDBelongings must hold Long values and the three codes Integer values,
     * or the casts throw.
     */
    public void fillFromRow(Record row){
        // ID is copied only when present, so a null keeps the id already in the holder;
        // IDBelongings below is copied even when null.
        if (row.getField("ID").getValue() != null)
            exception.setId((Long) row.getField("ID").getValue());
        
        exception.setIdBelongings((Long) row.getField("IDBelongings").getValue());
        
        // A null column skips both the holder and the selector, so earlier values stay; a non-null
        // code is used directly as the selector index, the same index confirm stores.
        if (row.getField("Classification").getValue() != null){
            exception.setClassification((Integer) row.getField("Classification").getValue());
            classificationField.setIndexOrClear(exception.getClassification());
        }
        
        if (row.getField("ExceptionType").getValue() != null){
            exception.setExceptionType((Integer) row.getField("ExceptionType").getValue());
            typeField.setIndexOrClear(exception.getExceptionType());
        }
        
        if (row.getField("Pendency").getValue() != null){
            exception.setPendency((Integer) row.getField("Pendency").getValue());
            pendencyField.setIndexOrClear(exception.getPendency());
        }
        
        if (row.getField("Description").getValue() != null){
            // Read with getString instead of a cast, unlike the numeric columns above.
            exception.setDescription(row.getField("Description").getString());
            descriptionField.setText(exception.getDescription());
        }
        
        // Runs last, after the pendency has been loaded, because the button's enabled state is
        // derived from it.
        refreshWriteOffButton();
    }
    
}
