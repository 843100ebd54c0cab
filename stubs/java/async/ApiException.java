package async;

/**
 * Framework layer: a result that arrives later, or the error in its place (Codename One's util.AsyncResource,
 * which it is); app.callbacks.ResultCallback hands one on.
 */
public class ApiException<T> extends com.codename1.util.AsyncResource<T> {
}
