/*
 * Deprecated viewer that pages through media passed in the arguments and lets the user preview
 * filters and delete items. A ViewPager shows the media, and a horizontal strip offers nine filter
 * presets, whose thumbnails are rendered on a background thread. Picking a preset on an image
 * either restores the original bitmap or queues a Handler message that starts a BitmapFilterTask.
 * The Handler, which runs on the thread that created the fragment, ties these steps together: code
 * 1 applies the current preset, 2 refreshes the strip, 8 shows a prepared bitmap and 16 refreshes
 * the pager. The preview frame is sized from the screen width at 4:3 or 16:9 for images, and spans
 * the full screen height for videos. In social hub mode, titles show the author and the per-page
 * frame and filter resets are skipped.
 */
package com.galriro.hover.newui.scan.fragments;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galriro.core.db.manager.MediaEditDbManager;
import com.galriro.core.network.response.SocialHub;
import com.galriro.core.tutorial.DateFormatUtils;
import com.galriro.core.tutorial.FilterType;
import com.galriro.core.util.BitmapLoader;
import com.galriro.core.util.CommonUtils;
import com.galriro.core.util.DimensionUtils;
import com.galriro.filter.callback.PreviewHeightListener;
import com.galriro.filter.model.FilterItem;
import com.galriro.filter.render.FilterRenderer;
import com.galriro.hover.R;
import com.galriro.hover.domain.Media;
import com.galriro.hover.domain.MediaAlbumInterface;
import com.galriro.hover.domain.SCVideo;
import com.galriro.hover.download2.DialogUtils;
import com.galriro.hover.event.AppEvents;
import com.galriro.hover.filter.FilterProcessor;
import com.galriro.hover.filter.PathUtils;
import com.galriro.hover.filter.adapter.FilterAdapter;
import com.galriro.hover.filter.render.BitmapFilterTask;
import com.galriro.hover.filter.render.FilterMediaManager;
import com.galriro.hover.filter.render.FilterPresets;
import com.galriro.hover.filter.view.decoration.SpacingItemDecoration;
import com.galriro.hover.media.MediaManager;
import com.galriro.hover.newui.scan.BaseSessionPagerAdapter;
import com.galriro.hover.newui.scan.OldScanActivity;
import com.galriro.hover.newui.scan.ScanSessionPagerAdapter;
import com.galriro.hover.view.widget.TipPopupWindow;

import io.reactivex.Observable;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

@Deprecated
public class ImageFilterFragment extends Fragment implements View.OnClickListener {
	private View rootView;
	private ViewPager viewPager;
	private RecyclerView recyclerView;
	private View loadingView;
	private ImageView backButton;
	private ImageView deleteButton;

	private BaseSessionPagerAdapter pagerAdapter;
	private FilterAdapter filterAdapter;
	private FilterRenderer filterEngine;

	private FilterProcessor filterProcessor;
	private FilterMediaManager filterCache;
	private BitmapFilterTask filterTask;

	private static final String TAG = ImageFilterFragment.class.getSimpleName();

	private View frameView;

	private ArrayList<Media> medias;

	private ImageView frameImageView;
	private TextView titleView;

	/**
	 * Target image height for the current page, compared with currentFrameHeight to decide whether
	 * the frame needs a new layout.
	 */
	private int aspectHeight;
	/**
	 * Height last applied by layoutFrame; it is either an aspect height or screenHeight.
	 */
	private int currentFrameHeight;
	/**
	 * Makes layoutFrame use 16:9 instead of 4:3.
	 */
	private boolean isWideAspect;

	/**
	 * Pager index, read from the arguments and updated on each page change; getCurrentMedia and
	 * the titles read it.
	 */
	private int currentPosition;
	private int screenHeight;
	/**
	 * Selected strip preset; index 0 shows the unfiltered image.
	 */
	private int currentIndex;
	private int screenWidth;

	private FilterType filterType;
	/**
	 * Assigned on the thumbnail thread.
	 */
	ArrayList<FilterItem> filterItems;
	private Configuration configuration;
	public static Bitmap sharedBitmap = null;
	private boolean isFrameAdjusted;
	private PreviewHeightListener frameSizeListener;

	private boolean isPendingRefresh;
	private boolean isSocialHubMode;
	private ArrayList<SocialHub> socialHubs = new ArrayList<>();

	private String[] filterPaths = new String[9];
	private boolean hasPendingFilter = false;

