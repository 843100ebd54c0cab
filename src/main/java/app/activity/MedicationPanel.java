/*
 * Lets the user enter or edit one medication line of an encounter: either pick a registered
 * medicine through a server search or type an unregistered one, then give dosage, purchase
 * quantity, recipe type and comments. The search action sends the typed text to the server and
 * keeps the results that match the price-type parameter. It sorts them by SCCodeName and shows
 * them in a single-select screen; the pick fills the medicine ID, active ingredient, trade name
 * and the panel's alternateId. Change listeners keep a picked medicine and a hand-typed one from
 * coexisting. Confirm validates the form, copies it into the shared MedicationData and sets
 * dialogResult to 1, while Cancel sets it to -1. A caller may fill the form first through
 * setItemNumber or loadFromRecord, then reads getDialogResult and getMedicationData.
 */
package app.activity;

import api.DataField;
import api.RecordSet;
import api.Record;
import api.Session2;
import app.admission.SingleSelectPanel;
import app.admission.StatusPanel;
import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.DialogFactory;
import app.model.DialogFactory.EditDialog;
import app.model.DialogFactory.InputDialog;
import app.model.DialogFactory.ListDialog;
import app.model.DialogFactory.MapSelectDialog;
import app.model.DialogFactory.TextDialog;
import app.model.MessageBox;
import app.model.MessageType;
import app.model.DialogOptions;
import app.pdf.CalendarField;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import graphics.Colors;
import ui.Icon;
import ui.Button2;
import ui.Action;
import ui.Component;
import ui.Panel;
import ui.Application;
import ui.Stroke;
import ui.Font;
import ui.TextArea;
import ui.IconFactory;
import ui.Screen;
import styles.Style;
import styles.StyleFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

public class MedicationPanel extends StatusPanel {

   /**
    * Holds the values Confirm copies out of the form, or that loadFromRecord reads from a stored
    * record. The panel keeps a single instance and hands it out through getMedicationData.
    */
   public class MedicationData {
       
       /**
        * Set only by loadFromRecord, so it stays null for an item entered from scratch.
        */
       private Long id;
       /**
        * A primitive long, so getEncounterId always returns a non-null Long boxed from it.
        */
       private long encounterId;
       private Integer sequence;
       /**
        * Null when the medicine was typed by hand rather than picked from the search.
        */
       private Long medicineId;
       /**
        * Confirm copies this from the panel-level alternateId, not from the form's text fields.
        */
       private Long alternateId;
       private String activeIngredient;
       private String alternateName;
       /**
        * Holds the selected index of the recipe-type select, not a code read from it.
        * loadFromRecord feeds it back through setIndexOrClear.
        */
       private Integer recipeType;
       private String typedMedicine;
       private String dosage;
       private String buyQuantity;
       private String comments;
       
       public String getAlternateName() {
          return alternateName;
       }

       public String getBuyQuantity() {
          return buyQuantity;
       }

       public String getComments() {
          return comments;
       }

       public String getDosage() {
           return dosage;
       }

       public Long getId() {
          return id;
       }

       public Long getAlternateId() {
           return alternateId;
       }
       
       public Long getEncounterId() {
          return encounterId;
       }

       public String getTypedMedicine() {
           return typedMedicine;
       }

       public Integer getRecipeType() {
           return recipeType;
       }

       public Long getMedicineId() {
           return medicineId;
       }
       
       public String getActiveIngredient() {
           return activeIngredient;
       }
       
       public Integer getSequence() {
           return sequence;
       }

       public final void setAlternateName(String alternateName) {
          this.alternateName = alternateName;
       }

       public final void setBuyQuantity(String buyQuantity) {
          this.buyQuantity = buyQuantity;
       }

       public final void setComments(String comments) {
          this.comments = comments;
       }

       public final void setDosage(String dosage) {
          this.dosage = dosage;
       }

       public final void setId(Long id) {
          this.id = id;
       }

       public final void setAlternateId(Long alternateId) {
          this.alternateId = alternateId;
       }
       
       public final void setEncounterId(long encounterId) {
          this.encounterId = encounterId;
       }

       public final void setTypedMedicine(String typedMedicine) {
          this.typedMedicine = typedMedicine;
       }

       public final void setRecipeType(Integer recipeType) {
          this.recipeType = recipeType;
       }

       public final void setMedicineId(Long medicineId) {
          this.medicineId = medicineId;
       }

       public final void setActiveIngredient(String activeIngredient) {
          this.activeIngredient = activeIngredient;
       }

       public final void setSequence(Integer sequence) {
          this.sequence = sequence;
       }
   }
   
