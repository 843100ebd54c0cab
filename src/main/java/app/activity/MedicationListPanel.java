/*
 * Lists a patient's medications in one of two modes and lets the user add the selected ones as
 * items of the recipe given by recipeId. With fromPrescription false, rows come from the in-use
 * medications service, and New and Edit open a MedicationPanel whose result is saved to
 * CAPMEDICAMENTINUSE. With it true, rows are the items of the newest prescription, deduplicated by
 * edition and limited to medicament type 0, and each row carries a buy quantity and recipe type
 * entered through PrescriptionPurchaseDialog. The constructor calls createButtons, buildLayout and
 * loadInitialData, and loadInitialData calls reload, whose asynchronous callback runs
 * populateRows, filterAlreadyAdded and buildRows. rowRecords ties each visible row to its record
 * for selection, and in prescription mode editFieldsById keeps the labels that onAddClicked reads
 * back as the user's input.
 */
package app.activity;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceCallback;
import api.ServiceError;
import api.Session2;
import app.admission.StatusPanel;
import app.model.ComponentFactory;
import app.model.CacheManager;
import app.model.DialogFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import config.CommonTransitions;
import events.ActionEvent;
import events.ActionListener;
import graphics.Colors;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import layouts.BorderLayout;
import layouts.FlowLayout;
import layouts.BoxLayout;
import styles.Border;
import styles.Style;
import styles.RoundRectBorder;
import styles.StyleFactory;
import toast.Toast;
import ui.Action;
import ui.Application;
import ui.Stroke;
import ui.Font;
import ui.Button;
import ui.Button2;
import ui.Component;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import ui.Screen;
import util.IOUtils;
import widgets.GifPanel;
import widgets.SpanLabel;
import widgets.SelectableRow;

public class MedicationListPanel extends StatusPanel {
   private Button2 newButton;
   private Button2 editButton;
   private Button2 addToRecipeButton;
   /**
    * Container for the loading animation or the medication rows; reload, showLoadingIndicator,
    * buildRows and the empty-result path all clear it before they fill it.
    */
   Panel itemsPanel;
   /**
    * Map returned by the last successful service call, or null after an error; its "rsResult"
    * entry holds the rows.
    */
   private Map<String, RecordSet> queryResult;
   /**
    * Rows taken from "rsResult"; in prescription mode they have already passed through
    * distinctByEdition.
    */
   private RecordSet records;
   /**
    * Items already saved in the target recipe; it is loaded once by loadInitialData and is used by
    * filterAlreadyAdded and nextSequence.
    */
   private RecordSet recipeItems;
   /**
    * Maps a prescription record's ID to Object[]{quantity value label, recipe type value label};
    * these labels hold the user's edits; buildRows creates the map again each time it runs.
    */
   HashMap<Long, Object> editFieldsById;
   /**
    * Row panels from the last buildRows, indexed by the order of the records that were given a
    * row; trailing slots stay null when records were skipped.
    */
   Panel[] rowPanels;
   public final int noIndex;
   /**
    * Stays -1 until onAddClicked saves recipe items, then becomes 2; getStatus and getResultState
    * return it.
    */
   private int saveStatus;
   private final String editLabel;
   /**
    * Maps each SelectableRow to its Record; insertion order is display order, so
    * getSelectedRecords returns records in on-screen order.
    */
   LinkedHashMap rowRecords;
   private final DialogFactory layoutHelper;
   Session2 server;
   /**
    * Recipe that receives new items; it is both the IDMEDRECIPE filter in loadRecipeItems and the
    * value written by onAddClicked.
    */
   private final long recipeId;
   /**
    * Used only as the IDPATIENT filter in in-use mode; findPrescriptionId takes its admission ID
    * from the session instead.
    */
   private final long patientId;
   /**
    * Mode switch that selects the service operation, the ID field (SCMEDICAMENT or SCMATERIAL),
    * the row content and which buttons are shown.
    */
   private final boolean fromPrescription;

   /**
    * The fields are set before the three setup calls because buildLayout and reload read the mode,
    * patient and recipe.
    */
   public MedicationListPanel(Session2 server, String title, long recipeId, long patientId, boolean fromPrescription) {
      this.noIndex = -1;
      this.saveStatus = -1;
      this.editLabel = "Editar ...";
      this.rowRecords = new LinkedHashMap();
      this.layoutHelper = new DialogFactory();
      this.setTitle(title);
      this.setHorizontalMargin(CommonTransitions.getDefault());
      this.setVerticalMargin(CommonTransitions.getDefault());
      this.server = server;
      this.recipeId = recipeId;
      this.patientId = patientId;
      this.fromPrescription = fromPrescription;
      IwMobileApp app = IwMobileApp.getInstance();
      app.showDebugMenu(this, 1);
      this.setOpaque(false);
      // The buttons must exist before buildLayout runs, because buildLayout styles them and
      // attaches them.
      this.createButtons();
      this.buildLayout();
      // Starts loading, which needs itemsPanel from buildLayout to already exist.
      this.loadInitialData();
   }

