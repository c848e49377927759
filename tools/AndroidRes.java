/*
 * Turns Android library archives plus an app's manifest, resources and assets into class-path
 * entries, a merged manifest, a compiled resource package, generated R sources and a Robolectric
 * config. main parses the --key=value arguments into the shared static opt map, which the helpers
 * below read. It then unpacks the archives and compares a SHA-256 fingerprint of the inputs with
 * the stamp from the last run, stopping early on a match. Otherwise it clears the work and R
 * output, scans the unpacked archives into Lib records, merges manifests, compiles a small extra
 * framework package for newer names, runs aapt and derives library R classes from aapt's R.txt.
 * The stamp is written only after every step has succeeded, so a run that throws is redone in full
 * next time.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Android part of the Maven build, run by maven-antrun as a single-file Java program (JDK 11+):
 *
 *  1. unzips every AAR listed by maven-dependency-plugin:build-classpath into target/aar/ and the
 *     classes of its classes.jar (+ libs/*.jar) into target/classes (test-only AARs: target/test-classes);
 *     AAR res written for aapt2 is made digestible for aapt v1 (sanitizeRes);
 *  2. merges the libraries' manifest entries into the app manifest (a minimal manifest merger);
 *  3. builds a stub "android" package with the framework resources newer than framework-res.apk
 *     (API 29) that the resources use (android:lStar, @android:color/system_*), ids from android-all;
 *  4. runs Debian's aapt (v1): app res first, then every AAR's res as overlays, -I framework-res.apk
 *     -I stub; output resources.ap_ (binary resources for Robolectric), R.java for the app package
 *     and --extra-packages (same ids), R.txt;
 *  5. writes R.java for every library package from the libraries' own R.txt with the app's final ids
 *     (AAR classes.jar contain no R class, and library code reads these fields at run time);
 *  6. writes com/android/tools/test_config.properties for Robolectric;
 *  skips 2-6 when its inputs did not change.
 *
 * Options (--name=value): package extra-packages manifest res assets aar-list test-aar-list aar-dir
 *   classes test-classes framework android-all work r-out test-config [aapt] [max-res-version]
 */
public class AndroidRes {
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    static final String TOOLS_NS = "http://schemas.android.com/tools";
    /**
     * Filled by main's parsing loop before anything else runs; every helper that reads an option
     * depends on that order.
     */
    static Map<String, String> opt = new HashMap<>();

    /**
     * One unpacked archive directory as built by scanAars: pkg is null when its manifest has no
     * package attribute, res is null when res is missing or empty, rTxt is null when R.txt is
     * missing or empty.
     */
    record Lib(String name, Path dir, String pkg, Path res, Path rTxt) {}

