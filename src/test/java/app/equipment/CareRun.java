// Test support of the patient's care screens (app/equipment, delivery, gas, allergy, attachment): the
// program on a fresh stand-in, logged in through its login screen, the patient's screen (AdmissionScreen)
// opened, its care buttons pressed, the taps the tests use and the stand-in's tables read back.
package app.equipment;

import app.admission.AdmissionScreen;
import app.model.ServerAddress;
import com.codename1.ui.Button;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Dialog;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import standin.StandInServer;
import testsupport.Server;
import testsupport.Ui;

public final class CareRun {
    private static StandInServer server;

    private CareRun() {
    }

    public static synchronized StandInServer server() {
        System.setProperty("sun.awt.disableGtkFileDialogs", "true");
        Ui.start();
        if (server == null) {
            server = Server.start();
        }
        return server;
    }

    /** Logs in as the nurse and opens the patient's screen of the admission from "Meus pacientes". */
    public static void openPatient(long admissionId) {
        final int port = server().port();
        Ui.closeDialogs();
        Server.openLogin(new ServerAddress(1L, "Stand-in", "127.0.0.1", "IWCARE", "enfermeira", port, false), false);
        Ui.type(0, "enfermeira");
        Ui.type(1, "enf123");
        Ui.click("Entrar");
        Ui.await("the main menu", () -> showing("Meus pacientes") || showing("Meus Pacientes"));
        press(Ui.read(() -> com.iw.mobile.IwMobileApp.getInstance().translate("TT_My_Patients")));
        tap("N\u00ba " + admissionId);
        Ui.awaitScreen(AdmissionScreen.class);
        settle();
    }

    /** Opens one of the patient's care screens by its button on the patient's screen. */
    public static <T> T openCare(String button, Class<T> type) {
        press(button);
        T screen = Ui.awaitScreen(type);
        settle();
        return screen;
    }

    /** True when the current form shows a visible text containing part (call on the UI thread). */
    public static boolean showing(String part) {
        return Ui.find(c -> Ui.textOf(c) != null && Ui.textOf(c).contains(part) && c.isVisible()) != null;
    }

    public static void awaitShows(String part) {
        Ui.await("'" + part + "'", () -> showing(part));
    }

    /** Lets a screen or dialog that is being shown finish its transition before the next touch. */
    public static void settle() {
        Ui.awaitIdle();
    }

    /** Presses the visible button (or label acting as one) whose text, trimmed, is text. */
    public static void press(String text) {
        Component c = Ui.await("button '" + text + "'", () -> Ui.find(k -> Ui.textOf(k) != null
                && Ui.textOf(k).trim().equals(text) && k.isVisible()));
        settle();
        scrollTo(c);
        if (c instanceof Button) {
            Ui.press(c);
        } else {
            tapAt(c);
        }
    }

    /** In a delivery registration: "Digitar", the protocol's code typed in its dialog, then "Ok". */
    public static void typeProtocol(String code) {
        press("Digitar");
        Ui.await("the typing dialog", () -> Ui.current() instanceof com.codename1.ui.Dialog);
        settle();
        Ui.type(0, code);
        press("Ok");
    }

    /** Taps (pointer press and release) the visible component whose text contains part. */
    public static void tap(String part) {
        Component c = Ui.await("'" + part + "'", () -> Ui.find(k -> Ui.textOf(k) != null && Ui.textOf(k).contains(part) && k.isVisible()));
        settle();
        scrollTo(c);
        tapAt(c);
    }

    /** A pointer press and release in the middle of the component. */
    public static void tapAt(Component c) {
        // press and release as two events on the form touched (a screen opened on the press
        // does not get the release)
        com.codename1.ui.Form f = Ui.read(Ui::current);
        int x = Ui.read(() -> c.getAbsoluteX() + c.getWidth() / 2);
        int y = Ui.read(() -> c.getAbsoluteY() + c.getHeight() / 2);
        // laid out past the edge of the test's narrow window: the touch goes to the component itself
        boolean inside = x < f.getWidth() && y < f.getHeight();
        Ui.later(() -> {
            if (inside) {
                f.pointerPressed(x, y);
            } else {
                c.pointerPressed(x, y);
            }
        });
        Ui.later(() -> {
            if (inside) {
                f.pointerReleased(x, y);
            } else {
                c.pointerReleased(x, y);
            }
        });
    }

    private static void scrollTo(Component c) {
        Ui.edt(() -> {
            for (Container p = c.getParent(); p != null; p = p.getParent()) {
                if (p.isScrollableY()) {
                    p.scrollComponentToVisible(c);
                }
            }
        });
        Ui.awaitIdle();
    }

    /** Waits for a message box, presses its button and returns the texts it showed. */
    public static String answer(String button) {
        Ui.await("a dialog with '" + button + "'", () -> Ui.current() instanceof Dialog
                && Ui.find(k -> Ui.textOf(k) != null && Ui.textOf(k).trim().equals(button) && k.isVisible()) != null);
        settle();
        String texts = Ui.describe();
        press(button);
        return texts;
    }

