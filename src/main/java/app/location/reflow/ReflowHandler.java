package app.location.reflow;

import common.BaseHandler;

/**
 * log discards every message, so calls produce no output and no side effect.
 */
public class ReflowHandler extends BaseHandler {
    /**
     * 日志输出(空实现)
     *
     * @param msg msg的内容
     */
    public static void log(String msg) {
    }
}
