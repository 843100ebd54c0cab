package app.admission;

import api.RecordSet;
import api.Record;
import api.Session2;
import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import graphics.Colors;
import ui.Application;
import ui.Stroke;
import ui.Font;
import ui.Button2;
import ui.Component;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;
import layouts.BorderLayout;
import layouts.FlowLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.Border;
import styles.Style;
import styles.RoundRectBorder;
import styles.StyleFactory;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

public class MultiSelectPanel extends BaseScreen 
{

	/**
	 * Shown without blocking: the caller sets the back command after showing it, and the
	 * buttons close it through that command.
	 */
	{
		setModal(false);
	}

	/**
	 * itemRecords maps each SelectableRow to its Record in display order and is rebuilt by
	 * populate; fieldLabels maps field names, in display order, to labels; integerFormats maps a
	 * field to the key given to CacheManager.lookup; in dateFormats only the presence of a field
	 * matters, as it selects date and time over date only.
	 */
	private LinkedHashMap itemRecords, fieldLabels, integerFormats, dateFormats;
	

	private Panel centerPanel, headerPanel;
	Panel itemsPanel;
	private Session2 formatContext;
	/**
	 * -1 until confirmed, and again after a cancel without saving; 1 after Confirmar or a cancel
	 * answered with save.
	 */
	private int result = -1;
	boolean changed = false;
	
	private final Button2 confirmButton, cancelButton, markAllButton;
	private final Button2[] extraButtons;
	private RecordSet records;
	/**
	 * When given, one panel per record, used in place of the text cards.
	 */
	private Panel[] itemPanels;
	
	public MultiSelectPanel(Session2 formatContext,String title,RecordSet records,LinkedHashMap fieldLabels, LinkedHashMap dateFormats, LinkedHashMap integerFormats) 
	{
	   this(formatContext,title, records,  fieldLabels,  dateFormats,  integerFormats,null,null);
	}
	
	public MultiSelectPanel(Session2 formatContext,String title,RecordSet records,LinkedHashMap fieldLabels, LinkedHashMap dateFormats, LinkedHashMap integerFormats, Panel[] itemPanels, Button2[] extraButtons) 
	{
		setTitle(title);
		this.formatContext = formatContext;
		this.extraButtons = extraButtons;
		this.itemPanels = itemPanels;
		this.records = records;
		this.fieldLabels = fieldLabels;
		this.dateFormats = dateFormats;
		this.integerFormats = integerFormats;
		// The buttons are made before buildLayout, which places them; initHeader must run before
		// buildLayout, which adds headerPanel; populate runs last because itemsPanel only exists
		// once buildLayout has run.
		this.confirmButton = createConfirmButton();
		this.cancelButton = createCancelButton();
		this.markAllButton = createMarkAllButton();
		
		if(extraButtons != null && extraButtons.length > 0)
		{
			for(int i=0;i<extraButtons.length;i++)
			{
				addExtraButton(extraButtons[i]);
			}
		}
		
		IwMobileApp.getInstance().registerScreen(this, 1);
		initHeader();
		buildLayout();
		populate();
	}
	