   /**
    * Builds one display panel per accepted record and returns them in an array sized to the full
    * record count. In prescription mode, records whose MEDICAMENTTYPE is null or not 0 get no
    * panel, so those slots remain null at the end of the array. It also creates editFieldsById
    * again and, in prescription mode, adds a DOSAGE field to each record.
    */
   private Panel[] buildRows(RecordSet rs) {
      this.itemsPanel.removeAll();
      this.itemsPanel.revalidate();
      this.editFieldsById = new HashMap();
      Panel[] rows = new Panel[rs.records.size()];
      int i = 0;
      Iterator iterator = rs.records.iterator();

      while(true) {
         while(true) {
            while(iterator.hasNext()) {
               Record record = (Record)iterator.next();
               Integer itemNumber = null;
               String posology = null;
               Long idMedicament = null;
               String descMedicament = null;
               String buyQuantity = null;
               Integer recipeType = null;
               String notes = null;
               // Prescription rows read ITEM, QUANTITY, MU and FREQUENCYNAME. In-use rows read
               // SEQ, BUYQUANTITY, RECIPETYPE, DOSAGE and COMMENTS instead.
               if (this.fromPrescription) {
                  Integer medicamentType = (Integer)record.getField("MEDICAMENTTYPE").getValue();
                  // This skip rule must match the MEDICAMENTTYPE test in populateRows, so that the
                  // row index there stays aligned with this array.
                  if (medicamentType == null || medicamentType != 0) {
                     continue;
                  }

                  itemNumber = (Integer)record.getField("ITEM").getValue();
                  Double quantity = (Double)record.getField("QUANTITY").getValue();
                  String mu = record.getField("MU").getString();
                  String frequencyName = record.getField("FREQUENCYNAME").getString();
                  // Nulls become 0.0 or "", so QUANTITY 2.0, MU "mg" and FREQUENCYNAME "8/8h" give
                  // "2.0 mg  8/8h", with two spaces before the frequency.
                  quantity = quantity == null ? 0.0D : quantity;
                  mu = mu == null ? "" : mu;
                  frequencyName = frequencyName == null ? "" : frequencyName;
                  posology = quantity + " " + mu + "  " + frequencyName;
                  // The built posology is stored on the record as DOSAGE, and onAddClicked copies
                  // that field into the recipe item.
                  record.addField(new DataField("DOSAGE", "String", posology));
                  idMedicament = (Long)record.getField("SCMEDICAMENT").getValue();
                  descMedicament = record.getField("SCMEDICAMENTNAME").getString();
               } else {
                  itemNumber = (Integer)record.getField("SEQ").getValue();
                  buyQuantity = record.getField("BUYQUANTITY").getString();
                  recipeType = (Integer)record.getField("RECIPETYPE").getValue();
                  posology = record.getField("DOSAGE").getString();
                  notes = record.getField("COMMENTS").getString();
                  idMedicament = (Long)record.getField("SCMATERIAL").getValue();
                  descMedicament = record.getField("SCMATERIALNAME").getString();
               }

               String medicamentObs = record.getField("ALTERNATENAME").getString();
               String typedMedicamentName = record.getField("MEDICAMENT").getString();
               // For example, ITEM 3 gives the prefix "3 - "; a null item number gives no prefix.
               String seqPrefix = itemNumber != null ? itemNumber + " - " : "";
               String posologyString = " - ";
               String quantityString = buyQuantity != null ? buyQuantity : " - ";
               Panel itemLeft = new Panel(BoxLayout.createDefault());
               itemLeft.style().setAlign((byte)2);
               itemLeft.style().setGrid(1, 0, 1, 1);
               Panel itemRight = new Panel(BoxLayout.createDefault());
               itemRight.style().setAlign((byte)2);
               itemRight.style().setGrid(0, 1, 1, 1);
               String descMedicamentLbl = null;
               String codMedicamentLbl = null;
               // The title uses the registered medicament when it has an ID, otherwise the typed
               // MEDICAMENT name, otherwise a fixed "not informed" text with an empty code line.
               if (idMedicament != null) {
                  descMedicamentLbl = seqPrefix + descMedicament;
                  codMedicamentLbl = "Cód. Acme: " + idMedicament;
               } else if (typedMedicamentName != null) {
                  descMedicamentLbl = seqPrefix + typedMedicamentName;
                  codMedicamentLbl = "Medic. não cadastrado";
               } else {
                  descMedicamentLbl = "Medicamento não informado";
                  codMedicamentLbl = "";
               }

               SpanLabel lblDesc = new SpanLabel(descMedicamentLbl);
               lblDesc.style().setAlign((byte)2);
               lblDesc.style().setGrid(1, 0, 1, 1);
               lblDesc.textStyle().setBorder(Font.createBorder(64, 1, 16));
               lblDesc.textStyle().setForeground(ColorPalette.colorDarkBlue);
               lblDesc.textStyle().setBackground(Colors.white);
               itemLeft.add(lblDesc);
               SpanLabel lblCode = new SpanLabel(codMedicamentLbl);
               lblCode.style().setAlign((byte)2);
               lblCode.style().setGrid(0, 0, 1, 1);
               lblCode.textStyle().setBorder(Font.createBorder(64, 1, 8));
               lblCode.textStyle().setForeground(ColorPalette.colorNavy);
               lblCode.textStyle().setBackground(Colors.white);
               lblCode.textStyle().setPadding(0);
               itemLeft.add(lblCode);
               SpanLabel infoLabel;
               // The alternate name line appears only when ALTERNATENAME is non-null.
               if (medicamentObs != null) {
                  infoLabel = new SpanLabel(medicamentObs);
                  infoLabel.style().setAlign((byte)2);
                  infoLabel.style().setGrid(1, 0, 1, 1);
                  infoLabel.textStyle().setBorder(Font.createBorder(64, 1, 0));
                  infoLabel.textStyle().setForeground(ColorPalette.colorNavy);
                  infoLabel.textStyle().setBackground(Colors.white);
                  itemLeft.add(infoLabel);
               }

               // A null posology is shown as " - ".
               infoLabel = new SpanLabel("Posologia: " + (posology != null ? posology : posologyString));
               infoLabel.style().setAlign((byte)2);
               if (!this.fromPrescription) {
                  infoLabel.style().setGrid(1, 0, 1, 1);
               } else {
                  infoLabel.style().setGrid(1, 3, 1, 1);
               }

               infoLabel.textStyle().setBorder(Font.createBorder(64, 1, 0));
               infoLabel.textStyle().setForeground(ColorPalette.colorDarkBlue);
               infoLabel.textStyle().setBackground(Colors.white);
               itemLeft.add(infoLabel);
               SpanLabel editQuantityLbl;
               // In-use rows show the stored buy quantity, recipe type and notes, each only when
               // non-null; the recipe type number is turned into its name through the
               // K_CAP_MEDRECIPE_TYPE constant list.
               if (!this.fromPrescription) {
                  if (buyQuantity != null) {
                     editQuantityLbl = new SpanLabel("Qtde. p/ Compra: " + quantityString);
                     editQuantityLbl.style().setAlign((byte)2);
                     editQuantityLbl.style().setGrid(1, 0, 1, 1);
                     editQuantityLbl.textStyle().setBorder(Font.createBorder(64, 1, 0));
                     editQuantityLbl.textStyle().setForeground(ColorPalette.colorDarkBlue);
                     editQuantityLbl.textStyle().setBackground(Colors.white);
                     itemLeft.add(editQuantityLbl);
                  }

                  if (recipeType != null) {
                     String recipeTypeName = CacheManager.getConstantValue(this.server, "K_CAP_MEDRECIPE_TYPE", recipeType);
                     SpanLabel recipeTypeLbl = new SpanLabel("Tipo Receituário: " + recipeTypeName);
                     recipeTypeLbl.style().setAlign((byte)2);
                     recipeTypeLbl.style().setGrid(1, 1, 1, 1);
                     recipeTypeLbl.textStyle().setBorder(Font.createBorder(64, 1, 0));
                     recipeTypeLbl.textStyle().setForeground(ColorPalette.colorDarkBlue);
                     recipeTypeLbl.textStyle().setBackground(Colors.white);
                     itemLeft.add(recipeTypeLbl);
                  }

                  if (notes != null) {
                     SpanLabel lblNotas = new SpanLabel("Nota: " + notes);
                     lblNotas.style().setAlign((byte)2);
                     lblNotas.style().setGrid(1, 1, 1, 1);
                     lblNotas.textStyle().setBorder(Font.createBorder(64, 1, 8));
                     lblNotas.textStyle().setForeground(ColorPalette.colorDarkBlue);
                     lblNotas.textStyle().setBackground(Colors.white);
                     itemLeft.add(lblNotas);
                  }
               } else {
                  Long id = (Long)record.getField("ID").getValue();
                  editQuantityLbl = new SpanLabel("Qtde. p/ Compra: ");
                  editQuantityLbl.style().setAlign((byte)2);
                  editQuantityLbl.style().setGrid(1, 1, 1, 0);
                  editQuantityLbl.textStyle().setBorder(Font.createBorder(64, 1, 0));
                  editQuantityLbl.textStyle().setForeground(ColorPalette.colorDarkBlue);
                  editQuantityLbl.textStyle().setBackground(Colors.white);
                  SpanLabel editBut = new SpanLabel("Editar ...");
                  editBut.style().setAlign((byte)2);
                  editBut.style().setGrid(1, 1, 0, 1);
                  editBut.textStyle().setBorder(Font.createBorder(64, 1, 0));
                  editBut.textStyle().setForeground(ColorPalette.colorLimeGreen);
                  editBut.textStyle().setBackground(Colors.white);
                  itemLeft.add(BorderLayout.createBorderPair(editBut, null, editQuantityLbl));
                  SpanLabel editRecipeTypeLbl = new SpanLabel("Tipo Receituário: ");
                  editRecipeTypeLbl.style().setAlign((byte)2);
                  editRecipeTypeLbl.style().setGrid(1, 1, 1, 0);
                  editRecipeTypeLbl.textStyle().setBorder(Font.createBorder(64, 1, 0));
                  editRecipeTypeLbl.textStyle().setForeground(ColorPalette.colorDarkBlue);
                  editRecipeTypeLbl.textStyle().setBackground(Colors.white);
                  SpanLabel editRecipeTypeBtn = new SpanLabel("Editar ...");
                  editRecipeTypeBtn.style().setAlign((byte)2);
                  editRecipeTypeBtn.style().setGrid(1, 1, 0, 1);
                  editRecipeTypeBtn.textStyle().setBorder(Font.createBorder(64, 1, 0));
                  editRecipeTypeBtn.textStyle().setForeground(ColorPalette.colorLimeGreen);
                  editRecipeTypeBtn.textStyle().setBackground(Colors.white);
                  itemLeft.add(BorderLayout.createBorderPair(editRecipeTypeBtn, null, editRecipeTypeLbl));
                  // The order is fixed: index 0 is the quantity label and index 1 is the recipe
                  // type label; editRow, onRowAction and onAddClicked all rely on it.
                  Object[] buttonFieldComp = new Object[]{editBut, editRecipeTypeBtn};
                  this.editFieldsById.put(id, buttonFieldComp);
                  Button eBut = new Button("EDITAR");
                  eBut.addActionListener(new ActionListener() {
                     @Override
                     public void actionPerformed(ActionEvent arg0) {
                     }
                  });
                  itemRight.add(eBut);
               }

               // Only successful passes reach this point, so i counts the records that got a row
               // and does not count skipped ones.
               Panel result = new Panel(BoxLayout.createDefault());
               rows[i] = result;
               result.attach(itemLeft);
               // The right column is attached only in prescription mode; in-use rows show only the
               // left column.
               if (this.fromPrescription) {
                  result.attach(itemRight);
               }

               result.style().setGap(0);
               Style controls = result.style();
               Stroke panelBorder = new Stroke(2.0F, 2, 0, 1.0F);
               controls.applyStyle(RoundRectBorder.create().padding(0).margin(10).border(panelBorder));
               controls.setAlign((byte)2);
               controls.setGrid(0, 1, 0, 0);
               controls.setBackground(ColorPalette.colorCoral);
               controls.setForeground(ColorPalette.colorRed);
               ++i;
            }

            return rows;
         }
      }
   }

