package app.infoflow.next

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// The start: launches MainActivity under Robolectric, so MainApplication brings the proxy up, then serves until stdin closes.
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun run() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        System.`in`.readBytes()
    }
}
