/*
 * Runs JUnit 4 test classes inside a live Eclipse workbench that starts once per JVM. The first
 * construction boots Equinox on a daemon thread and waits for a workbench window. It then keeps
 * the plug-in bundle and a UI-thread executor in static fields; later constructions reuse them, or
 * rethrow the first start failure. Each test method, together with its befores and afters, runs on
 * the SWT UI thread.
 */
package com.lanronia.common.datasource.exporter.tests;

import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.runner.Description;
import org.junit.runner.Runner;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.Statement;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * JUnit 4 runner: starts the Eclipse IDE workbench in this JVM (once), reloads the test class
 * through the plug-in's bundle class loader (target/test-classes is a fragment of target/classes)
 * and runs each test method on the SWT UI thread. Needs an X display (xvfb-run).
 */
public class WorkbenchRunner extends Runner {
    /**
     * This is set only after a fully successful start, so a non-null value means the workbench is
     * ready.
     */
    private static Bundle host;
    private static Executor uiThread;
    /**
     * Remembers the first start failure so that later test classes fail fast instead of booting
     * again.
     */
    private static Exception startFailure;
    private final Runner delegate;

    public WorkbenchRunner(Class<?> testClass) throws Exception {
        startWorkbench();
        // The test class is loaded by name through the plug-in bundle, so the test code and the
        // plug-in share one class loader inside OSGi.
        delegate = new BlockJUnit4ClassRunner(host.loadClass(testClass.getName())) {
            @Override
            protected Statement methodBlock(FrameworkMethod method) {
                Statement inner = super.methodBlock(method);
                return new Statement() {
                    @Override
                    public void evaluate() throws Throwable {
                        Throwable[] failure = new Throwable[1];
                        // syncExec blocks until the UI thread is done. Any throwable is carried
                        // back in the array and rethrown here, so JUnit records it as the test's
                        // failure.
                        uiThread.execute(() -> {
                            try { inner.evaluate(); } catch (Throwable t) { failure[0] = t; }
                        });
                        if (failure[0] != null) throw failure[0];
                    }
                };
            }
        };
    }

    @Override
    public Description getDescription() { return delegate.getDescription(); }

    @Override
    public void run(RunNotifier notifier) { delegate.run(notifier); }

    private static synchronized void startWorkbench() throws Exception {
        if (startFailure != null) throw startFailure;
        if (host != null) return;
        try {
            Path target = Paths.get("target").toAbsolutePath();
            Path area = target.resolve("workbench");
            // Deletes the previous workbench area in reverse path order, which removes children
            // before their folders, so each run starts with a fresh configuration and workspace.
            if (Files.exists(area)) try (Stream<Path> s = Files.walk(area)) {
                s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
            Path settings = Files.createDirectories(area.resolve("configuration/.settings"));
            Files.writeString(settings.resolve("org.eclipse.urischeme.prefs"), "skipAutoRegistration=true\n");
            StringBuilder bundles = new StringBuilder();
            try (DirectoryStream<Path> jars = Files.newDirectoryStream(target.resolve("bundles"), "*.jar")) {
                for (Path jar : jars) {
                    String n = jar.getFileName().toString();
                    // A jar named "org.apache.felix.scr_..." or "org.eclipse.equinox.common_..."
                    // gets "@2:start"; core runtime gets "@start", which uses default start level
                    // 4. Other jars are installed without a start marker.
                    String start = n.matches("(org\\.apache\\.felix\\.scr|org\\.eclipse\\.equinox\\.(common|event))[-_].*")
                            ? "@2:start" : n.startsWith("org.eclipse.core.runtime_") ? "@start" : "";
                    bundles.append("reference:file:").append(jar).append(start).append(',');
                }
            }
            // The plug-in's classes and its test fragment come last, with no start marker, so no
            // trailing comma remains.
            bundles.append("reference:file:").append(target.resolve("classes"))
                    .append(",reference:file:").append(target.resolve("test-classes"));
            Map<String, String> p = new HashMap<>();
            p.put("osgi.bundles", bundles.toString());
            p.put("osgi.bundles.defaultStartLevel", "4");
            p.put("osgi.configuration.area", area.resolve("configuration").toString());
            p.put("osgi.instance.area", area.resolve("workspace").toString());
            p.put("eclipse.application", "org.eclipse.ui.ide.workbench");
            p.put("eclipse.consoleLog", "true");
            // JUnit comes from the test class path; the test fragment imports these packages
            p.put("org.osgi.framework.system.packages.extra", "org.junit,org.junit.runner");
            EclipseStarter.setInitialProperties(p);
            // EclipseStarter.run blocks until the application ends, so it runs on its own daemon
            // thread, which does not keep the JVM alive.
            Thread main = new Thread(() -> {
                try { EclipseStarter.run(new String[0], null); } catch (Exception e) { e.printStackTrace(); }
            }, "workbench");
            main.setDaemon(true);
            main.start();
            // A single 120 000 ms budget covers both waits: first the framework, then the
            // workbench window.
            long deadline = System.currentTimeMillis() + 120_000;
            BundleContext context;
            while ((context = EclipseStarter.getSystemBundleContext()) == null || !EclipseStarter.isRunning()) {
                waitOrFail(main, deadline);
            }
            String bsn;
            try (InputStream in = Files.newInputStream(target.resolve("classes/META-INF/MANIFEST.MF"))) {
                // Keeps only the symbolic name before any directive; for example,
                // "a.b;singleton:=true" gives "a.b".
                bsn = new Manifest(in).getMainAttributes().getValue("Bundle-SymbolicName").split(";")[0].trim();
            }
            Bundle plugin = null;
            for (Bundle b : context.getBundles()) if (bsn.equals(b.getSymbolicName())) plugin = b;
            if (plugin == null) throw new IllegalStateException(bsn + " is not installed");
            // UiThread is created through the bundle and used only through JDK interfaces, because
            // the runner's own copy of the class comes from another loader.
            Object ui = plugin.loadClass(UiThread.class.getName()).getConstructor().newInstance();
            while (!((BooleanSupplier) ui).getAsBoolean()) {
                waitOrFail(main, deadline);
            }
            uiThread = (Executor) ui;
            host = plugin;
        } catch (Exception e) {
            startFailure = e;
            throw e;
        }
    }

    /**
     * Throws if the workbench thread has died or the deadline has passed; otherwise it sleeps 100
     * ms so the caller can poll again.
     */
    private static void waitOrFail(Thread main, long deadline) throws InterruptedException {
        if (!main.isAlive()) throw new IllegalStateException("the workbench application ended, see its log above");
        if (System.currentTimeMillis() > deadline) throw new IllegalStateException("the workbench did not start in time");
        Thread.sleep(100);
    }
}
