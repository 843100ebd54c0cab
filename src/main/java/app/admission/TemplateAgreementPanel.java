/*
 * Shows a server-stored HTML template next to an "accept terms" checkbox, a "don't show again"
 * checkbox, and Accept and Exit buttons. The constructor fetches the template text by ID through
 * `session` and loads it into a browser subclass. Ticking the terms box sets `agreed` and passes
 * `agreed == 1` to the Accept button, and the second box sets `dspFlag`. Accept writes an update
 * record for the current user and sets `state` to `stateDone`, while Exit sets `stateNone`. Both
 * then call `E9`, after which a caller reads `getState`, `getAgreed` and `getDspFlag`.
 */
package app.admission;

import api.DataField;
import api.Record;
import api.RecordSet;
import app.model.DialogOptions;
import app.model.MessageBox;
import app.model.MessageType;
import com.iw.mobile.ColorPalette;
import com.iw.mobile.IwMobileApp;
import java.util.HashMap;
import java.util.Map;

public class TemplateAgreementPanel extends BaseScreen 
{
    private final ui.Button 		acceptButton;
    private final ui.Button		exitButton;
	private ui.Panel 					contentPanel;
	api.Session2 session;
	
	public final int stateNone = -1;
	public final int stateDone = 1;
	/**
	 * Stays at -1 unless Accept succeeds, so Exit and any other way out both read as "not done".
	 */
	private int state = stateNone;
	
	private int agreed;
	/**
	 * Kept apart from the checkbox so that `saveAgreement` can send it; it is 1 only while the
	 * hide box reports ticked.
	 */
	private int dspFlag;
	private int width;
	private int height;

	private final ui.CheckBox termsBox;
	private final ui.CheckBox hideBox;
	private final widgets.SpanLabel termsCheck;
	private final widgets.SpanLabel hideCheck;
	private TemplateWebContent templateView;
	
	public TemplateAgreementPanel(api.Session2 session_,
			String					title,
			Long templateId,
			int width,
			int height
			)
	{
		Bb(title);
		this.width = width;
		this.height = height;
		session = session_;
		
		this.acceptButton = this.createAcceptButton();
		this.exitButton = this.createExitButton();

		// The checkboxes must exist before `loadTemplate` runs, because its error path calls
		// `L7(false)` on both of them.
		this.termsBox = this.createTermsBox();
		this.hideBox = this.createHideBox();
		this.termsCheck = this.createTermsCheck();
		this.hideCheck = this.createHideCheck();
		
		contentPanel = new ui.Panel(new layouts.BorderLayout());

		// Returns "" if the ID is null, the lookup fails or nothing is found; an error box has
		// already been shown by then.
		String content = loadTemplate(templateId);
		
        this.templateView = new TemplateWebContent();
        contentPanel.j7("Center", templateView);
        templateView.Q9(content, null);
        templateView.o();
        
        // Accept starts with `false`; the terms checkbox handler later passes it `true` once
        // `agreed` is 1.
        this.acceptButton.B5(false);
        this.exitButton.B5(true);
        
        ui.Panel buttonPanel =new ui.Panel(new layouts.GridLayout(1, 2));
        buttonPanel.i7(acceptButton);
        buttonPanel.i7(exitButton);
        
        ui.Panel southPanel =
        								new ui.Panel(
        										new layouts.BorderLayout());

        ui.Panel termCheckPanel = 
        							new ui.Panel(
        									layouts.BoxLayout.r()
        									);
        termCheckPanel.d7(this.termsBox);
        termCheckPanel.d7(this.termsCheck);
        termCheckPanel.l1().n1((byte)2);
        termCheckPanel.l1().d1(3,1,1,1);

        ui.Panel hideCheckPanel = 
				new ui.Panel(
						layouts.BoxLayout.r()
						);
        hideCheckPanel.d7(this.hideBox);
        hideCheckPanel.d7(this.hideCheck);
        hideCheckPanel.l1().n1((byte)2);
        hideCheckPanel.l1().d1(1,2,1,1);
        
        ui.Panel checkPanel = new ui.Panel(layouts.BoxLayout.u());
        checkPanel.d7(termCheckPanel);
        checkPanel.d7(hideCheckPanel);
  		
        southPanel.j7("North", checkPanel);
        southPanel.j7("South", buttonPanel);

		this.V8(new layouts.BorderLayout());
		this.j7("Center", contentPanel);
		this.j7("South", southPanel);
        
        // Sizes the content area 3 units smaller than the requested width and height.
        contentPanel.Z5(this.width-3);
        contentPanel.c6(this.height-3);
	}
	
