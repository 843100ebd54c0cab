package app.admission;

final class ShowListener implements events.ActionListener {

  /**
   * A single shared instance. It holds no state, and every event goes to BaseScreen.onCloseAction.
   */
  private static final ShowListener listener = new ShowListener();

  public static events.ActionListener instance() {
    return listener;
  }

  @Override
  public void actionPerformed(events.ActionEvent event) {
    BaseScreen.onCloseAction(event);
  }

  private ShowListener() {
  }
}
