package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the GPU: a GL10 that draws nothing and records the name of each call. It hands
 * out fresh names from glGenTextures and glGenBuffers, an empty string from glGetString; every
 * other call returns zero, false or null.
 */
public final class RecordingGL implements InvocationHandler {
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private final AtomicInteger names = new AtomicInteger();

    public GL10 gl() {
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, this);
    }

    public boolean called(String name) {
        return calls.contains(name);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        if (method.getDeclaringClass() == Object.class) {
            return name.equals("equals") ? proxy == args[0] : name.equals("hashCode") ? System.identityHashCode(proxy) : "RecordingGL";
        }
        calls.add(name);
        if ((name.equals("glGenTextures") || name.equals("glGenBuffers")) && args[1] instanceof int[]) {
            int[] out = (int[]) args[1];
            for (int i = 0; i < (Integer) args[0]; i++) {
                out[(Integer) args[2] + i] = names.incrementAndGet();
            }
        }
        Class<?> type = method.getReturnType();
        if (type == boolean.class) {
            return false;
        }
        if (type == int.class) {
            return 0;
        }
        if (type == float.class) {
            return 0f;
        }
        if (type == String.class) {
            return "";
        }
        return null;
    }
}
