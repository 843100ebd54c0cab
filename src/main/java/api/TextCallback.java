// Receives one text result (a scanned code, a loaded note) or a failure text. Implementers name the
// handlers onSuccess/onFailure or onResult/onError; either pair answers calls made with the other.
// Also reached as api.ScanCallback.
package api;

public interface TextCallback {

    default void onSuccess(String result) { onResult(result); }

    default void onResult(String result) { onSuccess(result); }

    default void onFailure(String message) { onError(message); }

    default void onError(String message) { onFailure(message); }
}
