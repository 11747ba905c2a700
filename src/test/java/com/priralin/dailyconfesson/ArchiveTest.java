/*
 * Checks the archive screens against the pictures AppTestBase places on the server, dated in June
 * 2025, December 2026 and January and February 2027, with the app's clock at 2026-12-17.
 * ArchiveActivity is reached from MainActivity's archive button and shows one year's months per
 * page; a month opens ArchiveGridActivity, and a picture there opens ImagePagerActivity.
 * Robolectric only records started activities, so each test takes the recorded intent and builds
 * the next screen from it by hand.
 */
package com.priralin.dailyconfesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.priralin.dailyconfesson.model.BlessingPicture;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class ArchiveTest extends AppTestBase {

    /** Opens the archive screen the way the archive button on MainActivity does, loaded. */
    private static ArchiveActivity openArchive() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.archive_btn).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ArchiveActivity.class.getName(), intent.getComponent().getClassName());
        // The recorded intent is launched by hand, then the test waits until the months from the
        // server have filled the grid.
        ArchiveActivity archive = Robolectric.buildActivity(ArchiveActivity.class, intent).setup().get();
        GridView grid = archive.findViewById(R.id.archives_grid);
        waitUntil(() -> grid.getAdapter() != null);
        // Emptying the archive's record of started activities lets later checks see only the
        // starts caused by the test's own clicks.
        while (shadowOf(archive).getNextStartedActivity() != null) {
            // drops the reminder permission screen Main opens on start
        }
        return archive;
    }

    /** The month names the archive grid shows. */
    private static List<String> months(ArchiveActivity archive) {
        GridView grid = archive.findViewById(R.id.archives_grid);
        ListAdapter adapter = grid.getAdapter();
        List<String> months = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each grid cell is a TextView holding a month name, so the text is read back from a
            // fresh view for every position.
            months.add(((TextView) adapter.getView(i, null, grid)).getText().toString());
        }
        return months;
    }

    private static void clickMonth(ArchiveActivity archive, String month) {
        GridView grid = archive.findViewById(R.id.archives_grid);
        // indexOf gives -1 for a month that is not on the current page, so callers only pass
        // months shown there.
        int position = months(archive).indexOf(month);
        // Passing the position as both position and id runs the grid's item listener as a tap
        // would.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    private static int visibility(ArchiveActivity archive, int id) {
        return archive.findViewById(id).getVisibility();
    }

    /** The newest year's months first, next / prev between the years, arrows at the ends. */
    @Test
    public void archiveShowsMonthsOfEachYearNewestYearFirst() {
        ArchiveActivity archive = openArchive();

        // The newest year, 2027, comes first with its months in calendar order, and prev is hidden
        // because no newer year exists.
        assertEquals(Arrays.asList("January", "February"), months(archive));
        assertEquals(View.VISIBLE, visibility(archive, R.id.archive_navigation_container));
        assertEquals(View.GONE, visibility(archive, R.id.prev_archive_btn));

        // Next moves to older years: 2026 holds only December and 2025 only June, where next hides
        // and a further click changes nothing.
        archive.findViewById(R.id.next_archive_btn).performClick();
        assertEquals(Arrays.asList("December"), months(archive));
        archive.findViewById(R.id.next_archive_btn).performClick();
        assertEquals(Arrays.asList("June"), months(archive));
        assertEquals(View.GONE, visibility(archive, R.id.next_archive_btn));
        archive.findViewById(R.id.next_archive_btn).performClick();
        assertEquals(Arrays.asList("June"), months(archive));

        // Prev from 2025 returns to 2026, the middle year, where both arrows are visible.
        archive.findViewById(R.id.prev_archive_btn).performClick();
        assertEquals(Arrays.asList("December"), months(archive));
        assertEquals(View.VISIBLE, visibility(archive, R.id.next_archive_btn));
        assertEquals(View.VISIBLE, visibility(archive, R.id.prev_archive_btn));
    }

    /** An open month lists its pictures newest first, and a picture opens the pager at it. */
    @Test
    public void openMonthShowsItsPicturesNewestFirstAndOpensThePager() throws Exception {
        ArchiveActivity archive = openArchive();
        archive.findViewById(R.id.next_archive_btn).performClick();

        // December is on the 2026 page, reached by the one next click above.
        clickMonth(archive, "December");

        Intent monthIntent = shadowOf(archive).getNextStartedActivity();
        assertEquals(ArchiveGridActivity.class.getName(), monthIntent.getComponent().getClassName());
        ArchiveGridActivity month = Robolectric.buildActivity(ArchiveGridActivity.class, monthIntent).setup().get();
        // The month screen's header joins the month name and the year.
        assertEquals("December 2026", ((TextView) month.findViewById(R.id.archive_grid_year_tv)).getText().toString());
        GridView grid = month.findViewById(R.id.archive_images_grid);
        List<String> dates = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            dates.add(((BlessingPicture) grid.getAdapter().getItem(i)).getShowDate());
        }
        // The four December pictures are ordered newest first: the 31st, 17th, 16th, then the 1st.
        assertEquals(Arrays.asList("2026-12-31", TODAY, "2026-12-16", "2026-12-01"), dates);

        // Position 2 in that order is 2026-12-16, so the pager must open on that picture.
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);

        Intent pagerIntent = shadowOf(month).getNextStartedActivity();
        assertEquals(ImagePagerActivity.class.getName(), pagerIntent.getComponent().getClassName());
        ImagePagerActivity pager = Robolectric.buildActivity(ImagePagerActivity.class, pagerIntent).setup().get();
        ViewPager images = pager.findViewById(R.id.images_pager);
        // The pager's picture list is read by reflection and indexed with the ViewPager's current
        // item.
        ArrayList<BlessingPicture> shown = field(pager, "mBlessingPics");
        assertEquals("2026-12-16", shown.get(images.getCurrentItem()).getShowDate());
    }

    /** A month after the current one only toasts; it opens once the clock reaches it. */
    @Test
    public void lockedMonthOnlyToastsUntilItsTimeComes() {
        ArchiveActivity archive = openArchive();

        // With the clock at 2026-12-17, January 2027 lies ahead, so the click only toasts the
        // locked message followed by the month name and starts nothing.
        clickMonth(archive, "January");
        assertEquals(archive.getString(R.string.text_you_cant_see_this_archive) + " January",
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(archive).getNextStartedActivity());

        // Moving the clock to 2027-01-05 unlocks January while February stays locked; the already
        // open screen judges each click by the clock at that moment.
        setClock(2027, Calendar.JANUARY, 5);
        clickMonth(archive, "February");
        assertNull(shadowOf(archive).getNextStartedActivity());
        clickMonth(archive, "January");
        Intent intent = shadowOf(archive).getNextStartedActivity();
        // The month and year reach the grid screen as string extras.
        assertEquals("January", intent.getStringExtra("archive_month_extra"));
        assertEquals("2027", intent.getStringExtra("archive_year_extra"));
    }

    /** Refresh reloads the year being viewed, and the way back to newer years stays. */
    @Test
    public void refreshKeepsTheYearBeingViewed() {
        ArchiveActivity archive = openArchive();
        // Two next clicks reach 2025, the oldest year.
        archive.findViewById(R.id.next_archive_btn).performClick();
        archive.findViewById(R.id.next_archive_btn).performClick();
        // The current adapter is kept so the wait below can tell when refresh has installed a new
        // one.
        Object before = ((GridView) archive.findViewById(R.id.archives_grid)).getAdapter();

        archive.findViewById(R.id.refresh_archives).performClick();

        waitUntil(() -> ((GridView) archive.findViewById(R.id.archives_grid)).getAdapter() != before);
        assertEquals(Arrays.asList("June"), months(archive));
        // After refresh the page is still 2025, and prev still leads back to December 2026.
        assertEquals(View.VISIBLE, visibility(archive, R.id.prev_archive_btn));
        archive.findViewById(R.id.prev_archive_btn).performClick();
        assertEquals(Arrays.asList("December"), months(archive));
    }

    /** A refresh that ends while the screen is paused closes its wait dialog on return. */
    @Test
    public void refreshEndingWhilePausedClosesItsDialogOnReturn() {
        // Here the archive is built directly, without going through MainActivity.
        ActivityController<ArchiveActivity> controller = Robolectric.buildActivity(ArchiveActivity.class).setup();
        ArchiveActivity archive = controller.get();
        GridView grid = archive.findViewById(R.id.archives_grid);
        waitUntil(() -> grid.getAdapter() != null);
        Object before = grid.getAdapter();

        archive.findViewById(R.id.refresh_archives).performClick();
        // The latest dialog right after the click is the refresh's wait dialog.
        Dialog wait = ShadowDialog.getLatestDialog();
        // Pausing before the reply arrives makes the reply land while paused: the grid is replaced
        // but the dialog stays open.
        controller.pause();
        waitUntil(() -> grid.getAdapter() != before);
        assertTrue(wait.isShowing());

        controller.resume();
        // Resuming dismisses the dialog that was left open during the pause.
        assertFalse(wait.isShowing());
    }
}
