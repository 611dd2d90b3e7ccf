/*
 * Drives the page reader's block tool with touch events and checks what the tool's dialog saves.
 * Each test opens the reader at page 1 and finds the tool view that sits directly in the main
 * layout. A drag down, move and up on the tool opens the latest AlertDialog, pre-filled with the
 * page and the rectangle's corners. After the dialog's button is pressed, a fresh store query for
 * page 1, ayah 3 shows whether a block was saved.
 */
package com.belbezo.android.alqurancordoba.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.TestContent;
import com.belbezo.android.alqurancordoba.business.sql.impl.AyahBlockImpl;
import com.belbezo.android.alqurancordoba.manager.MurottalManagerImpl;
import com.fenvibex.android.graphics.animation.tools.DrawingRectangle;
import java.util.List;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** J11: the reader's block tool (menu "activate tool", DrawingRectangle, the blocking_tools dialog). */
@RunWith(RobolectricTestRunner.class)
public class BlockToolTest {
    private QuranCordobaViewPagerActivity reader;
    private DrawingRectangle tool;

    @BeforeClass
    public static void server() {
        TestContent.folder();
    }

    @Before
    public void open() {
        // The "page" extra of 1 is what the dialog later shows in its page field.
        reader = Robolectric.buildActivity(QuranCordobaViewPagerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), QuranCordobaViewPagerActivity.class).putExtra("page", 1)).setup().get();
        // the reader's own tool, beside the pager (each page holds an overlay of the same id)
        ViewGroup main = reader.findViewById(R.id.mainLayoutRelative);
        // Only direct children are searched, so a page overlay with the same id deeper in the tree
        // is not picked up.
        for (int i = 0; i < main.getChildCount(); i++) {
            if (main.getChildAt(i).getId() == R.id.drawingRectangle) {
                tool = (DrawingRectangle) main.getChildAt(i);
            }
        }
    }

    @Test
    public void aRectangleDrawnWithTheToolIsSavedAsTheAyahsBlock() {
        // The menu item toggles the tool: the first click shows it, and a second click hides it
        // again.
        shadowOf(reader).clickMenuItem(R.id.menu_item_activate_tool);
        assertEquals(View.VISIBLE, tool.getVisibility());
        AlertDialog dialog = drag(100, 200, 300, 260);
        // The dialog shows the drag's start point as left and top and its end point as right and
        // bottom, written as floats, e.g. 100 becomes "100.0".
        assertEquals("1", field(dialog, R.id.editTextPage));
        assertEquals("100.0", field(dialog, R.id.editTextLeft));
        assertEquals("200.0", field(dialog, R.id.editTextTop));
        assertEquals("300.0", field(dialog, R.id.editTextRight));
        assertEquals("260.0", field(dialog, R.id.editTextBottom));
        ((EditText) dialog.findViewById(R.id.editTextAyah)).setText("3");
        ((EditText) dialog.findViewById(R.id.editTextBlock)).setText("2");
        // The saving goes through the main looper, so it is idled before the store is queried.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        List<AyahBlockImpl> blocks = blocks();
        assertEquals(1, blocks.size());
        AyahBlockImpl block = blocks.get(0);
        assertEquals(2, (int) block.getBlock());
        assertEquals(100f, block.getLeft(), 0f);
        assertEquals(200f, block.getTop(), 0f);
        // The stored size comes from the corners: width 300 - 100 = 200 and height 260 - 200 = 60.
        assertEquals(200f, block.getWidth(), 0f);
        assertEquals(60f, block.getHeight(), 0f);
        // The block records the reader's viewport size too, so its rectangle can be scaled to
        // other screens.
        assertEquals(QuranCordobaViewPagerActivity.deviceWidth, block.getViewportWidth());
        assertEquals(QuranCordobaViewPagerActivity.deviceHeight, block.getViewportHeight());
    }

    @Test
    public void cancelOrEmptyFieldsStoreNothingAndTheToolOffOpensNoDialog() {
        // With the tool not yet activated, a drag opens no dialog, and getLatestAlertDialog gives
        // null.
        assertNull(drag(100, 200, 300, 260));

        shadowOf(reader).clickMenuItem(R.id.menu_item_activate_tool);
        // Save with the ayah and block fields left empty stores nothing and does not crash
        drag(100, 200, 300, 260).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(blocks().isEmpty());
        // A new drag opens a new dialog, which starts with its ayah and block fields empty again.
        AlertDialog dialog = drag(100, 200, 300, 260);
        ((EditText) dialog.findViewById(R.id.editTextAyah)).setText("3");
        ((EditText) dialog.findViewById(R.id.editTextBlock)).setText("1");
        // Cancel leaves the store empty even with both fields filled in.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(blocks().isEmpty());

        shadowOf(reader).clickMenuItem(R.id.menu_item_activate_tool);
        assertEquals(View.GONE, tool.getVisibility());
    }

    private AlertDialog drag(float x1, float y1, float x2, float y2) {
        // All three events share one down time; the later ones are 50 ms apart, so they form one
        // gesture.
        long t = SystemClock.uptimeMillis();
        tool.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        tool.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x2, y2, 0));
        tool.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x2, y2, 0));
        // Idling lets the dialog that the ACTION_UP posts be shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** What the reader's player finds for page 1, ayah 3. */
    private List<AyahBlockImpl> blocks() {
        // A new store is opened for each query and closed right after, so each query sees what is
        // saved at that point.
        MurottalManagerImpl store = new MurottalManagerImpl(reader);
        List<AyahBlockImpl> blocks = store.findBlockByPageSurahAyah(1, null, 3);
        store.close();
        return blocks;
    }

    private static String field(AlertDialog dialog, int id) {
        return ((EditText) dialog.findViewById(id)).getText().toString();
    }
}
