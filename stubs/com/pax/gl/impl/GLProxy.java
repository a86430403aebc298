// Stand-in for the PAX device SDK: gives the general library; its RSA runs on the JCE provider (RSA/ECB/PKCS1Padding).
package com.pax.gl.impl;

import android.content.Context;

import com.pax.gl.IGL;
import com.pax.gl.algo.IAlgo;

import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

public class GLProxy {
    public GLProxy(Context context) {
    }

    public IGL getGL() {
        IAlgo.IRsa rsa = new IAlgo.IRsa() {
            @Override
            public KeyPair genKeyPair(int bits) {
                try {
                    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
                    kpg.initialize(bits);
                    return kpg.generateKeyPair();
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            public byte[] encryptWithPublicKey(RSAPublicKey key, byte[] data, PaddingOption padding) {
                return run(Cipher.ENCRYPT_MODE, key, data);
            }

            @Override
            public byte[] encryptWithPrivateKey(RSAPrivateKey key, byte[] data, PaddingOption padding) {
                return run(Cipher.ENCRYPT_MODE, key, data);
            }

            @Override
            public byte[] decryptWithPublicKey(RSAPublicKey key, byte[] data, PaddingOption padding) {
                return run(Cipher.DECRYPT_MODE, key, data);
            }

            @Override
            public byte[] decryptWithPrivateKey(RSAPrivateKey key, byte[] data, PaddingOption padding) {
                return run(Cipher.DECRYPT_MODE, key, data);
            }
        };
        return () -> () -> rsa;
    }

    /** null when the key or data do not fit, as the GL reports a failed operation. */
    private static byte[] run(int mode, Key key, byte[] data) {
        try {
            // Every RSA call here uses PKCS#1 v1.5 padding and ignores the PaddingOption argument,
            // unlike the PAX library, which applies the padding the caller requests.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(mode, key);
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }
}
