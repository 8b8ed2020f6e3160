/*
 * Supplies an IBatch compiled from one batch DSL file. On create, the DSL is generated to Java and
 * compiled, and the class bytes are rewritten with DataTransformer. The resulting class is then
 * instantiated into ref, while file tracking and the autoReload flag are handled by
 * ReloadableSupplier.
 */
package mirevel.dsl.batch;

import com.google.common.io.Files;

import java.io.File;

import org.eclipse.emf.common.util.URI;
import org.eclipse.xtext.xbase.lib.Exceptions;

import mirevel.Batch.IBatch;
import mirevel.asm.ClassNameGen;
import mirevel.asm.ClassTransformerBuilder;
import mirevel.asm.ContextBytecodeFactory;
import mirevel.asm.InterfaceFactory;
import mirevel.convert.DslToJava;
import mirevel.convert.JavaToClass;
import mirevel.engine.DataTransformer;
import mirevel.engine.context.Log;
import mirevel.util.ReloadableSupplier;
import mirevel.util.ResourceLocator;

public class ReloadableBatch extends ReloadableSupplier<IBatch> {

    private DslToJava interpret;

    private final ResourceLocator rl;

    private ClassLoader parent;

    public ReloadableBatch(File f, ResourceLocator rl, ClassLoader loader, DslToJava interpret, boolean autoReload) {
        super(f, autoReload);
        this.rl = rl;
        this.parent = loader;
        this.interpret = interpret;
    }

    @Override
    public void create() {
        try {
            Class<?> clazz = loadBatchClass(this.f);
            // Needs an accessible no-argument constructor; any failure is rethrown unchecked
            // through sneakyThrow.
            this.ref = (IBatch) clazz.newInstance();
        } catch (final Exception e) {
            throw Exceptions.sneakyThrow(e);
        }
    }

    public Class loadBatchClass(File dslFile) {
        try {
            Log.info("装载batch定义类：" + dslFile.getPath());
            // Takes the text up to the first dot, so "daily.batch" gives "daily", which names the
            // generated class file.
            String dslFileName = dslFile.getName().substring(0, dslFile.getName().indexOf("."));
            String rlRoot = this.rl.getRoot();
            String rootPath = rlRoot.replace("\\", "/");
            URI sourceURI = null;
            URI outURI = null;
            // Under an "/app" root, source and output paths are taken relative to that directory
            if (!(rootPath.indexOf("/app") == -1)) {
                // Example: root "C:\work\app\proj" becomes "C:/work/app/proj" and then "app/proj",
                // so the source is "app/proj/batch/x.batch". Output goes to "tmp/<parent of the
                // batch directory>/batch/".
                rootPath = rootPath.substring(rootPath.indexOf("/app") + 1);
                sourceURI = URI.createURI(rootPath + "/batch/" + dslFile.getName());
                File batchDir = this.rl.getFile("batch");
                String projectName = batchDir.getParentFile().getName();
                outURI = URI.createURI("tmp/" + projectName + "/batch/");
            } else {
                sourceURI = URI.createURI("batch/" + dslFile.getName());
                outURI = URI.createURI("tmp/batch/");
            }
            interpret.runGenerator(sourceURI, outURI);
            JavaToClass.compile(outURI.toString(), dslFileName, this.parent);
            Log.info("java文件转换class文件完成！");
            // The output URI already ends in "/", so this is a relative path such as
            // "tmp/batch/daily.class".
            File classFile = new File(outURI + dslFileName + ".class");
            final ClassNameGen nameGen = new ClassNameGen("mirevel.transactionProxy");
            InterfaceFactory fac = new InterfaceFactory(parent, nameGen::apply);
            fac.addBytecodeFactory(Runnable.class, new ContextBytecodeFactory(Runnable.class));
            byte[] data = Files.toByteArray(classFile);
            // The transformed class is defined through the interface factory's loader, which is
            // built on the parent loader and has the Runnable bytecode factory registered.
            ClassTransformerBuilder transformer = new ClassTransformerBuilder(fac.loader).transformer(DataTransformer.class);
            return transformer.build(data);
        } catch (Exception ex) {
            throw Exceptions.sneakyThrow(ex);
        }
    }
}
