/*
 * Builds styled form widgets bound to DataField attributes: selection forms that open a
 * SelectionDialog, date and time pickers, multi-line edit areas and single-line text boxes, so
 * that user edits flow back into the attribute. Private build methods do the work, the public
 * create methods choose argument combinations for them, and the one-line methods at the end
 * forward to those. The colour and font fields are read by styleComponent and applyStyle each time
 * a component is built, so setButtonColor affects only components built after the call. Each
 * builder styles its input, adds an optional caption Button2 and returns the container.
 */
package app.model;

import app.admission.TextEditPanel;
import api.DataField;
import api.ValueLookup;
import api.Record;
import api.RecordSet;
import api.Session2;
import events.ActionEvent;
import events.ActionListener;
import layouts.BorderLayout;
import layouts.BoxLayout;
import app.pdf.DateTimeInput;
import app.pdf.StyledButton;
import styles.Style;
import styles.RoundRectBorder;
import styles.StyleFactory;
import graphics.Colors;
import ui.Action;
import ui.Application;
import ui.Stroke;
import ui.Font;
import ui.Button;
import ui.Button2;
import ui.Component;
import ui.TextArea;
import ui.Icon;
import ui.IconFactory;
import ui.CheckBox;
import ui.Panel;
import ui.Screen;
import ui.TextField;
import widgets.SelectableRow;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ComponentFactory2{

	/**
	 * Both fonts are created with identical arguments, so the enabled or disabled caption choice
	 * between them differs only in the colour chosen alongside.
	 */
	private Font lightBorder = Font.B(64, 1, 0);
	private Font darkBorder = Font.B(64, 1, 0);
	private int buttonColor = ColorPalette.colorSteelBlue;
	private int background = Colors.white;
	private int hoverBackground = ColorPalette.colorDarkGreenAlt;
	private int foreground = ColorPalette.colorTeal;
	private int highlightColor = Colors.white;

	/**
	 * Exactly one source fills the choices: a loader (rows is a fresh map filled here), a constant
	 * code (rows is null and text comes from CacheManager), or a caller-supplied map; the initial
	 * text is looked up in that order of precedence.
	 */
	private FormPanel buildEntryForm(final Session2 session, final String label, final DataField attribute, 
			final String code, Map data, ValueLookup loader, boolean enabled){
		final Map rows =  data;
		final FormPanel p = new FormPanel(new BoxLayout(2));
		p.setAttribute(attribute);
		final ArrayList<Object> selected = new ArrayList<Object>();
		// The loader path replaces whatever rows held; for records (5, "Alpha", CANCELED "1") and
		// (7, "Beta", CANCELED "0") it yields rows {5: "Alpha", 7: "Beta"} and selected [5].
		if(loader != null){
			try{
				RecordSet rs = loader.b();
				// The CANCELED lookup per record only runs when ComponentFactory.R accepts the
				// record set for that column name.
				boolean selectableItems = ComponentFactory.R(rs, "CANCELED");
				rows.clear();
				for(Record r : rs.a){
					rows.put(r.a.get(0).q(), r.a.get(1).k());
					if(selectableItems){
						DataField d = r.c("CANCELED");
						String value = d.k();
						if(value != null && "1".equals(value))
							selected.add(r.a.get(0).q());
					}
				}
			}catch(Exception e){
				// Any failure while reading the record set empties both rows and selected, so the
				// form opens with no choices rather than a partial list.
				e.printStackTrace();
				rows.clear();
				selected.clear();
			}
		}

		final boolean readOnly = !enabled;
		String text = null;
		// Initial text is only looked up when the attribute holds a value; with a code, that value
		// must be a Number or the cast throws, and the raw k() text is used only when both code
		// and rows are null.
		if(attribute.q() != null){
			if(code != null)
				text = (String)CacheManager.getConstantValue(session, code, ((Number)attribute.q()).intValue());
			else if(rows != null)
				text = (String)rows.get(attribute.q());
			else
				text = attribute.k();
		}
		TextField tf = new TextField(text);
		styleComponent(tf);
		tf.f8(false);
		tf.l1().Q0(getForeground());
		tf.l1().C0(getBackground());
		tf.l1().I0(255);
		// Registering the field is required before any p.setText call, since FormPanel.setText
		// writes through getTextField.
		p.setTextField(tf);
		Style style = StyleFactory.j().g("Button");
		style.Q0(getForeground());
		style.C0(getBackground());
		style.I0(255);
		IconFactory iconf = IconFactory.m0('\ue5c5', style);	
		final SelectableRow row = new SelectableRow();
		// With no code and no rows to choose from, the dialog is skipped and listeners are still
		// notified, so they see an event with the panel's flags unchanged.
		ActionListener l = new ActionListener(){
			public void actionPerformed(ActionEvent e){
				if(code == null && (rows == null || rows.size() <= 0)){
					p.notifyListeners();
					row.Q7();
					return;
				}
				SelectionDialog dlg = new SelectionDialog(session, label, rows,selected, code, attribute.q(), readOnly, "NAME", false);
				dlg.Ib();
				// Three outcomes follow: cleared empties attribute, field and value and marks
				// selected true; an accepted choice stores the value and text with selected false;
				// a closed dialog leaves the value alone and only marks dirty true.
				if(dlg.isCleared()){
					attribute.w(null);
					tf.p8("");
					p.setSelected(true);
					p.setDirty(false);
					p.setText("");
					p.setValue(null);
				}else if(!dlg.isClosed()){
					attribute.w(dlg.getSelected());
					tf.p8(dlg.getSelectedText());
					p.setSelected(false);
					p.setDirty(false);
					p.setText(dlg.getSelectedText());
					p.setValue(dlg.getSelected());

				}else{
					p.setDirty(true);
					p.setSelected(false);
				}
				// Listeners are notified after every outcome, so they must read isSelected and
				// isDirty to tell a clear, a choice and a cancel apart.
				p.notifyListeners();
				row.Q7();
			}
		};

		// The listener goes on the row, which holds both the text field and the arrow button
		// assembled below.
		row.t(l);

		Button2 button = new Button2(iconf);
		Component caption = new Button2(label);
		caption.l1().I0(0);
		// An enabled form gets the dark font and hover colour on its caption; a disabled one gets
		// the light font and the plain background colour.
		caption.l1().S0(enabled ? getDarkBorder() : getLightBorder());
		caption.l1().Q0(enabled ? getHoverBackground() : getBackground());
		Panel pn = new Panel(new BorderLayout());
		pn.e7("Center", tf);
		pn.e7("East", button);
		row.j7("Center", pn);
		row.l1().C0(getButtonColor());
		row.l1().Q0(getBackground());
		row.l1().I0(0);
		p.d7(caption);
		p.d7(row);
		styleComponent(p);
		return p;
	}

	/**
	 * A null attribute gives a display-only picker with no listeners, as used by createDateLabel
	 * and createDateLabelWithType.
	 */
	private DateTimeInput buildDatePicker(final String label, final Date date, final int type, final DataField attribute){
		final DateTimeInput picker = new DateTimeInput(date, Font.B(64, 1, 0), type, label);
		BoxLayout f = BoxLayout.r();
		f.q(1);
		picker.V8(f);
		if(attribute != null){
			picker.getDateField().t(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					// The date part always stores the full date-time from the picker, whatever the
					// type.
					Date d = picker.getDateTime();
					attribute.w(d);
				}
			});
			picker.getTimeField().t(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					Date d = picker.getDateTime();
					if(type == 2){
						// time-only values are stored on the date 1899-12-30
						Calendar c = Calendar.getInstance();
						// Calendar months are zero-based, so 11 is December; only the minute is
						// then set, and the lenient default Calendar carries excess minutes into
						// hours, so a V8 value of 570 becomes 09:30 on that day.
						c.set(1899, 11, 30, 0, 0, 0);
						c.set(Calendar.MILLISECOND, 0);
						c.set(Calendar.MINUTE, picker.getTimeField().V8());
						d = c.getTime();
					}
					attribute.w(d);
				}
			});
		}
		// Foreground takes the background field and background takes buttonColor, both read at
		// build time.
		picker.setForegroundColor(background);
		picker.setBackgroundColor(buttonColor);
		styleComponent(picker);
		return picker;
	}

	/**
	 * With forceEditor, an action on the area opens a TextEditPanel seeded with the current text;
	 * a result of -1 keeps the old text, and the screen captured before opening gets Kb called
	 * when the back action runs.
	 */
	private SettingsPanel buildEditField(final String label, String str, boolean forceEditor, boolean b, DataField attribute){
		final SettingsPanel panel = new SettingsPanel(new BoxLayout(2));
		panel.setModel(attribute);
		final TextArea input = new TextArea(str);
		if(forceEditor){
			input.j0(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					Screen screen = Application.f0().Q();
					final TextEditPanel editor = new TextEditPanel(null, label, true, false, 4000);
					editor.setText(input.B7());
					editor.Ib();
					String back = IwMobileApp.getInstance().translate("TT_Back");
					editor.kb(new Action(back){
						public void g(ActionEvent e){
							int res = editor.getResult();
							if(res != -1)
								input.p8(editor.getText());
							screen.Kb();
						}
					});
				}
			});
		}
		panel.setComponent(input);
		// Without an attribute no binding is added, so edits stay in the TextArea only.
		if(attribute != null)
			input.b7(TextBindingListener.create(input, attribute, panel));
		if(forceEditor){
			input.l8(40000);
			input.m8(10);
		}
		styleComponent(input);
		// Only a captioned field gets its colours overridden after styleComponent; createTextField
		// passes no label, so its input keeps the styleComponent colours and alpha 150.
		if(label != null){
			Component l = new Button2(label);
			l.l1().I0(0);
			l.l1().S0(b ? getDarkBorder() : getLightBorder());
			l.l1().Q0(b ? getHoverBackground() : getBackground());
			panel.i7(l);
			styleComponent(panel);
			// These overrides must come after styleComponent, which has just set buttonColor,
			// background and 150 on the same style.
			input.l1().Q0(getForeground());
			input.l1().C0(getBackground());
			input.l1().I0(255);
		}
		panel.i7(input);
		return panel;
	}

	/**
	 * The caption goes West when addLabel is true and North otherwise, with the input always in
	 * the Center.
	 */
	private SettingsPanel buildTextBox(final String label, String str, boolean editable, boolean b, DataField attribute, boolean addLabel, boolean allowMultiline){
		final SettingsPanel panel = new SettingsPanel(new BorderLayout());
		panel.setModel(attribute);
		TextField input = new TextField(str);
		panel.setComponent(input);
		input.q8(4);
		if(attribute != null)
			input.b7(AreaBindingListener.create(input, attribute, panel));
		input.f8(editable);
		// c8(65536) is applied only in multiline mode, which only createPanel requests.
		if(allowMultiline)
			input.c8(65536);	
		styleComponent(input);
		if(label != null){
			Component l = new Button2(label);
			l.l1().I0(0);
			l.l1().S0(b ? getDarkBorder() : getLightBorder());
			l.l1().Q0(b ? getHoverBackground() : getBackground());
			if(addLabel)
				panel.j7("West", l);
			else
				panel.j7("North", l);
			styleComponent(panel);
			input.l1().Q0(getForeground());
			input.l1().C0(getBackground());
			input.l1().I0(255);
		}
		panel.j7("Center", input);
		return panel;
	}

	public int getButtonColor() {
		return buttonColor;
	}

	public int getForeground() {
		return foreground;
	}

	public int getHighlightColor() {
		return highlightColor;
	}

	public int getBackground() {
		return background;
	}

	public Font getLightBorder() {
		return lightBorder;
	}

	public int getHoverBackground() {
		return hoverBackground;
	}

	public Font getDarkBorder() {
		return darkBorder;
	}

	/**
	 * Two styles are built with the same border, padding, margin and font and differ only in
	 * colour: light gray on both for v1, foreground and highlight for v2.
	 */
	public void applyStyle(Button button){
		Style style = button.v1();
		style.K0(RoundRectBorder.J0().W0(0).X0(10).V0(null));
		style.Q0(Colors.lightGray);
		style.C0(Colors.lightGray);
		style.I0(200);
		style.G1((byte) 2);
		style.w1(2, 2, 4, 4);
		style.n1((byte) 2);
		style.d1(1, 1, 1, 1);
		style.S0(Font.B(64, 1, 0));
		Style style2 = button.v2();
		style2.K0(RoundRectBorder.J0().W0(0).X0(10).V0(null));
		style2.C0(getForeground());
		style2.Q0(getHighlightColor());
		style2.I0(200);
		style2.G1((byte) 2);
		style2.w1(2, 2, 4, 4);
		style2.n1((byte) 2);
		style2.d1(1, 1, 1, 1);
		style2.S0(Font.B(64, 1, 0));
		button.p6(style2);
		button.d6(style);
	}

	public void setButtonColor(int buttonColor) {
		this.buttonColor = buttonColor;
	}
	
	/**
	 * Sets border, padding, margin, font, colours and alpha 150 on the component's own style;
	 * callers that need other values change them after this call, and the style is returned for
	 * that.
	 */
	public Style styleComponent(Component component){
		Style style = component.l1();
		Stroke border = new Stroke(2.0F, 2, 0, 1.0F);
		style.K0(RoundRectBorder.J0().W0(0).X0(10).V0(border));
		style.G1((byte) 2);
		style.w1(1, 1, 1, 1);
		style.S0(getLightBorder());
		style.n1((byte) 2);
		style.d1(1, 1, 1, 1);
		style.C0(getButtonColor());
		style.Q0(getBackground());
		style.I0(150);
		return style;
	}

	public Button createLabel(String label){

		Button l =  new StyledButton();
		l.J7(label);
		l.l1();
		applyStyle(l);
		return l;
	}

	public CheckBox createCheckBox(String c, boolean checked, final DataField attribute){
		CheckBox l = new CheckBox(c);
		// The checkbox starts checked when the attribute text is "1"; ValueActionListener then
		// writes 1 or 0 back on each action.
		if(attribute != null){
			if("1".equals(attribute.k()))
				l.v8(true);
			l.s8(ValueActionListener.create(attribute));
		}
		// B5 is applied after the attribute check, whatever that check did.
		l.B5(checked);
		l.u8(true);
		styleComponent(l);
		return l;
	}

	public YesNoControl createCheckBoxPanel(String checkBox, DataField attribute, boolean c){
		final CheckBox l = createCheckBox(checkBox, c, attribute);
		final YesNoControl p = new YesNoControl(new BoxLayout(2));
		p.bindField(attribute);
		Panel pn = new Panel(new BorderLayout());
		pn.j7("Center", l);
		p.d7(pn);
		return p;
	}

	public FormPanel createEntryForm(Session2 session, String label, DataField attribute, ValueLookup loader, boolean b){
		// A fresh map is passed because buildEntryForm clears it and refills it from the loader.
		return this.buildEntryForm(session, label, attribute, null, new HashMap(), loader, b);
	}

	public FormPanel createEntryFormWithText(Session2 session, String label, DataField attribute, String code, boolean b){
		// Passing no map and no loader makes CacheManager the only text source when code is set.
		return this.buildEntryForm(session, label, attribute, code, null, null, b);
	}

	public FormPanel createEntryFormWithMap(Session2 session, String label, DataField attribute, Map<Object, String> data, boolean b){
		// A null map is replaced by an empty one; with no code, an empty map makes the row action
		// only notify listeners.
		return this.buildEntryForm(session, label, attribute, null, data == null ? new HashMap<Object, String>() : data, null, b);
	}

	public SettingsPanel wrapWithTitle(String label, Component component){
		SettingsPanel p = new SettingsPanel(new BorderLayout());
		if(label != null){
			Component l = new Button2(label);
			l.l1().I0(0);
			l.l1().S0(getLightBorder());
			l.l1().Q0(getBackground());
			p.j7("North", l);
			styleComponent(p);
		}
		p.j7("Center", component);
		return p;
	}

	public Button2 createIconLabel(Icon a, String b){
		Button2 label = new Button2();
		if(a != null)
			label.i(a);
		if(b != null)
			label.J7(b);
		// The gap of 20 is set only when both an icon and text are shown.
		if(a != null && b != null)
			label.A7(20);
		Style s = label.l1();
		this.styleComponent(label);
		// This must follow styleComponent, which set the same margins to 1 on every side.
		s.d1(2, 2, 2, 2);
		return label;
	}

	public Button2 createIcon(Icon a){
		Button2 label = new Button2();
		label.i(a.a0(150, 150));
		label.l1().d1(10, 30, 10, 10);
		return label;
	}
	
	public SettingsPanel createPanel(String label, boolean b, DataField attribute){
		// The only builder call that asks for multiline input; its caption goes West.
		return buildTextBox(label, attribute != null ? attribute.k() : null, b, false, attribute, true, true);
	}

	public DateTimeInput createDatePicker(String label, DataField attribute){
		return createDatePickerWithType(label, attribute, 1);
	}

	public DateTimeInput createDatePickerWithType(String label, DataField attribute, int type){
		Date d = null;
		// The attribute must not be null, and only attributes whose j() is "Date" seed the picker;
		// any other starts with a null date.
		if(attribute.j().equals("Date")){
			if(attribute.q() != null)
				d = (Date)attribute.q();
		}
		return buildDatePicker(label, d, type, attribute);
	}

	public DateTimeInput createDateLabel(String label, Date d){
		return buildDatePicker(label, d, 1, null);
	}

	public DateTimeInput createDateLabelWithType(String label, Date d, int type){
		return buildDatePicker(label, d, type, null);
	}

	public SettingsPanel createTextField(String text){
		return buildEditField(null, text, false, false, null);
	}

	public SettingsPanel createEditField(String label, DataField attribute, boolean b){
		return buildEditField(label, attribute != null ? attribute.k() : null, b, false, attribute);
	}

	public SettingsPanel createEditFieldWithOptions(String label, DataField attribute, boolean b, boolean c){
		return buildEditField(label, attribute != null ? attribute.k() : null, b, c, attribute);
	}

	public SettingsPanel createEditFieldNoAttr(String label, String value, boolean b){
		return buildEditField(label, value, b, false, null);
	}

	public SettingsPanel createTextBox(String label, DataField attribute, boolean b){
		return buildTextBox(label, attribute != null ? attribute.k() : null, b, false, attribute, false, false);
	}

	public SettingsPanel createTextBoxWithOptions(String label, DataField attribute, boolean editable, boolean addLabel){
		// This passes addLabel into buildTextBox's b, which picks the caption's font and colour,
		// while the caption itself always goes North.
		return buildTextBox(label, attribute != null ? attribute.k() : null, editable, addLabel, attribute, false, false);
	}

	public SettingsPanel createTextBoxPlain(String label, String value, boolean editable){
		return buildTextBox(label, value, editable, false, null, false, false);
	}

	public SettingsPanel createTextBoxWithAction(String label, boolean editable, DataField attribute){
		// Same as createTextBox except the caption goes West instead of North.
		return buildTextBox(label, attribute != null ? attribute.k() : null, editable, false, attribute, true, false);
	}

	// Other names callers use for the builders above.
	public Button createButton(String label){ return createLabel(label); }
	public Button2 createLegendItem(Icon icon, String text){ return createIconLabel(icon, text); }
	public Button2 buildHelpItem(Icon icon, String text){ return createIconLabel(icon, text); }
	public Button2 createHeader(Icon icon){ return createIcon(icon); }
	public Button2 buildHeader(Icon icon){ return createIcon(icon); }
	public Button2 createImage(Icon icon){ return createIcon(icon); }
	public SettingsPanel createText(String text){ return createTextField(text); }
	public SettingsPanel createTextArea(String label, DataField attribute, boolean b){ return createEditField(label, attribute, b); }
	public SettingsPanel createPasswordField(String label, boolean editable, DataField attribute){ return createPanel(label, editable, attribute); }
	/**
	 * Unlike the one-argument createTextField, which builds a TextArea through buildEditField,
	 * this one builds a single-line TextField with its caption to the West.
	 */
	public SettingsPanel createTextField(String label, boolean editable, DataField attribute){ return createTextBoxWithAction(label, editable, attribute); }

}
