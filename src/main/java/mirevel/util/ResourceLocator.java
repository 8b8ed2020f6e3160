/*
 * Resolves names against a root directory, e.g. root app/shop with batch gives app/shop/batch.
 */
package mirevel.util;

import java.io.File;

public class ResourceLocator {

	private final String root;

	public ResourceLocator(String root) {
		this.root = root;
	}

	public File getFile(String name) {
		return new File(root, name);
	}

	public String getRoot() {
		return root;
	}
}