   /**
    * Keeps the first record for each ITEM-EDITIONTYPE-EDITIONSEQ combination and preserves the
    * original order. Every record, including dropped ones, gets a _GROUPKEY field holding that
    * combination. ITEM must be non-null, because it is unboxed directly.
    */
   private RecordSet distinctByEdition(RecordSet rs) {
      if (rs != null && !rs.records.isEmpty()) {
         RecordSet result = new RecordSet();
         Iterator iterator = rs.records.iterator();

         while(true) {
            while(iterator.hasNext()) {
               Record record = (Record)iterator.next();
               // A null EDITIONTYPE or EDITIONSEQ counts as 0, so ITEM 5 with a null type and
               // sequence 2 gives the key "5-0-2".
               int editionType = record.getField("EDITIONTYPE").getValue() == null ? 0 : (Integer)record.getField("EDITIONTYPE").getValue();
               int editionSeq = record.getField("EDITIONSEQ").getValue() == null ? 0 : (Integer)record.getField("EDITIONSEQ").getValue();
               String key = ((Integer)record.getField("ITEM").getValue()).intValue() + "-" + editionType + "-" + editionSeq;
               DataField field = new DataField("_GROUPKEY", "String", key);
               record.addField(field);
               if (result.records.isEmpty()) {
                  result.add(record);
               } else {
                  // A record is kept only when ComponentFactory.filterBy finds nothing in result
                  // for its _GROUPKEY field.
                  RecordSet searchResult = ComponentFactory.filterBy(result, field);
                  if (searchResult.records.isEmpty()) {
                     result.add(record);
                  }
               }
            }

            return result;
         }
      } else {
         // A null or empty set is returned as it is.
         return rs;
      }
   }

