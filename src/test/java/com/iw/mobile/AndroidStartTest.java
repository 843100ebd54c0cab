// The Android start: Robolectric runs the activity Android starts (IwCareAppStub) through its lifecycle, and
// Codename One's JavaSE port (under Xvfb) is the display the app draws on.
package com.iw.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import app.admission.LoginScreen;
import com.codename1.ui.Form;
import java.lang.reflect.Field;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import standin.StandInServer;
import testsupport.Server;
import testsupport.Ui;

@RunWith(RobolectricTestRunner.class)
public class AndroidStartTest {

    /** Robolectric's runner sets java.awt.headless; the JavaSE port draws in a window (Xvfb) before AWT starts. */
    @BeforeClass
    public static void windowed() {
        System.setProperty("java.awt.headless", "false");
    }

    @Test
    public void activityCreatesStartsStopsAndDestroysTheApp() throws Exception {
        ActivityController<IwCareAppStub> activity = Robolectric.buildActivity(IwCareAppStub.class).create();
        assertTrue(services.ImplLoader.create(codescan.CodeScanner.class)
                instanceof com.codename1.ext.codescan.NativeCodeScannerStub);

        activity.start().resume();
        Ui.awaitScreen(LoginScreen.class);
        Form login = Ui.current();
        IwMobileApp app = IwCareAppStub.getAppInstance();
        assertTrue(app instanceof AppMain);
        assertSame(app, IwMobileApp.getInstance());
        assertTrue(IwCareAppStub.isRunning());

        // onStop returns once stop() has run on the app's thread; back in front, the same app shows the
        // screen it was stopped on
        activity.pause().stop();
        assertFalse(IwCareAppStub.isRunning());
        activity.restart().resume();
        Ui.edt(() -> { });
        assertSame(app, IwCareAppStub.getAppInstance());
        assertSame(login, Ui.current());

        // logged in (as LoginHandler does), then destroyed: destroy() forgets the login
        StandInServer server = Server.start();
        try {
            app.setRestClient(new api.IwRestClient("127.0.0.1", server.port(), "IWCARE", "enfermeira", "enf123", false));
            assertNotNull(app.getOnlineService());
            activity.pause().stop().destroy();
            Ui.edt(() -> { });
            assertNull(app.getOnlineService());
        } finally {
            server.stop();
        }
    }

    @Test
    public void firstCommitResourceIdsNameThePackagedResources() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        Class<?>[] types = {R$attr.class, R$drawable.class, R$layout.class, R$raw.class, R$string.class,
                R$style.class, R$xml.class};
        for (Class<?> type : types) {
            for (Field field : type.getFields()) {
                int id = field.getInt(null);
                assertEquals(type.getSimpleName().substring(2), resources.getResourceTypeName(id));
                assertEquals(field.getName(), resources.getResourceEntryName(id));
            }
        }
        assertEquals("IwCare Mobile", resources.getString(R$string.app_name));
    }

    @Test
    public void androidLibraryCodeRunsOnTheFramework() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();

        // a notification's text reply is read back through the RemoteInput class, found by reflection
        android.os.Bundle reply = new android.os.Bundle();
        reply.putCharSequence("reply", "ok");
        android.content.Intent intent = new android.content.Intent();
        android.app.RemoteInput.addResultsToIntent(
                new android.app.RemoteInput[] {new android.app.RemoteInput.Builder("reply").build()}, intent, reply);
        assertEquals("ok", app.remoteinput.RemoteInputCompat.getResults(intent).getCharSequence("reply").toString());

        // the emoji helper wraps a key listener once, leaves number listeners and null as they are
        app.lantefen.EmojiEditTextHelper emoji =
                new app.lantefen.EmojiEditTextHelper(new android.widget.EditText(context), true);
        android.text.method.KeyListener text = android.text.method.TextKeyListener.getInstance();
        android.text.method.KeyListener wrapped = emoji.wrapKeyListener(text);
        assertFalse(wrapped == text);
        assertSame(wrapped, emoji.wrapKeyListener(wrapped));
        android.text.method.KeyListener digits = android.text.method.DigitsKeyListener.getInstance("0123456789");
        assertSame(digits, emoji.wrapKeyListener(digits));
        assertNull(emoji.wrapKeyListener(null));
        assertNull(emoji.wrapInputConnection(null, new android.view.inputmethod.EditorInfo()));

        // a media session without metadata has no notification; with a playing track it has one
        android.media.session.MediaSession session = new android.media.session.MediaSession(context, "player");
        android.support.v4.media.session.MediaSessionCompat compat =
                new android.support.v4.media.session.MediaSessionCompat(session);
        assertNull(app.media.MediaNotificationHelper.buildMediaNotification(context, compat));
        // (Robolectric's controller keeps the metadata it is given rather than asking the session)
        org.robolectric.Shadows.shadowOf(session.getController()).setMetadata(
                new android.media.MediaMetadata.Builder()
                        .putString(android.media.MediaMetadata.METADATA_KEY_TITLE, "Faixa").build());
        assertNotNull(app.media.MediaNotificationHelper.buildMediaNotification(context, compat));
        session.release();
    }
}
