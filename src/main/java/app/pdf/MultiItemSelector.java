/*
 * Lets the user pick several records from a RecordSet and shows them as one semicolon-separated
 * line in a value button, with a prompt field in its place when nothing is chosen. Tapping the
 * prompt, or calling showOptions or reload, runs openSelector. That marks the current picks in a
 * PrescriptionPanel, shows it, and installs a back action that applies the picked records through
 * setRecords or clears them. selectedValues maps each picked key to its display text in pick
 * order, and buildSelectedList turns those keys back into records from data. setRecords replaces
 * both the map and data, so later lookups search only the applied set.
 */
package app.pdf;

import api.Record;
import api.RecordSet;
import api.Session2;
import app.model.ComponentFactory;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import events.ActionEvent;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import layouts.BoxLayout;
import lists.ItemList;
import styles.Border;
import styles.Style;
import styles.RoundRectBorder;
import ui.Action;
import ui.Application;
import ui.Stroke;
import ui.Font;
import ui.Button2;
import ui.Panel;
import ui.Screen;
import ui.TextField;

public class MultiItemSelector extends Panel {
	
	private TextField labelPanel;	
	private Button2 valueField;	
	private String emptyMessage;	
	final ItemList<String> items;	
	private boolean selectable;	
	private Hashtable listeners;	
	private final String keyField;
	/**
	 * Maps each picked key to its display text in pick order; each key's Java type must agree with
	 * keyType.
	 */
	private LinkedHashMap selectedValues;	
	private String keyColumn;	
	private String valueColumn;	
	/**
	 * "Long", "Integer", or any other value for String; it decides how buildSelectedList casts the
	 * keys.
	 */
	private String keyType;	
	private PrescriptionPanel controller;
	private boolean loading;
	/**
	 * Records that keys are looked up in; setRecords replaces this with the applied set.
	 */
	private RecordSet data;
	private LinkedHashMap<String, String> displayFields;
	private LinkedHashMap<String, String> searchFields;
	private LinkedHashMap<String, String> sortFields;
	private Button2[] rows;
	private Session2 session;
	
	public MultiItemSelector(Session2 session, String key, RecordSet data, String keyColumn, String valueColumn,
			String keyType, int columns, LinkedHashMap<String, String> displayFields, LinkedHashMap<String, String> searchFields,
			LinkedHashMap<String, String> sortFields, int pageSize, Button2[] rows)
	{
		this.items = new ItemList<String>();
		this.listeners = new Hashtable();
		this.selectedValues = null;
		this.selectable = false;
		this.session = session;
		this.rows = rows;
		this.keyField = key;
		this.loading = false;
		this.keyColumn= keyColumn;
		this.valueColumn = valueColumn;
		this.keyType = keyType;
		this.data = data;
		this.displayFields = displayFields;
		this.searchFields = searchFields;
		this.sortFields = sortFields;	
		this.selectedValues = new LinkedHashMap();
		
		setLayout(new BoxLayout(1));
		// The builders run after data is stored, because buildLabelPanel reads data through
		// updateLabelText.
		labelPanel = buildLabelPanel();
		valueField = buildValueField();
		addComponent(labelPanel);
		addComponent(valueField);
		// A new selector starts on the prompt, with the value button hidden.
		valueField.setHiddenAndMargin(true, true);			
		setScrollable(false);
		Style style = getStyle();
	
		// selectable is false at this point, so the empty border and transparency 0 are used.
		if (selectable) {
			Stroke border = new Stroke(2.0F, 2, 0, 1.0F);
			style.setBorder(RoundRectBorder.create().color(0).opacity(10).border(border));
		} else {
			style.setBorder(Border.createEmpty());
		}
		style.setMarginUnit((byte) 2);
		style.setMargin(0, 0, 1, 1);
		style.setFont(Font.create(64, 1, 0));
		style.setBgColor(ColorPalette.colorSteelBlue);
		style.setFgColor(ColorPalette.colorTeal);
		if (selectable)
		{
			style.setBgTransparency(30);
		} else
		{
			style.setBgTransparency(0);
		}
		controller = new PrescriptionPanel(session, key, data, this.displayFields, this.searchFields, this.sortFields, columns, 
				pageSize, rows);		
		addActionListener(app.pdf.DialogActionListener.create(this));
		
	}
	
	
	// Looks up a copy of the record for each selected key, matching the configured key type
	private RecordSet buildSelectedList()
	{
		RecordSet recordset1 = new RecordSet();
		Long long1 = null;
		Integer integer = null;
		String s = null;
		// An empty set is returned when nothing is picked or data has no records.
		if(this.selectedValues != null && !this.selectedValues.isEmpty() && this.data != null && !this.data.records.isEmpty())
		{
			// Keys are cast to the type named by keyType, so a key of another type throws
			// ClassCastException. Keys with no matching record are skipped, and the result follows
			// pick order.
			if(this.keyType.equals("Long"))
				for(Iterator iterator = this.selectedValues.keySet().iterator(); iterator.hasNext();)
				{
					long1 = (Long)iterator.next();
					long1 = new Long(long1.longValue());
					Record record = ComponentFactory.findRecord(this.data, this.keyColumn, long1);
					if (record != null) 
					{
						new Record();
						Record record1 = ComponentFactory.copyRecord(record);
						recordset1.add(record1);
					}
				}
			else if(this.keyType.equals("Integer"))
				for(Iterator iterator1 = this.selectedValues.keySet().iterator(); iterator1.hasNext();)
				{
					integer = (Integer)iterator1.next();
					integer = new Integer(integer.intValue());
					Record record = ComponentFactory.findRecord(this.data, this.keyColumn, integer);
					if (record != null) 
					{
						new Record();
						Record record1 = ComponentFactory.copyRecord(record);
						recordset1.add(record1);
					}
				}
			else
				for(Iterator iterator2 = this.selectedValues.keySet().iterator(); iterator2.hasNext();)
				{
					s = (String)iterator2.next();
					s = s.toString();
					Record record = ComponentFactory.findRecord(this.data, this.keyColumn, s);
					if (record != null) 
					{
						new Record();
						Record record1 = ComponentFactory.copyRecord(record);
						recordset1.add(record1);
					}
				}

		}
		return recordset1;
	}
	
