/*
 * BaseModel.pageData fills these from the answer's "page" object by field name.
 */
package com.ralnebex.redpacketsdk.bean;

/**
 * 分页信息
 */
public class PageInfo {
    public int pageNo;
    public int pageSize;
    public int totalCount;
    public boolean hasMore;
}
