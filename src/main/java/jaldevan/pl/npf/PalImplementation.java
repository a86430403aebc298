/*
 * Adapts the terminal interface to a device layer (iDal) and an algorithm library (iGl). Most
 * methods fetch a device handle from iDal (system, PED, magnetic reader, ICC, PICC or printer),
 * map each local enum to the library enum through its getPax accessor, forward the arguments
 * unchanged and return the result, or a local model copied from it. Library device exceptions are
 * printed and rethrown as the matching local exception with the original attached as cause, with a
 * few exceptions noted at those methods. The only state that changes after construction is
 * cardReaderHelper: iccDetect sets it and iccClose stops its polling. SHA-1 hashing and building
 * RSA keys from raw modulus and exponent bytes run locally through the standard Java security API.
 */
package jaldevan.pl.npf;

import android.graphics.Bitmap;
import android.util.ArrayMap;
import android.util.Log;

import com.pax.dal.ICardReaderHelper;
import com.pax.dal.IDAL;
import com.pax.dal.entity.EPedType;
import com.pax.dal.entity.EPiccType;
import com.pax.dal.entity.EReaderType;
import com.pax.dal.entity.PollingResult;
import com.pax.dal.exceptions.IccDevException;
import com.pax.dal.exceptions.MagDevException;
import com.pax.dal.exceptions.PedDevException;
import com.pax.dal.exceptions.PiccDevException;
import com.pax.dal.exceptions.PrinterDevException;
import com.pax.gl.IGL;
import com.pax.gl.algo.IAlgo;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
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
import jaldevan.pl.npf.pal.rsa.RSAHelper;

/**
 * The PAL implementation class.
 */
public class PalImplementation implements PalInterface {

    /**
     * Set once in the constructor. Each hardware method asks it for a fresh device handle on every
     * call instead of caching one, so no device object is kept between calls.
     */
    private IDAL iDal;

    /**
     * Used only for RSA work: key pair generation in rsaKeyPairGen and the four padded operations
     * in rsa.
     */
    private IGL iGl;

    /**
     * Stays null until iccDetect assigns it. iccClose calls stopPolling on it only once it is
     * set.
     */
    private ICardReaderHelper cardReaderHelper;

    /**
     * Every PED call in this class passes this constant to getPed, including des, pedRsaRecover
     * and pedWriteRsaKey, so they all address the same PED instance.
     */
    private static final EPedType PED_TYPE = EPedType.INTERNAL;

    /**
     * Passed to getPicc by piccOpen, piccDetect and piccClose. It is public, unlike PED_TYPE.
     */
    public static final EPiccType PICC_TYPE = EPiccType.INTERNAL;

    /**
     * Constructor.
     *
     * @param iDal PAX DAL API interface
     * @param iGl PAX GL API interface
     */
    public PalImplementation(final IDAL iDal, final IGL iGl) {
        // The handles are stored without null checks. A null handle surfaces only later, as a
        // NullPointerException on the first method that uses it.
        this.iDal = iDal;
        this.iGl = iGl;
    }

    @Override
    public boolean beep(final EBeepMode mode, final int timeMs) throws BaseSystemException {
        // The local beep mode is mapped to the library mode. timeMs and the returned boolean pass
        // through unchanged.
        return iDal.getSys().beep(mode.getPaxEBeepMode(), timeMs);
    }

    @Override
    public Map<ETermInfoKey, String> getTermInfo() throws BaseSystemException {
        // The map is filled with local keys converted one by one from the library's keys. Callers
        // should not rely on its iteration order.
        Map<ETermInfoKey, String> termInfoMap = new ArrayMap<>();

        Map<com.pax.dal.entity.ETermInfoKey, String> map = iDal.getSys().getTermInfo();
        for(Map.Entry<com.pax.dal.entity.ETermInfoKey, String> entry: map.entrySet()) {
            // If two library keys convert to the same local key, put keeps only the value seen
            // later in the iteration.
            ETermInfoKey key = ETermInfoKey.fromPaxETermInfoKey(entry.getKey());
            termInfoMap.put(key, entry.getValue());
        }

        return termInfoMap;
    }

