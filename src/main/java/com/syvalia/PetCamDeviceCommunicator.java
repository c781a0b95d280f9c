package com.syvalia;

import com.jalbebex.helpers.AsyncPackage;
import com.jalbebex.registration.tasks.comm.HTTPRequestSendRecvTask;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class PetCamDeviceCommunicator {

    /**
     * GETs url from the camera and returns the reply body, or null on a status other than 200 or
     * any error. The request runs in the background and this waits for it, so it may also be
     * called on the main thread.
     */
    public static String webrequest(final String url) {
        FutureTask<String> request = new FutureTask<String>(new Callable<String>() {
            @Override
            public String call() {
                return HTTPRequestSendRecvTask.sendRequest_block_for_response(url);
            }
        });
        AsyncPackage.doInBackground(request);
        try {
            return request.get();
        } catch (Exception e) {
            return null;
        }
    }
}
