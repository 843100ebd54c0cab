/*
 * Shows the participants admitted to one activity as a scrolling list of selectable cards. A bar
 * at the bottom adds a resident, opens notes for the selected one, goes back or removes one. The
 * constructor creates the buttons before buildLayout places them, and buildLayout creates
 * contentPanel before loadData starts the first query. fetchRecords puts a loading indicator in
 * contentPanel and calls the service; onSuccess passes the returned "rsResult" set to
 * populateRows, which asks buildRows for one card per record and wraps each card in a
 * SelectableRow. rowRecords maps each of those rows to its record, and getSelectedRecord and
 * selectRecord read that map to turn the on-screen selection back into data.
 */
package app.activity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;

import app.model.CacheManager;
import app.model.ComponentFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import widgets.GifPanel;
import widgets.SpanLabel;
import widgets.SelectableRow;
import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceCallback;
import api.ServiceError;
import api.Session2;
import events.ActionEvent;
import events.ActionListener;
import toast.Toast;
import graphics.Colors;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import util.IOUtils;
import app.admission.StatusPanel;
import styles.Border;
import styles.Style;
import styles.RoundRectBorder;
import styles.StyleFactory;
import ui.Action;
import ui.Application;
import ui.Stroke;
import ui.Font;
import ui.Button2;
import ui.ButtonGroup;
import ui.Component;
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import ui.Screen;

public class AdmissionsScreen extends StatusPanel {
	/**
	 * Result map of the latest successful query; set to null when a query fails.
	 */
	private Map<String, RecordSet> queryResult;
	/**
	 * Keys are the SelectableRow objects added to contentPanel and values are their records;
	 * populateRows clears and refills it, so rows from an older list no longer resolve.
	 */
	private LinkedHashMap rowRecords;
	/**
	 * The "rsResult" set currently shown in the list.
	 */
	private RecordSet currentResult;
	/**
	 * Card panels from the last buildRows call; entry i belongs to the i-th record of that result
	 * set.
	 */
	Panel[] rowPanels;
	Panel contentPanel;
	private Button2 searchButton;
	private Button2 newButton;
	private Button2 apontamentosButton;
	private Button2 backButton;
	/**
	 * Session used for the list query, constant lookups and saving, and handed to the panels
	 * opened from this screen.
	 */
	Session2 service;
	private Long activityId;
	private Button2 removeButton;
	/**
	 * Decides whether the add and remove buttons are enabled, and is passed on to the notes panel.
	 */
	private boolean editable;

	public AdmissionsScreen(final Session2 service, String title, final Long activityId, boolean editable) {
		this.rowRecords = new LinkedHashMap();
		this.currentResult = null;
		this.editable = false;
		this.setTitle(title);
		this.service = service;
		this.activityId = activityId;
		this.editable = editable;
		IwMobileApp.getInstance().showDebugMenu(this, 1);
		this.setScrollableY(false);
		// Order matters: buildLayout adds these button fields to its grid, so they must exist
		// first, and loadData fills contentPanel, which buildLayout creates.
		this.createButtons();
		this.buildLayout();
		this.loadData();
	}

