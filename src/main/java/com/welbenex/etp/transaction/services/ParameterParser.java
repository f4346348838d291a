package com.welbenex.etp.transaction.services;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

/**
 * Helper methods to convert transaction parameters
 */
public class ParameterParser {

	/**
	 * Determine boolean based on supplied object. Supported types are Number,
	 * Boolean and IDatatype. For other types, returns true if the first
	 * character is 'Y','y','T','t' or '1'.
	 *
	 * @param obj
	 *            the boolean value
	 * @return true if object is number/boolean and != 0. For other object
	 *         types, returns true if the input is 'Y','y','T','t' or '1'.
	 */
	public static boolean toBoolean(Object obj) {
		// intValue truncates, so 0.5 counts as false and 2.7 as true.
		if (obj instanceof Number) {
			return ((Number) obj).intValue() != 0;
		}
		if (obj instanceof Boolean) {
			return ((Boolean) obj).booleanValue();
		}
		// An empty string leaves c at 0, and a null object becomes the text "null". Both give
		// false.
		char c = 0;
		if (obj instanceof IDatatype) {
			c = ((IDatatype) obj).toChar();
		} else {
			CharSequence cs = String.valueOf(obj);
			if (cs.length() > 0) {
				c = cs.charAt(0);
			}
		}
		switch (c) {
		case '1':
		case 'y':
		case 'Y':
		case 't':
		case 'T':
			return true;

		default:
			return false;
		}
	}

	/**
	 * Determine character from an object. IDatatype will be converted according
	 * to its datatype. All other object types are converted to a string from
	 * which the first character is returned, or 0 if the string is empty.
	 *
	 * @param obj
	 *            the object to determine a character for
	 * @return the character derived from this object
	 */
	public static char toChar(Object obj) {
		if (obj instanceof Number) {
			// Numbers are taken as a character code, so 65 gives 'A'. The int is narrowed to 16
			// bits.
			return (char) ((Number)obj).intValue();
		}

		if (obj instanceof IDatatype) {
			return ((IDatatype)obj).toChar();
		}

		CharSequence cs = String.valueOf(obj);
		if (cs.length() > 0) {
			return cs.charAt(0);
		}

		return 0;
	}

	/**
	 * Determine byte from an object. IDatatype will be converted according to
	 * its datatype. For other types, a string is formed and parsed as an
	 * integer, which is finally converted to a byte.
	 *
	 * @param obj
	 *            the object to determine a byte for
	 * @return the byte derived from this object
	 */
	public static byte toByte(Object obj) {
		if (obj instanceof Number) {
			return ((Number)obj).byteValue();
		}

		if (obj instanceof IDatatype) {
			return ((IDatatype)obj).toByte();
		}

		// Text is trimmed, parsed as an int and then narrowed, so " 300 " gives 44. Non-numeric
		// text throws NumberFormatException.
		return (byte) Integer.parseInt(String.valueOf(obj).trim());
	}

	/**
	 * Determine short from an object. IDatatype will be converted according to
	 * its datatype. For other types, a string is formed and parsed as an
	 * integer, which is finally converted to a short.
	 *
	 * @param obj
	 *            the object to determine a short for
	 * @return the short derived from this object
	 */
	public static short toShort(Object obj) {
		if (obj instanceof Number) {
			return ((Number)obj).shortValue();
		}

		if (obj instanceof IDatatype) {
			return ((IDatatype)obj).toShort();
		}

		// Narrowing keeps the low 16 bits, so "70000" gives 4464.
		return (short) Integer.parseInt(String.valueOf(obj).trim());
	}

	/**
	 * Determine an integer from an object. IDatatype will be converted
	 * according to its datatype. For other types, a string is formed and parsed
	 * as an integer.
	 *
	 * @param obj
	 *            the object to determine an integer for
	 * @return the integer derived from this object
	 */
	public static int toInt(Object obj) {
		if (obj instanceof Number) {
			return ((Number)obj).intValue();
		}

		if (obj instanceof IDatatype) {
			return ((IDatatype)obj).toInt();
		}

		// Text outside the int range throws NumberFormatException, while a Number such as 3.9 is
		// truncated to 3.
		return Integer.parseInt(String.valueOf(obj).trim());
	}

