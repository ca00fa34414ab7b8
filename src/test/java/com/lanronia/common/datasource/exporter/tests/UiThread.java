package com.lanronia.common.datasource.exporter.tests;

import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/** Loaded inside OSGi through the plug-in's class loader; talks to the runner only through JDK interfaces. */
public class UiThread implements Executor, BooleanSupplier {

    /** True once the workbench has finished starting and its window is open. */
    @Override
    public boolean getAsBoolean() {
        // Checked first, because getWorkbench fails while no workbench is running.
        if (!PlatformUI.isWorkbenchRunning()) return false;
        IWorkbench workbench = PlatformUI.getWorkbench();
        boolean[] ready = new boolean[1];
        // The workbench is queried on the UI thread. syncExec waits for the lambda, so ready[0] is
        // set before it is returned.
        workbench.getDisplay().syncExec(() -> ready[0] = !workbench.isStarting() && workbench.getWorkbenchWindowCount() > 0);
        return ready[0];
    }

    /** Runs the command on the SWT UI thread and waits for it. */
    @Override
    public void execute(Runnable command) {
        PlatformUI.getWorkbench().getDisplay().syncExec(command);
    }
}
