/* Stand-in for the platform (not part of the permission module): dispatches jobs with a progress form. The
   stand-in has no scheduler: dispatch records the job (dispatched()); the host ends it with finish, which
   closes the progress form the way the platform does, handing {"taskinfo": <TaskInfo JSON>} to the job's
   close callback, or with close and any return data. */
package kd.bos.schedule.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;

public class JobForm {
    private static final Map<String, JobFormInfo> DISPATCHED = new LinkedHashMap<>();

    public static void dispatch(JobFormInfo info, IFormView view) {
        if (info == null || info.getJobInfo() == null || info.getJobInfo().getId() == null) {
            throw new KDBizException("the job to dispatch has no id");
        }
        synchronized (DISPATCHED) {
            DISPATCHED.put(info.getJobInfo().getId(), info);
        }
    }

    /** Host hook: the jobs dispatched and not yet closed, oldest first. */
    public static List<JobFormInfo> dispatched() {
        synchronized (DISPATCHED) {
            return new ArrayList<>(DISPATCHED.values());
        }
    }

    /** Host hook: closes the job's progress form, calling its close callback with the return data. */
    public static void close(String jobId, Object returnData) {
        JobFormInfo info;
        synchronized (DISPATCHED) {
            info = DISPATCHED.remove(jobId);
        }
        if (info == null) {
            throw new KDBizException("no dispatched job " + jobId);
        }
        if (info.getCloseCallBack() != null) {
            info.getCloseCallBack().invoke(returnData);
        }
    }

    /** Host hook: the job's task has ended; closes its progress form with the task's info and returns it. */
    public static TaskInfo finish(String jobId) {
        TaskInfo task = new TaskInfo();
        task.setId(UUID.randomUUID().toString());
        task.setJobId(jobId);
        task.setTaskEnd(true);
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("taskinfo", SerializationUtils.toJsonString(task));
        close(jobId, returnData);
        return task;
    }
}
