// Test support of app/prescription2: the program on a fresh stand-in, logged in as the prescriber
// (admin, CRM) through its login screen, the patient's prescription list opened, and the taps the
// tests use on its screens.
package app.prescription2;

import app.admission.AdmissionScreen;
import app.admission.LoginScreen;
import app.model.ServerAddress;
import com.codename1.components.MultiButton;
import com.codename1.ui.Button;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Label;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import standin.StandInServer;
import testsupport.Server;
import testsupport.Ui;

final class PrescriptionRun {
    private static StandInServer server;

    private PrescriptionRun() {
    }

    static synchronized StandInServer server() {
        Ui.start();
        if (server == null) {
            server = Server.start();
        }
        return server;
    }

    /**
     * A fresh stand-in for the next test (its tables as the data files give them), on the port of
     * the last one, so that nothing the app keeps from an earlier login points at a closed port.
     */
    static synchronized void restartServer() {
        if (server != null) {
            int port = server.port();
            server.stop();
            server = null;
            try {
                server = StandInServer.start(java.nio.file.Paths.get("stubs/server/data"), port);
            } catch (java.io.IOException e) {
                // the port is not free yet: a new one
            }
        }
        server();
    }

    /**
     * Logs in as the prescriber and opens the prescriptions of the admission from the patient's
     * screen (AdmissionScreen, "Prescrição").
     */
    static PrescriptionPanel openList(long admissionId) {
        restartServer();
        leave();
        final int port = server().port();
        // the mode another run may have left in the device's storage
        Server.openLogin(new ServerAddress(1L, "Stand-in", "127.0.0.1", "IWCARE", "admin", port, false), false);
        typeEditable(0, "admin");
        typeEditable(1, "admin123");
        Ui.click("Entrar");
        Ui.await("the main menu", () -> showing("Meus pacientes"));
        Ui.click(Ui.read(() -> com.iw.mobile.IwMobileApp.getInstance().translate("TT_My_Patients")));
        settle();
        tapAt(Ui.await("the patient", () -> Ui.find(k -> Ui.textOf(k) != null && Ui.textOf(k).startsWith("N\u00ba " + admissionId + " ")
                && k.isVisible())));
        Ui.awaitScreen(AdmissionScreen.class);
        awaitShows("Nº Atendimento: " + admissionId);
        Ui.sleep(500);
        if (Ui.read(() -> Ui.find(c -> c instanceof Button && "Prescrição".equals(((Button) c).getText()))) != null) {
            Ui.click("Prescrição");
        } else {
            // until the patient's screen has its "Prescrição" button: the list it opens
            Ui.later(() -> new PrescriptionPanel(new api.Session2(admissionId, "Paciente " + admissionId)).show());
        }
        PrescriptionPanel list = Ui.awaitScreen(PrescriptionPanel.class);
        Ui.await("the list", () -> showing("Vigência") || showing("Nenhuma prescrição"));
        return list;
    }

    /** True when the current form shows a text containing part (call on the UI thread). */
    static boolean showing(String part) {
        return Ui.find(c -> Ui.textOf(c) != null && Ui.textOf(c).contains(part) && c.isVisible()) != null;
    }

    static void awaitShows(String part) {
        Ui.await("'" + part + "'", () -> showing(part));
    }

    static void awaitGone(String part) {
        Ui.await("no '" + part + "'", () -> !showing(part));
    }

    /**
     * Goes back screen by screen (dialogs closed, forms by their back command) to the login screen,
     * as the user leaves: the action menu the editor was opened from and the main menu are closed on
     * the way, so no modal dialog of a test is left waiting under the next one.
     */
    static void leave() {
        for (int i = 0; i < 16; i++) {
            Object screen = Ui.read(() -> ui.Component.wrap(Ui.current()));
            if (screen == null || screen instanceof LoginScreen) {
                return;
            }
            Ui.edt(() -> {
                com.codename1.ui.Form f = Ui.current();
                if (f instanceof com.codename1.ui.Dialog) {
                    ((com.codename1.ui.Dialog) f).dispose();
                } else if (f.getBackCommand() != null) {
                    f.getBackCommand().actionPerformed(new com.codename1.ui.events.ActionEvent(f));
                }
            });
            Ui.sleep(700);
        }
    }

    /** Leaves the editor by its "Sair" (its back action) and closes the action menu it was opened from. */
    static void leaveEditor() {
        tap("Sair");
        Ui.await("the editor to close", () -> !(ui.Component.wrap(Ui.current()) instanceof PrescriptionPanel3));
        settle();
        if (Ui.read(() -> ui.Component.wrap(Ui.current()) instanceof PrescriptionWindow)) {
            press("Fechar");
        }
        Ui.awaitScreen(PrescriptionPanel.class);
    }

    /** Types into the n-th editable text field (the login's server combo is not one). */
    static void typeEditable(int index, String text) {
        Ui.type(index, text);
    }

    /** Opens the action menu of the prescription and presses one of its buttons. */
    static void action(long prescriptionId, String button) {
        tap("Prescrição " + prescriptionId);
        awaitShows("Prescrição: " + prescriptionId);
        press(button);
    }

    /** Opens the editor of the prescription (action menu, "Editar"). */
    static PrescriptionPanel3 openEditor(long prescriptionId) {
        action(prescriptionId, "Editar");
        return Ui.awaitScreen(PrescriptionPanel3.class);
    }

    /** Lets a screen or dialog that is being shown finish its transition before the next touch. */
    static void settle() {
        Ui.sleep(600);
        Ui.await("the screen to settle", () -> !com.codename1.ui.Display.getInstance().isInTransition()
                && Ui.current() != null && Ui.current().isVisible());
        Ui.sleep(400);
    }

