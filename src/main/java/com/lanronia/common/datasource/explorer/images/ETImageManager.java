package com.lanronia.common.datasource.explorer.images;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Gives the images of the plug-ins.
 */
public final class ETImageManager {

    private static final ETImageManager INSTANCE = new ETImageManager();

    private ETImageManager() {
    }

    public static ETImageManager getInstance() {
        return INSTANCE;
    }

    /**
     * @param plugin the plug-in that holds the image file
     * @param path the image file's path inside the plug-in's bundle
     * @return the image descriptor of that file
     */
    public ImageDescriptor getPluginImageDescriptor(Plugin plugin, String path) {
        // The path is resolved inside the plug-in's bundle. FileLocator.find gives null when the
        // bundle has no such entry.
        return ImageDescriptor.createFromURL(FileLocator.find(plugin.getBundle(), new Path(path), null));
    }
}