	/**
	 * Builds one card per record in iteration order, so the returned array lines up index by index
	 * with result.records; populateRows walks the same list again and relies on that alignment.
	 * Clearing contentPanel here also removes the loading indicator.
	 */
	private Panel[] buildRows(RecordSet result) {
		this.contentPanel.removeAll();
		this.contentPanel.revalidate();
		Panel[] rpanels = new Panel[result.records.size()];
		int idx = 0;
		Iterator itor = result.records.iterator();

		while (itor.hasNext()) {
			Record r = (Record) itor.next();
			// IDAdmission is expected to be non-null, since the header line below unboxes it with
			// longValue.
			Long admissionId = (Long) r.getField("IDAdmission").getValue();
			Long entityServiceId = (Long) r.getField("IDIMAGE").getValue();
			String entityName = r.getField("NAME").getString();
			String entityShortName = r.getField("SHORTNAME").getString();
			String ageText = r.getField("PATIENTAGE").getString();
			Integer gender = (Integer) r.getField("GENDER").getValue();
			Date dataNasc = (Date) r.getField("BIRTHDAY").getValue();
			String departmentName = r.getField("DEPARTMENTNAME").getString();
			String placeName = r.getField("ATTENDANCEPLACENAME").getString();
			String descricao = r.getField("ACTIVCOMMENTS").getString();
			Integer countOfCheckList = (Integer) r.getField("CLINICVARAPPOINTS").getValue();
			// A null or zero count hides the Check-List part.
			boolean displayNotesButton = countOfCheckList != null && countOfCheckList > 0;
			boolean displayImage = entityServiceId != null;
			// Comments made only of whitespace count as absent.
			boolean displayComments = descricao != null && descricao.trim().length() > 0;
			String genderLabel = "";
			if (gender != null) {
				String constantName = "K_GLB_GENDER";
				// The gender code is turned into text through the cached "K_GLB_GENDER" constant;
				// with no gender the label stays "".
				genderLabel = CacheManager.getConstantValue(this.service, constantName, gender.intValue());
			}

			// Nulls become empty strings so the header does not print "null".
			ageText = ageText == null ? "" : ageText;
			entityShortName = entityShortName == null ? "" : entityShortName;
			Panel content = new Panel(BoxLayout.vertical());
			content.getStyle().setPaddingUnit((byte) 2);
			content.getStyle().setPadding(1, 0, 1, 1);
			// Example: short name "ANA", id 42, age "80" and label "F" give "ANA[42]  80  F".
			String line1Label = entityShortName + "[" + admissionId.longValue() + "]  " + ageText + "  " + genderLabel;
			SpanLabel contentLabel = new SpanLabel(line1Label);
			contentLabel.getStyle().setPaddingUnit((byte) 2);
			contentLabel.getStyle().setPadding(1, 0, 1, 1);
			contentLabel.getTextStyle().setFont(Font.create(64, 1, 16));
			contentLabel.getTextStyle().setFgColor(ColorPalette.colorForestGreen);
			contentLabel.getTextStyle().setBgColor(Colors.white);
			content.add(contentLabel);
			// The formatted birth date is appended to the full-name line.
			if (dataNasc != null) {
				entityName += "   *Nasc.: " + IwMobileApp.getInstance().formatDate(dataNasc);
			}

			SpanLabel contentLabel2 = new SpanLabel(entityName);
			contentLabel2.getStyle().setPaddingUnit((byte) 2);
			contentLabel2.getStyle().setPadding(0, 0, 1, 1);
			contentLabel2.getTextStyle().setFont(Font.create(64, 1, 8));
			contentLabel2.getTextStyle().setFgColor(ColorPalette.colorNavy);
			contentLabel2.getTextStyle().setBgColor(Colors.white);
			contentLabel2.getTextStyle().setAlignment(0);
			content.add(contentLabel2);
			SpanLabel contentLabel4;
			// Department and place lines are added only for non-null values; an empty string still
			// produces a line.
			if (departmentName != null) {
				contentLabel4 = new SpanLabel(departmentName);
				contentLabel4.getStyle().setPaddingUnit((byte) 2);
				contentLabel4.getStyle().setPadding(1, 0, 1, 1);
				contentLabel4.getTextStyle().setFont(Font.create(64, 1, 0));
				contentLabel4.getTextStyle().setFgColor(ColorPalette.colorForestGreen);
				contentLabel4.getTextStyle().setBgColor(Colors.white);
				content.add(contentLabel4);
			}

			if (placeName != null) {
				contentLabel4 = new SpanLabel(placeName);
				contentLabel4.getStyle().setPaddingUnit((byte) 2);
				contentLabel4.getStyle().setPadding(1, 1, 1, 1);
				contentLabel4.getTextStyle().setFont(Font.create(64, 1, 0));
				contentLabel4.getTextStyle().setFgColor(ColorPalette.colorForestGreen);
				contentLabel4.getTextStyle().setBgColor(Colors.white);
				content.add(contentLabel4);
			}

			// Build the "Imagem / Descrição / Check-List" summary, separating only present parts
			String separator = " / ";
			// Traces: with image and check-list but no description, notesText is "Imagem",
			// separator takes imageSeparator " / ", and the result is "Imagem / Check-List". With
			// only description and check-list, imageSeparator is "" and separator keeps " / ",
			// giving "Descrição / Check-List". With only check-list, separator becomes "" and the
			// result is "Check-List".
			String imageSeparator;
			String notesText;
			if (displayImage) {
				imageSeparator = " / ";
				notesText = "Imagem";
			} else {
				notesText = "";
				imageSeparator = "";
			}

			if (displayComments) {
				notesText = notesText + imageSeparator + "Descrição";
			} else {
				separator = imageSeparator;
			}

			if (displayNotesButton) {
				notesText = notesText + separator + "Check-List";
			}

			// The coral "Apontamento:" line appears only when at least one of the three parts is
			// present.
			if (notesText.length() > 0) {
				Style tabStyle = StyleFactory.getInstance().getComponentStyle("Button");
				tabStyle.setBgColor(ColorPalette.colorCoral);
				tabStyle.setFgColor(ColorPalette.colorCoral);
				tabStyle.setAlignment(4);
				Icon iconTab = IconFactory.createMaterial('\ue88f', tabStyle).scale(70);
				String checklistText = "Apontamento: " + notesText;
				SpanLabel labelChecklist = new SpanLabel(checklistText);
				labelChecklist.setIcon(iconTab);
				labelChecklist.getStyle().setPaddingUnit((byte) 2);
				labelChecklist.getStyle().setPadding(1, 1, 1, 1);
				labelChecklist.getTextStyle().setFont(Font.create(64, 1, 8));
				labelChecklist.getTextStyle().setFgColor(ColorPalette.colorCoral);
				labelChecklist.getTextStyle().setBgColor(Colors.white);
				content.add(labelChecklist);
			}

			Component mySpacer1 = new Panel(BoxLayout.vertical());
			mySpacer1.getStyle().setPaddingUnit((byte) 2);
			mySpacer1.getStyle().setPadding(0, 1, 1, 1);
			Panel bullet = new Panel(BoxLayout.vertical());
			// The outer bullet panel, not content, is what populateRows wraps in a SelectableRow
			// and what the selection code dims or raises.
			rpanels[idx] = bullet;
			bullet.addComponent(content);
			bullet.getStyle().setBgTransparency(0);
			bullet.getStyle().setBorder(RoundRectBorder.create().opacity(0).radius(10).border(new Stroke(2.0F, 2, 0, 1.0F)));
			bullet.getStyle().setPaddingUnit((byte) 2);
			bullet.getStyle().setPadding(0, 1, 0, 0);
			bullet.getStyle().setBgColor(ColorPalette.colorSteelBlue);
			bullet.getStyle().setFgColor(ColorPalette.colorTeal);
			++idx;
		}

		return rpanels;
	}

