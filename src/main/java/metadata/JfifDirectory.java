/*
 * Tag directory reported under the name JFIF. It maps tag numbers to readable names through a
 * static table.
 */
package metadata;

import java.util.HashMap;

import descriptors.TagDescriptor;
import tags.TagDirectory;

public class JfifDirectory extends TagDirectory {
	/**
	 * Built once when the class loads and returned as is by getTagNameMap, so every instance
	 * shares this one map.
	 */
	public static final HashMap<Integer, String> tagNames;
	static {
		tagNames = new HashMap();

		android.support.design.widget.a_2.h(5, tagNames, "Version", 7, "Resolution Units", 10, "Y Resolution", 8, "X Resolution");

		tagNames.put(12, "Thumbnail Width Pixels");
		tagNames.put(13, "Thumbnail Height Pixels");
	}

	public JfifDirectory() {
		setDescriptor(new TagDescriptor(this, 22));
	}

	@Override
	public String getName() {
		return "JFIF";
	}

	@Override
	public HashMap<Integer, String> getTagNameMap() {
		return tagNames;
	}
}
