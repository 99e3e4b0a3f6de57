package com.telvetia.pushserver.core.operation;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <pre>
 * <p/>
 * DB Operation info
 * - 1.INSERT
 * - 2.UPDATE
 */
public enum DbOperation {
    INSERT(1, "INSERT"),
    UPDATE(2, "UPDATE");

    private Integer code;
    private String codeNm;
    private static Map<Integer, DbOperation> codeToCodeNmMapping;

    private DbOperation(int code, String codeNm) {
        this.code = code;
        this.codeNm = codeNm;
    }

    /**
     * <pre>
     * 1. Description : getDbOperation
     * </pre>
     *
     * @param i
     * @return DbOperationType
     */
    public static synchronized DbOperation getDbOperation(int i) {
        // The map is built lazily, under the class lock, so no caller sees it half filled.
        if (codeToCodeNmMapping == null) {
            initMapping();
        }
        // Returns null for any code other than 1 or 2.
        return codeToCodeNmMapping.get(i);
    }

    /**
     * <pre>
     * 1. Description : getDbOperation
     * </pre>
     *
     * @param codeNm
     * @return DbOperationType
     */
    public static synchronized DbOperation getDbOperation(String codeNm) {
        if (codeToCodeNmMapping == null) {
            initMapping();
        }

        return codeToCodeNmMapping.get(getDbOperationCode(codeNm));
    }

    private static int getDbOperationCode(String codeNm) {
        for (Iterator<Map.Entry<Integer, DbOperation>> itr = codeToCodeNmMapping.entrySet().iterator(); itr.hasNext(); ) {
            Map.Entry<Integer, DbOperation> e = itr.next();
            // getCodeNm() returns the constant's name, so the match is exact and case-sensitive.
            if (e.getValue().getCodeNm().equals(codeNm)) {
                return e.getKey();
            }
        }

        // An unknown name falls back to code 1, so getDbOperation(String) returns INSERT rather
        // than null.
        return INSERT.code;
    }

    private static void initMapping() {
        codeToCodeNmMapping = new HashMap<Integer, DbOperation>();
        for (DbOperation s : values()) {
            codeToCodeNmMapping.put(s.code, s);
        }
    }

    public int getCode() {
        return code;
    }

    public String getCodeNm() {
        return codeNm;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Desc");
        sb.append("{code=").append(code);
        sb.append(", codeNm='").append(codeNm).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
