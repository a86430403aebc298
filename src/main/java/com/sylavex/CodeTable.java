/*
 * Declares private static int fields, each initialised to the number in its own name, with blank
 * lines splitting them into groups. The class declares no methods or constructor, so Java supplies
 * a public no-argument constructor, and instances carry no state. Because the fields are private,
 * only code inside CodeTable can reach them by name.
 */
package com.sylavex;

public final class CodeTable {

      /**
       * These are static but not final, so none of them is a compile-time constant: they can't
       * serve as switch case labels, and code in this class can reassign them. Each name repeats
       * its value, so an edit to one needs the matching edit to the other. This group runs from
       * 144 to 157, with 150 absent.
       */
      private static int Code144 = 144;
      private static int Code145 = 145;
      private static int Code146 = 146;
      private static int Code147 = 147;
      private static int Code148 = 148;
      private static int Code149 = 149;
      private static int Code151 = 151;
      private static int Code152 = 152;
      private static int Code153 = 153;
      private static int Code154 = 154;
      private static int Code155 = 155;
      private static int Code156 = 156;
      private static int Code157 = 157;


      /**
       * Starts at 165 and then runs from 24352 to 24404, unevenly spaced.
       */
      private static int Code165 = 165;
      private static int Code24352 = 24352;
      private static int Code24356 = 24356;
      private static int Code24357 = 24357;
      private static int Code24360 = 24360;
      private static int Code24362 = 24362;
      private static int Code24365 = 24365;
      private static int Code24368 = 24368;
      private static int Code24372 = 24372;
      private static int Code24374 = 24374;
      private static int Code24400 = 24400;
      private static int Code24403 = 24403;
      private static int Code24404 = 24404;


      /**
       * Listed in declaration order, not numeric order: Code24405 to Code24407 sit between
       * Code40764 and Code40705, and small values such as Code80 and Code119 sit among the 40000s.
       * Static initialisers run in textual order, but no field here reads another, so reordering
       * the lines changes no value.
       */
      private static int Code66 = 66;
      private static int Code40730 = 40730;
      private static int Code40731 = 40731;
      private static int Code40732 = 40732;
      private static int Code40733 = 40733;
      private static int Code40734 = 40734;
      private static int Code40735 = 40735;
      private static int Code40736 = 40736;
      private static int Code40737 = 40737;
      private static int Code40738 = 40738;
      private static int Code40739 = 40739;
      private static int Code40742 = 40742;
      private static int Code40743 = 40743;
      private static int Code40749 = 40749;
      private static int Code40750 = 40750;
      private static int Code40751 = 40751;
      private static int Code40754 = 40754;
      private static int Code40755 = 40755;
      private static int Code40756 = 40756;
      private static int Code40757 = 40757;
      private static int Code40758 = 40758;
      private static int Code40759 = 40759;
      private static int Code40760 = 40760;
      private static int Code40761 = 40761;
      private static int Code40762 = 40762;
      private static int Code40763 = 40763;
      private static int Code40764 = 40764;
      private static int Code24405 = 24405;
      private static int Code24406 = 24406;
      private static int Code24407 = 24407;
      private static int Code40705 = 40705;
      private static int Code40706 = 40706;
      private static int Code40707 = 40707;
      private static int Code40708 = 40708;
      private static int Code40709 = 40709;
      private static int Code40710 = 40710;
      private static int Code40711 = 40711;
      private static int Code40712 = 40712;
      private static int Code40713 = 40713;
      private static int Code40714 = 40714;
      private static int Code40715 = 40715;
      private static int Code40717 = 40717;
      private static int Code40718 = 40718;
      private static int Code40719 = 40719;
      private static int Code40720 = 40720;
      private static int Code40721 = 40721;
      private static int Code40722 = 40722;
      private static int Code40723 = 40723;
      private static int Code40724 = 40724;
      private static int Code40725 = 40725;
      private static int Code40726 = 40726;
      private static int Code40727 = 40727;
      private static int Code40728 = 40728;
      /**
       * Code79 breaks the run of 40000s; the next run picks up at 40765 rather than 40729.
       */
      private static int Code79 = 79;
      private static int Code40765 = 40765;
      private static int Code40768 = 40768;
      private static int Code40769 = 40769;
      private static int Code40770 = 40770;
      private static int Code40771 = 40771;
      private static int Code40772 = 40772;
      private static int Code40773 = 40773;
      private static int Code40774 = 40774;
      private static int Code40775 = 40775;
      private static int Code40776 = 40776;
      private static int Code40777 = 40777;
      private static int Code40778 = 40778;
      private static int Code40779 = 40779;
      private static int Code40780 = 40780;
      private static int Code40781 = 40781;
      private static int Code40782 = 40782;
      private static int Code40783 = 40783;
      private static int Code40811 = 40811;
      /**
       * 48908 is the largest value in the class; every value here fits an int with ample room.
       */
      private static int Code48908 = 48908;
      private static int Code40787 = 40787;
      private static int Code80 = 80;
      private static int Code87 = 87;
      private static int Code90 = 90;
      private static int Code97 = 97;
      private static int Code111 = 111;
      private static int Code112 = 112;
      private static int Code113 = 113;
      private static int Code114 = 114;
      private static int Code115 = 115;
      private static int Code119 = 119;

      /**
       * Last group: 128 to 143, with 133 and 139 absent.
       */
      private static int Code128 = 128;
      private static int Code129 = 129;
      private static int Code130 = 130;
      private static int Code131 = 131;
      private static int Code132 = 132;
      private static int Code134 = 134;
      private static int Code135 = 135;
      private static int Code136 = 136;
      private static int Code137 = 137;
      private static int Code138 = 138;
      private static int Code140 = 140;
      private static int Code141 = 141;
      private static int Code142 = 142;
      private static int Code143 = 143;


   }
