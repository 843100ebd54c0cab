// Test support of the family portal: the program on a fresh stand-in, logged in through its login
// screen on a locked (family) server entry -- the admission number as user, its password kept with
// the entry -- up to the portal's info screen that LoginHandler shows for such an entry.
package app.family;

import app.model.ServerAddress;
import com.codename1.ui.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import standin.StandInServer;
import testsupport.Server;
import testsupport.Ui;

public final class FamilyRun {
    private static StandInServer server;

    private FamilyRun() {
    }

    /** The stand-in of this test run (started once). */
    public static synchronized StandInServer server() {
        Ui.start();
        if (server == null) {
            server = Server.start();
        }
        return server;
    }

    /** A fresh stand-in (the shipped data), so that each test starts from the same tables. */
    public static synchronized StandInServer freshServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
        return server();
    }

    /** Logs in on a locked entry of a fresh stand-in as the family of admission 5401, up to the info screen. */
    public static FamilyInfoScreen loginFamily() {
        return loginFamily(null);
    }

    /** The same, changing the fresh stand-in's data first (e.g. a system parameter). */
    public static FamilyInfoScreen loginFamily(java.util.function.Consumer<standin.Store> change) {
        startLogin(change);
        return Ui.awaitScreen(FamilyInfoScreen.class);
    }

    /** Presses "Entrar" on the login screen of a locked entry of a fresh (changed) stand-in, without waiting. */
    public static void startLogin(java.util.function.Consumer<standin.Store> change) {
        final int port = freshServer().port();
        // whatever an earlier test left open (modal dialogs first) is closed
        for (int i = 0; i < 10 && Ui.read(() -> Ui.current() instanceof com.codename1.ui.Dialog); i++) {
            Ui.later(() -> ((com.codename1.ui.Dialog) Ui.current()).dispose());
            Ui.sleep(300);
        }
        if (change != null) {
            synchronized (server().store()) {
                change.accept(server().store());
            }
        }
        ServerAddress entry = new ServerAddress(2L, "NexoCare", "127.0.0.1", "IWCARE", "5401", port, false);
        entry.setPasswordEnabled(true);
        entry.setPassword("fam123");
        Server.openLogin(entry, false);
        Ui.click("Entrar");
    }

    /** Logs in as the family and enters the portal's menu. */
    public static FamilyMenu menu() {
        return menu(null);
    }

    public static FamilyMenu menu(java.util.function.Consumer<standin.Store> change) {
        loginFamily(change);
        Ui.click("Entrar");
        return Ui.awaitScreen(FamilyMenu.class);
    }

    /**
     * Runs a tap that dials and returns the number the platform was asked to dial (Codename One's desktop
     * port reports it on the standard output, "dialing to N"; the simulator also shows a message).
     */
    public static String dialed(Runnable tap) {
        final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        final java.io.PrintStream old = System.out;
        System.setOut(new java.io.PrintStream(new java.io.OutputStream() {
            @Override
            public void write(int b) {
                old.write(b);
                synchronized (out) {
                    out.write(b);
                }
            }
        }, true));
        try {
            tap.run();
            return Ui.await("a call", () -> {
                synchronized (out) {
                    java.util.regex.Matcher m = java.util.regex.Pattern.compile("dialing to (\\S+)").matcher(out.toString());
                    return m.find() ? m.group(1) : null;
                }
            });
        } finally {
            System.setOut(old);
        }
    }

    /**
     * Runs a tap that opens a page in the browser and returns its URL: Codename One's desktop port starts the
     * browser program kept in its preference "externalBrowserExe" with the URL; a script stands in for it here.
     */
    public static String opened(Runnable tap) {
        java.util.prefs.Preferences prefs = java.util.prefs.Preferences.userNodeForPackage(com.codename1.ui.Component.class);
        try {
            java.nio.file.Path dir = java.nio.file.Files.createTempDirectory("browser");
            java.nio.file.Path out = dir.resolve("url.txt");
            java.nio.file.Path exe = dir.resolve("browser.sh");
            java.nio.file.Files.write(exe, ("#!/bin/sh\necho \"$1\" > '" + out + ".tmp' && mv '" + out + ".tmp' '" + out + "'\n").getBytes());
            exe.toFile().setExecutable(true);
            prefs.put("externalBrowserExe", exe.toString());
            tap.run();
            return Ui.await("a page opened", () -> {
                try {
                    return java.nio.file.Files.exists(out) ? new String(java.nio.file.Files.readAllBytes(out)).trim() : null;
                } catch (java.io.IOException e) {
                    throw new RuntimeException(e);
                }
            });
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        } finally {
            prefs.remove("externalBrowserExe");
        }
    }

    /** Sets a system parameter (IFRPARAMETER) of the store. */
    public static void param(standin.Store store, String name, String value) {
        standin.Table t = store.table("IFRPARAMETER");
        for (Map<String, Object> row : t.rows) {
            if (name.equals(row.get(t.column("NAME")))) {
                row.put(t.column("PARAMVALUE"), value);
            }
        }
    }

    /** Waits for the current screen to be of the code's class type and to show a text containing part. */
    public static <T> T awaitShowing(Class<T> type, String part) {
        T screen = Ui.awaitScreen(type);
        Ui.await("'" + part + "'", () -> Ui.find(c -> Ui.textOf(c) != null && Ui.textOf(c).contains(part)) != null);
        return screen;
    }

    /** Waits for a message box, returns its texts and presses its OK. */
    public static String answerMessage() {
        Ui.await("a message", () -> Ui.current() instanceof com.codename1.ui.Dialog
                && Ui.find(c -> c instanceof com.codename1.ui.Button && "OK".equals(((com.codename1.ui.Button) c).getText())) != null);
        return Ui.answerDialog("OK");
    }

    /** A file of the app's file store (downloaded report, attachment ...) whose name contains part, or null. */
    public static String storedFile(String part) {
        String home = storage.FileStore.getInstance().getAppHomePath();
        try {
            for (String name : com.codename1.io.FileSystemStorage.getInstance().listFiles(home)) {
                if (name.contains(part)) {
                    return name;
                }
            }
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        return null;
    }

    /** Waits for a text containing part on the current screen. */
    public static void awaitContaining(String part) {
        Ui.await("'" + part + "'", () -> Ui.find(c -> Ui.textOf(c) != null && Ui.textOf(c).contains(part)) != null);
    }

    /** Deletes the app's stored files whose names contain part (left by an earlier test). */
    public static void deleteStoredFiles(String part) {
        Ui.start();
        Ui.edt(() -> {
            String home = storage.FileStore.getInstance().getAppHomePath();
            try {
                for (String name : com.codename1.io.FileSystemStorage.getInstance().listFiles(home)) {
                    if (name.contains(part)) {
                        com.codename1.io.FileSystemStorage.getInstance().delete(home + name);
                    }
                }
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** Taps (pointer press and release) the label, button or text showing text, without waiting. */
    public static void tap(String text) {
        Component c = Ui.await("'" + text + "'", () -> Ui.find(k -> text.equals(Ui.textOf(k)) && k.isVisible()));
        tapAt(c);
    }

    /** Taps the first visible label, button or text whose text contains part. */
    public static void tapContaining(String part) {
        Component c = Ui.await("'..." + part + "...'", () -> Ui.find(k -> Ui.textOf(k) != null && Ui.textOf(k).contains(part)
                && k.isVisible()));
        tapAt(c);
    }

    /** Opens the choice list of the form field captioned caption (the row after the caption), without waiting. */
    public static void openField(String caption) {
        Component row = Ui.await("field '" + caption + "'", () -> {
            Component label = Ui.find(k -> caption.equals(Ui.textOf(k)) && k.isVisible());
            if (label == null) {
                return null;
            }
            com.codename1.ui.Container box = label.getParent();
            int i = box.getComponentIndex(label);
            return i + 1 < box.getComponentCount() ? box.getComponentAt(i + 1) : null;
        });
        tapAt(row);
    }

    /** Chooses option in the choice list of the form field captioned caption, and waits for the list to close. */
    public static void pick(String caption, String option) {
        com.codename1.ui.Form form = Ui.current();
        openField(caption);
        Ui.await("the choices of '" + caption + "'", () -> Ui.current() != form);
        tap(option);
        Ui.await("the form again", () -> Ui.current() == form);
        // the list's show returns after it closes, and only then is the field's handler done
        Ui.awaitIdle();
    }

    /**
     * A button, or a text of a list row (whose taps go to the row's lead button), is pressed as Ui.press does;
     * anything else is scrolled into view and touched at its middle.
     */
    public static void tapAt(Component c) {
        for (Component k = c; k != null; k = k.getParent()) {
            if (k instanceof com.codename1.components.MultiButton) {
                Ui.press(((com.codename1.components.MultiButton) k).getLeadComponent());
                return;
            }
        }
        if (c instanceof com.codename1.ui.Button) {
            Ui.press(c);
            return;
        }
        Ui.edt(() -> {
            // scrolled by the nearest container that scrolls (a form's tab, not always the parent)
            com.codename1.ui.Container p = c.getParent();
            while (p != null && p.getParent() != null && !p.isScrollableY()) {
                p = p.getParent();
            }
            if (p != null) {
                p.scrollComponentToVisible(c);
            }
        });
        Ui.await("the component's screen", () -> c.getComponentForm() == Ui.current());
        Ui.awaitIdle();
        // many of the portal's labels act on the press (pointer pressed listeners); a release after the press
        // opened another screen would land on that screen, so it is sent only to the screen that was pressed
        Ui.later(() -> {
            int x = c.getAbsoluteX() + c.getWidth() / 2;
            int y = c.getAbsoluteY() + c.getHeight() / 2;
            com.codename1.ui.Form pressed = Ui.current();
            pressed.pointerPressed(x, y);
            if (Ui.current() == pressed) {
                pressed.pointerReleased(x, y);
            }
        });
    }

    /** The rows of a stand-in table whose column equals value. */
    public static List<Map<String, Object>> rows(String table, String column, Object value) {
        List<Map<String, Object>> out = new ArrayList<>();
        synchronized (server().store()) {
            standin.Table t = server().store().table(table);
            for (Map<String, Object> row : t.rows) {
                Object v = row.get(t.column(column));
                if (v != null && standin.Table.Values.compare(v, value) == 0) {
                    out.add(row);
                }
            }
        }
        return out;
    }
}
