/*
 * Renders an agent's co-browse call bubble for a voice or video call, with a join button and a
 * reject button. setMetadata picks the text, icons and tints from whether the call is an invite or
 * is joinable, and wires both buttons. Each button sends a local broadcast that carries the call
 * link, dialog id and a join flag. A join tap also posts a delayed runnable that switches the
 * bubble to its active-call look. recycle removes that runnable, and applyChanges refreshes the
 * avatar and accessibility text from bundle updates.
 */
package com.evdedex.infra.messaging_ui.view.adapter.viewholder;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.evdedex.infra.configuration.Configuration;
import com.evdedex.infra.messaging_ui.R;
import com.evdedex.infra.model.Message;
import com.evdedex.infra.ui.view.utils.picasso.CircleTransform;
import com.evdedex.infra.utils.LocalBroadcast;
import com.evdedex.infra.utils.PicassoUtils;
import com.evdedex.messaging.background.CoBrowseManager;
import com.evdedex.messaging.model.CoBrowseMetadata;

public class AmsCoBrowseViewHolder extends AmsAgentViewHolder {

    /**
     * Milliseconds passed to postDelayed, so the active-call look appears one second after a join
     * tap.
     */
    private final static int DELAY = 1000;

    protected ImageView mAgentAvatar;
    protected String mAgentNickName;
    private ImageView mJoinBtn;
    private ImageView mRejectBtn;
    private CardView mRejectBtnContainer;
    private CardView mJoinBtnContainer;
    private TextView mCustomTextView;
    private ImageView mImageIcon;
    private CardView mBubbleCard;
    /**
     * The runnable from the latest join tap, kept so recycle can cancel it; a later tap overwrites
     * it.
     */
    private Runnable mShowActiveCall;

    public AmsCoBrowseViewHolder(View itemView) {

        super(itemView);

        mAgentAvatar = itemView.findViewById(R.id.lpui_agent_bubbleAvatar);
        // A default avatar is set at construction so the bubble shows an icon before any avatar
        // update arrives.
        mAgentAvatar.setImageResource(R.drawable.lp_messaging_ui_ic_agent_avatar);

        mJoinBtn = itemView.findViewById(R.id.btn_join);
        mRejectBtn = itemView.findViewById(R.id.btn_reject);
        mRejectBtnContainer = itemView.findViewById(R.id.btn_reject_container);
        mJoinBtnContainer = itemView.findViewById(R.id.btn_join_container);
        mCustomTextView = itemView.findViewById(R.id.message_text);
        mImageIcon = itemView.findViewById(R.id.image_icon);
        mBubbleCard = itemView.findViewById(R.id.cardview);

        applyColors();
    }

    @Override
    public void setAgentNickName(String agentNickName) {
        mAgentNickName = agentNickName;
    }

    @Override
    public void applyChanges(Bundle update, Message currentMsgData) {

        super.applyChanges(update, currentMsgData);

        // The avatar and the description change only when the update carries this key; a missing
        // key leaves the current avatar in place.
        String agentAvatar = update.getString("EXTRA_AGENT_AVATAR", null);
        if (agentAvatar != null) {
            setAgentAvatar(agentAvatar);
            updateContentDescription();
        }
    }

    @Override
    public void onBind() {

        super.onBind();
        applyColors();
    }

    @Override
    public void setAgentAvatar(String agentAvatarUrl) {
        setImage(agentAvatarUrl);
    }

