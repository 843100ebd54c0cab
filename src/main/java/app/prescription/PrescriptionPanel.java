/*
 * Builds a scrollable screen from a RecordSet that lists the items of a prescription, with a
 * declaration and acknowledge area and Save/Back buttons below it. The constructor lays out the
 * fixed parts and then calls buildItems. buildItems uses the first record to choose between
 * nursing and standard item panels, wraps each item in a SelectableRow, and hides each item's data
 * section behind a "Ver detalhes" label. For medication items, the callback is queried for their
 * materials. onRowPointer and onRowAction share each row's command name, "select" or "details", to
 * tell a details tap apart from a row selection. Save sets saveState to ENABLED and Back resets it
 * to NOT_SET, and both then fire the current form's back command.
 */
package app.prescription;

import api.Record;
import api.RecordSet;
import app.admission.StatusPanel;
import app.model.ComponentFactory;
import app.model.DialogFactory;
import app.pdf.StyledButton;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import events.ActionEvent;
import events.ActionListener;
import graphics.Colors;
import layouts.BorderLayout;
import layouts.BoxLayout;
import toast.Toast;
import styles.Border;
import styles.Style;
import styles.RoundRectBorder;
import styles.StyleFactory;
import ui.Application;
import ui.Stroke;
import ui.Font;
import ui.Button;
import ui.Action;
import ui.Component;
import ui.Icon;
import ui.IconFactory;
import ui.Button2;
import ui.Panel;
import widgets.SpanLabel;
import widgets.SelectableRow;
import java.util.ArrayList;
import java.util.Iterator;

public class PrescriptionPanel extends StatusPanel
{
  /**
   * One bordered panel per displayed item. Each has its header at child 0 and its data section at
   * child 1, and buildItems copies child 1 into detailPanels at the same index.
   */
  Panel[] itemPanels;
  /**
   * Runs parallel to itemPanels: detailPanels[j] is the collapsible data section of itemPanels[j].
   * It is null when no items were built, and in that case onRowPointer skips all details handling.
   */
  Panel[] detailPanels;

  /**
   * The value -1 means no save went through. ENABLED (1) is also the value that mode and
   * showWarning are compared against.
   */
  public final int NOT_SET = -1;
  public final int ENABLED = 1;

  /**
   * Starts as NOT_SET. onSave sets it to ENABLED only when no synchronization is running, and the
   * Back button resets it to NOT_SET.
   */
  private int saveState = NOT_SET;

  private final DialogFactory componentFactory = new DialogFactory();
  /**
   * Read only in the constructor. A value of ENABLED passes true to the acknowledge toggle
   * factory, and any other value passes false.
   */
  private int mode = 0;
  /**
   * Only the value ENABLED adds the red dosage warning above the declaration text.
   */
  private int showWarning = 0;
  /**
   * uncheckedIcon marks a collapsed details section and checkedIcon an expanded one. As field
   * initializers, both are built before the constructor body runs.
   */
  Icon uncheckedIcon = createIcon('\uE315');
  Icon checkedIcon = createIcon('\uE313');
  /**
   * Supplies both the synchronization check used by onSave and the query that loads the materials
   * of medication items.
   */
  private Callback dataSource;
  private final Button saveButton;
  private final Button backButton;
  Panel itemList;
  private DialogFactory.EditDialog declarationText;
  private DialogFactory.EditDialog dosageWarning;
  DialogFactory.ToggleDialog acknowledgeCheck;
  
  /**
   * Builds the fixed layout first and calls buildItems last. data must not be null:
   * preselectAcknowledge reads data.records before the null check in buildItems.
   */
  public PrescriptionPanel(Callback callback, String title, RecordSet data, int displayMode, int warning)
  {
    setTitle(title);

    dataSource = callback;
    mode = displayMode;
    showWarning= warning;

    saveButton = createSaveButton();
    backButton = createBackButton();

    itemList = new Panel(BoxLayout.vertical());
    itemList.setScrollableY(true);
    itemList.setScrollableX(false);

    Border thinBorder = Border.line(1, Colors.lightGray);
    Border noSpacing = Border.empty();

    itemList.getStyle().setBorder(Border.compound(noSpacing,thinBorder,noSpacing,noSpacing));

    declarationText = componentFactory.createEditDialogWithOptions("", false, 1000, 3, 1, false);
    declarationText.getEditor().getStyle().setFont(Font.create(64, 1, 8));
    declarationText.setText(getDeclarationText());

    dosageWarning = componentFactory.createEditDialogWithOptions("", false, 1000, 3, 1, false);
    dosageWarning.getEditor().getStyle().setFont(Font.create(64, 1, 8));
    dosageWarning.setText(getWarningText());
    dosageWarning.getEditor().getStyle().setFgColor(ColorPalette.colorRed);
    
    // The toggle's listener is registered before preselectAcknowledge may switch the toggle on.
    acknowledgeCheck = componentFactory.createToggleDialog("Declarar ciência das instruções", true, mode == ENABLED);
    acknowledgeCheck.getToggle().addActionListener(ItemRemoveListenerA.create(this));
    preselectAcknowledge(data);
    
    Panel infoPanel = new Panel(new BorderLayout());
    if (showWarning == ENABLED) {
      infoPanel.addAt("North", dosageWarning);
    }
    infoPanel.addAt("Center", declarationText);
    infoPanel.addAt("South", acknowledgeCheck);
    infoPanel.getStyle().setPaddingUnit((byte) 2);
    infoPanel.getStyle().setPadding(1, 0, 1, 1);
    
    Panel bottomPanel = new Panel(new BorderLayout());
    Panel buttonsPanel = new Panel(BoxLayout.grid());
    buttonsPanel.addComponent(saveButton);
    buttonsPanel.addComponent(backButton);

    bottomPanel.addAt("North", infoPanel);
    bottomPanel.addAt("Center", buttonsPanel);
    
    this.setLayout(new BorderLayout());
    this.addAt("Center", itemList);
    this.addAt("South", bottomPanel);
    buildItems(data);
  }

