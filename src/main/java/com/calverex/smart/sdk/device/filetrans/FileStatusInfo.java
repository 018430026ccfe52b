/*
 * A mutable holder for one file transfer's state: which file, its Status and ReqType, its total
 * and current sizes, progress, speed, file type, local path, and an Error when it failed. Each
 * field has a plain getter and setter with no checks, so the fields agree with each other only as
 * far as the code setting them keeps them so.
 */
package com.calverex.smart.sdk.device.filetrans;

/** The state of one file's transfer, as the listener hears it. */
public class FileStatusInfo {
    private String fileId;
    private Status status;
    private int fileSize;
    private int progress;
    private int currentSize;
    private int speed;
    private int fileType;
    private ReqType reqType;
    private String filePath;
    private Error error;

    public String getFileId() { return fileId; }
    public void setFileId(String fileId) { this.fileId = fileId; }
    public Status getStatus() { return status; }
    public void setStatus(Status status) { this.status = status; }
    public int getFileSize() { return fileSize; }
    public void setFileSize(int fileSize) { this.fileSize = fileSize; }
    public int getProgress() { return progress; }
    public void setProgress(int progress) { this.progress = progress; }
    public int getCurrentSize() { return currentSize; }
    public void setCurrentSize(int currentSize) { this.currentSize = currentSize; }
    public int getSpeed() { return speed; }
    public void setSpeed(int speed) { this.speed = speed; }
    public int getFileType() { return fileType; }
    public void setFileType(int fileType) { this.fileType = fileType; }
    public ReqType getReqType() { return reqType; }
    public void setReqType(ReqType reqType) { this.reqType = reqType; }
    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
    public Error getError() { return error; }
    public void setError(Error error) { this.error = error; }

    @Override
    public String toString() {
        // For file f1, Working, progress 40, 400 of 1000, this prints FileStatusInfo{f1 Working
        // 40% 400/1000}. A set error is appended in its data-class form, e.g. Error(code=3,
        // message=timeout).
        return "FileStatusInfo{" + fileId + " " + status + " " + progress + "% " + currentSize + "/" + fileSize
                + (error != null ? " " + error : "") + "}";
    }
}
