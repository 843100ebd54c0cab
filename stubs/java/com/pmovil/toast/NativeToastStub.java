package com.pmovil.toast;

/**
 * Stand-in: the native Android toast (cn1lib com.pmovil.toast) that the Android activity registers for
 * toast.Toast. It is toast.Toast itself, which shows the message with Codename One's ToastBar on every
 * platform, the desktop included.
 */
public class NativeToastStub extends toast.Toast {
}
