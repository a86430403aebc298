/*
 * Builds and parses a flat text message of fields written as "[NAME]value", one after another in
 * the public message string. setField checks and escapes the value and appends the pair; getField
 * finds the Nth "[NAME]" header, reads up to the next '[' and unescapes through unescapeValue;
 * getFieldNameAt returns the Nth header's name. Because values never hold a raw bracket, every '['
 * in message opens a name. Example: setField("A", "x[1]") then setField("B", "a/b") give
 * "[A]x/{1/}[B]a//b".
 */
package com.sylavex;

import com.sylavex.common.nepsa.utils.SylavexLogger;

import java.io.UnsupportedEncodingException;

public final class NepMessage
{
    private static final int MAX_FIELD_NAME_LENGTH = 32;
    /**
     * Raw value limit of 1024 * 8192 = 8,388,608 chars, checked before escaping, so the escaped
     * text can reach twice that.
     */
    private static final int MAX_FIELD_VALUE_LENGTH = (1024 * 8192);

    private static final char FIELD_START_SEP = '[';
    private static final String FIELD_START_STR = "[";
    private static final char FIELD_END_SEP = ']';
    private static final String FIELD_END_STR = "]";

    /**
     * Escapes are two chars: "//" stands for '/', "/{" for '[' and "/}" for ']'.
     */
    private static final char ESCAPE_SEP = '/';
    private static final String ESCAPE_STR = "/";
    private static final char ESCAPE_OPEN_SEP = '{';
    private static final char ESCAPE_CLOSE_SEP = '}';
    private static final String ESCAPE_ESCAPE = ESCAPE_STR + ESCAPE_STR;
    private static final String ESCAPE_OPEN = ESCAPE_STR + ESCAPE_OPEN_SEP;
    private static final String ESCAPE_CLOSE = ESCAPE_STR + ESCAPE_CLOSE_SEP;



    public String message = "";


