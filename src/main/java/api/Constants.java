// The transport every service call of the app goes through, on Codename One's network classes
// (ConnectionRequest queued on the NetworkManager). Also reached as api.ServiceConstants.
//
// Request: POST with a JSON body {"params":[[name, type, value], ...]}: a String/Long/Integer/Double/
// Date/Boolean parameter gives its type name and its text (a Date as milliseconds), a RecordSet
// parameter gives type "RecordSet" and the set's JSON object (see RecordSet). Headers are sent as given.
// Reply: a JSON object of record-set names to record sets ({"rsResult":{"records":[...]}, ...}). A
// failed call answers an HTTP error status with the record set "rsErrors" (rows: code, status,
// message, translation), thrown here as a ServiceException. A reply whose call named a cache key is
// also kept in the device's Storage under that key, where the offline callers read it.
// The stand-in server (stubs/server) speaks the same form.
package api;

import com.codename1.io.ConnectionRequest;
import com.codename1.io.JSONParser;
import com.codename1.io.NetworkManager;
import com.codename1.io.Storage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Constants {

    /** Milliseconds a call may take before it fails. */
    public static final int DEFAULT_TIMEOUT = 60000;
    /** The timeout the offline caller passes for a plain execution (the same as DEFAULT_TIMEOUT). */
    public static final int DEFAULT_EXEC_MODE = DEFAULT_TIMEOUT;
    /** The timeout LoginHandler passes for its POST of a password change (the same as DEFAULT_TIMEOUT). */
    public static final int POST = DEFAULT_TIMEOUT;

    public Constants() {
    }

    /**
     * Runs one call and waits for it. Returns the reply's record sets, or null when the server could not
     * be reached at all; throws ServiceException when the server answered with an error.
     */
    public Map<String, RecordSet> execute(String cacheKey, String url, Map<String, String> headers,
            Map<String, ?> params, int timeout) throws ServiceException {
        return executeWithFlag(cacheKey, url, headers, params, timeout, true);
    }

    /** As execute; with post false the call is a GET whose parameters ride in the query string. */
    public Map<String, RecordSet> executeWithFlag(String cacheKey, String url, Map<String, String> headers,
            Map<String, ?> params, int timeout, boolean post) throws ServiceException {
        Call call = new Call(url, headers, params, timeout, post);
        NetworkManager.getInstance().addToQueueAndWait(call);
        if (call.body == null && (call.failure != null || call.getResponseCode() <= 0)) {
            // no answer at all (the failure itself may still be on its way to handleException)
            return null;
        }
        Map<String, RecordSet> result = call.result();
        keep(cacheKey, result);
        return result;
    }

    /**
     * Queues one call and returns at once; the callback hears the reply (or the failure) on the
     * event dispatch thread.
     */
    public void executeAsync(final String cacheKey, String url, Map<String, String> headers, Map<String, ?> params,
            final ServiceCallback<Map<String, RecordSet>> callback, int timeout) {
        Call call = new Call(url, headers, params, timeout, true) {
            @Override
            protected void readResponse(InputStream input) throws IOException {
                // runs for a success and (after the status is known) for an error reply alike
                super.readResponse(input);
                deliver(this, cacheKey, callback);
            }

            @Override
            protected void postResponse() {
                deliver(this, cacheKey, callback);
            }

            @Override
            protected void handleException(Exception err) {
                super.handleException(err);
                deliver(this, null, callback);
            }
        };
        NetworkManager.getInstance().addToQueue(call);
    }

    private static void deliver(final Call call, final String cacheKey,
            final ServiceCallback<Map<String, RecordSet>> callback) {
        if (call.delivered) {
            return;
        }
        call.delivered = true;
        com.codename1.ui.Display.getInstance().callSerially(new Runnable() {
            public void run() {
                Map<String, RecordSet> result;
                try {
                    if (call.body == null && (call.failure != null || call.getResponseCode() <= 0)) {
                        callback.onError(unreachable());
                        return;
                    }
                    result = call.result();
                    keep(cacheKey, result);
                } catch (ServiceException e) {
                    callback.onError(e.getError());
                    return;
                }
                callback.onSuccess(result);
            }
        });
    }

    /** The error of a call that never reached the server. */
    static ServiceError unreachable() {
        return new ServiceError(-1, -1, "Communication error",
                "Não foi possível estabelecer conexão com o servidor. Verifique a sua conexão com a internet e parâmetros de acesso ao servidor.");
    }

    private static void keep(String cacheKey, Map<String, RecordSet> result) {
        if (cacheKey != null && result != null) {
            Storage.getInstance().writeObject(cacheKey, new HashMap<String, RecordSet>(result));
        }
    }

    /** The JSON body of a call's parameters (see the top of this file). */
    public static String encodeParams(Map<String, ?> params) {
        StringBuilder sb = new StringBuilder("{\"params\":[");
        boolean first = true;
        if (params != null) {
            for (Map.Entry<String, ?> e : params.entrySet()) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                Object v = e.getValue();
                sb.append('[').append(RecordSet.quote(e.getKey())).append(',');
                if (v instanceof RecordSet) {
                    sb.append("\"RecordSet\",").append(((RecordSet) v).toJson());
                } else {
                    sb.append(RecordSet.quote(typeOf(v))).append(',').append(RecordSet.quote(RecordSet.encode(v)));
                }
                sb.append(']');
            }
        }
        return sb.append("]}").toString();
    }

    /** The type name a value travels under. */
    public static String typeOf(Object v) {
        if (v instanceof Long) {
            return "Long";
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return "Integer";
        }
        if (v instanceof Double || v instanceof Float) {
            return "Double";
        }
        if (v instanceof Date) {
            return "Date";
        }
        if (v instanceof Boolean) {
            return "Boolean";
        }
        return "String";
    }

    /** Reads a reply body: each value that is a record set object becomes a RecordSet. */
    public static Map<String, RecordSet> parseReply(byte[] body) throws IOException {
        JSONParser parser = new JSONParser();
        parser.setIncludeNullsInstance(true);
        Map<String, Object> json = parser.parseJSON(new InputStreamReader(new ByteArrayInputStream(body), "UTF-8"));
        Map<String, RecordSet> result = new HashMap<String, RecordSet>();
        for (Map.Entry<String, Object> e : json.entrySet()) {
            if (e.getValue() instanceof Map && ((Map) e.getValue()).get("records") instanceof List) {
                result.put(e.getKey(), new RecordSet((Map) e.getValue()));
            } else if (e.getValue() instanceof Map && ((Map) e.getValue()).isEmpty()) {
                result.put(e.getKey(), new RecordSet());
            }
        }
        return result;
    }

    /** One HTTP exchange: builds the request and keeps the reply body, the status and any failure. */
    static class Call extends ConnectionRequest {
        byte[] body;
        Exception failure;
        boolean delivered;

        Call(String url, Map<String, String> headers, Map<String, ?> params, int timeout, boolean post) {
            setFailSilently(true);
            setReadResponseForErrors(true);
            setDuplicateSupported(true);
            setTimeout(timeout);
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    if (h.getValue() != null) {
                        addRequestHeader(h.getKey(), h.getValue());
                    }
                }
            }
            if (post) {
                setPost(true);
                setHttpMethod("POST");
                setContentType("application/json; charset=UTF-8");
                setRequestBody(encodeParams(params));
                setUrl(url);
            } else {
                setPost(false);
                setHttpMethod("GET");
                setUrl(url + query(params));
            }
        }

        private static String query(Map<String, ?> params) {
            if (params == null || params.isEmpty()) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, ?> e : params.entrySet()) {
                sb.append(sb.length() == 0 ? '?' : '&');
                try {
                    sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(String.valueOf(RecordSet.encode(e.getValue())), "UTF-8"));
                } catch (UnsupportedEncodingException ex) {
                    throw new IllegalStateException(ex);
                }
            }
            return sb.toString();
        }

        @Override
        protected void readResponse(InputStream input) throws IOException {
            body = com.codename1.io.Util.readInputStream(input);
        }

        @Override
        protected void handleErrorResponseCode(int code, String message) {
            // kept: result() turns the status and body into a ServiceException
        }

        @Override
        protected void handleException(Exception err) {
            failure = err;
        }

        @Override
        protected void handleIOException(IOException err) {
            handleException(err);
        }

        /** The reply's record sets; an error status or an "rsErrors" set throws. */
        Map<String, RecordSet> result() throws ServiceException {
            int code = getResponseCode();
            Map<String, RecordSet> reply = null;
            if (body != null && body.length > 0) {
                try {
                    reply = parseReply(body);
                } catch (IOException e) {
                    reply = null;
                }
            }
            if (reply != null && reply.containsKey("rsErrors")) {
                throw new ServiceException(new ServiceError(reply.get("rsErrors")));
            }
            if (code >= 300 || reply == null) {
                String text = "HTTP " + code + (getResponseErrorMessage() != null ? " " + getResponseErrorMessage() : "");
                throw new ServiceException(new ServiceError(-code, code, text, text));
            }
            return reply;
        }
    }
}
