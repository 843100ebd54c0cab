/*
 * Runnable that, when run, prints a trace of the display call to standard output and then passes
 * the stored text to the stored Application's display method.
 */
package app.evolution;

import ui.Application;

class DisplayExecuteTask implements Runnable
{
   final ui.Application.Execute owner;
   final String text;
   final Application application;

   DisplayExecuteTask( ui.Application.Execute owner, String text, Application application )
   {
      this.owner = owner;
      this.text = text;
      this.application = application;
   }

   @Override
   public void run()
   {
      System.out.println( "display.execute(" + text + ") was called\n" );
      application.display( text );
   }
}
