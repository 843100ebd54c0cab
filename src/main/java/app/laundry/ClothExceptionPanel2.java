/*
 * Shows one cloth exception record through four fields (classification, type, pendency,
 * description) and a button bar chosen by editMode. In edit mode, Confirm validates the
 * selections, copies them into the inner ClothExceptionData holder and sets resultCode to 1
 * without saving anything. In view mode, the add-evolution and write-off buttons each save an
 * updated description straight to "CapClothException" through ComponentFactory.saveRecords and set
 * resultCode to 2. loadRecord fills the holder and the widgets and refreshes the write-off button,
 * so it is meant to run after construction. getResultCode and getException expose the outcome,
 * which stays -1 until a button changes it.
 */
package app.laundry;

import app.model.ComponentFactory;
import app.model.DialogFactory;
import app.model.DialogFactory.EditDialog;
import app.model.DialogFactory.MapSelectDialog;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.Session2;

import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;

import config.CommonTransitions;

import events.ActionEvent;
import events.ActionListener;

import graphics.Colors;

import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;

import styles.Border;
import styles.Style;
import styles.StyleFactory;

import ui.Action;
import ui.Application;
import ui.Font;
import ui.Button2;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import ui.Screen;

import java.util.Date;

import app.admission.StatusPanel;
import app.admission.TextEditPanel;

public class ClothExceptionPanel2 extends StatusPanel {

    /**
     * Starts at -1. Confirm sets it to 1, and add-evolution and write-off set it to 2. The back
     * button leaves it as it is.
     */
    private int resultCode = -1;
    /**
     * Holds the same value that resultCode starts with.
     */
    public final int defaultState = -1;
    /**
     * One factory builds all four field widgets in the constructor.
     */
    private DialogFactory fieldFactory = new DialogFactory();
    private MapSelectDialog classificationField;
    private MapSelectDialog typeField;
    private MapSelectDialog pendencyField;
    private EditDialog descriptionField;
    private Panel mainPanel;
    /**
     * Created eagerly, so it is not null in this class. loadRecord and Confirm write to it, and
     * the save actions read its ID from it.
     */
    private ClothExceptionData exception = new ClothExceptionData();
    /**
     * Used to build the lookup fields, open the text editor, save records and read the user name
     * for the write-off note.
     */
    Session2 session;
    /**
     * The record given to the constructor. Only its "ID" field is read here, as the cloth id when
     * Confirm is pressed.
     */
    private final Record dataRecord;
    private final Button2 backButton;
    private final Button2 confirmButton;
    private final Button2 addEvolutionButton;
    private final Button2 writeOffButton;

    /**
     * Mutable holder for the loaded or confirmed values. Every field starts as null and uses a
     * boxed type, so "not loaded" can be told apart from a stored 0.
     */
    public class ClothExceptionData {

        private Long id = null;
        private Long idCloth = null;
        private Integer classification = null;
        private Integer exceptionType = null;
        private Integer pendency = null;
        private String description = null;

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

        public Long getIdCloth() {
            return idCloth;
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

        public final void setIdCloth(Long idCloth) {
            this.idCloth = idCloth;
        }

        public final void setPendency(Integer pendency) {
            this.pendency = pendency;
        }

    }

    /**
     * Called at the end of loadRecord, so until a record is loaded the button keeps the enabled
     * state it was created with. A pendency of 0 or null disables it.
     */
    private void updateWriteOffButton() {
        // The pendency can only be written off while it is still open
        writeOffButton.setEnabled((exception != null && exception.pendency != null && exception.pendency == 1));
        // Rebuilds the icon from the button's icon style after the enabled flag changes, then
        // repaints so the new state is drawn.
        writeOffButton.setIcon(ComponentFactory.iconFor(writeOffButton.getIconStyle(), ((char) 59511)));
        writeOffButton.repaint();
    }

