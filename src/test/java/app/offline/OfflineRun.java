// Test support of the offline part: the program on a fresh stand-in, logged in (online or offline)
// through its login screen up to the main menu, the offline mode switched as OfflineModeScreen does,
// and reads of the stand-in's tables.
package app.offline;

import app.admission.MainMenuScreen;
import app.model.ServerAddress;
import com.codename1.ui.BrowserComponent;
import com.codename1.ui.Component;
import com.codename1.ui.Label;
import com.iw.mobile.IwMobileApp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import standin.StandInServer;
import testsupport.Server;
import testsupport.Ui;

final class OfflineRun {
    private static StandInServer server;

    private OfflineRun() {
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

    /** Logs in as user through the login screen, online or (offline true) from the offline cache. */
    static MainMenuScreen login(String user, String password, boolean offline) {
        return login(user, user, password, offline);
    }

    /** As login, on a server entry kept for entryUser (the user typed in its place). */
    static MainMenuScreen login(String entryUser, String user, String password, boolean offline) {
        enter(entryUser, user, password, offline);
        return Ui.awaitScreen(MainMenuScreen.class);
    }

    /** Logs in as user through the login screen, up to pressing "Entrar". */
    static void enter(String user, String password, boolean offline) {
        enter(user, user, password, offline);
    }

    /** As enter, on a server entry kept for entryUser. */
    static void enter(String entryUser, String user, String password, boolean offline) {
        final int port = server().port();
        Ui.closeDialogs();
        Server.openLogin(new ServerAddress(1L, "Stand-in", "127.0.0.1", "IWCARE", entryUser, port, false), offline);
        // the last two editable fields of the login screen are the user and the password
        int fields = Ui.read(() -> (int) Ui.all().stream().filter(c -> c instanceof com.codename1.ui.TextArea && c.isVisible()
                && ((com.codename1.ui.TextArea) c).isEditable()).count());
        Ui.type(fields - 2, user);
        Ui.type(fields - 1, password);
        Ui.click("Entrar");
    }

    /** Taps (pointer press and release) the label or button showing text, without waiting. */
    static void tap(String text) {
        tapAt(Ui.await("'" + text + "'", () -> Ui.find(k -> k instanceof Label && text.equals(((Label) k).getText()) && k.isVisible())));
    }

    /** Taps the first visible component showing exactly text (label, button or text row), without waiting. */
    static void tapText(String text) {
        tapAt(Ui.await("'" + text + "'", () -> Ui.find(k -> text.equals(Ui.textOf(k)) && k.isVisible())));
    }

    /**
     * "Atualiz. Cache Off-line" of the main menu: chooses the kind of cache (when not null), with the
     * images, starts the download, answers the schedule's day question and waits for the main menu.
     */
    static void downloadCache(String kind) {
        Ui.click(" " + Ui.read(() -> IwMobileApp.getInstance().getTagPrefix()));
        Ui.awaitScreen(app.admission.CacheSettingsPanel.class);
        if (kind != null) {
            tapText("Pacientes da agenda");
            tapText(kind);
            Ui.await("the kind chosen", () -> Ui.find(k -> kind.equals(Ui.textOf(k)) && k.isVisible() && !(Ui.current() instanceof com.codename1.ui.Dialog)));
        }
        tapAt(Ui.await("the images switch", () -> Ui.find(c -> c instanceof com.codename1.components.Switch)));
        Ui.await("images on", () -> ((com.codename1.components.Switch) Ui.find(c -> c instanceof com.codename1.components.Switch)).isOn());
        tap("Iniciar");
        if (kind == null) {
            Ui.answerDialog(Ui.read(() -> IwMobileApp.getInstance().translate("TT_Yes")));
        }
        Ui.awaitScreen(MainMenuScreen.class);
    }

    /** Runs the overflow-menu command named name of the current screen, as choosing it in the menu does. */
    static void menu(String name) {
        com.codename1.ui.Command command = Ui.await("the menu item " + name, () -> {
            com.codename1.ui.Toolbar bar = Ui.current().getToolbar();
            if (bar != null) {
                for (com.codename1.ui.Command c : bar.getOverflowCommands()) {
                    if (name.equals(c.getCommandName())) {
                        return c;
                    }
                }
            }
            return null;
        });
        Ui.later(() -> Ui.current().dispatchCommand(command, new com.codename1.ui.events.ActionEvent(command)));
    }

    /** Runs the back command of the current screen, as its back button does. */
    static void back() {
        ui.Action back = Ui.await("a back command", () -> ((ui.Screen) ui.Component.wrap(Ui.current())).getBackAction());
        Ui.later(() -> back.actionPerformed(null));
    }

    /**
     * Opens the evolution form of the current add-evolution screen (its edit button, East of the
     * template choice) and waits for the template page; returns the form's screen.
     */
    static app.evolution.EvolutionScreen openForm() {
        tapAt(Ui.await("the edit button", () -> {
            for (Component c : Ui.all()) {
                if (c instanceof com.codename1.ui.Button && "IwButtonStyle".equals(c.getUIID()) && c.isVisible()) {
                    return c;
                }
            }
            return null;
        }));
        app.evolution.EvolutionScreen form = Ui.awaitScreen(app.evolution.EvolutionScreen.class);
        Ui.await("the template page", () -> form.getContent().isLoaded() && Ui.find(c -> c instanceof BrowserComponent) != null);
        awaitPage();
        return form;
    }

    /** Waits until the shown page has loaded and bound its fields (the form's callbacks are in the page). */
    static void awaitPage() {
        BrowserComponent page = (BrowserComponent) Ui.await("the page", () -> Ui.find(c -> c instanceof BrowserComponent));
        // asked from this thread, as the UI thread may still be creating the browser (and a question
        // answered by callback would navigate a page that is not yet the form's)
        long end = System.currentTimeMillis() + 60000;
        while (!"true".equals(page.executeAndReturnString("String(typeof window.iwValue=='function'"
                + "&&document.querySelector('[ng-model]')!=null)"))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the page's fields bound; showing: " + Ui.describe());
            }
            Ui.sleep(100);
        }
    }

