/*
 * quitGame ends the app by killing the current process by its own pid.
 */
package com.game.helper;

public class DeployHelper {
    public static void quitGame() {
        int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);
    }
}
