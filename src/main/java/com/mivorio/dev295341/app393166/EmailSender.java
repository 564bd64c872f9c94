/*
 * Starts the user's mail app from any Context with the address, subject and text filled in. A
 * toast is shown instead when no installed app handles mailto.
 */
package com.mivorio.dev295341.app393166;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens the user's mail composer with an address, subject and text filled in.
 */
final class EmailSender {

    private EmailSender() { }

    static void send(Context context, String address, String subject, String text) {
        // The mailto scheme limits the choice to mail apps, and the address also goes into
        // EXTRA_EMAIL for apps that read it there.
        final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // A context that is not an Activity, such as a service, can only start an activity in a
        // new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.error_no_email_app, Toast.LENGTH_LONG).show();
        }
    }
}
