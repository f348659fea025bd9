package io.toolkit;

import net.wimpi.telnetd.io.BasicTerminalIO;
import net.wimpi.telnetd.io.toolkit.Component;

/**
 * This is a text display component that will not require its own thread.
 *
 *
 */
public abstract class InertComponent extends Component
{
    /**
     * Passes io and name straight to Component; no thread is involved here.
     */
    public InertComponent(BasicTerminalIO io, String name)
    {
        super(io, name);
    }

}