    /**
     * Types text into the page's field bound to variable name, as a user does (the value, then its
     * input and change events), and waits until the form holds it.
     */
    static void typeInPage(app.evolution.EvolutionScreen form, String name, String text) {
        String js = "var e=document.querySelector('[ng-model=\"variables." + name + "\"]');e.value='"
                + text.replace("'", "\\'") + "';e.dispatchEvent(new Event('input'));e.dispatchEvent(new Event('change'));";
        Ui.edt(() -> ((BrowserComponent) Ui.find(c -> c instanceof BrowserComponent)).execute(js));
        Ui.await(name + " typed", () -> text.equals(form.getContent().getValues().get(name)));
    }

    /** Taps the row showing text in an open drop-down list (a combo box's popup), without waiting. */
    static void tapListItem(String text) {
        // the popup's list (the combo box on the screen below is a List too)
        com.codename1.ui.List<?> list = (com.codename1.ui.List<?>) Ui.await("the list", () -> Ui.find(c -> c instanceof com.codename1.ui.List
                && !(c instanceof com.codename1.ui.ComboBox)));
        // the popup may still be sliding in (taps during a transition are dropped, rows not yet in place)
        Ui.await("the list on screen", () -> list.getHeight() > 0 && list.getComponentForm() == Ui.current()
                && !com.codename1.ui.Display.getInstance().isInTransition());
        int index = Ui.read(() -> {
            for (int i = 0; i < list.size(); i++) {
                if (text.equals(String.valueOf(list.getModel().getItemAt(i)))) {
                    return i;
                }
            }
            throw new AssertionError("no '" + text + "' in the list");
        });
        Ui.later(() -> {
            int row = list.getHeight() / list.size();
            int x = list.getAbsoluteX() + list.getWidth() / 2;
            int y = list.getAbsoluteY() + row * index + row / 2;
            Ui.current().pointerPressed(x, y);
            Ui.current().pointerReleased(x, y);
        });
    }

    /** Goes back (each screen's back command) until the main menu shows. */
    static void backToMenu() {
        for (int i = 0; i < 6 && !Ui.read(() -> ui.Component.wrap(Ui.current()) instanceof MainMenuScreen); i++) {
            com.codename1.ui.Form left = Ui.read(Ui::current);
            back();
            Ui.await("the screen behind", () -> Ui.current() != left && !com.codename1.ui.Display.getInstance().isInTransition());
        }
        Ui.awaitScreen(MainMenuScreen.class);
    }

    /** Waits for a modal dialog and presses its OK; returns its texts. */
    static String ok() {
        return Ui.answerDialog("OK");
    }

    /** The n-th button (0 = first) of the current screen's content (not its toolbar), e.g. icon-only ones. */
    static Component button(int n) {
        return Ui.await("button " + n, () -> {
            List<Component> buttons = new ArrayList<>();
            for (Component c : Ui.all()) {
                if (c instanceof com.codename1.ui.Button && !(c instanceof com.codename1.ui.RadioButton) && c.isVisible()
                        && !isInToolbar(c)) {
                    buttons.add(c);
                }
            }
            return buttons.size() > n ? buttons.get(n) : null;
        });
    }

    private static boolean isInToolbar(Component c) {
        for (Component p = c; p != null; p = p.getParent()) {
            if (p instanceof com.codename1.ui.Toolbar) {
                return true;
            }
        }
        return false;
    }

    /** Taps the middle of a component of the current form, without waiting. */
    static void tapAt(Component c) {
        // a screen that has just opened may still be sliding in: tap once it stands laid out
        Ui.await("the component on screen", () -> c.getWidth() > 0 && c.getComponentForm() == Ui.current()
                && !com.codename1.ui.Display.getInstance().isInTransition());
        Ui.later(() -> {
            int x = c.getAbsoluteX() + c.getWidth() / 2;
            int y = c.getAbsoluteY() + c.getHeight() / 2;
            Ui.current().pointerPressed(x, y);
            Ui.current().pointerReleased(x, y);
        });
    }

    /** The rows of a stand-in table whose column equals value. */
    static List<Map<String, Object>> rows(String table, String column, Object value) {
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