    /**
     * The alternate id of the currently chosen medicine. A search pick and loadFromRecord set it;
     * the medicine listeners, the typed-medicine listener and clearFields reset it to null.
     * Confirm copies whatever value it holds at that moment.
     */
    private Long alternateId;
    
    /**
     * Cancel also writes -1, so a caller can't tell a cancelled form from one that was never
     * confirmed; only 1 means confirmed.
     */
    public final int noResult = -1;
    
    private int dialogResult = noResult;
    
    private DialogFactory formBuilder = new DialogFactory();
    
    
    /**
     * Sent to the server as the TYPENAME filter value of every search.
     */
    private final String entityName = "Medicamentos";
    /**
     * Reused across Confirm presses and loadFromRecord calls. Fields that loadFromRecord skips
     * keep their earlier values.
     */
    private MedicationData medicationData = new MedicationData();
    
    
    /**
     * Runs the medicine search. It is attached to the medicine field only when the panel is
     * editable.
     */
    Action searchCommand = new Action("searchCmd_SCMedicament") {
        public void g(final events.ActionEvent e) {
            try {
                // The search needs at least three characters: "ab" shows the attention message at
                // the end, while "abc" goes to the server.
                if (medicineField.getText() != null && medicineField.getText().length() >= 3) {
                    final Map<String, Object> map = new HashMap<String, Object>();
                    final RecordSet recordSet = new RecordSet();
                    final Record record = new Record();
                    // One filter record carrying the entity name, the typed text, and F5 and
                    // ACTIVE both set to 1. It travels to the server under the key rsFilter.
                    record.addField(new DataField("TYPENAME", "String", entityName));
                    record.addField(new DataField("CODENAME", "String", medicineField.getText()));
                    record.addField(new DataField("F5", "Integer", 1));
                    record.addField(new DataField("ACTIVE", "Integer", 1));
                    recordSet.addRecord(record);
                    map.put("rsFilter", recordSet);
                    RecordSet rsResult = null;
                    Panel[] dataPanels = null;
                    
                    try {
                       // A failure in the server call shows an error message and stops the search.
                       final Map<String, Object> obGetMatExec = session.execute("BOGetMatExec", "MtsGetExeMaterial", "GetMaterialAlternate", map);
                       // The matches come back under the key rsResult; a missing key leaves
                       // rsResult null, which the next check treats like an empty result.
                       rsResult = (RecordSet)obGetMatExec.get("rsResult");
                    } catch (Exception exception) {
                       MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao pesquisar medicamento.\n[" + exception.getMessage() + "]");
                       return;
                    }
                    
                    // With no match, the error is shown and the form is emptied through
                    // clearFields, which also drops alternateId.
                    if (rsResult == null || rsResult.records.isEmpty()) {
                        MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Nenhum medicamento encontrado.");
                        clearFields(contentPanel);
                    } else {
                        // Filters rather than orders, despite its name: each record's CodeName is
                        // checked against priceType.
                        RecordSet orderedRecordSet = new RecordSet();
                        for (Record rs: rsResult.records) {
                           final String validationField = rs.getField("CodeName").getString();
                           // With priceType "0", records whose CodeName is "1" or "2" are dropped
                           // and all others kept. With priceType "1", only records whose CodeName
                           // is "1" are kept. Any other priceType value keeps no record.
                           if ((priceType.equals("0") && !(("1").equals(validationField) || ("2").equals(validationField))) ||
                               (priceType.equals("1") && ("1").equals(validationField))) {
                              orderedRecordSet.addRecord(rs);
                           }
                        }
                        // Sorting keeps every result; results with the same SCCodeName (other
                        // trade names or IDs) stay in their given order.
                        final RecordSet finalResult = sortByColumn(orderedRecordSet, "SCCodeName");
                        // The price filter can remove every server match, so emptiness is checked
                        // again here.
                        if (finalResult.records.isEmpty()) {
                            MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Nenhum medicamento encontrado.");
                            clearFields(contentPanel);
                        } else {
	                         // Captured before the select screen opens, so the back action below
	                         // can call Kb() on this same screen.
	                         final Screen screen = Application.f0().Q();
	                         // One row panel per record, in the record order of finalResult.
	                         // createResultRows never returns null and returns one row per record
	                         // here, so the check below always passes.
	                         Panel[] mainPanels = createResultRows(finalResult);
	                         
	                         if (mainPanels != null && mainPanels.length > 0) {
	                            dataPanels = new Panel[mainPanels.length];	                         
		                         for (int i = 0; i < mainPanels.length; i++) {
		                            dataPanels[i] = (Panel)mainPanels[i].V7(1);
		                         }
	                         }		                         
	                         // The record set and the row panels go in as parallel lists, so the
	                         // record returned by getSelectedRecord corresponds to the row the
	                         // user touched.
	                         final SingleSelectPanel singleSelectPanel = new SingleSelectPanel(session, "Seleção de Medicamento", finalResult, mainPanels, dataPanels); 
	                         singleSelectPanel.Ib();
	                         String backBtnTitle = IwMobileApp.getInstance().translate("TT_Back");
	                         // This action reads the select panel's result. Only result 1 with a
	                         // selected record fills the form; a null selection empties it; any
	                         // other result leaves the form as it was. Every path ends with
	                         // screen.Kb().
	                         singleSelectPanel.kb(new Action(backBtnTitle) {
                               public void g(final events.ActionEvent e) {
                                  int opCode = singleSelectPanel.getResult();
                                  if (opCode == 1) { // Confirmar
                                     final Record selectedRecord = singleSelectPanel.getSelectedRecord();
                                     if (selectedRecord != null) {
                                        try {
                                           // The medicine field now shows the numeric ID, which
                                           // Confirm later parses back with Long.parseLong.
                                           medicineField.setText(((Long)selectedRecord.getField("ID").getValue()).toString());
                                           activeIngredientField.setText( selectedRecord.getField("SCCodeName").getString() );
                                           tradeNameField.setText( selectedRecord.getField("AlternateName").getString() );
                                           // Replaces whatever alternateId an earlier pick left
                                           // behind with the chosen record's value.
                                           alternateId = (Long)selectedRecord.getField("IDAlternate").getValue();
                                           dosageField.getInput().f5();
                                        } catch (final Exception ex) {
                                           MessageBox.show( MessageType.ERROR, DialogOptions.OK, "Falha ao pesquisar medicamento.\n[" + ex.getMessage() + "]");
                                           clearFields(contentPanel);
                                        }
                                     } else { // selectedRecord == null
                                        clearFields(contentPanel);
                                     }
                                  }
                                  screen.Kb(); // Fecha o screen e retorna para o componente lancador (MedicationPanel)
                               }
	                         });
                        }
                    } 
                } else {
                   MessageBox.show( MessageType.ATTENTION, DialogOptions.OK, "Para pesquisa de medicamentos é necessário que o argumento de pesquisa tenha pelo menos 3 caracteres.");
                }
            } catch (final Exception ex2) {
                MessageBox.show( MessageType.ERROR, DialogOptions.OK, "Falha ao pesquisar medicamento.\n[" + ex2.getMessage() + "]");
            }
        }
    };
    
