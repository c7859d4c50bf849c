/*
 * Evaluates condition expressions in one recursive-descent pass. Each evaluateExpression call
 * makes a fresh Evaluation that walks the text, evaluates arguments first and then calls the named
 * Operator from a shared map. The constructor registers the logic, equality, numeric and version
 * operators, and addOperator adds more. Any RuntimeException, including one thrown by an operator,
 * ends in a logged null result.
 */
package io.rollout.sdk.xaaf.roxx;

import io.rollout.sdk.xaaf.context.Context;
import io.rollout.sdk.xaaf.logging.Logging;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntPredicate;
import java.util.regex.Pattern;

/**
 * Evaluates condition expressions: a literal ("text" with \" escapes, a number, true, false,
 * undefined) or name(arg, ...). Numbers evaluate to Double and undefined to null. A syntax error or
 * an unknown operator evaluates to undefined and is logged.
 */
public class Parser {

    /**
     * An operator gets its arguments already evaluated.
     */
    public interface Operator {
        /**
         * Arguments arrive in written order, with undefined as null. Their count is not checked,
         * so a missing argument throws IndexOutOfBoundsException and the whole expression becomes
         * undefined.
         */
        Object evaluate(List<Object> args, Context context);
    }

    /**
     * Accepts an optional minus, digits and an optional fraction; "1.", ".5", "+1" and "1e3" do
     * not match.
     */
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");
    /**
     * Allows only dot-separated digit groups, with no sign, no empty group and no suffix such as
     * "-beta".
     */
    private static final Pattern SEMVER = Pattern.compile("\\d+(\\.\\d+)*");

    private final Map<String, Operator> operators = new ConcurrentHashMap<>();

    public Parser() {
        // Only Boolean true picks the second argument; the text "true" or undefined picks the
        // third. Both branches are already evaluated before the choice.
        addOperator("ifThen", (args, context) -> Boolean.TRUE.equals(args.get(0)) ? args.get(1) : args.get(2));
        // Every argument must be Boolean true, so and() with no arguments is true, and the text
        // "true" makes it false.
        addOperator("and", (args, context) -> {
            for (Object arg : args) {
                if (!Boolean.TRUE.equals(arg)) {
                    return false;
                }
            }
            return true;
        });
        addOperator("or", (args, context) -> args.contains(Boolean.TRUE));
        // Anything but Boolean true negates to true, as with not(undefined) and not('true').
        addOperator("not", (args, context) -> !Boolean.TRUE.equals(args.get(0)));
        addOperator("eq", (args, context) -> equal(args.get(0), args.get(1)));
        addOperator("ne", (args, context) -> !equal(args.get(0), args.get(1)));
        // A non-numeric argument makes the comparison null, so all four numeric operators answer
        // false.
        addOperator("lt", (args, context) -> holds(compareNumbers(args), comparison -> comparison < 0));
        addOperator("lte", (args, context) -> holds(compareNumbers(args), comparison -> comparison <= 0));
        addOperator("gt", (args, context) -> holds(compareNumbers(args), comparison -> comparison > 0));
        addOperator("gte", (args, context) -> holds(compareNumbers(args), comparison -> comparison >= 0));
        // A version that doesn't parse makes every semver operator false, semverNe included.
        addOperator("semverEq", (args, context) -> holds(compareVersions(args), comparison -> comparison == 0));
        addOperator("semverNe", (args, context) -> holds(compareVersions(args), comparison -> comparison != 0));
        addOperator("semverLt", (args, context) -> holds(compareVersions(args), comparison -> comparison < 0));
        addOperator("semverLte", (args, context) -> holds(compareVersions(args), comparison -> comparison <= 0));
        addOperator("semverGt", (args, context) -> holds(compareVersions(args), comparison -> comparison > 0));
        addOperator("semverGte", (args, context) -> holds(compareVersions(args), comparison -> comparison >= 0));
    }

    public void addOperator(String name, Operator operator) {
        // A name that already exists is replaced, built-ins included.
        operators.put(name, operator);
    }

    public Object evaluateExpression(String expression, Context context) {
        try {
            Evaluation evaluation = new Evaluation(expression, context);
            Object result = evaluation.expression();
            // peek skips trailing spaces and returns 0 only at the end, so leftover text such as
            // the "2" in "1 2" is an error.
            if (evaluation.peek() != 0) {
                throw new IllegalArgumentException("Unexpected text at " + evaluation.position);
            }
            return result;
        } catch (RuntimeException e) {
            Logging.getLogger().error("Failed to evaluate expression: " + expression, e);
            return null;
        }
    }

    /**
     * A number, or text that is a plain decimal number; else null.
     */
    public static Double toNumber(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        // The text must match NUMBER in full, so " 1" or "1e3" gives null while "-2.50" gives
        // -2.5.
        return value instanceof String && NUMBER.matcher((String) value).matches() ? Double.valueOf((String) value) : null;
    }

    /**
     * The text of a result: whole numbers without a fraction, booleans as "true"/"false", undefined
     * as null.
     */
    public static String toText(Object value) {
        // Only a finite whole Double loses its fraction: 3.0 prints "3", 2.5 stays "2.5", and
        // infinities and NaN use Double's own text.
        if (value instanceof Double && (Double) value == Math.rint((Double) value) && !((Double) value).isInfinite()) {
            return String.valueOf(((Double) value).longValue());
        }
        return value == null ? null : value.toString();
    }

