package com.calverex.sdk.matterlib;

import com.calverex.sdk.matter.bean.FabricInfo;
import com.calverex.smart.android.network.Business;

import java.util.HashMap;
import java.util.Map;

/** Asks the cloud to sign a commissionee's CSR into a NOC on the owner's fabric (with CASE tags when asked). */
public class NocRequest extends Business {
    public void generateNoc(long ownerId, long nodeId, int type, String csr, boolean useCat, ResultListener<FabricInfo> listener) {
        Map<String, Object> params = new HashMap<>();
        params.put("ownerId", ownerId);
        params.put("nodeId", nodeId);
        params.put("type", type);
        params.put("csr", csr);
        params.put("useCat", useCat);
        asyncRequest("matter.noc.issue", params, FabricInfo.class, listener);
    }
}
