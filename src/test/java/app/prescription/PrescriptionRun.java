// Test support of app/prescription: the program on a fresh stand-in, logged in through its login
// screen, the care check opened the way the main menu's "Checagem de Cuidados" opens it, taps, and the
// stand-in's rows.
package app.prescription;

import app.admission.LoginScreen;
import app.admission.MainMenuScreen;
import app.model.ServerAddress;
import com.codename1.ui.Component;
import com.codename1.ui.Label;
import com.iw.mobile.IwMobileApp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import standin.StandInServer;
import standin.Table;
import testsupport.Server;
import testsupport.Ui;

final class PrescriptionRun {
    private static StandInServer server;
    private static int logins;
    /** The main menus of earlier logins (modal dialogs whose loops stay on the UI thread until closed). */
    private static final List<MainMenuScreen> menus = new ArrayList<>();

    private PrescriptionRun() {
    }

    static synchronized StandInServer server() {
        Ui.start();
        if (server == null) {
            server = Server.start();
        }
        return server;
    }

    /** Logs in as the nurse through the login screen, up to the main menu, on a fresh stand-in. */
    static MainMenuScreen login() {
        synchronized (PrescriptionRun.class) {
            if (server != null) {
                server.stop();
                server = null;
            }
        }
        final int port = server().port();
        // the earlier logins' menus are closed, newest first, so their modal loops unwind
        for (int i = menus.size() - 1; i >= 0; i--) {
            MainMenuScreen old = menus.remove(i);
            Ui.edt(() -> old.dispose());
            Ui.sleep(300);
        }
        // what an earlier test left open
        for (int i = 0; i < 5 && Ui.read(() -> Ui.current() instanceof com.codename1.ui.Dialog); i++) {
            Ui.edt(() -> {
                if (Ui.current() instanceof com.codename1.ui.Dialog) {
                    ((com.codename1.ui.Dialog) Ui.current()).dispose();
                }
            });
            Ui.sleep(500);
        }
        Ui.edt(() -> {
            IwMobileApp app = IwMobileApp.getInstance();
            ArrayList<ServerAddress> servers = new ArrayList<>();
            // a profile of its own per login: the check's cache (a database per profile) starts empty
            servers.add(new ServerAddress(1L, "Stand-in", "127.0.0.1", "IWCARE" + (++logins) + "_" + System.nanoTime(),
                    "enfermeira", port, false));
            app.saveServers(servers);
            // online, whatever mode an earlier test of this test JVM's home left
            app.setOfflineMode(false);
            app.init(null);
        });
        Ui.later(() -> IwMobileApp.getInstance().start());
        Ui.awaitScreen(LoginScreen.class);
        // dialogs come up at once, so a press never lands while one is still coming in
        Ui.edt(() -> {
            com.codename1.ui.plaf.LookAndFeel laf = com.codename1.ui.plaf.UIManager.getInstance().getLookAndFeel();
            laf.setDefaultDialogTransitionIn(null);
            laf.setDefaultDialogTransitionOut(null);
        });
        Ui.type(0, "enfermeira");
        Ui.type(1, "enf123");
        Ui.click("Entrar");
        MainMenuScreen menu = Ui.awaitScreen(MainMenuScreen.class);
        menus.add(menu);
        return menu;
    }

    /**
     * Logs in (with an empty cache of the check) and opens the care check from the main menu
     * ("Checagem de Cuidados"); waits for the activity list after its first synchronization.
     */
    static ScheduleListScreen2 openCareCheck() {
        login();
        return openCareCheckFromMenu();
    }

    /** From the main menu: "Checagem de Cuidados", up to the list after its first synchronization. */
    static ScheduleListScreen2 openCareCheckFromMenu() {
        tap("Checagem de Cuidados");
        ScheduleListScreen2 list = Ui.awaitScreen(ScheduleListScreen2.class);
        String first = slot(30101);
        Ui.await("the first synchronization", () -> !list.controller.isSyncing() && Ui.find(c -> first.equals(Ui.textOf(c))) != null);
        return list;
    }

    /** The time of a schedule (CAPPRESCRIPSCHED id) as the activity list shows it (Server.slot). */
    static String slot(long scheduleId) {
        return Server.slot(server(), scheduleId);
    }

