package net.galbenia.ajax.launcher;

import static net.galbenia.ajax.launcher.RunningFramework.get;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 7: the example's module alias /hello-module answers with the page of example.hello.
 */
public class ModuleAliasTest {

	@Test
	public void aliasAnswersWithTheModulePage() throws Exception {
		RunningFramework.Response page = get("/hello-module/alice?name=bob", "Accept-Language", "en");
		assertEquals(200, page.status);
		AjaxModulePageTest.assertModulePage(page.text());
	}
}
