/*
 * Shows a selectable list of records with a user-group picker and Confirmar/Cancelar buttons, and
 * reports which record the user confirmed. The constructor loads group names from the
 * IFRMSGUSERGROUP table through queryRecords, builds the buttons, icons and layout, and then
 * renders rows either from panels the caller supplies or as multi-line text labels built from each
 * record's fields. Each row is a SelectableRow in one ButtonGroup, mapped back to its Record in
 * rowByComponent, and several static access$ methods highlight a tapped row and dim the rest.
 * Picking a group in onListChanged queries IFRMSGUSERGRPITEM and re-renders only the matching
 * users. Callers read the outcome through getSelectionState and getSelectedRecord once the back
 * command has run.
 */
package app.admission;

import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.DialogFactory;
import app.model.DialogFactory.ListDialog;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceException;
import api.Session2;
import events.ActionEvent;
import events.ActionListener;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import layouts.BorderLayout;
import layouts.FlowLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import app.pdf.ListChangeListener;
import app.pdf.SelectionList;
import graphics.Colors;
import storage.LocalCache;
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
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import widgets.SelectableRow;

public class UserGroupPanel extends BaseScreen implements ListChangeListener {
   /**
    * Same value as the initial selectionState and the value the cancel button sets.
    */
   public final int SELECTION_NONE = -1;
   /**
    * Maps each row on screen to the Record it shows; findSelectedRecord reads it. rebuildRows
    * replaces it and each render clears it.
    */
   private LinkedHashMap<SelectableRow, Record> rowByComponent;
   private ListDialog groupCombo;
   /**
    * Group id to group name, in query order; it feeds the "Grupo" combo.
    */
   private LinkedHashMap<Long, String> userGroupNames;
   private RecordSet allRecords;
   /**
    * Ordered field key to caption: the order sets the line order of each text row, and keys
    * starting with "breakline" only add an empty line.
    */
   private LinkedHashMap<String, String> fieldLabels;
   /**
    * Only the presence of a key matters: a listed Date field uses formatDateBr instead of
    * formatDateTimeShort.
    */
   private LinkedHashMap<String, String> dateFieldNames;
   /**
    * Integer field name to the cache key that formatIntegerField passes to
    * CacheManager.getConstantValue.
    */
   private LinkedHashMap<String, String> integerFieldFormats;
   private Session2 remoteService;
   /**
    * -1 until Confirmar sets 1; Cancelar sets it back to -1. getSelectedRecord returns a record
    * only while it is 1.
    */
   private int selectionState = -1;
   private final Button2 confirmButton;
   private final Button2 cancelButton;
   /**
    * When not null, one prebuilt content panel per record, indexed in the same order as
    * allRecords.records; rowWidgets is the matching detail widget for each panel.
    */
   private Panel[] rowPanels;
   Component[] rowWidgets;
   Icon checkedIcon;
   Icon uncheckedIcon;
   Panel allRecordsPanel;
   private Panel singleSelectLabel;
   private Panel spacerPanel;
   private DialogFactory comboFactory = new DialogFactory();
   /**
    * One-shot flag: onListChanged sets it just before buildTextRows, which renders userRecords and
    * then resets it to false.
    */
   private boolean loadingFromUser = false;
   private RecordSet userRecords = new RecordSet();

   public int getSelectionState() {
      return this.selectionState;
   }

   private boolean hasDateFormat(String fieldName) {
      return this.dateFieldNames.get(fieldName) != null;
   }

   private boolean hasIntegerFormat(String fieldName) {
      return this.integerFieldFormats.get(fieldName) != null;
   }

   public UserGroupPanel(Session2 remoteService, String title, RecordSet records, LinkedHashMap<String, String> fieldLabels, LinkedHashMap<String, String> dateFieldNames, LinkedHashMap<String, String> integerFieldFormats) {
      this(remoteService, title, records, fieldLabels, dateFieldNames, integerFieldFormats, (Panel[])null, (Component[])null);
   }

