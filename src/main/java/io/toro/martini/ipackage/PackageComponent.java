/*
 * Base class for package components. start runs validation and then startup; on any exception it
 * calls the rollback hook and rethrows the failure as a PackageComponentException. STARTED is set
 * only when start succeeds, and STOPPED is set after the stop hook returns.
 */
package io.toro.martini.ipackage;

import io.toro.martini.ipackage.exception.PackageComponentException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A part of a package that starts and stops with it
 */
public abstract class PackageComponent
{
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    private final MartiniPackage martiniPackage;
    private final String name;
    /**
     * volatile, so another thread calling getState sees the latest value.
     */
    private volatile ComponentState state = ComponentState.STOPPED;

    protected PackageComponent(MartiniPackage martiniPackage, String name)
    {
        this.martiniPackage = martiniPackage;
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public MartiniPackage getMartiniPackage()
    {
        return martiniPackage;
    }

    public ComponentState getState()
    {
        return state;
    }

    public final void start() throws PackageComponentException
    {
        try
        {
            validateInternal();
            startInternal();
        }
        catch (Exception e)
        {
            // Runs for validation failures too, so rollback must cope with a start that never
            // began.
            internalRollback();
            // A PackageComponentException is rethrown as it is; any other exception is wrapped
            // with the component's name.
            throw e instanceof PackageComponentException ? (PackageComponentException) e
                    : new PackageComponentException("Unable to start component '" + name + "'", e);
        }
        state = ComponentState.STARTED;
    }

    public final void stop() throws PackageComponentException
    {
        stopInternal();
        // Set only if stopInternal returns normally.
        state = ComponentState.STOPPED;
    }

    protected void validateInternal() throws PackageComponentException
    {
    }

    protected abstract void internalRollback();

    protected abstract void startInternal() throws PackageComponentException;

    protected abstract void stopInternal() throws PackageComponentException;
}
