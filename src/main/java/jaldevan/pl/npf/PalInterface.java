/*
 * Declares the operations reachable through Npf.pal, grouped by name prefix: general system calls,
 * icc, mag, picc, ped with plain-key, RSA and DUKPT variants, the computing calls des, hash and
 * rsa, and prn printing. Each group declares its own checked exception: BaseSystemException for
 * the first five methods, then IccException, MagException, PiccException, PedException,
 * ComputingException and PrintException. A caller can therefore catch one group's failures without
 * catching the others'. pedDisplayRandomKeyboardForPin is the only method with no throws clause.
 */
package jaldevan.pl.npf;

import android.graphics.Bitmap;

import java.security.KeyPair;
import java.util.Map;

import jaldevan.pl.npf.pal.enums.EBeepMode;
import jaldevan.pl.npf.pal.enums.ECheckMode;
import jaldevan.pl.npf.pal.enums.EDUKPTDesMode;
import jaldevan.pl.npf.pal.enums.EDUKPTMacMode;
import jaldevan.pl.npf.pal.enums.EDUKPTPinMode;
import jaldevan.pl.npf.pal.enums.EDetectMode;
import jaldevan.pl.npf.pal.enums.EFontTypeAscii;
import jaldevan.pl.npf.pal.enums.EFontTypeExtCode;
import jaldevan.pl.npf.pal.enums.EFuncKeyMode;
import jaldevan.pl.npf.pal.enums.EPedDesMode;
import jaldevan.pl.npf.pal.enums.EPedKeyType;
import jaldevan.pl.npf.pal.enums.EPedMacMode;
import jaldevan.pl.npf.pal.enums.EPedRsaMode;
import jaldevan.pl.npf.pal.enums.EPinBlockMode;
import jaldevan.pl.npf.pal.enums.ETermInfoKey;
import jaldevan.pl.npf.pal.exceptions.BaseSystemException;
import jaldevan.pl.npf.pal.exceptions.ComputingException;
import jaldevan.pl.npf.pal.exceptions.IccException;
import jaldevan.pl.npf.pal.exceptions.MagException;
import jaldevan.pl.npf.pal.exceptions.PedException;
import jaldevan.pl.npf.pal.exceptions.PiccException;
import jaldevan.pl.npf.pal.exceptions.PrintException;
import jaldevan.pl.npf.pal.models.DUKPTResult;
import jaldevan.pl.npf.pal.models.PiccCardInfo;
import jaldevan.pl.npf.pal.models.RSAKeyInfo;
import jaldevan.pl.npf.pal.models.RSAPinKey;
import jaldevan.pl.npf.pal.models.RSARecoverInfo;
import jaldevan.pl.npf.pal.models.TrackData;

