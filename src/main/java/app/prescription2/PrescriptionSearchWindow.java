/*
 * Search window that asks only for a creation date, which defaults to midnight three calendar
 * months back. OK sets result to 1 and Cancel sets it to defaultResult (-1), and both then call
 * C6(false) and E9(). The constructor sets result to defaultResult before building the components,
 * so result stays -1 until OK is pressed. Callers read getResult and, when it is 1,
 * getCreationDate.
 */
package app.prescription2;

import app.admission.BaseScreen;
import app.model.ComponentFactory2;
import app.pdf.DateTimeInput;
import java.util.Calendar;
import java.util.Date;

public class PrescriptionSearchWindow extends BaseScreen {
	
	private ComponentFactory2 componentFactory = new ComponentFactory2();
	
	//Paineis
	private ui.Panel datePanel;
	
	private ui.Panel buttonsPanel;

	private ui.Button okButton;
	private ui.Button cancelButton;
	
	DateTimeInput creationDate;
	
	private int result;
	
	public final int defaultResult = -1;

	public PrescriptionSearchWindow() {
		super("Pesquisar Prescrições");
		this.result = defaultResult;
		initComponents();
	}
	
	private ui.Button createCancelButton()  {
		ui.Button button = componentFactory.createLabel(translate("TT_Cancel"));
		button.t(new events.ActionListener() {
			@Override
			public void actionPerformed(events.ActionEvent evt) {
				result = defaultResult;
				C6(false);
				E9();
			}
		});
		
		return button;
	}
	
	private ui.Button createOkButton()  {
		ui.Button button = componentFactory.createLabel(translate("TT_OK"));
		button.t(new events.ActionListener() {
			@Override
			public void actionPerformed(events.ActionEvent evt) {
				result = 1;
				C6(false);
				E9();
			}
		});
		return button;
	}
	
	private ui.Panel createButtonsPanel() {
		ui.Panel panel = new ui.Panel(new layouts.GridLayout(1,2));
		
		cancelButton = createCancelButton();
				
		okButton = createOkButton();
		
		panel.i7(okButton);
		panel.i7(cancelButton);
		
		// Both buttons get the same B5(true) setting after they are added to the panel.
		okButton.B5(true);
		cancelButton.B5(true);
		
		return panel;
	}
	
	private ui.Panel createDatePanel() {
		ui.Panel panel = new ui.Panel(new layouts.BoxLayout(2));
		
		creationDate = createCreationDateField();
		
		// Blank Button2 labels placed before and after the date field pad it inside the BoxLayout.
		panel.i7(new ui.Button2(" "));
		panel.i7(creationDate);
		panel.i7(new ui.Button2(" "));
		panel.i7(new ui.Button2(" "));
		panel.i7(new ui.Button2(" "));
				
		return panel;
	}
	
	private DateTimeInput createCreationDateField() {
		// Same day three calendar months back with the time zeroed to 00:00:00.000; when that day
		// does not exist in the target month, Calendar.add clamps it to the month's last day.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MONTH,-3);
		cal.set(Calendar.HOUR_OF_DAY,0);
		cal.set(Calendar.MINUTE,0);
		cal.set(Calendar.SECOND,0);
		cal.set(Calendar.MILLISECOND,0);
		
		return componentFactory.createDateLabel(translate("TT_CreationDate")+":", cal.getTime());
	}

	private void initComponents() {
		this.componentFactory = new ComponentFactory2();

		ui.Panel contentPanel = Y9();
		
		datePanel = createDatePanel();
		
		buttonsPanel = createButtonsPanel();
		
		contentPanel.V8(new layouts.BorderLayout());
		contentPanel.j7("Center", this.datePanel);
		contentPanel.j7("South", this.buttonsPanel);
	}
	
	/**
	 * Returns whatever the date field holds, even after Cancel, so callers should check getResult
	 * first.
	 */
	public Date getCreationDate() {
		return creationDate.getDateTime();
	}
	
	public int getResult() {
		return result;
	}
}
