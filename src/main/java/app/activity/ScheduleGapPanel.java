/*
 * Builds a filter form with a branch list, a department-type list and a reference-time calendar,
 * plus a row of search, back and adjust buttons. Branch options come from the active user's
 * profile, and department types come from a cached constant map that a system parameter can
 * narrow. The search button validates all three fields and rejects a reference time earlier than
 * the current minute. It then sends a one-record filter to ComponentFactory.execute and, if rows
 * come back, opens a ShiftChangePanel with them. Sa puts the reference time back to five minutes
 * ahead of now.
 */
package app.activity;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.Session2;
import app.admission.StatusPanel;
import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.DialogFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.CalendarField;
import app.pdf.SettingsHandler;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;

public class ScheduleGapPanel extends StatusPanel{
	
	final public int STATE_IDLE   = 0;
	final public int STATE_ACTIVE = 1;
	
	@SuppressWarnings("unused")
	private int  		  			pendingCount = 0;

	/**
	 * Initialized at declaration so it already exists when the constructor builds the branch and
	 * department fields with it.
	 */
	private DialogFactory 	  		formBuilder = new DialogFactory();
	Session2								context;
	private ui.Button2    			  	searchButton;
	private ui.Button2		  			backButton;
	/**
	 * Read only when the adjust button is clicked, through that button's listener, so it just has
	 * to be set before the first click.
	 */
	private SettingsHandler 		adjustmentsController;
	private final ui.Button2	  	  	adjustButton;
	private DialogFactory.ListDialog 		 		 branchField;
	private DialogFactory.MapSelectDialog departmentTypeField;
	private CalendarField 	  		  referenceTimeField;
	
	private ui.Panel centerPanel;
	
	
	/**
	 * Both option lists are loaded once, here; on a load error the user sees a message box and
	 * that field gets an empty map.
	 */
	public ScheduleGapPanel(Session2 context, String name) {
		super();
		this.Bb(name);
		this.context 			  = context;
		searchButton			  = createSearchButton();
		backButton				  = createBackButton();
		this.adjustmentsController = new SettingsHandler();
		adjustButton 		  	  = createAdjustButton();
		
		branchField = formBuilder.createListDialogWithFlags("Filial", 
				loadBranches(), true, true);

		departmentTypeField = formBuilder.createIndexedDialog
				("Tipo de Setor", loadDepartmentTypes(), true);
		
		// reference time starts five minutes ahead of now
		Date initialDate = new Date();
		initialDate.setTime(initialDate.getTime() + 300000);
		referenceTimeField = new CalendarField("Horário de Referência", initialDate, 0, true);
		
		
		// Fields are stacked in the order added: branch, department type, reference time.
		centerPanel = new ui.Panel(layouts.BoxLayout.u());{
			centerPanel.b9(true);
			centerPanel.l1().n1((byte)2);
			centerPanel.l1().d1(0, 0, 1, 1);  
			centerPanel.i7(branchField);
			centerPanel.i7(departmentTypeField);
			centerPanel.i7(referenceTimeField);
		}
		
		ui.Panel southPanel = new ui.Panel(new layouts.BorderLayout());{
			
			// A 1×3 grid, so the three buttons share the bottom row equally in the order search,
			// back, adjust.
			ui.Panel linhaInf = new ui.Panel(new layouts.GridLayout(1, 3));{
				
			linhaInf.l1().n1((byte)2);
			linhaInf.l1().d1(1, 1, 1, 1);
			linhaInf.i7(searchButton);
			linhaInf.i7(backButton);
			linhaInf.i7(adjustButton);
			
			
			}
			
			styles.Border    border = styles.Border.E(1, graphics.Colors.a);
			styles.Border zeroMargin = styles.Border.p();
				   zeroMargin = styles.Border.i(border, zeroMargin, zeroMargin, zeroMargin);
	   	    southPanel.l1().K0(zeroMargin);
	   	    southPanel.l1().n1((byte)2);
	   	    southPanel.l1().d1(0, 0, 3, 3); 
			southPanel.j7("Center", linhaInf);
		}
		this.V8(new layouts.BorderLayout());
		this.j7("Center", centerPanel);
		this.j7("South", southPanel);
		
		
	}
	
	private ui.Button2 createBackButton() {

		styles.Style regS = styles.StyleFactory.j().g("Button");
		regS.C0(ColorPalette.colorForestGreen);
		regS.Q0(ColorPalette.colorForestGreen);
		regS.l0(4);
  				
	    ui.Icon iP = ui.IconFactory.m0('\uE5C4', regS).c0(100);
		ui.Button2 btn = new ui.Button2("Voltar", iP); 
		btn.l1().l0(4); 
		btn.K7(2);
		styles.Style pS = btn.A2();
		pS.S0(ui.Font.B(0x40, 0, 8));
		pS.Q0(ColorPalette.colorForestGreen);
		pS.C0(graphics.Colors.d);

	    styles.Style pSDs = btn.f2();
		pSDs.S0(ui.Font.B(0x40, 0, 8));
		pSDs.Q0(graphics.Colors.a);
		pSDs.C0(graphics.Colors.a);		
		
		btn.l1().l0(4); 
		btn.i0(new events.ActionListener() {

			@Override
			public void actionPerformed(events.ActionEvent evt) {
				ui.Application.f0().Q().U9().g(null);
	        }
		});
		return btn;
	}	

