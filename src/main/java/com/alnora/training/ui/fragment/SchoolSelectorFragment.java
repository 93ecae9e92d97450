/*
 * Shows a searchable, letter-indexed list of school names and returns the tapped school to the
 * calling activity as result extras. The name-to-id map comes from the cache under
 * SCHOOL_LIST_CACHE_KEY. When the cache is empty, or when the user refreshes from the menu, it
 * comes from ApiService.fetchSchools instead, and the response is cached again for
 * ServerConfig.oneDay. refreshList turns the map keys into SortModels sorted by pinyin and hands
 * them to the adapter; the filter box and the side bar then work on that list.
 */
package com.alnora.training.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.norvivel.core.services.http.JsonResponseHandler;
import com.norvivel.core.utils.ListUtils;
import com.alnora.training.R;
import com.alnora.training.ServerConfig;
import com.alnora.training.bean.RespSchool;
import com.alnora.training.service.ApiService;
import com.alnora.training.ui.base.BaseFragment;
import com.alnora.training.ui.widget.sortListView.ClearEditText;
import com.alnora.training.ui.widget.sortListView.PinyinComparator;
import com.alnora.training.ui.widget.sortListView.PinyinParser;
import com.alnora.training.ui.widget.sortListView.SideBar;
import com.alnora.training.ui.widget.sortListView.SortAdapter;
import com.alnora.training.ui.widget.sortListView.SortModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SchoolSelectorFragment extends BaseFragment {

    private static final String SCHOOL_LIST_CACHE_KEY = "alnora_school_list";

    @Bind(R.id.sortlistview)
    ListView sortListView;

    @Bind(R.id.sortlistview_sidrbar)
    SideBar sideBar;

    @Bind(R.id.sortlistview_dialog)
    TextView dialog;

    @Bind(R.id.sortlistview_filter_edit)
    ClearEditText mClearEditText;

    private SortAdapter adapter;

    private PinyinComparator pinyinComparator;

    private PinyinParser characterParser;

    /**
     * Holds the full, sorted list of names. Each refreshList replaces it, and filterSchools reads
     * it.
     */
    private List<SortModel> schools = ListUtils.newArrayList();

    /**
     * Holds the latest school result; its map turns a tapped name back into its school id.
     */
    private RespSchool.ResultSet resultSet = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_school_selector, container, false);

        ButterKnife.bind(this, view);

        onViewClick(view);
        // This has to follow onViewClick, because refreshList needs the adapter and the pinyin
        // helpers created there.
        loadSchools(false);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setHasOptionsMenu lets onCreateOptionsMenu add the refresh item, and ADJUST_PAN makes
        // the soft keyboard pan the window instead of resizing it.
        setHasOptionsMenu(true);
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void onViewClick(View rootView) {

        characterParser = PinyinParser.getInstance();
        pinyinComparator = new PinyinComparator();

        sideBar.setTextView(dialog);

        // 设置右侧触摸监听
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String letter) {
                //该字母首次出现的位置
                int position = adapter.getPositionForSection(letter.charAt(0));

                if (position != -1) {
                    sortListView.setSelection(position);
                }
            }
        });

        sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                SortModel model = (SortModel) adapter.getItem(position);
                Intent intent = new Intent();
                intent.putExtra("schoolName", model.getName());
                // The id is looked up by display name, so each name in the map resolves to exactly
                // one id.
                intent.putExtra("schoolId", (Serializable) resultSet.getSchoolsMap().get(model.getName()));

                // The caller receives this intent in its onActivityResult with RESULT_OK, which is
                // how SchoolBindFragment fills its school label.
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();

            }
        });

        adapter = new SortAdapter(getActivity(), schools);
        sortListView.setAdapter(adapter);

        mClearEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterSchools(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    public void loadSchools(boolean refresh) {

        // The cache is read on every call, including a refresh; on a refresh the network response
        // then replaces this value.
        resultSet = (RespSchool.ResultSet) dataService.readObject(SCHOOL_LIST_CACHE_KEY);

        if (refresh || resultSet == null) {
            ApiService.fetchSchools(new JsonResponseHandler<RespSchool>(RespSchool.class) {

                @Override
                public void onSuccessObject(int statusCode, RespSchool resp) {
                    handleSchoolResponse(statusCode, resp);
                }

                public void handleSchoolResponse(int statusCode, RespSchool resp) {
                    super.onSuccessObject(statusCode, resp);

                    resultSet = resp.getRs();

                    refreshList();

                    // The list is shown before the result is cached, and the cached copy lasts
                    // ServerConfig.oneDay.
                    dataService.saveObject(SCHOOL_LIST_CACHE_KEY, resultSet, ServerConfig.oneDay);
                }
            });
        } else {
            refreshList();
        }
    }


    public void refreshList() {

        // The map keys become the display names; the map's own order does not matter because the
        // list is sorted right after.
        Map<String, Integer> schoolNameIdMap = resultSet.getSchoolsMap();

        //批量初始化
        schools = buildSortModels(new ArrayList<>(schoolNameIdMap.keySet()));

        Collections.sort(schools, pinyinComparator);

        adapter.updateListView(schools);
    }

    private List<SortModel> buildSortModels(List<String> schoolNames) {
        List<SortModel> sortModels = new ArrayList<>();

        for (int i = 0; i < schoolNames.size(); i++) {
            SortModel sortModel = new SortModel();

            sortModel.setName(schoolNames.get(i));
            String pinyin = characterParser.getPinyin(schoolNames.get(i));
            // The index letter is the upper-cased first pinyin character: a name whose pinyin
            // starts with "b" is filed under "B", and one whose pinyin starts with a digit is
            // filed under "#".
            String sortString = pinyin.substring(0, 1).toUpperCase();

            // 正则表达式，判断首字母是否是英文字母
            if (sortString.matches("[A-Z]")) {
                sortModel.setSortLetters(sortString.toUpperCase());
            } else {
                sortModel.setSortLetters("#");
            }

            sortModels.add(sortModel);
        }

        return sortModels;
    }


    private void filterSchools(String filterStr) {
        List<SortModel> filteredList = new ArrayList<>();

        // An empty filter shows the same schools list object, already in pinyin order, so the sort
        // below leaves its order unchanged.
        if (TextUtils.isEmpty(filterStr)) {
            filteredList = schools;
        } else {
            filteredList.clear();
            for (SortModel sortModel : schools) {
                String name = sortModel.getName();
                // A school matches if the typed text appears anywhere in its name or begins its
                // pinyin; both tests are case-sensitive.
                if (name.indexOf(filterStr.toString()) != -1
                        || characterParser.getPinyin(name).startsWith(filterStr.toString())) {
                    filteredList.add(sortModel);
                }
            }
        }

        // 根据a-z进行排序
        Collections.sort(filteredList, pinyinComparator);
        adapter.updateListView(filteredList);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.school_selector_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The refresh item forces a network fetch even when a cached list exists.
            case R.id.refresh:
                loadSchools(true);
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
