package com.eldano.mobileadmin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.internal.runners.statements.RunAfters;
import org.junit.internal.runners.statements.RunBefores;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside MicroEmulator. The emulator starts the MIDlet headless from the
 * compiled classes through its MIDlet class loader (as it loads them from the jar), and each test
 * method runs on a copy of the test class loaded by that same loader, so it reaches the running
 * app's own objects. MicroEmulator's bridge classes and the stand-in server stay shared.
 */
public class InEmulator extends BlockJUnit4ClassRunner {
    private static final String[] SHARED = {"org.microemu.MIDletBridge", "org.microemu.MIDletAccess",
        "org.microemu.DisplayAccess", "stubs.AdminServerStub", "stubs.AdminServerStub$Request"};
    private static MIDletClassLoader midletLoader;
    private final Class<?> inApp;

    public InEmulator(Class<?> test) throws InitializationError {
        super(test);
        try {
            inApp = load(test.getName());
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }

    private static synchronized Class<?> load(String test) throws Exception {
        if (midletLoader == null) {
            Headless.main(new String[] {"--quiet", "--appclassloader", "delegating", "--appclasspath",
                "target/classes" + File.pathSeparator + "target/test-classes", "com.eldano.mobileadmin.MobileAdminMidlet"});
            midletLoader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            for (String name : SHARED) {
                midletLoader.disableClassPreporcessing(name);
            }
        }
        return midletLoader.loadClass(test);
    }

    protected Object createTest() throws Exception {
        return inApp.getConstructor().newInstance();
    }

    private List<FrameworkMethod> inApp(List<FrameworkMethod> methods) {
        List<FrameworkMethod> result = new ArrayList<FrameworkMethod>();
        for (FrameworkMethod m : methods) {
            try {
                result.add(new FrameworkMethod(inApp.getMethod(m.getName())));
            } catch (NoSuchMethodException e) {
                throw new IllegalStateException(e);
            }
        }
        return result;
    }

    protected Statement methodInvoker(FrameworkMethod method, Object test) {
        return super.methodInvoker(inApp(java.util.Collections.singletonList(method)).get(0), test);
    }

    protected Statement withBefores(FrameworkMethod method, Object target, Statement statement) {
        List<FrameworkMethod> befores = inApp(getTestClass().getAnnotatedMethods(Before.class));
        return befores.isEmpty() ? statement : new RunBefores(statement, befores, target);
    }

    protected Statement withAfters(FrameworkMethod method, Object target, Statement statement) {
        List<FrameworkMethod> afters = inApp(getTestClass().getAnnotatedMethods(After.class));
        return afters.isEmpty() ? statement : new RunAfters(statement, afters, target);
    }
}
