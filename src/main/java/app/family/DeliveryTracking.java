package app.family;

import api.Record;
import api.Session2;

import app.model.ComponentFactory2;

import com.iw.mobile.ColorPalette;

import graphics.Colors;

import ui.Button2;

import widgets.SelectableRow;

import java.util.Date;
import java.util.HashMap;

/**
 * Componente para rastreamento de entregas
 *
 */
public class DeliveryTracking {
	private Long protocolId=null;
	private Date separationDate=null;
	private Integer volumeCount=null;
	private String conferenceProfessional=null;
	private Date expeditionDate=null;
	private String deliverer=null;
	private String receiver=null;
	private Date deliveryDate=null;
	private String trackingLink=null;
	private boolean highlighted=false;
	
	private Session2 context;
	private HashMap<String,Object> params;
	private ComponentFactory2 theme;
	private Record record;

	/**
	 * Construtor
	 * @param context Sessao
	 * @param theme Fabrica de componentes
	 * @param record Registro da entrega
	 * @param params Preferencias
	 */
	public DeliveryTracking(Session2 context, ComponentFactory2 theme, Record record,
			HashMap<String,Object> params) {
		super();
		this.context=context;
		this.params=params;
		this.theme=theme;
		this.record=record;
		
		// Every field but TRACKING_LINK must be present in the record with exactly this Java type.
		// A missing field fails on getValue, and a different type fails on the cast.
		this.setProtocolId((Long)record.get("IDPROTOCOLO").getValue());
		this.setSeparationDate((Date)record.get("DATASEPARACAO").getValue());
		this.setVolumeCount((Integer)record.get("NUMVOLUMES").getValue());
		this.setConferenceProfessional((String)record.get("PROFCONFERENCIA").getValue());
		this.setExpeditionDate((Date)record.get("DATAEXPEDICAO").getValue());
		this.setDeliverer((String)record.get("ENTREGADOR").getValue());
		this.setReceiver((String)record.get("RECEBEDOR").getValue());
		this.setDeliveryDate((Date)record.get("DATAENTREGA").getValue());
		// TRACKING_LINK is optional. When it is absent, trackingLink stays null and buildView adds
		// no track button.
		if (record.get("TRACKING_LINK")!=null) {
			this.setTrackingLink((String)record.get("TRACKING_LINK").getValue());
		}

	}
	
	/**
	 * Cria o botao de rastreamento
	 * @param btRow Linha que recebe o botao
	 * @return Painel
	 */
	private ui.Panel createTrackButton(SelectableRow btRow) {
		btRow.l1().K0(styles.Border.p());
		btRow.l1().I0(0);

		// Botao rastrear
		ui.Component button2=new Button2("Rastrear");
		styles.Style buttonStyle=button2.l1();
		buttonStyle.S0(ui.Font.B(64,4,0));
		buttonStyle.Q0(Colors.blue);
		buttonStyle.R1(true);
		buttonStyle.I0(0);

		// Inclui botao
		btRow.e7("Center",button2);

		// Trata clique no botao: abre o link de rastreamento
		btRow.t(evt -> ui.Application.f0().D(this.getTrackingLink()));

		// Painel com o botao
		ui.Panel buttonPanel=layouts.BorderLayout.n(null,null,btRow);
		buttonPanel.l1().n1((byte)2);
		buttonPanel.l1().d1(0,0,5,5);
		btRow.X5(buttonPanel);

		return(buttonPanel);
	}
	
	
	
	private String formatVolumes(Integer volCount) {
		// A null count shows as an empty value after "N.Volumes: " instead of the text "null".
		String temp=(volCount!=null?volCount.toString():"");
		return(temp);
	}
	
	private String textOrEmpty(String text) {
		return(text!=null?text:"");
	}
	
	private String formatDate(Date date) {
		// A null date gives an empty string. Otherwise the result is a zero-padded
		// day/month/four-digit year.
		String temp=(date!=null?new app.format.DateFormatter2("dd/MM/yyyy").c(date):"");
		return(temp);
	}
	
	/**
	 * This only sets the flag. An existing view keeps its colours until buildView is called again.
	 */
	public void setHighlight(boolean mark) {
		this.applyHighlight(mark);
	}
	
	public void setTrackingLink(String linkrastreio) {
		this.trackingLink=linkrastreio;
	}
	
	public void applyHighlight(boolean mark) {
		this.highlighted=mark;
	}

	/**
	 * @return the deliveryDate
	 */
	public Date getDeliveryDate() {
		return deliveryDate;
	}

	/**
	 * @return the expeditionDate
	 */
	public Date getExpeditionDate() {
		return expeditionDate;
	}

	/**
	 * @return the separationDate
	 */
	public Date getSeparationDate() {
		return separationDate;
	}

	/**
	 * @return the theme
	 */
	public ComponentFactory2 getTheme() {
		return theme;
	}

