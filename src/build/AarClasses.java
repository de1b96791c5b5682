/*
 * Builds a directory of classes from folders of Android library archives, taken as AAR_DIR OUT_DIR
 * argument pairs. For each pair it copies every archive's classes.jar entries into OUT_DIR. It
 * gathers each R.txt under the package named in that archive's AndroidManifest.xml, writes one
 * R.java per package into a sibling r-<dir> folder, and compiles them into OUT_DIR. Numbers for
 * plain int symbols come from id(), whose maps are static and persist across all pairs, so a
 * (type, name) keeps the number it first got in every archive of every pair.
 */
import java.io.InputStream;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.tools.ToolProvider;

/**
 * Usage: java AarClasses.java AAR_DIR OUT_DIR [AAR_DIR OUT_DIR ...]
 * Copies each AAR's classes.jar entries into OUT_DIR and writes and compiles its R class from R.txt,
 * giving every (type, name) one 0x7fTTNNNN id shared across all AARs.
 */
public class AarClasses {
    /**
     * types gives each resource type its TT part in order of first use, starting at 1. ids caches
     * the number already given to each "type/name". counters keeps the last NNNN handed out per
     * type.
     */
    static final Map<String, Integer> types = new HashMap<>(), ids = new HashMap<>(), counters = new HashMap<>();

    public static void main(String[] args) throws Exception {
        // A trailing unpaired argument is ignored, and a pair whose first path is not a directory
        // is skipped.
        for (int i = 0; i + 1 < args.length; i += 2) {
            Path aars = Paths.get(args[i]), out = Paths.get(args[i + 1]);
            if (!Files.isDirectory(aars)) continue;
            // package -> type -> name -> field declaration
            Map<String, Map<String, Map<String, String>>> rClasses = new TreeMap<>();
            List<Path> files = new ArrayList<>();
            try (DirectoryStream<Path> dir = Files.newDirectoryStream(aars, "*.aar")) { dir.forEach(files::add); }
            // Sorting fixes which archive is read first, and so which number each new symbol gets,
            // so the same inputs give the same numbers on every run.
            Collections.sort(files);
            for (Path aar : files) {
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    ZipEntry jar = zip.getEntry("classes.jar"), rTxt = zip.getEntry("R.txt");
                    if (jar != null) unpack(zip.getInputStream(jar), out);
                    if (rTxt == null) continue;
                    String manifest = new String(zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readAllBytes());
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                    if (!m.find()) continue;
                    // Archives that declare the same package merge into one R class. A name
                    // repeated under one type keeps the declaration read last, because put
                    // replaces the earlier one.
                    Map<String, Map<String, String>> r = rClasses.computeIfAbsent(m.group(1), k -> new TreeMap<>());
                    for (String line : new String(zip.getInputStream(rTxt).readAllBytes()).split("\n")) {
                        // The limit of 4 keeps the rest of the line as one value, so "int[]
                        // styleable Foo { 0x1, 0x2 }" splits into int[], styleable, Foo and "{
                        // 0x1, 0x2 }". Shorter lines, such as blank ones, are skipped.
                        String[] p = line.trim().split(" ", 4);
                        if (p.length < 4) continue;
                        // Arrays keep their listed values with the braces rewrapped, so "{ 0x1,
                        // 0x2 }" becomes {0x1, 0x2}. Styleable ints keep the file's value. Any
                        // other int gets a number from id(): the first drawable seen becomes
                        // 0x7f010001 and the next 0x7f010002.
                        String value = p[0].equals("int[]") ? p[3].replace('{', ' ').replace('}', ' ').trim()
                            : p[1].equals("styleable") ? p[3] : String.format("0x%08x", id(p[1], p[2]));
                        r.computeIfAbsent(p[1], k -> new TreeMap<>()).put(p[2],
                            "public static " + p[0] + " " + p[2] + " = " + (p[0].equals("int[]") ? "{" + value + "}" : value) + ";");
                    }
                }
            }
            // The first three entries are compiler options, so a size over 3 on the check below
            // means at least one R.java was written.
            List<String> sources = new ArrayList<>(List.of("-nowarn", "-d", out.toString()));
            Path srcDir = aars.resolveSibling("r-" + aars.getFileName());
            for (var pkg : rClasses.entrySet()) {
                StringBuilder src = new StringBuilder("package " + pkg.getKey() + ";\npublic final class R {\n");
                for (var type : pkg.getValue().entrySet()) {
                    src.append("  public static final class ").append(type.getKey()).append(" {\n");
                    for (String decl : type.getValue().values()) src.append("    ").append(decl).append('\n');
                    src.append("  }\n");
                }
                Path file = srcDir.resolve(pkg.getKey().replace('.', '/')).resolve("R.java");
                Files.createDirectories(file.getParent());
                Files.writeString(file, src.append("}\n"));
                sources.add(file.toString());
            }
            // The compiler writes to the standard streams. A nonzero result throws, which ends the
            // whole run, including any later pairs.
            if (sources.size() > 3 && ToolProvider.getSystemJavaCompiler().run(null, null, null, sources.toArray(new String[0])) != 0)
                throw new IllegalStateException("R classes did not compile");
        }
    }

    static int id(String type, String name) {
        int tt = types.computeIfAbsent(type, k -> types.size() + 1);
        // The counter advances only inside the ids lambda, so meeting a known name again reuses
        // its number without using up a new one.
        return ids.computeIfAbsent(type + "/" + name, k -> 0x7f000000 | tt << 16 | counters.merge(type, 1, Integer::sum));
    }

    static void unpack(InputStream jar, Path out) throws Exception {
        try (ZipInputStream in = new ZipInputStream(jar)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory()) continue;
                Path target = out.resolve(e.getName()).normalize();
                // Entries whose normalized path falls outside out, such as ones starting with
                // "../", are skipped. Other entries replace any file already there, so a later
                // archive's class wins over an earlier one of the same name.
                if (!target.startsWith(out.normalize())) continue;
                Files.createDirectories(target.getParent());
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
