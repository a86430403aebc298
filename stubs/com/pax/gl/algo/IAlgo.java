// Stand-in for the PAX device SDK: software algorithms; RSA is done with the JCE provider.
package com.pax.gl.algo;

import java.security.KeyPair;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

public interface IAlgo {
    IRsa getRsa();

    interface IRsa {
        enum PaddingOption { PKCS1_PADDING }

        KeyPair genKeyPair(int bits);
        byte[] encryptWithPublicKey(RSAPublicKey key, byte[] data, PaddingOption padding);
        byte[] encryptWithPrivateKey(RSAPrivateKey key, byte[] data, PaddingOption padding);
        byte[] decryptWithPublicKey(RSAPublicKey key, byte[] data, PaddingOption padding);
        byte[] decryptWithPrivateKey(RSAPrivateKey key, byte[] data, PaddingOption padding);
    }
}
