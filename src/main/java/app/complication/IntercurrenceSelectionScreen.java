/*
 * Shows a given record set as a list of answer summaries and lets the user pick one; the only
 * button is back. The constructor loads the form configuration first, because each row's
 * AnswerSummaryBuilder needs it, then builds one row per record. Tapping a row stores that
 * record's ID through selectId and runs the back action. The caller then reads getSelectedId,
 * which stays null when the user leaves with the back button.
 */
package app.complication;

import api.Record;
import api.RecordSet;
import api.Session2;

import app.admission.StatusPanel;

import app.model.ComponentFactory2;
import app.model.Form;
import app.model.FormContainer;
import app.model.FormListener;
import app.model.FormPanel;

import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;

import graphics.Colors;

import ui.Action;
import ui.Stroke;
import ui.Font;
import ui.Button2;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;

import widgets.SelectableRow;

import events.ActionEvent;
import events.ActionListener;

import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;

import styles.Style;
import styles.RoundRectBorder;
import styles.StyleFactory;

import java.util.ArrayList;
import java.util.HashMap;

public class IntercurrenceSelectionScreen extends StatusPanel implements FormListener {

    /**
     * Cache de configurações de formulários
     */
    private static HashMap<Integer, Form> cache = new HashMap<>();
    
    /**
     * O painel principal de listagem
     */
    private Panel listPanel;
    
    private Button2 backButton;
    
	/**
	 * Fábrica de Componentes
	 */
	private ComponentFactory2 widgetFactory = null;
	
	/**
	 * Conexão
	 */
	private Session2 connection = null;
	
	/**
	 * Parâmetros
	 */
	private HashMap<String, Object> params = null;
	
	private boolean loading = false;
	
	private ArrayList<Intercurrence> items = new ArrayList<>();
	
	/**
	 * O item da lista selecionado
	 */
	private Intercurrence selected = null;
	
	/**
	 * Conjunto de registros exibidos na lista
	 */
	private RecordSet result = null;
	
	/**
	 * Configuração
	 */
	private Form config = null;
	
	/**
	 * O identificador escolhido pelo usuário
	 */
	private Long selectedId = null;
	
	private boolean closed = false;
	
	/**
	 * Ação de retorno
	 */
	private Action callback = null;
	
	/**
	 * Construtor do formulário
	 * @param entity Connexão
	 * @param title Título
	 * @param factory Fábrica de componentes
	 * @param result Conjunto de registros exibidos na lista
	 * @throws Exception 
	 */
    public IntercurrenceSelectionScreen(Session2 entity, String title, ComponentFactory2 factory, RecordSet result) throws Exception {
    	// Throws when no configuration is found, before any layout is built. result must not be
    	// null, since createItemList iterates its records.
    	super();
    	
    	setTitle(title);
    	
		this.connection = entity;
		this.widgetFactory = factory;
		this.params = this.params;
		this.result = result;
		
        IwMobileApp.getInstance().showDebugMenu(this, 1);
        setScrollable(false);
        loadConfig();
        buildLayout();
        onStart();
    }

	private void goBack() {
    	getBackAction().actionPerformed(null);
    }
    
	private Panel createItemList() {

		Panel panel = new Panel(new BoxLayout(2));
        panel.setScrollable(true);
        panel.getAllStyles().setBgColor(Colors.primary);
        panel.getAllStyles().setBgTransparency(150);
    	
    	// Rows follow the order of result.records; an empty set gives an empty scrolling panel.
    	for (Record record : result.records) {
    		SelectableRow row = createItemRow(record);
    		panel.append(row);
    	}
    
    	return panel;
	}
	
    private SelectableRow createItemRow(Record record) {
    	
    	// The summary is built from the record and the loaded config. The same object goes to the
    	// click listener, which reads the ID from it later.
    	AnswerSummaryBuilder item = new AnswerSummaryBuilder(this.connection, this.widgetFactory, record, config);
    	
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

        row.putComponent("Center", item.buildSummary());
        row.addActionListener(ItemClickListener.create(this, item));
        return row;
    }
    
    private Panel createButtonBar() {

    	backButton = createBackButton();
		
		// The grid gets one column per button in the list, so with only the back button it has a
		// single column.
		ArrayList list = new ArrayList<Button2>();
		list.add(backButton);
		
		Panel panel = new Panel(new GridLayout(1, list.size()));
		panel.getStyle().setPadding(10, 10, 10, 10);
		
		for (Button2 button : (ArrayList<Button2>) list) {
			panel.append(button);
		}
		
		return panel;
	}

    private Button2 createBackButton() {

        Style style = StyleFactory.getInstance().createStyle("Button");
        style.setBgColor(ColorPalette.colorButton);
        style.setFgColor(ColorPalette.colorButton);
        style.setAlignment(4);
        Icon icon = IconFactory.createIcon('\ue5c4', style).scaled(100);

        Button2 button = new Button2("Voltar", icon);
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
                goBack();
            }
        });
        
        return button;
    }
    
    /**
     * The ID is stored before going back, so it is already set when the back action runs.
     */
    final void selectId(Long value) {
    	selectedId = value;
    	goBack();
    }
    
    /**
     * Keeps one form per editorKey in a static map shared by all instances. edt is not part of the
     * key, so a later call with the same key and another edt gets the cached form. A null form is
     * stored too; containsKey is then true, and later calls return null without trying again.
     */
    public static Form getConfig(Session2 conn, Long edt, int editorKey) {
        if (!cache.containsKey(editorKey)) {
            Form config = Form.createWithKey(conn, edt, editorKey);
            cache.put(editorKey, config);
        }
        return cache.get(editorKey);
    }
	
    private void buildLayout() {
        Panel panel = getContentPanel();
        panel.setLayout(new BorderLayout());
        listPanel = createItemList();
	    panel.addToRegion("Center", listPanel);
	    panel.addToRegion("South", createButtonBar());
    }
    
    /**
     * Ao término da montagem do layout
     */
    private void onStart() {
    }

	/**
	 * Carrega o formulário de configuração deste formulário
	 * @throws Exception
	 */
	private void loadConfig() throws Exception {
		// Goes through the static cache, so Form.createWithKey runs for key 2 only on the first
		// lookup.
		this.config = getConfig(connection, 1695L, 2);
		if (this.config == null) {
			throw new Exception("Configuração não encontrada");
		}
	}

	@Override
	public void onFormEvent(FormContainer control) {
		control.getAttribute();
		
		if (control instanceof FormPanel) {
			control.getTextField().setText("xxx");
		}
	}

	/**
	 * Null until a row is tapped; leaving with the back button does not change it.
	 */
	public Long getSelectedId() {
		return selectedId;
	}

	public void setCallback(Action callback) {
		this.callback = callback;
	}

}
