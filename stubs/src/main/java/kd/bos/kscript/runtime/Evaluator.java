// Stand-in for the host platform's script language (KScript): walks the parsed statements of one
// run. Scopes chain up to the context map; numbers are compared and computed as BigDecimal.
package kd.bos.kscript.runtime;

import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.kscript.dom.expr.ArrayIndexerExpr;
import kd.bos.kscript.dom.expr.BinaryOpExpr;
import kd.bos.kscript.dom.expr.CodeExpr;
import kd.bos.kscript.dom.expr.ConditionExpr;
import kd.bos.kscript.dom.expr.ConstExpr;
import kd.bos.kscript.dom.expr.IdentifierExpr;
import kd.bos.kscript.dom.expr.MethodInvokeExpr;
import kd.bos.kscript.dom.expr.PropertyExpr;
import kd.bos.kscript.dom.expr.UnaryExpr;
import kd.bos.kscript.dom.stmt.BlockStmt;
import kd.bos.kscript.dom.stmt.BreakStmt;
import kd.bos.kscript.dom.stmt.CaseItem;
import kd.bos.kscript.dom.stmt.CodeStmt;
import kd.bos.kscript.dom.stmt.ContinueStmt;
import kd.bos.kscript.dom.stmt.DoStmt;
import kd.bos.kscript.dom.stmt.ExprListStmt;
import kd.bos.kscript.dom.stmt.ExprStmt;
import kd.bos.kscript.dom.stmt.ForStmt;
import kd.bos.kscript.dom.stmt.IfStmt;
import kd.bos.kscript.dom.stmt.ReturnStmt;
import kd.bos.kscript.dom.stmt.SwitchStmt;
import kd.bos.kscript.dom.stmt.VarDeclItem;
import kd.bos.kscript.dom.stmt.VarDeclStmt;
import kd.bos.kscript.dom.stmt.WhileStmt;

final class Evaluator {
    private enum Flow { NORMAL, BREAK, CONTINUE, RETURN }

    private static final Object NO = new Object();

    /** Variables of one block; the outermost scope is the context map itself. */
    private static final class Scope {
        final Map<String, Object> vars;
        final Scope parent;

        Scope(Map<String, Object> vars, Scope parent) {
            this.vars = vars;
            this.parent = parent;
        }

        Scope child() {
            return new Scope(new HashMap<>(), this);
        }

        Scope find(String name) {
            for (Scope s = this; s != null; s = s.parent) {
                if (s.vars.containsKey(name)) {
                    return s;
                }
            }
            return null;
        }
    }

    private final List<Object> providers;
    private final Scope global;
    private Object returnValue;

    Evaluator(List<Object> providers, Map<String, Object> ctx) {
        this.providers = providers;
        this.global = new Scope(ctx, null);
    }

    Object run(List<CodeStmt> stmts) {
        Object last = null;
        for (CodeStmt stmt : stmts) {
            if (stmt instanceof ExprStmt) {
                last = eval(((ExprStmt) stmt).expr, global);
                continue;
            }
            last = null;
            Flow flow = exec(stmt, global);
            if (flow == Flow.RETURN) {
                return returnValue;
            }
            if (flow != Flow.NORMAL) {
                throw error("'break' or 'continue' outside a loop");
            }
        }
        return last;
    }

    // ---- statements ----

    private Flow execList(List<CodeStmt> stmts, Scope scope) {
        if (stmts != null) {
            for (CodeStmt stmt : stmts) {
                Flow flow = exec(stmt, scope);
                if (flow != Flow.NORMAL) {
                    return flow;
                }
            }
        }
        return Flow.NORMAL;
    }