    /**
     * Opens a TextEditPanel on press and does its work in that editor's back action. The entered
     * text is appended to the holder's description behind a timestamped separator. For example,
     * description "A" plus entered "B" becomes "A", a blank line, the "---- Editado em <date>
     * ----" line, a blank line, then "B". A null description is treated as "", so the result then
     * starts with the separator.
     */
    private Button2 createAddEvolutionButton() {
        Style style = StyleFactory.getInstance().getStyle("Button");
        style.setFgColor(ColorPalette.colorForestGreen);
        style.setBgColor(ColorPalette.colorForestGreen);
        style.setAlignment(4);
        Icon icon = IconFactory.createIcon(((char) 59205), style).scaled(100);
        Button2 retorno = new Button2("Adic. Evol.", icon);
        retorno.setTextPosition(2);
        retorno.getStyle().setAlignment(4);
        Style estiloTmp = retorno.getNormalStyle();
        estiloTmp.setBorderShape(Font.createRound(64, 0, 8));
        estiloTmp.setBgColor(ColorPalette.colorForestGreen);
        estiloTmp.setFgColor(Colors.white);
        estiloTmp = retorno.getPressedStyle();
        estiloTmp.setBorderShape(Font.createRound(64, 0, 8));
        estiloTmp.setBgColor(Colors.lightGray);
        estiloTmp.setFgColor(Colors.lightGray);
        estiloTmp = retorno.getDisabledStyle();
        estiloTmp.setBorderShape(Font.createRound(64, 0, 8));
        estiloTmp.setBgColor(Colors.lightGray);
        estiloTmp.setFgColor(Colors.lightGray);
        retorno.getStyle().setBackgroundType((byte) 2);
        retorno.getStyle().setMargin(0, 0, 0, 0);
        retorno.getStyle().setAlignment(4);

        retorno.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // The screen is read before editor.show(), so it is the screen that was current
                // before the editor opened, and showBack() returns to it.
                Screen screen;
                screen = Application.getInstance().getCurrentScreen();
                final TextEditPanel editor = new TextEditPanel(session, "Adicionar Texto", true, false, 1000);
                editor.show();
                String title = IwMobileApp.getInstance().localize("TT_Back");
                editor.setBackAction(new Action(title) {
                    @Override
                    public void actionPerformed(ActionEvent ae) {
                        int result = editor.getResult();
                        // -1 from the editor means no text was accepted. Nothing is saved and
                        // resultCode is kept, but the screen still goes back.
                        if (result != -1) {
                            try {
                                Date eventDate = new Date();
                                String dateText = IwMobileApp.getInstance().formatDateTime(eventDate);
                                String newDescription = exception.getDescription();
                                newDescription = (newDescription == null ? "" : newDescription) + "\n\n ---- Editado em " + dateText + " ---- \n\n" + editor.getEnteredText();
                                // The holder is updated before the save, so later evolutions
                                // append to this text.
                                exception.setDescription(newDescription);
                                // Only ID and DESCRIPTION are sent, plus the _NEWROW and _KEYNAME
                                // control fields, so no other column is part of this save.
                                Record param = new Record();
                                param.addField(new DataField("ID", "Long", exception.getId()));
                                param.addField(new DataField("DESCRIPTION", "String", newDescription));
                                param.addField(new DataField("_NEWROW", "Integer", Integer.valueOf(0)));
                                param.addField(new DataField("_KEYNAME", "String", "ID"));
                                RecordSet paramRS = new RecordSet();
                                paramRS.addRecord(param);
                                ComponentFactory.saveRecords(session, "CapClothException", paramRS);
                                MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Ocorrência atualizada ...");
                                // Keeps the visible field in step with what was just saved.
                                descriptionField.setText(newDescription);
                            } catch (Exception err) {
                                MessageBox.show(MessageType.ERROR, DialogOptions.OK, err.getMessage());
                            }
                            // Runs after the try block, so resultCode becomes 2 even when the save
                            // threw and only the error box was shown.
                            resultCode = 2;
                        }
                        screen.showBack();
                    }
                });
            }
        });
        return retorno;
    }

    /**
     * Styled like the other bar buttons, but it changes no state. It only runs the current
     * screen's back action.
     */
    private Button2 createBackButton() {
        Style style = StyleFactory.getInstance().getStyle("Button");
        style.setFgColor(ColorPalette.colorForestGreen);
        style.setBgColor(ColorPalette.colorForestGreen);
        style.setAlignment(4);
        Icon icon = IconFactory.createIcon(((char) 58820), style).scaled(100);
        Button2 retorno = new Button2("Voltar", icon);
        retorno.setTextPosition(2);
        retorno.getStyle().setAlignment(4);
        Style estiloTmp = retorno.getNormalStyle();
        estiloTmp.setBorderShape(Font.createRound(64, 0, 8));
        estiloTmp.setBgColor(ColorPalette.colorForestGreen);
        estiloTmp.setFgColor(Colors.white);
        estiloTmp = retorno.getPressedStyle();
        estiloTmp.setBorderShape(Font.createRound(64, 0, 8));
        estiloTmp.setBgColor(Colors.lightGray);
        estiloTmp.setFgColor(Colors.lightGray);
        estiloTmp = retorno.getDisabledStyle();
        estiloTmp.setBorderShape(Font.createRound(64, 0, 8));
        estiloTmp.setBgColor(Colors.lightGray);
        estiloTmp.setFgColor(Colors.lightGray);
        retorno.getStyle().setBackgroundType((byte) 2);
        retorno.getStyle().setMargin(0, 0, 0, 0);
        retorno.getStyle().setAlignment(4);
        retorno.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Fires the back action with a null event, the same way Confirm and write-off
                // leave the screen.
                Application.getInstance().getCurrentScreen().getBackAction().actionPerformed(null);
            }
        });
        return retorno;
    }

    /**
     * Confirm requires a selected classification and type. Pendency and description are copied as
     * they are.
     */
    private Button2 createConfirmButton() {
        Style style = StyleFactory.getInstance().getStyle("Button");
        style.setFgColor(ColorPalette.colorForestGreen);
        style.setBgColor(ColorPalette.colorForestGreen);
        style.setAlignment(4);
        Icon icon = IconFactory.createIcon(((char) 58086), style).scaled(100);
        Button2 retorno = new Button2("Confirmar", icon);
        retorno.setTextPosition(2);
        retorno.getStyle().setAlignment(4);
        Style estiloTmp = retorno.getNormalStyle();
        estiloTmp.setBorderShape(Font.createRound(64, 0, 8));
        estiloTmp.setBgColor(ColorPalette.colorForestGreen);
        estiloTmp.setFgColor(Colors.white);
        estiloTmp = retorno.getPressedStyle();
        estiloTmp.setBorderShape(Font.createRound(64, 0, 8));
        estiloTmp.setBgColor(Colors.lightGray);
        estiloTmp.setFgColor(Colors.lightGray);
        estiloTmp = retorno.getDisabledStyle();
        estiloTmp.setBorderShape(Font.createRound(64, 0, 8));
        estiloTmp.setBgColor(Colors.lightGray);
        estiloTmp.setFgColor(Colors.lightGray);
        retorno.getStyle().setBackgroundType((byte) 2);
        retorno.getStyle().setMargin(0, 0, 0, 0);
        retorno.getStyle().setAlignment(4);
        retorno.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // -1 is the key value for "nothing selected". The user sees a message and the
                // holder is left untouched.
                if (classificationField.getSelectedKey() == -1) {
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione a classificação para continuar ...");
                    return;
                }
                if (typeField.getSelectedKey() == -1) {
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione o tipo de ocorrência para continuar ...");
                    return;
                }
                // The cloth id comes from the constructor's record, not from the record given to
                // loadRecord, and the value must be a Long for this cast.
                exception.setIdCloth((Long) dataRecord.getField("ID").getValue());
                exception.setClassification(classificationField.getSelectedKey());
                exception.setExceptionType(typeField.getSelectedKey());
                exception.setPendency(pendencyField.getSelectedKey());
                exception.setDescription(descriptionField.getText());
                // Only the holder is filled here. Persisting the values is left to whoever reads
                // getException after the back action.
                resultCode = 1;
                Application.getInstance().getCurrentScreen().getBackAction().actionPerformed(null);
            }
        });
        return retorno;
    }

    /**
     * On confirmation, saves a write-off with the current time, PENDENCY 0 and a description built
     * from the text field's contents. The description gets a separator line and a note with the
     * session's user name.
     */
    private Button2 createWriteOffButton() {
        Style style = StyleFactory.getInstance().getStyle("Button");
        style.setFgColor(ColorPalette.colorForestGreen);
        style.setBgColor(ColorPalette.colorForestGreen);
        style.setAlignment(4);
        Icon icon = IconFactory.createIcon(((char) 59511), style).scaled(100);
        Button2 retorno = new Button2("Baixar Pend.", icon);
        retorno.setTextPosition(2);
        retorno.getStyle().setAlignment(4);
        Style estiloTmp = retorno.getNormalStyle();
        estiloTmp.setBorderShape(Font.createRound(64, 0, 8));
        estiloTmp.setBgColor(ColorPalette.colorForestGreen);
        estiloTmp.setFgColor(Colors.white);
        estiloTmp = retorno.getPressedStyle();
        estiloTmp.setBorderShape(Font.createRound(64, 0, 8));
        estiloTmp.setBgColor(Colors.lightGray);
        estiloTmp.setFgColor(Colors.lightGray);
        estiloTmp = retorno.getDisabledStyle();
        estiloTmp.setBorderShape(Font.createRound(64, 0, 8));
        estiloTmp.setBgColor(Colors.lightGray);
        estiloTmp.setFgColor(Colors.lightGray);
        retorno.getStyle().setBackgroundType((byte) 2);
        retorno.getStyle().setMargin(0, 0, 0, 0);
        retorno.getStyle().setAlignment(4);

        retorno.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Answering no returns without saving and without touching resultCode.
                if (!MessageBox.show(MessageType.CONFIRMATION, DialogOptions.YES_NO, "Confirma a baixa da pendência desta ocorrência ?")) {
                    return;
                }
                try {
                    // The same eventDate is stored in WRITEOFFPENDDATE and printed in the appended
                    // note, so the two always match.
                    Date eventDate = new Date();
                    String dateText = IwMobileApp.getInstance().formatDateTime(eventDate);
                    // Builds from the text field rather than the holder, so it uses whatever the
                    // field currently shows.
                    String newDescription = descriptionField.getText();
                    newDescription = (newDescription == null ? "" : newDescription) + "\n\n ---- Editado em " + dateText + " ---- \n\nBaixa de pendência registrada por " + session.getUserName();
                    Record param = new Record();
                    param.addField(new DataField("ID", "Long", exception.getId()));
                    param.addField(new DataField("WRITEOFFPENDDATE", "Date", eventDate));
                    param.addField(new DataField("PENDENCY", "Integer", Integer.valueOf(0)));
                    param.addField(new DataField("DESCRIPTION", "String", newDescription));
                    param.addField(new DataField("_NEWROW", "Integer", Integer.valueOf(0)));
                    param.addField(new DataField("_KEYNAME", "String", "ID"));
                    RecordSet paramRS = new RecordSet();
                    paramRS.addRecord(param);
                    ComponentFactory.saveRecords(session, "CapClothException", paramRS);
                    MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Ocorrência atualizada ...");
                    // resultCode is set and the screen left only after a successful save. On an
                    // exception the error is shown and the user stays on this screen.
                    resultCode = 2;
                    Application.getInstance().getCurrentScreen().getBackAction().actionPerformed(null);
                } catch (Exception err) {
                    MessageBox.show(MessageType.ERROR, DialogOptions.OK, err.getMessage());
                }
            }
        });
        return retorno;
    }

    /**
     * editMode is passed to every field widget and also chooses the button bar. The three lookups
     * use the key lists "K_CAP_CLOTH_EXCEPTION_CLASSIF", "K_CAP_CLOTH_EXCEPTION_TYPE" and
     * "K_GLB_YESNO".
     */
    public ClothExceptionPanel2(Session2 session, String caption, Record dataRecord, boolean editMode) {
        setTitle(caption);
        setTransitionIn(CommonTransitions.defaultTransition());
        setTransitionOut(CommonTransitions.defaultTransition());
        this.session = session;
        this.dataRecord = dataRecord;
        mainPanel = new Panel(BoxLayout.vertical());
        mainPanel.setScrollableY(true);
        mainPanel.setScrollableX(false);
        classificationField = fieldFactory.createDialog(session, "Classificação", "K_CAP_CLOTH_EXCEPTION_CLASSIF", editMode);
        typeField = fieldFactory.createDialog(session, "Tipo de Ocorrência", "K_CAP_CLOTH_EXCEPTION_TYPE", editMode);
        pendencyField = fieldFactory.createDialog(session, "Com Pendência", "K_GLB_YESNO", editMode);
        descriptionField = fieldFactory.createEditDialog("Descrição", editMode);
        classificationField.getStyle().setBackgroundType((byte) 2);
        classificationField.getStyle().setMargin(1, 1, 1, 1);
        typeField.getStyle().setBackgroundType((byte) 2);
        typeField.getStyle().setMargin(1, 1, 1, 1);
        pendencyField.getStyle().setBackgroundType((byte) 2);
        pendencyField.getStyle().setMargin(1, 1, 1, 1);
        descriptionField.getStyle().setBackgroundType((byte) 2);
        descriptionField.getStyle().setMargin(1, 1, 1, 1);

        // All four buttons are built in both modes because they are final fields. Only the set
        // chosen below is added to the layout.
        backButton = createBackButton();
        confirmButton = createConfirmButton();
        addEvolutionButton = createAddEvolutionButton();
        writeOffButton = createWriteOffButton();
        mainPanel.addComponent(classificationField);
        mainPanel.addComponent(typeField);
        mainPanel.addComponent(pendencyField);
        mainPanel.addComponent(descriptionField);

        // Bottom bar with a line on its top edge only
        Border border = Border.createLine(2, Colors.lightGray);
        // An empty border on the other three sides leaves the line only on the top edge.
        Border zero = Border.createEmpty();
        Panel bottomPanel = new Panel(new BorderLayout());
        bottomPanel.getStyle().setBorder(Border.createCompound(border, zero, zero, zero));
        bottomPanel.getStyle().setBackgroundType((byte) 2);
        bottomPanel.getStyle().setMargin(1, 0, 0, 0);
        Panel panelButtons;
        // In edit mode, the empty buttons at each end of the four-column grid act as spacers
        // around Confirm and Back. Type and pendency are preset to list positions 3 and 0, and
        // loadRecord overrides these only for values that are not null.
        if (editMode) {
            panelButtons = new Panel(new GridLayout(1, 4));
            panelButtons.add(new Button2(""));
            panelButtons.add(confirmButton);
            panelButtons.add(backButton);
            panelButtons.add(new Button2(""));
            typeField.setIndex(3);
            pendencyField.setIndex(0);
        } else {
            panelButtons = new Panel(new GridLayout(1, 3));
            panelButtons.add(addEvolutionButton);
            panelButtons.add(writeOffButton);
            panelButtons.add(backButton);
        }
        panelButtons.getStyle().setBackgroundType((byte) 2);
        panelButtons.getStyle().setMargin(1, 1, 0, 0);
        bottomPanel.addAt("Center", panelButtons);

        // The scrollable field column fills the centre and the button bar sits at the bottom.
        setLayout(new BorderLayout());
        addAt("Center", mainPanel);
        addAt("South", bottomPanel);
    }

    /**
     * Returns the live holder itself, so later loadRecord or Confirm calls change what the caller
     * already holds.
     */
    public ClothExceptionData getException() {
        return exception;
    }

    /**
     * -1 until one of the buttons changes it, 1 after Confirm, 2 after a save.
     */
    public int getResultCode() {
        return resultCode;
    }

    /**
     * Each field is looked up by name and cast to Long or Integer, so the record must carry those
     * types. ID and the four value fields are applied only when not null, which keeps earlier
     * holder values and widget presets. IDCloth is always copied, even when null.
     */
    public void loadRecord(Record data) {
        if (data.getField("ID").getValue() != null) {
            exception.setId((Long) data.getField("ID").getValue());
        }
        exception.setIdCloth((Long) data.getField("IDCloth").getValue());
        if (data.getField("Classification").getValue() != null) {
            exception.setClassification((Integer) data.getField("Classification").getValue());
            classificationField.setSelectedKey(exception.getClassification());
        }
        if (data.getField("ExceptionType").getValue() != null) {
            exception.setExceptionType((Integer) data.getField("ExceptionType").getValue());
            typeField.setSelectedKey(exception.getExceptionType());
        }
        if (data.getField("Pendency").getValue() != null) {
            exception.setPendency((Integer) data.getField("Pendency").getValue());
            pendencyField.setSelectedKey(exception.getPendency());
        }
        if (data.getField("Description").getValue() != null) {
            // Read through getString rather than a cast, unlike the other fields.
            exception.setDescription(data.getField("Description").getString());
            descriptionField.setText(exception.getDescription());
        }
        // Runs last so the button reflects the pendency just loaded. For example, a Pendency of 1
        // enables write-off, while 0 or a missing value leaves it disabled.
        updateWriteOffButton();
    }

}