   /**
    * Builds the "Novo" button, which opens a blank editor through onNewClicked; buildLayout shows
    * it only in in-use mode.
    */
   private Button2 createNewButton() {
      Style iconStyle = StyleFactory.getInstance().getStyle("Button");
      iconStyle.setForeground(ColorPalette.colorDarkBlue);
      iconStyle.setBackground(ColorPalette.colorDarkBlue);
      iconStyle.setPadding(4);
      char code = '\ue89c';
      Icon icon = IconFactory.createIcon(code, iconStyle).withSize(100);
      Button2 button = new Button2("Novo", icon);
      button.setKind(2);
      button.style().setPadding(4);
      Style normalStyle = button.normalStyle();
      normalStyle.setBorder(Font.createBorder(64, 0, 8));
      normalStyle.setForeground(ColorPalette.colorDarkBlue);
      normalStyle.setBackground(Colors.white);
      Style pressedStyle = button.pressedStyle();
      pressedStyle.setBorder(Font.createBorder(64, 0, 8));
      pressedStyle.setForeground(Colors.lightGray);
      pressedStyle.setBackground(Colors.lightGray);
      Style disableStyle = button.disabledStyle();
      disableStyle.setBorder(Font.createBorder(64, 0, 8));
      disableStyle.setForeground(Colors.lightGray);
      disableStyle.setBackground(Colors.lightGray);
      button.style().setAlign((byte)2);
      button.style().setGrid(0, 0, 0, 0);
      button.style().setPadding(4);
      button.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            MedicationListPanel.this.onNewClicked();
         }
      });
      return button;
   }

   /**
    * Builds the "Adic. na Receita" button, which runs onAddClicked; buildLayout shows it in both
    * modes.
    */
   private Button2 createAddToRecipeButton() {
      Style iconStyle = StyleFactory.getInstance().getStyle("Button");
      iconStyle.setForeground(ColorPalette.colorDarkBlue);
      iconStyle.setBackground(ColorPalette.colorDarkBlue);
      iconStyle.setPadding(4);
      char code = '\ue9fc';
      Icon icon = IconFactory.createIcon(code, iconStyle).withSize(100);
      Button2 button = new Button2("Adic. na Receita", icon);
      button.style().setPadding(4);
      button.setKind(2);
      Style normalStyle = button.normalStyle();
      normalStyle.setBorder(Font.createBorder(64, 0, 8));
      normalStyle.setForeground(ColorPalette.colorDarkBlue);
      normalStyle.setBackground(Colors.lightGray);
      Style pressedStyle = button.pressedStyle();
      pressedStyle.setBorder(Font.createBorder(64, 0, 8));
      pressedStyle.setForeground(Colors.lightGray);
      pressedStyle.setBackground(Colors.lightGray);
      button.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent arg0) {
            MedicationListPanel.this.onAddClicked();
         }
      });
      return button;
   }

   /**
    * Builds the "Editar" button, which opens the editor for the one selected row; buildLayout
    * shows it only in in-use mode.
    */
   private Button2 createEditButton() {
      Style iconStyle = StyleFactory.getInstance().getStyle("Button");
      iconStyle.setForeground(ColorPalette.colorDarkBlue);
      iconStyle.setBackground(ColorPalette.colorDarkBlue);
      iconStyle.setPadding(4);
      char code = '\ue745';
      Icon icon = IconFactory.createIcon(code, iconStyle).withSize(100);
      Button2 button = new Button2("Editar", icon);
      button.setKind(2);
      button.style().setPadding(4);
      Style normalStyle = button.normalStyle();
      normalStyle.setBorder(Font.createBorder(64, 0, 8));
      normalStyle.setForeground(ColorPalette.colorDarkBlue);
      normalStyle.setBackground(Colors.white);
      Style pressedStyle = button.pressedStyle();
      pressedStyle.setBorder(Font.createBorder(64, 0, 8));
      pressedStyle.setForeground(Colors.lightGray);
      pressedStyle.setBackground(Colors.lightGray);
      Style disableStyle = button.disabledStyle();
      disableStyle.setBorder(Font.createBorder(64, 0, 8));
      disableStyle.setForeground(Colors.lightGray);
      disableStyle.setBackground(Colors.lightGray);
      button.style().setAlign((byte)2);
      button.style().setGrid(0, 0, 0, 0);
      button.style().setPadding(4);
      button.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            MedicationListPanel.this.openEditor(false);
         }
      });
      return button;
   }

   /**
    * Opens MedicationPanel for a new or a selected in-use record and installs a back action that
    * saves the result. Any exception, including the selection errors from getSelectedRecord, is
    * shown as a message and no editor opens.
    */
   private void openEditor(boolean isNewRecord) {
      try {
         String title = "Editar Medicamento em Uso";
         Record selectedRecord = null;
         if (!isNewRecord) {
            // This throws unless exactly one row is selected.
            selectedRecord = this.getSelectedRecord();
         } else {
            title = "Novo Medicamento em Uso";
         }

         Screen screen = Application.getInstance().getCurrentScreen();
         // This is the screen that was current before the editor opened; the back action calls
         // goBack on it once it is done.
         final Screen next = screen;
         final MedicationPanel panel = new MedicationPanel(this.server, title, this.patientId, isNewRecord);
         if (!isNewRecord) {
            panel.loadFromRecord(selectedRecord);
         } else {
            // A new record's item number is the row count plus one, so a list with 4 rows proposes
            // item 5.
            panel.setItemNumber(this.rowRecords.size() + 1);
         }

         panel.showDialog();
         String backText = this.translate("TT_Back");
         // The back action does the save. A dialog result of -1 skips saving and just goes back.
         panel.setBackAction(new Action(backText) {
            @Override
            public void actionPerformed(ActionEvent e) {
               if (panel.getDialogResult() != -1) {
                  MedicationPanel.MedicationData data = panel.getMedicationData();
                  RecordSet rsOut = new RecordSet();
                  Record recSend = new Record();
                  DataField idField = new DataField("ID", "Long", data.getId());
                  recSend.addField(idField);
                  // IDPATIENT is filled from the editor's encounter ID, and INTERCURRENT and
                  // CHECKCONCLUSION are always sent as 0.
                  DataField patientField = new DataField("IDPATIENT", "Long", data.getEncounterId());
                  recSend.addField(patientField);
                  DataField medicineField = new DataField("SCMATERIAL", "Long", data.getMedicineId());
                  recSend.addField(medicineField);
                  DataField seqField = new DataField("SEQ", "Integer", data.getSequence());
                  recSend.addField(seqField);
                  DataField intercurrentField = new DataField("INTERCURRENT", "Integer", 0);
                  recSend.addField(intercurrentField);
                  DataField checkConclusionField = new DataField("CHECKCONCLUSION", "Integer", 0);
                  recSend.addField(checkConclusionField);
                  DataField receitTypeField = new DataField("RECIPETYPE", "Integer", data.getRecipeType());
                  recSend.addField(receitTypeField);
                  DataField liquantityField = new DataField("BUYQUANTITY", "String", data.getBuyQuantity());
                  recSend.addField(liquantityField);
                  DataField dosageField = new DataField("DOSAGE", "String", data.getDosage());
                  recSend.addField(dosageField);
                  DataField typmedicineField = new DataField("MEDICAMENT", "String", data.getTypedMedicine());
                  recSend.addField(typmedicineField);
                  DataField commentsField = new DataField("COMMENTS", "String", data.getComments());
                  recSend.addField(commentsField);
                  DataField exchField = new DataField("IDALTERNATE", "Long", data.getAlternateId());
                  recSend.addField(exchField);
                  // _NEWROW is 1 for a new record and 0 for an update; only updates get a _SETNULL
                  // list.
                  int isNew = 0;
                  if (isNewRecord) {
                     isNew = 1;
                  } else {
                     // Marks the empty fields so the server clears them on update
                     Object medicineId = medicineField.getValue();
                     // Each empty field adds a fixed token: medicine 2, recipe type 4, buy
                     // quantity 5, dosage 6, typed medicine 7, comments 8 and alternate 9. With no
                     // medicine, no recipe type and no dosage the list is "|2|4|6|". With a
                     // medicine but no recipe type and no comments it is "|4|8|".
                     String separator = "";
                     String sNulls;
                     String firstSeparator;
                     if (medicineId == null) {
                        sNulls = "|2|";
                        firstSeparator = "";
                     } else {
                        firstSeparator = "|";
                        sNulls = "";
                     }

                     // A present recipe type sets separator to firstSeparator, and that separator
                     // goes before each later token.
                     if (receitTypeField.getValue() == null) {
                        sNulls = sNulls + firstSeparator + "4|";
                     } else {
                        separator = firstSeparator;
                     }

                     if (liquantityField.getString() == null) {
                        sNulls = sNulls + separator + "5|";
                     }

                     if (dosageField.getValue() == null) {
                        sNulls = sNulls + separator + "6|";
                     }

                     if (typmedicineField.getValue() == null) {
                        sNulls = sNulls + separator + "7|";
                     }

                     if (commentsField.getValue() == null) {
                        sNulls = sNulls + separator + "8|";
                     }

                     if (exchField.getValue() == null) {
                        sNulls = sNulls + separator + "9|";
                     }

                     // _SETNULL is sent only when at least one field was empty.
                     if (sNulls.length() > 0) {
                        DataField setNullField = new DataField("_SETNULL", "String", sNulls);
                        recSend.addField(setNullField);
                     }
                  }

                  DataField newField = new DataField("_NEWROW", "Integer", isNew);
                  recSend.addField(newField);
                  newField = new DataField("_KEYNAME", "String", "ID");
                  recSend.addField(newField);
                  rsOut.add(recSend);

                  try {
                     // After a successful save the list is reloaded, so the new or changed row
                     // shows up.
                     ComponentFactory.saveRecords(MedicationListPanel.this.server, "CAPMEDICAMENTINUSE", rsOut);
                     MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação concluída");
                     MedicationListPanel.this.reload();
                  } catch (Exception ex) {
                     MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
                     // On a failed save the method returns before goBack, so the editor stays open
                     // with the user's data.
                     return;
                  }
               }

               next.goBack();
            }
         });
      } catch (Exception ex) {
         MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
      }

   }

   /**
    * Removes rows whose medicament is already in the recipe. A row is dropped when a recipe item
    * has the same non-null ID (the row's SCMEDICAMENT or SCMATERIAL against the item's
    * SCMEDICAMENT) or the same non-null MEDICAMENT name. For example, SCMATERIAL 42 matches an
    * item with SCMEDICAMENT 42.
    */
   private RecordSet filterAlreadyAdded(RecordSet rs) {
      String nameField = this.fromPrescription ? "SCMEDICAMENT" : "SCMATERIAL";
      RecordSet result = new RecordSet();
      Iterator iterator = rs.records.iterator();

      while(true) {
         while(iterator.hasNext()) {
            Record record = (Record)iterator.next();
            Long key = (Long)record.getField(nameField).getValue();
            String name = record.getField("MEDICAMENT").getString();
            // With no recipe items loaded, every row is kept.
            if (this.recipeItems != null && !this.recipeItems.records.isEmpty()) {
               boolean found = false;
               Iterator recipeIterator = this.recipeItems.records.iterator();

               while(recipeIterator.hasNext()) {
                  Record chk = (Record)recipeIterator.next();
                  Long chk_key = (Long)chk.getField("SCMEDICAMENT").getValue();
                  String chk_name = chk.getField("MEDICAMENT").getString();
                  // A null on either side of a comparison never counts as a match.
                  if ((key == null || chk_key == null || key.longValue() != chk_key.longValue()) && (name == null || chk_name == null || !name.equals(chk_name))) {
                     found = false;
                  } else {
                     found = true;
                     break;
                  }
               }

               if (!found) {
                  result.add(record);
               }
            } else {
               result.add(record);
            }
         }

         return result;
      }
   }

   /**
    * Returns the highest CapPrescription ID for the session's admission, or null when none exists;
    * reload needs this before it can query prescription items.
    */
   private Long findPrescriptionId() throws Exception {
      DataField patFilter = new DataField("IDADMISSION", "Long", this.server.getPatientId());
      RecordSet filters = ComponentFactory.query(patFilter);
      RecordSet requestedFields = ComponentFactory.queryByKey("ID");
      RecordSet rsProsc = ComponentFactory.queryTable(this.server, "CapPrescription", requestedFields, filters, "ID desc");
      // Because the query sorts by "ID desc", the first record holds the newest prescription.
      return rsProsc != null && !rsProsc.records.isEmpty() ? (Long)((Record)rsProsc.records.get(0)).getField("ID").getValue() : null;
   }

   /**
    * Returns the SEQ of the last recipe item, or 0 when there are none. loadRecipeItems sorts by
    * SEQ, so the last item has the highest value. Callers pre-increment, so with SEQ 1 to 3 the
    * next items get 4, 5 and so on.
    */
   private int nextSequence() throws Exception {
      if (this.recipeItems != null && !this.recipeItems.records.isEmpty()) {
         List list = this.recipeItems.records;
         Record lastRecord = (Record)list.get(list.size() - 1);
         Integer lastSeq = (Integer)lastRecord.getField("SEQ").getValue();
         // When the last SEQ is null, the item count plus one is used; with 3 items that returns
         // 4, and the first new item gets 5.
         lastSeq = lastSeq == null ? this.recipeItems.records.size() + 1 : lastSeq;
         return lastSeq;
      } else {
         return 0;
      }
   }

   /**
    * Loads every CAPMEDRECIPEITEM for recipeId, ordered by SEQ; the empty field set is passed as
    * the requested columns.
    */
   private RecordSet loadRecipeItems() throws Exception {
      RecordSet filters = new RecordSet();
      Record filterRec = new Record();
      DataField recipeFilter = new DataField("IDMEDRECIPE", "Long", this.recipeId);
      filterRec.addField(recipeFilter);
      filters.add(filterRec);
      RecordSet fields = new RecordSet();
      RecordSet result = ComponentFactory.queryTable(this.server, "CAPMEDRECIPEITEM", fields, filters, "SEQ");
      return result;
   }

   /**
    * Returns the only selected record, or throws an exception whose message asks for exactly one
    * selection; callers show that message to the user.
    */
   private Record getSelectedRecord() throws Exception {
      RecordSet recs = this.getSelectedRecords();
      if (recs.records.isEmpty()) {
         throw new Exception("Selecione um item para esta operação.");
      } else if (recs.records.size() > 1) {
         throw new Exception("Selecione apenas um item para esta operação.");
      } else {
         return (Record)recs.records.get(0);
      }
   }

   /**
    * Places itemsPanel in the center and a button bar with a gray top border at the bottom.
    * Prescription mode offers only adding to the recipe, so New and Edit are not attached there.
    */
   private void buildLayout() {
      this.itemsPanel = new Panel(BoxLayout.createDefault());
      this.itemsPanel.setOpaque(true);
      this.itemsPanel.setFocusable(false);
      this.itemsPanel.setVisible(true);
      Border spacingTop = Border.uniform(2, Colors.lightGray);
      Border spacingEmpty = Border.empty();
      Panel buttonPanel = new Panel(new BorderLayout());
      buttonPanel.style().applyStyle(Border.combine(spacingTop, spacingEmpty, spacingEmpty, spacingEmpty));
      buttonPanel.style().setAlign((byte)2);
      buttonPanel.style().setGrid(1, 0, 0, 0);
      Panel buttonsDiv = new Panel(new FlowLayout(4));
      buttonsDiv.style().setAlign((byte)2);
      buttonsDiv.style().setGrid(2, 2, 0, 0);
      this.newButton.style().setAlign((byte)2);
      this.editButton.style().setAlign((byte)2);
      this.addToRecipeButton.style().setAlign((byte)2);
      this.newButton.style().setGrid(0, 0, 2, 2);
      this.editButton.style().setGrid(0, 0, 2, 2);
      this.addToRecipeButton.style().setGrid(0, 0, 2, 2);
      if (!this.fromPrescription) {
         buttonsDiv.attach(this.newButton);
         buttonsDiv.attach(this.editButton);
      }

      buttonsDiv.attach(this.addToRecipeButton);
      buttonPanel.addAt("Center", buttonsDiv);
      this.setLayout(new BorderLayout());
      this.addAt("Center", this.itemsPanel);
      this.addAt("South", buttonPanel);
   }

   /**
    * Handles a click on a prescription row; only populateRows in prescription mode registers it.
    * Selecting a row opens the purchase editor, and deselecting resets both value labels to
    * "Editar ...", which clears earlier input.
    */
   void onRowAction(SelectableRow row, ActionEvent event) {
      Record record = (Record)this.rowRecords.get(row);
      if (row.isSelected()) {
         this.editRow(record);
      } else {
         // This needs an editFieldsById entry for the record's ID, which buildRows creates for
         // each prescription row.
         Long id = (Long)record.getField("ID").getValue();
         Object[] buttonFieldComp = (Object[])this.editFieldsById.get(id);
         SpanLabel editQuantityLabel = (SpanLabel)buttonFieldComp[0];
         SpanLabel editRecipeTypeLabel = (SpanLabel)buttonFieldComp[1];
         editQuantityLabel.setText("Editar ...");
         editRecipeTypeLabel.setText("Editar ...");
      }

      this.itemsPanel.repaint();
   }

   /**
    * Recipe items must be loaded before reload, because filterAlreadyAdded uses them when the rows
    * arrive. Any failure is shown as a message and nothing is listed.
    */
   private void loadInitialData() {
      try {
         this.recipeItems = this.loadRecipeItems();
         this.rowRecords = new LinkedHashMap();
         this.reload();
      } catch (Exception ex) {
         MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
      }

   }

   private void createButtons() {
      this.newButton = this.createNewButton();
      this.editButton = this.createEditButton();
      this.addToRecipeButton = this.createAddToRecipeButton();
   }

   /**
    * Clears the list, builds the service filter for the current mode, shows the loading animation
    * and sends the request asynchronously; the callback fills the rows. In prescription mode it
    * stops with a message when the prescription lookup fails or finds nothing, and in that case no
    * loader is shown.
    */
   private void reload() {
      this.itemsPanel.removeAll();
      this.itemsPanel.revalidate();
      RecordSet filterSet = new RecordSet();
      if (this.fromPrescription) {
         Long idPresc = null;

         try {
            idPresc = this.findPrescriptionId();
         } catch (Exception ex) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Não foi possível obter a prescrição.\n\n" + ex.getMessage());
            return;
         }

         if (idPresc == null) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Nenhuma prescrição encontrada.");
            return;
         }

         // Prescription items are filtered by the prescription ID, with STARTDATE and ENDDATE
         // passed as null.
         filterSet = ComponentFactory.query(new DataField("IDPRESCRIPTION", "Long", idPresc), new DataField("STARTDATE", "Date", null), new DataField("ENDDATE", "Date", null));
      } else {
         DataField toFilter = new DataField("IDPATIENT", "Long", this.patientId);
         Record filter = new Record();
         filter.addField(toFilter);
         filterSet.add(filter);
      }

      Map<String, Object> out = new HashMap();
      out.put("rsFilter", filterSet);
      RecordSet noFlds = new RecordSet();
      out.put("rsInput", noFlds);
      // Both outcomes hide the loader. An error shows the service code and description and clears
      // the stored result.
      ServiceCallback callback = new ServiceCallback<Map<String, RecordSet>>() {
         @Override
         public void onError(ServiceError error) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, error.getCode() + "\n" + error.getDescription());
            MedicationListPanel.this.queryResult = null;
            MedicationListPanel.this.itemsPanel.removeAll();
            MedicationListPanel.this.getLoader().hide();
         }

         @Override
         public void onSuccess(Map<String, RecordSet> returnValue) {
            MedicationListPanel.this.queryResult = returnValue;
            if (MedicationListPanel.this.queryResult != null && MedicationListPanel.this.queryResult.get("rsResult") != null && !((RecordSet)MedicationListPanel.this.queryResult.get("rsResult")).records.isEmpty()) {
               MedicationListPanel.this.records = (RecordSet)MedicationListPanel.this.queryResult.get("rsResult");
               if (MedicationListPanel.this.fromPrescription) {
                  // Only prescription rows are deduplicated by edition before they are displayed.
                  MedicationListPanel.this.records = MedicationListPanel.this.distinctByEdition(MedicationListPanel.this.records);
               }

               MedicationListPanel.this.populateRows(MedicationListPanel.this.records);
            } else {
               // With no rows, this removes the loading animation, and a toast reports the empty
               // result.
               MedicationListPanel.this.itemsPanel.removeAll();

               try {
                  Toast.makeText(IwMobileApp.getInstance().getPayload(), "Nenhum registro retornado", 0).show();
               } catch (Exception ex) {
               }
            }

            MedicationListPanel.this.getLoader().hide();
         }
      };
      // The animation replaces the list contents until the callback clears it.
      this.showLoadingIndicator();
      boolean isOnline = this.server.isOnline();

      try {
         if (isOnline) {
            Toast.makeText(IwMobileApp.getInstance().getPayload(), "Buscando Dados Servidor ...", 0).show();
         } else {
            Toast.makeText(IwMobileApp.getInstance().getPayload(), "Dados buscados do Cache ...", 0).show();
         }
      } catch (Exception ex) {
      }

      // Both modes call the same service and component and differ only in the operation name.
      if (this.fromPrescription) {
         this.server.request("BOGetCapExec", "MtsGetExeCareProgram", "GetPrescripItem", out, callback);
      } else {
         this.server.request("BOGetCapExec", "MtsGetExeCareProgram", "GetMedicamentInUse", out, callback);
      }

   }

   /**
    * Opens PrescriptionPurchaseDialog for one prescription row, pre-filled from the row's value
    * labels. When the dialog result is not 0, it writes the chosen quantity and the recipe type
    * name back into those labels. The labels are the only place these values are kept until
    * onAddClicked reads them.
    */
   final void editRow(Record record) {
      Long id = (Long)record.getField("ID").getValue();
      Object[] buttonFieldComp = (Object[])this.editFieldsById.get(id);
      SpanLabel editQuantityLabel = (SpanLabel)buttonFieldComp[0];
      SpanLabel editRecipeTypeLabel = (SpanLabel)buttonFieldComp[1];
      String editRecipeTypeText = editRecipeTypeLabel.getText();
      String editRecipeType = null;
      // The recipe type name is converted to its constant key. Lookup failures are ignored and
      // leave the dialog without a preset type.
      if (!editRecipeTypeText.isEmpty()) {
         try {
            editRecipeType = Integer.toString(CacheManager.getConstantKey(this.server, "K_CAP_MEDRECIPE_TYPE", editRecipeTypeText));
         } catch (Exception ex) {
         }
      }

      this.editFieldsById.put(id, buttonFieldComp);
      // A quantity label that still shows the placeholder opens the dialog with an empty quantity.
      String quantzText = editQuantityLabel.getText().startsWith("Editar ...") ? "" : editQuantityLabel.getText();
      PrescriptionPurchaseDialog purchEditDialog = new PrescriptionPurchaseDialog(this.server, "Editar", quantzText, editRecipeType);
      purchEditDialog.showDialog();
      if (purchEditDialog.getResult() != 0) {
         editQuantityLabel.setText(purchEditDialog.getQuantity());
         String rType = CacheManager.getConstantValue(this.server, "K_CAP_MEDRECIPE_TYPE", purchEditDialog.getPrescriptionType());
         editRecipeTypeLabel.setText(rType);
         this.itemsPanel.repaint();
      }

   }

   /**
    * Replaces the list with a row holding a blank button and the Running.gif animation. A read
    * failure is only printed, and the list is still revalidated.
    */
   private void showLoadingIndicator() {
      try {
         this.itemsPanel.removeAll();
         InputStream stream = Application.getInstance().getResourceStream(Screen.class, "/Running.gif");
         this.itemsPanel.attach(BoxLayout.createRow(new Button2(" "), new GifPanel(IOUtils.readBytes(stream, 1177720))));
      } catch (IOException ex) {
         System.out.println(ex.getMessage());
      }

      this.revalidate();
   }

   /**
    * Resets rowRecords, then shows a returned error, or filters, builds and wraps the rows in
    * selectable rows. An "Error" field on the first record means the query failed, and no rows are
    * built. Null or empty input leaves the list unchanged.
    */
   private void populateRows(RecordSet rs) {
      this.rowRecords.clear();
      if (rs != null && !rs.records.isEmpty()) {
         DataField errorField = rs.records.get(0).getField("Error");
         if (errorField != null) {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro na execução da pesquisa.\n[" + errorField.getString() + "]");
         } else {
            // Rows already in the recipe are removed before the panels are built, so indices into
            // rowPanels refer to the filtered set.
            rs = this.filterAlreadyAdded(rs);
            this.rowPanels = this.buildRows(rs);
            // i advances only when a row is added, which matches the counter in buildRows.
            int i = 0;
            Iterator iterator = rs.records.iterator();

            while(iterator.hasNext()) {
               Record record = (Record)iterator.next();
               // In-use rows get no row action; they are used only for selection by the buttons.
               if (!this.fromPrescription) {
                  Component rowPanel = this.rowPanels[i];
                  if (rowPanel == null) {
                     continue;
                  }

                  SelectableRow row = new SelectableRow();
                  row.setContent(rowPanel);
                  row.setSelectable(true);
                  row.addAt("Center", rowPanel);
                  row.setRole("Label");
                  row.style().setGap(0);
                  rowPanel.style().setGap(30);
                  this.itemsPanel.add(row);
                  this.rowRecords.put(row, record);
                  ++i;
               } else {
                  Integer medicamentType = (Integer)record.getField("MEDICAMENTTYPE").getValue();
                  // This test must stay in step with the skip rule in buildRows, or the panels
                  // would be paired with the wrong records.
                  if (medicamentType != null && medicamentType == 0) {
                     Component rowPanel = this.rowPanels[i];
                     if (rowPanel == null) {
                        continue;
                     }

                     SelectableRow row = new SelectableRow();
                     row.setContent(rowPanel);
                     row.setSelectable(true);
                     row.addAt("Center", rowPanel);
                     row.setRole("Label");
                     row.style().setGap(0);
                     rowPanel.style().setGap(30);
                     // Only prescription rows react to clicks, because only they have editable
                     // quantity and recipe type values.
                     row.addActionListener(event -> this.onRowAction(row, event));
                     this.itemsPanel.add(row);
                     this.rowRecords.put(row, record);
                     ++i;
                  }
               }
            }

            this.itemsPanel.repaint();
         }
      }

   }

   private void onNewClicked() {
      this.openEditor(true);
   }

   /**
    * Creates one CAPMEDRECIPEITEM per selected row and saves them all in one call. It then sets
    * status 2 and triggers the current screen's back action. Any row that fails validation stops
    * the method before saving, so nothing is written. Other exceptions are shown as a message.
    */
   private void onAddClicked() {
      try {
         RecordSet selected = this.getSelectedRecords();
         if (selected.records.isEmpty()) {
            MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Nenhum medicamento selecionado.");
            return;
         }

         // SEQ values continue from the last recipe item and are given in display order, which is
         // the order returned by getSelectedRecords.
         int nextSeq = this.nextSequence();
         RecordSet rsOut = new RecordSet();
         Iterator iterator = selected.records.iterator();

         label115:
         while(true) {
            while(true) {
               if (!iterator.hasNext()) {
                  // The save runs only after the iterator is exhausted.
                  ComponentFactory.saveRecords(this.server, "CAPMEDRECIPEITEM", rsOut);
                  MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação concluída");
                  this.saveStatus = 2;
                  // The back action runs with a null event after a successful save.
                  Application.getInstance().getCurrentScreen().getBackAction().actionPerformed(null);
                  break label115;
               }

               Record record = (Record)iterator.next();
               Record recSend = new Record();
               DataField field = null;
               field = new DataField("ID", "Long", null);
               recSend.addField(field);
               field = new DataField("IDMEDRECIPE", "Long", this.recipeId);
               recSend.addField(field);
               // The medicament ID is always sent as SCMEDICAMENT, whichever field the source row
               // uses.
               String fieldName = this.fromPrescription ? "SCMEDICAMENT" : "SCMATERIAL";
               field = new DataField("SCMEDICAMENT", "Long", record.getField(fieldName).getValue());
               recSend.addField(field);
               field = new DataField("MEDICAMENT", "String", record.getField("MEDICAMENT").getString());
               recSend.addField(field);
               // In prescription mode, DOSAGE is the posology that buildRows added to the record.
               field = new DataField("DOSAGE", "String", record.getField("DOSAGE").getString());
               recSend.addField(field);
               if (!this.fromPrescription) {
                  field = new DataField("BUYQUANTITY", "String", record.getField("BUYQUANTITY").getString());
                  recSend.addField(field);
                  field = new DataField("RECIPETYPE", "Integer", record.getField("RECIPETYPE").getValue());
                  recSend.addField(field);
                  field = new DataField("COMMENTS", "String", record.getField("COMMENTS").getString());
                  recSend.addField(field);
               } else {
                  // Prescription rows take the quantity and recipe type from the row's value
                  // labels. The quantity label's text only has to be non-blank, and the recipe
                  // type label's text must map to a constant key above -1.
                  Long id = (Long)record.getField("ID").getValue();
                  Object[] buttonFieldComp = (Object[])this.editFieldsById.get(id);
                  boolean buttonFieldCompFilled = true;
                  boolean filledCorrectly = false;
                  boolean filledCorrectly1 = false;
                  int editRecipeType = -1;

                  try {
                     if (!((SpanLabel)buttonFieldComp[0]).getText().trim().isEmpty()) {
                        filledCorrectly1 = true;
                        editRecipeType = CacheManager.getConstantKey(this.server, "K_CAP_MEDRECIPE_TYPE", ((SpanLabel)buttonFieldComp[1]).getText());
                        filledCorrectly = editRecipeType > -1;
                     }
                  } catch (Exception ex) {
                     buttonFieldCompFilled = false;
                     filledCorrectly1 = false;
                     filledCorrectly = false;
                  }

                  // A lookup exception or a key of -1 or below fails the check.
                  if (!filledCorrectly1 || !filledCorrectly) {
                     buttonFieldCompFilled = false;
                  }

                  if (!buttonFieldCompFilled) {
                     MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Preencha os campos 'Qtde. p/ Compra' e 'Tipo de Receituário' dos itens selecionados e repita a operação.");
                     return;
                  }

                  field = new DataField("BUYQUANTITY", "String", ((SpanLabel)buttonFieldComp[0]).getText());
                  recSend.addField(field);
                  field = new DataField("RECIPETYPE", "Integer", editRecipeType);
                  recSend.addField(field);
               }

               // Pre-increment: when nextSequence returns 3, the first new item gets SEQ 4.
               field = new DataField("SEQ", "Integer", ++nextSeq);
               recSend.addField(field);
               field = new DataField("_KEYNAME", "String", "ID");
               recSend.addField(field);
               // New items always have ID null and an empty _SETNULL list.
               field = new DataField("_SETNULL", "String", "");
               recSend.addField(field);
               rsOut.add(recSend);
            }
         }
      } catch (Exception ex) {
         MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
      }

   }

   /**
    * Collects the records of selected rows in display order, taken from rowRecords; the result is
    * empty when nothing is selected.
    */
   public RecordSet getSelectedRecords() {
      RecordSet selected = new RecordSet();
      Iterator iterator = this.rowRecords.keySet().iterator();

      while(iterator.hasNext()) {
         SelectableRow row = (SelectableRow)iterator.next();
         if (row.isSelected()) {
            Record record = (Record)this.rowRecords.get(row);
            selected.add(record);
         }
      }

      return selected;
   }

   /**
    * Returns -1 until a successful add to the recipe sets it to 2.
    */
   public int getStatus() {
      return this.saveStatus;
   }

   /**
    * Returns the same value as getStatus.
    */
   public int getResultState() { return getStatus(); }
}
