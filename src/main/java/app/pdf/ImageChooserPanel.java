package app.pdf;

import com.iw.mobile.MobileApp;
import java.io.IOException;

/**
 * Panel for picking an image. pendingAction tells the caller how it closed: ACTION_SELECT (0) only
 * after a confirm with an image, ACTION_CLEAR (1) otherwise.
 */
public class ImageChooserPanel extends app.admission.StatusPanel
{
  private final h1.g_2 openButton;
  private final h1.g_2 confirmButton;
  private final h1.g_2 deleteButton;
  private final h1.g_2 cameraButton;
  final ImagePreview preview;
  private final h1.g_2 cancelButton;
  private String imagePath;
  public final int ACTION_SELECT = 0;
  public final int ACTION_CLEAR = 1;
  /**
   * Starts at ACTION_CLEAR so closing without a confirm reads as clear.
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
    h1.r_2 buttons = m1.d_2.o(3, this.openButton, this.cameraButton, this.deleteButton);
    h1.r_2 actions = m1.d_2.o(2, this.confirmButton, this.cancelButton);

    V8(new m1.a_2());
    b9(false);
    j7("North", buttons);
    j7("Center", this.preview);
    j7("South", actions);

    System.gc();
  }

  static void handleConfirm(ImageChooserPanel panel, j1.a_2 event) {
    // "." is the marker clearImage stores, so null, empty and "." all mean no image. In that case
    // the panel stays open and shows a message.
    if ((panel.preview.getPath() != null) && (!panel.preview.getPath().isEmpty()) && (!panel.preview.getPath().equals("."))) {
      panel.pendingAction = 0;
      panel.U9().g(null);
    } else {
      app.model.MessageBox.j(app.model.MessageType.INFORMATION, app.model.DialogOptions.OK, "Nenhuma imagem foi selecionada.");
    }
  }

  static void handleOpenGallery(ImageChooserPanel panel, j1.a_2 event) {
    panel.showFileDialog();
  }

  static void handleClear(ImageChooserPanel panel, j1.a_2 event) {
    panel.preview.clearImage();
  }

  static void handleFileChosen(ImageChooserPanel panel, j1.a_2 event) {
    if (event != null) {
      String path = (String)event.g();
      // A null event or a "." path, spaces allowed, leaves the current preview unchanged.
      if ((path != null) && (!".".equals(path.trim()))) {
        panel.preview.setPath(path);
      }
    }
  }

  private String getDefaultDirectory() {
    return f0.a_2.a(MobileApp.getInstance().getImageQuality(), -1);
  }

  private h1.g_2 createOpenButton() {
    h1.g_2 button = createIconButton("", '\ue3af');
    button.t(ImagePanel.create(this));
    return button;
  }

  private h1.g_2 createCancelButton() {
    h1.g_2 button = new h1.g_2(translate("TT_Cancel"));
    button.t(RestoreListener.create(this));
    return button;
  }

  private h1.g_2 createConfirmButton() {
    h1.g_2 button = new h1.g_2(translate("TT_Confirm"));
    button.t(UploadListener.create(this));
    return button;
  }

  private h1.g_2 createCameraButton() {
    h1.g_2 button = createIconButton("", '\ue413');
    button.t(OpenPdfListener.create(this));
    return button;
  }

  private h1.g_2 createDeleteButton() {
    h1.g_2 button = createIconButton("", '\ue872');
    button.t(ViewListener.create(this));
    return button;
  }

  private h1.g_2 createIconButton(String text, char iconChar) {
    h1.y_2 icon = h1.y_2.m0(iconChar, o1.j_2.j().g("Button"));
    h1.g_2 button = h1.q_2.b(new h1.g_2(translate(text))).O(icon).Q(10).i(h1.g_2.class);
    button.l1().l0(4);
    return button;
  }

  final String getDefaultDirectoryPath() {
    return getDefaultDirectory();
  }

  final void showFileDialog() {
    j1.b_2 onCloseFileChooser = FileChooserListener.create(this);
    h1.u_2.f0().f1(onCloseFileChooser, 0);
  }

  /**
   * Uses the same "." filter as handleFileChosen before showing the path.
   */
  static void handleCapture(ImageChooserPanel panel, j1.a_2 event) {
    String path = panel.getDefaultDirectoryPath();
    if ((path != null) && (!".".equals(path.trim()))) {
      panel.preview.setPath(path);
    }
  }

  static void handleCancel(ImageChooserPanel panel, j1.a_2 event) {
    panel.pendingAction = 1;
    panel.U9().g(null);
  }

  /**
   * Any exception from scaling yields "", so getTranslatedPath returns "" on failure.
   */
  String translateFileName(String mainImageFileName)
  {
    String result = "";
    try {
      result = MobileApp.getInstance().scaleDownImage(mainImageFileName);
    }
    catch (Exception e)
    {
    }
    return result;
  }

  public String publishImage() {
    String result = "";
    String midiaURL = "http://localhost:8888/";
    t0.j_2 fileStore = t0.j_2.e();
    try {
      String imageFileName = new t0.i_2(getTranslatedPath()).d();
      String repositoryName = MobileApp.getInstance().getActiveUser() + "/" + imageFileName;
      if ((!"".equals(imageFileName)) && (!".".equals(imageFileName)))
      {
        t0.y_2.c(fileStore.m(getTranslatedPath()), fileStore.n(repositoryName));
        result = midiaURL + imageFileName;
      }
      return result;
    } catch (IOException e) {
    }
    return midiaURL;
  }

  public String getImagePath()
  {
    return this.preview.getPath();
  }

  public String getTranslatedPath()
  {
    return translateFileName(getImagePath());
  }

  public int getPendingAction()
  {
    return this.pendingAction;
  }

  class ImagePreview extends h1.h0_2
  {
    String path;

    /**
     * Null, blank or "." paths are stored as ".", so path is never null after construction.
     */
    public ImagePreview(String path)
    {
      this.path = path;
      setPath(path);
    }

    private void clearImage() {
      this.path = ".";
      super.i(null);
    }

    public String getPath()
    {
      return this.path;
    }

    public void setPath(String path)
    {
      // The path is stored before loading. If loading fails, clearImage overwrites it with "." and
      // an error is shown.
      if ((path != null) && (!path.trim().equals("")) && (!path.trim().equals("."))) {
        this.path = path;
        try {
          super.i(h1.c0_2.i(path).c0(MobileApp.getInstance().getImageQuality()));
        } catch (Exception e) {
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
