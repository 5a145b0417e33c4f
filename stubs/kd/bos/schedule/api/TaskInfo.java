/* Stand-in for the platform (not part of the permission module): the state of a running job's task, as
   handed back (serialised to JSON) when the job's progress form closes. */
package kd.bos.schedule.api;

public class TaskInfo {
    private String id;
    private String jobId;
    private boolean taskEnd;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public boolean isTaskEnd() {
        return taskEnd;
    }

    public void setTaskEnd(boolean taskEnd) {
        this.taskEnd = taskEnd;
    }
}
