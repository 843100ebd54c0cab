package app.family;

import api.RecordSet;
import api.Session2;

import app.model.ComponentFactory2;

import com.iw.mobile.ColorPalette;

import graphics.Colors;

import ui.Button2;

import java.util.Date;
import java.util.HashMap;

/**
 * Resumo de consulta agendada
 *
 */
public class ConsultSummary {
	private boolean highlighted=false;

	private Session2 context;
	private HashMap<String,Object> params;
	private ComponentFactory2 theme;
	private RecordSet consultRecord;

	/**
	 * Construtor
	 * @param context Sessao
	 * @param theme Fabrica de componentes
	 * @param record Registros da consulta
	 * @param params Preferencias
	 */
	public ConsultSummary(Session2 context, ComponentFactory2 theme, RecordSet record,
			HashMap<String,Object> params) {
		super();
		this.context=context;
		this.params=params;
		this.theme=theme;
		this.consultRecord=record;
	}


	/**
	 * Retorna valor de campo do primeiro registro
	 * @param name Nome do campo
	 * @return Valor do registro
	 */
	public Object getField(String name) {
		// Reads only the first row; the name is upper-cased first, so "urlConsult" finds
		// URLCONSULT. An empty set or a missing field throws.
		Object result=this.consultRecord.rows.get(0).get(name.toUpperCase()).getValue();
		return(result);
	}


	/**
	 * Formata data e hora
	 * @param date Data
	 * @return String
	 */
	public String formatDateTime(Date date) {
        // A null date gives an empty string. The hour is 24-hour, so half past two in the
        // afternoon ends in "14:30".
        String temp=(date!=null?new app.format.DateFormatter2("dd/MM/yyyy HH:mm").c(date):"");
        return(temp);
	}	
	
	/**
	 * Retorna nome do profissional
	 * @return Nome formatado
	 */
	public String getProfessionalName() {
		String temp=(String)this.getField("PROFESSIONALNAME");
		// Never returns null, so callers can concatenate the result directly.
		if (temp==null) temp="";
		return(temp);
	}

	/**
	 * Retorna data de termino da consulta
	 * @return Date
	 */
	public Date getEndDate() {
		// May be null; formatDateTime renders null as an empty string.
		Date temp=(Date)this.getField("PROGENDDATE");
		return(temp);
	}

	/**
	 * Retorna data de inicio da consulta
	 * @return Date
	 */
	public Date getStartDate() {
		Date temp=(Date)this.getField("PROGSTARTDATE");
		return(temp);
	}

	/**
	 * Retorna especialidade do profissional
	 * @return String
	 */
	public String getSpecialityName() {
		String temp=(String)this.getField("SCSPECIALITYNAME");
		// Never returns null; buildView calls length() on the result.
		if (temp==null) temp=""; 
		return(temp);
	}

	/**
	 * Retorna endereco para a consulta
	 * @return String
	 */
	public String getConsultUrl() {
		String temp=(String)this.getField("URLCONSULT");
		return(temp);
	}


	/**
	 * Constroi componentes visuais
	 * @return Painel
	 */
	public ui.Panel buildView() {
		ui.Panel view=new ui.Panel(layouts.BoxLayout.u());

		StringBuilder content=new StringBuilder();
		content.append("Agendamento");
		content.append("\n... Início: "+this.formatDateTime(this.getStartDate()));
		content.append("\n... Término: "+this.formatDateTime(this.getEndDate()));
		content.append("\n\nProfissional");
		String specialityName=this.getSpecialityName();
		// The speciality is shown in parentheses only when non-empty.
		if (specialityName.length()>0) {
			content.append(" ("+specialityName+")");
		}
		content.append("\n... "+this.getProfessionalName());
        
		ui.Panel textField=this.theme.createTextField(content.toString());
		
        // Define cores (desmarcado)
        int bkColor=Colors.white;
        int foreColor=ColorPalette.colorTeal;

        // Define cores (marcado)
        if (this.isHighlighted()) {
        	bkColor=ColorPalette.colorTeal;
        	foreColor=Colors.white;
        }

        // Carrega o estilo padrao de botao
        styles.StyleFactory.j().g("Button");

        // Estilo do texto
        textField.V7(0).v2().Q0(foreColor);
        textField.V7(0).v2().C0(bkColor);
        textField.V7(0).v2().I0(255);

        // Estilo do painel central (marcado)
        if (this.isHighlighted()) {
        	textField.V7(0).v2().S0(ui.Font.B(64,1,16));
        }
		
		// Campo
		ui.Component button2=new Button2("Toque para selecionar");
		button2.v2().Q0(Colors.white);
		button2.v2().I0(0);
		
		// Painel
		ui.Panel finalPanel=new ui.Panel(new layouts.BorderLayout());
		finalPanel.e7("Center",textField);
		finalPanel.e7("North",button2);

		view.i7(finalPanel);

		return(view); 
		
	}

	public boolean isHighlighted() {
		return(this.highlighted);
	}
	
	public void setHighlighted(boolean mark) {
		// The flag is read only by buildView, so it takes effect on the next build.
		this.highlighted=mark;
	}

}
