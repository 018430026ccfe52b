/*
 * Singleton that the Matter device controller calls back when a device's CSR needs an operational
 * certificate chain. The node id and CSR are checked on the calling thread. The cloud request then
 * runs on a single worker thread through NocRequest, and the returned NOC is combined with the
 * fabric's root certificate and IPK and passed to the main controller. Each failure is sent to the
 * commissioner registered through setCommissioner. shouldUseCat and shouldNotUseCat switch whether
 * the request asks for CATs, and the flag is read when the callback fires.
 */
package com.calverex.sdk.matter.presenter;

import android.util.Base64;

import chip.devicecontroller.AttestationInfo;
import chip.devicecontroller.CSRInfo;
import chip.devicecontroller.ChipDeviceController;
import chip.devicecontroller.ControllerParams;

import com.calverex.sdk.matter.bean.FabricInfo;
import com.calverex.sdk.matterlib.ChipDeviceControllerManager;
import com.calverex.sdk.matterlib.MatterCommissioner;
import com.calverex.sdk.matterlib.NocRequest;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.android.network.Business;
import com.calverex.smart.android.network.http.BusinessResponse;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public enum  MatterNocChainIssuer implements ChipDeviceController.NOCChainIssuer {

    INSTANCE;

    private static final String TAG = "thing_matter _MatterNocChainIssuer";
    /**
     * May be null, in which case failures are only logged.
     */
    private MatterCommissioner commissioner;
    private boolean shouldUseCat = false;
    private long[] cats = null;


    /**
     * A single thread runs queued NOC requests one at a time, in arrival order. Because the thread
     * is a daemon, it does not keep the process alive.
     */
    private static final ExecutorService NOC_ISSUE_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ThingMatterNocIssuer");
        t.setDaemon(true);
        return t;
    });

    public void setCommissioner(MatterCommissioner commissioner) {
        this.commissioner = commissioner;
    }

    public void shouldUseCat() {
        this.shouldUseCat = true;
    }

    public void shouldNotUseCat() {
        this.shouldUseCat = false;
    }

    public long[] getCats() {
        return cats;
    }

    public void setCats(long[] cats) {
        this.cats = cats;
    }


    /**
     * 实现 onNOCChainGenerationNeeded 方法，在独立线程中异步生成 NOC 链并传递给设备控制器
     *
     * @param csrInfo         设备返回的 CSR 信息
     * @param attestationInfo 设备返回的证明信息
     */
    @Override
    public void onNOCChainGenerationNeeded(CSRInfo csrInfo, AttestationInfo attestationInfo) {
        L.i(TAG, "onNOCChainGenerationNeeded");
        ChipDeviceControllerManager controllerManager = ChipDeviceControllerManager.getInstance();

        // A node id of 0 is treated as "nothing being commissioned" and fails right away, with no
        // request sent.
        final long currentCommissioningNodeId = controllerManager.getCommissioningNodeId();
        if (currentCommissioningNodeId == 0) {
            L.e(TAG, "[MatterNocChainIssuer] The current currentCommissioningNodeId is 0");
            notifyError("The current commission node id is 0.");
            return;
        }
        // 从 CSR 信息中获取 CSR（用于证书请求）
        final byte[] csr = csrInfo.getCSR();
        if (csr == null || csr.length == 0) {
            L.e(TAG, "[MatterNocChainIssuer] csr is empty");
            notifyError("The csr from device is empty.");
            return;
        }

        // Copied now, so a later shouldNotUseCat call does not change a task that is already
        // queued.
        final boolean useCat = shouldUseCat;
        Runnable task = () -> generateNocChain(currentCommissioningNodeId, csr, useCat);

        try {
            // 在独立线程中异步执行 NOC 链生成操作
            NOC_ISSUE_EXECUTOR.execute(task);
        } catch (Throwable t) {
            // If dispatch throws, the error is reported instead of leaving the controller waiting
            // for a chain that will never arrive.
            L.e(TAG, "[MatterNocChainIssuer] dispatch noc chain task failed", t);
            notifyError("Dispatch noc chain task failed: " + t);
        }
    }

    private void generateNocChain(long currentCommissioningNodeId, byte[] csr, boolean useCat) {
        ChipDeviceControllerManager controllerManager = ChipDeviceControllerManager.getInstance();
        FabricInfo currentFabricInfo = controllerManager.getFabricInfo();
        if (currentFabricInfo == null) {
            L.e(TAG, "[MatterNocChainIssuer] current fabric info is null");
            notifyError("Current fabric info is null.");
            return;
        }
        // The root certificate, this controller's own node id (used as admin subject) and the
        // owner id are taken at request time and captured by the response callback.
        final String rcac = currentFabricInfo.rcac;
        final long adminSubject = currentFabricInfo.nodeId;
        final long ownerId = currentFabricInfo.ownerId;


        NocRequest request = new NocRequest();
        // The CSR is sent as Base64 with DEFAULT flags, which insert line breaks. The target node
        // id is the one checked in the callback, and the 1 is passed through unchanged.
        request.generateNoc(ownerId, currentCommissioningNodeId, 1, Base64.encodeToString(csr, Base64.DEFAULT), useCat, new Business.ResultListener<FabricInfo>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, FabricInfo fabricInfo, String s) {
                L.e(TAG, "[MatterNocChainIssuer] generateNoc failed");
                // The server's error message is forwarded, and the controller receives no chain.
                notifyError(businessResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, FabricInfo fabricInfo, String apiName) {
                // Extract NOC from the response
                byte[] noc = Base64.decode(fabricInfo.noc, Base64.DEFAULT);
                // The chain pairs the fabric's root certificate with the new NOC and the shared
                // IPK. No intermediate certificate is used.
                ControllerParams.Builder params = ControllerParams.newBuilder();
                params.setAdminSubject(adminSubject);
                params.setRootCertificate(Base64.decode(rcac, Base64.DEFAULT));
                params.setOperationalCertificate(noc);
                params.setIpk(ChipDeviceControllerManager.ipk);


                // 不使用 intermediate certificate，设置为空
                params.setIntermediateCertificate(new byte[0]);
                ChipDeviceController mainDeviceController = controllerManager.getMainDeviceController();
                L.d(TAG, "NOCValue (" + noc.length + ") = \n{\n" + fabricInfo.noc + "\n}");
                if (mainDeviceController == null) {
                    L.e(TAG, "[MatterNocChainIssuer] ChipDeviceController is empty");
                    notifyError("Device controller is empty.");
                    return;
                }
                // A nonzero return is reported as a failure. A zero return ends the flow with no
                // further notification.
                long errorCode = mainDeviceController.onNOCChainGeneration(params.build());
                if (errorCode != 0) {
                    L.e(TAG, "[MatterNocChainIssuer] ChipDeviceController onNOCChainGeneration failed: " + errorCode);
                    notifyError("NOC chain generation failed.");
                }
            }
        });
    }

    /**
     * Every failure in this class uses the same code, "3020", so the message is the only way to
     * tell them apart.
     */
    private void notifyError(String msg) {
        if (commissioner != null) {
            commissioner.reportError("3020", msg);
        }
    }

}
