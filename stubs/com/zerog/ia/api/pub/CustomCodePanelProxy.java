// Stand-in for the installer host's API: the proxy a custom code panel gets from the host.
package com.zerog.ia.api.pub;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps the installer variables in a map. A name may be given with or without its enclosing '$'.
 */
public class CustomCodePanelProxy {

	private static final Pattern VARIABLE = Pattern.compile("\\$([A-Za-z0-9_.]+)\\$");
	private static final String PROP_PREFIX = "prop.";

	private final Map<String, Object> variables = new LinkedHashMap<String, Object>();
	private final GUIAccess gui;

	public CustomCodePanelProxy(GUIAccess gui) {
		this.gui = gui;
	}

	private static String key(String name) {
		return name.replaceAll("^\\$|\\$$", "");
	}

	public Object getVariable(String name) {
		String key = key(name);
		Object value = variables.get(key);
		// $prop.NAME$ falls back to the system property NAME
		if (value == null && key.startsWith(PROP_PREFIX))
			value = System.getProperty(key.substring(PROP_PREFIX.length()));
		return value;
	}

	public void setVariable(String name, Object value) {
		variables.put(key(name), value);
	}

	/**
	 * Replaces each $NAME$ by the value of the variable NAME; an unset variable gives "".
	 */
	public String substitute(String text) {
		Matcher m = VARIABLE.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			Object value = getVariable(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value.toString()));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	public Object getService(Class<?> service) {
		return service == GUIAccess.class ? gui : null;
	}

	/**
	 * The variables in the order they were first set.
	 */
	public Map<String, Object> getVariables() {
		return variables;
	}
}
