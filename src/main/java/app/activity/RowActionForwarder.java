package app.activity;

import api.Record;
import events.ActionEvent;
import events.ActionListener;

/**
 * Listener that hands each event, with the row fixed at creation, to
 * SignDocumentWindow.onSignedPdfChosen.
 */
final class RowActionForwarder implements ActionListener {
  private final SignDocumentWindow owner;
  private final Record row;

  private RowActionForwarder(SignDocumentWindow owner, Record row) {
    this.owner = owner;
    this.row = row;
  }

  public static ActionListener create(SignDocumentWindow owner, Record row) {
    return new RowActionForwarder(owner, row);
  }

  /**
   * Invoked when an event occurs.
   *
   * @param event event
   */
  @Override
  public void actionPerformed(ActionEvent event) {
    SignDocumentWindow.onSignedPdfChosen(this.owner, this.row, event);
  }
}
