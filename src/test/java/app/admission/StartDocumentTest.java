// The document of the admission the program was started with (the host's argument, the Simulator's
// "Send App Argument"): shown after the login, its image read from the stand-in (getImage/<id>). A
// class of its own: the app reads its start argument once.
package app.admission;

import org.junit.Test;
import testsupport.Ui;

public class StartDocumentTest {

    @Test
    public void theAdmissionGivenAtStartShowsItsDocument() {
        AdmissionRun.server();
        Ui.edt(() -> com.codename1.ui.Display.getInstance().setProperty("AppArg", "5101"));
        AdmissionRun.enter("enfermeira", "enf123");
        AdmissionRun.awaitSettled(DocumentScreen.class);
        Ui.await("the document's image", () -> storage.LocalCache.h().e("IwInitialLogo_5101_png"));
    }
}
