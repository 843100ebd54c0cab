/*
 * Shows one vaccine's card: a header with the vaccine and the next programmed dose, a scrollable
 * list with one bordered row per dose of the shared vaccination record, and a back button at the
 * bottom. The constructor builds the back button, then the layout (the header also sets
 * doseCount), then fills the dose rows, and each step needs the one before it. Edit and delete
 * buttons in applied rows are mapped to their dose number in doseReferenceMap, which the two
 * commands read back from the event source. Edits are saved and copied into the record before the
 * rows are rebuilt, while undoing a dose saves, sets the changed flag reported by isChanged, and
 * fires the current screen's back command.
 */
package app.activity;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceException;
import api.Session2;
import app.admission.StatusPanel;
import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import events.ActionEvent;
import events.ActionListener;
import graphics.Colors;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import layouts.BorderLayout;
import layouts.FlowLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.Border;
import styles.Style;
import styles.RoundRectBorder;
import styles.StyleFactory;
import ui.Action;
import ui.Application;
import ui.Stroke;
import ui.Font;
import ui.Button2;
import ui.Component;
import ui.Icon;
import ui.IconFactory;
import widgets.SpanLabel;
import ui.Panel;
import ui.Screen;

public class VaccineCardPanel extends StatusPanel {
	
	/**
	 * Built before buildLayout runs, because buildLayout places this button in the bottom bar.
	 */
	private Button2 backButton;

	/**
	 * Used by both save paths, the edit form's and the dose undo.
	 */
	Session2 session;
	private final String vaccineTitle;
	/**
	 * Shared record with the per-dose fields REALIZEDDATEn, IDPRODUCERn, PRODUCERIDn,
	 * VALIDITYDATEn and VACCINATIONPLACEn for n from 1 to 6; edits are copied back into it so the
	 * rebuilt rows show them.
	 */
	private final Record vaccinationRecord;
	
	private Panel headerPanel;
	private Panel dosePanel;
	
	/**
	 * Starts at 1 but createHeaderPanel replaces it with DOSENUMBER; it picks the dose panel
	 * layout, how many rows are shown and the single-dose label.
	 */
	private int doseCount = 1;
	/**
	 * Set only after a dose undo has been saved, so the caller can learn from isChanged that the
	 * data should be reloaded.
	 */
	private boolean changed = false;
	
	private final String editLabel = "Editar";
	private final String deleteLabel = "Excluir";

	public VaccineCardPanel(final Session2 session, String title, final String vaccineTitle, final Record vaccinationRecord){
		super.setTitle(title);
		
		this.session = session;
		this.vaccineTitle = vaccineTitle;
		this.vaccinationRecord = vaccinationRecord;
		
		// setScrollableY(false) keeps the screen itself fixed, so only the dose panel, made
		// scrollable in buildLayout, scrolls.
		IwMobileApp.getInstance().showDebugMenu(this, 1);
		setScrollableY(false);
		
		initBackButton();
		
		buildLayout();
		
		// Runs after buildLayout because reloadDoses fills dosePanel, which buildLayout creates;
		// doseReferenceMap is a field initializer, so it already exists here.
		reload();
	}
	
