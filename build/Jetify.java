// Rewrites the old support-library class names in a library jar to their AndroidX names.
import java.io.*;
import java.util.*;
import java.util.zip.*;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

/**
 * Rewrites support-library class names in a jar to their AndroidX names. Usage: Jetify <input jar>
 * <output jar>. Entries are copied in input order.
 */
public class Jetify {
    /**
     * The first prefix that matches wins, so a longer prefix must come before any shorter one it
     * starts with: v4/content/res/ before v4/content/, and the two AppCompat widget entries before
     * v7/widget/.
     */
    static final String[][] NAMES = {
            {"android/support/annotation/", "androidx/annotation/"},
            {"android/support/v4/content/res/", "androidx/core/content/res/"},
            {"android/support/v4/content/", "androidx/core/content/"},
            {"android/support/v4/graphics/", "androidx/core/graphics/"},
            {"android/support/v4/view/", "androidx/core/view/"},
            {"android/support/v4/util/", "androidx/collection/"},
            {"android/support/v7/widget/AppCompat", "androidx/appcompat/widget/AppCompat"},
            {"android/support/v7/widget/TintTypedArray", "androidx/appcompat/widget/TintTypedArray"},
            {"android/support/v7/widget/", "androidx/recyclerview/widget/"},
            {"android/support/v7/app/", "androidx/appcompat/app/"},
    };

    public static void main(String[] args) throws IOException {
        Remapper remapper = new Remapper() {
            @Override
            public String map(String name) {
                for (String[] n : NAMES)
                    if (name.startsWith(n[0])) return n[1] + name.substring(n[0].length());
                return name;
            }
        };
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Reads only the current entry, up to its end.
                byte[] data = in.readAllBytes();
                if (e.getName().endsWith(".class")) {
                    // Flags 0 keep the frames and max values as read; renaming types does not
                    // change stack sizes.
                    ClassWriter writer = new ClassWriter(0);
                    new ClassReader(data).accept(new ClassRemapper(writer, remapper), 0);
                    data = writer.toByteArray();
                }
                // Uses a fresh entry so the input's size and CRC are not carried over, since
                // rewritten class bytes can differ in length.
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(data);
            }
        }
    }
}
