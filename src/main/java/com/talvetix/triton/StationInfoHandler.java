/*
 * Handles the reply to the station-info request that TritonClient.startSession sends. On success
 * it copies the station's name, points title, login domain and fan-club flag into the client, then
 * resumes session start-up. On failure it reports a session error to the feature provider, or logs
 * it when no start-up is pending.
 */
package com.talvetix.triton;

import android.util.Log;

import com.talvetix.weei.R;

class StationInfoHandler extends TritonClient.TritonLoadHandler {

    TritonClient client;

    StationInfoHandler(TritonClient client, TritonClient.TritonXmlHandler handler) {
        super(handler);
        this.client = client;
    }

    @Override
    public void onLoadComplete(TritonClient.TritonXmlHandler handler) {
        // Each value is the text of that element in the reply. It is null only if that tag was not
        // among the tags the handler was built to collect.
        client.mSiteName = handler.getValue("siteName");
        client.mPointsTitle = handler.getValue("PointsTitle");
        client.mLoginDomain = handler.getValue("LoginDomain");
        // The client is treated as a fan club only when AppProfileName is exactly "FC". That
        // choice later picks the club URL over the redeem URL when points are redeemed.
        client._isFanClub = "FC".equals(handler.getValue("AppProfileName"));
        // continueStartSession is reached only while startSession's task is still pending. A reply
        // arriving in any other state just updates the station fields.
        if (client.mTask == TritonClient.Task.START_SESSION) {
            client.continueStartSession();
        } else {
            Log.w(TritonClient.TAG, "GetStationInfo was called without a known or expected task set.");
        }
    }

    @Override
    public void onLoadError(TritonClient.TritonXmlHandler handler) {
        // Both a transport failure and a SynchError reply end here. isError is true only for the
        // second, so a network failure falls through to the fixed error string.
        switch (client.mTask) {
            case START_SESSION:
                if (handler.isError()) {
                    client._provider.onSessionError(handler.getErrorMessage());
                } else {
                    client._provider.onSessionError(
                            client.mActivity.getString(R.string.triton_get_station_info_error));
                }
                break;
            default:
            if (handler.isError()) {
                Log.e(TritonClient.TAG, "An unknown or unexpected task was set and the API called returned this "
                        + "error message: " + handler.getErrorMessage());
            } else {
                Log.e(TritonClient.TAG, "An error occurred and furthermore data was loaded without a known "
                        + "or expected task being set.");
            }
            break;
        }
        // The task is cleared on every error path, so a later reply is not mistaken for part of
        // this start-up.
        client.mTask = TritonClient.Task.NONE;
    }
}
