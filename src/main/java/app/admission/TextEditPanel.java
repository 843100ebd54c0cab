/*
 * Text editor or viewer panel with Confirm and Cancel buttons, or a single Back button. Depending
 * on `useLocalText`, it shows either an editable `TextArea` or a `DialogWebContent`. In the
 * browser case, `setText` stores the string in `cachedText` and `getText` returns that copy. The
 * buttons store 1 or -1 in `result` and then close through the application's current form, and
 * Confirm first checks `maxLength` and `allowEmpty`. One constructor instead wraps a
 * caller-supplied panel above a lone Back button.
 */
package app.admission;

import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import com.iw.mobile.ColorPalette;
import graphics.Colors;

public class TextEditPanel extends BaseScreen 
{

	/**
	 * Shown without blocking: the caller sets the back command after showing it, and the
	 * buttons close it through that command.
	 */
	{
		setModal(false);
	}
    private final ui.Button2 		confirmButton;
    private final ui.Button2 		cancelButton;
	private ui.Panel 					mainPanel;
	api.Session2 session;
	/**
	 * Holds -1 (the same as `noResult`) until Confirm succeeds and sets 1; Cancel resets it to -1.
	 */
	private int result = -1;
	private String cachedText;
	private ui.TextArea 		textField;
	
	public final int noResult = -1;
	
	/**
	 * These initializers are the only values the panel-wrapping constructor gets. For that path
	 * `allowEmpty` stays true, `useLocalText` stays false and `maxLength` stays 0.
	 */
	private boolean confirmMode = true;
	
	private boolean allowEmpty = true;
	private boolean useLocalText = false;
	private DialogWebContent webContent;
	/**
	 * Zero or negative means no limit, since both the text area setup and the Confirm check test
	 * `maxLength > 0`.
	 */
	private int maxLength;

	public TextEditPanel(api.Session2 session_,
			String title,
			boolean confirmMode,
			boolean useLocalText,
			int maxLength)
	{
		// Delegates with `allowEmpty` set to true.
		this(session_, title, confirmMode, useLocalText, maxLength, true);
	}
	
	private ui.TextArea createTextField() 
	{
		ui.TextArea result = new ui.TextArea();
		
		result.l1().K0(styles.Border.p());
		result.l1().S0(
				ui.Font.B(64, 1, 0));        
		result.l1().I0(
				0);

		result.l1().C0(ColorPalette.colorSteelBlue);
		result.l1().Q0(ColorPalette.colorForestGreen);
		result.h8(true);
		// Only a positive limit is passed to the text area's `l8`.
		if(maxLength > 0)
			result.l8(maxLength);
			
		result.l1().G1((byte)2);
		result.l1().w1(1,1,1,1);
		result.l1().n1((byte)2);
		result.l1().d1(0,0,0,0);
		
		result.f8(confirmMode);

		return result;
	}
	
	private ui.Button2 createCancelButton() 
	{
        styles.Style stl = styles.StyleFactory.j().g("Button");
        stl.C0(ColorPalette.colorForestGreen);
        stl.Q0(ColorPalette.colorForestGreen);
        stl.l0(4);
        ui.Icon i = 
        	ui.IconFactory.m0('\uE5C9', stl) ;
        ui.Button2 result = new ui.Button2(
                "Cancelar",
                i
                );
        
        result.i(i.c0(100));

        result.l1().l0(
        		4);
        result.K7(2);
        
        styles.Style st = result.A2();
		st.S0(ui.Font.B(64, 0, 8));
		st.Q0(ColorPalette.colorForestGreen);
		st.C0(Colors.white);
		st = result.f2();
		st.S0(ui.Font.B(64, 0, 8));
		st.Q0(Colors.lightGray);
		st.C0(Colors.lightGray);
        
		result.l1().n1((byte)2);
		result.l1().d1(0,0,1,1);
        result.l1().l0(
        		4);
        
        result.i0(
            new events.ActionListener() {
                public void actionPerformed( events.ActionEvent evt ) {
                	// Records a cancel before closing, so a value left by an earlier confirm does
                	// not stay visible.
                	TextEditPanel.this.result = -1;
                    ui.Application.f0().Q().U9().g(null);
                }
            }
        );
		
        return result;
    }
	
