/* Stand-in for Leanplum's callback run once the variables are known (here: once start has finished). */
package com.leanplum.callbacks;

public abstract class VariablesChangedCallback {
    public abstract void variablesChanged();
}
