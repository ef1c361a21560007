// Build tool: the Android Gradle plugin's two data-binding steps without Gradle (databinding-compiler-common 8.7.0).
// Strips <layout> files into a res copy for aapt, writes layout-info XML and the XBinding base classes + class log.
// Args: <package> <res in> <res out> <layout-info dir> <base-class source dir> <class-log dir>
import android.databinding.tool.BaseDataBinder;
import android.databinding.tool.LayoutXmlProcessor;
import android.databinding.tool.store.LayoutInfoInput;
import android.databinding.tool.util.L;
import android.databinding.tool.writer.JavaFileWriter;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import javax.tools.Diagnostic;

/**
 * Runs the two steps in order: processResources strips the layouts and writeLayoutInfoFiles fills
 * info, which LayoutInfoInput then reads to write the base classes into src and the class log into
 * log.
 */
public class DataBindingGen {
    public static void main(String[] a) throws Exception {
        String pkg = a[0];
        File resIn = new File(a[1]), resOut = new File(a[2]), info = new File(a[3]), src = new File(a[4]), log = new File(a[5]);
        // The output directory is wiped below, so equal paths would delete the layouts before they
        // are read; canonical files also catch relative paths and links to the same folder.
        if (resOut.getCanonicalFile().equals(resIn.getCanonicalFile())) throw new IllegalArgumentException("res out = res in");
        // A one-element array lets the lambda set the flag; any ERROR sent through L makes the
        // process exit 1, but only after all output is written.
        boolean[] failed = {false};
        L.setClient((kind, msg, el) -> {
            if (kind == Diagnostic.Kind.ERROR) failed[0] = true;
            // NOTE and OTHER messages are dropped; warnings and errors go to stderr.
            if (kind != Diagnostic.Kind.NOTE && kind != Diagnostic.Kind.OTHER) System.err.println(kind + ": " + msg);
        });
        JavaFileWriter writer = new JavaFileWriter() {
            @Override public void writeToFile(String canonicalName, String contents) {
                // A name such as a.b.XBinding becomes src/a/b/XBinding.java.
                writeToFile(new File(src, canonicalName.replace('.', File.separatorChar) + ".java"), contents);
            }
            @Override public void deleteFile(String canonicalName) {
                new File(src, canonicalName.replace('.', File.separatorChar) + ".java").delete();
            }
        };
        // Each output directory is emptied and recreated, so files from layouts removed since the
        // last run do not stay behind.
        for (File d : new File[] {resOut, info, src, log}) { delete(d); d.mkdirs(); }
        // Scratch directory handed to LayoutInfoInput and removed once generateAll returns.
        File tmp = Files.createTempDirectory("dbgen").toFile();
        LayoutXmlProcessor processor = new LayoutXmlProcessor(pkg, writer, f -> f, true);
        processor.processResources(new LayoutXmlProcessor.ResourceInput(false, resIn, resOut), false, true);
        processor.writeLayoutInfoFiles(info);
        new BaseDataBinder(new LayoutInfoInput(new LayoutInfoInput.Args(List.of(), List.of(), info, List.of(), log,
                tmp, pkg, false, null, true, false, true)), null).generateAll(writer);
        delete(tmp);
        if (failed[0]) System.exit(1);
    }

    /**
     * Deletes a tree bottom-up: reverse-sorted paths put children before their parent, so each
     * directory is empty when its delete runs; a missing directory is left alone, and failed
     * deletes are ignored because File.delete only returns false.
     */
    static void delete(File d) throws Exception {
        if (d.exists()) try (var s = Files.walk(d.toPath())) {
            s.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
    }
}
