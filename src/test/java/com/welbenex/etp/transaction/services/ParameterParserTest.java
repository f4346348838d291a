/*
 * Checks ParameterParser's static conversions of operand values (data items, strings, numbers and
 * null) into primitive, text, decimal and date values. It also checks the helpers that write text,
 * bytes and lengths back into the operands named by TransactionTags.
 */
package com.welbenex.etp.transaction.services;

import static com.welbenex.etp.transaction.services.Responses.expect;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.welbenex.ecs.exec.Variable;
import com.welbenex.etp.transaction.api.TransactionTags;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class ParameterParserTest {

	/**
	 * Builds a data item of fixed size holding the text; for example, "AB" in size 4 reads back as
	 * "AB  ".
	 */
	private static Variable text(int size, String value) {
		Variable v = new Variable(size);
		v.fromText(value);
		return v;
	}

	@Test
	public void conversionsReadNumbersTextAndDataItems() {
		// "Y" converts to true, null to false, and a nonzero number such as 2.7 to true.
		assertTrue(ParameterParser.toBoolean(text(1, "Y")));
		assertFalse(ParameterParser.toBoolean(null));
		assertTrue(ParameterParser.toBoolean(2.7));
		assertEquals('A', ParameterParser.toChar(65));
		// The text is trimmed and then narrowed, so 300 becomes 300 - 256 = 44 as a byte, and
		// 70000 becomes 70000 - 65536 = 4464 as a short.
		assertEquals(44, ParameterParser.toByte(" 300 "));
		assertEquals(4464, ParameterParser.toShort("70000"));
		assertEquals(42, ParameterParser.toInt(text(5, "00042")));
		assertEquals(-7L, ParameterParser.toLong(text(4, "  -7")));
		assertEquals(1.5, ParameterParser.toDouble(text(4, "1.5")), 0);
		assertEquals("AB  ", ParameterParser.toString(text(4, "AB")));
		assertNull(ParameterParser.toString(null));
		// Only each char's low byte is kept, so U+0141 gives 0x41.
		assertArrayEquals(new byte[] {0x41}, ParameterParser.toByteArray("\u0141"));
	}

	@Test
	public void toBigDecimalKeepsTheFraction() {
		// BigDecimal.equals compares scale, so these checks show 2.75 keeps two decimals and "
		// 12.50" keeps its trailing zero.
		assertEquals(new BigDecimal("2.75"), ParameterParser.toBigDecimal(2.75));
		assertEquals(new BigDecimal("12.50"), ParameterParser.toBigDecimal(text(6, " 12.50")));
	}

	@Test
	public void setFromIntSetsAModifiableObject() {
		Variable v = new Variable(4);
		// The 4-byte item is set zero-padded to "0012"; a String operand cannot be changed and is
		// passed over without an exception.
		ParameterParser.setFromInt(v, 12);
		assertEquals("0012", v.toText());
		ParameterParser.setFromInt("text", 12);
	}

	@Test
	public void setStringSetsTheLengthAndRejectsAValueOverTheLimit() {
		TransactionTags tags = new TransactionTags("INTO", "LENGTH");
		Object[] values = {new Variable(10), text(4, "8")};
		// LENGTH 8 is the limit: "SHORT" fits, INTO is blank-padded, and LENGTH is set to the 5
		// characters written.
		ParameterParser.setString(tags, values, "INTO", "LENGTH", "SHORT");
		assertEquals("SHORT     ", ((Variable) values[0]).toText());
		assertEquals(5, ((Variable) values[1]).toInt());
		ParameterParser.setFromInt(values[1], 8);
		// Ten characters exceed the limit of 8 and raise 22, yet LENGTH is still set to 10 while
		// INTO keeps its previous text.
		expect(22, () -> ParameterParser.setString(tags, values, "INTO", "LENGTH", "0123456789"));
		assertEquals(10, ((Variable) values[1]).toInt());
		assertEquals("SHORT     ", ((Variable) values[0]).toText());
		// getString cuts the value to LENGTH, so "SHORT" with 3 gives "SHO"; asking for FROM,
		// which is not among the tags, gives null.
		assertEquals("SHO", ParameterParser.getString(tags, new Object[] {"SHORT", 3}, "INTO", "LENGTH"));
		assertNull(ParameterParser.getString(tags, values, "FROM", "LENGTH"));
	}

	@Test
	public void withoutReadTheLengthIsNotALimit() {
		TransactionTags tags = new TransactionTags("INTO", "LENGTH");
		Object[] values = {new Variable(4), text(2, "2")};
		// Here the LENGTH of 2 is not applied as a limit: INTO keeps the first 4 characters its
		// size allows, and LENGTH is set to the full 6.
		ParameterParser.setStringWithoutRead(tags, values, "INTO", "LENGTH", "ABCDEF");
		assertEquals("ABCD", ((Variable) values[0]).toText());
		assertEquals(6, ((Variable) values[1]).toInt());
		byte[] bytes = {1, 2, 3};
		// The same array object is stored in INTO, and LENGTH becomes 3.
		ParameterParser.setBytesWithoutRead(tags, values, "INTO", "LENGTH", bytes);
		assertSame(bytes, values[0]);
		assertEquals(3, ((Variable) values[1]).toInt());
	}

	@Test
	public void toDateReadsNumbersAndDataItems() {
		// Eight digits are read as yyyymmdd. Six digits as yymmdd fall in the current century, so
		// in 2025, 450302 gives 2045-03-02. Four digits as mmdd fall in the current year.
		assertEquals(new GregorianCalendar(2024, Calendar.JANUARY, 31).getTime(), ParameterParser.toDate(20240131));
		int year = Calendar.getInstance().get(Calendar.YEAR);
		assertEquals(new GregorianCalendar(year - year % 100 + 45, Calendar.MARCH, 2).getTime(), ParameterParser.toDate(450302));
		assertEquals(new GregorianCalendar(year, Calendar.DECEMBER, 24).getTime(), ParameterParser.toDate(1224));
		assertEquals(new GregorianCalendar(2024, Calendar.FEBRUARY, 29).getTime(), ParameterParser.toDate(text(8, "20240229")));
		// A data item is parsed the same way, accepting the leap day 20240229, and text that is
		// not a date gives null.
		assertNull(ParameterParser.toDate(text(8, "nodate")));
	}
}
