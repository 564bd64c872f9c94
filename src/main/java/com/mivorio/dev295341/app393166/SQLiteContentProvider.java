package com.mivorio.dev295341.app393166;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    /**
     * Held per thread, so each calling thread tracks its own transaction state.
     */
    private final ThreadLocal<Boolean> transactionActive = new ThreadLocal<Boolean>();

}