	/**
	 * Any failure while building the rows is shown as an error dialog with the exception's
	 * message, so the constructor never throws from here.
	 */
	private void reload() {
		try {
			reloadDoses();
		} catch(Exception error) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, error.getMessage());
		}
	}

	private void initBackButton() {
		backButton = createBackButton();
	}

	/**
	 * Clears the button-to-dose map before rows are rebuilt, so buttons from old rows leave no
	 * stale entries behind.
	 */
	private void reloadDoses() throws Exception {
		dosePanel.removeAll();
		dosePanel.revalidate();
		
		doseReferenceMap.clear();
		addDoseRows();
	}
	
	/**
	 * The current screen is read before the form is shown, so the back action can return to this
	 * card with showBack after the form has replaced it.
	 */
	private void openEditDialog(String title, final int doseNumber) throws Exception {
		final Screen screen = Application.getInstance().getCurrent();
		
		final VaccinationForm form = new VaccinationForm(this.session, title, this.vaccineTitle, vaccinationRecord, doseNumber);
		
		// O comando de voltar do formulário grava a edição e retorna para esta tela
		final String backTitle = translate("TT_Back");

		// Both outcomes return to this card: a cancelled form goes straight back, a saved one
		// first stores the change and rebuilds the rows.
		form.setBackCommand(new Action(backTitle){

			@Override
			public void actionPerformed(ActionEvent e) {
				// -1 indica que o formulário foi cancelado
				if(form.getResult() != -1) {
					try {
						// Saves the form's record set with CAPVACCINECARD; a ServiceException is
						// reported with the text ComponentFactory gives for its code, any other
						// failure with its message, and in both cases the form stays open.
						final RecordSet rs = form.buildRecordSet();
						
						ComponentFactory.save(session, "CAPVACCINECARD", rs);
						
						// Copies the lot, producer, validity date and place of this dose from the
						// first saved record into the shared record, so reloadDoses draws the new
						// values without fetching them again.
						vaccinationRecord.getField("IDPRODUCER"+doseNumber).setValue(rs.records.get(0).getField("IDPRODUCER"+doseNumber).getValue());
						vaccinationRecord.getField("PRODUCERID"+doseNumber).setValue(rs.records.get(0).getField("PRODUCERID"+doseNumber).getValue());
						vaccinationRecord.getField("VALIDITYDATE"+doseNumber).setValue(rs.records.get(0).getField("VALIDITYDATE"+doseNumber).getValue());
						vaccinationRecord.getField("VACCINATIONPLACE"+doseNumber).setValue(rs.records.get(0).getField("VACCINATIONPLACE"+doseNumber).getValue());

						MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação concluída");
						
						reloadDoses();

						screen.showBack();
					}catch (ServiceException serviceError) {
						MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro ao efetuar a operação.\n\n("+ComponentFactory.describeError(serviceError.getCode())+")");
					} catch (Exception error) {
						MessageBox.show(MessageType.ERROR, DialogOptions.OK, error.getMessage());
					}
				} else {
					screen.showBack();
				}
			}
		});

		form.show();
		
	}

	/**
	 * Row 1 is always added and rows 2 to 6 only while doseCount is larger than the row before, so
	 * DOSENUMBER 3 gives rows 1 to 3 and a value above 6 still gives six rows.
	 */
	private void addDoseRows() throws Exception {
		dosePanel.removeAll();
		dosePanel.revalidate();
		
		Date date1 = (Date)vaccinationRecord.getField("REALIZEDDATE1").getValue();
		Date date2 = (Date)vaccinationRecord.getField("REALIZEDDATE2").getValue();
		Date date3 = (Date)vaccinationRecord.getField("REALIZEDDATE3").getValue();
		Date date4 = (Date)vaccinationRecord.getField("REALIZEDDATE4").getValue();
		Date date5 = (Date)vaccinationRecord.getField("REALIZEDDATE5").getValue();
		Date date6 = (Date)vaccinationRecord.getField("REALIZEDDATE6").getValue();
		
		// A row's delete button is allowed only if that dose has a date and no later dose has one;
		// with dates for doses 1 and 2 only dose 2 can be undone, so doses are always undone from
		// the last one back.
		boolean removable1 = false;
		boolean removable2 = false;
		boolean removable3 = false;
		boolean removable4 = false;
		boolean removable5 = false;
		boolean removable6 = false;
		
		{
			//Somente se a última dose aplicada for a primeira, libera o estorno.
			removable1 = ( date1 != null && date2 == null && date3 == null && date4 == null && date5 == null && date6 == null );
			
			// The first row is the only one that may be labelled as a single dose, and only when
			// doseCount is 1.
			dosePanel.add(createDosePanel(doseCount == 1, 1, removable1));
		}
		
		if (doseCount > 1) {
			
			//Somente se a última dose aplicada for a segunda, libera o estorno.
			removable2 = ( date2 != null && date3 == null && date4 == null && date5 == null && date6 == null );

			dosePanel.add(createDosePanel(false, 2, removable2));
		}
		
		if (doseCount > 2) {
			
			//Somente se a última dose aplicada for a terceira, libera o estorno.
			removable3 = ( date3 != null && date4 == null && date5 == null && date6 == null );

			dosePanel.add(createDosePanel(false, 3, removable3));
		}
		
		if (doseCount > 3) {
			
			//Somente se a última dose aplicada for a quarta, libera o estorno.
			removable4 = ( date4 != null && date5 == null && date6 == null );
			
			dosePanel.add(createDosePanel(false, 4, removable4));
		}
		
		if (doseCount > 4) {
			
			//Somente se a última dose aplicada for a quinta, libera o estorno.
			removable5 = ( date5 != null && date6 == null );
			
			dosePanel.add(createDosePanel(false, 5, removable5));
		}
		
		if (doseCount > 5) {

			//Somente se a última dose aplicada for a sexta, libera o estorno.
			removable6 = ( date6 != null );
			
			dosePanel.add(createDosePanel(false, 6, removable6));
		}
	}

	/**
	 * The back button copies the shared Button style and adds its own pressed and disabled looks.
	 */
	private Button2 createBackButton() {
		Style ss = StyleFactory.getInstance().getComponentStyle("Button");
		ss.setForegroundColor(ColorPalette.colorForestGreen);
		ss.setBackgroundColor(ColorPalette.colorForestGreen);
		ss.setAlignment(4);

		// Criar um ícone para o Button
		Icon icon = IconFactory.createIcon((char) 0xe5c4, ss).scale(100);
		Button2 btn = new Button2("Voltar", icon);

		btn.getStyle().setAlignment(4);
		btn.setTextPosition(2);
		
		Style style = btn.getPressedStyle();
		style.setFont(Font.createFont(64, 0, 8));
		style.setBackgroundColor(ColorPalette.colorForestGreen);
		style.setForegroundColor(Colors.white);
		
		style = btn.getDisabledStyle();
		style.setFont(Font.createFont(64, 0, 8));
		style.setBackgroundColor(Colors.lightGray);
		style.setForegroundColor(Colors.lightGray);
				
		btn.getStyle().setPaddingUnit((byte) 2);
		btn.getStyle().setPadding(0,0,0,1);
		btn.getStyle().setAlignment(4);
		
		// Ação
		btn.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent event) {
				Application.getInstance().getCurrent().getBackCommand().actionPerformed(null);			
			}
			
		});
		
		return btn;
	}

	/**
	 * Returns null when the dose has no date or when the vaccine has a single dose, with a missing
	 * DOSENUMBER counted as 1; a missing period also gives null.
	 */
	private Date computeNextDate(Date realizedValue, int doseNumber) {
		
		if (realizedValue == null) {
			return null;
		}
		
		Integer d = (Integer)vaccinationRecord.getField("DOSENUMBER").getValue();
		
		if((d == null ? 1 : d.intValue()) == 1){
			return null;
		}
		
		// Dose number n reads the period of the following dose, PERIOD(n+1), and a dose number
		// below 1 reads PERIOD2. Example: computeNextDate(date, 3) with PERIOD4 = 30 returns the
		// date 30 days later.
		int doseNumber2 = doseNumber>1?doseNumber:1;
		
		String period = "PERIOD"+(doseNumber2+1); // "PERIODn"
		
		Integer n = (Integer)vaccinationRecord.getField(period).getValue();
		
		if (n == null) {
			return null;
		}

		// Adds the period as calendar days, so month and year rollover is handled: 30 January plus
		// 30 days gives 1 March in a non-leap year.
		Calendar rd = ComponentFactory.toCalendar(realizedValue);
		rd.add(Calendar.DATE, n);
		
		return ComponentFactory.toDate(rd);
	}

	/**
	 * Builds one bordered row for dose n: a title, then for an applied dose its date, lot and
	 * producer, its place if set, and Edit and, when printDeleteButton is true, Delete buttons.
	 */
	private Panel createDosePanel(boolean firstDose, int n, boolean printDeleteButton) {
		Panel doseRow2 = new Panel(new layouts.BorderLayout());
		{

			Style style = doseRow2.getStyle();
			style.setBorder(RoundRectBorder.create().cornerRadius(0).shadowSpread(10).stroke(new Stroke(2.0F, 2, 0, 1.0F)));
			
			style.setPaddingUnit((byte) 2);
			style.setPadding(1,1,1,1);
			style.setElevation(30);

			Panel doseRow = new Panel(BoxLayout.vertical());

			// Verificar se a dose foi aplicada, verificando se existe data
			Date strRealizedValue = (Date)vaccinationRecord.getField("REALIZEDDATE"+n).getValue();

			if(strRealizedValue == null){
				style.setForegroundColor(Colors.gray);
				style.setBackgroundColor(Colors.gray);			
			}else{
				style.setForegroundColor(ColorPalette.colorSteelBlue);
				style.setBackgroundColor(ColorPalette.colorTeal);
			}

			// Criar um label para a dose
			SpanLabel lblDose;

			// Example: DOSENUMBER 1 shows "Dose Única", while DOSENUMBER 3 shows "1ª Dose", "2ª
			// Dose" and "3ª Dose".
			if (firstDose && n == 1) {
				lblDose = new SpanLabel("Dose Única");

			} else {
				lblDose = new SpanLabel(n+"ª Dose");
			}
			
			lblDose.getStyle().setPaddingUnit((byte) 2);
			lblDose.getStyle().setPadding(1,0,1,1);
			lblDose.getTextStyle().setFont(Font.createFont(64, 1, 16));
			lblDose.getTextStyle().setBackgroundColor(ColorPalette.colorForestGreen);
			lblDose.getTextStyle().setForegroundColor(Colors.white);
			lblDose.getTextStyle().setAlignment(4);
			
			doseRow.add(lblDose);
			
			// Incluir colunas com (Data de realização, lote, fabricante, local de vacinação, Botão alterar, estornar. Se necessário)
			SpanLabel lblTxtDateRealizedValue = null;
			SpanLabel lblRealizedValue = null;
			SpanLabel lblVaccinationPlace = null;
			Button2 btnEditarVaccinationRecordPanel = null;
			Button2 btnExcluirVaccinationRecord = null;
			
			if(strRealizedValue != null){	
			
				lblTxtDateRealizedValue = new SpanLabel("Realizada em");

				lblTxtDateRealizedValue.getStyle().setPaddingUnit((byte) 2);
				lblTxtDateRealizedValue.getStyle().setPadding(1,0,1,1);
				lblTxtDateRealizedValue.getTextStyle().setFont(Font.createFont(64, 1, 8));
				lblTxtDateRealizedValue.getTextStyle().setBackgroundColor(Colors.gray);
				lblTxtDateRealizedValue.getTextStyle().setForegroundColor(Colors.white);

				String sDateRealized = IwMobileApp.getInstance().formatDate(strRealizedValue);

				lblRealizedValue = new SpanLabel(sDateRealized);
				lblRealizedValue.getStyle().setPaddingUnit((byte) 2);
				lblRealizedValue.getStyle().setPadding(0,0,1,1);
				lblRealizedValue.getTextStyle().setFont(Font.createFont(64, 1, 0));
				lblRealizedValue.getTextStyle().setBackgroundColor(ColorPalette.colorForestGreen);
				lblRealizedValue.getTextStyle().setForegroundColor(Colors.white);

				Panel doseRowRealizedValue = new Panel(BoxLayout.horizontal());
				doseRowRealizedValue.add(lblTxtDateRealizedValue).add(lblRealizedValue);

				doseRow.add(doseRowRealizedValue);
				
				lblTxtDateRealizedValue = new SpanLabel("Lote / Fabricante");

				lblTxtDateRealizedValue.getStyle().setPaddingUnit((byte) 2);
				lblTxtDateRealizedValue.getStyle().setPadding(1,0,1,1);
				lblTxtDateRealizedValue.getTextStyle().setFont(Font.createFont(64, 1, 8));
				lblTxtDateRealizedValue.getTextStyle().setBackgroundColor(Colors.gray);
				lblTxtDateRealizedValue.getTextStyle().setForegroundColor(Colors.white);

				// Null parts are dropped: producer "X" with lot "L" gives "X /" and "L" on the
				// next line, and a null producer gives just the lot.
				String lote = (String)vaccinationRecord.getField("IDPRODUCER"+n).getString();
				String fabricante = (String)vaccinationRecord.getField("PRODUCERID"+n).getString();
				String name = (fabricante!=null?fabricante+" /\n":"")+(lote!=null?lote:"");			
				
				lblRealizedValue = new SpanLabel(name);
				lblRealizedValue.getStyle().setPaddingUnit((byte) 2);
				lblRealizedValue.getStyle().setPadding(0,0,1,1);
				lblRealizedValue.getTextStyle().setFont(Font.createFont(64, 1, 0));
				lblRealizedValue.getTextStyle().setBackgroundColor(ColorPalette.colorForestGreen);
				lblRealizedValue.getTextStyle().setForegroundColor(Colors.white);

				doseRowRealizedValue = new Panel(BoxLayout.horizontal());
				doseRowRealizedValue.add(lblTxtDateRealizedValue).add(lblRealizedValue);

				doseRow.add(doseRowRealizedValue);
				
				String vaccinationPlace = (String)vaccinationRecord.getField("VACCINATIONPLACE"+n).getString();
				
				// Empty places get no label, so the bottom panel then holds only the buttons.
				if(vaccinationPlace!=null && vaccinationPlace.isEmpty()==false){
					lblVaccinationPlace = new SpanLabel(vaccinationPlace);
					lblVaccinationPlace.getStyle().setPaddingUnit((byte) 2);
					lblVaccinationPlace.getStyle().setPadding(2,0,1,1);
					lblVaccinationPlace.getTextStyle().setFont(Font.createFont(64, 1, 8));
					lblVaccinationPlace.getTextStyle().setBackgroundColor(ColorPalette.colorNavy);
					lblVaccinationPlace.getTextStyle().setForegroundColor(Colors.white);
				}
				
				// Colocar a del e editar dentro da mesma célula
				btnEditarVaccinationRecordPanel = new Button2(editLabel);
				
				btnEditarVaccinationRecordPanel.getStyle().setPaddingUnit((byte) 2);
				btnEditarVaccinationRecordPanel.getStyle().setPadding(2,1,2,2);
				btnEditarVaccinationRecordPanel.getStyle().setFont(Font.createFont(64, 1, 8));
				btnEditarVaccinationRecordPanel.getStyle().setBackgroundColor(ColorPalette.colorForestGreen);
				btnEditarVaccinationRecordPanel.getStyle().setForegroundColor(Colors.white);
				btnEditarVaccinationRecordPanel.getStyle().setTextStyle(1);
				
				// Both buttons forward to shared commands, which find the dose number by looking
				// the clicked button up in doseReferenceMap.
				btnEditarVaccinationRecordPanel.addClickListener(event -> editCommand.actionPerformed(event));			
				
				btnExcluirVaccinationRecord = new Button2(deleteLabel);
				
				btnExcluirVaccinationRecord.getStyle().setPaddingUnit((byte) 2);
				btnExcluirVaccinationRecord.getStyle().setPadding(2,1,2,2);
				btnExcluirVaccinationRecord.getStyle().setFont(Font.createFont(64, 1, 8));
				btnExcluirVaccinationRecord.getStyle().setBackgroundColor(ColorPalette.colorForestGreen);
				btnExcluirVaccinationRecord.getStyle().setForegroundColor(Colors.white);
				btnExcluirVaccinationRecord.getStyle().setTextStyle(1);
				
				btnExcluirVaccinationRecord.addClickListener(event -> deleteCommand.actionPerformed(event));
			}
			
			doseRow2.add("Center", doseRow);
			
			//verifica se a linha possui data realização
			if(strRealizedValue != null){
				Panel botoes = new Panel(BoxLayout.buttonRow());
				
				botoes.add(btnEditarVaccinationRecordPanel);
				// Registers the button so the edit and delete commands can map the event source
				// back to dose n; reloadDoses clears these entries before rows are rebuilt.
				doseReferenceMap.put(btnEditarVaccinationRecordPanel, n);

				//se a dose for a última, então tem o botão excluir, para estornar a dose
				if(printDeleteButton){
					botoes.add(btnExcluirVaccinationRecord);
					doseReferenceMap.put(btnExcluirVaccinationRecord, n);
				}		
				
				Panel panelSouth = new Panel(BoxLayout.vertical());

				if(lblVaccinationPlace != null){
					panelSouth.add(lblVaccinationPlace);
				}
				
				panelSouth.add(botoes);
				doseRow2.add("South", panelSouth);
			}else{
				// se não possuir data de realização, posiciona a label do local de vacinação (se houver)
				if(lblVaccinationPlace!=null){
					doseRow2.add("South", lblVaccinationPlace);
				}
			}			
		}
		
		return doseRow2;
	}
	
	/**
	 * Keys are the Edit and Delete buttons of the current rows, values their dose numbers as
	 * Integer.
	 */
	private HashMap doseReferenceMap = new HashMap();
	
	/**
	 * Undoes the clicked dose after a yes/no confirmation by saving one update record keyed by ID
	 * that clears the dose's fields and resets the next programmed date.
	 */
	Action deleteCommand = new Action("deleteCmd_EditItem"){

		@Override
		public void actionPerformed(ActionEvent event) {
			try {
				// Recuperar o item
				Component component = (Component)event.getSource();

				// Verifica o identificador da dose
				int doseNumber = (Integer)doseReferenceMap.get(component);

				boolean status = MessageBox.show(MessageType.CONFIRMATION, DialogOptions.YES_NO, "Você está estornando o registro da vacina, deseja continuar?");

				if(status){
					// Atualizar data de próxima vacina
					Record r = new Record();
					// _NEWROW 0 and _KEYNAME ID make the save act on the existing row whose ID
					// matches this record.
					DataField df = new DataField("_NEWROW", "Integer", 0);
					r.add(df);
					df = new DataField("_KEYNAME", "String", "ID");
					r.add(df);
					df = new DataField("ID", "Long", vaccinationRecord.getField("ID").getValue());
					r.add(df);
					// Undoing dose 1 brings back PROGRAMMEDDATE1; for a later dose the next date
					// is computed from the previous dose. Example: undoing dose 3 takes
					// REALIZEDDATE2 and computeNextDate with 2, which reads PERIOD3.
					if(doseNumber==1){
						df = new DataField("NEXTPROGRAMMEDDATE", "Date", (java.util.Date)vaccinationRecord.getField("PROGRAMMEDDATE1").getValue());
					}else{
						java.util.Date vd = (Date)vaccinationRecord.getField("REALIZEDDATE"+(doseNumber-1)).getValue();
						df = new DataField("NEXTPROGRAMMEDDATE", "Date", computeNextDate(vd, (doseNumber-1)));
					}
					r.add(df);

					// Clears the undone dose's lot, producer, validity, place and date, plus
					// LASTNOTIFIEDDATE and WRITEOFFDATE of the record.
					df = new DataField("IDPRODUCER"+doseNumber, "String", null);
					r.add(df);
					df = new DataField("PRODUCERID"+doseNumber, "String", null);
					r.add(df);
					df = new DataField("VALIDITYDATE"+doseNumber, "Date", null);
					r.add(df);
					df = new DataField("VACCINATIONPLACE"+doseNumber, "String", null);
					r.add(df);
					df = new DataField("LASTNOTIFIEDDATE", "Date", null);
					r.add(df);
					df = new DataField("WRITEOFFDATE", "Date", null);
					r.add(df);
					df = new DataField("REALIZEDDATE"+doseNumber, "Date", null);
					r.add(df);
					// _SETNULL is sent with the fields above as the code gives it.
					df = new DataField("_SETNULL", "String", "|4|5|6|7|8|9|10|");
					r.add(df);

					RecordSet rs = new RecordSet();
					rs.add(r);
					
					ComponentFactory.save(session, "CAPVACCINECARD", rs);

					MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação concluída");
					
					// The screen is left instead of rebuilt; changed tells the caller that the
					// record on the server now differs from the one it passed in.
					changed = true;
					Application.getInstance().getCurrent().getBackCommand().actionPerformed(null);
				}
			}catch (Exception error) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao excluir registro de vacinação.\n["+error.getMessage()+"]");
			}
		}
		
	};
	
	/**
	 * Opens the edit form for the clicked button's dose; any failure is shown as an error dialog.
	 */
	Action editCommand = new Action("editCmd_EditItem"){

		@Override
		public void actionPerformed(ActionEvent event) {
			try {
				// Recuperar o item
				Component component = (Component)event.getSource();

				// Verifica o identificador da dose
				int doseNumber = (Integer)doseReferenceMap.get(component);

				openEditDialog("Editar Vacinação", doseNumber);
			}catch (Exception error) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Falha ao editar registro de vacinação.\n["+error.getMessage()+"]");
			}
		}
		
	};
	
	/**
	 * Gives the number shown as the next dose, starting at 2 when dose 1 has a date and 1
	 * otherwise, then adding one each for doses 2 to 5 that have a date.
	 */
	private int countAppliedDoses() {
		int result = 0;
		Record r = this.vaccinationRecord;
		
		Date rd1 = (Date)r.getField("REALIZEDDATE1").getValue();
		Date rd2 = (Date)r.getField("REALIZEDDATE2").getValue();
		Date rd3 = (Date)r.getField("REALIZEDDATE3").getValue();
		Date rd4 = (Date)r.getField("REALIZEDDATE4").getValue();
		Date rd5 = (Date)r.getField("REALIZEDDATE5").getValue();
		Date rd6 = (Date)r.getField("REALIZEDDATE6").getValue();
		
		// Example: dates for doses 1 and 2 give 3, and no dates at all give 1.
		if (rd1 != null) {
			result = 2;
		} else {
			result = 1;
		}
		
		if (rd2 != null) {
			result++;
		}
		if (rd3 != null) {
			result++;
		}
		if (rd4 != null) {
			result++;
		}
		// A date for dose 6 sets the result to 0, whatever the earlier doses hold.
		if (rd6 != null) {
			result = 0;
		} else if (rd5 != null) {
			result++;
		}
		
		return result;
	}
	
	/**
	 * Builds the header and, as a side effect, stores DOSENUMBER in doseCount, which buildLayout
	 * reads right after this returns.
	 */
	private Panel createHeaderPanel() {
		
		Panel container = new Panel(BoxLayout.vertical());
		
		doseCount = (Integer) vaccinationRecord.getField("DOSENUMBER").getValue();
		
		Long idVaccine = (Long)vaccinationRecord.getField("IDVACCINE").getValue();
		String vaccineName = (String)vaccinationRecord.getField("VACCINENAME").getString();
		
		Date nextDatePrevision = (Date)vaccinationRecord.getField("NEXTPROGRAMMEDDATE").getValue();
		
		String sPrevisionNextDose = "";
		
		// Without a next programmed date the string stays empty and the next-dose line below is
		// left out.
		if (nextDatePrevision!=null) {
			
			sPrevisionNextDose = IwMobileApp.getInstance().formatShortDate(nextDatePrevision);
		}
		
		SpanLabel lblTitle = new SpanLabel(vaccineTitle);
		lblTitle.getStyle().setPaddingUnit((byte) 2);
		lblTitle.getStyle().setPadding(1,2,1,1);
		lblTitle.getTextStyle().setFont(Font.createFont(64, 0, 8));
		lblTitle.getTextStyle().setBackgroundColor(ColorPalette.colorForestGreen);//Cor - Verde
		lblTitle.getTextStyle().setForegroundColor(Colors.white);
		lblTitle.getTextStyle().setAlignment(2);
		container.add(lblTitle);
		
		lblTitle = new SpanLabel(vaccineName);
		lblTitle.getStyle().setPaddingUnit((byte) 2);
		lblTitle.getStyle().setPadding(1,0,1,1);
		lblTitle.getTextStyle().setFont(Font.createFont(64, 1, 16));
		lblTitle.getTextStyle().setBackgroundColor(ColorPalette.colorNavy);
		lblTitle.getTextStyle().setForegroundColor(Colors.white);
		lblTitle.getTextStyle().setAlignment(4);
		container.add(lblTitle);
		
		container.add(ComponentFactory.createSeparator());
		
		if(sPrevisionNextDose.isEmpty() == false){
			
			int nDoseNext = countAppliedDoses();
			
			SpanLabel lblTxtNextDose = new SpanLabel("Próx dose ("+nDoseNext+"ª): ");
			lblTxtNextDose.getStyle().setPaddingUnit((byte) 2);
			lblTxtNextDose.getStyle().setPadding(1,0,1,0);
			lblTxtNextDose.getTextStyle().setFont(Font.createFont(64, 1, 0));
			lblTxtNextDose.getTextStyle().setBackgroundColor(ColorPalette.colorForestGreen);
			lblTxtNextDose.getTextStyle().setForegroundColor(Colors.white);
					
			SpanLabel lblNextDose = new SpanLabel(sPrevisionNextDose);
			lblNextDose.getStyle().setPaddingUnit((byte) 2);
			lblNextDose.getStyle().setPadding(1,0,0,1);
			lblNextDose.getTextStyle().setFont(Font.createFont(64, 1, 0));
			
			// Both dates go through toDayCalendar before the comparison, so the next dose turns
			// red only when today is later than it; equal values stay green.
			Date dToday = new Date();
			Calendar cal1 = ComponentFactory.toDayCalendar(dToday);
			Calendar cal2 = ComponentFactory.toDayCalendar(nextDatePrevision);
			
			long nTime1 = cal1.getTime().getTime();
			long nTime2 = cal2.getTime().getTime();
			
			if(nTime1>nTime2){
				lblNextDose.getTextStyle().setBackgroundColor(ColorPalette.colorRed);//fundo
				lblNextDose.getTextStyle().setForegroundColor(Colors.white);//caractere
			}else{
				lblNextDose.getTextStyle().setBackgroundColor(ColorPalette.colorForestGreen);//cor com fundo verde
				lblNextDose.getTextStyle().setForegroundColor(Colors.white);
			}
			
			// A local panel for this line only; it does not touch the dosePanel field holding the
			// dose rows.
			Panel dosePanel = new Panel(BoxLayout.inlineRow());
			dosePanel.add(lblTxtNextDose).add(lblNextDose);
			
			container.add(dosePanel);
		}
		
		return container;
	}

	/**
	 * Must run after initBackButton, since it places backButton, and before reload, since it
	 * creates dosePanel; the header is built first because it sets doseCount.
	 */
	private void buildLayout() {
		headerPanel = createHeaderPanel();

		// A single-dose vaccine gets a vertical list, any other a three by two grid, room for the
		// six dose rows.
		if (doseCount == 1) {
			dosePanel = new Panel(BoxLayout.vertical());			
		} else {
			dosePanel = new Panel(new GridLayout(3,2));
		}
		
		dosePanel.setScrollableY(true);
		dosePanel.setScrollableX(false);
		dosePanel.setScrollVisible(true);
		
		// The compound border draws only a top line, separating the back button bar from the dose
		// rows.
		Border rowSpace = Border.createLine(2, Colors.lightGray);
		Border colSpace = Border.createEmpty();
		
		Panel containerTit = new Panel(new BorderLayout());
		containerTit.getStyle().setBorder(Border.createCompound(rowSpace, colSpace, colSpace, colSpace));
		containerTit.getStyle().setPaddingUnit((byte) 2);
		containerTit.getStyle().setPadding(1,0,0,0);
		
		// Colocar um panel que simule uma linha com vários componentes
		Panel btnPanel = new Panel(new FlowLayout(4));
		
		btnPanel.getStyle().setPaddingUnit((byte) 2);
		btnPanel.getStyle().setPadding(1,1,0,0);
		
		btnPanel.addComponent(backButton);
		
		containerTit.addComponent("Center", btnPanel);
		
		this.setLayout(new BorderLayout());
		this.addComponent("North", headerPanel);
		this.addComponent("Center", dosePanel);
		this.addComponent("South", containerTit);
	}
	
	/**
	 * True only after a dose undo has been saved in this screen; edits saved through the form do
	 * not set it.
	 */
	public boolean isChanged() {
		return changed;
	}

}
