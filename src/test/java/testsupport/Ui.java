package testsupport;

import com.codename1.ui.Button;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Dialog;
import com.codename1.ui.Display;
import com.codename1.ui.Form;
import com.codename1.ui.Label;
import com.codename1.ui.TextArea;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Test support: runs Codename One's JavaSE port (needs a display, e.g. Xvfb), and finds, reads and presses what the
 * current form shows. Actions that may open a modal dialog are queued with {@link #later}, so the test thread stays
 * free to answer the dialog.
 */
public final class Ui {
    private static boolean started;

    private Ui() {
    }

    /** Starts the display once per test run, phone-like (portrait 480x854: some screens need the height). */
    public static synchronized void start() {
        if (!started) {
            ownHome();
            Display.init(null);
            Display.getInstance().setWindowSize(480, 854);
            started = true;
        }
    }

    /**
     * Each test class runs in a JVM of its own, on the home of its fork (the pom's argLine, target/test-home-N), which the
     * earlier classes of the same fork used too: the app's Storage and databases (.cn1) go to a new home inside it, empty
     * as on a new device, and nothing of another JVM's is removed.
     */
    private static void ownHome() {
        java.nio.file.Path home = java.nio.file.Paths.get(System.getProperty("user.home"));
        if (!home.getFileName().toString().startsWith("test-home-")) {
            return;
        }
        try {
            System.setProperty("user.home", java.nio.file.Files.createTempDirectory(java.nio.file.Files.createDirectories(home), "jvm-").toString());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * Runs on the UI thread and waits; for work that opens no modal dialog. What it throws is thrown here (Codename
     * One's wait would never end on it).
     */
    public static void edt(Runnable r) {
        RuntimeException[] thrown = new RuntimeException[1];
        Display.getInstance().callSeriallyAndWait(() -> {
            try {
                r.run();
            } catch (RuntimeException e) {
                thrown[0] = e;
            }
        });
        if (thrown[0] != null) {
            throw thrown[0];
        }
    }

    /** Runs on the UI thread without waiting. */
    public static void later(Runnable r) {
        Display.getInstance().callSerially(r);
    }

    /** Reads a value on the UI thread. */
    public static <T> T read(Supplier<T> s) {
        Object[] box = new Object[1];
        edt(() -> box[0] = s.get());
        @SuppressWarnings("unchecked")
        T t = (T) box[0];
        return t;
    }

    /** Waits up to 60 s for a non-null, non-false value read on the UI thread. */
    public static <T> T await(String what, Supplier<T> s) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            T t = read(s);
            if (t != null && !Boolean.FALSE.equals(t)) {
                return t;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; showing: " + describe());
            }
            sleep(100);
        }
    }

    public static Form current() {
        return Display.getInstance().getCurrent();
    }

    /** Waits for the current form (or dialog) to be the code's class {@code type}, and returns that screen. */
    public static <T> T awaitScreen(Class<T> type) {
        return await(type.getSimpleName(), () -> {
            Object w = ui.Component.wrap(current());
            return type.isInstance(w) ? type.cast(w) : null;
        });
    }

    /** Waits for the screen of type to show and stand still (taps during its transition are dropped), and returns it. */
    public static <T> T settle(Class<T> type) {
        T screen = awaitScreen(type);
        awaitIdle();
        return screen;
    }

    /**
     * Waits for the current screen to stand still: no transition between screens nor animation of the form (a
     * scroll, a sliding part) running, no modal show of a dialog already closed still to return (the code after
     * it, which takes what was chosen in the dialog, then has run), and what the UI thread had queued until then run.
     */
    public static void awaitIdle() {
        await("the screen to stand still", () -> !Display.getInstance().isInTransition()
                && (current() == null || !animating(current())) && !returning());
        edt(() -> { });
        edt(() -> { });
    }

    /**
     * Whether the latest modal show of the app's dialogs (ui.Dialogs, its waits read by reflection) has its dialog
     * closed and has yet to return: it returns on its next wake-up, later on a busy machine.
     */
    private static boolean returning() {
        try {
            java.lang.reflect.Field waits = ui.Dialogs.class.getDeclaredField("waits");
            waits.setAccessible(true);
            List<?> shows = (List<?>) waits.get(null);
            if (shows.isEmpty()) {
                return false;
            }
            Object latest = shows.get(shows.size() - 1);
            java.lang.reflect.Field ended = latest.getClass().getDeclaredField("ended");
            ended.setAccessible(true);
            return ended.getBoolean(latest);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Whether the form runs a transient animation (a scroll, a layout animation): its internal animations (package
     * private, read by reflection) or its animation manager's; not the ones that run for good (a text field's cursor, a
     * label's ticker).
     */
    private static boolean animating(Form f) {
        try {
            java.lang.reflect.Field internal = Form.class.getDeclaredField("internalAnimatableComponents");
            internal.setAccessible(true);
            List<?> running = (List<?>) internal.get(f);
            return running != null && running.stream().anyMatch(a -> !(a instanceof Label && ((Label) a).isTickerRunning()))
                    || f.getAnimationManager().isAnimating();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Every component of the current form (content, toolbar, dialog body), depth first. */
    public static List<Component> all() {
        List<Component> out = new ArrayList<>();
        Form f = current();
        if (f != null) {
            collect(f, out);
        }
        return out;
    }

    private static void collect(Component c, List<Component> out) {
        out.add(c);
        if (c instanceof Container) {
            Container k = (Container) c;
            for (int i = 0; i < k.getComponentCount(); i++) {
                collect(k.getComponentAt(i), out);
            }
        }
    }

    public static String textOf(Component c) {
        if (c instanceof Label) {
            return ((Label) c).getText();
        }
        if (c instanceof TextArea) {
            return ((TextArea) c).getText();
        }
        return null;
    }

    /** The first component of the current form that satisfies {@code p}, or null. */
    public static Component find(Predicate<Component> p) {
        for (Component c : all()) {
            if (p.test(c)) {
                return c;
            }
        }
        return null;
    }

    /** Waits for a component showing exactly {@code text}. */
    public static Component awaitText(String text) {
        return await("'" + text + "'", () -> find(c -> text.equals(textOf(c)) && c.isVisible()));
    }

    /** Waits for the title bar's back arrow (the button of a back command with Material's arrow_back icon). */
    public static Component awaitBackArrow() {
        return await("the back arrow", () -> find(c -> c instanceof Button && ((Button) c).getCommand() != null
                && ((Button) c).getCommand().getMaterialIcon() == '\ue5c4'));
    }

    /** True when some component of the current form shows text containing {@code part}. */
    public static boolean shows(String part) {
        return read(() -> find(c -> textOf(c) != null && textOf(c).contains(part)) != null);
    }

    /** Presses the button showing {@code text} (as a user's tap: press and release), without waiting. */
    public static void click(String text) {
        Component c = await("button '" + text + "'", () -> find(k -> k instanceof Button && text.equals(((Button) k).getText())));
        press(c);
    }

    public static void press(Component c) {
        later(() -> {
            Button b = (Button) c;
            b.pressed();
            b.released();
        });
    }

    /** Types into the n-th text field of the current form. */
    public static void type(int index, String text) {
        boolean typed = read(() -> {
            int i = 0;
            for (Component c : all()) {
                if (c instanceof TextArea && c.isVisible() && ((TextArea) c).isEditable() && i++ == index) {
                    ((TextArea) c).setText(text);
                    return true;
                }
            }
            return false;
        });
        if (!typed) {
            throw new AssertionError("no text field " + index + "; showing: " + describe());
        }
    }

    /** Types as the keyboard does: into the field being edited, else into the focused one (a key starts its editing). */
    public static void typeKeys(String text) {
        Component f = await("a field to type into", () -> {
            Component edited = com.codename1.impl.javase.TextEditUtil.curEditedComponent;
            Component focused = current().getFocused();
            return edited instanceof TextArea && ((TextArea) edited).isEditing() ? edited : focused instanceof TextArea ? focused : null;
        });
        edt(() -> ((TextArea) f).setText(text));
    }

    /** Closes the modal dialogs an earlier step or test left open (their show() then returns). */
    public static void closeDialogs() {
        for (int i = 0; i < 10 && read(() -> current() instanceof Dialog); i++) {
            edt(() -> {
                if (current() instanceof Dialog) {
                    ((Dialog) current()).dispose();
                }
            });
            sleep(300);
        }
    }

    /** Waits for a modal dialog, returns its texts, and presses its button {@code button}. */
    public static String answerDialog(String button) {
        Form dialog = await("a dialog", () -> current() instanceof Dialog ? current() : null);
        String texts = describe();
        click(button);
        await("the dialog to close", () -> current() != dialog);
        return texts;
    }

    /** The texts the current form shows, for messages. */
    public static String describe() {
        return read(() -> {
            StringBuilder sb = new StringBuilder();
            Form f = current();
            sb.append(f == null ? "nothing" : f.getClass().getName() + " '" + f.getTitle() + "'");
            for (Component c : all()) {
                String t = textOf(c);
                if (t != null && t.length() > 0) {
                    sb.append(" | ").append(t);
                }
            }
            return sb.toString();
        });
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
