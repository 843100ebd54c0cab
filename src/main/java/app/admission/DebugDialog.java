/*
 * Screen that switches the application's debug mode on or off and shows the name of the current or
 * last debug file plus a status line. The constructor builds the widgets, lays them out, then
 * reads the application state once to pick a status. Toggling the switch asks the application to
 * enable or disable debug and routes the outcome through updateStatus, which sets the colors and
 * texts of the two fields. Pressing the file field hands off to DebugCopyListener, which reads
 * debugText directly.
 */
package app.admission;

import app.model.DialogFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import java.util.StringTokenizer;

/**
 * Shows available application debug. 
 */
public class DebugDialog extends BaseScreen
{
	private DialogFactory.ToggleDialog debugToggle;
	/**
	 * Package-private so DebugCopyListener can read the displayed text when the field is pressed.
	 */
	DialogFactory.InputDialog debugText;
	private DialogFactory.InputDialog statusText;
   private ui.Button closeButton = null;
   private final app.model.DialogFactory builder = new app.model.DialogFactory();
   
   

   /* constantes de estado */
   private final  int              stateInProgress              = 0;
   private final  int              stateLastGenerated           = 1;
   private final  int              stateCleared                 = 2;
   private final  int              stateActivateError           = 3;
   private final  int              stateDeactivateError         = 4;

   /**
    * Returns the text after the last backslash by keeping the final token. Example:
    * "logs\run\d.txt" gives "d.txt"; empty tokens are skipped, so "logs\run\" gives "run"; an
    * empty string or one made only of backslashes gives "".
    */
   private String lastPathSegment(final String str)
   {
	   String ret = "";
	   String name;
	   final StringTokenizer st = new StringTokenizer(str, "\\");
	   
	   while ( st.hasMoreTokens() )
	   {
		   name = st.nextToken();
		    
		   ret = name;
	   }

	   return ret;
   }
   
   private ui.Button createCloseButton()
   {
      final ui.Button button = new ui.Button(translate("TT_Close"));
      button.addActionListener(new events.ActionListener() {
          @Override
          public void actionPerformed(final events.ActionEvent event)
          {
             setVisible(false);
             dispose();
          }
      });
       return button;
   }

   private void buildContent()
   {
      setLayout(new layouts.BoxLayout(2));
      add(debugToggle);
      add(new ui.Button2(" "));
      final ui.Component pad = new ui.Button2("(Pressione para copiar)");
      pad.getStyle().setFont(ui.Font.create(64, 1, 8));  
      pad.getStyle().setFgColor(graphics.Colors.gray);
      pad.getStyle().setAlignment(0);
      pad.getStyle().setMarginUnit((byte) 2);
      pad.getStyle().setMarginTop(0);
      pad.getStyle().setMarginBottom(0);
      debugText.getStyle().setMarginUnit((byte) 2);
      debugText.getStyle().setMarginBottom(0);
      final ui.Panel pnl = new ui.Panel(layouts.BoxLayout.create());
      final ui.Panel border = layouts.BorderLayout.createPanel(null, pad, null);
      pnl.addComponent(debugText);
      pnl.addComponent(border);
      add(pnl);
      add(statusText);
      add(new ui.Button2(" "));
      add(closeButton);
   }

   private void refreshState()
   {
      final com.iw.mobile.IwMobileApp app = com.iw.mobile.IwMobileApp.getInstance();
      // Active debug means a file is being written; otherwise an empty debug path means there is
      // no file to show, and any other path is the last finished one.
      if ( app.isDebugEnabled() )
      {
    	  updateStatus(stateInProgress);
      }
      else {
    	  if ( "".equals(app.getDebugPath()) )
    		  updateStatus(stateCleared);
    	  else
    		  updateStatus(stateLastGenerated);
      }
   }
   
