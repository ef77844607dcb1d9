/*
 * Shows a file sent by the consumer, an image or a document, in a chat bubble and reflects upload
 * or download progress. Progress is handled by a file view processor built in the constructor. Its
 * overridden hooks drive the status icon: a download icon when not started, a spinner while a URL
 * is requested, and hidden when completed. The public setMessageImage chooses the upload or
 * download flow from the full file URI and the document flag. applyChanges does the same from
 * bundle updates through the processor's fields. Documents get a fixed thumbnail chosen by
 * extension, and images are loaded by Picasso from a local file path.
 */
package com.evdedex.infra.messaging_ui.view.adapter.viewholder;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.evdedex.infra.database.tables.FilesTable;
import com.evdedex.infra.errors.ErrorCode;
import com.evdedex.infra.log.LPLog;
import com.evdedex.infra.messaging_ui.R;
import com.evdedex.infra.model.Message;
import com.evdedex.infra.utils.PicassoUtils;
import com.evdedex.messaging.MessagingFactory;
import com.evdedex.messaging.background.filesharing.FileSharingType;
import com.evdedex.messaging.model.MessagingChatMessage;
import com.evdedex.messaging.utils.FileSharingUtils;

import java.io.File;

/**
 * Async Messaging Screen | Consumer View Holder for sharing files.
 * Handles file uploading processes.
 */
public class AmsConsumerFileViewHolder extends AmsConsumerViewHolder {

    /**
     * Log tag for this holder's debug and error messages.
     */
    public static final String TAG = "AmsConsumerFileViewHolder";

    /////////////////////////////////////////////////
    // Components
    /////////////////////////////////////////////////

    protected MessagingChatMessage.MessageType mMessageType;
    /**
     * Holds the file type, preview path, full file path and file row id that applyChanges and
     * resend read back after the processor applies updates.
     */
    protected AmsDownloadableFileViewProcessor mDownloadableFileViewProcessor;
    private ImageView mMessageImageView;
    private RelativeLayout mConsumerViewHolder;
    /**
     * Set by setIsDocumentType; mDocumentImageResourceId is only consulted while this flag is
     * true.
     */
    private boolean mIsDocumentType;
    private int mDocumentImageResourceId;

    //This view shows the file progress status
    protected ImageView mFileStatusView;

    public AmsConsumerFileViewHolder(@NonNull View itemView, MessagingChatMessage.MessageType messageType) {

        super(itemView, messageType);

        mMessageImageView = itemView.findViewById(R.id.lpui_message_image);
        mFileStatusView = itemView.findViewById(R.id.lpui_message_status_image);
        mConsumerViewHolder = itemView.findViewById(R.id.lpui_consumer_view_holder);

        // Create the downloadable file processor
        mMessageType = messageType;
        // An anonymous subclass whose three hooks change only the status icon; the other load
        // states keep the processor's own behavior.
        mDownloadableFileViewProcessor = new AmsDownloadableFileViewProcessor(itemView, messageType) {
            @Override
            protected void onNotStartedAction() {
                // Not started: any running animation stops and the download icon is shown so the
                // user can start the download.
                mDownloadableFileViewProcessor.stopAnimation();
                mDownloadableFileViewProcessor.mFileStatusView.setVisibility(View.VISIBLE);
                mDownloadableFileViewProcessor.mFileStatusView.setImageResource(R.drawable.lpmessaging_ui_image_download);
            }

            @Override
            protected void onCompletedAction() {
                mDownloadableFileViewProcessor.stopAnimation();
                // Hide status image
                mDownloadableFileViewProcessor.mFileStatusView.setVisibility(View.INVISIBLE);
            }

            @Override
            protected void onRequestingUrlAction() {
                mDownloadableFileViewProcessor.mFileStatusView.setVisibility(View.VISIBLE);
                // While the download URL is being requested, the icon is shown and replaced by a
                // progress animation.
                mDownloadableFileViewProcessor.startProgressBar();
            }
        };
    }

