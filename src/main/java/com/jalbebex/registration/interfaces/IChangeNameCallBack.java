package com.jalbebex.registration.interfaces;

/**
 * Told on the main thread how a ChangeNameTask ended.
 */
public interface IChangeNameCallBack {

    void update_cam_success();

    void update_cam_failed();
}