	private void buildLayout()
	{

		Panel northPanel = new Panel(new BorderLayout());
		Style div = northPanel.getStyle();

		// Unit 2 is read by the style as the unit of the padding and margin values set throughout
		// this file.
		div.setPaddingUnit((byte) 2);
		div.setPadding(1, 1, 3, 3);
		// only a line at the bottom
		Border line = Border.createLine(1, Colors.BASE);
		Border empty = Border.createEmpty();
		div.setBorder(Border.createCompound(empty, line, empty, empty));
		
		centerPanel = new Panel(BoxLayout.horizontal());
		centerPanel.addComponent(headerPanel);
		
		northPanel.addAt("Center", centerPanel);
		
		itemsPanel = new Panel(BoxLayout.vertical());
		itemsPanel.setScrollableY(true);
		itemsPanel.setScrollableX(false);

		Panel buttonsPanel = null;
		
		if(extraButtons != null && extraButtons.length > 0)
		{
			// One grid row: the three fixed buttons first, then the extra buttons in the order
			// given, e.g. two extras give a 1 x 5 grid.
			buttonsPanel = new Panel(new GridLayout(1, 3 + extraButtons.length));
			buttonsPanel.add(confirmButton);
			buttonsPanel.add(cancelButton);
			buttonsPanel.add(markAllButton);

			for(int i=0;i<extraButtons.length;i++)
			{
				buttonsPanel.add(extraButtons[i]);
			}

			buttonsPanel.getStyle().setPaddingUnit((byte) 2);
			buttonsPanel.getStyle().setPadding(1, 1, 1, 1);
		}
		else
		{
			buttonsPanel = new Panel(new GridLayout(1, 3));
			buttonsPanel.add(confirmButton);
			buttonsPanel.add(cancelButton);
			buttonsPanel.add(markAllButton);
			buttonsPanel.getStyle().setPaddingUnit((byte) 2);
			buttonsPanel.getStyle().setPadding(1, 1, 1, 1);
		}

		
		
		setLayout(new BorderLayout());
		addAt("North", northPanel);
		addAt("Center", itemsPanel);
		addAt("South", buttonsPanel);
	}

	/**
	 * Precondition: integerFormats is not null; the caller in buildTextItems checks this first.
	 */
	private boolean hasIntegerFormat(String fieldLabels)
	{
		Object value = this.integerFormats.get(fieldLabels);
    	return (value != null);
	}
	
	/**
	 * Precondition: dateFormats is not null; the caller in buildTextItems checks this first.
	 */
	private boolean hasDateFormat(String fieldLabels)
	{
		Object value = this.dateFormats.get(fieldLabels);
    	return (value != null);
	}
	
	/**
	 * Chooses the source of the rows: supplied panels when itemPanels is set, otherwise text built
	 * from fieldLabels.
	 */
	private void populate()
    {
    	itemRecords = new LinkedHashMap();
    	itemsPanel.removeAll();
    	itemsPanel.refresh();
    	
		if(itemPanels != null)
		{
			bindItemPanels();
		}
		else
		{
			buildTextItems();
		}
    }
	
	private void initHeader() 
	{
		this.headerPanel = createHeaderPanel();
	}
	
