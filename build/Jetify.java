import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import com.android.tools.build.jetifier.processor.TransformationResult;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Set;

/**
 * Rewrites each AAR named on the command line, in place, from the support library (android.support.*)
 * to androidx with the jetifier's default mapping: its classes and its layout, menu and manifest XML.
 * Run by the build (pom.xml) on the copied AARs, before build/android.sh unpacks them.
 */
public class Jetify {
    @SuppressWarnings("deprecation") // createProcessor3 is marked deprecated in this jetifier version
    public static void main(String[] args) throws Exception {
        Processor processor = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, false, false, false, null);
        for (String arg : args) {
            File aar = new File(arg);
            File out = new File(aar.getParentFile(), "jetified-" + aar.getName());
            TransformationResult result = processor.transform2(Set.of(new FileMapping(aar, out)), true, false);
            if (!out.isFile()) throw new IllegalStateException("jetifier wrote no " + out);
            Files.move(out.toPath(), aar.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("jetified " + aar.getName() + ": " + result.getNumberOfLibsModified() + " modified");
        }
    }
}
