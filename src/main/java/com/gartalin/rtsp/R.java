package com.gartalin.rtsp;

/**
 * 占位。UI 均为代码构造。
 */
public final class R {
    private R() { }
}
