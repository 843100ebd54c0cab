package app.activity;

import events.ActionEvent;
import events.ActionListener;

/**
 * Forwards action events to SignDocumentWindow.downloadOriginalPdf with the window it was
 * created for.
 */
final class ChangeClickListener implements ActionListener
{
  private final SignDocumentWindow owner;

  private ChangeClickListener( SignDocumentWindow owner )
  {
    this.owner = owner;
  }

  public static ActionListener create( SignDocumentWindow owner )
  {
    return new ChangeClickListener( owner );
  }

  @Override
  public void actionPerformed( ActionEvent event )
  {
    SignDocumentWindow.downloadOriginalPdf( this.owner, event );
  }
}