    @Override
    public String getDate() throws BaseSystemException {
        // The date string comes straight from the system device, and no parsing or formatting
        // happens here.
        return iDal.getSys().getDate();
    }

    @Override
    public void setDate(final String date) throws BaseSystemException {
        // The caller must supply the string in whatever format the system device expects, because
        // it is forwarded as is.
        iDal.getSys().setDate(date);
    }

    @Override
    public byte[] pciGetRandom(final int len) throws BaseSystemException {
        // len is forwarded without range checks, and the byte array comes straight from the system
        // device.
        return iDal.getSys().getRandom(len);
    }

    @Override
    public byte[] des(final byte keyIndex, final byte[] dataIn, final EPedDesMode mode) throws ComputingException {
        // Performs the same PED call as pedCalcDES but reports failure as ComputingException
        // instead of PedException. A null mode throws NullPointerException here, before the try
        // block.
        com.pax.dal.entity.EPedDesMode paxDesMode = mode.getPaxEPedDesMode();
        try {
            return iDal.getPed(PED_TYPE).calcDes(keyIndex, dataIn, paxDesMode);
        } catch (PedDevException e) {
            e.printStackTrace();
            throw new ComputingException("An error occurred while getting random value.", e);
        }
    }

    @Override
    public byte[] hash(final byte[] data) throws ComputingException {
        try {
            // A new digest instance is created on every call, so concurrent calls share no digest
            // state. The result is always a 20-byte SHA-1 value.
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            messageDigest.reset();
            messageDigest.update(data);
            byte[] digest = messageDigest.digest();
            return digest;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // This is reached only if the runtime's providers offer no SHA-1 implementation.
            throw new ComputingException("Hash function error.", e);
        }
    }

    @Override
    public KeyPair rsaKeyPairGen(final int len) throws ComputingException {
        // len is the key size handed straight to the library. No size check or exception wrapping
        // is done here.
        return iGl.getAlgo().getRsa().genKeyPair(len);

    }

    @Override
    public byte[] rsa(final byte[] pbyModule, final byte[] pbyExp, final byte[] pbyDataIn, final EPedRsaMode mode) throws ComputingException {
        // The empty-array start means a mode that matches no case returns a zero-length array, not
        // null.
        byte[] result = new byte[0];
        RSAPrivateKey rsaEriKey = null;
        RSAPublicKey rsaEreKey = null;

        // Every branch uses PKCS#1 padding. The key is built from pbyModule and pbyExp on each
        // call. Malformed key bytes make genPublicKey or genPrivateKey throw ComputingException
        // before any crypto call.
        IAlgo.IRsa iRsa = iGl.getAlgo().getRsa();
        switch (mode) {
            case ENCRYPT_PUBLIC:
                // For the public-key modes, pbyExp is the public exponent. For example, bytes
                // {0x01, 0x00, 0x01} give 65537.
                rsaEreKey = (RSAPublicKey) genPublicKey(pbyModule, pbyExp);
                result = iRsa.encryptWithPublicKey(rsaEreKey, pbyDataIn, IAlgo.IRsa.PaddingOption.PKCS1_PADDING);
                break;

            case ENCRYPT_PRIVATE:
                // For the private-key modes, pbyExp is read as the unsigned private exponent, the
                // same way as the modulus.
                rsaEriKey = (RSAPrivateKey) genPrivateKey(pbyModule, pbyExp);
                result = iRsa.encryptWithPrivateKey(rsaEriKey, pbyDataIn, IAlgo.IRsa.PaddingOption.PKCS1_PADDING);
                break;

            case DECRYPT_PUBLIC:
                rsaEreKey = (RSAPublicKey) genPublicKey(pbyModule, pbyExp);
                result = iRsa.decryptWithPublicKey(rsaEreKey, pbyDataIn, IAlgo.IRsa.PaddingOption.PKCS1_PADDING);
                break;

            case DECRYPT_PRIVATE:
                rsaEriKey = (RSAPrivateKey) genPrivateKey(pbyModule, pbyExp);
                result = iRsa.decryptWithPrivateKey(rsaEriKey, pbyDataIn, IAlgo.IRsa.PaddingOption.PKCS1_PADDING);
                break;

            default:
                break;
        }

        return result;
    }