  /**
   * Handles pointer events on a row. It resets the row's command to "select", and when the hit
   * component is the row's details label it switches the command to "details" and flips that row's
   * details panel. This lets onRowAction tell the two kinds of tap apart. With detailPanels null
   * or empty, the command is left as it was and only a repaint happens.
   */
  void onRowPointer(SelectableRow row, Button2 detailsLabel, Component details, ActionEvent event) {
    if (detailPanels != null && detailPanels.length > 0) {
      Component pressed = row.getComponentAt(event.getX(), event.getY());
      row.setCommand(new Action("select"));
      // a tap on the details label toggles the details panel instead of selecting the row
      if (pressed == detailsLabel) {
        row.setCommand(new Action("details"));
        details.setVisible(!details.isVisible());
        // Keeps the hidden flag in step with the visibility that was just set.
        details.setHidden(!details.isVisible(), false);
        if (details.isVisible()) {
          detailsLabel.setIcon(checkedIcon);
        } else {
          detailsLabel.setIcon(uncheckedIcon);
        }
        detailsLabel.revalidate();
      }
    }
    itemList.repaint();
  }

  /**
   * A "details" command flips the selected flag and returns early, so a details tap never changes
   * the background. Otherwise background opacity follows selection: 90 when selected and 30 when
   * not, the same 30 that buildItems starts each row with.
   */
  void onRowAction(SelectableRow row, Panel content) {
    if (row.getCommand().getName().equals("details")) {
      row.setSelected(!row.isSelected());
      return;
    }
    if (row.isSelected()) {
      content.getStyle().setBgTransparency(90);
    } else {
      content.getStyle().setBgTransparency(30);
    }
    itemList.repaint();
  }

  /**
   * Turns the toggle on only when every record has an INSTRUCAWARE value that is neither null nor
   * 0. The first record with null or 0 stops the scan and leaves the toggle as built. With an
   * empty record list the flag is never cleared, so the toggle is turned on. The cast assumes the
   * field holds an Integer.
   */
  private void preselectAcknowledge(RecordSet data) {
    boolean checkAcknowledge = true;
    for (Record record : data.records) {
      Integer isAware = (Integer) record.getField("INSTRUCAWARE").getValue();
      if (isAware == null || isAware == 0) {
        checkAcknowledge = false;
        break;
      }
    }

    if (checkAcknowledge) {
      acknowledgeCheck.turnOn();
    }
  }

  /**
   * Returns before adding any row when the input is null or empty, leaving itemPanels and
   * detailPanels as they were. Otherwise the first record alone decides the panel style for the
   * whole set: a non-null IDPRESCRIPNURSE selects nursing panels.
   */
  private void buildItems(RecordSet rs)
  {
    if (rs == null || rs.records.isEmpty()) {
      return;
    }

    boolean nursingPrescription = rs.records.get(0).getField("IDPRESCRIPNURSE").getValue() != null;

    if (nursingPrescription) {
      itemPanels = buildNursingPanels(rs);
    }
    else {
      itemPanels = buildStandardPanels(rs);
    }
    // getComponent(1) relies on both builders adding the data panel as the second child of each
    // item panel.
    detailPanels = null;
    if (itemPanels != null && itemPanels.length > 0) {
      detailPanels = new Panel[itemPanels.length];
      for (int j = 0; j < itemPanels.length; j++) {
        detailPanels[j] = (Panel) itemPanels[j].getComponent(1);
      }
    }
    // The details header is appended after the data panel, so the data panel stays at index 1.
    // When a builder skipped every record, the array is empty and no rows are added.
    for (int j = 0; j < itemPanels.length; j++) {
      Panel content = itemPanels[j];

      SelectableRow row = new SelectableRow();
      row.setOwner(content);
      row.addComponentAt("Center", content);
      row.setUIID("Label");
      row.getStyle().setBgTransparency(0);
      // 30 matches the unselected opacity used by onRowAction.
      content.getStyle().setBgTransparency(30);

      Component details = detailPanels == null || detailPanels.length == 0 ? null : detailPanels[j];
      Button2 items = ComponentFactory.createLabel(true, "Ver detalhes", ColorPalette.colorTeal);
      if (details != null) {
        details.setVisible(false);
        details.setHidden(true, false);
        content.add(createDetailsSection(items));
        // a single item shows its details right away
        if (rs.records.size() == 1) {
          details.setVisible(true);
          details.setHidden(false, false);
          // details was made visible just above, so this branch picks checkedIcon.
          if (details.isVisible())
            items.setIcon(checkedIcon);
          else {
            items.setIcon(uncheckedIcon);
          }
          items.revalidate();
        }
      }
      // The pointer listener receives the same row, label and details panel that onRowPointer
      // takes. The action listener receives the row and content that onRowAction takes.
      row.addPointerListener(FormActionListenerA.create(this, row, items, details));
      row.addActionListener(FormActionListenerB.create(this, row, content));

      this.itemList.add(row);
    }
    this.itemList.repaint();
  }

