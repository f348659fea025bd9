/*
 * Runnable that only sleeps in 60-second steps forever, printing and ignoring any interrupt.
 */
package com.lanmedex.server;

import java.util.concurrent.TimeUnit;

@Deprecated
public class MonitorAnalyse implements Runnable {
    @Override
    public void run() {
    while (true) {
        try {
            TimeUnit.SECONDS.sleep(60);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        }
    }
}
