/*
 * Turns the text operands of a screen-map definition into integer flag sets, enumerated codes, int
 * arrays and strings, using the constants declared at the top of the class. Keywords that take a
 * list, such as "(ASKIP,BRT)", go through getParams and getParamsAsList, which split the
 * parenthesised list. Each recognised keyword's constant is then ORed into the result.
 * Single-valued keywords compare the whole string, numbers go through getInteger, and getPS goes
 * through convertFromHexIfNecessary and fromHexString. The class holds no instance state, so every
 * method depends only on its argument and the calls can come in any order. A null operand yields 0
 * or null, except in getATTRB, which yields ATTRB_ASKIP.
 */
package com.welbenex.etp.presentation.controller.bms;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Abstract and package-private, so its protected parsers are reached only through subclasses in
 * this package.
 */
abstract class DisplayObject {

	/**
	 * ATTRB_CHAR_MASK covers the low six attribute bits that the ATTRB_ flags below occupy;
	 * ATTRB_INTEN_MASK covers the two intensity bits, so ATTRB_DRK (0x0C) is both of them set,
	 * ATTRB_BRT (0x08) one and ATTRB_DET (0x04) the other.
	 */
	public  static final int ATTRB_CHAR_MASK  = 0x3F;
	public  static final int ATTRB_INTEN_MASK = 0x0C;
	public  static final int ATTRB_NORM       = 0x00;
	public  static final int ATTRB_UNPROT     = 0x00;
	/**
	 * ATTRB_MDT and ATTRB_FSET share bit 0x01, so either name sets the same bit.
	 */
	public  static final int ATTRB_MDT        = 0x01;
	public  static final int ATTRB_FSET       = 0x01;
	public  static final int ATTRB_IC         = 0x02;
	public  static final int ATTRB_DET        = 0x04;
	public  static final int ATTRB_BRT        = 0x08;
	public  static final int ATTRB_DRK        = 0x0C;
	public  static final int ATTRB_NUM        = 0x10;
	/**
	 * ATTRB_ASKIP is 0x30, which is ATTRB_PROT (0x20) plus ATTRB_NUM (0x10), so masking a result
	 * with PROT is also true for ASKIP.
	 */
	public  static final int ATTRB_ASKIP      = 0x30;
	public  static final int ATTRB_PROT       = 0x20;
	public  static final int ATTRB_ERASURE    = 0x80;
	/**
	 * Colour codes fill the range 0xF0 to 0xFF; COLOR_DEFAULT and COLOR_WHITE share 0xFF, so the
	 * two cannot be told apart once parsed.
	 */
	public  static final int COLOR_NEUTRAL1   = 0xF0;
	public  static final int COLOR_BLUE       = 0xF1;
	public  static final int COLOR_RED        = 0xF2;
	public  static final int COLOR_PINK       = 0xF3;
	public  static final int COLOR_GREEN      = 0xF4;
	public  static final int COLOR_TURQUOISE  = 0xF5;
	public  static final int COLOR_YELLOW     = 0xF6;
	public  static final int COLOR_NEUTRAL2   = 0xF7;
	public  static final int COLOR_BLACK      = 0xF8;
	public  static final int COLOR_DEEP_BLUE  = 0xF9;
	public  static final int COLOR_ORANGE     = 0xFA;
	public  static final int COLOR_PURPLE     = 0xFB;
	public  static final int COLOR_PALE_GREEN = 0xFC;
	public  static final int COLOR_PALE_TURQUOISE = 0xFD;
	public  static final int COLOR_GREY       = 0xFE;
	public  static final int COLOR_WHITE      = 0xFF;
	public  static final int COLOR_DEFAULT    = 0xFF;
	/**
	 * Negative sentinels returned by getCOLUMN and getLINE so that NEXT and SAME cannot collide
	 * with a real position, which is zero or positive.
	 */
	public  static final int COLUMN_NEXT      = -1;
	public  static final int COLUMN_SAME      = -2;
	/**
	 * The low two CTRL bits hold a length code (0 to 3) and the higher bits are independent flags,
	 * so both can be ORed into one int.
	 */
	public  static final int CTRL_LENGTH_HONEOM = 0x00;
	public  static final int CTRL_LENGTH_L40  = 0x01;
	public  static final int CTRL_LENGTH_L64  = 0x02;
	public  static final int CTRL_LENGTH_L80  = 0x03;
	public  static final int CTRL_PRINT       = 0x04;
	public  static final int CTRL_FREEKB      = 0x08;
	public  static final int CTRL_ALARM       = 0x10;
	public  static final int CTRL_FRESET      = 0x20;
	public  static final int DATA_FIELD       = 0x00;
	public  static final int DATA_BLOCK       = 0x01;
	/**
	 * ATTS_ flags occupy one bit each; ATTS_COLOR at the end has the same value as ATTS_COLOR_FG,
	 * and getATTS sets only that one for the COLOR keyword.
	 */
	public  static final int ATTS_HILIGHT     = 0x01;
	public  static final int ATTS_COLOR_FG    = 0x02;
	public  static final int ATTS_PS          = 0x04;
	public  static final int ATTS_SOSI        = 0x08;
	public  static final int ATTS_COLOR_BG    = 0x10;
	public  static final int ATTS_TRANSP      = 0x20;
	public  static final int ATTS_VALIDN      = 0x40;
	public  static final int ATTS_OUTLINE     = 0x80;
	public  static final int ATTS_COLOR       = 0x02;
	public  static final int DSECT_ADS        = 0;
	public  static final int DSECT_ADSL       = 1;
	public  static final int EXTATT_NO        = 0;
	public  static final int EXTATT_MAPONLY   = 1;
	public  static final int EXTATT_YES       = 2;
	public  static final int FOLD_LOWER       = 0;
	public  static final int FOLD_UPPER       = 1;
	/**
	 * Highlight codes are whole values rather than single bits, and HILIGHT_OFF is 0.
	 */
	public  static final int HILIGHT_BLINK    = 0xF1;
	public  static final int HILIGHT_REVERSE  = 0xF2;
	public  static final int HILIGHT_UNDERLINE = 0xF4;
	public  static final int HILIGHT_OFF       = 0x00;
	public  static final int JUSTIFY_LEFT     = 0x00;
	public  static final int JUSTIFY_RIGHT    = 0x01;
	public  static final int JUSTIFY_BOTTOM   = 0x02;
	public  static final int JUSTIFY_FIRST    = 0x04;
	public  static final int JUSTIFY_LAST     = 0x08;
	public  static final int LANG_ASM         = 0;
	public  static final int LANG_COBOL       = 1;
	public  static final int LANG_COBOL2      = 2;
	public  static final int LANG_PLI         = 3;
	public  static final int LANG_C           = 4;
	public  static final int LINE_NEXT        = -1;
	public  static final int LINE_SAME        = -2;
	public  static final int MODE_OUT         = 0;
	public  static final int MODE_IN          = 1;
	public  static final int MODE_INOUT       = 2;
	public  static final int OUTLINE_UNDER    = 0x01;
	public  static final int OUTLINE_RIGHT    = 0x02;
	public  static final int OUTLINE_OVER     = 0x04;
	public  static final int OUTLINE_LEFT     = 0x08;
	public  static final int OUTLINE_BOX      = 0x0F;
	/**
	 * PS_BASE is -1 so it stays apart from every code getPS can return otherwise, which are masked
	 * to 0..255.
	 */
	public  static final int PS_BASE          = -1;
	public  static final int TERM_3270        = 0;
	public  static final int TERM_CRLP        = 1;
	public  static final int TERM_TAPE        = 2;
	public  static final int TERM_DISK        = 3;
	public  static final int TERM_TWX         = 4;
	public  static final int TERM_1050        = 5;
	public  static final int TERM_2740        = 6;
	public  static final int TERM_2741        = 7;
	public  static final int TERM_2770        = 8;
	public  static final int TERM_2780        = 9;
	public  static final int TERM_3780        = 10;
	public  static final int TERM_3270_1      = 11;
	public  static final int TERM_3270_2      = 12;
	public  static final int TERM_INTLU       = 13;
	public  static final int TERM_2980        = 14;
	public  static final int TERM_2980_4      = 15;
	public  static final int TERM_3601        = 16;
	public  static final int TERM_3653        = 17;
	public  static final int TERM_3650UP      = 18;
	public  static final int TERM_3650_3270   = 19;
	public  static final int TERM_BCHLU_3770B = 20;
	/**
	 * TERM_ALL is 0xFF, set well above the sequential terminal codes 0..20.
	 */
	public  static final int TERM_ALL         = 0xFF;
	public  static final int TRANSP_OR        = 0xF1;
	public  static final int TRANSP_XOR       = 0xF2;
	public  static final int TRANSP_OPAQUE    = 0xFF;
	public  static final int TYPE_DSECT       = 1;
	public  static final int TYPE_MAP         = 2;
	public  static final int TYPE_FINAL       = 3;
	public  static final int VALIDN_TRIGGER   = 0x01;
	public  static final int VALIDN_MUSTENTER = 0x02;
	public  static final int VALIDN_MUSTFILL  = 0x04;
	public  static final int VALIDN_USEREXIT  = 0x08;
	public  static final char AID_ENTER       = (char)0x7D;
	public  static final char AID_PF1         = (char)0xF1; //'1'
	public  static final char AID_PF2         = (char)0xF2; //'2'
	public  static final char AID_PF3         = (char)0xF3; //'3'
	public  static final char AID_PF4         = (char)0xF4; //'4'
	public  static final char AID_PF5         = (char)0xF5; //'5'
	public  static final char AID_PF6         = (char)0xF6; //'6'
	public  static final char AID_PF7         = (char)0xF7; //'7'
	public  static final char AID_PF8         = (char)0xF8; //'8'
	public  static final char AID_PF9         = (char)0xF9; //'9'
	public  static final char AID_PF10        = (char)0x7A; //':'
	public  static final char AID_PF11        = (char)0x7B; //'#'
	public  static final char AID_PF12        = (char)0x7C; //'@'
	public  static final char AID_PF13        = (char)0xC1; //'A'
	public  static final char AID_PF14        = (char)0xC2; //'B'
	public  static final char AID_PF15        = (char)0xC3; //'C'
	public  static final char AID_PF16        = (char)0xC4; //'D'
	public  static final char AID_PF17        = (char)0xC5; //'E'
	public  static final char AID_PF18        = (char)0xC6; //'F'
	public  static final char AID_PF19        = (char)0xC7; //'G'
	public  static final char AID_PF20        = (char)0xC8; //'H'
	public  static final char AID_PF21        = (char)0xC9; //'I'
	public  static final char AID_PF22        = (char)0x4A;
	public  static final char AID_PF23        = (char)0x4B;
	public  static final char AID_PF24        = (char)0x4C;
	public  static final char AID_CLEAR       = (char)0x6D; //'_'
	public  static final char AID_PA1         = (char)0x6C; //'%'
	public  static final char AID_PA2         = (char)0x6E; //'>'
	public  static final char AID_PA3         = (char)0x6B; //','
	public  static final char AID_NULL        = (char)0x00;
	public  static final char AID_CLRP        = (char)0x6A; //'|'
	public  static final char AID_PEN         = (char)0x7E; //'='
	public  static final char AID_OPID        = (char)0xE6;
	public  static final char AID_MSRE        = (char)0xE7;
	public  static final char AID_STRF        = (char)0x88;
	public  static final char AID_TRIG        = (char)0x7F; //'"'

