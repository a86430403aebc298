/*
 * Extends ListenerRegistry with private active and paused flags and a TransactionFlow target set
 * through setTarget. The notifyListeners override just hands off to the registry's version, and
 * the flag methods are private to this class.
 */
package com.sylavex;

public final class StateListener extends ListenerRegistry
{
    private boolean active;
    private boolean paused;
    public TransactionFlow target;

    private void activate()
    {
        active = true;
    }

    private boolean isActive()
    {
        return this.active;
    }

    private void deactivate()
    {
        active = false;
    }

    private void pause()
    {
        paused = true;
    }

    private boolean isPaused()
    {
        return this.paused;
    }

    private void resume()
    {
        paused = false;
    }

    @Override
    public final void notifyListeners()
    {
        super.notifyListeners();
    }

    public final void setTarget(TransactionFlow aTarget)
    {
        this.target = aTarget;
    }

    private TransactionFlow getTarget()
    {
        return this.target;
    }

}
