/*
 * Lets the user pick a file from the gallery, camera, video camera, a file browser or a share
 * intent, checks it, and uploads it with a comment through FSUploader. populateFileInfo is the
 * single entry for every source: it fills the shared fileUri, fileName, fileSize and fileStream
 * fields and enables the upload button only for an acceptable file. The upload button builds an
 * FSUploader, and its listener callbacks drive the progress dialog, the success notification and
 * the link dialog. Those callbacks post their UI work through the handler. The uploader and
 * progress dialog are carried across configuration changes, while the chosen file and comment go
 * through the saved instance state.
 */
package com.elredor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.elredor.android.utils.IFileBrowser;
import com.elredor.android.utils.TwitterClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FSMain extends Activity implements FSUploader.FSUploaderListener{

	/**
	 * Upper bound in bytes: 50 × 1024 × 1024 = 52,428,800. A file of exactly this size is accepted
	 * and one byte more is rejected.
	 */
	private static final int MAX_SIZE = 50*1024*1024;

	/**
	 * Request codes passed to startActivityForResult so onActivityResult can tell which picker
	 * answered.
	 */
	private static final int IMAGE_GALLERY_ACTIVITY = 1001;
	private static final int CAMERA_ACTIVITY = 1002;
	private static final int VIDEO_GALLERY_ACTIVITY = 1003;
	private static final int VIDEO_CAMERA_ACTIVITY = 1004;
	private static final int FILE_BROWSER_ACTIVITY = 1005;

	/**
	 * Dialog ids for showDialog; Android builds each one once in onCreateDialog and reuses it
	 * until removeDialog.
	 */
	private static final int DIALOG_PROGRESS = 1;
	private static final int DIALOG_INFINITE_PROGRESS = 2;
	private static final int DIALOG_OPTIONS_LIST = 3;
	private static final int DIALOG_VIEW_URL = 4;

	/**
	 * Every success notification uses this id, so a new one replaces the previous one rather than
	 * stacking.
	 */
	private static final int FILESOCIAL_UPLOAD_NOTIFICATION = 1;
	
	private static final String TAG = "FSMain";
	/**
	 * Columns read by populateFileInfo when the file is reached through a content Uri rather than
	 * a path.
	 */
	private static final String[] PROJECTION = new String[] { MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE };	

	/**
	 * Selected file state, written only by populateFileInfo and reset by clearState; fileStream is
	 * the open stream handed to the next FSUploader.
	 */
	private Uri fileUri;
	private String fileName;
	private long fileSize;
	private InputStream fileStream;

	
	private ProgressDialog mProgressDialog;
	private ProgressDialog mInfiniteProgressDialog;
	/**
	 * Created while the activity is constructed, so posted runnables run on the UI thread even
	 * when uploader or scanner callbacks come from elsewhere.
	 */
	private Handler handler = new Handler();
	private TextView fileTextView;
	private ImageButton uploadButton;
	private CheckBox postCheckBox;
	private EditText commentEditText;
	private TextView charsLeftTextView;
	private SharedPreferences settings;
	/**
	 * Stays null until an upload is started, and is set back to null by clearState; it is restored
	 * in onCreate after a configuration change.
	 */
	private FSUploader uploader;


	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// A cached dialog is not rebuilt, so each showDialog resets the bar here to the current
		// file's size and to zero progress. The int cast cannot overflow because fileSize is at
		// most MAX_SIZE.
		switch (id) {
		case DIALOG_PROGRESS:
			mProgressDialog.setMax((int) fileSize);
			mProgressDialog.setProgress(0);
			break;
		default:
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case DIALOG_PROGRESS:
			mProgressDialog = new ProgressDialog(this);
			// Back cannot close the bar; only the cancel button stops the upload, by asking the
			// uploader to cancel.
			mProgressDialog.setCancelable(false);
			mProgressDialog.setIcon(R.drawable.app_icon_32);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setMax((int) fileSize);
			mProgressDialog.setMessage(this.getText(R.string.uploading_text));
			mProgressDialog.setButton(this.getText(R.string.cancel_button), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (Log.isLoggable(TAG, Log.DEBUG)) {
						Log.d(TAG,"Upload has been cancelled");
					}
					if(uploader != null){
						uploader.cancelUpload();
					}
				}});
			dialog = mProgressDialog;
			break;
		case DIALOG_INFINITE_PROGRESS:
			mInfiniteProgressDialog = new ProgressDialog(this);
			mInfiniteProgressDialog.setCancelable(false);
			mInfiniteProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mInfiniteProgressDialog.setMessage(this.getText(R.string.loading_attachement));
			dialog = mInfiniteProgressDialog;
			break;
		case DIALOG_OPTIONS_LIST:
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.open_options_text)
			.setIcon(R.drawable.app_icon_32)
			.setItems(R.array.file_type_array,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Cases follow the order of the entries in file_type_array, so adding or
					// reordering entries there needs the same change here.
					switch (which) {
					case 0:
						Intent getImageIntent = new Intent(Intent.ACTION_GET_CONTENT);
						getImageIntent.setType("image/*");
						getImageIntent.addCategory(Intent.CATEGORY_OPENABLE);
						startActivityForResult(getImageIntent, IMAGE_GALLERY_ACTIVITY);
						break;
					case 1:
						Intent getVideoIntent = new Intent(Intent.ACTION_GET_CONTENT);
						getVideoIntent.setType("video/*");
						getVideoIntent.addCategory(Intent.CATEGORY_OPENABLE);
						startActivityForResult(getVideoIntent, VIDEO_GALLERY_ACTIVITY);
						break;
					case 2:
						Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						startActivityForResult(imageCaptureIntent, CAMERA_ACTIVITY);
						break;
					case 3:
						Intent videoCaptureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
						startActivityForResult(videoCaptureIntent, VIDEO_CAMERA_ACTIVITY);
						break;
					case 4:
						Intent fileBrowser = new Intent(FSMain.this, IFileBrowser.class);
						startActivityForResult(fileBrowser, FILE_BROWSER_ACTIVITY);
						break;
					default:
						break;
					}
				}}).create();
			break;
		case DIALOG_VIEW_URL:
			// The link shown as the title is read once when the dialog is built, which is why
			// clearState removes the dialog after each upload.
			dialog = new AlertDialog.Builder(this)
			.setTitle(uploader.getMediaUrl())
			.setIcon(R.drawable.app_icon_32)
			.setCancelable(true)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					clearState();
				}})
			.setItems(R.array.url_open_array,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(uploader.getMediaUrl()));
						startActivity(intent);
						break;
					case 1:
						ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
						clipboard.setText(uploader.getMediaUrl());
						break;
					default:
						break;
					}
					// Opening the link and copying it both end the upload cycle, so the form is
					// emptied for the next file.
					clearState();
				}}).create();
			break;
		default:
			dialog = null;
			break;
		}

		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// The same preferences file FSLogin writes, so the logout item can read and remove the
		// stored credentials.
		settings = getSharedPreferences(FSLogin.PREFS_NAME, Context.MODE_PRIVATE);

		fileTextView = (TextView) findViewById(R.id.FileNameTextView);
		commentEditText = (EditText) findViewById(R.id.CommentEditText);
		commentEditText.setOnKeyListener(new View.OnKeyListener() {
			private final int MAX_CHARS = Integer.parseInt(FSMain.this.getString(R.string.max_chars));

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only refreshes the counter while the text fits; the TextWatcher below trims any
				// excess and updates the counter itself.
				int charsLeft = MAX_CHARS - FSMain.this.commentEditText.getText().toString().length();
				if(charsLeft >= 0) {
					FSMain.this.charsLeftTextView.setText(Integer.toString(charsLeft));
				}
				else {
					if (Log.isLoggable(TAG, Log.INFO)) {
						Log.d("onKey", "Max chars limit exceeded");
					}

				}
				return false;
			}

		});

		commentEditText.addTextChangedListener(new TextWatcher(){
			private final int MAX_CHARS = Integer.parseInt(FSMain.this.getString(R.string.max_chars));

			public void afterTextChanged(Editable s) {
				if(s.length() > MAX_CHARS) {
					// Trims from the end. With a limit of, say, 10 and a paste that gives 13
					// characters, positions 10 to 12 are deleted and the counter shows 0. The
					// deletion triggers this watcher again, and that second pass finds the text
					// within the limit.
					s.delete(MAX_CHARS, s.length());
					if (Log.isLoggable(TAG, Log.DEBUG)) {
						Log.d(TAG,"Max chars limit exceeded");
					}

				}
				FSMain.this.charsLeftTextView.setText(Integer.toString(MAX_CHARS - s.length()));				
			}
			public void beforeTextChanged(CharSequence s, int start, int count,int after){}
			public void onTextChanged(CharSequence s, int start, int before, int count){}
		});

		charsLeftTextView = (TextView) findViewById(R.id.CharsTextView);
		// Sets the initial counter, because neither listener runs until the text changes.
		charsLeftTextView.setText(Integer.toString(Integer.parseInt(getString(R.string.max_chars)) - commentEditText.getText().toString().length()));

		postCheckBox = (CheckBox) findViewById(R.id.PostCheckBox);

		ImageButton browseButton = (ImageButton) findViewById(R.id.BrowseButton);
		browseButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_OPTIONS_LIST);
			}});

		uploadButton = (ImageButton) findViewById(R.id.UploadButton);
		// uploadListener is a field initializer, so it already exists when onCreate runs.
		uploadButton.setOnClickListener(uploadListener);
		uploadButton.setEnabled(false);
	
		Intent intent = this.getIntent();
		// Shared content from another app arrives as ACTION_SEND with the file Uri in
		// EXTRA_STREAM; a missing stream reaches populateFileInfo as null and shows the invalid
		// file message.
		if(intent != null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_SEND)) {
			Uri fileUri = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
			populateFileInfo(fileUri);
		}
		
		// After a configuration change the old instance's uploader is still running; pointing its
		// listener at this instance lets its progress and results reach the new screen.
		if(getLastNonConfigurationInstance() != null) {
			uploader = ((FSContext)getLastNonConfigurationInstance()).getUploader();
			if(uploader != null) {
				uploader.setStatusListener(this);
			}
			mProgressDialog = ((FSContext)getLastNonConfigurationInstance()).getProgressDialog();
		}

	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Carries the running uploader and its progress dialog to the next instance after a
		// configuration change.
		return new FSContext(uploader, mProgressDialog);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if(savedInstanceState != null) {
			if(fileUri != null) {
				// Only the Uri and comment are saved; name, size and stream are rebuilt from the
				// Uri on restore.
				savedInstanceState.putString("fileUri", fileUri.toString());
			}
			savedInstanceState.putString("messageText",commentEditText.getText().toString());
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if(savedInstanceState != null) {
			String fileUri = savedInstanceState.getString("fileUri");
			String comment = savedInstanceState.getString("messageText");
			if(comment != null) {
				commentEditText.setText(comment);
			}
			if(fileUri != null) {
				// Rerunning populateFileInfo reopens the stream and recomputes the upload button
				// state instead of trusting saved values.
				populateFileInfo(Uri.parse(fileUri));
			}
		}
	}

	@Override
	protected void onNewIntent (Intent intent) {
		super.onNewIntent(intent);
		// Same share handling as in onCreate, for an ACTION_SEND delivered to an instance that
		// already exists.
		if(intent != null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_SEND)) {
			Uri fileUri = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
			populateFileInfo(fileUri);
		}		
	}
	
	private void clearState() {
		fileUri = null;
		fileName = null;
		fileSize = 0;
		fileStream = null;
		uploader = null;
		// The link dialog is built with one upload's link as its title: the next upload builds its own.
		removeDialog(DIALOG_VIEW_URL);
		commentEditText.setText("");
		commentEditText.setHint(R.string.comment_sample_text);
		fileTextView.setText(R.string.no_file_selected_label);
		uploadButton.setEnabled(false);
	}

	/**
	 * When a request completes, this function is called. 
	 * it reads the data and updates the state depending on the 
	 * requestCode
	 * 
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK, such as a picker closed without a choice, fall through and
		// change nothing.
		super.onActivityResult(requestCode, resultCode, data);
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "Result received with requestCode: " + requestCode + " and ResultCode: " + resultCode);
		}

		if(resultCode == RESULT_OK)	{
			switch(requestCode) {
			case IMAGE_GALLERY_ACTIVITY:
				populateFileInfo(data.getData());
				break;
			case CAMERA_ACTIVITY:	
				
				Uri cameraUri = data.getData();
				
				/*
				 * Without a Uri in the result, the picture comes as a bitmap in
				 * the extras: store it in the media store to get a Uri for it.
				 */
				
 				if(cameraUri == null) {
					// insertImage returns the new media store entry as a string Uri. The bitmap is
					// then written again as a JPEG at quality 90 to that Uri before being
					// recycled.
					Bitmap bmp =  (Bitmap)data.getExtras().get("data");
					try {
						cameraUri = Uri.parse(
								MediaStore.Images.Media.insertImage(getContentResolver(), bmp, null, null));
						OutputStream os = getContentResolver().openOutputStream(cameraUri);
						bmp.compress(Bitmap.CompressFormat.JPEG, 90, os);
						os.close();
					} catch (Exception e) {
						populateFileInfo(null);
					}
					finally {
						bmp.recycle();
					}
				}
				
				try {
					// The media file's path on disk is looked up so the media scanner can index
					// it; the scan's completion then calls populateFileInfo with the scanned Uri.
					Cursor c = getContentResolver().query(cameraUri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
					String path = null;
					if (c != null && c.moveToNext()) {
						path = c.getString(c.getColumnIndex(MediaStore.MediaColumns.DATA));
					}
					c.close();
					if(path != null) {
						new FSMediaScanner(this, path);
					}
					else {
						showToast(getString(R.string.error_retrieving_media));
					}	
				} catch (Exception e) {
					showToast(getString(R.string.error_retrieving_media));
				}
				break;
			case VIDEO_GALLERY_ACTIVITY:
				populateFileInfo(data.getData());
				break;
			case VIDEO_CAMERA_ACTIVITY:
				try {
					// A recorded video is handled like a camera picture: resolve the path, scan
					// it, and pick up the file when the scan completes.
					Cursor c = getContentResolver().query(data.getData(), new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
					String path = null;
					if (c != null && c.moveToNext()) {
						path = c.getString(c.getColumnIndex(MediaStore.MediaColumns.DATA));
					}
					c.close();
					if(path != null) {
						new FSMediaScanner(this, path);
					}
					else {
						showToast(getString(R.string.error_retrieving_media));
					}
				}
				catch (Exception e) {
					showToast(getString(R.string.error_retrieving_media));
				}
				break;
			case FILE_BROWSER_ACTIVITY:
				populateFileInfo(data.getData());
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu, menu);
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG,"Applciation menu created");
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG,"Options item selected: " + item.getItemId());
		}

		boolean handled = false;
		switch(item.getItemId()) {
		case R.id.logout_item:
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG,"Loggin out!");
			}
			// The stored credentials are read before they are removed below, so the session end
			// request still gets them.
			TwitterClient client = new TwitterClient(TwitterClient.END_SESSION, settings.getString("username", null),
					settings.getString("password", null));
			client.start();

			SharedPreferences.Editor ed = settings.edit();
			ed.remove("username");
			ed.remove("password");
			ed.commit();

			Intent i = new Intent(this, FSLogin.class);
			startActivity(i);
			// Finishing this activity leaves the login screen as the only place to continue from.
			finish();
			handled = true;
			break;
		default:
			break;
		}
		return handled;
	}

	private void populateFileInfo(Uri uri) {
		try {
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG,"File uri: " + uri);
			}
			if(uri != null) {
				if (Log.isLoggable(TAG, Log.DEBUG)) {
					Log.d(TAG,"Uri type: " + uri.getScheme());
				}
				// Files inside this app's own data directory are refused before any field changes.
				if(isApplicationDataFile(uri)) {
					throw new FileNotFoundException("File not valid");
				}
				// The Uri is kept even if the checks below reject the file, so the upload button
				// reruns them against the same Uri.
				fileUri = uri;
				// Nothing of the previous file stays selected until the new one is accepted below.
				fileName = null;
				fileSize = 0;
				uploadButton.setEnabled(false);
				fileTextView.setText(R.string.no_file_selected_label);
				// A Uri whose path exists on disk is measured directly; otherwise only content
				// Uris are looked up, and any other case leaves name and size empty so a check
				// below rejects it.
				File f = new File(fileUri.getPath());
				if(f.exists()) {
					if (Log.isLoggable(TAG, Log.DEBUG)) {
						Log.d(TAG,"Handling the Uri " + fileUri.toString() + " as a file");
					}
					fileName = fileUri.getLastPathSegment();
					fileSize = f.length();
				}
				else if(fileUri.getScheme().equalsIgnoreCase("content")) {
					if (Log.isLoggable(TAG, Log.DEBUG)) {
						Log.d(TAG,"Handling the Uri " + fileUri.toString() + " as a content");
					}
					Cursor c = getContentResolver().query(fileUri, PROJECTION, null, null, null);
					if(c.moveToFirst()){
						fileName = c.getString(c.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
						fileSize = c.getLong(c.getColumnIndex(MediaStore.MediaColumns.SIZE));
					}
					c.close();
				}
				// Only one stream is held at a time: the one for the previous file is closed
				// before the new one is opened.
				if(fileStream != null) {
					fileStream.close();
				}
				fileStream = getContentResolver().openInputStream(fileUri);

				// Checked after the lookups, so an empty file, a content row without a size, or a
				// missing row all end here.
				if(fileSize == 0) {
					throw new FileNotFoundException("File size is 0");
				}

				if(fileName == null || fileName.length() == 0) {
					throw new FileNotFoundException("File name not valid");
				}
				
				// A 60 MB video is 62,914,560 bytes, more than 52,428,800, so it ends here with
				// the button off and the size toast shown.
				if(fileSize > MAX_SIZE) {
					if (Log.isLoggable(TAG, Log.ERROR)) {
						Log.e(TAG, "File size exceeds the maximun allowed");
					}
					uploadButton.setEnabled(false);
					fileTextView.setText(R.string.no_file_selected_label);
					showToast(getString(R.string.error_file_size));
				}
				else {
					fileTextView.setText(fileName);
					fileTextView.setSelected(true);
					uploadButton.setEnabled(true);
				}
			}
			else {
				throw new FileNotFoundException("File not valid");
			}
		}
		catch(Exception e) {
			// Neither the log nor a toast takes a null message.
			String message = e.getMessage() != null ? e.getMessage() : "File not valid";
			if (Log.isLoggable(TAG, Log.ERROR)) {
				Log.e(TAG,message);
			}
			showToast(message);
		}

	}


	/**
	 * Returns true only for a file Uri or a Uri with no scheme, when the path's canonical form
	 * lies in the app data directory. Canonical paths resolve "..": a path like
	 * <dataDir>/files/../shared_prefs/x becomes <dataDir>/shared_prefs/x and is caught. Requiring
	 * the separator keeps a sibling such as <dataDir>2/x from matching.
	 */
	private boolean isApplicationDataFile(Uri uri) throws IOException {
		String scheme = uri.getScheme();
		if(scheme != null && !scheme.equalsIgnoreCase("file")) {
			return false;
		}
		String path = uri.getPath();
		if(path == null) {
			return false;
		}
		String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
		String filePath = new File(path).getCanonicalPath();
		return filePath.equals(dataDir) || filePath.startsWith(dataDir + File.separator);
	}

	@SuppressWarnings("deprecation")
	public void doNotify(String title, String url) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

		int icon = R.drawable.app_icon;
		CharSequence tickerText = title;
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);
		// Tapping the notification opens the link through ACTION_VIEW and also removes the
		// notification.
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		Context context = getApplicationContext();
		CharSequence contentTitle = getText(R.string.app_name);
		CharSequence contentText = title;

		Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
		notificationIntent.setData(Uri.parse(url));
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

		mNotificationManager.notify(FILESOCIAL_UPLOAD_NOTIFICATION, notification);
	}
	
	// Utility classes
	
	/**
	 * General helper function to show toast messages. Take into account
	 * that showing toast messages need to be run from the UI thread    
	 * 
	 */
	private void showToast(final String messageText) {
		// Posting through the handler lets the uploader's callbacks call this from any thread.
		handler.post(new Runnable() {
			public void run() {
				Toast toast = Toast.makeText(FSMain.this, messageText, Toast.LENGTH_LONG);		        		        
				toast.setGravity(Gravity.CENTER, 0, 0);	        
				toast.show();
			}
		});
	}
	
	/**
	 * Holder for what onRetainNonConfigurationInstance hands to the next instance: the uploader
	 * and its progress dialog.
	 */
	private static final class FSContext {
		private FSUploader contextUploader;
		private ProgressDialog contextProgressDialog;

		public FSContext(FSUploader up, ProgressDialog dialog) {
			contextUploader = up;
			contextProgressDialog = dialog;
		}

		public FSUploader getUploader() {
			return contextUploader;
		}

		public ProgressDialog getProgressDialog() {
			return contextProgressDialog;
		}

	}

	/**
	 * Connecting starts the chain: the spinner is shown when the connection is up, then the scan
	 * runs, then completion loads the file and hides the spinner. The show is posted before
	 * scanFile is called, so the handler always runs it before the dismiss posted at completion.
	 */
	private final class FSMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

		private MediaScannerConnection connection;
		private String path;

		public FSMediaScanner (Context context, String path) {
			connection = new MediaScannerConnection(context, this);
			this.path = path;
			connection.connect();
		}

		@Override
		public void onScanCompleted(String path, final Uri uri) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					// The Uri from the scan goes through the same checks as any other source; if
					// it is null, the invalid file message is shown.
					populateFileInfo(uri);
					dismissDialog(DIALOG_INFINITE_PROGRESS);
				}
			});
			connection.disconnect();
		}

		@Override
		public void onMediaScannerConnected() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					showDialog(DIALOG_INFINITE_PROGRESS);
				}
			});
			connection.scanFile(path, null);
		}
	}

	@Override
	public void onUploadStarted() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// onPrepareDialog resets the bar's maximum to the current file's size each time
				// this shows.
				showDialog(DIALOG_PROGRESS);
			}
		});
	}

	@Override
	public void onUploadProgress(final int progress) {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG,"Updating progress bar to value: " + progress);
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Progress is measured against the maximum set from fileSize in onPrepareDialog.
				mProgressDialog.setProgress(progress);
			}
		});
	}

	@Override
	public void onUploadFinished() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				dismissDialog(DIALOG_PROGRESS);
			}
		});

		// A response code of 0 gets a generic error. A 200 is judged by the status text: "ok"
		// gives the notification and link dialog, and "fail" shows the message returned with it.
		// Any other code is shown with its response message.
		if(uploader.getResponseCode() == 0) {
			showToast(getString(R.string.error_unknown));
		}
		else if(uploader.getResponseCode() == 200) {
			if(uploader.getStatus().equalsIgnoreCase("ok")) {
				doNotify("Upload succesfully finished", uploader.getMediaUrl());
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Shown through the handler; the dialog reads the link from the uploader
						// while it is built, before any clearState can set the uploader to null.
						showDialog(DIALOG_VIEW_URL);
					}
				});
			}
			else if(uploader.getStatus().equalsIgnoreCase("fail")) {
				showToast(uploader.getErrMsg());
			}
		}
		else {
			if (Log.isLoggable(TAG, Log.ERROR)) {
				Log.e(TAG, "Error sending the file: " + uploader.getResponseCode() + " " + uploader.getResponseMessage());
			}
			showToast("Error sending the file: " + uploader.getResponseCode() + " " + uploader.getResponseMessage());
		}
	}
	private View.OnClickListener uploadListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A new uploader is built on each click from the currently selected file, name, size
			// and comment. A failed upload has read the stream to its end: the file is opened again.
			populateFileInfo(fileUri);
			// A file that no longer passes the checks disables the button, and nothing is
			// uploaded.
			if(!uploadButton.isEnabled()) {
				return;
			}
			uploader = new FSUploader(FSMain.this, fileStream, fileName, fileSize, commentEditText.getText().toString());
			uploader.setStatusListener(FSMain.this);		
			// The checkbox chooses between a plain upload and an upload followed by a post.
			if(postCheckBox.isChecked()) {
				uploader.startUploadAndPost();
			}
			else {
				uploader.startUpload();
			}
		}
	};

	@Override
	public void onUploadCanceled() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				dismissDialog(DIALOG_PROGRESS);
				showToast(getString(R.string.cancel_upload));
				// After a cancel the form is emptied, so the file must be chosen again before
				// another upload.
				clearState();
			}
		});
	}
}
