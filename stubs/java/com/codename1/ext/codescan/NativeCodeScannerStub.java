package com.codename1.ext.codescan;

/**
 * Stand-in: the native camera code scanner that the Android activity registers for codescan.CodeScanner. The
 * desktop has no camera scanner, so it reports itself unsupported; the app reads a code as typed text there
 * (app.model.ComponentFactory.scanCode).
 */
public class NativeCodeScannerStub implements codescan.CodeScanner {
    @Override
    public boolean isSupported() {
        return false;
    }
}
