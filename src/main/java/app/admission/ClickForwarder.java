package app.admission;

/**
 * Passes every event, with the screen it was created for, to TeamSchedulePage.showReversal.
 */
final class ClickForwarder implements events.ActionListener {

  private final TeamSchedulePage screen;

  private ClickForwarder(TeamSchedulePage s) {
    screen = s;
  }

  public static events.ActionListener of(TeamSchedulePage s) {
    return new ClickForwarder(s);
  }

  @Override
  public void actionPerformed(events.ActionEvent event) {
    screen.showReversal();
  }
}
