/*
 * Holds two public flags, both false unless a caller sets them.
 */
package com.bralalio.ai.tellador.eventbean;

public class RefreshRecordListBean {
    public boolean needComparePenStorage; //是否需要查询笔的存储日志
    public boolean needSmoothToTop; //是否需要平滑到顶部
}
