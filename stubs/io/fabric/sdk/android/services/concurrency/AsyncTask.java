package io.fabric.sdk.android.services.concurrency;

/**
 * Stand-in for Fabric's AsyncTask (the Fabric library is not served). Its members are those of
 * the platform AsyncTask, which does the work.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
