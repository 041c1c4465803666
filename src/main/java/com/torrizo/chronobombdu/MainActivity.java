/*
 * Runs a scenario through a tiComponent and ties it to the Android lifecycle, the microphone and a
 * startup question. onCreate builds the component, its views and a microphone thread, then asks
 * whether the user has the card. onStart lays out the views again and loads the scenario on a
 * background thread, first extracting it from the assets into the cache when it is absent. The
 * component calls back into setInputInfo. The flags isDFusionReady and isConfirmedTracker decide
 * when "reset" is sent: on DfusionReady if the question was already answered, or on the "Ja"
 * answer if the component was already ready.
 */
package com.torrizo.chronobombdu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import ti.dfusionmobile.tiComponent;

public class MainActivity extends Activity 
{
	private static final String LOGTAG = MainActivity.class.getName();

	/**
	 * Path under the cache directory where the extracted .dpd file is expected; loadScenario also
	 * takes the folder name from it.
	 */
	private static final String SCENARIO = "/Scenario/project_ln.dpd";

	private AudioManager m_audioManager;
	private FrameLayout _frameLayout;
	private tiComponent m_tiComponent;
	private View DFusionView;
	private RelativeLayout loadingScreen;
	private String m_currentGLVersion;
	private MicrophoneManager m_microphoneManager;

	/**
	 * Both flags are written and read only on the UI thread, in the dialog clicks and the
	 * runOnUiThread block, so each check sees the other's update.
	 */
	private Boolean isConfirmedTracker = false;
	private Boolean isDFusionReady = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		m_tiComponent = new tiComponent(this);	

		// notify intExt of renderer type
		m_tiComponent.setRendererType(this.GetGLVersion());

		// GetGLVersion caches its first answer, so both calls agree; the extra request is posted
		// only for the ES2 renderer.
		if (this.GetGLVersion().equals("TI_RENDERER_GLES2"))
		{
			String cmd = "0C0A0FCCFC3049989F719D5CA92463B0";
			String[] args = new String[] {"GLES2_8880D"};
			m_tiComponent.postRequest(cmd, args);
		}

		DFusionView = this.getLayoutInflater().inflate(R.layout.main, null);

		// This overlay is shown on every resume and hidden once the component reports
		// DfusionReady.
		loadingScreen = DFusionView.findViewById(R.id.loadingScreen); 

		initComponent();

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		m_audioManager = ((AudioManager)getSystemService(Context.AUDIO_SERVICE));

		// Ask if the user has the Tracker
		if(!this.isConfirmedTracker)
			showDialog(0);
		
