// Writes R.java for each unpacked AAR in args[0] (one folder per AAR, with R.txt and AndroidManifest.xml)
// into args[1]. Fields are non-final; every (type, name) gets one placeholder id (package byte 0x7e, so it
// never meets the app's 0x7f table); styleable arrays keep framework attr ids and use the placeholders else.
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;

public class GenR {
    /**
     * Maps each "type/name" key to its placeholder id. Because it is static and filled across
     * every AAR in one run, the same attr or resource name gets the same id in every generated
     * R.java.
     */
    static final Map<String, Integer> ids = new HashMap<>();
    /**
     * The type index is handed out in order of first appearance, starting at 1.
     */
    static final Map<String, int[]> next = new HashMap<>(); // type -> {type index, next entry}

    /**
     * Returns the key's existing id, or makes a new one from the type's index and its next entry
     * counter. Example: a first type "attr" gets index 1, so its names become 0x7e010000, then
     * 0x7e010001; a second new type "string" gets index 2 and starts at 0x7e020000. Inside
     * computeIfAbsent the new type is not yet in next, so next.size() + 1 is its index.
     */
    static int id(String type, String name) {
        return ids.computeIfAbsent(type + "/" + name, k -> {
            int[] c = next.computeIfAbsent(type, x -> new int[] {next.size() + 1, 0});
            return 0x7e000000 | c[0] << 16 | c[1]++;
        });
    }

    public static void main(String[] a) throws Exception {
        Pattern pkg = Pattern.compile("package=\"([^\"]+)\"");
        try (var dirs = Files.list(Path.of(a[0]))) {
            // Folders are sorted so that ids, which depend on the order names are first seen, come
            // out the same on every run.
            for (Path d : dirs.sorted().toList()) {
                Path rtxt = d.resolve("R.txt"), man = d.resolve("AndroidManifest.xml");
                // A folder is skipped when R.txt is missing or empty, or when the manifest is
                // missing.
                if (!Files.exists(rtxt) || Files.size(rtxt) == 0 || !Files.exists(man)) continue;
                // The package comes from the first package="..." attribute in the manifest; a
                // folder without one is skipped.
                Matcher m = pkg.matcher(Files.readString(man));
                if (!m.find()) continue;
                write(m.group(1), Files.readAllLines(rtxt), Path.of(a[1]));
            }
        }
    }

    static void write(String pkg, List<String> lines, Path out) throws Exception {
        Map<String, StringBuilder> cls = new TreeMap<>();
        String arr = null;
        List<String> vals = null;
        StringBuilder sty = null;
        for (String line : lines) {
            // R.txt lines read "type class name value". The split keeps at most four fields, so an
            // array value containing spaces stays whole in f[3]; shorter lines are ignored.
            String[] f = line.split(" ", 4);
            if (f.length < 4) continue;
            StringBuilder b = cls.computeIfAbsent(f[1], k -> new StringBuilder());
            // An int[] line opens a new styleable array after flushing the pending one. Its values
            // stay in a list so that the index lines after it can patch them.
            if (f[0].equals("int[]")) {
                flush(sty, arr, vals);
                arr = f[2];
                // "{ 0x01010000, 0 }" becomes ["0x01010000", "0"]; "{ }" leaves one empty string,
                // which removeIf drops.
                vals = new ArrayList<>(List.of(f[3].replaceAll("[{} ]", "").split(",")));
                vals.removeIf(String::isEmpty);
                sty = b;
            } else if (f[1].equals("styleable")) {
                int i = Integer.parseInt(f[3].trim());
                // An index line named arr_attr patches its slot only if that slot holds 0;
                // Integer.decode reads both 0x and decimal. Example: with array Foo, "int
                // styleable Foo_bar 1" and vals[1] = "0", slot 1 becomes id("attr", "bar").
                // Non-zero framework ids are kept.
                if (arr != null && f[2].startsWith(arr + "_") && i < vals.size() && Integer.decode(vals.get(i)) == 0)
                    vals.set(i, "0x" + Integer.toHexString(id("attr", f[2].substring(arr.length() + 1))));
                b.append("    public static int ").append(f[2]).append(" = ").append(i).append(";\n");
            } else {
                // Every other entry ignores its R.txt value and gets the placeholder for its type
                // and name.
                b.append("    public static int ").append(f[2]).append(" = 0x")
                        .append(Integer.toHexString(id(f[1], f[2]))).append(";\n");
            }
        }
        // Flushes the last array, which no later int[] line would write.
        flush(sty, arr, vals);
        StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        cls.forEach((t, b) -> src.append("  public static final class ").append(t).append(" {\n").append(b).append("  }\n"));
        Path dir = out.resolve(pkg.replace('.', '/'));
        Files.createDirectories(dir);
        Files.writeString(dir.resolve("R.java"), src.append("}\n"));
    }

    /**
     * A null builder means no int[] line has been seen, so there is nothing to write.
     */
    static void flush(StringBuilder b, String arr, List<String> vals) {
        if (b != null) b.append("    public static int[] ").append(arr).append(" = { ").append(String.join(", ", vals)).append(" };\n");
    }
}