   public UserGroupPanel(Session2 remoteService, String title, RecordSet records, LinkedHashMap<String, String> fieldLabels, LinkedHashMap<String, String> dateFieldNames, LinkedHashMap<String, String> integerFieldFormats, Panel[] rowPanels, Component[] rowWidgets) {
      // The order below matters: remoteService must be set before loadUserGroups queries,
      // userGroupNames must be filled before buildLayout creates the combo, the icons must exist
      // before widget rows use them, and allRecordsPanel (made in buildLayout) must exist before
      // rebuildRows.
      this.setTitle(title);
      this.remoteService = remoteService;
      this.loadUserGroups();
      this.allRecords = records;
      this.rowPanels = rowPanels;
      this.rowWidgets = rowWidgets;
      this.fieldLabels = fieldLabels;
      this.dateFieldNames = dateFieldNames;
      this.integerFieldFormats = integerFieldFormats;
      IwMobileApp.getInstance().showDebugMenu(this, 1);
      // Both fields are final and buildLayout places them in the bottom bar, so they are created
      // first.
      this.confirmButton = this.createConfirmButton();
      this.cancelButton = this.createCancelButton();
      this.initHeaderAndIcons();
      this.buildLayout();
      this.rebuildRows();
   }

   /**
    * Highlights the tapped text row: every other row's content panel goes back to transparency 30,
    * this one goes to 90, and the list is laid out again.
    */
   static void access$300(UserGroupPanel panel, SelectableRow row, Panel content, ActionEvent e) {
      panel.deselectOthers(row);
      content.getStyle().setBgTransparency(90);
      panel.allRecordsPanel.revalidate();
   }

   /**
    * Marks the pressed row as selected in its ButtonGroup.
    */
   static void access$400(SelectableRow row, ActionEvent e) {
      row.setSelected(true);
   }

   static void access$500(UserGroupPanel panel, SelectableRow row, Panel content, ActionEvent e) {
      panel.deselectOthers(row);
      content.getStyle().setBgTransparency(90);
      panel.allRecordsPanel.revalidate();
   }

   static void access$600(SelectableRow row, ActionEvent e) {
      row.setSelected(true);
   }

   /**
    * Same highlighting as access$300, and also toggles the row's detail widget. When the widget
    * becomes visible the toggle shows uncheckedIcon; when it is hidden again it shows checkedIcon,
    * which matches the icon createIconRow starts with.
    */
   static void access$700(UserGroupPanel panel, SelectableRow row, Panel content, Button2 toggle, Component widget, ActionEvent e) {
      panel.deselectOthers(row);
      content.getStyle().setBgTransparency(90);
      Component[] widgets = panel.rowWidgets;
      // Only a tap on the toggle button itself shows or hides the row's detail widget
      if (widgets != null && widgets.length > 0 && row.getComponentAtPoint(e.getX(), e.getY()) == toggle) {
         // setHidden follows the new visible flag, so hiding also gives up the widget's layout
         // space.
         widget.setVisible(!widget.isVisible());
         widget.setHidden(!widget.isVisible(), false);
         if (widget.isVisible()) {
            toggle.setIcon(panel.uncheckedIcon);
         } else {
            toggle.setIcon(panel.checkedIcon);
         }

         toggle.repaint();
      }

      panel.allRecordsPanel.revalidate();
   }

   static void access$800(SelectableRow row, ActionEvent e) {
      row.setSelected(true);
   }

   /**
    * Creates a new map instead of clearing the old one, because the constructor's first call has
    * no map yet.
    */
   private void rebuildRows() {
      this.rowByComponent = new LinkedHashMap();
      this.allRecordsPanel.removeAll();
      this.allRecordsPanel.repaint();
      // If the caller supplied rowPanels, widget rows are used; otherwise text rows are built from
      // fieldLabels.
      if (this.rowPanels != null) {
         this.buildWidgetRows();
      } else {
         this.buildTextRows();
      }

      this.allRecordsPanel.repaint();
      this.allRecordsPanel.layoutContainer();
   }

