package app.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Framework layer: an HTTP request (Codename One's io.ConnectionRequest as its peer), run by the RequestQueue.
 * By default the peer keeps the response body for getResponseData; a subclass that overrides {@link #E0} reads
 * the body itself (Codename One's readResponse).
 */
public class HttpRequest {
    private final Peer peer = new Peer();

    /** Codename One's request, handing the response on to this one. */
    private final class Peer extends com.codename1.io.ConnectionRequest {
        @Override
        protected void readResponse(InputStream in) throws IOException {
            E0(in);
        }

        void keepResponse(InputStream in) throws IOException {
            super.readResponse(in);
        }
    }

    public com.codename1.io.ConnectionRequest getPeer() {
        return peer;
    }

    /** Reads the response body (ConnectionRequest.readResponse); by default keeps it for getResponseData. */
    protected void E0(InputStream in) throws IOException {
        peer.keepResponse(in);
    }

    public void setUrl(String url) {
        peer.setUrl(url);
    }

    public void T0(String url) {
        setUrl(url);
    }

    /** POST when true, GET when false. */
    public void setPost(boolean post) {
        peer.setPost(post);
    }

    public void P0(boolean post) {
        setPost(post);
    }

    public void addHeader(String name, String value) {
        peer.addRequestHeader(name, value);
    }

    /** When true, a failure shows no error dialog; the response code tells of it. */
    public void setFailSilently(boolean failSilently) {
        peer.setFailSilently(failSilently);
    }

    public void N0(boolean failSilently) {
        setFailSilently(failSilently);
    }

    /** When true, the body of an error response is read as well. */
    public void setReadResponseForErrors(boolean read) {
        peer.setReadResponseForErrors(read);
    }

    /** When true, the request runs even if an equal one is already queued. */
    public void setDuplicateSupported(boolean duplicateSupported) {
        peer.setDuplicateSupported(duplicateSupported);
    }

    /** Saves the response body to this file path (FileStore) instead of keeping it. */
    public void setDestinationFile(String path) {
        peer.setDestinationFile(path);
    }

    /** Closes the (progress) dialog when the request is done (ConnectionRequest.setDisposeOnCompletion). */
    public void L0(ui.Dialogs dialog) {
        peer.setDisposeOnCompletion(dialog == null ? null : dialog.getDialogPeer());
    }

    public int getResponseCode() {
        return peer.getResponseCode();
    }

    public String getResponseErrorMessage() {
        return peer.getResponseErrorMessage();
    }

    /** The response body kept by the default reading, or null. */
    public byte[] getResponseData() {
        return peer.getResponseData();
    }
}
