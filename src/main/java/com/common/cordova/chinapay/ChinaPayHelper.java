package com.common.cordova.chinapay;

/**
 * 银联结果处理
 */
public class ChinaPayHelper {

    /**
     * 取 begin 之后到下一个 end 之前的内容；没有 end 时取到结尾，没有 begin 时返回 ""
     */
    public static String substring(String text, String begin, String end) {
        int start = text.indexOf(begin);
        if (start < 0) {
            return "";
        }
        start += begin.length();
        int stop = text.indexOf(end, start);
        if (stop < 0) {
            stop = text.length();
        }
        return text.substring(start, stop);
    }
}
