// Build step run by Maven (exec-maven-plugin) in generate-sources: unpacks the AARs that
// maven-dependency-plugin listed (classes onto the class path, resources kept for aapt), then
// runs Debian's aapt to make R (final ids) and the binary resources file Robolectric loads.
// Usage: java tools/AndroidBuild.java <basedir> <build dir> <generated sources dir>
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Prepares Android resources and library classes for a JVM build. main installs aapt and the
 * framework resources if either is missing, then runs unpack over the main and test AAR lists.
 * unpack copies each AAR's jars into a class directory, keeps its res files, and collects resource
 * directories and library packages into lists shared by both calls. extractJar passes every class
 * file through rename, which rewrites constant-pool strings using RENAMES. Finally one aapt
 * package call takes the app's resources and each collected directory, writing R sources into the
 * generated directory and the resources file into the build directory.
 */
public class AndroidBuild {
	static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
	// pagerslidingtabstrip is compiled against support-v4; these names point it at androidx.
	static final String[][] RENAMES = {
		{"android/support/v4/view/ViewPager", "androidx/viewpager/widget/ViewPager"},
		{"android/support/v4/view/PagerAdapter", "androidx/viewpager/widget/PagerAdapter"},
		{"android/support/v4/view/ViewCompat", "androidx/core/view/ViewCompat"}};

	public static void main(String[] args) throws Exception {
		Path base = Paths.get(args[0]), build = Paths.get(args[1]), gen = Paths.get(args[2]);
		// The install needs apt-get to work here; a failing install makes run throw before
		// anything is unpacked.
		if (!Files.exists(Paths.get("/usr/bin/aapt")) || !Files.exists(Paths.get(FRAMEWORK)))
			run(List.of("sh", "-c", "apt-get update -qq && apt-get install -y -qq aapt android-framework-res"));
		List<String> resDirs = new ArrayList<>();
		List<String> packages = new ArrayList<>();
		// Main runs before test, so main AAR resource directories come first in the -S order; both
		// calls write under the same aar directory.
		unpack(build.resolve("aars-main.txt"), build.resolve("classes"), build.resolve("aar"), resDirs, packages);
		unpack(build.resolve("aars-test.txt"), build.resolve("test-classes"), build.resolve("aar"), resDirs, packages);
		Files.createDirectories(gen);
		List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
			"-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK,
			"-S", base.resolve("src/main/res").toString()));
		for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
		// aapt also writes an R class for each listed library package, joined with ':', for
		// example "a.b:c.d".
		if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
		cmd.addAll(List.of("-A", base.resolve("src/main/assets").toString(), "-J", gen.toString(),
			"-F", build.resolve("resources.ap_").toString()));
		run(cmd);
	}

	static void unpack(Path list, Path classes, Path aarDir, List<String> resDirs, List<String> packages) throws Exception {
		if (!Files.exists(list)) return;
		String text = Files.readString(list).trim();
		if (text.isEmpty()) return;
		// Entries are split on the platform path separator, ':' on Linux.
		for (String aar : text.split(File.pathSeparator)) {
			// For example "/m2/foo-1.0.aar" gives "foo-1.0", so two AARs with the same file name
			// share one output directory.
			String name = Paths.get(aar).getFileName().toString().replace(".aar", "");
			Path out = aarDir.resolve(name);
			String pkg = null;
			boolean hasR = false;
			try (ZipFile zip = new ZipFile(aar)) {
				for (ZipEntry e : Collections.list(zip.entries())) {
					String n = e.getName();
					if (e.isDirectory()) continue;
					byte[] data = zip.getInputStream(e).readAllBytes();
					if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
						extractJar(data, classes);
					} else if (n.startsWith("res/")) {
						// A values entry such as <id name="tag"/> becomes <item type="id"
						// name="tag"/>.
						if (n.startsWith("res/values") && n.endsWith(".xml"))
							data = new String(data, StandardCharsets.UTF_8)
								.replaceAll("<id name=\"([^\"]*)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
								.getBytes(StandardCharsets.UTF_8);
						write(out.resolve(n), data);
					} else if (n.equals("AndroidManifest.xml")) {
						Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(data, StandardCharsets.UTF_8));
						if (m.find()) pkg = m.group(1);
					} else if (n.equals("R.txt")) {
						hasR = data.length > 0;
					}
				}
			}
			if (Files.isDirectory(out.resolve("res"))) resDirs.add(out.resolve("res").toString());
			// A package is added only when R.txt was non-empty and the manifest named a package,
			// and only once, even if several AARs share it.
			if (hasR && pkg != null && !packages.contains(pkg)) packages.add(pkg);
		}
	}

	static void extractJar(byte[] jar, Path classes) throws IOException {
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
				// META-INF entries, signature files included, are not copied.
				if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
				byte[] data = in.readAllBytes();
				if (e.getName().endsWith(".class")) data = rename(data);
				write(classes.resolve(e.getName()), data);
			}
		}
	}

	// Rewrites the UTF-8 entries of a class file's constant pool with RENAMES.
	static byte[] rename(byte[] c) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(c));
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buf);
		// Copies the magic number, then the minor and major versions as a second int.
		out.writeInt(in.readInt());
		out.writeInt(in.readInt());
		int count = in.readUnsignedShort();
		out.writeShort(count);
		boolean changed = false;
		// Constant-pool indices run from 1 to count-1.
		for (int i = 1; i < count; i++) {
			int tag = in.readUnsignedByte();
			out.writeByte(tag);
			int size;
			switch (tag) {
				case 1:
					String s = in.readUTF(), r = s;
					for (String[] p : RENAMES) r = r.replace(p[0], p[1]);
					changed |= !r.equals(s);
					out.writeUTF(r);
					continue;
				// Long and Double entries use two pool slots, so the extra i++ skips the unused
				// one.
				case 5: case 6: size = 8; i++; break;
				case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18: size = 4; break;
				case 15: size = 3; break;
				// Covers tags 7, 8, 16, 19 and 20, whose body is a two-byte index.
				default: size = 2;
			}
			byte[] b = new byte[size];
			in.readFully(b);
			out.write(b);
		}
		// The original array is returned when no string changed.
		if (!changed) return c;
		// The bytes after the pool are copied unchanged; the entry count and order stay the same,
		// so the indices that follow remain valid.
		out.write(in.readAllBytes());
		return buf.toByteArray();
	}

	static void write(Path p, byte[] data) throws IOException {
		Files.createDirectories(p.getParent());
		Files.write(p, data);
	}

	static void run(List<String> cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).inheritIO().start();
		// A non-zero exit stops the build and puts the full command in the message.
		if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd));
	}
}
