/*
 * Filter form with a name-or-number text field plus zone, city and neighborhood pick lists, whose
 * options are re-sorted by label each time they are supplied. Both bottom buttons set state to
 * STATE_APPLIED, the clear button only after emptying every field, and reset returns it to
 * STATE_INITIAL. A caller therefore checks getState and then reads the four getters, each of which
 * yields an empty string when nothing is chosen. updateOptions swaps in new option maps without
 * rebuilding the screen.
 */
package app.admission;

import api.Session2;
import api.Session2;
import app.model.DialogFactory;
import app.model.DialogFactory.InputDialog;
import app.model.DialogFactory.ListDialog;
import com.iw.mobile.ColorPalette;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

public class SearchScreen extends StatusPanel {
	public final int STATE_INITIAL = 0;
	public final int STATE_APPLIED = 1;
	/**
	 * Only the two buttons move this to STATE_APPLIED, and only reset moves it back.
	 */
	private int state = STATE_INITIAL;
	private DialogFactory formFactory;
	Session2 emptyFilter;
	private LinkedHashMap bairroItems;
	private LinkedHashMap cidadeItems;
	private LinkedHashMap zoneItems;
	private ui.Button2 filterButton;
	private ui.Button2 clearButton;
	private InputDialog nameField;
	private ListDialog neighborhoodField;
	private ListDialog cityField;
	private ListDialog zoneField;
	private ui.Panel fieldsPanel;

	public SearchScreen(String title, LinkedHashMap cities,
			LinkedHashMap neighborhoods, LinkedHashMap zones) {
		this.formFactory = new DialogFactory();

		Bb(title);
		emptyFilter = new Session2(-1, "");
		// sortByValue builds new maps, so the caller's maps keep their own order.
		this.bairroItems = sortByValue(neighborhoods);
		this.cidadeItems = sortByValue(cities);
		this.zoneItems = sortByValue(zones);

		filterButton = createFilterButton();
		clearButton = createClearButton();
		nameField = formFactory.createInputDialogWithOptions("Nome ou Nº atendimento",
				true, false);
		neighborhoodField = formFactory.createListDialog("Bairro",
				bairroItems, true);
		cityField = formFactory.createListDialog("Cidade",
				cidadeItems, true);
		zoneField = formFactory.createListDialog("Cod. Zoneamento", zoneItems, true);
		
		fieldsPanel = new ui.Panel(layouts.BoxLayout.u());
		fieldsPanel.b9(true);
		fieldsPanel.l1().n1((byte) 2);
		fieldsPanel.l1().d1(0, 0, 1, 1);

		fieldsPanel.i7(nameField);
		fieldsPanel.i7(zoneField);
		fieldsPanel.i7(cityField);
		fieldsPanel.i7(neighborhoodField);
		ui.Panel buttonPanel = new ui.Panel(new layouts.GridLayout(1, 2));

		styles.Style buttonPanelStyle = buttonPanel.l1();
		buttonPanelStyle.n1((byte) 2);

		buttonPanelStyle.d1(1, 1, 1, 1);

		buttonPanel.i7(filterButton);
		buttonPanel.i7(clearButton);

		// add line top of the bottompanel
		ui.Panel bottomPanel = new ui.Panel(new layouts.BorderLayout());
		styles.Border sp1 = styles.Border.E(1, graphics.Colors.a);
		styles.Border sp2 = styles.Border.p();
		bottomPanel.l1().K0(styles.Border.i(sp1, sp2, sp2, sp2));

		bottomPanel.l1().n1((byte) 2);
		bottomPanel.l1().d1(0, 0, 3, 3);
		bottomPanel.j7("Center", buttonPanel);

		V8(new layouts.BorderLayout());
		j7("Center", fieldsPanel);
		j7("South", bottomPanel);
	}
	
	private ui.Button2 createClearButton() {

		styles.Style iconStyle = styles.StyleFactory.j().g("Button");
		iconStyle.C0(ColorPalette.colorForestGreen);

		iconStyle.Q0(ColorPalette.colorForestGreen);
		iconStyle.l0(4);

		ui.Icon ic = ui.IconFactory.m0((char) 0xe0b8, iconStyle).c0(100);

		ui.Button2 cbutton = new ui.Button2("Limpar e Sair", ic);
		cbutton.K7(2);
		styles.Style s = cbutton.A2();

		s.S0(ui.Font.B(64, 0, 8));
		s.Q0(ColorPalette.colorForestGreen);
		s.C0(graphics.Colors.a);

		styles.Style s1 = cbutton.f2();
		s1.S0(ui.Font.B(64, 0, 8));

		s1.Q0(graphics.Colors.a);
		s1.C0(graphics.Colors.a);

		cbutton.l1().l0(4);

		cbutton.i0(new events.ActionListener() {

			@Override
			public void actionPerformed(events.ActionEvent event) {
				// The fields are cleared before state is set. A caller reacting to STATE_APPLIED
				// therefore sees the same state as after the filter button, but with the fields
				// already cleared.
				cityField.clearSelection();
				zoneField.clearSelection();
				neighborhoodField.clearSelection();
				nameField.clear();
				
				Y9().h();
				
				state = STATE_APPLIED;
				
				C6(false);
				
				ui.Application.f0().Q().U9().g(null);
				
			}
		});

		return cbutton;
		
	}

