package com.milador.musicplayalong.course;

import static org.junit.Assert.assertNotNull;

import android.support.v4.app.FragmentTabHost;

import com.milador.musicplayalong.AccountTestBase;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.home.GartetorHomeActivity;
import com.milador.musicplayalong.sign.LoginActivity;

import org.junit.Test;

/** Job 7: courses: the library's course opens its grades, a grade opens its books. */
public class MyGradeCourseActivityTest extends AccountTestBase {

    @Test
    public void courseOpensItsGradesAndAGradeItsBooks() {
        LoginActivity login = signIn("amy@example.com", "amy-pass-1");
        GartetorHomeActivity home = next(login, GartetorHomeActivity.class);
        ((FragmentTabHost) home.findViewById(android.R.id.tabhost)).setCurrentTab(GartetorHomeActivity.INDEX_MY_PRODUCTS);
        waitFor(() -> findText(home, "Piano for beginners") != null);

        tapText(home, "Piano for beginners");
        MyGradeCourseActivity course = next(home, MyGradeCourseActivity.class);
        waitFor(() -> findText(course, "Grade 1") != null);
        assertNotNull(findText(course, "Ms. Lin"));

        tapText(course, "Grade 1");
        MyBookActivity books = next(course, MyBookActivity.class);
        waitFor(() -> findText(books, "Lesson 1") != null);
        assertNotNull(findText(books, "Lesson 2"));
    }
}
