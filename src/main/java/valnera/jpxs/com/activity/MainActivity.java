/*
 * Runs the app's five-tab home screen. It keeps a pager of fragments, which cannot be swiped, in
 * step with a bottom tab bar, and adds a reward-video button, routing from an intent map, a
 * delayed version check and a bookshelf notice popup. doSomethingOnCreate routes the incoming map,
 * then sets up the ad, the pager and the tabs, in that order. doSomethingOnResume starts the
 * update check once, guarded by a static Constants flag. Later state is driven mostly by EventBus
 * messages handled in onEvent, and this screen shares several static Constants fields with other
 * screens, such as the last ad-close time and the cached notice entity.
 */
package valnera.jpxs.com.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.PostFormBuilder;

import java.util.ArrayList;
import java.util.Map;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import valnera.jpxs.com.R;
import valnera.jpxs.com.activity.book.BookDetailActivity;
import valnera.jpxs.com.activity.book.BookListDetailActivity;
import valnera.jpxs.com.activity.book.ReadActivity;
import valnera.jpxs.com.activity.book.TopicDetailActivity;
import valnera.jpxs.com.adapter.ViewPagerFragmentAdapter;
import valnera.jpxs.com.custom_views.BookCaseMassageDialog;
import valnera.jpxs.com.custom_views.CustomScrollViewPager;
import valnera.jpxs.com.custom_views.LoginInDialog;
import valnera.jpxs.com.custom_views.NewUserWelfareDialog;
import valnera.jpxs.com.custom_views.TabEntity;
import valnera.jpxs.com.custom_views.UpdateDialog;
import valnera.jpxs.com.entity.BaseEntity;
import valnera.jpxs.com.entity.SystemNotifyEntity;
import valnera.jpxs.com.entity.UpdateEntity;
import valnera.jpxs.com.fragment.Tab_1_Fragment;
import valnera.jpxs.com.fragment.Tab_2_Fragment_Rank;
import valnera.jpxs.com.fragment.Tab_3_Fragment;
import valnera.jpxs.com.fragment.Tab_4_Fragment;
import valnera.jpxs.com.fragment.Tab_5_Fragment;
import valnera.jpxs.com.publics.Constants;
import valnera.jpxs.com.publics.MessageEvent;
import valnera.jpxs.com.publics.NetParams;
import valnera.jpxs.com.publics.PublicApiUtils;
import valnera.jpxs.com.publics.StaticKey;
import valnera.jpxs.com.publics.VersionResult;
import valnera.jpxs.com.publics.VideoThread;
import valnera.jpxs.com.utils.AppUtils;
import valnera.jpxs.com.utils.DpiUtils;
import valnera.jpxs.com.utils.LogUtils;
import valnera.jpxs.com.utils.SharedPreferencesUtil;
import valnera.jpxs.com.utils.SkipActivityUtil;
import valnera.jpxs.com.utils.TTSAd.TTAdManagerHolder;
import valnera.jpxs.com.utils.ToastUtils;
import valnera.jpxs.com.utils.ViewsUtils;
import valnera.jpxs.com.utils.okhttp.CheckParams;
import valnera.jpxs.com.utils.okhttp.EntityCallback;
import valnera.jpxs.com.utils.okhttp.JsonGenericsSerializator;

/**
 * 主页面
 */
public class MainActivity extends BaseActivity {
    /**
     * 上一次按下返回键的时间
     */
    private long clickTime;
    /**
     * 切换Tab后,新的TabContent,需要适配器
     */
    private ViewPagerFragmentAdapter lViewPagerFragmentAdapter;
    /**
     * Holds the five tab fragments. Swiping is turned off, so pages change only through the tab
     * bar or through messages 34 and 35.
     */
    private CustomScrollViewPager mViewPager;
    private CommonTabLayout mCommonTabLayout;

