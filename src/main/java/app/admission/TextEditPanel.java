package app.admission;

import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import com.iw.mobile.ColorPalette;
import graphics.Colors;

/**
 * Dialog for editing one text value. result stays -1 unless the confirm button accepts the text,
 * which sets it to 1. The text lives either in an editable field or, with useLocalText, in
 * cachedText shown through webContent.
 */
public class TextEditPanel extends BaseScreen 
{
    private final h1.h0_2 		confirmButton;
    private final h1.h0_2 		cancelButton;
	private h1.r_2 					mainPanel;
	api.Session2 session;
	/**
	 * Starts equal to noResult; cancel resets it to -1 and an accepted confirm sets it to 1.
	 */
	private int result = -1;
	private String cachedText;
	private h1.y0_2 		textField;
	
	public final int noResult = -1;
	
	private boolean confirmMode = true;
	
	private boolean allowEmpty = true;
	private boolean useLocalText = false;
	private DialogWebContent webContent;
	private int maxLength;

	public TextEditPanel(api.Session2 session_,
			String title,
			boolean confirmMode,
			boolean useLocalText,
			int maxLength)
	{
		// Delegates with allowEmpty true, so blank text is accepted.
		this(session_, title, confirmMode, useLocalText, maxLength, true);
	}
	
	private h1.y0_2 createTextField() 
	{
		h1.y0_2 result = new h1.y0_2();
		
		result.l1().K0(o1.a_2.p());
		result.l1().S0(
				h1.x_2.B(64, 1, 0));        
		result.l1().I0(
				0);

		result.l1().C0(ColorPalette.colorSteelBlue);
		result.l1().Q0(ColorPalette.colorForestGreen);
		result.h8(true);
		// A maxLength of zero or less passes no limit to the field.
		if(maxLength > 0)
			result.l8(maxLength);
			
		result.l1().G1((byte)2);
		result.l1().w1(1,1,1,1);
		result.l1().n1((byte)2);
		result.l1().d1(0,0,0,0);
		
		result.f8(confirmMode);

		return result;
	}
	
	private h1.h0_2 createCancelButton() 
	{
        o1.g_2 stl = o1.j_2.j().g("Button");
        stl.C0(ColorPalette.colorForestGreen);
        stl.Q0(ColorPalette.colorForestGreen);
        stl.l0(4);
        h1.c0_2 i = 
        	h1.y_2.m0('\uE5C9', stl) ;
        h1.h0_2 result = new h1.h0_2(
                "Cancelar",
                i
                );
        
        i.c0(100);

        result.l1().l0(
        		4);
        result.K7(2);
        
        o1.g_2 st = result.A2();
		st.S0(h1.x_2.B(64, 0, 8));
		st.Q0(ColorPalette.colorForestGreen);
		st.C0(Colors.white);
		st = result.f2();
		st.S0(h1.x_2.B(64, 0, 8));
		st.Q0(Colors.lightGray);
		st.C0(Colors.lightGray);
        
		result.l1().n1((byte)2);
		result.l1().d1(0,0,1,1);
        result.l1().l0(
        		4);
        
        result.i0(
            new j1.b_2() {
                public void g( j1.a_2 evt ) {
                	TextEditPanel.this.result = -1;
                    h1.u_2.f0().Q().U9().g(null);
                }
            }
        );
		
        return result;
    }
	
