/*
 * Runs the right-hand drawer that lists a unit's sections for the answer screen. The hosting
 * QuestionFragment first calls setupDrawer with the drawer view and the DrawerLayout, then
 * bindUnits with the parsed slider rows, the ids and a source type. The drawer is locked closed,
 * so it opens only through openDrawer or the search menu item. Tapping a non-group row either
 * opens a new question screen through PageNavigator (source type "unit") or broadcasts the chosen
 * section to the running QuestionFragment, then closes the drawer after 300 ms.
 */
package com.alnora.training.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.norvivel.core.utils.StringUtils;
import com.alnora.training.R;
import com.alnora.training.bean.RespUnitSlider;
import com.alnora.training.ui.PageNavigator;
import com.alnora.training.ui.adapter.QuestionSliderAdapter;
import com.alnora.training.ui.base.BaseFragment;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class QuestionSliderFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * selectPosition reports the chosen position through it; onDetach clears it.
     */
    private QuestionSliderCallback listener;
    /**
     * Saved under KEY_SELECTED_POSITION and read back in onCreate.
     */
    private int selectedPosition = 0;
    private boolean restored;
    @Bind(R.id.listview)
    ListView listView;
    @Bind(R.id.tv_unit_name)
    TextView tvUnitName;

    private static final String KEY_SELECTED_POSITION = "selected_navigation_drawer_position";

    private View rootView;
    private View drawerView;
    private DrawerLayout drawerLayout;
    /**
     * Copied in by bindUnits and passed on when a row opens a new question screen.
     */
    private String questionJson;
    private Long tutorialId;
    private Long unitId;
    private String unitName;
    private int sectionIndex;
    private QuestionSliderAdapter adapter;
    /**
     * Only "unit" opens a new screen; any other value, such as "self", sends the refresh
     * broadcast.
     */
    private String sourceType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt(
                    KEY_SELECTED_POSITION);
            restored = true;
        }
        // selectPosition closes the drawer and calls listener only when they are set; otherwise it
        // just records the position.
        selectPosition(selectedPosition);


    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(
                R.layout.fragment_question_slider, container, false);
        // A tap on the root reaches onClick, which closes the drawers.
        rootView.setOnClickListener(this);
        ButterKnife.bind(this, rootView);
        onViewClick(rootView);
        onDismiss();
        return rootView;
    }

    @Override
    public void onDismiss() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            default:
                // Closing waits 800 ms.
                drawerLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        drawerLayout.closeDrawers();

                    }
                }, 800);
                break;
        }

    }

    @Override
    public void onViewClick(View v) {
        adapter = new QuestionSliderAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

    }


    /**
     * Needs onCreateView to have run first, since it writes to the adapter, tvUnitName and
     * listView set up there.
     */
    public void bindUnits(String questionJson, ArrayList<RespUnitSlider> units, Long tutorialId, Long unitId, String unitName, int sectionIndex, String sourceType) {
        this.questionJson = questionJson;
        this.tutorialId = tutorialId;
        this.unitId = unitId;
        this.unitName = unitName;
        this.sourceType = sourceType;
        this.sectionIndex = sectionIndex;
        this.adapter.setSliderData(units, sectionIndex);
        this.tvUnitName.setText(unitName);
        this.listView.setFocusable(false);
    }

    public boolean isDrawerOpen() {
        // Reports false before setupDrawer, while drawerLayout is still null.
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
    }

    public void setupDrawer(View drawerView, DrawerLayout drawerLayout) {

        this.drawerView = drawerView;
        this.drawerLayout = drawerLayout;
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.END);
        // Locked closed stops the user from swiping the drawer open; openDrawer still opens it
        // from code.
        this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

    }


    public void openDrawer() {

        drawerLayout.openDrawer(drawerView);

    }

    private void selectPosition(int position) {
        selectedPosition = position;
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
        if (listener != null) {
            listener.onPositionSelected(position);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_SELECTED_POSITION, selectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.search:
                // Needs setupDrawer to have run, since drawerLayout is used here without a null
                // check.
                if (drawerLayout.isDrawerOpen(drawerView)) {
                    drawerLayout.closeDrawer(drawerView);
                } else {
                    drawerLayout.openDrawer(drawerView);
                }

                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private ActionBar getSupportActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }


    public interface QuestionSliderCallback {

        void onPositionSelected(int position);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        RespUnitSlider selectItem = adapter.getItem(position);
        // Group rows are ignored.
        if (!selectItem.isGroup()) {
            if (StringUtils.equals("unit", sourceType)) {
                PageNavigator.openQuestion(getActivity(), questionJson, selectItem.getId(), tutorialId, unitId, unitName, selectItem.getIndex(), selectItem.getSectionId(), selectItem.getSectionName());
            } else {
                // Same action that QuestionFragment registers for; its receiver reads these three
                // extras.
                Intent notify = new Intent("com.alnora.training.notify.question.refresh");
                notify.putExtra(QuestionFragment.KEY_SECTION_IDX, selectItem.getIndex());
                notify.putExtra(QuestionFragment.KEY_SECTION_ID, selectItem.getSectionId());
                notify.putExtra(QuestionFragment.KEY_SECTION_NAME, selectItem.getSectionName());
                getActivity().sendBroadcast(notify);
            }
            // The drawer closes 300 ms later, and only if setupDrawer has run.
            if (drawerLayout != null) {
                drawerLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        drawerLayout.closeDrawer(drawerView);

                    }
                }, 300);
            }


        }

    }


}