    @Override
    public void magOpen() throws MagException {
        // Every magnetic-reader method wraps MagDevException in MagException with the cause
        // attached. Other runtime exceptions propagate unchanged.
        try {
            iDal.getMag().open();
        } catch (MagDevException e) {
            e.printStackTrace();
            throw new MagException("An error occurred while opening magnetic stripe card reader.", e);
        }
    }

    @Override
    public void magClose() throws MagException {
        try {
            iDal.getMag().close();
        } catch (MagDevException e) {
            e.printStackTrace();
            throw new MagException("An error occurred while closing magnetic stripe card reader.", e);
        }
    }

    @Override
    public boolean magSwiped() throws MagException {
        try {
            // Returns the reader's swipe flag as it stands right now. No waiting or polling
            // happens in this method.
            return iDal.getMag().isSwiped();
        } catch (MagDevException e) {
            e.printStackTrace();
            throw new MagException("An error occurred while checking whether a card was swiped.", e);
        }
    }

    @Override
    public TrackData magRead() throws MagException {
        TrackData trackData;

        try {
            // The three track strings and the result code are copied into a new local TrackData,
            // so callers never hold the library object.
            com.pax.dal.entity.TrackData paxTrackData = iDal.getMag().read();
            trackData = new TrackData(paxTrackData.getTrack1(), paxTrackData.getTrack2(), paxTrackData.getTrack3(), paxTrackData.getResultCode());
        } catch (MagDevException e) {
            e.printStackTrace();
            throw new MagException("An error occurred while reading data from magnetic stripe card reader.", e);
        }

        return trackData;
    }

    @Override
    public void iccClose(final byte slot) throws IccException {
        // stopPolling runs before the slot is closed. With no earlier iccDetect, cardReaderHelper
        // is null and stopPolling is skipped.
        try {
            if (cardReaderHelper != null) {
                cardReaderHelper.stopPolling();
            }
            iDal.getIcc().close(slot);
        } catch (IccDevException e) {
            e.printStackTrace();
            throw new IccException("An error occurred while closing IC card.", e);
        }
    }

    @Override
    public boolean iccDetect(final byte slot, final int timeMs) throws IccException {
        // retVal becomes true only when polling ends in something other than CANCEL or TIMEOUT.
        // Both of those outcomes return false.
        boolean retVal = false;

        EReaderType readerType = EReaderType.ICC;

        // A fresh helper is fetched on each call and kept in the field so that a later iccClose
        // can stop its polling.
        cardReaderHelper = iDal.getCardReaderHelper();

        try {
            // Polling targets only the ICC reader type, with timeMs as its time limit.
            PollingResult presult = cardReaderHelper.polling(readerType, timeMs);
            // Polling is stopped as soon as a result arrives, whatever the outcome, so it does not
            // stay active.
            cardReaderHelper.stopPolling();
            // For example, CANCEL leaves false, TIMEOUT sets false, and any other operation type
            // sets true.
            if (presult.getOperationType() != PollingResult.EOperationType.CANCEL) {
                if (presult.getOperationType() == PollingResult.EOperationType.TIMEOUT) {
                    retVal = false;
                } else {
                    retVal = true;
                }
            }
        } catch (PiccDevException | IccDevException | MagDevException e) {
            e.printStackTrace();
            throw new IccException("An error occurred while detecting IC card.", e);
        } catch (NullPointerException e) {
            e.printStackTrace();
            throw new IccException("An error occurred while detecting IC card.", e);
        }

        return retVal;
    }

    @Override
    public void piccClose() throws PiccException {
        try {
            iDal.getPicc(PICC_TYPE).close();
        } catch (PiccDevException e) {
            e.printStackTrace();
            throw new PiccException("An error occurred while closing PICC module.", e);
        }
    }

