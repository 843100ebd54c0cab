package app.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Getters only, so every value comes from the implementing class: the data of an evolution that
 * OfflineEvolutionGateway.sendEvolution posts (SpecialityProvider gives it). The abstract
 * modifiers are implicit for interface members and change nothing.
 */
public abstract interface FormDataSource
{
	public abstract int getRetryCount();

	public abstract long getTimestampValue();

	public abstract long getStartTime();

	public abstract long getUpdatedTime();

	public abstract long getOffset();

	public abstract long getLimit();

	public abstract String getText();

	public abstract int getTypeCode();

	public abstract int getIndex();

	public abstract long getDuration();

	public abstract String getDescription();

	public abstract int getPriority();

	public abstract String getLabel();

	public abstract int getStatusCode();

	public abstract int getSize();

	public abstract ArrayList<Long> getNumbers();

	public abstract Date getDate();

	public abstract ArrayList<Long> getIdList();

	public abstract long getCreatedTime();

	public abstract long getEndTime();

	public abstract HashMap<String,String> getProperties();

	public abstract ArrayList<String> getNames();

	public abstract ArrayList<String> getLabels();

}
