// Test support of app/belongings and app/laundry: the program on a fresh stand-in, logged in through
// its login screen up to the main menu, the taps a user makes, the desktop's file chooser (the
// camera/gallery stand-in) answered with a picture, and the stand-in's tables read back.
package app.belongings;

import app.admission.MainMenuScreen;
import app.model.ServerAddress;
import com.codename1.ui.Component;
import java.awt.FileDialog;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import standin.StandInServer;
import testsupport.Server;
import testsupport.Ui;

public final class BelongingsRun {
    private static StandInServer server;

    private BelongingsRun() {
    }

    /** The stand-in of this test run (started once). */
    public static synchronized StandInServer server() {
        // the chooser of the plain AWT toolkit, whose file field a test can fill in
        System.setProperty("sun.awt.disableGtkFileDialogs", "true");
        Ui.start();
        if (server == null) {
            server = Server.start();
        }
        return server;
    }

    /** Logs in as user through the login screen (a server entry for the stand-in stored first), up to the main menu. */
    public static MainMenuScreen login(String user, String password) {
        final int port = server().port();
        Server.openLogin(new ServerAddress(1L, "Stand-in", "127.0.0.1", "IWCARE", user, port, false), false);
        Ui.type(0, user);
        Ui.type(1, password);
        Ui.click("Entrar");
        return settled(MainMenuScreen.class);
    }

    /** Waits for the screen of type to show and its entry transition to end (taps during one are dropped). */
    public static <T> T settled(Class<T> type) {
        return Ui.settle(type);
    }

    /** Taps (pointer press and release on the current form) the visible component showing exactly text. */
    public static void tap(String text) {
        tapAt(Ui.await("'" + text + "'", () -> Ui.find(k -> text.equals(Ui.textOf(k)) && k.isVisible())));
    }

    /** Taps the first visible component whose text contains part. */
    public static void tapContaining(String part) {
        tapAt(Ui.await("'" + part + "'", () -> Ui.find(k -> Ui.textOf(k) != null && Ui.textOf(k).contains(part) && k.isVisible())));
    }

    public static void tapAt(Component c) {
        // a component below the visible part of a scrolling screen is scrolled into view first
        Ui.edt(() -> {
            for (com.codename1.ui.Container p = c.getParent(); p != null; p = p.getParent()) {
                if (p.isScrollableY()) {
                    p.scrollComponentToVisible(c);
                }
            }
        });
        Ui.awaitIdle();
        Ui.later(() -> {
            int x = c.getAbsoluteX() + c.getWidth() / 2;
            int y = c.getAbsoluteY() + c.getHeight() / 2;
            com.codename1.ui.Form f = Ui.current();
            f.pointerPressed(x, y);
            f.pointerReleased(x, y);
        });
    }

    /** Types into the text field whose hint or label is the n-th editable field of the current form. */
    public static void type(int index, String text) {
        Ui.type(index, text);
    }

    /**
     * From the main menu: the module's entry (menu text), its button (part of its text), the patient
     * search by name, the patient's row (part of its text) and "Selecionar"; returns the next screen.
     */
    public static <T> T openPatient(String menu, Class<?> entry, String button, Class<?> search, String name, String row, Class<T> next) {
        return openPatient(menu, entry, button, search, null, name, row, next);
    }

    /** As above, with the branch (when not null) picked in the search's first list before the search. */
    public static <T> T openPatient(String menu, Class<?> entry, String button, Class<?> search, String branch, String name, String row, Class<T> next) {
        tap(menu);
        settled(entry);
        // the button's text, its icon character aside
        // (a tap the modal entry screen drops while it settles is made again)
        for (int attempt = 0; attempt < 3; attempt++) {
            Component b = Ui.await("'" + button + "'", () -> Ui.find(k -> Ui.textOf(k) != null && Ui.textOf(k).replaceAll("[^\\p{L} ]", "").trim().equals(button)));
            if (attempt == 0) {
                tapAt(b);
            } else {
                Ui.press(b);
            }
            if (showsScreen(search, 5000)) {
                break;
            }
        }
        settled(search);
        if (branch != null) {
            pickFromList("Filial / Serviço", branch);
        }
        Ui.type(0, name);
        tap("Pesquisar");
        tapContaining(row);
        Ui.awaitIdle();
        tap("Selecionar");
        return settled(next);
    }

    /** As enfermeira: Benedita's (202) belongings to send to the family ("Envio de Pertences"), the one named item tapped. */
    public static void pickSentToFamily(String item) {
        login("enfermeira", "enf123");
        openPatient(" Controle de Pertences", BelongingsRegisterForm.class, "Envio de Pertences",
                PatientSearchPanel.class, "Benedita", "Prontuário: 202", PatientDetailForm.class);
        tapContaining("Enviar à Família");
        settled(BelongingsScreen.class);
        tap(item);
    }

    /** In a registration form: the item searched by (part of) its name, picked from the selection and confirmed. */
    public static void pickItem(String part, String name) {
        Ui.type(1, part);
        Component search = Ui.await("the name search", () -> {
            Component f = Ui.find(c -> c instanceof com.codename1.ui.TextField && part.equals(Ui.textOf(c)));
            return f == null ? null : f.getParent().getComponentAt(1);
        });
        tapAt(search);
        tap(name);
        Ui.awaitIdle();
        tap("Confirmar");
        Ui.await("the picked item", () -> Ui.find(c -> name.equals(Ui.textOf(c)) && !(Ui.current() instanceof com.codename1.ui.Dialog)));
    }

