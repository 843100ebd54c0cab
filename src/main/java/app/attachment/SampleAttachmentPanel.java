/*
 * Shows a scrollable list of attachment rows for a test sample and, when editable, a "Novo" button
 * that uploads a new file. The constructor builds the button first, then the layout, then one row
 * per record of the given set. An upload goes through requestUpload (status check, confirmation,
 * then file chooser or gallery) and then access$500. That handler sends the file via findImageId,
 * links the returned image id with saveSample, and only then appends a row. Opening a row
 * downloads the file into the app home path if it is not there yet, then hands it to the platform.
 */
package app.attachment;

import app.admission.FileNameDialog;
import app.admission.StatusPanel;
import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import api.DataField;
import api.DataSetBuilder;
import api.ImageDownloader;
import api.Record;
import api.RecordSet;
import api.ServiceException;
import api.ServiceError;
import api.Session2;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import events.ActionEvent;
import events.ActionListener;
import filechooser.FileChooser;
import graphics.Colors;
import layouts.BorderLayout;
import layouts.FlowLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import storage.FileStore;
import styles.Border;
import styles.Style;
import styles.RoundRectBorder;
import styles.StyleFactory;
import ui.Application;
import ui.Stroke;
import ui.Font;
import ui.Button2;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import widgets.SpanLabel;
import widgets.SelectableRow;

import java.util.Date;
import java.util.Map;

public class SampleAttachmentPanel extends StatusPanel {
   private Button2 newButton;
   Panel attachmentList;
   public final int noIndex = -1;
   private int selectedIndex = -1;
   /**
    * Start of the local cache names built in openAttachment: a pdf with image id 42 becomes the
    * app home path plus "Iw_Anexo_42.pdf".
    */
   private String filePrefix = "Iw_Anexo_";
   Session2 session;
   private RecordSet attachments;
   Long testSampleId;
   Long imageFilterId;
   private boolean editable;
   private Integer publicationStatus;
   private String confirmMessage = null;



   /**
    * Call order matters here. initButtons must run before buildLayout, which adds newButton only
    * when it is non-null. loadAttachments must follow buildLayout, which creates attachmentList.
    */
   public SampleAttachmentPanel(Session2 session,String caption, RecordSet attachments, Long testSampleId, Long imageFilterId,boolean editable, Integer publicationStatus, String confirmMessage) {
      this.setTitle(caption);
      this.session = session;
      this.attachments = attachments;
      this.testSampleId = testSampleId;
      this.imageFilterId = imageFilterId;
      this.editable = editable;
      this.publicationStatus = publicationStatus;
      this.confirmMessage = confirmMessage;
      IwMobileApp.getInstance().showDebugMenu(this, 1);
      this.initButtons();
      this.buildLayout();
      this.loadAttachments();
   }

