/*
 * Lists the evolutions returned for the logged-in professional and signs the ones the user
 * selects. The constructor creates the buttons, then the layout that places them and the
 * gridPanel, then starts a service query whose callback fills gridPanel with one SelectableRow per
 * record and maps each row to its record in rowRecords. The sign button turns the selected rows
 * back into records through that map, obtains a PIN when required and calls signEvolution per
 * record, reloading the list afterwards. gridPanel, rowPanels, detailPanels and rowRecords are
 * shared state that each reload rebuilds.
 */
package app.evolution;

import api.DataField;
import api.DataSetBuilder;
import api.Record;
import api.RecordSet;
import api.ServiceCallback;
import api.ServiceError;
import api.ServiceException;
import api.Session2;
import app.admission.PinEntryScreen;
import app.admission.StatusPanel;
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
import ui.ButtonGroup;
import ui.Component;
import ui.Dialogs;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import ui.Screen;
import widgets.GifPanel;
import widgets.SpanLabel;
import widgets.ProgressDialog;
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
import java.util.Map;

public class EvolutionSignPanel extends StatusPanel {

	/**
	 * Last map delivered by the service callback; its rsResult entry is the record set rendered as
	 * rows, and it is set to null when the call fails.
	 */
	private Map<String, RecordSet> resultMap;
	/**
	 * Content panels from the latest buildRowPanels call, one per record and in record order, so
	 * index i lines up with record i.
	 */
	Panel[] rowPanels;
	/**
	 * Component at index 1 of each row panel, which is the footer panel; null until rows are
	 * built, and onRowAction only toggles details when it is non-empty.
	 */
	Panel[] detailPanels;
	private Button2 searchButton;
	private Button2 signButton;
	/**
	 * Vertical container showing either the loading gif or one SelectableRow per record; it is
	 * created in buildLayout and must exist before any fetch clears or fills it.
	 */
	Panel gridPanel;
	
	/**
	 * Raw map from each SelectableRow to the Record it shows, used by selectedRecords to turn
	 * selected rows back into data; buildRows clears it first.
	 */
	private HashMap rowRecords = new HashMap();
	
	/**
	 * Icons made from icon-font characters in the constructor; expandIcon is the details button's
	 * initial icon and the two are swapped as details collapse or expand.
	 */
	Icon expandIcon;
	Icon collapseIcon;
	
	Session2 service;
	
	public EvolutionSignPanel(Session2 service, String title){
		expandIcon = createIconButton((char)0xE315);
		collapseIcon = createIconButton((char)0xE313);
		setTitle(title);
		this.service = service;
		IwMobileApp.getInstance().showDebugMenu(this, 1);
		this.setVisible(false);
	    // Order matters: the buttons must exist before buildLayout adds them to the bottom bar,
	    // and gridPanel must exist before loadDataSafely clears and fills it.
	    initButtons();
	    buildLayout();
	    loadDataSafely();
	}

	/**
	 * Trata a ação sobre uma linha: recolhe as demais e, se o toque foi no botão
	 * de detalhes, alterna a exibição dos detalhes
	 */
	static void onRowAction(EvolutionSignPanel owner, SelectableRow row, Panel panelCell, Button2 btnVerDetalhe, Component detail, ActionEvent event) {
		// Every other row has its padding reset first, so only the touched row keeps the larger
		// padding of 90 set next.
		owner.collapseOthers(row);
		panelCell.getStyle().setPadding(90);
		Panel[] details = owner.detailPanels;
		// Details toggle only when detail panels exist and the touch point lies on the details
		// button itself; a tap elsewhere on the row just changes padding and repaints. The second
		// call keeps expanded as the inverse of collapsed.
		if (details != null && details.length > 0 && row.getComponentAt(event.getX(), event.getY()) == btnVerDetalhe) {
			detail.setCollapsed(!detail.isCollapsed());
			detail.setExpanded(!detail.isCollapsed(), false);
			// Rows are built with details expanded and showing expandIcon, so the first tap on the
			// button collapses the detail and switches the button to collapseIcon.
			if (detail.isCollapsed()) {
				btnVerDetalhe.setIcon(owner.collapseIcon);
			} else {
				btnVerDetalhe.setIcon(owner.expandIcon);
			}
			btnVerDetalhe.revalidate();
		}
		owner.gridPanel.repaint();
	}

