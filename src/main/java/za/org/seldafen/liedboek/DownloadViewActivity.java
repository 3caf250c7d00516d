/*
 * Shows the progress of a Google Play expansion-file download and sends the user to
 * MainViewActivity when it ends. onCreate asks DownloaderClientMarshaller whether
 * LiedboekDownloaderService must run, and creates the client stub only when it must. onResume
 * connects that stub and onStop disconnects it. Once the service connects, onServiceConnected
 * builds a proxy and registers the stub's messenger with it, after which the library calls
 * onDownloadStateChanged and onDownloadProgress to refresh the views and buttons. The button
 * handlers send pause, resume and abort requests through the proxy, and downloadActive, set by
 * state changes, decides which of those requests the pause and resume handlers pass on.
 */
package za.org.seldafen.liedboek;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Messenger;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

/**
 * Implements IDownloaderClient so the library's stub can deliver connection, state and progress
 * callbacks to this activity on its messenger.
 */
public class DownloadViewActivity extends BaseActivity implements IDownloaderClient {

	ProgressBar p_OverallProgress;
	Button buttonPause;
	Button buttonResume;
	Button buttonCancel;
	TextView tv_State;
	TextView tv_Speed;
	TextView tv_Size;
	TextView tv_TimeRemaining;
	/**
	 * Set to true only by STATE_DOWNLOADING and back to false only by STATE_PAUSED_BY_REQUEST; the
	 * pause and resume handlers rely on it.
	 */
	Boolean downloadActive;
	/**
	 * Created in onCreate only when a download is required and null otherwise, so onResume and
	 * onStop skip connecting and disconnecting when no download is needed.
	 */
	private IStub mDownloaderClientStub;
	/**
	 * Proxy to the download service, null until onServiceConnected runs.
	 */
	private IDownloaderService mRemoteService;
	/**
	 * Taken from the launching intent's "disableAutoLock" extra, false when absent; setAutoLock
	 * keeps the screen on while it is true.
	 */
	private Boolean disableAutoLock;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Boolean requiresDownload;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download);

		Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolBar);
		try {
			ActionBar actionBar= getSupportActionBar();
			if(actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(false);
			}
		} catch(Exception e) {
			// A failure here only loses the up-button setting and is logged, so the rest of
			// onCreate still runs.
			Utils.LogMsg(getClass().toString(), "onCreate","failed to get action bar: " + e.getMessage() );
		}

		// disableAutoLock
		Intent intent = getIntent();
		disableAutoLock = intent.getBooleanExtra("disableAutoLock",false);
		setAutoLock();
				
		setTitle("Aflaai van datalêers");
		this.tv_State = (TextView) findViewById(R.id.tv_state);
		this.tv_Speed = (TextView) findViewById(R.id.tv_speed);
		this.p_OverallProgress = (ProgressBar) findViewById(R.id.p_overallProgress);
		this.tv_Size = (TextView) findViewById(R.id.tv_size);
		this.tv_TimeRemaining = (TextView) findViewById(R.id.tv_time_remaining);
		this.buttonPause = (Button)findViewById(R.id.buttonPause);
		this.buttonCancel = (Button)findViewById(R.id.buttonCancel);
		this.buttonResume = (Button)findViewById(R.id.buttonResume);
		
		tv_State.setText("");
		tv_Speed.setText("");
		tv_Size.setText("");
		tv_TimeRemaining.setText("");
		// Starting false means the button setup below enables only resume until the first
		// STATE_DOWNLOADING arrives.
		this.downloadActive = false;
      
		Utils.LogMsg(this.getLocalClassName(), "onCreate", "building notifier intent" );
	    // The pending intent built from this is given to the download service to reopen
	    // MainViewActivity with the FromDownload extra; CLEAR_TOP with SINGLE_TOP brings an
	    // existing MainViewActivity forward instead of stacking another.
	    Intent notifierIntent = new Intent(getApplicationContext(),MainViewActivity.class);
	    notifierIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    notifierIntent.putExtra("FromDownload", true);

	    // With FLAG_UPDATE_CURRENT, an existing pending intent with request code 0 takes this
	    // intent's extras instead of keeping the old ones.
	    PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
	            notifierIntent,  PendingIntent.FLAG_UPDATE_CURRENT);

		try {
			Utils.LogMsg("DownloadActivity", "onCreate", "starting download");
			// Any other result means the download service has to run.
			requiresDownload = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, LiedboekDownloaderService.class) != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED;
		} catch (PackageManager.NameNotFoundException e) {
			// A failed package lookup is treated as no download needed: no stub is made, so no
			// callbacks arrive and the buttons keep their layout state.
			requiresDownload = false;
			
			e.printStackTrace();
		}

		if (requiresDownload) {
			Utils.LogMsg(this.getLocalClassName(), "onCreate", "download required instansiating stub" );
			// The stub stays idle until connect is called in onResume, which the lifecycle runs
			// after onCreate.
			mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, LiedboekDownloaderService.class);
			
			// With downloadActive still false this enables only resume; pause and cancel wait for
			// STATE_DOWNLOADING.
			this.buttonPause.setEnabled(this.downloadActive);
			this.buttonCancel.setEnabled(this.downloadActive);
			this.buttonResume.setEnabled(!this.downloadActive);
			
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_download_view, menu);
		return true;
	}
	
	/**
	 * FLAG_KEEP_SCREEN_ON on this window keeps the display awake while the activity is visible;
	 * clearing it gives back the normal screen timeout. Any exception is only logged.
	 */
	private void setAutoLock() {
		// enabled or disable auto lock depending on the parameter
		try {
			if (this.disableAutoLock) {
				Utils.LogMsg(getClass().toString(), "disableAutoLock" , "disabling auto lock");
				this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				Utils.LogMsg(getClass().toString(), "disableAutoLock", "enabling auto lock");
				this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		} catch(Exception e) {
			Utils.LogMsg(getClass().toString(), "setAutoLock", e.getMessage());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings item is consumed here without any action.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStop(){
		if (mDownloaderClientStub != null) {
			// Disconnecting while the activity is not visible stops callbacks into its views;
			// onResume connects again.
			mDownloaderClientStub.disconnect(this);
		}
		super.onStop();
	}

	@Override
	protected void onResume() {
	    if (null != mDownloaderClientStub) {
	        mDownloaderClientStub.connect(this);
	    }
		super.onResume();
	}

	@Override
	public void onServiceConnected(Messenger m) {
		Utils.LogMsg(this.getLocalClassName(), "onServiceConnected", "service connected" );
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		// Handing the service the stub's messenger is what lets it send state and progress
		// callbacks back to this activity.
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

	/**
	 * Every state first disables all three buttons. Only STATE_DOWNLOADING and
	 * STATE_PAUSED_BY_REQUEST enable any again; STATE_COMPLETED returns at once and the failed
	 * states show a message before returning.
	 */
	@Override
	public void onDownloadStateChanged(int newState) {
		// Helpers maps each downloader state code to a display string resource, shown as is in
		// tv_State.
		String stateText = getString(Helpers.getDownloaderStringResourceIDFromState(newState));
		Utils.LogMsg("DownloadActivity","onDownloadStateChanged", "Download State=" + stateText);
		this.tv_State.setText(stateText);
		this.buttonPause.setEnabled(false);
		this.buttonCancel.setEnabled(false);
		this.buttonResume.setEnabled(false);
		
		if(newState == STATE_COMPLETED) {
			// download completed, return to the main view....
			returnToMainView();
		} else if(newState == STATE_FAILED_CANCELED) {
			// Each failure state shows its own string in a dialog; the return to MainViewActivity
			// waits until the user presses its button.
			showMessageAndReturnToMainView(getResources().getString(R.string.UserStoppedDownload));
		} else if(newState == STATE_FAILED_UNLICENSED) {
			showMessageAndReturnToMainView(getResources().getString(R.string.LicenseIssue));
		} else if(newState == STATE_FAILED) {
			showMessageAndReturnToMainView(getResources().getString(R.string.DownloadFailed));
		} else if(newState == STATE_FAILED_FETCHING_URL) {
			showMessageAndReturnToMainView(getResources().getString(R.string.FailedToGetURL));
		} else if(newState == STATE_FAILED_SDCARD_FULL) {
			showMessageAndReturnToMainView(getResources().getString(R.string.SDCardFull));
		} else {
			// Fetching the URL, connecting and any state not listed leave all buttons disabled.
			switch (newState) {
				// These states leave the buttons disabled, so no request can be sent while the
				// service is still reaching the server.
				case STATE_FETCHING_URL:
				case STATE_CONNECTING:
					// do nothing for now, the buttons stay disabled..
					break;
				case STATE_DOWNLOADING:
					// download is running
					this.downloadActive = true;
					this.buttonPause.setEnabled(this.downloadActive);
					this.buttonCancel.setEnabled(this.downloadActive);
					this.buttonResume.setEnabled(!this.downloadActive);
					break;
				case STATE_PAUSED_BY_REQUEST:
					// download is no longer running
					this.downloadActive = false;
					this.buttonPause.setEnabled(this.downloadActive);
					this.buttonCancel.setEnabled(this.downloadActive);
					this.buttonResume.setEnabled(!this.downloadActive);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Each report overwrites the speed, bar, size and time texts, so the views always show only
	 * the latest values.
	 */
	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		//here we set the progress handlers....
		String totalSizeText;
		String sizeFormat;
		float currentSize;
		int mins, secs;
		String timeUnitsRemaining;
	
		float speed = progress.mCurrentSpeed;
		long overall = progress.mOverallProgress;
		long total = progress.mOverallTotal;
		long timeRemaining = progress.mTimeRemaining;
		
		Utils.LogMsg("DownloadActivity", "onDownloadProgress", "speed=" + String.valueOf(speed) + "; overallprogress=" + String.valueOf(overall) + "; OverallTotal=" + String.valueOf(total) + "; timeRemaing=" + String.valueOf(timeRemaining));
		
		// set data speed
		String stSpeed = String.format("%.1f", speed) + "KB/S";
		// Speed comes from the library in KB/s and is shown with one decimal, e.g. 312.46 is shown
		// as "312.5KB/S".
		this.tv_Speed.setText(stSpeed);
		
		// set progress...
		p_OverallProgress.setMax((int) total);
		// The bar works directly in bytes, with the overall total as its maximum.
		p_OverallProgress.setProgress((int)overall);
		
		// set display unit
		if(total > ( 1024 * 1024 )) {
			// Totals above 1048576 bytes are shown in MB with two decimals, smaller ones in KB
			// with one; the current amount uses the same unit and precision. E.g. total 5242880
			// and overall 2621440 give "2.50/5.00MB".
			totalSizeText = String.format("%.2f", (float)total / (float)(1024*1024) ) + "MB";
			sizeFormat = "%.2f";
			currentSize = (float)overall / (float)(1024*1024);
		} else {
			totalSizeText = String.format("%.1f", (float)total / (float)1024 ) + "KB";
			sizeFormat = "%.1f";
			currentSize = (float)overall / (float)1024;
		}
		
		// set size indicator
		String sizeIndicator = String.format(sizeFormat, currentSize) + "/" + totalSizeText;
		this.tv_Size.setText(sizeIndicator);
		
		// calculate and deisplay remaining time..
		float fSecs = (float) timeRemaining / (float)1000;
		// timeRemaining is in milliseconds: 125400 gives fSecs 125.4, mins 2 and secs 5, shown as
		// "2 minutes 5 seconds".
		mins = (int) (fSecs / (float)60);
		secs = (int) (fSecs - mins * 60);
		timeUnitsRemaining = "";
		// Zero minutes or seconds add nothing, so under one second the text is empty; exactly 1
		// uses the singular, e.g. 61000 gives "1 minute 1 second".
		if(mins > 1) {
			timeUnitsRemaining = String.valueOf(mins) + " minutes ";
		} else if(mins > 0) {
			timeUnitsRemaining = String.valueOf(mins) + " minute ";
		}
		if (secs > 1) {
			timeUnitsRemaining += String.valueOf(secs) + " seconds";
		} else if(secs > 0) {
			timeUnitsRemaining += String.valueOf(secs) + " second";
		}
		this.tv_TimeRemaining.setText(timeUnitsRemaining);
	}
	
	private void returnToMainView() {
		// Uses the same flags and FromDownload extra as the notifier intent in onCreate, so
		// MainViewActivity sees both routes the same way.
		Intent notifierIntent = new Intent(getApplicationContext(),MainViewActivity.class);
	    notifierIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    notifierIntent.putExtra("FromDownload", true);
		startActivity(notifierIntent);
	}
	
	private void showMessageAndReturnToMainView(String message) {
		// show a message and redirect to the main view..
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle("NEEM KENNIS");
		alertBuilder.setMessage(message);
		// Not cancelable, so back cannot close the dialog; only its button, which opens
		// MainViewActivity.
		alertBuilder.setCancelable(false);
		alertBuilder.setPositiveButton("Goed",new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				returnToMainView();
				dialog.cancel();
			}
		});
		alertBuilder.create().show();
	}
	
	/**
	 * Pause and resume act only in the matching downloadActive state; cancel has no such check.
	 * Resume, enabled from the start, also waits until the service has connected.
	 */
	public void onPauseDownload(View v) {
		if (this.downloadActive){
			PauseDownload();
		}
	}
	
	public void onResumeDownload(View v) {
		// mRemoteService stays null until the service connects, and this check keeps an early tap
		// on resume from reaching it.
		if(!this.downloadActive && this.mRemoteService != null) 
			ResumeDownload();
	}
	
	public void onCancelDownload(View v) {
		CancelDownload();
	}
	
	private void PauseDownload() {
		// These are requests only; the resulting state arrives later through
		// onDownloadStateChanged, which also resets the buttons.
		this.mRemoteService.requestPauseDownload();
	}


	private void ResumeDownload() {
		this.mRemoteService.requestContinueDownload();
	}
	
	private void CancelDownload() {
		this.mRemoteService.requestAbortDownload();
	}

}
