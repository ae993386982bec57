/*
 * Abstract ContentProvider base holding a per-thread transaction-active flag.
 */
package com.renlavik.radioetnoromania;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> transactionActive = new ThreadLocal<Boolean>();
}
