package com.garvabex.eim.sdk.captureshot;

/**
 * 截屏完成监听器
 */
public interface OnCaptureFinishListener {
    /**
     * 截屏操作已完成
     *
     * @param path 截图路径
     * @param mode 截屏操作。{@link PictureFileObserver.ProcessMode}
     */
    void onCaptureFinish(String path, int mode);
}
