/*
 * Prompts for a single date through a CalendarField, with confirm and cancel Button2 controls
 * below it in a BorderLayout. All setup happens in the five-argument constructor, and the
 * four-argument one delegates to it. Each button sets result (1 for confirm, 0 for cancel) before
 * dismissing, and nothing validates the date. getStartDate reads the picker directly and returns
 * whatever it holds, whichever button closed the dialog, so callers should check getResult first.
 */
package app.admission;

import java.util.Date;

import app.pdf.CalendarField;
import ui.Button2;
import ui.Font;
import ui.IconFactory;
import ui.Panel;
import events.ActionEvent;
import events.ActionListener;
import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;
import styles.Style;
import styles.StyleFactory;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import graphics.Colors;

public class DatePromptDialog extends BaseScreen {

	/**
	 * Starts at 0, so it reads as cancelled until confirm is pressed.
	 */
	private int result = 0;
	String label = "";
	Date startDate;
	int periodDays;
	private CalendarField datePicker;
	private final Button2 confirmButton;
	private final Button2 cancelButton;
	private Panel contentPanel;

	public DatePromptDialog(String title, String label, Date dateStart, int period) {
		// Delegates with allowAllDays false; the final buttons are assigned once in the target
		// constructor.
		this(title, label, dateStart, period, false);
	}

	private Button2 createCancelButton() {
		// Icon style: forest green foreground and background with padding 4; the selected and
		// unselected button styles below are set separately.
		Style inRoundedStle = StyleFactory.getInstance().getStyle("Button");
		inRoundedStle.setFgColor(ColorPalette.colorForestGreen);
		inRoundedStle.setBgColor(ColorPalette.colorForestGreen);
		inRoundedStle.setPadding(4);
		IconFactory icon = IconFactory.createIcon('\ue5c9', inRoundedStle);
		Button2 button = new Button2("Cancelar", icon);
		button.getConstraints().setPadding(4);
		button.setIconPosition(2);
		// ---
		Style selectedStyle = button.getSelectedStyle();
		selectedStyle.setBorder(Font.createBorder(64, 0, 8));
		selectedStyle.setBgColor(ColorPalette.colorForestGreen);
		selectedStyle.setFgColor(Colors.white);
		// ---
		Style unSelectedStyle = button.getUnselectedStyle();
		unSelectedStyle.setBorder(Font.createBorder(64, 0, 8));
		unSelectedStyle.setBgColor(Colors.lightGray);
		unSelectedStyle.setFgColor(Colors.lightGray);
		// ---
		button.getConstraints().setAlignment((byte) 2);
		button.getConstraints().setGridBounds(0, 0, 1, 1);
		button.getConstraints().setPadding(4);
		button.addClickListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// Result is set before dismiss so it is already 0 when the caller reads it
				// afterwards.
				result = 0;
				dismiss();
			}
		});
		return button;
	}

	private Button2 createConfirmButton() {
		Style inRoundedStle = StyleFactory.getInstance().getStyle("Button");
		inRoundedStle.setFgColor(ColorPalette.colorForestGreen);
		inRoundedStle.setBgColor(ColorPalette.colorForestGreen);
		inRoundedStle.setPadding(4);
		IconFactory icon = IconFactory.createIcon('\ue2e6', inRoundedStle);
		Button2 button = new Button2("Confirmar", icon);
		button.getConstraints().setPadding(4);
		button.setIconPosition(2);
		// ---
		Style selectedStyle = button.getSelectedStyle();
		selectedStyle.setBorder(Font.createBorder(64, 0, 8));
		selectedStyle.setBgColor(ColorPalette.colorForestGreen);
		selectedStyle.setFgColor(Colors.white);
		// ---
		Style unSelectedStyle = button.getUnselectedStyle();
		unSelectedStyle.setBorder(Font.createBorder(64, 0, 8));
		unSelectedStyle.setBgColor(Colors.lightGray);
		unSelectedStyle.setFgColor(Colors.lightGray);
		// ---
		button.getConstraints().setAlignment((byte) 2);
		button.getConstraints().setGridBounds(0, 0, 1, 1);
		button.getConstraints().setPadding(4);
		// ---
		button.addClickListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// There is no check on the picked date here; the caller receives whatever the
				// CalendarField holds.
				result = 1;
				dismiss();
			}
		});
		return button;
	}

	public Date getStartDate() {
		// Read live from the picker rather than stored at confirm time.
		return datePicker.getDate();
	}

	public int getResult() {
		return result;
	}

	public DatePromptDialog(String title, String label, Date dateStart, int period, boolean allowAllDays) {
		super();
		setTitle(title);
		// ---
		getDialogStyle().setBgColor(ColorPalette.colorForestGreen);
		// ---------------------------------------------
		startDate = dateStart;
		periodDays = period;
		this.label = label;
		// Both branches pass identical arguments, so the device check does not change the picker;
		// it matters only for the content panel's grid bounds below.
		if (IwMobileApp.getInstance().isIosDevice()) {
			datePicker = new CalendarField(this.label, dateStart, period, true, allowAllDays);
		} else {
			datePicker = new CalendarField(this.label, dateStart, period, true, allowAllDays);
		}
		// ---------------------------------------------
		confirmButton = createConfirmButton();
		cancelButton = createCancelButton();
		// ---------------------------------------------
		contentPanel = new Panel(BoxLayout.create());
		contentPanel.setOpaque(false);
		contentPanel.setBordered(false);
		contentPanel.getConstraints().setAlignment((byte) 2);
		if (IwMobileApp.getInstance().isIosDevice()) {
			contentPanel.getConstraints().setGridBounds(8, 16, 1, 1);
		} else {
			contentPanel.getConstraints().setGridBounds(2, 5, 1, 1);
		}
		contentPanel.add(datePicker);
		// ---
		Panel buttonPanel = new Panel(new GridLayout(1, 2));
		buttonPanel.add(confirmButton);
		buttonPanel.add(cancelButton);
		buttonPanel.getConstraints().setAlignment((byte) 2);
		buttonPanel.getConstraints().setGridBounds(1, 1, 1, 1);
		// ---
		setLayout(new BorderLayout());
		// The picker fills the center region and the button row sits in the south region, with
		// confirm added before cancel.
		addToRegion("Center", contentPanel);
		addToRegion("South", buttonPanel);
	}
}
