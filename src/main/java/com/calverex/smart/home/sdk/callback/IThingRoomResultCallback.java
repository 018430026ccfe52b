package com.calverex.smart.home.sdk.callback;

import com.calverex.smart.home.sdk.bean.RoomBean;

/**
 * Receives one room.
 */
public interface IThingRoomResultCallback {
    void onSuccess(RoomBean bean);
    void onError(String code, String error);
}
