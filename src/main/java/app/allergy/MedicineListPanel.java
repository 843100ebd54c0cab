/*
 * Presents a searchable checkbox list of medicine names and reports which ones were ticked. The
 * constructor builds the layout, then reads three configuration parameters (separator, name
 * column, table) through blocking queryTable calls. The search button sends an asynchronous
 * GetRecord request. Its callback splits each returned value on the separator, merges the results
 * with the items passed in through setItems, and rebuilds the list with those items ticked. OK and
 * Cancel record selectionState and go back, and getSelectedText joins the ticked labels with the
 * separator.
 */
package app.allergy;

import ui.TextField;
import ui.Icon;
import ui.Button2;
import ui.Font;
import ui.Screen;
import ui.CheckBox;
import ui.Application;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import app.admission.StatusPanel;
import app.pdf.StyledButton;
import toast.Toast;
import api.DataField;
import api.RecordSet;
import api.Record;
import api.ServiceCallback;
import api.ServiceError;
import api.ServiceException;
import api.Session2;

public class MedicineListPanel extends StatusPanel
{
	/**
	 * Names passed in through setItems. Every rebuild of the list reads them and shows them
	 * ticked. The list is held by reference.
	 */
	private ArrayList<String> selectedItems;
	/**
	 * Last response map from the asynchronous search. It is set to null when that call fails.
	 */
	private Map<String, RecordSet> resultSet;
	public final int emptyValue = -1;
	private TextField searchField;
	/**
	 * Starts at -1. OK sets it to 1 and Cancel sets it back to -1, so callers can tell a confirmed
	 * choice from a dismissal.
	 */
	private int selectionState = emptyValue;
	Session2 serviceClient;
	private final ui.Button okButton;
	private final ui.Button cancelButton;
	private final ui.Button searchButton;
	private ui.Panel medicineList;
	/**
	 * Delimiter used both to split stored medicine values and to join the ticked labels in
	 * getSelectedText. It defaults to "|" when the parameter is missing.
	 */
	private String separator;
	/**
	 * Column that holds medicine names. It is used in the select, the LIKE filter, the ordering
	 * and every field lookup on returned records.
	 */
	private String attributeName;
	/**
	 * Table searched by searchMedicines. It holds only the part of the category parameter before
	 * its first "|".
	 */
	private String tableName;
	
	/**
	 * Builds all components first, then runs three blocking parameter queries. Construction
	 * therefore waits on the service, and a failed query shows a dialog and falls back to a
	 * default.
	 */
	public MedicineListPanel(final Session2 iSession, final String iTitle)
	{
		super();
		serviceClient = iSession;
		this.setTitle(iTitle);
		okButton = this.createOkButton();
		cancelButton = this.createCancelButton();
		searchButton = this.createSearchButton();
		this.initSearchField();

		//Panel
		ui.Panel northPanel = new ui.Panel(new layouts.GridLayout(2,1));

		// Label on the west, with the text field filling the remaining width.
		ui.Panel searchRow = new ui.Panel(new layouts.BorderLayout());
		
		searchRow.getAllStyles().setSpacing(styles.Border.createLine(1));
		searchRow.getAllStyles().setPadding(5, 10, 5, 5);
		
		searchRow.addComponent("West", new ui.Button2("Nome"));
		searchRow.addComponent("Center", searchField);
		
		northPanel.addComponent(searchRow);
		northPanel.addComponent(new ui.Button2("Lista de medicamentos:"));
		
		//center
		medicineList = new ui.Panel(layouts.BoxLayout.createVertical());
		// Vertical scrolling keeps long result lists reachable inside the center area.
		medicineList.setScrollableY(true);
		
		okButton.setEmphasized(true);
		// Three equal cells holding search, OK and cancel, in that order.
		ui.Panel buttonArea = new ui.Panel(new layouts.GridLayout(1,3));
		buttonArea.addComponent(searchButton);
		buttonArea.addComponent(okButton);
		buttonArea.addComponent(cancelButton);
		
		this.setLayout(new layouts.BorderLayout());
		this.addComponent("North", northPanel);
		this.addComponent("Center", medicineList);
		this.addComponent("South", buttonArea);
		
		separator = loadSeparator();
		attributeName = loadAttributeName();
		// The default "TCMEDICAMENTOS|" also meets the rule below, so the cut yields
		// "TCMEDICAMENTOS".
		tableName = loadTableName();
		// The category parameter holds the table name followed by "|"
		tableName = tableName.substring(0, tableName.indexOf("|"));
	}

