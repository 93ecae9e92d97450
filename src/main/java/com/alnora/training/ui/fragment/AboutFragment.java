/*
 * Shows the about screen: onCreateView inflates and binds the layout, initViews wires four click
 * targets and fills the intro text from HTML, and initData shows the version name. onClick routes
 * taps to the start screen, the app market or the web site through PageNavigator. tv_html and
 * mTvVersionName are only usable after the bind in onCreateView.
 */
package com.alnora.training.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.norvivel.core.utils.NetworkUtils;
import com.alnora.training.AppStart;
import com.alnora.training.R;
import com.alnora.training.ui.PageNavigator;
import com.alnora.training.ui.base.BaseFragment;

/**
 * 关于首页
 */
public class AboutFragment extends BaseFragment {

    @Bind(R.id.tv_version_name)
    TextView mTvVersionName;
    @Bind(R.id.tv_html)
    TextView tv_html;// 关于我们html标签解析

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        // Binding here fills mTvVersionName and tv_html, which initViews and initData write to;
        // without it both would stay null.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void initViews(View view) {
        view.findViewById(R.id.rl_welcome).setOnClickListener(this);
        view.findViewById(R.id.rl_grade).setOnClickListener(this);
        view.findViewById(R.id.tv_kyhsite).setOnClickListener(this);
        view.findViewById(R.id.tv_knowmore).setOnClickListener(this);
        // Html.fromHtml turns the paragraph markup into styled text, so the intro is fixed in code
        // rather than loaded from a resource or the network.
        tv_html.setText(Html.fromHtml("<p style=\"text-indent:2em\">示例公司专注于打造专业健康领域的互联网产品，致力为用户搭建一个集互动社区、权威咨询、流行资讯、健康工具及网络商城为一体的便捷的健康文化传播平台。<p/>" +
                "<p style=\"text-indent:2em\">我们是健康观念的传播者，我们是科学饮食的领导者，我们是良好习惯的培养者，我们是快乐运动的推广者。<p/>"));

    }

    /**
     * 显示版本号
     */
    @Override
    public void initData() {
        // Example: a version name of 1.2 is shown as "v 1.2".
        mTvVersionName.setText("v " + NetworkUtils.getVersionName());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.rl_welcome:
            Intent intent = new Intent(getActivity(), AppStart.class);
            intent.putExtra("isFromOther", true);
            startActivity(intent);
            break;
        case R.id.rl_grade:
            NetworkUtils.openAppMarket(getActivity());
            break;
        case R.id.tv_kyhsite:
            PageNavigator.openPage(getActivity(), "http://company.example");
            break;
        }
    }

}
