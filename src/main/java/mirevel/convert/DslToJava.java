/*
 * Converts a .batch file into Java source: parse splits the lines into jobs with their statement
 * text, then runGenerator fills CLASS with one Job entry, one switch case and one private job_NAME
 * method per job and writes out + name + ".java".
 */
package mirevel.convert;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.emf.common.util.URI;

import mirevel.Batch.bean.Job;

/**
 * 把 .batch 文件转成实现 IBatch 的 Java 类 (无包名, 类名为文件名).
 * 文件由 job 组成: 一行 "[secondary] job NAME [depends A, B] {", 然后是 Java 语句, 直到只有 "}" (不缩进) 的一行;
 * job 之间的空行和 // 行忽略.
 */
public class DslToJava {

	/**
	 * Matched against the whole trimmed line: group 1 is the optional secondary keyword, group 2
	 * the job name, group 3 the list after depends; e.g. "secondary job load depends a, b {" gives
	 * load, [a, b], secondary.
	 */
	private static final Pattern JOB = Pattern
			.compile("(secondary\\s+)?job\\s+(\\w+)(?:\\s+depends\\s+(\\w+(?:\\s*,\\s*\\w+)*))?\\s*\\{");

	/**
	 * %1$s is the class name, %2$s the Job entries, %3$s the case labels and %4$s the job methods;
	 * runJob throws IllegalArgumentException for a name with no case.
	 */
	private static final String CLASS = """
			import java.util.*;

			import mirevel.Batch.IBatch;
			import mirevel.Batch.bean.Job;
			import mirevel.engine.Batch.BatchUtil;
			import mirevel.engine.context.*;

			public class %1$s implements IBatch {

				private final List<Job> jobs = List.of(new Job[] {
			%2$s	});

				public String getName() {
					return "%1$s";
				}

				public List<Job> getAllJobs() {
					return jobs;
				}

				public void runJob(String name) throws Exception {
					switch (name) {
			%3$s		default:
						throw new IllegalArgumentException("no job " + name);
					}
				}
			%4$s}
			""";

	public void runGenerator(URI source, URI out) throws IOException {
		// The file name without its extension becomes the class name, so nightly.batch yields
		// class nightly.
		String name = source.trimFileExtension().lastSegment();
		Map<Job, String> jobs = parse(Files.readAllLines(Path.of(source.toString())));
		StringBuilder list = new StringBuilder();
		StringBuilder cases = new StringBuilder();
		StringBuilder methods = new StringBuilder();
		for (Map.Entry<Job, String> entry : jobs.entrySet()) {
			Job job = entry.getKey();
			// Depends are quoted and comma-joined, so [a, b] becomes "a", "b", and a job with no
			// depends leaves the array braces empty.
			String depends = job.getDepends().length == 0 ? "" : "\"" + String.join("\", \"", job.getDepends()) + "\"";
			list.append(String.format("\t\tnew Job(\"%s\", new String[] {%s}, %s),%n", job.getName(), depends, job.isSecondary()));
			cases.append(String.format("\t\tcase \"%1$s\":%n\t\t\tjob_%1$s();%n\t\t\tbreak;%n", job.getName()));
			methods.append(String.format("%n\tprivate void job_%s() throws Exception {%n%s\t}%n", job.getName(), entry.getValue()));
		}
		// out is concatenated directly, so it must end with a path separator.
		Path target = Path.of(out.toString() + name + ".java");
		Files.createDirectories(target.getParent());
		Files.writeString(target, String.format(CLASS, name, list, cases, methods));
	}

	/** 读出各 job 和它的 Java 语句 */
	public Map<Job, String> parse(List<String> lines) {
		Map<Job, String> jobs = new LinkedHashMap<>();
		Job job = null;
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i).trim();
			if (job != null) {
				// Only trailing space is stripped, so an indented "}" stays in the body; a job
				// ends only at a "}" in the first column.
				if (lines.get(i).stripTrailing().equals("}")) {
					jobs.put(job, body.toString());
					job = null;
					body.setLength(0);
				} else {
					// The raw line is kept, so the statements keep their indentation inside the
					// generated method.
					body.append(lines.get(i)).append('\n');
				}
			} else if (!line.isEmpty() && !line.startsWith("//")) {
				Matcher m = JOB.matcher(line);
				if (!m.matches()) {
					throw new IllegalArgumentException("line " + (i + 1) + ": not a job: " + line);
				}
				String[] depends = m.group(3) == null ? new String[0] : m.group(3).split("\\s*,\\s*");
				job = new Job(m.group(2), depends, m.group(1) != null);
			}
		}
		if (job != null) {
			throw new IllegalArgumentException("job " + job.getName() + " has no closing }");
		}
		return jobs;
	}
}
