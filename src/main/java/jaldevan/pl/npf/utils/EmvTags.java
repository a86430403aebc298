/*
 * Holds named long constants and nothing else: the class has no methods and no state, so callers
 * read each value statically. The first group holds small plain numbers named for transaction
 * outcomes and errors. Most of the rest are EMV tag bytes packed big-endian into the low end of a
 * long, one, two or three bytes wide. The last two values hold a PSE reselect choice. Some values
 * are shared by more than one name, so a value alone does not always identify its constant.
 */
package jaldevan.pl.npf.utils;

/**
 * Each field is a public static final primitive, so each is a compile-time constant that javac
 * copies into every class that reads it; after a value changes, those classes must be recompiled
 * or they keep the old number. Java does not accept a long as a switch selector, so these values
 * work with == tests or as Long map keys, and a boxed Long key never equals an Integer holding the
 * same number.
 */
public class EmvTags {

    /**
     * None of the codes in this group, from 0 up to 0x0102, equals any tag value further down,
     * where the smallest single-byte tag is 0x4F and the smallest two-byte one is 0x5F20. Values 0
     * and 1 do equal PSE_NORESELECT and PSE_RESELECT at the end of the class.
     */
    public static final long TAG_PROCESS_COMPLETED = 0;
    public static final long TAG_TRANSACTION_ACCEPTED = 1;
    public static final long TAG_TRANSACTION_DECLINED = 2;
    public static final long TAG_AUTHORISATION_REQUEST = 3;
    public static final long TAG_REFERRAL_REQUEST = 4;
    public static final long TAG_VISA_EASY_ENTRY_CARD = 5;
    public static final long TAG_CDA_FAILED = 6;
    public static final long TAG_SUSPEND_ENGINE = 7;
    /**
     * Numbering resumes at 16 and runs to 28, so an array indexed by these codes would have
     * unnamed slots from 8 to 15.
     */
    public static final long TAG_TRANSACTION_CANCELLED = 16;
    public static final long TAG_PROCESSING_ERROR = 17;
    public static final long TAG_CARD_ERROR = 18;
    public static final long TAG_NOT_ACCEPTED = 19;
    public static final long TAG_ICC_DATA_FORMAT_ERROR = 20;
    public static final long TAG_MISSING_MANDATORY_ICC_DATA = 21;
    public static final long TAG_ICC_REDUNDANT_DATA = 22;
    public static final long TAG_CARD_BLOCKED = 23;
    public static final long TAG_COND_OF_USE_NOT_SATISFIED = 24;
    /**
     * Listed before TAG_MISSING_MANDATORY_TERM_DATA although its value, 26, is one higher; source
     * order has no effect, only the values matter when comparing.
     */
    public static final long TAG_INTERNAL_ERROR = 26;
    public static final long TAG_MISSING_MANDATORY_TERM_DATA = 25;
    public static final long TAG_REMOVED_CARD = 27;
    public static final long TAG_SERVICE_NOT_ALLOWED = 28;
    /**
     * 0x0101 is 257 and 0x0102 is 258, the only codes here wider than one byte; narrowing them to
     * a byte gives (byte)257 = 1 and (byte)258 = 2, which collide with TAG_TRANSACTION_ACCEPTED
     * and TAG_TRANSACTION_DECLINED.
     */
    public static final long TAG_NOT_ENOUGH_MEMORY = 0x0101;
    public static final long TAG_WRONG_DEL_INPUT_PARAMETER = 0x0102;

    /**
     * Tag values start here. 0x9F818A is the three bytes 9F 81 8A packed big-endian. Its first
     * byte, 9F, has its low five bits all set (0x1F), which in BER-TLV means more tag bytes follow
     * the first.
     */
    public static final long TAG_ICC_DATA = 0x9F818A;
    public static final long TAG_PIN_EXT_FLAG = 0x9F8186;
    public static final long TAG_PIN_EXT_ENCIPHER = 0x9F8187;
    public static final long TAG_ICC_PIN_DATA = 0x9F818B;

