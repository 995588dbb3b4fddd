package com.lanvanex.konect.sdk;

import android.content.Intent;
import android.net.Uri;

/**
 * Opens a URL, when there is one, in a new task; then runs the handler, when one is given.
 */
class UrlLaunchTask implements Runnable {
    private final String url;
    private final Runnable handler;

    UrlLaunchTask(String url, Runnable handler) {
        this.url = url;
        this.handler = handler;
    }

    @Override
    public void run() {
        if (url != null) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            SdkManager.getInstance().getContext().startActivity(view);
        }
        if (handler != null)
            handler.run();
    }
}