	private Button2 buildValueField()
	{
		Button2 but = new Button2();
		but.setEditable(true);
		but.addActionListener(app.pdf.ValueFieldListener.create(this));
		Style style = but.getStyle();
		style.setBorder(Border.createEmpty());
		style.setBgColor(ColorPalette.colorSteelBlue);
		style.setFgColor(ColorPalette.colorTeal);
		style.setMarginUnit((byte) 2);
		style.setMargin(1, 1, 2, 1);
		style.setPaddingUnit((byte) 2);
		style.setPadding(0, 0, 0, 0);
		style.setBgTransparency(0);
		style.setFont(Font.create(64, 1, 0));
		return but;
	}
	
	private TextField buildLabelPanel()
	{
		TextField field = new TextField();
		field.setFocusable(false);
		Style style = field.getStyle();
		style.setBorder(Border.createEmpty());
		style.setMarginUnit((byte) 2);
		style.setMargin(0, 0, 0, 0);
		style.setPaddingUnit((byte) 2);
		style.setPadding(0, 0, 0, 0);
		style.setBgTransparency(0);
		style.setFont(Font.create(64, 1, 0));
		this.updateLabelText();
		field.setMessage(emptyMessage);
		style = field.getTextComponent().getStyle();
		style.setMarginUnit((byte) 2);
		style.setMargin(1, 1, 1, 1);
		style.setFont(Font.create(64, 0, 0));
		// Tapping the prompt opens the record picker through ReloadListener.
		field.addActionListener(ReloadListener.create(this));
		return field;
	}
	
	private void updateLabelText()
	{
		// Null or empty data gives the empty-list message; otherwise the prompt asks the user to
		// select items.
		if (this.data == null || this.data.records.isEmpty())
			this.emptyMessage = "A lista não possui itens.";
		else
			this.emptyMessage = "Selecione itens...";
	}
	

	
	final void openSelector()
	{
		// The current screen is captured before the picker is shown, so the back action returns to
		// it.
		Screen appScreen = Application.getInstance().getCurrent();
		RecordSet selected = this.buildSelectedList();	
		// The records already picked are looked up first so that the picker can mark them.
		this.controller.highlightMatching(selected, this.keyColumn);
		this.controller.show();
		IwMobileApp app = IwMobileApp.getInstance();
		String backButtonTitle = app.translate("TT_Back");
		Action action = new Action(backButtonTitle)
		{
			@Override
			public void actionPerformed(ActionEvent event)
			{
				int vc = MultiItemSelector.this.controller.getLastIndex();
				// The picker's records are applied only when getLastIndex reports 1. A non-empty
				// set goes to setRecords and a null or empty one clears the selection; any other
				// value returns without changing anything.
				if(vc == 1)
				{
					RecordSet selected = MultiItemSelector.this.controller.getSelectedRecords();
					if(selected != null && !selected.records.isEmpty())
						MultiItemSelector.this.setRecords(selected);	
					else
						MultiItemSelector.this.clear();
				}
				appScreen.showBack();
			}
		};
		this.controller.setBackAction(action);
	}
	
