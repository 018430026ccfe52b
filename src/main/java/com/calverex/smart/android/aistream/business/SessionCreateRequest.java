package com.calverex.smart.android.aistream.business;

import com.calverex.smart.android.aistream.bean.AgentInfo;

/** A session to open: its id, agent, user data (JSON), the folder received files go to, and channel reuse. */
public class SessionCreateRequest {
    public final String sessionId;
    public final AgentInfo agentInfo;
    public final String userData;
    public final String fileDir;
    public final boolean reuseDataChannel;

    public SessionCreateRequest(String sessionId, AgentInfo agentInfo, String userData, String fileDir,
            boolean reuseDataChannel) {
        this.sessionId = sessionId;
        this.agentInfo = agentInfo;
        this.userData = userData;
        this.fileDir = fileDir;
        this.reuseDataChannel = reuseDataChannel;
    }
}