	/**
	 * A digit's index in this string equals its value, so indexOf turns '0'..'F' into 0..15; only
	 * uppercase letters are listed, which is why fromHexString uppercases its input first.
	 */
	private static final String HEX_CODES = "0123456789ABCDEF";

	/**
	 * Packs each pair of hex digits into one char whose code is the pair's value, for example
	 * "C1F2" becomes two chars with codes 0xC1 and 0xF2; returns null for null.
	 */
	protected String fromHexString(String hex){
		if(hex == null) return null;
		int len = hex.length();
		// An odd count gets a leading zero so the pairs line up from the right: "ABC" becomes
		// "0ABC", giving codes 0x0A and 0xBC.
		if(len % 2 == 1){
			hex = "0"+hex; len++;
		}
		hex = hex.toUpperCase();
		StringBuffer s = new StringBuffer();
		int p = 0;
		// each output character consumes two hex digits
		for(int i=0;i<len/2;i++){
			int h = HEX_CODES.indexOf(hex.charAt(p++));
			int l = HEX_CODES.indexOf(hex.charAt(p++));
			// The high digit is shifted four bits left and ORed with the low one, so "C1" gives
			// (12<<4)|1 = 0xC1.
			s.append((char)((h<<4)|l));
		}
		return s.toString();
	}

