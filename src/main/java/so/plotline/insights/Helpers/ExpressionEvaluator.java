/*
 * Evaluates a boolean expression given in postfix order. Operand Conditions carry a value string,
 * and each OPERATOR Condition combines the two entries below it on a stack. Malformed input yields
 * false rather than an error, for example too few operands, an unknown operator, leftover
 * operands, or a final value other than exactly "true" or "false".
 */
package so.plotline.insights.Helpers;

import java.util.List;
import java.util.Stack;

import so.plotline.insights.Models.Condition;

public class ExpressionEvaluator {

    public static boolean isOperator(Condition token) {
        return token.type.equals("OPERATOR");
    }

    public static boolean evaluate(List<Condition> tokens) {
        Stack<Condition> stack = new Stack<>();

        if (tokens.size() == 0) {
            return false;
        }

        for (Condition token : tokens) {
            if (isOperator(token)) {
                if (stack.size() < 2) {
                    return false;
                }

                // Pops in reverse order; e.g. tokens A, B, OR pop B, then A, and push a Condition
                // built from the string of B || A.
                Condition operand2 = stack.pop();
                Condition operand1 = stack.pop();

                switch (token.operator) {
                    case "AND":
                        boolean bOp2 = Boolean.parseBoolean(operand2.value);
                        boolean bOp1 = Boolean.parseBoolean(operand1.value);
                        stack.push(new Condition("Evaluated", null, null, null, String.valueOf(bOp2 && bOp1), null));
                        break;
                    case "OR":
                        bOp2 = Boolean.parseBoolean(operand2.value);
                        bOp1 = Boolean.parseBoolean(operand1.value);
                        stack.push(new Condition("Evaluated", null, null, null, String.valueOf(bOp2 || bOp1), null));
                        break;
                    default:
                        return false;
                }
            } else {
                stack.push(token);
            }
        }

        if (stack.size() != 1) {
            return false;
        }

        Condition result = stack.pop();

        // Boolean.parseBoolean ignores case in the middle of an expression, but this final value
        // must be lowercase; a lone operand whose value is "TRUE" returns false.
        if (result.value == null || !(result.value.equals("true") || result.value.equals("false"))) {
            return false;
        }

        return Boolean.parseBoolean(result.value);
    }
}
