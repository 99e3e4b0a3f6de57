/*
 * Maps the four supported locale tags to integer codes and back, using a code-to-constant map that
 * is built on the first synchronized lookup. Lookup by tag scans that map for an exact match and
 * falls back to the ko_KR code, so an unknown or null tag yields ko_KR, while lookup by an unknown
 * code returns null.
 */
package com.telvetia.pushserver.core.constant;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public enum PushLocale {

    /*
        lang 설정
        ko_KR(한국) <- 기본값
        en_US(미국)
        ja_JP(일본)
        zh_CN(중국)
    */
    ko_KR(1, "ko_KR"),
    en_US(2, "en_US"),
    ja_JP(3, "ja_JP"),
    zh_CN(4, "zh_CN")
    ;

    private Integer code;
    private String locale;

    PushLocale(int code, String description) {
        this.code = code;
        this.locale = description;
    }

    /**
     * Fills the map on first use; because this and the tag lookup share the class lock, the map is
     * never built twice.
     */
    public static synchronized PushLocale getPushLocale(int code) {
        if (codeToLocaleMapping == null) { initMapping(); }
        return codeToLocaleMapping.get(code);
    }

    public static synchronized PushLocale getPushLocale(String description) {
        if (codeToLocaleMapping == null) { initMapping(); }
        int code = getPushLocaleCode(description);
        return codeToLocaleMapping.get(code);
    }

    /**
     * Only reached after initMapping has run. Matching is exact and case-sensitive, so "en_us"
     * falls through and returns 1.
     */
    private static int getPushLocaleCode(String description) {
        for (Iterator<Map.Entry<Integer, PushLocale>> itr = codeToLocaleMapping.entrySet().iterator(); itr.hasNext(); ) {
            Map.Entry<Integer, PushLocale> e = itr.next();
            if (e.getValue().getLocale().equals(description)) {
                return e.getKey();
            }
        }
        return ko_KR.code; // default ko_KR
    }

    private static void initMapping() {
        codeToLocaleMapping = new HashMap<>();
        for (PushLocale s : values()) {
            codeToLocaleMapping.put(s.code, s);
        }
    }

    /**
     * Stays null until the first getPushLocale call; it is read and written only from within the
     * synchronized lookups.
     */
    private static Map<Integer, PushLocale> codeToLocaleMapping;
    public int getCode() { return this.code; }
    public String getLocale() { return this.locale; }

    /**
     * Renders en_US as Locale{code=2, description='en_US'}.
     */
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Locale");
        sb.append("{code=").append(this.code);
        sb.append(", description='").append(this.locale).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
