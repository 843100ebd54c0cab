package ui;

/**
 * Framework layer: the display (Codename One's Display as its peer): the current screen, the event dispatch
 * thread, resources, databases, opening URLs and files, device services. One instance.
 */
public class Application {
    private static Application instance;

    private app.format.NumberFormatter numberFormatter;

    private Application() {
    }

    public com.codename1.ui.Display getPeer() {
        return com.codename1.ui.Display.getInstance();
    }

    // ---- the instance

    public static Application getInstance() {
        synchronized (Application.class) {
            if (instance == null) {
                instance = new Application();
            }
            return instance;
        }
    }

    public static Application f0() {
        return getInstance();
    }

    public static Application current() {
        return getInstance();
    }

    public static Application instance() {
        return getInstance();
    }

    public static Application getApplication() {
        return getInstance();
    }

    /** Whether Codename One's display has been started. */
    public static boolean isInitialized() {
        return com.codename1.ui.Display.isInitialized();
    }

    // ---- the current screen

    /** The screen now shown (a form or dialog), or null. */
    public Screen getCurrent() {
        return (Screen) Component.wrap(getPeer().getCurrent());
    }

    public Screen Q() {
        return getCurrent();
    }

    public Screen getCurrentScreen() {
        return getCurrent();
    }

    public Screen getCurrentForm() {
        return getCurrent();
    }

    public Screen getScreen() {
        return getCurrent();
    }

    public Screen getNavigator() {
        return getCurrent();
    }

    public Screen getNavigation() {
        return getCurrent();
    }

    public Screen getScreenManager() {
        return getCurrent();
    }

    // ---- the event dispatch thread

    /** Runs the task on the event dispatch thread, after the events queued before it. */
    public void callSerially(Runnable task) {
        getPeer().callSerially(task);
    }

    public void m(Runnable task) {
        callSerially(task);
    }

    public void invokeLater(Runnable task) {
        callSerially(task);
    }

    public void runLater(Runnable task) {
        callSerially(task);
    }

    public void runOnUiThread(Runnable task) {
        callSerially(task);
    }

    public void runOnUi(Runnable task) {
        callSerially(task);
    }

    /** Runs the task on the event dispatch thread and waits for it (called off that thread). */
    public void callSeriallyAndWait(Runnable task) {
        getPeer().callSeriallyAndWait(task);
    }

    public void v0(Runnable task) {
        callSeriallyAndWait(task);
    }

    /** Calls the listener on the event dispatch thread after delayMillis (0: as soon as possible). */
    public void schedule(events.ActionListener listener, int delayMillis) {
        Runnable fire = () -> listener.actionPerformed(
                new events.ActionEvent(new com.codename1.ui.events.ActionEvent(this)));
        if (delayMillis <= 0) {
            callSerially(fire);
            return;
        }
        java.util.Timer timer = new java.util.Timer(true);
        timer.schedule(new java.util.TimerTask() {
            @Override
            public void run() {
                callSerially(fire);
                timer.cancel();
            }
        }, delayMillis);
    }

    /** Runs the task on a background thread. */
    public void executeAsync(Runnable task) {
        getPeer().scheduleBackgroundTask(task);
    }

    public boolean isEdt() {
        return getPeer().isEdt();
    }

    public boolean C0() {
        return isEdt();
    }

    public boolean isUiThread() {
        return isEdt();
    }

    public boolean isEventThread() {
        return isEdt();
    }

    public boolean isConnected() {
        return isEdt();
    }

    /** Waits without blocking the event dispatch thread (Codename One's invokeAndBlock sleep). */
    public void sleep(int millis) {
        com.codename1.io.Util.sleep(millis);
    }

    public void W1(int millis) {
        sleep(millis);
    }

    public void pause(int millis) {
        sleep(millis);
    }

    // ---- resources and storage

    /** A resource of the application's class path ("/name"). */
    public java.io.InputStream getResourceAsStream(Class<?> cls, String path) {
        return getPeer().getResourceAsStream(cls, path);
    }

    public java.io.InputStream m0(Class<?> cls, String path) {
        return getResourceAsStream(cls, path);
    }

    public java.io.InputStream getResource(Class<?> cls, String path) {
        return getResourceAsStream(cls, path);
    }

    public java.io.InputStream getResourceStream(Class<?> cls, String path) {
        return getResourceAsStream(cls, path);
    }

    public java.io.InputStream openResource(Class<?> cls, String path) {
        return getResourceAsStream(cls, path);
    }

    /** Opens the SQLite database of that name, creating it if needed. */
    public db.Database openOrCreate(String name) throws java.io.IOException {
        return new db.Database(getPeer().openOrCreate(name));
    }

    public db.Database h1(String name) throws java.io.IOException {
        return openOrCreate(name);
    }

    public db.Database openDatabase(String name) throws java.io.IOException {
        return openOrCreate(name);
    }

