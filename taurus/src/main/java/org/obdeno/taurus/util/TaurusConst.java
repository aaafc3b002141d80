/*
 * Shared string constants in nested interfaces: separators, validator error codes, sort
 * directions, BI keys, a charset name and distributed-transaction keys. Interface fields are
 * implicitly public static final, so they are read as TaurusConst.Group.Name and cannot be
 * reassigned.
 */
package org.obdeno.taurus.util;

/**
 * 私有化框架常用常量，用来取代魔术字符串
 *
 */
public class TaurusConst {

    //补充几个常用的特殊符号
    public interface SpecialCharacter {
        String Hyphen = "-";
        String Comma = ",";
        String Slash = "/";
        String Semicolon = ";";
    }

    //验证错误
    public interface ValidatorError {
        String Not_Empty = "not_empty";
        String Max_Length = "max_length";
        String Min_Length = "min_length";
        String Duplicate = "duplicate";
    }

    //DB查询字符串用
    public interface DBOrder{
        String Desc = "desc";
        String Asc = "asc";
    }

    public interface BI {
        String BI_Action_Type = "bi-action-type";
        String BI_Action_Value = "bi-action-value";
    }

    public interface Charset{
        String Utf8 = "utf8";
    }

    /**
     * 分布式事务
     */
    public interface DisTransaction{
        String Cache_Type = "transactions";
        String Action_Sufix = "_action";
        String Action_Commit = "commit";
        String Action_Rollback = "rollback";
        String Call_Id_Key = "callId";
    }
}
