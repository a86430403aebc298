/*
 * Maps enum ordinals to small case numbers: the ViewName array gives 1 for Transaction_View and 2
 * for Reconciliation_View, the TimePeriod array gives 1, 2 and 3 for HOUR, DAY and MONTH. Arrays
 * are sized from values(), so unlisted constants keep 0.
 */
package com.sylavex;

import com.sylavex.common.client.model.TimePeriod;
import com.sylavex.common.client.model.ViewName;

public final class ViewNameSwitchMap
{
    public static final int[] $SwitchMap$com$sylavex$common$client$model$ViewName = new int[ViewName.values().length];
    public static final int[] $SwitchMap$com$sylavex$common$client$model$TimePeriod;

    static
    {
        // Each entry sits in its own try so a NoSuchFieldError for one missing constant leaves
        // that entry at 0 without stopping the rest.
        try
        {
            $SwitchMap$com$sylavex$common$client$model$ViewName[ViewName.Transaction_View.ordinal()] = 1;
        }
        catch (NoSuchFieldError e)
        {
        }
        try
        {
            $SwitchMap$com$sylavex$common$client$model$ViewName[ViewName.Reconciliation_View.ordinal()] = 2;
        }
        catch (NoSuchFieldError e)
        {
        }
        $SwitchMap$com$sylavex$common$client$model$TimePeriod = new int[TimePeriod.values().length];
        try
        {
            $SwitchMap$com$sylavex$common$client$model$TimePeriod[TimePeriod.HOUR.ordinal()] = 1;
        }
        catch (NoSuchFieldError e)
        {
        }
        try
        {
            $SwitchMap$com$sylavex$common$client$model$TimePeriod[TimePeriod.DAY.ordinal()] = 2;
        }
        catch (NoSuchFieldError e)
        {
        }
        try
        {
            $SwitchMap$com$sylavex$common$client$model$TimePeriod[TimePeriod.MONTH.ordinal()] = 3;
        }
        catch (NoSuchFieldError e)
        {
        }
    }
}