	private h1.h0_2 createConfirmButton() 
	{
        o1.g_2 stl = o1.j_2.j().g("Button");
        stl.C0(ColorPalette.colorForestGreen);
        stl.Q0(ColorPalette.colorForestGreen);
        stl.l0(4);
        h1.c0_2 i;
        h1.h0_2 result;
        // confirmMode only changes the icon and label. The "Voltar" button runs the same checks
        // and also sets result to 1.
        if(confirmMode)
        {
        	i = 
        			h1.y_2.m0('\uE2E6', stl);
        	result = new h1.h0_2(
        			"Confirmar",
        			i
        			);
        	
        }
        else
        {
        	i = 
        			h1.y_2.m0('\uE5C4', stl);
        	result = new h1.h0_2(
                "Voltar",
                i
                );
        }
        
        i.c0(100);

        result.l1().l0(
        		4);
        result.K7(2);
        
        o1.g_2 st = result.A2();
		st.S0(h1.x_2.B(64, 0, 8));
		st.Q0(ColorPalette.colorForestGreen);
		st.C0(Colors.white);
		st = result.f2();
		st.S0(h1.x_2.B(64, 0, 8));
		st.Q0(Colors.lightGray);
		st.C0(Colors.lightGray);
        
		result.l1().n1((byte)2);
		result.l1().d1(0,0,1,1);
        result.l1().l0(
        		4);
        
        result.i0(
            new j1.b_2() {
                public void g( j1.a_2 evt )
                {
                	// Length is checked again on confirm. With maxLength 10 and 12 characters
                	// typed, a message is shown and result is left unchanged.
                	if(maxLength > 0 && textField.B7()!= null && textField.B7().length() > maxLength)
                	{
                		MessageBox.show(
                                MessageType.INFORMATION, 
                                DialogOptions.OK,
                                "Texto muito grande para o campo. O tamanho máximo do texto é de " + maxLength + " caracteres."
                                );
                	}
                	else
                	{
	                	// With allowEmpty false, text of only spaces counts as empty and is
	                	// refused.
	                	if(allowEmpty || textField.B7().trim().length() > 0)
	                	{
	                		TextEditPanel.this.result = 1;
	                		h1.u_2.f0().Q().U9().g(null);
	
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
		
		// In local-text mode this returns the value last passed to setText, which is null until
		// setText is called.
		if(useLocalText)
		{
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

	/**
	 * In local-text mode the text is cached and also handed to webContent as content with a null
	 * url.
	 */
	public void setText(String t)
	{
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
		
		this.Eb(i1.d_2.n());
		this.Fb(i1.d_2.n());
		
		// Both buttons are created after confirmMode, maxLength and allowEmpty are assigned,
		// because their listeners and labels read those fields.
		this.confirmButton = this.createConfirmButton();
		this.cancelButton = this.createCancelButton();
		
		this.mainPanel = new h1.r_2(new m1.a_2());
		
		mainPanel.b9(true);
		mainPanel.l1().n1((byte)2);
		mainPanel.l1().d1(3,0,0,0);
		mainPanel.l1().G1((byte)2);
		mainPanel.l1().w1(0,0,0,0);

		// Exactly one of webContent and textField is created; the other stays null.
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
			o1.g_2 stl = mainPanel.l1();
	        h1.w0_2 bd = new h1.w0_2(2.0f ,2, 0, 1.0f);

	        stl.K0(o1.f_2.J0().W0(0).X0(10).V0(bd));
	        stl.G1((byte)2);
			stl.w1(0,0,0,0);
			stl.n1((byte)2);
			stl.d1(0,0,0,0);
			stl.C0(ColorPalette.colorSteelBlue);
			stl.Q0(ColorPalette.colorTeal);
			stl.I0(30);
		}

		h1.r_2 buttonPanel;
		// The cancel button is added only in confirm mode. In both layouts the buttons sit between
		// two empty placeholder buttons.
		if(this.confirmMode)
		{
			buttonPanel =new h1.r_2(new m1.d_2(1, 4));
			
			buttonPanel.i7(new h1.h0_2(""));
			buttonPanel.i7(confirmButton);
			buttonPanel.i7(cancelButton);
			buttonPanel.i7(new h1.h0_2(""));
			buttonPanel.l1().n1((byte)2);
			buttonPanel.l1().d1(1,1,1,1);

		}
		else
		{
			buttonPanel =new h1.r_2(new m1.d_2(1, 3));
			
			buttonPanel.i7(new h1.h0_2(""));
			buttonPanel.i7(confirmButton);
			buttonPanel.i7(new h1.h0_2(""));
			buttonPanel.l1().n1((byte)2);
			buttonPanel.l1().d1(1,1,1,1);
		}
		
		this.V8(new m1.a_2());
		this.j7("Center", mainPanel);
		this.j7("South", buttonPanel);
		this.ub(true);
		if(this.confirmMode)
		{
			this.qb(this.textField);
		}
	}
	
	public TextEditPanel(
			api.Session2 session_,
			String title,
			boolean confirmMode)
	{
		// Defaults: text is kept in the field (not local) and maxLength is 0, so there is no
		// length limit.
		this(session_, title, confirmMode, false, 0);
	}
	
	public TextEditPanel(
			api.Session2 session_,
			String title)
	{
		this(session_, title, false);
	}
	
	/**
	 * Wraps a caller's panel with only the "Voltar" button. maxLength stays 0 and allowEmpty stays
	 * true, so confirm never reads the text field, which this constructor does not create.
	 */
	public TextEditPanel(api.Session2 session_, String title, h1.r_2 p)
	{
		this.Bb(title);
		this.confirmMode = false;
		this.confirmButton = this.createConfirmButton();
		this.cancelButton = this.createCancelButton();
		
		this.mainPanel = p;
		
		h1.r_2 buttonPanel;
			buttonPanel =new h1.r_2(new m1.c_2(4));
			buttonPanel.i7(confirmButton);
			buttonPanel.l1().n1((byte)2);
			buttonPanel.l1().d1(1,1,1,1);
		
		this.V8(new m1.a_2());
		this.j7("Center", mainPanel);
		this.j7("South", buttonPanel);
		
	}
	
	/**
	 * Calls R9(true) after content is set, and again when a listener is registered for "onLoad".
	 */
	class DialogWebContent extends h1.e_2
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
                j1.b_2 listener)
	    {
	    	super.u9(text, listener);
	        if(text.equals("onLoad")) 
	        {
	        	R9(true);
	        }
	    }
		
	}
}