	private void buildTextItems()
	{
    	RecordSet mySet = this.records;
    	
   		itemsPanel.removeAll();
    	itemRecords.clear();

		// Decided once for the whole set, so either every card shows labels or none does.
		boolean hasMultipleFields = this.hasMultipleFields(mySet);
		
		for (Record record : mySet.items) 
		{
			
			String value = "";
			String key;
			String label;
			
			Set set = fieldLabels.keySet();
			StringBuilder sb = new StringBuilder();
			Iterator iter = set.iterator();
			
			
			while(iter.hasNext())
			{
				key = (String) iter.next();
				label = (String) fieldLabels.get(key);
				
				// "breakline" keys only add an empty line
				if(record.getField(key) != null || key.startsWith("breakline"))
				{
					value = "";
					
					if(!key.startsWith("breakline") && record.getField(key).getValue() != null)
					{
						// Unknown types and null values both give an empty value; Integer fields
						// go through formatInteger when a lookup is configured, which yields an
						// empty string if the lookup has no answer.
						switch(record.getField(key).getType())
						{
							case "String":
								value = "" + record.getField(key).getString();
								break;
							case "Double":
								value = "" + (Double)record.getField(key).getValue();
								break;
							case "Long":
								value = "" + (Long)record.getField(key).getValue();
								break;
							case "Integer":
								
								if(this.integerFormats != null && !this.integerFormats.isEmpty() && this.hasIntegerFormat(key))
								{
									value = formatInteger(key, (Integer)record.getField(key).getValue());
								}
								else
								{
									value = "" + (Integer)record.getField(key).getValue();
								}
								
								break;
							case "Date":
								
								// With a dateFormats entry for the key the date is shown with its
								// time; otherwise only the date.
								if(this.dateFormats != null && !this.dateFormats.isEmpty() && this.hasDateFormat(key))
								{
									value = IwMobileApp.getInstance().formatDateTime((Date) record.getField(key).getValue());
								}
								else
								{
									value = IwMobileApp.getInstance().formatDate((Date) record.getField(key).getValue());
								}
								
								break;
							default:
								value = "";
						}
					}
	
					// Example: labels {NAME:"Nome", breakline1:"", CODE:"Código"}, NAME="X",
					// CODE=5L; two filled fields make labels shown, giving "Nome: X\n\nCódigo:
					// 5\n", and the trailing break is then dropped.
					if(key.startsWith("breakline"))
					{
						sb.append("\n");
					}
					else if(hasMultipleFields)
					{
						sb.append(label+": "+value);
						sb.append("\n");
						
					}
					else
					{
						sb.append(value);
						sb.append("\n");
					}
				}
			}
			
			// drop the trailing line break
			if(sb.length() > 0)
			{
				String timex = sb.toString().substring(0,sb.toString().length()-1);
				sb = new StringBuilder(timex);
			}

			Component comp = ComponentFactory.createText(true, sb.toString(), ColorPalette.PRIMARY, false);
			Border padding = Border.createEmpty();
			comp.getStyle().setBorder(Border.createCompound(padding, padding, padding, padding));
			comp.getStyle().setPaddingUnit((byte) 2);
			comp.getStyle().setPadding(0, 0, 0, 0);
			comp.getStyle().setMarginUnit((byte) 2);

			comp.getStyle().setMargin(1, 1, 1, 1);

			comp.getStyle().setBgTransparency(0);
			
			Panel p = new Panel(BoxLayout.horizontal());
			p.addComponent(comp);

			Style style = p.getStyle();
			// The card's rounded outline; its background starts at transparency 30, the same value
			// used for an unselected row elsewhere in this file.
			Stroke border = new Stroke(2.0F, 2, 0, 1.0F);
			style.setBorder(RoundRectBorder.create().shadowOpacity(0).cornerRadius(10).stroke(border));
			style.setPaddingUnit((byte) 2);
			style.setPadding(0, 0, 0, 0);
			style.setFgColor(ColorPalette.ITEM_FOREGROUND);
			style.setBgColor(ColorPalette.ITEM_BACKGROUND);
	
			p.getStyle().setBgTransparency(30);
			
			
			
			SelectableRow item = new SelectableRow();
			// The card panel is the lead component, so a tap anywhere on it toggles the row;
			// markAll and selectMatching later reach this panel through getLeadComponent.
			item.setLeadComponent(p);
			item.setToggleable(true);
			item.addConstrained("Center", p);
			item.setStyleName("Label");
			item.getStyle().setBgTransparency(0);
			// a selected row gets a stronger background
			item.addSelectionListener(ConfirmListener2.create(this, item, p));
			
			itemsPanel.addComponent(item);
			itemRecords.put(item, record);
		}

		itemsPanel.revalidate();
	}
	
	/**
	 * Precondition: itemPanels has at least as many entries as records; the panel at index i is
	 * paired with the i-th record.
	 */
	private void bindItemPanels()
	{
		RecordSet mySet = this.records;
		
		itemsPanel.removeAll();
		itemRecords.clear();
		int i = 0;
		
		for (Record record : mySet.items) 
		{
			Panel p = this.itemPanels[i];

			
			
			SelectableRow item = new SelectableRow();
			item.setLeadComponent(p);
			item.setToggleable(true);
			item.addConstrained("Center", p);
			item.setStyleName("Label");
			item.getStyle().setBgTransparency(0);
			item.addSelectionListener(ConfirmListener2.create(this, item, p));
			
			itemsPanel.addComponent(item);
			itemRecords.put(item, record);
			i++;
		}
		
		itemsPanel.revalidate();
	}
	
