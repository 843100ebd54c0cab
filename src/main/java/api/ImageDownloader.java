// Fetches an image or file from the server (GET base + path, with the active session's IwCareIdle
// header) on Codename One's network classes and keeps its bytes in the device's Storage under a key,
// where the screens (and the offline HTML inlining) read it back; a key that is a file path
// ("file:..." or "/...") is written to the file system instead.
package api;

import com.codename1.io.ConnectionRequest;
import com.codename1.io.FileSystemStorage;
import com.codename1.io.NetworkManager;
import com.codename1.io.Storage;
import com.codename1.io.Util;
import com.iw.mobile.IwMobileApp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageDownloader {

    public ImageDownloader() {
    }

    /**
     * Downloads base + path (path may also be a full URL) and stores the bytes under key. With wait the
     * call returns once the bytes are stored; otherwise the download runs in the background. A failed
     * download stores nothing. Returns whether the bytes were stored (false while still running).
     */
    public boolean download(String base, String path, final String key, boolean wait) {
        String url = path.startsWith("http") || base == null ? path : base + path;
        final boolean[] stored = new boolean[1];
        ConnectionRequest request = new ConnectionRequest() {
            @Override
            protected void readResponse(InputStream input) throws IOException {
                if (getResponseCode() != 200) {
                    return;
                }
                byte[] data = Util.readInputStream(input);
                OutputStream out = key.startsWith("file:") || key.startsWith("/")
                        ? FileSystemStorage.getInstance().openOutputStream(key)
                        : Storage.getInstance().createOutputStream(key);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                stored[0] = true;
            }

            @Override
            protected void handleErrorResponseCode(int code, String message) {
                System.out.println("ImageDownloader: " + code + " " + message + " for " + key);
            }

            @Override
            protected void handleException(Exception err) {
                System.out.println("ImageDownloader: " + err + " for " + key);
            }
        };
        request.setUrl(url);
        request.setPost(false);
        request.setHttpMethod("GET");
        request.setFailSilently(true);
        request.setDuplicateSupported(true);
        ApiClient client = IwMobileApp.getInstance().getActiveService();
        if (client != null && client.getSession() != null && client.getSession().getIdle() != null) {
            request.addRequestHeader("IwCareIdle", client.getSession().getIdle());
        }
        if (wait) {
            NetworkManager.getInstance().addToQueueAndWait(request);
        } else {
            NetworkManager.getInstance().addToQueue(request);
        }
        return stored[0];
    }

    public boolean g(String base, String path, String key, boolean wait) { return download(base, path, key, wait); }
}
