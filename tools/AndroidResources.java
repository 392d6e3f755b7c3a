// Build step for an Android app built with Maven and tested under Robolectric (no Android SDK).
// Run by exec-maven-plugin in generate-sources as:  java tools/AndroidResources.java key=value ...
// (single-file source launch, needs only a JDK 11+).
//
// What it does:
//  1. unpacks every AAR that Maven resolved (list files written by dependency:build-classpath)
//  2. copies the AARs' classes.jar (+ libs/*.jar) contents into target/classes (main scope)
//     or target/test-classes (test-only AARs), because Maven never puts an AAR on a class path
//  3. copies each AAR's res/ into target/android/res/<lib>/ with fixes that Debian's aapt (v1,
//     Android 10) needs: <macro> inlined, <id name=../> rewritten, aapt:attr inline XML
//     extracted to files, android: attrs redeclared with a format stripped, duplicate attrs in a
//     declare-styleable dropped, @+id/ ids pre-declared
//  4. builds a small "android" stub package holding the public framework resources of API 30..35
//     (lStar, system_* colors, ...) at their real ids, read from the android-all jar; aapt links
//     against framework-res.apk (API 29) plus this stub
//  5. links app res + library res with aapt into the resources APK that Robolectric loads
//     (binary resources mode) and the app's R.java; if the app's public.xml puts attr at a type
//     id other than 0x01 (aapt2 layout), aapt v1 can't: it links with the two types swapped and
//     the APK/R.java/R.txt are rewritten afterwards. Library R classes are written from R.txt.
//  6. writes com/android/tools/test_config.properties into target/test-classes so that
//     Robolectric's DefaultManifestFactory finds the manifest, the APK and the package.
import java.io.*;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

public class AndroidResources {
  static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
  static final String AAPT_NS = "http://schemas.android.com/aapt";

  static Map<String, String> opt = new LinkedHashMap<>();
  static boolean verbose;

