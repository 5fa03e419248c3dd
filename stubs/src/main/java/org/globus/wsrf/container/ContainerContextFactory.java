// Stand-in for the GT4 container's JNDI: one in-memory name space for the java:comp/env names the
// container binds (a run of slashes in a name counts as one).
package org.globus.wsrf.container;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

public class ContainerContextFactory implements InitialContextFactory, InvocationHandler {

    private static final Map<String, Object> names = new ConcurrentHashMap<String, Object>();

    public Context getInitialContext(Hashtable<?, ?> environment) {
        return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(),
                new Class[] { Context.class }, this);
    }

    public static void bind(String name, Object value) {
        names.put(normalize(name), value);
    }

    private static String normalize(Object name) {
        return name.toString().replaceAll("/+", "/");
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
        String op = method.getName();
        if (op.equals("lookup")) {
            Object value = names.get(normalize(args[0]));
            if (value == null) {
                throw new NameNotFoundException(args[0] + " is not bound");
            }
            return value;
        }
        // Only lookup is served here; bind, list and every other Context method throw
        // OperationNotSupportedException, where a full JNDI context supports them.
        throw new OperationNotSupportedException(op);
    }
}
