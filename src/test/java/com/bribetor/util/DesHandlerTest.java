/*
 * Captures what DesHandler.main prints by swapping System.out for a UTF-8 buffer, then checks its
 * three lines: the default key, the encrypted sample that differs from the text, and its
 * decryption. A second round trip uses an explicit 24-character key, and its cipher text must
 * differ from the one made under the default key.
 */
package com.bribetor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class DesHandlerTest {

	/** main encrypts and decrypts with the generated default key; a given 24-character key round-trips too. */
	@Test
	public void encryptThenDecryptGivesTheText() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try {
			DesHandler.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String[] lines = bytes.toString(StandardCharsets.UTF_8.name()).split("\n");
		assertEquals("defaultKey:" + DesHandler.getInstance().getDefaultKey(), lines[0]);
		assertNotEquals("我是神!!!", lines[1]);
		assertEquals("我是神!!!", lines[2]);

		String key = "abcdefghijklmnopqrstuvwx";
		String secret = DesHandler.getInstance().encrypt("公文 2013", key);
		assertEquals("公文 2013", DesHandler.getInstance().decrypt(secret, key));
		assertNotEquals(secret, DesHandler.getInstance().encrypt("公文 2013"));
	}
}
