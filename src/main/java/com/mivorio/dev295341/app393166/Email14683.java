/*
 * Reads an address, subject and body from string resources, passes them to EmailSender.send, then
 * records the send through Analytics as an action and as a usage.
 */
package com.mivorio.dev295341.app393166;

import android.content.Context;
import android.content.res.Resources;

public class Email14683 {

    public void runIntent(Context context) {
        // Only the resource lookups use the application context. EmailSender still gets the
        // caller's context.
        final Context aCtx = context.getApplicationContext();

        // Get resources
        final Resources res = aCtx.getResources();
        final String address = res.getString(R.string.Email14683_address);
        final String subject = res.getString(R.string.Email14683_subject);
        final String text = res.getString(R.string.Email14683_text);

        EmailSender.send(context, address, subject, text);

        // Only the address and subject go to the action log, not the body text.
        Analytics.logAction("Email", address, subject);

        Analytics.logUsage("Email");
    }
}
