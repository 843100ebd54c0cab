/*
 * Shows a patient search screen: the user picks a health provider, optionally a department and a
 * name, and the matching admissions appear as selectable, expandable rows. The constructor builds
 * the filter form, a results area and a bar of four buttons. Search, from the button or the name
 * field's action, runs searchAction, which builds a one-record criteria set and passes it to
 * showSearchResults. showSearchResults queries the session, can reduce the result to one row per
 * patient, and hands the rows to buildResultRows and createPatientRows. rowRecords ties each row
 * to its record for getSelectedRecord, and Select then opens the clothes registration form or the
 * laundry menu according to the mode set by setMode. saveRegistration writes what the registration
 * form confirmed when the user leaves that form.
 */
package app.laundry;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceException;
import api.Session2;

import app.admission.StatusPanel;

import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.DialogFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;

import app.pdf.ListChangeListener;
import app.pdf.SelectionList;
import app.pdf.SettingsHandler;

import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;

import ui.Icon;
import ui.Button2;
import ui.Stroke;

import toast.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class PatientSearchPanel
  extends StatusPanel
  implements ListChangeListener
{
  /**
   * Chooses what Select opens: 0 the clothes registration form, 1 the laundry menu. Any other
   * value, including the initial -1 when setMode is never called, makes Select run the same
   * navigation call as Back.
   */
  private int mode = -1;
  
  private DialogFactory filterForm = new DialogFactory();
  /**
   * Maps each result row (a SelectableRow) to the Record it shows, in insertion order. It is
   * emptied at the start of every search and refilled by buildResultRows, and it is read by
   * getSelectedRecord and by the single-result preselection.
   */
  private LinkedHashMap rowRecords = new LinkedHashMap();
  /**
   * Holds the rows of the latest query, replaced by the per-patient reduction when the
   * DistinctIDPatient option is set. It is assigned even when the query returned null or no rows.
   */
  private RecordSet lastResult = null;
  /**
   * These are the values setMode is meant to receive, although the select handler compares mode
   * with the literals 0 and 1 rather than with these fields.
   */
  public final int modeSearch = 0;
  public final int modeSelect = 1;
  /**
   * Set to 0 by Back, and to 1 by a Select press that found a selected record.
   */
  private int pendingAction = 0;
  /**
   * Holds the last justification Record written by saveRegistration. It is compared by identity,
   * so leaving the form again with the same justification object does not insert a second
   * occurrence row.
   */
  private Record savedJustification = null;
  
  private Icon prevButton;
  
  private Icon nextButton;
  
  /**
   * Runs parallel to rowPanels: entry j is taken from position 1 of rowPanels[j] and is the part
   * that the row's details button shows or hides.
   */
  ui.Panel[] detailPanels;
  
  /**
   * Holds one panel per record of the shown result, in record order, as built by
   * createPatientRows.
   */
  ui.Panel[] rowPanels;
  
  ui.Action searchAction;
  
  Icon expandIcon;
  
  Icon collapseIcon;
  
  private DialogFactory.ListDialog departmentField;
  
  Session2 connection;
  
  /**
   * Switches supplied by the caller, tested only by whether a key is present. Full and
   * PatientPhoto add flags to the criteria, and DistinctIDPatient reduces the result to one row
   * per patient; null means no switches.
   */
  private HashMap requestOptions;
  
  private Button2 searchButton;
  
  private Button2 selectButton;
  
  private Button2 backButton;
  
  private Button2 settingsButton;
  
  private SettingsHandler settingsPanel;
  
  /**
   * Maps each health provider ID to its name, in the order the user context lists the providers.
   */
  private LinkedHashMap enterpriseOptions;
  
  private DialogFactory.ListDialog enterpriseField;
  
  /**
   * Maps each department ID to its name for the current provider; onListChanged reloads it when
   * the provider list changes.
   */
  private LinkedHashMap departmentOptions;
  
  private DialogFactory.InputDialog nameField;
  
  private ui.Panel filterPanel;
  
  ui.Panel resultsPanel;
  
  private widgets.SplitPane splitPanel;
  
  private ui.Action backAction;
  
  /**
   * Builds the panel in dependency order. The icons and searchAction come first, then the session
   * and options that the loaders need, then the buttons and the provider field, whose initial
   * value chooses the departments to load. Last come the filter, results and button panels.
   * paramSession is used for every query and save, and paramHashMap becomes requestOptions.
   */
  public PatientSearchPanel(Session2 paramSession, String paramString, HashMap paramHashMap)
  {
    this.prevButton = createPrevButton();
    this.nextButton = createNextButton();
    
    // The action only reads the panel's fields when it runs, so it can be created before
    // enterpriseField, nameField and connection are assigned.
    this.searchAction = new ui.Action("searchCmd_PatientName")
    {
      @Override
      public void g(events.ActionEvent paramAnonymousActionEvent)
      {
        try
        {
          // Without a provider the search is refused with a message; the department and the name
          // may both be empty.
          if (PatientSearchPanel.this.enterpriseField.getValue() == null)
          {
            MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione a filial para pesquisar.");
            return;
          }
          // the name is matched as a LIKE pattern
          String nameFilter = "";
          // Wildcards are added only to a non-empty name: "maria" becomes "%maria%", "%silva"
          // becomes "%silva%", and "jo%" becomes "%jo%".
          if (!PatientSearchPanel.this.nameField.getText().isEmpty())
          {
            nameFilter = PatientSearchPanel.this.nameField.getText();
            if (!nameFilter.startsWith("%")) {
              nameFilter = "%" + nameFilter;
            }
            if (!nameFilter.endsWith("%")) {
              nameFilter = nameFilter + "%";
            }
          }
          RecordSet criteria = new RecordSet();
          Record criteriaRecord = new Record();
          criteriaRecord.add(new DataField("PatientName", "String", nameFilter));
          criteriaRecord.add(new DataField("IDHealthProvider", "Long", PatientSearchPanel.this.enterpriseField.getValue()));
          // Only the presence of each key matters; its value in requestOptions is never read.
          if ((PatientSearchPanel.this.requestOptions != null) && (PatientSearchPanel.this.requestOptions.containsKey("Full"))) {
            criteriaRecord.add(new DataField("Full", "Integer", Integer.valueOf(1)));
          }
          if ((PatientSearchPanel.this.requestOptions != null) && (PatientSearchPanel.this.requestOptions.containsKey("PatientPhoto"))) {
            criteriaRecord.add(new DataField("PatientPhoto", "Integer", Integer.valueOf(1)));
          }
          // The criteria always hold exactly one record, and showSearchResults reads PatientName
          // and PatientPhoto from records.get(0).
          criteria.add(criteriaRecord);
          PatientSearchPanel.this.showSearchResults(criteria);
        }
        catch (Exception localException)
        {
          // This catch receives failures raised while the criteria are built; errors raised inside
          // the try block of showSearchResults are reported there instead.
          MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao pesquisar pacientes.\n[" + localException.getMessage() + "]");
        }
      }
    };
    

    // The two glyph icons are created once and shared by every row's details button, which
    // switches between them as its detail panel opens and closes.
    this.expandIcon = createIconButton((char)58133);
    this.collapseIcon = createIconButton((char)58131);
    
    Bb(paramString);
    this.connection = paramSession;
    this.requestOptions = paramHashMap;
    

    IwMobileApp.getInstance().showDebugMenu(this, 1);
    


    this.searchButton = createSearchButton();
    this.selectButton = createSelectButton();
    this.backButton = createBackButton();
    this.settingsButton = createSettingsButton();
    
    this.settingsPanel = new SettingsHandler();
    

    // The providers must be loaded before the provider field exists, and the field's initial value
    // then chooses which departments to load; a null value yields an empty department list.
    this.enterpriseOptions = loadEnterprises();
    this.enterpriseField = this.filterForm.createListDialogWithFlags("Filial / Serviço", this.enterpriseOptions, true, true);
    // The panel itself is handed to the provider field; onListChanged acts only when the list it
    // receives is this field's list.
    this.enterpriseField.addItem(this);
    this.departmentOptions = loadDepartments((Long)this.enterpriseField.getValue());
    this.departmentField = this.filterForm.createListDialogWithFlags("Setor", this.departmentOptions, true, true);
    
    // The name field receives searchAction, so the field's action and the Search button run the
    // same validation and query.
    this.nameField = this.filterForm.createInputDialogWithAction("Nome", true, true, false, this.searchAction);
    
    this.filterPanel = new ui.Panel(layouts.BoxLayout.u());
    this.filterPanel.b9(true);
    
    // The enterprise field is built and read in every case; with this parameter off it is placed
    // in the form only when no value is preselected, since the search requires one.
    if (CacheManager.getSystemParameterOrDefault("SYS_MULTI_ENTERPRISE", "0").equals("1") || this.enterpriseField.getValue() == null) {
      this.filterPanel.i7(this.enterpriseField);
    }
    this.filterPanel.i7(this.departmentField);
    this.filterPanel.i7(this.nameField);
    


    styles.Style localObject = this.filterPanel.l1();
    ((styles.Style)localObject).n1((byte)2);
    ((styles.Style)localObject).d1(0, 0, 3, 3);
    
    styles.Border.E(1, graphics.Colors.a);
    styles.Border.p();
    




    this.resultsPanel = new ui.Panel(layouts.BoxLayout.u());
    this.resultsPanel.b9(true);
    
    localObject = this.resultsPanel.l1();
    ((styles.Style)localObject).n1((byte)2);
    ((styles.Style)localObject).d1(1, 1, 1, 1);
    
    // The results area starts with the same placeholder that showEmptyResults restores after a
    // search that returns no rows.
    showEmptyResults();
    


    // The bar is a grid of one row and four cells, filled in the order Search, Select, Back,
    // Settings.
    ui.Panel localPanel = new ui.Panel(new layouts.GridLayout(1, 4));
    
    localObject = localPanel.l1();
    ((styles.Style)localObject).n1((byte)2);
    ((styles.Style)localObject).d1(1, 1, 1, 1);
    
    localPanel.i7(this.searchButton);
    localPanel.i7(this.selectButton);
    localPanel.i7(this.backButton);
    localPanel.i7(this.settingsButton);
    
    ui.Panel localObject1 = new ui.Panel(new layouts.BorderLayout());
    

    styles.Border localSpacing = styles.Border.E(1, graphics.Colors.a);
    styles.Border localSpacing1 = styles.Border.p();
    

    ((ui.Panel)localObject1).l1().K0(styles.Border.i(localSpacing, localSpacing1, localSpacing1, localSpacing1));
    
    ((ui.Panel)localObject1).l1().n1((byte)2);
    ((ui.Panel)localObject1).l1().d1(0, 0, 1, 1);
    ((ui.Panel)localObject1).j7("Center", localPanel);
    

    // The builder receives the icons from createPrevButton and createNextButton; the filter panel
    // and the wrapper around resultsPanel become the split pane's two sides.
    widgets.SplitPane.Builder localObject2 = new widgets.SplitPane.Builder(1, "0%", "43%", "43%");
    ((widgets.SplitPane.Builder)localObject2).o(true);
    ((widgets.SplitPane.Builder)localObject2).n(this.prevButton);
    ((widgets.SplitPane.Builder)localObject2).l(this.nextButton);
    ((widgets.SplitPane.Builder)localObject2).m(3.0F);
    


    ui.Panel localObject3 = new ui.Panel(layouts.BoxLayout.u());
    ((ui.Panel)localObject3).b9(true);
    ((ui.Panel)localObject3).d7(this.resultsPanel);
    
    this.splitPanel = new widgets.SplitPane((widgets.SplitPane.Builder)localObject2, this.filterPanel, (ui.Panel)localObject3);
    
    // The split pane fills the center region and the button bar fills the south region of this
    // panel's BorderLayout.
    V8(new layouts.BorderLayout());
    j7("Center", this.splitPanel);
    j7("South", localObject1);
  }
  
  /**
   * Builds the Back button with the same forest-green styling as the other bar buttons. Its action
   * resets pendingAction and then makes the navigation call that Select also falls back to when
   * mode is neither 0 nor 1.
   */
  private Button2 createBackButton()
  {
    styles.Style localStyle = styles.StyleFactory.j().g("Button");
    localStyle.C0(ColorPalette.colorForestGreen);
    localStyle.Q0(ColorPalette.colorForestGreen);
    localStyle.l0(4);
    
    Icon localIcon = ui.IconFactory.m0((char)58820, localStyle).c0(100);
    

    Button2 localButton = new Button2("Voltar", localIcon);
    localButton.K7(2);
    

    localButton.l1().l0(4);
    
    styles.Style localStyle1 = localButton.A2();
    localStyle1.S0(ui.Font.B(64, 0, 8));
    localStyle1.Q0(ColorPalette.colorForestGreen);
    localStyle1.C0(graphics.Colors.d);
    
    styles.Style localStyle2 = localButton.f2();
    localStyle2.S0(ui.Font.B(64, 0, 8));
    localStyle2.Q0(graphics.Colors.a);
    localStyle2.C0(graphics.Colors.a);
    
    styles.Style gray = localButton.v1();
    gray.S0(ui.Font.B(64, 0, 8));
    gray.Q0(graphics.Colors.a);
    gray.C0(graphics.Colors.a);
    
    gray = localButton.l1();
    gray.n1((byte)2);
    gray.d1(0, 0, 0, 0);
    gray.l0(4);
    
    localButton.i0(new events.ActionListener()
    {
      @Override
      public void actionPerformed(events.ActionEvent paramAnonymousActionEvent)
      {
        PatientSearchPanel.this.pendingAction = 0;
        ui.Application.f0().Q().U9().g(null);
      }
    });
    return localButton;
  }
  
  /**
   * Builds the Search button. Its listener forwards the event to searchAction, so the button and
   * the name field share one path.
   */
  private Button2 createSearchButton()
  {
    styles.Style localStyle = styles.StyleFactory.j().g("Button");
    localStyle.C0(ColorPalette.colorForestGreen);
    localStyle.Q0(ColorPalette.colorForestGreen);
    localStyle.l0(4);
    
    Icon localIcon = ui.IconFactory.m0((char)59574, localStyle).c0(100);
    

    Button2 localButton = new Button2("Pesquisar", localIcon);
    localButton.K7(2);
    

    localButton.l1().l0(4);
    
    styles.Style localStyle1 = localButton.A2();
    localStyle1.S0(ui.Font.B(64, 0, 8));
    localStyle1.Q0(ColorPalette.colorForestGreen);
    localStyle1.C0(graphics.Colors.d);
    
    styles.Style localStyle2 = localButton.f2();
    localStyle2.S0(ui.Font.B(64, 0, 8));
    localStyle2.Q0(graphics.Colors.a);
    localStyle2.C0(graphics.Colors.a);
    

    localButton.l1().l0(4);
    
    localButton.i0(new events.ActionListener()
    {
      @Override
      public void actionPerformed(events.ActionEvent paramAnonymousActionEvent)
      {
        PatientSearchPanel.this.searchAction.g(paramAnonymousActionEvent);
      }
    });
    return localButton;
  }
  
  /**
   * Builds the Select button. A press requires a selected row: getSelectedRecord is asked once to
   * check and again to pass the record on, and mode then decides which screen opens.
   */
  private Button2 createSelectButton()
  {
    styles.Style localStyle = styles.StyleFactory.j().g("Button");
    localStyle.C0(ColorPalette.colorForestGreen);
    localStyle.Q0(ColorPalette.colorForestGreen);
    localStyle.l0(4);
    
    Icon localIcon = ui.IconFactory.m0((char)59693, localStyle).c0(100);
    

    Button2 localButton = new Button2("Selecionar", localIcon);
    localButton.K7(2);
    

    localButton.l1().l0(4);
    
    styles.Style localStyle1 = localButton.A2();
    localStyle1.S0(ui.Font.B(64, 0, 8));
    localStyle1.Q0(ColorPalette.colorForestGreen);
    localStyle1.C0(graphics.Colors.d);
    
    styles.Style localStyle2 = localButton.f2();
    localStyle2.S0(ui.Font.B(64, 0, 8));
    localStyle2.Q0(graphics.Colors.a);
    localStyle2.C0(graphics.Colors.a);
    
    styles.Style gray = localButton.v1();
    gray.S0(ui.Font.B(64, 0, 8));
    gray.Q0(graphics.Colors.a);
    gray.C0(graphics.Colors.a);
    
    gray = localButton.l1();
    gray.n1((byte)2);
    gray.d1(0, 0, 0, 1);
    gray.l0(4);
    
    localButton.i0(new events.ActionListener()
    {
      @Override
      public void actionPerformed(events.ActionEvent paramAnonymousActionEvent)
      {
        if (PatientSearchPanel.this.getSelectedRecord() == null)
        {
          MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Nenhum paciente selecionado.");
        }
        else
        {
          PatientSearchPanel.this.pendingAction = 1;
          
          // Example: after setMode(1), a selected row opens the laundry menu for its record; with
          // mode left at -1, the same press only runs the navigation call that Back uses.
          if (PatientSearchPanel.this.mode == 0) {
            PatientSearchPanel.this.openClothesRegistration(PatientSearchPanel.this.getSelectedRecord());
          }
          else if (PatientSearchPanel.this.mode == 1) {
            PatientSearchPanel.this.openLaundryMenu(PatientSearchPanel.this.getSelectedRecord());
          }
          else {
            ui.Application.f0().Q().U9().g(null);
          }
        }
      }
    });
    
    return localButton;
  }
  
  /**
   * Builds the Settings button. Its listener passes the event to the command of the
   * SettingsHandler created in the constructor and changes no state of this panel.
   */
  private Button2 createSettingsButton()
  {
    styles.Style localStyle = styles.StyleFactory.j().g("Button");
    localStyle.C0(ColorPalette.colorForestGreen);
    localStyle.Q0(ColorPalette.colorForestGreen);
    localStyle.l0(4);
    
    Icon localObject1 = ui.IconFactory.m0((char)59576, localStyle).c0(100);
    
    Button2 localButton = new Button2("Ajustes", (Icon)localObject1);
    localButton.K7(2);
    

    styles.Style localStyle1 = localButton.A2();
    localStyle1.S0(ui.Font.B(64, 0, 8));
    localStyle1.Q0(ColorPalette.colorForestGreen);
    localStyle1.C0(graphics.Colors.a);
    
    styles.Style localStyle2 = localButton.f2();
    localStyle2.S0(ui.Font.B(64, 0, 8));
    localStyle2.Q0(graphics.Colors.a);
    localStyle2.C0(graphics.Colors.a);
    
    localButton.l1().l0(4);
    
    localButton.i0(new events.ActionListener()
    {
      @Override
      public void actionPerformed(events.ActionEvent paramAnonymousActionEvent)
      {
        PatientSearchPanel.this.settingsPanel.getCommand().g(paramAnonymousActionEvent);
      }
    });
    return localButton;
  }
  
  // keeps one record per patient, the one with the highest ID
  private RecordSet distinctByPatientId(RecordSet paramRecordSet)
    throws Exception
  {
    // Trace: take the input rows (ID 5, IDPATIENT 7), (ID 9, IDPATIENT 7), (ID 3, IDPATIENT 8).
    // The first row finds patient 7 absent from the output, gathers both patient-7 rows and keeps
    // ID 9. The second row is skipped because patient 7 is already present, and the third row adds
    // ID 3. Output order follows each patient's first appearance. Each new patient is filtered
    // against the whole input, so the work grows with the square of the row count.
    RecordSet localRecordSet1 = new RecordSet();
    RecordSet localRecordSet2 = null;
    
    for (Record localRecord1 : paramRecordSet.records)
    {
      Long patientId = (Long)localRecord1.getField("IDPATIENT").getValue();
      
      DataField idField = localRecord1.getField("IDPATIENT");
      
      // A patient already in the output is skipped, so each patient's group is scanned only once.
      if (ComponentFactory.filter(localRecordSet1, idField).records.isEmpty())
      {
        localRecordSet2 = ComponentFactory.filter(paramRecordSet, idField);
        
        // The running maximum starts at 0, so only positive IDs can replace it.
        Long maxId = Long.valueOf(0L);
        
        for (Record localRecord3 : localRecordSet2.records)
        {
          Long id = (Long)localRecord3.getField("ID").getValue();
          
          if (id.longValue() > maxId.longValue())
            maxId = id;
        }
        // The winning row is found again by its ID within the patient's group, and the first match
        // is the one kept.
        localRecordSet1.add(ComponentFactory.filter(localRecordSet2, new DataField("ID", "Long", maxId)).records.get(0));
      }
    }
    return localRecordSet1;
  }
  
  /**
   * Returns a map from department ID to name for one provider. The map is empty when the provider
   * is null or the query returns nothing, and may be partly filled when a step fails.
   */
  private LinkedHashMap loadDepartments(Long paramLong)
  {
    LinkedHashMap localObject1 = new LinkedHashMap();
    try
    {
      if (paramLong != null)
      {
        DataField localDataField1 = new DataField("IDHealthProvider", "Long", paramLong);
        RecordSet localRecordSet1 = new RecordSet();
        

        DataField localDataField2 = new DataField("DepartmentType", "Integer", Integer.valueOf(1));
        Record localRecord = new Record();
        localRecord.add(localDataField1);
        localRecord.add(localDataField2);
        localRecordSet1.add(localRecord);
        
        RecordSet localRecordSet2 = new RecordSet();
        // The query asks the GlbDepartment source for rows matching both the provider and
        // DepartmentType 1.
        RecordSet localObject3 = ComponentFactory.query(this.connection, "GlbDepartment", localRecordSet2, localRecordSet1, "Name");
        if ((localObject3 != null) && (!localObject3.records.isEmpty()))
        {
          // Inactive departments are dropped after the query by keeping only rows whose Active
          // field equals 1.
          DataField localDataField3 = new DataField("Active", "Integer", Integer.valueOf(1));
          
          RecordSet localObject4 = ComponentFactory.filter(localObject3, localDataField3);
          
          for (Record localObject5 : localObject4.records)
          {
            Long localObject6 = (Long)localObject5.getField("ID").getValue();
            String str = localObject5.getField("Name").getString();
            // The LinkedHashMap keeps the query's row order for the list; a repeated ID keeps its
            // first position but takes the later name.
            localObject1.put(localObject6, str);
          }
        }
      }
    }
    catch (Exception localObject2)
    {
      // The error is shown, and the map filled so far is still returned by the finally block.
      MessageBox.show(MessageType.ERROR, DialogOptions.OK, localObject2.getMessage());
    }
    finally
    {
      // A return in finally makes the method finish normally even if the catch block itself
      // throws, so callers always receive a map.
      return localObject1;
    }
  }
  
  /**
   * Turns the health providers of the active service's user context into an ID-to-name map for the
   * provider field.
   */
  private LinkedHashMap loadEnterprises()
  {
    // This call sits outside the try block, so a failure while reaching the user context
    // propagates to the constructor instead of showing a message.
    RecordSet localRecordSet = IwMobileApp.getInstance().getActiveService().getUserContext().getHealthProviders().getRecords();
    
    LinkedHashMap localLinkedHashMap = new LinkedHashMap();
    try
    {
      if ((localRecordSet != null) && 
        (localRecordSet.records.size() > 0))
      {
        for (Record localRecord : localRecordSet.records)
        {
          Long localLong = (Long)localRecord.getField("ID").getValue();
          String str = localRecord.getField("Name").getString();
          localLinkedHashMap.put(localLong, str);
        }
      }
    } catch (Exception localException) {
      MessageBox.show(MessageType.ERROR, DialogOptions.OK, localException.getMessage());
    } finally {
      // As in loadDepartments, the map is returned even after an error.
      return localLinkedHashMap;
    }
  }
  

  /**
   * Called by each row's change listener. Every other SelectableRow in resultsPanel has each of
   * its ui.Panel children set back through I0 to 30, the value buildResultRows gives an unselected
   * row panel. The row passed in is skipped, and its own listener sets it to 90 or 30.
   */
  final void collapseOthers(widgets.SelectableRow paramSelectableRow)
  {
    for (int i = 0; i < this.resultsPanel.X7(); i++)
    {
      ui.Component localComponent1 = this.resultsPanel.V7(i);
      



      if ((localComponent1 instanceof widgets.SelectableRow))
      {
        if ((widgets.SelectableRow)localComponent1 != paramSelectableRow)
        {
          int j = 0;
          for (; j < ((widgets.SelectableRow)localComponent1).X7(); j++)
          {
            ui.Component localComponent2 = ((widgets.SelectableRow)localComponent1).V7(j);
            


            if ((localComponent2 instanceof ui.Panel)) {
              ((ui.Panel)localComponent2).l1().I0(30);
            }
          }
        }
      }
    }
  }
  
  /**
   * Runs the query for the single criteria record from searchAction and stores the result in
   * lastResult. It then either builds the rows, or shows the empty placeholder with a short
   * notice.
   */
  private void showSearchResults(RecordSet paramRecordSet)
  {
    this.resultsPanel.B8();
    this.resultsPanel.o();
    

    // rowRecords is emptied before the query, so until buildResultRows refills it no row maps to a
    // record and getSelectedRecord returns null.
    this.rowRecords.clear();
    try
    {
      RecordSet localRecordSet = null;
      
      // The provider and department are read again from the fields at query time rather than taken
      // from the criteria record.
      Long localLong1 = (Long)this.enterpriseField.getValue();
      

      Long localLong2 = (Long)this.departmentField.getValue();
      
      String nameFilter = paramRecordSet.records.get(0).getField("PatientName").getString();
      
      Map<String, RecordSet> localMap;
      // The PatientPhoto flag chooses the route. With it, the active service's searchPatients
      // receives the IDs as strings (a null ID stays null) and true. Without it, a filter record
      // goes to the session's generic execute call.
      if (paramRecordSet.records.get(0).getField("PatientPhoto") != null)
      {
        String str1 = localLong1 == null ? null : localLong1.toString();
        
        String str2 = localLong2 == null ? null : localLong2.toString();
        
        localMap = IwMobileApp.getInstance().getActiveService().searchPatients(str1, str2, nameFilter, true);
      }
      else {
        Record filterRecord = new Record();
        // The department value may be null here, and it is still added to the filter.
        filterRecord.add(new DataField("IDHEALTHPROVIDER", "Long", this.enterpriseField.getValue()));
        filterRecord.add(new DataField("IDDEPARTMENT", "Long", this.departmentField.getValue()));
        // A null name leaves the field out; searchAction always supplies a string, which may be
        // empty.
        if (nameFilter != null) {
          filterRecord.add(new DataField("PATIENTNAME", "String", nameFilter));
        }
        
        RecordSet localRecordSet1 = new RecordSet();
        localRecordSet1.add(filterRecord);
        
        Map<String, Object> localHashMap = new HashMap<>();
        // These request parameters are the same fixed values on every search; only rsFilter
        // changes.
        localHashMap.put("ID", Long.valueOf(0L));
        localHashMap.put("FormID", Long.valueOf(172L));
        localHashMap.put("KeyIndex", Integer.valueOf(-1203));
        localHashMap.put("rsFilter", localRecordSet1);
        localHashMap.put("rsInput", new RecordSet());
        
        localMap = this.connection.execute("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecordSql", localHashMap);
      }
      
      // Both routes must return their rows under the key rsResult; a missing key gives null and
      // leads to the empty-result branch.
      localRecordSet = (RecordSet)localMap.get("rsResult");
      
      this.lastResult = localRecordSet;
      
      if ((localRecordSet != null) && (!localRecordSet.records.isEmpty()))
      {
        if ((this.requestOptions != null) && (this.requestOptions.containsKey("DistinctIDPatient")))
        {
          this.lastResult = distinctByPatientId(this.lastResult);
        }
        
        // buildResultRows receives lastResult, so when the option is set it shows the reduced set.
        buildResultRows(this.lastResult);
      }
      else
      {
        showEmptyResults();
        

        Y9().Q7();
        try
        {
          // A failure to show the notice is ignored, so the empty state stays in place.
          Toast.makeText(IwMobileApp.getInstance().getPayload(), "Nenhum registro retornado", 0).show();

        }
        catch (Exception localException)
        {
        }
      }
    } catch (Exception localException) {
      // Service errors are joined into one dialog, one message per line; unlike other failures,
      // this branch does not put the placeholder back in the results area.
      if ((localException instanceof ServiceException))
      {
        ArrayList<String> localArrayList = IwMobileApp.getInstance().extractErrorMessages((ServiceException)localException);
        StringBuilder localStringBuilder = new StringBuilder();
        
        for (String str : localArrayList)
        {
          localStringBuilder.append(str);
          localStringBuilder.append("\n");
        }
        
        String message = localStringBuilder.toString();
        ui.Dialogs.Kc("Erro", message, "OK", null);
      } else {
        showEmptyResults();
        


        Y9().Q7();
        MessageBox.show(MessageType.ERROR, DialogOptions.OK, localException.getMessage());
      }
    }
  }
  

  /**
   * Replaces the results content with a BorderLayout that holds one unlabelled button showing a
   * glyph icon. buildResultRows switches the layout back to a BoxLayout before adding rows.
   */
  private void showEmptyResults()
  {
    styles.Style localStyle = styles.StyleFactory.j().g("Button");
    localStyle.C0(graphics.Colors.a);
    localStyle.Q0(graphics.Colors.a);
    localStyle.l0(4);
    ui.IconFactory localIconFactory = ui.IconFactory.m0((char)60022, localStyle);
    
    this.resultsPanel.B8();
    this.resultsPanel.V8(new layouts.BorderLayout());
    
    Button2 localButton = new Button2("", localIconFactory);
    localButton.l1().l0(4);
    
    this.resultsPanel.j7("Center", localButton);
    
    this.resultsPanel.o();
    this.resultsPanel.h();
  }
  
  private void openClothesRegistration(final Record paramRecord)
  {
    // The current screen is captured before the form is built, so the form's back action returns
    // to it.
    final ui.Screen screen = ui.Application.f0().Q();
    ui.Screen localScreen = new ClothForm(this.connection, "Cadastro de Roupas", paramRecord, true);
    localScreen.Ib();
    String str = "TT_Back";
    String lblBackKey = translate(str);
    localScreen.kb(new ui.Action(lblBackKey)
    {
      @Override
      public void g(events.ActionEvent paramAnonymousActionEvent) {
        // A false result from saveRegistration leaves the user on the form after the error
        // message. Kb on the captured screen runs only when there was nothing to save or every
        // write succeeded.
        if (!PatientSearchPanel.this.saveRegistration((ClothForm) localScreen)) return;
        screen.Kb();
      }
    });
  }
  
  /**
   * Opens a PatientPanel for the record and passes backAction, set through setBackAction, as its
   * exit handler; this is null if the caller never set it. The panel's own back action calls Kb on
   * the screen captured at entry, without saving anything.
   */
  private void openLaundryMenu(final Record paramRecord)
  {
    final ui.Screen screen = ui.Application.f0().Q();
    PatientPanel localPatientPanel = new PatientPanel(this.connection, "Menu Lavanderia", paramRecord);
    
    localPatientPanel.setExitHandler(this.backAction);
    
    localPatientPanel.Ib();
    String str = "TT_Back";
    String lblBackKey = translate(str);
    localPatientPanel.kb(new ui.Action(lblBackKey)
    {
      @Override
      public void g(events.ActionEvent paramAnonymousActionEvent) {
        screen.Kb();
      }
    });
  }
  
  /**
   * Rebuilds the results area from a record set: one SelectableRow per record, all sharing one
   * ButtonGroup. Each row wraps the panel from createPatientRows and is mapped to its record in
   * rowRecords.
   */
  private void buildResultRows(RecordSet paramRecordSet)
  {
    this.resultsPanel.B8();
    this.resultsPanel.V8(layouts.BoxLayout.u());
    this.resultsPanel.o();
    ui.ButtonGroup localButtonGroup = new ui.ButtonGroup();
    
    if ((paramRecordSet == null) || (paramRecordSet.records.isEmpty()))
    {
      showEmptyResults();
    } else {
      // An Error field on the first record marks the whole result as failed: its text is shown and
      // no rows are built.
      if (paramRecordSet.records.get(0).getField("Error") != null)
      {
        MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro na execução da pesquisa.\n[" + paramRecordSet.records.get(0).getField("Error").getString() + "]");
        


        return;
      }
      // createPatientRows returns one panel per record in the same order, so the index i below
      // pairs each record with its panel.
      this.rowPanels = createPatientRows(paramRecordSet);
      this.detailPanels = null;
      if ((this.rowPanels != null) && (this.rowPanels.length > 0))
      {
        // Each row panel must hold a ui.Panel at position 1, otherwise the cast throws and
        // showSearchResults reports the exception.
        this.detailPanels = new ui.Panel[this.rowPanels.length];
        for (int j = 0; j < this.rowPanels.length; j++) {
          ui.Component localComponent = this.rowPanels[j].V7(1);
          this.detailPanels[j] = ((ui.Panel)localComponent);
        }
      }
      


      int i = 0;
      // i walks the records and rowPanels together; both hold one entry per record.
      for (Record localObject1 : paramRecordSet.records)
      {
        ui.Panel localPanel = this.rowPanels[i];
        widgets.SelectableRow localSelectableRow = new widgets.SelectableRow();
        localSelectableRow.X5(localPanel);
        
        localSelectableRow.O9(true);
        localSelectableRow.C9(localButtonGroup);
        
        localSelectableRow.e7("Center", localPanel);
        localSelectableRow.z6("Label");
        
        localSelectableRow.l1().I0(0);
        localPanel.l1().I0(30);
        ui.Component localBody;
        Button2 localObject4;
        // localBody is null only when detailPanels is null or empty, which happens when
        // createPatientRows returned no panels.
        if ((this.detailPanels != null) && (this.detailPanels.length != 0))
        {
          localBody = this.detailPanels[i];
        }
        else
        {
          localBody = null;
        }
        
        // Each row gets its own details button, and that row's listener compares the pressed
        // component with this specific button.
        Button2 localObject5 = ComponentFactory.createButton(true, "Ver detalhes", ColorPalette.colorSteelBlue);
        
        localObject4 = localObject5;
        if (localBody != null)
        {
          localBody.C6(false);
          localBody.J5(true, false);
          ui.Panel localObject6 = createDetailsToggle(localObject4);
          localPanel.d7((ui.Component)localObject6);
          // With a single result the detail panel is opened further down, so the button starts
          // with the collapse icon instead of the expand icon set by createDetailsToggle.
          if (paramRecordSet.records.size() == 1) {
            localObject4.i(this.collapseIcon);
          }
        }
        
        // a press on the details button shows or hides the row's detail panel
        localSelectableRow.i0(evt -> {
          ui.Panel[] details = this.detailPanels;
          if ((details != null) && (details.length > 0))
          {
            // The component under the event's coordinates decides the outcome. Any press first
            // records a select action, and only a press on this row's details button records a
            // details action and flips the detail panel.
            ui.Component pressed = localSelectableRow.W7(evt.h(), evt.i());
            localSelectableRow.x9(new ui.Action("select"));
            if (pressed == localObject4)
            {
              localSelectableRow.x9(new ui.Action("details"));
              localBody.C6(!localBody.L3());
              localBody.J5(!localBody.L3(), false);
              // The icon follows the value L3 returns after the toggle: collapseIcon when it is
              // true, expandIcon when it is false.
              if (localBody.L3()) {
                localObject4.i(this.collapseIcon);
              } else {
                localObject4.i(this.expandIcon);
              }
              localObject4.o();
            }
          }
          this.resultsPanel.h();
        });
        
        // When the row changes, collapseOthers resets the other rows. This row's panel then gets
        // 90 if u9 is true and 30 otherwise; getSelectedRecord uses the same u9 test.
        localSelectableRow.t(evt -> {
          collapseOthers(localSelectableRow);
          if (localSelectableRow.u9()) {
            localPanel.l1().I0(90);
          } else {
            localPanel.l1().I0(30);
          }
          this.resultsPanel.h();
        });
        
        this.resultsPanel.d7(localSelectableRow);
        
        // The SelectableRow, not its inner panel, is the key, because getSelectedRecord looks up
        // the SelectableRow children of resultsPanel.
        this.rowRecords.put(localSelectableRow, localObject1);
        i++;
      }
      


      // A single result is preselected. The first key of rowRecords is that row: it gets P9(true),
      // its panel gets 90, and its detail panel is opened.
      if (paramRecordSet.records.size() == 1) {
        ((widgets.SelectableRow)this.rowRecords.keySet().iterator().next()).P9(true);
        this.rowPanels[0].l1().I0(90);
        if (this.detailPanels != null)
        {
          ui.Component localObject1 = this.detailPanels[0];
          localObject1.C6(true);
          localObject1.J5(!localObject1.L3(), false);
        }
      } else {
        paramRecordSet.records.size();
      }
      
      this.resultsPanel.h();
    }
  }
  
  /**
   * Builds, for each record, a panel with two stacked parts. The header holds the name, a summary
   * line and the attendance number. The detail part holds the IDPATIENT number, status, provider
   * name, mother's name and start date. Optional labels are left out when their field is null or
   * empty.
   */
  private ui.Panel[] createPatientRows(RecordSet paramRecordSet) {
    this.resultsPanel.B8();
    this.resultsPanel.o();
    
    ui.Panel[] arrayOfPanel = new ui.Panel[paramRecordSet.records.size()];
    int i = 0;
    for (Record localRecord : paramRecordSet.records)
    {
      // Each record must carry all ten fields read here. ID and IDPATIENT must also be non-null,
      // because their labels call toString on them.
      Long id = (Long)localRecord.getField("ID").getValue();
      String patientName = localRecord.getField("NAME").getString();
      String motherName = localRecord.getField("MOTHERNAME").getString();
      String patientAge = localRecord.getField("PATIENTAGE").getString();
      Date birthDate = (Date)localRecord.getField("BIRTHDAY").getValue();
      Long patientId = (Long)localRecord.getField("IDPATIENT").getValue();
      String hpName = localRecord.getField("HEALTHPROVIDERNAME").getString();
      Date checkInDate = (Date)localRecord.getField("CHECKINDATE").getValue();
      Integer status = (Integer)localRecord.getField("STATUS").getValue();
      Integer gender = (Integer)localRecord.getField("GENDER").getValue();
      


      String str1 = "";
      // A gender of 1 gives "Masc.", any other positive value gives "Fem.", and null, 0 or a
      // negative value gives nothing.
      if ((gender != null) && (gender.intValue() > 0))
      {
        if (gender.intValue() == 1)
        {
          str1 = "Masc.";
        }
        else
        {
          str1 = "Fem.";
        }
      }
      

      // Example: age "35", gender 2 and a birth date give "Nasc: " + the formatted date + "  35
      // Fem.". With no birth date, no age and no usable gender, the summary is empty.
      String str2 = patientAge == null ? "" : patientAge + " ";
      
      str2 = str2 + str1;
      

      String str3 = "";
      if (birthDate == null)
      {
        str3 = "";
      }
      else
      {
        str3 = "Nasc: " + IwMobileApp.getInstance().formatDate(birthDate) + "  ";
      }
      

      String str4 = str3 + str2;
      


      ui.Panel localObject1 = new ui.Panel(layouts.BoxLayout.u());
      styles.Style localObject2 = localObject1.l1();
      ((styles.Style)localObject2).n1((byte)2);
      ((styles.Style)localObject2).d1(1, 0, 1, 1);
      
      ui.Panel localObject3 = new ui.Panel(layouts.BoxLayout.u());
      
      widgets.SpanLabel localLabel1 = new widgets.SpanLabel(patientName);
      localLabel1.l1().n1((byte)2);
      localLabel1.l1().d1(1, 0, 1, 1);
      localLabel1.l9().S0(ui.Font.B(64, 1, 0));
      localLabel1.l9().Q0(ColorPalette.colorForestGreen);
      localLabel1.l9().C0(graphics.Colors.d);
      

      ((ui.Panel)localObject1).d7(localLabel1);
      
      widgets.SpanLabel localLabel2 = new widgets.SpanLabel("Nrº Atend.: " + id.toString());
      localLabel2.l1().n1((byte)2);
      localLabel2.l1().d1(0, 0, 1, 1);
      localLabel2.l9().S0(ui.Font.B(64, 1, 0));
      localLabel2.l9().Q0(ColorPalette.colorNavy);
      localLabel2.l9().C0(graphics.Colors.d);
      
      // The attendance number label is placed alongside the summary; when birth date, age and
      // gender all yield nothing it is shown alone.
      if (str4.length() > 0)
      {
        widgets.SpanLabel summaryLabel = new widgets.SpanLabel(str4);
        summaryLabel.l1().n1((byte)2);
        summaryLabel.l1().d1(0, 0, 1, 1);
        summaryLabel.l9().S0(ui.Font.B(64, 1, 8));
        summaryLabel.l9().Q0(ColorPalette.colorForestGreen);
        summaryLabel.l9().C0(graphics.Colors.d);
        
        ((ui.Panel)localObject1).d7(layouts.BorderLayout.n(null, summaryLabel, localLabel2));
      }
      else
      {
        ((ui.Panel)localObject1).d7(layouts.BorderLayout.n(null, null, localLabel2));
      }
      
      widgets.SpanLabel recordLabel = new widgets.SpanLabel("Nrº Prontuário: " + patientId.toString());
      recordLabel.l1().n1((byte)2);
      recordLabel.l1().d1(0, 0, 1, 1);
      recordLabel.l9().S0(ui.Font.B(64, 1, 8));
      recordLabel.l9().Q0(ColorPalette.colorNavy);
      recordLabel.l9().C0(graphics.Colors.d);
      
      widgets.SpanLabel localLabel3 = new widgets.SpanLabel("");
      // Without a status, the detail part still gets an empty label in that slot.
      if (status != null)
      {
        // The status text is looked up as the K_CAP_ADMISSION_STATUS constant for this status
        // value.
        String statusDesc = CacheManager.getConstantValue(this.connection, "K_CAP_ADMISSION_STATUS", status);
        
        localLabel3 = new widgets.SpanLabel(statusDesc);
        localLabel3.l1().n1((byte)2);
        localLabel3.l1().d1(0, 0, 1, 1);
        localLabel3.l9().S0(ui.Font.B(64, 1, 8));
        
        int statusColor = graphics.Colors.c;
        
        // Colors by status: 0 and 5 give coral, 1 navy and 2 red; any other value keeps
        // graphics.Colors.c.
        switch (status.intValue()) {
        case 0: 
          statusColor = ColorPalette.colorCoral;
          break;
        case 1: 
          statusColor = ColorPalette.colorNavy;
          break;
        case 2: 
          statusColor = ColorPalette.colorRed;
          break;
        case 5: 
          statusColor = ColorPalette.colorCoral;
        }
        

        localLabel3.l9().Q0(statusColor);
        localLabel3.l9().C0(graphics.Colors.a);
      }
      
      localObject3.d7(layouts.BorderLayout.n(null, localLabel3, recordLabel));
      

      if ((hpName != null) && (!hpName.isEmpty()))
      {
        widgets.SpanLabel localLabel4 = new widgets.SpanLabel(hpName);
        localLabel4.l1().n1((byte)2);
        localLabel4.l1().d1(0, 0, 1, 1);
        localLabel4.l9().S0(ui.Font.B(64, 1, 0));
        localLabel4.l9().Q0(ColorPalette.colorForestGreen);
        localLabel4.l9().C0(graphics.Colors.d);
        
        localObject3.d7(localLabel4);
      }
      
      if ((motherName != null) && (!motherName.isEmpty()))
      {
        widgets.SpanLabel localLabel5 = new widgets.SpanLabel("Nome Mãe: " + motherName);
        localLabel5.l1().n1((byte)2);
        localLabel5.l1().d1(0, 0, 1, 1);
        localLabel5.l9().S0(ui.Font.B(64, 1, 8));
        localLabel5.l9().Q0(ColorPalette.colorForestGreen);
        localLabel5.l9().C0(graphics.Colors.d);
        
        localObject3.d7(localLabel5);
      }
      
      if (checkInDate != null)
      {
        String str5 = "Dt. Inicio: " + IwMobileApp.getInstance().formatDateTime(checkInDate);
        
        widgets.SpanLabel localLabel6 = new widgets.SpanLabel(str5);
        localLabel6.l1().n1((byte)2);
        localLabel6.l1().d1(0, 0, 1, 1);
        localLabel6.l9().S0(ui.Font.B(64, 1, 8));
        localLabel6.l9().Q0(ColorPalette.colorForestGreen);
        localLabel6.l9().C0(graphics.Colors.a);
        
        localObject3.d7(localLabel6);
      }
      
      localObject2 = ((ui.Panel)localObject3).l1();
      ((styles.Style)localObject2).n1((byte)2);
      ((styles.Style)localObject2).d1(0, 1, 1, 1);
      
      ui.Panel localObject4 = new ui.Panel(layouts.BoxLayout.u());
      // The header is added first and the detail part second; buildResultRows takes position 1 of
      // this panel as the part that the details button toggles.
      arrayOfPanel[i] = localObject4;
      

      ((ui.Panel)localObject4).i7((ui.Component)localObject1);
      ((ui.Panel)localObject4).i7((ui.Component)localObject3);
      

      ((ui.Panel)localObject4).l1().I0(0);
      
      styles.Style localStyle = ((ui.Panel)localObject4).l1();
      // Each row panel gets a rounded border drawn with this stroke, plus teal and steel-blue
      // colors.
      Stroke localBorder = new Stroke(2.0F, 2, 0, 1.0F);
      localStyle.K0(styles.RoundRectBorder.J0().W0(0).X0(10).V0(localBorder));
      
      localStyle.n1((byte)2);
      localStyle.d1(0, 1, 0, 0);
      
      localStyle.C0(ColorPalette.colorTeal);
      localStyle.Q0(ColorPalette.colorSteelBlue);
      
      i++;
    }
    
    return arrayOfPanel;
  }
  
  /**
   * Returns an icon rather than a button, and the split pane builder receives it in the
   * constructor; createPrevButton works the same way with another glyph.
   */
  private Icon createNextButton() {
    styles.Style localStyle = styles.StyleFactory.j().g("Button");
    localStyle.C0(graphics.Colors.i);
    localStyle.Q0(graphics.Colors.i);
    localStyle.l0(4);
    
    Icon localIcon = ui.IconFactory.m0((char)58830, localStyle).c0(200);
    

    return localIcon;
  }
  
  private Icon createPrevButton() {
    styles.Style localStyle = styles.StyleFactory.j().g("Button");
    localStyle.C0(graphics.Colors.i);
    localStyle.Q0(graphics.Colors.i);
    localStyle.l0(4);
    
    Icon localIcon = ui.IconFactory.m0((char)58831, localStyle).c0(200);
    

    return localIcon;
  }
  
  /**
   * Gives the button the expand icon and wraps it in its own BorderLayout panel, which is what
   * gets added to the row panel. The row's listener changes the icon later.
   */
  private ui.Panel createDetailsToggle(Button2 paramButton2)
  {
    paramButton2.i(this.expandIcon);
    
    paramButton2.K7(1);
    

    paramButton2.l1().S0(ui.Font.B(64, 4, 8));
    paramButton2.l1().n1((byte)2);
    paramButton2.l1().d1(0, 0, 0, 3);
    


    paramButton2.l1().l0(0);
    
    ui.Panel localPanel = layouts.BorderLayout.n(null, paramButton2, null);
    localPanel.l1().n1((byte)2);
    localPanel.l1().d1(0, 0, 5, 5);
    

    paramButton2.X5(localPanel);
    
    return localPanel;
  }
  
  /**
   * Returns an Icon built from the glyph with the forest-green button style; the constructor uses
   * it for the expand and collapse icons.
   */
  private Icon createIconButton(char paramChar)
  {
    styles.Style localStyle = styles.StyleFactory.j().g("Button");
    localStyle.C0(ColorPalette.colorForestGreen);
    localStyle.Q0(ColorPalette.colorForestGreen);
    localStyle.l0(4);
    
    Icon localIcon = ui.IconFactory.m0(paramChar, localStyle);
    
    return localIcon;
  }
  
  /**
   * Walks the children of resultsPanel and returns the record of the first SelectableRow whose u9
   * is true. It returns null when no row qualifies, when only the placeholder is shown, or when
   * the row has no entry in rowRecords.
   */
  public Record getSelectedRecord() {
    for (int i = 0; i < this.resultsPanel.X7(); i++)
    {
      ui.Component localComponent = this.resultsPanel.V7(i);
      


      if ((localComponent instanceof widgets.SelectableRow))
      {
        widgets.SelectableRow localSelectableRow = (widgets.SelectableRow)localComponent;
        if (localSelectableRow.u9())
        {
          return (Record)this.rowRecords.get(localSelectableRow);
        }
      }
    }
    return null;
  }
  
  /**
   * Must be called before a Select press in mode 1 if the laundry menu is to receive an exit
   * handler.
   */
  public void setBackAction(ui.Action paramAction) {
    this.backAction = paramAction;
  }
  
  /**
   * Takes 0 for clothes registration or 1 for the laundry menu; the value is read only when Select
   * is pressed.
   */
  public void setMode(int paramInt) {
    this.mode = paramInt;
  }
  
  @Override
  public void onListChanged(SelectionList paramSelectionList)
  {
    // Only the provider list triggers a reload. The department list's entries are replaced by the
    // departments of the newly chosen provider, or by none when no provider is chosen.
    if (paramSelectionList == this.enterpriseField.getList())
    {
      this.departmentOptions = loadDepartments((Long)this.enterpriseField.getValue());
      this.departmentField.getList().setEntries(this.departmentOptions);
    }
  }
  /**
   * Stores what the registration form confirmed (getResultCode 1, getState): the piece of clothing
   * of the admission (a new one is with the resident, LOCATION 0), a status justification as an
   * occurrence of it, and a chosen picture as its main image (REFERENCETYPE 21, as ClothImagePanel
   * stores its images). False, after telling the user, when a write fails.
   */
  private boolean saveRegistration(ClothForm form)
  {
    // Any result code other than 1 counts as nothing to save and lets the form close.
    if (form.getResultCode() != 1) {
      return true;
    }
    ClothForm.ClothState state = form.getState();
    try
    {
      Record cloth = new Record();
      cloth.add(new DataField("ID", "Long", state.getRecordId()));
      cloth.add(new DataField("IDAdmission", "Long", state.getIdAdmission()));
      cloth.add(new DataField("SCCloth", "Long", state.getClothId()));
      cloth.add(new DataField("Status", "Integer", state.getStatus()));
      cloth.add(new DataField("Description", "String", state.getDescription()));
      // A missing record ID means a new cloth, inserted with _NEWROW 1 and Location 0; otherwise
      // the existing row is updated and Location is not sent.
      if (state.getRecordId() == null) {
        cloth.add(new DataField("Location", "Integer", 0));
      }
      cloth.add(new DataField("_NEWROW", "Integer", state.getRecordId() == null ? 1 : 0));
      cloth.add(new DataField("_KEYNAME", "String", "ID"));
      RecordSet rsCloth = new RecordSet();
      rsCloth.add(cloth);
      RecordSet saved = ComponentFactory.saveRecords(this.connection, "CapCloth", rsCloth);
      // The ID returned by the save is written back into the state. The occurrence and image below
      // then point to it, and leaving the form again updates the same row instead of inserting
      // another.
      state.setRecordId((Long) saved.records.get(0).getField("ID").getValue());

      // A justification object already written in an earlier pass is skipped, so a retry after a
      // later failure does not insert it twice.
      if ((state.getRecord() != null) && (state.getRecord() != this.savedJustification))
      {
        Record exception = new Record();
        exception.add(new DataField("ID", "Long", null));
        exception.add(new DataField("IDCloth", "Long", state.getRecordId()));
        // Every field of the justification record is copied onto the occurrence after ID and
        // IDCloth.
        for (DataField field : state.getRecord().fields) {
          exception.add(field);
        }
        exception.add(new DataField("Pendency", "Integer", 0));
        exception.add(new DataField("CreationDate", "Date", new Date()));
        exception.add(new DataField("_NEWROW", "Integer", 1));
        exception.add(new DataField("_KEYNAME", "String", "ID"));
        RecordSet rsException = new RecordSet();
        rsException.add(exception);
        ComponentFactory.saveRecords(this.connection, "CAPCLOTHEXCEPTION", rsException);
        // savedJustification is updated only after the insert succeeds, so a failed insert is
        // attempted again the next time the user leaves the form.
        this.savedJustification = state.getRecord();
      }

      if (state.getImagePath() != null)
      {
        String rootDir = IwMobileApp.getInstance().getSession().getSettings().getRootDir();
        Map<String, Long> ids = IwMobileApp.getInstance().getSession().uploadImage(rootDir, state.getRecordId(), 21L, "", state.getImagePath());
        Long imageId = null;
        // The loop leaves imageId at the last value the map yields, or at null when the map is
        // empty; that value becomes IDIMAGEMAIN.
        for (Long id : ids.values()) {
          imageId = id;
        }
        Record main = new Record();
        main.add(new DataField("ID", "Long", state.getRecordId()));
        main.add(new DataField("IDIMAGEMAIN", "Long", imageId));
        main.add(new DataField("_NEWROW", "Integer", 0));
        main.add(new DataField("_KEYNAME", "String", "ID"));
        RecordSet rsMain = new RecordSet();
        rsMain.add(main);
        ComponentFactory.saveRecords(this.connection, "CapCloth", rsMain);
        state.setIdImageMain(imageId);
        // Clearing the path after the main image is stored keeps a later save from uploading the
        // same picture again.
        state.setImagePath(null);
      }
      return true;
    }
    catch (Exception e)
    {
      // Writes done before the failure are not undone; returning false keeps the user on the form
      // so the save can be tried again.
      MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao gravar a roupa.\n[" + e.getMessage() + "]");
      return false;
    }
  }
}
