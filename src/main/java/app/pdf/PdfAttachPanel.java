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

/**
 * Panel that binds one PDF id to the variable named in variableName. pdfId holds the id as a
 * decimal string, and "" means no PDF is attached.
 */
public class PdfAttachPanel extends StatusPanel {

    final String variableName;
    private String pdfId;

    private final String filePrefix = "IwEvolutionAttachedPdfFile_"; // identifica PDFs no File Store
    private final h1.g_2 serverButton;
    private final h1.g_2 attachButton;
    private final h1.g_2 detachButton;
    private final h1.g_2 restoreButton;
    private final h1.h0_2 closeButton;
    private String initialPdfId = "";
    private String pendingId = "";

    public final int mode = 1;
    private int detachState = 1;

    // Constructor
    public PdfAttachPanel(String _name, String _pdfId) {
        variableName = _name;
        pdfId = _pdfId;
        // Kept so restoreInitialPdf can go back to the id the panel was opened with, even after an
        // upload or a detach.
        initialPdfId = pdfId;
        Bb("PDF anexado " + _name);

        serverButton = createServerButton();
        attachButton = createAttachButton();
        detachButton = createDetachButton();
        restoreButton = createRestoreButton();
        closeButton = createCloseButton();

        buildLayout();

    }

    // receives the path chosen in the file chooser and uploads the PDF
    static void onPdfFileChosen(PdfAttachPanel panel, j1.a_2 evt) {
        // Handles the chooser result. A path of "." (after trimming) is ignored with no message.
        // Any other empty path shows an error.
        if (evt != null && evt.g() != null) {
            String path = (String) evt.g();
            if (path != null && !".".equals(path.trim())) {
                if (path.isEmpty()) {
                    MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Seletor de aquivo PDF retornou vazio");
                    return;
                }
                long uploadedId;
                try {
                    // Any upload failure is shown with its message and leaves pdfId unchanged.
                    uploadedId = panel.uploadPdfFile(path);
                } catch (Exception e) {
                    String message = e.getMessage();
                    MessageBox.show(MessageType.ERROR, DialogOptions.OK, message);
                    return;
                }
                // uploadPdfFile returns -1 when the server map is empty, so a negative id means
                // nothing was stored.
                if (uploadedId < 0L) {
                    MessageBox.show(MessageType.ERROR, DialogOptions.OK, "uploadPdfFile retornou PDF_ID inválido");
                    return;
                }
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
     * Returns the value of the last entry the map iteration yields, or -1 when the map is empty.
     */
    final long uploadPdfFile(String _name) throws IOException, ServiceException {
        long uploadedId = -1;
        Map<String, Long> result = IwMobileApp.getInstance().getConnection().uploadFile(IwMobileApp.getInstance()
            .getConnection().getUser().getId(), _name);
        for (Map.Entry<String, Long> e : result.entrySet()) {
            uploadedId = e.getValue().longValue();
        }
        return uploadedId;
    }

    final void viewCurrentPdf() {
        System.out.println("Method viewCurrentPdfAttached was called ...");

        // Keeps only the text after the last "/", so "files/123" becomes "123". This overwrites
        // pdfId itself.
        if (pdfId.contains("/")) pdfId = pdfId.substring(pdfId.lastIndexOf("/") + 1); // get just the last part
        // A non-numeric id is cleared, so it is reported below as "no PDF attached".
        try { Long.parseLong(pdfId); } catch (Exception e) { pdfId = ""; }
        // With id 42 this gives the c() prefix followed by "IwEvolutionAttachedPdfFile_42.pdf".
        // The prefix marks PDFs in the file store.
        String suggestedFilename = (t0.j_2.e().c()) + filePrefix + pdfId + ".pdf";
        if (pdfId.isEmpty()) {
            String title = "nenhum PDF associado à variável " + variableName;
            MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, title);
            return;
        }

        // Get file
        IwMobileApp.getInstance().getPdfUrl(Long.parseLong(pdfId));
        // The viewer is opened on the local file only if the download reports success. Otherwise
        // an error is shown.
        if (new ImageDownloader().download(IwMobileApp.getInstance().getConnection().getConfig()
                .getServer().getUrl(), IwMobileApp.getInstance().getPdfUrl(Long.parseLong(pdfId)),
                suggestedFilename, true)) {
            // Go to Pdf VIEWER
            h1.u_2.f0().D(suggestedFilename);
        } else {
            // inform error
            String title = "erro baixando PDF associado à variável " + variableName;
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, title);
        }
    }

    final void restoreInitialPdf() {
        // back to initial PDF (if any)
        System.out.println("method backInitialPdf was called ...");
        // This may set "" if the panel was opened without a PDF, which is the same as detaching.
        setPdfId(initialPdfId);
        String title = "PDF inicial reanexado à variável " + variableName;
        MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, title);
    }

