/*
 * Builds an object from a file on the first get and, when autoReload is set, builds it again once
 * the file's modification time differs from the one recorded.
 */
package mirevel.util;

import com.google.common.base.Supplier;

import java.io.File;

/**
 * 由文件生成的对象: 第一次取时 create(), autoReload 时文件改过后再取会重新 create()
 */
public abstract class ReloadableSupplier<T> implements Supplier<T> {

	protected final File f;

	protected T ref;

	private final boolean autoReload;

	private long loaded;

	public ReloadableSupplier(File f, boolean autoReload) {
		this.f = f;
		this.autoReload = autoReload;
	}

	public abstract void create();

	@Override
	public synchronized T get() {
		// create() must assign ref, or every get calls it again; File.lastModified gives 0 for a
		// missing file, so a file appearing or vanishing counts as a change.
		if (ref == null || autoReload && f.lastModified() != loaded) {
			// The stamp is taken before create, so a change made during create causes another
			// reload on a later get.
			loaded = f.lastModified();
			create();
		}
		return ref;
	}
}
