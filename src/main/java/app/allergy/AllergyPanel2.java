/*
 * Swing-like screen that shows and edits one patient's allergy record: a two-way switch, a
 * free-text notes field and a medication list field with a search button. The constructor builds
 * the widgets, lays them out, then reads a separator setting and the patient id, and fetches the
 * patient row asynchronously to fill the fields. The save button writes the three values back as a
 * row update keyed by patient id. On success, state becomes 1 and the saved medication text is
 * exposed to callers through getSavedMedicines.
 */
package app.allergy;

import app.admission.StatusPanel;
import app.pdf.SettingsHandler;
import app.pdf.StyledButton;
import api.DataField;
import api.RecordSet;
import api.Record;
import api.ServiceCallback;
import api.ServiceError;
import api.ServiceException;
import api.Session2;

import com.iw.mobile.IwMobileApp;

import ui.Action;
import ui.Application;
import ui.Font;
import ui.Button;
import ui.Button2;
import ui.Component;
import ui.Dialogs;
import ui.TextArea;
import ui.Icon;
import ui.Panel;
import ui.Screen;

import events.ActionEvent;
import events.ActionListener;

import geometry.Padding;

import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;

import styles.Border;

import widgets.OptionSwitch;

import toast.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Tela de cadastro e consulta de alergias
 *
 */
public class AllergyPanel2 extends StatusPanel {

  private OptionSwitch allergyCheck;
  private TextArea notesField;
  private TextArea medicationField;
  /**
   * Last response map from the service: set by the asynchronous load callback, cleared on load
   * error, and overwritten by the update call in saveAllergies.
   */
  private Map<String, RecordSet> savedMedicines;
  private Panel mainPanel;

  public final int initialState = -1;

  /**
   * Starts at -1 and is set to 1 only after a save succeeds, so callers can tell whether this
   * screen ever saved.
   */
  private int state = initialState;

  private Long patientId = null;
  /**
   * Medication text written by the last successful save, or null if that field was empty;
   * getSavedMedicines returns this, not the savedMedicines map.
   */
  private String response = null;
  /**
   * Delimiter for medication entries, defaulting to a pipe until loadSeparator replaces it.
   */
  String separator = "|";
  Session2 session;

  /**
   * Construtor da tela de registro de alergias
   * 
   * @param session
   * @param title
   */
  public AllergyPanel2(Session2 session, String title) {
    setTitle(title);
    this.session = session;
    // The buttons and toolbar are created before buildLayout because it places these final fields;
    // the data load comes last because its callback writes into widgets that buildLayout creates.
    saveButton = createSaveButton();
    toolbar = new SettingsHandler();
    searchButton = createSearchButton();
    buildLayout();
    loadInitialData();
  }

  /**
   * Carrega os dados iniciais (ID do paciente e alergias)
   */
  private void loadInitialData() {
    try {
      // The order matters: loadAllergyRecord filters on patientId, so the patient id must be known
      // first. If loadPatientId throws, the record load is skipped and only the error dialog
      // appears.
      separator = loadSeparator();
      patientId = loadPatientId(session.getAdmissionId());
      loadAllergyRecord();
    } catch (Exception e) {
      Dialogs.showDialog("Alert", e.getMessage(), "OK", null);
    }
  }

  /**
   * Recupera o separador usado nos medicamentos dos parametros do sistema
   * 
   * @return
   */
  private String loadSeparator() {
    // Looks up the parameter row whose NAME matches this key; queryTable returns null after
    // showing its own dialog if the call fails.
    DataField nameParam = new DataField("NAME", "String", "SCC_MEDICAMENT_SEPARATOR");
    Record paramRecord = new Record();
    paramRecord.addField(nameParam);

    RecordSet rsParams = new RecordSet();
    rsParams.addRecord(paramRecord);

    RecordSet rsResult = queryTable("IFRPARAMETER", rsParams, "ID");
    if ((rsResult != null) && (!rsResult.records.isEmpty())) {
      Record recResult = rsResult.records.get(0);
      return recResult.getField("PARAMVALUE").getString();
    }

    // Used when the query failed or found no row, so openAddMedicine always has a delimiter.
    return "|";
  }

