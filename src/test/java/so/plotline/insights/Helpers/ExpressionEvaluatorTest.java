/*
 * Checks ExpressionEvaluator.evaluate on conditions given in postfix order. eval() turns each
 * string into a condition, either an operator or a value, and returns what evaluate gives. The
 * tests expect malformed lists and any value other than the exact string "true" to evaluate to
 * false.
 */
package so.plotline.insights.Helpers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import so.plotline.insights.Models.Condition;

public class ExpressionEvaluatorTest {
    // Postfix tokens: "AND"/"OR"/"XOR" are operators, anything else a value
    static boolean eval(String... tokens) {
        List<Condition> list = new ArrayList<>();
        for (String t : tokens) {
            boolean op = "AND".equals(t) || "OR".equals(t) || "XOR".equals(t);
            // An operator name goes in the last constructor argument and a value in the one before
            // it; all other arguments are null.
            list.add(op ? new Condition("OPERATOR", null, null, null, null, t)
                    : new Condition("FILTER", null, null, null, t, null));
        }
        return ExpressionEvaluator.evaluate(list);
    }

    @Test
    public void combinesAndOr() {
        // Traced: true OR false is true, then true AND true is true.
        assertTrue(eval("true", "false", "OR", "true", "AND"));
        assertFalse(eval("true", "false", "AND"));
        assertFalse(eval("false", "false", "OR"));
    }

    @Test
    public void malformedIsFalse() {
        assertFalse(eval());
        // AND with only one operand, and two values with nothing to join them, are both expected
        // to give false.
        assertFalse(eval("true", "AND"));
        assertFalse(eval("true", "true"));
        assertFalse(eval("true", "true", "XOR"));
    }

    @Test
    public void resultMustBeExactlyTrueOrFalse() {
        assertTrue(eval("true"));
        // The comparison is case-sensitive, and a null value is expected to count as false.
        assertFalse(eval("TRUE"));
        assertFalse(eval((String) null));
    }
}
