/*
 * Encrypts and decrypts text with AES in CBC mode. The key is the SHA-256 digest of a fixed
 * passphrase, and a fresh random 16-byte IV leads the Base64 output. A failure is logged and
 * returned as an empty string from encrypt or as ?ERROR? from decrypt.
 */
package com.talrivio.synchat;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts message text for the push services: AES-CBC under the app's shared key, a random IV
 * before the cipher text, all in Base64.
 */
public class SecurityUtils {
	private static final String PASSPHRASE = "SYNchat message key";

	private Cipher cipher(int mode, byte[] iv) throws Exception {
		// The key is derived again on every call; its 32 bytes make this AES-256.
		byte[] key = MessageDigest.getInstance("SHA-256").digest(PASSPHRASE.getBytes("UTF-8"));
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return c;
	}

	public String encrypt(String text) {
		try {
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			byte[] data = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(text.getBytes("UTF-8"));
			byte[] out = new byte[iv.length + data.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(data, 0, out, iv.length, data.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			Constants.Log("encrypt error " + e.toString());
			return "";
		}
	}

	/** Text that does not decrypt gives "?ERROR?". */
	public String decrypt(String text) {
		try {
			byte[] in = Base64.decode(text, Base64.NO_WRAP);
			byte[] iv = new byte[16];
			System.arraycopy(in, 0, iv, 0, iv.length);
			// The cipher text starts after the 16 IV bytes; input shorter than that throws, which
			// gives ?ERROR?.
			return new String(cipher(Cipher.DECRYPT_MODE, iv).doFinal(in, iv.length, in.length - iv.length), "UTF-8");
		} catch (Exception e) {
			Constants.Log("decrypt error " + e.toString());
			return "?ERROR?";
		}
	}
}
