/*
 * Robolectric tests that drive BashActivity and check its results. Before each test, a fresh
 * temporary folder is registered as a mounted SD card and the activity is set up. Helpers read
 * each item's pass state from the grid adapter and its color from the cell background. They also
 * tap cells, click buttons, scroll, and read files under BATCH on the card. The tests cover the
 * start screen, taps and long presses, reset all, the installer and delete intents, and the total
 * and result.log files that saving writes.
 */
package com.meltelin.bash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStorageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BashActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File sd;
	private BashActivity activity;
	private GridView grid;

	@Before
	public void startOnDeviceWithSdCard() throws Exception
	{
		// The card is registered before setupActivity runs the activity. The no-card test clears
		// the volume list and sets up a second activity instead.
		sd = BashStart.addSdCard(tmp.newFolder("sdcard"), Environment.MEDIA_MOUNTED);
		activity = Robolectric.setupActivity(BashActivity.class);
		grid = activity.findViewById(R.id.grid_view);
	}

	private BashActivity.BashInfo item(int i)
	{
		// Reads from the adapter, so it works for items scrolled off screen; the reset-all test
		// relies on this for all eleven.
		return (BashActivity.BashInfo) grid.getItemAtPosition(i);
	}

	private View cell(int i)
	{
		// getChildAt counts only the visible children. For example, with first visible position 4,
		// item 10 is child 6. An off-screen item gives null, so tests scroll before using a cell.
		return grid.getChildAt(i - grid.getFirstVisiblePosition());
	}

	private void assertItem(int i, int pass, int color)
	{
		assertEquals(pass, item(i).pass);
		// getCurrent picks the selector's drawable for the cell's present state. Its fill color
		// must be the expected color resource.
		GradientDrawable shape = (GradientDrawable) cell(i).getBackground().getCurrent();
		assertEquals(activity.getColor(color), shape.getColor().getDefaultColor());
	}

	private void tap(int i)
	{
		// Position and id are both passed as i.
		grid.performItemClick(cell(i), i, i);
	}

	private void click(int id)
	{
		activity.findViewById(id).performClick();
	}

	private void scrollTo(int i)
	{
		grid.setSelection(i);
		// Idling lets the layout that follows setSelection run before cells are read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ShadowStorageManager storage()
	{
		return shadowOf(activity.getSystemService(StorageManager.class));
	}

	private String read(String name) throws Exception
	{
		return new String(Files.readAllBytes(new File(sd, "BATCH/" + name).toPath()), "UTF-8");
	}

	@Test
	public void startShowsElevenUntestedItemsWithTheirIcons()
	{
		String[] titles = activity.getResources().getStringArray(R.array.test_item_title);
		String[] icons = activity.getResources().getStringArray(R.array.test_item_icon_id);
		// On the default screen all eleven items fit, so the child count equals the item count.
		assertEquals(11, grid.getChildCount());
		for(int i=0;i<11;i++)
		{
			TextView cell = (TextView) grid.getChildAt(i);
			assertEquals(titles[i], cell.getText().toString());
			// The icon is the top compound drawable, index 1, resolved by name from the icon
			// array.
			assertEquals(activity.getResources().getIdentifier(icons[i], "drawable", "com.meltelin.bash"),
					shadowOf(cell.getCompoundDrawables()[1]).getCreatedFromResId());
			assertItem(i, BashActivity.BashInfo.TEST_ITEM_UNTEST, R.color.block_inner_blue);
		}
	}

	@Test
	public void tapStartsTheItemsAppAndMarksItPassed()
	{
		tap(0);
		assertEquals(new ComponentName("com.android.development", "com.android.development.PointerLocation"),
				shadowOf(activity).getNextStartedActivity().getComponent());
		assertItem(0, BashActivity.BashInfo.TEST_ITEM_PASS, R.color.block_inner_green);
	}

	@Test
	public void tapWithNoAppForTheItemToastsAndLeavesItUntested()
	{
		// With activity checking on, starting an activity that nothing resolves fails. The
		// activity must then toast and leave the item untested.
		shadowOf(activity.getApplication()).checkActivities(true);
		tap(0);
		assertEquals(activity.getString(R.string.activity_not_found), ShadowToast.getTextOfLatestToast());
		assertItem(0, BashActivity.BashInfo.TEST_ITEM_UNTEST, R.color.block_inner_blue);
	}

	private void longPressAndChoose(int i, int choice)
	{
		// A finger held on the cell past the long-press timeout, then lifted.
		float x = cell(i).getLeft() + cell(i).getWidth() / 2f, y = cell(i).getTop() + cell(i).getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Holding for twice the timeout lets the posted long-press check fire while the finger is
		// still down.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * ViewConfiguration.getLongPressTimeout()));
		grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		// Idling lets the dialog that the long press opens reach the showing state before it is
		// fetched.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(choice).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void longPressMarksFailedDismissesThenResets()
	{
		longPressAndChoose(1, R.id.failed);
		// Failed shows the orange inner color. Dismiss keeps it, and reset goes back to blue.
		assertItem(1, BashActivity.BashInfo.TEST_ITEM_UNPASS, R.color.block_inner_orange);
		longPressAndChoose(1, R.id.dismiss);
		assertItem(1, BashActivity.BashInfo.TEST_ITEM_UNPASS, R.color.block_inner_orange);
		longPressAndChoose(1, R.id.reset);
		assertItem(1, BashActivity.BashInfo.TEST_ITEM_UNTEST, R.color.block_inner_blue);
		// Long presses never start the item's activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	@Config(qualifiers = "h300dp")
	public void resetAllMarksEveryItemUntestedAndEnablesSave()
	{
		tap(0);
		click(R.id.save_result);
		// Saving disables the button. Reset all must enable it again, as checked at the end.
		assertFalse(activity.findViewById(R.id.save_result).isEnabled());
		// The short screen shows part of the grid: scrolled to the end, item 0 is off screen.
		scrollTo(10);
		tap(10);
		click(R.id.reset_all);
		for(int i=0;i<11;i++)
			assertEquals(BashActivity.BashInfo.TEST_ITEM_UNTEST, item(i).pass);
		assertItem(10, BashActivity.BashInfo.TEST_ITEM_UNTEST, R.color.block_inner_blue);
		scrollTo(0);
		assertItem(0, BashActivity.BashInfo.TEST_ITEM_UNTEST, R.color.block_inner_blue);
		assertTrue(activity.findViewById(R.id.save_result).isEnabled());
	}

	@Test
	public void withoutAnSdCardStartsAndInstallsNothing()
	{
		// Clearing the volumes affects only the activity set up next. The one from the setup
		// method stays created.
		storage().resetStorageVolumeList();
		activity = Robolectric.setupActivity(BashActivity.class);
		assertEquals(11, ((GridView) activity.findViewById(R.id.grid_view)).getChildCount());
		click(R.id.install_apk);
		// With no card, install starts no installer.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void installOpensTheInstallerOnlyForAppsThatAreMissing()
	{
		ComponentName touchPanel = new ComponentName("com.android.development", "com.android.development.PointerLocation");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(touchPanel);
		// Registering PointerLocation with a MAIN filter makes install see it as present. It
		// toasts, and exactly one installer, for SoundRecorder.apk, is started.
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(touchPanel, new IntentFilter(Intent.ACTION_MAIN));
		click(R.id.install_apk);
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.tp_already_install)));
		Intent installer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Uri.fromFile(new File(sd, "BATCH/SoundRecorder.apk")), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void uninstallAlsoRemovesWhatInstallPutThere()
	{
		click(R.id.install_apk);
		// Install starts two installers. The first one handed back is dropped, and the second must
		// be PointerLocation.apk.
		shadowOf(activity).getNextStartedActivity();
		assertEquals(Uri.fromFile(new File(sd, "BATCH/PointerLocation.apk")),
				shadowOf(activity).getNextStartedActivity().getData());
		click(R.id.uninstall);
		// Robolectric hands the started intents back newest first.
		for(String pkg : new String[] {"com.android.soundrecorder", "com.android.development", "com.meltelin.bash"})
		{
			Intent delete = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_DELETE, delete.getAction());
			assertEquals("package:" + pkg, delete.getDataString());
		}
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void saveWritesTheTotalAndAppendsEachRunUnderTheNextId() throws Exception
	{
		tap(0);
		click(R.id.save_result);
		Button save = activity.findViewById(R.id.save_result);
		assertEquals(activity.getString(R.string.save_success), save.getText().toString());
		// The first save writes total=0, the id of the run it logged.
		assertEquals("total=0\n", read("total"));
		String[] titles = activity.getResources().getStringArray(R.array.test_item_title);
		// Each run block is a blank line, then "[id = N]", then one "title = state" line per item.
		// Tapped item 0 is logged as 1 and every untested item as 3.
		StringBuilder block = new StringBuilder("\n[id = 0]\n" + titles[0] + " = 1\n");
		for(int i=1;i<titles.length;i++)
			block.append(titles[i]).append(" = 3\n");
		assertEquals(block.toString(), read("result.log"));
		click(R.id.reset_all);
		click(R.id.save_result);
		assertEquals("total=1\n", read("total"));
		// After reset all, the second save writes total=1 and appends block id 1, where item 0 is
		// now 3. Only the start is compared.
		assertTrue(read("result.log").startsWith(block + "\n[id = 1]\n" + titles[0] + " = 3\n"));
	}

	@Test
	public void saveFailsAndStaysEnabledOnANonNumericTotalOrAnUnmountedCard() throws Exception
	{
		new File(sd, "BATCH").mkdir();
		// A non-numeric total must make saving fail: the button stays enabled, its label stays
		// unchanged, and no result.log is created.
		Files.write(new File(sd, "BATCH/total").toPath(), "total=abc\n".getBytes());
		click(R.id.save_result);
		Button save = activity.findViewById(R.id.save_result);
		assertTrue(save.isEnabled());
		assertEquals(activity.getString(R.string.save_result), save.getText().toString());
		assertFalse(new File(sd, "BATCH/result.log").exists());
		storage().resetStorageVolumeList();
		// Replaces the mounted volume with the same folder unmounted.
		BashStart.addSdCard(sd, Environment.MEDIA_UNMOUNTED);
		// Deleting total lets the last assertion show that saving to an unmounted card writes
		// nothing.
		new File(sd, "BATCH/total").delete();
		click(R.id.save_result);
		assertTrue(save.isEnabled());
		assertEquals(activity.getString(R.string.save_result), save.getText().toString());
		assertFalse(new File(sd, "BATCH/total").exists());
	}
}
