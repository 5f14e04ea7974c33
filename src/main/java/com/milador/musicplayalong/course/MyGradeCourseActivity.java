/*
 * Lists the grades of one course series, read from the "course_data" intent extra, and opens
 * MyBookActivity for the tapped grade with that grade and the series name as extras. A
 * HomeActionReceiver, registered at the end of onCreate and released in onDestroy, closes the
 * screen when a home action arrives. onResume and onPause report the screen to MobclickAgent.
 */
package com.milador.musicplayalong.course;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.milador.lib.ui.MiladorStackFragmentActivity;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.entity3.Course;
import com.milador.musicplayalong.common.appmodel.entity3.Grade;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.home.GartetorHomeActivity;
import com.milador.musicplayalong.home.HomeActionReceiver;
import com.umeng.analytics.MobclickAgent;

public class MyGradeCourseActivity extends MiladorStackFragmentActivity {

    private Course mCourse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The course is read before super.onCreate, so it is already set while the base class
        // creates. It is dereferenced for the title and the grade list, so the extra must be
        // present.
        mCourse = getIntent().getParcelableExtra("course_data");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_course_list);
        ActionBarHelper.getGartetorActionBarSingleLineTitle(this, activityHelper, mCourse.getSeriesName(), true, null);
        RecyclerView mListView = (RecyclerView) findViewById(R.id.list_view);
        mListView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        ((DividerItemDecoration) itemDecoration).setDrawable(getResources().getDrawable(R.drawable.horizontal_divider_div1_1dp));
        mListView.addItemDecoration(itemDecoration);
        SimpleGradeCourseListAdapter mAdapter = new SimpleGradeCourseListAdapter(mCourse.getGrades());
        mAdapter.setOnItemClickListener(new SimpleGradeCourseListAdapter.OnItemClickListener() {
            @Override
            public void onClick(Grade grade) {
                Intent mIntent = new Intent();
                mIntent.setClass(MyGradeCourseActivity.this, MyBookActivity.class);
                // These keys equal the Extra constants below. MyBookActivity reads "grade_data"
                // from this intent to build its title and book list.
                mIntent.putExtra("grade_data", grade);
                mIntent.putExtra("course_name", mCourse.getSeriesName());
                startActivity(mIntent);
            }
        });
        mListView.setAdapter(mAdapter);
        // The receiver is a field initializer, so it exists before onCreate runs. The isRegistered
        // check avoids registering it twice.
        if (!homeActionReceiver.isRegistered()) {
            homeActionReceiver.registerTo(this);
        }
    }

    private HomeActionReceiver homeActionReceiver = new HomeActionReceiver(this) {
        @Override
        protected void onAction(Context context, Intent intent) {
            // Home actions finish this screen unless the receiver's activity is a
            // GartetorHomeActivity.
            if (!((activity instanceof GartetorHomeActivity))) {
                activity.finish();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered before super.onDestroy runs, so it is released while the
        // activity is still intact.
        if (homeActionReceiver.isRegistered()) {
            homeActionReceiver.unregisterFrom();
        }
        super.onDestroy();
    }

    /**
     * Names for the two extras put on the MyBookActivity intent. The code above uses the literal
     * strings, which equal these values.
     */
    public class Extra {
        public static final String GRADE_DATA = "grade_data";
        public static final String COURSE_NAME = "course_name";
    }


}
