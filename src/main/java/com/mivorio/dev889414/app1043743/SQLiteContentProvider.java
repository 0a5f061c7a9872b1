/*
 * Abstract ContentProvider base that keeps a per-thread Boolean transaction flag.
 */
package com.mivorio.dev889414.app1043743;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();

}
