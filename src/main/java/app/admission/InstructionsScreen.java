/*
 * Screen that reads /InitialInstructions.html through IwMobileApp.readResource into an HtmlPane
 * filling the center. A single close button sits at the bottom, and its click calls U9().g(null).
 * The bottom panel is a one-row, three-column grid that holds only that button.
 */
package app.admission;

import com.iw.mobile.IwMobileApp;

public class InstructionsScreen extends StatusPanel {

	private final app.ui.HtmlPane contentView;
	private final ui.Button closeButton;

	public InstructionsScreen() {

		Bb(translate("TT_INIT_INSTRUCTIONS"));

		contentView = new app.ui.HtmlPane();
		closeButton = createCloseButton();

		contentView.o9(IwMobileApp.getInstance().readResource(
				"/InitialInstructions.html"), null);

		ui.Panel botPanel = new ui.Panel(new layouts.GridLayout(1, 3));
		botPanel.i7(closeButton);
		V8(new layouts.BorderLayout());
		j7("Center", contentView);
		j7("South", botPanel);

	}

	private ui.Button createCloseButton() {
		ui.Button button = new ui.Button(translate("TT_Close"));
		button.t(new events.ActionListener() {
			@Override
			public void actionPerformed(events.ActionEvent event) {
				U9().g(null);
			}
		});
		return button;
	}

}