    // Build the form
    private void buildLayout() {
        // main panel
        h1.r_2 buttons = m1.b_2.n(serverButton, attachButton, detachButton, restoreButton);

        o1.a_2 line = o1.a_2.E(1, g0.a_2.a);
        o1.a_2 none = o1.a_2.p();

        final h1.r_2 footer = new h1.r_2(new m1.c_2(4));

        footer.i7(closeButton);
        footer.l1().n1((byte) 2);
        footer.l1().d1(1, 1, 0, 0);
        footer.l1().K0(o1.a_2.i(line, none, none, none));
        footer.l1().n1((byte) 2);

        // main panel
        V8(new m1.a_2());

        b9(false);
        j7("North", new h1.h0_2());
        j7("Center", buttons);
        j7("South", footer);

        System.gc();
    }

    // outros botões

    private h1.g_2 createAttachButton() {
        AttachButton result = new AttachButton(translate("TT_ATTACH_PDF"), ColorPalette.colorDarkGreenAlt);
        result.i(IwMobileApp.getInstance().getResourceFor("image_Get_pdf_From_Server"));
        result.t(ItemPickForwarder.create(this));
        return result;
    }

    private h1.g_2 createRestoreButton() {
        AttachButton result = new AttachButton(translate("TT_BackInitialPdf"), g0.a_2.i);
        result.i(IwMobileApp.getInstance().getResourceFor("image_Get_pdf_From_Server"));
        result.t(ListFlushForwarder.create(this));
        return result;
    }

    private h1.g_2 createDetachButton() {
        AttachButton result = new AttachButton(translate("TT_DETACH_PDF"), ColorPalette.colorPlum);
        result.i(IwMobileApp.getInstance().getResourceFor("image_Get_pdf_From_Server"));
        result.t(SelectionForwarder.create(this));
        return result;
    }

    private h1.g_2 createServerButton() {
        AttachButton result = new AttachButton(translate("TT_Get_pdf_From_Server"), ColorPalette.colorBlue);
        result.i(IwMobileApp.getInstance().getResourceFor("image_Get_pdf_From_Server"));
        result.t(GalleryChangeForwarder.create(this));
        return result;
    }

    private h1.h0_2 createCloseButton() {
        o1.g_2 style = o1.j_2.j().g("Button");
        style.C0(ColorPalette.colorForestGreen);
        style.Q0(ColorPalette.colorForestGreen);
        style.l0(4);

        h1.c0_2 image = h1.y_2.m0('\ue9ba', style).c0(100);

        h1.h0_2 result = new h1.h0_2(translate("TT_Close"), image);
        result.l1().l0(4);
        result.K7(2);
        final o1.g_2 bs = result.A2();
        bs.S0(h1.x_2.B(64, 0, 8));
        bs.Q0(ColorPalette.colorForestGreen);
        bs.C0(g0.a_2.d);
        final o1.g_2 bss = result.f2();
        bss.S0(h1.x_2.B(64, 0, 8));
        bss.Q0(g0.a_2.a);
        bss.C0(g0.a_2.a);

        result.l1().n1((byte) 2);
        result.l1().d1(0, 0, 0, 1);
        result.l1().l0(4);

        result.i0(new j1.b_2() {
            @Override
            public void g(j1.a_2 _evt) {
                // Closing resets detachState to 1 before handing off through U9().g(null).
                detachState = 1;
                PdfAttachPanel.this.U9().g(null);
            }
        });

        return result;
    }

    final void detachPdf() {
        System.out.println("method detachPdf called ...");
        // An empty id means "no PDF". viewCurrentPdf reports it, and restoreInitialPdf can bring
        // back the initial id.
        pdfId = "";
        String title = "PDF desanexado da variável " + variableName;
        MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, title);
    }

    // opens the file chooser for PDF files
    static void onAttachPdf(PdfAttachPanel panel, j1.a_2 evt) {
        j1.b_2 callback = PdfChosenForwarder.create(panel);
        // The chooser is opened only when n0.a_2.d() is true. Otherwise the click does nothing and
        // shows no message.
        if (n0.a_2.d()) {
            // The chooser is limited to the MIME type "application/pdf". The result goes to the
            // PdfChosenForwarder callback.
            n0.a_2.f("application/pdf", callback);
        }
    }

    static void onRestoreInitialPdf(PdfAttachPanel panel, j1.a_2 evt) {
        panel.restoreInitialPdf();
    }

    static void onDetachPdf(PdfAttachPanel panel, j1.a_2 evt) {
        panel.detachPdf();
    }

    static void onViewPdf(PdfAttachPanel panel, j1.a_2 evt) {
        panel.viewCurrentPdf();
    }

    /**
     * Returns "" after a detach, the uploaded id after an attach, or the initial id after a
     * restore.
     */
    public String getPdfId() { return pdfId; }

    /**
     * Shared look for the four action buttons. Only the caption and background color differ.
     */
    class AttachButton extends StyledButton {

        AttachButton(String name, int color) {
            J7(name);
            o1.g_2 s = l1();
            s.K0(o1.f_2.J0().W0(0).X0(10).V0(null));
            s.C0(color);
            s.Q0(g0.a_2.d);
            s.I0(200);
            s.G1((byte) 2);
            s.w1(2, 2, 4, 4);
            s.n1((byte) 2);
            s.d1(1, 1, 1, 1);
            s.S0(h1.x_2.B(64, 1, 0));
        }
    }

}
