/*
 * Records that one or more scheduled prescriptions were not performed, with comments, a reason,
 * and save, loss and back actions. The constructor reads any saved comments, creates the buttons,
 * then lays out an optional header from the callback, a read-only procedure summary, a comments
 * editor, a reason selector and a button row. Saving turns each prescription into an update record
 * with a WHERE clause, SIGN 6, the professional id and the chosen reason, and hands the set to the
 * callback's save. It then writes SIGN, CLASSIFICATION and COMMENTS back onto the in-memory
 * prescriptions.
 */
package app.prescription;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.Session2;
import app.admission.StatusPanel;
import app.model.ComponentFactory;
import app.model.DialogFactory;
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
import ui.Icon;
import ui.IconFactory;
import ui.Panel;
import ui.Screen;
import ui.TextArea;
import config.CommonTransitions;
import events.ActionEvent;
import events.ActionListener;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.Border;
import styles.Style;
import styles.RoundRectBorder;
import styles.StyleFactory;
import toast.Toast;
import java.util.ArrayList;

/**
 * Every member reads the same prescriptions RecordSet, and its first record supplies the admission
 * id and the comments for the whole screen.
 */
public class PrescriptionCheckScreen extends StatusPanel {

	private Button2 lossButton;
	private Button2 backButton;
	private Panel contentPanel;
	private DialogFactory.MapSelectDialog reasonField;
	private DialogFactory.EditDialog commentsField;
	private Button2 saveButton;
	/**
	 * Sentinel for resultCode meaning nothing has ended the screen yet; the back button later sets
	 * 0 and a save sets 1.
	 */
	public final int initialIndex = -1;
	private int resultCode = initialIndex;
	private DialogFactory formBuilder = new DialogFactory();
	private boolean flagSaved = false;
	private boolean flagLoaded = false;
	/**
	 * Filled only when exactly one prescription is shown, and copied into the comments editor by
	 * buildLayout; with several prescriptions it stays null.
	 */
	String savedComments = null;

	Session2 professional;
	private Callback prescripService;
	private RecordSet prescriptions;

	/**
	 * loadButtons must run before buildLayout, because buildLayout adds saveButton, lossButton and
	 * backButton to the button row and puts savedComments into the editor.
	 */
	public PrescriptionCheckScreen(Session2 professional, String title,
			RecordSet prescriptions, Callback prescripService) {
		super();
		setTitle(title);
		this.professional = professional;
		this.prescripService = prescripService;
		this.prescriptions = prescriptions;
		setHorizontalSpacing(CommonTransitions.getDefaultSpacing());
		setVerticalSpacing(CommonTransitions.getDefaultSpacing());
		IwMobileApp.getInstance().showDebugMenu(this,
				IwMobileApp.getInstance().DEBGU_MENU_LEVEL);
		setExpandWidth(false);
		loadButtons();
		buildLayout();

		initHook();
	}

	private void initHook() {

	}

	/**
	 * getComments reads only the first record, so comments are preloaded only when that record is
	 * the single prescription on screen.
	 */
	private void loadButtons() {
		if (prescriptions.records.size() == 1) {
			if (getComments() != null)
				savedComments = getComments();
		}

		saveButton = createSaveButton();
		lossButton = createLossButton();
		backButton = createBackButton();
	}

	/**
	 * Recolours the existing loss button's icon and label to navy; it runs from the back action of
	 * the medication list opened by openLossDialog, so the button changes look after returning
	 * from that screen.
	 */
	private void styleLossButton() {
		Style LossButtonStyle = StyleFactory.getInstance().getStyle("Button");
		LossButtonStyle.setForeground(ColorPalette.colorNavy);
		LossButtonStyle.setBackground(ColorPalette.colorNavy);
		LossButtonStyle.setWeight(4);
		Icon arrowForward = IconFactory.createIcon('\uE92B', LossButtonStyle).setSize(100);
		lossButton.setIcon(arrowForward);
		Style labelStyle = lossButton.getLabelStyle();

		labelStyle.setBorder(Font.createBorder(64, 0, 8));
		labelStyle.setBackground(ColorPalette.colorNavy);
		labelStyle.setForeground(Colors.lightGray);
		lossButton.refresh();
	}