	// Loads the atributte name
	private String loadAttributeName() 
	{
	    // Looks up the parameter row whose NAME is SCC_MEDICINE_ATTRIBNAME and returns its
	    // PARAMVALUE. With no row, or when queryTable returns null, it returns FARMACO.
	    DataField field = new DataField("NAME", "String", "SCC_MEDICINE_ATTRIBNAME");
	    Record record = new Record();
	    record.addField(field);

	    RecordSet filter = new RecordSet();
	    filter.addRecord(record);
	    RecordSet result = queryTable("IFRPARAMETER", filter, "ID");

	    if (result == null || result.records.isEmpty()) 
	    {
	        return "FARMACO";
	    } 
	    else 
	    {
	        // Only the first returned row is used when several share the name.
	        return result.records.get(0).getField("PARAMVALUE").getString();
	    }
	}
	
	// Loads the separator that will be used in medicines
	private String loadSeparator() 
	{	    
	    // Same lookup as loadAttributeName, keyed on the separator parameter, with "|" as the
	    // fallback.
	    DataField field = new DataField("NAME", "String", "SCC_MEDICAMENT_SEPARATOR");
	    Record record = new Record();
	    record.addField(field);

	    RecordSet filter = new RecordSet();
	    filter.addRecord(record);
	    RecordSet result = queryTable("IFRPARAMETER", filter, "ID");

	    if (result == null || result.records.isEmpty()) 
	    {
	        return "|";
	    } 
	    else 
	    {
	        return result.records.get(0).getField("PARAMVALUE").getString();
	    }
	}
	
	
	// Adds selected medicine in search to the list
	private void searchMedicines()
	{
		// Clears the old rows at once. loadRunningIndicator below clears the list again and shows
		// the spinner until the callback replaces it.
		medicineList.removeAll();
		medicineList.refresh();
		
		// Creates a record with the attributeName of medicine class
		Record selectRecord = new Record();
		// The DISTINCT prefix travels inside the selected column name so that each stored value
		// comes back once.
		selectRecord.addField(new DataField("NAME", "String", "DISTINCT "+attributeName));
		RecordSet rsInput = new RecordSet();
		rsInput.addRecord(selectRecord);
		
		// Creates the filter using name of medicine inputed in the search box.
		Record filterRecord = new Record();
		// Builds a substring match. Single quotes are doubled, so d'agua becomes d''agua inside
		// the quoted literal. Empty text gives '%%', which matches every non-null value.
		filterRecord.addField(new DataField("WHERE", "String", 
				attributeName + " LIKE '%" + String.valueOf(this.searchField.getText()).replace("'", "''") +"%'"));
		RecordSet rsFilter = new RecordSet();
		rsFilter.addRecord(filterRecord);
		
		// Creates a Map to be passed as the method parameter
		Map<String, Object> params = new HashMap<String, Object>();
		// Same keys as queryTable, except that rsInput carries the DISTINCT column and results are
		// ordered by the name column.
		params.put("rsFilter", rsFilter);
		params.put("TableName", tableName);
		params.put("rsFilter", rsFilter);
		params.put("rsInput", rsInput);
		params.put("OrderBy", attributeName);
		params.put("Security", 0);

		ServiceCallback callback = new ServiceCallback<Map<String, RecordSet>>()
		{
		    @Override
		    public void onFailure(ServiceError error)
		    {
				// On failure the list keeps only the earlier choices, all ticked, so they are not
				// lost when the request fails.
				ui.Dialogs.show("Alert",  error.getMessage(), "OK", null);
				resultSet = null;
				medicineList.removeAll();
				if ((selectedItems != null) &&
						(selectedItems.size() > 0))
				{
					for (int i=0; i<selectedItems.size(); i++)
					{
						String it = selectedItems.get(i);
						CheckBox listItem = new CheckBox(it);
						listItem.setToggle(false);
						listItem.setSelected(true);
						medicineList.add(listItem);
					}
				}
				// The list's children were replaced outside a layout pass, so the form must lay
				// them out again.
				getParentForm().revalidate();
		    }
	    
		    @Override
		    public void onSuccess(Map<String, RecordSet> result)
		    {
				medicineList.removeAll();
				// items is seeded with the earlier choices. They come first in the rebuilt list,
				// and the merge below cannot add them twice.
				ArrayList items = new ArrayList();
			    if ((selectedItems != null) &&
			    		(selectedItems.size() > 0))
			    {
					for (int i=0; i<selectedItems.size(); i++)
					{
						String it = selectedItems.get(i);
						CheckBox listItem = new CheckBox(it);
						listItem.setToggle(false);
						listItem.setSelected(true);
						items.add(it);
					}
			    }
			    
				resultSet = result;
			    RecordSet dataSet = null;
			    if (resultSet != null)
			    {
				    // GetRecord returns its rows under the rsResult key, as queryTable also
				    // expects.
				    dataSet = resultSet.get("rsResult");

					for (Record iRec : dataSet.records)
					{
						// One stored value may list several medicines. With separator "|", the
						// value "A | B" yields "A" and "B" after trimming.
						String value = iRec.getField(attributeName).getString();
						StringTokenizer st = 
								new StringTokenizer(value, separator);
		    			while (st.hasMoreTokens())
		    			{
		    				String v = st.nextToken().trim();
		    				// Only the first occurrence is kept, so duplicates across rows, or
		    				// with earlier choices, collapse. The comparison is exact and
		    				// case-sensitive.
		    				if (!items.contains(v))
		    					items.add(v);
		    			}
					}
					// Replaces the response rows with one single-field record per distinct name,
					// in insertion order, so the display loop reads them all the same way.
					dataSet.records.clear();
					Iterator it = items.iterator();
					while (it.hasNext())
					{
						String value = (String)it.next();
						DataField f = new DataField(attributeName, "String", value);
						Record r = new Record();
						r.addField(f);
						dataSet.addRecord(r);
					}
						
				    for (Record rec : dataSet.records) 
				    {
				        String value = rec.getField(attributeName).getValue().toString();
				        CheckBox listItem = new CheckBox(value);
				        listItem.setToggle(false);
				        // Ticks a row when its label equals any earlier choice. With no earlier
				        // choices, nothing is ticked.
				        for (int ii=0; selectedItems != null && ii<selectedItems.size(); ii++)
				        {
				        	String s = selectedItems.get(ii);
				        	if (listItem.getLabelText().equals(s))
				        		listItem.setSelected(true);
				        }
				        medicineList.add(listItem);
				    } 
			    }
			    // An empty result shows a short notice. Any exception from the toast is swallowed
			    // so the form still revalidates.
			    if (resultSet == null || 
			    		dataSet == null ||
			    		dataSet.records.size() == 0)
			    {
					try {
					Toast.make(com.iw.mobile.IwMobileApp.getInstance().getPayload(),
			                "Nenhum registro retornado",
			                0).show();
					} catch (Exception e) {}
			    }
				getParentForm().revalidate();
		    }
		};
		
		// The spinner and notice appear before the call. callAsync returns at once, and the
		// callback fills the list later.
		loadRunningIndicator();
		try {
		Toast.make(com.iw.mobile.IwMobileApp.getInstance().getPayload(),
	                "Buscando Dados Servidor ...",
	                1).show();
		} catch (Exception e) {}
		serviceClient.callAsync("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecord", params, callback);
	}
	
