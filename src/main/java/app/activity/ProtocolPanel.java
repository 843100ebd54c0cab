/*
 * Lists the protocol records of the session's admission within a chosen date range, and lets the
 * user print a report or open a receipt for the selected one. The constructor builds the buttons
 * and date rows, lays them out, and then runs a first search at once. A search disables the search
 * button, shows a loading animation and sends a filtered request through the session; its callback
 * either fills the list or clears it, and re-enables the button either way. Each list row is
 * mapped to its Record in rowByComponent, which the print and receipt actions read through
 * getSelectedRecord.
 */
package app.activity;

import api.DataField;
import api.RecordSet;
import api.Record;
import api.ServiceCallback;
import api.ServiceError;
import api.ServiceException;
import api.Session2;
import app.admission.StatusPanel;
import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.DateTimePanel;
import app.pdf.SettingsHandler;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import events.ActionEvent;
import events.ActionListener;
import graphics.Colors;
import util.IOUtils;
import layouts.BorderLayout;
import layouts.FlowLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import toast.Toast;
import storage.FileStore;
import styles.Border;
import styles.Style;
import styles.RoundRectBorder;
import styles.StyleFactory;
import ui.Application;
import ui.Stroke;
import ui.Font;
import ui.Button2;
import ui.ButtonGroup;
import ui.Component;
import ui.Dialogs;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import ui.Screen;
import widgets.GifPanel;
import widgets.SelectableRow;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ProtocolPanel extends StatusPanel {
   private Button2 searchButton;
   private Button2 protocolButton;
   private Button2 receiptButton;
   private Button2 settingsButton;
   private SettingsHandler dataLoader;
   private DateTimePanel startDateField;
   private DateTimePanel endDateField;
   private Panel startDateRow;
   private Panel endDateRow;
   private Panel listHeaderPanel;
   private Panel datePanel;
   /**
    * Maps each SelectableRow in protocolList to the Record it displays; initList creates it and
    * populateList clears and refills it, so getSelectedRecord can turn the selected row back into
    * its record.
    */
   private HashMap rowByComponent;
   private Panel headerPanel;
   /**
    * Holds either the loading indicator or the protocol rows, scrolls vertically only, and is
    * searched child by child for the selected row.
    */
   Panel protocolList;
   /**
    * selectedIndex starts at this sentinel value of -1.
    */
   public final int emptyIndex = -1;
   private int selectedIndex;
   private Session2 session;
   private Long userId;

   /**
    * The call order matters: createControls builds the buttons and datePanel that buildLayout
    * places, and initList needs the protocolList that buildLayout creates.
    */
   public ProtocolPanel(Session2 session, String title, Long userId) {
      this.selectedIndex = this.emptyIndex;
      this.setTitle(title);
      this.session = session;
      this.userId = userId;
      IwMobileApp.getInstance().showDebugMenu(this, 1);
      this.createControls();
      this.buildLayout();
      this.initList();
   }

   /**
    * The click is forwarded to dataLoader's listener, which is read when the click happens;
    * createControls assigns dataLoader right after this button exists, before any click can
    * arrive.
    */
   private Button2 createSettingsButton() {
      Style iconStyle = StyleFactory.getInstance().getStyleFor("Button");
      iconStyle.setBgColor(ColorPalette.PRIMARY);
      iconStyle.setFgColor(ColorPalette.PRIMARY);
      iconStyle.setAlignment(4);
      Icon icon = IconFactory.create('\ue8b8', iconStyle).toIcon(100);
      Button2 button = new Button2("Ajustes", icon);
      button.setGap(2);
      Style pressedStyle = button.getPressedStyle();
      pressedStyle.setFont(Font.create(64, 0, 8));
      pressedStyle.setFgColor(ColorPalette.PRIMARY);
      pressedStyle.setBgColor(Colors.BACKGROUND);
      Style disabledStyle = button.getDisabledStyle();
      disabledStyle.setFont(Font.create(64, 0, 8));
      disabledStyle.setFgColor(Colors.BACKGROUND);
      disabledStyle.setBgColor(Colors.BACKGROUND);
      button.getStyle().setAlignment(4);
      button.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent event) {
            ProtocolPanel.this.dataLoader.getListener().actionPerformed(event);
         }
      });
      return button;
   }

   /**
    * Builds a one-record filter holding the admission id, the start date and the end date plus one
    * day, and hands it with the request parameters to session.invoke; the result reaches the given
    * callback.
    */
   private void requestProtocols(ServiceCallback callback) {
      try {
         RecordSet filter = new RecordSet();
         Record criteria = new Record();
         criteria.addField(new DataField("IDADMISSION", "Long", Long.valueOf(this.session.getAdmissionId())));
         criteria.addField(new DataField("STARTDATE", "Date", this.startDateField.getEffectiveDate()));
         Calendar endDate = Calendar.getInstance();
         // The Calendar is fed a new Date built from the field's millisecond value, so adding a
         // day changes this Calendar only and leaves the field's date untouched.
         endDate.setTime(new Date(this.endDateField.getEffectiveDate().getTime()));
         // one day past the selected end date
         endDate.add(5, 1);
         criteria.addField(new DataField("ENDDATE", "Date", endDate.getTime()));
         filter.addRecord(criteria);
         HashMap params = new HashMap();
         params.put("ID", new Long(0L));
         params.put("FormID", 172L);
         params.put("KeyIndex", -111);
         // rsInput is sent as an empty set; the criteria travel only in rsFilter.
         params.put("rsInput", new RecordSet());
         params.put("rsFilter", filter);
         this.session.invoke("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecordSql", params, callback);
      } catch (Exception e) {
         MessageBox.showMessage(MessageType.ERROR, DialogOptions.OK, "Erro ao obter protocolos\n\n(" + e.getMessage() + ")");
         this.searchButton.setEnabled(true);
      }

   }

   /**
    * Falls back to null when the parameter is not set; printProtocol treats null and "." alike as
    * not configured.
    */
   private String getReportIdParam() {
      return CacheManager.getSystemParameter(this.session, "CAP_IWMOBILE_PROTOCOL_IDREPORT", null);
   }

   /**
    * Defaults to "0", which runReport reads as a period of zero minutes, so a stored report file
    * is then reused without any age limit.
    */
   private String getReportPeriodParam() {
      return CacheManager.getSystemParameter(this.session, "CAP_IWMOBILE_PROTOCOL_PERIOD", "0");
   }

   /**
    * Returns the Record of the first selected SelectableRow in list order, or null when no row is
    * selected or the list holds only the loading indicator or nothing.
    */
   private Record getSelectedRecord() {
      for(int i = 0; i < this.protocolList.getComponentCount(); ++i) {
         Component child = this.protocolList.getComponentAt(i);
         if (child instanceof SelectableRow) {
            SelectableRow row = (SelectableRow)child;
            if (row.isSelected()) {
               return (Record)this.rowByComponent.get(row);
            }
         }
      }

      return null;
   }

   /**
    * Moves back three months, then sets the day to the 1st and the time to midnight; on 15 May
    * this yields 1 Feb 00:00:00.000.
    */
   private Date getDefaultStartDate() {
      Calendar calendar = Calendar.getInstance();
      calendar.add(2, -3);
      calendar.set(5, 1);
      calendar.set(11, 0);
      calendar.set(12, 0);
      calendar.set(13, 0);
      calendar.set(14, 0);
      return calendar.getTime();
   }

   /**
    * Moves to next month, sets day 1, then steps back one day to reach the last day of the current
    * month, at 23:59:59.000; on 15 May it goes 15 Jun, 1 Jun, 31 May. Resetting the day after
    * adding the month means a clamped month end, such as 31 Jan becoming 28 Feb, does not change
    * the result.
    */
   private Date getDefaultEndDate() {
      Calendar calendar = Calendar.getInstance();
      calendar.add(2, 1);
      calendar.set(5, 1);
      calendar.add(5, -1);
      calendar.set(11, 23);
      calendar.set(12, 59);
      calendar.set(13, 59);
      calendar.set(14, 0);
      return calendar.getTime();
   }

   private void buildLayout() {
      Panel header = new Panel(new BorderLayout());
      Style headerStyle = header.getStyle();
      headerStyle.setPaddingUnit((byte)2);
      headerStyle.setPadding(1, 1, 3, 3);
      Border lineBorder = Border.createLine(1, Colors.BACKGROUND);
      Border emptyBorder = Border.createEmpty();
      headerStyle.setBorder(Border.createCompound(emptyBorder, lineBorder, emptyBorder, emptyBorder));
      this.headerPanel = new Panel(BoxLayout.vertical());
      // datePanel must already exist, which createControls ensures before buildLayout runs.
      this.headerPanel.append(this.datePanel);
      header.addAt("Center", this.headerPanel);
      this.protocolList = new Panel(BoxLayout.verticalList());
      this.protocolList.setScrollableY(true);
      this.protocolList.setScrollableX(false);
      // One row of four equal cells, filled in order with the search, protocol, receipt and
      // settings buttons.
      Panel buttonBar = new Panel(new GridLayout(1, 4));
      Style buttonBarStyle = buttonBar.getStyle();
      buttonBarStyle.setPaddingUnit((byte)2);
      buttonBarStyle.setPadding(1, 1, 1, 1);
      Panel footer = new Panel(new BorderLayout());
      lineBorder = Border.createLine(1, Colors.BACKGROUND);
      emptyBorder = Border.createEmpty();
      footer.getStyle().setBorder(Border.createCompound(lineBorder, emptyBorder, emptyBorder, emptyBorder));
      footer.getStyle().setPaddingUnit((byte)2);
      footer.getStyle().setPadding(0, 0, 0, 0);
      buttonBar.addComponent(this.searchButton);
      buttonBar.addComponent(this.protocolButton);
      buttonBar.addComponent(this.receiptButton);
      buttonBar.addComponent(this.settingsButton);
      footer.addAt("Center", buttonBar);
      // The header sits at the top, the scrolling list fills the middle, and the button footer
      // stays at the bottom.
      this.setLayout(new BorderLayout());
      this.addAt("North", header);
      this.addAt("Center", this.protocolList);
      this.addAt("South", footer);
   }

   // dims the rows of every protocol except the given one
   final void clearSelection(SelectableRow selected) {
      for(int i = 0; i < this.protocolList.getComponentCount(); ++i) {
         Component child = this.protocolList.getComponentAt(i);
         if (child instanceof SelectableRow && child != selected) {
            for(int j = 0; j < ((SelectableRow)child).getComponentCount(); ++j) {
               Component cell = ((SelectableRow)child).getComponentAt(j);
               if (cell instanceof Panel) {
                  Panel cellPanel = (Panel)cell;
                  // A transparency of 30 is the value populateList gives each row panel at
                  // creation, so this returns other rows to their unselected look; the selection
                  // listener then sets the chosen row's panel to 90.
                  cellPanel.getStyle().setBgTransparency(30);
               }
            }
         }
      }

   }

   private void initList() {
      // The map is created before the first search so that populateList can clear it when the
      // result arrives.
      this.rowByComponent = new HashMap();
      this.protocolList.removeAll();
      this.protocolList.repaint();
      this.searchProtocols();
   }

   private void createControls() {
      this.searchButton = this.createSearchButton();
      this.protocolButton = this.createProtocolButton();
      this.receiptButton = this.createReceiptButton();
      this.settingsButton = this.createSettingsButton();
      this.dataLoader = new SettingsHandler();
      this.startDateRow = this.createStartDateRow();
      this.endDateRow = this.createEndDateRow();
      this.listHeaderPanel = this.createListHeader();
      this.datePanel = this.createDatePanel();
   }

   /**
    * Requires a selected row, then a report id parameter that is neither null nor "."; the
    * record's ID and the period parameter, parsed as whole minutes, go to runReport.
    */
   private void printProtocol() {
      Record record = this.getSelectedRecord();
      if (record == null) {
         MessageBox.showMessage(MessageType.INFORMATION, DialogOptions.OK, "Selecione o protocolo a ser apresentado.");
      } else if (this.getReportIdParam() != null && !this.getReportIdParam().equals(".")) {
         this.runReport((Long)record.getField("ID").getValue(), this.getReportIdParam(), Integer.parseInt(this.getReportPeriodParam()));
      } else {
         MessageBox.showMessage(MessageType.INFORMATION, DialogOptions.OK, "Relatório de protocolo de entrega não configurado.\n[CAP_IWMOBILE_PROTOCOL_IDREPORT]");
      }

   }

   /**
    * The receipt is offered only when the record has both a WriteOffDate and a ReceivedName; a
    * selected record missing either one gets the message to pick a protocol with a delivery date.
    */
   private void showReceipt() {
      Record record = this.getSelectedRecord();
      if (record == null) {
         MessageBox.showMessage(MessageType.INFORMATION, DialogOptions.OK, "Selecione o protocolo para visualizar o comprovante.");
      } else if (record.getField("WriteOffDate").getValue() != null && record.getField("ReceivedName").getValue() != null) {
         this.openReceiptFile("MATMED_PROTOCOL_ATT", (Long)record.getField("ID").getValue());
      } else {
         MessageBox.showMessage(MessageType.INFORMATION, DialogOptions.OK, "Selecione um protocolo com data de entrega valorada.");
      }

   }

   private void searchProtocols() {
      // Both callback paths re-enable the search button; onError also clears the list so the
      // loading indicator does not stay on screen.
      ServiceCallback callback = new ServiceCallback<Map<String, RecordSet>>() {
         @Override
         public void onError(ServiceError error) {
            Dialogs.show("Alert", error.getMessage(), "OK", null);
            ProtocolPanel.this.protocolList.removeAll();
            ProtocolPanel.this.protocolList.repaint();
            ProtocolPanel.this.searchButton.setEnabled(true);
         }

         @Override
         public void onSuccess(Map<String, RecordSet> result) {
            // The rows come from the "rsResult" entry of the result map; a missing entry clears
            // the list instead.
            RecordSet resultSet = result.get("rsResult");
            if (resultSet != null) {
               ProtocolPanel.this.populateList(resultSet);
            } else {
               ProtocolPanel.this.protocolList.removeAll();
               ProtocolPanel.this.protocolList.repaint();
            }
            ProtocolPanel.this.searchButton.setEnabled(true);
            // A missing or empty result set shows a no-records toast; any failure of the toast
            // itself is swallowed, so the search still finishes normally.
            if (resultSet == null || resultSet.records.size() == 0) {
               try {
                  Toast.makeText(IwMobileApp.getInstance().getPayload(), IwMobileApp.getInstance().translate("TT_Msg_No_Records"), 0).show();
               } catch (Exception ignored) {
               }
            }

         }
      };
      // The button stays disabled until a callback path or the error path in requestProtocols
      // enables it again, which blocks a second search from being started by this button
      // meanwhile.
      this.searchButton.setEnabled(false);
      this.showLoadingIndicator();

      try {
         // Failures while showing this toast are ignored so they cannot stop the request below.
         Toast.makeText(IwMobileApp.getInstance().getPayload(), "Buscando Dados Servidor ...", 1).show();
      } catch (Exception ignored) {
      }

      this.requestProtocols(callback);
      // dataLoader.update is called right after the request is handed to the session, not from the
      // callback.
      this.dataLoader.update();
   }

   /**
    * Replaces the list contents with a blank button and an animated GIF read from the application
    * resources; if reading fails, only the message is printed and the list stays empty.
    */
   private void showLoadingIndicator() {
      try {
         this.protocolList.removeAll();
         this.getContentPane().revalidate();
         InputStream stream = Application.getInstance().getResourceAsStream(Screen.class, "/Running.gif");
         Button2 spacer = new Button2(" ");
         GifPanel animation = new GifPanel(IOUtils.read(stream, 1177720));
         Panel indicator = BoxLayout.enclose(spacer, animation);
         this.protocolList.addComponent(indicator);
      } catch (IOException e) {
         System.out.println(e.getMessage());
      }

      this.revalidate();
   }

   /**
    * Does nothing when protocolId is null. Otherwise it queries GLBIMAGE rows that reference the
    * protocol with reference type 20 and are not marked removed, sorted by ID descending, so the
    * first PDF met in the loop has the highest ID.
    */
   private void openReceiptFile(String imageType, Long protocolId) {
      if (protocolId != null) {
         try {
            RecordSet filter = new RecordSet();
            Record criteria = new Record();
            criteria.addField(new DataField("A.IDREFERENCE", "Long", protocolId));
            criteria.addField(new DataField("A.REFERENCETYPE", "Integer", Integer.valueOf(20)));
            criteria.addField(new DataField("WHERE", "String", "(A.REMOVED IS NULL OR A.REMOVED = 0)"));
            filter.addRecord(criteria);
            RecordSet columns = ComponentFactory.columns(new String[]{"A.ID", "A.NAME", "A.FILENAME", "A.CREATIONDATE", "A.IDUSER", "A.MIMETYPE"});
            RecordSet images = ComponentFactory.query(this.session, "GLBIMAGE", columns, filter, "A.ID DESC");
            boolean notFound = true;
            if (images.records.size() > 0) {
               Iterator iterator = images.records.iterator();

               // opens the most recent PDF attachment
               while(iterator.hasNext()) {
                  Record image = (Record)iterator.next();
                  Long imageId = (Long)image.getField("ID").getValue();
                  String mimeType = (String)image.getField("MIMETYPE").getValue();
                  // The MIME type is lowercased and matched as a substring, so "Application/PDF"
                  // also matches; rows with a null or other MIME type are skipped.
                  if (mimeType != null && mimeType.toLowerCase().contains("application/pdf")) {
                     ComponentFactory.openAttachment(this.session, imageType, imageId);
                     notFound = false;
                     break;
                  }
               }
            }

            // Shown both when the query returns no rows and when none of the rows is a PDF.
            if (notFound) {
               MessageBox.showMessage(MessageType.INFORMATION, DialogOptions.OK, "Comprovante não está disponível no momento.");
            }
         } catch (ServiceException e) {
            MessageBox.showMessage(MessageType.ERROR, DialogOptions.OK, "Comprovante : " + ComponentFactory.describeError(e.getError()));
         } catch (Exception e) {
            e.printStackTrace();
            MessageBox.showMessage(MessageType.ERROR, DialogOptions.OK, "Comprovante : " + e.getMessage());
         }
      }

   }

   /**
    * Builds a file path from the home path, the report id and the protocol id, for example
    * IwReport_15_42.pdf, then either reuses that file or generates it, and finally opens it.
    */
   private void runReport(Long protocolId, String reportIdParam, int periodMinutes) {
      try {
         long reportId = Long.parseLong(reportIdParam);
         FileStore store = FileStore.getInstance();
         String path = store.getHomePath() + "IwReport_" + reportId + "_" + protocolId + ".pdf";
         boolean generate = true;
         // a stored report is reused unless it is older than the configured period in minutes
         if (store.exists(path)) {
            if (periodMinutes > 0) {
               long now = (new Date()).getTime();
               // The cast to long comes first, so the product is computed in long; 60000 minutes
               // gives 3,600,000,000 ms, beyond the int range. With 30 minutes, a file written
               // more than 1,800,000 ms ago is deleted and regenerated.
               if (store.lastModified(path) + (long)periodMinutes * 60 * 1000 < now) {
                  store.delete(path);
               } else {
                  generate = false;
               }
            } else {
               generate = false;
            }
         }

         // When generateReport returns false, an error naming the report id is shown and nothing
         // is opened.
         if (generate && !IwMobileApp.getInstance().getActiveService().generateReport(reportId, protocolId, path)) {
            MessageBox.showMessage(MessageType.ERROR, DialogOptions.OK, "Falha execução relatório (id=" + reportId + ")");
            return;
         }

         // Opens the PDF file through the platform's Application.execute.
         Application.getInstance().execute(path);
      } catch (Exception e) {
         MessageBox.showMessage(MessageType.ERROR, DialogOptions.OK, "Falha execução relatório\n\n" + e.getMessage());
      }

   }

   /**
    * Clears the list and the map, then builds one SelectableRow per record; all rows share one
    * ButtonGroup and are toggles. The ID field must hold a value, since longValue is called on it,
    * while every other field may be null and then leaves its label blank after the colon.
    */
   private void populateList(RecordSet resultSet) {
      this.protocolList.removeAll();
      this.rowByComponent.clear();
      ButtonGroup group = new ButtonGroup();
      Iterator iterator = resultSet.records.iterator();

      while(iterator.hasNext()) {
         Record record = (Record)iterator.next();
         Long protocolId = (Long)record.getField("ID").getValue();
         Date creationDate = (Date)record.getField("CreationDate").getValue();
         Integer packages = (Integer)record.getField("Packages").getValue();
         String checkerName = record.getField("Name").getString();
         Date deliveryDate = (Date)record.getField("DeliveryDate").getValue();
         String courierName = record.getField("DeliverName").getString();
         Date writeOffDate = (Date)record.getField("WriteOffDate").getValue();
         String receiverName = record.getField("ReceivedName").getString();
         String idLine = "ID Protocolo Entrega: " + protocolId.longValue();
         String deliveredAt = "";
         String separationLine = "Data Separação: " + (creationDate != null ? IwMobileApp.getInstance().formatDate(creationDate) : "");
         String packagesLine = "N.Volumes: " + (packages != null ? packages.toString() : "");
         String checkerLine = checkerName != null ? "Prof. Conferência: " + checkerName : "Prof. Conferência:";
         String dispatchLine = "Data Expedição: " + (deliveryDate != null ? IwMobileApp.getInstance().formatDate(deliveryDate) : "");
         String courierLine = courierName != null ? "Entregador: " + courierName : "Entregador:";
         if (writeOffDate != null) {
            deliveredAt = IwMobileApp.getInstance().formatDate(writeOffDate);
         }

         String deliveryLine = "Data Entrega: " + deliveredAt;
         String receiverLine = receiverName != null ? "Recebedor: " + receiverName : "Recebedor:";
         // Eight labelled lines joined by newlines, for example "ID Protocolo Entrega: 42"
         // followed by the separation date line and the rest.
         String text = idLine + "\n" + separationLine + "\n" + packagesLine + "\n" + checkerLine + "\n" + dispatchLine + "\n" + courierLine + "\n" + deliveryLine + "\n" + receiverLine;
         Component textComponent = ComponentFactory.createText(true, text, ColorPalette.PRIMARY, false);
         Border emptyBorder = Border.createEmpty();
         textComponent.getStyle().setBorder(Border.createCompound(emptyBorder, emptyBorder, emptyBorder, emptyBorder));
         textComponent.getStyle().setPaddingUnit((byte)2);
         textComponent.getStyle().setPadding(0, 0, 0, 0);
         textComponent.getStyle().setBgTransparency(0);
         Panel rowPanel = new Panel(BoxLayout.vertical());
         rowPanel.append(textComponent);
         Style rowStyle = rowPanel.getStyle();
         Stroke stroke = new Stroke(2.0F, 2, 0, 1.0F);
         rowStyle.setBorder(RoundRectBorder.create().strokeColor(0).strokeOpacity(10).stroke(stroke));
         rowStyle.setPaddingUnit((byte)2);
         rowStyle.setPadding(0, 1, 0, 0);
         rowStyle.setBgColor(ColorPalette.SURFACE);
         rowStyle.setFgColor(ColorPalette.TEXT);
         // 30 is the unselected transparency; the selection listener raises the chosen row's panel
         // to 90 and clearSelection sets the others back to 30.
         rowPanel.getStyle().setBgTransparency(30);
         SelectableRow row = new SelectableRow();
         row.setToggle(true);
         row.setGroup(group);
         row.addConstrained("Center", rowPanel);
         row.setStyleName("Label");
         row.getStyle().setBgTransparency(0);
         // highlights the chosen row and dims the others
         row.addSelectionListener(event -> {
            this.clearSelection(row);
            rowPanel.getStyle().setBgTransparency(90);
            this.protocolList.relayout();
         });
         this.protocolList.append(row);
         // This entry is what lets getSelectedRecord map the selected row back to this record.
         this.rowByComponent.put(row, record);
      }

      this.protocolList.relayout();
   }

   /**
    * Builds a titled panel with a rounded border on a surface background at transparency 30.
    */
   private Panel createListHeader() {
      Button2 title = new Button2("Lista de Protocolos");
      Style titleStyle = title.getStyle();
      titleStyle.setBorder(Border.createEmpty());
      titleStyle.setMarginUnit((byte)2);
      titleStyle.setMargin(0, 0, 1, 1);
      titleStyle.setAlignment(4);
      titleStyle.setPaddingUnit((byte)2);
      titleStyle.setPadding(1, 0, 1, 1);
      titleStyle.setFont(Font.create(64, 1, 0));
      titleStyle.setFgColor(ColorPalette.PRIMARY);
      Panel panel = new Panel(BoxLayout.vertical());
      panel.append(title);
      panel.setStyleName("Label");
      Style panelStyle = panel.getStyle();
      Stroke stroke = new Stroke(2.0F, 2, 0, 1.0F);
      panelStyle.setBorder(RoundRectBorder.create().strokeColor(0).strokeOpacity(10).stroke(stroke));
      panelStyle.setMarginUnit((byte)2);
      panelStyle.setMargin(0, 0, 0, 2);
      panelStyle.setPaddingUnit((byte)2);
      panelStyle.setPadding(1, 1, 1, 1);
      panelStyle.setBgColor(ColorPalette.SURFACE);
      panelStyle.setFgColor(ColorPalette.TEXT);
      panelStyle.setBgTransparency(30);
      return panel;
   }

   /**
    * Creates endDateField as a side effect, starting at getDefaultEndDate; requestProtocols reads
    * that field on every search.
    */
   private Panel createEndDateRow() {
      this.endDateField = new DateTimePanel(this.getDefaultEndDate(), 1, false, false, false, true);
      Button2 label = new Button2("Até: ");
      Style labelStyle = label.getStyle();
      labelStyle.setBorder(Border.createEmpty());
      labelStyle.setMarginUnit((byte)2);
      labelStyle.setMargin(0, 0, 3, 0);
      labelStyle.setFont(Font.create(64, 1, 0));
      labelStyle.setFgColor(ColorPalette.PRIMARY);
      Panel panel = new Panel(BoxLayout.horizontal());
      panel.append(label).append(this.endDateField);
      panel.setStyleName("TextField");
      panel.getStyle().setBorder(Border.createEmpty());
      Style panelStyle = panel.getStyle();
      Stroke stroke = new Stroke(2.0F, 2, 0, 1.0F);
      // This later setBorder call replaces the empty border set just above.
      panelStyle.setBorder(RoundRectBorder.create().strokeColor(0).strokeOpacity(10).stroke(stroke));
      panelStyle.setPaddingUnit((byte)2);
      panelStyle.setPadding(1, 1, 1, 1);
      panelStyle.setBgColor(ColorPalette.SURFACE);
      panelStyle.setFgColor(ColorPalette.TEXT);
      panelStyle.setBgTransparency(30);
      return panel;
   }

   /**
    * Needs startDateRow and endDateRow to exist already, which createControls ensures by building
    * them first.
    */
   private Panel createDatePanel() {
      Panel panel = new Panel(new FlowLayout(4));
      panel.setStyleName("Label");
      panel.append(this.startDateRow).append(this.endDateRow);
      return panel;
   }

   private Panel createStartDateRow() {
      // Creates startDateField as a side effect, starting at getDefaultStartDate; requestProtocols
      // sends its effective date as STARTDATE.
      this.startDateField = new DateTimePanel(this.getDefaultStartDate(), 1, false, false, false, true);
      Button2 label = new Button2("De: ");
      Style labelStyle = label.getStyle();
      labelStyle.setBorder(Border.createEmpty());
      labelStyle.setMarginUnit((byte)2);
      labelStyle.setMargin(0, 0, 3, 0);
      labelStyle.setFont(Font.create(64, 1, 0));
      labelStyle.setFgColor(ColorPalette.PRIMARY);
      Panel panel = new Panel(BoxLayout.horizontal());
      panel.append(label).append(this.startDateField);
      panel.setStyleName("TextField");
      panel.getStyle().setBorder(Border.createEmpty());
      Style panelStyle = panel.getStyle();
      Stroke stroke = new Stroke(2.0F, 2, 0, 1.0F);
      panelStyle.setBorder(RoundRectBorder.create().strokeColor(0).strokeOpacity(10).stroke(stroke));
      panelStyle.setPaddingUnit((byte)2);
      panelStyle.setPadding(1, 1, 1, 2);
      panelStyle.setBgColor(ColorPalette.SURFACE);
      panelStyle.setFgColor(ColorPalette.TEXT);
      panelStyle.setBgTransparency(30);
      return panel;
   }

   /**
    * Clicking runs printProtocol, which needs a selected row in the list.
    */
   private Button2 createProtocolButton() {
      Style iconStyle = StyleFactory.getInstance().getStyleFor("Button");
      iconStyle.setBgColor(ColorPalette.PRIMARY);
      iconStyle.setFgColor(ColorPalette.PRIMARY);
      iconStyle.setAlignment(4);
      Icon icon = IconFactory.create('\ue415', iconStyle).toIcon(100);
      Button2 button = new Button2("Protocolo", icon);
      button.getStyle().setAlignment(4);
      button.setGap(2);
      Style pressedStyle = button.getPressedStyle();
      pressedStyle.setFont(Font.create(64, 0, 8));
      pressedStyle.setFgColor(ColorPalette.PRIMARY);
      pressedStyle.setBgColor(Colors.ACCENT);
      Style disabledStyle = button.getDisabledStyle();
      disabledStyle.setFont(Font.create(64, 0, 8));
      disabledStyle.setFgColor(Colors.BACKGROUND);
      disabledStyle.setBgColor(Colors.BACKGROUND);
      button.getStyle().setPaddingUnit((byte)2);
      button.getStyle().setPadding(0, 0, 0, 1);
      button.getStyle().setAlignment(4);
      button.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent event) {
            ProtocolPanel.this.printProtocol();
         }
      });
      return button;
   }

   /**
    * Clicking runs showReceipt, which needs a selected row whose record has both a WriteOffDate
    * and a ReceivedName.
    */
   private Button2 createReceiptButton() {
      Style iconStyle = StyleFactory.getInstance().getStyleFor("Button");
      iconStyle.setBgColor(ColorPalette.PRIMARY);
      iconStyle.setFgColor(ColorPalette.PRIMARY);
      iconStyle.setAlignment(4);
      Icon icon = IconFactory.create('\ue415', iconStyle).toIcon(100);
      Button2 button = new Button2("Comprovante", icon);
      button.getStyle().setAlignment(4);
      button.setGap(2);
      Style pressedStyle = button.getPressedStyle();
      pressedStyle.setFont(Font.create(64, 0, 8));
      pressedStyle.setFgColor(ColorPalette.PRIMARY);
      pressedStyle.setBgColor(Colors.ACCENT);
      Style disabledStyle = button.getDisabledStyle();
      disabledStyle.setFont(Font.create(64, 0, 8));
      disabledStyle.setFgColor(Colors.BACKGROUND);
      disabledStyle.setBgColor(Colors.BACKGROUND);
      button.getStyle().setPaddingUnit((byte)2);
      button.getStyle().setPadding(0, 0, 0, 1);
      button.getStyle().setAlignment(4);
      button.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent event) {
            ProtocolPanel.this.showReceipt();
         }
      });
      return button;
   }

   /**
    * Clicking starts a new search; while a search is running this button is disabled, so its
    * clicks cannot start another one.
    */
   private Button2 createSearchButton() {
      Style iconStyle = StyleFactory.getInstance().getStyleFor("Button");
      iconStyle.setBgColor(ColorPalette.PRIMARY);
      iconStyle.setFgColor(ColorPalette.PRIMARY);
      iconStyle.setAlignment(4);
      Icon icon = IconFactory.create('\ue8b6', iconStyle).toIcon(100);
      Button2 button = new Button2("Pesquisar", icon);
      button.setGap(2);
      button.getStyle().setAlignment(4);
      Style pressedStyle = button.getPressedStyle();
      pressedStyle.setFont(Font.create(64, 0, 8));
      pressedStyle.setFgColor(ColorPalette.PRIMARY);
      pressedStyle.setBgColor(Colors.ACCENT);
      Style disabledStyle = button.getDisabledStyle();
      disabledStyle.setFont(Font.create(64, 0, 8));
      disabledStyle.setFgColor(Colors.BACKGROUND);
      disabledStyle.setBgColor(Colors.BACKGROUND);
      button.getStyle().setPaddingUnit((byte)2);
      button.getStyle().setPadding(0, 0, 0, 1);
      button.getStyle().setAlignment(4);
      button.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent event) {
            ProtocolPanel.this.searchProtocols();
         }
      });
      return button;
   }
}
