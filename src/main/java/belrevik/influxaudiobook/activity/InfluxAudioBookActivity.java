/*
 * Hosts the main screen after login, with a navigation drawer holding the menu fragment, a content
 * area that swaps fragments through switchContent from AbstractActivity, and a player panel that
 * starts hidden. The base-class hooks build views and toolbar first, then place fragments, start
 * PlaySoundService and attach the toolbar click listener. initListeners depends on the toolbar
 * created in initComponents. The toolbar's navigation button pops the back stack when it has
 * entries and otherwise toggles the drawer, and onBackStackChanged keeps the hamburger/up icon
 * matching that rule. Menu picks are run through a shared Handler so the fragment switch waits for
 * the drawer to close.
 */
package belrevik.influxaudiobook.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import belrevik.influxaudiobook.R;
import belrevik.influxaudiobook.activity.interfaces.ActivityToolbarBehaviour;
import belrevik.influxaudiobook.activity.interfaces.MenuBehaviour;
import belrevik.influxaudiobook.application.InfluxAudioBookApplication;
import belrevik.influxaudiobook.fragment.Home;
import belrevik.influxaudiobook.fragment.InfluxAudioBookMenu;
import belrevik.influxaudiobook.fragment.SoundPlayer;
import belrevik.influxaudiobook.model.base.AbstractActivity;
import belrevik.influxaudiobook.model.base.AbstractFragment;
import belrevik.influxaudiobook.model.base.BasicItem;
import belrevik.influxaudiobook.services.PlaySoundService;
import belrevik.influxaudiobook.utils.InfluxAudioBookConstants;

/**
 * Tela principal Playerr
 */
public class InfluxAudioBookActivity extends AbstractActivity implements MenuBehaviour, ActivityToolbarBehaviour, FragmentManager.OnBackStackChangedListener{

    /**
     * Runs the delayed menu launch; its queue is cleared before each new launch and again in
     * onDestroy, so at most one launch is pending.
     */
    private final Handler drawerHandler = new Handler();

    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    private ActionBarDrawerToggle drawerToggle;
    private ImageView imageToolbar;
    private TextView labelTitleToolbar;
    /**
     * Stays null until initComponents runs; showHidePlayer checks for null so earlier calls do
     * nothing.
     */
    private View viewPlayer = null;

    /**
     * Found in the same layPlayer container as viewPlayer, through the platform fragment manager
     * rather than the support one that holds the content; onDestroy checks it for null.
     */
    private SoundPlayer soundPlayerFragment;

    public InfluxAudioBookActivity() {
        // Gives the base class the layout and the id of the container that later content switches
        // use.
        super(R.layout.influxaudiobook_activity, R.id.influxaudiobook_activity_content);
        // Setter de animacao da transicao das telas
        useTransitionAnimation = true;

        transitionAnimationEnter = R.anim.fade_in;
        transitionAnimationExit = R.anim.fade_out;

        transitionAnimationPopEnter = R.anim.fade_in;
        transitionAnimationPopExit = R.anim.fade_out;
    }

