/*
 * Runs a single JUnit test that boots the app under Robolectric on a 360x640 dp, mdpi screen with
 * native graphics, then feeds text commands to one Phone that prints to standard output. The login
 * screen always starts first, then every input line runs in order until the reader returns null at
 * end of input.
 */
package com.bribetor.phone;

import com.bribetor.ydjw.activity.LoginActivity;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start program's one run (PhoneMain): LoginActivity on the phone stand-in, then one command a line
 * from the file named in the system property phone.input, or from standard input, until its end.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneRun {

	@Test
	public void run() throws IOException {
		String file = System.getProperty("phone.input");
		// Without the property the commands come from System.in, which is how piped input works.
		BufferedReader in = new BufferedReader(new InputStreamReader(
				file == null ? System.in : new FileInputStream(file), StandardCharsets.UTF_8));
		Phone phone = new Phone(System.out);
		// Every command from the input therefore acts on an app that already shows LoginActivity.
		phone.command("start LoginActivity");
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			phone.command(line);
		}
	}
}
