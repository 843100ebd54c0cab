package media;

/**
 * Framework layer: takes a photo (Codename One's capture.Capture). On a phone the camera opens; on the desktop
 * (the JavaSE port) Codename One lets the user choose an image file instead. The photo is scaled to the width
 * and height given (-1 keeps the aspect ratio) and saved; the result is its file path, or null when cancelled.
 */
public final class Camera {
    private Camera() {
    }

    public static String capturePhoto(int width, int height) {
        return com.codename1.capture.Capture.capturePhoto(width, height);
    }

    public static String takePicture(int width, int height) {
        return capturePhoto(width, height);
    }

    public static String pick(int width, int height) {
        return capturePhoto(width, height);
    }

    public static String pickFile(int width, int height) {
        return capturePhoto(width, height);
    }

    public static String a(int width, int height) {
        return capturePhoto(width, height);
    }
}
