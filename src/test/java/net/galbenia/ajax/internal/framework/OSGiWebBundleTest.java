/*
 * Fills an OSGiWebBundle from a map naming namespace "test.bundle" and expects French messages
 * from the bundle with that symbolic name among the context's bundles. The Bundle-Localization
 * header "plugin" with the French locale is expected to make it read the entry
 * "plugin_fr.properties".
 */
package net.galbenia.ajax.internal.framework;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Locale;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

public class OSGiWebBundleTest {

	@Test
	public void aWebBundleFilledFromAMapReadsItsBundlesMessages() throws Exception {
		// createTempFile adds random characters to the file name, which does not matter: only the
		// URL returned for the entry is read.
		File messages = File.createTempFile("plugin_fr", ".properties");
		messages.deleteOnExit();
		Files.write(messages.toPath(), "greeting=Bonjour\n".getBytes(StandardCharsets.UTF_8));
		Hashtable<String, String> headers = new Hashtable<String, String>();
		headers.put(Constants.BUNDLE_LOCALIZATION, "plugin");
		Bundle bundle = mock(Bundle.class);
		when(bundle.getSymbolicName()).thenReturn("test.bundle");
		when(bundle.getHeaders()).thenReturn(headers);
		when(bundle.getEntry("plugin_fr.properties")).thenReturn(messages.toURI().toURL());
		BundleContext context = mock(BundleContext.class);
		when(context.getBundles()).thenReturn(new Bundle[] { bundle });
		OSGiWebBundle webBundle = new OSGiWebBundle(context);
		webBundle.fromMap(Collections.<String, Object> singletonMap("namespace", "test.bundle"));
		assertEquals("Bonjour", webBundle.getLocaleMessages(Locale.FRENCH).getProperty("greeting"));
	}
}
