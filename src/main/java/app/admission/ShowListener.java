package app.admission;

final class ShowListener implements j1.b_2 {

  /**
   * A single shared instance. It holds no state, and every event goes to BaseScreen.access$300.
   */
  private static final ShowListener listener = new ShowListener();

  public static j1.b_2 instance() {
    return listener;
  }

  @Override
  public void g(j1.a_2 event) {
    BaseScreen.access$300(event);
  }

  private ShowListener() {
  }
}
