package io.toolkit;

import net.wimpi.telnetd.io.BasicTerminalIO;
import net.wimpi.telnetd.io.toolkit.Component;

/**
 * This is an active text component that can run in its own thread.
 *
 *
 */
public abstract class ActiveComponent extends Component
{
    /**
     * Subclasses supply run(); this class itself never starts a thread, it only passes io and name
     * up to Component.
     */
    public ActiveComponent(BasicTerminalIO io, String name)
    {
        super(io, name);
    }

    /**
     * The run method that is to be overridden by the active component.
     */
    public abstract void run() throws Exception;

}
