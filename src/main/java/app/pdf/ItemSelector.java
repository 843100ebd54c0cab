/*
 * Shows a pick-one list of strings taken from an Integer-keyed map, as a panel holding a prompt
 * field and a value button, with only one of the two visible at a time. Opening the list through
 * refresh, showOptions or the static handlers builds a popup dialog with one row per value, in
 * ascending key order. Picking a row goes through onRowSelected, which stores the chosen text and
 * its map key and then closes the dialog. Row picks, clear and a successful select all call
 * notifyListeners, which calls onChanged on each registered ItemSelectorListener. selectedIndex
 * holds a key of the values map, not a list position.
 */
package app.pdf;

import com.iw.mobile.ColorPalette;
import events.ActionEvent;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;
import layouts.BoxLayout;
import lists.ItemList;
import styles.Border;
import styles.Style;
import styles.RoundRectBorder;
import ui.Stroke;
import ui.Font;
import ui.Button2;
import ui.Dialogs;
import ui.TextArea;
import ui.Panel;
import ui.TextField;

public class ItemSelector extends Panel {
	
	TextField labelPanel;	
	Button2 selectorPanel;	
	private String emptyMessage;	
	/**
	 * Map key of the current value, or -1 when nothing is chosen; it is not a position in items.
	 */
	int selectedIndex;	
	/**
	 * Values in ascending key order, filled once in buildItemsPanel; the popup rows are built from
	 * this list.
	 */
	final ItemList<String> items;	
	boolean editable;	
	/**
	 * Listeners are keyed by their hash code as a Long, so two listeners with equal hash codes
	 * keep only the one added later.
	 */
	private Hashtable listeners;	
	private HashMap<Integer, String> values;	
	String selectedValue;	
	private boolean autoSelect;
	
	
	public ItemSelector(HashMap<Integer, String> values, boolean editable, boolean borders)
	{
		this.selectedIndex = -1;
		this.items = new ItemList<String>();
		this.listeners = new Hashtable();
		this.selectedValue = null;
		this.autoSelect = false;
		// values and editable must be assigned before the builders run, because buildLabelPanel
		// reads both through updateLabelText and buildItemsPanel reads values, which must not be
		// null.
		this.values = values;
		this.editable = editable;
		this.setLayout(new BoxLayout(1));
		this.labelPanel = this.buildLabelPanel();
		this.selectorPanel = this.buildItemsPanel();
		this.addComponent(this.labelPanel);
		this.addComponent(this.selectorPanel);
		// If the button already shows text, the prompt is hidden. Otherwise an editable selector
		// shows the prompt and hides the button, while a non-editable one hides the prompt and
		// keeps the button.
		if (this.selectorPanel.getText().length() > 0)
		{
			this.labelPanel.setHiddenAndMargin(true, true);
		}
		else
		if (editable)
		{
			this.selectorPanel.setHiddenAndMargin(true, true);
		}
		else
		{
			this.labelPanel.setHiddenAndMargin(true, true);
		}
		this.setScrollable(false);
		Style style = this.getStyle();
		// With borders the panel gets a rounded border and background transparency 30; without, it
		// gets an empty border and transparency 0.
		if (borders)
		{
			Stroke border = new Stroke(2.0F, 2, 0, 1.0F);
			style.setBorder(RoundRectBorder.create().color(0).opacity(10).border(border));
		} else
		{
			style.setBorder(Border.createEmpty());
		}
		style.setMarginUnit((byte) 2);
		style.setMargin(0, 0, 1, 1);
		style.setFont(Font.create(64, 1, 0));
		style.setBgColor(ColorPalette.colorSteelBlue);
		style.setFgColor(ColorPalette.colorTeal);
		if (borders)
			style.setBgTransparency(30);
		else
			style.setBgTransparency(0);
		
		// Only an editable selector gets click listeners, on the panel here and on the value
		// button and prompt in the builders.
		if (editable)
		{
			this.addActionListener(ButtonActionListener.create(this));
		}
	}
	
	private Button2 buildItemsPanel()
	{
		// Items are added in ascending key order
		TreeSet orderedKeys = new TreeSet(this.values.keySet());
		Iterator iterator = orderedKeys.iterator();
		Integer key = null;
		// For keys {3, 1, 2} the items become the values of 1, 2 and 3 in that order; equal
		// strings under different keys are all added.
		while (iterator.hasNext())
		{
			key = (Integer)iterator.next();
			this.items.addItem(this.values.get(key));
		}
		
		this.items.getList().toArray();
		Button2 field = new Button2();
		field.setEditable(true);
		if (editable)
		{
			field.addActionListener(ButtonCommandListener.create(this, field));
		}
		Style style = field.getStyle();
		style.setBorder(Border.createEmpty());
		style.setBgColor(ColorPalette.colorSteelBlue);
		style.setFgColor(ColorPalette.colorTeal);
		style.setMarginUnit((byte) 2);
		style.setMargin(1, 1, 2, 1);
		style.setPaddingUnit((byte) 2);
		style.setPadding(0, 0, 0, 0);
		style.setBgTransparency(0);
		style.setFont(Font.create(64, 1, 0));

		return field;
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
		style.setFont(Font.create(64, 1, 8));
		// updateLabelText must run before setMessage so that emptyMessage reflects the current
		// editable flag and values.
		this.updateLabelText();
		field.setMessage(emptyMessage);
		style = field.getTextComponent().getStyle();
		style.setMarginUnit((byte) 2);
		style.setMargin(1, 1, 1, 1);
		style.setFont(Font.create(64, 0, 0));
		if (this.editable)
		{
			field.addActionListener(LabelClickListener.create(this));
		}
		return field;
	}
	
	
	