	/**
	 * Looks for an X' or x' marker and, if a closing quote follows, decodes the text between the
	 * quotes as hex: "X'C1'" becomes a single char with code 0xC1. With no marker, p is returned
	 * unchanged.
	 */
	private String convertFromHexIfNecessary(String p) {
		if(p == null) return null;
		int ix = p.indexOf("X'");
		if(ix < 0) ix = p.indexOf("x'");
		if(ix >= 0){
			ix += 2;
			int lix = p.lastIndexOf('\'');
			// When the last quote is not past the opening one, as in "X''", nothing is decoded and
			// the string is returned as it came.
			if(lix > ix){
				p = p.substring(ix,lix);
				p = fromHexString(p);
			}
		}
		return p;
	}

	/**
	 * Without both '(' and a later ')' the whole string, untrimmed, becomes a one-element list.
	 * Otherwise the text between the first '(' and the last ')' is split on commas and each piece
	 * is trimmed. "( A , B )" gives ["A","B"], "(A,,B)" keeps an empty middle entry, and commas
	 * inside nested parentheses split too.
	 */
	private List<String> getParamsAsList(String p) {
		if(p == null) return null;
		int ix1 = p.indexOf('(');
		if(ix1 < 0){
			ArrayList<String> v = new ArrayList<String>();
			v.add(p);
			return v;
		}
		int ix2 = p.lastIndexOf(')');
		if(ix2 < 0){
			ArrayList<String> v = new ArrayList<String>();
			v.add(p);
			return v;
		}
		p = p.substring(ix1+1,ix2).trim();
		ArrayList<String> v = new ArrayList<String>();
		int ix = 0;
		int cix = 0;
		// Each pass takes the text up to the next comma; the last piece, after the final comma or
		// with no comma at all, is added before the loop ends.
		while(true){
			cix = p.indexOf(',',ix);
			if(cix < 0){
				try{
					v.add(p.substring(ix).trim());
				}catch(Exception ignore){}
				break;
			}
			v.add(p.substring(ix,cix).trim());			
			ix = cix+1;
		}
		return v;
	}