    /** Taps (pointer press and release) the visible label showing exactly text, without waiting. */
    static void tap(String text) {
        settle();
        Component c = Ui.await("'" + text + "'", () -> Ui.find(k -> k instanceof Label && text.equals(((Label) k).getText()) && k.isVisible()));
        tapAt(c);
    }

    static void tapAt(Component c) {
        Ui.later(() -> {
            int x = c.getAbsoluteX() + c.getWidth() / 2;
            int y = c.getAbsoluteY() + c.getHeight() / 2;
            Ui.current().pointerPressed(x, y);
            Ui.current().pointerReleased(x, y);
        });
    }

    /** Waits for a message box, presses its button and returns the texts it showed. */
    static String answer(String button) {
        Ui.await("a dialog", () -> Ui.current() instanceof com.codename1.ui.Dialog);
        String texts = Ui.describe();
        press(button);
        return texts;
    }

    /** Presses the button whose text, without its padding, is text. */
    static void press(String text) {
        settle();
        Component c = Ui.await("button '" + text + "'", () -> Ui.find(k -> k instanceof Button && ((Button) k).getText() != null
                && ((Button) k).getText().trim().equals(text) && k.isVisible()));
        Ui.press(c);
    }

    /** Taps the value control of an editor's field, under its label. */
    static void tapField(String label) {
        Component l = Ui.await(label, () -> Ui.find(k -> k instanceof Label && label.equals(((Label) k).getText())));
        Component target = Ui.read(() -> {
            Container p = l.getParent();
            return p.getComponentAt(p.getComponentCount() - 1);
        });
        tapAt(target);
    }

    /** The text field of an editor's field, under its label. */
    static com.codename1.ui.TextField textField(String label) {
        return Ui.read(() -> textFieldOn(label));
    }

    /** The same, on the UI thread (null while there is none); a row editor's caption is a text area. */
    static com.codename1.ui.TextField textFieldOn(String label) {
        Component l = Ui.find(k -> !(k instanceof com.codename1.ui.TextField) && label.equals(Ui.textOf(k)));
        List<Component> in = new ArrayList<>();
        if (l != null) {
            collect(l.getParent(), in);
        }
        for (Component c : in) {
            if (c instanceof com.codename1.ui.TextField) {
                return (com.codename1.ui.TextField) c;
            }
        }
        return null;
    }

    /** Types into an editor's text field and moves the focus on, as the user leaving it does. */
    static void typeField(String label, String text) {
        com.codename1.ui.TextField f = textField(label);
        Ui.later(() -> {
            f.requestFocus();
            f.setText(text);
            Component next = f.getNextFocusDown();
            if (next != null) {
                next.requestFocus();
            }
        });
        // the text and the focus moved on in one task of the UI thread: once the text is there, both are taken
        Ui.await("'" + text + "' in '" + label + "'", () -> text.equals(f.getText()));
        Ui.awaitIdle();
    }

    /**
     * Searches a code in an editor's code field as the user does: the field entered, the text typed, then
     * the search button beside it touched (leaving the field for the button runs the search).
     */
    static void searchCode(String label, String text) {
        com.codename1.ui.TextField f = textField(label);
        Ui.later(() -> {
            f.requestFocus();
            f.setText(text);
        });
        Ui.await("the text typed", () -> text.equals(f.getText()));
        tapAt(Ui.read(() -> f.getParent().getComponentAt(f.getParent().getComponentCount() - 1)));
    }

    /** Presses the choice button of the n-th combo of the current dialog. */
    static void combo(int n) {
        settle();
        Component b = Ui.read(() -> {
            int i = 0;
            for (Component c : Ui.all()) {
                if (c instanceof MultiButton && i++ == n) {
                    List<Component> in = new ArrayList<>();
                    collect(c, in);
                    Component last = null;
                    for (Component k : in) {
                        if (k instanceof Button) {
                            last = k;
                        }
                    }
                    return last;
                }
            }
            return null;
        });
        Ui.press(b);
    }

    private static void collect(Component c, List<Component> out) {
        out.add(c);
        if (c instanceof Container) {
            for (int i = 0; i < ((Container) c).getComponentCount(); i++) {
                collect(((Container) c).getComponentAt(i), out);
            }
        }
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

    static Map<String, Object> row(String table, long id) {
        List<Map<String, Object>> r = rows(table, "ID", id);
        return r.isEmpty() ? null : r.get(0);
    }

    /** In CCID: the pending card tapped, a new event for the site picked by its search, and the card's medicament linked to it. */
    static void linkToANewEvent(String siteName) {
        tap("Sitio: ");
        press("Novo Evento CCID");
        Ui.awaitScreen(NewEventDialog.class);
        // the site's search button, beside its read-only field
        Component site = Ui.await("the site field", () -> Ui.find(c -> c instanceof com.codename1.ui.TextField
                && "S\u00edtio".equals(((com.codename1.ui.TextField) c).getHint())));
        tapAt(Ui.read(() -> site.getParent().getComponentAt(site.getParent().getComponentCount() - 1)));
        tap(siteName);
        Ui.awaitScreen(NewEventDialog.class);
        Ui.await("the site chosen", () -> siteName.equals(((com.codename1.ui.TextField) site).getText()));
        Ui.click("Associar o evento a este medicamento ?");
        press("OK");
        Ui.awaitScreen(AntimicrobialControl.class);
        awaitShows("Sitio: " + siteName);
    }
}
