/*
 * Empty Activity; launching it drives the lifecycle callbacks the application registers.
 */
package app.infoflow.next

import android.app.Activity

class MainActivity : Activity()
