/*
 * Builds a form's field settings from cached translation rows, one FormField per named row, kept
 * in an insertion-ordered map. For forms marked as dynamic-rule forms, it also queries the rule
 * records that FormRuleListener turns into FieldRule objects. Both loads run once, inside the
 * private constructor that the two factory methods call, with fields loaded first. Each FormField
 * decodes a flags string of percent markers into its read-only, required, enabled, range, key and
 * display settings. FieldRule later changes enabled and required through getField.
 */
package app.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import api.DataField;
import api.Record;
import api.RecordSet;
import api.ServiceException;
import api.Session2;
import api.ValueLookup;

public class Form
{
	private Session2 engine = null;
	private Long formId = null;
	private Integer keyIndex = null;
	/**
	 * Keyed by the NAME column exactly as read, while getField looks names up upper-cased, so
	 * getField only ever finds keys that are already upper case.
	 */
	private LinkedHashMap<String,FormField> fields = new LinkedHashMap<String,FormField>();
	/**
	 * Stays null for forms without dynamic rules, and FormRuleListener then skips its whole setup.
	 */
	private RecordSet rules = null;

	private Form() {}
	
	/**
	 * keyIndex stays null for both loads, so the rule query, when it runs, sends a null KEYINDEX.
	 */
	public static Form createById(Session2 engine,long formId) 
	{
		return new Form(engine,formId,null);
	}

	public static Form createWithKey(Session2 engine,Long formId,Integer keyIndex) 
	{
		return new Form(engine,formId,keyIndex);
	}

	private void loadFields(Session2 engine,Long formId, Integer keyIndex) 
	{
		try
		{
			new HashMap<String, String>();
			RecordSet translations = CacheManager.getFormTranslations(engine, formId, keyIndex);
			// Rows with a null NAME are skipped. A later row with the same name replaces the
			// earlier field but keeps that field's original position in the map.
			for( Record row : translations.records ) 
			{
				if( row.getField("NAME").getString() == null )
				{
					continue;
				}
				FormField field = new FormField(engine);
				field.setName( row.getField("NAME").getString() );
				// SEQ, KEYINDEX and ITEMSIZE are unboxed into int setters. A null in any of them
				// throws a NullPointerException, which the ServiceException handler does not
				// catch, so it leaves the constructor.
				field.setSequence((Integer)row.getField("SEQ").getValue());
				field.setKeyIndex((Integer)row.getField("KEYINDEX").getValue());
				// Only the exact string "1" marks the field active.
				field.setActive( "1".equals(row.getField("ACTIVE").getString()));
				field.setLength((Integer)row.getField("ITEMSIZE").getValue() );
				field.parseFormat(row.getField("FLAGS").getString());
				// The form-specific TRANSLATION wins, and GLOBAL is the fallback, which may itself
				// be null.
				if( row.getField("TRANSLATION").getString() != null ) 
				{
					field.setTranslation(row.getField("TRANSLATION").getString());
				}
				else
				{
					field.setTranslation(row.getField("GLOBAL").getString());
				}
				fields.put( field.getName() , field );
			}
		}
		catch( ServiceException ex )
		{
			// On a service failure, the fields put so far stay in the map and the form is still
			// built.
			ex.printStackTrace();
		}
	}

	private void loadRules() 
	{
		if( !CacheManager.isDynamicRuleForm(formId)) 
		{
			return;
		}
		try 
		{
			// Queries at most once per form; a single search row filters the rule table by form id
			// and key index.
			if(rules == null)
			{
				RecordSet search = new RecordSet();
				Record searchRow = new Record();
				search.add( searchRow );
				searchRow.add( new DataField("IDFORMID","Long",formId) );
				searchRow.add( new DataField("KEYINDEX","Long",keyIndex) );
				rules = ComponentFactory.queryRecords(engine,"IFRFORMIDRULES",new RecordSet(),search,"ID");
			}
		}
		catch( Exception ex ) 
		{
			// A failed query leaves rules null, so the form then behaves as one without rules.
			ex.printStackTrace();
		}
	}

	public FormField getField(String name) 
	{
		// A null name throws here. The method never returns null: a name missing from the map
		// yields a new field that is not stored, so any setting made on it is lost.
		String upperName = name.toUpperCase();
		if( !fields.containsKey(upperName) )
		{
			FormField field = new FormField(engine);
			field.setName(upperName);
			return field;
		}
		return fields.get(upperName);
	}
	
