// Stand-in for a Siemens S75 phone under MicroEmulator, an --impl extension named after
// org.microemu.cldc.file.FileSystem: microedition.platform ends in S75, and file: connections come as
// Siemens FileConnections (stubs/com/siemens) over MicroEmulator's own JSR-75 file system.
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import org.microemu.MIDletBridge;
import org.microemu.app.util.MIDletSystemProperties;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorDelegate;

public final class S75Phone implements ImplementationInitialization, InvocationHandler {
    private final Object target;

    public S75Phone() {
        this(null);
    }

    private S75Phone(Object target) {
        this.target = target;
    }

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("file", Proxy.newProxyInstance(S75Phone.class.getClassLoader(),
                new Class[] {ConnectorDelegate.class}, new S75Phone(ImplFactory.getCGFImplementation("file:"))));
    }

    // the device sets its own platform after the extensions, so this one is set when the MIDlet starts
    public void notifyMIDletStart() {
        MIDletSystemProperties.setProperty("microedition.platform", "MicroEmulator-S75");
    }

    public void notifyMIDletDestroyed() {
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Object result;
        try {
            result = method.invoke(this.target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        if (!(proxy instanceof ConnectorDelegate) || !(result instanceof javax.microedition.io.file.FileConnection)) {
            return result;
        }
        // the MIDlet's classes, these stubs among them, may live in the emulator's own class loader; there a
        // reflective constructor call fails once the JDK makes it bytecode, a method handle does not
        ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        Class proxyClass = Proxy.getProxyClass(loader, new Class[] {loader.loadClass("com.siemens.mp.io.file.FileConnection")});
        return MethodHandles.publicLookup().findConstructor(proxyClass, MethodType.methodType(void.class, InvocationHandler.class))
                .invoke(new S75Phone(result));
    }
}
