// A multipart/form-data upload (files plus text arguments) on Codename One's MultipartRequest; submit
// posts it and reads the JSON reply of record sets like api.Constants (the stand-in answers uploads with
// "rsBinaryFilesSaved": part name, saved id). Also reached as api.ServiceRequest.
package api;

import com.codename1.io.NetworkManager;
import com.codename1.io.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class MultipartRequest {

    private final Peer peer = new Peer();

    /** Codename One's request with the reply kept instead of handed to a listener. */
    private static class Peer extends com.codename1.io.MultipartRequest {
        byte[] body;
        Exception failure;

        @Override
        protected void readResponse(InputStream input) throws IOException {
            body = Util.readInputStream(input);
        }

        @Override
        protected void handleErrorResponseCode(int code, String message) {
            // kept: submit turns the status and body into a ServiceException
        }

        @Override
        protected void handleException(Exception err) {
            failure = err;
        }

        @Override
        protected void handleIOException(IOException err) {
            failure = err;
        }
    }

    public MultipartRequest() {
        peer.setFailSilently(true);
        peer.setReadResponseForErrors(true);
        peer.setDuplicateSupported(true);
    }

    public void addArgument(String name, String value) {
        peer.addArgument(name, value);
    }

    public void addParameter(String name, String value) { addArgument(name, value); }

    /** Names the file of a part: sends the argument `name` holding the file's own name (path stripped). */
    public void addFileReference(String name, String filePath) {
        String fileName = filePath.substring(filePath.lastIndexOf('/') + 1);
        peer.addArgument(name, fileName);
    }

    public void addFileArgument(String name, String filePath) { addFileReference(name, filePath); }

    /** A file part read from a stream of the given length. */
    public void addData(String name, InputStream data, long length, String mimeType) {
        peer.addData(name, data, length, mimeType);
        peer.setFilename(name, name);
    }

    /** A file part read from a file of the device's file system. */
    public void addFile(String name, String filePath, String mimeType) throws IOException {
        peer.addData(name, filePath, mimeType);
        peer.setFilename(name, filePath.substring(filePath.lastIndexOf('/') + 1));
    }

    public void addData(String name, String filePath, String mimeType) throws IOException { addFile(name, filePath, mimeType); }

    /**
     * Posts the parts to url with the given headers and waits (timeout in milliseconds). Returns the
     * reply's record sets; an unreachable server or an error reply throws ServiceException.
     */
    public Map<String, RecordSet> submit(String url, Map<String, String> headers, int timeout)
            throws ServiceException, IOException {
        peer.setUrl(url);
        peer.setTimeout(timeout);
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                if (h.getValue() != null) {
                    peer.addRequestHeader(h.getKey(), h.getValue());
                }
            }
        }
        NetworkManager.getInstance().addToQueueAndWait(peer);
        if (peer.body == null && (peer.failure != null || peer.getResponseCode() <= 0)) {
            throw new ServiceException(Constants.unreachable());
        }
        Map<String, RecordSet> reply = peer.body == null ? null : Constants.parseReply(peer.body);
        if (reply != null && reply.containsKey("rsErrors")) {
            throw new ServiceException(new ServiceError(reply.get("rsErrors")));
        }
        int code = peer.getResponseCode();
        if (code >= 300 || reply == null) {
            String text = "HTTP " + code;
            throw new ServiceException(new ServiceError(-code, code, text, text));
        }
        return reply;
    }
}