	/**
	 * Seleciona a linha ao soltar o toque, exceto caixas de seleção em modo múltiplo
	 */
	static void onRowReleased(boolean multiple, SelectableRow row, ActionEvent event) {
		// In single-choice mode every release selects the row; in multiple mode a checkbox row is
		// left to its own toggle, so a release does not force it to selected.
		if (!multiple || !row.isCheckBox()) {
			row.setSelected(true);
		}
		System.err.println("mb.addPointerReleasedListener mb isSelected()=" + row.isSelected() + " mb.isCheckBox()=" + row.isCheckBox());
	}

	/**
	* Recolhe todos os itens de evolução, com excessão do atual
	* @param current linha atual
	*/
	final void collapseOthers(SelectableRow current){
		// Walks the direct children of gridPanel, skipping anything that is not a row (such as the
		// loading gif) and the current row, and resets the padding of each Panel child of the
		// other rows to 30, the value buildRows gives every row panel.
		for (int i = 0; i < gridPanel.getComponentCount(); i++) {
			Component component = gridPanel.getComponent(i);

			//Recolhe e volta a aplicar o padding
			if(!(component instanceof SelectableRow) || component == current) continue;
			SelectableRow row = (SelectableRow) component;
			for (int j = 0; j < row.getComponentCount(); j++) {
				Component child = row.getComponent(j);
				if (!(child instanceof Panel)) continue;
				Panel panel = (Panel) child;
				panel.getStyle().setPadding(30);
			}
		}
	}
	/**
	 * Carrega os dados de forma segura e notifica o usuário em caso de erro
	 */
	private void loadDataSafely() {
		// Exceptions thrown while building the request or starting the call surface as an alert
		// here; errors the service reports through the callback are handled in onError instead.
		try {
			//Busca as evoluções
			fetchRecords();
		} catch (Exception e) {
			Dialogs.showAlert("Alert", e.getMessage(), "OK", null);
		}
	}
	/**
	 * Inicializa botões fixos da tela
	 */
	private void initButtons() {
		//Botões de pesquisa e assinatura
		searchButton = createSearchButton();
		signButton = createSignButton();
	}

	//Obtém os registros do serviço
	private void fetchRecords() {
	
		// The list is emptied right away, so old rows disappear while the new request is pending.
		gridPanel.removeAll();
		gridPanel.revalidate();
		    
		    Record record2 = new Record();
			// The only filter is the current user's id, sent as IDPROFESSIONAL inside a one-record
			// filter set.
			record2.add(new DataField("IDPROFESSIONAL", "Long", service.getUserId()));
			
			RecordSet rsFilter = new RecordSet();
			// Adiciona parâmetros de pesquisa ao filtro
			rsFilter.add(record2);
			
			// Define os parâmetros de chamada
			HashMap input = new HashMap();
			// Fixed request parameters are passed as boxed Long and Integer values, next to the
			// filter and an empty rsInput.
			input.put("ID", new Long(0));
			input.put("FormID", new Long(172));
			input.put("KeyIndex", new Integer(-83));
			input.put("rsFilter", rsFilter);
			input.put("rsInput", new RecordSet());
			
			// Define callback e executa chamada
			ServiceCallback callback = new ServiceCallback<Map<String, RecordSet>>() {

				@Override
				public void onError(ServiceError error) {
					Dialogs.showAlert("Alert", error.getMessage(), "OK", null);
					resultMap = null;
					gridPanel.removeAll();
					gridPanel.revalidate();
					getProgressIndicator().hide();
				}

				@Override
				public void onSuccess(final Map<String, RecordSet> map) {
					gridPanel.removeAll();
					resultMap = map;
					// A null map leaves the list empty. Otherwise the rsResult entry is expected
					// to be present, and an empty set only shows a short toast whose failures are
					// ignored.
					if (resultMap != null)
					{
						gridPanel.removeAll();
						gridPanel.revalidate();
						RecordSet rs = resultMap.get("rsResult");
						if(rs.records.size() > 0) {
							buildRows(rs);
						} else {
							//Nenhum registro retornado
							try {
								Toast.makeText(
										IwMobileApp.getInstance().getContext(),
										"Nenhum registro retornado", 0)
										.show();
							} catch (Exception e) {
							}

						}
					}
					getProgressIndicator().hide();
				}
			};
			//Inicia esquema de carregamento
			showLoadingIndicator();
			
			// The online flag only chooses the toast text, server fetch versus cache; the same
			// execute call is made in both cases.
			boolean isOnline = service.isOnline();
		    
		    try {
				
				if(isOnline)
				{
					Toast.makeText(
							IwMobileApp.getInstance()
									.getContext(),
							"Buscando Dados Servidor ...",
							1).show();
				}
				else
				{
					Toast.makeText(
							IwMobileApp.getInstance()
									.getContext(),
							"Dados buscados do Cache ...",
							1).show();
				}
				
				
			} catch (Exception e) {
				
			}

			// Results are delivered to the callback above rather than returned, so rows are built
			// there and not in this method.
			service.execute("BOGetDpcExec", "MtsGetExeDpcTable",
							"GetRecordSql", input, callback); 
	}