    public static void main(String[] args) throws Exception {
        // The first two characters are dropped and the rest is split at the first '=', e.g.
        // --res=src/main/res gives key res and value src/main/res; a later repeat of a key
        // overwrites the earlier value, and an argument without '=' makes substring throw.
        for (String a : args) {
            int i = a.indexOf('=');
            opt.put(a.substring(2, i), a.substring(i + 1));
        }
        long t0 = System.currentTimeMillis();
        String appPkg = opt.get("package");
        Path work = Paths.get(opt.get("work"));
        Path rOut = Paths.get(opt.get("r-out"));
        Path aarDir = Paths.get(opt.get("aar-dir"));
        // Unpacking runs before the up-to-date check, so the class output directories are
        // refreshed even when the resource steps are skipped; unpackAars skips archives that have
        // not changed.
        unpackAars(readList(opt.get("aar-list")), aarDir.resolve("main"), Paths.get(opt.get("classes")));
        unpackAars(readList(opt.get("test-aar-list")), aarDir.resolve("test"), Paths.get(opt.get("test-classes")));

        // up to date?  (inputs: options, this tool, AAR list, app manifest/res/assets, framework apk)
        String fingerprint = fingerprint(args);
        Path stampFile = work.resolve(".inputs");
        String testConfigOpt = opt.get("test-config");
        // Skips only when the fingerprint matches and the outputs still exist; the test config
        // file is required only when that option was given.
        if (Files.exists(stampFile) && Files.readString(stampFile).equals(fingerprint)
                && Files.exists(work.resolve("resources.ap_")) && Files.isDirectory(rOut)
                && (testConfigOpt == null || Files.exists(Paths.get(testConfigOpt)))) {
            System.out.println("[android-res] resources up to date (" + (System.currentTimeMillis() - t0) + " ms)");
            return;
        }
        // Both trees are cleared so R.java files of packages that are no longer produced do not
        // survive from an earlier run.
        deleteTree(work);
        deleteTree(rOut);
        Files.createDirectories(work);
        Files.createDirectories(rOut);
        // Only the main archives take part in manifest merging and resource compilation; test
        // archives contribute classes only.
        List<Lib> libs = scanAars(aarDir.resolve("main"));
        Path manifest = work.resolve("AndroidManifest.xml");
        mergeManifest(Paths.get(opt.get("manifest")), libs, appPkg, manifest);

        List<Path> includes = new ArrayList<>();
        includes.add(Paths.get(opt.get("framework")));
        // allRes is used only to find framework references for the stub; the -S arguments below
        // are built separately in the same order.
        List<Path> allRes = new ArrayList<>();
        if (Files.isDirectory(Paths.get(opt.get("res")))) allRes.add(Paths.get(opt.get("res")));
        for (Lib l : libs) if (l.res != null) allRes.add(l.res);
        // Returns null when the framework apk already has every referenced name, and then only the
        // framework apk is passed with -I.
        Path stub = frameworkStub(allRes, manifest, work);
        if (stub != null) includes.add(stub);

        Path apk = work.resolve("resources.ap_");
        Path appR = work.resolve("r-app");
        Files.createDirectories(appR);
        // -f overwrites outputs, -m places R.java in package directories under -J, and
        // --output-text-symbols writes R.txt into work, which readSymbols reads after the run.
        List<String> cmd = new ArrayList<>(List.of(opt.getOrDefault("aapt", "aapt"), "package", "-f", "-m",
                "--auto-add-overlay", "--no-version-vectors",
                "-M", manifest.toString(), "-F", apk.toString(), "-J", appR.toString(),
                "--output-text-symbols", work.toString()));
        // The same option also makes frameworkStub ignore resource directories qualified above
        // that version.
        if (opt.containsKey("max-res-version")) { cmd.add("--max-res-version"); cmd.add(opt.get("max-res-version")); }
        String extra = opt.getOrDefault("extra-packages", "");
        if (!extra.isBlank()) { cmd.add("--extra-packages"); cmd.add(extra); }
        for (Path p : includes) { cmd.add("-I"); cmd.add(p.toString()); }
        Path appRes = Paths.get(opt.get("res"));
        // aapt takes the first match from left to right among -S directories, so the app's res
        // goes first and wins over library resources of the same name.
        if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
        for (Lib l : libs) if (l.res != null) { cmd.add("-S"); cmd.add(l.res.toString()); }
        Path assets = opt.containsKey("assets") ? Paths.get(opt.get("assets")) : null;
        if (assets != null && Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        // Arguments are joined with backslash line continuations, giving a shell-readable copy of
        // the exact command next to its outputs.
        Files.writeString(work.resolve("aapt-command.txt"), String.join(" \\\n  ", cmd) + "\n");
        run(cmd);

        // app R (+ extra packages) from aapt, library R from their R.txt
        copyTree(appR, rOut);
        // Keys are "type name" and values "javaType value", e.g. the line "int string app_name
        // 0x7f0b0001" gives key "string app_name" and value "int 0x7f0b0001".
        Map<String, String> symbols = readSymbols(work.resolve("R.txt"));
        // Packages that aapt already wrote R for are excluded; a blank extra splits to one empty
        // string, which matches no package.
        Set<String> done = new HashSet<>(Arrays.asList(extra.split(":")));
        done.add(appPkg);
        int libR = 0, missing = 0;
        // Sorted by package, with every archive of one package grouped so each package gets one
        // R.java.
        Map<String, List<Lib>> byPackage = new TreeMap<>();
        for (Lib l : libs) if (l.rTxt != null && l.pkg != null && !done.contains(l.pkg))
            byPackage.computeIfAbsent(l.pkg, k -> new ArrayList<>()).add(l);
        for (var e : byPackage.entrySet()) {
            missing += writeLibraryR(e.getKey(), e.getValue(), symbols, rOut);
            libR++;
        }

        String testConfig = opt.get("test-config");
        if (testConfig != null) {
            Path tc = Paths.get(testConfig);
            Files.createDirectories(tc.getParent());
            Properties p = new Properties();
            p.setProperty("android_merged_manifest", manifest.toAbsolutePath().toString());
            p.setProperty("android_resource_apk", apk.toAbsolutePath().toString());
            p.setProperty("android_custom_package", appPkg);
            // When no assets directory exists an empty one is created under work, so the property
            // always names an existing directory.
            Path mergedAssets = assets != null && Files.isDirectory(assets) ? assets : Files.createDirectories(work.resolve("assets"));
            p.setProperty("android_merged_assets", mergedAssets.toAbsolutePath().toString());
            try (Writer w = Files.newBufferedWriter(tc)) { p.store(w, "generated by tools/AndroidRes.java"); }
        }
        // Written last: if any step above throws, the stamp stays absent, since work was cleared,
        // and the next run does everything again.
        Files.writeString(stampFile, fingerprint);
        // missing counts library R.txt symbols that got 0 or { } because the app's table has no
        // entry of the same Java type.
        System.out.printf("[android-res] %d AARs (%d with res), R for %s + %d extra + %d libraries"
                + " (%d library symbols not in the app's table -> 0), %s, %d ms%n",
                libs.size(), libs.stream().filter(l -> l.res != null).count(), appPkg,
                extra.isBlank() ? 0 : extra.split(":").length, libR, missing, apk, System.currentTimeMillis() - t0);
    }

    /**
     * Hashes the raw arguments, then each input's path with its size and modification time, not
     * its contents; archives themselves count only through the list files, and adding or removing
     * a file under res or assets changes the walked path list.
     */
    static String fingerprint(String[] args) throws Exception {
        var md = java.security.MessageDigest.getInstance("SHA-256");
        List<Path> inputs = new ArrayList<>();
        for (String k : List.of("manifest", "framework", "aar-list", "test-aar-list")) if (opt.containsKey(k)) inputs.add(Paths.get(opt.get(k)));
        // When the launcher sets this property to the tool's own source file, editing the tool
        // also invalidates the stamp; otherwise that input is left out.
        String self = System.getProperty("jdk.launcher.sourcefile");
        if (self != null) inputs.add(Paths.get(self));
        for (String k : List.of("res", "assets")) {
            Path d = opt.containsKey(k) ? Paths.get(opt.get(k)) : null;
            if (d != null && Files.isDirectory(d)) try (Stream<Path> s = Files.walk(d)) { s.filter(Files::isRegularFile).sorted().forEach(inputs::add); }
        }
        md.update(String.join("\n", args).getBytes(StandardCharsets.UTF_8));
        for (Path p : inputs) {
            md.update(p.toString().getBytes(StandardCharsets.UTF_8));
            if (Files.exists(p)) md.update((Files.size(p) + ":" + Files.getLastModifiedTime(p).toMillis()).getBytes(StandardCharsets.UTF_8));
        }
        return java.util.HexFormat.of().formatHex(md.digest());
    }

    // ------------------------------------------------------------------ AARs
    static List<Path> readList(String file) throws IOException {
        // A missing or blank list file gives an empty list; entries are split on the platform path
        // separator and sorted so the order does not depend on the listing.
        if (file == null || !Files.exists(Paths.get(file))) return List.of();
        String s = Files.readString(Paths.get(file)).trim();
        if (s.isEmpty()) return List.of();
        return Arrays.stream(s.split(File.pathSeparator)).map(Paths::get).sorted().collect(Collectors.toList());
    }

    /**
     * Unzip each AAR into dir/<group-tail>.<artifact>-<version>/ (skipped when up to date) and the
     * classes of its classes.jar and libs/*.jar into classesDir, which Maven puts on the class path.
     * META-INF/services files of several AARs are concatenated; other clashes are reported.
     */
    static void unpackAars(List<Path> aars, Path dir, Path classesDir) throws Exception {
        Files.createDirectories(dir);
        Files.createDirectories(classesDir);
        Map<String, String> origin = new HashMap<>();
        List<String> clashes = new ArrayList<>();
        Map<String, StringBuilder> services = new TreeMap<>();
        for (Path aar : aars) {
            // The third parent of an archive in a group/artifact/version repository layout is the
            // last group segment, e.g. .../org/foo/bar/1.0/bar-1.0.aar gives foo.bar-1.0.
            String name = aar.getParent().getParent().getParent().getFileName() + "."
                    + aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path out = dir.resolve(name);
            Path stamp = out.resolve(".unpacked");
            // An archive is unpacked again when its stamp is missing or older than the archive;
            // sanitizeRes therefore runs once per fresh unpack, over pristine files.
            if (!Files.exists(stamp) || Files.getLastModifiedTime(stamp).compareTo(Files.getLastModifiedTime(aar)) < 0) {
                deleteTree(out);
                // Native libraries, lint.jar and annotations.zip are not extracted; .so is matched
                // at any depth, the two names only at the top level.
                unzip(aar, out, n -> !n.endsWith(".so") && !n.equals("lint.jar") && !n.equals("annotations.zip"));
                if (Files.isDirectory(out.resolve("res"))) sanitizeRes(out.resolve("res"));
                Files.writeString(stamp, aar.toString());
            }
            List<Path> jars = new ArrayList<>();
            if (Files.exists(out.resolve("classes.jar"))) jars.add(out.resolve("classes.jar"));
            if (Files.isDirectory(out.resolve("libs")))
                try (Stream<Path> s = Files.list(out.resolve("libs"))) { s.filter(x -> x.toString().endsWith(".jar")).sorted().forEach(jars::add); }
            for (Path jar : jars) {
                try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(jar.toFile())) {
                    for (var en : Collections.list(z.entries())) {
                        String n = en.getName();
                        if (en.isDirectory() || n.equals("META-INF/MANIFEST.MF")) continue;
                        // Service files from all jars are collected and written after the loop;
                        // the appended newline keeps the last line of one from joining the first
                        // line of the next.
                        if (n.startsWith("META-INF/services/")) {
                            services.computeIfAbsent(n, k -> new StringBuilder())
                                    .append(new String(z.getInputStream(en).readAllBytes(), StandardCharsets.UTF_8)).append('\n');
                            continue;
                        }
                        // origin remembers which archive first wrote each entry; a later archive
                        // with the same name overwrites it when the bytes differ and is reported
                        // unless the entry is under META-INF.
                        String prev = origin.put(n, name);
                        if (prev != null && !n.startsWith("META-INF/")) clashes.add(n + " (" + prev + ", " + name + ")");
                        Path t = classesDir.resolve(n);
                        byte[] data;
                        try (InputStream in = z.getInputStream(en)) { data = in.readAllBytes(); }
                        // Identical files are left untouched so their modification times do not
                        // change.
                        if (Files.exists(t) && Files.size(t) == data.length
                                && Arrays.equals(Files.readAllBytes(t), data)) continue;   // up to date
                        Files.createDirectories(t.getParent());
                        Files.write(t, data);
                    }
                }
            }
        }
        // Every collected service file is rewritten on each run with the concatenation from all
        // jars.
        for (var e : services.entrySet()) {
            Path t = classesDir.resolve(e.getKey());
            Files.createDirectories(t.getParent());
            Files.writeString(t, e.getValue());
        }
        if (!clashes.isEmpty())
            System.out.println("[android-res] WARNING " + clashes.size() + " class-path clashes between AARs, e.g. " + clashes.subList(0, Math.min(5, clashes.size())));
        System.out.println("[android-res] " + aars.size() + " AARs -> " + classesDir);
    }

