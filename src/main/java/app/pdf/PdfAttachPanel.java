/*
 * Lets the user view, replace, clear or restore the PDF id held for one named variable. The
 * constructor keeps the incoming id twice, as the current pdfId and as initialPdfId, then builds
 * the action buttons and lays them out. Each button gets a listener from a forwarder class's
 * create(this). The static on* methods take a panel and an event and delegate to instance methods,
 * so every change lands in pdfId. Uploading stores the id the server returns, detaching empties
 * it, restoring puts back the constructor's value, and viewing downloads the file for that id
 * under a local name.
 */
package app.pdf;

import java.io.IOException;
import java.util.Map;

import api.ImageDownloader;
import api.ServiceException;
import app.admission.StatusPanel;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;

public class PdfAttachPanel extends StatusPanel {

    /**
     * Used in the panel title and in message texts. It is package-private so the static
     * onPdfFileChosen can read it.
     */
    final String variableName;
    /**
     * May hold a path-like value. viewCurrentPdf cuts it down to its last segment, blanks it when
     * it is not numeric, and writes the result back here.
     */
    private String pdfId;

    /**
     * The local file name is the string from storage.FileStore.e().c() followed by this prefix,
     * the id and .pdf. For id 42 that ends in IwEvolutionAttachedPdfFile_42.pdf.
     */
    private final String filePrefix = "IwEvolutionAttachedPdfFile_"; // identifica PDFs no File Store
    private final ui.Button serverButton;
    private final ui.Button attachButton;
    private final ui.Button detachButton;
    private final ui.Button restoreButton;
    private final ui.Button2 closeButton;
    /**
     * Copy of the constructor's id, which restoreInitialPdf puts back after any later uploads or
     * detaches.
     */
    private String initialPdfId = "";
    private String pendingId = "";

    public final int mode = 1;
    private int detachState = 1;

    // Constructor
    public PdfAttachPanel(String _name, String _pdfId) {
        variableName = _name;
        pdfId = _pdfId;
        initialPdfId = pdfId;
        Bb("PDF anexado " + _name);

        // The buttons must exist before buildLayout, which reads these fields to build the buttons
        // panel.
        serverButton = createServerButton();
        attachButton = createAttachButton();
        detachButton = createDetachButton();
        restoreButton = createRestoreButton();
        closeButton = createCloseButton();

        buildLayout();

    }

