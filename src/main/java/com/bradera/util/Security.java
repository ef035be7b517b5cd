/*
 * Hex conversion, MD5 digests, DES encryption and zlib compression as stateless static helpers.
 * The string-based DES methods chain the others: encryption returns uppercase hex from bytesToHex,
 * and decryption turns hex back into bytes with hexToBytes before running the cipher. The compress
 * and decompress methods are inverses of each other and work on raw byte arrays.
 */
package com.bradera.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class Security
{
	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * Parses pairs of hex digits in either case, ignoring spaces, and returns null when nothing is
	 * left. For example, "0a ff" becomes "0AFF" and then the bytes {10, -1}.
	 */
	public static byte[] hexToBytes(String p_data)
	{
		// replace all space in data
		String data = p_data.replace(" ", "");

		// means no data
		if (data == null || data.equals(""))
		{
			return null;
		}

		// uppercase
		data = data.toUpperCase();

		// With an odd digit count, the division drops the last digit, so "ABC" yields one byte.
		int len = data.length() / 2;
		char[] chars = data.toCharArray();
		byte[] bytes = new byte[len];
		for (int i = 0; i < len; i++)
		{
			int pos = i * 2;
			// Each character's position in the digit string is its value: 'F' is 15, so "FF" is 15
			// << 4 | 15 = 255, which the cast stores as -1.
			bytes[i] = (byte) ("0123456789ABCDEF".indexOf(chars[pos]) << 4 | "0123456789ABCDEF"
			          .indexOf(chars[pos + 1]));
		}
		return bytes;
	}

	/**
	 * Output is always uppercase and exactly twice the input length, so hexToBytes reads it back
	 * unchanged.
	 */
	public static String bytesToHex(byte[] data)
	{
		char[] chars = new char[data.length << 1];
		for (int i = 0; i < data.length; i++)
		{
			// The mask stops sign extension, so byte -1 becomes 255 and both nibbles index 'F'.
			int v = data[i] & 0xFF;
			chars[i << 1] = HEX_DIGITS[v >>> 4];
			chars[(i << 1) + 1] = HEX_DIGITS[v & 0xF];
		}
		return new String(chars);
	}

	public static String md5(String s)
	          throws NoSuchAlgorithmException, UnsupportedEncodingException
	{
		return md5(s, "utf-8");
	}

	/**
	 * MD5 always yields 16 bytes, so the result is 32 uppercase hex characters; the charset
	 * decides which bytes of the string get hashed.
	 */
	public static String md5(String s, String encode)
	          throws NoSuchAlgorithmException, UnsupportedEncodingException
	{
		MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
		digest.update(s.getBytes(encode));
		byte[] messageDigest = digest.digest();
		return bytesToHex(messageDigest);
	}

	/***********************************************************************
	 * DES Encrypt And Decrypt
	 * 
	 ***********************************************************************/

	public static String desEncrypt(String key_str, String s) throws Exception
	{
		return bytesToHex(desEncrypt(key_str, s.getBytes("UTF-8")));
	}

	public static String desEncrypt(String key_str, String s, String encode)
	          throws Exception
	{
		return bytesToHex(desEncrypt(key_str, s.getBytes(encode)));
	}

	/**
	 * The same key string must be used to decrypt with desDecrypt.
	 */
	public static byte[] desEncrypt(String key_str, byte[] plainByte)
	          throws Exception
	{
		SecretKey key;
		DESKeySpec dks;
		SecretKeyFactory keyFactory;
		// DESKeySpec reads the first 8 bytes of the key in the platform default charset and throws
		// InvalidKeyException if there are fewer.
		dks = new DESKeySpec(key_str.getBytes());
		keyFactory = SecretKeyFactory.getInstance("DES");

		key = keyFactory.generateSecret(dks);

		// The bare algorithm name takes the provider's default mode and padding, so the encrypt
		// and decrypt sides must run on providers with the same defaults.
		Cipher cipher = Cipher.getInstance("DES");

		cipher.init(Cipher.ENCRYPT_MODE, key);

		return cipher.doFinal(plainByte);
	}

	public static String desDecrypt(String key_str, String data)
	          throws Exception
	{
		return desDecrypt(key_str, data, "UTF-8");
	}

	/**
	 * Input must be hex as written by desEncrypt, and the charset must match the one used to
	 * encrypt.
	 */
	public static String desDecrypt(String key_str, String data, String encode)
	          throws Exception
	{
		return new String(desDecrypt(key_str, hexToBytes(data)), encode);
	}

	public static byte[] desDecrypt(String key_str, byte[] data)
	          throws Exception
	{
		SecretKey key;
		DESKeySpec dks;
		SecretKeyFactory keyFactory;
		dks = new DESKeySpec(key_str.getBytes());
		keyFactory = SecretKeyFactory.getInstance("DES");

		key = keyFactory.generateSecret(dks);

		Cipher cipher = Cipher.getInstance("DES");

		cipher.init(Cipher.DECRYPT_MODE, key);

		return cipher.doFinal(data);
	}

	/******************************************************************
	 * Compress and Decompress
	 * 
	 ******************************************************************/
	public static byte[] compress(byte input[]) throws IOException
	{
		// Create the compressor
		Deflater compressor = new Deflater();

		// Give the compressor the data to compress
		compressor.setInput(input);

		// Create an expandable byte array to hold the compressed data.
		// It is not necessary that the compressed data will be smaller than
		// the uncompressed data.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(input.length);

		// Compress the data
		compressor.finish();
		// Output is drained in 1024-byte chunks until the deflater reports the end of its stream.
		byte[] buf = new byte[1024];
		while (!compressor.finished())
		{
			int count = compressor.deflate(buf);
			bos.write(buf, 0, count);
		}
		// end() frees the deflater's native memory, which is otherwise held until garbage
		// collection.
		compressor.end();
		bos.close();

		// Get the compressed data
		return bos.toByteArray();
	}

	/**
	 * Expects the zlib stream made by compress and returns the original bytes.
	 */
	public static byte[] decompress(byte input[]) throws IOException, DataFormatException
	{
		// Create the decompressor and give it the data to decompress
		Inflater decompressor = new Inflater();
		decompressor.setInput(input);

		// Create an expandable byte array to hold the decompressed data
		ByteArrayOutputStream bos = new ByteArrayOutputStream(input.length);

		// Decompress the data
		byte[] buf = new byte[1024];
		try
		{
			while (!decompressor.finished())
			{
				int count = decompressor.inflate(buf);
				// Without this check, a truncated stream keeps inflate returning 0 and the loop
				// never ends.
				if (count == 0 && decompressor.needsInput())
				{
					// the data ends before the compressed stream does
					throw new DataFormatException("Incomplete compressed data");
				}
				bos.write(buf, 0, count);
			}
		}
		finally
		{
			// The finally block frees native memory even when corrupt or incomplete data throws.
			decompressor.end();
		}
		bos.close();

		// Get the decompressed data
		return bos.toByteArray();
	}

}
