/*
 * Shows the first record of an interaction record set as a table of labelled values and asks the
 * user to acknowledge it or cancel. The constructor calls buildLayout, which places the table in
 * the center and the two buttons in the south. Each value is a button that opens a
 * PrescriptionDialog with its text, then shows the same text in an information box. The answer is
 * kept in userChoice: acknowledge sets it to 1 and cancel sets NOT_SELECTED. Callers read it
 * through getChoice.
 */
package app.prescription2;

import java.util.HashMap;

import com.iw.mobile.IwMobileApp;

import app.admission.BaseScreen;
import api.DataField;
import api.RecordSet;
import api.Session2;
import app.model.CacheManager;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import app.table.TableLayout;
import ui.Font;
import ui.Button;
import ui.Button2;
import ui.Panel;
import events.ActionEvent;
import events.ActionListener;
import layouts.BorderLayout;
import layouts.GridLayout;
import styles.Border;
import graphics.Colors;

public class MedicationInteractionPanel extends BaseScreen {

	private Button cancelButton;
	private Button acknowledgeButton;
	private Panel centerPanel;
	private Panel southPanel;
	/**
	 * This is an instance constant, not a static one; getChoice returns -1 unless acknowledge was
	 * pressed.
	 */
	public final int NOT_SELECTED = -1;
	private RecordSet prescriptionItems = null;
	private int userChoice = NOT_SELECTED;
	Session2 context;


	public MedicationInteractionPanel(Session2 context,  String title, RecordSet prescriptionItems) {

		setTitle(title);
		this.context = context;
		this.prescriptionItems = prescriptionItems;	

		buildLayout();
	}


