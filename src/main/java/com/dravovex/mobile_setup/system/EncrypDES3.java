package com.dravovex.mobile_setup.system;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES3 (DESede) encryption of the log and crash files.
 */
public class EncrypDES3 {
	private static final String Algorithm = "DESede";

	public static byte[] encryptMode(byte[] keybyte, byte[] src) {
		return doFinal(Cipher.ENCRYPT_MODE, keybyte, src);
	}

	/** Returns null when the bytes don't decrypt with this key. */
	public static byte[] decryptMode(byte[] keybyte, byte[] src) {
		return doFinal(Cipher.DECRYPT_MODE, keybyte, src);
	}

	private static byte[] doFinal(int mode, byte[] keybyte, byte[] src) {
		try {
			Cipher cipher = Cipher.getInstance(Algorithm);
			cipher.init(mode, new SecretKeySpec(keybyte, Algorithm));
			return cipher.doFinal(src);
		} catch (Exception e) {
			return null;
		}
	}
}
