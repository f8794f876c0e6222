package net.galbenia.ajax.launcher;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The JavaScript dependency graph that net.galbenia.ajax saves in its data area: its modules by
 * name, and a module's index as /web/_js and ?dep= take it.
 */
public class SavedGraph {

	public static File file() throws Exception {
		return RunningFramework.dataFile("net.galbenia.ajax", "jsDependencyGraph.json");
	}

	/** The saved modules by module name, each as JavaScriptModule.toMap wrote it. */
	@SuppressWarnings("unchecked")
	public static Map<String, Map<String, Object>> modules() throws Exception {
		Map<String, Object> graph = new ObjectMapper().readValue(file(), Map.class);
		Map<String, Map<String, Object>> modules = new HashMap<String, Map<String, Object>>();
		for (Object module : ((Map<String, Object>) graph.get("moduleMap")).values()) {
			modules.put((String) ((Map<String, Object>) module).get("moduleName"), (Map<String, Object>) module);
		}
		return modules;
	}

	/** The index of the module in two characters of the URL-safe base64 alphabet. */
	public static String index(String moduleName) throws Exception {
		String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
		int index = ((Number) modules().get(moduleName).get("index")).intValue();
		return "" + alphabet.charAt((index >> 6) & 63) + alphabet.charAt(index & 63);
	}
}
