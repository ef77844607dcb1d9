package com.evdedex.infra.messaging_ui.view.adapter.viewholder

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import com.evdedex.infra.database.tables.FilesTable.LoadStatus
import com.evdedex.infra.messaging_ui.R
import com.evdedex.messaging.model.MessagingChatMessage

/**
 * The load state of a file bubble: its status image and progress bar follow the file's load
 * status (the three actions), a failed upload shows the error view (which resends). [applyChanges]
 * takes the file's extras: EXTRA_FILE_ROW_ID, EXTRA_FILE_TYPE, EXTRA_PREVIEW_IMAGE, EXTRA_FULL_FILE.
 */
abstract class AmsDownloadableFileViewProcessor(itemView: View, messageType: MessagingChatMessage.MessageType) {
    @JvmField val mFileStatusView: ImageView = itemView.findViewById(R.id.lpui_message_status_image)
    private val progressBar: ProgressBar = itemView.findViewById(R.id.lpui_message_progress_bar)
    private val errorView: View? = itemView.findViewById(R.id.lpui_message_error)
    /**
     * Stays -1 until an update brings a row id.
     */
    @JvmField var mFileRowId = -1L
    @JvmField var mFileType: String? = null
    @JvmField var mPreviewImage: String? = null
    @JvmField var mFullFile: String? = null

    protected abstract fun onNotStartedAction()
    protected abstract fun onCompletedAction()
    protected abstract fun onRequestingUrlAction()

    fun applyChanges(updates: Bundle) {
        // Each getter falls back to the current field, so a bundle that has only some of the
        // extras changes just those fields.
        mFileRowId = updates.getLong(EXTRA_FILE_ROW_ID, mFileRowId)
        mFileType = updates.getString(EXTRA_FILE_TYPE, mFileType)
        mPreviewImage = updates.getString(EXTRA_PREVIEW_IMAGE, mPreviewImage)
        mFullFile = updates.getString(EXTRA_FULL_FILE, mFullFile)
    }

    /**
     * These toggle only the progress bar; the status image is left as it is.
     */
    fun startProgressBar() {
        progressBar.visibility = View.VISIBLE
    }

    fun stopAnimation() {
        progressBar.visibility = View.GONE
    }

    /** The consumer's file on its way to the file store: the upload image while it runs. */
    fun applyLoadStatusForUploadFlow(status: LoadStatus) {
        // The download flow below sets the error view again with the same result, so the two never
        // disagree.
        errorView?.visibility = if (status == LoadStatus.FAILED) View.VISIBLE else View.GONE
        when (status) {
            // Only the upload flow swaps in the upload image; in the download flow the image is
            // left to the action.
            LoadStatus.REQUESTING_URL, LoadStatus.UPLOADING -> {
                mFileStatusView.setImageResource(R.drawable.lpmessaging_ui_image_upload)
                onRequestingUrlAction()
            }
            else -> applyLoadStatusForDownloadFlow(status)
        }
    }

    /** A file to show from its full copy: the download image until it is fetched. */
    fun applyLoadStatusForDownloadFlow(status: LoadStatus) {
        errorView?.visibility = if (status == LoadStatus.FAILED) View.VISIBLE else View.GONE
        when (status) {
            // Every other status, FAILED included, goes to onCompletedAction.
            LoadStatus.NOT_STARTED -> onNotStartedAction()
            LoadStatus.REQUESTING_URL, LoadStatus.UPLOADING -> onRequestingUrlAction()
            else -> onCompletedAction()
        }
    }

    companion object {
        const val EXTRA_FILE_ROW_ID = "EXTRA_FILE_ROW_ID"
        const val EXTRA_FILE_TYPE = "EXTRA_FILE_TYPE"
        const val EXTRA_PREVIEW_IMAGE = "EXTRA_PREVIEW_IMAGE"
        const val EXTRA_FULL_FILE = "EXTRA_FULL_FILE"
    }
}