  /**
   * Recupera o ID do paciente
   * 
   * @param admissionId ID da admissão atual
   * @return ID do paciente
   * @throws Exception
   */
  private Long loadPatientId(long admissionId) throws Exception {
    Record filterRecord = new Record();
    filterRecord.addField(new DataField("ID", "Long", Long.valueOf(admissionId)));
    RecordSet filterSet = new RecordSet();
    filterSet.addRecord(filterRecord);

    RecordSet rsInput = new RecordSet();
    Record recInput = new Record();
    recInput.addField(new DataField("NAME", "String", "IDPATIENT"));
    rsInput.addRecord(recInput);

    Map<String, Object> call = new HashMap<String, Object>();
    call.put("TableName", "CapAdmission");
    call.put("rsFilter", filterSet);
    call.put("rsInput", rsInput);
    call.put("OrderBy", "ID");
    call.put("Security", 0);

    // Synchronous call that reads the IDPATIENT column of the admission row with the given ID; an
    // empty result makes get(0) throw, and loadInitialData reports that in a dialog.
    RecordSet rsResult = (RecordSet) session.call("BOGetDpcExec",
        "MtsGetExeDpcTable", "GetRecord", call).get("rsResult");
    return (Long) rsResult.records.get(0).getField("IDPATIENT").getValue();
  }

  /**
   * Mostra tela com lista de medicamentos quando botao de busca eh acionado
   * 
   */
  private void openAddMedicine() {
    try {
      // Captured before the list is shown, so the Back action closes this screen, not the list.
      final Screen current = Application.getInstance().getCurrentScreen();
      final MedicineListPanel list = new MedicineListPanel(session, "Inserir Medicamento");
      ArrayList<String> items = new ArrayList<String>();
      if (medicationField.getText().length() > 0) {
        // StringTokenizer treats each character of separator as a delimiter and skips empty
        // tokens, so "A | B||C" with "|" yields A, B and C after trim.
        StringTokenizer st = new StringTokenizer(medicationField.getText(), separator);
        while (st.hasMoreTokens()) {
          items.add(st.nextToken().trim());
        }
      }
      list.setItems(items);
      list.show();
      final String backTitle = translate("TT_Back");
      list.addAction(new Action(backTitle) {

        @Override
        public void actionPerformed(ActionEvent ae) {
          // Only a real selection replaces the whole medication text; backing out with nothing
          // selected leaves the field unchanged.
          if (list.getSelectionState() != list.NONE_SELECTED) {
            medicationField.setText(list.getSelectedText());
            medicationField.refresh();
          }
          current.close();
        }
      });
    } catch (Exception e) {
      Dialogs.showDialog("Alert", e.getMessage(), "OK", null);
    }
  }