	public void clear()
	{
		this.valueField.setText("");
		// A new map is created, so a map obtained earlier from getSelectedMap keeps its old
		// contents.
		this.selectedValues = new LinkedHashMap();
		if(this.controller != null)
			this.controller.reload(null);
		this.valueField.setHiddenAndMargin(true, true);
		this.labelPanel.setHidden(false);
		this.updateLabelText();
		this.labelPanel.setMessage(this.emptyMessage);
		this.revalidate();
		this.repaint();
	}
	
	// Removes the given keys from the selection and rebuilds the displayed records
	public void removeValues(Object[] values)
	{
		if(this.selectedValues != null && !this.selectedValues.isEmpty())
		{
			// Each value removes at most one key, and only a key of the same type and value: Long
			// 5 does not remove Integer 5.
			for(int i=0; i<values.length; i++)
			{
				Object value = values[i];
				for(Iterator iterator = this.selectedValues.keySet().iterator(); iterator.hasNext();)
				{
					Object key = iterator.next();
					if(key instanceof Long && value instanceof Long && ((Long)key).longValue() == ((Long)value).longValue())
					{	
						this.selectedValues.remove(key);
						// The loop stops right after removing, because the key iterator cannot
						// continue once the map has been changed through remove.
						break;
					}else
						if(key instanceof Integer && value instanceof Integer && ((Integer)key).intValue() == ((Integer)value).intValue())
						{
							this.selectedValues.remove(key);
							break;
						}else
							if(key instanceof String && value instanceof String && ((String)key).equals(((String)value)))
							{
								 this.selectedValues.remove(key);
								 break;
							}
		
				}
			}
			// The selection is rebuilt from data and applied with setRecords, which also reloads
			// the picker; nothing is rebuilt when the selection was already empty.
			RecordSet set = this.buildSelectedList();
			this.setRecords(set);
		}
	}
	
	public Record getFirstRecord() {
		Record result = null;
		
		// Both getters read the picker's selection rather than selectedValues, and return null
		// when there is no controller.
		if(this.controller != null)
			result = this.controller.getSelectedRecord();
		
		return result;
	}
	
	public RecordSet getRecords() {
		RecordSet result = null;
		
		if(this.controller != null)
			result = this.controller.getSelectedRecords();
		
		return result;
	}

	
	public RecordSet buildRecords()
	{
		return this.buildSelectedList();
	}
	
	/**
	 * Returns the live map; clear and setRecords replace it rather than change it.
	 */
	public LinkedHashMap getSelectedMap() {
		return this.selectedValues;
	}
	
	/** Opens the picker of records, as a tap on the selector does. */
	public void showOptions()
	{
		this.openSelector();
	}

	/**
	 * Opens the picker just as showOptions does; it does not reload data.
	 */
	public void reload()
	{
		this.openSelector();
	}
	
	public void setRecords(RecordSet set)
	{
		this.valueField.setText("");
		this.selectedValues = new LinkedHashMap();
		// A null or empty set hides the value button and shows the prompt, leaving the map empty.
		if(set != null && set.records.size() > 0)
		{
			String valueString = "";
			// Values are joined with "; " and the text is cut at its last ';': records A and B
			// give "A; B; " and then "A; B".
			if(set.records.size() > 1)
			{
				for(Iterator iterator = set.records.iterator(); iterator.hasNext();)
				{
					Record record = (Record)iterator.next();
					String value = record.getField(this.valueColumn).getString();
					valueString = valueString + value + "; ";			
					// Keys come from the key column's value. A key repeated in the set keeps one
					// map entry, while the text lists every record.
					this.selectedValues.put(record.getField(this.keyColumn).getValue(), value);
					
				}
				valueString = valueString.substring(0, valueString.lastIndexOf(';'));
			} else
			{
				valueString = set.records.get(0).getField(this.valueColumn).getString();
				this.selectedValues.put(set.records.get(0).getField(this.keyColumn).getValue(), valueString);
			}
			this.valueField.setText(valueString);	
			this.valueField.setHidden(false);
			this.labelPanel.setHiddenAndMargin(true, true);
		} else
		{
			this.valueField.setHiddenAndMargin(true, true);
			this.labelPanel.setHidden(false);
		}
		// data becomes the applied set, so later buildSelectedList calls search only these
		// records.
		this.data = set;
		this.controller.reload(set);
	}
}
