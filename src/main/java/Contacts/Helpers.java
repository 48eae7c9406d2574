package Contacts;

import com.google.gdata.data.DateTime;

import java.util.Date;

/**
 * Small checks of the contacts sync.
 */
final class Helpers
{
	/** Notes keeps times to 1/100 s and Google to 1 ms; closer than this counts as the same time. */
	private static final long SAME_TIME_MS = 999;

	public static boolean isEmpty(String s)
	{
		return s == null || s.length() == 0;
	}

	/**
	 * Null, empty or whitespace only.
	 */
	public static boolean isBlank(String value)
	{
		return value == null || value.trim().length() <= 0;
	}

	public static boolean isSameTime(DateTime dt, Date date)
	{
		return dt != null && isSameDate(new Date(dt.getValue()), date);
	}

	public static boolean isSameDate(Date d1, Date d2)
	{
		return d1 != null && d2 != null && Math.abs(d1.getTime() - d2.getTime()) <= SAME_TIME_MS;
	}

	/**
	 * A modification time counts as set when either form of it holds more than the epoch default.
	 */
	public static boolean isDateSet(DateTime time, Date date)
	{
		return (time != null && time.getValue() != 0) || (date != null && date.getTime() != 0);
	}
}