    @Override
    public PiccCardInfo piccDetect(final EDetectMode mode) throws PiccException {
        // Stays null when detect returns null. Otherwise the card type, serial info, CID and other
        // data are copied into a local PiccCardInfo.
        PiccCardInfo piccCardInfo = null;

        try {
            // A null mode throws NullPointerException inside the try, and it is not converted into
            // PiccException.
            com.pax.dal.entity.PiccCardInfo paxPiccCardInfo = iDal.getPicc(PICC_TYPE).detect(mode.getPaxEDetectMode());
            if (paxPiccCardInfo != null) {
                piccCardInfo = new PiccCardInfo(paxPiccCardInfo.getCardType(), paxPiccCardInfo.getSerialInfo(), paxPiccCardInfo.getCID(), paxPiccCardInfo.getOther());
            }
        } catch (PiccDevException e) {
            e.printStackTrace();
            throw new PiccException("An error occurred while detecting PICC card.", e);
        }
        return piccCardInfo;
    }

    @Override
    public void piccOpen() throws PiccException {
        try {
            // Every PICC method wraps PiccDevException in PiccException with the cause attached.
            iDal.getPicc(PICC_TYPE).open();
        } catch (PiccDevException e) {
            e.printStackTrace();
            throw new PiccException("An error occurred while opening PICC module.", e);
        }
    }

    @Override
    public void prnInit() throws PrintException {
        try {
            // Each printer method forwards to getPrinter() and wraps PrinterDevException in
            // PrintException.
            iDal.getPrinter().init();
        } catch (PrinterDevException e) {
            e.printStackTrace();
            throw new PrintException("An error occurred while initializing printer.", e);
        }
    }

    @Override
    public void prnBitmap(final Bitmap bitmap) throws PrintException {
        try {
            iDal.getPrinter().printBitmap(bitmap);
        } catch (PrinterDevException e) {
            e.printStackTrace();
            throw new PrintException("An error occurred while printing bitmap.", e);
        }
    }

    @Override
    public void prnSelectFont(final EFontTypeAscii asciiFontType, final EFontTypeExtCode cFontType) throws PrintException {
        try {
            // Both font enums are mapped separately, and a null for either throws
            // NullPointerException before the printer is called.
            iDal.getPrinter().fontSet(asciiFontType.getPaxEFontTypeAscii(), cFontType.getPaxEFontTypeExtCode());
        } catch (PrinterDevException e) {
            e.printStackTrace();
            throw new PrintException("An error occurred while selecting printer font.", e);
        }
    }

    @Override
    public void prnSpaceSet(final byte wordSpace, final byte lineSpace) throws PrintException {
        try {
            // Both spacing values are passed through as raw bytes with no range check.
            iDal.getPrinter().spaceSet(wordSpace, lineSpace);
        } catch (PrinterDevException e) {
            e.printStackTrace();
            throw new PrintException("An error occurred while setting printer space.", e);
        }
    }

    @Override
    public void prnStart() throws PrintException {
        try {
            iDal.getPrinter().start();
        } catch (PrinterDevException e) {
            e.printStackTrace();
            throw new PrintException("An error occurred while starting printer.", e);
        }
    }

    @Override
    public void prnStep(final int pixel) throws PrintException {
        try {
            // The step distance in pixels is forwarded unchanged, so its valid range is whatever
            // the printer accepts.
            iDal.getPrinter().step(pixel);
        } catch (PrinterDevException e) {
            e.printStackTrace();
            throw new PrintException("An error occurred while performing step on printer.", e);
        }
    }

    @Override
    public void prnStr(final String str, final String charset) throws PrintException {
        try {
            // The charset name travels with the string, so the printer library does the encoding,
            // not this class.
            iDal.getPrinter().printStr(str, charset);
        } catch (PrinterDevException e) {
            e.printStackTrace();
            throw new PrintException("An error occurred while printing string.", e);
        }
    }

    @Override
    public void prnInvert(final boolean isInvert) throws PrintException {
        try {
            iDal.getPrinter().invert(isInvert);
        } catch (PrinterDevException e) {
            e.printStackTrace();
            // Unlike the other printer methods, this throws PrintException with neither message
            // nor cause, so the device error shows only in the printed stack trace.
            throw new PrintException();
        }
    }

    @Override
    public void prnDoubleHeight(final boolean isAscDouble, final boolean isLocalDouble) throws PrintException {
        try {
            iDal.getPrinter().doubleHeight(isAscDouble, isLocalDouble);
        } catch (PrinterDevException e) {
            e.printStackTrace();
            throw new PrintException("An error occurred while setting double height font for printer.", e);
        }
    }

