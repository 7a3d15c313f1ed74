package afrl.phoenix.util;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

/**
 * Converts ISO 8601 date-times and durations into points in time. A duration,
 * such as P1Y2M3DT4H5M6S, means that long from now. Dates are written in UTC
 * with milliseconds, e.g. 2018-06-01T22:31:46.230Z.
 *
 */
public final class TerminationTimeHelper
{
	/**
	 * Always UTC with three digits of milliseconds, so 0 formats as 1970-01-01T00:00:00.000Z.
	 */
	private static final DateTimeFormatter ISO8601 = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
			.withZone(ZoneOffset.UTC);

	private static final DatatypeFactory DATATYPE_FACTORY;

	static
	{
		try
		{
			DATATYPE_FACTORY = DatatypeFactory.newInstance();
		}
		catch (DatatypeConfigurationException e)
		{
			// Without a DatatypeFactory this class cannot parse anything, so loading it fails
			// outright.
			throw new ExceptionInInitializerError(e);
		}
	}

	private TerminationTimeHelper()
	{
	}

	/**
	 * @param dateOrDuration an ISO 8601 date-time or duration.
	 * @return the milliseconds since the epoch of the date, or of now plus the
	 *         duration.
	 * @throws IllegalArgumentException if the text is neither.
	 */
	public static long getMillisecondTime(final String dateOrDuration)
	{
		final String text = dateOrDuration.trim();
		// A leading P, or -P for a time in the past, marks a duration. Anything else is parsed as
		// a date-time.
		if (text.startsWith("P") || text.startsWith("-P"))
		{
			final Date now = new Date();
			// The length is measured from now, so months and years take their real length. For
			// example, P1D adds 86,400,000 ms.
			return now.getTime() + DATATYPE_FACTORY.newDuration(text).getTimeInMillis(now);
		}
		return getGregorianTime(text).getTimeInMillis();
	}

	public static GregorianCalendar getTerminationTime(final String dateOrDuration)
	{
		return getTerminationTime(getMillisecondTime(dateOrDuration));
	}

	public static GregorianCalendar getTerminationTime(final long millisecondTime)
	{
		// The calendar is in UTC whatever the default time zone is.
		final GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone(ZoneOffset.UTC));
		calendar.setTimeInMillis(millisecondTime);
		return calendar;
	}

	/**
	 * @param isoDate an ISO 8601 date-time.
	 * @return the date-time as a calendar.
	 * @throws IllegalArgumentException if the text is not an ISO 8601 date-time.
	 */
	public static GregorianCalendar getGregorianTime(final String isoDate)
	{
		return DATATYPE_FACTORY.newXMLGregorianCalendar(isoDate.trim()).toGregorianCalendar();
	}

	public static String getDateAsISO8601(final Date date)
	{
		return getMillisecondsAsISO8601(date.getTime());
	}

	public static String getMillisecondsAsISO8601(final long millisecondTime)
	{
		return ISO8601.format(Instant.ofEpochMilli(millisecondTime));
	}
}
