/*
 * Holds one antimicrobial record. The Record-taking constructor copies its ID, site, start date,
 * user, prescription and admission columns into fields. It also loads a Form whose required-field
 * rules hasUnresolvedItem checks against that same Record. The Session2 context is kept for later
 * lookups of the site description and the current user id. The one-argument constructor leaves
 * items and rules null, so hasUnresolvedItem needs an instance built from a Record.
 */
package app.prescription2;

import api.Record;
import api.Session2;
import app.model.CacheManager;
import app.model.Form;
import java.util.Date;

/**
 *
 * Model class
 *
 */
public class AntimicrobialEntry {

	private Long id						= null;
	private Integer localInfection 		= null;
	private Date startDate 				= null;
	private String userId 				= null;
	private Long prescriptionId 		= null;
	private Long admissionId 			= null;
	private Record items				= null;
	private Form rules					= null;
	
	private Session2 context 			= null;
	
	public AntimicrobialEntry(Session2 context) {
		this.context = context;
	}

	public Long getId() {
		return id;
	}

	public Long getAdmissionId() {
		return admissionId;
	}

	public Long getPrescriptionId() {
		return prescriptionId;
	}

	public String getUserId() {
		return userId;
	}

	public Integer getLocalInfection() {
		return localInfection;
	}

	public String getSiteName() {

		// Mostra a descrição do sítio
    // Shows the site's description
    return CacheManager.getConstantValue(context, "K_CAP_ANTIMICR_SITIO", localInfection);
	}
	
	public Record getItems() {
		return items;
	}

	public Date getStartDate() {
		return startDate;
	}

	/**
	 * Stops at the first field of items that the loaded form marks required and whose value is
	 * null, returning true. Fields the form has no rule for are ignored, so an empty Record gives
	 * false.
	 */
	public boolean  hasUnresolvedItem()
	{
		boolean itemInErro = false;
		
		for (api.DataField field : this.items.fields)
		{
			String name 				= field.getName();
			Form.FormField fieldRule	= rules.getField(name);
			
			if(fieldRule!=null && fieldRule.isRequired()) {
				if(field.getValue()==null) {
					itemInErro = true;
					break;
				}
			}
		}
		
		return itemInErro;
	}
	
	public void setId(Long id) {
		this.id = id;
	}

	public void setAdmissionId(Long admissionId){
		this.admissionId = admissionId;
	}

	public void setPrescriptionId(Long prescriptionId){
		this.prescriptionId = prescriptionId;
	}

	public void setUserId(String userId){
		this.userId = userId;
	}

	public void setLocalInfection(Integer localInfection) {
		this.localInfection = localInfection;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
	
	public AntimicrobialEntry(Session2 context, Record items) {
		this.context = context;
		this.items = items;
		
		// Each cast assumes the Record stores that column with the matching Java type; any other
		// type throws ClassCastException here.
		setId( (Long) items.getField("ID").getValue() );
		setLocalInfection( (Integer) items.getField("LOCALINFECTION").getValue() );
		setStartDate( (Date) items.getField("STARTDATE").getValue() );
		setUserId( (String) items.getField("IDUSER").getValue() );
		setPrescriptionId( (Long) items.getField("IDPRESCRIPTION").getValue() );
		setAdmissionId( (Long) items.getField("IDADMISSION").getValue() );
		
		// Chooses the form id: 101 by default, or, when the system parameter CAP_PRESC_CCID_MODEL
		// is 1, 101 plus the site number, so site 3 loads form 104. A non-numeric parameter keeps
		// formid at 0, and a null site is caught and keeps 101.
		int formid 		= 0;
    	
    	try{
    	    formid = Integer.parseInt( CacheManager.getSystemParameter(context, "CAP_PRESC_CCID_MODEL", "0") );
    	}catch(Exception invalidFormId){}
    	
    	int formToLoad = 101;
    	
    	if (formid == 1) {
    		
    	    try{
    	    	formToLoad = 101 + getLocalInfection().intValue();
    	    }catch (Exception idInvalid){}
    	}
    	
		this.rules = AntimicrobialEventWindow.loadForm(context, formToLoad);
		this.rules.getRules();
	}

	// The item rows' names: the site, and whether the current user may change the event.
	public Integer getSiteId() { return getLocalInfection(); }

	/**
	 * A null owner also counts as editable; otherwise the stored user id must equal the session's
	 * user id exactly.
	 */
	public boolean isEditable() { return userId == null || userId.equals(context.getUserId()); }
}
