// Stand-in for the PAX device SDK: the receipt printer.
package com.pax.dal;

import android.graphics.Bitmap;

import com.pax.dal.entity.EFontTypeAscii;
import com.pax.dal.entity.EFontTypeExtCode;
import com.pax.dal.exceptions.PrinterDevException;

public interface IPrinter {
    void init() throws PrinterDevException;
    void printBitmap(Bitmap bitmap) throws PrinterDevException;
    void fontSet(EFontTypeAscii asciiFontType, EFontTypeExtCode cFontType) throws PrinterDevException;
    void spaceSet(byte wordSpace, byte lineSpace) throws PrinterDevException;
    int start() throws PrinterDevException;
    void step(int pixel) throws PrinterDevException;
    void printStr(String str, String charset) throws PrinterDevException;
    void invert(boolean isInvert) throws PrinterDevException;
    void doubleHeight(boolean isAscDouble, boolean isLocalDouble) throws PrinterDevException;
    void doubleWidth(boolean isAscDouble, boolean isLocalDouble) throws PrinterDevException;
    int getDotLine() throws PrinterDevException;
    void leftIndent(int indent) throws PrinterDevException;
    void setGray(int level) throws PrinterDevException;
    int getStatus() throws PrinterDevException;
}
