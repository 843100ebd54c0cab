/*
 * Lets the user choose a service entity and then one of its sectors, and records whether a search
 * was asked for before navigating back. The constructor loads the entities and starts the sector
 * list empty. When the entity list changes, onListChanged reloads the sectors for the chosen
 * entity. Sectors are limited to department type 1 and to the chosen entity, and are ordered by
 * name. After the screen closes, callers read getSearchRequested and getSelectedSector.
 */
package app.admission;

import api.DataField;
import api.RecordSet;
import app.pdf.SelectionList;
import com.iw.mobile.IwMobileApp;
import events.ActionEvent;
import events.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import styles.Style;
import ui.Button2;
import ui.Panel;

public class ServiceSectorPanel extends BaseScreen implements app.pdf.ListChangeListener {

	public final int firstMode = 0;
	public final int secondMode = 1;

	api.Session2 session;

	private Button2 searchButton;
	private Button2 backButton;
	private app.model.DialogFactory dialogFactory;

	private LinkedHashMap sectorItens;
	private LinkedHashMap entityItens;

	private app.model.DialogFactory.ListDialog sectorField;
	private app.model.DialogFactory.ListDialog entityField;

	private Panel formPanel;
	/**
	 * Set to 0 at start and to 1 only when search is pressed with both fields filled; it is never
	 * reset.
	 */
	private int searchRequested = 0;

	public ServiceSectorPanel(String string) {
		dialogFactory = new app.model.DialogFactory();
        setTitle(string);

        session = new api.Session2(-1L, "");
		
		searchButton = createSearchButton();
		backButton = createBackButton();

		entityItens = loadServices();
		// A null ID returns an empty map, so the sector list stays empty until an entity is
		// chosen.
		sectorItens = loadSectors(null);
		entityField = dialogFactory.createListDialogWithFlags("Filial / Serviço", entityItens, true, true);
		// Only the entity field is handed this panel, and onListChanged ignores any list other
		// than the entity list.
		entityField.addItem(this);
		sectorField = dialogFactory.createListDialogWithFlags("Setor", sectorItens, true, true);
		
		entityField.setOption(true);
		sectorField.setOption(true);

		formPanel = new ui.Panel(layouts.BoxLayout.createDefault());
		formPanel.setOpaque(true);
		formPanel.getLayoutStyle().setAlignment((byte) 2);
		formPanel.getLayoutStyle().setGridBounds(0, 0, 1, 1);
		formPanel.append(entityField);
		formPanel.append(sectorField);

		ui.Panel buttonsPanel = new ui.Panel(new layouts.GridLayout(1, 4));
		buttonsPanel.getLayoutStyle().setAlignment((byte) 2);
		buttonsPanel.getLayoutStyle().setGridBounds(1, 1, 1 ,1);
		// The blank buttons fill the outer cells of the 1x4 grid, so search and back sit in the
		// middle two cells.
		buttonsPanel.append(new ui.Button2(""));
		buttonsPanel.append(searchButton);
		buttonsPanel.append(backButton);
		buttonsPanel.append(new ui.Button2(""));
		
		ui.Panel bottomPanel = new ui.Panel(new layouts.BorderLayout());
		styles.Border shadowSpacing = styles.Border.create(1, graphics.Colors.LT_GRAY);
        styles.Border spaceEmpty = styles.Border.createEmpty();
        styles.Border margin = styles.Border.combine(shadowSpacing, spaceEmpty, spaceEmpty, spaceEmpty);
		bottomPanel.getLayoutStyle().setMargin(margin);
		bottomPanel.getLayoutStyle().setAlignment((byte) 2);
		bottomPanel.getLayoutStyle().setGridBounds(0, 0, 3, 3);
		bottomPanel.addAt("Center", buttonsPanel);
		// set layout
		setLayout(new layouts.BorderLayout());
		
		addAt("Center", formPanel);
		addAt("South", bottomPanel);	
	}
		
