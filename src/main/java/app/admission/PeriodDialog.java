/*
 * Asks for a start and an end date with two CalendarField pickers and checks the range before
 * accepting it. The constructor builds both pickers from the given dates and one shared period,
 * then the buttons, then places the pickers in the center region and the buttons in the south
 * region. Confirm requires both dates, a start not after the end, and a span of at most 36 days in
 * milliseconds. Any failed check shows a message and leaves the dialog open with result unchanged.
 * getStartDate and getEndDate read the pickers live.
 */
package app.admission;

import java.util.Date;

import app.pdf.CalendarField;
import ui.Button2;
import ui.Font;
import ui.Icon;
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
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import graphics.Colors;

public class PeriodDialog extends BaseScreen {

	/**
	 * 0 until confirm passes every check; cancel sets it back to 0.
	 */
	private int result = 0;
	String startLabel = "";
	String endLabel = "";
	private Date startDate;
	private Date endDate;
	private int periodDays;
	private CalendarField startPicker;
	private CalendarField endPicker;
	private final Button2 confirmButton;
	private final Button2 cancelButton;
	private Panel contentPanel;

	private Button2 createCancelButton() {
		Style inRoundedStle = StyleFactory.getInstance().getStyle("Button");
		inRoundedStle.setFgColor(ColorPalette.colorForestGreen);
		inRoundedStle.setBgColor(ColorPalette.colorForestGreen);
		inRoundedStle.setPadding(4);
		Icon icon = IconFactory.createIcon('\ue5c9', inRoundedStle);
		Button2 button = new Button2("Cancelar", icon);
		icon.setSize(100);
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
		Icon icon = IconFactory.createIcon('\ue2e6', inRoundedStle);
		Button2 button = new Button2("Confirmar", icon);
		icon.setSize(100);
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
				// A missing date on either side skips both range checks and goes straight to the
				// prompt in the else branch.
				if (startPicker.getDate() != null && endPicker.getDate() != null) {
					long dataIniMillis = startPicker.getDate().getTime();
					long dataEndMillis = endPicker.getDate().getTime();
					// ---
					if (dataIniMillis > dataEndMillis) {
						MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Data de início maior à data fim.");
						return;
					}
					// ---
					long periodoMillis = 36L * 24 * 60 * 60 * 1000;
					// Also strict: an end exactly 3,110,400,000 ms after the start passes, and one
					// millisecond more is rejected.
					if ((dataEndMillis - dataIniMillis) > periodoMillis) {
						MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Período maior do que 35 dias não permitido.");
						return;
					}
					// Result is set only on this path, after both checks and before dismiss.
					result = 1;
					dismiss();
				} else {
					MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Selecione as datas de início e fim.");
				}
			}
		});
		return button;
	}

	public Date getEndDate() {
		return endPicker.getDate();
	}

	public Date getStartDate() {
		return startPicker.getDate();
	}

	public int getResult() {
		return result;
	}

	public PeriodDialog(String title, String labelLeft, String labelRight, Date dateStart, Date dateEnd, int period) {
		super();
		setTitle(title);
		// ---
		getDialogStyle().setBgColor(ColorPalette.colorForestGreen);
		// ---------------------------------------------
		startLabel = labelLeft;
		endLabel = labelRight;
		startDate = dateStart;
		endDate = dateEnd;
		periodDays = period;
		// Both pickers get the same period and use the four-argument CalendarField constructor,
		// with no allowAllDays flag.
		startPicker = new CalendarField(startLabel, dateStart, period, true);
		endPicker = new CalendarField(endLabel, dateEnd, period, true);
		// The buttons are final fields and must be assigned here; the confirm listener reads the
		// pickers only when clicked.
		confirmButton = createConfirmButton();
		cancelButton = createCancelButton();
		// ---------------------------------------------
		contentPanel = new Panel(BoxLayout.create());
		contentPanel.setOpaque(false);
		contentPanel.setBordered(false);
		contentPanel.getConstraints().setAlignment((byte) 2);
		// The device check changes only the content panel's grid bounds; the pickers are the same
		// on every device.
		if (IwMobileApp.getInstance().isIosDevice()) {
			contentPanel.getConstraints().setGridBounds(10, 16, 1, 1);
		} else {
			contentPanel.getConstraints().setGridBounds(2, 5, 2, 2);
		}
		contentPanel.add(startPicker);
		// The start picker is added before the end picker, so it appears first in the box layout.
		contentPanel.add(endPicker);
		// ---
		Panel buttonPanel = new Panel(new GridLayout(1, 2));
		buttonPanel.add(confirmButton);
		buttonPanel.add(cancelButton);
		buttonPanel.getConstraints().setAlignment((byte) 2);
		buttonPanel.getConstraints().setGridBounds(1, 1, 0, 0);
		// ---
		setLayout(new BorderLayout());
		addToRegion("Center", contentPanel);
		addToRegion("South", buttonPanel);
	}
}