	/**
	 * "Novo" opens the add-resident screen. It is enabled only when the screen is editable, and
	 * its disabled icon is built from the disabled style so the icon follows the disabled colours.
	 */
	private Button2 createNewButton() {
		Style n = StyleFactory.getInstance().getComponentStyle("Button");
		n.setBgColor(ColorPalette.colorForestGreen);
		n.setFgColor(ColorPalette.colorForestGreen);
		n.setAlignment(4);
		Icon fileIcon = IconFactory.createMaterial('\ue89c', n).scale(100);
		Button2 button = new Button2("Novo", fileIcon);
		button.setTextPosition(2);
		button.getStyle().setAlignment(4);
		Style normal = button.getUnselectedStyle();
		normal.setFont(Font.create(64, 0, 8));
		normal.setFgColor(ColorPalette.colorForestGreen);
		normal.setBgColor(Colors.white);
		Style over = button.getSelectedStyle();
		over.setFont(Font.create(64, 0, 8));
		over.setFgColor(Colors.lightGray);
		over.setBgColor(Colors.lightGray);
		Style pressed = button.getPressedStyle();
		pressed.setFont(Font.create(64, 0, 8));
		pressed.setFgColor(Colors.lightGray);
		pressed.setBgColor(Colors.lightGray);
		button.getStyle().setPaddingUnit((byte) 2);
		button.getStyle().setPadding(0, 0, 0, 0);
		button.getStyle().setAlignment(4);
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				AdmissionsScreen.this.openAddResident();
			}
		});
		button.setEnabled(editable);
		button.setDisabledIcon(ComponentFactory.createIcon(button.getDisabledStyle(), '\ue89c'));
		return button;
	}

	/**
	 * "Apontamentos" opens the notes panel for the selected record. It is not tied to editable;
	 * that flag is passed on to the panel instead.
	 */
	private Button2 createAppointmentsButton() {
		Style n = StyleFactory.getInstance().getComponentStyle("Button");
		n.setBgColor(ColorPalette.colorForestGreen);
		n.setFgColor(ColorPalette.colorForestGreen);
		n.setAlignment(4);
		Icon fileIcon = IconFactory.createMaterial('\ue745', n).scale(100);
		Button2 button = new Button2("Apontamentos", fileIcon);
		button.setTextPosition(2);
		button.getStyle().setAlignment(4);
		Style normal = button.getUnselectedStyle();
		normal.setFont(Font.create(64, 0, 8));
		normal.setFgColor(ColorPalette.colorForestGreen);
		normal.setBgColor(Colors.white);
		Style over = button.getSelectedStyle();
		over.setFont(Font.create(64, 0, 8));
		over.setFgColor(Colors.lightGray);
		over.setBgColor(Colors.lightGray);
		Style pressed = button.getPressedStyle();
		pressed.setFont(Font.create(64, 0, 8));
		pressed.setFgColor(Colors.lightGray);
		pressed.setBgColor(Colors.lightGray);
		button.getStyle().setPaddingUnit((byte) 2);
		button.getStyle().setPadding(0, 0, 0, 0);
		button.getStyle().setAlignment(4);
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				AdmissionsScreen.this.openAppointments();
			}
		});
		return button;
	}

	/**
	 * "Voltar" fires the back command installed on whichever screen is current, with a null event,
	 * so it acts like that screen's own back action.
	 */
	private Button2 createBackButton() {
		Style n = StyleFactory.getInstance().getComponentStyle("Button");
		n.setBgColor(ColorPalette.colorForestGreen);
		n.setFgColor(ColorPalette.colorForestGreen);
		n.setAlignment(4);
		Icon fileIcon = IconFactory.createMaterial('\ue5c4', n).scale(100);
		Button2 button = new Button2("Voltar", fileIcon);
		button.setTextPosition(2);
		Style normal = button.getUnselectedStyle();
		normal.setFont(Font.create(64, 0, 8));
		normal.setFgColor(ColorPalette.colorForestGreen);
		normal.setBgColor(Colors.lightGray);
		Style over = button.getSelectedStyle();
		over.setFont(Font.create(64, 0, 8));
		over.setFgColor(Colors.lightGray);
		over.setBgColor(Colors.lightGray);
		button.getStyle().setAlignment(4);
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Application.getInstance().getCurrent().getBackCommand().actionPerformed(null);
			}
		});
		return button;
	}

	/**
	 * Like the new button, enabled only when the screen is editable.
	 */
	private Button2 createRemoveButton() {
		Style n = StyleFactory.getInstance().getComponentStyle("Button");
		n.setBgColor(ColorPalette.colorForestGreen);
		n.setFgColor(ColorPalette.colorForestGreen);
		n.setAlignment(4);
		Icon fileIcon = IconFactory.createMaterial('\ue16c', n).scale(100);
		Button2 button = new Button2("Remover Partic.", fileIcon);
		button.setTextPosition(2);
		button.getStyle().setAlignment(4);
		Style normal = button.getUnselectedStyle();
		normal.setFont(Font.create(64, 0, 8));
		normal.setFgColor(ColorPalette.colorForestGreen);
		normal.setBgColor(Colors.white);
		Style over = button.getSelectedStyle();
		over.setFont(Font.create(64, 0, 8));
		over.setFgColor(Colors.lightGray);
		over.setBgColor(Colors.lightGray);
		Style pressed = button.getPressedStyle();
		pressed.setFont(Font.create(64, 0, 8));
		pressed.setFgColor(Colors.lightGray);
		pressed.setBgColor(Colors.lightGray);
		button.getStyle().setPaddingUnit((byte) 2);
		button.getStyle().setPadding(0, 0, 0, 0);
		button.getStyle().setAlignment(4);
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				AdmissionsScreen.this.removeParticipant();
			}
		});
		button.setEnabled(editable);
		button.setDisabledIcon(ComponentFactory.createIcon(button.getDisabledStyle(), '\ue16c'));
		return button;
	}

	/**
	 * "Pesquisar" reruns the query without reselecting any row.
	 */
	private Button2 createSearchButton() {
		Style n = StyleFactory.getInstance().getComponentStyle("Button");
		n.setBgColor(ColorPalette.colorForestGreen);
		n.setFgColor(ColorPalette.colorForestGreen);
		n.setAlignment(4);
		Icon fileIcon = IconFactory.createMaterial('\ue8b6', n).scale(100);
		Button2 button = new Button2("Pesquisar", fileIcon);
		button.getStyle().setAlignment(4);
		button.setTextPosition(2);
		Style normal = button.getUnselectedStyle();
		normal.setFont(Font.create(64, 0, 8));
		normal.setFgColor(ColorPalette.colorForestGreen);
		normal.setBgColor(Colors.lightGray);
		Style over = button.getSelectedStyle();
		over.setFont(Font.create(64, 0, 8));
		over.setFgColor(Colors.lightGray);
		over.setBgColor(Colors.lightGray);
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				AdmissionsScreen.this.refresh();
			}
		});
		return button;
	}

	/**
	 * Needs a selected row; with none, an information box is shown and nothing is sent. Only a yes
	 * to the confirmation builds and sends the request.
	 */
	private void removeParticipant() {
		try {
			Record r = this.getSelectedRecord();
			if (r == null) {
				MessageBox.show(MessageType.INFORMATION, DialogOptions.OK,
						"Selecione um participante para excluí-lo da atividade.");
			} else if (MessageBox.show(MessageType.CONFIRMATION, DialogOptions.YES_NO,
					"Deseja remover da atividade o participante selecionado ?")) {
				// One-record request keyed by the row's "ID" field (not IDAdmission), with
				// "_KEYNAME" naming that field, handed to ComponentFactory.saveRecords for
				// "CAPGRPACTIVADM".
				RecordSet input = new RecordSet();
				Long idGrpActividAdm = (Long) r.getField("ID").getValue();
				DataField fIdGrpActividAdm = new DataField("ID", "Long", idGrpActividAdm);
				DataField fNewRow = new DataField("_NEWROW", "Integer", 0);
				DataField fKeyName = new DataField("_KEYNAME", "String", "ID");
				Record rIn = new Record();
				rIn.add(fIdGrpActividAdm);
				rIn.add(fNewRow);
				rIn.add(fKeyName);
				input.add(rIn);
				// If saving throws, the success box and refresh are skipped and the catch below
				// shows the exception message.
				ComponentFactory.saveRecords(this.service, "CAPGRPACTIVADM", input);
				MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação concluída");
				// The list is rebuilt with no row selected.
				this.refresh();
			}

		} catch (Exception e) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
		}

	}

	/**
	 * Returns the record of the first selected SelectableRow in contentPanel, or null when none is
	 * selected, including while only the loading indicator is shown.
	 */
	private Record getSelectedRecord() {
		for (int i = 0; i < this.contentPanel.getComponentCount(); ++i) {
			Component comp = this.contentPanel.getComponentAt(i);
			if (comp instanceof SelectableRow) {
				SelectableRow row = (SelectableRow) comp;
				if (row.isSelected()) {
					return (Record) this.rowRecords.get(row);
				}
			}
		}

		return null;
	}

	/**
	 * Puts a vertically scrolling list in the centre and, at the bottom, a one-row, four-column
	 * grid holding the new, notes, back and remove buttons in that order.
	 */
	private void buildLayout() {
		this.contentPanel = new Panel(BoxLayout.vertical());
		this.contentPanel.setScrollableY(true);
		this.contentPanel.setScrollableX(false);
		this.contentPanel.setScrollVisible(true);
		Border bspacing = Border.createLine(2, Colors.lightGray);
		Border spacing = Border.createEmpty();
		Panel buttonsPnl = new Panel(new BorderLayout());
		// A compound border with a 2-wide light-gray line and empty sides sets the bar apart from
		// the list.
		buttonsPnl.getStyle().setBorder(Border.createCompound(bspacing, spacing, spacing, spacing));
		buttonsPnl.getStyle().setPaddingUnit((byte) 2);
		buttonsPnl.getStyle().setPadding(1, 0, 0, 0);
		Panel gridpnl = new Panel(new GridLayout(1, 4));
		gridpnl.getStyle().setPaddingUnit((byte) 2);
		gridpnl.getStyle().setPadding(1, 1, 0, 0);
		gridpnl.addComponent(this.newButton);
		gridpnl.addComponent(this.apontamentosButton);
		gridpnl.addComponent(this.backButton);
		gridpnl.addComponent(this.removeButton);
		buttonsPnl.addComponent("Center", gridpnl);
		this.setLayout(new BorderLayout());
		this.addComponent("Center", this.contentPanel);
		this.addComponent("South", buttonsPnl);
	}

	// Highlights the clicked row and dims all the others
	static void onRowAction(AdmissionsScreen screen, SelectableRow row, Panel cell, ActionEvent evt) {
		// Other rows are dimmed first so only this cell shows the new state: 90 when selected, 30
		// when the toggle was just turned off.
		screen.resetOtherRows(row);
		if (row.isSelected()) {
			cell.getStyle().setBgTransparency(90);
		} else {
			cell.getStyle().setBgTransparency(30);
		}
		screen.contentPanel.refreshLayout();
	}

	/**
	 * Sets each Panel child of every other SelectableRow to transparency 30 and skips the current
	 * row, whose look the caller sets. Children that are not rows, such as the loading indicator,
	 * are ignored.
	 */
	final void resetOtherRows(SelectableRow current) {
		for (int i = 0; i < this.contentPanel.getComponentCount(); ++i) {
			Component childC = this.contentPanel.getComponentAt(i);
			if (childC instanceof SelectableRow && childC != current) {
				for (int z = 0; z < ((SelectableRow) childC).getComponentCount(); ++z) {
					Component base1 = ((SelectableRow) childC).getComponentAt(z);
					if (base1 instanceof Panel) {
						((Panel) base1).getStyle().setBgTransparency(30);
					}
				}
			}
		}

	}

	/**
	 * The catch covers only exceptions thrown while starting the query; failures delivered to the
	 * callback are shown by its onFailure.
	 */
	private void loadData() {
		try {
			this.rowRecords = new LinkedHashMap();
			this.refresh();
		} catch (Exception e) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
		}

	}

	/**
	 * Must run before buildLayout, which places these fields.
	 */
	private void createButtons() {
		this.searchButton = this.createSearchButton();
		this.newButton = this.createNewButton();
		this.apontamentosButton = this.createAppointmentsButton();
		this.backButton = this.createBackButton();
		this.removeButton = this.createRemoveButton();
	}

	/**
	 * Fetch with no record to reselect.
	 */
	private void refresh() {
		this.fetchRecords((Record) null);
	}

	/**
	 * Clears the list and queries the service for records whose IDGRPACTIV equals activityId. When
	 * toBeActivated is non-null, the row with the same "ID" is selected after the list is rebuilt.
	 * The list is filled only inside the callback.
	 */
	private void fetchRecords(final Record toBeActivated) {
		this.contentPanel.removeAll();
		this.contentPanel.revalidate();
		DataField fldIDGrpActi0 = new DataField("IDGRPACTIV", "Long", this.activityId);
		Record rKey = new Record();
		rKey.add(fldIDGrpActi0);
		RecordSet rsKeys = new RecordSet();
		rsKeys.add(rKey);
		Map<String, Object> params = new HashMap();
		// Fixed request parameters sent as they stand to "GetRecordSql"; rsFilter carries the
		// activity key and rsInput is empty.
		params.put("ID", 0L);
		params.put("FormID", 172L);
		params.put("KeyIndex", Integer.valueOf(-474));
		params.put("rsFilter", rsKeys);
		params.put("rsInput", new RecordSet());
		ServiceCallback callback = new ServiceCallback<Map<String, RecordSet>>() {
			@Override
			public void onFailure(ServiceError error) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK, error.getMessage() + "\n" + error.getDetails());
				// On failure the previous result is dropped and the list cleared.
				AdmissionsScreen.this.queryResult = null;
				AdmissionsScreen.this.contentPanel.removeAll();
				AdmissionsScreen.this.getContentPane().forceRevalidate();
			}

			@Override
			public void onSuccess(Map<String, RecordSet> result) {
				AdmissionsScreen.this.queryResult = result;
				// A null map, a missing "rsResult" or an empty set all end as an empty list plus a
				// toast.
				if (AdmissionsScreen.this.queryResult == null
						|| AdmissionsScreen.this.queryResult.get("rsResult") == null
						|| ((RecordSet) AdmissionsScreen.this.queryResult.get("rsResult")).records.isEmpty()) {
					AdmissionsScreen.this.contentPanel.removeAll();

					try {
						// Toast errors are swallowed so the list update still finishes.
						Toast.make(IwMobileApp.getInstance().getCurrentForm(), "Nenhum registro retornado", 0).show();
					} catch (Exception ignored) {
					}
				} else {
					AdmissionsScreen.this.currentResult = (RecordSet) AdmissionsScreen.this.queryResult.get("rsResult");
					// populateRows may stop early when the first record carries an "Error" field;
					// selectRecord then finds no rows and selects nothing.
					AdmissionsScreen.this.populateRows(AdmissionsScreen.this.currentResult);
					if (toBeActivated != null) {
						AdmissionsScreen.this.selectRecord(toBeActivated);
					}
				}

				// Runs in both branches so the cleared or rebuilt list is laid out again.
				AdmissionsScreen.this.getContentPane().forceRevalidate();
			}
		};
		// The loading indicator is shown before the call; it stays until the callback clears the
		// list.
		this.showLoading();
		// The online state only picks the toast text; the same service call is made either way.
		boolean online = this.service.isOnline();

		try {
			if (online) {
				Toast.make(IwMobileApp.getInstance().getCurrentForm(), "Buscando Dados Servidor ...", 1).show();
			} else {
				Toast.make(IwMobileApp.getInstance().getCurrentForm(), "Dados buscados do Cache ...", 1).show();
			}
		} catch (Exception ignored) {
		}

		// The callback may run after this method returns, so anything that depends on the new rows
		// belongs in onSuccess.
		this.service.call("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecordSql", params, callback);
	}

	/**
	 * Rows are new objects after every fetch, so the earlier record is matched by its "ID" value
	 * rather than by identity. The first match is selected and its lead cell raised to
	 * transparency 90; with no match nothing is selected. Both records need a non-null "ID".
	 */
	private void selectRecord(Record toBeActivated) {
		Long targetId = (Long) toBeActivated.getField("ID").getValue();

		for (int i = 0; i < this.contentPanel.getComponentCount(); ++i) {
			Component c = this.contentPanel.getComponentAt(i);
			if (c instanceof SelectableRow) {
				Record rr2 = (Record) this.rowRecords.get((SelectableRow) c);
				if (rr2 != null) {
					Long id2 = (Long) rr2.getField("ID").getValue();
					if (targetId.longValue() == id2.longValue()) {
						((SelectableRow) c).setSelected(true);
						((SelectableRow) c).getLeadComponent().getStyle().setBgTransparency(90);
						return;
					}
				}
			}
		}

	}

	/**
	 * Replaces the list with a blank button next to the animated "/Running.gif". If reading the
	 * image throws IOException, the message is printed and the list stays empty; the screen is
	 * revalidated either way.
	 */
	private void showLoading() {
		try {
			this.contentPanel.removeAll();
			InputStream is = Application.getInstance().getResourceAsStream(Screen.class, "/Running.gif");
			Button2 x = new Button2(" ");
			GifPanel imgPanel = new GifPanel(IOUtils.loadImage(is, 1177720));
			Panel p2 = BoxLayout.enclose(x, imgPanel);
			this.contentPanel.addComponent(p2);
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}

		this.revalidate();
	}

	/**
	 * Clears rowRecords and starts a new ButtonGroup so only rows of this result share selection;
	 * a null or empty result leaves the list untouched.
	 */
	private void populateRows(RecordSet result) {
		this.rowRecords.clear();
		ButtonGroup g = new ButtonGroup();
		if (result != null && !result.records.isEmpty()) {
			// When the first record has an "Error" field, a message is shown and no rows are
			// built; buildRows, which clears the panel, is not reached, so the loading indicator
			// from showLoading remains.
			if (result.records.get(0).getField("Error") != null) {
				MessageBox.show(MessageType.ERROR, DialogOptions.OK,
						"Erro na execução da pesquisa.\n[" + result.records.get(0).getField("Error").getString() + "]");
				return;
			}

			this.rowPanels = this.buildRows(result);
			int idx = 0;

			// idx advances with the iterator, so rowPanels[idx] is the card built for r.
			for (Iterator itor = result.records.iterator(); itor.hasNext(); ++idx) {
				Record r = (Record) itor.next();
				Panel cell = this.rowPanels[idx];
				// Each card becomes the lead component of a toggle row in group g; the row itself
				// is transparent and the card starts dimmed at 30.
				SelectableRow b = new SelectableRow();
				b.setLeadComponent(cell);
				b.setToggle(true);
				b.setGroup(g);
				b.add("Center", cell);
				b.setUIID("Label");
				b.getStyle().setBgTransparency(0);
				cell.getStyle().setBgTransparency(30);
				// Each new row gets its own listener, built from this screen, the row and its
				// card.
				b.addSelectionListener(ForwardingActionThree.create(this, b, cell));
				this.contentPanel.add(b);
				// Mapping the row to its record lets getSelectedRecord and selectRecord recover
				// data from a selection.
				this.rowRecords.put(b, r);
			}

			this.contentPanel.refreshLayout();
		}

	}

	/**
	 * The current screen is captured before the add panel is shown, so that panel's back command
	 * returns here. A result of -1 skips the refresh; any other result reloads the list.
	 */
	private void openAddResident() {
		try {
			final Screen screen = Application.getInstance().getCurrent();
			final AdmissionActivityPanel addPanel = new AdmissionActivityPanel(this.service, "Incluir Residente",
					this.activityId);
			addPanel.show();
			addPanel.setBackCommand(new Action(translate("TT_Back")) {
				@Override
				public void actionPerformed(ActionEvent evt) {
					int result = addPanel.getResult();
					if (result != -1) {
						AdmissionsScreen.this.refresh();
					}

					screen.showBack();
				}
			});
		} catch (Exception e) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
		}

	}

	/**
	 * Needs a selected row. On back from the notes panel, a changed description prompts first, and
	 * a no answer stays on the panel. On leaving, a result other than -1 refetches and reselects
	 * the same admission by its ID.
	 */
	private void openAppointments() {
		try {
			final Record rSelAdmission = this.getSelectedRecord();
			if (rSelAdmission == null) {
				MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione um residente.");
			} else {
				final Screen screen = Application.getInstance().getCurrent();
				final ActivityNotesPanel appTracerPnl = new ActivityNotesPanel(this.service, rSelAdmission,
						this.editable);
				appTracerPnl.show();
				appTracerPnl.setBackCommand(new Action(translate("TT_Back")) {
					@Override
					public void actionPerformed(ActionEvent evt) {
						if (appTracerPnl.isDescriptionChanged()) {
							if (MessageBox.show(MessageType.CONFIRMATION, DialogOptions.YES_NO,
									"Atenção: Houve alteração no campo Descrição. Deseja sair sem salvar as alterações ?")) {
								if (appTracerPnl
										.getResult() != -1) {
									AdmissionsScreen.this.fetchRecords(rSelAdmission);
								}

								screen.showBack();
							}
						} else {
							if (appTracerPnl.getResult() != -1) {
								AdmissionsScreen.this.fetchRecords(rSelAdmission);
							}

							screen.showBack();
						}

					}
				});
			}
		} catch (Exception e) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
		}

	}

}
