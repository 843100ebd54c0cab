// The app's message boxes: modal dialogs with texts given by the caller or read from the server's message table.
package app.model;

import api.Constants;
import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceException;
import api.Session2;
import app.admission.LoginScreen;
import com.iw.mobile.IwMobileApp;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * The app's message boxes: a modal dialog of the framework with a title that follows the message
 * type and the buttons of the dialog options. A message is either a text or the number of a
 * message of the server's message table (IFRMESSAGE), whose "%1", "%2"... take the arguments in
 * turn; arguments left over are added below the text, one per line. show returns true for the
 * first button (OK, Sim).
 */
public class MessageBox {
	/** Message texts by number, read once per run. */
	private static final Map<Integer, String> texts = new Hashtable<>();

	public static boolean show(MessageType type, DialogOptions options, String text) {
		return showWithTitle(type, options, titleOf(type), text);
	}

	public static boolean j(MessageType t, DialogOptions o, String text) { return show(t, o, text); }
	public static boolean showText(MessageType t, DialogOptions o, String text) { return show(t, o, text); }
	public static boolean showMessage(MessageType t, DialogOptions o, String text) { return show(t, o, text); }

	/** Shows a text under a title of the caller's choice. */
	public static boolean showWithTitle(MessageType type, DialogOptions options, String title, String text) {
		switch (options != null ? options : DialogOptions.OK) {
		case OK_CANCEL:
			return showWithTitle(type, options, title, text, "OK", "Cancelar");
		case YES_NO:
			return showWithTitle(type, options, title, text, "Sim", "Não");
		default:
			return showWithTitle(type, options, title, text, "OK", null);
		}
	}

	/** Shows a text with the caller's captions: the first button, and a second one unless null. */
	public static boolean showWithTitle(MessageType type, DialogOptions options, String title, String text,
			String okText, String cancelText) {
		ui.Action[] buttons = cancelText != null
				? new ui.Action[] { new ui.Action(okText), new ui.Action(cancelText) }
				: new ui.Action[] { new ui.Action(okText) };
		return showConfirmation(title, text, buttons) == buttons[0];
	}

	/** Shows a text followed by its detail (a line list, an error text) when there is one. */
	public static boolean showMessageDetailed(MessageType type, DialogOptions options, String text, String detail) {
		return show(type, options, detail != null && detail.length() > 0 ? text + "\n" + detail : text);
	}

	/** Shows message number id of the server, with its arguments in place. */
	public static boolean showMessage(MessageType type, DialogOptions options, int id, String... args) {
		return show(type, options, getFormattedText(id, args));
	}

	public static boolean show(MessageType t, DialogOptions o, int id, String... a) { return showMessage(t, o, id, a); }
	public static boolean h(MessageType t, DialogOptions o, int id, String... a) { return showMessage(t, o, id, a); }
	public static boolean i(MessageType t, DialogOptions o, int id, String... a) { return showMessage(t, o, id, a); }
	public static boolean showCode(MessageType t, DialogOptions o, int id, String... a) { return showMessage(t, o, id, a); }
	public static boolean showWithCode(MessageType t, DialogOptions o, int id, String... a) { return showMessage(t, o, id, a); }
	public static boolean showResource(MessageType t, DialogOptions o, int id, String... a) { return showMessage(t, o, id, a); }
	public static boolean showMessageId(MessageType t, DialogOptions o, int id, String... a) { return showMessage(t, o, id, a); }
	public static boolean showFormatted(MessageType t, DialogOptions o, int id, String... a) { return showMessage(t, o, id, a); }
	public static boolean showMessageCode(MessageType t, DialogOptions o, int id, String... a) { return showMessage(t, o, id, a); }
	public static boolean showMessageWithArg(MessageType t, DialogOptions o, int id, String... a) { return showMessage(t, o, id, a); }
	public static boolean showMessageWithArgs(MessageType t, DialogOptions o, int id, String... a) { return showMessage(t, o, id, a); }
	public static boolean showMessageWithArgument(MessageType t, DialogOptions o, int id, String... a) { return showMessage(t, o, id, a); }
	public static boolean showMessageWithDetail(MessageType t, DialogOptions o, int id, String... a) { return showMessage(t, o, id, a); }
	public static boolean showMessageDetailed(MessageType t, DialogOptions o, int id, String... a) { return showMessage(t, o, id, a); }
	public static boolean showCodeText(MessageType t, DialogOptions o, int id, String... a) { return showMessage(t, o, id, a); }