	private ui.Button2 createConfirmButton() 
	{
        styles.Style stl = styles.StyleFactory.j().g("Button");
        stl.C0(ColorPalette.colorForestGreen);
        stl.Q0(ColorPalette.colorForestGreen);
        stl.l0(4);
        ui.Icon i;
        ui.Button2 result;
        // The same button serves both modes: "Confirmar" with one icon in confirm mode, otherwise
        // "Voltar" with another.
        if(confirmMode)
        {
        	i = 
        			ui.IconFactory.m0('\uE2E6', stl);
        	result = new ui.Button2(
        			"Confirmar",
        			i
        			);
        	
        }
        else
        {
        	i = 
        			ui.IconFactory.m0('\uE5C4', stl);
        	result = new ui.Button2(
                "Voltar",
                i
                );
        }
        
        result.i(i.c0(100));

        result.l1().l0(
        		4);
        result.K7(2);
        
        styles.Style st = result.A2();
		st.S0(ui.Font.B(64, 0, 8));
		st.Q0(ColorPalette.colorForestGreen);
		st.C0(Colors.white);
		st = result.f2();
		st.S0(ui.Font.B(64, 0, 8));
		st.Q0(Colors.lightGray);
		st.C0(Colors.lightGray);
        
		result.l1().n1((byte)2);
		result.l1().d1(0,0,1,1);
        result.l1().l0(
        		4);
        
        result.i0(
            new events.ActionListener() {
                public void actionPerformed( events.ActionEvent evt )
                {
                	// Goes through `getText`, so in browser mode the check applies to `cachedText`
                	// rather than to any widget contents.
                	String text = TextEditPanel.this.getText();
                	// With `maxLength` 200, a 250-character text shows the size message, leaves
                	// `result` unchanged and keeps the panel open.
                	if(maxLength > 0 && text != null && text.length() > maxLength)
                	{
                		MessageBox.show(
                                MessageType.INFORMATION, 
                                DialogOptions.OK,
                                "Texto muito grande para o campo. O tamanho máximo do texto é de " + maxLength + " caracteres."
                                );
                	}
                	else
                	{
	                	// With `allowEmpty` false, a text of "   " trims to length 0 and gets the
	                	// "nothing to save" message. With `allowEmpty` true, any text passes,
	                	// including null.
	                	if(allowEmpty || (text != null && text.trim().length() > 0))
	                	{
	                		// `result` is set to 1 before closing, so the back command triggered
	                		// by closing already sees the confirm.
	                		TextEditPanel.this.result = 1;
	                		ui.Application.f0().Q().U9().g(null);
	
	                	}
	                    else
	                    {
	                    	MessageBox.show(
	                                MessageType.INFORMATION, 
	                                DialogOptions.OK,
	                                "Não há nenhum texto para salvar."
	                                );
	                    }
                	}
                }
            }
        );
		
        return result;
    }

	public String getText() 
	{
		
		if(useLocalText)
		{
			// Null until `setText` is first called in browser mode.
			return cachedText;
		}
		else
		{
			return textField.B7();
		}
	}
	
	public int getResult() 
	{
		return result;
	}

	public String getEnteredText() { return getText(); }

	public void display() { show(); }

	/** The action run when the panel closes (Confirm, Cancel or Back): its back command. */
	public void setConfirmAction(ui.Action action)
	{
		kb(action);
	}

	public void addBackAction(ui.Action action) { setConfirmAction(action); }

	public void setText(String t)
	{
		// Branches on the same flag the constructor used to pick which widget to create, so only
		// the widget that exists is touched.
		if(useLocalText)
		{
			cachedText = t;
			webContent.Q9(t, null);
			webContent.o();
		}
		else
		{
			textField.p8(t);
		}
	}