    Session2 session;
    
    private final long encounterId;
    
    /**
     * "1" by default. A parameter value of "2" is stored as "0", so the search filter only needs
     * to handle "0" and "1".
     */
    private String priceType;
    
    /**
     * The form's root panel. clearFields walks only its direct children.
     */
    private Panel contentPanel;
    
    private InputDialog itemField;
    private InputDialog medicineField;
    private EditDialog activeIngredientField;
    private EditDialog tradeNameField;
    private EditDialog typedMedicineField;
    private InputDialog dosageField;
    private InputDialog quantityField;
    private MapSelectDialog recipeTypeField;
    private EditDialog commentsField;
    
    private final Button2 confirmButton;
    private final Button2 cancelButtonRef;
    
    public MedicationPanel(final Session2 sessionArg, final String panelTitle, final long encounterIdArg, boolean canEdit) {
        super();
        Bb(panelTitle);
        Eb( config.CommonTransitions.n() );
        Fb( config.CommonTransitions.n() );
        
        
        this.session = sessionArg;
        this.encounterId = encounterIdArg;
        
        // Read once in the constructor, so a change to the system parameter takes effect only in
        // panels created afterwards.
        this.priceType = CacheManager.getSystemParameter(sessionArg, "MAT_MAP_PRICE_TYPE", "1");
        if (this.priceType.equals("2")) {
           this.priceType = "0";
        }
        
        contentPanel = new Panel( layouts.BoxLayout.u() );
        contentPanel.b9(true);
        contentPanel.a9(false);
        
        itemField = formBuilder.createInput("Item", false);
        
        // Without edit rights, the field is created without a search command.
        medicineField = formBuilder.createSearchInput("Medicamento", canEdit, true, false, canEdit ? searchCommand : null);
        activeIngredientField = formBuilder.createEdit("Principio Ativo", false);
        tradeNameField = formBuilder.createEdit("Nome Comercial", false);
        typedMedicineField = formBuilder.createLimitedEdit("Digitação do Medicamento", canEdit, 150, true);
        
        dosageField = formBuilder.createTextInput("Dosagem", true, true);
        quantityField = formBuilder.createTextInput("Qtde. p/ Compra", true, true);
        
        recipeTypeField = formBuilder.createMapSelect(sessionArg, "Tipo de Receituário", "K_CAP_MEDRECIPE_TYPE", true);
        
        commentsField = formBuilder.createTextArea("Comentários", true, 300, 3, 1, false);
        
        // When the medicine input's C() reports true, the ingredient, the trade name and
        // alternateId are dropped, so they can't outlive the medicine they came from.
        medicineField.getInput().i0(new events.ActionListener() {
           public void actionPerformed(events.ActionEvent arg0) {
              if (medicineField.getInput().C()) {
                 activeIngredientField.clear();
                 tradeNameField.clear();
                 alternateId = null;
              }
           }
        });
        
        // Emptying the medicine text by hand has the same effect: the derived ingredient, trade
        // name and alternateId are cleared.
        medicineField.getInput().b7(new events.ChangeListener() {
           public void a(int arg0, int arg1) {              
              if (medicineField.getText() == null || medicineField.getText().length() == 0) {
                 activeIngredientField.clear();
                 tradeNameField.clear();
                 alternateId = null;
              }
           }
        });
        
        // The typed medicine is cleared only while the medicine input's B7() is non-empty, so a
        // new ingredient coming from a search pick removes a hand-typed name.
        activeIngredientField.getInput().b7(new events.ChangeListener() {
           public void a(int arg0, int arg1) {              
              if (activeIngredientField.getText() != null) {
                 if (medicineField.getInput().B7().length() > 0) {
                    typedMedicineField.clear();
                 }
              }
           }
        });
        
        // Typing an unregistered medicine discards any picked one. medicineField is cleared before
        // activeIngredientField, whose own change listener clears the typed medicine only while
        // the medicine input's B7() is non-empty.
        typedMedicineField.getInput().b7(new events.ChangeListener() {
           public void a(int arg0, int arg1) {              
              if (typedMedicineField.getText() != null) {
                 if (typedMedicineField.getText().length() > 0) {
                    medicineField.clear();
                    activeIngredientField.clear();
                    tradeNameField.clear();
                    alternateId = null;
                 }
              }
           }
        });
        
        
        
        itemField.l1().n1((byte)2);
        itemField.l1().d1(1, 1, 1, 1);
        medicineField.l1().n1((byte)2);
        medicineField.l1().d1(1, 1, 1, 1);
        activeIngredientField.l1().n1((byte)2);
        activeIngredientField.l1().d1(1, 1, 1, 1);
        tradeNameField.l1().n1((byte)2);
        tradeNameField.l1().d1(1, 1, 1, 1);
        typedMedicineField.l1().n1((byte)2);
        typedMedicineField.l1().d1(1, 1, 1, 1);
        dosageField.l1().n1((byte)2);
        dosageField.l1().d1(1, 1, 1, 1);
        quantityField.l1().n1((byte)2);
        quantityField.l1().d1(1, 1, 1, 1);
        recipeTypeField.l1().n1((byte)2);
        recipeTypeField.l1().d1(1, 1, 1, 1);
        commentsField.l1().n1((byte)2);
        commentsField.l1().d1(1, 1, 1, 1);
        
        
        
        // Both buttons must exist before btPanel below adds them, and Java requires both final
        // fields to be assigned here.
        cancelButtonRef = createCancelButton();
        confirmButton = createConfirmButton();
        
        contentPanel.d7(itemField);
        contentPanel.d7(medicineField);
        contentPanel.d7(activeIngredientField);
        contentPanel.d7(tradeNameField);
        contentPanel.d7(typedMedicineField);
        // Dosage and quantity share one row, split into two cells.
        Panel p = new Panel(new layouts.GridLayout(1, 2));
        p.d7(dosageField);
        p.d7(quantityField);
        contentPanel.d7(p);
        contentPanel.d7(recipeTypeField);               
        contentPanel.d7(commentsField);
       
        styles.Border topSpacing =  styles.Border.E(2, Colors.lightGray);
        styles.Border spacing = styles.Border.p();
      
        Panel panelBtn = new Panel(new layouts.BorderLayout());
        panelBtn.l1().K0( styles.Border.i(topSpacing, spacing, spacing, spacing) );
        panelBtn.l1().n1((byte)2);
        panelBtn.l1().d1(1, 0, 0, 0);
        
        // The two blank buttons fill the outer cells of the four-cell row, leaving Confirm and
        // Cancel in the middle two.
        Panel btPanel = new Panel(new layouts.GridLayout(1, 4));
        btPanel.l1().n1((byte)2);
        btPanel.l1().d1(1, 1, 0, 0);
        btPanel.i7(new Button2(""));
        btPanel.i7(confirmButton);
        btPanel.i7(cancelButtonRef);
        btPanel.i7(new Button2(""));
        
        panelBtn.j7("Center", btPanel);
        
        // The form fills the centre and the button bar sits at the bottom.
        V8( new layouts.BorderLayout() );
        j7("Center", contentPanel);
        j7("South", panelBtn);
    }
    
