/*
 * Feeds a ViewPager with media pages, each showing either a zoomable photo or a video player with
 * thumbnail, download button and progress bar. bindDownloads must run before the pager asks for
 * pages, since items stays unset until then; it stores the download service, builds items
 * according to the load mode and registers a download observer. PagerHandler messages poll
 * download progress every 400 ms, update the progress views held in a three-slot array indexed by
 * position modulo 3, and change an item's status when its download ends. Because getItemPosition
 * returns POSITION_NONE, each notifyDataSetChanged rebuilds the pages through instantiateItem.
 */
package com.galriro.hover.view.impl;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galriro.hover.PicturePagerActivity;
import com.galriro.hover.R;
import com.galriro.hover.util.HoverProtocol;
import com.galriro.hover.util.HoverUtils;
import com.galriro.hover.db.MediaQuery;
import com.galriro.hover.model.DownloadMediaItem;
import com.galriro.hover.model.MediaItem;
import com.galriro.hover.model.StoragePaths;
import com.galriro.hover.log.Logger;
import com.galriro.hover.network.DownloadService;
import com.galriro.hover.network.DownloadUtils;
import com.galriro.hover.videoeditor.view.fullvideoview.UniversalMediaController;
import com.galriro.hover.videoeditor.view.fullvideoview.UniversalVideoView;
import com.galriro.hover.view.cache.BitmapCache;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class PicturePagerAdapter extends PagerAdapter {
	public static final String LOG_TAG = PicturePagerAdapter.class
			.getSimpleName();
	/**
	 * Must be a PicturePagerActivity, since page building, the handler and
	 * DownloadCompletedListener cast it to one.
	 */
	Context context;
	public List<MediaItem> items;
	private LayoutInflater inflater;
	/**
	 * Selects how bindDownloads builds items: 65535 runs filterItems, 2 keeps queried items
	 * matching pageIds, anything else takes the default query.
	 */
	private int loadMode;
	/**
	 * Set only by bindDownloads; the progress poll and refreshIfDownloading do nothing until it is
	 * true.
	 */
	public boolean dataLoaded = false;
	public DownloadService downloadService;
	public PageUpdateListener listener;
	public Handler handler;
	/**
	 * Last reading taken by the current-item poll (message 1) and pushed to the activity's
	 * progress bar.
	 */
	private int lastProgress = 0;
	private long[] pageIds;
	/**
	 * Page whose video is seeked to resumeSeek when it is built, and also started when
	 * resumePlaying is true; -1 matches no position.
	 */
	public int resumeIndex = -1;
	public boolean resumePlaying = false;
	public int resumeSeek = 0;
	/**
	 * When true, back and playback completion finish the activity, and auto rotation is turned off
	 * for the video view.
	 */
	public boolean finishOnBack = false;

	/**
	 * Notified after a finished video download has rebuilt the list.
	 */
	public interface PageUpdateListener {
		public void onUpdate();
	}

	public PicturePagerAdapter(Context context, int loadMode, long[] pageIds) {
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
		this.loadMode = loadMode;
		this.handler = new PagerHandler();
		this.pageIds = pageIds;
		// Both arrays have three slots indexed by position % 3, so a page and its two neighbours,
		// e.g. positions 4, 5 and 6 in slots 1, 2 and 0, use distinct slots; a page built later
		// takes the slot of the page three positions away.
		this.previewViews = new ImageView[3];
		this.holders = new PageHolder[3];
	}

	/**
	 * Rebuilds items from originalitems, keeping type 1 items as they are and deciding the rest by
	 * the files present in the video directory and by whether a matching preview item exists. A
	 * missing or unreadable directory leaves videoFiles empty, which drops the items whose video
	 * file must be present.
	 */
	private void filterItems(List<MediaItem> originalitems) {
		// collect the names of the files in the video directory
		List<String> videoFiles = new ArrayList<String>();
		items = new ArrayList<MediaItem>();
		File vdiDir = new File(StoragePaths.getInstance().getVideoDir());
		if (vdiDir.isDirectory()) {
			File[] videoList = vdiDir.listFiles();
			if (videoList != null) {
				for (File f : videoList) {
					videoFiles.add(f.getName());
				}
			}
		}
		// filter items
		for (MediaItem item : originalitems) {
			if (item.getType() == 1) {
				items.add(item);
				continue;
			}

			// Preview stills with status 1 are left out.
			if (item.fileName.endsWith("_pre.jpg")
					&& item.getStatus() == 1) {
				continue;
			}

			boolean hasPreview = false;
			String name = item.fileName;
			// Runs only for names whose three characters before the four-character extension are
			// not "pre": for "clip.jpg" it looks for any item whose name, with its extension
			// swapped for ".mp4", equals "clip_pre.mp4", which "clip_pre.jpg" satisfies.
			if (!name.substring(name.length() - 7, name.length() - 4).equals(
					"pre")) {
				for (MediaItem each : originalitems) {
					String videoName = each.fileName;
					String previewName = name
							.substring(0, name.length() - 4) + "_pre.mp4";
					videoName = videoName.substring(0,
							videoName.length() - 4) + ".mp4";
					if (videoName.equals(previewName)) {
						hasPreview = true;
						break;
					}
				}
			}

			// filter video without full
			if (!hasPreview) {
				// Without a matching preview, status 1 keeps the item; otherwise its base name
				// plus ".mp4" must be in the video directory, and even then a status 5 item is
				// dropped if its progress is zero or less or the service is still downloading that
				// video.
				if (item.getStatus() == 1) {
					items.add(item);
				} else {
					String videoName = item.fileName.substring(0,
							item.fileName.length() - 4)
							+ ".mp4";
					for (String video : videoFiles) {
						if (videoName.equals(video)) {
							// The download check drops the URL's last eight characters and appends
							// ".mp4", so ".../a_pre.jpg" is checked as ".../a.mp4".
							if (item.getStatus() == 5 && item.progress <= 0) {
								break;
							} else if (item.getStatus() == 5
									&& downloadService != null
									&& downloadService
											.isDownloading(item.getUrl()
													.substring(0,
															item.getUrl()
																	.length() - 8)
													+ ".mp4")) {
								Log.d(LOG_TAG, "current video is in downloading");
								break;
							}
							items.add(item);
							break;
						}
					}
				}
			} else {
				// filter preview video
				String thatVideo = name.substring(0, name.length() - 4)
						+ "_pre.mp4";
				// With a matching preview item, the item is kept only while its base name plus
				// "_pre.mp4" is absent from the video directory.
				boolean has = false;
				for (String video : videoFiles) {
					if (thatVideo.equals(video)) {
						has = true;
						break;
					}
				}
				if (!has)
					items.add(item);
			}
		}
	}

	/**
	 * Record of a built page: its progress container, download button, item id and adapter
	 * position, read by the download click handler and the progress poll.
	 */
	private final class PageHolder {
		View container;
		long itemId;
		int position;
		ImageView downloadButton;

		public PageHolder(View container, long itemId, int position,
				ImageView downloadButton) {
			this.container = container;
			this.itemId = itemId;
			this.position = position;
			this.downloadButton = downloadButton;
		}
	}

	PageHolder[] holders;
	private ImageView[] previewViews;
	/**
	 * Page last passed to setPrimaryItem; getVideoView searches it for the player.
	 */
	public View primaryView;

	@Override
	public void destroyItem(ViewGroup container, int position, Object view) {
		container.removeView((View) view);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	/**
	 * Returning POSITION_NONE makes the pager drop and re-instantiate its pages on
	 * notifyDataSetChanged, so status changes redraw pages from scratch.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	/**
	 * Item the activity treats as current; read by the message 1 poll and by
	 * DownloadCompletedListener.
	 */
	public MediaItem currentItem;

	/**
	 * Builds one page and returns its root layout, which isViewFromObject compares by equality.
	 * The first page built also seeds the activity's currentIndex while it is still -1.
	 */
	@Override
	public Object instantiateItem(ViewGroup view, final int position) {
		final MediaItem item = items.get(position);
		if (((PicturePagerActivity) context).currentIndex == -1) {
			((PicturePagerActivity) context).currentIndex = position;
		}
		boolean isPortrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		Logger.debug(LOG_TAG, "isPortrait: " + isPortrait);
		ViewGroup imageLayout = (ViewGroup) inflater.inflate(
				R.layout.item_pager_pic, view, false);
		final View progressContainer = imageLayout
				.findViewById(R.id.progress_container);
		final ImageView downloadButton = (ImageView) imageLayout
				.findViewById(R.id.icon_video_download);
		final RelativeLayout videoLayout = (RelativeLayout) imageLayout
				.findViewById(R.id.video_layout);
		final UniversalVideoView videoView = (UniversalVideoView) imageLayout
				.findViewById(R.id.videoView);
		final UniversalMediaController mediaController = (UniversalMediaController) imageLayout
				.findViewById(R.id.media_controller);
		final ImageView previewImage = (ImageView) imageLayout
				.findViewById(R.id.iv_video_preview);
		videoView.setMediaController(mediaController);
		if (finishOnBack) {
			videoView.setAutoRotation(false);
		} else {
			videoView.setAutoRotation(true);
		}

		// The controller's own back handling does not finish; the listener below finishes only
		// when finishOnBack is set.
		mediaController.setBackIsFinish(false);
		mediaController.setOnBackListener(new UniversalMediaController.BackListener() {
			@Override
			public void onBack() {
				if (finishOnBack) {
					((Activity) context).finish();
				}
			}
		});

		// The first two entries of parseDisplayInfo supply the title and time shown on the
		// controller.
		String[] info = HoverProtocol.parseDisplayInfo(item.filePath);
		String time = info[1];
		String title = info[0];
		mediaController.titleView.setText(title);
		mediaController.timeView.setText(time);

		TextView previewHintText = (TextView) imageLayout
				.findViewById(R.id.text_preview_video_hint);
		// The preview hint shows only for status 5 items in portrait.
		if (item.getStatus() == 5) {
			previewHintText.setVisibility(View.VISIBLE);
		} else {
			previewHintText.setVisibility(View.GONE);
		}
		if (!isPortrait) {
			previewHintText.setVisibility(View.GONE);
		}
		// Only DownloadMediaItem items react. The click starts a download of kind 2, sets the item
		// to status 1, shows the progress container and hides the button held in slot position %
		// 3, then posts message 0 to start polling progress.
		downloadButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(LOG_TAG, "mDownloadButton onMediaClick");
				if (item instanceof DownloadMediaItem) {
					DownloadMediaItem downloadItem = (DownloadMediaItem) item;
					DownloadUtils
							.downloadSource(
									context,
									downloadItem.id,
									downloadItem.filePath,
									DownloadMediaItem
											.getFolderName(DownloadMediaItem
													.getBaseName(downloadItem.fileName)),
									DownloadMediaItem.getServerUrl(),
									DownloadMediaItem
											.getBaseName(downloadItem.fileName),
									2, downloadService);
					downloadItem.setStatus(1);
					if (holders[position % 3] != null
							&& holders[position % 3].container != null) {
						holders[position % 3].container
								.setVisibility(View.VISIBLE);
					}
					if (holders[position % 3] != null
							&& holders[position % 3].downloadButton != null) {
						holders[position % 3].downloadButton
								.setVisibility(View.GONE);
					}
					requestRefresh();
				}
			}
		});

		ViewGroup.LayoutParams videoParam = videoLayout.getLayoutParams();
		// Portrait gives the video a fixed 220 dp height; landscape lets it fill the page.
		if (isPortrait) {
			videoParam.height = HoverUtils.dpToPx(context, 220.0f);
			videoParam.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
			videoLayout.setLayoutParams(videoParam);
			videoLayout.requestLayout();
		} else {
			videoParam.height = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
			videoParam.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
			videoLayout.setLayoutParams(videoParam);
			videoLayout.requestLayout();
		}

		PhotoView imageView = (PhotoView) imageLayout.findViewById(R.id.image);
		// Non-local items show a zoomable photo (scale up to 12x, medium 3x); local items hide it
		// and use the video preview image instead.
		if (!item.isLocal()) {
			imageView.setVisibility(View.VISIBLE);
			imageView.setZoomable(true);
			imageView.setMaximumScale(12.0f);
			imageView.setMediumScale(3.0f);
		} else {
			imageView.setZoomable(false);
			imageView.setVisibility(View.GONE);
		}
		long itemId = item.id;
		// Both slot arrays take this page, replacing whatever page last used position % 3.
		previewViews[position % 3] = imageView;
		holders[position % 3] = new PageHolder(progressContainer, itemId,
				position, downloadButton);
		// Thumbnails are looked up in BitmapCache by position with the item id passed alongside;
		// on a miss the loaded bitmap is stored under the same pair.
		if (!item.isLocal()) {
			if (BitmapCache.getInstance().contains(position, getItemId(position))) {
				imageView.setImageBitmap(BitmapCache.getInstance().get(position));
			} else {
                Bitmap bitmap = HoverUtils.loadThumbnail(context, getItemPath(position));
                imageView.setImageBitmap(bitmap);
                BitmapCache.getInstance().put(position, bitmap, getItemId(position));
			}
		} else {
			previewImage.setVisibility(View.VISIBLE);
			if (BitmapCache.getInstance().contains(position, getItemId(position))) {
				previewImage.setImageBitmap(BitmapCache.getInstance().get(position));
			} else {
                Bitmap bitmap = HoverUtils.loadThumbnail(context, getItemPath(position));
                previewImage.setImageBitmap(bitmap);
                BitmapCache.getInstance().put(position, bitmap, getItemId(position));
			}
		}
		// A status 5 local item at position 0 makes the activity show its download control.
		if (item.isLocal() && item.getStatus() == 5
				&& position == 0) {
			((PicturePagerActivity) context).setDownloadVisible(true);
		}
		if (item.isLocal()) {
			// A cached local item shows the download button and hides the controller; a
			// downloading one shows the progress container.
			downloadButton.setVisibility(item.isCached() ? View.VISIBLE
					: View.GONE);
			if (item.isCached()) {
				mediaController.setVisibility(View.GONE);
			} else {
				mediaController.setVisibility(View.VISIBLE);
			}
			progressContainer.setVisibility(item.isDownloading() ? View.VISIBLE
					: View.GONE);
			videoLayout.setVisibility(View.VISIBLE);
			// The player is set up only when the item has a video or status 5, and it plays from
			// getRemotePath.
			if (item.hasVideo()
					|| item.getStatus() == 5) {
				mediaController.setVisibility(View.VISIBLE);
				mediaController.showController();
				videoView.setVideoPath(item.getRemotePath());
				videoView.requestFocus();
				videoView
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								// At the end of playback the activity finishes when finishOnBack
								// is set; otherwise a fullscreen player returns to the portrait
								// layout.
								if (finishOnBack) {
									((Activity) context).finish();
								} else {
									if (videoView.fullscreen) {
										videoView.setFullscreen(false);
										((PicturePagerActivity) context).setPortraitFullscreen();
									}
								}
							}
						});
				videoView.setVideoViewCallback(new UniversalVideoView.VideoViewCallback() {
					@Override
					public void onStart() {
						// The thumbnail is hidden 300 ms after playback starts rather than at
						// once.
						Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                previewImage.setVisibility(View.GONE);
                            }
                        }, 300L);
					}
				});
			} else {
				mediaController.setVisibility(View.GONE);
			}
			
			// Restores the saved seek and play state for the page being resumed.
			if (position == resumeIndex) {
				videoView.seekTo(resumeSeek);
				if (resumePlaying) {
					videoView.start();
				}
			}
		} else {
			videoLayout.setVisibility(View.GONE);
			downloadButton.setVisibility(View.GONE);
			progressContainer.setVisibility(View.GONE);
		}
		// Inserted at index 0 of the container; the same layout is returned as the page key.
		view.addView(imageLayout, 0);
		return imageLayout;
	}

	/**
	 * Local items use their local path, others their remote path; the result feeds thumbnail
	 * loading.
	 */
	public final String getItemPath(int index) {
		MediaItem item = items.get(index);
		return item.isLocal() ? item.getLocalPath() : item.getRemotePath();
	}
	
	public final long getItemId(int index) {
		return (int) items.get(index).id;
	}

	public final MediaItem getItem(int index) {
		return items.get(index);
	}

    final class PagerHandler extends Handler{

		/**
		 * Message 0 polls the download progress of the pages held in holders; message 1 polls the
		 * current item into the activity's progress bar. Each reposts itself after 400 ms.
		 */
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// dataLoaded means bindDownloads has run and stored the service before it is
				// queried here.
				if (dataLoaded) {
					for (int i = 0; i < holders.length; i++) {
						// Empty slots and positions past the end of a shrunk list are skipped.
						if (holders[i] == null || holders[i].position >= items.size()) {
							continue;
						}
						MediaItem item = items.get(holders[i].position);
                        if (!item.isLocal() || !item.isDownloading()) {
                            continue;
                        }
						int mProgress = downloadService.getURLProgress(item.getUrl());
                        Log.d(LOG_TAG, "mProgress:" + mProgress);
						// A reading of -1 sets status 0 and 100 sets status 2, then the pages are
						// rebuilt; the bar and text still show the reading, e.g. "100%".
						if (mProgress == -1 || mProgress == 100) {
							item.setStatus(mProgress == 100 ? 2 : 0);
							((PicturePagerActivity) context).updateButtons();
							notifyDataSetChanged();
						}
						ProgressBar b = (ProgressBar) holders[i].container.findViewById(R.id.loading);
						TextView ptext = (TextView) holders[i].container.findViewById(R.id.text_download_progress_text);
						if (b != null) {
							b.setProgress(mProgress);
						}
                        if (ptext != null) {
                            ptext.setText("" + mProgress + "%");
                        }
					}
	                // Polling continues only while the service reports media of kind 2
	                // downloading, the same kind the download button starts.
	                if (downloadService.hasDownloadingMedia(2)) {
	                    handler.sendEmptyMessageDelayed(0, 400);
	                }
				}
				break;

			case 1:
                if (currentItem == null || !currentItem.isLocal() || !currentItem.isDownloading()) {
                    break;
                }
                lastProgress = downloadService.getURLProgress(currentItem.getUrl());
                ((PicturePagerActivity) context).downloadProgressBar.setProgress(lastProgress);
                // Reposts while the reading is at most 100; the loop stops once the item is no
                // longer local and downloading, or the reading exceeds 100.
                if (lastProgress <= 100) {
                    handler.sendEmptyMessageDelayed(1, 400);
                }
                break;
			}
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view.equals(object);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		// Records the page on screen so getVideoView can reach its player; primaryView is null
		// until the pager sets a primary item.
		primaryView = (View) object;
	}

	public final UniversalVideoView getVideoView() {
		if (primaryView != null) {
			return (UniversalVideoView) primaryView
					.findViewById(R.id.videoView);
		}
		return null;
	}

	/**
	 * Stores the service, marks data loaded, rebuilds items by loadMode, registers a download
	 * observer and finally refreshes statuses, which may start polling. path is used only in mode
	 * 2.
	 */
	public final void bindDownloads(DownloadService downloadService, String path) {
		this.downloadService = downloadService;
		dataLoaded = true;

		switch (loadMode) {
		case 65535:
			filterItems(MediaQuery.queryItemsToFilter());
			break;
		// Mode 2 walks the queried items in query order and keeps those whose id is in pageIds, so
		// the result follows query order rather than pageIds order. An item still downloading is
		// replaced by the item named with its base plus "_pre.jpg", e.g. "a.mp4" by "a_pre.jpg",
		// when one exists.
		case 2:
			List<MediaItem> originalitems = MediaQuery.queryItemsForSelection();
			items = new ArrayList<MediaItem>();
			int count = originalitems.size();
			for (int j = 0; j < count; j++) {
				for (long i : pageIds) {
					if (originalitems.get(j).id == i) {
						if ((this.downloadService != null)
								&& (this.downloadService
										.isDownloading(originalitems.get(j)
												.getUrl()))) {
							// filter preview video
							String thatVideo = originalitems
									.get(j).fileName.substring(
											0,
											originalitems
													.get(j).fileName
													.length() - 4)
											+ "_pre.jpg";
							boolean has = false;
							for (MediaItem video : originalitems) {
								if (video.fileName.equals(thatVideo)) {
									has = true;
									items.add(video);
									break;
								}
							}
							if (!has)
								items.add(originalitems.get(j));
						} else {
							items.add(originalitems.get(j));
						}
						break;
					} else if (path != null
							&& originalitems.get(j).fileName.equals(path)) {
						// An item whose file name equals path is kept even when its id is not in
						// pageIds, provided pageIds is not empty, since this check runs inside the
						// pageIds loop.
						items.add(originalitems.get(j));
						break;
					}
				}
			}
			break;
		default:
			items = MediaQuery.queryDefaultItems();
			break;
		}

		// The observer restarts polling when a download starts, and on each finish refreshes
		// statuses, rebuilds the pages and updates the activity's buttons.
		if (this.downloadService != null) {
			this.downloadService
					.setFinishObserverVideo(new DownloadService.NewMediaObserver() {
						@Override
						public void startOne(String type) {
							requestRefresh();
						}

						@Override
						public void finishOne() {
							refreshIfDownloading();
							notifyDataSetChanged();
							((PicturePagerActivity) context).updateButtons();
						}

						@Override
						public void cancelAll() {
						}
					});
		}
		refreshIfDownloading();
	}

	private void refreshIfDownloading() {
		// Does nothing before bindDownloads has loaded data.
		if (items != null && dataLoaded) {
			boolean should = false;
			for (MediaItem item : items) {
				// every item's status is refreshed, even after one reported a change
				should = item.refreshStatus(downloadService) || should;
			}
			// One message 0 is enough, since the poll then reposts itself.
			if (should) {
				requestRefresh();
			}
		}
	}

	/**
	 * Posts message 0 to the handler, which was created on the constructing thread's looper, so
	 * the progress poll runs on that thread.
	 */
	public final void requestRefresh() {
		handler.sendEmptyMessage(0);
	}
}