	private Button createCancelButton() {
		Button btn = new Button();
		btn.setTickerEnabled(false);
		btn.getUnselectedStyle().setSpacing(Border.getDefault());
		btn.setText(translate("TT_Cancel"));
		
		btn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				userChoice = NOT_SELECTED;
				setVisible(false);
				close();
			}
		});
		
		return (btn);
	}

	private Button createAcknowledgeButton() {
		Button btn = new Button();
		btn.setTickerEnabled(false);
		btn.getUnselectedStyle().setSpacing(Border.getDefault());
		btn.setText("Estou ciente das recomendações");
		btn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				userChoice = 1;
				setVisible(false);
				close();
			}
		});
		return (btn);
	}


	private Button createSubstanceButton(String  buttonCaption, int fc, int bc){

		Button btn = new Button(buttonCaption);
		btn.getAllStyles().setBgTransparency(255);
		btn.getAllStyles().setBgColor(bc);
		btn.getAllStyles().setFgColor(fc);
		btn.getAllStyles().setBorder(Font.createBorder(64,1,8));
		btn.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e){
				// Uses the clicked button's own text, so each value row opens a dialog about that
				// value. The dialog runs full screen on iOS devices and with 10-unit margins
				// elsewhere.
				PrescriptionDialog dialog = new PrescriptionDialog(context,"Info",((Button) e.getSource()).getText(),0,false);					
				if (IwMobileApp.getInstance().isIosDevice())
					dialog.setFullScreen(true);
				dialog.showWithMargins(10,10,10,10);
				MessageBox.show(MessageType.INFORMATION,DialogOptions.OK,((Button) e.getSource()).getText());
			}
		});
		return (btn);
	}
	private Button2 createLabel(String  buttonCaption, int FontColor, int bc){

		Button2 lab = new Button2(buttonCaption);
		lab.getAllStyles().setBgTransparency(255);
		lab.getAllStyles().setBgColor(bc);
		lab.getAllStyles().setFgColor(FontColor);
		return (lab);
	}
	private Panel createInteractionPanel() {

		// Maps integer risk codes to display text; a code missing from the map makes sRisco null.
		HashMap riskData = CacheManager.getConstants(context, "K_MAT_MED_INTERACT_RISK", false);

		// Only the first record is read, so the record set needs at least one. getFieldText
		// dereferences each field, so these columns must exist; only RISK is null-checked.
		DataField materialName1 = prescriptionItems.records.get(0).getColumn("MATERIALNAME1");
		DataField materialName2 = prescriptionItems.records.get(0).getColumn("MATERIALNAME2");
		DataField materialName3 = prescriptionItems.records.get(0).getColumn("MATERIALNAME3");
		DataField materialName4 = prescriptionItems.records.get(0).getColumn("MATERIALNAME4");
		DataField description = prescriptionItems.records.get(0).getColumn("DESCRIPTION");
		DataField instructions = prescriptionItems.records.get(0).getColumn("INSTRUCTIONS");
		DataField risk = prescriptionItems.records.get(0).getColumn("RISK");
		String sRisco = "";
		Integer iRisk;
		// If the risk column is absent or empty, sRisco stays "" and the risk row shows a blank
		// button.
		if(risk != null && risk.getValue() != null)
		{
			iRisk = (Integer)risk.getValue();
			sRisco = (String)riskData.get(iRisk);
		}
		// Labels are added with row_names at 35% width and values with row_values at 65%, so each
		// pair of add calls fills one line of the table.
		TableLayout t = new TableLayout(1, 2);
		TableLayout.Row row_names = t.createRow();
		row_names.setWidthPercent(35);

		TableLayout.Row row_values = t.createRow();
		row_values.setWidthPercent(65);

		Panel p = new Panel(new GridLayout(7, 2));
		// Replaces the GridLayout passed to the constructor just above.
		p.setLayout(t); 



		// imprime cada item retornado acima
		p.add(row_names, createLabel("Substância 1", Colors.blue, Colors.rgb(0xd5, 0xd9, 0xd3)));
		p.add(row_values, createSubstanceButton(getFieldText(materialName1),Colors.black,Colors.white));

		p.add(row_names, createLabel("Substância 2", Colors.blue, Colors.rgb(0xd5, 0xd9, 0xd3)));
		p.add(row_values, createSubstanceButton(getFieldText(materialName2),Colors.black,Colors.white));

		p.add(row_names, createLabel("Substância 3", Colors.blue, Colors.rgb(0xd5, 0xd9, 0xd3)));
		p.add(row_values, createSubstanceButton(getFieldText(materialName3),Colors.black,Colors.white));

		p.add(row_names, createLabel("Substância 4", Colors.blue, Colors.rgb(0xd5, 0xd9, 0xd3)));
		p.add(row_values, createSubstanceButton(getFieldText(materialName4),Colors.black,Colors.white));

		// The risk label gets its own background colour; the guidance and description labels share
		// another, different from the substance rows.
		p.add(row_names, createLabel("Risco", Colors.blue, Colors.rgb(0xff, 0xff, 0x99)));
		p.add(row_values, createSubstanceButton(sRisco,Colors.black,Colors.white));

		p.add(row_names, createLabel("Orientações", Colors.blue, Colors.rgb(0xcc, 0xcc, 0xff)));
		p.add(row_values, createSubstanceButton(getFieldText(instructions),Colors.black,Colors.white));

		p.add(row_names, createLabel("Descrição", Colors.blue, Colors.rgb(0xcc, 0xcc, 0xff)));
		p.add(row_values, createSubstanceButton(getFieldText(description),Colors.black,Colors.white));


		return (p);
	}


	/**
	 * Returns an empty string for a null value, otherwise the field's formatted display text.
	 */
	private String getFieldText(DataField field) {

		if (field.getValue() == null)
			return ("");
		return (field.getDisplayText());
	}


	private void buildLayout() {

		Panel db = getContentPane();
		cancelButton = createCancelButton();
		acknowledgeButton = createAcknowledgeButton();
		centerPanel = createInteractionPanel();
		acknowledgeButton.setFocusable(true);
		cancelButton.setFocusable(true);
		// One column, two rows: acknowledge sits above cancel.
		southPanel = new Panel(new GridLayout(2, 1));
		southPanel.addComponent(acknowledgeButton);
		southPanel.addComponent(cancelButton);
		db.setLayout(new BorderLayout());
		db.add("Center", centerPanel);
		db.add("South", southPanel);
	}

	public int getChoice() {

		return userChoice;
	}

}
