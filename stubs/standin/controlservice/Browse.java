// Stand-in: the findfiles browse requests ("run" and "execute ... -detached") of the stand-in control service.
package standin.controlservice;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Lists a folder of this machine as findfiles does: one line "&lt;mode&gt; &lt;size&gt;
 * &lt;mtime s&gt; &lt;path&gt;" a file (mode 0040755 for a folder, 0100644 for a file), the
 * start folder first unless -nodirs, then "dds_pc: Exit code N" (17: no such path).
 */
class Browse {
	private List<String> out = new ArrayList<String>();
	private Pattern name;
	private Pattern exclude;
	private Pattern dirExclude;
	private boolean noDirs;
	private int depth = Integer.MAX_VALUE;

	/** Answers the line if it is a browse request; false if it is not one. */
	static boolean handle(ControlService.Session session, String line) throws Exception {
		boolean detached = line.startsWith("execute ") && line.endsWith(" -detached");
		if (!detached && !line.startsWith("run "))
			return false;
		List<String> t = ControlService.tokens(line.substring(line.indexOf(' ') + 1, detached ? line.length() - 10 : line.length()));
		if (detached) {
			session.send("launching execution interface", "reinitializeSSL");
			session.startTls();
		}
		if (!session.isAdmin()) {
			session.send("mid=9002 user=\"" + session.user + "\"", "dds_pc: Exit code 1 ");
		} else if (t.isEmpty() || !t.get(0).equals("findfiles")) {
			session.send("dds_pc: unrecognized command " + t, "dds_pc: Exit code 1 ");
		} else {
			session.send(new Browse().findfiles(t).toArray(new String[0]));
		}
		return true;
	}

	private List<String> findfiles(List<String> t) {
		File root = null;
		boolean ignoreCase = false;
		for (int i = 1; i < t.size(); i++) {
			String o = t.get(i);
			String next = i + 1 < t.size() ? ControlService.unquote(t.get(i + 1)) : "";
			if (o.equals("-rootlist")) {
				root = new File("/");
				depth = 0;
			} else if (o.equals("-depth")) {
				depth = Integer.parseInt(next);
				i++;
			} else if (o.equals("-name") || o.equals("-leafname")) {
				name = glob(next);
				i++;
			} else if (o.equals("-exclude")) {
				exclude = glob(next);
				i++;
			} else if (o.equals("-direxclude")) {
				dirExclude = glob(next);
				i++;
			} else if (o.equals("-nodirs")) {
				noDirs = true;
			} else if (o.equals("-ic")) {
				ignoreCase = true;
			} else if (!o.startsWith("-")) {
				root = new File(ControlService.unquote(o));
			}
		}
		if (ignoreCase && name != null)
			name = Pattern.compile(name.pattern(), Pattern.CASE_INSENSITIVE);
		if (root == null || !root.exists()) {
			out.add("findfiles: " + root + ": No such file or directory");
			out.add("dds_pc: Exit code 17 ");
			return out;
		}
		if (!noDirs)
			list(root);
		walk(root, 1);
		out.add("dds_pc: Exit code 0 ");
		return out;
	}

	private void walk(File dir, int level) {
		File[] children = dir.listFiles();
		if (children == null || level > depth)
			return;
		java.util.Arrays.sort(children);
		for (File f : children) {
			String leaf = f.getName();
			if (f.isDirectory() && dirExclude != null && dirExclude.matcher(leaf).matches())
				continue;
			if (!f.isDirectory() && exclude != null && exclude.matcher(leaf).matches())
				continue;
			if ((name == null || name.matcher(leaf).matches()) && !(noDirs && f.isDirectory()))
				list(f);
			if (f.isDirectory())
				walk(f, level + 1);
		}
	}

	private void list(File f) {
		out.add((f.isDirectory() ? "0040755 " : "0100644 ") + (f.isDirectory() ? 0 : f.length()) + " " + f.lastModified() / 1000 + " " + f.getPath());
	}

	/** Comma-separated globs with * and ?. */
	private static Pattern glob(String globs) {
		StringBuilder re = new StringBuilder();
		for (String g : globs.split(",")) {
			re.append(re.length() > 0 ? "|" : "");
			for (char c : g.trim().toCharArray())
				re.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
		}
		return Pattern.compile(re.toString());
	}
}
