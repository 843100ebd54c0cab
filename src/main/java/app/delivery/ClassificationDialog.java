/*
 * Builds a modal form with a classification selector at the top, an editable text area in the
 * middle and OK and cancel buttons at the bottom, then records how the user left it. The selector
 * is filled from constants loaded through the session, and the constructor preselects the given
 * index and text. The OK listener validates the selection and the text length before setting the
 * result to 1, and the cancel listener sets it to -1. Both listeners close the form through the
 * current form's back command. Callers read getResult first, then getText, getClassificationId and
 * getClassificationText.
 */
package app.delivery;

import api.Session2;
import app.admission.StatusPanel;
import app.model.CacheManager;
import app.model.DialogFactory;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;

import graphics.Colors;

import events.ActionEvent;
import events.ActionListener;

import layouts.BorderLayout;
import layouts.GridLayout;
import layouts.BoxLayout;

import styles.Border;
import styles.Style;

import ui.Application;
import ui.Font;
import ui.Button;
import ui.TextArea;
import ui.Panel;

import java.util.HashMap;

/**
 * Modal dialog for choosing a classification and entering a text.
 */
public class ClassificationDialog
extends
StatusPanel {
	private HashMap classificationCache;
	public final int unsetValue = -1;
	/**
	 * Starts at unsetValue (-1), and only the OK listener changes it, to 1, once its checks pass;
	 * cancel writes -1 back.
	 */
	private int result = unsetValue;

	private final DialogFactory builder = new DialogFactory();
	Session2 session;

	private final Integer classificationType;
	private final Button okButton, cancelButton;	
	private final DialogFactory.MapSelectDialog classificationField;
	private final Panel classificationPanel;
	private final Panel centerPanel;
	private final TextArea textArea;

	/**
	 * Creates the dialog.
	 * @param session Active session
	 * @param title Dialog's title
	 * @param type Classification to select initially
	 * @param text Initial text
	 */
	public ClassificationDialog(
			Session2 session, 
			String title,
			Integer type,
			String text) {

		// Make superclass construction
		super();

		// Define title as displayed
		this.setTitle(title);

		// Initialize private members
		this.session = session;
		this.classificationType = type;
		this.okButton = createOkButton();
		this.cancelButton = createCancelButton();
		// The session is assigned above because loadClassifications uses it to fetch the options;
		// if loading fails, the selector is built from an empty map.
		this.classificationField =
			builder.createMapSelect( "Classificação ...", loadClassifications(), true );

		BorderLayout borderLayout = new BorderLayout();
		Panel topPanel = new Panel(borderLayout);
		Style topPanelLayoutStyle = topPanel.getStyle();
		Border borderExternalSpacing = Border.createLine(1, Colors.lightGray );
		Border padding = Border.createEmpty();
		Border externalSpacing = Border.createCompound( padding, borderExternalSpacing, padding, padding );
		topPanelLayoutStyle.setSpacing(externalSpacing);
		topPanelLayoutStyle.setPaddingUnit( (byte) 2 );
		topPanelLayoutStyle.setPadding( 1, 1, 3, 3 );
		topPanelLayoutStyle.setMarginUnit( (byte) 2 );
		topPanelLayoutStyle.setMargin( 3, 3, 1, 1 );

		classificationPanel = new Panel( BoxLayout.vertical() );
		classificationPanel.addComponent(classificationField);

		topPanel.add( "Center", classificationPanel );

		BorderLayout centerBorderLayout = new BorderLayout();
		centerPanel = new Panel( centerBorderLayout );
		// The center panel scrolls vertically because the text area below grows with its content.
		centerPanel.setScrollableY(true);

		textArea = createTextArea();

		centerPanel.add( "Center", textArea );

		okButton.setCapsText(true);
		cancelButton.setCapsText(true);


		Panel buttonsPanel = new Panel( new GridLayout(1, 2) );
		buttonsPanel.add( okButton );
		buttonsPanel.add( cancelButton );

		this.setLayout( new BorderLayout() );
		this.add( "North", topPanel );
		this.add( "Center", centerPanel );
		this.add( "South", buttonsPanel );
		
		// A null type leaves the selector as createMapSelect built it; any other value, including
		// -1, is passed to setIndex as is.
		if ( type != null )
    		classificationField.setIndex(type);

    	if ( text != null && !text.isEmpty() )
    		textArea.setText(text);
	}

	/**
	 * Creates Cancel button.
	 * @return Cancel button
	 */
	private Button createCancelButton() {
		Button button = new Button( this.translate("TT_Cancel") );
		button.addActionListener(
			new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent actionEvent) {
					result = unsetValue;
					// Closes the form by running the current form's back command with a null
					// event, the same exit the OK button uses.
					Application.getInstance().getCurrent().getBackCommand().actionPerformed(null);
				}
			}
		);

		return button;
	}

	/**
	 * Creates OK button.
	 * @return OK button
	 */
	private Button createOkButton() {
		Button button = new Button( this.translate("OK") );
		button.addActionListener(
			new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent actionEvent) {
					// Example: with type null or 3 and no selection (index -1), the message is
					// shown and the form stays open. With type -1 the index may stay -1, but the
					// selector's text must not be empty. The 4000-character limit is checked only
					// when the type is not -1, so 4001 characters block confirmation with type 3
					// but not with type -1.
					if ( classificationField.getIndex()  == -1
							&& (classificationType == null
							|| classificationType.intValue() > -1) ) {
						MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Você deve selecionar uma classificação.");
						return;
					}
					else {
						if ( classificationType != null
								&& classificationType.intValue() == -1 ) {
							if (classificationField.getText() == null || classificationField.getText().isEmpty() ) {
								MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Você deve selecionar uma classificação.");
								return;
							}
						}
						else {
							if ( textArea.getText().length() > 4000 ) {
								MessageBox.show(MessageType.INFORMATION, DialogOptions.OK, "Texto muito grande para o campo. O tamanho máximo do texto é de 4000 caracteres.");
								return;
							}
						}
					}
					
	    			// Reached only when every check above passed; callers test for 1 to know the
	    			// input was confirmed.
	    			result = 1;

	    			Application.getInstance().getCurrent().getBackCommand().actionPerformed(null);
				}
			}
		);

		return button;
	}

	/**
	 * Creates the text area.
	 * @return Text area
	 */
	private TextArea createTextArea() {
		TextArea component = new TextArea();

		Style style = component.getStyle();
		Border borderExternalSpacing = Border.createLine(1, 0 );
		style.setSpacing(borderExternalSpacing);
		style.setBorder( Font.create( 64, 0, 0 ) );

		component.setGrowByContent(true);
		style.setMargin( 2, 2, 2, 2 );
		component.setEditable(true);

		return component;
	}

	private HashMap loadClassifications()  {
		// A non-null classificationCache is returned directly; otherwise the constants come from
		// CacheManager.getConstants. Any exception is shown as an error message and replaced by an
		// empty map, so the dialog still opens.
		if ( this.classificationCache != null) {
			return this.classificationCache;
		}

		try {
			return CacheManager.getConstants(session, "K_MAT_PRINTPROT_CLAIM_CLASSIF", true);
		} catch (Exception e) {
			MessageBox.show(MessageType.ERROR, DialogOptions.OK, e.getMessage());
			return new HashMap();
		}
	}
	
	/**
	 * Returns the text entered into the text area.
	 * @return Text
	 */
	public String getText() {
			return this.textArea.getText();
	}
	
	public Integer getClassificationId() {
    	// Boxes the selector's raw index, the same index the OK listener compares with -1.
    	return new Integer(this.classificationField.getIndex());
    }
	
	public String getClassificationText() {
    	return this.classificationField.getText();
    }

	/**
	 * Gets the current result (if the dialog was cancelled or confirmed).
	 * @return 1 if confirmed, otherwise -1
	 */
	public int getResult() {
		return this.result;
	}
}
