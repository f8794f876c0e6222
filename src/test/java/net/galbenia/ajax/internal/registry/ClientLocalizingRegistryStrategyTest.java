package net.galbenia.ajax.internal.registry;

import static org.mockito.Mockito.mock;

import java.util.Collections;

import org.eclipse.core.internal.registry.ExtensionRegistry;
import org.junit.Test;

/**
 * Job 10: sync waits only for the listeners that the strategy could follow.
 */
public class ClientLocalizingRegistryStrategyTest {

	@Test(timeout = 10000)
	public void syncDoesNotWaitForAListenerItCannotWrap() {
		ClientLocalizingRegistryStrategy strategy = new ClientLocalizingRegistryStrategy(new Object());
		// a listener object without a public field "listener"
		strategy.scheduleChangeEvent(new Object[] { new Object() }, Collections.singletonMap("net.galbenia.ajax", null), mock(ExtensionRegistry.class));
		strategy.sync();
	}
}