	/**
	 * Returns null only when getParamsAsList does, that is, for a null operand.
	 */
	private Iterator<String> getParams(String p){
		List<String> v = getParamsAsList(p);
		if(v == null) return null;
		return v.iterator();
	}

	/**
	 * Only YES or NO in any letter case are recognised; the string is not trimmed, so " YES" falls
	 * back to defaultValue, as does any other text.
	 */
	protected boolean getBoolean(String p, boolean defaultValue){
		if(p == null) return defaultValue;
		if("YES".equalsIgnoreCase(p)){
			return true;
		}else if("NO".equalsIgnoreCase(p)){
			return false;
		}else{
			return defaultValue;
		}
	}

	/**
	 * Trims the text, skips leading zeros and parses the rest. "007" gives 7, "000" gives 0, and
	 * "-5" gives -5. Text that Integer.parseInt rejects, including values beyond the int range
	 * such as "99999999999", returns defaultValue, as do null and blank input.
	 */
	protected int getInteger(String p, int defaultValue){
		if(p == null) return defaultValue;
		p = p.trim();
		int len = p.length();
		if(len == 0) return defaultValue;
		int ix = 0; 
		for(ix=0;ix<len;ix++){
			if(p.charAt(ix) != '0') break;
		}
		// all 0s??
		if(ix == len){
			return 0;
		}else{
			try{
				p = p.substring(ix);
				return Integer.parseInt(p);
			}catch(NumberFormatException ignore){
				return defaultValue;
			}
		}
	}

	/**
	 * A null operand means autoskip, 0x30. Otherwise each recognised keyword ORs its bits into a
	 * result that starts at 0: "(PROT,BRT,FSET)" gives 0x20|0x08|0x01 = 0x29, and a bare "ASKIP"
	 * without parentheses still gives 0x30.
	 */
	protected int getATTRB(String p){
		int r = DisplayObject.ATTRB_ASKIP;
		if(p == null) return r;
		r = 0;
		Iterator<String> it = getParams(p);
		if(it == null) return DisplayObject.ATTRB_ASKIP;
		while(it.hasNext()){
			p = it.next();
			if("ASKIP".equalsIgnoreCase(p)){
				r |= DisplayObject.ATTRB_ASKIP;
			}else if("BRT".equalsIgnoreCase(p)){
				r |= DisplayObject.ATTRB_BRT;
			}else if("DET".equalsIgnoreCase(p)){
				r |= DisplayObject.ATTRB_DET;
			}else if("DRK".equalsIgnoreCase(p)){
				r |= DisplayObject.ATTRB_DRK;
			}else if("FSET".equalsIgnoreCase(p)){
				r |= DisplayObject.ATTRB_FSET;
			}else if("IC".equalsIgnoreCase(p)){
				r |= DisplayObject.ATTRB_IC;
			}else if("NORM".equalsIgnoreCase(p)){
				r |= DisplayObject.ATTRB_NORM;
			}else if("NUM".equalsIgnoreCase(p)){
				r |= DisplayObject.ATTRB_NUM;
			}else if("PROT".equalsIgnoreCase(p)){
				r |= DisplayObject.ATTRB_PROT;
			}else if("UNPROT".equalsIgnoreCase(p)){
				r |= DisplayObject.ATTRB_UNPROT;
			}
		}
		return r;
	}

	/**
	 * Compares the whole operand, with no list splitting; any name not tested here, BLACK for
	 * example, yields 0 rather than a colour code.
	 */
	protected int getCOLOR(String p){
		if(p == null) return 0;
		int r = 0;
		if("DEFAULT".equalsIgnoreCase(p)){
			r = DisplayObject.COLOR_DEFAULT;
		}else if("BLUE".equalsIgnoreCase(p)){
			r = DisplayObject.COLOR_BLUE;
		}else if("RED".equalsIgnoreCase(p)){
			r = DisplayObject.COLOR_RED;
		}else if("PINK".equalsIgnoreCase(p)){
			r = DisplayObject.COLOR_PINK;
		}else if("GREEN".equalsIgnoreCase(p)){
			r = DisplayObject.COLOR_GREEN;
		}else if("TURQUOISE".equalsIgnoreCase(p)){
			r = DisplayObject.COLOR_TURQUOISE;
		}else if("YELLOW".equalsIgnoreCase(p)){
			r = DisplayObject.COLOR_YELLOW;
		}else if("NEUTRAL".equalsIgnoreCase(p)){
			r = DisplayObject.COLOR_NEUTRAL2;
		}
		return r;
	}

