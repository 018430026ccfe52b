/*
 * Declares the device file transfer operations: bringing a BLE channel up and down, opening and
 * closing the device access point, querying capabilities, listing, deleting and stopping files,
 * running a local file server and sending files. Every method returns Unit, and results are
 * delivered through IThingResultCallback, FileServerListener or FileTransferListener. The newer
 * startFileServer takes a FileTransferConfig plus a CmdChannel, while the ApModeConfig form is
 * deprecated. Only the deprecated sendDeviceFiles has a body, and it forwards to the full
 * overload.
 */
package com.calverex.smart.sdk.device.filetrans

import com.calverex.smart.home.sdk.callback.IThingResultCallback
import java.io.File

interface IFileTransfer {

    /**
     * init ble channel
     */
    fun initBLEChannel()

    /**
     * destroy ble channel
     */
    fun destroyBLEChannel()

    /**
     * open device ap
     */
    fun openDeviceAP(devId: String?, resultCallback: IThingResultCallback<APInfo?>?)

    /**
     * close device ap
     */
    fun closeDeviceAp(devId: String?, cmdChannel: CmdChannel?, resultCallback: IThingResultCallback<APInfo?>?)

    /**
     * query device abilities
     */
    fun queryDeviceAbilities(devId: String?, resultCallback: IThingResultCallback<DeviceCapabilities?>?)

    /**
     * get device files list
     */
    fun getDeviceFilesList(
        devId: String?,
        fileRequest: FileRequest?,
        resultCallback: IThingResultCallback<List<FileInfoModel?>?>?
    )

    /**
     * delete device files
     */
    fun deleteDeviceFile(
        devId: String?,
        cmdChannel: CmdChannel?,
        deleteInfoList: List<FileInfoModel?>?,
        resultCallback: IThingResultCallback<List<FileResponse?>?>?
    )

    /**
     * stop transport files
     */
    fun stopTransportFiles(
        devId: String?,
        cmdChannel: CmdChannel?,
        deleteInfoList: List<FileInfoModel?>?,
        resultCallback: IThingResultCallback<List<FileResponse?>?>?
    )

    /**
     * start file server
     */
    @Deprecated(
        message = "Use startFileServer(FileTransferConfig, CmdChannel, FileServerListener) instead.",
        replaceWith = ReplaceWith("startFileServer(config, CmdChannel.AP, resultCallback)")
    )
    /**
     * The suggested replacement fixes the channel to CmdChannel.AP; migrating callers must also
     * build a FileTransferConfig, since the new overload doesn't accept ApModeConfig.
     */
    fun startFileServer(apConfig: ApModeConfig?, resultCallback: FileServerListener?)

    /**
     * start file server
     */
    fun startFileServer(config: FileTransferConfig, cmdChannel: CmdChannel, resultCallback: FileServerListener?)

    /**
     * stop file server
     */
    fun stopFileServer()

    /**
     * send device files with the normal transfer mode
     */
    @Deprecated(message = "Use new sendDeviceFiles with transferMode parameter")
    fun sendDeviceFiles(
        devId: String,
        reqType: ReqType,
        baseDir: File,
        files: List<FileInfoModel?>,
        cmdChannel: CmdChannel,
        fileTransferListener: FileTransferListener
    ) {
        // The non-null arguments satisfy the nullable overload. The only added value is
        // TransferMode.Normal, so implementers need to override just the full version.
        sendDeviceFiles(devId, reqType, baseDir, files, cmdChannel, TransferMode.Normal, fileTransferListener)
    }

    /**
     * send device files
     */
    fun sendDeviceFiles(
        devId: String?,
        reqType: ReqType?,
        baseDir: File?,
        files: List<FileInfoModel?>?,
        cmdChannel: CmdChannel?,
        transferMode: TransferMode,
        fileTransferListener: FileTransferListener?
    )
}
