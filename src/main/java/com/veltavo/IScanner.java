package com.veltavo;

/**
 * Receives the cameras a scan found, once, when the scan ends. results is null when none was
 * found.
 */
public interface IScanner {
    void updateScanResult(ScanProfile[] results, int status, int index);
}
