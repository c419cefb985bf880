/*
 * Lets the user pick a file from device storage and hands it back to the calling activity as its
 * result. Every navigation path goes through browse: the root, home, up and back buttons and list
 * taps each pass it a File. A directory becomes the current one and fill lists its contents, while
 * anything else opens a confirmation dialog whose OK button returns the file's Uri with RESULT_OK
 * and finishes. fill turns each entry into an IFileList map, sorts directories ahead of files, and
 * binds the rows through a SimpleAdapter.
 */
package com.elredor.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.elredor.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IFileBrowser extends Activity {

	private static String ROOT_DIR = "/";
	/**
	 * Resolved once when the class loads, so the home button and the first listing both use the
	 * external storage path as it was then.
	 */
	private static String HOME_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();

	private ListView fileList;
	private TextView currentPathTextView;

	private ImageButton rootButton;
	private ImageButton homeButton;
	private ImageButton upButton;
	private ImageButton backButton;

	/**
	 * Backs the adapter directly, so an item's list position is also its index here; fill clears
	 * and refills it on every directory change.
	 */
	private List<IFileList> directoryEntries = new ArrayList<IFileList>();
	private File currentDirectory = new File(HOME_DIR);
	/**
	 * Holds only one step of history, because browse overwrites it with the old current directory.
	 * Going from home to Music and pressing back shows home and sets previous to Music, so a
	 * second back returns to Music.
	 */
	private File previousDirectory = new File(HOME_DIR);

	View.OnClickListener rootButtonOnClickListener = new View.OnClickListener()
	{
		public void onClick( View v )
		{
			browse(new File(ROOT_DIR));
		}
	};

	View.OnClickListener homeButtonOnClickListener = new View.OnClickListener()
	{
		public void onClick( View v )
		{
			browse(new File(HOME_DIR));
		}
	};

	View.OnClickListener upButtonOnClickListener = new View.OnClickListener()
	{
		public void onClick( View v )
		{
			// getParentFile returns null at the filesystem root, so the up button does nothing
			// there.
			if (currentDirectory.getParentFile() != null)
				browse(currentDirectory.getParentFile());
		}
	};

	View.OnClickListener backButtonOnClickListener = new View.OnClickListener()
	{
		public void onClick( View v )
		{
			if (previousDirectory != null)
				browse(previousDirectory);
		}
	};

	AdapterView.OnItemClickListener fileListOnItemClickListener =	new AdapterView.OnItemClickListener()
	{
		public void onItemClick( AdapterView< ? > parent,View view,int position,long id )
		{
			File clickedFile;

			// The clicked position indexes this list safely because fill sorts it before binding,
			// so the displayed rows and the list share one order.
			IFileList row = directoryEntries.get(position);
			if(row != null)
				clickedFile = new File((String) row.get(IFileList.FILE_PATH));
			else clickedFile = null;

			if (clickedFile != null)
				browse(clickedFile);
		}
	};

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.ibrowser_main);

		fileList = (ListView) findViewById(R.id.FileListView);

		currentPathTextView = (TextView) findViewById(R.id.CurrentPathTextView);
		currentPathTextView.setSelected(true);

		rootButton = (ImageButton) findViewById(R.id.RootImageButton);
		homeButton = (ImageButton) findViewById(R.id.HomeImageButton);
		upButton = (ImageButton) findViewById(R.id.UpImageButton);
		backButton = (ImageButton) findViewById(R.id.BackImageButton);

		rootButton.setOnClickListener(rootButtonOnClickListener);
		homeButton.setOnClickListener(homeButtonOnClickListener);
		upButton.setOnClickListener(upButtonOnClickListener);
		backButton.setOnClickListener(backButtonOnClickListener);		

		// Each row slides in from the bottom, and each row starts half an animation duration after
		// the one before it.
		LayoutAnimationController controller = new LayoutAnimationController(AnimationUtils.makeInChildBottomAnimation(this), 0.5f);
		fileList.setLayoutAnimation(controller);

		browse(new File(HOME_DIR));
	}

	private void browse(final File file) {

		// isDirectory is also false for paths that do not exist, so those reach the confirmation
		// dialog too.
		if (file.isDirectory()) {			
			// previous is saved before current is replaced; reversing these two lines would make
			// back point at the directory just entered.
			previousDirectory = currentDirectory;
			currentDirectory = file;
			fill(file.listFiles());
		} else {

			DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					Intent data = new Intent();
					// The chosen file goes back to the caller as a file Uri inside the result
					// Intent.
					data.setData(Uri.fromFile(file));

					setResult(Activity.RESULT_OK, data);
					finish();
				}
			};		

			new AlertDialog.Builder(this)
			.setTitle("FileSocial")
			.setIcon(R.drawable.app_icon_32)
			.setMessage("Do you want to select this file?\n" + file.getName())
			.setPositiveButton(R.string.ok_button, okButtonListener)
			.setNegativeButton(R.string.cancel_button, null)
			.show();
		}

		// Runs in both branches; when a file was tapped, currentDirectory has not changed, so the
		// path shown stays that of the enclosing directory.
		updateCurrentPath(currentDirectory.getAbsolutePath());
	}

	private void updateCurrentPath(String currentSelectedPath) {
		if (currentSelectedPath != null)
			currentPathTextView.setText(currentSelectedPath);	
	}

	private void fill(File[] files) {
		directoryEntries.clear();

		// If this short sleep is interrupted, the activity reports RESULT_CANCELED and finishes,
		// although the listing below still runs.
		try { Thread.sleep(10); } catch (InterruptedException e) {
			Intent data = new Intent();
			setResult(Activity.RESULT_CANCELED, data);
			finish();
		}

		// listFiles() returns null for directories that cannot be read
		if (files == null)
			files = new File[0];

		for (File file : files) {
			IFileList row = new IFileList();
			row.put(IFileList.FILE_NAME, file.getName());
			row.put(IFileList.FILE_PATH, file.getPath());
			// Stored as display text, for example "2048 bytes" for a 2048-byte file.
			row.put(IFileList.FILE_SIZE, file.length() + " bytes");

			if (file.isDirectory()) {
				row.put(IFileList.FILE_TYPE, IFileList.DIR);
				row.put(IFileList.FILE_ICON, R.drawable.ibrowser_icon_folder);
			} else {
				row.put(IFileList.FILE_TYPE, IFileList.FILE);

				String fileType = "";
				try {
					// Keeps the extension with its dot, so "song.MP3" gives ".MP3". A name with no
					// dot makes lastIndexOf return -1, substring throws, and the catch leaves
					// fileType empty.
					fileType = file.getName().substring(file.getName().lastIndexOf('.'), file.getName().length());
				} catch (IndexOutOfBoundsException e) { }
				row.put(IFileList.FILE_ICON, findIconByExt(fileType));
			}			
			directoryEntries.add(row);
		}		

		// Uses IFileList.compareTo, which puts all directories first and then orders each group by
		// name.
		Collections.sort(directoryEntries);

		// The keys and view ids pair up by position: the name, size text and icon resource id fill
		// the row's name, size and icon views.
		SimpleAdapter listAdapter = new SimpleAdapter(	this, 
				directoryEntries, 
				R.layout.ibrowser_row,
				new String[] { 	IFileList.FILE_NAME, 
				IFileList.FILE_SIZE,
				IFileList.FILE_ICON 
		}, 
		new int[] { 	R.id.RowFileName, 
				R.id.RowFileSize,
				R.id.RowFileIcon 
		}
				);

		fileList.setAdapter(listAdapter);
		fileList.setOnItemClickListener(fileListOnItemClickListener);
	}

	/**
	 * Checks the extension lists in a fixed order (audio, video, text, image, compressed, pdf) and
	 * returns the icon of the first list that matches, ignoring case. If none matches it returns
	 * the generic file icon. The arrays are read from resources again for every file listed.
	 */
	private int findIconByExt(final String fileType) {

		String[] audioExtList = getResources().getStringArray(R.array.audio_ext_array);
		for (String audioExt: audioExtList) {
			if (audioExt.equalsIgnoreCase(fileType))
				return R.drawable.ibrowser_mime_audio;				
		}

		String[] videoExtList = getResources().getStringArray(R.array.video_ext_array);
		for (String videoExt: videoExtList) {
			if (videoExt.equalsIgnoreCase(fileType))
				return R.drawable.ibrowser_mime_video;				
		}

		String[] textExtList = getResources().getStringArray(R.array.text_ext_array);
		for (String textExt: textExtList) {
			if (textExt.equalsIgnoreCase(fileType))
				return R.drawable.ibrowser_mime_text;				
		}

		String[] imageExtList = getResources().getStringArray(R.array.image_ext_array);
		for (String imageExt: imageExtList) {
			if (imageExt.equalsIgnoreCase(fileType))
				return R.drawable.ibrowser_mime_image;				
		}	
		String[] compressExtList = getResources().getStringArray(R.array.compress_ext_array);
		for (String compressExt: compressExtList) {
			if (compressExt.equalsIgnoreCase(fileType))
				return R.drawable.ibrowser_mime_zip;				
		}	
		String[] pdfExtList = getResources().getStringArray(R.array.pdf_ext_array);
		for (String pdfExt: pdfExtList) {
			if (pdfExt.equalsIgnoreCase(fileType))
				return R.drawable.ibrowser_mime_pdf;				
		}

		return R.drawable.ibrowser_icon_file;
	}
}
