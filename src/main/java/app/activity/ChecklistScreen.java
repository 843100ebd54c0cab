/*
 * Shows clinical variable readings for one record, grouped into one card per formatted event date.
 * The constructor builds a content area and a three-button footer, then calls loadRecords, which
 * sends an asynchronous request to the data service. On a non-empty result the callback passes the
 * rows to showGroupedEvents, which buckets them by date label and adds one DayPanel per bucket.
 * Each DayPanel keeps the rows that have no prescription schedule id and lays them out through
 * VariableListPanel as alias/value pairs, colored by computeAlertColor and, for coded values,
 * translated through ConstantLabel. The list is rebuilt by the reload listener and on returning
 * from ChecklistEditor, which also updates selectedIndex.
 */
package app.activity;

import app.admission.StatusPanel;
import api.DataField;
import api.RecordSet;
import api.Record;
import api.ServiceCallback;
import api.ServiceError;
import api.Session2;
import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.pdf.SettingsHandler;
import ui.Action;
import ui.Application;
import ui.Button2;
import ui.Font;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import ui.Screen;
import styles.Border;
import styles.Style;
import styles.StyleFactory;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import layouts.DefaultLayout;
import widgets.GifPanel;
import cards.CardContainer;
import widgets.SpanLabel;
import widgets.SelectableRow;
import events.ActionEvent;
import events.ActionListener;
import util.IOUtils;
import toast.Toast;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import graphics.Colors;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ChecklistScreen extends StatusPanel
{
	/**
	 * Last response map from the service: replaced on every successful callback and set to null
	 * after an error.
	 */
	private Map<String, RecordSet> queryResults; 
	public final int noSelection = -1;
	public final int firstIndex = 1;
	/**
	 * Starts at noSelection (-1) and is only changed when the user leaves ChecklistEditor through
	 * its "Voltar" action.
	 */
	private int selectedIndex = noSelection;
	/**
	 * Read once by createNewButton to enable or disable "Novo"; changing it later does not update
	 * the button.
	 */
	private boolean editable = false;
	
	
	/**
	 * Maps each formatted event date to its rows. It is rebuilt on each showGroupedEvents call,
	 * and DayPanel reads its size to decide whether to set a footer.
	 */
	private LinkedHashMap<String, RecordSet> entriesByDate = null;

	Session2 dataService;
	/**
	 * Taken from the record's "ID" field and sent as the IDGRPACTIVADM filter value in
	 * loadRecords.
	 */
	private Long recordId;
	private Long admissionId;
	private Long clinicVarGroupId;
	
	

	/**
	 * Cleared and refilled on every load; it holds either the spinner, nothing, or one DayPanel
	 * per date.
	 */
	private Panel contentPanel;
	private Button2 newButton;
	private Button2 backButton;
	
	private SettingsHandler settingsHandler;
	private Button2 settingsButton;
	

	public ChecklistScreen(Session2 dataService, Long clinicVarGroupId, Record record, boolean editable)
	{
		super();

		setTitle("Check-List");
		
		this.dataService = dataService;
		// The record must hold Long values under "ID" and "IDAdmission", otherwise these casts
		// throw ClassCastException.
		recordId = (Long) record.getField("ID").getValue();
		admissionId = (Long) record.getField("IDAdmission").getValue();
		this.clinicVarGroupId = clinicVarGroupId;
		// Must be assigned before createNewButton runs below, because that method reads it to
		// enable the button.
		this.editable = editable;

		contentPanel = new Panel(new BoxLayout(2));
		contentPanel.setOpaque(true);
		contentPanel.getStyle().setBackground(ColorPalette.BACKGROUND_2);
		contentPanel.getStyle().setForeground(ColorPalette.BACKGROUND);
		contentPanel.getStyle().setHeight(70);
		contentPanel.getStyle().setAlignment((byte) 2);
		contentPanel.getStyle().setPadding(0, 0, 0, 0);
		
		newButton = createNewButton();
		backButton = createBackButton(); 

		// Created before the settings button, whose listener reads this field when clicked.
		settingsHandler = new SettingsHandler();
		settingsButton = createSettingsButton();
		
		Panel footerPanel = new Panel(new BorderLayout());
		Border sp0 = Border.createLine(1, Colors.BASE);
		Border sp1 = Border.createEmpty();
		// The compound border draws a line only on its first side and leaves the other three sides
		// empty.
		footerPanel.getStyle().setSpacing(Border.createCompound(sp0, sp1, sp1, sp1));
		
		footerPanel.getStyle().setAlignment((byte) 2);
		footerPanel.getStyle().setPadding(0, 0, 1, 1);
		
		Panel buttonsPanel = new Panel(new GridLayout(1, 3));
		Style style = buttonsPanel.getStyle();
		style.setAlignment((byte) 2);
		style.setPadding(0, 1, 1, 1);
		buttonsPanel.addComponent(newButton);
		buttonsPanel.addComponent(backButton);
		buttonsPanel.addComponent(settingsButton);

		footerPanel.addComponent("Center", buttonsPanel);
		
		setLayout(new BorderLayout());
		addComponent("Center", contentPanel);
		addComponent("South", footerPanel);
		
		// The first load starts inside the constructor, so the request may finish before or after
		// the screen is shown; the reload listener repeats the same path.
		loadRecords();
		addReloadListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				loadRecords();
			}
		});
	}

	
	/**
	 * Builds the "Voltar" button. Its click calls the back listener of whatever screen is current
	 * at click time and passes a null event.
	 */
	private Button2 createBackButton() 
	  {
		Style s3 = StyleFactory.getInstance().getStyle("Button");
		s3.setBackground(ColorPalette.PRIMARY);
		s3.setForeground(ColorPalette.PRIMARY);
		s3.setFontSize(4);
		Icon iter = IconFactory.createIcon('\ue5c4', s3).setSize(100);
		Button2 btn3 = new Button2("Voltar", iter);
		btn3.setIconPosition(2);
		Style formButtonStyle = btn3.getNormalStyle();
		formButtonStyle.setBorder(Font.createBorder(64, 0, 8));
		formButtonStyle.setForeground(ColorPalette.PRIMARY);
		formButtonStyle.setBackground(Colors.BASE);
		Style formButtonPressedStyle = btn3.getPressedStyle();
		formButtonPressedStyle.setBorder(Font.createBorder(64, 0, 8));
		formButtonPressedStyle.setForeground(Colors.BASE);
		formButtonPressedStyle.setBackground(Colors.BASE);
		btn3.getStyle().setFontSize(4);
		btn3.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Application.getInstance().getCurrentScreen().getBackListener().actionPerformed(null);
			}
		});
		return btn3;
	  }
	
	
	/**
	 * Builds the "Ajustes" button. Its click forwards the event to the listener held by
	 * settingsHandler.
	 */
	private Button2 createSettingsButton()
	{
		Style s2 = StyleFactory.getInstance().getStyle("Button");
		s2.setBackground(ColorPalette.PRIMARY);
		s2.setForeground(ColorPalette.PRIMARY);
		s2.setFontSize(4);
		Icon icon = IconFactory.createIcon('\ue8b8', s2).setSize(100);
		Button2 btn = new Button2("Ajustes", icon);
		btn.setIconPosition(2);
		Style formButtonStyle = btn.getNormalStyle();
		formButtonStyle.setBorder(Font.createBorder(64,0,8));
		formButtonStyle.setForeground(ColorPalette.PRIMARY);
		formButtonStyle.setBackground(Colors.BASE);
		Style formButtonPressedStyle = btn.getPressedStyle();
		formButtonPressedStyle.setBorder(Font.createBorder(64,0,8));
		formButtonPressedStyle.setForeground(Colors.BASE);
		formButtonPressedStyle.setBackground(Colors.BASE);
		btn.getStyle().setFontSize(4);
		
		btn.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent evt) {
		        settingsHandler.getListener().actionPerformed(evt);
		    }
		});

		return btn;
	}

	/**
	 * Starts from PRIMARY and skips each bound that is null. The max check runs last, so it wins
	 * when both checks hold. Example: value 12 with min 4 and max 10 gives HIGH_ALERT; value 2
	 * gives LOW_ALERT; value 5 with min 10 and max 3 gives HIGH_ALERT. A null value always yields
	 * PRIMARY.
	 */
	private int computeAlertColor(Double varvalue,
			Double minAlert, Double maxAlert) {
		int labelColor = ColorPalette.PRIMARY;
		
		if (varvalue != null)
		{
			boolean checkMin = false;
			boolean checkMax = false;
			
			if (minAlert != null)
			{
				checkMin = varvalue < minAlert;
			}

			if (maxAlert != null)
			{
				checkMax = varvalue > maxAlert;
			}
			
			if (checkMin)
			{
				labelColor = Colors.LOW_ALERT;
			}

			if (checkMax)
			{
				labelColor = ColorPalette.HIGH_ALERT;
			}
		}
		return labelColor;
	}
	
	/**
	 * Remembers the current screen as the return target and opens ChecklistEditor. Its "Voltar"
	 * action first copies the editor's selected index, then reloads the list, and only then goes
	 * back. forwardScreen is declared as Screen, so the cast is needed to read getSelectedIndex.
	 */
	private void openEditor() {
		final Screen backScreen = Application.getInstance().getCurrentScreen();
		final Screen forwardScreen = new ChecklistEditor(dataService, recordId, admissionId, clinicVarGroupId);
		forwardScreen.setLeftAction(new Action("Voltar") {
			public void actionPerformed(ActionEvent evt) {
				selectedIndex = ((ChecklistEditor)forwardScreen).getSelectedIndex();
				loadRecords();
				backScreen.goBack();
			}
		});
		forwardScreen.show();
	}

	
	/**
	 * Replaces the content with an animated GIF read from the "/Running.gif" resource, using a
	 * fixed byte limit. An IOException is only printed, and refresh still runs.
	 */
	private void showLoading() {
		try {
			contentPanel.clearContent();
			
			InputStream is = Application.getInstance().getResource(Screen.class, "/Running.gif");
			contentPanel.addComponent(BoxLayout.wrap(	
					
					new Button2(" "),

					new GifPanel(
							IOUtils.readBytes(is, 1177720)
					)
			)); 

		} catch (IOException ex) {
			System.out.println(ex.getMessage());
		}
		refresh();
	}	  

	/**
	 * Builds a one-record filter from clinicVarGroupId and recordId, shows the spinner, shows a
	 * toast, and then issues the request. The callback later replaces the spinner with the day
	 * panels or with an empty panel.
	 */
	private void loadRecords() { 

		contentPanel.clearContent();
		

		contentPanel.refresh();


		DataField idClinicVarGrp = new DataField("IDCLINICVARGRP", "Long", clinicVarGroupId);
		DataField iDPatientAdmision = new DataField("IDGRPACTIVADM", "Long", recordId);

		Record rec0 = new Record();
		rec0.addField(idClinicVarGrp);
		rec0.addField(iDPatientAdmision);
		RecordSet rsFilter = new RecordSet();
		rsFilter.add(rec0);

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ID", 0L);
		params.put("FormID", 172L);
		params.put("KeyIndex", -476);

		params.put("rsFilter", rsFilter);
		params.put("rsInput", new RecordSet()); // void for 'GetRecordSql' 
		
		ServiceCallback<Map<String,RecordSet>> callback = new ServiceCallback<Map<String, RecordSet>>(){
			@Override
			public void onError(ServiceError result) {

				// Removes the spinner before the error dialog, which shows the service's code and
				// message on separate lines.
				contentPanel.clearContent();
				contentPanel.refresh();

				MessageBox.show(MessageType.ERROR, DialogOptions.OK, result.getCode() + "\n" + result.getMessage());	
				
				// Dropping the old map means a failed reload does not leave stale results in the
				// field.
				queryResults = null;
			}

			@Override
			public void onSuccess(Map<String,RecordSet> rs) {
				queryResults = rs;
				// A null map, a missing "rsResult" entry and an empty record list all take the
				// else branch, which clears the panel and shows a "no records" toast.
				if (queryResults != null && queryResults.get("rsResult") != null && !queryResults.get("rsResult").records.isEmpty()) {

					RecordSet rsTmp = queryResults.get("rsResult");

					showGroupedEvents(rsTmp);

				} else {
					
					contentPanel.clearContent();
					contentPanel.refresh();
					// Toast failures are swallowed so that hideProgress below still runs.
					try {
						Toast.make(IwMobileApp.getInstance().getPayload(), "Nenhum registro retornado", 0).show();
					} catch (Exception tex) {
						
					}

				}
				
				// Runs after either success branch; the error path does not reach this call.
				getScreen().hideProgress();
			}		
		};

		showLoading();

		// The online flag only chooses the toast text; the same request is sent in both cases.
		boolean onLine = dataService.isOnline();
		 
		try {
			if (onLine) {
				
				Toast.make(IwMobileApp.getInstance().getPayload(), "Buscando Dados Servidor ...", 1).show();
				
			}
			else {
				
				Toast.make(IwMobileApp.getInstance().getPayload(), "Dados buscados do Cache ...", 1).show();
				
			}
			
		} catch (Exception ex) {
			
		}				
		
		dataService.request("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecordSql", params, callback);

	}

	
	
	/**
	 * For each date label not seen yet, taken in the order of the unsorted result, it scans the
	 * sorted set and collects every row with an equal label, so each bucket keeps the sorted
	 * order. Example: labels A, B, A give keys A then B, with both A rows in bucket A. The
	 * containsKey check makes each label scan the rows only once.
	 */
	private void showGroupedEvents(RecordSet rsTmp)
	{
		contentPanel.clearContent();
		contentPanel.refresh();
										
		// An empty set adds no panels and leaves entriesByDate unchanged from the previous load.
		if (rsTmp.records.size() > 0) {
			RecordSet sortedRecordSet = ComponentFactory.sortRecords(rsTmp);
			
			entriesByDate = new LinkedHashMap<String, RecordSet>();
			
			for (Record rec : rsTmp.records) {

				Date eventDate = (Date) rec.getField("EVENTDATE").getValue();

				String labelDate = IwMobileApp.getInstance().formatDateTimeShort(eventDate);

				if (!entriesByDate.containsKey(labelDate)) {
					
					RecordSet rsDate = new RecordSet();
					
					for (Record r : sortedRecordSet.records) {
						
						Date dateTmp = (Date) r.getField("EVENTDATE").getValue();

						String dateStr = IwMobileApp.getInstance().formatDateTimeShort(dateTmp);
						
						if (dateStr.equals(labelDate)) {
							rsDate.add(r);
						}
					}
					entriesByDate.put(labelDate, rsDate);
				}
			}

			// LinkedHashMap iteration follows insertion order, so day cards appear in first-seen
			// date order.
			Iterator<?> mit = entriesByDate.entrySet().iterator();

			while (mit.hasNext()) {
				
				Map.Entry<?,?> pair = (Map.Entry<?,?>)mit.next();
				
				RecordSet rsVar = (RecordSet) pair.getValue();
				
				contentPanel.addComponent(new DayPanel(rsVar));
			}
		}		
	}

	/**
	 * One card for one date bucket; buildDayHeader reads the first row, so rows must not be empty.
	 */
	class DayPanel extends Panel {
		RecordSet rows;
		
		public DayPanel(RecordSet rows) {
			super();	
			this.rows = rows;
			this.setLayout(new DefaultLayout());
			
			CardContainer itemDayView = buildDayHeader();
			this.addComponent(itemDayView);
		}
		
		private CardContainer buildDayHeader() {
			
			// The first row supplies the card title; every row in the bucket shares this formatted
			// date label.
			Record rowDate = rows.records.get(0);
			Date eventDate = (Date) rowDate.getField("EVENTDATE").getValue();

			String labelDate = IwMobileApp.getInstance().formatDateTimeShort(eventDate); 

			
			CardContainer itemview = new CardContainer();

			Style containerViewStyle = itemview.getStyle();
			containerViewStyle.setAlignment((byte) 2);
			containerViewStyle.setPadding(1, 1, 1, 1);
			containerViewStyle.setHeight(255);
			containerViewStyle.setBorder(Border.createLine(1, Colors.BASE), true);
			itemview.setOpaque(false);

			/*
			 * Header
			 */
			Panel headerPanel = new Panel(BoxLayout.verticalLayout());

			headerPanel.getNormalStyle().setBackgroundType((byte) 2);
			headerPanel.getNormalStyle().setMargin(1, 1, 1, 1);
			
			SpanLabel headerLabel = new SpanLabel(labelDate);
			Style headerFrmLblStyle = headerLabel.getTextStyle();
			headerFrmLblStyle.setBorder(Font.createBorder(64,1, 16));
			headerFrmLblStyle.setForeground(ColorPalette.PRIMARY);					
			headerFrmLblStyle.setPadding(3, 3, 5, 5);
			headerPanel.addComponent(headerLabel);
			
			/*
			 *  Body
			 */
			Panel bodyPanel = new Panel(BoxLayout.verticalLayout());
			bodyPanel.getStyle().setSpacing(Border.createSeparator(1, Colors.BASE));
			
			RecordSet sortedRecordSet = ComponentFactory.sortRecords(rows);
			
			RecordSet rsTmp = new RecordSet();
			
			LinkedHashMap<String, RecordSet> groupedRecordSet = new LinkedHashMap<String, RecordSet>();
			
			// Rows with a non-null IDPRESCRIPSCHED are skipped, so only unscheduled rows reach the
			// body.
			for (Record r : sortedRecordSet.records) {
				
				Object objPresc = r.getField("IDPRESCRIPSCHED").getValue();
				
				if (objPresc != null) {
					continue;
				}
				
				rsTmp.add(r);
			}
			
			
			// If every row was skipped, the body stays empty and the card shows only the header.
			if (rsTmp.records.size() > 0) {
				
				groupedRecordSet.put("NONursingProcs", rsTmp);
				
				// The brace after this declaration opens a plain block that only scopes the label
				// and list variables.
				Panel vpanel3 = new Panel(BoxLayout.verticalLayout()); {
					SpanLabel sessionsToggleLbl = new SpanLabel(" ");
					Style sessionsToggleLblStyle = sessionsToggleLbl.getTextStyle();
					sessionsToggleLblStyle.setBorder(Font.createBorder(64, 1, 0));
					sessionsToggleLblStyle.setForeground(Colors.HIGHLIGHT);
					sessionsToggleLblStyle.setAlignment((byte) 2);
					sessionsToggleLblStyle.setPadding(2, 2, 1, 1);

					Panel vpnositemview = new Panel(BoxLayout.verticalLayout());
					vpnositemview.getStyle().setBackground(Colors.HIGHLIGHT);
					vpnositemview.addItem(sessionsToggleLbl);
					
					vpanel3.addItem(vpnositemview);

					// Reads back the set stored just above under "NONursingProcs".
					Object o = groupedRecordSet.get("NONursingProcs");
					rsTmp = (RecordSet) o;
					VariableListPanel vlist = new VariableListPanel(rsTmp); 
					vpanel3.addComponent(vlist);
				}

				bodyPanel.addComponent(vpanel3);
			}
			
			itemview.setOpaque(false);
			itemview.setSections(headerPanel, bodyPanel);
			
			// entriesByDate is the screen's field, so when fewer than three date groups are shown,
			// the body panel is also used as the card's footer.
			if (entriesByDate.size() < 3) {
			    itemview.setFooter(bodyPanel);
			}			

			return itemview;
		}
		
	}

	/**
	 * Grid with one row per record and two columns, filled in order: each record adds its alias
	 * label and then its value cell.
	 */
	class VariableListPanel extends Panel {
		
		private RecordSet rows;
		
		public VariableListPanel(RecordSet rows) {
			this.rows = rows;
			
			this.setLayout(new GridLayout(rows.records.size(), 2));
			buildRows();
		}
		
		private void buildRows() {
			
			for (Record rec : rows.records) {

				String sVariavel = rec.getField("ALIAS").getString();

				SelectableRow varHeader = createVariableLabel(sVariavel);
				
				SelectableRow varBody = createVariableRow(rec);
				addItem(varHeader).addItem(varBody);
			}
		}

	}
	
	/**
	 * Single alias cell with a one-unit line border on all four sides.
	 */
	private SelectableRow createVariableLabel(String sVariavel) {
		SelectableRow itemview = new SelectableRow();

		SpanLabel lLabel1 = new SpanLabel(sVariavel);

		Style varFrmLblStyle = lLabel1.getTextStyle();
		varFrmLblStyle.setBorder(Font.createBorder(64, 0, 0));
		varFrmLblStyle.setForeground(ColorPalette.PRIMARY);					
		lLabel1.getStyle().setAlignment((byte) 2);
		lLabel1.getStyle().setPadding(1, 1, 1, 1);

		itemview.addComponent("Center", lLabel1);

		Border sp1 = Border.createLine(1, Colors.BASE);
		itemview.getStyle().setSpacing(Border.createCompound(sp1, sp1, sp1, sp1));
		
		return itemview;
	}
	
	// Resolves the name of a constant and formats values through it.
	public class ConstantLabel {
		private Long constantId;
		private String constantName;
		
		/**
		 * Returns "" when idx is null or the constant name was not resolved; otherwise it looks up
		 * the value by name and index through CacheManager.
		 */
		public String format(Integer idx) {
			String result = "";
			if (idx != null && constantName != null) {
				result = CacheManager.getConstantValue(dataService, constantName, idx);
			}			
			return result;
		}
		
		/**
		 * Synchronously queries IfrConstant for the NAME of the given ID. An empty result or any
		 * exception leaves constantName null, so format then returns "".
		 */
		private ConstantLabel(Long constantId){
			this.constantId = constantId;
			constantName = null;
			
			RecordSet fields2 = ComponentFactory.fieldList("ID","NAME");

			DataField fid2 = new DataField("ID", "Long", this.constantId);
			
			Record rc2 = new Record();
			rc2.addField(fid2);
			
			
			RecordSet filter2 = new RecordSet();
			filter2.add(rc2);	
			
			try {

				RecordSet rs0 = ComponentFactory.queryRecords(dataService, "IfrConstant", fields2, filter2, "");


				if (rs0 != null && !rs0.records.isEmpty()) {
					Record rec = rs0.records.get(0);

					this.constantName = rec.getField("NAME").getString();
				}
				
			} catch (Exception ex) {
				this.constantName = null;
			}
		}
	}

	/**
	 * VARVALUE, MINALERT and MAXALERT must be Double or null. IDCLINICVARREGIST is read as text
	 * and parsed, so a non-numeric value throws NumberFormatException. The parsed id becomes the
	 * row key.
	 */
	private SelectableRow createVariableRow(Record rec) {

		Double varValue = (Double) rec.getField("VARVALUE").getValue();
		Double varMinAlert = (Double) rec.getField("MINALERT").getValue();
		Double varMaxAlert = (Double) rec.getField("MAXALERT").getValue();

		String varStr = null;

		if (varValue != null) {
			varStr = varValue.toString();
		}

		int labelColor = computeAlertColor(varValue, varMinAlert, varMaxAlert);
		
		Long recordId = Long.parseLong(rec.getField("IDCLINICVARREGIST").getString());

		SelectableRow itemview = new SelectableRow();		
		itemview.setKey(recordId.toString());

		String varValLbl = varStr;
		if (varStr != null) {
			// Only rows with a value and an IDConstant are translated; other values show
			// Double.toString text, for example "37.5".
			Long idConstant = (Long) rec.getField("IDConstant").getValue();
			if (idConstant != null) {
				// The text is parsed back and truncated toward zero before the lookup, so 2.7
				// looks up index 2.
				double doubleVal = Double.parseDouble(varStr);
				ConstantLabel constantLabel;
				// A new ConstantLabel is built for each coded row, so each one runs its own
				// IfrConstant query.
				constantLabel = new ConstantLabel(idConstant);
				varValLbl = constantLabel.format(new Integer(new Double(doubleVal).intValue()));
			}
		}

		SpanLabel varLbl = new SpanLabel(varValLbl);
		
		Style varFrmLblStyle = varLbl.getTextStyle();
		varFrmLblStyle.setBorder(Font.createBorder(64, 0, 0));
		varFrmLblStyle.setForeground(labelColor);


		varLbl.getTextStyle().setFontSize(4);
		itemview.addComponent("Center", varLbl);


      Border sp1 = Border.createLine(1, Colors.BASE);
      itemview.getStyle().setSpacing(Border.createCompound(sp1, sp1, sp1, sp1));

		return itemview;

	}

	/**
	 * Builds "Novo", which opens the editor and is enabled only when editable is true. Its icon is
	 * set twice; the later setIcon call replaces the first icon with one built from the button
	 * font and the same glyph.
	 */
	private Button2 createNewButton() {
		Style s3 = StyleFactory.getInstance().getStyle("Button");
		s3.setBackground(ColorPalette.PRIMARY);
		s3.setForeground(ColorPalette.PRIMARY);
		s3.setFontSize(4);
		Icon iter = IconFactory.createIcon('\ue89c', s3).setSize(100);
		Button2 btn3 = new Button2("Novo", iter);
		btn3.setIconPosition(2);
		Style formButtonStyle = btn3.getNormalStyle();
		formButtonStyle.setBorder(Font.createBorder(64, 0, 8));
		formButtonStyle.setForeground(ColorPalette.PRIMARY);
		formButtonStyle.setBackground(Colors.BASE);
		Style formButtonPressedStyle = btn3.getPressedStyle();
		formButtonPressedStyle.setBorder(Font.createBorder(64, 0, 8));
		formButtonPressedStyle.setForeground(Colors.BASE);
		formButtonPressedStyle.setBackground(Colors.BASE);
		Style formButtonRollOverStyle = btn3.getRolloverStyle();
		formButtonRollOverStyle.setBorder(Font.createBorder(64, 0, 8));
		formButtonRollOverStyle.setForeground(Colors.BASE);
		formButtonRollOverStyle.setBackground(Colors.BASE);
		btn3.getStyle().setFontSize(4);
		btn3.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openEditor();
			}
		});
		btn3.setEnabled(editable);
		btn3.setIcon(ComponentFactory.withIcon(btn3.getFont(), '\ue89c'));
		return btn3;
	}

	/**
	 * Returns -1 until the user has come back once from ChecklistEditor.
	 */
	public int getSelectedIndex() {
		return selectedIndex;
	}

}