	/**
	 * Determine a long from an object. IDatatype will be converted according to
	 * its datatype. For other types, a string is formed and parsed as a long.
	 *
	 * @param obj
	 *            the object to determine a long for
	 * @return the long derived from this object
	 */
	public static long toLong(Object obj) {
		if (obj instanceof Number) {
			return ((Number)obj).longValue();
		}

		if (obj instanceof IDatatype) {
			return ((IDatatype)obj).toLong();
		}

		return Long.parseLong(String.valueOf(obj).trim());
	}

	/**
	 * Determine a float from an object. IDatatype will be converted according
	 * to its datatype. For other types, a string is formed and parsed as a
	 * float.
	 *
	 * @param obj
	 *            the object to determine a float for
	 * @return the float derived from this object
	 */
	public static float toFloat(Object obj) {
		if (obj instanceof Number) {
			return ((Number)obj).floatValue();
		}

		if (obj instanceof IDatatype) {
			return ((IDatatype)obj).toFloat();
		}

		return Float.parseFloat(String.valueOf(obj).trim());
	}

	/**
	 * Determine a double from an object. IDatatype will be converted according
	 * to its datatype. For other types, a string is formed and parsed as a
	 * double.
	 *
	 * @param obj
	 *            the object to determine a double for
	 * @return the double derived from this object
	 */
	public static double toDouble(Object obj) {
		if (obj instanceof Number) {
			return ((Number)obj).doubleValue();
		}

		if (obj instanceof IDatatype) {
			return ((IDatatype)obj).toDouble();
		}

		return Double.parseDouble(String.valueOf(obj).trim());
	}

	/**
	 * Determine a string from an object. Numbers and IDatatype will be
	 * converted according to their type. All other object types will be
	 * converted using their toString method without modification.
	 *
	 * @param obj
	 *            the object to determine a string for
	 * @return the string derived from this object
	 */
	public static String toString(Object obj) {
		// Unlike the numeric conversions, null passes through here as null.
		if (obj == null) {
			return null;
		}

		if (obj instanceof Number) {
			return obj.toString();
		}

		if (obj instanceof IDatatype) {
			return ((IDatatype)obj).toText();
		}

		return String.valueOf(obj);
	}

	/**
	 * Determine a BigDecimal from an object. Numbers and IDatatype will be
	 * converted according to their type. All other object types will be
	 * converted to a string and parsed as a BigDecimal.
	 *
	 * @param obj
	 *            the object to determine a BigDecimal for
	 * @return the BigDecimal derived from this object
	 */
	public static java.math.BigDecimal toBigDecimal(Object obj) {

		if (obj instanceof java.math.BigDecimal) {
			return (java.math.BigDecimal)obj;
		}

		if (obj instanceof Number) {
			// Numbers other than BigDecimal go through their decimal text, so a Double of 2.75
			// keeps its fraction.
			return new java.math.BigDecimal(obj.toString());
		}

		if (obj instanceof IDatatype) {
			return ((IDatatype)obj).toBigDecimal();
		}

		return new java.math.BigDecimal(String.valueOf(obj).trim());
	}

	/**
	 * Determine a byte array from an object. Numbers and IDatatype will be
	 * converted according to their type.
	 *
	 * @param obj
	 *            the object to determine a byte array for
	 * @return the byte array derived from this object
	 */
	public static byte[] toByteArray(Object obj) {
		if (obj == null) {
			return null;
		}

		if (obj instanceof Number) {
			return getBytes(obj.toString());
		}

		if (obj instanceof IDatatype) {
			return ((IDatatype)obj).toByteArray();
		}

		return getBytes(String.valueOf(obj));
	}

