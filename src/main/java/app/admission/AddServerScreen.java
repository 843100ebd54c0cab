package app.admission;

import app.model.DialogFactory;
import app.model.DialogFactory.InputDialog;
import app.model.DialogFactory.ToggleDialog;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import java.util.ArrayList;

public class AddServerScreen extends StatusPanel {

	private InputDialog userNameField;
	private InputDialog portField;
	private ToggleDialog httpsCheckbox;
	private h1.h0_2 saveButton;
	private InputDialog nameField;

	private InputDialog profileField;
	private InputDialog hostField;
	private final DialogFactory formFactory = new DialogFactory();

	public AddServerScreen() {
		Bb(translate("TT_ADD_SERVER"));
		// createFields must run first, because buildLayout adds the fields and the save button,
		// which are null until then.
		createFields();
		buildLayout();
		setupExtras();
	}

	private h1.h0_2 createSaveButton() {
		o1.g_2 style = o1.j_2.j().g("Button");
		style.C0(ColorPalette.colorForestGreen);

		style.Q0(ColorPalette.colorForestGreen);
		style.l0(4);

		h1.c0_2 left = h1.y_2.m0((char) 0xe161, style).c0(100);

		h1.h0_2 button = new h1.h0_2("Salvar", left);
		button.K7(2);
		button.l1().l0(4);

		o1.g_2 s = button.A2();
		s.S0(h1.x_2.B(64, 0, 8));
		s.Q0(ColorPalette.colorForestGreen);
		s.C0(g0.a_2.d);

		o1.g_2 s1 = button.f2();
		s1.S0(h1.x_2.B(64, 0, 8));

		s1.Q0(g0.a_2.a);
		s1.C0(g0.a_2.a);

		o1.g_2 s2 = button.v1();
		app.allergy.S0(h1.x_2.B(64, 0, 8));

		app.allergy.Q0(g0.a_2.a);
		app.allergy.C0(g0.a_2.a);

		button.l1().n1((byte) 2);
		button.l1().d1(0, 0, 0, 0);

		button.l1().l0(4);
		button.i0(new j1.b_2() {

			public void g(j1.a_2 event) {
				try {
					// Position matters: name, host, port, profile, user name, then "1" or "0" for
					// HTTPS. addServerFromList receives them in this order.
					ArrayList<String> strings = new ArrayList<String>();
					strings.add(nameField.getText());
					strings.add(hostField.getText());
					strings.add(portField.getText());
					strings.add(profileField.getText());
					strings.add(userNameField.getText());
					strings.add(httpsCheckbox.isChecked() ? "1" : "0");
					IwMobileApp.getInstance().addServerFromList(strings, false);
					// Reached only if addServerFromList did not throw. On any exception its
					// message is shown and the screen stays open.
					U9().g(null);
				} catch (Exception e) {
					MessageBox.show(MessageType.ERROR,
							DialogOptions.OK, e.getMessage());
				}
			}
		});
		
		return button;
	}

	private void buildLayout() {
		h1.r_2 formPanel = new h1.r_2(new m1.b_2(2));
		formPanel.b9(true);
		formPanel.l1().n1((byte) 2);
		formPanel.l1().d1(1, 1, 1, 1);
		formPanel.i7(nameField);
		formPanel.i7(hostField);
		formPanel.i7(portField);
		formPanel.i7(profileField);
		formPanel.i7(userNameField);
		formPanel.i7(httpsCheckbox);

		h1.r_2 buttonPanel = new h1.r_2(new m1.c_2(4));

		o1.g_2 buttonPanelStyle = buttonPanel.l1();
		buttonPanelStyle.n1((byte) 2);

		buttonPanelStyle.d1(0, 1, 1, 1);

		o1.a_2 sp1 = o1.a_2.E(1, g0.a_2.a);
		o1.a_2 sp2 = o1.a_2.p();
		h1.r_2 bottomPanel = new h1.r_2(new m1.a_2());
		bottomPanel.l1().K0(o1.a_2.i(sp1, sp2, sp2, sp2));
		bottomPanel.l1().n1((byte) 2);
		bottomPanel.l1().d1(1, 0, 0, 0);

		buttonPanel.i7(saveButton);
		bottomPanel.j7("Center", buttonPanel);

		V8(new m1.a_2());
		j7("Center", formPanel);
		j7("South", bottomPanel);
	}

	private void setupExtras() {
	}

	private void createFields() {
		nameField = formFactory.createInputDialog("Nome", true);
		hostField = formFactory
				.createInputDialog("Host (IP ou DNS do Servidor)", true);
		portField = formFactory.createInputDialog("Porta", true);
		portField.getInput().c8(2);
		profileField = formFactory.createInputDialog(
				"Profile (Nome do Banco de Dados)", true);
		userNameField = formFactory.createInputDialog("Nome de Usuário", true);
		httpsCheckbox = formFactory.createToggleDialog("HTTPS", true, false);
		// The port is prefilled with a default the user can overwrite.
		portField.setText("9290");

		// Created here so it exists before buildLayout places it in the button panel.
		saveButton = createSaveButton();

	}

}
