/*
 * Shows a swipeable wizard banner of preset pages and decides where the skip action leads. The
 * launching intent says whether it came from the home banner and which preset page transformer to
 * use. When it came from the banner, the skip handler just closes the wizard. On the normal start
 * path, the handler runs the first-launch task if the flag is set, clears the flag and opens
 * AppStart.
 */
package com.alnora.training.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.norvivel.core.services.launch.FirstLaunchTask;
import com.alnora.training.AppContext;
import com.alnora.training.AppStart;
import com.alnora.training.R;
import com.alnora.training.ui.widget.banner.BannerPresets;
import com.alnora.training.ui.widget.banner.SimpleWizardBanner;
import com.flyco.banner.anim.select.ZoomInEnter;

/**
 * 用户引导页。
 */
public class AppWizardActivity extends Activity {
    private boolean fromBanner;
    private Context context;
    private Class<? extends ViewPager.PageTransformer> pageTransformer;

    /**
     * Keeps the activity as a Context so the anonymous listener can build the AppStart intent.
     */
    public AppWizardActivity() {
        context = this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_wizard);
        fromBanner = getIntent().getBooleanExtra("isFromBannerHome", false);
        int position = getIntent().getIntExtra("position", -1);
        // -1 is the default when no position extra is sent, and it maps to no transformer. Any
        // other value indexes BannerPresets.transformers and must be in range; for example, 2
        // picks the third preset.
        pageTransformer = position != -1 ? BannerPresets.transformers[position] : null;
        setupBanner();
    }

    private void setupBanner() {
        SimpleWizardBanner banner = (SimpleWizardBanner) findViewById(R.id.wizard);
        banner.setIndicatorWidth(6).setIndicatorHeight(6).setIndicatorGap(12).setIndicatorCornerRadius(3.5f)
                .setSelectAnimClass(ZoomInEnter.class)
                .setTransformerClass(pageTransformer)
                .barPadding(0, 10, 0, 10)
                .setSource(BannerPresets.getWizardSources())
                .startScroll();

        banner.setOnJumpClickL(new SimpleWizardBanner.OnJumpClickL() {
            @Override
            public void onJumpClick() {
                if (fromBanner) {
                    finish();
                } else {
                    // The flag is cleared right after the task runs, so a later skip that finds
                    // the flag false does not run the task again.
                    if (AppContext.isFirstLaunch()) {
                        FirstLaunchTask.run(AppContext.getInstance());
                        AppContext.setFirstLaunch(false);
                    }
                    Intent intent = new Intent(context, AppStart.class);
                    startActivity(intent);
                    // Finishing removes the wizard from the back stack, so Back from AppStart does
                    // not return here.
                    finish();
                }

            }
        });
    }
}