  /**
   * While the callback's getServerPath() returns true, shows a toast asking the user to wait,
   * calls vibrate(1000) and returns. Any exception from these two calls is dropped, and saveState
   * keeps its value.
   */
  private void onSave()
  {
    // saving is blocked while a synchronization is running
    if (this.dataSource.getServerPath()) {
      try {
        Toast.makeText(IwMobileApp.getInstance().getContext(), "Aguarde o término do sincronismo...", 0).show();
        Application.getInstance().vibrate(1000);
      }
      catch (Exception ignored)
      {
      }
      return;
    }

    // Set before the back command fires, so code reading getSaveState once the form closes sees
    // ENABLED.
    this.saveState = ENABLED;

    // Passing a null event reuses the current form's own back command to leave the screen.
    Application.getInstance().getCurrent().getBackCommand().actionPerformed(null);
  }

  /**
   * Returns exactly two panels, header first and data second, the order that buildStandardPanels
   * and getComponent(1) in buildItems rely on. IDPRESCRIPSCHED must be present, because a null
   * value fails when it is unboxed.
   */
  private ArrayList<Panel> buildMedicationPanels(Record gaRecord)
  {
    ArrayList panelList = new ArrayList();

    long schedIdDrugOrder = ((Long) gaRecord.getField("IDPRESCRIPSCHED").getValue()).longValue();
    // Loads the schedule row itself plus rows whose IDPRESCHEDOWNERMAT equals its id and which are
    // not their own owner, ordered by MEDITEM and then MEDSUBITEM.
    RecordSet rsMats = this.dataSource.query("MCAPPRESCRIPSCHED", null, "IDPRESCRIPSCHED = " + schedIdDrugOrder + " OR (IDPRESCRIPSCHED <> IDPRESCHEDOWNERMAT AND IDPRESCHEDOWNERMAT = " + schedIdDrugOrder + ")", "MEDITEM, MEDSUBITEM");

    String instructions = gaRecord.getField("INSTRUCTIONS").getString();
    String medicationType = gaRecord.getField("MEDICAMENTTYPENAME").getString();
    String frequency = gaRecord.getField("FREQUENCYNAME").getString();
    String via = gaRecord.getField("APPLICTYPEGROUPNAME").getString();

    Border noSpacing = Border.empty();

    Panel mainPanel = new Panel(BoxLayout.vertical());
    Panel dataPanel = new Panel(BoxLayout.vertical());

    Component typeLabel = ComponentFactory.createTitleLabel(true, medicationType, ColorPalette.colorForestGreen, false);
    typeLabel.getStyle().setBorder(Border.compound(noSpacing, noSpacing, noSpacing, noSpacing));
    typeLabel.getStyle().setPaddingUnit((byte) 2);
    typeLabel.getStyle().setPadding(0, 0, 1, 1);
    mainPanel.add(typeLabel);

    // The via and frequency lines are added only when their text is non-empty.
    if (via != null && via.length() > 0) {
      Component viaLabel = ComponentFactory.createLabel(false, "Via de Acesso: " + via, ColorPalette.colorForestGreen);
      viaLabel.getStyle().setPaddingUnit((byte) 2);
      viaLabel.getStyle().setPadding(0, 0, 1, 1);
      viaLabel.getStyle().setAlignment(0);
      mainPanel.add(viaLabel);
    }

    if (frequency != null && frequency.length() > 0) {
      Component freqLabel = ComponentFactory.createLabel(false, "Frequência: " + frequency, ColorPalette.colorForestGreen);
      freqLabel.getStyle().setPaddingUnit((byte) 2);
      freqLabel.getStyle().setPadding(0, 0, 1, 1);
      freqLabel.getStyle().setAlignment(0);
      mainPanel.add(freqLabel);
    }

    // The header row sits over the material rows, with names in the center column and quantities
    // on the east side.
    Component medicineLabel = ComponentFactory.createLabel(true, "Medicamento", Colors.gray);
    medicineLabel.getStyle().setPaddingUnit((byte) 2);
    medicineLabel.getStyle().setPadding(1, 1, 4, 1);

    Component qtyLabel = ComponentFactory.createLabel(true, "Qtde.", Colors.gray);
    qtyLabel.getStyle().setPaddingUnit((byte) 2);
    qtyLabel.getStyle().setPadding(1, 1, 1, 4);

    Panel headerPanel = new Panel(new BorderLayout());
    Panel quantityPanel = new Panel(BoxLayout.vertical());

    headerPanel.addComponentAt("Center", medicineLabel);
    headerPanel.addComponentAt("East", qtyLabel);

    quantityPanel.add(headerPanel);

    int index = 0;
    // index numbers the material rows from 1 in query order.
    for (Record recItem : rsMats.records) {
      index++;
      String materialName = recItem.getField("SCMATERIALNAME").getString();
      String alternateName = recItem.getField("ALTERNATENAME").getString();

      String itemDetail = null;
      // The trailing space is kept. A material "B" with alternate name "A" therefore shows as "A
      // (B)", with two spaces.
      if (alternateName != null) {
        itemDetail = alternateName + " ";
      }

      String unit = recItem.getField("MU").getString();
      recItem.getField("MedItem").getString();
      recItem.getField("MedSubItem").getString();
      Double quantity = (Double) recItem.getField("QUANTITY").getValue();

      // A present unit gets a leading space, so quantity 2 with unit "mg" reads "2 mg". A null
      // unit adds nothing.
      unit = unit == null ? "" : " " + unit;

      String quantityStr = "";
      Integer.toString(index);
      // A null, zero or negative quantity leaves quantityStr empty. Whole values drop the decimal
      // part, so 2.0 becomes "2" while 2.5 stays "2.5". Values beyond int range fail the equality
      // and print through Double.toString, so 3e9 gives "3.0E9".
      if (quantity != null && quantity.doubleValue() > 0.0D) {
        if ((int) quantity.doubleValue() == quantity.doubleValue())
          quantityStr = quantityStr + new Integer(quantity.intValue()).toString();
        else {
          quantityStr = quantityStr + quantity.toString();
        }
      }
      // The display name falls back in this order: alternate name with material name, material
      // name alone, alternate name alone, and finally the schedule's instructions.
      if (materialName != null) {
        if (itemDetail != null)
          materialName = itemDetail + " (" + materialName + ")";
      }
      else if (itemDetail != null) {
        materialName = itemDetail;
      }
      else
      {
        materialName = instructions;
      }

      SpanLabel num = new SpanLabel(Integer.toString(index));
      num.getTextStyle().setFont(Font.create(64, 0, 8));
      num.getTextStyle().setFgColor(Colors.gray);
      num.getTextStyle().setAlignment(0);
      num.getStyle().setPaddingUnit((byte) 2);
      num.getStyle().setPadding(1, 1, 1, 1);

      SpanLabel nameLabel = new SpanLabel(materialName);
      nameLabel.getTextStyle().setFont(Font.create(64, 0, 0));
      nameLabel.getTextStyle().setFgColor(ColorPalette.colorForestGreen);
      nameLabel.getStyle().setPaddingUnit((byte) 2);
      nameLabel.getStyle().setPadding(1, 1, 1, 1);

      Panel nameWithIndex = new Panel(BoxLayout.horizontal());
      nameWithIndex.add(num);
      nameWithIndex.add(nameLabel);

      SpanLabel quantityLabel = new SpanLabel(quantityStr + unit);
      quantityLabel.getTextStyle().setFont(Font.create(64, 0, 0));
      quantityLabel.getTextStyle().setFgColor(ColorPalette.colorForestGreen);
      quantityLabel.getStyle().setPaddingUnit((byte) 2);
      quantityLabel.getStyle().setPadding(1, 1, 1, 1);

      Panel rowPanel = new Panel(new BorderLayout());
      rowPanel.addComponentAt("Center", nameWithIndex);
      rowPanel.addComponentAt("East", quantityLabel);

      quantityPanel.add(rowPanel);
    }

    // The instructions section is appended after all material rows whenever the text is non-null.
    if (instructions != null) {
      Component instructionLabel = ComponentFactory.createLabel(true, "Instruções", Colors.gray);
      instructionLabel.getStyle().setAlignment(4);
      instructionLabel.getStyle().setPaddingUnit((byte) 2);
      instructionLabel.getStyle().setPadding(1, 1, 1, 1);

      SpanLabel instructionDetailLabel = new SpanLabel(instructions);
      instructionDetailLabel.getTextStyle().setFont(Font.create(64, 0, 0));
      instructionDetailLabel.getTextStyle().setFgColor(ColorPalette.colorForestGreen);

      Panel instructionPanel = new Panel(BoxLayout.vertical());

      instructionPanel.add(instructionLabel).add(instructionDetailLabel);

      quantityPanel.add(instructionPanel);
    }

    dataPanel.add(quantityPanel);
    dataPanel.getStyle().setPaddingUnit((byte) 2);
    dataPanel.getStyle().setPadding(1, 1, 1, 1);

    panelList.add(mainPanel);
    panelList.add(dataPanel);

    return panelList;
  }

