/*
 * Unpacks AAR archives so that their classes end up on a plain class path. main calls unpackAll
 * for aar-files/main into classes first. It then calls unpackAll for aar-files/test into
 * test-classes, passing the main names so that an AAR already unpacked for main is skipped.
 * unpackAll extracts each whole AAR under aar/NAME, walks that directory, and extracts every .jar
 * found there into the class directory, using unzip for both levels.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step: Maven puts no AAR on a class path. Unpacks each AAR copied to target/aar-files/main
 * into target/aar/NAME/ (for its res/) and its classes.jar and libs/*.jar into target/classes;
 * the test-only AARs (target/aar-files/test, less those of main) into target/test-classes.
 * Usage: java build/UnpackAars.java TARGET_DIR
 */
public class UnpackAars {
    public static void main(String[] args) throws IOException {
        Path target = Path.of(args[0]);
        Files.createDirectories(target.resolve("generated-sources/r"));
        Set<String> main = unpackAll(target.resolve("aar-files/main"), target, target.resolve("classes"), Set.of());
        unpackAll(target.resolve("aar-files/test"), target, target.resolve("test-classes"), main);
    }

    private static Set<String> unpackAll(Path from, Path target, Path classes, Set<String> skip) throws IOException {
        Set<String> names = new HashSet<>();
        if (!Files.isDirectory(from)) {
            return names;
        }
        try (Stream<Path> aars = Files.list(from)) {
            for (Path aar : (Iterable<Path>) aars::iterator) {
                // Only a trailing .aar is stripped: app-release.aar becomes app-release, while a
                // file without that suffix keeps its whole name.
                String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
                // Names are recorded before the skip check, so the returned set covers every file
                // listed, including the skipped ones.
                names.add(name);
                if (skip.contains(name)) {
                    continue;
                }
                Path dir = target.resolve("aar").resolve(name);
                unzip(Files.newInputStream(aar), dir);
                try (Stream<Path> jars = Files.walk(dir)) {
                    for (Path jar : (Iterable<Path>) jars::iterator) {
                        // Matches any path ending in .jar at any depth, so classes.jar and the
                        // jars under libs/ all land in the same class directory. A later jar's
                        // entry replaces an earlier file with the same path.
                        if (jar.toString().endsWith(".jar")) {
                            unzip(Files.newInputStream(jar), classes);
                        }
                    }
                }
            }
        }
        return names;
    }

    private static void unzip(InputStream in, Path dir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                Path out = dir.resolve(e.getName()).normalize();
                // An entry whose normalized path leaves dir, such as ../x, is skipped instead of
                // failing the unpack.
                if (!out.startsWith(dir)) {
                    continue;
                }
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