	/**
	 * Clicking runs registerScheduleGap, which does the validation and the search.
	 */
	private ui.Button2 createSearchButton() {
    		
    		styles.Style regS = styles.StyleFactory.j().g("Button");
      		regS.C0(ColorPalette.colorForestGreen);
      		regS.Q0(ColorPalette.colorForestGreen);
      		regS.l0(4);
      				
      	    ui.Icon iP = ui.IconFactory.m0('\uE8B6', regS).c0(100);
      		ui.Button2 btn = new ui.Button2("Pesquisar", iP); 
      		btn.K7(2);
      		btn.l1().l0(4); 
      		styles.Style pS = btn.A2();
      		pS.S0(ui.Font.B(0x40, 0, 8));
      		pS.Q0(ColorPalette.colorForestGreen);
      		pS.C0(graphics.Colors.d);

      	    styles.Style pSDs = btn.f2();
      		pSDs.S0(ui.Font.B(0x40, 0, 8));
      		pSDs.Q0(graphics.Colors.a);
      		pSDs.C0(graphics.Colors.a);

      		styles.Style pSDp = btn.v1();
      		pSDp.S0(ui.Font.B(0x40, 0, 8));
      		pSDp.Q0(graphics.Colors.a);
      		pSDp.C0(graphics.Colors.a);
      		
      		btn.l1().n1((byte)2);
      		btn.l1().d1(0, 0, 0, 1);  
      		btn.l1().l0(4); 
      		
    		btn.i0(new events.ActionListener() {
    			public void actionPerformed(events.ActionEvent evt) {
    				registerScheduleGap();
                }
    		});

		
    		return btn;
    	}
    
    /**
     * The listener looks up adjustmentsController at click time and hands it the click event
     * unchanged.
     */
    private ui.Button2 createAdjustButton() {
		
		styles.Style regS = styles.StyleFactory.j().g("Button");
  		regS.C0(ColorPalette.colorForestGreen);
  		regS.Q0(ColorPalette.colorForestGreen);
  		regS.l0(4);

  	    ui.Icon iP = ui.IconFactory.m0('\uE8B8', regS).c0(100);
		ui.Button2 btn = new ui.Button2("Ajustes", iP); 
		btn.K7(2);
		styles.Style p0S = btn.A2();
		p0S.S0(ui.Font.B(0x40, 0, 8));
		p0S.Q0(ColorPalette.colorForestGreen);
		p0S.C0(graphics.Colors.a);
		styles.Style p0Sd = btn.f2();
		p0Sd.S0(ui.Font.B(0x40, 0, 8));
		p0Sd.Q0(graphics.Colors.a);
		p0Sd.C0(graphics.Colors.a);
		
		btn.l1().l0(4); 
		btn.i0(new events.ActionListener() {
			public void actionPerformed(events.ActionEvent evt) {
				adjustmentsController.getActionListener().g(evt);
            }
		});

		return btn;
	}
    
    /**
     * With the filter parameter at "." the cached constants map is returned as is. Otherwise only
     * keys matching a token are kept. For example, filter "2|5" with keys 1, 2 and 3 yields a map
     * holding only key 2, because 5 has no key. The keys are cast to Integer. A non-numeric token
     * or a non-Integer key throws, so the user gets a message and an empty map, even if some types
     * had matched.
     */
    @SuppressWarnings("unchecked")
   private HashMap loadDepartmentTypes()
    { 
        try 
        {  
			HashMap constants = CacheManager.getConstants(context, "K_GLB_DEPARTMENT_TYPE", true);
			if (constants == null || constants.isEmpty()){
				return new HashMap();
			} else {
				HashMap depTypes = new HashMap();
				// optional "|"-separated list of department types to offer; "." means no filter
				String filterValue = CacheManager.getSystemParameter(context, "IWMOBILE_DEPARTMENTTYPE_FILTER", ".");
				if (!filterValue.equals(".")) {
					int departmentValue = 0;
					StringTokenizer st = new StringTokenizer(filterValue, "|");
					while (st.hasMoreTokens()) {
						String dType = ((String) st.nextToken()).trim();
						Iterator iter = constants.keySet().iterator();
						while (iter.hasNext()){
							Integer dKey = (Integer)iter.next();
							departmentValue = dKey.intValue();
							// Parsed on every key compared. The break stops the scan at the first
							// match, so each token adds at most one entry, and a repeated token
							// just overwrites the same key.
							if (departmentValue == Integer.parseInt(dType)){
								depTypes.put(dKey, constants.get(dKey));
								break;
							}
						}
					}
					return depTypes;
				} else {
					return constants;
				}
			}
        }
        catch(Exception e)
        {
            MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
			return new HashMap();
        }  

    }    
    
