package app.admission;

/**
 * Passes every event, with the screen it was created for, to PinEntryScreen.access$400.
 */
final class ActionForwarder implements j1.b_2 {

  private final PinEntryScreen screen;

  private ActionForwarder(PinEntryScreen s) {
    screen = s;
  }

  public static j1.b_2 of(PinEntryScreen s) {
    return new ActionForwarder(s);
  }

  @Override
  public void g(j1.a_2 event) {
    PinEntryScreen.access$400(screen, event);
  }
}
