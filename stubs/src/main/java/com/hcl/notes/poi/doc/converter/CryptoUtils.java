package com.hcl.notes.poi.doc.converter;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the converter's encryption: AES-GCM under the SHA-256 of the key, with a random IV
 * before the ciphertext, written as Base64 text.
 */
public class CryptoUtils {

	public static byte[] encrypt(byte[] plain, String key) throws Exception {
		byte[] iv = new byte[12];
		new SecureRandom().nextBytes(iv);
		byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(plain);
		return Base64.getEncoder().encode(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
	}

	public static byte[] decrypt(byte[] encoded, String key) throws Exception {
		byte[] data = Base64.getDecoder().decode(encoded);
		return cipher(Cipher.DECRYPT_MODE, key, java.util.Arrays.copyOf(data, 12)).doFinal(data, 12, data.length - 12);
	}

	private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(hash, "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}
}
