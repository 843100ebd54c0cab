// The patient's test requests ("Exames", BRuleCanViewTestRequest), the host screen that
// PanelActionListener and ResultActionListener forward to: the admission's CapTest rows with their test
// (SccCode), "Novo" asks for tests in ExamPanel and records them, "Pesquisar" narrows the list through
// ExamRequestPanel, "Anexos" opens the files of the selected request's sample (SampleAttachmentPanel).
package app.attachment;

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
import events.ActionEvent;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import ui.Action;
import ui.Button;
import ui.Button2;
import ui.Component;
import ui.Panel;
import widgets.SelectableRow;

/**
 * The constructor loads the list at once, and the narrowing fields start empty, so the first list
 * holds every request of the admission. Each dialog opened from the buttons ends with a back
 * action that shows this screen and calls refresh, so the list is reread with whatever narrowing
 * is in force.
 */
public class AttachmentScreen extends StatusPanel {

	private final Session2 session;
	private final Panel listPanel = new Panel(BoxLayout.createVertical());
	/** Each row of the list and the request it shows. */
	private final HashMap<SelectableRow, Record> rowRecords = new HashMap<SelectableRow, Record>();
	/** The narrowing chosen in ExamRequestPanel: request dates, tests (SCTEST rows), pending only. */
	private Date startDate;
	private Date endDate;
	/**
	 * An empty set applies no test narrowing; a search replaces it with the records chosen in
	 * ExamRequestPanel.
	 */
	private RecordSet tests = new RecordSet();
	/**
	 * When true, only requests with no signature date are read.
	 */
	private boolean pendingOnly;

	public AttachmentScreen(Session2 session, String title) {
		super(title);
		this.session = session;
		listPanel.setScrollableY(true);
		Panel buttons = new Panel(new GridLayout(1, 3));
		buttons.add(button("Novo", evt -> requestTests()));
		buttons.add(button("Pesquisar", evt -> search()));
		buttons.add(button("Anexos", evt -> openAttachments()));
		setLayout(new BorderLayout());
		add("Center", listPanel);
		add("South", buttons);
		refresh();
	}

	private static Button button(String text, events.ActionListener action) {
		Button button = new Button(text);
		button.addActionListener(action);
		return button;
	}

