/*
 * Persists a JsonSource task as an ActiveAndroid row in the BackgroundTasks table. The constructor
 * stores the runnable's canonical class name and its JSON in the two columns.
 */
package com.zalsavel.fuzel.services;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import unnamed.JsonSource;

@Table(name = "BackgroundTasks")
public class BackgroundTask extends Model {

    public static final String TABLE_NAME = "BackgroundTasks";
    public static final String RUNNABLE_NAME_COLUMN = "runnableName";
    public static final String EXTRA_COLUMN = "extra";

    @Column(name = RUNNABLE_NAME_COLUMN)
    String mRunnableName;
    @Column(name = EXTRA_COLUMN)
    public String mExtra;

    /**
     * Not a column, so a row loaded from the table has no runnable until setRunnable is called.
     */
    private JsonSource mRunnable;

    public JsonSource getRunnable() {
        return mRunnable;
    }

    public void setRunnable(JsonSource runnable) {
        this.mRunnable = runnable;
    }

    public BackgroundTask() {
    }

    public BackgroundTask(JsonSource runnable) {
        this.mRunnable = runnable;
        this.mRunnableName = mRunnable.getClass().getCanonicalName();
        this.mExtra = mRunnable.getJson();
    }
}