	private ui.Button2 createFilterButton() {
		styles.Style iconStyle = styles.StyleFactory.j().g("Button");
		iconStyle.C0(ColorPalette.colorForestGreen);

		iconStyle.Q0(ColorPalette.colorForestGreen);
		iconStyle.l0(4);

		ui.Icon ic = ui.IconFactory.m0((char) 0xef4f, iconStyle).c0(100);

		ui.Button2 bbutton = new ui.Button2("Filtrar", ic);
		bbutton.K7(2);
		styles.Style s = bbutton.A2();

		s.S0(ui.Font.B(64, 0, 8));
		s.Q0(ColorPalette.colorForestGreen);
		s.C0(graphics.Colors.a);

		styles.Style s1 = bbutton.f2();
		s1.S0(ui.Font.B(64, 0, 8));

		s1.Q0(graphics.Colors.a);
		s1.C0(graphics.Colors.a);

		bbutton.l1().l0(4);

		bbutton.i0(new events.ActionListener() {
			@Override
			public void actionPerformed(events.ActionEvent event) {
				state = STATE_APPLIED;
				C6(false);
				ui.Application.f0().Q().U9().g(null);
			}
		});

		return bbutton;
	}

	/**
	 * Returns a new map with the same entries ordered by their String values in ascending
	 * compareTo order, which is case-sensitive, so "Zona" sorts before "bairro". Every sorted
	 * value is checked against every entry, about n squared equals calls. Example: {1:"B", 2:"A",
	 * 3:"B"} sorts to A, B, B; "A" puts 2, the first "B" puts 1 then 3, and the second "B" re-puts
	 * 1 and 3, which a LinkedHashMap leaves in place, giving {2:A, 1:B, 3:B}.
	 */
	private LinkedHashMap<Long, String> sortByValue(
			final LinkedHashMap<Long, String> values) {
		final LinkedHashMap<Long, String> sortedMap = new LinkedHashMap<Long, String>();

		try {
			final ArrayList arrayList = new ArrayList();

			for (Map.Entry<Long, String> en : values.entrySet()) {
				arrayList.add(en.getValue());
			}

			Collections.sort(arrayList, new Comparator<String>() {
				public int compare(final String obj1, final String obj2) {
					return obj1.compareTo(obj2);
				}
			});

			for (final Object str : arrayList) {
				for (Map.Entry<Long, String> en : values.entrySet()) {
					if (en.getValue().equals((String) str)) {
						sortedMap.put(en.getKey(), (String) str);
					}
				}
			}
		} catch (final Exception e1) {
			System.out.println(e1.getMessage());
		} finally {
			// Returning from finally makes the method return the map on every path. It also drops
			// any throwable that the catch above does not handle.
			return sortedMap;
		}
	}

	public void reset() {
		this.state = this.STATE_INITIAL;
	}
	
	public String getCity(){
		
		// A selection is tested through getValue, but the string returned is the field's text.
		if(this.cityField.getValue() != null){
			
			return (String) this.cityField.getText();
							
		}else{
			return "";
		}	
		
	}

	public String getNeighborhood(){
		
			if(this.neighborhoodField.getValue() != null){
				
				return (String) this.neighborhoodField.getText();
								
			}else{
				return "";
			}	
			
		}
	
	/**
	 * Returns the text untrimmed when it has any non-whitespace character, so "  Ana " comes back
	 * with its spaces. Null, empty or blank text gives an empty string.
	 */
	public String getName(){
		
		if(this.nameField.getText() != null){
			if(this.nameField.getText().trim().length() > 0){
			return (String) this.nameField.getText();
			}else{
				return "";
			}
			
		}else{
			return "";
		}	
		
	}

	public int getState() {
		return this.state;
	}
	
	public String getZone(){
		if(this.zoneField.getValue() != null){
			return (String) this.zoneField.getText();
			
		}else{
			return "";
		}			
	}

	/**
	 * The parameters come in the same city, neighborhood, zone order as the constructor. Each map
	 * is re-sorted and handed to its field's list through w9.
	 */
	public void updateOptions(LinkedHashMap cities, LinkedHashMap neighboorhoodItems, LinkedHashMap zones) {
		
		this.cidadeItems = this.sortByValue(cities);
		this.bairroItems = this.sortByValue(neighboorhoodItems);
		this.zoneItems = this.sortByValue(zones);
		
		this.cityField.getList().w9(cidadeItems);
		this.neighborhoodField.getList().w9(bairroItems);
		this.zoneField.getList().w9(this.zoneItems);
		
		
		
	}

	
	

}
