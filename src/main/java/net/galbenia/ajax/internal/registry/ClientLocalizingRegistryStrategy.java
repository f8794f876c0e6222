package net.galbenia.ajax.internal.registry;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.Semaphore;

import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IRegistryChangeEvent;
import org.eclipse.core.runtime.IRegistryChangeListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.RegistryContributor;
import org.eclipse.core.runtime.spi.RegistryStrategy;

public class ClientLocalizingRegistryStrategy extends RegistryStrategy {

	private static Log logger = LogFactory.getLog(ClientLocalizingRegistryStrategy.class);

	private final RegistryStrategy fInternalStrategy;
	private volatile int scheduledCount = 0;
	private volatile int releasedCount = 0;
	private Semaphore sem = new Semaphore(0);

	public ClientLocalizingRegistryStrategy(Object token) {
		super(null, null);
		fInternalStrategy = RegistryFactory.createOSGiStrategy(null, null, token);
	}

	@Override
	public String translate(String key, ResourceBundle resources) {
		return key;
	}

	@Override
	public boolean cacheLazyLoading() {
		return fInternalStrategy.cacheLazyLoading();
	}

	@Override
	public boolean cacheUse() {
		return fInternalStrategy.cacheUse();
	}

	@Override
	public Object createExecutableExtension(RegistryContributor definingContributor, String className, String contributorName) throws CoreException {
		return fInternalStrategy.createExecutableExtension(definingContributor, className, contributorName);
	}

	@Override
	public boolean debug() {
		return fInternalStrategy.debug();
	}

	@Override
	public boolean debugRegistryEvents() {
		return fInternalStrategy.debugRegistryEvents();
	}

	@Override
	public long getContainerTimestamp() {
		return fInternalStrategy.getContainerTimestamp();
	}

	@Override
	public long getContributionsTimestamp() {
		return fInternalStrategy.getContributionsTimestamp();
	}

	@Override
	public SAXParserFactory getXMLParser() {
		return fInternalStrategy.getXMLParser();
	}

	@Override
	public void log(IStatus status) {
		fInternalStrategy.log(status);
	}

	@Override
	public void onStart(IExtensionRegistry registry) {
		fInternalStrategy.onStart(registry);
	}

	/*
	 * Forwards to the internal strategy's two-argument onStart via reflection.
	 */
	public void onStart(IExtensionRegistry registry, boolean isInitializing) {
		try {
			Method method = fInternalStrategy.getClass().getMethod("onStart", new Class[] { IExtensionRegistry.class, boolean.class });
			method.invoke(fInternalStrategy, registry, isInitializing);
		} catch (SecurityException e) {
			// failed to override onStart, so do nothing
		} catch (NoSuchMethodException e) {
			// could not find the method - do nothing
		} catch (IllegalArgumentException e) {
			// do nothing
		} catch (IllegalAccessException e) {
			// do nothing
		} catch (InvocationTargetException e) {
			// do nothing
		}
	}

	@Override
	public void onStop(IExtensionRegistry registry) {
		fInternalStrategy.onStop(registry);
	}

	@Override
	public void scheduleChangeEvent(Object[] listeners, Map deltas, Object registry) {
		// If our delta is nothing worth sending, don't bother
		// wrapping the listener.
		if (doThisDelta(deltas)) {

			// Wrap all our listeners so we can work out when everything has been done
			for (Object listener : listeners) {
				try {
					// Overwrite the listener variable since we need to wrap the listener we get.
					Field field = listener.getClass().getField("listener");
					IRegistryChangeListener registryChangeListener = (IRegistryChangeListener) field.get(listener);
					if (!(registryChangeListener instanceof RegistryChangeListener)) {
						registryChangeListener = new RegistryChangeListener(registryChangeListener);
						field.set(listener, registryChangeListener);
					}
					// Only a wrapped listener releases, so only a wrapped listener is counted.
					scheduledCount++;
					logger.debug("scheduledCount = " + scheduledCount);
				} catch (SecurityException e) {
					// Abort
				} catch (IllegalArgumentException e) {
					// Abort
				} catch (NoSuchFieldException e) {
					// Abort
				} catch (IllegalAccessException e) {
					// Abort
				}
			}
		}

		fInternalStrategy.scheduleChangeEvent(listeners, deltas, registry);
	}

	/**
	 * This implements a proxy for the listener class, so we can work out when the listeners have been called.
	 *
	 */
	private class RegistryChangeListener implements IRegistryChangeListener {
		IRegistryChangeListener underlying;

		public RegistryChangeListener(IRegistryChangeListener listener) {
			underlying = listener;
		}

		@Override
		public void registryChanged(IRegistryChangeEvent event) {
			underlying.registryChanged(event);
			releasedCount++;
			logger.debug("releasedCount = " + releasedCount);
			sem.release();
		}

	};

	public void sync() {
		logger.debug("In sync");
		while (scheduledCount > releasedCount) {
			try {
				sem.acquire();
			} catch (InterruptedException e) {
				// Ignore interruption - the while loop prevents normal exit still.
			}
		}
		logger.debug("Out sync");
	}

	/**
	 * Do we really need to do this delta - it's meaningless and will
	 * never cause any listeners to run.
	 *
	 * @param deltas
	 *            The deltas for this event.
	 * @return True if there is a valid delta that might cause something to run.
	 */
	private boolean doThisDelta(Map<String, Object> deltas) {
		for (String key : deltas.keySet()) {
			if (!"".equals(key)) {
				return true;
			}
		}
		return false;
	}
}
