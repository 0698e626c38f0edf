/*
 * Shows a three-column grid of a session's media that fills in as the presenter downloads and
 * combines clips, with a completed/total counter in the title. onCreate reads the SessionIdPool
 * from the intent, builds the views and the adapter, creates the presenter, subscribes to app-wide
 * media and message events, and asks for storage permission. The adapter gets an ScTestFragment
 * holding one scene/session pair per id. Only a granted permission leads to presenter.run, and
 * that call also waits until the adapter reports its view created. After that the presenter drives
 * the screen through the View2 callbacks, which mostly post to the UI thread and then update the
 * adapter or the shared counters that updateCountText turns into the title and the "downloads
 * done" state. A long press enters a multi-select delete mode, and the close button and back both
 * leave that mode before doing anything else.
 */
package com.galriro.hover.newui.session.end;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galriro.core.analytics.HoverAnalytics;
import com.galriro.core.base.RxActivity;
import com.galriro.core.dialog.ConfirmDialog;
import com.galriro.core.download.DownloadManager2;
import com.galriro.core.tutorial.ShotMode;
import com.galriro.core.util.CommonUtils;
import com.galriro.core.BaseApplication;
import com.galriro.core.camera.HoverController;
import com.galriro.hover.HoverApplication;
import com.galriro.hover.R;
import com.galriro.hover.domain.Media;
import com.galriro.hover.domain.SCVideo;
import com.galriro.hover.download2.DialogUtils;
import com.galriro.hover.event.AppEvents;
import com.galriro.hover.event.MediaEvents;
import com.galriro.hover.newui.home.HomeActivity;
import com.galriro.hover.newui.session.sc.custom.ScTestFragment;
import com.galriro.hover.newui.session.sc.task.SceneSessionPair;
import com.galriro.hover.select.HCMediasSelectActivity;
import com.zz.combine.view.MediaGridItem;
import com.zz.combine.view.MediaGridView;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Serves as the contract's View2: the presenter built in initPresenter calls back into it, and it
 * also handles its own clicks.
 */