   private void initHeaderAndIcons() {
      this.singleSelectLabel = this.createSingleSelectLabel();
      // The two toggle icons are needed only for widget rows, so text-only panels leave them null.
      if (this.rowPanels != null) {
         this.checkedIcon = this.createIconButton('\ue315');
         this.uncheckedIcon = this.createIconButton('\ue313');
      }

   }

   /**
    * In normal mode this renders one bordered text label per record in allRecords. In user mode,
    * set by onListChanged, it renders one label per userRecords entry showing only its IDUSER
    * value. Both modes add each row to the panel and to rowByComponent.
    */
   private void buildTextRows() {
      RecordSet sourceRecords = this.loadingFromUser ? this.userRecords : this.allRecords;
      this.allRecordsPanel.removeAll();
      this.rowByComponent.clear();
      // Captions are printed only when more than one field is listed. With NAME→"Name" and
      // AGE→"Age" holding "A" and 5, the label is "Name: A\nAge: 5". With only NAME listed, it is
      // just "A".
      boolean showLabels = this.fieldLabels.size() > 1;
      ButtonGroup formsGroup = new ButtonGroup();
      Iterator it;
      Component contentLabel;
      Panel rowPanel;
      // The two loops are exclusive: this one runs in normal mode and the user-mode loop below
      // runs otherwise.
      if (!this.loadingFromUser) {
         Iterator recordIterator = sourceRecords.records.iterator();

         while(recordIterator.hasNext()) {
            Record resultRecord = (Record)recordIterator.next();
            Set<String> fieldKeys = this.fieldLabels.keySet();
            StringBuilder labelBuilder = new StringBuilder();
            it = fieldKeys.iterator();

            while(it.hasNext()) {
               String fieldKey = (String)it.next();
               String fieldLabel = (String)this.fieldLabels.get(fieldKey);
               // A field missing from the record adds no line at all, while breakline keys pass
               // even though they have no field.
               if (resultRecord.getField(fieldKey) == null && !fieldKey.startsWith("breakline")) {
                  continue;
               }

               String formattedValue = "";
               // Formatting runs only for real fields whose value is not null. A null value keeps
               // formattedValue as "", so its line reads "Caption: " or stays empty.
               if ((fieldKey.startsWith("breakline") ? "" : resultRecord.getField(fieldKey).getValue()) != null && !fieldKey.startsWith("breakline")) {
                  switch (resultRecord.getField(fieldKey).getType()) {
                     case "String":
                        formattedValue = resultRecord.getField(fieldKey).getString();
                        break;
                     case "Integer":
                        // The null and empty checks run before hasIntegerFormat, which would fail
                        // on a null map. Without a format entry the raw number is shown.
                        if (this.integerFieldFormats != null && !this.integerFieldFormats.isEmpty() && this.hasIntegerFormat(fieldKey)) {
                           formattedValue = this.formatIntegerField(fieldKey, (Integer)resultRecord.getField(fieldKey).getValue());
                        } else {
                           formattedValue = ((Integer)resultRecord.getField(fieldKey).getValue()).toString();
                        }
                        break;
                     case "Date":
                        if (this.dateFieldNames != null && !this.dateFieldNames.isEmpty() && this.hasDateFormat(fieldKey)) {
                           formattedValue = IwMobileApp.getInstance().formatDateBr((Date)resultRecord.getField(fieldKey).getValue());
                        } else {
                           formattedValue = IwMobileApp.getInstance().formatDateTimeShort((Date)resultRecord.getField(fieldKey).getValue());
                        }
                        break;
                     case "Long":
                        formattedValue = ((Long)resultRecord.getField(fieldKey).getValue()).toString();
                        break;
                     case "Double":
                        formattedValue = ((Double)resultRecord.getField(fieldKey).getValue()).toString();
                        break;
                     // Any other type leaves formattedValue empty, but its caption line is still
                     // appended below.
                     default:
                        break;
                  }
               }

               // Keys starting with "breakline" only insert an empty line
               if (fieldKey.startsWith("breakline")) {
                  labelBuilder.append("\n");
                  continue;
               }

               if (showLabels && fieldLabel.length() > 0) {
                  labelBuilder.append(fieldLabel + ": " + formattedValue);
               } else {
                  labelBuilder.append(formattedValue);
               }

               labelBuilder.append("\n");
            }

            // Drops the newline added after the last line, so the label ends without a blank line.
            if (labelBuilder.length() > 0) {
               labelBuilder = new StringBuilder(labelBuilder.toString().substring(0, labelBuilder.toString().length() - 1));
            }

            contentLabel = ComponentFactory.createLabel(true, labelBuilder.toString(), ColorPalette.colorForestGreen, false);
            Border emptySpacing = Border.empty();
            contentLabel.getStyle().setBorder(Border.compound(emptySpacing, emptySpacing, emptySpacing, emptySpacing));
            contentLabel.getStyle().setMarginUnit((byte)2);
            contentLabel.getStyle().setMargin(0, 0, 0, 0);
            contentLabel.getStyle().setPaddingUnit((byte)2);
            contentLabel.getStyle().setPadding(1, 1, 1, 1);
            contentLabel.getStyle().setBgTransparency(0);
            rowPanel = new Panel(BoxLayout.horizontal());
            rowPanel.addComponent(contentLabel);
            // A rounded outline with no shadow; the base transparency 30 set below is what
            // deselectOthers restores and the tap handlers raise to 90.
            rowPanel.getStyle().setBorder(RoundRectBorder.create().shadowOpacity(0).cornerRadius(10).stroke(new Stroke(2.0F, 2, 0, 1.0F)));
            rowPanel.getStyle().setMarginUnit((byte)2);
            rowPanel.getStyle().setMargin(0, 1, 0, 0);
            rowPanel.getStyle().setFgColor(ColorPalette.colorSteelBlue);
            rowPanel.getStyle().setBgColor(ColorPalette.colorTeal);
            rowPanel.getStyle().setBgTransparency(30);
            SelectableRow row = new SelectableRow();
            row.setToggle(true);
            // All rows share one ButtonGroup, so selecting one toggle row deselects the previous
            // one.
            row.setGroup(formsGroup);
            row.placeComponent("Center", rowPanel);
            row.setUIID("Label");
            row.getStyle().setBgTransparency(0);
            row.addActionListener(ConfirmActionListener2.create(this, row, rowPanel));
            row.addPressListener(CommandActionListener.create(row));
            this.allRecordsPanel.addComponent(row);
            // The row is the key, which lets findSelectedRecord get back from the selected
            // component to its Record.
            this.rowByComponent.put(row, resultRecord);
         }
      }

      RecordSet recordsForLoop;
      if (this.loadingFromUser) {
         recordsForLoop = this.userRecords;
         it = recordsForLoop.records.iterator();

         while(it.hasNext()) {
            Record userRecord = (Record)it.next();
            StringBuilder labelBuilder = new StringBuilder();
            // User-mode records carry only the IDUSER field copied in onListChanged, so that value
            // is the whole label.
            labelBuilder.append(userRecord.getField("IDUSER").getString());
            if (labelBuilder.length() > 0) {
               labelBuilder = new StringBuilder(labelBuilder.toString().substring(0, labelBuilder.toString().length()));
            }

            contentLabel = ComponentFactory.createLabel(true, labelBuilder.toString(), ColorPalette.colorForestGreen, false);
            Border emptySpacing = Border.empty();
            contentLabel.getStyle().setBorder(Border.compound(emptySpacing, emptySpacing, emptySpacing, emptySpacing));
            contentLabel.getStyle().setMarginUnit((byte)2);
            contentLabel.getStyle().setMargin(0, 0, 0, 0);
            contentLabel.getStyle().setPaddingUnit((byte)2);
            contentLabel.getStyle().setPadding(1, 1, 1, 1);
            contentLabel.getStyle().setBgTransparency(0);
            rowPanel = new Panel(BoxLayout.horizontal());
            rowPanel.addComponent(contentLabel);
            rowPanel.getStyle().setBorder(RoundRectBorder.create().shadowOpacity(0).cornerRadius(10).stroke(new Stroke(2.0F, 2, 0, 1.0F)));
            rowPanel.getStyle().setMarginUnit((byte)2);
            rowPanel.getStyle().setMargin(0, 1, 0, 0);
            rowPanel.getStyle().setFgColor(ColorPalette.colorSteelBlue);
            rowPanel.getStyle().setBgColor(ColorPalette.colorTeal);
            rowPanel.getStyle().setBgTransparency(30);
            SelectableRow row = new SelectableRow();
            row.setToggle(true);
            row.setGroup(formsGroup);
            row.placeComponent("Center", rowPanel);
            row.setUIID("Label");
            row.getStyle().setBgTransparency(0);
            row.addActionListener(ExecuteListener.create(this, row, rowPanel));
            row.addPressListener(ValidateListener.create(row));
            this.allRecordsPanel.addComponent(row);
            this.rowByComponent.put(row, userRecord);
         }
      }

      this.allRecordsPanel.revalidate();
      // Resetting here makes the next call without onListChanged render allRecords again.
      this.loadingFromUser = false;
   }

