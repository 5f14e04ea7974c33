import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step (run by exec-maven-plugin in generate-sources): unpacks the AARs that Maven copied,
 * puts their classes on the class paths and links their res/ with the app's through Debian's aapt,
 * which writes R.java for the app and every library package and the resources .ap_ that
 * Robolectric loads.
 *
 * Arguments: basedir buildDir
 */
public class AndroidResources {
    /**
     * Passed to aapt with -I, so the app's resources can refer to framework resources.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Captures the value of the package attribute by a plain text match; only the first match in a
     * manifest is used.
     */
    static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]);
        Path build = Path.of(args[1]);
        Path aars = build.resolve("aars");
        Path unpacked = build.resolve("aar");
        Path gen = build.resolve("generated-sources/r");
        Path android = build.resolve("android");
        Files.createDirectories(gen);
        Files.createDirectories(android);

        List<String> resDirs = new ArrayList<>();
        // Packages that aapt also writes an R class for. The two fixed ones come first; the
        // LinkedHashSet keeps insertion order and drops a library package that is already listed,
        // so --extra-packages never repeats one.
        Set<String> packages = new LinkedHashSet<>(Arrays.asList("com.milador.lib", "com.growingio.android.sdk"));
        Set<String> mainAars = new LinkedHashSet<>();
        // listFiles returns null when the folder is missing, so without aars/main every AAR is
        // treated as test-only.
        File[] main = aars.resolve("main").toFile().listFiles();
        for (File aar : main == null ? new File[0] : main) {
            mainAars.add(aar.getName());
        }
        File[] all = aars.resolve("all").toFile().listFiles();
        // Sorting by name fixes the order of unpacking and of the -S folders, whatever order the
        // file system lists them in.
        Arrays.sort(all == null ? new File[0] : all);
        for (File aar : all == null ? new File[0] : all) {
            boolean forMain = mainAars.contains(aar.getName());
            // Jars of a main AAR go to the main class output; jars of any other AAR go only to the
            // test class output.
            Path into = build.resolve(forMain ? "classes" : "test-classes");
            // For example, foo-1.2.aar is copied to aar/foo-1.2.
            Path dir = unpacked.resolve(aar.getName().replaceAll("\\.aar$", ""));
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                    String name = entry.getName();
                    if (entry.isDirectory()) {
                        continue;
                    }
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(entry)) {
                            unjar(in, into);
                        }
                    } else if (forMain && (name.startsWith("res/") || name.equals("AndroidManifest.xml"))) {
                        Path out = dir.resolve(name);
                        Files.createDirectories(out.getParent());
                        try (InputStream in = zip.getInputStream(entry)) {
                            // REPLACE_EXISTING lets a rerun overwrite files left by an earlier
                            // build.
                            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
            if (!forMain) {
                continue;
            }
            Path res = dir.resolve("res");
            // An AAR with no res/, or one holding only empty folders, adds neither an -S folder
            // nor a package, even when it has a manifest.
            if (Files.isDirectory(res) && hasFiles(res)) {
                resDirs.add(res.toString());
                Path manifest = dir.resolve("AndroidManifest.xml");
                if (Files.exists(manifest)) {
                    Matcher m = PACKAGE.matcher(Files.readString(manifest, StandardCharsets.UTF_8));
                    // A manifest without a package attribute adds no package.
                    if (m.find()) {
                        packages.add(m.group(1));
                    }
                }
            }
        }

        // -f forces overwriting and -m makes package folders under the -J folder. The app's own
        // res is the first -S, followed by the library folders in sorted order.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m",
                "-J", gen.toString(),
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-S", base.resolve("src/main/res").toString()));
        for (String res : resDirs) {
            cmd.add("-S");
            cmd.add(res);
        }
        Path assets = base.resolve("src/main/assets");
        // Assets are optional, so -A is passed only when the folder exists.
        if (Files.isDirectory(assets)) {
            cmd.add("-A");
            cmd.add(assets.toString());
        }
        // --auto-add-overlay lets a library res folder add new resources rather than only override
        // existing ones. --extra-packages takes the package set joined with ':', and aapt writes
        // an R copy for each of those packages.
        cmd.addAll(Arrays.asList("--auto-add-overlay", "--no-version-vectors",
                "--extra-packages", String.join(":", packages),
                "-I", FRAMEWORK,
                "-F", android.resolve("resources.ap_").toString(),
                "--output-text-symbols", android.toString()));
        // Merging stderr into stdout lets one reader drain all output. Reading it fully before
        // waitFor keeps aapt from stalling on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                // Warning lines and missing-translation notices are dropped. Every other line is
                // kept but printed only if aapt fails.
                if (!line.contains("warning:") && !line.contains("does not exist in translations")) {
                    out.append(line).append('\n');
                }
            }
        }
        int rc = p.waitFor();
        if (rc != 0) {
            System.err.print(out);
            throw new IllegalStateException("aapt failed (" + rc + ")");
        }

        // Only R is wanted: the app's Manifest class stands in the tree, the libraries' are unused.
        try (var s = Files.walk(gen)) {
            // Path.endsWith compares whole name elements, so this matches files named exactly
            // Manifest.java in every package folder, and not, say, AppManifest.java.
            for (Path f : (Iterable<Path>) s.filter(f -> f.endsWith("Manifest.java"))::iterator) {
                Files.delete(f);
            }
        }

        // Runs only after aapt has succeeded, so a resource failure stops the build before gcc is
        // tried.
        compileNativeStandIns(base, build);

        // Robolectric finds the manifest, resources and assets through this file on the test class path.
        Path config = build.resolve("generated-test-resources/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // All paths are absolute, built from basedir and buildDir. The package is fixed rather
        // than read from the manifest, and the assets path is written even when that folder does
        // not exist.
        Files.writeString(config, "android_custom_package=com.milador.musicplayalong\n"
                + "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + android.resolve("resources.ap_") + "\n"
                + "android_merged_assets=" + assets + "\n");
    }

    /**
     * Compiles each stand-in for a native library, stubs/jni/NAME.c, into BUILD/native/libNAME.so
     * with the machine's gcc, for the tests' java.library.path.
     */
    static void compileNativeStandIns(Path base, Path build) throws Exception {
        // listFiles returns null when stubs/jni is missing, which means there is nothing to
        // compile.
        File[] sources = base.resolve("stubs/jni").toFile().listFiles((dir, name) -> name.endsWith(".c"));
        if (sources == null) {
            return;
        }
        Path out = build.resolve("native");
        Files.createDirectories(out);
        // The java.home of the JVM running this step supplies the JNI headers for both include
        // paths.
        String javaHome = System.getProperty("java.home");
        for (File c : sources) {
            // For example, stubs/jni/foo.c becomes native/libfoo.so, the file name that
            // System.loadLibrary("foo") looks for on Linux.
            Path lib = out.resolve("lib" + c.getName().replaceAll("\\.c$", "") + ".so");
            // A library newer than its source is skipped, and equal times rebuild. Only the .c
            // file's time is compared, so changing a header alone does not trigger a rebuild.
            if (Files.exists(lib) && Files.getLastModifiedTime(lib).compareTo(Files.getLastModifiedTime(c.toPath())) > 0) {
                continue;
            }
            // inheritIO sends gcc's messages straight to the build console, and -lm links the math
            // library.
            Process p = new ProcessBuilder("gcc", "-shared", "-fPIC", "-O2",
                    "-I" + javaHome + "/include", "-I" + javaHome + "/include/linux",
                    "-o", lib.toString(), c.toString(), "-lm").inheritIO().start();
            if (p.waitFor() != 0) {
                throw new IllegalStateException("gcc failed on " + c);
            }
        }
    }

    static boolean hasFiles(Path dir) throws IOException {
        try (var s = Files.walk(dir)) {
            // Returns true as soon as any regular file is found at any depth.
            return s.anyMatch(Files::isRegularFile);
        }
    }

    static void unjar(InputStream jar, Path into) throws IOException {
        // The ZipInputStream is left open, and the caller's try-with-resources closes the
        // underlying stream.
        ZipInputStream zin = new ZipInputStream(jar);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String name = e.getName();
            // META-INF/ entries are skipped, so manifests and signature files of several jars
            // don't pile into one class folder. Names containing ".." are skipped, so no entry is
            // written above into.
            if (e.isDirectory() || name.startsWith("META-INF/") || name.contains("..")) {
                continue;
            }
            Path out = into.resolve(name);
            Files.createDirectories(out.getParent());
            // Files.copy stops at the end of the current entry. When two jars hold the same class,
            // the one processed later overwrites the earlier.
            Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
