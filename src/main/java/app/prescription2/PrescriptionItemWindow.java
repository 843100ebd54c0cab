/*
 * Shows a one-column menu of actions for a single prescription item. The constructor decides which
 * buttons appear from the form's edition setting, the item's saved state and the user's rights.
 * Each button's click listener comes from a factory that receives this window. The static handlers
 * take the window as an argument, act on its prescription form and parent panel, and close it when
 * their action completes. Handlers that stop on a refused dialog or a message leave the window
 * open.
 */
package app.prescription2;

import java.util.Iterator;

import app.admission.BaseScreen;
import app.model.ComponentFactory2;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.StyledButton;
import api.Record;
import api.Session2;
import ui.Button;
import ui.Button2;
import ui.Action;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import events.ActionEvent;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.Border;
import styles.Style;
import styles.StyleFactory;
import graphics.Colors;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import com.iw.mobile.SecurityCache;

public class PrescriptionItemWindow extends BaseScreen {

    
    private ComponentFactory2 buttonFactory = new ComponentFactory2();
    
    private final int buttonWidth = 80;
    private final int buttonHeight = 80;
    private final int paddingX =5;
    private final int paddingY =5;
    private final int maxWidth =110;
    
    /**
     * Read by the static handlers through the window passed to them.
     */
    Session2 context ;
    PrescriptionPanel3 parentWindow ;
    FormConfig prescriptionForm;
    PrescriptionSummaryPanel2 item;


    public PrescriptionItemWindow(Session2 context, PrescriptionPanel3  parentWindow,FormConfig prescriptionForm,PrescriptionSummaryPanel2  item) {

        super("Item: "+item.getItemNumber());



        this.context =context;
        this.parentWindow =parentWindow;
        this.prescriptionForm =prescriptionForm;
        this.item=item;
        this.setLayout(new GridLayout(1,1));


        boolean hasResponse = false;
        boolean isEditable  = false;

    	boolean isAdmin = false;
		// Any failure while resolving the current user leaves isAdmin false.
		try{
	        isAdmin =IwMobileApp.getInstance().getActiveService().getSession().getUser().isAdmin();
		}catch(Exception ex){
		}
          
        // The response-edit button appears for admins, or when the security level of the
        // IWMobile_Block_Presc_Edit_Resp key is exactly 1.
        hasResponse =isAdmin || ((SecurityCache.getSecLevel("IWMobile_Block_Presc_Edit_Resp")==1));
        // Editing in place is allowed only for a saved item whose getUserId value is 0, 3 or 4.
        // When the form has editions, all other items get the change button instead.
        if (item.getItem().isPersisted() 
        		&& ((item.getItem().getUserId()==0)
        				||	((item.getItem().getUserId()==3))
        				||	((item.getItem().getUserId()==4))
        			)
        	){
        	isEditable = true;
        }

        Panel mainPanel = new Panel(BoxLayout.createDefault());

        // With editions, the menu holds edit or change, plus suspend; without editions, edit is
        // always offered. Delete, the optional response edit, a blank spacer button and close
        // follow in that order.
        if( prescriptionForm.hasEditions()){
        	if(isEditable)
        		mainPanel.addComponent(this.createEditButton(true));
        	else
        		mainPanel.addComponent(this.createChangeButton(true));
        	mainPanel.addComponent(this.createSuspendButton(true));
        }else{
        	mainPanel.addComponent(this.createEditButton(true));
        }
    
        mainPanel.addComponent( this.createDeleteButton(true));
        if (hasResponse){
            mainPanel.addComponent(this.createEditResponseButton(true));
        }
        mainPanel.addComponent(new Button2(" ") );
        mainPanel.addComponent(this.createCloseButton());

        this.add(mainPanel);

        

    }

