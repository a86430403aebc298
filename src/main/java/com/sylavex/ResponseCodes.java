/*
 * Defines numeric response codes as static int fields, each named after its own value, and also
 * serves as a small holder of four public strings: label, text, value and unit. The codes fall
 * into several ranges, from two- and three-digit values up to five-digit ones around 24352, 40705
 * and 48908. Instances hold none of the codes; the static fields are shared by the whole class.
 */
package com.sylavex;

public class ResponseCodes
{
	/**
	 * Every code field is private static and not final, so only this class can read or change it;
	 * the name always matches the number, for example code40725 holds 40725.
	 */
	private static int code140 = 140;
	private static int code141 = 141;
	private static int code142 = 142;
	private static int code143 = 143;
	private static int code144 = 144;
	private static int code145 = 145;
	private static int code146 = 146;
	private static int code147 = 147;
	private static int code148 = 148;
	private static int code149 = 149;
	private static int code151 = 151;
	private static int code152 = 152;
	private static int code153 = 153;
	private static int code154 = 154;
	private static int code155 = 155;
	private static int code156 = 156;
	private static int code157 = 157;
	private static int code165 = 165;

	private static int code24352 = 24352;
	private static int code24356 = 24356;
	private static int code24357 = 24357;	
	private static int code24360 = 24360;
	private static int code24362 = 24362;
	private static int code24365 = 24365;
	private static int code24368 = 24368;
	private static int code24372 = 24372;

	private static int code40725 = 40725;
	private static int code40726 = 40726;
	private static int code40727 = 40727;
	private static int code40728 = 40728;
	private static int code40730 = 40730;
	private static int code40731 = 40731;
	private static int code40732 = 40732;
	private static int code40733 = 40733;
	private static int code40734 = 40734;
	private static int code40735 = 40735;
	private static int code40736 = 40736;
	private static int code40737 = 40737;
	private static int code40738 = 40738;
	private static int code40739 = 40739;
	private static int code40742 = 40742;
	private static int code40743 = 40743;
	private static int code40749 = 40749;
	private static int code40750 = 40750;
	private static int code40751 = 40751;
	private static int code40754 = 40754;
	private static int code40755 = 40755;
	private static int code40756 = 40756;
	private static int code40757 = 40757;
	private static int code40758 = 40758;
	private static int code40759 = 40759;
	private static int code40760 = 40760;
	/**
	 * The groups are not in numeric order: code24374 sits after the 40760 block and code40787
	 * after code48908, so look a value up by name rather than by its position in the file.
	 */
	private static int code24374 = 24374;

	private static int code24400 = 24400;
	private static int code24403 = 24403;
	private static int code24404 = 24404;
	private static int code24405 = 24405;
	private static int code24406 = 24406;
	private static int code24407 = 24407;

	private static int code40705 = 40705;
	private static int code40706 = 40706;
	private static int code40707 = 40707;
	private static int code40708 = 40708;
	private static int code40709 = 40709;
	private static int code40710 = 40710;
	private static int code40711 = 40711;
	private static int code40712 = 40712;
	private static int code40713 = 40713;
	private static int code40714 = 40714;
	private static int code40715 = 40715;
	private static int code40717 = 40717;
	private static int code40718 = 40718;
	private static int code40719 = 40719;
	private static int code40720 = 40720;
	private static int code40721 = 40721;
	private static int code40722 = 40722;
	private static int code40723 = 40723;
	private static int code40724 = 40724;

	private static int code40761 = 40761;
	private static int code40762 = 40762;
	private static int code40763 = 40763;
	private static int code40764 = 40764;
	private static int code40765 = 40765;
	private static int code40768 = 40768;
	private static int code40769 = 40769;
	private static int code40770 = 40770;
	private static int code40771 = 40771;
	private static int code40772 = 40772;
	private static int code40773 = 40773;
	private static int code40774 = 40774;
	private static int code40775 = 40775;
	private static int code40776 = 40776;
	private static int code40777 = 40777;
	private static int code40778 = 40778;
	private static int code40779 = 40779;
	private static int code40780 = 40780;
	private static int code40781 = 40781;
	private static int code40782 = 40782;
	private static int code40783 = 40783;
	
	private static int code40811 = 40811;
	
	private static int code48908 = 48908;

	private static int code40787 = 40787;

	/**
	 * The smallest codes, 66 to 138, come last, after all the larger ranges.
	 */
	private static int code66 = 66;
	private static int code79 = 79;
	private static int code80 = 80;
	private static int code87 = 87;	
	private static int code90 = 90;
	private static int code97 = 97;
	private static int code111 = 111;
	private static int code112 = 112;
	private static int code113 = 113;
	private static int code114 = 114;
	private static int code115 = 115;
	private static int code119 = 119;
	private static int code128 = 128;
	private static int code129 = 129;
	private static int code130 = 130;
	private static int code131 = 131;
	private static int code132 = 132;
	private static int code134 = 134;
	private static int code135 = 135;
	private static int code136 = 136;
	private static int code137 = 137;
	private static int code138 = 138;

	/**
	 * The four public fields start out null and are set only by the four-argument constructor or
	 * by direct assignment from outside.
	 */
	public String text;

	public String value;

	public String label;

	public String unit;
	
	/**
	 * Leaves text, value, label and unit all null.
	 */
	public ResponseCodes(){

	}

	/**
	 * Parameters come in the order label, text, value, unit, which is not the order the fields are
	 * declared in; since all four are Strings, swapping two arguments still compiles and stores
	 * each in the wrong field. When the constructor returns, each field holds its same-named
	 * argument.
	 */
	public ResponseCodes(String label, String text, String value, String unit){
		this.text = text;
		this.value = null;
		this.unit = null;
		this.label = label;
		this.value = value;
		this.unit = unit;
	}
}
