// Test support of app/activity: the program on a fresh stand-in, logged in through its login screen up to
// the main menu, taps on what a screen shows, and the stand-in's table rows (read, and added for "today").
package app.activity;

import app.admission.LoginScreen;
import app.admission.MainMenuScreen;
import app.model.ServerAddress;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Label;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import standin.StandInServer;
import standin.Table;
import testsupport.Server;
import testsupport.Ui;

public final class ActivityRun {
    private static StandInServer server;

    private ActivityRun() {
    }

    static synchronized StandInServer server() {
        // the desktop's file chooser as AWT components, which CareRun.choose fills in
        System.setProperty("sun.awt.disableGtkFileDialogs", "true");
        Ui.start();
        if (server == null) {
            server = Server.start();
        }
        return server;
    }

    /** Logs in through the login screen (with a server entry for the stand-in stored first) up to the main menu. */
    static MainMenuScreen login(String user, String password) {
        final int port = server().port();
        closeDialogs();
        Server.openLogin(new ServerAddress(1L, "Stand-in", "127.0.0.1", "IWCARE", user, port, false), false);
        // the last two editable fields of the login screen are the user and the password
        int fields = Ui.read(() -> (int) Ui.all().stream().filter(c -> c instanceof com.codename1.ui.TextArea && c.isVisible()
                && ((com.codename1.ui.TextArea) c).isEditable()).count());
        Ui.type(fields - 2, user);
        Ui.type(fields - 1, password);
        Ui.click("Entrar");
        return Ui.settle(MainMenuScreen.class);
    }

    /** Logs in to the family portal (a locked server entry: its user is the admission number) up to its menu. */
    static void familyLogin(String admission, String password) {
        final int port = server().port();
        closeDialogs();
        ServerAddress s = new ServerAddress(1L, "Família", "127.0.0.1", "IWCARE", admission, port, false);
        s.setPasswordEnabled(true);
        s.setPassword(password);
        Server.openLogin(s, false);
        Ui.click("Entrar");
        Ui.awaitScreen(app.family.FamilyInfoScreen.class);
        Ui.click("Entrar");
        Ui.awaitScreen(app.family.FamilyMenu.class);
    }

    /**
     * Leaves what a previous test left open, as a user going back would: closes dialogs and runs each
     * screen's back command until a screen without one (the login screen) is shown.
     */
    static void closeDialogs() {
        // a toast on show (its timer) or a screen still sliding in: let it settle first
        Ui.awaitIdle();
        int quiet = 0;
        for (int i = 0; i < 40 && quiet < 3; i++) {
            com.codename1.ui.Form f = Ui.read(Ui::current);
            if (f == null || ui.Component.wrap(f) instanceof LoginScreen) {
                // replies of requests still under way may bring a dialog on the login screen
                quiet++;
                Ui.sleep(400);
                continue;
            }
            quiet = 0;
            if (f instanceof com.codename1.ui.Dialog) {
                Ui.later(() -> ((com.codename1.ui.Dialog) f).dispose());
            } else if (f.getBackCommand() != null) {
                Ui.later(() -> f.getBackCommand().actionPerformed(new com.codename1.ui.events.ActionEvent(f)));
            } else {
                return;
            }
            Ui.sleep(1000);
        }
    }

    /** Taps (pointer press and release) the visible label or button whose text contains part. */
    static void tap(String part) {
        Component c = Ui.await("'" + part + "'", () -> Ui.find(k -> Ui.textOf(k) != null && Ui.textOf(k).contains(part) && k.isVisible()));
        tapAt(c);
    }

    /** Taps the list row (a SelectableRow: Codename One's MultiButton) that shows text containing part. */
    static void tapRow(String part) {
        Component c = Ui.await("row '" + part + "'", () -> {
            Component k = Ui.find(x -> Ui.textOf(x) != null && Ui.textOf(x).contains(part) && x.isVisible());
            while (k != null && !(k instanceof com.codename1.components.MultiButton)) {
                k = k.getParent();
            }
            return k;
        });
        tapAt(c);
    }