  /**
   * Builds the header and data panels for medicine types that buildStandardPanels does not send to
   * buildMedicationPanels, returning header first and data second. MEDICAMENTTYPE is unboxed at
   * once, which works because the caller skips null types.
   */
  private ArrayList<Panel> buildOtherItemPanels(Record gaRecord)
  {
    ArrayList panelList = new ArrayList();

    Integer medicineType = (Integer) gaRecord.getField("MEDICAMENTTYPE").getValue();
    String instructions = gaRecord.getField("INSTRUCTIONS").getString();
    String dextroseScheme = gaRecord.getField("DEXTROSCHEMA").getString();

    // prefix shown before the quantity; type 6 keeps the dextrose schema as is
    switch (medicineType.intValue()) {
    case 2:
    case 3:
    case 13:
      dextroseScheme = "administrar "; break;
    case 0:
      dextroseScheme = "administrar "; break;
    case 6:
      break;
    case 9:
      dextroseScheme = instructions; break;
    default:
      dextroseScheme = "";
    }

    String materialName = gaRecord.getField("SCMATERIALNAME").getString();
    String alternateName = gaRecord.getField("ALTERNATENAME").getString();

    String frequency = gaRecord.getField("FREQUENCYNAME").getString();
    String viaDeAcesso = gaRecord.getField("APPLICTYPEGROUPNAME").getString();
    String unit = gaRecord.getField("MU").getString();
    String medItem = gaRecord.getField("MedItem").getString();
    Double quantity = (Double) gaRecord.getField("QUANTITY").getValue();
    String itemDetail = null;
    if (alternateName != null) {
      itemDetail = alternateName + " ";
    }

    // Missing frequency, via and unit become empty strings so the labels below can be built from
    // them. MedItem becomes "Item " plus its value only when present.
    frequency = frequency == null ? "" : frequency;
    viaDeAcesso = viaDeAcesso == null ? "" : viaDeAcesso;
    unit = unit == null ? "" : unit;
    medItem = medItem == null ? "" : "Item " + medItem;

    String quantityStr = "";
    if (quantity != null && quantity.doubleValue() > 0.0D) {
      if ((int) quantity.doubleValue() == quantity.doubleValue())
        quantityStr = quantityStr + new Integer(quantity.intValue()).toString();
      else {
        quantityStr = quantityStr + quantity.toString();
      }
    }
    Border noSpacing = Border.empty();

    Panel mainPanel = new Panel(BoxLayout.vertical());
    Panel dataPanel = new Panel(BoxLayout.vertical());

    boolean showPresentation = false;
    // For types 4, 7, 8 and 10, the medicine type name replaces the material name and is shown
    // with a title label instead of a value label.
    if ((medicineType.intValue() == 4) || (medicineType.intValue() == 7) 
            || (medicineType.intValue() == 8) || (medicineType.intValue() == 10))
    {
      showPresentation = true;
      materialName = gaRecord.getField("MEDICAMENTTYPENAME").getString();
    }

    String displayName;
    // When neither a material name nor an alternate name exists, the instructions become the
    // displayed name.
    if (materialName != null) {
      if (itemDetail != null)
        displayName = itemDetail + " (" + materialName + ")";
      else
        displayName = materialName;
    }
    else if (itemDetail != null) {
      displayName = itemDetail;
    }
    else
    {
      displayName = instructions;
    }

    Component typeLabel;
    if (showPresentation) {
      typeLabel = ComponentFactory.createTitleLabel(true, displayName, ColorPalette.colorForestGreen, false);
    } else {
      typeLabel = ComponentFactory.createValueLabel(true, displayName, ColorPalette.colorForestGreen, false);
    }
    typeLabel.getStyle().setBorder(Border.compound(noSpacing, noSpacing, noSpacing, noSpacing));
    typeLabel.getStyle().setPaddingUnit((byte) 2);
    typeLabel.getStyle().setPadding(0, 0, 1, 1);
    mainPanel.add(typeLabel);

    if (medItem.length() > 0) {
      Component itemLabel = ComponentFactory.createDetailLabel(true, medItem, Colors.gray);
      itemLabel.getStyle().setPaddingUnit((byte) 2);
      itemLabel.getStyle().setPadding(0, 0, 1, 1);
      itemLabel.getStyle().setAlignment(0);
      mainPanel.add(itemLabel);
    }

    // For example, type 0 with quantity 10.0 and unit "ml" gives "administrar 10 ml". Types 6 and
    // 9 never get this line, and a missing unit leaves a trailing space.
    if ((quantityStr.length() > 0) && (medicineType.intValue() != 9) && (medicineType.intValue() != 6))
    {
      Component quantityLabel = ComponentFactory.createValueLabel(false, dextroseScheme + quantityStr + " " + unit, ColorPalette.colorForestGreen, false);

      quantityLabel.getStyle().setBorder(Border.compound(noSpacing, noSpacing, noSpacing, noSpacing));
      quantityLabel.getStyle().setPaddingUnit((byte) 2);
      quantityLabel.getStyle().setPadding(0, 0, 1, 1);
      mainPanel.add(quantityLabel);
    }

    // Type 6 shows its DEXTROSCHEMA text alone, without any quantity.
    if ((medicineType.intValue() == 6) && 
      (dextroseScheme != null)) {
      Component quantityLabel = ComponentFactory.createValueLabel(false, dextroseScheme, ColorPalette.colorForestGreen, false);

      quantityLabel.getStyle().setBorder(Border.compound(noSpacing, noSpacing, noSpacing, noSpacing));
      quantityLabel.getStyle().setPaddingUnit((byte) 2);
      quantityLabel.getStyle().setPadding(0, 0, 1, 1);
      mainPanel.add(quantityLabel);
    }

    // The frequency and via rows are added even when their values are empty.
    Button2 freqLabel = ComponentFactory.createLabel(true, "Frequência: ", Colors.gray);

    Button2 accessLabel = ComponentFactory.createLabel(true, "Via de Acesso: ", Colors.gray);

    Button2 frequencyLabel = ComponentFactory.createLabel(true, frequency, ColorPalette.colorForestGreen);

    Button2 accessTypeLabel = ComponentFactory.createLabel(true, viaDeAcesso, ColorPalette.colorForestGreen);

    Panel freqPanel = new Panel(BoxLayout.horizontal());
    freqPanel.add(freqLabel).add(frequencyLabel);

    Panel itemDetailPanel = new Panel(BoxLayout.horizontal());
    itemDetailPanel.add(accessLabel).add(accessTypeLabel);

    Panel instructionPanel;
    // Instructions get their own section only for types other than 4, and only when a material or
    // alternate name exists. When both names are null, the displayed name already is the
    // instructions text.
    if ((medicineType.intValue() != 4) && (instructions != null) && ((materialName != null) 
            || (itemDetail != null)))
  {
      Component instructionLabel = ComponentFactory.createLabel(true, "Instruções", Colors.gray);
      instructionLabel.getStyle().setAlignment(4);
      instructionLabel.getStyle().setPaddingUnit((byte) 2);
      instructionLabel.getStyle().setPadding(1, 1, 1, 1);

      SpanLabel instructionDetailLabel = new SpanLabel(instructions);
      instructionDetailLabel.getTextStyle().setFont(Font.create(64, 0, 0));
      instructionDetailLabel.getTextStyle().setFgColor(ColorPalette.colorForestGreen);

      instructionPanel = new Panel(BoxLayout.vertical());

      instructionPanel.add(instructionLabel).add(instructionDetailLabel);
    } else {
      instructionPanel = null;
    }

    dataPanel.add(freqPanel);
    dataPanel.add(itemDetailPanel);
    if (instructionPanel != null) {
      dataPanel.add(instructionPanel);
    }

    dataPanel.getStyle().setPaddingUnit((byte) 2);
    dataPanel.getStyle().setPadding(1, 1, 1, 1);

    panelList.add(mainPanel);
    panelList.add(dataPanel);

    return panelList;
  }