    @Override
    public void prnDoubleWidth(final boolean isAscDouble, final boolean isLocalDouble) throws PrintException {
        try {
            iDal.getPrinter().doubleWidth(isAscDouble, isLocalDouble);
        } catch (PrinterDevException e) {
            e.printStackTrace();
            throw new PrintException("An error occurred while setting double width font for printer.", e);
        }
    }

    @Override
    public int prnGetDotLine() throws PrintException {
        try {
            // The dot-line count from the printer is returned unchanged.
            return iDal.getPrinter().getDotLine();
        } catch (PrinterDevException e) {
            e.printStackTrace();
            throw new PrintException("An error occurred while getting number of printed dot lines.", e);
        }
    }

    @Override
    public void prnLeftIndent(final int indent) throws PrintException {
        try {
            iDal.getPrinter().leftIndent(indent);
        } catch (PrinterDevException e) {
            e.printStackTrace();
            throw new PrintException("An error occurred while setting left indent.", e);
        }
    }

    @Override
    public void prnSetGrey(final int level) throws PrintException {
        try {
            iDal.getPrinter().setGray(level);
        } catch (PrinterDevException e) {
            e.printStackTrace();
            throw new PrintException("An error occurred while setting grey level.", e);
        }
    }

    @Override
    public int prnStatus() throws PrintException {
        try {
            // The printer status code is returned as a raw int and is not interpreted here.
            return iDal.getPrinter().getStatus();
        } catch (PrinterDevException e) {
            e.printStackTrace();
            throw new PrintException("An error occurred while checking printer status.", e);
        }
    }

    @Override
    public byte[] pedCalcDES(final byte keyIdx, final byte[] dataIn, final EPedDesMode mode) throws PedException {
        try {
            // Every PED method wraps PedDevException in PedException with a short message and the
            // cause.
            return iDal.getPed(PED_TYPE).calcDes(keyIdx, dataIn, mode.getPaxEPedDesMode());
        } catch (PedDevException e) {
            e.printStackTrace();
            throw new PedException("PED CalcDES error", e);
        }
    }

    @Override
    public DUKPTResult pedDukptDes(final byte groupIndex, final byte keyVarType, final byte[] iv, final byte[] dataIn, final EDUKPTDesMode mode) throws PedException {
        try {
            // The library result is wrapped by the DUKPTResult constructor. This class does not
            // inspect it.
            com.pax.dal.entity.DUKPTResult paxResult = iDal.getPed(PED_TYPE).calcDUKPTDes(groupIndex, keyVarType, iv, dataIn, mode.getPaxEDUKPTDesMode());
            return new DUKPTResult(paxResult);
        } catch (PedDevException e) {
            e.printStackTrace();
            throw new PedException("PED DukptDes error", e);
        }
    }

    @Override
    public void pedDukptIncreaseKsn(final byte groupIndex) throws PedException {
        try {
            // Only the KSN of the given group is advanced. No key material passes through this
            // class.
            iDal.getPed(PED_TYPE).incDUKPTKsn(groupIndex);
        } catch (PedDevException e) {
            e.printStackTrace();
            throw new PedException("PED DukptIncreaseKsn error", e);
        }
    }

    @Override
    public boolean pedErase() throws PedException {
        try {
            // The boolean comes straight from the PED, and no state is kept here.
            return iDal.getPed(PED_TYPE).erase();
        } catch (PedDevException e) {
            e.printStackTrace();
            throw new PedException("PED Erase error", e);
        }
    }

    @Override
    public byte[] pedGetDukptKSN(final byte groupIndex) throws PedException {
        try {
            return iDal.getPed(PED_TYPE).getDUKPTKsn(groupIndex);
        } catch (PedDevException e) {
            e.printStackTrace();
            throw new PedException("PED GetDukptKSN error", e);
        }
    }

