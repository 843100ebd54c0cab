/*
 * A panel around an autocomplete field filled from a map of integer keys to display strings. It
 * tracks the selected key and text and tells registered listeners when they change. The
 * constructor stores the map and empty text, then buildCombo fills the items in ascending key
 * order. handleComboAction, handleRendererAction and selectIndex each set selectedIndex and
 * selectedValue together and then call notifyListeners. selectedIndex holds a map key, not a list
 * position, and is -1 when nothing is selected.
 */
package app.pdf;

import com.iw.mobile.ColorPalette;
import java.util.ConcurrentModificationException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ConstantCombo extends ui.Panel {
  private ui.AutoCompleteTextField comboField;
  int selectedIndex = -1;
  final lists.ItemList<String> items = new lists.ItemList<String>();
  /**
   * Listeners are keyed by their hash code, so two listeners with equal hash codes replace each
   * other and adding the same one twice keeps one entry.
   */
  private Hashtable listeners = new Hashtable();
  String selectedValue = null;
  private java.util.HashMap optionsByIndex;
  private lists.ListCellRenderer listRenderer;
  private String emptyText;

  public ConstantCombo(java.util.HashMap optionsByIndex) {
    this(optionsByIndex, "Selecione um item...", true, false);
  }

  private ui.AutoCompleteTextField buildCombo() {
    // The TreeSet sorts the keys, so keys {3, 1, 2} list the values for 1, 2, 3 in that order.
    // Keys must be Integers or the cast fails.
    for (Iterator iter = new TreeSet(optionsByIndex.keySet()).iterator(); iter.hasNext();) {
      this.items.c((String)optionsByIndex.get(((Integer)iter.next()).intValue()));
    }

    ui.AutoCompleteTextField combo = new ui.AutoCompleteTextField(this.items) {
      protected boolean filter(String item) {
        return item.length() != 0;
      }
    };
    combo.setCompletionRenderer(this.listRenderer = buildRenderer());

    combo.setMinimumElementsShownInPopup(1);
    combo.f8(false);
    combo.t(ComponentActionListener.create(this, combo));

    styles.Style style = combo.l1();
    style.K0(styles.Border.p());
    style.C0(ColorPalette.colorSteelBlue);
    style.Q0(ColorPalette.colorTeal);
    style.G1((byte) 2);
    style.w1(0, 0, 0, 1);
    style.n1((byte) 2);
    style.d1(0, 0, 1, 1);
    style.I0(0);
    style.S0(ui.Font.B(64, 1, 0));

    combo.j8(this.emptyText);

    combo.t7().l1().S0(ui.Font.B(64, 0, 0));

    // A one-entry map is preselected directly without notifying. That is harmless because no
    // listener can be registered while the constructor is still running.
    if ((this.optionsByIndex != null) && (this.optionsByIndex.size() == 1))
    {
      java.util.Map.Entry entry = (java.util.Map.Entry)this.optionsByIndex.entrySet().iterator().next();
      int key = ((Integer)entry.getKey()).intValue();
      String value = (String) entry.getValue();
      this.selectedIndex = key;
      this.selectedValue = value;
    }

    return combo;
  }

  private ui.Button2 buildButton() {
    styles.Style style = styles.StyleFactory.j().g("Button");
    style.C0(ColorPalette.colorForestGreen);
    style.Q0(ColorPalette.colorForestGreen);
    ui.IconFactory icon = ui.IconFactory.m0('\ue5c5', style);
    return new ui.Button2(icon);
  }

  private lists.ListCellRenderer buildRenderer() {
    lists.DefaultListCellRenderer renderer = new lists.DefaultListCellRenderer(false);
    styles.Style style = renderer.l1();
    style.G1((byte) 2);
    style.w1(1, 1, 1, 1);
    ui.Stroke border = new ui.Stroke(2.0F, 2, 0, 1.0F);
    style.K0(styles.RoundRectBorder.J0().W0(0).X0(10).V0(border));
    style.C0(ColorPalette.colorSteelBlue);
    style.Q0(ColorPalette.colorTeal);
    style.I0(30);
    style.S0(ui.Font.B(64, 1, 0));

    renderer.j0(ComponentClickListener.create(this, renderer));
    return renderer;
  }

  static void handleComboAction(ConstantCombo combo, ui.AutoCompleteTextField field, events.ActionEvent event)
  {
    // Text that matches no option still becomes selectedValue, while indexOfValue gives -1 for
    // selectedIndex.
    if (field.B7() != null) {
      combo.selectedIndex = combo.indexOfValue(field.B7());
      combo.selectedValue = field.B7();
    } else {
      combo.selectedIndex = -1;
      combo.selectedValue = null;
    }
    combo.notifyListeners();
  }

  static void handleRendererAction(ConstantCombo combo, lists.DefaultListCellRenderer<String> renderer, events.ActionEvent event)
  {
    if (renderer.g7() != null) {
      combo.selectedIndex = combo.indexOfValue(renderer.g7());
      combo.selectedValue = renderer.g7().toString();
    } else {
      combo.selectedIndex = -1;
      combo.selectedValue = null;
    }
    combo.notifyListeners();
  }

  public void addListener(Object listener)
  {
    this.listeners.put(new Long(listener.hashCode()), listener);
  }

  public void setMargins(int top, int bottom, int left, int right)
  {
    this.comboField.l1().G1((byte) 2);
    this.comboField.l1().w1(top, bottom, left, right);
  }

  /**
   * Linear scan that returns the key of the first entry whose value equals the argument, or -1
   * when none does. With duplicate values the winner depends on HashMap iteration order, not key
   * order. Example: {1:"A", 2:"B"} and "B" give 2.
   */
  public int indexOfValue(String value)
  {
    int result = -1;

    for (Map.Entry entry : (Set<Map.Entry>) this.optionsByIndex.entrySet())
    {
      result = ((Integer)entry.getKey()).intValue();

      if ((this.optionsByIndex.get(Integer.valueOf(result)) != null) && (((String)this.optionsByIndex.get(Integer.valueOf(result))).equals(value)))
        break;
      // Reset so that a scan ending without a match returns -1 rather than the last key visited.
      result = -1;
    }

    return result;
  }

  public int getSelectedIndex()
  {
    return this.selectedIndex;
  }

  public int getSelectedKey() { return getSelectedIndex(); }

  public String getSelectedText() { return getSelectedValue(); }

  /**
   * The argument is a map key, as in selectIndex, not a list position.
   */
  public void setSelectedKey(int key) { selectIndex(key); }

  /**
   * Adds another listener rather than replacing earlier ones.
   */
  public void setChangeListener(Object listener) { addListener(listener); }

  public String getSelectedValue()
  {
    return this.selectedValue;
  }

  public void notifyListeners()
  {
    // Each stored object must be a ConstantChangeListener, because addListener accepts any Object
    // and the cast here throws otherwise. A ConcurrentModificationException ends the loop, so the
    // remaining listeners are skipped.
    for (Iterator iterator = this.listeners.values().iterator(); iterator.hasNext(); ) { try {
        ((ConstantChangeListener)iterator.next()).onChanged(this);
      }
      catch (ConcurrentModificationException e)
      {
        System.err.println(x() + ".notifyIwComboboxConstantChangedListeners.ConcurrentModificationException");
        return;
      }
    }
  }

  /**
   * The argument is a map key. An unknown key maps to null, matches no item and changes nothing,
   * without notifying. Example: key 2 mapping to "B" at list position 1 gives selectedIndex 2 and
   * selectedValue "B".
   */
  public void selectIndex(int index)
  {
    for (int i = 0; i < this.items.h(); i++) {
      String item = (String)this.items.f(i);
      String value = (String)this.optionsByIndex.get(index);

      if (!item.equals(value))
        continue;
      this.items.j(i);
      this.selectedIndex = indexOfValue(value);
      this.selectedValue = value;
      this.comboField.p8(value);
      notifyListeners();
      break;
    }
  }

  public ConstantCombo(java.util.HashMap opt, String text, boolean isCombo, boolean hasBorder) {
    this(opt, text, isCombo, hasBorder, false);
  }

  public ConstantCombo(java.util.HashMap optionsByIndex, String emptyText, boolean isCombo, boolean hasBorder, boolean userNameBorder)
  {
    // Both fields must be set before buildCombo, which reads them. The map must be non-null.
    this.optionsByIndex = optionsByIndex;
    this.emptyText = emptyText;

    V8(new layouts.BoxLayout(1));
    this.comboField = buildCombo();
    ui.Button2 button = buildButton();

    d7(this.comboField);
    // The button is built every time but added only when userNameBorder is true.
    if (userNameBorder)
    {
      d7(button);
    }

    a9(true);
    styles.Style style = l1();

    if (hasBorder)
    {
      ui.Stroke border = new ui.Stroke(2.0F, 2, 0, 1.0F);
      style.K0(styles.RoundRectBorder.J0().W0(0).X0(10).V0(border));
    }
    else
    {
      style.K0(styles.Border.p());
    }
    style.G1((byte) 2);
    style.w1(0, 0, 1, 1);
    style.S0(ui.Font.B(64, 1, 0));
    style.C0(ColorPalette.colorSteelBlue);
    style.Q0(ColorPalette.colorTeal);

    if (hasBorder)
    {
      style.I0(30);
    }
    else
    {
      style.I0(0);
    }

  }

  /**
   * Returns the selected key, the same as getSelectedKey.
   */
  public int n9() { return getSelectedIndex(); }
}
