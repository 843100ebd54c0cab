package org.littlemonkey.qrscanner;

/**
 * Stand-in: the native QR scanner (cn1lib org.littlemonkey.qrscanner) that the Android activity registers for
 * scanner.Scanner. The desktop has no camera scanner, so it reports itself unsupported; the app reads a code as
 * typed text there (app.model.ComponentFactory.scanCode).
 */
public class NativeScannerStub implements scanner.Scanner {
    @Override
    public boolean isSupported() {
        return false;
    }
}