    /**
     * A LinkedHashMap keeps the branches in record order, keyed by the ID cast to Long and
     * labelled with the Name text. A null set gives an empty map. If a record fails partway
     * through, the entries added before it stay.
     */
    private LinkedHashMap loadBranches()
    {   LinkedHashMap options = new LinkedHashMap();
        
        RecordSet branches = IwMobileApp.getInstance().getActiveService().getUser().getProfile().getBranches();
		if (branches != null) 
		{
		     try 
		     { 
		        if(branches.records.size() > 0)
		        {
					for(Record f : branches.records)
			        {
						options.put((Long)f.getField("ID").getValue(), f.getField("Name").getText());	
		            }
		        } 
		     }
		     catch(Exception e)
		     {
		         MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
		     }
		     finally
		     {

		     }
		}  
  	
        return options;
    }
    
    private void registerScheduleGap() { 
    	
    	Date reference_Time = getReferenceTime();
    	
    	// A branch id of null, a department index of -1 or a null reference time counts as an
    	// unfilled field and leads to the prompt in the else branch.
    	if ((getBranchId() != null) 
		  &&(getDepartmentType() != -1) 
		  &&(getReferenceTime() != null)){
    		// compare at minute precision
    		Date now = new Date();
    		Calendar cal_now = Calendar.getInstance();
    		cal_now.setTime(now);
    		cal_now.set(Calendar.MILLISECOND,0);
    		cal_now.set(Calendar.SECOND,0);
    		
    		Calendar cal_ref = Calendar.getInstance();
    		cal_ref.setTime(reference_Time);
    		cal_ref.set(Calendar.MILLISECOND,0);
    		cal_ref.set(Calendar.SECOND,0);
    		
    		if (cal_ref.getTime().getTime() < cal_now.getTime().getTime()) {
    			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "A data e hora de referência não pode ser menor do que a data e hora corrente.");
    		} else {
	            // Captured before the result screen is shown, so the result screen's back action
	            // works on the screen that ran the search.
	            final ui.Screen parentScreen = ui.Application.f0().Q();
	
	    		Record filter = new Record();
	    		filter.add(new DataField("IDHEALTHPROVIDER", "Long", getBranchId()));
	    		filter.add(new DataField("DEPARTMENTTYPE", "Integer", getDepartmentType()));
	    		// Sends the reference time as the user entered it, seconds included, not the
	    		// truncated value used for the comparison.
	    		filter.add(new DataField("GOALDATE", "Date", reference_Time));
	    		
	    		RecordSet args = new RecordSet();
	    		args.add(filter);
	    		
	    		// Any exception from the call or from building the result screen is shown with its
	    		// message in brackets.
	    		try {
	    			
	    			RecordSet rs = ComponentFactory.execute
	    					(context, 172L, -479, args);
	    			// A null or empty result only shows a message, and no screen is opened.
	    			if ((rs != null) && (!rs.records.isEmpty())) {
	    				ui.Screen lp = new ShiftChangePanel(context, "Registrar furo de escala", rs);
	    				lp.Eb(config.CommonTransitions.n());
	    				lp.Fb(config.CommonTransitions.n());
	    				lp.kb(new ui.Action("Voltar") { 
		    	    		   public void g(events.ActionEvent evt) { 
		    	    	             parentScreen.Kb();
		    	              }
	    	            });
	    				
	    				lp.Ib();
	    				
	    				
	    			} else {
	    				MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Nenhum registro encontrado.");
	    			}

	    			
	    		} catch (Exception ex){
	    			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro na execução da pesquisa.\n[" + ex.getMessage() + "]");
	    		}
    		}
     	} else {
				MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Preencha todos os campos de filtro para pesquisar ...");
			} 
	   }
	@Override
	protected void Sa() {
    	Date initialDate = new Date();
		// The same 300000 ms offset (5 × 60 × 1000) as the constructor, so each call resets the
		// field to now plus five minutes.
		initialDate.setTime(initialDate.getTime() + 300000);
		referenceTimeField.setValue((Date)initialDate);
	}
    
    /**
     * The selected index, where -1 means no selection for registerScheduleGap.
     */
    public int getDepartmentType() {
    	return departmentTypeField.getIndex();
    }
    
    public Date getReferenceTime() {
    	// Null when the calendar holds no date, which blocks the search.
    	return referenceTimeField.getDate() != null ? referenceTimeField.getDate() : null;
    }
    
    public Long getBranchId() {
    	// Null when no branch is chosen, which blocks the search.
    	return branchField.getValue() != null ? branchField.getValue() : null;
    }
}