    /**
     * Builds one display row per record, in record order, so rows[i] corresponds to the i-th
     * record. Each row shows SCCodeName with its ID, the trade name when present, the prescription
     * unit, and the application type. A null ID makes id.toString() throw, and the search action's
     * outer catch reports it.
     */
    private Panel[] createResultRows(final RecordSet recordSet) {
       final Panel[] rows = new Panel[recordSet.records.size()];
       int i = 0;
       for (final Record r : recordSet.records) {
          final Long id = (Long)r.getField("ID").getValue();
          final String codeName = r.getField("SCCodeName").getString();
          final String alternateName = r.getField("AlternateName").getString();
          // The row's own alternate id; the panel-level alternateId changes only when a row is
          // picked.
          final Long alternateId = (Long)r.getField("IDAlternate").getValue();
          final String measureUnitName = r.getField("MUPrescription").getString();
          final Integer applicTypeGroup = (Integer)r.getField("ApplicTypeGroup").getValue();
          String applicType = "";
          // The application type description is looked up in the cache only when the group is
          // present; otherwise the label reads "Via Admin.:  " with nothing after it.
          if (applicTypeGroup != null) {
             applicType = CacheManager.getDescription(session, "K_CAP_APPLICATION_TYPE", applicTypeGroup);
             
          }
          final styles.Border sp = styles.Border.p();
          final Component codeNameLabel = ComponentFactory.createLabel(true, codeName, ColorPalette.colorForestGreen, false);
          codeNameLabel.l1().K0( styles.Border.i(sp, sp, sp, sp) );
          codeNameLabel.l1().n1((byte)2);
          codeNameLabel.l1().d1(1, 0, 1, 1);
          
          final Component idLabel = ComponentFactory.createSmallLabel(true, id.toString(), ColorPalette.colorForestGreen);
          idLabel.l1().n1((byte)2);
          idLabel.l1().d1(0, 0, 1, 1);
          idLabel.l1().l0(0);

          final Panel codeNameIdPanel = new Panel( layouts.BoxLayout.u() );
          codeNameIdPanel.d7(codeNameLabel);
          codeNameIdPanel.d7(idLabel);

          // An empty TextArea stands in when there is no trade name, so every details panel has
          // three children in the same order.
          Component alternateNameLabel = new TextArea("");
          if (alternateName != null && alternateName.length() > 0) {
             alternateNameLabel = ComponentFactory.createLabel(true, alternateName, ColorPalette.colorNavy, false);
             alternateNameLabel.l1().K0( styles.Border.i(sp, sp, sp, sp) );
             alternateNameLabel.l1().n1((byte)2);
             alternateNameLabel.l1().d1(0, 1, 0, 0);
             alternateNameLabel.l1().K0( sp );
          }

          final Button2 muLabel = ComponentFactory.createButton(true, "Unid. Med.:  " + measureUnitName, ColorPalette.colorForestGreen);
          final Button2 applicLabel = ComponentFactory.createButton(true, "Via Admin.:  " + applicType, ColorPalette.colorForestGreen);
          
          final Panel detailsPanel = new Panel( layouts.BoxLayout.u() );
          detailsPanel.d7(alternateNameLabel);
          detailsPanel.d7(muLabel);
          detailsPanel.d7(applicLabel);

          detailsPanel.l1().n1((byte)2);
          detailsPanel.l1().d1(1, 1, 1, 1);
          
          final Panel mainPanel = new Panel( layouts.BoxLayout.u() );
          // Stored before the row is filled, at the same index as its record.
          rows[i] = mainPanel;
          mainPanel.i7(codeNameIdPanel);
          mainPanel.i7(detailsPanel);
          
          mainPanel.l1().I0(0);
          final Style style = mainPanel.l1();
          final Stroke border = new Stroke(2.0f, 2, 0, 1.0f);
          style.K0( styles.RoundRectBorder.J0().W0(0).X0(10).V0(border) );
          style.n1((byte)2);
          style.d1(0, 1, 0, 0);
          style.C0(ColorPalette.colorSteelBlue);
          style.Q0(ColorPalette.colorTeal);
          
          ++i;
       }
       return rows;
    }
    
