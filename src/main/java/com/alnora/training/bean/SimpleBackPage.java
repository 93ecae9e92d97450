/*
 * Catalog of pages that a simple back-navigable screen can host, each tied to a unique integer
 * value, a string resource for its title and the fragment class to show. A caller passes the
 * integer around and turns it back into a page with getPageByValue, then reads getTitle and getClz
 * to build the screen. Four entries carry title 0 and a null class, so code that instantiates
 * getClz must handle null.
 */
package com.alnora.training.bean;

import com.alnora.training.R;
import com.alnora.training.ui.fragment.AboutFragment;
import com.alnora.training.ui.fragment.BrowserFragment;
import com.alnora.training.ui.fragment.FeedBackFragment;
import com.alnora.training.ui.fragment.MyInfoFragment;
import com.alnora.training.ui.fragment.NotificationAddFragment;
import com.alnora.training.ui.fragment.NotificationDetailFragment;
import com.alnora.training.ui.fragment.NotificationFragment;
import com.alnora.training.ui.fragment.QuestionFragment;
import com.alnora.training.ui.fragment.SchoolBindFragment;
import com.alnora.training.ui.fragment.SchoolSelectorFragment;
import com.alnora.training.ui.fragment.SettingsFragment;
import com.alnora.training.ui.fragment.TeacherFragment;
import com.alnora.training.ui.fragment.TutorialFragment;
import com.alnora.training.ui.fragment.UnitFragment;
import com.alnora.training.ui.fragment.viewpage.DiagnosisViewPageFragment;
import com.alnora.training.ui.fragment.viewpage.NotificationViewPageFragment;

/**
 * 简单内容返回对象<br>
 * 简单内容界面的跳转返回参数
 * 
 */
public enum SimpleBackPage {
	USER_CENTER(1, 0, null), TWEET_LIKE_USER_LIST(2, 0, null), BROWSER(3, R.string.app_name, BrowserFragment.class), TWEET_TOPIC_LIST(4, 0, null), MY_INFO(5, R.string.actionbar_title_my_information, MyInfoFragment.class), ABOUT_ZB(6, R.string.actionbar_title_about_us, AboutFragment.class), FEED_BACK(7, R.string.actionbar_title_feedback, FeedBackFragment.class), SETTING(8, R.string.actionbar_title_setting, SettingsFragment.class), UNIT(9, R.string.actionbar_title_unit, UnitFragment.class), QUESTION(10, R.string.actionbar_title_question, QuestionFragment.class), BIND_SCHOOL(11, R.string.actionbar_title_bind_school, SchoolBindFragment.class), SCHOOL_SELECTOR(12, R.string.actionbar_title_school_selector, SchoolSelectorFragment.class), 
	NOTIFICATION_VIEW_PAGE(13,R.string.actionbar_title_notification,NotificationViewPageFragment.class),
	NOTIFICATION(14,R.string.actionbar_title_notification,NotificationFragment.class),
	NOTIFICATION_DETAIL(15,R.string.actionbar_title_notification_detail,NotificationDetailFragment.class),
	NOTIFICATION_ADD(16,R.string.actionbar_title_notification_add,NotificationAddFragment.class),
	TUTORIAL(17,R.string.actionbar_title_tutorial,TutorialFragment.class),
	TUTORIAL_STATISTICS(18, R.string.actionbar_title_tutorial_diagnosis, DiagnosisViewPageFragment.class),
	TEACHER_INDEX(19, R.string.actionbar_title_teacher, TeacherFragment.class);

	/**
	 * These fields can be changed through the setters below, and each constant is a single shared
	 * instance, so a change affects every user of that page for the rest of the process.
	 */
	private int title;// 标题
	private Class<?> clz;// 类
	private int value;// 标识

	SimpleBackPage(int value, int title, Class<?> clz) {
		this.value = value;
		this.title = title;
		this.clz = clz;
	}

	public int getTitle() {
		return title;
	}

	public void setTitle(int title) {
		this.title = title;
	}

	public Class<?> getClz() {
		return clz;
	}

	public void setClz(Class<?> clz) {
		this.clz = clz;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	/**
	 * Linear scan over values() in declaration order that returns the first page whose value
	 * matches. The declared values 1 to 19 are unique, so 9 yields UNIT, while an unused value
	 * such as 0 or 20 yields null.
	 */
	public static SimpleBackPage getPageByValue(int value) {
		for (SimpleBackPage page : SimpleBackPage.values()) {
			if (page.getValue() == value) {
				return page;
			}
		}
		return null;
	}
}
