/*
 * Runs a password change form with three masked fields, a reveal button beside each, five error
 * labels, and Change and Cancel buttons. At construction it also requests password policy values
 * from the server. The Change handler checks in order: the current password, that the repeat
 * matches, that the new one differs, then the policy from validatePassword. It stops at the first
 * failure and writes the messages into the labels. Either way out sets passwordStatus before E9
 * closes the screen, and callers read getStatus and getNewPassword.
 */
package app.admission;

import app.model.DialogFactory;
import app.model.DialogFactory.InputDialog;
import app.model.ServerAddress;
import ui.Button;
import ui.Button2;
import ui.Dialogs;
import ui.IconFactory;
import ui.Panel;
import events.ActionEvent;
import events.ActionListener;
import layouts.BorderLayout;
import layouts.BoxLayout;
import styles.Style;
import styles.StyleFactory;
import app.widgets.ProgressFactory;
import app.io.HttpRequest;
import app.io.RequestQueue;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class PasswordChangeScreen extends BaseScreen {

	/**
	 * Only plain ASCII letters are built here, so accented letters count neither as letters nor as
	 * a case in the checks below.
	 */
	private static final String upperAlphabet = "abcdefghijklmnopqrstuvwxyz"
			.toUpperCase();

	private static final ArrayList<Character> lowerCaseLetters = new ArrayList<Character>();
	private static final ArrayList<Character> upperCaseLetters;
	private static final ArrayList<Character> letters;
	private static final ArrayList<Character> digits;
	private static final ArrayList<Character> specialChars;

	static {
		for (int i = 0; i < 26; i++) {
			lowerCaseLetters.add(Character.valueOf("abcdefghijklmnopqrstuvwxyz"
					.charAt(i)));
		}
		upperCaseLetters = new ArrayList<Character>();
		for (int i = 0; i < upperAlphabet.length(); i++) {
			upperCaseLetters.add(Character.valueOf(upperAlphabet.charAt(i)));
		}

		letters = new ArrayList<Character>();

		letters.addAll(lowerCaseLetters);
		letters.addAll(upperCaseLetters);

		digits = new ArrayList<Character>();

		for (int i = 0; i < 10; i++) {
			digits.add(Character.valueOf("0123456789".charAt(i)));
		}
		specialChars = new ArrayList<Character>();
		// The bound 32 equals the length of the character string; adding a character needs the
		// bound raised too, or it is never read.
		for (int i = 0; i < 32; i++) {
			specialChars.add(Character.valueOf("!@#$%^&*()_-+={}[]|\\/;:<>,.?~`\"'"
					.charAt(i)));
		}
	}

	String currentPassword;

	private InputDialog currentPasswordField;
	InputDialog newPasswordField;
	InputDialog repeatPasswordField;

	private Button2 currentPasswordRow;

	private Button2 newPasswordRow;

	private Button2 repeatPasswordRow;

	ErrorLabel[] hintLabels;
	private Button changeButton;
	private Button cancelButton;
	public final int initialMode = 0;
	public final int defaultMode = 1;
	/**
	 * Starts as defaultMode, so any exit other than a successful change reports 1; only an
	 * accepted change sets initialMode (0).
	 */
	int passwordStatus = defaultMode;
	private DialogFactory formBuilder = new DialogFactory();

	public PasswordChangeScreen(String currentPassword,
			ServerAddress serverConfig) {
		this.currentPassword = currentPassword;
		setTitle(translate("TT_ChangePassword"));
		// createFields must run before buildLayout, which places the fields, buttons and labels it
		// creates.
		createFields();
		buildLayout();
		initConfig(serverConfig);
	}

	private Button createCancelButton() {
		Button button = new Button(translate("TT_Cancel"));
		button.t(ForwardingListener4.create(this));

		return button;
	}

	private Button createChangeButton() {
		Button button = new Button(translate("TT_ChangePassword"));
		button.t(DelegatingActionListener2.create(this));

		return button;
	}

	/**
	 * Builds the teal icon button shown beside a field; press and release listeners switch the
	 * field's c8 setting, then run the same J7/s8/H or Z1().h steps.
	 */
	private Button2 createPasswordRow(final InputDialog input) {

		Style buttonStyle = StyleFactory.j().g("Button");
		buttonStyle.C0(ColorPalette.colorTeal);
		buttonStyle.Q0(ColorPalette.colorTeal);

		Button2 button = new Button2(IconFactory
				.m0('\uE8F4', buttonStyle));
		Style iconStyle = button.l1();
		iconStyle.n1((byte) 2);
		iconStyle.d1(0, 0, 2, 0);
		// Pressing the icon reveals the password, releasing it masks it again
		button.i0(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				input.getInput().c8(0);
				if (input.getInput().J7()) {
					input.getInput().s8();
					input.getInput().H();
				} else {
					input.getInput().Z1().h();
				}
			}
		});
		button.j0(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Restores the c8(65536) setting the fields are created with in createFields.
				input.getInput().c8(65536);
				if (input.getInput().J7()) {
					input.getInput().s8();
					input.getInput().H();
				} else {
					input.getInput().Z1().h();
				}
			}
		});

		return button;
	}

	/**
	 * Fetches the server's password profile asynchronously through the request queue with a
	 * progress dialog; the constructor does not wait for the answer.
	 */
	private void loadServerConfig(ServerAddress serverConfig) {

		ProgressFactory progressArrow = new ProgressFactory();
		Dialogs progDialog = progressArrow.f7();

		HttpRequest request = new HttpRequest() {
			@Override
			protected void E0(InputStream inputStream) throws IOException {
				// Reads the whole body in 1024-byte chunks before parsing, and decodes it with the
				// platform default charset.
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				byte[] bytes = new byte[1024];
				int n;
				while ((n = inputStream.read(bytes)) != -1) {
					output.write(bytes, 0, n);
				}
				String outputS = output.toString();
				// The server answers with three values separated by '/'
				StringTokenizer tk = new StringTokenizer(outputS, "/");
				// Any other token count is ignored and the app values keep their old settings. For
				// example, "5/10/3" sets the event limit 5, the check-in limit 10 and the counter
				// 3.
				if (tk.countTokens() == 3) {
					IwMobileApp app = IwMobileApp.m0();
					app.setFallbackEventLimit(Integer.parseInt(tk.nextToken()));
					app
							.setFallbackCheckinLimit(Integer
									.parseInt(tk.nextToken()));
					app.setCounterC(Integer.parseInt(tk.nextToken()));
				}
			}
		};
		// The scheme follows isSecure, and the server's domain is sent as the profile query value.
		String url = (serverConfig.isSecure() ? "https://" : "http://")
				+ serverConfig.getHost() + ":" + serverConfig.getPort()
				+ "/IwRestAPI/ws/security/spp?profile="
				+ serverConfig.getDomain();

		request.P0(false);
		request.T0(url);
		request.L0(progDialog);
		request.N0(true);
		RequestQueue.y().r(request);

	}

	/**
	 * A label that sets C6 false while its text is blank. It sets C6 true when it holds a message,
	 * then calls o() on itself and h() on the enclosing screen.
	 */
	class ErrorLabel extends Button2 {
		public ErrorLabel(String text) {
			super(text);
			l1().Q0(0xff0000);
			l1().l0(4);
			C6(false);
		}

		@Override
		public void J7(String text) {
			super.J7(text);
			// Null and whitespace-only text both count as blank, so J7("") is how the handlers
			// reset a label.
			if (text == null || "".equals(text.trim()))
				C6(false);
			else
				C6(true);
			o();
			PasswordChangeScreen.this.h();
		}
	}

	private boolean hasLetter(String str) {
		for (int i = 0; i < str.length(); i++) {
			if (letters.contains(Character.valueOf(str.charAt(i))))
				return true;
		}
		return false;
	}

	private boolean hasLowerCase(String str) {
		for (int i = 0; i < str.length(); i++) {
			if (lowerCaseLetters.contains(Character.valueOf(str.charAt(i))))
				return true;
		}
		return false;
	}

	private boolean hasUpperCase(String str) {
		for (int i = 0; i < str.length(); i++) {
			if (upperCaseLetters.contains(Character.valueOf(str.charAt(i))))
				return true;
		}
		return false;
	}

	private boolean hasMixedCase(String str) {
		return hasLowerCase(str) && hasUpperCase(str);
	}

	private boolean hasDigit(String str) {
		for (int i = 0; i < str.length(); i++) {
			if (digits.contains(Character.valueOf(str.charAt(i))))
				return true;
		}
		return false;
	}

	private boolean hasSpecialChar(String str) {
		for (int i = 0; i < str.length(); i++) {
			if (specialChars.contains(Character.valueOf(str.charAt(i))))
				return true;
		}
		return false;
	}

	private void buildLayout() {
		Panel fieldGroup = new Panel(BoxLayout.v());

		fieldGroup.d7(BorderLayout.n(currentPasswordField,
				currentPasswordRow, null));
		fieldGroup.d7(BorderLayout.n(newPasswordField,
				newPasswordRow, null));
		fieldGroup.d7(BorderLayout.n(repeatPasswordField,
				repeatPasswordRow, null));
		Panel buttons = new Panel(BoxLayout.s());

		buttons.d7(changeButton).d7(cancelButton);
		V8(BoxLayout.u());
		i7(fieldGroup);
		i7(buttons);
		for (ErrorLabel label : hintLabels) {
			i7(label);
		}
		o();
	}

	final boolean isCurrentPasswordCorrect() {
		String typedPassword = currentPasswordField.getText();
		return typedPassword.equals(this.currentPassword);
	}

	/**
	 * Returns a two-element array: {TRUE, ""} when accepted, or {FALSE, String[] of message
	 * lines}. The length limit comes from getMaxPendingEvents and the policy level from
	 * getMaxPendingSync. No message list may be longer than the five hint labels.
	 */
	final Object[] validatePassword(String password) {
		IwMobileApp app = IwMobileApp.m0();
		Integer minPasswordLength = app.getMaxPendingEvents();
		Integer passwdGeneration = app.getMaxPendingSync();

		Object[] result = { Boolean.TRUE, "" };
		// Level 1 needs mixed case, level 2 adds a digit, and level 3 adds a special character.
		// Any other level sets no content rule. At level 2, "abc1" fails for lacking an upper-case
		// letter.
		switch (passwdGeneration
				.intValue()) {
		case 1:
			if (!hasMixedCase(password)) {
				result = new Object[] { Boolean.FALSE,
						new String[] { "Senha precisa ter letra(s) maiúsculas e minúsculas." } };
			}

			break;
		case 2:
			if ((!hasMixedCase(password)) || (!hasLetter(password))
					|| (!hasDigit(password))) {
				result = new Object[] {
						Boolean.FALSE,
						new String[] { "Senha precisa ter:", "1) letras e números",
								"2) pelo menos 1 letra maiúscula",
								"3) pelo menos 1 letra minuscula" } };
			}

			break;
		case 3:
			if ((!hasMixedCase(password)) || (!hasLetter(password))
					|| (!hasDigit(password)) || (!hasSpecialChar(password))) {
				result = new Object[] {
						Boolean.FALSE,
						new String[] { "Senha precisa ter:", "1) letras e números",
								"2) pelo menos 1 letra maiúscula",
								"3) pelo menos 1 letra minuscula",
								"4) pelo menos 1 caractere especial" } };
			}

			break;
		}

		// This check runs last and replaces any content message, so a password failing both shows
		// only the length message. A limit of 0 or less disables it; with a limit of 8, "Ab1"
		// fails here.
		if ((minPasswordLength.intValue() > 0)
				&& (password.length() < minPasswordLength.intValue())) {
			result = new Object[] { Boolean.FALSE,
					new String[] { "Número minimo de caracteres na senha (" + minPasswordLength + ")" } };
		}
		return result;
	}

	// Cancel: closes the screen without changing the password
	static void access$300(PasswordChangeScreen screen, ActionEvent event) {
		screen.passwordStatus = screen.defaultMode;
		screen.E9();
	}

	// Change: validates the typed passwords and closes the screen when they are accepted
	static void access$400(PasswordChangeScreen screen, ActionEvent event) {
		// When no stored password was given, this check is skipped.
		if (!screen.isCurrentPasswordCorrect() && screen.currentPassword != null) {
			for (ErrorLabel label : screen.hintLabels) {
				label.J7("");
			}
			screen.hintLabels[0].J7("Senha anterior incorreta.");
			return;
		}
		// Each failing check first empties all five labels so earlier messages do not linger, then
		// writes into the first label.
		if (!screen.repeatPasswordField.getText().equals(screen.newPasswordField.getText())) {
			for (ErrorLabel label : screen.hintLabels) {
				label.J7("");
			}
			screen.hintLabels[0].J7("A repetição da nova senha não confere.");
			return;
		}
		// Compares against the typed current password from the field, not the stored one.
		if (screen.newPasswordField.getText().equals(screen.getCurrentPassword())) {
			for (ErrorLabel label : screen.hintLabels) {
				label.J7("");
			}
			screen.hintLabels[0].J7("A nova senha deve ser diferente da anterior.");
			return;
		}
		// The repeat field is validated; it already equals the new password at this point.
		Object[] result = screen.validatePassword(screen.repeatPasswordField.getText());
		if (!(Boolean) result[0]) {
			for (ErrorLabel label : screen.hintLabels) {
				label.J7("");
			}
			String[] messages = (String[]) result[1];
			for (int i = 0; i < messages.length; i++) {
				// Message i goes to label i, so a five-line policy message fills every label.
				screen.hintLabels[i].J7(messages[i]);
			}
			return;
		}
		// Only this path reports initialMode to getStatus.
		screen.passwordStatus = screen.initialMode;
		screen.E9();
	}

	private void initConfig(ServerAddress serverConfig) {
		loadServerConfig(serverConfig);
	}

	private void createFields() {
		// The labels start with placeholder text and C6 false; the change handler empties them
		// before showing any message.
		hintLabels = new ErrorLabel[] { new ErrorLabel(".fsafasdfasdf "),
				new ErrorLabel(" ."),
				new ErrorLabel(". "),
				new ErrorLabel(". "),
				new ErrorLabel(". ")};

		currentPasswordField = formBuilder.createInputDialogWithAction(
				"Senha atual", true, false, false, null);
		// All three fields start with the same c8(65536) setting that the reveal button's release
		// restores.
		currentPasswordField.getInput().c8(65536);
		newPasswordField = formBuilder.createInputDialogWithAction(
				"Nova senha", true, false, false, null);
		newPasswordField.getInput().c8(65536);
		repeatPasswordField = formBuilder.createInputDialogWithAction(
				"Repita a nova senha", true, false, false, null);
		repeatPasswordField.getInput().c8(65536);

		currentPasswordRow = createPasswordRow(currentPasswordField);
		newPasswordRow = createPasswordRow(newPasswordField);
		repeatPasswordRow = createPasswordRow(repeatPasswordField);
		changeButton = createChangeButton();

		cancelButton = createCancelButton();
	}

	public String getNewPassword() {
		return newPasswordField.getText();
	}

	public String getRepeatPassword() {
		return this.repeatPasswordField.getText();
	}

	public String getCurrentPassword() {
		return currentPasswordField.getText();
	}

	public int getStatus() {
		return passwordStatus;
	}

	public void setCurrentPassword(String password) {
		currentPasswordField.setText(password);

	}
}
