package com.calverex.sdk.user.api;

/** The user plugin's parts: its highway manager issues the developer's access tokens. */
public interface IThingUserAggregationPlugin {
    IThingUserHighwayManager getUserHighwayManager();
}