	private static byte[] getBytes(String string) {
		if (string == null) {
			return null;
		}

		byte[] bytes = new byte[string.length()];
		for (int i = 0; i < bytes.length; i++) {
			// Each char keeps only its low eight bits, so character 0x141 becomes byte 0x41. The
			// byte count always equals the character count.
			bytes[i] = (byte) (string.charAt(i) & 255);
		}

		return bytes;
	}

	/**
	 * Set a string in a TransactionTag array.
	 *
	 * @param tags
	 *            the tags to read from
	 * @param values
	 *            the tag values to read from and modify
	 * @param tag
	 *            the name of the requested tag within the above
	 * @param lengthTag
	 *            the name of another tag within these tags, as below
	 * @param value
	 *            the value to set, or null not to update this
	 */
	public static void setString(TransactionTags tags, Object[] values, String tag, String lengthTag, String value) {
		if (value == null) {
			return;
		}

		int i = tags.indexOf(tag);
		if (i < 0)
			return;

		int maxlen = -1;
		int j = tags.indexOf(lengthTag);
		int n = value.length();

		// Without a length tag the limit is the value's own length, so the check below cannot
		// fail.
		if (j < 0) {
			maxlen = n;
		} else {
			maxlen = ParameterParser.toInt(values[j]);
		}

		// The length tag receives the new length before the limit is checked. On the code-22
		// exception it already holds the rejected length, while the target tag keeps its old text.
		// For example, with a limit of 8 and a 10-character value, the length tag becomes 10, the
		// exception is thrown and the text is unchanged.
		if (j >= 0) {
			((IDatatype) values[j]).fromInt(n);
		}

		if (n > maxlen) {
			throw new TransactionException(lengthTag, 22);
		}

		((IDatatype) values[i]).fromText(value);
	}

	/**
	 * Set a string in a TransactionTag array.
	 *
	 * @param tags
	 *            the tags to read from
	 * @param values
	 *            the tag values to read from and modify
	 * @param tag
	 *            the name of the requested tag within the above
	 * @param lengthTag
	 *            the name of another tag within these tags, as below
	 * @param value
	 *            the value to set, or null not to update this
	 */
	public static void setStringWithoutRead(TransactionTags tags, Object[] values, String tag, String lengthTag, String value) {
		if (value == null) {
			return;
		}

		int i = tags.indexOf(tag);
		if (i < 0)
			return;

		int j = tags.indexOf(lengthTag);
		int n = value.length();

		// No limit is read or enforced here. The length tag is simply set to the value's length.
		if (j >= 0) {
			((IDatatype) values[j]).fromInt(n);
		}

		((IDatatype) values[i]).fromText(value);
	}	
	
	/**
	 * Set a byte array in a TransactionTag array.
	 *
	 * @param tags
	 *            the tags to read from
	 * @param values
	 *            the tag values to read from and modify
	 * @param tag
	 *            the name of the requested tag within the above
	 * @param lengthTag
	 *            the name of another tag within these tags, as below
	 * @param value
	 *            the value to set, or null not to update this
	 */
	public static void setBytesWithoutRead(TransactionTags tags, Object[] values, String tag, String lengthTag, byte[] value) {
		if (value == null) {
			return;
		}

		int i = tags.indexOf(tag);
		if (i < 0)
			return;

		int j = tags.indexOf(lengthTag);
		int n = value.length;

		if (j >= 0) {
			((IDatatype) values[j]).fromInt(n);
		}

		// The slot is replaced by the byte array itself rather than written into an IDatatype, so
		// later readers of this tag get a byte[].
		values[i] = value;
	}	
	
