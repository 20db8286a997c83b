// Stand-in for the Flutter embedding's MethodCall: a method name and its arguments as Dart sent them.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The value under key when the arguments are a Map; throws ClassCastException otherwise. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) {
            return null;
        }
        return (T) asMap().get(key);
    }

    public boolean hasArgument(String key) {
        return arguments != null && asMap().containsKey(key);
    }

    private Map<?, ?> asMap() {
        if (arguments instanceof Map) {
            return (Map<?, ?>) arguments;
        }
        throw new ClassCastException();
    }
}