    /**
     * 0x6F is 0110 1111. Its 0x20 bit is set, which BER-TLV reads as a constructed object whose
     * value is itself a list of TLV items. The same bit is set in 0x70, 0x73 and 0xA5.
     */
    public static final long TAG_FCI_TEMPLATE = 0x6F;
    public static final long TAG_AEF_DATA_TEMPLATE = 0x70;
    /**
     * 0xBF0C has a first byte BF with both the 0x20 bit and the low five bits set, so it is
     * constructed and continues. Its second byte, 0C, has its top bit clear, so the tag ends at
     * two bytes.
     */
    public static final long TAG_FCI_ISSUER_DISCRET_DATA = 0xBF0C;
    public static final long TAG_FCI_ISSUER_PROPRIET_TEMPLATE = 0xA5;
    public static final long TAG_DIRECTORY_DISCRET_TEMPLATE = 0x73;
    public static final long TAG_APDU_CMD = 0x9F8197;
    public static final long TAG_APDU_RESPONSE = 0x9F8198;
    public static final long TAG_BEGIN_TIMER = 0x9F8199;
    public static final long TAG_END_TIMER = 0x9F819A;
    /**
     * 0x9D is 1001 1101. Its low five bits are 11101, not all ones, so the tag ends at one byte,
     * and its 0x20 bit is clear, which marks a primitive value. 0x95 below (1001 0101) works the
     * same way.
     */
    public static final long TAG_DIRECTORY_DEF_FILE_NAME = 0x9D;
    public static final long TAG_TVR = 0x95;
    /**
     * TAG_RINT_FORMAT1 and TAG_RGPO_FORMAT1 both equal 0x80, and the two FORMAT2 names below both
     * equal 0x77. A tag read from data therefore cannot show which name of a pair it matches, and
     * a map keyed by value keeps one entry per pair. 0x80 has the 0x20 bit clear and 0x77 has it
     * set, so the first pair is primitive and the second constructed.
     */
    public static final long TAG_RINT_FORMAT1 = 0x80;
    public static final long TAG_RGPO_FORMAT1 = 0x80;
    public static final long TAG_RINT_FORMAT2 = 0x77;
    public static final long TAG_RGPO_FORMAT2 = 0x77;
    public static final long TAG_TDOL = 0x97;
    public static final long TAG_TSI = 0x9B;
    public static final long TAG_SIGNED_STATIC_APPLI_DATA = 0x93;
    public static final long TAG_ISSUER_PUBLIC_KEY_CERT = 0x90;
    public static final long TAG_ISSUER_PUBLIC_KEY_REM = 0x92;
    public static final long TAG_ISSUER_AUTH_DATA = 0x91;
    public static final long TAG_CERT_AUTH_PUB_KEY_INDEX_ICC = 0x8F;
    public static final long TAG_CDOL1 = 0x8C;
    public static final long TAG_CDOL2 = 0x8D;
    public static final long TAG_CVM_LIST = 0x8E;
    public static final long TAG_AFL = 0x94;
    public static final long TAG_AID_ICC = 0x4F;
    public static final long TAG_COMMAND_TEMPLATE = 0x83;
    public static final long TAG_DF_NAME = 0x84;
    public static final long TAG_APPLICATION_LABEL = 0x50;
    public static final long TAG_SFI = 0x88;
    public static final long TAG_COMMAND_TO_PERFORM = 0x52;
    public static final long TAG_ISSUER_SCRIPT_COMMAND = 0x86;
    /**
     * 0x71 and 0x72 differ only in the lowest bit. Both carry the 0x20 bit, so either one is
     * parsed as a constructed template holding nested TLV items.
     */
    public static final long TAG_ISSUER_SCRIPT_TEMPLATE_1 = 0x71;
    public static final long TAG_ISSUER_SCRIPT_TEMPLATE_2 = 0x72;
    public static final long TAG_APPLI_PRIOR_IND = 0x87;
    /**
     * 0x9F8134 packs 9F 81 34. The three-byte values in this class all begin 9F 81, and the
     * largest, 0x9F81CD, is 10453453. So every constant here also fits in a positive int without
     * loss.
     */
    public static final long TAG_PIN_CODE = 0x9F8134;
    public static final long TAG_PIN_ERROR = 0x9F8138;
    public static final long TAG_REMAINING_PIN = 0x9F8135;
    public static final long TAG_SIGNATURE = 0x9F8136;
    public static final long TAG_ISSUER_SCRIPT_RESULT_LIST_LEN = 0x9F8137;
    public static final long TAG_MODE = 0x9F813C;
    public static final long TAG_EXTERNAL_FUNCTION = 0x9F8180;
    public static final long TAG_ODA_TYPE = 0x9F8181;
    public static final long TAG_ODA_RESULT = 0x9F8182;
    public static final long TAG_INPUT_AUTH_DATA = 0x9F8183;
    public static final long TAG_ERROR_SFI_AUTH = 0x9F8185;
    public static final long TAG_ICC_PIN_ENCIPH_PUB_KEY_CERT = 0x9F2D;
    public static final long TAG_ICC_PIN_ENCIPH_PUB_KEY_EXP = 0x9F2E;
    public static final long TAG_ICC_PIN_ENCIPH_PUB_KEY_REM = 0x9F2F;
    /**
     * 0x9F11 packs 9F 11. The second byte, 0x11, has its top bit clear, so under BER-TLV the tag
     * is complete at two bytes, unlike the 9F 81 values around it, which run to three.
     */
    public static final long TAG_ISSUER_CODE_TABLE_INDEX = 0x9F11;
    public static final long TAG_IPK_CERTIFICATE_SERIAL = 0x9F818E;
    public static final long TAG_PROPRIETARY_TAGS_EX = 0x9F815F;
    public static final long TAG_PROPRIETARY_TAGS = 0x9F813D;
    public static final long TAG_AID_PROPRIETARY = 0x9F8140;
    public static final long TAG_AID_LIST_TERMINAL = 0x9F8110;
    public static final long TAG_TERMINAL_TYPE = 0x9F35;
    public static final long TAG_TRESH_VALUE_FOR_BIASED_RAND_SEL = 0x9F812B;
    public static final long TAG_MAX_TARG_PERC_FOR_BIASED_RAND_SEL = 0x9F8126;
    public static final long TAG_TARG_PERC_FOR_BIASED_RAND_SEL = 0x9F8127;
    public static final long TAG_TERMINAL_ACTION_CODE_ONLINE = 0x9F812A;
    public static final long TAG_TERMINAL_ACTION_CODE_DENIAL = 0x9F8129;
    public static final long TAG_TERMINAL_ACTION_CODE_DEFAULT = 0x9F8128;
    public static final long TAG_PIN_MINIMUM = 0x9F811E;
    public static final long TAG_INPUT_PIN_STATE = 0x9F811F;
    public static final long TAG_DEFAULT_TDOL = 0x9F8125;
    public static final long TAG_DEFAULT_DDOL = 0x9F8124;
    public static final long TAG_CERT_AUTH_PUB_KEY_EXPONENT = 0x9F8122;
    public static final long TAG_CERT_AUTH_PUB_KEY_CHECKSUM = 0x9F8121;
    public static final long TAG_CERT_AUTH_PUB_KEY = 0x9F8120;
    public static final long TAG_HISTORICAL_BYTES = 0x9F8130;
    public static final long TAG_RESULT_ANALISYS_TAC_DEFAULT = 0x9F8131;
    public static final long TAG_SCHEMAS_KSU = 0x9F813A;
    public static final long TAG_ISSUER_SCRIPT_LIST = 0x9F812E;
    public static final long TAG_ISSUER_SCRIPT_RESULT = 0x9F812D;
    public static final long TAG_ISSUER_SCRIPT_RESULT_LIST = 0x9F812F;
    public static final long TAG_STATUS_CVP = 0x9F8133;
    public static final long TAG_PIN_TRY_COUNTER = 0x9F17;
    public static final long TAG_AUTH_REQUEST_INTERF = 0x9F8114;
    public static final long TAG_AUTH_REQUEST_SERVICE = 0x9F8115;
    public static final long TAG_CARDHOLDER_CONFIRMATION = 0x9F8116;
    public static final long TAG_NUMBER_OF_MATCHING_APP = 0x9F8117;
    public static final long TAG_TIME_OUT_PIN_CODE = 0x9F811C;
    public static final long TAG_TIME_OUT_INTER_CAR = 0x9F811D;
    public static final long TAG_CUMUL_AMOUNT = 0x9F8112;
    public static final long TAG_EXCEPTION_FILE_RESULT = 0x9F8113;
    public static final long TAG_AID_FAILURE = 0x9F8150;
    public static final long TAG_APPLI_TEMPLATE = 0x61;
    public static final long TAG_COMPONENT_VERSION = 0x9F8107;
    public static final long TAG_AUTOMATE = 0x9F8132;
    public static final long TAG_EMV_ERROR = 0x9F8106;
    public static final long TAG_LOCATED_ERROR = 0x9F8105;
    public static final long TAG_ICC_APPLICATION_WARNING = 0x9F8104;
    public static final long TAG_LAST_APDU_CMD_RESPONSE = 0x9F8102;
    public static final long TAG_LAST_APDU_RES = 0x9F8103;
    public static final long TAG_SERVICE_STATUS_CODE = 0x9F8101;
    /**
     * 0x5F20 begins the 5F tags. 5F is 0101 1111, so it also has its low five bits set and needs a
     * second byte, but its top two bits are 01, the application class, where 9F has 10, the
     * context-specific class.
     */
    public static final long TAG_CARDHOLDER_NAME = 0x5F20;
    public static final long TAG_APPLI_EXPIRATION_DATE = 0x5F24;
    public static final long TAG_APPLI_EFFECTIVE_DATE = 0x5F25;
    public static final long TAG_ISSUER_COUNTRY_CODE = 0x5F28;
    public static final long TAG_TRANSACTION_CURRENCY_CODE = 0x5F2A;
    public static final long TAG_LANGUAGE_PREFERENCE = 0x5F2D;
    public static final long TAG_SERVICE_CODE = 0x5F30;
    public static final long TAG_IBAN = 0x5F53;
    public static final long TAG_TRACK2_EQU_DATA = 0x57;
    public static final long TAG_LAST_ONLINE_ATC = 0x9F13;
    public static final long TAG_APPLICATION_PREFFERRED_NAME = 0x9F12;
    public static final long TAG_IFD_SERIAL_NUMBER = 0x9F1E;
    public static final long TAG_TRACK1_DISCRET_DATA = 0x9F1F;
    public static final long TAG_TRACK2_DISCRET_DATA = 0x9F20;
    public static final long TAG_TRANSACTION_TIME = 0x9F21;
    /**
     * Written in lower-case hex, 0x9f1a is the same number as 0x9F1A. The case of hex digits never
     * changes a literal's value, and the same holds for 0x9f57 further down.
     */
    public static final long TAG_TERMINAL_COUNTRY_CODE = 0x9f1a;
    public static final long TAG_UNPREDICTABLE_ICC_NUMBER = 0x9F8108;
    public static final long TAG_TERMINAL_FLOOR_LIMIT = 0x9F1B;
    public static final long TAG_TERMINAL_IDENTIFICATION = 0x9F1C;
    public static final long TAG_TERMINAL_RISK_MANAGMENT_DATA = 0x9F1D;
    public static final long TAG_ICC_PUB_KEY_CERT = 0x9F46;
    public static final long TAG_ICC_PUB_KEY_EXP = 0x9F47;
    public static final long TAG_ICC_PUB_KEY_REM = 0x9F48;
    public static final long TAG_STATIC_DATA_AUTH_TAG_LIST = 0x9F4A;
    public static final long TAG_TRANSACTION_PIN_DATA = 0x99;
    public static final long TAG_TC_HASH_VALUE = 0x98;
    public static final long TAG_AUTHORISATION_CODE = 0x89;
    public static final long TAG_AUTHORISATION_RESPONSE_CODE = 0x8A;
    public static final long TAG_SIGNED_DYNAMIC_APPLI_DATA = 0x9F4B;
    public static final long TAG_ICC_DYNAMIC_NUMBER = 0x9F4C;
    public static final long TAG_LOG_FORMAT = 0x9F4F;
    public static final long TAG_PDOL = 0x9F38;
    public static final long TAG_LOW_CONS_OFF_LIMIT = 0x9F14;
    public static final long TAG_LOW_CONS_OFF_LIMIT_VISA = 0x9F58;
    public static final long TAG_APPLI_DISCRETIONARY_DATA = 0x9F05;
    public static final long TAG_ISSUER_ACTION_CODE_DEFAULT = 0x9F0D;
    public static final long TAG_ISSUER_ACTION_CODE_DENIAL = 0x9F0E;
    public static final long TAG_ISSUER_ACTION_CODE_ONLINE = 0x9F0F;
    public static final long TAG_ISSUER_APPLICATION_DATA = 0x9F10;
    public static final long TAG_ISSUER_AUTH_INDIC = 0x9F56;
    public static final long TAG_ISSUER_COUNTRY_CODE_VISA = 0x9f57;
    public static final long TAG_MERCHANT_CATEGORY_CODE = 0x9F15;
    public static final long TAG_MERCHANT_IDENTIFIER = 0x9F16;
    public static final long TAG_ISSUER_SCRIPT_IDENTIFIER = 0x9F18;
    public static final long TAG_TERMINAL_CAPABILITIES = 0x9F33;
    public static final long TAG_UPPER_CONS_OFFLINE_LIMIT_VISA = 0x9F59;
    public static final long TAG_ATC = 0x9F36;
    public static final long TAG_CVR_RESULT = 0x9F34;
    public static final long TAG_PERFORMED_METHOD = 0x9F8146;
    public static final long TAG_RESULT_PROPRIETARY_METHOD = 0x9F8147;
    public static final long TAG_POS_ENTRY_MODE_CODE = 0x9F39;
    public static final long TAG_TRANSACTION_REF_CURRENCY_CODE = 0x9F3C;
    public static final long TAG_TRANSACTION_REF_CURRENCY_EXP = 0x9F3D;
    public static final long TAG_AMOUNT_REFERENCE_CURRENCY_BIN = 0x9F3A;
    public static final long TAG_APPLI_REF_CURRENCY = 0x9F3B;
    public static final long TAG_APPLI_REF_CURRENCY_EXPONENT = 0x9F43;
    public static final long TAG_APPLI_CURRENCY_EXPONENT = 0x9F44;
    public static final long TAG_UNPREDICTABLE_NUMBER = 0x9F37;
    public static final long TAG_LOG_ENTRY = 0x9F4D;
    public static final long TAG_MERCHANT_NAME_AND_LOCATION = 0x9F4E;
    public static final long TAG_APPLI_USAGE_CONTROL = 0x9F07;
    /**
     * The TAG_DS_INT_ names take 0x9F81C1 to 0x9F81CD, but C4, C5 and C7 have no constant, so
     * stepping through that range meets values with no name.
     */
    public static final long TAG_DS_INT_SUMMARY_2 = 0x9F81C1;
    public static final long TAG_DS_INT_SUMMARY_3 = 0x9F81C2;
    public static final long TAG_DS_INT_BUILDDSDOL = 0x9F81C3;
    public static final long TAG_DS_INT_CVM_REQ_LIMIT = 0x9F81C6;
    public static final long TAG_DS_INT_AC_TYPE = 0x9F81C8;
    public static final long TAG_DS_INT_INPUT_TERM = 0x9F81C9;
    public static final long TAG_DS_INT_ODS_INFO_FOR_KERNEL = 0x9F81CA;
    public static final long TAG_DS_INT_SUMMARY_STATUS = 0x9F81CB;
    public static final long TAG_DS_INT_IDS_STATUS = 0x9F81CC;
    public static final long TAG_DS_INT_DSVN_TERM = 0x9F81CD;
    public static final long TAG_APP_LABEL_DISPLAYED = 0x9F8118;
    public static final long TAG_AUTHORISATION_RESULT = 0x9F811A;
    public static final long TAG_TRANSACTION_REF_CURRENCY_CONV = 0x9F812C;
    public static final long TAG_CPLC_STRING = 0x9F7F;
    public static final long TAG_CUMUL_TOTAL_TRANS_AMOUNT_LIMIT = 0x9F54;
    public static final long TAG_CRYPTOGRAM_INFORMATION_DATA = 0x9F27;
    public static final long TAG_COMPONENT_ID = 0x9F8109;
    public static final long TAG_TRANSACTION_SEQ_COUNTER = 0x9F41;
    public static final long TAG_TRANSACTION_CURRENCY_EXP = 0x5F36;
    public static final long TAG_AID_TERMINAL = 0x9F06;
    public static final long TAG_COMBO = 0x9F8190;
    public static final long TAG_PDOL_VALUES = 0x9F8191;
    public static final long TAG_CDOL1_VALUES = 0x9F8192;
    public static final long TAG_CDOL2_VALUES = 0x9F8193;
    public static final long TAG_SUBSEQUENT_BYPASS_PIN = 0x9F81AE;
    public static final long TAG_SDA_DATA = 0x9F8189;
    public static final long TAG_IPK_DATA = 0x9F8188;
    public static final long TAG_PSE_ALGO = 0x9F8195;
    public static final long TAG_WAIT_AFTER_ATR = 0x9F818D;
    public static final long TAG_DDA_DATA = 0x9F818C;
    public static final long TAG_SUPPORTED_PROPRIETARY_LIST = 0x9F8145;
    /**
     * 0x009F40 has a leading zero byte in the literal but equals 0x9F40, so a tag's width cannot
     * be read from how the literal is written. A caller that needs the byte count has to work it
     * out from the value, which here is two bytes. TAG_ACCOUNT_TYPE, 0x00005F57, likewise equals
     * 0x5F57.
     */
    public static final long TAG_ADD_TERMINAL_CAPABILITIES = 0x009F40;
    public static final long TAG_MSG_INCORRECT_PIN = 0x9F815A;
    public static final long TAG_MSG_NOT_ACCEPTED = 0x9F815C;
    public static final long TAG_MSG_PIN_OK = 0x9F815D;
    public static final long TAG_MSG_ENTER_PIN = 0x9F8159;
    public static final long TAG_MSG_CALL_YOUR_BANK = 0x9F8154;
    public static final long TAG_MSG_DECLINED = 0x9F8157;
    public static final long TAG_MSG_APPROVED = 0x9F8153;
    public static final long TAG_MSG_TRY_AGAIN = 0x9F8163;
    public static final long TAG_ODA_TIME = 0x9F815E;
    public static final long TAG_CHIP_READER_ID = 0x9F81AD;
    public static final long TAG_DDOL = 0x9F49;
    public static final long TAG_SKIP_TAC_IAC_ONLINE = 0x9F819E;
    public static final long TAG_IS_ADVICE_REQUIRED = 0x9F819C;
    public static final long TAG_RANDOM_TRANSACTION_SELECT = 0x9F81A0;
    public static final long TAG_PP_OK = 0x9F813B;
    public static final long TAG_SKIP_TAC_IAC_DEFAULT = 0x9F8148;
    public static final long TAG_TSC_NOT_MANAGED = 0x9F8151;
    public static final long TAG_AMOUNT_OTHER_BIN = 0x9F04;
    public static final long TAG_AMOUNT_OTHER_NUM = 0x9F03;
    public static final long TAG_AMOUNT_AUTH_NUM = 0x9F02;
    /**
     * 0x81 is a complete one-byte tag here, 1000 0001, context-specific and primitive. The same
     * byte value is also the middle byte of every 9F 81 constant, so on its own it does not mark
     * which of those it belongs to.
     */
    public static final long TAG_AMOUNT_AUTH_BIN = 0x81;
    public static final long TAG_ACQUIRER_IDENTIFIER = 0x9F01;
    public static final long TAG_ACCOUNT_TYPE = 0x00005F57;
    public static final long TAG_BYPASS_PIN = 0x9F8139;
    public static final long TAG_MSG_COMMS_ERROR = 0x9F8176;
    public static final long TAG_MSG_ELECTRICAL_PB = 0x9F8175;
    public static final long TAG_MSG_LAST_PIN_TRY = 0x9F8171;
    public static final long TAG_MSG_PIN_TRY_LIMIT_EXCEEDED = 0x9F8172;
    public static final long TAG_MSG_PIN_LENGTH_ERROR = 0x9F8173;
    public static final long TAG_MSG_PIN_BLOCKED = 0x9F8174;
    public static final long TAG_MANAGER_ENTRY_TYPE = 0x9F81B3;
    public static final long TAG_MANAGER_CASH_REGISTER_ID = 0x9F81B4;
    public static final long TAG_MANAGER_TRANSACTION_TYPE = 0x9F81B2;
    public static final long TAG_APPLI_SEL_STATE = 0x9F818F;
    public static final long TAG_COMPATIBILITY_2000 = 0x9F8141;
    public static final long TAG_VELOCITY_CHECKING = 0x9F81A1;
    public static final long TAG_TRLOG_RECORD = 0x9F819D;
    public static final long TAG_FLOOR_LIMIT_CHECKING = 0x9F819F;
    public static final long TAG_ODA_PROCESSING = 0x9F81A2;
    public static final long TAG_TRM_OVERPASS_AIP = 0x9F81A3;
    public static final long TAG_TRLOG_IN_PROGRESS = 0x9F81A4;
    public static final long TAG_DETECT_FAIL_PRIOR_TAA = 0x9F81A6;
    public static final long TAG_CDA_IN_P1_GENAC1 = 0x9F81A5;
    public static final long TAG_CDA_NEVER_REQUEST_ARQC_1GENAC = 0x9F81A7;
    public static final long TAG_CDA_NEVER_REQUEST_ONLINE_2GENAC = 0x9F81A8;
    public static final long TAG_CDA_IN_P1_GENAC2 = 0x9F81A9;
    public static final long TAG_FORCE_AAC_IN_P1_GENAC2 = 0x9F81AA;
    public static final long TAG_FORCE_TAA_RESULT = 0x9F81AB;
    public static final long TAG_MNG_AS_PROPRIETARY = 0x9F81AC;
    public static final long TAG_MANAGER_SELECT_FUNCTION_PRIORITY = 0x9F81B1;
    public static final long TAG_EXTENDED_INFO = 0x9F81AF;
    public static final long TAG_GEN_AC_CTRL_PARAM = 0x9F81B0;
    public static final long TAG_MANAGER_PRIVATE_DATA = 0x9F81B5;
    public static final long TAG_MANAGER_RESULT_PAN = 0x9F81B6;
    public static final long TAG_INT_TRANSACTION_TYPE = 0x9F81B8;
    public static final long TAG_IS_FORCAGE_CDA = 0x9F81BA;
    public static final long TAG_ICC_DYNAMIC_DATA = 0x9F81B9;
    public static final long TAG_AMOUNT_UNKNOWN = 0x9F81B7;
    public static final long TAG_AIP = 0x82;
    /**
     * 0xDF50 starts with DF, 1101 1111. Its top two bits are 11, the private class, its 0x20 bit
     * is clear and its low five bits are set, so a second byte follows. 50 has its top bit clear,
     * which ends the tag at two bytes.
     */
    public static final long TAG_ANUFACT_DATA = 0xDF50;
    public static final long TAG_APPLI_CRYPTOGRAMME_AC = 0x9F26;
    public static final long TAG_APPLI_CURRENCY_CODE = 0x9F42;
    public static final long TAG_APPLI_DEFAULT_ACTION = 0x9F52;
    public static final long TAG_APPLI_PRIM_ACCOUNT_NB = 0x5A;
    public static final long TAG_APPLI_PRIM_ACCOUNT_NB_SEQ_NB = 0x5F34;
    public static final long TAG_CARDHOLDER_NAME_EXT = 0x9F0B;
    public static final long TAG_CERT_AUTH_PUB_KEY_INDEX_TERM = 0x9F22;
    public static final long TAG_CERT_AUTH_PUB_KEY_MODULUS = 0x9F8123;
    public static final long TAG_DATA_AUTH_CODE = 0x9F45;
    public static final long TAG_DDOL_DATA = 0x9F8184;
    public static final long TAG_FII = 0x9F6E;
    public static final long TAG_GENAC_RESP = 0x9F8194;
    public static final long TAG_GEO_INDIC = 0x9F55;
    public static final long TAG_ICC_EMV_DC_OPTION = 0x9F8111;
    public static final long TAG_IS_TOOLWARE = 0x9F819B;
    public static final long TAG_ISSUER_PUBLIC_KEY_EXP = 0x9F32;
    public static final long TAG_LAST_CVM_CODE = 0x9F811B;
    public static final long TAG_MSG_PROCESSING_ERROR = 0x9F813F;
    public static final long TAG_RECOVERED_CID = 0x9F8196;
    public static final long TAG_TAA_RESULT = 0x9F8119;
    public static final long TAG_TRANSACTION_DATE = 0x9A;
    public static final long TAG_TRANSACTION_TYPE = 0x9C;
    public static final long TAG_UPPER_CONS_OFFLINE_LIMIT = 0x9F23;
    public static final long TAG_USE_PSE = 0x9F8142;
    public static final long TAG_VERSION_NUMBER_ICC = 0x9F08;
    public static final long TAG_VERSION_NUMBER_TERMINAL = 0x9F09;

    /**
     * These two values are not tags but a two-way choice, 0 or 1. They equal TAG_PROCESS_COMPLETED
     * and TAG_TRANSACTION_ACCEPTED numerically, so a bare long cannot show which of the two groups
     * a caller meant.
     */
    public static final long PSE_NORESELECT = 0;
    public static final long PSE_RESELECT = 1;

}
