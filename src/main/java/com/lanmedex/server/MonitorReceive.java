/*
 * Runnable that, about once a second, turns the running packet counters in RunTimeStatus into
 * per-second rates by sampling each counter, sleeping one second, then storing the growth. An
 * interrupt is printed and the loop goes on, so that pass covers a shorter interval.
 */
package com.lanmedex.server;

import com.lanmedex.telnet.RunTimeStatus;

import java.util.concurrent.TimeUnit;

@Deprecated
public class MonitorReceive implements Runnable {

    @Override
    public void run() {
        while (true) {
            // All four counters are sampled before the sleep, so each rate is the growth over the
            // same interval.
            long rev_tmp = RunTimeStatus.revPackets.get();
            long ct = RunTimeStatus.c_tPackets.get();
            long http = RunTimeStatus.httpPackets.get();
            long dns = RunTimeStatus.dnsPackets.get();
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            RunTimeStatus.rev_pps = RunTimeStatus.revPackets.get() - rev_tmp;
            RunTimeStatus.c_t_pps = RunTimeStatus.c_tPackets.get() - ct;
            RunTimeStatus.http_pps = RunTimeStatus.httpPackets.get() - http;
            RunTimeStatus.dns_pps = RunTimeStatus.dnsPackets.get() - dns;
        }
    }

}