    private Flow exec(CodeStmt stmt, Scope scope) {
        if (stmt instanceof ExprStmt) {
            eval(((ExprStmt) stmt).expr, scope);
        } else if (stmt instanceof ExprListStmt) {
            for (CodeExpr expr : ((ExprListStmt) stmt).exprList) {
                eval(expr, scope);
            }
        } else if (stmt instanceof VarDeclStmt) {
            for (VarDeclItem item : ((VarDeclStmt) stmt).varDeclList) {
                scope.vars.put(item.name, item.initExpr == null ? null : eval(item.initExpr, scope));
            }
        } else if (stmt instanceof BlockStmt) {
            return execList(((BlockStmt) stmt).stmtList, scope.child());
        } else if (stmt instanceof IfStmt) {
            IfStmt s = (IfStmt) stmt;
            if (truthy(eval(s.testExpr, scope))) {
                return execList(s.trueStmtList, scope.child());
            }
            for (IfStmt elseIf : s.elseIfList) {
                if (truthy(eval(elseIf.testExpr, scope))) {
                    return execList(elseIf.trueStmtList, scope.child());
                }
            }
            return execList(s.elseStmtList, scope.child());
        } else if (stmt instanceof ForStmt) {
            ForStmt s = (ForStmt) stmt;
            Scope loop = scope.child();
            if (s.initStmt != null) {
                exec(s.initStmt, loop);
            }
            while (s.testExpr == null || truthy(eval(s.testExpr, loop))) {
                Flow flow = execList(s.stmtList, loop.child());
                if (flow == Flow.BREAK) {
                    break;
                }
                if (flow == Flow.RETURN) {
                    return flow;
                }
                if (s.incrementStmt != null) {
                    exec(s.incrementStmt, loop);
                }
            }
        } else if (stmt instanceof WhileStmt || stmt instanceof DoStmt) {
            boolean isDo = stmt instanceof DoStmt;
            CodeExpr test = isDo ? ((DoStmt) stmt).testExpr : ((WhileStmt) stmt).testExpr;
            List<CodeStmt> body = isDo ? ((DoStmt) stmt).stmtList : ((WhileStmt) stmt).stmtList;
            boolean first = isDo;
            while (first || truthy(eval(test, scope))) {
                first = false;
                Flow flow = execList(body, scope.child());
                if (flow == Flow.BREAK) {
                    break;
                }
                if (flow == Flow.RETURN) {
                    return flow;
                }
            }
        } else if (stmt instanceof ReturnStmt) {
            CodeExpr expr = ((ReturnStmt) stmt).expr;
            returnValue = expr == null ? null : eval(expr, scope);
            return Flow.RETURN;
        } else if (stmt instanceof BreakStmt) {
            return Flow.BREAK;
        } else if (stmt instanceof ContinueStmt) {
            return Flow.CONTINUE;
        } else if (stmt instanceof SwitchStmt) {
            return execSwitch((SwitchStmt) stmt, scope);
        } else if (stmt != null) {
            throw error("unsupported statement " + stmt.getClass().getSimpleName());
        }
        return Flow.NORMAL;
    }

    private Flow execSwitch(SwitchStmt s, Scope scope) {
        Object value = eval(s.testExpr, scope);
        List<CodeStmt> run = new ArrayList<>();
        boolean matched = false;
        for (CaseItem item : s.caseItemList) {
            // from the matching case on, the statements fall through until a break
            matched = matched || looseEquals(value, eval(item.valueExpr, scope));
            if (matched) {
                run.addAll(item.stmtList);
            }
        }
        if (!matched && s.defaultCaseItem != null) {
            run.addAll(s.defaultCaseItem.stmtList);
        }
        Flow flow = execList(run, scope.child());
        return flow == Flow.BREAK ? Flow.NORMAL : flow;
    }

    // ---- expressions ----