	/**
	 * NEXT and SAME map to their negative sentinels and anything else is read as a number,
	 * defaulting to 0; a literal "-1" therefore parses to the same value as NEXT.
	 */
	protected int getCOLUMN(String p){
		if(p == null) return 0;
		int r = 0;
		if("NEXT".equalsIgnoreCase(p)){
			r = DisplayObject.COLUMN_NEXT;
		}else if("SAME".equalsIgnoreCase(p)){
			r = DisplayObject.COLUMN_SAME;
		}else{
			r = getInteger(p,0);
		}
		return r;
	}

	/**
	 * ORs the keywords together: "(FREEKB,FRESET,L80)" gives 0x08|0x20|0x03 = 0x2B. HONEOM is 0
	 * and adds nothing; unknown keywords are ignored.
	 */
	protected int getCTRL(String p){
		if(p == null) return 0;
		int r = 0;
		Iterator<String> it = getParams(p);
		if(it == null) return 0;
		while(it.hasNext()){
			p = it.next();
			if("PRINT".equalsIgnoreCase(p)){
				r |= DisplayObject.CTRL_PRINT;
			}else if("L40".equalsIgnoreCase(p)){
				r |= DisplayObject.CTRL_LENGTH_L40;
			}else if("L64".equalsIgnoreCase(p)){
				r |= DisplayObject.CTRL_LENGTH_L64;
			}else if("L80".equalsIgnoreCase(p)){
				r |= DisplayObject.CTRL_LENGTH_L80;
			}else if("HONEOM".equalsIgnoreCase(p)){
				r |= DisplayObject.CTRL_LENGTH_HONEOM;
			}else if("FREEKB".equalsIgnoreCase(p)){
				r |= DisplayObject.CTRL_FREEKB;
			}else if("ALARM".equalsIgnoreCase(p)){
				r |= DisplayObject.CTRL_ALARM;
			}else if("FRESET".equalsIgnoreCase(p)){
				r |= DisplayObject.CTRL_FRESET;
			}
		}
		return r;
	}

	/**
	 * Unrecognised text returns 0, which is also DATA_FIELD, so FIELD and an unknown value look
	 * the same to callers.
	 */
	protected int getDATA(String p){
		if(p == null) return 0;
		int r = 0;
		if("FIELD".equalsIgnoreCase(p)){
			r = DisplayObject.DATA_FIELD;
		}else if("BLOCK".equalsIgnoreCase(p)){
			r = DisplayObject.DATA_BLOCK;
		}
		return r;
	}

	/**
	 * "(COLOR,HILIGHT)" gives 0x02|0x01 = 0x03; COLOR sets the foreground bit 0x02, and no keyword
	 * here sets ATTS_COLOR_BG.
	 */
	protected int getATTS(String p){
		if(p == null) return 0;
		int r = 0;
		Iterator<String> it = getParams(p);
		if(it == null) return 0;
		while(it.hasNext()){
			p = it.next();
			if("COLOR".equalsIgnoreCase(p)){
				r |= DisplayObject.ATTS_COLOR;
			}else if("HILIGHT".equalsIgnoreCase(p)){
				r |= DisplayObject.ATTS_HILIGHT;
			}else if("OUTLINE".equalsIgnoreCase(p)){
				r |= DisplayObject.ATTS_OUTLINE;
			}else if("PS".equalsIgnoreCase(p)){
				r |= DisplayObject.ATTS_PS;
			}else if("SOSI".equalsIgnoreCase(p)){
				r |= DisplayObject.ATTS_SOSI;
			}else if("TRANSP".equalsIgnoreCase(p)){
				r |= DisplayObject.ATTS_TRANSP;
			}else if("VALIDN".equalsIgnoreCase(p)){
				r |= DisplayObject.ATTS_VALIDN;
			}
		}
		return r;
	}

	/**
	 * Unrecognised text returns 0, the same as DSECT_ADS.
	 */
	protected int getDSECT(String p){
		if(p == null) return 0;
		int r = 0;
		if("ADS".equalsIgnoreCase(p)){
			r = DisplayObject.DSECT_ADS;
		}else if("ADSL".equalsIgnoreCase(p)){
			r = DisplayObject.DSECT_ADSL;
		}
		return r;
	}

	/**
	 * Unrecognised text returns 0, the same as EXTATT_NO.
	 */
	protected int getEXTATT(String p){
		if(p == null) return 0;
		int r = 0;
		if("NO".equalsIgnoreCase(p)){
			r = DisplayObject.EXTATT_NO;
		}else if("MAPONLY".equalsIgnoreCase(p)){
			r = DisplayObject.EXTATT_MAPONLY;
		}else if("YES".equalsIgnoreCase(p)){
			r = DisplayObject.EXTATT_YES;
		}
		return r;
	}