    /** From the activity list: the slot's patients, then the patient's schedules at that time. */
    static ScheduleDetailScreen openDetail(String slot, String patient) {
        return openDetail(slot, 0, patient);
    }

    /** The same, tapping the nth card of that time (medication cards come before nursing ones). */
    static ScheduleDetailScreen openDetail(String slot, int nth, String patient) {
        tap(slot, nth);
        Ui.awaitScreen(ScheduleListScreen.class);
        tap(patient);
        return Ui.awaitScreen(ScheduleDetailScreen.class);
    }

    /** In the schedule detail: selects the cards showing these texts, then runs an action of "Ações". */
    static void action(String name, String... cards) {
        for (String card : cards) {
            tap(card);
        }
        tap("A\u00e7\u00f5es");
        Ui.await("the actions", () -> actionsShown());
        // a press while the dialog is still coming in may be lost: pressed again until it closes
        pressInDialog(name);
    }

    /** In the check's menu (the list's "Menu"): presses its entry name. */
    static void menu(String name) {
        tap("Menu");
        pressInDialog(name);
    }

    /** Answers the message or question on show with its OK. */
    static void ok() {
        pressInDialog("OK");
    }

    /** Presses the button name of the dialog on show, again while the same dialog stays on show. */
    static void pressInDialog(String name) {
        Ui.await("a dialog with '" + name + "'", () -> Ui.current() instanceof com.codename1.ui.Dialog
                && Ui.find(k -> k instanceof com.codename1.ui.Button && name.equals(Ui.textOf(k))) != null);
        Object dialog = Ui.read(() -> Ui.current());
        for (int i = 0; i < 5 && Ui.read(() -> Ui.current() == dialog); i++) {
            Ui.sleep(300);
            if (Ui.read(() -> Ui.current() == dialog)) {
                Ui.click(name);
            }
            for (int w = 0; w < 10 && Ui.read(() -> Ui.current() == dialog); w++) {
                Ui.sleep(300);
            }
        }
    }

    private static boolean actionsShown() {
        return Ui.current() instanceof com.codename1.ui.Dialog && "A\u00e7\u00f5es".equals(Ui.current().getTitle());
    }

    /** Taps (pointer press and release) the visible label or button whose text contains part. */
    static void tap(String part) {
        tap(part, 0);
    }

    /** Taps the nth visible label or button whose text contains part. */
    static void tap(String part, int nth) {
        Component c = Ui.await("'" + part + "'", () -> {
            // a component showing exactly part comes first, then one whose text contains it
            for (boolean exact : new boolean[] {true, false}) {
                int i = 0;
                for (Component k : Ui.all()) {
                    String t = Ui.textOf(k);
                    if (t != null && (exact ? t.trim().equals(part) : t.contains(part)) && k.isVisible() && k.getWidth() > 0 && k.getHeight() > 0 && i++ == nth) {
                        return k;
                    }
                }
            }
            return null;
        });
        tapComponent(c);
    }

    static void tapComponent(Component c) {
        Ui.edt(() -> {
            if (c.getParent() != null && c.getComponentForm() != null) {
                c.getComponentForm().scrollComponentToVisible(c);
            }
        });
        Ui.sleep(300);
        int[] x = {Ui.read(() -> c.getAbsoluteX() + c.getWidth() / 2)};
        int[] y = {Ui.read(() -> c.getAbsoluteY() + c.getHeight() / 2)};
        // the display's input events, as a finger's: the press taken before the release comes
        com.codename1.ui.Display.getInstance().pointerPressed(x, y);
        Ui.edt(() -> { });
        com.codename1.ui.Display.getInstance().pointerReleased(x, y);
    }

    /** Opens the picker (its arrow button) of the field that shows text, and taps its option. */
    static void pick(String text, String option) {
        tapComponent(iconNear(text, 0, Label.class));
        tap(option);
    }

    /** Taps the first icon-only button in the containers around the component showing text. */
    static void tapIconNear(String text) {
        tapIconNear(text, 0);
    }

    /** Taps the nth icon-only button in the innermost container around text that has one. */
    static void tapIconNear(String text, int nth) {
        tapComponent(iconNear(text, nth, com.codename1.ui.Button.class));
    }

