package com.sylavex.common.nepsa.xml.simplexml.xpde;

/**
 * How the card or payment data was entered; the value sent (MeanOfPayment.entryMode) is the name.
 */
public enum EntryModeEnumeration {
    ENTRY_MODE_MANUAL, ENTRY_MODE_FILE, ENTRY_MODE_KEYED, ENTRY_MODE_SCANNED, ENTRY_MODE_MAGSTRIPE,
    ENTRY_MODE_MAGSTRIPE_FALLBACK, ENTRY_MODE_ICC, ENTRY_MODE_SYNC_ICC, ENTRY_MODE_TAPPED,
    ENTRY_MODE_EMV_CONTACTLESS, ENTRY_MODE_MOBILE, ENTRY_MODE_RFID, ENTRY_MODE_NFC
}
