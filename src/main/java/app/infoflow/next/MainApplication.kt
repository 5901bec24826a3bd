/*
 * Hooks ImageProxyServer's lifecycle callbacks in at startup, before any activity is created.
 */
package app.infoflow.next

import android.app.Application

import app.infoflow.next.plugins.ImageProxyServer

class MainApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(ImageProxyServer.lifecycleCallbacks)
    }
}