    // receives the path chosen in the file chooser and uploads the PDF
    static void onPdfFileChosen(PdfAttachPanel panel, events.ActionEvent evt) {
        // Nothing happens for a null event or a null value from evt.g(); otherwise that value is
        // used as the chosen file path.
        if (evt != null && evt.g() != null) {
            String path = (String) evt.g();
            // A path that trims to "." is ignored without a message. Only the exact empty string
            // shows an error, so a blank path such as two spaces goes on to the upload.
            if (path != null && !".".equals(path.trim())) {
                if (path.isEmpty()) {
                    MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Seletor de aquivo PDF retornou vazio");
                    return;
                }
                long uploadedId;
                try {
                    uploadedId = panel.uploadPdfFile(path);
                } catch (Exception e) {
                    String message = e.getMessage();
                    MessageBox.show(MessageType.ERROR, DialogOptions.OK, message);
                    return;
                }
                // uploadPdfFile returns -1 when the server's map has no entries.
                if (uploadedId < 0L) {
                    MessageBox.show(MessageType.ERROR, DialogOptions.OK, "uploadPdfFile retornou PDF_ID inválido");
                    return;
                }
                // The id is stored as its decimal string, so 42 becomes "42", the form that
                // viewCurrentPdf parses.
                panel.setPdfId("" + uploadedId);
                String title = "PDF ID [" + uploadedId + "] anexado na variavel " + panel.variableName;
                MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, title);
            }
        }
    }

    final void setPdfId(String _id) {
        pdfId = _id;
    }

    /**
     * Uploads the file under the current user's id and takes the new id from the returned map.
     * With no entries the result stays -1.
     */
    final long uploadPdfFile(String _name) throws IOException, ServiceException {
        long uploadedId = -1;
        Map<String, Long> result = IwMobileApp.getInstance().getConnection().uploadFile(IwMobileApp.getInstance()
            .getConnection().getUser().getId(), _name);
        // When the map has several entries, the value kept is the one the iteration reaches last.
        for (Map.Entry<String, Long> e : result.entrySet()) {
            uploadedId = e.getValue().longValue();
        }
        return uploadedId;
    }

    final void viewCurrentPdf() {
        System.out.println("Method viewCurrentPdfAttached was called ...");

        // For example, "docs/pdf/42" becomes "42". An id that then fails Long.parseLong, such as
        // "abc", is cleared to "" and reported below as no PDF.
        if (pdfId.contains("/")) pdfId = pdfId.substring(pdfId.lastIndexOf("/") + 1); // get just the last part
        try { Long.parseLong(pdfId); } catch (Exception e) { pdfId = ""; }
        String suggestedFilename = (storage.FileStore.e().c()) + filePrefix + pdfId + ".pdf";
        if (pdfId.isEmpty()) {
            String title = "nenhum PDF associado à variável " + variableName;
            MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, title);
            return;
        }

        // Get file
        IwMobileApp.getInstance().getPdfUrl(Long.parseLong(pdfId));
        // The server URL, the PDF URL for this id and the local file name go to the downloader. A
        // false result shows an error instead of passing the file name on.
        if (new ImageDownloader().download(IwMobileApp.getInstance().getConnection().getConfig()
                .getServer().getUrl(), IwMobileApp.getInstance().getPdfUrl(Long.parseLong(pdfId)),
                suggestedFilename, true)) {
            // Go to Pdf VIEWER
            ui.Application.f0().D(suggestedFilename);
        } else {
            // inform error
            String title = "erro baixando PDF associado à variável " + variableName;
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, title);
        }
    }

    /**
     * Puts back the id given to the constructor, undoing any upload or detach made since.
     */
    final void restoreInitialPdf() {
        // back to initial PDF (if any)
        System.out.println("method backInitialPdf was called ...");
        setPdfId(initialPdfId);
        String title = "PDF inicial reanexado à variável " + variableName;
        MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, title);
    }

    // Build the form
    private void buildLayout() {
        // main panel
        ui.Panel buttons = layouts.BoxLayout.n(serverButton, attachButton, detachButton, restoreButton);

        styles.Border line = styles.Border.E(1, graphics.Colors.a);
        styles.Border none = styles.Border.p();

        final ui.Panel footer = new ui.Panel(new layouts.FlowLayout(4));

        footer.i7(closeButton);
        footer.l1().n1((byte) 2);
        footer.l1().d1(1, 1, 0, 0);
        footer.l1().K0(styles.Border.i(line, none, none, none));
        footer.l1().n1((byte) 2);

        // main panel
        V8(new layouts.BorderLayout());

        b9(false);
        // North, Center and South are BorderLayout region names, used here after a BorderLayout is
        // passed to V8.
        j7("North", new ui.Button2());
        j7("Center", buttons);
        j7("South", footer);

        System.gc();
    }

    // outros botões

    private ui.Button createAttachButton() {
        AttachButton result = new AttachButton(translate("TT_ATTACH_PDF"), ColorPalette.colorDarkGreenAlt);
        result.i(IwMobileApp.getInstance().getResourceFor("image_Get_pdf_From_Server"));
        result.t(ItemPickForwarder.create(this));
        return result;
    }

    private ui.Button createRestoreButton() {
        AttachButton result = new AttachButton(translate("TT_BackInitialPdf"), graphics.Colors.i);
        result.i(IwMobileApp.getInstance().getResourceFor("image_Get_pdf_From_Server"));
        result.t(ListFlushForwarder.create(this));
        return result;
    }

    private ui.Button createDetachButton() {
        AttachButton result = new AttachButton(translate("TT_DETACH_PDF"), ColorPalette.colorPlum);
        result.i(IwMobileApp.getInstance().getResourceFor("image_Get_pdf_From_Server"));
        result.t(SelectionForwarder.create(this));
        return result;
    }

    private ui.Button createServerButton() {
        AttachButton result = new AttachButton(translate("TT_Get_pdf_From_Server"), ColorPalette.colorBlue);
        result.i(IwMobileApp.getInstance().getResourceFor("image_Get_pdf_From_Server"));
        result.t(GalleryChangeForwarder.create(this));
        return result;
    }

    private ui.Button2 createCloseButton() {
        styles.Style style = styles.StyleFactory.j().g("Button");
        style.C0(ColorPalette.colorForestGreen);
        style.Q0(ColorPalette.colorForestGreen);
        style.l0(4);

        ui.Icon image = ui.IconFactory.m0('\ue9ba', style).c0(100);

        ui.Button2 result = new ui.Button2(translate("TT_Close"), image);
        result.l1().l0(4);
        result.K7(2);
        final styles.Style bs = result.A2();
        bs.S0(ui.Font.B(64, 0, 8));
        bs.Q0(ColorPalette.colorForestGreen);
        bs.C0(graphics.Colors.d);
        final styles.Style bss = result.f2();
        bss.S0(ui.Font.B(64, 0, 8));
        bss.Q0(graphics.Colors.a);
        bss.C0(graphics.Colors.a);

        result.l1().n1((byte) 2);
        result.l1().d1(0, 0, 0, 1);
        result.l1().l0(4);

        result.i0(new events.ActionListener() {
            @Override
            public void actionPerformed(events.ActionEvent _evt) {
                detachState = 1;
                PdfAttachPanel.this.U9().g(null);
            }
        });

        return result;
    }

    /**
     * After this, viewCurrentPdf reports that no PDF is attached until an upload or a restore sets
     * an id again.
     */
    final void detachPdf() {
        System.out.println("method detachPdf called ...");
        pdfId = "";
        String title = "PDF desanexado da variável " + variableName;
        MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, title);
    }

    // opens the file chooser for PDF files
    static void onAttachPdf(PdfAttachPanel panel, events.ActionEvent evt) {
        events.ActionListener callback = SelectForwarder.create(panel);
        // The chooser is opened only when filechooser.FileChooser.d() is true. Otherwise the click does nothing and
        // shows no message.
        if (filechooser.FileChooser.d()) {
            // The chooser is limited to the MIME type "application/pdf". The result goes to the
            // SelectForwarder callback.
            filechooser.FileChooser.f("application/pdf", callback);
        }
    }

    static void onRestoreInitialPdf(PdfAttachPanel panel, events.ActionEvent evt) {
        panel.restoreInitialPdf();
    }

    static void onDetachPdf(PdfAttachPanel panel, events.ActionEvent evt) {
        panel.detachPdf();
    }

    static void onViewPdf(PdfAttachPanel panel, events.ActionEvent evt) {
        panel.viewCurrentPdf();
    }

    /**
     * Returns the current id as text: "" after a detach, and possibly a trimmed form once
     * viewCurrentPdf has normalised it.
     */
    public String getPdfId() { return pdfId; }

    /**
     * Shared look for the four action buttons; only the text and the color passed to C0 differ
     * between them.
     */
    class AttachButton extends StyledButton {

        AttachButton(String name, int color) {
            J7(name);
            styles.Style s = l1();
            s.K0(styles.RoundRectBorder.J0().W0(0).X0(10).V0(null));
            s.C0(color);
            s.Q0(graphics.Colors.d);
            s.I0(200);
            s.G1((byte) 2);
            s.w1(2, 2, 4, 4);
            s.n1((byte) 2);
            s.d1(1, 1, 1, 1);
            s.S0(ui.Font.B(64, 1, 0));
        }
    }

}