		// The manager thread waits until a BrushFinished callback calls wakeup, so the microphone
		// is not sampled before then.
		this.InitializeAudioRecorder();
	}

	/**
	 * Samsung gt-p5210 gets the Tab3 variant, with capped levels and narrower margins; every other
	 * device gets the base manager.
	 */
	private void InitializeAudioRecorder()
	{
		// Start sampling microphone
		if ((android.os.Build.BRAND.equalsIgnoreCase("samsung")) && (android.os.Build.MODEL.equalsIgnoreCase("gt-p5210")))
			m_microphoneManager = new MicrophoneManagerTab3(m_tiComponent);
		else
			m_microphoneManager = new MicrophoneManager(m_tiComponent);

		m_microphoneManager.start();
	}

	/*
	 * Return the GL version we are going to use.
	 * Every device uses OpenGL ES1 except the models
	 * Nexus 7, Coolpad8750 and gt-p5210, which use OpenGL ES2.
	 */
	public String GetGLVersion()
	{
		// The first call fixes the answer in m_currentGLVersion; later calls return it without
		// checking the model again.
		if (m_currentGLVersion != null)
			return m_currentGLVersion;    	

		// "Nexus 7" and "Coolpad8750" must match exactly, including case, while gt-p5210 matches
		// in any case.
		if (android.os.Build.MODEL.contentEquals("Nexus 7") ||    		
				android.os.Build.MODEL.contentEquals("Coolpad8750") ||
				android.os.Build.MODEL.equalsIgnoreCase("gt-p5210"))
		{
			m_currentGLVersion = "TI_RENDERER_GLES2";
			Log.i(LOGTAG, "*** OPENGL|ES 2 ACTIVATED ***");
		}
		else
		{
			m_currentGLVersion = "TI_RENDERER_GLES1";
			Log.i(LOGTAG, "*** OPENGL|ES 1 ACTIVATED ***");
		}

		return m_currentGLVersion;
	}

	public void initComponent()
	{
		// Each call builds a new frame layout and content view, so onStart can rebuild the view
		// stack after onStop has terminated the component.
		_frameLayout = new FrameLayout(this);

		m_tiComponent.initialize(_frameLayout);
		setContentView(_frameLayout);

		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams
				(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);  
		this.addContentView(DFusionView, lp);

		m_tiComponent.activateAutoFocusOnDownEvent(true);

		// The component calls setInputInfo by this name, so renaming the method cuts off every
		// event.
		m_tiComponent.registerCommunicationCallback("setInputInfo",this,"setInputInfo");
	}

	@Override
	public void onStart()
	{	
		Log.i(LOGTAG,"onStart");
		initComponent();
		super.onStart();

		// Loading runs on every start, after the views are attached again.
		loadScenario();	
	}

	@Override
	public void onResume() 
	{    	
		Log.i(LOGTAG,"onResume");

		super.onResume();

		loadingScreen.setVisibility(View.VISIBLE);				

		m_tiComponent.onResume();

		m_tiComponent.playScenario();

		// Any ringer mode other than normal, such as silent or vibrate, sets the music stream to
		// volume 0; nothing here restores it.
		boolean silent = (m_audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) ;
		if(silent)
		{
			m_audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_PLAY_SOUND);  
		}
	}

	@Override
	public void onStop()
	{
		Log.i(LOGTAG,"onStop");
		super.onStop();		

		// initComponent and loadScenario in onStart set the component up again after this.
		m_tiComponent.terminate();
		_frameLayout = null;		
	}

	@Override
	public void onDestroy()
	{
		Log.i(LOGTAG,"onDestroy");
		super.onDestroy();		

		// Ends the microphone thread, which frees the recorder.
		m_microphoneManager.interrupt();
		_frameLayout = null;
		m_tiComponent = null;
	}

	@Override
	public void onPause() 
	{
		Log.i(LOGTAG,"onPause");
		super.onPause();

		// The scenario is paused before the component's own onPause, the reverse of onResume,
		// which resumes the component first and then plays.
		m_tiComponent.pauseScenario();
		m_tiComponent.onPause();		
	}

	public void loadScenario()
	{
		// Extraction and loading run off the UI thread; the DfusionReady callback later hides the
		// loading screen.
		Thread loadThread = new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				String cacheDPDFile = MainActivity.this.getCacheDir().getAbsolutePath() + SCENARIO;

				File file = new File(cacheDPDFile);

				// Extraction is skipped once the .dpd file exists in the cache, so only a first
				// run or a cleared cache pays for it.
				if (!file.exists())
				{
					File scenarioFile = new File( MainActivity.this.getAssets() + SCENARIO);
					// The parent folder of ".../Scenario/project_ln.dpd" is "Scenario", so baseDir
					// becomes "<cache>/Scenario/" and the asset read is "Scenario/Scenario.zip".
					String scenarioFolder = scenarioFile.getParentFile().getName();
					// Extract the zipped scenario from the assets into the cache folder
					String baseDir      = MainActivity.this.getCacheDir().getAbsolutePath() + "/" + scenarioFolder + "/";
					String zipFile      = scenarioFolder +  "/Scenario.zip";

					unzip(zipFile, baseDir);
				}

				// Loading goes ahead even when extraction failed, since unzip reports nothing.
				m_tiComponent.loadScenario(cacheDPDFile);
			}
		}, "DFusionLoading");
		loadThread.start();
	}

	/* Application event callback */ 
	public void setInputInfo(String[] values)
	{
		// values[0] names the event, so the array must hold at least one element.
		Log.i(LOGTAG,"setInputInfo" + values[0]);

		// Only DfusionReady, KeyDown and BrushFinished are handled, and other names are ignored.
		// BrushFinished wakes the microphone thread, which sends "Blow" after five peak samples
		// and then sleeps again.
		if (values[0].equals("DfusionReady"))
		{
			// The view change needs the UI thread, and running there also keeps isDFusionReady in
			// step with the dialog handlers.
			runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{    				    					
					isDFusionReady = true;

					loadingScreen.setVisibility(View.GONE);		

					// Tell the scenario when running on a tablet
					boolean isTablet = getResources().getBoolean(R.bool.isTablet);	
					if (isTablet)
					{
						m_tiComponent.enqueueCommand("isTablet", new String[0]);
					}

					// Reset is sent here only if the user has already answered; otherwise the "Ja"
					// handler sends it later.
					if(isConfirmedTracker)
						m_tiComponent.enqueueCommand("reset", new String[0]);
				}

			});

		}
		else if(values[0].equals("KeyDown"))
		{
			Log.i(LOGTAG, "KeyDown");

			Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			// Vibrate for 200 milliseconds
			v.vibrate(200);  
		}
		else if(values[0].equals("BrushFinished"))
		{
			// Start sampling microphone for the next peak sample
			m_microphoneManager.wakeup();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{	    
		// Only the three volume keys are consumed. Returning false for other keys leaves them to
		// the system, and volume up or down moves the music stream and shows the volume bar.
		boolean result = true;

		switch(keyCode)
		{
		default:
			result = false;
			break;
		case KeyEvent.KEYCODE_VOLUME_MUTE:
			m_audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			m_audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			m_audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			break;
		}
		return result;
	}

	/**
	 * I/O errors end extraction quietly; entries written in full before the error remain, and the
	 * one being written is deleted so the next launch extracts it again.
	 */
	private void unzip(String _zipFile, String _targetLocation)
	{
		// Entries are copied in 4096-byte chunks; read returns -1 at the end of the current entry,
		// not of the archive.
		int BUFFER = 4096;
		BufferedOutputStream dest = null;
		ZipInputStream zin = null;
		File partFile = null;

		try 
		{ 
			InputStream inputAssets  = this.getAssets().open(_zipFile);		
			zin                      = new ZipInputStream(inputAssets);
			ZipEntry ze              = null;

			while ((ze = zin.getNextEntry()) != null) 
			{
				// Entry names are appended as they stand, so "a/b.dat" becomes
				// "<cache>/Scenario/a/b.dat".
				String targetLocation = _targetLocation + ze.getName();
				File targetFile       = new File(targetLocation);

				// Entries already present are kept as they are
				if (!targetFile.exists())
				{
					if(ze.isDirectory()) 
					{
						targetFile.mkdirs();
					} 
					else 
					{	
						// Parent folders are made even when the archive has no directory entry for
						// them.
						targetFile.getParentFile().mkdirs();
						// This stays set until the entry is fully written, so the IOException
						// handler knows which file is incomplete.
						partFile = targetFile;
						FileOutputStream fout = new FileOutputStream(targetFile);
						// Open buffer in write mode
						dest = new BufferedOutputStream(fout, BUFFER);

						int count;
						byte data[] = new byte[BUFFER];

						while ((count = zin.read(data, 0, BUFFER)) != -1) 
						{
							dest.write(data, 0, count);
						}

						// flushing output
						dest.flush();
						dest.close();
						partFile = null;
					}
				}
			}

			//close input stream
			zin.close();  
		}
		catch(FileNotFoundException e) 
		{
		}
		catch(IOException e)
		{
			if (partFile != null)
				partFile.delete();
		}
		finally
		{
			//close file handle
			if (dest != null)
				try {
					dest.close();
				} catch (IOException e) {	
				}
			if (zin != null)
				try {
					zin.close();
				} catch (IOException e) {	
				}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog = null;
		switch(id)
		{
		case 0:
			// Ask whether the user owns the special card
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// "Nee" opens a document through an ACTION_VIEW intent, and "Ja" confirms the card;
			// either answer sets isConfirmedTracker.
			builder.setMessage("Ben je in bezit van de speciale kaart uit het spel?")
			.setCancelable(true)
			.setPositiveButton("Nee", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) 
				{
					dialog.cancel();
					
					Uri uri = Uri.parse("http://www.boardgames.example/images/Chronobomb.pdf");
					Intent it  = new Intent(Intent.ACTION_VIEW,uri);
					startActivity(it);
					
					MainActivity.this.isConfirmedTracker = true;
				}
			})
			.setNegativeButton("Ja", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();

					MainActivity.this.isConfirmedTracker = true;
					
					// If the component is already ready, reset is sent here; otherwise
					// setInputInfo sends it on DfusionReady.
					if(MainActivity.this.isDFusionReady)
						m_tiComponent.enqueueCommand("reset", new String[0]);
				}
			});

			dialog = builder.create();	        	
			break;
		default:        
			// Only id 0 is defined; any other id yields no dialog.
			dialog = null;
		break;
		}
		return dialog;
	}
}