    /**
     * When enabled is false the icon and label turn light gray and the button is hidden; the
     * constructor always passes true.
     */
    private ItemButton createEditButton(boolean enabled) {


        Style iconStyle = StyleFactory.getInstance().getStyle("Button");
        if (enabled) {
            iconStyle.setBackground(ColorPalette.colorDarkGreenAlt);
            iconStyle.setForeground(ColorPalette.colorDarkGreenAlt);
        }
        else {
            iconStyle.setBackground(Colors.lightGray);
            iconStyle.setForeground(Colors.lightGray);
        }
        Icon buttonIcon = IconFactory.createIcon('\uE3C9', iconStyle);


        ItemButton button = new ItemButton(" Editar ", buttonIcon);
        button.addClickListener(RefreshDelegate.of(this));
        button.getStyle().setForeground(((enabled) ? Colors.black : Colors.lightGray));
        button.setVisible(enabled);
        return button;
    }
    private Button createCloseButton(){

        // The label text comes from the TT_Close translation key.
        Button button = this.buttonFactory.createLabel(this.translate("TT_Close"));
        button.addClickListener(UpdateActionListener.create(this));
        return button;
    }
    private ItemButton createChangeButton(boolean enabled) {


        Style iconStyle = StyleFactory.getInstance().getStyle("Button");
        if (enabled) {
            iconStyle.setBackground(ColorPalette.colorDarkGreenAlt);
            iconStyle.setForeground(ColorPalette.colorDarkGreenAlt);
        }
        else {
            iconStyle.setBackground(Colors.lightGray);
            iconStyle.setForeground(Colors.lightGray);
        }
        Icon buttonIcon = IconFactory.createIcon('\uE3C9', iconStyle);


        ItemButton button = new ItemButton(" Alterar ", buttonIcon);
        button.addClickListener(CloseForwarder.create(this));
        button.getStyle().setForeground(((enabled) ? Colors.black : Colors.lightGray));
        button.setVisible(enabled);
        return button;
    }
    private ItemButton createDeleteButton(boolean enabled) {


        Style iconStyle = StyleFactory.getInstance().getStyle("Button");
        if (enabled) {
            iconStyle.setBackground(ColorPalette.colorDarkGreenAlt);
            iconStyle.setForeground(ColorPalette.colorDarkGreenAlt);
        }
        else {
            iconStyle.setBackground(Colors.lightGray);
            iconStyle.setForeground(Colors.lightGray);
        }
        Icon buttonIcon = IconFactory.createIcon('\uE872', iconStyle);


        ItemButton button = new ItemButton(" Excluir ", buttonIcon);
        button.addClickListener(QueryActionListener.create(this));
        button.getStyle().setForeground(((enabled) ? Colors.black : Colors.lightGray));
        button.setVisible(enabled);
        return button;
    }
    private Button createEditResponseButton(boolean enabled) {


        Style iconStyle = StyleFactory.getInstance().getStyle("Button");
        if (enabled) {
            iconStyle.setBackground(ColorPalette.colorDarkGreenAlt);
            iconStyle.setForeground(ColorPalette.colorDarkGreenAlt);
        }
        else {
            iconStyle.setBackground(Colors.lightGray);
            iconStyle.setForeground(Colors.lightGray);
        }
        Icon buttonIcon = IconFactory.createIcon('\uE578', iconStyle);


        ItemButton  button = new ItemButton(" Editar Resp.", buttonIcon);
        button.addClickListener(ProcedureListener.create(this));
        button.getStyle().setForeground(((enabled) ? Colors.black : Colors.lightGray));
        button.setVisible(enabled);
        return  button;
    }
    private ItemButton createSuspendButton(boolean enabled) {


        Style iconStyle = StyleFactory.getInstance().getStyle("Button");
        if (enabled) {
            iconStyle.setBackground(ColorPalette.colorDarkGreenAlt);
            iconStyle.setForeground(ColorPalette.colorDarkGreenAlt);
        }
        else {
            iconStyle.setBackground(Colors.lightGray);
            iconStyle.setForeground(Colors.lightGray);
        }
        Icon buttonIcon = IconFactory.createIcon('\uE047', iconStyle);


        ItemButton  button = new ItemButton( " Suspender ", buttonIcon);
        button.addClickListener(ClickForwarder.create(this));
        button.getStyle().setForeground(((enabled) ? Colors.black : Colors.lightGray));
        button.setVisible(enabled);
        return  button;
    }

    /**
     * Opens the item in the parent panel with a back action that closes this window; the window
     * stays open until back is used.
     */
    static void handleEdit(PrescriptionItemWindow window, ActionEvent event) {
        String backLabel = window.translate("TT_Back");
        Action backCommand = new Action(backLabel) {
            @Override
            public void onClick(ActionEvent e) {
                window.closeWindow();
            }
        };
        window.parentWindow.showItem(window.prescriptionForm, window.item.getItem(), backCommand);
    }

    static void handleClose(PrescriptionItemWindow window, ActionEvent event) {
        window.closeWindow();
    }