    @Override
    protected void initComponents(){
        // createActionBar is called last because the drawer toggle needs drawerLayout to be set
        // already.
        this.drawerLayout = findViewById(R.id.influxaudiobook_activity_drawer);
        this.imageToolbar = findViewById(R.id.influxaudiobook_actionbar_logo);
        this.labelTitleToolbar = findViewById(R.id.influxaudiobook_actionbar_title);
        this.viewPlayer = this.findViewById(R.id.layPlayer);
        this.soundPlayerFragment = (SoundPlayer) getFragmentManager().findFragmentById(R.id.layPlayer);
        // A clickable view consumes touches, so taps on the player panel do not reach the content
        // underneath it.
        this.viewPlayer.setClickable(true);
        this.viewPlayer.setFocusable(true);
        showHidePlayer(false);
        createActionBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy(){
        // Drops any pending menu launch so it cannot run against a destroyed activity, and stops
        // playback before the base teardown.
        this.drawerHandler.removeCallbacksAndMessages(null);
        if (this.soundPlayerFragment != null) {
            this.soundPlayerFragment.stopAudio();
        }
        super.onDestroy();
    }

    public void clearBackStackWhenActivityWasKilled() {
        if (hasBackStack()) {
            // Animations are switched off only while the whole stack is popped;
            // popBackStackImmediate with a null name and POP_BACK_STACK_INCLUSIVE removes every
            // entry at once.
            AbstractFragment.FragmentUtils.sDisableFragmentAnimations = true;
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            AbstractFragment.FragmentUtils.sDisableFragmentAnimations = false;
        }
    }

    @Override
    protected void initFragments(Bundle savedInstanceState) {
        // if we have been killed while playing, make sure the app closes
        if (getIntent() != null && getIntent().hasExtra(PlaySoundService.KILL_SERVICE) && isTaskRoot()) {
            // and let's also hope that the onDestroy code will be executed
            finish();
        }

        // The menu fragment is placed into the drawer on every creation, but Home is added only on
        // a fresh start, because on recreation the fragment manager restores the content itself.
        switchContent(new InfluxAudioBookMenu(), R.id.influxaudiobook_activity_menu, false);
        if (savedInstanceState == null) {
            // app was killed while in background. Make sure to display correct fragment at start.
            clearBackStackWhenActivityWasKilled();
            switchContent(new Home(), viewContentId, false);
        }
    }

    @Override
    protected void initData() {
        // Called on each initData run; starting a service that is already running only delivers
        // the intent to it again.
        Intent intent = new Intent(this, PlaySoundService.class);
        startService(intent);
    }

    @Override
    protected void initListeners() {
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With entries on the back stack the button acts as up, and at the root it opens
                // or closes the drawer.
                if(hasBackStack()) {
                    getSupportFragmentManager().popBackStack();
                } else {
                    toggleMenu();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and only then falls through to the normal back
        // handling.
        if(this.drawerLayout.isDrawerOpen(GravityCompat.START)){
            closeMenu();
        }else {
            super.onBackPressed();
        }
    }

    @Override
    public void onBackStackChanged() {
        // Refreshes the toolbar icon after every push or pop, and hides the keyboard so it does
        // not stay over the new fragment.
        this.displayHomeUp();
        this.hideKeyboard();
    }

    @Override
    public void openContentMenu(BasicItem menuItem) {
        scheduleLaunchAndCloseDrawer(menuItem);
    }

    private void scheduleLaunchAndCloseDrawer(final BasicItem menuItem) {
        // launch the target Activity after a short delay, to allow the close drawer animation to run
        drawerHandler.removeCallbacksAndMessages(null);
        // The launch waits 300 ms while closeMenu below starts the drawer animation at once; a
        // second tap inside that window replaces the first, so only the last item opens.
        drawerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Empties the back stack and opens the item with animations off, then runs
                // executePendingTransactions so both transactions finish before the flag is
                // restored.
                AbstractFragment.FragmentUtils.sDisableFragmentAnimations = true;
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                actionOpenFragment(menuItem);
                getSupportFragmentManager().executePendingTransactions();
                AbstractFragment.FragmentUtils.sDisableFragmentAnimations = false;
            }
        }, 300);
        closeMenu();
    }

    @Override
    public void closeMenu(){
        if(this.drawerLayout.isDrawerOpen(GravityCompat.START)){
            this.drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    @Override
    public void openMenu(){
        if(!this.drawerLayout.isDrawerOpen(GravityCompat.START)){
            this.drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    @Override
    public void logOff(){
        // Clears the stored session for the current user, then finishes this screen and opens the
        // login screen.
        InfluxAudioBookApplication.loggofUserFromShared(InfluxAudioBookApplication.getUserManager().getUser());

        activityEffectTransition();
        finish();
        activityEffectTransition();
        startActivity(new Intent(this, LoginActivity.class));
    }

    @Override
    public void toggleMenu(){
        if(drawerLayout.isDrawerOpen(GravityCompat.START)){
            drawerLayout.closeDrawer(GravityCompat.START);
        }else{
            drawerLayout.openDrawer(GravityCompat.START);
        }
        this.hideKeyboard();
    }

    @Override
    public void setToolbarTitle(String pTitle){
        // Does nothing before createActionBar has run; a text title hides the logo, and the image
        // overload below does the reverse.
        if(this.toolbar == null) return;
        this.labelTitleToolbar.setText(pTitle);
        this.labelTitleToolbar.setVisibility(View.VISIBLE);
        this.imageToolbar.setVisibility(View.GONE);
        displayHomeUp();
    }

    @Override
    public void setToolbarTitle(int pResourceImage){
        if(this.toolbar == null) return;
        this.imageToolbar.setImageResource(pResourceImage);
        this.imageToolbar.setVisibility(View.VISIBLE);
        this.labelTitleToolbar.setVisibility(View.GONE);
        displayHomeUp();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the hamburger icon with the drawer state after the activity has been restored.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
        // On phones the orientation is pinned to NOSENSOR again after each configuration change.
        if(!InfluxAudioBookApplication.isTablet()) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }
    }

    private void createActionBar() {
        this.getSupportFragmentManager().addOnBackStackChangedListener(this);
        this.toolbar = findViewById(R.id.influxaudiobook_activity_actionbar);
        setSupportActionBar(this.toolbar);
        this.getSupportActionBar().setDisplayShowTitleEnabled(false);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayUseLogoEnabled(true);

        // Wraps the toggle so that closing the drawer also broadcasts the close notice and hides
        // the keyboard.
        drawerToggle = new ActionBarDrawerToggle(
                this, drawerLayout, this.toolbar, R.string.label_open, R.string.label_close
        ) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                InfluxAudioBookActivity.this.actionNotifyCloseMenu();
                InfluxAudioBookActivity.this.hideKeyboard();
            }
        };
        this.drawerLayout.addDrawerListener(this.drawerToggle);
    }

    private void actionNotifyCloseMenu() {
        // The broadcast goes through LocalBroadcastManager, so only receivers inside this process
        // that listen for this action get it.
        Intent intent = new Intent(InfluxAudioBookConstants.NOTIFICATION_CENTER_INFLUXAUDIOBOOK);
        intent.putExtra(InfluxAudioBookConstants.NOTIFY_CLOSE_MENU, true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void actionOpenFragment(BasicItem menuItem) {
        this.switchContent(menuItem.getFragmentClass(), true);
    }

    public void displayHomeUp() {
        // Root means an empty back stack: the hamburger shows at the root and the up arrow
        // everywhere else, and syncState redraws the hamburger when returning to the root.
        boolean isRoot = !this.hasBackStack();
        this.drawerToggle.setDrawerIndicatorEnabled(isRoot);
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayShowHomeEnabled(!isRoot);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(!isRoot);
            this.getSupportActionBar().setHomeButtonEnabled(!isRoot);
        }
        if (isRoot) {
            this.drawerToggle.syncState();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first chance at the home item; other items fall through to
        // the base class.
        if (this.drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        switch(item.getItemId()) {
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void showHidePlayer(boolean pVisibility) {
        if (this.viewPlayer != null) {
            if (!pVisibility) {
                this.viewPlayer.setVisibility(View.GONE);
            } else {
                this.viewPlayer.setVisibility(View.VISIBLE);
            }
        }
    }
}