   /**
    * Works out the shown name and appends one row. A non-null FILENAME decides: if it holds a
    * backslash or slash, the text after the last such separator of NAME is shown (all of NAME if
    * NAME has none); otherwise FILENAME itself is shown, so "laudo.pdf" shows "laudo.pdf". With
    * FILENAME null, NAME "C:\docs\a.jpg" shows "a.jpg", and a null or empty NAME adds no row.
    */
   final void addAttachmentRow(Record attachment) {

      String mimeType = attachment.getField("MIMETYPE").getString();
      String name = attachment.getField("NAME").getString();
      String fileName = attachment.getField("FILENAME").getString();
      if (fileName != null && fileName.contains("\\")) {
         name = name.substring(name.lastIndexOf("\\") + 1, name.length());
      } else if (fileName != null && fileName.contains("/")) {
         name = name.substring(name.lastIndexOf("/") + 1, name.length());
      } else if (fileName != null) {
         name = fileName;
      } else if (name == null || name.length() <= 0) {
         return;
      } else if (name.contains("\\")) {
         name = name.substring(name.lastIndexOf("\\") + 1, name.length());
      } else if (name.contains("/")) {
         name = name.substring(name.lastIndexOf("/") + 1, name.length());
      } else if (name.length() == 0) {
         return;
      }
      SpanLabel label = new SpanLabel(name);
      Style labelStyle = label.getStyle();
      Stroke border = new Stroke(2.0F, 2, 0, 1.0F);
      labelStyle.setBorder(RoundRectBorder.create().strokeColor(0).cornerRadius(10).stroke(border));
      labelStyle.setMarginUnit((byte) 2);
      labelStyle.setMargin(1, 1, 1, 1);
      labelStyle.setPaddingUnit((byte) 2);
      labelStyle.setPadding(1, 1, 1, 1);
      labelStyle.setBgTransparency(30);
      labelStyle.setFont(Font.createFont(64, 1, 8));
      labelStyle.setBgColor(ColorPalette.colorSteelBlue);
      labelStyle.setFgColor(ColorPalette.colorForestGreen);
      label.getTextStyle().setFgColor(ColorPalette.colorForestGreen);
      SelectableRow panel = new SelectableRow();
      panel.addComponent("Center", label);
      panel.setUIID("Label");
      // The icon follows the MIME type. Any type containing "pdf" gets a red glyph; any other gets
      // a gray glyph, which is swapped for another when the type contains "gif". A null type
      // leaves the row without an icon.
      if (mimeType != null) {
         if (mimeType.toLowerCase().contains("pdf")) {
            Style style = StyleFactory.getInstance().getComponentStyle("Button");
            style.setBgColor(ColorPalette.colorRed);
            style.setFgColor(ColorPalette.colorRed);
            style.setAlignment(4);
            panel.setIcon(IconFactory.create('\ue415', style).scaled(50));
         } else {
            int unicode = '\ue3f4';
            if (mimeType.toLowerCase().contains("gif")) {
               unicode = '\ue908';
            }

            Style style = StyleFactory.getInstance().getComponentStyle("Button");
            style.setBgColor(Colors.gray);
            style.setFgColor(Colors.gray);
            style.setAlignment(4);
            panel.setIcon(IconFactory.create((char) unicode, style).scaled(50));
         }
      }

      // Each row gets its own listener bound to its own record, so a click refers to that
      // attachment.
      panel.addActionListener(RowClickListener.create(this, attachment));
      this.attachmentList.addItem(panel);

   }

