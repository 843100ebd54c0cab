/*
 * Shows group activities as a scrollable list of selectable cards above a button bar, and lets the
 * user create, edit, finish, reverse finishing, inspect, filter and open participants. The
 * constructor builds the buttons and layout, then loadActivities fetches rows asynchronously
 * through the session, and its callback hands them to showResults. showResults wraps each card
 * from buildRows in a SelectableRow and stores the row-to-Record link in recordByItem. The edit,
 * details, participants, finish and reverse actions all resolve the chosen card through
 * getSelectedActivity, so they depend on a completed load. Saves go synchronously through
 * ComponentFactory.save with records that carry _NEWROW, _KEYNAME and optional _SETNULL control
 * fields, and each successful save reloads the list.
 */
package app.activity;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceCallback;
import api.ServiceError;
import api.ServiceException;
import api.Session2;
import app.admission.StatusPanel;
import app.model.CacheManager;
import app.model.ComponentFactory;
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
import ui.Button;
import ui.ButtonGroup;
import ui.Component;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import ui.Screen;
import widgets.GifPanel;
import widgets.SpanLabel;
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
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * As a StatusPanel, the screen itself is the container: the list goes in the center and the
 * bordered button bar in the south.
 */
public class GroupActivityScreen extends StatusPanel {

	/**
	 * Outer card panels from the latest buildRows call, one per result row and in row order. Each
	 * holds the summary panel at child 0 and the detail panel at child 1, and showResults appends
	 * the toggle wrapper after them.
	 */
	Panel itemPanels[];
	/**
	 * Entries are inserted in result order, and loadActivities clears the map before each fetch,
	 * so lookups only find rows of the list currently on screen.
	 */
	private LinkedHashMap recordByItem = new LinkedHashMap<>(); // key: linha selecionável da atividade, value: Record daquela atividade
	
	private Action backAction;
	/**
	 * Vertical scrolling container for the cards, which also holds the loading animation while a
	 * fetch is pending.
	 */
	Panel activityList;
	/**
	 * Grid of five cells whose third and fifth cells loadActivities swaps between edit/finish and
	 * details/reverse, following the status filter.
	 */
	private Panel buttonBar;
	/**
	 * Whole reply map of the last fetch; the failure callback sets it to null.
	 */
	private Map<String, RecordSet> lastResponse;
	/**
	 * rsResult of the last fetch that returned at least one row; an empty reply leaves the
	 * previous value in place.
	 */
	private RecordSet lastResult = null;
	
	private Button newButton;
	private Button detailsButton;
	private Button participantsButton;
	private Button editButton;
	private Button finishButton;
	private Button reverseButton;
	private Button filterButton;
	/**
	 * Both icons are built during field initialization, before the constructor body runs; every
	 * toggle starts with expandIcon.
	 */
	Icon expandIcon = createIcon('\ue315');
	Icon collapseIcon = createIcon('\ue313');
	/**
	 * One session is shared by every form, service call and save this screen makes.
	 */
	Session2 session;
	
	/**
	 * showResults rebuilds this array from child index 1 of each card, so buildRows must keep
	 * adding the detail panel second.
	 */
	Panel detailPanels[]; // cada painel de detalhe pertence a um painel pai de atividade (p.ex detailPanels[0] é filho de itemPanels[0])
	/**
	 * Filter from the last confirmed filter page, null until one is applied; reverseFinish reloads
	 * with it so the user's search survives the reload.
	 */
	private RecordSet lastFilter = null;

	/**
	 * The order of the calls matters. buildLayout adds the button fields, so they must already
	 * exist, and loadActivities uses activityList and buttonBar, so the layout must exist before
	 * initialLoad.
	 */
	public GroupActivityScreen(String title)
	{
		setTitle(title);
		session = new Session2(-1L, ""); 
		
		IwMobileApp.getInstance().showDebugMenu(this, 1);
		// The screen itself does not scroll, only activityList does, so the button bar in the
		// south region stays in place while the cards scroll.
		setScrollableY(false);
		createButtons();
		buildLayout();
		initialLoad();
	}
	
	// cria a atividade de grupo
	private void openNewActivityEditor() {
		openEditor(true);
	}
	
	/**
	 * Opens ActivityForm either empty (isNew) or on the selected activity. The back command it
	 * installs is also the save path: the form's result mode decides whether to save, to ask
	 * before discarding changes, or simply to return.
	 */
	private void openEditor(boolean isNew) {
		try {
			Record currentRecord = null;
			String title = "Editar atividade de grupo";
			String blockMessage = null;
			
			if (!isNew){
				// Editing requires a selected card; without one the user is told and no form
				// opens.
				currentRecord = getSelectedActivity();
				if (currentRecord == null) {
					MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione um item");
					return;
				}
				// se a atividade estiver encerrada, não poderá ser editada
				if (currentRecord.getField("WRITEOFFDATE").getValue() != null) {
					blockMessage = "Edição bloqueada - atividade finalizada.";
				}
				// se a atividade selecionada possuir participantes com
				// atividades registradas, ela não poderá ser editada
				Long id = (Long) currentRecord.getField("ID").getValue();
				// In edit mode hasAppointments is true once a single participant has an image,
				// non-blank comments or a positive appointment count. It can throw, and the outer
				// catch shows that as an error box. When both checks hit, this message replaces
				// the finished one.
				boolean hasAppointments = hasAppointments(id, false);
				if(hasAppointments){
					blockMessage = "Edição bloqueada - participante(s) com apontamentos.";
				}
			} else {
				title = "Nova atividade de grupo";
			}
			// Captured before the form is shown, so the back command can return to this list.
			Screen previousScreen = Application.getInstance().getCurrent();
			final ActivityForm activityForm = new ActivityForm(session, title, currentRecord, blockMessage);
			activityForm.show();
			String logn = translate("TT_Back");
			activityForm.setBackCommand(new Action(logn)
			{
				@Override
				public void actionPerformed(ActionEvent event)
				{
					// Mode 1 saves the form data; mode -1 with changes asks before discarding; any
					// other case just returns to the list.
					int resultMode = activityForm.getResultMode();
					if (resultMode == 1) {
						ActivityForm.ActivityData recData = activityForm.getData();
						
						// Builds one Record whose field order matters: the numbers placed in
						// _SETNULL below count positions from _SETNULL itself at 0.
						RecordSet rsInput = new RecordSet();
						Record record = new Record();
						// _SETNULL starts null and is filled only when an edit leaves some
						// optional field empty.
						DataField datafieldSetNull = new DataField("_SETNULL", "String", null);
						record.add(datafieldSetNull);
						DataField datafieldID = new DataField("ID", "Long", recData.getId());
						record.add(datafieldID);
						DataField datafieldHealthProvider = new DataField("IDHEALTHPROVIDER", "Long", recData.getHealthProviderId());
						record.add(datafieldHealthProvider);
						DataField datafieldActivType = new DataField("IDGRPACTIVTYPE", "Long", recData.getActivityTypeId());
						record.add(datafieldActivType);
						DataField datafieldProgrStart = new DataField("PROGRAMMEDSTART", "Date", recData.getProgrammedStart());
						record.add(datafieldProgrStart);
						DataField datafieldProgDate = new DataField("PROGRAMMEDEND", "Date", recData.getProgrammedEnd());
						record.add(datafieldProgDate);
						DataField datafieldComments = new DataField("COMMENTS", "String", recData.getComments());
						record.add(datafieldComments);
						DataField datafieldName = new DataField("NAME", "String", recData.getName());
						record.add(datafieldName);
						// Only inserts get the owning professional, a write-off flag of 0 and a
						// creation timestamp; updates send none of these three fields.
						if (isNew) {
							DataField datafieldProf = new DataField("IDPROFESSIONAL", "Long", Long.valueOf(session.getProfessionalId()));
							record.add(datafieldProf);
							DataField datafieldWriteOff = new DataField("WRITEOFF", "Integer", Integer.valueOf(0));
							record.add(datafieldWriteOff);
							DataField datafieldCreationDate = new DataField("CREATIONDATE", "Date", new Date());
							record.add(datafieldCreationDate);
						}
						// _NEWROW is 1 for an insert and 0 for an update, and _KEYNAME names ID as
						// the key for either case.
						int newRow = 0;
						if (isNew)
							newRow = 1;
						else {
							// monta a lista de colunas a anular, no formato "|4|5|6|"
							Object dataObj = datafieldProgrStart.getValue();
							String setNullFields = "";
							String prefix = "";
							if (dataObj == null) {
								setNullFields += "|4|";
							} else {
								prefix = "|";
							}
							dataObj = datafieldProgDate.getValue();
							if (dataObj == null) {
								setNullFields += prefix+"5|";
								prefix = "";
							}
							dataObj = datafieldComments.getValue();
							if (dataObj == null) {
								setNullFields += prefix+"6|";
							}
							// When every optional value is present the string stays empty and
							// _SETNULL remains null.
							if(setNullFields.length() > 0)
								record.getField("_SETNULL").setValue(setNullFields);
						}
						DataField datafieldNewRow = new DataField("_NEWROW", "Integer", Integer.valueOf(newRow));
						record.add(datafieldNewRow);
						DataField datafieldKeyname = new DataField("_KEYNAME", "String", "ID");
						record.add(datafieldKeyname);

						rsInput.add(record);
						Map<String, RecordSet> rsInputMap = new HashMap<String, RecordSet>();
						rsInputMap.put("rsInput", rsInput);
						final String objectID = "CapGrpActiv";
						try {
							// The save runs synchronously. On failure the message is shown and the
							// method returns before showBack, so the form stays open with the
							// user's input.
							ComponentFactory.save(session, objectID, rsInput);
							MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação concluída");
							// Reloads with the default window, not with lastFilter.
							loadActivities(null);
						} catch (Exception e) {
							MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
							return;
						}
					}
					// hasChanges(): houve alteração nos dados do form
					if (resultMode == -1 && activityForm.hasChanges() == true) {
						// Answering no returns without leaving, so the user stays on the form with
						// the unsaved changes.
						boolean yes = MessageBox.show(MessageType.CONFIRMATION, DialogOptions.YES_NO, "Atenção: Houve alteração de dados. Deseja sair sem salvar as alterações ?");
						if (yes) {
							previousScreen.showBack();
						} else {
							return;
						}
					} 
					else
						previousScreen.showBack();
				}
			});
		} catch (Exception e) {
			// Covers failures before or while opening the form, including service errors thrown by
			// hasAppointments.
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
		}
	}
	
