package com.welbenex.ecs.api;

import java.math.BigDecimal;

/**
 * A data item of a program: a fixed number of bytes that can be read and set as text, numbers,
 * a character or raw bytes.
 */
public interface IDatatype {

	/**
	 * The size of the item in bytes.
	 */
	int getSize();

	String toText();

	void fromText(String text);

	int toInt();

	void fromInt(int value);

	long toLong();

	short toShort();

	byte toByte();

	float toFloat();

	double toDouble();

	char toChar();

	void fromChar(char c);

	BigDecimal toBigDecimal();

	byte[] toByteArray();

	void fromByteArray(byte[] bytes);
}