   /**
    * Builds the "Novo" button with its normal, pressed and disabled styles; a click starts
    * requestUpload. It is called once, from initButtons.
    */
   private Button2 createNewButton() {
      Style style = StyleFactory.getInstance().getComponentStyle("Button");
      style.setBgColor(ColorPalette.colorForestGreen);
      style.setFgColor(ColorPalette.colorForestGreen);
      style.setAlignment(4);
      Icon icon = IconFactory.create('\ue89c', style).scaled(100);
      Button2 btn = new Button2("Novo", icon);
      btn.getStyle().setAlignment(4);
      btn.setTextPosition(2);
      Style st = btn.getPressedStyle();
      st.setFont(Font.createFont(64, 0, 8));
      st.setFgColor(ColorPalette.colorForestGreen);
      st.setBgColor(Colors.white);
      st = btn.getDisabledStyle();
      st.setFont(Font.createFont(64, 0, 8));
      st.setFgColor(Colors.lightGray);
      st.setBgColor(Colors.lightGray);
      btn.getStyle().setPaddingUnit((byte) 2);
      btn.getStyle().setPadding(0, 0, 3, 3);
      btn.getStyle().setAlignment(4);
      btn.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent event) {
            SampleAttachmentPanel.this.requestUpload();
         }
      });
      return btn;
   }

   /**
    * Counts only children that are SelectableRow, so any other component in the list is skipped;
    * an empty list gives 0.
    */
   final int countImageRows() {
      int rowQty = 0;

      for(int i = 0; i < this.attachmentList.getComponentCount(); ++i) {
         if (this.attachmentList.getComponentAt(i) instanceof SelectableRow) {
            ++rowQty;
         }
      }

      return rowQty;
   }



   /**
    * Creates attachmentList, which every row method relies on, so this must run before any row is
    * added. The bottom bar holds an empty 1x2 grid when not editable, or a flow panel carrying
    * newButton when editable.
    */
   private void buildLayout() {
      this.attachmentList = new Panel(BoxLayout.createVertical());
      this.attachmentList.setScrollableY(true);
      this.attachmentList.setScrollVisible(true);
      Style s = this.attachmentList.getStyle();
      s.setPaddingUnit((byte) 2);
      s.setPadding(1, 1, 1, 1);
      s.setMarginUnit((byte) 2);
      s.setMargin(1, 1, 1, 1);
      Panel bottomPanel = new Panel(new BorderLayout());
      Border border = Border.createLine(1, Colors.lightGray);
      Border padding = Border.createEmpty();
      bottomPanel.getStyle().setBorder(Border.createCompound(border, padding, padding, padding));
      bottomPanel.getStyle().setPaddingUnit((byte) 2);
      bottomPanel.getStyle().setPadding(0, 0, 3, 3);

      Panel btnsPanel;

      if (!this.editable) {
         GridLayout gridLyt = new GridLayout(1, 2);
         btnsPanel = new Panel(gridLyt);
      } else {
         FlowLayout grid = new FlowLayout(4);
         btnsPanel = new Panel(grid);
      }
      s = btnsPanel.getStyle();
      s.setPaddingUnit((byte) 2);
      s.setPadding(1, 1, 1, 1);

      if (this.editable) {
         if (this.newButton != null) {
            btnsPanel.addComponent(this.newButton);
         }
      }

      bottomPanel.add("Center", btnsPanel);
      this.setLayout(new BorderLayout());
      this.add("Center", this.attachmentList);
      this.add("South", bottomPanel);

   }



   /**
    * Looks up CapTestSample by testSampleId, asking for IDIMAGE. Exceptions from the query or
    * either save reach the caller, where access$500 adds a save-error prefix to the message.
    */
   final void saveSample(Long testSampleId, Long imageId) throws Exception {

         RecordSet sampleFields = ComponentFactory.createFieldSet("IDIMAGE");
         DataField[] filterFields = new DataField[]{new DataField("ID","Long",testSampleId), };
         RecordSet sampleFilter = DataSetBuilder.build(filterFields);

      RecordSet aux = ComponentFactory.query(this.session,"CapTestSample",sampleFields,sampleFilter,null);
      // An existing sample gets the image as a complement row; otherwise the sample itself is created
      if (aux != null && !aux.records.isEmpty()){

         DataField[] fieldsComp = new DataField[]{
            new DataField("ID","Long",null),
            new DataField("IDTestSample","Long",testSampleId),
            new DataField("IDImage","Long",imageId),
            new DataField("_KEYNAME","String","ID"),
            new DataField("_NEWROW","Integer",new Integer(1))};

          RecordSet savedComp = DataSetBuilder.build(fieldsComp);
           ComponentFactory.save(this.session,"CapTestSampleCompl",savedComp);


      }else {


      DataField[] fields = new DataField[]{
         new DataField("ID","Long",testSampleId),
         new DataField("IDImage","Long",imageId),
         new DataField("_KEYNAME","String","ID"),
         new DataField("_NEWROW","Integer",new Integer(0))};

       RecordSet saved = DataSetBuilder.build(fields);
        ComponentFactory.save(this.session, "CapTestSample", saved);
      }


   }

   // Action of a row: opens the attachment
   static void access$400(SampleAttachmentPanel panel, Record attachment, ActionEvent event) {
      panel.openAttachment(attachment);
   }

   // Called with the path of the file picked for upload
   static void access$500(SampleAttachmentPanel panel, ActionEvent event) {
      // Ignores a null event, a null source and a path of ".". The proposed name is the text after
      // the last slash, so "/sdcard/DCIM/foto.jpg" offers "foto.jpg"; only a dialog result of 1
      // goes on.
      if (event != null && event.getSource() != null) {
         String path = (String) event.getSource();
         if (path != null && !".".equals(path.trim())) {
            int lastIndexOf = path.lastIndexOf("/");
            String name = path.substring(lastIndexOf + 1, path.length());
            FileNameDialog dialog = new FileNameDialog("", name);
            dialog.show();
            if (dialog.getResult() == 1) {
               try {
                  // The type comes from the picked path, not the typed name. ".pdf" gives "pdf",
                  // ".gif" gives "gif", and anything else gives ".jpeg", which openAttachment
                  // matches through its "jpeg" branch and addAttachmentRow shows with the gray
                  // icon.
                  String mimeType = ".jpeg";
                  if (path.toLowerCase().endsWith(".pdf")) {
                     mimeType = "pdf";
                  } else if (path.toLowerCase().endsWith(".gif")) {
                     mimeType = "gif";
                  }
                  panel.countImageRows();
                  // Uploads first, passing the typed file name as the second argument and the
                  // panel's sample and filter ids as the last two; a failure here skips both the
                  // save and the row.
                  Long imageId = panel.findImageId(path, dialog.getFileName(), panel.testSampleId, panel.imageFilterId);
                  DataField nameField = new DataField("NAME", "String", path);
                  DataField fileNameField = new DataField("FILENAME", "String", dialog.getFileName());
                  DataField mimeTypeField = new DataField("MIMETYPE", "String", mimeType);
                  // openAttachment reads IDIMAGE back through a Long cast, so the value stored
                  // here is the Long id returned by the upload.
                  DataField imageIdField = new DataField("IDIMAGE", "String", imageId);
                  Record attachment = new Record();
                  attachment.addField(nameField);
                  attachment.addField(fileNameField);
                  attachment.addField(mimeTypeField);
                  attachment.addField(imageIdField);
                  // A failed save is rethrown with a save-error prefix and shown by the outer
                  // catch. The row and the success box appear only after the save succeeds, even
                  // though the upload has already happened.
                  try {
                     panel.saveSample(panel.testSampleId, imageId);
                  } catch (Exception saveError) {
                     throw new Exception("Erro ao salvar documento.\n" + saveError.getMessage());
                  }
                  panel.addAttachmentRow(attachment);
                  panel.attachmentList.revalidate();
                  MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Documento salvo!");
               } catch (Exception ex) {
                  MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
               }
            }
         }
      }
   }

   /**
    * A null status or status 1 blocks uploads with an information box. Once the user confirms
    * confirmMessage, the same listener goes to the file chooser (filtered for pdf) or, when no
    * chooser is available, to the gallery. Errors from these calls end in an error box.
    */
   private void requestUpload() {
      try {
         if (this.publicationStatus == null || this.publicationStatus == 1) {
            MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Exame com responsabilidade pela publicação do Home Care. Publicação não autorizada. Entre em contato com o Home Care para mais detalhes.");
            return;
         }

         if (!MessageBox.show(MessageType.CONFIRMATION, DialogOptions.YES_NO, confirmMessage)) {
            return;
         }
         ActionListener listener = RefreshListener.create(this);
         if (FileChooser.isAvailable()) {
            FileChooser.showOpenDialog(".pdf,application/pdf", listener);
         } else {
            Application.getInstance().openGallery(listener, 0);
         }

      } catch (Exception ex) {
         MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao salvar o anexo.\n\n" + ex.getMessage());
      }

   }

   /**
    * Maps the MIME type to a cache name: the app home path, filePrefix, the image id and an
    * extension, checking pdf, gif, jpeg and png in that order. A type matching none leaves the
    * name empty. Any exception, including a null IDIMAGE on a matching type, is shown in an error
    * box.
    */
   final void openAttachment(Record attachment) {
      try {
         FileStore store = FileStore.getInstance();
         String fileName = "";
         Long idImage = (Long) attachment.getField("IDIMAGE").getValue();
         String mimeType = attachment.getField("MIMETYPE").getString();
         if (mimeType != null && mimeType.toLowerCase().contains("pdf")) {
            fileName = store.getAppHomePath() + this.filePrefix + idImage.longValue() + ".pdf";
         } else if (mimeType != null && mimeType.toLowerCase().contains("gif")) {
            fileName = store.getAppHomePath() + this.filePrefix + idImage.longValue() + ".gif";
         } else if (mimeType != null && mimeType.toLowerCase().contains("jpeg")) {
            fileName = store.getAppHomePath() + this.filePrefix + idImage.longValue() + ".jpeg";
         } else if (mimeType != null && mimeType.toLowerCase().contains("png")) {
            fileName = store.getAppHomePath() + this.filePrefix + idImage.longValue() + ".png";
         }

         // Download only when the file is not cached locally yet
         if (!store.exists(fileName)) {
            ImageDownloader downloader = new ImageDownloader();

              // fileName is passed as the download target, which is the same name the exists check
              // above tests.
              downloader.download(session.getBaseUrl(), IwMobileApp.getInstance().buildEvaluationImageUrl(idImage), fileName, true);

         }

         // Hands the local file to the platform, whether it was already cached or just downloaded.
         Application.getInstance().execute(fileName);

      } catch (Exception ex) {
         MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao abrir arquivo\n\n(" + ex.getMessage() + ")");
      }
   }



   /**
    * Clears and repaints the list before refreshRows fills it. refreshRows clears again, so
    * calling either method twice does not duplicate rows.
    */
   private void loadAttachments() {
      this.attachmentList.removeAll();
      this.attachmentList.repaint();
      this.refreshRows();
   }

   private void initButtons() {
      this.newButton = this.createNewButton();
   }

   /**
    * Rebuilds one row per record in set order, skipping records that addAttachmentRow rejects, and
    * revalidates once at the end. A null set returns early and leaves the list empty.
    */
   private void refreshRows() {
      this.attachmentList.removeAll();
      if (attachments == null) {
         return;
      }

      for (Record attachment : this.attachments.records) {
         this.addAttachmentRow(attachment);
      }

      this.attachmentList.revalidate();
   }

   /**
    * Uploads the file at imageSource through the active service under the current user's login and
    * returns the id of the stored image. Callers pass the sample id as anamnesisLogId and the
    * filter id as type.
    */
   final Long findImageId(String imageSource, String mimeType, Long anamnesisLogId, Long type) throws Exception {
      // The login lookup sits outside the try, so a failure there skips the conversion done in the
      // catch below.
      String user = IwMobileApp.getInstance().getActiveService().getCurrentUser().getLogin();
      Long imageId = null;

      try {
         new Date();
         Map<String,Long> map = IwMobileApp.getInstance().getActiveService().uploadImage(user, anamnesisLogId, type, mimeType, imageSource);

         // The last entry holds the id of the stored image
         for(Map.Entry<String,Long> entry : map.entrySet()){
            imageId = entry.getValue();
         }

         // An empty map, or a null last value, leaves imageId null.
         if (imageId == null) {
            throw new Exception("Erro ao carregar o arquivo");
         } else {
            return imageId;
         }

      } catch (Exception ex) {

         // A ServiceException keeps its error. Any other failure without a message gets a new
         // ServiceError; one with a message, including the missing id above, is rethrown as is.
         if (ex instanceof ServiceException) {
            throw new ServiceException(((ServiceException)ex).getError());
         } else if (ex.getMessage() == null) {
            throw new ServiceException(new ServiceError());
         } else {
            throw ex;
         }

      }
   }
}