  /**
   * Salva as alergias no servidor
   */
  private void saveAllergies() {
    try {
      RecordSet rsInput = new RecordSet();
      Record record = new Record();
      record.addField(new DataField("ID", "Long", patientId));
      // The switch index is zero-based while the stored classification is one-based, so index 0 is
      // saved as 1; loadAllergyRecord subtracts 1 to reverse this.
      Integer selectedIndex = allergyCheck.getSelectedIndex() + 1;
      record.addField(new DataField("ALLERGYCLASSIF", "Integer", selectedIndex));
      String alergyTxt = null;
      // Empty text is sent as null so the column can be cleared instead of holding an empty
      // string.
      if (notesField.getText().length() > 0) {
        alergyTxt = notesField.getText();
      }
      record.addField(new DataField("ALLERGYNOTES", "String", alergyTxt));

      String medicationTxt = null;
      if (medicationField.getText().length() > 0) {
        medicationTxt = medicationField.getText();
      }
      record.addField(new DataField("ALLERGYMEDICLIST", "String", medicationTxt));

      // Lista das colunas (1, 2, 3) que devem ser gravadas como nulas
      String str_setnull = "|";
      String str_setnull_final = "";
      if (selectedIndex == null) {
        str_setnull = "";
        str_setnull_final = "|1|";
      }

      // With notes empty and medication filled, str_setnull_final becomes "|2|", which asks the
      // service to null column 2.
      if (alergyTxt == null) {
        str_setnull_final += str_setnull + "2|";
      }

      if (medicationTxt == null) {
        str_setnull_final += str_setnull + "3|";
      }

      // The _SETNULL field is added only when at least one column must be nulled.
      if (str_setnull_final.length() > 0) {
        record.addField(new DataField("_SETNULL", "String", str_setnull_final));
      }
      record.addField(new DataField("_NEWROW", "Integer", Integer.valueOf(0)));
      record.addField(new DataField("_KEYNAME", "String", "ID"));
      rsInput.addRecord(record);

      Map<String, Object> call = new HashMap<String, Object>();
      call.put("rsInput", rsInput);
      call.put("TableName", "GlbPatient");

      // Synchronous update of the patient row; any failure skips the success dialog, the response
      // and the state change, and goes to the catch dialog.
      savedMedicines = session.call("BOSetDpcExec", "MtsSetExeDpcTable", "UpdRecord",
          call);
      Dialogs.showDialog("Mensagem", "Operação concluída", "OK", null);
      this.response = medicationTxt;
      setState(1);
    } catch (Exception e) {
      Dialogs.showDialog("Alert", e.getMessage(), "OK", null);
    }

  }

  /**
   * Recupera a entidade do paciente do servidor
   */
  private void loadAllergyRecord() {
    // Builds the same GetRecord request as queryTable but sends it through callAsync, so the
    // fields fill in later from the callback rather than before the constructor returns.
    Record filterRecord = new Record();
    filterRecord.addField(new DataField("ID", "Long", patientId));
    RecordSet filterSet = new RecordSet();
    filterSet.addRecord(filterRecord);
    Map<String, Object> call = new HashMap<String, Object>();
    call.put("TableName", "GlbPatient");
    call.put("rsFilter", filterSet);
    call.put("rsInput", new RecordSet());
    call.put("OrderBy", "ID");
    call.put("Security", 0);
    ServiceCallback callback = new ServiceCallback<Map<String, RecordSet>>() {

      @Override
      public void onError(ServiceError error) {
        Dialogs.showDialog("Alert", error.getMessage(), "OK", null);
        // Clears any earlier response so a failed load leaves no stale map behind.
        savedMedicines = null;
      }

      @Override
      public void onSuccess(Map<String, RecordSet> response) {
        savedMedicines = response;
        if (savedMedicines != null) {
          RecordSet rsResult = (RecordSet) savedMedicines.get("rsResult");
          // With no matching row the widgets keep their defaults: switch on index 0 and empty
          // text.
          if (rsResult.records.size() > 0) {
            Record record = rsResult.records.get(0);
            // A stored 1 selects index 0 and a stored 2 selects index 1; a null classification
            // falls back to index 1, the second label.
            Integer classif = (Integer) record.getField("ALLERGYCLASSIF").getValue();
            if (classif != null)
              allergyCheck.setSelectedIndex(classif.intValue() - 1);
            else
              allergyCheck.setSelectedIndex(1);

            String allergynotes = record.getField("ALLERGYNOTES").getString();
            // Null columns leave the field as it is instead of writing the text "null".
            if (allergynotes != null)
              notesField.setText(allergynotes);
            String medicline = record.getField("ALLERGYMEDICLIST").getString();
            if (medicline != null)
              medicationField.setText(medicline);
            // Asks the parent screen to lay out again so the filled-in text areas resize.
            getParentScreen().revalidate();
          }
        } else {
          try {
            Toast.makeText(IwMobileApp.getInstance().getPayload(), "Nenhum registro retornado",
                0).show();
          } catch (Exception e) {
            // aviso opcional, falha ignorada
          }
        }
      }
    };
    // Realiza a chamada assíncrona
    boolean onLine = session.isOnline();
    // The toast only tells the user whether data comes from the server or a local cache; any error
    // in showing it is swallowed so it cannot stop the request.
    try {
      if (onLine)
        Toast.makeText(IwMobileApp.getInstance().getPayload(), "Buscando Dados Servidor ...",
            1).show();
      else
        Toast.makeText(IwMobileApp.getInstance().getPayload(), "Dados buscados do Cache ...",
            1).show();
    } catch (Exception e) {
      // aviso opcional, falha ignorada
    }

    session.callAsync("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecord", call, callback);
  }

