/*
 * Launches DawnActivity through its whole startup, drains the main looper, and prints the title
 * plus an indented tree of the content view with each view's shown state.
 */
package com.evrevel.dawn;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches DawnActivity (create, start, resume, visible) under Robolectric and prints
 * what its screen holds. The engine stand-in writes its lines to stderr.
 * Run: mvn -q test -Dtest=DawnStart
 */
@RunWith(RobolectricTestRunner.class)
public class DawnStart {
    @Test
    public void start() {
        DawnActivity activity = Robolectric.buildActivity(DawnActivity.class).setup().get();
        // Runs the Runnables posted during setup, so the printed tree includes what they change.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("DawnActivity started: " + activity.getTitle());
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
    }

    private static void print(View view, String indent) {
        // A view with no id (NO_ID, -1) gets an empty name, so the resource lookup is only made
        // for real ids.
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        System.out.println(indent + view.getClass().getSimpleName() + " " + name
                + (view.getVisibility() != View.VISIBLE ? " hidden" : view.getAlpha() == 0 ? " transparent" : " visible"));
        // AdapterView children are not walked, since their rows come from an adapter.
        if (view instanceof ViewGroup && !(view instanceof android.widget.AdapterView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
