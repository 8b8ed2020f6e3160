/*
 * Describes one batch of named jobs and decides which jobs may start next, given the names of jobs
 * not yet started and of jobs that succeeded.
 */
package mirevel.Batch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mirevel.Batch.bean.Job;

/**
 * 一个批量: .batch 文件生成的类实现 getName, getAllJobs 和 runJob
 */
public interface IBatch {

	String getName();

	List<Job> getAllJobs();

	void runJob(String name) throws Exception;

	/**
	 * Scans getAllJobs in order for an exact name match and returns null when none matches.
	 */
	default Job getJob(String name) {
		for (Job job : getAllJobs()) {
			if (job.getName().equals(name)) {
				return job;
			}
		}
		return null;
	}

	/** 未开始的 job 中, 所依赖的 job 全部成功了的 */
	default List<Job> nextJobs(String[] notstart, String[] success) {
		List<String> done = Arrays.asList(success);
		List<Job> next = new ArrayList<>();
		for (String name : notstart) {
			Job job = getJob(name);
			// Containment of an empty depends array is true, so a job with no depends is ready at
			// once; e.g. notstart [B, C], success [A], B depends A, C depends B gives [B].
			if (done.containsAll(Arrays.asList(job.getDepends()))) {
				next.add(job);
			}
		}
		return next;
	}
}
