package com.zennotia.mobile.util;

/**
 * Tag 解析法
 *
 * 格式：
 * [RKY]{tag}[/RKY]{value}
 *
 *
 */
@Deprecated
public class RkyTagParser {

    // 是否為 RKY 標準格式
    public static boolean isRkyTag(String needParse) {
        // Must match the whole string, with both tag and value non-empty. For example,
        // "[RKY]a[/RKY]b" matches.
        return needParse.matches("\\[RKY\\](.+?)\\[/RKY\\](.+?)");
    }

    // 取得 RKY tag 資料值
    public static String getTagValue(String needParse) {
        // Splits the whole input on ':'. For example, "a:b:c" gives "b".
        String[] splitValues = needParse.split(":");

        return splitValues.length > 1 ? splitValues[1] : "";
    }

    // 取得 RKY tag 類別
    public static String getTagKey(String needParse) {
        // Input made only of colons splits to an empty array, so "S" is returned.
        String[] splitValues = needParse.split(":");

        return splitValues.length > 0 ? splitValues[0] : "S";
    }

    // 取得 RKY tag 後文字
    public static String getTextAfterTag(String needParse) {
        // For example, "[RKY]a[/RKY]b" gives "b".
        String[] splitValues = needParse.split("\\[RKY\\](.+?)\\[/RKY\\]");

        return splitValues.length > 1 ? splitValues[1] : "";
    }

    // 取得 RKY 標籤內的值
    public static String getTagContent(String needParse) {
        // For example, "[RKY]a[/RKY]b" gives "a". Input that is not a tag gives "".
        return isRkyTag(needParse) ?
                needParse.split("\\[/RKY\\]")[0].replaceAll("\\[RKY\\]", "") : "";
    }
}