    /**
     * AAR res is written for aapt2; make it digestible for aapt (v1), in place:
     *   <id name="x"/>                     ->  <item type="id" name="x"/>
     *   <dimen name="d">30%</dimen>        ->  <item type="dimen" format="fraction" name="d">30%</item>
 *   <dimen name="d">4</dimen>          ->  <item type="dimen" format="float" name="d">4</item>
     *   <macro name="m">v</macro>          ->  removed, every @macro/m replaced by v
     *   <attr name="a"/> twice in a declare-styleable -> once; no format= on android: attrs there
     *   "@id/x" outside values/ (aapt2 resolves forward references) -> "@+id/x"
     */
    static void sanitizeRes(Path res) throws Exception {
        // Macros are gathered from all values files in the first pass and substituted into every
        // XML file in the last pass, after they have been removed from their declarations.
        Map<String, String> macros = new HashMap<>();
        List<Path> xml;
        try (Stream<Path> s = Files.walk(res)) { xml = s.filter(x -> x.toString().endsWith(".xml")).sorted().collect(Collectors.toList()); }
        for (Path f : xml) {
            // Only files directly in a directory whose name starts with values are parsed as DOM
            // here.
            if (!f.getParent().getFileName().toString().startsWith("values")) continue;
            Document d = parse(f);
            boolean changed = false;
            // children returns a separate list, so removing a macro element or a duplicate attr
            // during the loop does not disturb the iteration.
            for (Element e : children(d.getDocumentElement())) {
                switch (e.getTagName()) {
                    case "id" -> { d.renameNode(e, null, "item"); e.setAttribute("type", "id"); changed = true; }
                    case "dimen" -> {
                        // E.g. 30% or 50%p becomes a fraction item, 4 or -1.5 a float item; values
                        // with units such as 4dp match neither pattern and stay unchanged.
                        if (e.getTextContent().trim().matches("-?[0-9.]+%p?")) {
                            d.renameNode(e, null, "item"); e.setAttribute("type", "dimen"); e.setAttribute("format", "fraction"); changed = true;
                        } else if (e.getTextContent().trim().matches("-?[0-9.]+")) {
                            d.renameNode(e, null, "item"); e.setAttribute("type", "dimen"); e.setAttribute("format", "float"); changed = true;
                        }
                    }
                    case "macro" -> { macros.put(e.getAttribute("name"), e.getTextContent().trim()); e.getParentNode().removeChild(e); changed = true; }
                    case "declare-styleable" -> {
                        Set<String> seen = new HashSet<>();
                        for (Element a : children(e)) {
                            if (!a.getTagName().equals("attr")) continue;
                            String n = a.getAttribute("name");
                            // The first attr of a name is kept; only that first one can lose
                            // format= when it is an android: attr, later duplicates are removed
                            // outright.
                            if (!seen.add(n)) { e.removeChild(a); changed = true; }
                            else if (n.startsWith("android:") && a.hasAttribute("format")) { a.removeAttribute("format"); changed = true; }
                        }
                    }
                    default -> {}
                }
            }
            if (changed) write(d, f);
        }
        // Plain text replacement in layouts, drawables and other non-values XML: every quoted
        // "@id/ becomes "@+id/, e.g. "@id/title" becomes "@+id/title".
        for (Path f : xml) {
            if (f.getParent().getFileName().toString().startsWith("values")) continue;
            String text = Files.readString(f, StandardCharsets.UTF_8);
            if (text.contains("\"@id/")) Files.writeString(f, text.replace("\"@id/", "\"@+id/"), StandardCharsets.UTF_8);
        }
        if (!macros.isEmpty()) {
            // Unknown macro names are left as written; quoteReplacement makes $ and backslashes in
            // macro values literal.
            Pattern ref = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
            for (Path f : xml) {
                String text = Files.readString(f, StandardCharsets.UTF_8);
                if (!text.contains("@macro/")) continue;
                Matcher m = ref.matcher(text);
                StringBuilder sb = new StringBuilder();
                while (m.find()) {
                    String v = macros.get(m.group(1));
                    m.appendReplacement(sb, Matcher.quoteReplacement(v != null ? v : m.group()));
                }
                m.appendTail(sb);
                Files.writeString(f, sb.toString(), StandardCharsets.UTF_8);
            }
        }
    }

