/*
 * Finds each file in the resource locator's batch directory whose text after the first dot is
 * "batch" and turns it into a ReloadableBatch. Each batch is registered with the BatchEngine under
 * its base name. The engine gets the context prototype before loading, is stored on that prototype
 * afterwards, and is then passed to the event center for event configuration.
 */
package mirevel.dsl.batch;

import com.google.inject.Injector;

import java.io.File;

import mirevel.annotations.AfterConfig;
import mirevel.context.Context;
import mirevel.convert.DslToJava;
import mirevel.core.DynObject;
import mirevel.dsl.injector.InjectorProvider;
import mirevel.engine.Batch.BatchEngine;
import mirevel.engine.context.Log;
import mirevel.event.TdEventCenter;
import mirevel.util.ResourceLocator;

import tds.dsl.BatchStandaloneSetup;

public class BatchModule {

	@AfterConfig
	public void loadBatchs(ResourceLocator rl, ClassLoader loader, TdEventCenter container) {

		BatchStandaloneSetup setup = new BatchStandaloneSetup();
		Injector injector = setup.createInjectorAndDoEMFRegistration();

		DslToJava interpret = injector.getInstance(DslToJava.class);
		InjectorProvider injectorProvider = Context.getInstance(InjectorProvider.class);
		BatchEngine engine = injectorProvider.getInstance(BatchEngine.class);
		DynObject dyobj = Context.getPrototype();
		engine.setDynobject(dyobj);

		File dir = rl.getFile("batch");
		Log.info("循环加载batch目录下所有批量文件");
		for (final File file : dir.listFiles()) {
			String path = file.getPath();
			Log.info("加载batch文件: %s", path);
			// The name is the text before the first dot and the postfix is everything after it, so
			// "daily.batch" loads as "daily" while "daily.v2.batch" has postfix "v2.batch" and is
			// skipped.
			String fileName = file.getName().split("\\.")[0];
			String filePostfix = file.getName().substring(file.getName().indexOf(".") + 1);
			boolean isBatch = filePostfix.equalsIgnoreCase("batch");
			if (isBatch) {
				ReloadableBatch batch = new ReloadableBatch(file, rl, loader, interpret, true);
				batch.get();
				engine.loadBatch(fileName, batch);
			}
		}
		
		DynObject prototype = Context.getPrototype();
		prototype.setInstance(BatchEngine.class, engine);
		container.configEvent(engine);

	}
}
