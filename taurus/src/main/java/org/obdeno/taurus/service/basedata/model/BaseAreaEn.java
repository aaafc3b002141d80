/*
 * Mutable bean for one row of an area table. It holds a code, a level and a parent code, the
 * stored name, the Chinese name and its abbreviation, an international code and a national flag.
 * Each field has a plain getter and setter with no checks, so any field may hold null until it is
 * set. The parent link is only a value, and nothing here resolves it to another instance.
 */
package org.obdeno.taurus.service.basedata.model;

/**
 *  Base_Areas 表的 Pojo Bean，其中 AreaName是带国家标识的地区名称
 * 湖北省,湖北省
 * 朝鲜·平安南道,朝鲜·平安南道
 */
public class BaseAreaEn {
    // 编号
    private Long areaCode;
    // 原名
    private String areaName;
    // 级别
    private Long areaLevel;
    // 父编号
    private Long parentCode;
    // 中文名
    private String zhName;
    // 中文缩写
    private String shortName;
    // 国际代码
    private String internationalCode;
    // 国家标识
    private String nationalFlag;



    public Long getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(Long areaCode) {
        this.areaCode = areaCode;
    }

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    /**
     * The Long fields are boxed, so an unset level, code or parent code comes back as null, and
     * auto-unboxing it throws NullPointerException.
     */
    public Long getAreaLevel() {
        return areaLevel;
    }

    public void setAreaLevel(Long areaLevel) {
        this.areaLevel = areaLevel;
    }

    public Long getParentCode() {
        return parentCode;
    }

    public void setParentCode(Long parentCode) {
        this.parentCode = parentCode;
    }

    public String getZhName() {
        return zhName;
    }

    public void setZhName(String zhName) {
        this.zhName = zhName;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getInternationalCode() {
        return internationalCode;
    }

    public void setInternationalCode(String internationalCode) {
        this.internationalCode = internationalCode;
    }

    public String getNationalFlag() {
        return nationalFlag;
    }

    public void setNationalFlag(String nationalFlag) {
        this.nationalFlag = nationalFlag;
    }
}
