/*
 * Lists the intercurrences of the session's admission and lets the user search, add and open them.
 * The constructor resets the shared caches, builds a centre list panel and a four-button bar, then
 * runs a search over the last month. Searches go through fetchRecords, which disables the search
 * button and shows a loading animation, and then through sendRequest, whose callback rebuilds
 * items from the returned records, re-enables the button and redraws with refreshList. The add and
 * details forms return through back commands that update or redraw the same items list.
 */
package app.complication;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceCallback;
import api.ServiceError;
import api.Session2;

import app.admission.StatusPanel;

import app.model.ComponentFactory;
import app.model.ComponentFactory2;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;

import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;

import graphics.Colors;

import ui.Action;
import ui.Application;
import ui.Stroke;
import ui.Font;
import ui.Button2;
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

import styles.Style;
import styles.RoundRectBorder;
import styles.StyleFactory;

import util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class IntercurrenceListScreen extends StatusPanel {

	/**
	 * Título da tela
	 */
    public static String title = "Lista Intercorrências";

    /**
     * Cache baseado em identificadores
     */
    private static HashMap<Long, String> cache = new HashMap<>();
    
    /**
     * O botão para pesquisar
     */
    private Button2 searchButton;

    /**
     * O botão para ajuda
     */
    private Button2 helpButton;

    /**
     * O botão para incluir
     */
    private Button2 addButton;

    /**
     * O botão para menu
     */
    private Button2 menuButton;

    /**
     * Uma fábrica de componentes
     */
    private ComponentFactory2 widgetFactory = new ComponentFactory2();

    /**
     * Conexão
     */
    Session2 connection = null;

    /**
     * Parâmetros
     */
    HashMap<String, Object> params = null;

    /**
     * O painel principal
     */
    private Panel listPanel = null;
    
    /**
     * Lista de intercorrências na tela
     */
    private ArrayList<Intercurrence> items = new ArrayList<>();
   
    /**
     * A null widgetFactory is replaced by a new ComponentFactory2. buildLayout has to create
     * listPanel and searchButton before loadInitialData runs, because fetchRecords disables
     * searchButton and showLoading clears listPanel.
     */
    public IntercurrenceListScreen(Session2 connection, ComponentFactory2 widgetFactory, HashMap<String, Object> params) {
        super();
        
        setTitle(IntercurrenceListScreen.title);
        
        this.connection = connection;
        this.widgetFactory = widgetFactory;

        if (this.widgetFactory == null) {
            this.widgetFactory = new ComponentFactory2();
        }

        this.params = params;

        IwMobileApp.getInstance().showDebugMenu(this, 1);

        setScrollable(false);

        // Clears the static caches of this screen and of two other screens on every construction.
        initState();
        buildLayout();
        loadInitialData();
    }
   
    /**
     * Wraps item.buildView() in a tappable row; a tap opens the details form through
     * DetailsClickListener.
     */
    private SelectableRow createItemRow(Intercurrence item) {
    	
        SelectableRow row = new SelectableRow();
        Style style = row.getStyle();
        Stroke border = new Stroke(2.0f, 2, 0, 1.0f);
        style.setBorder((RoundRectBorder.newBuilder()).cornerRadius(0).shadowSpread(10).border(border));
        style.setBackgroundType((byte) 2);
        style.setMargin(1, 1, 1, 1);
        style.setPadding(5, 5, 1, 1);
        style.setFont(Font.create(64, 1, 0));
        style.setBgColor(ColorPalette.colorRow);
        style.setFgColor(Colors.secondary);
        style.setBgTransparency(0x96);

        row.putComponent("Center", item.buildView());
        row.addActionListener(DetailsClickListener.create(this, item));
        return row;
    }

    /**
     * Buttons run left to right as menu, search, add, help. searchButton must be assigned here
     * because the fetch path turns it off and on.
     */
    private Panel createButtonBar() {
        
    	Panel panel = new Panel(new GridLayout(1, 4));
        panel.getStyle().setPadding(10, 10, 10, 10);
        
        menuButton = createMenuButton();
        searchButton = createSearchButton();
        addButton = createAddButton();
        helpButton = createHelpButton();
        
        panel.add(menuButton);
        panel.add(searchButton);
        panel.add(addButton);
        panel.add(helpButton);

        return panel;
    }

    private Button2 createHelpButton() {
        
    	Style style = StyleFactory.getInstance().createStyle("Button");
        style.setBgColor(ColorPalette.colorButton);
        style.setFgColor(ColorPalette.colorButton);
        style.setAlignment(4);
        
        Icon icon = IconFactory.createIcon('\ue8fd', style).scaled(100);
        
        Button2 button = new Button2("Ajuda", icon);
        button.getStyle().setAlignment(4);
        button.setTextPosition(2);

        Style style2 = button.getPressedStyle();
        style2.setFont(Font.create(64, 0, 8));
        style2.setFgColor(ColorPalette.colorButton);
        style2.setBgColor(Colors.secondary);

        Style style3 = button.getSelectedStyle();
        style3.setFont(Font.create(64, 0, 8));
        style3.setFgColor(Colors.primary);
        style3.setBgColor(Colors.primary);

        // Help only shows a legend dialog and leaves the list unchanged.
        button.addClickListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                showHelp();
            }
        });
        
        return button;
    }

	private Button2 createMenuButton() {

        Style style = StyleFactory.getInstance().createStyle("Button");
        style.setBgColor(ColorPalette.colorButton);
        style.setFgColor(ColorPalette.colorButton);
        style.setAlignment(4);
        Icon icon = IconFactory.createIcon('\ue88a', style).scaled(100);

        Button2 button = new Button2("Menu", icon);
        button.setTextPosition(2);

        Style style2 = button.getPressedStyle();
        style2.setFont(Font.create(64, 0, 8));
        style2.setFgColor(ColorPalette.colorButton);
        style2.setBgColor(Colors.primary);

        Style style3 = button.getSelectedStyle();
        style3.setFont(Font.create(64, 0, 8));
        style3.setFgColor(Colors.primary);
        style3.setBgColor(Colors.primary);

        button.addClickListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                openMenu();
            }
        });
        
        return button;
    }

    private Button2 createAddButton() {

        Style style = StyleFactory.getInstance().createStyle("Button");
        style.setBgColor(ColorPalette.colorButton);
        style.setFgColor(ColorPalette.colorButton);
        style.setAlignment(4);
        Icon icon = IconFactory.createIcon('\ue89c', style).scaled(100);

        Button2 button = new Button2("Incluir", icon);
        button.setTextPosition(2);

        Style style2 = button.getPressedStyle();
        style2.setFont(Font.create(64, 0, 8));
        style2.setFgColor(ColorPalette.colorButton);
        style2.setBgColor(Colors.primary);

        Style style3 = button.getSelectedStyle();
        style3.setFont(Font.create(64, 0, 8));
        style3.setFgColor(Colors.primary);
        style3.setBgColor(Colors.primary);

        button.addClickListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
        		
        		// The form gets no existing intercurrence, and it shares the list's connection,
        		// factory and params.
        		IntercurrenceForm subScreen = new IntercurrenceForm(connection, "Editar Intercorrência", widgetFactory, params, null);
        		String caption = localize("TT_Back");
        		subScreen.setBackCommand(new Action(caption) {
        			@Override
        			public void actionPerformed(ActionEvent evt) {
        				// The list screen is shown again first. Only when the form reports a save
        				// is its intercurrence inserted at index 0, so the new entry is drawn at
        				// the top without another server request.
        				IntercurrenceListScreen.this.showBack();
        				if (subScreen.isSaved()) {
        					items.add(0, subScreen.getIntercurrence());
        					refreshList();
        				}
        			}
        		});
        		subScreen.setBackAction(getBackAction());
        		subScreen.show();
            }
        });
        
        return button;
    }
    
    private Button2 createSearchButton() {

        Style style = StyleFactory.getInstance().createStyle("Button");
        style.setBgColor(ColorPalette.colorButton);
        style.setFgColor(ColorPalette.colorButton);
        style.setAlignment(4);
        Icon icon = IconFactory.createIcon('\ue8b6', style).scaled(100);

        Button2 button = new Button2("Pesquisar", icon);
        button.setTextPosition(2);

        Style style2 = button.getPressedStyle();
        style2.setFont(Font.create(64, 0, 8));
        style2.setFgColor(ColorPalette.colorButton);
        style2.setBgColor(Colors.primary);

        Style style3 = button.getSelectedStyle();
        style3.setFont(Font.create(64, 0, 8));
        style3.setFgColor(Colors.primary);
        style3.setBgColor(Colors.primary);

        button.addClickListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // false takes the dialog path of searchRecords instead of the fixed last-month
                // query.
                searchRecords(false);
            }
        });
        
        return button;
    }
   
    /**
     * listPanel is kept as a field because showLoading later replaces it in the Center region, and
     * refreshList fills whichever panel is current.
     */
    private void buildLayout() {
        Panel panel = getContentPanel();
        panel.setLayout(new BorderLayout());
        listPanel = createListPanel();
    	panel.addToRegion("Center", listPanel);
        panel.addToRegion("South", createButtonBar());
    }

    /**
     * Abre a tela de detalhes da intercorrência selecionada
     */
    static void openDetails(IntercurrenceListScreen owner, Intercurrence item, ActionEvent event) {

		// Details use their own factory with a sea-green button colour, so the list's factory
		// keeps its styling.
		ComponentFactory2 widgetFactory = new ComponentFactory2();
		widgetFactory.setButtonColor(ColorPalette.colorLightSeaGreen);

		IntercurrenceForm subScreen = new IntercurrenceForm(owner.connection, "Detalhes Intercorrência", widgetFactory, owner.params, item);
		String caption = owner.localize("TT_Back");
		subScreen.setBackCommand(new Action(caption) {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// Unlike the add path, this redraws rows from the current item objects before
				// showing the list again.
				owner.refreshList();
				owner.showBack();
			}
		});
		subScreen.setBackAction(owner.getBackAction());
		subScreen.show();
    }

    /**
     * Menu just runs this screen's back action with a null event.
     */
    private void openMenu() {
    	getBackAction().actionPerformed(null);
    }
   
    /**
     * Both modes start from the same range: one month ago at 00:00 up to the current instant.
     * fast=true sends that range as it is; fast=false lets the user edit it in a DateRangeDialog
     * first.
     */
    private void searchRecords(boolean fast) {
        try {
            Long idCareProgram = connection.getAdmissionId();

            Calendar calendarStart = Calendar.getInstance();
            calendarStart.add(Calendar.MONTH, -1);
            calendarStart.set(Calendar.HOUR_OF_DAY, 0);
            calendarStart.set(Calendar.MINUTE, 0);
            calendarStart.set(Calendar.SECOND, 0);
            calendarStart.set(Calendar.MILLISECOND, 0);

            Calendar calendarEnd = Calendar.getInstance();
            
            if (fast) {
            	
                RecordSet filter = new RecordSet();
                Record record = new Record();
                // The filter is a single record holding the admission id and two bounds on
                // STARTDATE, written as '>=' and '<=' prefixed field names.
                record.addField(new DataField("IDADMISSION", "Long", idCareProgram));
                record.addField(new DataField(">=STARTDATE", "Date", calendarStart.getTime()));
                // In the fast path the upper bound is the current time itself, not rounded to
                // midnight.
                record.addField(new DataField("<=STARTDATE", "Date", calendarEnd.getTime()));
                filter.addRecord(record);

                fetchRecords(filter);
            } else {
            	
                DateRangeDialog rangeDialog = new DateRangeDialog(this.connection, "Pesquisar", this.widgetFactory);
                rangeDialog.setStartDate(calendarStart.getTime());
                rangeDialog.setEndDate(calendarEnd.getTime());
                rangeDialog.show();
                // -1 is the dialog's unset value, which Cancel also restores; while it stands, no
                // request is sent.
                if (rangeDialog.getResult() != -1) {
                	
                    Date startDate = rangeDialog.getStartDate();
                    // The end comes back as the next midnight, so an end of 15 March is sent as 16
                    // March 00:00 and records from all of 15 March pass the '<=' bound.
                    Date endDate = rangeDialog.getEndDate();

                    Record record = new Record();
                    record.addField(new DataField("IDADMISSION", "Long", idCareProgram));
                    record.addField(new DataField(">=STARTDATE", "Date", startDate));
                    record.addField(new DataField("<=STARTDATE", "Date", endDate));
                    
                    RecordSet filter = new RecordSet();
                    filter.addRecord(record);

                    fetchRecords(filter);
                }
            }
        } catch (Exception ex) {
        }
    }
    
    /**
     * Preenche a lista inicial de registros para exibição
     */
    private void loadInitialData() {
    	searchRecords(true);
    }

    private void initState() {
        resetCache();
    }
    
    /**
     * Rebuilds listPanel in items order, with index 0 at the top; when there are no items the
     * panel stays empty. Styles and scrolling are set again because showLoading may have put in a
     * new, unstyled panel.
     */
    private void refreshList() {
    	
    	listPanel.removeAll();
        listPanel.getAllStyles().setBgColor(Colors.primary);
        listPanel.getAllStyles().setBgTransparency(150);
        listPanel.setScrollable(true);
        
        if (!items.isEmpty()) {
        	for (Intercurrence item : items) {
        		SelectableRow row = createItemRow(item);
        		listPanel.add(row);
        		row.revalidate();
        		row.repaint();
        	}
        }
        
        // The content panel is revalidated, not only listPanel, so a panel swapped in by
        // showLoading gets laid out.
        getContentPanel().revalidate();
        getContentPanel().repaint();
    }

    /**
     * Requisita a lista dos objetos para este controle
     * @param filter Filtro de pesquisa
     */
    private void fetchRecords(RecordSet filter) {
    	
        ServiceCallback callback = new ServiceCallback<Map<String,RecordSet>>() {
            @Override
            public void onError(ServiceError error) {
                // On failure the button is re-enabled and the previous items are redrawn, which
                // also removes the loading animation.
                MessageBox.show(MessageType.ATTENTION, DialogOptions.OK, ComponentFactory.getErrorMessage(error));
                searchButton.setEnabled(true);
                refreshList();
            }
            @Override
            public void onSuccess(Map<String,RecordSet> record) {
                // The reply is read under the key rsResult; when that key is missing, rs is null
                // and populateItems treats it as no records.
                RecordSet rs = record.get("rsResult");
                // If populateItems throws partway through, items keeps the entries built before
                // the failure, because it was swapped for a fresh list first.
                try {
                    populateItems(rs);
                } catch (Exception ex) {
                	MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha na consulta de intercorrências");
                }
                searchButton.setEnabled(true);
                onLoaded();
                int count = items.size();
                // An empty result therefore shows both the message box from populateItems and this
                // toast.
                if (count == 0) {
                	try {
                    	String translation = IwMobileApp.getInstance().getText("TT_Msg_No_Records");
                    	toast.Toast.makeText(IwMobileApp.getInstance().getPayload(), translation, 0).show();
                	} catch (Exception ex) {
                	}
                }
                refreshList();
            }
        };
        
        // Disabled until the reply arrives. onError, onSuccess and the failure branch of
        // sendRequest all enable it again.
        searchButton.setEnabled(false);
        // The animation panel shown here is cleared later by refreshList.
        showLoading();

    	try {
    		toast.Toast.makeText(IwMobileApp.getInstance().getPayload(), "Buscando Dados Servidor ...", 1).show();
    	} catch (Exception ex) {
    	}

        sendRequest(callback, filter);
    }
   
    /**
     * Builds a three-entry legend: the same search and add glyphs as the button bar, plus the
     * closed-intercurrence icon. It is shown in a dialog with a single Ok action.
     */
    private void showHelp() {
    	
    	Panel panel = new Panel(BoxLayout.createDefault());
    	
        Style style1 = StyleFactory.getInstance().createStyle("Button");
        style1.setBgColor(Colors.secondary);
        style1.setFgColor(ColorPalette.colorButton);
        style1.setBgTransparency(0);
        IconFactory iconSearch = IconFactory.createIcon('\ue8b6', style1);
        Icon icon1 = iconSearch.scaled(100);

        Style style2 = StyleFactory.getInstance().createStyle("Button");
        style2.setBgColor(Colors.secondary);
        style2.setFgColor(ColorPalette.colorButton);
        style2.setBgTransparency(0);
        IconFactory iconAdd = IconFactory.createIcon('\ue89c', style2);
        Icon icon2 = iconAdd.scaled(100);
        
    	Style style3 = StyleFactory.getInstance().createStyle("Button");
    	style3.setFgColor(ColorPalette.colorClosed);
    	style3.setBgColor(Colors.secondary);
    	style3.setBgTransparency(255);
        IconFactory nextIconFactory3 = IconFactory.createIcon('\ue86c', style3);

        panel.add(widgetFactory.createLegendItem(icon1, "Pesquisa"));
        panel.add(widgetFactory.createLegendItem(icon2, "Incluir intercorrência"));
        panel.add(widgetFactory.createLegendItem(nextIconFactory3, "Intercorrência fechada"));
        
        Dialogs.show("Ajuda", panel, new Action("Ok"));
    }

    /**
     * Clears the current list, then places a new empty panel in the Center region and stores it as
     * listPanel, so later refreshList calls fill that panel. The animation is read from
     * /Running.gif; on an IOException only the message is printed and the empty panel stays.
     */
    private void showLoading() {
        try {
            listPanel.removeAll();
            listPanel = new Panel(new BoxLayout(2));
            getContentPanel().addToRegion("Center", listPanel);
            getContentPanel().revalidate();
            InputStream is = Application.getInstance().getResourceAsStream(Screen.class, "/Running.gif");
            GifPanel gif = new GifPanel(IOUtils.readImage(is, 1177720));
            listPanel.add(BoxLayout.wrap(new Button2(" "), gif));
        } catch (IOException ex) {
            System.out.println(ex.getMessage());
        }
        
        revalidate();
    }
    
    private void onLoaded() {
    	
    }
    
    /**
     * Cria os itens da lista a partir do conjunto de registros retornado
     * @throws Exception 
     */
    private void populateItems(RecordSet filter) throws Exception {
    	
    	// items is replaced before the empty check, so a null or empty record set leaves no items
    	// and shows an information box.
    	items = new ArrayList<Intercurrence>();
    	
    	if (filter == null || filter.records.size() == 0) {
        	MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Não foram encontradas intercorrências para o período especificado");
    		return;
    	}
    	
    	for (Record record : filter.records) {
    		
    		// Each record goes into its own one-record RecordSet, which is the form Intercurrence
    		// is built from.
    		RecordSet data = new RecordSet();
    		data.addRecord(record);
    		Intercurrence item = new Intercurrence(connection, widgetFactory, data, params);
       		items.add(item);
		}
    }

    /**
     * The map is static, so replacing it affects every instance; the caches of
     * MobileUnitFormDialog and QuestionnaireScreen are cleared as well.
     */
    public static void resetCache() {
        cache = new HashMap<>();
        MobileUnitFormDialog.clearCache();
        QuestionnaireScreen.clearCache();
    }

	private Panel createListPanel() {
		Panel panel = new Panel(new BoxLayout(2));
        panel.setScrollable(true);
        panel.getAllStyles().setBgColor(Colors.primary);
        panel.getAllStyles().setBgTransparency(150);
        return panel;
	}
  
    /**
     * Sends an empty rsInput and the filter as rsFilter, and the callback receives the reply. If
     * callService itself throws, an error box is shown, the search button is re-enabled and the
     * old items are redrawn.
     */
    public void sendRequest(ServiceCallback callback, RecordSet filter) {
    	try {
    		Map<String,Object> args = new HashMap<String,Object>();
    		args.put("rsInput", new RecordSet());
    		args.put("rsFilter", filter);
        	this.connection.callService("BOGetCapExec", "NetGetExeCareProgram", "GetIntercurrent", args, callback);
    	} catch (Exception ex) {
    		MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha na consulta de intercorrências");
    		searchButton.setEnabled(true);
    		refreshList();
    	}
    }
}