   /**
    * Uses the caller's panels as row content, pairing rowPanels[i] and rowWidgets[i] with the i-th
    * record. Both arrays must be at least as long as the record list, or indexing fails; an empty
    * rowWidgets array means no detail widgets.
    */
   private void buildWidgetRows() {
      RecordSet records = this.allRecords;
      this.allRecordsPanel.removeAll();
      this.rowByComponent.clear();
      ButtonGroup group = new ButtonGroup();
      int index = 0;

      for(Iterator recordIterator = records.records.iterator(); recordIterator.hasNext(); ++index) {
         Record record = (Record)recordIterator.next();
         Panel content = this.rowPanels[index];
         SelectableRow row = new SelectableRow();
         row.setToggle(true);
         row.setGroup(group);
         row.placeComponent("Center", content);
         row.setUIID("Label");
         row.getStyle().setBgTransparency(0);
         content.getStyle().setBgTransparency(30);
         // A null or empty rowWidgets array gives no detail widget, so no toggle row is added to
         // the content.
         Component widget = this.rowWidgets != null && this.rowWidgets.length != 0 ? this.rowWidgets[index] : null;
         Button2 toggle = ComponentFactory.createButton(true, "Ver detalhes", ColorPalette.colorTeal);
         if (widget != null) {
            // Detail widgets start hidden; the toggle's initial checkedIcon from createIconRow
            // stands for this hidden state.
            widget.setVisible(false);
            widget.setHidden(true, false);
            content.addComponent(this.createIconRow(toggle));
         }

         // The toggle button is passed even when there is no widget; access$700 only reacts to it
         // when rowWidgets is not empty.
         row.addActionListener(ConfirmActionListener.of(this, row, content, toggle, widget));
         row.addPressListener(DelegatingListener.create(row));
         this.allRecordsPanel.addComponent(row);
         this.rowByComponent.put(row, record);
      }

      this.allRecordsPanel.revalidate();
   }

