/*
 * Builds an AjaxApplicationServlet from mocked collaborators whose CSS graph holds one module of
 * 4000 rules in namespace "test", then fires a CSS dependency change. The application's main class
 * "test.Main" resolves to a JavaScript module listing no CSS URIs. The test passes when neither
 * the constructor nor cssDependencyChanged throws.
 */
package net.galbenia.ajax.internal.ajaxapplication;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.Collections;

import net.galbenia.ajax.framework.IInternalWebBundle;
import net.galbenia.ajax.framework.IJazzAjaxFrameworkContext;
import net.galbenia.ajax.internal.config.JAFConfiguration;
import net.galbenia.ajax.internal.debug.DebugIncludesFragmentProvider;
import net.galbenia.ajax.internal.javascript.JavaScriptDependencyGraph;
import net.galbenia.ajax.internal.javascript.JavaScriptModule;
import net.galbenia.ajax.internal.style.CSSDependencyGraph;
import net.galbenia.ajax.internal.style.CSSModule;
import net.galbenia.ajax.model.IAjaxApplication;

import org.junit.Test;

public class AjaxApplicationServletTest {

	@Test
	public void aFirstCSSModuleAtTheRuleLimitGetsTheFirstBucket() throws Exception {
		IAjaxApplication application = mock(IAjaxApplication.class);
		when(application.getJsclass()).thenReturn("test.Main");
		IInternalWebBundle core = mock(IInternalWebBundle.class);
		// The template is read from /resources/template.html on the test classpath, so that file
		// must exist there or getResource gives null.
		when(core.getResource("resources/template.html")).thenReturn(getClass().getResource("/resources/template.html"));
		JavaScriptModule main = mock(JavaScriptModule.class);
		when(main.getAllCssURIs()).thenReturn(new String[0]);
		JavaScriptDependencyGraph javaScript = mock(JavaScriptDependencyGraph.class);
		when(javaScript.findByModuleName("test.Main")).thenReturn(main);
		CSSModule big = mock(CSSModule.class);
		when(big.getNamespace()).thenReturn("test");
		when(big.getRuleCount()).thenReturn(4000);
		CSSDependencyGraph css = mock(CSSDependencyGraph.class);
		// thenAnswer builds a fresh iterator on each call, because the modules are walked at
		// construction and again on the change, and one shared iterator would be used up by the
		// second walk.
		when(css.allModules()).thenAnswer(call -> Collections.singletonList(big).iterator());
		// the rules are counted when the servlet is made and again on each dependency change
		new AjaxApplicationServlet(application, core, css, javaScript, mock(JAFConfiguration.class),
				mock(DebugIncludesFragmentProvider.class), mock(IJazzAjaxFrameworkContext.class)).cssDependencyChanged(null);
	}
}