	/**
	 * Unrecognised text returns 0, the same as FOLD_LOWER.
	 */
	protected int getFOLD(String p){
		if(p == null) return 0;
		int r = 0;
		if("LOWER".equalsIgnoreCase(p)){
			r = DisplayObject.FOLD_LOWER;
		}else if("UPPER".equalsIgnoreCase(p)){
			r = DisplayObject.FOLD_UPPER;
		}
		return r;
	}

	/**
	 * Keywords are read in order. OFF assigns 0 and so discards anything set before it, while the
	 * others OR in. "(BLINK,OFF)" gives 0 but "(OFF,BLINK)" gives 0xF1.
	 */
	protected int getHILIGHT(String p){
		if(p == null) return 0;
		int r = 0;
		Iterator<String> it = getParams(p);
		if(it == null) return 0;
		while(it.hasNext()){
			p = it.next();
			if("OFF".equalsIgnoreCase(p)){
				r = DisplayObject.HILIGHT_OFF;
			}else if("BLINK".equalsIgnoreCase(p)){
				r |= DisplayObject.HILIGHT_BLINK;
			}else if("REVERSE".equalsIgnoreCase(p)){
				r |= DisplayObject.HILIGHT_REVERSE;
			}else if("UNDERLINE".equalsIgnoreCase(p)){
				r |= DisplayObject.HILIGHT_UNDERLINE;
			}
		}
		return r;
	}

	/**
	 * Converts each list entry to an int, keeping the list's order. An entry parseInt rejects
	 * stays at the array's default of 0, so "(10,20,x)" gives [10,20,0]. Text without parentheses
	 * yields a one-element array.
	 */
	protected int[] getTAB(String p){
		if(p == null) return null;
		List<String> v = getParamsAsList(p);
		if(v == null) return null;
		int l = v.size();
		int[] ta = new int[l];
		for(int i=0;i<l;i++){
			p = v.get(i);
			try{
				ta[i] = Integer.parseInt(p);
			}catch(Exception ignore){}
		}
		return ta;
	}

	/**
	 * LEFT is 0, so it adds nothing; "(RIGHT,BOTTOM)" gives 0x01|0x02 = 0x03.
	 */
	protected int getJUSTIFY(String p){
		if(p == null) return 0;
		int r = 0;
		Iterator<String> it = getParams(p);
		if(it == null) return 0;
		while(it.hasNext()){
			p = it.next();
			if("LEFT".equalsIgnoreCase(p)){
				r |= DisplayObject.JUSTIFY_LEFT;
			}else if("RIGHT".equalsIgnoreCase(p)){
				r |= DisplayObject.JUSTIFY_RIGHT;
			}else if("BOTTOM".equalsIgnoreCase(p)){
				r |= DisplayObject.JUSTIFY_BOTTOM;
			}else if("FIRST".equalsIgnoreCase(p)){
				r |= DisplayObject.JUSTIFY_FIRST;
			}else if("LAST".equalsIgnoreCase(p)){
				r |= DisplayObject.JUSTIFY_LAST;
			}
		}
		return r;
	}

	/**
	 * Unrecognised text returns 0, the same as LANG_ASM.
	 */
	protected int getLANG(String p){
		if(p == null) return 0;
		int r = 0;
		if("ASM".equalsIgnoreCase(p)){
			r = DisplayObject.LANG_ASM;
		}else if("COBOL".equalsIgnoreCase(p)){
			r = DisplayObject.LANG_COBOL;
		}else if("COBOL2".equalsIgnoreCase(p)){
			r = DisplayObject.LANG_COBOL2;
		}else if("PLI".equalsIgnoreCase(p)){
			r = DisplayObject.LANG_PLI;
		}else if("C".equalsIgnoreCase(p)){
			r = DisplayObject.LANG_C;
		}
		return r;
	}

	/**
	 * Same rules as getCOLUMN: NEXT and SAME give -1 and -2, anything else goes through getInteger
	 * with a default of 0.
	 */
	protected int getLINE(String p){
		if(p == null) return 0;
		int r = 0;
		if("NEXT".equalsIgnoreCase(p)){
			r = DisplayObject.LINE_NEXT;
		}else if("SAME".equalsIgnoreCase(p)){
			r = DisplayObject.LINE_SAME;
		}else{
			r = getInteger(p,0);
		}
		return r;
	}

	/**
	 * Unrecognised text returns 0, the same as MODE_OUT.
	 */
	protected int getMODE(String p){
		if(p == null) return 0;
		int r = 0;
		if("OUT".equalsIgnoreCase(p)){
			r = DisplayObject.MODE_OUT;
		}else if("IN".equalsIgnoreCase(p)){
			r = DisplayObject.MODE_IN;
		}else if("INOUT".equalsIgnoreCase(p)){
			r = DisplayObject.MODE_INOUT;
		}
		return r;
	}