	/**
	 * A toggled row shows its state: its panel is raised to 90 while selected and back to 30
	 * otherwise. Any toggle counts as a change, even toggling back, so cancel will still ask.
	 */
	static void onItemToggled(MultiSelectPanel owner, SelectableRow item, Panel p, ActionEvent evt)
	{
		if(item.isSelected())
		{
			p.getStyle().setBgTransparency(90);
		}
		else
		{
			p.getStyle().setBgTransparency(30);
		}
		owner.itemsPanel.revalidate();
		owner.changed = true;
	}

	private Panel createHeaderPanel()
	{
		Panel headers = new Panel(new FlowLayout(4));
		headers.setStyleName("Label");
		
		Button2 multi = new Button2("Seleção múltipla");
		
		headers.addComponent(multi);
		
		return headers;
	}
	
	private Button2 createCancelButton()
    {
    	Style style = StyleFactory.getInstance().getComponentStyle("Button");
        style.setFgColor(ColorPalette.PRIMARY);
        style.setBgColor(ColorPalette.PRIMARY);
        style.setAlignment(4);
        
        Icon icon = IconFactory.create((char)0xe5c9, style).scaled(100);
        Button2 imgButton = new Button2("Cancelar", icon);
        imgButton.getStyle().setAlignment(4);
        imgButton.setTextPosition(2);
        
        Style stylei = imgButton.getPressedStyle();
        stylei.setFont(Font.createFont(64, 0, 8));
        stylei.setBgColor(ColorPalette.PRIMARY);
        stylei.setFgColor(Colors.ACCENT);
        
        stylei = imgButton.getSelectedStyle();
        stylei.setFont(Font.createFont(64, 0, 8));
        stylei.setBgColor(Colors.BASE);
        stylei.setFgColor(Colors.BASE);
        
        imgButton.getStyle().setPaddingUnit((byte) 2);
        imgButton.getStyle().setPadding(0, 0, 1, 1);

        imgButton.getStyle().setAlignment(4);
        imgButton.addActionListener(new ActionListener() 
        {
        	@Override
        	public void actionPerformed(ActionEvent evt) 
    		{
        		// ask before leaving when the selection was changed
        		if(MultiSelectPanel.this.changed)
        		{
        			// A false answer from the dialog closes without saving (result -1); a true
        			// answer keeps the selection as if confirmed (result 1).
        			if(!MessageBox.show(MessageType.CONFIRMATION,DialogOptions.YES_NO,"Deseja salvar a seleção ? (s/n)"))
        			{
        				result = -1;
        			}
        			else
        			{
        				result = 1;
        			}
        		}
        		else
        		{
        			result = -1;
        		}
        		changed = false;
        		// Closing goes through the current screen's back command, so the caller must set
        		// one after showing this panel; the null event is passed straight to it.
        		Application.getInstance().getCurrent().getBackCommand().actionPerformed(null);
    		}
        });

        return imgButton;
    }
	
	
	