   private Panel createSingleSelectLabel() {
      Panel container = new Panel(new FlowLayout(4));
      container.setUIID("Label");
      Button2 label = new Button2("Seleção única");
      container.addComponent(label);
      return container;
   }

   /**
    * Sets up the "Ver detalhes" toggle with checkedIcon and centers it in a BorderLayout wrapper
    * with side margins. The button also records that wrapper as its parent panel.
    */
   private Panel createIconRow(Button2 button) {
      button.setIcon(this.checkedIcon);
      button.setGap(1);
      button.getStyle().setFont(Font.create(64, 4, 8));
      button.getStyle().setMarginUnit((byte)2);
      button.getStyle().setMargin(0, 0, 0, 3);
      button.getStyle().setAlignment(0);
      Panel iconPanel = BorderLayout.wrap((Component)null, button, (Component)null);
      iconPanel.getStyle().setMarginUnit((byte)2);
      iconPanel.getStyle().setMargin(0, 0, 5, 5);
      button.setParentPanel(iconPanel);
      return iconPanel;
   }

   /**
    * Builds a glyph icon from iconChar, drawn with a copy of the Button style recolored to the
    * forest-green palette color.
    */
   private Icon createIconButton(char iconChar) {
      Style style = StyleFactory.getInstance().getComponentStyle("Button");
      style.setFgColor(ColorPalette.colorForestGreen);
      style.setBgColor(ColorPalette.colorForestGreen);
      style.setAlignment(4);
      return IconFactory.create(iconChar, style);
   }