	/**
	 * Goes back without touching searchRequested, so a caller sees 0 unless search was pressed.
	 */
	private ui.Button2 createBackButton() {
		Style dstStyle = styles.StyleFactory.getDefault().getStyle("Button");
		dstStyle.setBackground(com.iw.mobile.ColorPalette.colorForestGreen);
	    dstStyle.setForeground(com.iw.mobile.ColorPalette.colorForestGreen);
    	dstStyle.setPadding(4);
        ui.Icon btnIcon =  ui.IconFactory.createIcon('\ue5c4', dstStyle);
        ui.Icon newIcon = btnIcon.scale(100);
		Button2 newButton = new ui.Button2("Voltar", newIcon);
		newButton.getLayoutStyle().setPadding(4);
		newButton.setTextPosition(2);
		Style normalStyle = newButton.getNormalStyle();
		normalStyle.setBorder(ui.Font.createBorder(64, 0, 8));
		normalStyle.setForeground(com.iw.mobile.ColorPalette.colorForestGreen);
		normalStyle.setBackground(graphics.Colors.WHITE);
		Style pressedStyle = newButton.getPressedStyle();
		pressedStyle.setBorder(ui.Font.createBorder(64, 0, 8));
		pressedStyle.setForeground(graphics.Colors.LT_GRAY);
		pressedStyle.setBackground(graphics.Colors.LT_GRAY);
		newButton.getLayoutStyle().setPadding(4);
		newButton.setActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				ui.Application.getInstance().getNavigation().getBackListener().actionPerformed(null);
			}
		});
		return newButton;
	}

	private ui.Button2 createSearchButton() {
		Style dstStyle = styles.StyleFactory.getDefault().getStyle("Button");
		dstStyle.setBackground(com.iw.mobile.ColorPalette.colorForestGreen);
	    dstStyle.setForeground(com.iw.mobile.ColorPalette.colorForestGreen);
	    
    	dstStyle.setPadding(4);
        ui.Icon btnIcon =  ui.IconFactory.createIcon('\ue8b6', dstStyle);
        ui.Icon newIcon = btnIcon.scale(100);
        ui.Button2 newCommand = new ui.Button2("Pesquisar", newIcon);
        newCommand.setTextPosition(2);
        newCommand.getLayoutStyle().setPadding(4);
		Style normalStyle = newCommand.getNormalStyle();
		normalStyle.setBorder(ui.Font.createBorder(64, 0, 8));
		normalStyle.setForeground(com.iw.mobile.ColorPalette.colorForestGreen);
		normalStyle.setBackground(graphics.Colors.WHITE);
		Style pressedStyle = newCommand.getPressedStyle();
		pressedStyle.setBorder(ui.Font.createBorder(64, 0, 8));
		pressedStyle.setForeground(graphics.Colors.LT_GRAY);
		pressedStyle.setBackground(graphics.Colors.LT_GRAY);
		Style dstPressedStyle = newCommand.getDisabledStyle();
		dstPressedStyle.setBorder(ui.Font.createBorder(64, 0, 8));
		dstPressedStyle.setForeground(graphics.Colors.LT_GRAY);
		dstPressedStyle.setBackground(graphics.Colors.LT_GRAY);
		newCommand.getLayoutStyle().setAlignment((byte) 2);
		newCommand.getLayoutStyle().setGridBounds(0, 0, 0 ,1);
		newCommand.getLayoutStyle().setPadding(4);
        newCommand.setActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Both fields must have a value before the flag is set and the screen closes;
				// otherwise only a message is shown.
				if (entityField.getValue() != null && sectorField.getValue() != null) {
					searchRequested = 1;
					ui.Application.getInstance().getNavigation().getBackListener().actionPerformed(null);
				}
				else {
					app.model.MessageBox
					.show(app.model.MessageType.INFORMATION,
							app.model.DialogOptions.OK, 
							"Selecione um item no campo 'Setor'.");
				}
			}
		});
		return newCommand;		
	}
	/**
	 * Fetches all sectors, keeps department type 1, then keeps those whose IDHealthProvider
	 * matches entityId, mapping ID to Name. An error while reading fields is shown to the user,
	 * and the items collected so far are returned in fetch order.
	 */
	private LinkedHashMap loadSectors(Long entityId)
	{
		LinkedHashMap availableItens = new LinkedHashMap();

		if (entityId == null) { 
			return availableItens;
		}

		// load the fetcher
		app.model.UserRecord sectorFetcher = IwMobileApp.getInstance().getActiveService().getSession().getDataService();

		RecordSet sectorRecords =
		 	sectorFetcher.fetchSectors();
		// The filter runs only when the fetch returned a set; a null set then skips the loop below
		// and yields an empty map.
		if (sectorRecords != null) {
			DataField field = new DataField("DepartmentType",
				"Integer", new Integer(1));
			sectorRecords = 
				app.model.ComponentFactory.filterRecords(sectorRecords, field);
		}
            
        try
        {

            if ((sectorRecords != null) && (sectorRecords.records.size() > 0))
            {
                for (int i = 0; i < sectorRecords.records.size(); ++i)
                {
                    api.Record item = (api.Record)sectorRecords.records.get(i);
					Long IDHealthProvider = (Long)((api.Record)item).getField("IDHealthProvider").getValue();
						if (entityId.longValue() == IDHealthProvider.longValue()) {
							Long id = (Long)((api.Record)item).getField("ID").getValue();
                    		availableItens.put(id, ((api.Record)item).getField("Name").getStringValue());
						}
                }
				
				// order items
				ArrayList<String> arrayList = new ArrayList<String>();
				LinkedHashMap<Long, String> orderedMap = new LinkedHashMap<Long, String>();		
				for(Map.Entry<Long, String> entry : (Set<Map.Entry<Long, String>>) availableItens.entrySet()) {
					arrayList.add(entry.getValue());
				}
				Collections.sort(arrayList, new Comparator<String>() {
					@Override
					public int compare(String o1, String o2) {
						// This is plain case-sensitive String order, so uppercase names sort
						// before lowercase ones.
						return o1.compareTo(o2);
					}
				});
				for (String itemName : arrayList) {
					for(Map.Entry<Long, String> entry : (Set<Map.Entry<Long, String>>) availableItens.entrySet()) {
						if (entry.getValue().equals(itemName)) {
							orderedMap.put(entry.getKey(), itemName);
						}
					}
				}
				availableItens = orderedMap;
            }
        }
        catch (Exception exception)
        {
            app.model.MessageBox.show(app.model.MessageType.ERROR, app.model.DialogOptions.OK,
            	exception.getMessage());
        }
		return availableItens;
	}

	/**
	 * Maps each service ID to its Name in the order the server returns them, without sorting. The
	 * fetch call sits outside the try, so an error there reaches the constructor; errors inside
	 * the loop return a partial map.
	 */
	private LinkedHashMap loadServices()
	{
		// load the fetcher
		app.model.UserRecord entityFetcher = IwMobileApp.getInstance().getActiveService().getSession().getDataService();
		RecordSet entityRecords =
		 	entityFetcher.fetchServices();
            
        LinkedHashMap availableItens = new LinkedHashMap();
        
        try
        {

            if ((entityRecords != null) && (entityRecords.records.size() > 0))
            {
                for (int i = 0; i < entityRecords.records.size(); ++i)
                {
                    api.Record item = (api.Record)entityRecords.records.get(i);
					Long id = (Long)((api.Record)item).getField("ID").getValue();
                    availableItens.put(id, ((api.Record)item).getField("Name").getStringValue());
                }
            }
        }
        catch (Exception exception)
        {
            app.model.MessageBox.show(app.model.MessageType.ERROR, app.model.DialogOptions.OK,
            	exception.getMessage());
        }
		return availableItens;
	}
	
    @Override
    public void onListChanged(SelectionList list)
    {
		// A change to the entity list replaces the sector entries. The new entries are empty when
		// no entity is selected, and otherwise the sectors of that entity.
		if (list == entityField.getList()) {
			sectorItens = new LinkedHashMap();
			if (entityField.getValue() != null) {
				sectorItens = loadSectors((Long)entityField.getValue());
			}
			sectorField.getList().setEntries(sectorItens);
		}
    }

	public String getSelectedSector() {
		// Returns "-1" when no entity is chosen; otherwise it returns the string form of the
		// sector field's value.
		return entityField.getValue() != null ? sectorField.getValue().toString() : "-1";
	}

	/**
	 * Returns 1 only after search was pressed with both fields filled, and 0 otherwise.
	 */
	public int getSearchRequested() {
		return searchRequested;
	}

}