	/**
	 * Puts the expand icon on the card's "Ver detalhes" button, styles it, and wraps it in a
	 * BorderLayout panel so the button fills the center of its own row. The toggle's owner is set
	 * to the wrapper, which is what the caller adds to the card.
	 */
	private Panel addDetailsToggle(Button detailsToggle) {
		detailsToggle.setIcon(expandIcon);
		detailsToggle.setTextPosition(1);
		detailsToggle.getStyle().setFont(Font.create(64, 4, 8));
		detailsToggle.getStyle().setMarginUnit((byte) 2);
		detailsToggle.getStyle().setMargin(0, 0, 0, 3);
		detailsToggle.getStyle().setAlignment(0);
				
		Panel wrapper = BorderLayout.centerEastWest(null, detailsToggle, null);
		wrapper.getStyle().setMarginUnit((byte) 2);
		wrapper.getStyle().setMargin(0, 0, 5, 5);
		
		detailsToggle.setOwner(wrapper);

		return wrapper;
	}
	
	/**
	 * Turns each result Record into an outer card Panel holding a summary panel and a detail
	 * panel. The cards are returned in row order without being added anywhere; showResults wraps
	 * and adds them. Clearing activityList first also removes the loading animation. Null dates
	 * become empty strings, so a label reads "Programação: " rather than failing.
	 */
	private Panel[] buildRows(RecordSet result) {
		this.activityList.removeAll();
		this.activityList.repaint();
		// The array length equals the row count, and index advances once per row, so panels[i]
		// pairs with rows.get(i).
		Panel[] panels = new Panel[result.rows.size()];
		int index = 0;
		Record reg;
		for (Iterator iterator = result.rows.iterator(); iterator.hasNext();) {
			reg = (Record) iterator.next();

			// ID is unboxed later for the creation label, so each row is expected to carry a
			// non-null ID.
			Long id = (Long) reg.getField("ID").getValue();
			Long idProfessional = (Long) reg.getField("IDPROFESSIONAL").getValue();
			
			String activityName = reg.getField("NAME").getText();
			String registryProviderDescr = reg.getField("REGISTRYNUMBER").getText();
			Integer registryProviderType = (Integer) reg.getField("REGISTRYTYPE").getValue();
			String healthProviderDescr = reg.getField("HEALTHPROVIDERNAME").getText();
			String activityTypeDescr = reg.getField("GRPACTIVTYPENAME").getText();
			String professionalDescr = reg.getField("PROFESSIONALNAME").getText();
	
			Date creationDate = (Date) reg.getField("CREATIONDATE").getValue();
			Date programmedStart = (Date) reg.getField("PROGRAMMEDSTART").getValue();
			Date programmedEnd = (Date) reg.getField("PROGRAMMEDEND").getValue();
			Date startDate = (Date) reg.getField("STARTDATE").getValue();
			Date endDate = (Date) reg.getField("ENDDATE").getValue();
			Date writeOffDate = (Date) reg.getField("WRITEOFFDATE").getValue();

			String creationDateStr = IwMobileApp.getInstance().formatDateTimeShort(creationDate);

			String programmedDate = "";
			if (programmedStart != null) {
				programmedDate = IwMobileApp.getInstance().formatDateBr(programmedStart);
			}
			String programmedTimeStart = "";
			if (programmedStart != null) {
				programmedTimeStart = IwMobileApp.getInstance().formatTimeShort(programmedStart);
			}
			String programmedTimeEnd = "";
			if (programmedEnd != null) {
				String programmedDateEnd = "";
				String programmedTimeEnd0 = "";
				
				programmedDateEnd = IwMobileApp.getInstance().formatDateBr(programmedEnd);
				programmedTimeEnd0 = IwMobileApp.getInstance().formatTimeShort(programmedEnd);				
				programmedTimeEnd = programmedTimeEnd0;
			}
			String startDateStr = "";
			if (startDate != null) {
				startDateStr = IwMobileApp.getInstance().formatDateBr(startDate);
			}
			String startTimeStr = "";
			if (startDate != null) {
				startTimeStr = IwMobileApp.getInstance().formatTimeShort(startDate);
			}
			String endDateStr = "";
			String endTimeStr = "";
			if (endDate != null) {
				String endDateStr0 = "";
				String endTimeStr0 = "";
				
				endDateStr0 = IwMobileApp.getInstance().formatDateBr(endDate);
				endTimeStr0 = IwMobileApp.getInstance().formatTimeShort(endDate);
				endDateStr = endDateStr0;
				endTimeStr = endTimeStr0;
			}
			// A non-empty writeOffStr marks the activity as finished. It adds the "*Finalizado"
			// suffix to the schedule line and the "Encerrado em" line to the details.
			String writeOffStr = "";
			if (writeOffDate != null) {
				writeOffStr = IwMobileApp.getInstance().formatDateTimeShort(writeOffDate);
			}
			String idProfessionalDescr = "";
			if (idProfessional != null) {
				idProfessionalDescr = idProfessional.toString();
			}
			if (professionalDescr == null) {
				professionalDescr = "";
			}
			// The registry type code becomes display text through the cached K_GLB_REGISTRY_TYPE
			// constants. A null code leaves the text empty, which also suppresses the registry
			// line below.
			String registryProviderTypeStr = "";
			if (registryProviderType != null) {
				registryProviderTypeStr =  CacheManager.getConstantValue(session, "K_GLB_REGISTRY_TYPE", registryProviderType.intValue());
			}
			// Summary panel: name, provider, activity type, programmed schedule and, once the
			// activity has started, its execution times.
			final Panel itemPanel = new Panel(BoxLayout.vertical());
			itemPanel.getStyle().setMarginUnit((byte) 2);
			itemPanel.getStyle().setMargin(1, 0, 1, 1);
			
			final Panel detailPanel = new Panel(BoxLayout.vertical());
			
			// A missing name gets a placeholder, so the card title is never blank.
			if(activityName == null){
				activityName = "< atividade sem nome >";
			}			
			SpanLabel l = new SpanLabel(activityName);
			l.getStyle().setMarginUnit((byte) 2);
			l.getStyle().setMargin(1, 0, 1, 1);
			l.getTextStyle().setFont(Font.create(64, 1, 0));				
			l.getTextStyle().setFgColor(ColorPalette.colorForestGreen);
			l.getTextStyle().setBgColor(Colors.white);
			itemPanel.add(l); // sobe o nome da atv				

			l = new SpanLabel(healthProviderDescr);
			l.getStyle().setMarginUnit((byte) 2);
			l.getStyle().setMargin(0, 0, 1, 1);
			l.getTextStyle().setFont(Font.create(64, 1, 8));
			l.getTextStyle().setFgColor(ColorPalette.colorForestGreen);
			l.getTextStyle().setBgColor(Colors.white);
			l.getTextStyle().setAlignment(0);
			itemPanel.add(l); // sobe o nome da UPS

			l = new SpanLabel(activityTypeDescr);
			l.getStyle().setMarginUnit((byte) 2);
			l.getStyle().setMargin(1, 1, 1, 1);
			l.getTextStyle().setFont(Font.create(64, 1, 16));
			l.getTextStyle().setFgColor(ColorPalette.colorNavy);
			l.getTextStyle().setBgColor(Colors.white);
			itemPanel.add(l); // sobe o tipo de atv de grupo
			
			l = new SpanLabel("Programação: " + programmedDate);
			l.getStyle().setMarginUnit((byte) 2);
			l.getStyle().setMargin(0, 0, 1, 1);
			l.getTextStyle().setFont(Font.create(64, 1, 0));
			l.getTextStyle().setFgColor(ColorPalette.colorForestGreen);
			l.getTextStyle().setBgColor(Colors.white);
			itemPanel.add(l); // monta a linha de programação
			
			// With start time S, end time E and a write-off date, the label reads "Início: S até E
			// *Finalizado". Without a programmed start the "Início" part is dropped entirely,
			// leaving only the marker or an empty label.
			String writeOffAstk = (writeOffStr.length() > 0 ? "*Finalizado" : "");
			String progStartAndEnd = (programmedTimeStart.length() > 0 ? "Início: " + programmedTimeStart + " até " + programmedTimeEnd + "  " :  "") ;
			l = new SpanLabel(progStartAndEnd + writeOffAstk);
			l.getStyle().setMarginUnit((byte) 2);
			l.getStyle().setMargin(0, 1, 1, 1);
			l.getTextStyle().setFont(Font.create(64, 1, 0));
			l.getTextStyle().setFgColor(ColorPalette.colorForestGreen);
			l.getTextStyle().setBgColor(Colors.white);
			itemPanel.add(l);			
			
			// se a data de início da ativ de grupo for não nula...
			if(startDateStr.length() > 0 && startDateStr.length() > 0){
				// The execution line shows the start date and time, but only the time of the end.
				l = new SpanLabel("Realização Início: " + startDateStr + " " + startTimeStr + " até " + endTimeStr);
				l.getStyle().setMarginUnit((byte) 2);
				l.getStyle().setMargin(0, 0, 1, 1);
				l.getTextStyle().setFont(Font.create(64, 1, 0));
				l.getTextStyle().setFgColor(ColorPalette.colorForestGreen);
				l.getTextStyle().setBgColor(Colors.lightGray);
				itemPanel.add(l); // linha de realização
			}
			
			// Label l is reused for the professional line, which goes into the detail panel, not
			// the summary.
			l = new SpanLabel("ID: " + idProfessionalDescr + "  " + professionalDescr);
			l.getStyle().setMarginUnit((byte) 2);
			l.getStyle().setMargin(0, 1, 1, 1);
			l.getTextStyle().setFont(Font.create(64, 1, 0));
			l.getTextStyle().setFgColor(ColorPalette.colorForestGreen);
			l.getTextStyle().setBgColor(Colors.lightGray);
			
			SpanLabel registryLabel = null;
			// The registry line appears only when both the type text and the number are non-empty.
			if(registryProviderTypeStr.length() > 0 && registryProviderDescr.length() > 0){
				registryLabel = new SpanLabel(registryProviderTypeStr + "  " +registryProviderDescr);
				registryLabel.getStyle().setMarginUnit((byte) 2);
				registryLabel.getStyle().setMargin(0, 0, 1, 1);
				registryLabel.getTextStyle().setFont(Font.create(64, 1, 0));
				registryLabel.getTextStyle().setFgColor(ColorPalette.colorForestGreen);
				registryLabel.getTextStyle().setBgColor(Colors.white);				
			}
			
			SpanLabel writeOffDateLabel = null;
			if(writeOffStr.length() > 0){
				writeOffDateLabel = new SpanLabel("Encerrado em " + writeOffStr);
				writeOffDateLabel.getStyle().setMarginUnit((byte) 2);
				writeOffDateLabel.getStyle().setMargin(0, 1, 1, 1);
				writeOffDateLabel.getTextStyle().setFont(Font.create(64, 1, 0));
				writeOffDateLabel.getTextStyle().setFgColor(ColorPalette.colorForestGreen);			
				writeOffDateLabel.getTextStyle().setBgColor(Colors.white);			
			}
			
			// The creation label is always built, so every detail panel holds at least the
			// professional and creation lines.
			SpanLabel creationLabel = new SpanLabel("ID: " + id.longValue() + "   Criada em " + creationDateStr);
			creationLabel.getStyle().setMarginUnit((byte) 2);
			creationLabel.getStyle().setMargin(0, 1, 1, 1);
			creationLabel.getTextStyle().setFont(Font.create(64, 1, 8));
			creationLabel.getTextStyle().setFgColor(ColorPalette.colorNavy);
			creationLabel.getTextStyle().setBgColor(Colors.lightGray);

			// painel de detalhes: profissional, registro, encerramento e criação
			detailPanel.add(l);
			if(registryLabel != null) detailPanel.add(registryLabel);
			if(writeOffDateLabel != null) detailPanel.add(writeOffDateLabel);
			detailPanel.add(creationLabel);

			detailPanel.getStyle().setMarginUnit((byte) 2);
			detailPanel.getStyle().setMargin(0, 1, 1, 1);
			
			// The add order gives the summary child index 0 and the detail child index 1, which
			// showResults reads back.
			final Panel panel = new Panel(BoxLayout.vertical());
			
			panel.addComponent(itemPanel);
			panel.addComponent(detailPanel);
			panel.getStyle().setBgTransparency(0);
			
			Style panelStyle = panel.getStyle();
			Stroke line = new Stroke(2.0F, 2, 0, 1.0F);
			panelStyle.setBorder(RoundRectBorder.create().cornerRadius(0).shadowOpacity(10).stroke(line));
			panelStyle.setMarginUnit((byte) 2);
			panelStyle.setMargin(0, 1, 0, 0);
			panelStyle.setBgColor(ColorPalette.colorSteelBlue);
			panelStyle.setFgColor(ColorPalette.colorTeal);
			panels[index++] = panel;
		}
		return panels;
	}
	
