/*
 * Drives the error log. Each failed ID-info request appends an entry to log.txt in the cache
 * directory, and FileUtil.checkUpload decides from the entry count and the elapsed time whether to
 * upload. The server then records what arrives. answered runs the upload's main-thread work before
 * the results are read.
 */
package com.ralnebex.redpacketsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralnebex.redpacketsdk.contract.VerifyIDContract;
import com.ralnebex.redpacketsdk.presenter.impl.VerifyIDPresenter;
import com.ralnebex.redpacketsdk.utils.FileUtil;
import com.ralnebex.redpacketsdk.utils.RPPreferenceManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Failed requests in the error log, uploaded at 10 entries or after 30 minutes.
 */
public class ErrorLogTest extends SdkTestBase {

    private static final long MINUTE = 60 * 1000L;

    @Test
    public void failedRequestsAreUploadedAtTenEntriesAndTheFileDeleted() throws Exception {
        signIn("carol");
        File log = new File(RuntimeEnvironment.getApplication().getCacheDir(), "log.txt");
        failRequests(9);
        assertTrue(log.exists());
        // Nine entries are below the count that triggers an upload.
        assertFalse(FileUtil.getInstance().checkUpload(System.currentTimeMillis()));
        failRequests(1);
        assertTrue(FileUtil.getInstance().checkUpload(System.currentTimeMillis()));
        answered();
        List<Map<String, Object>> uploaded = server.uploadedLogs();
        assertEquals(10, uploaded.size());
        Map<String, Object> entry = uploaded.get(9);
        // The tenth entry carries the request name, the full URL and the error message of the
        // failed call.
        assertEquals("rp.error.id.info " + server.getUrl() + "/id/info 未实名认证",
                entry.get("name") + " " + entry.get("url") + " " + entry.get("errorMsg"));
        assertTrue(entry.toString(), String.valueOf(entry.get("request-id")).matches("\\d{17}")
                && String.valueOf(entry.get("timestamp")).matches("\\d{13}"));
        assertFalse(log.exists());
    }

    @Test
    public void uploadAfterThirtyMinutesAndKeptWhenTheUploadFails() throws Exception {
        signIn("carol");
        failRequests(1);
        long now = System.currentTimeMillis();
        assertFalse(FileUtil.getInstance().checkUpload(now));
        // With a single entry, only time triggers an upload: 29 minutes is too early and 31
        // minutes is enough.
        assertFalse(FileUtil.getInstance().checkUpload(now + 29 * MINUTE));

        String token = RPPreferenceManager.getInstance().getRPToken();
        // A stale token makes the upload fail, so nothing is received and the file stays. The
        // failed upload is itself logged, which is why the retry sends two entries.
        RPPreferenceManager.getInstance().setRPToken("stale");
        assertTrue(FileUtil.getInstance().checkUpload(now + 31 * MINUTE));
        answered();
        assertTrue(server.uploadedLogs().isEmpty());

        RPPreferenceManager.getInstance().setRPToken(token);
        // The same time still triggers an upload because the log was kept.
        assertTrue(FileUtil.getInstance().checkUpload(now + 31 * MINUTE));
        answered();
        List<String> uploaded = new ArrayList<>();
        for (Map<String, Object> entry : server.uploadedLogs()) {
            uploaded.add(entry.get("name") + " " + entry.get("errorMsg"));
        }
        assertEquals("[rp.error.id.info 未实名认证, rp.error.log token无效或已过期]", uploaded.toString());
        assertFalse(new File(RuntimeEnvironment.getApplication().getCacheDir(), "log.txt").exists());
    }

    /**
     * Each pass clears the recorded calls and waits for the 3021 error callback, so every pass
     * logs one failure.
     */
    private void failRequests(int count) throws InterruptedException {
        VerifyIDPresenter presenter = new VerifyIDPresenter();
        presenter.attach(view(VerifyIDContract.View.class));
        for (int i = 0; i < count; i++) {
            calls.clear();
            presenter.getIDCardInfo();
            await("onIDCardInfoError[3021");
        }
    }

    private void answered() throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, until the main looper has queued
        // work, and then runs that work.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