  private final Button searchButton;

  /**
   * Cria o botao de busca
   * 
   * @return
   */
  private Button createSearchButton() {
    // Pressing this button opens the medication picker, seeded with the current entries.
    Icon addIcon = IwMobileApp.getInstance().getResourceFor("iw02-icone-pesquisar-on.png");
    StyledButton addButton = new StyledButton();
    addButton.setIcon(addIcon);
    addButton.setFlat(true);
    addButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ae) {
        openAddMedicine();
      }
    });
    return addButton;
  }

  private final Button saveButton;

  /**
   * Cria o botao de salvar
   * 
   * @return
   */
  private Button createSaveButton() {
    // Pressing this button runs saveAllergies, which performs a blocking service call.
    Icon addIcon = IwMobileApp.getInstance().getResourceFor("iw02-icone-salvar-on.png");
    StyledButton addButton = new StyledButton();
    addButton.setIcon(addIcon);
    addButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ae) {
        saveAllergies();
      }
    });
    return addButton;
  }

  private final SettingsHandler toolbar;

  /**
   * Cria o botao de alergia, utilizando Switch
   * 
   * @return
   */
  private OptionSwitch createAllergyCheck() {
    // Index 0 is the first label, "has allergy", and is the default until a loaded record changes
    // it.
    OptionSwitch check = new OptionSwitch(); 
    check.getStyle().setBorder(Font.createBorder(64, 0, 0));
    check.setLabels("Possui alergia a medicamentos ou alimentos",
        "Não possui alergia a medicamentos ou alimentos");
    check.setSelectedIndex(0);
    return check;
  }

  /**
   * Cria o campo de edicao de medicamentos
   * 
   * @return
   */
  private TextArea createMedicationField() {
    TextArea field = new TextArea();
    field.getAllStyles().setMargin(Border.of(1, 0));
    field.getAllStyles().setBorder(Font.createBorder(64, 0, 0));
    // Gray background and non-selectable text mark this field as filled mainly through the picker,
    // though it can still be edited.
    field.getAllStyles().setBackgroundColor(0xcccccc, true);
    field.setEditable(true);
    field.setSelectable(false);
    field.getAllStyles().setInsets(1, 1, 1, 1);
    return field;
  }

  /**
   * Cria o campo de edicao de alergias
   * 
   * @return
   */
  private TextArea createNotesField() {
    TextArea field = new TextArea();
    field.getAllStyles().setMargin(Border.of(1, 0));
    field.getAllStyles().setBorder(Font.createBorder(64, 0, 0));
    field.setEditable(true);
    field.getAllStyles().setInsets(1, 1, 1, 1);
    return field;
  }

  /**
   * Constroi o layout da tela
   */
  private void buildLayout() {
    allergyCheck = createAllergyCheck();
    notesField = createNotesField();
    medicationField = createMedicationField();

    mainPanel = new Panel(BoxLayout.createDefaultLayout());
    Component label = new Button2("Possui Alergia a Medicamentos");
    label.getStyle().setPadding(5, 5, 5, 5);
    mainPanel.addComponent(label);

    Panel checkPanel = new Panel(new BorderLayout());
    checkPanel.getStyle().setPadding(5, 5, 5, 5);
    checkPanel.add("Center", allergyCheck);
    // Each input panel here is added with visibility set to false, while its heading label stays
    // visible.
    checkPanel.setVisible(false);
    mainPanel.addComponent(checkPanel);

    label = new Button2("Alergias (Descrição)");
    label.getStyle().setPadding(5, 5, 5, 5);
    mainPanel.addComponent(label);

    Panel notesPanel = new Panel(new BorderLayout());
    notesPanel.getStyle().setPadding(5, 5, 5, 5);
    notesPanel.add("Center", notesField);
    notesPanel.setVisible(false);
    mainPanel.addComponent(notesPanel);

    label = new Button2("Alergias (Medicamentos)");
    label.getStyle().setPadding(5, 5, 5, 5);
    mainPanel.addComponent(label);

    Panel medicationPanel = new Panel(new BorderLayout());
    medicationPanel.add("Center", medicationField);
    medicationPanel.add("East", searchButton);
    searchButton.setMargin(new Padding(2, 2));
    medicationPanel.setVisible(false);
    mainPanel.addComponent(medicationPanel);
    mainPanel.setVisible(true);

    saveButton.setEnabled(true);
    toolbar.setEnabled(true);

    Panel buttonPanel = new Panel(new BorderLayout());
    // A one-row grid with four columns gives the single save button a quarter of the centre width.
    Panel pSave = new Panel(new GridLayout(1, 4));
    pSave.addComponent(saveButton);
    buttonPanel.add("Center", pSave);
    buttonPanel.add("East", toolbar);

    setLayout(new BorderLayout());
    add("Center", mainPanel);
    add("South", buttonPanel);
  }

  /**
   * Retorna o estado da tela
   * 
   * @return
   */
  public int getState() {
    // Returns -1 until a save succeeds and 1 after it.
    return state;
  }

  /**
   * Realiza uma consulta em uma tabela do servidor
   * 
   * @param tableName Nome da tabela
   * @param rsFilter Filtros (colunas de pesquisa)
   * @param orderBy Ordenacao da resposta
   * @return
   */
  public RecordSet queryTable(String tableName, RecordSet rsFilter, String orderBy) {

    // Blocking read of the given table, where each record in rsFilter supplies column/value
    // criteria; security is fixed at 0 and no input columns are sent.
    Map<String, Object> call = new HashMap<String, Object>();
    call.put("TableName", tableName);
    call.put("rsFilter", rsFilter);
    call.put("rsInput", new RecordSet());
    call.put("OrderBy", orderBy);
    call.put("Security", 0);

    RecordSet rsResult = null;
    try {
      Map<String, RecordSet> response = session.call("BOGetDpcExec", "MtsGetExeDpcTable",
          "GetRecord", call);
      rsResult = (RecordSet) response.get("rsResult");
    } catch (ServiceException e) {
      // The error is shown to the user and null is returned, so every caller must handle a null
      // result.
      Dialogs.showDialog("Alert", e.getError().getMessage(), "OK", null);
    }
    return rsResult;
  }

  /**
   * Seta o estado da tela
   * 
   * @param state
   */
  public void setState(int state) {
    this.state = state;
  }

  /**
   * Retorna a lista de medicamentos gravada por ultimo
   * 
   * @return
   */
  public String getSavedMedicines() {
    // Holds the medication text from the last successful save, or null if none was saved or the
    // field was empty.
    return response;
  }

  /**
   * Retorna o texto escrito no campo de descricao da alergia
   * 
   * @return
   */
  public String getNotesText() {
    // Returns null for an empty field, matching how saveAllergies sends empty notes.
    if (notesField.getText().length() > 0) {
      return notesField.getText();
    }
    return null;
  }

}
