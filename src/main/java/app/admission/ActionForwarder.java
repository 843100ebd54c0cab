package app.admission;

/**
 * Passes every event, with the screen it was created for, to PinEntryScreen.onConfirm.
 */
final class ActionForwarder implements events.ActionListener {

  private final PinEntryScreen screen;

  private ActionForwarder(PinEntryScreen s) {
    screen = s;
  }

  public static events.ActionListener of(PinEntryScreen s) {
    return new ActionForwarder(s);
  }

  @Override
  public void actionPerformed(events.ActionEvent event) {
    PinEntryScreen.onConfirm(screen, event);
  }
}
