/*
 * Checks that ContentCipher.encrypt hides both the user id and the password in the written bytes,
 * that decrypt restores the line, and that each call closes its stream.
 */
package garmeto.security;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ContentCipherTest
{
	@Test
	void rememberedLoginIsHiddenAndComesBack(@TempDir Path dir) throws Exception
	{
		File f = dir.resolve("login.state").toFile();
		FileOutputStream out = new FileOutputStream(f);
		ContentCipher.encrypt("alice1 secret1", out);
		assertFalse(out.getChannel().isOpen());

		// ISO-8859-1 maps each byte to one char, so any bytes can be searched as text.
		String stored = new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
		assertFalse(stored.contains("alice1") || stored.contains("secret1"));

		FileInputStream in = new FileInputStream(f);
		assertEquals("alice1 secret1", ContentCipher.decrypt(in));
		assertFalse(in.getChannel().isOpen());
	}
}
