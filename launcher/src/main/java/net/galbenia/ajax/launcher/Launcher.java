/*
 * Starts Equinox with every bundle of the bundles folder beside this jar (the HttpService, the
 * Eclipse runtime, the Dojo bundles, net.galbenia.ajax and the example) and runs until the
 * framework stops or Ctrl-C. The OSGi storage is kept between runs unless -Dclean=true, so
 * net.galbenia.ajax finds the dependency graph it saved in its data area. Settings (system
 * properties): org.osgi.service.http.port (8080), storage (osgi-storage beside this jar), clean.
 */
package net.galbenia.ajax.launcher;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.CountDownLatch;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.FrameworkWiring;

public class Launcher {

	public static void main(String[] args) throws Exception {
		File home = home();
		File storage = new File(System.getProperty("storage", new File(home, "osgi-storage").getPath()));
		String port = System.getProperty("org.osgi.service.http.port", "8080");
		launch(new File(home, "bundles"), storage, port, Boolean.getBoolean("clean")).waitForStop(0);
	}

	/**
	 * Starts a framework with every jar of bundlesDir installed and started, HTTP on port; it is
	 * stopped when the JVM ends.
	 */
	public static Framework launch(File bundlesDir, File storage, String port, boolean clean) throws BundleException, InterruptedException {
		if (System.getProperty("log4j.configuration") == null)
			System.setProperty("log4j.configuration", Launcher.class.getResource("/log4j.properties").toString());
		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, storage.getAbsolutePath());
		if (clean)
			config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		config.put("org.osgi.service.http.port", port);
		config.put("osgi.instance.area", new File(storage, "instance").toURI().toString());
		config.put("eclipse.ignoreApp", "true");
		config.put("eclipse.consoleLog", "true");
		final Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.init();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				try {
					framework.stop();
					framework.waitForStop(30000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		BundleContext context = framework.getBundleContext();
		File[] jars = bundlesDir.listFiles();
		Arrays.sort(jars);
		List<Bundle> bundles = new ArrayList<Bundle>();
		List<Bundle> updated = new ArrayList<Bundle>();
		for (File jar : jars) {
			String location = "reference:" + jar.toURI();
			Bundle bundle = context.getBundle(location);
			if (bundle == null) {
				bundle = context.installBundle(location);
			} else if (jar.lastModified() > bundle.getLastModified()) {
				bundle.update();
				updated.add(bundle);
			}
			bundles.add(bundle);
		}
		// A bundle that others are wired to keeps its old revision until it is refreshed.
		if (!updated.isEmpty()) {
			final CountDownLatch refreshed = new CountDownLatch(1);
			framework.adapt(FrameworkWiring.class).refreshBundles(updated, event -> refreshed.countDown());
			refreshed.await();
		}
		framework.start();
		for (Bundle bundle : bundles) {
			if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null)
				bundle.start();
		}
		return framework;
	}

	private static File home() throws URISyntaxException {
		return new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
	}
}
