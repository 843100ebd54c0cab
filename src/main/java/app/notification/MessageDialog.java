package app.notification;

import api.Session2;
import app.admission.StatusPanel;
import events.ActionEvent;
import events.ActionListener;
import layouts.BorderLayout;
import layouts.GridLayout;
import ui.Application;
import ui.Font;
import ui.Button;
import ui.TextArea;
import ui.Panel;

/**
 * Message box for a message to be informed.
 */
public class MessageDialog
        extends StatusPanel {
	/** Button component that represents the option 'OK'. */
	private final Button okButton;
	
	/** Text area that encloses the text message. */
	private TextArea textArea;
	
	private Panel topPanel;
	
	Session2 model;

	/** Identifier of the result of the exhibition of this delivery. */
	private int result = -1;

	/** Constant that represents the result undefined. */
	public final int noValue = -1;


	/**
	 * Creates the component with the model and title passed by parameter.
	 * @param model Model kept by the message box.
	 * @param title Title for the message box.
	 */
	public MessageDialog(Session2 model, String title) {
		// Fields are set before the layout is built, since the OK listener and text area feed the
		// panels below.
		super();
		
		this.model = model;
		
		this.setTitle(title);

		okButton = createOkButton();

		initTextArea();

		topPanel = new Panel(new BorderLayout());
		topPanel.setOpaque(true);
		topPanel.add("Center", textArea);

		// Sets the button OK as the default.
		okButton.setDefault(true);
		// A single-cell grid, so OK fills the bottom strip alone.
		Panel bottomPanel = new Panel(new GridLayout(1, 1));
		bottomPanel.addComponent(okButton);
		
		this.setLayout(new BorderLayout());

		add("Center", topPanel);
		add("South", bottomPanel);
	}

	
	/** Creates and configures the OK button */
	private Button createOkButton(){
		Button okButton = new Button(translate("OK"));
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// This is the only place result changes, so it stays at noValue (-1) until OK is
				// pressed.
				result = 1;
				// The navigation controller receives no event, only the call.
				Application.current().getNavigation().getController().actionPerformed(null);  
			}
		});
		return okButton;
	}
	
	/** Creates and configures the text area containing the message. */
	private void initTextArea(){
		// The text starts empty until setText supplies the message.
		textArea = new TextArea("",4000); 
		textArea.setMultiline(true);
		textArea.getStyle().setBorder(Font.createBorder(64, 0, 0));
	}

	
	/**
	 * Returns the String message configured for this message box.
	 * 
	 * @return Message.
	 */
	public String getText() {
		return textArea.getText();
	}
	
	/**
	 * Identifier of the result of the exhibition of this delivery.
	 * 
	 * @return Returns <code>1</code> after OK was pressed, otherwise
	 *         <code>noValue</code>.
	 */
	public int getResult() {
		return result;
	}
	
	
	/**
	 * Configures the String message to be seen in the message box.
	 * 
	 * @param text Message to be displayed.
	 */
	public void setText(String text) {
		// Repaint so the new message shows at once.
		this.textArea.setText(text);
		this.textArea.repaint();
	}
}
