/*
 * Shows one landing screen. It reads the screen file named by the "landing" extra, drops an
 * admin-only entry for non-admin users, lists the remaining elements, shows the banner and title,
 * and passes clicks to the inherited handleEvent. onCreate must run setupData before
 * setupBackground, because setupData fills bgFileName, which getBackgroundFileName later hands to
 * the base class. When no local file exists, setupData is skipped, so the list gets no adapter and
 * the background name stays null.
 */
package com.quamelia;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.squareup.picasso.Picasso;
import com.quamelia.adapters.ScreenAdapter;
import com.quamelia.databinding.ActivityLandingBinding;
import com.quamelia.entity.Screen;
import com.quamelia.entity.ScreenElement;
import com.quamelia.net.NetUtils;
import com.quamelia.storage.AppPreferences;
import com.quamelia.storage.FileHandler;

import java.io.File;
import java.util.List;

public class LandingActivity extends BasicActivity {
    private static final String TAG = "LandingActivity";

    private ScreenAdapter adapter;
    private String landing;
    private String bgFileName;

    ActivityLandingBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityLandingBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // Both extras come from getExtras(), so the starting Intent must carry a Bundle; a missing
        // "landing" key gives null.
        landing = getIntent().getExtras().getString("landing");
        String title = getIntent().getExtras().getString("title");

        getSupportActionBar().setTitle(title);

        setupUI();
        if (new FileHandler(this).fileExists(landing)) {
            setupData(landing);
            // The second argument to setupInitialData is false when a stored copy was just shown
            // and true when none exists.
            setupInitialData(landing, false);
        } else {
            setupInitialData(landing, true);
        }

        setupBackground();
    }

    @Override
    protected boolean hasData() {
        return new FileHandler(this).fileExists(landing);
    }

    private void setupUI() {
        binding.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The adapter field is only assigned in setupData, so without loaded data the list
                // has no rows to click.
                ScreenElement elm = (ScreenElement) adapter.getItem(position);
                handleEvent(elm);
            }
        });
    }

    @Override
    protected void setupData(String fileName) {
        FileHandler fileHandler = new FileHandler(this);
        Screen landingScreen = fileHandler.getScreen(landing);
        AppPreferences pref = new AppPreferences(getApplicationContext());
        String securityLevel =pref.getSecurityLevel();

        // Non-admin users don't get the admin-only messaging entry
        if (landingScreen != null && landingScreen.getScreenElements() != null) {
            if (securityLevel != null && !securityLevel.equals("admin")) {
                List<ScreenElement> screenElements = landingScreen.getScreenElements();
                // Only the first element is checked, by exact title. With level "user" and
                // elements [Messaging (Admin Only), Inbox], index 0 is removed from the Screen's
                // own list, leaving [Inbox]. A null level keeps the entry.
                if ((screenElements.size() > 0) && screenElements.get(0).getTitle().equals("Messaging (Admin Only)")) {
                    screenElements.remove(0);
                }
            }
            adapter = new ScreenAdapter(this, landingScreen.getScreenElements());
            binding.listView.setAdapter(adapter);
            setupUI();
        }
        // An unreadable landing file leaves the screen empty.
        if (landingScreen == null) {
            return;
        }

        Picasso pic = Picasso.with(this);
        pic.setIndicatorsEnabled(false);
        // The banner path is fixed to the democlient folder: base URL + "clients/democlient/" +
        // the banner image name.
        String url = new NetUtils().getBaseURL()+"clients"+ File.separator+"democlient"+File.separator+landingScreen.getBannerImage();

        pic.load(url).into(binding.imageViewBanner);

        bgFileName = landingScreen.getBackgroundImage();

        binding.tvTitle.setText(landingScreen.getName());

    }

    protected void setupBackground() {
        super.setupBackground(binding.mainLayout);
    }

    @Override
    protected String getBackgroundFileName() {
        return bgFileName;
    }

}
