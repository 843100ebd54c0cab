/*
 * Receives one result as a long plus an ApiException<Boolean>.
 */
package app.callbacks;

import async.ApiException;

public interface ResultCallback {
    void onResult(final long adapter, final ApiException<Boolean> callback);
}