	public Session2 getEngine() 
	{
		return engine;
	}
	
	public RecordSet getRules() 
	{
		return rules;
	}
	
	public LinkedHashMap<String,FormField> getFields() 
	{
		return fields;
	}
	
	public void setFieldEnabled(String fieldName,boolean f) 
	{
		FormField field = getField(fieldName);
		if(field != null)
			field.setEnabled(f);
	}
	
	public void setAllEnabled(boolean f) 
	{
		// Walks a copy of the keys in insertion order and passes each one through getField.
		List<String> fieldKeys = new ArrayList<String>(fields.keySet());
		for(String name : fieldKeys)
		{
			FormField field = getField(name);
			if(field != null) 
				field.setEnabled(f);
		}
	}
	
	public void setFieldRequired(String fieldName,boolean f) 
	{
		FormField field = getField(fieldName);
		if(field != null)
			field.setRequired(f);
	}

	public void setAllRequired(boolean f) 
	{
		List<String> fieldKeys = new ArrayList<String>(fields.keySet());
		for(String name : fieldKeys)
		{
			FormField field = getField(name);
			if(field != null) 
				field.setRequired(f);
		}
	}
	
	// Other names callers use (twins: SerumItemEditor and SerumPrescriptionForm set the same fields).
	public void setListed(String fieldName, boolean f) { setFieldEnabled(fieldName, f); }
	public void setAllListed(boolean f) { setAllEnabled(f); }
	/**
	 * setEditable and setAllEditable change the required flag, not the enabled one.
	 */
	public void setEditable(String fieldName, boolean f) { setFieldRequired(fieldName, f); }
	public void setAllEditable(boolean f) { setAllRequired(f); }

    /**
     * formId and keyIndex must be assigned before the loads, because loadRules reads them from the
     * fields rather than from parameters.
     */
    private Form(Session2 engine, Long formId,Integer keyIndex) 
    {
    	this.engine = engine;
    	this.formId = formId;
    	this.keyIndex = keyIndex;
    	
    	loadFields(engine,formId, keyIndex);
    	loadRules();
	}
    
    /**
     * Holds one field's settings. Most come from parseFormat and the rest from the setters
     * loadFields calls; FieldRule and the Form setters change enabled and required afterwards.
     */
    public class FormField 
    {
    	private String name = null;
    	private int sequence = 0;
    	private int keyIndex = 0;
    	private boolean active = false;
    	private boolean enabled = false;
    	private boolean required = false;
    	private boolean readOnly = false;
    	private String translation = null;
    	private String keyFormat = null;
    	private boolean mapped = false;
    	private boolean nonNull = false;
    	private String displayFormat = null;
    	private Integer minValue = null;
    	private Integer maxValue = null;
    	private boolean counted = false;
    	private String formatString = null;
    	private int length = 0;
    	private boolean hasId = false;
    	private String prefix = null;
    	private int paddingChar = 't';
    	private Integer idNumber = null;
    	private Integer sizeLimit = null;
    	private Integer precision = null;
		private ArrayList options = null;
		private Long checksum = null;
		private String comment = null;
		private Session2 engine;
		
		public FormField(Session2 engine)
		{
			this.engine = engine;
		}
    	
