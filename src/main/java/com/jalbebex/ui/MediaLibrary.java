/*
 * Shows a camera device's recordings in a grid. It merges the list the device reports over HTTP
 * with the files already saved in the public Downloads folder under SCOUT. onCreateView only finds
 * views and builds the progress dialog; onResume builds a fresh adapter, gives the downloaded
 * paths to a swipe pager and wires every button and grid click. Tapping a tile that is not yet
 * downloaded starts a background thread that saves the file, asks the device to delete its copy
 * when the byte count matches, and then updates the tile on the UI thread. The adapter and the
 * downloads read the device address and port that setDevice stores.
 */
package com.jalbebex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.syvalia.PetCamDeviceCommunicator;
import com.jalbebex.devicecommunication.Device;
import com.jalbebex.petcam.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class MediaLibrary extends Fragment {

	/**
	 * Edge length in pixels of the square thumbnails cut from downloaded photos.
	 */
	final int THUMBSIZE = 64;
	/**
	 * Decides where closeButton returns: to the Gprs fragment when true, otherwise to the player
	 * fragment.
	 */
	private boolean fromGPRS = false;
	RelativeLayout llLayout;
	GridView gridView;
	ToggleButton activateSelectButton;
	ToggleButton selectAllButton;
	Button downloadButton;
	Button deleteButton;
	Button shareButton;
	ViewPager viewPager;
	/**
	 * Local download folder, ending in a slash so a file name can be appended directly, e.g. PATH
	 * + "a.mp4".
	 */
	private String PATH;
	private Device selectedProfile;
	LinearLayout frameLayout;
	RelativeLayout TextFrame;
	Button right;
	Button left;
	Button CloseButton;
	Button LoadButton;
	/**
	 * Captured in onCreateView; the download thread uses it for runOnUiThread, and each Item uses
	 * it to load placeholder resources.
	 */
	FragmentActivity faActivity;
	/**
	 * Both close targets are created fresh on every onCreateView.
	 */
	private PetcamPlayer petcamPlayer;
	private Gprs gprsLayout;
	private boolean isActivityDestroyed;

	private long downloadReference;
	private ProgressDialog progressDialog;
	/**
	 * Counts the downloads started by the download button that have not yet finished. Each
	 * completed or failed download decrements it, and the dialog closes once it is zero or below.
	 * Example: three selected files give 3, and the dialog stays up until the third one ends.
	 * Single-tap downloads do not increment it, so it can go negative.
	 */
	private int fileCounter = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i("MediaLibrary", "onCreateView");
		// Locks the screen to portrait while the library is shown.
		this.getActivity().setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		faActivity = super.getActivity();
		petcamPlayer = new PetcamPlayer();
		gprsLayout = new Gprs();
		// inflate the layout for this fragment
		llLayout = (RelativeLayout) inflater.inflate(
				R.layout.activity_media_library, container, false);

		gridView = (GridView) llLayout
				.findViewById(R.id.mediaLibrary_gridview);
		selectAllButton = (ToggleButton) llLayout
				.findViewById(R.id.selectAllMediaButton);
		downloadButton = (Button) llLayout
				.findViewById(R.id.downloadMediaButton);
		deleteButton = (Button) llLayout.findViewById(R.id.deleteMediaButton);
		shareButton = (Button) llLayout.findViewById(R.id.shareMediaButton);
		viewPager = (ViewPager) llLayout.findViewById(R.id.myviewpager);
		// Resolves to the public Downloads directory plus "/SCOUT/".
		PATH = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
				+ "/SCOUT/";
		frameLayout = (LinearLayout) llLayout.findViewById(R.id.frameLayout);
		TextFrame = (RelativeLayout) llLayout.findViewById(R.id.TextFrame);

		right = (Button) llLayout.findViewById(R.id.right);
		left = (Button) llLayout.findViewById(R.id.left);

		activateSelectButton = (ToggleButton) llLayout
				.findViewById(R.id.selectButton);
		CloseButton = (Button) llLayout.findViewById(R.id.closeButton);
		LoadButton = (Button) llLayout.findViewById(R.id.loadButton);

		// One dialog per view, shown by the click handlers and dismissed from the download thread.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage("Downloading");
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);

		// Selection actions start disabled and are enabled by select mode or by selecting an item.
		selectAllButton.setEnabled(false);
		deleteButton.setEnabled(false);
		shareButton.setEnabled(false);

		isActivityDestroyed = false;

		return llLayout;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i("MediaLibrary", "onAttach");

	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i("MediaLibrary", "onPause");

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i("MediaLibrary", "onResume");

		// A new adapter is built on every resume, so the device list is fetched again and the
		// folder rescanned. Every listener below captures this instance.
		final MediaLibraryAdapter adapter = new MediaLibraryAdapter();

		gridView.setAdapter(adapter);

		// The pager receives only the paths of downloaded items, in grid order.
		FullScreenImageAdapter myPagerAdapter = new FullScreenImageAdapter(
				getActivity(), viewPager, adapter.getImagePaths());

		viewPager.setAdapter(myPagerAdapter);

		// Rebuilds the pager each time the adapter notifies, so swiping follows downloads and
		// deletions. The adapter's own notify in its constructor happens before this observer
		// exists.
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				Log.i("MediaLibrary", "onChanged");
				super.onChanged();

				FullScreenImageAdapter myPagerAdapter = new FullScreenImageAdapter(

				getActivity(), viewPager, adapter.getImagePaths());

				viewPager.setAdapter(myPagerAdapter);
			}
		});

		// The select toggle swaps the grid's click behaviour between marking items and opening
		// them.
		activateSelectButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (activateSelectButton.isChecked()) {
					Log.i("Regin", "1");
					selectAllButton.setEnabled(true);

					gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View v, int position, long id) {
							// In select mode a tap only marks the item. Unmarking happens through
							// the check box's own listener, which is bound in getView.
							adapter.showCheckBox(position);
							adapter.notifyDataSetChanged();
							Log.i("Regin", "2");
							if (adapter.isSelected(position)) {
								Log.i("Regin", "3");
								deleteButton.setEnabled(true);
								shareButton.setEnabled(true);
							}
						}
					});

				} else {

					// Leaving select mode clears every mark before the open behaviour is restored.
					adapter.unSelectAll();
					selectAllButton.setEnabled(false);

					gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View v, int position, long id) {
							Log.i("MediaLibrary", "position = " + position);
							String filename = adapter.getFilename(position)
									.toString();
							Log.i("MediaLibrary", "filename = " + filename);
							// A remote tile shows the dialog and starts a background download.
							// This notify runs before the download ends, and the tile is refreshed
							// again from the download thread.
							if (!adapter.isDownloaded(position)) {
								progressDialog.show();

								downLoadFile(adapter.getFilename(position),
										position, adapter);

								adapter.notifyDataSetChanged();
							} else {
								String filePath = PATH
										+ adapter.getFilename(position);
								// Names ending in .jpg or .mp4 go to the full-screen player
								// activity with just the file name as the extra. Other names open
								// a system viewer with the full path and a video type.
								if (adapter.getFilename(position).endsWith(
										".jpg")
										|| adapter.getFilename(position)
												.endsWith(".mp4")) {
									Intent intent = new Intent(faActivity,
											FullscreenVlcPlayer.class);
									intent.putExtra(
											"com.jalbebex.ui.VideoActivity.location",
											adapter.getFilename(position));
									startActivity(intent);
								} else {

									Intent intent = new Intent(Intent.ACTION_VIEW,
											Uri.parse(filePath));
									intent.setDataAndType(Uri.parse(filePath),
											"video/*");
									startActivity(intent);

								}
							}
						}
					});

				}

			}

		});

		// The frame and text overlay follow whatever visibility the pager has at resume.
		if (viewPager.getVisibility() == View.INVISIBLE) {
			frameLayout.setVisibility(View.INVISIBLE);
			TextFrame.setVisibility(View.INVISIBLE);
		} else {
			frameLayout.setVisibility(View.VISIBLE);
			TextFrame.setVisibility(View.VISIBLE);
		}

		// Installs the open behaviour when select mode is off at resume. Unlike the toggle's
		// version, it has no system-viewer branch for other extensions.
		if (!activateSelectButton.isChecked()) {
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					Log.i("MediaLibrary", "position = " + position);
					String filename = adapter.getFilename(position).toString();
					Log.i("MediaLibrary", "filename = " + filename);
					if (!adapter.isDownloaded(position)) {
						progressDialog.show();

						downLoadFile(adapter.getFilename(position), position,
								adapter);

						adapter.notifyDataSetChanged();
					} else {

						String filePath = PATH + adapter.getFilename(position);
						Log.i("MediaLibrary", filePath);
						if (adapter.getFilename(position).endsWith(".jpg")
								|| adapter.getFilename(position).endsWith(
										".mp4")) {
							Intent intent = new Intent(getActivity()
									.getBaseContext(), FullscreenVlcPlayer.class);
							intent.putExtra(
									"com.jalbebex.ui.VideoActivity.location",
									adapter.getFilename(position));
							startActivity(intent);
						}
					}
				}
			});

		}

		CloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeButton();
			}
		});

		// Marks or clears every item and enables or disables delete and share together.
		selectAllButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (selectAllButton.isChecked()) {
					adapter.selectAll();
					deleteButton.setEnabled(true);
					shareButton.setEnabled(true);
				} else {
					adapter.unSelectAll();
					deleteButton.setEnabled(false);
					shareButton.setEnabled(false);
				}

			}
		});

		downloadButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only items that are both selected and not downloaded are fetched. fileCounter is
				// incremented before each start so the dialog stays open until the last download
				// ends.
				for (int position = 0; position < adapter.getCount(); position++) {

					if (adapter.isSelected(position)) {
						if (!adapter.isDownloaded(position)) {
							progressDialog.show();
							fileCounter++;
							downLoadFile(adapter.getFilename(position),
									position, adapter);
							BitmapFactory
									.decodeResource(

											getActivity()
													.getApplicationContext()
													.getResources(),
											R.drawable.video_overlay_download);

						}
					}
				}

				// Selection is cleared at once, while the started downloads continue with the
				// positions they captured.
				adapter.unSelectAll();
				selectAllButton.setChecked(false);
			}
		});

		shareButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Only selected, downloaded items are shared. Each file is copied from PATH into
				// the public DCIM folder under the same name, and the DCIM file's URI is shared.
				// Example: a selected "a.jpg" is copied from Downloads/SCOUT/a.jpg to DCIM/a.jpg.
				// The copy runs on the UI thread.
				ArrayList<Uri> shareFileList = new ArrayList<Uri>();
				for (int position = 0; position < adapter.getCount(); position++) {

					if (adapter.isSelected(position)) {

						if (adapter.isDownloaded(position)) {

							copyFile(new File(PATH, adapter
									.getFilename(position)), new File(
									Environment
											.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
									adapter.getFilename(position)));

							Uri uri = Uri
									.fromFile(new File(
											Environment
													.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
											adapter.getFilename(position)));
							shareFileList.add(uri);

						}

					}
				}

				// The chooser opens even when no URI was collected.
				shareImage(shareFileList);

				adapter.unSelectAll();
				activateSelectButton.setChecked(false);
				deleteButton.setEnabled(false);
				shareButton.setEnabled(false);
			}
		});

		deleteButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Deletion waits for confirmation; Cancel does nothing.
				Builder builder = new AlertDialog.Builder(getActivity());
				LinearLayout dialogLayout = new LinearLayout(getActivity());
				dialogLayout.setOrientation(LinearLayout.VERTICAL);
				builder.setTitle("Are you sure you want to delete ");

				builder.setPositiveButton("Ok",

				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Walks from the end so removing an item does not shift indices still to
						// be visited. Example: with items 1 and 3 of four selected, 3 is removed
						// first and 1 stays at index 1. Selected items that are only on the device
						// are not deleted.
						for (int position = adapter.getCount() - 1; position >= 0; position--) {

							if (adapter.isSelected(position)) {
								if (adapter.isDownloaded(position)) {
									deleteMediaFile(adapter
											.getFilename(position));
									adapter.removeItem(position);
									adapter.notifyDataSetChanged();
								}
							}
						}

						deleteButton.setEnabled(false);
						shareButton.setEnabled(false);

						adapter.unSelectAll();
						selectAllButton.setChecked(false);

					}
				});

				builder.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});

				builder.show();
			}
		});
	}

	public void setFromGprs(boolean fromGprs) {
		this.fromGPRS = fromGprs;
	}

	public boolean isFromGprs() {
		return fromGPRS;
	}

	/**
	 * Holds one Item per tile. Device-reported items come first, then local files, and each Item
	 * records the index it had when it was created.
	 */
	private class MediaLibraryAdapter extends BaseAdapter {
		private ArrayList<Item> items = new ArrayList<Item>();
		/**
		 * getImagePaths clears and refills this same list object, so any list it returned earlier
		 * changes too.
		 */
		private ArrayList<String> _imagePaths = new ArrayList<String>();
		/**
		 * Next index to use; it always equals the current list size while the constructor runs, so
		 * each add appends.
		 */
		private int mediaCounter = 0;
		String[] mediaArray;
		private LayoutInflater inflater;
		String[] downLoadedMediaArray;

		/**
		 * Builds all items synchronously: first the device listing, when PetcamPlayer.isInLocal
		 * accepts the selected device, then the local folder.
		 */
		public MediaLibraryAdapter() {
			PetcamPlayer parentFragment = (PetcamPlayer) getParentFragment();
			if (PetcamPlayer.isInLocal(selectedProfile)) {
				String device_address_port = selectedProfile.getProfile()
						.getDeviceLocation().getLocalIp() + ":" + device_port;
				String cmd = "get_sd_recording_list";

				String http_addr = String.format("%1$s%2$s%3$s%4$s", "http://",
						device_address_port, "/?action=command&command=", cmd);

				String mediaList = PetCamDeviceCommunicator
						.webrequest(http_addr);
				if (mediaList != null) {
					// The reply is comma-separated; empty pieces and names that end in neither
					// .mp4 nor .jpg are dropped. Example: "a.mp4,b.txt,c.jpg," keeps a.mp4 and
					// c.jpg.
					mediaArray = mediaList.split(",");
					for (int i = 0; i < mediaArray.length; i++) {
						if (!mediaArray[i].isEmpty()) {
							Log.i("MediaLibrary", "position = " + i
									+ " filename = " + mediaArray[i]);
							if (mediaArray[i].endsWith(".mp4")
									|| mediaArray[i].endsWith(".jpg")) {
								items.add(mediaCounter, new Item(mediaCounter,
										mediaArray[i], false));
								mediaCounter++;
							}
						}
					}
				}
			}

			inflater = LayoutInflater.from(getActivity()
					.getApplicationContext());

			Log.d("Regin", "2");
			// Local names come joined with trailing commas, and split drops the trailing empty
			// piece.
			String downloadedMediaList = getMediaList();
			if (downloadedMediaList != null || !downloadedMediaList.equals("")) {
				downLoadedMediaArray = downloadedMediaList.split(",");

			}
			Log.d("Regin", "2");
			// Local files are appended after the device items and marked as downloaded.
			for (int i = 0; i < downLoadedMediaArray.length; i++) {
				Log.i("MediaLibrary", "position = " + i + " filename = "
						+ downLoadedMediaArray[i]);
				if (!downLoadedMediaArray[i].isEmpty()) {
					if (downLoadedMediaArray[i].endsWith(".mp4")
							|| downLoadedMediaArray[i].endsWith(".jpg")) {

						items.add(mediaCounter, new Item(mediaCounter,
								downLoadedMediaArray[i], true));
						mediaCounter++;
					}

				}
			}

			notifyDataSetChanged();
		}

		/**
		 * Example: items [remote a.mp4, local b.jpg] give [PATH + "b.jpg"].
		 */
		public ArrayList<String> getImagePaths() {
			_imagePaths.clear();
			int imagePathcounter = 0;

			for (int i = 0; i < items.size(); i++) {
				if (items.get(i).isDownloaded()) {
					_imagePaths.add(imagePathcounter,
							PATH + items.get(i).getFileName());
					imagePathcounter++;
				}
			}
			return _imagePaths;
		}

		/**
		 * Remaining items keep their original position value, so getItemId can differ from the
		 * index after a removal.
		 */
		public void removeItem(int i) {
			items.remove(i);
		}

		/**
		 * The new Item is created as not downloaded, so it gets a placeholder and loses its
		 * selection. The download callback then sets the thumbnail and the downloaded flag.
		 */
		public void replaceItem(int position, String filename) {
			items.set(position, new Item(position, filename, false));
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {

			return items.size();

		}

		@Override
		public Object getItem(int i) {
			return items.get(i);
		}

		@Override
		public long getItemId(int i) {
			return items.get(i).position;
		}

		public String getFilename(int i) {
			return items.get(i).getFileName();
		}

		public void setItemImage(int i, Bitmap bitmap) {
			items.get(i).setImage(bitmap);
		}

		public void setDownloaded(int i, boolean isDownloaded) {

			items.get(i).setDownloaded(isDownloaded);
		}

		public void showCheckBox(int i) {
			items.get(i).setSelected(true);
			notifyDataSetChanged();
		}

		public void selectAll() {
			for (int i = 0; i < items.size(); i++) {
				items.get(i).setSelected(true);
			}
			notifyDataSetChanged();
		}

		public void unSelectAll() {
			for (int i = 0; i < items.size(); i++) {
				items.get(i).setSelected(false);
			}
			notifyDataSetChanged();
		}

		/**
		 * Reads the check box that getView last bound to this item.
		 */
		public boolean isChecked(int i) {
			return items.get(i).getCheckBox().isChecked();
		}

		public boolean isDownloaded(int i) {
			return items.get(i).isDownloaded();
		}

		public boolean isSelected(int i) {
			return items.get(i).isSelected();
		}

		/**
		 * The tag is set only when a view is first inflated, so a recycled view keeps the position
		 * it was created for.
		 */
		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {

			View v = view;

			Item item = (Item) getItem(position);
			if (v == null) {
				v = inflater.inflate(R.layout.grid_view, viewGroup, false);
				v.setTag(position);
				v.setBackgroundColor(Color.WHITE);
			}
			ImageView imageView = (ImageView) v.findViewById(R.id.picture);
			ImageView btnPlay = (ImageView) v.findViewById(R.id.btnPlay);

			CheckBox imageCheckBox = (CheckBox) v
					.findViewById(R.id.itemCheckBox);
			if (item != null) {

				// The play overlay appears only on downloaded videos.
				if (item.getFileName().endsWith(".mp4") && item.isDownloaded()) {
					btnPlay.setVisibility(View.VISIBLE);
				} else {
					btnPlay.setVisibility(View.INVISIBLE);
				}

				// the recycled box still has the listener of the item it showed before
				imageCheckBox.setOnCheckedChangeListener(null);
				// setChecked runs while no listener is attached, so binding the view does not
				// change the item's selected flag.
				if (item.isSelected()) {
					imageCheckBox.setVisibility(View.VISIBLE);
					imageCheckBox.setChecked(true);

				} else {
					imageCheckBox.setVisibility(View.INVISIBLE);
					imageCheckBox.setChecked(false);

				}

				imageView.setImageBitmap(item.bitmap);
				// Rebinds the listener to this item, so later user toggles update this item's
				// selection.
				item.setCheckBox(imageCheckBox);
				Log.i("MediaLibrary", "set image position = " + position);

			}

			return v;
		}

		/**
		 * Per-tile state: file name, selection, downloaded flag, thumbnail and the check box
		 * currently showing it.
		 */
		private class Item {
			private int position;
			private String fileName;
			private CheckBox checkBox;
			private boolean downloaded;
			private boolean selected;
			private Bitmap bitmap;
			private boolean video;

			Item(int position, String fileName, boolean downloaded) {
				Bitmap ThumbImage;
				this.position = position;
				this.fileName = fileName;
				this.downloaded = downloaded;
				this.selected = false;

				// Remote items get a placeholder icon by extension. Downloaded items decode a
				// thumbnail from PATH: videos use the MediaStore MINI_KIND frame, and photos are
				// scaled to a THUMBSIZE square. A name ending in neither leaves bitmap null.
				if (downloaded == false) {

					if (fileName.endsWith(".jpg")) {

						bitmap = BitmapFactory.decodeResource(

						faActivity.getApplicationContext().getResources(),
								R.drawable.photo_normal2x);
						video = false;

					} else if (fileName.endsWith(".mp4")) {
						bitmap = BitmapFactory.decodeResource(

						faActivity.getApplicationContext().getResources(),
								R.drawable.video_normal2x);

						video = true;
					}

				} else {
					if (fileName.endsWith(".mp4")) {
						ThumbImage = ThumbnailUtils
								.createVideoThumbnail(PATH + fileName,
										MediaStore.Video.Thumbnails.MINI_KIND);
						bitmap = ThumbImage;

						video = true;

					} else {
						ThumbImage = ThumbnailUtils.extractThumbnail(
								BitmapFactory.decodeFile(PATH + fileName),
								THUMBSIZE, THUMBSIZE);
						bitmap = ThumbImage;

						video = false;

					}

				}

			}

			/**
			 * Toggling the box both hides or shows it and sets selected, so unchecking removes the
			 * item from the selection.
			 */
			public void setCheckBox(CheckBox cb) {
				checkBox = cb;
				checkBox
						.setOnCheckedChangeListener(new OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								if (!isChecked) {
									buttonView.setVisibility(View.INVISIBLE);
									selected = false;
								} else {
									buttonView.setVisibility(View.VISIBLE);
									selected = true;
								}
							}
						});
			}

			public CheckBox getCheckBox() {
				return checkBox;
			}

			public int getPosition() {
				return position;
			}

			public String getFileName() {
				return fileName;

			}

			public void setDownloaded(boolean isDownloaded) {
				this.downloaded = isDownloaded;

			}

			public void setSelected(boolean isSelected) {
				this.selected = isSelected;

			}

			public void setAsVideo(boolean isVideo) {
				this.video = isVideo;

			}

			public boolean isDownloaded() {
				return downloaded;

			}

			public boolean isSelected() {
				return selected;

			}

			public boolean isVideo() {
				return video;
			}

			public void setImage(Bitmap bitmap) {
				this.bitmap = bitmap;

			}

			public Bitmap getImage() {
				return this.bitmap;

			}

		}

	}

	/**
	 * Streams in 512 KB chunks. The output is closed before the input, each in its own finally.
	 * Errors are printed and swallowed, so the share handler still adds the URI after a failed
	 * copy.
	 */
	private void copyFile(File src, File dst) {
		try {
			FileInputStream in = new FileInputStream(src);
			FileOutputStream out = null;
			try {
				try {
					out = new FileOutputStream(dst);
					byte[] buffer = new byte[512 * 1024];
					int nbLecture;

					while ((nbLecture = in.read(buffer)) != -1) {

						out.write(buffer, 0, nbLecture);

					}
				} finally {
					if (out != null) {
						out.close();
					}
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Sends every URI in one multiple-item share with an image type, through a system chooser.
	 */
	private void shareImage(ArrayList<Uri> shareFileList) {
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
		shareIntent.setType("image/*");
		shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
				shareFileList);
		getActivity().startActivity(Intent.createChooser(shareIntent,
				"Share Image!"));

	}

	/**
	 * Returns the names in PATH, each followed by a comma, e.g. "a.jpg,b.mp4,". It returns "" when
	 * listFiles yields null, as for a missing folder.
	 */
	private String getMediaList() {
		String retstr = "";
		List<String> FilesInFolder = new ArrayList<String>();
		File path = new File(getActivity().getFilesDir().toString());
		path = new File(PATH);
		File[] files = path.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				FilesInFolder.add(files[i].getName());
				retstr = retstr + files[i].getName() + ",";
			}

		}
		return retstr;
	}

	/**
	 * The boolean result of delete is ignored.
	 */
	private void deleteMediaFile(String selectedFileName) {
		String mediaDirectory = PATH + selectedFileName;
		File file = new File(mediaDirectory);

		file.delete();
	}

	/**
	 * A null port, or the literal text "null", falls back to 8080. Other non-numeric text makes
	 * parseInt throw NumberFormatException.
	 */
	public void setDevice(Device s_channel) {
		selectedProfile = s_channel;
		device_ip = selectedProfile.getProfile().getDeviceLocation()
				.getLocalIp();
		String port = selectedProfile.getProfile().getDeviceLocation()
				.getLocalPort1();
		if (port == null || port.equals("null")) {
			port = "8080";
		}
		device_port = Integer.parseInt(port);
		http_pass = String.format("%s:%s", "camera", "CAMERA_PASSWORD");

	}

	private String device_ip;
	private int device_port;
	private String http_pass;

	/**
	 * Each call starts its own thread. Position and adapter are captured for the UI update at the
	 * end.
	 */
	private void downLoadFile(final String filename, final int position,
			final MediaLibraryAdapter adapter) {
		Thread thread = new Thread() {

			@Override
			public void run() {
				try {
					String device_address_port = selectedProfile.getProfile()
							.getDeviceLocation().getLocalIp()
							+ ":" + device_port;
					URL url = new URL("http://" + device_address_port
							+ "/dl/?file=" + filename);
					Log.v("dlVideo", "PATH: " + PATH);

					File dir = new File(PATH);

					// mkdirs also returns false when the folder already exists, so the result is
					// only logged.
					if (dir.mkdirs()) {

						Log.i("dlVideo", "Directories created");
					} else {

						Log.i("dlVideo", "Directories not created");
					}

					File file = new File(dir, filename);
					// Rejects names whose canonical path leaves PATH, such as "../x.jpg". The
					// IOException is handled like a failed download.
					if (!isInsideDirectory(dir, file)) {
						throw new IOException("Invalid file name: " + filename);
					}

					URLConnection ucon = url.openConnection();
					// Each read may stall for at most 5 s, and the connection may take up to 30 s.
					ucon.setReadTimeout(5000);
					ucon.setConnectTimeout(30000);

					InputStream is = ucon.getInputStream();
					BufferedInputStream inStream = new BufferedInputStream(is,
							1024 * 5);

					if (file.createNewFile()) {
						Log.i("dlVideo", "Creates new file");
					}

					FileOutputStream outStream = new FileOutputStream(file);
					byte[] buff = new byte[5 * 1024];

					int total = 0;
					int len;

					// Copies 5 KB at a time with a 20 ms pause per chunk. For 1 MB that is about
					// 205 chunks, or about 4.1 s of pauses alone.
					while ((len = inStream.read(buff)) != -1) {
						Log.i("dlVideo", "Read " + len + " bytes from file");
						try {
							Thread.sleep(20);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						outStream.write(buff, 0, len);
						total += len;
					}

					outStream.flush();
					outStream.close();
					inStream.close();

					// send deletion request to device

					final long size = file.length();
					// Asks the device to delete its copy only when the saved length equals the
					// bytes read. fileCounter is decremented only on this path or on an
					// IOException.
					if (size == (long) total) {
						String cmd = "delete_media&value=" + filename;
						String http_addr = String.format("%1$s%2$s%3$s%4$s",
								"http://", device_address_port,
								"/?action=command&command=", cmd);

						PetCamDeviceCommunicator.webrequest(http_addr);
						Log.i("dlVideo", "Should be delete");
						fileCounter--;
						if (fileCounter <= 0) {

							progressDialog.dismiss();

						}

					}
					// The tile update is posted even when the sizes differ.
					faActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							adapter.replaceItem(position, filename);
							Bitmap ThumbImage;
							if (filename.endsWith(".mp4")) {
								ThumbImage = ThumbnailUtils
										.createVideoThumbnail(
												PATH + filename,
												MediaStore.Video.Thumbnails.MINI_KIND);
								adapter.setItemImage(position, ThumbImage);
							} else {
								ThumbImage = ThumbnailUtils.extractThumbnail(
										BitmapFactory.decodeFile(PATH
												+ filename), THUMBSIZE,
										THUMBSIZE);
								adapter.setItemImage(position, ThumbImage);
							}

							adapter.setDownloaded(position, true);
							adapter.notifyDataSetChanged();
						}

					});

				} catch (MalformedURLException e) {
					e.printStackTrace();

				} catch (IOException e) {
					Log.d("dlVideo", "Error: " + e);
					e.printStackTrace();
					fileCounter--;

				} finally {

					if (fileCounter <= 0) {

						progressDialog.dismiss();

					}

				}

			}

		};

		thread.start();
	}

	/**
	 * The separator is appended before comparing so a sibling folder does not pass. Example: base
	 * "/d/SCOUT" becomes "/d/SCOUT/", so "/d/SCOUT2/x" fails.
	 */
	private static boolean isInsideDirectory(File dir, File file)
			throws IOException {
		String base = dir.getCanonicalPath();
		String target = file.getCanonicalPath();
		return target.startsWith(base.endsWith(File.separator) ? base
				: base + File.separator);
	}

	/**
	 * Returns to the fragment chosen by fromGPRS.
	 */
	public void closeButton() {
		if (isFromGprs()) {
			switchToFragment(gprsLayout);
		} else {
			switchToFragment(petcamPlayer);

		}

	}

	/**
	 * Always adds the switch to the back stack.
	 */
	private void switchToFragment(Fragment frag) {
		if (frag != null && !isActivityDestroyed) {
			switchToFragment(frag, true);
		}
	}

	private void switchToFragment(Fragment frag, boolean addToBackStack) {

		if (!isActivityDestroyed && frag != null) {
			final android.support.v4.app.FragmentManager fragmentManager = getActivity()
					.getSupportFragmentManager();
			final FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			fragmentTransaction.replace(R.id.main_view_holder, frag);
			if (addToBackStack) {
				fragmentTransaction.addToBackStack("back_fragment");
			}
			// Allowing state loss lets the switch commit even after the activity saved its state,
			// but such a commit can be lost if the activity is later restored.
			fragmentTransaction.commitAllowingStateLoss();
		}

	}

}
