/*
 * Form screen that collects a server's name, host, port, profile, user name and an HTTPS flag, and
 * registers them with IwMobileApp when the save button is pressed. The constructor runs
 * createFields, which also builds the save button, before buildLayout places those components, so
 * the order of those two calls matters. The save listener reads the fields only at click time and
 * turns the form into a six-string list. Any exception from registration is shown in an error
 * MessageBox instead of propagating.
 */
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
	private ui.Button2 saveButton;
	private InputDialog nameField;

	private InputDialog profileField;
	private InputDialog hostField;
	private final DialogFactory formFactory = new DialogFactory();

	public AddServerScreen() {
		Bb(translate("TT_ADD_SERVER"));
		createFields();
		buildLayout();
		setupExtras();
	}

	private ui.Button2 createSaveButton() {
		styles.Style style = styles.StyleFactory.j().g("Button");
		style.C0(ColorPalette.colorForestGreen);

		style.Q0(ColorPalette.colorForestGreen);
		style.l0(4);

		ui.Icon left = ui.IconFactory.m0((char) 0xe161, style).c0(100);

		ui.Button2 button = new ui.Button2("Salvar", left);
		button.K7(2);
		button.l1().l0(4);

		styles.Style s = button.A2();
		s.S0(ui.Font.B(64, 0, 8));
		s.Q0(ColorPalette.colorForestGreen);
		s.C0(graphics.Colors.d);

		styles.Style s1 = button.f2();
		s1.S0(ui.Font.B(64, 0, 8));

		s1.Q0(graphics.Colors.a);
		s1.C0(graphics.Colors.a);

		styles.Style s2 = button.v1();
		s2.S0(ui.Font.B(64, 0, 8));

		s2.Q0(graphics.Colors.a);
		s2.C0(graphics.Colors.a);

		button.l1().n1((byte) 2);
		button.l1().d1(0, 0, 0, 0);

		button.l1().l0(4);
		button.i0(new events.ActionListener() {

			public void actionPerformed(events.ActionEvent event) {
				// Entries are added in a fixed positional order: name, host, port, profile, user
				// name, then the HTTPS flag. Reordering these lines changes which value
				// addServerFromList finds at each index.
				try {
					ArrayList<String> strings = new ArrayList<String>();
					strings.add(nameField.getText());
					strings.add(hostField.getText());
					strings.add(portField.getText());
					strings.add(profileField.getText());
					strings.add(userNameField.getText());
					// The checkbox goes into the string list as "1" when checked and "0"
					// otherwise.
					strings.add(httpsCheckbox.isChecked() ? "1" : "0");
					IwMobileApp.getInstance().addServerFromList(strings, false);
					// Reached only when addServerFromList returns normally; if it throws, this
					// call is skipped and the exception's message goes to the error box below.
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
		ui.Panel formPanel = new ui.Panel(new layouts.BoxLayout(2));
		formPanel.b9(true);
		formPanel.l1().n1((byte) 2);
		formPanel.l1().d1(1, 1, 1, 1);
		formPanel.i7(nameField);
		formPanel.i7(hostField);
		formPanel.i7(portField);
		formPanel.i7(profileField);
		formPanel.i7(userNameField);
		formPanel.i7(httpsCheckbox);

		ui.Panel buttonPanel = new ui.Panel(new layouts.FlowLayout(4));

		styles.Style buttonPanelStyle = buttonPanel.l1();
		buttonPanelStyle.n1((byte) 2);

		buttonPanelStyle.d1(0, 1, 1, 1);

		styles.Border sp1 = styles.Border.E(1, graphics.Colors.a);
		styles.Border sp2 = styles.Border.p();
		ui.Panel bottomPanel = new ui.Panel(new layouts.BorderLayout());
		bottomPanel.l1().K0(styles.Border.i(sp1, sp2, sp2, sp2));
		bottomPanel.l1().n1((byte) 2);
		bottomPanel.l1().d1(1, 0, 0, 0);

		buttonPanel.i7(saveButton);
		bottomPanel.j7("Center", buttonPanel);

		V8(new layouts.BorderLayout());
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
		// The port field starts filled with 9290, so that value is saved if the user leaves the
		// field untouched.
		portField.setText("9290");

		saveButton = createSaveButton();

	}

}
