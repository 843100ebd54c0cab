// Receives the outcome of an asynchronous service call (api.Constants.executeAsync): onSuccess with the
// reply, or the failure. Implementers name the failure handler onError, onFailure or (obfuscated) a; the
// transport calls onError, and each name hands on to the next until the implemented one answers.
// Also reached as api.ResponseCallback.
package api;

public interface ServiceCallback<T> {

    void onSuccess(T result);

    default void onError(ServiceError error) { onFailure(error); }

    default void onFailure(ServiceError error) { a(error); }

    default void a(ServiceError error) { }
}
