/*
 * The ReelStudio Capacitor plugin that MainActivity registers beside CydaNiaNativePlugin. The web
 * layer reaches it by name; it offers no native method of its own.
 */
package com.cydania.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ReelStudio")
public class ReelStudioPlugin extends Plugin {
}