    /** Fills the n-th date field (app.pdf.CalendarField) of the current screen, as its picker would. */
    public static void setDate(int index, java.util.Date date) {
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

    /** Chooses key in the list field (DialogFactory.ListDialog) labelled label, as its picker would. */
    public static void chooseList(String label, long key) {
        String found = Ui.read(() -> {
            StringBuilder keys = new StringBuilder();
            for (Component c : Ui.all()) {
                Object w = ui.Component.wrap(c);
                if (w instanceof app.model.DialogFactory.ListDialog) {
                    app.model.DialogFactory.ListDialog list = (app.model.DialogFactory.ListDialog) w;
                    if (label == null || label.equals(list.getKey())) {
                        list.setValue(key);
                        return null;
                    }
                    keys.append(" '").append(list.getKey()).append("'");
                }
            }
            return "no list field " + label + ", only" + keys;
        });
        if (found != null) {
            throw new AssertionError(found);
        }
    }

    /** Chooses key in the option field (DialogFactory.MapSelectDialog) labelled label, as its picker would. */
    public static void chooseOption(String label, int key) {
        String missing = Ui.read(() -> {
            for (Component c : Ui.all()) {
                Object w = ui.Component.wrap(c);
                if (w instanceof app.model.DialogFactory.MapSelectDialog
                        && (label == null || label.equals(((app.model.DialogFactory.MapSelectDialog) w).getKey()))) {
                    ((app.model.DialogFactory.MapSelectDialog) w).setIndex(key);
                    return null;
                }
            }
            return "no option field " + label;
        });
        if (missing != null) {
            throw new AssertionError(missing);
        }
    }

    /** A day from today at the hour. */
    public static java.util.Date day(int days, int hour) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.add(java.util.Calendar.DAY_OF_MONTH, days);
        c.set(java.util.Calendar.HOUR_OF_DAY, hour);
        c.set(java.util.Calendar.MINUTE, 0);
        c.set(java.util.Calendar.SECOND, 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** A one-page PDF file (the page says text) for the file chooser. */
    public static java.io.File pdf(String text) {
        try {
            java.io.File f = java.io.File.createTempFile("protocolo", ".pdf");
            f.deleteOnExit();
            String content = "BT /F1 18 Tf 72 720 Td (" + text + ") Tj ET";
            String[] objs = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
            StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
            int[] at = new int[objs.length];
            for (int i = 0; i < objs.length; i++) {
                at[i] = pdf.length();
                pdf.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
            }
            int xref = pdf.length();
            pdf.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
            for (int a : at) {
                pdf.append(String.format("%010d 00000 n \n", a));
            }
            pdf.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
            java.nio.file.Files.write(f.toPath(), pdf.toString().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
            return f;
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * Answers the desktop's file chooser (what the app's file chooser and gallery open here) with the
     * file: waits for the dialog, enters the file's path in its selection field and confirms.
     */
    public static void choose(java.io.File file) {
        java.awt.FileDialog fd = Ui.await("the file chooser", () -> {
            for (java.awt.Window w : java.awt.Window.getWindows()) {
                if (w instanceof java.awt.FileDialog && w.isShowing()) {
                    return (java.awt.FileDialog) w;
                }
            }
            return null;
        });
        // the screen as the chooser found it: the file reaches it after the chooser closes
        com.codename1.ui.Form form = Ui.read(Ui::current);
        int parts = Ui.read(() -> Ui.all().size());
        try {
            java.awt.EventQueue.invokeAndWait(() -> {
                fd.setDirectory(file.getParent());
                fd.setFile(file.getName());
                lastField(fd).setText(file.getAbsolutePath());
                // the chooser's OK button
                java.awt.Button ok = okButton(fd);
                for (java.awt.event.ActionListener l : ok.getActionListeners()) {
                    l.actionPerformed(new java.awt.event.ActionEvent(ok, java.awt.event.ActionEvent.ACTION_PERFORMED, ok.getActionCommand()));
                }
            });
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        Ui.await("the file chooser to close", () -> !fd.isShowing());
        System.out.println("CHOSEN " + fd.getDirectory() + " | " + fd.getFile());
        // taken: a screen shown for it (its name asked), or a row more on this one (a PDF attached)
        Ui.await("the file on the screen", () -> Ui.current() != form || Ui.all().size() != parts);
        settle();
    }

    private static java.awt.Button okButton(java.awt.Container c) {
        for (java.awt.Component k : c.getComponents()) {
            if (k instanceof java.awt.Button && "OK".equalsIgnoreCase(((java.awt.Button) k).getLabel())) {
                return (java.awt.Button) k;
            }
            if (k instanceof java.awt.Container && okButton((java.awt.Container) k) != null) {
                return okButton((java.awt.Container) k);
            }
        }
        return null;
    }

    private static java.awt.TextField lastField(java.awt.Container c) {
        java.awt.TextField last = null;
        for (java.awt.Component k : c.getComponents()) {
            if (k instanceof java.awt.TextField) {
                last = (java.awt.TextField) k;
            } else if (k instanceof java.awt.Container && lastField((java.awt.Container) k) != null) {
                last = lastField((java.awt.Container) k);
            }
        }
        return last;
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

    /** A cell of a stand-in row by column name (any case). */
    public static Object cell(Map<String, Object> row, String column) {
        for (Map.Entry<String, Object> e : row.entrySet()) {
            if (e.getKey().equalsIgnoreCase(column)) {
                return e.getValue();
            }
        }
        return null;
    }
}
