/*
 * Runs an IP-server scan and a Bonjour scan side by side, each through its own CameraScan, and
 * joins their findings into one list keyed by MAC address. Results reach callers in two ways. The
 * inner IScanner callbacks push a merged list to the outer scanner once the other scan is null or
 * finished. The getScanResults methods fetch both lists on helper threads and merge them.
 * scan_status goes from 2 at construction to 3 on start, then to 4 once results are returned or
 * pushed, or the scan is stopped.
 */
package com.veltavo;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LocalScanForCameras {
    private Context mContext = null;
    private IScanner scanner = null;
    private Handler mHandler = null;
    /**
     * Set to 2 by the constructor, to 3 by startScan, and to 4 by every result path and by
     * stopScan; it is read through getScanStatus.
     */
    private int scan_status;

    private CameraScan bj_scan_task = null;   //Bonjour
    private CameraScan ipsv_scan_task = null; //IPServer
    private CameraScan quick_scan_task = null;
    private IScanner bj_scanner = null;
    private IScanner ipsv_scanner = null;
    private IScanner quick_scanner = null;
    private Thread bj_thrd = null;
    private Thread ipsv_thrd = null;

    private ScanProfile[] bj_scan_results = null;
    private ScanProfile[] ipsv_scan_results = null;
    /**
     * Holds the last array delivered by each callback, so either callback can merge with the other
     * side's most recent report.
     */
    private ScanProfile[] bj_scan_results_callback = null;
    private ScanProfile[] ipsv_scan_results_callback = null;
    private ScanProfile[] merged_results = null;

    /**
     * startScan clears this on a null or empty profile list; while it is false, both
     * getScanResults methods return null at once.
     */
    private boolean shouldScan = true;

    public LocalScanForCameras(Context context, IScanner scanner) {
        this.scanner = scanner;
        this.mContext = context;
        // No Handler is created, so both CameraScan instances receive null.
        this.mHandler = null;
        this.scan_status = 2;

        create_scan_task();
    }

    private void create_scan_task() {
        ipsv_scanner = new IScanner() {
            @Override
            public void updateScanResult(ScanProfile[] scan_results, int modelno, int scan_type) {
                ipsv_scan_results_callback = scan_results;
                if (ipsv_scan_results_callback != null) {
                    for (ScanProfile profile : ipsv_scan_results_callback) {
                    }
                }
                // The push happens only when the Bonjour task is null or finished. Otherwise this
                // result is just stored, and the later Bonjour callback performs the merge with
                // it.
                if (bj_scan_task == null || bj_scan_task.isFinished()) {
                    merged_results = merge_scan_results(ipsv_scan_results_callback, bj_scan_results_callback);
                    scan_status = 4;
                    scanner.updateScanResult(merged_results, modelno, scan_type);
                }
            }
        };

        bj_scanner = new IScanner() {
            @Override
            public void updateScanResult(ScanProfile[] scan_results, int modelno, int scan_type) {
                bj_scan_results_callback = scan_results;
                if (bj_scan_results_callback != null) {
                    for (ScanProfile profile : bj_scan_results_callback) {
                    }
                }
                // Mirrors the IP-server callback. This one merges whenever the IP-server task is
                // null or finished, using whatever IP-server result was last stored.
                if (ipsv_scan_task == null || ipsv_scan_task.isFinished()) {
                    merged_results = merge_scan_results(ipsv_scan_results_callback, bj_scan_results_callback);
                    scan_status = 4;
                    scanner.updateScanResult(merged_results, modelno, scan_type);
                }
            }
        };

        // Both tasks are built eagerly. stopScan later nulls them and startScan skips null tasks,
        // so after a stop neither scan starts again.
        ipsv_scan_task = new CameraScan(mContext, mHandler, ipsv_scanner, "ipserver");
        bj_scan_task = new CameraScan(mContext, mHandler, bj_scanner, "bonjour");
    }

    public void startScan(ScanProfile[] restored_profiles) {
        // A null or empty profile list starts nothing and sets shouldScan to false, after which
        // both getScanResults return null until a scan is started.
        if (restored_profiles != null && restored_profiles.length > 0) {
            shouldScan = true;
            scan_status = 3;
            if (ipsv_scan_task != null) {
                ipsv_scan_task.startScan(restored_profiles);
            }
            if (bj_scan_task != null) {
                bj_scan_task.startScan(restored_profiles);
            }
        } else {
            shouldScan = false;
        }
    }

    public ScanProfile[] getScanResults() {
        ScanProfile[] results = null;

        if (!shouldScan) {
            return results;
        }

        // When quick_scan_task is set, its result replaces the two-scan path and is returned as
        // is.
        if (quick_scan_task == null) {
            ipsv_scan_results = null;
            // Each side is fetched on its own thread so the two getScanResults calls overlap. An
            // exception is printed and leaves that side's field null.
            ipsv_thrd = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ipsv_scan_results = ipsv_scan_task.getScanResults();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            bj_scan_results = null;
            bj_thrd = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        bj_scan_results = bj_scan_task.getScanResults();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            ipsv_thrd.start();
            bj_thrd.start();

            int times = 1;
            // Polls once a second until both helper threads have terminated. An interrupt is
            // printed and the loop keeps waiting.
            while (ipsv_thrd.getState() != Thread.State.TERMINATED ||
                    bj_thrd.getState() != Thread.State.TERMINATED) {

                times++;
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Either side may still be null here; merge_scan_results then uses only the other
            // side, or returns null if both are null.
            results = merge_scan_results(ipsv_scan_results, bj_scan_results);
        } else {
            try {
                results = quick_scan_task.getScanResults();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        scan_status = 4;
        return results;
    }

    public ScanProfile[] getScanResults(final long timeout) {
        ScanProfile[] results = null;

        if (!shouldScan) {
            return results;
        }

        if (quick_scan_task == null) {
            ipsv_scan_results = null;
            ipsv_thrd = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A TimeoutException or any other failure is caught and leaves
                        // ipsv_scan_results null, so the merge falls back to the Bonjour side
                        // alone.
                        ipsv_scan_results = ipsv_scan_task.getScanResults(timeout);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    try {
                        // Makes this thread outlive the Bonjour thread, so once ipsv_thrd is
                        // TERMINATED the Bonjour fetch has ended as well.
                        bj_thrd.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });

            // bj_thrd must be assigned before ipsv_thrd starts, because the IP-server thread joins
            // on this field.
            bj_scan_results = null;
            bj_thrd = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        bj_scan_results = bj_scan_task.getScanResults(timeout);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            ipsv_thrd.start();
            bj_thrd.start();

            int times = 1;
            // Uses the same one-second polling as the untimed form. The wait lasts as long as the
            // longer of the two fetches, rounded up to the next poll.
            while (ipsv_thrd.getState() != Thread.State.TERMINATED ||
                    bj_thrd.getState() != Thread.State.TERMINATED) {

                times++;
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            results = merge_scan_results(ipsv_scan_results, bj_scan_results);
        } else {
            try {
                results = quick_scan_task.getScanResults(timeout);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        scan_status = 4;
        return results;
    }

    /**
     * Cancels and drops each task. Afterwards each callback finds its peer null, so a late result
     * from either side is merged and pushed at once.
     */
    public void stopScan() {
        if (ipsv_scan_task != null) {
            ipsv_scan_task.stopScan();
            ipsv_scan_task = null;
        }

        if (bj_scan_task != null) {
            bj_scan_task.stopScan();
            bj_scan_task = null;
        }

        if (quick_scan_task != null) {
            quick_scan_task.stopScan();
            quick_scan_task = null;
        }
        scan_status = 4;
    }

    public void setShouldGetSnapshot(boolean should_get_snapshot) {
        ipsv_scan_task.setShouldGetSnapshot(should_get_snapshot);
        bj_scan_task.setShouldGetSnapshot(should_get_snapshot);
    }

    public int getScanStatus() {
        return scan_status;
    }

    /**
     * Builds a union: every cp_list_1 entry in order, then each cp_list_2 entry whose MAC matches
     * no cp_list_1 MAC, ignoring case. Duplicates within a single list are kept. Example: MACs
     * [AA:01, AA:02] and [aa:02, AA:03] give AA:01, AA:02, AA:03, and the aa:02 entry is dropped.
     */
    public ScanProfile[] merge_scan_results(ScanProfile[] cp_list_1, ScanProfile[] cp_list_2) {
        List<ScanProfile> list = new ArrayList<ScanProfile>();

        if (list != null) {
            if (cp_list_1 != null) {
                for (ScanProfile cp1 : cp_list_1) {
                    list.add(cp1);
                }

                if (cp_list_2 != null) {
                    for (ScanProfile cp2 : cp_list_2) {
                        boolean is_found = false;
                        for (ScanProfile cp1 : cp_list_1) {
                            if (cp1.get_MAC().equalsIgnoreCase(cp2.get_MAC())) {
                                is_found = true;
                                break;
                            }
                        }

                        if (!is_found) {
                            list.add(cp2);
                        }
                    }
                }
            } else if (cp_list_2 != null) {
                for (ScanProfile cp2 : cp_list_2) {
                    list.add(cp2);
                }
            }
        }

        ScanProfile[] scan_results = null;
        // An empty union, including the case where both inputs are null, yields null rather than
        // an empty array.
        if (list != null && list.size() > 0) {
            scan_results = new ScanProfile[list.size()];
            if (scan_results != null) {
                Iterator<ScanProfile> iter = list.iterator();
                int index = 0;
                while (iter.hasNext()) {
                    scan_results[index] = iter.next();
                    index++;
                }
            }
        }

        return scan_results;
    }
}