	/**
	 * Appends earlier choices as ticked rows without clearing the list, so they land below any
	 * current rows. Null or empty input changes nothing.
	 */
	private void populateSelected()
	{
	    if ((selectedItems != null) &&
	    		(selectedItems.size() > 0))
	    {
			for (int i=0; i<selectedItems.size(); i++)
			{
				String it = selectedItems.get(i);
				CheckBox listItem = new CheckBox(it);
				listItem.setToggle(false);
				listItem.setSelected(true);
				medicineList.add(listItem);
			}
			getParentForm().repaint();
	    }
	}
	
	/**
	 * Replaces the list with a blank label beside an animated GIF loaded from Running.gif. A read
	 * error is printed and the list stays empty.
	 */
	private void loadRunningIndicator()
	{
		try
		{
			medicineList.removeAll();
			InputStream is = Application.getInstance().getResourceAsStream(ui.Screen.class, "/Running.gif");
			Button2 spaceLabel = new ui.Button2(" ");
			widgets.GifPanel gifPanel = new widgets.GifPanel(util.IOUtils.read(is, 1177720));
			medicineList.addComponent(layouts.BoxLayout.enclose(spaceLabel, gifPanel));
		}
		catch (IOException ex)
		{
			System.out.println(ex.getMessage());
		}
		this.refresh();
	}

	/**
	 * Resets selectionState to -1 before going back through this panel's back command, so the
	 * caller sees a dismissal even after an earlier OK.
	 */
	private ui.Button createCancelButton()
	{
		ui.Button button = new ui.Button(this.translate("TT_Cancel"));
		button.addActionListener(new events.ActionListener()
		{
			@Override
			public void actionPerformed(final events.ActionEvent e)
			{
				selectionState = -1;
				getBackCommand().actionPerformed(null);
			}
		});
		return button;
	}

