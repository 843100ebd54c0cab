/*
 * Declares one load call taking a mode, id filters, an image flag and a caller.
 */
package app.schedule;

import api.OfflineServiceCaller;

public interface ScheduleLoader {

	void load(int mode, Long[] admissionIds, Long[] templateIds, boolean withImages, OfflineServiceCaller caller);
}