    @Override
    public void applyChanges(@NonNull Bundle updates,@NonNull Message currentMsgData) {

        super.applyChanges(updates, currentMsgData);

        // File progress case
        mDownloadableFileViewProcessor.applyChanges(updates);

        // Document?
        LPLog.INSTANCE.d(TAG, "File type: " + mDownloadableFileViewProcessor.mFileType);
        // The document flag changes only when the update includes a file type; otherwise the
        // previous flag stays.
        if (!TextUtils.isEmpty(mDownloadableFileViewProcessor.mFileType)) {
            setIsDocumentType(mDownloadableFileViewProcessor.mFileType);
        }

        // File progress preview image case
        if (!TextUtils.isEmpty(mDownloadableFileViewProcessor.mPreviewImage)) {
            setMessageImage(Uri.parse(mDownloadableFileViewProcessor.mPreviewImage));
        } else if (!TextUtils.isEmpty(mDownloadableFileViewProcessor.mFullFile)) {
            setMessageImageNoPlaceholder(Uri.parse(mDownloadableFileViewProcessor.mFullFile));
        }
    }

    @Override
    public void setMessageText(String messageText, boolean editedMessage) {
        super.setMessageText(messageText, editedMessage);
        // An image-only message has empty text, so the text view is removed to avoid an empty row
        // under the image.
        if(TextUtils.isEmpty(messageText)) {
            mMessageTextView.setVisibility(View.GONE);
        } else {
            mMessageTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Change the loading status of the image for file uploading and downloading flows.
     *
     * @param previewImageUri preview image of the file
     * @param fullFileUri     full file of the image
     * @param loadStatus      current load status of the image
     * @param fileType        extension of the file
     */
    public void setMessageImage(@Nullable String previewImageUri, @Nullable String fullFileUri, @NonNull FilesTable.LoadStatus loadStatus, String fileType) {

        // Runs before the branch because both the flow choice and the image shown depend on the
        // document flag.
        setIsDocumentType(fileType);
        
        // File uploading case
        if (TextUtils.isEmpty(fullFileUri) && !mIsDocumentType) {

            if (!TextUtils.isEmpty(previewImageUri)) {
                setMessageImage(Uri.parse(previewImageUri));
                mDownloadableFileViewProcessor.applyLoadStatusForUploadFlow(loadStatus);
            } else {
                // Case that file upload was cancelled/completed and file was deleted
                mDownloadableFileViewProcessor.applyLoadStatusForDownloadFlow(FilesTable.LoadStatus.PREVIEW_ERROR);
                mMessageImageView.setImageResource(R.drawable.lp_messaging_ui_icon_image_broken);
            }

        } else { // File downloading case
            // Documents always take this branch, even with no full file; a null URI is then
            // unused, because every document branch in setIsDocumentType assigns a nonzero
            // thumbnail id.
            setMessageImage(TextUtils.isEmpty(fullFileUri) ? null : Uri.parse(fullFileUri));
            mDownloadableFileViewProcessor.applyLoadStatusForDownloadFlow(loadStatus);
        }
    }

    @Override
    protected int resend(Message message, MessagingChatMessage.MessageType messageType) {
        // Resends through the messaging controller, passing the processor's file row id together
        // with the message's event and dialog ids.
        return MessagingFactory.getInstance().getController().resendMessage(message.getEventId(),
                message.getDialogId(), mDownloadableFileViewProcessor.mFileRowId, messageType);
    }

    /////////////////////////////////////////////////
    // "Private" Methods
    /////////////////////////////////////////////////

    /**
     * Sets message image to be visible.
     *
     * @param imageUri Uri of the image to be shown.
     */
    private void setMessageImage(@Nullable Uri imageUri) {

        // Any failure while building the placeholder or starting the load is logged, and the image
        // view keeps its current drawable.
        try {
            final Resources resources = mFileStatusView.getContext().getResources();
            Resources.Theme theme = mFileStatusView.getContext().getTheme();
            // A vector placeholder is created with the view's theme and shown by Picasso until the
            // file is decoded.
            VectorDrawableCompat placeholder = VectorDrawableCompat.create(resources, R.drawable.lpmessaging_ui_image_light_large, theme);

            // document type and visible thumbnail available
            if (mIsDocumentType && mDocumentImageResourceId != 0) {
                mMessageImageView.setImageResource(mDocumentImageResourceId);
            } else    // regular image type / no visible thumbnail
                PicassoUtils.get(itemView.getContext()).load(new File(imageUri.getPath()))
                        .error(R.drawable.lp_messaging_ui_icon_image_broken)
                        .placeholder(placeholder)
                        .centerCrop()
                        .fit()
                        .into(mMessageImageView);
        } catch (Exception e) {
            LPLog.INSTANCE.e(TAG, ErrorCode.ERR_00000112, "Failed to set message image: ", e);
        }
    }

    /**
     * Sets message image to be visible. Doesn't set the placeholder yet.
     *
     * @param imageUri Uri of the image to be shown.
     */
    private void setMessageImageNoPlaceholder(Uri imageUri) {

        // document type and visible thumbnail available
        if (mIsDocumentType && mDocumentImageResourceId != 0) {
            mMessageImageView.setImageResource(mDocumentImageResourceId);
        } else {  // regular image type / no visible thumbnail

            LPLog.INSTANCE.d(TAG, "At setMessageImageNoPlaceholder: " + mIsDocumentType + " " + mDocumentImageResourceId);
            // Without a placeholder, the view keeps its current drawable until the new image is
            // ready.
            PicassoUtils.get(itemView.getContext()).load(new File(imageUri.getPath()))
                    .error(R.drawable.lp_messaging_ui_icon_image_broken)
                    .noPlaceholder()
                    .centerCrop()
                    .fit()
                    .into(mMessageImageView);
        }
    }

    /**
     * The image and its container get the same listener, so a tap anywhere on the bubble behaves
     * alike; null checks cover layouts that lack either view.
     */
    public void setImageClickListener(View.OnClickListener onClickListener) {

        if (mMessageImageView != null)
            mMessageImageView.setOnClickListener(onClickListener);

        if (mConsumerViewHolder != null)
            mConsumerViewHolder.setOnClickListener(onClickListener);
    }

    public void setImageLongClickListener(View.OnLongClickListener onLongClickListener) {

        if (mMessageImageView != null)
            mMessageImageView.setOnLongClickListener(onLongClickListener);

        if (mConsumerViewHolder != null)
            mConsumerViewHolder.setOnLongClickListener(onLongClickListener);
    }

    private void setIsDocumentType(@NonNull String fileType) {

        // The extension is lowercased before lookup, so "PDF" and "pdf" both map to the PDF
        // thumbnail.
        FileSharingType fileSharingType = FileSharingType.getFileTypeFromExtension(fileType.toLowerCase());
        if (FileSharingUtils.isDocumentType(fileSharingType)) {
            mIsDocumentType = true;

            switch (fileSharingType) {
                case PDF:
                    mDocumentImageResourceId = R.drawable.lp_pdf_thumbnail;
                    break;
                case DOCX:
                    mDocumentImageResourceId = R.drawable.lp_docx_thumbnail;
                    break;
                case XLSX:
                    mDocumentImageResourceId = R.drawable.lp_xlsx_thumbnail;
                    break;
                case PPTX:
                    mDocumentImageResourceId = R.drawable.lp_pptx_thumbnail;
                    break;
                default:
                    // Any other document type gets the broken-image icon as its thumbnail, which
                    // keeps the id nonzero.
                    mDocumentImageResourceId = R.drawable.lp_messaging_ui_icon_image_broken;
            }
        } else {
            // The last thumbnail id is left in place, but it is ignored because the flag is now
            // false.
            mIsDocumentType = false;
        }
    }

    @Override
    public void updateContentDescription() {
        Context context = getContext();

        if (context != null) {
            String you = context.getResources().getString(R.string.lp_accessibility_you);
            String photo;
            // CONSUMER_DOCUMENT messages are announced as a file; every other type is announced as
            // a photo.
            if (mMessageType == MessagingChatMessage.MessageType.CONSUMER_DOCUMENT)
                photo = context.getResources().getString(R.string.lp_accessibility_file);
            else
                photo = context.getResources().getString(R.string.lp_accessibility_photo);

            String accessibilityResend = context.getResources().getString(R.string.lp_accessibility_resend) + " " + photo;
            String status = getStatusText();
            // Reads as "you", the file or photo label, the text, then the timestamp and status, in
            // that order.
            String consumerContentDescription = you + ", " + photo + ": " + mMessageTextView.getText().toString() + ", "
                    + mTimestampAccessibilityString + " " + status;

            setContentDescription(consumerContentDescription);

            mMessageImageView.setContentDescription(photo);
            // The error view, which triggers a resend, is announced as resend plus the file or
            // photo label.
            mMessageErrorView.setContentDescription(accessibilityResend);
        }
    }

    // Get the downloadableFileViewProcessor
    public AmsDownloadableFileViewProcessor getAmsDownloadableFileViewProcessor() {
        // Gives callers direct access to the processor and its progress state.
        return mDownloadableFileViewProcessor;
    }

    @Override
    public void recycle() {

        super.recycle();

        // Listeners and the drawable are cleared so a reused row neither shows the previous file
        // nor runs its click handlers.
        setImageClickListener(null);
        setImageLongClickListener(null);
        mMessageImageView.setImageDrawable(null);
    }
}
