/*
 * Gives the PAX contactless transaction path a local type whose public int path holds one of the
 * CLSS_ constants. fromPaxTransactionPath reads the PAX object's path and matches it against those
 * same constants. Code that calls it works with this class instead of the PAX type.
 */
package jaldevan.pl.npf.ctls.models;

public class TransactionPath {
    /**
     * A new instance starts at 0, which is CLSS_PATH_NORMAL. Unmatched PAX values in the
     * conversion keep this default.
     */
    public int path;

    /**
     * Each constant serves both as the case label tested against the PAX int and as the value
     * stored, so the conversion maps 0 through 16 onto themselves. Renumbering a constant changes
     * which PAX value it matches.
     */
    public static final int CLSS_PATH_NORMAL = 0;

    public static final int CLSS_VISA_MSD = 1;
    public static final int CLSS_VISA_QVSDC = 2;
    public static final int CLSS_VISA_VSDC = 3;
    public static final int CLSS_VISA_CONTACT = 4;
    public static final int CLSS_MC_MAG = 5;
    public static final int CLSS_MC_MCHIP = 6;
    public static final int CLSS_VISA_WAVE2 = 7;
    public static final int CLSS_JCB_WAVE2 = 8;
    public static final int CLSS_VISA_MSD_CVN17 = 9;
    public static final int CLSS_VISA_MSD_LEGACY = 10;
    public static final int CLSS_JCB_MAG = 11;
    public static final int CLSS_JCB_EMV = 12;
    public static final int CLSS_JCB_LEGACY = 13;
    public static final int CLSS_DPAS_MAG = 14;
    public static final int CLSS_DPAS_EMV = 15;
    public static final int CLSS_DPAS_ZIP = 16;

    /**
     * Builds a fresh instance and copies paxPath.path only when it equals one of the constants.
     * For example, 6 matches CLSS_MC_MCHIP and stores 6, while 17 or -1 falls to default and
     * leaves 0. A null paxPath throws NullPointerException when its field is read.
     */
    public static TransactionPath fromPaxTransactionPath(com.pax.jemv.clcommon.TransactionPath paxPath){
        TransactionPath ourTransactionPath = new TransactionPath();
        // Unknown PAX paths leave the default (CLSS_PATH_NORMAL)
        switch (paxPath.path){
            case CLSS_PATH_NORMAL:
                ourTransactionPath.path = CLSS_PATH_NORMAL;
                break;
            case CLSS_VISA_MSD:
                ourTransactionPath.path = CLSS_VISA_MSD;
                break;
            case CLSS_VISA_QVSDC:
                ourTransactionPath.path = CLSS_VISA_QVSDC;
                break;
            case CLSS_VISA_VSDC:
                ourTransactionPath.path = CLSS_VISA_VSDC;
                break;
            case CLSS_VISA_CONTACT:
                ourTransactionPath.path = CLSS_VISA_CONTACT;
                break;
            case CLSS_MC_MAG:
                ourTransactionPath.path = CLSS_MC_MAG;
                break;
            case CLSS_MC_MCHIP:
                ourTransactionPath.path = CLSS_MC_MCHIP;
                break;
            case CLSS_VISA_WAVE2:
                ourTransactionPath.path = CLSS_VISA_WAVE2;
                break;
            case CLSS_JCB_WAVE2:
                ourTransactionPath.path = CLSS_JCB_WAVE2;
                break;
            case CLSS_VISA_MSD_CVN17:
                ourTransactionPath.path = CLSS_VISA_MSD_CVN17;
                break;
            case CLSS_VISA_MSD_LEGACY:
                ourTransactionPath.path = CLSS_VISA_MSD_LEGACY;
                break;
            case CLSS_JCB_MAG:
                ourTransactionPath.path = CLSS_JCB_MAG;
                break;
            case CLSS_JCB_EMV:
                ourTransactionPath.path = CLSS_JCB_EMV;
                break;
            case CLSS_JCB_LEGACY:
                ourTransactionPath.path = CLSS_JCB_LEGACY;
                break;
            case CLSS_DPAS_MAG:
                ourTransactionPath.path = CLSS_DPAS_MAG;
                break;
            case CLSS_DPAS_EMV:
                ourTransactionPath.path = CLSS_DPAS_EMV;
                break;
            case CLSS_DPAS_ZIP:
                ourTransactionPath.path = CLSS_DPAS_ZIP;
                break;
            default:
                break;
        }

        return ourTransactionPath;
    }
}
