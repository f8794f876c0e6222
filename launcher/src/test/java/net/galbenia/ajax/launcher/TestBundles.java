package net.galbenia.ajax.launcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.osgi.framework.Bundle;

/**
 * Installs small bundles made by the tests: a manifest, then entries given as path and text, or
 * as a class of the tests or the name of a nested one (stored under its own path).
 */
public class TestBundles {

	public static Bundle install(String manifest, Object... entries) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Manifest mf = new Manifest(new ByteArrayInputStream(("Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n" + manifest + "\n").getBytes(StandardCharsets.UTF_8)));
		try (JarOutputStream jar = new JarOutputStream(bytes, mf)) {
			for (int i = 0; i < entries.length; i++) {
				byte[] content;
				String path;
				if (entries[i] instanceof Class || ((String) entries[i]).contains("$")) {
					path = (entries[i] instanceof Class ? ((Class<?>) entries[i]).getName() : (String) entries[i]).replace('.', '/') + ".class";
					content = RunningFramework.readAll(TestBundles.class.getClassLoader().getResourceAsStream(path));
				} else {
					path = (String) entries[i++];
					content = ((String) entries[i]).getBytes(StandardCharsets.UTF_8);
				}
				jar.putNextEntry(new ZipEntry(path));
				jar.write(content);
			}
		}
		String name = manifest.replaceAll("(?s).*Bundle-SymbolicName: ([\\w.]+).*", "$1");
		return RunningFramework.get().getBundleContext().installBundle("test:" + name, new ByteArrayInputStream(bytes.toByteArray()));
	}

	/** Waits until GET path answers the status, at most 30 seconds; gives the last status. */
	public static int await(String path, int status) throws Exception {
		int last = 0;
		for (int i = 0; i < 300 && (last = RunningFramework.get(path).status) != status; i++) {
			Thread.sleep(100);
		}
		return last;
	}
}