public interface PalInterface {
    boolean beep(EBeepMode beepMode, int timeInMiliseconds) throws BaseSystemException;
    /**
     * The clock is written and read as a String rather than a date type, so callers format and
     * parse it themselves.
     */
    void setDate(String dateTime) throws BaseSystemException;
    String getDate() throws BaseSystemException;
    /**
     * Results come back keyed by ETermInfoKey, with each value a String, so a caller can look up
     * only the keys it needs.
     */
    Map<ETermInfoKey, String> getTermInfo() throws BaseSystemException;
    byte[] pciGetRandom(int length) throws BaseSystemException;
    boolean iccDetect(byte slotNumber, int timeout) throws IccException;
    void iccClose(byte slotNumber) throws IccException;
    void magOpen() throws MagException;
    boolean magSwiped() throws MagException;
    TrackData magRead() throws MagException;
    void magClose() throws MagException;
    void piccOpen() throws PiccException;
    PiccCardInfo piccDetect(EDetectMode mode) throws PiccException;
    void piccClose() throws PiccException;
    boolean pedErase() throws PedException;
    /**
     * The source key and the destination key are each named by a type plus a signed one-byte
     * index, which allows 256 index values, from -128 to 127.
     */
    void pedWriteKey(EPedKeyType srcKeyType, byte srcKeyIndex, EPedKeyType dstKeyType, byte dstKeyIndex, byte[] keyData, ECheckMode checkMode, byte[] checkValue) throws PedException;
    /**
     * Unlike pedWriteKey, this takes the key length separately as keyLen and does not rely only on
     * keyData.length.
     */
    void pedWriteKeyVar(EPedKeyType keyType, byte keyIndex, int keyLen, byte[] keyData, ECheckMode checkMode, byte[] checkValue) throws PedException;
    void pedSetIntervalTime(int firInterval, int secInterval) throws PedException;
    void pedWriteRsaKey(byte n, RSAKeyInfo rsaKeyInfo) throws PedException;
    void pedSetFunctionKey(EFuncKeyMode mode) throws PedException;
    /**
     * Besides the key data, this write takes a ksn and a groupID. It shares the ECheckMode and
     * checkValue pair with pedWriteKey and pedWriteKeyVar.
     */
    void pedWriteTIK(byte keyID, byte groupID, byte[] keyData, byte[] ksn, ECheckMode checkMode, byte[] checkValue) throws PedException;
    void pedSetInputPinBoxVisible(boolean visible) throws PedException;
    byte[] pedGetMac(byte keyIndex, byte[] data, EPedMacMode mode) throws PedException;
    byte[] pedCalcDES(byte keyIndex, byte[] data, EPedDesMode mode) throws PedException;
    String pedGetVer() throws PedException;
    byte[] pedGetKcv(EPedKeyType keyType, byte keyIndex, byte mode, byte[] checkData) throws PedException;
    /**
     * pedGetPinDukpt below takes the same accno, pinlimit and timeout. It picks the key by a layer
     * byte and returns a DUKPTResult instead of raw bytes.
     */
    byte[] pedGetPinBlock(byte keyIdx, String accno, byte[] pinlimit, EPinBlockMode mode, int timeout) throws PedException;
    byte[] pedVerifyPlainPin(byte cardType, String title, byte flag, int timeout) throws PedException;
    /**
     * The only difference from pedVerifyPlainPin is the added RSAPinKey argument, and both return
     * raw bytes.
     */
    byte[] pedVerifyCipherPin(byte cardType, String title, RSAPinKey pubKey, byte flag, int timeout) throws PedException;
    /**
     * Returns nothing and declares no exception, so the caller gets no signal from this call about
     * whether the setting took effect.
     */
    void pedDisplayRandomKeyboardForPin(boolean enable);
    RSARecoverInfo pedRsaRecover(byte index, byte[] remainder) throws PedException;
    /**
     * Selects the key by byKeyLayer, the same one-byte layer taken by pedDukptIncreaseKsn and the
     * DUKPTResult calls below.
     */
    byte[] pedGetDukptKSN(byte byKeyLayer) throws PedException;
    void pedDukptIncreaseKsn(byte byKeyLayer) throws PedException;
    DUKPTResult pedGetPinDukpt(byte keyLayer, String accno, byte[] pinlimit,
                               EDUKPTPinMode mode, int timeout) throws PedException;
    DUKPTResult pedGetMacDukpt(byte byKeyLayer, byte[] sInData, EDUKPTMacMode byMacMode) throws PedException;
    /**
     * Unlike the other DUKPT calls, this one takes the ksn from the caller as well as the layer.
     */
    DUKPTResult pedDukptDes(byte keyLayer, byte desType, byte[] ksn, byte[] data, EDUKPTDesMode mode) throws PedException;
    byte[] des(byte desType, byte[] key, EPedDesMode mode) throws ComputingException;
    byte[] hash(byte[] message) throws ComputingException;
    /**
     * Returns a standard java.security.KeyPair, so the generated keys can be passed to the Java
     * security APIs.
     */
    KeyPair rsaKeyPairGen(int bits) throws ComputingException;
    /**
     * Modulus and exponent are raw byte arrays, so the key is supplied on each call rather than
     * chosen by a stored index.
     */
    byte[] rsa(byte[] content, byte[] modulus, byte[] exponent, EPedRsaMode type) throws ComputingException;
    void prnSelectFont(EFontTypeAscii ascii_size, EFontTypeExtCode extasc_size) throws PrintException;
    void prnSetGrey(int gray) throws PrintException;
    /**
     * Status is reported as a plain int rather than an enum, so callers must interpret the number
     * themselves.
     */
    int prnStatus() throws PrintException;
    void prnStart() throws PrintException;
    void prnDoubleWidth(boolean isSet, boolean isAll) throws PrintException;
    void prnDoubleHeight(boolean isSet, boolean isAll) throws PrintException;
    void prnSpaceSet(byte x, byte y)throws PrintException;
    void prnLeftIndent(int indent)throws PrintException;
    void prnInvert(boolean invert) throws PrintException;
    void prnStep(int step) throws PrintException;
    void prnBitmap(Bitmap bitmap) throws PrintException;
    int prnGetDotLine() throws PrintException;
    /**
     * Text is passed together with a charset name, so the caller chooses how str is encoded for
     * printing.
     */
    void prnStr(String str, String charset) throws PrintException;
    void prnInit() throws PrintException;
}