    private Object eval(CodeExpr expr, Scope scope) {
        if (expr instanceof ConstExpr) {
            return ((ConstExpr) expr).value;
        }
        if (expr instanceof IdentifierExpr) {
            String name = ((IdentifierExpr) expr).name;
            Scope holder = scope.find(name);
            if (holder == null) {
                throw error("variable '" + name + "' is not defined");
            }
            return holder.vars.get(name);
        }
        if (expr instanceof PropertyExpr) {
            PropertyExpr p = (PropertyExpr) expr;
            // a context key may itself be a dotted name
            Scope holder = scope.find(p.toString());
            if (holder != null) {
                return holder.vars.get(p.toString());
            }
            Object owner = eval(p.owner, scope);
            if (owner == null) {
                throw error("the value of " + p.owner + " is null, cannot read ." + p.name);
            }
            return property(owner, p.name);
        }
        if (expr instanceof ArrayIndexerExpr) {
            ArrayIndexerExpr a = (ArrayIndexerExpr) expr;
            Object target = eval(a.targetObjExpr, scope);
            if (target == null) {
                throw error("the value of " + a.targetObjExpr + " is null, cannot index it");
            }
            return index(target, eval(a.indexExpr, scope));
        }
        if (expr instanceof MethodInvokeExpr) {
            MethodInvokeExpr m = (MethodInvokeExpr) expr;
            Object[] args = new Object[m.paramList.size()];
            for (int i = 0; i < args.length; i++) {
                args[i] = eval(m.paramList.get(i), scope);
            }
            if (m.owner == null) {
                return function(m.methodName, args);
            }
            Object target = eval(m.owner, scope);
            if (target == null) {
                throw error("the value of " + m.owner + " is null, cannot call " + m.methodName + "()");
            }
            return invoke(target, m.methodName, args);
        }
        if (expr instanceof UnaryExpr) {
            return unary((UnaryExpr) expr, scope);
        }
        if (expr instanceof BinaryOpExpr) {
            BinaryOpExpr b = (BinaryOpExpr) expr;
            switch (b.op) {
                case "=":
                    return assign(b.left, eval(b.right, scope), scope);
                case "+=":
                case "-=":
                case "*=":
                case "/=":
                    Object value = binary(b.op.substring(0, 1), eval(b.left, scope), eval(b.right, scope), b);
                    return assign(b.left, value, scope);
                case "&&":
                    return truthy(eval(b.left, scope)) && truthy(eval(b.right, scope));
                case "||":
                    return truthy(eval(b.left, scope)) || truthy(eval(b.right, scope));
                default:
                    return binary(b.op, eval(b.left, scope), eval(b.right, scope), b);
            }
        }
        if (expr instanceof ConditionExpr) {
            ConditionExpr c = (ConditionExpr) expr;
            return truthy(eval(c.testExpr, scope)) ? eval(c.trueExpr, scope) : eval(c.falseExpr, scope);
        }
        throw error("unsupported expression " + (expr == null ? "" : expr.getClass().getSimpleName()));
    }

    private Object unary(UnaryExpr u, Scope scope) {
        Object value = eval(u.expr, scope);
        switch (u.op) {
            case "!":
                return !truthy(value);
            case "++":
            case "--":
                Object next = binary(u.op.substring(0, 1), value, 1, u);
                assign(u.expr, next, scope);
                return u.postfix ? value : next;
            default:
                if (!(value instanceof Number)) {
                    throw error("operand of " + u.op + " is " + (value == null ? "null" : "not a number") + ": " + u);
                }
                return "-".equals(u.op) ? narrow(dec(value).negate(), integral(value)) : value;
        }
    }

