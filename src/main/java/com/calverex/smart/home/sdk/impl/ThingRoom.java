/*
 * Moves devices into and out of one room through the cloud. addDevice and removeDevice both go
 * through change, which sends the room id and device id to its own API name and reports only
 * success or the error.
 */
package com.calverex.smart.home.sdk.impl;

import com.calverex.smart.sdk.api.IResultCallback;

/**
 * One room: devices are put in and taken out.
 */
public final class ThingRoom {
    private final long roomId;

    public ThingRoom(long roomId) {
        this.roomId = roomId;
    }

    public void addDevice(String devId, IResultCallback callback) {
        change("room.device.add", devId, callback);
    }

    public void removeDevice(String devId, IResultCallback callback) {
        change("room.device.remove", devId, callback);
    }

    private void change(String apiName, String devId, final IResultCallback callback) {
        SdkBusiness.INSTANCE.request(apiName, SdkBusiness.params("roomId", roomId, "devId", devId), Boolean.class,
                new SdkBusiness.Answer<Boolean>(callback::onError) {
                    @Override
                    void onAnswer(Boolean data) {
                        // The Boolean answer is not read; any answer counts as success.
                        callback.onSuccess();
                    }
                });
    }
}
