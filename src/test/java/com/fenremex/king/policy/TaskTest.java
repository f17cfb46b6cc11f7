package com.fenremex.king.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenremex.king.policy.Activity.Dashboard;
import com.fenremex.king.policy.Activity.TaskActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

public class TaskTest extends AppTest {
    /** Opens the task screen and waits for its work_id. */
    private static TaskActivity task(ActivityController<TaskActivity> controller) throws InterruptedException {
        TaskActivity task = controller.setup().get();
        // work_id is set only after Backend answers the task request, so later steps can rely on a
        // task having been issued.
        waitFor(() -> task.taskWorker.getWorkId() != null);
        return task;
    }

    private static TaskActivity task() throws InterruptedException {
        return task(Robolectric.buildActivity(TaskActivity.class));
    }

    private static void countDown() {
        ShadowLooper.idleMainLooper(21, TimeUnit.SECONDS);
    }

    @Test
    public void dashboardOpensTask() throws Exception {
        Dashboard dashboard = logIn();
        dashboard.findViewById(R.id.btn_task).performClick();
        next(dashboard, TaskActivity.class);
    }

    @Test
    public void countdownEndCompletesTask() throws Exception {
        logIn();
        TaskActivity task = task();
        // A non-empty label shows that the countdown had already started when the screen opened.
        assertFalse(task.lblcount.getText().toString().isEmpty());
        countDown();
        waitFor(task::isFinishing);
        assertEquals("Your Task Complete", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingStopsCountdown() throws Exception {
        logIn();
        // Two task screens share the one account: one is left with the back key and the other with
        // its back button.
        TaskActivity byBackKey = task();
        ActivityController<TaskActivity> controller = Robolectric.buildActivity(TaskActivity.class);
        TaskActivity byBackButton = task(controller);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        byBackKey.onBackPressed();
        byBackButton.findViewById(R.id.btn_back).performClick();
        // The controller's screen is also paused and stopped, so this test covers the lifecycle as
        // well as the two ways back.
        controller.pause().stop();
        assertTrue(byBackButton.isFinishing());
        // The labels are captured before the clock moves; the same text afterwards means neither
        // countdown kept ticking.
        CharSequence shown = byBackKey.lblcount.getText().toString() + byBackButton.lblcount.getText();
        countDown();
        assertEquals(shown, byBackKey.lblcount.getText().toString() + byBackButton.lblcount.getText());
        assertTrue(byBackKey.timerrun && byBackButton.timerrun);
    }

    @Test
    public void returningRestartsCountdown() throws Exception {
        logIn();
        ActivityController<TaskActivity> controller = Robolectric.buildActivity(TaskActivity.class);
        TaskActivity task = task(controller);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // After a full stop and return the countdown must run again, so that its end still
        // completes the task.
        controller.pause().stop().restart().resume();
        countDown();
        waitFor(task::isFinishing);
        assertEquals("Your Task Complete", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void staleWorkIdGetsNewTask() throws Exception {
        logIn();
        // Opening a second screen makes Backend issue a new work_id to the account, so this
        // screen's id goes stale.
        TaskActivity stale = task();
        String staleId = stale.taskWorker.getWorkId();
        task().onBackPressed();
        countDown();
        // Backend answers status 9 for the stale id, and the screen must then ask for a new
        // work_id instead of finishing.
        waitFor(() -> !staleId.equals(stale.taskWorker.getWorkId()));
        assertFalse(stale.isFinishing());
    }

    @Test
    public void taskFailuresShowToasts() throws Exception {
        logIn();
        task();
        // Going offline after the task was issued makes the completion step show the offline
        // toast, which is checked at once.
        goOffline();
        countDown();
        assertEquals("Please Check Your Internet Connection", ShadowToast.getTextOfLatestToast());

        backend.stop();
        // With the server stopped, the new screen's first task request fails and shows "Fail".
        Robolectric.setupActivity(TaskActivity.class);
        waitFor(() -> "Fail".equals(ShadowToast.getTextOfLatestToast()));
    }
}