  /**
   * Clears itemList, then builds one bordered panel per record with a non-null MEDICAMENTTYPE and
   * skips the others, so the array can be shorter than the record list. Types 1, 2, 3 and 13 go
   * through buildMedicationPanels, which runs one query per item; all other types go through
   * buildOtherItemPanels.
   */
  private Panel[] buildStandardPanels(RecordSet rs)
  {
    int i = 0;
    itemList.removeAll();
    itemList.revalidate();

    ArrayList ctxPanels = new ArrayList();

    for (Iterator iterator = rs.records.iterator(); iterator.hasNext(); ) { Record gaRecord = (Record)iterator.next();

      Integer medicineType = (Integer) gaRecord.getField("MEDICAMENTTYPE").getValue();
      if (medicineType == null)
      {
        continue;
      }

      ArrayList contentPanels = null;
      switch (medicineType.intValue()) {
      default:
        contentPanels = buildOtherItemPanels(gaRecord);
        break;
      case 1:
      case 2:
      case 3:
      case 13:
        contentPanels = buildMedicationPanels(gaRecord);
        break;
      }
      ArrayList mainPanels = contentPanels;

      Panel superPanel = new Panel(BoxLayout.vertical());
      // Child 0 is the header, and child 1 is the data panel that buildItems treats as the
      // collapsible details.
      superPanel.addComponent((Component) mainPanels.get(0));
      superPanel.addComponent((Component) mainPanels.get(1));

      superPanel.getStyle().setBgTransparency(0);

      Stroke defaultBorder = new Stroke(2.0F, 2, 0, 1.0F);

      superPanel.getStyle().setBorder(RoundRectBorder.create().strokeColor(0).strokeOpacity(10).stroke(defaultBorder));

      superPanel.getStyle().setPaddingUnit((byte) 2);
      superPanel.getStyle().setPadding(0, 1, 0, 0);
      superPanel.getStyle().setBgColor(ColorPalette.colorSteelBlue);
      superPanel.getStyle().setFgColor(ColorPalette.colorTeal);

      ctxPanels.add(superPanel);
    }

    // Copies the collected panels in record order into an array sized to the number of records
    // kept.
    Panel[] itens = new Panel[ctxPanels.size()];
    for (Iterator panelIterator = ctxPanels.iterator(); panelIterator.hasNext(); ) { Panel painel = (Panel)panelIterator.next();
      itens[(i++)] = painel; }

    return itens;
  }

