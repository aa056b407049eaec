/* Stands in for the Mapbox GL renderer (Mapbox Maps SDK for Android, com.mapbox.mapboxsdk), which needs native code that cannot load here. Plain Java with only the members this app calls. */
package com.mapbox.mapboxsdk.style.expressions;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mapbox.geojson.Feature;

import java.util.Locale;

/**
 * A style expression: an operator and its arguments. eval() computes the operators this app
 * builds (get, has, literal, zoom, step, match, case, interpolate (linear), color, comparisons,
 * all, arithmetic, floor, round, to-number, to-string, concat); others give null.
 */
public class Expression {
    private final String operator;
    private final Object[] arguments;

    Expression(String operator, Object... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    public static Expression get(String key) {
        return new Expression("get", key);
    }

    public static Expression literal(Object value) {
        return new Expression("literal", value);
    }

    public static Expression zoom() {
        return new Expression("zoom");
    }

    public static Expression step(Expression input, Expression defaultOutput, Expression... stops) {
        Object[] args = new Object[stops.length + 2];
        args[0] = input;
        args[1] = defaultOutput;
        System.arraycopy(stops, 0, args, 2, stops.length);
        return new Expression("step", args);
    }

    public static Expression match(Expression... input) {
        return new Expression("match", (Object[]) input);
    }

    public static Expression color(int color) {
        return new Expression("color", color);
    }

    /** An expression given as its JSON text. */
    public static Expression raw(String json) {
        JsonElement e = JsonParser.parseString(json);
        Object o = fromJson(e);
        return o instanceof Expression ? (Expression) o : literal(o);
    }

    private static Object fromJson(JsonElement e) {
        if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            if (a.size() > 0 && a.get(0).isJsonPrimitive() && a.get(0).getAsJsonPrimitive().isString()) {
                Object[] args = new Object[a.size() - 1];
                for (int i = 1; i < a.size(); i++)
                    args[i - 1] = fromJson(a.get(i));
                return new Expression(a.get(0).getAsString(), args);
            }
            Object[] items = new Object[a.size()];
            for (int i = 0; i < a.size(); i++)
                items[i] = fromJson(a.get(i));
            return items;
        }
        if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isNumber()) return p.getAsDouble();
            if (p.isBoolean()) return p.getAsBoolean();
            return p.getAsString();
        }
        return null;
    }

    private static Object value(Object arg, Feature feature, double zoom) {
        return arg instanceof Expression ? ((Expression) arg).eval(feature, zoom) : arg;
    }

    private static double number(Object o) {
        if (o instanceof Number) return ((Number) o).doubleValue();
        if (o instanceof String) {
            try {
                return Double.parseDouble((String) o);
            } catch (NumberFormatException e) {
                // Text that is not a number becomes 0 here, so "abc" gives 0, whereas the Mapbox
                // style spec treats such a to-number conversion as an error.
                return 0;
            }
        }
        // Booleans fall through to 0 here, so to-number of true is 0, while the Mapbox style spec
        // converts true to 1.
        return 0;
    }

    /** The value of this expression for a feature at a zoom level. */
    public Object eval(Feature feature, double zoom) {
        switch (operator) {
            case "literal":
            case "color":
                return arguments[0];
            case "zoom":
                return zoom;
            case "get": {
                if (feature == null || !feature.hasProperty((String) arguments[0]))
                    return null;
                return fromJson(feature.getProperty((String) arguments[0]));
            }
            case "to-number":
                return number(value(arguments[0], feature, zoom));
            case "step": {
                double in = number(value(arguments[0], feature, zoom));
                Object out = value(arguments[1], feature, zoom);
                for (int i = 2; i + 1 < arguments.length; i += 2) {
                    if (in >= number(value(arguments[i], feature, zoom)))
                        out = value(arguments[i + 1], feature, zoom);
                }
                return out;
            }
            case "match": {
                Object in = value(arguments[0], feature, zoom);
                for (int i = 1; i + 1 < arguments.length; i += 2) {
                    Object label = value(arguments[i], feature, zoom);
                    if (label != null && in != null && (label.equals(in)
                            || (label instanceof Number && in instanceof Number && number(label) == number(in))))
                        return value(arguments[i + 1], feature, zoom);
                }
                return value(arguments[arguments.length - 1], feature, zoom);
            }
            case "has":
                return feature != null && feature.hasProperty((String) arguments[0]);
            case "all":
                for (Object a : arguments)
                    if (!Boolean.TRUE.equals(value(a, feature, zoom)))
                        return false;
                return true;
            case "case":
                for (int i = 0; i + 1 < arguments.length; i += 2)
                    if (Boolean.TRUE.equals(value(arguments[i], feature, zoom)))
                        return value(arguments[i + 1], feature, zoom);
                return value(arguments[arguments.length - 1], feature, zoom);
            case "==": {
                Integer c = compare(feature, zoom);
                return c != null && c == 0;
            }
            case "<": {
                Integer c = compare(feature, zoom);
                return c != null && c < 0;
            }
            case ">": {
                Integer c = compare(feature, zoom);
                return c != null && c > 0;
            }
            case "<=": {
                Integer c = compare(feature, zoom);
                return c != null && c <= 0;
            }
            case ">=": {
                Integer c = compare(feature, zoom);
                return c != null && c >= 0;
            }
            case "+":
            case "*": {
                double r = operator.equals("+") ? 0 : 1;
                for (Object a : arguments)
                    r = operator.equals("+") ? r + number(value(a, feature, zoom)) : r * number(value(a, feature, zoom));
                return r;
            }
            case "-":
                return number(value(arguments[0], feature, zoom)) - number(value(arguments[1], feature, zoom));
            case "/":
                return number(value(arguments[0], feature, zoom)) / number(value(arguments[1], feature, zoom));
            case "floor":
                return Math.floor(number(value(arguments[0], feature, zoom)));
            case "round":
                // Math.round rounds halves upward, so -1.5 gives -1 here, while the Mapbox style
                // spec rounds halves away from zero and gives -2.
                return (double) Math.round(number(value(arguments[0], feature, zoom)));
            case "to-string": {
                Object o = value(arguments[0], feature, zoom);
                if (o instanceof Number && ((Number) o).doubleValue() == Math.rint(((Number) o).doubleValue()))
                    return String.valueOf(((Number) o).longValue());
                return o == null ? "" : String.valueOf(o);
            }
            case "concat": {
                StringBuilder b = new StringBuilder();
                for (Object a : arguments)
                    b.append((String) value(new Expression("to-string", a), feature, zoom));
                return b.toString();
            }
            case "interpolate": {
                // ["interpolate", ["linear"], input, stop, output, ...]: linear between numbers, else the lower stop's output
                double in = number(value(arguments[1], feature, zoom));
                Object out = value(arguments[3], feature, zoom);
                for (int i = 2; i + 3 < arguments.length; i += 2) {
                    double lo = number(value(arguments[i], feature, zoom)), hi = number(value(arguments[i + 2], feature, zoom));
                    Object a = value(arguments[i + 1], feature, zoom), b = value(arguments[i + 3], feature, zoom);
                    if (in >= hi)
                        out = b;
                    else if (in > lo)
                        return a instanceof Number && b instanceof Number && hi > lo
                                ? number(a) + (number(b) - number(a)) * (in - lo) / (hi - lo) : a;
                }
                return out;
            }
            default:
                // Any operator not handled above evaluates to null here instead of the value the
                // Mapbox renderer would compute.
                return null;
        }
    }

    /** Compares the two arguments: as numbers when both are, else as text; null when one is missing. */
    private Integer compare(Feature feature, double zoom) {
        Object a = value(arguments[0], feature, zoom), b = value(arguments[1], feature, zoom);
        if (a == null || b == null)
            return null;
        if (a instanceof Number && b instanceof Number)
            return Double.compare(number(a), number(b));
        // A number against text is ordered as text here rather than raising the type error the
        // Mapbox renderer gives for mixed-type ordering.
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[\"").append(operator).append('"');
        for (Object a : arguments) {
            b.append(", ");
            if (a instanceof String) b.append('"').append(a).append('"');
            else if (a instanceof Object[]) b.append(java.util.Arrays.toString((Object[]) a));
            else if (operator.equals("color") && a instanceof Integer) b.append(String.format(Locale.US, "\"#%08X\"", (Integer) a));
            else b.append(a);
        }
        return b.append(']').toString();
    }
}