	/**
	 * @return the deliverer
	 */
	public String getDeliverer() {
		return deliverer;
	}

	/**
	 * @return the protocolId
	 */
	public Long getProtocolId() {
		return protocolId;
	}

	/**
	 * @return the volumeCount
	 */
	public Integer getVolumeCount() {
		return volumeCount;
	}

	/**
	 * @return the conferenceProfessional
	 */
	public String getConferenceProfessional() {
		return conferenceProfessional;
	}

	/**
	 * @return the receiver
	 */
	public String getReceiver() {
		return receiver;
	}

	/**
	 * @return the trackingLink
	 */
	public String getTrackingLink() {
		return trackingLink;
	}

	/**
	 * Constroi componentes visuais
	 * @return Painel
	 */
	public ui.Panel buildView() {
		ui.Panel view=new ui.Panel(layouts.BoxLayout.u());
		
        // Unlike the fields below, the id has no empty-string helper. String.valueOf turns a null
        // id into the text "null".
        String strProtocolId=String.valueOf(this.getProtocolId());
        String strSeparationDate=this.formatDate(this.getSeparationDate());
        String strVolumeCount=this.formatVolumes(this.getVolumeCount());
        String strConferenceProfessional=this.textOrEmpty(this.getConferenceProfessional());
        String strExpeditionDate=this.formatDate(this.getExpeditionDate());
        String strDeliverer=this.textOrEmpty(this.getDeliverer());
        String strDeliveryDate=this.formatDate(this.getDeliveryDate());
        String strReceiver=this.textOrEmpty(this.getReceiver());
        
		ui.Panel panelText=this.getTheme().createTextField(
				"ID Protocolo Entrega: "+strProtocolId+"\n"+
				"Data Separação:"+strSeparationDate+"\n"+
				"N.Volumes: "+strVolumeCount+"\n"+
				"Prof. Conferência: "+strConferenceProfessional+"\n"+
				"Data Expedição: "+strExpeditionDate+"\n"+
				"Entregador: "+strDeliverer+"\n"+
				"Data Entrega: "+strDeliveryDate+"\n"+
				"Recebedor: "+strReceiver
		);
		
        // Define cores (desmarcado)
        int bkColor=Colors.white;
        int foreColor=ColorPalette.colorTeal;

        // Define cores (marcado)
        if (this.isMarked()) {
        	bkColor=ColorPalette.colorTeal;
        	foreColor=Colors.white;
        }

        // Estilo do texto
        panelText.V7(0).v2().Q0(foreColor);
        panelText.V7(0).v2().C0(bkColor);
        panelText.V7(0).v2().I0(255);

        // Estilo do painel central (marcado)
        if (this.isMarked()) {
        	// The border is applied only in the marked state, so marked and unmarked views differ
        	// in border as well as colour.
        	panelText.V7(0).v2().S0(ui.Font.B(64,1,16));
        }

        // Painel
        ui.Panel finalPanel=new ui.Panel(new layouts.BorderLayout());
		finalPanel.e7("Center",panelText);

		// Estilo do botao
	    styles.Style buttonStyle=styles.StyleFactory.j().g("Button");
	    buttonStyle.Q0(this.getTheme().getForeground());
	    buttonStyle.C0(this.getTheme().getButtonColor());
	    buttonStyle.I0(0);

		// Botao de rastreamento somente quando ha link
		if (this.getTrackingLink()!=null) {
			finalPanel.e7("South",createTrackButton(new SelectableRow()));
		}

		view.i7(finalPanel);

		return(view); 
		
	}

	/**
	 * Same as isHighlighted; buildView reads the highlight through this name.
	 */
	public boolean isMarked() {
		return(this.isHighlighted());
	}
	
	public boolean isHighlighted() {
		return(this.highlighted);
	}

	/**
	 * @param deliveryDate the deliveryDate to set
	 */
	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	/**
	 * @param expeditionDate the expeditionDate to set
	 */
	public void setExpeditionDate(Date expeditionDate) {
		this.expeditionDate = expeditionDate;
	}

	/**
	 * @param separationDate the separationDate to set
	 */
	public void setSeparationDate(Date separationDate) {
		this.separationDate = separationDate;
	}

	/**
	 * @param deliverer the deliverer to set
	 */
	public void setDeliverer(String deliverer) {
		this.deliverer = deliverer;
	}

	/**
	 * @param protocolId the protocolId to set
	 */
	public void setProtocolId(Long protocolId) {
		this.protocolId = protocolId;
	}

	/**
	 * @param volumeCount the volumeCount to set
	 */
	public void setVolumeCount(Integer volumeCount) {
		this.volumeCount = volumeCount;
	}

	/**
	 * @param conferenceProfessional the conferenceProfessional to set
	 */
	public void setConferenceProfessional(String conferenceProfessional) {
		this.conferenceProfessional = conferenceProfessional;
	}

	/**
	 * @param receiver the receiver to set
	 */
	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

}
