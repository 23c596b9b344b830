/*
 * Immutable row from the statistics table: its id, which deleteData uses as a cut-off, and the
 * stored text.
 */
package cn.norrovia.account;

/**
 * 数据库中一条待上报的统计数据
 */
public class ULAccountBean {
    private final long id;
    private final String upData;

    public ULAccountBean(long id, String upData) {
        this.id = id;
        this.upData = upData;
    }

    public long getId() {
        return id;
    }

    public String getUpData() {
        return upData;
    }
}