	/** Shows a text with the caller's buttons and returns the one pressed. */
	public static ui.Action showConfirmation(MessageType type, String text, ui.Action[] buttons) {
		return showConfirmation(titleOf(type), text, buttons);
	}

	public static ui.Action ask(MessageType t, String text, ui.Action[] buttons) { return showConfirmation(t, text, buttons); }

	/**
	 * The modal dialog itself. It is shown on the framework's event thread; a caller on another
	 * thread waits there until the dialog is closed.
	 */
	private static ui.Action showConfirmation(final String title, final String text, final ui.Action[] buttons) {
		ui.Application app = ui.Application.getInstance();
		if (app.isEdt()) {
			return ui.Dialogs.show(title, new widgets.SpanLabel(text != null ? text : ""), buttons);
		}
		final ui.Action[] pressed = new ui.Action[1];
		final boolean[] done = new boolean[1];
		app.callSerially(new Runnable() {
			@Override
			public void run() {
				try {
					pressed[0] = showConfirmation(title, text, buttons);
				} finally {
					synchronized (done) {
						done[0] = true;
						done.notifyAll();
					}
				}
			}
		});
		synchronized (done) {
			while (!done[0]) {
				try {
					done.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		return pressed[0];
	}

	/** The text of message number id, with the arguments in place of "%1", "%2"... */
	public static String getFormattedText(int id, String... args) {
		String text = readText(id);
		StringBuilder extra = new StringBuilder();
		if (args != null) {
			for (int n = 0; n < args.length; n++) {
				String arg = args[n] != null ? args[n] : "";
				String mark = "%" + (n + 1);
				if (text.contains(mark)) {
					text = text.replace(mark, arg);
				} else if (arg.length() > 0) {
					extra.append(arg.startsWith("\n") ? "" : "\n").append(arg);
				}
			}
		}
		return text + extra;
	}

	public static String getText(int id) { return getFormattedText(id); }
	public static String formatMessage(int id, String... args) { return getFormattedText(id, args); }

	/**
	 * Reads a message of the server's message table once; a message the table lacks (or a
	 * failed read) shows as "Mensagem <id>" and is read again next time. Before any client is
	 * installed (a login's own dialogs) it is read from the server the login is made on.
	 */
	private static String readText(int id) {
		String text = texts.get(id);
		if (text != null) {
			return text;
		}
		try {
			Session2 session = IwMobileApp.getInstance().getActiveService() != null ? new Session2(-1L, "")
					: new Session2(-1L, "") {
				@Override
				public HashMap execute(String project, String className, String service, Map<String, Object> params)
						throws ServiceException {
					ServerAddress server = LoginScreen.getCurrentServer();
					params.put("_projectName", project);
					params.put("_className", className);
					params.put("_serviceName", service);
					Map<String, RecordSet> reply = new Constants().execute(null, new ServerConfig("", server.getHost(),
							server.getPort(), server.getDatabase(), server.getUserId(), "", server.isHttps())
							.buildUrl("/IwRestAPI/ws/directExecution/execute", false), null, params, Constants.POST);
					return reply != null ? new HashMap<>(reply) : null;
				}
			};
			Record filter = new Record();
			filter.add(new DataField("ID", "Long", Long.valueOf(id)));
			RecordSet rsFilter = new RecordSet();
			rsFilter.add(filter);
			RecordSet rs = ComponentFactory.queryTable(session, "IFRMESSAGE",
					ComponentFactory.fieldList("ID", "TEXT"), rsFilter, "ID");
			if (!rs.records.isEmpty()) {
				text = rs.records.get(0).getField("TEXT").getString();
			}
		} catch (Exception e) {
			System.err.println("MessageBox: message " + id + ": " + e.getMessage());
		}
		if (text == null) {
			return "Mensagem " + id;
		}
		texts.put(id, text);
		return text;
	}

	private static String titleOf(MessageType type) {
		if (type == null) {
			return "";
		}
		switch (type) {
		case CONFIRMATION:
			return "Confirmação";
		case ERROR:
			return "Erro";
		case ATTENTION:
			return "Atenção";
		default:
			return "Informação";
		}
	}
}
