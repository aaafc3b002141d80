/*
 * Runs TaurusValidator.commonValidate on a small annotated form and reads any rule failure back as
 * "field:code" text, where null means the form passed. Each test changes one field away from a
 * valid default.
 */
package org.obdeno.taurus.common.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.obdeno.taurus.common.BusinessException;

public class TaurusValidatorRulesTest {

    static class Form {
        @NotEmpty
        String name = "ab";
        @MaxLength(3)
        Integer code = 123;
        @MinLength(2)
        String nick = "xy";
    }

    private static String codeOf(Form form) {
        try {
            TaurusValidator.commonValidate(form);
            return null;
        } catch (BusinessException e) {
            // The exception message is the failing field's name and its code names the rule, for
            // example "name:not_empty".
            return e.getMessage() + ":" + e.getCode();
        }
    }

    @Test
    public void validFormPasses() {
        assertEquals(null, codeOf(new Form()));
    }

    @Test
    public void emptyOrNullFieldIsNotEmpty() {
        Form form = new Form();
        form.name = "";
        assertEquals("name:not_empty", codeOf(form));
        form.name = null;
        assertEquals("name:not_empty", codeOf(form));
    }

    @Test
    public void lengthRulesMeasureTheText() {
        Form form = new Form();
        form.code = 1234;
        // MaxLength measures the integer's text: 1234 has four digits, over the limit of 3, while
        // the default 123 passes.
        assertEquals("code:max_length", codeOf(form));
        form = new Form();
        form.nick = "x";
        assertEquals("nick:min_length", codeOf(form));
        form.nick = null;
        // A null nick passes MinLength, unlike NotEmpty, which rejects null.
        assertEquals(null, codeOf(form));
    }
}
