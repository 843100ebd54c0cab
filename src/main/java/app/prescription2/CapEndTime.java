/*
 * Parses a prescription end-time setting of the form "flag" or "flag|H:MM[:SS]" into an enabled
 * flag plus an hour, minute and second, which default to 23:59:59. When no text is passed, the
 * CAP_PRESC_ENDHOUR_DEFAULT system parameter is read instead, and its fallback "0" means disabled.
 */
package app.prescription2;

import app.model.CacheManager;
import java.util.List;
import util.StringUtils;

public class CapEndTime {

	private boolean enabled = false;
	private int hour = 23;
	private int minute = 59;
	private int second = 59;

	public CapEndTime(String ptrWS) {
		try {
			if (ptrWS == null)
				ptrWS = CacheManager.getSystemParameterOrDefault(
						"CAP_PRESC_ENDHOUR_DEFAULT", "0");
			int pos = ptrWS.indexOf("|");
			if (pos < 0) {
				enabled = ptrWS.equals("1");
			} else {
				// 1|22:15
				enabled = ptrWS.startsWith("1|");
				String timeTmp = StringUtils.replace(ptrWS.substring(pos + 1), " ", "");
				timeTmp = StringUtils.replace(timeTmp, "|", "");
				// Example: "1|22:15" gives enabled with 22:15:59, since a two-part time leaves
				// second at its default. A parse failure or an out-of-range part restores 23:59:59
				// in the catch, but enabled keeps the value already set.
				if (timeTmp.indexOf(":") > 0) {
					List<String> timeList = StringUtils.split( timeTmp, ":");
					switch (timeList.size()) {
					case 2:
						minute = Integer.parseInt(timeList.get(1));
						hour = Integer.parseInt(timeList.get(0));
						break;
					case 3:
						second = Integer.parseInt(timeList.get(2));
						minute = Integer.parseInt(timeList.get(1));
						hour = Integer.parseInt(timeList.get(0));
						break;
					}
					if (hour < 0 || hour > 23)
						throw new Exception();
					if (minute < 0 || minute > 59)
						throw new Exception();
					if (second < 0 || second > 59)
						throw new Exception();
				}
			}
		} catch (Exception e) {
			hour = 23;
			minute = 59;
			second = 59;
		}
	}

	public int getHour() {
		return hour;
	}

	public int getMinute() {
		return minute;
	}

	public int getSecond() {
		return second;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
