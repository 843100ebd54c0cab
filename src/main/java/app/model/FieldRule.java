/*
 * Tests one source field of a record with an operator code against the rule's text value. When the
 * test passes, it runs an action code on the target field: it changes that field's enabled or
 * required setting on the form, or writes a fixed value into the record. The constructor loads
 * every setting from one rule record, and apply is the only entry point.
 */
package app.model;

import api.DataField;
import api.ListenerOwner;
import api.Record;

class FieldRule 
{
	private String sourceField = null;
	private Integer operator = null;
	private String value = null;
	private String targetValue = null;
	private Integer action = null;
	private String targetField = null;
	private Form form;
	private ListenerOwner dataSource;
	
	/**
	 * SOPER and SACTION must hold Integer values, or the cast throws out of the constructor.
	 */
	public FieldRule(ListenerOwner dataSource,Form form,Record rec) throws Exception 
	{
		this.form = form;
		this.dataSource = dataSource;
		setSourceField( rec.getField("SFIELD").getString() );
		setOperator( (Integer)rec.getField("SOPER").getValue() );
		setValue( rec.getField("SVALUE").getString() );
		setAction( (Integer)rec.getField("SACTION").getValue() );
		setTargetField( rec.getField("TFIELD").getString() );
		setTargetValue( rec.getField("TVALUE").getString() );		
	}
	
	private boolean matchesEquals(Object object) 
	{
		// A null rule value matches only a null field value; otherwise both sides compare as text,
		// so Integer 5 matches "5" but not "5.0".
		return getValue() == null ? object == null : object != null && getValue().equals( object.toString() );
	}

	private boolean isGreaterOrEqual(Object object) 
	{
		// A rule value that is not a number makes parseDouble throw, which apply turns into false;
		// a null rule value lets any number pass.
		return ( object == null && getValue() == null ) || ( isNumber(object) && ( getValue() == null || ((Number)object).doubleValue() >= Double.parseDouble(getValue()) ) );
	}

	private boolean isGreaterThan(Object object)
	{
		return isNumber(object) && ( getValue() == null || ((Number)object).doubleValue() > Double.parseDouble(getValue()) );
	}

	private boolean isNumber(Object object) 
	{
		return object != null && object instanceof Number;
	}

	private boolean isLessOrEqual(Object object) 
	{
		// Unlike isGreaterOrEqual, a number does not pass a null rule value here.
		return ( object == null && getValue() == null ) || ( isNumber(object) && getValue() != null && ((Number)object).doubleValue() <= Double.parseDouble(getValue()) );
	}

	private boolean isLessThan(Object object) 
	{
		return isNumber(object) && getValue() != null && ((Number)object).doubleValue() < Double.parseDouble(getValue());
	}

	private boolean containsValue(Object object) 
	{
		// Passes when either side is null; otherwise only String values are searched, so a
		// non-null number never matches.
		return getValue() == null || object == null || ( object instanceof String && ((String)object).contains(getValue()) ) ;
	}

	
	public String getValue() 
	{
		return value;
	}

	public String getTargetValue() 
	{
		return targetValue;
	}

	public boolean apply(Record row) 
	{
		boolean success = false;
		try
		{
			DataField source = row.getField(sourceField);
			DataField target = row.getField(targetField);
			// Shadows the value field; the helpers read the rule's own value through getValue.
			Object value = source.getValue();
			
			// Any code outside 0 to 6 leaves the rule untriggered, and a null operator throws when
			// unboxed.
			boolean triggered =
					operator == 0 ? matchesEquals(value) : 
						operator == 1 ? !matchesEquals(value) :
							operator == 2 ? isGreaterThan(value) :
								operator == 3 ? isLessThan(value) :
									operator == 4 ? isGreaterOrEqual(value) :
										operator == 5 ? isLessOrEqual(value) : 
											operator == 6 ? containsValue(value) : false;

			if( triggered )
			{
				// form.getField returns a fresh unstored field for a name the form lacks, so
				// actions 1 to 4 on such a name leave no lasting effect; codes other than 1 to 5
				// do nothing.
				switch( action )
				{
				case 1: 
					form.getField(targetField).setEnabled(true); break;
				case 2: 
					form.getField(targetField).setEnabled(true); form.getField(targetField).setRequired(true); 
					break;
				case 3:  
					form.getField(targetField).setEnabled(false); form.getField(targetField).setRequired(false); form.getField(targetField).setRequired(false);
					break;
				case 4: 
					form.getField(targetField).setRequired(false); 
					break;
				case 5: 
					target.setValue(getTargetValue());
					break;
				}
			}
			// Reached whether or not the rule triggered, so true means only that no exception was
			// thrown.
			success = true;
		}
		catch( Exception ex ) 
		{
		}
		return success;
	}

	public void setAction(Integer action) 
	{
		this.action = action;
	}

	public void setOperator(Integer operator) 
	{
		this.operator = operator;
	}

	public void setSourceField(String sourceField) 
	{
		this.sourceField = sourceField;
	}

	public void setValue(String value) 
	{
		this.value = value;
	}

	public void setTargetField(String targetField) 
	{
		this.targetField = targetField;
	}

	public void setTargetValue(String targetValue) 
	{
		this.targetValue = targetValue;
	}
}