    /** Scrolls c into view, then taps its middle (pointer press and release on the current form). */
    static void tapAt(Component c) {
        Ui.edt(() -> {
            Container scrollable = c.getParent();
            while (scrollable != null && !scrollable.isScrollableY()) {
                scrollable = scrollable.getParent();
            }
            if (scrollable != null) {
                scrollable.scrollComponentToVisible(c);
            }
        });
        Ui.awaitIdle();
        Ui.later(() -> {
            int x = c.getAbsoluteX() + c.getWidth() / 2;
            int y = c.getAbsoluteY() + c.getHeight() / 2;
            com.codename1.ui.Form form = Ui.current();
            form.pointerPressed(x, y);
            form.pointerReleased(x, y);
        });
    }

    /** Taps the visible label or button (a Button2 is a label) showing exactly text. */
    static void press(String text) {
        Component c = Ui.await("'" + text + "'", () -> Ui.find(k -> k instanceof Label && text.equals(((Label) k).getText()) && k.isVisible()));
        if (c instanceof com.codename1.ui.Button) {
            Ui.press(c);
        } else {
            // a Button2 (a label) acts on its own pointer release: sent to it directly, so a toast
            // over it cannot take the tap
            Ui.later(() -> {
                int x = c.getAbsoluteX() + c.getWidth() / 2;
                int y = c.getAbsoluteY() + c.getHeight() / 2;
                c.pointerPressed(x, y);
                c.pointerReleased(x, y);
            });
        }
    }

    /** Fills the n-th date field (app.pdf.CalendarField) of the current screen, as its picker would. */
    static void setDate(int index, Date date) {
        Ui.edt(() -> {
            int i = 0;
            for (Component c : Ui.all()) {
                Object w = ui.Component.wrap(c);
                if (w instanceof app.pdf.CalendarField && i++ == index) {
                    ((app.pdf.CalendarField) w).setDate(date);
                    return;
                }
            }
            throw new AssertionError("no date field " + index);
        });
    }

    /** Chooses key in the option field (DialogFactory's MapSelectDialog) labelled label, as its picker would. */
    static void choose(String label, int key) {
        Ui.edt(() -> {
            for (Component c : Ui.all()) {
                Object w = ui.Component.wrap(c);
                if (w instanceof app.model.DialogFactory.MapSelectDialog && label.equals(((app.model.DialogFactory.MapSelectDialog) w).getKey())) {
                    ((app.model.DialogFactory.MapSelectDialog) w).setIndex(key);
                    return;
                }
            }
            throw new AssertionError("no option field " + label);
        });
    }

    /** Chooses the entry key in the list field (DialogFactory's ListDialog) labelled label, as its picker would. */
    static void chooseEntry(String label, Long key) {
        Ui.edt(() -> {
            for (Component c : Ui.all()) {
                Object w = ui.Component.wrap(c);
                if (w instanceof app.model.DialogFactory.ListDialog && label.equals(((app.model.DialogFactory.ListDialog) w).getKey())) {
                    ((app.model.DialogFactory.ListDialog) w).setValue(key);
                    return;
                }
            }
            throw new AssertionError("no list field " + label);
        });
    }

    /** Types text into the field labelled label (DialogFactory's InputDialog), as the keyboard would. */
    static void fill(String label, String text) {
        Ui.edt(() -> {
            for (Component c : Ui.all()) {
                Object w = ui.Component.wrap(c);
                if (w instanceof app.model.DialogFactory.InputDialog && label.equals(((app.model.DialogFactory.InputDialog) w).getKey())) {
                    ((app.model.DialogFactory.InputDialog) w).setText(text);
                    return;
                }
            }
            throw new AssertionError("no text field " + label);
        });
    }

