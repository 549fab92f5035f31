/*
 * Checks the command-line entry point by capturing what it prints to standard output.
 */
package valrorel.eft.worldpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class MainTest {

	/**
	 * System.out is restored in finally, so a throwing main does not leave the output redirected.
	 */
	private static String run(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			Main.main(args);
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	@Test
	public void versionOptionPrintsTheVersionAndAnythingElseTheUsage() {
		// Only the exact option -v prints the version; no arguments, or a longer option such as
		// -verbose, print the usage.
		assertEquals("WorldPayCore " + Version.BUILD_VERSION + System.lineSeparator(), run("-v"));
		assertTrue(run().contains("Usage: WorldPayCore"));
		assertTrue(run("-verbose").contains("Usage: WorldPayCore"));
	}
}
