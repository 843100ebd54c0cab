package app.media;

/**
 * The process-wide state that AppContext holds (AppContext.getInstance); nothing reads a member of it.
 */
public class AppState {
}
