package com.codename1.ext.filechooser;

/**
 * Stand-in: the native part of the file chooser cn1lib, which the Android activity registers for
 * filechooser.FileChooser. The desktop has no native chooser; filechooser.FileChooser opens Codename One's own
 * file dialog instead, so this part reports itself supported exactly where that dialog is.
 */
public class FileChooserNativeStub implements services.Supportable {
    @Override
    public boolean isSupported() {
        return filechooser.FileChooser.isAvailable();
    }
}
