/*
 * Static helpers for dates, array search, string joining and English plurals.
 */
package web;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Calendar;

public class Util {
	public static String dateString(Calendar c) {
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	public static int diffDays(Calendar from, Calendar to) {
		// Days between the dates, ignoring the time of day; for example, Jan 30 to Feb 2 gives 3,
		// and the reversed order gives -3.
		return (int)(day(to) - day(from));
	}

	private static long day(Calendar c) {
		// Calendar months start at 0, hence the +1.
		return LocalDate.of(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE)).toEpochDay();
	}

	public static int diffMonths(Calendar a, Calendar b) {
		// Whole-month distance ignoring days, never negative; for example, November 2023 and
		// February 2024 give |-12 + 10 - 1| = 3.
		return Math.abs((a.get(Calendar.YEAR) - b.get(Calendar.YEAR)) * 12 + a.get(Calendar.MONTH) - b.get(Calendar.MONTH));
	}

	public static <T> int indexOf(T[] array, T value) {
		for (int i = 0; i < array.length; i++)
			if (array[i].equals(value))
				return i;
		return -1;
	}

	public static String join(String separator, String[] parts) {
		StringBuilder s = new StringBuilder();
		for (String part : parts)
			if (part != null && part.length() > 0) {
				if (s.length() > 0)
					s.append(separator);
				s.append(part);
			}
		return s.toString();
	}

	public static String pluralize(String word) {
		// A consonant before y takes ies, so city becomes cities, while day falls through to days.
		if (word.endsWith("y") && !word.matches(".*[aeiou]y"))
			return word.substring(0, word.length() - 1) + "ies";
		if (word.endsWith("s"))
			return word;
		if (word.matches(".*(x|z|ch|sh)"))
			return word + "es";
		return word + "s";
	}
}
