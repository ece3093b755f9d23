package com.meltelin.bash;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

// The start, not a test: Robolectric plays the tablet, and the folder of the bash.sdcard setting
// its SD card. It starts BashActivity and prints what the screen shows.
@RunWith(RobolectricTestRunner.class)
public class BashStart {
	// Registers the folder as the device's SD card in the given state; its path must contain "sd".
	static File addSdCard(File folder, String state)
	{
		folder.mkdirs();
		StorageManager sm = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
		shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("sdcard", folder, "SD card",
				Process.myUserHandle(), state).build());
		return folder;
	}
	
	@Test
	public void start()
	{
		addSdCard(new File(System.getProperty("bash.sdcard", "target/sdcard")).getAbsoluteFile(), Environment.MEDIA_MOUNTED);
		BashActivity activity = Robolectric.setupActivity(BashActivity.class);
		GridView gv = activity.findViewById(R.id.grid_view);
		for(int i=0;i<gv.getChildCount();i++)
		{
			System.out.println("[" + ((TextView) gv.getChildAt(i)).getText() + "]");
		}
		System.out.println(((TextView) activity.findViewById(R.id.tips)).getText());
		ViewGroup buttons = activity.findViewById(R.id.linearLayout1);
		for(int i=0;i<buttons.getChildCount();i++)
		{
			System.out.print("(" + ((TextView) buttons.getChildAt(i)).getText() + ") ");
		}
		System.out.println();
	}
}