	private void showLoadingIndicator() {
		
		try {
			
			// Replaces the current content with a single panel that pairs a blank button and the
			// animated gif.
			gridPanel.removeAll();
			
			
			//Exibe um gif de carregamento enquanto o serviço não devolve registros
	        InputStream is = Application.getInstance().getResourceAsStream(Screen.class, "/Running.gif");
	        // The gif resource is read fully into a byte buffer for GifPanel; an IOException only
	        // prints its message, leaving the list empty but still revalidated.
	        byte[] buffer = IOUtils.readAll(is, 1177720);
	          
	        GifPanel gifPanel = new GifPanel(buffer);
	        Panel panel = BoxLayout.combine(new Button2(" "), gifPanel);   
	        gridPanel.addComponent(panel);
	        	        
		} catch (IOException e) {
			System.out.println(e.getMessage());
			
		}
		
		this.revalidate();
	}
	
	/**
	 * Constrói os itens de interface e calcula suas propriedades
	 * @param records registros retornados
	 */
	private void buildRows(RecordSet records) {
		// The mapping is cleared before any early return, so an empty or error result leaves no
		// row-to-record entries from a previous load.
		rowRecords.clear();
		if(records == null || records.records.isEmpty()) return;
		// The server reports a failure as an Error field in the first record; in that case an
		// error box is shown and no rows are built.
		if(records.records.get(0).get("Error") != null){
			MessageBox.show(MessageType.ERROR, DialogOptions.OK,
					"Erro na execução da pesquisa.\n[" + records.records.get(0).get("Error").asString() + "]");
			return;
		}
		// buildRowPanels also clears gridPanel; the footer at index 1 of each returned panel
		// becomes that row's detail.
		rowPanels = buildRowPanels(records);
		detailPanels=null;
		if(rowPanels != null && rowPanels.length > 0){
			detailPanels = new Panel[rowPanels.length];
			for (int i = 0; i < rowPanels.length; i++) {
				Panel detail = (Panel) rowPanels[i].getComponent(1);
				detailPanels[i] = detail;
			}
		}
		//Permite selecionar mais de uma linha ou apenas uma
		String multipleSchedule = 	
				CacheManager.getSystemParameterOrDefault("GLB_DIGITAL_SIGN_ENABLE_LIST", ".");
		// Selection mode comes from a cached system parameter: exactly "1" gives checkbox rows
		// allowing many selections, while any other value, including the default ".", gives radio
		// rows in one ButtonGroup so only one stays selected.
		boolean multiple = "1".equals(multipleSchedule);
			ButtonGroup group = new ButtonGroup();
			for (int i = 0; i < records.records.size(); i++) {

				Record record = records.records.get(i);

				SelectableRow row = new SelectableRow();			
				// rowPanels holds one entry per record in the same order, so index i pairs each
				// record with its panel.
				Panel panelCell = rowPanels[i];
				row.setContent(panelCell);
				if(multiple) row.setCheckBox(true);
				else {
					row.setRadioButton(true);
					row.setButtonGroup(group);
				}
				row.add("Center", panelCell);
				row.setLabelText("Label");

				row.getStyle().setPadding(0);
				panelCell.getStyle().setPadding(30);

				Component detail = null;

				if ( detailPanels != null ) {
					if (detailPanels.length != 0) {									
						detail = detailPanels[i];
						
					}
				}
				Button2 btnVerDetalhe = ComponentFactory.createButton(true, "Ver detalhes", ColorPalette.colorTeal);

				// Adiciona botão caso não seja nulo e tenha detalhe
				if(detail != null){
					// Details start expanded, matching the expandIcon that wrapDetailButton sets,
					// and the button container is appended after the body and the footer.
					detail.setCollapsed(false);
					detail.setExpanded(true,false);
					Panel btnContainer = wrapDetailButton(btnVerDetalhe );
					panelCell.add(btnContainer);
				}

				row.addActionListener(EvolutionActionListener.create(this, row,panelCell,btnVerDetalhe,detail));
				row.addFlagListener(FlagActionListener.create(multiple, row));
				gridPanel.add(row);
				// Each row is keyed to its record so selectedRecords can recover the data later.
				rowRecords.put(row,record);
			}
			// Para atualização da lista
			gridPanel.repaint();
	}
	
