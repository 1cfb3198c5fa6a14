package com.garrebex.todo;

/**
 * Values of a task's "state" column, as stored and sent to the server. The table's default 0 is
 * open, and lower values sort first, so open tasks come before completed ones. OPEN and ACTIVE are
 * one state under two names.
 */
public final class TaskState {
    public static final int OPEN = 0;
    public static final int ACTIVE = OPEN;
    public static final int COMPLETED = 1;
    public static final int DELETED = 2;

    private TaskState() { }
}
