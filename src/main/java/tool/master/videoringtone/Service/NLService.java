package tool.master.videoringtone.Service;

import android.service.notification.NotificationListenerService;

/**
 * The notification listener whose access lets the call overlay reach the telecom media session
 * (MediaSessionManager.getActiveSessions) to answer a call.
 */
public class NLService extends NotificationListenerService {
}
