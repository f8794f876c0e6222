/*
 * Callback contract for receiving lists of CSS dependency changes.
 */
package net.galbenia.ajax.internal.style;

import java.util.List;
import java.util.Map;

public interface ICSSDependencyListener {
	public void cssDependencyChanged( List<Map<String, Object>> changes );
}