    @Override
    public byte[] pedGetKcv(final EPedKeyType type, final byte keyIdx, final byte checkMode, final byte[] checkBuf) throws PedException {
        try {
            // Here checkMode is a raw byte, while the write methods take an ECheckMode and map it.
            return iDal.getPed(PED_TYPE).getKCV(type.getPaxEPedKeyType(), keyIdx, checkMode, checkBuf);
        } catch (PedDevException e) {
            e.printStackTrace();
            throw new PedException("PED GetKcv error", e);
        }
    }

    @Override
    public byte[] pedGetMac(final byte keyIdx, final byte[] dataIn, final EPedMacMode mode) throws PedException {
        try {
            return iDal.getPed(PED_TYPE).getMac(keyIdx, dataIn, mode.getPaxEPedMacMode());
        } catch (PedDevException e) {
            e.printStackTrace();
            throw new PedException("PED GetMac error", e);
        }
    }

    @Override
    public DUKPTResult pedGetMacDukpt(final byte groupIdx, final byte[] dataIn, final EDUKPTMacMode mode) throws PedException {
        try {
            com.pax.dal.entity.DUKPTResult paxResult = iDal.getPed(PED_TYPE).getDUPKTMac(groupIdx, dataIn, mode.getPaxEDUKPTMacMode());
            return new DUKPTResult(paxResult);
        } catch (PedDevException e) {
            e.printStackTrace();
            throw new PedException("PED GetMacDukpt error", e);
        }
    }

    @Override
    public DUKPTResult pedGetPinDukpt(final byte groupIdx, final String expPinLen, final byte[] dataIn, final EDUKPTPinMode mode, final int timeoutMs) throws PedException {
        try {
            // expPinLen and timeoutMs pass through unchanged. Only the mode enum is mapped.
            com.pax.dal.entity.DUKPTResult paxResult = iDal.getPed(PED_TYPE).getDUKPTPin(groupIdx, expPinLen, dataIn, mode.getPaxEDUKPTPinMode(), timeoutMs);
            return new DUKPTResult(paxResult);
        } catch (PedDevException e) {
            e.printStackTrace();
            throw new PedException("PED GetPinDukpt error", e);
        }
    }

    @Override
    public byte[] pedGetPinBlock(final byte keyIdx, final String expPinLen, final byte[] dataIn, final EPinBlockMode mode, final int timeOutMs) throws PedException {
        try {
            return iDal.getPed(PED_TYPE).getPinBlock(keyIdx, expPinLen, dataIn, mode.getPaxEPinBlockMode(), timeOutMs);
        } catch (PedDevException e) {
            e.printStackTrace();
            throw new PedException("PED GetPinBlock error", e);
        }
    }

    @Override
    public RSARecoverInfo pedRsaRecover(final byte rsaKeyIndex, final byte[] dataIn) throws PedException {
        try {
            // A new RSAHelper is wrapped around the PED on each call. No helper is kept between
            // calls.
            RSAHelper helper = new RSAHelper(iDal.getPed(PED_TYPE));
            RSARecoverInfo recoverInfo = helper.RSARecover(rsaKeyIndex, dataIn);
            return recoverInfo;
        } catch (PedDevException e) {
            e.printStackTrace();
            throw new PedException("PED RsaRecover error", e);
        }
    }

    @Override
    public void pedSetFunctionKey(final EFuncKeyMode mode) throws PedException {
        try {
            // The function-key mode is mapped to the library enum before it is sent to the PED.
            iDal.getPed(PED_TYPE).setFunctionKey(mode.getPaxEFuncKeyMode());
        } catch (PedDevException e) {
            e.printStackTrace();
            throw new PedException("PED SetFunctionKey error", e);
        }
    }

    @Override
    public void pedSetIntervalTime(final int tpkIntervalTimeMs, final int takIntervalTimeMs) throws PedException {
        try {
            // Both interval values are in milliseconds and are forwarded in this order, the TPK
            // interval first.
            iDal.getPed(PED_TYPE).setIntervalTime(tpkIntervalTimeMs, takIntervalTimeMs);
        } catch (PedDevException e) {
            e.printStackTrace();
            throw new PedException("PED SetIntervalTime error", e);
        }
    }