    /**
     * Undoes setField's escaping in place on a byte copy. ISO-8859-1 gives one byte per char, so
     * srcLen matches the array; s reads and d writes, and on '/' the slash is dropped and the next
     * byte is kept, turned into '[' or ']' if it is '{' or '}'. Example: "a//b/{c" gives "a/b[c"
     * with d = 5. pbUTF8 then decodes those bytes as UTF-8, so chars that each hold one byte of
     * UTF-8 text come back as the real characters.
     */
    private static String unescapeValue(final String zValue, boolean pbUTF8)
    {
        byte[] pscValue;
        int srcLen = zValue.length();
        try {
            pscValue = zValue.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            pscValue = zValue.getBytes();
        }

        int s = 0, d = 0;
        while (s < srcLen) {

            if (pscValue[s] == (byte)ESCAPE_SEP) {
                s++;
                if (pscValue[s] == (byte)ESCAPE_OPEN_SEP)
                    pscValue[s] = (byte)FIELD_START_SEP;
                else if (pscValue[s] == (byte)ESCAPE_CLOSE_SEP)
                    pscValue[s] = (byte)FIELD_END_SEP;

            }
            if (s != d)
                pscValue[d] = pscValue[s];
            s++;
            d++;
        }

        String zRet;
        try {
            zRet = pbUTF8 ? new String(pscValue, 0, d, "UTF-8") : new String(pscValue, 0, d, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            zRet = new String(pscValue, 0, d);
        }

        return zRet;
    }

    // methods
    //-----------------------------------------------------------------------------------------------------------------------------------

    // ajoute un champ à la fin du message
    public final int setField(final String pzFieldName, final String pzValue){

        // Returns 1 when the pair was appended and -1 when the name or value was refused; each
        // refusal is logged and leaves message as it was.
        int iRetour = -1;
        String zEscapedValue;

        String zFieldName;

        // The name must be non-null, at most 32 chars and free of '[' and ']', because brackets
        // mark where the name starts and ends in message.
        if (pzFieldName == null)
            SylavexLogger.sylavexLogger.severe("NepMessage::clear() setNepField field == null");

        else if (pzFieldName.length() > MAX_FIELD_NAME_LENGTH)
            SylavexLogger.sylavexLogger.severe("NepMessage::clear() strlen(field) > MAX_FIELD_NAME_SIZE");

        else if (pzFieldName.contains(FIELD_START_STR))
            SylavexLogger.sylavexLogger.severe("NepMessage::clear() strchr(field, FIELD_START_SEP) != null");

        else if (pzFieldName.contains(FIELD_END_STR))
            SylavexLogger.sylavexLogger.severe("NepMessage::clear() strchr(field, FIELD_END_SEP) != null");

        else
        {
            zFieldName = FIELD_START_STR + pzFieldName + FIELD_END_STR;

            if (pzValue == null)
                SylavexLogger.sylavexLogger.severe("NepMessage::clear() setNepField value == null for " + pzFieldName);
            else if (pzValue.length() > MAX_FIELD_VALUE_LENGTH)
                SylavexLogger.sylavexLogger.severe("NepMessage::clear() strlen(value) > MAX_FIELD_VALUE_SIZE");
            else
            {
                zEscapedValue = pzValue;

                // On échappe les chaines "/", "[" et "]"

                // Remplacement de / par //
                String regex1 = "/";
                String newChar1 = "//";
                // '/' is doubled first; doing it after the bracket steps would double the slashes
                // they add, turning "[" into "//{".
                zEscapedValue = zEscapedValue.replace(regex1, newChar1);

                // Remplacement de [ par /{
                regex1 = "[";
                newChar1 = "/{";
                zEscapedValue = zEscapedValue.replace(regex1, newChar1);

                // Remplacement de ] par /}
                regex1 = "]";
                newChar1 = "/}";
                zEscapedValue = zEscapedValue.replace(regex1, newChar1);

                // On écrit dans le message sylavex

                message += zFieldName;

                message += zEscapedValue;

                iRetour = 1;
            }
        }

        return iRetour;
    }

    // Retourne le nom du champ à la position donnée
    public final String getFieldNameAt (final int piOccurrence){
        // piOccurrence is zero-based: the loop leaves iStartIndex just past the (piOccurrence +
        // 1)th '[' and returns null when there are fewer; the name runs to the next ']'. Example:
        // "[A]1[B]2" with 1 gives "B".
        int iStartIndex = 0;
        int iEndIndex = 0;
        String zField = null;

        for (int idx = 0 ; idx <= piOccurrence; idx++)
        {
            iStartIndex = message.indexOf(FIELD_START_STR, iStartIndex);
            if (iStartIndex < 0)
                return zField;
            iStartIndex++;
        }
        iEndIndex = message.indexOf(FIELD_END_STR, iStartIndex);
        if (iEndIndex >= 0)
            zField = message.substring(iStartIndex, iEndIndex);
        return zField;
    }

    // Retourne la valeur du champ donné
    public final String getField (final String pzField){

        return getField(pzField, 0);
    }

    // Retourne la valeur du champ donné
    public final String getField (final String pzField, int piOccurrence){

        String zField;
        String zStr;
        String zValue = null;
        boolean bEscape = false;

        // Same name rules as setField, but a bad name returns null without logging.
        if (pzField == null)
            return zValue;

        int iLen = pzField.length();
        if (iLen > MAX_FIELD_NAME_LENGTH)
            return zValue;
        if (pzField.contains(FIELD_START_STR) || pzField.contains(FIELD_END_STR))
            return zValue;

        zField = FIELD_START_STR + pzField + FIELD_END_STR;

        int iStartIndex = 0;
        // Each pass searches from just after the previous header, so piOccurrence 1 reads the
        // second "[NAME]"; too few matches return null.
        for (int idx = 0; idx <= piOccurrence; idx++)
        {
            iStartIndex = message.indexOf(zField, iStartIndex);
            if (iStartIndex < 0)
                return zValue;
            else
                iStartIndex += zField.length();
        }

        // The value ends at the next '[' or at the end of message, with iLen reused as that end.
        // Example: "[A]x/{1/}[B]a//b" with "A" gives the raw "x/{1/}", unescaped to "x[1]".
        iLen = message.indexOf(FIELD_START_STR,  iStartIndex);
        if (iLen < 0)
            zStr = message.substring(iStartIndex);
        else
            zStr = message.substring(iStartIndex, iLen);

        // Les champs texte sont décodés en UTF-8, les autres en ISO-8859-1
        switch (pzField){
            // These five names get UTF-8 decoding in unescapeValue; any other field is decoded as
            // ISO-8859-1.
            case "HOLDER_TICKET":
            case "MERCHANT_TICKET":
            case "SMS_TICKET":
            case "MERCHANT_LABEL":
            case "TEXT":
                bEscape = true;
                break;
            default:
                bEscape = false;
                break;
        }

        zValue = unescapeValue(zStr, bEscape);

        return zValue;
    }

    // Constructor
    //-----------------------------------------------------------------------------------------------------------------------------------

    public NepMessage(){
        super();
    }


}