  /**
   * Builds one panel per record in record order, so the array length equals the record count.
   * Missing location, frequency, use type and instructions become empty text, while the procedure
   * name is used as read. Only the location line depends on its text being non-empty; frequency,
   * use type and instructions are always shown.
   */
  private Panel[] buildNursingPanels(RecordSet rs) {
    itemList.removeAll();
    itemList.revalidate();

    int i = 0;

    Panel[] itens = new Panel[rs.records.size()];

    for (Iterator iterator = rs.records.iterator(); iterator.hasNext(); ) { Record gaRecord = (Record)iterator.next();

      String nursingProcedureName = gaRecord.getField("SCNURSINGPROCNAME").getString();
      String localName = gaRecord.getField("LOCALNAME").getString();
      String frequencyName = gaRecord.getField("FREQUENCYNAME").getString();
      String useTypeName = gaRecord.getField("USETYPENAME").getString();
      String instructions = gaRecord.getField("INSTRUCTIONS").getString();

      localName = localName == null ? "" : localName;
      frequencyName = frequencyName == null ? "" : frequencyName;
      useTypeName = useTypeName == null ? "" : useTypeName;
      instructions = instructions == null ? "" : instructions;

      Border noSpacing = Border.empty();

      Panel mainPanel = new Panel(BoxLayout.vertical());
      Panel dataPanel = new Panel(BoxLayout.vertical());

      Component nursingProcedureLabel = ComponentFactory.createValueLabel(true, nursingProcedureName, ColorPalette.colorForestGreen, false);
      nursingProcedureLabel.getStyle().setBorder(Border.compound(noSpacing, noSpacing, noSpacing, noSpacing));
      nursingProcedureLabel.getStyle().setPaddingUnit((byte) 2);
      nursingProcedureLabel.getStyle().setPadding(0, 0, 1, 1);
      mainPanel.add(nursingProcedureLabel);

      if (localName.length() > 0) {
        Component locallLabel = ComponentFactory.createLabel(true, "Localização: " + localName, Colors.gray);
        locallLabel.getStyle().setPaddingUnit((byte) 2);
        locallLabel.getStyle().setPadding(0, 0, 1, 1);
        locallLabel.getStyle().setAlignment(0);
        mainPanel.add(locallLabel);
      }

      Button2 freqLabel = ComponentFactory.createLabel(true, "Frequência: ", Colors.gray);

      Button2 useTypeLabel = ComponentFactory.createLabel(true, "Tipo de Uso: ", Colors.gray);

      Component instructionLabel = ComponentFactory.createLabel(true, "Instruções ", Colors.gray);
      instructionLabel.getStyle().setAlignment(4);
      instructionLabel.getStyle().setPaddingUnit((byte) 2);
      instructionLabel.getStyle().setPadding(1, 1, 1, 1);

      Button2 frequencyValueLabel = ComponentFactory.createLabel(true, frequencyName, ColorPalette.colorForestGreen);

      Button2 useTypeValueLabel = ComponentFactory.createLabel(true, useTypeName, ColorPalette.colorForestGreen);

      SpanLabel instructionDetailLabel = new SpanLabel(instructions);
      instructionDetailLabel.getTextStyle().setFont(Font.create(64, 0, 0));
      instructionDetailLabel.getTextStyle().setFgColor(ColorPalette.colorForestGreen);

      Panel frequencyPanel = new Panel(BoxLayout.horizontal());
      frequencyPanel.add(freqLabel).add(frequencyValueLabel);

      Panel useTypePanel = new Panel(BoxLayout.horizontal());
      useTypePanel.add(useTypeLabel).add(useTypeValueLabel);

      Panel instructionPanel = new Panel(BoxLayout.vertical());
      instructionPanel.add(instructionLabel).add(instructionDetailLabel);

      dataPanel.add(frequencyPanel).add(useTypePanel).add(instructionPanel);
      dataPanel.getStyle().setPaddingUnit((byte) 2);
      dataPanel.getStyle().setPadding(1, 1, 1, 1);

      Panel innerPanel = new Panel(BoxLayout.vertical());
      // The header is added at index 0 and the data at index 1, the layout buildItems expects.
      itens[i] = innerPanel;
      innerPanel.addComponent(mainPanel);
      innerPanel.addComponent(dataPanel);
      innerPanel.getStyle().setBgTransparency(0);

      Stroke defaultBorder = new Stroke(2.0F, 2, 0, 1.0F);
      innerPanel.getStyle().setBorder(RoundRectBorder.create().strokeColor(0).strokeOpacity(10).stroke(defaultBorder));
      innerPanel.getStyle().setPaddingUnit((byte) 2);
      innerPanel.getStyle().setPadding(0, 1, 0, 0);
      innerPanel.getStyle().setBgColor(ColorPalette.colorSteelBlue);
      innerPanel.getStyle().setFgColor(ColorPalette.colorTeal);

      i++; }

    return itens;
  }