	private void signSelected() {
		
		// Gathers the records of all selected rows; with none selected the method only shows a
		// hint and stops.
		RecordSet selectedRecords = selectedRecords();
		
		if(selectedRecords.records.size() == 0) {
			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK,
			"Selecione uma linha");
			return;
		}
		
		// With exactly one selection, signEvolution shows its own messages and reloads. Several
		// selections are signed silently and reported through a progress step; for example, three
		// selected rows give three step messages, then one summary box and one reload.
		boolean sign = selectedRecords.records.size() == 1;
		
		
		// When the cached parameter is "1", a PIN already held by PinEntryScreen is reused instead
		// of asking again.
		boolean sameSession = "1".equals(CacheManager.getSystemParameterOrDefault("GLB_DIGITAL_SIGN_SESSION_PIN", "."));
		
		
		//Solicita pin!
		String pin=null;
		int pinMode;
		
		// If a PIN is required, either the stored PIN is reused with mode 1, or the PIN screen is
		// shown and its mode decides what happens. If no PIN is required, pin stays null and the
		// mode is 1.
		if(IwMobileApp.getInstance().getActiveService().getSession().getSettings().isPinRequired())
		{
			if(sameSession && PinEntryScreen.getPin() != null){
				pin = PinEntryScreen.getPin();
				pinMode = 1;
			} else {
				PinEntryScreen pinScreen = new PinEntryScreen();
				pinScreen.show();
				pinMode = pinScreen.getPinMode();
				pin = pinScreen.readPin();
			}
		} else {
			pinMode = 1;
		}
		
		
		ProgressDialog.Step step = null;
		if (!sign)
	        step = ProgressDialog.getInstance().createStep();
		
