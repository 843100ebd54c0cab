package app.admission;

/**
 * Passes every event, with the screen it was created for, to TeamSchedulePage.access$600.
 */
final class ClickForwarder implements j1.b_2 {

  private final TeamSchedulePage screen;

  private ClickForwarder(TeamSchedulePage s) {
    screen = s;
  }

  public static j1.b_2 of(TeamSchedulePage s) {
    return new ClickForwarder(s);
  }

  @Override
  public void g(j1.a_2 event) {
    TeamSchedulePage.access$600(screen, event);
  }
}
