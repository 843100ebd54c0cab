/*
 * Builds a dialog that shows one image for a document id inside a border-layout panel placed in
 * the center. loadDocument downloads the image into the local cache when it is missing and the app
 * is online, reads it back and hands it to renderDocument. A styled glyph from fallbackIcon
 * replaces any image that cannot be read or applied. Both the panel and the icon get listeners
 * that call E9.
 */
package app.admission;

import api.ImageDownloader;
import graphics.Colors;
import com.iw.mobile.IwMobileApp;

public class DocumentScreen extends ui.Dialogs {

    private ui.Panel panel;
    private int width;
    private int height;

    private Long documentId;

    public DocumentScreen(Long documentId, int width, int height) {
        this.documentId = documentId;
        this.width = width;
        this.height = height;
        initState();
        initLayout();
        initListeners();

        panel = new ui.Panel(new layouts.BorderLayout());
        panel.i0(new events.ActionListener() {
            @Override
            public void actionPerformed(events.ActionEvent evt) {
                DocumentScreen.this.E9();
            }
        });

        // documentId.toString() gives a decimal string, so Long.parseLong in loadDocument gets the
        // same value back; a null documentId throws NullPointerException here.
        loadDocument(documentId.toString());

        V8(new layouts.BorderLayout());

        j7("Center", panel);

        // The panel is 3 smaller in each dimension than requested, e.g. 300 by 200 gives 297 by
        // 197.
        panel.Z5(width - 3);
        panel.c6(height - 3);
    }

    private void renderDocument(ui.Icon icon) {
        try {
            panel.l1().E0(icon);
            panel.l1().A0((byte) 34);
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            icon = fallbackIcon();
            panel.l1().E0(icon);
            panel.l1().A0((byte) 34);
        } finally {
            // Runs on both paths, so whichever icon ended up in the style, original or fallback,
            // gets the E9 listener.
            icon.t(new events.ActionListener() {
                @Override
                public void actionPerformed(events.ActionEvent evt) {
                    DocumentScreen.this.E9();
                }
            });
        }
    }

    private void loadDocument(final String documentId) {
        String initialLogo = IwMobileApp.getInstance().initialLogoName(documentId);
        boolean logoPrecached = storage.LocalCache.h().e(initialLogo);

        // A download is tried only when the cache lacks the logo and the app reports being online;
        // otherwise the cache is read as it is.
        if (!logoPrecached && IwMobileApp.getInstance().isOnline()) {
            ImageDownloader imageDownloader = new ImageDownloader();
            Long employeeId = Long.parseLong(documentId);
            imageDownloader.download(IwMobileApp.getInstance().getSettings().getServer().getEndpoint().getBaseUrl(), IwMobileApp.getInstance().getPhotoPath(employeeId), initialLogo, true);
        }

        ui.Icon loadedIcon;
        try {
            loadedIcon = ui.Icon.h(storage.LocalCache.h().a(initialLogo));
        } catch (Exception ex) {
            // An unreadable or absent image is replaced by the fallback glyph.
            System.out.println(ex.getMessage());
            loadedIcon = fallbackIcon();
        }
        final ui.Icon logoIcon = loadedIcon;
        // When C0 is true the icon is applied at once; otherwise the same call goes to v0 as a
        // Runnable, which is why logoIcon is final.
        if (ui.Application.f0().C0()) {
            renderDocument(logoIcon);
        } else {
            Runnable renderTask = new Runnable() {
                @Override
                public void run() {
                    renderDocument(logoIcon);
                }
            };
            ui.Application.f0().v0(renderTask);
        }
    }

    private ui.Icon fallbackIcon() {
        styles.Style profileStyle = styles.StyleFactory.j().g("Button");
        profileStyle.C0(Colors.graphite);
        profileStyle.Q0(Colors.graphite);
        profileStyle.l0(4);
        return ui.IconFactory.m0('\ue002', profileStyle).c0(100);
    }

    private void initLayout() {
    }

    private void initListeners() {
    }

    private void initState() {
    }
}