	private void saveAgreement()
	{
		try
		{
			RecordSet rs = new RecordSet();
			// The user ID comes from `IwMobileApp`'s active service session, while the update
			// below is sent through the `session` given to this panel.
			DataField idPerson = new DataField("IDPERSON", "Long",
					IwMobileApp.getInstance().getActiveService().getSession().getUser().getId());
	        
	        // Always sends 1: the record is written only from the Accept button.
	        DataField agreement = new DataField("MobileAgreement", "Integer",
	        		1);
	
	        DataField dspFlag = new DataField("MobileAgreementDsp", "Integer",
	        		this.getDspFlag());

	        DataField newrow = new DataField("_NEWROW", "Integer",
	        		0);

	        // `_KEYNAME` names `IDPERSON` as the column that identifies the row for the
	        // `UpdRecord` call on `GlbProfessional`.
	        DataField keyName = new DataField("_KEYNAME", "String",
	        		"IDPERSON");

	        DataField setNull = new DataField("_SETNULL", "String",
	        		"");
	        Record r = new Record();
	        r.add(idPerson);
	        r.add(agreement);
	        r.add(dspFlag);
	        r.add(newrow);
	        r.add(keyName);
	        r.add(setNull);
	        
	        rs.add(r);
	        
	        HashMap<String, Object> params = new HashMap<String, Object>();
	        params.put("rsInput", rs);
	        params.put("TableName", "GlbProfessional");
	        this.session.execute("BOSetDpcExec", "MtsSetExeDpcTable", "UpdRecord", params);
	        
            // Runs only if `execute` returned without throwing. On an exception the message box is
            // shown, `state` keeps its value and `E9` is not called.
            this.state = this.stateDone;
            this.E9();
		}
		catch(Exception e)
		{
			MessageBox.show(
	                MessageType.ERROR, 
	                DialogOptions.OK,
	                "Erro ao executar a operação.\n\n" +
	                e.getMessage()
	                );
		}
	}
	
	private ui.Button createAcceptButton() 
	{
        ui.Button b2 = new ui.Button("Aceitar");
		b2.t(
				new events.ActionListener() {
					public void actionPerformed( events.ActionEvent evt ) 
					{
						saveAgreement();
					}
				}	
			);
		
		return b2;
	}
	
	private ui.Button createExitButton() 
	{
        ui.Button b2 = new ui.Button("Sair");
		b2.t(
				new events.ActionListener() {
					public void actionPerformed( events.ActionEvent evt )
					{
						state = stateNone;
						E9();
					}
				}	
			);
		
		return b2;
	}
	
	private ui.CheckBox createTermsBox()
	{
		final ui.CheckBox result = new ui.CheckBox();
		
		result.l1().Q0(ColorPalette.colorForestGreen);
		result.l1().n1((byte)2);
		result.l1().k1(1);

		// Both checkboxes start with `u8(false)`.
		result.u8(false);
		result.t(
				new events.ActionListener() {
					public void actionPerformed( events.ActionEvent evt )
					{
						// Mirrors the checkbox into `agreed` as 1 or 0 before anything reads it
						// through `getAgreed`.
						setAgreed(result.f8() ? 1 : 0);
						acceptButton.B5(getAgreed() == 1);

						if(getAgreed() == 1)
						{
							hideBox.L7(true);
						}
						else
						{
							// Unticking the terms box resets `dspFlag` to 0 and calls `v8(false)`
							// and `L7(false)` on the hide box, so an earlier "don't show again"
							// choice is dropped.
							setDspFlag(0);
							
							hideBox.v8(false);	
							hideBox.L7(false);
							setDspFlag(0);
							
						}
					}
				});
		
		return result;
	}
	
