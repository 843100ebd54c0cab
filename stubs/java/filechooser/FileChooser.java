package filechooser;

import events.ActionEvent;
import events.ActionListener;

/**
 * Stand-in: the file chooser of the cn1lib com.codename1.ext.filechooser (a native dialog limited to the
 * accepted types). This stand-in opens Codename One's file gallery for the accepted types where the port has
 * one (type -9999 with the property "javase.openGallery.accept", as the cn1lib does; on the desktop, the
 * JavaSE port's file dialog), else its gallery for all types, and applies the accepted types to the choice:
 * a file of another type counts as nothing chosen. The listener gets the chosen path as the event source, or a null event when nothing was chosen,
 * as with the cn1lib.
 */
public final class FileChooser {
    /** Codename One's gallery type for files of the types in "javase.openGallery.accept". */
    private static final int FILES_OF_TYPE = -9999;

    private FileChooser() {
    }

    /** Whether files of any type can be chosen here. */
    public static boolean isAvailable() {
        return com.codename1.ui.Display.getInstance().isGalleryTypeSupported(com.codename1.ui.Display.GALLERY_ALL);
    }

    public static boolean d() {
        return isAvailable();
    }

    /**
     * Lets the user choose a file of the {@code accept} types: a comma-separated list of extensions (".pdf")
     * and MIME types ("application/pdf", "image/*").
     */
    public static void showOpenDialog(final String accept, final ActionListener listener) {
        boolean typed = com.codename1.ui.Display.getInstance().isGalleryTypeSupported(FILES_OF_TYPE);
        if (typed) {
            com.codename1.ui.Display.getInstance().setProperty("javase.openGallery.accept", accept);
        }
        com.codename1.ui.Display.getInstance().openGallery(e -> {
            Object path = e == null ? null : e.getSource();
            if (path instanceof String && accepts(accept, (String) path)) {
                listener.actionPerformed(new ActionEvent(e));
            } else {
                listener.actionPerformed(null);
            }
        }, typed ? FILES_OF_TYPE : com.codename1.ui.Display.GALLERY_ALL);
    }

    public static void open(String accept, ActionListener listener) {
        showOpenDialog(accept, listener);
    }

    public static void f(String accept, ActionListener listener) {
        showOpenDialog(accept, listener);
    }

    /** Whether the file's extension is one of the accepted types (MIME types by their subtype, * for any). */
    private static boolean accepts(String accept, String path) {
        if (accept == null || accept.trim().length() == 0) {
            return true;
        }
        String lower = path.toLowerCase();
        for (String type : com.codename1.util.StringUtil.tokenize(accept, ',')) {
            type = type.trim().toLowerCase();
            String ext = type.startsWith(".") ? type.substring(1) : type.substring(type.indexOf('/') + 1);
            if (ext.equals("*") || lower.endsWith("." + ext)) {
                return true;
            }
        }
        return false;
    }
}