		// reads the %X, %R, %E, %M, %N, %S, %I, %K, %D and %W markers of the flags string
		private void parseFormat(String flags) 
		{
			// A null flags string leaves every setting at its default.
			if( flags == null )
			{
				return;
			}
			setReadOnly( flags.contains("%X") );
			
			setRequired( flags.contains("%R") );
			
			setEnabled( flags.contains("%E") ) ; 
			
			setMapped( flags.contains("%M") );
			
			setNonNull( flags.contains("%N") );
			
			// Called for every non-null flags string, so formatString holds the whole string even
			// without %S.
			setCountFormat( flags.contains("%S"), flags) ;

			if(  flags.contains("%I") )
			{
				// Example: "%I12|AB|48%" gives idNumber 12, prefix "AB" and padding 48, while
				// "%I7|PX%" gives idNumber 7 and prefix "PX" and keeps the default padding. The
				// number must be followed by "|", and the section must reach a "%", or the
				// substring or parse throws out of parseFormat.
				String id = flags.substring(flags.indexOf("%I"));
				if( id.length() > 0 )
				{
					id = id.substring(2);
					idNumber = Integer.parseInt( id.substring(0,id.indexOf("|")));
					id = id.substring( id.indexOf("|")+1 , id.indexOf("%") );
					prefix = null;
					int i = id.indexOf("|");
					if( i < 0 )
					{
						prefix = id;
					}
					else 
					{
						prefix = id.substring(0,i);
						id = id.substring(i+1);
						i = id.indexOf("|");
						try
						{
							paddingChar = i < 0 ? Integer.parseInt(id) : Integer.parseInt(id.substring(0,i));
						}
						catch( Exception ex ) 
						{
							paddingChar = 't';
						}
					}
					setHasId( idNumber != null );
				}
			}
			if(  flags.contains("%K") ) 
			{
				// Takes the text between the marker and the next "%", so "%KCITY%" gives "CITY";
				// with no closing "%" the substring throws.
				int i = flags.indexOf("%K") + 2;
				setKeyFormat(flags.substring(i,flags.indexOf("%",i)));
			}
			if(  flags.contains("%D") )
			{
				// Same layout as %K; getDateFormat later reads this text as a number.
				int i = flags.indexOf("%D") + 2;
				this.setDisplayFormat(flags.substring(i,flags.indexOf("%",i)));
			}
			if(  flags.contains("%W") )
			{
				int i = flags.indexOf("%W") + 2;
				// Example: "%W1|99%" sets min 1 and max 99, "%W5%" sets only min 5, and "%W|10%"
				// sets only max 10 because the empty min fails to parse. Parts that do not parse
				// are ignored and leave the earlier limit in place.
				String minMax = flags.substring(i,flags.indexOf("%",i));
				if( minMax.length() > 0 )
				{
					Integer mn = null;
					Integer mx = null;
					i = minMax.indexOf("|");
					if(  i >= 0 ) 
					{
						try
						{
							mn = Integer.parseInt(minMax.substring(0, i));
						}
						catch( Exception ex ) 
						{
							
						}
						try
						{
							mx = Integer.parseInt(minMax.substring(i+1));
						}
						catch( Exception ex )
						{
							
						}
					}
					else 
					{
						try
						{
							mn = Integer.parseInt(minMax);
						}
						catch( Exception ex ) 
						{

						}
					}
					if( mn != null ) 
					{
						setMinValue(mn);
					}
					if( mx != null ) 
					{
						setMaxValue(mx);
					}
				}
			}
		}

		public void setActive(boolean value) 
		{
			active = value;
		}
		
		public void setPrecision(Integer value)
		{
			precision = value;
		}

		public void setMinValue(Integer value)
		{
			minValue = value;
		}
		
		public void setMaxValue(Integer value)
		{
			maxValue = value;
		}
		
		public void setReadOnly(boolean value) 
		{
			readOnly = value;
		}

		public void setOptions(ArrayList options) 
		{
			this.options = options;
		}
		
		public void setKeyFormat(String value)
		{
			keyFormat = value;
		}
		
		public void setDisplayFormat(String value)
		{
			displayFormat = value;
		}
		
		public void setEnabled(boolean value) 
		{
			enabled = value;
		}
		
		public void setSizeLimit(Integer limit) 
		{
			sizeLimit = limit;
		}
		
		public void setLength(int value) 
		{
			this.length = value;
		}
		
		public void setKeyIndex(int index)
		{
			keyIndex = index;
		}
		
		public void setMapped(boolean value) 
		{
			mapped = value;
		}
	
		public void setName(String value) 
		{
			name = value;
		}
		
		public void setNonNull(boolean value) 
		{
			nonNull = value;
		}
		
		public void setRequired(boolean value) 
		{
			required = value;
		}
		
		public void setHasId(boolean value) 
		{
			hasId = value;
		}

		public void setSequence(int seq) 
		{
			sequence = seq;
		}

		public void setCountFormat(boolean value, String flags)
		{
			// Stores the whole flags string whatever value is, so flags must not be null. "%S123%"
			// gives checksum 123. Without a closing "%", the substring throws inside the try and
			// the checksum stays as it was.
			counted = value;
			formatString = flags;
			int i = flags.indexOf("%S");
			if( i >= 0 ) 
			{
				String checksum = flags.substring(i+2);
				i = checksum.indexOf("%");
				try 
				{
					this.checksum = Long.parseLong(checksum.substring(0,i));
				}
				catch( Exception ex )
				{

				}
			}
		}
		
