package com.calverex.sdk.aistream.bean;

import java.util.List;

/** The cloud's answer to an agent-token request: the token and the business config of the agent's sessions. */
public class ThingAgentTokenInfo {
    public String agentToken;
    public BizConfig bizConfig;

    public static class BizConfig {
        public String bizCode;
        public List<String> sendData;
        public List<String> revData;
    }
}