    /**
     * Created only when Constants.showAD is set. showVideo uses it to load each reward ad.
     */
    private TTAdNative mTTAdNative;
    /**
     * Holds the loaded ad until it is closed. It is null while an ad loads or after a load error,
     * and a button click then does nothing.
     */
    private TTRewardVideoAd mttRewardVideoAd;
    private RelativeLayout videoLayout;
    private TextView video_txt;

    /**
     * Set once the bookshelf notice popup has been shown in this activity. It limits the popup to
     * one showing and stops getBookCaseMassage from putting the dot back on tab 0.
     */
    private boolean haveShowSystemMassage = false;
    private UpdateDialog mUpdateDialog;
    /**
     * Index of the page and the tab selected at start. With the order in initViewPage, 1 is the
     * rank tab.
     */
    private int initPage = 1;
    /**
     * 底部Tab的选择状态的icon
     */
    private int[] icon_ids = {R.drawable.tabbar_bookshelf_sele,
            R.drawable.tabbar_recommend_sele,
            R.drawable.tabbar_jx_sele,
            R.drawable.tabbar_find_sele,
            R.drawable.tabbar_mine_sele};
    /**
     * True while a message 11 has hidden the tab bar. In that state a back press posts 12 instead
     * of counting toward exit.
     */
    boolean isSettingMode = false;
    private BookCaseMassageDialog bookCaseMassageDialog;
    /**
     * Set by the 102 countdown tick once videoTime seconds have passed since the last ad close,
     * and cleared again on each close. It gates the video button.
     */
    private boolean videoBtnEnable = false;
    /**
     * Cooldown in seconds between reward videos. The 102 handler measures it against
     * Constants.video_time.
     */
    private int videoTime = 60;

    @Override
    public void setRootView() {
        initRootView(R.layout.activity_main);
        // Kept so onActivityResult can pass results to the social SDK, which needs them to finish
        // its login callbacks.
        mUMShareAPI = UMShareAPI.get(this);
        // 注册EventBus
        EventBus.getDefault().register(this);

    }

