package app.activity;

import events.ActionEvent;
import events.ActionListener;

/**
 * Forwards action events to SignDocumentWindow.viewSignedPdf with the window it was created
 * for.
 */
final class RefreshClickListener implements ActionListener
{
  private final SignDocumentWindow owner;

  private RefreshClickListener( SignDocumentWindow owner )
  {
    this.owner = owner;
  }

  public static ActionListener create( SignDocumentWindow owner )
  {
    return new RefreshClickListener( owner );
  }

  @Override
  public void actionPerformed( ActionEvent event )
  {
    SignDocumentWindow.viewSignedPdf( this.owner, event );
  }
}