	private Button2 createConfirmButton()
    {
    	Style style = StyleFactory.getInstance().getComponentStyle("Button");
        style.setFgColor(ColorPalette.PRIMARY);
        style.setBgColor(ColorPalette.PRIMARY);
        style.setAlignment(4);
        
        Icon icon = IconFactory.create((char)0xe2e6, style).scaled(100);
        Button2 imgButton = new Button2("Confirmar", icon);
        imgButton.getStyle().setAlignment(4);
        imgButton.setTextPosition(2);
        
        Style stylei = imgButton.getPressedStyle();
        stylei.setFont(Font.createFont(64, 0, 8));
        stylei.setBgColor(ColorPalette.PRIMARY);
        stylei.setFgColor(Colors.ACCENT);
        
        stylei = imgButton.getSelectedStyle();
        stylei.setFont(Font.createFont(64, 0, 8));
        stylei.setBgColor(Colors.BASE);
        stylei.setFgColor(Colors.BASE);
        
        imgButton.getStyle().setPaddingUnit((byte) 2);
        imgButton.getStyle().setPadding(0, 0, 1, 1);

        imgButton.getStyle().setAlignment(4);
        imgButton.addActionListener(new ActionListener() 
        {
        	@Override
        	public void actionPerformed(ActionEvent evt) 
    		{
        		// No question is asked here: the current selection is accepted whether or not it
        		// changed.
        		result = 1;
        		changed = false;
        		Application.getInstance().getCurrent().getBackCommand().actionPerformed(null);
    		}
        });

        return imgButton;
    }
	
	
	private Button2 createMarkAllButton()
    {
    	Style style = StyleFactory.getInstance().getComponentStyle("Button");
        style.setFgColor(ColorPalette.PRIMARY);
        style.setBgColor(ColorPalette.PRIMARY);
        style.setAlignment(4);
        
        Icon icon = IconFactory.create((char)0xe6b3, style).scaled(100);
        Button2 imgButton = new Button2("Marcar Todos", icon);
        imgButton.getStyle().setAlignment(4);
        imgButton.setTextPosition(2);
        
        Style stylei = imgButton.getPressedStyle();
        stylei.setFont(Font.createFont(64, 0, 8));
        stylei.setBgColor(ColorPalette.PRIMARY);
        stylei.setFgColor(Colors.ACCENT);
        
        stylei = imgButton.getSelectedStyle();
        stylei.setFont(Font.createFont(64, 0, 8));
        stylei.setBgColor(Colors.BASE);
        stylei.setFgColor(Colors.BASE);
        
        imgButton.getStyle().setPaddingUnit((byte) 2);
        imgButton.getStyle().setPadding(0, 0, 1, 1);

        imgButton.getStyle().setAlignment(4);
        imgButton.addActionListener(new ActionListener() 
        {
        	@Override
        	public void actionPerformed(ActionEvent evt) 
    		{
        		// With no rows there is nothing to mark, and changed stays as it was.
        		if(itemRecords == null || itemRecords.isEmpty())
        		{
        			return;
        		}
        		SelectableRow row = null;

            	for(Object obj : itemRecords.keySet())
            	{
            		row = (SelectableRow ) obj;
            		// Marks every row selected and gives it the selected background of 90; it only
            		// selects, never clears, so pressing it twice has no further effect.
            		row.setSelected(true);
            		((Panel)row.getLeadComponent()).getStyle().setBgTransparency(90);
            		itemsPanel.revalidate();
            				
            		changed = true;
            	}
    		}
        });

        return imgButton;
    }
	
	private void addExtraButton(Button2 button)
	{
		
	}
	
	/**
	 * Returns the text that CacheManager.lookup gives for the value under this field's configured
	 * lookup key, or an empty string when there is no format, the value is null or the lookup
	 * returns null.
	 */
	private String formatInteger(String fieldName, Integer value)
	{
		String x = "";

		if(integerFormats != null && integerFormats.get(fieldName) != null && value != null)
		{
			String p1 = (String) this.integerFormats.get(fieldName);
			String value2 = CacheManager.lookup(this.formatContext,p1 ,value); 
			
			if(value2 != null)
			{
				x = value2;
			}
		}
		
		return x;
	}
	