    @Override
    public byte[] pedVerifyCipherPin(
            final byte slot,
            final String exPinLin,
            final RSAPinKey rsaPinKey,
            final byte mode,
            final int timeout
    ) throws PedException {
        // Only modulus length, modulus, exponent and ICC random are copied into a new library key
        // object before the PED call.
        com.pax.dal.entity.RSAPinKey paxRSAPinKey = new com.pax.dal.entity.RSAPinKey();
        paxRSAPinKey.setModulusLen(rsaPinKey.getModulusLen());
        paxRSAPinKey.setModulus(rsaPinKey.getModulus());
        paxRSAPinKey.setExponent(rsaPinKey.getExponent());
        paxRSAPinKey.setIccRandom(rsaPinKey.getIccRandom());

        try {
            return iDal.getPed(PED_TYPE).verifyCipherPin(slot, exPinLin, paxRSAPinKey, mode, timeout);
        } catch (PedDevException e) {
            e.printStackTrace();
            throw new PedException("PED VerifyCipherPin error", e);
        }
    }

    @Override
    public byte[] pedVerifyPlainPin(
            final byte slot,
            final String expPinLen,
            final byte mode,
            final int timeoutMs
    ) throws PedException {
        try {
            // slot, expPinLen, mode and timeoutMs are all passed to the PED unchanged.
            return iDal.getPed(PED_TYPE).verifyPlainPin(slot, expPinLen, mode, timeoutMs);
        } catch (PedDevException e) {
            e.printStackTrace();
            throw new PedException("PED VerifyCipherPin error", e);
        }
    }

    @Override
    public void pedWriteTIK(
            final byte groupIndex,
            final byte srcKeyIndex,
            final byte[] keyValue,
            final byte[] ksn,
            final ECheckMode checkMode,
            final byte[] checkBuf
    ) throws PedException {
        try {
            // Only checkMode is mapped. The key value, KSN and check buffer bytes are forwarded as
            // given.
            iDal.getPed(PED_TYPE).writeTIK(groupIndex, srcKeyIndex, keyValue, ksn, checkMode.getPaxECheckMode(), checkBuf);
        } catch (PedDevException e) {
            e.printStackTrace();
            throw new PedException("PED WriteTIK error", e);
        }
    }

    @Override
    public void pedWriteKeyVar(
            final EPedKeyType type,
            final byte srcKeyIndex,
            final int destKeyIndex,
            final byte[] xorData,
            final ECheckMode checkMode,
            final byte[] checkBuf
    ) throws PedException {
        try {
            // destKeyIndex is narrowed to a byte, so only its low 8 bits reach the PED. For
            // example, 300 becomes 44 and 200 becomes -56.
            iDal.getPed(PED_TYPE).writeKeyVar(type.getPaxEPedKeyType(), srcKeyIndex, (byte) destKeyIndex, xorData, checkMode.getPaxECheckMode(), checkBuf);
        } catch (PedDevException e) {
            e.printStackTrace();
            throw new PedException("PED WriteKeyVar error", e);
        }
    }

    @Override
    public void pedWriteRsaKey(final byte rsaKeyIndex, final RSAKeyInfo info) throws PedException {
        try {
            // The helper writes the RSA key into the PED under rsaKeyIndex. Any PedDevException it
            // throws is wrapped here.
            RSAHelper helper = new RSAHelper(iDal.getPed(PED_TYPE));
            helper.writeRSAKey(rsaKeyIndex, info);
        } catch (PedDevException e) {
            e.printStackTrace();
            throw new PedException("PED WriteRsaKey error", e);
        }
    }

    @Override
    public String pedGetVer() throws PedException {
        try {
            // The PED version string is returned as reported.
            return iDal.getPed(PED_TYPE).getVersion();
        } catch (PedDevException e) {
            e.printStackTrace();
            throw new PedException("PED GetVer error", e);
        }
    }

