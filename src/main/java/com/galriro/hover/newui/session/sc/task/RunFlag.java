/*
 * Cancel flag shared by one run's downloaders; cleared to stop them.
 */
package com.galriro.hover.newui.session.sc.task;

public class RunFlag {
    boolean running;
}
