package com.welbenex.ecs.exec;

import com.welbenex.ecs.api.IDatatype;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * A data item of a fixed number of bytes at a position in its record. Bytes and chars map one to
 * one (ISO-8859-1). Text is padded with spaces or cut to the size; numbers are written as decimal
 * text, right-justified with leading zeros, and read back from the trimmed text.
 */
public class Variable implements IDatatype {

	private final int recordPosition;
	private final byte[] value;

	/**
	 * An item of size bytes at position 0, filled with spaces.
	 */
	public Variable(int size) {
		this(0, size);
	}

	/**
	 * An item of size bytes at the given 0-based position in its record, filled with spaces.
	 */
	public Variable(int recordPosition, int size) {
		this.recordPosition = recordPosition;
		this.value = new byte[size];
		Arrays.fill(value, (byte) ' ');
	}

	public int getRecordPosition() {
		return recordPosition;
	}

	@Override
	public int getSize() {
		return value.length;
	}

	@Override
	public String toText() {
		return new String(value, StandardCharsets.ISO_8859_1);
	}

	/**
	 * Each char gives its low eight bits, so (char) -1 gives X'FF'.
	 */
	@Override
	public void fromText(String text) {
		byte[] bytes = new byte[text.length()];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) text.charAt(i);
		}
		fromByteArray(bytes);
	}

	@Override
	public int toInt() {
		return (int) toLong();
	}

	/**
	 * Example: 42 in a 5-byte item gives "00042", -42 gives "-0042". Digits that do not fit are
	 * cut from the left.
	 */
	@Override
	public void fromInt(int number) {
		String digits = Long.toString(Math.abs((long) number));
		String sign = (number < 0) ? "-" : "";
		StringBuilder text = new StringBuilder(sign);
		for (int i = sign.length() + digits.length(); i < value.length; i++) {
			text.append('0');
		}
		text.append(digits);
		fromText(text.substring(text.length() - Math.min(text.length(), value.length)));
	}

	@Override
	public long toLong() {
		return Long.parseLong(toText().trim());
	}

	@Override
	public short toShort() {
		return (short) toLong();
	}

	@Override
	public byte toByte() {
		return (byte) toLong();
	}

	@Override
	public float toFloat() {
		return Float.parseFloat(toText().trim());
	}

	@Override
	public double toDouble() {
		return Double.parseDouble(toText().trim());
	}

	@Override
	public char toChar() {
		return (value.length == 0) ? 0 : (char) (value[0] & 0xFF);
	}

	@Override
	public void fromChar(char c) {
		fromText(String.valueOf(c));
	}

	@Override
	public BigDecimal toBigDecimal() {
		return new BigDecimal(toText().trim());
	}

	@Override
	public byte[] toByteArray() {
		return value.clone();
	}

	@Override
	public void fromByteArray(byte[] bytes) {
		Arrays.fill(value, (byte) ' ');
		System.arraycopy(bytes, 0, value, 0, Math.min(bytes.length, value.length));
	}

	/**
	 * Reads the trimmed text as a yyyyMMdd date, for example "20240131".
	 *
	 * @throws IllegalArgumentException when the text is no such date
	 */
	public Date getDate() {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		format.setLenient(false);
		try {
			return format.parse(toText().trim());
		} catch (ParseException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
}
