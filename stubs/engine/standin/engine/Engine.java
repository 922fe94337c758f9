/*
 * Stand-in for the native engine (the coffee engine and the app's native core), which is not in
 * this tree. It renders nothing: it keeps, in order, each call that the Java side makes into the
 * engine, and keeps the objects the engine is handed. The shadows beside it feed it.
 */
package standin.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Engine {

    /** One call that the engine received: its name and arguments. */
    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            String text = Arrays.deepToString(args);
            return name + "(" + text.substring(1, text.length() - 1) + ")";
        }
    }

    private static final List<Call> sCalls = new ArrayList<>();

    private Engine() {
    }

    public static synchronized void record(String name, Object... args) {
        sCalls.add(new Call(name, args));
    }

    /** Every call received so far, oldest first. */
    public static synchronized List<Call> calls() {
        return new ArrayList<>(sCalls);
    }

    /** The calls with the given name, oldest first. */
    public static synchronized List<Call> calls(String name) {
        List<Call> found = new ArrayList<>();
        for (Call call : sCalls) {
            if (call.name.equals(name)) {
                found.add(call);
            }
        }
        return found;
    }

    /** The names of the calls received so far, oldest first. */
    public static synchronized List<String> names() {
        List<String> names = new ArrayList<>();
        for (Call call : sCalls) {
            names.add(call.name);
        }
        return names;
    }

    public static synchronized void clear() {
        sCalls.clear();
    }
}
