/*
 * Builds the labelled form fields of the mobile screens: a keyed picker over integer-keyed
 * constants, a multi-record picker, a picker over a long-keyed list, an on/off switch, a
 * multi-line editor and a one-line input. Each public builder chain narrows to one build method.
 * That method styles a title, wraps the input widget with optional open, confirm and clear
 * buttons, and returns an inner Panel subclass that holds the widget so callers can read and set
 * its value later. All builders share the clear button, which decides per widget type what
 * clearing means. The one-line methods near the end only forward to these builders and to the
 * wrapper accessors.
 */
package app.model;

import api.RecordSet;
import api.Record;
import api.Session2;

import app.admission.TextEditPanel;

import app.pdf.ItemSelector;
import app.pdf.ItemSelectorListener;
import app.pdf.ListChangeListener;
import app.pdf.MultiItemSelector;
import app.pdf.SelectionList;

import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;

import graphics.Colors;

import ui.Action;
import ui.Application;
import ui.Stroke;
import ui.Font;
import ui.Button2;
import ui.Component;
import ui.TextArea;
import ui.IconFactory;
import ui.Panel;
import ui.Screen;
import ui.TextField;

import widget.Switch;
import events.ActionEvent;
import events.ActionListener;

import geometry.Dimension;

import layouts.BorderLayout;
import layouts.BoxLayout;

import styles.Border;
import styles.Style;
import styles.RoundRectBorder;
import styles.StyleFactory;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

/**
 * Holds no state of its own, so every build call creates fresh widgets and one factory can serve
 * any number of fields. The wrappers are non-static inner classes, so each one is tied to the
 * factory instance that made it.
 */
public class DialogFactory
{

