/*
 * Compiles a class at run time, packs it with the jar tool and loads it through JarClassLoader.
 * The checks are that a name ending in .class loads, a later lookup returns the same Class,
 * java.lang.String resolves to the JDK's own class, and a missing class gives null.
 */
package com.novell.application.zenworks.services.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JarClassLoaderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void classIsLoadedFromAJarMadeByTheJarTool() throws Exception {
		File src = folder.newFolder("src");
		File classes = folder.newFolder("classes");
		File source = new File(src, "Greeting.java");
		// A long constant makes a class of some kilobytes, deflated in the jar
		Files.writeString(source.toPath(), "package jarred; public class Greeting { public String toString() {"
				+ " return \"hello\" + \"" + "x".repeat(8000) + "\".length(); } }");
		// Both tools return 0 on success; the system compiler is present only when the tests run
		// on a JDK.
		assertEquals(0, javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null,
				"-d", classes.getPath(), source.getPath()));
		File jar = new File(folder.getRoot(), "greeting.jar");
		assertEquals(0, java.util.spi.ToolProvider.findFirst("jar").get().run(System.out, System.err,
				"cf", jar.getPath(), "-C", classes.getPath(), "."));

		JarClassLoader loader = new JarClassLoader(jar.getPath());
		Class greeting = loader.loadClass("jarred.Greeting.class", true);
		// toString appends the length of the 8000 x characters to hello, so the expected text is
		// hello8000.
		assertEquals("hello8000", greeting.getDeclaredConstructor().newInstance().toString());
		assertSame(greeting, loader.loadClass("jarred.Greeting", false));
		assertSame(String.class, loader.loadClass("java.lang.String", false));
		assertNull(loader.loadClass("jarred.Missing", false));
	}
}
