/*
 * Runs PhoneRun through JUnit from a plain main method, so a command script can drive the app
 * outside a test report. The optional first argument becomes the phone.input property that
 * PhoneRun reads. Each failure's stack trace goes to standard output, and the exit code is 0 on
 * success and 1 on any failure.
 */
package com.bribetor.phone;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: the app on the phone stand-in, driven by one command a line (standard input, or the file
 * named as the first argument). Commands: start, type, tap, longtap, check, row, menu, dialog, back, wait,
 * screen, shot, reply (see {@link Phone}).
 * <pre>
 * mvn -q test-compile exec:java -Dexec.mainClass=com.bribetor.phone.PhoneMain -Dphone.input=session.txt
 * mvn -q test-compile &amp;&amp; mvn -q exec:java -Dexec.mainClass=com.bribetor.phone.PhoneMain &lt; session.txt
 * </pre>
 * In one Maven call with test-compile, the aapt step (exec:exec) takes standard input and -Dexec.args
 * would replace its arguments; hence phone.input, or exec:java on its own for piped commands.
 */
public class PhoneMain {

	public static void main(String[] args) {
		// The property must be set before runClasses, because PhoneRun reads it only when its test
		// starts.
		if (args.length > 0) {
			System.setProperty("phone.input", args[0]);
		}
		Result result = JUnitCore.runClasses(PhoneRun.class);
		for (Failure f : result.getFailures()) {
			System.out.println(f.getTrace());
		}
		// Robolectric's threads would keep the JVM (and exec:java) running
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
