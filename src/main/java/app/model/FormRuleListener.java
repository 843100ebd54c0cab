/*
 * Groups the form's rule records by source field into FieldRule lists and applies them to every
 * record of the pages at construction. It registers itself on each source field it finds. A later
 * change re-runs that field's rules on the record owning the field, then unregisters from the
 * owner. A form without rules leaves the listener empty and unregistered.
 */
package app.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import api.DataField;
import api.DataFieldListener;
import api.ListenerOwner;
import api.Record;
import api.RecordSet;

public class FormRuleListener implements DataFieldListener 
{
	protected Form form = null;
	private HashMap<String,List<FieldRule>> rulesByField = new HashMap<String, List<FieldRule>>();
	private RecordSet pages = null;
	private ListenerOwner owner = null;

	public FormRuleListener(ListenerOwner listenerOwner,Form form,RecordSet pages) 
	{
		RecordSet rules = form.getRules();
		if( rules == null )
		{
			return;
		}
		this.owner = listenerOwner;
		this.form = form;
		indexRules(rules);
		applyPages(pages, true);
	}

	private void applyRowRules(Record row) 
	{
		// Each source field present in a row has its rules applied first and the listener added
		// afterwards; an exception skips the rest of that field for that row.
		for( String field : rulesByField.keySet() )
		{
			if( ComponentFactory.hasField(row,field) )
			{
				try
				{
					for( FieldRule rule : rulesByField.get(field) )
					{
						rule.apply(row);
					}
					row.getField(field).addListener(this);
				}
				catch( Exception ex ) 
				{
				}
			}
		}
	}

	private void applyPages(RecordSet pages,boolean force) 
	{
		if( force ) 
		{
			this.pages = pages;
		}
		for( Record row : pages.records )
		{
			applyRowRules(row);
		}
	}

	private void indexRules(RecordSet rules) 
	{
		for( Record row : rules.records )
		{
			try
			{
				String field = row.getField("SFIELD").getString();
				FieldRule rule = new FieldRule(owner,form,row);
				List<FieldRule> forField = rulesByField.get(field);
				if( forField == null ) 
				{
					forField = new ArrayList<>();
				}
				forField.add(rule);
				rulesByField.put(field,forField);
			}
			catch( Exception ex )
			{
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void onFieldChanged(DataField field) 
	{
		Record eventRow = null;	
		for( Record row : pages.records ) 
		{
			// The row is matched by name and by equality with the changed field instance, so rows
			// lacking the field are passed over.
			if( ComponentFactory.hasField(row,field.getName()) && field.equals(row.getField(field.getName())) )
			{
				eventRow = row;
				break;
			}
		}
		if( eventRow == null ) 
		{
			return;
		}
		String name = field.getName();
		List<FieldRule> rules = rulesByField.get(name);
		for( FieldRule rule : rules )
		{
			rule.apply(eventRow);
		}
		owner.removeListener(this);
	}
}
