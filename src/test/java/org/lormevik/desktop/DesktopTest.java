package org.lormevik.desktop;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.IOException;

import org.junit.Test;

public class DesktopTest {

	/**
	 * A headless JVM has no usable java.awt.Desktop, so the file goes to the native opener. The
	 * file does not exist, so no application starts: xdg-open answers with an error code, or,
	 * where it is not installed, starting it fails.
	 */
	@Test
	public void headlessOpenFallsBackToTheNativeCommand() throws Exception {
		assumeTrue(Desktop.isLinux());
		File missing = new File("target/no-such-document.pdf");
		try {
			assertNotEquals(0, Desktop.getDesktop().open(missing));
		} catch (IOException e) {
			// the native command was tried but is not installed
		}
	}
}