		public void setTranslation(String value) 
		{
			translation = value;
		}
		
		public Integer getMinValue() 
		{
			return minValue;
		}
		
		public Integer getMaxValue() 
		{
			return maxValue;
		}
		
		public ArrayList getOptions() 
		{
			return options;
		}
		
		public String getKeyFormat() 
		{
			return keyFormat;
		}
		
		public String getDisplayFormat() 
		{
			return displayFormat;
		}
		
		public Long getChecksum() 
		{
			return checksum;
		}
		
		public Integer getIdNumber() 
		{
			return idNumber;
		}
		
		public int getLength() 
		{
			return length;
		}
		
		public int getKeyIndex() 
		{
			return keyIndex;
		}
		
		public int getPaddingChar() 
		{
			return paddingChar;
		}
		
		public String getName() 
		{
			return name;
		}
		
		public String getPrefix() 
		{
			return prefix;
		}
		
		public ValueLookup createLookup() 
		{
			// Returns null when there is no checksum or when building the lookup fails; the lookup
			// receives the whole flags string.
			ValueLookup lookup = null;
			try 
			{
				if( this.getChecksum() != null )
				{	
					lookup = new ValueLookup(engine,this.getChecksum(),this.getFormatString());
				}
			}
			catch( Exception ex )
			{
				ex.printStackTrace();
			}
			return lookup;
		}
		
		public String getFormatString() 
		{
			return formatString;
		}

		public String getTranslation() 
		{
			return translation;
		}

		public String getTranslationOr(String defaultValue) 
		{
			return translation != null ? translation : defaultValue;
		}
		
		public boolean isActive2()
		{
			return active;
		}
		
		public boolean isReadOnly() 
		{
			return readOnly;
		}
		
		public boolean hasOptions() 
		{
			// True with either an options list or a %K key format.
			return options != null || this.getKeyFormat() != null;
		}
		
		public boolean isEnabled() 
		{
			return enabled;
		}
		
		public boolean isMapped() 
		{
			return mapped;
		}

		public boolean isNonNull() 
		{
			return nonNull;
		}

		public boolean isRequired() 
		{
			return required;
		}
		
		public boolean isHasId() 
		{
			return hasId;
		}
		
		public boolean isCounted() 
		{
			return counted;
		}
	
		/** The value a new record takes for this field, when the form gives one. */
		public String getDefaultValue()
		{
			return comment;
		}

		public void setDefaultValue(String value)
		{
			comment = value;
		}

		/** The date format code of the %D marker (0 date, 1 date and time, 2 time), or null. */
		public Integer getDateFormat()
		{
			try
			{
				// The text is trimmed first, so " 1 " gives 1, while non-numeric text gives null.
				return displayFormat != null ? Integer.valueOf(displayFormat.trim()) : null;
			}
			catch( NumberFormatException ex )
			{
				return null;
			}
		}

		// Other names callers use for the settings above.
		public boolean isEditable() { return isEnabled(); }
		public void setEditable(boolean value) { setEnabled(value); }
		public void I(boolean value) { setEnabled(value); }
		public boolean isVisible() { return isActive2(); }
		public void setVisible(boolean value) { setActive(value); }
		public boolean isMandatory() { return isRequired(); }
		public void setMandatory(boolean value) { setRequired(value); }
		/**
		 * Caption, label and description all return the same translation.
		 */
		public String getCaption() { return getTranslation(); }
		public String getCaption(String defaultValue) { return getTranslationOr(defaultValue); }
		public String getLabel() { return getTranslation(); }
		public String getDescription() { return getTranslation(); }
		public int getMaxLength() { return getLength(); }
		public String getCodeTable() { return getKeyFormat(); }
		/**
		 * These read flags set from markers: computed is read-only (%X), multiline is mapped (%M),
		 * value field is counted (%S), and code field has an id (%I).
		 */
		public boolean isComputed() { return isReadOnly(); }
		public boolean isListField() { return hasOptions(); }
		public boolean isValueField() { return isCounted(); }
		public boolean isCodeField() { return isHasId(); }
		public boolean isMultiline() { return isMapped(); }
	}   
}