	public TextEditPanel(
			api.Session2 session_,
			String title,
			boolean confirmMode,
			boolean useLocalText,
			int maxLength,
			boolean allowEmpty)
	{
		this.Bb(title);
		session = session_;
		this.confirmMode = confirmMode;
		this.useLocalText = useLocalText;
		this.maxLength = maxLength;
		this.allowEmpty = allowEmpty;
		
		this.Eb(config.CommonTransitions.n());
		this.Fb(config.CommonTransitions.n());
		
		this.confirmButton = this.createConfirmButton();
		this.cancelButton = this.createCancelButton();
		
		this.mainPanel = new ui.Panel(new layouts.BorderLayout());
		
		mainPanel.b9(true);
		mainPanel.l1().n1((byte)2);
		mainPanel.l1().d1(3,0,0,0);
		mainPanel.l1().G1((byte)2);
		mainPanel.l1().w1(0,0,0,0);

		// Exactly one of `webContent` and `textField` is created here; the other stays null.
		if(useLocalText)
		{
			this.webContent =
					new DialogWebContent();
			mainPanel.j7("Center", webContent);

		}
		else
		{
			this.textField = this.createTextField();
			mainPanel.j7("Center", this.textField);
			styles.Style stl = mainPanel.l1();
	        ui.Stroke bd = new ui.Stroke(2.0f ,2, 0, 1.0f);

	        stl.K0(styles.RoundRectBorder.J0().W0(0).X0(10).V0(bd));
	        stl.G1((byte)2);
			stl.w1(0,0,0,0);
			stl.n1((byte)2);
			stl.d1(0,0,0,0);
			stl.C0(ColorPalette.colorSteelBlue);
			stl.Q0(ColorPalette.colorTeal);
			stl.I0(30);
		}

		ui.Panel buttonPanel;
		// Confirm mode uses four columns, with empty `Button2` fillers on both sides of Confirm
		// and Cancel. Otherwise three columns center the single Back button, and `cancelButton` is
		// created but never added.
		if(this.confirmMode)
		{
			buttonPanel =new ui.Panel(new layouts.GridLayout(1, 4));
			
			buttonPanel.i7(new ui.Button2(""));
			buttonPanel.i7(confirmButton);
			buttonPanel.i7(cancelButton);
			buttonPanel.i7(new ui.Button2(""));
			buttonPanel.l1().n1((byte)2);
			buttonPanel.l1().d1(1,1,1,1);

		}
		else
		{
			buttonPanel =new ui.Panel(new layouts.GridLayout(1, 3));
			
			buttonPanel.i7(new ui.Button2(""));
			buttonPanel.i7(confirmButton);
			buttonPanel.i7(new ui.Button2(""));
			buttonPanel.l1().n1((byte)2);
			buttonPanel.l1().d1(1,1,1,1);
		}
		
		this.V8(new layouts.BorderLayout());
		this.j7("Center", mainPanel);
		this.j7("South", buttonPanel);
		this.ub(true);
		if(this.confirmMode)
		{
			// Passes `textField` to `qb` only in confirm mode.
			this.qb(this.textField);
		}
	}
	
	public TextEditPanel(
			api.Session2 session_,
			String title,
			boolean confirmMode)
	{
		// Uses plain text mode, no length limit and, through the next constructor, allows empty
		// text.
		this(session_, title, confirmMode, false, 0);
	}
	
	public TextEditPanel(
			api.Session2 session_,
			String title)
	{
		// Confirm mode off, so the panel shows a single Back button.
		this(session_, title, false);
	}
	
	public TextEditPanel(api.Session2 session_, String title, ui.Panel p)
	{
		this.Bb(title);
		// Must be set before `createConfirmButton`, which reads `confirmMode` to choose the
		// "Voltar" label. This constructor does not store `session`.
		this.confirmMode = false;
		this.confirmButton = this.createConfirmButton();
		this.cancelButton = this.createCancelButton();
		
		this.mainPanel = p;
		
		ui.Panel buttonPanel;
			buttonPanel =new ui.Panel(new layouts.FlowLayout(4));
			buttonPanel.i7(confirmButton);
			buttonPanel.l1().n1((byte)2);
			buttonPanel.l1().d1(1,1,1,1);
		
		this.V8(new layouts.BorderLayout());
		this.j7("Center", mainPanel);
		this.j7("South", buttonPanel);
		
	}
	
	/**
	 * Follows the same pattern as the agreement panel's browser: `R9(true)` after each `Q9` load
	 * and on an "onLoad" handler.
	 */
	class DialogWebContent extends ui.Browser
	{

		public DialogWebContent()
		{
		}
		
	    public void Q9(String text, String url)
	    {
	    	super.Q9(text, url);
	    	R9(true);
	    }
		
	    public void u9(String text,
                events.ActionListener listener)
	    {
	    	super.u9(text, listener);
	        if(text.equals("onLoad")) 
	        {
	        	R9(true);
	        }
	    }
		
	}
}
