/*
 * createTest launches the emulator once per JVM, then for every later test closes the running app,
 * wipes its record stores, restarts it and builds the test object from the new MIDlet's class
 * loader. JUnit still reflects over the original test class, so methodInvoker, withBefores and
 * withAfters use inApp to swap each FrameworkMethod for the same-named public method on that
 * copy's class before invoking it. A Method from the original class cannot be invoked on an
 * instance of the copy, because they are different classes.
 */
package com.eldano.mobileadmin;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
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
 * Runs each test method against a freshly installed MIDlet in MicroEmulator. The emulator starts
 * the MIDlet headless from the compiled classes through its MIDlet class loader (as it loads
 * them from the jar). Before each method the running app is closed as the phone closes it, the
 * record stores are wiped and the MIDlet starts again in a new loader; the method then runs on a
 * copy of the test class loaded by that loader, so it reaches the running app's own objects.
 * MicroEmulator's bridge classes, its device and the stand-in server stay shared.
 */
public class InEmulator extends BlockJUnit4ClassRunner {
    /**
     * AdminServerStub$Request is listed on its own because a nested class loads under its own
     * binary name.
     */
    private static final String[] SHARED = {"org.microemu.MIDletBridge", "org.microemu.MIDletAccess",
        "org.microemu.DisplayAccess", "org.microemu.app.Common", "stubs.AdminServerStub", "stubs.AdminServerStub$Request",
        "org.microemu.device.DeviceFactory", "org.microemu.device.Device", "org.microemu.device.j2se.J2SEButton"};
    /**
     * Static, so one launch serves every test class run in this JVM with this runner.
     */
    private static boolean started;

    public InEmulator(Class<?> test) throws InitializationError {
        super(test);
    }

    protected Object createTest() throws Exception {
        if (!started) {
            started = true;
            // The delegating loader with both class directories lets the MIDlet loader also load
            // the test classes, which createTest then looks up by name.
            Headless.main(new String[] {"--quiet", "--appclassloader", "delegating", "--appclasspath",
                "target/classes" + File.pathSeparator + "target/test-classes", "com.eldano.mobileadmin.MobileAdminMidlet"});
        } else {
            // The app is only closed when a real MIDlet is running; when the launcher is showing
            // there is nothing to close.
            if (MIDletBridge.getMIDletContext() != null && !MIDletBridge.getMIDletContext().isLauncher()) {
                App.exit();
            }
            // Stores are deleted before the restart, so the new app starts with empty stores.
            MIDletBridge.getRecordStoreManager().deleteStores();
            App.restart();
        }
        // The loader has to be read after the restart; the previous MIDlet's loader would hand out
        // stale copies.
        MIDletClassLoader loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        for (String name : SHARED) {
            loader.disableClassPreporcessing(name);
        }
        // The test class needs a public no-argument constructor for this call.
        return loader.loadClass(getTestClass().getName()).getConstructor().newInstance();
    }

    private static List<FrameworkMethod> inApp(List<FrameworkMethod> methods, Object test) {
        List<FrameworkMethod> result = new ArrayList<FrameworkMethod>();
        for (FrameworkMethod m : methods) {
            try {
                // getMethod finds public methods only, and matches by name with no parameters, so
                // test, @Before and @After methods must be public and take no arguments. A method
                // that is not found is reported as IllegalStateException.
                result.add(new FrameworkMethod(test.getClass().getMethod(m.getName())));
            } catch (NoSuchMethodException e) {
                throw new IllegalStateException(e);
            }
        }
        return result;
    }

    protected Statement methodInvoker(FrameworkMethod method, Object test) {
        return super.methodInvoker(inApp(Collections.singletonList(method), test).get(0), test);
    }

    protected Statement withBefores(FrameworkMethod method, Object target, Statement statement) {
        List<FrameworkMethod> befores = inApp(getTestClass().getAnnotatedMethods(Before.class), target);
        // Befores and afters are found on the original class and swapped for the copy's, since the
        // original Method objects would fail on the copy's instance.
        return befores.isEmpty() ? statement : new RunBefores(statement, befores, target);
    }

    protected Statement withAfters(FrameworkMethod method, Object target, Statement statement) {
        List<FrameworkMethod> afters = inApp(getTestClass().getAnnotatedMethods(After.class), target);
        return afters.isEmpty() ? statement : new RunAfters(statement, afters, target);
    }
}