	/**
	 * Builds one popup row. The unselected style is teal with transparency 30 and the selected
	 * style is navy with 60. The pressed style copies the selected look when highlightFlag is set
	 * and the unselected look otherwise.
	 */
	private TextArea buildItemRow(String itemDescription, boolean highlightFlag)
	{
		TextArea ec = new TextArea(itemDescription);
		ec.setFocusable(false);
		Style style = ec.getUnselectedStyle();
		style.setMarginUnit((byte) 2);
		style.setMargin(1, 1, 1, 1);
		Stroke border = new Stroke(2.0F, 2, 0, 1.0F);
		style.setBorder(RoundRectBorder.create().color(0).opacity(10).border(border));
		style.setBgColor(ColorPalette.colorSteelBlue);
		style.setFgColor(ColorPalette.colorTeal);
		style.setBgTransparency(30);
		style.setFont(Font.create(64, 1, 0));
		
		Style labelStyle = ec.getSelectedStyle();
		labelStyle.setMarginUnit((byte) 2);
		labelStyle.setMargin(1, 1, 1, 1);
		labelStyle.setBorder(RoundRectBorder.create().color(0).opacity(10).border(border));
		labelStyle.setBgColor(ColorPalette.colorSteelBlue);
		labelStyle.setFgColor(ColorPalette.colorNavy);
		labelStyle.setBgTransparency(60);
		labelStyle.setFont(Font.create(64, 1, 0));
		if (highlightFlag)
		{
			ec.getPressedStyle().setMarginUnit((byte) 2);
			ec.getPressedStyle().setMargin(1, 1, 1, 1);
			ec.getPressedStyle().setBorder(RoundRectBorder.create().color(0).opacity(10).border(border));
			ec.getPressedStyle().setBgColor(ColorPalette.colorSteelBlue);
			ec.getPressedStyle().setFgColor(ColorPalette.colorNavy);
			ec.getPressedStyle().setBgTransparency(60);
			ec.getPressedStyle().setFont(Font.create(64, 1, 0));
		} else
		{
			ec.getPressedStyle().setMarginUnit((byte) 2);
			ec.getPressedStyle().setMargin(1, 1, 1, 1);
			Stroke ecBorder = new Stroke(2.0F, 2, 0, 1.0F);
			ec.getPressedStyle().setBorder(RoundRectBorder.create().color(0).opacity(10).border(ecBorder));
			ec.getPressedStyle().setBgColor(ColorPalette.colorSteelBlue);
			ec.getPressedStyle().setFgColor(ColorPalette.colorTeal);
			ec.getPressedStyle().setBgTransparency(30);
			ec.getPressedStyle().setFont(Font.create(64, 1, 0));
		}
		
		return ec;
	}
	
	// Applies the row picked in the popup dialog to the field, then closes the dialog
	void onRowSelected(TextArea row, Button2 field, Dialogs dialog, ActionEvent event)
	{
		// A row whose label text is null clears the whole selection instead of setting it.
		if (row.getLabelText() != null)
		{
			field.setText(row.getLabelText());
			// selectedIndex becomes the map key of the text: with values {10:"A", 20:"B"}, picking
			// B gives 20.
			this.selectedIndex = this.indexOf(field.getText());
			this.selectedValue = field.getText();
			if (this.editable)
			{
				this.labelPanel.setHiddenAndMargin(true, true);
				field.setHidden(false);
			}
		} else
		{
			this.clear();
		}
		// The dialog is disposed before listeners run, so a listener sees the new value with the
		// popup already closed.
		dialog.dispose();
		this.notifyListeners();
	}
	
	final void rebuildItems(Button2 butFld)
	{
		Object data[] = this.items.getList().toArray();
		// With no items, no dialog is built and the call does nothing.
		if (data == null || data.length == 0)
			return;
		
		Dialogs dialog = new Dialogs();
		dialog.setLayout(BoxLayout.vertical());
		dialog.getContentPane().setScrollableY(true);
		for (int p = 0; p < data.length; p++)
		{
			boolean highlightFlag;
			// A row is highlighted only when its text equals the button's current text, which
			// marks the current value in the list.
			if (butFld.getText() != null)
			{
				if (data[p].toString().equals(butFld.getText()))
					highlightFlag = true;
				else
					highlightFlag = false;

			} else
			{
				highlightFlag = false;
			}
			TextArea ec = buildItemRow(data[p].toString(), highlightFlag);
			dialog.addComponent(ec);
			ec.addActionListener(RowSelectListener.create(this, ec, butFld, dialog));
		}
		// The popup is anchored to the value button when it is visible and to the prompt field
		// otherwise, matching whichever one is on screen.
		if (butFld.isVisible())
		{
			dialog.showPopup(butFld);
		} else
		{
			dialog.showPopup(labelPanel);
		}
	}
	
