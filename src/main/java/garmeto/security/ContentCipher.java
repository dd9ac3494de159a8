package garmeto.security;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps short texts (the remembered login) unreadable on disk, with a key
 * built into the client. It hides the text; it does not protect it from
 * someone who has the client.
 */
public class ContentCipher
{
	private static final String PASS_PHRASE = "Garmeto keeps its remembered logins to itself";

	protected ContentCipher() {}

	/**
	 * Writes the encrypted text (a random IV, then the cipher text) and closes the stream.
	 */
	public static void encrypt(String plain, OutputStream out) throws Exception
	{
		try
		{
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);

			out.write(iv);
			out.write(cipher(Cipher.ENCRYPT_MODE, iv).doFinal(plain.getBytes("UTF-8")));
			out.flush();
		}
		finally
		{
			out.close();
		}
	}

	/**
	 * Reads what encrypt wrote, closes the stream and returns the plain text.
	 */
	public static String decrypt(InputStream in) throws Exception
	{
		ByteArrayOutputStream data = new ByteArrayOutputStream();

		try
		{
			in.transferTo(data);
		}
		finally
		{
			in.close();
		}

		byte[] bytes = data.toByteArray();
		byte[] plain = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(bytes, 16)).doFinal(bytes, 16, bytes.length-16);

		return new String(plain, "UTF-8");
	}

	private static Cipher cipher(int mode, byte[] iv) throws Exception
	{
		byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(PASS_PHRASE.getBytes("UTF-8")), 16);

		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));

		return cipher;
	}
}