		// Any mode other than 1 ends the method here without signing anything.
		if (pinMode == 1)
		{
			for (Iterator iterator = selectedRecords.records.iterator(); iterator.hasNext();) {
				Record record = (Record) iterator.next();
				// IDEVOLUTION must hold a non-null Long, because it is unboxed into
				// signEvolution's long parameter.
				Long idEvolution = (Long)record.get("IDEVOLUTION").getValue();
				boolean signed = signEvolution(idEvolution,
						IwMobileApp.getInstance().getActiveService().getSession().getSettings().getProfessionalId(),
						pin,sign);
				// A failed signature clears the stored PIN, so a later attempt asks for it again
				// instead of reusing it.
				if(!signed){
					PinEntryScreen.clearPin();
				}
				// step only exists for multiple selections, hence the repeated !sign guards around
				// it.
				if (!sign)
				{
					step.setMessage("Assinatura evolução " + idEvolution + (signed ? " com sucesso" :" falhou"));
					step.advance();
				}
				
			}
			if (!sign)
			{
				MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Processamento concluído");
				// For several selections the list reloads once after the loop; for a single one,
				// signEvolution reloads by itself on success.
				fetchRecords();
				step.close();
			}
		}
	}


	/**
	 * Constrói as linhas da lista com base no resultado retornado pelo serviço
	 * @param rs registros retornados
	 * @return rows
	 */
	private Panel[] buildRowPanels(RecordSet rs) {
		//Limpa registros
		gridPanel.removeAll();
		// The returned array has one panel per record, filled in record order through pos.
		gridPanel.revalidate();
		//Lista de linhas da tabela
		Panel[] rows = new Panel[rs.records.size()];

		// Processa registros e monta linhas
		int pos = 0;
		for (Record record : rs.records) {

			//IDS
			Long idEvolution = (Long)record.get("IDEVOLUTION").getValue();
			Long idAdmission = (Long)record.get("IDADMISSION").getValue();
			Long idSign = (Long)record.get("IDDIGITALSIGN").getValue();

			//Dados do paciente
			String patientName = record.get("PATIENTNAME").asString();
			String spendTranslation = record.get("SPENDTRANSLATION").asString();
			String signPendencyDesc = record.get("SIGNPENDENCYDESC").asString();
			Integer signPendency = (Integer)record.get("SIGNPENDENCY").getValue();

			Object evolutionStartDate = (Object)record.get("EVOLUTIONSTARTDATE").getValue();
			Object digitalSignDate = (Object)record.get("DIGITALSIGNDATE").getValue();

			// Dates are formatted only when present; an empty string later suppresses the label
			// row that would show it.
			String evolStartDateStr = "";
			if(evolutionStartDate != null)
			evolStartDateStr = IwMobileApp.getInstance().formatDateTime((Date)evolutionStartDate);
			String digitalSignDateStr = "";
			if(digitalSignDate != null)
			digitalSignDateStr = IwMobileApp.getInstance().formatDateTime((Date)digitalSignDate);
			
			if(signPendencyDesc == null){
				signPendencyDesc = "";
			}
			
			//Compõe header e footer da evolução
			Border vertical = Border.defaults();
			Panel headerPanel = new Panel(BoxLayout.createFlow());

			Panel panelBody = new Panel(BoxLayout.createBox());
			Panel footerPanel = new Panel(BoxLayout.createBox());

			//Nome do paciente
			Component patientNameBox = ComponentFactory.createCell(true, patientName, ColorPalette.colorForestGreen, false);
			patientNameBox.getStyle().applyStyle(Border.of(vertical, vertical, vertical, vertical));
			patientNameBox.getStyle().setAlign((byte) 2);
			patientNameBox.getStyle().setGrid(0, 0, 1, 1);
			panelBody.add(patientNameBox);

			//Corpo do header (linha 1, linha 2)
			Component labelSignId = null;
			if(idSign != null) {
				labelSignId = ComponentFactory.createText(true, "ID Assinat.: " + idSign.toString(), ColorPalette.colorForestGreen);
				labelSignId.getStyle().setAlign((byte) 2);
				labelSignId.getStyle().setGrid(0, 0, 1, 1);
				labelSignId.getStyle().setFill(0);
			}

			Component labelDigitalSignDate = null;
			if(digitalSignDateStr.length() > 0) {
				labelDigitalSignDate = ComponentFactory.createText(true, "Data: " + digitalSignDateStr, ColorPalette.colorForestGreen);
				labelDigitalSignDate.getStyle().setAlign((byte) 2);
				labelDigitalSignDate.getStyle().setGrid(0, 0, 2, 1);
				labelDigitalSignDate.getStyle().setFill(0);
			}

			// Sign id and sign date share one flow row that is added only when both exist; the
			// evolution id and start date below follow the same rule.
			if(idSign != null && digitalSignDateStr.length() > 0){
				Panel row = new Panel(BoxLayout.createFlow());
				row.add(labelSignId).add(labelDigitalSignDate);
				panelBody.add(row);
			}

			Component labelEvolutionId = null;
			if(idEvolution != null) {
				labelEvolutionId = ComponentFactory.createText(true, "ID Evolução: " + idEvolution.toString(), ColorPalette.colorForestGreen);
				labelEvolutionId.getStyle().setAlign((byte) 2);
				labelEvolutionId.getStyle().setGrid(0, 0, 1, 1);
				labelEvolutionId.getStyle().setFill(0);
			}

			Component labelEvolutionStartDate = null;
			if(evolStartDateStr.length() > 0) {
				labelEvolutionStartDate = ComponentFactory.createText(true, "Data: " + evolStartDateStr, ColorPalette.colorForestGreen);
				labelEvolutionStartDate.getStyle().setAlign((byte) 2);
				labelEvolutionStartDate.getStyle().setGrid(0, 0, 2, 1);
				labelEvolutionStartDate.getStyle().setFill(0);
			}

			if(idEvolution != null && evolStartDateStr.length() > 0){
				Panel row = new Panel(BoxLayout.createFlow());
				row.add(labelEvolutionId).add(labelEvolutionStartDate);
				panelBody.add(row);
			}
			
			//Só exibe se houver itens
			if(headerPanel.getComponentCount() > 0) {
				panelBody.add(headerPanel);
			}

			//Linha 3 - Situação
			String signPendencyStr = "Situação: " + signPendency + " (" +  spendTranslation + ")";
			SpanLabel labelSignPendency = new SpanLabel(signPendencyStr);
			labelSignPendency.getLabelStyle().setBorder(Font.create(64, 1, 0));
			labelSignPendency.getLabelStyle().setForeground(ColorPalette.colorForestGreen);
			
			//Linha 4 - Pendencia
			String signPendencyDescStr = "Pendência: " + signPendencyDesc;
			SpanLabel labelSignPendencyDesc = new SpanLabel(signPendencyDescStr);
			labelSignPendencyDesc.getLabelStyle().setBorder(Font.create(64, 1, 0));
			labelSignPendencyDesc.getLabelStyle().setForeground(ColorPalette.colorForestGreen);
					
			
			footerPanel.add(labelSignPendency).add(labelSignPendencyDesc);
			
			
			footerPanel.getStyle().setAlign((byte) 2);
			footerPanel.getStyle().setGrid(1, 1, 1, 1);

			
			

			//Monta painel
			Panel panel = new Panel(BoxLayout.createBox());
			// The body goes in at index 0 and the footer at index 1; buildRows relies on index 1
			// to pick each row's detail panel.
			rows[pos] = panel;
			//Adiciona componentes ao painel.
			panel.addComponent(panelBody);
			panel.addComponent(footerPanel);

			Style style = panel.getStyle();
			style.setPadding(0);
			
			Stroke border = new Stroke(2.0F, 2, 0, 1.0f);
			
			style.applyStyle(RoundRectBorder.create().setMarginTop(0).setMarginBottom(10).setBorder(border));
			style.setAlign((byte) 2);
			style.setGrid(0, 1, 0, 0);
			style.setBackground(ColorPalette.colorSteelBlue);
			style.setForeground(ColorPalette.colorTeal);
			
			pos++;
		}
		return rows;
	}

	private Panel wrapDetailButton(Button2 btnVerDetalhe) {
		// Starts with expandIcon because buildRows shows details expanded; the returned wrapper,
		// not the bare button, is what gets added to the row panel.
		btnVerDetalhe.setIcon(expandIcon);
		btnVerDetalhe.setIconPosition(1);
		//Adiciona borda
		btnVerDetalhe.getStyle().setBorder(Font.create(64, 4, 8));
		btnVerDetalhe.getStyle().setAlign((byte) 2);
		btnVerDetalhe.getStyle().setGrid(0, 0, 0, 3);
		btnVerDetalhe.getStyle().setFill(0);

		Panel panel = BorderLayout.wrap(null, btnVerDetalhe, null);
		panel.getStyle().setAlign((byte) 2);
		panel.getStyle().setGrid(0, 0, 5, 5);
		btnVerDetalhe.setContent(panel);
		return panel;
	}

	/** Cria um ícone com o estilo de botão.
	 *
	 * @param icon caractere do ícone
	 * @return ícone criado
	 */
	private Icon createIconButton(char icon) {
		// Builds a one-character icon from the Button style, tinted forest green; both row icons
		// share this look.
		Style iconStyle = StyleFactory.getInstance().styleFor("Button");
		iconStyle.setBackground(ColorPalette.colorForestGreen);
		iconStyle.setForeground(ColorPalette.colorForestGreen);
		iconStyle.setFill(4);
		Icon e = IconFactory.createIcon(icon, iconStyle);
		return e;
	}