    private static boolean equal(Object first, Object second) {
        Double firstNumber = toNumber(first);
        Double secondNumber = toNumber(second);
        // When both sides are numeric they compare by value, so eq('1.0',1) and eq(2,'2') hold.
        if (firstNumber != null && secondNumber != null) {
            return firstNumber.doubleValue() == secondNumber.doubleValue();
        }
        // Otherwise undefined equals only undefined, and everything else compares by text,
        // case-sensitively, so eq(true,'true') holds.
        return first == null || second == null ? first == second : toText(first).equals(toText(second));
    }

    /**
     * A comparison that could not be made (null) holds for no operator.
     */
    private static boolean holds(Integer comparison, IntPredicate test) {
        return comparison != null && test.test(comparison);
    }

    /**
     * Null when either argument is not a number.
     */
    private static Integer compareNumbers(List<Object> args) {
        Double first = toNumber(args.get(0));
        Double second = toNumber(args.get(1));
        // Double.compareTo gives the sign; gt('10',9) compares 10.0 with 9.0 and gets 1.
        return first == null || second == null ? null : first.compareTo(second);
    }

    /**
     * Compares dotted numeric versions, missing parts counting as 0; null when either is not a
     * version.
     */
    private static Integer compareVersions(List<Object> args) {
        Object first = args.get(0);
        Object second = args.get(1);
        // Only text qualifies, so the number literal in semverEq(1,'1') gives null and the
        // operator answers false.
        if (!(first instanceof String) || !(second instanceof String)
                || !SEMVER.matcher((String) first).matches() || !SEMVER.matcher((String) second).matches()) {
            return null;
        }
        String[] firstParts = ((String) first).split("\\.");
        String[] secondParts = ((String) second).split("\\.");
        // Example: '1.2.9' vs '1.10' split into [1,2,9] and [1,10], and index 1 gives 2 < 10, so
        // -1. '1.2' vs '1.2.0' pads the missing part with 0 and ends at 0.
        for (int i = 0; i < Math.max(firstParts.length, secondParts.length); i++) {
            // A digit group too long for a long throws NumberFormatException, which makes the
            // whole expression undefined.
            long firstPart = i < firstParts.length ? Long.parseLong(firstParts[i]) : 0;
            long secondPart = i < secondParts.length ? Long.parseLong(secondParts[i]) : 0;
            if (firstPart != secondPart) {
                return firstPart < secondPart ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * One pass of recursive descent over one expression.
     */
    private class Evaluation {
        private final String text;
        private final Context context;
        private int position;

        Evaluation(String text, Context context) {
            this.text = text;
            this.context = context;
        }

        /**
         * The next character after spaces, or 0 at the end.
         */
        char peek() {
            while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
                position++;
            }
            return position < text.length() ? text.charAt(position) : 0;
        }

        Object expression() {
            char next = peek();
            if (next == '"') {
                return string();
            }
            int start = position;
            if (next == '-' || Character.isDigit(next)) {
                position++;
                // Digits and dots are taken freely and left to Double.valueOf, so "1.2.3" or a
                // lone "-" throws NumberFormatException.
                while (position < text.length() && (Character.isDigit(text.charAt(position)) || text.charAt(position) == '.')) {
                    position++;
                }
                return Double.valueOf(text.substring(start, position));
            }
            // When the next character is none of these, such as ')' or ',', the name is empty and
            // the switch below rejects it.
            while (position < text.length() && (Character.isLetterOrDigit(text.charAt(position)) || text.charAt(position) == '_')) {
                position++;
            }
            String name = text.substring(start, position);
            if (peek() == '(') {
                position++;
                List<Object> args = new ArrayList<>();
                if (peek() == ')') {
                    position++;
                } else {
                    args.add(expression());
                    while (peek() == ',') {
                        position++;
                        args.add(expression());
                    }
                    if (peek() != ')') {
                        throw new IllegalArgumentException("Expected ) at " + position);
                    }
                    position++;
                }
                // The lookup follows argument evaluation, so the arguments of an unknown operator
                // still run before the error.
                Operator operator = operators.get(name);
                if (operator == null) {
                    throw new IllegalArgumentException("Unknown operator " + name);
                }
                return operator.evaluate(args, context);
            }
            // A bare word must be one of the three literals; any other word, including empty text,
            // is an error.
            switch (name) {
                case "true":
                    return true;
                case "false":
                    return false;
                case "undefined":
                    return null;
                default:
                    throw new IllegalArgumentException("Unexpected token '" + name + "' at " + start);
            }
        }

        private String string() {
            StringBuilder value = new StringBuilder();
            position++;
            while (position < text.length() && text.charAt(position) != '"') {
                // A backslash keeps the next character as is: \" gives ", \\ gives \, and \n gives
                // n.
                if (text.charAt(position) == '\\' && position + 1 < text.length()) {
                    position++;
                }
                value.append(text.charAt(position++));
            }
            // Reaching the end without a closing quote fails, also after a final lone backslash.
            if (position >= text.length()) {
                throw new IllegalArgumentException("Unterminated string");
            }
            position++;
            return value.toString();
        }
    }
}