    /**
     * Resets only the components iterated directly from the given panel, except the Item number, and
     * also drops the remembered alternateId.
     */
    private void clearFields(final Panel p) {
       // Dropped first, so alternateId is null even if resetting a component throws.
       alternateId = null;
       // Only direct children are visited, so fields inside a nested panel, such as the dosage and
       // quantity row, keep their text.
       for (final Component c : p) {
          // The item number survives, so Confirm can still read it as the sequence after a failed
          // search.
          if (c instanceof InputDialog && c != itemField) {
             ((InputDialog)c).setText("");
          }
          // A separate chain from the InputDialog check above, so a component matching both kinds
          // is reset twice.
          if (c instanceof EditDialog) {
             ((EditDialog)c).setText("");
          } else if (c instanceof TextDialog) {
              ((TextDialog)c).setText("");
          } else if (c instanceof CalendarField) {
              ((CalendarField)c).setValue(null);
          } else if (c instanceof ListDialog) {
              ((ListDialog)c).clear4();
          } else if (c instanceof MapSelectDialog) {
			 ((MapSelectDialog)c).clear2();
		  }
       }
    }
    
    /**
     * Builds the Cancel button with the shared button font, normal, hovered and pressed styles.
     * Its action records -1 and makes the same closing call on the current screen that Confirm
     * makes.
     */
    private Button2 createCancelButton() {
       final Style fontStyle = StyleFactory.j().g("Button");
       fontStyle.C0(ColorPalette.colorForestGreen);
       fontStyle.Q0(ColorPalette.colorForestGreen);
       fontStyle.l0(4);
       
       final Icon icon = IconFactory.m0('\ue5c9', fontStyle).c0(100);
       final Button2 cancelButton0 = new Button2("Cancelar", icon);
       cancelButton0.K7(2);
       cancelButton0.l1().l0(4);
       
       final Style styleNormal = cancelButton0.A2();
       styleNormal.S0( Font.B(64, 0, 8) );
       styleNormal.Q0(ColorPalette.colorForestGreen);
       styleNormal.C0(Colors.white);
       
       final Style styleHovered = cancelButton0.f2();
       styleHovered.S0( Font.B(64, 0, 8) );
       styleHovered.Q0( Colors.lightGray );
       styleHovered.C0( Colors.lightGray );
       
       final Style stylePressed = cancelButton0.v1();
       stylePressed.S0( Font.B(64, 0, 8) );
       stylePressed.Q0( Colors.lightGray );
       stylePressed.C0( Colors.lightGray );
       
       
       cancelButton0.l1().n1((byte)2);
       cancelButton0.l1().d1(0, 0, 0, 0);
       cancelButton0.l1().l0(4);

       cancelButton0.i0(new events.ActionListener() {
          public void actionPerformed(final events.ActionEvent arg0) {
             // Also the noResult value, so getDialogResult returns -1 both after Cancel and when
             // neither button was pressed.
             dialogResult = -1; // Cancel
             final Screen s = Application.f0().Q();
             s.U9().g(null);
          }
       });
       return cancelButton0;
    }
    
