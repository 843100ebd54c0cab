package builder;

/**
 * Framework layer: the state machine's resource bundle (Codename One's Resources). The project ships no .res
 * file: images are read by name from the class path (src/main/resources, "/name"), and themes come from a
 * Codename One resource file only when one with the bundle's name exists on the class path.
 */
public class Resources {
    private final String path;
    private final com.codename1.ui.util.Resources peer;

    private Resources(String path, com.codename1.ui.util.Resources peer) {
        this.path = path;
        this.peer = peer;
    }

    /** The Codename One resource file behind the bundle, or null when images come from the class path. */
    public com.codename1.ui.util.Resources getPeer() {
        return peer;
    }

    /** Opens a bundle; a resource file at that path (with or without ".res") is read if present. */
    public static Resources openResource(String path) throws java.io.IOException {
        String file = path.endsWith(".res") ? path : path + ".res";
        try (java.io.InputStream in = com.codename1.ui.Display.getInstance().getResourceAsStream(Resources.class, file)) {
            if (in != null) {
                return new Resources(path, com.codename1.ui.util.Resources.open(in));
            }
        }
        return new Resources(path, null);
    }

    /** Opens a bundle whose themes may be overlaid (Codename One's openLayered); see {@link #openResource}. */
    public static Resources openThemeResource(String path) throws java.io.IOException {
        String file = path.endsWith(".res") ? path.substring(0, path.length() - 4) : path;
        try (java.io.InputStream in = com.codename1.ui.Display.getInstance().getResourceAsStream(Resources.class, file + ".res")) {
            if (in == null) {
                return new Resources(path, null);
            }
        }
        return new Resources(path, com.codename1.ui.util.Resources.openLayered(file));
    }

    public String getPath() {
        return path;
    }

    /** The names of the themes in the bundle (none without a resource file). */
    public String[] getThemeNames() {
        return peer == null ? new String[0] : peer.getThemeResourceNames();
    }

    /** The theme's properties, as the theme manager takes them. */
    public java.util.Hashtable getTheme(String name) {
        return peer == null ? null : peer.getTheme(name);
    }

    /** The bundle as the catalogue of its images. */
    public Resources getImageCatalog() {
        return this;
    }

    public ui.Icon getImage(String name) {
        return getIcon(name);
    }

    /** An image of the bundle, else the class-path resource "/name"; null when neither exists. */
    public ui.Icon getIcon(String name) {
        if (peer != null && peer.getImage(name) != null) {
            return new ui.Icon(peer.getImage(name));
        }
        String resource = name.startsWith("/") ? name : "/" + name;
        try (java.io.InputStream in = com.codename1.ui.Display.getInstance().getResourceAsStream(Resources.class, resource)) {
            if (in == null) {
                return null;
            }
            return new ui.Icon(com.codename1.ui.Image.createImage(in));
        } catch (java.io.IOException e) {
            return null;
        }
    }
}
