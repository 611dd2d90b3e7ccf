package com.belbezo.android.alqurancordoba.business;

import java.io.Serializable;
import java.security.Key;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds the page-image key as its algorithm and raw bytes, so the serialized form holds only a
 * String and a byte array (what Encryption.loadKey accepts), whatever key class the provider
 * made.
 */
public class Keystore implements Serializable {
    private static final long serialVersionUID = 1L;

    private String algorithm;
    private byte[] encoded;

    public Keystore(SecretKey key) {
        this.algorithm = key.getAlgorithm();
        this.encoded = key.getEncoded();
    }

    public Key getKey() {
        return new SecretKeySpec(encoded, algorithm);
    }
}
