/*
 * Holds an application cryptogram type as a public int, names its three codes, and converts the
 * PAX contactless library's ACType into this class by matching code values.
 */
package jaldevan.pl.npf.ctls.models;

public class ACType {
    public int type;

    public static final int AC_AAC = 0;
    public static final int AC_TC = 1;
    public static final int AC_ARQC = 2;

    public ACType(){
    }

    public ACType(int type){
          this.type = type;
    }

    public static ACType fromPaxACTytpe(com.pax.jemv.clcommon.ACType paxACTYpe) {
        ACType ourACType = new ACType();
        switch (paxACTYpe.type){
            case 0: ourACType.type = ACType.AC_AAC; break;
            case 1: ourACType.type = ACType.AC_TC; break;
            case 2: ourACType.type = ACType.AC_ARQC;break;
            // Other codes leave type at 0, equal to AC_AAC.
            default: break;
        }
        return ourACType;
    }
}