	/**
	 * Makes the icon-only button that runs a caller's select action. The action is called with a
	 * null event, so an Action given here must not read its event. The look matches
	 * buildConfirmButton; only the icon glyph differs.
	 */
	private Button2 buildActionButton(final Action action)
	{

		Button2 b = new Button2("");
		Style st = StyleFactory.getInstance().createStyle("Button");
		st.setBgColor(ColorPalette.colorForestGreen);
		st.setFgColor(ColorPalette.colorForestGreen);
		IconFactory iconFactory = IconFactory.create('\ue6b3', st);
		b.setIcon(iconFactory);

		Style s2 = b.getStyle();
		s2.setMarginUnit((byte) 2);
		s2.setMargin(0, 0, 0, 0);
		s2.setFgColor(ColorPalette.colorTeal);
		s2.setFont(Font.create(64, 1, 0));

		b.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent e)
			{
				action.actionPerformed(null);
			}

		});

		return b;
	}

	/**
	 * Builds a clear button with clearState fixed to true. Its icon and whether it clears then
	 * depend only on allowToClear and, for most widget types, on whether the widget is enabled.
	 */
	private Button2 buildButton(Component c, boolean allowToClear)
	{
		return buildClearButton(c, allowToClear, true);
	}

	/**
	 * Builds the button that empties component c. The icon is green only when both allowToClear
	 * and clearState hold, and gray otherwise; for example, buildMappedDialog with clearButton
	 * false gets the gray icon. On press the target is cleared according to its type and then
	 * repainted. allowToClear lets a disabled widget be cleared, and clearState false makes the
	 * button leave item selectors and selection lists untouched.
	 */
	private Button2 buildClearButton(final Component c, final boolean allowToClear, final boolean clearState)
	{

		Button2 b = new Button2("");
		Style st = StyleFactory.getInstance().createStyle("Button");
		IconFactory iconFactory;
		if (allowToClear && clearState)
		{
			st.setBgColor(ColorPalette.colorForestGreen);
			st.setFgColor(ColorPalette.colorForestGreen);
			iconFactory = IconFactory.create('\ue3c9', st);
		}
		else
		{
			st.setBgColor(Colors.gray);
			st.setFgColor(Colors.gray);
			iconFactory = IconFactory.create('\ue950', st);
		}
		b.setIcon(iconFactory);

		Style s2 = b.getStyle();
		s2.setMarginUnit((byte) 2);
		s2.setMargin(0, 0, 0, 0);
		s2.setFgColor(ColorPalette.colorTeal);
		s2.setFont(Font.create(64, 1, 0));

		b.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent e)
			{

				// This is a plain if, not part of the chain below, so a TextArea is checked
				// on its own. It is cleared only when enabled or when clearing is allowed.
				if (c instanceof TextArea && (c.isEnabled() || allowToClear))
				{
					TextArea v = (TextArea) c;
					v.setText("");
				}
				// After the TextArea check, at most one branch of this chain runs. A Button2
				// target has its text blanked under the same enabled-or-allowed rule. A
				// MultiItemSelector is cleared whatever its enabled state and whatever the flags.
				if (c instanceof Button2 && (c.isEnabled() || allowToClear))
				{
					Button2 v = (Button2) c;
					v.setText("");
				}
				else if (c instanceof MultiItemSelector )
				{
					MultiItemSelector v = (MultiItemSelector) c;
					v.clear();
				}
				else if (c instanceof ItemSelector && (c.isEnabled() || allowToClear))
				{
					// For item selectors and selection lists both tests must pass: the widget is
					// enabled or clearing is allowed, and clearState is true. With clearState
					// false the selection stays as it is.
					ItemSelector v = (ItemSelector) c;
					if (clearState)
					{
						v.clear();
					}
				}
				else if (c instanceof SelectionList && (c.isEnabled() || allowToClear))
				{
					SelectionList v = (SelectionList) c;
					if (clearState)
					{
						v.clear();
					}
				}

				// The repaint runs for every target, including types that match no branch and are
				// left unchanged.
				c.repaint();
			}

		});

		return b;
	}

	/**
	 * Built the same way as buildActionButton, with another icon glyph, and the action again
	 * receives a null event. buildInputDialog uses it when a confirm action is given, and the
	 * confirm action takes priority over any select action.
	 */
	private Button2 buildConfirmButton(final Action action)
	{

		Button2 b = new Button2("");
		Style st = StyleFactory.getInstance().createStyle("Button");
		st.setBgColor(ColorPalette.colorForestGreen);
		st.setFgColor(ColorPalette.colorForestGreen);
		IconFactory iconFactory = IconFactory.create('\ue8b6', st);
		b.setIcon(iconFactory);

		Style s2 = b.getStyle();
		s2.setMarginUnit((byte) 2);
		s2.setMargin(0, 0, 0, 0);
		s2.setFgColor(ColorPalette.colorTeal);
		s2.setFont(Font.create(64, 1, 0));

		b.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent e)
			{
				action.actionPerformed(null);
			}

		});

		return b;
	}

	/**
	 * Builds a picker over the constants of the given table with indexAlways off, so a single
	 * loaded value is not preselected while the clear button is shown.
	 */
	public MapSelectDialog createDialog(Session2 session2, String key, String table, boolean allowToEdit)
	{
		return createMappedDialog(session2, null, key, table, allowToEdit, false);
	}

	/**
	 * Same as createDialog, except that indexAlways true preselects the only value when the table
	 * yields exactly one constant.
	 */
	public MapSelectDialog createDialogWithFlags(Session2 session2, String key, String table, boolean allowToEdit, boolean indexAlways)
	{
		return createMappedDialog(session2, null, key, table, allowToEdit, indexAlways);
	}

	/**
	 * Keeps the clear button on. A null constants map makes buildMappedDialog load the values from
	 * the table through the session.
	 */
	public MapSelectDialog createMappedDialog(Session2 session2, HashMap<Integer, String> constants, String key, String table, boolean allowToEdit,
			boolean indexAlways)
	{
		return buildMappedDialog(session2, constants, key, table, allowToEdit, indexAlways, true);
	}

	/**
	 * Builds a picker field: a title button, an ItemSelector, an open button when editable, and
	 * the clear button, all inside a MapSelectDialog with a rounded translucent border. Values
	 * come from constants or, when that is null, from CacheManager for table. A null result or any
	 * exception yields an empty map, and an exception is also shown in an error box, so the field
	 * is built either way. The first key is preselected when clearButton is false, or when
	 * indexAlways holds and there is exactly one value.
	 */
	public MapSelectDialog buildMappedDialog(Session2 session2, HashMap<Integer, String> constants, String key, String table, boolean allowToEdit,
			boolean indexAlways, boolean clearButton)
	{

		// Criando o titulo da combo
		Component keel = new Button2(key);
		// Espacamento horizontal do teclado
		Style st = keel.getStyle();
		st.setBorder(Border.none());
		st.setPaddingUnit((byte) 2);
		// Borda inferior e superior [t r b l]
		st.setPadding(0, 2, 3, 0);
		st.setFont(Font.create(64, 1, 0));
		st.setFgColor(ColorPalette.colorForestGreen);

		// Style s2 only colours the open button's icon; the title keeps its own style st.
		Style s2 = StyleFactory.getInstance().createStyle("Button");
		s2.setBgColor(ColorPalette.colorForestGreen);
		s2.setFgColor(ColorPalette.colorForestGreen);
		IconFactory iconFactory = IconFactory.create('\ue5c5', s2);
		Component ikeel = new Button2(iconFactory);

		if (constants == null)
		{
			try
			{
				constants = CacheManager.getConstants(session2, table, true);
				if (constants == null)
				{
					constants = new HashMap<Integer, String>();
				}
			}
			catch (Exception e)
			{
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
				constants = new HashMap<Integer, String>();
			}

		}

		// allowToEdit goes to the selector and also decides below whether the open button gets a
		// listener and is placed in the panel.
		ItemSelector itemSelector = new ItemSelector(constants, allowToEdit, false);

		// action
		if (allowToEdit)
		{
			// The listener comes from QueryActionListener and is built around this selector.
			// Without edit rights the open button gets no listener and is left out of the panel.
			ikeel.addActionListener(QueryActionListener.create(itemSelector));
		}

		if (!constants.isEmpty())
		{
			// Example: with clearButton true, indexAlways true and constants {7: "A"}, key 7 is
			// selected; add a second entry and nothing is preselected. With clearButton false, the
			// first key in the HashMap's iteration order is selected, and that order need not
			// follow the order entries were put in. The cast relies on the keys being Integer,
			// which the map's type ensures.
			if (!clearButton || (indexAlways && constants.size() == 1))
			{
				itemSelector.select((Integer) constants.keySet().toArray()[0]);
			}
		}
		// allowToEdit becomes allowToClear, so a read-only picker's clear button clears it only
		// while the selector is enabled. clearButton becomes clearState.
		Component ceel = buildClearButton(itemSelector, allowToEdit, clearButton);

		Component myPanel;
		if (allowToEdit)
		{
			myPanel = BorderLayout.create(itemSelector, ikeel, ceel);
		}
		else
		{
			myPanel = BorderLayout.create(itemSelector, null, ceel);
		}

		// espacamento horizontal - labels relacionados ao teclado
		Style style = myPanel.getStyle();
		style.setBorder(Border.none());

		// The wrapper keeps the selector, so getText, getIndex and the setters act on it. The
		// title is added before the panel, so it sits above the selector in the vertical box.
		MapSelectDialog comp = new MapSelectDialog(key, itemSelector);
		comp.setLayout(BoxLayout.vertical());
		comp.add(keel);
		comp.add(myPanel);
		comp.setUIID("Label");

		Style stm = comp.getStyle();
		Stroke border = new Stroke(2f, 2, 0, 1f);
		// Every builder here applies this border colour and opacity, the margins, the colours and
		// a background transparency of 30, so all fields look alike. Only buildInputDialog varies
		// the border, and the padding differs slightly between builders.
		stm.setBorder(RoundRectBorder.create().color(0).opacity(10).stroke(border));
		stm.setPaddingUnit((byte) 2);
		stm.setPadding(0, 0, 0, 0);
		stm.setMarginUnit((byte) 2);
		stm.setMargin(1, 1, 0, 0);
		stm.setBgColor(ColorPalette.colorSteelBlue);
		stm.setFgColor(ColorPalette.colorTeal);
		stm.setBgTransparency(30);

		return comp;
	}

	/**
	 * Builds a picker over caller-supplied constants with no session and no table; when constants
	 * is not null, nothing is loaded. A null constants map here would reach the cache lookup with
	 * a null session and a null table, and any exception from it is shown while an empty map is
	 * used.
	 */
	public MapSelectDialog createIndexedDialog(String key, HashMap<Integer, String> constants, boolean allowToEdit)
	{
		return createMappedDialog(null, constants, key, null, allowToEdit, false);
	}

	/**
	 * Builds a multi-record picker around a MultiItemSelector made from the record set, the record
	 * field names and the remaining arguments, which are passed through unchanged. Unlike the
	 * other pickers, the open button always gets its listener and is always shown. The clear
	 * button always clears here, because a MultiItemSelector is cleared regardless of its enabled
	 * state.
	 */
	public SelectionDialog createSelectionDialog(Session2 session2, String label, RecordSet records, String valueRecord, String keyRecord,
			String customRecord, int MAX_SELECTED_RECORDS, LinkedHashMap<String, String> listTitles, LinkedHashMap<String, String> listKeys,
			LinkedHashMap<String, String> listFraction, int listWidth, Button2[] customButtons)
	{
		// Criando o titulo da combo
		Component keel = new Button2(label);
		// Espacamento horizontal do teclado
		Style st = keel.getStyle();
		st.setBorder(Border.none());
		st.setPaddingUnit((byte) 2);
		// Borda inferior e superior [t r b l]
		st.setPadding(0, 2, 3, 0);
		st.setFont(Font.create(64, 1, 0));
		st.setFgColor(ColorPalette.colorForestGreen);

		Style s2 = StyleFactory.getInstance().createStyle("Button");
		s2.setBgColor(ColorPalette.colorForestGreen);
		s2.setFgColor(ColorPalette.colorForestGreen);
		IconFactory iconFactory = IconFactory.create('\ue6b3', s2);
		Component ikeel = new Button2(iconFactory);

		MultiItemSelector itemSelector = new MultiItemSelector(session2, label, records, valueRecord, keyRecord, customRecord, MAX_SELECTED_RECORDS, listTitles,
				listKeys, listFraction, listWidth, customButtons);
		// action
		ikeel.addActionListener(BoundActionListener.create(itemSelector));

		// buildButton with allowToClear true gives the green icon.
		Component ceel = buildButton(itemSelector, true);

		Component myPanel = BorderLayout.create(itemSelector, ikeel, ceel);

		// espacamento horizontal - labels relacionados ao teclado
		Style style = myPanel.getStyle();
		style.setBorder(Border.none());

		SelectionDialog comp = new SelectionDialog(label, itemSelector);
		comp.setLayout(BoxLayout.vertical());
		comp.add(keel);
		comp.add(myPanel);
		comp.setUIID("Label");

		Style stm = comp.getStyle();
		Stroke border = new Stroke(2f, 2, 0, 1f);
		stm.setBorder(RoundRectBorder.create().color(0).opacity(10).stroke(border));
		stm.setPaddingUnit((byte) 2);
		stm.setPadding(0, 0, 0, 0);
		stm.setMarginUnit((byte) 2);
		stm.setMargin(1, 1, 0, 0);
		stm.setBgColor(ColorPalette.colorSteelBlue);
		stm.setFgColor(ColorPalette.colorTeal);
		stm.setBgTransparency(30);

		return comp;
	}

	/**
	 * Builds a list field with indexAlways off and the clear button on.
	 */
	public ListDialog createListDialog(String key, LinkedHashMap values, boolean allowToEdit)
	{
		return createListDialogWithFlags(key, values, allowToEdit, false);
	}

	public ListDialog createListDialogWithFlags(String key, LinkedHashMap values, boolean allowToEdit, boolean indexAlways)
	{
		return buildListDialog(key, values, allowToEdit, indexAlways, true);
	}

	/**
	 * Builds a list field around a SelectionList. The keys of values must be Long, because the
	 * first key is cast to Long when preselected and any other key type throws ClassCastException
	 * there. A null or empty values map skips preselection. LinkedHashMap iterates in insertion
	 * order, so the preselected entry is the first one put in; for example, {4L: "A", 9L: "B"}
	 * with clearButton false selects 4.
	 */
	public ListDialog buildListDialog(String key, LinkedHashMap values, boolean allowToEdit, boolean indexAlways, boolean clearButton)
	{

		// Criando o titulo da combo
		Component keel = new Button2(key);
		// Espacamento horizontal do teclado
		Style st = keel.getStyle();
		st.setBorder(Border.none());
		st.setPaddingUnit((byte) 2);
		// Borda inferior e superior [t r b l]
		st.setPadding(0, 2, 3, 0);
		st.setFont(Font.create(64, 1, 0));
		st.setFgColor(ColorPalette.colorForestGreen);

		Style s2 = StyleFactory.getInstance().createStyle("Button");
		s2.setBgColor(ColorPalette.colorForestGreen);
		s2.setFgColor(ColorPalette.colorForestGreen);
		IconFactory iconFactory = IconFactory.create('\ue5c5', s2);
		Component ikeel = new Button2(iconFactory);

		SelectionList itemSelector = new SelectionList(values, allowToEdit, false);
		if (values != null && !values.isEmpty())
		{
			if (!clearButton || (indexAlways && values.size() == 1))
			{
				itemSelector.selectByKey((Long) values.keySet().toArray()[0]);
			}
		}

		// action
		// The listener is always attached but does nothing unless editable. The open button is
		// also left out of the row when not editable.
		ikeel.addActionListener(ToggleActionListener.create(allowToEdit, itemSelector));

		// As in buildMappedDialog, allowToEdit and clearButton become the clear button's
		// allowToClear and clearState.
		Component ceel = buildClearButton(itemSelector, allowToEdit, clearButton);

		Component myPanel;
		if (allowToEdit)
		{
			myPanel = BorderLayout.create(itemSelector, ikeel, ceel);
		}
		else
		{
			myPanel = BorderLayout.create(itemSelector, null, ceel);
		}
		// espacamento horizontal - labels relacionados ao teclado
		Style style = myPanel.getStyle();
		style.setBorder(Border.none());

		// Unlike the other builders here, this one sets no UIID on its wrapper.
		ListDialog comp = new ListDialog(key, itemSelector);
		comp.setLayout(BoxLayout.vertical());
		comp.add(keel);
		comp.add(myPanel);

		Style stm = comp.getStyle();
		Stroke border = new Stroke(2f, 2, 0, 1f);
		stm.setBorder(RoundRectBorder.create().color(0).opacity(10).stroke(border));
		stm.setPaddingUnit((byte) 2);
		stm.setPadding(0, 0, 0, 0);
		stm.setMarginUnit((byte) 2);
		stm.setMargin(1, 1, 0, 0);
		stm.setBgColor(ColorPalette.colorSteelBlue);
		stm.setFgColor(ColorPalette.colorTeal);
		stm.setBgTransparency(30);

		return comp;
	}

	/**
	 * Builds a switch field whose label colour never changes with the switch, because changeField
	 * is false.
	 */
	public ToggleDialog createToggleDialog(String label, boolean allowToEdit, boolean value)
	{
		return buildToggleDialog(label, allowToEdit, value, false);
	}

	/**
	 * Builds a switch with a label. allowToEdit sets only the label's enabled state; the switch is
	 * not disabled here. value sets the initial state and colours: on uses steel blue and teal,
	 * off uses light gray and gray. changeField makes the toggle listener recolour the label along
	 * with the switch.
	 */
	public ToggleDialog buildToggleDialog(final String key, final boolean allowToEdit, boolean value, final boolean changeField)
	{
		final Button2 text = new Button2(key);
		text.setEnabled(allowToEdit);
		Style s = text.getStyle();
		s.setBorder(Border.none());
		s.setBgTransparency(0);
		s.setPaddingUnit((byte) 2);
		s.setPadding(1, 1, 2, 1);
		s.setMarginUnit((byte) 2);
		s.setMargin(0, 0, 0, 0);
		s.setFont(Font.create(64, 1, 0));
		s.setBgColor(ColorPalette.colorSteelBlue);
		s.setFgColor(ColorPalette.colorForestGreen);

		final Switch button = new Switch();
		// Shrinks the preferred size to a third of the default in each direction, with integer
		// division dropping any remainder; for example, a 100 by 60 default becomes 33 by 20.
		button.setPreferredSize(new Dimension(button.getPreferredWidth() / 3, button.getPreferredHeight() / 3));
		// These gray colours are set before the value check and again in the off branch, so the
		// off colours apply whenever value is false.
		button.getStyle().setBgColor(Colors.lightGray);
		button.getStyle().setFgColor(Colors.gray);
		if (value)
		{
			button.setOn();
			button.getStyle().setBgColor(ColorPalette.colorSteelBlue);
			button.getStyle().setFgColor(ColorPalette.colorTeal);
		}
		else
		{
			button.getStyle().setBgColor(Colors.lightGray);
			button.getStyle().setFgColor(Colors.gray);
		}

		// Recolours on each toggle. While isActive reports true, the switch gets the gray colours
		// and, with changeField, the label turns gray. Otherwise the switch gets steel blue and
		// teal and the label turns forest green.
		button.addToggleListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent e)
			{
				// para saber se esta ativo
				if (button.isActive())
				{
					button.getStyle().setBgColor(Colors.lightGray);
					button.getStyle().setFgColor(Colors.gray);
					// change input
					if (changeField)
					{
						text.getStyle().setFgColor(Colors.gray);
						text.repaint();
					}
				}
				else
				{
					button.getStyle().setBgColor(ColorPalette.colorSteelBlue);
					button.getStyle().setFgColor(ColorPalette.colorTeal);
					// change input
					if (changeField)
					{
						text.getStyle().setFgColor(ColorPalette.colorForestGreen);
						text.repaint();
					}
				}
			}

		});

		// BorderLayout.create gets null as its first component here, with the switch and the label
		// as the other two.
		Component bottomPanel = BorderLayout.create(null, button, text);
		// espacamento horizontal - labels relacionados ao teclado
		Style style = bottomPanel.getStyle();
		style.setBorder(Border.none());

		// The wrapper keeps the switch and the label, so turnOn, turnOff and setText can later
		// change them with matching colours.
		ToggleDialog comp = new ToggleDialog(button, text);
		comp.setLayout(BoxLayout.horizontal());
		comp.add(bottomPanel);
		comp.setUIID("Label");

		Style stm = comp.getStyle();
		Stroke border = new Stroke(2f, 2, 0, 1f);
		stm.setBorder(RoundRectBorder.create().color(0).opacity(10).stroke(border));
		stm.setPaddingUnit((byte) 2);
		stm.setPadding(0, 0, 1, 1);
		stm.setMarginUnit((byte) 2);
		stm.setMargin(1, 1, 0, 0);
		stm.setBgColor(ColorPalette.colorSteelBlue);
		stm.setFgColor(ColorPalette.colorTeal);
		stm.setBgTransparency(30);

		return comp;
	}

	/**
	 * Builds an editor with a maxLength of 4000, no fixed size and no clear button.
	 */
	public EditDialog createEditDialog(String key, boolean allowToEdit)
	{
		return createEditDialogWithSize(key, allowToEdit, 4000, false);
	}

	/**
	 * Always enables the full-screen editor by passing expand as true. Width and height of -1
	 * leave the size unset.
	 */
	public EditDialog createEditDialogWithOptions(final String key, final boolean allowToEdit, final int maxLength, int width, int height,
			final boolean clearButton)
	{
		return buildEditDialog(key, allowToEdit, maxLength, width, height, clearButton, true);
	}

	/**
	 * Builds a growing multi-line editor with a title. Columns, rows and max columns are set only
	 * when both width and height are above -1; for example, width 40 with height -1 sets none of
	 * them. The clear button, when present, gets allowToEdit, so on a read-only editor it clears
	 * only while the editor is enabled.
	 */
	public EditDialog buildEditDialog(final String key, final boolean allowToEdit, final int maxLength, int width, int height, final boolean clearButton, final boolean expand)
	{

		final TextArea text = new TextArea();
		text.setEditable(allowToEdit);
		text.setGrowByContent(true);
		if (width > -1 && height > -1)
		{
			text.setColumns(width);
			text.setRows(height);
			text.setMaxColumns(width);
		}
		
		text.setMaxSize(maxLength);

		Style s = text.getStyle();
		s.setBorder(Border.none());
		s.setBgTransparency(0);
		s.setPaddingUnit((byte) 2);
		s.setPadding(1, 1, 2, 1);
		s.setMarginUnit((byte) 2);
		s.setMargin(0, 0, 0, 0);
		s.setFont(Font.create(64, 1, 0));
		s.setBgColor(ColorPalette.colorSteelBlue);
		s.setFgColor(ColorPalette.colorTeal);

		Component keel = new Button2(key);
		// Espacamento horizontal do teclado
		Style st = keel.getStyle();
		st.setBorder(Border.none());
		st.setPaddingUnit((byte) 2);
		// Borda inferior e superior [t r b l]
		st.setPadding(0, 2, 3, 0);
		st.setFont(Font.create(64, 1, 0));
		st.setFgColor(ColorPalette.colorForestGreen);

		Component comp;

		if (clearButton)
		{
			comp = BorderLayout.create(text, null, buildButton(text, allowToEdit));
		}
		else
		{
			comp = BorderLayout.create(text, null, null);
		}
		// espacamento horizontal - labels relacionados ao teclado
		Style style = comp.getStyle();
		style.setBorder(Border.none());

		EditDialog lc = new EditDialog(key, text);
		lc.setLayout(BoxLayout.vertical());
		lc.add(keel);
		lc.add(comp);
		lc.setUIID("Label");

		Style stm = lc.getStyle();
		Stroke border = new Stroke(2f, 2, 0, 1f);
		stm.setBorder(RoundRectBorder.create().color(0).opacity(10).stroke(border));
		stm.setPaddingUnit((byte) 2);
		stm.setPadding(0, 0, 1, 1);
		stm.setMarginUnit((byte) 2);
		stm.setMargin(1, 1, 0, 0);
		stm.setBgColor(ColorPalette.colorSteelBlue);
		stm.setFgColor(ColorPalette.colorTeal);
		stm.setBgTransparency(30);

		// The listener is attached in every case but does nothing unless both allowToEdit and
		// expand hold.
		text.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				if (allowToEdit && expand)
				{
					// The current screen is captured before the editor is shown, so the back
					// action can return to it afterwards.
					Screen screen = Application.getInstance().getCurrentScreen();
					// The editor gets the field's current text and the same maxLength, so its
					// limit matches the inline field.
					TextEditPanel te = new TextEditPanel(null, key, true, false, maxLength);
					te.setText(text.getText());
					te.display();
					// The back action copies the edited text into the field only when the result
					// allows it, then shows the captured screen whether or not text was copied.
					te.setBackAction(new Action(IwMobileApp.getInstance().translate("TT_Back"))
					{
						@Override
						public void actionPerformed(ActionEvent arg0)
						{
							int flag = te.getResult();

							// -1 means the editor was left without a result
							if (flag != -1)
							{
								text.setText(te.getText());
							}

							screen.show();
						}
					});
				}
			}
		});

		return lc;
	}

	/**
	 * Passes -1 for width and height, leaving the editor to grow with its content.
	 */
	public EditDialog createEditDialogWithSize(final String key, final boolean allowToEdit, final int maxLength, final boolean clearButton)
	{
		return createEditDialogWithOptions(key, allowToEdit, maxLength, -1, -1, clearButton);
	}

	/**
	 * Builds a single-line input with no clear button, and therefore with no confirm or select
	 * button either.
	 */
	public InputDialog createInputDialog(String key, boolean allowToEdit)
	{
		return createInputDialogWithOptions(key, allowToEdit, false);
	}

	public InputDialog createInputDialogWithOptions(String key, boolean allowToEdit, boolean clearButton)
	{
		return createInputDialogWithAction(key, allowToEdit, clearButton, false, null);
	}

	/**
	 * selectAction is always null on this path, so only the confirm button can be added through
	 * it, and only when clearButton is true.
	 */
	public InputDialog createInputDialogWithAction(String key, boolean allowToEdit, boolean clearButton, boolean dark, Action action)
	{
		return buildInputDialog(key, allowToEdit, clearButton, dark, action, null);
	}

	/**
	 * Builds a single-line field with a title. The action buttons exist only together with the
	 * clear button: with clearButton false both actions are ignored and the field stands alone.
	 * When either action is given, the clear button may clear even a read-only field; otherwise it
	 * clears only when allowToEdit holds or the field is enabled. dark switches the border to navy
	 * at opacity 70.
	 */
	public InputDialog buildInputDialog(final String key, final boolean allowToEdit, final boolean clearButton, final boolean dark, final Action confirmAction,
			final Action selectAction)
	{

		final TextField text = new TextField();
		text.setEditable(allowToEdit);
		text.setGrowByContent(true);

		Style s = text.getStyle();
		s.setBorder(Border.none());
		s.setBgTransparency(0);
		s.setPaddingUnit((byte) 2);
		s.setPadding(1, 1, 2, 1);
		s.setMarginUnit((byte) 2);
		s.setMargin(0, 0, 0, 0);
		s.setFont(Font.create(64, 1, 0));
		s.setBgColor(ColorPalette.colorSteelBlue);
		s.setFgColor(ColorPalette.colorTeal);

		Component keel = new Button2(key);
		// Espacamento horizontal do teclado
		Style st = keel.getStyle();
		st.setBorder(Border.none());
		st.setPaddingUnit((byte) 2);
		// Borda inferior e superior [t r b l]
		st.setPadding(0, 2, 3, 0);
		st.setFont(Font.create(64, 1, 0));
		st.setFgColor(ColorPalette.colorForestGreen);

		Component comp;

		if (clearButton)
		{
			Button2 clear;
			if (selectAction != null || confirmAction != null)
			{
				clear = buildButton(text, true);
			}
			else
			{
				clear = buildButton(text, allowToEdit);
			}

			// Confirm is checked first, so when both actions are given only the confirm button
			// appears and tapping the field runs nothing.
			if (confirmAction != null)
			{
				Button2 confirmB = buildConfirmButton(confirmAction);
				comp = BorderLayout.create(text, confirmB, clear);
			}
			else if (selectAction != null)
			{
				Button2 actionB = buildActionButton(selectAction);
				// With a select action, the field shows a hint in another font, and tapping the
				// field runs the same action as the action button, again with a null event.
				text.setHint("Toque para selecionar...");
				text.getHintLabel().getStyle().setFont(Font.create(64, 0, 0));

				text.addActionListener(new ActionListener()
				{

					@Override
					public void actionPerformed(ActionEvent e)
					{
						selectAction.actionPerformed(null);
					}

				});
				comp = BorderLayout.create(text, actionB, clear);
			}
			else
			{
				comp = BorderLayout.create(text, null, clear);
			}
		}
		else
		{
			comp = BorderLayout.create(text, null, null);
		}

		// espacamento horizontal - labels relacionados ao teclado
		Style style = comp.getStyle();
		style.setBorder(Border.none());

		InputDialog lc = new InputDialog(key, text);
		lc.setLayout(BoxLayout.vertical());
		lc.add(keel);
		lc.add(comp);
		lc.setUIID("Label");

		Style stm = lc.getStyle();
		Stroke border = new Stroke(2f, 2, 0, 1f);
		if (dark)
		{
			stm.setBorder(RoundRectBorder.create().color(ColorPalette.colorNavy).opacity(70).stroke(border));
		}
		else
		{
			stm.setBorder(RoundRectBorder.create().color(0).opacity(10).stroke(border));
		}
		stm.setPaddingUnit((byte) 2);
		stm.setPadding(0, 0, 0, 1);
		stm.setMarginUnit((byte) 2);
		stm.setMargin(1, 1, 0, 0);
		stm.setBgColor(ColorPalette.colorSteelBlue);
		stm.setFgColor(ColorPalette.colorTeal);
		stm.setBgTransparency(30);

		return lc;
	}

	/** The open button of a map selector: shows its list of values. */
	static void handleItemSelectorAction(ItemSelector selector, ActionEvent event)
	{
		// The event argument is not read; only the selector is used.
		selector.showOptions();
	}

	/** The open button of a record selector: shows its picker of records. */
	static void handleMultiItemAction(MultiItemSelector selector, ActionEvent event)
	{
		selector.showOptions();
	}

	/** The open button of a list: shows its options when the list is editable. */
	static void handleToggleAction(boolean allowToEdit, SelectionList list, ActionEvent event)
	{
		if (allowToEdit)
		{
			list.showOptions();
		}
	}

	// Other names callers use for the builders above.
	public MapSelectDialog createMappedDialog(Session2 s, String key, String table, boolean edit) { return createDialog(s, key, table, edit); }
	/**
	 * Each of these forwarders passes its arguments unchanged to a builder above, so a change to a
	 * builder reaches every name that forwards to it. For example, createComboSelector's index
	 * becomes indexAlways. The createMapSelect overloads that take a session and a table load
	 * constants, while the overloads that take a map use the map as given.
	 */
	public MapSelectDialog createLookupField(Session2 s, String key, String table, boolean edit) { return createDialog(s, key, table, edit); }
	public MapSelectDialog createComboField(Session2 s, String key, String table, boolean edit) { return createDialog(s, key, table, edit); }
	public MapSelectDialog createMapSelectDialog(Session2 s, String key, String table, boolean edit) { return createDialog(s, key, table, edit); }
	public MapSelectDialog createMapSelect(Session2 s, String key, String table, boolean edit) { return createDialog(s, key, table, edit); }
	public MapSelectDialog createComboSelector(Session2 s, String key, String table, boolean edit, boolean index) { return createDialogWithFlags(s, key, table, edit, index); }
	public MapSelectDialog createMapSelect(Session2 s, String key, String table, boolean edit, boolean index) { return createDialogWithFlags(s, key, table, edit, index); }
	public MapSelectDialog createOptionField(String key, HashMap<Integer, String> constants, boolean edit) { return createIndexedDialog(key, constants, edit); }
	public MapSelectDialog createMapSelectDialog(String key, HashMap<Integer, String> constants, boolean edit) { return createIndexedDialog(key, constants, edit); }
	public MapSelectDialog createMapSelect(String key, HashMap<Integer, String> constants, boolean edit) { return createIndexedDialog(key, constants, edit); }
	public MapSelectDialog createMapField(String key, HashMap<Integer, String> constants, boolean edit) { return createIndexedDialog(key, constants, edit); }
	public MapSelectDialog createSelectDialog(String key, HashMap<Integer, String> constants, boolean edit) { return createIndexedDialog(key, constants, edit); }
	/**
	 * maxSelected is passed on as MAX_SELECTED_RECORDS.
	 */
	public SelectionDialog createSelectionList(Session2 s, String label, RecordSet records, String valueRecord, String keyRecord,
			String customRecord, int maxSelected, LinkedHashMap<String, String> listTitles, LinkedHashMap<String, String> listKeys,
			LinkedHashMap<String, String> listFraction, int listWidth, Button2[] customButtons) {
		return createSelectionDialog(s, label, records, valueRecord, keyRecord, customRecord, maxSelected, listTitles, listKeys, listFraction, listWidth, customButtons);
	}
	public ListDialog createListField(String key, LinkedHashMap values, boolean edit, boolean index) { return createListDialogWithFlags(key, values, edit, index); }
	public ListDialog createList(String key, LinkedHashMap values, boolean edit, boolean index) { return createListDialogWithFlags(key, values, edit, index); }
	public ToggleDialog createToggle(String label, boolean edit, boolean value) { return createToggleDialog(label, edit, value); }
	public EditDialog createEdit(String key, boolean edit) { return createEditDialog(key, edit); }
	public EditDialog createTextArea(String key, boolean edit) { return createEditDialog(key, edit); }
	public EditDialog createTextArea(String key, boolean edit, int maxLength, boolean clear) { return createEditDialogWithSize(key, edit, maxLength, clear); }
	public EditDialog createLimitedEdit(String key, boolean edit, int maxLength, boolean clear) { return createEditDialogWithSize(key, edit, maxLength, clear); }
	public EditDialog createTextArea(String key, boolean edit, int maxLength, int width, int height, boolean clear) { return createEditDialogWithOptions(key, edit, maxLength, width, height, clear); }
	/**
	 * This createTextField returns an EditDialog holding a TextArea, while the two-, three- and
	 * five-argument createTextField overloads return an InputDialog holding a TextField.
	 */
	public EditDialog createTextField(String key, boolean edit, int maxLength, int width, int height, boolean clear) { return createEditDialogWithOptions(key, edit, maxLength, width, height, clear); }
	public EditDialog createMemoField(String key, boolean edit, int maxLength, int width, int height, boolean clear) { return createEditDialogWithOptions(key, edit, maxLength, width, height, clear); }
	public InputDialog createTextField(String key, boolean edit) { return createInputDialog(key, edit); }
	public InputDialog createInput(String key, boolean edit) { return createInputDialog(key, edit); }
	public InputDialog createInputField(String key, boolean edit) { return createInputDialog(key, edit); }
	public InputDialog createInput(String key, boolean edit, boolean clear) { return createInputDialogWithOptions(key, edit, clear); }
	public InputDialog createInputField(String key, boolean edit, boolean clear) { return createInputDialogWithOptions(key, edit, clear); }
	public InputDialog createTextInput(String key, boolean edit, boolean clear) { return createInputDialogWithOptions(key, edit, clear); }
	public InputDialog createSimpleTextField(String key, boolean edit, boolean clear) { return createInputDialogWithOptions(key, edit, clear); }
	public InputDialog createTextField(String key, boolean edit, boolean clear, boolean dark, Action action) { return createInputDialogWithAction(key, edit, clear, dark, action); }
	public InputDialog createSearchField(String key, boolean edit, boolean clear, boolean dark, Action action) { return createInputDialogWithAction(key, edit, clear, dark, action); }
	public InputDialog createSearchInput(String key, boolean edit, boolean clear, boolean dark, Action action) { return createInputDialogWithAction(key, edit, clear, dark, action); }
	public InputDialog createInputField(String key, boolean edit, boolean clear, boolean dark, Action action) { return createInputDialogWithAction(key, edit, clear, dark, action); }
	public InputDialog createTextInputDialog(String key, boolean edit, boolean clear, boolean dark, Action action) { return createInputDialogWithAction(key, edit, clear, dark, action); }

	/**
	 * Wraps a SelectionList together with its title. Listeners are registered on the list rather
	 * than on the panel, and each reading and setter goes straight to the list.
	 */
	public class ListDialog extends Panel implements ListChangeListener
	{

		private final SelectionList list;
		private final String key;

		ListDialog(String label, SelectionList list)
		{
			this.key = label;
			this.list = list;
		}

		/**
		 * Any object is accepted here and passed to the list as it is.
		 */
		public void addItem(Object item)
		{
			list.addListener(item);
		}

		/** A screen registering itself as the listener (never a child added to this field). */
		@Override
		public Panel addItem(Component item)
		{
			addItem((Object) item);
			return this;
		}

		public void clearSelection()
		{
			list.clear();
		}

		public SelectionList getList()
		{
			return list;
		}

		/**
		 * A change reported by the list makes this wrapper call reset, which asks the list to
		 * notify its listeners.
		 */
		@Override
		public void onListChanged(SelectionList list)
		{
			reset();
		}

		/**
		 * Returns a new Long holding the selected key, or null when nothing is selected; the list
		 * is asked for the key twice.
		 */
		public Long getValue()
		{
			if (list.getSelectedKey() != null)
			{
				return new Long(list.getSelectedKey().longValue());
			}
			else
			{
				return null;
			}
		}

		public String getText()
		{
			return list.getSelectedValue();
		}

		public String getKey()
		{
			return this.key;
		}

		public void reset()
		{
			this.list.notifyListeners();
		}

		/**
		 * Enables or disables the list itself, unlike MapSelectDialog.setFlag, which sets auto
		 * selection.
		 */
		public void setFlag(boolean flag)
		{
			this.list.setEnabled(flag);
		}

		public void setValue(Long key)
		{
			this.list.selectByKey(key);
		}

		public void setText(String value)
		{
			this.list.selectByValue(value);
		}

		public void setOption(boolean option)
		{
			this.list.setAutoSelectSingle(option);
		}

		/**
		 * The id and key names all read or set the selected Long key, and the text and name
		 * variants use the selected value. clear, clear4 and clearItems all clear the selection.
		 */
		public Long getSelectedId() { return getValue(); }
		public Long getSelectedKey() { return getValue(); }
		public void setSelectedId(Long key) { setValue(key); }
		public String getSelectedText() { return getText(); }
		public void setSelectedName(String value) { setText(value); }
		public String getLabel() { return getKey(); }
		public void clear() { clearSelection(); }
		public void clear4() { clearSelection(); }
		public void clearItems() { clearSelection(); }
		public void addListChangeListener(ListChangeListener listener) { addItem(listener); }
	}

	/**
	 * Wraps an ItemSelector together with its title. A change reported by the selector calls
	 * reset, which makes the selector notify its listeners.
	 */
	public class MapSelectDialog extends Panel implements ItemSelectorListener
	{

		private final ItemSelector map;
		private final String key;
		private Hashtable entries = new Hashtable();

		MapSelectDialog(String label, ItemSelector map)
		{
			this.map = map;
			this.key = label;
		}

		@Override
		public void onChanged(ItemSelector map)
		{
			reset();
		}

		public void addItem(Object item)
		{
			map.addListener(item);
		}

		/** A screen registering itself as the listener (never a child added to this field). */
		@Override
		public Panel addItem(Component item)
		{
			addItem((Object) item);
			return this;
		}

		public void clearSelection()
		{
			map.clear();;
		}

		public ItemSelector getMap()
		{
			return map;
		}

		public String getText()
		{
			return map.getSelectedValue();
		}

		/**
		 * Reads the selector's selected index, while setIndex passes its int to select, the same
		 * method buildMappedDialog calls with a constant's key.
		 */
		public int getIndex()
		{
			return map.getSelectedIndex();
		}

		public String getKey()
		{
			return key;
		}

		public void reset()
		{
			map.notifyListeners();
		}

		public void setIndex(int index)
		{
			map.select(index);;
		}

		/**
		 * Null clears the selection and any other value is passed to select; for example,
		 * setIndexOrClear(null) leaves nothing selected and setIndexOrClear(3) calls select(3).
		 */
		public void setIndexOrClear(Integer key)
		{

			if (key == null)
			{
				map.clear();
			}
			else
			{
				map.select(key);
			}
		}

		/**
		 * Turns the selector's auto selection on or off.
		 */
		public void setFlag(boolean flag)
		{
			this.map.setAutoSelect(flag);
		}

		/** 0 leaves a list of one value unselected; other modes pick it at once (setFlag). */
		public void setDisplayMode(int mode) { setFlag(mode != 0); }
		/**
		 * Every getter named here returns getIndex or getText, including getSelectedValue and
		 * getSelectedKey. The Integer setters go through setIndexOrClear, so null clears; the int
		 * setters go to setIndex and cannot clear.
		 */
		public ItemSelector getSelector() { return getMap(); }
		public int getSelectedValue() { return getIndex(); }
		public int getSelectedIndex() { return getIndex(); }
		public int getSelectedKey() { return getIndex(); }
		public String getSelectedText() { return getText(); }
		public String getLabel() { return getKey(); }
		public void setSelectedValue(Integer key) { setIndexOrClear(key); }
		public void setSelectedValue(int key) { setIndex(key); }
		public void setSelectedIndex(Integer key) { setIndexOrClear(key); }
		public void setSelectedIndex(int key) { setIndex(key); }
		public void setSelectedKey(Integer key) { setIndexOrClear(key); }
		public void selectKey(Integer key) { setIndexOrClear(key); }
		public void clear() { clearSelection(); }
		public void clear2() { clearSelection(); }
	}

	/**
	 * Holds the switch and its label. turnOn and turnOff apply the same colours the builder uses
	 * for the initial state, then repaint.
	 */
	public class ToggleDialog extends Panel
	{
		private final Switch toggle;
		private final Button2 input;

		ToggleDialog(Switch toggle, Button2 input)
		{
			this.toggle = toggle;
			this.input = input;
		}

		public Switch getToggle()
		{
			return toggle;
		}

		/**
		 * Reads isOn of the switch, while the builder's toggle listener reads isActive.
		 */
		public boolean isChecked()
		{
			return toggle.isOn();
		}

		/**
		 * Sets the state and the off colours and repaints the switch; the label's colour is left
		 * as it is, even for a field built with changeField.
		 */
		public void turnOff()
		{
			toggle.setOff();
			toggle.getStyle().setBgColor(Colors.lightGray);
			toggle.getStyle().setFgColor(Colors.gray);
			toggle.repaint();
		}

		public void turnOn()
		{
			toggle.setOn();
			toggle.getStyle().setBgColor(ColorPalette.colorSteelBlue);
			toggle.getStyle().setFgColor(ColorPalette.colorTeal);
			toggle.repaint();

		}

		public void setText(String text)
		{
			input.setText(text);
			input.repaint();
		}

		public Switch getWidget() { return getToggle(); }
		public boolean isOn() { return isChecked(); }
		/** The switch's state, not the panel's visibility (Component.isSelected). */
		public boolean isSelected() { return isChecked(); }
		public void check() { turnOn(); }
		public void uncheck() { turnOff(); }
	}

	/**
	 * Wraps a MultiItemSelector together with its title. Each method forwards to one selector
	 * call: clearing, removing values, and reading or replacing records.
	 */
	public class SelectionDialog extends Panel
	{
		private final MultiItemSelector list;
		private final String key;

		SelectionDialog(String label, MultiItemSelector list)
		{
			this.list = list;
			this.key = label;
		}

		public void clearSelection()
		{
			list.clear();
		}

		/**
		 * Passes items to the selector's removeValues, so the given values are taken out rather
		 * than added; removeItems makes the same call.
		 */
		public void addAll(Object[] items)
		{
			list.removeValues(items);
		}

		public Record getSelected()
		{
			return list.getFirstRecord();
		}

		/**
		 * Returns the selector's record set from getRecords, while getLastSelected and
		 * getCheckedRecords build one through buildRecords.
		 */
		public RecordSet getFirstSelected()
		{
			return list.getRecords();
		}

		public RecordSet getLastSelected()
		{
			return list.buildRecords();
		}

		/**
		 * Returns the selector's map of selected entries.
		 */
		public LinkedHashMap getItems()
		{
			return list.getSelectedMap();
		}

		public void setItems(RecordSet selected)
		{
			list.setRecords(selected);
		}

		public Record getSelectedRecord() { return getSelected(); }
		public RecordSet getCheckedRecords() { return getLastSelected(); }
		public void removeItems(Object[] items) { addAll(items); }
		public void clear() { clearSelection(); }
		public void clear3() { clearSelection(); }
		
		
	}

	/**
	 * Holds only a Button2 and sets its text, followed by a repaint.
	 */
	public class TextDialog extends Panel
	{

		private Button2 input;

		TextDialog(Button2 input)
		{
			this.input = input;
		}

		public void setText(String text)
		{
			input.setText(text);
			input.repaint();
		}

	}

	/**
	 * Wraps a TextField together with its title. clear and setText repaint after changing the
	 * text.
	 */
	public class InputDialog extends Panel
	{

		private final TextField input;
		private final String key;

		InputDialog(String label, TextField input)
		{
			this.input = input;
			this.key = label;
		}

		public void clear()
		{
			input.setText("");
			input.repaint();
		}

		public String getText()
		{
			return input.getText();
		}

		public TextField getInput()
		{
			return input;
		}

		public String getKey()
		{
			return this.key;
		}

		public void setText(String text)
		{
			input.setText(text);
			input.repaint();
		}

		/** Redraws the field after its text or state was changed from outside. */
		public void refresh()
		{
			input.repaint();
		}

		/**
		 * Changes the field after it is built; a clear button made earlier keeps the allowToClear
		 * it got at build time.
		 */
		public void setEditable(boolean editable)
		{
			input.setEditable(editable);
		}

		public TextField getTextField() { return getInput(); }
		public TextField getInputField() { return getInput(); }
		public TextField getWidget() { return getInput(); }
		public String getLabel() { return getKey(); }

	}

	/**
	 * Wraps a TextArea together with its title. The full-screen editor listener stays attached,
	 * with the edit and expand flags fixed at build time.
	 */
	public class EditDialog extends Panel
	{
		private final TextArea editor;
		private final String key;

		EditDialog(String label, TextArea editor)
		{
			this.editor = editor;
			this.key = label;
		}

		public void clear()
		{
			editor.setText("");
			editor.repaint();
		}

		public String getText()
		{
			return editor.getText();
		}

		public TextArea getEditor()
		{
			return editor;
		}

		public void setText(String text)
		{
			editor.setText(text);
			editor.repaint();
		}

		/**
		 * These aliases all return the same TextArea as getEditor.
		 */
		public TextArea getInput() { return getEditor(); }
		public TextArea getInputField() { return getEditor(); }
		public TextArea getTextComponent() { return getEditor(); }
	}

	/** The picker of indexed constants as the care check's "Justificar Atraso" calls it. */
	public MapSelectDialog createComboBox(String key, HashMap<Integer, String> constants, boolean edit) { return createIndexedDialog(key, constants, edit); }

}