    /**
     * Builds the Confirm button, styled like Cancel. Its action checks the form in a fixed order
     * (medicine, recipe type, dosage), stops at the first failure with a message, and otherwise
     * fills medicationData, sets dialogResult to 1 and closes the screen.
     */
    private Button2 createConfirmButton() {
       final Style fontStyle = StyleFactory.j().g("Button");
       fontStyle.C0(ColorPalette.colorForestGreen);
       fontStyle.Q0(ColorPalette.colorForestGreen);
       fontStyle.l0(4);
       
       final Icon icon = IconFactory.m0('\ue2e6', fontStyle).c0(100);
       final Button2 confirmButton0 = new Button2("Confirmar", icon);
       confirmButton0.K7(2);
       confirmButton0.l1().l0(4);
       
       final Style styleNormal = confirmButton0.A2();
       styleNormal.S0( Font.B(64, 0, 8) );
       styleNormal.Q0(ColorPalette.colorForestGreen);
       styleNormal.C0(Colors.white);
       
       final Style styleHovered = confirmButton0.f2();
       styleHovered.S0( Font.B(64, 0, 8) );
       styleHovered.Q0( Colors.lightGray );
       styleHovered.C0( Colors.lightGray );
       
       final Style stylePressed = confirmButton0.v1();
       stylePressed.S0( Font.B(64, 0, 8) );
       stylePressed.Q0( Colors.lightGray );
       stylePressed.C0( Colors.lightGray );
       
       
       confirmButton0.l1().n1((byte)2);
       confirmButton0.l1().d1(0, 0, 0, 0);
       confirmButton0.l1().l0(4);

       confirmButton0.i0(new events.ActionListener() {
          public void actionPerformed(final events.ActionEvent arg0) {
             
             // Either a picked medicine ID or a hand-typed name is enough; only both empty stops
             // here.
             if (medicineField.getText().trim().isEmpty() && typedMedicineField.getText().trim().isEmpty()) {
                MessageBox.show(
                   MessageType.INFORMATION, DialogOptions.OK,
                   "Selecione um medicamento ou digite um medicamento não cadastrado para continuar ..."
                );
                return ;
             }
             // An index of -1 means nothing has been selected in the recipe-type select.
             if (recipeTypeField.getIndex() == -1) {
                MessageBox.show(
                   MessageType.INFORMATION, DialogOptions.OK,
                   "Selecione o tipo de receituário para continuar ..."
                );
                return ;
             }
             if (dosageField.getText().isEmpty()) {
                MessageBox.show(
                   MessageType.INFORMATION, DialogOptions.OK,
                   "Digite a dosagem para continuar ..."
                );
                return ;
             }
             
             // The encounter and sequence are written before the medicine ID is parsed, so a parse
             // failure below returns with these two already changed and dialogResult untouched.
             medicationData.setEncounterId(encounterId);
             // The item field holds the integer set by setItemNumber or loadFromRecord; clearFields
             // leaves it.
             medicationData.setSequence( Integer.valueOf(itemField.getText()) );
             // A medicine typed by hand has no registered id
             if (!medicineField.getText().trim().isEmpty()) {
                try {
                   // After a search pick the field holds a numeric ID, for example "1234" becomes
                   // 1234L. Text typed directly into the search field that isn't a number reaches
                   // the catch and shows a message.
                   medicationData.setMedicineId( Long.parseLong(medicineField.getText().trim()) );
                } catch (NumberFormatException nfe) {
                   MessageBox.show(
                      MessageType.ATTENTION, DialogOptions.OK,
                      "Selecione um medicamento ou digite um medicamento não cadastrado para continuar ..."
                   );
                   return ;
                }
             } else {
                medicationData.setMedicineId(null);
             }
             // An empty quantity is stored as null rather than as an empty string.
             if (!quantityField.getText().isEmpty()) {
                medicationData.setBuyQuantity( quantityField.getText() );
             } else {
                medicationData.setBuyQuantity(null);
             }
             // Stores the index itself; loadFromRecord passes it back to setIndexOrClear when the
             // item is edited again.
             medicationData.setRecipeType( recipeTypeField.getIndex() );
             medicationData.setActiveIngredient( activeIngredientField.getText() );
             medicationData.setAlternateId( alternateId );
             medicationData.setAlternateName( tradeNameField.getText() );
             medicationData.setTypedMedicine( typedMedicineField.getText() );
             medicationData.setDosage( dosageField.getText() );
             medicationData.setComments( commentsField.getText() );
             
             
             // Set only after every check has passed and every field has been copied, so 1 always
             // comes with a filled medicationData.
             dialogResult = 1; // Confirm
             final Screen s = Application.f0().Q();
             s.U9().g(null);
          }
       });
       return confirmButton0;
    }
    
    
    /**
     * Returns a new set ordered by the string value of columnName. Records with equal values keep
     * their given order. Null or empty input is returned unchanged.
     */
    private RecordSet sortByColumn(final RecordSet rsOriginal, final String columnName) throws Exception
    {
       // Null or empty input comes back as the same object rather than as a new set.
       if (rsOriginal == null || rsOriginal.records.isEmpty()) {
          return rsOriginal;
       }
       
       RecordSet ordered = new RecordSet();
       // Records with the same key are gathered in one set, in their given order. For example,
       // three records named "A", "B", "A" come back as both "A"s, the first one first, then "B".
       final Map<String, RecordSet> map = new LinkedHashMap<String, RecordSet>();
       
       for (final Record r: rsOriginal.records) {
          // A null key is accepted by the LinkedHashMap, but it then makes the TreeSet constructor
          // below throw NullPointerException, which the search action's outer catch reports.
          final String key = r.getField(columnName).getString();
          if (!map.containsKey(key)) {
             map.put(key, new RecordSet());
          }
          map.get(key).addRecord(r);
       }

       // Keys follow String natural order, which is case-sensitive: "Zeta" sorts before "alfa"
       // because uppercase letters come first.
       Iterator<String> iter = new TreeSet<String>(map.keySet()).iterator();
       while(iter.hasNext()) {
          String key = iter.next();
          ordered.load( map.get(key) );
       }
       return ordered;
    }
    
