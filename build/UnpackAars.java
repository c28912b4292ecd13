/*
 * Unpacks Android library archives and generates R sources with aapt, and skips all of it when a
 * stamp file is at least as new as every input. The loop walks the test AAR folder. An archive
 * whose name is also in the main folder counts as main: its jars go to classes, and its res,
 * manifest and R.txt are extracted for aapt. Test-only archives give only their jars, which go to
 * test-classes. A small supplement package is built first and passed as an include to the main
 * aapt run, which writes R.java under generated-sources/r and a resources.ap_ package. The stamp
 * is written last.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step (generate-sources): unpacks the AARs that the dependency plugin copied into
 * TARGET/aars/{main,test}, then runs Debian's aapt once for the app and every library package.
 * Usage: java build/UnpackAars.java BASEDIR TARGET
 */
public class UnpackAars {
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]), target = Paths.get(args[1]);
        Path mainAars = target.resolve("aars/main"), testAars = target.resolve("aars/test");
        Path work = target.resolve("aar-res"), stamp = target.resolve("aar-res/.stamp");
        Path manifest = base.resolve("src/main/AndroidManifest.xml"), res = base.resolve("src/main/res");
        Path supplement = base.resolve("build/supplement");
        // Whole trees are walked, and this script is one of the inputs, so editing the build step
        // also makes the stamp stale.
        long newest = newest(mainAars, testAars, res, manifest, supplement, base.resolve("build/UnpackAars.java"));
        // Work is skipped only when both class folders still exist, because the jars unpacked into
        // them are lost if those folders are cleaned apart from aar-res.
        if (Files.exists(stamp) && Files.getLastModifiedTime(stamp).toMillis() >= newest
                && Files.exists(target.resolve("classes")) && Files.exists(target.resolve("test-classes"))) {
            return;
        }
        // The stamp lives inside work, so this delete also removes it; a run that stops early
        // cannot be taken for a finished one.
        deleteTree(work);
        Files.createDirectories(work);
        // Only file names are compared. The loop below reads just the test folder, so a main AAR
        // is unpacked only if a file of the same name is also there.
        Set<String> mainNames = list(mainAars).map(p -> p.getFileName().toString()).collect(Collectors.toSet());
        List<String> extraPackages = new ArrayList<>();
        List<String> resDirs = new ArrayList<>();
        for (Path aar : list(testAars).collect(Collectors.toList())) {
            String name = aar.getFileName().toString();
            boolean isMain = mainNames.contains(name);
            Path classes = target.resolve(isMain ? "classes" : "test-classes");
            // Each archive gets its own folder, for example core.aar becomes aar-res/core.
            Path dir = work.resolve(name.replaceAll("\\.aar$", ""));
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    // classes.jar and every jar under libs/ are merged into one class folder.
                    // Archives are taken in sorted name order, and a later file of the same path
                    // replaces an earlier one.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unjar(zip.getInputStream(e), classes);
                    } else if (isMain && (n.startsWith("res/") || n.equals("AndroidManifest.xml") || n.equals("R.txt"))) {
                        Path out = dir.resolve(n);
                        Files.createDirectories(out.getParent());
                        byte[] data = zip.getInputStream(e).readAllBytes();
                        // Only values XML is rewritten. For example, <id name="a"/> and <id
                        // name="a"></id> both become <item name="a" type="id"/>.
                        if (n.startsWith("res/values") && n.endsWith(".xml")) {
                            // aapt 1 wants <item type="id"> where newer AARs write <id>
                            String s = new String(data, "UTF-8")
                                    .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>")
                                    .replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item name=\"$1\" type=\"id\"/>");
                            data = s.getBytes("UTF-8");
                        }
                        Files.write(out, data);
                    }
                }
            }
            // Test-only archives add no resource folder and no package to the aapt run.
            if (!isMain) continue;
            Path rtxt = dir.resolve("R.txt");
            // An absent or empty R.txt keeps the archive's package out of --extra-packages, so
            // aapt generates no R class for it.
            if (Files.exists(rtxt) && Files.size(rtxt) > 0) {
                // A non-empty R.txt is expected to come with the archive's manifest; without one,
                // readString throws and the build step fails.
                String m = Files.readString(dir.resolve("AndroidManifest.xml"));
                java.util.regex.Matcher pm = java.util.regex.Pattern.compile("package=\"([^\"]+)\"").matcher(m);
                // Only the first package attribute is used, and a duplicate is skipped, so each
                // package appears once in the list.
                if (pm.find() && !extraPackages.contains(pm.group(1))) extraPackages.add(pm.group(1));
            }
            if (Files.isDirectory(dir.resolve("res"))) resDirs.add(dir.resolve("res").toString());
        }

        // android:lStar (API 31) is missing from Debian's framework-res.apk: a tiny package "android" adds it
        Path supplementApk = work.resolve("supplement.apk");
        // The supplement package must exist before the main run, which loads it with -I next to
        // the framework package.
        run("aapt", "package", "-f", "-x", "-M", supplement.resolve("AndroidManifest.xml").toString(),
                "-S", supplement.resolve("res").toString(), "-F", supplementApk.toString());

        Path gen = target.resolve("generated-sources/r");
        deleteTree(gen);
        Files.createDirectories(gen);
        // -m places the R sources in package folders under -J. --auto-add-overlay lets the library
        // -S folders add resources that the app's res folder lacks.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", supplementApk.toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-S", res.toString()));
        for (String d : resDirs) { cmd.add("-S"); cmd.add(d); }
        // For example, packages a.b and c.d give "--extra-packages a.b:c.d", so aapt writes an R
        // class for each.
        if (!extraPackages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", extraPackages)); }
        cmd.addAll(List.of("-J", gen.toString(), "-F", target.resolve("resources.ap_").toString()));
        run(cmd.toArray(new String[0]));
        // The stamp is empty; only its modification time is compared on the next run.
        Files.write(stamp, new byte[0]);
    }

    static Stream<Path> list(Path dir) throws IOException {
        // A missing folder yields an empty stream rather than an error, so a build with no AARs
        // still runs.
        if (!Files.isDirectory(dir)) return Stream.empty();
        return Files.list(dir).filter(p -> p.toString().endsWith(".aar")).sorted();
    }

    /**
     * Returns 0 when no path exists. Directories count too, so deleting a file, which changes its
     * folder's time, also makes the stamp stale.
     */
    static long newest(Path... paths) throws IOException {
        long max = 0;
        for (Path p : paths) {
            if (!Files.exists(p)) continue;
            try (Stream<Path> s = Files.walk(p)) {
                for (Path f : (Iterable<Path>) s::iterator) max = Math.max(max, Files.getLastModifiedTime(f).toMillis());
            }
        }
        return max;
    }

    static void unjar(InputStream in, Path dest) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            // Jar manifests are dropped, since many jars merged into one folder would otherwise
            // overwrite each other's copy.
            if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
            Path out = dest.resolve(e.getName()).normalize();
            // An entry whose normalized path leaves dest, such as one starting with ../, is
            // skipped.
            if (!out.startsWith(dest)) continue;
            Files.createDirectories(out.getParent());
            // ZipInputStream serves only the current entry's bytes, so each copy stops at the end
            // of that entry.
            Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // prints aapt's output less the framework table's ResourceType noise
    static void run(String... cmd) throws Exception {
        // Stderr is merged into stdout, and the output is read to the end before waitFor, so the
        // child cannot block on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        out.lines().filter(l -> !l.startsWith("ResourceType W")).forEach(System.err::println);
        // Exiting here stops the build before the stamp is written, so the next run starts over.
        if (p.waitFor() != 0) {
            System.err.println("failed: " + String.join(" ", cmd));
            System.exit(1);
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order sorts a/b before a, so files are deleted before the folders that hold
            // them.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}