  /**
   * Styles the details label as collapsed with uncheckedIcon and wraps it in a padded BorderLayout
   * header that becomes the label's owner. buildItems appends the returned header after the data
   * panel.
   */
  private Panel createDetailsSection(Button2 detailsLabel) {
    detailsLabel.setIcon(uncheckedIcon);
    detailsLabel.setTextPosition(1);
    detailsLabel.getStyle().setFont(Font.create(64, 4, 8));
    detailsLabel.getStyle().setPaddingUnit((byte) 2);
    detailsLabel.getStyle().setPadding(0, 0, 0, 3);
    detailsLabel.getStyle().setAlignment(0);

    Panel detailsHeader = BorderLayout.centerEastWest(null, detailsLabel, null);
    detailsHeader.getStyle().setPaddingUnit((byte) 2);
    detailsHeader.getStyle().setPadding(0, 0, 5, 5);
    detailsLabel.setOwner(detailsHeader);

    return detailsHeader;
  }

  /**
   * Builds an icon from one glyph character, using the style returned for the "Button" UIID with
   * both colors set to forest green.
   */
  private Icon createIcon(char c) {
    Style iconStyle = StyleFactory.getInstance().forUiid("Button");
    iconStyle.setBgColor(ColorPalette.colorForestGreen);
    iconStyle.setFgColor(ColorPalette.colorForestGreen);

    iconStyle.setAlignment(4);

    return IconFactory.create(c, iconStyle);
  }