   /**
    * The pressed style shows light gray text on light gray; the normal style shows white on forest
    * green.
    */
   private Button2 createCancelButton() {
      Style style = StyleFactory.getInstance().getComponentStyle("Button");
      style.setFgColor(ColorPalette.colorForestGreen);
      style.setBgColor(ColorPalette.colorForestGreen);
      style.setAlignment(4);
      Icon iconButton = IconFactory.create('\ue5c9', style).scaled(100);
      Button2 cancel = new Button2("Cancelar", iconButton);
      cancel.getStyle().setAlignment(4);
      cancel.setGap(2);
      Style normalStyle = cancel.getUnselectedStyle();
      normalStyle.setFont(Font.create(64, 0, 8));
      normalStyle.setBgColor(ColorPalette.colorForestGreen);
      normalStyle.setFgColor(Colors.white);
      Style pressedStyle = cancel.getPressedStyle();
      pressedStyle.setFont(Font.create(64, 0, 8));
      pressedStyle.setBgColor(Colors.lightGray);
      pressedStyle.setFgColor(Colors.lightGray);
      cancel.getStyle().setMarginUnit((byte)2);
      cancel.getStyle().setMargin(0, 0, 1, 1);
      cancel.getStyle().setAlignment(4);
      cancel.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            // Clears any confirmation first, so getSelectedRecord returns null after the form goes
            // back.
            UserGroupPanel.this.selectionState = -1;
            Application.getInstance().getCurrentForm().getBackCommand().actionPerformed(null);
         }
      });
      return cancel;
   }

   private Button2 createConfirmButton() {
      Style style = StyleFactory.getInstance().getComponentStyle("Button");
      style.setFgColor(ColorPalette.colorForestGreen);
      style.setBgColor(ColorPalette.colorForestGreen);
      style.setAlignment(4);
      Icon iconButton = IconFactory.create('\ue2e6', style).scaled(100);
      Button2 confirm = new Button2("Confirmar", iconButton);
      confirm.getStyle().setAlignment(4);
      confirm.setGap(2);
      Style normalStyle = confirm.getUnselectedStyle();
      normalStyle.setFont(Font.create(64, 0, 8));
      normalStyle.setBgColor(ColorPalette.colorForestGreen);
      normalStyle.setFgColor(Colors.white);
      Style pressedStyle = confirm.getPressedStyle();
      pressedStyle.setFont(Font.create(64, 0, 8));
      pressedStyle.setBgColor(Colors.lightGray);
      pressedStyle.setFgColor(Colors.lightGray);
      confirm.getStyle().setMarginUnit((byte)2);
      confirm.getStyle().setMargin(0, 0, 1, 1);
      confirm.getStyle().setAlignment(4);
      confirm.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            // The state is set before the lookup because getSelectedRecord only searches while it
            // is 1. If no row is selected, a message is shown and the form stays open, with the
            // state left at 1.
            UserGroupPanel.this.selectionState = 1;
            Record selectedRecord = UserGroupPanel.this.getSelectedRecord();
            if (selectedRecord == null) {
               MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Nenhum item selecionado.");
            } else {
               Application.getInstance().getCurrentForm().getBackCommand().actionPerformed(null);
            }
         }
      });
      return confirm;
   }

   /**
    * Runs only while userGroupNames is null, which is always the case when the constructor calls
    * it. It fills id→name from IFRMSGUSERGROUP ordered by NAME and stores the map in LocalCache
    * under "notification_usergroup". If queryRecords returns null, an empty map is still cached.
    * Any exception, such as a missing id or name field, is shown in an error box instead of
    * stopping construction.
    */
   private void loadUserGroups() {
      try {
         LocalCache.getInstance();
         if (this.userGroupNames == null) {
            this.userGroupNames = new LinkedHashMap();
            RecordSet rsFilter = new RecordSet();
            RecordSet rsInput = new RecordSet();
            RecordSet recordSet = this.queryRecords("IFRMSGUSERGROUP", rsFilter, rsInput, "NAME");
            if (recordSet != null) {
               Iterator iterator = recordSet.records.iterator();

               while(iterator.hasNext()) {
                  Record record = (Record)iterator.next();
                  this.userGroupNames.put((Long)record.getField("id").getValue(), record.getField("name").getString());
               }
            }

            LocalCache.getInstance().put("notification_usergroup", this.userGroupNames);
         }
      } catch (Exception e) {
         MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
      }

   }

   /**
    * Returns "" when the field has no cache key, the value is null, or the cache has no constant
    * for it. Otherwise it returns the cached value cast to String.
    */
   private String formatIntegerField(String fieldName, Integer value) {
      String ret = "";
      String cacheKey;
      if (this.integerFieldFormats != null && this.integerFieldFormats.get(fieldName) != null && value != null) {
         cacheKey = (String)this.integerFieldFormats.get(fieldName);
         Object obj = CacheManager.getConstantValue(this.remoteService, cacheKey, value);
         if (obj != null) {
            ret = (String)obj;
         }
      }

      return ret;
   }

   /**
    * Scans rows in display order and returns the record of the first selected one, or null if none
    * is selected or the list is empty.
    */
   private Record findSelectedRecord() {
      for(int row = 0; row < this.allRecordsPanel.getComponentCount(); ++row) {
         Component component = this.allRecordsPanel.getComponentAt(row);
         if (component instanceof SelectableRow) {
            SelectableRow selectableRow = (SelectableRow)component;
            if (selectableRow.isSelected()) {
               return (Record)this.rowByComponent.get(selectableRow);
            }
         }
      }

      return null;
   }

   /**
    * Puts every other row's Panel children back to transparency 30, the unselected shade. This
    * relies on each SelectableRow being a Panel, since it is cast to one.
    */
   final void deselectOthers(SelectableRow selected) {
      for(int i = 0; i < this.allRecordsPanel.getComponentCount(); ++i) {
         Component other = this.allRecordsPanel.getComponentAt(i);
         if (other instanceof SelectableRow && other != selected) {
            for(int j = 0; j < ((Panel)other).getComponentCount(); ++j) {
               Component sub = ((Panel)other).getComponentAt(j);
               if (sub instanceof Panel) {
                  ((Panel)sub).getStyle().setBgTransparency(30);
               }
            }
         }
      }

   }

   /**
    * North holds the "Grupo" combo above a separator, and Center holds the vertically scrolling
    * row list. South holds a one-by-four grid whose blank outer buttons keep Confirmar and
    * Cancelar in the middle two cells.
    */
   private void buildLayout() {
      Panel northPanel = new Panel(new BorderLayout());
      Style style = northPanel.getStyle();
      style.setMarginUnit((byte)2);
      style.setMargin(1, 1, 3, 3);
      Border borderSpacing = Border.line(1, Colors.lightGray);
      Border zeroSpacing = Border.empty();
      style.setBorder(Border.compound(zeroSpacing, borderSpacing, zeroSpacing, zeroSpacing));
      this.spacerPanel = new Panel(BoxLayout.horizontal());
      this.groupCombo = this.comboFactory.createListDialog("Grupo", this.userGroupNames, true);
      // Registers this panel with the combo; onListChanged then tells the combo's list apart by
      // identity.
      this.groupCombo.addItem(this);
      northPanel.place("Center", this.groupCombo);
      northPanel.placeComponent("South", ComponentFactory.createSeparator());
      this.allRecordsPanel = new Panel(BoxLayout.vertical());
      this.allRecordsPanel.setScrollableY(true);
      this.allRecordsPanel.setScrollableX(false);
      Panel bottomPanel = new Panel(new GridLayout(1, 4));
      Button2 emptyLeft = new Button2("");
      bottomPanel.add(emptyLeft);
      bottomPanel.add(this.confirmButton);
      bottomPanel.add(this.cancelButton);
      Button2 emptyRight = new Button2("");
      bottomPanel.add(emptyRight);
      bottomPanel.getStyle().setMarginUnit((byte)2);
      bottomPanel.getStyle().setMargin(1, 1, 1, 1);
      this.setLayout(new BorderLayout());
      this.place("North", northPanel);
      this.place("Center", this.allRecordsPanel);
      this.place("South", bottomPanel);
   }

   @Override
   public void onListChanged(SelectionList sourceList) {
      if (sourceList == this.groupCombo.getList()) {
         Long selectedGroup = this.groupCombo.getValue();
         if (selectedGroup != null) {
            RecordSet rsFilter = new RecordSet();
            // The group id is sent as the IDUSERGROUP filter value, and IDUSER is the only column
            // requested.
            DataField filterField = new DataField("IDUSERGROUP", "String", selectedGroup);
            Record filterRecord = new Record();
            filterRecord.addField(filterField);
            rsFilter.add(filterRecord);
            RecordSet rsInput = new RecordSet();
            DataField inputField = new DataField("NAME", "String", "IDUSER");
            Record inputRecord = new Record();
            inputRecord.addField(inputField);
            rsInput.add(inputRecord);
            RecordSet recordSet = this.queryRecords("IFRMSGUSERGRPITEM", rsFilter, rsInput, "IDUSER");
            // queryRecords has already shown the error; the current list stays as it is.
            if (recordSet == null) {
               return;
            }
            this.loadingFromUser = true;
            this.userRecords = new RecordSet();
            Iterator sourceIterator = this.allRecords.records.iterator();

            while(sourceIterator.hasNext()) {
               Record source = (Record)sourceIterator.next();
               String name = source.getField("NAME").getString();
               Iterator groupIterator = recordSet.records.iterator();

               while(groupIterator.hasNext()) {
                  Record rec = (Record)groupIterator.next();
                  if (rec.getField("IDUSER").getString().equals(name)) {
                     Record newRecord = new Record();
                     // The new record shares the DataField object from the query result instead of
                     // copying it.
                     newRecord.addField(rec.getField("IDUSER"));
                     this.userRecords.add(newRecord);
                  }
               }
            }

            this.buildTextRows();
         } else {
            // loadingFromUser is already false here, since buildTextRows always resets it, so this
            // call renders the full allRecords list again.
            this.userRecords = this.allRecords;
            this.buildTextRows();
         }
      }

   }

   /**
    * Sends one GetRecord request for the table with the given filter, input columns and order, and
    * returns the "rsResult" entry. A ServiceException shows its description and returns null.
    * Other exceptions reach the caller.
    */
   public RecordSet queryRecords(String tableName, RecordSet rsFilter, RecordSet rsInput, String orderBy) {
      RecordSet result = null;
      Map<String, Object> dataMap = new HashMap();
      dataMap.put("TableName", tableName);
      dataMap.put("rsFilter", rsFilter);
      dataMap.put("rsInput", rsInput);
      dataMap.put("OrderBy", orderBy);
      dataMap.put("Security", 0);

      try {
         Map<String, Object> returnMap = this.remoteService.execute("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecord", dataMap);
         result = (RecordSet)returnMap.get("rsResult");
      } catch (ServiceException e) {
         MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getError().getDescription());
      }

      return result;
   }

   /**
    * Returns a record only after Confirmar. Before that, or after Cancelar, it returns null even
    * if a row is highlighted.
    */
   public Record getSelectedRecord() {
      Record selectedRecord = null;
      if (this.getSelectionState() == 1) {
         selectedRecord = this.findSelectedRecord();
      }

      return selectedRecord;
   }
}