	private ui.Button createOkButton()
	{
		ui.Button button = new ui.Button(this.translate("OK"));
		button.addActionListener(new events.ActionListener()
		{
			@Override
			public void actionPerformed(final events.ActionEvent e)
			{
				// Scans only CheckBox children, skipping the spinner container, and stops at the
				// first ticked one. With none ticked, an alert appears and the panel stays open.
				int allChecked = 0;
				for (int i=0; i<medicineList.getComponentCount(); i++)
				{
					if (!(medicineList.getComponentAt(i) instanceof CheckBox))
						continue;
					CheckBox listItem = (CheckBox)medicineList.getComponentAt(i);
					if (listItem.isSelected() == true)
					{
						allChecked = 1;
						break;
					}
				}
				if (allChecked == 0)
					ui.Dialogs.show("Alert",  "Selecione pelo menos uma linha", "OK", null);
				else
				{
					selectionState = 1;
					// Goes back through the current form's back command, whereas Cancel uses this
					// panel's own.
					Application.getInstance().getCurrent().getBackCommand().actionPerformed(null);
				}
			}
		});
		return button;
	}

	/**
	 * Icon-only button that starts searchMedicines each time it is pressed.
	 */
	private ui.Button createSearchButton()
	{
		Icon searchIcon_on = 
				com.iw.mobile.IwMobileApp.getInstance().
					getResourceFor("iw02-icone-pesquisar-on.png");
			
		StyledButton button = new StyledButton();
		button.setIcon(searchIcon_on);
		
		button.addActionListener(new events.ActionListener()
		{
			@Override
			public void actionPerformed(events.ActionEvent ev)
			{
				searchMedicines();
			}
		});
		return button;
	}
  
  private void initSearchField()
  {
      
	  // Its text becomes the LIKE filter in searchMedicines.
	  searchField = new ui.TextField();
	  searchField.getStyle().setSpacing(styles.Border.createLine(1, 0));
	  searchField.getStyle().setFont(ui.Font.create(64, 0, 0));
	  searchField.setSingleLine(true);
	  
  }
  
  private String loadTableName()
  {
      
	    // Returns the raw category value, including its trailing "|". The constructor cuts that
	    // part off.
	    DataField field = new DataField("NAME", "String", "SCC_MEDICAMENT_CATEGORY");
	    Record record = new Record();
	    record.addField(field);

	    RecordSet filter = new RecordSet();
	    filter.addRecord(record);
	    RecordSet result = queryTable("IFRPARAMETER", filter, "ID");

	    if (result == null || result.records.isEmpty()) 
	    {
	        return "TCMEDICAMENTOS|";
	    } 
	    else 
	    {
	        return result.records.get(0).getField("PARAMVALUE").getString();
	    }
  }
  
  
  /**
   * 
   * Queries the table in WS with a DataSet inputed as filter
   * @param tableName
   * @param filter
   * @return DataSet containing list of records returned
   */
  public RecordSet queryTable(String tableName, RecordSet filter, String orderBy) 
  {
	    // Blocking form of the search request, with an empty rsInput and the given order column.
	    Map<String, Object> params = new HashMap<String, Object>();
	    params.put("TableName", tableName);
	    params.put("rsFilter", filter);
	    params.put("rsInput", new RecordSet());
	    params.put("OrderBy", orderBy);
	    params.put("Security", 0);
	    
	    RecordSet result = null;
	    
	    try
	    {
	    	Map<String, RecordSet> resultSet = 
	    			serviceClient.call("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecord", params);
		
	    result = (RecordSet)resultSet.get("rsResult");
	    } catch(ServiceException e) {
			// A failure shows a dialog and returns null. Each loader treats null like an empty
			// result and uses its default.
			ui.Dialogs.show("Alert", e.getError().getMessage(), "OK", null);
			result = null;
	    }
	    
	    return result;
  }
  
  /**
   * 1 after OK, and -1 before any choice or after Cancel.
   */
  public int getSelectionState()
  { return selectionState; }

  /** The state of a list closed without a choice, under the name AllergyPanel2 reads. */
  public final int NONE_SELECTED = -1;
  
  /**
   * Stores the list and appends its entries as ticked rows straight away. Later searches also read
   * it to keep these entries ticked.
   */
  public void setItems(ArrayList<String> list)
  {
	  selectedItems = list;
	  this.populateSelected();
  }
  
  /**
   * Each ticked label is followed by the separator, then the last character is dropped. With A and
   * B ticked and "|" as separator, the result is "A|B". With nothing ticked, it returns an empty
   * string.
   */
  public String getSelectedText()
  {
	  String selectedItems = "";
	  for (int i=0; i<medicineList.getComponentCount(); i++)
	  {
		  CheckBox listItem = (CheckBox)(medicineList.getComponentAt(i));
		  if (listItem.isSelected() == true)
		  {
			  String selectedText = listItem.getLabelText();
			  selectedItems += (selectedText+separator);
		  }
	  }
	  return ((selectedItems.length() > 0) ?
			  selectedItems.substring(0, selectedItems.length()-1) :
			  selectedItems);
  }
  
}