    /** Picks entry in the list of the first field still showing "Selecione um item...". */
    public static void select(String entry) {
        tap("Selecione um item...");
        tap(entry);
        Ui.await("the dialog to close", () -> !(Ui.current() instanceof com.codename1.ui.Dialog));
    }

    /**
     * Presses button (a form's image button), takes "GALERIA" in the origin dialog and answers the
     * desktop's chooser with a picture; waits until the picture is stored as a new image of the stand-in.
     */
    public static void addPicture(String button) {
        int before = rows("GLBIMAGE", "IDUSER", "enfermeira").size();
        tap(button);
        tapContaining("GALERIA");
        choose(picture());
        Ui.await("the picture's upload", () -> rows("GLBIMAGE", "IDUSER", "enfermeira").size() > before);
    }

    /** Opens the list of the field labelled label by its arrow button and taps entry. */
    public static void pickFromList(String label, String entry) {
        tapAt(Ui.await("the arrow of '" + label + "'", () -> {
            Component field = Ui.find(k -> label.equals(Ui.textOf(k)) && k.isVisible());
            return field == null ? null : Ui.find(k -> k instanceof com.codename1.ui.Label && ((com.codename1.ui.Label) k).getIcon() != null
                    && (Ui.textOf(k) == null || Ui.textOf(k).isEmpty()) && k.getParent() != null && k.getParent().getParent() == field.getParent());
        }));
        tap(entry);
        Ui.await("the dialog to close", () -> !(Ui.current() instanceof com.codename1.ui.Dialog));
    }

    /** Answers the modal dialog showing text with its button. */
    public static void answer(String text, String button) {
        Ui.await("a dialog with '" + text + "'", () -> Ui.current() instanceof com.codename1.ui.Dialog && showing(text));
        tap(button);
        Ui.await("the dialog to close", () -> !showing(text));
    }

    /** Whether the screen of type shows within millis. */
    static boolean showsScreen(Class<?> type, long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            if (Ui.read(() -> type.isInstance(ui.Component.wrap(Ui.current())))) {
                return true;
            }
            Ui.sleep(100);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** On the UI thread: whether the current form shows a text containing part. */
    static boolean showing(String part) {
        return Ui.find(c -> Ui.textOf(c) != null && Ui.textOf(c).contains(part)) != null;
    }

    /** Waits until the stand-in's table holds count rows whose column equals value; returns them. */
    public static List<Map<String, Object>> awaitRows(String table, String column, Object value, int count) {
        Ui.await(count + " rows of " + table, () -> rows(table, column, value).size() >= count);
        return rows(table, column, value);
    }

    /** A picture file (a small PNG of one colour) for the file chooser. */
    public static File picture() {
        try {
            File f = File.createTempFile("pertence", ".png");
            f.deleteOnExit();
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = img.createGraphics();
            g.setColor(new java.awt.Color(0x2e7d32));
            g.fillRect(0, 0, 64, 48);
            g.dispose();
            javax.imageio.ImageIO.write(img, "png", f);
            return f;
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * Answers the desktop's file chooser (what the camera and the gallery open on the desktop) with
     * the file: waits for the dialog, enters the file's path as a user would and confirms.
     */
    public static void choose(File file) {
        FileDialog fd = Ui.await("the file chooser", BelongingsRun::fileDialog);
        try {
            java.awt.EventQueue.invokeAndWait(() -> {
                fd.setDirectory(file.getParent());
                fd.setFile(file.getName());
            });
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // the chooser's own OK: typing the name in its selection field and pressing Enter
        try {
            java.awt.EventQueue.invokeAndWait(() -> {
                java.awt.TextField field = findField(fd);
                field.setText(file.getAbsolutePath());
                for (java.awt.event.ActionListener l : field.getActionListeners()) {
                    l.actionPerformed(new java.awt.event.ActionEvent(field, java.awt.event.ActionEvent.ACTION_PERFORMED, file.getAbsolutePath()));
                }
            });
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static FileDialog fileDialog() {
        for (Window w : Window.getWindows()) {
            if (w instanceof FileDialog && w.isShowing()) {
                return (FileDialog) w;
            }
        }
        return null;
    }

    private static java.awt.TextField findField(java.awt.Container c) {
        java.awt.TextField last = null;
        for (java.awt.Component k : c.getComponents()) {
            if (k instanceof java.awt.TextField) {
                last = (java.awt.TextField) k;
            } else if (k instanceof java.awt.Container) {
                java.awt.TextField f = findField((java.awt.Container) k);
                if (f != null) {
                    last = f;
                }
            }
        }
        return last;
    }

    /** A row's value of a column, named in any case. */
    public static Object value(Map<String, Object> row, String column) {
        for (Map.Entry<String, Object> e : row.entrySet()) {
            if (e.getKey().equalsIgnoreCase(column)) {
                return e.getValue();
            }
        }
        return null;
    }

    /** The rows of a stand-in table whose column equals value. */
    public static List<Map<String, Object>> rows(String table, String column, Object value) {
        List<Map<String, Object>> out = new ArrayList<>();
        synchronized (server().store()) {
            standin.Table t = server().store().table(table);
            for (Map<String, Object> row : t.rows) {
                Object v = row.get(t.column(column));
                if (v != null && standin.Table.Values.compare(v, value) == 0) {
                    out.add(new java.util.LinkedHashMap<>(row));
                }
            }
        }
        return out;
    }

    /** The stored bytes of an image. */
    public static byte[] file(Object imageId) {
        return server().store().files.get("GLBIMAGE/" + imageId);
    }

    static byte[] bytes(File f) throws java.io.IOException {
        return Files.readAllBytes(f.toPath());
    }
}
