/*
 * Single-method callback passed to ServiceManager.runTasks; onCompleted receives a ServiceResult.
 */
package com.dalredor.coffee;

public abstract class ServiceCallback {
    public abstract void onCompleted(ServiceResult result);
}
