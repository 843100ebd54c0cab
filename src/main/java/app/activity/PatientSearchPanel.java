/*
 * Searches patient admissions by partial name and facility, then lets the user act on one result.
 * The name field's action, or a facility change, runs searchAction, which builds a one-record
 * filter and hands it to loadAdmissions. loadAdmissions calls the GetAdmission service, and
 * showResults with buildResultRows turns each returned record into a selectable card with a hidden
 * details section. rowRecords maps each card widget to its record, so getSelectedRow can return
 * the record behind the selected card. The bottom buttons work on that record: they return with a
 * selection, edit the patient, copy the admission under a new contract, or open a new-patient
 * form.
 */
package app.activity;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * onListChanged is called with a changed list and acts only when that list is the facility field's
 * own list.
 */
public class PatientSearchPanel extends app.admission.StatusPanel
implements app.pdf.ListChangeListener {
  /**
   * Center area of the screen. It holds either the single empty-state placeholder (BorderLayout)
   * or one SelectableRow per result (BoxLayout). getSelectedRow and deselectOthers find the rows
   * by scanning its children.
   */
  ui.Panel resultsPanel;
  
  /**
   * Cards from the last buildResultRows call, in the same order as the result rows, so card i
   * belongs to record i.
   */
  ui.Panel[] resultPanels;
  
  /**
   * For each card in resultPanels, its second child (the q panel built in buildResultRows), at the
   * same index. It stays null until a search returns rows.
   */
  ui.Panel[] detailPanels;
  
  /**
   * Builds the facility list field and the name input field in the constructor.
   */
  private app.model.DialogFactory formBuilder = new app.model.DialogFactory();
  
  /**
   * RecordSet from the most recent GetAdmission call. A null or empty set is shown as the
   * placeholder plus a toast.
   */
  private api.RecordSet lastResult = null;
  
  public final int idleState = 0;
  
  public final int activeState = 1;
  
  /**
   * Starts at idleState and only the select button sets it to activeState, just before leaving the
   * screen. Reading getActionFlag afterwards therefore tells a selection apart from plain back
   * navigation.
   */
  private int actionFlag = idleState;
  
  /**
   * Runs when the name field's action fires, and from onListChanged with a null event. The event
   * is never read, so a null event is fine.
   */
  ui.Action searchAction = new ui.Action("searchCmd_PatientName") {
      @Override
      public void actionPerformed(events.ActionEvent ae) {
        try {
          // An empty name stops here with an information message, and no request is sent.
          if (PatientSearchPanel.this.nameField.getText().isEmpty()) {
            app.model.MessageBox.showMessage(
                app.model.MessageType.INFORMATION, 
                app.model.DialogOptions.OK, 
                "Preencha o campo 'Nome' parcialmente para pesquisar.");
            return;
          } 
          api.RecordSet filter = new api.RecordSet();
          api.Record record = new api.Record();
          String name = PatientSearchPanel.this.nameField.getText();
          // Wraps the text in % on both sides for partial matching. "ana" becomes "%ana%", and
          // "%ana" or "ana%" also end as "%ana%", because an existing wildcard is not doubled.
          if (!name.startsWith("%"))
            name = "%" + name; 
          if (!name.endsWith("%"))
            name = name + "%"; 
          record.addField(new api.DataField("PatientName", "String", name));
          // The facility filter comes from the list field's current value, so both fields narrow
          // the same search.
          record.addField(new api.DataField("IDHealthProvider", "Long", PatientSearchPanel.this.facilityField.getValue()));
          record.addField(new api.DataField("Full", "Integer", Integer.valueOf(1)));
          filter.addRecord(record);
          // loadAdmissions catches and reports its own service errors. This catch covers failures
          // while reading the fields or building the filter.
          PatientSearchPanel.this.loadAdmissions(filter);
        } catch (Exception ex) {
          app.model.MessageBox.showMessage(
              app.model.MessageType.ERROR, 
              app.model.DialogOptions.OK, 
              "Falha ao pesquisar pacientes.\n[" + ex.getMessage() + "]");
        } 
      }
    };
  
  /**
   * Both toggle icons are built in field initializers, which run before the constructor body. They
   * already exist when the rows and the details toggles are created.
   */
  ui.Icon collapsedIcon = createIconButton('\ue315');
  
  ui.Icon expandedIcon = createIconButton('\ue313');
  
  /**
   * Shared by every execute call in this class and by the status-text lookup in buildResultRows.
   */
  api.Session2 dataService;
  
  private ui.Button2 selectButton;
  
  private ui.Button2 newAdmissionButton;
  
  private ui.Button2 newPatientButton;
  
  private ui.Button2 editPatientButton;
  
  private ui.Button2 settingsButton;
  
  /**
   * Contract id to name, loaded lazily by openContractDialog. An empty or null map is reloaded on
   * the next attempt.
   */
  private LinkedHashMap contracts;
  
  /**
   * Key is the SelectableRow wrapper, value is its api.Record. loadAdmissions clears it before
   * each search and showResults fills it, so records from an older search never stay selectable.
   */
  private LinkedHashMap rowRecords = new LinkedHashMap();
  
  private ui.Panel searchPanel;
  
  /**
   * Facility id to name, kept in the order the professional's facility rows came in, because it is
   * a LinkedHashMap.
   */
  private LinkedHashMap facilities;
  
  private app.model.DialogFactory.ListDialog facilityField;
  
  private app.model.DialogFactory.InputDialog nameField;
  
  /**
   * Its command runs when the settings button is pressed.
   */
  private app.pdf.SettingsHandler settingsHandler;
  
  public PatientSearchPanel(String title) {
    super();
    setTitle(title);
    this.dataService = new api.Session2(-1L, "");
    this.selectButton = createSelectButton();
    this.newAdmissionButton = createNewAdmissionButton();
    this.newPatientButton = createNewPatientButton();
    this.editPatientButton = createEditButton();
    this.settingsButton = createSettingsButton();
    this.settingsHandler = new app.pdf.SettingsHandler();
    // The facilities must be loaded before the list field is built, because the map is passed into
    // createListDialogWithFlags.
    this.facilities = loadFacilities();
    this.facilityField = this.formBuilder.createListDialogWithFlags(
        "Filial / Servi\u00e7o", this.facilities, true, true);
    this.facilityField.setOption(true);
    this.facilityField.addItem(this);
    // Binding searchAction to the name field makes its action run the search directly.
    this.nameField = this.formBuilder.createInputDialogWithAction(
        "Nome", true, true, 
        false, this.searchAction);
    this.searchPanel = new ui.Panel(layouts.BoxLayout.createLayout());
    this.searchPanel.setScrollable(true);
    this.searchPanel.add(this.facilityField);
    this.searchPanel.add(this.nameField);
    styles.Style panelStyle = this.searchPanel.getStyle();
    panelStyle.setInsetUnit((byte)2);
    panelStyle.setInsets(1, 2, 3, 3);
    styles.Border spacingTop = styles.Border.createLine(1, graphics.Colors.lightGray);
    styles.Border spacingNone = styles.Border.createEmpty();
    panelStyle.setSpacing(styles.Border.createCompound(spacingNone, spacingTop, spacingNone, spacingNone));
    this.resultsPanel = new ui.Panel(layouts.BoxLayout.createLayout());
    this.resultsPanel.setScrollable(true);
    this.resultsPanel.getStyle().setInsetUnit((byte)2);
    this.resultsPanel.getStyle().setInsets(0, 0, 1, 1);
    // Fills the results area with the placeholder, so the center is not blank before the first
    // search.
    showEmptyResults();
    // One row with four columns, one cell for each button added below.
    ui.Panel buttonPanel = new ui.Panel(new layouts.GridLayout(1, 4));
    styles.Style buttonPanelStyle = buttonPanel.getStyle();
    buttonPanelStyle.setInsetUnit((byte)2);
    buttonPanelStyle.setInsets(1, 1, 1, 1);
    buttonPanel.add(this.selectButton);
    buttonPanel.add(this.newAdmissionButton);
    buttonPanel.add(this.newPatientButton);
    buttonPanel.add(this.editPatientButton);
    ui.Panel buttonWrapper = new ui.Panel(new layouts.BorderLayout());
    styles.Border outerSpacing = styles.Border.createLine(1, graphics.Colors.lightGray);
    styles.Border innerSpacing = styles.Border.createEmpty();
    buttonWrapper.getStyle().setSpacing(styles.Border.createCompound(outerSpacing, innerSpacing, innerSpacing, innerSpacing));
    buttonWrapper.getStyle().setInsetUnit((byte)2);
    buttonWrapper.getStyle().setInsets(0, 0, 1, 1);
    buttonWrapper.addWithConstraint("Center", buttonPanel);
    // Search fields go in North, results fill the Center, and the button bar sits in South.
    this.setLayout(new layouts.BorderLayout());
    addWithConstraint("North", this.searchPanel);
    addWithConstraint("Center", this.resultsPanel);
    addWithConstraint("South", buttonWrapper);
  }
  
  /**
   * Builds the select button. The edit, new-admission and new-patient buttons follow the same
   * styling pattern with a different icon, label and handler.
   */
  private ui.Button2 createSelectButton() {
    styles.Style iconStyle = styles.StyleFactory.getDefault().getComponentStyle("Button");
    iconStyle.setBackgroundColor(com.iw.mobile.ColorPalette.colorForestGreen);
    iconStyle.setForegroundColor(com.iw.mobile.ColorPalette.colorForestGreen);
    iconStyle.setAlignment(4);
    ui.Icon icon = ui.IconFactory.createIcon('\ue92d', iconStyle)
        .resize(100);
    final ui.Button2 button = new ui.Button2("Selecionar", icon);
    button.setTextPosition(2);
    button.getStyle().setAlignment(4);
    styles.Style normalStyle = button.getNormalStyle();
    normalStyle.setFont(ui.Font.createFont(64, 0, 8));
    normalStyle.setForegroundColor(com.iw.mobile.ColorPalette.colorForestGreen);
    normalStyle.setBackgroundColor(graphics.Colors.white);
    styles.Style focusStyle = button.getFocusedStyle();
    focusStyle.setFont(ui.Font.createFont(64, 0, 8));
    focusStyle.setForegroundColor(graphics.Colors.lightGray);
    focusStyle.setBackgroundColor(graphics.Colors.lightGray);
    styles.Style pressedStyle = button.getPressedStyle();
    pressedStyle.setFont(ui.Font.createFont(64, 0, 8));
    pressedStyle.setForegroundColor(graphics.Colors.lightGray);
    pressedStyle.setBackgroundColor(graphics.Colors.lightGray);
    button.getStyle().setInsetUnit((byte)2);
    button.getStyle().setInsets(0, 0, 0, 1);
    button.getStyle().setAlignment(4);
    button.addActionListener(new events.ActionListener() {
          @Override
          public void actionPerformed(events.ActionEvent ae) {
            // A selected row is required. Otherwise only an information message is shown.
            if (PatientSearchPanel.this.getSelectedRow() == null) {
              app.model.MessageBox.showMessage(
                  app.model.MessageType.INFORMATION, 
                  app.model.DialogOptions.OK, 
                  "Nenhum paciente selecionado.");
            } else {
              // The flag is set before the back command fires, so it already reads activeState
              // once the previous screen takes over.
              PatientSearchPanel.this.actionFlag = PatientSearchPanel.this.activeState;
              // Leaves the screen by calling the current screen's back command directly with a
              // null event.
              ui.Application.getApplication()
                .getCurrentScreen()
                .getBackCommand()
                .actionPerformed((events.ActionEvent)null);
            } 
          }
        });
    return button;
  }
  
  private ui.Button2 createSettingsButton() {
    styles.Style iconStyle = styles.StyleFactory.getDefault().getComponentStyle("Button");
    iconStyle.setBackgroundColor(com.iw.mobile.ColorPalette.colorForestGreen);
    iconStyle.setForegroundColor(com.iw.mobile.ColorPalette.colorForestGreen);
    iconStyle.setAlignment(4);
    ui.Icon icon = ui.IconFactory.createIcon('\ue8b8', iconStyle)
      .resize(100);
    final ui.Button2 button = new ui.Button2("Ajustes", icon);
    button.setTextPosition(2);
    styles.Style normalStyle = button.getNormalStyle();
    normalStyle.setFont(ui.Font.createFont(64, 0, 8));
    normalStyle.setForegroundColor(com.iw.mobile.ColorPalette.colorForestGreen);
    normalStyle.setBackgroundColor(graphics.Colors.lightGray);
    styles.Style focusStyle = button.getFocusedStyle();
    focusStyle.setFont(ui.Font.createFont(64, 0, 8));
    focusStyle.setForegroundColor(graphics.Colors.lightGray);
    focusStyle.setBackgroundColor(graphics.Colors.lightGray);
    button.getStyle().setAlignment(4);
    button.addActionListener(new events.ActionListener() {
          @Override
          public void actionPerformed(events.ActionEvent ae) {
            // Forwards the button's own event to the settings handler's command.
            PatientSearchPanel.this.settingsHandler.getCommand().actionPerformed(ae);
          }
        });
    return button;
  }
  
  private void editSelectedPatient() {
    // Nothing selected gives an information message and no form is opened.
    api.Record record = getSelectedRow();
    if (record == null) {
      app.model.MessageBox.showMessage(app.model.MessageType.INFORMATION, app.model.DialogOptions.OK, "Selecione um paciente para editar ...");
    } else {
      Integer status = (Integer)record.getField("Status").value();
      // Only records with Status 0 can be edited. Any other status gets an information message
      // instead of the form.
      if (status.intValue() != 0) {
        app.model.MessageBox.showMessage(app.model.MessageType.INFORMATION, app.model.DialogOptions.OK, "\u00c9 permitido somente editar pacientes em avalia\u00e7\u00e3o ...");
      } else {
        // The current screen is captured before the form is shown, so the form's back action
        // returns to this screen with a transition.
        final ui.Screen screen = ui.Application.getApplication().getCurrentScreen();
        // Fetches the selected record again and passes false, where openNewPatientDialog passes
        // true for the same parameter.
        final PatientForm fic = new PatientForm("Editar Paciente", getSelectedRow(), false);
        String dsc = translate("TT_Back");
        fic.setBackCommand(new ui.Action(dsc) {
              @Override
              public void actionPerformed(events.ActionEvent ae) {
                screen.setTransitionOut(config.CommonTransitions.createTransition());
                screen.showBack();
              }
            });
        fic.show();
      } 
    } 
  }
  
  /**
   * Asks the GetRecordSql service for contracts, filtered by the active professional's id, and
   * returns an id-to-ContractName map. A null or empty result gives an empty map. Exceptions are
   * not caught here and reach openContractDialog's handler.
   */
  private LinkedHashMap loadContracts() throws Exception {
    LinkedHashMap list = new LinkedHashMap();
    long professionalId = com.iw.mobile.IwMobileApp.getInstance()
      .getActiveService()
      .getContext()
      .getProfessional()
      .getId();
    api.RecordSet rs = new api.RecordSet();
    api.DataField field = new api.DataField("IDPROFESSIONAL", "Long", Long.valueOf(professionalId));
    api.Record record = new api.Record();
    record.addField(field);
    rs.addRecord(record);
    java.util.Map params = new HashMap();
    params.put("ID", Long.valueOf(0L));
    params.put("FormID", Long.valueOf(172L));
    params.put("KeyIndex", Integer.valueOf(-481));
    params.put("rsFilter", rs);
    params.put("rsInput", new api.RecordSet());
    java.util.Map result = this.dataService.execute("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecordSql", params);
    // rs is reused to hold the service result instead of the filter.
    rs = (api.RecordSet)result.get("rsResult");
    if (rs != null && 
      !rs.rows.isEmpty()) {
      java.util.Iterator iterator = rs.rows.iterator();
      while (iterator.hasNext()) {
        api.Record rec = (api.Record)iterator.next();
        // With a duplicate ID the later name replaces the earlier one, but the entry keeps its
        // first position, because LinkedHashMap keeps insertion order when a key is put again.
        list.put((Long)rec.getField("ID").value(), rec
            .getField("ContractName").asString());
      } 
    } 
    return list;
  }
  
  private LinkedHashMap loadFacilities() {
    // This call sits outside both try blocks, so a failure here reaches the constructor.
    api.RecordSet rs = com.iw.mobile.IwMobileApp.getInstance()
      .getActiveService()
      .getContext()
      .getProfessional()
      .getFacilities();
    LinkedHashMap list = new LinkedHashMap();
    // An error while reading rows shows a message and returns whatever entries were added so far.
    // The outer catch also drops any Throwable raised while showing that message.
    try {
      try {
        // A null or empty facility set gives an empty map, so the list field is built with no
        // options.
        if (rs != null) {
          if (rs.rows.size() > 0)
            for (api.Record rec : rs.rows)
              list.put((Long)rec.getField("ID").value(), rec
                  .getField("Name").asString()); 
        } 
      } catch (Exception ex) {
        app.model.MessageBox.showMessage(app.model.MessageType.ERROR, app.model.DialogOptions.OK, ex.getMessage());
      } 
    } catch (Throwable ignored) {
    } 
    return list;
  }
  
  /**
   * Sends an UpdAdmission request that copies the selected admission (IDAdmissionCopyFrom) under
   * the chosen contract. It carries over provider, department, route and type. On success it
   * confirms and leaves the screen with actionFlag left unchanged.
   */
  private void changeContract(Long idContract) {
    try {
      // The caller only gets here after a row was selected, because openContractDialog is reached
      // from the new-admission button's selection check.
      api.Record rseRec = getSelectedRow();
      api.Record rec = new api.Record();
      api.DataField field = null;
      field = new api.DataField("IDContract", "Long", idContract);
      rec.addField(new api.DataField("IDAdmissionCopyFrom", "Long", (Long)rseRec
          .getField("ID").value()));
      rec.addField(field);
      rec.addField(new api.DataField("IDHealthProvDep", "Long", (Long)rseRec
            .getField("IDHealthProvDep").value()));
      rec.addField(new api.DataField("IDHealthProvider", "Long", (Long)rseRec
            .getField("IDHealthProvider").value()));
      rec.addField(new api.DataField("IDDepartment", "Long", (Long)rseRec
            .getField("IDDepartment").value()));
      rec.addField(new api.DataField("DeliveryRoute", "Integer", (Integer)rseRec
            .getField("DeliveryRoute").value()));
      rec.addField(new api.DataField("AdmissionType", "Integer", (Integer)rseRec
            .getField("AdmissionType").value()));
      api.RecordSet rs = new api.RecordSet();
      rs.addRecord(rec);
      java.util.Map params = new HashMap();
      params.put("rsAdmission", rs);
      params.put("rsPerson", new api.RecordSet());
      java.util.Map result = this.dataService.execute("BOSetCapExec", "MtsSetExeCareProgram", "UpdAdmission", params);
      rs = (api.RecordSet)result.get("rsResult");
      // The service reports failure through an Error field on the first result row. In that case
      // the message is shown and the screen stays open.
      if (rs != null && !rs.rows.isEmpty() && rs.rows.get(0).getField("Error") != null) {
        app.model.MessageBox.showMessage(app.model.MessageType.ERROR, app.model.DialogOptions.OK, "Erro ao gerar novo atendimento.\n\n" + rs.rows
            .get(0).getField("Error").asString());
        return;
      } 
      app.model.MessageBox.showMessage(app.model.MessageType.INFORMATION, app.model.DialogOptions.OK, "Registro gravado com sucesso.");
      // Leaves through the back command, like the select button, but without setting actionFlag to
      // activeState.
      ui.Application.getApplication().getCurrentScreen().getBackCommand().actionPerformed((events.ActionEvent)null);
    } catch (Exception ex) {
      app.model.MessageBox.showMessage(app.model.MessageType.ERROR, app.model.DialogOptions.OK, "Erro ao gerar novo atendimento.\n\n" + ex
          .getMessage());
    } 
  }
  
  private void openNewPatientDialog() {
    final ui.Screen screen = ui.Application.getApplication().getCurrentScreen();
    // The selected record, or null when nothing is selected, is passed to the form, so a new
    // patient can be opened without any selection.
    api.Record record = getSelectedRow();
    final PatientForm fic = new PatientForm("Novo Paciente", record, true);
    String dsc = translate("TT_Back");
    fic.setBackCommand(new ui.Action(dsc) {
          @Override
          public void actionPerformed(events.ActionEvent ae) {
            screen.setTransitionOut(config.CommonTransitions.createTransition());
            screen.showBack();
          }
        });
    fic.show();
  }
  
  /**
   * Dims every other result row by setting transparency 30 on its Panel children. With rows A, B
   * and C and B selected, the panels in A and C become 30 and B is left for onRowSelectionChanged
   * to set.
   */
  final void deselectOthers(widgets.SelectableRow selectedRow) {
    for (int i = 0; i < this.resultsPanel.getComponentCount(); i++) {
      ui.Component component = this.resultsPanel.getComponentAt(i);
      // The placeholder is not a SelectableRow, so the empty-state view is skipped.
      if (component instanceof widgets.SelectableRow && 
        component != selectedRow) {
        widgets.SelectableRow row = (widgets.SelectableRow)component;
        for (int j = 0; j < row.getComponentCount(); j++) {
          ui.Component child = row.getComponentAt(j);
          if ((child instanceof ui.Panel))
            ((ui.Panel)child).getStyle().setBackgroundTransparency(30); 
        } 
      } 
    } 
  }
  
  private void loadAdmissions(api.RecordSet filter) {
    // The old rows and the record map are cleared before the request, so a failed or empty search
    // never leaves earlier results on screen or selectable.
    this.resultsPanel.removeAll();
    this.resultsPanel.revalidate();
    this.rowRecords.clear();
    java.util.Map params = new HashMap();
    params.put("rsFilter", filter);
    params.put("rsInput", new api.RecordSet());
    // Sorted by NAME, and within equal names by A.ID from highest to lowest.
    params.put("OrderBy", "NAME, A.ID DESC");
    try {
      java.util.Map result = this.dataService.execute("BOGetCapExec", "MtsGetExeCareProgram", "GetAdmission", params);
      this.lastResult = (api.RecordSet)result.get("rsResult");
      // A null or empty result shows the placeholder and a toast. A failure while showing the
      // toast is ignored.
      if (this.lastResult == null || this.lastResult.rows
        .isEmpty()) {
        showEmptyResults();
        getContentPane().refresh();
        try {
          toast.Toast.make(com.iw.mobile.IwMobileApp.getInstance()
              .getPayload(), "Nenhum registro retornado", 0).display();
        } catch (Exception ex) {}
      } else {
        // Only a non-empty result reaches showResults, which still checks the first row for an
        // Error field.
        showResults(this.lastResult);
      } 
    } catch (Exception ex) {
      // Any service or cast failure ends with the placeholder and the exception message.
      showEmptyResults();
      getContentPane().refresh();
      app.model.MessageBox.showMessage(
          app.model.MessageType.ERROR, 
          app.model.DialogOptions.OK, 
          ex.getMessage());
    } 
  }
  
  private void openContractDialog(events.ActionEvent ae) {
    try {
      // Contracts are fetched on first use and cached. An empty cache is fetched again each time.
      if (this.contracts == null || this.contracts.isEmpty())
        this.contracts = loadContracts(); 
      // With still no contracts, only an information message is shown and no dialog opens.
      if (this.contracts == null || this.contracts.isEmpty()) {
        app.model.MessageBox.showMessage(app.model.MessageType.INFORMATION, app.model.DialogOptions.OK, "Nenhum contrato encontrado para executar a opera\u00e7\u00e3o.");
        return;
      } 
      // getSelectedRow is non-null here because the new-admission button checks it before calling
      // this method.
      api.Record record = getSelectedRow();
      Long selectedId = null;
      // Preselects the admission's current contract when it has one, otherwise no preselection.
      if (record.getField("IDContract").value() != null) {
        selectedId = (Long)record.getField("IDContract").value();
      } else {
        selectedId = null;
      } 
      app.admission.ConfirmationScreen cs = new app.admission.ConfirmationScreen("Selecione um contrato", "Contrato", this.contracts, selectedId);
      cs.showModal();
      // changeContract runs only when the dialog's getResult is 1 and an id was chosen. Any other
      // outcome leaves everything unchanged.
      if (cs.getResult() == 1 && cs
        .getSelectedId() != null)
        changeContract(cs.getSelectedId()); 
    } catch (Exception ex) {
      app.model.MessageBox.showMessage(app.model.MessageType.ERROR, app.model.DialogOptions.OK, "Erro ao obter contratos.\n\n" + ex
          .getMessage());
    } 
  }
  
  /**
   * Switches the results area to BorderLayout and centers an icon-only button. showResults
   * switches back to BoxLayout, so each view sets its own layout every time.
   */
  private void showEmptyResults() {
    styles.Style iconStyle = styles.StyleFactory.getDefault().getComponentStyle("Button");
    iconStyle.setBackgroundColor(graphics.Colors.lightGray);
    iconStyle.setForegroundColor(graphics.Colors.lightGray);
    iconStyle.setAlignment(4);
    ui.IconFactory icon = ui.IconFactory.createIcon('\uea76', iconStyle);
    // Removing the children here does not touch rowRecords. loadAdmissions clears that map before
    // any call that ends here.
    this.resultsPanel.removeAll();
    this.resultsPanel.setLayout(new layouts.BorderLayout());
    ui.Component empty = new ui.Button2("", icon);
    empty.getStyle().setAlignment(4);
    this.resultsPanel.addWithConstraint("Center", empty);
    this.resultsPanel.revalidate();
    this.resultsPanel.repaint();
  }
  
  /**
   * Turns a result set into selectable rows. Each card is wrapped in a toggle SelectableRow in one
   * ButtonGroup, with a hidden details panel and a toggle button. Each wrapper is registered in
   * rowRecords.
   */
  private void showResults(api.RecordSet rs) {
    this.resultsPanel.removeAll();
    this.resultsPanel.setLayout(layouts.BoxLayout.createLayout());
    this.resultsPanel.revalidate();
    ui.ButtonGroup group = new ui.ButtonGroup();
    // Guard for direct callers. loadAdmissions already filters out null and empty sets.
    if (rs == null || rs.rows.isEmpty()) {
      showEmptyResults();
      return;
    } 
    // An Error field in the first row shows the message and returns. The panel stays cleared with
    // no placeholder and no rows.
    if (rs.rows.get(0).getField("Error") != null) {
      app.model.MessageBox.showMessage(app.model.MessageType.ERROR, app.model.DialogOptions.OK, "Erro na execu\u00e7\u00e3o da pesquisa.\n[" + rs.rows
            .get(0).getField("Error").asString() + "]");
      return;
    } 
    // buildResultRows returns one card per record in row order, so array index and row index
    // match.
    ui.Panel[] rows = buildResultRows(rs);
    this.resultPanels = rows;
    this.detailPanels = null;
    if (this.resultPanels != null && this.resultPanels.length > 0) {
      this.detailPanels = new ui.Panel[this.resultPanels.length];
      for (int i = 0; i < this.resultPanels.length; i++) {
        ui.Panel row = this.resultPanels[i];
        // Child index 1 is the q panel, because buildResultRows adds p first and q second.
        ui.Panel details = (ui.Panel)row.getComponentAt(1);
        this.detailPanels[i] = details;
      } 
    } 
    int idx = 0;
    for (api.Record record : rs.rows) {
      // idx moves in step with the record loop, so record i is paired with card i.
      ui.Panel row = this.resultPanels[idx++];
      final widgets.SelectableRow item = new widgets.SelectableRow();
      item.setOwner(row);
      item.setToggle(true);
      item.setGroup(group);
      // The card sits in the wrapper's Center. The wrapper is the component that gets selected and
      // is used as the map key.
      item.addComponentWithConstraint("Center", row);
      item.setStyleName("Label");
      item.getStyle().setBackgroundTransparency(0);
      // Every card starts at transparency 30, the same dimmed value deselectOthers uses.
      row.getStyle().setBackgroundTransparency(30);
      // idx has already been advanced, so idx - 1 is the current record's index.
      ui.Panel details = (this.detailPanels != null && this.detailPanels.length != 0) ? this.detailPanels[idx - 1] : null;
      ui.Button2 toggle = app.model.ComponentFactory.createTextButton(true, "Ver detalhes", com.iw.mobile.ColorPalette.colorTeal);
      if (details != null) {
        // Details start hidden. The toggle goes in as the card's third child, after p and q.
        details.setVisible(false);
        details.setHidden(true, false);
        row.addComponent(createDetailsToggle(toggle));
      } 
      // Each lambda captures this iteration's item, toggle and details, so every row's listeners
      // act on their own components.
      item.addRowListener(ae -> onRowAction(item, toggle, details, ae));
      item.addSelectionListener(ae -> onRowSelectionChanged(item, row));
      this.resultsPanel.addComponent(item);
      // Keyed by the wrapper, which is what getSelectedRow checks with isSelected.
      this.rowRecords.put(item, record);
    } 
    this.resultsPanel.repaint();
  }
  
  // Marks the row's command and, when the toggle button was hit, shows or hides the row details.
  void onRowAction(widgets.SelectableRow row, ui.Button2 toggle, ui.Component details, events.ActionEvent ae) {
    // Nothing is toggled while there are no detail panels. The panel is still repainted below.
    ui.Panel[] panels = this.detailPanels;
    if (panels != null && panels.length > 0) {
      // Finds which child lies under the event point, to tell a tap on the toggle from a tap
      // elsewhere on the row.
      ui.Component hit = row.getComponentAtPoint(ae.getX(), ae.getY());
      // The command defaults to "select" and becomes "details" only when the tap hit the toggle.
      row.setCommand(new ui.Action("select"));
      if (hit == toggle) {
        row.setCommand(new ui.Action("details"));
        // Flips visibility first, then passes the new value to setHidden so the two flags agree.
        details.setVisible(!details.isVisible());
        details.setHidden(!details.isVisible(), false);
        // The icon follows the new state: expandedIcon when the details are visible, collapsedIcon
        // when hidden.
        if (details.isVisible()) {
          toggle.setIcon(this.expandedIcon);
        } else {
          toggle.setIcon(this.collapsedIcon);
        } 
        toggle.revalidate();
      } 
    } 
    this.resultsPanel.repaint();
  }
  
  // Highlights the selected row and dims all others.
  private void onRowSelectionChanged(widgets.SelectableRow row, ui.Panel content) {
    // Dims every other row first, then sets this card to 90 if it is selected or 30 if not. This
    // keeps a single highlighted card after each selection change.
    deselectOthers(row);
    if (row.isSelected()) {
      content.getStyle().setBackgroundTransparency(90);
    } else {
      content.getStyle().setBackgroundTransparency(30);
    } 
    this.resultsPanel.repaint();
  }
  
  /**
   * Builds one card per record. Panel p holds the name, admission number with status, a
   * birth/age/gender line and the record number. Panel q holds the provider, mother's name,
   * contract and dates. Lines with missing values are left out.
   */
  private ui.Panel[] buildResultRows(api.RecordSet rs) {
    // Clears the results area again, so no old children are left while the new cards are being
    // built.
    this.resultsPanel.removeAll();
    this.resultsPanel.revalidate();
    ui.Panel[] list = new ui.Panel[rs.rows.size()];
    int i = 0;
    for (api.Record rec : rs.rows) {
      Long idAdmission = (Long)rec.getField("ID").value();
      String name = rec.getField("NAME").asString();
      String motherName = rec.getField("MOTHERNAME").asString();
      String patientAge = rec.getField("PATIENTAGE").asString();
      String contractName = rec.getField("CONTRACTNAME").asString();
      java.util.Date birthday = (java.util.Date)rec.getField("BIRTHDAY").value();
      Long idPatient = (Long)rec.getField("IDPATIENT").value();
      String healthProvider = rec.getField("HEALTHPROVIDERNAME").asString();
      java.util.Date checkinDate = (java.util.Date)rec.getField("CHECKINDATE").value();
      java.util.Date checkoutDate = (java.util.Date)rec.getField("CHECKOUTDATE").value();
      Integer status = (Integer)rec.getField("STATUS").value();
      Integer gender = (Integer)rec.getField("GENDER").value();
      String txtGender = "";
      // Gender 1 gives "Masc.", any other positive value gives "Fem.", and null, zero or negative
      // gives an empty string.
      if (gender != null && gender.intValue() > 0)
        txtGender = (gender.intValue() == 1) ? "Masc." : "Fem."; 
      // Each part carries its own trailing spaces. With a birthday, age "35" and gender 2, the
      // line is "Nasc: " + formatted date + "  35 Fem.". With all three missing, total is empty
      // and the line at the check below is skipped.
      String txtAge = (patientAge == null) ? "" : (patientAge + " ");
      String txtBirthday = (birthday == null) ? "" : ("Nasc: " + com.iw.mobile.IwMobileApp.getInstance().formatDate(birthday) + "  ");
      String total = txtBirthday + txtAge + txtGender;
      ui.Panel p = new ui.Panel(layouts.BoxLayout.createLayout());
      p.getStyle().setInsetUnit((byte)2);
      p.getStyle().setInsets(1, 0, 1, 1);
      ui.Panel q = new ui.Panel(layouts.BoxLayout.createLayout());
      widgets.SpanLabel l1 = new widgets.SpanLabel(name);
      l1.getStyle().setInsetUnit((byte)2);
      l1.getStyle().setInsets(1, 0, 1, 1);
      l1.getTextStyle().setFont(ui.Font.createFont(64, 1, 0));
      l1.getTextStyle().setForegroundColor(com.iw.mobile.ColorPalette.colorForestGreen);
      l1.getTextStyle().setBackgroundColor(graphics.Colors.white);
      p.addComponent(l1);
      l1 = new widgets.SpanLabel("Nr\u00ba Atend.: " + idAdmission.toString());
      l1.getStyle().setInsetUnit((byte)2);
      l1.getStyle().setInsets(0, 0, 1, 1);
      l1.getTextStyle().setFont(ui.Font.createFont(64, 1, 0));
      l1.getTextStyle().setForegroundColor(com.iw.mobile.ColorPalette.colorNavy);
      l1.getTextStyle().setBackgroundColor(graphics.Colors.white);
      // A blank label stands in when the status is null, so the combine call below always gets a
      // component.
      widgets.SpanLabel l2 = new widgets.SpanLabel("");
      if (status != null) {
        // The status text comes from the K_CAP_ADMISSION_STATUS constants through the shared data
        // service.
        String txtStatus = app.model.CacheManager.getConstantValue(this.dataService, "K_CAP_ADMISSION_STATUS", status);
        l2 = new widgets.SpanLabel(txtStatus);
        l2.getStyle().setInsetUnit((byte)2);
        l2.getStyle().setInsets(0, 0, 1, 1);
        l2.getTextStyle().setFont(ui.Font.createFont(64, 1, 8));
        int argb = graphics.Colors.black;
        // Status 0 and 5 are shown in coral, 1 in navy and 2 in red. Any other value keeps the
        // black default.
        switch (status.intValue()) {
          case 0:
            argb = com.iw.mobile.ColorPalette.colorCoral;
            break;
          case 1:
            argb = com.iw.mobile.ColorPalette.colorNavy;
            break;
          case 2:
            argb = com.iw.mobile.ColorPalette.colorRed;
            break;
          case 5:
            argb = com.iw.mobile.ColorPalette.colorCoral;
            break;
        } 
        l2.getTextStyle().setForegroundColor(argb);
        l2.getTextStyle().setBackgroundColor(graphics.Colors.lightGray);
      } 
      // Puts the status label and the admission-number label together in one BorderLayout panel,
      // so they share a line.
      p.addComponent(layouts.BorderLayout.combine(null, l2, l1));
      if (total.length() > 0) {
        l1 = new widgets.SpanLabel(total);
        l1.getStyle().setInsetUnit((byte)2);
        l1.getStyle().setInsets(0, 0, 1, 1);
        l1.getTextStyle().setFont(ui.Font.createFont(64, 1, 8));
        l1.getTextStyle().setForegroundColor(com.iw.mobile.ColorPalette.colorForestGreen);
        l1.getTextStyle().setBackgroundColor(graphics.Colors.white);
        p.addComponent(l1);
      } 
      l1 = new widgets.SpanLabel("Nr\u00ba Prontu\u00e1rio: " + idPatient.toString());
      l1.getStyle().setInsetUnit((byte)2);
      l1.getStyle().setInsets(0, 1, 1, 1);
      l1.getTextStyle().setFont(ui.Font.createFont(64, 1, 8));
      l1.getTextStyle().setForegroundColor(com.iw.mobile.ColorPalette.colorNavy);
      l1.getTextStyle().setBackgroundColor(graphics.Colors.white);
      p.addComponent(l1);
      if (healthProvider != null && 
        !healthProvider.isEmpty()) {
        widgets.SpanLabel l = new widgets.SpanLabel(healthProvider);
        l.getStyle().setInsetUnit((byte)2);
        l.getStyle().setInsets(0, 0, 1, 1);
        l.getTextStyle().setFont(ui.Font.createFont(64, 1, 0));
        l.getTextStyle().setForegroundColor(com.iw.mobile.ColorPalette.colorForestGreen);
        l.getTextStyle().setBackgroundColor(graphics.Colors.white);
        q.addComponent(l);
      } 
      if (motherName != null && 
        !motherName.isEmpty()) {
        widgets.SpanLabel l = new widgets.SpanLabel("Nome M\u00e3e: " + motherName);
        l.getStyle().setInsetUnit((byte)2);
        l.getStyle().setInsets(0, 0, 1, 1);
        l.getTextStyle().setFont(ui.Font.createFont(64, 1, 8));
        l.getTextStyle().setForegroundColor(com.iw.mobile.ColorPalette.colorForestGreen);
        l.getTextStyle().setBackgroundColor(graphics.Colors.white);
        q.addComponent(l);
      } 
      if (contractName != null && 
        !contractName.isEmpty()) {
        widgets.SpanLabel l = new widgets.SpanLabel("Contrato: " + contractName);
        l.getStyle().setInsetUnit((byte)2);
        l.getStyle().setInsets(0, 0, 1, 1);
        l.getTextStyle().setFont(ui.Font.createFont(64, 1, 8));
        l.getTextStyle().setForegroundColor(com.iw.mobile.ColorPalette.colorNavy);
        l.getTextStyle().setBackgroundColor(graphics.Colors.lightGray);
        q.addComponent(l);
      } 
      if (checkinDate != null) {
        // Always holds the start date. When a checkout date exists, four spaces and "Térm.: " plus
        // that date are appended.
        String txtDateTotal = "Dt. Inicio: " + com.iw.mobile.IwMobileApp.getInstance().formatDateTime(checkinDate);
        if (checkoutDate != null)
          txtDateTotal = txtDateTotal + "    T\u00e9rm.: " + com.iw.mobile.IwMobileApp.getInstance().formatDateTime(checkoutDate); 
        l1 = new widgets.SpanLabel(txtDateTotal);
        l1.getStyle().setInsetUnit((byte)2);
        l1.getStyle().setInsets(0, 0, 1, 1);
        l1.getTextStyle().setFont(ui.Font.createFont(64, 1, 8));
        l1.getTextStyle().setForegroundColor(com.iw.mobile.ColorPalette.colorForestGreen);
        l1.getTextStyle().setBackgroundColor(graphics.Colors.lightGray);
        q.addComponent(l1);
      } 
      // q is built even when none of its optional lines was added. That keeps index 1 of every
      // card a details panel.
      q.getStyle().setInsetUnit((byte)2);
      q.getStyle().setInsets(0, 1, 1, 1);
      ui.Panel row = new ui.Panel(layouts.BoxLayout.createLayout());
      list[i] = row;
      // The add order p then q is required, because showResults reads the details panel at child
      // index 1.
      row.add(p);
      row.add(q);
      row.getStyle().setBackgroundTransparency(0);
      styles.Style style = row.getStyle();
      ui.Stroke b1 = new ui.Stroke(2.0F, 2, 0, 1.0F);
      style.setSpacing(styles.RoundRectBorder.newBuilder().withOpacity(0).withRadius(10).withBorder(b1));
      style.setInsetUnit((byte)2);
      style.setInsets(0, 1, 0, 0);
      style.setBackgroundColor(com.iw.mobile.ColorPalette.colorSteelBlue);
      style.setForegroundColor(com.iw.mobile.ColorPalette.colorTeal);
      i++;
    } 
    return list;
  }
  
  /**
   * Gives the toggle button collapsedIcon, matching the hidden details. It wraps the button in a
   * BorderLayout panel, and that panel is what the card receives.
   */
  private ui.Panel createDetailsToggle(ui.Button2 button) {
    button.setIcon(this.collapsedIcon);
    button.setTextPosition(1);
    button.getStyle().setFont(ui.Font.createFont(64, 4, 8));
    button.getStyle().setInsetUnit((byte)2);
    button.getStyle().setInsets(0, 0, 0, 3);
    button.getStyle().setAlignment(0);
    ui.Panel fic = layouts.BorderLayout.combine(null, button, null);
    fic.getStyle().setInsetUnit((byte)2);
    fic.getStyle().setInsets(0, 0, 5, 5);
    button.setOwner(fic);
    return fic;
  }
  
  /**
   * Returns an icon, not a button, drawn with the forest-green Button style. The field
   * initializers use it for the collapse and expand icons.
   */
  private ui.Icon createIconButton(char preset) {
    styles.Style iconStyle = styles.StyleFactory.getDefault().getComponentStyle("Button");
    iconStyle.setBackgroundColor(com.iw.mobile.ColorPalette.colorForestGreen);
    iconStyle.setForegroundColor(com.iw.mobile.ColorPalette.colorForestGreen);
    iconStyle.setAlignment(4);
    ui.Icon icon = ui.IconFactory.createIcon(preset, iconStyle);
    return icon;
  }
  
  private ui.Button2 createEditButton() {
    styles.Style iconStyle = styles.StyleFactory.getDefault().getComponentStyle("Button");
    iconStyle.setBackgroundColor(com.iw.mobile.ColorPalette.colorForestGreen);
    iconStyle.setForegroundColor(com.iw.mobile.ColorPalette.colorForestGreen);
    iconStyle.setAlignment(4);
    ui.Icon icon = ui.IconFactory.createIcon('\uf02e', iconStyle)
        .resize(100);
    final ui.Button2 button = new ui.Button2("Editar Pcte.", icon);
    button.setTextPosition(2);
    button.getStyle().setAlignment(4);
    styles.Style normalStyle = button.getNormalStyle();
    normalStyle.setFont(ui.Font.createFont(64, 0, 8));
    normalStyle.setForegroundColor(com.iw.mobile.ColorPalette.colorForestGreen);
    normalStyle.setBackgroundColor(graphics.Colors.white);
    styles.Style focusStyle = button.getFocusedStyle();
    focusStyle.setFont(ui.Font.createFont(64, 0, 8));
    focusStyle.setForegroundColor(graphics.Colors.lightGray);
    focusStyle.setBackgroundColor(graphics.Colors.lightGray);
    styles.Style pressedStyle = button.getPressedStyle();
    pressedStyle.setFont(ui.Font.createFont(64, 0, 8));
    pressedStyle.setForegroundColor(graphics.Colors.lightGray);
    pressedStyle.setBackgroundColor(graphics.Colors.lightGray);
    button.getStyle().setInsetUnit((byte)2);
    button.getStyle().setInsets(0, 0, 0, 1);
    button.getStyle().setAlignment(4);
    button.addActionListener(new events.ActionListener() {
          @Override
          public void actionPerformed(events.ActionEvent ae) {
            // All checks (selection, status) happen inside editSelectedPatient.
            PatientSearchPanel.this.editSelectedPatient();
          }
        });
    return button;
  }
  
  private ui.Button2 createNewAdmissionButton() {
    styles.Style iconStyle = styles.StyleFactory.getDefault().getComponentStyle("Button");
    iconStyle.setBackgroundColor(com.iw.mobile.ColorPalette.colorForestGreen);
    iconStyle.setForegroundColor(com.iw.mobile.ColorPalette.colorForestGreen);
    iconStyle.setAlignment(4);
    ui.Icon icon = ui.IconFactory.createIcon('\uea20', iconStyle)
        .resize(100);
    final ui.Button2 button = new ui.Button2("Novo Atend.", icon);
    button.setTextPosition(2);
    button.getStyle().setAlignment(4);
    styles.Style normalStyle = button.getNormalStyle();
    normalStyle.setFont(ui.Font.createFont(64, 0, 8));
    normalStyle.setForegroundColor(com.iw.mobile.ColorPalette.colorForestGreen);
    normalStyle.setBackgroundColor(graphics.Colors.white);
    styles.Style focusStyle = button.getFocusedStyle();
    focusStyle.setFont(ui.Font.createFont(64, 0, 8));
    focusStyle.setForegroundColor(graphics.Colors.lightGray);
    focusStyle.setBackgroundColor(graphics.Colors.lightGray);
    styles.Style pressedStyle = button.getPressedStyle();
    pressedStyle.setFont(ui.Font.createFont(64, 0, 8));
    pressedStyle.setForegroundColor(graphics.Colors.lightGray);
    pressedStyle.setBackgroundColor(graphics.Colors.lightGray);
    button.getStyle().setInsetUnit((byte)2);
    button.getStyle().setInsets(0, 0, 0, 1);
    button.getStyle().setAlignment(4);
    button.addActionListener(new events.ActionListener() {
          @Override
          public void actionPerformed(events.ActionEvent ae) {
            // A selected admission is required before any contract is fetched or offered.
            if (PatientSearchPanel.this.getSelectedRow() == null) {
              app.model.MessageBox.showMessage(
                  app.model.MessageType.INFORMATION, app.model.DialogOptions.OK, "Nenhum atendimento selecionado.");
            } else {
              PatientSearchPanel.this.openContractDialog(ae);
            } 
          }
        });
    return button;
  }
  
  private ui.Button2 createNewPatientButton() {
    styles.Style iconStyle = styles.StyleFactory.getDefault().getComponentStyle("Button");
    iconStyle.setBackgroundColor(com.iw.mobile.ColorPalette.colorForestGreen);
    iconStyle.setForegroundColor(com.iw.mobile.ColorPalette.colorForestGreen);
    iconStyle.setAlignment(4);
    ui.Icon icon = ui.IconFactory.createIcon('\ue7fe', iconStyle)
      .resize(100);
    final ui.Button2 button = new ui.Button2("Novo Pcte.", icon);
    button.setTextPosition(2);
    button.getStyle().setAlignment(4);
    styles.Style normalStyle = button.getNormalStyle();
    normalStyle.setFont(ui.Font.createFont(64, 0, 8));
    normalStyle.setForegroundColor(com.iw.mobile.ColorPalette.colorForestGreen);
    normalStyle.setBackgroundColor(graphics.Colors.white);
    styles.Style focusStyle = button.getFocusedStyle();
    focusStyle.setFont(ui.Font.createFont(64, 0, 8));
    focusStyle.setForegroundColor(graphics.Colors.lightGray);
    focusStyle.setBackgroundColor(graphics.Colors.lightGray);
    styles.Style pressedStyle = button.getPressedStyle();
    pressedStyle.setFont(ui.Font.createFont(64, 0, 8));
    pressedStyle.setForegroundColor(graphics.Colors.lightGray);
    pressedStyle.setBackgroundColor(graphics.Colors.lightGray);
    button.getStyle().setInsetUnit((byte)2);
    button.getStyle().setInsets(0, 0, 0, 1);
    button.getStyle().setAlignment(4);
    button.addActionListener(new events.ActionListener() {
          @Override
          public void actionPerformed(events.ActionEvent ae) {
            // No selection check: openNewPatientDialog works with or without one.
            PatientSearchPanel.this.openNewPatientDialog();
          }
        });
    return button;
  }
  
  /**
   * Returns the record of the first selected row, in panel order. It returns null when no row is
   * selected or only the placeholder is shown.
   */
  public api.Record getSelectedRow() {
    for (int i = 0; i < this.resultsPanel.getComponentCount(); i++) {
      ui.Component comp = this.resultsPanel.getComponentAt(i);
      if (comp instanceof widgets.SelectableRow) {
        widgets.SelectableRow row = (widgets.SelectableRow)comp;
        if (row.isSelected())
          return (api.Record)this.rowRecords.get(row); 
      } 
    } 
    return null;
  }
  
  public int getActionFlag() {
    return this.actionFlag;
  }
  
  @Override
  public void onListChanged(app.pdf.SelectionList list) {
    // Reruns the search only for the facility list and only when a name is already typed. Changing
    // the facility with an empty name field therefore does not pop up the empty-name message from
    // searchAction.
    if (list == this.facilityField.getList() && 
      this.nameField != null && this.nameField
      .getText() != null && 
      !this.nameField.getText().isEmpty())
      this.searchAction.actionPerformed((events.ActionEvent)null); 
  }
}