	/**
	 * Builds a glyph icon from the shared Button style, tinted forest green; only the two toggle
	 * icons use it.
	 */
	private Icon createIcon(char code) {
		Style iconStyle = StyleFactory.getInstance().getComponentStyle("Button");
		iconStyle.setBgColor(ColorPalette.colorForestGreen);
		iconStyle.setFgColor(ColorPalette.colorForestGreen);
		iconStyle.setAlignment(4);
		return IconFactory.create(code, iconStyle);
	}
	/**
	 * Every create*Button method builds the same look: a scaled glyph with a caption, a
	 * green-on-white unselected style, and light gray pressed and disabled styles. They differ
	 * only in glyph, caption and the handler run on a tap. This one opens the editor for a new
	 * activity.
	 */
	private Button createNewButton() {
		Style style = StyleFactory.getInstance().getComponentStyle("Button");
		style.setBgColor(ColorPalette.colorForestGreen);
		style.setFgColor(ColorPalette.colorForestGreen);
		style.setAlignment(4);
		Icon icon = IconFactory.create('\ue89c', style).scaled(100);
		Button bt = new Button("Novo", icon);
		bt.setTextPosition(2);
		bt.getStyle().setAlignment(4);
		Style stile = bt.getUnselectedStyle();
		
		stile.setFont(Font.create(64, 0, 8));
		stile.setFgColor(ColorPalette.colorForestGreen);
		stile.setBgColor(Colors.white);

		stile = bt.getPressedStyle();
		stile.setFont(Font.create(64, 0, 8));
		stile.setFgColor(Colors.lightGray);
		stile.setBgColor(Colors.lightGray);
		stile = bt.getDisabledStyle();
		stile.setFont(Font.create(64, 0, 8));
		stile.setFgColor(Colors.lightGray);
		stile.setBgColor(Colors.lightGray);

		bt.getStyle().setMarginUnit((byte) 2);
		bt.getStyle().setMargin(1, 1, 1, 1);
		bt.getStyle().setAlignment(4);
		bt.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent event)
			{
				openNewActivityEditor();
			}
		});
		return bt;
	}
	/**
	 * The bar shows this button only while the filter lists finished activities. It opens the
	 * selected activity's form with editing blocked.
	 */
	private Button createDetailsButton() {
		Style style = StyleFactory.getInstance().getComponentStyle("Button");
		style.setBgColor(ColorPalette.colorForestGreen);
		style.setFgColor(ColorPalette.colorForestGreen);
		style.setAlignment(4);
		Icon icon = IconFactory.create('\ue745', style).scaled(100);
		Button bt = new Button("Detalhes", icon);
		bt.setTextPosition(2);
		bt.getStyle().setAlignment(4);
		Style stile = bt.getUnselectedStyle();
		
		stile.setFont(Font.create(64, 0, 8));
		stile.setFgColor(ColorPalette.colorForestGreen);
		stile.setBgColor(Colors.white);

		stile = bt.getPressedStyle();
		stile.setFont(Font.create(64, 0, 8));
		stile.setFgColor(Colors.lightGray);
		stile.setBgColor(Colors.lightGray);
		stile = bt.getDisabledStyle();
		stile.setFont(Font.create(64, 0, 8));
		stile.setFgColor(Colors.lightGray);
		stile.setBgColor(Colors.lightGray);

		bt.getStyle().setMarginUnit((byte) 2);
		bt.getStyle().setMargin(1, 1, 1, 1);
		bt.getStyle().setAlignment(4);
		bt.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent event)
			{
				openDetails();
			}
		});
		return bt;
	}
	
	/**
	 * Uses the same glyph as the details button. A tap edits the selected activity, and the
	 * selection and appointment checks happen inside openEditor.
	 */
	private Button createEditButton() {
		Style style = StyleFactory.getInstance().getComponentStyle("Button");
		style.setBgColor(ColorPalette.colorForestGreen);
		style.setFgColor(ColorPalette.colorForestGreen);
		style.setAlignment(4);
		Icon icon = IconFactory.create('\ue745', style).scaled(100);
		Button bt = new Button("Editar", icon);
		bt.setTextPosition(2);
		bt.getStyle().setAlignment(4);
		Style stile = bt.getUnselectedStyle();
		
		stile.setFont(Font.create(64, 0, 8));
		stile.setFgColor(ColorPalette.colorForestGreen);
		stile.setBgColor(Colors.white);

		stile = bt.getPressedStyle();
		stile.setFont(Font.create(64, 0, 8));
		stile.setFgColor(Colors.lightGray);
		stile.setBgColor(Colors.lightGray);
		stile = bt.getDisabledStyle();
		stile.setFont(Font.create(64, 0, 8));
		stile.setFgColor(Colors.lightGray);
		stile.setBgColor(Colors.lightGray);

		bt.getStyle().setMarginUnit((byte) 2);
		bt.getStyle().setMargin(1, 1, 1, 1);
		bt.getStyle().setAlignment(4);
		bt.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent event)
			{
				openEditor(false);
			}
		});
		return bt;
	}

	/**
	 * A tap runs finishActivity, which checks the selection, the write-off state and the
	 * participants before saving.
	 */
	private Button createFinishButton() {
		Style style = StyleFactory.getInstance().getComponentStyle("Button");
		style.setBgColor(ColorPalette.colorForestGreen);
		style.setFgColor(ColorPalette.colorForestGreen);
		style.setAlignment(4);
		Icon icon = IconFactory.create('\ue877', style).scaled(100);
		Button bt = new Button("Finalizar", icon);
		bt.setTextPosition(2);
		bt.getStyle().setAlignment(4);
		Style stile = bt.getUnselectedStyle();
		
		stile.setFont(Font.create(64, 0, 8));
		stile.setFgColor(ColorPalette.colorForestGreen);
		stile.setBgColor(Colors.white);

		stile = bt.getPressedStyle();
		stile.setFont(Font.create(64, 0, 8));
		stile.setFgColor(Colors.lightGray);
		stile.setBgColor(Colors.lightGray);
		stile = bt.getDisabledStyle();
		stile.setFont(Font.create(64, 0, 8));
		stile.setFgColor(Colors.lightGray);
		stile.setBgColor(Colors.lightGray);

		bt.getStyle().setMarginUnit((byte) 2);
		bt.getStyle().setMargin(1, 1, 1, 1);
		bt.getStyle().setAlignment(4);
		bt.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent event)
			{
				finishActivity();
			}
		});
		return bt;
	}
	/**
	 * A tap opens the participant list of the selected activity; editing there depends on whether
	 * the activity is finished.
	 */
	private Button createParticipantsButton() {
		Style style = StyleFactory.getInstance().getComponentStyle("Button");
		style.setBgColor(ColorPalette.colorForestGreen);
		style.setFgColor(ColorPalette.colorForestGreen);
		style.setAlignment(4);
		Icon icon = IconFactory.create('\uf233', style).scaled(100);
		Button bt = new Button("Participantes", icon);
		bt.setTextPosition(2);
		bt.getStyle().setAlignment(4);
		Style stile = bt.getUnselectedStyle();
		
		stile.setFont(Font.create(64, 0, 8));
		stile.setFgColor(ColorPalette.colorForestGreen);
		stile.setBgColor(Colors.white);

		stile = bt.getPressedStyle();
		stile.setFont(Font.create(64, 0, 8));
		stile.setFgColor(Colors.lightGray);
		stile.setBgColor(Colors.lightGray);
		stile = bt.getDisabledStyle();
		stile.setFont(Font.create(64, 0, 8));
		stile.setFgColor(Colors.lightGray);
		stile.setBgColor(Colors.lightGray);

		bt.getStyle().setMarginUnit((byte) 2);
		bt.getStyle().setMargin(1, 1, 1, 1);
		bt.getStyle().setAlignment(4);
		bt.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent event)
			{
				openParticipants();
			}
		});
		return bt;
	}

	/**
	 * Unlike the others, its unselected background is light gray and it sets no disabled style. A
	 * tap opens the filter page, which requires a reliable connection.
	 */
	private Button createFilterButton() {
		Style style = StyleFactory.getInstance().getComponentStyle("Button");
		style.setBgColor(ColorPalette.colorForestGreen);
		style.setFgColor(ColorPalette.colorForestGreen);
		style.setAlignment(4);
		Icon icon = IconFactory.create('\ue8b6', style).scaled(100);
		Button bt = new Button("Filtrar Pesq.", icon);
		bt.getStyle().setAlignment(4);
		bt.setTextPosition(2);
		Style stile = bt.getUnselectedStyle();
		stile.setFont(Font.create(64, 0, 8));
		stile.setFgColor(ColorPalette.colorForestGreen);
		stile.setBgColor(Colors.lightGray);
		
		stile = bt.getPressedStyle();
		stile.setFont(Font.create(64, 0, 8));
		stile.setFgColor(Colors.lightGray);
		stile.setBgColor(Colors.lightGray);
		
		bt.getStyle().setMarginUnit((byte) 2);
		bt.getStyle().setMargin(1, 1, 1, 1);
		bt.getStyle().setAlignment(4);
		bt.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent event)
			{
				openFilter();
			}
		});
		return bt;
	}
	
	/**
	 * A tap reverses the finishing of the selected activity. This button takes the finish button's
	 * cell when finished activities are listed.
	 */
	private Button createReverseButton() {
		Style style = StyleFactory.getInstance().getComponentStyle("Button");
		style.setBgColor(ColorPalette.colorForestGreen);
		style.setFgColor(ColorPalette.colorForestGreen);
		style.setAlignment(4);

		Icon icon = IconFactory.create('\ue166', style).scaled(100);

		Button bt = new Button("Est. Finaliz", icon);
		bt.setTextPosition(2);
		bt.getStyle().setAlignment(4);

		Style stile = bt.getUnselectedStyle();

		stile.setFont(Font.create(64, 0, 8));
		stile.setFgColor(ColorPalette.colorForestGreen);
		stile.setBgColor(Colors.white);

		stile = bt.getPressedStyle();
		stile.setFont(Font.create(64, 0, 8));
		stile.setFgColor(Colors.lightGray);
		stile.setBgColor(Colors.lightGray);
		stile = bt.getDisabledStyle();
		stile.setFont(Font.create(64, 0, 8));
		stile.setFgColor(Colors.lightGray);
		stile.setBgColor(Colors.lightGray);

		bt.getStyle().setMarginUnit((byte) 2);
		bt.getStyle().setMargin(1, 1, 1, 1);
		bt.getStyle().setAlignment(4);
		bt.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent event)
			{
				reverseFinish();
			}
		});

		return bt;
	}
	
	/**
	 * Fills all seven button fields. buildLayout and the swap in loadActivities both expect every
	 * one of them to be non-null.
	 */
	private void createButtons()
	{
		filterButton = createFilterButton();
		newButton = createNewButton();
		editButton = createEditButton();
		detailsButton = createDetailsButton();
		participantsButton = createParticipantsButton();
		finishButton = createFinishButton();
		reverseButton = createReverseButton();
	}
	
	/**
	 * Places the scrolling list in the center and a bordered bar of five buttons in the south. The
	 * details and reverse buttons are created but left out here; loadActivities swaps them in for
	 * edit and finish.
	 */
	private void buildLayout() {
		activityList = new Panel(BoxLayout.vertical());
		activityList.setScrollableY(true);
		activityList.setScrollableX(false);
		activityList.setScrollVisible(true);

		// Only one side of the compound border gets the two-pixel gray line; the other three sides
		// are empty.
		Border line = Border.createLine(2, Colors.lightGray);
		Border dotted = Border.createEmpty();
		
		Panel barContainer = new Panel(new BorderLayout());
		barContainer.getStyle().setBorder(Border.createCompound(line, dotted, dotted, dotted));
		barContainer.getStyle().setMarginUnit((byte) 2);
		barContainer.getStyle().setMargin(1, 0, 0, 0);
		// One row of five columns, matching the five buttons added below.
		buttonBar = new Panel(new GridLayout(1, 5));
		buttonBar.getStyle().setMarginUnit((byte) 2);
		buttonBar.getStyle().setMargin(1, 1, 1, 1);
		
		filterButton.getStyle().setMarginUnit((byte) 2);
		newButton.getStyle().setMarginUnit((byte) 2);
		editButton.getStyle().setMarginUnit((byte) 2);
		detailsButton.getStyle().setMarginUnit((byte) 2);
		participantsButton.getStyle().setMarginUnit((byte) 2);
		finishButton.getStyle().setMarginUnit((byte) 2);
		reverseButton.getStyle().setMarginUnit((byte) 2);
		filterButton.getStyle().setMargin(0, 0, 1, 1);
		newButton.getStyle().setMargin(0, 0, 1, 1);
		editButton.getStyle().setMargin(0, 0, 1, 1);
		detailsButton.getStyle().setMargin(0, 0, 1, 1);
		participantsButton.getStyle().setMargin(0, 0, 1, 1);
		finishButton.getStyle().setMargin(0, 0, 1, 1);
		reverseButton.getStyle().setMargin(0, 0, 1, 1);
		// This order puts edit at index 2 and finish at index 4, the indexes the swap in
		// loadActivities reuses.
		buttonBar.addComponent(filterButton);
		buttonBar.addComponent(newButton);
		buttonBar.addComponent(editButton);
		buttonBar.addComponent(participantsButton);
		buttonBar.addComponent(finishButton);
		
		barContainer.placeComponent("Center", buttonBar);

		setLayout(new BorderLayout());
		placeComponent("Center", activityList);
		placeComponent("South", barContainer);
	}

	/**
	 * Opens the same ActivityForm on the selected activity with a fixed block message, so the data
	 * is shown without editing. Back just returns to the list.
	 */
	private void openDetails()
	{
		try
		{
			final Record currentRecord = getSelectedActivity();
			if (currentRecord == null){
				MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione um item");
				return;
			}
			Screen previousScreen = Application.getInstance().getCurrent();
			final ActivityForm activityForm = new ActivityForm(session, "Detalhes da Atividade", currentRecord, "Edição bloqueada - atividade finalizada.");
			activityForm.show();
			String logn = translate("TT_Back");
			activityForm.setBackCommand(new Action(logn)
			{
				@Override
				public void actionPerformed(ActionEvent event)
				{
					previousScreen.showBack();
				}
			});
		}
		catch(Exception e)
		{
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
		}
	}

	/**
	 * Counts participants that have an image, non-blank activity comments or a positive clinical
	 * appointment count. With returnFalseIfFail true (finish) it returns true only when every
	 * participant qualifies; with false (edit) one is enough. A null id or a null or empty
	 * participant set gives false. Example: 3 participants with 2 qualifying gives false for
	 * finish and true for edit.
	 */
	private boolean hasAppointments(Long activityId, boolean returnFalseIfFail) throws Exception
	{
		boolean result = false;
		if (activityId == null) return false;
		// Service errors from the query are not caught here; they propagate to the caller's catch.
		RecordSet participantsRs = fetchParticipants(activityId);
		if (participantsRs != null && !participantsRs.rows.isEmpty())
		{
			int participantsWithAppointments = 0;
			for (Iterator iterator = participantsRs.rows.iterator(); iterator.hasNext();) {
				Record reg = (Record) iterator.next();
				Long idImage = (Long) reg.getField("IDIMAGE").getValue();
				String activCommets = reg.getField("ACTIVCOMMENTS").getText();
				Integer appointment = (Integer) reg.getField("CLINICVARAPPOINTS").getValue();

				if ((idImage != null) || (activCommets != null && activCommets.trim().length() > 0) || (appointment != null && appointment.intValue() > 0)){
					participantsWithAppointments++;
				}
			}

			// no caso de finalizar: todos os participantes devem possuir apontamentos
			if (returnFalseIfFail && participantsWithAppointments == participantsRs.rows.size())
				return true;

			// no caso de editar: basta um participante com apontamentos
			if (!returnFalseIfFail && participantsWithAppointments > 0) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Writes off the selected activity. A selection is required, and an activity that is already
	 * finished is rejected. When participants exist but not all have appointments, the user must
	 * explicitly confirm finishing anyway.
	 */
	private void finishActivity() {
		try {
			Record currentRecord = getSelectedActivity();
			if (currentRecord == null) {
				MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione uma atividade de grupo para finalizá-la.");
				return;
			}
			Object writeOffDate = currentRecord.getField("WRITEOFFDATE").getValue();
			if (writeOffDate != null) {
				MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione uma atividade de grupo ainda não finalizada.");
				return;
			}

			Long idGrpActiv = (Long) currentRecord.getField("ID").getValue();

			boolean yes = false;
			
			// An empty or null participant set skips the appointment check and asks only the plain
			// confirmation.
			RecordSet participantsRs = fetchParticipants(idGrpActiv);
			boolean hasParticipants = participantsRs != null && !participantsRs.rows.isEmpty();

			if (hasParticipants) {
				boolean hasAppointments = hasAppointments(idGrpActiv, true);
				if (!hasAppointments) {
					yes = MessageBox.show(MessageType.CONFIRMATION, DialogOptions.YES_NO, "Atenção: Existem residentes sem apontamentos. Deseja finalizar a atividade selecionada mesmo assim ?");
					if (!yes) {
						return;
					}
				} else {
					yes = MessageBox.show(MessageType.CONFIRMATION, DialogOptions.YES_NO, "Deseja finalizar a atividade selecionada ?");
				}
			} else {
				yes = MessageBox.show(MessageType.CONFIRMATION, DialogOptions.YES_NO, "Deseja finalizar a atividade selecionada ?");
			}

			// A save happens only on a yes. Only WRITEOFF, its date and the finishing professional
			// are sent, and _NEWROW 0 makes it an update keyed by ID.
			if (yes) {
				RecordSet rsInput = new RecordSet();
				Long id = (Long) currentRecord.getField("ID").getValue();

				DataField datafieldID = new DataField("ID", "Long", id);
				
				DataField datafieldWriteOff = new DataField("WRITEOFF", "Integer", Integer.valueOf(1));
				DataField datafieldWriteOffDate = new DataField("WRITEOFFDATE", "Integer", new Date());
				DataField datafieldIdProfWriteOff = new DataField("IDPROFWRITEOFF", "Long", Long.valueOf(session.getProfessionalId()));
				DataField datafieldNewRow = new DataField("_NEWROW", "Integer", Integer.valueOf(0));
				DataField datafieldKeyName = new DataField("_KEYNAME", "String", "ID");

				Record record = new Record();
				record.add(datafieldID);
				record.add(datafieldWriteOff);
				record.add(datafieldWriteOffDate);
				record.add(datafieldIdProfWriteOff);
				record.add(datafieldNewRow);
				record.add(datafieldKeyName);

				rsInput.add(record);

				final String objectID = "CAPGRPACTIV";

				try
				{
					// Only ServiceException is handled here. Any other exception reaches the outer
					// catch, which shows the same kind of error box.
					ComponentFactory.save(session, objectID, rsInput);
					MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação concluída");
					// Reloads the default window, whose WHERE asks for activities without a
					// write-off date.
					loadActivities(null);
				} catch (ServiceException e) {
					MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
				}
			}
		} catch (Exception e) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
		}
	}

	/**
	 * Walks the list's rows and returns the Record of the first selected SelectableRow through
	 * recordByItem. Returns null when nothing is selected, or when the list holds only the loading
	 * panel or nothing at all.
	 */
	private Record getSelectedActivity()
	{
		Record currentRecord = null;
		for (int i = 0; i < activityList.getComponentCount(); i++){
			Component c = activityList.getComponentAt(i);
			if (c instanceof SelectableRow) {
				SelectableRow sr = (SelectableRow) c;
				if (sr.isSelected()){
					currentRecord = (Record) recordByItem.get(sr);
					break;
				}
			}
		}
		return currentRecord;
	}
	
	/**
	 * Runs the participants query for one group activity synchronously. A one-row filter carrying
	 * IDGRPACTIV goes in as rsFilter, and the rsResult entry of the reply is returned, which may
	 * be null. It uses the same service and form id as the activity list, with a different key
	 * index.
	 */
	private RecordSet fetchParticipants(Long idGrpActiv)  throws Exception {
		DataField datafieldIdGrpActiv = new DataField("IDGRPACTIV", "Long", idGrpActiv);

		Record dpcID = new Record();
		dpcID.add(datafieldIdGrpActiv);

		RecordSet filter = new RecordSet();
		filter.add(dpcID);

		Map<String, Object> rsInputMap = new HashMap<>();
		rsInputMap.put("ID", 0L);
		rsInputMap.put("FormID", 172L);
		rsInputMap.put("KeyIndex", (Integer) (-474));
		rsInputMap.put("rsFilter", filter);
		rsInputMap.put("rsInput", new RecordSet());

		RecordSet participantsRSet = null ;

		participantsRSet = (RecordSet) session.call("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecordSql", rsInputMap).get("rsResult");

		return participantsRSet;
	}

	/**
	 * Sets every Panel child of each row other than selfRow to the dimmed transparency 30. selfRow
	 * is left alone so the caller can set its level from its own selection state.
	 */
	final void deselectOthers(SelectableRow selfRow){
		Component c = null;
		for (int i = 0; i < activityList.getComponentCount(); i++){
			c = activityList.getComponentAt(i);
			if (c instanceof SelectableRow && c != selfRow) {
				SelectableRow selectedRow = (SelectableRow) c;
				
				for(int psc = 0; psc < selectedRow.getComponentCount(); psc++){
					Component child = selectedRow.getComponentAt(psc);
					if(child instanceof Panel){
						Panel panelChild = (Panel) child;
						panelChild.getStyle().setBgTransparency(30);
					}
				}

			}
		}
	}

	// abre a lista de participantes da atividade selecionada
	private void openParticipants()
	{
		final Record currentRecord = getSelectedActivity();
		if (currentRecord == null) {
			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione uma atividade de grupo para ver seus participantes.");
			return;
		}

		final Screen previousScreen = Application.getInstance().getCurrent();
		Object writeOffDate = currentRecord.getField("WriteOffDate").getValue();	
		// Participants can be edited only while the activity has no write-off date.
		boolean canEdit = (writeOffDate == null);
		Long id = (Long) currentRecord.getField("ID").getValue();
		
		AdmissionsScreen screen = new AdmissionsScreen(session, "Lista de Participantes", id, canEdit);
		String logn = translate("TT_Back");
		screen.setBackCommand(new Action(logn){
			@Override
			public void actionPerformed(ActionEvent event) {
				previousScreen.showBack();
			}
		});
		screen.show();
	}
	
	/**
	 * Clears the list and the row map, uses the default filter when none is given, and swaps the
	 * bar buttons to match the status filter. It then shows the loading animation and starts the
	 * asynchronous fetch, and the callback below renders the reply.
	 */
	private void loadActivities(RecordSet filterDate) {
		int index;
		activityList.removeAll();
		activityList.repaint();
		recordByItem.clear();
		RecordSet rs = new RecordSet();
		// Default window: from midnight 60 days ago up to 60 days ahead passed through
		// truncateToDay, open activities only.
		if (filterDate == null || filterDate.rows.isEmpty()){
			Date startDate = new Date();
			Calendar startCalendar = Calendar.getInstance();
			startCalendar.setTime(startDate);
			startCalendar.add(Calendar.DATE, -60);
			startCalendar.set(Calendar.HOUR_OF_DAY, 0);
			startCalendar.set(Calendar.MINUTE, 0);
			startCalendar.set(Calendar.SECOND, 0);
			startCalendar.set(Calendar.MILLISECOND, 0);
			startDate.setTime(startCalendar.getTime().getTime());
			DataField startDateField = new DataField("STARTDATE", "Date", startDate);

			Date endDate = new Date();
			Calendar endCalendar = Calendar.getInstance();
			endCalendar.setTime(endDate);
			endCalendar.add(Calendar.DATE, 60);
			endDate.setTime(endCalendar.getTime().getTime());
			Date endDateConverted = IwMobileApp.getInstance().truncateToDay(endDate);
			DataField endDateField = new DataField("ENDDATE", "Date", endDateConverted);

			//default para não concluídas
			DataField whereField = new DataField("WHERE", "String", "A.WRITEOFFDATE IS NULL");

			Record dpcID = new Record();
			dpcID.add(startDateField);
			dpcID.add(endDateField);
			dpcID.add(whereField);

			// The freshly created empty rs becomes the filter, so a null or empty set passed by
			// the caller is replaced rather than modified.
			filterDate = rs;
			filterDate.add(dpcID);
		}

		// atividades finalizadas mostram "Detalhes" e "Est. Finaliz" no lugar de "Editar" e "Finalizar"
		if((filterDate.rows.get(0))
			.getField("WHERE") != null && (filterDate.rows.get(0))
				.getField("WHERE")
					.getText() != null && (filterDate.rows.get(0))
						.getField("WHERE")
							.getText()
							.contains("A.WRITEOFFDATE IS NOT NULL")){

			// The swap runs only while edit is still in the bar, so loading the same status twice
			// leaves the bar unchanged. From [filter, new, edit, participants, finish], with edit
			// at 2 and finish at 4, removing both and then inserting details at 2 and reverse at 4
			// gives [filter, new, details, participants, reverse].
			index = buttonBar.getComponentIndex(editButton);
			if(index > -1){
				int indexFinish = buttonBar.getComponentIndex(finishButton); 
				buttonBar.removeComponent(editButton);
				buttonBar.removeComponent(finishButton);
				buttonBar.insertComponent(index, detailsButton);
				buttonBar.insertComponent(indexFinish, reverseButton);
			}
		}
		else{
			// The opposite swap puts edit and finish back at the same two indexes whenever details
			// is present.
			index = buttonBar.getComponentIndex(detailsButton);
			if(index > -1){
				int indexReverse = buttonBar.getComponentIndex(reverseButton); 
				buttonBar.removeComponent(detailsButton);
				buttonBar.removeComponent(reverseButton);
				buttonBar.insertComponent(index, editButton);
				buttonBar.insertComponent(indexReverse, finishButton);
			}
		}

		// Only the first filter row's WHERE is inspected above, but the whole filter set is sent
		// as rsFilter.
		Map<String, Object> rsInputMap = new HashMap<>();
		rsInputMap.put("ID", 0L);
		rsInputMap.put("FormID", 172L);
		rsInputMap.put("KeyIndex", (Integer) (-473));
		rsInputMap.put("rsFilter", filterDate);
		rsInputMap.put("rsInput", new RecordSet());
		
		final ServiceCallback callback = new ServiceCallback<Map<String, RecordSet>>(){
			@Override
			public void onFailure(ServiceError error)
			{
				// On failure the user sees the message and details, and the list is emptied, which
				// also removes the loading animation.
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, error.getMessage() + "\n" + error.getDetails());
				lastResponse = null;
				activityList.removeAll();
				getContentPane().refreshLayout();
			}

			@Override
			public void onSuccess(Map<String, RecordSet> response)
			{
				// Only a non-empty rsResult is rendered; otherwise the list is emptied and
				// lastResult keeps its earlier value.
				lastResponse = response;
				
				if (lastResponse != null && lastResponse.get("rsResult") != null && !lastResponse.get("rsResult").rows.isEmpty()){
					lastResult = lastResponse.get("rsResult");
					showResults(lastResult);
				}
				else
				{
					activityList.removeAll();
					try
					{
						// Toast failures are ignored, so a problem showing the toast cannot stop
						// the layout refresh below.
						Toast.makeText(IwMobileApp.getInstance().getContext(), "Nenhum registro retornado", 0).show();
					}
					catch (Exception e) {}
				}
				getContentPane().refreshLayout();
			}

		};
		// The loading image fills the list until the callback runs. buildRows removes it when rows
		// arrive, and the empty branch and a failure remove it otherwise.
		showLoading();
		// The online state only picks the toast text; the same asynchronous call is made either
		// way.
		boolean isOnline = session.isOnline();
		try
		{
			if (isOnline){
				Toast.makeText(IwMobileApp.getInstance().getContext(), "Buscando Dados Servidor ...", 1).show();
			}
			else{
				Toast.makeText(IwMobileApp.getInstance().getContext(), "Dados buscados do Cache ...", 1).show();
			}
		}
		catch (Exception e) {}

		session.callAsync("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecordSql", rsInputMap, callback);
	}
	
	/**
	 * Requires a reliable connection. When the page closes with mode 1, it builds a one-row filter
	 * from the page's non-null choices plus a WHERE for finished (status option 1) or open
	 * activities. It loads with that filter and keeps it in lastFilter. The list is shown again
	 * whatever the close mode.
	 */
	private void openFilter() {
		boolean onlineMode = IwMobileApp.getInstance().hasReliableConnection();
		
		if (!onlineMode) {
			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Parece que você está sem uma conexão confiável com a "
					+ "internet. A pesquisa de atividades de grupo não poderá ser realizada.");
			return;
		}
		Screen previousScreen = Application.getInstance().getCurrent();
		final ActivityFilterPage filterPage = new ActivityFilterPage(session, "Filtrar Atividades");
		String logn = translate("TT_Back");
		filterPage.setBackCommand(new Action(logn){
			@Override
			public void actionPerformed(ActionEvent event) {
				if (filterPage.getCloseMode() == 1) {
					// Choices left empty are simply absent from the filter. WHERE is always added,
					// so the button swap in loadActivities always sees a status.
					Record rec01 = new Record();
					if (filterPage.getHealthProviderId() != null) {
						DataField healthProviderField = new DataField("IDHEALTHPROVIDER", "Long", filterPage.getHealthProviderId());
						rec01.add(healthProviderField);
					}
					if (filterPage.getActivityTypeId() != null) {
						DataField grpActivTypeField = new DataField("IDGRPACTIVTYPE", "Long", filterPage.getActivityTypeId());
						rec01.add(grpActivTypeField);
					}
					if (filterPage.getStartDate() != null) {
						DataField startDateField = new DataField("STARTDATE", "Date", filterPage.getStartDate());
						rec01.add(startDateField);
					}
					if (filterPage.getEndDate() != null) {
						DataField endDateField = new DataField("ENDDATE", "Date", filterPage.getEndDate());
						rec01.add(endDateField);
					}
					if(filterPage.getStatusOption() == 1){
						DataField whereField = new DataField("WHERE", "String", "A.WRITEOFFDATE IS NOT NULL");
						rec01.add(whereField);
					}
					else{
						DataField whereField = new DataField("WHERE", "String", "A.WRITEOFFDATE IS NULL");
						rec01.add(whereField);
					}

					RecordSet result = new RecordSet();
					result.add(rec01);
					loadActivities(result);
					// Stored after the load has started; loadActivities never reads lastFilter
					// itself, only reverseFinish does.
					lastFilter = result;
				}
				//e.g: voltou sem filtrar
				previousScreen.showBack();
			}
		});
		filterPage.show();
	}

	/**
	 * Replaces the row map and runs the first load with the default filter. Errors thrown before
	 * the asynchronous call starts are shown in a message box.
	 */
	private void initialLoad() {
		try {
			recordByItem = new LinkedHashMap<>();
			loadActivities(null);
		} catch (Exception e) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
		}
	}

	/**
	 * Replaces the list content with a blank spacer button above the animated Running.gif. If
	 * reading the resource fails, only the message is printed and the list stays empty.
	 */
	private void showLoading() {
		Panel loadingPanel;
		try {
			this.activityList.removeAll();
			InputStream in = Application.getInstance().getResourceAsStream(Screen.class, "/Running.gif");
			loadingPanel = BoxLayout.encloseVertical(new Button(" "), new GifPanel(IOUtils.readImage(in, 1177720)));
			activityList.addComponent(loadingPanel);
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}
		repaint();
	}

	/**
	 * Builds the cards with buildRows and wraps each in a toggleable SelectableRow. All rows share
	 * one ButtonGroup. Each detail panel is hidden behind a "Ver detalhes" toggle, and the
	 * row-to-Record link is stored. An "Error" field in the first row aborts with an error box
	 * instead.
	 */
	private void showResults(RecordSet result) {
		ButtonGroup group = new ButtonGroup();
				
		if (result != null && !result.rows.isEmpty()) {
						
			if (result.rows.get(0).getField("Error") != null) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Erro na execução da pesquisa.\n["+ result.rows.get(0).getField("Error").getText()+ "]");
				return;
			}
			
			itemPanels = buildRows(result);
			
			detailPanels = null;
			
			if(itemPanels != null && itemPanels.length > 0){
				detailPanels = new Panel[itemPanels.length];
				for(int i  = 0; i < itemPanels.length; i++){
					// Child 1 of each card is its detail panel, as added by buildRows.
					detailPanels[i] = (Panel) itemPanels[i].getComponentAt(1);
				}
			}
			
			int index = 0;
			for (Iterator iterator = result.rows.iterator(); iterator.hasNext();)
			{
				Record record = (Record) iterator.next();
				// This is the outer card, not the summary panel, so the transparency and the
				// toggle apply to the whole card.
				Panel itemPanel = itemPanels[index];
				final SelectableRow selectableRow = new SelectableRow();
				
				selectableRow.setOwner(itemPanel);
				selectableRow.setToggle(true);
				selectableRow.setGroup(group);
				
				selectableRow.addToRegion("Center", itemPanel);	
				
				// The Label UIID and zero transparency make the row itself plain. The card
				// underneath carries the background, dimmed to 30 until the row is selected.
				selectableRow.setUIID("Label");				
				selectableRow.getStyle().setBgTransparency(0);
				itemPanel.getStyle().setBgTransparency(30);
				
				Component detail;
				// os detalhes de uma atividade de grupo (detailPanels) são do tipo Panel
				if(detailPanels != null && detailPanels.length != 0){
					detail = detailPanels[index];
				} else {
					detail = null;
				}
								
				// A toggle is created for every row but added only when the row has a detail
				// panel.
				final Button detailsToggle = ComponentFactory.createButton(true, "Ver detalhes", ColorPalette.colorTeal);
				
				if(detail != null){
					
					// Every detail panel starts hidden, and the first tap on its toggle reveals
					// it.
					detail.setVisible(false);
					detail.setHidden(true, false);
					
					Panel expandCode = addDetailsToggle(detailsToggle);
					itemPanel.add(expandCode);					
				}
				
				// um toque no botão "Ver detalhes" mostra ou esconde o painel de detalhes
				selectableRow.addActionListener(event -> {
					if (detailPanels != null && detailPanels.length > 0) {
						// Finds the child the tap landed on. Only taps on the toggle flip the
						// details; any other tap just leaves the row command set to "select".
						Component touched = selectableRow.findComponentAt(event.getX(), event.getY());
						selectableRow.setCommand(new Action("select"));
						if (touched == detailsToggle) {
							selectableRow.setCommand(new Action("details"));
							detail.setVisible(!detail.isHidden());
							detail.setHidden(!detail.isHidden(), false);
							// The icon follows the new state: the collapse icon while hidden, the
							// expand icon while shown.
							if (detail.isHidden()) {
								detailsToggle.setIcon(collapseIcon);
							} else {
								detailsToggle.setIcon(expandIcon);
							}
							detailsToggle.repaint();
						}
					}
					activityList.revalidate();
				});
				// destaca a linha tocada e esmaece as demais
				selectableRow.addPointerPressedListener(event -> {
					deselectOthers(selectableRow);
					// The selection state read at press time chooses between the highlight level
					// 90 and the dimmed level 30; the other rows were already dimmed by
					// deselectOthers.
					if (selectableRow.isSelected()) {
						itemPanel.getStyle().setBgTransparency(90);
					} else {
						itemPanel.getStyle().setBgTransparency(30);
					}
					activityList.revalidate();
				});
				activityList.add(selectableRow);
				// getSelectedActivity resolves a selected row back to its Record through this
				// entry.
				recordByItem.put(selectableRow, record); //seta o mapeamento entre uma linha e um registro
				index++;
			}
			activityList.revalidate();
		}
	}
	
	/**
	 * After confirmation, undoes the write-off of the selected activity. WRITEOFF goes to 0, and
	 * _SETNULL "|2|3|" names the zero-based positions of WRITEOFFDATE and IDPROFWRITEOFF in the
	 * record. Unlike the other saves, it reloads with lastFilter so the user's search is kept; a
	 * null lastFilter falls back to the default window.
	 */
	private void reverseFinish() {
		try {
			Record currentRecord = getSelectedActivity();
			if (currentRecord == null) {
				MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione uma atividade de grupo para estornar sua finalização.");
				return;
			}

			boolean yes = MessageBox.show(MessageType.CONFIRMATION, DialogOptions.YES_NO, "Deseja estornar a finalização da atividade selecionada?");

			if (yes){
				RecordSet rsInput = new RecordSet();
				Long id = (Long) currentRecord.getField("ID").getValue();

				DataField datafieldID = new DataField("ID", "Long", id);				
				DataField datafieldWriteOff = new DataField("WRITEOFF", "Integer", Integer.valueOf(0));
				
				DataField datafieldIdProfWriteOff = new DataField("IDPROFWRITEOFF", "Long", null);
				DataField datafieldWriteOffDate = new DataField("WRITEOFFDATE", "Integer", null);
				
				DataField datafieldNewRow = new DataField("_NEWROW", "Integer", Integer.valueOf(0));
				DataField datafieldKeyName = new DataField("_KEYNAME", "String", "ID");
				// The list "|2|3|" uses the same bar-separated format as the editor's _SETNULL.
				DataField datafieldSetNull = new DataField("_SETNULL", "String", "|2|3|");
				
				Record record = new Record();
				
				// The add order must keep WRITEOFFDATE and IDPROFWRITEOFF at positions 2 and 3,
				// matching the _SETNULL list.
				record.add(datafieldID);
				record.add(datafieldWriteOff);				
				record.add(datafieldWriteOffDate);//null para estornar
				record.add(datafieldIdProfWriteOff);//null para estornar				
				record.add(datafieldNewRow);
				record.add(datafieldKeyName);
				record.add(datafieldSetNull);
				
				rsInput.add(record);

				final String objectID = "CAPGRPACTIV";

				try {
					ComponentFactory.save(session, objectID, rsInput);
					MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação concluída");
					loadActivities(lastFilter);
					
				} catch (ServiceException e) {
					MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
				}
			}
		} catch (Exception e) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
		}
	}
	
	/**
	 * Stores the action passed in by the opener, replacing any earlier one.
	 */
	public void setBackAction(Action action) {
		backAction = action;
	}
	

	/** The opener's logout command (the main menu hands it on to the screens it opens). */
	private Action parentRef;

	public void setParentRef(Action parentRef) {
		this.parentRef = parentRef;
	}
}
