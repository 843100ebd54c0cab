package app.admission;

import com.iw.mobile.IwMobileApp;

public class InstructionsScreen extends StatusPanel {

	private final j0.q_2 contentView;
	private final h1.g_2 closeButton;

	public InstructionsScreen() {

		Bb(translate("TT_INIT_INSTRUCTIONS"));

		contentView = new j0.q_2();
		closeButton = createCloseButton();

		// Page content comes from the /InitialInstructions.html resource, so changing the
		// instructions means editing that file, not this class.
		contentView.o9(IwMobileApp.getInstance().readResource(
				"/InitialInstructions.html"), null);

		h1.r_2 botPanel = new h1.r_2(new m1.d_2(1, 3));
		botPanel.i7(closeButton);
		V8(new m1.a_2());
		j7("Center", contentView);
		j7("South", botPanel);

	}

	private h1.g_2 createCloseButton() {
		h1.g_2 button = new h1.g_2(translate("TT_Close"));
		button.t(new j1.b_2() {
			@Override
			public void g(j1.a_2 event) {
				U9().g(null);
			}
		});
		return button;
	}

}