	/**
	 * Get a string from a TransactionTag array.
	 *
	 * @param tags
	 *            the tags to read from
	 * @param values
	 *            the tag values to read from
	 * @param tag
	 *            the name of the requested tag within the above
	 * @param lengthTag
	 *            the name of another tag within these tags, as below
	 * @return the resulting string value
	 */
	public static String getString(TransactionTags tags, Object[] values, String tag, String lengthTag) {
		int i = tags.indexOf(tag);
		if (i < 0) {
			return null;
		}

		int j = tags.indexOf(lengthTag);
		int n = -1;

		if (j >= 0) {
			n = ParameterParser.toInt(values[j]);
		}

		String r = ParameterParser.toString(values[i]);
		// A missing or negative length leaves the text whole, as does a length beyond its end.
		// With "ABCDEF" and length 3 the result is "ABC".
		if (n >= 0) {
			if (n < r.length()) {
				r = r.substring(0, n);
			}
		}
		return r;
	}

	/**
	 * Determine a date from an object. Numbers are read as yyyyMMdd, as yyMMdd
	 * with the century taken from the current date, or as MMdd in the current
	 * year. Other objects are parsed with the default date format.
	 *
	 * @param obj
	 *            the object to determine a date for
	 * @return a date object, or null
	 */
	public static Date toDate(Object obj) {
		if (obj == null) {
			return null;
		}

		if (obj instanceof Date) {
			return (Date)obj;
		}

		Calendar cal;
		if (obj instanceof Number) {
			long yymmdd = ((Number)obj).longValue();
			cal = Calendar.getInstance();
			// Eight or more digits are read as yyyyMMdd. Calendar months are zero-based, hence the
			// minus one.
			if (yymmdd >= 10000000L) {
				int yy = (int) (yymmdd/10000L - 1900);
				int mm = (int) (yymmdd/100L%100 - 1);
				int dd = (int) (yymmdd%100);
				// clear drops the current time fields, so the result is midnight local time on
				// that day.
				cal.clear();
				cal.set(yy + 1900, mm, dd);
				return cal.getTime();
			} else if (yymmdd >= 100000L) {
				// A six-digit yyMMdd takes the current century. (YEAR-1900)/100 is 1 for any year
				// from 2000 to 2099, so yy 45 becomes 145 years after 1900.
				int century = (cal.get(Calendar.YEAR)-1900)/100;
				int yy = (int) (yymmdd/10000L + 100*century);
				int mm = (int) (yymmdd/100L%100 - 1);
				int dd = (int) (yymmdd%100);
				cal.clear();
				cal.set(yy + 1900, mm, dd);
				return cal.getTime();
			} else {
				// Fewer than six digits are read as MMdd in the current year. Calendar is lenient
				// by default, so an out-of-range month or day rolls into the next fields instead
				// of failing.
				int yy = cal.get(Calendar.YEAR) - 1900;
				int mm = (int) (yymmdd/100L%100 - 1);
				int dd = (int) (yymmdd%100);
				cal.clear();
				cal.set(yy + 1900, mm, dd);
				return cal.getTime();
			}
		}

		// Any Throwable from getDate is discarded and the text parse below is tried instead.
		try {
			if (obj instanceof Variable) {
				return ((Variable)obj).getDate();
			}
		} catch (Throwable t) {
			// fall back to parsing the text below
		}

		// Uses the default locale's date style, so the accepted text varies with the JVM locale.
		// Unparseable text returns null after a printed stack trace.
		DateFormat df = DateFormat.getDateInstance();
		Date date = null;
		try {
			if (obj instanceof IDatatype) {
				date = df.parse(((IDatatype)obj).toText());
			} else {
				date = df.parse(String.valueOf(obj));
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * Test if this object is modifiable. IDatatype values are modifiable. Other
	 * values are not modifiable.
	 *
	 * @param obj
	 *            the object to be tested
	 * @return true if the object is of IDatatype
	 */
	public static boolean isModifiable(Object obj) {
		if (obj instanceof IDatatype)
			return true;
		return false;
	}

	/**
	 * Set an int value on a modifiable object. Other objects are left as
	 * they are.
	 *
	 * @param obj
	 *            the object to be set
	 * @param anInt
	 *            the int value to set with
	 */
	public static void setFromInt(Object obj, int anInt) {
		if (isModifiable(obj)) {
			((IDatatype) obj).fromInt(anInt);
		}
	}
}