	/**
	 * Collects the IDPRESCRIPSCHED of every prescription and opens a MedicationListScreen for this
	 * admission with that list and this screen. Any exception thrown while building or opening it
	 * is shown in an error box instead of propagating.
	 */
	private void openLossDialog() {
		try {
			// Captured before the new screen opens, so the back action closes the screen that was
			// current when the loss button was pressed.
			final Screen previous = Application.getInstance().getCurrentScreen();
			ArrayList<Long> solicitations = new ArrayList<Long>();
			for (Record record: prescriptions.records) {
				solicitations.add((Long) record.getField("IDPRESCRIPSCHED").getValue());
			}
			Screen screen = new MedicationListScreen(professional, "Perda", getAdmissionId(), solicitations, prescripService, this, new Action(""), new Action(""));
			String CAPTION = translate("TT_Back");
			screen.setBackAction(new Action(CAPTION) {
				@Override
				public void actionPerformed(ActionEvent event) {
					styleLossButton();
					previous.close();
				}
			});
			screen.open();
		} catch (Exception ex) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
		}
	}

	/**
	 * Any exception while building or showing the toast is swallowed, so a failed toast does not
	 * interrupt the caller.
	 */
	private void showToast(String text) {
		try {
			Toast toast = Toast.makeText(IwMobileApp.getInstance().getPayload(), text, 0);
			toast.show();
		} catch (Exception ex) {
		}
	}

	/**
	 * While the callback reports a sync in progress, a wait toast is shown, the app pauses 1000 ms
	 * and the method returns without saving, so the user has to press save again.
	 */
	private void saveNotPerformed() {
		if (prescripService.isSyncing()) {
			try {
				Toast.makeText(IwMobileApp.getInstance().getPayload(), "Aguarde o término do sincronismo...", 0).show();
				Application.getInstance().pause(1000);
			} catch (Exception ex) {
			}
			return;
		}

		try {
			// A negative index means no reason was picked; saving stops with an attention box
			// before any record is built.
			if (reasonField.getIndex() < 0) {
				MessageBox.show(MessageType.ATTENTION, DialogOptions.OK, "Selecione uma justificativa para a não realização.");
				return;
			}
			Record record = null;
			RecordSet resultRecords = new RecordSet();
			for (Record prescription : prescriptions.records) {
				Long idPrescripNurse = (Long) prescription.getField("IDPrescripNurse").getValue();
				Long idPrescripSched = (Long) prescription.getField("IDPrescripSched").getValue();
				// Example: IDPrescripNurse 12 and IDPrescripSched 34 give ( IDPRESCRIPNURSE = 12
				// AND IDPRESCRIPSCHED = 34 ) OR ( IDPRESCRIPMAT is not null AND IDPRESCHEDOWNERMAT
				// = 34 ), so the update also reaches material rows owned by schedule 34. A null id
				// makes longValue() throw, and the catch below shows it as an error.
				String whereClause = " ( IDPRESCRIPNURSE = " + idPrescripNurse.longValue() + " AND IDPRESCRIPSCHED = " + idPrescripSched.longValue() + " ) " +
						"OR ( IDPRESCRIPMAT is not null AND IDPRESCHEDOWNERMAT = " + idPrescripSched.longValue() + " ) ";

				DataField wherefield = new DataField("WHERE", "String", whereClause);
				// SIGN is sent as 6, the same value later copied onto the prescription, and both
				// realized dates go out as null.
				DataField signfield = new DataField("SIGN", "Integer", 6);
				DataField idprofCheck = new DataField("IDPROFCHECK", "Long", this.professional.getProfessionalId());
				DataField checkDate = new DataField("REALIZEDDATE", "Long", null);
				DataField checkEndDate = new DataField("REALIZEDENDDATE", "Long", null);
				record = new Record();
				record.addField(wherefield);
				record.addField(signfield);
				record.addField(idprofCheck);
				record.addField(checkDate);
				record.addField(checkEndDate);

				if (commentsField.getText() != null)
					record.addField(new DataField("COMMENTS", "String", commentsField.getText()));
				if (reasonField.getIndex() > -1)
					record.addField(new DataField("CLASSIFICATION", "Integer", reasonField.getIndex()));

				// The schedule id travels with the update so each result can be matched back to
				// its prescription after saving.
				record.addField(new DataField("IDPrescripSched", "Long", idPrescripSched));

				resultRecords.add(record);
			}

			// An empty set skips the save call, but the success toast and the back listener below
			// still run.
			if (resultRecords.records.size() > 0)
				this.prescripService.save(resultRecords);

			// First pass removes the old SIGN and, where the result carries them, CLASSIFICATION
			// and COMMENTS, so the second pass adds them fresh rather than next to the old values.
			for (Record prescription : prescriptions.records) {
				Long idPrescripSched = (Long) prescription.getField("IDPrescripSched").getValue();
				Record result = ComponentFactory.findRecord(resultRecords, "IDPrescripSched", idPrescripSched);
				if (result == null)
					continue;

				prescription.fields.remove("SIGN");
				if (result.getField("CLASSIFICATION") != null)
					prescription.fields.remove("CLASSIFICATION");
				if (result.getField("COMMENTS") != null)
					prescription.fields.remove("COMMENTS");
			}

			// Second pass puts SIGN 6 and the saved reason and comments onto the matching
			// in-memory prescription, keeping the caller's RecordSet in step with what was sent.
			for (Record result : resultRecords.records) {
				Long idPrescripSched = (Long) result.getField("IDPrescripSched").getValue();
				Record prescription = ComponentFactory.findRecord(prescriptions, "IDPrescripSched", idPrescripSched);
				if (prescription == null)
					continue;
				prescription.addField(new DataField("SIGN", "Integer", new Integer(6)));
				if (result.getField("CLASSIFICATION") != null)
					prescription.addField(new DataField("CLASSIFICATION", "Integer", (Integer) result.getField("CLASSIFICATION").getValue()));
				if (result.getField("COMMENTS") != null)
					prescription.addField(new DataField("COMMENTS", "String", (String) result.getField("COMMENTS").getValue()));
			}

			showToast("A Não Realização foi efetuada com sucesso.");

			// Result code 1 tells the opener a save happened before the current screen's back
			// listener is fired.
			resultCode = 1;
			Application.getInstance().getCurrentScreen().getBackListener().actionPerformed(null);

		} catch (Exception ex) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, ex.getMessage());
		}
	}

	/**
	 * Returns true as soon as any prescription has NPMED plus NPMAT above zero, treating a null
	 * count as 0; for example NPMED null and NPMAT 2 gives 2 and returns true. An empty set
	 * returns false.
	 */
	private boolean hasMedications() {
		for (Record record : prescriptions.records) {
			int NPMED = record.getField("NPMED").getValue() == null ? 0 : (Integer) record.getField("NPMED").getValue();
			int NPMAT = record.getField("NPMAT").getValue() == null ? 0 : (Integer) record.getField("NPMAT").getValue();
			if (NPMED + NPMAT > 0)
				return true;
		}
		return false;
	}

	/**
	 * Wraps the text in a read-only teal text area inside a rounded, bordered panel typed as
	 * TextField, so the procedure summary looks like a form field but cannot be edited.
	 */
	private Panel createTextArea(String mnemonic) {
		TextArea myTexArea = new TextArea(mnemonic);
		myTexArea.setEditable(false);
		Style styl = myTexArea.getStyle();
		styl.setSpacing(Border.empty());
		styl.setAlignment((byte) 2);
		styl.setGridBounds(0, 0, 1, 1);
		styl.setBorder(Font.createBorder(64, 1, 8));
		styl.setBackground(ColorPalette.colorTeal);
		Panel panel = BorderLayout.wrapInPanel(myTexArea);

		panel.setComponentType("TextField");
		Style panStyl = panel.getStyle();
		RoundRectBorder builder = RoundRectBorder.create();
		Stroke border = new Stroke(2.0F, 2, 0, 1.0F);
		panStyl.setSpacing(builder.setOffsetX(0).setOffsetY(10).setBorder(border));
		panStyl.setAlignment((byte) 2);
		panStyl.setGridBounds(0, 0, 2, 2);
		panStyl.setVerticalAlignment((byte) 2);
		panStyl.setPadding(1, 1, 1, 1);
		panStyl.setForeground(ColorPalette.colorSteelBlue);
		panStyl.setBackground(ColorPalette.colorTeal);
		panStyl.setColumns(30);
		return panel;
	}

	/**
	 * Back sets resultCode 0 before firing the current screen's back listener, so the opener can
	 * tell a plain exit from a save.
	 */
	private Button2 createBackButton() {
		Style pauseButtonStyle = StyleFactory.getInstance().getStyle("Button");
		pauseButtonStyle.setForeground(ColorPalette.colorForestGreen);
		pauseButtonStyle.setBackground(ColorPalette.colorForestGreen);
		pauseButtonStyle.setWeight(4);
		Icon arrowForward = IconFactory.createIcon('\uE5C4', pauseButtonStyle).setSize(100);

		Button2 button = new Button2("Voltar", arrowForward);
		button.setKind(2);
		Style labelStyle = button.getLabelStyle();

		labelStyle.setForeground(Colors.lightGray);
		labelStyle.setBackground(ColorPalette.colorForestGreen);
		labelStyle.setBorder(Font.createBorder(64, 0, 8));
		Style focusStyle = button.getFocusStyle();
		focusStyle.setBorder(Font.createBorder(64, 0, 8));
		focusStyle.setBackground(Colors.lightGray);
		focusStyle.setForeground(Colors.lightGray);
		button.getStyle().setVerticalAlignment((byte) 2);
		button.getStyle().setPadding(0, 0, 1, 1);
		button.getStyle().setWeight(4);
		button.setActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				resultCode = 0;
				Application.getInstance().getCurrentScreen().getBackListener().actionPerformed(null);
			}
		});
		return button;
	}

	/**
	 * Only placed in the layout when hasMedications is true; pressing it opens the medication list
	 * through openLossDialog.
	 */
	private Button2 createLossButton() {
		Style pauseButtonStyle = StyleFactory.getInstance().getStyle("Button");
		pauseButtonStyle.setForeground(ColorPalette.colorForestGreen);
		pauseButtonStyle.setBackground(ColorPalette.colorForestGreen);
		pauseButtonStyle.setWeight(4);
		Icon arrowForward = IconFactory.createIcon('\uE92B', pauseButtonStyle).setSize(100);

		Button2 button = new Button2("Reg. Perda", arrowForward);
		button.setKind(2);
		Style labelStyle = button.getLabelStyle();

		labelStyle.setBorder(Font.createBorder(64, 0, 8));
		labelStyle.setBackground(ColorPalette.colorForestGreen);
		labelStyle.setForeground(Colors.lightGray);
		Style focusStyle = button.getFocusStyle();
		focusStyle.setBorder(Font.createBorder(64, 0, 8));
		focusStyle.setBackground(Colors.lightGray);
		focusStyle.setForeground(Colors.lightGray);
		button.getStyle().setWeight(4);
		button.setActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openLossDialog();
			}
		});
		return button;
	}

	private Button2 createSaveButton() {
		Style saveButtonStyle = StyleFactory.getInstance().getStyle("Button");
		saveButtonStyle.setForeground(ColorPalette.colorForestGreen);
		saveButtonStyle.setBackground(ColorPalette.colorForestGreen);
		saveButtonStyle.setWeight(4);
		Icon arrowForward = IconFactory.createIcon('\uE161', saveButtonStyle).setSize(100);

		Button2 button = new Button2("Salvar", arrowForward);
		button.setKind(2);
		Style labelStyle = button.getLabelStyle();

		labelStyle.setBorder(Font.createBorder(64, 0, 8));
		labelStyle.setBackground(ColorPalette.colorForestGreen);
		labelStyle.setForeground(Colors.lightGray);
		Style focusStyle = button.getFocusStyle();
		focusStyle.setBorder(Font.createBorder(64, 0, 8));
		focusStyle.setBackground(Colors.lightGray);
		focusStyle.setForeground(Colors.lightGray);
		button.getStyle().setWeight(4);
		button.setActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveNotPerformed();
			}
		});
		return button;
	}

	/**
	 * With one prescription, Item, Local and the procedure name each get their own line. Example
	 * with two records, items 1 and 2, locals A and B, names X and Y: the header, a blank line,
	 * "[Item: 1] [Local: A] X", a blank line, "[Item: 2] [Local: B] Y". With several records a
	 * null item still yields "[] ".
	 */
	private String buildProcedureText() {
		String header = "Proced. Enfermagem / Material";
		String newlineItem = "";
		String newlineLocal = "";
		String spacerItem = "";
		String spacerLocal = "";
		String endline = "";
		// Several prescriptions: bracketed labels on one line, entries separated by a blank line
		if (this.prescriptions.records.size() > 1) {
			newlineItem = "\n\n";
			spacerItem = spacerLocal = "[";
			endline = "] ";
		} else {
			newlineLocal = "\n";
		}
		int index = 0;
		int length = this.prescriptions.records.size();
		String result = "";
		for (Record prescription : this.prescriptions.records) {
			Integer nursePItem =
					(Integer) prescription.getField("NURSEPITEM").getValue();
			String item = nursePItem != null ? "Item: " + nursePItem.toString() : "";
			item = spacerItem + item + endline;
			String localName = (String) prescription.getField("LOCALNAME").getValue();
			String local;
			// A missing local drops the Local part entirely, but the newlines around it in the
			// single-record case remain.
			if (localName == null)
				local = "";
			else
				local = spacerLocal + "Local: " + localName + endline;
			String scNursingProcName =
					(String) prescription.getField("SCNURSINGPROCNAME").getValue();
			// A record without a procedure name contributes no Item or Local text at all, only the
			// separator below.
			if (scNursingProcName == null) {
				scNursingProcName = "";
			} else {
				scNursingProcName = item + newlineLocal + local + newlineLocal + scNursingProcName;
			}
			// Once the last record is reached the separator becomes empty and stays so, leaving no
			// trailing blank line.
			newlineItem = ++index == length ? "": newlineItem;
			result += scNursingProcName + newlineItem;
		}
		String procedure = header + "\n\n" + result;
		return procedure;
	}

	/**
	 * The header from the callback is added only when hasHeader is true; the summary, comments
	 * editor and reason selector are stacked in that order, and the button row goes to the south
	 * area under a one-pixel light gray top line.
	 */
	private void buildLayout() {
		contentPanel = new Panel(BoxLayout.createDefault());
		Style styl = contentPanel.getStyle();
		styl.setVerticalAlignment((byte) 2);
		styl.setPadding(0, 1, 0, 0);

		Panel procedurePanel = null;
		boolean hasHeader = this.prescripService.hasHeader();
		if (hasHeader) {
			Panel headerPanel = new Panel(BoxLayout.createDefault());
			headerPanel.setExpandWidth(false);
			headerPanel.setExpandHeight(false);
			headerPanel.addComponent(this.prescripService.buildHeader(this.getAdmissionId()));
			Style myStyle = headerPanel.getStyle();
			myStyle.setVerticalAlignment((byte) 2);
			myStyle.setPadding(0, 1, 1, 1);
			contentPanel.addComponent(headerPanel);
		}

		String procedureText = buildProcedureText();
		procedurePanel = createTextArea(procedureText);
		contentPanel.addComponent(procedurePanel);

		commentsField = formBuilder.createEditDialogWithOptions("Observações da Checagem", true, 100, 2, 1, false);
		commentsField.getStyle().setVerticalAlignment((byte) 2);
		commentsField.getStyle().setPadding(1, 1, 1, 1);
		commentsField.setText(savedComments);
		contentPanel.addComponent(commentsField);

		// The selector's index is the position in the callback's reason list, which
		// saveNotPerformed sends as CLASSIFICATION.
		reasonField = formBuilder.createIndexedDialog("Motivo da não realização", this.prescripService.getReasons(), true);
		reasonField.getStyle().setVerticalAlignment((byte) 2);
		reasonField.getStyle().setPadding(1, 1, 1, 1);
		contentPanel.addComponent(reasonField);

		boolean prescriptionHaveRealizedProcedures = hasMedications();

		Panel panel = new Panel(new BorderLayout());
		Border spaceTopLine = Border.solid(1, Colors.lightGray);
		Border zeroSpacing = Border.empty();
		Border any = Border.combine(spaceTopLine, zeroSpacing, zeroSpacing, zeroSpacing);
		panel.getStyle().setSpacing(any);

		// With medications the row has three cells: save, loss and back. Without, it has four
		// cells with empty buttons at both ends, so save and back sit in the two middle cells.
		Panel buttonsContainer = null;
		if (prescriptionHaveRealizedProcedures)
			buttonsContainer = new Panel(new GridLayout(1, 3));
		else
			buttonsContainer = new Panel(new GridLayout(1, 4));

		Style styl2 = buttonsContainer.getStyle();
		styl2.setVerticalAlignment((byte) 2);
		styl2.setPadding(1, 1, 1, 1);

		if (!prescriptionHaveRealizedProcedures)
			buttonsContainer.addButton(new Button2(""));
		
		buttonsContainer.addButton(saveButton);

		if (prescriptionHaveRealizedProcedures) {
			buttonsContainer.addButton(lossButton);
		}

		if (prescriptionHaveRealizedProcedures) {
			buttonsContainer.addButton(backButton);
		} else {
			buttonsContainer.addButton(backButton);
			buttonsContainer.addButton(new Button2(""));
		}

		panel.addComponent("Center", buttonsContainer);

		this.setLayout(new BorderLayout());
		addComponent("Center", contentPanel);
		addComponent("South", panel);
		contentPanel.setExpandWidth(true);
		contentPanel.setExpandHeight(false);
	}

	/**
	 * Reads COMMENTS from the first prescription only; with several prescriptions the others'
	 * comments are not consulted.
	 */
	public String getComments() {
		return prescriptions.records.get(0).getField("COMMENTS").getString();
	}

	/**
	 * The first prescription's IDADMISSION stands for the whole screen and feeds both the header
	 * and the medication list.
	 */
	public Long getAdmissionId() {
		return (Long) prescriptions.records.get(0).getField("IDADMISSION").getValue();
	}

	/**
	 * Returns -1 until back (0) or a save (1) ends the screen.
	 */
	public int getResultCode() {
		return resultCode;
	}
}
