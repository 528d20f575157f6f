package com.galviren.library.utilities;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.chrono.BuddhistChronology;

public class DateUtil {

	public static DateTime dateToBuddhist(Date dateYear) {
		// Thai year is calculated just by adding 543 to the Common Era
		// (AD). For example, 1887 AD would be called 2430 in Thailand
		DateTime dtISO = new DateTime(dateYear);
		// The instant stays the same; only the fields change, with the year 543 higher.
		return dtISO.withChronology(BuddhistChronology.getInstance());
	}
	
	public static Date buddhistToDate(Date dateBuddhist) {
		DateTime dateBudd = new DateTime(dateBuddhist);
		// Reads the ISO year as Buddhist and subtracts 543. February 29 throws when the result is
		// not a leap year, e.g. 2024 becomes 1481.
		DateTime dt = dateBudd.withDate(dateBudd.getYear() - 543 ,dateBudd.getMonthOfYear(), dateBudd.getDayOfMonth());
		return dt.toDate();
	}
}
