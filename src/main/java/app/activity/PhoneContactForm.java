/*
 * Collects a phone type and a phone number in a small dialog and reports whether the user
 * confirmed them. The constructor stores the session and the initial values, then builds a
 * selector, a text input and two buttons, lays them out and preloads the initial values. The
 * selector's options are the cached session constants whose text starts with "tel". Confirm checks
 * both inputs, copies them into phoneType and phoneNumber, sets result to 1 and closes; cancel
 * sets result to 0. Callers read getResult, getPhoneType and getPhoneNumber once the dialog is
 * closed.
 */
package app.activity;

import api.Session2;
import app.admission.BaseScreen;
import app.model.CacheManager;
import app.model.DialogFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import ui.Button;
import ui.Panel;
import events.ActionEvent;
import events.ActionListener;
import layouts.FlowLayout;
import layouts.BoxLayout;
import java.util.HashMap;
import java.util.Set;

public class PhoneContactForm extends BaseScreen{
    /**
     * 0 means cancelled or closed without confirming, and 1 means confirmed; it stays 0 until
     * confirm passes its check.
     */
    private int result = 0;

    /**
     * Field initializers run before the constructor body, so the builder already exists when
     * createFields uses it.
     */
    private DialogFactory builder = new DialogFactory();
   
    private DialogFactory.MapSelectDialog phoneField; //Phone
    private DialogFactory.InputDialog phoneNumberField; //Phone Number
    
    Button confirmButton;
    
    Button cancelButton;


    public PhoneContactForm(Session2 context, String title, Integer phoneType, String phoneNumber) {

        setTitle(title);

        // context must be set before createFields, because loadPhoneTypes reads the cached
        // constants through it.
        this.context = context;
        this.phoneType = phoneType;
        this.phoneNumber = phoneNumber;

        // Order matters: the fields and buttons must exist before buildLayout adds them and before
        // fillValues writes into them.
        createFields();
        buildLayout();
        fillValues();
    }

    private Button createCancelButton() {
        Button button = new Button(translate("TT_Cancel"));
        
        button.addActionListener(
                    new ActionListener() {
                        @Override
                        public void actionPerformed(final ActionEvent event) {
                            result = 0;
                            close();
                }
            }
        );
        
        return button;
    }

    private Button createConfirmButton() {
        Button button = new Button(translate("TT_Confirm"));
        
        button.addActionListener(
                    new ActionListener() {
                        @Override
                        public void actionPerformed(final ActionEvent event) {
                            // A blank or whitespace-only number, or a selector with nothing chosen
                            // (index below 0), leaves the dialog open with a notice and result
                            // unchanged.
                            if (phoneNumberField.getText().trim().equals("") || phoneField.getIndex() < 0){
                                MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Preencha os campos telefone e nº de telefone.");
                            }
                            else{
                                result = 1;
                                // The stored phone type is the selector's index, which is the same
                                // form fillValues expects when it preloads the selector.
                                setPhoneType(phoneField.getIndex());
                                setPhoneNumber(phoneNumberField.getText());
                                close();
                            }
                }
            }
        );
        
        return button;
    }

    /**
     * Any failure is shown to the user in an error box and yields an empty map, leaving the
     * selector with no options. Examples are a constant whose text is null, or a key that is not
     * an Integer.
     */
    private HashMap loadPhoneTypes() { 
    try{
            HashMap typesList = new HashMap();
            //Load all types
            HashMap phoneTypes = CacheManager.getConstants(context, "K_GLB_COMM_TYPE", true);
            
            for (Integer type : (Set<Integer>) phoneTypes.keySet()) {
                String value = (String) phoneTypes.get(type);
                // This is a case-insensitive prefix test: "Telefone" and "TEL" are kept, and
                // "Email" is dropped.
                if (value.toLowerCase().startsWith("tel")) {
                    typesList.put(type, value);
                }
            }
            return typesList;
        }
        catch(Exception ex){
            MessageBox.show(
                    MessageType.ERROR,
                    DialogOptions.OK,
                   ex.getMessage()
                );
        }        
        
        return new HashMap();
    }
    
    private void buildLayout(){
        Panel buttonsPanel = new Panel(new FlowLayout());
        buttonsPanel.add(confirmButton);
        buttonsPanel.add(cancelButton);
        
        this.getContentPane().setLayout(new BoxLayout(2));
        this.getContentPane().add(phoneField);
        this.getContentPane().add(phoneNumberField);
        this.getContentPane().add(buttonsPanel);
    }
    
    private void fillValues(){
        // Null initial values leave the inputs as they were created.
        if(this.getPhoneType() != null){
            this.phoneField.setIndex(this.getPhoneType());
        }
        
        if(this.getPhoneNumber() != null){
            this.phoneNumberField.setText(this.getPhoneNumber());
        }
    }
    
    private void createFields(){
        HashMap phoneTypes = loadPhoneTypes();
        //fields
        phoneNumberField = builder.createTextInputDialog( "N\u00ba do Telefone", true, true, true, null);
        phoneField = builder.createMapSelectDialog("Telefone", phoneTypes, true);
        
        confirmButton = createConfirmButton();
        cancelButton = createCancelButton();
    }
    
    public String getPhoneNumber(){
        return phoneNumber;
    }
    
    public Integer getPhoneType(){
        return phoneType;
    }
    
    public int getResult() {
        return result;
    }
    
    public void setPhoneNumber(String phoneNumber){
        this.phoneNumber = phoneNumber;
    }
    
    public void setPhoneType(Integer phoneType){
        this.phoneType = phoneType;
    }
    
    /**
     * These fields have no initializers, so the values the constructor assigns to them are not
     * overwritten.
     */
    private String phoneNumber;
    private Integer phoneType;
    private Session2 context;
}
