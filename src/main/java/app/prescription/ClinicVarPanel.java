/*
 * Builds a screen for entering the values of one clinical variable group, tied to an admission and
 * a prescription schedule, and stores the entered values as cache records. The constructor checks
 * access through the Callback repository, loads the group's variables with queryClinicVars, builds
 * a bottom toolbar and then calls buildVariableFields to make one row per variable. Free-value
 * variables get a numeric text field guarded by ValueValidator and by block limits. Variables with
 * a constant get a component built by the repository. The maps valueByAlias and rowByAlias are
 * filled while rows are built, and saveValues walks them to check mandatory entries and assemble
 * the records it hands to repository.saveCache.
 */
package app.prescription;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.Session2;
import app.admission.StatusPanel;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.SettingsHandler;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import db.Database;
import db.Cursor;
import events.ActionEvent;
import events.ActionListener;
import event.FieldListener;
import graphics.Colors;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import toast.Toast;
import styles.Border;
import styles.Style;
import styles.RoundRectBorder;
import styles.StyleFactory;
import ui.Action;
import ui.Application;
import ui.Stroke;
import ui.Font;
import ui.Button2;
import ui.Component;
import ui.TextArea;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import core.ClassRegistry;

public class ClinicVarPanel extends StatusPanel {

  private Panel variablePanel;
  private Action listener;
  private int saved = 0;
  private HashMap cacheMap = null;
  /**
   * Alias to the input component of that row: a TextArea for free values, or a
   * Callback.ConstantValue for constant-backed variables. It stays null when the group has no
   * variables, and saveValues uses that null to report there is nothing to save.
   */
  private HashMap valueByAlias = null;
  /**
   * Alias to the source Record of the row, so saveValues can read its IDs and MANDATORY flag. It
   * is filled in the same loop as valueByAlias, so both maps hold the same keys.
   */
  private HashMap rowByAlias = null;

  Session2 session;
  private Callback repository;

  /**
   * Can be rewritten to -1 by queryClinicVars when it was null, and saveValues writes this field
   * as IDADMISSION.
   */
  private Long admissionId;
  private Long scheduleId;
  private Long groupId;
  private boolean forAdmission;

  /**
   * Result of queryClinicVars. On a query failure it is an empty set, so buildVariableFields then
   * builds no rows.
   */
  private RecordSet clinicVars;

  private Panel centerPanel;
  private Button2 saveButton;
  private Button2 menuButton;
  private Button2 backButton;
  private SettingsHandler settingsModel;
  private Button2 settingsButton;

  public ClinicVarPanel(
      final Session2 session,
      final Long admissionId,
      final Long scheduleId,
      final Long groupId,
      final Callback repository,
      final boolean forAdmission) {

    this.session = session;
    this.repository = repository;
    this.admissionId = admissionId;
    this.scheduleId = scheduleId;
    this.groupId = groupId;
    this.forAdmission = forAdmission;

    // Access is decided before any button exists because the Save button's enabled state is read
    // from accessAllowed a few steps below.
    setAccessAllowed(repository.checkAccess(admissionId, Callback.Operation.ADDCLINICVAR));

    // groupId must be non-null here, since it is unboxed with longValue().
    clinicVars = queryClinicVars(groupId.longValue(), admissionId);

    if (clinicVars != null) {

      if (clinicVars.records.size() > 0) {
      }

    }

    centerPanel = new Panel(BoxLayout.vertical());
    centerPanel.setScrollableY(true);
    centerPanel.setScrollableX(true);

    saveButton = createSaveButton();
    saveButton.setEnabled(accessAllowed);
    menuButton = createMenuButton();
    backButton = createBackButton();

    settingsModel = new SettingsHandler();
    settingsButton = createSettingsButton();

    Panel toolsPanel = new Panel(new BorderLayout());

    // A 1-pixel light-gray line on the top side only, with empty borders on the other three,
    // separates the toolbar from the scrolling variable list.
    Border spTop = Border.line(1, Colors.lightGray);
    Border spAll = Border.empty();

    toolsPanel.getStyle().setBorder(Border.compound(spTop, spAll, spAll, spAll));

    toolsPanel.getStyle().setPaddingUnit((byte)2);
    toolsPanel.getStyle().setPadding(0, 0, 1, 1);

    Panel functionPanel;

    // Admission mode leaves out the Menu button, so the grid needs three columns instead of four
    // to keep the buttons evenly sized.
    if (forAdmission) {
      functionPanel = new Panel(new GridLayout(1, 3));
    }

    else {
      functionPanel = new Panel(new GridLayout(1, 4));
    }

    Style styleBar = functionPanel.getStyle();

    styleBar.setPaddingUnit((byte)2);
    styleBar.setPadding(0, 1, 1, 1);

    if (!forAdmission) {
      functionPanel.add(menuButton);
    }

    functionPanel.add(backButton);
    functionPanel.add(saveButton);
    functionPanel.add(settingsButton);

    toolsPanel.addToRegion("Center", functionPanel);

    setLayout(new BorderLayout());
    addToRegion("Center", centerPanel);
    addToRegion("South", toolsPanel);

    // Must run after centerPanel is created, because it clears and fills that panel.
    buildVariableFields();

  }

