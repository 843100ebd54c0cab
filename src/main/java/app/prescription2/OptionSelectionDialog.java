/*
 * Menu screen of icon buttons, each tied to one action on the parent ScheduleEditor: new, check
 * all, uncheck all, next, select same time, delete selected, delete all and restore. A blank
 * spacer and a close label come last. Each button gets its listener from a small factory that is
 * given this dialog. The static handle methods below run the matching ScheduleEditor call and then
 * dispose the dialog, while handleClose only disposes. The constructor first clears the active
 * service's database cache, ignoring any failure. The inner IconButton class fixes the size,
 * margins and label padding shared by the action buttons.
 */
package app.prescription2;

import api.Session2;
import app.admission.BaseScreen;
import app.model.ComponentFactory2;
import app.pdf.StyledButton;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import events.ActionEvent;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.Border;
import styles.Style;
import styles.StyleFactory;
import ui.Button;
import ui.Button2;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;

public class OptionSelectionDialog extends BaseScreen {

	private ComponentFactory2 componentFactory = new ComponentFactory2();   
	
	
    /**
     * Fixed size and margins applied to every IconButton's style; labelWidth is the size the icon
     * image is scaled to.
     */
    private final int buttonWidth=80;
    private final int buttonHeight=80;
    private final int marginX=5;
    private final int marginY=5;
    
    private final int labelWidth = 110;
    
    	private FormConfig selectedItems = null;
    	
    private Session2 context 			= null;
    
    /**
     * Target of every handle method except handleClose.
     */
    ScheduleEditor parentController = null;
    private ScheduleEditor.ScheduleItem pendingSelection = null;
    
    public OptionSelectionDialog(final Session2 context, ScheduleEditor parent) {
        super("Selecione uma Op\u00e7\u00e3o");
        this.context = context;
        this.parentController = parent;
        
        pendingSelection = null;
         
        // A single grid cell holds the button panel added at the end of the constructor.
        this.setLayout(new GridLayout(1,1));
        
        //{ Limpa o cache.
    		// Clears the cache.
    		try {
    			// Clearing the cache is best effort: any exception along this call chain is
    			// swallowed so the dialog still opens.
    			IwMobileApp.instance().getActiveService().getDatabase().getCache().clear();
    		}catch(Exception nex) {};
    		//}End clearing the cache.
    		
    		BoxLayout layoutFactory = BoxLayout.defaultLayout();
        Panel form = new Panel(layoutFactory);
        
        // Add order fixes the on-screen order; the blank Button2 separates the close label from
        // the action buttons.
        form.addItem(newButton());
        form.addItem(CheckAllButton());
        form.addItem(UncheckAllButton());
        form.addItem(next());
        form.addItem(this.selectSameTime());
        form.addItem(deleteSelected());
        form.addItem(deleteAll());
        form.addItem(this.restore());
        form.addItem(new Button2("    "));
        form.addItem(this.buttonClose());
        
        this.addComponent(form);
        
            
    }
    
  
    
    /**
     * Every builder below follows the same steps. It fetches the Button style, colours it, builds
     * the concrete button with its icon and sets the label. It then attaches that button's
     * listener and calls configureAction.
     */
    private IconButton newButton() {
    	
    		Style imageStyle = StyleFactory.getInstance().getStyle("Button");
    		imageStyle.setBackground(ColorPalette.colorDarkGreenAlt);
    		imageStyle.setForeground(ColorPalette.colorDarkGreenAlt);
        NewButton button = new NewButton(this, "Novo", IconFactory.iconOf('\ue145', imageStyle));
        button.setText("Novo");
        button.addListener(FormActionForwarder.create(this));
        // Resolves to the subclass override; the IconButton version throws instead of returning.
        button.configureAction();
	        
        return button;
    }
    
    private IconButton CheckAllButton() {
    	
	    	Style imageStyle = StyleFactory.getInstance().getStyle("Button");
	    	imageStyle.setBackground(ColorPalette.colorDarkGreenAlt);
	    	imageStyle.setForeground(ColorPalette.colorDarkGreenAlt);
	    CheckAllButton button = new CheckAllButton(this, "Marcar Todos", IconFactory.iconOf('\ue5ca', imageStyle));
	    button.setText("Marcar Todos");
	    button.addListener(ActionRelayListener.create(this));
	    button.configureAction();
	        
	    return button;
    }
    
    private IconButton deleteAll() {
    	
    	Style imageStyle = StyleFactory.getInstance().getStyle("Button");
    	imageStyle.setBackground(ColorPalette.colorDarkGreenAlt);
    	imageStyle.setForeground(ColorPalette.colorDarkGreenAlt);
	    DeleteAllButton button = new DeleteAllButton(this, "Excluir tudo", IconFactory.iconOf('\ue872', imageStyle));
	    button.setText("Excluir tudo");
	    button.addListener(ForwardingClickListener.create(this));
	    button.configureAction();
	        
	    return button;
    }
    
