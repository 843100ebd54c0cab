/*
 * Lets the user pick one record of a RecordSet from a list of rows and reports it after Confirm.
 * The rows are built in one of two modes, chosen by whether panels were passed. Text rows join the
 * record's columns in the key order of columnLabels, showing integers as constant text and dates
 * in one of two formats depending on whether a format key is present. Icon rows use the caller's
 * panels, one per record, with an optional detail component toggled by a "Ver detalhes" button.
 * Each row joins one ButtonGroup and is mapped to its record in itemRecords. A press sets 90 on
 * its panel and 30 on the others' panels. getSelectedRecord gives the selected row's record only
 * after Confirm has set selectedAction to 1.
 */
package app.admission;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

public class SingleSelectPanel
  extends BaseScreen
{
  /**
   * The records listed, one row for each element of its rows, in their order.
   */
  private api.RecordSet model;
  private final ui.Button2 confirmButton;
  private final ui.Button2 cancelButton;
  /**
   * Starts at -1; Confirm sets it to 1 and Cancel puts it back to -1, so getSelectedRecord returns
   * null after a cancel.
   */
  private int selectedAction = -1;
  /**
   * Maps each row to its record, filled by the populate methods and read by findSelectedRecord;
   * rebuildItems replaces the whole map before every rebuild.
   */
  private java.util.LinkedHashMap itemRecords;
  private api.Session2 context;
  /**
   * Maps a column name to its label; the key order sets the line order of text rows, and keys
   * starting with "breakline" only add a line break.
   */
  private LinkedHashMap columnLabels;
  /**
   * Only the presence of a key matters: a Date column named here uses formatDateBr, and any other
   * Date column uses formatDateTimeShort.
   */
  private LinkedHashMap dateFormats;
  /**
   * The same value selectedAction holds before Confirm.
   */
  public final int noIndex = -1;
  /**
   * Maps a column name to the type group handed to CacheManager.getConstantValue for Integer
   * columns.
   */
  private LinkedHashMap numberFormats;
  /**
   * Built only in icon mode; after a toggle the details button shows selectedIcon while L3 of the
   * detail component holds, and unselectedIcon otherwise.
   */
  ui.Icon selectedIcon;
  ui.Icon unselectedIcon;
  /**
   * Icon-mode row contents, indexed like the records, so it must hold at least as many panels as
   * model has rows.
   */
  private ui.Panel[] rowPanels;
  ui.Panel itemContainer;
  /**
   * Optional detail components, indexed like rowPanels; when null or empty, no details buttons are
   * added.
   */
  ui.Component[] rowComponents;
  private ui.Panel headerHolder;
  private ui.Panel headerPanel;

  /**
   * Shown without blocking: the caller sets the back command after showing it, and Confirm and
   * Cancel close it through that command.
   */
  {
    setModal(false);
  }

  /**
   * Icon mode with no column labels or formats; the empty maps go unused because populateTextRows
   * and formatInteger are not reached when panels are given.
   */
  public SingleSelectPanel(api.Session2 contxt, String title, api.RecordSet model, ui.Panel[] panels, ui.Component[] components)
  {
    this(contxt, title, model, new LinkedHashMap(), new LinkedHashMap(), new LinkedHashMap(), panels, components);
  }
  
  /**
   * Text mode: the null panels make rebuildItems build the rows from columnLabels.
   */
  public SingleSelectPanel(api.Session2 contxt, String title, api.RecordSet model, java.util.LinkedHashMap lmcolumnLabels, LinkedHashMap dateFormats, LinkedHashMap numberFormats) 
  {
    this(contxt, title, model, lmcolumnLabels, dateFormats, numberFormats, null, null);
  }
  
  public SingleSelectPanel(api.Session2 contxt, String title, api.RecordSet model, java.util.LinkedHashMap columnLabels, LinkedHashMap dateFormats, LinkedHashMap numberFormats, ui.Panel[] panels, ui.Component[] components)
  {
    super.Bb(title);

    context = contxt;
    this.model = model;
    this.rowPanels = panels;
    this.rowComponents = components;
    this.columnLabels = columnLabels;
    this.dateFormats = dateFormats;
    this.numberFormats = numberFormats;
    com.iw.mobile.IwMobileApp.getInstance().showDebugMenu(this, 1);
    
    // Order matters here. buildLayout places the two buttons and headerPanel, so they must exist
    // first. initHeader makes the icons that createDetailPanel uses. buildLayout creates
    // itemContainer, which rebuildItems fills.
    confirmButton = createConfirmButton();
    cancelButton = createCancelButton();
    initHeader();
    buildLayout();
    rebuildItems(); 
  } 

  /**
   * Sets every nested panel of every row except the given one back to 30, the value rows are built
   * with. The given row is left for the caller to raise to 90. Children that are not widgets.SelectableRow rows
   * are skipped.
   */
  final void deselectOthers(widgets.SelectableRow selected)
  {
    for (int i = 0; i < itemContainer.X7(); i++) {
      ui.Component component = itemContainer.V7(i);

      if ((component instanceof widgets.SelectableRow))
      {
        if (component != selected) {
          // Only the direct ui.Panel children of a row are reset: the holder in text rows, and the
          // caller's panel in icon rows.
          for (int j = 0; j < ((widgets.SelectableRow)component).X7(); j++) {
            ui.Component iconComponent = ((widgets.SelectableRow)component).V7(j);
            if ((iconComponent instanceof ui.Panel)) {
              ((ui.Panel)iconComponent).l1().I0(30);
            }
          }
        }
      }
    }
  }

  private void rebuildItems() {
    // A fresh map for each rebuild, so rows left from an earlier build no longer resolve to a
    // record.
    itemRecords = new LinkedHashMap();
    itemContainer.B8();
    itemContainer.o();
    if (rowPanels != null)
      populateIconRows();
    else {
      populateTextRows();
    }

    itemContainer.o();
    itemContainer.O8();
  }

  private void initHeader() {
    headerPanel = createTitlePanel();
    if (rowPanels != null) {
      unselectedIcon = createIconButton('\ue315');
      selectedIcon = createIconButton('\ue313');
    }
  }

  private void populateTextRows() {
    api.RecordSet records = model;
    itemContainer.B8();
    itemRecords.clear();
    // Labels are shown only when columnLabels has more than one key, breakline keys included; with
    // a single key the value stands alone without its label.
    int addInstructions = columnLabels.size() > 1 ? 1 : 0;
    ui.ButtonGroup group = new ui.ButtonGroup();
    for (api.Record record : records.rows) {
      Set columnNames = columnLabels.keySet();
      StringBuilder infoText = new StringBuilder();

      for (Iterator columnIterator = columnNames.iterator(); columnIterator.hasNext(); ) { String columnName = (String)columnIterator.next();

        String label = (String)columnLabels.get(columnName);

        // Columns missing from the record are left out; "breakline" keys only add a line break
        if ((record.getField(columnName) == null) && (!columnName.startsWith("breakline"))) {
          continue;
        }

        String columnValue = "";
        // A null value leaves columnValue empty, and types other than the five cases below also
        // give empty text.
        if ((!columnName.startsWith("breakline")) && (record.getField(columnName).getValue() != null)) {
          String type = record.getField(columnName).getTypeName();

          switch (type) {
            case "String":
              columnValue = record.getField(columnName).getText();
              break;
            case "Integer":
              // An Integer column named in numberFormats shows the constant text for its type
              // group instead of the number. For example, with group G the value 2 shows what
              // getConstantValue returns for G and 2, or "" when that is null.
              if ((numberFormats != null) && (!numberFormats.isEmpty()) && (hasIntegerFormat(columnName)))
                columnValue = formatInteger(columnName, (Integer)record.getField(columnName).getValue());
              else {
                columnValue = ((Integer)record.getField(columnName).getValue()).toString();
              }
              break;
            case "Date":
              if ((dateFormats != null) && (!dateFormats.isEmpty()) && (hasDateFormat(columnName)))
                columnValue = com.iw.mobile.IwMobileApp.getInstance().formatDateBr((Date)record.getField(columnName).getValue());
              else {
                columnValue = com.iw.mobile.IwMobileApp.getInstance().formatDateTimeShort((Date)record.getField(columnName).getValue());
              }
              break;
            case "Long":
              columnValue = ((Long)record.getField(columnName).getValue()).toString();
              break;
            case "Double":
              columnValue = ((Double)record.getField(columnName).getValue()).toString();
              break;
            default:
              break;
          }
        }
        // The preceding column already ended with its own line break, so a breakline between two
        // columns leaves a blank line between them.
        if (columnName.startsWith("breakline")) {
          infoText.append("\n");
          continue;
        }
        if (addInstructions != 0)
        {
          if (label.length() > 0)
            infoText.append(label + ": " + columnValue);
          else {
            infoText.append(columnValue);
          }

        }
        else infoText.append(columnValue);

        infoText.append("\n");
      }

      // Every column ends with a line break, so the last character is cut off. For example, labels
      // Nome and Idade with values Ana and 30 build "Nome: Ana\nIdade: 30\n", which is shown as
      // "Nome: Ana\nIdade: 30".
      if (infoText.length() > 0) {
        infoText = new StringBuilder(infoText.toString().substring(0, infoText.toString().length() - 1));
      }

      ui.Component panel = app.model.ComponentFactory.createText(true, infoText.toString(), com.iw.mobile.ColorPalette.colorForestGreen, false);

      styles.Border spacing = styles.Border.p();
      panel.l1().K0(styles.Border.i(spacing, spacing, spacing, spacing));
      panel.l1().n1((byte) 2);
      panel.l1().d1(0, 0, 0, 0);

      panel.l1().G1((byte) 2);
      panel.l1().w1(1, 1, 1, 1);
      panel.l1().I0(0);

      ui.Panel holder = new ui.Panel(layouts.BoxLayout.v());

      holder.d7(panel);

      styles.Style style = holder.l1();

      ui.Stroke border = new ui.Stroke(2.0F, 2, 0, 1.0F);
      style.K0(styles.RoundRectBorder.J0().W0(0).X0(10).V0(border));
      style.n1((byte) 2);
      style.d1(0, 1, 0, 0);
      style.C0(com.iw.mobile.ColorPalette.colorSteelBlue);
      style.Q0(com.iw.mobile.ColorPalette.colorTeal);

      // 30 is the value deselectOthers restores, and onTextRowPressed sets 90 on the pressed
      // holder.
      holder.l1().I0(30);

      widgets.SelectableRow row = new widgets.SelectableRow();

      row.O9(true);
      row.C9(group);
      row.e7("Center", holder);

      // The row itself gets 0; the pressed and dimmed values go on its inner panel.
      row.z6("Label");
      row.l1().I0(0);

      // Highlights the tapped row and dims all others
      row.i0(SyncActionListener.of(this, row, holder));
      row.j0(ProxyClickListener.create(row));
      itemContainer.d7(row);
      itemRecords.put(row, record);
    }

    itemContainer.h();
  }

  private void populateIconRows() {
    api.RecordSet records = model;
    itemContainer.B8();
    itemRecords.clear();
    int rowIndex = 0;
    ui.ButtonGroup group = new ui.ButtonGroup();
    for (Iterator recordIterator = records.rows.iterator(); recordIterator.hasNext(); ) { api.Record record = (api.Record)recordIterator.next();

      // Panels are taken by index, one for each record, so fewer panels than records throws
      // ArrayIndexOutOfBoundsException.
      ui.Panel panel = rowPanels[rowIndex];

      widgets.SelectableRow row = new widgets.SelectableRow();
      row.O9(true);
      row.C9(group);
      row.e7("Center", panel);

      row.z6("Label");
      row.l1().I0(0);
      panel.l1().I0(30);
      // The detail components are optional as a whole: when the array is null or empty, no row
      // gets a detail component or a details button.
      final ui.Component detailPanel = (rowComponents == null) || (rowComponents.length == 0) ? null : rowComponents[rowIndex];
      final ui.Button2 button = app.model.ComponentFactory.createButton(true, "Ver detalhes", com.iw.mobile.ColorPalette.colorTeal);
      if (detailPanel != null) {
        detailPanel.C6(false);
        detailPanel.J5(true, false);
        panel.d7(createDetailPanel(button));
      }

      row.i0(ComponentActionListener.create(this, row, panel, button, detailPanel));
      row.j0(ForwardingActionListener2.of(row));
      itemContainer.d7(row);
      itemRecords.put(row, record);
      rowIndex++;
    }

    itemContainer.h();
  }

  private ui.Panel createTitlePanel() {
    ui.Panel panel = new ui.Panel(new layouts.FlowLayout(4));

    panel.z6("Label");
    panel.d7(new ui.Button2("Sele\u00e7\u00e3o \u00fanica"));
    return panel;
  }

  /**
   * The button starts with unselectedIcon, and onIconRowPressed switches the icon after each
   * toggle.
   */
  private ui.Panel createDetailPanel(ui.Button2 button1) {
    ui.Button2 button = button1;
    button.i(unselectedIcon);
    button.K7(1);

    button.l1().S0(ui.Font.B(64, 4, 8));
    button.l1().n1((byte) 2);
    button.l1().d1(0, 0, 0, 3);
    button.l1().l0(0);
    ui.Panel panel = layouts.BorderLayout.n(null, button, null);
    panel.l1().n1((byte) 2);
    panel.l1().d1(0, 0, 5, 5);
    button.X5(panel);
    return panel;
  }

  private ui.Icon createIconButton(char fontChar) {
    styles.Style iconStyle = styles.StyleFactory.j().g("Button");
    iconStyle.C0(com.iw.mobile.ColorPalette.colorForestGreen);
    iconStyle.Q0(com.iw.mobile.ColorPalette.colorForestGreen);
    iconStyle.l0(4);

    ui.Icon icon = ui.IconFactory.m0(fontChar, iconStyle);

    return icon;
  }

  private ui.Button2 createCancelButton() {
    styles.Style iconStyle = styles.StyleFactory.j().g("Button");
    iconStyle.C0(com.iw.mobile.ColorPalette.colorForestGreen);
    iconStyle.Q0(com.iw.mobile.ColorPalette.colorForestGreen);
    iconStyle.l0(4);

    ui.Icon icon = ui.IconFactory.m0('\ue5c9', iconStyle).c0(100);

    ui.Button2 button = new ui.Button2("Cancelar", icon);

    button.l1().l0(4);
    button.K7(2);

    styles.Style style = button.A2();
    style.S0(ui.Font.B(64, 0, 8));
    style.Q0(com.iw.mobile.ColorPalette.colorForestGreen);
    style.C0(graphics.Colors.d);

    style = button.f2();
    style.S0(ui.Font.B(64, 0, 8));
    style.Q0(graphics.Colors.a);
    style.C0(graphics.Colors.a);

    button.l1().n1((byte) 2);
    button.l1().d1(0, 0, 1, 1);
    button.l1().l0(4);

    button.i0(new events.ActionListener() {
      @Override
      public void actionPerformed(events.ActionEvent ae) {
        // Cancel clears any earlier Confirm, so getSelectedRecord returns null whatever row is
        // selected.
        selectedAction = -1;
        ui.Application.f0().Q().U9().g(null);
      }
    });
    return button;
  }

  private ui.Button2 createConfirmButton() {
    styles.Style iconStyle = styles.StyleFactory.j().g("Button");
    iconStyle.C0(com.iw.mobile.ColorPalette.colorForestGreen);
    iconStyle.Q0(com.iw.mobile.ColorPalette.colorForestGreen);
    iconStyle.l0(4);

    ui.Icon icon = ui.IconFactory.m0('\ue2e6', iconStyle).c0(100);

    ui.Button2 button = new ui.Button2("Confirmar", icon);

    button.l1().l0(4);
    button.K7(2);

    styles.Style style = button.A2();
    style.S0(ui.Font.B(64, 0, 8));
    style.Q0(com.iw.mobile.ColorPalette.colorForestGreen);
    style.C0(graphics.Colors.d);

    style = button.f2();
    style.S0(ui.Font.B(64, 0, 8));
    style.Q0(graphics.Colors.a);
    style.C0(graphics.Colors.a);

    button.l1().n1((byte) 2);
    button.l1().d1(0, 0, 1, 1);
    button.l1().l0(4);

    button.i0(new events.ActionListener() {
      @Override
      public void actionPerformed(events.ActionEvent ae) {
        // Set before the check, because getSelectedRecord returns a record only when this is 1.
        // With no row selected, a message is shown, the screen stays open, and selectedAction
        // remains 1.
        selectedAction = 1;

        if (getSelectedRecord() == null) {
          app.model.MessageBox.show(app.model.MessageType.INFORMATION, app.model.DialogOptions.OK, "Nenhum item selecionado.");
        }
        else
          ui.Application.f0().Q().U9().g(null);
      }
    });
    return button;
  }

  private String formatInteger(String columnName, Integer integerValue) {
    String value = "";

    // Returns "" when the column has no type group, when the value is null, or when the lookup
    // gives null.
    if ((numberFormats != null) && (numberFormats.get(columnName) != null)) {
      String typeGroup = (String)numberFormats.get(columnName);
      if (integerValue != null)
      {
        String constantText = app.model.CacheManager.getConstantValue(context, typeGroup, integerValue);

        if (constantText != null)
          value = constantText;
      }
    }
    return value;
  }

  private api.Record findSelectedRecord() {
    // Returns the record of the first row in container order for which u9 holds, or null when no
    // row qualifies.
    for (int i = 0; i < itemContainer.X7(); i++) {
      ui.Component component = itemContainer.V7(i);

      if ((component instanceof widgets.SelectableRow)) {
        widgets.SelectableRow row = (widgets.SelectableRow)component;

        if (row.u9()) {
          return (api.Record)itemRecords.get(row);
        }
      }
    }

    return null;
  }

  private void buildLayout()
  {
    ui.Panel topPanel = new ui.Panel(new layouts.BorderLayout());

    styles.Style style = topPanel.l1();
    style.n1((byte) 2);
    style.d1(1, 1, 3, 3);
    styles.Border lineSpacing = styles.Border.E(1, graphics.Colors.a);

    styles.Border padding = styles.Border.p();
    style.K0(styles.Border.i(padding, lineSpacing, padding, padding));

    headerHolder = new ui.Panel(layouts.BoxLayout.v());

    headerHolder.d7(headerPanel);

    topPanel.j7("Center", headerHolder);

    itemContainer = new ui.Panel(layouts.BoxLayout.u());

    itemContainer.b9(true);
    itemContainer.a9(false);

    ui.Panel footerPanel = new ui.Panel(new layouts.GridLayout(1, 4));

    // Empty buttons fill the outer cells of the four-column row, so Confirm and Cancel sit in the
    // two middle cells.
    footerPanel.i7(new ui.Button2(""));
    footerPanel.i7(confirmButton);
    footerPanel.i7(cancelButton);
    footerPanel.i7(new ui.Button2(""));

    footerPanel.l1().n1((byte) 2);
    footerPanel.l1().d1(1, 1, 1, 1);

    V8(new layouts.BorderLayout());

    j7("North", topPanel);
    j7("Center", itemContainer);
    j7("South", footerPanel);
  }

  private boolean hasIntegerFormat(String columnName) {
    return numberFormats.get(columnName) != null;
  }

  private boolean hasDateFormat(String columnName) {
    return dateFormats.get(columnName) != null;
  }

  /** A row released after a tap takes the selection (its radio in the row group). */
  static void onRowReleased(widgets.SelectableRow row, events.ActionEvent ae) {
    row.P9(true);
  }

  /** A tapped text row is raised to 90 and every other row dimmed back to 30. */
  static void onTextRowPressed(SingleSelectPanel owner, widgets.SelectableRow row, ui.Panel holder, events.ActionEvent ae) {
    owner.deselectOthers(row);
    holder.l1().I0(90);
    owner.itemContainer.h();
  }

  /**
   * A tapped icon row is raised like a text row; a tap on its details button also shows or hides
   * the row's detail component.
   */
  static void onIconRowPressed(SingleSelectPanel owner, widgets.SelectableRow row, ui.Panel panel, ui.Button2 button, ui.Component detailPanel, events.ActionEvent ae) {
    owner.deselectOthers(row);
    panel.l1().I0(90);
    // A tap on the details button shows or hides the row's detail component
    ui.Component[] components = owner.rowComponents;
    // The toggle runs only when detail components were given and the component that row.W7 returns
    // for the event's h and i is this row's details button; a press elsewhere only sets 90 and 30
    // on the panels.
    if ((components != null) && (components.length > 0) && (row.W7(ae.h(), ae.i()) == button)) {
      detailPanel.C6(!detailPanel.L3());
      detailPanel.J5(!detailPanel.L3(), false);
      // The icon is chosen from L3 as read after the toggle.
      if (detailPanel.L3()) {
        button.i(owner.selectedIcon);
      } else {
        button.i(owner.unselectedIcon);
      }
      button.o();
    }
    owner.itemContainer.h();
  }

  public int getSelectedAction() {
    return selectedAction;
  }

  /**
   * getResult, getSelected and getSelection forward to the methods above.
   */
  public int getResult() { return getSelectedAction(); }

  /**
   * Returns null until Confirm has set selectedAction to 1, and again after Cancel.
   */
  public api.Record getSelectedRecord() {
    if (getSelectedAction() == 1) {
      return findSelectedRecord();
    }

    return null;
  }

  public api.Record getSelected() { return getSelectedRecord(); }

  public api.Record getSelection() { return getSelectedRecord(); }

  /** The action run when the screen is left (Confirm, Cancel or Back): its back command. */
  public void setOnClose(ui.Action action) {
    // The action passed here is what the caller sets after showing the screen, since the screen is
    // not modal.
    kb(action);
  }
}
