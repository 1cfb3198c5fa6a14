package com.garrebex;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrebex.json.JsonMap;
import com.garrebex.todo.TaskState;

import java.text.DateFormat;
import java.util.Date;

/**
 * The tasks of one list level, the children of parentId, in the todo_row layout. The row at the
 * selected position is the one being edited, and while the editor is open it shows the editor's
 * text.
 */
public class TodoListAdapter extends BaseAdapter {
    /**
     * Shared by every adapter: a medium date with a short time.
     */
    static final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

    private final MainListActivity activity;
    private final int parentId;
    /**
     * -1 means no row is selected; setSelectedPosition redraws every row, so the old and the new
     * selection both update.
     */
    private int selectedPosition = -1;

    public TodoListAdapter(MainListActivity activity, int parentId) {
        this.activity = activity;
        this.parentId = parentId;
    }

    @Override
    public int getCount() {
        return TodoManager.getInstance().childCount(parentId);
    }

    @Override
    public JsonMap getItem(int position) {
        return TodoManager.getInstance().getTaskAt(position, parentId);
    }

    @Override
    public long getItemId(int position) {
        // The task's id column serves as the list's item id.
        return getItem(position).getInt("id");
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    public void clearSelection() {
        setSelectedPosition(-1);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(activity).inflate(R.layout.todo_row, parent, false);
        JsonMap item = getItem(position);
        boolean completed = item.getInt("state") == TaskState.COMPLETED;

        ((TextView) row.findViewById(R.id.row_summary)).setText(position == selectedPosition
                && activity.editorLayout.getVisibility() == View.VISIBLE ? activity.getSummaryText()
                : item.getString("summary"));
        row.findViewById(R.id.row_color).setBackgroundColor(AppUtils.getColor(activity, item.getInt("color")));

        // Alarms are stored in minutes; 0 means none.
        long alarm = item.optInt("alarm", 0) * 60000L;
        // The product is computed in long, so a large minute count cannot overflow int. Example:
        // an alarm of 30 gives 1800000 ms and shows the layout; 0 hides it, though the text below
        // is still formatted.
        row.findViewById(R.id.row_alarm_layout).setVisibility(alarm > 0 ? View.VISIBLE : View.GONE);
        ((TextView) row.findViewById(R.id.row_alarm_text)).setText(dateFormat.format(new Date(alarm)));

        TextView childCount = (TextView) row.findViewById(R.id.textChildCount);
        childCount.setText(String.valueOf(TodoManager.getInstance().countPendingChildren(item.getInt("id"))));
        // Taps on the count go to the activity's own click handler.
        childCount.setOnClickListener(activity);

        ImageView check = (ImageView) row.findViewById(R.id.row_check);
        check.setImageResource(completed ? android.R.drawable.checkbox_on_background
                : android.R.drawable.checkbox_off_background);
        // The listener captures this bind's position and is replaced on every getView, so a
        // recycled row toggles its current task.
        check.setOnClickListener(v -> {
            // Taps are dropped while the activity reports it is busy.
            if (!MainListActivity.isBusy()) {
                activity.onItemStateToggled(position);
            }
        });
        return row;
    }
}
