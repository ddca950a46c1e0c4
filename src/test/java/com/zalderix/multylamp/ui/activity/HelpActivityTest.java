/*
 * Checks that the help screen's expandable list holds six questions in a fixed order. Clicking
 * each question must expand it to a single child holding the matching answer. text() reads the
 * name view, which both question and answer rows use.
 */
package com.zalderix.multylamp.ui.activity;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.zalderix.multylamp.AppTestSupport;
import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Before
    public void setUp() {
        AppTestSupport.reset();
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.name)).getText().toString();
    }

    @Test
    public void eachOfTheSixQuestionsOpensToItsAnswer() {
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.expandableListView);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Parallel arrays: index i pairs a question with its answer, in the order the adapter's
        // groups must follow.
        int[] questions = {R.string.HowToConnect, R.string.ConnectDeviceFailed, R.string.HowToResetDevice,
                R.string.HowToRenameDevice, R.string.HowToMoveDeviceToAnotherRoom, R.string.WhichPhoneCanUseThisAPP};
        int[] answers = {R.string.HowToConnectResponse, R.string.ConnectDeviceFailedResponse,
                R.string.HowToResetDeviceResponse, R.string.HowToRenameDeviceResponse,
                R.string.HowToMoveDeviceToAnotherRoomResponse, R.string.WhichPhoneCanUseThisAPPResponse};

        assertEquals(6, adapter.getGroupCount());
        for (int i = 0; i < 6; i++) {
            // Each group view is built fresh, with no recycled view.
            View question = adapter.getGroupView(i, false, null, list);
            assertEquals(activity.getString(questions[i]), text(question));
            // The flat position is computed rather than taken as i, because earlier groups stay
            // expanded and each adds a child position above this group.
            int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(i));
            list.performItemClick(question, position, adapter.getGroupId(i));
            assertTrue(list.isGroupExpanded(i));
            // Each question must have exactly one child, the answer row.
            assertEquals(1, adapter.getChildrenCount(i));
            assertEquals(activity.getString(answers[i]), text(adapter.getChildView(i, 0, true, null, list)));
        }
    }
}
