/*
 * Provides MD5 hex digests, the login password encoding built on them, and AES/CBC text encryption
 * with a key string. encryptWithKey and decryptWithKey must be used as a pair: the first writes a
 * random 16-byte IV before the ciphertext and Base64-encodes both, and the second splits them
 * again. Both derive the AES key through cipher.
 */
package com.weltaria.common.utils;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import android.util.Base64;

/**
 * @Description: 加密：带密钥的 AES 加解密（保存到配置的文本），登录密码的单向编码
 */
public class EncryptUtil {

	public static String getMD5String(String str) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	/** 服务器保存和比对的登录密码形式 */
	public static String encryptLoginPass(String pass) throws Exception {
		return getMD5String("weltaria:" + pass);
	}

	public static String encryptWithKey(String text, String key) throws Exception {
		byte[] iv = new byte[16];
		// A fresh IV for each call, so the same text encrypts differently every time.
		new SecureRandom().nextBytes(iv);
		byte[] enc = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes("UTF-8"));
		byte[] out = new byte[iv.length + enc.length];
		System.arraycopy(iv, 0, out, 0, iv.length);
		System.arraycopy(enc, 0, out, iv.length, enc.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	public static String decryptWithKey(String text, String key) throws Exception {
		byte[] in = Base64.decode(text, Base64.NO_WRAP);
		byte[] iv = new byte[16];
		System.arraycopy(in, 0, iv, 0, iv.length);
		// The first 16 decoded bytes are the IV; the rest is the ciphertext.
		return new String(cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(in, iv.length, in.length - iv.length), "UTF-8");
	}

	private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
		// SHA-256 turns a key string of any length into a 32-byte AES-256 key.
		byte[] k = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(iv));
		return c;
	}
}