    /**
     * Returns the panel's single instance, not a copy; it is meaningful after Confirm or
     * loadFromRecord has filled it.
     */
    public MedicationData getMedicationData() 
    {
    	return medicationData;
    }
    
    /**
     * 1 after Confirm, and -1 after Cancel or before either button is pressed.
     */
    public int getDialogResult() 
    {
    	return this.dialogResult;
    }
    
    /**
     * Fills the form and medicationData from a stored item. Each field is copied only when its
     * value is non-null, so anything skipped keeps its earlier content. The encounter id always
     * comes from the panel, never from the record.
     */
    public void loadFromRecord(final Record r) {
       
       medicationData.setEncounterId( encounterId );
       
       if (r.getField("ID").getValue() != null) {
          medicationData.setId( (Long)r.getField("ID").getValue() );
       }
    
       // The item field gets the stored sequence, which Confirm reads back with Integer.valueOf.
       if (r.getField("SEQ").getValue() != null) {
          medicationData.setSequence( (Integer)r.getField("SEQ").getValue() );
          itemField.setText( medicationData.getSequence().toString() );
       }
       
       // Two record layouts are accepted. When the record has no SCMEDICAMENT field at all, the id
       // is read from SCMATERIAL instead.
       String fieldName = "SCMEDICAMENT";
       if (r.getField(fieldName) == null) {
          fieldName = "SCMATERIAL";
       }
       if (r.getField(fieldName).getValue() != null) {
          medicationData.setMedicineId( (Long)r.getField(fieldName).getValue() );
          medicineField.setText( medicationData.getMedicineId().toString() );
       }
       
       // Unlike the other fields, this one is tested through getString rather than getValue.
       if (r.getField("BUYQUANTITY").getString() != null) {
          medicationData.setBuyQuantity( r.getField("BUYQUANTITY").getString() );
          quantityField.setText( medicationData.getBuyQuantity() );
       }       

       if (r.getField("RECIPETYPE").getValue() != null) {
          medicationData.setRecipeType( (Integer)r.getField("RECIPETYPE").getValue() );
          recipeTypeField.setIndexOrClear( medicationData.getRecipeType() );
       }
       
       // Same fallback as for the medicine id: SCMATERIALNAME is used when SCMEDICAMENTNAME is
       // missing from the record.
       fieldName = "SCMEDICAMENTNAME";
       if (r.getField(fieldName) == null) {
          fieldName = "SCMATERIALNAME";
       }
       if (r.getField(fieldName).getValue() != null) {
          medicationData.setActiveIngredient( r.getField(fieldName).getString() );
          activeIngredientField.setText( medicationData.getActiveIngredient() );
       }
      
       // The alternate ID is taken only when a trade name exists. The panel-level alternateId,
       // which Confirm copies from, gets it too.
       if (r.getField("ALTERNATENAME").getValue() != null) {
          medicationData.setAlternateId( (Long)r.getField("IDALTERNATE").getValue() );
          alternateId = medicationData.getAlternateId();
          medicationData.setAlternateName( r.getField("ALTERNATENAME").getString() );
          tradeNameField.setText( medicationData.getAlternateName() );
       }
       
       // MEDICAMENT holds the hand-typed medicine name of an unregistered item.
       if (r.getField("MEDICAMENT").getValue() != null) {
          medicationData.setTypedMedicine( r.getField("MEDICAMENT").getString() );
          typedMedicineField.setText( medicationData.getTypedMedicine() );
       }

       if (r.getField("DOSAGE").getValue() != null) {
          medicationData.setDosage( r.getField("DOSAGE").getString() );
          dosageField.setText( medicationData.getDosage() );
       }
       
       if (r.getField("COMMENTS").getValue() != null) {
          medicationData.setComments( r.getField("COMMENTS").getString() );
          commentsField.setText( medicationData.getComments() );
       }
       
    }

	/**
	 * Sets the sequence shown for a new item; Confirm reads it back, so setItemNumber(3) stores
	 * sequence 3.
	 */
	public void setItemNumber(int aValue) 
    {
	  itemField.setText( Integer.valueOf(aValue).toString() );
	}
}
