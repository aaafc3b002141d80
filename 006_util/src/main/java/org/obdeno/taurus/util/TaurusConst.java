package org.obdeno.taurus.util;

/**
 * String constants grouped by nested interfaces. Their fields are implicitly public static final.
 */
public class TaurusConst {


    public interface Charset {
        /**
         * "utf8" is an alias the JDK charset lookup accepts, the same literal HttpUtil passes.
         */
        String Utf8 = "utf8";
    }



    public interface SpecialCharacter {
        String Hyphen = "-";
        String Comma = ",";
        String Slash = "/";
        String Semicolon = ";";
    }

    public interface DBOrder{
        String Desc = "desc";
        String Asc = "asc";
    }

    public interface ValidatorError {
        String Not_Empty = "not_empty";
        String Max_Length = "max_length";
        String Min_Length = "min_length";
        String Duplicate = "duplicate";
    }


    public interface DisTransaction {
        String Cache_Type = "transactions";

        String Action_Sufix = "_action";
        String Action_Commit = "commit";
        String Action_Rollback = "rollback";
        String Call_Id_Key = "callId";
    }

    public interface BI {
        String BI_Action_Type="bi-action-type";
        String BI_Action_Value="bi-action-value";
    }
}