    private Object assign(CodeExpr target, Object value, Scope scope) {
        if (target instanceof IdentifierExpr) {
            String name = ((IdentifierExpr) target).name;
            Scope holder = scope.find(name);
            (holder == null ? global : holder).vars.put(name, value);
        } else if (target instanceof PropertyExpr) {
            PropertyExpr p = (PropertyExpr) target;
            Object owner = eval(p.owner, scope);
            if (owner instanceof DynamicObject) {
                ((DynamicObject) owner).set(p.name, value);
            } else if (owner instanceof Map) {
                castMap(owner).put(p.name, value);
            } else if (owner == null) {
                throw error("the value of " + p.owner + " is null, cannot set ." + p.name);
            } else {
                invoke(owner, "set" + Character.toUpperCase(p.name.charAt(0)) + p.name.substring(1), new Object[] {value});
            }
        } else if (target instanceof ArrayIndexerExpr) {
            ArrayIndexerExpr a = (ArrayIndexerExpr) target;
            Object owner = eval(a.targetObjExpr, scope);
            Object idx = eval(a.indexExpr, scope);
            if (owner instanceof List) {
                castList(owner).set(toInt(idx), value);
            } else if (owner instanceof Map) {
                castMap(owner).put(idx, value);
            } else if (owner instanceof DynamicObject) {
                ((DynamicObject) owner).set(String.valueOf(idx), value);
            } else {
                throw error("cannot assign to " + target + (owner == null ? ": its owner is null" : ""));
            }
        } else {
            throw error("cannot assign to " + target);
        }
        return value;
    }

    private Object binary(String op, Object l, Object r, CodeExpr where) {
        switch (op) {
            case "==":
                return looseEquals(l, r);
            case "!=":
                return !looseEquals(l, r);
            case "<":
                return compare(l, r, where) < 0;
            case ">":
                return compare(l, r, where) > 0;
            case "<=":
                return compare(l, r, where) <= 0;
            case ">=":
                return compare(l, r, where) >= 0;
            default:
        }
        if ("+".equals(op) && (l instanceof String || r instanceof String)) {
            return String.valueOf(plain(l)) + plain(r);
        }
        if (l == null || r == null) {
            throw error("null operand in " + where);
        }
        if (!(l instanceof Number) || !(r instanceof Number)) {
            throw error("operator " + op + " needs numbers: " + where);
        }
        BigDecimal a = dec(l);
        BigDecimal b = dec(r);
        BigDecimal result;
        switch (op) {
            case "+":
                result = a.add(b);
                break;
            case "-":
                result = a.subtract(b);
                break;
            case "*":
                result = a.multiply(b);
                break;
            case "/":
            case "%":
                if (b.signum() == 0) {
                    throw error("division by zero: " + where);
                }
                result = "/".equals(op) ? a.divide(b, MathContext.DECIMAL128) : a.remainder(b);
                break;
            default:
                throw error("unknown operator " + op);
        }
        return narrow(result, integral(l) && integral(r));
    }

    private int compare(Object l, Object r, CodeExpr where) {
        if (l == null || r == null) {
            throw error("null operand in " + where);
        }
        Object[] p = align(l, r);
        if (p[0] instanceof Date && p[1] instanceof Date) {
            return Long.compare(((Date) p[0]).getTime(), ((Date) p[1]).getTime());
        }
        if (p[0] instanceof Comparable && p[0].getClass().isInstance(p[1])) {
            @SuppressWarnings("unchecked")
            Comparable<Object> c = (Comparable<Object>) p[0];
            return c.compareTo(p[1]);
        }
        throw error("cannot compare " + l.getClass().getSimpleName() + " with " + r.getClass().getSimpleName() + ": " + where);
    }

    private static boolean looseEquals(Object l, Object r) {
        if (l == null || r == null) {
            return l == r;
        }
        Object[] p = align(l, r);
        if (p[0] instanceof BigDecimal && p[1] instanceof BigDecimal) {
            return ((BigDecimal) p[0]).compareTo((BigDecimal) p[1]) == 0;
        }
        if (p[0] instanceof Date && p[1] instanceof Date) {
            return ((Date) p[0]).getTime() == ((Date) p[1]).getTime();
        }
        return p[0].equals(p[1]);
    }