  /**
   * Rebuilds the variable list from clinicVars. Each record with a null IDCONSTANT gets an
   * editable numeric TextArea from createValueField; any other record gets the constant component
   * from findConstant. Both kinds go through buildRow and are registered under the record's ALIAS.
   * If two records share an alias, both rows are shown but the maps keep only the later one, so
   * saveValues reads and saves just that one.
   */
  private void buildVariableFields() {

    centerPanel.removeAll();
    centerPanel.revalidate();

    // clinicVars must not be null here. With no records, the maps are left unassigned and the
    // panel stays empty.
    if (!clinicVars.records.isEmpty()) {

      variablePanel = new Panel(BoxLayout.vertical());

      valueByAlias = new HashMap();
      rowByAlias = new HashMap();

      String alias;
      Record record;
      Long id;
      TextArea valueField;
      Panel row;
      Integer mandatory;

      Iterator listIterator = clinicVars.records.iterator();

      while (listIterator.hasNext()) {

        record = (Record) listIterator.next();

        alias = record.getField("ALIAS").asText();
        id = (Long) record.getField("IDCONSTANT").getValue();
        mandatory = (Integer) record.getField("MANDATORY").getValue();

        if (id == null) {

          valueField = createValueField(record);
          row = buildRow(alias, valueField, mandatory);

          valueByAlias.put(alias, valueField);

        }

        else {

          Callback.ConstantValue value = findConstant(record);

          row = buildRow(alias, value, mandatory);

          valueByAlias.put(alias, value);

        }

        variablePanel.add(row);

        rowByAlias.put(alias, record);

      }

      variablePanel.setScrollableX(true);
      variablePanel.setScrollableY(true);

      centerPanel.addComponent(variablePanel);

    }

  }