    @Override
    public void doSomethingOnCreate() {
        // Reset on each create because a double back press sets it to true before leaving.
        Constants.isExit = false;
        //自动登录
        PublicApiUtils.autoLogin(this);
        /*
         * 接收系统消息相关参数
         * */
        if (getIntent().getSerializableExtra("intent") != null) {
            // The extra is a map of routing keys. A book_id with no type opens the book detail
            // page. A type with no id opens the pay screen. A type with an id chooses the topic
            // page, the book list page or the reader; for example, type read with id 5 starts
            // ReadActivity for 5 with -1 as its third argument.
            Map<String, String> params = (Map<String, String>) getIntent().getSerializableExtra("intent");
            String bookId = params.get("book_id");
            String type = params.get("type");
            String id = params.get("id");
            //bookId不为空，type为空，直接跳转到书籍详情页
            if (!TextUtils.isEmpty(bookId) && TextUtils.isEmpty(type)) {
                SkipActivityUtil.DoSkipToActivityByClass(getSoftReferenceContext(), BookDetailActivity.class, params);
            } else if (!TextUtils.isEmpty(type)) {
                if (TextUtils.isEmpty(id)) {
                    SkipActivityUtil.skipToPayActivity(this);
                } else {
                    // A type other than zt, bl or read, given with an id, matches no case and
                    // opens nothing.
                    switch (type) {
                        case "zt"://专题详情
                            SkipActivityUtil.DoSkipToActivityByClass(getSoftReferenceContext(), TopicDetailActivity.class, params);
                            break;
                        case "bl"://书单详情
                            SkipActivityUtil.DoSkipToActivityByClass(getSoftReferenceContext(), BookListDetailActivity.class, params);
                            break;
                        case "read"://书籍阅读
                            ReadActivity.startActivity(MainActivity.this, params.get("id"), -1);
                            break;
                    }
                }
            }
        } else {
            LogUtils.e("没有跳转到指定页");
        }

        videoLayout = findViewById(R.id.videoLayout);
        video_txt = findViewById(R.id.video_txt);

        // With ads turned off, the button row is hidden and no ad object or VideoThread is
        // created. mTTAdNative then stays null and showVideo is never called.
        if (Constants.showAD) {
            TTAdManager ttAdManager = TTAdManagerHolder.get();
            TTAdManagerHolder.get().requestPermissionIfNecessary(this);
            mTTAdNative = ttAdManager.createAdNative(getApplicationContext());
            showVideo();
            videoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button works only after the countdown has reached zero and an ad has
                    // loaded. Before that a toast says it is not yet available.
                    if (videoBtnEnable) {
                        if (mttRewardVideoAd != null) {
                            mttRewardVideoAd.showRewardVideoAd(getSoftReferenceActivity());
                        }
                    } else {
                        ToastUtils.showToast("还不能领取哦~！");
                    }
                }
            });
            // The countdown text itself is computed in onEvent case 102, not here.
            VideoThread.newInstance().startThread();
        } else {
            videoLayout.setVisibility(View.GONE);
        }

        // initViewPage must run first. It sets the current item before it adds its page listener,
        // and that listener calls mCommonTabLayout, which initTabLayout creates afterwards.
        initViewPage();
        initTabLayout();
        showRootView();
        isShowActionBar(false);

        // This branch runs only when FIRST_SHOW_LOGIN_DIALOG is false and SECOND_OPEN_APP is still
        // true. Logged-out users only have SECOND_OPEN_APP cleared, which also stops the welfare
        // dialog of case 71003 from ever showing. Logged-in users get setIsFc(true) and a balance
        // refresh, and their flag stays true.
        if (!SharedPreferencesUtil.getLocalInstance().getBoolean(StaticKey.SharedPreferencesPKey.FIRST_SHOW_LOGIN_DIALOG, true)
                && SharedPreferencesUtil.getLocalInstance().getBoolean(StaticKey.SharedPreferencesPKey.SECOND_OPEN_APP, true)) {
            LogUtils.d("第二次进入");
            if (!Constants.isLogin()) {
                LogUtils.d("未登录");
                SharedPreferencesUtil.getLocalInstance().putBoolean(StaticKey.SharedPreferencesPKey.SECOND_OPEN_APP, false);
            } else {
                LogUtils.d("已登录");
                PublicApiUtils.setIsFc(true);
                PublicApiUtils.refreshMoney(getSoftReferenceActivity());
            }
        }

    }

    /**
     * Loads one reward video into mttRewardVideoAd. It is called at setup and again from
     * onAdClose, so each close queues the next ad and at most one ad is held at a time. A load
     * error is ignored and leaves the field null.
     */
    private void showVideo() {
        // The reward name, amount and user id sent with the request are fixed values. The coupon
        // grant itself comes from addQuan when the ad closes.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId("934477538")
                .setSupportDeepLink(true)
                .setImageAcceptedSize(1080, 1920)
                .setRewardName("金币") //奖励的名称
                .setRewardAmount(3)   //奖励的数量
                .setUserID("")//用户id
                .setMediaExtra("media_extra") //附加参数
                .setOrientation(1)
                .build();

        mTTAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {

            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                mttRewardVideoAd = ad;
                mttRewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {

                    @Override
                    public void onAdShow() {

                    }

                    @Override
                    public void onAdVideoBarClick() {

                    }

                    @Override
                    public void onAdClose() {
                        // On close the code clears the held ad, starts the next load, restarts the
                        // cooldown from now, disables the button and requests the reward.
                        // Constants.video_time is static, so the cooldown carries over if this
                        // activity is recreated.
                        LogUtils.d("onAdClose");
                        mttRewardVideoAd = null;
                        showVideo();
                        Constants.video_time = System.currentTimeMillis();
                        videoBtnEnable = false;
                        addQuan();
                    }

                    @Override
                    public void onVideoComplete() {
                        LogUtils.d("onVideoComplete");
                    }

                    @Override
                    public void onVideoError() {

                    }

                    @Override
                    public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName) {
                        LogUtils.d("onRewardVerify");

                    }

                    @Override
                    public void onSkippedVideo() {

                    }
                });
            }

            @Override
            public void onRewardVideoCached() {

            }
        });
    }

    private void addQuan() {
        // Logged-out users get only a toast. Only a success status refreshes the balance and shows
        // success; a failure status or a network error shows that nothing was granted.
        if (Constants.isLogin()) {
            // Sends the base params from NetParams plus the user id and token. Unlike
            // getBookCaseMassage, this request adds no verify or key fields.
            Map<String, String> map = NetParams.getMap();
            map.put("uid", Constants.UserInfo.getResult().getId());
            map.put("token", Constants.UserInfo.getResult().getToken());
            LogUtils.i("https://api.example/p/member_videoadb.php");
            ((PostFormBuilder) OkHttpUtils.post().url("https://api.example/p/member_videoadb.php"))
                    .params(map).build()
                    .execute(new EntityCallback<BaseEntity>(new JsonGenericsSerializator()) {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            ToastUtils.showToast("领取书券失败");
                        }

                        @Override
                        public void onResponse(BaseEntity response, int id) {
                            if (response == null || !StaticKey.ResultCode.SUCCESS_CODE.equals(response.getStatus())) {
                                ToastUtils.showToast("领取书券失败");
                                return;
                            }
                            PublicApiUtils.refreshMoney(getSoftReferenceActivity());
                            ToastUtils.showToast("领取书券成功");
                        }
                    });
        } else {
            ToastUtils.showToast("请先登录");
        }
    }

    @Override
    public void doSomethingOnResume() {

        // The static flag keeps the check to the first resume. onBackPressed clears it on exit, so
        // the next launch checks again.
        if (!Constants.isCheckVersioned) {
            checkVersion(this);
            Constants.isCheckVersioned = true;
        }
        // Shows a dialog that checkVersion built while isResume was false. The flag is consumed so
        // the dialog appears only once.
        if (needShowUpdateDialog && mUpdateDialog != null) {
            mUpdateDialog.show(getFragmentManager(), "version dialog");
            needShowUpdateDialog = false;
        }
    }

    /**
     * Set by checkVersion when a newer version is found while the activity is not resumed. It is
     * read and cleared in doSomethingOnResume.
     */
    private boolean needShowUpdateDialog = false;

    private void checkVersion(final Activity pActivity) {
        // Waits 3000 ms and then asks the server, comparing vcode_last with the installed
        // versionCode. A server code of 12 against an installed 11 builds the dialog; a code of 11
        // or lower, or an empty one, does nothing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                PublicApiUtils.checkVersion(new VersionResult() {
                    @Override
                    public void newVersion(UpdateEntity load) {
                        // Skipped when the activity was destroyed during the delay or the request.
                        if (load != null && !pActivity.isDestroyed()) {
                            String vcode_last = load.getResult().getVcode_last();
                            if (!TextUtils.isEmpty(vcode_last) &&
                                    Integer.parseInt(vcode_last) > AppUtils.getVersionCode(pActivity)) {
                                /*
                                 * 检测更新成功，开始判断版本号并弹窗
                                 * */
                                //弹窗
                                mUpdateDialog = UpdateDialog.newInstance(load.getResult());
                                if (isResume) {
                                    mUpdateDialog.show(getFragmentManager(), "version dialog");
                                } else {
                                    needShowUpdateDialog = true;
                                }
                            }
                        }
                    }
                });
            }
        }, 3000);
    }

    @Override
    public void reLoadData() {

    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * 初始化ViewPage
     */
    private void initViewPage() {

        // The addFragment order fixes page indices 0 to 4. These must match the five TabEntity
        // entries and icon_ids, messages 34 (page 0) and 35 (page 2), and dot indices 0 and 4.
        Tab_1_Fragment tab1Fragment = Tab_1_Fragment.newInstance();
        Tab_2_Fragment_Rank tab2Fragment = Tab_2_Fragment_Rank.newInstance();
        Tab_3_Fragment tab3Fragment = Tab_3_Fragment.newInstance();
        Tab_4_Fragment tab4Fragment = Tab_4_Fragment.newInstance();
        Tab_5_Fragment tab5Fragment = Tab_5_Fragment.newInstance();
        mViewPager = findViewById(R.id.viewpager);
        mViewPager.setScroll(false);
        lViewPagerFragmentAdapter = new ViewPagerFragmentAdapter(this.getSupportFragmentManager());
        lViewPagerFragmentAdapter.addFragment(tab1Fragment);
        lViewPagerFragmentAdapter.addFragment(tab2Fragment);
        lViewPagerFragmentAdapter.addFragment(tab3Fragment);
        lViewPagerFragmentAdapter.addFragment(tab4Fragment);
        lViewPagerFragmentAdapter.addFragment(tab5Fragment);
        mViewPager.setAdapter(lViewPagerFragmentAdapter);
        mViewPager.setCurrentItem(initPage);
        // A limit of 4 keeps all five pages alive once they are created, so switching tabs does
        // not rebuild them.
        mViewPager.setOffscreenPageLimit(4);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the tab bar in step when the page is changed in code, for example by
                // messages 34 and 35.
                mCommonTabLayout.setCurrentTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void initTabLayout() {
        mCommonTabLayout = findViewById(R.id.home_tab_layout);
        ArrayList<CustomTabEntity> data = new ArrayList<>();
        // Each entry pairs a label with its selected icon from icon_ids and an unselected icon.
        // The list order must follow the pager pages.
        data.add(new TabEntity("书架", icon_ids[0], R.drawable.tabbar_bookshelf));
        data.add(new TabEntity("排行榜", icon_ids[1], R.drawable.tabbar_recommend));
        data.add(new TabEntity("书城", icon_ids[2], R.drawable.tabbar_jx));
        data.add(new TabEntity("发现", icon_ids[3], R.drawable.tabbar_find));
        data.add(new TabEntity("我的", icon_ids[4], R.drawable.tabbar_mine));
        mCommonTabLayout.setTextSelectColor(ContextCompat.getColor(this, R.color.colorAccent));
        mCommonTabLayout.setTextUnselectColor(ContextCompat.getColor(this, R.color.gray));
        mCommonTabLayout.setIconHeight(20);
        mCommonTabLayout.setIconWidth(20);
        mCommonTabLayout.setTextsize(10);
        mCommonTabLayout.setTabData(data);
        mCommonTabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                // The selected icon is tinted with colorAccent before the dialog check, so it
                // changes even when the page switch below is blocked.
                mCommonTabLayout.getIconView(position).setImageDrawable(ViewsUtils.changeDrawableColor(
                        ContextCompat.getDrawable(getSoftReferenceContext(), icon_ids[position]),
                        ContextCompat.getColor(getSoftReferenceContext(), R.color.colorAccent)));
                /*
                 * 系统消息弹窗显示时不切换页面
                 * 以此防止用户通过快速切换界面点出页面
                 * */
                if (bookCaseMassageDialog != null && bookCaseMassageDialog.isVisible()) {
                    return;
                }
                // Passing false switches pages without a scroll animation.
                mViewPager.setCurrentItem(position, false);
                // Reports the tab as a 1-based number; for example, tapping the last tab (index 4)
                // sends 5.
                PublicApiUtils.STATISTICS(1, position + 1);
                LogUtils.i(position);
                // When the bookshelf tab opens, a cached notice with rd == 1 that has not yet been
                // shown is handled once. It is marked read if it has a rid, tab 0's dot is cleared
                // and its picture is shown in the popup.
                if (position == 0 && Constants.systemNotifyEntity != null) {
                    if (Constants.systemNotifyEntity.getResult().getBookshelf() != null &&
                            Constants.systemNotifyEntity.getResult().getBookshelf().getRd() == 1 &&
                            !haveShowSystemMassage) {
                        //有消息，并且未弹窗，标记已读，弹窗，标记已弹窗
                        if (!TextUtils.isEmpty(Constants.systemNotifyEntity.getResult().getBookshelf().getRid())) {
                            //标记已读
                            PublicApiUtils.updateMassageStatus(
                                    "2",
                                    Constants.systemNotifyEntity.getResult().getBookshelf().getRid());
                        }
                        hideMsg(0);
                        //弹窗
                        haveShowSystemMassage = true;
                        bookCaseMassageDialog = BookCaseMassageDialog.newInstance(Constants.systemNotifyEntity.getResult().getBookshelf()
                                .getPic());
                        bookCaseMassageDialog.show(getFragmentManager(), "book_case_massage");
                    }
                }
            }

            @Override
            public void onTabReselect(int position) {

            }
        });
        // Selects initPage in the bar to match the pager and tints its icon by hand, the same way
        // onTabSelect does.
        mCommonTabLayout.setCurrentTab(initPage);
        mCommonTabLayout.getIconView(initPage).setImageDrawable(ViewsUtils
                .changeDrawableColor(ContextCompat.getDrawable(getSoftReferenceContext(), icon_ids[initPage]),
                        ContextCompat.getColor(getSoftReferenceContext(), R.color.colorAccent)));
    }


    /**
     * Y position where the current gesture started. It is set on each down and, near the bottom of
     * the screen, follows every move.
     */
    private float downY;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float moveY = ev.getRawY();
                //在底部区域，不做处理
                if (downY > DpiUtils.getHeight() - 50) {
                    downY = moveY;
                } else {//在上部区域
                    if (moveY - downY > 50) {
                        EventBus.getDefault().post(new MessageEvent(21007));
                    } else if (moveY - downY < -50) {
                        EventBus.getDefault().post(new MessageEvent(21008));
                    }
                }
                break;
        }
        // The event is always passed on, so child views still receive every touch.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 双击退出app
     */
    @Override
    public void onBackPressed() {
        // In setting mode, back posts 12, and this activity's own onEvent then restores the tab
        // bar.
        if (!isSettingMode) {
            long currentTime = System.currentTimeMillis();
            // A second press within 2000 ms exits. Otherwise the time is stored and a toast asks
            // for another press; presses at 10000 and 11500 exit, while presses at 10000 and 12500
            // do not.
            if (currentTime - clickTime < 2 * 1000) {
                // Static state is reset before leaving, so a relaunch in the same process starts
                // fresh and checks the version again.
                Constants.isExit = true;
                Constants.isCheckVersioned = false;
                Constants.init();
                //退出程序时，直接杀掉进程
                if (Constants.needKillProcess) {
                    // Killing the process ends it without calling finish or onDestroy.
                    android.os.Process.killProcess(android.os.Process.myPid());
                } else {
                    finish();
                }
            } else {
                clickTime = currentTime;
                ToastUtils.showToast("再次点击退出");
            }
        } else {
            EventBus.getDefault().post(new MessageEvent(12));
        }
    }

    @Override
    protected void onDestroy() {
        // Stops EventBus from delivering to this activity and detaches the adapter and its
        // fragments from the pager.
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        mViewPager.setAdapter(null);
        mViewPager = null;
        lViewPagerFragmentAdapter.removeAllFragment();
        lViewPagerFragmentAdapter = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent messageEvent) {
        switch (messageEvent.getMessage()) {
            // Messages 11 and 12 hide or show the tab bar and its line, and toggle isSettingMode,
            // which onBackPressed reads.
            case 11:
                mCommonTabLayout.setVisibility(View.GONE);
                findViewById(R.id.bottom_line).setVisibility(View.GONE);
                isSettingMode = true;
                break;
            case 12:
                mCommonTabLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.bottom_line).setVisibility(View.VISIBLE);
                isSettingMode = false;
                break;
            case 34:
                mViewPager.setCurrentItem(0);
                break;
            case 35:
                mViewPager.setCurrentItem(2);
                break;
            // Uses the same flag test as doSomethingOnCreate and then clears SECOND_OPEN_APP. The
            // welfare dialog therefore shows at most once, and only if that create path did not
            // clear the flag first.
            case 71003:
                if (!SharedPreferencesUtil.getLocalInstance().getBoolean(StaticKey.SharedPreferencesPKey.FIRST_SHOW_LOGIN_DIALOG, true) && SharedPreferencesUtil.getLocalInstance().getBoolean(StaticKey.SharedPreferencesPKey.SECOND_OPEN_APP, true)) {
                    NewUserWelfareDialog.newInstance().show(getFragmentManager(), "new_user_welfare");
                    SharedPreferencesUtil.getLocalInstance().putBoolean(StaticKey.SharedPreferencesPKey.SECOND_OPEN_APP, false);
                }
                break;
            case 102:
                // 视频奖励倒计时
                int timeCounts = (int) ((System.currentTimeMillis() - Constants.video_time) / 1000);
                timeCounts = Math.min(videoTime, timeCounts);
                // The size is set back to 15 on each tick because the ready branch drops it to 12.
                video_txt.setTextSize(15);
                if ((videoTime - timeCounts > 0 && videoTime - timeCounts < 10)) {
                    video_txt.setText("00:0" + (videoTime - timeCounts));
                } else if ((videoTime - timeCounts) <= 0) {
                    video_txt.setTextSize(12);
                    video_txt.setText("可领取");
                    videoBtnEnable = true;
                } else {
                    video_txt.setText("00:" + (videoTime - timeCounts));
                }
                break;
            // Notices are fetched only for logged-in users.
            case 21009:
                if (Constants.isLogin()) {
                    getBookCaseMassage();
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result to the social SDK so its login flow can finish.
        mUMShareAPI.onActivityResult(requestCode, resultCode, data);
        boolean hasInstallPermission = true;
        // The install permission is queried only on API 26 and later; older versions count as
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            hasInstallPermission = getPackageManager().canRequestPackageInstalls();
        }
        // After returning from the install-permission screen, installation continues only if the
        // permission is now granted.
        if (requestCode == AppUtils.lINSTALL_PACKAGES_REQUEST_CODE) {
            if (hasInstallPermission) {
                AppUtils.installAPKAction(this);
            }
        }
    }



    /**
     * Sends a signed request, with the timestamp as verify and a key built from it. On success it
     * caches the result in Constants.systemNotifyEntity for the bookshelf tab listener. It sets
     * dot 4 and posts 51002 when the system message id differs from the stored
     * local_system_massage_id (default 0). It sets dot 0 when a bookshelf notice with rd 1 has not
     * been shown. Errors and non-success replies leave the dots unchanged.
     */
    private void getBookCaseMassage() {
        String uts = String.valueOf(NetParams.getProofReadingTime());
        String key = NetParams.getKey(uts);
        Map<String, String> params = NetParams.getMap();
        params.put("verify", uts);
        params.put("key", key);
        if (Constants.isLogin()) {
            params.put("uid", Constants.UserInfo.getResult().getId());
            params.put("token", Constants.UserInfo.getResult().getToken());
        }
        // Applied after every field has been added, so it sees the whole map.
        params = CheckParams.checkNull(params);
        LogUtils.d("https://api.example/p/member_notify.php");
        ((PostFormBuilder) OkHttpUtils.post()
                .url("https://api.example/p/member_notify.php"))
                .params(params)
                .build()
                .execute(new EntityCallback<SystemNotifyEntity>(new JsonGenericsSerializator()) {
                    @Override
                    public void onError(Call call, Exception e, int id) {

                    }

                    @Override
                    public void onResponse(SystemNotifyEntity response, int id) {
                        if (response == null || response.getResult() == null) {
                            return;
                        }
                        if (response.getStatus().equals(StaticKey.ResultCode.SUCCESS_CODE)) {
                            Constants.systemNotifyEntity = response;

                            //判断是否需要刷新我的页面上的系统消息
                            if (SharedPreferencesUtil.getLocalInstance().getString("local_system_massage_id", "0")
                                    .equals(response.getResult().getSystemmessage().getId())) {
                                mCommonTabLayout.hideMsg(4);
                            } else {
                                mCommonTabLayout.showDot(4);
                                EventBus.getDefault().post(new MessageEvent(51002));
                            }
                            //判断书架上需不需要弹窗
                            if (response.getResult().getBookshelf() != null
                                    && response.getResult().getBookshelf().getRd() == 1 && !haveShowSystemMassage) {
                                mCommonTabLayout.showDot(0);
                            } else {
                                mCommonTabLayout.hideMsg(0);
                            }
                        }
                    }
                });

    }

    /**
     * Lets other code clear a tab's dot. The bookshelf popup path calls it for tab 0.
     */
    public void hideMsg(int position) {
        mCommonTabLayout.hideMsg(position);
    }


    /**
     * Maps each platform's profile keys to unionid, openid, name and icon, then logs in with cid.
     * QQ and SINA use uid as unionid, while WEIXIN uses unionid. SINA sends the fixed string
     * openId as openid, and any other platform sends all four fields empty.
     */
    UMAuthListener authListener = new UMAuthListener() {
        /**
         * @desc 授权开始的回调
         * @param platform 平台名称
         */
        @Override
        public void onStart(SHARE_MEDIA platform) {
            LogUtils.d( "授权开始的回调");
        }

        /**
         * @desc 授权成功的回调
         * @param platform 平台名称
         * @param action 行为序号
         * @param data 用户资料返回
         */
        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            LogUtils.d( "授权成功的回调");
            ToastUtils.showToast("授权成功");
            String unionid = "";
            String openid = "";
            String name = "";
            String icon = "";
            switch (platform) {
                case QQ:
                    unionid = data.get("uid");
                    openid = data.get("openid");
                    name = data.get("screen_name");
                    icon = data.get("profile_image_url");
                    break;
                case WEIXIN:
                    unionid = data.get("unionid");
                    openid = data.get("openid");
                    name = data.get("screen_name");
                    icon = data.get("profile_image_url");
                    break;
                case SINA:
                    unionid = data.get("uid");
                    openid = "openId";
                    name = data.get("screen_name");
                    icon = data.get("profile_image_url");
                    break;
            }
            PublicApiUtils.loginByThirdParty(MainActivity.this, cid, openid, unionid, name, icon, false, true);

        }

        /**
         * @desc 授权失败的回调
         * @param platform 平台名称
         * @param action 行为序号
         * @param t 错误原因
         */
        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
            LogUtils.d( "授权失败的回调");
            ToastUtils.showToast("授权失败");
            // progressDialog comes from the base class and is dismissed on both failure and
            // cancel.
            progressDialog.dismiss();
        }

        /**
         * @desc 授权取消的回调
         * @param platform 平台名称
         * @param action 行为序号
         */
        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
            LogUtils.d( "授权取消的回调");
            ToastUtils.showToast("取消授权");
            progressDialog.dismiss();
        }
    };
    private LoginInDialog mLoginInDialog;
    private UMShareAPI mUMShareAPI;
    /**
     * Passed to loginByThirdParty by authListener.
     */
    private int cid;
}