    @Override
    public void pedWriteKey(
            final EPedKeyType srcKeyType,
            final byte srcKeyIndex,
            final EPedKeyType destKeyType,
            final byte destKeyIndex,
            final byte[] destKeyValue,
            final ECheckMode checkMode,
            final byte[] checkBuf
    ) throws PedException {
        try {
            // Both key types are mapped separately, so the source and destination can be different
            // kinds of key.
            iDal.getPed(PED_TYPE).writeKey(srcKeyType.getPaxEPedKeyType(), srcKeyIndex, destKeyType.getPaxEPedKeyType(), destKeyIndex, destKeyValue, checkMode.getPaxECheckMode(), checkBuf);
        } catch (PedDevException e) {
            e.printStackTrace();
            throw new PedException("PED WriteKey error", e);
        }
    }

    @Override
    public void pedSetInputPinBoxVisible(final boolean isVisible) throws PedException {
        try {
            // Only visibility is set. The second argument is passed as null.
            iDal.getPed(PED_TYPE).showInputBox(isVisible, null);
        } catch (PedDevException e) {
            e.printStackTrace();
            throw new PedException("PED set pin input box error", e);
        }
    }


    /**
     * The modulus is parsed with signum 1, so it is always non-negative. For example, a single
     * byte 0x80 gives 128, not -128.
     */
    private static PublicKey genPublicKey(byte[] modulus, byte[] exp) throws ComputingException {
        PublicKey key;

        try {
            BigInteger modulusInt = new BigInteger(1, modulus);
            BigInteger expInt = new BigInteger(exp);

            // A KeyFactory is created on each call. Any failure, including an invalid key spec,
            // becomes ComputingException.
            KeyFactory kf = KeyFactory.getInstance("RSA");
            RSAPublicKeySpec pks = new RSAPublicKeySpec(modulusInt, expInt);
            key = kf.generatePublic(pks);
        } catch (Exception e) {
            e.printStackTrace();
            throw new ComputingException("Invalid RSA public key.", e);
        }

        return key;
    }

    /**
     * Both the modulus and the exponent are parsed as unsigned big-endian values. For example,
     * {0x00, 0xFF} gives 255.
     */
    private static PrivateKey genPrivateKey(byte[] modulus, byte[] exp) throws ComputingException {
        PrivateKey key;

        try {
            BigInteger modulusInt = new BigInteger(1, modulus);
            BigInteger expInt = new BigInteger(1, exp);

            KeyFactory kf = KeyFactory.getInstance("RSA");
            RSAPrivateKeySpec pks = new RSAPrivateKeySpec(modulusInt, expInt);
            key = kf.generatePrivate(pks);
        } catch (Exception e) {
            e.printStackTrace();
            throw new ComputingException("Invalid RSA private key.", e);
        }

        return key;
    }

    /**
     * Splits dte into 13-byte blocks, encrypts each with the PED-backed RSAHelper, and keeps 16
     * bytes of each result. For example, a 26-byte input gives 2 blocks and a 32-byte output.
     */
    private byte[] encryptWithPublicKey(final RSAPublicKey pubKey, final byte[] dte) {
        RSAHelper rsa = new RSAHelper(iDal.getPed(PED_TYPE));
        byte[][] data = new byte[dte.length / 13][13];

        // encryptTimes rounds the block count up, and it sets the output length at 16 bytes per
        // block.
        int encryptTimes = dte.length / 13;
        if (dte.length % 13 != 0) {
            encryptTimes++;
        }

        byte[] encryptedData = new byte[encryptTimes * 16];
        int i = 0;
        // The loop covers only whole 13-byte blocks, one block per pass.
        while (i < dte.length / 13) {
            System.arraycopy(dte, i * 13, data[i], 0, 13);
            // Logs the block length under the tag "copy" on every pass.
            Log.d("copy", "data[i] length:"+data[i].length);
            // Takes the first 16 bytes of each block's ciphertext and writes them at offset i *
            // 16.
            System.arraycopy(rsa.RSAEncryptByPublicKey(data[i]), 0, encryptedData, i * 16, 16);
            i++;
        }

        return encryptedData;
    }

    @Override
    public void pedDisplayRandomKeyboardForPin(final boolean flag) {
        try {
            // This method declares no exception. A PedDevException is only printed, so the caller
            // cannot tell whether the random keyboard setting took effect.
            iDal.getPed(PED_TYPE).setKeyboardRandom(flag);
        } catch (PedDevException e) {
            e.printStackTrace();
        }
    }
}