  /**
   * Back sets saveState to NOT_SET before firing the form's back command, so leaving the screen
   * this way always reports NOT_SET.
   */
  private Button createBackButton() {
    StyledButton button = new StyledButton("Voltar");

    Style actionStyle = button.getStyle();
    actionStyle.setBorder(RoundRectBorder.create().strokeColor(0).strokeOpacity(0).stroke(null));
    actionStyle.setBgColor(ColorPalette.colorTeal);
    actionStyle.setFgColor(Colors.white);
    actionStyle.setBgTransparency(200);

    actionStyle.setMarginUnit((byte) 2);
    actionStyle.setMargin(0, 0, 1, 1);

    actionStyle.setPaddingUnit((byte) 2);
    actionStyle.setPadding(1, 1, 1, 1);

    actionStyle.setAlignment(4);

    actionStyle.setFont(Font.create(64, 1, 0));

    button.setVisible(true);
    button.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        saveState = NOT_SET;

        Application.getInstance().getCurrent().getBackCommand().actionPerformed(null);
      }
    });
    return button;
  }

  /**
   * The Save button has the same look as Back and hands each click to onSave, which may refuse
   * while a synchronization runs.
   */
  private Button createSaveButton() {
    StyledButton button = new StyledButton("Salvar");

    Style actionStyle = button.getStyle();
    actionStyle.setBorder(RoundRectBorder.create().strokeColor(0).strokeOpacity(0).stroke(null));
    actionStyle.setBgColor(ColorPalette.colorTeal);
    actionStyle.setFgColor(Colors.white);
    actionStyle.setBgTransparency(200);

    actionStyle.setMarginUnit((byte) 2);
    actionStyle.setMargin(0, 0, 1, 1);

    actionStyle.setPaddingUnit((byte) 2);
    actionStyle.setPadding(1, 1, 1, 1);

    actionStyle.setAlignment(4);

    actionStyle.setFont(Font.create(64, 1, 0));

    button.setVisible(true);
    button.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent aee) {
        onSave();
      }
    });return button;
  }

  /**
   * Fixed declaration text shown above the acknowledge toggle.
   */
  private String getDeclarationText() {
    return "Declaro que li e compreendi estando portanto ciente de todas as instruções relacionadas aos itens da prescrição que estou executando.";
  }

  /**
   * Fixed warning text, shown in red and only when showWarning is ENABLED.
   */
  private String getWarningText() {
    return "Atenção! Medicação de dosagem crítica. Atenção na dosagem prescrita, doses incorretas podem ser letais ao paciente.";
  }
  
  /**
   * Only stores the value. The acknowledge toggle was configured from mode in the constructor and
   * is not updated here.
   */
  public void setMode(int mode) {
    this.mode = mode;
  }

  public int getMode() {
    return this.mode;
  }

  /**
   * Returns ENABLED (1) after a save that passed the synchronization check, and NOT_SET (-1)
   * otherwise.
   */
  public int getSaveState() {
    return this.saveState;
  }
}
