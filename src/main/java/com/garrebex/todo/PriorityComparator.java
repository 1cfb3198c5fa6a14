package com.garrebex.todo;

import java.util.Comparator;

final class PriorityComparator implements Comparator {

    private PriorityComparator() { }

    private static final PriorityComparator INSTANCE = new PriorityComparator();

    public static Comparator getInstance() { return INSTANCE; }

    @Override
    public int compare(Object o1, Object o2) {
        return TodoSyncManager.compareByPriority(o1, o2);
    }
}
