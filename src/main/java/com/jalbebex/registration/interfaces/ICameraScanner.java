package com.jalbebex.registration.interfaces;

import com.veltavo.IScanner;

/**
 * The app's name for a camera scan listener. It is IScanner, so a screen that implements it can be
 * handed to LocalScanForCameras.
 */
public interface ICameraScanner extends IScanner {
}