    private IconButton deleteSelected() {
		
		Style imageStyle = StyleFactory.getInstance().getStyle("Button");
		imageStyle.setBackground(ColorPalette.colorDarkGreenAlt);
		imageStyle.setForeground(ColorPalette.colorDarkGreenAlt);
	    DeleteSelectedButton button = new DeleteSelectedButton(this, "Excluir selecionados", IconFactory.iconOf('\ue872', imageStyle));
	    button.setText("Excluir selecionados");
	    button.addListener(ActionForwarder2.create(this));
	    button.configureAction();
	        
	    return button;
	}
    
    
    private IconButton next() {
    	
    	Style imageStyle = StyleFactory.getInstance().getStyle("Button");
    	imageStyle.setBackground(ColorPalette.colorDarkGreenAlt);
    	imageStyle.setForeground(ColorPalette.colorDarkGreenAlt);
	    NextButton button = new NextButton(this, "Pr\u00f3ximo", IconFactory.iconOf('\ue040', imageStyle));
	    button.setText("Pr\u00f3ximo");
	    button.addListener(ForwardingListener2.create(this));
	    button.configureAction();
	        
	    return button;
    }
    private IconButton restore() {
    	
    	Style imageStyle = StyleFactory.getInstance().getStyle("Button");
    	imageStyle.setBackground(ColorPalette.colorDarkGreenAlt);
    	imageStyle.setForeground(ColorPalette.colorDarkGreenAlt);
	    RestoreButton button = new RestoreButton(this, "Restaurar", IconFactory.iconOf('\ue8b3', imageStyle));
	    button.setText("Restaurar");
	    button.addListener(SaveDelegate.of(this));
	    button.configureAction();
	        
	    return button;
    }
    
    private IconButton selectSameTime() {
		
		Style imageStyle = StyleFactory.getInstance().getStyle("Button");
		imageStyle.setBackground(ColorPalette.colorDarkGreenAlt);
	    imageStyle.setForeground(ColorPalette.colorDarkGreenAlt);
		SelectSameTimeButton button = new SelectSameTimeButton(this, "Selecionar mesmo hor\u00e1rio", IconFactory.iconOf('\ue425', imageStyle));
		button.setText("Selecionar mesmo hor\u00e1rio");
		button.addListener(ButtonAction.create(this));
		button.configureAction();
	        
	    return button;
	}
	
	private IconButton UncheckAllButton() {
    	    
    	Style imageStyle = StyleFactory.getInstance().getStyle("Button");
    	imageStyle.setBackground(ColorPalette.colorDarkGreenAlt);
    	imageStyle.setForeground(ColorPalette.colorDarkGreenAlt);
	    UncheckAllButton button = new UncheckAllButton(this, "Desmarcar Todos", IconFactory.iconOf('\ue166', imageStyle));
	    button.setText("Desmarcar Todos");
	    button.addListener(DelegatingCommandListener.create(this));
	    button.configureAction();
	        
	    return button;
    }
	
	
   
    
    
    
  //*** Start - Close Button
     private Button buttonClose() {

     	// Close is a plain translated label rather than an IconButton, so it gets none of the icon
     	// sizing or padding.
     	Button button 		= componentFactory.createLabel(translate("TT_Close"));
         
         button.addListener(ForwardingListenerThree.create(this));    
         
         return button;
         
     }
   //*** End - Close Button

     //*** Start - Option handlers: run the chosen action on the parent, then close
     static void handleNew(OptionSelectionDialog dialog, ActionEvent event) {
         // Each handler calls the parent first and disposes afterwards, so if the parent call
         // throws, dispose is not reached and the dialog stays open.
         dialog.parentController.createNew();
         dialog.dispose();
     }

     static void handleCheckAll(OptionSelectionDialog dialog, ActionEvent event) {
         dialog.parentController.checkAll();
         dialog.dispose();
     }

     static void handleDeleteAll(OptionSelectionDialog dialog, ActionEvent event) {
         dialog.parentController.deleteAll();
         dialog.dispose();
     }

     static void handleDeleteSelected(OptionSelectionDialog dialog, ActionEvent event) {
         dialog.parentController.deleteSelected();
         dialog.dispose();
     }

     static void handleNext(OptionSelectionDialog dialog, ActionEvent event) {
         dialog.parentController.next();
         dialog.dispose();
     }

     static void handleRestore(OptionSelectionDialog dialog, ActionEvent event) {
         // Restore is the only parent call made with an argument; it always passes true.
         dialog.parentController.restore(true);
         dialog.dispose();
     }

     static void handleSelectSameTime(OptionSelectionDialog dialog, ActionEvent event) {
         dialog.parentController.selectSameTime();
         dialog.dispose();
     }

     static void handleUncheckAll(OptionSelectionDialog dialog, ActionEvent event) {
         dialog.parentController.uncheckAll();
         dialog.dispose();
     }

     static void handleClose(OptionSelectionDialog dialog, ActionEvent event) {
         // Close runs no parent action.
         dialog.dispose();
     }
     //*** End - Option handlers

     //*** Start - IconButton Class
     class IconButton extends StyledButton {
  	   
   	   /**
   	    * Pads the text with two spaces on each side and scales the icon to labelWidth. The style
   	    * then takes alignment 1, the 5/5 margins and the 80x80 size.
   	    */
   	   public IconButton(String text, Icon image) {
   		   super("  "+text+"  ", image.withSize(labelWidth));
   		   getStyle().setAlignment(1);
   		   getStyle().setSizeAndMargin(marginX, marginY, buttonWidth, buttonHeight);
   		   getStyle().setSpacing(Border.of(1,0));
   	   }
   	   
   	   /**
   	    * Padding is reapplied from the raw text, so when a builder calls setText after
   	    * construction the label is not padded twice: "Novo" shows as "  Novo  ".
   	    */
   	   @Override
   	   public void setText(String text){
   		   super.setText("  "+text+"  ");
   	   }
   	   
   	  // Every concrete button overrides this
   	  public void configureAction() {
		throw null;
	}
   }
     //*** End - IconButton Class
   
}