	/** Reads the admission's requests (GetRecordJoin CapTest + SccCode) with the narrowing in force. */
	final void refresh() {
		// The list and the map are cleared together, so selectedRequests can never map a row from
		// an earlier load.
		listPanel.removeAll();
		rowRecords.clear();
		try {
			RecordSet filter = new RecordSet();
			// several filter records are alternatives: one per test chosen, else one
			int alternatives = Math.max(1, tests.records.size());
			// For example, with tests A and B chosen the filter has two records, each holding the
			// admission, the dates and the pending clause plus its own SCTEST; with no test chosen
			// it has one record without SCTEST.
			for (int i = 0; i < alternatives; i++) {
				Record r = new Record();
				r.add(new DataField("A.IDADMISSION", "Long", session.getAdmissionId()));
				// The date range applies only when both ends are set; a single date is ignored.
				if (startDate != null && endDate != null) {
					r.add(new DataField(">=A.REQUESTDATE", "Date", startDate));
					// 86399999 ms is one day minus 1 ms, so an end date of the 10th at 00:00
					// includes requests up to 23:59:59.999 on the 10th.
					r.add(new DataField("<=A.REQUESTDATE", "Date", new Date(endDate.getTime() + 86399999L)));
				}
				if (pendingOnly) {
					r.add(new DataField("WHERE", "String", "A.SIGNATUREDATE IS NULL"));
				}
				if (!tests.records.isEmpty()) {
					// The index is safe because, when tests is not empty, the loop runs exactly
					// tests.records.size() times.
					r.add(new DataField("A.SCTEST", "Long", tests.records.get(i).getField("SCTEST").getValue()));
				}
				filter.add(r);
			}
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("TableName", "CapTest");
			params.put("JoinTableName", "SccCode");
			params.put("Join", "A.SCTest = B.ID");
			params.put("OrderBy", "A.REQUESTDATE DESC");
			params.put("rsInput", ComponentFactory.fieldList("A.ID", "A.SCTEST", "B.CodeName SCTESTNAME", "A.REQUESTDATE",
					"A.RESPONSIBILITY", "A.SIGNATUREDATE", "A.IDTESTSAMPLE"));
			params.put("rsFilter", filter);
			params.put("Security", "0");
			// The rows come back in the rsResult entry of the service's reply.
			RecordSet requests = (RecordSet) session.call("BOGetDpcExec", "MtsGetExeDpcTable", "GetRecordJoin", params).get("rsResult");
			for (Record request : requests.records) {
				listPanel.add(createRow(request));
			}
			if (requests.records.isEmpty()) {
				listPanel.add(new Button2("Nenhum exame solicitado."));
			}
		} catch (ServiceException e) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Exames: " + ComponentFactory.formatError(e.getError()));
		}
		listPanel.revalidate();
	}

	private SelectableRow createRow(Record request) {
		Panel content = new Panel(BoxLayout.createVertical());
		content.add(ComponentFactory.createTitleLabel(true, request.getField("SCTESTNAME").getString(), ColorPalette.colorForestGreen));
		Object requested = request.getField("REQUESTDATE").getValue();
		content.add(ComponentFactory.createLabel(false, "Solicitado em: "
				+ (requested instanceof Date ? ComponentFactory.formatDate((Date) requested) : ""), ColorPalette.colorTeal));
		Panel detail = new Panel(BoxLayout.createVertical());
		Object responsibility = request.getField("RESPONSIBILITY").getValue();
		detail.add(ComponentFactory.createLabel(false, "Responsabilidade: " + (responsibility == null ? ""
				: ((Number) responsibility).intValue() == 2 ? "Família" : "Nossa empresa"), ColorPalette.colorTeal));
		Object signed = request.getField("SIGNATUREDATE").getValue();
		detail.add(ComponentFactory.createLabel(false, signed instanceof Date ? "Assinado em: " + ComponentFactory.formatDate((Date) signed)
				: "Assinatura pendente", ColorPalette.colorTeal));
		detail.add(ComponentFactory.createLabel(false, request.getField("IDTESTSAMPLE").getValue() != null ? "Amostra coletada"
				: "Sem coleta", ColorPalette.colorTeal));
		// The details start hidden; access$2200 toggles them when "Ver detalhes" is tapped.
		detail.setVisible(false);
		content.add(detail);
		Button2 details = ComponentFactory.createTextButton(true, "Ver detalhes", ColorPalette.colorTeal);
		content.add(details);
		SelectableRow row = new SelectableRow();
		row.setSelectable(true);
		row.add("Center", content);
		// The action listener records whether the tap hit the details button, and the second
		// listener reads that record to decide about selection shading.
		row.addActionListener(PanelActionListener.create(this, row, details, detail));
		row.addListener(ResultActionListener.create(this, row, content));
		// The request is kept under its row so that selectedRequests can find it.
		rowRecords.put(row, request);
		return row;
	}

	// A tap on "Ver detalhes" shows or hides the request's details
	static void access$2200(AttachmentScreen screen, SelectableRow row, Button2 button, Component detail, ActionEvent event) {
		// The tap's coordinates are resolved to the child component under them, and that decides
		// whether it was a details tap.
		Component target = row.getComponentAt(event.getX(), event.getY());
		// The command name stored here is read by access$2400 for the same row.
		row.setLastAction(new Action(target == button ? "details" : "select"));
		if (target == button) {
			detail.setVisible(!detail.isVisible());
			// The whole list is revalidated because showing or hiding the details changes the
			// row's height.
			screen.listPanel.revalidate();
		}
	}

	// A tap elsewhere selects the row (a details tap leaves the selection as it was)
	static void access$2400(AttachmentScreen screen, SelectableRow row, Panel content, ActionEvent event) {
		// On a details tap the selection is inverted and the method returns before the shading
		// step, so the background stays as it was.
		if (row.getLastAction() != null && "details".equals(row.getLastAction().getCommandName())) {
			row.setRowSelected(!row.isSelected());
			return;
		}
		// Selected rows get a shaded background at transparency 90; unselected rows are clear.
		content.getStyle().setBgTransparency(row.isSelected() ? 90 : 0);
		screen.listPanel.repaint();
	}

	/**
	 * Rows are walked in display order; non-row children, such as the empty-list notice, are
	 * skipped.
	 */
	private RecordSet selectedRequests() {
		RecordSet selected = new RecordSet();
		for (int i = 0; i < listPanel.getComponentCount(); i++) {
			Object c = listPanel.getComponentAt(i);
			if (c instanceof SelectableRow && ((SelectableRow) c).isSelected()) {
				selected.add(rowRecords.get(c));
			}
		}
		return selected;
	}

	/** "Novo": the tests chosen in ExamPanel become requests of this admission (CapTest rows). */
	private void requestTests() {
		final ExamPanel picker = new ExamPanel(session, "Solicitar Exames");
		// The back action runs whether the picker was confirmed or cancelled; a result code of 1
		// is the only case that saves.
		picker.kb(new Action(translate("TT_Back")) {
			@Override
			public void actionPerformed(ActionEvent evt) {
				if (picker.getResultCode() == 1) {
					RecordSet rows = picker.buildSelectedRecords();
					// One timestamp is taken before the loop, so every row saved in this batch has
					// the same REQUESTDATE.
					Date now = new Date();
					for (Record r : rows.records) {
						r.add(new DataField("ID", "Long", null));
						r.add(new DataField("IDADMISSION", "Long", session.getAdmissionId()));
						r.add(new DataField("REQUESTDATE", "Date", now));
						// A responsibility index of -1 adds no RESPONSIBILITY field to the row.
						if (picker.getResponsibilityIndex() != -1) {
							r.add(new DataField("RESPONSIBILITY", "Integer", Integer.valueOf(picker.getResponsibilityIndex())));
						}
						r.add(new DataField("_NEWROW", "Integer", Integer.valueOf(1)));
						r.add(new DataField("_KEYNAME", "String", "ID"));
					}
					try {
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("TableName", "CapTest");
						params.put("rsInput", rows);
						// All chosen tests are sent in a single UpdRecord call on CapTest.
						session.call("BOSetDpcExec", "MtsSetExeDpcTable", "UpdRecord", params);
						MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Operação concluída");
					} catch (ServiceException e) {
						MessageBox.show(MessageType.ERROR, DialogOptions.OK, ComponentFactory.formatError(e.getError()));
					}
				}
				// The screen is shown and refreshed after a save, a failure or a cancel alike.
				AttachmentScreen.this.showBack();
				AttachmentScreen.this.refresh();
			}
		});
		picker.show();
	}

	/** "Pesquisar": the dates, tests and pending-only choice of ExamRequestPanel narrow the list. */
	private void search() {
		final ExamRequestPanel filter = new ExamRequestPanel(session, "Pesquisar Exames", session.getAdmissionId().longValue());
		filter.kb(new Action(translate("TT_Back")) {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// Only a result of 1 replaces the narrowing; otherwise the previous narrowing
				// stays, and refresh reruns it.
				if (filter.getSelectionResult() == 1) {
					startDate = filter.getStartDate();
					endDate = filter.getEndDate();
					tests = filter.getSelectedRecords();
					pendingOnly = filter.isPendingOnly();
				}
				AttachmentScreen.this.showBack();
				AttachmentScreen.this.refresh();
			}
		});
		filter.show();
	}

	/** "Anexos": the files of the selected request's sample: its own image, then its complements. */
	private void openAttachments() {
		RecordSet selected = selectedRequests();
		// Zero selected rows and several selected rows both get the same prompt.
		if (selected.records.size() != 1) {
			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione um exame.");
			return;
		}
		Record request = selected.records.get(0);
		Long sampleId = (Long) request.getField("IDTESTSAMPLE").getValue();
		// A request without a sample has no files to show, so nothing is queried.
		if (sampleId == null) {
			MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Exame sem coleta registrada.");
			return;
		}
		try {
			RecordSet columns = ComponentFactory.fieldList("B.ID IDIMAGE", "B.NAME", "B.FILENAME", "B.MIMETYPE");
			// The sample's own image is fetched first and the complements' images are appended
			// after it, in that order in the panel.
			RecordSet files = ComponentFactory.queryJoined(session, "CAPTESTSAMPLE", "GLBIMAGE", "B.ID", "A.IDIMAGE = B.ID", columns,
					ComponentFactory.createFilter(new DataField("A.ID", "Long", sampleId)));
			files.records.addAll(ComponentFactory.queryJoined(session, "CAPTESTSAMPLECOMPL", "GLBIMAGE", "B.ID", "A.IDIMAGE = B.ID",
					columns, ComponentFactory.createFilter(new DataField("A.IDTESTSAMPLE", "Long", sampleId))).records);
			// PUBLICATIONSTATUS is read from CapTestSample because the request row does not carry
			// it.
			RecordSet sample = ComponentFactory.query(session, "CapTestSample", ComponentFactory.fieldList("PUBLICATIONSTATUS"),
					ComponentFactory.createFilter(new DataField("ID", "Long", sampleId)), null);
			// If the sample row is not found, the status passed on is null.
			Integer publication = sample.records.isEmpty() ? null : (Integer) sample.records.get(0).getField("PUBLICATIONSTATUS").getValue();
			// the uploaded file is stored as an image of the sample (reference type 30, a test sample)
			SampleAttachmentPanel panel = new SampleAttachmentPanel(session, request.getField("SCTESTNAME").getString(), files, sampleId,
					Long.valueOf(30L), true, publication, "Deseja anexar um arquivo ao resultado do exame?");
			// Going back does not refresh, so the list and its selection stay as they were.
			panel.kb(new Action(translate("TT_Back")) {
				@Override
				public void actionPerformed(ActionEvent evt) {
					AttachmentScreen.this.showBack();
				}
			});
			panel.show();
		} catch (ServiceException e) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, "Anexos: " + ComponentFactory.formatError(e.getError()));
		}
	}
}
