/*
 * Runs the signed-in main screen. A navigation drawer swaps fragments into R.id.container, and
 * each one goes on the back stack under its drawer item id, which lets back navigation recover the
 * selected item and keep the custom action bar in step with it. Sending runs through send(): it
 * checks the server's message balance, opens the buy dialog when the balance is short, and uses
 * mShouldSendAfterBuy to retry after the billing helper reports the purchase consumed by the
 * server. Server, billing, PayPal, gift, captcha and drawer callbacks all arrive here and mostly
 * answer with DialogHelper dialogs and a refresh of the drawer's account line. Launch intents wait
 * in mCommandIntent until onResume, and the "AnonText" preferences keep rating, gift and tooltip
 * flags across launches.
 */
package com.weltenix.imnotme.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.billingclient.api.Purchase;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.weltenix.imnotme.DialogHelper;
import com.weltenix.imnotme.PaypalHelper;
import com.weltenix.imnotme.Product;
import com.weltenix.imnotme.R;
import com.weltenix.imnotme.Server;
import com.weltenix.imnotme.ServerCalls;
import com.weltenix.imnotme.ServerCalls.ServerResponse;
import com.weltenix.imnotme.TapJoyHelper;
import com.weltenix.imnotme.billing.BillingEvent;
import com.weltenix.imnotme.billing.BillingHelper2;
import com.weltenix.imnotme.contact.ContactActivity;
import com.weltenix.imnotme.db.Message;
import com.weltenix.imnotme.ui.dialogs.GiftDialog;
import com.jensdriller.libs.undobar.UndoBar;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * The activity is its own listener for all of these interfaces. It registers with the server and
 * PaypalHelper in onCreate, but with the billing helper only between onStart and onStop, so
 * billing events reach it only while it is started.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks, Server.ServerCallbacks, Server.ServerLoginCallbacks,
        BuyFragment.BuyFragmentInteractionListener, GiftFragment.GiftFragmentInteractionListener, PrefsFragment.PreferenceFragmentCallbacks
        , GiftDialog.GiftFragmentInteractionListener, DrawerLayout.DrawerListener, PaypalHelper.PaypalListener, BillingHelper2.BillingEventCallback {
    /**
     * Fragment managing the behaviors, interactions and presentation of the
     * navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;
    /**
     * Used to store the screen title, shown animated in the action bar.
     */
    private CharSequence mTitle;
    /**
     * The fragment most recently placed in the container. send(), onMessageSent() and the send
     * branch of onResume cast it to SendMessageFragment, and clearHistory casts it to
     * SentMessagesFragment, so each of them expects the matching drawer item to be on screen.
     */
    private Fragment mFragment;
    /**
     * Replaced with a new dialog on every showBuyDialog call; send() reads it right after to
     * recolor the title.
     */
    private BuyFragment mBuyFragment;
    /**
     * Non-null only while a gift dialog exists. Its dismiss listener sets it back to null, and
     * onSaveInstanceState treats non-null as "gift dialog was showing".
     */
    private GiftDialog mGiftDialog;
    private BillingHelper2 mBillingHelper;
    private Server mServer;
    private View mActionBarView;
    /**
     * True for 1.5 seconds after a back press on the last back-stack entry; a second press inside
     * that window finishes the activity.
     */
    private boolean mBackClickedOnce;
    /**
     * The launch or new intent still waiting for handling. onResume acts on its action once and
     * then sets it to null, so a later resume does not repeat the command.
     */
    private Intent mCommandIntent;
    private DrawerLayout mDrawerLayout;
    /**
     * The drawer item now on screen. Its id is compared with back-stack entry names, and updateAB
     * reads its id, title resource and icon.
     */
    private NevigationItem mSelectedItem;
    /**
     * True between onStart and onStop; isRunning() returns it.
     */
    private boolean mIsRunning;
    private boolean mIsSupersonicInit = false;

    /**
     * Intent actions handled in onResume. Each one selects a drawer item id (0, 1, 7, 5), except
     * ACTION_AUTOFIX, which re-queries unconsumed billing products and refreshes the server.
     */
    public static final String ACTION_SHOW_HISTORY = "ImNot.me.MainActivity.ShowHistory";
    public static final String ACTION_SHOW_SEND_MESSAGE = "ImNot.me.MainActivity.SendMessage";
    public static final String ACTION_SHOW_SHARE = "ImNot.me.MainActivity.ShowShare";
    public static final String ACTION_SHOW_SUPPORT = "ImNot.me.MainActivity.ShowSupport";
    public static final String ACTION_AUTOFIX = "ImNot.me.MainActivity.AutoFix";
    /**
     * Extras read only for ACTION_SHOW_SEND_MESSAGE, to prefill the recipient, body and sender of
     * the send form.
     */
    public static final String EXTRA_TO = "to";
    public static final String EXTRA_BODY = "body";
    public static final String EXTRA_SENDER = "sender";
    /**
     * The action bar views stay null until initActionbar runs. updateAB checks mABTitle for null
     * so it can be called earlier without effect.
     */
    private FontedTextView mABIcon;
    private CharByCharLayout mABAnimationTitle;
    private TextView mABTitle;
    private ImageView mABLogo;
    private boolean mShouldSendAfterBuy = false;

    /**
     * Builds the screen only for a logged-in user. Otherwise it starts LoginActivity and finishes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mServer = Server.getInstance(this);
        //if not logged in to server goto LoginActivity
        if(!mServer.isLoggedIn()){
            startActivity(new Intent(this,LoginActivity.class));
            // The return keeps the drawer, ads, listeners and dialogs from being set up on an
            // activity that is already finishing.
            this.finish();
            return;
        }
        // Sends results for message sends, gifts, captchas, refreshes and login to the callback
        // methods further down.
        mServer.setCallbacksListener(this);
        mServer.setLoginCallbacksListener(this);

        // The intent is only stored here; onResume acts on it, so the fragments and drawer exist
        // by then.
        if(getIntent()!=null)
            mCommandIntent=getIntent();

        mBackClickedOnce=false;

        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // Kept as the text the action bar animates character by character while item 0 is
        // selected.
        mTitle = getTitle();

        // Set up the drawer.
        mDrawerLayout=((DrawerLayout) findViewById(R.id.drawer_layout));
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                mDrawerLayout);

        //listen on drawer open/close
        mDrawerLayout.setDrawerListener(this);

        mBillingHelper=BillingHelper2.getInstance();
        // Shows the email and message balance in the drawer. The same call runs again after sends,
        // gifts, purchases and server refreshes.
        mNavigationDrawerFragment.setAccount(mServer.getEmail(),mServer.getMessages());


        // Builds the custom action bar 50 ms later on the main thread; until then the action bar
        // fields are null and updateAB skips its work.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                initActionbar();
            }
        },50);

        initAds();

        initGift();

        // Every back-stack entry in this class is named with its drawer item id. After a pop, the
        // top entry's name therefore gives the id of the fragment now in the container. When that
        // id differs from mSelectedItem, the selection, the drawer highlight and the fragment's
        // menu are brought back in line.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener(){
            @Override
            public void onBackStackChanged() {
                FragmentManager fm = getSupportFragmentManager();
                // This needs at least one entry and a numeric name. For example, popping from
                // share (7) back to history leaves the top name "1", so id 1 differs from 7 and
                // history becomes the selected item again.
                int id=Integer.parseInt(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName());
                //the top of the back stack belongs to a different item than the selected one
                if(mSelectedItem.id!=id) {
                    //go back to the requird fragment
                    mFragment = fm.findFragmentById(R.id.container);
                    // Only IDrawerFragment fragments can report their navigation item; with any
                    // other fragment the selection stays as it was.
                    if(mFragment instanceof IDrawerFragment){
                        setSelectedItem(((IDrawerFragment)mFragment).getNevigationItem());
                        mNavigationDrawerFragment.selectItemById(id,false);
                        ((IDrawerFragment)mFragment).showMenu();
                    }
                }

            }
        });

        // May open a rating dialog at launch; the returned flag is ignored here.
        initRating();

        // PaypalHelper is a shared instance, so this activity becomes the target of its sale
        // results.
        PaypalHelper.getInstance().setListener(this);

    }

    /**
     * Shows the share tooltip at most once. It runs only while "showed_share_tool" is unset and
     * "times_open" is above 1; a count of 2 passes and a count of 1 does not.
     */
    private void showShareTooltip() {
        final SharedPreferences prefs = getSharedPreferences("AnonText", Context.MODE_PRIVATE);

        //show if not showed
        if (!prefs.getBoolean("showed_share_tool", false)) {
            //check that the app was already open 2 times (to not show the first time)
            if (prefs.getInt("times_open", 0) > 1) {
                //wait before displaying the tooltip
                new Handler().postDelayed(new Runnable() {
                    // The tooltip runs 1.5 s later, so conditions are checked again at that point.
                    // If any check fails, the flag stays unset and the next visit to item 0 tries
                    // again.
                    @Override
                    public void run() {
                        //check that the fragment is still open (user did not change tab)
                        //and the gift or drawer is not open

                        if (mFragment != null
                                && mFragment instanceof SendMessageFragment
                                && (mGiftDialog == null || !mGiftDialog.isShowing())
                                && (mNavigationDrawerFragment != null && !mNavigationDrawerFragment.isDrawerOpen())) {
                            ((SendMessageFragment) mFragment).showShareTooltip();

                            //set showed to true in prefs
                            SharedPreferences.Editor editor = prefs.edit();
                            // The flag is written only after the tooltip has really been shown.
                            editor.putBoolean("showed_share_tool", true);
                            editor.apply();
                        }
                    }
                }, 1500);
            }
        }
    }

    /**
     * For an activity that is already running, onNewIntent comes before onResume, so storing the
     * intent lets onResume handle the new command the same way it handles a launch intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        mCommandIntent=intent;
        super.onNewIntent(intent);
    }

    /**
     * Shows the rating dialog if needed
     */

    private boolean initRating() {
        // Returns true only when a rating or like/dislike dialog was shown; onMessageSent hides
        // its success dialog only when this returns false. There is no prompt after "never_rate"
        // is set, or while "messages_sent" has never been written.
        final SharedPreferences sp = getSharedPreferences("AnonText", Context.MODE_PRIVATE);

        //return if dont show was clicked in rate dialog
        if (sp.getBoolean("never_rate", false))
            return false;

        // One editor is shared by both runnables below. commit() writes synchronously, so the
        // choice is stored before any next check.
        final SharedPreferences.Editor e = sp.edit();
        //return if have not sent any messages
        if(!sp.contains("messages_sent"))
            return false;

        // Captured once, so "rate later" stores the time this method ran, not the time of the
        // click.
        final long now = new Date().getTime();

        Runnable rateLater = new Runnable() {
            @Override
            public void run() {
                //rate later was clicked, we save the current time to wait
                //before we ask again
                e.putLong("rate_later_time", now);
                e.commit();
            }
        };
        // Used for two of the rate dialog's actions and after sending feedback, so any of them
        // stops all later prompts.
        final Runnable dontShow = new Runnable() {

            @Override
            public void run() {
                e.putBoolean("never_rate", true);
                e.commit();
            }
        };
        //have rate later time
        if (sp.contains("rate_later_time")) {
            // The saved time must be more than 17280000 ms before now. With now 20,000,000, a
            // saved 2,000,000 is below 2,720,000 and the dialog shows; a saved 5,000,000 does not,
            // and the method returns false.
            long waitTime = sp.getLong("rate_later_time", now);
            //is after wait time
            if (waitTime < now - 17280000L) {
                DialogHelper.showRateDialog(this, rateLater, dontShow, dontShow);
                return true;
            }
        }
        //first rate try, only if sent more than 2 messages
        else if (sp.getInt("messages_sent", 0) >= 3) {
            DialogHelper.showDialog(this, SweetAlertDialog.NORMAL_TYPE, R.string.like_title,null);
            // Dismissing the prompt counts as "rate later", so the timed wait above applies next
            // time.
            DialogHelper.getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    rateLater.run();
                }
            });
            // Like opens the store rating dialog. Dislike offers a feedback form instead.
            DialogHelper.getDialog().enableImageButtons(R.drawable.like, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    DialogHelper.showRateDialog(MainActivity.this, rateLater, dontShow, dontShow);
                }
            }, null, null, R.drawable.dislike, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogHelper.showYesNoDialog(MainActivity.this
                            , R.string.feedback_title, R.string.feedback_message
                            , R.string.feedback_send, R.string.cancel
                            , new Runnable() {
                                @Override
                                public void run() {
                                    // Giving feedback also stops future prompts before
                                    // ContactActivity opens with "subject_position" 2.
                                    dontShow.run();
                                    Intent intent = new Intent(MainActivity.this, ContactActivity.class);
                                    intent.putExtra("subject_position", 2);
                                    startActivity(intent);
                                    DialogHelper.hideDialog();
                                }
                            }, null);
                }
            });

            return true;
        }

        return false;
    }

    /**
     * The gift entry in the drawer appears only while the server reports gift credits above zero.
     * The dialog opens automatically once, 1 s later; "gift_showed" is committed before that, so
     * it is not shown again even if this launch never displays it.
     */
    private void initGift() {
        //show gift button if gift credits are more than 0
        if (mServer.getGiftCredits() > 0) {

            mNavigationDrawerFragment.showGift();

            final SharedPreferences sp = getSharedPreferences("AnonText", MODE_PRIVATE);

            if (!sp.getBoolean("gift_showed", false)) {

                //put gift showed to true
                SharedPreferences.Editor e = sp.edit();
                e.putBoolean("gift_showed", true);
                e.commit();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //show the gift
                        showGiftDialog(true);
                    }
                }, 1000);

            }

        }
    }

    /**
     * Paints the root view dark and the content parent in the theme's colorBackground, then hands
     * the content parent to GiftDialog, which may animate it. With showAnimation false (state
     * restore) the dialog opens without animation.
     */
    private void showGiftDialog(boolean showAnimation) {

        //set background
        View view = findViewById(android.R.id.content).getRootView();
        View contentParent = (View) findViewById(android.R.id.content).getParent();
        view.setBackgroundColor(getResources().getColor(android.R.color.background_dark));

        TypedArray attributes = this.getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.colorBackground});
        // The second argument is only the default used when the theme does not define the
        // attribute.
        int color = attributes.getColor(0, 0xFF00FF);
        attributes.recycle();

        contentParent.setBackgroundColor(color);


        mGiftDialog = new GiftDialog(this, contentParent, showAnimation);
        mGiftDialog.setAnimateView(contentParent);

        mGiftDialog.setListener(this);
        // Clearing the field on dismiss is what makes the null checks in the captcha callbacks and
        // onSaveInstanceState treat the dialog as gone.
        mGiftDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                mGiftDialog.setListener(null);
                mGiftDialog = null;
            }
        });
        mGiftDialog.show();
    }

    /**
     * The user id is set on Tapjoy before content loads. Of all the placement events, only a
     * dismissed placement does anything: it refreshes the server, and onServerRefreshed then
     * updates the drawer balance.
     */
    private void initAds() {
        // Set user id
        TapJoyHelper.getInstance().setUserId(mServer.getUserId());

        TapJoyHelper.getInstance().loadContant();

        TapJoyHelper.getInstance().setListener(new TJPlacementListener() {
            @Override
            public void onRequestSuccess(TJPlacement tjPlacement) {
            }

            @Override
            public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {
            }

            @Override
            public void onContentShow(TJPlacement tjPlacement) {
            }

            @Override
            public void onContentReady(TJPlacement tjPlacement) {
            }

            @Override
            public void onContentDismiss(TJPlacement tjPlacement) {
                mServer.refresh();
            }

            @Override
            public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String productId) {

            }

            @Override
            public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String itemId, int quantity) {

            }

            @Override
            public void onClick(TJPlacement tjPlacement) {

            }
        });
    }

    /**
     * Restores the selected item (which also updates the action bar) and takes mFragment from the
     * fragment list at the index equal to the back-stack entry count. If a gift dialog was open,
     * it reopens without animation and refills the typed captcha text.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        DialogHelper.onRestoreInstanceState(savedInstanceState);
        // These keys match the ones written in onSaveInstanceState.
        setSelectedItem((NevigationItem) savedInstanceState.getParcelable("MainActivity.mSelectedItem"));

        FragmentManager fm = getSupportFragmentManager();
        mFragment=fm.getFragments().get(fm.getBackStackEntryCount());

        if (savedInstanceState.getBoolean("MainActivity.giftShown", false)) {
            showGiftDialog(false);
            mGiftDialog.setCaptchaText(savedInstanceState.getString("MainActivity.captchaText"));
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stops billing events before super.onStop(). mIsRunning turns false only after the stop
     * completes.
     */
    @Override
    protected void onStop() {
        Tapjoy.onActivityStop(this);
        BillingHelper2.getInstance().removeBillingEventCallback(this);
        super.onStop();
        mIsRunning=false;
    }

    /**
     * Billing events register before super.onStart(), and mIsRunning becomes true after it.
     */
    @Override
    protected void onStart() {
        Tapjoy.onActivityStart(this);
        BillingHelper2.getInstance().addBillingEventCallback(this);
        super.onStart();
        mIsRunning=true;
    }

    public boolean isRunning(){
            return mIsRunning;
    }

    /**
     * Records "giftShown" only while mGiftDialog is non-null, together with the captcha text typed
     * so far.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        DialogHelper.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putParcelable("MainActivity.mSelectedItem", mSelectedItem);
        if (mGiftDialog != null) {
            savedInstanceState.putBoolean("MainActivity.giftShown", true);
            savedInstanceState.putString("MainActivity.captchaText", mGiftDialog.getCaptchaText());
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Pairs with registerReceiver in onResume. This balance has to hold, because
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     */
    @Override
    protected void onPause() {
        unregisterReceiver(mReciver);
        super.onPause();
    }

    /**
     * The receiver is active only while resumed. Any pending command intent then selects the
     * matching drawer item or starts the auto-fix, and is then discarded.
     */
    @Override
    protected void onResume() {
        registerReceiver(mReciver, new IntentFilter(BROADCAST_MESSAGES_CHANGED));
        if (mCommandIntent != null) {
            if (ACTION_SHOW_SEND_MESSAGE.equals(mCommandIntent.getAction())) {
                // The casts below expect mFragment to be a SendMessageFragment once item 0 is
                // selected.
                mNavigationDrawerFragment.selectItemById(0,true);
                SendMessageFragment fragment=((SendMessageFragment) mFragment);
                fragment
                        .setTo(mCommandIntent.getStringExtra(EXTRA_TO));
                fragment.setMessageBody(mCommandIntent.getStringExtra(EXTRA_BODY));
                fragment.setSenderId(mCommandIntent.getStringExtra(EXTRA_SENDER));
            }
            if (ACTION_SHOW_HISTORY.equals(mCommandIntent.getAction())) {
                mNavigationDrawerFragment.selectItemById(1, true);
            }
            if (ACTION_SHOW_SHARE.equals(mCommandIntent.getAction())) {
                mNavigationDrawerFragment.selectItemById(7, true);
            }
            if (ACTION_SHOW_SUPPORT.equals(mCommandIntent.getAction())) {
                mNavigationDrawerFragment.selectItemById(5, true);
            }
            // Shows a progress dialog, asks billing for purchases not yet consumed, and refreshes
            // the server balance; billing events and onServerRefreshed follow up on the results.
            if (ACTION_AUTOFIX.equals(mCommandIntent.getAction())) {
                DialogHelper.showDialog(this, SweetAlertDialog.NORMAL_TYPE, R.string.fixing_credits_title, R.string.fixing_credits);
                mBillingHelper.queryUnconsumedProducts();
                mServer.refresh();
            }
            mCommandIntent = null;
        }
        super.onResume();
    }

    /**
     * Removes the server callback listener so server results stop reaching this activity, and lets
     * DialogHelper clean up.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mServer.removeCallbacksListener(this);
        DialogHelper.onDestroy();
    }

    /**
     * Back handling goes in order: close the drawer fragment if visible, else let the current
     * fragment handle it, else pop when more than one entry exists, else require a second press
     * within 1.5 s to finish.
     */
    @Override
    public void onBackPressed() {
        //close the drawer if open
        if (mNavigationDrawerFragment.isVisible()) {
            ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
        } else {
            //if the fragment as OnBackPressed() method return if handled
            if (!runFragmentBack()) {
                //if there is more than 1 backstack entry, then remove the current fragment
                if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    // Popping fires the back-stack listener from onCreate, which moves the
                    // selection to the revealed fragment.
                    getSupportFragmentManager().popBackStack();
                } else {
                    //there is only one fragment, if the back was already clicked, then
                    //close the activity
                    if (mBackClickedOnce) {
                        this.finish();
                    }
                    //back was not clicked twice, display the double clikc message
                    else {
                        Toast.makeText(this, R.string.double_click_to_close, Toast.LENGTH_SHORT).show();
                        mBackClickedOnce = true;
                        //reset back clicked once after 1.5 seconds
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mBackClickedOnce = false;
                            }
                        }, 1500);
                    }
                }
            }
        }
    }

    /**
     * Looks up a public no-argument onBackPressed on the current fragment by reflection. A Boolean
     * result is returned as is, any other result (including void) counts as handled, and a missing
     * method or any thrown exception returns false. For example, a fragment whose method returns
     * false lets the activity pop or exit.
     */
    private boolean runFragmentBack() {
        if (mFragment == null)
            return false;
        try {
            Method method = mFragment.getClass().getMethod("onBackPressed");
            Object res = method.invoke(mFragment);
            if (Boolean.class.isInstance(res))
                return (Boolean) res;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Replaces the standard title and logo with the inflated custom view, keeps its four child
     * views, and applies the current item through updateAB.
     */
    private void initActionbar(){
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        LayoutInflater inflator = LayoutInflater.from(this);
        mActionBarView = inflator.inflate(R.layout.actionbar, null);
        mABAnimationTitle=(CharByCharLayout) mActionBarView.findViewById(R.id.ab_animation);
        mABIcon=(FontedTextView) mActionBarView.findViewById(R.id.ab_icon);
        mABLogo=(ImageView)mActionBarView.findViewById(R.id.ab_logo);
        mABTitle=(TextView) mActionBarView.findViewById(R.id.ab_title);
        actionBar.setCustomView(mActionBarView);

        updateAB();
    }

    /**
     * Id 6 opens a new PrefsFragment, id 4 signs out without changing the container, and every
     * other id uses DrawerFragment.newInstance. The transaction is named with the item id so the
     * back-stack listener can map entries back to items.
     */
    @Override
    public void onNavigationDrawerItemSelected(NevigationItem item) {
        // update the main content by replacing fragments
        FragmentManager fragmentManager = getSupportFragmentManager();
        switch (item.id) {
            case 6:
                PrefsFragment prefs=new PrefsFragment();
                prefs.setNevigationItem(item);
                mFragment = prefs;

                break;
            case 4:
                signout();
                return;
            default:
                mFragment = DrawerFragment.newInstance(item);
        }

        if (mFragment != null) {
            fragmentManager.beginTransaction()
                    .replace(R.id.container, mFragment)
                    .addToBackStack("" + item.id)
                    .commit();


        }
        // Only the send screen (item 0) gets the one-time share tooltip.
        if (item.id == 0)
            showShareTooltip();

    }
    /**
     * Opens a fragment from the options menu or the buy dialog instead of the drawer. It reuses
     * the drawer's back-stack naming, so the listener can still map the entry to its item, then
     * hides the keyboard and closes the drawer.
     */
    private void showExternalFragment(DrawerFragment fragment,NevigationItem item){
        mFragment = fragment;
        fragment.setNevigationItem(item);

        FragmentManager fragmentManager = getSupportFragmentManager();
        if (mFragment != null) {
            fragmentManager.beginTransaction()
                    .replace(R.id.container, mFragment)
                    .addToBackStack("" + item.id)
                    .commit();
        }

        hideKeyboard();
        //close the drawer
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
    }

    /**
     * Sign-out logs out of the server, removes the stored "email" and "password", and opens
     * LoginActivity with the signed-out status and a slide animation before finishing. If any
     * Message rows exist, the user first chooses whether this user's rows are deleted.
     */
    private void signout() {
        final Runnable signOut = new Runnable() {
            @Override
            public void run() {
                mServer.logout();
                SharedPreferences sp = getSharedPreferences("AnonText", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = sp.edit();
                edit.remove("email");
                edit.remove("password");
                edit.commit();
                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                intent.putExtra(LoginActivity.EXTRA_STATUS, LoginActivity.STATUS_SIGNED_OUT);
                MainActivity.this.startActivity(intent);
                MainActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                MainActivity.this.finish();
            }
        };
        final Runnable delAndSignOut=new Runnable() {
            @Override
            public void run() {
                // Deletes only the rows whose user_id matches the current server user, then runs
                // the plain sign-out.
                Message.deleteAll(Message.class,"user_id=?"
                        ,mServer.getUserId());
                signOut.run();
            }
        };
        //check that user have messages in db
        if (Message.count(Message.class,null,null)>0) {
            // The count covers every stored Message; the first runnable (confirm) deletes and
            // signs out, and the second just signs out.
            DialogHelper.showYesNoDialog(this, R.string.signout_del_messages_title, R.string.signout_del_messages
                    , null, null,
                    delAndSignOut,signOut);
        } else {
            signOut.run();
        }

    }

    /**
     * Records the item as selected, which refreshes the action bar. When Tapjoy is connected and
     * the item has a title resource, it tracks an event named "Open " plus that title.
     */
    public void onSectionAttached(NevigationItem item) {
        setSelectedItem(item);

		/* log the tapjoy event */
        if (item != null && Tapjoy.isConnected() && item.titleResId > 0)
            Tapjoy.trackEvent("Open " + getString(item.titleResId));
    }

    private void setSelectedItem(NevigationItem item) {
        mSelectedItem=item;
        updateAB();
    }

    /**
     * Item 0 shows the logo with a Tada animation and the character-by-character mTitle in the
     * asset font. Any other item shows its icon text and title resource with StandUp animations.
     * The method reads mSelectedItem.id, so a selected item must exist once the action bar views
     * are built.
     */
    private void updateAB(){
        if (mABTitle != null) {
            if (mSelectedItem.id == 0) {
                Typeface tf = Typeface.createFromAsset(getAssets(),"fonts/timeburner_regular.ttf");
                mABTitle.setVisibility(View.GONE);
                mABAnimationTitle.setVisibility(View.VISIBLE);
                mABIcon.setVisibility(View.GONE);
                mABLogo.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.Tada)
                        .duration(700)
                        .playOn(mABLogo);

                mABAnimationTitle.animateText(mTitle.toString(), 20, tf, false);
            } else {
                mABTitle.setText(mSelectedItem.titleResId);
                mABTitle.setVisibility(View.VISIBLE);
                mABAnimationTitle.setVisibility(View.GONE);
                mABIcon.setVisibility(View.VISIBLE);
                mABLogo.setVisibility(View.GONE);
                mABIcon.setText(mSelectedItem.icon);

                // Posting puts the animations after the current message, so they start once the
                // visibility and text changes above are applied.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        YoYo.with(Techniques.StandUp)
                                .duration(700)
                                .playOn(mABIcon);
                        YoYo.with(Techniques.StandUp)
                                .duration(700)
                                .playOn(mABTitle);
                    }
                });
            }

        }
    }


    // disable the title in the action bar.
    public void restoreActionBar() {
        // Keeps the custom view and hides the default title each time the options menu is created.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        restoreActionBar();
        return super.onCreateOptionsMenu(menu);
    }
    /**
     * Clear history, share, send and add-number are consumed here. Share opens the share fragment
     * under the same id 7 the drawer uses, and add_number is consumed without further action.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.clear_history:
                clearHistory(item);
                return true;

            case R.id.share:
                showExternalFragment(new ShareFragment(), new NevigationItem(7, R.string.nev_share, "\uf1e0", true));
                return true;
            case R.id.send_message:
                send();
                return true;
            case R.id.add_number:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }
    /**
     * Copies the current user's messages into a list, deletes them, refreshes the history list,
     * and hides the clear item while an UndoBar offers undo. Undo saves clones of the copied
     * messages and shows the item again.
     */
    private void clearHistory(final MenuItem menuItem

    ) {
        final List<Message> deletedMessages=new ArrayList<>();
        Iterator<Message> it=Message.findAsIterator(Message.class,"user_id=?",mServer.getUserId());
        while (it.hasNext()){
            deletedMessages.add(it.next());
        }

        // The copy above has to be taken first, because after this delete the rows can no longer
        // be read back for undo.
        Message.deleteAll(Message.class,"user_id=?",mServer.getUserId());
        if (mFragment != null)
            ((SentMessagesFragment) mFragment).refresh();
        //hide item until undobar is hidden
        menuItem.setVisible(false);

        // The bar text carries the number of deleted messages, for example 12 for twelve rows.
        UndoBar.Builder undoBar = new UndoBar.Builder(this);
        undoBar
                .setMessage(getString(R.string.items_deleted, deletedMessages.size()))

                .setListener(new UndoBar.Listener() {

                    @Override
                    public void onHide() {
                    }

                    @Override
                    public void onUndo(Parcelable token) {
                        for(Message message : deletedMessages){
                            message.clone().save();
                        }
                        // Emptying the list after restoring keeps a repeated undo from saving the
                        // same messages twice.
                        deletedMessages.clear();
                        //refresh the view
                        if (mFragment != null)
                            ((SentMessagesFragment) mFragment).refresh();
                        //show delete item
                        menuItem.setVisible(true);
                    }
                })
                .show();
    }

    /**
     * The form's part count is compared with the server balance. For example, 3 parts with a
     * balance of 2 open the buy dialog, while 3 parts with a balance of 3 go on to validation. A
     * time of 0 sends at once, a future time schedules, and a past time asks first.
     */
    private void send() {
        //get total messages needed to send (including multipart)
        int partsCount = ((SendMessageFragment) mFragment).getMessagesCount();
        //check that there is enough messages to send
        if (mServer.getMessages() < partsCount) {
            // Remembers to retry send() once a purchase is consumed by the server. The retry,
            // cancels and billing errors clear this flag.
            mShouldSendAfterBuy=true;
            showBuyDialog(R.string.insufficient_balance);
            mBuyFragment.setTitleColor(getResources().getColor(R.color.fbutton_color_alizarin));
        } else {
            // The data is read before validation. "from" may be blanked below when the account may
            // not set a custom sender.
            final SendMessageFragment.MessageData data = ((SendMessageFragment) mFragment).getData();
            //check message data
            if (!((SendMessageFragment) mFragment).validate()) {
                DialogHelper.showDialog(this, SweetAlertDialog.WARNING_TYPE, R.string.dialog_title_warning, R.string.no_body_or_to);
                return;
            } else {
                //check if we are allowet to set custom sender
                if (!mServer.isAllowedCustomSender())
                    data.from = "";

                final long time = ((SendMessageFragment) mFragment).getTimeToSend();

                //check if time is to sned is in the past
                if (time > 0 && time < new Date().getTime()) {
                    DialogHelper.showYesNoDialog(this,
                            SweetAlertDialog.ERROR_TYPE
                            ,R.string.error, R.string.error_send_to_past,
                            R.string.send_now, R.string.cancel,
                            new Runnable() {
                                @Override
                                public void run() {
                                    DialogHelper.showDialog(MainActivity.this, SweetAlertDialog.PROGRESS_TYPE, R.string.sending, null);
                                    Server.getInstance(MainActivity.this).sendMessage(data.body, data.from, data.to, 0);

                                    // "has_send" is written when the request starts, before
                                    // onMessageSent or onMessageError reports the outcome.
                                    SharedPreferences sp = getSharedPreferences("AnonText", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor edit = sp.edit();
                                    edit.putBoolean("has_send", true);
                                    edit.apply();
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    DialogHelper.hideDialog();
                                }
                            });
                }
                //go on and send the message
                else {

                    DialogHelper.showDialog(this, SweetAlertDialog.PROGRESS_TYPE, R.string.sending, null);
                    Server.getInstance(this).sendMessage(data.body, data.from, data.to, time);

                    SharedPreferences sp = getSharedPreferences("AnonText", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = sp.edit();
                    edit.putBoolean("has_send", true);
                    edit.apply();

                }
            }
        }
    }

    /**
     * The result goes to the current fragment first and then to PaypalHelper, which receives every
     * request code along with the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.i("test1","req="+requestCode+",res="+resultCode);
        mFragment.onActivityResult(requestCode,resultCode,intent);
        PaypalHelper.getInstance().onActivityResult(requestCode, resultCode, intent);
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBuyMoreClicked() {
        if (Tapjoy.isConnected())
            Tapjoy.trackEvent("Buy More Clicked");

        showBuyDialog(R.string.add_messages);
    }

    /**
     * Each call builds a new BuyFragment from the current product list and keeps it in
     * mBuyFragment.
     */
    private void showBuyDialog(int titleId) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        mBuyFragment = new BuyFragment(getString(titleId), getProductList());
        mBuyFragment.show(ft, "buy_dialog");
    }

    /**
     * Adds one Product per SKU that the billing helper has details for, in the order one, few,
     * many, premium; a missing SKU is skipped, so the array can be empty. The PayPal price is set
     * only when the server has a product with the same SKU.
     */
    private Product[] getProductList() {
        float scale = getResources().getDisplayMetrics().density;
        List<Product> list = new ArrayList<Product>();
        //one message
        BillingHelper2.ProductDetails productDetails=mBillingHelper.getProductDetails("one_message");
        if (productDetails != null) {
            Product product = new Product();
            product.price = productDetails.price;
            product.title = getString(R.string.one_message);
            product.sku = "one_message";
            product.imageResId = R.drawable.one_message;
            // Converts dp to px with rounding. At density 2.0, 5*2+0.5 = 10.5 truncates to 10 px;
            // the next product's 4 dp gives 8.5, which becomes 8 px.
            product.imagePaddingPx=(int) (5 * scale + 0.5f);
            //get paypal parsed products (from server)
            ServerCalls.ServerResponse.PayPalProduct paypalProduct=mServer.findPayPalProduct("one_message");
            if(paypalProduct!=null)
                product.paypalPrice=paypalProduct.price;
            list.add(product);

        }
        //few messages
        productDetails=mBillingHelper.getProductDetails("few_messages");
        if (productDetails != null) {
            Product product = new Product();
            product.price = productDetails.price;
            product.title = getString(R.string.few_messages);
            product.sku = "few_messages";
            product.imageResId = R.drawable.few_messages;
            product.imagePaddingPx=(int) (4 * scale + 0.5f);
            ServerCalls.ServerResponse.PayPalProduct paypalProduct=mServer.findPayPalProduct("few_messages");
            if(paypalProduct!=null)
                product.paypalPrice=paypalProduct.price;
            list.add(product);
        }
        //many messages
        productDetails=mBillingHelper.getProductDetails("many_messages");
        if (productDetails != null) {
            Product product = new Product();
            product.price = productDetails.price;
            product.title = getString(R.string.many_messages);
            product.sku = "many_messages";
            product.imageResId = R.drawable.many_messages;
            ServerCalls.ServerResponse.PayPalProduct paypalProduct=mServer.findPayPalProduct("many_messages");
            if(paypalProduct!=null)
                product.paypalPrice=paypalProduct.price;

            list.add(product);
        }
        //premium
        productDetails=mBillingHelper.getProductDetails("premium");
        if (productDetails != null) {
            Product product = new Product();
            product.price = productDetails.price;
            product.title = getString(R.string.premium);
            product.sku = "premium";
            product.imageResId = R.drawable.premium;
            ServerCalls.ServerResponse.PayPalProduct paypalProduct=mServer.findPayPalProduct("premium");
            if(paypalProduct!=null)
                product.paypalPrice=paypalProduct.price;

            list.add(product);
        }
        return list.toArray(new Product[0]);
    }

    /* SERVER CALLBACKS */
    @Override
    public void onServerConsumeError(Exception e, ServerResponse response) {
        // The detail line comes from the server response when there is one, otherwise from the
        // exception message.
        DialogHelper.showDialog(this, SweetAlertDialog.ERROR_TYPE, R.string.dialog_title_error, R.string.purchase_error
                , response==null ? e.getMessage() : response.getErrorDetails(),true
        );
    }

    @Override
    public void onMessageError(Exception e, ServerResponse response) {
        // A null response maps to code 0 and falls to the generic send error. Codes 8 to 12 pick
        // the banned, blocked-number, threatening, phishing and suspended messages.
        String errorMsg;
        switch (response == null ? 0 : response.code) {
            //banned user
            case 8:
                DialogHelper.showDialog(this, SweetAlertDialog.ERROR_TYPE, R.string.banned_user_title, R.string.banned_user,
                        null, false, true);
                break;
            //blocked number
            case 9:
                DialogHelper.showDialog(this, SweetAlertDialog.ERROR_TYPE, R.string.dialog_title_error, R.string.blocked_number,
                        response==null?e.getMessage() : response.getErrorDetails(),true);
                break;
            //threatening content
            case 10:
                // Here response is non-null, because a null response gives code 0; its details are
                // put into the warning text.
                errorMsg = getString(R.string.err_threatening
                        , response.details);
                DialogHelper.showDialog(this, SweetAlertDialog.WARNING_TYPE, R.string.dialog_title_warning,
                        errorMsg,e.getMessage(), true);
                break;
            //phishing content
            case 11:
                errorMsg = getString(R.string.err_phishing
                        , response.details);
                DialogHelper.showDialog(this, SweetAlertDialog.WARNING_TYPE, R.string.dialog_title_warning,
                        errorMsg,e.getMessage(), true);
                break;
            //suspended user
            case 12:
                DialogHelper.showDialog(this, SweetAlertDialog.ERROR_TYPE, R.string.suspended_user_title, R.string.suspended_user,
                        null,false, true);
                break;
            default:
                DialogHelper.showDialog(this, SweetAlertDialog.ERROR_TYPE, R.string.dialog_title_error, R.string.send_error,
                        response==null?e.getMessage() : response.getErrorDetails(),true);
                break;
        }

    }

    /**
     * History is saved unless the "save_history" preference is false. A scheduled send records its
     * status and time. An immediate send copies "lastMessageUpdateStatus" when
     * "lastMessageUpdateId" equals this transaction id.
     */
    @Override
    public void onMessageSent(String transactionID, final String body, final String from,
                              final String to, final long sendAt) {

        final SharedPreferences sharedPreferences=PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        if(sharedPreferences.getBoolean("save_history",true)){
            Message message=new Message();
            message.senderId=from;
            message.recipient=to;
            message.body=body;
            message.transactionId=transactionID;
            message.userId=mServer.getUserId();
            if(sendAt>0){
                message.status=Message.STATUS_SCHEDULED;
                message.timeToSend=sendAt;
            }
            else{
                String lastMessageUpdateId=sharedPreferences.getString("lastMessageUpdateId", null);
                if(lastMessageUpdateId!=null && lastMessageUpdateId.equals(transactionID))
                    message.status=sharedPreferences.getInt("lastMessageUpdateStatus", 0);
            }

            message.save();
        }

        //add 1 to the messages_sent in prefs, to remember the messages sent (for rating)
        SharedPreferences sp = getSharedPreferences("AnonText", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        // Feeds the rating check. For example, a count going from 2 to 3 makes the first
        // like/dislike prompt eligible on the next initRating call.
        edit.putInt("messages_sent", sp.getInt("messages_sent", 0) + 1);
        edit.commit();
        ((SendMessageFragment) mFragment).clear();
        mNavigationDrawerFragment.setAccount(mServer.getEmail(), mServer.getMessages());


        // Short date and time style for the scheduled-send confirmation text.
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        String msg;

        if(sendAt>0)
            msg=getString(R.string.scheduled_message_sent,dateFormat.format(new Date(sendAt)));
        else
            msg=getString(R.string.message_sent);


        DialogHelper.showDialog(this, SweetAlertDialog.SUCCESS_TYPE, R.string.dialog_title_success, msg);
        // On confirm, initRating may replace the success dialog with a rating prompt; otherwise
        // the dialog is hidden.
        DialogHelper.getDialog().setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                //show rate dialog if needed, if not show success
                if (!initRating())
                    DialogHelper.hideDialog();
            }
        });
    }

    /**
     * A PayPal payment starts only when the product has a non-empty PayPal price. Otherwise the
     * billing helper buys the SKU, tagged with the server user id.
     */
    @Override
    public void onPurchaseClicked(Product product, int type) {
        //paypal purchase
        if(type==BuyFragment.TYPE_PAYPAL){
            if(!TextUtils.isEmpty(product.paypalPrice))
                PaypalHelper.getInstance().pay(this,product.paypalPrice,product.title);
        }
        //google play purchase
        else
            mBillingHelper.purchase(this, product.sku, mServer.getUserId());
    }

    @Override
    public void onPurchaseCanceled() {
        mShouldSendAfterBuy =false;
    }

    @Override
    public void onNoInternet() {
        DialogHelper.showDialog(this, SweetAlertDialog.ERROR_TYPE, R.string.dialog_title_warning, R.string.no_internet);
    }

    @Override
    public void onGiftClicked() {
        showGiftDialog(true);
    }

    /**
     * The server answers through onGiftConsumed, onGiftInvalidCaptcha or onGiftError; the progress
     * dialog stays up until one of them replaces or hides it.
     */
    @Override
    public void onGiftCaptchaEntered(String captchaText) {
        DialogHelper.showDialog(this, SweetAlertDialog.PROGRESS_TYPE, R.string.dialog_title_processing, null);
        mServer.consumeGift(captchaText);

    }

    /**
     * Clears the text and disables the button while a new captcha loads. onCaptchaRefreashed or
     * onCaptchaError re-enables it.
     */
    @Override
    public void onRefreshCaptchaClicked() {
        mGiftDialog.showProgress();
        mServer.refreshCaptcha();
        mGiftDialog.clearCaptchaText();
        mGiftDialog.setButtonEnabled(false);
    }

    /**
     * The gift dialog may already be dismissed, so the null check guards the UI updates.
     */
    @Override
    public void onCaptchaError(Exception e, ServerResponse response) {
        Toast.makeText(this, R.string.genral_error, Toast.LENGTH_SHORT).show();
        if (mGiftDialog != null) {
            mGiftDialog.hideProgress();
            mGiftDialog.setButtonEnabled(true);
        }
    }

    @Override
    public void onCaptchaRefreashed() {
        if (mGiftDialog != null) {
            mGiftDialog.reloadCaptcha();
            mGiftDialog.hideProgress();
            mGiftDialog.clearCaptchaText();
            mGiftDialog.setButtonEnabled(true);
        }
    }

    /**
     * Closes the gift dialog, updates the drawer balance, and removes the gift entry.
     */
    @Override
    public void onGiftConsumed() {
        DialogHelper.showDialog(this, SweetAlertDialog.SUCCESS_TYPE, R.string.dialog_title_success, null);
        mGiftDialog.dismiss();
        mNavigationDrawerFragment.setAccount(mServer.getEmail(), mServer.getMessages());
        mNavigationDrawerFragment.hideGift();

    }

    @Override
    public void onGiftError(Exception e, ServerResponse response) {
        DialogHelper.showDialog(this, SweetAlertDialog.ERROR_TYPE, R.string.dialog_title_error, R.string.genral_error,
                e.getMessage(),true, false);
    }

    /**
     * Hides the progress dialog but keeps the gift dialog open, loading a new captcha and showing
     * the invalid-captcha message.
     */
    @Override
    public void onGiftInvalidCaptcha() {
        DialogHelper.hideDialog();
        mGiftDialog.reloadCaptcha();
        mGiftDialog.showInvalidCaptcha();
    }

    /**
     * Turning history off deletes the current user's stored messages at once. The drawer list is
     * refreshed in either case.
     */
    @Override
    public void onHistoryPreferenceChanges(boolean keepHistory) {
        Log.i("test1","onHistoryPreferenceChanges="+keepHistory);
        if(!keepHistory){
            Message.deleteAll(Message.class,"user_id=?"
                    ,mServer.getUserId());
        }
        if(mNavigationDrawerFragment != null)
            mNavigationDrawerFragment.refreshNevigationList();
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {

    }

    /**
     * Brings back the fragment's menu if the drawer left it hidden.
     */
    @Override
    public void onDrawerClosed(View drawerView) {
        if (mFragment instanceof IDrawerFragment) {
            IDrawerFragment drawerFragment = ((IDrawerFragment) mFragment);
            Log.i("test1","onDrawerClosed "+drawerFragment.isMenuHidden());
            if (drawerFragment.isMenuHidden())
                drawerFragment.showMenu();
        }
    }

    /**
     * Hides the fragment's menu and the keyboard, and stores "navigation_drawer_learned" in the
     * default preferences.
     */
    @Override
    public void onDrawerOpened(View drawerView) {
        if (mFragment instanceof IDrawerFragment) {
            IDrawerFragment drawerFragment = ((IDrawerFragment) mFragment);
            Log.i("test1","onDrawerOpened "+drawerFragment.isMenuHidden());
            if (!drawerFragment.isMenuHidden())
                drawerFragment.hideMenu();

        }
        //hide keyboard
        hideKeyboard();

        //no need to user learn it anymore
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putBoolean("navigation_drawer_learned", true)
                .commit();
    }

    /**
     * While the drawer starts moving from closed, the menu and keyboard are hidden early. Once
     * idle, the menu is hidden or shown again to match whether the drawer ended open or closed.
     */
    @Override
    public void onDrawerStateChanged(int newState) {
        if ((newState == DrawerLayout.STATE_SETTLING
                || newState == DrawerLayout.STATE_DRAGGING)
                && !mNavigationDrawerFragment.isDrawerOpen()) {
            //hide the menu
            if (mFragment instanceof IDrawerFragment && !((IDrawerFragment) mFragment).isMenuHidden())
                ((IDrawerFragment) mFragment).hideMenu();

            //hide the keyboard
            hideKeyboard();
        }
        if (newState == DrawerLayout.STATE_IDLE) {
            if (mNavigationDrawerFragment.isDrawerOpen()) {
                //if drawer is open, hide menu
                if (mFragment instanceof IDrawerFragment && !((IDrawerFragment) mFragment).isMenuHidden())
                    ((IDrawerFragment) mFragment).hideMenu();
                //and hide the keyboard
                hideKeyboard();
            } else {
                //if drawer is closed, show back the menu
                if (mFragment instanceof IDrawerFragment && ((IDrawerFragment) mFragment).isMenuHidden())
                    ((IDrawerFragment) mFragment).showMenu();
            }

        }
    }

    /**
     * Sets the window's soft input mode to always hidden, then hides the keyboard through the
     * focused view's window token. With no focused view, only the mode is set.
     */
    private void hideKeyboard() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        //no focused view, nothing to hide
        if (view == null)
            return;
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * None of these login-flow results calls for any action on this screen.
     */
    @Override
    public void onLogin() {

    }

    @Override
    public void onLoginError(Exception e, ServerResponse serverResponse) {

    }

    @Override
    public void onRegistrationError(Exception e, ServerResponse serverResponse) {

    }

    @Override
    public void onPasswordResetSent() {

    }

    @Override
    public void onResetPasswordError(Exception e, ServerResponse serverResponse) {

    }

    /**
     * Runs after refreshes started by ads, auto-fix and PayPal verification; it updates the
     * drawer's balance.
     */
    @Override
    public void onServerRefreshed() {
        mNavigationDrawerFragment.setAccount(mServer.getEmail(), mServer.getMessages());
    }

    @Override
    public void onServerRefreshError(Exception e, ServerResponse response) {
        Log.e("test1","onServerRefreshError "+e.getMessage());
    }

    /**
     * These three billing callbacks take no action; this screen reacts to purchases through
     * onBillingEvent.
     */
    @Override
    public void onPurchaseRegistered(Purchase purchase) {

    }

    @Override
    public void onPurchaseRegisterError(Purchase purchase, Exception e, ServerCalls.ServerResponse response) {

    }

    @Override
    public void onProductConsumedByServer(Purchase purchase) {

    }

    /**
     * Shows progress while the server verifies the PayPal sale. A verified sale refreshes the
     * balance and shows success. A failure shows the error and passes its message to the server
     * log.
     */
    @Override
    public void onPaypalSaleSuccess(String purchaseJSON) {
        DialogHelper.showDialog(this, SweetAlertDialog.PROGRESS_TYPE, R.string.processing_order, null);
        mServer.verifyPaypal(purchaseJSON,new Server.VerifyPayPalCallback(){

            @Override
            public void onSaleVerified() {
                mServer.refresh();
                DialogHelper.showDialog(MainActivity.this, SweetAlertDialog.SUCCESS_TYPE, R.string.purchase_success, null);

            }

            @Override
            public void onSaleVerificationError(Exception e, ServerResponse response) {
                DialogHelper.showDialog(MainActivity.this, SweetAlertDialog.ERROR_TYPE, R.string.dialog_title_error, R.string.purchase_error,
                        e.getMessage(),true);
                mServer.addErrorToLog(e.getMessage());
            }
        });

    }

    @Override
    public void onPaypalSaleError(Exception e) {
        DialogHelper.showDialog(this, SweetAlertDialog.ERROR_TYPE, R.string.dialog_title_error, R.string.purchase_error,
                e.getMessage(),true);
        mServer.addErrorToLog(e.getMessage());
    }

    @Override
    public void onPaypalSaleCanceled() {

    }

    /**
     * TapJoyHelper decides when each runnable runs: one shows a loading dialog, one hides it, and
     * one warns to try later.
     */
    @Override
    public void onGetFreeCreditsClicked() {
        TapJoyHelper.getInstance().showOfferWall(new Runnable() {
            @Override
            public void run() {
                DialogHelper.showDialog(MainActivity.this, SweetAlertDialog.PROGRESS_TYPE, R.string.LOADING, null);
            }
        }, new Runnable() {
            @Override
            public void run() {
                DialogHelper.hideDialog();
            }
        }, new Runnable() {
            @Override
            public void run() {
                DialogHelper.showDialog(MainActivity.this, SweetAlertDialog.WARNING_TYPE, R.string.try_later,
                        R.string.super_not_init);
            }
        }
        );
    }

    @Override
    public void onGetCreditsBySharingClicked() {
        showExternalFragment(new ShareFragment(), new NevigationItem(7, R.string.nev_share, "\uf1e0", true));

    }

    /**
     * Registered only while resumed. It refreshes the list only when the sent-messages fragment is
     * the current one.
     */
    private BroadcastReceiver mReciver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BROADCAST_MESSAGES_CHANGED))
                if (mFragment instanceof SentMessagesFragment)
                    ((SentMessagesFragment) mFragment).refresh();
        }
    };

    /**
     * The action filtered in onResume and matched in the receiver.
     */
    public static final String BROADCAST_MESSAGES_CHANGED = "com.weltenix.imnotme.messages_changed";

    /**
     * PURCHASED shows a progress dialog until the server confirms. SERVER_CONSUMED updates the
     * balance and either retries the send or shows success. Every error case clears the retry flag
     * and shows displayError when present, otherwise the generic purchase error.
     */
    @Override
    public void onBillingEvent(BillingEvent billingEvent) {
        switch (billingEvent.action){
            case PURCHASED:
                DialogHelper.showDialog(this, SweetAlertDialog.PROGRESS_TYPE, R.string.dialog_title_purchase, R.string.progress_confirm_purchase);
                break;

            case SERVER_CONSUMED:
                mNavigationDrawerFragment.setAccount(mServer.getEmail(), mServer.getMessages());
                if (mShouldSendAfterBuy) {
                    mShouldSendAfterBuy = false;
                    // send() checks the balance again. If it is still short, the buy dialog
                    // reopens and the flag is set once more.
                    send();
                }
                else
                    DialogHelper.showDialog(this, SweetAlertDialog.SUCCESS_TYPE, R.string.dialog_title_success, R.string.purchase_success);
                break;

            case SERVER_CONSUME_ERROR:
            case ERROR:
            case CONSUME_ERROR:
            case SERVER_REGISTER_ERROR:
                mShouldSendAfterBuy =false;
                if(!TextUtils.isEmpty(billingEvent.displayError))
                    DialogHelper.showDialog(this, SweetAlertDialog.ERROR_TYPE, R.string.dialog_title_error, billingEvent.displayError
                            ,billingEvent.error,true);
                else

                    DialogHelper.showDialog(this, SweetAlertDialog.ERROR_TYPE, R.string.dialog_title_error, R.string.purchase_error
                            ,billingEvent.error,true);
                break;
            case CANCELED:
                mShouldSendAfterBuy=false;
                break;
            default:
                break;
        }

    }


}