    /**
     * Serialises the DOM unchanged as UTF-8 over the file it came from.
     */
    static void write(Document d, Path f) throws Exception {
        var t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
        t.transform(new DOMSource(d), new StreamResult(f.toFile()));
    }

    static void unzip(Path zip, Path out, java.util.function.Predicate<String> keep) throws IOException {
        try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(zip.toFile())) {
            for (var en : Collections.list(z.entries())) {
                if (en.isDirectory() || !keep.test(en.getName())) continue;
                // Entries whose normalised path falls outside out, such as names containing ../,
                // are not written; existing files are replaced.
                Path t = out.resolve(en.getName()).normalize();
                if (!t.startsWith(out)) continue;
                Files.createDirectories(t.getParent());
                try (InputStream in = z.getInputStream(en)) { Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING); }
            }
        }
    }

    /**
     * Every subdirectory with a manifest becomes a Lib, in sorted directory-name order, which sets
     * the order of manifest merging and of the library -S arguments.
     */
    static List<Lib> scanAars(Path dir) throws Exception {
        List<Lib> out = new ArrayList<>();
        if (!Files.isDirectory(dir)) return out;
        try (Stream<Path> s = Files.list(dir)) {
            for (Path d : s.sorted().collect(Collectors.toList())) {
                Path m = d.resolve("AndroidManifest.xml");
                if (!Files.exists(m)) continue;
                // getAttribute gives an empty string when package is absent, which is stored as a
                // null pkg below.
                String pkg = parse(m).getDocumentElement().getAttribute("package");
                Path res = d.resolve("res");
                boolean hasRes = false;
                if (Files.isDirectory(res))
                    try (Stream<Path> rs = Files.list(res)) { hasRes = rs.findAny().isPresent(); }
                Path r = d.resolve("R.txt");
                boolean hasR = Files.exists(r) && Files.size(r) > 0;
                out.add(new Lib(d.getFileName().toString(), d, pkg.isEmpty() ? null : pkg,
                        hasRes ? res : null, hasR ? r : null));
            }
        }
        return out;
    }

    // ------------------------------------------------------------------ manifest
    static void mergeManifest(Path appManifest, List<Lib> libs, String appPkg, Path out) throws Exception {
        Document doc = parse(appManifest);
        Element root = doc.getDocumentElement();
        // A manifest without <application> gets an empty one so library components have a parent.
        Element app = first(root, "application");
        if (app == null) { app = doc.createElement("application"); root.appendChild(app); }
        Map<String, Element> byKey = new HashMap<>();
        // byKey starts with the app's own components, keyed tag|android:name, so a library never
        // replaces an app entry.
        for (Element e : children(app)) byKey.put(key(e), e);
        Set<String> perms = new HashSet<>();
        // Seeded with tag plus android:name of every top-level element, so a library permission
        // the app already declares is not added again.
        for (Element e : children(root)) perms.add(e.getTagName() + e.getAttributeNS(ANDROID_NS, "name"));
        for (Lib l : libs) {
            Document ld = parse(l.dir.resolve("AndroidManifest.xml"));
            Element lroot = ld.getDocumentElement();
            for (Element e : children(lroot)) {
                String tag = e.getTagName();
                // New permissions are rewritten by fix and inserted before <application>, keeping
                // them ahead of it in the output.
                if ((tag.equals("uses-permission") || tag.equals("permission")) && perms.add(tag + e.getAttributeNS(ANDROID_NS, "name"))) {
                    root.insertBefore(doc.importNode(fix(e, l.pkg, appPkg), true), app);
                }
            }
            Element la = first(lroot, "application");
            if (la == null) continue;
            for (Element e : children(la)) {
                // Library entries marked tools:node="remove" are dropped; other tools:node values
                // are not interpreted.
                if ("remove".equals(e.getAttributeNS(TOOLS_NS, "node"))) continue;
                fix(e, l.pkg, appPkg);
                String k = key(e);
                Element existing = byKey.get(k);
                if (existing == null) {
                    Element n = (Element) doc.importNode(e, true);
                    app.appendChild(n);
                    byKey.put(k, n);
                } else {               // e.g. androidx.startup's provider: merge the <meta-data> children
                    Set<String> have = children(existing).stream().map(AndroidRes::key).collect(Collectors.toSet());
                    for (Element c : children(e)) if (have.add(key(c))) existing.appendChild(doc.importNode(c, true));
                }
            }
        }
        // Removes tools-namespace attributes and, through the value check, the xmlns:tools
        // declaration whose value is that namespace URI.
        stripTools(root);
        TransformerFactory tf = TransformerFactory.newInstance();
        var t = tf.newTransformer();
        t.transform(new DOMSource(doc), new StreamResult(out.toFile()));
    }

    /**
     * Mutates e and its descendants in place and returns it: ${applicationId} becomes the app
     * package in every attribute, and a relative android:name such as .Foo in library com.lib
     * becomes com.lib.Foo; with a null library package relative names stay as they are.
     */
    static Element fix(Element e, String libPkg, String appPkg) {
        walk(e, el -> {
            NamedNodeMap attrs = el.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                Attr a = (Attr) attrs.item(i);
                String v = a.getValue().replace("${applicationId}", appPkg);
                if (ANDROID_NS.equals(a.getNamespaceURI()) && a.getLocalName().equals("name")
                        && v.startsWith(".") && libPkg != null) v = libPkg + v;
                a.setValue(v);
            }
        });
        return e;
    }

    static void stripTools(Element e) {
        walk(e, el -> {
            NamedNodeMap attrs = el.getAttributes();
            // Iterates backwards because removing an attribute shrinks the live NamedNodeMap.
            for (int i = attrs.getLength() - 1; i >= 0; i--) {
                Attr a = (Attr) attrs.item(i);
                if (TOOLS_NS.equals(a.getNamespaceURI()) || TOOLS_NS.equals(a.getValue())) el.removeAttributeNode(a);
            }
        });
    }

    /**
     * An element without android:name gets the key "tag|", so two such elements of one tag are
     * treated as the same entry.
     */
    static String key(Element e) { return e.getTagName() + "|" + e.getAttributeNS(ANDROID_NS, "name"); }

    // ------------------------------------------------------------------ framework stub
    /**
     * framework-res.apk is API 29; AAR resources reference newer framework resources, e.g.
     * android:lStar (API 31, in androidx.core's unversioned values) or @android:color/system_*
     * (API 31+, in values-v31 of material).  aapt accepts several -I packages, so we build one more
     * "android" package (aapt -x: package id 0x01) that declares just the missing names with their
     * real ids, read from android-all's android.R$<type> classes.  Only aapt sees this stub: at run
     * time Robolectric uses the real framework resources of android-all.
     */
    static final Map<String, String> STUB_VALUE = Map.ofEntries(
            Map.entry("attr", "<attr name=\"%s\" format=\"reference|string|color|boolean|integer|float|dimension|fraction\"/>"),
            Map.entry("color", "<color name=\"%s\">#00000000</color>"),
            Map.entry("dimen", "<dimen name=\"%s\">0dp</dimen>"),
            Map.entry("string", "<string name=\"%s\"></string>"),
            Map.entry("integer", "<integer name=\"%s\">0</integer>"),
            Map.entry("bool", "<bool name=\"%s\">false</bool>"),
            Map.entry("fraction", "<item type=\"fraction\" name=\"%s\">0%%</item>"),
            Map.entry("id", "<item type=\"id\" name=\"%s\"/>"),
            Map.entry("style", "<style name=\"%s\"/>"),
            Map.entry("drawable", "<drawable name=\"%s\">#00000000</drawable>"),
            Map.entry("array", "<array name=\"%s\"/>"));

    static Path frameworkStub(List<Path> resDirs, Path manifest, Path work) throws Exception {
        // Without the option the limit is 1000, so no qualified directory is skipped.
        int maxRes = Integer.parseInt(opt.getOrDefault("max-res-version", "1000"));
        Set<String> used = new TreeSet<>();          // "type/name"
        // Group 1/2 catch @android:type/name and @+android:type/name, group 3 ?android:attr/name
        // or ?android:name, group 4 name="android:name" in styles and declare-styleable, e.g.
        // <item name="android:lStar"> records attr/lStar.
        Pattern ref = Pattern.compile("@\\+?android:([a-z]+)/([A-Za-z0-9_.]+)|\\?android:(?:attr/)?([A-Za-z_][A-Za-z0-9_]*)|name=\"android:([A-Za-z_][A-Za-z0-9_]*)\"");
        for (Path res : resDirs) {
            try (Stream<Path> s = Files.walk(res)) {
                for (Path f : s.filter(x -> x.toString().endsWith(".xml")).collect(Collectors.toList())) {
                    if (versionOf(f.getParent().getFileName().toString()) > maxRes) continue;
                    Matcher m = ref.matcher(Files.readString(f, StandardCharsets.UTF_8));
                    while (m.find()) {
                        if (m.group(1) != null) used.add(m.group(1) + "/" + m.group(2));
                        else used.add("attr/" + (m.group(3) != null ? m.group(3) : m.group(4)));
                    }
                }
            }
        }
        // attributes of the merged manifest (e.g. android:usesPermissionFlags, API 31)
        Matcher ma = Pattern.compile("\\sandroid:([A-Za-z_][A-Za-z0-9_]*)=").matcher(Files.readString(manifest, StandardCharsets.UTF_8));
        while (ma.find()) used.add("attr/" + ma.group(1));
        Set<String> known = frameworkResources();
        Map<String, Map<String, Integer>> ids = new HashMap<>();
        Map<String, Map<String, Integer>> stub = new TreeMap<>();     // type -> name -> id
        List<String> unknown = new ArrayList<>();
        for (String tn : used) {
            String type = tn.substring(0, tn.indexOf('/')), name = tn.substring(tn.indexOf('/') + 1);
            // Names the framework apk already has, and types without a stub template, are not
            // stubbed.
            if (known.contains(tn) || !STUB_VALUE.containsKey(type)) continue;
            // Ids are loaded once per type and looked up with dots turned into underscores, as
            // Java field names hold no dots, e.g. style Theme.Foo is looked up as Theme_Foo.
            Integer id = ids.computeIfAbsent(type, AndroidRes::androidAllIds).get(name.replace('.', '_'));
            if (id == null) { unknown.add(tn); continue; }
            stub.computeIfAbsent(type, k -> new TreeMap<>()).put(name, id);
        }
        if (!unknown.isEmpty()) System.out.println("[android-res] not in android-all either (aapt will complain): " + unknown);
        // Returns null when nothing is missing, so main adds no second -I.
        if (stub.isEmpty()) return null;
        Path dir = work.resolve("framework-stub");
        Files.createDirectories(dir.resolve("res/values"));
        Files.writeString(dir.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"" + ANDROID_NS + "\" package=\"android\"/>\n");
        StringBuilder vals = new StringBuilder("<resources>\n"), pub = new StringBuilder("<resources>\n");
        int n = 0;
        for (var t : stub.entrySet()) {
            for (var e : t.getValue().entrySet()) {
                // The fraction template uses %%, which String.format turns into a single %.
                vals.append("  ").append(String.format(STUB_VALUE.get(t.getKey()), e.getKey())).append('\n');
                // public.xml pins each name to the id read from android-all, printed as eight hex
                // digits, so aapt assigns that exact id instead of its own.
                pub.append("  <public type=\"").append(t.getKey()).append("\" name=\"").append(e.getKey())
                   .append("\" id=\"0x").append(String.format("%08x", e.getValue())).append("\"/>\n");
                n++;
            }
        }
        Files.writeString(dir.resolve("res/values/values.xml"), vals + "</resources>\n");
        Files.writeString(dir.resolve("res/values/public.xml"), pub + "</resources>\n");
        Path apk = work.resolve("framework-stub.apk");
        run(List.of(opt.getOrDefault("aapt", "aapt"), "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-I", opt.get("framework"), "-F", apk.toString()));
        System.out.println("[android-res] framework stub (newer than framework-res.apk): " + n + " resources, "
                + stub.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue().size()).collect(Collectors.joining(" ")));
        return apk;
    }

    static int versionOf(String resDirName) {
        // E.g. values-v31 gives 31, values-night-v31 gives 31, values-sw600dp-v13 gives 13, and
        // values without a -vN qualifier gives 0.
        Matcher m = Pattern.compile("-v(\\d+)(?:-|$)").matcher(resDirName);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    /** "type/name" of every resource in framework-res.apk. */
    static Set<String> frameworkResources() throws Exception {
        Set<String> out = new HashSet<>();
        // Parses lines of the form "resource 0x<8 hex digits> android:<type>/<name>" from aapt's
        // dump; capture ignores aapt's exit code.
        String dump = capture(List.of(opt.getOrDefault("aapt", "aapt"), "dump", "resources", opt.get("framework")));
        Matcher m = Pattern.compile("resource 0x[0-9a-f]{8} android:([a-z]+)/([A-Za-z0-9_.]+)").matcher(dump);
        while (m.find()) out.add(m.group(1) + "/" + m.group(2));
        return out;
    }

    /** android.R$<type> of android-all (the jar we compile against): field name -> id. */
    static Map<String, Integer> androidAllIds(String type) {
        String jar = opt.get("android-all");
        // Without the option every missing name ends up in frameworkStub's unknown list.
        if (jar == null) return Map.of();
        try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(jar)) {
            var en = z.getEntry("android/R$" + type + ".class");
            return en == null ? Map.of() : ClassConstants.intConstants(z.getInputStream(en).readAllBytes());
        } catch (IOException e) {
            // Wrapped unchecked because this method runs inside computeIfAbsent, whose function
            // cannot throw checked exceptions.
            throw new UncheckedIOException(e);
        }
    }

    // ------------------------------------------------------------------ R
    static Map<String, String> readSymbols(Path rTxt) throws IOException {
        Map<String, String> m = new HashMap<>();
        for (String line : Files.readAllLines(rTxt)) {
            // The limit of 4 keeps an int[] value such as "{ 0x.., 0x.. }" whole in the last part;
            // lines with fewer parts are ignored.
            String[] p = line.split(" ", 4);
            if (p.length == 4) m.put(p[1] + " " + p[2], p[0] + " " + p[3]);
        }
        return m;
    }

    /** R.java for a library package: the library's own symbols (its R.txt), the app's final ids. */
    static int writeLibraryR(String pkg, List<Lib> ls, Map<String, String> app, Path rOut) throws IOException {
        Map<String, StringBuilder> byType = new TreeMap<>();
        int missing = 0;
        // The set drops lines repeated verbatim across archives of one package and keeps
        // first-seen order.
        Set<String> lines = new LinkedHashSet<>();          // AARs sharing a package: union of their R.txt
        for (Lib l : ls) lines.addAll(Files.readAllLines(l.rTxt));
        for (String line : lines) {
            String[] p = line.split(" ", 4);
            if (p.length < 4) continue;
            String javaType = p[0], type = p[1], name = p[2];
            String v = app.get(type + " " + name);
            String value;
            // The app's value is used only when its Java type matches, e.g. library "int attr
            // colorX 0x7f040001" with app entry "int 0x7f040123" gives colorX = 0x7f040123;
            // otherwise 0 or an empty array is written and counted.
            if (v != null && v.startsWith(javaType + " ")) {
                value = v.substring(javaType.length() + 1);
            } else {
                missing++;
                value = javaType.equals("int[]") ? "{ }" : "0";
            }
            byType.computeIfAbsent(type, k -> new StringBuilder())
                  .append("    public static final ").append(javaType).append(' ').append(name)
                  .append(" = ").append(value).append(";\n");
        }
        StringBuilder src = new StringBuilder("/* generated by tools/AndroidRes.java from R.txt of "
                + ls.stream().map(Lib::name).collect(Collectors.joining(", ")) + " */\n");
        src.append("package ").append(pkg).append(";\n\npublic final class R {\n");
        // Nested classes come out sorted by resource type because byType is a TreeMap.
        for (var e : byType.entrySet()) {
            src.append("  public static final class ").append(e.getKey()).append(" {\n")
               .append(e.getValue()).append("  }\n");
        }
        src.append("}\n");
        Path f = rOut.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(f.getParent());
        Files.writeString(f, src);
        return missing;
    }

    // ------------------------------------------------------------------ helpers
    static Document parse(Path p) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getAttributeNS, getNamespaceURI and getLocalName used
        // by the manifest code.
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(p.toFile());
    }

    static Element first(Element parent, String tag) {
        for (Element e : children(parent)) if (e.getTagName().equals(tag)) return e;
        return null;
    }

    /**
     * Collects element children only, skipping text and comments, into a new list that callers may
     * modify freely.
     */
    static List<Element> children(Element parent) {
        List<Element> out = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) out.add((Element) n);
        return out;
    }

    /**
     * Visits e first, then each child subtree in document order.
     */
    static void walk(Element e, java.util.function.Consumer<Element> f) {
        f.accept(e);
        for (Element c : children(e)) walk(c, f);
    }

    static void run(List<String> cmd) throws Exception {
        // Stderr is merged into stdout and read to the end before waitFor, so the process cannot
        // stall on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = p.waitFor();
        // aapt resolves the stub's ids (checked: android:lStar=0x01010647 lands in the binary XML) but
        // warns once per use that it cannot map them to a package: say it once
        long stubWarnings = out.lines().filter(l -> l.startsWith("warning: Package not found for resource #01")).count();
        out = out.lines().filter(l -> !l.startsWith("warning: Package not found for resource #01"))
                .map(l -> l + "\n").collect(Collectors.joining());
        if (stubWarnings > 0) System.out.println("[android-res] (" + stubWarnings + " aapt warnings 'Package not found for resource #01...' about framework-stub ids: harmless)");
        if (!out.isBlank()) System.out.print(out);
        // Output is printed before the exit code is checked, so aapt's error messages appear above
        // the exception.
        if (rc != 0) throw new RuntimeException(cmd.get(0) + " failed with exit code " + rc);
    }

    static String capture(List<String> cmd) throws Exception {
        // Unlike run, the exit code is not checked and the combined output is returned even on
        // failure.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse path order puts children before their parents, so each directory is empty
            // when it is deleted.
            for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
        }
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            // Files.walk lists a directory before its contents, so target directories exist before
            // files are copied; existing files are overwritten and extra files in to are kept.
            for (Path x : s.collect(Collectors.toList())) {
                Path t = to.resolve(from.relativize(x).toString());
                if (Files.isDirectory(x)) Files.createDirectories(t);
                else Files.copy(x, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Minimal class-file reader: static final int fields with a ConstantValue attribute. */
    static final class ClassConstants {
        /**
         * Reads the class-file header and constant pool, storing only Utf8 (tag 1) and Integer
         * (tag 3) entries, then the fields' ConstantValue attributes; e.g. a field whose
         * ConstantValue points at an Integer entry is returned as name to that int.
         */
        static Map<String, Integer> intConstants(byte[] b) throws IOException {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
            // Skips the magic number and the minor and major version.
            in.readInt(); in.readUnsignedShort(); in.readUnsignedShort();
            int n = in.readUnsignedShort();
            Object[] cp = new Object[n];
            // Pool indexes start at 1; each entry type is skipped by its fixed size, and an
            // unknown tag stops parsing with an IOException.
            for (int i = 1; i < n; i++) {
                int tag = in.readUnsignedByte();
                switch (tag) {
                    // Class-file Utf8 entries are a two-byte length followed by modified UTF-8,
                    // which is exactly what readUTF reads.
                    case 1 -> cp[i] = in.readUTF();
                    case 3 -> cp[i] = in.readInt();
                    case 4 -> in.readInt();
                    // Long and double entries occupy two pool slots, hence the extra increment.
                    case 5, 6 -> { in.readLong(); i++; }
                    case 7, 8, 16, 19, 20 -> in.readUnsignedShort();
                    case 9, 10, 11, 12, 17, 18 -> in.readInt();
                    case 15 -> { in.readUnsignedByte(); in.readUnsignedShort(); }
                    default -> throw new IOException("constant pool tag " + tag);
                }
            }
            // Skips access flags, this-class and super-class.
            in.readUnsignedShort(); in.readUnsignedShort(); in.readUnsignedShort();
            int ifaces = in.readUnsignedShort();
            for (int i = 0; i < ifaces; i++) in.readUnsignedShort();
            Map<String, Integer> out = new HashMap<>();
            int fields = in.readUnsignedShort();
            for (int i = 0; i < fields; i++) {
                // Per field: access flags, name index, descriptor index, then its attributes.
                in.readUnsignedShort();
                String name = (String) cp[in.readUnsignedShort()];
                in.readUnsignedShort();
                int attrs = in.readUnsignedShort();
                for (int j = 0; j < attrs; j++) {
                    String an = (String) cp[in.readUnsignedShort()];
                    int len = in.readInt();
                    // Other attributes, and ConstantValue entries that are not Integer, are
                    // skipped; methods after the fields are never read.
                    if (an.equals("ConstantValue") && len == 2) {
                        Object v = cp[in.readUnsignedShort()];
                        if (v instanceof Integer) out.put(name, (Integer) v);
                    } else {
                        in.skipBytes(len);
                    }
                }
            }
            return out;
        }
    }
}
