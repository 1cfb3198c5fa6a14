package com.garrebex.ui;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrebex.R;
import com.garrebex.json.JsonMap;
import com.garrebex.todo.TaskState;
import com.garrebex.todo.TodoSyncManager;
import com.garrebex.util.AppSettings;

import java.text.DateFormat;
import java.util.Date;

/**
 * The tasks of one list level, the children of parentId. The row at the selected position is the
 * one being edited, and while the editor is open it shows the editor's text.
 */
public class TodoListAdapter extends BaseAdapter {
    /**
     * Shared by every row: medium date and short time in the default locale.
     */
    static final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

    private final MainListActivity activity;
    private final int parentId;
    /**
     * -1 means no row is being edited, since no position ever equals it.
     */
    private int selectedPosition = -1;

    public TodoListAdapter(MainListActivity activity, int parentId) {
        this.activity = activity;
        this.parentId = parentId;
    }

    @Override
    public int getCount() {
        return TodoSyncManager.getInstance().countChildren(parentId);
    }

    @Override
    public JsonMap getItem(int position) {
        // Position is relative to this parent's children; getItemId and getView both go through
        // here, so each row does a fresh lookup.
        return TodoSyncManager.getInstance().getChildAt(position, parentId);
    }

    @Override
    public long getItemId(int position) {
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
        TodoRowLayout row = (TodoRowLayout) (convertView instanceof TodoRowLayout ? convertView
                : LayoutInflater.from(activity).inflate(R.layout.todo_row, parent, false));
        JsonMap item = getItem(position);
        boolean completed = item.getInt("state") == TaskState.COMPLETED;
        row.setEditing(position == selectedPosition);
        row.setCompleted(completed);
        // Every flag is reset on each bind, because a recycled row may still carry another task's
        // editing, completed or hover state.
        row.setMoveHovered(false);

        ((TextView) row.findViewById(R.id.row_summary)).setText(row.isEditing()
                && activity.editorLayout.getVisibility() == View.VISIBLE ? activity.getEditorText()
                : item.getString("summary"));
        row.findViewById(R.id.row_color).setBackgroundColor(AppSettings.getColor(activity, item.getInt("color")));

        // Alarms are stored in minutes; a future one is red, a past one grey.
        long alarm = item.optInt("alarm", 0) * 60000L;
        // Example: a stored alarm of 30 becomes 1,800,000 ms; 0 or a missing alarm hides the whole
        // alarm block.
        row.findViewById(R.id.row_alarm_layout).setVisibility(alarm > 0 ? View.VISIBLE : View.GONE);
        boolean future = alarm > System.currentTimeMillis();
        ((ImageView) row.findViewById(R.id.row_alarm_icon)).setImageResource(future ? R.drawable.alarm_red : R.drawable.alarm_grey);
        TextView alarmText = (TextView) row.findViewById(R.id.row_alarm_text);
        alarmText.setText(dateFormat.format(new Date(alarm)));
        alarmText.setTextColor(future ? Color.RED : Color.GRAY);

        TextView childCount = (TextView) row.findViewById(R.id.textChildCount);
        // Counts only active children of this task, looked up on each bind.
        childCount.setText(String.valueOf(TodoSyncManager.getInstance().countActiveChildren(item.getInt("id"))));
        // The activity itself handles child-count taps, so it must implement View.OnClickListener.
        childCount.setOnClickListener(activity);

        ImageView check = (ImageView) row.findViewById(R.id.row_check);
        check.setImageResource(completed ? android.R.drawable.checkbox_on_background
                : android.R.drawable.checkbox_off_background);
        // The lambda captures this bind's position; a tap while MainListActivity is busy is
        // dropped.
        check.setOnClickListener(v -> {
            if (!MainListActivity.isBusy()) {
                activity.onItemCompleted(position);
            }
        });
        return row;
    }
}