    private void setImage(String agentAvatarUrl) {

        // A null or empty URL falls back to the built-in avatar tinted with MULTIPLY.
        if (TextUtils.isEmpty(agentAvatarUrl)) {
            mAgentAvatar.setImageResource(R.drawable.lp_messaging_ui_ic_agent_avatar);
            mAgentAvatar.setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.agent_avatar_icon_color), PorterDuff.Mode.MULTIPLY);
        } else {
            // The tint is cleared so the downloaded photo is not multiplied by it, and the default
            // icon stays visible while Picasso loads, since no placeholder is set.
            mAgentAvatar.setColorFilter(null);
            mAgentAvatar.setImageResource(R.drawable.lp_messaging_ui_ic_agent_avatar);
            PicassoUtils.get(mAgentAvatar.getContext()).load(agentAvatarUrl).
                    noPlaceholder()
                    .transform(new CircleTransform())
                    .into(mAgentAvatar);
        }
    }

    @Override
    public void updateContentDescription() {

        String accessibilityAgent = itemView.getContext().getString(R.string.lp_accessibility_agent);
        String status = getStatusText();
        // Builds the agent label, the nickname (empty when missing), a colon, the bubble text, the
        // status and the timestamp, in that order.
        String agentContentDescription = accessibilityAgent + " " + (!TextUtils.isEmpty(mAgentNickName) ? mAgentNickName : "") + ": "
                + mCustomTextView.getText() + ", " + status + " " + mTimestampAccessibilityString;
        setContentDescription(agentContentDescription);
    }

    @Override
    public void applyColors() {
        //do nothing for this view holder
    }

    private void setMessage(String message) {
        mCustomTextView.setText(message);
    }

    public void setMetadata(final CoBrowseMetadata coBrowseMetadata, final String brandId) {

        // Bubble and button colors are reapplied on every call, so a rebound holder never keeps
        // another message's styling.
        mJoinBtnContainer.setCardBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.lp_voice_video_accept_button_background_color));
        mRejectBtnContainer.setCardBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.lp_voice_video_decline_button_background_color));
        mBubbleCard.setCardBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.lp_voice_video_invitation_bubble_background_color));
        mCustomTextView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.lp_voice_video_text_color));

        // An invite takes precedence over joinable; if neither flag holds, the text and button
        // drawables keep whatever they showed before.
        if (coBrowseMetadata.isInvite()) {
            mRejectBtn.setImageDrawable(itemView.getResources().getDrawable(R.drawable.lp_voice_video_decline_call_button_image));
            mJoinBtn.setImageDrawable(itemView.getResources().getDrawable(R.drawable.lp_voice_video_accept_call_button_image));
            if (coBrowseMetadata.isVideoCall())
                setMessage(getContext().getResources().getString(R.string.video_cobrowseInvitationHeading));
            else
                setMessage(getContext().getResources().getString(R.string.voice_cobrowseInvitationHeading));
        } else if (coBrowseMetadata.isJoinable()) {
            if (coBrowseMetadata.isVideoCall())
                setMessage(getContext().getResources().getString(R.string.video_cobrowseActiveCallTooltip));
            else
                setMessage(getContext().getResources().getString(R.string.voice_cobrowseActiveCallTooltip));
            mJoinBtn.setImageDrawable(itemView.getResources().getDrawable(R.drawable.lp_voice_video_join_call_button_image));
            // An integer resource of 0 keeps the decline image on the reject button, and any other
            // value shows the end-call image.
            if (itemView.getResources().getInteger(R.integer.lp_voice_video_end_call_button_type) == 0) {
                mRejectBtn.setImageDrawable(itemView.getResources().getDrawable(R.drawable.lp_voice_video_decline_call_button_image));
            } else {
                mRejectBtn.setImageDrawable(itemView.getResources().getDrawable(R.drawable.lp_voice_video_end_call_button_image));
            }
        }

        // The icon depends only on the video flag, so it is set for invites, joinable calls and
        // all other states alike.
        mImageIcon.setImageDrawable(coBrowseMetadata.isVideoCall() ? itemView.getResources().getDrawable(R.drawable.lp_video_call_image_icon) :
                itemView.getResources().getDrawable(R.drawable.lp_voice_call_image_icon));

        // Each tint is applied only when its configuration flag is false; a true flag leaves the
        // drawable in its original colors.
        if (!Configuration.getBoolean(R.bool.lp_voice_video_invite_icon_render_original_image)) {
            mImageIcon.setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.lp_voice_video_invite_icon_tint));
        }
        if (!Configuration.getBoolean(R.bool.lp_voice_video_accept_button_render_original_image)) {
            mJoinBtn.setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.lp_voice_video_accept_button_tint));
        }
        if (!Configuration.getBoolean(R.bool.lp_voice_video_decline_button_render_original_image)) {
            mRejectBtn.setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.lp_voice_video_decline_button_tint));
        }

        // Listeners are replaced on each setMetadata call, so they always capture the metadata and
        // brand of the current binding.
        mJoinBtn.setOnClickListener(v -> {
            // Stores the runnable in mShowActiveCall, then posts it for DELAY. It switches to the
            // join image, shows the end-call image when the button-type integer is nonzero, and
            // sets the active-call tooltip.
            mJoinBtn.postDelayed(mShowActiveCall = () -> {
                mJoinBtn.setImageDrawable(itemView.getResources().getDrawable(R.drawable.lp_voice_video_join_call_button_image));
                if (!Configuration.getBoolean(R.bool.lp_voice_video_accept_button_render_original_image)) {
                    mJoinBtn.setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.lp_voice_video_accept_button_tint));
                }
                if (itemView.getResources().getInteger(R.integer.lp_voice_video_end_call_button_type) != 0) {
                    mRejectBtn.setImageDrawable(itemView.getResources().getDrawable(R.drawable.lp_voice_video_end_call_button_image));
                    if (!Configuration.getBoolean(R.bool.lp_voice_video_decline_button_render_original_image)) {
                        mRejectBtn.setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.lp_voice_video_decline_button_tint));
                    }
                }
                if (coBrowseMetadata.isVideoCall())
                    setMessage(getContext().getResources().getString(R.string.video_cobrowseActiveCallTooltip));
                else
                    setMessage(getContext().getResources().getString(R.string.voice_cobrowseActiveCallTooltip));
            }, DELAY);
            // The broadcast goes out right away, before the delayed look change, with join set to
            // true.
            Bundle bundle = new Bundle();
            bundle.putString("url", coBrowseMetadata.callLink);
            bundle.putString("dialogId", coBrowseMetadata.dialogId);
            bundle.putBoolean("join", true);
            LocalBroadcast.sendBroadcast("BROADCAST_COBROWSE_WEBVIEW", bundle);
        });
        mRejectBtn.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putBoolean("join", false);
            // The reject tap looks up fresh metadata by brand and dialog id instead of using the
            // bound copy, so a call joined since binding sends endCall and otherwise declineCall.
            // When no metadata is found, nothing is sent.
            CoBrowseMetadata meta = CoBrowseManager.instance.getMetadata(brandId, coBrowseMetadata.dialogId);
            if (meta != null) {
                bundle.putString("url", meta.callLink);
                if (meta.isJoined())
                    bundle.putString("action", "endCall");
                else
                    bundle.putString("action", "declineCall");
                bundle.putString("dialogId", meta.dialogId);
                LocalBroadcast.sendBroadcast("BROADCAST_COBROWSE_WEBVIEW", bundle);
            }
        });
    }

    @Override
    public void recycle() {

        super.recycle();

        // A join tap's active-call look still pending belongs to the message that leaves.
        mJoinBtn.removeCallbacks(mShowActiveCall);
    }

    /**
     * false collapses the row to zero height; true gives it a fixed height of 200 dp.
     */
    public void setVisibility(boolean visibility) {
        ViewGroup.LayoutParams params = itemView.getLayoutParams();
        if (!visibility) {
            params.height = 0;
        } else {
            params.height = dpToPx(200);
        }
        itemView.setLayoutParams(params);
    }

    private int dpToPx(float dp) {
        // Uses the system display metrics; for example, a density of 2.0 turns 200 dp into 400 px
        // after rounding.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics()));
    }
}
