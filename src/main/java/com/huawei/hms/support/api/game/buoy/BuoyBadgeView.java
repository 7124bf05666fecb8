/*
 * A text view drawn as a red-dot badge that shows a count string and can be attached over a target
 * view. setTargetView swaps the target for a new FrameLayout in the same slot, then adds the
 * target and this badge to it. The gravity and margin setters cast the badge's layout params to
 * FrameLayout.LayoutParams, so the badge must already hold params of that type. setup supplies
 * such params from BuoyBadgeParams when the current ones are of another type.
 */
package com.huawei.hms.support.api.game.buoy;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.huawei.hms.utils.ResourceLoader;

public class BuoyBadgeView extends TextView {
    public BuoyBadgeView(Context context) {
        super(context, null, android.R.attr.textViewStyle);
    }

    /**
     * The badge's params are replaced only when they are not FrameLayout params and params were
     * passed. The text always starts empty.
     */
    public void setup(BuoyBadgeParams params) {
        ViewGroup.LayoutParams p = getLayoutParams();
        if (!(p instanceof FrameLayout.LayoutParams) && null != params) {
            setLayoutParams(params.createLayoutParams(getContext()));
        }
        setBackgroundResource(ResourceLoader.getDrawableId("hms_game_buoy_red_dot"));
        setGravity(Gravity.CENTER);
        setBadgeCount("");
    }

    /**
     * Assumes the badge's params are FrameLayout params, as set by setup.
     */
    public int getBadgeGravity() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)getLayoutParams();
        return params.gravity;
    }

    public void setBadgeCount(String count) {
        setText(count);
    }

    public void setBadgeGravity(int gravity) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)getLayoutParams();
        params.gravity = gravity;
        setLayoutParams(params);
    }

    public void setBadgeLayoutParams(BuoyBadgeParams params) {
        FrameLayout.LayoutParams originParams = (FrameLayout.LayoutParams)getLayoutParams();
        if (null == originParams || null == params) {
            return;
        }
        // The margins in params are in dp and are converted to pixels for this context before the
        // layout params are reapplied.
        originParams.rightMargin = DisplayUtil.dip2px(getContext(), params.getRightMargin());
        originParams.leftMargin = DisplayUtil.dip2px(getContext(), params.getLeftMargin());
        originParams.topMargin = DisplayUtil.dip2px(getContext(), params.getTopMargin());
        originParams.bottomMargin = DisplayUtil.dip2px(getContext(), params.getBottomMargin());
        setLayoutParams(originParams);
    }

    public void setTargetView(View target) {

        // remove badge view from last targetView;
        if (getParent() != null) {
            ((ViewGroup)getParent()).removeView(this);
        }

        if (null == target) {
            return;
        }

        // If the target has no ViewGroup parent, nothing is wrapped and the badge stays detached
        // from any parent.
        if (target.getParent() instanceof ViewGroup) {
            ViewGroup container = (ViewGroup)target.getParent();
            int index = container.indexOfChild(target);
            container.removeView(target);
            FrameLayout badgeContainer = new FrameLayout(getContext());
            // The wrapper takes the target's old params and its old index, so it fills the
            // target's former place; for example, a target at index 2 leaves a wrapper at index 2.
            // The target is then stretched to fill the wrapper.
            ViewGroup.LayoutParams badgeContainerParams = target.getLayoutParams();

            badgeContainer.setLayoutParams(badgeContainerParams);
            target.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
            container.addView(badgeContainer, index, badgeContainerParams);
            badgeContainer.addView(target);
            // The badge is added after the target, so it draws on top of it.
            badgeContainer.addView(this);
        }

    }
}