    /**
     * Opens the justification dialog with code 3, read-only when the item is, and changes nothing
     * if the dialog is not accepted. Otherwise a changed copy built from the selection is flagged
     * as changed and the list is refreshed. That copy, not the original item, is then shown with a
     * back action that closes this window.
     */
    static void handleChange(PrescriptionItemWindow window, ActionEvent event) {
        boolean readOnly = window.item.isReadOnly();
        PrescriptionJustificationDialog dialog = new PrescriptionJustificationDialog(window.context, window.prescriptionForm, 3, readOnly);
        dialog.show(0, 0, 0, 0);
        if (!dialog.isAccepted()) {
            return;
        }
        FormConfig.MedicationGroup changed = window.prescriptionForm.createChange(window.item.getItem(), dialog.getSelection());
        changed.setChanged(true);
        window.parentWindow.refreshList();
        String backLabel = window.translate("TT_Back");
        Action backCommand = new Action(backLabel) {
            @Override
            public void onClick(ActionEvent e) {
                window.closeWindow();
            }
        };
        window.parentWindow.showItem(window.prescriptionForm, changed, backCommand);
    }

    /**
     * An unsaved item inside an active prescription is removed from the prescription; the list
     * reloads and the window closes only if that removal returns true, otherwise the window stays
     * open. Any other item is removed from the form, the list is refreshed and the window closes.
     */
    static void handleDelete(PrescriptionItemWindow window, ActionEvent event) {
        if (window.prescriptionForm.getActivePrescription() != null && !window.item.getItem().isPersisted()) {
            if (window.prescriptionForm.removeFromPrescription(window.item.getItem())) {
                window.parentWindow.reload(null);
                window.closeWindow();
            }
        } else {
            window.prescriptionForm.removeItem(window.item.getItem());
            window.parentWindow.refreshList();
            window.closeWindow();
        }
    }

    /**
     * Two checks run before the responsibility editor opens. With editions, any saved row whose
     * EDITIONTYPE is below 3 shows message 6806; without editions, an unsaved first row shows
     * message 6372. Either check returns with the window still open. After the editor the window
     * closes whether or not it was confirmed; items reload and the list refreshes only on confirm.
     */
    static void handleEditions(PrescriptionItemWindow window, ActionEvent event) {
        boolean hasOpenEdition = false;
        if (window.prescriptionForm.hasEditions()) {
            // a saved row whose edition type is below 3 blocks a new edition
            for (Iterator<Record> iterator = window.item.getItem().getItems().rows.iterator(); iterator.hasNext();) {
                Record record = iterator.next();
                Long id = (Long) record.getField("ID").getRawValue();
                Integer editionType = (Integer) record.getField("EDITIONTYPE").getRawValue();
                if (record.getField("ID").getRawValue() != null && editionType.intValue() < 3) {
                    hasOpenEdition = true;
                    break;
                }
            }
        } else if (window.item.getItem().getItems().rows.get(0).getField("ID").getRawValue() == null) {
            MessageBox.showCode(MessageType.INFORMATION, DialogOptions.OK, 6372);
            return;
        }
        if (hasOpenEdition) {
            MessageBox.showCode(MessageType.INFORMATION, DialogOptions.OK, 6806);
            return;
        }
        PrescriptionResponsibilityEditor dialog = new PrescriptionResponsibilityEditor(window.context, window.prescriptionForm, window.item.getItem());
        dialog.show(0, 0, 0, 0);
        if (dialog.isConfirmed()) {
            window.prescriptionForm.reloadItems();
            window.parentWindow.refreshList();
        }
        window.closeWindow();
    }

    /**
     * Same dialog flow as a change but with code 1; an accepted selection updates the item in
     * place, refreshes the list and closes the window.
     */
    static void handleSuspend(PrescriptionItemWindow window, ActionEvent event) {
        boolean readOnly = window.item.isReadOnly();
        PrescriptionJustificationDialog dialog = new PrescriptionJustificationDialog(window.context, window.prescriptionForm, 1, readOnly);
        dialog.show(0, 0, 0, 0);
        if (!dialog.isAccepted()) {
            return;
        }
        window.prescriptionForm.updateItem(window.item.getItem(), dialog.getSelection());
        window.parentWindow.refreshList();
        window.closeWindow();
    }




    /**
     * Inner class so it can read the window's size constants: the icon is scaled to maxWidth 110,
     * and setInsets gets 5, 5, 80, 80 in the order paddingY, paddingX, buttonWidth, buttonHeight.
     */
    class ItemButton extends StyledButton{


        public ItemButton(String label, Icon icon){
        	 // The label gains two leading spaces on top of those already in the callers' strings,
        	 // e.g. ' Editar ' becomes '   Editar '.
        	 super("  "+label, icon.withSize(maxWidth));
            this.getStyle().setTextPosition(1);
            this.getStyle().setInsets(paddingY,paddingX,buttonWidth,buttonHeight);
            this.getStyle().setSpacing(Border.createPadding(1, 0));
           

        }

        /**
         * Text set later gets a single leading space instead.
         */
        @Override
        public void setText(String text){

            super.setText(" "+text);

        }


    }

}
