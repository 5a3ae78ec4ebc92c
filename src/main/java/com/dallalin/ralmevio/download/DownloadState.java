package com.dallalin.ralmevio.download;

/**
 * 下载状态枚举类型
 */
public enum DownloadState {
    //开始，正在下载，暂停，停止，错误，完成
    START,DOWN,PAUSE,STOP,ERROR,FINISH
}
