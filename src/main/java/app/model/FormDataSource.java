package app.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Getters only, so every value comes from the implementing class. The abstract modifiers are
 * implicit for interface members and change nothing.
 */
public abstract interface FormDataSource
{
	public abstract int getCode();

	public abstract int getState();

	public abstract String getName();

	public abstract long getId();

	public abstract long getFormId();

	public abstract long getRecordId();

	public abstract long getParentId();

	public abstract String getText();

	public abstract ArrayList<String> getKeys();

	public abstract ArrayList<Long> getIds();

	public abstract int getIndex();

	public abstract int getVersion();

	public abstract ArrayList<String> getLabels();

	public abstract ArrayList<Long> getRefIds();

	public abstract int getSize();

	public abstract long getStartTime();

	public abstract long getEndTime();

	public abstract int getOrder();
	
	public abstract String getTitle();
	
	public abstract long getOwnerId();
	
	public abstract Date getDate();
	
	public abstract HashMap<String,String> getValues();

	public abstract long getGroupId();

}
