/*
 * Form panel where the user picks a gas service, a refill code tied to it, a delivery date and a
 * multiplicity of up to two characters, then resolves them to a supply record of the current
 * admission. Construction loads the contract's services into the service list and reads two
 * security settings into blockGasMedReq. Picking a service calls onListChanged, which fetches the
 * matching refill codes and, in blocked mode, preselects one through applyRefillCode. Saving
 * checks all four fields, looks up the supply ID with findSupplyId and closes the form through its
 * back command with result 1, while Voltar closes it with UNSET. The getters expose the chosen
 * values, and getPayer and getPaySupplier read from the service records cached by
 * loadServiceOptions.
 */
package app.gas;

import api.DataField;
import api.RecordSet;
import api.Record;
import api.ServiceException;
import api.Session2;

import app.admission.StatusPanel;
import app.model.DialogFactory;
import app.model.DialogFactory.InputDialog;
import app.model.DialogFactory.ListDialog;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.CalendarField;
import app.pdf.ListChangeListener;
import app.pdf.SelectionList;

import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import com.iw.mobile.SecurityCache;

import graphics.Colors;

import ui.Application;
import ui.Font;
import ui.Button2;
import ui.Dialogs;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;

import events.ActionEvent;
import events.ActionListener;

import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;

import styles.Border;
import styles.Style;
import styles.StyleFactory;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class GasRefillPanel extends StatusPanel implements ListChangeListener {
	
	// ! saída pelo botão voltar
	public final int UNSET = -1;
	/**
	 * Holds 1 after a successful save and UNSET after Voltar; only those two listeners change it,
	 * so it stays UNSET if neither button is used.
	 */
	private int result = UNSET;
	
	// fábrica de diálogos 
	private DialogFactory fieldFactory = new DialogFactory();
	
	// referência para conexão
	Session2 connection;
	
	// identificação para retorno do painel chamador
	private Long supplyId = null;
	/**
	 * When true, refill options come from the general code table instead of the admission's
	 * supplies, and applyRefillCode preselects a refill for the chosen service.
	 */
	private boolean blockGasMedReq = false;
	
	// chassi
	private Panel formBody;
	
	// botões de ação
	private Button2 saveButton;
    private Button2 backButton;
    
	// referência para contrato, onde podem existir convênios/códigos de recarga associados
	private Long contractId;
	
	// opções dos combos de serviços e recargas
	private LinkedHashMap serviceOptions;
	/**
	 * Replaced with a new map each time the service changes, keyed by refill ID.
	 */
	private LinkedHashMap refillOptions;
	// registros originais dos serviços
	private LinkedHashMap serviceRecords;
	
	// dados
	private CalendarField deliveryDate;
	private InputDialog multiplicity;
	private ListDialog serviceSelector;
	private ListDialog refillSelector;
	
	public GasRefillPanel(Session2 conn, String title, Long contract) {
		connection = conn;
		contractId = contract;
		
		this.setTitle(title);
		
		// botões
		saveButton = createSaveButton();
		backButton = createBackButton();
		
		
		boolean gasViaPharmacy = false;
		try {
			// Any exception while reading the user's security leaves gasViaPharmacy false.
			gasViaPharmacy = IwMobileApp.getInstance().getSession().getUser().getSecurity().isPharmacyGasEnabled(); // variável de segurança para ativar uso de módulo farmácia como braço de gases medicinais
		}
		catch(Exception ex){
		}
		
		// Either the pharmacy setting or the cache flag is enough on its own to switch the panel
		// into blocked mode.
		blockGasMedReq = gasViaPharmacy || (SecurityCache.getValue("IWMobile_Block_GasMed_Req_Ch") == 1); // 1 = bloquear o campo do solicitante
		
		// carregar a lista de serviços e recargas do contrato (convênio) específico
		// carregar a lista de recargas correspondantes ao serviço selecionado
		serviceOptions = loadServiceOptions();
		// Starts empty and is filled by onListChanged once a service is picked.
		refillOptions = new LinkedHashMap();
		
		// dados
		deliveryDate = new CalendarField("Data da Entrega", null, 0, true);
		
		multiplicity = fieldFactory.createInputField("Multiplicidade", true);
		// Limits the input to two characters, so a numeric value read by getMultiplicity has at
		// most two digits.
		multiplicity.getTextField().setMaxSize(2); // 2 dígitos
		
		serviceSelector = fieldFactory.createListField("Serviço", serviceOptions, true, true);
		// Only the service list is observed, and its changes drive the refill reload.
		serviceSelector.addListChangeListener(this);
		refillSelector = fieldFactory.createListField("Recarga", refillOptions, true, true);
		
		Border grey = Border.createLine(1, Colors.lightGray);
		Border empty = Border.createEmpty();
		
		Panel body = new Panel(BoxLayout.createVertical());
		Style bodyStyle = body.getStyle();
		bodyStyle.setBorder(Border.createCompound(empty, grey, empty, empty));
		bodyStyle.setPaddingUnit((byte) 2);
		bodyStyle.setPadding(0, 2, 1, 1);
		
		body.add(serviceSelector);
		body.add(refillSelector);
		body.add(deliveryDate);
		body.add(multiplicity);
		
		// corpo principal
		formBody = new Panel(BoxLayout.createVertical());
		formBody.setScrollable(true);
		
		saveButton.setHidden(true);
		// Four columns with blank buttons in the first and last keep Salvar and Voltar in the two
		// middle cells.
		Panel buttonsContainer = new Panel(new GridLayout(1, 4));
		
		Style b = buttonsContainer.getStyle();
		b.setPaddingUnit((byte) 2);
		b.setPadding(0, 1, 1, 1);
		
		Panel padding = new Panel(new BorderLayout());
		Style paddingStyle = padding.getStyle();
		paddingStyle.setBorder(Border.createCompound(grey, empty, empty, empty));
		paddingStyle.setPaddingUnit((byte) 2);
		paddingStyle.setPadding(1, 0, 0, 0);
		
		Button2 fillCol1 = new Button2("");
		buttonsContainer.add(fillCol1);
		
		buttonsContainer.add(saveButton);
		buttonsContainer.add(backButton);
		
		Button2 fillCol4 = new Button2("");
		buttonsContainer.add(fillCol4);
		padding.addAt("Center", buttonsContainer);
	
		setLayout(new BorderLayout());
		
		addAt("North", body);
		addAt("Center", formBody);
		addAt("South", padding);	
	}
	
	
	/*
	 * Se condição em bloqueio do médico solicitante
	 * aplica o código de recarga completando o valor do campo na interface
	 */
	private void applyRefillCode() {
		
		// Runs only in blocked mode, with a service chosen and at least one refill option loaded;
		// otherwise the refill field keeps whatever value it has.
		if (blockGasMedReq && serviceSelector.getValue() != null && refillOptions.size() > 0) {
				Long code = serviceSelector.getValue();
				
				// filtragem padrão
				RecordSet rsFilter = new RecordSet();
				// Filters the service table by the selected service code; rsData stays empty, so
				// no select fields are named.
				DataField filter = new DataField("SCGasService", "Long", new Long(code.longValue()));
				Record rdFilter = new Record();
				rdFilter.add(filter);
				rsFilter.add(rdFilter);
				
				// campos de seleção
				RecordSet rsData = new RecordSet();
				
				// argumentos
				Map arguments = new HashMap();
				arguments.put("rsInput", rsData);	
				arguments.put("rsFilter", rsFilter);	
				arguments.put("TableName", "CapGasService");	
				arguments.put("OrderBy", "SCGasService");
				arguments.put("Security", 0);
				
				try {
					// chamada de método na controladora definida
					Map rst = connection.execute("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecord", arguments);
					RecordSet rsResult = (RecordSet) rst.get("rsResult");
					
					if (rsResult != null && rsResult.records.size() > 0) {
						// Only the first returned row is used, and a null SCGasRefill leaves the
						// refill field unchanged.
						Record rd = (Record)rsResult.records.get(0);
						
						Long refillCode = (Long) rd.getField("SCGasRefill").getValue();
						
						// atualização do valor na interface
						if (refillCode != null) {
							refillSelector.setValue(refillCode);
							refillSelector.revalidate();
						}
					}
				}
				catch(Exception ex) {
					// Lookup failures are shown to the user, and the refill field keeps its
					// previous value.
					MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
				}	
		}
	}

	
	/*
	 * Construtor do botão Voltar 
	 * Carrega texto, ícone, customiza cores e associa action listener
	 */
	private Button2 createBackButton(){
		// estilo do ícone (mesmo display do botão)
		Style iconStyle = StyleFactory.getInstance().getComponentStyle("Button");
		iconStyle.setFgColor(ColorPalette.colorForestGreen);
		iconStyle.setBgColor(ColorPalette.colorForestGreen);
		iconStyle.setAlignment(4);
		
		Icon backIcon = IconFactory.createIcon('\uE5C4', iconStyle).scaled(100);
    	Button2 back = new Button2("Voltar", backIcon);
    	back.getStyle().setAlignment(4);
    	back.setTextPosition(2);
    	
    	Style s = back.getPressedStyle();
		s.setBackgroundShape(Font.createRounded(64, 0, 8));
		s.setBgColor(ColorPalette.colorForestGreen);
		s.setFgColor(graphics.Colors.white);
		
		s = back.getSelectedStyle();
		s.setBackgroundShape(Font.createRounded(64, 0, 8));
		s.setBgColor(graphics.Colors.lightGray);
		s.setFgColor(graphics.Colors.lightGray);
		
		Style d = back.getStyle();
		d.setPaddingUnit((byte) 2);
		d.setPadding(0, 0, 0, 1);
		d.setAlignment(4);
		
		back.addReleaseListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// Marks the exit as not saved, then fires the current form's back command to close
				// it.
				result = UNSET;
				Application.getInstance().getCurrentForm().getBackCommand().actionPerformed(null);
			}
		});
		
		return back;
	}
	
	/**
	 * Builds the Salvar button with the same styling as Voltar plus a disabled style; its release
	 * listener checks the form and resolves the supply ID.
	 */
	private Button2 createSaveButton() {
		// estilo do ícone (mesmo display do botão)
		Style iconStyle = StyleFactory.getInstance().getComponentStyle("Button");
		iconStyle.setFgColor(ColorPalette.colorForestGreen);
		iconStyle.setBgColor(ColorPalette.colorForestGreen);
		iconStyle.setAlignment(4);
		
    	Icon saveIcon = IconFactory.createIcon('\uE161', iconStyle).scaled(100);
    	Button2 save = new Button2("Salvar", saveIcon);
    	save.setTextPosition(2);
    	save.getStyle().setAlignment(4);
		
    	Style s = save.getPressedStyle();
    	s.setBackgroundShape(Font.createRounded(64, 0, 8));
    	s.setBgColor(ColorPalette.colorForestGreen);
    	s.setFgColor(graphics.Colors.white);
    	
    	s = save.getSelectedStyle();
		s.setBackgroundShape(Font.createRounded(64, 0, 8));
		s.setBgColor(graphics.Colors.lightGray);
		s.setFgColor(graphics.Colors.lightGray);
		
		s = save.getDisabledStyle();
		s.setBackgroundShape(Font.createRounded(64, 0, 8));
		s.setBgColor(graphics.Colors.lightGray);
		s.setFgColor(graphics.Colors.lightGray);
		
		Style d = save.getStyle();
		d.setPaddingUnit((byte) 2);
		d.setPadding(0, 0, 0, 1);
		d.setAlignment(4);
		
		save.addReleaseListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// All four fields must be filled; a multiplicity made only of whitespace counts as
				// empty.
				if (serviceSelector.getValue() == null || refillSelector.getValue() == null
						|| deliveryDate.getDate() == null || multiplicity.getText().trim().length() == 0) {
					MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Preencha todos os campos para continuar.");
				}
				else {
					try {
						// The admission ID comes from the connection, so the supply must belong to
						// the current admission.
						supplyId = findSupplyId(serviceSelector.getValue(), refillSelector.getValue(), connection.getAdmissionId());
						
						// When nothing matches, the form stays open so the user can pick another
						// service or refill.
						if (supplyId == null)
							MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Serviço para o código de recarga informado não encontrado.");
						else {
							// Result 1 is set before the back command fires, so the value is
							// already in place when the form closes.
							result = 1;
							Application.getInstance().getCurrentForm().getBackCommand().actionPerformed(null);
						}
					}
					catch(Exception ex) {
						// Exceptions thrown by findSupplyId end up here, with the exception
						// message appended in brackets.
						MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao buscar serviço para o código de recarga informado.\n[" + ex.getMessage() + "]");
					}
				}
			}
		});
		
		
		return save;
	}
    

	/*
	 * Callback de ListChangeEvent
	 * Se alteração no combo de serviço, recarrega a lista de códigos de recarga vinculados
	 * ao serviço selecionado
	 */
	@Override
	public void onListChanged(SelectionList l) {
	
		// Events from any list other than the service list are ignored.
		if (l == serviceSelector.getList()) {
			// A new map is built every time, so clearing the service leaves an empty refill list.
			refillOptions = new LinkedHashMap();
			
			if (serviceSelector.getValue() != null) {
				RecordSet rsResult = fetchRefillOptions(serviceSelector.getValue());
				
				// montagem das opções do combo
				if (rsResult != null && !rsResult.records.isEmpty()){
					
					Iterator i = rsResult.records.iterator();
					
					while (i.hasNext()){
						Record rd = (Record)i.next();
						
						// Uses the Name column when the record has one and falls back to CodeName
						// when it does not, because the two fetch modes query different sources.
						String desc = "Name";
						
						if (rd.getField("Name") == null)
							desc = "CodeName";
						
						Long code = (Long) rd.getField("ID").getValue();
						String value = rd.getField(desc).getText();
						
						// Keys are the refill IDs as Long values, the same type that
						// refillSelector.getValue returns.
						refillOptions.put(code.longValue(), value);
					}
				}
			}
			
			// The options are replaced before applyRefillCode runs, so its size check and setValue
			// work on the new list.
			refillSelector.getList().setOptions(refillOptions);
			
			applyRefillCode(); // autopreenchimento do campo de recarga se condição com médico solicitante
		}
	}

	
	/*
	 * Carrega a lista de serviços do contrato
	 */
	private LinkedHashMap loadServiceOptions() {
		// Maps service code to CodeName in query order, which the LinkedHashMap keeps for the
		// list.
		LinkedHashMap rtrLinkedHashMap = new LinkedHashMap();
		
		// Reset on each call so it holds the same services as the returned options.
		serviceRecords = new LinkedHashMap();
		
		try {
			RecordSet rsResult = fetchServiceRecords();
			
			// montagem das opções do combo
			if (rsResult != null){
				Iterator rds = rsResult.records.iterator();
				
				while (rds.hasNext()){
					Record rd = (Record)rds.next();
					
					Long code = (Long) rd.getField("SCGasService").getValue();
					String name = rd.getField("CodeName").getText();
					serviceRecords.put(code, rd);
					rtrLinkedHashMap.put(code, name);
				}
			}		
		}
		catch(Exception ex){
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
		} finally {
			// The map is returned even after an exception, holding whatever entries were added
			// before the exception.
			return rtrLinkedHashMap;
		}
	}
	
	/*
	 * Dado o serviço e recarga selecionado
	 * Recuperar o id do insumo correspondente
	 */
	private Long findSupplyId(Long service, Long refill, Long admission) throws Exception{
		// Returns null when no supply with CANCELED = 0 matches all four filters; query exceptions
		// propagate to the save listener.
		Long rtrLong = null;
		
		// campos de filtragem
		RecordSet rsFilter = new RecordSet();
		DataField serviceField = new DataField("SCGASSERVICE", "Long", service);
		DataField refillField = new DataField("SCGASREFILL", "Long", refill);
		DataField admissionField = new DataField("IDADMISSION", "Long", admission);
		DataField canceledField = new DataField("CANCELED", "Integer", new Integer(0));
		
		Record rdFilter = new Record();
		rdFilter.add(serviceField);
		rdFilter.add(refillField);
		rdFilter.add(admissionField);
		rdFilter.add(canceledField);

		rsFilter.add(rdFilter);
		
		// campos de seleção
		RecordSet rsData = new RecordSet();
		// Only the ID column is requested.
		DataField idField = new DataField("ID", "Long", null);
		Record rd = new Record();
		rd.add(idField);
		rsData.add(rd);
		
		// argumentos
		Map arguments = new HashMap();
		arguments.put("rsInput", rsData);	
		arguments.put("rsFilter", rsFilter);	
		arguments.put("TableName", "CapGasSupply");	
		arguments.put("OrderBy", "ID");
		arguments.put("Security", 0);
		
		// chamada de método na controladora definida
		Map rst = connection.execute("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecord", arguments);
		RecordSet rsResult = (RecordSet) rst.get("rsResult");
		
		if (rsResult != null && rsResult.records.size() > 0){
			// When several supplies match, the first row of the ID-ordered result is used.
			Record rdResult = (Record)rsResult.records.get(0);
			Long code = (Long) rdResult.getField("ID").getValue();
			rtrLong = code;
		}
		
		return rtrLong;
	}
	
	/*
	 * Carrega lista de códigos de recarga relacionados ao serviço informado
	 */
	private RecordSet fetchRefillOptions(Long code) {
		RecordSet rsResult;

		try {
			// Blocked mode does not use the service code: it returns every uncanceled code with
			// IDTable 64 that is not listed in GlbGasFlow.
			if (blockGasMedReq) { // se condição de bloqueio do médico, traz todos os convênios
				// filtragem padrão
				RecordSet rsFilter = new RecordSet();
				DataField filter1 = new DataField("IDTable", "Long", new Long(64L));
				DataField filter2 = new DataField("Canceled", "Integer", new Integer(0));
				DataField filter3 = new DataField("Where", "String", " id not in (select scgasflow from glbgasflow)");
				Record rdFilter = new Record();
				rdFilter.add(filter1);
				rdFilter.add(filter2);
				rdFilter.add(filter3);
				rsFilter.add(rdFilter);
				
				// campos de seleção
				RecordSet rsData = new RecordSet();
				
				// argumentos
				Map arguments = new HashMap();
				arguments.put("rsInput", rsData);
				arguments.put("rsFilter", rsFilter);
				arguments.put("TableName", "SCCCode");
				arguments.put("OrderBy", "CodeName");
				arguments.put("Security", 0);

				// chamada de método na controladora definida
				Map rst = connection.execute("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecord", arguments);
				rsResult = (RecordSet) rst.get("rsResult");
			}
			else {
				// Both branches end with the parenthesis that closes the subquery in the WHERE
				// string below. For example, contractId 7 gives " and Z.IDContract = 7)", while a
				// null or zero ID gives a self-comparison that drops the contract limit, except
				// that under SQL rules rows with a null IDContract fail it.
				String contractWhere = contractId != null && contractId.longValue() > 0 ? " and Z.IDContract = " + contractId + ")" : " and Z.IDContract = Z.IDContract)";
				
				// modo antigo sem bloqueio utiliza o convênio do paciente
				RecordSet rsFilter = new RecordSet();
				// Keeps codes that appear as SCGasRefill in uncanceled supplies of this service
				// and the current admission, leaving out the codes listed in GlbGasFlow.
				DataField filter = new DataField("WHERE", "String", "IDSynonym = 16 and A.ID not in (select SCGasFlow from GlbGasFlow) and A.ID in (select X.SCGasRefill from CapGasSupply X, CapGasService Y, CtrGasService Z where X.SCGasService = Y.SCGasService and Y.SCGasService = Z.SCGasService and (X.Canceled = 0 or X.Canceled is null) and X.SCGasService = " +code+ " and X.IDAdmission = " +connection.getAdmissionId() + contractWhere);
				Record rdFilter = new Record();
				rdFilter.add(filter);
				rsFilter.add(rdFilter);
				
				// argumentos
				Map arguments = new HashMap();
				arguments.put("rsFilter", rsFilter);
				
				// chamada de método na controladora definida
				Map rst = connection.execute("BOGetSccExec", "MtsGetExeStructureCode", "GetCodesFromType", arguments);
				rsResult = (RecordSet) rst.get("rsResult");
			}
		}catch (ServiceException ex) {
			Dialogs.show("Alert", ex.getFault().getDescription(), "OK", null);

			return null;
		} catch (Exception ex) {
			Dialogs.show("Erro", ex.getMessage(), "OK", null);

			return null;
		}

		return rsResult;
	}
	
	/*
	 * Carrega lista de serviços de acordo com o contrato específico
	 * Caso o filtro seja null (contractId), significa que não há um convênio associado,
	 * então são trazidos todos os serviços
	 */
	private RecordSet fetchServiceRecords() throws Exception{
		RecordSet rsResult;

		try {
			// filtragem padrão
			RecordSet rsFilter = new RecordSet();
			
			// Without a contract no filter record is added, so services of every contract are
			// returned.
			if(contractId != null) {
				DataField filter1 = new DataField("IDCONTRACT", "Long", contractId);
				Record rdFilter = new Record();
				rdFilter.add(filter1);
				rsFilter.add(rdFilter);
			}
			
			// campos de seleção
			RecordSet rsData = new RecordSet();
			// Both select entries use the NAME field: A.* brings every CtrGasService column and
			// B.CodeName brings the display name from SCCCode.
			DataField controllerField = new DataField("NAME", "String", "A.*");
			DataField souceField = new DataField("NAME", "String", "B.CodeName");
			Record rdController = new Record();
			rdController.add(controllerField);
			Record rdSource = new Record();
			rdSource.add(souceField);
			rsData.add(rdController);
			rsData.add(rdSource);
			
			// argumentos
			Map arguments = new HashMap();
			arguments.put("rsInput", rsData);	
			arguments.put("rsFilter", rsFilter);	
			arguments.put("TableName", "CtrGasService");	
			arguments.put("JoinTableName", "SCCCode");	
			// Joins each service row to its code row to get the name, with results ordered by
			// CodeName.
			arguments.put("Join", "B.ID = A.SCGasService");
			arguments.put("OrderBy", "CodeName");
			arguments.put("Security", 0);
			
			// chamada de método na controladora definida
			Map rst = connection.execute("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecordJoin", arguments);
			rsResult = (RecordSet) rst.get("rsResult");
		}catch (ServiceException ex) {
			Dialogs.show("Alert", ex.getFault().getDescription(), "OK", null);

			return null;
		} catch (Exception ex) {
			Dialogs.show("Erro", ex.getMessage(), "OK", null);

			return null;
		}

		return rsResult;
    }
	
    /*
	 * Getters
	 */
	
	public Date getDeliveryDate() {
		return deliveryDate.getDate();
	}
	
	public Long getRefillCode() {
		return refillSelector.getValue();
	}
	
	public Long getServiceCode() {
		return serviceSelector.getValue();
	}
	
	public Integer getPaySupplier() {
		// Needs a selected service that is present in serviceRecords, otherwise the chained calls
		// throw NullPointerException; a null PaySupplier defaults to 1.
		Integer pagFornecedor = (Integer)((Record)serviceRecords.get(getServiceCode().longValue())).getField("PaySupplier").getValue();
	
		return pagFornecedor == null ? new Integer(1) : pagFornecedor;
	}
	
	public Integer getPayer() {
		// Same lookup as getPaySupplier; a null Payer defaults to 1.
		Integer payer = (Integer)((Record)serviceRecords.get(getServiceCode().longValue())).getField("Payer").getValue();
	
		return payer == null ? new Integer(1) : payer;
	}
	
	public Long getSupplyId() {
		return supplyId;
	}
	
	public int getMultiplicity() {
		// Text that is not an integer makes parseInt throw NumberFormatException; the save check
		// only rejects blank text.
		return Integer.parseInt(multiplicity.getText());
	}
	
	public int getResult() {
		// 1 se salvou
		// -1, não salvou
		return result;
	}
}
