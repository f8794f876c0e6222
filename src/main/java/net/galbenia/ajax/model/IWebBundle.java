/*
 * Web bundle with a namespace, alias and base, plus a replaceable list of extension points, each a
 * map from string keys to values.
 */
package net.galbenia.ajax.model;

import java.util.List;
import java.util.Map;

public interface IWebBundle {
	public String getNamespace();
	public String getAlias();
	public String getBase();
	public List<Map<String,Object>> getExtensionPoints();
	public void setExtensionPoints(List<Map<String,Object>> extensionPoints);
}