/**
 * Normal and pressed states get the same border; pressing reruns fetchRecords, which clears the
 * list and shows the loading gif again.
 */
private Button2 createSearchButton() {

	Style style = StyleFactory.getInstance().styleFor("Button");
	style.setBackground(ColorPalette.colorForestGreen);
	style.setForeground(ColorPalette.colorForestGreen);

	style.setFill(4);
	Icon searchIcon = IconFactory.createIcon((char) 0xE8B6, style);
	searchIcon=searchIcon.resize(100);
	Button2 btn = new Button2("Pesquisar", searchIcon);

	btn.getStyle().setFill(4);
	btn.setIconPosition(2);


		    Style normal = btn.getNormalStyle();
		    normal.setBorder(Font.create(64, 0, 8));
		    normal.setForeground(ColorPalette.colorForestGreen);
		    normal.setBackground(Colors.lightGray);
		    // define alguns atributos para comportamento "pressionado"
		    Style pressed = btn.getPressedStyle();
		    pressed.setBorder(Font.create(64, 0, 8));
		    pressed.setForeground(Colors.lightGray);
		    pressed.setBackground(Colors.lightGray);

	btn.addActionListener(new ActionListener(){

		@Override
		public void actionPerformed(ActionEvent e) {
			fetchRecords();
		}});


	return btn;
}

