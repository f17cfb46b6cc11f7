package unnamed;

import android.content.Context;

/**
 * Holds the work_id of the current task between startTask and submitWork.
 */
public class TaskWorker {
    /**
     * Null until a work_id is set; TaskTest waits on that.
     */
    private String workId;

    public TaskWorker(Context context) {
    }

    public void setWorkId(String workId) {
        this.workId = workId;
    }

    public String getWorkId() {
        return workId;
    }
}
