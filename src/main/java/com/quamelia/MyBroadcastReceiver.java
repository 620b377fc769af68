package com.quamelia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MyBroadcastReceiver extends BroadcastReceiver {
    // Custom action and extra keys
    public static final String ACTION_PUSH_RECEIVED = "com.quamelia.ACTION_PUSH_RECEIVED";
    public static final String EXTRA_PUSH_MESSAGE = "extra_push_message";

    // Reusable single‐thread executor
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_PUSH_RECEIVED.equals(intent.getAction())) {
            return;
        }

        // Extract the “message” from the Intent
        final String pushMessage = intent.getStringExtra(EXTRA_PUSH_MESSAGE);

        // goAsync() keeps the broadcast alive while the work runs off the main thread
        final PendingResult result = goAsync();

        // Submit work to our executor
        EXEC.execute(() -> {
            try {
                Log.d("MyBroadcastReceiver", "Processing push: " + pushMessage);
            } catch (Exception ex) {
                Log.e("MyBroadcastReceiver", "Error processing push", ex);
            } finally {
                // Always call finish() so the system knows we’re done
                result.finish();
            }
        });
    }
}