public class SessionEndActivity
		extends RxActivity
		implements View.OnClickListener,
		           SessionEndContract.View2
{
	private static final String TAG_LOG = "SessionEndActivity";

	private ImageView                closeButton;
	private TextView                 titleView;
	private RecyclerView             recyclerView;
	private FrameLayout              loadingAnimationContainer;
	private Button                   abortButton;
	private ImageView                loadingAnimationView;
	private TextView                 loadingHintText;
	private RelativeLayout           loadingLayout;
	private FrameLayout              rootLayout;
	private Animation                loadingAnimation;
	/**
	 * Created in initPresenter during onCreate; onResume, onPause, onDestroy and the close and
	 * back handling all call it without a null check.
	 */
	private SessionEndContract.Presenter presenter;
	private SessionIdPool            sessionIdPool;
	private SessionEndAdapter        adapter;
	/**
	 * These four dialogs are built on first use and kept, so repeated events reuse one instance;
	 * each is shown only when it is not already showing.
	 */
	private ConfirmDialog            downloadFailDialog;
	private ConfirmDialog            loadErrorDialog;
	private ConfirmDialog            connectFailDialog;
	private ConfirmDialog            downloadTipDialog;

	/**
	 * totalCount comes from the presenter through setTotalCount and is shifted by media events;
	 * completedCount grows on each finished download, shown media or combined video, and shrinks
	 * on removals, so it can go below zero before updateCountText clamps it for display.
	 */
	private int	totalCount     = 0;  // 记录总数
	private int completedCount = 0;  // download完的数目
	/**
	 * Read only by getRemainingCount, which subtracts it from the presenter's downloaded count for
	 * the cancel analytics event.
	 */
	private int combinedCount  = 0;  // combine完的数目

	private View multiDeleteBar; // 多选删除栏

	/**
	 * The extra key must match the one readIntentPool reads back, since that method depends on
	 * finding the pool there.
	 */
	public static void start(Context context, SessionIdPool sessionIdPool)
	{
		Intent i = new Intent(context, SessionEndActivity.class);
		i.putExtra("intent_sessionid_pool", sessionIdPool);
		context.startActivity(i);
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_session_list);
		// Order matters here. The pool must be read before initViews, because the fragment is
		// built from it. The presenter is created in initPresenter, which must run before
		// onResume calls it. The permission request comes last, because a grant goes on to use
		// both the adapter and the presenter.
		readIntentPool();
		initViews();
		initPresenter();
		subscribeEvents();
		requestStoragePermission();
	}

	private void requestStoragePermission()
	{
		// RxPermissions emits one combined Boolean, true only when every requested permission is
		// granted, so a partial grant takes the denial branch.
		com.tbruyelle.rxpermissions2.RxPermissions rxPermission = new com.tbruyelle.rxpermissions2.RxPermissions(this);
		rxPermission.request(Manifest.permission.READ_EXTERNAL_STORAGE,
		               Manifest.permission.WRITE_EXTERNAL_STORAGE)
		            .subscribe(new io.reactivex.functions.Consumer<Boolean>()
		            {
			            @Override
			            public void accept(Boolean granted)
					            throws Exception
			            {
				            if (granted)
				            {
					            // 权限已获得，开始处理下载
					            startDownload();
				            }
				            else
				            {
					            // On denial nothing is downloaded; this dialog's cancel callback
					            // opens the system details page for this app, using a package: URI
					            // built from the package name, so storage access can be granted
					            // there.
					            DialogUtils.showConfirmDialog(SessionEndActivity.this,
					                                          getString(R.string.external_storage_permission_apply_msg),
					                                          getString(R.string.camera_permission_apply_msg_cancel),
					                                          getString(R.string.camera_permission_apply_msg_confirm),
					                                          new DialogUtils.ConfirmCallback()
					                                          {
						                                          @Override
						                                          public void onConfirm()
						                                          {

						                                          }

						                                          @Override
						                                          public void onCancel()
						                                          {
							                                          Intent intent = new Intent(
									                                          Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							                                          Uri uri = Uri.fromParts(
							                                          		"package",
							                                          		getPackageName(), null);
							                                          intent.setData(uri);
							                                          startActivity(intent);
						                                          }
					                                          }).show();
				            }
			            }
		            });
	}

	/**
	 * Waits until the adapter reports its view is created before calling presenter.run. The
	 * listener is cleared after the first call, so it runs once even if the view is created
	 * again.
	 */
	private void startDownload()
	{
		adapter.setViewCreatedListener(new SessionEndAdapter.OnViewCreatedListener()
		{
			@Override
			public void onViewCreated()
			{
				// The just/subscribeOn/observeOn chain hops to the computation scheduler and back,
				// so presenter.run is posted to a later main-thread turn instead of running inside
				// the adapter's view-creation callback.
				Observable.just("").subscribeOn(io.reactivex.schedulers.Schedulers.computation())
				        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				        .subscribe(new io.reactivex.functions.Consumer<String>()
				        {
					        @Override
					        public void accept(String s)
							        throws Exception
					        {
						        presenter.run();
						        adapter.setViewCreatedListener(null);
					        }
				        });
			}
		});
	}

	private void subscribeEvents()
	{
		// Media published elsewhere are added to the grid, SCVideo through addVideo and anything
		// else through addMedia. Both raise completed and total by one, so the gap between them
		// stays the same, e.g. 3/5 becomes 4/6.
		io.reactivex.disposables.Disposable mediaAdded = MediaEvents.asObservable()
		                       .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
		                       .subscribe(
				                       new io.reactivex.functions.Consumer<Media>()
				                       {
					                       @Override
					                       public void accept(Media media)
							                       throws Exception
					                       {
						                       if (adapter != null)
						                       {
							                       if (media instanceof SCVideo)
							                       {
								                       adapter.addVideo((SCVideo) media);
							                       }
							                       else
							                       {
								                       adapter.addMedia(media);
							                       }
							                       adjustCounts(1);
						                       }
					                       }
				                       });
		// Each subscription is handed to the same object that initPresenter passes to the
		// presenter.
		getDisposables().add(mediaAdded);

		// Removes the grid item whose id matches the published long. A video that is not fully
		// downloaded was never counted as completed, so only the total drops (3/5 becomes 3/4).
		// Any other removed media drops both (3/5 becomes 2/4). An id the adapter does not hold
		// changes nothing.
		io.reactivex.disposables.Disposable mediaDeleted = AppEvents.observeLong()
		                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
		                    .subscribe(
				                    new io.reactivex.functions.Consumer<Long>()
				                    {
					                    @Override
					                    public void accept(Long id)
							                    throws Exception
					                    {
						                    if (adapter != null)
						                    {
							                    Media media = adapter.removeById(id.longValue());
							                    if (media != null)
							                    {
								                    if (media.isVideo()
								                    && !media.isDownloadComplete())
								                    {
									                    decrementTotal();
								                    }
								                    else
								                    {
									                    adjustCounts(-1);
								                    }
							                    }
						                    }
					                    }
				                    });
		getDisposables().add(mediaDeleted);

		io.reactivex.disposables.Disposable messageEvents = AppEvents.observeString()
		                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
		                    .subscribe(
				                    new io.reactivex.functions.Consumer<String>()
				                    {
					                    @Override
					                    public void accept(String s)
							                    throws Exception
					                    {
						                    // Maps string events to dialogs. "hover_connect_usb"
						                    // reuses the status-2 tip of showTip. Unknown
						                    // strings are ignored.
						                    switch (s)
						                    {
							                    case "showDownloadFail":
								                    showDownloadFailed();
								                    break;
							                    case "hover_connect_fail":
								                    showDisconnected();
								                    break;
							                    case "hover_connect_usb":
								                    showTip(2);
								                    break;
							                    case "storage_error":
								                    showStorageError();
								                    break;
							                    case "file_not_exist":
								                    showFileNotExistDialog();
								                    break;
							                    default:
								                    break;
						                    }
					                    }
				                    });
		getDisposables().add(messageEvents);
	}

	private void readIntentPool()
	{
		// The activity must be launched through start(): the pool is dereferenced on the next line
		// without a null check, and only its scene list is tested.
		sessionIdPool = getIntent().getParcelableExtra("intent_sessionid_pool");

		if (sessionIdPool.getSceneTypes() != null)
		{
			// Reports how many scene types the pool holds each time the activity is created,
			// recreation included.
			HoverAnalytics.getInstance(this).onSceneCountWhenEnd(sessionIdPool.getSceneTypes().size());
		}
	}

	private void initViews()
	{
		findViewById(R.id.fl_root).setBackgroundColor(getResources().getColor(
				R.color.whole_black));

		closeButton = (ImageView) findViewById(R.id.close);
		// The close button starts with the home icon; showSelectedCount switches it to a close
		// icon during selection and restoreTitle switches it back.
		closeButton.setImageResource(R.mipmap.ic_session_home);

		titleView = (TextView) findViewById(R.id.tv_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycleView);
		abortButton = (Button) findViewById(R.id.btn_abort);
		loadingAnimationView = (ImageView) findViewById(R.id.loading_animation);
		loadingAnimationContainer = (FrameLayout) findViewById(R.id.loading_animation_container);
		loadingHintText = (TextView) findViewById(R.id.text_loading_hint);
		loadingLayout = (RelativeLayout) findViewById(R.id.rl_loading);
		rootLayout = (FrameLayout) findViewById(R.id.fl_root);

		findViewById(R.id.floating_btn).setOnClickListener(this);

		// Three columns; the adapter decides how its media grid fills them.
		RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, 3);
		recyclerView.setLayoutManager(layoutManager);

		ScTestFragment scTestFragment = createScTestFragment(sessionIdPool);

		adapter = new SessionEndAdapter(this, scTestFragment);
		// Each finished download adds one to completedCount, which can make updateCountText mark
		// the whole run done.
		adapter.setDownloadListener(new SessionEndAdapter.OnDownloadListener()
		{
			@Override
			public void onDownloadFinished()
			{
				Log.d(TAG_LOG, "onComplete download: ");
				incrementCompleted();
			}

			@Override
			public void onDownloadFailed()
			{

			}
		});
		recyclerView.setAdapter(adapter);

		loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.loading_rotate);
		LinearInterpolator linearInterpolator = new LinearInterpolator();
		// A linear interpolator keeps the loading spinner's rotation speed constant instead of
		// easing at each turn.
		loadingAnimation.setInterpolator(linearInterpolator);

		closeButton.setOnClickListener(this);
		abortButton.setOnClickListener(this);

		// ---------- 编辑删除条 ----------
		multiDeleteBar = findViewById(R.id.layout_session_multi_delete);
		findViewById(R.id.iv_delete).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				confirmDelete();
			}
		});

		// The isEditing guard makes a long press during selection a no-op, so the vibration, the
		// bar and the reset of the title to one selected item happen only on entry.
		adapter.setSelectionModeListener(new SessionEndAdapter.OnSelectionModeListener()
		{
			@Override
			public void onEnterSelectionMode()
			{
				Log.d(TAG_LOG, "onItemLongClick: ");

				if (adapter.isEditing()) return;

				CommonUtils.vibrate(SessionEndActivity.this, 100);

				adapter.setEditing(true);
				setDeleteBarVisible(true);
				showSelectedCount(1);
			}
		});

		// While selecting, the title shows the selection count instead of completed/total;
		// restoreTitle puts the counter back on exit.
		adapter.setSelectedCountListener(new SessionEndAdapter.OnSelectedCountListener()
		{
			@Override
			public void onCountChanged(int count)
			{
				showSelectedCount(count);
			}
		});

		// The adapter reports a missing connection through this listener, which shows the message
		// in a one-off dialog.
		adapter.setNoConnectionListener(() ->
				                                showMessage(getString(R.string.phone_not_support_4k_video)));
	}

	/**
	 * 创建ScTestFragment，传入各场景的sessionId，并添加到FragmentManager
	 * @param pool SessionIdPool
	 * @return 已添加的ScTestFragment
	 */
	private ScTestFragment createScTestFragment(SessionIdPool pool)
	{
		// Flattens the pool into one SceneSessionPair per scene and session id, ordered by
		// ShotMode declaration and then by the pool's id order; scenes with no id list are
		// skipped. For example, two ids under one mode and one under another give three pairs.
		// Every pair carries the controller's serial number as its session name.
		List<SceneSessionPair> scenePairs = new ArrayList<>();
		String sessionName = HoverController.getInstance(BaseApplication.getAppContext()).getSerialNumber();
		for (ShotMode type : ShotMode.values())
		{
			if (type == null) continue;

			List<Long> sessionIds = pool.getIdsForScene(type);

			if (sessionIds == null) continue;

			for (Long sessionId : sessionIds)
			{
				SceneSessionPair pair = new SceneSessionPair();
				pair.sceneType = type.getValue();
				pair.timestamp = sessionId;
				pair.sessionName = sessionName;
				scenePairs.add(pair);
			}
		}

		ScTestFragment scTestFragment = ScTestFragment.newInstance(scenePairs);
		// Added with no container id, so the fragment takes no place in the layout. commit is
		// asynchronous, so the fragment is attached only after this method has returned it.
		getSupportFragmentManager().beginTransaction()
		                           .add(scTestFragment, null)
		                           .commit();

		return scTestFragment;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Relies on initPresenter having run in onCreate.
		presenter.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The presenter stops listening to the controller on every pause, not only when leaving
		// the screen.
		presenter.removeConnectionListener();
	}

	@Override
	protected void onDestroy()
	{
		// Both presenter teardown calls run before super.onDestroy, while the activity is still
		// intact.
		presenter.onStop();
		presenter.onPause();
		super.onDestroy();
	}

	@Override
	public void finish()
	{
		super.finish();

		// Every finish, including the one in confirmAbort, leaves with a slide-down and no enter
		// animation for the screen underneath.
		overridePendingTransition(0, R.anim.slide_down);
	}

	@Override
	public void onClick(View v)
	{
		// Close is handled in three steps: first leave selection mode; otherwise ask to abort
		// while downloads are running; otherwise open HomeActivity without finishing this screen.
		switch (v.getId())
		{
			case R.id.floating_btn:
				// 创建影片
				HCMediasSelectActivity.start(SessionEndActivity.this);
				HoverAnalytics.getInstance(this).onClickCreateMovie(1);
				break;
			case R.id.close:
				// 退出多删模式
				if (exitSelectModeIfActive()) break;

				// 取消视频下载
				if (!presenter.isDownloadFinished())
				{
					confirmAbort();
				}
				else
				{
					startActivity(new Intent(this, HomeActivity.class));
				}

				break;
			case R.id.btn_abort:
				confirmAbort();
				break;
			default:
				break;
		}
	}

	public void initPresenter()
	{
		// Gets the same disposable container that subscribeEvents fills.
		presenter = new SessionEndPresenter(this, this, sessionIdPool);
		presenter.setDisposable(getDisposables());
	}

	@Override
	public void setTotalCount(int showSize)
	{
		// Redraws with the current completed count, which can mark the run done at once if the two
		// already match.
		this.totalCount = showSize;

		updateCountText(completedCount, totalCount);
	}

	@Override
	public void setLoading2(boolean isLoading)
	{
		// Showing the loader hides the grid and starts the spinner. Hiding acts only while the
		// loader is visible, so repeated false calls leave the grid and the animation alone.
		// Unlike most callbacks here it does not post to the UI thread, so it must be called on
		// it.
		if (isLoading)
		{
			loadingLayout.setVisibility(View.VISIBLE);
			loadingAnimationView.startAnimation(loadingAnimation);
			recyclerView.setVisibility(View.GONE);
		}
		else if (loadingLayout.getVisibility() == View.VISIBLE)
		{
			loadingLayout.setVisibility(View.GONE);
			loadingAnimationView.clearAnimation();
			recyclerView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void showMedia(final Media media)
	{
		// Shown media counts as completed, unlike addPreviewMedia.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				adapter.addMedia(media);
				incrementCompleted();
			}
		});
	}

	@Override
	public void addPreviewMedia(final Media media)
	{
		// Adds a preview without counting it as completed. The redraw still matters, because the
		// adapter's media count reaching the total is the second "done" condition in
		// updateCountText.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				adapter.addMedia(media);
				updateCountText(completedCount, totalCount);
			}
		});
	}

	public void confirmAbort()
	{
		// Confirming aborts the presenter's downloads, reports getRemainingCount to analytics with
		// the application's current activity as context, then finishes with the slide-down;
		// cancelling leaves downloads running.
		DialogUtils.showConfirmDialog(this,
		                              getString(R.string.abort_downloading_warn),
		                              getString(R.string.yes),
		                              getString(R.string.cancel), new DialogUtils.ConfirmCallback()
				                              {
					                              @Override
					                              public void onConfirm()
					                              {
						                              presenter.abortDownloads();
						                              HoverAnalytics.getInstance(((HoverApplication) getApplicationContext()).getCurrentActivity()).onShortVideoCanceled(getRemainingCount());
						                              finish();
					                              }

					                              @Override
					                              public void onCancel()
					                              {
					                              }
				                              })
		                   .show();
	}

	@Override
	public void showDownloadsDone()
	{
		// Only hiding the abort button is posted; setSelectable runs on the calling thread. This
		// can run many times, because updateCountText calls it on every redraw that meets the done
		// condition.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				abortButton.setVisibility(View.GONE);
			}
		});

		adapter.setSelectable(true);
	}

	@Override
	public void showDownloadFailed()
	{
		// Called directly, not posted, so it must run on the UI thread, as it does from the
		// string-event subscription.
		if (downloadFailDialog == null)
		{
			downloadFailDialog = DialogUtils.showMessageDialog(SessionEndActivity.this,
			                                                   getResources().getString(R.string.tips_download_failed),
			                                                   getString(R.string.session_download_retry),
			                                                   new DialogUtils.SimpleCallback()
			                                                   {
				                                                   @Override
				                                                   public void onAction() {
				                                                   }
			                                                   });
		}
		if (!downloadFailDialog.isShowing())
		{
			downloadFailDialog.show();
		}
	}

	/**
	 * 开始合成的回调
	 */
	@Override
	public void onCombineStarted(final int index)
	{
		Log.i(TAG_LOG, "startCombine() called with: index = ["
		+ index + "]");

		// Starts the combine state on the grid item at the given position.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Items are looked up by position, which is the program id the other callbacks pass.
				adapter.getMediaGrid().getItem(index).startCombine();
			}
		});
	}

	@Override
	public void onThumbnailReady(final int id, final String thumbnailPath)
	{
		Log.d(TAG_LOG, "onCombineFirstVideoFragments() called with: id = ["
		+ id + "], thumbnailPath = ["
		+ thumbnailPath + "]");

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Like onCombineStarted, this uses getItem without a null check, so the item for
				// this id must already exist.
				adapter.getMediaGrid().getItem(id).setThumbPath(thumbnailPath);
			}
		});
	}

	@Override
	public void onProgress(final int id, final float progress)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Of the grid callbacks, only progress tolerates a missing item: it logs the grid
				// size and each item's name and progress, then drops the update.
				MediaGridView<Media> mediaGrid = adapter.getMediaGrid();
				MediaGridItem<Media> v = mediaGrid.getItem(id);
				if (v == null)
				{
					Log.d(TAG_LOG, "run: NPE  null " + mediaGrid.getItems().size());
					for (MediaGridItem<Media> item : mediaGrid.getItems())
					{
						Log.d(TAG_LOG,
						      "run: "
								      + item.getName() + " , " + item.getProgress() + " , v = " + v);
					}
					return;
				}

				v.setProgress(progress);
			}
		});
	}

	@Override
	public void onVideoCombined(final int id, final Media media)
	{
		Log.d(TAG_LOG, "finishCombine() called with: id = ["
		+ id + "], am = [" + media + "]");

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Marks the item combined and puts the finished media at the same position. One
				// combined video therefore raises both completedCount and combinedCount, which
				// leaves getRemainingCount unchanged for it.
				adapter.getMediaGrid().getItem(id).markCombined();
				adapter.addMediaAt(id, media);
				incrementCompleted();

				combinedCount++;
			}
		});
	}

	@Override
	public void setLoading(final boolean loading)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Toggles only the grid's placeholder, not the full-screen loader that setLoading2
				// controls.
				adapter.getMediaGrid().setPlaceholderVisible(loading);
			}
		});
	}

	@Override
	public Context getContext()
	{
		return this;
	}

	@Override
	public void setFinished(final boolean isFinished)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// false also hides the full-screen loader; the adapter's setLoading receives
				// isFinished itself, not its negation.
				if (!isFinished) setLoading2(false);

				adapter.setLoading(isFinished);
			}
		});
	}

	@Override
	public void showEmpty()
	{
		// Not posted to the UI thread; the dialog's button opens HomeActivity without finishing
		// this screen.
		if (loadErrorDialog == null)
		{
			loadErrorDialog = DialogUtils.showMessageDialog(SessionEndActivity.this,
			                                                getString(R.string.loading_data_error_tips),
			                                                getString(R.string.session_download_home),
			                                                new DialogUtils.SimpleCallback()
			                                                {
				                                                @Override
				                                                public void onAction()
				                                                {
					                                                startActivity(new Intent(SessionEndActivity.this, HomeActivity.class));
				                                                }
			                                                });
		}
		if (!loadErrorDialog.isShowing())
		{
			loadErrorDialog.show();
		}
	}

	@Override
	public void showDisconnected()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Confirm opens the system Wi-Fi settings. Cancel hides the loader and rebinds the
				// whole grid so the items redraw their current state.
				if (connectFailDialog == null)
				{
					connectFailDialog = DialogUtils.showConfirmDialog(SessionEndActivity.this,
					                                                  getString(R.string.download_failed_to_connect_tips),
					                                                  getResources().getString(R.string.connect),
					                                                  getResources().getString(R.string.cancel),
					                                                  new DialogUtils.ConfirmCallback()
					                                                  {
						                                                  @Override
						                                                  public void onConfirm()
						                                                  {
							                                                  startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
						                                                  }

						                                                  @Override
						                                                  public void onCancel()
						                                                  {
							                                                  setLoading2(false);
							                                                  adapter.notifyDataSetChanged();
						                                                  }
					                                                  });
				}

				if (!connectFailDialog.isShowing())
				{
					connectFailDialog.show();
				}
			}
		});
	}

	@Override
	public void showTip(int status)
	{
		// Status 1, 2 and 3 each pick a tip string. Any other value leaves tip empty, so nothing
		// is shown and nothing is posted.
		String tip = "";
		switch (status) {
			case 1:
				tip = getString(R.string.alert_temperature_is_high_enter_later);
				break;
			case 2:
				tip = getString(R.string.download_tips_usb);
				break;
			case 3:
				tip = getString(R.string.download_tips_low_battery);
				break;
			default:
				break;
		}

		if (!TextUtils.isEmpty(tip))
		{
			final String finalTip = tip;
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// The dialog and its text are fixed by the first tip shown; later calls with
					// another status only show that same dialog again.
					if (downloadTipDialog == null)
					{
						downloadTipDialog = DialogUtils.showMessageDialog(SessionEndActivity.this,
						                                                  finalTip,
						                                                  getString(R.string.session_download_retry),
						                                                  new DialogUtils.SimpleCallback()
						                                                  {
							                                                  @Override
							                                                  public void onAction()
							                                                  {
								                                                  setLoading2(false);
								                                                  adapter.notifyDataSetChanged();
							                                                  }
						                                                  });
					}

					if (!downloadTipDialog.isShowing())
					{
						downloadTipDialog.show();
					}
				}
			});
		}
	}

	/**
	 * A new dialog is built on every call. Its button stops all DownloadManager2 downloads and
	 * rebinds the grid.
	 */
	public void showFileNotExistDialog() {
		DialogUtils
				.showMessageDialog(
						SessionEndActivity.this,
						getString(R.string.download_file_not_exist),
						getString(R.string.session_download_retry),
						new DialogUtils.SimpleCallback() {
							@Override
							public void onAction() {
								DownloadManager2.getInstance().stopAll();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}).show();
	}

	@Override
	public void showStorageError() {

		// Like showFileNotExistDialog: a new dialog each time, and the button stops all downloads
		// and rebinds the grid.
		DialogUtils.showMessageDialog(this, getString(R.string.download_fail_storage_insufficient),
				getString(R.string.session_download_retry), new DialogUtils.SimpleCallback()
				{
					@Override
					public void onAction() {
						DownloadManager2.getInstance().stopAll();
						if (adapter != null) {
                            adapter.notifyDataSetChanged();
						}
					}
				})
				.show();
	}

	@Override
	public void refreshGrid()
	{
		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public int getGridItemCount()
	{
		// Returns 0 when the adapter has no media grid yet.
		return adapter.getMediaGrid() == null ? 0 : adapter.getMediaGrid().getItems().size();
	}

	/**
	 * The presenter is kept from initPresenter, so the one passed in is not stored.
	 */
	@Override
	public void accept(SessionEndContract.Presenter presenter)
	{
	}

	public void decrementTotal()
	{
		// Posted to the UI thread, so it can be called from any thread; it redraws the title and
		// can trigger the done state.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				totalCount--;
				updateCountText(completedCount, totalCount);
			}
		});
	}

	@Override
	public void onBackPressed() {
		// 退出多删模式
		if (exitSelectModeIfActive()) return;

		// Follows the same rule as the close button, except that once downloads are finished it
		// runs the default back handling.
		if (!presenter.isDownloadFinished()) {
			confirmAbort();
		} else {
			super.onBackPressed();
		}
	}

	public void incrementCompleted()
	{
		// Not posted; callers in this class invoke it on the UI thread.
		completedCount++;
		updateCountText(completedCount, totalCount);
	}

	private void adjustCounts(int offset)
	{
		// Both counters move by the same offset, so the displayed gap and any completed==total
		// match are kept; e.g. 4/4 with -1 becomes 3/3, which still counts as done.
		completedCount += offset;
		totalCount += offset;
		Log.d(TAG_LOG, "changeShowSizeText: " + completedCount + "-" + totalCount);
		updateCountText(completedCount, totalCount);
	}

	private void updateCountText(int completedCount, int totalCount)
	{
		// The display is clamped: a negative completed count shows 0, and a total below completed
		// shows the completed count. For example, (-1, 3) shows 0/3 and (5, 4) shows 5/5.
		String format = String.format(Locale.ENGLISH, "%d/%d",
		                              completedCount < 0 ? 0 : completedCount,
		                              totalCount >= completedCount ? totalCount : completedCount);
		titleView.setText(format);

		// The done check uses the raw values: equal non-zero counts, or a non-zero total equal to
		// the adapter's media count. 0/0 is never done, so an empty session never hides the abort
		// button here.
		if ((completedCount == totalCount && totalCount != 0)
		|| (adapter != null && totalCount != 0 &&
		adapter.getMediaCount() == this.totalCount))
		{
			showDownloadsDone();
		}
	}

	@Override
	public void showSingleSession()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Switches the adapter to its empty-state display.
				adapter.setEmptyState(true);
			}
		});
	}

	public int getRemainingCount()
	{
		// For the cancel analytics event, this is the presenter's downloaded count minus the
		// videos already combined, e.g. 5 downloaded and 2 combined give 3.
		return presenter.getDownloadedCount() - combinedCount;
	}

	private void setDeleteBarVisible(boolean visible)
	{
		multiDeleteBar.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	public void showCombineNotSupported()
	{
		// Delegates to the adapter's not-supported display.
		adapter.showScNotSupported();
	}

	private void showSelectedCount(int count)
	{
		// items_selected is used as a format string that receives the count. The icon change tells
		// the user that close now leaves selection mode.
		String title = String.format(getResources().getString(R.string.items_selected), count);
		titleView.setText(title);
		closeButton.setImageResource(R.mipmap.ic_session_close);
	}

	public void confirmDelete()
	{
		DialogUtils.showConfirmDialog(this,
		                              getString(R.string.album_delete_title),
		                              getString(R.string.delete),
		                              getString(R.string.btn_cancel),
		                              new DialogUtils.ConfirmCallback()
		                              {
			                              @Override
			                              public void onConfirm()
			                              {
				                              deleteCheckedMedia();
			                              }

			                              @Override
			                              public void onCancel()
			                              {
			                              }
		                              })
		             .show();
	}

	private void restoreTitle()
	{
		// Restores the counter title and the home icon; called when selection mode ends.
		updateCountText(completedCount, totalCount);
		closeButton.setImageResource(R.mipmap.ic_session_home);
	}

	/**
	 * 如果已经进入多删模式，则退出
	 * @return 是否真的退出
	 */
	private boolean exitSelectModeIfActive()
	{
		// The true result lets the close and back handlers stop after leaving selection mode.
		if (!adapter.isEditing()) return false;

		// 退出删除界面
		setDeleteBarVisible(false);
		adapter.setEditing(false);
		restoreTitle();
		return true;
	}

	private void deleteCheckedMedia()
	{
		// deleteChecked runs on the io scheduler, and each deleted media comes back on the main
		// thread. Its local id is published through AppEvents.publishLong; the removal handler in
		// subscribeEvents listens on AppEvents.observeLong. Both an error and completion leave
		// selection mode, so the delete bar never stays up after a deletion attempt.
		adapter.deleteChecked()
		       .subscribeOn(io.reactivex.schedulers.Schedulers.io())
		       .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
		       .subscribe(new io.reactivex.functions.Consumer<Media>()
		       {
			       @Override
			       public void accept(Media media)
					       throws Exception
			       {
				       // 更新列表
				       Log.d(TAG_LOG, "deleteCheckedMedia: id=" + media.getLocalId());
				       AppEvents.publishLong(media.getLocalId());

				       adapter.recordMediaEvent(media);
			       }
		       },
		                   // 删除出错
		                   new io.reactivex.functions.Consumer<Throwable>()
		                   {
			                   @Override
			                   public void accept(Throwable throwable)
					                   throws Exception
			                   {
				                   Log.e(TAG_LOG, "deleteCheckedMedia: error", throwable);
				                   exitSelectModeIfActive();
			                   }
		                   },
		                   new io.reactivex.functions.Action()
		                   {
			                   @Override
			                   public void run()
					                   throws Exception
			                   {
				                   // 删除完成时，退出多删模式
				                   exitSelectModeIfActive();
			                   }
		                   });
	}

	/**
	 * A new dialog is built on every call; its button callback does nothing here.
	 */
	public void showMessage(String message)
	{
		DialogUtils.showMessageDialog(this, message,
		                              getString(R.string.session_download_retry),
		                              new DialogUtils.SimpleCallback()
		                              {
			                              @Override public void onAction() { }
		                              }).show();
	}
}