	@Override
	public boolean isEditable() {
		return this.editable;
	}
	
	public void clear()
	{
		this.selectedIndex = -1;
		this.selectedValue = null;
		this.selectorPanel.setText("");
		// A non-editable selector keeps its prompt hidden; only an editable one switches back to
		// the prompt with a freshly computed message.
		if (this.editable)
		{
			this.selectorPanel.setHiddenAndMargin(true, true);
			this.labelPanel.setHidden(false);
			this.updateLabelText();
			this.labelPanel.setMessage(this.emptyMessage);
		}
		this.revalidate();
		this.repaint();
		// Listeners are notified even when nothing was selected before the call.
		this.notifyListeners();
	}
	
	public void addListener(Object o)
	{
		// Each object must implement ItemSelectorListener, because notifyListeners casts to it;
		// adding the same object twice stores it once.
		this.listeners.put(new Long(o.hashCode()), o);
	}
	
	public int getItemCount()
	{
		// A null or empty map counts as zero items.
		if (this.values == null || this.values.isEmpty())
		{
			return 0;
		} else
		{
			return this.values.size();
		}
	}
	
	public String getSelectedValue() {
		return this.selectedValue;
	}
	
	public int getSelectedIndex()
	{
		return this.selectedIndex;
	}
	
	public int indexOf(String s)
	{
		// Returns the first key whose value equals s, or -1 when nothing matches or s is null. The
		// order is HashMap iteration order, so when one string sits under two keys, which key
		// comes back is not fixed. Each non-matching entry resets i so that a finished loop yields
		// -1.
		Iterator iterator = this.values.entrySet().iterator();
		Map.Entry entry = null;
		int i = -1;
		for(; iterator.hasNext();)
		{
			entry = (Map.Entry)iterator.next();
			i = ((Integer)entry.getKey()).intValue();
			if (this.values.get(i) != null && ((String)this.values.get(i)).equals(s))
			{
				break;
			}
			i = -1;
		}
		return i;
	}
	
	public void notifyListeners()
	{
		for(Iterator iterator = this.listeners.values().iterator(); iterator.hasNext();)
		{
			try
			{
				((ItemSelectorListener)iterator.next()).onChanged(this);
			}
			catch (ConcurrentModificationException e)
			{
				System.err.println(this.getName() + ".notifyIwConstantListChangedListeners.ConcurrentModificationException");
				break;
			}
		}
	}
	
	public void refresh()
	{
		// Opens the popup anchored to the value button, or to the prompt when the button is
		// hidden.
		this.rebuildItems(this.selectorPanel);
	}

	/** Opens the list of values, as a tap on the selector does. */
	public void showOptions()
	{
		this.refresh();
	}

	/** A tap on the selector or on its prompt opens the list of values. */
	static void handleAction(ItemSelector selector, ActionEvent event)
	{
		selector.showOptions();
	}

	/** A tap on the value button opens the list of values under that button. */
	static void handleCommand(ItemSelector selector, Button2 button, ActionEvent event)
	{
		selector.rebuildItems(button);
	}
	
	/**
	 * index is a key of values, not a list position. The first list item equal to that key's value
	 * is marked in items and shown. If the key is absent, nothing changes and no listener is
	 * called. Unlike onRowSelected, this shows the button even for a non-editable selector.
	 */
	public void select(int index)
	{
		for(int i = 0; i < this.items.getSize(); i++)
		{
			String item = (String)this.items.getItemAt(i);
			
			String candidate = (String)this.values.get(index);
			if (!item.equals(candidate))
				continue;
			
			this.items.setSelectedIndex(i);
			// selectedIndex comes from indexOf, which may return a different key when the same
			// string is stored under two keys.
			this.selectedIndex = this.indexOf(candidate);
			this.selectedValue = candidate;
			this.selectorPanel.setText(candidate);
			this.labelPanel.setHiddenAndMargin(true, true);
			this.selectorPanel.setHidden(false);
			this.notifyListeners();
			break;
		}
	}
	
	public void setAutoSelect(boolean flag)
	{
		this.autoSelect = flag;
		// Auto-selection applies only when the map has exactly one entry, whose key is passed to
		// select; turning the flag off leaves the current selection as it is.
		if (this.autoSelect && this.values != null && this.values.size() == 1)
		{
			Iterator iterator = this.values.keySet().iterator();
			if (iterator.hasNext())
			{
				Integer integer = (Integer)iterator.next();
				this.select(integer.intValue());
			}
		}
	}
	
	private void updateLabelText()
	{
		// An editable selector prompts the user to pick an item, or says the list has no items
		// when values is null or empty; a non-editable one gets an empty message.
		if (this.editable)
			if (this.values == null || this.values.isEmpty())
				this.emptyMessage = "A lista não possui itens.";
			else
				this.emptyMessage = "Selecione um item...";
		else
			this.emptyMessage = "";

	}

}
