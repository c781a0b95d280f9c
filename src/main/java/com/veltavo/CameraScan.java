/*
 * Wraps a single camera-scan runnable, chosen by the scan_method string, and forwards every call
 * to it by casting to the matching concrete type. The constructor builds the task once. startScan
 * hands the task the restored profiles and runs it on a new thread. stopScan, getScanResults,
 * setShouldGetSnapshot and isFinished then work on that same task object. Only "bonjour" and
 * "ipserver" are recognised; any other string leaves scan_task null, so the calls do nothing and
 * return null or false.
 */
package com.veltavo;

import android.content.Context;
import android.os.Handler;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

class CameraScan {
    private Context mContext = null;
    private IScanner scanner = null;
    private Handler mHandler = null;
    private Runnable scan_task = null;
    private Thread scan_thrd = null;
    private String scan_method;

    public CameraScan(Context context, Handler handler, IScanner scanner, String scan_method) {
        this.mContext = context;
        this.mHandler = handler;
        this.scanner = scanner;
        this.scan_method = scan_method;

        create_scan_task();
    }

    private void create_scan_task() {
        // A null scan_method throws NullPointerException here, because equals is called on it.
        if (this.scan_method.equals("bonjour")) {
            this.scan_task = new ScanForCamerasByBonjour(this.mContext, this.mHandler, this.scanner);
        } else if (this.scan_method.equals("ipserver")) {
            this.scan_task = new ScanForCameras(this.mContext, this.mHandler, this.scanner);
        }
    }

    /**************************************************************************
     * Start scan thread
     *************************************************************************/
    public void startScan(ScanProfile[] restored_profiles) {
        // The profiles are set before the thread is created, so the task already holds them when
        // its run begins. Each call starts another thread on the same task object.
        if (scan_task != null) {
            if (scan_method.equals("bonjour")) {
                ((ScanForCamerasByBonjour) scan_task).setProfiles(restored_profiles);
            } else if (scan_method.equals("ipserver")) {
                ((ScanForCameras) scan_task).setProfiles(restored_profiles);
            }

            scan_thrd = new Thread(scan_task);
            scan_thrd.start();
        }
    }

    public void stopScan() {
        if (scan_task != null) {
            if (scan_method.equals("bonjour")) {
                ((ScanForCamerasByBonjour) scan_task).cancel();
            } else if (scan_method.equals("ipserver")) {
                ((ScanForCameras) scan_task).cancel();
            }
        }
    }

    /**
     * Returns null when there is no task; otherwise the value comes straight from the task's own
     * untimed getScanResults.
     */
    public ScanProfile[] getScanResults() {
        ScanProfile[] results = null;

        if (scan_task != null) {
            if (scan_method.equals("bonjour")) {
                results = ((ScanForCamerasByBonjour) scan_task).getScanResults();
            } else if (scan_method.equals("ipserver")) {
                results = ((ScanForCameras) scan_task).getScanResults();
            }
        }

        return results;
    }

    /**
     * Uses the same dispatch as the untimed form, but passes the timeout to the task. The task's
     * InterruptedException, ExecutionException or TimeoutException propagates to the caller
     * unchanged.
     */
    public ScanProfile[] getScanResults(long timeout) throws InterruptedException, ExecutionException, TimeoutException {
        ScanProfile[] results = null;

        if (scan_task != null) {
            if (scan_method.equals("bonjour")) {
                results = ((ScanForCamerasByBonjour) scan_task).getScanResults(timeout);
            } else if (scan_method.equals("ipserver")) {
                results = ((ScanForCameras) scan_task).getScanResults(timeout);
            }
        }

        return results;
    }

    public void setShouldGetSnapshot(boolean should_get_snapshot) {
        if (scan_method.equals("ipserver")) {
            ((ScanForCameras) scan_task).setShouldGetSnapshot(should_get_snapshot);
        } else if (scan_method.equals("bonjour")) {
            ((ScanForCamerasByBonjour) scan_task).setShouldGetSnapshot(should_get_snapshot);
        }
    }

    /**
     * Tests the method string rather than scan_task, so an unrecognised method returns false.
     */
    public boolean isFinished() {
        boolean result = false;

        if (scan_method.equals("ipserver")) {
            result = ((ScanForCameras) scan_task).isFinished();
        } else if (scan_method.equals("bonjour")) {
            result = ((ScanForCamerasByBonjour) scan_task).isFinished();
        }

        return result;
    }
}