    /** Brings two values to one kind where they can be: numbers (or numeric text), dates (or date text), text. */
    private static Object[] align(Object l, Object r) {
        Object a = plain(l);
        Object b = plain(r);
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = decOrNull(a);
            BigDecimal y = decOrNull(b);
            if (x != null && y != null) {
                return new Object[] {x, y};
            }
        }
        if (a instanceof Date && b instanceof String) {
            Date d = toDate((String) b);
            return new Object[] {a, d == null ? b : d};
        }
        if (b instanceof Date && a instanceof String) {
            Date d = toDate((String) a);
            return new Object[] {d == null ? a : d, b};
        }
        return new Object[] {a, b};
    }

    private static Object plain(Object o) {
        return o instanceof ILocaleString ? ((ILocaleString) o).getLocaleValue() : o;
    }

    private static Date toDate(String s) {
        for (String pattern : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                format.setLenient(false);
                return format.parse(s.trim());
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }

    private static boolean truthy(Object o) {
        if (o == null) {
            return false;
        }
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        if (o instanceof Number) {
            return dec(o).signum() != 0;
        }
        if (o instanceof String) {
            return !((String) o).isEmpty();
        }
        return true;
    }

    // ---- numbers ----

    private static BigDecimal dec(Object o) {
        return o instanceof BigDecimal ? (BigDecimal) o : new BigDecimal(o.toString());
    }

    private static BigDecimal decOrNull(Object o) {
        try {
            if (o instanceof Number) {
                return dec(o);
            }
            return o instanceof String ? new BigDecimal(((String) o).trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean integral(Object o) {
        return o instanceof Integer || o instanceof Long || o instanceof Short || o instanceof Byte
            || o instanceof BigInteger;
    }

    /** Whole results of whole operands stay Integer (or Long) so that e.g. list.add(i) adds an Integer. */
    private static Object narrow(BigDecimal d, boolean integral) {
        if (!integral || d.stripTrailingZeros().scale() > 0) {
            return d;
        }
        try {
            return d.intValueExact();
        } catch (ArithmeticException e) {
            try {
                return d.longValueExact();
            } catch (ArithmeticException e2) {
                return d;
            }
        }
    }

    private static int toInt(Object idx) {
        BigDecimal d = decOrNull(idx);
        if (d == null) {
            throw error("index " + idx + " is not a number");
        }
        try {
            return d.intValueExact();
        } catch (ArithmeticException e) {
            throw error("index " + idx + " is not a whole number");
        }
    }

    // ---- objects ----

    private Object property(Object owner, String name) {
        if (owner instanceof DynamicObject) {
            return ((DynamicObject) owner).get(name);
        }
        if (owner instanceof Map) {
            return ((Map<?, ?>) owner).get(name);
        }
        if (owner instanceof Collection) {
            // a property of a list of rows is the list of the rows' values
            List<Object> values = new ArrayList<>();
            for (Object item : (Collection<?>) owner) {
                Object value = item == null ? null : property(item, name);
                if (value instanceof Collection) {
                    values.addAll((Collection<?>) value);
                } else {
                    values.add(value);
                }
            }
            return values;
        }
        String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (String getter : new String[] {"get" + cap, "is" + cap}) {
            Object[] callArgs = new Object[0];
            Method m = findMethod(publicMethods(owner.getClass()), getter, callArgs);
            if (m != null) {
                return call(m, owner, callArgs);
            }
        }
        try {
            Field f = owner.getClass().getField(name);
            if (Modifier.isPublic(f.getDeclaringClass().getModifiers())) {
                return f.get(owner);
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // reported below
        }
        throw error("no property '" + name + "' on " + owner.getClass().getName());
    }

    private static Object index(Object target, Object idx) {
        if (target instanceof List) {
            List<?> list = (List<?>) target;
            int i = toInt(idx);
            return i >= 0 && i < list.size() ? list.get(i) : null;
        }
        if (target.getClass().isArray()) {
            int i = toInt(idx);
            return i >= 0 && i < Array.getLength(target) ? Array.get(target, i) : null;
        }
        if (target instanceof Map) {
            return ((Map<?, ?>) target).get(idx);
        }
        if (target instanceof DynamicObject && idx instanceof String) {
            return ((DynamicObject) target).get((String) idx);
        }
        throw error("cannot index a " + target.getClass().getSimpleName());
    }

    private Object function(String name, Object[] args) {
        for (Object provider : providers) {
            List<Method> methods = new ArrayList<>();
            for (Method m : provider.getClass().getMethods()) {
                if (m.getDeclaringClass() != Object.class) {
                    methods.add(m);
                }
            }
            Object[] callArgs = args.clone();
            Method m = findMethod(methods, name, callArgs);
            if (m != null) {
                return call(m, provider, callArgs);
            }
        }
        throw error("function '" + name + "' with " + args.length + " argument(s) is not defined");
    }

    private static Object invoke(Object target, String name, Object[] args) {
        Object[] callArgs = args.clone();
        Method m = findMethod(publicMethods(target.getClass()), name, callArgs);
        if (m == null) {
            throw error("no method " + name + " with " + args.length + " argument(s) on " + target.getClass().getName());
        }
        return call(m, target, callArgs);
    }

    /** Methods reachable through the public classes and interfaces of a type (a private class's own are not callable). */
    private static List<Method> publicMethods(Class<?> type) {
        Set<Class<?>> types = new LinkedHashSet<>();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            types.add(c);
            addInterfaces(c, types);
        }
        List<Method> methods = new ArrayList<>();
        for (Class<?> c : types) {
            if (Modifier.isPublic(c.getModifiers())) {
                for (Method m : c.getMethods()) {
                    methods.add(m);
                }
            }
        }
        return methods;
    }

    private static void addInterfaces(Class<?> c, Set<Class<?>> types) {
        for (Class<?> i : c.getInterfaces()) {
            if (types.add(i)) {
                addInterfaces(i, types);
            }
        }
    }

    /** Picks a method by name and argument count, exact argument types first, then converting numbers; converts args in place. */
    private static Method findMethod(List<Method> methods, String name, Object[] args) {
        for (boolean strict : new boolean[] {true, false}) {
            for (Method m : methods) {
                if (!m.getName().equals(name) || m.getParameterCount() != args.length) {
                    continue;
                }
                Class<?>[] types = m.getParameterTypes();
                Object[] converted = new Object[args.length];
                boolean ok = true;
                for (int i = 0; i < args.length && ok; i++) {
                    converted[i] = convert(types[i], args[i], strict);
                    ok = converted[i] != NO;
                }
                if (ok) {
                    System.arraycopy(converted, 0, args, 0, args.length);
                    return m;
                }
            }
        }
        return null;
    }

    private static Object convert(Class<?> type, Object arg, boolean strict) {
        if (arg == null) {
            return type.isPrimitive() ? NO : null;
        }
        Class<?> boxed = box(type);
        if (boxed.isInstance(arg)) {
            return arg;
        }
        if (strict || !(arg instanceof Number)) {
            return NO;
        }
        BigDecimal d = dec(arg);
        try {
            if (boxed == Integer.class) {
                return d.intValueExact();
            } else if (boxed == Long.class) {
                return d.longValueExact();
            } else if (boxed == Short.class) {
                return d.shortValueExact();
            } else if (boxed == Byte.class) {
                return d.byteValueExact();
            } else if (boxed == Double.class) {
                return d.doubleValue();
            } else if (boxed == Float.class) {
                return d.floatValue();
            } else if (boxed == BigDecimal.class) {
                return d;
            } else if (boxed == BigInteger.class) {
                return d.toBigIntegerExact();
            }
        } catch (ArithmeticException e) {
            return NO;
        }
        return NO;
    }

    private static Class<?> box(Class<?> type) {
        return MethodType.methodType(type).wrap().returnType();
    }

    private static Object call(Method m, Object target, Object[] args) {
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IllegalStateException(m.getName() + ": " + cause, cause);
        } catch (IllegalAccessException e) {
            throw error("cannot call " + m.getName() + ": " + e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<Object, Object> castMap(Object o) {
        return (Map<Object, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> castList(Object o) {
        return (List<Object>) o;
    }

    private static IllegalStateException error(String message) {
        return new IllegalStateException(message);
    }
}
