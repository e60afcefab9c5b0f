/*
 * Drives a SignPanel under Robolectric and checks its dialog: labels, sizes, redo counting,
 * timeout, cancel, forced close, orientation and skin fallback. Helpers find views in the latest
 * dialog by resource name, inject touch strokes and advance the main looper's clock so timers
 * fire; every callback outcome lands in results.
 */
package com.sytadex.signpanel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignPanelTest {
    /**
     * SignatureTest also uses this through its static import.
     */
    static final Application app = RuntimeEnvironment.getApplication();

    /** Each callback as "code,compressedData,signatureData". */
    final List<String> results = new ArrayList<>();
    /**
     * Concatenation turns null data into the text null, so a cancel reads 2,null,null.
     */
    final SignPanel.SignPanelCallback callback = (code, data, picture) -> results.add(code + "," + data + "," + picture);
    final SignPanel panel = new SignPanel(app);

    /**
     * Runs work already posted, then advances the clock by millis, running tasks that fall due.
     */
    static void idle(long millis) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idle();
        looper.idleFor(Duration.ofMillis(millis));
    }

    static SignPanelDialog latest() {
        return (SignPanelDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Looks up by id name through ResUtil, always in the most recently shown dialog.
     */
    static View view(String id) {
        return latest().findViewById(ResUtil.getId(app, "id", id));
    }

    static String text(String id) {
        return ((TextView) view(id)).getText().toString();
    }

    static void stroke(int x0, int y0, int x1, int y1) {
        View area = view("signPanelView");
        // All events share one timestamp, and the move goes to the integer midpoint, which is (60,
        // 30) for stroke(20, 20, 100, 40).
        long t = SystemClock.uptimeMillis();
        area.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    static int points() {
        // Tests treat 0 as an empty area.
        return ((SignPanelView) view("signPanelView")).getPointIndex();
    }

    SignPanelDialog open(int timeout, int redoTimes) {
        // idle(0) lets work posted by showing run before latest() reads the dialog.
        panel.showSignPanel(timeout, "12345678", redoTimes, true, callback);
        idle(0);
        return latest();
    }

    @Test
    public void opensOnePanelWithTitleCountdownCodeAreaAndButtons() {
        SignPanelDialog dialog = open(30, 2);
        assertTrue(dialog.isShowing());
        assertEquals("Please sign", text("signPanel_title"));
        assertEquals("Time left: 30", text("signPanel_timeRemain"));
        assertEquals("12345678", text("signPanel_transCode"));
        View area = view("signPanelView");
        assertEquals(240, area.getWidth());
        assertEquals(80, area.getHeight());
        assertEquals("Cancel", text("signPanel_btnCancel"));
        assertEquals("Redo(2)", text("signPanel_btnRedo"));
        assertEquals("OK", text("signPanel_btnOK"));

        // A second show while one is open must keep the same dialog and the first code.
        panel.showSignPanel(30, "other", 2, true, callback);
        idle(0);
        assertSame(dialog, latest());
        assertEquals("12345678", text("signPanel_transCode"));
    }

    /**
     * At the default density 200dp is 200 pixels, narrower than the 240-pixel signing area, so
     * opening must throw.
     */
    @Test(expected = RuntimeException.class)
    @Config(qualifiers = "w200dp-h200dp")
    public void refusesAScreenUnder240Px() {
        open(30, 2);
    }

    @Test
    public void skinFallsBackToOwnResources() {
        // A system skin, a null skin and an uninstalled package must all show the library's own
        // title, title color and button background.
        for (String skin : new String[] {SignPanel.SKIN_SYSTEM, null, "com.example.missing"}) {
            panel.showSignPanelWithSkin(30, "1", SignPanel.ROTATION_AUTO, 2, true, callback, skin);
            idle(0);
            assertEquals("Please sign", text("signPanel_title"));
            assertEquals(app.getColor(ResUtil.getId(app, "color", "signpanel_title_text_color")),
                    ((TextView) view("signPanel_title")).getCurrentTextColor());
            assertNotNull(view("signPanel_btnOK").getBackground());
            // Closing between rounds matters, since showing while a dialog is open keeps the old
            // one.
            latest().dismiss();
            idle(100);
        }

        // A merely installed package must still yield the title, a background and a stateful redo
        // color list.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.skin";
        shadowOf(app.getPackageManager()).installPackage(installed);
        Skin skin = new Skin(app, "com.example.skin");
        assertEquals("Please sign", skin.getString("signpanel_title"));
        assertNotNull(skin.getDrawable("signpanel_bg"));
        assertTrue(skin.getColorStateList("signpanel_color_redo").isStateful());
    }

    @Test
    public void redoClearsAndCountsDownToDisabled() {
        open(30, 2);
        stroke(20, 20, 100, 40);
        assertTrue(points() > 0);
        // 5500 ms spans five whole seconds, so 30 - 5 = 25.
        idle(5500);
        assertEquals("Time left: 25", text("signPanel_timeRemain"));

        // Redo clears strokes, spends one of two redos and restarts the countdown.
        view("signPanel_btnRedo").performClick();
        assertEquals(0, points());
        assertEquals("Redo(1)", text("signPanel_btnRedo"));
        assertEquals("Time left: 30", text("signPanel_timeRemain"));

        stroke(20, 20, 100, 40);
        // The Delete key acts as redo too, using up the last one and disabling the button.
        latest().onKeyUp(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        assertEquals(0, points());
        assertEquals("Redo(0)", text("signPanel_btnRedo"));
        assertFalse(view("signPanel_btnRedo").isEnabled());
    }

    @Test
    public void redoAtZeroIsDisabledAndNegativeIsUnlimited() {
        open(30, 0);
        assertEquals("Redo(0)", text("signPanel_btnRedo"));
        assertFalse(view("signPanel_btnRedo").isEnabled());
        latest().dismiss();
        idle(100);

        // A negative count means no limit: the label drops the number and the button stays
        // enabled.
        open(30, -1);
        for (int i = 0; i < 3; i++) {
            stroke(20, 20, 100, 40);
            view("signPanel_btnRedo").performClick();
            assertEquals(0, points());
        }
        assertEquals("Redo", text("signPanel_btnRedo"));
        assertTrue(view("signPanel_btnRedo").isEnabled());
    }

    @Test
    public void cancelReportsTwoAndCloses() {
        SignPanelDialog dialog = open(30, 2);
        // Cancel reports code 2 with no data or picture, and the idle lets the dismissal finish.
        view("signPanel_btnCancel").performClick();
        idle(100);
        assertEquals(List.of("2,null,null"), results);
        assertFalse(dialog.isShowing());

        dialog = open(30, 2);
        // The Back key must act exactly like Cancel.
        dialog.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(100);
        assertEquals(List.of("2,null,null", "2,null,null"), results);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void timeoutCountsDownAndReportsOne() {
        SignPanelDialog dialog = open(30, 2);
        // The further 30 seconds pass the deadline, which reports code 1 and closes.
        idle(1000);
        assertEquals("Time left: 29", text("signPanel_timeRemain"));
        idle(30000);
        assertEquals(List.of("1,null,null"), results);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void noTimeoutHidesTheLabelAndStartsNoTimer() {
        // Timeout 0 hides the countdown, and ten simulated minutes bring no close or callback.
        SignPanelDialog dialog = open(0, 2);
        assertEquals(View.GONE, view("signPanel_timeRemain").getVisibility());
        idle(600000);
        assertTrue(dialog.isShowing());
        assertTrue(results.isEmpty());
    }

    @Test
    public void forceCloseWaitsASecond() {
        SignPanelDialog dialog = open(30, 2);
        // A forced dismiss is still open at 900 ms, closed by 1200 ms, and reports nothing; a
        // forced cancel waits the same and reports code 2.
        panel.dismissSignPanelByForce();
        idle(900);
        assertTrue(dialog.isShowing());
        idle(300);
        assertFalse(dialog.isShowing());
        assertTrue(results.isEmpty());

        dialog = open(30, 2);
        panel.cancelSignPanelByForce();
        idle(1300);
        assertFalse(dialog.isShowing());
        assertEquals(List.of("2,null,null"), results);
    }

    @Test
    public void rotationIsSetWhileShowingAndRestored() {
        // Landscape applies to the dialog window while it is shown; after dismiss the attribute
        // must read portrait.
        panel.showSignPanel(30, "1", SignPanel.ROTATION_LANDSCAPE, 2, true, callback);
        idle(0);
        SignPanelDialog dialog = latest();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, dialog.getWindow().getAttributes().screenOrientation);
        dialog.dismiss();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, dialog.getWindow().getAttributes().screenOrientation);
    }

    @Test
    public void disabledHandwritingTakesNoStrokes() {
        open(30, 2);
        ((SignPanelView) view("signPanelView")).setHandwriteEnable(false);
        stroke(20, 20, 100, 40);
        assertEquals(0, points());
    }
}
