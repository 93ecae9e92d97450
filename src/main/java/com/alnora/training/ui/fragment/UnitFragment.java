/*
 * Shows the units for a unit id taken from the fragment arguments, loading the list through
 * ApiService on start, on pull, on an error-layout tap or on a broadcast. Tapping a unit loads its
 * question paper from a cached JSON string unless the unit needs a forced refresh; otherwise it
 * fetches the paper and caches the result only when it was shown. A loaded paper either fills the
 * question drawer and opens it, or jumps straight to one saved section. currentUnit keeps the last
 * good response so the next one can record each unit's earlier version. pendingSectionIndex is set
 * by the resume dialog and read by showQuestion, and loadTask holds the latest paper load, which
 * is cancelled before a new one starts.
 */
package com.alnora.training.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.Bind;
import butterknife.OnClick;

import com.alibaba.fastjson.JSON;
import com.norvivel.core.services.http.JsonResponseHandler;
import com.norvivel.core.utils.CollectionUtils;
import com.norvivel.core.utils.DialogUtils;
import com.norvivel.core.utils.StringUtils;
import com.alnora.training.AppContext;
import com.alnora.training.R;
import com.alnora.training.ServerConfig;
import com.alnora.training.bean.RespQuestion;
import com.alnora.training.bean.RespUnit;
import com.alnora.training.bean.RespUnitSlider;
import com.alnora.training.service.ApiService;
import com.alnora.training.ui.PageNavigator;
import com.alnora.training.ui.adapter.UnitAdapter;
import com.alnora.training.ui.base.BaseRefreshFragment;
import com.alnora.training.ui.widget.EmptyLayout;
import com.alnora.training.utils.SessionUtils;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UnitFragment extends BaseRefreshFragment<RespUnit> implements SwipeRefreshLayout.OnRefreshListener,
		AdapterView.OnItemClickListener, QuestionSliderFragment.QuestionSliderCallback {
	/**
	 * buildCacheKey appends the unit, paper and user ids to this prefix.
	 */
	public static final String QUESTION_CACHE_KEY_PREFIX = "alnora_unit_question_json";
	@Bind(R.id.listview)
	ListView listview;

	/**
	 * Set in initViews; onItemClick and the resume dialog read their units from its data.
	 */
	private UnitAdapter adapter;

	private String catalog;
	/**
	 * Read from the "id" argument; used for fetching units, building cache keys and matching the
	 * saved history.
	 */
	private Long unitId;

	private QuestionSliderFragment questionSlider;

	/**
	 * Shared by the background task and the network handler: doInBackground stores the cached
	 * string here, and a fetch overwrites it with the server body before showQuestion receives it.
	 */
	private String questionJson;

	private LoadQuestionTask loadTask;

	/**
	 * Zero-based position across the sections of all parts taken in order; only the non-immediate
	 * path of showQuestion reads it.
	 */
	private int pendingSectionIndex;
	/**
	 * The last response with code 0; markHistoryVersions compares each new response against it.
	 */
	protected RespUnit currentUnit;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_unit_listview;
	}

	@Override
	public void initViews(View view) {
		super.initViews(view);
		// Unregistered in onDestroy; the action must match the one checked in refreshReceiver.
		getActivity().registerReceiver(refreshReceiver, new IntentFilter("com.alnora.training.notify.view.refresh.unit.list"));
		questionSlider = (QuestionSliderFragment) getChildFragmentManager().findFragmentById(R.id.navigation_drawer_ques);
		// The slider gets its own container view and the drawer layout so it can open and close
		// the drawer itself.
		questionSlider.setupDrawer(view.findViewById(R.id.navigation_drawer_ques), (DrawerLayout) view.findViewById(R.id.drawer_layout));

		adapter = new UnitAdapter();
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(this);
		mSwipeRefreshLayout.setOnRefreshListener(this);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.swiperefresh_color1, R.color.swiperefresh_color2, R.color.swiperefresh_color3,
				R.color.swiperefresh_color4);
	}

	public String getQuestionHistoryUrl() {
		// Per-user key under which the last question position is stored.
		return "question_history_url" + userId;
	}

	@Override
	public void initData() {
		Bundle args = getArguments();
		if (args != null) {
			catalog = args.getString("BUNDLE_KEY_CATALOG");
			unitId = args.getLong("id");
		}

		loadUnitList(false);
		// Offer to resume an unfinished paper recorded in the question history
		String questionHistoryUrl = AppContext.get(getQuestionHistoryUrl(), "");
		if (StringUtils.isNotEmpty(questionHistoryUrl)) {
			// Example: "/c/5/u/7/s/2/q/3" gives historyUnitId 5, historyPaperId 7, sectionIndex 2
			// and questionIndex 3.
			Pattern p = Pattern.compile("/c/(\\d*)/u/(\\d*)/s/(\\d*)/q/(\\d*)");
			Matcher m = p.matcher(questionHistoryUrl);
			while (m.find()) {
				final Long historyUnitId = Long.valueOf(m.group(1));
				final Long historyPaperId = Long.valueOf(m.group(2));
				final int sectionIndex = Integer.valueOf(m.group(3));
				final int questionIndex = Integer.valueOf(m.group(4));
				// Each match whose first id equals this fragment's unitId shows its own dialog.
				if (historyUnitId.intValue() == unitId.intValue()) {
					DialogUtils.showHtmlConfirmDialog(getActivity(), "你有未完成的题目，是否继续？", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Set before openPaper with isRightNow false, so showQuestion opens
							// this section instead of the drawer.
							pendingSectionIndex = sectionIndex;
							// Searches the adapter's data at tap time; if no unit there has the
							// saved paper id, the dialog just closes.
							for (RespUnit.Unit unit : adapter.getData()) {
								if (unit.getPaperId().intValue() == historyPaperId.intValue()) {
									openPaper(unit.getPaperId(), unit.getName(), unit.needForceRefresh(), false);
									return;
								}
							}
						}
					}).show();
				}
			}
		}
	}

	@Override
	public void onRefresh() {
		// A pull refresh reloads with refresh true, then clears the app cache through
		// PageNavigator.
		startRefreshing();
		loadUnitList(true);
		PageNavigator.clearAppCache(getActivity());
	}

	public void loadUnitList(final boolean refresh) {
		// Only a non-refresh load shows the loading state, since a pull already shows the swipe
		// indicator.
		if (!refresh)
			mEmptyLayout.setErrorType(EmptyLayout.NETWORK_LOADING);
		ApiService.fetchUnits(unitId, new JsonResponseHandler<RespUnit>(RespUnit.class) {

			@Override
			public void onSuccessObject(int statusCode, RespUnit respUnit) {
				handleUnitResponse(statusCode, respUnit);
			}

			// Code 0 shows the units, 10001 handles an invalid session and shows the error state,
			// and any other code changes nothing here apart from onFinish stopping the refresh.
			public void handleUnitResponse(int statusCode, RespUnit respUnit) {
				super.onSuccessObject(statusCode, respUnit);
				if (respUnit.getCode() == 0) {
					// Must run before currentUnit is replaced, because it reads the previous
					// response.
					markHistoryVersions(respUnit, currentUnit);
					currentUnit = respUnit;
					showUnits();
				} else if (respUnit.getCode() == 10001) {
					SessionUtils.handleInvalidSession();
					mEmptyLayout.setErrorType(EmptyLayout.NETWORK_ERROR);
				}
			};

			@Override
			public void onError(String message) {
				super.onError(message);
				mEmptyLayout.setErrorType(EmptyLayout.NETWORK_ERROR);
			}

			@Override
			public void onFinish() {
				super.onFinish();
				// Runs after both success and failure, so the swipe indicator always stops.
				stopRefreshing();
			}

		});
	}

	/**
	 * For each new unit whose id matches an old unit, copies the old version into hisVersion; for
	 * example, old unit 3 at version 2 gives new unit 3 a hisVersion of 2. It returns without
	 * changes if either list is empty or there is no earlier response.
	 */
	private void markHistoryVersions(RespUnit respUnit, RespUnit currentUnit) {
		if (CollectionUtils.isEmpty(respUnit.getRs().getUnits()))
			return;
		if (currentUnit == null || CollectionUtils.isEmpty(currentUnit.getRs().getUnits()))
			return;
		for (RespUnit.Unit newUnit : respUnit.getRs().getUnits()) {
			for (RespUnit.Unit oldUnit : currentUnit.getRs().getUnits()) {
				if (newUnit.getId().intValue() == oldUnit.getId().intValue()) {
					newUnit.setHisVersion(oldUnit.getVersion());
				}
			}
		}
	}

	private void showUnits() {
		ArrayList<RespUnit.Unit> units = currentUnit.getRs().getUnits();
		// An empty list sets the empty-item state, yet the list is still handed to setData.
		if (CollectionUtils.isEmpty(units))
			adapter.setState(UnitAdapter.STATE_EMPTY_ITEM);
		adapter.setData(units);

		onLoadSuccess();
		stopRefreshing();
	}

	/**
	 * For example, unitId 5, paperId 7 and userId 42 give "alnora_unit_question_json_5_7_42".
	 */
	public String buildCacheKey(Long paperId) {
		// userId keeps each user's cached papers under separate keys.
		return QUESTION_CACHE_KEY_PREFIX + "_" + unitId + "_" + paperId + "_" + userId;
	}

	@OnClick({ R.id.error_layout })
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.error_layout:
			loadUnitList(false);
			break;
		}
	}

	@Override
	protected String getCatalog() {
		return catalog;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		RespUnit.Unit unit = adapter.getItem(position);
		// isRightNow true takes the drawer path in showQuestion.
		openPaper(unit.getPaperId(), unit.getName(), unit.needForceRefresh(), true);
	}

	private void openPaper(Long paperId, String paperName, boolean needForceRefresh, boolean isRightNow) {
		// The loading view is dismissed in showQuestion or on a failed fetch.
		showLoading();
		startLoadTask(needForceRefresh, paperId, paperName, isRightNow);
	}

	private void startLoadTask(boolean forceRefresh, Long paperId, String paperName, boolean isRightNow) {
		// Cancelling first keeps an older load from later overwriting questionJson or the drawer.
		cancelLoadTask();
		String cacheKey = buildCacheKey(paperId);
		loadTask = new LoadQuestionTask(forceRefresh, paperId, paperName, cacheKey, isRightNow);
		loadTask.execute();
	}

	private void cancelLoadTask() {
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
	}

	class LoadQuestionTask extends AsyncTask<String, Integer, RespQuestion> {
		private boolean forceRefresh;
		private Long paperId;
		private String paperName;
		private String cacheKey;
		private boolean openImmediately;

		public LoadQuestionTask(boolean forceRefresh, Long paperId, String paperName, String cacheKey, boolean openImmediately) {
			super();
			this.paperId = paperId;
			this.paperName = paperName;
			this.forceRefresh = forceRefresh;
			this.cacheKey = cacheKey;
			this.openImmediately = openImmediately;
		}

		@Override
		protected RespQuestion doInBackground(String... params) {
			RespQuestion response = null;
			try {
				// The cache is read even when forceRefresh is set, but it is parsed only when not
				// forced and non-empty; any exception leaves response null, which falls back to
				// the network.
				questionJson = dataService.get(cacheKey);
				if (!forceRefresh && !StringUtils.isEmpty(questionJson)) {
					response = JSON.parseObject(questionJson, RespQuestion.class);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return response;
		}

		@Override
		protected void onPostExecute(RespQuestion result) {
			handleQuestion(result);
		}

		protected void handleQuestion(RespQuestion response) {
			super.onPostExecute(response);
			// A null result means there is no usable cache or the refresh is forced.
			if (response == null) {
				ApiService.fetchUnitDetail(paperId, new JsonResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, String content) {
						questionJson = content;
						RespQuestion response = JSON.parseObject(questionJson, RespQuestion.class);
						// The paper is cached only when showQuestion reports that it opened
						// something.
						if (showQuestion(response, questionJson, paperId, paperName, openImmediately))
							new SaveQuestionTask(cacheKey, questionJson).execute();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String content, Throwable error) {
						super.onFailure(statusCode, headers, content, error);
						dismissLoading();
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}
				});
			} else {
				showQuestion(response, questionJson, paperId, paperName, openImmediately);
			}
		}
	}

	/**
	 * Returns true only when the drawer was bound or a question page was opened.
	 */
	public boolean showQuestion(RespQuestion response, String json, Long paperId, String paperName, boolean openImmediately) {
		dismissLoading();
		RespUnitSlider respQuestionSlider = null;
		boolean success = false;
		if (openImmediately) {
			if (response != null && CollectionUtils.isNotEmpty(response.getParts())) {
				// Binds the paper with index -1 and the "unit" tag, then opens the drawer after
				// 300 ms if it is closed.
				questionSlider.bindUnits(json, response.toUnitSlider(), unitId, paperId, paperName, -1, "unit");
				if (!questionSlider.isDrawerOpen())
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							questionSlider.openDrawer();
						}
					}, 300L);
				success = true;
			} else {
				AppContext.showToast("暂时没有对应的试卷");
			}
		} else {
			if (response == null || CollectionUtils.isEmpty(response.getParts())) {
				AppContext.showToast("暂时没有对应的试卷");
				return false;
			}
			// Counts sections across parts; for example, with parts of 2 and 3 sections,
			// pendingSectionIndex 3 selects the second section of the second part.
			int sectionCount = 0;
			partLoop:
			for (RespQuestion.Part part : response.getParts()) {
				for (RespQuestion.Section section : part.getChildren()) {
					if (sectionCount == pendingSectionIndex) {
						respQuestionSlider = new RespUnitSlider(false, part.getId(), section.getName(), sectionCount, section.getId(),
								section.getName(), section.isSubmitted(), true);
						break partLoop;
					}
					sectionCount++;
				}
			}

			// When no section has that index, nothing opens and no toast is shown.
			if (respQuestionSlider == null)
				return false;
			PageNavigator.openQuestion(getActivity(), json, respQuestionSlider.getId(), unitId, paperId, paperName, respQuestionSlider.getIndex(),
					respQuestionSlider.getSectionId(), respQuestionSlider.getSectionName());
			success = true;
		}
		return success;
	}

	private class SaveQuestionTask extends AsyncTask<Void, Void, Void> {

		private final String cacheKey;
		private String json;

		private SaveQuestionTask(String cacheKey, String json) {
			this.cacheKey = cacheKey;
			this.json = json;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Stored with the ServerConfig.threeDays lifetime.
			dataService.put(cacheKey, json, ServerConfig.threeDays);
			return null;
		}

	}

	@Override
	public void onPositionSelected(int position) {
	}

	@Override
	public boolean isLoading() {
		return super.isLoading();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in initViews.
		getActivity().unregisterReceiver(refreshReceiver);
	}

	private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.alnora.training.notify.view.refresh.unit.list")) {
				// refresh true skips the loading state, as on a pull.
				loadUnitList(true);
			}
		}
	};
}
