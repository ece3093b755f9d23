/*
 * Runs a grid of device test items: each cell launches an activity for one feature, and a
 * successful launch turns the cell green and marks it passed. onCreate builds the grid through
 * initGrid and wires four buttons: reset all results, install helper APKs from the BATCH folder of
 * a secondary "sd" storage volume when their activities don't resolve, ask to uninstall this
 * package and those helpers, and save results. Saving goes through saveResult, which calls
 * readyToWrite to raise a run counter kept in the total file, then appends one block per run to
 * result.log. The adapter's BashInfo array is the single store of titles, intents and result codes
 * that clicks, resets and saving all read or change.
 */
package com.meltelin.bash;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.List;

/**
 * Implements both grid listeners itself; initGrid registers this instance for clicks and long
 * clicks.
 */
public class BashActivity extends Activity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	private static final String TP_APK_NAME = "PointerLocation.apk";
	private static final String SOUND_RECORD_NAME = "SoundRecorder.apk";
	private static final String AUDIO_TEST_FILE = "audio_test.mp3";
	private static final String BASH_TEST_DIRECTORY = "/BATCH/";
	private static final String BASH_TEST_TOTAL_FILE = "total";
	private static final String BASH_TEST_FILE = "result.log";
	private static final String RESULT_FILE_HEADER = "total=";
	
	private Intent mTpIntent, mSoundRecordIntent;
	private LayoutInflater mInflater;
	private GridView mGV;
	/**
	 * Set only when the install button started installing that APK in this activity instance; the
	 * uninstall button reads them to also request removal of those packages.
	 */
	private boolean uninstall_tp = false,uninstall_sound_record = false;
	/**
	 * Run number of the latest save, read from the total file by readyToWrite and written as the
	 * id of the block in result.log.
	 */
	private int mTotal = 0;
	
	private static final String TAG = "Bash_TEST";
	private static final boolean DEBUG = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which is what the platform requires for window feature
		// requests.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setContentView(R.layout.main);
		mInflater = LayoutInflater.from(this);
		GridView gv = findViewById(R.id.grid_view);
		mGV = gv;
		initGrid(gv);
		findViewById(R.id.reset_all).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the shown cells are repainted; getView paints the others when they scroll in.
				for(int i=0;i<gv.getChildCount();i++)
				{
					gv.getChildAt(i).setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_block_blue_selector));
				}
				// Resets every item, including those not on screen, so a later save writes 3 for
				// each of them until they are run again.
				for(int i=0;i<gv.getCount();i++)
				{
					((BashInfo)gv.getItemAtPosition(i)).pass = BashInfo.TEST_ITEM_UNTEST;
				}
				// Lets results be saved again after a successful save has disabled the button.
				findViewById(R.id.save_result).setEnabled(true);
			}
		});
		findViewById(R.id.install_apk).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mTpIntent = createIntent("com.android.development.PointerLocation", "com.android.development");
				mSoundRecordIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
				String[] volumes = null;
        		StorageManager sm = (StorageManager)getSystemService(Context.STORAGE_SERVICE);
        		boolean mounted = false;
        		File extPath = null;
        		// Picks the first volume that is not the primary external storage and whose path
        		// contains "sd"; extPath stays null when none matches.
        		volumes = sm.getVolumePaths();
        		for(String volume:volumes)
        		{
        			if(!volume.equals(Environment.getExternalStorageDirectory().getPath()) && volume.contains("sd"))
        			{
        				extPath = new File(volume);
        				mounted = sm.getVolumeState(volume).equals(Environment.MEDIA_MOUNTED);
        				break;
        			}
        		}
				final PackageManager packageManager = getPackageManager();
				// An empty list means no installed activity matches the explicit component, which
				// is taken to mean the APK is missing.
				List<ResolveInfo> results = packageManager.queryIntentActivities(mTpIntent, 0);
				// Installs only when nothing resolves the intent, reading the APK from the BATCH
				// directory on the secondary "sd" volume; with no such volume there is nothing to
				// install. The flag makes the uninstall button remove that package as well.
				if(results.size()==0)
				{
					if(extPath != null)
					{
						install(extPath.getPath()+BASH_TEST_DIRECTORY+TP_APK_NAME,null);
						uninstall_tp = true;
					}
				}
				else
				{
					Toast.makeText(BashActivity.this,R.string.tp_already_install,Toast.LENGTH_SHORT).show();
				}
				results = packageManager.queryIntentActivities(mSoundRecordIntent, 0);
				if(results.size()==0)
				{
					if(extPath != null)
					{
						install(extPath.getPath()+BASH_TEST_DIRECTORY+SOUND_RECORD_NAME,null);
						uninstall_sound_record = true;
					}
				}
				else
				{
					Toast.makeText(BashActivity.this,R.string.sr_already_install,Toast.LENGTH_SHORT).show();
				}
			}
		});
		findViewById(R.id.uninstall).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each ACTION_DELETE opens a system confirmation; this app's own removal is asked
				// first, and the helper requests follow only if their flags were set.
				Uri packageURI = Uri.parse("package:"+getPackageName()); 
				Intent uninstallIntent =  
				         new Intent(Intent.ACTION_DELETE, packageURI); 
				// The tag is the click listener and is used only in log messages.
				startActivitySafely(uninstallIntent,this);
				if(uninstall_tp)
				{
					packageURI = Uri.parse("package:com.android.development");
					uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
					startActivitySafely(uninstallIntent,this);
				}
				if(uninstall_sound_record)
				{
					packageURI = Uri.parse("package:com.android.soundrecorder");
					uninstallIntent = new Intent(Intent.ACTION_DELETE,packageURI);
					startActivitySafely(uninstallIntent,this);
				}
			}
		});
		findViewById(R.id.save_result).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Disabling after success keeps a second press from appending the same results
				// again under a new id.
				if(saveResult())
				{
					v.setEnabled(false);
					((Button)v).setText(R.string.save_success);
				}
			}
		});
		TextView tips = this.findViewById(R.id.tips);
        setTips(tips);
	}
	
	// Path of the first secondary storage volume whose path contains "sd", or "" when there is none
	String getExtPath()
	{
		String[] volumes = null;
		StorageManager sm = (StorageManager)getSystemService(Context.STORAGE_SERVICE);
		boolean mounted = false;
		File extPath = null;
		volumes = sm.getVolumePaths();
		for(String volume:volumes)
		{
			if(!volume.equals(Environment.getExternalStorageDirectory().getPath()) && volume.contains("sd"))
			{
				extPath = new File(volume);
				mounted = sm.getVolumeState(volume).equals(Environment.MEDIA_MOUNTED);
				break;
			}
		}
		// Callers append BATCH paths to this, so with no volume the result is a path under the
		// filesystem root, such as /BATCH/audio_test.mp3.
		return extPath != null ? extPath.getPath() : "";
	}
	
	void initGrid(GridView gv)
	{
		String[] title = this.getResources().getStringArray(R.array.test_item_title);
		String[] iconNames = this.getResources().getStringArray(R.array.test_item_icon_id);
		// Intents pair with title and icon entries by index, so the three arrays must keep the
		// same order; the title array fixes the item count and the other two must be at least as
		// long. Entries from createIntent(String) are null when nothing handles the action.
		Intent[] intent = new Intent[] {
				createIntent("com.android.development.PointerLocation", "com.android.development"),
				createMusicIntent(getExtPath()+BASH_TEST_DIRECTORY+AUDIO_TEST_FILE),
				createIntent(MediaStore.ACTION_IMAGE_CAPTURE),
				new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION),
				new Intent(Settings.ACTION_WIFI_SETTINGS),
				new Intent(Settings.ACTION_DEVICE_INFO_SETTINGS),
				new Intent(Settings.ACTION_MEMORY_CARD_SETTINGS),
				new Intent("com.android.settings.DISPLAY_SETTINGS"),
				createIntent("com.android.gallery3d.app.Gallery", "com.android.gallery3d"),
				new Intent("android.settings.BACKUP_AND_RESET_SETTINGS"),
				createIntent("com.meltelin.explore.Main", "com.meltelin.explore")
				};
		String packageName = this.getResources().getResourcePackageName(R.array.test_item_icon_id);
		BashInfo[] bashInfo = new BashInfo[title.length];
		for(int i=0;i<bashInfo.length;i++)
		{
			// Looks the icon up by resource name, so the icon array holds drawable names rather
			// than ids.
			int icon = this.getResources().getIdentifier(iconNames[i], "drawable", packageName);
			bashInfo[i] = new BashInfo(title[i], icon, intent[i]);
		}
		MainGridAdapter adapter = new MainGridAdapter();
		adapter.setBashList(bashInfo);
		gv.setAdapter(adapter);
		gv.setOnItemClickListener(this);
		gv.setOnItemLongClickListener(this);
	}
	
	public void install(String path,String packageName)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The package-archive MIME type makes the system installer open the file; startActivity
		// returns at once, before installation finishes.
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		startActivitySafely(intent, this);
	}
	
	void setTips(TextView tv)
	{
		// The font tags colour each legend word with the hue of the matching cell state.
		tv.setTextColor(Color.BLACK);
		tv.setText(Html.fromHtml("[Andorid 4.0版本]<font color=#3f848e>蓝色项目</font>表示未测试，<font color=#b40101>红色项目</font>表示测试未通过，<font color=#1f6046>绿色项目</font>表示测试通过。"));
	}
	
	Intent createIntent(String action)
	{
		Intent intent = null;
		try {
			// Takes the first activity that answers the action and builds an explicit launcher
			// intent for it; with no match get(0) throws, the method returns null, and
			// startActivitySafely then treats the launch as failed.
			List<ResolveInfo> results = this.getPackageManager().queryIntentActivities(new Intent(action), 0);
			intent = new Intent();
			intent.setClassName(results.get(0).activityInfo.applicationInfo.packageName, results.get(0).activityInfo.name);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
		} 
		catch(Exception e)
		{
			e.printStackTrace();
			intent = null;
		}
		return intent;
	}
	
	Intent createMusicIntent(String filePath)
	{
		File file = new File(filePath);
		Intent musicIntent = new Intent();
	    musicIntent.setAction(Intent.ACTION_VIEW);
	    musicIntent.setDataAndType(Uri.fromFile(file), "audio/*");
	    return musicIntent;
	}
	
	Intent createIntent(String className,String packageName)
	{
		// Argument order is class name first, package second.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClassName(packageName,className);
		return intent;
	}
	
	boolean startActivitySafely(Intent intent, Object tag) {
		boolean result = false;
        if(intent!=null)
        {
        	// NEW_TASK starts the target in its own task; the flags are ORed in, so launching the
        	// same intent again leaves them as they were.
        	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            try {
                // result becomes true only when startActivity returns without throwing;
                // onItemClick uses it to decide a pass.
                startActivity(intent);
                result = true;
            } catch (android.content.ActivityNotFoundException ex) {
            	Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
            	Log.e(TAG, "Unable to launch. tag=" + tag + " intent=" + intent, ex);
            } catch (SecurityException ex) {
            	Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
            	Log.e(TAG, "Launcher does not have the permission to launch " + intent
                        + ". Make sure to create a MAIN intent-filter for the corresponding activity "
                        + "or use the exported attribute for this activity. "
                        + "tag=" + tag + " intent=" + intent, ex);
            }
            catch(Exception e)
            {
            	e.printStackTrace();
            }
        }
        return result;
	}
	
	/**
	 * Unlike startActivitySafely it adds no task flags and returns nothing; result is the request
	 * code passed to startActivityForResult.
	 */
	void startActivityForResultSafely(Intent intent, int result) {
        try {
            startActivityForResult(intent, result);
        } catch (ActivityNotFoundException ex) {
        	Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
        } catch (SecurityException ex) {
        	Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
        	Log.e(TAG, "Launcher does not have the permission to launch " + intent
                    + ". Make sure to create a MAIN intent-filter for the corresponding activity "
                    + "or use the exported attribute for this activity.", ex);
        }
	}
	
	private boolean saveResult()
	{
		String[] volumes = null;
		StorageManager sm = (StorageManager)getSystemService(Context.STORAGE_SERVICE);
		boolean mounted = false;
		File extPath = null;
		volumes = sm.getVolumePaths();
		for(String volume:volumes)
		{
			if(!volume.equals(Environment.getExternalStorageDirectory().getPath()) && volume.contains("sd"))
			{
				extPath = new File(volume);
				mounted = sm.getVolumeState(volume).equals(Environment.MEDIA_MOUNTED);
				break;
			}
		}
		// Saving needs the secondary volume to be mounted; otherwise it returns false and the save
		// button stays enabled.
		if(mounted)
		{
			// Runs first so that mTotal holds this save's id before the block is formatted.
			if(!readyToWrite(extPath))
				return false;
			BashInfo[] result = ((MainGridAdapter)mGV.getAdapter()).getBashResult();
			// One block per save: with mTotal 4 and two items it appends "\n[id = 4]\nA = 1\nB =
			// 3\n", where 1 is passed, 2 failed and 3 untested.
			String writeStr = new String("\n");
			writeStr += String.format("[id = %d]\n",mTotal);
			for(int i=0;i<result.length;i++)
			{
				writeStr += result[i].title;
				writeStr += " = ";
				writeStr += result[i].pass;
				writeStr += "\n";
			}
			try
			{
				File dir = new File(extPath.getPath()+BASH_TEST_DIRECTORY);
				if(!dir.exists())
				{
					dir.mkdir();
				}
				File writeFile = new File(extPath.getPath()+BASH_TEST_DIRECTORY+BASH_TEST_FILE);
				if(!writeFile.exists())
				{
					writeFile.createNewFile();
				}
				// Appends, so blocks from earlier runs stay in result.log.
				saveFile(writeFile,writeStr,true);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return false;
			}
		}
		else
		{
			return false;
		}
		Log.d(BashActivity.TAG,extPath.getPath()+BASH_TEST_DIRECTORY+BASH_TEST_FILE);
		return true;
	}
	
	private boolean readyToWrite(File ext)
	{
		try
		{
			File dir = new File(ext.getPath()+BASH_TEST_DIRECTORY);
			if(!dir.exists())
			{
				dir.mkdir();
			}
			File writeFile = new File(ext.getPath()+BASH_TEST_DIRECTORY+BASH_TEST_TOTAL_FILE);
			if(!writeFile.exists())
			{
				writeFile.createNewFile();
			}
			// The first line is expected as "total=N"; for "total=3" the split gives
			// {"total","3"}, mTotal becomes 4 and "total=4" replaces the file's content.
			String line = readLineInFile(writeFile.getPath());
			String[] fields = null;
			// An empty file yields null, so a first run keeps mTotal at its current value (0 in a
			// new activity) and writes "total=0".
			if(line!=null)
				fields = line.split("=");
			if(fields != null && fields.length == 2 && fields[0].equals("total"))
			{
				// Integer.decode also accepts forms like 0x10; a non-number throws, the catch
				// returns false and nothing is saved.
				mTotal = Integer.decode(fields[1]);
				mTotal ++;
			}
			else
			{
				File log = new File(ext.getPath()+BASH_TEST_DIRECTORY+BASH_TEST_FILE);
				if(!log.exists())
				{
					log.createNewFile();
				}
			}
			saveFile(writeFile,RESULT_FILE_HEADER+mTotal+"\n",false);
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	public void saveFile(File file,String content,boolean append)throws Exception
	{
		// With append false the stream truncates the file, so content replaces what was there;
		// createNewFile does nothing when the file exists. Bytes use the platform default charset.
		if(!append)
		{
			file.createNewFile();
		}
		FileOutputStream out = new FileOutputStream(file,append);
		try
		{
			out.write(content.getBytes());
		}
		finally
		{
			out.close();
		}
	}
	
	public String readFile(String filename)throws Exception
	{
		// Reads a file by name from this app's private files directory in 1024-byte chunks and
		// decodes the whole content with the default charset.
		FileInputStream in = openFileInput(filename);
		byte[] b = new byte[1024];
		int len = 0;
		ByteArrayOutputStream array = new ByteArrayOutputStream();
		while((len=in.read(b))!=-1)
		{
			array.write(b,0,len);
		}
		byte[] data = array.toByteArray();
		in.close();
		array.close();
		return new String(data);	
	}
	
	public String readLineInFile(String filename)throws Exception
	{
		// Returns only the first line, or null when the file is empty.
		FileReader in = new FileReader(filename);
		BufferedReader bufferedreader = new BufferedReader(in);
		String strLine = bufferedreader.readLine();//read one line
		bufferedreader.close();
		return strLine;
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Reaching the activity counts as a pass; a failed launch leaves the item's result and
		// colour unchanged.
		BashInfo bashInfo = (BashInfo)adapterView.getItemAtPosition(position);
		if(startActivitySafely(bashInfo.intent,this))
		{
			view.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_block_green_selector));
			bashInfo.pass = BashInfo.TEST_ITEM_PASS;
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		BashItemTap tap = new BashItemTap(this,view,(BashInfo)adapterView.getItemAtPosition(position));
		tap.show();
		// Consumed, so releasing the press does not also click the item.
		return true;
	}
	
	/**
	 * One grid item: title, icon, launch intent and the result code pass, which starts at 3
	 * (untested) and is written as that number by saveResult.
	 */
	public class BashInfo
	{
		public static final int TEST_ITEM_PASS = 1;
		public static final int TEST_ITEM_UNPASS = 2;
		public static final int TEST_ITEM_UNTEST = 3;
		int pass = TEST_ITEM_UNTEST;
		String title;
		BitmapDrawable icon;
		Intent intent;
		
		public BashInfo(String title,Bitmap icon,Intent intent)
		{
			this.title = title;
			this.icon = new BitmapDrawable(icon);
			this.intent = intent;
		}
		
		public BashInfo(int titleId,int drawableId,Intent intent)
		{
			this.title = BashActivity.this.getResources().getString(titleId);
			// Casts to BitmapDrawable, so the resource must be a bitmap drawable or the cast
			// throws ClassCastException.
			this.icon = (BitmapDrawable)BashActivity.this.getResources().getDrawable(drawableId);
			this.intent = intent;
		}
		public BashInfo(String title,int icon,Intent intent)
		{
			this.title = title;
			// Used by initGrid; the same bitmap-only rule holds for the icon resource.
			this.icon = (BitmapDrawable)BashActivity.this.getResources().getDrawable(icon);
			this.intent = intent;
		}
	}
	
	/**
	 * Holds the BashInfo array by reference, so getBashResult returns the very objects that clicks
	 * and resets change.
	 */
	private class MainGridAdapter extends BaseAdapter
	{
		BashInfo[] mBashList;
		
		public void setBashList(BashInfo[] bashInfo)
		{
			mBashList = bashInfo;
		}
		
		public BashInfo[] getBashResult()
		{
			return mBashList;
		}
		
		@Override
		public int getCount() {
			// Zero items until setBashList has been called.
			return mBashList != null ? mBashList.length : 0;
		}

		@Override
		public Object getItem(int position) {
			return mBashList != null ? mBashList[position] : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null)
			{
				// The grid_item root must be a TextView, as the casts below require; the icon is
				// drawn above the title.
				convertView = mInflater.inflate(R.layout.grid_item,null);
			}
			((TextView) convertView).setText(mBashList[position].title);
			// Painted from the item's result; a reused cell would keep another item's colour.
			convertView.setBackgroundDrawable(getResources().getDrawable(mBashList[position].pass == BashInfo.TEST_ITEM_PASS
					? R.drawable.bg_block_green_selector : mBashList[position].pass == BashInfo.TEST_ITEM_UNPASS
					? R.drawable.bg_block_red_selector : R.drawable.bg_block_blue_selector));
			((TextView) convertView).setCompoundDrawablesWithIntrinsicBounds(null, mBashList[position].icon,
	                null, null);
			return convertView;
		}
		
	}
}
