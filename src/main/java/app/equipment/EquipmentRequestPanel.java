/*
 * Lets the user pick one of the admission's equipment items, see the materials tied to it, give
 * each chosen material a quantity and set a delivery date. The equipment list is filled by a
 * blocking service call while the panel is being built. Changing the equipment or pressing refresh
 * starts an async query whose callback builds one toggle row per material. The rows share three
 * maps: row to record, material code to quantity label, and equipment id to rental record. Save
 * checks the input, sets the dialog result to 1 and runs the back command, so the caller reads the
 * result, rows, quantities and date once the panel closes.
 */
package app.equipment;

import app.admission.StatusPanel;
import app.model.DialogFactory;
import app.model.DialogOptions;
import app.model.ComponentFactory;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.CalendarField;
import app.pdf.ListChangeListener;
import app.pdf.SelectionList;
import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceCallback;
import api.ServiceError;
import api.Session2;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import graphics.Colors;
import ui.Application;
import ui.Stroke;
import ui.Font;
import ui.Button2;
import ui.Component;
import ui.Dialogs;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import ui.Screen;
import widgets.GifPanel;
import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.Border;
import styles.Style;
import styles.RoundRectBorder;
import styles.StyleFactory;
import util.IOUtils;
import toast.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class EquipmentRequestPanel extends StatusPanel implements ListChangeListener
{

	/**
	 * Last map returned by the materials query; set to null when the query fails.
	 */
	private Map<String, RecordSet> resultMap;
	/**
	 * Detail panels built by createRowPanels, in the same order as the records of the result set.
	 */
	Panel rowPanels[];
	public final int noValue = -1;
	/**
	 * Stays -1 (noValue) until Save passes its checks and sets 1; the back button sets it to -1
	 * again.
	 */
	private int dialogResult = noValue;
	private boolean dirty = false;
	private DialogFactory formBuilder = new DialogFactory();
	/**
	 * Equipment id (boxed from a long) mapped to the full record returned by the rental query, for
	 * getEquipmentRental.
	 */
	private LinkedHashMap equipmentRentals = new LinkedHashMap();
	/**
	 * Each SelectableRow mapped to its material record, which populateRows extends with a
	 * "Quantity" field; cleared on every materials load.
	 */
	LinkedHashMap rowResults = new LinkedHashMap();
	/**
	 * Material code mapped to the label that shows its quantity; getQuantity parses the label's
	 * text, so the label is where the quantity is read back.
	 */
	LinkedHashMap quantityFields = new LinkedHashMap();
	Session2 serverConnection;
	private Button2 saveButton;
	private Button2 refreshButton;
	private Button2 backButton;
	private DialogFactory.ListDialog equipmentField;
	private CalendarField dateField;
	Panel itemsPanel;

	public EquipmentRequestPanel(Session2 serverConnection, String page){
		// Must be set first, because loadEquipmentOptions in this constructor calls the service
		// through it.
		this.serverConnection = serverConnection;
                setTitle(page);
		
		// *** buttons
		saveButton = createSaveButton();
		refreshButton = createRefreshButton();
		backButton = createBackButton();

		// *** form fields
		equipmentField = formBuilder.createListDialogWithFlags("Equipamento", loadEquipmentOptions(), true, true);
		// Registers this panel as the list's listener, so a new equipment choice reaches
		// onListChanged.
		equipmentField.addItem(this);

		// Starts with no date; Save refuses to finish while getDate() is still null.
		dateField = new CalendarField("Data Programada de Entrega", null, 0, true);
		
		// *** filter panel
		Border sSpacing = Border.createLine(1, Colors.lightGray);
        Border sEmpty = Border.createEmpty();
		Panel filterLinePanel = new Panel(BoxLayout.vertical());
		filterLinePanel.getStyle().setBorder(Border.createCompound(sEmpty, sSpacing, sEmpty, sEmpty));
		filterLinePanel.getStyle().setMarginUnit((byte)2);
		filterLinePanel.getStyle().setMargin(0, 2, 1, 1);
		filterLinePanel.add(equipmentField);
		filterLinePanel.add(dateField);

		// *** materials panel
		itemsPanel = new Panel(BoxLayout.vertical());
		itemsPanel.setScrollableY(true);


		// *** bottom panel
		saveButton.setHighlighted(true);
		Panel linePanel = new Panel(new GridLayout(1,3));
		Style linePanelStyle = linePanel.getStyle();
		linePanelStyle.setMarginUnit((byte)2);
		linePanelStyle.setMargin(0, 1, 1, 1);

		Panel bottomPanel = new Panel(new BorderLayout());
		bottomPanel.getStyle().setBorder(Border.createCompound(sSpacing, sEmpty, sEmpty, sEmpty));
		bottomPanel.getStyle().setMarginUnit((byte)2);
		bottomPanel.getStyle().setMargin(1, 0, 0, 0);
		
		linePanel.add(refreshButton);
		linePanel.add(saveButton);
		linePanel.add(backButton);
		bottomPanel.addToRegion("Center", linePanel);

		setLayout(new BorderLayout());
        addToRegion("North", filterLinePanel);
		addToRegion("Center", itemsPanel);
		addToRegion("South", bottomPanel);

	} //*** constructor


	// ****************************************************************
	// Highlights the pressed row and dims all the other rows
	static void highlightRow(EquipmentRequestPanel panel, SelectableRow rowGroup, Panel rowPanel, ActionEvent event)
	{
		// Dims every other row to opacity 30 and then raises the pressed row to 90, so only one
		// row looks active.
		panel.deselectOthers(rowGroup);
		rowPanel.getStyle().setBackgroundOpacity(90);
		panel.itemsPanel.revalidate();
	} //*** highlight row


	// ****************************************************************
	// A selected row asks for its quantity; an unselected one is dimmed
	static void toggleRow(EquipmentRequestPanel panel, SelectableRow rowGroup, Panel rowPanel, ActionEvent event)
	{
		// Runs after the row's toggle state has flipped, so isSelected() already gives the new
		// state.
		if (rowGroup.isSelected())
		{
			rowPanel.getStyle().setBackgroundOpacity(90);
			Record record = (Record)panel.rowResults.get(rowGroup);
			Integer quantity = (Integer)record.getField("Quantity").getValue();
			// A stored 0 is passed as null so the dialog opens empty rather than showing 0; for
			// example, 0 becomes null and 7 stays 7.
			Integer initialQuantity = quantity != null && quantity.intValue() == 0 ? null : quantity;
			InputDialog dialog = new InputDialog("Editar Quantidade", "Quantidade", initialQuantity);
			dialog.open();
			// A result of 0 means the dialog was left without a value, so the record and label
			// keep their old quantity. This return also skips the revalidate below.
			if (dialog.getResult() == 0)
				return;
			// The new quantity is written both to the record and, through the material code, to
			// the row's label, which getQuantity reads later.
			record.getField("Quantity").setValue(dialog.getQuantity());
			Long materialCode = (Long)record.getField("SCMaterial").getValue();
			Button2 quantityField = (Button2)panel.quantityFields.get(materialCode);
			quantityField.setText(dialog.getQuantity().toString());
			quantityField.repaint();
		}
		else
		{
			rowPanel.getStyle().setBackgroundOpacity(30);
		}
		panel.itemsPanel.revalidate();
	} //*** toggle row
	

	// ****************************************************************
	final void deselectOthers(SelectableRow except) 
	{
		// Only changes the background opacity of the Panel children of each row; the selected
		// state of the other rows is left as it is.
		for (int i = 0; i < itemsPanel.getComponentCount(); ++i)
		{
			Component component = itemsPanel.getComponentAt(i);
			if (component instanceof SelectableRow && component != except)
			{
				SelectableRow selectableRow = (SelectableRow)component;
				for (int j=0; j < selectableRow.getComponentCount(); ++j)
				{
					component = selectableRow.getComponentAt(j);
					if (component instanceof Panel) 
					{
						Panel rowPanel = (Panel)component;
						rowPanel.getStyle().setBackgroundOpacity(30);
					}
				}
			}
		}
	}	
	

        
	// ****************************************************************
	private void loadMaterials()
	{
		// Both maps and the panel are cleared before the async call, so rows from the previous
		// equipment can't be picked while the query is running.
		quantityFields.clear();
		rowResults.clear();
		itemsPanel.removeAll();
		itemsPanel.repaint();

		RecordSet rsFilter = new RecordSet();
		// The filter is a single record holding the selected equipment id.
		DataField dataField = new DataField("SCEquipment", "Long", equipmentField.getValue());
		Record r = new Record();
		r.addField(dataField);
		rsFilter.add(r);

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("rsFilter", rsFilter);
		params.put("rsInput", new RecordSet());
		params.put("rsSccCode", new RecordSet());
		params.put("rsSccColumn", new RecordSet());
		params.put("SccColumn", "SCMaterial");
		params.put("TableName", "GlbEquipmentMat");
		params.put("SCAlias", "SCMaterialName");
		params.put("OrderBy", "SCMaterialName");
		params.put("Security", 0);
		
		ServiceCallback callback = new ServiceCallback<Map<String, RecordSet>>()
		{
			@Override
			public void onError(ServiceError error) 
			{
                            // On failure the user gets an alert, the cached result is dropped and
                            // the loading indicator is removed, which leaves the list empty.
                            Dialogs.alert("Alerta", error.getMessage(), "OK", null);
                            resultMap = null;
                            itemsPanel.removeAll();
                            getScreen().revalidateAll();
			}

			@Override
			public void onSuccess(Map<String, RecordSet> result) 
			{
                            // Removes the loading indicator added by showLoading before the rows
                            // are built.
                            itemsPanel.removeAll();
                            resultMap = result;
                            if (resultMap != null) 
                            {
                                RecordSet recordSet = (RecordSet)resultMap.get("rsResult");
                                populateRows(recordSet);
                            }
                            else
                            {
                                try 
                                {
                                    // A null map brings only a notice; any exception from showing
                                    // it is ignored.
                                    Toast.make(IwMobileApp.getInstance().getContext(), "Nenhum registro retornado", 0).show();
                                }
                                catch(Exception e) {};
                            }
                                
                            getScreen().revalidateAll();
			}
		};
		
		// The loading animation is shown before the call, so it stays in itemsPanel until one of
		// the callback methods clears it.
		showLoading();
                
                // Decides only which notice is shown; the same callAsync is made whether or not
                // the session is online.
                boolean fromServer = serverConnection.isOnline();
                
                 try 
                {
                    if(fromServer){
                        Toast.make(IwMobileApp.getInstance().getContext(), "Buscando Dados Servidor ...", 1).show();
                    }else{
                        Toast.make(IwMobileApp.getInstance().getContext(), "Dados buscados do Cache ...", 1).show();
                    }
                }
                catch(Exception e) {};
                
		// Returns before the callback runs; rows appear later, through onSuccess and populateRows.
		serverConnection.callAsync("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecordScc", params, callback);

	} //*** load materials


	// ****************************************************************
	private void showLoading() 
	{
		try 
		{
			itemsPanel.removeAll();
			// The GIF is read as a whole into a byte array and placed with a blank button in the
			// items panel; if reading fails, the message is printed and the panel stays empty.
			InputStream inputStream = Application.getInstance().getResourceAsStream(Screen.class, "/Running.gif");
			Button2 tempButton = new Button2(" ");
			GifPanel runningGif = new GifPanel(IOUtils.read(inputStream, 1177720));
			itemsPanel.add(BoxLayout.enclose(tempButton, runningGif));
		}
		catch (IOException e) 
		{
			System.out.println(e.getMessage());
		}
		
		repaint();
	} //*** show loading


	// ****************************************************************
	private void populateRows(RecordSet recordSet)
	{
		int rowCount;

		if (recordSet != null && !recordSet.records.isEmpty()) 
		{
			Iterator i = recordSet.records.iterator();
			
			// The first record carrying an "Error" field means the query failed; its text is shown
			// and no rows are built.
			if (recordSet.records.get(0).getField("Error") != null) 
			{
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro na execução da pesquisa.\n[" + recordSet.records.get(0).getField("Error").asString() + "]");
			}
			else
			{
				// The panels are built from the same records in the same order, so
				// rowPanels[rowCount] belongs to the record the iterator returns next.
				this.rowPanels = createRowPanels(recordSet);
				for (rowCount = 0; i.hasNext(); rowCount++)
				{
					Record record = (Record)i.next();
					// Every loaded record starts with Quantity 0, which matches the "0" label
					// createRowPanels put on the row.
					DataField quantityDataField = new DataField("Quantity", "Integer", 0);
					record.addField(quantityDataField);

					Panel detailPanel = rowPanels[rowCount];

					SelectableRow rowGroup = new SelectableRow();
					rowGroup.setLeadComponent(detailPanel);
					// Toggle mode lets a tap switch the row between selected and unselected;
					// getSelectedRows depends on that state.
					rowGroup.setToggle(true);
					rowGroup.addComponentAt("Center", detailPanel);
					rowGroup.setStyleName("Label");
					rowGroup.getStyle().setBackgroundOpacity(0);
					detailPanel.getStyle().setBackgroundOpacity(30);
					// Action and press handlers are bound to this row and its detail panel, so
					// each event reaches the right record.
					rowGroup.addActionListener(ActionForwarderC.create(this, rowGroup, detailPanel));
					rowGroup.addPressListener(ActionForwarderD.create(this, rowGroup, detailPanel));
					itemsPanel.append(rowGroup);
					// Links the row to its record for toggleRow and getSelectedRows.
					this.rowResults.put(rowGroup, record);
				} 
				itemsPanel.revalidate();
			}
		} 
	} //*** populate rows


	// ****************************************************************
	private Panel[] createRowPanels(RecordSet recordSet)
	{
		this.itemsPanel.removeAll();
		this.itemsPanel.repaint();
		int rowCount = 0;
		// One panel per record; the array is filled in the order the iterator returns the records.
		Panel panels[] = new Panel[recordSet.records.size()];
		Iterator iterator = recordSet.records.iterator();

		while (iterator.hasNext()) 
		{
			Record record = (Record)iterator.next();
			// The material code becomes the key into quantityFields, so two records with the same
			// code would share one label entry.
			Long idMaterial = (Long)record.getField("SCMaterial").getValue();
			String labelTitle = record.getField("SCMaterialName").asString();		
			Border noSpacing = Border.createEmpty();

			Panel rowPanel = new Panel(BoxLayout.vertical());
			
			Component title = ComponentFactory.createTitle(true, labelTitle, ColorPalette.colorForestGreen, false);
			title.getStyle().setBorder(Border.createCompound(noSpacing, noSpacing, noSpacing, noSpacing));
			title.getStyle().setMarginUnit((byte)2);
			title.getStyle().setMargin(0, 0, 1, 1);
			rowPanel.append(title);
			
			Component code = ComponentFactory.createCaption(true, "Código ACME " + idMaterial, ColorPalette.colorForestGreen);
			code.getStyle().setMarginUnit((byte)2);
			code.getStyle().setMargin(0, 0, 1, 1);
			code.getStyle().setAlignment(0);			
			rowPanel.append(code);
			
            Button2 labelQuantity = ComponentFactory.createLabel(true, "Qtde.: ", ColorPalette.colorNavy);
						
			// The label starts at "0"; getQuantity parses this text, so it must always hold a
			// plain integer.
			Component quantityValue = ComponentFactory.createLabel(true, "0", ColorPalette.colorNavy);		
			quantityValue.getStyle().setMarginUnit((byte)2);
			quantityValue.getStyle().setMargin(0, 0, 1, 1);
			quantityValue.getStyle().setAlignment(0);
		
			Panel quantityPanel = new Panel(BoxLayout.horizontal());
			quantityPanel.append(labelQuantity).append(quantityValue);
				
			rowPanel.append(quantityPanel);
			
			// The outer detail panel carries the rounded border and colors; the inner rowPanel
			// holds the title, code and quantity line.
			Panel detailPanel = new Panel(BoxLayout.vertical());
			panels[rowCount] = detailPanel;		
			
			detailPanel.add(rowPanel);
			detailPanel.getStyle().setBackgroundOpacity(0);
			
			Style rowPanelStyle = detailPanel.getStyle();
			Stroke borderStyle = new Stroke(2.0F, 2, 0, 1.0F);			
			rowPanelStyle.setBorder(RoundRectBorder.create().withShadow(0).withRadius(10).withBorder(borderStyle));
			rowPanelStyle.setMarginUnit((byte)2);
			rowPanelStyle.setMargin(0, 1, 0, 0);
			rowPanelStyle.setForegroundColor(ColorPalette.colorSteelBlue);
			rowPanelStyle.setBackgroundColor(ColorPalette.colorTeal);
			// Stored with a boxed long key, the same kind of key getQuantity and toggleRow use to
			// find it.
			quantityFields.put(idMaterial.longValue(), quantityValue);
			rowCount++;
		}
		return panels;
	} //*** create row panels


	// ****************************************************************
	private Button2 createBackButton()
	{
		//*** styles
		Style iconStyle = StyleFactory.getInstance().getComponentStyle("Button");
		iconStyle.setForegroundColor(ColorPalette.colorForestGreen);
		iconStyle.setBackgroundColor(ColorPalette.colorForestGreen);
		iconStyle.setAlignment(4);

		Icon buttonIcon = IconFactory.createMaterial('\ue5c4', iconStyle).scale(100);

		Button2 backButton = new Button2("Voltar", buttonIcon);
		backButton.getStyle().setAlignment(4);		
		backButton.setTextPosition(2);

		Style buttonDefaultStyle = backButton.getDefaultStyle();
		buttonDefaultStyle.setShape(Font.create(64, 0, 8));
		buttonDefaultStyle.setBackgroundColor(ColorPalette.colorForestGreen);
		buttonDefaultStyle.setForegroundColor(Colors.white);

		Style buttonFocusStyle = backButton.getFocusStyle();
		buttonFocusStyle.setShape(Font.create(64, 0, 8));
		buttonFocusStyle.setBackgroundColor(Colors.lightGray);
		buttonFocusStyle.setForegroundColor(Colors.lightGray);

		backButton.getStyle().setMarginUnit((byte)2);
		backButton.getStyle().setMargin(0, 0, 0, 1);
		backButton.getStyle().setAlignment(4);

		//*** event
		backButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
                            // Marks the panel as closed without saving before leaving through the
                            // current back command.
                            dialogResult = -1;
                            Application.getInstance().getCurrent().getBackCommand().onAction(null);
			}
		});

		return backButton;
	} // *** voltar


	// ****************************************************************
	private Button2 createRefreshButton()
	{
		//*** styles
		Style iconStyle = StyleFactory.getInstance().getComponentStyle("Button");
		iconStyle.setForegroundColor(ColorPalette.colorForestGreen);
		iconStyle.setBackgroundColor(ColorPalette.colorForestGreen);
		iconStyle.setAlignment(4);

		Icon buttonIcon = IconFactory.createMaterial('\ue5d5', iconStyle).scale(100);

		Button2 refreshButton = new Button2("Atualizar", buttonIcon);
		refreshButton.setTextPosition(2);

		Style buttonDefaultStyle = refreshButton.getDefaultStyle();
		buttonDefaultStyle.setShape(Font.create(64, 0, 8));
		buttonDefaultStyle.setBackgroundColor(ColorPalette.colorForestGreen);
		buttonDefaultStyle.setForegroundColor(Colors.lightGray);

		Style buttonFocusStyle = refreshButton.getFocusStyle();
		buttonFocusStyle.setShape(Font.create(64, 0, 8));
		buttonFocusStyle.setBackgroundColor(Colors.lightGray);
		buttonFocusStyle.setForegroundColor(Colors.lightGray);

		refreshButton.getStyle().setMarginUnit((byte)2);
		refreshButton.getStyle().setMargin(0, 0, 3, 3);
		refreshButton.getStyle().setAlignment(4);

		// *** event
		refreshButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				// A query needs an equipment; without one the user is only told to pick one.
				if (equipmentField.getValue() == null) 
					MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione um equipamento para a pesquisa.");
				else
					loadMaterials();
			
			}
		});
                
		return refreshButton;
	} //*** atualizar


	// ****************************************************************
	private Button2 createSaveButton()
	{
		//*** styles
		Style iconStyle = StyleFactory.getInstance().getComponentStyle("Button");
		iconStyle.setForegroundColor(ColorPalette.colorForestGreen);
		iconStyle.setBackgroundColor(ColorPalette.colorForestGreen);
		iconStyle.setAlignment(4);
		
		Icon buttonIcon = IconFactory.createMaterial('\ue161', iconStyle).scale(100);

		Button2 saveButton = new Button2("Salvar", buttonIcon);
		saveButton.setTextPosition(2);

		saveButton.getStyle().setAlignment(4);
		Style buttonDefaultStyle = saveButton.getDefaultStyle();
		buttonDefaultStyle.setShape(Font.create(64, 0, 8));
		buttonDefaultStyle.setBackgroundColor(ColorPalette.colorForestGreen);
		buttonDefaultStyle.setForegroundColor(Colors.white);

		Style buttonFocusStyle = saveButton.getFocusStyle();
		buttonFocusStyle.setShape(Font.create(64, 0, 8));
		buttonFocusStyle.setBackgroundColor(Colors.lightGray);
		buttonFocusStyle.setForegroundColor(Colors.lightGray);

		Style buttonPressedStyle = saveButton.getPressedStyle();
		buttonPressedStyle.setShape(Font.create(64, 0, 8));
		buttonPressedStyle.setBackgroundColor(Colors.lightGray);
		buttonPressedStyle.setForegroundColor(Colors.lightGray);

		saveButton.getStyle().setMarginUnit((byte)2);
		saveButton.getStyle().setMargin(0, 0, 0, 1);
		saveButton.getStyle().setAlignment(4);
		
		//*** event
		saveButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent event) 
			{
				boolean saveOK = true;
				// Checked in order: at least one selected row, then a delivery date, then at least
				// one selected material with a quantity above zero.
				RecordSet selectedRows = getSelectedRows();
				if (selectedRows.records.isEmpty()) 
				{
					MessageBox.show(MessageType.INFORMATION, DialogOptions.OK,
							"Selecione pelo menos um material e indique a sua quantidade.");
					saveOK = false;
				} 
				else if (dateField.getDate() == null) 
				{
					MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Informe a data programada de entrega.");
					saveOK = false;
				} 
				else 
				{
					// Starts false and becomes true at the first selected material with quantity >
					// 0; for selected quantities 0 and 3 the loop stops at the second, and Save
					// goes on.
					saveOK = false;
					for (Iterator i = selectedRows.records.iterator(); i.hasNext();) 
					{
						Record record = (Record)i.next();
						Long materialCode = (Long)record.getField("SCMATERIAL").getValue();
						Integer quantity = getQuantity(materialCode);
						if (quantity != null && quantity.intValue() > 0) 
						{
							saveOK = true;
							break;
						}
					}

					if (!saveOK) 
					{
						MessageBox.show(MessageType.INFORMATION, DialogOptions.OK,
								"Selecione pelo menos um material e indique uma quantidade maior que zero.");
					}
				}
				if (saveOK) 
				{		
					// Sets the result before calling the back command, so the caller sees 1 when
					// it reads getDialogResult.
					dialogResult = 1;
                    Application.getInstance().getCurrent().getBackCommand().onAction(null);
				}
			}
		});

		return saveButton;
	} //*** salvar


	// ****************************************************************
	private LinkedHashMap loadEquipmentOptions()
	{		
		LinkedHashMap responList = new LinkedHashMap();

		try
		{
			try
			{
				Record filtro = new Record();

				// Asks for the rental equipment of the session's current admission.
				DataField dataFieldFilter = new DataField("IDADMISSION", "Long", new Long(serverConnection.getAdmissionId()));
				filtro.addField(dataFieldFilter);

				RecordSet rsFilter = new RecordSet();
				rsFilter.add(filtro);

				Map<String, Object> params = new HashMap<String, Object>();
				params.put("rsFilter", rsFilter);
				params.put("rsInput", new RecordSet());

				// Synchronous call, so building the panel waits for the reply.
				Map<String, RecordSet> map = serverConnection.call("BOGetCapExec", "MtsGetExeCareProgram", "GetEquipmentRental",	params);

				RecordSet rsResult = null;
				if (map != null)
				{
					rsResult = map.get("rsResult");
				}
				if (rsResult != null)
				{
					Iterator i = rsResult.records.iterator();

					while(i.hasNext())
					{
						filtro = (Record) i.next();
						Long idEquipamento = (Long) filtro.getField("SCEquipment").getValue();
						String nomeEquipamento = filtro.getField("SCEquipmentName").asString();

						// Each returned equipment gives a list entry (id to name) and a rental
						// record under the same id; a repeated id replaces the earlier entry in
						// both maps.
						responList.put(idEquipamento.longValue(), nomeEquipamento);
						equipmentRentals.put(idEquipamento.longValue(), filtro);
					}
				}
			}
			catch(Exception e)
			{		
                    // On any failure the message is shown and the map built so far is returned,
                    // which may be empty.
                    MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
			}
		}
		catch(Throwable t)
		{
			// anything thrown while reporting the error is ignored
		}

		return responList;
	} //*** load equipments


	// ****************************************************************
	public Date getDeliveryDate()
	{
		return dateField.getDate();
	} //*** get delivery date


	// ****************************************************************
	public Integer getQuantity(Long materialCode)
	{
		// Returns null when the code has no row or the label's number isn't above zero; a label
		// "0" gives null, "5" gives 5.
		if (quantityFields.containsKey(materialCode)) 
		{
			Button2 quantityField = (Button2)quantityFields.get(materialCode);
			int quantity = Integer.parseInt(quantityField.getText());
			if (quantity > 0)
				return new Integer(quantity);

		}
		return null;
	} //*** get quantity


	// ****************************************************************
	public Record getEquipmentRental(Long equipmentId) 
	{
		// Returns whatever loadEquipmentOptions stored for that id, or null if nothing was stored.
		return (Record)equipmentRentals.get(equipmentId.longValue());
	} //*** get equipement rental


	// ****************************************************************
	public int getDialogResult() 
	{
		return dialogResult;
	} //*** get dialog result


	// ****************************************************************
	@Override
	public void onListChanged(SelectionList list)
	{
		// Only changes to the equipment list are handled; the old rows go at once, and a new query
		// starts only when a value is selected.
		if (list == equipmentField.getList())
        {
            itemsPanel.removeAll();
            Object object = equipmentField.getValue();

            if (object != null)
                loadMaterials();
        }
	} //*** on change


	// ****************************************************************
	public RecordSet getSelectedRows()
	{
        // Rows are found by walking itemsPanel, so only rows on screen count; the loading
        // indicator is not a SelectableRow and is skipped. Records come back in display order.
        RecordSet resList = new RecordSet();
		
        for (int index = 0; index < itemsPanel.getComponentCount(); ++index)
        {
            Component component = itemsPanel.getComponentAt(index);

            if (component instanceof SelectableRow)
            {
                SelectableRow row = (SelectableRow)component;
                if (row.isSelected())
                {
                    Record record = (Record)rowResults.get(row);
                    resList.add(record);
                }
            }
                
        } //*** for component

		return resList;
	} //*** get selected rows


}
