/*
 * Binds a list of grades to rows showing the grade name, the author and a 1-based index, and
 * passes a tapped row's grade to a single listener. The list given to the constructor is kept as
 * is and read on every bind and count. The click handler calls the listener without a null check,
 * so setOnItemClickListener needs to be called before any row can be tapped.
 */
package com.milador.musicplayalong.course;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.entity3.Grade;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

public class SimpleGradeCourseListAdapter extends RecyclerView.Adapter<SimpleGradeCourseListAdapter.MyViewHolder> {
    /**
     * The constructor overwrites this empty list with the caller's list, so the adapter reads that
     * list directly and any later change to it shows up on the next bind or count.
     */
    private List<Grade> mGradeList = new ArrayList<>();
    private SimpleGradeCourseListAdapter.OnItemClickListener mOnItemClickListener;

    public SimpleGradeCourseListAdapter(List<Grade> mGradeList) {
        this.mGradeList = mGradeList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grade_course_list, parent, false);
        return new MyViewHolder(mView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final Grade grade = mGradeList.get(position);
        holder.itemAuthor.setText(grade.getAuthor());
        holder.itemGradeName.setText(grade.getGradeName());
        // The index is 1-based, so position 0 shows "1".
        holder.itemIndex.setText(String.valueOf(position + 1));
        // Each bind sets a new click listener that captures this position's grade, so a recycled
        // row reports the grade it shows now.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                // Reports the click to the GrowingIO agent before passing the grade on.
                VdsAgent.onClick(this, v);
                mOnItemClickListener.onClick(grade);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mGradeList.size();
    }

    public void setOnItemClickListener(SimpleGradeCourseListAdapter.OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onClick(Grade grade);

    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        TextView itemGradeName, itemAuthor, itemIndex;

        public MyViewHolder(View itemView) {
            super(itemView);
            itemGradeName = (TextView) itemView.findViewById(R.id.item_grade_course_title);
            itemAuthor = (TextView) itemView.findViewById(R.id.item_grade_course_author);
            itemIndex = (TextView) itemView.findViewById(R.id.item_grade_index);

        }
    }
}
