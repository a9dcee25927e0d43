/*
 * Named list of string key/value pairs held in two parallel lists that add keeps index-aligned.
 */
package app.color.metadata;

import java.util.ArrayList;

public class TagList {

	public final String name;
	public final ArrayList keys = new ArrayList();
	public final ArrayList values = new ArrayList();

	public TagList(String n) {
		name = n;
	}

	public void add(String k, String v) {
		keys.add(k);
		values.add(v);
	}
}