  public static void main(String[] args) throws Exception {
    long t0 = System.currentTimeMillis();
    // Each argument must be key=value; one without '=' throws StringIndexOutOfBoundsException.
    // Only the first '=' splits, so a value may contain more, and a repeated key keeps its last
    // value.
    for (String a : args) {
      int i = a.indexOf('=');
      opt.put(a.substring(0, i), a.substring(i + 1));
    }
    verbose = Boolean.parseBoolean(opt.getOrDefault("verbose", "false"));
    Path build = Paths.get(req("buildDir"));
    Path work = build.resolve("android");
    Path classes = Paths.get(req("classesDir"));
    Path testClasses = Paths.get(req("testClassesDir"));
    Path genDir = Paths.get(req("genDir"));
    Path manifest = Paths.get(req("manifest"));
    Path appRes = Paths.get(req("resDir"));
    Path assets = Paths.get(opt.getOrDefault("assetsDir", "src/main/assets"));
    String aapt = opt.getOrDefault("aapt", "aapt");
    Path frameworkRes = Paths.get(req("frameworkRes"));
    Path androidAll = Paths.get(req("androidAllJar"));
    String pkg = req("package");

    List<Path> mainAars = readList(Paths.get(req("mainAarList")));
    List<Path> allAars = readList(Paths.get(req("allAarList")));
    // removeAll compares Path objects, so an AAR counts as main only if both list files spell its
    // path the same way.
    List<Path> testAars = new ArrayList<>(allAars);
    testAars.removeAll(mainAars);

    if (!Files.isRegularFile(frameworkRes)) {
      die("missing " + frameworkRes + ": run tools/install-build-deps.sh (apt-get install aapt android-framework-res)");
    }

    // ---- 1+2: unpack AARs, classes into the class dirs
    Files.createDirectories(work);
    Map<Path, Path> unpacked = new LinkedHashMap<>(); // aar -> dir, in Maven's resolution order
    for (Path aar : allAars) unpacked.put(aar, unpackAar(aar, work.resolve("aar")));
    // This runs on every build, ahead of the up-to-date check, because extractClasses keeps its
    // own marker and the class dirs can be cleaned without touching target/android.
    extractClasses(mainAars, unpacked, classes);
    extractClasses(testAars, unpacked, testClasses);

    // ---- up-to-date check for the resource part
    Path apk = work.resolve("resources.ap_");
    // Only the main AARs are hashed, since test-only AARs never reach the link. The joined
    // arguments are hashed too, so changing any option relinks.
    String inputsHash = hashInputs(mainAars, List.of(manifest, appRes, assets, frameworkRes, androidAll),
        String.join(" ", args));
    Path hashFile = work.resolve("inputs.sha1");
    // genDir counts as an output because it is deleted and rewritten below; if it is missing, a
    // full link runs.
    boolean upToDate = Files.exists(apk) && Files.isDirectory(genDir) && Files.exists(hashFile)
        && Files.readString(hashFile).equals(inputsHash);
    if (upToDate) {
      log("android resources up to date");
    } else {
      // ---- 3: prepare library res dirs (Maven order: direct deps first, so higher-level
      //          libraries win over lower-level ones when both define a resource)
      Path prepRoot = work.resolve("res");
      deleteTree(prepRoot);
      List<Path> libResDirs = new ArrayList<>();
      Map<String, String> macros = new HashMap<>();
      // All macros are collected before any library is prepared, so a macro from one AAR resolves
      // inside another. A name defined twice keeps the definition from the later AAR in the list.
      for (Path aar : mainAars) collectMacros(unpacked.get(aar).resolve("res"), macros);
      for (Path aar : mainAars) {
        Path dir = unpacked.get(aar);
        Path res = dir.resolve("res");
        if (!Files.isDirectory(res) || isEmptyDir(res)) continue;
        // The folder name is the unpacked dir's name, so two libraries never share an output dir.
        Path out = prepRoot.resolve(dir.getFileName().toString()).resolve("res");
        prepareLibraryRes(res, out, macros);
        libResDirs.add(out);
      }

      // ---- 3b: aapt v1 aborts ("First type is not attr!") unless attr is type 0x01. If the app's
      //          public.xml wants attr elsewhere (aapt2 layout: anim 0x01, attr 0x04), link with
      //          attr and the type wanted at 0x01 swapped, then swap them back in the output.
      //          The app res is linked from a copy (target/android/app-res) for that, and so
      //          that "@+id/x" ids can be declared up front (aapt v1 checks public.xml and "@id/x"
      //          references before it has seen the layouts that create them).
      int[] perm = typePermutation(appRes);
      Path linkRes = work.resolve("app-res");
      deleteTree(linkRes);
      copyAppRes(appRes, linkRes, perm);
      declarePlusIds(linkRes);
      // With a permutation aapt writes a separate file, because retypeApk reads rawApk while it
      // writes apk and the two can't be the same file.
      Path rawApk = isIdentity(perm) ? apk : work.resolve("resources-aapt.ap_");

      // ---- 4: stub for framework resources newer than framework-res.apk (API 29)
      Path stubApk = buildFrameworkStub(aapt, frameworkRes, androidAll, work.resolve("android-stub"));

      // ---- 5: aapt link
      deleteTree(genDir);
      Files.createDirectories(genDir);
      List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
          "--no-version-vectors",
          "--min-sdk-version", opt.getOrDefault("minSdk", "21"),
          "--target-sdk-version", opt.getOrDefault("targetSdk", "35"),
          "-M", manifest.toString(), "-S", linkRes.toString()));
      for (Path d : libResDirs) { cmd.add("-S"); cmd.add(d.toString()); }
      if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
      cmd.addAll(List.of("-I", frameworkRes.toString(), "-I", stubApk.toString(),
          "-J", genDir.toString(), "--output-text-symbols", work.toString(),
          "-F", rawApk.toString()));
      // no --extra-packages: with ~50 library packages aapt v1 spends ~25 s writing 50 copies of
      // the full R.java (with javadoc); the library R classes are written below from R.txt instead
      run(cmd, work.resolve("aapt-link.log"));
      // R.txt must be retyped before writeLibraryR reads it, or the library R classes would carry
      // aapt's swapped type ids.
      if (!isIdentity(perm)) {
        retypeApk(rawApk, apk, perm);
        retypeText(genDir, perm);
        retypeText(work.resolve("R.txt"), perm);
        log("type ids permuted after aapt: " + describe(perm));
      }
      writeLibraryR(work.resolve("R.txt"), genDir, pkg, mainAars, unpacked);
      // Only a run that got this far records its inputs as linked.
      Files.writeString(hashFile, inputsHash);
    }

    // ---- 6: Robolectric build-system properties
    Path props = testClasses.resolve("com/android/tools/test_config.properties");
    Files.createDirectories(props.getParent());
    Properties p = new Properties();
    p.setProperty("android_merged_manifest", manifest.toAbsolutePath().toString());
    p.setProperty("android_resource_apk", apk.toAbsolutePath().toString());
    p.setProperty("android_custom_package", pkg);
    try (Writer w = Files.newBufferedWriter(props)) { p.store(w, "written by tools/AndroidResources.java"); }
    log("android resources done in " + (System.currentTimeMillis() - t0) + " ms");
  }

  // ------------------------------------------------------------------ AARs and classes

  static Path unpackAar(Path aar, Path root) throws IOException {
    String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
    // prefix with the group so that e.g. two "core-1.0.0" never collide
    Path m2dir = aar.getParent();
    // The group is the folder three levels up, which is the last segment of the Maven group. For
    // example, core-1.0.0.aar under .../androidx/core/core/1.0.0/ unpacks to core.core-1.0.0, and
    // "x" is used when the path is too short.
    String group = m2dir.getParent() != null && m2dir.getParent().getParent() != null
        ? m2dir.getParent().getParent().getFileName().toString() : "x";
    Path dir = root.resolve(group + "." + name);
    Path stamp = dir.resolve(".unpacked");
    // The unpacked dir is reused only if the stamp is not older than the AAR. The stamp is written
    // last, so an unpack that stopped halfway is redone.
    if (Files.exists(stamp) && Files.getLastModifiedTime(stamp).compareTo(Files.getLastModifiedTime(aar)) >= 0) {
      return dir;
    }
    deleteTree(dir);
    Files.createDirectories(dir);
    try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(Files.newInputStream(aar)))) {
      for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
        Path out = dir.resolve(e.getName()).normalize();
        // An entry whose normalized path leaves dir aborts the build.
        if (!out.startsWith(dir)) throw new IOException("bad entry " + e.getName());
        if (e.isDirectory()) { Files.createDirectories(out); continue; }
        Files.createDirectories(out.getParent());
        Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
      }
    }
    Files.writeString(stamp, aar.toString());
    return dir;
  }

  static void extractClasses(List<Path> aars, Map<Path, Path> unpacked, Path dest) throws IOException {
    String key = aars.stream().map(Path::toString).collect(Collectors.joining("\n"));
    // re-extract when the AAR list changed or the class dir was cleaned
    Path marker = dest.resolve("META-INF/aar-classes.list");
    // The marker lives inside dest, so cleaning the class dir also forces re-extraction.
    if (Files.exists(marker) && Files.readString(marker).equals(key)) return;
    Files.createDirectories(dest);
    Map<String, StringBuilder> services = new TreeMap<>();
    for (Path aar : aars) {
      Path dir = unpacked.get(aar);
      List<Path> jars = new ArrayList<>();
      if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
      Path libs = dir.resolve("libs");
      if (Files.isDirectory(libs)) try (Stream<Path> s = Files.list(libs)) {
        s.filter(f -> f.toString().endsWith(".jar")).sorted().forEach(jars::add);
      }
      for (Path jar : jars) {
        try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(Files.newInputStream(jar)))) {
          for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory()) continue;
            String u = n.toUpperCase(Locale.ROOT);
            // Per-jar files that would overwrite each other in one directory are dropped:
            // manifests, signature files and module-info.class. META-INF/versions is dropped too,
            // because only a multi-release jar reads it, never a directory.
            if (u.equals("META-INF/MANIFEST.MF") || u.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")
                || u.startsWith("META-INF/VERSIONS/") || n.equals("module-info.class")) continue;
            // Service files are concatenated in jar order rather than copied, so every jar's
            // providers stay listed.
            if (n.startsWith("META-INF/services/")) {
              services.computeIfAbsent(n, k -> new StringBuilder())
                  .append(new String(z.readAllBytes(), StandardCharsets.UTF_8)).append('\n');
              continue;
            }
            Path out = dest.resolve(n).normalize();
            // Here an escaping entry is skipped, whereas unpackAar fails the build for one.
            if (!out.startsWith(dest)) continue;
            Files.createDirectories(out.getParent());
            // A class present in several jars keeps the copy from the last jar extracted.
            Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
          }
        }
      }
    }
    for (Map.Entry<String, StringBuilder> e : services.entrySet()) {
      Path out = dest.resolve(e.getKey());
      Files.createDirectories(out.getParent());
      Files.writeString(out, e.getValue().toString());
    }
    Files.createDirectories(marker.getParent());
    Files.writeString(marker, key);
  }

  // ------------------------------------------------------------------ library res fixes

  static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);
  static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");

  static void collectMacros(Path res, Map<String, String> macros) throws IOException {
    if (!Files.isDirectory(res)) return;
    try (Stream<Path> s = Files.walk(res)) {
      for (Path f : (Iterable<Path>) s.filter(p -> p.toString().endsWith(".xml"))::iterator) {
        if (!f.getParent().getFileName().toString().startsWith("values")) continue;
        String t = Files.readString(f);
        Matcher m = MACRO.matcher(t);
        while (m.find()) macros.put(m.group(1), m.group(2).trim());
      }
    }
  }

  static String resolveMacros(String s, Map<String, String> macros, int depth) {
    // Past depth 20, expansion stops and the remaining @macro/ references are left as they are,
    // which ends a macro cycle. An undefined name throws.
    if (depth > 20 || !s.contains("@macro/")) return s;
    Matcher m = MACRO_REF.matcher(s);
    StringBuilder b = new StringBuilder();
    while (m.find()) {
      String v = macros.get(m.group(1));
      if (v == null) throw new IllegalStateException("undefined macro " + m.group(1));
      m.appendReplacement(b, Matcher.quoteReplacement(resolveMacros(v, macros, depth + 1)));
    }
    m.appendTail(b);
    return b.toString();
  }

  static final Pattern STYLEABLE = Pattern.compile("<declare-styleable\\b.*?</declare-styleable>", Pattern.DOTALL);
  static final Pattern ATTR_SELF = Pattern.compile("<attr\\b([^>]*?)/>");
  static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]+)\"");

  /**
   * This works only on self-closing <attr .../> elements, so an attr with enum or flag children is
   * neither deduplicated nor stripped. Example: <attr name="android:textColor" format="color"/>
   * becomes <attr name="android:textColor"/>.
   */
  static String fixStyleable(String block) {
    Set<String> seen = new HashSet<>();
    Matcher m = ATTR_SELF.matcher(block);
    StringBuilder b = new StringBuilder();
    while (m.find()) {
      String attrs = m.group(1);
      Matcher n = NAME.matcher(attrs);
      String name = n.find() ? n.group(1) : null;
      String repl;
      if (name != null && !seen.add(name)) {
        repl = ""; // aapt2 tolerates an attr listed twice in one styleable, aapt v1 does not
      } else if (name != null && name.startsWith("android:")) {
        repl = "<attr" + attrs.replaceAll("\\s+format=\"[^\"]*\"", "") + "/>"; // no redefinition of android attrs
      } else {
        repl = m.group(0);
      }
      m.appendReplacement(b, Matcher.quoteReplacement(repl));
    }
    m.appendTail(b);
    return b.toString();
  }

  static void prepareLibraryRes(Path res, Path out, Map<String, String> macros) throws Exception {
    Set<String> plusIds = new TreeSet<>(), declaredIds = new HashSet<>();
    List<Path> files;
    try (Stream<Path> s = Files.walk(res)) { files = s.filter(Files::isRegularFile).collect(Collectors.toList()); }
    for (Path f : files) {
      Path rel = res.relativize(f);
      Path dst = out.resolve(rel.toString());
      Files.createDirectories(dst.getParent());
      if (!f.toString().endsWith(".xml")) { Files.copy(f, dst, StandardCopyOption.REPLACE_EXISTING); continue; }
      String s = Files.readString(f);
      // The first path element is the resource folder, such as values or values-v21.
      boolean isValues = rel.getName(0).toString().startsWith("values");
      if (isValues) {
        s = MACRO.matcher(s).replaceAll("");
        // aapt2 shorthand <id name="x"/>  ->  aapt v1 <item type="id" name="x"/>
        s = s.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        s = s.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
        // aapt2 shorthand <font name="x">@font/y</font>  ->  aapt v1 <item type="font" ...>
        s = s.replaceAll("<font\\s+name=\"([^\"]+)\"\\s*>([^<]*)</font>", "<item type=\"font\" name=\"$1\">$2</item>");
        // aapt2 accepts a fraction in <dimen>, aapt v1 only through <item format="fraction">
        s = s.replaceAll("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*([-0-9.]+%p?)\\s*</dimen>",
            "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
        if (s.contains("<declare-styleable")) {
          Matcher m = STYLEABLE.matcher(s);
          StringBuilder b = new StringBuilder();
          while (m.find()) m.appendReplacement(b, Matcher.quoteReplacement(fixStyleable(m.group())));
          m.appendTail(b);
          s = b.toString();
        }
        // Ids are gathered after the <id> rewrite, so both spellings count as declared.
        Matcher m = Pattern.compile("<item\\b[^>]*\\btype=\"id\"[^>]*>").matcher(s);
        while (m.find()) { Matcher n = NAME.matcher(m.group()); if (n.find()) declaredIds.add(n.group(1)); }
      }
      // Macros are resolved in every XML file, not only values files, and before "@+id/" ids are
      // collected, so ids written inside a macro are found.
      s = resolveMacros(s, macros, 0);
      Matcher m = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)").matcher(s);
      while (m.find()) plusIds.add(m.group(1));
      Files.writeString(dst, s);
      // This runs on the written copy, after macro resolution; values files are never scanned for
      // aapt:attr.
      if (!isValues && s.contains(AAPT_NS)) extractInlineXml(dst);
    }
    // aapt v1 resolves "@id/x" only if x was already created, so forward references to ids
    // that a later file creates with "@+id/x" fail: declare all of them up front.
    writeIds(out, plusIds, declaredIds);
  }

  static void writeIds(Path res, Set<String> plusIds, Set<String> declaredIds) throws IOException {
    // This changes the caller's set. Ids already declared are left out so that none is defined
    // twice, and when nothing is left no file is written.
    plusIds.removeAll(declaredIds);
    if (plusIds.isEmpty()) return;
    Path ids = res.resolve("values/zz_aapt1_ids.xml");
    Files.createDirectories(ids.getParent());
    StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
    for (String id : plusIds) b.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
    Files.writeString(ids, b.append("</resources>\n"));
  }

  static void declarePlusIds(Path res) throws IOException {
    Set<String> plus = new TreeSet<>(), declared = new HashSet<>();
    try (Stream<Path> s = Files.walk(res)) {
      for (Path f : (Iterable<Path>) s.filter(p -> p.toString().endsWith(".xml"))::iterator) {
        String t = Files.readString(f);
        Matcher m = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)").matcher(t);
        while (m.find()) plus.add(m.group(1));
        if (f.getParent().getFileName().toString().startsWith("values")) {
          m = Pattern.compile("<item\\b[^>]*\\btype=\"id\"[^>]*>").matcher(t);
          while (m.find()) { Matcher n = NAME.matcher(m.group()); if (n.find()) declared.add(n.group(1)); }
        }
      }
    }
    writeIds(res, plus, declared);
  }

  /** aapt2's <aapt:attr name="android:x"> inline resources: move each into its own file. */
  static void extractInlineXml(Path file) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    Document doc = f.newDocumentBuilder().parse(file.toFile());
    NodeList list = doc.getElementsByTagNameNS(AAPT_NS, "attr");
    List<Element> inl = new ArrayList<>();
    // The elements are copied out first because the NodeList is live and shrinks as elements are
    // removed below.
    for (int i = 0; i < list.getLength(); i++) inl.add((Element) list.item(i));
    if (inl.isEmpty()) return;
    String base = file.getFileName().toString().replaceAll("\\.xml$", "");
    // The folder's qualifiers carry over: an inline drawable from layout-land goes to
    // drawable-land, and one from drawable-v24 goes to drawable-v24.
    String qualifiers = file.getParent().getFileName().toString().replaceFirst("^[a-z]+", "");
    Path resDir = file.getParent().getParent();
    int n = 0;
    for (Element a : inl) {
      Element parent = (Element) a.getParentNode();
      String attr = a.getAttribute("name"); // e.g. android:animation
      Element child = null;
      for (Node c = a.getFirstChild(); c != null; c = c.getNextSibling()) if (c instanceof Element) { child = (Element) c; break; }
      // An aapt:attr without an element child is dropped, and its attribute is left unset.
      if (child == null) { parent.removeChild(a); continue; }
      String local = attr.substring(attr.indexOf(':') + 1);
      String type = local.equals("animation") ? "animator" : local.equals("interpolator") ? "interpolator" : "drawable";
      // Names are counted per file, e.g. avd_check__aapt0, avd_check__aapt1. A nested extraction
      // uses the extracted file's own name as base (avd_check__aapt0__aapt0), so names don't
      // clash.
      String name = base + "__aapt" + (n++);
      Document nd = f.newDocumentBuilder().newDocument();
      Element root = (Element) nd.importNode(child, true);
      nd.appendChild(root);
      // The declaration sat on the original document's root, so the new root states it itself.
      root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:android", ANDROID_NS);
      Path out = resDir.resolve(type + qualifiers).resolve(name + ".xml");
      Files.createDirectories(out.getParent());
      writeXml(nd, out);
      if (nd.getElementsByTagNameNS(AAPT_NS, "attr").getLength() > 0) extractInlineXml(out);
      // An attribute with any prefix other than android: is set without a namespace.
      String ns = attr.startsWith("android:") ? ANDROID_NS : null;
      parent.setAttributeNS(ns, attr, "@" + type + "/" + name);
      parent.removeChild(a);
    }
    writeXml(doc, file);
  }

  static void writeXml(Document d, Path out) throws Exception {
    var t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
    try (OutputStream os = Files.newOutputStream(out)) { t.transform(new DOMSource(d), new StreamResult(os)); }
  }

  // ------------------------------------------------------------------ framework stub

  /**
   * framework-res.apk from Debian is Android 10 (API 29). Libraries built for newer SDKs refer to
   * newer public framework resources (android:attr/lStar, android:color/system_accent1_500 ...).
   * aapt can't read the android-all (API 35) resources.arsc, so build a second "android" package
   * holding every public resource that API 35 has and API 29 lacks, at its real API 35 id (read
   * from android.R$* in the android-all jar). At run time Robolectric uses the real SDK 35
   * framework, whose ids are the same, so values here are never used: only ids and attr formats.
   */
  static Path buildFrameworkStub(String aapt, Path frameworkRes, Path androidAll, Path dir) throws Exception {
    Path apk = dir.resolve("android-stub.apk");
    Set<String> have = new HashSet<>();
    Process pr = new ProcessBuilder(aapt, "dump", "resources", frameworkRes.toString()).redirectErrorStream(true).start();
    Map<String, Integer> typeIds = new HashMap<>(); // type name -> type byte in the framework
    // This matches lines like "spec resource 0x01TTEEEE android:type/name: ...". Group 1 is the
    // type byte and group 2 the type name, which may be "^attr-private".
    Pattern spec = Pattern.compile("spec resource 0x01([0-9a-f]{2})[0-9a-f]{4} android:([a-z^-]+)/(\\S+):");
    // The output is read to the end before waitFor, so aapt never blocks on a full pipe.
    try (BufferedReader r = new BufferedReader(new InputStreamReader(pr.getInputStream(), StandardCharsets.UTF_8))) {
      for (String l; (l = r.readLine()) != null; ) {
        Matcher m = spec.matcher(l);
        if (!m.find()) continue;
        String type = m.group(2);
        if (type.equals("^attr-private")) type = "attr"; // private in 29, public later: keep 29's
        else typeIds.put(type, Integer.parseInt(m.group(1), 16));
        have.add(type + "/" + m.group(3));
      }
    }
    if (pr.waitFor() != 0 || have.isEmpty()) die("aapt dump resources " + frameworkRes + " failed");
    StringBuilder pub = new StringBuilder(), vals = new StringBuilder();
    // A null parent limits the lookup to the android-all jar, so android.R is never taken from
    // this tool's own class path.
    try (URLClassLoader cl = new URLClassLoader(new URL[] {androidAll.toUri().toURL()}, null)) {
      for (String type : List.of("attr", "id", "style", "string", "dimen", "color", "array", "drawable",
          "layout", "anim", "animator", "interpolator", "mipmap", "integer", "transition", "raw", "bool",
          "fraction", "plurals", "xml", "menu", "font")) {
        Class<?> c;
        try { c = Class.forName("android.R$" + type, false, cl); } catch (ClassNotFoundException e) { continue; }
        for (java.lang.reflect.Field fld : c.getFields()) {
          if (fld.getType() != int.class || !java.lang.reflect.Modifier.isStatic(fld.getModifiers())) continue;
          // R.style fields replace the dots of style names with underscores, so Theme_Material is
          // looked up as Theme.Material.
          String name = type.equals("style") ? fld.getName().replace('_', '.') : fld.getName();
          if (have.contains(type + "/" + name)) continue;
          int id = fld.getInt(null);
          // skip flagged/staged resources (type bytes like 0xb7): no released library uses them
          if (typeIds.containsKey(type) && ((id >> 16) & 0xff) != typeIds.get(type)) continue;
          pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, name, id));
          switch (type) {
            // no format: aapt v1 does not read attr formats from a second included "android"
            // package anyway (it warns "Package not found for resource #0101xxxx" and encodes the
            // value by guessing: "12" -> int, which TypedArray.getFloat() reads fine)
            case "attr": vals.append("  <attr name=\"").append(name).append("\"/>\n"); break;
            case "id": vals.append("  <item type=\"id\" name=\"").append(name).append("\"/>\n"); break;
            case "color": vals.append("  <color name=\"").append(name).append("\">#ff000000</color>\n"); break;
            case "dimen": vals.append("  <dimen name=\"").append(name).append("\">0dp</dimen>\n"); break;
            case "string": vals.append("  <string name=\"").append(name).append("\">").append(name).append("</string>\n"); break;
            case "bool": vals.append("  <bool name=\"").append(name).append("\">false</bool>\n"); break;
            case "integer": vals.append("  <integer name=\"").append(name).append("\">0</integer>\n"); break;
            case "style": vals.append("  <style name=\"").append(name).append("\"/>\n"); break;
            case "array": vals.append("  <array name=\"").append(name).append("\"/>\n"); break;
            case "drawable": vals.append("  <drawable name=\"").append(name).append("\">#00000000</drawable>\n"); break;
            default: die("framework stub: no placeholder for new public " + type + "/" + name);
          }
        }
      }
    }
    String content = pub + "\n" + vals;
    Path values = dir.resolve("res/values");
    Path pubFile = values.resolve("public.xml");
    // public.xml alone decides reuse. The values file is built from the same names, so equal
    // public.xml text means an equal stub.
    if (Files.exists(apk) && Files.exists(pubFile)
        && Files.readString(pubFile).equals("<resources>\n" + pub + "</resources>\n")) return apk;
    // The whole dir is removed so that no file from an older stub gets packaged.
    deleteTree(dir);
    Files.createDirectories(values);
    Files.writeString(dir.resolve("AndroidManifest.xml"),
        "<manifest xmlns:android=\"" + ANDROID_NS + "\" package=\"android\"/>\n");
    Files.writeString(pubFile, "<resources>\n" + pub + "</resources>\n");
    Files.writeString(values.resolve("values.xml"), "<resources>\n" + vals + "</resources>\n");
    // -x: "extending" (framework) package: package id 0x01
    run(List.of(aapt, "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
        "-S", dir.resolve("res").toString(), "-I", frameworkRes.toString(), "-F", apk.toString()),
        dir.resolve("aapt.log"));
    return apk;
  }



  // ------------------------------------------------------------------ type-id permutation

  static final Pattern PUBLIC = Pattern.compile("<public\\b[^>]*>");
  static final Pattern PUB_TYPE = Pattern.compile("\\btype=\"([^\"]+)\"");
  static final Pattern PUB_ID = Pattern.compile("\\bid=\"0x([0-9a-fA-F]{8})\"");

  /** perm[aaptTypeId] = wanted type id, for package 0x7f. */
  static int[] typePermutation(Path appRes) throws IOException {
    int[] perm = new int[256];
    for (int i = 0; i < 256; i++) perm[i] = i;
    Map<String, Integer> wanted = new HashMap<>();
    for (Path f : publicXmlFiles(appRes)) {
      Matcher m = PUBLIC.matcher(Files.readString(f));
      while (m.find()) {
        Matcher t = PUB_TYPE.matcher(m.group()), i = PUB_ID.matcher(m.group());
        // The type byte is bits 16..23 of the id: 0x7f040012 gives type 0x04. A type listed with
        // several ids keeps the last one read.
        if (t.find() && i.find()) wanted.put(t.group(1), (int) ((Long.parseLong(i.group(1), 16) >> 16) & 0xff));
      }
    }
    Integer attr = wanted.get("attr");
    // Only attr is moved; it swaps with whatever type sits at its wanted id. Example: attr wanted
    // at 0x04 gives perm[1] = 4 and perm[4] = 1, with every other entry unchanged.
    if (attr != null && attr != 1) { perm[1] = attr; perm[attr] = 1; }
    return perm;
  }

  static boolean isIdentity(int[] p) { for (int i = 0; i < p.length; i++) if (p[i] != i) return false; return true; }

  static String describe(int[] p) {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < p.length; i++) if (p[i] != i) b.append(String.format("0x%02x->0x%02x ", i, p[i]));
    return b.toString().trim();
  }

  static List<Path> publicXmlFiles(Path res) throws IOException {
    if (!Files.isDirectory(res)) return List.of();
    try (Stream<Path> s = Files.walk(res)) {
      return s.filter(f -> f.getParent().getFileName().toString().startsWith("values")
          && f.toString().endsWith(".xml")).filter(f -> {
            try { return Files.readString(f).contains("<public "); } catch (IOException e) { return false; }
          }).collect(Collectors.toList());
    }
  }

  /** Copy of the app res in which public.xml ids use the type ids aapt v1 accepts. */
  static void copyAppRes(Path from, Path to, int[] perm) throws IOException {
    int[] inv = new int[256];
    // inv maps a wanted id back to aapt's id; for a single swap it equals perm.
    for (int i = 0; i < 256; i++) inv[perm[i]] = i;
    Set<Path> pub = new HashSet<>(publicXmlFiles(from));
    try (Stream<Path> s = Files.walk(from)) {
      for (Path f : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
        Path dst = to.resolve(from.relativize(f).toString());
        Files.createDirectories(dst.getParent());
        if (!pub.contains(f)) { Files.copy(f, dst, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES); continue; }
        // Only package 0x7f ids are rewritten. With attr wanted at 0x04, the app's 0x7f04xxxx
        // entries become 0x7f01xxxx for aapt, and its 0x7f01xxxx entries become 0x7f04xxxx.
        Matcher m = Pattern.compile("\\bid=\"0x7f([0-9a-fA-F]{2})([0-9a-fA-F]{4})\"").matcher(Files.readString(f));
        StringBuilder b = new StringBuilder();
        while (m.find()) {
          int t = inv[Integer.parseInt(m.group(1), 16)];
          m.appendReplacement(b, String.format("id=\"0x7f%02x%s\"", t, m.group(2)));
        }
        m.appendTail(b);
        Files.writeString(dst, b.toString());
      }
    }
  }

  /**
   * PERM is set by retypeApk and retypeText before mapId runs; mapId has no other source for the
   * permutation.
   */
  static int[] PERM;

  /**
   * Ids of other packages, framework ones included, pass unchanged. Example with perm[4] = 1:
   * 0x7f040005 becomes 0x7f010005.
   */
  static int mapId(int id) {
    if ((id >>> 24) != 0x7f) return id;
    int t = (id >>> 16) & 0xff;
    return (id & 0xff00ffff) | (PERM[t] << 16);
  }

  static int u16(java.nio.ByteBuffer b, int p) { return b.getShort(p) & 0xffff; }

  /**
   * A Res_value is a 2-byte size, a zero byte, the dataType byte and 4 bytes of data, so the type
   * is at v + 3 and the id at v + 4. Only reference and attribute types are remapped, so an
   * integer that happens to look like an id stays as it is.
   */
  static void patchValue(java.nio.ByteBuffer b, int v) {
    int dt = b.get(v + 3) & 0xff;
    // TYPE_REFERENCE, TYPE_ATTRIBUTE, TYPE_DYNAMIC_REFERENCE, TYPE_DYNAMIC_ATTRIBUTE
    if (dt == 0x01 || dt == 0x02 || dt == 0x07 || dt == 0x08) b.putInt(v + 4, mapId(b.getInt(v + 4)));
  }

  static void retypeArsc(java.nio.ByteBuffer b) {
    if (u16(b, 0) != 0x0002) throw new IllegalStateException("not a resource table");
    int size = b.getInt(4);
    for (int pos = u16(b, 2); pos < size; pos += b.getInt(pos + 4)) {
      if (u16(b, pos) != 0x0200) continue; // RES_TABLE_PACKAGE_TYPE
      // The package header has its id at +8, then a 128-char UTF-16 name, then the type string
      // pool offset at +268.
      int hs = u16(b, pos + 2), csz = b.getInt(pos + 4);
      if (b.getInt(pos + 8) != 0x7f) continue;
      // type names are looked up as typeStrings[id - 1]: permute the string offsets
      int ts = pos + b.getInt(pos + 8 + 4 + 256);
      int count = b.getInt(ts + 8);
      int[] offs = new int[count];
      int offBase = ts + u16(b, ts + 2);
      // All offsets are read before any is written, so a swap never reads a slot it has already
      // overwritten.
      for (int i = 0; i < count; i++) offs[i] = b.getInt(offBase + 4 * i);
      for (int i = 0; i < count; i++) {
        int to = PERM[i + 1] - 1;
        // Every type id in the pool must map inside the pool; a wanted id past the last type
        // aborts the build.
        if (to >= count) throw new IllegalStateException("type id 0x" + Integer.toHexString(to + 1) + " beyond the type string pool");
        b.putInt(offBase + 4 * to, offs[i]);
      }
      for (int p = pos + hs; p < pos + csz; p += b.getInt(p + 4)) {
        int ct = u16(b, p), chs = u16(b, p + 2);
        if (ct == 0x0202) { // typeSpec
          b.put(p + 8, (byte) PERM[b.get(p + 8) & 0xff]);
        } else if (ct == 0x0201) { // type
          b.put(p + 8, (byte) PERM[b.get(p + 8) & 0xff]);
          int flags = b.get(p + 9) & 0xff;
          if ((flags & 0x03) != 0) throw new IllegalStateException("sparse/offset16 type chunk: not from aapt v1");
          int entryCount = b.getInt(p + 12), entriesStart = b.getInt(p + 16);
          for (int i = 0; i < entryCount; i++) {
            // The entry offset table follows the chunk header, and -1 means there is no entry for
            // that index.
            int off = b.getInt(p + chs + 4 * i);
            if (off == -1) continue;
            int e = p + entriesStart + off;
            int esize = u16(b, e), eflags = u16(b, e + 2);
            // A map entry holds the parent at +8 and the map count at +12. Each map after the
            // entry header is a 4-byte attr id plus an 8-byte value, 12 bytes in all.
            if ((eflags & 0x0001) != 0) { // map entry: parent, count, maps
              b.putInt(e + 8, mapId(b.getInt(e + 8)));
              int n = b.getInt(e + 12);
              for (int k = 0, m = e + esize; k < n; k++, m += 12) {
                b.putInt(m, mapId(b.getInt(m)));
                patchValue(b, m + 4);
              }
            } else {
              patchValue(b, e + esize);
            }
          }
        }
      }
    }
  }

  static void retypeXml(java.nio.ByteBuffer b) {
    int size = b.getInt(4);
    for (int pos = u16(b, 2); pos < size; pos += b.getInt(pos + 4)) {
      int ct = u16(b, pos), chs = u16(b, pos + 2), csz = b.getInt(pos + 4);
      // These ids are rewritten so that they match the attr ids in the retyped resources.arsc.
      if (ct == 0x0180) { // resource map: attribute name -> attr id
        for (int p = pos + chs; p < pos + csz; p += 4) b.putInt(p, mapId(b.getInt(p)));
      } else if (ct == 0x0102) { // start element
        int ext = pos + chs;
        int aStart = u16(b, ext + 8), aSize = u16(b, ext + 10), aCount = u16(b, ext + 12);
        // Each attribute is namespace, name and raw value (4 bytes each), followed by its
        // Res_value at +12.
        for (int i = 0; i < aCount; i++) patchValue(b, ext + aStart + i * aSize + 12);
      } else if (ct == 0x0104) { // CDATA
        // The CDATA extension is a 4-byte string index followed by its Res_value.
        patchValue(b, pos + chs + 4);
      }
    }
  }

  static void retypeApk(Path in, Path out, int[] perm) throws IOException {
    PERM = perm;
    try (ZipFile z = new ZipFile(in.toFile());
         ZipOutputStream zo = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(out)))) {
      for (ZipEntry e : Collections.list(z.entries())) {
        byte[] data;
        try (InputStream is = z.getInputStream(e)) { data = is.readAllBytes(); }
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(data).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        if (e.getName().equals("resources.arsc")) retypeArsc(b);
        else if (e.getName().endsWith(".xml") && data.length > 8 && u16(b, 0) == 0x0003) retypeXml(b);
        ZipEntry ne = new ZipEntry(e.getName());
        // A STORED entry needs its size and CRC before its data is written, so they are computed
        // here. Other entries are compressed afresh. Only ints change in place, so data sizes stay
        // the same.
        if (e.getMethod() == ZipEntry.STORED) {
          CRC32 crc = new CRC32();
          crc.update(data);
          ne.setMethod(ZipEntry.STORED);
          ne.setSize(data.length);
          ne.setCompressedSize(data.length);
          ne.setCrc(crc.getValue());
        }
        zo.putNextEntry(ne);
        zo.write(data);
        zo.closeEntry();
      }
    }
  }

  /** Rewrites 0x7fTTEEEE literals in R.java files (a dir) or R.txt (a file). */
  static void retypeText(Path where, int[] perm) throws IOException {
    PERM = perm;
    // Only lowercase hex is matched, the form aapt writes. The pattern covers both single ids and
    // the elements of int[] styleable arrays.
    Pattern id = Pattern.compile("0x7f([0-9a-f]{2})([0-9a-f]{4})");
    try (Stream<Path> s = Files.walk(where)) {
      for (Path f : (Iterable<Path>) s.filter(p -> p.toString().endsWith(".java") || p.toString().endsWith(".txt"))::iterator) {
        Matcher m = id.matcher(Files.readString(f));
        StringBuilder b = new StringBuilder();
        while (m.find()) m.appendReplacement(b, String.format("0x7f%02x%s", perm[Integer.parseInt(m.group(1), 16)], m.group(2)));
        m.appendTail(b);
        Files.writeString(f, b.toString());
      }
    }
  }

  // ------------------------------------------------------------------ library R classes

  /**
   * The R class of each library package, as AGP would write it for a non-namespaced app: the
   * symbols listed in that AAR's R.txt (what its code references), with the final ids from the
   * app's R.txt (aapt --output-text-symbols).
   */
  static void writeLibraryR(Path appRtxt, Path genDir, String appPkg, List<Path> aars, Map<Path, Path> unpacked) throws IOException {
    Map<String, String> value = new HashMap<>(); // "type/name" -> "int 0x7f.." or "int[] { .. }"
    for (String l : Files.readAllLines(appRtxt)) {
      // An R.txt line is java type, resource type, name and value, split at the first three
      // spaces. For example, "int attr colorPrimary 0x7f04000a" gives key attr/colorPrimary with
      // value "int 0x7f04000a", and an int[] value keeps its braces.
      String[] f = l.split(" ", 4);
      if (f.length == 4) value.put(f[1] + "/" + f[2], f[0] + " " + f[3]);
    }
    Map<String, Map<String, TreeMap<String, String>>> byPkg = new TreeMap<>(); // pkg -> type -> name -> "int x"
    int missing = 0;
    for (Path aar : aars) {
      Path dir = unpacked.get(aar);
      String p = manifestPackage(dir.resolve("AndroidManifest.xml"));
      Path rtxt = dir.resolve("R.txt");
      // This skips AARs without a package or an R.txt, and those sharing the app's package, whose
      // R class aapt already wrote with -J. AARs that share a package fill one class.
      if (p == null || p.equals(appPkg) || !Files.exists(rtxt) || Files.size(rtxt) == 0) continue;
      Map<String, TreeMap<String, String>> types = byPkg.computeIfAbsent(p, k -> new TreeMap<>());
      for (String l : Files.readAllLines(rtxt)) {
        String[] f = l.split(" ", 4);
        if (f.length < 4) continue;
        String v = value.get(f[1] + "/" + f[2]);
        // Only the library's names are used: its own ids are replaced by the linked ones, and a
        // symbol the link lacks is left out.
        if (v == null) { missing++; if (verbose) log("not linked: " + p + " " + f[1] + "/" + f[2]); continue; }
        types.computeIfAbsent(f[1], k -> new TreeMap<>()).put(f[2], v);
      }
    }
    if (missing > 0) log(missing + " library R.txt symbols are not in the linked resources (verbose=true lists them)");
    for (Map.Entry<String, Map<String, TreeMap<String, String>>> e : byPkg.entrySet()) {
      StringBuilder b = new StringBuilder("/* generated by tools/AndroidResources.java */\npackage ")
          .append(e.getKey()).append(";\n\npublic final class R {\n  private R() {}\n");
      for (Map.Entry<String, TreeMap<String, String>> t : e.getValue().entrySet()) {
        b.append("  public static final class ").append(t.getKey()).append(" {\n    private ").append(t.getKey()).append("() {}\n");
        for (Map.Entry<String, String> f : t.getValue().entrySet()) {
          String v = f.getValue();
          if (v.startsWith("int[] ")) {
            b.append("    public static final int[] ").append(f.getKey()).append(" = ").append(v.substring(6).trim()).append(";\n");
          } else {
            b.append("    public static final int ").append(f.getKey()).append(" = ").append(v.substring(4).trim()).append(";\n");
          }
        }
        b.append("  }\n");
      }
      Path out = genDir.resolve(e.getKey().replace('.', '/')).resolve("R.java");
      Files.createDirectories(out.getParent());
      Files.writeString(out, b.append("}\n"));
    }
  }

  // ------------------------------------------------------------------ helpers

  static String manifestPackage(Path manifest) throws IOException {
    if (!Files.exists(manifest)) return null;
    Matcher m = Pattern.compile("\\bpackage=\"([^\"]+)\"").matcher(Files.readString(manifest));
    return m.find() ? m.group(1) : null;
  }

  static String hashInputs(List<Path> aars, List<Path> paths, String args) throws Exception {
    MessageDigest md = MessageDigest.getInstance("SHA-1");
    md.update(args.getBytes(StandardCharsets.UTF_8));
    // pom.xml and this tool are hashed so that editing either one relinks; basedir defaults to the
    // working directory.
    Path pom = Paths.get(opt.getOrDefault("basedir", ".")).resolve("pom.xml");
    if (Files.exists(pom)) md.update(Files.readAllBytes(pom));
    Path self = Paths.get(opt.getOrDefault("basedir", ".")).resolve("tools/AndroidResources.java");
    if (Files.exists(self)) md.update(Files.readAllBytes(self));
    // AARs count by path and modification time, and other inputs by each file's path, size and
    // modification time, not by content. The walk is sorted so the hash doesn't depend on listing
    // order.
    for (Path a : aars) md.update((a + "|" + Files.getLastModifiedTime(a)).getBytes(StandardCharsets.UTF_8));
    for (Path p : paths) {
      if (!Files.exists(p)) continue;
      try (Stream<Path> s = Files.walk(p)) {
        for (Path f : (Iterable<Path>) s.filter(Files::isRegularFile).sorted()::iterator) {
          md.update((f + "|" + Files.size(f) + "|" + Files.getLastModifiedTime(f)).getBytes(StandardCharsets.UTF_8));
        }
      }
    }
    return HexFormat.of().formatHex(md.digest());
  }

  static List<Path> readList(Path f) throws IOException {
    String s = Files.readString(f).trim();
    if (s.isEmpty()) return new ArrayList<>();
    // List files hold paths joined by File.pathSeparator, the form dependency:build-classpath
    // writes; an empty file gives an empty list.
    return Arrays.stream(s.split(File.pathSeparator)).map(String::trim).filter(x -> !x.isEmpty())
        .map(Paths::get).collect(Collectors.toCollection(ArrayList::new));
  }

  static boolean isEmptyDir(Path d) throws IOException {
    try (Stream<Path> s = Files.list(d)) { return s.findAny().isEmpty(); }
  }

  static void run(List<String> cmd, Path logFile) throws Exception {
    if (verbose) log(String.join(" ", cmd));
    Files.createDirectories(logFile.getParent());
    // The command heads the log and aapt's output is appended after it, so each run replaces the
    // previous log.
    Files.writeString(logFile, String.join(" ", cmd) + "\n\n");
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
        .redirectOutput(ProcessBuilder.Redirect.appendTo(logFile.toFile())).start();
    int rc = p.waitFor();
    if (rc != 0) {
      List<String> lines = Files.readAllLines(logFile);
      // On failure only the first 40 lines mentioning error are printed; the rest stays in the
      // log.
      String errors = lines.stream().filter(l -> l.contains("error") || l.contains("ERROR"))
          .limit(40).collect(Collectors.joining("\n"));
      die(cmd.get(0) + " " + cmd.get(1) + " failed (exit " + rc + "), full log: " + logFile + "\n" + errors);
    }
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      for (Path f : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(f);
    }
  }

  static String req(String k) {
    String v = opt.get(k);
    // An empty value counts as missing.
    if (v == null || v.isEmpty()) die("missing argument " + k + "=...");
    return v;
  }

  static void log(String s) { System.out.println("[android-resources] " + s); }

  /**
   * die exits the JVM with status 1 and never returns, so code after a die call in a caller is not
   * reached.
   */
  static void die(String s) {
    System.err.println("[android-resources] ERROR: " + s);
    System.exit(1);
  }
}
