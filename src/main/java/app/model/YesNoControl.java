/*
 * Shows a bound data field as yes-or-no text: "Sim" when the value equals Integer 1, and the other
 * text otherwise. Binding registers the control as the field's listener, and each change is
 * forwarded to the FormListeners added to it.
 */
package app.model;

import java.util.ArrayList;

import api.DataField;
import api.DataFieldListener;
import layouts.LayoutManager;
import ui.TextArea;
import ui.Panel;

public class YesNoControl extends Panel implements FormContainer,DataFieldListener
{
	private static Integer yesCode = new Integer(1);
	private DataField boundField = null;
	private String caption = null;
	private TextArea outputControl = new TextArea();
	private ArrayList<FormListener> listeners = new ArrayList<FormListener>();
	
	public YesNoControl(LayoutManager context) 
	{
		super(context);
	}
	
	public void bindField(DataField field) 
	{
		boundField = field;
		boundField.addListener( this );
	}
	
	@Override
	public DataField getAttribute() 
	{
		return boundField;
	}
	
	public String getDisplayValue()
	{
		// bindField must run first. A Long 1 or the string "1" does not equal the Integer, so
		// either one shows the negative text.
		return yesCode.equals(boundField.getValue()) ? "Sim" : "N\u00e3o";
	}
	
	public void notifyListeners() 
	{
		for( FormListener listener : listeners )
		{
			listener.onChange(this);
		}
	}

	@Override
	public TextArea getTextField() 
	{
		// The text is refreshed on each call rather than when the field changes.
		outputControl.setText( getDisplayValue() );
		return outputControl;
	}
	
	@Override
	public void addListener(FormListener formListener) 
	{
		listeners.add(formListener);
	}

	@Override
	public void onFieldChanged(DataField field) 
	{
		notifyListeners();
	}
}