    // ---- URLs, files, phone

    /** Opens a URL or a file in the platform's browser or viewer. */
    public void execute(String url) {
        getPeer().execute(url);
    }

    public void D(String url) {
        execute(url);
    }

    public void display(String url) {
        execute(url);
    }

    public void openUrl(String url) {
        execute(url);
    }

    public void openFile(String url) {
        execute(url);
    }

    public void openDocument(String url) {
        execute(url);
    }

    /** Whether the platform can open the URL (null when it cannot tell). */
    public Boolean canExecute(String url) {
        return getPeer().canExecute(url);
    }

    public Boolean p(String url) {
        return canExecute(url);
    }

    public Boolean canOpenUrl(String url) {
        return canExecute(url);
    }

    /** Dials the number; the desktop simulator cannot call, so there a dialog says so. */
    public void dial(String number) {
        getPeer().dial(number);
        if (getPeer().isSimulator()) {
            com.codename1.ui.Dialog.show("Ligar", "Ligação para " + number + ": este computador não faz ligações (stand-in).", "OK", null);
        }
    }

    public void z(String number) {
        dial(number);
    }

    /** Shares text or a file with another application. */
    public void shareFile(String text, String path, String mimeType) {
        getPeer().share(text, path, mimeType);
    }

    public void copyToClipboard(Object value) {
        getPeer().copyToClipboard(value);
    }

    public void vibrate(int millis) {
        getPeer().vibrate(millis);
    }

    /** Lets the user pick an image or file; the listener gets its path as the event source (null if cancelled). */
    public void openGallery(events.ActionListener listener, int type) {
        getPeer().openGallery(events.ActionListener.toPeer(listener), type);
    }

    public void f1(events.ActionListener listener, int type) {
        openGallery(listener, type);
    }

    public void pickFile(events.ActionListener listener, int type) {
        openGallery(listener, type);
    }

    public void showFileChooser(events.ActionListener listener, int type) {
        openGallery(listener, type);
    }

    public void capturePhoto(events.ActionListener listener, int type) {
        openGallery(listener, type);
    }

    // ---- device and properties

    /** Pixels for a length in millimetres on this device. */
    public int convertToPixels(int millimetres) {
        return getPeer().convertToPixels(millimetres);
    }

    public int getDisplayWidth() {
        return getPeer().getDisplayWidth();
    }

    public int Y() {
        return getDisplayWidth();
    }

    public int getScreenWidth() {
        return getDisplayWidth();
    }

    public int getScreenHeight() {
        return getPeer().getDisplayHeight();
    }

    public boolean isTablet() {
        return getPeer().isTablet();
    }

    public String getProperty(String key, String defaultValue) {
        return getPeer().getProperty(key, defaultValue);
    }

    public void setProperty(String key, String value) {
        getPeer().setProperty(key, value);
    }

    // ---- localization and contacts

    /** Number and date formatting for the device locale (Codename One's L10NManager). */
    public app.format.NumberFormatter getNumberFormatter() {
        synchronized (this) {
            if (numberFormatter == null) {
                final com.codename1.l10n.L10NManager l10n = getPeer().getLocalizationManager();
                numberFormatter = new app.format.NumberFormatter(l10n.getLanguage(), l10n.getLocale()) {
                    @Override
                    public String formatNumber(double value) {
                        return l10n.format(value);
                    }

                    /** The amount as money (the caller InvoiceDocument.formatMoney): L10NManager.formatCurrency. */
                    @Override
                    public String formatPercent(double value) {
                        return l10n.formatCurrency(value);
                    }
                };
            }
            return numberFormatter;
        }
    }

    public app.format.NumberFormatter getLocalization() {
        return getNumberFormatter();
    }

    /** The ids of the device's contacts. */
    public String[] listContactIds(boolean withNumbers) {
        return getPeer().getAllContacts(withNumbers);
    }

    /** A device contact as the code's contact, or null. */
    public contacts.Contact findContact(String id) {
        com.codename1.contacts.Contact c = getPeer().getContactById(id);
        if (c == null) {
            return null;
        }
        contacts.Contact result = new contacts.Contact();
        result.setId(c.getId());
        result.setDisplayName(c.getDisplayName());
        result.setFirstName(c.getFirstName());
        result.setLastName(c.getFamilyName());
        result.setEmails(c.getEmails());
        result.setPhones(c.getPhoneNumbers());
        if (c.getPrimaryEmail() != null) {
            result.setEmail(c.getPrimaryEmail());
        }
        if (c.getPrimaryPhoneNumber() != null) {
            result.setPhone(c.getPrimaryPhoneNumber());
        }
        if (c.getPhoto() != null) {
            result.setPhoto(new Icon(c.getPhoto()));
        }
        return result;
    }

    /** The owner type of app/evolution/DisplayExecuteTask (which nothing creates); no members are called on it. */
    public static class Execute {
    }
}
