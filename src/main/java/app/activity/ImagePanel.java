/*
 * Shows the image linked to a patient visit and lets the user replace or remove it. The
 * constructor builds a header, an image pane and a footer holding one button, then calls
 * refreshImageView. The button's listener asks OriginSelectDialog for a choice and either sends a
 * path through saveImage or calls removeImage, refreshing the view after each successful change.
 * saveImage uploads the file with uploadFile and writes the returned id into the visit's IDIMAGE
 * field through ComponentFactory.o0. Both write methods then update visitData, because
 * refreshImageView decides what to show only from visitData.getIdImage().
 */
package app.activity;

import api.DataField;
import api.ImageDownloader;
import api.Record;
import api.RecordSet;
import api.ServiceError;
import api.ServiceException;
import api.Session2;
import app.admission.OriginSelectDialog;
import app.admission.StatusPanel;
import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.model.PatientRecord;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import media.Camera;
import graphics.Colors;
import ui.Application;
import ui.Stroke;
import ui.Font;
import ui.Button2;
import ui.Component;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import widgets.SpanLabel;
import events.ActionEvent;
import events.ActionListener;
import layouts.BorderLayout;
import layouts.FlowLayout;
import layouts.BoxLayout;
import styles.Border;
import styles.Style;
import styles.RoundRectBorder;
import styles.StyleFactory;
import storage.LocalCache;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ImagePanel extends StatusPanel {
   public final int unsetIndex;
   public final int defaultMode;
   /**
    * Starts at -1 and is set to 1 after each successful saveImage or removeImage call.
    */
   private int imageChanged;
   /**
    * State shared by the whole panel: getId keys the record writes and the cache key, and
    * getIdImage drives refreshImageView. The write methods change it only after their service call
    * returns without throwing.
    */
   private PatientRecord visitData;
   private Session2 context;
   private final Button2 chooseButton;
   private Panel contentPanel;
   /**
    * Shown whenever there is no image id or the cached image cannot be read. It is built in
    * createImagePane, so that method must run before any refresh.
    */
   private Icon placeholderImage;
   /**
    * imageButton and imageContainer are the two alternatives stacked in imagePane.
    * refreshImageView always gives them opposite C6 and I5 values.
    */
   private Button2 imageButton;
   private Panel imageContainer;
   private Panel imagePane;

   public ImagePanel(Session2 session, PatientRecord visit) {
      this.unsetIndex = -1;
      this.defaultMode = 1;
      this.imageChanged = -1;
      this.visitData = visit;
      this.context = session;
      this.Bb("Imagem");
      this.chooseButton = this.createChooseButton();
      this.contentPanel = new Panel(new BorderLayout());
      this.contentPanel.b9(true);
      this.contentPanel.a9(false);
      Component header = this.createHeaderPanel();
      header.l1().n1((byte)2);
      header.l1().d1(1, 0, 1, 1);
      this.contentPanel.e7("North", header);
      // createImagePane assigns placeholderImage, imageButton and imageContainer, all of which
      // refreshImageView dereferences, so this call has to come before the refresh at the end of
      // the constructor.
      this.imagePane = this.createImagePane();
      this.contentPanel.e7("Center", this.imagePane);
      Border separator = Border.E(2, Colors.lightGray);
      Border empty = Border.p();
      Panel footer = new Panel(new BorderLayout());
      footer.l1().K0(Border.i(separator, empty, empty, empty));
      footer.l1().n1((byte)2);
      footer.l1().d1(1, 0, 0, 0);
      Panel buttonRow = new Panel(new FlowLayout(4));
      buttonRow.l1().n1((byte)2);
      buttonRow.l1().d1(1, 1, 0, 0);
      buttonRow.i7(this.chooseButton);
      footer.j7("Center", buttonRow);
      this.V8(new BorderLayout());
      this.j7("Center", this.contentPanel);
      this.j7("South", footer);

      // An exception thrown by the download call in refreshImageView lies outside that method's
      // inner try. Here it is only printed, so the panel is still built, showing whatever state
      // the refresh reached.
      try {
         this.refreshImageView();
      } catch (Exception e) {
         System.out.println(e.getMessage());
      }

   }

   /**
    * Puts the placeholder button and the image container in one box. The container starts with C6
    * false and I5 true, the same values refreshImageView uses when there is no image.
    */
   private Panel createImagePane() {
      Panel pane = new Panel(BoxLayout.s());
      Border frame = Border.E(5, Colors.lightGray);
      pane.l1().K0(Border.i(frame, frame, frame, frame));
      pane.l1().n1((byte)2);
      pane.l1().d1(2, 2, 2, 2);
      Style iconStyle = StyleFactory.j().g("Button");
      iconStyle.C0(Colors.lightGray);
      iconStyle.Q0(Colors.lightGray);
      iconStyle.l0(4);
      this.placeholderImage = IconFactory.m0('\ue3ad', iconStyle);
      this.placeholderImage = this.placeholderImage.c0(256);
      this.imageButton = new Button2("", this.placeholderImage);
      pane.d7(this.imageButton);
      this.imageContainer = new Panel(new BorderLayout());
      this.imageContainer.C6(false);
      this.imageContainer.I5(true);
      pane.d7(this.imageContainer);
      return pane;
   }

   /**
    * Reads visitData.getName(), so the constructor must assign visitData before calling this
    * method, as it does.
    */
   private Panel createHeaderPanel() {
      Panel panel = new Panel(BoxLayout.u());
      panel.l1().n1((byte)2);
      panel.l1().d1(1, 0, 1, 1);
      SpanLabel nameLabel = new SpanLabel(this.visitData.getName());
      nameLabel.l1().n1((byte)2);
      nameLabel.l1().d1(1, 0, 1, 1);
      Style style = nameLabel.l9();
      style.S0(Font.B(64, 1, 16));
      style.Q0(ColorPalette.colorForestGreen);
      style.C0(Colors.white);
      style.l0(4);
      panel.d7(nameLabel);
      panel.l1().I0(30);
      style = panel.l1();
      Stroke border = new Stroke(2.0F, 2, 0, 1.0F);
      style.K0(RoundRectBorder.J0().W0(0).X0(10).V0(border));
      style.n1((byte)2);
      style.d1(0, 1, 0, 0);
      style.C0(ColorPalette.colorSteelBlue);
      style.Q0(ColorPalette.colorTeal);
      return panel;
   }

   /**
    * The icon glyph depends on isIosDevice. The listener attached below is the only place in this
    * class that starts a save or a removal.
    */
   private Button2 createChooseButton() {
      Style iconStyle = StyleFactory.j().g("Button");
      iconStyle.C0(ColorPalette.colorForestGreen);
      iconStyle.Q0(ColorPalette.colorForestGreen);
      iconStyle.l0(4);
      char iconChar = IwMobileApp.getInstance().isIosDevice() ? '\ue3af' : '\ue412';
      Icon icon = IconFactory.m0(iconChar, iconStyle).c0(100);
      Button2 button = new Button2("Imagem", icon);
      button.K7(2);
      button.l1().l0(4);
      Style style = button.A2();
      style.S0(Font.B(64, 0, 8));
      style.Q0(ColorPalette.colorForestGreen);
      style.C0(Colors.white);
      style = button.f2();
      style.S0(Font.B(64, 0, 8));
      style.Q0(Colors.lightGray);
      style.C0(Colors.lightGray);
      style = button.v1();
      style.S0(Font.B(64, 0, 8));
      style.Q0(Colors.lightGray);
      style.C0(Colors.lightGray);
      button.l1().n1((byte)2);
      button.l1().d1(0, 0, 0, 0);
      button.l1().l0(4);
      button.i0(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent event) {
            // Computed from the live visitData when clicked, so it reflects saves and removals
            // already made in this panel.
            boolean hasImage = ImagePanel.this.visitData.getIdImage() != null;
            OriginSelectDialog dialog = new OriginSelectDialog(hasImage);
            dialog.Ib();
            // Selection 0 takes a path from Camera.a, 1 takes a path from the event passed to
            // galleryListener, and 2 removes the image. Any other value does nothing.
            int choice = dialog.getSelection();
            if (choice == 0) {
               String path = Camera.a(480, -1);
               // A null path, or one that trims to ".", counts as nothing chosen and is skipped
               // without a message.
               if (path != null && !".".equals(path.trim())) {
                  try {
                     ImagePanel.this.saveImage(path);
                     ImagePanel.this.refreshImageView();
                  } catch (Exception e) {
                     MessageBox.j(MessageType.ERROR, DialogOptions.OK, e.getMessage());
                  }
               }
            } else if (choice == 1) {
               // Acts only on a non-null event whose g() value is a usable path, with the same "."
               // check and error display as selection 0.
               ActionListener galleryListener = new ActionListener() {
                  @Override
                  public void actionPerformed(ActionEvent galleryEvent) {
                     if (galleryEvent != null) {
                        String path = (String)galleryEvent.g();
                        if (path != null && !".".equals(path.trim())) {
                           try {
                              ImagePanel.this.saveImage(path);
                              ImagePanel.this.refreshImageView();
                           } catch (Exception e) {
                              MessageBox.j(MessageType.ERROR, DialogOptions.OK, e.getMessage());
                           }
                        }
                     }

                  }
               };
               Application.f0().f1(galleryListener, 0);
            } else if (choice == 2) {
               try {
                  // The refresh runs only if removeImage returned normally, so a failed removal
                  // leaves the current image on screen.
                  ImagePanel.this.removeImage();
                  ImagePanel.this.refreshImageView();
               } catch (Exception e) {
                  MessageBox.j(MessageType.ERROR, DialogOptions.OK, e.getMessage());
               }
            }

         }
      });
      return button;
   }

   /**
    * Sends one record to GlbPatientVisitor with the same ID, _NEWROW 0 and _KEYNAME ID fields as
    * saveImage, plus IDIMAGE null and a _SETNULL field.
    */
   private void removeImage() throws Exception {
      Record record = new Record();
      record.a(new DataField("ID", "Long", this.visitData.getId()));
      record.a(new DataField("IDIMAGE", "Long", (Object)null));
      record.a(new DataField("_NEWROW", "Integer", Integer.valueOf(0)));
      record.a(new DataField("_KEYNAME", "String", "ID"));
      record.a(new DataField("_SETNULL", "String", "|1|"));
      RecordSet records = new RecordSet();
      records.a(record);
      HashMap params = new HashMap();
      params.put("rsInput", records);
      ComponentFactory.o0(this.context, "GlbPatientVisitor", records);
      // The confirmation and the local clearing below run only after o0 returns, so a failed call
      // leaves the stored image id untouched.
      MessageBox.j(MessageType.INFORMATION, DialogOptions.OK, "Imagem removida !");
      this.visitData.setIdImage((Long)null);
      this.imageChanged = 1;
   }

   /**
    * The upload must succeed before any record is written. The -1 keys and the empty description
    * go to uploadFile unchanged. If the upload succeeds but the record write throws, the new id
    * never reaches visitData.
    */
   private Long saveImage(String path) throws Exception {
      Long noId = Long.valueOf(-1L);
      Long imageId = this.uploadFile(path, "", noId, noId);
      Record record = new Record();
      record.a(new DataField("ID", "Long", this.visitData.getId()));
      record.a(new DataField("IDIMAGE", "Long", imageId));
      record.a(new DataField("_NEWROW", "Integer", Integer.valueOf(0)));
      record.a(new DataField("_KEYNAME", "String", "ID"));
      RecordSet records = new RecordSet();
      records.a(record);
      HashMap params = new HashMap();
      params.put("rsInput", records);
      ComponentFactory.o0(this.context, "GlbPatientVisitor", records);
      MessageBox.j(MessageType.INFORMATION, DialogOptions.OK, "Imagem salva com sucesso.");
      this.visitData.setIdImage(imageId);
      this.imageChanged = 1;
      return imageId;
   }

   /**
    * A null image id shows the placeholder. Otherwise the image is read from LocalCache under a
    * key built from both ids, and it is downloaded first when the cache check returns false.
    */
   private void refreshImageView() throws Exception {
      final Long visitId = this.visitData.getId();
      final Long imageId = this.visitData.getIdImage();
      if (imageId == null) {
         this.imageButton.i(this.placeholderImage);
         this.imageButton.C6(true);
         this.imageButton.I5(false);
         this.imageContainer.C6(false);
         this.imageContainer.I5(true);
         this.imageContainer.h();
      } else {
         // For visit 42 and image 7 the key is IDPatientVisitor_42_IDImage_7. A new id from
         // saveImage therefore yields a new key and does not reuse the entry cached for the old
         // image.
         String cacheKey = "IDPatientVisitor_" + visitId.longValue() + "_IDImage_" + imageId.longValue();
         if (!LocalCache.h().e(cacheKey)) {
            IwMobileApp app = IwMobileApp.getInstance();
            ImageDownloader downloader = new ImageDownloader();
            // The download is given the same cacheKey, so the read below looks up the entry this
            // call targets.
            downloader.g(app.getActiveService().u().N().s(), IwMobileApp.getInstance().o0(imageId), cacheKey, true);
         }

         try {
            // Any exception while reading or converting the cached entry falls through to the
            // catch below, which restores the placeholder state.
            final Icon image = Icon.h(LocalCache.h().a(cacheKey));
            // When C0 is true the view is updated directly. Otherwise the same steps are wrapped
            // in a Runnable and passed to v0. image is final so that the Runnable can capture it.
            if (Application.f0().C0()) {
               this.imageButton.C6(false);
               this.imageButton.I5(true);
               this.imageContainer.f7("Center", image);
               this.imageContainer.C6(true);
               this.imageContainer.I5(false);
               this.imageContainer.h();
            } else {
               Runnable showImage = new Runnable() {
                  @Override
                  public void run() {
                     ImagePanel.this.imageButton.C6(false);
                     ImagePanel.this.imageButton.I5(true);
                     ImagePanel.this.imageContainer.f7("Center", image);
                     ImagePanel.this.imageContainer.C6(true);
                     ImagePanel.this.imageContainer.I5(false);
                     ImagePanel.this.imageContainer.h();
                  }
               };
               Application.f0().v0(showImage);
            }
         } catch (Exception e) {
            this.imageButton.i(this.placeholderImage);
            this.imageButton.C6(true);
            this.imageButton.I5(false);
            this.imageContainer.C6(false);
            this.imageContainer.I5(true);
            this.imageContainer.h();
         }

      }
   }

   // Uploads the file and returns the id of the last entry the service reports.
   private Long uploadFile(String path, String description, Long firstKey, Long secondKey) throws Exception {
      String serviceKey = IwMobileApp.getInstance().getActiveService().K().g();

      try {
         new Date();
         Map result = IwMobileApp.getInstance().getActiveService().e(serviceKey, firstKey, secondKey, description, path);
         Long fileId = null;

         // An empty result map leaves fileId null and leads to the exception below.
         for(Iterator entries = result.entrySet().iterator(); entries.hasNext(); fileId = (Long)((Map.Entry)entries.next()).getValue()) {
            ;
         }

         if (fileId == null) {
            throw new Exception("Erro ao carregar o arquivo");
         } else {
            return fileId;
         }
      } catch (Exception e) {
         // An incoming ServiceException keeps its a() payload. Any other exception without a
         // message is replaced by a new ServiceError; one with a message, including the one thrown
         // above, is rethrown as is.
         if (e instanceof ServiceException) {
            throw new ServiceException(((ServiceException)e).a());
         } else if (e.getMessage() == null) {
            throw new ServiceException(new ServiceError());
         } else {
            throw e;
         }
      }
   }
}
