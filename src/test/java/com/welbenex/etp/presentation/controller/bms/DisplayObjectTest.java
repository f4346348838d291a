/*
 * Checks how DisplayObject's get methods turn operand text into numbers, strings and arrays.
 * Keyword lists in parentheses combine into one value, some keywords clear what came before,
 * single keywords and numbers map to constants, and positions, tabs and quoted or hex strings are
 * picked apart. An empty anonymous subclass supplies the instance the calls run on.
 */
package com.welbenex.etp.presentation.controller.bms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DisplayObjectTest {

	private final DisplayObject parser = new DisplayObject() {};

	@Test
	public void listOperandsOrTheirKeywords() {
		// A null operand gives ATTRB_ASKIP, while mixed-case keywords alongside an unknown one
		// still yield the single value 0x29.
		assertEquals(DisplayObject.ATTRB_ASKIP, parser.getATTRB(null));
		assertEquals(0x29, parser.getATTRB("(prot, brt, FSET, bogus)"));
		// L40 and L64 listed together give CTRL_LENGTH_L80, combined with FREEKB.
		assertEquals(DisplayObject.CTRL_LENGTH_L80 | DisplayObject.CTRL_FREEKB, parser.getCTRL("(L40,L64,FREEKB)"));
		assertEquals(DisplayObject.ATTS_COLOR | DisplayObject.ATTS_VALIDN, parser.getATTS("(COLOR,VALIDN)"));
		assertEquals(DisplayObject.JUSTIFY_RIGHT, parser.getJUSTIFY("(LEFT,RIGHT)"));
		assertEquals(DisplayObject.VALIDN_MUSTENTER | DisplayObject.VALIDN_MUSTFILL | DisplayObject.VALIDN_TRIGGER,
				parser.getVALIDN("(MUSTENTER,MUSTFILL,TRIGGER)"));
	}

	@Test
	public void resettingKeywordsDropWhatCameBefore() {
		// OFF drops the BLINK before it, leaving only UNDERLINE, whereas BLINK with REVERSE gives
		// 0xF3.
		assertEquals(DisplayObject.HILIGHT_UNDERLINE, parser.getHILIGHT("(BLINK,OFF,UNDERLINE)"));
		assertEquals(0xF3, parser.getHILIGHT("(BLINK,REVERSE)"));
		assertEquals(DisplayObject.OUTLINE_BOX, parser.getOUTLINE("(LEFT,BOX)"));
		assertEquals(0x0C, parser.getOUTLINE("(LEFT,OVER)"));
	}

	@Test
	public void singleKeywordsAndNumbers() {
		assertEquals(DisplayObject.COLOR_NEUTRAL2, parser.getCOLOR("neutral"));
		assertEquals(0, parser.getCOLOR("MAUVE"));
		assertEquals(DisplayObject.COLUMN_SAME, parser.getCOLUMN("SAME"));
		assertEquals(DisplayObject.LINE_NEXT, parser.getLINE("next"));
		// Spaces and leading zeros around a number are accepted, and getInteger gives its default
		// 9 for non-numeric text but not for zero.
		assertEquals(7, parser.getLINE(" 007 "));
		assertEquals(0, parser.getInteger("000", 9));
		assertEquals(9, parser.getInteger("x1", 9));
		assertEquals(DisplayObject.TERM_INTLU, parser.getTERM("SCS"));
		assertEquals(DisplayObject.TYPE_FINAL, parser.getTYPE("final"));
		assertEquals(DisplayObject.MODE_INOUT, parser.getMODE("INOUT"));
		assertEquals(DisplayObject.LANG_COBOL2, parser.getLANG("COBOL2"));
		assertEquals(true, parser.getBoolean("yes", false));
		assertEquals(false, parser.getBoolean("maybe", false));
	}

	@Test
	public void positionsTabsAndStrings() {
		assertArrayEquals(new int[] {3, 10}, parser.getPOS("(3,10)"));
		// A POS holding one number gives null, and a non-number inside TAB becomes 0 in its place.
		assertNull(parser.getPOS("(3)"));
		assertArrayEquals(new int[] {24, 80}, parser.getSIZE("(24, 80)"));
		assertArrayEquals(new int[] {5, 0, 20}, parser.getTAB("(5,x,20)"));
		assertEquals("P1", parser.getPARTN("(P1,ACTIVATE)"));
		assertNull(parser.getPARTN("(ACTIVATE)"));
		assertEquals("99.9", parser.getFmask("'99.9'"));
		assertEquals(0x41, parser.getPS("X'41'"));
		assertEquals(DisplayObject.PS_BASE, parser.getPS("BASE"));
		// An odd count of hex digits still yields two chars here.
		assertEquals("\n\u00bc", parser.fromHexString("abc"));
	}
}