  /**
   * Collects every entered value into one RecordSet and saves it in a single saveCache call.
   * Nothing is saved if a sync is running, if any mandatory variable is blank, or if any value
   * fails to parse.
   */
  private void saveValues() {

    // While the repository reports it is busy, the user sees a toast and the thread waits one
    // second. The method then returns without saving, so the user has to press Save again.
    if (repository.isBusy()) {

      try {
        Toast.makeText(IwMobileApp.getInstance().getPayload(),
            "Aguarde o término do sincronismo...", 0).show();
        Application.getInstance().sleep(1000); // Aguarda um pouco;
      }

      catch (Exception ex) {
        // ;
      }

      return;

    }

    try {

      String alias;
      String value;
      Integer mandatory;
      Double decimalValue;

      // valueByAlias is null only when buildVariableFields found no records.
      if (valueByAlias == null) {
        MessageBox.show(MessageType.INFORMATION, DialogOptions.OK,
            "Não há dados para apontar.");
        return;
      }

      String notSaved = "";
      RecordSet records = new RecordSet();

      // One timestamp is taken for the whole batch, so every record saved together carries the
      // same EVENTDATE.
      long dateTime = new java.util.Date().getTime();
      // HashMap iteration order is unspecified, so neither the record order nor the order of
      // aliases in the mandatory-field message follows the on-screen row order.
      Set set = valueByAlias.entrySet();
      Iterator it = set.iterator();

      while (it.hasNext()) {

        Map.Entry pair = (Map.Entry)it.next();

        alias = (String) pair.getKey();
        value = "";

        // Free-value rows hold a TextArea whose text is trimmed. Constant rows hold a
        // ConstantValue whose raw value is turned into text. A null in either case leaves value
        // empty.
        if (pair.getValue() instanceof TextArea) {

          TextArea comp = (TextArea) pair.getValue();

          if (comp.getText() != null) {
            value = comp.getText().trim();
          }

        }

        else {

          Callback.ConstantValue comp = (Callback.ConstantValue) pair.getValue();

          if (comp.getValue() != null) {
            value = comp.getValue().getRaw().toString();
          }

        }

        Record record = (Record) rowByAlias.get(alias);

        // A non-empty value must parse as a double. Otherwise Double.valueOf throws, the catch at
        // the end shows the exception message, and no record from this batch is saved.
        if (value.length() > 0) {

          decimalValue = Double.valueOf(value);

          DataField fieldId = new DataField("ID", "Long", null);
          DataField fieldValue = new DataField("VARVALUE", "Double", decimalValue);
          DataField fieldEventDate = new DataField("EVENTDATE", "Long", Long.valueOf(dateTime));

          DataField fieldIdClinicVar = new DataField("IDCLINICVAR", "Long",
              (Long) record.getField("ID").getValue());

          DataField fieldIdClinicVarGrpDet = new DataField("IDCLINICVARGRPDET", "Long",
              (Long) record.getField("IDCLINICVARGRPDET").getValue());

          DataField fieldIdClinicVarGrp = new DataField("IDCLINICVARGRP", "Long", groupId);

          DataField fieldIdSchedule = new DataField("IDPRESCRIPSCHED", "Long", scheduleId);
          DataField fieldAdmissionId = new DataField("IDADMISSION", "Long", admissionId);

          DataField fieldProfessionalId = new DataField("IDPROFESSIONAL", "Long",
              Long.valueOf(session.getProfessionalId()));

          // Sorteia um IDCACHE ainda não usado na tabela de cache;
          Random rand = new Random();
          // Picks a random IDCACHE in the 32-bit signed range. Masking keeps the low 32 bits (0 to
          // 4294967295), and subtracting 2147483648 shifts this down. For example, a masked 0
          // becomes -2147483648 and a masked 4294967295 becomes 2147483647. The loop repeats until
          // the cache table has no row with that number.
          long number = 0;
          boolean loop = true;

          while (loop) {
            number = (long) (rand.nextLong() & 0xffffffffL) - 2147483647 - 1;

            RecordSet r = repository.queryCache("MCAPCLINICVAR", "IDCACHE",
                "IDCACHE = " + number, "IDCACHE");

            if (r.records.isEmpty()) {
              loop = false;
            }

          }

          DataField fieldIdCache = new DataField("IDCACHE", "Long", Long.valueOf(number));

          Record record2 = new Record();

          record2.add(fieldValue);
          record2.add(fieldEventDate);
          record2.add(fieldIdCache);
          record2.add(fieldIdClinicVar);
          record2.add(fieldIdClinicVarGrp);
          record2.add(fieldIdClinicVarGrpDet);
          record2.add(fieldIdSchedule);
          record2.add(fieldAdmissionId);
          record2.add(fieldProfessionalId);

          records.add(record2);

        }

        // Verifica se a variável vazia é obrigatória;

        else {

          // A blank value is only reported when the row's MANDATORY is exactly 1. A null flag or
          // any other number lets a blank row be skipped without a message.
          mandatory = (Integer) record.getField("MANDATORY").getValue();
          alias = record.getField("ALIAS").asText();

          if (mandatory != null && mandatory == 1) {
            notSaved += alias + ", ";
          }

        }

      }

      // A single missing mandatory variable rejects the whole batch, including rows that were
      // filled in.
      if (!notSaved.isEmpty()) {

        // Drops the trailing ", " and ends with a period. For example, "FC, PA, " becomes "FC,
        // PA.".
        notSaved = notSaved.substring(0, notSaved.length() - 2) + ".";

        MessageBox.show(MessageType.ATTENTION, DialogOptions.OK,
            "As seguintes variáveis clínicas obrigatórias não foram preenchidas:\n\n" +
            notSaved + "\n\nAponte essas variáveis e repita a operação.");

        return;

      }

      if (!records.records.isEmpty()) {

        // The same batch is passed as both arguments.
        repository.saveCache(records, records);

        MessageBox.show(MessageType.INFORMATION, DialogOptions.OK,
            "Registro gravado em cache com sucesso.");

        saved = 1;

        // After a successful save the screen leaves through the current form's back action, the
        // same way the Back button does.
        Application.getInstance().getCurrent().getBackAction().actionPerformed(null);

      }

      else {

        MessageBox.show(MessageType.INFORMATION, DialogOptions.OK,
            "Nenhuma variável foi apontada.");

      }

    }

    catch (Exception ex) {

      MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());

    }

  }

  /**
   * Resolves the row's IDCONSTANT to a key through the repository, then asks the repository to
   * build the value component for that key. The component is shown in the row and read by
   * saveValues.
   */
  private Callback.ConstantValue findConstant(Record record) {

    // Obtém o valor da constante usada neste registro;

    Long id = (Long) record.getField("IDCONSTANT").getValue();
    Callback.ConstantKey key = repository.findConstantKey(id);

    return repository.buildConstantValue(key);

  }

  /**
   * Stacks the alias, shown as a borderless bold Button2, above the input component inside a
   * rounded, partly transparent frame. The alias is forest green, or steel blue when mandatory is
   * exactly 1, which marks the variables that saveValues requires.
   */
  private Panel buildRow(
      final String alias,
      final Component component,
      final Integer mandatory) {

    Button2 btnCode = new Button2(alias);
    Style styleBtnCod = btnCode.getStyle();

    styleBtnCod.setBorder(Border.empty());

    styleBtnCod.setMarginUnit((byte)2);
    styleBtnCod.setMargin(1, 0, 3, 0);
    styleBtnCod.setFont(Font.create(64, 1, 0));

    styleBtnCod.setFgColor(ColorPalette.colorForestGreen);

    if (mandatory != null && mandatory == 1) {
      styleBtnCod.setFgColor(ColorPalette.colorSteelBlue);
    }

    // The component is wrapped in a BorderLayout container that takes the "TextField" UIID, so the
    // theme's text-field styling applies around both kinds of input, with its border removed
    // afterwards.
    Component description = BorderLayout.wrap(component, null, null);

    description.setUIID("TextField");

    Style styleValueField = description.getStyle();

    styleValueField.setBorder(Border.empty());

    Panel row = new Panel(BoxLayout.vertical());

    row.addComponent(btnCode);
    row.addComponent(description);

    Style styleRow = row.getStyle();

    Stroke border = new Stroke(2.0F, 2, 0, 1.0F);

    styleRow.setBorder(RoundRectBorder.create().color(0).radius(10).stroke(border));
    styleRow.setMarginUnit((byte)2);
    styleRow.setMargin(0, 0, 2, 2);
    styleRow.setPaddingUnit((byte)2);
    styleRow.setPadding(1, 1, 1, 1);

    styleRow.setBgColor(ColorPalette.colorSteelBlue);
    styleRow.setFgColor(ColorPalette.colorTeal);

    styleRow.setBgTransparency(30);

    return row;

  }

  /**
   * Makes a single-line numeric field for a free-value variable. ValueValidator checks every text
   * change against number format and the record's PRECISION. The focus listener checks the
   * record's block limits.
   */
  private TextArea createValueField(Record record) {

    final String alias = record.getField("ALIAS").asText();
    final Integer precision = (Integer) record.getField("PRECISION").getValue();

    final TextArea field = new TextArea();
    Style style = field.getStyle();

    style.setBorder(Border.empty());

    style.setBgTransparency(0);
    style.setMarginUnit( (byte)2 );

    style.setMargin(1, 1, 1, 1);

    style.setPaddingUnit((byte)2);
    style.setPadding(0, 0, 0, 0);

    style.setFont(Font.create(64, 1, 0));

    style.setBgColor(ColorPalette.colorSteelBlue);
    style.setFgColor(ColorPalette.colorTeal);

    field.setConstraint(5);
    field.setSingleLine(true);

    // precision may be null, and ValueValidator then skips the decimal-places check.
    field.addChangeListener(ValueValidator.create(this, field, precision));

    // Block limits are checked when the user leaves the field. A value under MINBLOCK or over MAXBLOCK
    // clears the field, and the minimum check returns before the maximum is checked.
    field.addValueListener(new FieldListener() {

      @Override
      public void focusGained(Component component) {

        // An empty field skips every limit check, so a blank value passes here and is judged later
        // only by the mandatory rule in saveValues.
        if (field.getText().length() > 0) {

          try {

            double min;
            double max;
            double value;

            // Text that does not parse throws, and the catch below ends the check silently with
            // the text left as it is.
            value = Double.parseDouble(field.getText());

            // MINBLOCK and MAXBLOCK are optional columns. A null value disables that side of the
            // check, and a non-null value must be a Double or the cast throws into the catch.
            if (record.getField("MINBLOCK").getValue() != null) {

              min = (Double) record.getField("MINBLOCK").getValue();

              if (value < min) {

                MessageBox.show(MessageType.INFORMATION, DialogOptions.OK,
                    "O valor apontado em " + alias +
                    " é MENOR do que limite mínimo de bloqueio permitido.");

                field.setText("");

                centerPanel.revalidate();
                return;

              }

            }

            if (record.getField("MAXBLOCK").getValue() != null) {

              max = (Double) record.getField("MAXBLOCK").getValue();

              if (value > max) {

                MessageBox.show(MessageType.INFORMATION, DialogOptions.OK,
                    "O valor apontado em " + alias +
                    " é MAIOR do que limite máximo de bloqueio permitido.");

                field.setText("");

                centerPanel.revalidate();
                return;

              }

            }

            double min2;

            if (record.getField("MINALERT").getValue() != null) {

              min2 = (Double) record.getField("MINALERT").getValue();

            }

            Double max2;

            if (record.getField("MAXALERT").getValue() != null) {

              max2 = (Double) record.getField("MAXALERT").getValue();

            }

          } catch (Exception e) {
            // não faz nada
          }
        }
      }

      @Override
      public void focusLost(Component component) {
        // sem efeito ao entrar;
      }

    });

    return field;

  }

  /////////////////////////////////////////////////////////////////////////////
  // Elementos de Interface;
  /////////////////////////////////////////////////////////////////////////////

  private Button2 createBackButton() {

    // The style from StyleFactory is used only to colour and size the icon. The button's own
    // normal and pressed styles are set separately below, and the same pattern repeats in the
    // other three button builders.
    Style style = StyleFactory.getInstance().getComponentStyle("Button");

    style.setBgColor(ColorPalette.colorForestGreen);
    style.setFgColor(ColorPalette.colorForestGreen);

    style.setAlignment(4);

    char icon_72 = '\ue5c4';

    Icon button_icon = IconFactory.createIcon(icon_72, style).scaled(100);
    Button2 button = new Button2("Voltar", button_icon);

    button.setTextPosition(2);

    Style nfb = button.getNormalStyle();

    nfb.setFont(Font.create(64, 0, 8));
    nfb.setFgColor(ColorPalette.colorForestGreen);
    nfb.setBgColor(Colors.lightGray);

    Style nfbf = button.getPressedStyle();

    nfbf.setFont(Font.create(64, 0, 8));
    nfbf.setFgColor(Colors.lightGray);
    nfbf.setBgColor(Colors.lightGray);

    button.getStyle().setAlignment(4);

    button.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {

        // Back goes through the current form's back action with a null event, so no source is
        // passed on.
        Application.getInstance().getCurrent().getBackAction().actionPerformed(null);

      }
    });

    return button;

  }

  private Button2 createMenuButton() {

    Style style = StyleFactory.getInstance().getComponentStyle("Button");

    style.setBgColor(ColorPalette.colorForestGreen);
    style.setFgColor(ColorPalette.colorForestGreen);

    style.setAlignment(4);

    char icon_72 = '\ue88a';

    Icon button_icon = IconFactory.createIcon(icon_72, style).scaled(100);
    Button2 button = new Button2("Menu", button_icon);

    button.setTextPosition(2);

    Style nfb = button.getNormalStyle();

    nfb.setFont(Font.create(64, 0, 8));
    nfb.setFgColor(ColorPalette.colorForestGreen);
    nfb.setBgColor(Colors.lightGray);

    Style nfbf = button.getPressedStyle();

    nfbf.setFont(Font.create(64, 0, 8));
    nfbf.setFgColor(Colors.lightGray);
    nfbf.setBgColor(Colors.lightGray);

    button.getStyle().setAlignment(4);

    button.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        // setListener must have been called before Menu is pressed, because listener is not
        // assigned anywhere else. Menu exists only when forAdmission is false.
        listener.actionPerformed(null);
      }
    });

    return button;

  }

  private Button2 createSaveButton() {

    Style style = StyleFactory.getInstance().getComponentStyle("Button");

    style.setBgColor(ColorPalette.colorForestGreen);
    style.setFgColor(ColorPalette.colorForestGreen);

    style.setAlignment(4);

    char icon_72 = '\ue161';

    Icon button_icon = IconFactory.createIcon(icon_72, style).scaled(100);
    Button2 button = new Button2("Salvar", button_icon);

    button.setTextPosition(2);

    Style nfb = button.getNormalStyle();

    nfb.setFont(Font.create(64, 0, 8));
    nfb.setFgColor(ColorPalette.colorForestGreen);
    nfb.setBgColor(Colors.lightGray);

    Style nfbf = button.getPressedStyle();

    nfbf.setFont(Font.create(64, 0, 8));
    nfbf.setFgColor(Colors.lightGray);
    nfbf.setBgColor(Colors.lightGray);

    button.getStyle().setAlignment(4);

    button.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        saveValues();
      }
    });

    return button;

  }

  private Button2 createSettingsButton() {

    Style style = StyleFactory.getInstance().getComponentStyle("Button");

    style.setBgColor(ColorPalette.colorForestGreen);
    style.setFgColor(ColorPalette.colorForestGreen);

    style.setAlignment(4);

    char icon_72 = '\ue8b8';

    Icon button_icon = IconFactory.createIcon(icon_72, style).scaled(100);
    Button2 button = new Button2("Ajustes", button_icon);

    button.setTextPosition(2);

    Style nfb = button.getNormalStyle();

    nfb.setFont(Font.create(64, 0, 8));
    nfb.setFgColor(ColorPalette.colorForestGreen);
    nfb.setBgColor(Colors.lightGray);

    Style nfbf = button.getPressedStyle();

    nfbf.setFont(Font.create(64, 0, 8));
    nfbf.setFgColor(Colors.lightGray);
    nfbf.setBgColor(Colors.lightGray);

    button.getStyle().setAlignment(4);

    button.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        // Passes the click event on to the action that SettingsHandler supplies.
        settingsModel.getAction().actionPerformed(event);
      }
    });

    return button;

  }

  /////////////////////////////////////////////////////////////////////////////
  // Worker;
  /////////////////////////////////////////////////////////////////////////////

  private RecordSet queryClinicVars(long idGroup, Long idAdmission) {

    // Obtém as variáveis clínicas do grupo, com os limites de alerta da admissão, caso houver;

    Database mainConn = null;
    // Starts as an empty set, so a failed query still returns a usable RecordSet rather than null.
    RecordSet records = new RecordSet();

    try {

      // The connection name comes from the repository for the session's database id, so each
      // session reads its own database.
      mainConn = Application.getInstance().openDatabase(
          repository.getConnectionName(session.getDbId()));

      // A null admission becomes -1 on the field. saveValues later writes this field as
      // IDADMISSION.
      admissionId = (admissionId != null ? admissionId : -1L);

      // Loads every variable of the group in B.SEQ order, which sets the row order on screen. The
      // LEFT JOIN keeps variables that have no admission-specific row, and COALESCE prefers the
      // admission's alert limits over the variable's defaults. VARVALUE is always NULL here, and
      // the group and admission ids are put into the SQL text.
      Cursor query = mainConn.query(
          "SELECT " +
          "NULL AS VARVALUE, " +
          "A.ID, " +
          "A.NAME, " +
          "A.ALIAS, " +
          "A.DESCRIPTION, " +
          "A.MINBLOCK, " +
          "A.MAXBLOCK, " +
          "A.MU, " +
          "A.PRECISION, " +
          "A.IDCONSTANT, " +
          "B.ID AS IDCLINICVARGRPDET, " +
          "B.SEQ, " +
          "B.MANDATORY, " +
          "C.NAME AS GROUPNAME, " +
          "C.ID AS IDCLINICVARGRP, " +
          "COALESCE(D.MINALERT, A.MINALERT) AS MINALERT, " +
          "COALESCE(D.MAXALERT, A.MAXALERT) AS MAXALERT " +
          "FROM MGLBCLINICVAR A " +
          "INNER JOIN MGLBCLINICVARGRPDET B ON (B.IDCLINICVAR = A.ID) " +
          "INNER JOIN MGLBCLINICVARGRP C ON (B.IDCLINICVARGRP = C.ID) " +
          "LEFT JOIN MGLBCLINICVARPAT D ON (D.IDCLINICVAR = A.ID AND D.IDADMISSION = " +
          idAdmission + ") " +
          "WHERE C.ID = " + idGroup + " " +
          "ORDER BY B.SEQ");

      records = repository.toRecordSet(query);

    } catch (Exception ex) {

      // Failures are only logged, and the method falls through to return the empty set.
      repository.logError("#rdfc Falha ao obter dados do cache [" + ex.getMessage() + "]");

    } finally {

      try {

        if (mainConn != null) {
          // Closing happens in finally, so the connection is released whether or not the query
          // succeeded. Errors while closing are ignored.
          ClassRegistry.close(mainConn);
        }

      } catch (Exception e) {
        //
      }

    }

    return records;

  }

  /////////////////////////////////////////////////////////////////////////////
  // Workers;
  /////////////////////////////////////////////////////////////////////////////

  final boolean isNumeric(final String value) {

    // Null or empty text counts as numeric, so a user can clear the field and ValueValidator
    // stores "" as the last valid value. Anything Double.parseDouble accepts, such as "1e3", also
    // counts.
    if (value == null) {
      return true;
    }

    if (value.length() == 0) {
      return true;
    }

    try

      {
      Double.parseDouble(value);
      return true;
      }

    catch (java.lang.Exception e)

      {
      return false;
      }

    }

  /////////////////////////////////////////////////////////////////////////////
  // Listeners;
  /////////////////////////////////////////////////////////////////////////////

  public void setListener(Action listener) {
    // Stores the action that the Menu button runs.
    this.listener = listener;
  }

  /** Without access to the admission (not one of the shift's) the values are shown only. */
  private boolean accessAllowed = true;

  /**
   * Field initialisers run before the constructor body, so the true default is set first and this
   * call from the constructor replaces it.
   */
  private void setAccessAllowed(boolean accessAllowed) {
    this.accessAllowed = accessAllowed;
  }

}