	private HashSet<FilterType> appliedFilterTypes = new HashSet<FilterType>();

	/**
	 * Holds only the most recent file-missing tip timer, so onDestroyView disposes that one.
	 */
	private Disposable missingFileTipTimer;

	@SuppressLint("HandlerLeak")
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				// The preset comes from currentIndex when the message is handled, not when it was
				// sent.
				case 1:
					Bundle bundle = msg.getData();
					String imagePath = bundle.getString("imagePath");
					applyFilter(FilterPresets.filterTypes[currentIndex], imagePath);
					break;
				// Swaps the loading view for the frame image, which shows the bitmap carried under
				// "scaleBitmap".
				case 8:
					loadingView.setVisibility(View.GONE);
					frameImageView.setVisibility(View.VISIBLE);
					Bitmap bitmap = (Bitmap) msg.getData().get("scaleBitmap");
					frameImageView.setImageBitmap(bitmap);
					messageHandler.sendEmptyMessageDelayed(5, 100);
					break;
				case 2:
					// Sent once per preset by the thumbnail thread, so the strip redraws as each
					// thumbnail arrives.
					filterAdapter.notifyDataSetChanged();
					break;
				case 16:
					// Queued by resetFilterSelection with a 400 ms delay.
					pagerAdapter.notifyDataSetChanged();
					break;
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			medias = getArguments().getParcelableArrayList("medias");
			currentPosition = getArguments().getInt("current_position");
			isSocialHubMode = getArguments().getBoolean("isSocialHub");
			// The unchecked cast is null-checked, so a missing list leaves socialHubs empty.
			ArrayList<SocialHub> hubs = (ArrayList<SocialHub>) getArguments().getSerializable("socialHubs_array");
			if (hubs != null) {
				socialHubs.addAll(hubs);
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_image_filter, container, false);
		// Components must exist before bindViews, because bindViews attaches the adapters and
		// restoreCurrentItem starts thumbnail generation through filterCache.
		initFilterComponents();
		bindViews(view);
		bindListeners();
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The pending missing-file tip needs the pager and a context, so it goes with the view.
		if (missingFileTipTimer != null) {
			missingFileTipTimer.dispose();
		}
	}

	private void bindListeners() {
		// Cancels any running filter task and drops a queued code-1 message before applying the
		// new preset. currentIndex is set after applyFilterAt, but the code-1 message is handled
		// later, so it still reads the new index.
		filterAdapter.setOnItemSelectedListener(position -> {
			if (filterTask != null) {
				filterTask.cancel(true);
				filterTask = null;
				if (messageHandler != null) {
					messageHandler.removeMessages(1);
				}
			}
			filterAdapter.notifyDataSetChanged();
			applyFilterAt(position);
			currentIndex = position;
		});

		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Cancel the running task and drop any queued code-1 message, so the previous
				// page's filter cannot land on this one.
				if (filterTask != null) {
					filterTask.cancel(true);
					filterTask = null;
				}
				messageHandler.removeMessages(1);
				if (!isSocialHubMode) {
					// Clears the strip to index 0 so the new page starts unfiltered.
					resetFilterSelection();
				}
				currentPosition = position;
				updateTitle(position);
				if (!isSocialHubMode) {
					updateFrameForMedia();
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// Every scroll state change pauses the adapter's video view.
				pagerAdapter.getVideoView().pause();
			}
		});
		backButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
	}

	private void initFilterComponents() {
		pagerAdapter = new ScanSessionPagerAdapter(getActivity(), medias);
		filterCache = new FilterMediaManager(getContext());
		filterAdapter = new FilterAdapter(getContext(), filterCache.loadFilterItems());
		filterProcessor = new FilterProcessor(getContext());
		filterType = FilterType.None;
		filterEngine = new FilterRenderer(getContext(), FilterType.None);
		configuration = getContext().getResources().getConfiguration();
		isWideAspect = false;
		isPendingRefresh = false;
		// Screen size is cached once, and all frame and bitmap sizes below are derived from it.
		screenHeight = CommonUtils.getScreenHeight(getContext());
		screenWidth = CommonUtils.getScreenWidth(getContext());
	}

	private void bindViews(View view) {
		viewPager = (ViewPager) view.findViewById(R.id.viewPager);
		recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
		frameView = view.findViewById(R.id.layout_frame_view_pager);
		titleView = (TextView) view.findViewById(R.id.tv_title);
		frameImageView = (ImageView) view.findViewById(R.id.frame_layout_view_pager);
		loadingView = view.findViewById(R.id.layout_filter_loading);
		backButton = (ImageView) view.findViewById(R.id.iv_back);
		deleteButton = (ImageView) view.findViewById(R.id.miv_delete);
		rootView = view.findViewById(R.id.root_fragment);

		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
		linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		recyclerView.setLayoutManager(linearLayoutManager);
		recyclerView.addItemDecoration(new SpacingItemDecoration(CommonUtils.dipToPx(getContext(), 8)));
		recyclerView.setAdapter(filterAdapter);
		viewPager.setAdapter(pagerAdapter);
		restoreCurrentItem();
	}

	private void updateTitle(int position) {
		if (isSocialHubMode) {
			// In hub mode socialHubs is indexed by pager position, so it needs at least as many
			// entries as the pager has pages.
			String author = socialHubs.get(position).getAuthor();
			if (TextUtils.isEmpty(author)) {
				titleView.setText("");
			} else {
				titleView.setText(getString(R.string.str_by) + author);
			}
		} else {
			// The title shows the media's duration formatted by formatLongDateTime.
			titleView.setText(
					DateFormatUtils.formatLongDateTime(medias.get(position).getDuration()));
		}
	}

	/**
	 * At start isWideAspect is false, so the first layout is always the 4:3 frame with a 104 dp
	 * top margin. The title here uses the duration even in hub mode.
	 */
	private void restoreCurrentItem() {
		viewPager.setCurrentItem(currentPosition);
		layoutFrame(CommonUtils.dipToPx(getContext(), 104), true);
		generateFilterThumbnails(medias.get(currentPosition));
		titleView.setText(DateFormatUtils.formatLongDateTime(
				medias.get(currentPosition).getDuration()));
	}

	private void resetFilterSelection() {
		// Only a changed selection is reset, and the pager is refreshed 400 ms later through code
		// 16.
		if (currentIndex != 0) {
			currentIndex = 0;
			filterAdapter.selectItem(currentIndex);
			recyclerView.scrollToPosition(currentIndex);
			filterAdapter.notifyDataSetChanged();
			messageHandler.sendEmptyMessageDelayed(16, 400);
		}
		filterType = FilterType.None;
	}

	/**
	 * Videos get a full-screen frame. Images regenerate the strip and get an aspect frame: with a
	 * 1080 px width, order 129 gives 607 px and any other order gives 810 px.
	 */
	private void updateFrameForMedia() {
		Media media = getCurrentMedia();
		if (media != null) {
			try {
				if (media.isVideo()) {
					if (currentFrameHeight != screenHeight) {
						layoutFrame(0, false);
					}
				}
			} catch (ClassCastException e) {
				Log.d(TAG, "current is SCVideo");
			}
		}

		if (media instanceof SCVideo) {
			if (currentFrameHeight != screenHeight) {
				layoutFrame(0, false);
			}
		}

		if (media != null) {
			if (media.isImage()) {
				generateFilterThumbnails(media);
				if (media.getOrder() == 129) {
					aspectHeight = (int) (screenWidth / 1.7777777777777777);
					isWideAspect = true;
				} else {
					aspectHeight = (int) (screenWidth / 1.3333333333333333);
					isWideAspect = false;
				}
				// The frame is laid out again only when its height would change.
				if (currentFrameHeight != aspectHeight) {
					layoutFrame(CommonUtils.dipToPx(getContext(), 104), true);
				}
			}
		}

	}

	/**
	 * Acts only when the current file exists and the preset differs from the applied one. A
	 * nonzero preset queues a code-1 filter job, and preset 0 decodes the original at screen width
	 * minus 28 dp. filterType is updated even for a non-image file.
	 */
	private void applyFilterAt(int position) {
		Media media = getCurrentMedia();
		if (media != null && filterCache.fileExists(media.getVideoPath())) {
			if (filterType != FilterPresets.filterTypes[position]) {
				String sourceFile = media.getVideoPath();
				if (position != 0) {
					titleView.setText(getString(R.string.edit));
				} else {
					titleView.setText(DateFormatUtils.formatLongDateTime(
							medias.get(currentPosition).getDuration()));
				}

				File file = new File(sourceFile);
				if (file.exists() && media.isImage()) {
					if (position != 0) {
						sendImagePath(sourceFile);
					} else {
						int imageViewWidth =
								CommonUtils.getScreenWidth(getContext()) - CommonUtils
										.dipToPx(getContext(), 28);
						boolean isWideImage = media.getOrder() == 129;
						pagerAdapter.getPhotoView().setImageBitmap(BitmapLoader
								.decodeScaled(media.getVideoPath(), imageViewWidth,
										PathUtils.isKnownFilterName(sourceFile)
												|| isWideImage));
					}
				}
				filterType = FilterPresets.filterTypes[position];
			}
		} else {
			// A null media also lands here, and the tip appears after one second.
			missingFileTipTimer = Observable.timer(1000L, TimeUnit.MILLISECONDS)
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(l -> {
						showTip(getString(R.string.file_not_exist));
					});
		}
	}

	/**
	 * Sent through the Handler so the filter starts on the Handler's thread; the preset is chosen
	 * there from currentIndex.
	 */
	private void sendImagePath(String imagePath) {
		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("imagePath", imagePath);
		message.what = 1;
		message.setData(bundle);
		messageHandler.sendMessage(message);
	}

	/**
	 * Runs only in portrait. On a background thread it builds the strip items, then applies all
	 * nine presets and posts code 2 after each one so the strip fills in gradually. The strip's
	 * list is changed only on the main thread, where the strip reads it. It does nothing when no
	 * bitmap loads.
	 */
	private void generateFilterThumbnails(Media media) {
		if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
			new Thread(() -> {
				Bitmap thumbBitmap = filterCache.loadBitmap(media.getVideoPath());
				if (thumbBitmap != null) {
					ArrayList<FilterItem> items = filterCache.createFilterItems(thumbBitmap, media.getVideoPath());
					filterItems = items;
					messageHandler.post(() -> {
						filterAdapter.clear();
						filterAdapter.setFilters(items);
					});

					// Each filtered bitmap is posted with its own index copy. The lambda needs an
					// effectively final value, so it cannot use the loop variable.
					for (int i = 0; i < 9; i++) {
						Bitmap temp = filterProcessor
								.applyFilter(thumbBitmap, FilterPresets.filterTypes[i]);
						int index = i;
						messageHandler.post(() -> filterAdapter.setItemBitmap(index, temp));
						messageHandler.sendEmptyMessage(2);
					}
				}
			}).start();
		}
	}

	private void applyFilter(FilterType filterType, String imagePath) {
		// A new task starts only when none exists or the last one is not running; otherwise the
		// request is dropped.
		if ((filterTask == null) || (filterTask.getStatus() != AsyncTask.Status.RUNNING)) {
			filterTask = new BitmapFilterTask(getContext(), filterEngine, filterType, imagePath,
					true, 1.0f, false);
			filterTask.execute();
			filterTask.setReadyListener(new BitmapFilterTask.OnBitmapReadyListener() {
				@Override
				public void onBitmapReady(Bitmap bitmap) {
					Log.d(TAG, "image filter completed");
					if (bitmap != null) {
						Bitmap scaleBitmap = scaleBitmapToScreen(bitmap);
						pagerAdapter.getPhotoView().setImageBitmap(scaleBitmap);
					}
					frameImageView.setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * Keeps the aspect ratio at screen width minus 28 dp: with a 996 px target width, a 4000x3000
	 * bitmap becomes 996x747.
	 */
	private Bitmap scaleBitmapToScreen(Bitmap bitmap) {
		final Bitmap output;
		if (bitmap != null) {
			float ratio = 1.0f * bitmap.getWidth() / bitmap.getHeight();
			int width = screenWidth - CommonUtils.dipToPx(getContext(), 28);
			output = Bitmap.createScaledBitmap(bitmap, width,
					Math.round(width / ratio), false);
		} else {
			output = null;
		}
		return output;
	}

	/**
	 * Returns null when currentPosition falls outside the list, for example after deletions have
	 * shortened it.
	 */
	private Media getCurrentMedia() {
		Media media = null;
		try {
			media = medias.get(currentPosition);
		} catch (IndexOutOfBoundsException e) {
			Log.e(TAG, "current position " + currentPosition + "is out of bound.");
		}
		return media;
	}

	/**
	 * Sizes the frame to the full screen width with the given top margin. The height is the 4:3 or
	 * 16:9 height when useAspectHeight is set, else the screen height, and the listener is told
	 * the result.
	 */
	private void layoutFrame(int margins, boolean useAspectHeight) {
		RelativeLayout.LayoutParams params =
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
		params.setMargins(0, margins, 0, 0);
		params.width = screenWidth;
		if (useAspectHeight) {
			if (!isWideAspect) {
				currentFrameHeight = (int) (screenWidth / 1.3333333333333333);
			} else {
				currentFrameHeight = (int) (screenWidth / 1.7777777777777777);
			}
			params.height = currentFrameHeight;
		} else {
			params.height = screenHeight;
			currentFrameHeight = screenHeight;
		}
		frameView.setLayoutParams(params);
		if (frameSizeListener != null) {
			frameSizeListener.onTextureReady(currentFrameHeight);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_back:
				closeFragment();
				break;
			case R.id.miv_delete:
				confirmDeleteCurrent();
				break;
			default:
				break;
		}
	}

	/**
	 * Deletes the page the pager is showing, after the user confirms. In hub mode confirming does
	 * nothing.
	 */
	private void confirmDeleteCurrent() {
		int index = viewPager.getCurrentItem();
		Media media = medias.get(index);
		String name;
		if (!media.isVideo()) {
			name = getString(R.string.photo);
		} else {
			name = getString(R.string.video);
		}
		DialogUtils
				.showConfirmDialog(getContext(), String.format(getString(R.string.delete_media_of), name),
						getString(R.string.delete), getString(R.string.btn_cancel),
						new DialogUtils.ConfirmCallback() {
							@Override
							public void onConfirm() {
								if (!isSocialHubMode) {
									// Album entries with storage id -1 are removed by name only.
									// An SCVideo deletes itself, and other media are removed from
									// both the media store and the edit database.
									if ((media instanceof MediaAlbumInterface)
											&& media.getStorageId() == -1) {
										MediaManager.removeMediaByName(media.getName());
									} else {
										if (media instanceof SCVideo) {
											media.delete();
										} else {
											MediaManager.deleteMedia(media.getName());
											MediaEditDbManager.deleteByPath(media.getName());
										}
									}
									AppEvents.publishString(media.getLocalId());
									medias.remove(index);
									((OldScanActivity) getContext()).logMediaAction(media);
									if (medias.size() > 0) {
										if (pagerAdapter instanceof ScanSessionPagerAdapter) {
											((ScanSessionPagerAdapter) pagerAdapter)
													.updateMedia(medias);
											// The pager steps back one item: deleting index 3
											// shows index 2, and deleting index 0 stays at 0,
											// which now holds the former second item.
											int newCurrentItem =
													(index - 1) < 0 ? 0 : (index - 1);
											viewPager.setCurrentItem(newCurrentItem);
											Media currentMedia = medias.get(newCurrentItem);
											// Only non-SCVideo items update the aspect fields.
											if (!(currentMedia instanceof SCVideo)) {
												if (currentMedia.getOrder() == 129) {
													isWideAspect = true;
													aspectHeight =
															(int) (screenWidth / 1.7777777777777777);
												} else {
													isWideAspect = false;
													aspectHeight =
															(int) (screenWidth / 1.3333333333333333);
												}
											}

											// When the frame has not been adjusted, the image only
											// becomes zoomable and gets a new strip; otherwise the
											// aspect frame is laid out again first.
											if (currentMedia.isImage()) {
												if (!isFrameAdjusted) {
													pagerAdapter.getPhotoView()
															.setZoomable(true);
													generateFilterThumbnails(currentMedia);
												} else {
													layoutFrame(
															CommonUtils.dipToPx(getContext(),
																	104), true);
													generateFilterThumbnails(currentMedia);
												}
											} else {
												layoutFrame(0, false);
											}
										}
									} else {
										// Deleting the last item finishes the activity.
										closeFragment();
									}
								}
							}

							@Override
							public void onCancel() {
							}
						});
	}

	public void closeFragment() {
		getActivity().finish();
	}

	/**
	 * Shows the tip centred horizontally, 24 dp above the pager's bottom edge, and dismisses it
	 * after 1.5 s on the main thread.
	 */
	private void showTip(String message) {
		TipPopupWindow pw = new TipPopupWindow(getActivity(), message);
		pw.setCancelable(false);

		int[] location = new int[2];
		viewPager.getLocationInWindow(location);
		int x = location[0] + viewPager.getWidth() / 2;
		int y = location[1] + viewPager.getHeight() - (int) (DimensionUtils
				.dpToPx(getResources(), 24));
		pw.showAt(getActivity().getWindow().getDecorView(), x, y);

		Observable.timer(1500L, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
				.subscribe(period -> {
					pw.dismiss();
				});

	}
}
