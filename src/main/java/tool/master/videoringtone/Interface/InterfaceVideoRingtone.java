package tool.master.videoringtone.Interface;

import android.view.View;

public interface InterfaceVideoRingtone {
    /**
     * A tap on a contact row.
     */
    interface OnSelectAllCheck {
        void onRow(View view, int position);
    }
}
