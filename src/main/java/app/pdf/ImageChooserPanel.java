/*
 * A panel for choosing an image, with a row of three icon buttons, a preview in the centre and
 * confirm and cancel buttons below. Each button gets a listener from a factory, and the static
 * handle methods receive the panel and change its preview path or pendingAction. The preview's
 * path is the shared state: "." means no image, and any other stored value is a non-blank path the
 * preview accepted. pendingAction starts at 1 and becomes 0 only when confirm runs with a usable
 * path. publishImage then works from the scaled-down version of that path.
 */
package app.pdf;

import com.iw.mobile.IwMobileApp;
import java.io.IOException;

public class ImageChooserPanel extends app.admission.StatusPanel
{
  private final ui.Button openButton;
  private final ui.Button confirmButton;
  private final ui.Button deleteButton;
  private final ui.Button cameraButton;
  final ImagePreview preview;
  private final ui.Button cancelButton;
  private String imagePath;
  /**
   * These two values are the ones pendingAction takes, 0 for select and 1 for clear.
   */
  public final int ACTION_SELECT = 0;
  public final int ACTION_CLEAR = 1;
  /**
   * Starts at 1, so a panel closed without confirming reports the clear action.
   */
  int pendingAction = 1;

  public ImageChooserPanel(String title, String imagePath) {
    this.imagePath = imagePath;

    Bb(translate("TT_Choose_Get_Image_Action"));

    this.openButton = createOpenButton();
    this.cameraButton = createCameraButton();
    this.deleteButton = createDeleteButton();
    this.preview = new ImagePreview(this.imagePath);
    this.cancelButton = createCancelButton();
    this.confirmButton = createConfirmButton();
    ui.Panel buttons = layouts.GridLayout.o(3, this.openButton, this.cameraButton, this.deleteButton);
    ui.Panel actions = layouts.GridLayout.o(2, this.confirmButton, this.cancelButton);

    V8(new layouts.BorderLayout());
    b9(false);
    j7("North", buttons);
    j7("Center", this.preview);
    j7("South", actions);

    System.gc();
  }

  static void handleConfirm(ImageChooserPanel panel, events.ActionEvent event) {
    // The path must be present, non-empty and not the "." marker that clearImage sets; otherwise
    // an information message is shown and pendingAction keeps its value.
    if ((panel.preview.getPath() != null) && (!panel.preview.getPath().isEmpty()) && (!panel.preview.getPath().equals("."))) {
      // Set before the following call so the value is already in place when that call runs.
      panel.pendingAction = 0;
      panel.U9().g(null);
    } else {
      app.model.MessageBox.j(app.model.MessageType.INFORMATION, app.model.DialogOptions.OK, "Nenhuma imagem foi selecionada.");
    }
  }

  static void handleOpenGallery(ImageChooserPanel panel, events.ActionEvent event) {
    panel.showFileDialog();
  }

  static void handleClear(ImageChooserPanel panel, events.ActionEvent event) {
    panel.preview.clearImage();
  }

  static void handleFileChosen(ImageChooserPanel panel, events.ActionEvent event) {
    if (event != null) {
      // The event payload must be a String or the cast fails. A null or "." result leaves the
      // current preview unchanged.
      String path = (String)event.g();
      if ((path != null) && (!".".equals(path.trim()))) {
        panel.preview.setPath(path);
      }
    }
  }

  private String getDefaultDirectory() {
    return media.Camera.a(IwMobileApp.getInstance().getImageQuality(), -1);
  }

  private ui.Button createOpenButton() {
    ui.Button button = createIconButton("", '\ue3af');
    button.t(DetachListener.create(this));
    return button;
  }

  private ui.Button createCancelButton() {
    ui.Button button = new ui.Button(translate("TT_Cancel"));
    button.t(RestoreListener.create(this));
    return button;
  }

  private ui.Button createConfirmButton() {
    ui.Button button = new ui.Button(translate("TT_Confirm"));
    button.t(UploadListener.create(this));
    return button;
  }