	/**
	 * BOX assigns all four sides (0x0F), so sides named before or after it make no difference;
	 * otherwise sides are ORed, as in "(LEFT,UNDER)" giving 0x08|0x01 = 0x09.
	 */
	protected int getOUTLINE(String p){
		if(p == null) return 0;
		int r = 0;
		Iterator<String> it = getParams(p);
		if(it == null) return 0;
		while(it.hasNext()){
			p = it.next();
			if("BOX".equalsIgnoreCase(p)){
				r = DisplayObject.OUTLINE_BOX;
			}else if("LEFT".equalsIgnoreCase(p)){
				r |= DisplayObject.OUTLINE_LEFT;
			}else if("RIGHT".equalsIgnoreCase(p)){
				r |= DisplayObject.OUTLINE_RIGHT;
			}else if("OVER".equalsIgnoreCase(p)){
				r |= DisplayObject.OUTLINE_OVER;
			}else if("UNDER".equalsIgnoreCase(p)){
				r |= DisplayObject.OUTLINE_UNDER;
			}
		}
		return r;
	}

	/**
	 * Returns the last list entry that is not ACTIVATE, in any letter case: "(P1,ACTIVATE)" gives
	 * "P1", and a lone "ACTIVATE" gives null.
	 */
	protected String getPARTN(String p){
		if(p == null) return null;
		Iterator<String> it = getParams(p);
		if(it == null) return null;
		String r = null;
		while(it.hasNext()){
			p = it.next();
			if(!"ACTIVATE".equalsIgnoreCase(p)){
				r = p;
			}
		}
		return r;
	}

	/**
	 * The parsed list is used only for the null check; the result is the raw operand with its
	 * first and last characters cut off, so "(ABC)" or "'ABC'" gives "ABC". A one-character
	 * operand makes substring(1,0) throw StringIndexOutOfBoundsException.
	 */
	protected String getFmask(String p){
		if(p == null) return null;
		List<String> v = getParamsAsList(p);
		if(v == null) return null;
		return p.substring(1,p.length()-1);
	}

	/**
	 * Same trimming as getFmask: the first and last characters of the operand are dropped.
	 */
	protected String getNmask(String p){
		if(p == null) return null;
		List<String> v = getParamsAsList(p);
		if(v == null) return null;
		return p.substring(1,p.length()-1);
	}

	/**
	 * Same trimming as getFmask: the first and last characters of the operand are dropped.
	 */
	protected String getEvent(String p){
		if(p == null) return null;
		List<String> v = getParamsAsList(p);
		if(v == null) return null;
		return p.substring(1,p.length()-1);
	}

	/**
	 * Returns any non-null operand unchanged, parentheses included.
	 */
	protected String getHtmlInput(String p){
		if(p == null) return null;
		List<String> v = getParamsAsList(p);
		if(v == null) return null;
		return p;
	}

	/**
	 * Needs exactly two list entries, otherwise null: "(5,10)" gives [5,10], while a bare "5" or
	 * "(1,2,3)" gives null. A non-numeric entry becomes 0 through getInteger.
	 */
	protected int[] getPOS(String p){
		if(p == null) return null;
		List<String> v = getParamsAsList(p);
		if(v == null) return null;
		int l = v.size();
		if(l != 2) return null;
		int[] ia = new int[2];
		ia[0] = getInteger(v.get(0),0);
		ia[1] = getInteger(v.get(1),0);
		return ia;
	}

	/**
	 * BASE gives PS_BASE (-1). Other text is hex-decoded if it is written as X'..', and the code
	 * of its first character, masked to 0..255, is returned: "X'C1'" gives 0xC1 (193) and a plain
	 * "A" gives 65.
	 */
	protected int getPS(String p){
		if(p == null) return 0;
		int r = 0;
		if("BASE".equalsIgnoreCase(p)){
			r = DisplayObject.PS_BASE;
		}else{
			p = convertFromHexIfNecessary(p);
			if(p != null){
				if(p.length() > 0){
					r = p.charAt(0) & 0xFF;
				}
			}
		}
		return r;
	}

	/**
	 * Same two-entry rule as getPOS: exactly two numbers in parentheses, otherwise null.
	 */
	protected int[] getSIZE(String p){
		if(p == null) return null;
		List<String> v = getParamsAsList(p);
		if(v == null) return null;
		int l = v.size();
		if(l != 2) return null;
		int[] ia = new int[2];
		ia[0] = getInteger(v.get(0),0);
		ia[1] = getInteger(v.get(1),0);
		return ia;
	}

