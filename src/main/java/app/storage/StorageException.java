// A failure of the device storage.
package app.storage;

/** A failure of the device storage (reading, writing or clearing the app's stored data). */
public class StorageException extends RuntimeException {
	public StorageException(String message) {
		super(message);
	}

	public StorageException(String message, Throwable cause) {
		super(message, cause);
	}
}