    /** Taps the search (lens) button of the text field labelled label (DialogFactory's InputDialog). */
    public static void searchIn(String label) {
        Component button = Ui.await("the search of " + label, () -> {
            for (Component c : Ui.all()) {
                Object w = ui.Component.wrap(c);
                if (w instanceof app.model.DialogFactory.InputDialog && label.equals(((app.model.DialogFactory.InputDialog) w).getKey())) {
                    Component found = null;
                    java.util.List<Component> inside = new ArrayList<>();
                    collect(c, inside);
                    // the lens comes before the clear button (DialogFactory.buildInputDialog)
                    for (Component k : inside) {
                        if (found == null && k instanceof Label && "".equals(((Label) k).getText()) && ((Label) k).getIcon() != null) {
                            found = k;
                        }
                    }
                    return found;
                }
            }
            return null;
        });
        tapAt(button);
    }

    private static void collect(Component c, java.util.List<Component> out) {
        out.add(c);
        if (c instanceof Container) {
            for (int i = 0; i < ((Container) c).getComponentCount(); i++) {
                collect(((Container) c).getComponentAt(i), out);
            }
        }
    }

    /** Presses the button whose text contains part (as a user's tap), without waiting. */
    static void click(String part) {
        Component c = Ui.await("button '" + part + "'", () -> Ui.find(k -> k instanceof com.codename1.ui.Button
                && ((com.codename1.ui.Button) k).getText() != null && ((com.codename1.ui.Button) k).getText().contains(part) && k.isVisible()));
        Ui.press(c);
    }

    /** Waits for a message showing text containing part, presses its button, and returns the message's texts. */
    static String answer(String part, String button) {
        String texts = Ui.await("a message with '" + part + "'", () -> Ui.current() instanceof com.codename1.ui.Dialog
                && Ui.find(c -> Ui.textOf(c) != null && Ui.textOf(c).contains(part)) != null
                ? Ui.all().stream().map(Ui::textOf).filter(t -> t != null).collect(java.util.stream.Collectors.joining(" | ")) : null);
        Ui.click(button);
        Ui.await("the message to close", () -> Ui.find(c -> Ui.textOf(c) != null && Ui.textOf(c).contains(part)) == null);
        return texts;
    }

    /** Waits until some component shows text containing part. */
    static void awaitShows(String part) {
        Ui.await("'" + part + "'", () -> Ui.find(c -> Ui.textOf(c) != null && Ui.textOf(c).contains(part)) != null);
    }

    /** The rows of a stand-in table whose column equals value (copies). */
    static List<Map<String, Object>> rows(String table, String column, Object value) {
        List<Map<String, Object>> out = new ArrayList<>();
        synchronized (server().store()) {
            Table t = server().store().table(table);
            for (Map<String, Object> row : t.rows) {
                Object v = row.get(t.column(column));
                if (v != null && Table.Values.compare(v, value) == 0) {
                    out.add(new LinkedHashMap<>(row));
                }
            }
        }
        return out;
    }

    /** Waits until a stand-in table holds count rows whose column equals value. */
    static void awaitRows(String table, String column, Object value, int count) {
        long end = System.currentTimeMillis() + 60000;
        while (rows(table, column, value).size() != count) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(table + " has " + rows(table, column, value).size() + " rows of " + column + " " + value
                        + ", not " + count + "; showing: " + Ui.describe());
            }
            Ui.sleep(200);
        }
    }

    static Map<String, Object> row(String table, Object id) {
        List<Map<String, Object>> r = rows(table, "ID", id);
        return r.isEmpty() ? null : r.get(0);
    }

    /** Adds a row (column, value pairs) to a stand-in table, as the hospital would hold it. */
    static void addRow(String table, Object... columnValue) {
        synchronized (server().store()) {
            Table t = server().store().table(table);
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 0; i < columnValue.length; i += 2) {
                String col = t.column((String) columnValue[i]);
                row.put(col, Table.Values.convert(t.typeOf(col), columnValue[i + 1]));
            }
            t.rows.add(row);
        }
    }

    /** Today plus days, at hour:minute. */
    static Date day(int days, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
