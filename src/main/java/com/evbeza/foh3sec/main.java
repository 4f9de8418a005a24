/*
 * Runs a full-screen picture viewer that shows numbered JPEG assets one at a time, remembers the
 * last shown index across launches, plays a raw audio resource from a hotspot on one picture, and
 * exports every picture into a zip on external storage. The activity owns the shared state
 * (current index, media player and screen size), and the inner switcher reads and writes that
 * state directly. Swipes, D-pad keys, the seek dialog and startup all end in setSelection, which
 * loads the picture through getBmp. Saving goes from the menu through the file-name dialog to a
 * worker thread running run, which calls Save2SD and then dismisses the progress dialog.
 */
package com.evbeza.foh3sec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The activity is its own seek listener, worker task and view factory: the same instance goes to
 * setOnSeekBarChangeListener, new Thread and setFactory.
 */
public class main extends Activity implements SeekBar.OnSeekBarChangeListener,
												  Runnable,
												  ViewSwitcher.ViewFactory {

	/**
	 * Dialog ids for showDialog; each dialog is built once in onCreateDialog, and onPrepareDialog
	 * runs before every showing.
	 */
	private static final int SEEK_DLG = 1;
	private static final int SAVE_DLG = 2;
	private static final int PROGRESS_DLG = 3;
	
	private static final int NAVIGATION = Menu.FIRST + 1;
	private static final int SAVE = Menu.FIRST + 2;
	
	/**
	 * Kept so onProgressChanged and onPrepareDialog can update the navigation dialog; both stay
	 * null until it is first built.
	 */
	private Dialog mSeekDlg;
	private SeekBar mSeekBar;
	private MyImageSwitcher mImageSwitcher ;
	private ProgressDialog mProgressDlg;
	
	/**
	 * Set when the save dialog is built and read by run, which is started only from that dialog's
	 * Save button.
	 */
	private EditText editText;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Must come before setContentView, because requesting a window feature after content is
        // set throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                                  WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		PREFS_NAME = getString(R.string.app_name);
		settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// The last index stored by onDestroy; the default of 0 selects the first picture on first
		// launch.
		int nCurrent = settings.getInt("current",0);
		
		
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		width = display.getWidth();
		height = display.getHeight();
		// Swaps so width is always the longer side, e.g. a 480x800 report becomes width 800,
		// height 480; is_in_area scales its hotspot against these landscape values.
		if( width < height ){
			int temp;
			temp = width;
			width = height;
			height = temp;
		}
		
		
		Log.v("onCreate","width="+width +" height="+height);
		
		mImageSwitcher = new MyImageSwitcher(this);        
        setContentView(mImageSwitcher);
        mImageSwitcher.setFocusable(true);
        // The factory must be set before setSelection, because setImageDrawable draws into views
        // the factory supplies.
        mImageSwitcher.setFactory(this);
        
        // current is still -1 here, so setSelection loads the stored index.
        if( nCurrent != -1 )
        	mImageSwitcher.setSelection(nCurrent, 0);

	}
	
	/************************************************************************/
	/* Implement ViewSwitcher.ViewFactory                                    */
	/************************************************************************/
	public View makeView() {
        // The switcher alternates between two such views: a black background with the image scaled
        // to fit while keeping its aspect ratio.
        ImageView i = new ImageView(this);
        i.setBackgroundColor(Color.BLACK);
        i.setScaleType(ImageView.ScaleType.FIT_CENTER);
        i.setLayoutParams(new ImageSwitcher.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
        										FrameLayout.LayoutParams.FILL_PARENT));
        return i;
    }
	/************************************************************************/
	/* Implement Options Menu                                                */
	/************************************************************************/
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		boolean result = super.onCreateOptionsMenu(menu);
		
		menu.add(0,NAVIGATION,0,"Navigation");
		menu.add(0,SAVE,0,"Save to SD");
		
		return result;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()){
		case NAVIGATION:{
			showDialog(SEEK_DLG);
		}
		break;
		case SAVE:{
			showDialog(SAVE_DLG);
		}
		break;
		default:
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	

	/************************************************************************/
	/* Implement SeekBar.OnSeekBarChangeListener                             */
	/************************************************************************/
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if( mSeekDlg != null ){
			// The title shows a one-based position over the total, e.g. progress 4 with 10
			// pictures reads "5/10".
			mSeekDlg.setTitle(new StringBuilder(String.valueOf(1+progress))
				.append("/")
				.append(mImageSwitcher.getCount())
				.toString());
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	
	/************************************************************************/
	/* Implement Runnable                                                    */
	/************************************************************************/
	public void run() {
		
		File externalRoot = Environment.getExternalStorageDirectory();
		String sFilename = editText.getText().toString();
		String sPath;
		
		// Either branch puts a ".jzw" name at the external storage root, e.g. entering "trip"
		// gives the root path plus "/trip.jzw".
		if( sFilename.length() == 0 ){
			// Use default file name.
			sPath = new StringBuilder(externalRoot.getAbsolutePath())
					.append("/")
					.append(getString(R.string.app_name))
					.append(".jzw")
					.toString();
		}
		else{
			// Use user defined file name.
			sPath = new StringBuilder(externalRoot.getAbsolutePath())
					.append("/")
					.append(sFilename)
					.append(".jzw")
					.toString();
		}
		
		// Save2SD catches every exception itself and reports it, so the dismiss below is still
		// reached when writing fails.
		Save2SD(sPath);
		
		mProgressDlg.dismiss();
			
	}
	
	/**
	 * Zero-based index of the picture on screen, -1 until one is loaded; shared by the switcher,
	 * the dialogs and onDestroy.
	 */
	public int current = -1;
	
	private String PREFS_NAME;
	private SharedPreferences settings;
	private MediaPlayer mediaPlayer = null;
	
	/**
	 * Fallback sizes, replaced in onCreate by the display's dimensions.
	 */
	private int width = 800;
	private int height = 480;

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id){
		// Re-syncs the reused dialog, whose title and bar position were fixed when onCreateDialog
		// first built it.
		case SEEK_DLG:{
			if( mSeekDlg != null ){
				mSeekDlg.setTitle(new StringBuilder(String.valueOf(1+current))
						.append("/")
						.append(mImageSwitcher.getCount())
						.toString());
			}
			
			if( mSeekBar != null ){
				mSeekBar.setProgress(current);
			}
		}
		break;
		default:
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog retDlg = null;
		switch (id){
		case SEEK_DLG:{
			LayoutInflater factory = LayoutInflater.from(this);
        	final View seekbarView = factory.inflate(R.layout.navigation, null);
        	
        	mSeekDlg = new AlertDialog.Builder(this)
            	.setIcon(R.drawable.icon)
            	.setTitle((1+current) + "/" + mImageSwitcher.getCount())
            	.setView(seekbarView)
            	.setPositiveButton("Go", new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) {
            		if( mSeekBar != null ){
            			// Applies the bar's position; setSelection does nothing if it equals the
            			// shown index.
            			int nCurrent = mSeekBar.getProgress();
	            		mImageSwitcher.setSelection(nCurrent,
	            									(nCurrent-current));
            		}
            	}
        	})
        	.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) {
            	}
        	})
        	.create();
        
        	// The bar is wired after create(); its range of 0 to count-1 matches zero-based
        	// indexes, so 10 pictures give a max of 9.
        	mSeekBar = seekbarView.findViewById(R.id.seek);
        	mSeekBar.setOnSeekBarChangeListener(this);
        	mSeekBar.setMax(mImageSwitcher.getCount()-1);
        	mSeekBar.setProgress(current);
        	
        	retDlg = mSeekDlg;
		}
		break;
		case SAVE_DLG:{
			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(R.layout.save_filename, null);

			editText = textEntryView.findViewById(R.id.filename_string);
			
			retDlg = new AlertDialog.Builder(this)
		    	.setIcon(R.drawable.icon)
		    	.setTitle(getResources().getText(R.string.tip_title))
		    	.setView(textEntryView)
		    	.setPositiveButton("Save", new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int whichButton) {
		    		// The progress dialog is shown first, and run dismisses it when writing ends,
		    		// so the zip is written off the UI thread.
		    		showDialog(PROGRESS_DLG);
		    		Thread td = new Thread(main.this);
		    		td.start();
	        	}
	    	})
	    	.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int whichButton) {
		    	}
	    	}).create();
		}
		break;
		case PROGRESS_DLG:{
				// Indeterminate because Save2SD reports no per-file progress; cancelling only
				// hides the dialog while the thread keeps writing.
				mProgressDlg = new ProgressDialog(this);
				mProgressDlg.setMessage(getResources().getText(R.string.progress_tip));
				mProgressDlg.setIndeterminate(true);		
				mProgressDlg.setCancelable(true);
				
				retDlg = mProgressDlg;
		}
		break;
		default:
			break;
		}
		
		return retDlg;
	}


	/************************************************************************/
	/* Self Defined Function                                                 */
	/************************************************************************/
	public void Save2SD(String sPathName){
		// Writes one zip entry per picture, each named after its asset.
		ZipOutputStream zos = null;
		InputStream is = null;
		try{
				File outZipFile = new File(sPathName);
				zos = new ZipOutputStream(new FileOutputStream(outZipFile));
				
				byte readBuffer[] = new byte[2156];
				
				
				// Names are rebuilt from a one-based counter, padded below 10: i=7 gives
				// image_07.jpg, 12 gives image_12.jpg, 100 gives image_100.jpg. The assets must
				// run from 1 without gaps, because a missing name makes open throw and sends the
				// whole save to the catch.
				for( int i = 1; i <= mImageSwitcher.getCount(); ++i ){
					int bytesIn;
					
					StringBuffer strImage = new StringBuffer("image_");
					if( i < 10 )
						strImage.append("0"+i+".jpg");
					else
						strImage.append(i+".jpg");
					
					is = getAssets().open(strImage.toString());
					ZipEntry anEntry = new ZipEntry(strImage.toString());		
					zos.putNextEntry(anEntry); 			
				
					// Copies in buffer-sized chunks until read returns -1 at the end of the asset.
					while((bytesIn = is.read(readBuffer)) != -1) {									
						zos.write(readBuffer, 0, bytesIn);	
					}
				
					is.close();
				}
				
				zos.close();
					
		}
		catch(Exception e){
			// Closes whatever is open; a close error is swallowed because the failure is reported
			// below anyway.
			try{
				if( is != null )
					is.close();
				if( zos != null )
					zos.close();
			}
			catch(IOException ioe){
			}
			// The toast is posted to the UI thread because this method runs on the worker thread.
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(main.this, "Save failed", Toast.LENGTH_LONG).show();
				}
			});
		}
		
	}	
	
	
	/**
	 * A non-static inner class, so it reads and writes the activity's current, width, height and
	 * mediaPlayer directly.
	 */
	public class MyImageSwitcher extends ImageSwitcher{

		public int nCount;
    	
        private Context mContext;
        private BitmapDrawable bmp;
        public MyImageSwitcher(Context c) {
            super(c);
            mContext = c;
                       
            // Get current gallery image count.
            try{
            	// Counts root asset names starting with "image_"; if listing throws, the count
            	// stays 0.
            	nCount = 0;
            	String[] files = getAssets().list("");
                for( int i = 0; i < files.length; ++i ){
                	if( files[i].startsWith("image_") ){
                		nCount++;
                	}
                }
            }
            catch(IOException ioe){
            }
        }

        public int getCount() {
        	return nCount;
        }
        
        public void setSelection(int pos, int nMoved) {
        	// Only a different pos reloads, so reselecting the shown picture decodes nothing.
        	if( pos != current ){
        		current = pos;
        		
        		setImageDrawable(getBmp(pos));
        	}
        }
        
        /**
         * Event time of the last accepted arrow key.
         */
        long old_time = 0;
        public boolean onKeyUp(int keyCode, KeyEvent event){
        	
        	boolean bRet = false;
        	
        	if( event.getAction() == KeyEvent.ACTION_UP && ( keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ) ){
        		long new_time = event.getEventTime();
        		// Key events within 500 ms of the last handled one are ignored.
        		if( (new_time-old_time) > 500 )
        		{
        			// Left moves to the next picture and right to the previous one, like a
        			// leftward swipe moving to the next.
        			if( keyCode == KeyEvent.KEYCODE_DPAD_LEFT ){
        				MovePreOrNext(1);
        			}
        			else{
        				MovePreOrNext(-1);
        			}

        			// Only accepted keys update old_time and count as handled. With key ups at
        			// 1200 ms and 1500 ms, the second gives 300, so it returns false and old_time
        			// stays 1200.
        			bRet = true;
        			old_time = new_time;
        		}
        	}
        	
        	return bRet;
        }
        
        /**
         * Touch position at ACTION_DOWN, compared against the position at ACTION_UP.
         */
        float old_x,old_y;
        @Override
        public boolean onTouchEvent(MotionEvent ev) {
        	float x = ev.getX();
        	float y = ev.getY();
        	
        	switch (ev.getAction()) {
        		case MotionEvent.ACTION_DOWN:{
        			old_x = x;
        			old_y = y;
        		}
        		break;
        		case MotionEvent.ACTION_UP:{
        			
        			// A move of more than 20 pixels is a swipe: down at x=300 and up at x=250
        			// gives -50 and shows the next picture; anything within 20 either way is a
        			// tap.
        			if( x - old_x < -20 ){
        				// Move to next
        				MovePreOrNext(1);
        			}
        			else if( x - old_x > 20 ) {
        				// Move to pre
        				MovePreOrNext(-1);
        			}
        			else{
        				Log.v("onTouchEvent","index="+current+" x="+x+" y="+y);
        				if( is_in_area(current, (int)x, (int)y ) ){
        					// Control Player
        					switch_player(false);
        				}
        			}
        			
        			old_x = x;
    				old_y = y;
        			invalidate();
        		}
        		break;
        		default:
        			break;
        	}

            // Returning true for every event, including DOWN, is what lets the view receive the
            // matching UP.
            return true;
        }
        
        public boolean is_in_area(int index,int x,int y){
        	
        	boolean theFlag = false;
        	
        	// Only index 118 has a hotspot. Its rectangle is defined on a 480x320 layout and
        	// scaled to the display, multiplying before dividing to keep integer precision. With
        	// 800x480 it spans x from 566 to 800 and y from 360 to 435, bounds excluded.
        	if( index == 118  ){
        		
        		if( width*340/480 < x && x < width*480/480 &&
        			height*240/320 < y && y < height*290/320 ){
        			Log.v("is_in_area","true");
        			theFlag = true;
        		}
        	}
        	
        	
        	return theFlag;
        }
        
        public void switch_player(boolean close){
        	
        	// With close true it only stops and releases; with false it toggles, stopping a
        	// playing player or starting a new one.
        	if( close ){
        		// Close the player
        		if( mediaPlayer != null ){
        			mediaPlayer.stop();
        			mediaPlayer.release();
        			mediaPlayer = null;
        		}
        	}
        	else{
        		// Switch Player
        		if( mediaPlayer != null ){
        			mediaPlayer.stop();
        			mediaPlayer.release();
        			mediaPlayer = null;
        		}
        		else{
        			try{
        				// MediaPlayer.create returns a prepared player or null; stop moves it to
        				// the stopped state, so prepare is needed before start. A null result ends
        				// in the catch.
        				mediaPlayer = MediaPlayer.create(main.this, R.raw.music);
        				mediaPlayer.stop();
        				mediaPlayer.prepare();
        				mediaPlayer.start();
        				
        			}catch(Exception e)
        			{
        				e.printStackTrace();
        			}
        		}
        	}
        }
        
        // 1 Move to next, -1 Move to pre
        public void MovePreOrNext(int nMoved){
        	
        	
			// Any page change silences the player first.
			switch_player(true);
			
			// The new index is clamped to 0 to nCount-1: at index 0 a -1 leaves it at 0, and
			// setSelection then does nothing; values other than 1 and -1 leave it unchanged.
			int nNewPos = current;
			if( nMoved == -1 ){
				if( nNewPos > 0 )
				{
					nNewPos += nMoved;
				}
			}
			else if( nMoved == 1 ){
				if( nNewPos < nCount-1 )
				{
					nNewPos += nMoved;
				}
			}
						
			setSelection(nNewPos,nMoved);

        }
        
        public Drawable getBmp(int position){
        	
        	StringBuffer strImage = new StringBuffer("image_");
			// Indexes are zero-based and names one-based: position 0 loads image_01.jpg and 9
			// loads image_10.jpg.
			if( position+1 < 10 )
				strImage.append("0"+(position+1)+".jpg");
			else
				strImage.append((position+1)+".jpg");
            
			// Reset so a failed open returns null instead of the previous picture.
			bmp = null;
        	
        	try {
				InputStream is = getAssets().open(strImage.toString());   
				bmp = new BitmapDrawable(is);
				is.close();
			} catch (IOException e) {
			}
        	
            return bmp;
        }
    }


	//////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onDestroy() {
        // The index is saved only once a picture has been shown; commit writes synchronously
        // before the activity goes away.
        SharedPreferences.Editor edit = settings.edit();
        
        if (current != -1) {
        	edit.putInt("current", current);
        	edit.commit();
        }	

        // Releases the player so audio does not outlive the activity.
        if( mediaPlayer != null ){
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
        
        finish();
        
        super.onDestroy();
    }	
	//////////////////////////////////////////////////////////////////////////////////////
}
