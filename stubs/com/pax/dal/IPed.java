// Stand-in for the PAX device SDK: the PIN entry device (key store, PIN entry, DES/MAC, DUKPT, RSA).
package com.pax.dal;

import android.os.Bundle;

import com.pax.dal.entity.DUKPTResult;
import com.pax.dal.entity.ECheckMode;
import com.pax.dal.entity.EDUKPTDesMode;
import com.pax.dal.entity.EDUKPTMacMode;
import com.pax.dal.entity.EDUKPTPinMode;
import com.pax.dal.entity.EFuncKeyMode;
import com.pax.dal.entity.EPedDesMode;
import com.pax.dal.entity.EPedKeyType;
import com.pax.dal.entity.EPedMacMode;
import com.pax.dal.entity.EPinBlockMode;
import com.pax.dal.entity.RSAKeyInfo;
import com.pax.dal.entity.RSAPinKey;
import com.pax.dal.entity.RSARecoverInfo;
import com.pax.dal.exceptions.PedDevException;

public interface IPed {
    byte[] calcDes(byte keyIdx, byte[] dataIn, EPedDesMode mode) throws PedDevException;
    DUKPTResult calcDUKPTDes(byte groupIdx, byte keyVarType, byte[] iv, byte[] dataIn, EDUKPTDesMode mode) throws PedDevException;
    void incDUKPTKsn(byte groupIdx) throws PedDevException;
    boolean erase() throws PedDevException;
    byte[] getDUKPTKsn(byte groupIdx) throws PedDevException;
    byte[] getKCV(EPedKeyType keyType, byte keyIdx, byte checkMode, byte[] checkBuf) throws PedDevException;
    byte[] getMac(byte keyIdx, byte[] dataIn, EPedMacMode mode) throws PedDevException;
    DUKPTResult getDUPKTMac(byte groupIdx, byte[] dataIn, EDUKPTMacMode mode) throws PedDevException;
    DUKPTResult getDUKPTPin(byte groupIdx, String expPinLen, byte[] dataIn, EDUKPTPinMode mode, int timeoutMs) throws PedDevException;
    byte[] getPinBlock(byte keyIdx, String expPinLen, byte[] dataIn, EPinBlockMode mode, int timeoutMs) throws PedDevException;
    void setFunctionKey(EFuncKeyMode mode) throws PedDevException;
    void setIntervalTime(int tpkIntervalTimeMs, int takIntervalTimeMs) throws PedDevException;
    byte[] verifyCipherPin(byte slot, String expPinLen, RSAPinKey rsaPinKey, byte mode, int timeoutMs) throws PedDevException;
    byte[] verifyPlainPin(byte slot, String expPinLen, byte mode, int timeoutMs) throws PedDevException;
    void writeTIK(byte groupIdx, byte srcKeyIdx, byte[] keyValue, byte[] ksn, ECheckMode checkMode, byte[] checkBuf) throws PedDevException;
    void writeKeyVar(EPedKeyType keyType, byte srcKeyIdx, byte destKeyIdx, byte[] xorVarData, ECheckMode checkMode, byte[] checkBuf) throws PedDevException;
    void writeKey(EPedKeyType srcKeyType, byte srcKeyIdx, EPedKeyType destKeyType, byte destKeyIdx, byte[] destKeyValue, ECheckMode checkMode, byte[] checkBuf) throws PedDevException;
    String getVersion() throws PedDevException;
    void showInputBox(boolean show, Bundle bundle) throws PedDevException;
    void setKeyboardRandom(boolean random) throws PedDevException;
    RSARecoverInfo RSARecover(byte keyIdx, byte[] dataIn) throws PedDevException;
    void writeRSAKey(byte keyIdx, RSAKeyInfo keyInfo) throws PedDevException;
}