/**
 * Styled the same way as the search button; a press runs signSelected for the rows selected at
 * that moment.
 */
private Button2 createSignButton() {

	Style style = StyleFactory.getInstance().styleFor("Button");
	style.setBackground(ColorPalette.colorForestGreen);
	style.setForeground(ColorPalette.colorForestGreen);

	style.setFill(4);
	Icon signIcon = IconFactory.createIcon((char) 0xE8E8, style);
	signIcon=signIcon.resize(100);
	Button2 btn = new Button2("Assinar", signIcon);

	btn.getStyle().setFill(4);
	btn.setIconPosition(2);


		    Style normal = btn.getNormalStyle();
		    normal.setBorder(Font.create(64, 0, 8));
		    normal.setForeground(ColorPalette.colorForestGreen);
		    normal.setBackground(Colors.lightGray);
		    // define alguns atributos para comportamento "pressionado"
		    Style pressed = btn.getPressedStyle();
		    pressed.setBorder(Font.create(64, 0, 8));
		    pressed.setForeground(Colors.lightGray);
		    pressed.setBackground(Colors.lightGray);

	btn.addActionListener(new ActionListener(){

		@Override
		public void actionPerformed(ActionEvent e) {
			signSelected();
		}});


	return btn;
}

/**
 * Assina uma evolução
 * @param idEvolution
 * @param idProfessional
 * @param pin
 * @param showMessages exibe mensagens e recarrega a lista
 * @return se a assinatura foi concluída
 */
private boolean signEvolution(long idEvolution, long idProfessional, String pin,boolean showMessages){
	// Success means the invoke call returned without an exception; in that case, if showMessages
	// is set, a success box is shown and the list reloaded.
	boolean signed = false;
	try {
		// The request carries the evolution id, professional id and PIN in a single record under
		// rsInput.
		RecordSet rsInput = DataSetBuilder.build(new DataField[]{
				new DataField("IDEVOLUTION", "Long", idEvolution),
				new DataField("IDPROFESSIONAL", "Long", idProfessional),
				new DataField("PIN", "String", pin)
		});
		HashMap input = new HashMap();
		input.put("rsInput",rsInput);
		IwMobileApp.getInstance().getOnlineService().invoke("BOSetJavaExec",
				"BOSetDigitalSign", "SignEvolutionMobile", input)
				.get("rsResult");

		if(showMessages) {
			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK,
			"Assinatura concluída com sucesso");

			fetchRecords();

		}
		signed = true;
	} catch (ServiceException e) {
		if(showMessages) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK,
			e.getError().getDescription());
		}
	} catch (Exception e) {
		if(showMessages) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK,
			"Erro ao executar a operação");
		}
	}
	return signed;
}


	private void buildLayout() {

		// gridPanel fills the center, and the bottom bar has four grid cells, blank, search, sign,
		// blank, which keeps the two real buttons in the middle.
		gridPanel = new Panel(BoxLayout.createBox());
		gridPanel.setVisible(true);
		gridPanel.setOpaque(false);

		Panel bottomPanel = new Panel(new BorderLayout());
		Panel buttonsPanel = new Panel(new GridLayout(1, 4));
		Style style = buttonsPanel.getStyle();
		style.setAlign((byte) 2);
		style.setGrid(0, 1, 1, 1);

		Button2 empty1 = new Button2("");				
		buttonsPanel.addComponent(empty1);
		
		buttonsPanel.addComponent(searchButton);
		buttonsPanel.addComponent(signButton);
		
		Button2 empty2 = new Button2("");				
		buttonsPanel.addComponent(empty2);
		
		bottomPanel.addComponent("Center", buttonsPanel);

		setLayout(new BorderLayout());
		addComponent("Center", gridPanel);
		addComponent("South", bottomPanel);

	}

	public RecordSet selectedRecords() {
		RecordSet selection = new RecordSet();
		// Scans rows in display order, so the records come back in the order they appear on
		// screen.
		for (int i = 0; i < gridPanel.getComponentCount(); i++) {
			Component component = gridPanel.getComponent(i);
			if(!(component instanceof SelectableRow)) continue;
			SelectableRow comp = (SelectableRow) component;
			if (comp.isSelected()) selection.add((Record)rowRecords.get(comp));
		}
		return selection;
	}
	

}