    private static Component iconNear(String text, int nth, Class<?> kind) {
        return Ui.await("the button beside '" + text + "'", () -> {
            Component field = Ui.find(k -> text.equals(Ui.textOf(k)) && k.isVisible());
            for (Component p = field == null ? null : field.getParent(); p != null; p = p.getParent()) {
                int i = 0;
                for (Component k : allOf(p)) {
                    if (kind.isInstance(k) && ((Label) k).getIcon() != null
                            && (Ui.textOf(k) == null || Ui.textOf(k).isEmpty()) && i++ == nth) {
                        return k;
                    }
                }
            }
            return null;
        });
    }

    private static java.util.List<Component> allOf(Component c) {
        java.util.List<Component> out = new ArrayList<>();
        out.add(c);
        if (c instanceof com.codename1.ui.Container) {
            for (int i = 0; i < ((com.codename1.ui.Container) c).getComponentCount(); i++) {
                out.addAll(allOf(((com.codename1.ui.Container) c).getComponentAt(i)));
            }
        }
        return out;
    }

    /** Taps the first icon-only button of the current screen's content (its save button). */
    static void tapIconButton() {
        Component b = Ui.await("an icon button", () -> {
            for (Component k : allOf(Ui.current().getContentPane())) {
                if (k instanceof com.codename1.ui.Button && ((Label) k).getIcon() != null
                        && (Ui.textOf(k) == null || Ui.textOf(k).isEmpty()) && k.isVisible()) {
                    return k;
                }
            }
            return null;
        });
        tapComponent(b);
    }

    /** Reads a code through the scanner stand-in (its typed code) with the button beside "Código de Barras". */
    static void scan(String code) {
        tapIconNear("C\u00f3digo de Barras");
        Ui.await("the scanner", () -> Ui.current() instanceof com.codename1.ui.Dialog);
        Ui.type(0, code);
        pressInDialog("OK");
    }

    /** Types into the editable field in the innermost container around the label showing label. */
    static void typeInto(String label, String text) {
        Component field = fieldOf(label);
        Ui.edt(() -> ((com.codename1.ui.TextArea) field).setText(text));
    }

    /** As the user does: taps the field beside the label and types the text. */
    static void typeIn(String label, String text) {
        Component field = fieldOf(label);
        tapComponent(field);
        Ui.await("the field entered", () -> field.hasFocus());
        Ui.typeKeys(text);
    }

    /** The editable field in the innermost container around the label showing label. */
    static Component fieldOf(String label) {
        return Ui.await("the field of '" + label + "'", () -> {
            Component l = Ui.find(k -> label.equals(Ui.textOf(k)) && k.isVisible());
            for (Component p = l == null ? null : l.getParent(); p != null; p = p.getParent()) {
                for (Component k : allOf(p)) {
                    if (k instanceof com.codename1.ui.TextArea && ((com.codename1.ui.TextArea) k).isEditable() && k != l) {
                        return k;
                    }
                }
            }
            return null;
        });
    }

    /** Flips the switch beside the label showing text. */
    static void toggle(String text) {
        Component sw = Ui.await("the switch of '" + text + "'", () -> {
            Component label = Ui.find(k -> text.equals(Ui.textOf(k)) && k.isVisible());
            if (label != null) {
                for (Component k : allOf(label.getParent())) {
                    if (k instanceof com.codename1.components.Switch) {
                        return k;
                    }
                }
            }
            return null;
        });
        tapComponent(sw);
    }

    /** Whether some component shows text containing part now. */
    static boolean shows(String part) {
        return Ui.shows(part);
    }

    /** Waits until some component shows text containing part. */
    static void awaitShows(String part) {
        Ui.await("'" + part + "'", () -> Ui.find(c -> Ui.textOf(c) != null && Ui.textOf(c).contains(part)) != null);
    }

    /** The first row of a table of the check's cache (the list's controller) that where picks. */
    static Map<String, Object> local(ScheduleListScreen2 list, String table, String where) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (api.DataField f : list.controller.query(table, null, where, null).records.get(0).fields) {
            row.put(f.getName().toUpperCase(), f.getValue());
        }
        return row;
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
}