   private void buildControls()
   {
	   this.closeButton = this.createCloseButton();
	   // The label follows the current application state; the same literals, trailing spaces
	   // included, are reused in toggleDebug.
	   final String title = com.iw.mobile.IwMobileApp.getInstance().isDebugEnabled() ? "Debug Ligado       " : "Debug Desligado";
	   // Starts checked when debug is already on, so the switch matches the state that
	   // refreshState reports.
	   this.debugToggle = this.builder.buildToggleDialog(title, true, com.iw.mobile.IwMobileApp.getInstance().isDebugEnabled(), false);
	   this.debugToggle.getToggle().addActionListener(new events.ActionListener() {
          @Override
          public void actionPerformed(final events.ActionEvent event)
          {
             toggleDebug();
          }
       });
	   this.debugToggle.getToggle().getStyle().setMarginUnit((byte) 2);
	   this.debugToggle.getToggle().getStyle().setMarginLeft(10);
	   this.debugText = this.builder.createInputDialogWithAction("Debug", false, false, false, null);
	   // Pressing the file field triggers DebugCopyListener, which copies whatever updateStatus
	   // last wrote there.
	   this.debugText.getInput().addPressListener(DebugCopyListener.create(this));
	   this.statusText = this.builder.createInputDialogWithAction("Status", false, false, false, null);
   }   
   
   
   private void toggleDebug()
   {
	   String title;
	   // The checked state read here decides the request: checked enables debug, unchecked
	   // disables it.
	   if (this.debugToggle.isChecked())
	   {
		   try
		   {
			   com.iw.mobile.IwMobileApp.getInstance().enableDebug();
			   updateStatus(stateInProgress);
		   }
		   catch (Exception e)
		   {
			   updateStatus(stateActivateError);
			   // A failed enable turns the switch back off so it does not show debug as active; a
			   // failed disable below leaves the switch as the user set it.
			   this.debugToggle.turnOff();
               MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
		   }
	   }
	   else
	   {
		   try
		   {
			   com.iw.mobile.IwMobileApp.getInstance().disableDebug();
			   updateStatus(stateLastGenerated);
		   }
		   catch (Exception e)
		   {
			   updateStatus(stateDeactivateError);
               MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
		   }
	   }
	   // The label is taken from the application, not from the switch, so after a failure it still
	   // names the real state.
	   title = com.iw.mobile.IwMobileApp.getInstance().isDebugEnabled() ? "Debug Ligado       " : "Debug Desligado";
       this.debugToggle.setText(title);
   }

   private void updateStatus(final int state)
   {
	   // The cleared state empties both fields without touching colors, so they keep whatever
	   // color the previous state set.
	   switch (state)
	   {
	   case stateLastGenerated:
		   this.debugText.getInput().getStyle().setFgColor(com.iw.mobile.ColorPalette.colorForestGreen);
		   this.statusText.getInput().getStyle().setFgColor(com.iw.mobile.ColorPalette.colorForestGreen);
		   // Shows just the file name via lastPathSegment; green marks a finished file, while red
		   // in the next case marks one still being written.
		   this.debugText.setText(lastPathSegment(com.iw.mobile.IwMobileApp.getInstance().getDebugPath()));
		   this.statusText.setText("Último debug gerado");
		   break;
	   case stateInProgress:
		   this.debugText.getInput().getStyle().setFgColor(com.iw.mobile.ColorPalette.colorRed);
		   this.statusText.getInput().getStyle().setFgColor(com.iw.mobile.ColorPalette.colorRed);
		   this.debugText.setText(lastPathSegment(com.iw.mobile.IwMobileApp.getInstance().getDebugPath()));
		   this.statusText.setText("Em Andamento");
		   break;
	   case stateCleared:
		   this.debugText.setText("");
		   this.statusText.setText("");
		   break;
	   case stateActivateError:
		   this.debugText.getInput().getStyle().setFgColor(com.iw.mobile.ColorPalette.colorRed);
		   this.statusText.getInput().getStyle().setFgColor(com.iw.mobile.ColorPalette.colorRed);
		   this.debugText.setText("Erro na ativação do debug");
		   this.statusText.setText("Erro: Debug não ativado");
		   break;
	   case stateDeactivateError:
		   this.debugText.getInput().getStyle().setFgColor(com.iw.mobile.ColorPalette.colorRed);
		   this.statusText.getInput().getStyle().setFgColor(com.iw.mobile.ColorPalette.colorRed);
		   this.debugText.setText("Erro na desativação do debug");
		   this.statusText.setText("Erro: Debug não desativado");
		   break;
	   }
   }


   public DebugDialog()
   {
      this.setTitle(translate("TT_Remote_Debug"));

      // Order matters: buildContent adds the fields that buildControls creates, and refreshState
      // writes into debugText and statusText, so each step needs the one before it done.
      buildControls();
      buildContent();
      refreshState();
   }

}