	/**
	 * Walks the rows in itemsPanel order, so records come back in display order; returns null, not
	 * an empty set, when no row is selected.
	 */
	private RecordSet collectSelected()
	{
		RecordSet selected = null;
		Component temp;
		SelectableRow item;
		
		for(int i=0;i<itemsPanel.getComponentCount();i++)
		{
			temp = itemsPanel.getComponentAt(i);
			
			if(temp instanceof SelectableRow)
			{
				item = (SelectableRow) temp;
				
				if(item.isSelected())
				{
					if(selected == null)
					{
						selected = new RecordSet();
					}
					
					selected.add((Record) this.itemRecords.get(item));
				}
			}
		}
		
		return selected;
	}
	
	// true when some record has more than one filled field, so labels are shown
	private boolean hasMultipleFields(RecordSet records)
	{
		// With fewer than two configured keys labels are never needed; breakline keys and null
		// values do not count towards the two.
		if(this.fieldLabels.size() < 2) return false;
		Record record;
		int count = 0;
		for(Iterator i=records.items.iterator();i.hasNext();)
		{
			count = 0;
			record = (Record) i.next();
			
			for(Iterator iter=this.fieldLabels.keySet().iterator();iter.hasNext();)
			{
				String key = (String) iter.next();
				
				
				if(record.getField(key) != null && !key.startsWith("breakline"))
				{
					if(record.getField(key).getValue() != null)
					{
						if(++count > 1) return true;
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Meant to be read after the panel has closed; see result for the values.
	 */
	public int getResult()
	{
		return this.result;
	}
	

	/**
	 * Sets each row's selection to whether its keyName value equals the value of keyName in some
	 * record of myRecords, comparing String, Long or Integer by the row field's type; a null or
	 * empty myRecords clears every row that has a value; every record of myRecords must carry
	 * keyName, since its value is read without a check.
	 */
	public void selectMatching(RecordSet myRecords, String keyName)
	{
		Component temp;
		SelectableRow item;
		Record myRec;
		boolean selected = false;
		
		for(int i=0;i<itemsPanel.getComponentCount();i++)
		{
			temp = itemsPanel.getComponentAt(i);
			
			if(temp instanceof SelectableRow)
			{
				item = (SelectableRow) temp;
				
				myRec = (Record) this.itemRecords.get(item);


				// rows without a value for keyName are left as they are
				if(myRec != null && myRec.getField(keyName) != null && myRec.getField(keyName).getValue() != null)
				{
					Object value2 = myRec.getField(keyName).getValue();


					if(myRecords == null || myRecords.items.isEmpty())
					{
						selected = false;
					}
					else
					{
						selected = false;

						for(Iterator iter=myRecords.items.iterator();iter.hasNext();)
						{
							Record cyRec = (Record) iter.next();

							Object cyValue = cyRec.getField(keyName).getValue();


							// Only the row field's type is checked; the matching value from
							// myRecords is cast to that same type, so both sets must use one type
							// for keyName.
							if(myRec.getField(keyName).getType().equals("String"))
							{
								if(((String)value2).equals((String) cyValue))
								{
									selected = true;
									break;
								}
							}
							else if(myRec.getField(keyName).getType().equals("Long"))
							{
								if(((Long)value2).longValue() == ((Long) cyValue).longValue())
								{
									selected = true;
									break;
								}
							}
							else if(myRec.getField(keyName).getType().equals("Integer") && ((Integer)value2).longValue() == ((Integer) cyValue).longValue())
							{
								selected = true;
								break;
							}
						}
					}
					
					// The background follows the new state: 90 when selected, 30 when not. Unlike
					// a user toggle, this does not set changed, so preselecting alone never makes
					// Cancelar ask.
					if(selected)
					{
						item.setSelected(true);
						item.getLeadComponent().getStyle().setBgTransparency(90);
						itemsPanel.revalidate();
					}
					else
					{
						item.setSelected(false);
						item. getLeadComponent().getStyle().setBgTransparency(30);
						itemsPanel.revalidate();
					}
				}
			}
		}
	}

	/**
	 * The records of the rows selected now, or null when none is; see collectSelected.
	 */
	public RecordSet getSelection()
	{
		return collectSelected();
		
		
	}


}