  private ui.Button createCameraButton() {
    ui.Button button = createIconButton("", '\ue413');
    button.t(OpenPdfListener.create(this));
    return button;
  }

  private ui.Button createDeleteButton() {
    ui.Button button = createIconButton("", '\ue872');
    button.t(ViewListener.create(this));
    return button;
  }

  private ui.Button createIconButton(String text, char iconChar) {
    ui.IconFactory icon = ui.IconFactory.m0(iconChar, styles.StyleFactory.j().g("Button"));
    ui.Button button = ui.Styler.select(new ui.Button(translate(text))).setIcon(icon).setGap(10).asComponent(ui.Button.class);
    button.l1().l0(4);
    return button;
  }

  final String getDefaultDirectoryPath() {
    return getDefaultDirectory();
  }

  final void showFileDialog() {
    events.ActionListener onCloseFileChooser = FileChooserListener.create(this);
    ui.Application.f0().f1(onCloseFileChooser, 0);
  }

  static void handleCapture(ImageChooserPanel panel, events.ActionEvent event) {
    // Uses the same filter as handleFileChosen: a null or "." value is ignored.
    String path = panel.getDefaultDirectoryPath();
    if ((path != null) && (!".".equals(path.trim()))) {
      panel.preview.setPath(path);
    }
  }

  static void handleCancel(ImageChooserPanel panel, events.ActionEvent event) {
    panel.pendingAction = 1;
    panel.U9().g(null);
  }

  String translateFileName(String mainImageFileName)
  {
    String result = "";
    // Any exception is swallowed and yields the empty string.
    try {
      result = IwMobileApp.getInstance().scaleDownImage(mainImageFileName);
    }
    catch (Exception e)
    {
    }
    return result;
  }

  /**
   * Returns the empty string when the value from FileNameHelper is empty or ".", or when an
   * IOException occurs. Other exceptions propagate.
   */
  public String publishImage() {
    String result = "";
    String midiaURL = "http://localhost:8888/";
    storage.FileStore fileStore = storage.FileStore.e();
    try {
      String imageFileName = new app.io.FileNameHelper(getTranslatedPath()).d();
      // Prefixes the active user, so user u1 and value a.jpg give u1/a.jpg. The returned string is
      // then midiaURL followed by a.jpg.
      String repositoryName = IwMobileApp.getInstance().getActiveUser() + "/" + imageFileName;
      if ((!"".equals(imageFileName)) && (!".".equals(imageFileName)))
      {
        core.ClassRegistry.c(fileStore.m(getTranslatedPath()), fileStore.n(repositoryName));
        result = midiaURL + imageFileName;
      }
      return result;
    } catch (IOException e) {
    }
    return result;
  }

  public String getImagePath()
  {
    return this.preview.getPath();
  }

  public String getTranslatedPath()
  {
    // Each call runs scaleDownImage again, and publishImage calls this twice.
    return translateFileName(getImagePath());
  }

  public int getPendingAction()
  {
    return this.pendingAction;
  }

  class ImagePreview extends ui.Button2
  {
    String path;

    public ImagePreview(String path)
    {
      this.path = path;
      setPath(path);
    }

    private void clearImage() {
      // "." is the no-image marker that handleConfirm rejects.
      this.path = ".";
      super.i(null);
    }

    public String getPath()
    {
      return this.path;
    }

    public void setPath(String path)
    {
      // Only a non-blank path other than "." is stored, and it is stored untrimmed. Anything else
      // resets the preview to the marker.
      if ((path != null) && (!path.trim().equals("")) && (!path.trim().equals("."))) {
        this.path = path;
        try {
          super.i(ui.Icon.i(path).c0(IwMobileApp.getInstance().getImageQuality()));
        } catch (Exception e) {
          // A failed load also resets to the marker before the error message, so a bad file never
          // stays selected.
          clearImage();

          app.model.MessageBox.j(app.model.MessageType.ERROR, app.model.DialogOptions.OK, "Erro ao carregar a imagem. O arquivo selecionado não é uma imagem válida.\n\n[" + e.getMessage() + "]");
        }
      }
      else
      {
        clearImage();
      }
    }
  }
}