	/**
	 * Several spellings share one code, for example INTLU, 3767, 3770I and SCS all give
	 * TERM_INTLU. Unrecognised text returns 0, the same as TERM_3270.
	 */
	protected int getTERM(String p){
		if(p == null) return 0;
		int r = 0;
		if("3270".equalsIgnoreCase(p)){
			r = DisplayObject.TERM_3270;
		}else if("CRLP".equalsIgnoreCase(p)){
			r = DisplayObject.TERM_CRLP;
		}else if("TAPE".equalsIgnoreCase(p)){
			r = DisplayObject.TERM_TAPE;
		}else if("DISK".equalsIgnoreCase(p)){
			r = DisplayObject.TERM_DISK;
		}else if("TWX".equalsIgnoreCase(p)){
			r = DisplayObject.TERM_TWX;
		}else if("1050".equalsIgnoreCase(p)){
			r = DisplayObject.TERM_1050;
		}else if("2740".equalsIgnoreCase(p)){
			r = DisplayObject.TERM_2740;
		}else if("2741".equalsIgnoreCase(p)){
			r = DisplayObject.TERM_2741;
		}else if("2770".equalsIgnoreCase(p)){
			r = DisplayObject.TERM_2770;
		}else if("2780".equalsIgnoreCase(p)){
			r = DisplayObject.TERM_2780;
		}else if("3780".equalsIgnoreCase(p)){
			r = DisplayObject.TERM_3780;
		}else if("3270-1".equalsIgnoreCase(p)){
			r = DisplayObject.TERM_3270_1;
		}else if("3270-2".equalsIgnoreCase(p)){
			r = DisplayObject.TERM_3270_2;
		}else if("INTLU".equalsIgnoreCase(p)){
			r = DisplayObject.TERM_INTLU;
		}else if("3767".equalsIgnoreCase(p)){
			r = DisplayObject.TERM_INTLU;
		}else if("3770I".equalsIgnoreCase(p)){
			r = DisplayObject.TERM_INTLU;
		}else if("SCS".equalsIgnoreCase(p)){
			r = DisplayObject.TERM_INTLU;
		}else if("INTLU/3767/3770I/SCS".equalsIgnoreCase(p)){
			r = DisplayObject.TERM_INTLU;
		}else if("2980".equalsIgnoreCase(p)){
			r = DisplayObject.TERM_2980;
		}else if("2980-4".equalsIgnoreCase(p)){
			r = DisplayObject.TERM_2980_4;
		}else if("3601".equalsIgnoreCase(p)){
			r = DisplayObject.TERM_3601;
		}else if("3653".equalsIgnoreCase(p)){
			r = DisplayObject.TERM_3653;
		}else if("3650UP".equalsIgnoreCase(p)){
			r = DisplayObject.TERM_3650UP;
		}else if("3650".equalsIgnoreCase(p)){
			r = DisplayObject.TERM_3650_3270;
		}else if("3650/3270".equalsIgnoreCase(p)){
			r = DisplayObject.TERM_3650_3270;
		}else if("BCHLU".equalsIgnoreCase(p)){
			r = DisplayObject.TERM_BCHLU_3770B;
		}else if("3770B".equalsIgnoreCase(p)){
			r = DisplayObject.TERM_BCHLU_3770B;
		}else if("BCHLU/3770B".equalsIgnoreCase(p)){
			r = DisplayObject.TERM_BCHLU_3770B;
		}else if("ALL".equalsIgnoreCase(p)){
			r = DisplayObject.TERM_ALL;
		}
		return r;
	}

	/**
	 * Unrecognised text returns 0, which matches none of the TYPE_ constants (1 to 3).
	 */
	protected int getTYPE(String p){
		if(p == null) return 0;
		int r = 0;
		if("DSECT".equalsIgnoreCase(p)){
			r = DisplayObject.TYPE_DSECT;
		}else if("MAP".equalsIgnoreCase(p)){
			r = DisplayObject.TYPE_MAP;
		}else if("FINAL".equalsIgnoreCase(p)){
			r = DisplayObject.TYPE_FINAL;
		}
		return r;
	}

	/**
	 * Every keyword is ORed in, so (MUSTENTER,MUSTFILL) gives 0x06.
	 */
	protected int getVALIDN(String p){
		// A null operand returns 0; keywords not listed below are ignored, and the order of
		// keywords does not change the result.
		if(p == null) return 0;
		int r = 0;
		Iterator<String> it = getParams(p);
		if(it == null) return 0;
		while(it.hasNext()){
			p = it.next();
			if("MUSTFILL".equalsIgnoreCase(p)){
				r |= DisplayObject.VALIDN_MUSTFILL;
			}else if("MUSTENTER".equalsIgnoreCase(p)){
				r |= DisplayObject.VALIDN_MUSTENTER;
			}else if("TRIGGER".equalsIgnoreCase(p)){
				r |= DisplayObject.VALIDN_TRIGGER;
			}else if("USEREXIT".equalsIgnoreCase(p)){
				r |= DisplayObject.VALIDN_USEREXIT;
			}
		}
		return r;
	}


}
