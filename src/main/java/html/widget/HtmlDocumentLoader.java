/*
 * Contract for reading a document from a stream and handing results to an HtmlLoadListener.
 */
package html.widget;

import java.io.InputStream;

public interface HtmlDocumentLoader {
    public void load(InputStream in, HtmlLoadListener l);
}
