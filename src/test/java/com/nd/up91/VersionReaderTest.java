/*
 * Calls VersionReader.main in-process and captures what it prints: 1 with no argument, 1.0.1 for
 * versionName, and for dir the class directory, which must hold AndroidManifest.xml.
 */
package com.nd.up91;

import static org.junit.Assert.assertEquals;

import com.nd.up91.tool.VersionReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

/** VersionReader is a build tool run on a plain JVM from the built classes. */
public class VersionReaderTest {

	private static String run(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			VersionReader.main(args);
		} finally {
			// Restoring System.out in finally keeps a throwing main from leaving output redirected
			// for later tests.
			System.setOut(out);
		}
		return buf.toString();
	}

	@Test
	public void readsTheManifestBesideTheClasses() throws Exception {
		File classes = new File(VersionReader.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		assertEquals(classes.getPath(), run("dir"));
		assertEquals(true, new File(classes, "AndroidManifest.xml").exists());
		assertEquals("1", run());
		assertEquals("1.0.1", run("versionName"));
	}
}
