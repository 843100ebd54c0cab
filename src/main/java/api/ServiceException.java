// A failed service call: carries the ServiceError whose rows say what went wrong. Also reached as
// api.ApiException. getErrors() gives the error rows (field "translation" holds the user's text).
package api;

public class ServiceException extends Exception {

    private final ServiceError error;

    public ServiceException(ServiceError error) {
        super(error == null ? null : error.getMessage());
        this.error = error == null ? new ServiceError() : error;
    }

    /** A local failure described by one text (code -1, no HTTP status). */
    public ServiceException(String message) {
        this(new ServiceError(-1, 0, message, message));
    }

    public ServiceError getError() {
        return error;
    }

    public ServiceError a() { return getError(); }

    public ServiceError getServiceError() { return getError(); }

    public ServiceError getDetail() { return getError(); }

    public ServiceError getDetails() { return getError(); }

    public ServiceError getFault() { return getError(); }

    public ServiceError getErrorKey() { return getError(); }

    public ServiceError getResponse() { return getError(); }

    public ServiceError getCode() { return getError(); }

    /** The error rows (a ServiceError is the record set of them). */
    public RecordSet getErrors() { return getError(); }

    public RecordSet getRecordSet() { return getErrors(); }
}
