package com.garrebex.todo;

import java.util.Comparator;

final class PriorityOrderComparator implements Comparator  {
    private PriorityOrderComparator() { }

    private static final PriorityOrderComparator INSTANCE = new PriorityOrderComparator();

    public static Comparator getInstance() { return INSTANCE; }

    @Override
    public int compare(Object o1, Object o2) {
        return TodoSyncManager.compareByPriorityOrder(o1, o2);
    }

}
