package com.google.android.gms.gcm;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for Google Cloud Messaging's listener service (there is no push service on this
 * machine). The app's subclass, declared in the manifest for the action
 * com.google.android.c2dm.intent.RECEIVE, gets each message in onMessageReceived(from, data) on a
 * worker thread, or onDeletedMessages for a message of type "deleted_messages". Messages come in
 * through {@link #deliver}, the stand-in's own delivery call, which whoever plays the push sender
 * on this machine (the stand-in game server, a test) calls.
 */
public abstract class GcmListenerService extends Service {

    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String EXTRA_FROM = "from";
    private static final String EXTRA_MESSAGE_TYPE = "message_type";
    private static final String MESSAGE_TYPE_DELETED = "deleted_messages";

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    /**
     * Sends data as a push message from sender to this app's listener service. Returns false when
     * the app declares none.
     */
    public static boolean deliver(Context context, String from, Bundle data) {
        final Intent intent = new Intent(ACTION_RECEIVE);
        intent.setPackage(context.getPackageName());
        final List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services == null || services.isEmpty()) {
            return false;
        }
        intent.setComponent(new ComponentName(services.get(0).serviceInfo.packageName, services.get(0).serviceInfo.name));
        if (data != null) {
            intent.putExtras(data);
        }
        intent.putExtra(EXTRA_FROM, from);
        context.startService(intent);
        return true;
    }

    public void onMessageReceived(String from, Bundle data) {
    }

    public void onDeletedMessages() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bundle data = intent.getExtras() == null ? new Bundle() : new Bundle(intent.getExtras());
                    final String from = data.getString(EXTRA_FROM);
                    data.remove(EXTRA_FROM);
                    if (MESSAGE_TYPE_DELETED.equals(data.getString(EXTRA_MESSAGE_TYPE))) {
                        onDeletedMessages();
                    } else {
                        onMessageReceived(from, data);
                    }
                } finally {
                    stopSelf(startId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mExecutor.shutdown();
        super.onDestroy();
    }
}