	private ui.CheckBox createHideBox()
	{
		final ui.CheckBox result = new ui.CheckBox();
		
		result.l1().Q0(ColorPalette.colorForestGreen);
		result.l1().n1((byte)2);
		result.l1().k1(1);

		result.u8(false);
		result.t(
				new events.ActionListener() {
					public void actionPerformed( events.ActionEvent evt )
					{
						setDspFlag(result.f8() ? 1 : 0);
					}
				});
		
		return result;
	}
	
	private widgets.SpanLabel createTermsCheck()
	{
		widgets.SpanLabel result = new widgets.SpanLabel("Estou ciente dos termos de utilização do aplicativo.");

		result.l9().Q0(ColorPalette.colorForestGreen);
		
		return result;
	}
	
	private widgets.SpanLabel createHideCheck()
	{
		widgets.SpanLabel result = new widgets.SpanLabel("Não exibir esta mensagem novamente.");

		result.l9().Q0(ColorPalette.colorForestGreen);
		
		return result;
	}
	
	private String loadTemplate(Long id)
	{
		try
		{
			// Thrown on purpose, so that a missing ID goes through the same error box and fallback
			// as a failed lookup.
			if(id == null)
				throw new Exception(
						"ID de template não definido."
						);
	        RecordSet rs_ = new RecordSet();
			
			DataField idPerson = new DataField("ID", "Long",id);
			
	        Record r_ = new Record();
	        r_.add(idPerson);
	        rs_.add(r_);
	        
	        HashMap<String, Object> params = new HashMap<String, Object>();
	        params.put("rsFilter", rs_);
	        // `GetTemplate` is sent an empty input set alongside a filter record that holds only
	        // the template ID.
	        params.put("rsInput", new RecordSet());

	        Map<String, Object> result = this.session.execute("BOGetGlbConfig", "MtsGetCfgGlobal", "GetTemplate", params);
	       
	        RecordSet rs = (RecordSet)result.get("rsResult");
	        
	        // An absent or empty `rsResult` is reported as "not found" with the ID in the message.
	        // Otherwise only the first record's `Text` field is used.
	        if(rs == null || rs.records.isEmpty())
	        {
                throw new Exception(
                        "Template de ID " +
                        id.longValue() +
                        " não encontrado."
                        );
	        }
	        
	        return rs.records.get(0).getField("Text").getStringValue();
		}
		catch(Exception e)
		{
			MessageBox.show(
	                MessageType.ERROR, 
	                DialogOptions.OK,
	                "Erro ao obter template.\n" +
	                e.getMessage()
	                );

			// Both checkboxes get `L7(false)` here, the same call the terms handler uses when it
			// turns the hide box off.
			termsBox.L7(false);
			hideBox.L7(false);
			
			return "";
		}
	}

	public int getAgreed()
	{
		return this.agreed;
	}

	public int getDspFlag ()
	{
		return this.dspFlag;
	}

	public int getState ()
	{
		return this.state;
	}

	public void setAgreed(int value)
	{
		this.agreed = value;
	}

	public void setDspFlag(int value)
	{
		this.dspFlag = value;
	}

	/**
	 * Calls `R9(true)` after every content load through `Q9`, and again when a handler is
	 * registered under the name "onLoad".
	 */
	class TemplateWebContent extends ui.Browser
	{

		public TemplateWebContent()
		{
		}
		
	    public void Q9(String text, String url)
	    {
	    	super.Q9(text, url);
	    	R9(true);
	    }
		
	    public void u9(String text, events.ActionListener listener)
	    {
	    	super.u9(text, listener);
	        if(text.equals("onLoad")) 
	        {
	        	R9(true);
	        }
	    }
		
	}
	
}
