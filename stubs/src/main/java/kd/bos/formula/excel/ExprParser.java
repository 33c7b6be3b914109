// Stand-in for the platform: parses expressions (literals, variables, + - * /, comparisons, and/or/not, calls).
package kd.bos.formula.excel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.entity.formula.ExpressionContext;

public class ExprParser {
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(\\d+(?:\\.\\d+)?|'[^']*'|\"[^\"]*\"|[A-Za-z_][\\w.]*|>=|<=|<>|!=|==|&&|\\|\\||[-+*/()=<>,!])");
    private final List<String> tokens = new ArrayList<>();
    private int pos;

    private ExprParser(String text) {
        Matcher m = TOKEN.matcher(text);
        int end = 0;
        while (m.find() && m.start() == end) {
            tokens.add(m.group(1));
            end = m.end();
        }
        if (!text.substring(end).trim().isEmpty()) {
            throw new IllegalArgumentException("cannot parse expression: " + text);
        }
    }

    public static Expr parse(String text) {
        ExprParser parser = new ExprParser(text);
        Expr expr = parser.or();
        if (parser.pos < parser.tokens.size()) {
            throw new IllegalArgumentException("unexpected '" + parser.tokens.get(parser.pos) + "' in: " + text);
        }
        return expr;
    }

    /** The variable names an expression reads, in order of appearance. */
    public static Set<String> getVariables(Expr expr) {
        Set<String> vars = new LinkedHashSet<>();
        if (expr instanceof Var) {
            vars.add(((Var) expr).name);
        }
        for (Expr child : expr.getChildren()) {
            vars.addAll(getVariables(child));
        }
        return vars;
    }

    private boolean accept(String... options) {
        for (String option : options) {
            if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(option)) {
                pos++;
                return true;
            }
        }
        return false;
    }

    private Expr or() {
        Expr left = and();
        while (accept("or", "||")) {
            left = new Op("or", left, and());
        }
        return left;
    }

    private Expr and() {
        Expr left = not();
        while (accept("and", "&&")) {
            left = new Op("and", left, not());
        }
        return left;
    }

    private Expr not() {
        return accept("not", "!") ? new Op("not", not(), null) : compare();
    }

    private Expr compare() {
        Expr left = add();
        for (String op : new String[] {">=", "<=", "<>", "!=", "==", "=", ">", "<"}) {
            if (accept(op)) {
                return new Op(op, left, add());
            }
        }
        return left;
    }

    private Expr add() {
        Expr left = mul();
        while (pos < tokens.size() && (tokens.get(pos).equals("+") || tokens.get(pos).equals("-"))) {
            left = new Op(tokens.get(pos++), left, mul());
        }
        return left;
    }

    private Expr mul() {
        Expr left = unary();
        while (pos < tokens.size() && (tokens.get(pos).equals("*") || tokens.get(pos).equals("/"))) {
            left = new Op(tokens.get(pos++), left, unary());
        }
        return left;
    }

    private Expr unary() {
        return accept("-") ? new Op("-", new Const(BigDecimal.ZERO), unary()) : primary();
    }

    private Expr primary() {
        if (pos >= tokens.size()) {
            throw new IllegalArgumentException("unexpected end of expression");
        }
        String token = tokens.get(pos++);
        if (token.equals("(")) {
            Expr inner = or();
            expect(")");
            return inner;
        }
        if (Character.isDigit(token.charAt(0))) {
            return new Const(new BigDecimal(token));
        }
        if (token.startsWith("'") || token.startsWith("\"")) {
            return new Const(token.substring(1, token.length() - 1));
        }
        if (accept("(")) {
            List<Expr> params = new ArrayList<>();
            if (!accept(")")) {
                do {
                    params.add(or());
                } while (accept(","));
                expect(")");
            }
            return new FunCall(token, params);
        }
        switch (token.toLowerCase()) {
            case "true":
                return new Const(Boolean.TRUE);
            case "false":
                return new Const(Boolean.FALSE);
            case "null":
                return new Const(null);
            default:
                return new Var(token);
        }
    }

    private void expect(String token) {
        if (!accept(token)) {
            throw new IllegalArgumentException("expected '" + token + "'");
        }
    }

    private static final class Const implements Expr {
        private final Object value;

        Const(Object value) {
            this.value = value;
        }

        public Object eval(Map<String, Object> vars, ExpressionContext context) {
            return value;
        }
    }

    private static final class Var implements Expr {
        private final String name;

        Var(String name) {
            this.name = name;
        }

        public Object eval(Map<String, Object> vars, ExpressionContext context) {
            return vars.get(name);
        }
    }

    private static final class Op implements Expr {
        private final String op;
        private final Expr left;
        private final Expr right;

        Op(String op, Expr left, Expr right) {
            this.op = op;
            this.left = left;
            this.right = right;
        }

        @Override
        public List<Expr> getChildren() {
            List<Expr> children = new ArrayList<>();
            children.add(left);
            if (right != null) {
                children.add(right);
            }
            return children;
        }

        public Object eval(Map<String, Object> vars, ExpressionContext context) {
            Object a = left.eval(vars, context);
            switch (op) {
                case "not":
                    return !Boolean.TRUE.equals(a);
                case "and":
                    return Boolean.TRUE.equals(a) && Boolean.TRUE.equals(right.eval(vars, context));
                case "or":
                    return Boolean.TRUE.equals(a) || Boolean.TRUE.equals(right.eval(vars, context));
                default:
            }
            Object b = right.eval(vars, context);
            switch (op) {
                case "+":
                    return a instanceof String || b instanceof String ? "" + a + b : num(a).add(num(b));
                case "-":
                    return num(a).subtract(num(b));
                case "*":
                    return num(a).multiply(num(b));
                case "/":
                    return num(a).divide(num(b), 10, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
                case "=":
                case "==":
                    return compare(a, b) == 0;
                case "<>":
                case "!=":
                    return compare(a, b) != 0;
                case ">":
                    return compare(a, b) > 0;
                case "<":
                    return compare(a, b) < 0;
                case ">=":
                    return compare(a, b) >= 0;
                default:
                    return compare(a, b) <= 0;
            }
        }

        private static BigDecimal num(Object v) {
            return v == null ? BigDecimal.ZERO : new BigDecimal(v.toString());
        }

        private static int compare(Object a, Object b) {
            if (a instanceof Number && b instanceof Number) {
                return num(a).compareTo(num(b));
            }
            if (a == null || b == null) {
                return Objects.equals(a, b) ? 0 : a == null ? -1 : 1;
            }
            return a.toString().compareTo(b.toString());
        }
    }
}
